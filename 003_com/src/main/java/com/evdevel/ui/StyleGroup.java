package com.evdevel.ui;

import java.util.Vector;

/**
 * A named group of quick-launch items (AbstractListItem objects), shown under its name.
 */
public class StyleGroup {

	private String name;

	/**
	 * Items keep the order in which they were added.
	 */
	private Vector styles = new Vector();

	public StyleGroup(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addStyle(AbstractListItem item) {
		styles.add(item);
	}

	public Vector getStyles() {
		// Returns the group's own Vector, not a copy; changing it changes the group.
		return styles;
	}
}
