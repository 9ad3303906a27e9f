/*
 * Describes a table by its name, its columns, a primary key that may be null, its foreign keys and
 * its indexes.
 */
package com.weldenor.common.dbmigration.check

interface ITable {
	val tableName: String
	val columns: List<IColumn>

	val primaryKey: IPrimaryKey?
	val foreignKeys: List<IForeignKey>
	val indexes: List<IIndex>
}
