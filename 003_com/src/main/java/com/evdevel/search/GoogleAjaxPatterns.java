/*
 * Charset, base URL, an engine name and one pattern taking each url value from a JSON search
 * response.
 */
package com.evdevel.search;

public class GoogleAjaxPatterns {
	public static final String linkPattern = "\\{\"GsearchResultClass\"\\:[^>]*?\"url\"\\:\"([^\"]*?)" +
		"\",";
	public static final String charset = "UTF-8";
	public static final String baseUrl = "http://ajax.googleapis.com";
	public static final String engineName = "Ilse";
}
