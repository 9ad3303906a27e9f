/*
 * Describes a foreign key by a name, which may be null, plus a list of column-name pairs.
 */
package com.weldenor.common.dbmigration.check

interface IForeignKey {
	val foreignKeyName: String?
	val columnMappings: List<Pair<String, String>>
}
