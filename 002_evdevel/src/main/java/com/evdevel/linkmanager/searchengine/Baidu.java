/*
 * Builds Baidu query URLs and scrapes Baidu result pages for result links, the next-page link and
 * the total hit count, for use through the shared SearchEngine methods. Regular expressions are
 * compiled on first use into static fields and then reused by every instance. The constructor
 * fills the static image-path table, and GetSubSearchEngineList copies it once. Page parsing
 * narrows the HTML to a result section where one is found, then hands it with a link pattern to
 * the inherited GetURLs. No query parameters are offered, so the parameter methods return an empty
 * map, zero or null.
 */
package com.evdevel.linkmanager.searchengine;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Baidu.com search link holder, handles the search queries to Baidu.com.
 */
public class Baidu extends SearchEngine implements ISearchEngine,
                                                   ISearchKeyword
{
   private static final String kImagePath = "com/evdevel/linkmanager/searchengine/baidu.gif";

   private static Pattern      mRegEx;
   private static Pattern      mNextRegEx;
   private static Pattern      mGetUrlFromPageResult;
   private static Pattern      mExtractNrResults;
   private static ImageIcon    mImage;
   private static ArrayList    mSubSearchEngineList;
   private static Hashtable    mImagePaths;
   /**
    * Per-instance parameter map, created empty on the first GetQueryParameters call.
    */
   private        HashMap      mSEParams;

   public Baidu()
   {
      // Every construction replaces the static table, so it holds only the single Baidu entry;
      // GetSubSearchEngineList reads this table, so an instance must be created before that call.
      mImagePaths = new Hashtable();

      mImagePaths.put( "Baidu", kImagePath );
   }

   public int ExtractResultsFromPage( String aPage, String aSEName ) throws Exception
   {
      // Group 1 is the lazy text between the right-aligned cell and the first digits followed by a
      // dot. GetSearchResults cleans it even when nothing matched.
      Matcher     matcher  = GetExtractNrResults().matcher( aPage );
      String      noResults = new String( "" );
      boolean     found = false;

      if ( matcher.find() )
      {
         noResults = matcher.group( 1 );
         found = true;
      }

      noResults = GetSearchResults( noResults );

      if ( found )
      {
         // If the cleaned text is still not a decimal number, parseInt throws and the exception
         // leaves this method.
         return Integer.parseInt( noResults, 10 );
      }
      else
      {
         return 0;
      }
   }

    public String GetDisplayName( String aSearchEngine )
    {
        return( "Baidu" );
    }

   public String GetEncoding()
   {
        return( "UTF-8" );
   }

   public ImageIcon GetImage( String aCountry )
   {
      // implementation of singleton
      if ( mImage == null )
      {
         mImage = GetImageIcon( kImagePath );
      }

      return( mImage );
   }

    public String GetName()
    {
        return( "Baidu" );
    }

   public String GetNext( String aPage, String aSearchEngineName ) throws Exception
   {
      return GetNextWithPrefix( "http://www.baidu.com/", LastPage( aPage, GetNextRegExPattern() ) );
   }

   /**
    * See ISearchEngine interface for JavaDoc.
    */
   public URL GetQueryURL( String aQuery, int aPageNumber, String aCountry ) throws MalformedURLException, UnsupportedEncodingException
   {
      String      encodedQuery = URLEncoder.encode( aQuery, "UTF-8" );
      String      googleLink = "http://www.baidu.com/";


      if ( aPageNumber == 0 )
      {
         googleLink += "s?wd=link:" + encodedQuery + "&cl=3";
      }

      return( new URL( googleLink ) );
   }
   public URL GetQueryURL( String aQuery, int aPageNumber, String aCountry, Object aParameters ) throws MalformedURLException, UnsupportedEncodingException
   {
      return( null );
   }

   public ArrayList GetSubSearchEngineList()
   {
      // Built only once, from the keys present at that moment; later constructor calls replace
      // mImagePaths but not this cached list.
      if ( mSubSearchEngineList == null )
      {
         mSubSearchEngineList = new ArrayList();

         Enumeration en = mImagePaths.keys();

         while( en.hasMoreElements() )
         {
            mSubSearchEngineList.add( en.nextElement() );
         }
      }

      return( mSubSearchEngineList );
   }

   public void GetURLsFromPage( String aPage, ArrayList aResult,
                                HashSet aResultSet, String aSEName ) throws Exception
   {
      Matcher matcher = GetUrlFromPageResultPattern().matcher( aPage );
      // When the page has the ScriptDiv block, only the text after it up to </html> is scanned for
      // links.
      if ( matcher.find() )
      {
         GetURLs( aResult, aResultSet, matcher.group( 1 ), GetRegExPattern(), "UTF-8" );
      }
      else
      {
         // try the regular way;
         GetURLs( aResult, aResultSet, aPage, GetRegExPattern(), "UTF-8" );
      }
   }

   public boolean IsLastPage( int aResultSize, String aNextPageURL, String aSEName, boolean aNewResults ) throws Exception
   {
      // The engine name and the aNewResults flag are not used; the inherited two-argument check
      // decides.
      return( IsLastPage( aResultSize, aNextPageURL ) );
   }

   public boolean IsUpdateAvailable()
   {
      return( true );
   }

   public void BuildSEParameters()
   {
      mSEParams = new HashMap();
   }


    public int GetMaxParameterIndex()
    {
    return ( 0 );
    }

    public String GetParameterDescription ( String aSearchEngineName, int aParameterIndex )
    {
    switch( aParameterIndex )
        {

        default:
            return null;
        }
    }

    public int[] GetParameterType ( int aParameterIndex )
    {
        switch( aParameterIndex )
        {

        default:
            return null;
        }
    }

    public URL GetQuery ( String aQuery, String aSE, HashMap aParameters, int aPage )
    throws MalformedURLException
    {
    String          query = null;

        try
        {
            // encode the query parameter
            query = URLEncoder.encode( aQuery, "UTF-8" );
        }
        catch( Exception e )
        {
        }

        // Falls back to the raw query if encoding throws. Unlike GetQueryURL, no link: prefix is
        // added, and aSE and aParameters are not read.
        if ( query == null )
        {
            query = aQuery;
        }

        String url = "http://www.baidu.com/";

        // As in GetQueryURL, pages other than 0 return the bare root.
        if ( aPage == 0 )
            {
                url += "s?wd=" + query + "&cl=3";
            }


        return( new URL( url ) );
    }

    public HashMap GetQueryParameters( String aSearchEngineName )
    {
        if ( mSEParams == null )
        {
            BuildSEParameters();
        }

        return( mSEParams );
    }

    public String GetValueDescription( String aSearchEngineName, int aParameterIndex, int aValueIndex )
    {
        {
            switch ( aParameterIndex )
            {
                default:
                    return( null );
            }
        }
    }

    private Pattern     GetRegExPattern()
   {
      if ( mRegEx == null )
      {
         // Captures the href of the anchor in each td class=f cell, allowing optional bold font
         // tags and onclick attributes before it.
         mRegEx = Pattern.compile( "<td\\s+class=f>\\s*(?:<font\\s+size=-1\\s+color=#\\S+><b>\\S+</b></font>)*<a(?:\\s+onclick=\"(?:[^\"]*?)\")*\\s+href=\"(.*?)\"\\s+", Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
      }

      return( mRegEx );
   }

   private Pattern     GetNextRegExPattern()
   {
      if ( mNextRegEx == null )
      {
         // The greedy <html.* makes the match settle on the last size-3 font link that closes a
         // div. Group 1 is the unquoted href up to the closing >.
         mNextRegEx = Pattern.compile( "<html.*<a\\s+href=(.*?)><font\\s+size=3>.*?</font></a></div><br>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
      }

      return( mNextRegEx );
   }

   private Pattern     GetUrlFromPageResultPattern()
   {
      if ( mGetUrlFromPageResult == null )
      {
         // The greedy prefix selects the last ScriptDiv, and the lazy group stops at the first
         // </html> after it.
         mGetUrlFromPageResult = Pattern.compile( "<html.*<DIV\\s+id=ScriptDiv>(.*?)</html>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
      }

      return( mGetUrlFromPageResult );
   }

   private static Pattern     GetExtractNrResults()
   {
      if ( mExtractNrResults == null )
      {
         mExtractNrResults = Pattern.compile( "</td>\\s*<td\\s+align=\"right\"\\s+nowrap>(.*?)\\d+[.]", Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
      }

      return( mExtractNrResults );
   }
}
