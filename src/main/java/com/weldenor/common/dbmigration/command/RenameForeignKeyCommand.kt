/*
 * Carries the table plus the old and new foreign-key names; schema defaults to null.
 */
package com.weldenor.common.dbmigration.command

data class RenameForeignKeyCommand(
    val tableName: String,
    val oldForeignKeyName: String,
    val newForeignKeyName: String,
    val schemaName: String? = null
) : Command()
