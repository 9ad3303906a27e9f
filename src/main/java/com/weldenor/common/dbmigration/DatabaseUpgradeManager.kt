package com.weldenor.common.dbmigration

import com.weldenor.common.dbmigration.check.SchemaDiff
import com.weldenor.common.dbmigration.check.SchemaIntegrityChecker
import com.weldenor.common.dbmigration.dialect.DialectRegistry
import com.weldenor.common.dbmigration.dialect.MetaModelDialect
import com.weldenor.common.dbmigration.dialect.SqlDatabaseDialect
import com.weldenor.common.dbmigration.dialect.TypeRegistry
import com.weldenor.common.dbmigration.meta.Database
import com.weldenor.common.dbmigration.migration.DEFAULT_VERSION_TABLE_NAME
import com.weldenor.common.dbmigration.migration.fetchCurrentDatabaseVersion
import com.weldenor.common.dbmigration.migration.findDatabaseDialect
import com.weldenor.common.dbmigration.migration.updateDbVersionTable
import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade

import io.github.oshai.kotlinlogging.KotlinLogging

import javax.sql.DataSource

import org.sql2o.Sql2o

import kotlin.reflect.full.createInstance

private val logger = KotlinLogging.logger {}

/**
 * Migriert eine Datenbank auf die Zielversion [targetDatabaseVersion].
 *
 * Der Manager lädt die Upgrade-Klassen mit dem Namen
 * `{upgradeBasePackage}Upgrade<XXX>` (dreistellig mit führenden Nullen,
 * z.B. `Upgrade007`), beginnend bei 1. Die nächste Nummer ergibt sich aus
 * dem `step` des jeweiligen Upgrades; es wird so lange geladen, bis die
 * Nummer [targetDatabaseVersion] übersteigt.
 *
 * Es wird kein Classpath-Scanning durchgeführt.
 *
 * ### Verhalten
 *   - Die Datenbank-Version wird in der Tabelle [versionTableName] geführt.
 *   - Aktuelle Datenbankversion > [targetDatabaseVersion]:
 *     `IllegalArgumentException` mit lesbarer Fehlermeldung.
 *   - Bereits angewendete Upgrades werden nur auf das Meta-Modell
 *     ([com.weldenor.common.dbmigration.meta.Database]) aufgespielt, nicht auf
 *     die echte Datenbank.
 *   - Fehlende Upgrades werden in aufsteigender Versionsnummer ausgeführt,
 *     jedes in einer eigenen Transaktion (commit nach jedem Upgrade,
 *     rollback bei Fehler).
 */
