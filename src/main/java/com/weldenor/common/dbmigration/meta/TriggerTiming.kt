/*
 * Lists when a Trigger runs relative to its event: before, after or instead of it.
 */
package com.weldenor.common.dbmigration.meta

enum class TriggerTiming {
    BEFORE, AFTER, INSTEAD_OF
}
