package com.weldenor.common.dbmigration.dialect

import com.weldenor.common.dbmigration.meta.Column
import com.weldenor.common.dbmigration.meta.Database
import com.weldenor.common.dbmigration.meta.Datatype
import com.weldenor.common.dbmigration.meta.ForeignKey
import com.weldenor.common.dbmigration.meta.Index
import com.weldenor.common.dbmigration.meta.Json
import com.weldenor.common.dbmigration.meta.PrimaryKey
import com.weldenor.common.dbmigration.meta.ReferentialAction
import com.weldenor.common.dbmigration.meta.Schema
import com.weldenor.common.dbmigration.meta.Table

import java.sql.Types

import kotlin.time.Instant

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * [SqlDatabaseDialect] implementation for HSQLDB (HyperSQL Database).
 *
 * - Index names of primary keys, unique keys and foreign keys equal the constraint names
 * - `SET NULL` for removing a NOT NULL constraint
 * - `RENAME TO` for column, constraint and index renames
 * - `CREATE SCHEMA` / `PUBLIC` as default schema
 * - No DEFERRABLE foreign keys and no partial indexes
 */
class HyperSqlDbDialect(typeRegistry: TypeRegistry = TypeRegistry()) : SqlDatabaseDialect(typeRegistry) {

    override val defaultSchemaName: String
        get() = "PUBLIC"

    override fun mapToSqlType(datatype: Datatype): String {
        // Custom mappings in the type registry take precedence over the built-in ones below.
        typeRegistry.mapToSql(datatype)?.let { return it }

        return when (datatype.clazz) {
            // A length gives a bounded column, for example length 50 gives VARCHAR(50). Without a
            // length the column is LONGVARCHAR.
            String::class -> datatype.length?.let { "VARCHAR($it)" } ?: "LONGVARCHAR"
            Int::class -> "INTEGER"
            Long::class -> "BIGINT"
            Boolean::class -> "BOOLEAN"
            LocalDate::class -> "DATE"
            LocalTime::class -> "TIME"
            Instant::class -> "TIMESTAMP WITH TIME ZONE"
            // JSON is stored as plain text.
            Json::class -> "LONGVARCHAR"
            else -> throw IllegalStateException("Nicht unterstützter Datentyp für HyperSqlDbDialect: $datatype")
        }
    }

    /**
     * The JDBC type must agree with the column type chosen in mapToSqlType, or bound parameters
     * may not match the column.
     */
    override fun mapToJdbcType(datatype: Datatype): Int {
        typeRegistry.mapToJdbcType(datatype)?.let { return it }

        // HSQLDB needs special handling for String and Json
        if (datatype.clazz == String::class) {
            // mapToSqlType makes a String without a length LONGVARCHAR, which HSQLDB reports as VARCHAR.
            return if (datatype.length == null) {
                Types.VARCHAR
            } else {
                super.mapToJdbcType(datatype)
            }
        }
        if (datatype.clazz == Json::class) {
            // The LONGVARCHAR column used for Json is reported as VARCHAR.
            return Types.VARCHAR
        }
        return super.mapToJdbcType(datatype)
    }

    /**
     * HSQLDB metadata reports a constraint's backing index under the constraint's own name, so
     * lookups use that name unchanged.
     */
    override fun metadataIndexNameForPrimaryKey(primaryKeyName: String) = primaryKeyName

    override fun metadataIndexNameForUniqueKey(uniqueKeyName: String) = uniqueKeyName

    override fun metadataIndexNameForForeignKey(foreignKeyName: String) = foreignKeyName

    /**
     * Indexes whose names start with SYS_IDX_ are treated as created by the database itself rather
     * than by migrations.
     */
    override fun isSystemGeneratedIndex(indexName: String): Boolean = indexName.startsWith("SYS_IDX_")

    override fun renderCreateSchemaSql(schemaName: String, ifNotExists: Boolean): String {
        val ifNotExistsClause = if (ifNotExists) {
            "IF NOT EXISTS "
        } else {
            ""
        }
        // The IF NOT EXISTS clause carries its own trailing space, which gives "CREATE SCHEMA IF
        // NOT EXISTS <name> AUTHORIZATION DBA;".
        return "CREATE SCHEMA $ifNotExistsClause${quoteSchema(schemaName)} AUTHORIZATION DBA;"
    }

