/*
 * Builds the check package's simple schema tree from the meta-model Database, passing every
 * schema, table, column and constraint name through the dialect's naming methods and turning each
 * column datatype into a JDBC type code through the dialect. The tree is built once, at
 * construction, and exposed through ISchemaSource. Each table gets its columns, an optional
 * primary key, its foreign keys and one index list. That list merges the declared indexes with the
 * indexes the dialect reports for constraints.
 */
package com.weldenor.common.dbmigration.check

import com.weldenor.common.dbmigration.dialect.AbstractDatabaseDialect
import com.weldenor.common.dbmigration.meta.Database

internal class MetaModelSchemaSource(database: Database, dialect: AbstractDatabaseDialect) : ISchemaSource {
    /**
     * This is an initializer, not a getter, so the dialect is called only during construction and
     * later reads return the same list.
     */
    override val schemas: List<ISchema>
        = database.schemas.map { schema ->
            val schemaName = dialect.nameSchema(schema.schemaName)
            SimpleSchema(
                schemaName = schemaName,
                tables = schema.tables.map { table ->
                    val tableName = dialect.nameTable(table.tableName)
                    // Each column keeps its notNull flag unchanged and takes its name and JDBC
                    // type code from the dialect.
                    val columns = table.columns.map {
                        SimpleColumn(
                            dialect.nameColumn(it),
                            dialect.mapToJdbcType(it.datatype),
                            it.notNull
                        )
                    }
                    // This is null when the table declares no primary key, and the resulting table
                    // then has none.
                    val primaryKey = table.primaryKey?.let {
                        SimplePrimaryKey(
                            primaryKeyName = dialect.namePrimaryKey(it.primaryKeyName),
                            columnNames = it.columns.map(dialect::nameColumn)
                        )
                    }
                    // Both sides of each local-to-referenced pair are renamed, and the referenced
                    // table itself is not recorded here.
                    val foreignKeys = table.foreignKeys.map { fk ->
                        SimpleForeignKey(
                            foreignKeyName = dialect.nameForeignKey(fk.foreignKeyName),
                            columnMappings = fk.columnMappings.map { (localCol, referencedCol) ->
                                dialect.nameColumn(localCol) to dialect.nameColumn(referencedCol)
                            }
                        )
                    }
                    // Entries come in this order: declared indexes, then at most one primary key
                    // index, then unique key indexes, then foreign key indexes.
                    val indexes = buildList<IIndex> {
                        table.indexes.forEach { index ->
                            add(SimpleIndex(
                                indexName = dialect.nameIndex(index.indexName),
                                columnNames = index.columns.map(dialect::nameColumn)
                            ))
                        }
                        // Constraints for which the dialect reports a metadata index also appear as indexes
                        table.primaryKey?.let { primaryKey ->
                            dialect.metadataIndexNameForPrimaryKey(dialect.namePrimaryKey(primaryKey.primaryKeyName))?.let { metadataIndexName ->
                                add(SimpleIndex(
                                    indexName = metadataIndexName,
                                    columnNames = primaryKey.columns.map(dialect::nameColumn)
                                ))
                            }
                        }
                        // SimpleTable has no field for unique keys, so they appear only here, and
                        // only when the dialect returns a metadata index name for them.
                        table.uniqueKeys.forEach { uniqueKey ->
                            dialect.metadataIndexNameForUniqueKey(dialect.nameUniqueKey(uniqueKey.uniqueKeyName))?.let { metadataIndexName ->
                                add(SimpleIndex(
                                    indexName = metadataIndexName,
                                    columnNames = uniqueKey.columns.map(dialect::nameColumn)
                                ))
                            }
                        }
                        // The lookup uses the dialect-named constraint, not the raw name, and only
                        // the local columns (the map keys) form the index, so a null name adds no
                        // entry.
                        table.foreignKeys.forEach { foreignKey ->
                            dialect.metadataIndexNameForForeignKey(dialect.nameForeignKey(foreignKey.foreignKeyName))?.let { metadataIndexName ->
                                add(SimpleIndex(
                                    indexName = metadataIndexName,
                                    columnNames = foreignKey.columnMappings.keys.map(dialect::nameColumn)
                                ))
                            }
                        }
                    }
                    SimpleTable(
                        tableName = tableName,
                        columns = columns,
                        primaryKey = primaryKey,
                        foreignKeys = foreignKeys,
                        indexes = indexes
                    )
                }
            )
        }
}
