/*
 * Gives the application's single project object lookups over its stored data: domains, pages,
 * Google and Alexa ranks, report, export and trigger templates, user notes and date ranges
 * computed from the recorded days. Most lookups go through GetStorage(), which hands back result
 * sets keyed by domain and page ids, and then follow page to domain to rank. Note queries run as
 * ProjectTask readers passed to runTask; the reader objects are kept in fields and reused, with
 * their key or id reset before each run and the result read back afterwards. The static helpers
 * work through the inherited instance, or through an explicitly passed storage or connection, so
 * they can be called without a project object in hand.
 */
package com.evdevel.awebrank.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.PreferenceStorage;
import com.evdevel.awebrank.dates.RelativeDateTemplate;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainPageResultSet;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.db.ExportTemplateResultSet;
import com.evdevel.awebrank.db.MatchedURLResultSet;
import com.evdevel.awebrank.db.PageRank;
import com.evdevel.awebrank.db.QueryResultSet;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.SchemaScripts;
import com.evdevel.awebrank.db.TriggerTemplatesResultSet;
import com.evdevel.awebrank.events.EventManager;
import com.evdevel.awebrank.events.ProjectEventHandler;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.ProjectChooser;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.notes.UserNotesComparator;
import com.evdevel.awebrank.ui.reports.WebSiteComparator;
import com.evdevel.awebrank.ui.reports.inputpanels.SearchEngineComparator;
import com.evdevel.charts.ChartCallback;
import com.evdevel.data.DateEntry;
import com.evdevel.db.DatabaseConnection;
import com.evdevel.db.ProgressFilter;
import com.evdevel.event.EventObserver;
import com.evdevel.project.Project2;
import com.evdevel.project.ProjectInformation;
import com.evdevel.project.ProjectStorage2;
import com.evdevel.project.ProjectTask;
import com.evdevel.project.StorageUpdate;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.scheduler.RecipientSource;
import com.evdevel.scheduler.ScheduledTask;
import com.evdevel.ui.AbstractProjectChooserDialog;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.UITemplate;
import com.evdevel.ui.panels.PanelHelper;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Messages;
import java.io.File;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import javax.swing.JOptionPane;

/**
 * Project subclass that also receives project events and observes events; its instance is created
 * lazily through GetInstance and stored in the inherited instance field.
 */
public class Project  extends Project2 implements ProjectEventHandler, EventObserver
{
    
    public static final int NO_TAB = 0;
    public static final int VIEW_WEEKLY = 1;
    public static final int VIEW_MONTHLY = 2;
    public static final int DataVersion = 3;
    public static final int MODE_MULTIPLE = 4;
    
    private static final int STATE_IDLE = 0;
    private static final int STATE_RUNNING = 1;
    private static final int STATE_DONE = 2;
    
    private boolean enabled = true;
    private static Vector sharedList = null;
    private int progressPercent;
    private ArrayList failedWorkers;
    private ProjectRefresher projectSettings;

    private ProjectStorage storage;
    private static final PanelHelper reportFormat = ReportUtils.getSharedPanelHelper();
    private Integer previousDate;
    private Integer currentDate;
    private boolean firstChangeNotified = false;
    private ArrayList pendingSearches;
    private int pendingWorkers;
    private static ArrayList seKeysUpdated;
    private int updateMode = 0;
    private SearchEngineComparator searchEngineComparator = new SearchEngineComparator();
    private UserInterface userInterface;
    private HashMap cachedResults;
    private HashMap cachedDomains;
    
    /**
     * Application singleton captured when the project is constructed.
     */
    private final Application application = Application.GetInstance();

    /**
     * Default project name.
     */
    public static final String DEFAULT_PROJECT_NAME = "MyProject";
    private ProjectWatcher watcher;
    private static int lastIndex = -1;
    private ScheduledTask gatheringScheduler;
    private boolean projectDirty;
    
    private boolean autoSave = true;
    
    private boolean gathering = false;

    /**
     * Created on first call to GetUserNotesDefaultComparator and then reused.
     */
    private UserNotesComparator notesComparator;
    /**
     * Cleared by ResetBestPositionCache so it is rebuilt on its next use.
     */
    private HashMap bestPosByKey;
    private EventManager eventManager;
    
    private boolean autoUpdateEnabled = true;
    
