package com.evdevel.awebrank.project;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.crawl.DataGathererListener;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.QueryResultSet;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.SqlStatements;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.DomainComparator;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.progress.ProgressReport;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.event.DatabaseChangedEvent;
import com.evdevel.event.DatabaseChangedListener;
import com.evdevel.emailclient.ServerEmailAccount;
import com.evdevel.keywordanalyzer.Website;
import com.evdevel.keywordanalyzer.WebsiteURL;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.projectimportexport.DomainInput;
import com.evdevel.projectimportexport.InputEntry;
import com.evdevel.resultset.ResultSet;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.IntHashTable;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.SingleBevelBorder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;

public class Project extends AbstractProject implements DataGathererListener, DatabaseChangedListener {
    private MonthStorage caseStore;
    private static ArrayList pendingUpdates;
    private UserInterface userInterface;
    private DomainComparator reportsUi;
    public static final String LAST_SELECTED_SE_ID = "LastSelectedSEID";
    public static final String numberOfSelectedSEsVisibilityIdsKey = "NumberOfSelectedSEsVisibilityIds";
    public static final String SELECTED_URL_ID = "SelectedURLId";
    private static String FEATURES_SHOWN_ON_VERSION = "FeaturesShowedOnVersion";
    /**
     * The current version is stored before the dialog is shown, so the features dialog appears
     * once per application version. The empty default makes it appear on the first run.
     */
    private void showFeaturesIfVersionChanged() {
        Preferences userData = Preferences.userNodeForPackage(Application.class);
        String version = userData.get(FEATURES_SHOWN_ON_VERSION, "");
        String appVersion = Application.GetInstance().GetVersion();
        if (!version.equals(appVersion)) {
            userData.put(FEATURES_SHOWN_ON_VERSION, appVersion);
            userInterface.showFeaturesDialog();
        }
    }

    @Override
    public JButton GetContextHelpButton() {
        return userInterface.GetContextHelpButton();
    }

    @Override
    public ArrayList GetReportTemplates() {
        return buildReportTemplates(Application.GetApplicationStorage(), this);
    }

    /**
     * Project domains come first, sorted with the site comparator, followed by the additional
     * websites in their stored order. With 3 domains and 2 additional sites the array has 5
     * entries and the additional ones sit at indices 3 and 4. A null domain collection yields only
     * the additional sites.
     */
    @Override
    public Website[] GetWebsites(DatabaseAccess da) {
        ProjectStorage storage  = GetStorage();

        Collection c = storage.getDomains(da).GetValues();
        Website[] websitesFromAwebrankTwo = GetStorage().getAdditionalWebsites(da);

        ArrayList domains = c == null ? new ArrayList() : new ArrayList(c);
        Comparator domainsComparator = GetWebSitesComparator(da);
        Collections.sort(domains, domainsComparator);

        int domainsSize = domains.size();
        Website[] websites = new Website[websitesFromAwebrankTwo != null ? domainsSize + websitesFromAwebrankTwo.length : domainsSize];
        for(int i = 0; i < domainsSize; i++) {
            DomainValue domainValue = (DomainValue)domains.get(i);
            // sort the pages
            ArrayList pages = domainValue.GetPages();
            // Sorts the page list in place, using the same comparator as the domains.
            Collections.sort(pages, domainsComparator);
            ArrayList websitesPages = new ArrayList();
            int pagesSize = pages.size();
            for(int j = 0; j < pagesSize; j ++) {
                DomainPage page = (DomainPage)pages.get(j);
                String pageURL = page.GetPage();
                // Only one leading slash is removed: "/a" becomes "a", "//a" becomes "/a".
                if(pageURL.startsWith("/"))
                    pageURL = pageURL.substring(1);
                websitesPages.add(new WebsiteURL(pageURL, page.GetId()));
            }
            Website website = new Website(domainValue.GetDomain(),
                                                    domainValue.GetId(),
                                                    websitesPages,
                                                    domainValue.GetColor(),
                                                    domainValue.GetIndex());
            websites[i] = website;
        }

        if (websitesFromAwebrankTwo != null) {
            for  (int i = 0; i < websitesFromAwebrankTwo.length; i++) {
                websites[domainsSize + i] = websitesFromAwebrankTwo[i];
            }
        }

        return websites;
    }

