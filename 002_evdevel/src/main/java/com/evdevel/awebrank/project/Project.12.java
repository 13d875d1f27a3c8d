/*
 * Connects a project's stored data to the desktop UI. Storage results such as domains, queries,
 * matched URLs and notes become sorted page groups, keyword text, colors and note records, and UI
 * requests are forwarded to userInterface. Preference flags are merged into one ChangeType and
 * sent out as a database-changed event. The nested ProjectTask subclasses load data in load() and
 * keep the result. Their setters clear the previous result before the next run, and the reused
 * instance is handed to runReader before its result is read back.
 */
package com.evdevel.awebrank.project;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.FeatureFlags;
import com.evdevel.awebrank.change.ChangeType;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.db.MatchedURLResultSet;
import com.evdevel.awebrank.db.QueryResultSet;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.SchemaScripts;
import com.evdevel.awebrank.host.ProjectHost;
import com.evdevel.awebrank.registration.LicenseEndedDialog;
import com.evdevel.awebrank.reports.ReportContext;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.WebSiteComparator;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.progress.ProgressReport;
import com.evdevel.data.DateEntry;
import com.evdevel.db.ProgressFilter;
import com.evdevel.event.DatabaseChangedEvent;
import com.evdevel.event.EventHandler;
import com.evdevel.keywordanalyzer.Page;
import com.evdevel.keywordanalyzer.PageGroup;
import com.evdevel.project.Project2;
import com.evdevel.project.ProjectTask;
import com.evdevel.reporting.RecipientSource;
import com.evdevel.resultset.ResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.HelpPanel;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Messages;
import com.evdevel.util.SingleBevelBorder;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;

public class Project extends Project2 implements ProjectHost, EventHandler {

//---- FIELDS ------------------
	private ProjectSettings projectSettings;
	private HashMap cachedDomains;
	/**
	 * While true, maybeShowLoadAssistant returns without showing the assistant.
	 */
	private boolean gathering = false;
	private HashMap bestPosByKey;

	/**
	 * Created on the first GetWebSitesComparator call and reused after that, so the domain order
	 * is read from storage once; later progress filters are not applied to the order.
	 */
	private WebSiteComparator reportPanel;
	/**
	 * Target of the help-panel getters and dialogs; of the methods here, only SetUpdateAvailableUI
	 * checks it for null.
	 */
	private UserInterface userInterface;
	/**
	 * Created lazily by GetProjectURLsForMatchedURL and reused for every later lookup.
	 */
	private MatchedURLReader matchedURLReader;

	public static final int SELECTION_SINGLE = 1;
	public static final int MODE_MULTIPLE = 4;
	public static final String SELECTED_URL_ID_KEY = "SelectedURLId";
	public static final int NO_TAB = 0;
	/**
	 * The update-end assistant is shown only while this stays false.
	 */
	private boolean inputPanelsInitialized = false;

   //---- METHODS ---------
	public Object GetFeatureNotAvailableMessage1() {
		// Seven entries: the localized title, a text carrying the license name, two more texts
		// each followed by a link string, and finally the maintenance URL from LicenseEndedDialog.
		return new Object[] {
				Messages.getString(resourceBundle,"feature.notavail.title"),
				Messages.format(resourceBundle, "feature.notavail.text1", FeatureFlags.getLicenseName()),
				Messages.getString(resourceBundle, "feature.notavail.text2"),
				"http://www.vendor.example/upgrade.html",
				Messages.getString(resourceBundle, "feature.notavail.text3"),
				"http://www.vendor.example/feats-list.html",
				LicenseEndedDialog.GetMantenanceURL()
		};
	}

	

	/**
	 * 
	 * @return the julian day of the last entry in the project days list, or today when the project has no days
	 */
	@Override
	public int GetFirstUpdateDay(){
		int updateDay;
		Vector daysVector = GetProjectDays(null, this);
		if (daysVector!=null && daysVector.size()!=0){
			// Index size-1 picks the last entry, so a list of three days yields element 2.
			updateDay = ((DateEntry) daysVector.get(daysVector.size()-1)).getDate().GetJulianDay();
		}
		else{
			updateDay = new JulianDay().GetJulianDay();
		}
		return updateDay;
	}

	/**
	 * @return the julian day of the first entry in the project days list, or -1 when the project has no days
	 */
	private int findFirstUpdateDay(){
		// -1 marks a project with no days; GetLastUpdateDay replaces it with today's julian day.
		int day = -1;
		Vector daysVector = GetProjectDays(null, this);
		if (daysVector!=null && daysVector.size()!=0){
			day = ((DateEntry)daysVector.get(0)).getDate().GetJulianDay();
		}
		return day;
	}