    private boolean loaded = false;
    private boolean hasPendingRefresh;
    private boolean hasPendingUpdate;
    
    boolean databaseChanged = false;
    private boolean changeProjectPending = false;
    private boolean busy = false;
    private String pendingText = null;
    private HashMap domainPageCache;
    private HashMap alexaPageRanks;
    private int bestGooglePosition = -1;
    private int bestAlexaPosition = -1;
    private Vector observers;
    private Vector cachedDays;
    private HashSet pendingKeys;
    private Vector pendingDomains;
    /**
     * Reused by every GetNoteRecord call; the note id is replaced before each run.
     */
    private NoteRecordReader noteRecordTask;
    /**
     * Shared by every GetUserNotesFor and GetAllUserNotes call; each call replaces its key before
     * running, so the list it returns reflects only the latest query.
     */
    private NoteRecordsReader userNotesTask;
    public static final String useSearchDepthKey = "UseSearchDepth";
    public static final boolean useSearchDepthDefault = true;
    public static final String PAGE_RANK_KEY = "GetPageRank";
    /** Default value for "Use PageRank" preference */
    public static final boolean getPageRankDefault = true;
    public static final String getAlexaRankKey = "GetAlexaRank";
    public static final boolean getAlexaRankDefault = false;
    /**PreferenceStorage key for the number of months used for finding PageRank values */
    public static final String PAGE_RANK_MONTHS_KEY = "GetPageRankMonths";
    public static final String getAlexaRankMonthsKey = "GetAlexaRankMonths";
    public static final int defaultRankMonths = 3;
    public static final String pageRankLastUpdatedKey = "PageRankLastUpdated";
    public static final String alexaRankLastUpdatedKey = "AlexaRankLastUpdated";
    public static final String lastSelectedSeIdKey = "LastSelectedSEID";
    public static final String lastSelectedKeyIdKey = "LastSelectedKeyID";
    public static final String numberOfSelectedUrlIdsKey = "NumberOfSelectedURLIds";
    public static final String numberOfSelectedKeysVisibilityIdsKey = "NumberOfSelectedKeysVisibilityIds";
    public static final String numberOfSelectedSEsVisibilityIdsKey = "NumberOfSelectedSEsVisibilityIds";
    public static final String SELECTED_URL_ID_KEY = "SelectedURLId";
    public static final String keyVisIdKey = "KeyVisId";
    public static final String SE_VIS_ID_KEY = "SEVisId";
    public int previouslySelectedTab;
    //tab index
    public static final int DEFAULT_INDEX = 0;
    public static final int TAB_KEYS = 1;
    public static final int TAB_URLS = 2;
    public static final int TAB_SEARCH_ENGINES = 4;
    public static final int TAB_NOTES = 5;
    public static final int TAB_TRENDS = 6;
    public static final int TAB_EXPORT = 7;
    public static final int TAB_SETTINGS = 8;
    /**
     * Tab selection constants
     */
    public static final int NO_SELECTION = -1;
    public static final int SELECTION_SINGLE = 1;
    public static final int SELECTION_NONE = 0;
    /**
     * Key for doing today's update as a full update
     */
    public static final String fullUpdateTodayKey = "FullUpdateToday";
    /**
     * Key for the priority source setting
     */
    public static final String prioritySourceKey = "PrioritySource";
    public static final int PRIORITY_NONE = 0;
    private static final String generatedAfterUpdateImportedKey = "GeneratedAfterUpdateImported";
    private MatchedURLReader matchedURLReader;
    /**
     * Key used for the "show wizard after update" option 
     */
    public static final String showAssistantOnUpdateEndKey = "ShowAssistantOnUpdateEnd";
    /**
     * Key used for the "show wizard when opening project" option
     */
    public static final String showAssistantOnProjectLoadKey = "ShowAssistantOnProjectLoad";
    private WebSiteComparator reportPanel;
    
    /*
     * "do not show again" warning for selecting SE-friendly URLs
     */
	private static final String doNotShowSeFriendlyWarningKey = "DoNotShowSEFriendlyWarning";

	/**
	 * The name is used only on the very first call; afterwards the existing instance is returned
	 * whatever name is passed.
	 */
	public static Project GetInstance(String projectName) {
		if (instance == null) {
			instance = new Project(projectName);
		}
		return (Project) instance;
	}

	public void SetId(int id) {
		this.id = id;
	}

