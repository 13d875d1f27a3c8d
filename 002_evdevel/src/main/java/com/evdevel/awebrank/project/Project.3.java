/*
 * Builds and maintains per-project search-ranking data on top of Project2. The public
 * GetSERankData and GetKeywordsRankData methods ask storage for search-engine/keyword/URL ids and
 * hand them to collectRankData. collectRankData loads rank rows and the matching page, domain and
 * best-position sets, then passes each row through fillRankData. fillRankData filters and
 * decorates the row, calls applyBestPositions, and looks up a previous position for comparison.
 * dataType 1 groups rows by keyword for one search engine, and dataType 2 groups them by search
 * engine for one keyword. Other methods copy non-default report settings into storage and delete
 * or reset month data inside single SQL transactions.
 */
package com.evdevel.awebrank.project;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.BestPosResultSet;
import com.evdevel.awebrank.db.BestPositionData;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainPageResultSet;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.db.FoundURL;
import com.evdevel.awebrank.db.FoundURLsResultSet;
import com.evdevel.awebrank.db.MatchedURLResultSet;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.RankDataResultSet;
import com.evdevel.awebrank.db.SchemaScripts;
import com.evdevel.awebrank.db.SimpleRankData;
import com.evdevel.awebrank.db.SimpleSEKeywordURLResultSet;
import com.evdevel.awebrank.rank.RankDataProvider;
import com.evdevel.awebrank.reports.ChartReportSettings;
import com.evdevel.awebrank.reports.ReportSettings;
import com.evdevel.db.ProgressFilter;
import com.evdevel.event.EventHandler;
import com.evdevel.mail.RecipientSource;
import com.evdevel.project.Project2;
import com.evdevel.project.ProjectTask;
import com.evdevel.project.StorageAdapter;
import com.evdevel.reports.ReportProgress;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.ui.ProgressView;
import com.evdevel.ui.util.IntHashSet;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.UrlUtils;

import java.awt.Color;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.PatternSyntaxException;

public class Project extends Project2 implements RankDataProvider, EventHandler
{
  /**
   * A ProjectTask whose read() fetches the matched URLs for urlId from project storage and hands
   * the task itself to that call. Call setUrlId first, then run the task, then read
   * getMatchedURLs.
   */
  private class MatchedURLReader extends ProjectTask
  {
    private int urlId;
    private MatchedURLResultSet matchedURLs;
    public void setUrlId(int urlId) {
      this.urlId = urlId;
      // Drops the result of any earlier read, so getMatchedURLs returns null until read() runs for
      // the new id.
      this.matchedURLs = null;
    }
    public MatchedURLResultSet getMatchedURLs() { return this.matchedURLs; }
    @Override
    public void read() throws SQLite.Exception {
      this.matchedURLs = Project.this.GetStorage().getMatchedURLs(this.urlId, this);
    }
    @Override
    public String getReaderName() { return "ProjectURLReader"; } 
  }
  /**
   * An immutable-by-convention pair of search engine id and keyword id for use as a hash key; both
   * fields default to -1.
   */
  public static class SearchEngineKey {
    public int searchEngineId = -1;
    public int keyId = -1;

    public SearchEngineKey(int searchEngineId, int keyId) {
      this.searchEngineId = searchEngineId;
      this.keyId = keyId;
    }

    public boolean equals(Object aObject) {
      if (!(aObject instanceof SearchEngineKey)) {
        return false;
      }
      Project.SearchEngineKey other = (Project.SearchEngineKey)aObject;
      return (this.searchEngineId == other.searchEngineId) && (this.keyId == other.keyId);
    }

    /**
     * The hash is taken from the toString text, and that text holds only the two ids, so keys that
     * are equal by equals always hash alike. For example, (3, 7) hashes the string "[SE 3] : [Key
     * 7]".
     */
    public int hashCode() {
      return toString().hashCode();
    }

    public String toString()
    {
      return "[SE " + this.searchEngineId + "] : [Key " + this.keyId + "]";
    }
  }

  /**
   * Pairs a RankData with the storage key of the row it came from, so collectRankData can keep the
   * best row per group and still rebuild that row's lookup keys later.
   */
  static class RankEntry
  {
    protected RankData rankData;
    protected ProjectStorage.DayKeyUrl storageEntry;

