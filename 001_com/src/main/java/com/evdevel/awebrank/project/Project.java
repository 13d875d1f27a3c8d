/*
 * Keeps one rank-tracking project in memory and moves it between the memory lists and a folder
 * named after the project under the application's data directory. The folder holds text files for
 * active and inactive search engines, queries, inactive queries, colored client URLs and emails,
 * plus one hash-named subdirectory per engine and per engine/query pair. LoadProject clears the
 * lists and refills them from those files, and SaveProject rebuilds the directories and rewrites
 * every file from the lists. The selected engine, query and URLs are kept here as well, and each
 * change is pushed to registered ProjectListener observers. Preferences store which project was
 * open last and, for each project, what was selected.
 */
package com.evdevel.awebrank.project;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.listeners.QueryDatabase;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.util.BundleMessages;
import com.evdevel.util.FileUtils;
import com.evdevel.util.LicenseManager;
import com.evdevel.util.LogUtil;
import com.evdevel.util.Md5Util;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

public class Project {

    /**
     * Orders Long timestamps newest first. For example, compare(5, 3) gives -1, so 5 sorts before
     * 3.
     */
    class LongDescendingComparator implements Comparator {

        public int compare(Object o1, Object o2) {
            Long l1 = (Long) o1;
            Long l2 = (Long) o2;

            // Only the sign of the difference is used. A negative value means l1 is older, so it
            // sorts after l2.
            long diff = l1 - l2;

            if (diff <0)
                return 1;

            if (diff == 0)
                return 0;

            // l1>l2
            if (diff > 0)
                return -1;

            return -1;

        }

    }

    public static final String defaultProjectName = "MyProject";
    /**
     * Key names for the preferences node that belongs to one project. The two time keys hold the
     * range bounds as longs, and a stored value of 0 matches the defaults below.
     */
    public static final String timeRangeStartKey = "TimeRangeStart";
    public static final String timeRangeStopKey = "TimeRangeStop";
    public static final long timeRangeStartDefault = 0;
    public static final long timeRangeStopDefault = 0;
    public static final String lastSearchEngineKey = "Last Search Engine";
    public static final String lastQueryKey = "Last Query";
    public static final String selectedReportKey = "Selected Report";

    /**
     * This key lives on the package preferences node itself, not on a per-project node. It names
     * the project to open when the constructor gets no name.
     */
    private static final String lastProjectKey = "Last";

    /**
     * Stays null until SetDatabase is called. LoadProject checks it for null before pointing it at
     * the project folder, but ReadAllDays and ReadAllDaysSEQ call it directly.
     */
    private QueryDatabase database;

    /**
     * Names in this list are ignored by AddSearchEngineName. CloseProject empties it.
     */
    private final ArrayList excludedSearchEngineNames;
    /**
     * Active engines, written with status 1 in engines.dat. The inactive list below holds every
     * other nonzero status that the registry knows. Both lists are filled from the registry's
     * spelling of each name.
     */
    private final ArrayList searchEngineNames;
    private final ArrayList inactiveSearchEngineNames;
    /**
     * Query objects in file order. Names are unique ignoring case when they are added through
     * AddQuery.
     */
    private final ArrayList queries;
    private final ArrayList inactiveQueries;
    private final ArrayList projects;
    /**
     * NamedColor entries for the client's URLs. After loading they are sorted by name in
     * descending order, and the prefix lookups in GetURLColor and SetURLColor rely on that order.
     */
    private final ArrayList clientURLs;
    private final ArrayList emails;

    /**
     * Distinct nonzero timestamps, newest first. The list is null until ReadAllDays finds data.
     */
    private ArrayList allDays;

    private Query selectedQuery;
    /**
     * Null means nothing is selected, which is different from an empty selection. Entries are the
     * same NamedColor objects that are held in clientURLs.
     */
    private ArrayList selectedURLs;
    private String selectedSearchEngineName;

    private String projectName;

    private final SearchEngineRegistry searchEngineManager;

    /**
     * Set only through SetTimeRange and persisted by SaveSelected. The constructor does not read
     * them back.
     */
    private long timeRangeStart = 0;
    private long timeRangeStop = 0;

    private final Logger logger;

    /**
     * Created lazily by AddProjectObserver. Every notify method returns at once while this is
     * still null.
     */
    private ArrayList observers;

    private NewProjectAction newProjectAction = null;

    private final ResourceBundle messages;

    class ReverseStringComparator implements Comparator {

        public int compare(Object o1, Object o2) {
            String s1 = (String) o1;
            String s2 = (String) o2;

            return s2.compareTo(s1);
        }

        public boolean equals(Object obj) {
            return super.equals(obj);
        }

    }

    /**
     * Sets up logging, messages and empty lists, and scans the data folder into the project list.
     * It does not read any project files, so the lists stay empty until LoadProject runs. A null
     * name picks the project that SavePrefs remembered last, or "MyProject" if none was stored.
     */
    public Project(String name) {
        logger = Logger.getLogger(getClass().getName(), getClass().getName());
        messages = ResourceBundle.getBundle(getClass().getName());

        if (name == null) {
            // initialize projectName with value found in user preferences or
            // with default value
            Preferences prefs =
                Preferences.userNodeForPackage( getClass() );
            projectName = prefs.get(Project.lastProjectKey, defaultProjectName);
        } else
            projectName = name;

        searchEngineManager = new SearchEngineRegistry(logger);

        excludedSearchEngineNames = new ArrayList();
        searchEngineNames = new ArrayList();
        inactiveSearchEngineNames = new ArrayList();
        queries = new ArrayList();
        inactiveQueries = new ArrayList();
        clientURLs = new ArrayList();
        projects = new ArrayList();
        emails = new ArrayList();

        // read list of projects
        ReadProjects();

        selectedQuery = null;
    }

    public Project() {
        this(null);
    }

    public void ClearProjectList() {
        projects.clear();
    }

    /**
     * Matches ignoring case, so "myproject" finds "MyProject". It searches the list filled by
     * ReadProjects and AddProject.
     */
    public boolean ProjectFound(String project) {
        for (Iterator it = projects.iterator(); it.hasNext(); ) {
            String s = (String) it.next();

            if (s.compareToIgnoreCase(project) == 0)
                return true;
        }

        return false;
    }

    /**
     * Same scan as ProjectFound, but the match is exact, including case.
     */
    public boolean ProjectFoundCaseSensitive(String project) {
        for (Iterator it = projects.iterator(); it.hasNext(); ) {
            String s = (String) it.next();

            if (s.compareTo(project) == 0)
                return true;
        }

        return false;
    }

    public void AddProject(String project) {
        projects.add(project);
    }

    /**
     * Stores the bounds as given, with no check that start is before stop. SaveSelected writes
     * them to the project's preferences.
     */
    public void SetTimeRange(long start, long stop) {
        timeRangeStart = start;
        timeRangeStop = stop;
    }