	@Override
	public int GetID() {
		return this.id;
	}

	/**
	 * Sets the gathering flag directly.
	 */
	public void SetInstanceIsRunning(boolean running) {
		gathering = running;
	}

	/**
	 * Does nothing while an update is running; otherwise creating the importer is the whole call
	 * and no reference to it is kept.
	 */
	public void ImportDataFromTopSites(final Collection urlIds) {
		if (UpdateIsRunning()) return;
		new TopSitesImporter(this, urlIds);
	}

	/**
	 * Does nothing while an update is running; otherwise creating the VisibilityUpdate with this
	 * project is the whole call.
	 */
	public void UpdateVisibility() {
		if (UpdateIsRunning()) return;
		new VisibilityUpdate(this);
	}

	/**
	 * Parameters arrive as endDay then startDay, but both branches build the JulianDay range as
	 * start then end. With a filter the comparison runs directly on it; without one it is wrapped
	 * in a ProjectTask and handed to runTask.
	 */
	public void ExecuteDateComparisonQuery(final ProgressFilter filter,
			final ResultSet rs, final String queryName, final int endDay,
			final int startDay, final boolean inclusive)
			throws SQLite.Exception, ConfigurationException {
		// A null result set makes the call a silent no-op in both branches.
		if (rs == null) return;
		
		if (filter != null) {
			filter.executeDateComparison(queryName, rs,
					new JulianDay(startDay), new JulianDay(endDay), inclusive);
		} else {
			runTask(new ProjectTask() {
				@Override
				public String getReaderName() {
					return "ExecuteDateComparisonQuery";
				}
				
				@Override
				public void read() throws SQLite.Exception {
					// Inside the task a ConfigurationException is logged at INFO and swallowed, so
					// only the filter branch can pass one to the caller.
					try {
						executeDateComparison(queryName, rs,
								new JulianDay(startDay), new JulianDay(endDay),
								inclusive);
					} catch (ConfigurationException e) {
						AbstractApplication.log(Level.INFO, "ExecuteDateComparisonQuery errror: "
									+ queryName, e);
					}
				}
			});
		}
	}
	
	/**
	 * Resolves page id to page, then the page's domain id to the domain, and returns that domain's
	 * Alexa rank; null when either the page or the domain is not found.
	 */
	public PageRank GetAlexaPageRank(Integer pageid, ProgressFilter filter) {
		DomainPage pageValue = GetStorage().getDomainPages(filter).GetPageForId(pageid);
		if(pageValue==null)return null;
		DomainValue domainValue;
		PageRank pr = null;
		int domainID = pageValue.GetDomainId();
		domainValue = GetStorage().getDomains(filter).GetDomainForId(IntegerUtils.toInteger(domainID));
		if(domainValue!=null){
			pr = domainValue.GetAlexaPageRank();
		}
		return pr;
	}
	
	/**
	 * A root page, meaning an empty path or "/", takes its Google rank from its domain; any other
	 * page uses its own rank. Null when the page or, for a root page, the domain is missing.
	 */
	public PageRank GetGooglePageRank(Integer pageid, ProgressFilter filter) {
		DomainPage pageValue = GetStorage().getDomainPages(filter).GetPageForId(pageid);
		PageRank pr = null;
		if(pageValue==null)return null;
		if (pageValue.GetPage().equals("") || pageValue.GetPage().equals("/")) {
			int domainID = pageValue.GetDomainId();
			DomainValue domainValue = GetStorage().getDomains(filter).GetDomainForId(IntegerUtils.toInteger(domainID));
			if(domainValue!=null){
				pr = domainValue.GetGooglePageRank();
			}
		}else{
			pr = pageValue.GetGooglePageRank();
		}
		return pr;
	}	
	
