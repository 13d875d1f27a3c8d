/*
 * Builds Dogpile query URLs and scrapes Dogpile result pages for result links, the next-page link
 * and an estimated hit count. Result pages are cut at the right-rail "Are you looking for" block
 * before scanning. Result URLs are taken from the window.status text of each link. Two query
 * parameters, a search mode and an adult filter, are described through the parameter methods, and
 * GetQuery reads them as SEParameter selections. Icons and the sub-engine list are cached in
 * static fields that the constructor sets up.
 */
package com.evdevel.linkmanager.searchengine;

import com.evdevel.util.Message;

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
 * Dogpile.com search link holder, handles the search queries to Dogpile.com.
 */
public class Dogpile extends SearchEngine implements ISearchEngine,
                                                     ISearchKeyword
{
   private static final String      kImagePath = "com/evdevel/linkmanager/searchengine/dogpile.gif";

   /**
    * Group 1 is the text the page assigns to window.status on mouse-over, and it is used as the
    * result URL.
    */
   private static final Pattern     kRegExPattern = Pattern.compile( "onMouseOver=\"window.status='(.*?)'", Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
   /**
    * The greedy <html.* picks the last href that comes before the word Next.
    */
   private static final Pattern     kNextRegExPattern = Pattern.compile( "<html.*href=\"(.*?)\">Next", Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
   /**
    * Matches text such as "<B> 1 - 10 </B> of N from All Search Engines" and captures N.
    */
   private static final Pattern     mExtractPattern = Pattern.compile( "<B>\\s+\\d+\\s+[-]\\s+\\d+\\s+<[/]B>\\s+of\\s+(.*?)\\s+from\\s+All\\s+Search\\s+Engines", Pattern.CASE_INSENSITIVE | Pattern.DOTALL );

   private static Pattern      mOmitSponsoredRegEx;
   private static ImageIcon    mImage;
   private static ArrayList    mSubSearchEngineList;
   private static Hashtable    mImagePaths;
   /**
    * Per-country icon cache used by GetImage; every constructor call resets it.
    */
   private static Hashtable    mImageObjects;

   private        HashMap      mSEParameters;


   private Pattern     GetOmitSponsoredRegExPattern()
      {
         if ( mOmitSponsoredRegEx == null )
         {
            // The lazy group holds everything from <html up to the first right-rail "Are you
            // looking for" title.
            mOmitSponsoredRegEx = Pattern.compile( "<html(.*?)class=\"rightRailTitle\">Are\\s+you\\s+looking\\s+for", Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
         }

         return( mOmitSponsoredRegEx );
      }

   public Dogpile()
   {
      // Both static tables are replaced on each construction, which drops any per-country icons
      // cached earlier. GetImage and GetSubSearchEngineList need an instance to have been created
      // first.
      mImagePaths = new Hashtable();
      mImageObjects = new Hashtable();

      mImagePaths.put( "Dogpile", kImagePath );
   }

   public String GetNext( String aPage, String aSearchEngineName ) throws Exception
   {
      String      next;

      next = LastPage( aPage, kNextRegExPattern );

      if ( next != null )
      {
         // Undoes HTML escaping of ampersands in the captured href. A null from LastPage passes
         // through unchanged.
         next = next.replaceAll( "&amp;", "&" );
      }

      return next;
   }

   public void GetURLsFromPage( String aPage, ArrayList aResult,
                                HashSet aResultSet, String aSEName ) throws Exception
   {
      // omit the sponsored links
      Matcher matcher = GetOmitSponsoredRegExPattern().matcher( aPage );
      // Without the right-rail marker, the whole page is scanned, sponsored links included.
      if ( matcher.find() )
      {
        GetURLs( aResult, aResultSet, matcher.group( 1 ), kRegExPattern, "UTF-8" );
      }
      else
      {
           // try the regular way;
           GetURLs( aResult, aResultSet, aPage, kRegExPattern, "UTF-8" );
      }
   }

   public boolean IsLastPage( int aResultSize, String aNextPageURL,
                              String aSEName, boolean aNewResults ) throws Exception
   {
   boolean     isLastPage;

      // Returns true when the previous fetch brought nothing new, or when the next link is null or
      // blank; aResultSize is not read. Example: aNewResults true with aNextPageURL "  " gives
      // true.
      if ( aNewResults == false )
      {
         isLastPage = true;
      }
      else
      {
         if ( aNextPageURL == null )
         {
           isLastPage = true;
         }
         else
         {
            if ( aNextPageURL.trim().length() == 0 )
            {
               isLastPage = true;
            }
            else
            {
               isLastPage = false;
            }
         }
      }

      return( isLastPage );
   }

   /*
   * See ISearchEngine interface for JavaDoc.
   */
   public URL GetQueryURL( String aQuery, int aPageNumber, String aCountry )
      throws MalformedURLException, UnsupportedEncodingException
   {
      // Starts from the raw query, so a failed encoding still leaves a usable string.
      String      encodedQuery = aQuery;

      try
      {
         encodedQuery = URLEncoder.encode( aQuery, "UTF-8" );
      }
      catch ( Exception e )
      { }

      String      encodedKLink = "link:";

      try
      {
         encodedKLink = URLEncoder.encode( "link:", "UTF-8" );
      }
      catch ( Exception exc )
      { }

      String      dogpileLink = "http://www.dogpile.com/dogpile/ws/results/Web/";

      // URLEncoder turns link: into link%3A. The path uses ! in place of %, so this gives link!3A,
      // matching the literal http!3A!2F!2F that follows it.
      encodedKLink = encodedKLink.replaceAll( "[%]3A", "!3A" );

      // Only page 0 gets the search path. Example: query example.com gives
      // .../Web/link!3Ahttp!3A!2F!2Fexample.com/1/417/TopNavigation/...
      if ( aPageNumber == 0 )
      {
         dogpileLink += encodedKLink + "http!3A!2F!2F" + encodedQuery + 
                        "/1/417/TopNavigation/Relevance/iq=true/zoom=off/_iceUrlFlag=7?_IceUrl=true";
      }

      if ( ( aCountry != null ) && ( aCountry.compareToIgnoreCase( "dogpile" ) != 0 ) )
      {
         // substitute the country name with the new name
         dogpileLink = dogpileLink.replaceFirst( "dogpile.com", aCountry );
      }

      return( new URL( dogpileLink ) );
   }

   public String GetName()
   {
      return( "Dogpile" );
   }

   public ImageIcon GetImage( String aCountry )
   {
   ImageIcon   image;


      // A null country uses one shared icon. Any other country gets its own cached icon, although
      // each one is loaded from the same kImagePath.
      if ( aCountry == null )
      {
         // implementation of singleton
         if ( mImage == null )
         {
            mImage = GetImageIcon( kImagePath );
         }

         image = mImage;
      }
      else
      {
         image = ( ImageIcon ) mImageObjects.get( aCountry );

         if ( image == null )
         {
            image = GetImageIcon( kImagePath );

            mImageObjects.put( aCountry, image );
         }
      }

      return( image );
   }

   public String GetEncoding()
   {
      return( "UTF-8" );
   }

   public int  ExtractResultsFromPage( String aPage, String aSEName ) throws Exception
   {
      // Group 1 is the total that follows "of"; GetSearchResults cleans it before parsing.
      Matcher     matcher  = mExtractPattern.matcher( aPage );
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
         try
         {
            // the matched value is multiplied by 20 to estimate the number of results
            int res = Integer.parseInt( noResults ) * 20;

            // Example: cleaned text 50 becomes 1000, which is turned back into a string and parsed
            // again below.
            noResults = Integer.toString( res );
         }
         catch( Exception exception )
         {
            // not a number
            return( 0 );
         }
         return Integer.parseInt( noResults, 10 );
      }
      else
      {
         return 0;
      }
   }

   public ArrayList GetSubSearchEngineList()
   {
      // Built once from the keys present at the first call; later constructor calls do not refresh
      // it.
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

   public String GetDisplayName( String aSearchEngine )
   {
      return( "Dogpile" );
   }

   public boolean IsUpdateAvailable()
   {
      return( true );
   }


    public URL GetQueryURL ( String aQuery, int aPageNumber,
                     String aCountry, Object aParameters )
    {
    return( null );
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
        catch( UnsupportedEncodingException ex )
        {
            // If UTF-8 encoding throws, the raw query is used.
            query = aQuery;
        }

        String url = "http://www.dogpile.com/info.dogpl/";

        String      extraQuery = null;

        // Only page 0 gets a path and options. Other pages keep the bare info.dogpl URL, which is
        // still subject to the host swap below.
        if ( aPage == 0 )
            {
                url += "search/web/" + query;

                // Using
                SEParameter value = ( SEParameter ) aParameters.get( ZERO );

                switch ( value.GetSelectedIndex() )
                {
                case 0:
                    extraQuery = "&q_all=" + query;
                    break;
                case 1:
                    extraQuery = "&q_any=" + query;
                    break;
                case 2:
                    extraQuery = "&q_phrase=" + query;
                    break;
                case 3:
                    extraQuery = "&q_not=" + query;
                    break;
                }

                url += extraQuery;

                // Adult filter
                value = ( SEParameter ) aParameters.get( ONE );

                switch ( value.GetSelectedIndex() )
                {
                case 0:
                    extraQuery = "&adultfilter=heavy";
                    break;
                case 1:
                    extraQuery = "&adultfilter=moderate";
                    break;
                case 2:
                    extraQuery = "&adultfilter=none";
                    break;
                }

                url += extraQuery;
            }

        // Same regex host swap as in GetQueryURL, driven here by aSE.
        if ( ( aSE != null ) && ( aSE.compareToIgnoreCase( "dogpile" ) != 0 ) )
        {
           // substitute the country name with the new name
           url = url.replaceFirst( "dogpile.com", aSE );
        }

        return( new URL( url ) );
    }

    public HashMap GetQueryParameters ( String aSearchEngineName )
    {
        // Built on first request, then the same map is returned on each later call for this
        // instance.
        if ( mSEParameters == null )
        {
            BuildSEParameters();
        }

        return( mSEParameters );
    }

    public String GetParameterDescription ( String aSearchEngineName, int aParameterIndex )
    {
        switch( aParameterIndex )
        {
        case 0:
            // Labels come from the resource bundle through Message.Arg. Any index other than 0 or
            // 1 has no label.
            return( Message.Arg( GetResourceBundle(), "search.using" ) );

        case 1:
            return( Message.Arg( GetResourceBundle(), "adult.filter" ) );

        default:
            return( null );
        }
    }

    public String GetValueDescription( String aSearchEngineName, int aParameterIndex, int aValueIndex )
    {
        switch( aParameterIndex )
        {
        case 0:
            // Value indices match the cases in GetQuery. An unknown value index breaks out to the
            // final null.
            switch ( aValueIndex )
            {
            case 0:
                return( Message.Arg( GetResourceBundle(), "all.words" ) );
            case 1:
                return( Message.Arg( GetResourceBundle(), "any.word" ) );
            case 2:
                return( Message.Arg( GetResourceBundle(), "exact.phrase" ) );
            case 3:
                return( Message.Arg( GetResourceBundle(), "none.of.words" ) );
            }
            break;

        case 1:
            switch( aValueIndex )
            {
            case 0:
                return( Message.Arg( GetResourceBundle(), "filter.heavy" ) );
            case 1:
                return( Message.Arg( GetResourceBundle(), "filter.moderate" ) );
            case 2:
                return( Message.Arg( GetResourceBundle(), "filter.none" ) );
            }
            break;

        default:
            return( null );
        }

        return( null );
    }

    public int GetMaxParameterIndex()
    {
    // Returns 2, one more than the highest parameter index, 1, that the description and type
    // methods accept.
    return ( 2 );
    }

    public int[] GetParameterType ( int aParameterIndex )
    {
        switch( aParameterIndex )
        {
        case 0:
            // Both parameters report the same type array; any other index gets null.
            return( new int[] { 0, 1 } );

        case 1:
            return( new int[] { 0, 1 } );

        default:
            return null;
        }
    }

    public void BuildSEParameters()
    {
        mSEParameters = new HashMap();

        // Key ZERO maps to four value indices, for the search modes, and key ONE maps to three,
        // for the filter levels. These are the same ranges that GetValueDescription and GetQuery
        // handle.
        Integer key = ZERO;
        ArrayList values = new ArrayList();
        values.add( ZERO );
        values.add( ONE );
        values.add( TWO );
        values.add( THREE );
        mSEParameters.put( key, values );

        key = ONE;
        values = new ArrayList();
        values.add( ZERO );
        values.add( ONE );
        values.add( TWO );
        mSEParameters.put( key, values );
    }

   public String GetDisplayCountryString( String aCountry )
   {
   // Country and language display strings are delegated to the base helpers.
   return( GetDisplayCountryStringSE( aCountry ) );
   }

   public String GetDisplayLanguageString( String aLanguage )
   {
   return( GetDisplayLanguageStringSE( aLanguage ) );
   }
}
