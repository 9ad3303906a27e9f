package com.weldenor.common.dbmigration.check

/**
 * One difference found by [SchemaIntegrityChecker], described in [message].
 */
data class SchemaDiff(val message: String)