	@Override
	public int GetLastUpdateDay(){
		// Takes the julian day of the first list entry; when there are no days, the -1 sentinel is
		// swapped for the current day.
		int last = findFirstUpdateDay();
		if (last == -1){
			last = new JulianDay().GetJulianDay();
		}
		return last;
	}
    
	/**
	 * Flattens the pages of every domain into one collection. It first gathers the DomainValues in
	 * the result set's key order, then appends each domain's pages in list order. No domains gives
	 * an empty collection.
	 */
	public Collection GetProjectDomainPages(){
		ProjectStorage storage = GetStorage();
		Collection result = new ArrayList(); 
		Collection domains = new ArrayList(); 
        
		// A null progress filter is passed here, unlike GetWebsites.
		DomainsResultSet resultSet = storage.getDomains(null);
		Set keys = resultSet.GetKeys();
		Iterator it = keys.iterator();
        
		while (it.hasNext()) {
			String domain = (String) it.next();
			DomainValue dv = (DomainValue) resultSet.GetValue(domain);
			domains.add(dv);
		}
        
		Iterator iter = domains.iterator();
		while (iter.hasNext()) {
			DomainValue dv = (DomainValue) iter.next();
			ArrayList pages = dv.GetPages();
			for (Iterator iterPage = pages.iterator(); iterPage.hasNext();) {
				DomainPage page = (DomainPage) iterPage.next();
				result.add(page);
			}
		}
		return result;
	}
	
	/**
	 * One reader is reused for every call. setUrlId clears the previous result, so if load does
	 * not finish, this returns null instead of the previous URL's set.
	 */
	public MatchedURLResultSet GetProjectURLsForMatchedURL(int urlID){
		if (matchedURLReader == null){
			matchedURLReader = new MatchedURLReader();			
		}
		matchedURLReader.setUrlId(urlID);
		runReader(matchedURLReader);	
		return matchedURLReader.getMatchedURLs();
	}

    public int GetActiveReportIndex() {
        return reportTabs.getActiveIndex();
    }	

	/**
	 * This and each help-panel getter down to GetViewWebsiteVisibiliy return userInterface's panel
	 * unchanged.
	 */
	public HelpPanel GetAddKeyword() {
		return userInterface.GetAddKeyword();
	}

	public HelpPanel GetAddSearchEngine() {
		return userInterface.GetAddSearchEngine();
	}

	public HelpPanel GetAddWebsite() {
		return userInterface.GetAddWebsite();
	}

	public HelpPanel GetFilters() {
		return userInterface.GetFilters();
	}

	public HelpPanel GetGenerateMultiReports() {
		return userInterface.GetGenerateMultiReports();
	}

	public HelpPanel GetHelp() {
		return userInterface.GetHelp();
	}

	public HelpPanel GetImportFromWPG() {
		return userInterface.GetImportFromWPG();
	}

	public HelpPanel GetImportKeywordsFromGoogle() {
		return userInterface.GetImportKeywordsFromGoogle();
	}

	public HelpPanel GetNewReport() {
		return userInterface.GetNewReport();
	}

	public HelpPanel GetNewScheduler() {
		return userInterface.GetNewScheduler();
	}

	public HelpPanel GetProjectManager() {
		return userInterface.GetProjectManager();
	}

	public HelpPanel GetProjectSettings() {
		return userInterface.GetProjectSettings();
	}

	public HelpPanel GetSubmitToSearchEngines() {
		return userInterface.GetSubmitToSearchEngines();
	}

	public HelpPanel GetUpdateMultiProject() {
		return userInterface.GetUpdateMultiProject();
	}

	public HelpPanel GetUpdateProject() {
		return userInterface.GetUpdateProject();
	}

	public HelpPanel GetViewKeywordEvolution() {
		return userInterface.GetViewKeywordEvolution();
	}

	public HelpPanel GetViewKeywordOverview() {
		return userInterface.GetViewKeywordOverview();
	}

	public HelpPanel GetViewKeywordRank() {
		return userInterface.GetViewKeywordRank();
	}

	public HelpPanel GetViewSearchEngineEvolution() {
		return userInterface.GetViewSearchEngineEvolution();
	}

	public HelpPanel GetViewSearchEngineOverview() {
		return userInterface.GetViewSearchEngineOverview();
	}

