/*
 * Models one table of a Schema, with its columns, keys, indexes, triggers and check constraints in
 * mutable lists; a Trigger adds itself to its list when created. Creating a table adds it to its
 * schema. Each internal find method looks up an element by exact name, returns the first match and
 * throws IllegalArgumentException if none matches.
 */
package com.weldenor.common.dbmigration.meta

/**
 * tableName is mutable, and Schema.findTable reads its current value, so renaming a table changes
 * the name it is found by.
 */
class Table(val schema: Schema, var tableName: String) {

    val columns: MutableList<Column> = mutableListOf()

    var primaryKey: PrimaryKey? = null

    val foreignKeys: MutableList<ForeignKey> = mutableListOf()

    val uniqueKeys: MutableList<UniqueKey> = mutableListOf()

    val indexes: MutableList<Index> = mutableListOf()

    val triggers: MutableList<Trigger> = mutableListOf()

    val checks: MutableList<CheckConstraint> = mutableListOf()

    init {
        // Unlike Schema, this does not reject a duplicate name, so findTable returns the first of
        // several tables that share a name.
        schema.tables.add(this)
    }

    internal fun findColumn(columnName: String): Column {
        return columns.firstOrNull { it.columnName == columnName }
            ?: throw IllegalArgumentException("Spalte $tableName:$columnName nicht gefunden")
    }

    internal fun findForeignKey(foreignKeyName: String): ForeignKey {
        return foreignKeys.firstOrNull { it.foreignKeyName == foreignKeyName }
            ?: throw IllegalArgumentException("ForeignKey $tableName:$foreignKeyName nicht gefunden")
    }

    internal fun findUniqueKey(uniqueKeyName: String): UniqueKey {
        return uniqueKeys.firstOrNull { it.uniqueKeyName == uniqueKeyName }
            ?: throw IllegalArgumentException("UniqueKey $tableName:$uniqueKeyName nicht gefunden")
    }

    internal fun findIndex(indexName: String): Index {
        return indexes.firstOrNull { it.indexName == indexName }
            ?: throw IllegalArgumentException("Index $tableName:$indexName nicht gefunden")
    }

    internal fun findCheck(checkName: String): CheckConstraint {
        return checks.firstOrNull { it.checkName == checkName }
            ?: throw IllegalArgumentException("Check-Constraint $tableName:$checkName nicht gefunden")
    }

    internal fun findTrigger(triggerName: String): Trigger {
        return triggers.firstOrNull { it.triggerName == triggerName }
            ?: throw IllegalArgumentException("Trigger $tableName:$triggerName nicht gefunden")
    }

    override fun toString() = "Tabelle '$tableName'"
}
