/*
 * Drops a schema by name, so schemaName is required here rather than null by default; ifExists
 * defaults to false.
 */
package com.weldenor.common.dbmigration.command

data class DropSchemaCommand (
    val schemaName: String,
    val ifExists: Boolean = false
) : Command()
