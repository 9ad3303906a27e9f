/*
 * Command pairing a table column with a new Datatype; schema optional.
 */
package com.weldenor.common.dbmigration.command

import com.weldenor.common.dbmigration.meta.Datatype

data class ModifyColumnTypeCommand(
    val tableName: String,
    val columnName: String,
    val datatype: Datatype,
    val schemaName: String? = null
): Command()
