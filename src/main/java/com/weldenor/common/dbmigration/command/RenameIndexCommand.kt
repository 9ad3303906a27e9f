/*
 * Carries the table plus the old and new index names; schema defaults to null.
 */
package com.weldenor.common.dbmigration.command

data class RenameIndexCommand(
    val tableName: String,
    val oldIndexName: String,
    val newIndexName: String,
    val schemaName: String? = null
) : Command()
