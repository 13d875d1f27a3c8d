/*
 * Holds a list entry's fixed title, description and icon; each subclass decides through
 * isAvailable whether the entry can be used.
 */
package com.evdevel.ui;

import javax.swing.Icon;

public abstract class AbstractListItem {
	private String title;
	private String description;
	private Icon icon;
	
	public AbstractListItem(String title, String description, Icon icon) {
		this.title = title;
		this.description = description;
		this.icon = icon;
	}

	public abstract boolean isAvailable();

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
	
	public Icon getIcon() {
		return icon;
	}
	
}
