/*
 * Holds the schemas of a database model and looks up schemas and tables by name, where a null
 * schema name means the default schema. Construction creates the default schema and flags it as
 * default.
 */
package com.weldenor.common.dbmigration.meta

import com.weldenor.common.dbmigration.dialect.AbstractDatabaseDialect

class Database(
    defaultSchemaName: String,
) {

    val schemas: MutableList<Schema> = mutableListOf()

    init {
        Schema(this, defaultSchemaName).apply {
            default = true
        }
    }

    constructor(dialect: AbstractDatabaseDialect) : this(dialect.defaultSchemaName)

    /**
     * Returns the first schema flagged default, throwing NoSuchElementException if none is
     * flagged.
     */
    val defaultSchema: Schema
        get() = schemas.first { it.default }

    val tables: List<Table>
        get() = defaultSchema.tables

    internal fun findSchema(schemaName: String): Schema {
        // An unknown name throws instead of creating a schema.
        return schemas.find { it.schemaName == schemaName }
            ?: throw IllegalArgumentException("Schema $schemaName nicht gefunden. Schemas müssen vor Verwendung mit createSchema angelegt werden.")
    }

    internal fun resolveSchema(schemaName: String?): Schema {
        return if (schemaName == null) {
            defaultSchema
        } else {
            findSchema(schemaName)
        }
    }

    fun findTable(tableName: String, schemaName: String? = null): Table {
        return resolveSchema(schemaName).findTable(tableName)
    }

}
