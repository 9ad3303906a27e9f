/*
 * A closed set of SQL built-in functions, current timestamp and current date, as singleton
 * objects.
 */
package com.weldenor.common.dbmigration.meta

sealed class SqlFunction {
    /** CURRENT_TIMESTAMP */
    object CurrentTimestamp : SqlFunction()
    /** CURRENT_DATE */
    object CurrentDate : SqlFunction()
}
