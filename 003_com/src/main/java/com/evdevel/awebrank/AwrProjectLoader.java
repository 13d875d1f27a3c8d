/*
 * Keeps one shared loader for the current project and builds an AWRProjectInformation in stages:
 * general information first, then preferences, search engines and the day list, then the one
 * section chosen by the infoToLoad code. createInformation drives the flow. With a database it
 * asks getProjectLinks for stored trigger and export-template links and merges them after the
 * built-in templates; without one it takes the same data from the Project object. Trigger loading
 * also attaches condition details read through the database. The remaining overrides pass settings
 * lists to and from AwebrankApplication's storage helpers.
 */
package com.evdevel.awebrank;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.ReportSettings;
import com.evdevel.ProjectSnapshot;
import com.evdevel.awebrank.db.ExportTemplateResultSet;
import com.evdevel.awebrank.project.AWRProjectInformation;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.db.ProjectDatabase3;
import com.evdevel.data.DateEntry;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectBase;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.project.ProjectInformation;
import com.evdevel.project.ProjectManager;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.util.ConfigurationListener;
import com.evdevel.util.JulianDay;
import com.evdevel.util.JulianDayCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

public class AwrProjectLoader extends ProjectManager {
    /**
     * Shared loader; loadInstance creates it on first use, and onStorageClosed clears it so the
     * next call builds a new one.
     */
    private static AwrProjectLoader instance;
    /**
     * Created on the first search-engine read and shared by every loader; fillSearchEngines binds
     * it to each information object in turn before reading.
     */
    private static AwebrankApplication.ProjectInformationReader infoReader = null;

    /**
     * Same as loadInstance, with database creation turned off.
     */
    public static synchronized AwrProjectLoader load(String projectName, ConfigurationListener listener) throws com.evdevel.ConfigurationException {
        return loadInstance(projectName, listener, false);
    }

    public static synchronized AwrProjectLoader loadInstance(String projectName, ConfigurationListener listener, boolean createDb) throws com.evdevel.ConfigurationException {
        if (instance == null) {
            instance = new AwrProjectLoader(projectName);
            instance.loadWithUpgrade(projectName, listener, createDb);
        } else {
            // changed is true when the remembered state flag no longer matches whether database
            // access is remote.
            boolean changed = getStateFlag() != AbstractApplication.IsRemoteDatabaseAccess();
            // An existing instance is reused without reloading only when the access mode is
            // unchanged, the flag is false and the name matches. For example, loading the same
            // name twice in local mode with the flag false returns the cached instance as is.
            if (changed || getStateFlag() || instance.getCurrentProjectName().compareTo(projectName) != 0) {
                instance.hasLicense();

                if (changed) {
                    // The flag is synced before reloading, so the next call compares against the
                    // new access mode.
                    setStateFlag(AbstractApplication.IsRemoteDatabaseAccess());
                }

                instance.loadWithUpgrade(projectName, listener, createDb);
            }
        }

        return instance;
    }

    private AwrProjectLoader(String projectName) throws com.evdevel.ConfigurationException {
        super(projectName);
    }

    /** {@inheritDoc} */
    @Override
    public void onStorageClosed() {
        // Dropping the singleton makes the next load call construct a fresh loader instead of
        // reusing this one.
        instance = null;
    }

    /** {@inheritDoc} */
    @Override
    public ProjectSnapshot getProjectLinks(int projectId, ProjectDatabase3 db, boolean keepCurrentContext, ProjectInformation projectInformation, int flags) {
        // ProjectManager declares getProjectLinks abstract: the links are built here only.
        ProjectSnapshot links = null;

        // Trigger links are loaded when there is no information yet, or when triggers are missing
        // and either flags is 3 or the context is kept. For example, flags 3 with
        // keepCurrentContext false and no triggers loads them, but flags 3 with triggers already
        // set skips this block.
        if ((projectInformation == null) || (((flags == 3) || keepCurrentContext) && (((AWRProjectInformation) projectInformation).GetTriggers() == null))) {
            if (links == null) {
                links = new ProjectSnapshot(null, null, null, null, null, null, null, null, null, null);
            }
            links.setExtraLinks(AwebrankApplication.loadTriggerLinks(
                projectId, this, links, db, projectInformation));
        }

        // Export-template links follow the same rule with flags 4 and the export templates. The
        // result goes into the snapshot's temp-file slot, which createInformation reads back for
        // code 4.
        if ((projectInformation == null) || (((flags == 4) || keepCurrentContext) && (((AWRProjectInformation) projectInformation).GetExportDataTemplates() == null))) {
            if (links == null) {
                links = new ProjectSnapshot(null, null, null, null, null, null, null, null, null, null);
            }
            links.setTempFiles(AwebrankApplication.loadExportTemplateLinks(
                this, projectId, links, db, projectInformation));
        }

        // Null when neither block ran.
        return links;
    }

