/*
 * A DSL primary key bound to one table; its column names are collected in columns after
 * construction.
 */
package com.weldenor.common.dbmigration.dsl

class DslPrimaryKey(
    var table: DslTable,
    var primaryKeyName: String? = null,
) {

    val columns: MutableList<String> = mutableListOf()

    /**
     * A table has at most one primary key, so constructing a key replaces the table's earlier one.
     */
    init {
        table.primaryKey = this
    }
}