	public HelpPanel GetViewSearchEngineRank() {
		return userInterface.GetViewSearchEngineRank();
	}

	public HelpPanel GetViewWebsiteRankingEvolution() {
		return userInterface.GetViewWebsiteRankingEvolution();
	}

	public HelpPanel GetViewWebsiteRankingOverview() {
		return userInterface.GetViewWebsiteRankingOverview();
	}

	public HelpPanel GetViewWebsiteRankings() {
		return userInterface.GetViewWebsiteRankings();
	}

	public HelpPanel GetViewWebsiteVisibiliy() {
		return userInterface.GetViewWebsiteVisibiliy();
	}

	/**
	 *  Shows the assistant at the end of an update, if the user setting allows it
	 */
	private void maybeShowUpdateEndAssistant() {
		// Without a UI or in silent mode, nothing is shown at all.
		if (!Application.ShowUI() ||  this.silent ){
			return;
		}
		if (!this.inputPanelsInitialized){
			// The setting is read with true as its second argument.
			if(!Application.GetStorage().getBooleanSetting("ShowAssistantOnUpdateEnd", true)){
			    return;
			}
			userInterface.ShowAssistant();
		}
	}

	private void maybeShowLoadAssistant() {	
		// The one-shot flag is checked before the UI, silent and gathering tests, so it is used up
		// even by a load that would not have shown the assistant anyway.
		if (skipNextLoadAssistant){
			skipNextLoadAssistant = false;   // consume this flag
			return;
		}
		if (!Application.ShowUI() || this.silent || this.gathering){
			return;
		}
		else{
		    if(!Application.GetStorage().getBooleanSetting("ShowAssistantOnProjectLoad", true)){
		        return;
		    }
			userInterface.ShowAssistant();
		}
	}

	@Override
	public JButton GetContextHelpButton() {
		return userInterface.GetContextHelpButton();
	}

	@Override
	public ArrayList GetReportTemplates() {
		return loadReportTemplates(Application.GetApplicationStorage(), this);
	}

    public boolean IsQueryDelimiter(Query keyword) {
    		return keyword.IsDelimiter();
    }
   	
    @Override
    public PageGroup[] GetWebsites(ProgressFilter progressFilter) {
		// Copies the domain values into a new list, so a null values collection gives an empty
		// array. It sorts that list with the cached comparator, then sorts each domain's page list
		// with the same comparator. Array index i matches the i-th domain in sorted order.
		ProjectStorage storage = GetStorage();
		DomainsResultSet resultSet = storage.getDomains(progressFilter);
		Collection values = resultSet.GetValues();
		ArrayList result = (values != null)? new ArrayList(values): new ArrayList();
		Comparator comparator = GetWebSitesComparator(progressFilter);
		Collections.sort(result, comparator);
		
		int noDomains = result.size();
		PageGroup pageGroups[] = new PageGroup[noDomains];
		for (int i = 0; i < noDomains; i++) {
			DomainValue domainValue = (DomainValue) result.get(i);
			ArrayList pages = domainValue.GetPages();
			Collections.sort(pages, comparator);
			ArrayList awtPagesList = new ArrayList();
			for (int j = 0, noPages = pages.size(); j < noPages; j++) {
				DomainPage domainPage = (DomainPage) pages.get(j);
				String pagePath = domainPage.GetPage();
				// Strips a single leading slash: "/index.html" becomes "index.html", and "//a"
				// becomes "/a".
				if(pagePath.startsWith("/")) {
					pagePath = pagePath.substring(1);
				}
				awtPagesList.add(new Page(pagePath, domainPage.GetId()));
			}
			pageGroups[i] = new PageGroup(domainValue.GetDomain(), domainValue.GetId(), awtPagesList, domainValue.GetColor());
		}

        return pageGroups;
	}

	@Override
	public Color ProjectContainsKeyword(String keywordString, ProgressFilter progressFilter) {
		Query keyword = null;
		Color color = null;
		// Loads the whole filtered query set on every call. The result is null when the keyword is
		// not in that set or when it has no color.
		keyword = GetStorage().loadQueries(progressFilter).GetQuery(keywordString);
		if(keyword != null) {
			color = keyword.GetColor();
		}
		return color;
	}

