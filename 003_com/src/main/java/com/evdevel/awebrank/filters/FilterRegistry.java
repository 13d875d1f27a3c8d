/*
 * Resolves integer filter ids to Filter objects and holds the lookup tables that turn criteria,
 * operation and logic codes into resource keys. Ids below SIMPLE_FILTER_LIMIT name built-in
 * filters, which are built once into filtersById on first use. Higher ids are user filters read
 * from a FilterResultSet, and only when LicenseManager.isEnterpriseOrServer() holds. Two cached id
 * lists are kept in static fields: the named user filters sorted by name, and the defaults
 * followed by those user filters. resetCombosKeepSelection clears both caches before every
 * registered FilterCombo is told to rebuild its items.
 */
package com.evdevel.awebrank.filters;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.AwebrankApplication;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.db.FilterResultSet;
import com.evdevel.awebrank.ui.FilterCombo;
import com.evdevel.util.LocalizedStrings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

public class FilterRegistry 
{
	/**
	 * Combos added by registerCombo. The list is created on the first registration and never
	 * cleared, so every combo stays in it and is reset on each resetCombosKeepSelection call.
	 * Registering the same combo twice means it is reset twice.
	 */
	private static ArrayList filterCombos;

	public static void registerCombo(FilterCombo p_registerCombo)
	{
		if (filterCombos == null)
			filterCombos = new ArrayList();
		filterCombos.add(p_registerCombo);
	}
	/**
	 * FilterCombo.kDefaultFilters copied into a list in array order. It is built once by
	 * getDefaultFilterIds and never cleared.
	 */
	private static ArrayList defaultFilterIds;
	/**
	 * Defaults followed by named user filters. It is cleared by resetCombosKeepSelection and
	 * rebuilt on the next mergeWithDefaultFilterIds call.
	 */
	private static ArrayList combinedFilterIds;

	/**
	 * When the cache is set, p_list is ignored and the cached list is returned. Otherwise the list
	 * is built as defaults first, then p_list in its order. For example, defaults [d1, d2] and
	 * p_list [1005, 1002] give [d1, d2, 1005, 1002] until the next reset. A null p_list, as
	 * returned without the license, yields only the defaults. Callers receive the cached list
	 * itself, so changing it changes the cache.
	 */
	public static ArrayList mergeWithDefaultFilterIds(ArrayList p_list)
	{
		ArrayList appList = getDefaultFilterIds();
		if (combinedFilterIds == null)
		{
			combinedFilterIds = new ArrayList();
			combinedFilterIds.addAll(appList);
			if (p_list != null)
				combinedFilterIds.addAll(p_list);
		}
		return combinedFilterIds;
	}

	/**
	 * Builds the list once from FilterCombo.kDefaultFilters and returns that same list on every
	 * later call.
	 */
	public static ArrayList getDefaultFilterIds()
	{
		if (defaultFilterIds == null)
		{
			defaultFilterIds = new ArrayList();
			for(int i = 0; i < FilterCombo.kDefaultFilters.length; i++)
				defaultFilterIds.add(FilterCombo.kDefaultFilters[i]);
		}
		return defaultFilterIds;
	}

	/**
	 * Walks the defaults, then the named user filters, comparing names with case-sensitive equals.
	 * Ids that resolve to no filter or to a nameless filter are skipped. Because both lists are
	 * cached, the filters argument shapes the id list only when the caches are empty, but it is
	 * still used to resolve each id.
	 */
	public static boolean hasFilterNamed(String filterName, FilterResultSet filters)
	{
		ArrayList ids = mergeWithDefaultFilterIds(getSortedNamedFilterIds(filters));
		Iterator it =ids.iterator();
		while(it.hasNext())
		{
			Integer id = (Integer)it.next();
			Filter f = getFilter(id.intValue(), filters);
			if (f!= null && f.GetName() != null)
			{
				if (f.GetName().equals(filterName))
					return true;
			}
		}
		return false;
	}

