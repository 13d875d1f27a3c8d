/*
 * Holds the set of change flags that listeners receive when the rank database, a project or the
 * licence changes. Twenty-one base constants take their values from nextFlagBit, and every other
 * name is an alias for one of them, so many different events share a flag. An instance wraps one
 * int of combined flags: addChangeType adds flags, and hasChangeType and hasChange test them, all
 * through ChangeFlags.
 */
package com.evdevel.awebrank.events;

import com.evdevel.event.ChangeFlags;

public class DatabaseChangeInfo extends ChangeFlags {
	
	/**
	 * Static initializers run in textual order, so each constant's value depends on its place in
	 * this sequence; moving or inserting a line changes the value given to every later constant.
	 */
	public static final int CHANGE_TYPE_1 = nextFlagBit();
	
	public static final int CHANGE_TYPE_2 = nextFlagBit();
	public static final int CHANGE_TYPE_3 = nextFlagBit();
	public static final int CHANGE_TYPE_4 = nextFlagBit();
	public static final int CHANGE_TYPE_5 = nextFlagBit();
	public static final int CHANGE_TYPE_6 = nextFlagBit();
	public static final int CHANGE_TYPE_7 = nextFlagBit();
	public static final int CHANGE_TYPE_8 = nextFlagBit();
	public static final int CHANGE_TYPE_9 = nextFlagBit();
	public static final int CHANGE_TYPE_10 = nextFlagBit();
	public static final int CHANGE_TYPE_11 = nextFlagBit();
	public static final int CHANGE_TYPE_12 = nextFlagBit();
	public static final int CHANGE_TYPE_13 = nextFlagBit();
	public static final int CHANGE_TYPE_14 = nextFlagBit();
	public static final int CHANGE_TYPE_15 = nextFlagBit();
	public static final int CHANGE_TYPE_16 = nextFlagBit();
	public static final int CHANGE_TYPE_17 = nextFlagBit();
	public static final int CHANGE_TYPE_18 = nextFlagBit();
	/**
	 * Declared after type 18, so its value comes from the nineteenth call, not the first.
	 */
	public static final int CHANGE_TYPE_0 = nextFlagBit();
	/**
	 * Tested by toString and used by the project, load and results aliases below.
	 */
	public static final int DATABASE_CHANGED = nextFlagBit();
	/**
	 * Takes its own flag, separate from the database flag.
	 */
	public static final int LICENSE_CHANGED = nextFlagBit();

	/*
	 * The names the views and the project use for the change types above. Type 1 is the web
	 * sites, 2 the search engines, 3 the keywords, 4 the dates, 5 the sorting, 7 the display
	 * options, 8 the locations, 10 the categories, 11 the filters, 12 the pages, 13 the keyword
	 * list and 17 a new report.
	 */
	public static final int CHANGE_TYPE_URL = CHANGE_TYPE_1;
	/**
	 * All of these names are the same value, so a listener can't tell an added URL from a removed
	 * one or from a selection change; it can only see that type 1 is set.
	 */
	public static final int CHANGE_TYPE_URLS = CHANGE_TYPE_1;
	public static final int CHANGE_TYPE_URL_LIST = CHANGE_TYPE_1;
	public static final int CHANGE_URL_LIST = CHANGE_TYPE_1;
	public static final int CHANGE_WEBSITES = CHANGE_TYPE_1;
	public static final int CHANGE_COMPETITORS = CHANGE_TYPE_1;
	public static final int CHANGE_TYPE_DOMAIN = CHANGE_TYPE_1;
	public static final int DOMAINS_CHANGED = CHANGE_TYPE_1;
	public static final int URLS_ADDED = CHANGE_TYPE_1;
	public static final int URLS_CHANGED = CHANGE_TYPE_1;
	public static final int URLS_MODIFIED = CHANGE_TYPE_1;
	public static final int URLS_REMOVED = CHANGE_TYPE_1;
	public static final int URL_TREE_CHANGED = CHANGE_TYPE_1;
	public static final int URL_SELECTION_CHANGED = CHANGE_TYPE_1;
	public static final int CHANGE_URL_SELECTION = CHANGE_TYPE_1;
	public static final int CHANGE_TYPE_URL_SELECTION = CHANGE_TYPE_1;
	public static final int CHANGE_TYPE_URL_SELECTION_CHANGED = CHANGE_TYPE_1;
	public static final int CHANGE_TYPE_NEW_URL_SELECTION = CHANGE_TYPE_1;

