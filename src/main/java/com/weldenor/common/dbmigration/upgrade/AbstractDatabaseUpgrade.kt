/*
 * Collects the schema and data changes for one database upgrade step through a small builder DSL.
 * A subclass implements buildCommands, and inside it calls builder methods such as addTable,
 * addColumn or insert. Each of those calls builds one command object from its arguments and
 * appends it to a private list, so the list keeps the order of the calls. Nothing here touches the
 * database: the lambdas given to addTable's setup are run at once, while those given to custom and
 * insertBatch are only stored inside their commands. The Default object builds typed default
 * values for column definitions, and step is 1 unless a subclass overrides it.
 */
package com.weldenor.common.dbmigration.upgrade

import com.weldenor.common.dbmigration.meta.Datatype
import com.weldenor.common.dbmigration.meta.DefaultValue
import com.weldenor.common.dbmigration.meta.ReferentialAction
import com.weldenor.common.dbmigration.meta.SqlFunction
import com.weldenor.common.dbmigration.meta.TriggerEvent
import com.weldenor.common.dbmigration.meta.TriggerTiming
import org.sql2o.Connection
import org.sql2o.Query
import kotlin.reflect.KClass

/**
 * Base class for a database upgrade step; collects the commands to apply.
 */
@Suppress(
    "detekt:ComplexMethod",
    "detekt:TooManyFunctions",
    "detekt:LongMethod",
)
/**
 * Only buildCommands and step are open to subclasses; every builder method and the commands
 * property are final, so every call appends to the same private list.
 */
abstract class AbstractDatabaseUpgrade {
    /**
     * Helper for constructing type-safe default values.
     */
    object Default {
        /** String default. */
        fun string(value: String): DefaultValue.Text = DefaultValue.Text(value)

        /** Integer default. */
        fun int_(value: Int): DefaultValue.Number = DefaultValue.Number(value)

        /** Long default. */
        fun long_(value: Long): DefaultValue.Number = DefaultValue.Number(value)

        /** Boolean default. */
        fun bool(value: Boolean): DefaultValue.Bool = DefaultValue.Bool(value)

        /** Raw SQL default expression (escape hatch). */
        fun sql(expression: String): DefaultValue.Sql = DefaultValue.Sql(expression)

        /** Current timestamp. */
        fun now(): DefaultValue.Function =
            DefaultValue.Function(
                SqlFunction.CurrentTimestamp,
            )

        /** Current date. */
        fun currentDate(): DefaultValue.Function =
            DefaultValue.Function(
                SqlFunction.CurrentDate,
            )
    }

    /**
     * The one-up step value for the given database upgrade
     *
     * @return The current execution step
     */
    open val step: Int
        get() = 1

    /**
     * Entries are only ever appended; no member removes or reorders them. A command's position
     * therefore matches the order of the builder call that created it, and repeating a call adds a
     * second, identical entry.
     */
    private val commandList = mutableListOf<com.weldenor.common.dbmigration.command.Command>()

    /** Build the list of commands to execute for this DB update. */
    abstract fun buildCommands()

    /** The commands to execute for this given update. */
    val commands: List<com.weldenor.common.dbmigration.command.Command>
        get() = commandList

    /**
     * ifNotExists defaults to false, so a plain call produces an unguarded create; the flag
     * reaches CreateSchemaCommand unchanged.
     */
    fun createSchema(
        schemaName: String,
        ifNotExists: Boolean = false,
    ) {
        commandList.add(
            com.weldenor.common.dbmigration.command
                .CreateSchemaCommand(schemaName, ifNotExists),
        )
    }

    /**
     * Like createSchema, the guard is off unless ifExists is passed as true.
     */
    fun dropSchema(
        schemaName: String,
        ifExists: Boolean = false,
    ) {
        commandList.add(
            com.weldenor.common.dbmigration.command
                .DropSchemaCommand(schemaName, ifExists),
        )
    }