    /** {@inheritDoc} */
    @Override
    public ProjectInformation createInformation(int projectId, ProjectDatabase3 db, AbstractProject project, int infoToLoad, ProjectInformation data) throws ConfigurationException {
        String projectName = getProjects((DatabaseAccess) null).GetProjectName(projectId);

        ArrayList reportTemplates = null;
        ArrayList triggers = null;
        ArrayList exportTemplates = null;

        AWRProjectInformation projectInfo = null;

        // A new information object always gets the general block, and fillGeneralInformation
        // throws on a null db. So the db == null branches below are only reached when a data
        // object is passed in.
        if (data == null) {
            projectInfo = new AWRProjectInformation(projectName);
            projectInfo.SetProjectId(projectId);
            fillGeneralInformation(projectId, db, projectInfo, (Project) project);
            if (db != null) {
                projectInfo.SetDBVersionChanged(db.hasVersionChanged());
                // When the schema version changed, only the general block is returned and no
                // further database reads are made.
                if (projectInfo.HasDBVersionChanged()) {
                    return projectInfo;
                }
            }

        } else {
            projectInfo = (AWRProjectInformation) data;
        }

        // This check also covers a passed-in object that was flagged on an earlier call.
        if (projectInfo.HasDBVersionChanged()) {
            return projectInfo;
        }

        // Code 0 asks for general information only.
        if (infoToLoad == 0) {
            return projectInfo;
        }

        if (db != null) {
            // Preferences, search engines and the day list are filled for every nonzero code, and
            // only when still missing. Repeated calls on the same object therefore add sections
            // without reloading these.
            if (projectInfo.GetPreferences() == null) {
                projectInfo.SetPreferences(ProjectBase.loadPreferences(db));
            }
        }
        fillSearchEngines(db, projectInfo, (Project) project);

        // Code 6 adds user notes and code 7 adds log notes; codes 2, 3, 4 and 8 are handled below.
        if (infoToLoad == 6) {
            fillUserNotes(db, projectInfo, (Project) project);
        }

        if (infoToLoad == 7) {
            loadProjectLogNotes(projectInfo);
        }

        if (projectInfo.GetAllDays() == null) {
            if (db != null) {
                projectInfo.SetAllDays(Project.GetAllDays(db));
            } else {
                projectInfo.SetAllDays(((Project) project).GetAllDays((DatabaseAccess) null));
            }
        }

        ProjectSnapshot projectLinks = null;

        if (db != null) {
            // load the templates from db
            projectLinks = getProjectLinks(projectId, db, false, projectInfo, infoToLoad);
            if (projectLinks == null) {
                projectLinks = new ProjectSnapshot(null, null, null, null, null, null, null, null, null, null);
            }
            if (infoToLoad == 8) {
                projectLinks.getFolders();
            }

            if (infoToLoad == 2) {
                ArrayList links = projectLinks.getLinks();

                // Built-in global templates come first, followed by the project's stored ones.
                reportTemplates = mergeReportTemplates(projectId, db, links, projectInfo);
            }
            if (infoToLoad == 3) {
                ArrayList extraLinks = projectLinks.getExtraLinks();
                triggers = loadTriggers(db, extraLinks);
            }
            if (infoToLoad == 4) {
                ArrayList links = projectLinks.getTempFiles();

                exportTemplates = mergeExportTemplates(projectId, links, projectInfo);
            }
        } else {
            // Without a database, the same sections come from the in-memory Project.
            if (infoToLoad == 2) {
                reportTemplates = ((Project) project).GetReportTemplates();
            }
            if (infoToLoad == 3) {
                triggers = Project.GetTriggers(this, (Project) project);
            }
            if (infoToLoad == 4) {
                exportTemplates = getExportTemplates((Project) project);
            }
        }

        if (infoToLoad == 8) {
            // The project's own schedulers are listed first, and those found by findSchedulers are
            // appended to that list.
            HashtableResultSet schedulers = getSchedulerTemplatesByProject();
            ArrayList scpc = findSchedulers(projectId, schedulers);
            ArrayList currentProjectScheds = getSchedulersForProject(projectId, schedulers);
            if (scpc != null) {
                currentProjectScheds.addAll(scpc);
            }
            projectInfo.SetSchedulers(currentProjectScheds);

        }

        // Only the section matching the code is stored; for other codes these variables stay null
        // and the information object keeps its current section.
        if (infoToLoad == 2) {
            projectInfo.SetReportTemplates(reportTemplates);
        }

        if (infoToLoad == 3) {
            projectInfo.SetTriggers(triggers);
        }

        if (infoToLoad == 4) {
            projectInfo.SetExportDataTemplates(exportTemplates);
        }

        return projectInfo;
    }

