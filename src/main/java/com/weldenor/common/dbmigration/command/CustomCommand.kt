package com.weldenor.common.dbmigration.command

import org.sql2o.Connection

/**
 * Runs the block on the connection; the metamodel does not see what it does.
 */
data class CustomCommand(
    val cmdBlock: (Connection) -> Unit
) : Command()
