package com.weldenor.common.dbmigration.dialect

import com.weldenor.common.dbmigration.meta.Datatype

/**
 * Registry für benutzerdefinierte SQL-Typ-Mappings.
 * Bietet einen Fallback auf die Standard-Mappings, wenn keine benutzerdefinierte Implementierung
 * verfügbar ist.
 */
class TypeRegistry {

    /**
     * Keyed by KClass.java, so Int is stored under primitive int. Callers of hasMapping must pass
     * that same Class.
     */
    private val mappings = mutableMapOf<Class<*>, TypeMapping>()

    /**
     * Registriert ein benutzerdefiniertes TypeMapping für eine bestimmte Klasse.
     * Überschreibt bestehende Mappings für diese Klasse.
     */
    fun register(mapping: TypeMapping) {
        // Only one mapping exists per class, so registering again for a class replaces the earlier
        // mapping.
        mappings[mapping.supportedClass.java] = mapping
    }

    /**
     * Mappt den angegebenen Datentyp in einen SQL-Typ.
     * Wenn kein benutzerdefiniertes Mapping vorhanden ist, wird `null` zurückgegeben.
     * In diesem Fall soll der Default-Mapper des SqlDatabaseDialect verwendet werden.
     */
    fun mapToSql(datatype: Datatype): String? {
        val mapping = mappings[datatype.clazz.java]
        return mapping?.mapToSql(datatype)
    }

    /**
     * Mappt den angegebenen Datentyp in einen JDBC-Typen.
     * Wenn kein benutzerdefiniertes Mapping vorhanden ist, wird `null` zurückgegeben.
     * In diesem Fall soll der Default-Mapper des SqlDatabaseDialect verwendet werden.
     */
    fun mapToJdbcType(datatype: Datatype): Int? {
        // Also null when the mapping exists but keeps the default mapToJdbcType.
        val mapping = mappings[datatype.clazz.java]
        return mapping?.mapToJdbcType(datatype)
    }

    /**
     * Prüft, ob ein benutzerdefiniertes Mapping für die angegebene Klasse vorhanden ist.
     */
    fun hasMapping(clazz: Class<*>): Boolean = mappings.containsKey(clazz)

    /**
     * Anzahl der registrierten Mappings.
     */
    val size: Int get() = mappings.size
}
