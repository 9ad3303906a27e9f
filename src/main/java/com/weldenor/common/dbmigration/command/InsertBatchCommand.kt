/*
 * Command carrying a table, its column names and a block that runs with a sql2o Query as receiver.
 */
package com.weldenor.common.dbmigration.command

import org.sql2o.Query

data class InsertBatchCommand(val tableName: String,
                              val columns: List<String>,
                              val addParamsBlock: Query.() -> Unit,
                              val schemaName: String? = null): Command()
