/*
 * Imports a history file into a project's databases. The given HistoryImporter parses the file
 * into HistoryRecord2 entries. ProjectDaysUpdater then records the entries' days in the project's
 * all-days set. For each sorted day, the month storage for that date is opened and MonthDbUpdater
 * writes rank rows for the records of that day. The static project and importer fields are set at
 * the start of importProject, and both nested updaters read project from them. Clearing
 * ImportPrjDialog.mImporting cancels the import; the code checks it at several points and throws
 * SQLite.Exception("canceled"). The class also holds the engine-name map that
 * HistoryImporter.getDomainForEngine reads.
 */
package com.evdevel.awebrank.imports;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.crawl.AbstractRankTask;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainPageResultSet;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.ReversedSEKeywordURLResultSet;
import com.evdevel.awebrank.db.SqlStatements;
import com.evdevel.awebrank.project.MonthStorage;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.project.ProjectUpdater;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;

/** 
 * Importing a history project file
 */

public class ProjectImporter 
{
	/**
	 * Set by importProject before either updater runs, because both performUpdate methods read it
	 * through this static field instead of receiving it.
	 */
	private static Project project = null;
	private static HistoryImporter importer;
	
	// Convert the AWEBRank search engine names into WPG ones
	private static HashMap searchEngineNames = new HashMap();
	/**
	 * Runs once when the class loads, so the map is filled before getSearchEngines or
	 * HistoryImporter.getDomainForEngine can read it.
	 */
	static
	{
		initSearchEngines();
	}
	
	public static HashMap getSearchEngines()
	{
		// Returns the live map itself, so changes made by a caller are seen by every later lookup.
		return searchEngineNames;
	}