    public long GetTimeRangeStart() {
        return timeRangeStart;
    }

    public long GetTimeRangeStop() {
        return timeRangeStop;
    }

    /**
     * Removes the named project's data folder and then its preferences node. If the folder cannot
     * be fully deleted, a warning dialog appears and the preferences are kept. The projects list
     * itself is not updated here.
     */
    public void DeleteProject(String project) {
        File path;
        StringBuffer root = new StringBuffer();

        // data path
        root.append(Application.GetApplicationFolder()+"/data");
        path = new File(root.toString() + "/" + project);
        Preferences prefs;

        // remove directory and all subdirectories
        if ( !FileUtils.deleteRecursively(path) ) {
            // Returns before the preferences step, so a failed delete leaves the project's
            // preferences in place.
            JOptionPane.showMessageDialog(null, BundleMessages.formatMessage(messages, "project.warning.delete")+" "+path.getPath(), BundleMessages.formatMessage(messages, "project.warning.title"), JOptionPane.WARNING_MESSAGE);
            return;
        }

        // remove preferences for the project
        prefs =
            Preferences.userNodeForPackage( getClass() ).node(project);

        // If the preferences node cannot be removed, this is logged at INFO level only, because
        // the data is already gone.
        try {
            prefs.removeNode();
        } catch(Exception e) {
            logger.log(Level.INFO, "Could not delete project preferences for: " + project.toString(), e);
        }
    }

    /**
     * Deletes the collected data of the current project but keeps its settings. Every subdirectory
     * except "templates" is removed, plain files such as engines.dat and queries.dat stay, and
     * then the project is loaded again from them.
     */
    public void ResetProject() {
        File generalSearchQueriesPath;
        File path;
        StringBuffer root = new StringBuffer();

        // data path
        root.append(Application.GetApplicationFolder()+"/data");
        generalSearchQueriesPath = new File(root.toString() + "/" + projectName);

        // Any plain file is skipped. A directory named "templates" is also kept, compared in lower
        // case, so "Templates" is kept too.
        File fileList[] = generalSearchQueriesPath.listFiles();
        for (int i = 0; i < fileList.length; i++) {
            path = fileList[i];

            // skip directories like templates
            if ( ! path.isDirectory() ||
                   path.getName().toLowerCase().compareTo("templates") == 0 )
                continue;

            // remove directory and all subdirectories
            if ( !FileUtils.deleteRecursively(path) ) {
                // The first directory that fails stops the reset before LoadProject runs.
                // Directories already removed stay removed.
                JOptionPane.showMessageDialog(null, BundleMessages.formatMessage(messages, "project.warning.delete")+" "+path.getPath(), BundleMessages.formatMessage(messages, "project.warning.title"), JOptionPane.WARNING_MESSAGE);
                return;
            }
        }

        // After reloading, the lists again match the files that were kept.
        try {
            LoadProject();
        } catch (FileNotFoundException _ex) {
            logger.log(Level.SEVERE, BundleMessages.formatMessage(messages, "project.load.error")+projectName, _ex);
        }
    }

    /**
     * Copies the current project folder to a folder with the new name, then switches this object
     * to the copy and loads it. A copy that returns false shows a warning and keeps the current
     * project. An IOException is only logged, and the switch and load still happen.
     */
    public void DuplicateProject(String newProject) {
        File oldDir;
        File newDir;
        StringBuffer root = new StringBuffer();

        // data path
        root.append(Application.GetApplicationFolder()+"/data");
        oldDir = new File(root.toString() + "/" + projectName);
        // Both directories are created first so the copy has a source and a target even for a
        // project that was never saved. mkdir simply returns false when the folder already exists.
        oldDir.mkdir();

        newDir = new File(root.toString() + "/" + newProject);
        newDir.mkdir();

        try {
            if ( !FileUtils.copyDirectory(oldDir, newDir)) {
                JOptionPane.showMessageDialog(null, BundleMessages.formatMessage(messages, "project.warning.copy")+" "+oldDir.getPath()+" "+BundleMessages.formatMessage(messages, "project.warning.to")+" "+newDir.getPath(), BundleMessages.formatMessage(messages, "project.warning.title"), JOptionPane.WARNING_MESSAGE);
                return;
            }

        } catch (IOException _ex) {
            logger.log(Level.SEVERE, "Files could not be copied from: "+oldDir.getPath()+" to: "+newDir.getPath(), _ex);
        }

        // Only the name changes here. LoadProject then replaces every list with the contents of
        // the copied files.
        SetName(newProject);

        try {
            LoadProject();
        } catch (FileNotFoundException _ex) {
            logger.log(Level.SEVERE, BundleMessages.formatMessage(messages, "project.load.error")+projectName, _ex);
        }
    }

    /**
     * Empties the per-project lists. It leaves searchEngineNames, the project list, the name and
     * the selections as they are.
     */
    public void CloseProject() {
        excludedSearchEngineNames.clear();
        inactiveSearchEngineNames.clear();
        queries.clear();
        inactiveQueries.clear();
        clientURLs.clear();
        emails.clear();
    }

    /**
     * Renames the data folder first. If that fails, the method logs and returns, and the
     * preferences and the name stay unchanged. On success it moves the preferences, adopts the new
     * name and reloads.
     */
    public void RenameProject(String newName) {
        File oldDir;
        File newDir;
        StringBuffer root = new StringBuffer();

        // data path
        root.append(Application.GetApplicationFolder()+"/data");
        oldDir = new File(root.toString() + "/" + projectName);
        newDir = new File(root.toString() + "/" + newName);

        if ( !oldDir.renameTo(newDir) ) {
            logger.log(Level.SEVERE, "Could not rename project " + projectName.toString() + " to " + newName.toString());
            return;
        }

        // update project preferences name
        Preferences pref = Preferences.userNodeForPackage(getClass());
        Preferences oldProject = pref.node(projectName);
        Preferences newProject = pref.node(newName);

        // Only the report index, last query and last search engine are carried over to the new
        // node before the old node is removed.
        int selReport = oldProject.getInt(Project.selectedReportKey, 0);

        newProject.putInt(Project.selectedReportKey, selReport);
        newProject.put(Project.lastQueryKey, oldProject.get(Project.lastQueryKey, ""));
        newProject.put(Project.lastSearchEngineKey, oldProject.get(Project.lastSearchEngineKey, ""));

        try {
            oldProject.removeNode();
        } catch(Exception e) {
            logger.log(Level.INFO, "Could not remove project preferences.", e);
        }

        // The name must change before LoadProject, because LoadProject reads from GetProjectPath,
        // which is built from projectName.
        projectName = newName;

        try {
            LoadProject();
        } catch (FileNotFoundException _ex) {
            logger.log(Level.SEVERE, BundleMessages.formatMessage(messages, "project.load.error")+projectName, _ex);
        }
    }

