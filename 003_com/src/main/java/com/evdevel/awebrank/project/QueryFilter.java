/*
 * Wraps a single QueryFilterItem and delegates matching of a string to it.
 */
package com.evdevel.awebrank.project;

class QueryFilter {
	
	private QueryFilterItem	filter	= null;
	
	protected QueryFilter() {
	}
	
	public QueryFilter(QueryFilterItem item) {
		filter = item;
	}
	
	public boolean matches(String value) {
		return filter.Matches(value);
	}
	
}
