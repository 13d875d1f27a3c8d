/*
 * Scrapes DMOZ directory search pages for the names of the categories that list a domain,
 * collecting them across result pages. GetURLForDomain resets the list and returns the first page
 * URL. Each Parse call then adds new names and sets mNext to the following page link or null. The
 * main method is a standalone routine that prints the category sections of a saved page read from
 * a fixed local path.
 */
package com.evdevel.linkmanager.searchengine;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DMOZ categories list function
 */
public class DmozLinkFrom extends AbstractLinkFromDirectory
{
   private static final String  kCategoryRegEx    = "<b><a\\s+href=\"\\S+\">(.*?)</a>\\s*</b>";
   private static final String  kURL                  = "http://search.dmoz.org/cgi-bin/search?search=";
   private static final String  kNextRegEx            = "<li><a.*href\\s*=\\s*\"(.*?)\"\\s*>\\s*Next\\s*</a>";

   private static final String  kName                 = "DMOZ";
   private static final String  kSplit                = "Open Directory Categories(.*?)</html>";

   public
   DmozLinkFrom()
   {
      SetName( kName );
   }

   public void
   Parse( String aPageData )
      {
         // the data we know will contain the categories is between the "Open Directory Categories" and </html> tags

         Pattern        split = GetPattern( kSplit );
         // The lazy group ends at the first </html> after the heading, so only the categories
         // section is scanned for names.
         Matcher        splitMatcher = split.matcher( aPageData );
         String         page = null;

         if ( splitMatcher.find() )
         {
            page =  splitMatcher.group( 1 );
            Pattern        p = GetPattern( kCategoryRegEx );
            Matcher        m = p.matcher( page );

            while ( m.find() )
            {
               // The list is created only when a first name is found, so after a reset it stays
               // null for pages with no category names.
               if ( mCategories == null )
               {
                  // initialize the list
                  mCategories = new ArrayList();
               }

               // get the group of interest
               String      cat = m.group( 1 );
   
               // trim it
               cat = cat.trim();
   
               // Keeps first-seen order and drops names repeated on this page or on earlier pages
               // of the same domain.
               if ( mCategories.contains( cat ) == false )
               {
                  // store it if it's not already in the list
                  mCategories.add( cat );
               }
            }
   
            // find next link, if one exists
            Pattern        next = GetPattern( kNextRegEx );
   
            // The next link is searched in the whole page, not only in the categories section.
            m = next.matcher( aPageData );
   
            if ( m.find() )
            {
               mNext = m.group( 1 );
            }
            else
            {
               mNext = null;
            }
         }
         else
         {
            // no categories, no next link
            mNext = null;
         }
      }

   public String
   GetURLForDomain( String aDomain )
      {
         // mark we don't have a prior category list
         mCategories = null;

         // The domain is appended exactly as given, with no URL encoding.
         return( kURL + aDomain );
      }

   public static void
   main( String[] aParam )
   {
      String regex = "Open Directory Categories(.*?)</html>";
      try {
         // Reads the file line by line and restores the newlines, then prints every split section
         // followed by a separator line; any exception is swallowed.
         BufferedReader br = new BufferedReader(
            new InputStreamReader(
            new FileInputStream("c:/dmoz.txt" ) ) );

         String line = null;
         StringBuffer bf = new StringBuffer( );
         while( ( line = br.readLine() ) != null )
         {
            bf.append( line + "\n" );
         }
         Pattern p = GetPattern( regex );
         Matcher m = p.matcher( bf.toString() );
         while( m.find() )
         {
            System.out.println( m.group( 1 ) );
            System.out.println( "============================" );
         }

         br.close();
      }
      catch ( Exception aExc )
      {
      }
   }
}