	@Override
	public JButton GetEditWebsites() {
		// Builds a new button on each call, with its icon loaded through the system class loader.
		// A click calls ShowProjectSettings with 2.
		URL iconUrl = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/pick.png");
		ImageIcon icon = new ImageIcon(iconUrl);  
		JButton result = new JButton(icon);
		result.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(),BorderFactory.createEmptyBorder(0,2,0,2)));
		result.setMargin(AbstractUserInterface.getDefaultInsets());
		result.setFocusable(false);
		result.setToolTipText(Messages.getString(resourceBundle,"prj.editurls"));
		result.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
                    userInterface.ShowProjectSettings(2);
				}
			}
		);
		
		return result;
	}

	public void NotifyGlobalPrefsChanged(boolean update, boolean multiProject, boolean multiKeyword, boolean multiChar, boolean multiByte) {
		// The first true flag creates the ChangeType and each later true flag is added to it. For
		// example, multiProject and multiByte both true gives a ChangeType built with
		// MULTI_PROJECT, followed by addChange(MULTI_BYTE).
		ChangeType type = null; 
		if (update) {
			type = new ChangeType(ChangeType.UPDATE);
		}
		if (multiProject) {
			if (type == null)
				type = new ChangeType(ChangeType.MULTI_PROJECT);
			else
				type.addChange(ChangeType.MULTI_PROJECT);
		}
		if (multiKeyword) {
			if (type == null)
				type = new ChangeType(ChangeType.MULTI_KEYWORD);
			else
				type.addChange(ChangeType.MULTI_KEYWORD);
		}
		if (multiChar) {
			if (type == null)
				type = new ChangeType(ChangeType.MULTI_CHAR);
			else
				type.addChange(ChangeType.MULTI_CHAR);
		}
		if (multiByte) {
			if (type == null)
				type = new ChangeType(ChangeType.MULTI_BYTE);
			else
				type.addChange(ChangeType.MULTI_BYTE);
		}

		// When every flag is false, no event is fired.
		if (type != null)
			fireDatabaseChanged(new DatabaseChangedEvent(projectSettings.getDatabase(), type));
	}

	public Comparator GetWebSitesComparator(ProgressFilter progressFilter){
		// Only the first call's filter decides the domain order; later filters are ignored.
		if( reportPanel == null ) {
			reportPanel = new WebSiteComparator(GetStorage().getDomainOrder(progressFilter));
		}
	    
		return reportPanel;
	}

	@Override
	public Action GetAddKeywordAction(String word){
		// Delegates to the KeywordInputPanel instance kept for this project.
		return KeywordInputPanel.getInstance(this).createAddAction(word);
	}

	@Override
	public String GetKeywordsSeparatedByNewLine() {
		QueryResultSet resultSet = GetStorage().loadQueries(null);
		StringBuffer result = new StringBuffer();
		// Keywords come in the order GetKeysReversed gives, and each one, the last included, is
		// followed by "\n". For example, keys x and y give "x\ny\n". A null key set gives "".
		Set keywords = resultSet.GetKeysReversed();
		if (keywords != null) {
			for (Object keyword : keywords ){
				result.append((String)keyword).append("\n");
			}
		}
		return result.toString();
	}

	@Override
	public String GetCSVSeparator(){
		return ReportUtils.getCsvSeparator();
	}

	@Override
	public RecipientSource BuildReportTemplate(int id, String name, boolean isDefault, String classname) {
	    return new ReportContext(id,name,isDefault,classname);
	}

	@Override
	public void DisplayKeywordAnalysisOptions() {
		userInterface.DisplayNewPreferences(7);
	}

	public void DisplayPerformanceOptions() {
		userInterface.DisplayNewPreferences(4);
	}

	@Override
	public boolean HasEnterpriseLicense(boolean showMessage) {
		// The message appears only for a non-enterprise license when the UI is shown and
		// showMessage is true. The return value does not depend on showMessage.
		if(!FeatureFlags.isEnterprise() && AbstractApplication.ShowUI() && showMessage) {
			UserInterface.DisplayFeatureNotAvailableMessage();
		}       
		return FeatureFlags.isEnterprise();
	}


	@Override
	public void ShowManageProxies() {
		userInterface.ShowProxyManager();
	}
    
	@Override
	public boolean CanUseMultipleProxies() {
		return FeatureFlags.isEnterprise();
	}

	public void ShowProgress() {
	    // The per-project ProgressReport is added to the UI first, and then its refresh is started
	    // if it is not already running.
	    ProgressReport progressReport = ProgressReport.getInstance(this);		
		userInterface.AddReportToUI(progressReport);
		progressReport.ensureRefreshRunning();
	}

	@Override
	public void SetUpdateAvailableUI(String version, boolean restartRequired) {
		// Does nothing until userInterface is set.
		if (userInterface != null) {
			userInterface.SetUpdateAvailableUI(version, restartRequired);
		}
		
	}

	/**
	 * Warns the user when an update or a backup restore is running
	 * @return true if the project cannot be changed right now
	 */
	public boolean IsReadOnly(Component component) {
		boolean updateRunning = GetUpdateIsRunning();
		boolean restoreRunning = isBackupRestoreRunning();
		// The update check comes first. If both are running, only the update warning is shown, but
		// true is returned either way. showMessageDialog blocks until the user dismisses it.
		if (updateRunning) {
			JOptionPane.showMessageDialog(component, Messages.getString(resourceBundle, "update.is.running.this.warning"),
					Messages.getString(resourceBundle, "warning"), JOptionPane.WARNING_MESSAGE);
		} else if (restoreRunning) {
			JOptionPane.showMessageDialog(component, Messages.getString(resourceBundle, "backup.restore.is.running.warning"),
					Messages.getString(resourceBundle, "warning"), JOptionPane.WARNING_MESSAGE);
		}
		return updateRunning || restoreRunning;
	}


	//---- USERNOTES -----------------------------------------------------------------------------

	/**
	 * Reader used to load all the user notes from a project storage 
	 */
	private static class AllNotesReader extends ProjectTask{
		/**
		 * Stays null until load has run.
		 */
		private ArrayList notes;

		@Override
		public void load() throws SQLite.Exception{
			ResultSet rs = new ResultSet();		
			// Rows from the all-notes query are turned into note objects by the static
			// GetAllUserNotes, with this task passed along.
			executeQuery(SchemaScripts.getAllNotesQuery(), rs);
			this.notes = Project.GetAllUserNotes(rs,this);
		}

		@Override
		public String getReaderName() {
			return "AllNotesReader";
		}
			
		public ArrayList getNotes(){
			return this.notes;
		}
	}

	/**
	 * A non-static inner class, so load can reach the enclosing project's GetStorage.
	 */
	private class MatchedURLReader extends ProjectTask{
		private int urlId;	
		private MatchedURLResultSet matchedURLs;

		public void setUrlId(int urlId) {
			this.urlId = urlId;
			this.matchedURLs = null;
		}

		public MatchedURLResultSet getMatchedURLs(){
			return this.matchedURLs;
		}

		@Override
		public void load() throws SQLite.Exception{
			// Replaces the result that setUrlId cleared; the task itself is passed to storage.
			matchedURLs = GetStorage().getMatchedURLs(urlId,this);
		}	

		@Override
		public String getReaderName() {
			return "ProjectURLReader";
		}				
	}

	/* Loads the note records returned by a query from storage */
	private class NoteRecordsReader extends ProjectTask{

		/**
		 * Holds records from the last run; setKey resets it, because parseNoteRecords appends to
		 * an existing list and would otherwise pile up rows across runs.
		 */
		private ArrayList noteRecords;
		/**
		 * The SQL text that load runs as it stands through executeQuery.
		 */
		private String key;

		NoteRecordsReader() {}

		public void setKey(String key) {
			this.key = key;
			this.noteRecords = null;
		}

		@Override
		public void load() throws SQLite.Exception {
			ResultSet rs = new ResultSet();
			executeQuery(key, rs);
			parseNoteRecords(rs);
		}

		/**
		 * Parse the result set loaded from storage
		 */
		private void parseNoteRecords(ResultSet rs) {
			// A null result set leaves noteRecords as it was, which is null after setKey.
			if (rs == null){
				return;
			}
			// rowCount works as a fixed column offset of 0. Each row holds the note id, search
			// engine id, url id, query id, domain id as text, matched URL and matched URL id, in
			// that order.
			int rowCount = 0;
			int seid = 0;
			int urlid = 0;
			int queryId = 0;
			int matchedURLId = 0;
			String domain = "";
			String matchedURL = "";
			int divId = 2;
			Query query = null;
			DomainValue domainValue = null;
			if (this.noteRecords == null){
				this.noteRecords = new ArrayList();
			}
			NoteRecord record = null;
			
			for (int i=0; i < rs.GetRowCount(); i++){
				String[] resultRow = (String[]) rs.GetRows().get(i);			
				// Integer.parseInt throws NumberFormatException on a non-numeric cell, and the
				// remaining rows are then skipped.
				int id_ = Integer.parseInt(resultRow[rowCount], 10);
				seid = Integer.parseInt(resultRow[rowCount+1], 10);
				urlid = Integer.parseInt(resultRow[rowCount+2], 10);
				queryId = Integer.parseInt(resultRow[rowCount+3], 10);
				// Query and domain are looked up in storage once per row, passing this task.
				query = GetStorage().getQuery(this, queryId);
				domain = resultRow[rowCount+4];
				domainValue = GetDomains(this).GetDomainForId(IntegerUtils.parse(domain));
				matchedURL = resultRow[rowCount+5];
				matchedURLId = Integer.parseInt(resultRow[rowCount+6], 10);
				// The query comes before urlid in the argument order. For example, the row
				// ["5","1","3","12","7","/p","9"] gives NoteRecord(5, 1, query 12, 3, domain 7,
				// "/p", 9, 2).
				record = new NoteRecord(id_, seid, query, urlid, domainValue, matchedURL, matchedURLId, divId);
				this.noteRecords.add(record);
			}
		}

			
		@Override
		public String getReaderName() {
			return "NoteRecordsReader";
		}
			
		public ArrayList getNoteRecords(){
			return this.noteRecords;
		}
	}

	private class NoteRecordReader extends ProjectTask{
		
		private int noteId;
		private NoteRecord note;

		NoteRecordReader() {}
		
		/**
		 * Clears the previous note so that an empty result leaves getNote returning null.
		 */
		void setNoteId(int id){
			this.noteId = id;
			this.note = null;
		}
		
		@Override
		public void load() throws SQLite.Exception{
			ResultSet rs = new ResultSet();
			String sql = SchemaScripts.getNoteQuery(noteId);
			executeQuery(sql,rs);
			// No row for the id leaves note null.
			if(rs.GetRows().size() <= 0){
				return;
			}
			int rowCount = 0;
			int seid = 0;
			int urlid = 0;
			int queryId = 0;
			int matchedURLId = 0;
			String domain = "";
			String matchedURL = "";
			int divId = 2;
			Query query = null;
			DomainValue domainValue = null;
			String[] resultRow = (String[]) rs.GetRows().get(0);			
			// This query's rows do not contain the note id, so each column sits one place earlier
			// than in NoteRecordsReader: seid at 0 up to the matched URL id at 5. The id comes
			// from noteId.
			seid = Integer.parseInt(resultRow[rowCount], 10);
			urlid = Integer.parseInt(resultRow[rowCount+1], 10);
			queryId = Integer.parseInt(resultRow[rowCount+2], 10);
			query = GetStorage().getQuery(this, queryId);
			domain = resultRow[rowCount+3];
			domainValue = GetDomains(this).GetDomainForId(IntegerUtils.parse(domain));
			matchedURL = resultRow[rowCount+4];
			matchedURLId = Integer.parseInt(resultRow[rowCount+5], 10);
			note = new NoteRecord(noteId, seid, query, urlid, domainValue,matchedURL,matchedURLId,divId);
		}
		
		@Override
		public String getReaderName(){
			return "NoteRecordReader";
		}
		
		public NoteRecord getNote(){
			return this.note;
		}
		
	}
	
	/**
	 * Value key made of a search engine id and a key id; the -1 defaults are always overwritten by
	 * the only constructor.
	 */
	public static class SearchEngineKey
	{
		public int searchEngineId = -1;
		public int keyId = -1;
	
		public SearchEngineKey(int seid,int kid) {
			searchEngineId = seid;
			keyId = kid;
		}
		@Override
		public boolean equals(Object obj) {
			if ( !(obj instanceof SearchEngineKey) )
				return false;
		
			SearchEngineKey o = (SearchEngineKey)obj;
			// Two keys are equal exactly when both ids match.
			return ( searchEngineId == o.searchEngineId && keyId == o.keyId );
		}
		@Override
		public int hashCode() {
			// The hash is taken from toString, which uses only the two ids, so equal keys always
			// hash the same. (3,7) hashes the string "[SE 3] : [Key 7]".
			return toString().hashCode();
		}
		@Override
		public String toString() {
			return "[SE " + searchEngineId + "] : [Key " + keyId + "]";
		}
	}
	
	/* Pairs rank data with the storage entry it belongs to */
	static class RankEntry {
		protected RankData rankData;
	
		protected ProjectStorage.DayKeyUrl storageEntry;
	
		 /**
		  * Stores both references as given; the fields are protected and can be reached from this
		  * package.
		  */
		 RankEntry(RankData rankData, ProjectStorage.DayKeyUrl entry) {
			this.rankData = rankData;
			this.storageEntry = entry;
		}
	}
	
}