    RankEntry(RankData rankData, ProjectStorage.DayKeyUrl storageEntry)
    {
      this.rankData = rankData;
      this.storageEntry = storageEntry;
    }
  }
  
  /**
   * Gathers every non-default entry from the three optional lists into one list and stores it
   * under the id found for projectName. Null lists are skipped. Entries of reports and moreReports
   * must also be ReportSettings, or the cast throws.
   */
  private void storeRankData(String projectName, ProjectResultSet projects, ArrayList reports, ArrayList moreReports, ArrayList chartReports)
  {
    int projectId = projects.GetIdForProjectName(projectName);

    ArrayList reportsToStore = new ArrayList();
    if (reports != null)
    {
      Iterator it = reports.iterator();
      while (it.hasNext())
      {
        RecipientSource source = (RecipientSource)it.next();
        if (!source.isDefault())
        {
          // The id is set to -1 and saved is set to false on the caller's own objects, so storage
          // receives them as unsaved entries rather than as existing records.
          source.setId(-1);
          source.setSaved(false);
          reportsToStore.add((ReportSettings)source);
        }
      }
    }
    if (moreReports != null)
    {
      Iterator it = moreReports.iterator();
      while (it.hasNext())
      {
        RecipientSource source = (RecipientSource)it.next();
        if (!source.isDefault())
        {
          source.setId(-1);
          source.setSaved(false);
          reportsToStore.add((ReportSettings)source);
        }
      }
    }
    if (chartReports != null)
    {
      Iterator it = chartReports.iterator();
      while (it.hasNext())
      {
        ChartReportSettings chartSettings = (ChartReportSettings)it.next();
        if (!chartSettings.isDefault())
        {
          chartSettings.setId(-1);
          chartSettings.setSaved(false);
          reportsToStore.add(chartSettings);
        }
      }
    }
    // One storage call covers all three lists, and it runs even when nothing was collected.
    Application.GetStorage().storeReportSettings(projectId, reportsToStore);
  }

  /**
   * Removes one month's rank data, best positions and found URLs through runUpdate. The year and
   * month are captured by the anonymous adapter.
   */
  private void deleteMonthData(final int year, final int month)
  {
    runUpdate(new ProjectStorage.UpdateAdapter()
    {
      @Override
      public String getAdapterName()
      {
        return "DeleteCurrentProjectMonthAdapter";
      }
      @Override
      public void execute()
        throws SQLite.Exception
      {
        // The three deletes sit between begin and commit so they land together. If any executeSql
        // throws SQLite.Exception, the commit line is never reached.
        executeSql("begin; ");
        executeSql(SchemaScripts.deleteMonthRankData(year, month));
        executeSql(SchemaScripts.deleteMonthBestPositions(year, month));
        executeSql(SchemaScripts.deleteMonthFoundURLs(year, month));
        executeSql("commit; ");
      } } );
  }

  /**
   * Runs the three reset scripts in one transaction, the same way deleteMonthData runs its
   * deletes. When refresh is true, projectSettings is then reloaded.
   */
  private void resetMonthData(boolean refresh)
  {
    runUpdate(new StorageAdapter()
    {
      @Override
      public String getAdapterName()
      {
        return "ResetCurrentProjectMonthAdapter";
      }
      @Override
      public void execute()
        throws SQLite.Exception
      {
        executeSql("begin; ");
        executeSql(SchemaScripts.resetRankData());
        executeSql(SchemaScripts.resetBestPositions());
        executeSql(SchemaScripts.resetFoundURLs());
        executeSql("commit; ");
      } } );
    // The refresh runs only after runUpdate has returned, so it sees the reset tables.
    if (refresh)
    {
      this.projectSettings.refresh();
    }
  }

  /**
   * Returns -1 when the set is null or holds no entry; otherwise returns the stored best position.
   * The lookup is keyed by the URL id alone.
   */
  private int getBestPosition(BestPosResultSet bestPositions, int searchEngineId, int keywordId, int urlId)
  {
    if (bestPositions == null) {
      return -1;
    }
    BestPositionData bestPosData = (BestPositionData)bestPositions.GetValue(IntegerUtils.toInteger(urlId));
    if (bestPosData == null) {
      return -1;
    }

    return bestPosData.GetBestPosition();
  }

