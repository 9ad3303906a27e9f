/*
 * Models a named index over ordered columns that can be unique or partial via a where clause;
 * either constructor adds it to the table's indexes.
 */
package com.weldenor.common.dbmigration.meta

class Index(
    var table: Table,
    var indexName: String,
) {

    val columns: MutableList<Column> = mutableListOf()
    var unique: Boolean = false
    var where: String? = null

    constructor(
        table: Table,
        indexName: String,
        columns: List<Column>,
        unique: Boolean = false,
        where: String? = null,
    ) : this(table, indexName) {
        this.columns.addAll(columns)
        this.unique = unique
        this.where = where
    }

    init {
        table.indexes += this
    }

}