	/**
	 * Adding, removing and selecting engines all raise the single type-2 flag.
	 */
	public static final int CHANGE_TYPE_SEARCH_ENGINE = CHANGE_TYPE_2;
	public static final int CHANGE_SEARCH_ENGINES = CHANGE_TYPE_2;
	public static final int CHANGE_SEARCH_ENGINE_LIST = CHANGE_TYPE_2;
	public static final int SEARCH_ENGINES_CHANGED = CHANGE_TYPE_2;
	public static final int ENGINES_ADDED = CHANGE_TYPE_2;
	public static final int ENGINES_REMOVED = CHANGE_TYPE_2;
	public static final int SEARCH_ENGINE_SELECTION_CHANGED = CHANGE_TYPE_2;
	public static final int CHANGE_SEARCH_ENGINE_SELECTION = CHANGE_TYPE_2;
	public static final int CHANGE_TYPE_SEARCH_ENGINE_SELECTION = CHANGE_TYPE_2;
	public static final int CHANGE_TYPE_SE_SELECTION_CHANGED = CHANGE_TYPE_2;
	public static final int CHANGE_TYPE_NEW_SE_SELECTION = CHANGE_TYPE_2;

	/**
	 * Keyword edits, query changes and keyword selection share one flag.
	 */
	public static final int CHANGE_KEYWORDS = CHANGE_TYPE_3;
	public static final int CHANGE_TYPE_KEYWORDS = CHANGE_TYPE_3;
	public static final int CHANGE_TYPE_NEW_KEYWORD = CHANGE_TYPE_3;
	public static final int CHANGE_TYPE_KEYWORD_NAME_SET = CHANGE_TYPE_3;
	public static final int KEYWORDS_ADDED = CHANGE_TYPE_3;
	public static final int KEYWORDS_CHANGED = CHANGE_TYPE_3;
	public static final int KEYWORDS_MODIFIED = CHANGE_TYPE_3;
	public static final int KEYWORDS_REMOVED = CHANGE_TYPE_3;
	public static final int KEYWORDS_UPDATED = CHANGE_TYPE_3;
	public static final int QUERIES_CHANGED = CHANGE_TYPE_3;
	public static final int KEYWORD_SELECTION_CHANGED = CHANGE_TYPE_3;
	public static final int CHANGE_KEYWORD_SELECTION = CHANGE_TYPE_3;
	public static final int CHANGE_TYPE_KEYWORD_SELECTION = CHANGE_TYPE_3;

	/**
	 * Range, comparison-date and latest-date settings all map to the dates flag.
	 */
	public static final int DATES_CHANGED = CHANGE_TYPE_4;
	public static final int CHANGE_DATE_RANGE = CHANGE_TYPE_4;
	public static final int CHANGE_RANGE_DATES = CHANGE_TYPE_4;
	public static final int NEW_DATE_RANGE = CHANGE_TYPE_4;
	public static final int MULTIPLE_DATES_CHANGED = CHANGE_TYPE_4;
	public static final int PROJECT_DATES_CHANGED = CHANGE_TYPE_4;
	public static final int DATE_INTERVAL_REMOVED = CHANGE_TYPE_4;
	public static final int CHANGE_TYPE_SELECTED_DATE_CHANGED = CHANGE_TYPE_4;
	public static final int CHANGE_COMPARISON_DATES = CHANGE_TYPE_4;
	public static final int CHANGE_LATEST_DATES_NUMBER = CHANGE_TYPE_4;
	public static final int CHANGE_USE_LATEST_TO_COMPARE = CHANGE_TYPE_4;

	/**
	 * Sorting changes share the type-5 flag.
	 */
	public static final int SORT_CHANGED = CHANGE_TYPE_5;
	public static final int CHANGE_SORTING = CHANGE_TYPE_5;

	/**
	 * Toolbar, colour, case and the various preference changes are all reported as display
	 * changes.
	 */
	public static final int DISPLAY_CHANGED = CHANGE_TYPE_7;
	public static final int DISPLAY_OPTIONS = CHANGE_TYPE_7;
	public static final int TOOLBAR_CHANGED = CHANGE_TYPE_7;
	public static final int ACTIONS_CHANGED = CHANGE_TYPE_7;
	public static final int BEST_URL_OPTION = CHANGE_TYPE_7;
	public static final int TRANSLATION_OPTION = CHANGE_TYPE_7;
	public static final int CHANGE_TYPE_CASE = CHANGE_TYPE_7;
	public static final int CHANGE_TYPE_COLOR = CHANGE_TYPE_7;
	public static final int CHANGE_DEPTH = CHANGE_TYPE_7;
	public static final int KEYWORD_PREFS_CHANGED = CHANGE_TYPE_7;
	public static final int REPORT_PREFS_CHANGED = CHANGE_TYPE_7;
	public static final int TOP_RANK_PREFS_CHANGED = CHANGE_TYPE_7;
	public static final int UPDATE_PREFS_CHANGED = CHANGE_TYPE_7;
	public static final int UPDATE_MANAGER_PREFS_CHANGED = CHANGE_TYPE_7;
	public static final int CHANGE_TYPE_REPORT_SETTINGS_CHANGED = CHANGE_TYPE_7;

	/**
	 * Type 8 has this one alias.
	 */
	public static final int CHANGE_LOCATIONS = CHANGE_TYPE_8;