    /**
     * setup runs with a fresh DslTable built from schema and tableName as its receiver, before the
     * command exists. If setup throws, nothing is appended and the list stays as it was.
     */
    fun addTable(
        tableName: String,
        ifNotExists: Boolean = false,
        schema: String? = null,
        setup: com.weldenor.common.dbmigration.dsl.DslTable.() -> Unit,
    ) {
        val table =
            com.weldenor.common.dbmigration.dsl
                .DslTable(schema, tableName)
        // This must come before the add below, because AddTableCommand receives the table object
        // as setup left it.
        table.setup()
        commandList.add(
            com.weldenor.common.dbmigration.command
                .AddTableCommand(table, ifNotExists),
        )
    }

    /**
     * Appends one rename command with the old name, new name and optional schema. Whether
     * oldTableName exists is not checked at this point.
     */
    fun renameTable(
        oldTableName: String,
        newTableName: String,
        schema: String? = null,
    ) {
        commandList.add(
            com.weldenor.common.dbmigration.command
                .RenameTableCommand(oldTableName, newTableName, schema),
        )
    }

    /**
     * Unlike the other rename methods this one takes no old name, so the command is given only the
     * table and the new primary key name.
     */
    fun renamePrimaryKey(
        tableName: String,
        newPrimaryKeyName: String,
        schema: String? = null,
    ) {
        commandList.add(
            com.weldenor.common.dbmigration.command
                .RenamePrimaryKeyCommand(tableName, newPrimaryKeyName, schema),
        )
    }

    fun renameForeignKey(
        tableName: String,
        oldForeignKeyName: String,
        newForeignKeyName: String,
        schema: String? = null,
    ) {
        commandList.add(
            com.weldenor.common.dbmigration.command
                .RenameForeignKeyCommand(tableName, oldForeignKeyName, newForeignKeyName, schema),
        )
    }

    fun renameIndex(
        tableName: String,
        oldIndexName: String,
        newIndexName: String,
        schema: String? = null,
    ) {
        commandList.add(
            com.weldenor.common.dbmigration.command
                .RenameIndexCommand(tableName, oldIndexName, newIndexName, schema),
        )
    }

    /**
     * A null schema is passed through as null, the same as in every other builder method here.
     */
    fun dropTable(
        tableName: String,
        ifExists: Boolean = false,
        schema: String? = null,
    ) {
        commandList.add(
            com.weldenor.common.dbmigration.command
                .DropTableCommand(tableName, ifExists, schema),
        )
    }

    fun renameColumn(
        tableName: String,
        oldColumnName: String,
        newColumnName: String,
        schema: String? = null,
    ) {
        commandList.add(
            com.weldenor.common.dbmigration.command
                .RenameColumnCommand(tableName, oldColumnName, newColumnName, schema),
        )
    }

    /**
     * With the defaults a bare call describes a nullable column with no default value. The Default
     * helpers build defaultValue; for example, Default.int_(0) gives DefaultValue.Number(0), and
     * Default.now() gives DefaultValue.Function(SqlFunction.CurrentTimestamp).
     */
    fun addColumn(
        tableName: String,
        columnName: String,
        datatype: Datatype,
        notNull: Boolean = false,
        defaultValue: DefaultValue? = null,
        schema: String? = null,
    ) {
        commandList.add(
            com.weldenor.common.dbmigration.command
                .AddColumnCommand(tableName, columnName, datatype, notNull, defaultValue, schema),
        )
    }

    /**
     * Wraps clazz as Datatype(clazz) with no length argument. When a length matters, use the
     * Datatype overload with a Datatype that carries one, as addStringColumn does.
     */
    fun addColumn(
        tableName: String,
        columnName: String,
        clazz: KClass<*>,
        notNull: Boolean = false,
        defaultValue: DefaultValue? = null,
        schema: String? = null,
    ) {
        commandList.add(
            com.weldenor.common.dbmigration.command
                .AddColumnCommand(tableName, columnName, Datatype(clazz), notNull, defaultValue, schema),
        )
    }

