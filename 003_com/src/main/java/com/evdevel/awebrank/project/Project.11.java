package com.evdevel.awebrank.project;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.crawl.DataGathererListener;
import com.evdevel.awebrank.crawl.RankCheck;
import com.evdevel.awebrank.crawl.RankCheckBase;
import com.evdevel.awebrank.crawl.RankJob;
import com.evdevel.awebrank.crawl.SearchScheduler;
import com.evdevel.awebrank.db.AlexaRank;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainPageResultSet;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.db.FoundURL;
import com.evdevel.awebrank.db.FoundURLsResultSet;
import com.evdevel.awebrank.db.GoogleRank;
import com.evdevel.awebrank.db.MozRank;
import com.evdevel.awebrank.db.PageRank;
import com.evdevel.awebrank.db.QueryResultSet;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.progress.ProgressReport;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.event.DatabaseChangedEvent;
import com.evdevel.event.DatabaseChangedListener;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ArgumentProjectUpdater;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.project.ProjectUpdateTracker;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.settings2.ScheduleTemplate;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.TextEscaper;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;

public class Project extends AbstractProject implements DataGathererListener, DatabaseChangedListener
{
	public static final int GATHER_ROW_LIMIT  = 10;
	
	public static final int GATHER_PAGE_LIMIT = 12;

	public static final boolean DEBUG_MODE = false;
	
	private boolean dirty = false;
		
	private MonthStorage caseStore;
	
	private static ArrayList pendingUpdates;
	
	private boolean changeProjectUponGathererStop = false;
	private String changeProjectName = null;

	private SearchScheduler gatherer2;

	private ScheduleTemplate gatherer;
	
	private boolean firstChangeNotified = false;

	private int activeWorkers;
	private ArrayList pendingEntries;
	private ArrayList pendingResults;

	private int stopReason = 0;

	private ProjectUpdater currentUpdate;

	private static int currentSeIndex = -1;

	private UserInterface userInterface;
	private int cachedInt;
	private HashMap foundUrlPages;
	private HashMap googlePageRanks;
	private HashMap alexaPageRanks;
	private HashMap mozPageRanks;
	private HashMap domainCache;
	
	private Integer cachedIdentifier;
	
	private boolean activeFlag = true;
	
	private boolean instanceIsRunning = false;
		
