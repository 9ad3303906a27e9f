/*
 * A DSL unique key over named columns; creating one appends it to its table's unique keys.
 */
package com.weldenor.common.dbmigration.dsl

class DslUniqueKey(
    var table: DslTable,
    var uniqueKeyName: String? = null,
    val columnNames: List<String>,
) {

    init {
        table.uniqueKeys += this
    }
}
