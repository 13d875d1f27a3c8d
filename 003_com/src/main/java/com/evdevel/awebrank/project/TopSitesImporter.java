/*
 * Copies the rank rows of one QueryPage into a project's storage as a single update across two
 * database connections. apply must run first to hand over the QueryPage. performUpdate then opens
 * transactions through prepare and execute, resolves or matches each row's URL, writes rank rows,
 * and recomputes best positions for the keyword and search engine before committing both. URL IDs
 * found to match no project page are kept in unmatchedUrlIds for the life of the importer, so
 * later rows with the same ID are skipped without another lookup.
 */
package com.evdevel.awebrank.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.crawl.AbstractRankTask;
import com.evdevel.awebrank.db.BestPosResultSet;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.ReversedSEKeywordURLResultSet;
import com.evdevel.awebrank.db.SqlStatements;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.marker.Tagged;
import com.evdevel.project.ArgumentProjectUpdater;
import com.evdevel.resultset.IntResultSet;
import com.evdevel.util.IntHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

/**
 * Imports the rank data of a top sites query page into a project.
 */
public class TopSitesImporter extends ArgumentProjectUpdater
{
    private Project project;
    private HashMap urlIdMap = new HashMap();
    /**
     * Source ID written with each rank row. performUpdate overwrites it at its start, so any value
     * set through setSourceId is replaced.
     */
    private int sourceId;
    private QueryPage importJob;
    /**
     * URL IDs whose page matched nothing in the project; kept across imports so repeated IDs are
     * skipped.
     */
    private IntHashSet unmatchedUrlIds = new IntHashSet();
    
    public TopSitesImporter(Project project)
    {
        this.project = project;
    }
    
    public void setSourceId(int sourceId)
    {
        this.sourceId = sourceId;
    }
    
    @Override
    public void apply(Tagged arg)
    {
        // Must be called before performUpdate, which reads every import parameter from this
        // QueryPage; any other argument type makes the cast throw ClassCastException.
        importJob = (QueryPage) arg;
    }

