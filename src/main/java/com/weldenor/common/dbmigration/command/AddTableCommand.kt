package com.weldenor.common.dbmigration.command

import com.weldenor.common.dbmigration.dsl.DslTable

/**
 * Carries the table as configured by the DSL; its schemaName picks the schema.
 */
data class AddTableCommand(
    val table: DslTable,
    val ifNotExists: Boolean
) : Command()
