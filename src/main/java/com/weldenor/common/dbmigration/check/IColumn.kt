/*
 * Describes one table column by name, nullability and an integer JDBC type code.
 */
package com.weldenor.common.dbmigration.check

interface IColumn {
	val columnName: String
	val notNull: Boolean

	val jdbcType: Int
}