	/**
	 * Groups, tags and categorization share type 10.
	 */
	public static final int CHANGE_GROUPS = CHANGE_TYPE_10;
	public static final int CHANGE_TAGS = CHANGE_TYPE_10;
	public static final int CHANGE_TYPE_KEYWORD_AND_CAT = CHANGE_TYPE_10;
	public static final int CHANGE_TYPE_URL_CATEGORIZED = CHANGE_TYPE_10;

	/**
	 * All filter changes share type 11.
	 */
	public static final int CHANGE_FILTER = CHANGE_TYPE_11;
	public static final int CHANGE_FILTER_SETTINGS = CHANGE_TYPE_11;
	public static final int CHANGE_FILTER_STRING = CHANGE_TYPE_11;
	public static final int FILTER_CHANGED = CHANGE_TYPE_11;
	public static final int FILTERS_CHANGED = CHANGE_TYPE_11;

	/**
	 * Page changes share type 12.
	 */
	public static final int CHANGE_PAGES = CHANGE_TYPE_12;
	public static final int PAGES_CHANGED = CHANGE_TYPE_12;

	/**
	 * Keyword-list changes have their own flag, type 13, separate from the type-3 keyword flag.
	 */
	public static final int CHANGE_TYPE_KEYWORD_LIST = CHANGE_TYPE_13;
	public static final int KEYWORD_LIST_CHANGED = CHANGE_TYPE_13;

	/**
	 * A new report is signalled with type 17.
	 */
	public static final int CHANGE_TYPE_NEW = CHANGE_TYPE_17;
	public static final int CHANGE_NEW_REPORT = CHANGE_TYPE_17;

	/**
	 * Database loading, creation and deletion are indistinguishable from each other here.
	 */
	public static final int CHANGE_TYPE_DATABASE = DATABASE_CHANGED;
	public static final int CHANGE_TYPE_DB_LOADED = DATABASE_CHANGED;
	public static final int DATABASE_CREATED = DATABASE_CHANGED;
	public static final int DATABASE_DELETED = DATABASE_CHANGED;
	// a project loaded in place of another carries what Project.NotifyAllChanged sends, so the
	// engine and URL input panels rebuild their trees instead of keeping the last project's
	public static final int RELOAD = CHANGE_TYPE_1 | CHANGE_TYPE_9 | DATABASE_CHANGED;
	/**
	 * Project and data events share the database flag, so toString reports them all as
	 * kDatabaseChanged.
	 */
	public static final int CHANGE_PROJECT = DATABASE_CHANGED;
	public static final int PROJECT_OPENED = DATABASE_CHANGED;
	public static final int PROJECT_RELOADED = DATABASE_CHANGED;
	public static final int PROJECT_CLOSING = DATABASE_CHANGED;
	public static final int USER_CHANGED = DATABASE_CHANGED;
	public static final int DATA_CHANGED = DATABASE_CHANGED;
	public static final int DATA_IMPORTED = DATABASE_CHANGED;
	public static final int DATA_DELETED = DATABASE_CHANGED;
	public static final int RANKS_UPDATED = DATABASE_CHANGED;
	public static final int RANKS_IMPORTED = DATABASE_CHANGED;
	public static final int RANKS_DELETED = DATABASE_CHANGED;
	public static final int RESULTS_CHANGED = DATABASE_CHANGED;
	public static final int RESULTS_STARTED = DATABASE_CHANGED;
	public static final int RESULTS_UPDATED = DATABASE_CHANGED;
	public static final int TOP_SITES_UPDATED = DATABASE_CHANGED;
	public static final int CHANGE_TYPE_COMPETITION_DATA = DATABASE_CHANGED;

	/**
	 * Only alias of the licence flag.
	 */
	public static final int LICENSE_CHANGE = LICENSE_CHANGED;
    
	/**
	 * Takes flags already combined with |, for example URLS_ADDED | SORT_CHANGED.
	 */
	public DatabaseChangeInfo(int flags) {
		super(flags);
	}

	/**
	 * Same test as hasChange below; both pass the value straight to hasFlags.
	 */
	public boolean hasChangeType(int changeType) {
		return hasFlags(changeType);
	}

	/**
	 * Same as hasChangeType, kept as a second name.
	 */
	public boolean hasChange(int changeType) {
		return hasFlags(changeType);
	}

	/**
	 * Adds to the flags already held; it never clears any.
	 */
	public void addChangeType(int changeType) {
		addFlags(changeType);
	}
	
	/**
	 * Lists only the database flag; other set flags leave no trace, so new DatabaseChangeInfo(0)
	 * prints "[DatabaseChangeInfo] status ".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("[DatabaseChangeInfo] status ");
		// A set flag adds "kDatabaseChanged | ", trailing separator included.
		sb.append(hasFlags(DATABASE_CHANGED) ? "kDatabaseChanged | " : "");
		
		return sb.toString();
	}
}
