package com.evdevel.awebrank.project;

import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.marker.Tagged;

import java.util.ArrayList;

/**
 * One page of results for a query, beginning at start and holding count entries; the list is kept
 * as given, not copied.
 */
public class QueryPage implements Tagged {
	
	private Query	query		= null;
	private int		start		= 0;
	private int		count		= 0;
	private ArrayList results	= null;
	
	public QueryPage(Query query, int start, int count, ArrayList elements) {
		this.query = query;
		this.start = start;
		this.count = count;
		this.results = elements;
	}
	
	/**
	 * @return Returns the results.
	 */
	public ArrayList getResults() {
		return results;
	}
	/**
	 * @return Returns the count.
	 */
	public int getCount() {
		return count;
	}
	/**
	 * @return Returns the start.
	 */
	public int getStart() {
		return start;
	}
	/**
	 * @return Returns the query.
	 */
	public Query getQuery() {
		return query;
	}
}
