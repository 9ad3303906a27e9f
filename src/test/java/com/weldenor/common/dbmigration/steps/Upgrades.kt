/*
 * Test upgrades take their commands at run time: each StepUpgrade runs the block at its position
 * in the shared steps list, so a test sets steps before upgrading.
 */
package com.weldenor.common.dbmigration.steps

import com.weldenor.common.dbmigration.upgrade.AbstractDatabaseUpgrade

/** The commands of Upgrade00N come from the running test: the N-th of these blocks. */
var steps: List<AbstractDatabaseUpgrade.() -> Unit> = emptyList()

abstract class StepUpgrade(private val number: Int) : AbstractDatabaseUpgrade() {
    // Upgrade N runs index N-1; a list shorter than N makes this access throw
    // IndexOutOfBoundsException.
    override fun buildCommands() = steps[number - 1](this)
}

class Upgrade001 : StepUpgrade(1)
class Upgrade002 : StepUpgrade(2)
class Upgrade003 : StepUpgrade(3)
class Upgrade004 : StepUpgrade(4)
class Upgrade005 : StepUpgrade(5)
class Upgrade006 : StepUpgrade(6)
