/*
 * Holds the table, index name, a required ifExists flag and an optional schema for dropping an
 * index.
 */
package com.weldenor.common.dbmigration.command

data class DropIndexCommand(
    val tableName: String,
    val indexName: String,
    val ifExists: Boolean,
    val schemaName: String? = null
) : Command()
