package com.evdevel.search;

/**
 * What a report view reads from a project's data: the data source and the update day. The
 * source's version changes with each change of its data, so a view sees when to read again.
 */
public class SearchCriteria {

	/**
	 * Data a view reads, with the version of its content.
	 */
	public interface Source {
		int getVersion();
	}

	private final Source source;

	private final int day;

	/**
	 * Both values are fixed here. A view that needs another day or source needs a new
	 * SearchCriteria.
	 */
	public SearchCriteria(Source source, int day) {
		this.source = source;
		this.day = day;
	}

	public Source getSource() {
		return source;
	}

	/**
	 * The julian day of the data.
	 */
	public int getDay() {
		return day;
	}
}
