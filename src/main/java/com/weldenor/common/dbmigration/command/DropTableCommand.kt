/*
 * Holds the table name, an ifExists flag with no default, and an optional schema for dropping a
 * table.
 */
package com.weldenor.common.dbmigration.command

data class DropTableCommand(
    val tableName: String,
    val ifExists: Boolean,
    val schemaName: String? = null
) : Command()