    @Override
    public Color ProjectContainsKeyword(String keyword, DatabaseAccess da) {
        Query query = GetStorage().getQueries(da).GetQuery(keyword);
        return query != null ? query.GetColor() : null;

    }

    @Override
    public JButton GetEditWebsites() {
        // The icon must be reachable through the system class loader; a null URL makes the
        // ImageIcon constructor fail.
        URL imageURL = ClassLoader.getSystemResource("com/evdevel/ui/images/pick.png");
        JButton button = new JButton(new ImageIcon(imageURL));
        button.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(),
 BorderFactory.createEmptyBorder(0, 2, 0, 2)));
        button.setMargin(AbstractUserInterface.getDefaultInsets());
        button.setFocusable(false);
        button.setToolTipText(LocalizedStrings.format7(resourceBundle, "prj.editurls"));
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e){
                userInterface.ShowProjectSettings(2);
            }
        });
        return button;
    }

    /**
     * Collects every true flag into one change info so listeners get a single event. The first
     * true flag, in the order update, keyword, top rank, report, update manager, creates it and
     * the rest are added to it. When all flags are false no event is sent.
     */
    public void NotifyGlobalPrefsChanged(boolean updatePrefs,
                    boolean keywordPrefs, boolean topRankPrefs, boolean reportPrefs,
                    boolean updateManagerPrefs) {
        DatabaseChangeInfo dci = null;
        if(updatePrefs) {
            dci = new DatabaseChangeInfo(DatabaseChangeInfo.UPDATE_PREFS_CHANGED);
        }
        if(keywordPrefs) {
            if(dci != null) {
                dci.addChange(DatabaseChangeInfo.KEYWORD_PREFS_CHANGED);
            } else {
                dci = new DatabaseChangeInfo(DatabaseChangeInfo.KEYWORD_PREFS_CHANGED);
            }
        }
        if(topRankPrefs) {
            if(dci != null) {
                dci.addChange(DatabaseChangeInfo.TOP_RANK_PREFS_CHANGED);
            } else {
                dci = new DatabaseChangeInfo(DatabaseChangeInfo.TOP_RANK_PREFS_CHANGED);
            }
        }
        if(reportPrefs) {
            if(dci != null) {
                dci.addChange(DatabaseChangeInfo.REPORT_PREFS_CHANGED);
            } else {
                dci = new DatabaseChangeInfo(DatabaseChangeInfo.REPORT_PREFS_CHANGED);
            }
        }
        if(updateManagerPrefs) {
            if(dci != null) {
                dci.addChange(DatabaseChangeInfo.UPDATE_MANAGER_PREFS_CHANGED);
            } else {
                dci = new DatabaseChangeInfo(DatabaseChangeInfo.UPDATE_MANAGER_PREFS_CHANGED);
            }
        }
        if(dci != null) {
            notifyDatabaseChanged(new DatabaseChangedEvent(caseStore.getEventSource(), dci));
        }
    }

    /**
     * The comparator is built once, from the sort order read on the first call. Later calls ignore
     * da and any later change to the stored sort order.
     */
    public Comparator GetWebSitesComparator(DatabaseAccess da) {
        if (reportsUi == null) {
            reportsUi = new DomainComparator(GetStorage().getSortOrder(da));
        }
        return reportsUi;
    }

    @Override
    public Action GetAddKeywordAction(String keyword) {
        return KeywordInputPanel.getSelectionPanel(this).createAddAction(keyword);
    }

    /**
     * Each keyword is followed by a newline, the last one included, in the order of the reversed
     * key set; e.g. keys "a" and "b" give "a\nb\n". With no keys the result is an empty string.
     */
    @Override
    public String GetKeywordsSeparatedByNewLine() {
        QueryResultSet queries = GetStorage().getQueries(null);
        StringBuffer buff = new StringBuffer();
        Set keys = queries.GetKeysReversed();
        if(keys != null) {
            String key = null;
            for(Iterator it = keys.iterator(); it.hasNext();) {
                key = (String)it.next();
                buff.append(key);
                buff.append("\n");
            }
        }
        return buff.toString();
    }

    @Override
    public String GetCSVSeparator() {
        return ReportUtils.csvSeparator();
    }


    @Override
    public AbstractReportTemplate BuildReportTemplate(int templateType, String reportTitle, boolean orientationPortrait, String name) {
        return new ReportTemplate(templateType, reportTitle, orientationPortrait, name);
    }

    @Override
    public void DisplayKeywordAnalysisOptions() {
        userInterface.DisplayNewPreferences(7);
    }

    public void DisplayPerformanceOptions() {
        userInterface.DisplayNewPreferences(4);
    }

    @Override
    public boolean HasEnterpriseLicense(boolean displayError) {
        // The message appears only when the license is missing, a UI is shown and the caller asked
        // for it. The return value does not depend on whether it was shown.
        if(!LicenseManager.isEnterpriseOrServer() && AbstractApplication.ShowUI() && displayError) {
            UserInterface.DisplayFeatureNotAvailableMessage();
        }
        return LicenseManager.isEnterpriseOrServer();
    }

    @Override
    public void ShowManageProxies() {
        userInterface.ShowProxyManager();
    }

    @Override
    public boolean CanUseMultipleProxies() {
        return LicenseManager.isEnterpriseOrServer();
    }

     // Shows progress for current project
    public void ShowProgress() {
        ProgressReport report = ProgressReport.getInstance(this);
        userInterface.AddReportToUI(report);
        report.startRefresh();
    }

    @Override
    public void SetUpdateAvailableUI(String version, boolean displayHas) {
        // Does nothing when no user interface exists.
        if(userInterface != null) {
            userInterface.SetUpdateAvailableUI(version, displayHas);
        }
    }

    public boolean IsReadOnly(Component updateRef) {
        boolean updateIsRunning = GetUpdateIsRunning();
        boolean isRestoreRunning = isRestoreRunning();
        // Only one warning is shown, and a running update takes precedence over a running restore.
        // The result is true if either is running.
        if(updateIsRunning) {
            JOptionPane.showMessageDialog(
                    updateRef,
                    LocalizedStrings.format7(resourceBundle,
                            "update.is.running.this.warning"),
                    LocalizedStrings.format7(resourceBundle, "warning"),
                    JOptionPane.WARNING_MESSAGE);
        } else if(isRestoreRunning) {
            JOptionPane.showMessageDialog(
                    updateRef,
                    LocalizedStrings.format7(resourceBundle,
                            "backup.restore.is.running.warning"),
                    LocalizedStrings.format7(resourceBundle, "warning"),
                    JOptionPane.WARNING_MESSAGE);
        }
        return updateIsRunning || isRestoreRunning;
    }

    /**
     * True only while an update runs and the given day equals the stored last update day.
     */
    public boolean IsLastDayUpdating(int day, DatabaseAccess da) {
        if(!GetUpdateIsRunning()) {
            return false;
        }
        int lastUpdateDay = GetStorage().getLastUpdateDay(da);
        if((day == lastUpdateDay)) {
            return true;
        }
        return false;
    }

    /**
     * Relies on the current project being a non-null Project; the cast fails otherwise.
     */
    public static boolean IsUpdateRunning(Window parent) {

        Project currentPrj =  (Project) currentProject;
        return currentPrj.UpdateIsRunning(parent);
    }

    /**
     * A name already in the project reuses the stored query and copies the incoming priority onto
     * it, which changes the stored query itself. Any other name wraps the incoming query as a new
     * component. The result keeps the order of the input list.
     */
    public ArrayList GetSavedQueries(ArrayList queries) {
        ArrayList results = new ArrayList();
        QueryResultSet qs = GetQueries(null);
        Set keys = qs.GetKeysReversed();
        Query query, predefinedQuery;
        for(Iterator iter = queries.iterator(); iter.hasNext(); ) {
            query = (Query)iter.next();
            if (keys.contains(query.GetName())) {  // exists
                predefinedQuery = qs.GetQuery(query.GetName());
                predefinedQuery.SetPriority(query.GetPriority());
                ProjectComponent pc = new ProjectComponent(query.GetName(), predefinedQuery);
                pc.status = -1;
                results.add(pc);
            } else {
                ProjectComponent pc = new ProjectComponent(query.GetName(), query);
                pc.status = 5;
                pc.builder = new ProjectComponent.Builder();
                pc.builder.build().status = 3;
                results.add(pc);
            }
        }
        return results;
    }

    @Override
    public boolean CreateProject(String name, Collection engines, Collection domains, Collection keywords,
            Hashtable preferences, Collection emails, boolean removeOld) {
        // A null name means no valid unique name was obtained; nothing is created and false is
        // returned.
        String projectName = ensureUniqueProjectName(name);
        if (projectName == null) {
            return false;
        }

        ArrayList newEngines = new ArrayList();
        // Engines are looked up by the hash code of their entered text, and that hash is the id
        // stored. Entries whose hash is not a registered engine id are dropped without notice.
        for (Iterator i = engines.iterator(); i.hasNext(); ) {
            InputEntry input = (InputEntry) i.next();
            if (SearchEngineRegistry.getInstance().getEngineById(input.getText().hashCode()) != null)
                newEngines.add(Integer.valueOf(input.getText().hashCode()));
        }

        ArrayList newQueries = new ArrayList();
        for (Iterator i = keywords.iterator(); i.hasNext(); ) {
            InputEntry input = (InputEntry) i.next();
            Query query = new Query(input.getText());
            // Only the red, green and blue parts of the input color are kept.
            query.SetColor(input.getColor().getRed(), input.getColor().getGreen(), input.getColor().getBlue());
            newQueries.add(query);
        }

        ArrayList newDomains = new ArrayList();
        for (Iterator i = domains.iterator(); i.hasNext(); ) {
            DomainInput input = (DomainInput) i.next();
            DomainValue domain = new DomainValue(input.getDomain());
            domain.SetColor(input.getColor());
            domain.AddAliases(input.getAliases());
            // Every domain gets a root page with an empty path, added ahead of the pages listed in
            // the input.
            domain.AddPage(new DomainPage("", false, -1));
            for (Iterator j = input.getPages().iterator(); j.hasNext(); ) {
                String page = (String) j.next();
                domain.AddPage(new DomainPage(page, false, -1));
            }
            newDomains.add(domain);
        }

        HashMap map = new HashMap();
        // Copies the preferences into a HashMap for Setup; the caller's table is left unchanged.
        map.putAll(preferences);

        Setup(
            projectName, newEngines, new ArrayList(), newQueries,
            new ArrayList(), newDomains, new ArrayList(), map, true, new ServerEmailAccount(), new Vector(emails), new Hashtable(), new ArrayList(), removeOld, false, null);

        return true;
    }

    /**
     * Displays Project name dialog and checks if project name already exists.
    * @return <code>String</code> - Entered project name or null if creation process was cancelled
    */
    private String ensureUniqueProjectName(String unvalidatedName) {
       String name = requireValidProjectName(unvalidatedName);
       if (name == null)
          return null;

       ArrayList existingProjects = Application.GetApplicationStorage().getAvailableProjectNames();
       // Without a list of existing names uniqueness cannot be checked, so null is returned and
       // creation stops.
       if (existingProjects == null)
          return null;

       for (Iterator iter = existingProjects.iterator(); iter.hasNext(); ) {
          String oldProject = (String)iter.next();
          // Names clash ignoring case, so "Shop" and "shop" count as the same project.
          if(name.compareToIgnoreCase(oldProject) == 0) {
             JOptionPane.showMessageDialog(UserInterface.getMainWindow(),
                    UserInterface.GetSimpleResource("prj.name.exists.choose"),
                    UserInterface.GetSimpleResource("warning"),
                    JOptionPane.WARNING_MESSAGE);
             // Asks again and recurses, so validation and the clash check repeat for each new name
             // until one is unique or a null ends the process.
             unvalidatedName = JOptionPane.showInputDialog(UserInterface.getMainWindow(),
                    UserInterface.GetSimpleResource("project.name"));
             return ensureUniqueProjectName(unvalidatedName);
          }
       }
       return name;
    }

    /**
     * These types match the cases in GetInputsForType: 0 engines, 1 domains, 2 keywords.
     */
    @Override
    public int[] GetInputTypes() {
        return new int[] {0, 1, 2};
    }

    /**
     * An unknown type yields an empty collection, not null.
     */
    @Override
    public Collection GetInputsForType(int type) {
        Collection inputs = new ArrayList();
        switch(type) {
            case 0: {
                Collection engineIds = GetStorage().getSearchEngines(null).GetSecondaryKeys("1");
                Integer engId = null;
                for (Iterator i = engineIds.iterator(); i.hasNext(); ) {
                    String engineId = (String) i.next();

                    // Ids that do not parse as integers are skipped, as are ids with no known
                    // sub-engine or no display name.
                    try {
                        engId = Integer.valueOf(engineId);
                    } catch (Throwable t) { engId = null; }
                    if (engId != null) {
                        if (SearchEngineRegistry.getInstance().hasSubEngineId(engId)) {
                            String engineDN = SearchEngineRegistry.getInstance().getSubEngineName(engId);
                            if (engineDN != null)
                                inputs.add(new InputEntry(0, engineDN, Color.black));
                        }
                    }
                }
            } break;
            case 2: {
                Collection queries = GetStorage().getQueryList(null);
                for (Iterator qi = queries.iterator(); qi.hasNext(); ) {
                    Query query = (Query) qi.next();
                    inputs.add(new InputEntry(2, query.GetName(), query.GetColor()));
                }
            } break;
            case 1: {
                for (Iterator di = GetStorage().getDomains(null).GetValues().iterator(); di.hasNext(); ) {
                    DomainValue domain = (DomainValue) di.next();
                    DomainInput input = new DomainInput(domain.GetDomain(), domain.GetColor());
                    for (Iterator pi = domain.GetPages().iterator(); pi.hasNext(); ) {
                        DomainPage page = (DomainPage) pi.next();
                        input.addPage(page.GetPage());
                    }
                    for (Iterator ai = domain.GetAliases().iterator(); ai.hasNext(); ) {
                        String alias = (String) ai.next();
                        input.addAlias(alias);
                    }
                    inputs.add(input);
                }
            } break;
        }
        return inputs;
    }

    /**
     * Each email setting is exported under its own key. A missing setting is exported as an empty
     * string, so all eight keys are always present.
     */
    @Override
    public Hashtable GetExportPreferences() {
        Hashtable prefs = new Hashtable();

        String smtp = GetStorage().getPreference("ProjectEmail.EmailSMTP", "");
        prefs.put("ProjectEmail.EmailSMTP", smtp);

        String port = GetStorage().getPreference("ProjectEmail.SMTPPort", "");
        prefs.put("ProjectEmail.SMTPPort", port);

        String sender = GetStorage().getPreference("ProjectEmail.SMTPSender", "");
        prefs.put("ProjectEmail.SMTPSender", sender);

        String useAuth = GetStorage().getPreference("ProjectEmail.UseEmailAuth", "");
        prefs.put("ProjectEmail.UseEmailAuth", useAuth);

        String user = GetStorage().getPreference("ProjectEmail.EmailUser", "");
        prefs.put("ProjectEmail.EmailUser", user);

        String inheritGlobal = GetStorage().getPreference("ProjectEmail.SMTPInheritGlobal", "");
        prefs.put("ProjectEmail.SMTPInheritGlobal", inheritGlobal);

        String password = GetStorage().getPreference("ProjectEmail.EmailPassword", "");
        prefs.put("ProjectEmail.EmailPassword", password);

        String security = GetStorage().getPreference("ProjectEmail.SecurityType", "");
        prefs.put("ProjectEmail.SecurityType", security);

        return prefs;
    }

    @Override
    public Collection GetExportClientEmails() {
        return GetStorage().getClientEmails(null);
    }

    static class ProjectRankEntry {
        protected RankData rankData;
        protected ProjectStorage.SEKeywordUrlDay storageData;
        ProjectRankEntry(RankData rd,  ProjectStorage.SEKeywordUrlDay sd) {
            rankData = rd;
            storageData = sd;
        }
   }

    /**
     * result stays null until execute has run.
     */
    private class CollectionUrlReader extends ProjectDataAccess {
        private IntHashSet keyIds;
        private IntHashSet result;

        public CollectionUrlReader(IntHashSet keyIds) {
            this.keyIds = keyIds;
        }

        public IntHashSet getResult() {
            return result;
        }

        @Override
        public void execute() throws SQLite.Exception {
            result = Project.this.GetStorage().readUrlsForCollection(keyIds, this);
        }

        @Override
        public String getTitle() {
            return "ProjectURLReaderForCollection";
        }

    };

    /**
     * urlIds stays null until execute has run.
     */
    private class ProjectURLReader extends ProjectDataAccess {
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
            urlIds = Project.this.GetStorage().readUrls(urlId, this);
        }

        @Override
        public String getTitle() {
            return "ProjectURLReader";
        }
    };

    private static class AllNotesReader extends ProjectDataAccess {
        private ArrayList notes;
        @Override
        public void execute() throws SQLite.Exception {
            ResultSet resultSet = new ResultSet();
            queryInto(SqlStatements.selectAllNotes(), resultSet);
            notes = GetAllUserNotes(resultSet, AllNotesReader.this);
        }
        @Override
        public String getTitle() {
            return "AllNotesReader";
        }
        public ArrayList getNotes() {
            return notes;
        }
    };

    public static class ProjectPageKey {
        public int seId = -1;
        public int urlId = -1;
        public ProjectPageKey(int seId, int urlId) {
            this.seId = seId;
            this.urlId = urlId;
        }
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ProjectPageKey))
                return false;
            ProjectPageKey other = (ProjectPageKey) obj;
            return seId == other.seId && urlId == other.urlId;
        }
        /**
         * Hashing the toString form stays consistent with equals because both fields appear in it;
         * e.g. seId 3, urlId 7 hashes the text "[SE 3] : [URL 7]". The fields are public and
         * mutable, so changing one after the key is stored in a hash collection makes it
         * unfindable there.
         */
        @Override
        public int hashCode() {
            return toString().hashCode();
        }
        @Override
        public String toString() {
            return "[SE " + seId + "] : [URL " + urlId + "]";
        }
    }

    public static class SEKey {
        public int seId = -1;
        public int keyId = -1;
        /**
         * Returns one shared instance per (seId, keyId) when a table is given, creating the inner
         * per-engine table on first use. Repeated calls with the same pair and table yield the
         * same object, and the table is modified. With a null table every call builds a new key.
         */
        public static SEKey get2(int seId, int keyId, IntHashTable table) {
            if (table == null) {
                return new SEKey(seId, keyId);
            } else {
                IntHashTable seTable = (IntHashTable) table.get(seId);
                if (seTable == null) {
                    seTable = new IntHashTable();
                    table.put(seId, seTable);
                }
                SEKey result = (SEKey) seTable.get(keyId);
                if (result == null) {
                    result = new SEKey(seId, keyId);
                    seTable.put(keyId, result);
                }
                return result;
            }
        }
        public SEKey(int seId, int keyId) {
            this.seId = seId;
            this.keyId = keyId;
        }
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof SEKey))
                return false;
            SEKey other = (SEKey) obj;
            return seId == other.seId && keyId == other.keyId;
        }
        /**
         * As in ProjectPageKey, the hash comes from text that holds both fields, which keeps it
         * consistent with equals.
         */
        @Override
        public int hashCode() {
            return toString().hashCode();
        }
        @Override
        public String toString() {
            return "[SE " + seId + "] : [Key " + keyId + "]";
        }
    }


    private static class GlobalNoteRecordsReader extends ProjectDataAccess {
        private ArrayList records;
        private String key;
        GlobalNoteRecordsReader() {}
        /**
         * Starts a fresh list for each key. loadRecords clears it again, so only the rows of the
         * latest execute remain.
         */
        public void setKey(String key) {
            this.key = key;
            records = null;
            records = new ArrayList();
        }
        @Override
        public void execute() throws SQLite.Exception {
            ResultSet resultSet = new ResultSet();
            selectInto(key, resultSet);
            loadRecords(resultSet);
        }
        private void loadRecords(ResultSet resultSet) {
            if(resultSet == null) return;
            records.clear();
            String[] item = null;
            Note note = null;
            int id;
            int date;
            String domain;
            int urlId;
            // Columns are id, date, domain and URL id. Numeric columns must parse as base-10
            // integers, otherwise NumberFormatException ends the read.
            for(int i = 0, n = resultSet.GetRowCount(); i < n; i++) {
                item = (String[]) resultSet.GetRows().get(i);
                id = Integer.parseInt(item[0], 10);
                date = Integer.parseInt(item[1], 10);
                domain = item[2];
                urlId = Integer.parseInt(item[3], 10);
                note = new Note(id, date, Note.VOID_QUERY, -2, Note.VOID_DOMAIN, domain, urlId, 2, true);
                records.add(note);
            }
        }
        @Override
        public String getTitle() {
            return "GlobalNoteRecordsReader";
        }
        public ArrayList getRecords() {
            return records;
        }
    }

    private class ProjectNoteRecordsReader extends ProjectDataAccess {
        private ArrayList records;
        private String key;
        ProjectNoteRecordsReader() {}
        /**
         * Dropping the list lets loadRecords start a new one. Without a new call to setKey, rows
         * from repeated executes accumulate in the same list.
         */
        public void setKey(String key) {
            this.key = key;
            records = null;
        }
        @Override
        public void execute() throws SQLite.Exception {
            ResultSet resultSet = new ResultSet();
            queryInto(key, resultSet);
            loadRecords(resultSet);
        }
        private void loadRecords(ResultSet resultSet) {
            if(resultSet == null) return;
            if(records == null) {
                records = new ArrayList();
            }
            String[] item = null;
            Note note = null;
            int id;
            int date;
            int seId;
            int queryId;
            Query query = null;
            String domainId;
            DomainValue domain = null;
            String domain_;
            int urlId;
            // Columns are id, date, engine id, query id, domain id, domain text and URL id. The
            // query and the domain are resolved through storage for each row.
            for(int i = 0, n = resultSet.GetRowCount(); i < n; i++) {
                item = (String[]) resultSet.GetRows().get(i);
                id = Integer.parseInt(item[0], 10);
                date = Integer.parseInt(item[1], 10);
                seId = Integer.parseInt(item[2], 10);
                queryId = Integer.parseInt(item[3], 10);
                query = Project.this.GetStorage().loadQueryById(this, queryId);
                domainId = item[4];
                domain = Project.this.GetDomains(this).GetDomainForId(Integer.valueOf(domainId));
                domain_ = item[5];
                urlId = Integer.parseInt(item[6], 10);
                note = new Note(id, date, query, seId, domain, domain_, urlId, 2, false);
                records.add(note);
            }
        }
        @Override
        public String getTitle() {
            return "ProjectNoteRecordsReader";
        }
        public ArrayList getRecords() {
            return records;
        }
    }

    private class ProjectNoteRecordReader extends ProjectDataAccess {
        private int noteId;
        private Note record;
        ProjectNoteRecordReader() {}
        /**
         * Clearing the record means it stays null if the next execute finds no row.
         */
        void setNoteId(int noteId) {
            this.noteId = noteId;
            record = null;
        }
        @Override
        public void execute() throws SQLite.Exception {
            String stmt = SqlStatements.selectNoteWithDetails(noteId);
            ResultSet resultSet = new ResultSet();
            queryInto(stmt, resultSet);
            if(resultSet.GetRows().size() <= 0) {
                return;
            }
            String[] item = (String[]) resultSet.GetRows().get(0);
            int date;
            int seId;
            int queryId;
            Query query = null;
            String domainId;
            DomainValue domain = null;
            String domain_;
            int urlId;
            // The note id is already known, so the row starts with the date and the columns follow
            // in the same order as in the list reader, less the id.
            int i = 0;
            date = Integer.parseInt(item[i++], 10);
            seId = Integer.parseInt(item[i++], 10);
            queryId = Integer.parseInt(item[i++], 10);
            query = Project.this.GetStorage().loadQueryById(this, queryId);
            domainId = item[i++];
            domain = Project.this.GetDomains(this).GetDomainForId(Integer.valueOf(domainId));
            domain_ = item[i++];
            urlId = Integer.parseInt(item[i++], 10);
            record = new Note(noteId, date, query, seId, domain, domain_, urlId, 2, false);
        }
        @Override
        public String getTitle() {
            return "ProjectNoteRecordReader";
        }
        public Note getRecord() {
            return record;
        }
    }
}