    override fun runRenameColumn(
        con: org.sql2o.Connection,
        database: Database,
        column: Column,
        newColumnName: String
    ) {
        val sql = """
            ALTER TABLE ${quoteTable(column.table)}
            ALTER COLUMN ${quoteColumn(column)} RENAME TO ${quoteColumn(newColumnName)};
        """.trimIndent()
        executeSql(con, sql)
    }

    override fun runModifyColumnType(
        con: org.sql2o.Connection,
        database: Database,
        column: Column,
        datatype: Datatype
    ) {
        val sql = """
            ALTER TABLE ${quoteTable(column.table)}
            ALTER COLUMN ${quoteColumn(column)} ${mapToSqlType(datatype)};
        """.trimIndent()
        executeSql(con, sql)
    }

    override fun runAddForeignKey(
        con: org.sql2o.Connection,
        database: Database,
        table: Table,
        foreignKeyName: String,
        columnMappings: Map<Column, Column>,
        deferrable: Boolean,
        onDelete: ReferentialAction
    ) {
        // HSQLDB doesn't support DEFERRABLE foreign keys; always pass false
        super.runAddForeignKey(con, database, table, foreignKeyName, columnMappings, false, onDelete)
    }

    override fun runRemoveNotNullConstraint(
        con: org.sql2o.Connection,
        database: Database,
        column: Column
    ) {
        // In HSQLDB, SET NULL only drops the NOT NULL constraint; it does not change any stored
        // values.
        val sql = """
            ALTER TABLE ${quoteTable(column.table)}
            ALTER COLUMN ${quoteColumn(column)}
            SET NULL;
        """.trimIndent()
        executeSql(con, sql)
    }

    override fun runDropUniqueKey(
        con: org.sql2o.Connection,
        database: Database,
        schema: Schema,
        tableName: String,
        uniqueKeyName: String,
        ifExists: Boolean
    ) {
        // HSQLDB has no IF EXISTS for DROP CONSTRAINT, so the metamodel tells whether the key exists.
        val table = schema.tables.firstOrNull { it.tableName == tableName }
        if (ifExists && table?.uniqueKeys?.any { it.uniqueKeyName == uniqueKeyName } != true) return
        super.runDropUniqueKey(con, database, schema, tableName, uniqueKeyName, false)
    }

    override fun runRenamePrimaryKey(
        con: org.sql2o.Connection,
        database: Database,
        primaryKey: PrimaryKey,
        primaryKeyName: String
    ) {
        // The constraint is addressed by its schema-qualified name, with no table clause.
        val sql = """
            ALTER CONSTRAINT ${qualifyConstraint(primaryKey.table.schema, quotePrimaryKey(primaryKey.primaryKeyName))} RENAME TO ${quotePrimaryKey(primaryKeyName)};
        """.trimIndent()
        executeSql(con, sql)
    }

    override fun runRenameForeignKey(
        con: org.sql2o.Connection,
        database: Database,
        foreignKey: ForeignKey,
        foreignKeyName: String
    ) {
        val sql = """
            ALTER CONSTRAINT ${qualifyConstraint(foreignKey.table.schema, quoteForeignKey(foreignKey.foreignKeyName))} RENAME TO ${quoteForeignKey(foreignKeyName)};
        """.trimIndent()
        executeSql(con, sql)
    }

    /** Constraint names belong to a schema, so they are qualified the same way as tables. */
    private fun qualifyConstraint(schema: Schema, quotedName: String) =
        if (schema.default) quotedName else quoteSchema(schema.schemaName) + "." + quotedName

    override fun renameIndex(con: org.sql2o.Connection, database: Database, index: Index, indexName: String) {
        // The old name is qualified with the table's schema, while the new name is given without a
        // schema.
        val sql = """
            ALTER INDEX ${quoteIndex(index.table.schema, index.indexName)} RENAME TO ${quoteIndex(indexName)};
        """.trimIndent()
        executeSql(con, sql)
    }

    override fun runCreateIndex(
        con: org.sql2o.Connection,
        database: Database,
        table: Table,
        indexName: String,
        columns: List<Column>,
        unique: Boolean,
        where: String?
    ) {
        // HSQLDB doesn't support partial indexes (WHERE clause)
        if (where != null) {
            // This fails before any SQL runs, so the condition is never silently dropped and a
            // full index is never created in its place.
            throw UnsupportedOperationException(
                "HSQLDB unterstützt keine Partial Indexes (WHERE): Index '$indexName' auf '${table.tableName}'."
            )
        }
        // At this point `where` is always null.
        super.runCreateIndex(con, database, table, indexName, columns, unique, where)
    }
}
