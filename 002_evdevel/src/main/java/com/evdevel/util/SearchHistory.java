package com.evdevel.util;

import java.util.ArrayList;
import java.util.prefs.Preferences;

/**
 * The texts searched for before (newest first, at most MAX_ENTRIES), kept in the user's
 * preferences, which the search fields offer as suggestions.
 */
public class SearchHistory {

	public static final int MAX_ENTRIES = 20;

	private static final String KEY_PREFIX = "SearchHistory.";

	private static Preferences prefs() {
		return Preferences.userNodeForPackage(SearchHistory.class);
	}

	public static synchronized ArrayList getEntries() {
		ArrayList entries = new ArrayList();
		for (int i = 0; i < MAX_ENTRIES; i++) {
			// Keys run SearchHistory.0 upward; the first missing index ends the list, so a gap
			// hides the entries after it.
			String entry = prefs().get(KEY_PREFIX + i, null);
			if (entry == null) {
				break;
			}
			entries.add(entry);
		}
		return entries;
	}

	/**
	 * Puts a searched text first (once); the oldest drops out beyond MAX_ENTRIES.
	 */
	public static synchronized void add(String entry) {
		// Null and blank texts are not stored; stored texts are trimmed.
		if (entry == null || entry.trim().length() == 0) {
			return;
		}
		ArrayList entries = getEntries();
		// Removing the trimmed text first moves a repeated search to the front instead of storing
		// it twice. Example: [a, b, c] plus " b " gives [b, a, c].
		entries.remove(entry.trim());
		entries.add(0, entry.trim());
		// All 20 slots are rewritten; slots past the list are removed, and with 21 entries the
		// oldest is not written and drops out.
		for (int i = 0; i < MAX_ENTRIES; i++) {
			if (i < entries.size()) {
				prefs().put(KEY_PREFIX + i, (String) entries.get(i));
			} else {
				prefs().remove(KEY_PREFIX + i);
			}
		}
	}
}
