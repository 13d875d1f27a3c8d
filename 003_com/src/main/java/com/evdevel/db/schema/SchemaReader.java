/*
 * Compares the schema stored in a database, read from a HashtableResultSet whose values are looked
 * up by a category of "table", "trigger" or "index" and an object name, with the schema a
 * SchemaSource describes, and records the differences in a SchemaDiff. compareSchemas fills one
 * diff by running the table, trigger and index comparisons in turn. Names present on only one side
 * become added or deleted; for names on both sides the new definition is trimmed and compared as
 * text with the stored one. Differing tables are parsed and compared column by column, while
 * differing triggers and indexes are marked both deleted and added.
 */
package com.evdevel.db.schema;

import com.evdevel.resultset.HashtableResultSet;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

public class SchemaReader {
	private static final String DEFAULT_KEYWORD = "DEFAULT";
	private static SchemaReader instance = null;

	private SchemaReader() {

	}

	/**
	 * Created on first call; every method of this class is static, so the instance carries no
	 * state.
	 */
	public static SchemaReader getInstance() {
		if (instance == null)
			instance = new SchemaReader();

		return instance;
	}

	/**
	 * The strict flag is only stored in the returned diff; the three comparisons write to separate
	 * parts of it, so their order does not change the result.
	 */
	public static SchemaDiff compareSchemas(HashtableResultSet table, SchemaSource schemaSpec, boolean strict) {
		SchemaDiff diff = new SchemaDiff(strict);
		compareTables(table, schemaSpec, diff);
		compareTriggers(table, schemaSpec, diff);
		compareIndexes(table, schemaSpec, diff);
		return diff;
	}

	private static void compareTables(HashtableResultSet table, SchemaSource schemaSpec, SchemaDiff diff) {
		Set schemaTableSet = schemaSpec.getTableNames();



		Collection secondaryTableSet = table.GetSecondaryKeys("table");

		HashSet commonTableSet = new HashSet();
		if (secondaryTableSet != null)
			commonTableSet.addAll(secondaryTableSet);

		commonTableSet.retainAll(schemaTableSet);

		// updatezz addedTableSet
		HashSet addedTableSet = new HashSet();
		if (schemaSpec.getTableNames() != null)
			addedTableSet.addAll(schemaSpec.getTableNames());
		addedTableSet.removeAll(commonTableSet);// schema() - oldSchema()
		diff.setAddedTables(addedTableSet);

		// updatezz deletedTableSet
		HashSet deletedTableSet = new HashSet();
		if (secondaryTableSet != null)
			deletedTableSet.addAll(secondaryTableSet);
		deletedTableSet.removeAll(commonTableSet);// oldSchema() - schema()
		diff.setDeletedTables(deletedTableSet);

		// updatez changedTables
		Hashtable changedTables = new Hashtable();
		for (Iterator it = commonTableSet.iterator(); it.hasNext();) {
			String tableName = (String) it.next();
			String tableOldDefinition = (String) table.GetValue("table", tableName);
			String tableNewDefinition = schemaSpec.getTableDefinition(tableName);
			// Scans back to the last ')' and drops everything after it, so text trailing the
			// column list is ignored: "CREATE TABLE t (a INT) x=1" becomes "CREATE TABLE t (a
			// INT)". The stored definition is used as it is.
			int index = tableNewDefinition.length() - 1;
			for (; index >= 0; index--) {
				if (tableNewDefinition.charAt(index) == ')')
					break;
			}
			tableNewDefinition = tableNewDefinition.substring(0, index + 1);
			// Only definitions whose text differs are parsed; equal text skips the column work
			// entirely.
			if (!tableNewDefinition.equals(tableOldDefinition)) {
				Hashtable oldColumns = parseColumns(tableOldDefinition);
				Hashtable newColumns = parseColumns(tableNewDefinition);
				ColumnDiff cDiff = compareColumns(oldColumns, newColumns);
				// identify changed columns
				Set commonColumns = cDiff.getCommonColumns();
				// A column kept at the same name and position counts as changed when the text
				// after its name differs, for example "INT NOT NULL" against "INT".
				for (Iterator it1 = commonColumns.iterator(); it1.hasNext();) {
					SchemaVersion cKey = (SchemaVersion) it1.next();
					String v1 = (String) oldColumns.get(cKey);
					String v2 = (String) newColumns.get(cKey);
					if (!v1.equals(v2))
						cDiff.addChangedColumn(cKey);
				}
				// A table whose text differs while its columns all match, for instance only in
				// spacing around columns or in a PRIMARY KEY clause, is left out of changedTables.
				if ((cDiff.getAddedColumns().size() > 0) || cDiff.getDeletedColumns().size() > 0 || cDiff.getChangedColumns().size() > 0)
					changedTables.put(tableName, cDiff);
			}
		}
		diff.setChangedTables(changedTables);
	}

