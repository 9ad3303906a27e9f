/*
 * Runs a four-step upgrade on every test database that creates, renames, alters and drops tables,
 * columns, keys, checks and indexes. It then reads rows, runs the integrity check and probes which
 * constraints still hold. The step blocks go to migrate in order, so a later block can rely on
 * what an earlier one built, such as purchase referring to customer. Further tests show invalid
 * DSL input and unsupported dialect features being refused.
 */
package com.weldenor.common.dbmigration

import com.weldenor.common.dbmigration.check.SchemaDiff
import com.weldenor.common.dbmigration.meta.Datatype
import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade
import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade.Default
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.EnumSource
import java.sql.SQLException

class SchemaChangeTest {

    /**
     * tmp is created, renamed and dropped, so it leaves nothing behind. The insert omits score,
     * which takes its default 0 and is read back as "0" in the main test.
     */
    private val tables: AbstractDatabaseUpgrade.() -> Unit = {
        addTable("customer") {
            primaryKeyColumn("id")
            stringColumn("name", 100, notNull = true)
            // The check names the column as a quoted identifier, like all SQL here; the later
            // insert of score -1 fails against it.
            column("score", Int::class, notNull = true, defaultValue = Default.int_(0), check = "\"score\" >= 0")
            column("parent_id", Long::class)
            versionColumn()
            // The key references its own table; parent_id is nullable, so Anna, inserted without a
            // parent, passes.
            foreignKey("fk_customer_parent", "customer", mapOf("parent_id" to "id"))
            uniqueKey("uk_customer_name", listOf("name"))
            check("ck_customer_name", "\"name\" <> ''")
        }
        addTable("tmp") { column("x", Int::class) }
        renameTable("tmp", "scratch")
        dropTable("scratch")
        insert("customer", mapOf("id" to 1L, "name" to "Anna", "version" to 1))
    }

    /**
     * city is added, renamed and dropped, leaving no trace. The custom update fills email before
     * addNotNullConstraint, because otherwise Anna's row would hold null when the constraint is
     * added.
     */
    private val columns: AbstractDatabaseUpgrade.() -> Unit = {
        addColumn("customer", "city", String::class)
        renameColumn("customer", "city", "town")
        dropColumn("customer", "town")
        addStringColumn("customer", "email", 50)
        modifyColumnType("customer", "email", Datatype(String::class, 200))
        custom { con -> con.createQuery("""UPDATE "customer" SET "email" = 'anna@example.org'""", false).executeUpdate() }
        addNotNullConstraint("customer", "email")
        removeNotNullConstraint("customer", "name")
    }

    /**
     * purchase gets its primary key only after creation, and its row 10 for customer 1 with amount
     * 5 passes every key and check. customer then loses its foreign key, unique key and check,
     * which the inserts in the main test rely on.
     */
    private val keys: AbstractDatabaseUpgrade.() -> Unit = {
        addTable("purchase") {
            column("id", Long::class, notNull = true)
            column("customer_id", Long::class, notNull = true)
            column("amount", Int::class)
        }
        addPrimaryKey("purchase", "pk_purchase", listOf("id"))
        renamePrimaryKey("purchase", "pk_purchase_id")
        addForeignKey("purchase", "fk_purchase_customer", "customer", mapOf("customer_id" to "id"))
        renameForeignKey("purchase", "fk_purchase_customer", "fk_purchase_buyer")
        addUniqueKey("purchase", "uk_purchase_amount", listOf("customer_id", "amount"))
        addCheck("purchase", "ck_purchase_amount", "\"amount\" > 0")
        insert("purchase", mapOf("id" to 10L, "customer_id" to 1L, "amount" to 5))
        dropForeignKey("customer", "fk_customer_parent")
        dropUniqueKey("customer", "uk_customer_name", ifExists = true)
        dropUniqueKey("customer", "uk_customer_name", ifExists = true) // already gone: skipped
        dropCheck("customer", "ck_customer_name")
        addTable("log") { primaryKeyColumn("id") }
        dropPrimaryKey("log")
    }

    /**
     * Takes the database because the partial index is skipped on HSQLDB, which refuses it.
     */
    private fun indexes(db: Db): AbstractDatabaseUpgrade.() -> Unit = {
        createIndex("purchase", "idx_purchase_amount", listOf("amount"))
        renameIndex("purchase", "idx_purchase_amount", "idx_purchase_sum")
        createIndex("customer", "idx_customer_email", listOf("email"), unique = true)
        createIndex("customer", "idx_customer_score", listOf("score"))
        dropIndex("customer", "idx_customer_score")
        if (db != Db.HSQLDB) createIndex("purchase", "idx_purchase_big", listOf("amount"), where = "\"amount\" > 100")
    }

