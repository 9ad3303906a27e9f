/*
 * Command naming the table column that loses its not-null constraint; schema optional.
 */
package com.weldenor.common.dbmigration.command

data class RemoveNotNullConstraintCommand(
    val tableName: String,
    val columnName: String,
    val schemaName: String? = null
): Command()
