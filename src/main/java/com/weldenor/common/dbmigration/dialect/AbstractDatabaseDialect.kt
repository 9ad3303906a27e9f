/*
 * Serves as the base for database dialects: it turns migration commands into calls on
 * dialect-specific hooks and keeps identifier naming, name generation and quoting in one place. A
 * caller passes execute a Connection, the current Database model and one Command. execute looks up
 * the affected schema, table, column or constraint in that model, checks preconditions with
 * require, which throws IllegalArgumentException on failure, and then calls at most one hook.
 * Names pass through overridable name* functions, which lowercase tables, columns and foreign keys
 * by default. The quote* functions wrap those results in double quotes and add a schema prefix
 * only for a non-default schema. Datatypes map to SQL through the abstract mapToSqlType, and to
 * JDBC through typeRegistry first and a built-in table second.
 */
package com.weldenor.common.dbmigration.dialect

import com.weldenor.common.dbmigration.command.AddCheckCommand
import com.weldenor.common.dbmigration.command.AddColumnCommand
import com.weldenor.common.dbmigration.command.AddForeignKeyCommand
import com.weldenor.common.dbmigration.command.AddNotNullConstraintCommand
import com.weldenor.common.dbmigration.command.AddPrimaryKeyCommand
import com.weldenor.common.dbmigration.command.AddTableCommand
import com.weldenor.common.dbmigration.command.AddUniqueKeyCommand
import com.weldenor.common.dbmigration.command.Command
import com.weldenor.common.dbmigration.command.CreateIndexCommand
import com.weldenor.common.dbmigration.command.CreateSchemaCommand
import com.weldenor.common.dbmigration.command.CreateTriggerCommand
import com.weldenor.common.dbmigration.command.CustomCommand
import com.weldenor.common.dbmigration.command.DropCheckCommand
import com.weldenor.common.dbmigration.command.DropColumnCommand
import com.weldenor.common.dbmigration.command.DropForeignKeyCommand
import com.weldenor.common.dbmigration.command.DropIndexCommand
import com.weldenor.common.dbmigration.command.DropPrimaryKeyCommand
import com.weldenor.common.dbmigration.command.DropSchemaCommand
import com.weldenor.common.dbmigration.command.DropTableCommand
import com.weldenor.common.dbmigration.command.DropTriggerCommand
import com.weldenor.common.dbmigration.command.DropUniqueKeyCommand
import com.weldenor.common.dbmigration.command.InsertBatchCommand
import com.weldenor.common.dbmigration.command.InsertRowCommand
import com.weldenor.common.dbmigration.command.ModifyColumnTypeCommand
import com.weldenor.common.dbmigration.command.RemoveNotNullConstraintCommand
import com.weldenor.common.dbmigration.command.RenameColumnCommand
import com.weldenor.common.dbmigration.command.RenameForeignKeyCommand
import com.weldenor.common.dbmigration.command.RenameIndexCommand
import com.weldenor.common.dbmigration.command.RenamePrimaryKeyCommand
import com.weldenor.common.dbmigration.command.RenameTableCommand
import com.weldenor.common.dbmigration.dsl.DslTable
import com.weldenor.common.dbmigration.meta.CheckConstraint
import com.weldenor.common.dbmigration.meta.Column
import com.weldenor.common.dbmigration.meta.Database
import com.weldenor.common.dbmigration.meta.Datatype
import com.weldenor.common.dbmigration.meta.DefaultValue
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
import org.sql2o.Query

/**
 * Basis-Klasse aller Datenbank-Dialekte.
 */