    @ParameterizedTest
    @EnumSource(Db::class)
    fun `tables, columns, keys, checks and indexes arrive in the database`(db: Db) {
        val ds = db.fresh()
        // The four blocks run in this order as consecutive upgrade steps.
        val manager = migrate(ds, tables, columns, keys, indexes(db))

        assertEquals(listOf(listOf("1", "Anna", "0", "anna@example.org")),
            ds.rows("""SELECT "id", "name", "score", "email" FROM "customer""""))
        assertEquals(listOf(listOf("10", "1", "5")), ds.rows("""SELECT * FROM "purchase""""))
        // HSQLDB keeps the index of a renamed constraint under the old name; ALTER INDEX cannot reach it.
        val renamedIndexes = if (db != Db.HSQLDB) emptyList() else listOf(
            "Index purchase:pk_purchase_id ist in Datenbank nicht vorhanden.",
            "Index purchase:fk_purchase_buyer ist in Datenbank nicht vorhanden.",
            "Index purchase:pk_purchase ist in Metamodell nicht vorhanden.",
            "Index purchase:fk_purchase_customer ist in Metamodell nicht vorhanden.",
        ).map(::SchemaDiff)
        // On PostgreSQL and SQLite the metamodel and the database agree completely.
        assertEquals(renamedIndexes, manager.checkSchemaIntegrity(ds))

        // The checks that were kept hold, the dropped ones no longer do.
        assertThrows<SQLException> { ds.exec("""INSERT INTO "purchase" VALUES (11, 1, -1)""") }
        // score -1 breaks the column check from the first step.
        assertThrows<SQLException> { ds.exec("""INSERT INTO "customer" ("id", "name", "score", "version", "email") VALUES (2, 'X', -1, 1, 'x')""") }
        // An empty name passes now that ck_customer_name is gone. score is omitted and takes its
        // default, and the new email keeps the unique index on email satisfied.
        ds.exec("""INSERT INTO "customer" ("id", "name", "version", "email") VALUES (2, '', 1, 'b@example.org')""")
        // Customer 2 now exists, so the foreign key from purchase holds.
        ds.exec("""INSERT INTO "purchase" VALUES (11, 2, 5)""")
        // customer_id 2 with amount 5 repeats the previous row, so uk_purchase_amount refuses it.
        assertThrows<SQLException> { ds.exec("""INSERT INTO "purchase" VALUES (12, 2, 5)""") }
    }

    @Test
    fun `the table DSL refuses unknown key columns, nullable keys, blank checks and duplicate columns`() {
        // Each block names an unknown column, makes a key column nullable or gives a blank check.
        // Each is refused with an IllegalArgumentException that reaches the test unwrapped.
        val refused = listOf<AbstractDatabaseUpgrade.() -> Unit>(
            { addTable("t") { column("a", Int::class); primaryKey(columns = listOf("b")) } },
            { addTable("t") { column("a", Int::class); foreignKey(targetTable = "t", columns = mapOf("b" to "a")) } },
            { addTable("t") { primaryKeyColumn("id", notNull = false) } },
            { addTable("t") { column("a", Int::class); check(expression = " ") } },
            { addTable("t") { column("a", Int::class, check = "") } },
        )
        for (upgrade in refused) assertThrows<IllegalArgumentException> { migrate(Db.SQLITE.fresh(), upgrade) }

        // Unlike the cases above, a duplicate column name reaches the caller wrapped in an
        // IllegalStateException.
        val duplicate = assertThrows<IllegalStateException> {
            migrate(Db.SQLITE.fresh(), { addTable("t") { column("a", Int::class); stringColumn("a") } })
        }
        assertTrue(duplicate.cause is IllegalArgumentException)
    }

    @Test
    fun `HSQLDB refuses a partial index`() {
        val e = assertThrows<IllegalStateException> {
            migrate(Db.HSQLDB.fresh(), {
                addTable("t") { column("a", Int::class) }
                createIndex("t", "idx_t_a", listOf("a"), where = "\"a\" > 0")
            })
        }
        assertTrue(e.cause is UnsupportedOperationException)
    }

    @Test
    fun `the SQLite rebuild refuses a table with an index the metamodel does not know`() {
        val ds = Db.SQLITE.fresh()
        val table: AbstractDatabaseUpgrade.() -> Unit = {
            // The table is created under a lower-case name.
            addTable("T") { column("a", Int::class) }
            custom { con -> con.createQuery("""CREATE INDEX "idx_by_hand" ON "t" ("a")""", false).executeUpdate() }
        }
        // The second step's addCheck needs a rebuild of t on SQLite, and the rebuild fails because
        // idx_by_hand was made by hand and is unknown to the metamodel.
        val e = assertThrows<IllegalStateException> { migrate(ds, table, { addCheck("T", "ck_t_a", "\"a\" > 0") }) }
        assertTrue("index 'idx_by_hand'" in e.cause!!.message!!)
        // The failed step leaves the hand-made index in place.
        assertEquals(listOf(listOf("idx_by_hand")), ds.rows("SELECT name FROM sqlite_master WHERE type = 'index'"))
    }
}
