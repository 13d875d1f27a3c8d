package com.evdevel.keywordanalyzer;

import java.util.ArrayList;

/**
*	Wrapper object for keyword analysis settings.
*	As AbstractProject.loadUrlAnalysis fills it (and the report and ReportHtmlHelper read it):
*	getTitleText() the page URL, getKeyword() its title, isExactMatch() nofollow, getMaxLength() the
*	page size in bytes, getRank() the crawl depth, getCount() the page rank, getPosition() the Alexa
*	rank, getDescription() the domain IP, getSuffix()/getLabel()/getPattern()/getTooltip() the meta
*	description/author/keywords/robots, getIndex() the word count, and the phrase lists: body
*	(getIncludes), title (getExcludes), alt (getSynonyms), link (getStopWords), meta keywords
*	(getAliases), meta description (getVariants), headings (getMatches).
*/
public class AnalysisSettings{
	
	// options
	private boolean wholeWord = false;
	private boolean matchCase = false;
	private String keyword;
	private boolean exactMatch;
	private int maxLength;
	private String prefix;
	private int rank;
	private String description;
	private String suffix;
	private String label;
	private String pattern;
	private String tooltip;
	private String title;
	private int count;
	private int position;
	
	/**
	 * The lists are stored as given and handed out by the getters, so changes made through a
	 * getter show up in this object.
	 */
	private ArrayList includes;
	private int index;
	private ArrayList excludes;
	private ArrayList synonyms;
	private ArrayList stopWords;
	private ArrayList aliases;
	private ArrayList variants;
	private ArrayList matches;
	
	public AnalysisSettings(String		titleName,
							String 		matchString,
							boolean 	wholewords,
							boolean 	matchcase,
							boolean 	exactmatch,
							int 		maxlength,
							String		prefixText,
							int 		ranking,
							int 		count,
							int 		position,
							String 		description,
							String 		suffixText,
							String 		labelText,
							String 		patternText,
							String 		tooltipText,
							ArrayList 	includesNames,
							int 		overideIndex,
							ArrayList	excludesNames,
							ArrayList 	synonymsList,
							ArrayList 	stopWordsList,
							ArrayList 	aliasList,
							ArrayList 	variantsList,
							ArrayList 	matchList)
	{
		this.title = titleName;
		keyword = matchString;
		wholeWord = wholewords;
		matchCase = matchcase;
		exactMatch = exactmatch;
		maxLength = maxlength;
		prefix = prefixText;
		rank = ranking;
		this.count = count;
		this.position = position;
		this.description = description;
		suffix = suffixText;
		label = labelText;
		pattern = patternText;
		tooltip = tooltipText;
		includes = includesNames;
		// Stored from the overideIndex argument and exposed through getIndex.
		index = overideIndex;
		 
		excludes = excludesNames;
		synonyms = synonymsList;
		stopWords = stopWordsList;
		aliases = aliasList;
		variants = variantsList;
		matches = matchList;
	}

	public int getIndex()
	{
		return index;
	}

	public ArrayList getIncludes()
	{
		return includes;
	}

	/**
	 * Returns the position
	 */
	public int getPosition()
	{
		return position;
	}

	/**
	 * Returns the prefix
	 */
	public String getPrefix()
	{
		return prefix;
	}

	/**
	 * Returns the description
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Returns whether the match should be case sensitive
	 */
	public boolean isMatchCase()
	{
		return matchCase;
	}

	/**
	 * Returns whether the match should be an exact match
	 */
	public boolean isExactMatch()
	{
		return exactMatch;
	}

	/**
	 * Returns the label
	 */

	public String getLabel(){
			return label;
	}

	public String getSuffix()
		{
			return suffix;
		}

	public String getPattern()
	{
		return pattern;
	}
	///////////////////////////////////////////////////////////////////////////
	public String getTooltip()
	{
		return tooltip;
	}
	///////////////////////////////////////////////////////////////////////////
	public int getCount()
	{
		return count;
	}
	///////////////////////////////////////////////////////////////////////////
	public int getMaxLength()
	{
		return maxLength;
	}
	///////////////////////////////////////////////////////////////////////////
	public int getRank()
	{
		return rank;
	}
	///////////////////////////////////////////////////////////////////////////
	public boolean isWholeWord()
	{
		return wholeWord;
	}
	///////////////////////////////////////////////////////////////////////////
	public String getKeyword()
	{
		return keyword;
	}
	///////////////////////////////////////////////////////////////////////////
	public String getTitleText()
	{
		return title;
	}
	public ArrayList getExcludes(){
		return excludes;
	}

	public ArrayList getSynonyms(){
		return synonyms;
	}

	public ArrayList getStopWords(){
		return stopWords;
	}

	public ArrayList getAliases(){
		return aliases;
	}

	public ArrayList getVariants(){
		return variants;
	}

	public ArrayList getMatches(){
		return matches;
	}
	
}