	/**
	 * Valid only when at least one enabled search engine, at least one enabled query and at least
	 * one domain exist; each check returns false as soon as its list is null or empty.
	 */
	@Override
	public boolean HasValidInputs() {
		Collection values;
		
		//check the search engines list
		int enabledSeCount = 0;
		HashtableResultSet searchEnginesResultSet = GetSearchEngines(null);
		if (searchEnginesResultSet == null) return false;
		
		// Search engines are grouped under the string key "1", while the query set below is
		// grouped under the Integer 1.
		values = searchEnginesResultSet.GetValues("1");
		enabledSeCount = (values == null ? 0 : values.size());
		if (enabledSeCount == 0) return false;

		//check the keys list
		int enabledKeysCount = 0;
		QueryResultSet keys = GetStorage().loadQueries(null);
		if(keys == null) return false;
		values = keys.GetValues(IntegerUtils.toInteger(1));
		enabledKeysCount = (values == null ? 0 : values.size());
		if (enabledKeysCount == 0) return false;

		//check the domains table
		int domainsCount = 0;
		DomainsResultSet domains = GetStorage().getDomains(null);
		if (domains == null) return false;
		Set domainsKeys = domains.GetKeys();
		domainsCount = (domainsKeys == null ? 0 : domainsKeys.size());
		if (domainsCount == 0) return false;		
		
		return true;
	}
	
	/**
	 * Turns a relative date template into a two-element {start, end} array of Julian values,
	 * measured against the sorted recorded days. Both entries stay -1 for a null template, when no
	 * days are recorded, or for an anchor or unit other than 0, 1 or 2.
	 */
	public int[] GetDays(RelativeDateTemplate template, ProgressFilter progressFilter) {
		int[] returnValue = { -1, -1 };
		
		if (template == null) return returnValue;
					
		int units = template.getUnit();
		int anchor = template.getAnchor();
		int count = template.getCount();
		
		Vector days = GetAllDays(progressFilter);
		
		if (days.size() == 0) return returnValue;

		// sort the days in ascending order
		Collections.sort(days);
		
		switch (anchor) {
			case 0: // counted back from the last day
				switch (units) {
					case 0: { // days
						// Counts back count recorded days, not calendar days. With 10 days and
						// count 3 the range runs from days[7] to days[9]; when count exceeds the
						// number of days the start clamps to days[0].
						returnValue[0] = ((DateEntry) days.get((days.size() >= count ? days.size() - count : 0))).getDay().GetJulianDay();
						returnValue[1] = ((DateEntry) days.get(days.size() - 1)).getDay().GetJulianDay();
						break;
					}
					
					case 1: { // weeks
						DateEntry lastDay = (DateEntry) days.get(days.size() - 1);
						// Starts one before the last day's Julian week value and moves back a
						// further 7 for each week beyond the first: count 3 subtracts 14 more.
						returnValue[0] = lastDay.getDay().GetJulianWeek() - 1;
						returnValue[0] -= 7 * (count - 1);
						returnValue[1] = lastDay.getDay().GetJulianDay();
						break;
					}
					
					case 2: { // months
						DateEntry lastDay = (DateEntry) days.get(days.size() - 1);
						// Passes count - 1 so a one-month template stays in the last day's own
						// month.
						returnValue[0] = getJulianMonthsBack(lastDay.getDay().GetJulianDay(), count - 1);
						returnValue[1] = lastDay.getDay().GetJulianDay();
						break;
					}
				}
				break;
			case 1: // counted forward from the first day
				switch (units) {
					case 0: { // days
						returnValue[0] = ((DateEntry) days.get(0)).getDay().GetJulianDay();
						if (days.size() > 0) {
							// The end index is clamped to the last element: count 5 over 3 days
							// picks days[2].
							int elem = count - 1 < days.size() - 1 ? count - 1 : days.size() - 1;
							returnValue[1] = ((DateEntry) days.get(elem)).getDay().GetJulianDay();
						} else {
							returnValue[1] = returnValue[0];
						}
						break;
					}
					
					case 1: { // weeks
						DateEntry firstDay = (DateEntry) days.get(0);
						// The end is the first day's Julian week value plus 7 per week: count 2
						// adds 14.
						int days_count = firstDay.getDay().GetJulianWeek() + 7 * count;
						returnValue[0] = firstDay.getDay().GetJulianDay();
						returnValue[1] = days_count;
						break;
					}

					case 2: { // months
						DateEntry firstDay = (DateEntry) days.get(0);
						returnValue[0] = firstDay.getDay().GetJulianDay();
						returnValue[1] = getJulianMonthsForward(firstDay.getDay().GetJulianDay(), count);
						break;
					}
				}
				break;
		}
		
		return returnValue;
	}
	
