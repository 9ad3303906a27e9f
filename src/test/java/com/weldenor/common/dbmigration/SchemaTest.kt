/*
 * Checks named schemas on PostgreSQL and HSQLDB. A table in schema sales is referenced by a
 * foreign key from the default schema, and a schema is created and dropped again. Dropping the
 * default schema or a populated one is refused, and keys are renamed inside a named schema. SQLite
 * refuses schemas outright.
 */
package com.weldenor.common.dbmigration

import com.weldenor.common.dbmigration.check.SchemaDiff
import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.EnumSource
import java.sql.SQLException

class SchemaTest {

    /**
     * region lives in sales while shop stays in the default schema, so shop's foreign key has to
     * name the target schema.
     */
    private val sales: AbstractDatabaseUpgrade.() -> Unit = {
        createSchema("sales")
        addTable("region", schema = "sales") { primaryKeyColumn("id") }
        addStringColumn("region", "name", 40, schema = "sales")
        insert("region", mapOf("id" to 1L, "name" to "Nord"), schema = "sales")
        addTable("shop") {
            primaryKeyColumn("id")
            column("region_id", Long::class)
            foreignKey("fk_shop_region", "region", mapOf("region_id" to "id"), targetSchema = "sales")
        }
        createSchema("spare")
        dropSchema("spare")
    }

    @ParameterizedTest
    @EnumSource(names = ["POSTGRES", "HSQLDB"])
    fun `tables live in a named schema and can be referenced from the default one`(db: Db) {
        val ds = db.fresh()
        val manager = migrate(ds, sales)
        assertEquals(listOf(listOf("1", "Nord")), ds.rows("""SELECT * FROM "sales"."region""""))
        // Region 2 does not exist, so the cross-schema foreign key rejects the row.
        assertThrows<SQLException> { ds.exec("""INSERT INTO "shop" VALUES (1, 2)""") }
        ds.exec("""CREATE SCHEMA "spare"""") // dropped again by the upgrade, so it can be created anew
        assertEquals(emptyList<SchemaDiff>(), manager.checkSchemaIntegrity(ds))

        // The default schema's name differs in case between the two databases.
        val defaultSchema = if (db == Db.POSTGRES) "public" else "PUBLIC"
        for (schema in listOf(defaultSchema, "sales")) {
            // sales is passed again as the first step. The database already holds version 1, so
            // only the drop runs, and its failure leaves version 1 for the next round and the
            // later migrate.
            val e = assertThrows<IllegalStateException> { migrate(ds, sales, { dropSchema(schema) }) }
            assertTrue(e.cause is IllegalArgumentException)
        }

        // Keys of a table in a named schema are renamed in that schema.
        migrate(ds, sales, {
            addTable("branch", schema = "sales") {
                primaryKeyColumn("id")
                column("region_id", Long::class)
                foreignKey("fk_branch_region", "region", mapOf("region_id" to "id"), targetSchema = "sales")
            }
            renamePrimaryKey("branch", "pk_branch_key", schema = "sales")
            renameForeignKey("branch", "fk_branch_region", "fk_branch_area", schema = "sales")
        })
        // Sorted by name, the renamed foreign key comes before the renamed primary key.
        assertEquals(listOf(listOf("fk_branch_area"), listOf("pk_branch_key")), ds.rows(
            "SELECT constraint_name FROM information_schema.table_constraints " +
                "WHERE table_name = 'branch' AND constraint_type IN ('PRIMARY KEY', 'FOREIGN KEY') ORDER BY 1"))
    }

    @Test
    fun `SQLite refuses schemas`() {
        val e = assertThrows<IllegalStateException> { migrate(Db.SQLITE.fresh(), { createSchema("sales") }) }
        assertTrue(e.cause is UnsupportedOperationException)
    }
}