    /**
     * Rescans the data folder and opens the first project that listFiles returned. That order
     * depends on the file system and is not sorted. Returns false when there are no projects or
     * when loading threw FileNotFoundException.
     */
    public boolean LoadFirstProjectFound() {
        try {
            ReadProjects();
            if (projects.size() > 0) {
                // projectName is assigned before LoadProject. If loading fails, the name stays
                // changed even though false is returned.
                projectName = projects.iterator().next().toString();
                LoadProject();
                return true;
            }
        } catch (FileNotFoundException _ex) {
            logger.log(Level.SEVERE, BundleMessages.formatMessage(messages, "project.load.error")+projectName, _ex);
        }

        return false;
    }

    /**
     * Remembers this project as the last one opened, which the constructor reads on the next
     * start. It then stores the project's own selections through SaveSelected.
     */
    public void SavePrefs(int selectedReport) {
        // store in user preferences
        Preferences pref =
            Preferences.userNodeForPackage( getClass() );

        pref.put(Project.lastProjectKey, projectName);

        SaveSelected(selectedReport);
    }

    public void ReverseSortURLs() {
        ArrayList sortedURLs = new ArrayList();
        ArrayList onlyNames = new ArrayList();
        NamedColor nc;

        for (Iterator it = clientURLs.iterator(); it.hasNext(); ) {
            onlyNames.add(((NamedColor) it.next()).getName());
        }

        // Longer names that share a prefix come first here. Because of that, the first prefix
        // match found in GetURLColor is the most specific URL.
        Collections.sort(onlyNames,new ReverseStringComparator());

        for (Iterator it = onlyNames.iterator(); it.hasNext(); ) {
            String s = (String) it.next();

            for (Iterator it2 = clientURLs.iterator(); it2.hasNext(); ) {
                nc = (NamedColor) it2.next();
                if (s.compareTo(nc.getName()) == 0) {
                    sortedURLs.add(nc);
                    break;
                }
            }
        }

        clientURLs.clear();
        clientURLs.addAll( sortedURLs);
    }

    public String GetName() {
        return projectName;
    }

    public void SetName(String name) {
        projectName = name;
    }

    /**
     * Builds a help folder location from where the main class was loaded. For a classes directory
     * it returns the folder that contains "classes" plus "doc/help/". For a jar it returns the
     * jar's folder plus "doc/". If neither pattern is found, it returns null.
     */
    public String GetPathToHelpFiles() {
        String path = null;

        // locate the main class resource
        path = getClass().getClassLoader().getResource("com/evdevel/awebrank/AdvancedWebRanking.class").toString();

        // search "/classes/" in path
        int pos = path.indexOf("/classes/");
        int pos2;

        // Example: "file:/app/build/classes/com/..." gives "file:/app/build/doc/help/". The URL
        // scheme is kept in the result.
        if (pos != -1) {
            // we got a class path

            // search last "/" before "/classes/" in path
            pos2 = path.lastIndexOf("/", pos) + 1;

            // return new building path name
            return path.substring(0, pos2) + "doc/help/";
        } else {
            // we have a jar file

            // search ".jar" in path
            pos = path.indexOf(".jar");
            // For a jar the resource URL has the form "jar:file:/x/app.jar!/...". Taking
            // substring(4) drops the "jar:" prefix, so the result is "file:/x/doc/".
            if (pos == -1) {
                String localizedMessage = messages.getString("prj.helperr");
                logger.log(Level.SEVERE, localizedMessage + "\n" + path);
                return null;
            }

            // search last "/" before ".jar" in path
            pos2 = path.lastIndexOf("/", pos) + 1;

            // return new building path name
            return path.substring(4, pos2) + "doc/";
        }
    }

    public SearchEngineRegistry GetSearchEngineManager() {
        return searchEngineManager;
    }

    public ArrayList GetSearchEngineNames() {
        return searchEngineNames;
    }

    public ArrayList GetInactiveSearchEngineNames() {
        return inactiveSearchEngineNames;
    }

    /**
     * Matches against the active engine list only, ignoring case.
     */
    public boolean IsSearchEngineNameInList(String name) {
        ArrayList list = GetSearchEngineNames();

        for (Iterator it = list.iterator(); it.hasNext(); ) {
            String s = (String) it.next();
            if (s.compareToIgnoreCase(name) == 0)
                return true;
        }

        return false;
    }

    /**
     * Works on any list of NamedColor. A match needs the whole name to be equal, ignoring case.
     */
    public boolean IsURLInList(String url,ArrayList list) {
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            NamedColor s = (NamedColor) it.next();
            if (s.getName().compareToIgnoreCase(url) == 0)
                return true;
        }

