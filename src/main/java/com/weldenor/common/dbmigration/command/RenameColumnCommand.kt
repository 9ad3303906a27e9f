/*
 * Command holding a table plus old and new column names; schema optional.
 */
package com.weldenor.common.dbmigration.command

data class RenameColumnCommand(
    val tableName: String,
    val oldColumnName: String,
    val newColumnName: String,
    val schemaName: String? = null
): Command()
