/*
 * Command data for adding a primary key over an ordered list of column names.
 */
package com.weldenor.common.dbmigration.command

data class AddPrimaryKeyCommand(
    val tableName: String,
    val primaryKeyName: String?,
    val columnNames: List<String>,
    val schemaName: String? = null
) : Command()
