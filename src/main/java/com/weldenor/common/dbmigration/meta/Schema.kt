/*
 * Models a named schema of a Database; creating one adds it to the database's schema list, and
 * each Table created for it adds itself to the schema's table list.
 */
package com.weldenor.common.dbmigration.meta

class Schema(val database: Database, val schemaName: String) {

    val tables: MutableList<Table> = mutableListOf()

    var default: Boolean = false

    init {
        // The check runs before the add, so a rejected duplicate name is never registered.
        if (database.schemas.any { it.schemaName == schemaName }) {
            throw IllegalArgumentException("Es gibt bereits ein Schema $schemaName in der Datenbank.")
        }
        database.schemas.add(this)
    }

    fun findTable(tableName: String): Table {
        return tables.firstOrNull { it.tableName == tableName }
            ?: throw IllegalArgumentException("Tabelle $tableName im Schema $schemaName nicht gefunden")
    }

    override fun toString() = "Schema '$schemaName'"
}
