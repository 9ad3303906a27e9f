/*
 * CHECK constraint that adds itself to its table's checks when constructed.
 */
package com.weldenor.common.dbmigration.dsl

class DslCheck(
    val table: DslTable,
    var name: String? = null,
    val expression: String,
    val columnName: String? = null
) {
    init {
        table.checks += this
    }
}
