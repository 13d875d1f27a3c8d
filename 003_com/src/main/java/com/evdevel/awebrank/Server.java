/*
 * Configures and runs the ranking server as a ServerApplication subclass. GetInstance builds the
 * singleton and wires the build-105 schemas into the database, project connection, session and
 * application storage layers. main then initializes and starts it, beginning the license check on
 * success and clearing the service running flag on either failure. The base class calls the
 * overrides here for storage, the data directory, report templates and project loading.
 * ProjectUpgrader opens each project, upgrades its schemas when allowed and deletes ranking data
 * by day range; many other hooks are empty or return fixed values.
 */
package com.evdevel.awebrank;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase;
import com.evdevel.ApplicationBase2;
import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.db.SqlStatements;
import com.evdevel.awebrank.db.schema.AppDatabaseSchema;
import com.evdevel.awebrank.db.schema.DatabaseSchema;
import com.evdevel.awebrank.db.schema.RankSchema;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.awrserver.registry.AbstractProject;
import com.evdevel.awrserver.registry.ProjectConnection;
import com.evdevel.awrserver.registry.ProjectSession;
import com.evdevel.awrserver.server.ServerApplication;
import com.evdevel.db.SimpleDatabase;
import com.evdevel.db.schema.DbSchemaUpgradeTool;
import com.evdevel.project.ProjectManager;
import com.evdevel.project.ProjectStorage2;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.ConfigurationListener;
import com.evdevel.util.FileUtils;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.PatchUpdater;

import java.io.File;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.prefs.Preferences;

/**
 * AWR Server for Advanced Web Ranking
 */
public class Server extends ServerApplication {

    private static final String serviceName =  "AWR server";
    private static ResourceBundle resourceBundle2;

    private static final String demoArchiveName = "awrdemo.zip";

    static {
        // Set in a static initializer, so the inherited value is fixed before any instance exists.
        applicationType = 0;
    }

    /**
     * Returns the server instance, creating it on first use.
     * 
     * @return Server
     */
    public static Server GetInstance() {
        // The instance must be assigned before getBuildNumber is called through it; one build
        // number then selects the rank, project and application schemas, so all of them match.
        if (instance == null) {
            instance = new Server();
            setRemoteDatabaseAccess(false);
            AbstractApplication.setAppClass(Server.class);
            int buildNumber = ((Server) instance).getBuildNumber();
            RankSchema schema = RankSchema.getInstance(buildNumber);
            SimpleDatabase.setSchemaChange(schema);
            ProjectConnection.setSchema(schema);
            ProjectSession.setSchema(DatabaseSchema.getInstance(buildNumber));              
            ApplicationBase2.setSchemaSource(AppDatabaseSchema.getInstance(buildNumber));
        }
        return (Server) instance;
    }
    
    private Server() {}
    
    @Override
    protected int getBuildNumber() {
        // Also returned as the client database version, so raising it changes both the schemas
        // selected and the version written.
        return 105;
    }

    /**
     * @return the version of the database schema the server writes
     */
    @Override
    protected int getClientDbVersion() {
        return getBuildNumber();
    }

    @Override
    protected Class getMainClass() {
        return Server.class;
    }

    @Override
    protected String getAppName() {
        return "com/evdevel/awebrank/Server.class";
    }

    /**
     * Loads the application resource bundle on first use.
     *
     * @return ResourceBundle
     */
    public static ResourceBundle GetApplicationResourceBundle() {
        if (resourceBundle2 == null) {
            // Named after the Application class rather than Server, so the server shares the
            // client's strings; loaded once with the locale current at the first call and cached
            // afterwards.
            resourceBundle2 = ResourceBundle.getBundle(
                Application.class.getName(), GetLocale());
        }
        return resourceBundle2;
    }

    // create a project to be able to take care of all the tasks related to upgrading it
    @Override
    protected AbstractProject createProject(String name) throws ConfigurationException {
        // Projects created here are ProjectUpgrader instances, whose configure runs the schema
        // upgrade check.
        return new ProjectUpgrader(name);
    }

    /**
     * A project counts as existing when logDirectory/data/<name> is a directory; a plain file with
     * that name gives false.
     */
    boolean hasDataSubdirectory(String name) {
        File projectData = new File(logDirectory + File.separator + "data" + File.separator + name);
        return projectData.exists() && projectData.isDirectory();
    }

