/*
 * Compares two schema sources level by level (schemas, then tables, then per table columns,
 * primary key, foreign keys and indexes) and collects each difference as a SchemaDiff carrying a
 * German message. Either source can be built with the companion's wrap functions, from the
 * metamodel plus a dialect or from JDBC metadata. Elements are matched only by exact,
 * case-sensitive name equality. Each level first reports names it finds missing, then descends
 * into the pairs found by firstOrNull, so with duplicate names only the first match is compared.
 * Beyond the two labels nameDb1 and nameDb2, which appear in every message, the checker holds no
 * state between calls.
 */
package com.weldenor.common.dbmigration.check

import com.weldenor.common.dbmigration.dialect.AbstractDatabaseDialect
import com.weldenor.common.dbmigration.meta.Database
import java.sql.DatabaseMetaData
import java.sql.JDBCType

/**
 * Führt einen Abgleich von zwei Datenbanken durch und meldet dabei etwaige Unterschiede.
 * Dabei kann es sich bei den Datenbanken um das DB-Meta-Model oder eine
 * echte Datenbankverbindung handeln.
 *
 * @param nameDb1 Bezeichnung der ersten Quelle
 * @param nameDb2 Bezeichnung der zweiten Quelle
 *
 * @see SchemaIntegrityChecker.checkIntegrity
 * @see SchemaDiff
 */
