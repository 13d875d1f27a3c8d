/*
 * Declares one call that takes page HTML, a caller-supplied ArrayList, a name and a user-agent
 * flag, returns nothing and may throw any Exception.
 */
package com.evdevel.awebrank.searchengine;

import java.util.ArrayList;

public interface ISearchEngineTitleDescription {

	void GetURLsTitleDescriptionFromPage(String html, ArrayList vPageData,
			String name, boolean bUserAgent) throws Exception;

}
