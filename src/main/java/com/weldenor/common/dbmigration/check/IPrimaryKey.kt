/*
 * Describes a primary key by a name, which may be null, and its column names.
 */
package com.weldenor.common.dbmigration.check

interface IPrimaryKey {
	val primaryKeyName: String?
	val columnNames: List<String>
}
