/*
 * Command holding a table, unique key name, optional schema and an ifExists flag that defaults to
 * false.
 */
package com.weldenor.common.dbmigration.command

data class DropUniqueKeyCommand(
    val tableName: String,
    val uniqueKeyName: String,
    val ifExists: Boolean = false,
    val schemaName: String? = null
): Command()
