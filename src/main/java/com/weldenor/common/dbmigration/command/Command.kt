package com.weldenor.common.dbmigration.command

/**
 * DSL commands captured during migration execution.
 */
sealed class Command
