/*
 * Declares what a schema description provides: its version, initial statements for a version,
 * names and definition strings of tables, triggers and indexes, and per-table column, option,
 * extra and referenced-column arrays. SchemaReader compares against it, and AbstractSchemaSource
 * answers each method from three name-keyed maps.
 */
package com.evdevel.db.schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public interface SchemaSource {
	public int getVersion();

	public String[] getInitStatements(int version);

	public String getDatabaseName();

	public ArrayList getTableDefinitions();

	public String getTableDefinition(String tableName);

	public String[] getTableOptions(String tableName);

	public String[] getTableExtras(String tableName);

	public Collection getIndexDefinitions();

	public String getIndexDefinition(String indexName);

	public Collection getTriggerDefinitions();

	public String getTriggerDefinition(String triggerName);

	public String[] getAllColumnNames();

	public Set getTableNames();

	public Set getTriggerNames();

	public Set getIndexNames();

	public String[] getTableReferencedColumns(String tableName);

	public String[] getTableColumns(String tableName);
}
