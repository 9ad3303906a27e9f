/*
 * Supplies a list of schemas, each of which carries its own tables.
 */
package com.weldenor.common.dbmigration.check

interface ISchemaSource {
	val schemas: List<ISchema>
}
