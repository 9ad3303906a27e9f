/*
 * Command data naming the table and column that should gain a not-null constraint.
 */
package com.weldenor.common.dbmigration.command

data class AddNotNullConstraintCommand(
    val tableName: String,
    val columnName: String,
    val schemaName: String? = null
) : Command()
