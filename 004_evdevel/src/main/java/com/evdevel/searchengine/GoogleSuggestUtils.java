/*
 * Builds keyword-suggestion request URLs and pulls the suggestion strings out of the responses.
 * Parsing runs two regular expressions in turn: the first isolates the nested list in the
 * response, and the second walks its bracketed items and keeps each item's first quoted string.
 * Both patterns are compiled on first use into static fields that all instances share.
 */
package com.evdevel.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.evdevel.awebrank.searchengine.ISearchEngineGoogleSuggest;

public class GoogleSuggestUtils implements ISearchEngineGoogleSuggest
{
	public static final String kGoogleSuggestRegExp      = "[^\\[]*?\\[[^\\[]*?\\[(.*?)\\][^\\]]*?\\]\\)";
	public static final String kGoogleSuggestItemsRegExp = "\\[\"(.*?)\"[^\\]]*?()\\]";
	
	public static final String kGoogleSuggestCountries[] = new String[] { "us", "de", "fr", "it", "uk", "ro", "es", "ru", "ca", "cn", "at", "be", "jp", "hu", "se", "no", "dk", "nl", "gr", "pt", "mx", "br" };
	
	private static Pattern mRegExGoogleSuggest;
	private static Pattern mRegExGoogleSuggestItems;
	
	public URL GetSuggestURLForKeyword( String pKeyword, String pCountryCode ) throws UnsupportedEncodingException, MalformedURLException
	{
		StringBuffer tURL = new StringBuffer( "http://clients1.google" );
		tURL.append( SearchEngineUtils.GetDomainForCountryCode( pCountryCode ) );
		tURL.append( "/complete/search?client=hp&q=" );
		// UTF-8 encoding turns "red shoes" into "red+shoes".
		tURL.append( URLEncoder.encode( pKeyword, "UTF-8" ) );
		tURL.append( "&cp=6" );
		return( new URL( tURL.toString() ) );
	}
	
	public ArrayList ParseGoogleSuggest( String pResponse )
	{	
		String tResponse = pResponse.replaceAll( "&nbsp;", " " );
		
		ArrayList tLst = new ArrayList();
		
		Matcher tMatcher = GetRegExGoogleSuggest().matcher( tResponse );
		
		String tSB = null;
		// Only the first match counts: for h(["red",[["red shoes",0],["red dress",0]],{}]) group 1
		// is ["red shoes",0],["red dress",0], and with no match an empty list is returned.
		if ( tMatcher.find() )
		{
			tSB = tMatcher.group( 1 );
		}
	
		if ( tSB == null )
		{
			return( tLst );
		}
		
		tMatcher = GetRegExGoogleSuggestItems().matcher( tSB );
		
		// These are the JSON-escaped bold tags as literal backslash text, not real angle brackets.
		String tBold = "\\u003Cb\\u003E";
		String tBoldEnd = "\\u003C\\/b\\u003E";
		
		while ( tMatcher.find() )
		{
			String tsItem = tMatcher.group( 1 );
			String tsQueries = tMatcher.group( 2 );
			
			//remove "<b></b>"
			tsItem = tsItem.trim();
			int index = tsItem.indexOf( tBold );
			
			// Only the first occurrence is checked: a backslash before it keeps the marker,
			// otherwise replace drops every occurrence, and the trim above makes index 0 mean the
			// item starts with it.
			if (  index != -1 )
			{
				// found "<b>"
				if(  index != 0 )
				{
					if( tsItem.charAt( index - 1) != '\\' )
					{
						tsItem = tsItem.replace( tBold, "" );
					}
				}
				else
				{
					tsItem = tsItem.replace( tBold, "" );
				}
			}
			
			index = tsItem.indexOf( tBoldEnd );
			
			if ( index != -1 )
			{
				// found "</b>"
				if(  index != 0 )
				{
					if( tsItem.charAt( index - 1) != '\\' )
					{
						tsItem = tsItem.replace( tBoldEnd, "" );
					}
				}
				else
				{
					tsItem = tsItem.replace( tBoldEnd, "" );
				}
			}
			
			tsQueries = tsQueries.trim();
			tLst.add( tsItem );
		}
		
		return( tLst );
	}
	
	public Vector GetGoogleSuggestCountries()
	{
		// A new Vector is built on each call, so callers can change it without affecting the
		// shared array.
		return( new Vector( Arrays.asList( kGoogleSuggestCountries ) ) );
	}
	
	/**
	 * DOTALL lets '.' cross line breaks in the response.
	 */
	private static Pattern GetRegExGoogleSuggest()
	{
		if( mRegExGoogleSuggest == null )
		{
			mRegExGoogleSuggest = Pattern.compile( GoogleSuggestUtils.kGoogleSuggestRegExp, Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
		}
		return( mRegExGoogleSuggest );
	}
	
	private static Pattern GetRegExGoogleSuggestItems()
	{
		if( mRegExGoogleSuggestItems == null )
		{
			mRegExGoogleSuggestItems = Pattern.compile( GoogleSuggestUtils.kGoogleSuggestItemsRegExp, Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
		}
		return( mRegExGoogleSuggestItems );
	}
}
