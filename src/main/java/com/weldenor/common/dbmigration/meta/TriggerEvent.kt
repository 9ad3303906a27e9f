/*
 * Lists the row operations, insert, update or delete, that can fire a Trigger.
 */
package com.weldenor.common.dbmigration.meta

enum class TriggerEvent {
    INSERT, UPDATE, DELETE
}
