/*
 * Upgrades a SQLite file to version 1. main builds a data source and passes it to
 * DatabaseUpgradeManager, which is given the string "example." and target version 1. It then
 * prints the stored version and the result of the schema integrity check.
 */
package example

import com.weldenor.common.dbmigration.DatabaseUpgradeManager
import com.weldenor.common.dbmigration.migration.fetchCurrentDatabaseVersion
import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade
import org.sql2o.Sql2o
import org.sqlite.SQLiteDataSource

/** The example's only upgrade: two tables joined by a foreign key, and a row in each. */
class Upgrade001 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {
        addTable("author") {
            primaryKeyColumn("id")
            stringColumn("name", 100, notNull = true)
        }
        addTable("book") {
            primaryKeyColumn("id")
            stringColumn("title", 200, notNull = true)
            column("author_id", Long::class, notNull = true)
            // Maps book's author_id to author's id, so the inserts below add the author row before
            // the book row that refers to it.
            foreignKey(targetTable = "author", columns = mapOf("author_id" to "id"))
        }
        insert("author", mapOf("id" to 1L, "name" to "Ada"))
        insert("book", mapOf("id" to 1L, "title" to "Notizen", "author_id" to 1L))
    }
}

/** Upgrades the SQLite file given as argument (default: example.db) to version 1 and checks it. */
fun main(args: Array<String>) {
    // With no argument, the file example.db in the working directory is used, and SQLite creates
    // it if it is absent.
    val dataSource = SQLiteDataSource().apply { url = "jdbc:sqlite:" + (args.firstOrNull() ?: "example.db") }
    val manager = DatabaseUpgradeManager("example.", 1)
    manager.updateDatabase(dataSource)
    // use closes this second connection once the version has been read.
    println("Datenbankversion: " + Sql2o(dataSource).open().use { fetchCurrentDatabaseVersion(it) })
    println("Abweichungen: " + manager.checkSchemaIntegrity(dataSource))
}
