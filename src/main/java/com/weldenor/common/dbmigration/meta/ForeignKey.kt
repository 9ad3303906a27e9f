/*
 * Models a named foreign key that maps local columns to referenced columns, with deferrability and
 * delete action; either constructor adds it to the table's foreignKeys.
 */
package com.weldenor.common.dbmigration.meta

class ForeignKey(
    var table: Table,
    var foreignKeyName: String,
) {

    val columnMappings: MutableMap<Column, Column> = mutableMapOf()
    var deferrable: Boolean = true
    var onDelete: ReferentialAction = ReferentialAction.NO_ACTION

    constructor(
        table: Table,
        foreignKeyName: String,
        columnMappings: Map<Column, Column>,
        deferrable: Boolean,
        onDelete: ReferentialAction = ReferentialAction.NO_ACTION,
    ) : this(table, foreignKeyName) {
        // This runs after init, so the key is already registered when its fields are filled.
        this.columnMappings.putAll(columnMappings)
        this.deferrable = deferrable
        this.onDelete = onDelete
    }

    init {
        table.foreignKeys += this
    }

}
