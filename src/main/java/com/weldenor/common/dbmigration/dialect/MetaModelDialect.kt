/*
 * Replays migration operations against an in-memory metamodel of Database, Schema, Table and
 * constraint objects instead of sending SQL, so the model tracks what each step would produce.
 * Type mapping and the default schema name come from the wrapped SqlDatabaseDialect, whose type
 * registry is also passed to the base class. Each structural change does one of three things: it
 * constructs a meta object with its parent table or schema, sets a property such as a name or
 * nullability, or removes an object from its parent's collection. The Connection argument is never
 * used, and custom blocks, row inserts and batch inserts change nothing.
 */
package com.weldenor.common.dbmigration.dialect

import com.weldenor.common.dbmigration.dsl.DslColumn
import com.weldenor.common.dbmigration.dsl.DslForeignKey
import com.weldenor.common.dbmigration.dsl.DslPrimaryKey
import com.weldenor.common.dbmigration.dsl.DslTable
import com.weldenor.common.dbmigration.dsl.DslUniqueKey
import com.weldenor.common.dbmigration.meta.CheckConstraint
import com.weldenor.common.dbmigration.meta.Column
import com.weldenor.common.dbmigration.meta.Database
import com.weldenor.common.dbmigration.meta.Datatype
import com.weldenor.common.dbmigration.meta.DefaultValue
import com.weldenor.common.dbmigration.meta.ForeignKey
import com.weldenor.common.dbmigration.meta.Index
import com.weldenor.common.dbmigration.meta.PrimaryKey
import com.weldenor.common.dbmigration.meta.ReferentialAction
import com.weldenor.common.dbmigration.meta.Schema
import com.weldenor.common.dbmigration.meta.Table
import com.weldenor.common.dbmigration.meta.Trigger
import com.weldenor.common.dbmigration.meta.TriggerEvent
import com.weldenor.common.dbmigration.meta.TriggerTiming
import com.weldenor.common.dbmigration.meta.UniqueKey
import org.sql2o.Connection
import org.sql2o.Query