    @Override
    protected String getDefaultDataDir() {
        return "AWR User Data";
    }
    
    /**
     * Entry point.
     * @param args
     */
    public static void main(String args[]) {
        // Sets the app class before GetInstance, so it is already in place while the Server
        // constructor runs, before GetInstance sets it again.
        setAppClass(Server.class);

        Server server = Server.GetInstance();

        if (server.initialize()) {
            if (server.start2()) {
                System.out.println("AWR Server v." + server.getFullVersion() + " started.");
                LicenseManager.startLicenseCheck();
            } else {
                ServerService.stop();
            }
        } else {
            ServerService.stop();
        }

        // Runs on every path, whether startup succeeded or failed.
        server.removeServiceLogHandler();
    }

     
    /**
     * Get the name of this application
     * @return the name of this application
     */
    @Override
    protected String getProductName() {
        return serviceName;
    }

    @Override
    protected String getStoredDataDir ()
    {
        // Read from the machine-wide system preference node, not the user node; null when nothing
        // was ever stored.
        return Preferences.systemNodeForPackage(Server.class).get("ServerDataDir", null);
    }

    @Override
    protected void storeDataDir(String dataDir) {
        Preferences.systemNodeForPackage(Server.class).put("ServerDataDir", dataDir);
    }

    @Override
    protected AbstractReportTemplate createReportTemplate(int templateType) {
        AbstractReportTemplate template;
        if (templateType == 1) {
            // Type 1 selects the trigger template; every other value, including unknown ones, gets
            // the standard report template.
            template = new TriggerReportTemplate();
        } else {
            template = new ReportTemplate();
        }

        return template;
    }

    @Override
    protected Vector loadProjectDays(String projectName, ProjectStorage2 projectState) {
        return Project.GetProjectUpdateDays(projectState);
    }

    @Override
    protected ProjectManager getExternalStorage(String dataDir)
            throws ConfigurationException {
        // Loads the projects from the given directory without a progress listener.
        return AwrProjectLoader.load(dataDir, (ConfigurationListener) null);
    }

    @Override
    protected boolean initStorage(boolean createNew) {
        try {
            // Opens the preferences database in logDirectory; a ConfigurationException is logged
            // at INFO and reported as false rather than thrown.
            applicationStorage = RankApplication.openInstance(logDirectory, createNew);
            return true;
        } catch (ConfigurationException e) {
            AbstractApplication.log(Level.INFO, "Cannot load application preferences database ", e);
            return false;
        }
    }


    @Override
    public void StartServerRegistrationWizard() {
    }

    @Override
    protected void logMessage(String message) {
        // LicenseManager keeps the message and saves it at once, so each call writes the license
        // store.
        LicenseManager.setMessage(message);
        LicenseManager.save();
    }

    @Override
    public int GetServerLicenseFromWebServer(String clientIP) {
        return 0;
    }

    @Override
    protected void onStopped() {
        ServerService.stop();
    }

    @Override
    public void CheckAndUnpackDemo() {
        // Nothing is done until the log directory is known.
        if (logDirectory == null) {
            return;
        }

        File workingDir = new File(logDirectory + File.separator + "data");

        // Looks for the archive beside the jar, or in the current working directory when the jar
        // location is unknown; without the archive nothing is unpacked.
        String applicationFolder = PatchUpdater.getJarDirectory(Server.class.getClassLoader());

        if (applicationFolder == null) {
            applicationFolder = new File(".").getAbsolutePath();
        }

        String archiveName = applicationFolder + File.separator + demoArchiveName;

        if (!new File(archiveName).exists()) {
            return;
        }

        try
        {
            // Unzips into logDirectory/data on each call where the archive exists; any failure is
            // logged at FINE and ignored, so startup continues.
            FileUtils.unzip(archiveName, workingDir.getPath());
        } catch (Exception e)
        {
            AbstractApplication.log(Level.FINE, "Could not unzip demo.zip", e);
        }
    }

    @Override
    protected void showTooManyUsersRunning(int maxAllowed, boolean atStartup) {

    }

    @Override
    protected void checkProjectsLimit(boolean isInitialized)
    {
    }

    @Override
    protected int getMaxProjects() {
        return 0;
    }

