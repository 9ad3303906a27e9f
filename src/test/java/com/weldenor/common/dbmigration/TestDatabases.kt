/*
 * Supplies a fresh database per call for each of the three engines, plus the helpers the tests
 * share. migrate turns step lambdas into an upgrade run, rows reads a query as strings and exec
 * runs one statement. migrate writes the shared steps list before the manager is built, so each
 * call replaces whatever an earlier test left there.
 */
package com.weldenor.common.dbmigration

import com.weldenor.common.dbmigration.dialect.TypeRegistry
import com.weldenor.common.dbmigration.steps.steps
import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade
import org.hsqldb.jdbc.JDBCDataSource
import org.postgresql.ds.PGSimpleDataSource
import org.sqlite.SQLiteDataSource
import java.nio.file.Files
import java.sql.DriverManager
import javax.sql.DataSource

/** The three databases the tests run on, each handing out a clean database of its own. */
enum class Db {
    POSTGRES, HSQLDB, SQLITE;

    fun fresh(): DataSource {
        // The counter makes each name unique within one run: dbmigration_t1, then dbmigration_t2.
        val name = "dbmigration_t${++counter}"
        return when (this) {
            POSTGRES -> {
                DriverManager.getConnection(PG_URL).use { con ->
                    con.createStatement().use {
                        // Dropping first with FORCE clears a database of the same name left by an
                        // earlier run, even while it has open connections.
                        it.execute("DROP DATABASE IF EXISTS $name WITH (FORCE)")
                        it.execute("CREATE DATABASE $name")
                    }
                }
                PGSimpleDataSource().apply { setURL(PG_URL); databaseName = name }
            }
            HSQLDB -> JDBCDataSource().apply { setURL("jdbc:hsqldb:mem:$name"); user = "SA"; setPassword("") }
            SQLITE -> SQLiteDataSource().apply {
                // Each SQLite database is a temporary file of its own, removed when the JVM exits.
                val file = Files.createTempFile(name, ".db").toFile().apply { deleteOnExit() }
                url = "jdbc:sqlite:$file"
            }
        }
    }

    companion object {
        /**
         * The environment variable overrides the built-in PostgreSQL URL.
         */
        val PG_URL: String = System.getenv("DBMIGRATION_PG_URL") ?: "jdbc:postgresql://127.0.0.1:5432/test?user=postgres"
        private var counter = 0
    }
}

const val STEPS = "com.weldenor.common.dbmigration.steps."

/** Runs the given steps as Upgrade001, Upgrade002, … of the steps package, up to their count. */
fun migrate(
    dataSource: DataSource,
    vararg upgrades: AbstractDatabaseUpgrade.() -> Unit,
    typeRegistry: TypeRegistry = TypeRegistry(),
): DatabaseUpgradeManager {
    steps = upgrades.toList()
    return DatabaseUpgradeManager(STEPS, upgrades.size, typeRegistry).also {
        it.updateDatabase(dataSource)
    }
}

/** The rows of a query, each value read as a string so that the databases compare alike. */
fun DataSource.rows(sql: String): List<List<String?>> = connection.use { con ->
    con.createStatement().use { st ->
        st.executeQuery(sql).use { rs ->
            buildList { while (rs.next()) add((1..rs.metaData.columnCount).map { rs.getString(it) }) }
        }
    }
}

fun DataSource.exec(sql: String) = connection.use { con -> con.createStatement().use { it.execute(sql) } }