  /**
   * Appends rankData to list and enriches it with color, display string, matched pages, best
   * position and previous position. A null rankData or list does nothing. When b is set, a URL
   * with no color is dropped entirely.
   */
  private void fillRankData(ProgressFilter filter, ArrayList list, RankData rankData, BestPosResultSet bestPosData, int compareDay, HashtableResultSet rankResults, ProjectStorage.DayKeyUrl dayKeyUrl, ProjectStorage.SEKeywordURL seUrl, HashtableResultSet pagesURLsResultSet, boolean b, HashtableResultSet hashtableResultSet2, DomainPageResultSet domainPageResultSet, DomainsResultSet domainsResultSet, DoubleHashtableResultSet doubleHashtableResultSet)
    throws SQLite.Exception
  {
    if ((rankData == null) || (list == null)) {
      return;
    }

    if (b)
    {
      // A null color means the URL did not pass the color lookup for this filter, so the row is
      // not added to list.
      Color color = GetURLColor(rankData.GetURL(), pagesURLsResultSet, filter);
      if (color == null)
      {
        return;
      }
      rankData.SetURLColor(color);
      rankData.SetDisplayString(GetURLDisplayString(rankData.GetURL(), pagesURLsResultSet, filter, domainsResultSet, domainPageResultSet));
    }

    // The row is added before the later steps, so every early return below still leaves it in the
    // list, only without a previous position.
    list.add(rankData);

    rankData.SetMatchedPages(pagesURLsResultSet);

    applyBestPositions(rankData, bestPosData, seUrl, pagesURLsResultSet, hashtableResultSet2, doubleHashtableResultSet, filter);

    // A negative compareDay turns comparison off. A previous position of -2 also skips this block.
    if ((compareDay >= 0) && (rankData.GetPrevPosition() != -2))
    {
      SimpleRankData prevRankData = null;

      ProjectStorage.DayKeyUrl matchedKey = null;

      // The value may be a single SimpleRankData or an ArrayList of them; both shapes are handled
      // after the fallback below.
      Object prevData = rankResults.GetValue(dayKeyUrl, IntegerUtils.toInteger(rankData.GetURLID()));
      if (prevData == null)
      {
        // No previous data for this URL: gather it from the other URLs of its matched pages
        boolean ranked = rankData.GetPosition() >= 0;
        // When the current row is ranked (position >= 0), only sibling URLs with the same path
        // count as its previous data.
        String rankedPath = null;

        Collection matchedData = null;

        // Page ids are stored as decimal strings keyed by the URL id string. With no pages, the
        // method returns and the previous position stays unset.
        Collection pageIds = pagesURLsResultSet.GetValues(Integer.toString(rankData.GetURLID()));
        if ((pageIds == null) || (pageIds.size() == 0)) {
          return;
        }
        Iterator pageIt = pageIds.iterator();
        while (pageIt.hasNext())
        {
          String pageId = (String)pageIt.next();

          DomainPage domainPage = domainPageResultSet.GetPageForId(IntegerUtils.parseInteger(pageId));
          if (domainPage != null) {
            Collection urlIds = hashtableResultSet2.GetValues(Integer.toString(domainPage.GetId()));
            // A page with no matched URL list ends the whole method, not just this page.
            if (urlIds == null) {
              return;
            }
            Iterator urlIt = urlIds.iterator();
            while (urlIt.hasNext())
            {
              String urlIdText = (String)urlIt.next();

              Integer urlId = IntegerUtils.parseInteger(urlIdText);
              // When the key names a URL, one copy is made and then overwritten with each sibling
              // URL id. A key with urlID -1 is used unchanged for every sibling.
              if (dayKeyUrl.urlID != -1)
              {
                if (matchedKey == null)
                  matchedKey = new ProjectStorage.DayKeyUrl(dayKeyUrl.day, dayKeyUrl.seID, dayKeyUrl.keywordID, urlId.intValue());
                else {
                  matchedKey.day = dayKeyUrl.day;
                  matchedKey.seID = dayKeyUrl.seID;
                  matchedKey.keywordID = dayKeyUrl.keywordID;
                  matchedKey.urlID = urlId;
                }
              }
              else
                matchedKey = dayKeyUrl;
              Object urlData;
              Object urlPath;
              if ((urlData = rankResults.GetValue(matchedKey, urlId)) != null)
              {
                if (ranked)
                {
                  // Siblings whose text cannot be resolved under this filter are skipped.
                  String urlText = GetURLText(urlId.intValue(), filter);
                  if (urlText == null)
                    continue;
                  if (rankedPath == null) {
                    // The ranked path is computed once, on the first sibling that has data.
                    rankedPath = UrlUtils.getPath(rankData.GetURL());
                  }
                  urlPath = UrlUtils.getPath(urlText);
                  // UrlUtils.getPath results are compared ignoring case, and any mismatch skips
                  // the sibling.
                  if (((String)urlPath).compareToIgnoreCase(rankedPath) != 0) continue;

                }

                if (matchedData == null) {
                  matchedData = new ArrayList();
                }
                // Single entries and lists are flattened into one collection of candidates.
                if ((urlData instanceof SimpleRankData))
                  matchedData.add(urlData);
                else
                  matchedData.addAll((ArrayList)urlData);
              }
            }
          }
        }
        // With no sibling data found, the previous position stays as it was.
        if (matchedData == null) {
          return;
        }
        prevData = matchedData;
      }
      // The candidate with the numerically lowest position wins. The comparison is plain, so a
      // negative value beats any rank: for candidates 5, 3, -1 the loop ends at -1.
      if ((prevData instanceof SimpleRankData))
        prevRankData = (SimpleRankData)prevData;
      else
        for (SimpleRankData candidate : ((ArrayList<SimpleRankData>)prevData))
        {
          if (prevRankData == null)
          {
            prevRankData = candidate;
          }
          else
          {
            if (prevRankData.GetPosition() > candidate.GetPosition())
            {
              prevRankData = candidate;
            }
          }
        }

      if (prevRankData == null) {
        return;
      }
      rankData.SetPrevPosition(prevRankData.GetPosition());
    }
  }

