package com.weldenor.common.dbmigration.command

/**
 * Add UNIQUE constraint to a table (distinct from CREATE UNIQUE INDEX).
 */
data class AddUniqueKeyCommand(
    val tableName: String,
    val uniqueKeyName: String?,
    val columnNames: List<String>,
    val schemaName: String? = null) : Command()
