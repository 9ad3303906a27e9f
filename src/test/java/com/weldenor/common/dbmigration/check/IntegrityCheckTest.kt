/*
 * Tests the schema integrity check. A freshly upgraded database matches its metamodel on all three
 * engines, while a column dropped by hand or a step not yet applied shows up as a difference. The
 * last test feeds two hand-built schema sources to SchemaIntegrityChecker and pins the exact
 * messages and their order. Schemas come first, then tables, then for each table its columns,
 * primary key, foreign keys and indexes, and what B lacks comes before what A lacks.
 */
package com.weldenor.common.dbmigration.check

import com.weldenor.common.dbmigration.DatabaseUpgradeManager
import com.weldenor.common.dbmigration.Db
import com.weldenor.common.dbmigration.STEPS
import com.weldenor.common.dbmigration.exec
import com.weldenor.common.dbmigration.migrate
import com.weldenor.common.dbmigration.steps.steps
import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.EnumSource
import java.sql.Types
import kotlin.time.Instant

class IntegrityCheckTest {

    /**
     * Mixes booleans with a default, dates, times, instants defaulting to now, a JSON column, a
     * unique key, an Int primary key, a foreign key and an index, so each engine's type mapping is
     * compared.
     */
    private val shop: AbstractDatabaseUpgrade.() -> Unit = {
        addTable("customer") {
            primaryKeyColumn("id")
            stringColumn("name", 100, notNull = true)
            stringColumn("note")
            column("active", Boolean::class, notNull = true, defaultValue = AbstractDatabaseUpgrade.Default.bool(true))
            column("born", LocalDate::class)
            column("wakes", LocalTime::class)
            column("created", Instant::class, defaultValue = AbstractDatabaseUpgrade.Default.now())
            jsonColumn("attrs")
            uniqueKey("uk_customer_name", listOf("name"))
        }
        addTable("purchase") {
            primaryKeyColumn("id", Int::class)
            column("customer_id", Long::class, notNull = true)
            column("amount", Int::class)
            foreignKey("fk_purchase_customer", "customer", mapOf("customer_id" to "id"))
        }
        createIndex("purchase", "idx_purchase_amount", listOf("amount"))
    }

    @ParameterizedTest
    @EnumSource(Db::class)
    fun `a freshly upgraded database has no differences`(db: Db) {
        val ds = db.fresh()
        val manager = migrate(ds, shop)
        assertEquals(emptyList<SchemaDiff>(), manager.checkSchemaIntegrity(ds))
    }

    @ParameterizedTest
    @EnumSource(Db::class)
    fun `a database changed behind the library's back differs`(db: Db) {
        val ds = db.fresh()
        val manager = migrate(ds, shop)
        // Dropped outside the library, so only the metamodel still has note.
        ds.exec("""ALTER TABLE "customer" DROP COLUMN "note"""")
        assertEquals(listOf(SchemaDiff("Spalte customer:note ist in Datenbank nicht vorhanden.")), manager.checkSchemaIntegrity(ds))
    }

    @Test
    fun `a database that lags behind the target differs`() {
        val ds = Db.SQLITE.fresh()
        migrate(ds, shop)
        // Replacing the shared steps gives the new manager a second step the database never ran.
        // checkSchemaIntegrity compares without upgrading.
        steps = listOf(shop, { addTable("invoice") { primaryKeyColumn("id") } })
        assertEquals(listOf(SchemaDiff("Tabelle invoice ist in Datenbank nicht vorhanden.")),
            DatabaseUpgradeManager(STEPS, 2).checkSchemaIntegrity(ds))
    }

    @Test
    fun `checkIntegrity compares columns, primary keys, foreign keys and indexes of two sources`() {
        // Every source from this helper also has an empty archive schema, which B lacks.
        fun source(vararg tables: ITable) = object : ISchemaSource {
            override val schemas = listOf(SimpleSchema("public", tables.toList()), SimpleSchema("archive", emptyList()))
        }
        val one = SimpleTable(
            "orders",
            listOf(SimpleColumn("id", Types.BIGINT, true), SimpleColumn("customer_id", Types.BIGINT, false)),
            SimplePrimaryKey("pk_orders", listOf("id")),
            listOf(SimpleForeignKey("fk_orders_customer", listOf("customer_id" to "id"))),
            listOf(SimpleIndex("idx_orders_customer", listOf("customer_id")), SimpleIndex("idx_orders_both", listOf("id", "customer_id"))),
        )
        // Against one, id changes type and NOT NULL and customer_id becomes buyer_id. The key gets
        // another name and column, the foreign key another source column, and idx_orders_both
        // lists its columns in reverse.
        val two = SimpleTable(
            "orders",
            listOf(SimpleColumn("id", Types.INTEGER, false), SimpleColumn("buyer_id", Types.BIGINT, false)),
            SimplePrimaryKey("orders_pkey", listOf("buyer_id")),
            listOf(SimpleForeignKey("fk_orders_customer", listOf("buyer_id" to "id"))),
            listOf(SimpleIndex("idx_orders_buyer", listOf("buyer_id")), SimpleIndex("idx_orders_both", listOf("customer_id", "id"))),
        )
        // extra exists only in B; only its absence from A is reported.
        val extra = SimpleTable("extra", emptyList(), null, emptyList(), emptyList())
        val diffs = SchemaIntegrityChecker("A", "B").checkIntegrity(source(one), object : ISchemaSource {
            override val schemas = listOf(SimpleSchema("public", listOf(two, extra)))
        })
        // The reversed columns of idx_orders_both give one difference per position, 0 and 1. The
        // labels A and B passed to the constructor name the sides in every message.
        assertEquals(listOf(
            "Schema archive ist in B nicht vorhanden.",
            "Tabelle extra ist in A nicht vorhanden.",
            "Spalte orders:customer_id ist in B nicht vorhanden.",
            "Spalte orders:buyer_id ist in A nicht vorhanden.",
            "Die Spalte orders:id hat unterschiedliche Datentypen (A: BIGINT; B: INTEGER)",
            "Die Spalte orders:id hat unterschiedliche NotNull-Werte (A: true; B: false)",
            "Der Primärschlüssel für die Tabelle orders hat eine unterschiedliche Bezeichnung (A: pk_orders; B: orders_pkey)",
            "Der Primärschlüssel orders:pk_orders hat an Position 0 unterschiedliche Spalten (A: id; B: buyer_id)",
            "Der Fremdschlüssel orders:fk_orders_customer hat an Position 0 unterschiedliche Quellspalten (A: customer_id; B: buyer_id)",
            "Index orders:idx_orders_customer ist in B nicht vorhanden.",
            "Index orders:idx_orders_buyer ist in A nicht vorhanden.",
            "Der Index orders:idx_orders_both hat an Position 0 unterschiedliche Spalten (A: id; B: customer_id)",
            "Der Index orders:idx_orders_both hat an Position 1 unterschiedliche Spalten (A: customer_id; B: id)",
        ), diffs.map { it.message })
        // With the default labels, identical sources give no difference.
        assertEquals(emptyList<SchemaDiff>(), SchemaIntegrityChecker().checkIntegrity(source(one), source(one)))
    }
}
