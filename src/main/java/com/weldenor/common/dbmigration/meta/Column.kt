/*
 * Describes one table column with type, nullability and optional default; constructing it appends
 * it to the table's columns.
 */
package com.weldenor.common.dbmigration.meta

/**
 * Column definition in a table.
 */
class Column(
    var table: Table,
    var columnName: String,
    var datatype: Datatype,
    var notNull: Boolean = false,
    var defaultValue: DefaultValue? = null,
) {

    init {
        table.columns += this
    }

    override fun toString(): String {
        return "Spalte '$columnName'"
    }

}
