package com.weldenor.common.dbmigration.meta

/**
 * Supports literals, raw SQL snippets, and pre-defined SQL functions.
 */
sealed class DefaultValue {
    data class Text(val value: String) : DefaultValue()
    /**
     * Written as kotlin.Number because the nested Number class shadows the standard type here.
     */
    data class Number(val value: kotlin.Number) : DefaultValue()
    data class Bool(val value: Boolean) : DefaultValue()
    data class Sql(val expression: String) : DefaultValue()
    data class Function(val function: SqlFunction) : DefaultValue()
}
