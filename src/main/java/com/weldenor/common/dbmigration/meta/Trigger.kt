/*
 * Describes a trigger's timing, event, SQL body and optional columns; creating one adds it to its
 * table.
 */
package com.weldenor.common.dbmigration.meta

class Trigger(
    val table: Table,
    var triggerName: String,
    var timing: TriggerTiming,
    var event: TriggerEvent,
    var bodySql: String,
    val ofColumns: List<String> = emptyList()
) {
    init {
        table.triggers.add(this)
    }
}
