package com.evdevel.linkmanager.filter;

/**
 * The text filter of a report view: its value and its kind flags. A filter of kind NEW replaces
 * the filter a view holds; any other only changes the held filter's value.
 */
public class ReportFilter {

	/**
	 * A bit flag. Kinds combine with |, and hasType is true when any bit is shared.
	 */
	public static final int NEW = 1;

	private String value;

	private final int types;

	/**
	 * A filter with no kind flags, so it only changes the value of the filter a view holds.
	 */
	public ReportFilter(String value) {
		this(value, 0);
	}

	public ReportFilter(String value, int types) {
		this.value = value;
		this.types = types;
	}

	public boolean hasType(int type) {
		return (types & type) != 0;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