	/**
	 * Queues rank checks into pendingOps, numbering them upward from currentIndex. It returns
	 * without adding anything when the domain or page data cannot be loaded, or when nothing needs
	 * checking.
	 */
	private void collectResults(ArrayList pendingOps, ImportOptions options, 
	        int currentIndex) 
    {
        DomainsResultSet domains = GetStorage().getDomains(null);
        DomainPageResultSet pages = GetStorage().getDomainPages(null);
        
        if(domains == null || pages == null)
        {
            return;
        }
        
		int counter = currentIndex;
		
		// -1 skips a rank kind, 1 updates all entries, anything else only the entries not yet updated
		boolean g = (options.getKind() != -1);
		boolean a = (options.getSize() != -1);
		boolean m = (options.getLevel() != -1);
		  
		HashMap gresultsMap = (a || g) ? new HashMap() : null;
		HashMap mresultsMap = m ? new HashMap() : null;
		
		java.util.HashSet galexaWork = null;
		java.util.HashSet ggoogleWork = null;
		java.util.HashSet gmozWork = null;
		
		boolean am = false;
		boolean gm = false;
		boolean mm = false;
		
		if (options.getKind() == 1)
		{
			gm = true;
		}
		
		if (options.getSize() == 1)
		{
			am = true;
		}
		
		if (options.getLevel() == 1)
		{
			mm = true;
		}
	
		// The work sets are created on the first pass, so they stay null when there are no
		// domains. A null work set means no filtering below.
		Iterator iter = domains.GetKeysReversed().iterator();
		while (iter.hasNext())
		{
			if (ggoogleWork == null)
			{
				ggoogleWork = new java.util.HashSet();
			}
			
			if (galexaWork == null) 
            {
				galexaWork = new java.util.HashSet();
			}
			
			if (gmozWork == null)
			{
				gmozWork = new java.util.HashSet();
			}
			
			Integer did = (Integer) iter.next();
			DomainValue val = domains.GetDomainForId(did);
			String url = "http://" + val.toString();
			
			boolean addg = false;
			
			if (g)
			{
				if (gm)
				{
					addg = true;
				}
				else
				{
					addg = val.GetGoogleRankUpdated() ? false : true;
				}
			}
			
			boolean adda = false;
			
			if (a)
			{
				if (am)
				{
					adda = true;
				}
				else
				{
					adda = val.GetAlexaRankUpdated() ? false : true;
				}
			}

			boolean addm = false;
			
			if (m)
			{
				if (mm)
				{
					addm = true;
				}
				else
				{
					addm = val.GetMozRankUpdated() ? false : true;
				}
			}

			recordEntry(gresultsMap, mresultsMap, val, url, addg, adda, addm, ggoogleWork, galexaWork, gmozWork);
			
			// Alexa ranks only domains, so pages are read only when Google or Moz ranks were asked
			// for.
			if(!g && !m) continue;
			
			Collection subpages = pages.GetValues(did);
			
			if (subpages != null)
			{
				Iterator iter2 = subpages.iterator();
				while (iter2.hasNext())
				{
					DomainPage dp = (DomainPage) iter2.next();
					
					boolean doAddg = true;
					
					if (!gm)
					{
						doAddg = dp.GetGoogleRankUpdated() ? false : true;
					}
	
					boolean doAddm = true;
					
					if (!mm)
					{
						doAddm = dp.GetMozRankUpdated() ? false : true;
					}

					if ((doAddg == false && doAddm == false))
					{
						continue;
					}
					
					Object value = null;
					
					String tmpURL;
					if(dp.GetPage().length() == 0 || dp.GetPage().equals("/"))
                    {
                        tmpURL = "http://" + dp.GetDomainName();
                    }
                    else
                    {
                        tmpURL = "http://" + dp.toURLWithoutProtocol(); 
                    }
					
					addToMultiMap(gresultsMap, dp, tmpURL);
					
					addToMultiMap(mresultsMap, dp, tmpURL);
				}
			}
		}

		if (g || m)
		{
			IntHashSet googlePageSet = GetStorage().getURLIdsWithPageRankNotUpdated();
			IntHashSet mozPageSet = GetStorage().getURLIdsWithPageMozNotUpdated();
			
			if (googlePageSet.size() > 0 || mozPageSet.size() > 0)
			{
				FoundURLsResultSet urls = GetStorage().getFoundURLs();
				if (urls != null)
				{
					// The Google set drives this loop and the Moz set drives the next one. Each
					// loop only queues found URLs that belong to the project.
					int[] urlIDs = googlePageSet.getKeys();
		
					for (int i = 0; i < urlIDs.length; i++)
					{
						FoundURL fu = (FoundURL) urls.GetValueReversed(urlIDs[i]);
		                
		                if(fu == null)
		                {
		                    continue;
		                }
	
						String gurl = fu.GetURL();
						if (hasProjectUrls(fu))
						{
							boolean addg = fu.GetGoogleRankUpdated() ? false : true;
		
							if (gm)
							{
								addg = true;
							}
	
							if (addg)
							{
								addToMultiMap(gresultsMap, fu, gurl);
							}
						}
					}
		
					urlIDs = mozPageSet.getKeys();
		
					for (int i = 0; i < urlIDs.length; i++)
					{
						FoundURL fu = (FoundURL) urls.GetValueReversed(urlIDs[i]);
		
						if (fu == null)
						{
							continue;
						}
		
						String murl = fu.GetURL();
						if(hasProjectUrls(fu))
	                    {
						    boolean addm = fu.GetMozRankUpdated() ? false : true;
	                    
	                        if (mm)
	                        {
	                            addm = true;
	                        }
	                    
	    					if (addm)
	    					{
	    					    addToMultiMap(mresultsMap, fu, murl);
	    					}
	                    }
					}
				}
			}
		}
		
		// With no keys in either map there is nothing to schedule, and pendingOps is left
		// unchanged.
		if ((gresultsMap == null || gresultsMap.keySet().size() == 0) && 
            (mresultsMap == null || mresultsMap.size() == 0))
        {
			return;
		}

		java.util.HashSet allResults = new java.util.HashSet();

		if (gresultsMap != null)
		{
			allResults.addAll(gresultsMap.keySet());
		}

		if (mresultsMap != null)
		{
			allResults.addAll(mresultsMap.keySet());
		}

		// The keys are sorted so checks are issued and numbered in a stable order. All keys must
		// be mutually comparable, or the sort throws ClassCastException.
		ArrayList allResultsRealArray = new ArrayList(allResults);
		Collections.sort(allResultsRealArray);
		
		iter = allResultsRealArray.iterator();
		
		// rank check kinds: 0 Google, 1 Alexa, 2 Moz page, 3 Moz domain
		while(iter.hasNext())
        {
            Object key = iter.next();
            
            if (gresultsMap != null)
            {
                Object entry = gresultsMap.get(key);
                
                // A list means several entries share this key. Its first element decides whether
                // the group is led by a domain, which also earns an Alexa check placed before the
                // group's Google check.
                if (entry instanceof ArrayList)
                {
                    Object keyValue = ((ArrayList) entry).get(0);
                    
                    if (keyValue instanceof DomainValue)
                    {
                        // A null galexaWork means every domain qualifies.
                        if (a && ((galexaWork == null) || (galexaWork != null && galexaWork.contains(keyValue))))
                        {
                            pendingOps.add(new RankCheck(this, counter++, 
                                    1, keyValue));
                        }
                    }
    
                    pendingOps.add(new RankCheck(this, counter++, 
                            0, key, (ArrayList)entry));
                    
                    entry = null;
                }
                else
                if (entry instanceof DomainValue)
                {
                    if (a && ((galexaWork == null) || (galexaWork != null && galexaWork.contains(entry))))
                    {
                        pendingOps.add(new RankCheck(this, counter++, 
                                1, entry));
                    }
                    
                    if (g && ((ggoogleWork == null) || (ggoogleWork != null && ggoogleWork.contains(entry))))
                    {
                        pendingOps.add(new RankCheck(this, counter++, 0, entry));
                    }
                }
                else
                if (entry != null)
                {
                    if (g)
                    {
                        pendingOps.add(new RankCheck(this, counter++, 0, entry));
                    
                    }
                }
            }
            
            if (mresultsMap != null)
            {
                Object entry = mresultsMap.get(key);
                
                if (entry instanceof ArrayList)
                {
                    Object keyValue = ((ArrayList) entry).get(0);
                    
                    // A group led by a domain gets a domain Moz check (3); any other group gets a
                    // page Moz check (2).
                    if (keyValue instanceof DomainValue)
                    {
                        pendingOps.add(new RankCheck(this, counter++, 
                                3, key, (ArrayList) entry));
                    }
                    else
                    {
                        pendingOps.add(new RankCheck(this, counter++, 
                                2, key, (ArrayList) entry));
                    }
                }
                else
                if (entry instanceof DomainValue)
                {
                    if (m && (gmozWork == null || (gmozWork != null && gmozWork.contains(entry))))                            
                    {
                        pendingOps.add(new RankCheck(this, counter++, 
                                3, entry));
                    }
                }
                else
                if (entry != null)
                {
                    if (m)
                    {
                        pendingOps.add(new RankCheck(this, counter++, 2, entry));    
                    }
                }
            }
            
        }
	}

