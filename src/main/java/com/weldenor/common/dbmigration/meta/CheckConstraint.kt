/*
 * Names a table check expression; constructing one adds it to that table's checks.
 */
package com.weldenor.common.dbmigration.meta

class CheckConstraint(
    val table: Table,
    var checkName: String,
    var expression: String,
) {

    init {
        table.checks += this
    }

    override fun toString(): String {
        return "Check-Constraint '$checkName'"
    }
}
