/*
 * Names no key, only its table, for dropping a primary key; ifExists defaults to false.
 */
package com.weldenor.common.dbmigration.command

data class DropPrimaryKeyCommand (
    val tableName: String,
    val ifExists: Boolean = false,
    val schemaName: String? = null
) : Command()
