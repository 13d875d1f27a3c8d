package com.evdevel.linkmanager.searchengine;

public interface IExportProvider {
	/* returns true if this search engine is able to display domains like facebook.com,
	 * http://en.wikipedia.org/wiki/facebook etc
	 * RETURN: true if it can
	 */
	public boolean WorksWithDomains();
}
