/*
 * Read-only table record with a required name, an optional primary key, and lists of columns,
 * foreign keys and indexes.
 */
package com.weldenor.common.dbmigration.check

class SimpleTable(
    override val tableName: String,
    override val columns: List<IColumn>,
    override val primaryKey: IPrimaryKey?,
    override val foreignKeys: List<IForeignKey>,
    override val indexes: List<IIndex>
): ITable