	/*
	 * Fills the search engine names map
	 */
	static void initSearchEngines()
	{
		// Keys are matched exactly and case-sensitively, so spelling variants such as "AltaVista
		// (Denmark)" and "Altavista (Denmark)" each need their own entry. Several keys share one
		// value, and a name that is absent yields null from get.
		searchEngineNames.put( "About.com"							,"About"); 
		searchEngineNames.put( "AltaVista (United Kingdom)"			,"Altavista.uk"); 
		searchEngineNames.put( "AOL (Germany)" 						,"AOL.de"); 
		searchEngineNames.put( "AOL (United Kingdom)"				,"AOL.co.uk"); 
		searchEngineNames.put( "AOL Web Sites"						,"AOL"); 
		searchEngineNames.put( "Ask"								,"Askjeeves"); 
		searchEngineNames.put( "Ask.com"							,"Askjeeves"); 
		searchEngineNames.put( "AskJeeves"							,"AskJeeves"); 
		searchEngineNames.put( "AllTheWeb"							,"AlltheWeb"); 
		searchEngineNames.put( "Excite"								,"Excite"); 
		searchEngineNames.put( "FindWhat"							,"Findwhat"); 
		searchEngineNames.put( "Fireball (Germany)"					,"Fireball"); 
		searchEngineNames.put( "Freenet (Germany)"					,"Freenet"); 
		searchEngineNames.put( "Goo (Japan)"						,"Goo.ne.jp"); 
		searchEngineNames.put( "Google"								,"Google"); 
		searchEngineNames.put( "Google (France)"					,"Google.fr"); 
		searchEngineNames.put( "AltaVista"							,"Altavista"); 
		searchEngineNames.put( "Google (Germany)"					,"Google.de"); 
		searchEngineNames.put( "Google (United Kingdom)"			,"Google.co.uk"); 
		searchEngineNames.put( "HotBot"								,"Hotbot"); 
		searchEngineNames.put( "IWon"								,"IWon"); 
		searchEngineNames.put( "Jayde"								,"Jayde"); 
		searchEngineNames.put( "Kanoodle"							,"Kanoodle"); 
		searchEngineNames.put( "Libero (Italy)"						,"Libero"); 
		searchEngineNames.put( "AltaVista (Australia)"				,"Altavista.au"); 
		searchEngineNames.put( "Lycos"								,"Lycos"); 
		searchEngineNames.put( "Lycos (France)"						,"Lycos.fr"); 
		searchEngineNames.put( "Lycos (Germany)"					,"Lycos.de"); 
		searchEngineNames.put( "Lycos (Italy)"						,"Lycos.it"); 
		searchEngineNames.put( "Lycos (Netherlands)"				,"Lycos.nl"); 
		searchEngineNames.put( "Lycos (Spain/Latin America)"		,"Lycos.es"); 
		searchEngineNames.put( "Lycos (United Kingdom)"				,"Lycos.co.uk"); 
		searchEngineNames.put( "MSN"								,"MSN"); 
		searchEngineNames.put( "MSN (Canada)"						,"fr.ca.search.msn.com"); 
		searchEngineNames.put( "AltaVista (Canada)"					,"Altavista.ca"); 
		searchEngineNames.put( "MSN (France)"						,"search.msn.fr"); 
		searchEngineNames.put( "MSN (Germany)"						,"MSN.de"); 
		searchEngineNames.put( "MSN (Italy)"						,"MSN.it"); 
		searchEngineNames.put( "MSN (Japan)"						,"MSN.jp"); 
		searchEngineNames.put( "MSN (Netherlands)"					,"MSN.nl"); 
		searchEngineNames.put( "MSN (Spain/Latin America)"			,"MSN.es"); 
		searchEngineNames.put( "MSN (Sweden)"						,"MSN.se"); 
		searchEngineNames.put( "MSN (United Kingdom)"				,"MSN.uk"); 
		searchEngineNames.put( "Netscape"							,"Netscape"); 
		searchEngineNames.put( "AltaVista (Denmark)"				,"Altavista.dk"); 
		searchEngineNames.put( "NoMade (France)"					,"Nomade"); 
		searchEngineNames.put( "Overture (Formerly Goto)"			,"Overture"); 
		searchEngineNames.put( "Overture (United Kingdom)"			,"Overture.uk"); 
		searchEngineNames.put( "Open Directory"						,"Opendirectory"); 
		searchEngineNames.put( "Rambler (Russia)"					,"Rambler"); 
		searchEngineNames.put( "Supereva (Italy)"					,"Supereva"); 
		searchEngineNames.put( "AltaVista (Germany)"				,"Altavista.de"); 
		searchEngineNames.put( "Teoma"								,"Teoma"); 
		searchEngineNames.put( "Terra (Spain/Latin America)"		,"Terra"); 
		searchEngineNames.put( "Tiscali (Italy)"					,"Tiscali.it"); 
		searchEngineNames.put( "TOnline (Germany)"					,"T-Online.de"); 
		searchEngineNames.put( "Virgilio (Italy)"					,"Virgilio"); 
		searchEngineNames.put( "Voila (France)"						,"Voila"); 
		searchEngineNames.put( "WebDE (Germany)"					,"Web"); 
		searchEngineNames.put( "AltaVista (Netherlands)"			,"Altavista.nl"); 
		searchEngineNames.put( "Yahoo Directory"					,"Yahoo.Directory"); 
		searchEngineNames.put( "AltaVista (Sweden)"					,"Altavista.se"); 
		searchEngineNames.put( "Yahoo Web Results"					,"Yahoo"); 
		searchEngineNames.put( "Yandex (Russia)"					,"Yandex"); 
		searchEngineNames.put( "Altavista (Denmark)"				,"Altavista.dk"); 
		searchEngineNames.put( "Altavista (Germany)"					,"Altavista.de"); 
		searchEngineNames.put( "Ananzi (South Africa)"				,"Ananzi"); 
		searchEngineNames.put( "Espotting (United Kingdom)"			,"Espotting.uk"); 
		searchEngineNames.put( "ExactSEEK"							,"ExactSeek"); 
		searchEngineNames.put( "Google (Netherlands)"				,"Google.nl"); 
		searchEngineNames.put( "Ilse (Netherlands)"					,"Ilse"); 
		searchEngineNames.put( "Sympatico (Canada)"					,"ca.search.msn.com"); 
		searchEngineNames.put( "Google (Canada)"					,"Google.ca"); 
		searchEngineNames.put( "Yahoo Web Results (Canada)"			,"ca.search.yahoo.com"); 
	}	
	
