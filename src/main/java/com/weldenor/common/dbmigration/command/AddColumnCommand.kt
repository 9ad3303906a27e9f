/*
 * Command data for adding a column of a given Datatype, with a not-null flag and an optional
 * default.
 */
package com.weldenor.common.dbmigration.command

import com.weldenor.common.dbmigration.meta.Datatype
import com.weldenor.common.dbmigration.meta.DefaultValue

/**
 * As a data class, two commands with equal fields compare equal and share a hash code.
 */
data class AddColumnCommand(
    val tableName: String,
    val columnName: String,
    val datatype: Datatype,
    val notNull: Boolean,
    val defaultValue: DefaultValue? = null,
    val schemaName: String? = null
) : Command()
