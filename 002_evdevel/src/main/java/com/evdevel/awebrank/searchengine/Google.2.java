package com.evdevel.awebrank.searchengine;

import java.util.Hashtable;
import java.util.regex.Pattern;

public class Google extends SearchEngine implements ISearchEngine,
		ISearchEngine2, ISearchEngineResults, ISearchEngine3,
		ISearchEnginePageN, ISearchEngineParser, ISubmitter,
		ISearchEngine4, ISearchEngineWithLocalSettings, ISearchEngineBan {

	private final static String kNoResultsRegExLV = "<b>\\d+</b>\\s+\\-\\s+<b>\\d+</b>[^<]*?<b>(.*?)</b>";
	/**
	 * Each Pattern field is null until assigned, and only its matching k string gives its regex.
	 */
	private static Pattern mNoResultsRegExLV;

	private final static String kNextRegExGoogleScholar = "<html.*href=(.*?)><[^>]*?><br><span\\s+class=b>Next";
	private static Pattern mNextRegExGoogleScholar;

	/**
	 * Unlike the LV and SA patterns, group 1 here is the bold text before the two numbers, not
	 * after them.
	 */
	private final static String kNoResultsRegExTR = "<b>([^<]*?)</b>[^<]*?<b>\\d+</b>[^<]*?<b>\\d+</b>";
	private static Pattern mNoResultsRegExTR;

	private final static String kNoResultsRegExSA = "<b>\\d+</b>[^<]*?<b>\\d+</b>[^<]*?<b>(.*?)</b>";
	private static Pattern mNoResultsRegExSA;

	/**
	 * The greedy .* after the opening tag makes the match use the last numbered pair on the page,
	 * not the first.
	 */
	private final static String kNoResultsRegExLT = "(?:<div\\s+id=prs>|<font\\s+size=\\-1>).*<b>\\d+</b>[^<]*?<b>\\d+</b>[^<]*?<b>(.*?)</b>";
	private static Pattern mNoResultsRegExLT;

	/**
	 * Group 1 is the result link's href, cut before any %3C and what follows it, so the captured
	 * URL stops where an encoded '<' begins.
	 */
	private final static String kRegExGoogleLV = 
		"(?:(?:<(?:div|li) class=g>(?:<!--m-->)?\\s*).*?(?:<td\\s+valign=top>)*|<(?:div|li) class=g[^>]*?>(?:<!--m-->)?\\s*(?:<span.*?</span>|<link[^>]*?>)?)\\s*<h(?:3|2)\\s+class=r><a\\s+href=\"([^\"]*?)(?:%3C[^\"]*?)*\"\\s+(?:[^>]*?onmousedown=[^>]*?>|class=\\S+>)";
	private static Pattern mRegExGoogleLV;

	/**
	 * Group 1 is the whole 403 Forbidden title, and a match of it marks a banned response.
	 */
	private final static String kRegExGoogleBan = "(<title>\\s*403 Forbidden\\s*</title>)";
	private static Pattern mRegExGoogleBan;
	
	/**
	 * Plain IP addresses kept in a fixed order, so any index into this array moves if an entry is
	 * added or removed.
	 */
	static final String[] kGoogleDataCenters = {
		"64.233.161.18", "64.233.161.99", "64.233.161.104", "64.233.161.107", "64.233.161.147", "64.233.167.99", "64.233.167.104",
		"64.233.167.147", "64.233.169.104", "64.233.171.99", "64.233.171.104", "64.233.171.107", "64.233.171.147", "64.233.179.99",
		"64.233.179.104", "64.233.179.107", "64.233.183.99", "64.233.183.103", "64.233.183.104", "64.233.183.147", "64.233.185.99",
		"64.233.185.104", "64.233.187.99", "64.233.187.104", "64.233.187.107", "64.233.189.104", "66.102.1.99", "66.102.1.104",
		"66.102.1.107", "66.102.1.147", "66.102.9.18", "66.102.9.99", "66.102.9.104", "66.102.9.147", "66.249.81.99", "66.249.81.104",
		"66.249.81.147", "66.249.83.99", "66.249.83.104", "66.249.89.99", "66.249.89.104", "66.249.89.107", "66.249.91.99",
		"66.249.91.104", "66.249.91.147", "66.249.91.184", "66.249.93.99", "66.249.93.104", "72.14.205.99", "72.14.205.104",
		"72.14.205.107", "72.14.205.147", "72.14.207.99", "72.14.207.104", "72.14.207.107", "72.14.209.99", "72.14.209.104",
		"72.14.211.99", "72.14.211.104", "72.14.221.99", "72.14.221.104", "72.14.221.107", "72.14.221.147", "72.14.235.99",
		"72.14.235.104", "72.14.235.107", "72.14.235.147",
		"74.125.39.147",
		"209.85.135.104", "209.85.165.99", "209.85.165.104", "209.85.165.107", "209.85.165.147",		
		"216.239.51.99", "216.239.51.104", "216.239.51.107", "216.239.59.99", "216.239.59.103", "216.239.59.104", "216.239.59.147" };


	private final static String kGoogleAdwordsAustriaSEName = "Google.AdWords.at";
	private final static String kBulgariaSEName = "Google.bg";
	private final static String kCroatiaSEName = "Google.hr";
	private final static String kAdwordsNorwaySEName = "Google.AdWords.no";
	/**
	 * This name differs from kTWSEName only by its trailing space, so trimming either name makes
	 * the two engines collide.
	 */
	private final static String kTWSimpleChineseSEName = "Google.com.tw ";
	private final static String kTWSEName = "Google.com.tw";	//search engine name for Google.com.tw
	private final static String kGoogleCat = "Google.cat";
	private final static String kGoogleImage = "Google.image";	//google image search engine
	final static String kGoogleNewsDE = "Google.News.De";
	final static String kGoogleQA = "Google.qa";
	final static String kGoogleQAAdwords = "Google.AdWords.qa";
	final static String kGoogleRussiaAdwords = "Google.AdWords.ru";
	final static String kGoogleElSalvador = "Google.com.sv";

	final static String kGoogleNewsAU = "Google.News.au";

	final static String kGoogleCLAdwords = "Google.AdWords.cl";

	/**
	 * These tables start as null and are shared by all Google instances, so filling them touches
	 * every engine.
	 */
	private static Hashtable mDefaultLanguages = null;	//map of default languages certain google domains; to move to preset?
	private static Hashtable mRegExResults = null;	//map of regular expression result indexes for each domain; to move to preset?
	private static Hashtable mPrefixHash = null;	//hashtable used for parsing known url prefixes; to move to preset?
	/**
	 * The results-per-page choices, in ascending order from 10 to 100.
	 */
	private static int mPageOptions[] = new int[] { 10, 20, 30, 50, 100 };
	
	private static final String kEN = "en";
	private static final String kFR = "fr";
	private static final String kES = "es";
	private static final String kUS = "us";
	private static final String kDE = "de";
	private static final String kIT = "it";
		
	protected static final String kImagePathGoogle = "com/evdevel/awebrank/searchengine/google.gif";
	public static final String kGoogleLocal = "Google.local";
	public static final String kGoogleAdwordsLocal = "Google.AdWords.local";

	private Hashtable mLocales;	//TODO: make a preset class out of all this static stuff!?
	
}
