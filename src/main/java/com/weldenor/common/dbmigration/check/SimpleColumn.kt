/*
 * Read-only column record holding a name, a JDBC type code and nullability.
 */
package com.weldenor.common.dbmigration.check

class SimpleColumn(override val columnName: String, override val jdbcType: Int, override val notNull: Boolean)
    : IColumn
