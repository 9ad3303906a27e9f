/*
 * Tests DatabaseUpgradeManager against the upgrade classes of the shop package. A run goes up to a
 * target version and later resumes from the stored one. A lower target, missing or invalid classes
 * and out-of-range baselines are refused, and a failing step is rolled back. SQLite foreign key
 * violations are rejected, a populated unversioned database starts at a baseline, and the version
 * table can live under another name and schema.
 */
package com.weldenor.common.dbmigration

import com.weldenor.common.dbmigration.shop.NoDefaultConstructor
import com.weldenor.common.dbmigration.shop.ZeroStep
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.EnumSource
import java.sql.SQLException
import javax.sql.DataSource

class UpgradeManagerTest {

    private val shop = "com.weldenor.common.dbmigration.shop."

    /**
     * Reads the single value of the single row in the version table, which by default is
     * dbversion.
     */
    private fun DataSource.version(table: String = "\"dbversion\"") = rows("SELECT \"version\" FROM $table").single().single()

    @ParameterizedTest
    @EnumSource(Db::class)
    fun `upgrades follow each step, and a second run only adds the missing upgrade`(db: Db) {
        val ds = db.fresh()
        DatabaseUpgradeManager(shop, 2).updateDatabase(ds)
        assertEquals("2", ds.version())
        assertEquals(listOf(listOf("1", "1"), listOf("2", "1")),
            ds.rows("""SELECT "id", "customer_id" FROM "purchase" ORDER BY "id""""))

        // Upgrade001 and Upgrade002 would fail if they ran again, since their tables exist.
        DatabaseUpgradeManager(shop, 4).updateDatabase(ds)
        // No Upgrade003 exists, since Upgrade002 declares step 2. This run still reaches 4 through
        // Upgrade004, which sets city for Anna.
        assertEquals("4", ds.version())
        assertEquals(listOf(listOf("1", "Anna", "Graz")), ds.rows("""SELECT "id", "name", "city" FROM "customer""""))
        assertEquals(2, ds.rows("""SELECT "id" FROM "purchase"""").size)

        // A target below the stored version 4 is refused.
        assertThrows<IllegalArgumentException> { DatabaseUpgradeManager(shop, 2).updateDatabase(ds) }
    }

    @Test
    fun `upgrade classes that cannot be loaded are refused`() {
        val ds = Db.SQLITE.fresh()
        val missing = assertThrows<IllegalStateException> { DatabaseUpgradeManager(shop, 5).updateDatabase(ds) }
        // The shop package has no Upgrade005, and the message names the missing class.
        assertTrue("Upgrade005" in missing.message!!)
        assertThrows<IllegalStateException> {
            // Appending $ points the base name inside the object, so the nested Upgrade001 is
            // meant. Its only constructor takes an argument.
            DatabaseUpgradeManager(NoDefaultConstructor::class.java.name + "$", 1).updateDatabase(ds)
        }
        // An upgrade declaring step 0 is refused as an argument error.
        assertThrows<IllegalArgumentException> { DatabaseUpgradeManager(ZeroStep::class.java.name + "$", 1).updateDatabase(ds) }
    }

    @ParameterizedTest
    @EnumSource(names = ["POSTGRES", "SQLITE"])
    fun `a failing upgrade is rolled back and leaves the version`(db: Db) {
        val ds = db.fresh()
        migrate(ds, { addTable("note") { primaryKeyColumn("id") } })
        val e = assertThrows<IllegalStateException> {
            migrate(ds, { addTable("note") { primaryKeyColumn("id") } }, {
                addTable("draft") { primaryKeyColumn("id") }
                insert("note", mapOf("id" to 1L))
                // The query on a missing table fails the step after draft was created and note
                // received a row.
                custom { con -> con.createQuery("SELECT * FROM nowhere").executeAndFetchTable() }
            })
        }
        assertEquals("Upgrade Upgrade002 fehlgeschlagen", e.message)
        // Version, note and draft together show the whole step was undone, DDL included.
        assertEquals("1", ds.version())
        assertEquals(emptyList<Any>(), ds.rows("""SELECT * FROM "note""""))
        assertThrows<SQLException> { ds.rows("""SELECT * FROM "draft"""") }
    }

    @Test
    fun `SQLite refuses an upgrade that leaves a foreign key violated`() {
        val ds = Db.SQLITE.fresh()
        val e = assertThrows<IllegalStateException> {
            migrate(ds, {
                addTable("parent") { primaryKeyColumn("id") }
                addTable("child") {
                    primaryKeyColumn("id")
                    column("parent_id", Long::class)
                    foreignKey("fk_child_parent", "parent", mapOf("parent_id" to "id"))
                }
                // Parent 7 does not exist; the failed first step leaves version 0 stored.
                insert("child", mapOf("id" to 1L, "parent_id" to 7L))
            })
        }
        assertTrue("FK-Verletzungen" in e.cause!!.message!!)
        assertEquals("0", ds.version())
    }

    @Test
    fun `a populated database without version table starts at the baseline`() {
        val ds = Db.SQLITE.fresh()
        ds.exec("""CREATE TABLE "customer" ("id" INTEGER PRIMARY KEY, "name" TEXT NOT NULL)""")
        ds.exec("""INSERT INTO "customer" VALUES (1, 'Berta')""")
        // With customer already present, Upgrade001 is skipped: Berta stays the only customer and
        // Upgrade002 adds two purchases.
        DatabaseUpgradeManager(shop, 2, baselineVersion = 1).updateDatabase(ds)
        assertEquals("2", ds.version())
        assertEquals(listOf(listOf("1", "Berta")), ds.rows("""SELECT * FROM "customer""""))
        assertEquals(2, ds.rows("""SELECT * FROM "purchase"""").size)

        val empty = Db.SQLITE.fresh()
        // An empty database gets no baseline, so Upgrade001 runs and inserts Anna.
        DatabaseUpgradeManager(shop, 2, baselineVersion = 1).updateDatabase(empty)
        assertEquals(1, empty.rows("""SELECT * FROM "customer"""").size)

        // A baseline below 0 or above the target of 2 is refused when the manager is built.
        assertThrows<IllegalArgumentException> { DatabaseUpgradeManager(shop, 2, baselineVersion = -1) }
        assertThrows<IllegalArgumentException> { DatabaseUpgradeManager(shop, 2, baselineVersion = 3) }
    }

    @ParameterizedTest
    @EnumSource(names = ["POSTGRES", "HSQLDB"])
    fun `the version table can live under another name in a schema that is created for it`(db: Db) {
        val ds = db.fresh()
        DatabaseUpgradeManager(shop, 1, versionTableName = "schema_version", versionTableSchemaName = "meta")
            .updateDatabase(ds)
        assertEquals("1", ds.version("\"meta\".\"schema_version\""))
        // No dbversion table was created in the default schema.
        assertThrows<SQLException> { ds.version() }
    }
}
