/*
 * Reads annotation rows from the project database into NoteRecord lists and builds top-sites
 * report cells with URLs, rank values and match colouring. It also runs the project-wide actions:
 * delete, reset, rename and the removal of day and month ranges. The projectSettings and storage
 * fields hold the open project databases. Delete and rename close and release both before touching
 * the project's files, and reopen them if the file operation fails, so the object stays usable.
 * Every note reader resolves query and domain ids against the full query and domain tables, which
 * it loads again on each call.
 */
package com.evdevel.awebrank.project;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.data.DataRemovalListener;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.db.MatchedURLResultSet;
import com.evdevel.awebrank.db.QueryResultSet;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.SEKeywordURLResultSet;
import com.evdevel.awebrank.db.SchemaScripts;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.WebSiteComparator;
import com.evdevel.awebrank.ui.reports.topsites.CellData;
import com.evdevel.awrserver.db.DeleteProjectStatus;
import com.evdevel.awrserver.db.ProjectOperationFailed;
import com.evdevel.awrserver.db.RenameProjectStatus;
import com.evdevel.db.DatabaseAdapter;
import com.evdevel.db.ProgressFilter;
import com.evdevel.event.ProjectEventListener;
import com.evdevel.project.Project2;
import com.evdevel.project.ProjectAdapter;
import com.evdevel.project.ProjectInformation;
import com.evdevel.project.ProjectTask;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.PleaseWait;
import com.evdevel.ui.util.IntHashSet;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Messages;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class Project extends Project2 implements DataRemovalListener, ProjectEventListener {
	public static final int DataVersion = 3;
	
	/**
	 * Settings store for the open project; closed before delete or rename and reloaded by
	 * projectName when either fails.
	 */
	private ProjectStorage2 projectSettings;
	/**
	 * Rank storage for the open project; released before file operations and, on failure, replaced
	 * by a freshly opened store that is reattached to this project.
	 */
	private ProjectStorage storage;
	private int updateMode = 0;
	/**
	 * When null, DeleteProject skips the new-project wizard and the quit step, and ResetProject
	 * skips its in-use message.
	 */
	private UserInterface userInterface;
	private boolean notifyPending;
	private HashMap bestPosByKey;
	public static final String PAGE_RANK_KEY = "GetPageRank";
	public static final String getAlexaRankKey = "GetAlexaRank";
	private WebSiteComparator reportPanel;
	
	/**
	 * Pairs a rank value with the storage entry (day, key, URL) it belongs to.
	 */
	static class RankEntry {
		protected RankData rankData;
		protected ProjectStorage.DayKeyUrl storageEntry;
		RankEntry(RankData pRankData, ProjectStorage.DayKeyUrl pStorageEntry) {
			rankData = pRankData;
			storageEntry = pStorageEntry;
		}			
	}
	
	/**
	 * Task whose read() loads the matched URLs for urlId through this project's storage, passing
	 * itself as the task.
	 */
	private class MatchedURLReader extends ProjectTask {
		
		private int urlId;
		
		private MatchedURLResultSet matchedURLs;
		
		public void setUrlId(int urlId) {
			this.urlId = urlId;
			// Clears the previous result so getMatchedURLs returns null until read() runs again
			// for the new id.
			matchedURLs = null;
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
	 * Value key for a search engine and keyword pair; -1 in either field means the id was not set.
	 */
	public static class SearchEngineKey {
		public int searchEngineId = -1;
		public int keyId = -1;
	
		public SearchEngineKey (int pSearchEngineId, int pKeyId) {
			searchEngineId = pSearchEngineId;
			keyId = pKeyId;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof SearchEngineKey))
				return false;
			SearchEngineKey otherObj = (SearchEngineKey)obj;
			return searchEngineId == otherObj.searchEngineId && keyId == otherObj.keyId;
		}

		/**
		 * Hashes the text form, which holds both ids, so keys that are equal hash alike; for
		 * example (3, 7) hashes "[SE 3] : [Key 7]".
		 */
		@Override
		public int hashCode() {
			return toString().hashCode();
		}

		@Override
		public String toString() {
			return "[SE " + searchEngineId + "]" + " : [Key " + keyId + "]"; 
		}
	}
	

	/**
	 * Converts rows of at least seven string columns (note id, page, type, query id, domain id,
	 * text, day) into NoteRecords. Returns null for null arguments or when the query or domain
	 * tables fail to load; zero rows give an empty list. A non-numeric id column makes
	 * Integer.parseInt throw NumberFormatException out of the method.
	 */
	public static ArrayList GetAllUserNotes(ResultSet changedKeysSet, ProgressFilter progressFilter) {
		if(changedKeysSet == null || progressFilter == null) {
			return null;
		}
		ArrayList notes = new ArrayList();
		
		QueryResultSet queries = new QueryResultSet();
		DomainsResultSet domains = new DomainsResultSet();
		
		try {
			ProjectStorage.loadQueryResults(progressFilter, queries);
			ProjectStorage.loadDomains(progressFilter, domains);
		} catch (SQLite.Exception e1) {
			AbstractApplication.log(Level.INFO, "Failed to get queries");
			return null;
		}
		
		String[] temp;
		for (int i = 0; i < changedKeysSet.GetRowCount(); i++) {
			temp = (String[])changedKeysSet.GetRows().get(i);
			int id = Integer.parseInt(temp[0], 10);
			int page = Integer.parseInt(temp[1], 10);
			int type = Integer.parseInt(temp[2], 10);
			// A query id missing from the loaded table simply yields whatever GetQuery returns;
			// the row is still kept.
			Query query = queries.GetQuery(Integer.parseInt(temp[3], 10));
			DomainValue domain = domains.GetDomainForId(IntegerUtils.parseId(temp[4]));
			String text = temp[5];
			int day = Integer.parseInt(temp[6], 10);
			notes.add(new NoteRecord(id, page, query, type, domain, text, day, 2));
			
		}
		
		return notes;
	}
	
	/**
	 * Runs the visibility-notes query for the given keys and converts rows in the same column
	 * layout. Unlike the other readers it returns null not only for bad input or a load failure
	 * but also when the query yields no rows, because the list is only created at the first row.
	 */
	public ArrayList GetVisibilityNotes(ProgressFilter progressFilter, Collection keys) {
		if(progressFilter == null || keys == null || keys.size() == 0) {
			return null;
		}
		
		ArrayList notes = null;
		ResultSet notesSet = new ResultSet();
		QueryResultSet queries = new QueryResultSet();
		DomainsResultSet domains = new DomainsResultSet();
		
		String[] temp;
		
		try {
			progressFilter.executeQuery(SchemaScripts.visibilityNotesQuery(keys),
					notesSet);
			
			ProjectStorage.loadQueryResults(progressFilter, queries);
			ProjectStorage.loadDomains(progressFilter, domains);
		} catch (SQLite.Exception e1) {
			AbstractApplication.log(Level.INFO, "Failed to get Visibility Notes " + e1.getMessage() + " for project " + GetProjectName(), e1);
			return null;
		}
		
		for (int i = 0; i < notesSet.GetRowCount(); i++) {
			temp = (String[])notesSet.GetRows().get(i);
			int id = Integer.parseInt(temp[0], 10);
			int page = Integer.parseInt(temp[1], 10);
			int type = Integer.parseInt(temp[2], 10);
			Query query = queries.GetQuery(Integer.parseInt(temp[3], 10));
			DomainValue domain = domains.GetDomainForId(IntegerUtils.parseId(temp[4]));
			String text = temp[5];
			int day = Integer.parseInt(temp[6], 10);

			NoteRecord note = new NoteRecord(id, page, query, type, domain, text, day, 2);
			if(notes == null) {
				notes = new ArrayList();
			}
			notes.add(note);
		}

		return notes;
	}
	

	
	/**
	 * Loads the notes selected by day and tempDay. On a database failure it logs and returns the
	 * empty list, so a caller sees the same result as for a day with no notes.
	 */
	public ArrayList GetCurrentRankNotes(ProgressFilter progressFilter, int day, int tempDay) {
		ResultSet notesSet = new ResultSet();
		ArrayList notes = new ArrayList();
		
		QueryResultSet queries = new QueryResultSet();
		DomainsResultSet domains = new DomainsResultSet();
		
		String[] temp;
		
		try {
			progressFilter.executeQuery(SchemaScripts.currentRankNotesQuery(day, tempDay),
					notesSet);
			
			ProjectStorage.loadQueryResults(progressFilter, queries);
			ProjectStorage.loadDomains(progressFilter, domains);
		} catch (SQLite.Exception e1) {
			AbstractApplication.log(Level.INFO, "Failed to get Current Rank Notes " + e1.getMessage() + " for project " + GetProjectName(), e1);
			return notes;
		}
		
		for (int i = 0; i < notesSet.GetRowCount(); i++) {
			temp = (String[])notesSet.GetRows().get(i);
			int id = Integer.parseInt(temp[0], 10);
			int page = Integer.parseInt(temp[1], 10);
			int type = Integer.parseInt(temp[2], 10);
			Query query = queries.GetQuery(Integer.parseInt(temp[3], 10));
			DomainValue domain = domains.GetDomainForId(IntegerUtils.parseId(temp[4]));
			String text = temp[5];
			// The seventh column becomes the note's day, which may differ from the day used to
			// select rows.
			int noteDay = Integer.parseInt(temp[6], 10);
			notes.add(new NoteRecord(id, page, query, type, domain, text, noteDay, 2));
		}
		return notes;
	}
	
	/**
	 * Same layout and failure handling as GetCurrentRankNotes, with rows chosen by day and the
	 * given keyword rows. The seventh column is read as skey and goes into the slot the other
	 * readers fill with a day.
	 */
	public ArrayList GetKeywordRankNotes(ProgressFilter progressFilter, int day, ArrayList rows) {
		ResultSet notesSet = new ResultSet();
		ArrayList notes = new ArrayList();
		
		QueryResultSet queries = new QueryResultSet();
		DomainsResultSet domains = new DomainsResultSet();
		String[] temp;
		
		String sql = SchemaScripts.keywordRankNotesQuery(day, rows);
		try {
			progressFilter.executeQuery(sql, notesSet);
			
			ProjectStorage.loadQueryResults(progressFilter, queries);
			ProjectStorage.loadDomains(progressFilter, domains);
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Failed to get Keyword Rank Notes " + e.getMessage() + " for project " + GetProjectName(), e);
			return notes;
		}
		
		for (int i = 0; i < notesSet.GetRowCount(); i++) {
			temp = (String[])notesSet.GetRows().get(i);
			int id = Integer.parseInt(temp[0], 10);
			int page = Integer.parseInt(temp[1], 10);
			int type = Integer.parseInt(temp[2], 10);
			Query query = queries.GetQuery(Integer.parseInt(temp[3], 10));
			DomainValue domain = domains.GetDomainForId(IntegerUtils.parseId(temp[4]));
			String text = temp[5];
			int skey = Integer.parseInt(temp[6], 10);
			notes.add(new NoteRecord(id, page, query, type, domain, text, skey, 2));
		}
		return notes;
	}
	
	/**
	 * Search-engine variant of GetKeywordRankNotes; the seventh column, hkey, fills the same slot.
	 */
	public ArrayList GetSERankNotes(ProgressFilter progressFilter, int day, ArrayList rows) {
		ResultSet notesSet = new ResultSet();
		ArrayList notes = new ArrayList();
		
		QueryResultSet queries = new QueryResultSet();
		DomainsResultSet domains = new DomainsResultSet();
		
		String[] temp;
		
		String sql = SchemaScripts.seRankNotesQuery(day, rows);
		try {
			progressFilter.executeQuery(sql, notesSet);
			
			ProjectStorage.loadQueryResults(progressFilter, queries);
			ProjectStorage.loadDomains(progressFilter, domains);
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Failed to get SE Rank Notes " + e.getMessage() + " for project " + GetProjectName(), e);
			return notes;
		}
		
		for (int i = 0; i < notesSet.GetRowCount(); i++) {
			temp = (String[])notesSet.GetRows().get(i);
			int id = Integer.parseInt(temp[0], 10);
			int page = Integer.parseInt(temp[1], 10);
			int type = Integer.parseInt(temp[2], 10);
			Query query = queries.GetQuery(Integer.parseInt(temp[3], 10));
			DomainValue domain = domains.GetDomainForId(IntegerUtils.parseId(temp[4]));
			String text = temp[5];
			int hkey = Integer.parseInt(temp[6], 10);
			notes.add(new NoteRecord(id, page, query, type, domain, text, hkey, 2));
		}
		return notes;
	}
	
	/**
	 * Defaults forSelection to false, so cells also get page rank, Alexa rank, colour, display
	 * text and matched pages.
	 */
	public ArrayList GetTopSitesInTime(ProgressFilter progressFilter, int searchEngineId, int keyId, int day) {
		return GetTopSitesInTime(progressFilter, searchEngineId, keyId, day, false);
	}
	
	/**
	 * Builds one CellData per ranked URL for the search engine and keyword on the given day. It
	 * returns an empty list if there are no stored keys or no result rows. Database or
	 * configuration failures are logged, and the cells built so far are returned.
	 */
	public ArrayList GetTopSitesInTime(ProgressFilter progressFilter, int searchEngineId, int keyId, int day, boolean forSelection) {
		ArrayList toreturn = new ArrayList();
		SEKeywordURLResultSet keys = GetStorage().getTopSitesKeys(searchEngineId, keyId, progressFilter);
		Collection c = keys.GetKeys();
		if(c == null || c.size() == 0) {
			return toreturn;
		}
		ResultSet rset = new ResultSet();
		
		try {
			
			ExecuteDateComparisonQuery(progressFilter, rset, SchemaScripts.topSitesInTimeQuery(c, day), day, -1, true);
			int rowCount = rset.GetRowCount();
			if(rowCount == 0) {
				return toreturn;
			}
			
			ArrayList urlIdList = new ArrayList();
			for(int i = 0; i < rowCount; i++){
				
				String[] temp = (String[])rset.GetRows().get(i);
				// Each row holds the URL text in column 0 and its position in column 1.
				String secondString = temp[1];
				int urlID = GetStorage().getURLId(temp[0], keys);
				int pos = Integer.parseInt(secondString);
				// Rows whose URL has no id in keys (-1) are dropped, so the result can have fewer
				// cells than rows.
				if(urlID != -1){
					CellData data = new CellData(pos, null, IntegerUtils.toInteger(urlID));
					urlIdList.add(data.mURLID);
					toreturn.add(data);
				}
			}

			// Fetches the URL strings for all collected ids in one query. If it returns null, the
			// cells keep a null mURL and get no further decoration.
			HashtableResultSet foo = GetStorage().getTopSitesURLs(urlIdList, progressFilter);
			
			IntHashSet urlIds = new IntHashSet();
			
			if(foo != null){
				Iterator it = toreturn.iterator();
				while (it.hasNext()) {
					CellData data = (CellData) it.next();
					data.mURL = (String)foo.GetValue(data.mURLID.toString());
					if(!forSelection) {
						data.SetSelected(false);
						// The boolean picks the rank source: true for page rank, false for Alexa
						// rank.
						data.SetPageRank(GetPageRank(data.mURL, true, progressFilter, null));
						data.SetAlexaPageRank(GetPageRank(data.mURL, false, progressFilter, null));
						urlIds.add(GetURLID(data.mURL, progressFilter));
					}
				}
				// This second pass is needed because the matched URLs are fetched once for the
				// whole set of ids gathered in the first pass, and colour and display text depend
				// on them.
				if(!forSelection) {
					HashtableResultSet matchedURLs = GetStorage().getMatchedURLsForIds(urlIds, progressFilter);
					it = toreturn.iterator();
					while (it.hasNext()) {
						CellData data = (CellData) it.next();
						data.SetURLColor(GetURLColor(data.mURL, matchedURLs, progressFilter));
						data.SetDisplayString(GetURLDisplayString(data.mURL, matchedURLs, progressFilter));
						data.SetMatchedPages(matchedURLs);
					}
				}
			}

		} catch (SQLite.Exception e1) {
			AbstractApplication.log(Level.INFO, "Failed to load top sites in time info ", e1);
		} catch (ConfigurationException e) {
			AbstractApplication.log(Level.INFO, "Failed to load top sites in time info ", e);
		}
		return toreturn;
	}
	
	public boolean DeleteProject() {
		return DeleteProject(true);
	}
	
	/**
	 * Deletes this project's storage after the access-right, busy and (optionally) confirmation
	 * checks, then moves the application to another project or ends it. It returns false whenever
	 * nothing was deleted.
	 */
	public boolean DeleteProject(boolean reconfirm) {
		
		if (!AbstractApplication.HasRight(4)) {
			UserInterface.showAccessDenied();
			return false;
		}
		
		// Refuses while an update runs or the project is in use; no message is shown here.
		if (UpdateIsRunning() || isInUse()) {
			return false;
		}
		
		if(reconfirm) {
			int response = 
				JOptionPane.showConfirmDialog(GetUIFrame(), 
					Messages.getMessage(Application.GetResourceBundle(), "prj.remove", 
							GetProjectName()),
					Messages.getMessage(Application.GetResourceBundle(), "warning"), 
							JOptionPane.OK_CANCEL_OPTION);
			if (response != JOptionPane.OK_OPTION) {
				return false;
			}
		}
		
		// Both stores are closed before deletion so their database files are no longer held open.
		projectSettings.close();		
		storage.release();
		DeleteProjectStatus status = Project2.deleteProjectStorage(GetProjectName(), Application.GetApplicationStorage());
		// Deletion counts as done if either the database or the directory went away; a null status
		// is always an error. For example, database deleted but directory left gives error =
		// false.
		boolean error = status == null || !(status.IsProjectDbDeleted() || status.IsProjectDirDeleted());
		if(error) {
			// Reopens both stores under the unchanged name so this object keeps working after a
			// failed delete.
			try {
				projectSettings.reload(projectName);
			} catch (ConfigurationException e) {
				AbstractApplication.log(Level.SEVERE, Messages.getMessage(Application.GetResourceBundle(), "error.db.cannot.reload"), e);
			}
			try {
				storage = ProjectStorage.open(projectName, false);
				storage.attachProject(this);
			} catch (ConfigurationException e) {
				AbstractApplication.log(Level.SEVERE, Messages.getMessage(Application.GetResourceBundle(), "error.proj.db.cannot.reload"), e);
			}
			return false;
		}else{
			// Clears the stored name of the project record, then drops the project from the
			// application storage's list.
			updateProjectRecord(GetID(), (String)null, Application.GetApplicationStorage());
			Application.GetApplicationStorage().forgetProject(projectId);
			ArrayList list = Application.GetApplicationStorage().getProjectList();
			if (list.size() == 0) {
				if (userInterface != null) {					
					UserInterface.ShowNewProjectStepByStep();
				}
				// The list is read again after the wizard step; only if it is still empty is the
				// error shown and the application quit.
				if (Application.GetApplicationStorage().getProjectList().size() == 0) {
					String msg = Messages.getMessage(Application.GetResourceBundle(), 
							"delete.noproject", status == null ? "remote " + GetProjectName() : status.GetProjectDirectory());
					String caption = Messages.getMessage(
							Application.GetResourceBundle(), "error");

					JOptionPane.showMessageDialog(GetUIFrame(), msg, 
							caption, JOptionPane.ERROR_MESSAGE);
					if (userInterface != null) {
						userInterface.QuitApplication();
					}
				}
			} else {
				// Switches this object to the first remaining project in the list.
				this.SetProjectName((String) list.get(0), true);
			}
		}
		
		return !error;
	}
	
	@Override
	public void RemoveMonthlyData(DatabaseAdapter adapter, final int from, final int to){
		ProjectAdapter adapt = new ProjectAdapter(){

			@Override
			public void runScript() throws SQLite.Exception {
				execute("begin; ");
				execute(SchemaScripts.removeMonthlyDataSql(from, to));
				execute(SchemaScripts.removeMonthlyRangeSql(from, to));
				execute(SchemaScripts.removeMonthlyStatsSql(from, to));
				execute("commit; ");
			}

			@Override
			public String getAdapterName() {
				return "RemoveMonthlyDataAdapter";
			}
				
		};
		
		runAdapter(adapter, null, adapt);		
	}
	
	@Override
	public void DeleteDaysRange(int fromDay, int toDay) {
		ProjectAdapter adapter = 
			GetStorage().removeDaysAdapter(fromDay, toDay);
		runStorageAdapter(adapter);
	}
	
	@Override
	public void RemoveDataSelectedRange(int fromDay, int toDay){
				
		DeleteDaysRange(fromDay,toDay);
		JulianDay today = new JulianDay(Calendar.getInstance().getTime());
		if(toDay >= today.GetJulianDay()){
			ProjectAdapter adapter = 
				GetStorage().deleteTopSitesAdapter();			
			runStorageAdapter(adapter);
		}
		deleteMonthData(fromDay, toDay);
	}
	
	/**
	 * Clears all rank data of the project in a background task while a wait dialog is shown. It
	 * needs both rights 5 and 6, and does nothing while an update runs. If other clients are
	 * connected it stops, showing their details only when a user interface exists.
	 */
	public void ResetProject() {
		if (!AbstractApplication.HasRight(5) ||
				!AbstractApplication.HasRight(6)) {
			UserInterface.showAccessDenied();
			return;
		}
		if(UpdateIsRunning()) {
			return;
		}

		ProjectOperationFailed result = getProjectInUse();
		if (result != null && result.GetConnectedClientCount() > 0) {
			if (userInterface != null) {
				JOptionPane.showMessageDialog(
						UserInterface.getMainFrame(),
						Messages.getMessage(AbstractApplication.GetResourceBundle(), "reset.failed.prj.in.use", 
								result.GetConnectedClientsInfo()),
								Messages.getMessage(AbstractApplication.GetResourceBundle(), "error"), JOptionPane.ERROR_MESSAGE);
			}
			return;
		}
		final PleaseWait waitDialog = new PleaseWait(null, UserInterface.getMainFrame(), 
				Messages.getMessage(com.evdevel.awebrank.Application.GetResourceBundle(), "reg.send.wait"),
				false
		);
		BackgroundTask task = new BackgroundTask(){
			@Override
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				// Resets the full-update flag and saves preferences before the storage reset runs.
				storage.setStorageValue("FullUpdateToday", "0");
				SavePrefs();
				ProjectAdapter adapter = 
					GetStorage().resetProjectAdapter();
				runStorageAdapter(adapter);
				try {
					// Storage is refreshed after the reset adapter so later reads see the cleared
					// database; a configuration failure is only logged.
					GetStorage().refreshStorage();
				} catch (ConfigurationException e) {
					AbstractApplication.log(Level.INFO, "Error reseting project " + getName(), e);
				}
				resetMonthData(true);
				clearSelectedKeys();
				// The dialog is closed through invokeLater because Swing components must be
				// touched on the event dispatch thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						waitDialog.cancel();
					}
				});
				// Reports the interval from Julian day 1 through today as removed, i.e. all
				// history.
				NotifyDateIntervalRemoved(1, new JulianDay(new Date()).GetJulianDay());
			}
		};
		task.start();
		// The task is started before the dialog is shown, and the task closes the dialog when it
		// is done.
		waitDialog.showDirectly();
	}
	
	/**
	 * Renames the project to pName and returns true on success. A name equal to the current one,
	 * ignoring case, is refused. A name already used by another project needs confirmation. On
	 * failure the old name is kept and both stores are reopened.
	 */
	public boolean RenameProject(String pName, boolean useTemplates) {
		if (projectName.equalsIgnoreCase(pName)) {			
			JOptionPane.showMessageDialog(GetUIFrame(), Messages.getMessage(Application.GetResourceBundle(), "identical.names"), Messages.getMessage(Application.GetResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
			return false;
		}
		ArrayList prjs = Application.GetApplicationStorage().getProjectNames(true);
		for (Iterator i = prjs.iterator(); i.hasNext();) {
			String prjName = (String) i.next();
			if (pName.equalsIgnoreCase(prjName)) {
				int response = 
					JOptionPane.showConfirmDialog(
						GetUIFrame(),
						Messages.getMessage(
								Application.GetResourceBundle(),
								"project.dialog.warning.text", pName), 
								Messages.getMessage(
									Application.GetResourceBundle(),
									"warning"),
									JOptionPane.OK_CANCEL_OPTION);
					if (response != JOptionPane.OK_OPTION) {
						return false;
					}
			}
		}
		
		String name = normalizeProjectName(pName);
		if (pName == null || name == null) {
			return false;
		}
		
		// When normalization changes the name, the method calls itself with the normalized name,
		// which runs the same-name and clash checks again on that form.
		if (!name.equalsIgnoreCase(pName)) {
			return RenameProject(name, useTemplates);
		}
		
		ArrayList reportTemplates = null;
		ArrayList exportTemplates = null;
		ArrayList contents = null;
		// With templates, reports, export templates and triggers are read before the files move so
		// storeRankData can write them for the new name. Without templates, the project record is
		// renamed now and set back if the file rename fails.
		if (useTemplates) {
			reportTemplates = GetReportTemplates();
			exportTemplates = GetExportTemplates(Application.GetApplicationStorage(), this);
			contents = GetTriggers();
		} else {
			updateProjectRecord(GetID(), pName, Application.GetApplicationStorage());
		}
		
		// Preferences are saved and both stores closed before the files are renamed.
		SavePrefs();
		projectSettings.close();
		storage.release();
		// Project info is read before the rename so it can be copied under the new name with the
		// same project id.
		ProjectInformation prjInfo = AbstractApplication.GetApplicationStorage().openDatabase((ProgressFilter) null).GetProjectInfo(projectId);
		RenameProjectStatus ren_status = Application.GetApplicationStorage().renameProjectFiles(GetProjectName(), name, useTemplates);

		if(ren_status != null && ren_status.IsSuccess()) {
			if (!useTemplates) {
				ProjectInformation newInfo = new ProjectInformation(name, prjInfo);
				newInfo.SetProjectId(prjInfo.GetProjectId());
				AbstractApplication.GetApplicationStorage().addProjectInfo(newInfo);
			}
			ProjectResultSet projectList = Application.GetStorage().getProjectResults(null, true);
			// At this point pName equals name ignoring case, so the project is switched to the
			// renamed files.
			SetProjectName(pName, true);
			if (useTemplates) {
				storeRankData(pName, projectList, reportTemplates, exportTemplates, contents);
			}
		} else {
			// Puts the project record back to the old name, since it was changed before the file
			// rename.
			if (!useTemplates) {
				updateProjectRecord(GetID(), projectName, Application.GetApplicationStorage());
			}
			// Connected clients give the in-use message; any other non-null status shows its own
			// error text; a null status shows no message.
			String remainingClients = ren_status != null ? ren_status.GetConnectedClientsInfo() : null;
			if (remainingClients != null) {
				JOptionPane.showMessageDialog(GetUIFrame(), 
						Messages.getMessage(Application.GetResourceBundle(), "rename.failed.prj.in.use", GetProjectName(), remainingClients),
						Messages.getMessage(Application.GetResourceBundle(), "error"), JOptionPane.ERROR_MESSAGE);
			} else if (ren_status != null) {
				JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), 
						ren_status.GetErrorMessage(),
						Messages.getMessage(
								AbstractApplication.GetResourceBundle(),
								"warning"), 
								JOptionPane.WARNING_MESSAGE);
			}
			// Reopens both stores under the old name so this object stays usable after the failed
			// rename.
			try {
				projectSettings.reload(projectName);
			} catch (ConfigurationException e) {
				AbstractApplication.log(Level.SEVERE, Messages.getMessage(Application.GetResourceBundle(), "error.db.cannot.reload"), e);
			}
			try {
				storage = ProjectStorage.open(projectName, false);
				storage.attachProject(this);
			} catch (ConfigurationException e) {
				AbstractApplication.log(Level.SEVERE, Messages.getMessage(Application.GetResourceBundle(), "error.proj.db.cannot.reload"), e);
			}
			return false;
		}
		return true;
	}
}
