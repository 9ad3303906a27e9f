/*
 * Command data for a foreign key from tableName to targetTableName, with its columns given as a
 * map of name pairs.
 */
package com.weldenor.common.dbmigration.command

import com.weldenor.common.dbmigration.meta.ReferentialAction

/**
 * Omitted arguments leave both schemas null and onDelete at NO_ACTION, while deferrable has no
 * default and must be passed.
 */
data class AddForeignKeyCommand(
    val tableName: String,
    val foreignKeyName: String?,
    val targetTableName: String,
    val columnMappings: Map<String, String>,
    val deferrable: Boolean,
    val schemaName: String? = null,
    val targetSchemaName: String? = null,
    val onDelete: ReferentialAction = ReferentialAction.NO_ACTION
) : Command()