class SchemaIntegrityChecker(
    val nameDb1: String = "Metamodell",
    val nameDb2: String = "Datenbank"
) {

    /**
     * Factory functions that hand out ISchemaSource instances without exposing the implementing
     * classes; the JDBC variant delegates to the readJdbcSchema extension on DatabaseMetaData and
     * passes ignoreTables through unchanged, while the metamodel variant pairs the Database with
     * the dialect.
     */
    companion object {

        /**
         * Erstellt einen [ISchemaSource] Wrapper für das angegebene [Database] Metamodell.
         * @param database Das DB-Metamodell
         * @param dialect Der zu verwendende Datenbank Dialekt
         *
         */
        fun wrap(database: Database, dialect: AbstractDatabaseDialect): ISchemaSource =
            MetaModelSchemaSource(database, dialect)

        /**
         * Liest die angegebene Datenbanken per JDBC ein und erstellt einen [ISchemaSource] Wrapper dafür.
         * @param metaData Die zu lesenden Datenbank
         * @param dialect Der zu verwendende Datenbank Dialekt
         * @param ignoreTables Tabellen, die aus dem Lesevorgang ignoriert werden sollen
         *
         */
        fun wrap(
            metaData: DatabaseMetaData,
            dialect: AbstractDatabaseDialect,
            ignoreTables: Set<String> = emptySet()
        ): ISchemaSource = metaData.readJdbcSchema(dialect, ignoreTables)

    }

    /**
     * Führt einen Abgleich der beiden Datenbanken durch und gibt eine Liste von [SchemaDiff] zurück,
     * welche dann die entsprechenden Abweichungen zwischen den beiden Datenbanken beschreibt.
     *
     * @param database1 Die erste Datenbank
     * @param database2 Die zweite Datenbank
     *
     */
    fun checkIntegrity(database1: ISchemaSource, database2: ISchemaSource): List<SchemaDiff> {
        // Each check builds its own list and the callers append it with +=, so messages appear in
        // traversal order rather than grouped by kind.
        val result = ArrayList<SchemaDiff>()

        // Schema names of database1 that have no match in database2 are reported first, before any
        // table-level message; each lookup is a linear scan over database2.schemas.
        database1.schemas
            .filter { s1 -> database2.schemas.none { it.schemaName == s1.schemaName } }
            .forEach { result += SchemaDiff("Schema ${it.schemaName} ist in $nameDb2 nicht vorhanden.") }

        // Only schemas present on both sides are descended into, and they are visited in database1
        // order, which fixes the order of the table-level results.
        database1.schemas.forEach { schema1 ->
            database2.schemas
                .firstOrNull { it.schemaName == schema1.schemaName }
                ?.let { schema2 -> result += checkTables(schema1, schema2) }
        }

        return result
    }

    private fun checkTables(schema1: ISchema, schema2: ISchema): List<SchemaDiff> {
        val result = ArrayList<SchemaDiff>()

        // Missing tables are reported in both directions; the message names the side that lacks
        // the table, nameDb2 for tables only in schema1 and nameDb1 for tables only in schema2.
        schema1.tables
            .filter { t1 -> schema2.tables.none { it.tableName == t1.tableName } }
            .forEach { result += SchemaDiff("Tabelle ${it.tableName} ist in $nameDb2 nicht vorhanden.") }
        schema2.tables
            .filter { t2 -> schema1.tables.none { it.tableName == t2.tableName } }
            .forEach { result += SchemaDiff("Tabelle ${it.tableName} ist in $nameDb1 nicht vorhanden.") }

        // Tables present only on one side were already reported above and are not compared
        // further; only same-named pairs reach checkTable.
        schema1.tables.forEach { table1 ->
            schema2.tables
                .firstOrNull { it.tableName == table1.tableName }
                ?.let { table2 -> result += checkTable(table1, table2) }
        }

        return result
    }

    private fun checkTable(table1: ITable, table2: ITable): List<SchemaDiff> {
        val result = ArrayList<SchemaDiff>()

        // The order of these four calls fixes the message order per table: columns, primary key,
        // foreign keys, indexes.
        result += checkColumns(table1, table2)
        result += checkPrimaryKey(table1.tableName, table1.primaryKey, table2.primaryKey)
        result += checkForeignKeys(table1, table2)
        result += checkIndexes(table1, table2)

        return result
    }

    private fun checkColumns(table1: ITable, table2: ITable): List<SchemaDiff> {
        val result = ArrayList<SchemaDiff>()

        // Both directions use table1.tableName in the message, which is the same as table2's name
        // because tables are paired by name.
        table1.columns
            .filter { c1 -> table2.columns.none { it.columnName == c1.columnName } }
            .forEach { result += SchemaDiff("Spalte ${table1.tableName}:${it.columnName} ist in $nameDb2 nicht vorhanden.") }
        table2.columns
            .filter { c2 -> table1.columns.none { it.columnName == c2.columnName } }
            .forEach { result += SchemaDiff("Spalte ${table1.tableName}:${it.columnName} ist in $nameDb1 nicht vorhanden.") }

        // Type and nullability are compared only for columns whose name exists on both sides.
        table1.columns.forEach { column1 ->
            table2.columns
                .firstOrNull { it.columnName == column1.columnName }
                ?.let { column2 ->
                    result += checkColumn(table1.tableName, column1, column2)
                }
        }

        return result
    }

    private fun checkColumn(tableName: String, column1: IColumn, column2: IColumn): List<SchemaDiff> {
        val result = ArrayList<SchemaDiff>()

        // jdbcType is compared as a plain Int code; for example 12 against 4 yields a message
        // showing VARCHAR for nameDb1 and INTEGER for nameDb2 after formatting.
        if (column1.jdbcType != column2.jdbcType)
            result += SchemaDiff("Die Spalte $tableName:${column1.columnName} hat unterschiedliche Datentypen ($nameDb1: ${formatJdbcType(column1.jdbcType)}; $nameDb2: ${formatJdbcType(column2.jdbcType)})")
        // A column nullable on one side and NOT NULL on the other produces a separate message, so
        // one column can yield two diffs.
        if (column1.notNull != column2.notNull)
            result += SchemaDiff("Die Spalte $tableName:${column1.columnName} hat unterschiedliche NotNull-Werte ($nameDb1: ${column1.notNull}; $nameDb2: ${column2.notNull})")

        return result
    }

    private fun checkPrimaryKey(
        tableName: String,
        primaryKey1: IPrimaryKey?,
        primaryKey2: IPrimaryKey?
    ): List<SchemaDiff> {
        val result = ArrayList<SchemaDiff>()

        // Exactly one side having a primary key yields one message naming the existing key; both
        // sides being null yields no message at all.
        if (primaryKey1 != null && primaryKey2 == null)
            result += SchemaDiff("PrimaryKey $tableName:${primaryKey1.primaryKeyName} ist in $nameDb2 nicht vorhanden.")
        if (primaryKey2 != null && primaryKey1 == null)
            result += SchemaDiff("PrimaryKey $tableName:${primaryKey2.primaryKeyName} ist in $nameDb1 nicht vorhanden.")

        // When both keys exist, a differing name does not stop the column comparison, so one pair
        // can yield a name message plus column messages; the prefix always uses the name from
        // primaryKey1.
        if (primaryKey1 != null && primaryKey2 != null) {
            if (primaryKey1.primaryKeyName != primaryKey2.primaryKeyName)
                result += SchemaDiff("Der Primärschlüssel für die Tabelle $tableName hat eine unterschiedliche Bezeichnung ($nameDb1: ${primaryKey1.primaryKeyName}; $nameDb2: ${primaryKey2.primaryKeyName})")
            result += checkColumnNameList(
                "Der Primärschlüssel $tableName:${primaryKey1.primaryKeyName}",
                primaryKey1.columnNames, primaryKey2.columnNames
            )
        }

        return result
    }

    private fun checkForeignKeys(table1: ITable, table2: ITable): List<SchemaDiff> {
        val result = ArrayList<SchemaDiff>()

        // Foreign keys are paired only by foreignKeyName, so the same constraint under a different
        // name shows up as missing on both sides.
        table1.foreignKeys
            .filter { f1 -> table2.foreignKeys.none { it.foreignKeyName == f1.foreignKeyName } }
            .forEach { result += SchemaDiff("Fremdschlüssel ${table1.tableName}:${it.foreignKeyName} ist in $nameDb2 nicht vorhanden.") }
        table2.foreignKeys
            .filter { f2 -> table1.foreignKeys.none { it.foreignKeyName == f2.foreignKeyName } }
            .forEach { result += SchemaDiff("Fremdschlüssel ${table1.tableName}:${it.foreignKeyName} ist in $nameDb1 nicht vorhanden.") }

        table1.foreignKeys.forEach { fk ->
            table2.foreignKeys
                .firstOrNull { it.foreignKeyName == fk.foreignKeyName }
                ?.let { fk2 ->
                    result += checkForeignKey(table1.tableName, fk, fk2)
                }
        }

        return result
    }

    private fun checkForeignKey(
        tableName: String,
        foreignKey1: IForeignKey,
        foreignKey2: IForeignKey
    ): List<SchemaDiff> {
        val result = ArrayList<SchemaDiff>()

        val prefix = "Der Fremdschlüssel $tableName:${foreignKey1.foreignKeyName}"

        // A differing mapping count yields a single message and skips the positional comparison,
        // which would otherwise index past the end of the shorter list.
        if (foreignKey1.columnMappings.size != foreignKey2.columnMappings.size) {
            result += SchemaDiff(
                "$prefix hat eine unterschiedliche Anzahl an Spalten " +
                        "($nameDb1: ${foreignKey1.columnMappings.size}; $nameDb2: ${foreignKey2.columnMappings.size})"
            )
        } else {
            // Mappings are compared by position, each destructured into source and target column;
            // the same pairs in a different order therefore produce differences, and one position
            // can report both a source and a target mismatch.
            for (i in 0 until foreignKey1.columnMappings.size) {
                val (source1, target1) = foreignKey1.columnMappings[i]
                val (source2, target2) = foreignKey2.columnMappings[i]

                if (source1 != source2)
                    result += SchemaDiff("$prefix hat an Position $i unterschiedliche Quellspalten ($nameDb1: $source1; $nameDb2: $source2)")
                if (target1 != target2)
                    result += SchemaDiff("$prefix hat an Position $i unterschiedliche Zielspalten ($nameDb1: $target1; $nameDb2: $target2)")
            }
        }

        return result
    }


    private fun checkIndexes(table1: ITable, table2: ITable): List<SchemaDiff> {
        val result = ArrayList<SchemaDiff>()

        // Indexes, like foreign keys, are matched by name only; an index missing on one side is
        // reported and not compared further.
        table1.indexes
            .filter { i1 -> table2.indexes.none { it.indexName == i1.indexName } }
            .forEach { result += SchemaDiff("Index ${table1.tableName}:${it.indexName} ist in $nameDb2 nicht vorhanden.") }
        table2.indexes
            .filter { i2 -> table1.indexes.none { it.indexName == i2.indexName } }
            .forEach { result += SchemaDiff("Index ${table1.tableName}:${it.indexName} ist in $nameDb1 nicht vorhanden.") }

        // Same-named indexes are compared solely by their ordered column lists; no other index
        // property is checked here.
        table1.indexes.forEach { index ->
            table2.indexes
                .firstOrNull { it.indexName == index.indexName }
                ?.let { index2 ->
                    result += checkColumnNameList(
                        "Der Index ${table1.tableName}:${index.indexName}",
                        index.columnNames, index2.columnNames
                    )
                }
        }

        return result
    }

    private fun checkColumnNameList(
        prefix: String,
        columns1: List<String>,
        columns2: List<String>
    ): List<SchemaDiff> {
        val result = ArrayList<SchemaDiff>()

        // Order-sensitive comparison: [A, B] against [B, A] has equal size and gives two messages,
        // at positions 0 and 1, while [A] against [A, B] gives only the count message.
        if (columns1.size != columns2.size)
            result += SchemaDiff("$prefix hat eine unterschiedliche Anzahl an Spalten ($nameDb1: ${columns1.size}; $nameDb2: ${columns2.size})")
        else {
            // Positions in the messages are zero-based, matching the loop index i.
            for (i in columns1.indices) {
                if (columns1[i] != columns2[i])
                    result += SchemaDiff("$prefix hat an Position $i unterschiedliche Spalten ($nameDb1: ${columns1[i]}; $nameDb2: ${columns2[i]})")
            }
        }

        return result
    }

    // Unbekannte Typcodes werden als Zahl ausgegeben
    private fun formatJdbcType(jdbcType: Int): String =
        runCatching { JDBCType.valueOf(jdbcType).name }.getOrElse { "$jdbcType" }

}
