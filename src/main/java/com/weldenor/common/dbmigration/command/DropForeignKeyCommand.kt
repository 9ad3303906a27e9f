/*
 * Holds the table, foreign key name and optional schema; unlike its sibling commands it has no
 * ifExists flag.
 */
package com.weldenor.common.dbmigration.command

data class DropForeignKeyCommand(
    val tableName: String,
    val foreignKeyName: String,
    val schemaName: String? = null
) : Command()