	/**
	 * Returns the ids of the named filters in the result set, sorted by name ignoring case.
	 * The list is cached; returns null when custom filters are not available.
	 * 
	 * @param filters
	 * @return
	 */
	public static ArrayList getSortedNamedFilterIds(FilterResultSet filters)
	{
		// Without the license, null is returned and nothing is cached here.
		// mergeWithDefaultFilterIds then builds its list from the defaults alone.
		if (!LicenseManager.isEnterpriseOrServer())
		{
			return null;
		}
		// The list is built once per reset. Later calls return it unchanged even if a different
		// result set is passed.
		if (sortedFilterIds == null)
		{
			sortedFilterIds = new ArrayList();
			FilterResultSet rs = filters;
			if (rs != null)
			{
				Set keys = rs.GetKeys();
				Iterator i = keys.iterator();
				while (i.hasNext())
				{
					Integer key = (Integer)i.next();
					Filter filter = (Filter)rs.GetValue(key);
					// Filters whose name is null or empty are left out of the list.
					if (filter.GetName() != null && filter.GetName().length() > 0)
						sortedFilterIds.add(key);
				}
			}
			// The comparator is a shared singleton, so its result set must be set right before
			// sorting. Ids are resolved against that result set through getFilter.
			FilterNameComparator comparator = FilterNameComparator.getInstance();
			comparator.setResultSet(filters);
			Collections.sort(sortedFilterIds, comparator);
		}
		return sortedFilterIds;
	}

	/**
	 * Same as resetCombosKeepSelection with selectNew set to true.
	 */
	public static void resetCombos(boolean keepSelection, AwebrankApplication cfc)
	{
		resetCombosKeepSelection(keepSelection, true, cfc);
	}    

	/**
	 * Clears the cached filter id lists and resets the items of all registered combos.
	 * 
	 * @param keepSelection
	 * @param selectNew
	 * @param cfc
	 */
	public static void resetCombosKeepSelection(boolean keepSelection, boolean selectNew, AwebrankApplication cfc) 
	{
		// Both caches are cleared first, so any later call to getSortedNamedFilterIds or
		// mergeWithDefaultFilterIds rebuilds from the current filters. Each combo is then reset
		// with null as its first argument.
		sortedFilterIds = null;
		combinedFilterIds = null;
		if (filterCombos != null)
		{
			Iterator it = filterCombos.iterator();
			while(it.hasNext())
			{
				FilterCombo combo = (FilterCombo)it.next();
				combo.ResetItemsAndKeepSelection(null, keepSelection, selectNew, cfc);
			}
		}
	}

	private static ArrayList sortedFilterIds;

	/**
	 * Id 0 and any id that resolves to no filter both get the localized current.filter.all text. A
	 * resolved filter returns its own name, which may be null.
	 */
	public static String getFilterName(int filterId, FilterResultSet filters)
	{
		ResourceBundle rs = Application.getResourceBundle();
		if (filterId == 0)
		{
			return LocalizedStrings.getString(rs, "current.filter.all");
		}
		Filter f = FilterRegistry.getFilter(filterId, filters);
		if (f != null)
		{
			return f.GetName();
		}
		return LocalizedStrings.getString(rs, "current.filter.all");
	}

	/**
	 * Negative ids give null. Ids below SIMPLE_FILTER_LIMIT go to createFilter with no license
	 * check; for example, 9 yields the predefined position less-or-equal 20 filter. Ids from 1000
	 * up are looked up in the result set only under an enterprise or server license; for example,
	 * 1004 without that license gives null.
	 */
	public static Filter getFilter(int id, FilterResultSet filters)
	{
		if (id < 0)
			return null;
		if (id < SIMPLE_FILTER_LIMIT) 
		{
			return FilterRegistry.createFilter(id);	
		}
		else if (!LicenseManager.isEnterpriseOrServer())
		{
			return null;
		}
		else 
		{
			return getFilterFromResultSet(id, filters);
		}
	}

	/**
	 * A null result set gives null. Otherwise the id is boxed, passed to GetValue and the result
	 * cast to Filter.
	 */
	public static Filter getFilterFromResultSet(int id, FilterResultSet filters)
	{
		if (filters == null)
		{
			return null;
		}	
		Integer filterId = Integer.valueOf(id);
		return (Filter) filters.GetValue(filterId);
	}

	private static Filter createFilter(int id)
	{
		// Id 17 gets a new SimpleFilter on every call, with only id and text set. Its criteria,
		// operation and value therefore stay at the int default 0: position, up, 0. Other ids come
		// from the shared predefined map, and ids not in it, such as 0 or 20, give null.
		if (id == 17) 
		{
			return new SimpleFilter(17, 
					FilterCombo.GetText(17));
		}
		
		if (id < SIMPLE_FILTER_LIMIT)
		{
			return getPredefinedFilter(id);
		}
		return null;
	}
	
	/****************************************************************
	 * Predefined Filters
	 */

