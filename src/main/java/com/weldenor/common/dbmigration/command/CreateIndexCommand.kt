package com.weldenor.common.dbmigration.command

/**
 * CREATE [UNIQUE] INDEX on an existing table.
 * [where] adds a partial index predicate.
 */
data class CreateIndexCommand(
    val tableName: String,
    val indexName: String?,
    val columnNames: List<String>,
    val unique: Boolean = false,
    val where: String? = null,
    val schemaName: String? = null) : Command()