abstract class AbstractDatabaseDialect(
    val typeRegistry: TypeRegistry = TypeRegistry()
) {

    /**
     * Wraps the name in double quotes unchanged. The function is not open, so dialects change
     * identifier case by overriding the name* functions that every quote helper calls first.
     */
    fun quoteIdentifier(name: String): String = "\"" + name  + "\""

    // **** Quoted Identifier

    fun quoteTable(tableName: String): String = quoteIdentifier(nameTable(tableName))
    /**
     * A non-default schema gives a qualified name. With the default naming, schema "sales" and
     * table "Orders" give "sales"."orders", because nameSchema keeps case and nameTable
     * lowercases. A default schema gives just "orders" in quotes.
     */
    fun quoteTable(schema: Schema, tableName: String): String {
        return if(schema.default) quoteTable(tableName)
        else quoteSchema(schema.schemaName) + "." + quoteTable(tableName)
    }
    /**
     * Takes the schema from the table model, so the prefix follows that table's schema.default
     * flag.
     */
    fun quoteTable(table: Table): String = quoteTable(table.schema, table.tableName)

    /**
     * nameSchema returns the name unchanged by default, so schema case is kept unless a dialect
     * overrides it.
     */
    fun quoteSchema(schemaName: String) = quoteIdentifier(nameSchema(schemaName))

    // Es wird nur der columnName quoted.
    fun quoteColumn(column: Column) = quoteIdentifier(nameColumn(column))
    /**
     * Only the column name is quoted, never a table prefix. By default nameColumn lowercases it
     * first.
     */
    fun quoteColumn(columnName: String) = quoteIdentifier(nameColumn(columnName))

    /**
     * Both primary-key overloads quote the name exactly as given; namePrimaryKey is not applied
     * here.
     */
    fun quotePrimaryKey(primaryKey: PrimaryKey) = quoteIdentifier(primaryKey.primaryKeyName)
    fun quotePrimaryKey(primaryKey: String) = quoteIdentifier(primaryKey)

    /**
     * By default foreign-key names are lowercased before quoting, while unique-key, check and
     * index names keep their case.
     */
    fun quoteForeignKey(foreignKeyName: String) = quoteIdentifier(nameForeignKey(foreignKeyName))

    fun quoteUniqueKey(uniqueKeyName: String) = quoteIdentifier(nameUniqueKey(uniqueKeyName))

    fun quoteCheck(checkName: String) = quoteIdentifier(nameCheck(checkName))

    fun quoteIndex(indexName: String) = quoteIdentifier(nameIndex(indexName))
    /**
     * Same qualification rule as quoteTable: the schema prefix appears only when schema.default is
     * false.
     */
    fun quoteIndex(schema: Schema, indexName: String): String {
        return if(schema.default) quoteIndex(indexName)
        else quoteSchema(schema.schemaName) + "." + quoteIndex(indexName)
    }

    // **** Mappings

    abstract fun mapToSqlType(datatype: Datatype): String
    /**
     * Mappt [Datatype] auf JDBC-Typ ([java.sql.Types] als int). Nutzt [typeRegistry], sonst Standard-JDBC-Mapping,
     * sonst muss der Dialekt Mapping implementieren.
     */
    open fun mapToJdbcType(datatype: Datatype): Int = typeRegistry.mapToJdbcType(datatype) ?: when (datatype.clazz) {
        // This fallback runs only when typeRegistry.mapToJdbcType returns null. Each branch
        // compares datatype.clazz with the class literal, and any other class reaches the error
        // branch, which throws IllegalStateException.
        Long::class -> Types.BIGINT
        Int::class -> Types.INTEGER
        Boolean::class -> Types.BOOLEAN
        String::class -> Types.VARCHAR
        ByteArray::class -> Types.VARBINARY
        LocalDate::class -> Types.DATE
        LocalTime::class -> Types.TIME
        // Instant is mapped to the timezone-aware timestamp type, not plain TIMESTAMP.
        Instant::class -> Types.TIMESTAMP_WITH_TIMEZONE
        // Json values use the generic OTHER type, so how they are bound is left to the driver.
        Json::class -> Types.OTHER
        else -> error("Kein JDBC-Typ-Mapping für $datatype — TypeMapping.mapToJdbcType im registrierten TypeMapping implementieren.")
    }

    // **** Metadata for differences between DBMS

    open fun metadataIndexNameForPrimaryKey(primaryKeyName: String): String? = null
    /**
     * The base versions of these hooks return null or false, and nothing in this class calls them.
     */
    open fun metadataIndexNameForUniqueKey(uniqueKeyName: String): String? = null
    open fun metadataIndexNameForForeignKey(foreignKeyName: String): String? = null
    open fun isSystemGeneratedIndex(indexName: String): Boolean = false

    // **** Run Commands

    protected abstract fun runCreateSchema(con: Connection, database: Database, schemaName: String, ifNotExists: Boolean)
    /**
     * Execute calls each protected hook once that command's checks have passed. Most hooks receive
     * model objects looked up from the Database, not raw names.
     */
    protected abstract fun runDropSchema(con: Connection, database: Database, schema: Schema)
    protected abstract fun runAddTable(con: Connection, database: Database, schema: Schema, dslTable: DslTable)
    protected abstract fun runRenameTable(con: Connection, database: Database, table: Table, newTableName: String)
    protected abstract fun runDropTable(con: Connection, database: Database, table: Table, ifExists: Boolean)
    /**
     * Execute always passes cmd.defaultValue explicitly, so the null default matters only to other
     * callers.
     */
    protected abstract fun runAddColumn(con: Connection, database: Database, table: Table, columnName: String, datatype: Datatype, notNull: Boolean, defaultValue: DefaultValue? = null)
    protected abstract fun runRenameColumn(con: Connection, database: Database, column: Column, newColumnName: String)
    protected abstract fun runModifyColumnType(con: Connection, database: Database, column: Column, datatype: Datatype)
    protected abstract fun runDropColumn(con: Connection, database: Database, column: Column)
    protected abstract fun runAddPrimaryKey(con: Connection, database: Database, table: Table, primaryKeyName: String, columns: List<Column>)
    protected abstract fun runDropPrimaryKey(con: Connection, database: Database, primaryKey: PrimaryKey)
    protected abstract fun runAddForeignKey(con: Connection, database: Database, table: Table, foreignKeyName: String, columnMappings: Map<Column, Column>, deferrable: Boolean, onDelete: ReferentialAction)
    protected abstract fun runDropForeignKey(con: Connection, database: Database, foreignKey: ForeignKey)
    protected abstract fun runAddUniqueKey(con: Connection, database: Database, table: Table, uniqueKeyName: String, columns: List<Column>)
    /**
     * Takes plain names and ifExists, not a model object, because execute calls it even when the
     * table or key is missing under ifExists. The implementation must therefore handle an absent
     * key.
     */
    protected abstract fun runDropUniqueKey(con: Connection, database: Database, schema: Schema, tableName: String, uniqueKeyName: String, ifExists: Boolean)
    protected abstract fun runAddCheck(con: Connection, database: Database, table: Table, checkName: String, expression: String)
    protected abstract fun runDropCheck(con: Connection, database: Database, checkConstraint: CheckConstraint)
    protected abstract fun runCreateIndex(con: Connection, database: Database, table: Table, indexName: String, columns: List<Column>, unique: Boolean, where: String?)
    protected abstract fun runDropIndex(con: Connection, database: Database, index: Index)
    protected abstract fun runCreateTrigger(con: Connection, database: Database, table: Table, triggerName: String, timing: TriggerTiming, event: TriggerEvent, ofColumns: List<String>, bodySql: String)
    protected abstract fun runDropTrigger(con: Connection, database: Database, table: Table, triggerName: String)
    /**
     * The block runs with the Connection as receiver, and execute does no checks before calling
     * it.
     */
    protected abstract fun runCustom(con: Connection, database: Database, custom: Connection.() -> Unit)
    /**
     * The table is passed as a plain string, and execute does not check that it exists in the
     * model.
     */
    protected abstract fun runInsertRow(con: Connection, database: Database, schema: Schema, table: String, params: Map<String, Any?>)
    /** [addParamsBlock] is called once for each row of data we want to insert with the [Query] just after the insert-sql has
     * been bound creating that query.*/
    abstract fun runInsertBatch(con: Connection, database: Database, schema: Schema, table: String, columns: List<String>, addParamsBlock: Query.() -> Unit)

    // Specialized

    /** Main use is migrating from nullable to not null. You'd typically issue a `UPDATE tableName SET columnName = SOME_VALUE WHERE columnName IS NULL`.
     */
    abstract fun runAddNotNullConstraint(con: Connection, database: Database, column: Column)
    /**
     * These specialized hooks are public abstract, unlike the protected run* group, but execute
     * still calls them after its own nullability or existence checks.
     */
    abstract fun runRemoveNotNullConstraint(con: Connection, database: Database, column: Column)
    abstract fun runRenamePrimaryKey(con: Connection, database: Database, primaryKey: PrimaryKey, primaryKeyName: String)
    abstract fun runRenameForeignKey(con: Connection, database: Database, foreignKey: ForeignKey, foreignKeyName: String)

    /**
     * Called from the RenameIndexCommand branch just like the run* hooks, even though it has no
     * run prefix.
     */
    abstract fun renameIndex(con: Connection, database: Database, index: Index, indexName: String)

    // **** Default Values

    abstract val defaultSchemaName: String

    // **** Quoting & Naming

    open fun nameTable(tableName: String) = tableName.lowercase()
    /**
     * The default naming lowercases tables and columns but keeps schema names as they are.
     */
    open fun nameSchema(schemaName: String) = schemaName
    open fun nameColumn(column: Column) = nameColumn(column.columnName)
    open fun nameColumn(columnName: String) = columnName.lowercase()
    open fun namePrimaryKey(primaryKeyName: String) = primaryKeyName
    /**
     * A given name is returned as is, without namePrimaryKey(String). Without a name it falls back
     * to "pk_" plus the lowercased table name, so "Orders" with null gives "pk_orders".
     */
    open fun namePrimaryKey(tableName: String, primaryKeyName: String?): String = primaryKeyName ?: "pk_" + nameTable(tableName)
    /**
     * Builds the same form as the null case of namePrimaryKey(tableName, primaryKeyName).
     */
    open fun generatePrimaryKey(tableName: String) = "pk_" + nameTable(tableName)

    open fun nameForeignKey(foreignKeyName: String): String = foreignKeyName.lowercase()
    /**
     * Uses the raw table and column names, with no nameTable or nameColumn. Table "Orders" with
     * columns ["customerId"] gives "fk_Orders_customerId". Execute does not pass this result
     * through nameForeignKey.
     */
    open fun generateForeignKeyName(tableName: String, sourceColumnNames: List<String>): String = "fk_${tableName}_${sourceColumnNames.joinToString("_")}"

    open fun nameUniqueKey(uniqueKeyName: String) = uniqueKeyName
    /**
     * Unlike the foreign-key form, both parts are normalized: "Orders" with ["A", "B"] gives
     * "uk_orders_a_b".
     */
    open fun generateUniqueKeyName(tableName: String, columnNames: List<String>): String = "uk_${nameTable(tableName)}_${columnNames.joinToString("_") { nameColumn(it) }}"

    open fun nameCheck(checkName: String) = checkName
    /**
     * The column-based check name, for example "Orders" and "Qty" give "ck_orders_qty".
     */
    open fun generateCheckName(tableName: String, columnName: String) = "ck_${nameTable(tableName)}_${nameColumn(columnName)}"
    /**
     * The ordinal-based form that nextGeneratedCheckName and resolveCheckNames use for checks with
     * neither a name nor a column.
     */
    open fun generateCheckName(tableName: String, ordinal: Int) = "ck_${nameTable(tableName)}_$ordinal"

    /** Erster `ck_<tableName>_<n>`, der in der [table] noch nicht belegt ist (unabhängig von
     * Reihenfolge in [com.weldenor.common.dbmigration.dsl.DslTable.checks]). */
    private fun nextGeneratedCheckName(table: Table): String {
        // Counts upward from 1 until no existing check has that exact name. If a table already has
        // ck_orders_1 and ck_orders_3, ordinal 1 is taken, so the result is ck_orders_2. Gaps are
        // reused rather than appending after the highest number.
        var ordinal = 1
        while (table.checks.any { it.checkName == generateCheckName(table.tableName, ordinal) }) {
            ordinal++
        }
        return generateCheckName(table.tableName, ordinal)
    }

    /**
     * Pairs each DSL check with its final name, in declaration order. An explicit name goes
     * through nameCheck, a column check gets the column form, and any other check gets the next
     * ordinal. For table "Orders", checks [named "x", column "qty", plain, plain] become x,
     * ck_orders_qty, ck_orders_1, ck_orders_2. A null tableName makes the !! throw a
     * NullPointerException.
     */
    protected fun resolveCheckNames(dslTable: DslTable): List<Pair<String, String>> {
        // Starts at 0 and is pre-incremented, so the first ordinal is 1, as in
        // nextGeneratedCheckName. Only checks with neither a name nor a column advance it.
        var ordinal = 0
        return dslTable.checks.map { check ->
            val name = when {
                // The !! is needed because the compiler cannot smart-cast check.name after the
                // null test, even though the branch guarantees it is non-null.
                check.name != null -> nameCheck(check.name!!)
                check.columnName != null -> generateCheckName(dslTable.tableName!!, check.columnName)
                else -> generateCheckName(dslTable.tableName!!, ++ordinal)
            }
            name to check.expression
        }
    }

    open fun nameIndex(indexName: String) = indexName
    /**
     * Like the foreign-key form, uses the names as passed. Execute passes the table's and the
     * resolved columns' stored names, so "Orders" with ["a", "b"] gives "idx_Orders_a_b".
     */
    open fun generateIndexName(tableName: String, columnNames: List<String>): String = "idx_${tableName}_${columnNames.joinToString("_") }"

    // **** Options

    open fun initializeConnection(con: Connection) {}

    /**
     * initializeConnection and verifyUpgradeIntegrity both do nothing by default, so a dialect
     * overrides only the ones it needs.
     */
    open fun verifyUpgradeIntegrity(con: Connection) {}

    // **** Command Processors

    fun execute(con: Connection, database: Database, cmd: Command) {
        // All checks run against the Database model passed in, not against the live connection.
        // The model must match the database, or the exists and not-exists decisions below will be
        // wrong.
        when (cmd) {
            is CreateSchemaCommand -> {
                // Schema names are matched with exact, case-sensitive string equality.
                val schema = database.schemas.find { it.schemaName == cmd.schemaName }
                if (schema == null) {
                    runCreateSchema(con, database, cmd.schemaName, cmd.ifNotExists)
                }
                else if (cmd.ifNotExists) {
                    // already exists
                }
                else {
                    // require(false) always throws IllegalArgumentException with this message.
                    // Each branch below that uses it turns a failed existence condition into an
                    // error.
                    require(false) { "Es gibt bereits ein Schema ${cmd.schemaName} in der Datenbank." }
                }
            }

            is DropSchemaCommand -> {
                val schema = database.schemas.find { it.schemaName == cmd.schemaName }
                if(schema == null) {
                    if(cmd.ifExists) {
                        // already dropped
                    }
                    else {
                        require(false) { "Es gibt in der Datenbank kein Schema ${cmd.schemaName}." }
                    }
                } else {
                    // The default-schema check runs before the emptiness check, so dropping the
                    // default schema always reports that error, even when it still has tables.
                    require(!schema.default) { "Das Default-Schema ${schema.schemaName} kann nicht gelöscht werden." }
                    require(schema.tables.isEmpty()) { "Schema ${schema.schemaName} ist nicht leer und kann nicht gelöscht werden." }
                    runDropSchema(con, database, schema)
                }
            }

            is AddTableCommand -> {
                val schema = database.resolveSchema(cmd.table.schemaName)
                // Sorting puts duplicate names next to each other, and reduce then compares each
                // neighbouring pair. [b, a, b] sorts to [a, b, b], and the second comparison
                // fails. A table with no columns makes reduce throw UnsupportedOperationException,
                // so at least one column is required.
                cmd.table.columns.sortedBy { it.columnName }.reduce { predecessor, column ->
                    require(predecessor.columnName != column.columnName) { "Spalte ${column.columnName} kommt mehrfach in Tabelle ${cmd.table.tableName} vor." }
                    column
                }

                // Looks the table up by its DSL name in the resolved schema. With ifNotExists, an
                // existing table is left unchanged even if its columns differ.
                val table = schema.tables.find { it.tableName == cmd.table.tableName }
                if (table == null) {
                    runAddTable(con, database, schema, cmd.table)
                }
                else if (cmd.ifNotExists) {
                    // already exists
                }
                else {
                    require(false) { "Es gibt in der Datenbank schon eine Tabelle ${table.tableName}." }
                }
            }

            is RenameTableCommand -> {
                val schema = database.resolveSchema(cmd.schemaName)
                val table = schema.findTable(cmd.oldTableName)
                // The old table is resolved first, then the new name must be free in the same
                // schema, with an exact string match.
                require(schema.tables.none { it.tableName == cmd.newTableName }) { "Es gibt in der Datenbank schon eine Tabelle ${cmd.newTableName}." }
                runRenameTable(con, database, table, cmd.newTableName)
            }

            is DropTableCommand -> {
                val schema = database.resolveSchema(cmd.schemaName)
                val table = schema.tables.find { it.tableName == cmd.tableName }
                if(table == null) {
                    if(cmd.ifExists) {
                        // already dropped
                    }
                    else {
                        require(false) { "Es gibt in der Datenbank keine Tabelle ${cmd.tableName}." }
                    }
                } else {
                    // ifExists is passed on even though the table was found, so the dialect can
                    // still emit an IF EXISTS form.
                    runDropTable(con, database, table, cmd.ifExists)
                }
            }

            is AddColumnCommand -> {
                val table = database.findTable(cmd.tableName, cmd.schemaName)
                // Duplicate detection compares stored column names exactly.
                require(table.columns.none { it.columnName == cmd.columnName }) { "Spalte ${cmd.columnName} ist schon in Tabelle ${cmd.tableName} vorhanden" }
                runAddColumn(con, database, table, cmd.columnName, cmd.datatype, cmd.notNull, cmd.defaultValue)
            }

            is RenameColumnCommand -> {
                val table = database.findTable(cmd.tableName, cmd.schemaName)
                val column = table.findColumn(cmd.oldColumnName)
                // The new name is checked after the old column is resolved, so renaming a column
                // to its own name fails this check.
                require(table.columns.none { it.columnName == cmd.newColumnName }) { "Spalte ${cmd.newColumnName} ist schon in Tabelle ${cmd.tableName} vorhanden." }
                runRenameColumn(con, database, column, cmd.newColumnName)
            }

            is ModifyColumnTypeCommand -> {
                val table = database.findTable(cmd.tableName, cmd.schemaName)
                val column = table.findColumn(cmd.columnName)
                // No compatibility check is made between the old and new datatype, so any
                // rejection comes from the dialect or the database.
                runModifyColumnType(con, database, column, cmd.datatype)
            }

            is DropColumnCommand -> {
                val table = database.findTable(cmd.tableName, cmd.schemaName)
                val column = table.columns.find { it.columnName == cmd.columnName }
                if(column == null) {
                    if(cmd.ifExists) {
                        // already dropped
                    } else {
                        require(false) { "Spalte ${cmd.columnName} existiert nicht in Tabelle ${cmd.tableName}." }
                    }
                } else {
                    runDropColumn(con, database, column)
                }
            }

            is AddPrimaryKeyCommand -> {
                // Empty column lists are rejected before the table lookup, so the table is not
                // checked in that case.
                require(cmd.columnNames.isNotEmpty()) { "Primärschlüssel enthält keine Spalten." }
                val table = database.findTable(cmd.tableName, cmd.schemaName)
                val primaryKey = table.primaryKey
                // The message lambda runs only when primaryKey is non-null, so the !! inside it
                // holds.
                require(primaryKey == null) { "Tabelle ${table.tableName} hat schon einen Primärschlüssel ${primaryKey!!.primaryKeyName}!" }

                val columns = cmd.columnNames.map { table.findColumn(it) }
                // An explicit name is used as is. Otherwise "pk_" plus the lowercased table name
                // is generated.
                val primaryKeyName = namePrimaryKey(table.tableName, cmd.primaryKeyName)

                runAddPrimaryKey(con, database, table, primaryKeyName, columns)
            }

            is DropPrimaryKeyCommand -> {
                val table = database.findTable(cmd.tableName, cmd.schemaName)
                val primaryKey = table.primaryKey
                // Without ifExists, a missing key throws. With ifExists, a missing key is skipped
                // and no hook is called.
                if(!cmd.ifExists) require(primaryKey != null) { "Es existiert kein Primärschlüssel in der Tabelle ${cmd.tableName}." }
                if (primaryKey != null) runDropPrimaryKey(con, database, primaryKey)
                // else already dropped...
            }

            is AddForeignKeyCommand -> {
                val table = database.findTable(cmd.tableName, cmd.schemaName)
                // A null target schema falls back to the source table's schema, so a same-schema
                // foreign key needs no target schema.
                val targetTable = database.findTable(cmd.targetTableName, cmd.targetSchemaName ?: cmd.schemaName)
                // Has no custom message, so an empty mapping throws with Kotlin's default "Failed
                // requirement." text.
                require(cmd.columnMappings.isNotEmpty())

                // toMap keeps insertion order, so the source columns appear in command order, and
                // that order decides the generated foreign-key name.
                val columnMappings = cmd.columnMappings.map { (sourceColumn, targetColumn) ->
                    table.findColumn(sourceColumn) to targetTable.findColumn(targetColumn)
                }.toMap()

                // An explicit name is lowercased by nameForeignKey by default. A generated name is
                // built from stored table and column names and does not go through nameForeignKey.
                val foreignKeyName = cmd.foreignKeyName?.let { nameForeignKey(it) } ?: generateForeignKeyName(table.tableName, columnMappings.keys.map { it.columnName })
                runAddForeignKey(con, database, table, foreignKeyName, columnMappings, cmd.deferrable, cmd.onDelete)
            }

            is DropForeignKeyCommand -> {
                val table = database.findTable(cmd.tableName, cmd.schemaName)
                val foreignKey = table.foreignKeys.find { it.foreignKeyName == cmd.foreignKeyName }
                // This branch has no ifExists variant, and the stored name is compared exactly
                // with cmd.foreignKeyName, without nameForeignKey.
                require(foreignKey != null) { "ForeignKey ${cmd.foreignKeyName} existiert nicht in Tabelle ${cmd.tableName}." }
                runDropForeignKey(con, database, foreignKey)
            }

            is AddUniqueKeyCommand -> {
                require(cmd.columnNames.isNotEmpty()) { "Index enthält keine Spalten." }

                val table = database.findTable(cmd.tableName, cmd.schemaName)
                // The generated name uses cmd.columnNames as written, normalized by
                // generateUniqueKeyName, not the names stored on the resolved columns.
                val uniqueKeyName = cmd.uniqueKeyName?.let { nameUniqueKey(it) } ?: generateUniqueKeyName(table.tableName, cmd.columnNames)
                val columns = cmd.columnNames.map { table.findColumn(it) }

                runAddUniqueKey(con, database, table, uniqueKeyName, columns)
            }

            is DropUniqueKeyCommand -> {
                // A missing table does not stop this branch: table and uniqueKey stay null when
                // nothing is found.
                val schema = database.resolveSchema(cmd.schemaName)
                val table = schema.tables.find { it.tableName == cmd.tableName }
                val uniqueKey = table?.uniqueKeys?.find { it.uniqueKeyName == cmd.uniqueKeyName }
                if(!cmd.ifExists) require(uniqueKey != null) { "UniqueKey ${cmd.uniqueKeyName} existiert nicht in Tabelle ${cmd.tableName}." }
                // Also runs when the key is missing under ifExists, which is why the dialect
                // receives names and the flag instead of a UniqueKey object.
                runDropUniqueKey(con, database, schema, cmd.tableName, cmd.uniqueKeyName, cmd.ifExists)
            }

            is AddCheckCommand -> {
                // Blank text, including whitespace only, is rejected before any lookup.
                require(cmd.expression.isNotBlank()) { "CHECK-Constraint ohne Ausdruck für Tabelle ${cmd.tableName}." }
                val table = database.findTable(cmd.tableName, cmd.schemaName)
                // A generated name is free by construction, so the duplicate check below can fail
                // only for an explicit name.
                val checkName = cmd.checkName?.let { nameCheck(it) } ?: nextGeneratedCheckName(table)
                require(table.checks.none { it.checkName == checkName }) {
                    "Check-Constraint $checkName ist schon in Tabelle ${cmd.tableName} vorhanden."
                }
                runAddCheck(con, database, table, checkName, cmd.expression)
            }

            is DropCheckCommand -> {
                val table = database.findTable(cmd.tableName, cmd.schemaName)
                // The stored name is compared with nameCheck of the given name, the same mapping
                // applied when the check was added.
                val check = table.checks.find { it.checkName == nameCheck(cmd.checkName) }
                if (check == null) {
                    if (cmd.ifExists) {
                        // already dropped
                    } else {
                        require(false) { "Check-Constraint ${cmd.checkName} existiert nicht in Tabelle ${cmd.tableName}." }
                    }
                } else {
                    runDropCheck(con, database, check)
                }
            }

            is CreateIndexCommand -> {
                require(cmd.columnNames.isNotEmpty()) { "Index enthält keine Spalten." }

                val table = database.findTable(cmd.tableName, cmd.schemaName)
                val columns = cmd.columnNames.map { table.findColumn(it) }
                // Normalizes an explicit name with nameIndex, or builds one from the table name
                // and the resolved columns' stored names.
                val indexName = cmd.indexName?.let { nameIndex(it) } ?: generateIndexName(table.tableName, columns.map { it.columnName })

                // Uniqueness is checked only among this table's indexes, not across the schema.
                require(table.indexes.none { it.indexName == indexName }) { "Index $indexName ist schon in Tabelle ${cmd.tableName} vorhanden" }
                runCreateIndex(con, database, table, indexName, columns, cmd.unique, cmd.where)
            }

            is DropIndexCommand -> {
                val table = database.findTable(cmd.tableName, cmd.schemaName)
                val index = table.indexes.find { it.indexName == cmd.indexName }
                if(index == null) {
                    if(cmd.ifExists) {
                        // already dropped.
                    }
                    else {
                        require(false) { "Index ${cmd.indexName} existiert nicht in Tabelle ${cmd.tableName}." }
                    }
                }
                else {
                    runDropIndex(con, database, index)
                }
            }

            is CustomCommand -> {
                // Passes the block straight through, with no model lookups or preconditions.
                runCustom(con, database, cmd.cmdBlock)
            }

            is CreateTriggerCommand -> {
                val table = database.findTable(cmd.tableName, cmd.schemaName)
                require(table.triggers.none { it.triggerName == cmd.triggerName }) {
                    "Trigger ${cmd.triggerName} ist schon in Tabelle ${cmd.tableName} vorhanden."
                }
                // OF columns are allowed only for UPDATE events: an INSERT trigger with ofColumns
                // ["status"] is rejected here, while an empty list passes for any event.
                require(cmd.ofColumns.isEmpty() || cmd.event == TriggerEvent.UPDATE) {
                    "OF-Spalten sind nur bei UPDATE-Triggern erlaubt (Trigger ${cmd.triggerName})."
                }
                // The result of findColumn is discarded; the call is made only to validate each OF
                // column against the model.
                cmd.ofColumns.forEach { table.findColumn(it) }
                runCreateTrigger(con, database, table, cmd.triggerName, cmd.timing, cmd.event, cmd.ofColumns, cmd.bodySql)
            }

            is DropTriggerCommand -> {
                val table = database.findTable(cmd.tableName, cmd.schemaName)
                val trigger = table.triggers.find { it.triggerName == cmd.triggerName }
                if (trigger == null) {
                    if (cmd.ifExists) {
                        // already dropped.
                    } else {
                        require(false) { "Trigger ${cmd.triggerName} existiert nicht in Tabelle ${cmd.tableName}." }
                    }
                } else {
                    runDropTrigger(con, database, table, cmd.triggerName)
                }
            }

            is InsertRowCommand -> {
                // Only the schema is resolved; the table name and the parameter keys go to the
                // dialect unchecked.
                runInsertRow(con, database, database.resolveSchema(cmd.schemaName), cmd.tableName, cmd.params)
            }

            is InsertBatchCommand -> {
                // The columns list and the per-row block are forwarded unchanged; runInsertBatch
                // binds the rows.
                runInsertBatch(con, database, database.resolveSchema(cmd.schemaName), cmd.tableName, cmd.columns, cmd.addParamsBlock)
            }

            is AddNotNullConstraintCommand -> {
                val table = database.findTable(cmd.tableName, cmd.schemaName)
                val column = table.findColumn(cmd.columnName)
                // The column must currently be nullable, so repeating this command for the same
                // column fails.
                require(!column.notNull) { "Die Spalte ${column.columnName} in Tabelle ${table.tableName} ist bereits nicht-null." }
                runAddNotNullConstraint(con, database, column)
            }

            is RemoveNotNullConstraintCommand -> {
                val table = database.findTable(cmd.tableName, cmd.schemaName)
                val column = table.findColumn(cmd.columnName)
                // The reverse rule: the column must currently be NOT NULL.
                require(column.notNull) { "Die Spalte ${column.columnName} in Tabelle ${table.tableName} ist bereits nullable." }
                runRemoveNotNullConstraint(con, database, column)
            }

            is RenamePrimaryKeyCommand -> {
                val table = database.findTable(cmd.tableName, cmd.schemaName)
                val primaryKey = table.primaryKey
                // The new name is not compared with other constraint names here, so any collision
                // shows up in the dialect or the database.
                require(primaryKey != null) { "Die Tabelle ${table.tableName} muss einen Primärschlüssel haben." }
                runRenamePrimaryKey(con, database, primaryKey, cmd.newPrimaryKey)
            }

            is RenameForeignKeyCommand -> {
                val table = database.findTable(cmd.tableName, cmd.schemaName)
                val foreignKey = table.findForeignKey(cmd.oldForeignKeyName)
                // The new name is compared exactly with stored names on this table, without
                // nameForeignKey.
                require(table.foreignKeys.none { it.foreignKeyName == cmd.newForeignKeyName }) { "Tabelle ${table.tableName} hat schon einen ForeignKey ${cmd.newForeignKeyName}." }
                runRenameForeignKey(con, database, foreignKey, cmd.newForeignKeyName)
            }

            is RenameIndexCommand -> {
                val table = database.findTable(cmd.tableName, cmd.schemaName)
                val index = table.findIndex(cmd.oldIndexName)
                // The old index is resolved first, then the new name must be unused among this
                // table's indexes, with an exact match.
                require(table.indexes.none { it.indexName == cmd.newIndexName }) { "Tabelle ${table.tableName} hat schon einen Index ${cmd.newIndexName}." }
                renameIndex(con, database, index, cmd.newIndexName)
            }
        }
    }
}
