/*
 * Constants for reading Clix result pages in ISO-8859-1: regexes for result items and links, the
 * next-page URL, the result count and a trailing page section.
 */
package com.evdevel.search;

public class ClixEngine {
	
	public final static String HOME_URL = "http://pesquisa.clix.pt";
	public final static String PAGE_END_PATTERN = "Pesquisa\\s+Nacional(.*?)</html>";

	/**
	 * Group 1 is the href, group 2 the title and optional group 3 the text of a later link.
	 */
	public final static String ITEM_PATTERN = "<tr><td\\s+class=\"verdana11cinza\">" +
			"<a\\s+href=\"(.*?)\"\\s+class=[^>]*?>\\s*(.*?)\\s*</a>(?:.*?<a[^>]*?class=\"arial11preto\">\\s*(.*?)\\s*</a>)?";
	
	public final static String LINK_PATTERN = "<tr><td\\s+class=\"verdana11cinza\">" +
			"<a\\s+href=\"(.*?)\"\\s+class=";
	
	public final static String NEXT_PAGE_PATTERN = "<html.*<a\\s+href=\"(.*?)\"\\s+class=\"\\S+\"><u>Seguinte";	
	
	public final static String COUNT_PATTERN = "Cerca\\s+de\\s+<b>(.*?)</b>\\s+resultados";
	public static final String CHARSET = "ISO-8859-1";
	public final static String ENGINE_NAME = "Clix";
}
