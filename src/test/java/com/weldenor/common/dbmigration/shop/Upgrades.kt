/*
 * Upgrade classes looked up by name in this package. Upgrade001 creates customer with Anna,
 * Upgrade002 adds purchase with two rows for her, and Upgrade004 adds city and fills it. No
 * Upgrade003 exists, and Upgrade002 declares step 2. The objects ZeroStep and NoDefaultConstructor
 * nest further Upgrade001 classes, reached through base names ending in $.
 */
package com.weldenor.common.dbmigration.shop

import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade

class Upgrade001 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {
        addTable("customer") {
            primaryKeyColumn("id")
            stringColumn("name", 100, notNull = true)
        }
        insert("customer", mapOf("id" to 1L, "name" to "Anna"))
    }
}

class Upgrade002 : AbstractDatabaseUpgrade() {
    override val step = 2

    override fun buildCommands() {
        addTable("purchase") {
            primaryKeyColumn("id")
            column("customer_id", Long::class, notNull = true)
            foreignKey(targetTable = "customer", columns = mapOf("customer_id" to "id"))
        }
        // Every row binds the same named parameters, one per listed column, and each addToBatch
        // queues one row: ids 1 and 2, both for customer 1.
        insertBatch("purchase", listOf("id", "customer_id")) { query ->
            for (id in 1L..2L) query.addParameter("id", id).addParameter("customer_id", 1L).addToBatch()
        }
    }
}

class Upgrade004 : AbstractDatabaseUpgrade() {
    override fun buildCommands() {
        addStringColumn("customer", "city")
        custom { con -> con.createQuery("""UPDATE "customer" SET "city" = 'Graz'""", false).executeUpdate() }
    }
}

/** Upgrade classes the manager must refuse, each under its own base name. */
object ZeroStep {
    class Upgrade001 : AbstractDatabaseUpgrade() {
        override val step = 0
        override fun buildCommands() {}
    }
}

object NoDefaultConstructor {
    class Upgrade001(val unused: Int) : AbstractDatabaseUpgrade() {
        override fun buildCommands() {}
    }
}
