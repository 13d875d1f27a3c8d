/*
 * Declares a source that supplies translations and spelling corrections, lists its translation
 * languages and did-you-mean source names with display names, and builds request URLs from a Query
 * plus a setting or language and engine.
 */
package com.evdevel.awebrank.searchengine;

public interface ITranslationSource {

	String GetDidYouMeanSourceDisplayName(String name);

	String[] GetDidYouMeanSourceNames();

	String GetCorrectSpelling(String keywords2, String name);

	String GetSourceName();

	String GetTranslation(String keywords);

	String[] GetTranslationLanguages();

	String GetDidYouMeanURL(Query q, String setting);

	public String GetURL(Query q, String langCode, String engine);
}
