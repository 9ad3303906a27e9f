/*
 * Generates PostgreSQL-specific SQL for schema migrations on top of the generic
 * SqlDatabaseDialect. It changes how the base class renders functions and types and how it names
 * identifiers, and adds statements for dropping NOT NULL and renaming constraints and indexes.
 * Type lookups ask the shared TypeRegistry first and use the built-in table only when the registry
 * has no mapping for the class. Every name* override takes the base class's name and cuts it to 62
 * characters. The run* methods build one statement each and pass it to the inherited executeSql
 * together with the caller's connection.
 */
package com.weldenor.common.dbmigration.dialect

import com.weldenor.common.dbmigration.meta.Column
import com.weldenor.common.dbmigration.meta.Database
import com.weldenor.common.dbmigration.meta.Datatype
import com.weldenor.common.dbmigration.meta.ForeignKey
import com.weldenor.common.dbmigration.meta.Index
import com.weldenor.common.dbmigration.meta.Json
import com.weldenor.common.dbmigration.meta.PrimaryKey
import com.weldenor.common.dbmigration.meta.SqlFunction
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import org.sql2o.Connection
import java.sql.Types
import kotlin.time.Instant

/**
 * The registry is handed to the base class, so mappings registered there override the built-in
 * tables in mapToSqlType and mapToJdbcType.
 */
class PostgresqlDialect(typeRegistry: TypeRegistry = TypeRegistry()) : SqlDatabaseDialect(typeRegistry) {

    override val defaultSchemaName: String get() = "public"

    /**
     * Only CurrentTimestamp is rendered differently; CurrentDate still comes out as the base
     * class's CURRENT_DATE.
     */
    override fun formatSqlFunction(function: SqlFunction): String = when (function) {
        SqlFunction.CurrentTimestamp -> "NOW()"
        else -> super.formatSqlFunction(function)
    }

    /**
     * A registered TypeMapping for datatype.clazz wins. Otherwise the class is looked up here, and
     * a class not listed throws IllegalStateException through error().
     */
    override fun mapToSqlType(datatype: Datatype): String =
        typeRegistry.mapToSql(datatype) ?: when (datatype.clazz) {
            Boolean::class -> "BOOL"
            ByteArray::class -> "BYTEA"
            Instant::class -> "TIMESTAMPTZ"
            Int::class -> "INT"
            Json::class -> "JSONB"
            LocalDate::class -> "DATE"
            LocalTime::class -> "TIME"
            Long::class -> "BIGINT"
            // Example: length 50 gives VARCHAR(50), while a null length gives plain VARCHAR with
            // no size limit.
            String::class -> "VARCHAR" + (datatype.length?.let { "($it)" } ?: "")
            else -> error("Nicht unterstützter Datentyp für PostgresqlDialect: ${datatype}")
        }

    /**
     * A registered mapping whose mapToJdbcType returns null also falls through to this table.
     * Classes other than Boolean, ByteArray and Instant are left to the base class.
     */
    override fun mapToJdbcType(datatype: Datatype): Int =
        typeRegistry.mapToJdbcType(datatype) ?: when (datatype.clazz) {
            Boolean::class -> Types.BIT
            ByteArray::class -> Types.BINARY
            Instant::class -> Types.TIMESTAMP
            else -> super.mapToJdbcType(datatype)
        }

    /**
     * The constraint name is returned unchanged, so metadata lookups search for an index with the
     * same name as the key.
     */
    override fun metadataIndexNameForPrimaryKey(primaryKeyName: String): String {
        // In Postgresql, Primary Keys werden als unique Indizes angelegt.
        return primaryKeyName
    }

    override fun metadataIndexNameForUniqueKey(uniqueKeyName: String): String {
        // In Postgresql, Unique Keys werden als unique Indizes angelegt.
        return uniqueKeyName
    }

    /**
     * Each naming override applies the base class's naming rule first and only then truncates the
     * result.
     */
    override fun nameTable(tableName: String): String =
        shortenString(super.nameTable(tableName))

    override fun nameColumn(column: Column): String =
        shortenString(super.nameColumn(column))

    override fun namePrimaryKey(primaryKeyName: String): String =
        shortenString(super.namePrimaryKey(primaryKeyName))

    override fun namePrimaryKey(tableName: String, primaryKeyName: String?): String =
        shortenString(super.namePrimaryKey(tableName, primaryKeyName))

    override fun nameForeignKey(foreignKeyName: String): String =
        shortenString(super.nameForeignKey(foreignKeyName))

    override fun nameUniqueKey(uniqueKeyName: String): String =
        shortenString(super.nameUniqueKey(uniqueKeyName))

    override fun nameCheck(checkName: String): String =
        shortenString(super.nameCheck(checkName))

    override fun nameIndex(indexName: String): String =
        shortenString(super.nameIndex(indexName))

    /**
     * Names with up to 62 characters are unchanged. A 70-character name loses its last 8
     * characters, so two long names that share their first 62 characters end up as the same
     * identifier.
     */
    private fun shortenString(s: String): String {
        // Bezeichner auf 62 Zeichen begrenzen
        return s.take(62)
    }

    /**
     * Reverses runAddNotNullConstraint from the base class.
     */
    override fun runRemoveNotNullConstraint(con: Connection, database: Database, column: Column) {
        val sql = """
            ALTER TABLE ${quoteTable(column.table)}
            ALTER COLUMN ${quoteColumn(column)}
            DROP NOT NULL;
        """.trimIndent()
        executeSql(con, sql)
    }

    /**
     * The old name is read from the existing key, and the constraint is renamed on the table that
     * owns it.
     */
    override fun runRenamePrimaryKey(con: Connection, database: Database, primaryKey: PrimaryKey, primaryKeyName: String) {
        val sql = """
            ALTER TABLE ${quoteTable(primaryKey.table)}
            RENAME CONSTRAINT ${quotePrimaryKey(primaryKey.primaryKeyName)} to ${quotePrimaryKey(primaryKeyName)};
        """.trimIndent()
        executeSql(con, sql)
    }

    override fun runRenameForeignKey(con: Connection, database: Database, foreignKey: ForeignKey, foreignKeyName: String) {
        // Fremdschlüssel wird als Kind des Registrierungs(siehe ForeignKey#table)-Tabelle
        // verändert. D.h. wo der Schlüssel definiert wird.
        val sql = """
            ALTER TABLE ${quoteTable(foreignKey.table)}
            RENAME CONSTRAINT ${quoteForeignKey(foreignKey.foreignKeyName)} to ${quoteForeignKey(foreignKeyName)};
        """.trimIndent()
        executeSql(con, sql)
    }

    /**
     * The old name is schema-qualified so the right index is found, while the new name is passed
     * without a schema because RENAME TO leaves the index in its current schema.
     */
    override fun renameIndex(con: Connection, database: Database, index: Index, indexName: String) {
        val sql = """
            ALTER INDEX ${quoteIndex(index.table.schema, index.indexName)} RENAME TO ${quoteIndex(indexName)};
        """.trimIndent()
        executeSql(con, sql)
    }

}
