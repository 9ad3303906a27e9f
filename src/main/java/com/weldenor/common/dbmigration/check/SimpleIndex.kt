/*
 * Read-only index record holding an optional name and its column names in list order.
 */
package com.weldenor.common.dbmigration.check

class SimpleIndex(
    override val indexName: String?,
    override val columnNames: List<String>,
) : IIndex
