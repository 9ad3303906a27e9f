package com.weldenor.common.dbmigration.command

/**
 * Drop CHECK constraint from a table.
 * [ifExists] generates DROP CONSTRAINT IF EXISTS for idempotent migrations.
 */
data class DropCheckCommand(
    val tableName: String,
    val checkName: String,
    val ifExists: Boolean = false,
    val schemaName: String? = null) : Command()