	/**
	 * Recursive step back: with count 0 it returns GetJulianMonth of the day; otherwise it
	 * recurses from one day before that value with count reduced by one, so count 2 applies the
	 * step twice before the final lookup.
	 */
	private int getJulianMonthsBack(final int julianDay, int count) {
		JulianDay jday = new JulianDay(julianDay);
		if (count == 0) return jday.GetJulianMonth();
		return getJulianMonthsBack(jday.GetJulianMonth() - 1, count - 1);
	}
	
	/**
	 * Recursive step forward: each level adds 31 to the GetJulianMonth value of the current day,
	 * and the last level returns its month value minus one. For count 1 a day d becomes the month
	 * value of (month(d) + 31), minus one.
	 */
	private int getJulianMonthsForward(final int julianDay, int count) {
		JulianDay jday = new JulianDay(julianDay);
		if (count == 0) return jday.GetJulianMonth() - 1;
		return getJulianMonthsForward(jday.GetJulianMonth() + 31, count - 1);
	}
		
	/**
	 * Returns the trigger templates of the current project.
	 * 
	 * @see com.evdevel.awebrank.PreferenceStorage
	 */
	public ArrayList GetTriggerUITemplates() {
		return ((PreferenceStorage) Application.GetApplicationStorage()).findTriggerTemplates(GetID());
	}

	/**
	 * Returns the export templates of the current project.
	 * 
	 * @see com.evdevel.awebrank.PreferenceStorage
	 */
	public ArrayList GetExportUITemplates() {
		return ((PreferenceStorage) Application.GetApplicationStorage()).findExportTemplates(GetID());
	}

	/**
	 * Builds a configured RecipientSource for each stored export template of the given project,
	 * with type 2, the template source, the project data folder and ids, and settings wrapped by
	 * buildTemplateFilter. Returns null for a null project, a null template collection, and also
	 * an empty one, because the list is only created when the first element is added.
	 */
	public static ArrayList GetExportTemplates(
			ApplicationStorage applicationStorage, final Project2 project) {
		if (project == null) return null;
		Collection exportTemplates = ((PreferenceStorage) applicationStorage)
				.findExportTemplates(project.GetID());
		if (exportTemplates != null) {
			ArrayList result = null;
			for (Object elem : exportTemplates) {
				ExportTemplateResultSet.ExportReportUITemplate exportTemplate = (ExportTemplateResultSet.ExportReportUITemplate) elem;
				RecipientSource rs = project.BuildReportTemplate(exportTemplate.GetId(), exportTemplate.GetName(),
						exportTemplate.IsGlobal(), exportTemplate.GetDescription());
				rs.setType(2);
				rs.configure(applicationStorage.getTemplateSource(), project.GetProjectStorage().getDataFolder(), project.getProjectId(), project.GetID());
				rs.setSettings(ProjectStorage2.buildTemplateFilter(project.GetID(), rs.getSettings()));
				if (result == null) result = new ArrayList();
				result.add(rs);
			}
			return result;
		} else return null;
	}

	/**
	 * Name comparison ignores case, so "Weekly" and "weekly" count as duplicates.
	 */
	public boolean IsDuplicateReportTemplateName(String name) {
		ArrayList templates = AbstractApplication.GetApplicationStorage().findReportTemplates(this.GetID());
		for (Object elem : templates) {
			UITemplate template = (UITemplate) elem;
			if (template.GetName().equalsIgnoreCase(name)) return true;
		}
		
		return false;
	}
	
	/**
	 * Same case-insensitive check against this project's export templates.
	 */
	public boolean IsDuplicateExportReportTemplateName(String name) {
		ArrayList exportTemplates = GetExportUITemplates();
		for (Object elem : exportTemplates) {
			UITemplate exportTemplate = (UITemplate) elem;
			if (exportTemplate.GetName().equalsIgnoreCase(name)) return true;
		}
		
		return false;
	}
	
	/**
	 * Same case-insensitive check against this project's trigger templates.
	 */
	public boolean IsDuplicateTriggerTemplateName(String name) {
		ArrayList triggerTemplates = GetTriggerUITemplates();
		for (Object elem : triggerTemplates) {
			UITemplate triggerTemplate = (UITemplate) elem;
			if (triggerTemplate.GetName().equalsIgnoreCase(name)) return true;
		}

		return false;		
	}
	
	@Override
	public AbstractProjectChooserDialog GetProjectChooserDialog() {
		// The chooser is created on first request, owned by the main user interface, and reused
		// afterwards.
		if (projectChooser == null) {
			projectChooser = new ProjectChooser(UserInterface.instance);
		}
		return projectChooser;
	}
	