    /**
     * Returns null for a null project or when no template is built. Otherwise it returns one
     * ReportTemplate per UI template, keeping that template's global flag, with the project
     * applied and its options loaded from storage.
     */
    private ArrayList getExportTemplates(Project project) {

        if (project == null) {
            return null;
        }

        Collection templates = AwebrankApplication.buildExportTemplates(getStorage(), project.GetID(), (ExportTemplateResultSet) null);
        ArrayList projectTemplates = null;

        if (templates != null) {
            for (Object o : templates) {
                ReportUITemplate temp = (ReportUITemplate) o;
                ReportTemplate rt = new ReportTemplate(temp.GetId(), temp.GetName(), temp.IsGlobal(), temp.GetDescription());

                rt.applyProject(project);
                ReportSettings.loadReportTemplateOptionsInto(rt.getResultSet(), rt.getId(), getStorage());

                if (projectTemplates == null) {
                    projectTemplates = new ArrayList<>();
                }

                projectTemplates.add(rt);
            }
        }
        return projectTemplates;
    }

    /**
     * Fills the general map under string keys: 0 creation date, 1 last update, 2 last backup, 3
     * size, 4 description and 5 name. A stored -1 triggers a fallback, -2 is written when the
     * fallback finds nothing, and SetUpdated records whether any fallback ran.
     */
    private void fillGeneralInformation(int projectId, ProjectDatabase3 db, AWRProjectInformation iResultSet, Project project) {

        if (db == null) {
            throw new RuntimeException("Database cannot be null");
        }

        HashMap resultSet = new HashMap();
        iResultSet.SetGeneralInformation(resultSet);

        ProjectInformation dataSet = getProjects((DatabaseAccess) null).GetProjectInfo(projectId);

        // An unknown project falls back to an empty ProjectInformation, so the getters below still
        // have an object to read.
        if (dataSet == null) {
            dataSet = new ProjectInformation();
        }

        boolean needUpdate = false;
        int j;

        if (dataSet.GetCreationDate().GetJulianDay() != -1) {
            resultSet.put("0", dataSet.GetCreationDate());
        } else {
            // The day-based fallbacks run only while the schema version is unchanged; otherwise
            // keys 0 and 1 stay absent from the map.
            if (!db.hasVersionChanged()) {
                Vector dataVector = Project.GetProjectDays(db, project);
                j = dataVector.size();
                DateEntry entry = null;
                if (j > 0) {
                    // The last entry of the day list is taken as the creation date; for example,
                    // three days give index 2. An empty list gives a new default JulianDay.
                    entry = (DateEntry) dataVector.get(j - 1);
                }
                if (entry != null) {
                    resultSet.put("0", entry.getJulianDay());
                } else {
                    resultSet.put("0", new JulianDay());
                }
                // Only the creation date is written back to the data set; the last update and
                // backup fallbacks are kept in the map only.
                dataSet.SetCreationDate((JulianDay) resultSet.get("0"));
                needUpdate = true;
            }
        }

        resultSet.put("4", dataSet.GetProjectDescription());

        if (dataSet.GetLastUpdateDate().GetJulianDay() != -1) {
            resultSet.put("1", dataSet.GetLastUpdateDate());
        } else {
            if (!db.hasVersionChanged()) {
                Vector dataVector = Project.GetProjectDays(db, project);
                DateEntry entry = null;
                if (dataVector.size() > 0) {
                    // The first entry of the day list serves as the last update date.
                    entry = (DateEntry) dataVector.get(0);
                }
                if (entry != null) {
                    resultSet.put("1", entry.getJulianDay());
                } else {
                    resultSet.put("1", new JulianDay(-2));
                }
                needUpdate = true;
            }
        }

        String projectName = getProjects((DatabaseAccess) null).GetProjectName(projectId);

        if (dataSet.GetLastBackupDate().GetJulianDay() != -1) {
            resultSet.put("2", dataSet.GetLastBackupDate());
        } else {
            // The backup and size fallbacks do not depend on the schema version.
            int julian = Application.GetLastBackupDate(projectName, this);

            if (julian != -1) {
                resultSet.put("2", new JulianDay(julian));
            } else {
                resultSet.put("2", new JulianDay(-2));
            }
            needUpdate = true;
        }

        resultSet.put("5", projectName);

        if (dataSet.GetSize().intValue() != -1) {
            resultSet.put("3", dataSet.GetSize());
        } else {
            long dataSize = getProjectSize(projectName);
            if (dataSize != -1) {
                resultSet.put("3", JulianDayCache.cachedLong(dataSize));
            } else {
                resultSet.put("3", JulianDayCache.cachedLong(-2L));
            }
            // The data set keeps the raw size, which is -1 when unknown, while the map holds -2 in
            // that case.
            dataSet.SetSize(dataSize);
            needUpdate = true;
        }

        iResultSet.SetUpdated(needUpdate);
    }