class MetaModelDialect(
    private val databaseDialect: SqlDatabaseDialect): AbstractDatabaseDialect(databaseDialect.typeRegistry) {
    /**
     * Delegated rather than fixed, so unqualified names resolve to the same schema the wrapped
     * dialect would use.
     */
    override val defaultSchemaName: String
        get() = databaseDialect.defaultSchemaName

    override fun mapToSqlType(datatype: Datatype): String {
        return databaseDialect.mapToSqlType(datatype)
    }

    /**
     * The custom block is never invoked, so nothing it would do against a live connection reaches
     * the model.
     */
    override fun runCustom(con: Connection, database: Database, custom: (Connection) -> Unit) {
        // Do nothing
    }

    override fun runCreateSchema(con: Connection, database: Database, schemaName: String, ifNotExists: Boolean) {
        // The new Schema is only constructed with the database and not kept in this method;
        // ifNotExists is not consulted.
        Schema(database, schemaName)
    }

    override fun runDropSchema(con: Connection, database: Database, schema: Schema) {
        database.schemas.remove(schema)
    }

    override fun runAddTable(con: Connection, database: Database, schema: Schema, dslTable: DslTable) {
        // tableName is asserted non-null, so a DslTable without a name throws NullPointerException
        // here, before anything else is built.
        val table = Table(schema, dslTable.tableName!!)

        // Columns must be created first because the primary, foreign and unique key steps below
        // resolve their columns by name through table.findColumn.
        dslTable.columns.forEach { dslColumn ->
            Column(table, dslColumn.columnName, dslColumn.datatype, dslColumn.notNull, dslColumn.defaultValue)
        }

        // An explicit primaryKeyName is used as is; otherwise the name is generated from the table
        // name alone.
        dslTable.primaryKey?.let { primaryKey ->
            val primaryKeyName = primaryKey.primaryKeyName ?: generatePrimaryKey(dslTable.tableName!!)
            val columns = primaryKey.columns.map { table.findColumn(it) }
            PrimaryKey(table, primaryKeyName, columns)
        }

        // A foreign key without targetSchemaName points into the same schema as the new table, and
        // its target table must already be findable there.
        dslTable.foreignKeys.forEach { foreignKey ->
            val targetSchema = foreignKey.targetSchemaName?.let(database::findSchema) ?: schema
            val targetTable = targetSchema.findTable(foreignKey.targetTableName)

            // Each pair maps a column of this table to a column of the target table; toMap keeps
            // the last entry if the same source column appears twice.
            val columnsMapping = foreignKey.columnMappings.map { (columnName, targetColumnName) ->
                table.findColumn(columnName) to targetTable.findColumn(targetColumnName)
            }.toMap()

            // Generated names are built from the table name and the source column names, which are
            // the keys of columnMappings.
            val foreignKeyName = foreignKey.name ?: generateForeignKeyName(dslTable.tableName!!, foreignKey.columnMappings.keys.toList())

            ForeignKey(table, foreignKeyName, columnsMapping, foreignKey.deferrable, foreignKey.onDelete)
        }

        // Unique keys follow the same rule as primary keys: an explicit uniqueKeyName, else a name
        // from the table name and the key's column names.
        dslTable.uniqueKeys.forEach { uniqueKey ->
            val uniqueKeyName = uniqueKey.uniqueKeyName ?: generateUniqueKeyName(dslTable.tableName!!, uniqueKey.columnNames)
            val columns = uniqueKey.columnNames.map { table.findColumn(it) }
            UniqueKey(table, uniqueKeyName, columns)
        }

        // resolveCheckNames yields a name and expression pair for each check, and each pair
        // becomes a CheckConstraint on the table.
        resolveCheckNames(dslTable).forEach { (checkName, expression) ->
            CheckConstraint(table, checkName, expression)
        }
    }

    /**
     * Only the name changes, so the same Table object stays in place and anything holding it sees
     * the new name.
     */
    override fun runRenameTable(con: Connection, database: Database, table: Table, newTableName: String) {
        table.tableName = newTableName
    }

    /**
     * ifExists is not read; removing a table that is not in the collection leaves it unchanged.
     */
    override fun runDropTable(con: Connection, database: Database, table: Table, ifExists: Boolean) {
        table.schema.tables.remove(table)
    }

    override fun runAddColumn(
        con: Connection,
        database: Database,
        table: Table,
        columnName: String,
        datatype: Datatype,
        notNull: Boolean,
        defaultValue: DefaultValue?
    ) {
        Column(table, columnName, datatype, notNull, defaultValue)
    }

    override fun runRenameColumn(con: Connection, database: Database, column: Column, newColumnName: String) {
        column.columnName = newColumnName
    }

    override fun runModifyColumnType(con: Connection, database: Database, column: Column, datatype: Datatype) {
        column.datatype = datatype
    }

    override fun runDropColumn(con: Connection, database: Database, column: Column) {
        column.table.columns.remove(column)
    }

    override fun runAddPrimaryKey(
        con: Connection,
        database: Database,
        table: Table,
        primaryKeyName: String,
        columns: List<Column>
    ) {
        PrimaryKey(table, primaryKeyName, columns)
    }

    override fun runDropPrimaryKey(con: Connection, database: Database, primaryKey: PrimaryKey) {
        // A table holds at most one primary key, so dropping clears that slot instead of removing
        // from a collection.
        primaryKey.table.primaryKey = null
    }

    override fun runAddForeignKey(
        con: Connection,
        database: Database,
        table: Table,
        foreignKeyName: String,
        columnMappings: Map<Column, Column>,
        deferrable: Boolean,
        onDelete: ReferentialAction
    ) {
        ForeignKey(table, foreignKeyName, columnMappings, deferrable, onDelete)
    }

    override fun runDropForeignKey(con: Connection, database: Database, foreignKey: ForeignKey) {
        foreignKey.table.foreignKeys.remove(foreignKey)
    }

    override fun runAddUniqueKey(
        con: Connection,
        database: Database,
        table: Table,
        uniqueKeyName: String,
        columns: List<Column>
    ) {
        UniqueKey(table, uniqueKeyName, columns)
    }

    override fun runDropUniqueKey(
        con: Connection,
        database: Database,
        schema: Schema,
        tableName: String,
        uniqueKeyName: String,
        ifExists: Boolean
    ) {
        // Table and key are looked up by name; if either is missing nothing happens, whatever
        // ifExists says.
        schema.tables.find { it.tableName == tableName }?.let { table ->
            table.uniqueKeys.find { it.uniqueKeyName == uniqueKeyName }?.let { uniqueKey ->
                table.uniqueKeys.remove(uniqueKey)
            }
        }
    }

    override fun runAddCheck(con: Connection, database: Database, table: Table, checkName: String, expression: String) {
        CheckConstraint(table, checkName, expression)
    }

    override fun runDropCheck(con: Connection, database: Database, checkConstraint: CheckConstraint) {
        checkConstraint.table.checks.remove(checkConstraint)
    }

    override fun runCreateIndex(
        con: Connection,
        database: Database,
        table: Table,
        indexName: String,
        columns: List<Column>,
        unique: Boolean,
        where: String?
    ) {
        Index(table, indexName, columns, unique, where)
    }

    override fun runDropIndex(con: Connection, database: Database, index: Index) {
        index.table.indexes.remove(index)
    }

    /**
     * Row data is not part of the metamodel, so inserts leave it unchanged.
     */
    override fun runInsertRow(con: Connection, database: Database, schema: Schema, table: String, params: Map<String, Any?>) {
        // Do nothing
    }

    /**
     * The addParamsBlock is never run, so no Query is built for the batch.
     */
    override fun runInsertBatch(
        con: Connection,
        database: Database,
        schema: Schema,
        table: String,
        columns: List<String>,
        addParamsBlock: (Query) -> Unit
    ) {
        // Do nothing
    }

    /**
     * Only the flag changes; the model holds no rows to check against it.
     */
    override fun runAddNotNullConstraint(con: Connection, database: Database, column: Column) {
        column.notNull = true
    }

    override fun runRemoveNotNullConstraint(con: Connection, database: Database, column: Column) {
        column.notNull = false
    }

    override fun runRenamePrimaryKey(con: Connection, database: Database, primaryKey: PrimaryKey, primaryKeyName: String) {
        primaryKey.primaryKeyName = primaryKeyName
    }

    override fun runRenameForeignKey(con: Connection, database: Database, foreignKey: ForeignKey, foreignKeyName: String) {
        foreignKey.foreignKeyName = foreignKeyName
    }

    override fun renameIndex(con: Connection, database: Database, index: Index, indexName: String) {
        index.indexName = indexName
    }

    override fun runCreateTrigger(
        con: Connection, database: Database, table: Table, triggerName: String,
        timing: TriggerTiming, event: TriggerEvent, ofColumns: List<String>, bodySql: String
    ) {
        // Trigger takes the body before the column list, the reverse of this method's parameter
        // order.
        Trigger(table, triggerName, timing, event, bodySql, ofColumns)
    }

    override fun runDropTrigger(con: Connection, database: Database, table: Table, triggerName: String) {
        // removeAll drops every trigger with this name on the table, and matching none is not an
        // error.
        table.triggers.removeAll { it.triggerName == triggerName }
    }
}