	public static void importProject( HistoryImporter histImporter, 
			                          Project prj) throws Exception
	{
		// Cancellation is checked before any work, again after the days are stored, and once more
		// after all month data has been written.
		if( !ImportPrjDialog.mImporting )
			throw new SQLite.Exception( "canceled");

		// A null importer or project returns without error and without touching progress or the
		// shared fields.
		if( histImporter == null || prj == null)
			return;

		importer = histImporter;
		project = prj;
		
		// Now, the importer fills the project with data
		ImportPrjDialog.GetProgressMonitor().SetCurrentNote(
				LocalizedStrings.format( Application.getResourceBundle(),
											"import.wpg.current.extract",
											importer.getFileName()));
		ImportPrjDialog.GetProgressMonitor().setCurrentProgress(0);
		ImportPrjDialog.ShowProgressDialog();

		// The global index is advanced three times per project: before extraction, after
		// extraction and after the month data is written.
		ImportPrjDialog.ModifyGlobalProgress( ImportPrjDialog.mCurrentProjectIndex++, 
											  ImportPrjDialog.mNrSelectedProject);
		importer.runImport( project);
		
		ImportPrjDialog.ModifyGlobalProgress( ImportPrjDialog.mCurrentProjectIndex++, 
				  							  ImportPrjDialog.mNrSelectedProject);

		ArrayList histList = importer.getHistory();

		// A null list means the importer produced no history; an empty list passes and simply adds
		// no days.
		if( histList == null )
		{
			throw new SQLite.Exception( "Invalid history file or not exists"); 
		}
		
		// Adding the list of days in ALLDAYS table
		ProjectDaysUpdater updaterDays = new ProjectDaysUpdater();
		
		// Set the history list
		updaterDays.setRecords( histList);
		// Must run before allDays is read below, because it is this updater that fills the
		// all-days set.
		project.updateDatabase( updaterDays);
				
		if( !ImportPrjDialog.mImporting)
			throw new SQLite.Exception( "canceled");
		
		// Get the list of days from AllDays
		ProjectStorage ps = (ProjectStorage)project.GetProjectStorage();
		// The keys are Strings, since each one is parsed with Integer.parseInt in the day loop.
		ArrayList allDays = new ArrayList( ps.getAllDaysSet().GetKeys());

		// Sort the list
		Collections.sort( allDays);
		
		// These result sets are read once and reused for every day, so pages, aliases, queries or
		// engines added during the loop are not seen by MonthDbUpdater.
		DomainPageResultSet domainPageRes2 = ps.getDomainPages(null);
		DoubleHashtableResultSet domainsRes2 = ps.getDomainAliases(null);
		Set setPageIds = domainPageRes2.GetKeysReversed();
		Collection queryIds = ps.getQueries(null).GetSecondaryKeys(1);
		Collection setSEIds = ps.getSearchEngines(null).GetSecondaryKeys("1");
		
		// The search-engine ids go into the parameter named dayKeys and the query ids into
		// engineKeys, which matches how performUpdate parses them.
		MonthDbUpdater updaterDB = new MonthDbUpdater( setSEIds,
													   queryIds, 
		   											   histList, 
		   											   setPageIds,
		   											   domainPageRes2,
		   											   domainsRes2,
		   											   allDays.size());
		
		MonthStorage lastMS = null;
		for( Iterator iter = allDays.iterator(); iter.hasNext();)
		{
			// Each key is a Julian day number; it is converted to a Gregorian date so that the
			// month storage covering that date can be opened.
			int day = Integer.parseInt( (String)iter.next());
			JulianDay jd = new JulianDay( day);
			Date dt = jd.GetGregorianDate();
			try
			{
				// lastMS is assigned before openForDate, so it refers to the storage fetched in
				// the latest iteration even when opening fails.
				lastMS = (MonthStorage)project.GetMonthStorage();
				lastMS.openForDate( project.getProjectName(), dt);
			}
			catch( ConfigurationException ce)
			{
				// If the switch fails, the day is logged and skipped.
				AbstractApplication.log( Level.INFO, "Cannot change database for day "+day, ce);
				// A day whose month database cannot be opened gets no rank rows, and the loop
				// continues with the next day.
				continue;
			}
			
			// Must be set before each update, because performUpdate keeps only records whose date
			// equals this day.
			updaterDB.setJulianDay(day);
			Project.updateDatabase(project.GetMonthStorage().getActiveDatabase(),
					project.GetProjectStorage().getProjectDatabase(),
					updaterDB);
		}
		
		// Closed once after the loop; null only when there were no days at all.
		if( lastMS!=null)
			lastMS.closeMonth();
		
		project.SetId(project.GetID());
		// Default report templates are created only after all days have been processed.
		ReportTemplate.createDefaultTemplates(project);

		ImportPrjDialog.ModifyGlobalProgress( ImportPrjDialog.mCurrentProjectIndex++, 
				  						      ImportPrjDialog.mNrSelectedProject);

		// Clean-up
		importer = null;
		project = null;

		// A cancel raised during the last step still throws here, even though the month data has
		// already been written.
		if( !ImportPrjDialog.mImporting)
			throw new SQLite.Exception( "canceled");
	}
		
	
	/**
	 * Goes through the history list and fills the ProjectStorage 
	 * 
	 */
	private static class ProjectDaysUpdater extends ProjectUpdater 
	{
		/**
		 * Must be set through setRecords before updateDatabase runs performUpdate, which iterates
		 * it directly.
		 */
		private ArrayList records;
		
