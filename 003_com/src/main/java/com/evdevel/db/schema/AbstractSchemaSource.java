/*
 * Serves a fixed schema description from three Hashtables that a subclass fills: tables maps each
 * table name to a TableSpec, while triggers and indexes map names straight to definition strings.
 * The constructor stores the version and then calls initTables, initTriggers and initIndexes in
 * that order, so the subclass builds its maps during construction. Name lookups return null for a
 * null or unknown name, and the set and collection getters return views of the maps rather than
 * copies.
 */
package com.evdevel.db.schema;

import com.evdevel.db.SqlQueries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public abstract class AbstractSchemaSource implements SchemaSource {

	/**
	 * Per instance, so each instance keeps the version passed to its own constructor.
	 */
	private int version = -1;

	/**
	 * Values are TableSpec objects; each table lookup casts to that type, so any other value fails
	 * with ClassCastException.
	 */
	protected Hashtable tables;

	/**
	 * Values are the trigger definition strings that SchemaReader compares against the stored
	 * ones.
	 */
	protected Hashtable triggers;

	protected Hashtable indexes;

	protected abstract void initTables();

	protected abstract void initTriggers();

	protected abstract void initIndexes();

	/**
	 * The init methods run here, before any subclass field initializers, so a subclass must assign
	 * the maps inside them; a field initializer would run afterwards and overwrite them.
	 */
	protected AbstractSchemaSource(int version) {
		this.version = version;
		initTables();
		initTriggers();
		initIndexes();
	}

	/**
	 * Returns null rather than an empty list when tables is unset, and lists definitions in
	 * Hashtable iteration order, not insertion order.
	 */
	public ArrayList getTableDefinitions() {
		Collection definitions = tables == null ? null : tables.values();
		if (definitions == null)
			return null;
		ArrayList tableDefinitions = new ArrayList();
		for (Iterator it = definitions.iterator(); it.hasNext();) {
			TableSpec spec = (TableSpec) it.next();
			tableDefinitions.add(spec.getDefinition());
		}
		return tableDefinitions;
	}

	public Collection getTriggerDefinitions() {
		return triggers.values();
	}

	public Collection getIndexDefinitions() {
		return indexes.values();
	}

	/**
	 * Builds its result from each table's options array, skipping null specs and null arrays;
	 * options {a} and {b,c} give three entries.
	 */
	public String[] getAllColumnNames() {
		Collection definitions = tables == null ? null : tables.values();
		if (definitions == null)
			return null;
		ArrayList columnNames = new ArrayList();
		for (Iterator it = definitions.iterator(); it.hasNext();) {
			TableSpec spec = (TableSpec) it.next();
			if (spec == null)
				continue;
			String[] options = spec.getOptions();
			if (options != null) {
				for (int i = 0; i < options.length; i++) {
					columnNames.add(options[i]);
				}
			}
		}
		return (String[]) columnNames.toArray(new String[columnNames.size()]);
	}

	public String getTableDefinition(String tableName) {
		if (tableName == null)
			return null;
		TableSpec tabSpec = (TableSpec) tables.get(tableName);
		return tabSpec == null ? null : tabSpec.getDefinition();
	}

	public String getIndexDefinition(String indexName) {
		return indexName == null ? null : (String) indexes.get(indexName);
	}

	public String getTriggerDefinition(String triggerName) {
		return triggerName == null ? null : (String) triggers.get(triggerName);
	}

	/**
	 * Returns the live key set, so removing a name here also removes that table from the map.
	 */
	public Set getTableNames() {
		return tables.keySet();
	}

	public Set getTriggerNames() {
		return triggers.keySet();
	}

	public Set getIndexNames() {
		return indexes.keySet();
	}

	public String[] getTableReferencedColumns(String tableName) {
		if (tableName == null)
			return null;
		TableSpec tabSpec = (TableSpec) tables.get(tableName);
		return tabSpec == null ? null : tabSpec.getReferencedColumns();
	}

	public String[] getTableColumns(String tableName) {
		if (tableName == null)
			return null;
		TableSpec tabSpec = (TableSpec) tables.get(tableName);
		return tabSpec == null ? null : tabSpec.getColumns();
	}

	public String[] getTableOptions(String tableName) {
		if (tableName == null)
			return null;
		TableSpec tabSpec = (TableSpec) tables.get(tableName);
		return tabSpec == null ? null : tabSpec.getOptions();
	}

	public String[] getTableExtras(String tableName) {
		if (tableName == null)
			return null;
		TableSpec tabSpec = (TableSpec) tables.get(tableName);
		return tabSpec == null ? null : tabSpec.getExtras();  
	}

	/**
	 * Uses the version argument, not the stored field; the delete statement comes first, then the
	 * insert.
	 */
	public String[] getInitStatements(int version) {
		return new String[] { SqlQueries.deleteVersionInfo(), SqlQueries.insertVersionInfo(version) };
	}

	public String getDatabaseName() {
		return SqlQueries.selectVersionInfo();
	}

	public int getVersion() {
		return version;
	}
}
