package com.weldenor.common.dbmigration.dialect

import javax.sql.DataSource

/**
 * Registry for [SqlDatabaseDialect] implementations.
 *
 * Allows resolving the correct dialect for a given database product name
 * without hard-coding every possible database in the core modules.
 *
 * Further dialects can be added via [register].
 */
class DialectRegistry {

    /**
     * Keys are matched exactly, case included, against the JDBC product name. A later registration
     * under the same name replaces the earlier factory.
     */
    private val factories: MutableMap<String, (TypeRegistry) -> SqlDatabaseDialect> = mutableMapOf()

    /**
     * Resolve the appropriate [SqlDatabaseDialect] for the given [dataSource].
     *
     * @param dataSource the JDBC DataSource
     * @param typeRegistry the type registry to use for custom type mappings;
     *                     defaults to a new [TypeRegistry]
     * @return the matching dialect
     * @throws IllegalArgumentException if no dialect is registered for the detected database product
     */
    fun findDialect(
        dataSource: DataSource,
        typeRegistry: TypeRegistry = TypeRegistry()
    ): SqlDatabaseDialect {
        // The connection is used only to read the product name, and `use` closes it even if
        // reading fails.
        val productName = dataSource.connection.use { con ->
            if (!con.autoCommit) {
                // With auto-commit off, this ends any transaction left open on the connection
                // before it is closed.
                con.rollback()
            }
            con.metaData.databaseProductName
        }
        // An unknown product name fails here and lists the registered names to help spot a
        // spelling mismatch.
        val factory = factories[productName]
            ?: throw IllegalArgumentException(
                "Kein Dialekt für Datenbank '$productName' registriert. " +
                "Registrierte Dialekte: ${factories.keys.joinToString()}"
            )
        // Each call builds a new dialect bound to the given type registry.
        return factory(typeRegistry)
    }

    /**
     * Register a new dialect for the given [productName].
     *
     * @param productName the database product name as reported by JDBC (e.g. "PostgreSQL")
     * @param factory a factory that builds the [SqlDatabaseDialect] given a [TypeRegistry]
     */
    fun register(productName: String, factory: (TypeRegistry) -> SqlDatabaseDialect) {
        factories[productName] = factory
    }

    /**
     * Returns `true` if a dialect is registered for the given [productName].
     */
    fun hasDialect(productName: String): Boolean = factories.containsKey(productName)

    /**
     * Returns the set of all registered database product names.
     */
    fun getRegisteredDatabases(): Set<String> = factories.keys.toSet()

    companion object {
        /**
         * Returns a [DialectRegistry] pre-loaded with the default dialects
         * for PostgreSQL, HSQLDB and SQLite.
         */
        fun default(): DialectRegistry {
            // Every call returns a separate registry, so registering on one leaves the others
            // unchanged.
            val registry = DialectRegistry()
            registry.register("PostgreSQL") { typeRegistry -> PostgresqlDialect(typeRegistry) }
            registry.register("HSQL Database Engine") { typeRegistry -> HyperSqlDbDialect(typeRegistry) }
            registry.register("SQLite") { typeRegistry -> SqliteDialect(typeRegistry) }
            return registry
        }
    }
}
