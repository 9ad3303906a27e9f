/*
 * Column definition that appends itself to its table's columns when constructed, so the table's
 * column list keeps the order in which columns were declared.
 */
package com.weldenor.common.dbmigration.dsl

import com.weldenor.common.dbmigration.meta.Datatype
import com.weldenor.common.dbmigration.meta.DefaultValue

class DslColumn(
    var table: DslTable,
    var columnName: String,
    var datatype: Datatype,
    var notNull: Boolean = false, // Default false = nullable
    var defaultValue: DefaultValue? = null // Default null = kein Default-Wert
) {

    init {
        table.columns += this
    }
}
