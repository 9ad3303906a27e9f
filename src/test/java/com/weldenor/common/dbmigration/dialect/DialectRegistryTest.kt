/*
 * Tests dialect and type lookup. The default registry picks one dialect class per engine from a
 * live database. A registry without the database's product is refused, with the registered names
 * in the message. A registered TypeMapping for UUID decides both the SQL column type and the JDBC
 * type.
 */
package com.weldenor.common.dbmigration.dialect

import com.weldenor.common.dbmigration.DatabaseUpgradeManager
import com.weldenor.common.dbmigration.Db
import com.weldenor.common.dbmigration.STEPS
import com.weldenor.common.dbmigration.check.SchemaDiff
import com.weldenor.common.dbmigration.meta.Datatype
import com.weldenor.common.dbmigration.migrate
import com.weldenor.common.dbmigration.rows
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.sql.Types
import java.util.UUID

class DialectRegistryTest {

    @Test
    fun `the default registry resolves each database`() {
        val expected = mapOf(
            Db.POSTGRES to PostgresqlDialect::class,
            Db.HSQLDB to HyperSqlDbDialect::class,
            Db.SQLITE to SqliteDialect::class,
        )
        for ((db, dialect) in expected) assertEquals(dialect, DialectRegistry.default().findDialect(db.fresh())::class)
    }

    @Test
    fun `an unknown product is refused naming the registered ones`() {
        // Only PostgreSQL is registered, so the SQLite database finds no dialect; the error
        // reaches the caller unwrapped.
        val registry = DialectRegistry().apply { register("PostgreSQL") { PostgresqlDialect(it) } }
        val e = assertThrows<IllegalArgumentException> {
            DatabaseUpgradeManager(STEPS, 1, dialectRegistry = registry).updateDatabase(Db.SQLITE.fresh())
        }
        assertEquals("Kein Dialekt für Datenbank 'SQLite' registriert. Registrierte Dialekte: PostgreSQL", e.message)
    }

    @Test
    fun `a registered type mapping decides the SQL type and the JDBC type`() {
        val uuid = object : TypeMapping {
            override val supportedClass = UUID::class
            override fun mapToSql(datatype: Datatype) = "UUID"
            override fun mapToJdbcType(datatype: Datatype) = Types.OTHER
        }
        val ds = Db.POSTGRES.fresh()
        val manager = migrate(ds, { addTable("token") { primaryKeyColumn("id", UUID::class) } },
            typeRegistry = TypeRegistry().apply { register(uuid) })
        // PostgreSQL reports the column type in lower case.
        assertEquals(listOf(listOf("uuid")),
            ds.rows("SELECT data_type FROM information_schema.columns WHERE table_name = 'token'"))
        assertEquals(emptyList<SchemaDiff>(), manager.checkSchemaIntegrity(ds))
        // The default registry has no UUID mapping and returns null.
        assertTrue(TypeRegistry().mapToSql(Datatype(UUID::class)) == null)
    }
}
