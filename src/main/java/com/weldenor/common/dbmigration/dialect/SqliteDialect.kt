/*
 * Turns schema-change requests into SQLite SQL: datatypes map to INTEGER or TEXT, schema
 * operations are refused, and indexes and triggers are created or dropped directly. Every
 * constraint, type or nullability change goes through rebuildWithModification. It copies the
 * table's metamodel into a DslTable, lets a lambda change that copy, then creates a "__new" table,
 * copies the rows over, drops the old table, renames the new one and recreates the indexes and
 * triggers. assertNoUntrackedObjects runs before any DDL and aborts the rebuild if it would
 * silently lose objects. Connections run with FK enforcement off, so verifyUpgradeIntegrity must
 * run afterwards to catch broken references.
 */
package com.weldenor.common.dbmigration.dialect

import com.weldenor.common.dbmigration.dsl.DslTable
import com.weldenor.common.dbmigration.meta.CheckConstraint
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
import com.weldenor.common.dbmigration.meta.TriggerEvent
import com.weldenor.common.dbmigration.meta.TriggerTiming

import java.sql.Types

import kotlin.time.Instant

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

import org.sql2o.Connection

/**
 * SQLite-Dialekt.
 *
 * SQLite kennt keine Schemas (nur das Default-Schema `main`), hat keinen
 * ALTER COLUMN TYPE und keine echte Constraint-Änderung — solche Änderungen laufen
 * über die 12-Step-Procedure (`rebuildWithModification`).
 *
 * Die Rekonstruktion erfolgt über das Metamodell ([Column], [PrimaryKey],
 * [ForeignKey], `UniqueKey`, [CheckConstraint], [Index]). `sqlite_master` wird nur
 * zur *Erkennung* von Index- und Trigger-Objekten genutzt, die das Metamodell nicht
 * kennt; in dem Fall bricht der Rebuild ab.
 */
