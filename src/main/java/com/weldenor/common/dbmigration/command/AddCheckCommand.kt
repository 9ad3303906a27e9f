/*
 * Carries the table, optional check name, expression and optional schema for adding a check.
 */
package com.weldenor.common.dbmigration.command

data class AddCheckCommand(
    val tableName: String,
    val checkName: String?,
    val expression: String,
    val schemaName: String? = null
) : Command()
