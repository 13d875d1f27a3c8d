/*
 * Base for date items that carry a key, a label and a selected flag. Items built with AUTO_ID also
 * get a sequential instance id and are stored in a static table, so findById can return them.
 */
package com.evdevel.awebrank.dates;

import com.evdevel.util.IntHashTable;

public class IdentifiedItem {

	private static IntHashTable instancesById;
	protected int key = NONE;
	private boolean selected;
	private int instanceId = NONE;
	protected String label;
	/**
	 * Shared by all instances; ids start at 0 and rise by one for each AUTO_ID item.
	 */
	private static int nextId = 0;

	public static final int NONE = -1;
	public static final int AUTO_ID = -2;
	
	public IdentifiedItem(int key) {
		this.key = key;
		// Any other key, NONE included, leaves instanceId at NONE and the item out of the table.
		if (this.key == AUTO_ID) {
			if (instancesById == null)
				instancesById = new IntHashTable();
			instanceId = allocateId();
			instancesById.put(instanceId, this);
		}
	}
	
	public static IdentifiedItem findById(int id) {
		// Returns null until the first AUTO_ID item creates the table.
		if (instancesById == null) return null;
		return (IdentifiedItem) instancesById.get(id);
	}
	
	public int getInstanceId() {
		return instanceId;
	}
	
	public void setSelected(boolean selected) {this.selected = selected;}
	
	public boolean isSelected() {return selected;}

	public int getKey() {
		return key;
	}
	
	public void setKey(int key) {
		this.key = key;
	}
	
	public void setLabel(String label) { this.label = label; }
	
	public String getLabel() {
		return label;
	}
	
	private static int allocateId() {
		return nextId++;
	}
}