    /**
     * Both databases open a transaction. The flags above and internal record which transactions
     * were opened, so a failure rolls back only those. A SQLite.Exception is rolled back and then
     * rethrown. Any other Throwable is logged and rolled back, and is not rethrown.
     */
    @Override
    public void performUpdate() throws SQLite.Exception, ConfigurationException
    {
       boolean above = false;
       boolean internal = false;
       try
       {
           // Parameters come from the QueryPage: its count serves as the source ID, its start as
           // the keyword ID, and its query's ID as the search-engine ID.
           sourceId = importJob.getCount();
           
           prepare("begin; ");
           above = true;
           
           execute("begin; ");
           internal = true;
       
           final int keywordId = importJob.getStart();
           final int seId = importJob.getQuery().GetID();
           
           // Existing links for this keyword and engine, reused by addSEKeywordURL and
           // InsertBestPosResults.
           ReversedSEKeywordURLResultSet seKeywords = 
               project.GetStorage().getReversedSEKeywordURLs(keywordId, seId, (DatabaseAccess) this);
           ArrayList projectUrlIds = new ArrayList();
           // Only rows with positive URL IDs are looked up for stored matches; rows with ID 0 or
           // below are handled by URL inside importRankData.
           for (Iterator iterator = importJob.getResults().iterator(); iterator.hasNext();) 
           {
                RankData rankData = (RankData) iterator.next();
                if (rankData.GetURLID() > 0) {
                    projectUrlIds.add(new Integer(rankData.GetURLID()));
                }
           }
           IntResultSet urlMatchingMap = 
               project.GetStorage().getProjectURLIds(projectUrlIds, this); 
           
           // Must run before the ID list below is built, because it writes resolved URL IDs back
           // into the rows.
           importRankData(importJob.getResults(), keywordId, seId, seKeywords, urlMatchingMap);

            // URL ids of all rows, including those resolved during the import
            ArrayList urlIds = new ArrayList();
            for (Iterator i = importJob.getResults().iterator(); i.hasNext();) {
                RankData rankData = (RankData) i.next();
                urlIds.add(new Integer(rankData.GetURLID()));
            }
            
            // Best positions are read before the delete below, so the previously stored values are
            // still available when they are passed to UpdateBest.
            BestPosResultSet bestPosRS = project.GetBestPosResults(keywordId, seId, urlIds, this);
            
            project.GetStorage().
                deleteBestPositionData(seId, keywordId, (Collection) urlIds, this);
            
            ProjectStorage.SEKeywordURL seKeywordURL = new ProjectStorage.SEKeywordURL(keywordId, seId, -1); 
            project.UpdateBest(sourceId, importJob.getResults(), bestPosRS, urlIdMap, this, seKeywordURL, urlMatchingMap);
            
            // Insertion is skipped when no best-position result set was returned.
            if(bestPosRS != null) {   
                project.InsertBestPosResults(bestPosRS, keywordId, seId, this, seKeywords, seKeywordURL);
            }
            
            // Reached only when every step above has completed; the prepare connection commits
            // first, then the execute connection.
            prepare("commit; ");
            execute("commit; ");
        }
        catch(SQLite.Exception e)
        {
            if(above == true)
                prepare("ROLLBACK;");
            if(internal == true)
                execute("ROLLBACK;");
            throw e;
        }
        catch(Throwable e)
        {
            AbstractApplication.log(Level.INFO, "Unknown exception during import from top sites in time ", e);
            if(above == true)
                prepare("ROLLBACK;");
            if(internal == true)
                execute("ROLLBACK;");
        }
    }
    
    
    /**
     * Imports rank data without sorting the specified list.
     */
    private void importRankData(ArrayList list, 
                               int keywordId, int seId,
                               ReversedSEKeywordURLResultSet seKeywordURLResults,
                               IntResultSet urlMatchingMap)
    {
        for (Iterator iterator = list.iterator(); iterator.hasNext();) 
        {
            RankData rankData = (RankData) iterator.next();
            Integer importUrlId = new Integer(rankData.GetURLID());
            int urlId = importUrlId.intValue();
            // With a negative ID, the URL is looked up in the project and added with its matching
            // URLs only when the lookup also returns a negative ID. Example: a row with ID -1 and
            // an unknown URL ends up with the ID returned by AddURLMatched.
            if(urlId < 0)
            { 
                urlId = project.GetURLID(rankData.GetURL(), this);                
                if(urlId < 0) {
                        urlId = project.AddURLMatched( rankData.GetURL(), 
                                                   rankData.GetMatchingURLs(),
                                                   this);
                    }
            }
            else 
            {
                // An ID already known to match no project page is skipped before any lookup.
                if (unmatchedUrlIds.contains(importUrlId)) continue;
                int[] matchingUrlIds = 
                        urlMatchingMap == null ? null : urlMatchingMap.GetValues(urlId);
                // With no stored matches, findMatchingPages tests the URL against the project's
                // domains, domain aliases and index aliases.
                if (matchingUrlIds == null || matchingUrlIds.length == 0) {
                    ArrayList urlDescriptionIds = 
                            AbstractRankTask.findMatchingPages(rankData.GetURL(), 
                                                               project.GetStorage().getDomains(this).GetValues(),
                                                               project.GetStorage().getDomainAliases(this),
                                                               project.GetStorage().getIndexAliases());
                    // When still nothing matches, the ID is remembered as unmatched and the row
                    // gets no rank data.
                    if (urlDescriptionIds == null || urlDescriptionIds.size() == 0) {
                        unmatchedUrlIds.add(importUrlId);
                        continue;
                    } else {
                        /* found something so update matching */
                        project.GetStorage().addMatchingURLs(urlId, urlDescriptionIds, this);
                    }
                }
            }
            
            // the url is matched
            int seKeywordURLId = project.GetStorage().addSEKeywordURL( keywordId, seId, 
                                                                       urlId, 
                                                                       this, 
                                                                       seKeywordURLResults);
            // A failed insert is logged and the loop continues, so one bad row aborts neither the
            // import nor its transaction.
            try
            {
                execute( SqlStatements.insertRankData(seKeywordURLId, sourceId, rankData.GetPosition(),
                                              rankData.GetPage()));
            }
            catch(SQLite.Exception e)
            {
                AbstractApplication.log(Level.INFO, "Failed to add rank data ", e);
            }
            // Writes the resolved ID back into the caller's row; rows skipped by continue keep
            // their original ID.
            rankData.SetURLID(urlId);           
        }
    }
}