    private void fillUserNotes(ProjectDatabase3 db, AWRProjectInformation projectView, Project project) {
        projectView.SetNotes(db != null ? Project.GetAllUserNotes(db, getStorage()) : project.GetAllUserNotes());
    }

    private void fillSearchEngines(ProjectDatabase3 db, AWRProjectInformation projectView, Project project) {
        // nothing to load when the version changed or the search engines are already loaded
        if (projectView.HasDBVersionChanged() || (projectView.GetSearchEnginesResultSet() != null)) {
            return;
        }

        // lazy initialization
        if (infoReader == null) {
            infoReader = new AwebrankApplication.ProjectInformationReader();
        }

        // Binding the shared reader to this view first makes the read fill this object.
        infoReader.setProjectInformation(projectView);

        if (db != null) {
            // With a database the read goes through readDatabases; otherwise the project reads
            // with its own settings.
            AbstractProject.readDatabases(db, getStorage(), infoReader);
        } else {
            project.readDatabasesWithSettings(infoReader);
        }
    }

    /**
     * Returns a new list, never null, with built-in templates ahead of stored ones, each with its
     * options loaded from storage.
     */
    private ArrayList mergeReportTemplates(int projectId, ProjectDatabase3 db, ArrayList reportTemplates, ProjectInformation projectInformation) {
        ArrayList mergedTemplates = new ArrayList();

        // create the default report templates
        ArrayList coreReportTemplates = createReportTemplates(projectInformation);

        if (coreReportTemplates != null) {
            mergedTemplates.addAll(coreReportTemplates);
        }

        if (reportTemplates != null) {
            mergedTemplates.addAll(reportTemplates);
        }

        for (Object e : mergedTemplates) {
            ReportTemplate template = (ReportTemplate) e;
            ReportSettings.loadReportTemplateOptionsInto(template.getResultSet(), template.getId(), getStorage());
        }

        return mergedTemplates;
    }

    /**
     * Built-in report templates are the global ones; returns null when no report types exist.
     */
    private ArrayList createReportTemplates(ProjectInformation projectInfo) {
        ArrayList types = getReportTemplates();
        ArrayList returnList = null;

        if (types == null) {
            return null;
        }

        for (Object o : types) {
            ReportUITemplate template = (ReportUITemplate) o;

            ReportTemplate rt = new ReportTemplate(template.GetId(), template.GetName(), true, template.GetDescription());
            rt.setProjectInformation(projectInfo);

            if (returnList == null) {
                returnList = new ArrayList();
            }
            returnList.add(rt);
        }

        return returnList;
    }

    /**
     * Same merge as for report templates, with the global export templates first; the result is
     * never null.
     */
    private ArrayList mergeExportTemplates(int projectId, ArrayList exportTemplates, ProjectInformation projectInformation) {
        ArrayList mergedTemplates = new ArrayList();

        // load the default export templates
        ArrayList internalTemplates = null;

        internalTemplates = loadExportTemplates(projectInformation);

        if (internalTemplates != null) {
            mergedTemplates.addAll(internalTemplates);
        }

        if (exportTemplates != null) {
            mergedTemplates.addAll(exportTemplates);
        }

        for (Object e : mergedTemplates) {
            ReportTemplate template = (ReportTemplate) e;
            ReportSettings.loadReportTemplateOptionsInto(template.getResultSet(), template.getId(), getStorage());
        }

        return mergedTemplates;
    }