	/**
	 * Reads the URL ids matched for a set of keys. getResult is null until execute has run.
	 */
	private class CollectionUrlReader  extends ProjectDataAccess
    {
    	private IntHashSet keyIds;
    	private IntHashSet result;
    	
    	public CollectionUrlReader(IntHashSet keys)
    	{
            keyIds = keys;
    	}
    	
    	public IntHashSet getResult()
    	{
            return result;
    	}
    	
    	@Override
    	public void execute() throws SQLite.Exception
        {
            result = Project.this.GetStorage().getMatchedURLIdsForSet(keyIds, this);
        }

    	@Override
    	public String getTitle()
        {
            return "ProjectURLReaderForCollection";
        }
    }
	
	/**
	 * Reads the URL ids matched for a single url id. getResult is null until execute has run.
	 */
	private class ProjectURLReader  extends ProjectDataAccess
    {
    	private int urlId;
    	private IntHashSet urlIds;
    	
    	public ProjectURLReader(int urlId)
    	{
            this.urlId = urlId;
    	}
    	
    	public IntHashSet getResult()
    	{
            return urlIds;
    	}

    	@Override
    	public void execute() throws SQLite.Exception
        {
            urlIds = Project.this.GetStorage().getMatchedURLIdSet(urlId, this);
        }

