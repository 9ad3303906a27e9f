/*
 * Holds the table, column, a required ifExists flag and an optional schema for dropping a column.
 */
package com.weldenor.common.dbmigration.command

data class DropColumnCommand(
    val tableName: String,
    val columnName: String,
    val ifExists: Boolean,
    val schemaName: String? = null
) : Command()