    /**
     * Puts default backup templates ahead of custom triggers and returns null only when both are
     * null. Each element is cast to TriggerReportTemplate, so both lists must hold that type.
     */
    public ArrayList loadTriggers(ProjectDatabase3 db, ArrayList customTriggers) {
        ArrayList returnList = null;

        ArrayList defaultTriggers = AwebrankApplication.buildBackupTemplates(this);

        if (defaultTriggers != null) {
            returnList = new ArrayList();
            returnList.addAll(defaultTriggers);
        }

        if (customTriggers != null) {
            if (returnList == null) {
                returnList = new ArrayList();
            }

            returnList.addAll(customTriggers);
        }

        if (returnList == null) {
            return returnList;
        }

        // now attach conditions details
        for (Object o : returnList) {
            final TriggerReportTemplate strt = (TriggerReportTemplate) o;
            // Conditions are loaded by trigger id and set on the template before their details are
            // attached.
            ArrayList conditions = AwebrankApplication.loadTriggerConditions(getStorage(), strt.getId());

            strt.setConditions(conditions);

            // The anonymous reader can only capture effectively final locals, so the conditions
            // and id are copied here. The conditions are read back from the template after being
            // set.
            final ArrayList finalConditions = strt.getConditions();
            final int pId = strt.getId();

            // Each trigger gets its own database read, and the reader passes itself to the
            // ProjectStorage lookups.
            AbstractProject.readDatabases(db, new ProjectDataAccess() {

                @Override
                public void execute() throws SQLite.Exception {
                    HashMap searchTriggers = ProjectStorage.getSearchEngineTriggerConditions(pId, this);
                    HashMap keywordTriggers = ProjectStorage.getKeywordTriggerConditions(pId, this);
                    HashMap urlTriggers = ProjectStorage.getURLTriggerConditions(pId, this);

                    // Search-engine, keyword and URL details are attached to the trigger's
                    // conditions.
                    TriggerReportTemplate.attachConditionDetails((Collection) finalConditions, searchTriggers, keywordTriggers, urlTriggers);
                }

                @Override
                public String getTitle() {
                    return "LoadProjectTriggersReader";
                }
            });
        }
        return returnList;
    }

    /**
     * Builds the global export templates; returns null when none are defined.
     */
    private ArrayList loadExportTemplates(final ProjectInformation projectInformation) {
        Collection templates = AwebrankApplication.loadExportTemplateList(getStorage(), (ExportTemplateResultSet) null);

        if (templates == null) {
            return null;
        }

        ArrayList returnList = null;

        for (Object o : templates) {
            ReportUITemplate temp = (ReportUITemplate) o;
            ReportTemplate rt = new ReportTemplate(temp.GetId(), temp.GetName(), true, temp.GetDescription());
            rt.setProjectInformation(projectInformation);

            if (returnList == null) {
                returnList = new ArrayList();
            }

            returnList.add(rt);
        }

        return returnList;
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasLicense() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isServerDatabase() {
        return false;
    }

    /** The server registration is the licence manager's loaded server licence (as in RankApplication). */
    @Override
    protected boolean isServerRegistered() {
        return com.evdevel.LicenseManager.isServerLicenseLoaded();
    }

    @Override
    protected Class getPreferencesClass() {
        return AdvancedWebRanking.class;
    }

    /**
     * The data files are the local settings list from storage; onProjectUpdatesLoaded writes that
     * same store back.
     */
    @Override
    public ArrayList getDataFiles() {
        return AwebrankApplication.loadLocalSettings(getStorage());
    }

    /**
     * The exclusion list comes from the AdWords settings store, which onSchedulesChanged writes.
     */
    @Override
    public ArrayList getExclusionFiles() {
        return AwebrankApplication.loadAdwordsSettings(getStorage());
    }

    /**
     * The filters for an id are its keyword categories, which onScheduleSaved saves under the same
     * id.
     */
    @Override
    public ArrayList getDataFilters(int id) {
        return AwebrankApplication.loadKeywordCategoryList(getStorage(), id);
    }

    @Override
    public void onProjectUpdatesLoaded(ArrayList report) {
        AwebrankApplication.saveLocalSettings(report, getStorage());
    }

    @Override
    public void onSchedulesChanged(ArrayList templates) {
        AwebrankApplication.writeAdwordsSettings(templates, getStorage());
    }

    @Override
    public void onScheduleSaved(ArrayList trigger, int id) {
        AwebrankApplication.saveKeywordCategories(trigger, getStorage(), id);
    }

    /** {@inheritDoc} */
    @Override
    public void onDataReset() {}

    /**
     * The file is accepted and ignored.
     */
    @Override
    public void addReportFile(final File projectFile) {}
}
