/*
 * Foreign key that adds itself to its table's foreign keys when built, mapping local column names
 * to target column names; the defaults are deferrable and NO_ACTION on delete.
 */
package com.weldenor.common.dbmigration.dsl

import com.weldenor.common.dbmigration.meta.ReferentialAction

class DslForeignKey(
    var table: DslTable,
    var name: String? = null,
    val targetTableName: String,
    val columnMappings: Map<String, String>, // local -> target
    var deferrable: Boolean = true,
    var onDelete: ReferentialAction = ReferentialAction.NO_ACTION,
    val targetSchemaName: String? = null
) {

    init {
        table.foreignKeys += this
    }
}
