package com.weldenor.common.dbmigration.command

/**
 * CREATE SCHEMA command for PostgreSQL multi-schema support.
 * Emits `CREATE SCHEMA [IF NOT EXISTS] <name>`.
 */
data class CreateSchemaCommand(val schemaName: String, val ifNotExists: Boolean = false) : Command()