    /**
     * Delegates to the Datatype overload of addColumn. For example, addStringColumn("users",
     * "email") appends a column of Datatype(String::class, 255), nullable and without a default.
     */
    fun addStringColumn(
        tableName: String,
        columnName: String,
        length: Int = 255,
        notNull: Boolean = false,
        defaultValue: DefaultValue? = null,
        schema: String? = null,
    ) {
        addColumn(tableName, columnName, Datatype(String::class, length), notNull, defaultValue, schema)
    }

    /**
     * Only the type is replaced; the notNull and default settings are not part of this command.
     */
    fun modifyColumnType(
        tableName: String,
        columnName: String,
        datatype: Datatype,
        schema: String? = null,
    ) {
        commandList.add(
            com.weldenor.common.dbmigration.command
                .ModifyColumnTypeCommand(tableName, columnName, datatype, schema),
        )
    }

    fun dropColumn(
        tableName: String,
        columnName: String,
        ifExists: Boolean = false,
        schema: String? = null,
    ) {
        commandList.add(
            com.weldenor.common.dbmigration.command
                .DropColumnCommand(tableName, columnName, ifExists, schema),
        )
    }

    /**
     * indexName is nullable and comes before the required columns. A caller who leaves indexName
     * at its default must therefore pass columns by name. where is a raw SQL string that is passed
     * along unparsed.
     */
    fun createIndex(
        tableName: String,
        indexName: String? = null,
        columns: List<String>,
        unique: Boolean = false,
        where: String? = null,
        schema: String? = null,
    ) {
        commandList.add(
            com.weldenor.common.dbmigration.command
                .CreateIndexCommand(tableName, indexName, columns, unique, where, schema),
        )
    }

    /**
     * bodySql is raw SQL carried as is. ofColumns defaults to an empty list, which the command
     * receives unchanged.
     */
    fun createTrigger(
        tableName: String,
        triggerName: String,
        timing: TriggerTiming,
        event: TriggerEvent,
        bodySql: String,
        ofColumns: List<String> = emptyList(),
        schema: String? = null,
    ) {
        commandList.add(
            com.weldenor.common.dbmigration.command.CreateTriggerCommand(
                tableName,
                triggerName,
                timing,
                event,
                bodySql,
                ofColumns,
                schema,
            ),
        )
    }

    fun dropTrigger(
        tableName: String,
        triggerName: String,
        ifExists: Boolean = false,
        schema: String? = null,
    ) {
        commandList.add(
            com.weldenor.common.dbmigration.command
                .DropTriggerCommand(tableName, triggerName, ifExists, schema),
        )
    }

    /**
     * The argument order here, table and then index name, matches dropTrigger.
     */
    fun dropIndex(
        tableName: String,
        indexName: String,
        ifExists: Boolean = false,
        schema: String? = null,
    ) {
        commandList.add(
            com.weldenor.common.dbmigration.command
                .DropIndexCommand(tableName, indexName, ifExists, schema),
        )
    }

    /**
     * As with createIndex, omitting primaryKeyName means columns must be given as a named
     * argument.
     */
    fun addPrimaryKey(
        tableName: String,
        primaryKeyName: String? = null,
        columns: List<String>,
        schema: String? = null,
    ) {
        commandList.add(
            com.weldenor.common.dbmigration.command
                .AddPrimaryKeyCommand(tableName, primaryKeyName, columns, schema),
        )
    }

    fun dropPrimaryKey(
        tableName: String,
        ifExists: Boolean = false,
        schema: String? = null,
    ) {
        commandList.add(
            com.weldenor.common.dbmigration.command
                .DropPrimaryKeyCommand(tableName, ifExists, schema),
        )
    }

    /**
     * deferrable defaults to true and onDelete to NO_ACTION. columnMappings is a map whose
     * ordering and key/value meaning are left to AddForeignKeyCommand.
     */
    fun addForeignKey(
        tableName: String,
        foreignKeyName: String? = null,
        targetTableName: String,
        columnMappings: Map<String, String>,
        deferrable: Boolean = true,
        schema: String? = null,
        targetSchema: String? = null,
        onDelete: ReferentialAction = ReferentialAction.NO_ACTION,
    ) {
        // Named arguments route this method's schema and targetSchema to the command's schemaName
        // and targetSchemaName, so the two schemas cannot be swapped by position.
        commandList.add(
            com.weldenor.common.dbmigration.command.AddForeignKeyCommand(
                tableName = tableName,
                foreignKeyName = foreignKeyName,
                targetTableName = targetTableName,
                columnMappings = columnMappings,
                deferrable = deferrable,
                schemaName = schema,
                targetSchemaName = targetSchema,
                onDelete = onDelete,
            ),
        )
    }