	private static void compareTriggers(HashtableResultSet table, SchemaSource schemaSpec, SchemaDiff diff) {
		Set schemaTriggerSet = schemaSpec.getTriggerNames();
		Collection secondaryTriggerSet = table.GetSecondaryKeys("trigger");
		HashSet triggerIntersection = null;
		if (secondaryTriggerSet != null)
			triggerIntersection = new HashSet(secondaryTriggerSet);
		else
			triggerIntersection = new HashSet();

		triggerIntersection.retainAll(schemaTriggerSet);

		// update addedTriggers
		HashSet addedTriggers = new HashSet();
		if (schemaSpec.getTriggerNames() != null)
			addedTriggers.addAll(schemaSpec.getTriggerNames());
		addedTriggers.removeAll(triggerIntersection);// schema() - oldSchema()

		// update deletedTriggers
		HashSet deletedTriggers = null;
		if (secondaryTriggerSet != null)
			deletedTriggers = new HashSet(secondaryTriggerSet);
		else
			deletedTriggers = new HashSet();
		deletedTriggers.removeAll(triggerIntersection);// oldSchema() - schema()

		// update changedTrigggers
		for (Iterator it = triggerIntersection.iterator(); it.hasNext();) {
			String triggerName = (String) it.next();
			String triggerOldDefinition = (String) table.GetValue("trigger", triggerName);
			String triggerNewDefinition = schemaSpec.getTriggerDefinition(triggerName);
			// Cuts the new text just before its last ';', dropping the semicolon and anything
			// after it, so "CREATE TRIGGER x ... END;" is compared as "CREATE TRIGGER x ... END".
			int index = triggerNewDefinition.length() - 1;
			for (; index >= 0; index--) {
				if (triggerNewDefinition.charAt(index) == ';')
					break;
			}
			triggerNewDefinition = triggerNewDefinition.substring(0, index);
			// A changed trigger is not reported separately; adding its name to both sets turns it
			// into a drop followed by a re-create.
			if (!triggerNewDefinition.equals(triggerOldDefinition)) {
				addedTriggers.add(triggerName);
				deletedTriggers.add(triggerName);
			}
		}
		diff.setAddedTriggers(addedTriggers);
		diff.setDeletedTriggers(deletedTriggers);

	}

	private static void compareIndexes(HashtableResultSet table, SchemaSource schemaSpec, SchemaDiff diff) {
		Set schemaIndexSet = schemaSpec.getIndexNames();
		Collection secondaryIndexSet = table.GetSecondaryKeys("index");
		HashSet indexIntersection = null;
		if (secondaryIndexSet != null) {
			indexIntersection = new HashSet(secondaryIndexSet);
			indexIntersection.retainAll(schemaIndexSet);
		} else
			indexIntersection = new HashSet();

		HashSet addedIndexes = new HashSet();
		if (schemaSpec.getIndexNames() != null)
			addedIndexes.addAll(schemaSpec.getIndexNames());
		addedIndexes.removeAll(indexIntersection);// schema() - oldSchema()

		HashSet deletedIndexes = null;
		if (secondaryIndexSet != null) {
			deletedIndexes = new HashSet(secondaryIndexSet);
			deletedIndexes.removeAll(indexIntersection);// oldSchema() -
			// schema()
		} else
			deletedIndexes = new HashSet();

		for (Iterator it = indexIntersection.iterator(); it.hasNext();) {
			String indexName = (String) it.next();
			String indexOldDefinition = (String) table.GetValue("index", indexName);
			String indexNewDefinition = schemaSpec.getIndexDefinition(indexName);
			// Same trimming as for triggers: the last ';' and everything after it are removed
			// before comparing.
			int index = indexNewDefinition.length() - 1;
			for (; index >= 0; index--) {
				if (indexNewDefinition.charAt(index) == ';')
					break;
			}
			indexNewDefinition = indexNewDefinition.substring(0, index);
			if (!indexNewDefinition.equals(indexOldDefinition)) {
				addedIndexes.add(indexName);
				deletedIndexes.add(indexName);
			}
		}
		diff.setAddedIndexes(addedIndexes);
		diff.setDeletedIndexes(deletedIndexes);
	}

