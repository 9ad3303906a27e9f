/*
 * Holds a column's value class and optional length, with a short text form for display.
 */
package com.weldenor.common.dbmigration.meta

import kotlin.reflect.KClass

/**
 * Value type of a column: the Kotlin class and, for strings, an optional length. Two datatypes
 * are equal when class and length are equal.
 */
data class Datatype(
    val clazz: KClass<*>,
    var length: Int? = null,
) {

    /**
     * For example Datatype(String::class, 200) prints String(200), and a datatype without a length
     * prints only String.
     */
    override fun toString(): String {
        return clazz.simpleName + (length?.let { "($it)" } ?: "")
    }
}