	/**
	 * Walks every trigger template across all projects. A template whose id equals templateID is
	 * skipped so that re-saving under its own name is allowed; the first other template with the
	 * same name, ignoring case, shows a message naming its project and returns true.
	 */
	public static boolean CannotSaveGlobalTriggerTemplate(ProjectResultSet projects, int templateID, String name) {
		//are there any global templates?
		TriggerTemplatesResultSet triggerTemplates = Application.GetStorage().getTriggerTemplates();
		if (triggerTemplates == null) return false;

		for (Object firstMapKey : triggerTemplates.GetKeys()) {
			String projectName = null;
			Integer projectID = (Integer) firstMapKey;
			ProjectInformation projectInformation = (ProjectInformation) projects.GetValue(projectID);
			if (projectInformation != null) {
				projectName = projectInformation.GetProjectName();
			} else {
				// Project ids not found in projects are reported with the localized global
				// template label instead of a project name.
				projectName = Messages.getMessage(messageSource, "global.template");
			}
			Collection secondMap = triggerTemplates.GetSecondaryKeys(projectID);
			if (secondMap == null) continue;
			for (Object element : secondMap) {
				Integer templateKey = (Integer)element;
				ReportUITemplate templateValue = (ReportUITemplate) triggerTemplates.GetValue(projectID, templateKey);
				if (templateValue.GetId() == templateID) continue;
				if (templateValue.GetName().equalsIgnoreCase(name)) {
					JOptionPane.showMessageDialog(
						UserInterface.getMainFrame(),
						Messages.getMessage(messageSource, "global.name.exists", new Object[]{templateValue.GetName(), projectName}));				
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Same walk and the same message as CannotSaveGlobalTriggerTemplate, applied to the export
	 * template set.
	 */
	public static boolean CannotSaveGlobalExportTemplate(ProjectResultSet projects, int templateID, String name) {
		//are there any global templates?
		ExportTemplateResultSet exportTemplates = Application.GetStorage().getExportTemplates();
		if (exportTemplates == null) return false;

		for (Object firstMapKey : exportTemplates.GetKeys()) {			
			String projectName = null;
			Integer projectID = (Integer) firstMapKey;
			ProjectInformation projectInformation = (ProjectInformation) projects.GetValue(projectID);
			if (projectInformation != null) {
				projectName = projectInformation.GetProjectName();
			} else {
				projectName = Messages.getMessage(messageSource, "global.template");
			}
			Collection secondMap = exportTemplates.GetSecondaryKeys(projectID);
			if (secondMap == null) continue;
			for (Object element : secondMap) {
				Integer templateKey = (Integer)element;
				ReportUITemplate templateValue = (ReportUITemplate) exportTemplates.GetValue(projectID, templateKey);
				if (templateValue.GetId() == templateID) continue;
				if (templateValue.GetName().equalsIgnoreCase(name)) {
					JOptionPane.showMessageDialog(
						UserInterface.getMainFrame(),
						Messages.getMessage(messageSource, "global.name.exists", new Object[]{templateValue.GetName(), projectName}));
					return true;
				}
			}
		}

		return false;
	}

	@Override
    public String GetReportsSaveFolder() {
        // Global reports use the application's global path for this project; otherwise the stored
        // "ReportsSaveFolder" setting applies, defaulting to the application folder's reports
        // subfolder followed by the project id.
        String result = IsGlobalReports() 
            ? AbstractApplication.GetCurrentInstance().GetGlobalReportsPath(getProjectId())
            : GetProjectStorage().getStringSetting("ReportsSaveFolder", 
                    Application.GetApplicationFolder() + File.separator + "reports"
                    + File.separator + getProjectId());
        return result;
    }
	
	public void ResetBestPositionCache() {
		bestPosByKey = null;
	}
	
	/**
	 * Reloads the project.
	 */
	@Override
	public void ReloadProject(String projectName) {
		// Reloads by setting the name again through SetProjectName with fixed flags; only the
		// fifth flag is true.
		SetProjectName(projectName, false, false, false, true, false, false, false);
	}
		
	@Override
	public boolean ShowUIExportRankEvolutionDialog(ChartCallback chartCallback) {
		return userInterface.exportRankEvolution(GetProjectStorage(), chartCallback);
	}
	
	/**
	 * Finds the domain by its key, then scans that domain's pages for an exact, case-sensitive
	 * page match and returns its id. Returns -1 when the domain, its page list or the page is
	 * missing.
	 */
	public int GetDomainPage(final String domRec, final String page, final ProgressFilter filter) {
		int result = -1;
		DomainsResultSet domains = GetStorage().getDomains(filter);
		DomainPageResultSet pages = GetStorage().getDomainPages(filter);
		DomainValue domainRecord = (DomainValue) domains.GetValue(domRec);
		if(domainRecord == null) return result;
		Integer domKey = IntegerUtils.toInteger(domainRecord.GetId());
		Collection rows = pages.GetSecondaryKeys(domKey);
		if(rows == null) return result;
		for (Object element : rows) {
			Integer pageKey = (Integer)element;
			DomainPage pageRecord = (DomainPage) pages.GetValue(domKey, pageKey);
			if(pageRecord.GetPage().equals(page)) {
				result = pageRecord.GetId();
				break;
			}
		}
		return result;
	}

	public DomainValue GetDomainValueForPage(final int pageId, final ProgressFilter filter) {
		return GetDomainValueForPage(IntegerUtils.toInteger(pageId), filter);
	}
	
	/**
	 * Same page-to-domain lookup as the rank getters; null when the page id is unknown.
	 */
	public DomainValue GetDomainValueForPage(final Integer pageId, final ProgressFilter filter) {
		DomainValue domainValue = null;
		DomainPage pageValue = GetStorage().getDomainPages(filter).GetPageForId(pageId);
		if (pageValue != null) {
			domainValue = GetStorage().getDomains(filter).GetDomainForId(IntegerUtils.toInteger(pageValue.GetDomainId()));
		}
		return domainValue;
	}

	public DomainPage GetDomainPage(final ProgressFilter filter, final Integer pageId) {
		return GetStorage().getDomainPages(filter).GetPageForId(pageId);
	}
	
	/**
	 * Flattens the two-level page set into one list of page values. Returns null rather than an
	 * empty list when no pages exist.
	 */
	public Collection GetDomainPages(final ProgressFilter filter) {
		DomainPageResultSet rs = GetStorage().getDomainPages(filter);
		ArrayList result = null;
		for (Object firstKey : rs.GetKeys()) {
			Collection secondColl = rs.GetValues((Integer) firstKey);
			if (secondColl == null) continue;
			for (Object secondKey : secondColl) {
				if (result == null) result = new ArrayList();
				result.add(secondKey);
			}
		}
		return result;
	}
	
	/**
	 * Nothing is run when the storage returns no update for the notes.
	 */
	public void UpdateNotesTable(final AbstractList userNotes) {
		StorageUpdate notesUpdate = GetStorage().updateNotesAdapter(userNotes);
		if (notesUpdate == null) return;
		runNotesUpdate(notesUpdate);
	}
	
	/**
	 * Strips leading slashes only from strings longer than one character, so "/" is checked as it
	 * is, while "//index.html" is checked as "index.html" and "///" as the empty string. It uses
	 * the current project's alias list when one exists and the storage defaults otherwise.
	 */
	public static boolean IsIndexAlias(String url) {
		if ((url == null) || (url.length() == 0)) return false;
		if (url.length() > 1) {
			char chr = url.charAt(0);
			// strip the leading slashes
			while ((chr == '/') && (url.length() > 0)) {
				url = url.substring(1);
				chr = url.length() > 0 ? url.charAt(0) : ' ';
			}
		}
		if (instance != null) {
			return ((Project) instance).GetStorage().getIndexAliases().contains(url);
		} else {
			return ProjectStorage.getDefaultIndexAliases().contains(url);
		}
	}
	
	public UserNotesComparator GetUserNotesDefaultComparator() {
		if (notesComparator == null) notesComparator = new UserNotesComparator();
		return notesComparator;
	}

	/**
	 * The single reader gets the new id, is run, and its note is read back right after runTask
	 * returns.
	 */
	public NoteRecord GetNoteRecord(int linkId) {
		if(noteRecordTask == null) {
			noteRecordTask = new NoteRecordReader();
		}
		noteRecordTask.setNoteId(linkId);
		runTask(noteRecordTask);
		return noteRecordTask.getNote();
	}
	
	public ArrayList GetUserNotesFor(int archiveId) {
		if (userNotesTask == null) {
			userNotesTask = new NoteRecordsReader();
		}
		// Key built from the archive id alone.
		userNotesTask.setKey(SchemaScripts.getNotesKey(archiveId));
		runTask(userNotesTask);
		return userNotesTask.getNoteRecords();		
	}
	
	public ArrayList GetUserNotesFor(int domainId, int pageId, int yearStart, int yearEnd) {
		if (userNotesTask == null) {
			userNotesTask = new NoteRecordsReader();
		}
		// Key is a range over domain, page and start and end years, passed in the order domain,
		// yearStart, pageId, yearEnd.
		userNotesTask.setKey(SchemaScripts.getNotesKeyRange(domainId, yearStart, pageId, yearEnd));
		runTask(userNotesTask);
		return userNotesTask.getNoteRecords();		
	}
	
	/**
	 * Static variant that reads every note over the given connection with a new reader instead of
	 * the shared task; a null connection gives null.
	 */
	public static ArrayList GetAllUserNotes(DatabaseConnection rs) {
		if (rs == null) return null;
		AllNotesReader reader = new AllNotesReader();
		Project2.readWith(rs, reader);
		return reader.getNotes();		
	}
	
	public ArrayList GetAllUserNotes() {
		if (userNotesTask == null) {
			userNotesTask = new NoteRecordsReader();
		}
		// Reuses the shared task with the all-notes script in place of a key.
		userNotesTask.setKey(SchemaScripts.getAllNotesScript());
		runTask(userNotesTask);
		return userNotesTask.getNoteRecords();		
	}
	
	/**
	 * Pairs fetched rank data with the storage entry it belongs to.
	 */
	static class RankEntry {
		protected RankData rankData;
		protected ProjectStorage.DayKeyUrl storageEntry;
		
		RankEntry(RankData data, ProjectStorage.DayKeyUrl entry) {
			this.rankData = data;
			this.storageEntry = entry;
		}
	}
	
	/**
	 * Task that fetches matched URLs for one URL id through the storage, passing itself as the
	 * task.
	 */
	private class MatchedURLReader extends ProjectTask {
		
		private int urlId;
		private MatchedURLResultSet matchedURLs;

		/**
		 * Clearing the previous result means getMatchedURLs gives null until read runs for the new
		 * id.
		 */
		public void setUrlId(int urlId) {
			this.urlId = urlId;
			this.matchedURLs = null;
		}
		
		public MatchedURLResultSet getMatchedURLs() {
			return matchedURLs;
		}
		
		@Override
		public void read() throws SQLite.Exception {
			matchedURLs = GetStorage().getMatchedURLs(urlId, this);
		}

		@Override
		public String getReaderName() {
			return "ProjectURLReader";
		}
		
	}
	
	/**
	 * Static reader that runs the all-notes script into a plain ResultSet and converts the rows
	 * into the notes list.
	 */
	private static class AllNotesReader extends ProjectTask {
		private ArrayList notes;
		
		@Override
		public void read() throws SQLite.Exception {
			ResultSet rs = new ResultSet();
			runQuery(SchemaScripts.getAllNotesScript(), rs);
			notes = Project.GetAllUserNotes(rs, this);
		}

		@Override
		public String getReaderName() {
			return "AllNotesReader";
		}
		
		public ArrayList getNotes() {
			return notes;
		}
	}
	
	/**
	 * Search engine and key id pair used as a value key; both ids default to -1 and are public and
	 * mutable.
	 */
	public static class SearchEngineKey {
		
		public int searchEngineId = -1;		
		public int keyId = -1;
		
		public SearchEngineKey (int seID, int keyID) {
			searchEngineId = seID; 
			keyId = keyID;
		}
		
		@Override
		public boolean equals(Object obj) {
			boolean result = false;
			if (!(obj instanceof SearchEngineKey)) return result;
			SearchEngineKey n = (SearchEngineKey)obj;
			result = ((searchEngineId == n.searchEngineId) && (keyId == n.keyId));
			return result;
		}
		
		@Override
		public int hashCode () {
			// Hashes the text from toString, which contains both ids, so equal keys always hash
			// alike.
			return this.toString().hashCode();
		}
		
		@Override
		public String toString () {
			return "[SE " + searchEngineId + "] : [Key " + keyId + "]";
		}
		
	}
	
}
