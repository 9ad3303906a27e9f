/*
 * Command holding one row as a column-to-value map for a table; schema optional.
 */
package com.weldenor.common.dbmigration.command

data class InsertRowCommand(
    val tableName: String,
    val params: Map<String, Any>,
    val schemaName: String? = null
): Command()
