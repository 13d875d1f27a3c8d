/*
 * Builds a Google Suggest request address and extracts suggested terms from the reply text.
 * parseSuggestions runs two regular expressions: the outer one finds the nested bracketed list,
 * and the inner one walks each quoted entry in it. Bold markers are then stripped from each term.
 * Both patterns are compiled on first use and kept in static fields.
 */
package com.evdevel.search;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class that creates the URL used perform Google Suggest searches and
 * retrieves/parses the results as well.
 *
 */
public class GoogleSuggest {

	// Outer level pattern
	private static Pattern outerPattern;

	// Inner level pattern
	private static Pattern innerPattern;

	// Regex for outer level search
	public static final String outerRegex = "[^\\[]*?\\[[^\\[]*?\\[(.*?)\\][^\\]]*?\\]\\)";

	// Regex for inner level search
	public static final String innerRegex = "\\[\"(.*?)\"[^\\]]*?()\\]";

	// Country codes
	public static final String languageCodes[] = {
		"us", "de", "fr", "it", "uk",
		"ro", "es", "ru", "ca", "cn",
		"at", "be", "jp", "hu", "se",
		"no", "dk", "nl", "gr", "pt",
		"mx", "br"
	};


	/**
	 * Create the Google Suggest query URL.
	 */
	public static URL buildSuggestUrl(String query, String languageCode)
	throws UnsupportedEncodingException, MalformedURLException {
		StringBuffer sb = null;

		sb = new StringBuffer("http://clients1.google");

		// The host suffix comes from CountryDomains for the given code.
		sb.append(CountryDomains.getDomainSuffix(languageCode));
		sb.append("/complete/search?client=hp&q=");
		// For the query new york, the encoded part becomes new+york, since URLEncoder turns spaces
		// into plus signs.
		sb.append(URLEncoder.encode(query, "UTF-8"));
		sb.append("&cp=6");

		return new URL(sb.toString());
	}

	/**
	 * Parse the suggested terms from the search result.
	 */
	public static ArrayList parseSuggestions(String text) {

		text = text.replaceAll("&nbsp;", " ");

		ArrayList terms = new ArrayList();

		Matcher outerMatcher = getOuterPattern().matcher(text);

		String initialSuggested = null;
		String searchedTerm = null;

		if (outerMatcher.find()) {
			initialSuggested = outerMatcher.group(1);
		}

		// A reply with no bracketed list yields an empty list, not null.
		if (initialSuggested == null) return terms;

		Matcher innerMatcher = getInnerPattern().matcher(initialSuggested);

		String boldStart = "\\u003Cb\\u003E";
		String boldEnd   = "\\u003C\\/b\\u003E";

		// Group 1 of each inner match is one quoted suggestion; group 2 is an empty group.
		while (innerMatcher.find()) {
			searchedTerm = innerMatcher.group(1);
			initialSuggested = innerMatcher.group(2);

			searchedTerm = searchedTerm.trim();

			// Each marker is removed everywhere by replace only when its first occurrence is at
			// index 0 or is not preceded by a backslash; if that first occurrence is escaped, none
			// of them are removed.
			int boldStartIndex = searchedTerm.indexOf(boldStart);

			if (boldStartIndex != -1) {
				if (boldStartIndex == 0) {
					searchedTerm = searchedTerm.replace(boldStart, "");
				} else {
					if (searchedTerm.charAt(boldStartIndex-1) != '\\') {
						searchedTerm = searchedTerm.replace(boldStart, "");
					}
				}
			}

			int boldEndIndex = searchedTerm.indexOf(boldEnd);

			if (boldEndIndex != -1) {
				if (boldEndIndex == 0) {
					searchedTerm = searchedTerm.replace(boldEnd, "");
				} else {
					if (searchedTerm.charAt(boldEndIndex-1) != '\\') {
						searchedTerm = searchedTerm.replace(boldEnd, "");
					}
				}
			}

			initialSuggested = initialSuggested.trim();
			terms.add(searchedTerm);
		}

		return terms;
	}

	/**
	 * Compiled lazily with CASE_INSENSITIVE and DOTALL, so matches may span line breaks.
	 */
	private static Pattern getOuterPattern() {
		if (outerPattern == null) {
			outerPattern = Pattern.compile(outerRegex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return outerPattern;
	}

	private static Pattern getInnerPattern() {
		if (innerPattern == null) {
			innerPattern = Pattern.compile(innerRegex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}

		return innerPattern;
	}
}
