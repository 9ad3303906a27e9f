package com.weldenor.common.dbmigration.migration

import com.weldenor.common.dbmigration.dialect.DialectRegistry
import com.weldenor.common.dbmigration.dialect.SqlDatabaseDialect
import com.weldenor.common.dbmigration.dialect.TypeRegistry
import io.github.oshai.kotlinlogging.KotlinLogging
import org.sql2o.Connection
import javax.sql.DataSource

private val logger = KotlinLogging.logger {}

const val DEFAULT_VERSION_TABLE_NAME = "dbversion"

/** Liefert den Tabellennamen einer Versionsverwaltungstabelle, optional qualifiziert mit einem Schema. */
private fun qualifiedVersionTableName(versionTableName: String, schemaName: String?): String =
    if (schemaName == null) "\"$versionTableName\"" else "\"$schemaName\".\"$versionTableName\""

/**
 * @param baselineVersion Neutrale Baseline für bereits bestehende Datenbanken:
 * Wird die Versionstabelle neu angelegt, während bereits andere Tabellen existieren, wird die
 * Versionsnummer auf diesen Wert gesetzt – alle Upgrades bis einschließlich `baselineVersion`
 * gelten als bereits ausgeführt. Nur sinnvoll, wenn die aktuelle Tabellenstruktur tatsächlich
 * dem Ergebnis der Upgrades bis zu dieser Version entspricht. Der Aufrufer entscheidet über ein
 * sicher baselinefähiges Schema und übergibt die entsprechende Versionsnummer.
 * 0 = kein Baseline (Standardverhalten).
 */
fun fetchCurrentDatabaseVersion(
    con: Connection, versionTableName: String = DEFAULT_VERSION_TABLE_NAME,
    schemaName: String? = null, dialect: SqlDatabaseDialect? = null, baselineVersion: Int = 0
): Int {
    if (!checkIfTableExists(con, versionTableName, schemaName)) {
        // The version table itself is excluded, so only other tables count as evidence of an
        // existing schema.
        val dbIsPopulated = checkIfAnyTableExists(con, schemaName, ignoreTables = setOf(versionTableName))
        // A baseline applies only when it is positive and other tables exist. An empty database
        // starts at 0, so every upgrade runs.
        val initialVersion = if (baselineVersion > 0 && dbIsPopulated) {
            logger.info { "Bestehende Datenbank ohne Versionstabelle gefunden — Baseline: Version wird auf $baselineVersion " +
                    "gesetzt, Upgrades bis einschließlich $baselineVersion gelten als ausgeführt." }
            baselineVersion
        } else {
            0
        }
        createNewDbVersionTable(con, versionTableName, schemaName, dialect, initialVersion)
    }
    val table = qualifiedVersionTableName(versionTableName, schemaName)
    // The table is created with exactly one row, so this scalar query reads that row.
    return con.createQuery("""SELECT "version" FROM $table""").executeScalar(Int::class.java)!!
}

fun checkIfTableExists(con: Connection, tableName: String, schemaName: String? = null) : Boolean {
    val metaData = con.jdbcConnection.metaData
    @Suppress("SqlSourceToSinkFlow") // the metaData API takes the names as parameters
    metaData.getTables(null, schemaName, tableName, arrayOf("TABLE")).use {
        return it.next()
    }
}

/** Liefert true, wenn im (ggf. uebergebenen) Schema mindestens eine Tabelle existiert, deren Name nicht in [ignoreTables] steht. */
fun checkIfAnyTableExists(con: Connection, schemaName: String? = null, ignoreTables: Set<String> = emptySet()) : Boolean {
    val metaData = con.jdbcConnection.metaData
    metaData.getTables(null, schemaName, "%", arrayOf("TABLE")).use {
        while (it.next()) {
            val tableName = it.getString("TABLE_NAME")
            // Names are compared case-insensitively because the catalog may report them in a
            // different case than given.
            if (ignoreTables.none { ignore -> ignore.equals(tableName, ignoreCase = true) }) return true
        }
        return false
    }
}

fun checkIfSchemaExists(con: Connection, schemaName: String) : Boolean {
    val metaData = con.jdbcConnection.metaData
    metaData.schemas.use {
        while (it.next()) {
            // Unlike checkIfAnyTableExists, the schema name must match exactly, including case.
            if(it.getString("TABLE_SCHEM") == schemaName) return true
        }
        return false
    }
}

/** @param initialVersion Startwert der Versionstabelle – 0 bei frischer Datenbank, kann bei der Baselinerung gesetzt werden. */
fun createNewDbVersionTable(
    con: Connection, versionTableName: String = DEFAULT_VERSION_TABLE_NAME,
    schemaName: String? = null, dialect: SqlDatabaseDialect? = null, initialVersion: Int = 0
) {
    if(schemaName != null && !checkIfSchemaExists(con, schemaName)) {
        requireNotNull(dialect) { "Schema $schemaName existiert nicht und es wurde kein Dialekt übergeben, um es anzulegen." }
        // Surrounding whitespace and a trailing ";" are removed so the dialect's script runs as
        // one statement.
        con.createQuery(dialect.renderCreateSchemaSql(schemaName).trim().removeSuffix(";"), false).executeUpdate()
    }
    val table = qualifiedVersionTableName(versionTableName, schemaName)
    con.createQuery("""CREATE TABLE $table ("version" INTEGER NOT NULL PRIMARY KEY)""", false).executeUpdate()
    con.createQuery("""INSERT INTO $table ("version") VALUES (:version)""", false)
        .addParameter("version", initialVersion).executeUpdate()
}

fun updateDbVersionTable(
    con: Connection, version: Int, versionTableName: String = DEFAULT_VERSION_TABLE_NAME,
    schemaName: String? = null
) {
    val table = qualifiedVersionTableName(versionTableName, schemaName)
    // There is no WHERE clause, so every row is rewritten. This relies on the table holding only
    // the single row inserted at creation.
    con.createQuery("""UPDATE $table set "version" = :version""", false)
        .addParameter("version", version).executeUpdate()
}

fun findDatabaseDialect(
    dataSource: DataSource,
    typeRegistry: TypeRegistry = TypeRegistry(),
    dialectRegistry: DialectRegistry = DialectRegistry.default(),
): SqlDatabaseDialect = dialectRegistry.findDialect(dataSource, typeRegistry)
