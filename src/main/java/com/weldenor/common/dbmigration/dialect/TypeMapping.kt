/*
 * Custom per-class type mapping; a null JDBC type lets the dialect use its default.
 */
package com.weldenor.common.dbmigration.dialect

import com.weldenor.common.dbmigration.meta.Datatype
import kotlin.reflect.KClass

interface TypeMapping {

    val supportedClass: KClass<*>

    fun mapToSql(datatype: Datatype): String

    fun mapToJdbcType(datatype: Datatype): Int? = null
}
