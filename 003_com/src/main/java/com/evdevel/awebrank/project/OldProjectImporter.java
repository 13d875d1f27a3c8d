/*
 * Imports one project kept in the old on-disk layout into the current project storage. The
 * constructor reads the engine list, the active and inactive query lists and the URL list from the
 * project's data folder. It then scans every engine/query folder for per-day rank files and
 * indexes them by month and day in rankData. Once setProject supplies the target,
 * importRankHistory replays rankData month by month through RankDataImporter and then runs
 * TopSitesCompetitionImporter over each engine/query pair. Other methods copy preferences,
 * schedules, submitter details and template membership, and every engine id stored is the hashCode
 * of the same resolved key.
 */
package com.evdevel.awebrank.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.BestPositionData;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.ReversedSEKeywordURLResultSet;
import com.evdevel.awebrank.db.SEKeywordURLResultSet;
import com.evdevel.awebrank.db.SqlStatements;
import com.evdevel.awebrank.imports.ImportOldPrjDialog;
import com.evdevel.awebrank.crawl.AbstractRankTask;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISubmitter;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.submission.Submitter;
import com.evdevel.awebrank.ui.EditQueries;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankReport;
import com.evdevel.awebrank.ui.reports.keywords.KeywordRankReport;
import com.evdevel.awebrank.ui.reports.overview.OverviewRankReport;
import com.evdevel.awebrank.ui.reports.serank.SERankOutputPanel;
import com.evdevel.awebrank.ui.reports.serank.SERankReport;
import com.evdevel.awebrank.ui.reports.topsites.TopSitesOutputPanel;
import com.evdevel.data.ProjectList;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.project.ProjectInformation;
import com.evdevel.project.ProjectUpdater;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.resultset.ProjectListResultSet;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.cron.CronScheduler;
import com.evdevel.cron.TaskScheduler;
import com.evdevel.settings2.ScheduleTemplate;
import com.evdevel.util.ApplicationLogger;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;
import com.evdevel.util.UrlNormalizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.prefs.Preferences;

/**
 * Each instance serves one project: the lists, caches and counters below are filled from the names
 * given to the constructor and kept for the later import calls.
 */
public class OldProjectImporter 
{
	/**
	 * Supplies the localized "file.read.error" prefix for the read-failure messages of the three
	 * list loaders.
	 */
	private ResourceBundle resourceBundle = Application.getResourceBundle();
		
	/**
	 * projectName is the name looked up in the new storage and used in log and progress messages;
	 * schedulerName names the old data folder, the templates folder and the preferences nodes read
	 * from.
	 */
	private String projectName;
	private String schedulerName;
	
	/**
	 * Both stay null until setProject runs; importRankHistory and importPreferences dereference
	 * them, so setProject must come first.
	 */
	private Project project;
	/**
	 * One result set, shared by every Submitter that importSubmitters creates.
	 */
	private HashtableResultSet submitterResults = new HashtableResultSet(new int[] {0, 1, 2});
	private ProjectStorage projectStorage;
	
	/**
	 * Cached by getDataFolder on first use.
	 */
	private String dataFolder;
	
	/**
	 * Filled by the constructor. Ids are hashCodes of resolved engine keys, names are the raw
	 * names from engines.dat and queries are Query objects. allEngineNames and allQueries hold the
	 * active entries before the inactive ones, and they are what the progress total and
	 * TopSitesCompetitionImporter walk.
	 */
	private ArrayList activeQueries, inactiveQueries, activeEngineIds, activeEngineNames, inactiveEngineNames, inactiveEngineIds, allEngineNames, allQueries;
	/**
	 * Distinct ClientURL entries from urls.dat, first occurrence kept.
	 */
	private ArrayList urls;
	/**
	 * Names of the subfolders of the project's templates folder.
	 */
	private ArrayList templateNames;

	/**
	 * Preferences node of the engine-class package, created lazily by resolveEngineKey and shared
	 * by all instances.
	 */
	private static Preferences searchEnginePrefs;
	
	/**
	 * Memoized MD5 folder names for raw engine and query names, each map created on its first
	 * lookup.
	 */
	private HashMap engineFolderHashes, queryFolderHashes;
	
	/**
	 * Index built by collectRankData. The primary key is a Julian month, the secondary key a day
	 * number parsed from a day-file name, and the values are EngineQueryKey entries for every
	 * engine/query that has a file for that day.
	 */
	private HashtableResultSet rankData = new HashtableResultSet(new int[] {0, 1, 2}, true, false);
	
	/**
	 * progressTotal counts one step per indexed day entry plus one per engine/query pair;
	 * progressIndex counts the steps done, and both are passed to the import dialog's progress
	 * display.
	 */
	private int progressIndex, progressTotal;

	/**
	 * Preference keys as the old project stored them. importPreferences and
	 * importSchedulerPreferences read them and write the values under the current key names; the
	 * public ones can also be read by other classes.
	 */
	public static final String searchDepthKey = "SearchDepth";
	private static final String lastSearchEngineKey = "Last Search Engine";
	private static final String lastQueryKey = "Last Query";
	private static final String lastUrlKey = "Last URL";
	private static final String selectedReportKey = "Selected Report";
	private static final String currentRankSubTabKey = "CurrentRankSubTab";
	private static final String queryRankSubTabKey = "QueryRankSubTab";
	private static final String seRankSubTabKey = "SERankSubTab";
	private static final String crFilterSelectionKey = "CRFilterSelection";
	private static final String qFilterSelectionKey = "QFilterSelection";
	private static final String seFilterSelectionKey = "SEFilterSelection";
	private static final String currentRankFilterKey = "CurrentRankFilter";
	private static final String extendedCurrentRankFilterKey = "ExtendedCurrentRankFilter";
	private static final String overviewShowFilterKey = "Overview.showfilter";
	private static final String qRankFilterKey = "QRankFilter";
	private static final String seRankFilterKey = "SERankFilter";
	private static final String overviewModeKey = "Overview.mode";
	
	private static final String chartValueRangeMinCrKey = "ChartValueRangeMinCR";
	private static final String chartValueRangeCrKey = "ChartValueRangeCR";
	private static final String currentRankTimeRangeStartKey = "CurrentRankTimeRangeStart";
	private static final String currentRankTimeRangeStopKey = "CurrentRankTimeRangeStop";
	private static final String currentRankCustomTimeRangeStartKey = "CurrentRankCustomTimeRangeStart";
	private static final String currentRankCustomTimeRangeStopKey = "CurrentRankCustomTimeRangeStop";
	
	private static final String chartValueRangeMinKwKey = "ChartValueRangeMinKW";
	private static final String chartValueRangeCustomKwKey = "ChartValueRangeCustomKW";
	private static final String chartValueRangeMinCustomKwKey = "ChartValueRangeMinCustomKW";
	private static final String chartValueRangeKwKey = "ChartValueRangeKW";
	private static final String queryRankTimeRangeStartKey = "QueryRankTimeRangeStart";
	private static final String queryRankTimeRangeStopKey = "QueryRankTimeRangeStop";
	private static final String queryRankCustomTimeRangeStartKey = "QueryRankCustomTimeRangeStart";
	private static final String queryRankCustomTimeRangeStopKey = "QueryRankCustomTimeRangeStop";

	private static final String chartValueRangeMinSeKey = "ChartValueRangeMinSE";
	private static final String chartValueRangeCustomSeKey = "ChartValueRangeCustomSE";
	private static final String chartValueRangeMinCustomSeKey = "ChartValueRangeMinCustomSE";
	private static final String chartValueRangeSeKey = "ChartValueRangeSE";
	private static final String seRankTimeRangeStartKey = "SERankTimeRangeStart";
	private static final String seRankTimeRangeStopKey = "SERankTimeRangeStop";
	private static final String seRankCustomTimeRangeStartKey = "SERankCustomTimeRangeStart";
	private static final String seRankCustomTimeRangeStopKey = "SERankCustomTimeRangeStop";
	
	/**
	 * Submitter keys: the comment is read from the sub-engine's node, the last date from that
	 * node's per-project child.
	 */
	private static final String seCommentKey = "se.comment";
	private static final String seLastDateKey = "se.last.date";
	
	/**
	 * Backup schedule keys; the Scheduler keys below mirror them for the rank-check schedule, and
	 * both sets are read from the same per-project node.
	 */
	private static final String schedulerBackupHourKey = "SchedulerBackupHour";
	private static final String schedulerBackupMinuteKey = "SchedulerBackupMinute";
	private static final String schedulerBackupEveryXDaysKey = "SchedulerBackupEveryXDays";
	private static final String schedulerBackupDaysKey = "SchedulerBackupDays";
	private static final String schedulerBackupMonthsKey = "SchedulerBackupMonths";
	private static final String schedulerBackupDayXOfMonthsKey = "SchedulerBackupDayXOfMonths";
	private static final String schedulerBackupDailyOptionKey = "SchedulerBackupDailyOption";
	public static final String schedulerBackupEnableKey = "SchedulerBackupEnable";
	public static final String scheduleBackupChoiceKey ="ScheduleBackupChoice";
	public static final String schedulerBackupStartDateKey = "SchedulerBackupStartDate";
	