        return false;
    }
    public boolean IsURLInSelectedList(String url) {
        if (selectedURLs == null)
            return false;
        for (Iterator it = selectedURLs.iterator(); it.hasNext(); ) {
            NamedColor s = (NamedColor) it.next();
            if ( url.startsWith(s.getName()))
                return true;
        }

        return false;
    }

    public boolean IsSearchEngineNameInInactiveList(String name) {
        ArrayList list = GetInactiveSearchEngineNames();

        for (Iterator it = list.iterator(); it.hasNext(); ) {
            String s = (String) it.next();
            if (s.compareToIgnoreCase(name) == 0)
                return true;
        }

        return false;
    }

    public String GetSelectedSearchEngineName() {
        return selectedSearchEngineName;
    }

    public ArrayList GetAllDays() {
        return allDays;
    }

    /**
     * Selects the active engine whose name equals the argument, ignoring case, and stores the
     * list's own spelling. It notifies observers only on a match. An unknown name leaves the
     * previous selection unchanged and sends no notification, while null clears the selection
     * silently.
     */
    public void SetSelectedSearchEngineName(String name) {
        if (name == null) {
            selectedSearchEngineName = null;
            return;
        }

        String s;

        for (Iterator it = searchEngineNames.iterator(); it.hasNext(); ) {
            s = (String) it.next();
            if (name.compareToIgnoreCase(s) == 0) {
                selectedSearchEngineName = s;

                // notify observers
                notifySearchEngineSelected(s);
                return;
            }
        }
    }

    /**
     * Adds the name to the active list, unless it is in the excluded list. It then makes sure a
     * directory named by the hash of the name exists under the project folder. If the directory
     * cannot be created, this is logged, and the name stays in the list.
     */
    public void AddSearchEngineName(String name) {
        if (excludedSearchEngineNames.contains(name))
            return;

        // There is no duplicate check here, so adding the same name twice gives two entries.
        searchEngineNames.add(name);

        try {
            createProjectDirectories( Md5Util.hash(name) );
        } catch(FileNotFoundException e) {
            logger.log(Level.SEVERE, "FileNotFoundException", e);
        }
    }

    public void RemoveSearchEngineName(String name) {
        searchEngineNames.remove(name);
    }

    /**
     * Uses ArrayList.contains, so the result depends on how NamedColor defines equals.
     */
    public void AddURL(NamedColor url) {
        if (clientURLs.contains(url))
            return;

        clientURLs.add(url);
    }

    /**
     * Removes only the first entry whose name matches, ignoring case.
     */
    public void RemoveURL(String url) {
        for (Iterator it = clientURLs.iterator(); it.hasNext(); ) {
            if (url.compareToIgnoreCase(((NamedColor) it.next()).getName()) == 0) {
                it.remove();
                break;
            }
        }
    }

    /**
     * Adds a query unless one with the same name already exists, ignoring case. If an engine is
     * selected, it also creates a directory for the query's hash under each engine directory of
     * the project. With no engine selected, the query is added without directories.
     */
    public void AddQuery(String name) {
        for (Iterator it = queries.iterator(); it.hasNext(); ) {
            if (name.compareToIgnoreCase(((Query) it.next()).GetName()) == 0)
                return;
        }

        Query query = new Query(name);
        queries.add(query);

        if (GetSelectedSearchEngineName() == null) {
            logger.warning("selectedeng");
            return;
        }

        //we create the directory structure for the new query
        String s = null;

        try {
            // Every subdirectory except "templates" is treated as an engine directory. With engine
            // folders E1 and E2, it creates E1/hash(name) and E2/hash(name).
            File fullPathList[] = new File(GetProjectPath()).listFiles();
            for (int i = 0; i < fullPathList.length; i++) {
                if (!fullPathList[i].isDirectory()) {
                    continue;
                }
                String s1 = fullPathList[i].getName();
                if (s1.compareToIgnoreCase("templates") == 0) {
                    continue;
                }
                // s keeps the last path tried, so the error log below names the directory that
                // could not be created.
                s = s1 + "/" + Md5Util.hash(name);
                createProjectDirectories(s);
            }
        } catch (FileNotFoundException filenotfoundexception) {
            LogUtil.logError(logger, Level.SEVERE, "createprjdir", s, filenotfoundexception);
        }

    }

    /**
     * Removes only the first case-insensitive match. Directories already created for the query are
     * left on disk.
     */
    public void RemoveQuery(String name) {
        for (Iterator it = queries.iterator(); it.hasNext(); ) {
            if (name.compareToIgnoreCase(((Query) it.next()).GetName()) == 0) {
                it.remove();
                break;
            }
        }
    }

    /**
     * Replaces the project list with the names of all subdirectories of the data folder. A missing
     * data folder leaves the list empty, and an I/O failure while listing is logged and also
     * leaves it empty.
     */
    public void ReadProjects() {
        projects.clear();

        File path;
        StringBuffer root = new StringBuffer();

        // data path
        root.append(Application.GetApplicationFolder()+"/data");
        path = new File(root.toString());

        // check if path exists
        if (!path.exists())
            return;

        // Plain files in the data folder are ignored below. Only directories count as projects.
        File fileList[] = path.listFiles();

        // fileList is null when an I/O error occurs
        if (fileList == null) {
            logger.log(Level.SEVERE, "Could not retrieve the list of projects from: " + root.toString());
            return;
        }

        // scan all files
        for (int i = 0; i < fileList.length; i++) {
            if (fileList[i].isDirectory()) {
                projects.add(fileList[i].getName());
            }
        }
    }

    public ArrayList GetProjects() {
        return projects;
    }

    public ArrayList GetQueries() {
        return queries;
    }

    public ArrayList GetInactiveQueries() {
        return inactiveQueries;
    }

    public ArrayList GetEmails() {
        return emails;
    }

    public Query GetSelectedQuery() {
        return selectedQuery;
    }

    /**
     * Works like SetSelectedSearchEngineName, but for Query objects: a case-insensitive match
     * selects and notifies, and no match changes nothing.
     */
    public void SetSelectedQuery(String name) {
        if (name == null) {
            selectedQuery = null;
            return;
        }

        Query query;

        for (Iterator it = queries.iterator(); it.hasNext(); ) {
            query = (Query) it.next();
            if (name.compareToIgnoreCase(query.GetName()) == 0) {
                selectedQuery = query;

                // notify observers
                notifyQuerySelected(query);
                return;
            }
        }
    }

    public ArrayList GetSelectedURLs() {
        return selectedURLs;
    }

    public void SetSelectedURLs(ArrayList names) {
        if (names == null) {
            selectedURLs = null;

            // notify observers
            notifyURLsSelected((ArrayList) null);
            return;
        }

        // The same list object is reused and cleared, so a caller that holds the result of
        // GetSelectedURLs sees it change.
        if (selectedURLs == null)
            selectedURLs = new ArrayList();

        String sName;
        NamedColor nc;

        selectedURLs.clear();
        for (Iterator it = names.iterator(); it.hasNext(); ) {
            sName = (String) it.next();

            for (Iterator it2 = clientURLs.iterator(); it2.hasNext(); ) {
                nc = (NamedColor) it2.next();
                if (nc.getName().endsWith(sName)) {
                    selectedURLs.add(nc);
                }
            }
        }

        // notify observers
        notifyURLsSelected(selectedURLs);
    }

    public Color GetURLColor(String url) {
        NamedColor nc;

        for (Iterator it = clientURLs.iterator(); it.hasNext(); ) {
            nc = (NamedColor) it.next();
            if (url.startsWith(nc.getName())) {
                return nc.getColor();
            }
        }

        return new Color(0, 0, 0);
    }

    public String GetURLProtocol(String host) {

        NamedColor nc;
        for (Iterator it = clientURLs.iterator(); it.hasNext(); ) {
            nc = (NamedColor) it.next();

            if (nc.getName().endsWith( "://"+host)) {
                return NamedColor.getProtocolPrefix(nc.getName());
            }
        }

        return new String("http://");
    }

    /**
     * Recolors only the first client URL that is a prefix of url, copying the red, green and blue
     * values. If nothing matches, the call does nothing.
     */
    public void SetURLColor(String url, Color color) {
        NamedColor nc;

        for (Iterator it = clientURLs.iterator(); it.hasNext(); ) {
            nc = (NamedColor) it.next();
            if (url.startsWith(nc.getName())) {
                nc.setColor(color.getRed(), color.getGreen(), color.getBlue());
                break;
            }
        }
    }

    public ArrayList GetClientURLs() {
        return clientURLs;
    }


    /**
     * Returns a new array with the entries in list order. The NamedColor objects in it are the
     * same objects that are in the list.
     */
    public NamedColor[] GetClientURLsArray() {
        int i = 0;

        NamedColor nc[] = new NamedColor[clientURLs.size()];
        for (Iterator it = clientURLs.iterator(); it.hasNext(); ) {
            nc[i] = (NamedColor) it.next();
            i++;
        }

        return nc;
    }


    public int GetPages() {
        return 1;
    }

    /**
     * Copies the lists, name and selections of another Project into this one, saves them under the
     * source's name, and loads them back from disk. The lists receive the same Query and
     * NamedColor objects the source holds, and a failed reload is ignored.
     */
    public void LoadProjectData(Project source) {
        searchEngineNames.clear();
        // notify observers
        notifySearchEngineSelected((String) null);
        notifyQuerySelected((Query) null);

        // Observers were told above that nothing is selected. The selection fields themselves are
        // set further down without any further notification.
        for (Iterator it = source.GetSearchEngineNames().iterator(); it.hasNext(); ) {
            searchEngineNames.add((String) it.next());
        }

        inactiveSearchEngineNames.clear();
        for (Iterator it = source.GetInactiveSearchEngineNames().iterator(); it.hasNext(); ) {
            inactiveSearchEngineNames.add((String) it.next());
        }

        queries.clear();
        for (Iterator it = source.GetQueries().iterator(); it.hasNext(); ) {
            queries.add((Query) it.next());
        }

        inactiveQueries.clear();
        for (Iterator it = source.GetInactiveQueries().iterator(); it.hasNext(); ) {
            inactiveQueries.add((Query) it.next());
        }

        clientURLs.clear();
        for (Iterator it = source.GetClientURLs().iterator(); it.hasNext(); ) {
            clientURLs.add((NamedColor) it.next());
        }

        emails.clear();
        for (Iterator it = source.GetEmails().iterator(); it.hasNext(); ) {
            emails.add((String) it.next());
        }

        // The name must be set before SaveProject, because SaveProject writes to the path built
        // from the name.
        SetName(source.GetName());
        selectedSearchEngineName = source.GetSelectedSearchEngineName();
        selectedQuery = source.GetSelectedQuery();

        // The reload rebuilds the lists from the files just written. Engine names the registry
        // does not know are lost in that round trip, because saveSearchEngines writes only
        // registry names.
        SaveProject();

        try {
            LoadProject();
        } catch (FileNotFoundException f) {
            // do nothing
        }
    }

    /**
     * Throws FileNotFoundException when the name is empty, the project folder is missing, or
     * engines.dat, queries.dat or urls.dat is missing. A file missing partway through leaves the
     * lists partly filled, and observers then get no project-changed event.
     */
    public void LoadProject() throws FileNotFoundException {
        notifySearchEngineSelected((String) null);
        notifyQuerySelected((Query) null);

        // The database is pointed at the new folder before any check, so it follows projectName
        // even when loading fails.
        if (database != null)
            database.setFolder(projectName);

        if (projectName.length() == 0)
            throw new FileNotFoundException();

        // The license state is loaded and checked before any project file is read.
        LicenseManager.load();
        if ( !LicenseManager.isRegistered() )
            LicenseManager.checkTrialExpired();

        File fullPath = new File(GetProjectPath());
        if ( !fullPath.exists() )
            throw new FileNotFoundException();

        // All lists are cleared before any file is read, so nothing from the previous project
        // survives a successful load.
        searchEngineNames.clear();
        inactiveSearchEngineNames.clear();
        queries.clear();
        inactiveQueries.clear();
        clientURLs.clear();
        emails.clear();

        // The files are read in a fixed order. Inactive queries and emails are optional, so their
        // files may be absent without an error.
        loadSearchEngines();
        loadQueries();
        loadInactiveQueries();
        loadURLs();
        loadEmails();

        notifyProjectChanged();
    }

    /**
     * Notifies observers first, then creates a directory for each active engine and each
     * engine/query pair, then rewrites all five files. For example, 2 engines and 3 queries give 2
     * engine directories and 6 query directories.
     */
    public void SaveProject() {
        StringBuffer path = new StringBuffer();

        // notify observers
        notifyProjectChanged();

        String s;
        Query query;

        // create dirs from current project path
        try {
            // for all search engine names create its subdirectories
            for (int i = 0; i < searchEngineNames.size(); i++) {
                s = (String) searchEngineNames.get(i);
                // The buffer holds only the engine's hash, and query directories are nested under
                // it as hash(engine)/hash(query).
                path.setLength(0);

                // now add subdir to path
                path.append(Md5Util.hash(s));

                // create new subdirectory
                createProjectDirectories(path.toString());

                // then for subdir make another subdirs for each query
                for (int j = 0; j < queries.size(); j++) {
                    query = (Query) queries.get(j);

                    // create new subdirectory
                    createProjectDirectories(path.toString() + "/" +
                                             Md5Util.hash(query.GetName()));
                }
            }
        } catch (FileNotFoundException fnf) {
            logger.log(Level.SEVERE, "project.save", fnf);
        }

        saveSearchEngines();
        saveQueries();
        saveInactiveQueries();
        saveURLs();
        saveEmails();

    }

    public void SetDatabase(QueryDatabase database) {
        this.database = database;
    }

    /**
     * A null listener is refused. The same listener may be added twice, and it then receives every
     * event twice.
     */
    public void AddProjectObserver(ProjectListener l) {
        if (l == null)
            throw new NullPointerException();

        if (observers == null)
            observers = new ArrayList();

        observers.add(l);
    }

    /**
     * Creates the action on first use and returns the same instance afterwards.
     */
    public Action GetNewProjectAction() {

        if (newProjectAction == null) {
            newProjectAction = new NewProjectAction(this);
        }

        return newProjectAction;

    }


    /**
     * Writes this project's selections to its own preferences node. The engine and query are
     * written only when they are not null, so older values stay otherwise. The report index is
     * stored only when it is below UserInterface.ERROR_TAB_INDEX, while the time range is always
     * stored.
     */
    public void SaveSelected(int selectedReport) {
        Preferences userProject = Preferences.userNodeForPackage(this.getClass()).node( projectName );
        String se = GetSelectedSearchEngineName();

        if (se != null) {
            userProject.put(Project.lastSearchEngineKey, se);
        }

        Query q = GetSelectedQuery();

        if (q != null) {
           userProject.put(Project.lastQueryKey, q.GetName());
        }

        if (selectedReport < UserInterface.ERROR_TAB_INDEX) {
            userProject.putInt(Project.selectedReportKey, selectedReport);
        }

        userProject.putLong(Project.timeRangeStartKey, timeRangeStart);
        userProject.putLong(Project.timeRangeStopKey, timeRangeStop);
    }

    /**
     * Collects every distinct nonzero timestamp the database lists for each active engine and
     * query, and stores them newest first in allDays. allDays becomes null when no engine/query
     * pair returned an array. A FileNotFoundException from any pair stops the whole scan and
     * leaves allDays as it was.
     */
    public void ReadAllDays() {

        HashSet days = null;

        try {
            for (Iterator se = this.GetSearchEngineNames().iterator(); se.hasNext();) {
                String engine = (String) se.next();

                for (Iterator q=this.GetQueries().iterator(); q.hasNext(); ) {
                    Query query  = (Query) q.next();
                    long[] dates = database.listTimestamps(engine, query);

                    // A null array from the database skips the pair. The set is created only when
                    // some pair returns data, which is what tells null apart from an empty list.
                    if (dates==null) continue;
                    if (days==null) days = new HashSet();

                    for (int d=0; d<dates.length; d++) {
                        if (dates[d]!=0) days.add(new Long(dates[d]));
                    }
                }
            }

            // Example: arrays {300, 100, 0} and {200, 100} become the set {300, 200, 100}, and
            // then the list [300, 200, 100].
            if (days!=null) {
                allDays = new ArrayList(days);

                // sort with LongDescendingComparator
                Collections.sort( allDays, new LongDescendingComparator() );


            } else {
                allDays = null;
            }


        } catch (FileNotFoundException e) {
            logger.log(Level.FINE,
                       BundleMessages.formatMessage(messages, "loaddate.filenotfound"),
                       (Throwable) e);
        }

    }

    /**
     * Same collection as ReadAllDays, but over the given engines and queries, and the result is
     * returned instead of stored. A missing file for one pair is logged and only that pair is
     * skipped. Null engine names are ignored. Returns null when nothing was found.
     */
    public ArrayList ReadAllDaysSEQ( ArrayList seNames, ArrayList querySet) {

        HashSet days = null;
        ArrayList intersection = null;

        for (Iterator se = seNames.iterator(); se.hasNext();) {
            String engine = (String) se.next();
            if (engine==null) continue;

            for (Iterator q=querySet.iterator(); q.hasNext(); ) {
                Query query  = (Query) q.next();
                long[] dates = null;

                // dates stays null when this throws, so the check below skips the pair.
                try {
                    dates = database.listTimestamps(engine, query);

                } catch (FileNotFoundException e) {
                    logger.log(Level.FINE, BundleMessages.formatMessage(messages, "loaddate.filenotfound"), (Throwable) e);
                }

                if (dates==null) continue;
                if (days==null) days = new HashSet();

                for (int d=0; d<dates.length; d++) {
                    if (dates[d]!=0) days.add(new Long(dates[d]));
                }
            }
         }

        if (days!=null) {
            intersection = new ArrayList(days);

            // sort with LongDescendingComparator
            Collections.sort( intersection, new LongDescendingComparator() );
        }


        return intersection;
    }
        /**
         * Sends three events to the observers in separate passes: every observer gets
         * onProjectCreated, then every observer gets onProjectClosed, then onProjectChanged. So
         * all observers hear of creation before any of them hears of closing.
         */
        private void notifyProjectChanged() {
        if (observers==null) return;

        ProjectListener l;

        for (Iterator it=observers.iterator(); it.hasNext(); ) {
            l = (ProjectListener) it.next();
            l.onProjectCreated(this);
        }

        for (Iterator it=observers.iterator(); it.hasNext(); ) {
            l = (ProjectListener) it.next();
            l.onProjectClosed(this);
        }

        for (Iterator it=observers.iterator(); it.hasNext(); ) {
            l = (ProjectListener) it.next();
            l.onProjectChanged(this);
        }
    }

    /**
     * Passes the engine name, or null, to onProjectPathChanged on each observer in the order they
     * were added.
     */
    private void notifySearchEngineSelected(String query) {
        if (observers==null) return;

        ProjectListener l;
        for (Iterator it=observers.iterator(); it.hasNext(); ) {
            l = (ProjectListener) it.next();
            l.onProjectPathChanged(this,query);
        }
    }

    private void notifyQuerySelected(Query query) {
        if (observers==null) return;

        ProjectListener l;
        for (Iterator it=observers.iterator(); it.hasNext(); ) {
            l = (ProjectListener) it.next();
            l.onQueryChanged(this, query);
        }
    }

    private void notifyURLsSelected(ArrayList names) {
        if (observers==null) return;

        ProjectListener l;
        for (Iterator it=observers.iterator(); it.hasNext(); ) {
            l = (ProjectListener) it.next();
            l.onListChanged(this, names);
        }
    }


    /**
     * Always returns the application folder followed by "/data/" and the project name, for example
     * "<app>/data/MyProject". The folder is not required to exist.
     */
    public String GetProjectPath() {
        StringBuffer path = new StringBuffer();

        // get data path name, and append it to path
        path.append(Application.GetApplicationFolder()+"/data");

        // append name for current project to path
        path.append( "/" );
        path.append( projectName );

        return path.toString();
    }

    /**
     * Ensures the project folder exists, then the given relative path beneath it, creating any
     * missing parents. If either cannot be created, FileNotFoundException is thrown with the path
     * that failed.
     */
    private void createProjectDirectories(String project)
            throws FileNotFoundException {
        // check if base path is created
        // and if base path can be created
        String basePath = GetProjectPath();
        File dir = new File(basePath);

        // mkdirs is only tried when the directory is missing, so an existing folder is never
        // treated as an error.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new FileNotFoundException( basePath );
        }

        // project is always concatenated to base path
        String path = basePath + "/" + project;
        File pathDirs = new File(path);

        if (!pathDirs.exists() && !pathDirs.mkdirs()) {
            throw new FileNotFoundException( path );
        }
    }

    /**
     * Deletes a directory tree and returns true when the top directory is gone. A path that is not
     * a directory returns false at once. It stops at the first file or subdirectory that cannot be
     * deleted, and anything already deleted stays deleted.
     */
    public boolean RemoveDirRecursively(String path) {
        File dir = new File(path);

        // is this a directory ?
        if (!dir.isDirectory())
            return false;

        // is directory tree empty ?
        if (dir.delete())
            return true;

        // get list of all files and directories
        // in this directory
        File fileList[] = dir.listFiles();

        // This point is reached only when the quick delete above failed, which happens when the
        // directory still has entries.
        for (int i = 0; i < fileList.length; i++) {
            if (fileList[i].isDirectory()) {
                // remove directory and all subdirectories
                if (!RemoveDirRecursively(fileList[i].getAbsolutePath()))
                    return false;
            } else {
                // remove file
                if (!fileList[i].delete()) {
                    return false;
                }
            }
        }

        // delete current directory
        return dir.delete();
    }

    /**
     * Reads engines.dat, where each line is "status hash name". Status "0" is skipped, "1" adds to
     * the active list, and any other value adds to the inactive list. A name is kept only if the
     * registry knows it, ignoring case, and the registry's spelling is stored.
     */
    private void loadSearchEngines() throws FileNotFoundException {
        File file = new File(GetProjectPath() + "/engines.dat");
        if ( !file.exists() )
            throw new FileNotFoundException();

        BufferedReader in = null;
        StringTokenizer st;
        StringBuffer sb;
        // The names the registry knows decide which lines are accepted.
        ArrayList se = searchEngineManager.getSubEngineNames();

        String line = null;
        String name;

        try {
            in = new BufferedReader( new FileReader(file) );

            while ( ( line = in.readLine() ) != null ) {
                st = new StringTokenizer(line, " ");

                // get status from file
                String status = st.nextToken();
                if ( status.compareTo("0") == 0 )
                    continue;

                // skip the md5
                st.nextToken();

                // get name of search engine
                sb = new StringBuffer( st.nextToken() );
                // The tokens are split on spaces and joined again with single spaces, so "1 h
                // Google  Images" gives the name "Google Images".
                while ( st.hasMoreTokens() )
                    sb.append( " " ).append( st.nextToken() );
                name = sb.toString();

                for (Iterator it = se.iterator(); it.hasNext(); ) {
                    String s = (String) it.next();

                    // compare file name with one from list
                    if (name.compareToIgnoreCase(s) == 0) {
                        // save this search engine
                        if ( status.compareTo("1") == 0)
                            searchEngineNames.add(s);
                        else
                            inactiveSearchEngineNames.add(s);
                        break;
                    }
                }
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, BundleMessages.formatMessage(messages, "file.read.error")+file.getPath(), e);
        } finally {
            if (in != null) {
              try { in.close(); } catch (IOException e) { /* do nothing */ }
            }
        }
    }

    /**
     * Reads queries.dat, where each line is "hash name". The hash is skipped and the name is
     * rebuilt from the remaining tokens. A missing file throws, and a read error is logged,
     * leaving the queries read so far.
     */
    private void loadQueries() throws FileNotFoundException {
        File file = new File(GetProjectPath() + "/queries.dat");
        if ( !file.exists() )
            throw new FileNotFoundException();

        BufferedReader in = null;
        StringTokenizer st;
        StringBuffer sb;

        String line = null;
        String name;

        try {
            in = new BufferedReader( new FileReader(file) );

            while ( ( line = in.readLine() ) != null ) {
            	st = new StringTokenizer(line, " ");

                //we're skipping the md5 and get just the query name
                st.nextToken();

                //getting query name
                sb = new StringBuffer( st.nextToken() );
                while ( st.hasMoreTokens() )
                    sb.append( " " ).append( st.nextToken() );
                name = sb.toString();

                //we add the query to the list
                Query query = new Query(name);
                queries.add(query);
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE,
            		   BundleMessages.formatMessage(messages, "file.read.error")+file.getPath(),
            		   (Throwable) e);
        } finally {
            if (in != null) {
              try { in.close(); } catch (IOException e) { /* do nothing */ }
            }
        }
    }

    /**
     * Same line format as queries.dat, but a missing inactivequeries.dat simply means there are no
     * inactive queries.
     */
    private void loadInactiveQueries() {
        File file = new File(GetProjectPath() + "/inactivequeries.dat");
        if ( !file.exists() )
            return;

        BufferedReader in = null;
        StringTokenizer st;
        StringBuffer sb;

        String line = null;
        String query;

        try {
            in = new BufferedReader( new FileReader(file) );

            while ( ( line = in.readLine() ) != null ) {
                st = new StringTokenizer(line, " ");

                // we're skipping md5 and reading the query name
                st.nextToken();
                sb = new StringBuffer( st.nextToken() );
                while ( st.hasMoreTokens() )
                    sb.append( " " ).append( st.nextToken() );

                query = sb.toString();

                Query q = new Query(query);
                inactiveQueries.add(q);
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE,
            		   BundleMessages.formatMessage(messages, "file.read.error")+file.getPath(),
            		   (Throwable) e);
        } finally {
            if (in != null) {
              try { in.close(); } catch (IOException e) { /* do nothing */ }
            }
        }
    }


    /**
     * Reads emails.dat, where each line is "hash address", the same format saveEmails writes. A
     * missing file leaves the list empty.
     */
    private void loadEmails() {
        File file = new File(GetProjectPath() + "/emails.dat");
        if ( !file.exists() )
            return;

        BufferedReader in = null;
        StringTokenizer st;
        StringBuffer sb;

        String line = null;
        String s;

        try {
            in = new BufferedReader( new FileReader(file) );

            while ( ( line = in.readLine() ) != null ) {
                st = new StringTokenizer(line, " ");

                st.nextToken();
                sb = new StringBuffer( st.nextToken() );
                while ( st.hasMoreTokens() )
                    sb.append( " " ).append( st.nextToken() );

                s = new String( sb.toString() );

                emails.add(s);
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE,
                       BundleMessages.formatMessage(messages, "file.read.error")+file.getPath(),
                       (Throwable) e);
        } finally {
            if (in != null) {
              try { in.close(); } catch (IOException e) { /* do nothing */ }
            }
        }
    }


    /**
     * Reads urls.dat, where each line is "url red green blue" with decimal color parts. The list
     * is then reverse-sorted so that prefix lookups find the most specific URL first.
     */
    private void loadURLs() throws FileNotFoundException {
        File file = new File(GetProjectPath() + "/urls.dat");
        if ( !file.exists() )
            throw new FileNotFoundException();

        BufferedReader in = null;
        StringTokenizer st;
        NamedColor nc = null;

        String line = null;
        String url;

        try {
            in = new BufferedReader( new FileReader(file) );

            while ( ( line = in.readLine() ) != null ) {
                st = new StringTokenizer(line, " ");

                url = st.nextToken();

                nc = new NamedColor(url);
                // The three tokens after the URL become the red, green and blue values, in that
                // order.
                nc.setColor(Integer.valueOf(st.nextToken()).intValue(),
                            Integer.valueOf(st.nextToken()).intValue(),
                            Integer.valueOf(st.nextToken()).intValue());

                clientURLs.add(nc);
            }

            // This runs only after every line was read without an IOException.
            ReverseSortURLs();

        } catch (IOException e) {
            logger.log(Level.SEVERE,
            		   BundleMessages.formatMessage(messages, "file.read.error")+file.getPath(),
            		   (Throwable) e);
        } finally {
            if (in != null) {
              try { in.close(); } catch (IOException e) { /* do nothing */ }
            }
        }
    }

    /**
     * Writes one "hash name" line per active query in list order, which loadQueries reads back. A
     * write error is logged, and the file may be left incomplete.
     */
    private void saveQueries() {
        File file = new File(GetProjectPath() + "/queries.dat");

        FileWriter out=null;
        StringBuffer sb = new StringBuffer();
        Query query;

        try {
            // A file that is already there is replaced. When it is absent, FileWriter creates it.
            if (file.exists()) {
                file.delete();
                file.createNewFile();
            }

            out = new FileWriter(file);

            for (int i=0; i < queries.size(); i++) {
            	query =  (Query) queries.get(i);
            	sb.setLength(0);
            	sb.append(Md5Util.hash( query.GetName() ));
            	sb.append(" ");
            	sb.append(query.GetName());
                sb.append("\n");
                out.write( sb.toString() );
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE,
            		   BundleMessages.formatMessage(messages, "file.write.error")+file.getPath(),
            		   (Throwable) e);
        } finally {
            if (out != null) {
              try { out.close(); } catch (IOException e) { /* do nothing */ }
            }
        }
    }

    /**
     * Writes inactivequeries.dat in the same "hash name" format as queries.dat.
     */
    private void saveInactiveQueries() {
        File file = new File(GetProjectPath() + "/inactivequeries.dat");

        FileWriter out=null;
        StringBuffer sb = new StringBuffer();
        Query query;

        try {
            if (file.exists()) {
                file.delete();
                file.createNewFile();
            }

            out = new FileWriter(file);

            for (int i=0; i < inactiveQueries.size(); i++) {
            	query =  (Query) inactiveQueries.get(i);
            	sb.setLength(0);
            	sb.append(Md5Util.hash(query.GetName()));
            	sb.append(" ");
            	sb.append(query.GetName());
                sb.append("\n");
                out.write( sb.toString() );
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE,
            		   BundleMessages.formatMessage(messages, "file.write.error")+file.getPath(),
            		   (Throwable) e);
        } finally {
            if (out != null) {
              try { out.close(); } catch (IOException e) { /* do nothing */ }
            }
        }

    }

    /**
     * Writes emails.dat as "hash address" lines. The file is created even when there are no
     * emails.
     */
    private void saveEmails() {
        File file = new File(GetProjectPath() + "/emails.dat");

        FileWriter out=null;
        StringBuffer sb = new StringBuffer();
        String s;

        try {
            if (file.exists()) {
                file.delete();
                file.createNewFile();
            } else {
                file.createNewFile();
            }

             out = new FileWriter(file);

            for (int i = 0; i < emails.size(); i++) {
                s =  (String) emails.get(i);
                sb.setLength(0);
                sb.append(Md5Util.hash(s));
                sb.append(" ");
                sb.append(s);
                sb.append("\n");
                out.write( sb.toString() );
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE,
            		   BundleMessages.formatMessage(messages, "file.write.error")+file.getPath(),
            		   (Throwable) e);
        } finally {
            if (out != null) {
              try { out.close(); } catch (IOException e) { /* do nothing */ }
            }
        }

    }

    /**
     * Writes one line for every engine name the registry offers, not just the ones this project
     * uses. Status 1 marks active, 2 inactive and 0 unused. Names in the project lists that the
     * registry does not offer are left out.
     */
    private void saveSearchEngines() {
        File file = new File(GetProjectPath() + "/engines.dat");

        FileWriter out=null;
        StringBuffer sb = new StringBuffer();

        SearchEngineRegistry seManager = GetSearchEngineManager();

        ArrayList se = seManager.getEngines();
        ISearchEngine searchEngine;

        ArrayList subEngineNamesFromManager = new ArrayList();

        // The sub-engine lists of all registered engines are gathered in registry order, and that
        // becomes the line order in the file.
        for (Iterator it = se.iterator(); it.hasNext(); ) {
            searchEngine = (ISearchEngine) it.next();

            subEngineNamesFromManager.addAll( searchEngine.GetSubSearchEngineList() );
        }

        try {
            if (file.exists()) {
                file.delete();
                file.createNewFile();
            }

            out = new FileWriter(file);

            String s;

            for (Iterator it = subEngineNamesFromManager.iterator(); it.hasNext(); ) {
                s = (String) it.next();

                boolean used = false;
                boolean inactive = false;
                sb.setLength(0);

                // check if exists in searchEngineNames
                for (Iterator it2 = searchEngineNames.iterator(); it2.hasNext(); ) {
                    String s2 = (String) it2.next();
                    if (s2.compareToIgnoreCase(s) == 0) {
                        used = true;
                        break;
                    }
                }

                if (!used) {
                    for (Iterator it2 = inactiveSearchEngineNames.iterator(); it2.hasNext(); ) {
                        String s2 = (String) it2.next();
                        if (s2.compareToIgnoreCase(s) == 0) {
                            inactive = true;
                            break;
                        }
                    }
                }

                // The active match is checked first, so a name found in both lists is written as
                // active.
                if (used)
                    sb.append("1");
                else if (inactive)
                    sb.append("2");
                else
                    sb.append("0");

                sb.append(" ");
                sb.append(Md5Util.hash(s));
                sb.append(" ");
                sb.append(s);
                sb.append("\n");

                out.write(sb.toString());
            }

        } catch (IOException e) {
            logger.log(Level.SEVERE,
                       BundleMessages.formatMessage(messages, "file.write.error")+file.getPath(),
                       (Throwable) e);
        } finally {
            if (out != null) {
              try { out.close(); } catch (IOException e) { /* do nothing */ }
            }
        }

    }

    /**
     * Writes one "url red green blue" line per client URL in the current list order.
     */
    private void saveURLs() {
        File file = new File(GetProjectPath() + "/urls.dat");

        FileWriter out=null;
        StringBuffer sb = new StringBuffer();
        NamedColor nc;

        try {
            if (file.exists()) {
                file.delete();
                file.createNewFile();
            }

            out = new FileWriter(file);

            for (int i = 0; i < clientURLs.size(); i++) {
                nc =  (NamedColor) clientURLs.get(i);
                sb.setLength(0);
                sb.append(nc.getName());
                sb.append(" ");

                Color c = nc.getColor();
                sb.append(Integer.toString( c.getRed()) + " ");
                sb.append(Integer.toString( c.getGreen()) + " ");
                sb.append(Integer.toString( c.getBlue()));

                sb.append("\n");
                out.write( sb.toString() );
            }

        } catch (IOException e) {
            logger.log(Level.SEVERE,
                       BundleMessages.formatMessage(messages, "file.write.error")+file.toString(),
                       (Throwable) e);
        } finally {
            if (out != null) {
              try { out.close(); } catch (IOException e) { /* do nothing */ }
            }
        }
    }

    /**
     * A Swing action whose NAME comes from the "newprj.menu" message of the owning project's
     * bundle.
     */
    static class NewProjectAction
        extends AbstractAction
    {

        private final Project project;

        public NewProjectAction(Project project) {
            this.project = project;
            String title = BundleMessages.formatMessage(project.messages, "newprj.menu");
            putValue(NAME, title);

        }

        public void actionPerformed(ActionEvent e) {

        }

    }

}