    	@Override
    	public String getTitle()
        {
            return "ProjectURLReader";
        }
    }
	
	/**
	 * Key of a search engine id and a url id. Equal keys produce equal toString text, so they hash
	 * alike. The fields are public, so do not change them while the key sits in a hash collection.
	 */
	public static class ProjectPageKey
	{
		public int seId = -1;
		public int urlId = -1;
		
		public ProjectPageKey(int seId, int urlId)
		{
			this.seId = seId;
			this.urlId = urlId;
		}
		
		@Override
		public boolean equals(Object other)
		{
			if(!(other instanceof ProjectPageKey))
            {
				return false;
			}

			ProjectPageKey otherKey = (ProjectPageKey) other;

			return (otherKey.seId == seId && otherKey.urlId == urlId);
		}
		
		@Override
		public int hashCode()
        {
			return toString().hashCode();
		}
		
		@Override
		public String toString()
        {
			return "[SE " + seId + "] : [URL " + urlId + "]";
		}
		
	}

	/*
	 * kind: 0 Google rank of a URL, 1 Alexa rank of a domain,
	 * 2 Moz rank of a URL, 3 Moz rank of a domain
	 */
	public PageRank GetPageRank(String url, int kind, DatabaseAccess da, HashMap urlMap)
	{
        // A null url is never looked up or cached.
        if (url == null)
        {
            return null;
        }
        
        // containsKey is used so that a cached null, meaning the rank is known to be missing, is
        // returned without another lookup.
        if (urlMap != null && urlMap.containsKey(url))
        {
            return (PageRank) urlMap.get(url);
        }
        
		if(kind == 0)
		{
			FoundURL fu = GetFoundURL(url, da);
		
			if (fu != null)
			{
				if(urlMap != null)
				{
					urlMap.put(url, fu.GetGooglePageRank());
				}
				
				return fu.GetGooglePageRank();
			}
			else
			{
				// When the URL is not in storage, the in-memory rank table is used. The rank built
				// from it has -1 placeholders and false.
				Integer igr = (Integer)googlePageRanks.get(url);
				if(igr == null)
				{
					if(urlMap != null)
					{
						urlMap.put(url, null);
					}
					
					return null;
				}
				
				GoogleRank gr = new GoogleRank(igr, -1, -1, false);
				
				if(urlMap != null)
				{
					urlMap.put(url, gr);
				}
				
				return gr;
			}				
        }
		else
        if(kind == 1)				
        {
			DomainValue dv = GetDomainForURL(url, da);
				
			if(dv != null)   
			{
				if(urlMap != null)
				{
					urlMap.put(url, dv.GetAlexaPageRank());
				}
				
				return dv.GetAlexaPageRank();
			}
			else
			{				
				Integer iar = (Integer) alexaPageRanks.get(url);
			
				if(iar == null)
				{
					if(urlMap != null)
					{
						urlMap.put(url, null);
					}
					
					return null;
				}
				
				AlexaRank ar = new AlexaRank(iar, -1, -1, false);
				
				if(urlMap != null)
				{
					urlMap.put(url, ar);
				}
				
				return ar;
			}								
		}
		else
        if(kind == 2)
		{
            FoundURL fu = GetFoundURL(url, da);
                
            if (fu != null)
            {
                if(urlMap != null)
                {
                    urlMap.put(url, fu.GetMozPageRank());
                }
                
                return fu.GetMozPageRank();
            }
            else
            {
                Float fmr = (Float) mozPageRanks.get(url);
                if(fmr == null)
                {
                    if(urlMap != null)
                    {
                        urlMap.put(url, null);
                    }
                    
                    return null;
                }
                
                MozRank mr = new MozRank(fmr, -1.0F, -1, false);
                
                if(urlMap != null)
                {
                    urlMap.put(url, mr);
                }
                
                return mr;
            }               
        }
		else
        if(kind == 3)                
        {
            DomainValue dv = GetDomainForURL(url, da);
                
            if(dv != null)   
            {
                if(urlMap != null)
                {
                    urlMap.put(url, dv.GetMozPageRank());
                }
                
                return dv.GetMozPageRank();
            }
            else
            {               
                // A domain Moz rank falls back to domainCache, not to mozPageRanks.
                Float mr = (Float) domainCache.get(url);
            
                if(mr == null)
                {
                    if(urlMap != null)
                    {
                        urlMap.put(url, null);
                    }
                    
                    return null;
                }
                
                MozRank dmr = new MozRank(mr, -1.0F, -1, false);
                
                if(urlMap != null)
                {
                    urlMap.put(url, dmr);
                }
                
                return dmr;
            }                             
        }
		
		// An unknown kind returns null and is not cached.
		return null;
	}
	
