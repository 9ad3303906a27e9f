/*
 * Groups a list of tables under a schema name, which may be null.
 */
package com.weldenor.common.dbmigration.check

interface ISchema {
	val schemaName: String?
	val tables: List<ITable>
}
