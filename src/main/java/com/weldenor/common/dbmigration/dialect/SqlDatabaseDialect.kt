/*
 * Turns migration operations into generic SQL DDL and DML and runs them on a sql2o Connection.
 * Quoting, naming and type mapping come from AbstractDatabaseDialect or from subclass overrides,
 * and this class only assembles statements from them. Each statement goes through the replaceable
 * executeSql hook, except the insert methods, which bind named parameters on their own Query.
 * runAddTable builds a full CREATE TABLE from a DslTable and checks, before anything is sent, that
 * every referenced foreign-key column exists. Trigger operations are refused at this level.
 */
package com.weldenor.common.dbmigration.dialect

import com.weldenor.common.dbmigration.dsl.DslTable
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
import com.weldenor.common.dbmigration.meta.SqlFunction
import com.weldenor.common.dbmigration.meta.Table
import com.weldenor.common.dbmigration.meta.TriggerEvent
import com.weldenor.common.dbmigration.meta.TriggerTiming

import io.github.oshai.kotlinlogging.KotlinLogging

import org.sql2o.Connection
import org.sql2o.Query

/**
 * File-level logger, used only to log statements at debug level.
 */
private val logger = KotlinLogging.logger {}

abstract class SqlDatabaseDialect(
    typeRegistry: TypeRegistry = TypeRegistry()
) : AbstractDatabaseDialect(typeRegistry) {
    /**
     * A mutable function-typed property with Connection as its receiver. Callers invoke it as
     * con.executeSql(sql) or as executeSql(con, sql), and replacing it redirects every statement
     * this class and its subclasses run through it. The false argument tells sql2o not to fetch
     * generated keys.
     */
    var executeSql: Connection.(sql: String) -> Unit = { sql ->
        logger.debug {
            // Each SQL line is indented on its own log line. Example: "A\nB" is logged as "\n
            // A\n    B".
            sql.split("\n").joinToString(
                prefix = "\n    ",
                separator = "\n    "
            )
        }
        createQuery(sql, false).executeUpdate()
    }

    /**
     * Text values get their single quotes doubled, so O'Brien becomes 'O''Brien'. Sql expressions
     * are inserted exactly as given, and functions go through the dialect's formatSqlFunction
     * override.
     */
    open fun formatDefaultValue(value: DefaultValue): String {
        return when (value) {
            is DefaultValue.Text   -> "'${value.value.replace("'", "''")}'"
            is DefaultValue.Number -> value.value.toString()
            is DefaultValue.Bool   -> formatBoolean(value.value)
            is DefaultValue.Sql    -> value.expression
            is DefaultValue.Function -> formatSqlFunction(value.function)
        }
    }

    open fun formatBoolean(value: Boolean): String {
        return if (value) "TRUE" else "FALSE"
    }

    open fun formatSqlFunction(function: SqlFunction): String {
        return when (function) {
            SqlFunction.CurrentTimestamp -> "CURRENT_TIMESTAMP"
            SqlFunction.CurrentDate      -> "CURRENT_DATE"
        }
    }

    /**
     * Example: ifNotExists=true with the schema app gives CREATE SCHEMA IF NOT EXISTS followed by
     * the quoted app and a semicolon.
     */
    open fun renderCreateSchemaSql(schemaName: String, ifNotExists: Boolean = false): String {
        val ifNotExistsPart = if (ifNotExists) "IF NOT EXISTS " else ""
        return "CREATE SCHEMA $ifNotExistsPart${quoteSchema(schemaName)};"
    }

    override fun runCreateSchema(
        con: Connection,
        database: Database,
        schemaName: String,
        ifNotExists: Boolean
    ) {
        con.executeSql(renderCreateSchemaSql(schemaName, ifNotExists))
    }

    override fun runDropSchema(
        con: Connection,
        database: Database,
        schema: Schema
    ) {
        // The statement has no IF EXISTS and no CASCADE, so the database rules for missing or
        // non-empty schemas apply as they are.
        con.executeSql("DROP SCHEMA ${quoteSchema(schema.schemaName)};")
    }

    override fun runAddTable(
        con: Connection,
        database: Database,
        schema: Schema,
        dslTable: DslTable
    ) {
        // Each column and constraint clause is collected in stmt and then written into this
        // StringBuilder in one join.
        with(StringBuilder()) {
            // The DSL table must carry a name, or !! throws NullPointerException before any SQL is
            // built.
            val tableName = dslTable.tableName!!
            append("CREATE TABLE ${quoteTable(schema, tableName)}").appendLine()
            append("(").appendLine()

            val stmt = mutableListOf<String>()

            for (column in dslTable.columns) {
                // Column clauses are built in the order name, type, DEFAULT, then NOT NULL.
                val nullConstraint = if (column.notNull) " NOT NULL" else ""
                val defaultPart = column.defaultValue?.let { " DEFAULT ${formatDefaultValue(it)}" }.orEmpty()
                val col = "${quoteColumn(column.columnName)} ${mapToSqlType(column.datatype)}$defaultPart$nullConstraint"
                stmt += col
            }
            dslTable.primaryKey?.let {
                // Without an explicit name, one is generated from the table name. It is passed
                // through namePrimaryKey, which truncates it in PostgresqlDialect, and wrapped in
                // literal double quotes instead of quotePrimaryKey.
                val name = it.primaryKeyName ?: generatePrimaryKey(tableName)
                val columns = it.columns.joinToString { column -> quoteColumn(column) }
                val pk = "CONSTRAINT \"${namePrimaryKey(name)}\" PRIMARY KEY ($columns)"
                stmt += pk
            }
            for (foreignKey in dslTable.foreignKeys) {
                // Source and target lists come from the same map iteration, so the nth source
                // column pairs with the nth target column.
                val sourceColumns = foreignKey.columnMappings.toList().joinToString(", ") { quoteColumn(it.first) }
                val targetColumns = foreignKey.columnMappings.toList().joinToString(", ") { quoteColumn(it.second) }
                // Without a target schema name the current schema is used. An unknown name makes
                // findSchema throw.
                val targetSchema = foreignKey.targetSchemaName
                    ?.let { database.findSchema(it) }
                    ?: schema

                // Spezialfall: Self-Reference (Zieltabelle == aktuelle Tabelle).
                // Die Tabelle wird hier erst angelegt, deshalb wird direkt gegen
                // `dslTable.columns` geprüft statt über findTable(...).
                if (targetSchema == schema && foreignKey.targetTableName == dslTable.tableName) {
                    // The table does not exist yet, so a self-reference is checked against the
                    // DSL's own columns. A missing target column throws IllegalArgumentException
                    // through require.
                    foreignKey.columnMappings.values.forEach { targetColumn ->
                        require(dslTable.columns.any { it.columnName == targetColumn }) {
                            "Referenzierte Fremdschlüsselspalte $targetColumn existiert nicht in der Tabelle!"
                        }
                    }
                } else {
                    // Foreign keys to any other table are checked against the columns the Database
                    // model already holds for the target table.
                    val targetDbTable = targetSchema.findTable(foreignKey.targetTableName)
                    foreignKey.columnMappings.values.forEach { targetColumn ->
                        require(targetDbTable.columns.any { it.columnName == targetColumn }) {
                            "Referenzierte Fremdschlüsselspalte $targetColumn existiert nicht in der Zieltabelle ${targetDbTable.tableName}!"
                        }
                    }
                }

                // Without an explicit name, one is generated from the table name and the source
                // column names.
                val fkName = foreignKey.name ?: generateForeignKeyName(
                    dslTable.tableName!!,
                    foreignKey.columnMappings.keys.toList()
                )
                // A referential action whose sql is null adds no ON DELETE clause, so the database
                // default applies.
                val onDeletePart = foreignKey.onDelete.sql?.let { " ON DELETE $it" }.orEmpty()
                val fk = "CONSTRAINT ${quoteForeignKey(fkName)} FOREIGN KEY ($sourceColumns)" +
                        " REFERENCES ${quoteTable(targetSchema, foreignKey.targetTableName)} ($targetColumns)$onDeletePart"
                stmt += fk
            }
            for (uniqueKey in dslTable.uniqueKeys) {
                val uniqueKeyName = uniqueKey.uniqueKeyName
                    ?: generateUniqueKeyName(dslTable.tableName!!, uniqueKey.columnNames)
                val columns = uniqueKey.columnNames.joinToString(", ") { quoteColumn(it) }
                val uk = "CONSTRAINT ${quoteUniqueKey(uniqueKeyName)} UNIQUE ($columns)"
                stmt += uk
            }
            // resolveCheckNames gives name and expression pairs, and each expression is inserted
            // inside CHECK(...) exactly as given.
            for ((checkName, expression) in resolveCheckNames(dslTable)) {
                val ck = "CONSTRAINT ${quoteCheck(checkName)} CHECK ($expression)"
                stmt += ck
            }
            // Each clause is indented four spaces, clauses are separated by a comma and newline,
            // and the list ends with a newline before ");". Example: two columns give "(\n    a
            // INT,\n    b INT\n);".
            stmt.joinTo(this, separator = ",\n", postfix = "\n") { "    $it" }
            append(");")

            val sql = toString()

            con.executeSql(sql)
        }
    }

    override fun runRenameTable(
        con: Connection,
        database: Database,
        table: Table,
        newTableName: String
    ) {
        // The new name is quoted without a schema, and the table keeps its schema.
        val sql = "ALTER TABLE ${quoteTable(table)} RENAME TO ${quoteTable(newTableName)};"
        con.executeSql(sql)
    }

    override fun runDropTable(
        con: Connection,
        database: Database,
        table: Table,
        ifExists: Boolean
    ) {
        // Example: ifExists=true gives "DROP TABLE IF EXISTS" followed by the quoted table name.
        val ifExistsStr = if (ifExists) " IF EXISTS" else ""
        val sql = "DROP TABLE$ifExistsStr ${quoteTable(table)};"
        con.executeSql(sql)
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
        // Clauses come in the same order as in runAddTable, so a column defined both ways produces
        // the same text.
        val nullConstraint = if (notNull) " NOT NULL" else ""
        val defaultPart = defaultValue?.let { " DEFAULT ${formatDefaultValue(it)}" }.orEmpty()
        val sql = """
            ALTER TABLE ${quoteTable(table)}
            ADD COLUMN ${quoteColumn(columnName)} ${mapToSqlType(datatype)}$defaultPart$nullConstraint;
            """.trimIndent()
        con.executeSql(sql)
    }

    override fun runRenameColumn(
        con: Connection,
        database: Database,
        column: Column,
        newColumnName: String
    ) {
        val sql = """
            ALTER TABLE ${quoteTable(column.table)}
            RENAME COLUMN ${quoteColumn(column)} TO ${quoteColumn(newColumnName)};
        """.trimIndent()
        con.executeSql(sql)
    }

    override fun runModifyColumnType(
        con: Connection,
        database: Database,
        column: Column,
        datatype: Datatype
    ) {
        // Only the TYPE clause is emitted. No USING expression is added, so the conversion of
        // existing data is left to the database.
        val sql = """
            ALTER TABLE ${quoteTable(column.table)}
            ALTER COLUMN ${quoteColumn(column)} TYPE ${mapToSqlType(datatype)};
        """.trimIndent()
        con.executeSql(sql)
    }

    override fun runDropColumn(
        con: Connection,
        database: Database,
        column: Column
    ) {
        val sql = """
            ALTER TABLE ${quoteTable(column.table)}
            DROP COLUMN ${quoteColumn(column)};
        """.trimIndent()
        con.executeSql(sql)
    }

    override fun runAddPrimaryKey(
        con: Connection,
        database: Database,
        table: Table,
        primaryKeyName: String,
        columns: List<Column>
    ) {
        // joinToString uses its default separator ", ".
        val columnsString = columns.joinToString { quoteColumn(it) }
        val sql = """
            ALTER TABLE ${quoteTable(table)}
            ADD CONSTRAINT ${quotePrimaryKey(primaryKeyName)} PRIMARY KEY ($columnsString);
        """.trimIndent()
        con.executeSql(sql)
    }

    override fun runDropPrimaryKey(
        con: Connection,
        database: Database,
        primaryKey: PrimaryKey
    ) {
        // This overload of quotePrimaryKey takes the key object instead of a name.
        val sql = "ALTER TABLE ${quoteTable(primaryKey.table)} DROP CONSTRAINT ${quotePrimaryKey(primaryKey)};"
        con.executeSql(sql)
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
        // The keys and values of one map give columns and referenced columns in matching order.
        val columnString = columnMappings.keys.joinToString { quoteColumn(it) }
        val referencedColumnString = columnMappings.values.joinToString { quoteColumn(it) }
        // The referenced table is taken from the first target column. An empty map makes first()
        // throw NoSuchElementException.
        val referencedTable = columnMappings.values.first().table
        val deleteRule = onDelete.sql?.let { " ON DELETE $it" }.orEmpty()
        // When deferrable is true, the deferral clause is put on its own line after any ON DELETE
        // rule.
        val constraint = if (deferrable) {
            "\nDEFERRABLE INITIALLY DEFERRED"
        } else ""
        val sql = """
            ALTER TABLE ${quoteTable(table)}
            ADD CONSTRAINT ${quoteForeignKey(foreignKeyName)}
            FOREIGN KEY ($columnString) REFERENCES ${quoteTable(referencedTable)} ($referencedColumnString)$deleteRule$constraint;
        """.trimIndent()
        con.executeSql(sql)
    }

    override fun runDropForeignKey(
        con: Connection,
        database: Database,
        foreignKey: ForeignKey
    ) {
        val sql = """
            ALTER TABLE ${quoteTable(foreignKey.table)}
            DROP CONSTRAINT ${quoteForeignKey(foreignKey.foreignKeyName)};
        """.trimIndent()
        con.executeSql(sql)
    }

    override fun runAddUniqueKey(
        con: Connection,
        database: Database,
        table: Table,
        uniqueKeyName: String,
        columns: List<Column>
    ) {
        val sql = """
            ALTER TABLE ${quoteTable(table)}
            ADD CONSTRAINT ${quoteUniqueKey(uniqueKeyName)} UNIQUE (${columns.joinToString { quoteColumn(it) }});
        """.trimIndent()
        con.executeSql(sql)
    }

    override fun runDropUniqueKey(
        con: Connection,
        database: Database,
        schema: Schema,
        tableName: String,
        uniqueKeyName: String,
        ifExists: Boolean
    ) {
        val ifExistsStr = if (ifExists) " IF EXISTS" else ""
        // The optional IF EXISTS goes after DROP CONSTRAINT, and the table name is built from the
        // schema and the plain table name.
        val sql = "ALTER TABLE ${quoteTable(schema, tableName)} DROP CONSTRAINT$ifExistsStr ${quoteUniqueKey(uniqueKeyName)};"
        con.executeSql(sql)
    }

    override fun runAddCheck(
        con: Connection,
        database: Database,
        table: Table,
        checkName: String,
        expression: String
    ) {
        val sql = """
            ALTER TABLE ${quoteTable(table)}
            ADD CONSTRAINT ${quoteCheck(checkName)} CHECK ($expression);
        """.trimIndent()
        con.executeSql(sql)
    }

    override fun runDropCheck(
        con: Connection,
        database: Database,
        checkConstraint: CheckConstraint
    ) {
        val sql = """
            ALTER TABLE ${quoteTable(checkConstraint.table)}
            DROP CONSTRAINT ${quoteCheck(checkConstraint.checkName)};
        """.trimIndent()
        con.executeSql(sql)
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
        // The table's own schema is passed along, so the index is created on the schema-qualified
        // table.
        con.executeSql(
            renderCreateIndexSql(
                schema = table.schema,
                tableName = table.tableName,
                indexName = indexName,
                columns = columns,
                unique = unique,
                where = where
            )
        )
    }

    /**
     * Baut das CREATE INDEX-Statement-SQL fuer einen Index; wird von [runCreateIndex] genutzt.
     */
    protected fun renderCreateIndexSql(
        schema: Schema,
        tableName: String,
        indexName: String,
        columns: List<Column>,
        unique: Boolean,
        where: String?,
    ): String {
        // Example: unique=true with where "deleted = false" gives "CREATE UNIQUE INDEX" followed
        // by the quoted index name, ON the quoted table and its column list, then "WHERE deleted =
        // false;". The index name itself is not schema-qualified here.
        val uniquePart = if (unique) "UNIQUE " else ""
        val wherePart = where?.let { " WHERE $it" }.orEmpty()
        return "CREATE ${uniquePart}INDEX ${quoteIndex(indexName)} ON " +
            "${quoteTable(schema, tableName)} (${columns.joinToString { quoteColumn(it) }})$wherePart;"
    }

    override fun runCreateTrigger(
        con: Connection,
        database: Database,
        table: Table,
        triggerName: String,
        timing: TriggerTiming,
        event: TriggerEvent,
        ofColumns: List<String>,
        bodySql: String
    ) {
        // Trigger creation always throws here, whatever the arguments.
        throw UnsupportedOperationException(
            "Trigger werden von ${this::class.simpleName} nicht unterstützt (derzeit nur SqliteDialect)."
        )
    }

    override fun runDropTrigger(
        con: Connection,
        database: Database,
        table: Table,
        triggerName: String
    ) {
        // Trigger removal always throws here.
        throw UnsupportedOperationException(
            "Trigger werden von ${this::class.simpleName} nicht unterstützt (derzeit nur SqliteDialect)."
        )
    }

    override fun runDropIndex(
        con: Connection,
        database: Database,
        index: Index
    ) {
        // Unlike in renderCreateIndexSql, the index name is qualified with its table's schema.
        val sql = "DROP INDEX ${quoteIndex(index.table.schema, index.indexName)};"
        con.executeSql(sql)
    }

    override fun runCustom(
        con: Connection,
        database: Database,
        custom: Connection.() -> Unit
    ) {
        // The block runs with the connection as its receiver, so it can issue any sql2o calls
        // directly.
        con.custom()
    }

    /**
     * Example: ["id", "name"] gives the quoted "id, name" column list paired with ":id, :name".
     * Placeholder names are the raw column names, so they match the addParameter keys.
     */
    private fun buildColumnValuesExpressions(columns: List<String>): Pair<String, String> {
        val columnExpression = columns.joinToString(", ") { quoteColumn(it) }
        val valuesExpression = columns.joinToString(", ") { ":$it" }
        return columnExpression to valuesExpression
    }

    override fun runInsertRow(
        con: Connection,
        database: Database,
        schema: Schema,
        table: String,
        params: Map<String, Any?>
    ) {
        //null-Werte aus der Parameterliste entfernen
        val columns = params.filterValues { value -> value != null }
            .keys
            .toList()
        // Only the columns whose values are not null are listed, so columns left out get their
        // database default or NULL.
        val (columnExpression, valuesExpression) = buildColumnValuesExpressions(columns)
        val query = con.createQuery(
            "insert into " + quoteTable(
                schema,
                table
            ) + " ($columnExpression) values ($valuesExpression)",
            false
        )
        // Parameters are bound only for the columns that were kept, which matches the placeholders
        // built above.
        for (column in columns) {
            query.addParameter(column, params[column])
        }
        query.executeUpdate()
    }

    override fun runInsertBatch(
        con: Connection,
        database: Database,
        schema: Schema,
        table: String,
        columns: List<String>,
        addParamsBlock: (query: Query) -> Unit
    ) {
        // All rows share one statement with a placeholder for each listed column.
        val (columnExpression, valuesExpression) = buildColumnValuesExpressions(columns)
        con.createQuery(
            "insert into " + quoteTable(
                schema,
                table
            ) + " ($columnExpression) values ($valuesExpression)",
            false
        ).apply {
            // The block receives the query and must bind its rows and add them to the batch,
            // because executeBatch runs only what the block has batched.
            addParamsBlock(this)
        }.executeBatch()
    }

    override fun runAddNotNullConstraint(con: Connection, database: Database, column: Column) {
        val sql = """
            ALTER TABLE ${quoteTable(column.table)}
            ALTER COLUMN ${quoteColumn(column)}
            SET NOT NULL;
        """.trimIndent()
        // Fails with whatever error the database raises when the column still holds NULL values.
        con.executeSql(sql)
    }
}