	/**
	 * loadFoundURLs must return a DoubleHashtableResultSet, or this cast throws
	 * ClassCastException.
	 */
	public FoundURL GetFoundURL(String url, DatabaseAccess da)
	{
		return (FoundURL) ((DoubleHashtableResultSet) GetStorage().loadFoundURLs(da)).GetValue(url);
	}
	
	/* 
	 * Returns 1 when the rank should be updated, 0 when it is still recent
	 * and -1 when rank checking is turned off.
	 */
	public int GetPageRank(int jobType, boolean isProject)
	{
		// Job types 6, 11 for projects, and 12 or 13 for non-projects always force an update,
		// whatever the settings say.
		if (jobType == 6)
		{
			return 1;
		}
		
		if (isProject && jobType == 11)
		{
			return 1;
		}

		if (!isProject && jobType == 12)
		{
			return 1;
		}

		if (!isProject && jobType == 13)
		{
			return 1;
		}
		
		// isProject picks the PageRank settings; otherwise the Alexa settings are used.
		if (!GetStorage().hasRankSetting(isProject ? "GetPageRank" : "GetAlexaRank", isProject))
		{
			return -1;
		}
		
		int lastUpdated = GetStorage().getSettingInt(
		        isProject ? "PageRankLastUpdated" : "AlexaRankLastUpdated", -1);
		
		if(lastUpdated == -1)
		{
			// never updated.	
			return 1;
		}
		
		int time = GetStorage().getSettingInt(
		        isProject ? "GetPageRankMonths" : "GetAlexaRankMonths", 
		        3);
		
		// A month is counted as 30 days. For example, lastUpdated 2460000 with the default 3
		// months gives 2460090. The method returns 0 before that day and 1 from that day on.
		int pageRankTime = lastUpdated + 30 * time;
		
		JulianDay currentTime = new JulianDay();

		if(pageRankTime > currentTime.GetJulianDay())
        {
			return 0;
		}
		
		return 1;	
	}
	
