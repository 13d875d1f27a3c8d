package com.evdevel.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

//----------------------------------------------------------------------------------

/**
 * Splits a string into tokens, returning them from the end of the string toward its start.
 */
public class DelimitedTokenizer implements Enumeration
{

	/**
	 * tokenEnd is the index of the last character of the next token; the scan never goes below
	 * lowerBound, which is always 0 here.
	 */
	private int tokenEnd, searchPos, lowerBound;
	private String text, delimiters;
	private boolean returnDelimiters, delimitersChanged;
	private char maxDelimiterChar;

	/**
	 * Constructs a string tokenizer for the specified string. The returnDelimiters flag is specified
	 * by the provided argument.
	 * <p>
	 * If the returnDelimiters flag is true, then the delim characters are also returned as tokens.
	 * Each delimiter is returned as a string of length one. If the flag is false, the delimiter
	 * characters are skipped and only tokens are returned.
	 * 
	 * @param text
	 *            a string to be parsed.
	 * @param delimiters
	 *            the delimiters.
	 * @param returnDelimiters
	 *            flag indicating whether to return the delimiters as tokens.
	 */
	public DelimitedTokenizer(String text, String delimiters, boolean returnDelimiters)
	{
		// For an empty text this starts at -1, so hasMoreTokens is false and nextToken throws
		// without touching charAt.
		tokenEnd = text.length() - 1;
		// searchPos equal to text.length() marks "no cached skip", which makes nextToken do its
		// own backward skip.
		searchPos = text.length();
		delimitersChanged = false;
		this.text = text;
		this.lowerBound = 0;
		this.delimiters = delimiters;
		this.returnDelimiters = returnDelimiters;
		computeMaxDelimiterChar();
	}
	//----------------------------------------------------------------------------------
	
	/**
	 * Constructs a string tokenizer for the specified string. The characters in the delimiters argument
	 * are the delimiters for separating tokens. Delimiter characters themselves will not be treated
	 * as tokens.
	 * 
	 * @param text
	 *            a string to be parsed.
	 * @param delimiters
	 *            the delimiters.
	 */
	public DelimitedTokenizer(String text, String delimiters)
	{
		this(text, delimiters, false);
	}

	//----------------------------------------------------------------------------------
	
	/**
	 * Constructs a string tokenizer for the specified string. The tokenizer uses the default
	 * delimiter set, which is " \t\n\r\f": the space character, the tab character, the
	 * newline character, the carriage-return character, and the form-feed character. Delimiter
	 * characters themselves will not be treated as tokens.
	 * 
	 * @param text
	 *            a string to be parsed.
	 */
	public DelimitedTokenizer(String text)
	{
		this(text, " \t\n\r\f", false);
	}

	/**
	 * Returns the same value as the <code>hasMoreTokens</code> method. It exists so that this class
	 * can implement the <code>Enumeration</code> interface.
	 * 
	 * @return <code>true</code> if there are more tokens; <code>false</code> otherwise.
	 */
	public boolean hasMoreElements()
	{
		return hasMoreTokens();
	}

	//----------------------------------------------------------------------------------
	
	/**
	 * Tests if there are more tokens available from this tokenizer's string. If this method returns
	 * <tt>true</tt>, then a subsequent call to <tt>nextToken</tt> with no argument will
	 * successfully return a token.
	 * 
	 * @return <code>true</code> if and only if there is at least one token in the string before the
	 *         current position; <code>false</code> otherwise.
	 */
	public boolean hasMoreTokens()
	{
		// Caches the skipped position in searchPos so the following nextToken can reuse it instead
		// of scanning again.
		searchPos = skipDelimitersBackward(tokenEnd);
		// The test includes lowerBound, so a token made only of the character at index 0 is
		// reported too.
		return searchPos >= lowerBound;
	}
	
	//----------------------------------------------------------------------------------
	