	public static Filter getPredefinedFilter(int id)
	{
		// The order matters. initComplexFilters resolves its parts through this method, which by
		// then sees a non-null map and returns the simple filters already stored. Run in reverse,
		// the map would be created empty and every complex component would receive null.
		if (filtersById == null)
		{
			initPredefinedFilters();
			initComplexFilters();
		}
		// The int key is boxed. Ids missing from the map return null.
		return (Filter)filtersById.get(id);
	}

	public static boolean isFilterValid(int id, FilterResultSet filters)
	{
		if (getFilter(id, filters) != null)
		{
			return true;
		}
		// Id 0 means All, which has no Filter object. It is accepted here after getFilter has
		// returned null for it.
		switch (id)
		{
		case 0:
			return true; // "All"
		}
		return false;
	}

	/**
	 * Predefined filters keyed by id: simple filters and the complex filters built from them. The
	 * map is filled once on the first getPredefinedFilter call and never cleared.
	 */
	private static HashMap filtersById;
	
	private static void initPredefinedFilters()
	{
		if (filtersById == null)
			filtersById = new HashMap();
		// Each entry gives criteria, operation and a threshold, and the threshold matters only for
		// numeric operations. For example, 19 is position less-or-equal 5, and 35 is changes
		// greater-or-equal 5. Display names come from FilterCombo.GetText with the same id.
		filtersById.put(1, 
				new SimpleFilter(1, CRITERIA_POSITION, OPERATION_CHANGED, 0, 
						FilterCombo.GetText(1)));
		filtersById.put(2, 
				new SimpleFilter(2, CRITERIA_POSITION, OPERATION_RANKED, 0, 
						FilterCombo.GetText(2)));
		filtersById.put(3, 
				new SimpleFilter(3, CRITERIA_POSITION, OPERATION_NOT_RANKED, 0, 
						FilterCombo.GetText(3)));
		filtersById.put(24, 
				new SimpleFilter(24, CRITERIA_LAST_POSITION, OPERATION_RANKED, 1, 
						FilterCombo.GetText(24)));
		filtersById.put(25, 
				new SimpleFilter(25, CRITERIA_LAST_POSITION, OPERATION_NOT_RANKED, 0, 
						FilterCombo.GetText(25)));
		filtersById.put(4, 
				new SimpleFilter(4, CRITERIA_POSITION, OPERATION_UP, 0, 
						FilterCombo.GetText(4)));
		filtersById.put(5, 
				new SimpleFilter(5, CRITERIA_POSITION, OPERATION_DOWN, 0, 
						FilterCombo.GetText(5)));
		filtersById.put(18, 
				new SimpleFilter(18, CRITERIA_POSITION, OPERATION_EQUALS, 1, 
						FilterCombo.GetText(18)));
		filtersById.put(36, 
				new SimpleFilter(36, CRITERIA_POSITION, OPERATION_LESS_OR_EQUAL, 3, 
						FilterCombo.GetText(36)));
		filtersById.put(19, 
				new SimpleFilter(19, CRITERIA_POSITION, OPERATION_LESS_OR_EQUAL, 5, 
						FilterCombo.GetText(19)));
		filtersById.put(8, 
				new SimpleFilter(8, CRITERIA_POSITION, OPERATION_LESS_OR_EQUAL, 10, 
						FilterCombo.GetText(8)));
		filtersById.put(9, 
				new SimpleFilter(9, CRITERIA_POSITION, OPERATION_LESS_OR_EQUAL, 20, 
						FilterCombo.GetText(9)));
		filtersById.put(10, 
				new SimpleFilter(10, CRITERIA_POSITION, OPERATION_LESS_OR_EQUAL, 30, 
						FilterCombo.GetText(10)));
		filtersById.put(11, 
				new SimpleFilter(11, CRITERIA_POSITION, OPERATION_LESS_OR_EQUAL, 40, 
						FilterCombo.GetText(11)));
		filtersById.put(12, 
				new SimpleFilter(12, CRITERIA_POSITION, OPERATION_LESS_OR_EQUAL, 50, 
						FilterCombo.GetText(12)));
		filtersById.put(13, 
				new SimpleFilter(13, CRITERIA_POSITION, OPERATION_LESS_OR_EQUAL, 100, 
						FilterCombo.GetText(13)));
		filtersById.put(29, 
				new SimpleFilter(29, CRITERIA_LAST_POSITION, OPERATION_LESS_OR_EQUAL, 20, 
						FilterCombo.GetText(29)));
		filtersById.put(35, 
				new SimpleFilter(35, CRITERIA_CHANGES, OPERATION_GREATER_OR_EQUAL, 5, 
						FilterCombo.GetText(35)));
	}
	
