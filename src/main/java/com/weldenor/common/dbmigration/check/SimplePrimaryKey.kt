/*
 * Read-only primary key record holding an optional name and its column names in list order.
 */
package com.weldenor.common.dbmigration.check

class SimplePrimaryKey(
    override val primaryKeyName: String?,
    override val columnNames: List<String>
) : IPrimaryKey
