/*
 * Declares listings of languages and of region codes per language, a display-name lookup for a
 * location name, and registration of a preview configuration built from site, locale, browser, OS
 * and keyword.
 */
package com.evdevel.awebrank.searchengine;

public interface IGoogleAdwordsPreviewLanguages {

	String GetRegionDisplayName(String locationName);

	String[] GetLanguages();

	void AddPreviewToolConfiguration(String siteUrl, String country,
			String language, String location, String browser, String os,
			String keyword);

	String[] GetRegionCodes(String language);

}
