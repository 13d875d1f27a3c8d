/*
 * Orders UITemplate objects by GetName ignoring case; compare throws ClassCastException for any
 * other type.
 */
package com.evdevel.ui;

import java.util.Comparator;

public class TemplateNameComparator implements Comparator {

	public TemplateNameComparator() {
	}

	public int compareByName(UITemplate o1, UITemplate o2) {
		return o1.GetName().compareToIgnoreCase(o2.GetName());
	}

	public int compare(Object o1, Object o2) {
		return compareByName((UITemplate) o1, (UITemplate) o2);
	}
}