	public DomainValue GetDomainForURL(String url, DatabaseAccess da)
	{
		url = TextEscaper.normalize(url);
		if (url == null)
		{
			return null;
		}
		
		DomainsResultSet domains = GetStorage().getDomains(da);
		
		if (domains == null)
		{
			return null;
		}
		
		DomainValue dv = domains.GetDomainForString(url);
		if (dv != null)
		{
			return dv;
		}
		else
		{
			// Falls back to the domain alias table, looked up in reverse, to find the domain name
			// stored for this alias.
			String temp = (String) GetStorage().getDomainAliases(da).GetValueReversed(url);
			
			dv = domains.GetDomainForString(temp);
			
			if (dv != null)
			{
				return dv;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the highest priority among queries under secondary key 1. It returns 0 when there
	 * are none, and never less than 0.
	 */
	public int GetMaximumPriority(DatabaseAccess da)
	{
		QueryResultSet queries = GetStorage().getQueries(da);
		
		Collection queryIds = queries.GetSecondaryKeys(1);
		if (queryIds == null)
		{
			return 0;
		}
		
		int maxPriority = 0;
		
		Iterator iter = queryIds.iterator();
		while (iter.hasNext())
		{
			Integer queryId = (Integer) iter.next();
			Query query = (Query) queries.GetValue(Integer.valueOf(1), queryId);
			
			if (query.GetPriority() > maxPriority)
			{
				maxPriority = query.GetPriority();
			}
		}
		
		return maxPriority;
	}

	public void StartUpdateFromThread(final Collection queries, final Collection engines, final int priority)
	{
	    // The right is checked on the calling thread, before any worker thread is started.
	    if (!AbstractApplication.HasRight(6))
	    {
	        UserInterface.showAccessDenied();
	        
	        return;
	    }
	    
	    new GroupThread()
	    {
			@Override
			public void run()
			{
                // When the update does not start, the interface is told that both updating and
                // report generation are done, so it does not wait. This happens only when a user
                // interface exists.
                if (Project.this.startQueryUpdate(queries, engines, priority) == false)
                {
                    if(Project.this.userInterface != null)
                    {
                        ProjectUpdateTracker.finish(false);
                        Project.this.userInterface.FinishedUpdatingCurrent();
    
                        // set project as finished for now, nothing to wait for
                        Project.this.userInterface.FinishedGeneratingCurrent();
                    }
                }
			}
		}.start();
	}

	public void StartUpdatePageRankFromThread(final ImportOptions options)
	{
	    if (!AbstractApplication.HasRight(6))
	    {
	        UserInterface.showAccessDenied();
	        
	        return;
	    }
	    
	    // Returns without notice when an update is already running.
	    if(UpdateIsRunning())
        {
            return;
        }
	    
		new GroupThread()
		{
			@Override
			public void run()
			{
			    Project.this.startRankUpdate(options, true);
			}
		}.start();
	}
	
	public void NotifyStatusHandler(String msg)
	{
		if(userInterface != null)
		{
			userInterface.UpdateStatusHandler(msg);
		}
	}
	
	public void NotifyWorkerFinished(double doneSoFar, int activeWorkers)
	{
		if (userInterface == null)
		{
			return;
		}

		// Progress is truncated to whole numbers, and the title and bar are only redrawn when that
		// number changes. For example, 41.2 then 41.9 draws nothing new, while 42.0 redraws.
		int intValue = (int) doneSoFar;
        boolean changedValue = false;
        
        if (intValue != cachedInt)
        {
            cachedInt = intValue;
            changedValue = true;
        }
		
		if(gatherer2.isStopped() == false)
        {
            if(changedValue)
            {
                userInterface.SetUIFrameTitle(cachedInt);
    			userInterface.UpdateProgressBar(cachedInt);
            }

			ProgressReport progress = ProgressReport.getInstance(this);
			progress.updateProgress(doneSoFar, activeWorkers);
		}
	}
	
	public void NotifyWorkerFinished(RankCheckBase work)
	{
		// After a stop, a job's results are dropped without being applied or announced.
		if (gatherer2.isStopped())
		{
			if(work instanceof RankJob)
            {
				((RankJob)work).clearResults();
			}		
			
			return;
		}

		applyWorkerResult(currentUpdate, work);
		
		if (work instanceof RankJob)
		{
			addSEKeyUpdate(((RankJob) work).getEngineId(), ((RankJob)work).getQuery().GetID());
		}
		
		// The first applied result announces RESULTS_STARTED; every later one announces
		// RESULTS_UPDATED.
		DatabaseChangeInfo info = null;
		if (!firstChangeNotified)
		{
			info = new DatabaseChangeInfo(DatabaseChangeInfo.RESULTS_STARTED);
			firstChangeNotified = true;
		}
		else
		{
			info = new DatabaseChangeInfo(DatabaseChangeInfo.RESULTS_UPDATED);
		}
		
		notifyDatabaseChanged(new DatabaseChangedEvent(caseStore.instance(), info));

		// Results are cleared only after they have been applied and the change announced.
		if(work instanceof RankJob)
        {
		    RankJob rankJob = (RankJob)work;
            
            rankJob.clearResults();
		}		

	}
	
	/**
	 * dirty acts as the quit flag when gathering stops. It also suppresses the final database
	 * change event.
	 */
	public void SetQuitUponGathererStop()
    {
	    dirty = true;
	}
	
	public void NotifyDataGathererStop(int reason, boolean statusUpdate)
	{
		// Without a user interface there is no title, bar or progress report to reset.
		if (Application.ShowUI() == false)
		{
			return;
		}

		// -1 resets the frame title to show no progress.
		userInterface.SetUIFrameTitle(-1);
		userInterface.ShowProgressBar(false);

		ProgressReport progress = ProgressReport.getInstance(this);
		progress.updateStatus(reason, statusUpdate);
	}
	
	/**
	 * Finishes an update. userStop skips the database write, the full-update marking, report
	 * generation and the scheduled rank update.
	 */
	public void NotifyDataGathererStop(boolean userStop)
	{	    
        if (!instanceIsRunning)
        {
            Application.logMessage(Level.INFO, "Trying to stop data gathering but no update is running");
            return;
        }
        
        boolean dontExit = Application.ShowUI();
        boolean nextUpdateStarted = false;
        
        try
        {
            currentUpdate.saveVisibility();
            
            // Built once per stop. It keeps workers that succeeded, and rank jobs that were
            // aborted.
            if (pendingResults == null)
            {
            	pendingResults = new ArrayList();
            	    
            	for (int x = 0; x < pendingEntries.size(); x++)
            	{
            		RankCheckBase worker = (RankCheckBase) pendingEntries.get(x);

            		if (worker.isSucceeded() || 
                	        (worker instanceof RankJob && ((RankJob) worker).isAborted()))
                	{
            			pendingResults.add(worker);
                	}
            	}
            }
            
            if(!userStop)
            {
                updateDatabase((ArgumentProjectUpdater)currentUpdate, null);
                
                // Only stop reasons 0 and 5 drop the pending entries, and with every task done
                // they record a full update for today.
                if(stopReason == 0 || stopReason == 5)
                {
                	if (allTasksDone())
                	{
                		currentUpdate.markFullUpdateToday();
                	}
                    
                    pendingEntries = null;
                }
                
                if(dontExit)
                {
                    userInterface.SetUIFrameTitle(-1);
                }

                // a scheduled rank update takes over, so the running state is kept
                if(!currentUpdate.isPartialUpdate() && startScheduledRankUpdate())
                {
                    nextUpdateStarted = true;
                    // The return still runs the finally block. There nextUpdateStarted skips the
                    // cleanup, leaving resources and the running state to the next update.
                    return;
                }
            }
            
            saveProjectInformation(1, GetID(), 
                    AbstractApplication.GetApplicationStorage());
            
            if(!dontExit)
            {
                SavePrefs();
            }
            else
            {
                userInterface.Enable(true, false);
                // The found URL page cache is cleared only when a user interface is shown.
                foundUrlPages.clear();
            }
            
            AbstractApplication.logMessage(Level.FINEST, 
                    "[DatabaseUpdateTask] notifying listeners of database changes");
            
            // release the update lock
            try
            {
                // A lock that cannot be released is logged and does not stop the rest of the
                // finish steps.
                AbstractApplication.GetApplicationStorage().releaseUpdateLock(projectName);
            }
            catch(IOException e)
            {
                AbstractApplication.logMessage(Level.INFO, 
                        "Failed to release update lock for update finish", e);
            }
            
            if(!userStop)
            {
            	currentSeIndex = -1;
            	
            	ProjectUpdateTracker.resetState();
            	
            	generateReports();
            	
            	if (gatherer != null)
            	{
            		gatherer.setLocked(false);
            	}
            }

            ProjectUpdateTracker.finish(userStop, describeFailedWorkers());
            
            // A project change asked for during the update is applied now, and the request is then
            // reset. In that case the database change event is not sent.
            if(changeProjectUponGathererStop)
            {
                userInterface.ChangeProjectSelection(changeProjectName, null, false);
                SetProjectName(changeProjectName);
                changeProjectName = null;
                changeProjectUponGathererStop = false;
            }
            else
            if (!dirty)
            {
            	notifyDatabaseChanged(new DatabaseChangedEvent(caseStore.instance(), currentUpdate.getEventSource()));
            }
        }
        catch(Exception e)
        {            
            // Any failure is logged, and the finally block still resets the running state.
            AbstractApplication.logMessage(Level.INFO, "Cannot finish Update for project "
								+ getProjectName(), e);
        }
        finally
        {
            // Reset on every path, including a user stop and a failure.
            currentSeIndex = -1;
            
            if(!nextUpdateStarted)
            {
                if(currentUpdate != null)
                {
                    currentUpdate.releaseResources();
                }
                
                pendingResults = null;
                
        		activeWorkers = 0;
                
                SetInstanceIsRunning(false);
        		
                if (activeFlag)
                {
                	updateActive = false;
                }
                
                boolean quitFlag = dirty;
                
                // A quit request closes the interface when one is shown. Otherwise the process
                // exits with status 0.
                if (quitFlag)
                {
                    if(dontExit)
                    {
                        userInterface.QuitApplication();
                    }
                    else
                    {
                        AbstractApplication.Exit(0);
                    }
                }
                else
                {
                    showAssistantAfterUpdate();
                }
        		
                if(userInterface != null)
        		{
        		    userInterface.FinishedUpdatingCurrent();
        		}
            }
        }
	}
}
