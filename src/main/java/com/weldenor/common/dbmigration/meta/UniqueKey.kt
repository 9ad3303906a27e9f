/*
 * A metamodel unique key holding its own copy of the given columns; creating one adds it to its
 * table's unique keys.
 */
package com.weldenor.common.dbmigration.meta

class UniqueKey(
    var table: Table,
    var uniqueKeyName: String,
    columns: List<Column>,
) {

    val columns: MutableList<Column> = columns.toMutableList()

    init {
        table.uniqueKeys += this
    }

}