  /**
   * Sets the best position and date on rankData from its (search engine, keyword) entry. It may
   * swap in a better entry from another URL on a different host that is matched to the same page,
   * when that host counts as an alias of the page's domain. It returns without change when either
   * lookup set is null or the URL has no entry.
   */
  private void applyBestPositions(RankData rankData, BestPosResultSet bestPositions, ProjectStorage.SEKeywordURL seKeywordURL, HashtableResultSet urlPages, HashtableResultSet pageUrls, DoubleHashtableResultSet foundURLs, ProgressFilter filter)
  {
    if ((bestPositions == null) || (seKeywordURL == null)) return;
    BestPositionData bestData = (BestPositionData)bestPositions.GetValue(seKeywordURL, IntegerUtils.toInteger(rankData.GetURLID()));
    if (bestData == null) return;
    Collection pageIds;
    if ((urlPages != null) && (pageUrls != null))
    {
      pageIds = urlPages.GetValues(Integer.toString(rankData.GetURLID()));
      if (pageIds != null)
      {
        Iterator pageIt = pageIds.iterator();

        String rankedDomain = null;
        while (pageIt.hasNext())
        {
          String pageId = (String)pageIt.next();

          // Page ids are parsed with Integer.parseInt, and each id must resolve to a page because
          // its domain is read at once.
          DomainPage domainPage = GetStorage().getDomainPages(filter).GetPageForId(Integer.parseInt(pageId));

          String domain = domainPage.GetDomain().GetDomain();
          // This flag records whether the ranked URL's host is the page's main domain. It selects
          // which alias test runs below.
          boolean onMainDomain = UrlUtils.getDomain(rankData.GetURL()).equals(domain);

          Collection urlIds = pageUrls.GetValues(pageId);
          if (urlIds != null)
          {
            Iterator urlIt = urlIds.iterator();
            while (urlIt.hasNext())
            {
              int urlId = Integer.valueOf((String)urlIt.next()).intValue();

              // The ranked URL itself is never compared with itself.
              if (urlId != rankData.GetURLID())
              {
                String url = ((FoundURL)foundURLs.GetValueReversed(urlId)).GetURL();
                String urlDomain = UrlUtils.getDomain(url);

                if (rankedDomain == null) {
                  rankedDomain = UrlUtils.getDomain(rankData.GetURL());
                }
                // Only URLs on a different host than the ranked URL are considered as alias
                // candidates.
                if (!rankedDomain.equals(urlDomain))
                {
                  // The URL is on another host: take its best position if that host is an alias of the page's domain
                  ArrayList aliases = domainPage.GetDomain().GetAliases();
                  if ((aliases != null) && (aliases.size() != 0))
                  {
                    // Here the ranked URL is on the main domain. Each alias is used as a regex and
                    // replaced by the domain in the sibling URL, and a match means the result
                    // equals the ranked URL. For wildcard aliases, schemes are stripped first and
                    // '*' becomes '.*'.
                    if (onMainDomain)
                    {
                      Iterator aliasIt = aliases.iterator();
                      while (aliasIt.hasNext())
                        try
                        {
                          String alias = (String)aliasIt.next();

                          int wildcard = alias.indexOf(42) != -1 ? 1 : 0;
                          boolean matches = false;
                          if (wildcard == 0)
                          {
                            matches = url.replaceAll(alias, domain).equals(rankData.GetURL());
                          }
                          else
                          {
                            String rankedUrl = UrlUtils.stripScheme(rankData.GetURL());
                            String replacedUrl = UrlUtils.stripScheme(url).replaceAll(alias.replace("*", ".*"), domain);
                           
                            matches = replacedUrl.equals(rankedUrl);
                          }
                          if (matches)
                          {
                            BestPositionData aliasData = (BestPositionData)bestPositions.GetValue(seKeywordURL, Integer.valueOf(urlId));
                            // Replacement rule: a missing entry is ignored; a negative current
                            // best takes any non-negative alias best; otherwise only a strictly
                            // smaller non-negative alias best replaces it. For example, 8 vs 3
                            // gives 3, -1 vs 12 gives 12, and 4 vs 4 keeps 4.
                            if (aliasData == null) {}
                            else if (bestData.GetBestPosition() < 0)
                            {
                              if (aliasData.GetBestPosition() >= 0) {
                                bestData = aliasData;
                              }
                            } else {
                              if ((aliasData.GetBestPosition() < 0) || (bestData.GetBestPosition() <= aliasData.GetBestPosition()))
                                continue;
                              bestData = aliasData;
                            }
                          }
                          
                        }
                        catch (PatternSyntaxException ex) {}

                    }
                    else
                    {
                      // Here the ranked URL is on an alias host. Aliases equal to the sibling's
                      // own host are skipped. A plain alias replaces the sibling's host in its
                      // URL. A wildcard alias requires equal scheme and path, then matches if
                      // either host fits the pattern.
                      Iterator aliasIt = aliases.iterator();
                      while (aliasIt.hasNext())
                      {
                        String alias = (String)aliasIt.next();

                        if (!alias.equals(urlDomain)) {
                          boolean matches = false;

                          int wildcard = alias.indexOf(42) != -1 ? 1 : 0;
                          if (wildcard == 0)
                          {
                            // The sibling's host string is used as a regex here. A
                            // PatternSyntaxException in this branch is not caught locally and
                            // reaches collectRankData's handler.
                            matches = url.replaceAll(urlDomain, alias).equals(rankData.GetURL());
                          }
                          else
                          {
                            if ((!UrlUtils.getScheme(rankData.GetURL()).equals(
                              UrlUtils.getScheme(url))) || 
                              (!UrlUtils.getPath(rankData.GetURL()).equals(
                              UrlUtils.getPath(url))))
                            {
                              // A scheme or path mismatch rules out this wildcard alias, and the
                              // next alias is tried.
                              continue;
                            }

                            String aliasPattern = alias.replace("*", ".*");
                            matches = (rankedDomain.matches(aliasPattern)) || (urlDomain.matches(aliasPattern));
                          }
                          if (matches)
                          {
                            BestPositionData aliasData = (BestPositionData)bestPositions.GetValue(seKeywordURL, Integer.valueOf(urlId));

                            if (aliasData == null) {}
                            else if (bestData.GetBestPosition() < 0)
                            {
                              if (aliasData.GetBestPosition() >= 0) {
                                bestData = aliasData;
                              }
                            } else {
                              if ((aliasData.GetBestPosition() < 0) || (bestData.GetBestPosition() <= aliasData.GetBestPosition()))
                                continue;
                              bestData = aliasData;
                            }
                          }

                        }

                      }

                      // After the alias list, the sibling is also tested by mapping its host
                      // straight back to the main domain.
                      String mainDomainUrl = url.replaceAll(urlDomain, domain);
                      if (mainDomainUrl.equals(rankData.GetURL()))
                      {
                        BestPositionData aliasData = (BestPositionData)bestPositions.GetValue(seKeywordURL, Integer.valueOf(urlId));

                        if (aliasData == null) {}
                        else if (bestData.GetBestPosition() < 0)
                        {
                          if (aliasData.GetBestPosition() >= 0) {
                            bestData = aliasData;
                          }
                        } else {
                          // The alias loop has ended at this point, so this continue moves on to
                          // the next sibling URL id.
                          if ((aliasData.GetBestPosition() < 0) || (bestData.GetBestPosition() <= aliasData.GetBestPosition()))
                            continue;
                          bestData = aliasData;
                        }
                      }
                      
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    // Both the best position and its day come from the same entry, whether that is the original
    // entry or a replacement.
    if (bestData != null)
    {
      rankData.SetBest(bestData.GetBestPosition());
      rankData.SetBestDate(bestData.GetDay());
    }
  }

  /**
   * Collects rows for one keyword across search engines (dataType 2), with no best-only reduction.
   * A null pageNames gives an empty list. The names themselves are passed on as the page
   * collection.
   */
  public ArrayList GetSERankData(ProgressView progress, int keywordId, AbstractList pageNames, int days, int compareDay)
  {
    ArrayList result = new ArrayList();
    if (pageNames == null) return result;
    SimpleSEKeywordURLResultSet keywordURLIds = null;
    // Holding the list's monitor keeps other code that also locks pageNames from changing it while
    // storage reads the ids.
    synchronized (pageNames)
    {
      keywordURLIds = GetStorage().getSEKeywordURLIds(keywordId, -1, pageNames, progress);
    }
    return collectRankData(progress, keywordURLIds, pageNames, keywordId, days, compareDay, false, 2);
  }

  /**
   * Row collection for one keyword on one page. bestOnly becomes collectRankData's
   * createDisplayStrings, so at most one row per search engine is returned.
   */
  public ArrayList GetSERankData(ProgressFilter filter, ArrayList list, int keywordId, int pageId, int days, int compareDay, boolean bestOnly)
  {
    SimpleSEKeywordURLResultSet keywordURLs = GetStorage().getSEKeywordURLs(list, keywordId, pageId, filter);

    ArrayList pageIds = new ArrayList();
    // Page ids are handled as strings throughout, matching the matched-URL result sets.
    pageIds.add(Integer.toString(pageId));

    return collectRankData(filter, keywordURLs, pageIds, keywordId, days, compareDay, bestOnly, 2);
  }

  /**
   * The keyword-grouped counterpart (dataType 1) for one search engine on one page; bestOnly keeps
   * one row per keyword.
   */
  public ArrayList GetKeywordsRankData(ReportProgress progress, AbstractList list, int searchEngineId, int pageId, int days, int compareDay, boolean bestOnly)
  {
    SimpleSEKeywordURLResultSet keywordURLs = GetStorage().getSEKeywordURLs(list, searchEngineId, pageId, progress);
    ArrayList pageIds = new ArrayList();
    pageIds.add(Integer.toString(pageId));

    return collectRankData(progress, keywordURLs, pageIds, searchEngineId, days, compareDay, bestOnly, 1);
  }

  public ArrayList GetKeywordsRankData(ProgressView progress, int searchEngineId, AbstractList pageNames, int days, int compareDay)
  {
    ArrayList result = new ArrayList();
    if (pageNames == null) {
      return result;
    }
    SimpleSEKeywordURLResultSet keywordURLIds = null;
    synchronized (pageNames)
    {
      keywordURLIds = GetStorage().getSEKeywordURLIds(-1, searchEngineId, pageNames, progress);
    }
    // Unlike GetSERankData, this variant converts the page names to domain page ids before
    // collecting.
    return collectRankData(progress, keywordURLIds, GetStorage().getDomainPages(progress).GetDomainPageIDsForNames(pageNames), searchEngineId, days, compareDay, false, 1);
  }

  /**
   * Loads rank rows for the given ids, builds the shared lookup sets, and then either fills every
   * active row or keeps only the best row per group and fills those. An empty id array returns an
   * empty list. Any exception is logged at INFO, and the rows added so far are returned.
   */
  private ArrayList collectRankData(ProgressFilter filter, SimpleSEKeywordURLResultSet keywordURLIdsRs, Collection pageIds, int fixedDataId, int days, int compareDay, boolean createDisplayStrings, int dataType)
  {
    ArrayList result = new ArrayList();

    int[] seKeywordURLIds = keywordURLIdsRs.GetKeysArray();
    if ((seKeywordURLIds == null) || (seKeywordURLIds.length == 0)) {
      return result;
    }
    try
    {
      RankDataResultSet loadedRankData = new RankDataResultSet(days, dataType);
      loadRankData(filter, seKeywordURLIds, loadedRankData, compareDay, days);
      if (!(loadedRankData.IsEmpty()))
      {
        IntHashSet tmpMatchedIds = new IntHashSet();

        HashtableResultSet resultSet = new HashtableResultSet(new int[] { 0, 1, 2 }, true, false);
        FoundURLsResultSet foundURLs = GetStorage().loadFoundURLs(filter);
        // The same tmpMatchedIds set is passed to fillRankResults first and then to both
        // matched-URL queries below.
        HashtableResultSet rankDataResultSet = fillRankResults(resultSet, loadedRankData, filter, dataType, tmpMatchedIds, keywordURLIdsRs, days, foundURLs, compareDay);
        HashtableResultSet urlPages = GetStorage().getMatchedURLsForIds(tmpMatchedIds, filter);
        HashtableResultSet pageUrls = GetStorage().getMatchedURLsForPages(pageIds, tmpMatchedIds, filter);
        BestPosResultSet bestPosData = GetBestPosResults(seKeywordURLIds, filter);
        DomainPageResultSet domainPageResultSet = GetStorage().getDomainPages(filter);
        DomainsResultSet domainsResultSet = GetStorage().getDomains(filter);

        // keeps the best ranked entry per search engine or keyword
        HashMap bestByGroup = null;
        if (createDisplayStrings) {
          bestByGroup = new HashMap();
        }
        Set set = rankDataResultSet.GetKeys();
        Iterator it = set.iterator();
        RankData rankData;
        while (it.hasNext())
        {
          ProjectStorage.DayKeyUrl dayKeyUrl = (ProjectStorage.DayKeyUrl)it.next();
          // Only keys whose day flag is set are processed as rows here; fillRankData looks up
          // other rows through the key built with false below.
          if (dayKeyUrl.day)
          {
            int groupId = -1;	int urlId = -1;
            // Rows of inactive keywords or search engines are skipped. A dataType other than 1 or
            // 2 leaves both ids at -1.
            switch (dataType)
            {
            case 1:
              if (!IsKeywordActive(dayKeyUrl.keywordID, filter)) {
                continue;
              }
              groupId = dayKeyUrl.keywordID;
              urlId = dayKeyUrl.urlID;
              break;
            case 2:
              if (!IsSearchEngineActive(filter, dayKeyUrl.seID)) {
                continue;
              }
              groupId = dayKeyUrl.seID;
              urlId = dayKeyUrl.urlID;
            }

            Collection rankDataList = rankDataResultSet.GetValues(dayKeyUrl);
            if (rankDataList != null)
            {
              Iterator rankIt = rankDataList.iterator();
              while (rankIt.hasNext())
              {
                rankData = (RankData)rankIt.next();
                if (!createDisplayStrings)
                {
                  ProjectStorage.DayKeyUrl previousKey = null;
                  ProjectStorage.SEKeywordURL seKeywordURL = null;
                  if (dataType == 2)
                  {
                    // The SEKeywordURL is always ordered (search engine, keyword). For dataType 2,
                    // groupId is the engine and fixedDataId the keyword; for dataType 1, the order
                    // is reversed.
                    previousKey = new ProjectStorage.DayKeyUrl(urlId, false, groupId);
                    seKeywordURL = new ProjectStorage.SEKeywordURL(groupId, fixedDataId, -1);
                  }
                  else
                  {
                    previousKey = new ProjectStorage.DayKeyUrl(urlId, groupId, false);
                    seKeywordURL = new ProjectStorage.SEKeywordURL(fixedDataId, groupId, -1);
                  }

                  // The literal true makes fillRankData apply the color filter and display string
                  // to every row.
                  fillRankData(filter, result, rankData, bestPosData, compareDay, rankDataResultSet, previousKey, seKeywordURL, urlPages, true, pageUrls, domainPageResultSet, domainsResultSet, foundURLs);
                }
                else
                {
                  int position = rankData.GetPosition();
                  Integer groupKey = IntegerUtils.toInteger(groupId);
                  RankEntry rankEntry = (RankEntry)bestByGroup.get(groupKey);

                  RankData bestRankData = null;
                  if (rankEntry != null) {
                    bestRankData = rankEntry.rankData;
                  }
                  // Keep rule: take the new row when there is no best yet, when the kept row is
                  // unranked, or when the new position is non-negative and smaller. For example,
                  // kept 7 and new 3 gives 3; kept 3 and new -1 keeps 3; kept -1 and new -1 takes
                  // the later row.
                  if ((bestRankData == null) || (bestRankData.GetPosition() < 0) || ((position < bestRankData.GetPosition()) && (position >= 0)))
                  {
                    bestRankData = rankData;
                    // The entry is rewritten only when its rank data changes, so its day key
                    // always comes from the same row as the kept rank data.
                    bestByGroup.put(groupKey, new RankEntry(bestRankData, dayKeyUrl));
                  }
                }
              }
            }
          }
        }
        // The second pass fills only the kept rows, and their keys are rebuilt from the stored row
        // key exactly as in the first pass.
        if (createDisplayStrings)
        {
          it = bestByGroup.values().iterator();
          ProjectStorage.DayKeyUrl previousKey = null;
          ProjectStorage.SEKeywordURL seKeywordURL = null;
          while (it.hasNext())
          {
            RankEntry rankEntry = (RankEntry)it.next();
            ProjectStorage.DayKeyUrl dayKeyUrl = rankEntry.storageEntry;
            int groupId = -1;			int urlId = -1;

            switch (dataType)
            {
            case 1:
              groupId = dayKeyUrl.keywordID;
              urlId = dayKeyUrl.urlID;
              break;
            case 2:
              groupId = dayKeyUrl.seID;
              urlId = dayKeyUrl.urlID;
            }

            previousKey = null;
            rankData = rankEntry.rankData;

            seKeywordURL = null;
            if (dataType == 2)
            {
              previousKey = new ProjectStorage.DayKeyUrl(urlId, false, groupId);
              seKeywordURL = new ProjectStorage.SEKeywordURL(groupId, fixedDataId, -1);
            }
            else
            {
              previousKey = new ProjectStorage.DayKeyUrl(urlId, groupId, false);
              seKeywordURL = new ProjectStorage.SEKeywordURL(fixedDataId, groupId, -1);
            }

            fillRankData(filter, result, rankData, bestPosData, compareDay, rankDataResultSet, previousKey, seKeywordURL, urlPages, true, pageUrls, domainPageResultSet, domainsResultSet, foundURLs);
          }
        }
      }
    }
    catch (Exception ex)
    {
      // The exception message goes to the application log. The partial result list is still
      // returned below.
      AbstractApplication.log(Level.INFO, ex.getMessage(), ex); }
    return result;
  }

  public static final int DEFAULT_INDEX = 0;

  /**
   * Reloaded by resetMonthData when it is called with refresh set.
   */
  private ProjectRefresher projectSettings;

  private HashMap bestPosByKey;

  private boolean autoUpdateEnabled = true;
}