	/**
	 * table1 is the old column map, table2 the new.
	 */
	private static ColumnDiff compareColumns(Hashtable table1, Hashtable table2) {
		// Keys from parseColumns pair a name with a position, so these set operations compare both
		// at once. Added columns get a ColumnValue parsed from their text; deleted and common
		// columns keep only their keys.
		ColumnDiff diff = new ColumnDiff();

		Set newColumnSet = table2.keySet();
		Set oldColumnSet = table1.keySet();

		// update commonColumns
		HashSet commonSet = new HashSet();
		if (newColumnSet != null)
			commonSet.addAll(newColumnSet);
		commonSet.retainAll(oldColumnSet);
		diff.setCommonColumns(commonSet);

		// update deletedColumns
		HashSet deletedSet = new HashSet();
		if (oldColumnSet != null)
			deletedSet.addAll(oldColumnSet);
		deletedSet.removeAll(commonSet);
		diff.setDeletedColumns(deletedSet);

		// update addedColumns
		HashSet addedSet = new HashSet();
		if (newColumnSet != null)
			addedSet.addAll(newColumnSet);
		addedSet.removeAll(commonSet);
		for (Iterator it = addedSet.iterator(); it.hasNext();) {
			SchemaVersion cKey = (SchemaVersion) it.next();
			String defVal = (String) table2.get(cKey);
			ColumnValue cDefVal = parseDefault(defVal);
			diff.addAddedColumn(cKey, cDefVal);
		}
		return diff;
	}

	/**
	 * Finds DEFAULT case-insensitively; hasDefault is set only when the keyword lies past the
	 * first character, while the value is read whenever it is found. A leading quote after the
	 * keyword makes the quote the delimiter, so "CHAR DEFAULT 'a b' NOT NULL" yields a b;
	 * otherwise the first space-separated word is taken, so "INT DEFAULT 0 NOT NULL" yields 0. A
	 * null definition gives no default and a null value.
	 */
	private static ColumnValue parseDefault(String definition) {
		ColumnValue cv = new ColumnValue();

		if (definition == null)
			return cv;
		int index = definition.toUpperCase().indexOf(DEFAULT_KEYWORD);
		cv.setHasDefault(index > 0);

		if (index > -1) {
			String value = definition.substring(index + DEFAULT_KEYWORD.length()).trim();

			String delimitator = " ";
			if (value.charAt(0) == '\'')
				delimitator = "'";

			StringTokenizer tokens = new StringTokenizer(value, delimitator);

			if (tokens.hasMoreElements())
				cv.setValue((String) tokens.nextElement());
		}
		return cv;
	}

	/**
	 * Maps SchemaVersion(name, position) to the rest of each column's text; positions count only real
	 * columns.
	 */
	private static Hashtable parseColumns(String definition) {
		Hashtable result = new Hashtable();
		if (definition == null)
			return result;

		// Takes the text between the first '(' and the last ')', so a closing parenthesis of the
		// final column stays inside the list.
		int index1 = definition.indexOf('(');
		int index2 = definition.lastIndexOf(')');
		String trimmedCommand = definition.substring(index1 + 1, index2);

		// Reluctant match removes each parenthesized group, e.g. "a INT, b
		// DECIMAL(5,2)" becomes "a INT, b DECIMAL".
		trimmedCommand = trimmedCommand.replaceAll("[(].*?[)]", "");

		// For "(id INT NOT NULL, name VARCHAR(20), PRIMARY KEY (id))", the stripped text "id INT
		// NOT NULL, name VARCHAR, PRIMARY KEY " gives id as (id, 0) with "INT NOT NULL" and name
		// as (name, 1) with "VARCHAR", and the PRIMARY KEY piece is skipped.
		StringTokenizer tokens = new StringTokenizer(trimmedCommand, ",");
		int counter = 0;
		while (tokens.hasMoreElements()) {
			String col = (String) tokens.nextElement();
			col = col.trim();

			String sCol = col.toLowerCase();
			if (sCol.startsWith("unique") || sCol.startsWith("primary key"))
				continue;
			index1 = col.indexOf(' ');

			// The column name is the text up to the first space; everything after that space is
			// the value compared by compareTables and read by parseDefault.
			String colName = col.substring(0, index1);

			SchemaVersion cKey = new SchemaVersion(colName, counter);
			result.put(cKey, col.substring(index1 + 1));
			counter++;
		}
		return result;
	}
}