	public String nextToken()
	{
		// The cached searchPos is reused only when it was set by hasMoreTokens and the delimiters
		// have not changed since; otherwise the skip is redone with the current delimiter set.
		tokenEnd = (searchPos > text.length() - 1 || delimitersChanged) ? skipDelimitersBackward(tokenEnd)
				: searchPos;
		delimitersChanged = false;
		// Clearing the cache here forces a fresh skip next time unless hasMoreTokens is called
		// first.
		searchPos = text.length();
		if (tokenEnd < lowerBound)
			throw new NoSuchElementException();

		int end = tokenEnd;

		// tokenEnd now points at the delimiter before the token (or lowerBound - 1), so the
		// substring below covers exactly the token, e.g. text "a,bc" gives "bc" from indexes 2 to
		// 3.
		tokenEnd = findDelimiterBackward(tokenEnd);
		return text.substring(tokenEnd + 1, end + 1);
	}

	//----------------------------------------------------------------------------------
	
	/**
	 * Returns the next token in this tokenizer's string. First, the set of characters
	 * considered to be delimiters by this tokenizer is changed to be the
	 * characters in the string <code>delimiters</code>. Then the next token in the string before the
	 * current position is returned. The current position is moved before the recognized token.
	 * The new delimiter set remains the default after this call.
	 * 
	 * @param delimiters
	 *            the new delimiters.
	 * @return the next token, after switching to the new delimiter set.
	 */
	public String nextToken(String delimiters)
	{
		this.delimiters = delimiters;
		delimitersChanged = true;
		// Must follow the delimiter update, since both scans use maxDelimiterChar as a quick
		// reject before indexOf.
		computeMaxDelimiterChar();
		return nextToken();
	}

	//----------------------------------------------------------------------------------
	
	/**
	 * Returns the same value as the <code>nextToken</code> method, except that its declared return
	 * value is <code>Object</code> rather than <code>String</code>. It exists so that this class
	 * can implement the <code>Enumeration</code> interface.
	 * 
	 * @return the next token in the string.
	 */
	public Object nextElement()
	{
		return (Object) nextToken();
	}
	
	//----------------------------------------------------------------------------------
	
	/**
	 * Returns the text that lies before the current token end.
	 */
	public String getRemainingText()
	{
		// tokenEnd is the delimiter index after a token, so the result excludes that delimiter; if
		// tokenEnd is -1, the result is empty.
		int textPos = Math.max(tokenEnd, lowerBound);
		return text.substring(0, textPos);
	}

	//----------------------------------------------------------------------------------
	
	private void computeMaxDelimiterChar()
	{
		// A null delimiter set leaves 0 here; the first skip then throws NullPointerException.
		if (delimiters == null)
		{
			maxDelimiterChar = 0;
			return;
		}

		char m = 0;
		for (int i = 0; i < delimiters.length(); i++)
		{
			char ch = delimiters.charAt(i);
			if (m < ch)
				m = ch;
		}
		maxDelimiterChar = m;
	}

	//----------------------------------------------------------------------------------
	
	/**
	 * Skips delimiters backward starting from the specified position. If returnDelimiters is false, returns
	 * the index of the first non-delimiter character at or before startPos, or lowerBound - 1 if none. If
	 * returnDelimiters is true, startPos is returned.
	 */
	private int skipDelimitersBackward(int startPos)
	{
		if (delimiters == null)
			throw new NullPointerException();

		int position = startPos;
		// With returnDelimiters set no skipping happens, so delimiters become tokens of their own.
		while (!returnDelimiters && position >= lowerBound)
		{
			char c = text.charAt(position);
			// Characters above the largest delimiter cannot be delimiters, which avoids the
			// indexOf search for most text.
			if ((c > maxDelimiterChar) || (delimiters.indexOf(c) < 0))
				break;
			position--;
		}
		return position;
	}

	//----------------------------------------------------------------------------------
	
	/**
	 * Scans backward from startPos and returns the index of the nearest delimiter character,
	 * or lowerBound - 1 if no such delimiter is found. If returnDelimiters is true and the
	 * character at startPos is itself a delimiter, the position before it is returned.
	 */
	private int findDelimiterBackward(int startPos)
	{
		int position = startPos;
		while (position >= lowerBound)
		{
			char c = text.charAt(position);
			if ((c <= maxDelimiterChar) && (delimiters.indexOf(c) >= 0))
				break;
			position--;
		}
		// When the token starts on a delimiter, step past that one character so it comes back as a
		// one-character token.
		if (returnDelimiters && startPos == position)
		{
			char c = text.charAt(position);
			if ((c <= maxDelimiterChar) && (delimiters.indexOf(c) >= 0))
				position--;
		}
		return position;
	}

}
