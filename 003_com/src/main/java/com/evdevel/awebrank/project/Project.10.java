package com.evdevel.awebrank.project;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.crawl.DataGathererListener;
import com.evdevel.awebrank.crawl.RankCheck;
import com.evdevel.awebrank.crawl.RankJob;
import com.evdevel.awebrank.crawl.SearchScheduler;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainPageResultSet;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.db.FoundURL;
import com.evdevel.awebrank.db.FoundURLsResultSet;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.progress.ProgressReport;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.event.DatabaseChangedListener;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.project.ProjectUpdateTracker;
import com.evdevel.registration.FeatureNotAvailable;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.ui.PageRankDownload;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.PageRankChecker;
import com.evdevel.util.TextEscaper;
import java.io.FileNotFoundException;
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
	private static final int DEFAULT_INDEX = 0;
	private int cachedInt;
	private ProjectStorage storage;
	private boolean firstChangeNotified = false;
	private ArrayList pendingEntries;
	private int activeWorkers;
	private static ArrayList pendingUpdates;
	private UserInterface userInterface;
	private ProjectUpdater currentUpdate;
	/**
	 * This field is static, so all Project instances share it. It is set to the current day when a
	 * query update starts with nothing updated today.
	 */
	private static int currentSeIndex = -1;
	private boolean batchMode;
	private SearchScheduler gatherer2;
	public static final boolean DEBUG_MODE = false;
	public static final int DEFAULT_VALUE = 13;
	
	/**
	 * reads the url ids for a set of ids
	 */
	private class ProjectURLReaderForCollection extends ProjectDataAccess
	{
		private IntHashSet sourceIds;
		private IntHashSet urlIds;

		public ProjectURLReaderForCollection( IntHashSet sourceIds )
		{
			this.sourceIds = sourceIds;
		}

		public IntHashSet getUrlIds()
		{
			// Null until execute has run.
			return urlIds;
		}

		@Override
		public void execute() throws SQLite.Exception
		{
			urlIds = Project.this.GetStorage().getURLIdsForCollection(sourceIds, this);
		}

		@Override
		public String getName()
		{
			return "ProjectURLReaderForCollection";
		}
	}

	/**
	 * reads the url ids for a single id
	 */
	private class ProjectURLReader extends ProjectDataAccess
	{
		private int sourceId;
		private IntHashSet urlIds;

		public ProjectURLReader( int sourceId )
		{
			this.sourceId = sourceId;
		}

		public IntHashSet getUrlIds()
		{
			// Null until execute has run.
			return urlIds;
		}

		@Override
		public void execute() throws SQLite.Exception
		{
			urlIds = Project.this.GetStorage().getURLIds(sourceId, this);
		}

		@Override
		public String getName()
		{
			return "ProjectURLReader";
		}
	}
	
	/**
	 * key class holds a searchengine id and a url id
	 * used to store this data into hashmaps
	 */
	public static class ProjectPageKey
	{
		/**searchengine id*/
		public int seId = -1;
		/**url id*/
		public int urlId = -1;
		/**
		 * constructor with searchengine id and url id for a key
		 */
		public ProjectPageKey( int seId, int urlId )
		{
			this.seId = seId;
			this.urlId = urlId;
		}
		/**
		 * determines if two ProjectPageKeys match
		 * @param obj ProjectPageKey instance to compare with
		 * @return true if they both have the same searchengine id and url id
		 */
		@Override
		public boolean equals( Object obj )
		{
			if( !(obj instanceof ProjectPageKey) )
				return false;
			ProjectPageKey k = (ProjectPageKey) obj;
			return (seId == k.seId && urlId == k.urlId);
		}
		
		@Override
		public int hashCode()
		{
			// The string holds both ids, so equal keys give equal hashes; seId 2 and urlId 15
			// always hash "[SE 2] : [URL 15]". The fields are public, and changing them while the
			// key is in a map makes it unfindable.
			return toString().hashCode();
		}
		/**
		 * converts to string : [SE searchengineID] : [URL urlID]
		 */
		@Override
		public String toString()
		{
			return "[SE "+seId+"] : [URL "+urlId+"]";
 		}
	}
		
	/**
	 * prepares and starts an automatic ranking check update
	 * @return true if has successfully started, or false otherwise
	 */
	private boolean startScheduledRankUpdate() {
		if (! LicenseManager.isEnterpriseOrServer()) {    
			return false;
		  }

		int iPageRankDays = -1;
		// verify if automatic page rank update should be started
		if (GetStorage().getBooleanPreference("GetPageRank", true)) {
			int iPageRankLastUpdated = GetStorage().getIntPreference("PageRankLastUpdated", -1);
			
			// if never set, page rank will be updated
			if (iPageRankLastUpdated == -1) {
				iPageRankDays = 1;
			}
			
			// if updated within the configured period
			if (iPageRankLastUpdated + 
					30 * GetStorage().getIntPreference("GetPageRankMonths",3) > 
					new JulianDay().GetJulianDay()) {
				iPageRankDays = 0;
			}
		}
		
		int iAlexaRankDays = -1;
		// verify if automatic alexa update should be started
		if (GetStorage().getBooleanPreference("GetAlexaRank", false)) {
			int iAlexaRankLastUpdated = GetStorage().getIntPreference("AlexaRankLastUpdated", -1);
			
			// if never set, alexa rank will be updated
			if (iAlexaRankLastUpdated == -1) {
				iAlexaRankDays = 1;
			}
			
			// if updated within the configured period
			if (iAlexaRankLastUpdated + 
					30 * GetStorage().getIntPreference("GetAlexaRankMonths",3) > 
					new JulianDay().GetJulianDay()) {
				iAlexaRankDays = 0;
			}
		}
		
		int iMozRankDays = -1;
		// verify if automatic moz update should be started
		if (GetStorage().getBooleanPreference("GetMozRank", false)) {
			int iMozRankLastUpdated = GetStorage().getIntPreference("MozRankLastUpdated", -1);
			
			// if never set, moz rank will be updated
			if (iMozRankLastUpdated == -1) {
				iMozRankDays = 1;
			}
			
			// if updated within the configured period
			if (iMozRankLastUpdated + 
					30 * GetStorage().getIntPreference("GetMozRankMonths",3) > 
					new JulianDay().GetJulianDay()) {
				iMozRankDays = 0;
			}
		}
		
		return startRankUpdate(new ImportOptions(iPageRankDays,iAlexaRankDays,iMozRankDays,null), false);
	}
	
	/**
	 * prepares and starts an manual ranking check update (locks, prepares statements and sets up listeners)
	 * @return true if has successfully started, or false otherwise
	 */
	private boolean startRankUpdate(ImportOptions options, boolean showRankDialogs) {
		if (options == null) {
			return false;
		  }
		
		if (! LicenseManager.isEnterpriseOrServer()) {
			if (Application.ShowUI()) {
				new FeatureNotAvailable().ShowDialog();
		  	  }	
			return false;
		  }

		// Kind and size need the page rank plugin, while level is checked separately below.
		if (!PageRankChecker.isAvailable() && (options.getKind() != -1 || options.getSize() != -1)) {
			Application.logMessage(Level.INFO, "Page rank plugin is not available");
			if (Application.ShowUI()) {
				PageRankDownload d = new PageRankDownload(GetUIFrame());
				d.ShowDialog();
			  }	
			// Checked again because the download dialog may have made the plugin available. If it
			// is still missing, kind and size are dropped and only level can go on.
			if (!PageRankChecker.isAvailable()) {
				options.setKind(-1);
				options.setSize(-1);
			  }
		  }
		if (options.getLevel() != -1 && !PageRankChecker.checkMozRankAccess()) {
			Application.logMessage(Level.INFO, "Moz rank settings are not valid");
			options.setLevel(-1);
		  }
		  
		// Nothing is left to check after the plugin and Moz checks, so no update starts.
		if (options.getKind() == -1 &&
				options.getSize() == -1 &&
				options.getLevel() == -1) {
			return false;
		  }
		
		ArrayList p_rankJobs = new ArrayList();
		int nJulianDay = new JulianDay().GetJulianDay();
		int nLastJulianDay = GetPrevUpdateDay(nJulianDay, null);
        
		// assign to member, to be readable in progress report
		pendingEntries = p_rankJobs;
		DomainsResultSet rset = null;
		
		try {
			rset = GetStorage().getDomains(null);
			DomainPageResultSet pageset = GetStorage().getDomainPages(null );
			
			// A null item collection means the whole project. Today is recorded as the last update
			// day before the jobs are collected.
			if (options.getItems() == null) {
				markRankUpdated(options, nJulianDay);
				collectResults(p_rankJobs, options, activeWorkers + 1);
			} else {
				boolean bGetPageRank = (options.getKind() == 1);
				boolean bGetAlexaRank = (options.getSize() == 1);
				boolean bGetMozRank = (options.getLevel() == 1);
			    Collection selItems = options.getItems();
			    
			    if (selItems.size() > 0) {
			    	// All selected items must have the first item's type. Strings go to
			    	// buildUrlEntries and anything else goes to buildPageRankEntries, and both
			    	// builders cast every element.
			    	Object firstItem = selItems.iterator().next();	    	
				    if (firstItem instanceof String) {					
				    	buildUrlEntries(p_rankJobs, selItems,activeWorkers + 1, bGetPageRank, bGetAlexaRank, bGetMozRank);
					} else {
						buildPageRankEntries(p_rankJobs, selItems,activeWorkers + 1, bGetPageRank, bGetAlexaRank, bGetMozRank);
					}
			    }
			 }
			
			// check if ranking updates are configured
			if (p_rankJobs.size() == 0) {
				return false;
			}
			
			// if an interactive update, check proxy
			if ( ! showRankDialogs || loadProxySettings()) {
				// start update report
				
				if ( Application.ShowUI()) {
					if (showRankDialogs) {
						userInterface.AddReportToUI( ProgressReport.getInstance(this));
					}
					userInterface.SetUIFrameTitle( DEFAULT_INDEX );
					cachedInt = -1;
				}
				//mark update start for import engine status
				ProjectUpdateTracker.startStep2(p_rankJobs.size());
				
				generateReportsWithProgress(p_rankJobs, !showRankDialogs);
				
				DoubleHashtableResultSet rset_alias = GetStorage().getDomainAliases(null);
				HashSet rset_index_urls = GetStorage().getIndexAliases();
				
				TryChangeDatabase();
				if (showRankDialogs) {
					AbstractApplication.GetApplicationStorage().registerOpenProject( projectName );
				}
				
				currentUpdate = new ProjectUpdater( nJulianDay, this, options, null, nLastJulianDay);
		 		
				SetInstanceIsRunning( true );
				
				//start the gatherer 
	        	gatherer2.start( p_rankJobs, rset.GetValues(), pageset, rset_alias,rset_index_urls,  dataSets, GetProjectStopIfAllURLsFound() );
			} else {
				SetInstanceIsRunning(false);
				return false;
			}
		} catch( FileNotFoundException fex ) {
			AbstractApplication.logMessage(Level.INFO, "Failed to acquire update lock for update start ", fex);
			return false;
		} catch( IOException ioex ) {
			AbstractApplication.logMessage(Level.INFO, "Failed to acquire update lock for update start ", ioex);
			return false;
		}
		
		return true;
	}
	
	/**
	 * mark ranks to be updated
	 */
	private void markRankUpdated(ImportOptions options, int iJd) {
		boolean bGetPageRank = (options.getKind() == 1);
		boolean bGetAlexaRank = (options.getSize() == 1);
		boolean bGetMozRank = (options.getLevel() == 1);
		if (! bGetPageRank && ! bGetAlexaRank && ! bGetMozRank) {
			return;
		}
		
		// set options for automatic update
		if (bGetPageRank) {
			GetProjectStorage().setIntPreference("PageRankLastUpdated", iJd);
		}
		if (bGetAlexaRank) {
			GetProjectStorage().setIntPreference("AlexaRankLastUpdated", iJd);
		}
		if (bGetMozRank) {
			GetProjectStorage().setIntPreference("MozRankLastUpdated", iJd);
		}
		GetProjectStorage().flushPreferences();
		GetStorage().resetPageRankUpdated(bGetPageRank, bGetAlexaRank,bGetMozRank);
	}
	
	/**
	 * prepares and starts an manual SE query update (locks, prepares statements and sets up listeners)
	 * @param engineIds A list of selected SEs
	 * @param keywords A list of selected keywords
	 * @return true if has successfully started, or false otherwise 
	 */
	private boolean startQueryUpdate(Collection engineIds,Collection keywords,int type) 
	{
		if (!AbstractApplication.HasRight( 6 )) {
			UserInterface.showNoRightsWarning();
			SetInstanceIsRunning( false );
			return false;
		}
		
		// Query types 6, 7 and 8 never start an update here. Every early return in this method
		// clears the running flag.
		if ((type == 6) || 
		    (type == 7) ||
		    (type == 8)) {
			SetInstanceIsRunning( false );
			return false; 
		  }
				
		
		ArrayList p_rankJobs = new ArrayList();
		int nJulianDay = new JulianDay().GetJulianDay();
		int nLastJulianDay = GetPrevUpdateDay(nJulianDay, null );
                
		int nKeywordSE = 0;
		
		// search for keywords
		clearSEKeyUpdates();
		//find updates for today
		boolean bHasUpdatesToday = GetStorage().getAllDaysSet().ContainsPrimaryKey( Integer.toString(nJulianDay));
		HashtableResultSet key_se_keys = null;
		//if there are not updates for current day
		if (!bHasUpdatesToday) {	
			//force update for all keywords
			//current update is one with the current day
			currentSeIndex = nJulianDay;
			//empty updates for today
			GetStorage().emptyUpdateToday();
		} else {		
			key_se_keys = GetStorage().getSEKeywordUpdatedToday();
		  }
		
		
		// Type 0 queues only keyword/engine pairs with no result from today, while every other
		// type queues all pairs. In both branches, engines whose sub-engine name maps to no engine
		// are skipped.
		if (type == 0) {		
			int ikeys = 1;
			for (Iterator iKeys = keywords.iterator(); iKeys.hasNext();) {
				Query key = (Query) iKeys.next();
	
				for (Iterator iEngines = engineIds.iterator(); iEngines.hasNext();) {
					Integer engineId =  (Integer) iEngines.next();
	
					String subName = SearchEngineRegistry.getInstance().getSubEngineName(engineId);
					String engineName = SearchEngineRegistry.getInstance().getEngineBySubName(subName);
					if (engineName != null) {
						//if this keyword-se combination was not updated today or
						//it is a new day
						if (isQueryResultAbsent(engineId, key, key_se_keys)) {
							RankJob entry = new RankJob(ikeys++, engineId, key);
							p_rankJobs.add(entry);
						}
					}
				}
			}
		} else {
			int ikeys = 1; // index
			// generate rank jobs for all keywords and all selected engines 
			for (Iterator iKeys = keywords.iterator(); iKeys.hasNext();) {
				Query key = (Query) iKeys.next();
	
				for (Iterator iEngines = engineIds.iterator(); iEngines.hasNext();) {
					Integer engineId =  (Integer) iEngines.next();
	 
					String subName = SearchEngineRegistry.getInstance().getSubEngineName(engineId);
					String engineName = SearchEngineRegistry.getInstance().getEngineBySubName(subName);
					if (engineName != null) {
							RankJob entry = new RankJob(ikeys++, engineId, key);
							p_rankJobs.add(entry);
					}
				}
			}
		}
		
		
		// assign to member, to be readable in progress report
		this.pendingEntries = p_rankJobs;
		
		int nTotalEntries = p_rankJobs.size();
		// DEFAULT_INDEX is 0, so this branch runs only when there is at least one job.
		if ( nTotalEntries > DEFAULT_INDEX ) 
		{
			if (! loadProxySettings()) {
				ProjectUpdateTracker.markWaiting();
				SetInstanceIsRunning( false );
				return false;
			}
				
			// start update report
			this.activeWorkers =  nTotalEntries ;
			
			DomainsResultSet rset = null;
			
			if ( Application.ShowUI()) {				
				userInterface.AddReportToUI( ProgressReport.getInstance(this));
				userInterface.SetUIFrameTitle( DEFAULT_INDEX );
				cachedInt = -1;
			}
			SearchScheduler.setScale( GetProjectSearchDepth( true ));
			
			
			try {
				rset = GetStorage().getDomains(null);
				DomainPageResultSet pageset = GetStorage().getDomainPages( null);
				
				generateReportsWithProgress(p_rankJobs, false);
				
				DoubleHashtableResultSet rset_alias = GetStorage().getDomainAliases(null);
				HashSet rset_index_urls = GetStorage().getIndexAliases();
				
				TryChangeDatabase();
	
				AbstractApplication.GetApplicationStorage().registerOpenProject( projectName );
				currentUpdate = new ProjectUpdater( nJulianDay, this, null ,key_se_keys,nLastJulianDay);
				
				SetInstanceIsRunning( true );
				ProjectUpdateTracker.startStep1(p_rankJobs.size());
				gatherer2.start( p_rankJobs, rset.GetValues(), pageset, rset_alias,rset_index_urls, dataSets, GetProjectStopIfAllURLsFound() );
					
			} catch( FileNotFoundException fex ) {
				AbstractApplication.logMessage(Level.INFO, "Failed to acquire update lock for update start ", fex);
				SetInstanceIsRunning( false );
				return false;
			} catch( IOException ioex ) {
				AbstractApplication.logMessage(Level.INFO, "Failed to acquire update lock for update start ", ioex);
				SetInstanceIsRunning( false );
				return false;
			}
		} else {
			// With no job to run, today is stored as the day of the last full update.
			Integer val = new JulianDay().GetJulianDay();
			storage.savePreference( "FullUpdateToday", val.toString());
			firstChangeNotified = false;
			if ( isUpdateActive() ) {
				SetInstanceIsRunning( false );
				return false;
			} 
			if ( askUpToDateSkip()) {
				SetInstanceIsRunning( false );
				ProjectUpdateTracker.finish(false);
				StartGathering( 5 );
			} else {
				if ( ! Application.ShowUI()) {
					generateReports();
				} else {
					SetInstanceIsRunning( false );
				}
			}
		}
		
		return true;
	}
	

	private void buildPageRankEntries( ArrayList p_rankJobs, Collection selItems, int iIndex, boolean bGetPageRank, boolean bGetAlexaRank, boolean bGetMozRank) {
		if (p_rankJobs == null || selItems == null) {
			return;
		  }
		
		int iCheckIndex = iIndex;
		
	    HashMap hashEntries = new HashMap();
	    
	    HashSet domainsProcessed = new HashSet();
	    
		FoundURLsResultSet allFoundURLs = GetStorage().getFoundURLs();
		for (Iterator iter = selItems.iterator(); iter.hasNext();) {
			DomainPage page  = (DomainPage) iter.next(); 
			if (page == null) {
				continue;
			}
			
			ResultSet matchedEntries = null;
			try
			{
				matchedEntries = GetStorage().getMatchedURLsForProjectURL(page.GetId(), (Collection) null, (DatabaseAccess) null);
			} catch( SQLite.Exception e )
			{
				Application.logMessage(Level.INFO, "Error retrieving matched urls during page rank update" , e);
			}
			
			Integer domainId = page.GetDomainId();
			
			// if domain was not processed already
			if (! domainsProcessed.contains(domainId)) {
				domainsProcessed.add(domainId);
				
				//find and add domain and matched sites
				DomainValue dvalue = GetDomainValueForPage(page.GetId(), null);
				if (dvalue != null) {
					String domainName = "http://" + dvalue.toString();
					addToMultiMap(hashEntries,dvalue, domainName);
				  }
			}	
			
			// If the lookup failed, matchedEntries stays null and only this page's matched URLs
			// are skipped. The page and its domain are still queued.
			if (matchedEntries != null && matchedEntries.GetRowCount() > 0) {
				// create urls
				for (int i = 0; i < matchedEntries.GetRowCount(); i++) {
					String rowFound[] = (String[]) matchedEntries.GetRows().get(i);
					int foundUrlDbId = Integer.parseInt(rowFound[0]);
					FoundURL ft = (FoundURL) allFoundURLs.GetValueReversed(foundUrlDbId);
					String sFoundUrlText = ft.GetURL();
					addToMultiMap(hashEntries,ft, sFoundUrlText);
				  }
			}
			
 			String url = null;
 			if (page.GetPage().length() == 0 || page.GetPage().equals("/")) {
 				url = "http://" + page.GetDomainName();
 			} else {
 				url = "http://" + page.toURLWithoutProtocol();
 			}
	 				
			String pageName = url;
			addToMultiMap(hashEntries,page, pageName);
		}

		// generate rank checks based on flags
		// sorted keys
		ArrayList items = new ArrayList();
		items.addAll(hashEntries.keySet());
		// The keys are name strings, so sorting gives the same job order and index numbering for
		// the same selection.
		Collections.sort(items);
		
		// iteration over entries
		Iterator i_items = items.iterator();
		while (i_items.hasNext()) {
			Object item = i_items.next();
	          Object domainPage = hashEntries.get(item);
	          // An entry with several objects is a list, and its first element decides which check
	          // kinds are queued. The order in which addToMultiMap added the objects therefore
	          // matters.
	          if( domainPage instanceof ArrayList ) {
	        	  Object firstItem = ((ArrayList) domainPage).get(0);
	        	  if (firstItem instanceof DomainValue) {
	        		  // Under a list that starts with a DomainValue, kind 1 gets only that first
	        		  // element, while kind 3 gets the name and the whole list.
	        		  if (bGetAlexaRank) {
	        			  RankCheck check = new RankCheck(this, iCheckIndex++, 1, firstItem);
	        			  p_rankJobs.add(check);
	        		  }
	        		  if (bGetMozRank) {
	        			  RankCheck check = new RankCheck(this, iCheckIndex++, 3, item,(ArrayList) domainPage);
	        			  p_rankJobs.add(check);
	        		  }
	        	   	} else {
		        		  if (bGetMozRank) {
		        			  RankCheck check = new RankCheck(this, iCheckIndex++, 2, item,(ArrayList) domainPage);
		        			  p_rankJobs.add(check);
		        		  }
	        		  }
	        	  	if (bGetPageRank) {
	        		  RankCheck check = new RankCheck(this, iCheckIndex++, 0, item,(ArrayList) domainPage);
	        		  p_rankJobs.add(check);
	        	  	  }
	        	  
	        	  } else if (domainPage instanceof DomainValue) {
	        	  if (bGetAlexaRank) {
        			  RankCheck check = new RankCheck(this, iCheckIndex++, 1, domainPage);
        			  p_rankJobs.add(check);
        		  	}
	        	if (bGetPageRank) {
	        		  RankCheck check = new RankCheck(this, iCheckIndex++, 0, domainPage);
	        		  p_rankJobs.add(check);
	        	  }
	        	if (bGetMozRank) {
	      			  RankCheck check = new RankCheck(this, iCheckIndex++, 3, domainPage);
	      			  p_rankJobs.add(check);
	      		 }
	        	  
        	  } else {
        		  if (bGetPageRank) {
        			  RankCheck check = new RankCheck(this, iCheckIndex++, 0, domainPage);
        			  p_rankJobs.add(check);
        		  }
        		  if (bGetMozRank) {
        			  RankCheck check = new RankCheck(this, iCheckIndex++, 2, domainPage);
        			  p_rankJobs.add(check);
        		  }
        	  }
		}
	}
		
	private void buildUrlEntries( ArrayList p_rankJobs, Collection selItems, int iIndex, boolean bGetPageRank, boolean bGetAlexaRank, boolean bGetMozRank) {
		if (p_rankJobs == null || selItems == null) {
			return;
		  }
		
		HashSet stringEntries = new HashSet();
		HashSet stringEntries2 = new HashSet();
		for (Iterator iter = selItems.iterator(); iter.hasNext();) {
			String item = (String) iter.next(); 
			String altItem = "http://" + TextEscaper.escapeText(item);
			// do not reprocess as string
			if (stringEntries.contains(item)) {
				continue;
			}
			stringEntries.add(item);
			if (! altItem.equals(item)) {
				stringEntries.add(altItem);
			} else {
				stringEntries2.add(item);
		  	  }
		}
		
		
	    ArrayList items = new ArrayList();
		items.addAll(stringEntries);
		Collections.sort(items);
		
		int iCheckIndex = iIndex;
		
		Iterator iter = items.iterator();
		
		while (iter.hasNext()) {
			String sUnescapedText = (String) iter.next();
			String unescapedText = TextEscaper.unescapeText(sUnescapedText);
			// Text with no slash after unescaping is handled as a domain name.
			int iWhere = unescapedText.indexOf("/");
			if (iWhere == -1) {
				// first check in urls
				DomainValue dvalView = GetDomainForURL(sUnescapedText, null);
				FoundURL ft = (FoundURL) GetStorage().getFoundURLs().GetValue(sUnescapedText);
				
				// For a domain not known to the project, kinds 1 and 2 are checked on the raw
				// text.
				if (dvalView == null) {
					if (bGetAlexaRank) {
						RankCheck check = new RankCheck(this, iCheckIndex++, 1,sUnescapedText, null);
			 			p_rankJobs.add(check);
					}
					
					if (bGetMozRank) {
						RankCheck check = new RankCheck(this, iCheckIndex++, 2,sUnescapedText, null);
			 			p_rankJobs.add(check);
					}
					
					if (stringEntries2.contains(sUnescapedText)) {
						// only url on a domain, plus the domain
						if (ft == null) { // is a project page
							
							if (bGetPageRank) {
								RankCheck check3 = new RankCheck(this, iCheckIndex++, 0, sUnescapedText);
								p_rankJobs.add(check3);
							}
							if (bGetMozRank) {
								RankCheck check3 = new RankCheck(this, iCheckIndex++, 3,sUnescapedText);
								p_rankJobs.add(check3);
							}
							
						} else {
							if (bGetPageRank) {
								RankCheck check3 = new RankCheck(this, iCheckIndex++, 0, ft, null	);
								p_rankJobs.add(check3);
								}
							if (bGetMozRank) {
								RankCheck check3 = new RankCheck(this, iCheckIndex++, 2, ft, null	);
								p_rankJobs.add(check3);
								}	
						}
						continue;
					}
				} else {
					// For a known domain, kinds 1 and 3 use the project's DomainValue. The page
					// checks get a list holding the domain plus either the text or the found URL.
					if (bGetAlexaRank) {
						RankCheck check = new RankCheck(this, iCheckIndex++, 1, dvalView);
			 			p_rankJobs.add(check);
					}
					
					if (bGetMozRank) {
						RankCheck check = new RankCheck(this, iCheckIndex++, 3, dvalView);
			 			p_rankJobs.add(check);
					}
										
					// if url found, get domains and domain names
					if (ft == null) {
						ArrayList ls = new ArrayList();
						ls.add(dvalView);
						ls.add(sUnescapedText);
						
						if (bGetPageRank) {
							RankCheck check3 = new RankCheck(this, iCheckIndex++, 0, sUnescapedText, ls);
							p_rankJobs.add(check3);
						}
						if (bGetMozRank) {
							RankCheck check3 = new RankCheck(this, iCheckIndex++, 3, sUnescapedText, ls);
							p_rankJobs.add(check3);
						}						
					} else {
						ArrayList ls = new ArrayList();
						ls.add(dvalView);
						ls.add(ft);
						if (bGetPageRank) {
							RankCheck check3 = new RankCheck(this, iCheckIndex++, 0, sUnescapedText, ls);
							p_rankJobs.add(check3);
						  }
						if (bGetMozRank) {
							RankCheck check3 = new RankCheck(this, iCheckIndex++, 3, sUnescapedText, ls);
							p_rankJobs.add(check3);
						}
					}					
				}
			} else {
				// Text containing a slash is checked as a found URL when storage knows it, and as
				// raw text otherwise.
				FoundURL ft = (FoundURL) GetStorage().getFoundURLs().GetValue(sUnescapedText);		
				if ( ft != null) { 
						if (bGetPageRank) {
							RankCheck check = new RankCheck(this, iCheckIndex++, 0,ft);
					 		p_rankJobs.add(check);
						}
						if (bGetMozRank) {
							RankCheck check = new RankCheck(this, iCheckIndex++, 2,ft);
					 		p_rankJobs.add(check);
						}
					} else {
						if (bGetPageRank) {
							RankCheck check = new RankCheck(this, iCheckIndex++, 0,sUnescapedText, null);
					 		p_rankJobs.add(check);
						}
						if (bGetMozRank) {
							RankCheck check = new RankCheck(this, iCheckIndex++, 2,sUnescapedText, null);
					 		p_rankJobs.add(check);						
					 	}
				  }
				}
		
		  }
			}
			
	
	/**
	 * record an entry into both maps and into the sets of the requested ranks
	 */
	private void recordEntry(HashMap<Object, Object> hashEntries, HashMap<Object, Object> domainEntries,Object key, String name, boolean bGetPageRank,
		boolean bGetAlexaRank, boolean bGetMozRank, HashSet pageRankEntries,
		HashSet alexaEntries, HashSet mozEntries) {
		
		// Nothing is recorded unless at least one rank is requested. A null rank set is left
		// alone.
		if (! bGetPageRank && ! bGetAlexaRank && ! bGetMozRank) {
			return;
		  }
		addToMultiMap(hashEntries, key, name);
		addToMultiMap(domainEntries, key, name);
		
		if (bGetPageRank && pageRankEntries != null) {
			pageRankEntries.add(key);
		  }
		if (bGetAlexaRank && alexaEntries != null) {
			alexaEntries.add(key);
		  }
		if (bGetMozRank && mozEntries != null) {
			mozEntries.add(key);
		  }
		}
			
	/**
	 * add to a multimap
	 */
	private void addToMultiMap(HashMap<Object, Object> hmsa, Object key, String value) {
		if (hmsa == null || key == null || value == null) {
			return;
		  }
		Object arSa = hmsa.get(value);
		if (arSa == null) {
			hmsa.put(value, key);
		} else if (arSa instanceof  ArrayList) {
				((ArrayList) arSa).add(key);
		} else {
				ArrayList al = new ArrayList();
				al.add(arSa);
				al.add(key);
				hmsa.put(value, al);
		  }
		}
	
	}
