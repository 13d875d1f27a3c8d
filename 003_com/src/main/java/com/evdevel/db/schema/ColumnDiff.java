package com.evdevel.db.schema;

import java.util.HashSet;
import java.util.Hashtable;

/**
 * Column-level diff for one table; keys are SchemaVersion, which includes the column's position, so a
 * moved column counts as deleted plus added.
 */
public class ColumnDiff {

	private HashSet deletedColumns = new HashSet(); 
	/**
	 * Values are ColumnValue parsed from the new definition's DEFAULT clause.
	 */
	private Hashtable addedColumns = new Hashtable(); // SchemaVersion -> defaultValue
	private HashSet commonColumns = new HashSet(); 
	private HashSet changedColumns = new HashSet(); // SchemaVersion
	
	public HashSet getCommonColumns() {
		return commonColumns;
	}
	/**
	 * @param commonColumns The commonColumns to set.
	 */
	public void setCommonColumns(HashSet commonColumns) {
		this.commonColumns = commonColumns;
	}
	public HashSet getChangedColumns() {
		return changedColumns;
	}
	/**
	 * @param changedColumns The changedColumns to set.
	 */
	public void setChangedColumns(HashSet changedColumns) {
		this.changedColumns = changedColumns;
	}
	public void addChangedColumn(SchemaVersion column)
	{
		// Null keys are ignored silently.
		if (column != null)
			changedColumns.add(column);
	}
	public HashSet getDeletedColumns() {
		return deletedColumns;
	}
	/**
	 * @param deletedColumns The deletedColumns to set.
	 */
	public void setDeletedColumns(HashSet deletedColumns) {
		this.deletedColumns = deletedColumns;
	}
	public Hashtable getAddedColumns() {
		return addedColumns;
	}
	/**
	 * @param addedColumns The addedColumns to set.
	 */
	public void setAddedColumns(Hashtable addedColumns) {
		this.addedColumns = addedColumns;
	}
	public void addAddedColumn(SchemaVersion key, ColumnValue value)
	{
		// Both key and value must be non-null or nothing is stored.
		if (key != null && value != null)
			addedColumns.put(key,value);
	}
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// Tab precedes the newline, so each label starts a fresh line.
		sb.append("\t\nDeleted columns : ");
		sb.append(deletedColumns!=null && deletedColumns.size() > 0 ? deletedColumns.toString() : "");
		sb.append("\t\nAdded columns : ");
		sb.append(addedColumns!=null && addedColumns.size() > 0 ? addedColumns.toString() : "");
		sb.append("\t\nCommon columns : ");
		sb.append(commonColumns!=null && commonColumns.size() > 0 ? commonColumns.toString() : "");
		sb.append("\t\nChanged columns : ");
		sb.append(changedColumns!=null && changedColumns.size() > 0 ? changedColumns.toString() : "");
		sb.append("\n");
		return sb.toString();
	}
}