    /**
     * Unlike the other drop methods there is no ifExists flag, so the command has only the table,
     * the key name and the schema.
     */
    fun dropForeignKey(
        tableName: String,
        foreignKey: String,
        schema: String? = null,
    ) {
        commandList.add(
            com.weldenor.common.dbmigration.command
                .DropForeignKeyCommand(tableName, foreignKey, schema),
        )
    }

    /**
     * uniqueKeyName may be null, so columns must be named when the name is omitted.
     */
    fun addUniqueKey(
        tableName: String,
        uniqueKeyName: String? = null,
        columns: List<String>,
        schema: String? = null,
    ) {
        commandList.add(
            com.weldenor.common.dbmigration.command
                .AddUniqueKeyCommand(tableName, uniqueKeyName, columns, schema),
        )
    }

    fun dropUniqueKey(
        tableName: String,
        uniqueKeyName: String,
        ifExists: Boolean = false,
        schema: String? = null,
    ) {
        commandList.add(
            com.weldenor.common.dbmigration.command
                .DropUniqueKeyCommand(tableName, uniqueKeyName, ifExists, schema),
        )
    }

    /**
     * expression is raw SQL for the check condition and is stored unvalidated.
     */
    fun addCheck(
        tableName: String,
        checkName: String? = null,
        expression: String,
        schema: String? = null,
    ) {
        commandList.add(
            com.weldenor.common.dbmigration.command
                .AddCheckCommand(tableName, checkName, expression, schema),
        )
    }

    fun dropCheck(
        tableName: String,
        checkName: String,
        ifExists: Boolean = false,
        schema: String? = null,
    ) {
        commandList.add(
            com.weldenor.common.dbmigration.command
                .DropCheckCommand(tableName, checkName, ifExists, schema),
        )
    }

    /**
     * Used only as a last measure for commands that can't be described by the command list
     */
    fun custom(cmdBlock: (conn: Connection) -> Unit) {
        // The block is not called here. It is stored in a CustomCommand and takes a sql2o
        // Connection as its parameter.
        commandList.add(
            com.weldenor.common.dbmigration.command
                .CustomCommand(cmdBlock),
        )
    }

    /**
     * values holds a single row as column name to value; Any excludes null values.
     */
    fun insert(
        table: String,
        values: Map<String, Any>,
        schema: String? = null,
    ) {
        commandList.add(
            com.weldenor.common.dbmigration.command
                .InsertRowCommand(table, values, schema),
        )
    }

    /**
     * columns is fixed when the command is built. The block takes a sql2o Query and is stored, not
     * run, at this point.
     */
    fun insertBatch(
        table: String,
        columns: List<String>,
        schema: String? = null,
        addParamsBlock: (query: Query) -> Unit,
    ) {
        // InsertBatchCommand takes the block before schema, which is a different order from this
        // method's parameters.
        commandList.add(
            com.weldenor.common.dbmigration.command
                .InsertBatchCommand(table, columns, addParamsBlock, schema),
        )
    }

    /**
     * This method and removeNotNullConstraint each append a single command and carry only table,
     * column and schema.
     */
    fun addNotNullConstraint(
        table: String,
        column: String,
        schema: String? = null,
    ) {
        commandList.add(
            com.weldenor.common.dbmigration.command
                .AddNotNullConstraintCommand(table, column, schema),
        )
    }

    fun removeNotNullConstraint(
        table: String,
        column: String,
        schema: String? = null,
    ) {
        commandList.add(
            com.weldenor.common.dbmigration.command
                .RemoveNotNullConstraintCommand(table, column, schema),
        )
    }
}
