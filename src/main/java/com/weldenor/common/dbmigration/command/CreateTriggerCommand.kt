package com.weldenor.common.dbmigration.command

import com.weldenor.common.dbmigration.meta.TriggerEvent
import com.weldenor.common.dbmigration.meta.TriggerTiming

/**
 * Create PostgreSQL trigger on a table with a custom SQL body.
 */
data class CreateTriggerCommand(
    val tableName: String,
    val triggerName: String,
    val timing: TriggerTiming,
    val event: TriggerEvent,
    val bodySql: String,
    val ofColumns: List<String> = emptyList(),
    val schemaName: String? = null) : Command()