		public void setRecords( ArrayList list)
		{
			records = list;
		}
		
		/* (non-Javadoc)
		 * @see com.evdevel.project.ProjectUpdater#getUpdaterName()
		 */
		@Override
		public String getUpdaterName() 
		{
			return "AddProjectDaysUpdater";
		}
	
		/* (non-Javadoc)
		 * @see com.evdevel.project.ProjectUpdater#performUpdate()
		 */
		@Override
		public void performUpdate() throws SQLite.Exception 
		{
			ProjectStorage ps = (ProjectStorage)project.GetProjectStorage();
	    	
	    	// The value -1 marks that no day has been added yet, so the first record's day is
	    	// always added.
	    	int lastDay = -1;
	    	prepare( "begin; ");
	
	    	// A cancel stops the loop early, but the commit below still runs, so the days added so
	    	// far are kept.
	    	for( Iterator iter = records.iterator(); 
	    	         ImportPrjDialog.mImporting && iter.hasNext();)
			{
	    		HistoryRecord2 hRec = (HistoryRecord2)iter.next();
	    		if( lastDay == -1)
	    		{
	    			lastDay = hRec.getDate();
	    			ps.addDayToAllDays( lastDay, this);
	    		}
	    		else
	    		{
	    			// A day is added only when it is later than the last one added. For dates 10,
	    			// 10, 12, 11, 13, the days 10, 12 and 13 are added, and 11 is skipped.
	    			if( lastDay < hRec.getDate())
	    			{
		    			lastDay = hRec.getDate();
		    			ps.addDayToAllDays( lastDay, this);
	    			}
	    		}
			}
			prepare(  "commit; ");
		}
	}
	
	/**
	 * Converts the data from history format into MonthDb schema
	 * 
	 */
	private static class MonthDbUpdater  extends ProjectUpdater 
	{
		/**
		 * Progress counters. completedSteps is not reset between days, so it runs up to totalSteps
		 * across all performUpdate calls.
		 */
		private int totalSteps, completedSteps;
		private Collection dayKeys, engineKeys, pageIds;
		/**
		 * matchedPages is one list reused for every matched record; it is cleared at the start of
		 * each match.
		 */
		private ArrayList historyRecords, matchedPages;
		private DomainPageResultSet pageResults;
		private DoubleHashtableResultSet hashResults;
		private int currentJulianDay;
		
		@Override
		public String getUpdaterName() 
		{
			return "ProjectMonthDbUpdater";
		}
		
		public MonthDbUpdater( Collection dayKeys, 
							   Collection engineKeys,
							   ArrayList historyRecords, 
							   Collection pageIds, 
							   DomainPageResultSet pageResults, 
							   DoubleHashtableResultSet hashResults, int dayCount)
		{
			this.dayKeys = dayKeys;
			this.engineKeys = engineKeys;
			this.historyRecords = historyRecords;
			this.pageIds = pageIds;
			this.pageResults = pageResults;
			this.hashResults = hashResults;
			this.matchedPages = new ArrayList();

			completedSteps = 0;
			// The total counts one step per record for every day, engine and query; for example, 3
			// days × 2 engines × 4 queries × 100 records gives 2400 steps.
			totalSteps = dayCount*this.dayKeys.size()*this.engineKeys.size()*this.historyRecords.size(); 
		}
		
