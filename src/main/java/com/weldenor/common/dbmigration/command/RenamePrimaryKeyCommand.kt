/*
 * Carries the table and new primary-key name only, with no old name, unlike the sibling renames.
 */
package com.weldenor.common.dbmigration.command

data class RenamePrimaryKeyCommand(
    val tableName: String,
    val newPrimaryKey: String,
    val schemaName: String? = null
) : Command()
