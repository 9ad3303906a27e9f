/*
 * Models a table's named primary key columns; constructing one replaces the table's current
 * primaryKey.
 */
package com.weldenor.common.dbmigration.meta

class PrimaryKey(
    var table: Table,
    var primaryKeyName: String,
) {

    var columns: MutableList<Column> = mutableListOf()
    var deferrable: Boolean = false

    init {
        table.primaryKey = this
    }

    constructor(
        table: Table,
        primaryKeyName: String,
        columns: List<Column>,
    ) : this(table, primaryKeyName) {
        this.columns.addAll(columns)
    }

    /**
     * Member extension, so it is only callable within a PrimaryKey scope.
     */
    fun PrimaryKey.addColumn(columnName: String) {
        val col = table.findColumn(columnName)
        columns.add(col)
    }

}