	private static final String schedulerHourKey = "SchedulerHour";
	private static final String schedulerMinuteKey = "SchedulerMinute";
	private static final String schedulerEveryXDaysKey = "SchedulerEveryXDays";
	private static final String schedulerDaysKey = "SchedulerDays";
	private static final String schedulerMonthsKey = "SchedulerMonths";
	private static final String schedulerDayXOfMonthsKey = "SchedulerDayXOfMonths";
	private static final String schedulerDailyOptionKey = "SchedulerDailyOption";
	public static final String schedulerEnableKey = "SchedulerEnable";
	public static final String scheduleChoiceKey ="ScheduleChoice";
	public static final String schedulerStartDateKey = "SchedulerStartDate";

	
	/**
	 * Each of the four list loaders may fail alone with FileNotFoundException, which is only
	 * logged. The constructor throws, naming the data folder, only when all four files are
	 * missing. The order matters: the combined lists are built after both query files are read,
	 * and populateRankData runs last because it walks the engine and query lists.
	 */
	public OldProjectImporter(String name, String scheduler) throws FileNotFoundException
	{
		projectName = name;
		schedulerName = scheduler;
		activeEngineIds = new ArrayList();
		inactiveEngineIds = new ArrayList(); 
		activeEngineNames = new ArrayList();
		inactiveEngineNames = new ArrayList(); 
		activeQueries = new ArrayList();
		inactiveQueries = new ArrayList();
		urls = new ArrayList();
		templateNames = new ArrayList();
		
		boolean hasEngines = true, hasQueries = true, hasInactive = true, hasUrls = true;

		try
		{
			loadEngines();
		}
		catch(FileNotFoundException e)
		{
			hasEngines = false;
			AbstractApplication.log(Level.INFO, "Could not import search engines from the old AWR project " + projectName, e);
		}
		
		try
		{
			loadQueries();
		}
		catch(FileNotFoundException e)
		{
			hasQueries = false;
			AbstractApplication.log(Level.INFO, "Could not import queries from the old AWR project " + projectName, e);
		}
		
		try
		{
			loadInactiveQueries();
		}
		catch(FileNotFoundException e)
		{
			hasInactive = false;
			AbstractApplication.log(Level.INFO, "Could not import inactive queries from the old AWR project " + projectName, e);
		}
		
		allEngineNames = new ArrayList();
		allEngineNames.addAll(activeEngineNames);
		allEngineNames.addAll(inactiveEngineNames);
		
		allQueries = new ArrayList();
		allQueries.addAll(getActiveQueries());
		allQueries.addAll(getInactiveQueries());

		try
		{
			loadUrls();
		}
		catch(FileNotFoundException e)
		{
			hasUrls = false;
			AbstractApplication.log(Level.INFO, "Could not import urls from the old AWR project " + projectName, e);
		}
		
		if(!hasEngines && !hasQueries && !hasInactive && !hasUrls)
			throw new FileNotFoundException(getDataFolder());
		
		// Runs even when only some lists were found; missing engines or queries simply leave
		// rankData empty.
		loadTemplateNames();
		
		populateRankData();
	}
	
	/**
	 * Must be called before the import methods that write through project or projectStorage; it
	 * also caches the project's storage object.
	 */
	public void setProject(Project newProject)
	{
		project = newProject;
		projectStorage = project.GetStorage();
	}
	
	/**
	 * Visits each subfolder of the old updatelists folder and treats the folder name as a template
	 * name. It returns silently when no old application folder is set or the folder is absent. Any
	 * Throwable is logged at INFO, so one broken template does not stop the rest of the import.
	 */
	public void updateSchedulerTemplates()
	{
		try {
			if (Application.GetOldApplicationFolder().length() == 0)
				return;
			String updateListsFolder = Application.GetOldApplicationFolder() + File.separator + "updatelists";
			File file = new File(updateListsFolder);
			if (!file.exists() || !file.isDirectory())
				return;
			File[] files = file.listFiles();
			for (int i=0; i<files.length; i++) {
				File file1 = files[i];
				if (!file1.isDirectory()) {
					continue;
				}
				updateTemplateProjectList(file1.getName());
			}
		} catch (Throwable th) {
			AbstractApplication.log(Level.INFO, "Old multiple scheduler templates failed to update their project list.", th);
		}
	}
	
