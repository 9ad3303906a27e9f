/*
 * Read-only foreign key record with an optional name and local-to-referenced column pairs.
 */
package com.weldenor.common.dbmigration.check

class SimpleForeignKey(
    override val foreignKeyName: String?,
    override val columnMappings: List<Pair<String, String>>
) : IForeignKey