	/**
	 * Ids below this are built-in filters resolved by createFilter. Result-set filters are looked
	 * up only at or above it.
	 */
	public final static int SIMPLE_FILTER_LIMIT = 1000;

	/**
	 * Operation codes run from 0 to 8, and getOperationKey maps code i to OPERATION_KEYS[i].
	 */
	public final static int OPERATION_UP = 0;
	public final static int OPERATION_DOWN = 1;
	public final static int OPERATION_CHANGED = 2;
	public final static int OPERATION_DIFFERENT = 3;
	public final static int OPERATION_EQUALS = 4;
	public final static int OPERATION_GREATER_OR_EQUAL = 5;
	public final static int OPERATION_LESS_OR_EQUAL = 6;
	public final static int OPERATION_RANKED = 7;	
	public final static int OPERATION_NOT_RANKED = 8;

	/**
	 * The order in which the operations are listed
	 */
	final static int[] OPERATION_ORDER = new int[] {
		OPERATION_LESS_OR_EQUAL,
		OPERATION_GREATER_OR_EQUAL,
		OPERATION_EQUALS,
		OPERATION_DIFFERENT,
		OPERATION_UP,
		OPERATION_DOWN,
		OPERATION_CHANGED,
		OPERATION_RANKED,
		OPERATION_NOT_RANKED
	};

	/**
	 * Entry i is the resource key for operation code i, so the order must follow the codes.
	 */
	private final static String[] OPERATION_KEYS = new String[] {
		"current.filter.up",
		"current.filter.down",
		"kw.analysis.changed",
		"different",
		"equals",
		"greater.or.equal",
		"less.or.equal",		
		"current.filter.ranked",
		"current.filter.notranked"

	};

	/**
	 * Criteria codes run from 0 to 7. getCriteriaKey maps code i to CRITERIA_KEYS[i], and row i of
	 * OPERATIONS_BY_CRITERIA lists the operations for code i.
	 */
	protected final static int CRITERIA_POSITION = 0, 
	CRITERIA_LAST_POSITION = 1, 
	CRITERIA_CHANGES = 2, 
	CRITERIA_PAGE = 3, 
	CRITERIA_BEST = 4,
	CRITERIA_GOOGLE_RANK = 5,
	CRITERIA_ALEXA_RANK = 6,
	CRITERIA_KEYWORDS_TITLE = 7;

	/**
	 * Lists the criteria codes in ascending order, 0 through 7.
	 */
	final static int[] CRITERIA_ORDER = new int[] {
		CRITERIA_POSITION, 
		CRITERIA_LAST_POSITION,
		CRITERIA_CHANGES,
		CRITERIA_PAGE,
		CRITERIA_BEST,
		CRITERIA_GOOGLE_RANK,
		CRITERIA_ALEXA_RANK,
		CRITERIA_KEYWORDS_TITLE
	};

	/**
	 * Row i holds the operations offered for criteria code i. For example, row 2 (changes) offers
	 * only the four comparisons, with no up, down, changed, ranked or not-ranked.
	 */
	final static int[][] OPERATIONS_BY_CRITERIA = new int[][] {
		{OPERATION_LESS_OR_EQUAL, OPERATION_GREATER_OR_EQUAL, OPERATION_EQUALS, OPERATION_DIFFERENT, OPERATION_UP, OPERATION_DOWN, OPERATION_CHANGED, OPERATION_RANKED, OPERATION_NOT_RANKED},
		{OPERATION_LESS_OR_EQUAL, OPERATION_GREATER_OR_EQUAL, OPERATION_EQUALS, OPERATION_RANKED, OPERATION_NOT_RANKED},
		{OPERATION_LESS_OR_EQUAL, OPERATION_GREATER_OR_EQUAL, OPERATION_EQUALS, OPERATION_DIFFERENT},
		{OPERATION_LESS_OR_EQUAL, OPERATION_GREATER_OR_EQUAL, OPERATION_EQUALS, OPERATION_DIFFERENT, OPERATION_RANKED, OPERATION_NOT_RANKED},
		{OPERATION_LESS_OR_EQUAL, OPERATION_GREATER_OR_EQUAL, OPERATION_EQUALS, OPERATION_DIFFERENT, OPERATION_RANKED, OPERATION_NOT_RANKED},
		{OPERATION_LESS_OR_EQUAL, OPERATION_GREATER_OR_EQUAL, OPERATION_EQUALS, OPERATION_DIFFERENT, OPERATION_UP, OPERATION_DOWN, OPERATION_CHANGED, OPERATION_RANKED, OPERATION_NOT_RANKED},
		{OPERATION_LESS_OR_EQUAL, OPERATION_GREATER_OR_EQUAL, OPERATION_EQUALS, OPERATION_DIFFERENT, OPERATION_UP, OPERATION_DOWN, OPERATION_CHANGED, OPERATION_RANKED, OPERATION_NOT_RANKED}, 
		{OPERATION_LESS_OR_EQUAL, OPERATION_GREATER_OR_EQUAL, OPERATION_EQUALS, OPERATION_RANKED, OPERATION_NOT_RANKED} 
	};

