/*
 * Declares one call that registers a preview configuration from site, country, browser, OS,
 * keyword and city strings.
 */
package com.evdevel.awebrank.searchengine;

public interface IGoogleAdwordsPreviewTool {
	void AddPreviewToolConfiguration(String siteUrl, String country,
			String browser, String os, String keyword, String city);

}