class DatabaseUpgradeManager(
  val upgradeBasePackage: String,
  val targetDatabaseVersion: Int,
  val typeRegistry: TypeRegistry = TypeRegistry(),
  val dialectRegistry: DialectRegistry = DialectRegistry.default(),
  val versionTableName: String = DEFAULT_VERSION_TABLE_NAME,
  val versionTableSchemaName: String? = null,
  val baselineVersion: Int = 0,
) {
  init {
    require(baselineVersion >= 0) {
      "baselineVersion = $baselineVersion ist ungültig " +
        "(erlaubt sind Werte >= 0; 0 schaltet die Baseline ab)."
    }
    require(baselineVersion <= targetDatabaseVersion) {
      "baselineVersion = $baselineVersion liegt über der Zielversion " +
        "(targetDatabaseVersion = $targetDatabaseVersion)."
    }
  }

  fun updateDatabase(dataSource: DataSource) {
    Sql2o(dataSource).open().use { con ->
      val databaseDialect: SqlDatabaseDialect = findDatabaseDialect(dataSource, typeRegistry, dialectRegistry)

      databaseDialect.initializeConnection(con)
      // Without this, every statement would commit by itself and the rollback per upgrade would
      // have nothing to undo.
      con.jdbcConnection.autoCommit = false

      val currentVersion = try {
        val v = fetchCurrentDatabaseVersion(
          con,
          versionTableName = versionTableName,
          schemaName = versionTableSchemaName,
          dialect = databaseDialect,
          baselineVersion = baselineVersion,
        )
        // The version read is committed on its own, so the upgrade transactions that follow start
        // clean.
        con.commit(false)
        v
      } catch (e: Exception) {
        con.rollback(false)
        throw e
      }

      require(currentVersion <= targetDatabaseVersion) {
        "Aktuelle Datenbank (version = $currentVersion) ist neuer als die Anwendung " +
          "(APPLICATION_DB_VERSION = $targetDatabaseVersion)."
      }

      logger.info { "Aktuelle Datenbankversion = $currentVersion" }
      logger.info { "Ziel-Datenbankversion = $targetDatabaseVersion" }

      val availableUpgrades = collectAvailableUpgrades()

      // Both maps keep the ascending insertion order of the collected map, so replay and execution
      // run from low to high.
      val missingUpgrades = availableUpgrades.filterKeys { it > currentVersion }
      val executedUpgrades = availableUpgrades.filterKeys { it <= currentVersion }

      // Commands are built once per upgrade instance and looked up later by that same instance.
      val mapUpgradeToCommands = availableUpgrades.values.associateWith { upgrade ->
        upgrade.buildCommands()
        upgrade.commands
      }

      // Trockendurchfahrt für alle bereits applizierten Upgrades, um die Meta-Model-Ebene aufzubauen.
      // Wir brauchen die Meta-Modell-Ebene als Quelle um die Upgrades zu generieren
      val meta = Database(databaseDialect)
      val metaModelDialect = MetaModelDialect(databaseDialect)

      // Applied upgrades touch only the metamodel, so it matches the current schema before the
      // missing upgrades build on it.
      for ((_, upgrade) in executedUpgrades) {
        logger.debug { "Replaying ${upgrade::class.simpleName}" }
        val commands = mapUpgradeToCommands.getValue(upgrade)
        for (command in commands)
          metaModelDialect.execute(con, meta, command)
      }

      // Jedes fehlende Upgrade in einer eigenen Transaktion
      missingUpgrades.forEach { (version, upgrade) ->
        val commands = mapUpgradeToCommands.getValue(upgrade)
        logger.info { "Executing ${upgrade::class.simpleName}" }
        try {
          for (command in commands) {
            databaseDialect.execute(con, meta, command)
            metaModelDialect.execute(con, meta, command)
          }
          updateDbVersionTable(
            con,
            version,
            versionTableName = versionTableName,
            schemaName = versionTableSchemaName
          )
          // The check runs before commit, so if it fails, the schema changes and the new version
          // row roll back together.
          databaseDialect.verifyUpgradeIntegrity(con)
          con.commit(false)
        } catch (e: Exception) {
          con.rollback(false)
          throw IllegalStateException("Upgrade ${upgrade::class.simpleName} fehlgeschlagen", e)
        }
      }
    }
  }

  /**
   * Vergleicht die Realität mit dem vom Manager gebuildeten Meta-Modell
   * und liefert eine Liste der gefundenen Abweichungen. Für Abweichungen wird kein Fehler geworfen.
   */
  fun checkSchemaIntegrity(dataSource: DataSource): List<SchemaDiff> {
    val databaseDialect: SqlDatabaseDialect = findDatabaseDialect(dataSource, typeRegistry, dialectRegistry)

    return Sql2o(dataSource).open().use { con ->
      val meta = Database(databaseDialect)
      val metaModelDialect = MetaModelDialect(databaseDialect)

      // Replay all the Upgrades to build the logical metamodel.
      for (upgrade in collectAvailableUpgrades().values) {
        // Every upgrade up to the target is replayed, whatever the database version, so a database
        // that lags behind reports differences.
        upgrade.buildCommands()
        for (command in upgrade.commands) {
          metaModelDialect.execute(con, meta, command)
        }
      }

      val checker = SchemaIntegrityChecker("Metamodell", "Datenbank")
      val source = SchemaIntegrityChecker.wrap(meta, databaseDialect)
      // The version table is left out because no upgrade creates it in the metamodel.
      val target = SchemaIntegrityChecker.wrap(con.jdbcConnection.metaData, databaseDialect, setOf(versionTableName))
      checker.checkIntegrity(source, target)
    }
  }

  internal fun collectAvailableUpgrades(): Map<Int, AbstractDatabaseUpgrade> {
    val upgrades = mutableMapOf<Int, AbstractDatabaseUpgrade>()
    // The bound is checked before each pass, so target version 0 loads no upgrade.
    var upgradeNumber = 1
    while (upgradeNumber <= targetDatabaseVersion) {
      val upgradeClassName = buildUpgradeClassName(upgradeNumber)
      val upgrade = try {
        val clazz = Class.forName(upgradeClassName)
        clazz.kotlin.createInstance() as AbstractDatabaseUpgrade
      } catch (e: ClassNotFoundException) {
        throw IllegalStateException(
          "Upgrade-Klasse $upgradeClassName nicht gefunden " +
            "(erwartet für Zielversion $targetDatabaseVersion).",
          e,
        )
      } catch (e: Exception) {
        throw IllegalStateException(
          "Upgrade-Klasse $upgradeClassName konnte nicht instanziiert werden — " +
            "Upgrade-Klassen müssen einen parameterlosen Konstruktor haben.",
          e,
        )
      }
      // A step of 0 or less would leave the number where it is or move it back, so the loop would
      // never pass the target.
      require(upgrade.step > 0) {
        "Upgrade $upgradeClassName liefert step=${upgrade.step}. " +
          "Erlaubt sind nur Werte > 0 (sonst Endlosschleife)."
      }
      upgrades[upgradeNumber] = upgrade
      // Keys are the numbers the loader lands on. With target 5, Upgrade001 with step 2 leads to
      // Upgrade003, and its step 3 ends the loop at 6, giving keys 1 and 3.
      upgradeNumber += upgrade.step
    }
    return upgrades
  }

  /**
   * The base package is concatenated as given, so it must end with a dot. Numbers above 999 keep
   * all their digits, so 1234 becomes Upgrade1234.
   */
  private fun buildUpgradeClassName(upgradeNumber: Int): String =
    "${upgradeBasePackage}Upgrade${upgradeNumber.toString().padStart(3, '0')}"
}