	/**
	 * Entry i is the resource key for criteria code i.
	 */
	private final static String[] CRITERIA_KEYS = new String[] {
		"cr.pos", 
		"cr.lpos", 
		"cr.changes", 
		"cr.pg",
		"cr.best",
		"page.rank",
		"alexarank",
		"keywords.title.custom"
	};

	/**
	 * In initComplexFilters, the last component of each filter gets LOGIC_NONE and the one before
	 * it gets LOGIC_AND.
	 */
	public final static int LOGIC_NONE = 0, 
	LOGIC_AND = 1, 
	LOGIC_OR = 2, 
	LOGIC_BUTTON_REMOVE = 3;

	public final static int[] LOGIC_OPERATORS = new int[] {
		LOGIC_NONE,
		LOGIC_AND,
		LOGIC_OR,
		LOGIC_BUTTON_REMOVE
	};

	private final static String[] LOGIC_KEYS = new String[] {
		"none", 
		"and", 
		"or", 
		"button.remove"};

	/**
	 * Determines whether the operation needs the value from the component.
	 * 
	 * @param operation the operation code
	 * @return true/false
	 */
	public static boolean isNumericOperation(int operation)
	{
		// Only these four operations compare against the filter's stored value.
		// SimpleFilter.toString prints the value only for them.
		switch (operation)
		{
		case FilterRegistry.OPERATION_LESS_OR_EQUAL:
		case FilterRegistry.OPERATION_GREATER_OR_EQUAL:
		case FilterRegistry.OPERATION_EQUALS:
		case FilterRegistry.OPERATION_DIFFERENT:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Maps a criteria code to its resource key. Any code outside 0 to 7 returns null.
	 */
	public static String getCriteriaKey(int criteria)
	{
		switch (criteria)
		{
		case CRITERIA_POSITION:
			return CRITERIA_KEYS[0];
		case CRITERIA_LAST_POSITION:
			return CRITERIA_KEYS[1];
		case CRITERIA_CHANGES:
			return CRITERIA_KEYS[2];
		case CRITERIA_PAGE:
			return CRITERIA_KEYS[3];
		case CRITERIA_BEST:
			return CRITERIA_KEYS[4];
		case CRITERIA_GOOGLE_RANK:
			return CRITERIA_KEYS[5];
		case CRITERIA_ALEXA_RANK:
			return CRITERIA_KEYS[6];
		case CRITERIA_KEYWORDS_TITLE:
			return CRITERIA_KEYS[7];
		}
		return null;
	}
	
	/**
	 * Maps an operation code to its resource key. Any code outside 0 to 8 returns null.
	 */
	public static String getOperationKey(int operation)
	{
		switch (operation)
		{
		case OPERATION_UP:
			return OPERATION_KEYS[0];
		case OPERATION_DOWN:
			return OPERATION_KEYS[1];
		case OPERATION_CHANGED:
			return OPERATION_KEYS[2];
		case OPERATION_DIFFERENT:
			return OPERATION_KEYS[3];
		case OPERATION_EQUALS:
			return OPERATION_KEYS[4];
		case OPERATION_GREATER_OR_EQUAL:
			return OPERATION_KEYS[5];
		case OPERATION_LESS_OR_EQUAL:
			return OPERATION_KEYS[6];
		case OPERATION_RANKED:
			return OPERATION_KEYS[7];
		case OPERATION_NOT_RANKED:
			return OPERATION_KEYS[8];
		}
		return null;
	}

	/**
	 * Maps a logic code to its resource key. Any code outside 0 to 3 returns null.
	 */
	public static String getLogicOperatorKey(int logic)
	{
		switch (logic)
		{
		case LOGIC_NONE:
			return LOGIC_KEYS[0];
		case LOGIC_AND:
			return LOGIC_KEYS[1];
		case LOGIC_OR:
			return LOGIC_KEYS[2];
		case LOGIC_BUTTON_REMOVE:
			return LOGIC_KEYS[3];
		}
		return null;
		}

	/**
	 * Registers the predefined complex filters, built from the predefined simple filters.
	 */
	private static void initComplexFilters()
	{
		// getPredefinedFilter calls this only after initPredefinedFilters has filled the map, so
		// this null check creates nothing in that path.
		if (filtersById == null)
			filtersById = new HashMap();
		
		ArrayList comps = new ArrayList();
		// Each complex filter pairs two predefined simple filters. For example, 6 is ranked now
		// (2) with not ranked last time (25), and 14 is position up (4) with position
		// less-or-equal 20 (9).
		comps.add(new ComplexFilterComponent(getPredefinedFilter(2), LOGIC_AND));
		comps.add(new ComplexFilterComponent(getPredefinedFilter(25), LOGIC_NONE));
		filtersById.put(6, 
				new ComplexFilter(6, 
						FilterCombo.GetText(6), comps));
		
		comps = new ArrayList();
		comps.add(new ComplexFilterComponent(getPredefinedFilter(3), LOGIC_AND));
		comps.add(new ComplexFilterComponent(getPredefinedFilter(24), LOGIC_NONE));
		filtersById.put(7, 
				new ComplexFilter(7, 
						FilterCombo.GetText(7), comps));
		
		comps = new ArrayList();
		comps.add(new ComplexFilterComponent(getPredefinedFilter(4), LOGIC_AND));
		comps.add(new ComplexFilterComponent(getPredefinedFilter(9), LOGIC_NONE));
		filtersById.put(14, 
				new ComplexFilter(14, 
						FilterCombo.GetText(14), comps));
		
		comps = new ArrayList();
		comps.add(new ComplexFilterComponent(getPredefinedFilter(5), LOGIC_AND));
		comps.add(new ComplexFilterComponent(getPredefinedFilter(9), LOGIC_NONE));
		filtersById.put(15, 
				new ComplexFilter(15, 
						FilterCombo.GetText(15), comps));
		
		comps = new ArrayList();
		comps.add(new ComplexFilterComponent(getPredefinedFilter(29), LOGIC_AND));
		comps.add(new ComplexFilterComponent(getPredefinedFilter(9), LOGIC_NONE, true));
		filtersById.put(16, 
				new ComplexFilter(16, 
						FilterCombo.GetText(16), comps));
		
		comps = new ArrayList();
		// 34 combines changes greater-or-equal 5 (35) with position up (4).
		comps.add(new ComplexFilterComponent(getPredefinedFilter(35), LOGIC_AND));
		comps.add(new ComplexFilterComponent(getPredefinedFilter(4), LOGIC_NONE));
		filtersById.put(34, 
				new ComplexFilter(34, 
						FilterCombo.GetText(34), comps));
	}
	
	/**
	 * Orders filter ids by filter name ignoring case, with null ids sorted first. Ids are resolved
	 * through getFilter with the last result set given. As a result, ids below SIMPLE_FILTER_LIMIT
	 * resolve to predefined filters, not to result-set entries.
	 */
	private static class FilterNameComparator implements Comparator
    {
    	private static FilterNameComparator instance;
    	public static FilterNameComparator getInstance()
    	{
    		if (instance == null)
    		{
    			instance = new FilterNameComparator();
    		}
    		return instance;
    	}
    	
    	/**
    	 * Shared by every sort, so setResultSet must be called before each Collections.sort.
    	 */
    	public FilterResultSet resultSet;
    	
    	public void setResultSet(FilterResultSet resultSet)
    	{
    		this.resultSet = resultSet;
    	}
    	
		public int compare(Object o1, Object o2)
		{
			if (o1 == null && o2 == null)
				return 0;
			else if (o1 == null)
				return -1;
			else if (o2 == null)
				return 1;
			Integer id1 = (Integer)o1;
			Integer id2 = (Integer)o2;
			// Both ids must resolve to filters with non-null names. getSortedNamedFilterIds adds
			// only ids whose result-set filter had a non-empty name.
			Filter filter1 = FilterRegistry.getFilter(id1.intValue(), resultSet);
			Filter filter2 = FilterRegistry.getFilter(id2.intValue(), resultSet);
			return filter1.GetName().compareToIgnoreCase(filter2.GetName());
		}
    }
}