	/**
	 * Adds this project to the stored project list named like the template, but only when the
	 * template's list.dat restricts it to named projects and this project's old name is among
	 * them. Example: All=0 with Prj1 set to the old name adds the project, while All=1, a missing
	 * All key or a list without that name changes nothing. Failures, including a non-numeric All
	 * value, are logged and ignored.
	 */
	private void updateTemplateProjectList(String templateName) {
		if (templateName == null)
			return;
		HashSet projectNames = new HashSet();
		String folderPrefix = Application.GetOldApplicationFolder() + File.separator;
		String listFile = folderPrefix + "updatelists" + File.separator + templateName + File.separator + "list.dat";
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(listFile);
			Properties props = new Properties();
			props.load(fis);
			fis.close();
			// A missing All key reads as 1, which leaves the list untouched below.
			Integer allProjectsFlag = Integer.valueOf(props.getProperty("All","1"));
			Iterator keysIt = props.keySet().iterator();
			while (keysIt.hasNext()) {
				String key = (String)keysIt.next();
				// Membership entries are any keys starting with Prj; only their values matter.
				if (key.startsWith("Prj")) {
					projectNames.add(props.getProperty(key,null));
				}
			}
			if (allProjectsFlag.intValue() == 1)
				return;
			// Membership is checked against the old name, while the project itself is looked up
			// below by projectName.
			if (!projectNames.contains(schedulerName))
				return;
			
			ProjectListResultSet plResultSet = 
				Application.GetStorage().getProjectList();
			
			ProjectResultSet prjResultSet = 
				Application.GetApplicationStorage().getProjects((DatabaseAccess) null);
			
			ProjectInformation prjInfo = 
				prjResultSet.GetProjectInfo(Integer.valueOf(prjResultSet.GetProjectId(projectName)).intValue());
			
			if (plResultSet == null)
				return;
			
			// Only the first list whose name equals the template is considered; the project is
			// appended and the list saved only when ContainsProject reports it absent.
			Iterator plKeyIt = plResultSet.GetKeys().iterator();
			while (plKeyIt.hasNext()) {
				Integer plKey = (Integer)plKeyIt.next();
				ProjectList pl = (ProjectList)plResultSet.GetValue(plKey);
				if (!pl.GetName().equals(templateName))
					continue;
				if (!pl.ContainsProject(prjInfo)) {
					pl.AddProject(new ProjectListElement(prjInfo));
					// save list
					Application.GetStorage().saveProjectList(pl);
				}
				break;
			}
		} catch (Exception ex) {
			AbstractApplication.log(Level.INFO, "Old multiple scheduler template " + templateName + " failed to update its project list.", ex);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ex2) {
				}
			}
		}
	}
	
	/**
	 * Replays the indexed rank files month by month in ascending key order. For each month it
	 * opens that month's database, hands RankDataImporter the month key and lets
	 * Project.updateDatabase run it against the month and project databases. A month whose
	 * database cannot be opened is skipped, and cancelling in the dialog stops before the next
	 * month.
	 */
	public void importRankHistory()
	{
		ArrayList monthKeys = new ArrayList();
		if(rankData != null)
		{
			monthKeys.addAll(rankData.GetKeys());
		}
		Collections.sort(monthKeys);
		
		progressIndex = 0;
		// Adds one step per engine/query pair for the top-sites pass. Example: 3 engines, 4
		// queries and 40 indexed day entries give a total of 40 + 12 = 52.
		progressTotal += allEngineNames.size() * allQueries.size();
		
		RankDataImporter rankUpdater = new RankDataImporter();
		for(Iterator iter = monthKeys.iterator(); iter.hasNext() && !ImportOldPrjDialog.IsProgressCanceled();)
		{
			Integer monthKey = (Integer)iter.next();
			// The month key is handed to JulianDay as a day number to get the Gregorian date that
			// selects the month database.
			Date date = new JulianDay(monthKey.intValue()).GetGregorianDate();
			
			try
			{
				// When the month database cannot be opened, the failure is logged and that month
				// is skipped.
				project.GetMonthStorage().openForDate(project.getProjectName(), date);
			}
			catch(ConfigurationException ce)
			{
				AbstractApplication.log(Level.INFO, "Cannot change database for day " + monthKey, ce);
				continue;
			}
			
			rankUpdater.setMonthKey(monthKey);
			
			Project.updateDatabase(
					project.GetMonthStorage().getActiveDatabase(), 
					project.GetProjectStorage().getDatabase(), 
					rankUpdater);
		}
		
		// Closed once, after the last month. The top-sites pass below runs even when the loop
		// ended by cancellation and checks the cancel flag itself.
		project.GetMonthStorage().closeMonth();
		
		TopSitesCompetitionImporter topSitesImporter = new TopSitesCompetitionImporter();
		project.updateDatabase(topSitesImporter);
	}
	
	/**
	 * Copies per-project submission details for each sub-engine of the engines that implement
	 * ISubmitter. A sub-engine is imported only when its preferences node exists, has a child
	 * named after the old project, and holds either a last date or a non-empty comment. Errors
	 * reading one sub-engine's preferences are logged and the loop moves on to the next.
	 */
	public void importSubmitters()
	{
		SearchEngineRegistry registry = SearchEngineRegistry.getInstance();
		Preferences prefs = Preferences.userNodeForPackage(SearchEngineRegistry.getInstance().getEngineClass());
		Iterator engineIterator = registry.getEngines().iterator();
		while(engineIterator.hasNext())
		{
			ISearchEngine engine = (ISearchEngine)engineIterator.next();
			if(!(engine instanceof ISubmitter))
				continue;
			ArrayList subEngineList = engine.GetSubSearchEngineList();
			Iterator subEngineIterator = subEngineList.iterator();
			while(subEngineIterator.hasNext())
			{
				String subEngineName = (String)subEngineIterator.next();
				
				// Skips localized .cntr and .lang variants, names beginning with a digit and names
				// beginning with MSN.sponsored.
				if(subEngineName.endsWith(".cntr") || subEngineName.endsWith(".lang")
						|| Character.isDigit(subEngineName.charAt(0))
						|| subEngineName.startsWith("MSN.sponsored"))
					continue;
				
				try
				{
					if(prefs.nodeExists(subEngineName))
					{
						Preferences enginePrefs = prefs.node(subEngineName);
						if(prefs.nodeExists(subEngineName + "/" + schedulerName))
						{
							// The date comes from the per-project child node and defaults to -1;
							// the comment comes from the sub-engine node itself, not from the
							// per-project child.
							int lastDate = enginePrefs.node(schedulerName).getInt(seLastDateKey, -1);
							String comment = enginePrefs.get(seCommentKey, "");
							
							// Example: no stored date and an empty comment give lastDate -1 and
							// length 0, so nothing is saved for this sub-engine.
							if(lastDate == -1 && comment.length() <= 0)
								continue;
							
							Submitter submitter = null;
							try
							{
								submitter = new Submitter(subEngineName, project, submitterResults);
							}
							catch(Exception e){}
							
							submitter.saveDetails(comment, lastDate, false);
						}
						else
							continue;
					}
				}
				catch(Exception e)
				{
					AbstractApplication.log(Level.INFO, "Error reading submitter preferences for project " + projectName, e);
				}
			}
		}
	}
	
	/**
	 * Returns the secondary keys of rankData, which collectRankData fills with the day numbers
	 * parsed from day-file names.
	 */
	public Collection getRankDayKeys()
	{
		return (rankData.GetSecondaryKeys());
	}
	
	/**
	 * Returns the list itself, not a copy.
	 */
	public ArrayList getActiveEngineIds()
	{
		return activeEngineIds;
	}
	
	public ArrayList getInactiveEngineIds()
	{
		return inactiveEngineIds;
	}
	
	/**
	 * Query objects in file order, indexed from 0. The list itself is returned; its entries were
	 * copied into allQueries at construction, so later additions or removals here do not reach the
	 * top-sites pass.
	 */
	public ArrayList getActiveQueries()
	{
		return activeQueries;
	}
	
	public ArrayList getInactiveQueries()
	{
		return inactiveQueries;
	}
	
	public ArrayList getUrls()
	{
		return urls;
	}
	
	public ArrayList getTemplateNames()
	{
		return templateNames;
	}
	
	/**
	 * Creates up to two schedule entries for the project: a rank check (task type 0) and a backup
	 * (task type 1), each only when its enable flag is stored as true in the old per-project node.
	 * Windows gets a TaskScheduler saved with writeTo, other systems a CronScheduler saved with
	 * insertInto; both start with id -1 and are marked as an old template. Any failure is logged
	 * and skips the remaining steps.
	 */
	public void importSchedulerPreferences()
	{
		try{
			Preferences rootPrefs = Preferences.userNodeForPackage(Project.class);
			Preferences prefs = rootPrefs.node(schedulerName);
			
			// The id looked up here is stored in both schedule entries.
			int projectId = Application.GetApplicationStorage().getProjects((DatabaseAccess) null).GetProjectId(projectName);
			
			ScheduleTemplate item;
			
			boolean enable = prefs.getBoolean(OldProjectImporter.schedulerEnableKey, false);
			if (enable) {		
			
				int choice = prefs.getInt(OldProjectImporter.scheduleChoiceKey, 0);
				int dailyOption = 0;
				int everyXDays = 1;
				String days = "1";
				String months = "1";
				// An absent start date falls back to Application.startJulianDay; other absent
				// values default to 0 for choice, hour, minute and daily option, and to 1 for
				// every-X-days, days, months and day of month.
				int startDate = prefs.getInt(OldProjectImporter.schedulerStartDateKey, Application.startJulianDay);
				
				int hour = prefs.getInt(OldProjectImporter.schedulerHourKey, 0);
				int minute = prefs.getInt(OldProjectImporter.schedulerMinuteKey, 0);
				int xOfMonth = 1;
				
				dailyOption = prefs.getInt(OldProjectImporter.schedulerDailyOptionKey, 0);
				everyXDays = prefs.getInt(OldProjectImporter.schedulerEveryXDaysKey, 1);
				days = prefs.get(OldProjectImporter.schedulerDaysKey, "1");
				months = prefs.get(OldProjectImporter.schedulerMonthsKey, "1");
				xOfMonth = prefs.getInt(OldProjectImporter.schedulerDayXOfMonthsKey, 1);

				// task type 0: rank check
				if(OsDetector.isWindows())
					item = new TaskScheduler(-1, projectId, projectName, 0, AbstractApplication.GetApplicationStorage());
				else
					item = new CronScheduler(-1, projectId, projectName, 0, AbstractApplication.GetApplicationStorage());
			
				item.setOldTemplate(true);
			
				item.setAll(enable, choice, startDate, dailyOption, everyXDays,
						hour, minute, days, months, xOfMonth);
	
				if(OsDetector.isWindows())
					item.writeTo(Application.GetApplicationStorage());
				else
					item.insertInto(Application.GetApplicationStorage());
			}//if enable
			
			boolean enableBackup = prefs.getBoolean(OldProjectImporter.schedulerBackupEnableKey, false);
			if (enableBackup) {

				int choice = prefs.getInt(OldProjectImporter.scheduleBackupChoiceKey, 0); 
				int dailyOption = 0;
				int everyXDays = 1;
				String days = "1";
				String months = "1";
				int startDate = prefs.getInt(OldProjectImporter.schedulerBackupStartDateKey, Application.startJulianDay);
				
				int hour = prefs.getInt(OldProjectImporter.schedulerBackupHourKey, 0);
				int minute = prefs.getInt(OldProjectImporter.schedulerBackupMinuteKey, 0);
				int xOfMonth = 1;
				
				dailyOption = prefs.getInt(OldProjectImporter.schedulerBackupDailyOptionKey, 0);
				everyXDays = prefs.getInt(OldProjectImporter.schedulerBackupEveryXDaysKey, 1);
				days = prefs.get(OldProjectImporter.schedulerBackupDaysKey, "1");
				months = prefs.get(OldProjectImporter.schedulerBackupMonthsKey, "1");
				xOfMonth = prefs.getInt(OldProjectImporter.schedulerBackupDayXOfMonthsKey, 1);
	
				// task type 1: backup
				if(OsDetector.isWindows())
					item = new TaskScheduler(-1, projectId, projectName, 1, AbstractApplication.GetApplicationStorage());
				else	
					item = new CronScheduler(-1, projectId, projectName, 1, AbstractApplication.GetApplicationStorage());
							
				item.setOldTemplate(true);
			
				item.setAll(enableBackup, choice, startDate, dailyOption, everyXDays,
						hour, minute, days, months, xOfMonth);
	
				if(OsDetector.isWindows())
					item.writeTo(Application.GetApplicationStorage());
				else
					item.insertInto(Application.GetApplicationStorage());
			}
		}
		catch(Exception e)
		{
			AbstractApplication.log(Level.INFO, "Error reading scheduler preferences for project "+ project, e);
		}
	}
	
	/**
	 * Copies the old per-project settings into projectStorage and saves them once at the end. Most
	 * keys go through the copy helpers, which write only values that differ from the given
	 * default, so a setting left at its default is not stored. A few values are converted on the
	 * way: search depth, last selections, sub-tab indexes, the top-sites filter and chart value
	 * ranges. Any exception is logged and skips every later step, including the final save.
	 */
	public void importPreferences()
	{
		try
		{
			Preferences rootPrefs = Preferences.userNodeForPackage(Project.class);
			Preferences prefs = rootPrefs.node(schedulerName);
			
			// Widths of URL columns 0 to 2 keep their names.
			for(int i = 0; i < 3; i++)
				copyIntPref(prefs, "urls.w" + i, null, 0);
			copyIntPref(prefs, "urls.crit", null, 0);
			copyBooleanPref(prefs, "urls.order", null, true);

			// Keyword column defaults come from EditQueries, so only widths that differ from the
			// editor's defaults are stored.
			for(int i = 0; i < 3; i++)
				copyIntPref(prefs, "keywords.w" + i, null, EditQueries.defaultColumnWidths[i]);
			copyIntPref(prefs, "keywords.crit", null, 0);
			copyBooleanPref(prefs, "keywords.order", null, true);

			copyBooleanPref(prefs, "googlesuggest", null, true);
			copyBooleanPref(prefs, "overturesuggest", null, false);
			copyBooleanPref(prefs, "wordtrackersuggest", null, false);
			
			copyIntPref(prefs, "PrioritySource", null, 0);
			
			// Search depth counts pages of ten results, so depth 3 becomes 30 results. Without a
			// stored depth (-1), a stored NumberOfResults is used, defaulting to 50; a result of
			// 50 is left unwritten.
			int searchDepth = prefs.getInt(searchDepthKey, -1);
			
			int numberOfResults;
			if(searchDepth == -1)
				numberOfResults = prefs.getInt("NumberOfResults", 50);
			else
				numberOfResults = searchDepth * 10;
			
			if(numberOfResults != 50)
				projectStorage.setIntPreference("NumberOfResults", numberOfResults);
			
			copyBooleanPref(prefs, "UseSearchDepth", null, true);
			
			String lastSelectedSE = prefs.get(lastSearchEngineKey, "");
			if(lastSelectedSE.length() > 0)
			{
				// The id is derived exactly as loadEngines derives engine ids, so the stored
				// selection points at an imported engine; a name the registry cannot resolve
				// stores no selection.
				String resolvedSE = resolveEngineKey(lastSelectedSE);
				if(resolvedSE != null)
					projectStorage.setIntPreference("LastSelectedSEID", importedEngineKey(lastSelectedSE, resolvedSE).hashCode());
			}
			
			String lastSelectedQuery = prefs.get(lastQueryKey, "");
			if(lastSelectedQuery.length() > 0)
			{
				// A query not present in the new storage yields null and no selection is stored.
				Query queryObject = projectStorage.getQueryByName(lastSelectedQuery);
				if(queryObject != null)
					projectStorage.setIntPreference("LastSelectedKeyID", queryObject.GetID());
			}
			
			String lastSelectedUrl = prefs.get(lastUrlKey, "");
			if(lastSelectedUrl.length() > 0)
			{
				// The URL is split into domain and page and resolved to the project's id for that
				// pair; the selection is stored as a one-element list of URL ids.
				String domain = UrlNormalizer.getDomain(lastSelectedUrl);
				String page = UrlNormalizer.getPage(lastSelectedUrl, domain);
				int urlId = project.GetDomainPage(domain, page, null);
				
				projectStorage.setIntPreference("NumberOfSelectedURLIds", 1);
				projectStorage.setIntPreference("SelectedURLId0", urlId);
			}
			
			copyIntPref(prefs, selectedReportKey, "LastSelectedReport", 0);
			
			copyIntPref(prefs, currentRankSubTabKey, "CurrentRank.LastActiveView", 0);
			
			// Sub-tab index 2 maps to 1, other non-zero indexes are kept and 0 is not written.
			// Example: 2 becomes 1, 1 stays 1, 3 stays 3.
			int oldQRankSubTabIndex = prefs.getInt(queryRankSubTabKey, 0);
			if(oldQRankSubTabIndex != 0)
			{
				if(oldQRankSubTabIndex == 2)
					projectStorage.setIntPreference("KeywordRank.LastActiveView", 1);
				else
					projectStorage.setIntPreference("KeywordRank.LastActiveView", oldQRankSubTabIndex);
			}
			
			// Same mapping as for the keyword sub-tab.
			int oldSERankSubTabIndex = prefs.getInt(seRankSubTabKey, 0);
			if(oldSERankSubTabIndex != 0)
			{
				if(oldSERankSubTabIndex == 2)
					projectStorage.setIntPreference("SERank.LastActiveView", 1);
				else
					projectStorage.setIntPreference("SERank.LastActiveView", oldSERankSubTabIndex);
			}
			
			// A stored false overview mode selects view 1; true or absent leaves the default.
			if(!prefs.getBoolean(overviewModeKey, true))
				projectStorage.setIntPreference("Overview.LastActiveView", 1);
			
			copyIntPref(prefs, currentRankFilterKey, "CurrentRankFilter", 0);
			copyIntPref(prefs, extendedCurrentRankFilterKey, "ExtendedCurrentRankFilter", 0);
			copyIntPref(prefs, seRankFilterKey, "SERankFilter", 0);
			copyIntPref(prefs, qRankFilterKey, "KeywordRankFilter", 0);
			
			// A non-zero top-sites filter is shifted by 7, so 1 becomes 8 and 2 becomes 9; 0 is
			// left unwritten.
			int oldFakeTopSitesFilter = prefs.getInt("TopSitesFilter", 0);
			if(oldFakeTopSitesFilter != 0)
				projectStorage.setIntPreference("TopSitesFilter", (oldFakeTopSitesFilter + 7));
			
			copyIntPref(prefs, "OverviewFilter", null, 0);
			
			// Filter-panel visibility keys embed each report's title, so the new key names follow
			// those constants.
			copyBooleanPref(prefs, crFilterSelectionKey, "ShowReportsFilterPanels" + CurrentRankReport.REPORT_TITLE, true);
			copyBooleanPref(prefs, qFilterSelectionKey, "ShowReportsFilterPanels" + KeywordRankReport.reportName, true);
			copyBooleanPref(prefs, seFilterSelectionKey, "ShowReportsFilterPanels" + SERankReport.REPORT_NAME, true);			
			copyBooleanPref(prefs, overviewShowFilterKey, "ShowReportsFilterPanels" + OverviewRankReport.title, true);
			
			// Sort-column defaults come from the report classes, so only columns that differ from
			// them are stored.
			copyIntPref(prefs, "CurrentRank.SortByColumn", null, CurrentRankReport.ZERO_INDEX);
			copyIntPref(prefs, "QueryRank.SortByColumn", null, KeywordRankReport.ZERO_OFFSET);
			copyIntPref(prefs, "SERank.SortByColumn", null, SERankOutputPanel.sortKeyDefault);
			copyIntPref(prefs, "TopSites.SortByColumn", null, TopSitesOutputPanel.defaultSortKey);
			
			copyIntPref(prefs, "Overview.sortcolumn", null, 1);
			copyBooleanPref(prefs, "Overview.sortbychange", null, false);
			copyIntPref(prefs, "Overview.sortorder", null, 1);

			copyBooleanPref(prefs, "ExtendedCurrentRankMode", null, true);
			copyIntPref(prefs, "SECurrentRankReportURLQueryFilterChoice", null, 0);	
			copyStringPref(prefs, "SECurrentRankReportURLQueryFilter", null, "");	
			
			copyIntPref(prefs, "QueryRank.Filter.Criteria", null, 0);
			copyStringPref(prefs, "QueryRank.Filter.Content", null, "");	

			copyIntPref(prefs, "SERank.Filter.Criteria", null, 0);
			copyStringPref(prefs, "SERank.Filter.Content", null, "");	
			
			copyIntPref(prefs, "TopSites.ColumnWidth0", null, 20);
			copyIntPref(prefs, "TopSites.ColumnWidth1", null, 800);
			
			copyIntPref(prefs, "Overview.columntrue", null, 200);
			copyIntPref(prefs, "Overview.columnfalse", null, 200);
			copyIntPref(prefs, "Overview.columntruerest", null, 100);
			copyIntPref(prefs, "Overview.columnfalserest", null, 100);
			
			// Column widths live in the ui child of the per-project node. Current-rank column 0
			// defaults to 300 and columns 1 to 5 default to 0.
			Preferences uiPrefs = prefs.node("ui");
			int columnIndex;

			for(columnIndex = 0; columnIndex < 6; columnIndex++)
				if(columnIndex == 0)
					copyIntPref(uiPrefs, "CurrentRank.ColumnWidth" + columnIndex, null, 300);
				else
					copyIntPref(uiPrefs, "CurrentRank.ColumnWidth" + columnIndex, null, 0);
			
			String columnValue;
			// Keyword and SE rank tables have seven columns: column 0 defaults to 200, column 1 to
			// 300 and the rest to 0.
			for(columnIndex = 0; columnIndex < 7; columnIndex++)
			{
				columnValue = "QueryRank.ColumnWidth" + columnIndex;
				if(columnIndex == 0)
					copyIntPref(uiPrefs, columnValue, null, 200);
				else if(columnIndex == 1)
					copyIntPref(uiPrefs, columnValue, null, 300);
				else
					copyIntPref(uiPrefs, columnValue, null, 0);
			}
			
			for(columnIndex = 0; columnIndex < 7; columnIndex++)
			{
				columnValue = "SERank.ColumnWidth" + columnIndex;
				if(columnIndex == 0)
					copyIntPref(uiPrefs, columnValue, null, 200);
				else if(columnIndex == 1)
					copyIntPref(uiPrefs, columnValue, null, 300);
				else
					copyIntPref(uiPrefs, columnValue, null, 0);
			}
			
			// Chart settings come from a separate per-project node under the UserInterface
			// package.
			Preferences uiPrefs1 = Preferences.userNodeForPackage(UserInterface.class).node(schedulerName);
			
			// Each chart's value-range start and end are copied as they are, and the end is also
			// converted, together with the start, into a range index. Example: start 1 and end 30
			// store index 3.
			int rangeStart = copyIntPref(uiPrefs1, chartValueRangeMinCrKey, "CurrentRankChart.ValueRangeStart", 0);
			int rangeEnd = copyIntPref(uiPrefs1, chartValueRangeCrKey, "CurrentRankChart.ValueRangeEnd", 0);
			rangeEnd = toChartRangeIndex(rangeEnd, rangeStart);
			projectStorage.setIntPreference("CurrentRankChart.LastSelectedValueRangeIndex", rangeEnd);
			
			copyIntPref(uiPrefs1, currentRankTimeRangeStartKey, "CurrentRankChart.TimeRangeStart", 0);
			copyIntPref(uiPrefs1, currentRankTimeRangeStopKey, "CurrentRankChart.TimeRangeEnd", 0);
			copyIntPref(uiPrefs1, currentRankCustomTimeRangeStartKey, "CurrentRankChart.TimeRangeCustomStart", 0);
			copyIntPref(uiPrefs1, currentRankCustomTimeRangeStopKey, "CurrentRankChart.TimeRangeCustomEnd", 0);
			
			rangeStart = copyIntPref(uiPrefs1, chartValueRangeMinKwKey, "KeywordRankChart.ValueRangeStart", 0);
			rangeEnd = copyIntPref(uiPrefs1, chartValueRangeKwKey, "KeywordRankChart.ValueRangeEnd", 0);
			rangeEnd = toChartRangeIndex(rangeEnd, rangeStart);
			projectStorage.setIntPreference("KeywordRankChart.LastSelectedValueRangeIndex", rangeEnd);
			
			copyIntPref(uiPrefs1, chartValueRangeMinCustomKwKey, "KeywordRankChart.ValueRangeMinCustom", 0);
			copyIntPref(uiPrefs1, chartValueRangeCustomKwKey, "KeywordRankChart.ValueRangeMaxCustom", 0);
			
			copyIntPref(uiPrefs1, queryRankTimeRangeStartKey, "KeywordRankChart.TimeRangeStart", 0);
			copyIntPref(uiPrefs1, queryRankTimeRangeStopKey, "KeywordRankChart.TimeRangeEnd", 0);
			copyIntPref(uiPrefs1, queryRankCustomTimeRangeStartKey, "KeywordRankChart.TimeRangeCustomStart", 0);
			copyIntPref(uiPrefs1, queryRankCustomTimeRangeStopKey, "KeywordRankChart.TimeRangeCustomEnd", 0);
			
			rangeStart = copyIntPref(uiPrefs1, chartValueRangeMinSeKey, "SERankChart.ValueRangeStart", 0);
			rangeEnd = copyIntPref(uiPrefs1, chartValueRangeSeKey, "SERankChart.ValueRangeEnd", 0);
			rangeEnd = toChartRangeIndex(rangeEnd, rangeStart);
			projectStorage.setIntPreference("SERankChart.LastSelectedValueRangeIndex", rangeEnd);
			
			copyIntPref(uiPrefs1, chartValueRangeMinCustomSeKey, "SERankChart.ValueRangeMinCustom", 0);
			copyIntPref(uiPrefs1, chartValueRangeCustomSeKey, "SERankChart.ValueRangeMaxCustom", 0);
			
			copyIntPref(uiPrefs1, seRankTimeRangeStartKey, "SERankChart.TimeRangeStart", 0);
			copyIntPref(uiPrefs1, seRankTimeRangeStopKey, "SERankChart.TimeRangeEnd", 0);
			copyIntPref(uiPrefs1, seRankCustomTimeRangeStartKey, "SERankChart.TimeRangeCustomStart", 0);
			copyIntPref(uiPrefs1, seRankCustomTimeRangeStopKey, "SERankChart.TimeRangeCustomEnd", 0);
			
			
			projectStorage.savePreferences();
		}
		catch(Exception e)
		{
			AbstractApplication.log(Level.INFO, "Error importing preferences for project " + projectName, e);
		}
	}
	
	/**
	 * Maps an old chart value range to a list index. With a start of 1, ends of 10, 20, 30, 40 and
	 * 50 give 1 to 5, and an end of 100 gives 6. Any other positive end, or any positive end with
	 * a start other than 1, gives 7; an end of 0 or below gives 0. Examples: (25, 1) gives 7, (30,
	 * 0) gives 7, (0, 1) gives 0.
	 */
	private int toChartRangeIndex(int value, int minRange)
	{

		if(!((value > 0 && value <= 50 && value % 10 == 0 ) || value == 100) || minRange != 1)
		{
			if(value > 0)
				return 7;

			return 0;
		}
		
		if(value == 100)
			return 6;

		return (value/10);
	}
	
	/**
	 * Writes under newKey, or under oldKey when newKey is null, and only when the stored value
	 * differs from defaultValue.
	 */
	private void copyBooleanPref(Preferences p, String oldKey, String newKey, boolean defaultValue)
	{
		boolean value = p.getBoolean(oldKey, defaultValue);
		if(value != defaultValue)
		{
			if(newKey == null)
				projectStorage.setBooleanPreference(oldKey, value);
			else
				projectStorage.setBooleanPreference(newKey, value);
		}
	}
	
	/**
	 * Same rule as copyBooleanPref. It returns the value read, stored or defaulted, so callers can
	 * use it even when nothing was written.
	 */
	private int copyIntPref(Preferences p, String oldKey, String newKey, int defaultValue)
	{
		int value = p.getInt(oldKey, defaultValue);
		if(value != defaultValue)
		{
			if(newKey == null)
				projectStorage.setIntPreference(oldKey, value);
			else
				projectStorage.setIntPreference(newKey, value);
		}
		
		return value;
	}
	
	/**
	 * Compares ignoring case, so a value that differs from the default only in letter case is not
	 * written; it writes through savePreference rather than the typed setters.
	 */
	private void copyStringPref(Preferences p, String oldKey, String newKey, String defaultValue)
	{
		String value = p.get(oldKey, defaultValue);
		if(!value.equalsIgnoreCase(defaultValue))
		{
			if(newKey == null)
				projectStorage.savePreference(oldKey, value);
			else
				projectStorage.savePreference(newKey, value);
		}
	}
	
	/**
	 * Appends the names of all subfolders of the project's old templates folder; plain files are
	 * ignored and a missing folder leaves the list as it is.
	 */
	public void loadTemplateNames()
	{
		String templatesFolderPath = Application.GetOldApplicationFolder()
			+ File.separator + "data" + File.separator + schedulerName + File.separator + "templates";
		
		File templatesFolder = new File(templatesFolderPath);
		if(!templatesFolder.exists())
			return;
		File[] templates = templatesFolder.listFiles();
		for(int i = 0; i < templates.length; i++)
		{
			File file = templates[i];
			if(file.isDirectory())
			{
				String name = file.getName();
				templateNames.add(name);
			}
		}
	}
	
	/**
	 * Reads urls.dat as UTF-8, one URL per line, skipping blank lines. URLs without a regular
	 * expression lose their trailing slashes before the duplicate check, so site.org/a/ and
	 * site.org/a count as one and only the first line is kept; regex URLs are compared as written.
	 * A missing file throws FileNotFoundException, and a read error is logged while the URLs read
	 * so far are kept.
	 */
	private void loadUrls() throws FileNotFoundException 
	{
		File urlFile = new File(getDataFolder() + File.separator + "urls.dat");
		if(!urlFile.exists())
			throw new FileNotFoundException();
    	
        BufferedReader reader = null;
        String text = null;
        
        //to check if there are duplicates;
        HashSet auxiliaryList = new HashSet();
        try 
        {
        	reader = new BufferedReader(new InputStreamReader(new FileInputStream(urlFile), "UTF-8"));

        	while ((text = reader.readLine()) != null) 
        	{
        		text = text.trim();
        		
        		if(text.length() == 0)
        			continue;
        		
        		ClientURL url = new ClientURL(text);
        		String hashKey = url.GetName();
        		
        		if(!url.HasRegEx())
        		{
        			hashKey = trimTrailingSlashes(hashKey);
        			url.SetName(hashKey);
        		}
        		
        		if(!auxiliaryList.contains(hashKey))
        		{
        			auxiliaryList.add(hashKey);
        			urls.add(url);
        		}
        	}
        } 
        catch (IOException e) 
        {
        	AbstractApplication.log(Level.SEVERE, 
        			LocalizedStrings.getString(resourceBundle, "file.read.error") 
        			+ urlFile.getPath(), e);
        }
        finally 
        {
            try 
            {
                if (reader != null) 
                	reader.close();
            } 
            catch (IOException e) 
            {
            }
        }
    }
	
	private void loadQueries() throws FileNotFoundException 		
	{
		loadQueryFile(activeQueries, "queries.dat", true);
	}
	
	private void loadInactiveQueries() throws FileNotFoundException 		
	{
		loadQueryFile(inactiveQueries, "inactivequeries.dat", false);
	}
	
	/**
	 * Appends one Query per non-blank, trimmed line of the named UTF-8 file to the given list,
	 * marking each active or inactive. Indexes count only non-blank lines and restart at 0 for
	 * each file, so the first active and the first inactive query both get index 0. A missing file
	 * throws FileNotFoundException; read errors are logged and keep the queries read so far.
	 */
	private void loadQueryFile(ArrayList file, String queryFile, boolean isActive) throws FileNotFoundException 		
	{
		File queriesFile = new File(getDataFolder() + File.separator + queryFile);
		if(!queriesFile.exists())
			throw new FileNotFoundException();
		
        BufferedReader reader = null;
        String text = null;
        int cnt = 0;
        
        try 
        {
        	reader = new BufferedReader(new InputStreamReader(new FileInputStream(queriesFile), "UTF-8"));

        	while ((text = reader.readLine()) != null) 
        	{   			
        		text = text.trim();
        		if(text.length() > 0)
        		{
        			Query query = new Query(text, false);
        			query.SetActive(isActive);
        			query.SetIndex(cnt++);
        			
        			file.add(query);
        		}
        	}
        } 
        catch (IOException e) 
        {
        	AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(resourceBundle, "file.read.error") + queriesFile.getPath(), e);
        }
        finally 
        {
            try 
            {
                if (reader != null) 
                	reader.close();
            } 
            catch (IOException e) 
            {
            	
            }
        }
    }
	
	/**
	 * Reads engines.dat in the platform default charset as lines of space-separated flag, id and
	 * name; the id is ignored and the remaining tokens form the name. Flag 0 drops the line, 1
	 * makes the engine active and any other flag inactive. Only names the registry knows as
	 * sub-engines and that resolve to a key are kept; the stored id is the hashCode of the
	 * imported key, while the raw name is kept for folder lookups.
	 */
	private void loadEngines() throws FileNotFoundException
	{
		File enginesFile = new File(getDataFolder() + File.separator + "engines.dat");
		if(!enginesFile.exists())
			throw new FileNotFoundException();
			
        BufferedReader reader = null;
        String text = null;
        
        try 
        {
            reader = new BufferedReader(new FileReader(enginesFile));

            while ((text = reader.readLine()) != null) 
            {
            	text = text.trim();
            	
            	if(text.length() == 0)
        			continue;
            	
            	// StringTokenizer merges runs of spaces: the line "2 17 Foo  Bar" gives flag 2,
            	// hence inactive, and the name "Foo Bar".
            	StringTokenizer tok = new StringTokenizer(text, " ");
            	String active = tok.nextToken();
            	if(active.compareTo("0") == 0)
            		continue;
            	
                // the next token is the id, which can simply be scipped
                tok.nextToken();
                String engineName = tok.nextToken();
                while(tok.hasMoreTokens())
                	engineName += " " + tok.nextToken();
                
                if(SearchEngineRegistry.getInstance().hasSubEngine(engineName))
                {
                	String resolvedName = resolveEngineKey(engineName);
                	if(resolvedName == null)
                		continue;
                	resolvedName = importedEngineKey(engineName, resolvedName);
                	
                	if(active.compareTo("1") == 0)
                	{
    	                activeEngineIds.add(Integer.valueOf(resolvedName.hashCode()));
    	                activeEngineNames.add(engineName);
                	}
                	else
                	{
    	                inactiveEngineIds.add(Integer.valueOf(resolvedName.hashCode()));
    	                inactiveEngineNames.add(engineName);
                	}
                }
            }
        } 
        
        catch (IOException e) 
        {
			AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(resourceBundle, "file.read.error") + enginesFile.getPath(), e);
		}
		finally 
		{
            try 
            {
                if (reader != null) 
                	reader.close();
            } 
            catch (IOException e) 
            {
            	
            }
        }
	}
	
	/**
	 * Builds the old application folder + /data/ + schedulerName once and caches it; every old
	 * file path starts here.
	 */
	public String getDataFolder()
	{
		if (dataFolder == null)
		{
			StringBuffer path = new StringBuffer();
			String oldPath = Application.GetOldApplicationFolder();
			
			path.append(oldPath + File.separator + "data");
			path.append(File.separator);
			path.append(schedulerName);
            
			dataFolder = path.toString();
		}

		return dataFolder;
	}
	
	/**
	 * Strips trailing slashes one at a time, trimming whitespace after each, so "a/b/ /" becomes
	 * "a/b". A string without a trailing slash is returned untouched, surrounding spaces included,
	 * and null stays null.
	 */
	public static String trimTrailingSlashes(String url)
    {
    	if(url == null)
    		return null;
    	
    	String lc = url;
    	
    	while(lc.endsWith("/"))
    	{
    		lc = lc.substring(0, lc.length() - 1).trim();
    	}
    	
    	return lc;
    }

	/**
	 * Turns a sub-engine name into the key of its localized variant, or null when the registry
	 * maps the name to no engine. When the engine supports language or country search for that
	 * name, a preference keyed by the name picks the suffix: 1 appends .lang, 2 appends .cntr, any
	 * other value leaves the name as it is. Without a stored preference the default is 2 if
	 * country search is supported, else 1. Example: a country-capable name X with no preference
	 * becomes X.cntr.
	 */
	public static String resolveEngineKey(String engineName)
	{
		SearchEngineRegistry registry = SearchEngineRegistry.getInstance();
		ISearchEngine engine = registry.getEngineBySubName(engineName);
		if (engine == null)
			return null;
		
		boolean hasLangSupport = engine.GetSearchInLanguage(engineName);
		boolean hasCountrySupport = engine.GetSearchInCountry(engineName);
		if (hasLangSupport || hasCountrySupport)
		{
			int currentValue = 0;
			if(hasCountrySupport)
				currentValue = 2;
			else
				currentValue = 1;
			
			if(searchEnginePrefs == null)
				searchEnginePrefs = Preferences.userNodeForPackage(registry.getEngineClass());

			int localized = searchEnginePrefs.getInt(engineName, currentValue);
			
			switch (localized)
			{
				case 1: engineName += ".lang"; break;
				case 2: engineName += ".cntr"; break;
			}
		}
		
		return engineName;
	}
	
	/**
	 * The key an imported engine's id is the hash of: the resolved key, except that a suffixed key
	 * the registry holds no engine for keeps the plain engine's name.
	 */
	private static String importedEngineKey(String engineName, String resolvedName)
	{
		if(!SearchEngineRegistry.getInstance().hasSubEngine(resolvedName))
			return engineName;
		return resolvedName;
	}
	
	/**
	 * Derives an engine id from a raw name the same way loadEngines does, so rank and top-sites
	 * rows use the ids stored for the engine list.
	 */
	private static int engineIdFor(String engineName)
	{
		return importedEngineKey(engineName, resolveEngineKey(engineName)).hashCode();
	}
	
	/**
	 * Indexes rank files for every engine and query, active ones first; the constructor calls it
	 * once all lists are loaded.
	 */
	private void populateRankData()
	{
		ArrayList allEngines = new ArrayList();
		allEngines.addAll(this.activeEngineNames);
		allEngines.addAll(this.inactiveEngineNames);
		ArrayList allQueries = new ArrayList();
		allQueries.addAll(getActiveQueries());
		allQueries.addAll(getInactiveQueries());
		
		collectRankData(allEngines, allQueries);
	}
	
	/**
	 * For each engine/query pair with a readable data folder, records one entry per numeric day
	 * name under its month and day and counts it towards progressTotal. Null engine names and
	 * pairs whose folder is missing or empty are skipped silently. The raw engine name is stored,
	 * and it is hashed again later to find the same folder.
	 */
	private void collectRankData(AbstractList engineNames, AbstractList queryLists)
    {
        String engine;
        Query queryList;

        for(Iterator iter = engineNames.iterator(); iter.hasNext();)
        {
            engine = (String)iter.next();
            if(engine == null)
                continue;

            for(Iterator iterQ = queryLists.iterator(); iterQ.hasNext();)
            {
                queryList = (Query)iterQ.next();

                HashSet days = null;
                try
                {
                	days = listDayFolders(engine, queryList);
                }
                catch(FileNotFoundException e)
                {
                	continue;
                }

                if(days == null)
                    continue;

                Iterator daysIterator = days.iterator();
                while(daysIterator.hasNext())
                {
                    Integer day = (Integer)daysIterator.next();
                    // Days of one month share the month key, so importRankHistory opens each month
                    // database only once.
                    Integer month = (new JulianDay(day.intValue())).GetJulianMonth();
                    rankData.PutKeyValue(month, day, new EngineQueryKey(engine, queryList.GetName()));
                    
                    progressTotal++;
                }
            }
        }
    }
	
	/**
	 * Returns the first line of res.dat in the engine/query folder, read under a shared lock over
	 * the whole file. An empty file gives null, which the top-sites pass turns into a score of 0
	 * through its NumberFormatException handler. A missing file, or any I/O error while locking or
	 * reading, surfaces as FileNotFoundException.
	 */
	public String readResFile(String engine, String query) throws FileNotFoundException
    {
        FileChannel channel = null;
        BufferedReader  reader = null;
        FileReader readerFile = null;
        FileInputStream localIStream = null;
        FileLock lock = null;
        
        String path = buildDataPath(engine, query, -1);
        if(!path.endsWith(File.separator))
        	path = path + File.separator;
        
        File file = new File(path + "res.dat");
        if(!file.exists())
        	throw new FileNotFoundException();
        
        //start read lock
        localIStream = new FileInputStream(file);
        channel = localIStream.getChannel();
        
        String result = "0";
        
        try
        {
			// The lock must be shared because the channel comes from a FileInputStream and is
			// read-only; an exclusive lock on such a channel throws NonWritableChannelException.
			lock = channel.lock(0, channel.size(), true);
        	AbstractApplication.log(Level.FINEST, "GR - Lock aquired:"+lock);
			//end read lock

			readerFile = new FileReader(localIStream.getFD());
			reader = new BufferedReader(readerFile);
			result = reader.readLine();
        }
		catch(IOException e)
		{
			throw new FileNotFoundException();
		}
		finally
		{
	        //try unlock
            try {
                if(lock != null) {
	                lock.release();
	            	AbstractApplication.log(Level.FINEST, "GR - Lock released:"+lock);
                }
            } catch (IOException e) {
                
            }
            //end try unlock
            if (reader != null)
            {
            	try
        		{
            		reader.close();
        		}
        		catch(IOException e)
        		{}
            }
		}
        
        return result;
    }        

	/**
	 * Value stored in rankData: a raw engine name and a query name. It does not override equals or
	 * hashCode, so every instance is distinct even when both names match.
	 */
	static class EngineQueryKey
	{
		private String engineName;
		private String queryName;
		
		EngineQueryKey(String engineName, String queryName)
		{
			this.engineName = engineName;
			this.queryName = queryName;
		}
	};
	
    /**
     * Lists the entries of the engine/query folder and returns those whose names parse as
     * integers, so 2450000 is kept and notes is dropped; there is no directory check, so a file
     * with a numeric name counts too. A missing or empty folder throws FileNotFoundException so
     * that the caller skips the pair.
     */
    private synchronized HashSet listDayFolders(String engine, Query q) throws FileNotFoundException
    {
    	String path = buildDataPath(engine, q.GetName(), -1);
    	
    	File folder = new File(path);
 		File[] days = folder.listFiles();
 		if(days == null || days.length == 0)
 			throw new FileNotFoundException();
 		
 		HashSet result = new HashSet();
 		for(int i = 0; i < days.length; i++)
 		{
 			String dayName = days[i].getName();
 			//the folder must be only a number which represents the day :)
 			try
 			{
 				result.add(Integer.valueOf(dayName));
 			}
 			catch(NumberFormatException nfe)
 			{
 				
 			}
 		}
 	
 		return result;
    }
    
	/**
	 * Builds the data folder + MD5 of the engine + MD5 of the query, plus the day when day is not
	 * -1. With -1 it is the pair folder that holds urls.dat, res.dat and bestposition.dat; with a
	 * day number it is the path of that day's rank file.
	 */
	private String buildDataPath(String searchEngine, String query, int day) throws FileNotFoundException
	{
		StringBuffer path = new StringBuffer();
        path.append(getDataFolder());

		String engineHash = getEngineFolderName(searchEngine);
		if(engineHash == null)
			throw new FileNotFoundException("Cannot find folder for " + searchEngine);
		
		String queryFolderHash = getQueryFolderName(query);
		if(queryFolderHash == null)
			throw new FileNotFoundException("Cannot find folder for " + searchEngine + " and " + query);

		path.append(File.separator);
		path.append(engineHash);
        path.append(File.separator);
		path.append(queryFolderHash);
		
		if(day !=  -1)
			path.append(File.separator + day);
       
		return path.toString();
	}
	
	/**
	 * Caches the MD5 of each engine name, because the same names are hashed again for every query
	 * and every day.
	 */
	private String getEngineFolderName(String engineFolder)
	{
		if(engineFolderHashes == null)
			engineFolderHashes = new HashMap();
		
		String hashedFolder = (String)engineFolderHashes.get(engineFolder);
		if (hashedFolder == null)
		{
			hashedFolder = AbstractApplication.getStringMD5(engineFolder);
			engineFolderHashes.put(engineFolder, hashedFolder);
		}
		
		return hashedFolder;
	}
	
	/**
	 * Same memoization as getEngineFolderName, for query names.
	 */
	private String getQueryFolderName(String queryFolder)
	{
		if(queryFolderHashes == null)
			queryFolderHashes = new HashMap();
		
		String hashedFolder = (String)queryFolderHashes.get(queryFolder);
		if (hashedFolder == null)
		{
			hashedFolder = AbstractApplication.getStringMD5(queryFolder);
			queryFolderHashes.put(queryFolder, hashedFolder);
		}
		
		return hashedFolder;
	}
	
	/**
	 * Collects every DomainPage of the project whose page matches url under the project's domain
	 * and index aliases, as AbstractRankTask.matchesPage decides. It returns null, not an empty
	 * list, when nothing matches or the project has no pages, so callers must check for null.
	 */
	private ArrayList findDomainPages(String url, DatabaseAccess database)
	{
		DomainsResultSet mResDomains = project.GetDomains(database);
		DoubleHashtableResultSet dhDomainsAliases = projectStorage.getDomainAliases(database);
		Collection domainsToCheck = mResDomains.GetKeys();
		
		ArrayList matchingURLs = null;
        
		for(Iterator iterDomains = domainsToCheck.iterator(); iterDomains.hasNext(); )
        {
        	String sDomain = (String)iterDomains.next();
            DomainValue dms = (DomainValue)mResDomains.GetValue(sDomain);
            	
            Collection pages = dms.GetPages();
            if(pages != null)
            {
            	Iterator iterPages = pages.iterator();
                while(iterPages.hasNext())
                {
                	DomainPage page = (DomainPage)iterPages.next();
                	if(AbstractRankTask.matchesPage(
                			sDomain, dhDomainsAliases, 
                			projectStorage.getIndexAliases(), 
                			page.GetPage(), url))
                	{
                		if(matchingURLs == null)
                			matchingURLs = new ArrayList();
                		matchingURLs.add(page);
                	}
                }
            }
        }
		
		return matchingURLs;
	}
	
	/**
	 * Reads the top-site URLs for one engine/query from urls.dat under a shared lock, decoding
	 * UTF-8 through a second stream on the same descriptor, and returns each non-empty line
	 * normalized by UrlNormalizer, in file order. Lines are not trimmed, so a line of spaces is
	 * kept. I/O errors are logged and return what was read so far; a missing file throws
	 * FileNotFoundException.
	 */
	public synchronized ArrayList retrieveUrls(String searchEngine, Query query) throws FileNotFoundException
    {
        AbstractApplication.logEntering("db", "RetrieveURLs");
        String path = buildDataPath(searchEngine, query.GetName(), -1);
        if (path.length() == 0)
            throw new FileNotFoundException();
        File file = new File(path + File.separator + "urls.dat");
        if (!file.exists())
            throw new FileNotFoundException();

        FileChannel channel = null;
		BufferedReader reader = null;
		FileInputStream localIStream = null;
		FileLock lock = null;
        String line = null;
        ArrayList results = new ArrayList();
        try
        {
			//start read lock
			localIStream = new FileInputStream(file);
			channel = localIStream.getChannel();
			
			lock = channel.lock(0, channel.size(), true);
        	AbstractApplication.log(Level.FINEST, "RU - Lock aquired:"+lock);
			//end read lock

            reader = new BufferedReader(new InputStreamReader(new FileInputStream(localIStream.getFD()), "UTF-8"));
            
            while( null != (line = reader.readLine()))
            {                    
            	if(line.length() > 0)
            		results.add(UrlNormalizer.normalizeUrl(line));
            }
		}
		catch(IOException ioe)
		{
	          ApplicationLogger.log(Level.INFO, "ioex", file.getAbsolutePath(), ioe);
		}
		finally
		{   
            //try unlock
            try {
            	if(lock != null) {
                    lock.release();
                    AbstractApplication.log(Level.FINEST, "RU - Lock released:"+lock);
            	}
            } catch (IOException ioex) {
	 			 ApplicationLogger.log(Level.INFO,
                                 "ioexclose", file.getAbsolutePath(), ioex);
            }
            //end try unlock
			
	        if (reader != null) 
	        {
	           	try {reader.close();} catch (IOException e) {}
	        }
		}
         
		AbstractApplication.logExiting("db", "RetrieveURLs");
		
        return results;        
    }

	
	/**
	 * Parses bestposition.dat, in the default charset and under a shared lock, into a map from
	 * lower-cased URL to BestPositionData. Lines that BestPositionData cannot parse are skipped,
	 * and a later line for the same URL in any letter case replaces the earlier one. Missing files
	 * and I/O errors are handled as in retrieveUrls.
	 */
	public HashMap retrieveBestPositions(String searchEngine, Query query) throws FileNotFoundException
	{
        AbstractApplication.logEntering("db", "RetrieveBestPosition " + Thread.currentThread());
        String path = buildDataPath(searchEngine, query.GetName(), -1);
        if (path.length() == 0)
            throw new FileNotFoundException();
        File file = new File(path + File.separator + "bestposition.dat");
        if (!file.exists())
            throw new FileNotFoundException();

        FileChannel channel = null;
		BufferedReader reader = null;
		FileReader readerFile = null;
		FileInputStream localIStream = null;
		FileLock lock = null;
        String text = null;
        HashMap results = new HashMap();

	    	try
	        {
	    		//start read lock
	    		localIStream = new FileInputStream(file);
	    		channel = localIStream.getChannel();
	    		
	    		lock = channel.lock(0, channel.size(), true);
	        	AbstractApplication.log(Level.FINEST, "RD - Lock aquired:"+lock);
	    		//end read lock

	    		readerFile = new FileReader(localIStream.getFD());
	    		reader = new BufferedReader(readerFile);

	            while( null != (text = reader.readLine()))
	            {                    
	            	BestPositionData data = null;
	            	try
	            	{
	            		data = new BestPositionData(text);
	            	}
	            	catch(Exception e){continue;}
	            	
	            	String url = data.GetURL().toLowerCase();
                	results.put(url, data);
	            }
			}
	    	catch(IOException ioe)
	    	{
		          ApplicationLogger.log(Level.INFO, "ioex",
		                  file.getAbsolutePath(), ioe);
	    	}
			finally
			{   
	            //try unlock
	            try {
	                if(lock != null) {
	                    lock.release();
		            	AbstractApplication.log(Level.FINEST, "RD - Lock released:"+lock);
		            }
	            } catch (IOException ioex) {
	 	 			 ApplicationLogger.log(Level.INFO,
	                                     "ioexclose", file.getAbsolutePath(), ioex);
	            }
	            //end try unlock
				
		        if (reader != null) 
		        {
		           	try {reader.close();} catch (IOException e) {}
		        }
			}
	         
			AbstractApplication.logExiting("db", "RetrieveBestPosition");
			
	        return results;   
		
	}

	
	/**
	 * Writes one month of indexed rank data; importRankHistory sets monthKey before each run. It
	 * keeps two batches open, counting their statements and committing each one once it passes
	 * 1000, and it resolves or adds the URL of every rank line before inserting that line's row.
	 */
	class RankDataImporter extends ProjectUpdater
    {
		private Integer monthKey;
		
        @Override
        public String getUpdaterName()
        {
            return "ImportOldRankDataAdapter";
        }
        
        void setMonthKey(Integer monthKey)
        {
        	this.monthKey = monthKey;
        }
                
        @Override
        public void performUpdate() throws SQLite.Exception
        {
        	// Days are processed in ascending order within the month.
        	Collection rankDays = rankData.GetSecondaryKeys(monthKey);
        	ArrayList sortedRankDays = new ArrayList();
        	if(rankDays != null)
        	{
        		sortedRankDays.addAll(rankDays);
        	}
        	Collections.sort(sortedRankDays);

        	// pendingUrls counts writes sent through prepare and pendingResults those sent through
        	// execute, where the rank rows go; each is -1 while its batch has no begin.
        	int pendingUrls = -1, pendingResults = -1;
        	for(Iterator iter = sortedRankDays.iterator(); iter.hasNext(); )
        	{
        		Integer day = (Integer)iter.next();
        		Collection queries = rankData.GetValues(monthKey, day);
        		for(Iterator iterS = queries.iterator(); 
        			iterS.hasNext() && !ImportOldPrjDialog.IsProgressCanceled();)
        		{
        			EngineQueryKey entry = (EngineQueryKey)iterS.next();
            		String technicalEngineName = entry.engineName;
            		String query = entry.queryName;
            		
            		ArrayList dayData = null;
            		try
            		{
            			dayData = readRankFile(technicalEngineName, query, day.intValue());
            		}
            		catch(FileNotFoundException e)
            		{
            			continue;
            		}
            		
            		if(dayData == null || dayData.size() == 0)
            			continue;
            		
            		// Ids are derived like the ids stored for the engine and query lists, so rows
            		// written here refer to those entries.
            		int engineId = OldProjectImporter.engineIdFor(technicalEngineName);
    				int queryId = projectStorage.getQueryIdByName(query, this);
    				ReversedSEKeywordURLResultSet reverseSEKURLs = projectStorage.getReversedSEKeywordURLs(engineId, queryId, this);
    				
    				// The counter is -1 when no project transaction is open. Every pending write
    				// must have a "begin" before it, so prepare("begin") is called here
    				// only when this state is seen.
    				if(pendingUrls == -1)
        			{
        				prepare("begin; ");
        				pendingUrls = 0;
        			}
    				// Counts the dates row written next toward the batch size.
    				pendingUrls++;
    				
    				projectStorage.addDates(engineId, queryId, day, false, this);
            		
	  				for(Iterator resultsIter = dayData.iterator(); resultsIter.hasNext(); )
	  				{
	  					RankData rankInformation = (RankData)resultsIter.next();
	  					
	  					int urlId = rankInformation.GetURLID();
	  					// A negative id means readRankFile found no stored URL. The lookup is
	  					// repeated because an earlier line of this run may have added it, and only
	  					// then is the URL added together with its matching pages, each counted in
	  					// pendingUrls. Example: a new URL with 2 matching pages adds 3.
	  					if(urlId < 0)
	  					{
	  						urlId = project.GetURLID(rankInformation.GetURL(), this);
	  						if(urlId < 0)
	  						{
	  							pendingUrls++;
	  							urlId =	project.AddURLMatched(rankInformation.GetURL(), rankInformation.GetMatchingURLs(), this);
	  							pendingUrls += rankInformation.GetMatchingURLs() == null ? 0 : rankInformation.GetMatchingURLs().size();
	  						}
	  					}
	  					
	  					if(pendingResults == -1)
	      				{
	      					execute("begin; ");
	      					pendingResults = 0;
	      				}
	      				
	  					// Only lines with a non-negative position produce a keyword/URL link and a
	  					// rank row; a failing rank insert is logged and that line is skipped.
	  					if(rankInformation.GetPosition() >= 0)
	  					{
	  						pendingResults++;
		      				int id = projectStorage.addSEKeywordURL(engineId, queryId, urlId, this, reverseSEKURLs);
		      				try
		      				{
		      					execute(SqlStatements.insertRankData(id, day, rankInformation.GetPosition(), rankInformation.GetPage()));
		      				}
		      				catch(SQLite.Exception sqlliteException)
		      				{
		      					AbstractApplication.log(Level.INFO, "Failed to add rank data ", sqlliteException);
		      				}
	  					}
	  					// The resolved id is written back on the RankData object.
	  					rankInformation.SetURLID(urlId);
	  				}
	  				
	  				// Batches are committed between entries once above 1000 and then reset to -1,
	  				// so the next entry opens a new one; the commit is sent only while the dialog
	  				// reports an import in progress.
	  				if(pendingUrls > 1000)
	  				{
	  					if(ImportOldPrjDialog.IsImporting())
	  						prepare("commit; ");
	  					pendingUrls = -1;
	  				}
	  				
	  				if(pendingResults > 1000)
	  				{
	  					if(ImportOldPrjDialog.IsImporting())
	  						execute("commit; ");
	  					pendingResults = -1;
	  				}
	  				
	  				ImportOldPrjDialog.ModifyCurrentProgress(progressIndex++, progressTotal, projectName);
        		}
        		
        		// On cancel the method returns here, before the final commits below.
        		if(ImportOldPrjDialog.IsProgressCanceled())
        			return;
        	}

        	// Commits whatever is left after the last day.
        	if(pendingUrls > 0)
			{
  				if(ImportOldPrjDialog.IsImporting())
  					prepare("commit; ");
  				pendingUrls = -1;
			}
  				
  			if(pendingResults > 0)
  			{
  				if(ImportOldPrjDialog.IsImporting())
  					execute("commit; ");
  				pendingResults = -1;
  			}
    }
        
        /**
         * Reads the whole rank file for one day into memory under a shared lock, then parses it
         * line by line. Empty lines and a line equal to the one just before it are skipped, so A,
         * A, B, A keeps A, B, A. Each parsed line gets its stored URL id or, when the URL is
         * unknown, the project pages it matches. Unparsable lines are dropped; a missing file is
         * rethrown with the path, and other errors are logged and return the lines read so far.
         */
        private ArrayList readRankFile(String technicalEngineName, String query, int day) throws FileNotFoundException
        {
        	String path = buildDataPath(technicalEngineName, query, day);
            if (path.length() == 0)
                throw new FileNotFoundException();
            File file = new File(path);
            
            FileChannel channel = null;
    		BufferedReader reader = null;
    		FileReader readerFile = null;
    		FileInputStream localIStream = null;
    		FileLock lock = null;
            String text = null;
            ArrayList results = new ArrayList();
            BufferedReader readerStream = null;
            String previousLine = "";
            try
    		{
    				//start read lock
    				localIStream = new FileInputStream(file);
    				channel = localIStream.getChannel();
    				
    				lock = channel.lock(0, channel.size(), true);    				
    				//end read lock

    				readerFile = new FileReader(localIStream.getFD());
    				reader = new BufferedReader(readerFile);
    		        char[] cbuf = new char[4028];
    		        int n = 0;
    		        StringBuffer sb = new StringBuffer();
    		        while (( n = reader.read(cbuf  , 0, cbuf.length)) > 0)
    		        {
    		            sb.append(cbuf , 0 , n);
    		        }

    		        String str = sb.toString();
    				readerStream = new BufferedReader(new StringReader(str));
    				
	                while (null != (text = readerStream.readLine()))
	                {
	                	if(text.length() == 0)
	                		continue;
	                	// The hashCode comparison is a quick pre-check before equals.
	                	if (text.hashCode() == previousLine.hashCode() && text.equals(previousLine))
	                	{
	                		continue;
	                	}
	                	previousLine = text;
	                	RankData data = null;
	                	try
	                	{
	                		data = new RankData(text);
	                		String url = data.GetURL();
	                		
	                		int urlId = project.GetURLID(url, this);
	                		if(urlId < 0)
	                		{
	                			ArrayList matchingURLs = findDomainPages(url, this);
	                			if(matchingURLs != null && matchingURLs.size() > 0)
	                				data.SetMatchingURLs(matchingURLs);
	                		}
	                		else
	                			data.SetURLID(urlId);
	                	}
	                	catch(Exception e)
	                	{
	                		continue;
	                	}
                		results.add(data);
	                }
    			}
    			catch(FileNotFoundException fileNotFound)
    			{
    				throw new FileNotFoundException(path);
    			}
    		    catch(Exception ioe)
    		    {
    		          ApplicationLogger.log(Level.INFO, "ioex",
    		                  file.getAbsolutePath(), ioe);
    		    }
    			finally
    			{       
    	            try 
    	            {
    		            //try unlock
    	            	if(lock != null)
    	            		lock.release();
    	            	//end try unlock
    	            } catch (IOException ioex) {
    	 	 			 ApplicationLogger.log(Level.INFO,
    	                                     "ioexclose", file.getAbsolutePath(), ioex);
    	            }
    				
    		        if (reader != null) 
    		        {
    		           	try {reader.close();} catch (IOException e) {}
    		        }
    		           	
    		        if (readerStream != null) 
    		        {
    		           	try {readerStream.close();} catch (IOException e) {}
    		        }
    			}
         
    			return results;   
    		
        }        
    }
    
    /**
     * For every engine/query pair, stores the top-site URLs from urls.dat, the competition score
     * from res.dat and the best positions from bestposition.dat, each only when its file exists.
     * All writes go through prepare in one batch that opens on the first write and is committed
     * once past 1000 counted updates. Each pair advances the progress by one step, matching what
     * importRankHistory added to progressTotal.
     */
    class TopSitesCompetitionImporter extends ProjectStorage.UpdateAdapter
    {
        @Override
        public String getUpdaterName()
        {
            return "ImportOldTopSitesAndCompetitionAdapter";
        }
                
        @Override
        public void performUpdate() throws SQLite.Exception
        {
        	ProjectCounter pCounter = new ProjectCounter();
        	int pendingUpdates = -1;
        	ReversedSEKeywordURLResultSet keywordUrlsToSE = projectStorage.getAllReversedSEKeywordURLs(this);
        	SEKeywordURLResultSet knownTopSites = projectStorage.getAllTopSitesCombinedIDs(this);
        	
        	for(Iterator iterEngine = allEngineNames.iterator(); 
        		iterEngine.hasNext() && !ImportOldPrjDialog.IsProgressCanceled(); )
        	{
        		String engine = (String)iterEngine.next();
        		if(engine == null)
        			continue;
        		
        		for(Iterator iterQueryLists = allQueries.iterator(); 
        			iterQueryLists.hasNext() && !ImportOldPrjDialog.IsProgressCanceled();)
        		{
        			Query queryList = (Query)iterQueryLists.next();
        			
            		ArrayList results = null;
            		try
            		{
            			results = retrieveUrls(engine, queryList);
            		}
            		catch(FileNotFoundException e){}
            		
            		if(results != null && results.size() > 0)
            		{
    	  				int engineId = OldProjectImporter.engineIdFor(engine);
    	  				int queryId = projectStorage.getQueryIdByName(queryList.GetName(), this);
    	  				
    	  	  			if(pendingUpdates == -1)
    	      			{
    	      				prepare("begin; ");
    	      				pendingUpdates = 0;
    	      			}
    	  	  			
    	  				// addTopSitesWithCounter returns a count that is added to the batch size.
    	  				pendingUpdates += projectStorage.addTopSitesWithCounter(engineId, queryId, results, -1, -1, this, knownTopSites, pCounter);
            		}
            		
    	  			try
    	  			{
    	  				// An empty or non-numeric score is stored as 0.
    	  				String score = OldProjectImporter.this.readResFile(engine, queryList.GetName());
    	  				long scoreLong = 0;
    	  				try
    	  				{
    	  					scoreLong = Long.parseLong(score);
    	  				}
    	  				catch(NumberFormatException nfe){}
    	  				
		  				int engineId = OldProjectImporter.engineIdFor(engine);
		  				int queryId = projectStorage.getQueryIdByName(queryList.GetName(), this);
		  				
		      			if(pendingUpdates == -1)
		      			{
		      				prepare("begin; ");
		      				pendingUpdates = 0;
		      			}
		      			
		      			projectStorage.updateCompetitionResult(engineId, queryId, scoreLong, this);
		      			pendingUpdates++;
    	  			}
    	  			catch(FileNotFoundException e)
    	  			{}
    	  			
    	  			try
    	  			{
    	  				HashMap bestPositions = retrieveBestPositions(engine, queryList);
    	  				if(bestPositions != null && bestPositions.size() > 0)
    	  				{
    	  					if(pendingUpdates == -1)
    	  					{
    	  						prepare("begin; ");
    	  						pendingUpdates = 0;
    	  					}
    	  	  				
    	  					// All best-position inserts of one pair are joined, one per line, and
    	  					// sent in a single prepare call; only newly added URLs count toward
    	  					// the batch size, not the inserts.
    	  					StringBuffer bestPositionsData = new StringBuffer();
    	  					for(Iterator iter = bestPositions.entrySet().iterator(); iter.hasNext();)
    	  					{
    	  						Map.Entry entry = (Map.Entry)iter.next();
    	  						String url = (String)entry.getKey();
    	  						BestPositionData bestPosition = (BestPositionData)entry.getValue();
    			  				int engineId = OldProjectImporter.engineIdFor(engine);
    			  				int queryId = projectStorage.getQueryIdByName(queryList.GetName(), this);
    			  				int urlId = project.GetURLID(url, this);
    			  				if(urlId < 0)
    			  				{
    			  					ArrayList matchingURLs = findDomainPages(url, this);
    	  							urlId = project.AddURLMatched(url, matchingURLs, this);
    	  							pendingUpdates++;
    			  				}

    			  				int id = projectStorage.addSEKeywordURL(engineId, queryId, urlId, this, keywordUrlsToSE);
    			  				bestPosition.SetURLID(urlId);
    			  				bestPositionsData.append(SqlStatements.insertBestPosition(bestPosition, id) + "\n");
    	  					}
    	  					
    	  					prepare(bestPositionsData.toString());
    	  				}
    	  			}
    	  			catch(FileNotFoundException e)
    	  			{}
    	  				
    	  			if(pendingUpdates > 1000)
    	  			{
    	  				if(ImportOldPrjDialog.IsImporting())
    	  					prepare("commit; ");
    	  				pendingUpdates = -1;
    	  			}
    	  				
    	  			ImportOldPrjDialog.ModifyCurrentProgress(progressIndex++, progressTotal, projectName);
        		}
        	}
        	
        	// Commits the last batch; as in the rank pass, the commit depends on the dialog still
        	// importing.
        	if(pendingUpdates > 0)
        	{
  				if(ImportOldPrjDialog.IsImporting())
  					prepare("commit; ");
  				pendingUpdates = -1;
        	}
  				
  			if(ImportOldPrjDialog.IsProgressCanceled())
  				return;
    }
        
        
    }    	
}
