/*
 * Holds the outcome of comparing a stored schema with a SchemaSource, as filled by
 * SchemaReader.compareSchemas: name sets for added and deleted tables, triggers and indexes, plus
 * a map from each changed table name to its ColumnDiff. A trigger or index whose definition
 * differs is put in both its added and its deleted set, so a changed object appears as a drop plus
 * a create. Callers use the has*Changes methods to see which kinds of object need work, and the
 * setters replace whole collections rather than merging into them.
 */
package com.evdevel.db.schema;

import java.util.HashSet;
import java.util.Hashtable;

public class SchemaDiff {
	
	private HashSet deletedTables = new HashSet();
	private HashSet addedTables = new HashSet();
	/**
	 * Maps table name to ColumnDiff; only tables present on both sides with at least one added,
	 * deleted or changed column are put here.
	 */
	private Hashtable changedTables = new Hashtable();

	private HashSet deletedTriggers = new HashSet();
	private HashSet addedTriggers = new HashSet();

	private HashSet deletedIndexes = new HashSet();
	private HashSet addedIndexes = new HashSet();
	/**
	 * Stored by the constructor and compared by equals, but not read by any other method here.
	 */
	private boolean strict;
	
	public SchemaDiff (boolean strict) 
	{
		this.strict = strict;
	}
	
	public boolean isStrict()
	{
		return strict;
	}
	
	public Hashtable getChangedTables() {
		return changedTables;
	}
	/**
	 * @param changedTables The changedTables to set.
	 */
	public void setChangedTables(Hashtable changedTables) {
		this.changedTables = changedTables;
	}
	public HashSet getDeletedIndexes() {
		return deletedIndexes;
	}
	/**
	 * @param deletedIndexes The deletedIndexes to set.
	 */
	public void setDeletedIndexes(HashSet deletedIndexes) {
		this.deletedIndexes = deletedIndexes;
	}
	public HashSet getDeletedTables() {
		return deletedTables;
	}
	/**
	 * @param deletedTables The deletedTables to set.
	 */
	public void setDeletedTables(HashSet deletedTables) {
		this.deletedTables = deletedTables;
	}
	public HashSet getDeletedTriggers() {
		return deletedTriggers;
	}
	/**
	 * @param deletedTriggers The deletedTriggers to set.
	 */
	public void setDeletedTriggers(HashSet deletedTriggers) {
		this.deletedTriggers = deletedTriggers;
	}
	public HashSet getAddedIndexes() {
		return addedIndexes;
	}
	/**
	 * @param addedIndexes The addedIndexes to set.
	 */
	public void setAddedIndexes(HashSet addedIndexes) {
		this.addedIndexes = addedIndexes;
	}
	public HashSet getAddedTables() {
		return addedTables;
	}
	/**
	 * @param addedTables The addedTables to set.
	 */
	public void setAddedTables(HashSet addedTables) {
		this.addedTables = addedTables;
	}
	public HashSet getAddedTriggers() {
		return addedTriggers;
	}
	/**
	 * @param addedTriggers The addedTriggers to set.
	 */
	public void setAddedTriggers(HashSet addedTriggers) {
		this.addedTriggers = addedTriggers;
	}
	
	/**
	 * Each has* method calls size() on its fields, so the setters must not be given null; tables
	 * count as changed when any of the three table collections is non-empty.
	 */
	public boolean hasTableChanges()
	{
		if (deletedTables.size() > 0 || addedTables.size() > 0 || changedTables.size() > 0) return true;
		return false;
	}
	
	public boolean hasTriggerChanges()
	{
		if (deletedTriggers.size() > 0 || addedTriggers.size() > 0) return true;
		return false;
	}
	
	public boolean hasIndexChanges()
	{
		if (deletedIndexes.size() > 0 || addedIndexes.size() > 0) return true;
		return false;
	}
	/**
	 * All seven collections and the strict flag must match; collection equality goes by contents,
	 * so two diffs built separately from the same inputs are equal.
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof SchemaDiff)) return false;
		SchemaDiff diff = (SchemaDiff) obj;
		if (!deletedTables.equals(diff.deletedTables)) return false;
		if (!addedTables.equals(diff.addedTables)) return false;
		if (!changedTables.equals(diff.changedTables)) return false;
		if (!deletedTriggers.equals(diff.deletedTriggers)) return false;
		if (!addedTriggers.equals(diff.addedTriggers)) return false;
		if (!deletedIndexes.equals(diff.deletedIndexes)) return false;
		if (!addedIndexes.equals(diff.addedIndexes)) return false;
		if (strict != diff.strict) return false;
		return true;
	}
	
	/**
	 * An empty or null collection prints only its label, so a diff with no changes yields seven
	 * labels with nothing after them.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("\nDeleted tables : ");
		sb.append ((deletedTables == null || deletedTables.size() <= 0) ? "" : deletedTables.toString());
		sb.append("\nAdded tables : ");
		sb.append (addedTables == null || addedTables.size() <= 0 ? "" : addedTables.toString());
		sb.append("\nChanged tables : ");
		sb.append (changedTables == null || changedTables.size() <= 0 ? "" : changedTables.toString());
		sb.append("\nDeleted triggers : ");
		sb.append (deletedTriggers == null || deletedTriggers.size() <= 0 ? "" : deletedTriggers.toString());
		sb.append("\nAdded triggers : ");
		sb.append (addedTriggers == null || addedTriggers.size() <= 0 ? "" : addedTriggers.toString());
		sb.append("\nDeleted indexes : ");
		sb.append (deletedIndexes == null || deletedIndexes.size() <= 0 ? "" : deletedIndexes.toString());
		sb.append("\nAdded indexes : ");
		sb.append (addedIndexes == null || addedIndexes.size() <= 0 ? "" : addedIndexes.toString());
		
		return sb.toString();
		
	}
}