		public void setJulianDay( int julianDay)
		{
			currentJulianDay = julianDay;
		}
		
		@Override
		public void performUpdate() throws SQLite.Exception
		{
			prepare( "begin; ");
			// A transaction is begun through both prepare and execute, and the two commits at the
			// end close them in reverse order.
			execute( "begin; ");
			
			int seId, querId;
			ProjectStorage psStorage = (ProjectStorage)project.GetProjectStorage();
			
			for( Iterator dayIter = dayKeys.iterator(); dayIter.hasNext();)
			{
				String keyString = (String)dayIter.next();
				// dayKeys holds search-engine id strings, parsed in base 10.
				seId = Integer.parseInt( keyString, 10);
				String seName = SearchEngineRegistry.getInstance().getSubEngineName(seId);
				
				for( Iterator qIter = engineKeys.iterator();qIter.hasNext();)
				{
					querId = ((Integer)qIter.next()).intValue();
					
					// Fetched once per engine and query pair, then passed to every addSEKeywordURL
					// call for that pair.
					ReversedSEKeywordURLResultSet revSekwURLRes = 
						psStorage.getReversedSEKeywordURLs(seId, querId, (DatabaseAccess) this);

					// Get the query string
					String qName = psStorage.getQueryById( querId).GetName();

					// Process the history records
					for( Iterator recIter = historyRecords.iterator(); recIter.hasNext();)
					{
						HistoryRecord2 hRec = (HistoryRecord2)recIter.next();
						
						// A record is used only if its engine, keyword and date all match the
						// current pair and day. The placeholder URL "No pages found." is excluded;
						// HistoryImporter.toUrl also leaves this value unprefixed.
						if( seName.equals(hRec.getSearchEngine())
								&& qName.equals(hRec.getKeyword())
								&& hRec.getDate() == currentJulianDay
								&& !hRec.getUrl().equals( "No pages found." ))
						{
							// now process it!
							matchedPages.clear();
							
							// add the list of dates
							psStorage.addDates( seId, querId, currentJulianDay, false, this);
							
							String pageUrl = hRec.getUrl();
							
							// Each known project page that matches this URL, by domain aliases and
							// index aliases, is collected for the URL and the rank data.
							for( Iterator gIdsIter = pageIds.iterator(); gIdsIter.hasNext();)
							{
								int pageId = ((Integer)gIdsIter.next()).intValue();
								
								DomainPage domPage = pageResults.GetPageForId( pageId);
						    	if( AbstractRankTask.matchesPage( domPage.GetDomainName(), hashResults, 
										psStorage.getIndexAliases(), domPage.GetPage(), pageUrl))
						    	{
					    			matchedPages.add(domPage);
						    	}
							}

				    	    int urlId = project.GetURLID( pageUrl, this);
				    	    // A negative id means the URL is not stored yet, so it is added
				    	    // together with the pages it matched.
				    	    if( urlId < 0) // not found; add
				    	    {
				    	        urlId = project.AddURLMatched( pageUrl, matchedPages, this);
				    	    }
							
				    	    RankData rhData;
				    	    // Both the record's page and its position are reduced by one; for
				    	    // example, position 1 is passed to RankData as 0.
				    	    rhData = new RankData( pageUrl, hRec.getPage()-1, hRec.getPosition()-1, urlId, matchedPages);
							
							// process the rank data into the database
				    	    if( rhData.GetPosition() >= 0)
							{
								// Rank rows are written only when RankData reports a position of
								// zero or more.
								int sekwURLId = psStorage.addSEKeywordURL( seId, querId, urlId, this, 
							    		        					revSekwURLRes);
								
								// add the rank data
								try 
								{
									execute( SqlStatements.insertRankData( sekwURLId, currentJulianDay, rhData.GetPosition(), rhData.GetPage()));
								}
								catch( SQLite.Exception se) 
								{
									// A failed insert is logged, and the loop moves on to the next
									// record.
									AbstractApplication.log(Level.INFO,
											"Failed to add rank data ", se);
								}
							}
						}
						// Progress advances for every record, matched or not, to stay in step with
						// totalSteps.
						ImportPrjDialog.ModifyCurrentProgress( completedSteps++, totalSteps);
					}
				}
			}
			execute( "commit; ");
			prepare("commit; ");
		}
	}
}