class SqliteDialect(
    typeRegistry: TypeRegistry = TypeRegistry()
) : SqlDatabaseDialect(typeRegistry) {

    /**
     * Entries in the type registry win; otherwise booleans and integers share INTEGER, and
     * Instant, LocalDate, LocalTime and Json are all stored as TEXT, so their format is decided by
     * whatever binds the values, not by the column.
     */
    override fun mapToSqlType(datatype: Datatype): String {
        typeRegistry.mapToSql(datatype)?.let { return it }
        return when (datatype.clazz) {
            Boolean::class -> "INTEGER"
            Int::class -> "INTEGER"
            Long::class -> "INTEGER"
            String::class -> "TEXT"
            Instant::class -> "TEXT"
            LocalDate::class -> "TEXT"
            LocalTime::class -> "TEXT"
            Json::class -> "TEXT"
            else -> error("Nicht unterstützter Datentyp für SqliteDialect: $datatype")
        }
    }

    /**
     * The types the SQLite driver reports for the INTEGER and TEXT columns of [mapToSqlType].
     */
    override fun mapToJdbcType(datatype: Datatype): Int =
        typeRegistry.mapToJdbcType(datatype) ?: when (datatype.clazz) {
            // Unlike mapToSqlType, an unknown class does not fail here but falls back to the base
            // class mapping.
            Boolean::class, Int::class, Long::class -> Types.INTEGER
            String::class, Instant::class, LocalDate::class, LocalTime::class, Json::class -> Types.VARCHAR
            else -> super.mapToJdbcType(datatype)
        }

    /**
     * Matches the INTEGER storage chosen for Boolean in mapToSqlType.
     */
    override fun formatBoolean(value: Boolean): String = if (value) "1" else "0"

    /**
     * The same prefix is excluded in assertNoUntrackedObjects, so these automatic indexes never
     * count as untracked objects.
     */
    override fun isSystemGeneratedIndex(indexName: String): Boolean = indexName.startsWith("sqlite_autoindex_")

    /** SQLite hat kein Schema-Konzept: alles lebt im festen Default-Schema `main`. */
    override val defaultSchemaName: String = "main"

    /** SQLite: alles lebt im festen Default-Schema `main` — ein echtes `CREATE SCHEMA` ist unmöglich. */
    override fun renderCreateSchemaSql(schemaName: String, ifNotExists: Boolean): String =
        throw UnsupportedOperationException(
            "SQLite unterstützt keine Schemas (createSchema '$schemaName'). " +
                "Nur das Default-Schema 'main' ist verfügbar."
        )

    /**
     * Always throws, like renderCreateSchemaSql, because only the fixed schema main exists.
     */
    override fun runDropSchema(con: Connection, database: Database, schema: Schema) {
        throw UnsupportedOperationException("SQLite unterstützt keine Schemas (dropSchema '${schema.schemaName}').")
    }

    /** SQLite: FK-Durchsetzung auf OFF. */
    override fun initializeConnection(con: Connection) {
        // With enforcement off, the DROP TABLE and RENAME steps of a rebuild are not subject to
        // foreign-key actions from other tables; the price is that broken references go unnoticed
        // until verifyUpgradeIntegrity.
        con.jdbcConnection.createStatement().use { st ->
            st.execute("PRAGMA foreign_keys = OFF")
        }
    }

    /**
     * Prüft nach dem Upgrade alle Tabellen via `PRAGMA foreign_key_check`.
     * Sammelt alle Verstöße und wirft eine IllegalStateException mit table, rowid,
     * parent und fkid der ersten zehn Verstöße.
     */
    override fun verifyUpgradeIntegrity(con: Connection) {
        // All rows are collected first, so the error message can report the full count and not
        // just the first hit.
        val violations = mutableListOf<ForeignKeyViolation>()

        con.jdbcConnection.createStatement().use { st ->
            st.executeQuery("PRAGMA foreign_key_check").use { rs ->
                while (rs.next()) {
                    violations += ForeignKeyViolation(
                        rs.getString("table"),
                        rs.getLong("rowid"),
                        rs.getString("parent"),
                        rs.getInt("fkid")
                    )
                }
            }
        }

        if (violations.isNotEmpty()) {
            // Example: 13 violations give 10 preview lines followed by "… +3 weitere".
            val preview = violations.take(10).joinToString("\n") { v -> "  ${v.table}.rowid=${v.rowid} → ${v.parent} (fkid=${v.fkid})" }
            val more = if (violations.size > 10) "\n  … +${violations.size - 10} weitere" else ""
            error("FK-Verletzungen nach Upgrade (${violations.size}):\n$preview$more")
        }
    }

    private data class ForeignKeyViolation(val table: String, val rowid: Long, val parent: String, val fkid: Int)

    /**
     * The changed type only affects the new table's declaration; the row copy moves the stored
     * values unchanged.
     */
    override fun runModifyColumnType(con: Connection, database: Database, column: Column, datatype: Datatype) {
        rebuildWithModification(con, database, column.table) { dslTable ->
            dslTable.columns.first { it.columnName == column.columnName }.datatype = datatype
        }
    }

    /**
     * Existing rows are copied into a table that already has the key, so duplicate key values make
     * the INSERT … SELECT fail and abort the change.
     */
    override fun runAddPrimaryKey(con: Connection, database: Database, table: Table, primaryKeyName: String, columns: List<Column>) {
        rebuildWithModification(con, database, table) { dslTable ->
            dslTable.primaryKey(primaryKeyName, columns.map { it.columnName })
        }
    }

    override fun runDropPrimaryKey(con: Connection, database: Database, primaryKey: PrimaryKey) {
        rebuildWithModification(con, database, primaryKey.table) { dslTable ->
            dslTable.primaryKey = null
        }
    }

    /**
     * Throws a NullPointerException if the table's metamodel has no primary key.
     */
    override fun runRenamePrimaryKey(con: Connection, database: Database, primaryKey: PrimaryKey, primaryKeyName: String) {
        rebuildWithModification(con, database, primaryKey.table) { dslTable ->
            dslTable.primaryKey!!.primaryKeyName = primaryKeyName
        }
    }

    /**
     * The referenced table is taken from the first mapped target column, so all target columns are
     * expected to belong to one table; an empty mapping makes first() throw.
     */
    override fun runAddForeignKey(
        con: Connection, database: Database, table: Table, foreignKeyName: String,
        columnMappings: Map<Column, Column>, deferrable: Boolean, onDelete: ReferentialAction
    ) {
        rebuildWithModification(con, database, table) { dslTable ->
            val mappings = columnMappings.entries.associate { (from, to) -> from.columnName to to.columnName }
            // The column map keeps the from→to pairs by name, in the order of columnMappings.
            val referencedTable = columnMappings.values.first().table.tableName
            dslTable.foreignKey(foreignKeyName, referencedTable, mappings, onDelete)
        }
    }

    override fun runDropForeignKey(con: Connection, database: Database, foreignKey: ForeignKey) {
        rebuildWithModification(con, database, foreignKey.table) { dslTable ->
            dslTable.foreignKeys.removeAll { it.name == foreignKey.foreignKeyName }
        }
    }

    override fun runRenameForeignKey(con: Connection, database: Database, foreignKey: ForeignKey, foreignKeyName: String) {
        rebuildWithModification(con, database, foreignKey.table) { dslTable ->
            dslTable.foreignKeys.first { it.name == foreignKey.foreignKeyName }.name = foreignKeyName
        }
    }

    override fun runAddUniqueKey(con: Connection, database: Database, table: Table, uniqueKeyName: String, columns: List<Column>) {
        rebuildWithModification(con, database, table) { dslTable ->
            dslTable.uniqueKey(uniqueKeyName, columns.map { it.columnName })
        }
    }

    /**
     * Unlike the other drops, this one looks the table and key up by name and returns without
     * error if either is missing, whatever ifExists says.
     */
    override fun runDropUniqueKey(con: Connection, database: Database, schema: Schema, tableName: String, uniqueKeyName: String, ifExists: Boolean) {
        val table = schema.tables.firstOrNull { it.tableName == tableName } ?: return
        if (table.uniqueKeys.none { it.uniqueKeyName == uniqueKeyName }) return
        rebuildWithModification(con, database, table) { dslTable ->
            dslTable.uniqueKeys.removeAll { it.uniqueKeyName == uniqueKeyName }
        }
    }

    /**
     * The copy fails if an existing row violates the new CHECK expression.
     */
    override fun runAddCheck(con: Connection, database: Database, table: Table, checkName: String, expression: String) {
        rebuildWithModification(con, database, table) { dslTable ->
            dslTable.check(checkName, expression)
        }
    }

    override fun runDropCheck(con: Connection, database: Database, checkConstraint: CheckConstraint) {
        rebuildWithModification(con, database, checkConstraint.table) { dslTable ->
            dslTable.checks.removeAll { it.name == checkConstraint.checkName }
        }
    }

    /**
     * The copy fails if the column already holds NULLs.
     */
    override fun runAddNotNullConstraint(con: Connection, database: Database, column: Column) {
        setColumnNotNull(con, database, column, true)
    }

    override fun runRemoveNotNullConstraint(con: Connection, database: Database, column: Column) {
        setColumnNotNull(con, database, column, false)
    }

    /**
     * Both NOT NULL operations share this one rebuild and differ only in the flag written to the
     * copied column.
     */
    private fun setColumnNotNull(con: Connection, database: Database, column: Column, notNull: Boolean) {
        rebuildWithModification(con, database, column.table) { dslTable ->
            dslTable.columns.first { it.columnName == column.columnName }.notNull = notNull
        }
    }

    /**
     * The index is recreated with the same table, columns, unique flag and where clause; only its
     * name changes.
     */
    override fun renameIndex(con: Connection, database: Database, index: Index, indexName: String) {
        // SQLite: ALTER INDEX RENAME existiert nicht → drop + recreate mit neuem Namen.
        executeSql(con, "DROP INDEX ${quoteIndex(index.indexName)};")
        val createSql = renderCreateIndexSql(
            index.table.schema, index.table.tableName, indexName, index.columns, index.unique, index.where
        )
        executeSql(con, createSql)
    }

    override fun runCreateTrigger(
        con: Connection, database: Database, table: Table, triggerName: String,
        timing: TriggerTiming, event: TriggerEvent, ofColumns: List<String>, bodySql: String
    ) {
        // Triggers are created on the plain table name, without any schema prefix.
        val createSql = renderCreateTriggerSql(table.tableName, triggerName, timing, event, ofColumns, bodySql)
        executeSql(con, createSql)
    }

    override fun runDropTrigger(con: Connection, database: Database, table: Table, triggerName: String) {
        executeSql(con, "DROP TRIGGER ${quoteIdentifier(triggerName)};")
    }

    /**
     * SQLite-Trigger-DDL (kein Schema-Prefix, kein DEFERRABLE).
     */
    private fun renderCreateTriggerSql(
        tableName: String, triggerName: String, timing: TriggerTiming,
        event: TriggerEvent, ofColumns: List<String>, bodySql: String
    ): String {
        // INSTEAD OF is the only timing whose SQL keyword differs from its enum name.
        val timingSql = when (timing) {
            TriggerTiming.BEFORE -> "BEFORE"
            TriggerTiming.AFTER -> "AFTER"
            TriggerTiming.INSTEAD_OF -> "INSTEAD OF"
        }
        val eventSql = when (event) {
            TriggerEvent.INSERT -> "INSERT"
            TriggerEvent.DELETE -> "DELETE"
            // Example: ofColumns ["a", "b"] gives UPDATE OF followed by both names quoted and
            // separated by a comma; an empty list fires on any update.
            TriggerEvent.UPDATE -> if (ofColumns.isEmpty()) "UPDATE"
                else "UPDATE OF " + ofColumns.joinToString(", ") { quoteColumn(it) }
        }
        // Ensures exactly one trailing semicolon before END. For example "SELECT 1" becomes
        // "SELECT 1;", while "SELECT 1;" stays as it is.
        val body = bodySql.trim().let { if (it.endsWith(";")) it else "$it;" }
        return "CREATE TRIGGER ${quoteIdentifier(triggerName)} $timingSql $eventSql ON ${quoteTable(tableName)} " +
            "BEGIN\n$body\nEND;"
    }

    // --- 12-Step-Procedure ---

    private fun rebuildWithModification(con: Connection, database: Database, table: Table, modifier: (DslTable) -> Unit) {
        // The modifier changes only this copy; the Table metamodel itself is left untouched and
        // still describes the old table during the rebuild.
        val newDslTable = buildTargetDslTable(table)
        modifier(newDslTable)
        // Identity-Mapping der Altspalten (gleiche Namen in alter und neuer Tabelle).
        val columnMapping = table.columns.associate { it.columnName to it.columnName }
        // The modifiers shown never add or rename columns, so copying every old column under its
        // own name fills the new table completely.
        rebuildTable(con, database, table, newDslTable, columnMapping)
    }

    /**
     * Baut das Soll-[DslTable] aus dem übergebenen [Table]-Metamodell.
     */
    private fun buildTargetDslTable(table: Table): DslTable {
        // The copy has the same name at first; rebuildTable renames it to the temporary name
        // before creating it.
        val newDslTable = DslTable(table.schema.schemaName, table.tableName)

        table.columns.forEach { column ->
            newDslTable.column(column.columnName, column.datatype, column.notNull, column.defaultValue)
        }

        table.primaryKey?.let { primaryKey ->
            newDslTable.primaryKey(primaryKey.primaryKeyName, primaryKey.columns.map { it.columnName })
        }

        table.foreignKeys.forEach { foreignKey ->
            val columnMap = foreignKey.columnMappings.entries.associate { it.key.columnName to it.value.columnName }
            // As in runAddForeignKey, the referenced table comes from the first mapping entry.
            val targetTableName = foreignKey.columnMappings.values.first().table.tableName
            newDslTable.foreignKey(foreignKey.foreignKeyName, targetTableName, columnMap, foreignKey.onDelete)
        }

        table.uniqueKeys.forEach { unique ->
            newDslTable.uniqueKey(unique.uniqueKeyName, unique.columns.map { it.columnName })
        }

        table.checks.forEach { check ->
            newDslTable.check(check.checkName, check.expression)
        }

        return newDslTable
    }

    private fun rebuildTable(
        con: Connection, database: Database, oldTable: Table, targetTable: DslTable, columnMapping: Map<String, String>
    ) {
        val oldName = oldTable.tableName
        // Example: table "orders" is built as "orders__new" and renamed back to "orders" once the
        // old table is dropped.
        val newName = "${oldName}__new"

        // Runs before any DDL, so an abort leaves the database unchanged.
        assertNoUntrackedObjects(con, oldTable)

        // This mutates the DslTable passed in, so after the call it carries the temporary name.
        targetTable.tableName = newName
        runAddTable(con, database, oldTable.schema, targetTable)

        // Both column lists come from the same map, so the old and new columns line up position by
        // position.
        val newCols = columnMapping.values.joinToString { quoteColumn(it) }
        val oldCols = columnMapping.keys.joinToString { quoteColumn(it) }
        executeSql(con, "INSERT INTO ${quoteTable(newName)} ($newCols) SELECT $oldCols FROM ${quoteTable(oldName)};")

        // The old table must be dropped first, because the rename needs its name to be free.
        executeSql(con, "DROP TABLE ${quoteTable(oldName)};")
        executeSql(con, "ALTER TABLE ${quoteTable(newName)} RENAME TO ${quoteTable(oldName)};")

        // DROP TABLE removed the old indexes and triggers, so they are recreated from the
        // metamodel on the renamed table; anything not in the metamodel would be lost, which
        // assertNoUntrackedObjects prevents.
        oldTable.indexes.forEach { index ->
            val createSql = renderCreateIndexSql(oldTable.schema, oldName, index.indexName, index.columns, index.unique, index.where)
            executeSql(con, createSql)
        }
        // Triggers are recreated after the indexes and after the rows are copied, so they do not
        // fire during the copy.
        oldTable.triggers.forEach { trigger ->
            val createSql = renderCreateTriggerSql(
                oldName, trigger.triggerName, trigger.timing, trigger.event, trigger.ofColumns, trigger.bodySql
            )
            executeSql(con, createSql)
        }
    }

    /**
     * Bricht ab, wenn die Tabelle Index- oder Trigger-Objekte hat, die nicht im
     * Metamodell stehen — ein Rebuild (DROP TABLE) würde sie still verlieren.
     */
    private fun assertNoUntrackedObjects(con: Connection, table: Table) {
        // Names are compared only, not definitions, so a tracked name whose SQL differs from the
        // metamodel still passes.
        val trackedObjects = (table.indexes.map { it.indexName } +
            table.triggers.map { it.triggerName }).toSet()
        val untracked = mutableListOf<String>()
        con.jdbcConnection.prepareStatement(
            "SELECT type, name FROM sqlite_master WHERE tbl_name = ? " +
                "AND type IN ('index','trigger') AND name NOT LIKE 'sqlite_autoindex_%'"
        ).use { ps ->
            ps.setString(1, nameTable(table.tableName))
            ps.executeQuery().use { rs ->
                while (rs.next()) {
                    val name = rs.getString("name")
                    // Entries read like "index 'idx_x'" or "trigger 't_y'" in the error message.
                    if (name !in trackedObjects) untracked.add("${rs.getString("type")} '$name'")
                }
            }
        }
        // require throws an IllegalArgumentException listing every untracked object at once.
        require(untracked.isEmpty()) {
            "Tabelle '${table.tableName}' hat DB-Objekte, die das Metamodell nicht kennt und " +
                "die ein Rebuild (12-Step-Procedure) still verlieren würde: ${untracked.joinToString()}. " +
                "Diese über die DSL (createIndex/createTrigger) statt per custom anlegen, damit der Rebuild sie wiederherstellen kann."
        }
    }
}
