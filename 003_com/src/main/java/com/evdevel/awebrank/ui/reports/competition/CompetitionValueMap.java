/*
 * Stores Long values in two levels: a map keyed by view id, whose per-view maps key values by a
 * query's GetID() or by a site integer. Both getters return -1 when the view, the key or the
 * stored value is missing, so -1 also means absent.
 */
package com.evdevel.awebrank.ui.reports.competition;

import com.evdevel.awebrank.searchengine.Query;

import java.util.HashMap;

public class CompetitionValueMap {
	
	private HashMap valuesByView = new HashMap();

	public void putQueryValue(Query query, Integer viewId, Long value) {
		ViewValues viewValues = (ViewValues) valuesByView.get(viewId);
		// The per-view map is made on first use and put back after every write, which is harmless
		// when it already exists.
		if (viewValues == null) {
			viewValues = new ViewValues();
		}
		
		viewValues.putQuery(query, value);
		valuesByView.put(viewId, viewValues);
	}
	
	public void putIntValue(Integer site, Integer viewId, Long value) {
		ViewValues viewValues = (ViewValues) valuesByView.get(viewId);
		if (viewValues == null) {
			viewValues = new ViewValues();
		}
		
		viewValues.putInt(site, value);
		valuesByView.put(viewId, viewValues);
	}
	
	public Long getQueryValue(Query query, Integer viewId) {
		ViewValues viewValues = (ViewValues) valuesByView.get(viewId);
		if (viewValues == null) {
			return -1L;
		}
		Long val = viewValues.getQuery(query);
		// e.g. a query never stored for view 2 reads as -1, the same result as a view never seen.
		return val == null ? -1L : val;
	}
	
	public Long getIntValue(Integer site, Integer viewId) {
		ViewValues viewValues = (ViewValues) valuesByView.get(viewId);
		if (viewValues == null) {
			return -1L;
		}
		Long val = viewValues.getInt(site);
		return val == null ? -1L : val;
	}
	
	private class ViewValues {
		private HashMap values = new HashMap();
		
		public void putQuery(Query query, Long value) {
			values.put(query.GetID(), value);
		}
		
		public void putInt(Integer id, Long value) {
			values.put(id.intValue(), value);
		}
		
		public Long getQuery(Query query) {
			return (Long) values.get(query.GetID());
		}
		
		public Long getInt(Integer id) {
			return (Long) values.get(id.intValue());
		}
	}
}
