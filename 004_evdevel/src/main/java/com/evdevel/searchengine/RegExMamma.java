package com.evdevel.searchengine;

public class RegExMamma {
	
	//start page
	public static final String kSEUrl = "http://www.mamma.com";
	
	//something more readable
	public static final String kName = "Mamma";
	
	public static final String kEncoding = "UTF-8";

	//pattern for AWR (returns Url, Title and Description for each hit)
	public static final String kRegExAWR = "<div\\s+class=\"right\">\\s+<div\\s+"
		+ "class=\"t\"><a\\s+href=\""
		+ "(?:[^\"]*?[?]rawURL=)*"
		+ "([^\"]*?)(?:&[^\"]*?)*\"[^>]*?>"
		+ "(.*?)</a>(?:.*?</div>\\s+"
		+ "<div class=\"d\">(.*?)</div>)?";
	
	//pattern for searchkw sto (returns just URLs)
	public static final String kRegEx = 
		"<div\\s+class=\"right\">\\s+<div\\s+"
		+ "class=\"t\"><a\\s+href=\""
		+ "(?:[^\"]*?[?]rawURL=)*"
		+ "([^\"]*?)(?:&[^\"]*?)*\"";
	
	//pattern for Next Page
	public static final String kNextRegEx = "<table.*<a\\s+class='wrd'\\s"
		+ "+href='(.*?)'\\s*>&nbsp;.*?»";
		
}
