/*
 * Base URL, charset, name and result and link patterns for one engine.
 */
package com.evdevel.search;

public class LoStPatterns {
	public static final String baseUrl = "http://lo.st";
	/**
	 * Each result must end at the RESULTAT comment, which bounds the optional res_commentaires div
	 * in group 3.
	 */
	public static final String resultPattern = "<div\\s+style=\"[^\"]*?\"\\s*><a\\s+class=" +
		"\"res_title\"\\s+href=\"([^\"]*?)\"[^>]*?>\\s*(.*?)" +
		"\\s*</a>.*?(?:<div\\s+class=\"res_commentaires\">" +
		"\\s*(.*?)\\s*</div>.*?)?<!\\-\\-\\s+/RESULTAT/\\s+\\-\\->";
	public static final String linkPattern = "<div\\s+style=\"[^\"]*?\"\\s*><a\\s+class" +
		"=\"res_title\"\\s+href=\"(.*?)\"[^>]*?>";
	public static final String charset = "UTF-8";
	public static final String engineName = "Lo";
}
