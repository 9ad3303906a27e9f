/*
 * Reads a live database's structure through JDBC metadata into an in-memory model of schemas,
 * tables, columns, primary keys, foreign keys and indexes. readJdbcSchema walks each schema, and
 * readTables calls the per-table readers for every table. Each reader turns one metadata result
 * set into model objects through mapRows, which closes the set once it has been read. Keys and
 * indexes arrive as one row per column, so the readers group rows by name and order them by their
 * sequence number.
 */
package com.weldenor.common.dbmigration.check

import com.weldenor.common.dbmigration.dialect.AbstractDatabaseDialect
import java.sql.DatabaseMetaData
import java.sql.ResultSet

fun DatabaseMetaData.readJdbcSchema(dialect: AbstractDatabaseDialect, ignoreTables: Set<String>): ISchemaSource {
    // A null catalog is passed on unchanged, and JDBC metadata calls then do not narrow the search
    // by catalog.
    val catalog = connection.catalog

    // SQLite lists no schemas; its tables stand under the dialect's default schema.
    val schemaNames = getSchemas().mapRows { it.getString("TABLE_SCHEM") }.ifEmpty { listOf(dialect.defaultSchemaName) }
    val schemaList = schemaNames.map { schemaName ->
        SimpleSchema(
            schemaName = schemaName,
            tables = readTables(this, catalog, schemaName, dialect, ignoreTables),
        )
    }
    return object : ISchemaSource {
        override val schemas: List<ISchema> = schemaList
    }
}

private fun readTables(metaData: DatabaseMetaData, catalog: String?, schemaName: String, dialect: AbstractDatabaseDialect, ignoreTables: Set<String>): List<ITable> {
    val tableNames = metaData.getTables(catalog, schemaName, null, arrayOf("TABLE"))
        .mapRows { it.getString("TABLE_NAME") }
        .filter { it !in ignoreTables }
    return tableNames.map { tableName ->
        SimpleTable(
            tableName = tableName,
            columns = readColumns(metaData, catalog, schemaName, tableName),
            primaryKey = readPrimaryKey(metaData, catalog, schemaName, tableName),
            foreignKeys = readForeignKeys(metaData, catalog, schemaName, tableName),
            indexes = readIndexes(metaData, catalog, schemaName, tableName, dialect),
        )
    }
}

private fun readColumns(metaData: DatabaseMetaData, catalog: String?, schemaName: String, tableName: String): List<IColumn> =
    metaData.getColumns(catalog, schemaName, tableName, null).mapRows {
        SimpleColumn(
            columnName = it.getString("COLUMN_NAME"),
            jdbcType = it.getInt("DATA_TYPE"),
            notNull = it.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls,
        )
    }

private fun readPrimaryKey(metaData: DatabaseMetaData, catalog: String?, schemaName: String, tableName: String): IPrimaryKey? {
    val rows = metaData.getPrimaryKeys(catalog, schemaName, tableName).mapRows {
        Triple(it.getString("PK_NAME"), it.getShort("KEY_SEQ"), it.getString("COLUMN_NAME"))
    }

    // A table without a primary key yields null rather than a key with no columns.
    if (rows.isEmpty()) return null
    return SimplePrimaryKey(
        primaryKeyName = rows.first().first,
        columnNames = rows.sortedBy { it.second }.map { it.third },
    )
}

private fun readForeignKeys(metaData: DatabaseMetaData, catalog: String?, schemaName: String, tableName: String): List<IForeignKey> {
    class FkRow(val fkName: String?, val keySeq: Short, val sourceColumn: String, val targetColumn: String)

    val importedKeys = metaData.getImportedKeys(catalog, schemaName, tableName).mapRows {
        FkRow(it.getString("FK_NAME"), it.getShort("KEY_SEQ"), it.getString("FKCOLUMN_NAME"), it.getString("PKCOLUMN_NAME"))
    }
    // Rows with a null FK_NAME all land in one group, so unnamed foreign keys merge into a single
    // key.
    return importedKeys.groupBy { it.fkName }.map { (fkName, rows) ->
        SimpleForeignKey(
            foreignKeyName = fkName,
            columnMappings = rows.sortedBy { it.keySeq }.map {
                it.sourceColumn to it.targetColumn
            },
        )
    }
}

private fun readIndexes(metaData: DatabaseMetaData, catalog: String?, schemaName: String, tableName: String, dialect: AbstractDatabaseDialect): List<IIndex> {
    class IndexRow(val indexName: String, val ordinalPosition: Short, val columnName: String?)

    val infoRows = metaData.getIndexInfo(catalog, schemaName, tableName, false, false).mapRowsNotNull {
        /**
         * Rows without an index name, such as table statistics rows, are dropped here.
         */
        val indexName = it.getString("INDEX_NAME") ?: return@mapRowsNotNull null
        IndexRow(indexName, it.getShort("ORDINAL_POSITION"), it.getString("COLUMN_NAME"))
    }
    return infoRows.groupBy { it.indexName }
        .filterKeys { !dialect.isSystemGeneratedIndex(it) }
        .map { (indexName, rows) ->
            SimpleIndex(
                indexName = indexName,
                columnNames = rows.sortedBy { it.ordinalPosition }.mapNotNull { it.columnName },
            )
        }
}

/**
 * Null results are dropped here as well, so a null schema or table name disappears from the list.
 */
private fun <T> ResultSet.mapRows(mapper: (ResultSet) -> T): List<T> =
    this.mapRowsNotNull(mapper)

// Maps every row and closes the result set afterwards; rows mapped to null are skipped.
private fun <T> ResultSet.mapRowsNotNull(mapper: (ResultSet) -> T?): List<T> = use {
    val results = mutableListOf<T>()
    while (it.next()) {
        val value = mapper(it)
        if (value != null) {
            results += value
        }
    }

    results
}
