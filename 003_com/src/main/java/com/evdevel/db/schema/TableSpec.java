/*
 * Holds one table's definition text with its column, referenced-column, option and extra arrays.
 * The shorter constructors pass null for the options and extras they lack, and the arrays are
 * stored and returned as given, so changing an array after construction changes what the getters
 * return.
 */
package com.evdevel.db.schema;

public class TableSpec {

	private String definition;
	private String[] columns;
	private String[] referencedColumns;
	private String[] options;
	private String[] extras; 

	public TableSpec(String definition, String[] columns, String[] referencedColumns) {
		this(definition, columns, referencedColumns, null, null);
	}

	public TableSpec(String definition, String[] columns, String[] referencedColumns, String[] options) {
		this(definition, columns, referencedColumns, options, null);
	}

	public TableSpec(String definition, String[] columns, String[] referencedColumns, String[] options, String[] extras){
		this.definition = definition;
		this.columns = columns;
		this.referencedColumns = referencedColumns;
		this.options = options;
		this.extras = extras;
	}

	public String getDefinition() {
		return definition;
	}

	public String[] getColumns() {
		return columns;
	}

	public String[] getReferencedColumns() {
		return referencedColumns;
	}

	public String[] getOptions() {
		return options;
	}

	public String[] getExtras() {
		return extras;
	}
}
