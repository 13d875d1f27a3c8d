/*
 * Declares Google Suggest support: building a suggest URL for a keyword and country, parsing a
 * response string into an untyped ArrayList, and listing supported countries as an untyped Vector.
 */
package com.evdevel.awebrank.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;

public interface ISearchEngineGoogleSuggest {

	ArrayList ParseGoogleSuggest(String str);

	/**
	 * Callers must handle the encoding and malformed-URL exceptions that URL building may raise.
	 */
	URL GetSuggestURLForKeyword(String s, String country)
			throws UnsupportedEncodingException, MalformedURLException;

	Vector GetGoogleSuggestCountries();

}
