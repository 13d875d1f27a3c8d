/*
 * Declares one lookup that returns a raw Hashtable of information for a given language string.
 */
package com.evdevel.awebrank.searchengine;

import java.util.Hashtable;

public interface IGoogleAdwordsPreviewItems {
	Hashtable GetInfo(String language);
}
