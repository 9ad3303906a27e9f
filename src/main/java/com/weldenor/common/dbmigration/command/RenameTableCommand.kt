/*
 * Carries the old and new table names; schema is optional and defaults to null.
 */
package com.weldenor.common.dbmigration.command

data class RenameTableCommand(
    val oldTableName: String,
    val newTableName: String,
    val schemaName: String? = null
) : Command()
