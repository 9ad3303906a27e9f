package com.weldenor.common.dbmigration.meta

/**
 * sql holds the keyword text; NO_ACTION has null, so callers must handle a missing keyword.
 */
enum class ReferentialAction(
    val sql: String?,
) {

    /**
     * No explicit action/on-clause.
     */
    NO_ACTION(null),

    /**
     * Prevents the primary key from being changed/deleted while it is referenced.
     */
    RESTRICT("RESTRICT"),

    /**
     * Deletes foreign key entries if primary key changes/is deleted.
     */
    CASCADE("CASCADE"),

    /**
     * Sets foreign key value to `NULL` if primary key changes/is deleted.
     */
    SET_NULL("SET NULL"),

    /**
     * Sets foreign key value to `DEFAULT` if primary key changes/is deleted.
     */
    SET_DEFAULT("SET DEFAULT"),

}
