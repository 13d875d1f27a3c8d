/*
 * Composes two QueryFilter instances into one filter whose match result combines both child
 * results, so filters can be nested into trees.
 */
package com.evdevel.awebrank.project;

class CombinedQueryFilter extends QueryFilter {
	
	// 1 combines both filters with AND, 2 with OR
	private int			operator	= 0;
	private QueryFilter	left		= null;
	private QueryFilter	right		= null;
	
	public CombinedQueryFilter(QueryFilter left, QueryFilter right, int operator) {
		this.operator = operator;
		this.left = left;
		this.right = right;
	}
	
	/* (non-Javadoc)
	 * @see com.evdevel.awebrank.project.QueryFilter#matches(java.lang.String)
	 */
	@Override
	public boolean matches(String value) {
		if (operator == 1) {
			// && and || short-circuit, so the right filter is consulted only when the left does
			// not already decide.
			return left.matches(value) && right.matches(value); 
		}
		if (operator == 2) {
			return left.matches(value) || right. matches(value); 
		}
		// Any operator other than 1 or 2, including the field default 0, makes every value fail to
		// match.
		return false;
	}

}
