package com.evdevel.awebrank.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.GroupThread;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.crawl.DataGathererListener;
import com.evdevel.awebrank.db.AlexaRank;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.db.GoogleRank;
import com.evdevel.awebrank.db.MozRank;
import com.evdevel.awebrank.db.QueryResultSet;
import com.evdevel.awebrank.db.SEKeywordURLResultSet;
import com.evdevel.awebrank.db.SqlStatements;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.topsites.CellData;
import com.evdevel.awrserver.db.DeleteProjectStatus;
import com.evdevel.awrserver.db.ProjectOperationFailed;
import com.evdevel.db.ApplicationDatabase;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.db.ProjectDatabase3;
import com.evdevel.db.ProjectDbApi;
import com.evdevel.event.DatabaseChangedListener;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.project.ProjectUpdater;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.IntHashSetResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.ui.PleaseWait;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class Project
   extends
      AbstractProject
   implements
      DataGathererListener,
      DatabaseChangedListener {

   private ProjectNoteRecordsReader allNotesReader;
   private GlobalNoteRecordsReader globalNotesReader;

   public static final int MODE_DEFAULT = 0;

   private static final int LOAD_MODE_DEFAULT = 1;

   private boolean autoRefresh = true;

   private MonthStorage caseStore;
   private ProjectStorage storage;

   private UserInterface userInterface;

   private boolean batchMode;

   public static final String MOZ_RANK_LAST_UPDATED = "MozRankLastUpdated";

   private int selectedSEId = -1;

   public static final String numberOfSelectedSEsVisibilityIdsKey = "NumberOfSelectedSEsVisibilityIds";

   public static final int GATHER_PAGE_LIMIT = 12;

   private class CollectionUrlReader
      extends
         ProjectDataAccess {

      private IntHashSet keyIds;

      private IntHashSet result;

      public CollectionUrlReader(IntHashSet ids) {
         keyIds = ids;
      }

      public IntHashSet getResult() {
         return result;
      }

      @Override
      public void execute() throws SQLite.Exception {
         // The result stays null until execute has run.
         result = GetStorage().getMatchedURLIdsForSet(keyIds, this);
      }

      @Override
      public String getTitle() {
         return "ProjectURLReaderForCollection";
      }

   }

   private class ProjectURLReader
      extends
         ProjectDataAccess {
      private int urlId;

      private IntHashSet urlIds;

      public ProjectURLReader(int urlId) {
         this.urlId = urlId;
      }

      public IntHashSet getResult() {
         return urlIds;
      }

      @Override
      public void execute() throws SQLite.Exception {
         // The result stays null until execute has run.
         urlIds = GetStorage().getMatchedURLIdSet(urlId, this);
      }

      @Override
      public String getTitle() {
         return "ProjectURLReader";
      }

   }

   private static class AllNotesReader
      extends
         ProjectDataAccess {

      private ArrayList notes;

      @Override
      public void execute() throws SQLite.Exception {
         ResultSet results = new ResultSet();
         queryInto(SqlStatements.selectAllNotes(), results);
         notes = GetAllUserNotes(results, this);
      }

      @Override
      public String getTitle() {
         return "AllNotesReader";
      }

      public ArrayList getNotes() {
         return notes;
      }

   }

   /**
    * Wrapper class for combined SE and URL ids.
    */
   public static class ProjectPageKey {

      /** SE id, -1 = not set */
      public int seId = -1;
      /** URL id, -1 = not set */
      public int urlId = -1;

      public ProjectPageKey(int seId, int urlId) {
         this.seId = seId;
         this.urlId = urlId;
      }

      @Override
      public boolean equals(Object theOther) {
         if (!(theOther instanceof ProjectPageKey))
            return false;
         ProjectPageKey other = (ProjectPageKey) theOther;
         return seId == other.seId && urlId == other.urlId;
      }

      @Override
      public int hashCode() {
         // Equal keys always give the same hash, because the string is built only from seId and
         // urlId. For example, seId 3 and urlId 17 both hash as "[SE 3] : [URL 17]".
         return toString().hashCode();
      }

      @Override
      public String toString() {
         return "[SE " + seId + "] : [URL " + urlId + "]";
      }

   }

   public static ArrayList GetAllUserNotes(ProjectDatabase3 pDatabase,
         ApplicationDatabase aDatabase) {
      // A null project database gives null.
      if (pDatabase == null)
         return null;
      AllNotesReader reader = new AllNotesReader();
      readDatabases(pDatabase, reader);
      return reader.getNotes();
   }

   public ArrayList GetAllUserNotes() {
      if (allNotesReader == null)
         allNotesReader = new ProjectNoteRecordsReader();
      // The reader is reused between calls, so its key is set again each time.
      allNotesReader.setKey(SqlStatements.selectAllNotes());
      readProjectData(allNotesReader);
      // Project notes come first, then global notes.
      ArrayList notes = new ArrayList();
      notes.addAll(allNotesReader.getRecords());
      notes.addAll(getGlobalNotes());
      return notes;
   }

   private ArrayList getGlobalNotes() {
      if (globalNotesReader == null)
         globalNotesReader = new GlobalNoteRecordsReader();
      globalNotesReader.setKey(SqlStatements.selectAllNotesBasic());
      readDatabases(Application.GetStorage().getGlobalDatabase(),
            globalNotesReader);
      return globalNotesReader.getRecords();
   }

   /**
    * Appends global notes to the given list and returns it. If reading fails, the result is a new
    * empty list rather than the caller's list. Null comes back only when the caller passed null
    * and there are no global rows.
    */
   private ArrayList addGlobalNotes(DatabaseAccess database, ArrayList notes) {
      ResultSet results = new ResultSet();
      try {
         database.insert(SqlStatements.selectAllNotesBasic(), results);
      } catch (SQLite.Exception e) {
         Application.log(Level.INFO, "Could not read global notes");
         return new ArrayList();
      }
      // Keeps the null result of the callers when neither project nor global notes exist.
      if (notes == null && results.GetRowCount() == 0)
         return null;
      if (notes == null)
         notes = new ArrayList();
      notes.addAll(parseNotes(results));
      return notes;
   }

   /**
    * Reads queries and domains once up front, so each note row is resolved in memory. Returns null
    * on null input or a failed read.
    */
   public static ArrayList GetAllUserNotes(
         ResultSet results, DatabaseAccess pDatabase) {
      if (results == null || pDatabase == null)
         return null;
      ArrayList alNotes = new ArrayList();
      int seID, dayJ, keyID, visID;
      QueryResultSet qrs = new QueryResultSet();
      DomainsResultSet domains = new DomainsResultSet();
      try {
         // A failed read of queries or domains gives null, not a partial list.
         ProjectStorage.readQueries(pDatabase, qrs);
         ProjectStorage.readDomains(pDatabase, domains);
      } catch (SQLite.Exception e) {
         AbstractApplication.log(Level.INFO, "Failed to get queries");
         return null;
      }
      // Row layout: 0 note id, 1 SE id, 2 Julian day, 3 keyword id, 4 domain id, 5 text, 6
      // visibility. A non-numeric id throws NumberFormatException.
      for (int i = 0; i < results.GetRowCount(); i++) {
         String[] row = (String[]) results.GetRows().get(i);
         visID = Integer.parseInt(row[0], 10);
         seID = Integer.parseInt(row[1], 10);
         dayJ = Integer.parseInt(row[2], 10);
         keyID = Integer.parseInt(row[3], 10);

         // now add new Note
         Query query = qrs.GetQuery(keyID);
         // The domain id is parsed with Integer.valueOf, so a non-numeric column throws
         // NumberFormatException.
         DomainValue domain = domains.GetDomainForId(Integer.valueOf(row[4]));
         String text = row[5];
         int visibility = Integer.parseInt(row[6], 10);
         Note note = new Note(visID, seID, query, dayJ, domain, text,
               visibility, 2, false);
         alNotes.add(note);
      }
      return alNotes;

   }

   /**
    * Global note rows have only four columns: id, SE id, text and visibility. They get no query,
    * no domain and day -2, and their last flag is set to true.
    */
   private static ArrayList parseNotes(ResultSet results) {
      if (results == null)
         return null;
      ArrayList alNotes = new ArrayList();
      int seID, visID, visibility;
      for (int i = 0; i < results.GetRowCount(); i++) {
         String[] row = (String[]) results.GetRows().get(i);
         visID = Integer.parseInt(row[0], 10);
         seID = Integer.parseInt(row[1], 10);

         String text = row[2];
         visibility = Integer.parseInt(row[3], 10);
         Note note = new Note(visID, seID, Note.VOID_QUERY, -2,

               Note.VOID_DOMAIN, text, visibility, 2,
               true);

         alNotes.add(note);
      }
      return alNotes;

   }

   /**
    * Returns null for a null database, a null or empty id set, a failed read, or when there are no
    * notes at all.
    */
   public ArrayList GetVisibilityNotes(
         DatabaseAccess pDatabase, Collection idSet) {
      if (pDatabase == null)
         return null;
      if (idSet == null || idSet.size() == 0)
         return null;
      // The list stays null until a row arrives, so that no notes and no global notes give null
      // instead of an empty list.
      ArrayList alNotes = null;
      ResultSet results = new ResultSet();
      int seID, dayJ, keyID, visID;
      QueryResultSet qrs = new QueryResultSet();
      DomainsResultSet domains = new DomainsResultSet();
      try {
         // Gets the notes from the db
         pDatabase
               .queryInto(SqlStatements.selectNotesForDomains(idSet), results);
         ProjectStorage.readQueries(pDatabase, qrs);
         // All three reads must succeed; any failure is logged and gives null.
         ProjectStorage.readDomains(pDatabase, domains);
      } catch (SQLite.Exception e) {
         AbstractApplication.log(Level.INFO,
               "Failed to get Visibility Notes " + e.getMessage()
                     + " for project " + getProjectName(),
               e);
         return null;
      }
      for (int i = 0; i < results.GetRowCount(); i++) {
         String[] row = (String[]) results.GetRows().get(i);
         visID = Integer.parseInt(row[0], 10);
         seID = Integer.parseInt(row[1], 10);
         dayJ = Integer.parseInt(row[2], 10);
         keyID = Integer.parseInt(row[3], 10);
         // now add new Note
         Query query = qrs.GetQuery(keyID);
         DomainValue domain = domains.GetDomainForId(Integer.valueOf(row[4]));
         String text = row[5];
         int visibility = Integer.parseInt(row[6], 10);
         Note note = new Note(visID, seID, query, dayJ, domain, text,
               visibility, 2, false);
         if (alNotes == null)// create the array list only when we have atleast
                             // one note
            alNotes = new ArrayList();
         alNotes.add(note);
      }

      // also load global notes
      alNotes = addGlobalNotes(pDatabase, alNotes);
      return alNotes;
   }

   /**
    * Never returns null once the query is built; a failed read gives an empty list.
    */
   public ArrayList GetCurrentRankNotes(
         DatabaseAccess pDatabase, int seId, int urlId) {
      ResultSet results = new ResultSet();
      ArrayList alNotes = new ArrayList();
      int visID, dayJ, keyID, visibility, currentSeId;
      QueryResultSet qrs = new QueryResultSet();
      DomainsResultSet domains = new DomainsResultSet();
      try {
         pDatabase.queryInto(
               SqlStatements.selectNotesForKeyAndSe(seId, urlId), results);
         ProjectStorage.readQueries(pDatabase, qrs);
         // Queries and domains are reread on each call.
         ProjectStorage.readDomains(pDatabase, domains);
      } catch (SQLite.Exception e) {
         AbstractApplication.log(Level.INFO,
               "Failed to get Current Rank Notes " + e.getMessage()
                     + " for project " + getProjectName(),
               e);
         // On a read failure the empty list is returned without the global notes.
         return alNotes;
      }
      for (int i = 0; i < results.GetRowCount(); i++) {
         String[] row = (String[]) results.GetRows().get(i);
         visID = Integer.parseInt(row[0], 10);
         currentSeId = Integer.parseInt(row[1], 10);
         dayJ = Integer.parseInt(row[2], 10);
         keyID = Integer.parseInt(row[3], 10);
         Query query = qrs.GetQuery(keyID);
         DomainValue domain = domains.GetDomainForId(Integer.valueOf(row[4]));
         String text = row[5];
         visibility = Integer.parseInt(row[6], 10);
         Note note = new Note(visID, currentSeId, query, dayJ, domain, text,
               visibility, 2, false);

         alNotes.add(note);
      }

      // also load global notes
      alNotes = addGlobalNotes(pDatabase, alNotes);
      return alNotes;
   }

   public ArrayList GetKeywordRankNotes(
         DatabaseAccess pDatabase, int seId, ArrayList domainIds) {
      ResultSet results = new ResultSet();
      ArrayList alNotes = new ArrayList();
      int visID, dayJ, keyID, visibility, currentSeId;

      QueryResultSet qrs = new QueryResultSet();
      DomainsResultSet domains = new DomainsResultSet();
      // The statement is built before the try block, so errors while building it are not caught
      // here.
      String listSites = SqlStatements.selectNotesForSeAndDomains(seId,
            domainIds);
      try {
         pDatabase.queryInto(listSites, results);
         ProjectStorage.readQueries(pDatabase, qrs);// refreshes the queries for
                                                    // this project
         ProjectStorage.readDomains(pDatabase, domains);
      } catch (SQLite.Exception e) {

         AbstractApplication.log(Level.INFO,
               "Failed to get Keyword Rank Notes " + e.getMessage()
                     + " for project " + getProjectName(),
               e);

         return alNotes;
      }
      for (int i = 0; i < results.GetRowCount(); i++) {
         String[] row = (String[]) results.GetRows().get(i);
         visID = Integer.parseInt(row[0], 10);
         currentSeId = Integer.parseInt(row[1], 10);
         dayJ = Integer.parseInt(row[2], 10);
         keyID = Integer.parseInt(row[3], 10);
         Query query = qrs.GetQuery(keyID);
         DomainValue domain = domains.GetDomainForId(Integer.valueOf(row[4]));
         String text = row[5];
         visibility = Integer.parseInt(row[6], 10);
         Note note = new Note(visID, currentSeId, query, dayJ, domain, text,
               visibility, 2, false);

         alNotes.add(note);
      }

      // also load global notes
      alNotes = addGlobalNotes(pDatabase, alNotes);
      return alNotes;

   }

   public ArrayList GetSERankNotes(
         DatabaseAccess pDatabase, int keywordID, ArrayList domainIds) {
      ResultSet results = new ResultSet();
      ArrayList alNotes = new ArrayList();
      int visID, dayJ, keyID, visibility, currentSeId;

      QueryResultSet qrs = new QueryResultSet();
      DomainsResultSet domains = new DomainsResultSet();
      // The statement is built before the try block, so errors while building it are not caught
      // here.
      String listSites = SqlStatements.selectNotesForKeyAndDomains(keywordID,
            domainIds);
      try {
         pDatabase.queryInto(listSites, results);
         ProjectStorage.readQueries(pDatabase, qrs);// refreshes the queries for
                                                    // this project
         ProjectStorage.readDomains(pDatabase, domains);
      } catch (SQLite.Exception e) {
         AbstractApplication.log(Level.INFO,
               "Failed to get SE Rank Notes " + e.getMessage() + " for project "
                     + getProjectName(),
               e);
         return alNotes;
      }
      for (int i = 0; i < results.GetRowCount(); i++) {
         String[] row = (String[]) results.GetRows().get(i);
         visID = Integer.parseInt(row[0], 10);
         currentSeId = Integer.parseInt(row[1], 10);
         dayJ = Integer.parseInt(row[2], 10);
         keyID = Integer.parseInt(row[3], 10);
         Query query = qrs.GetQuery(keyID);
         DomainValue domain = domains.GetDomainForId(Integer.valueOf(row[4]));
         String text = row[5];
         visibility = Integer.parseInt(row[6], 10);
         Note note = new Note(visID, currentSeId, query, dayJ, domain, text,
               visibility, 2, false);
         alNotes.add(note);
      }
      // also load global notes
      alNotes = addGlobalNotes(pDatabase, alNotes);
      return alNotes;
   }

   /**
    * Unlike the other note readers, the queries come from the caller's map rather than being
    * reread from the database.
    */
   public ArrayList GetCompetitionNotes(DatabaseAccess dbAccess,
         Vector keywordIDSet, HashMap queriesMap,
         Integer seID) {

      String sqlStatement = SqlStatements.selectNotesForSeAndKeys(keywordIDSet,
            seID);
      ResultSet results = new ResultSet();
      try {
         dbAccess.queryInto(sqlStatement, results);
      } catch (SQLite.Exception e) {
         // A failed query is only logged; the loop then sees no rows and the result holds only the
         // global notes.
         Application.log(Level.INFO, e.toString());
      }
      ArrayList alNotes = new ArrayList();
      String visID, dayJ, keyID, domainId;
      String[] row;
      int visid, visSeId, visKeyID;
      for (int i = 0; i < results.GetRowCount(); i++) {
         row = (String[]) results.GetRows().get(i);
         visID = row[0];
         visid = Integer.parseInt(visID);
         dayJ = row[2];

         visSeId = Integer.parseInt(row[1]);
         visKeyID = Integer.parseInt(row[3]);
         domainId = row[4];
         String text = row[5];
         int visibility = Integer.parseInt(row[6]);
         // visKeyID is boxed to Integer, so queriesMap must be keyed by Integer; an id missing
         // from the map gives a note with a null query.
         Note note = new Note(visid, visSeId,
               (Query) queriesMap.get(visKeyID), Integer.parseInt(dayJ),
               GetDomains(dbAccess).GetDomainForId(Integer.valueOf(domainId)),
               text, visibility, 2, false);
         alNotes.add(note);
      }
      alNotes = addGlobalNotes(dbAccess, alNotes);

      return alNotes;
   }

   /**
    * @param database
    *           DatabaseAccess
    * @param seId
    *           int
    * @param sekeyID
    *           int
    * @param day
    *           int
    * @return list of top sites cells
    */
   @SuppressWarnings("unchecked")
   public ArrayList GetTopSitesInTime(
         final DatabaseAccess database, final int seId, final int sekeyID,
         final int day) {
      return GetTopSitesInTime(database, seId, sekeyID, day, false);
   }

   /**
    * @param database
    *           DatabaseAccess
    * @param seId
    *           int
    * @param sekeyID
    *           int
    * @param day
    *           int
    * @param reset
    *           boolean, when set only the URLs are loaded
    * @return ArrayList
    */
   @SuppressWarnings("unchecked")
   public ArrayList GetTopSitesInTime(
         final DatabaseAccess database, final int seId, final int sekeyID,
         final int day, final boolean reset) {
      // Returns an empty list when the SE and keyword have no combined ids or nothing is stored
      // for the day. A later database or configuration error is logged, and the cells built so far
      // are returned.
      ArrayList topSitesUrls = new ArrayList();
      SEKeywordURLResultSet seKeywordUrlSet = GetStorage()
            .getTopSitesCombinedIDs(seId, sekeyID, database);
      // The combined ids select the top sites rows for the chosen day below.
      Collection ids = seKeywordUrlSet.GetKeys();
      if (ids == null || ids.size() == 0)
         return topSitesUrls;
      // find matching ones in the db

      int combinedId;
      ResultSet results = new ResultSet();
      try {
         ExecuteDateComparisonQuery(
               database,
               results,
               SqlStatements.selectTopSitesInTimeIds(ids, day),
               day, -1, true);
         int len = results.GetRowCount();
         if (len == 0)// no top sites yet saved for this se & date
            return topSitesUrls;

         CellData proxy = null;
         ArrayList urlIds = new ArrayList();
         for (int i = 0; i < len; i++) {
            String[] row = (String[]) results.GetRows().get(i);
            String top = row[0];
            String urlID = row[1];

            // A result of -1 marks a row that is not added.
            combinedId = GetStorage().getSEKeywordURLId(top, seKeywordUrlSet);

            int urlId = Integer.parseInt(urlID);
            // Rows whose top value maps to no combined id are skipped, so urlIds and topSitesUrls
            // keep the same cells.
            if (combinedId != -1) { // -1 => do not add
               proxy = new CellData(urlId, null, Integer.valueOf(combinedId));
               urlIds.add(proxy.mURLID);
               topSitesUrls.add(proxy);
            }
         }
         // load urls
         HashtableResultSet urls = GetStorage().getTopSitesURLsByID(urlIds,
               database);
         IntHashSet matchedSitesIDs;
         // When no URLs are loaded, the cells keep a null mURL and get no ranks or colors.
         if (urls != null) {
            matchedSitesIDs = new IntHashSet();
            for (Iterator it = topSitesUrls.iterator(); it.hasNext();) {
               proxy = (CellData) it.next();
               proxy.mURL = (String) urls.GetValue(proxy.mURLID.toString());
               // With reset, only the URL text is filled in; selection, ranks and colors are left
               // as they are.
               if (reset)
                  continue;
               proxy.SetSelected(false);
               proxy.SetGooglePageRank((GoogleRank) GetPageRank(proxy.mURL,
                     0, database, null));
               proxy.SetAlexaPageRank((AlexaRank) GetPageRank(proxy.mURL,
                     1, database, null));
               proxy.SetMozPageRank((MozRank) GetPageRank(proxy.mURL,
                     2, database, null));
               proxy.SetDomainMozRank((MozRank) GetPageRank(proxy.mURL,
                     3, database, null));
               matchedSitesIDs.add(this.GetURLID(proxy.mURL, database));
            }
            // The color pass needs the complete matchedSitesIDs set from the loop above, so it
            // runs only after every cell has been processed.
            if (!reset) {
               IntHashSetResultSet matchedSitesList = GetStorage()
                     .getProjectURLsForMatchedURL(matchedSitesIDs, database);
               // now add color info
               for (Iterator it = topSitesUrls.iterator(); it.hasNext();) {
                  proxy = (CellData) it.next();
                  proxy.SetURLColor(GetURLColor(proxy.mURL, matchedSitesList,
                        database));
                  proxy.SetDisplayString(GetURLDisplayString(
                        proxy.mURL, matchedSitesList, database));
                  proxy.SetMatchedPages(matchedSitesList);
               }
            }
         }
      } catch (SQLite.Exception e) {
         AbstractApplication.log(Level.INFO,
               "Failed to load top sites in time info ", e);
      } catch (ConfigurationException e) {
         AbstractApplication.log(Level.INFO,
               "Failed to load top sites in time info ", e);
      }
      return topSitesUrls;

   }

   public boolean DeleteProject() {
      return DeleteProject(true);
   }

   /**
    * Refuses without permission or while an update runs. When confirm is false the result is taken
    * as 0, the OK answer, so no dialog is shown.
    */
   public boolean DeleteProject(boolean confirm) {
      if (!AbstractApplication.HasRight(4)) {
         UserInterface.showNoPermission();
         return false;
      }
      // Both the in-process flag and the separate running check must be clear.
      if (UpdateIsRunning() || checkUpdateRunning())
         return false;
      int result = confirm ? JOptionPane.showConfirmDialog(GetUIFrame(),
            LocalizedStrings.format(Application.getBundle(), "prj.remove",
                  getProjectName()),
            LocalizedStrings.getString(Application.getBundle(), "warning"),
            JOptionPane.OK_CANCEL_OPTION) : 0;
      if (result != 0)
         return false;
      // release databases
      caseStore.releaseDatabase();
      storage.releaseDatabase();
      DeleteProjectStatus setprojectname = AbstractProject.checkProjectDeletable(getProjectName(), Application
            .GetApplicationStorage());
      // A null status counts as nothing removed. Removing either the database or the directory
      // counts as removed.
      boolean removedFiles = setprojectname == null
            ? false
            : setprojectname.IsProjectDbDeleted()
                  || setprojectname.IsProjectDirDeleted();
      // When nothing was removed, the stores are reopened and true is returned here.
      if (!removedFiles) {
         try {
            caseStore.switchDatabase(projectName);
         } catch (ConfigurationException e1) {
            AbstractApplication.log(Level.SEVERE,
                  LocalizedStrings.getString(Application.getBundle(),
                        "error.db.cannot.reload"),
                  e1);
         }
         try {
            storage = ProjectStorage.getInstance(projectName, false, this);
         } catch (ConfigurationException e) {
            AbstractApplication.log(Level.SEVERE,
                  LocalizedStrings.getString(Application.getBundle(),
                        "error.proj.db.cannot.reload"),
                  e);
         }
         return true;
      }

      // The project entry and folder are removed only after files were actually removed.
      deleteProjectEntry(GetID(), (String) null, Application.GetApplicationStorage());
      Application.GetApplicationStorage().removeProjectFolder(projectId);

      // get a new active project
      ArrayList alProjects = Application
            .GetApplicationStorage().listProjects();
      // With no projects left, the new-project wizard is offered. If there is still none
      // afterwards, an error is shown and the application quits.
      if (alProjects.size() == 0) {
         if (userInterface != null)
            UserInterface.ShowNewProjectStepByStep();

         // The list is read again because the wizard may have created a project.
         if (Application.GetApplicationStorage().listProjects().size() == 0) {
            JOptionPane
                  .showMessageDialog(
                        GetUIFrame(),
                        LocalizedStrings
                              .format(Application.getBundle(),
                                    "delete.noproject",
                                    setprojectname == null
                                          ? "remote " + getProjectName()
                                          : setprojectname
                                                .GetProjectDirectory()),
                        LocalizedStrings.getString(Application.getBundle(),
                              "error"),
                        JOptionPane.ERROR_MESSAGE);
            if (userInterface != null)
               userInterface.QuitApplication();
         }
      } else {
         // Otherwise the first listed project becomes the active one.
         String currentProject = (String) alProjects.get(0);
         SetProjectName(currentProject, true);
      }
      return removedFiles;
   }

   @Override
   public void RemoveMonthlyData(ProjectDbApi dbApi, final int fromDay,
         final int toDay) {

      final ProjectUpdater adapter = new ProjectUpdater() {
         @Override
         public String getUpdaterName() {
            return "RemoveMonthlyDataAdapter";
         }
         @Override
         public void performUpdate() throws SQLite.Exception {
            // The four deletes run between begin and commit. If one throws, the commit below it is
            // not reached.
            execute("begin; ");
            execute(
                  SqlStatements.deleteRankDataBetween(fromDay, toDay));
            execute(SqlStatements.deleteTopSitesInTimeBetween(
                  fromDay, toDay));
            execute(SqlStatements
                  .deleteVisibilityInTimeBetween(fromDay, toDay));
            execute(SqlStatements
                  .deleteVisibilityInTimeForSeBetween(fromDay, toDay));
            execute("commit; ");
         }
      };
      updateDatabase(dbApi, null, adapter);
   }

   @Override
   public void DeleteDaysRange(int fromDay, int toDay) {
      // The removal runs through runUpdate, like the other adapters here.
      ProjectUpdater adapter = GetStorage()
            .createRemoveDaysAdapter(fromDay, toDay);
      // The storage creates the adapter; this method only runs it.
      this.runUpdate(adapter);
   }

   /**
    * Removes the data between the given days; the top sites data too when
    * the interval reaches today.
    *
    * @param fromDay
    *           int
    * @param toDay
    *           int
    */
   @Override
   public void RemoveDataSelectedRange(int fromDay, int toDay) {
      Calendar currentDate = new GregorianCalendar();
      JulianDay todayJDay = new JulianDay(currentDate.getTime());
      // Compares Julian days. A range ending today or later also clears the top sites data,
      // through an adapter that takes no day range.
      boolean removesTopSitesData = toDay >= todayJDay.GetJulianDay();
      if (removesTopSitesData) {// remove top sites data

         ProjectUpdater adapter = GetStorage()
               .createDeleteTopSitesAdapter();
         this.runUpdate(adapter);
      }
      // Runs after the top sites removal, for every range.
      deleteCurrentMonth(fromDay, toDay);

   }

   public void ResetProject() {
      // Both rights are required; lacking either one shows the no-permission message.
      if (!AbstractApplication.HasRight(5)
            || !AbstractApplication.HasRight(6))
         UserInterface.showNoPermission();
      else {
         if (UpdateIsRunning())
            return;
         ProjectOperationFailed exception = getLastOperationFailure();
         // A reset is refused while the last failed operation reports connected clients.
         if (exception != null
               && exception.GetConnectedClientCount() > 0) {
            if (userInterface != null)
               JOptionPane
                     .showMessageDialog(
                           UserInterface.getMainFrame(),
                           LocalizedStrings
                                 .format(AbstractApplication.getBundle(),
                                       "reset.failed.prj.in.use",
                                       exception
                                             .GetConnectedClientsInfo()),
                           LocalizedStrings.getString(
                                 AbstractApplication
                                       .getBundle(),
                                 "error"),
                           JOptionPane.ERROR_MESSAGE);
            return;
         }
         final PleaseWait waitDialog = new PleaseWait(null,
               UserInterface.getMainFrame(),
               LocalizedStrings.getString(Application.getBundle(),
                     "reg.send.wait"),
               false);
         // The reset runs on a separate thread, started before the wait dialog is shown.
         GroupThread resetProj = new GroupThread() {
            public void run() {
               try {
                  // An interruption of this 500 ms pause is ignored and the reset goes ahead.
                  Thread.sleep(500);
               } catch (InterruptedException e) {
                  // ignore
               }
               // The status and preferences are saved before the reset adapter runs.
               storage.setStatus("FullUpdateToday", "0");
               SavePrefs();
               ProjectUpdater adapter = GetStorage()
                     .createResetProjectAdapter();
               runUpdate(adapter);
               // reset 'domains' list
               try {
                  // A failed domain reload is only logged; the remaining steps still run.
                  GetStorage().reloadDomains();
               } catch (ConfigurationException e1) {
                  AbstractApplication.log(Level.INFO,
                        "Error reseting project " + getName(), e1);
               }
               // reset monthly data storage months
               resetCurrentMonth(true);

               clearSEKeyUpdates();
               // The dialog is closed on the Swing event thread, since this code runs on the reset
               // thread.
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     waitDialog.close();
                  }
               });

               // Listeners are told that the whole interval from day 1 to today was removed.
               NotifyDateIntervalRemoved(1, (new JulianDay(new Date()))
                     .GetJulianDay());
            }
         };
         resetProj.start();
         waitDialog.showHidingParent();
      }
   }

}
