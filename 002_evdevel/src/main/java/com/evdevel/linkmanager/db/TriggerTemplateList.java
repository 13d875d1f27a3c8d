package com.evdevel.linkmanager.db;

import java.util.ArrayList;

/**
 * The trigger templates of a project (its TriggerTemplate table: the alerts an update checks),
 * as the trigger dialog edits them: each can be switched on or off or removed; the project then
 * stores the list back (Project.saveTriggerTemplates).
 */
public class TriggerTemplateList {

	/**
	 * Four parallel lists, where index i in each is the same template. add and remove must keep
	 * them the same length.
	 */
	private final ArrayList ids = new ArrayList();

	private final ArrayList names = new ArrayList();

	private final ArrayList descriptions = new ArrayList();

	private final ArrayList enabled = new ArrayList();

	private final ArrayList removedIds = new ArrayList();

	public void add(int id, String name, String description, boolean isEnabled) {
		ids.add(Integer.valueOf(id));
		names.add(name);
		descriptions.add(description);
		enabled.add(Boolean.valueOf(isEnabled));
	}

	public int size() {
		return ids.size();
	}

	public int getId(int i) {
		return ((Integer) ids.get(i)).intValue();
	}

	public String getName(int i) {
		return (String) names.get(i);
	}

	public String getDescription(int i) {
		return (String) descriptions.get(i);
	}

	public boolean isEnabled(int i) {
		return ((Boolean) enabled.get(i)).booleanValue();
	}

	public void setEnabled(int i, boolean isEnabled) {
		enabled.set(i, Boolean.valueOf(isEnabled));
	}

	/**
	 * ids.remove runs first, so an out-of-range index throws before any list changes. Later
	 * indexes shift down by one. The removed id is kept so saving can delete its row.
	 */
	public void remove(int i) {
		removedIds.add(ids.remove(i));
		names.remove(i);
		descriptions.remove(i);
		enabled.remove(i);
	}

	/**
	 * The ids of the templates removed since the list was read.
	 */
	public ArrayList getRemovedIds() {
		// A copy, in removal order.
		return new ArrayList(removedIds);
	}
}
