/*
 * Describes an index by a name, which may be null, and the list of its column names.
 */
package com.weldenor.common.dbmigration.check

interface IIndex{
	val indexName: String?
	val columnNames: List<String>
}
