/*
 * Holds the table and trigger names for dropping a trigger; ifExists defaults to false and
 * schemaName to null.
 */
package com.weldenor.common.dbmigration.command

data class DropTriggerCommand (
    val tableName: String,
    val triggerName: String,
    val ifExists: Boolean = false,
    val schemaName: String? = null
) : Command() {

}
