/*
 * Builds one table's definition: each helper constructs a column, key or check object, and that
 * object adds itself to this table's lists. Column helpers go through DslColumn plus an optional
 * column-bound check. primaryKey and foreignKey first verify that each named local column was
 * already declared, so columns must be added before the keys that use them.
 */
package com.weldenor.common.dbmigration.dsl

import com.weldenor.common.dbmigration.meta.Datatype
import com.weldenor.common.dbmigration.meta.DefaultValue
import com.weldenor.common.dbmigration.meta.Json
import com.weldenor.common.dbmigration.meta.ReferentialAction
import kotlin.reflect.KClass

class DslTable(
    var schemaName: String? = null,
    var tableName: String? = null,
    val columns: MutableList<DslColumn> = mutableListOf(),
    var primaryKey: DslPrimaryKey? = null,
    internal val foreignKeys: MutableList<DslForeignKey> = mutableListOf(),
    val uniqueKeys: MutableList<DslUniqueKey> = mutableListOf(),
    val checks: MutableList<DslCheck> = mutableListOf()
) {

    fun column(
        columnName: String,
        kClass: KClass<*>,
        notNull: Boolean = false,
        defaultValue: DefaultValue? = null,
        check: String? = null
    ) {
        // Converts the class to a Datatype and reuses the Datatype overload.
        column(
            columnName = columnName,
            datatype = Datatype(kClass),
            notNull = notNull,
            defaultValue = defaultValue,
            check = check
        )
    }

    fun column(
        columnName: String,
        datatype: Datatype,
        notNull: Boolean = false,
        defaultValue: DefaultValue? = null,
        check: String? = null
    ) {
        // The constructor registers the column, so the instance is not kept.
        DslColumn(this, columnName, datatype, notNull, defaultValue)
        addColumnCheck(columnName, check)
    }

    fun jsonColumn(
        columnName: String,
        notNull: Boolean = false,
        defaultValue: DefaultValue? = null,
        check: String? = null
    ) {
        column(columnName, Json::class, notNull, defaultValue, check)
    }

    fun stringColumn(
        columnName: String,
        length: Int? = null,
        notNull: Boolean = false,
        defaultValue: DefaultValue? = null,
        check: String? = null
    ) {
        // Builds the datatype here so its length is set before the column is registered;
        // stringColumn("name", 100) yields a String datatype of length 100.
        val datatype = Datatype(String::class)
        datatype.length = length
        DslColumn(this, columnName, datatype, notNull, defaultValue)
        addColumnCheck(columnName, check)
    }

    /**
     * Null means no check. A blank expression throws, and by that point the caller's column is
     * already registered. Otherwise an unnamed check bound to columnName is added.
     */
    private fun addColumnCheck(columnName: String, expression: String?) {
        if (expression == null)
            return
        if (expression.isBlank())
            throw IllegalArgumentException("CHECK-Constraint ohne Ausdruck an Spalte '$columnName' in Tabelle '${tableName}'!")
        DslCheck(this, expression = expression, columnName = columnName)
    }

    fun primaryKeyColumn(
        columnName: String,
        kClass: KClass<*> = Long::class,
        notNull: Boolean = true
    ) {
        if (!notNull) throw IllegalArgumentException("Primärschlüssel darf nicht NULL sein!")

        column(columnName, kClass, notNull = notNull)
        // Called after the column exists so the existence check passes; primaryKeyColumn("id")
        // gives a NOT NULL Long column id and a key on that column alone.
        primaryKey(columns = listOf(columnName))
    }

    fun versionColumn(
        columnName: String = "version",
        kClass: KClass<*> = Int::class,
        notNull: Boolean = true
    ) {
        // The defaults give an Int column named version; notNull = false throws.
        if (!notNull) throw IllegalArgumentException("Version Column darf nicht NULL sein!")

        column(columnName = columnName, kClass, notNull = notNull)
    }

    fun primaryKey(name: String? = null, columns: List<String>) {
        // The first undeclared name throws before any key object is created.
        columns.forEach { columnName ->
            if (!this.columns.any { it.columnName == columnName })
                throw IllegalArgumentException("Spalte '$columnName' existiert nicht in Tabelle '$tableName'!")
        }
        DslPrimaryKey(this, name).also {
            it.columns += columns
        }
    }

    fun foreignKey(
        name: String? = null, targetTable: String, columns: Map<String, String>,
        onDelete: ReferentialAction = ReferentialAction.NO_ACTION, targetSchema: String? = null
    ) {
        // Only the local names (the map keys) are checked; the target column names are passed on
        // as given.
        columns.keys.forEach { columnName ->
            if (!this.columns.any { it.columnName == columnName })
                throw IllegalArgumentException("Spalte '$columnName' existiert nicht in Tabelle '$tableName'!")
        }
        // deferrable is not passed, so it stays true.
        DslForeignKey(
            this,
            name = name,
            targetTableName = targetTable,
            columnMappings = columns,
            onDelete = onDelete,
            targetSchemaName = targetSchema
        )
    }

    fun uniqueKey(uniqueKeyName: String? = null, columns: List<String>) {
        DslUniqueKey(this, uniqueKeyName, columns)
    }

    fun check(name: String? = null, expression: String) {
        if (expression.isBlank())
            throw IllegalArgumentException("CHECK-Constraint ohne Ausdruck in Tabelle '${tableName}'!")

        // This is a table-level check: it has no columnName, unlike the checks from
        // addColumnCheck.
        DslCheck(this, name = name, expression = expression)
    }
}
