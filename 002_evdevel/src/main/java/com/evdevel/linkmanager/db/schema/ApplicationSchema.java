package com.evdevel.linkmanager.db.schema;

import com.evdevel.awebrank.db.schema.AppDatabaseSchema;
import com.evdevel.db.schema.AbstractSchemaSource;
import com.evdevel.db.schema.SchemaSource;
import com.evdevel.db.schema.TableSpec;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * The tables of the link manager's application database. The framework's application storage
 * (ReportSettings) reads the same tables in both programs (preferences, users, projects, report
 * templates, schedulers, FTP profiles, address book ...), so they are taken from the framework's
 * application schema.
 */
public class ApplicationSchema extends AbstractSchemaSource {

	private ApplicationSchema(int version) {
		super(version);
	}

	/**
	 * The bundle is the program's message bundle; the application tables hold no labels, so
	 * nothing is read from it here (the project defaults take theirs from it).
	 */
	public static ApplicationSchema create(int version, ResourceBundle bundle) {
		return new ApplicationSchema(version);
	}

	/** Called from the init methods, which run in the constructor after the version is set. */
	private SchemaSource framework() {
		return AppDatabaseSchema.getInstance(getVersion());
	}

	@Override
	protected void initTables() {
		// Each call builds a new table map from the framework schema of the same version. Every
		// table is copied unchanged, so both programs' application databases keep one layout.
		tables = new Hashtable();
		SchemaSource source = framework();
		// A table put into the map before this loop under a framework name would be overwritten.
		for (Iterator it = source.getTableNames().iterator(); it.hasNext();) {
			String name = (String) it.next();
			tables.put(name, new TableSpec(source.getTableDefinition(name), source.getTableColumns(name),
					source.getTableReferencedColumns(name), source.getTableOptions(name), source.getTableExtras(name)));
		}
	}

	@Override
	protected void initTriggers() {
		// The framework's trigger definitions for the same version, matching the tables copied in
		// initTables.
		triggers = new Hashtable();
		SchemaSource source = framework();
		for (Iterator it = source.getTriggerNames().iterator(); it.hasNext();) {
			String name = (String) it.next();
			triggers.put(name, source.getTriggerDefinition(name));
		}
	}

	@Override
	protected void initIndexes() {
		// The framework's indexes for the same version, kept in step with its tables.
		indexes = new Hashtable();
		SchemaSource source = framework();
		for (Iterator it = source.getIndexNames().iterator(); it.hasNext();) {
			String name = (String) it.next();
			indexes.put(name, source.getIndexDefinition(name));
		}
	}
}
