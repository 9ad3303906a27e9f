/*
 * Read-only schema record holding an optional schema name and its tables.
 */
package com.weldenor.common.dbmigration.check

class SimpleSchema(
    override val schemaName: String?,
    override val tables: List<ITable>
): ISchema
