package com.evdevel.searchengine;

public class RegExSapo	{
	public static final String kSEUrl = "http://pesquisa.sapo.pt";
	
	/**
	 * This pattern requires whitespace before h3 and an id after href, while the other one does
	 * not.
	 */
	public static final String 	kRegEx = "<li\\s+id=\"result_\\d+\"[^>]*?>\\s+<h3\\s+class=\"title\"\\s*>.*?<a.*?href=\"(.*?)\"\\s+id=\"[^>]*?>";
	/**
	 * The blockquote description is looked for only within the same result; a result without one
	 * is matched with a null group 3.
	 */
	public static final String 	kRegExAWR = "<li\\s+id=\"result_\\d+\"[^>]*?>\\s*<h3\\s+class=\"title\"\\s*>.*?<a.*?href=\"(.*?)\"[^>]*?>(.*?)</a>(?:(?:(?!<li\\s+id=\"result_).)*?<blockquote[^>]*?>\\s*(.*?)\\s*</blockquote>)?";
	public static final String 	kNextRegEx = "<html.*href=\"(.*?)\"[^>]*?>seguinte";
	public static final String 	kNoResultsRegEx = "Resultados\\s+\\d+\\-\\d+\\s+de\\s+<span\\s+class=\"high\">(.*?)</span>";
	public static final String 	kEncoding = "UTF-8";
	public static final String kName = "Sapo";
}
