/*
 * Holds the engine's address, name, charset and two regex strings.
 */
package com.evdevel.searchengine;

public class RegExYatinoo {

	final static public String kSEURL = "http://search.wiinoo.com/";
	final static public String kName = "Yatinoo";
	final static public String kEncoding = "ISO-8859-1";

	final static public String kRegEx = "<iframe\\s+id=\"qlook_fra\\d+\"\\s+src=\"\"\\s+src\\d+=\"(?:\\S+%26t%3D|\\S+[/]\\d+[/]\\d+[/]|\\S+%2526mpro%253d|\\S+&mpro=|\\S+%26RURL%3D|\\S+%3Fhref%3D)*(.*?)\"\\s+loaded";
	final static public String kNoResultsRegEx = "<span\\s+class=\"total_results\">(.*?)</span>";
	
}
