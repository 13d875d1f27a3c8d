/*
 * A quick-action category whose expanded flag lives in application storage instead of a field, so
 * every instance with the same name reads and writes the same flag.
 */
package com.evdevel.awebrank.ui.reports.inputpanels;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.StyleGroup;

public class ExpandableCategory extends StyleGroup {

	private String storageKey;
	
	/**
	 * Categories with no stored value count as expanded.
	 */
	private static final boolean defaultExpanded = true;
	
	public ExpandableCategory(String name) {
		super(name);
		// For example, the name "Reports" gives the key "QuickActionsExpandedReports".
		storageKey = "QuickActionsExpanded" + name;
	}
	
	public boolean isExpanded() {
		return AbstractApplication.GetApplicationStorage().getBoolean(storageKey, defaultExpanded);
	}
	
	public void setExpanded(boolean expanded) {
		AbstractApplication.GetApplicationStorage().setBoolean(storageKey, expanded);
	}
}