    @Override
    protected void applySettings() {
        // Saves the license only for new versions; otherwise nothing is applied.
        if (LicenseManager.isNewVersion()) {
            LicenseManager.save();
        }
    }

    @Override
    public String GetApplicationVersion() {
       return "7.5";
    }

    @Override
    protected boolean isHistoryInSent() {
        return false;
    }

    @Override
    public String GetPatchVersion() {
        return "";
    }

    @Override
    public String GetVersion() {
        return "7.5";
    }

    @Override
    protected void openInBrowser(String url) {
    }

    @Override
    protected void runPeriodicTasks() {
        // Nothing for web ranking server
    }

    public int GetEvaluationLicenseType() {
        return 0;
    }

    public void OpenPurchaseUrl() {
    }

    public void ShowEvaluationDialog(AbstractUserInterface parent) {
    }

    public void UpgradeLicense(int licenseType, AbstractUserInterface parent) {
    }

    /**
     * Class to handle the upgrade of one project
     */
    private class ProjectUpgrader extends AbstractProject {
        ProjectUpgrader(String name) {
            super(name);
        }

        @Override
        public void configure(boolean allowUpgrade) throws ConfigurationException {
            // busy ends true only when new schemas exist but allowUpgrade is false.
            busy = false;

            // If there is no data subdirectory, this is an import operation
            boolean importOperation = !hasDataSubdirectory(getProjectName());

            boolean repeat = false;

            DbSchemaUpgradeTool upgradeTool = null;

            // Each pass reinitializes the stores and reopens the project; the loop repeats for as
            // long as upgradeSchema returns true.
            do {
                repeat = false;
                initStores();

                // upgrade the database
                try {
                    getProjectState().openProject(getProjectName(), importOperation);

                    // The month store is given the project database's upgrade tool before its
                    // configure runs.
                    upgradeTool = getProjectState().getDatabase().getUpgradeTool();
                    getMonthStore().getDatabase().setUpgradeTool(upgradeTool);
                    getMonthStore().configure(getProjectState().isDatabaseEmpty(), importOperation);

                    if (upgradeTool != null && upgradeTool.hasNewSchemas()) {
                        if (allowUpgrade) {
                            repeat = upgradeSchema(upgradeTool,
                                    getProjectName(),
                                    logDirectory + File.separator + "data" + File.separator,
                                            logDirectory + File.separator + "tmp" + File.separator);
                        } else {
                            busy = true;
                        }
                    }
                } catch (ConfigurationException e) {
                    // SQLite failures, and failures while either database is open, reset the
                    // project, and the second case also logs an unsupported-format message. An
                    // incompatible version resets the project and logs too. Every
                    // ConfigurationException is rethrown.
                    if (e.GetStatus() == ConfigurationException.kSqliteFailed) {
                        reset();
                    } else if (getProjectState().isDatabaseOpen() || getMonthStore().getDatabase().isConnected()) {
                        reset();
                        ApplicationBase.log(
                                Level.INFO,
                                LocalizedStrings.format(GetApplicationResourceBundle(),
                                "Unsupported database file format.",
                                e.getMessage())
                        );
                    } else if (e.GetStatus() == ConfigurationException.kIncompatibleDbVersion) {
                        reset();
                        ApplicationBase.log(
                                Level.INFO,
                                LocalizedStrings.format(GetApplicationResourceBundle(),
                                "Unsupported project preferences database file format.",
                                e.getMessage())
                        );
                    }

                    throw e;
                } finally {
                    // Clears the tool after every pass, whether that pass upgraded, asked to
                    // repeat or threw.
                    if (upgradeTool != null) {
                        upgradeTool.clearAll();
                    }
                }
            } while (repeat);

            // Reached only when no exception escaped the loop.
            setReady(false);
        }


        @Override
        public void deleteDataInRange(int startDay, int endDay)
                throws SQLite.Exception {
            // The four deletes for the day range run between begin and commit in one transaction,
            // so they are applied together.
            execute("begin; ");
            execute(SqlStatements.deleteRankDataBetween(startDay, endDay));
            execute(SqlStatements.deleteTopSitesInTimeBetween(startDay, endDay));
            execute(SqlStatements.deleteVisibilityInTimeBetween(startDay, endDay));
            execute(SqlStatements.deleteVisibilityInTimeForSeBetween(startDay, endDay));
            execute("commit; ");
        }

    }


}
