/*
 * Tests triggers. On SQLite an insert trigger writes the new id to audit, outlives the table
 * rebuild that addCheck performs and is removed by dropTrigger. PostgreSQL and HSQLDB refuse
 * createTrigger. The rows in audit show whether the trigger fired.
 */
package com.weldenor.common.dbmigration

import com.weldenor.common.dbmigration.check.SchemaDiff
import com.weldenor.common.dbmigration.meta.TriggerEvent
import com.weldenor.common.dbmigration.meta.TriggerTiming
import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.EnumSource

class TriggerTest {

    private val itemWithTrigger: AbstractDatabaseUpgrade.() -> Unit = {
        addTable("item") {
            primaryKeyColumn("id")
            column("qty", Int::class)
        }
        addTable("audit") { column("item_id", Long::class) }
        createIndex("item", "idx_item_qty", listOf("qty"))
        createTrigger("item", "trg_item_insert", TriggerTiming.AFTER, TriggerEvent.INSERT,
            """INSERT INTO "audit" VALUES (NEW."id")""")
    }

    @Test
    fun `a SQLite trigger fires, survives a table rebuild and is dropped`() {
        val ds = Db.SQLITE.fresh()
        // addCheck rebuilds the table, which must bring back its index and trigger.
        val rebuildAndInsert: AbstractDatabaseUpgrade.() -> Unit = {
            addCheck("item", "ck_item_qty", "\"qty\" >= 0")
            insert("item", mapOf("id" to 1L, "qty" to 2))
        }
        val manager = migrate(ds, itemWithTrigger, rebuildAndInsert)
        // The one audit row shows the trigger fired after the rebuild. The empty diff shows the
        // rebuilt table, index included, matches the metamodel.
        assertEquals(listOf(listOf("1")), ds.rows("""SELECT * FROM "audit""""))
        assertEquals(emptyList<SchemaDiff>(), manager.checkSchemaIntegrity(ds))

        // The first two steps are already applied, so only the third runs. Item 2 adds no audit
        // row because the trigger is gone.
        migrate(ds, itemWithTrigger, rebuildAndInsert, {
            dropTrigger("item", "trg_item_insert")
            insert("item", mapOf("id" to 2L, "qty" to 2))
        })
        assertEquals(listOf(listOf("1")), ds.rows("""SELECT * FROM "audit""""))
        assertEquals(emptyList<Any>(), ds.rows("SELECT name FROM sqlite_master WHERE type = 'trigger'"))
    }

    @ParameterizedTest
    @EnumSource(names = ["POSTGRES", "HSQLDB"])
    fun `PostgreSQL and HSQLDB refuse triggers`(db: Db) {
        // Already the first step is refused, with the reason as cause.
        val e = assertThrows<IllegalStateException> { migrate(db.fresh(), itemWithTrigger) }
        assertTrue(e.cause is UnsupportedOperationException)
    }
}
