/*
 * Each test builds projects in a fresh temporary data folder, writes data through Project, then
 * closes and reopens the project or queries it to check what was stored. The per-test setup must
 * run first, because it installs the settings and defaults schemas, the data folder and the
 * unlicensed state. createProject and urlOf are shared helpers; the first builds a project with
 * two target domains and two search engines. The last test drives the Swing main frame and answers
 * its modal dialog from the test thread by polling the open windows.
 */
package com.evdevel.linkmanager.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.db.LinkCounts;
import com.evdevel.linkmanager.db.LinkSet;
import com.evdevel.linkmanager.db.LinksCountChange;
import com.evdevel.linkmanager.db.OvertureRequestConfigurer;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetDomainList;
import com.evdevel.linkmanager.db.TargetUrl;
import com.evdevel.linkmanager.db.schema.ProjectDefaultsSchema;
import com.evdevel.linkmanager.db.schema.ProjectSettingsSchema;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.resultset.ResultSet;
import com.evdevel.search.SearchCriteria;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The link manager's project keeps its target domains, target URLs, search engines, link counts
 * and the links read on the linking pages in its SQLite database, and reads them back when it is
 * opened again. The storage is set up as the program's start does it (schemas, data folder); no
 * licence key is made, so the program stays unlicensed.
 */
class ProjectStorageTest {

    /**
     * Passed to both schema factories in the setup, so the settings and the defaults are created
     * for the same storage version.
     */
    private static final int STORAGE_VERSION = 67;

    /**
     * JUnit injects a new empty directory for each test and deletes it afterwards; every project
     * folder, and in the last test the preferences root, lives under it.
     */
    @TempDir
    Path dataFolder;

    /**
     * The schemas are installed before the data folder is set and ProjectSettings.init runs, in
     * the order shown.
     */
    @BeforeEach
    void setUpStorageAsTheStartDoes() {
        ProjectSettings.setSchema(ProjectSettingsSchema.create(STORAGE_VERSION));
        ProjectDefaults.setSchema(ProjectDefaultsSchema.create(STORAGE_VERSION,
                ResourceBundle.getBundle("com.evdevel.linkmanager.Application")));
        ProjectSettings.setDataFolder(dataFolder.toString());
        ProjectSettings.init();

        // check() must run before isLicenseValid is read; no key exists in the fresh folder, so
        // the assertion fails the setup if a licence is found anyway.
        LicenseManager.check();
        assertFalse(LicenseManager.isLicenseValid());
    }

    /**
     * Target domains are given as "Example.com" but later looked up as "example.com", so the tests
     * rely on getDomain finding the mixed-case entry.
     */
    private static Project createProject(String folderName) {
        // The raw Vector mixes a TargetDomain object with a plain host string; create accepts
        // both, since the tests later find "second.example" by name.
        Vector targets = new Vector();
        targets.add(new TargetDomain("Example.com", Color.RED, null));
        targets.add("second.example");
        Project project = Project.open(folderName);
        // bits 0 and 1: the first two engines of Project.SEARCH_ENGINES
        project.create(folderName, "My links", targets, 3, true, true);
        return project;
    }

    /**
     * Scans the domain's target URLs linearly and matches the stored path exactly, returning null
     * if none match. Paths are stored without a leading slash: "/links.html" is found as
     * "links.html", and the domain's root URL has the empty path "".
     */
    private static TargetUrl urlOf(Project project, TargetDomain domain, String path) {
        // getRequestConfigurer is passed the project here but the test itself in the first test;
        // only the returned configurer's URLs are used.
        Collection urls = project.getSettings().getRequestConfigurer(project).getUrls(domain.GetID());
        for (Iterator it = urls.iterator(); it.hasNext();) {
            TargetUrl url = (TargetUrl) it.next();
            if (url.getPath().equals(path)) {
                return url;
            }
        }
        return null;
    }

    @Test
    void targetDomainsAndLinkCountsAreReadBackFromTheProjectDatabase() throws Exception {
        Project project = createProject("links");
        assertTrue(new File(dataFolder.toFile(), "links/project.db").isFile());

        TargetDomain example = project.getTargetDomains().getDomain("example.com");
        // The domain already has its root URL, so after this call it has two URLs, as checked
        // after reopening.
        project.addTargetUrl(example, "/links.html");
        Hashtable engines = project.getSearchEngines();
        // getSearchEngines maps engine names to ids held as strings, so the id is parsed to an
        // int.
        int google = Integer.parseInt((String) engines.get(Project.SEARCH_ENGINES[0]));
        int root = urlOf(project, example, "").getId().intValue();
        // Two counts for the same engine and root URL, on dates 7 apart. After reopening, the
        // later date reports 14 with 10 as its previous count, while the earlier date has -1
        // because nothing precedes it.
        project.setLinksCount(google, root, 2454000, 10);
        project.setLinksCount(google, root, 2454007, 14);
        project.close();

        // An existing project is reopened with open followed by load; create is not called again.
        Project reopened = Project.open("links");
        reopened.load(false, false);
        assertEquals("My links", reopened.getName());

        TargetDomainList domains = reopened.getTargetDomains();
        assertEquals(2, domains.size());
        TargetDomain read = domains.getDomain("example.com");
        assertEquals(Color.RED.getRGB(), read.GetColor().getRGB());
        assertNotNull(domains.getDomain("second.example"));

        OvertureRequestConfigurer requests = reopened.getSettings().getRequestConfigurer(this);
        assertEquals(2, requests.getUrls(read.GetID()).size());
        TargetUrl links = urlOf(reopened, read, "links.html");
        assertEquals(links.getId(), requests.getTargetId(read.GetID(), links));

        // Engine mask 3 from createProject selects exactly the first two entries of
        // SEARCH_ENGINES.
        assertEquals(new java.util.HashSet(Arrays.asList(Project.SEARCH_ENGINES[0], Project.SEARCH_ENGINES[1])),
                reopened.getSearchEngines().keySet());

        LinksCountChange change = reopened.getLinksCount(google, root, 2454007);
        assertEquals(14, change.GetLinksCount());
        assertEquals(10, change.GetPreviousLinksCount());
        assertEquals(-1, reopened.getLinksCount(google, root, 2454000).GetPreviousLinksCount());
        // A URL with no stored count yields null, not a change with zero counts.
        assertNull(reopened.getLinksCount(google, links.getId().intValue(), 2454007));

        // the search-engine overview's own query on the same table
        ResultSet rows = new ResultSet();
        // readResults fills the ResultSet with string arrays. The first column joins engine id and
        // target id with ';', giving google + ";" + root for the root URL's row.
        reopened.readResults("select searchengineid||';'||targetid, date, linkscount from SearchEngineLinksInTime "
                + "where date in (2454000,2454007) and  searchengineid in (" + google + ");", rows);
        assertEquals(2, rows.GetRowCount());
        assertEquals(google + ";" + root, ((String[]) rows.GetRows().get(0))[0]);
        // getUpdateDays lists each stored date once, in ascending order.
        assertEquals(Arrays.asList(Integer.valueOf(2454000), Integer.valueOf(2454007)), reopened.getUpdateDays());
        reopened.close();
    }

    @Test
    void linksReadOnAReferrerPageAreCountedByTextForTheirDay() throws Exception {
        Project project = createProject("texts");
        TargetDomain example = project.getTargetDomains().getDomain("example.com");
        String page = "<html><head><title>Partner  page</title>"
                + "<meta name=\"description\" content=\"Useful sites\"></head><body>"
                + "<a href=\"http://www.example.com/\">Best <b>widgets</b></a>"
                + "<a href=\"http://example.com/links.html\" rel=\"nofollow\">Best widgets</a>"
                + "<a href=\"/local.html\">not a target</a>"
                + "<a href='http://other.example/'>elsewhere</a>"
                + "<a href=\"http://example.com/\"><img src=\"x.png\" alt=\"Logo\"></a></body></html>";
        URL pageUrl = new URL("http://partner.example/links/");
        ArrayList links = LinkUpdater.findLinks(example, pageUrl, page);
        assertEquals(3, links.size());

        // The second call with the same URL and date returns the first referrer id, so the
        // referrer is not stored twice.
        int referrer = project.addReferrer(example, pageUrl.toString(), 1, 2454010);
        assertEquals(referrer, project.addReferrer(example, pageUrl.toString(), 2, 2454010));
        project.setReferrerLinks(referrer, LinkUpdater.findText(LinkUpdater.TITLE, page),
                LinkUpdater.findText(LinkUpdater.DESCRIPTION, page), links);

        // Links saved for date 2454010 show for a later search date and are absent for 2454009,
        // the day before.
        LinkSet set = project.loadLinkSet(this, new SearchCriteria(project, 2454015), null);
        assertEquals(new java.util.HashSet(Arrays.asList("Best widgets", "Logo")),
                new java.util.HashSet(set.getLinkTexts()));
        // Both "Best widgets" links add to the total of 2, and only the rel="nofollow" one adds to
        // the nofollow count. The image link is counted under its alt text "Logo".
        LinkCounts text = set.getCounts("Best widgets", example.GetID());
        assertEquals(2, text.getTotalCount());
        assertEquals(1, text.getNofollowCount());
        assertEquals(0, text.getImageCount());
        assertEquals(1, set.getCounts("Logo", example.GetID()).getImageCount());

        // an earlier day has no links yet; a domain filter leaves the other domains out
        assertTrue(project.loadLinkSet(this, new SearchCriteria(project, 2454009), null).getLinkTexts().isEmpty());
        // Filtering on second.example alone drops every example.com link, leaving no texts.
        assertTrue(project.loadLinkSet(this, new SearchCriteria(project, 2454015), Arrays.asList("second.example"))
                .getLinkTexts().isEmpty());

        Collection partners = project.getLinkPartners();
        assertEquals(1, partners.size());
        com.evdevel.linkmanager.db.LinkPartner partner = (com.evdevel.linkmanager.db.LinkPartner) partners.iterator().next();
        // The title's double space comes back as one.
        assertEquals("Partner page", partner.getTitle());
        assertEquals("Useful sites", partner.getDescription());
        project.close();
    }

    @Test
    void categoriesKeepTheirIdsAndASwitchedOffDomainIsListedAsDisabled() throws Exception {
        Project project = createProject("categories");
        ProjectData data = project.getProjectData();
        // A new project starts with the single category "Default category".
        assertEquals(Arrays.asList("Default category"), data.getCategories());
        assertTrue(data.saveCategories(new Vector(Arrays.asList("Default category", "Blogs", "O'Reilly"))));
        // The second save removes "Blogs". The read order stays as first saved, not in the order
        // of this save, and the name with an apostrophe comes back unchanged.
        assertTrue(data.saveCategories(new Vector(Arrays.asList("O'Reilly", "Default category"))));
        assertEquals(Arrays.asList("Default category", "O'Reilly"), data.getCategories());

        TargetDomain second = project.getTargetDomains().getDomain("second.example");
        project.setDomainEnabled(second, false);
        assertEquals(Arrays.asList(second), new ArrayList(project.getTargetDomains().getDisabledDomains()));
        // The disabled domain's key carries a trailing slash: "second.example/".
        assertEquals("second.example/", project.getDisabledDomains()[0].getKey());
        project.close();
    }

    /** The components of a type inside a container, in their order. */
    private static List<Component> all(Container c, Class<?> type, List<Component> found) {
        // Depth-first in component order: a matching child is added before its own children are
        // searched. Any Container child is descended into, so nested panels are searched too.
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(child);
            }
            if (child instanceof Container) {
                all((Container) child, type, found);
            }
        }
        return found;
    }

    @Test
    void afterARenamePickingAnotherProjectAsksToSaveAndSwitchesOrStays() throws Exception {
        // Points the java.util.prefs user root into the temporary folder before the application
        // configuration is set up.
        System.setProperty("java.util.prefs.userRoot", dataFolder.resolve("prefs").toString());
        Application.setLocale(Locale.ENGLISH);
        Application.SetupTestsConfiguration(dataFolder.toString(), true);
        ProjectSettings.init();
        UserInterface.SetLogHandler();
        final Project project = createProject("first");
        createProject("second");
        // The frame is built and shown on the event thread with invokeAndWait, so it exists before
        // the combo box is looked up.
        SwingUtilities.invokeAndWait(() -> {
            UserInterface.getInstance(project).CreateUserInterface();
            UserInterface.getInstance(project).ShowMainFrame();
        });
        project.renameTo("Renamed links");
        // The project selector is taken as the first JComboBox found in the main frame.
        final JComboBox box = (JComboBox) all(UserInterface.GetFrame(), JComboBox.class, new ArrayList<Component>()).get(0);
        // picking the other project asks (UpdateRunningDialog): Cancel (its second choice), then Save (its first)
        for (final int choice : new int[] { 1, 0 }) {
            // Uses invokeLater because selecting opens a modal dialog. invokeAndWait would block
            // this thread until the dialog closed, and only this thread answers it.
            SwingUtilities.invokeLater(() -> box.setSelectedItem("second"));
            // A one-element array, because the lambdas below may only capture effectively final
            // locals.
            final boolean[] answered = new boolean[1];
            // Polls up to 100 times at 100 ms, about ten seconds. If no dialog shows, the loop
            // simply ends and the asserts below decide the outcome.
            for (int wait = 0; wait < 100 && !answered[0]; wait++) {
                Thread.sleep(100);
                SwingUtilities.invokeAndWait(() -> {
                    for (Window w : Window.getWindows()) {
                        // Only the first showing dialog is answered on each pass; the flag stops
                        // any other window from being clicked as well.
                        if (w instanceof JDialog && w.isShowing() && !answered[0]) {
                            List<Component> radios = all((Container) w, JRadioButton.class, new ArrayList<Component>());
                            // If the dialog has no radio button at the chosen index, only its
                            // first button is clicked.
                            if (radios.size() > choice) {
                                ((AbstractButton) radios.get(choice)).doClick();
                            }
                            ((JButton) all((Container) w, JButton.class, new ArrayList<Component>()).get(0)).doClick();
                            answered[0] = true;
                        }
                    }
                });
            }
            // An assertion failing on the event thread is rethrown to this thread by
            // invokeAndWait, so the test still fails.
            SwingUtilities.invokeAndWait(() -> {
                // Cancel: the box still holds each project once, the renamed one selected; Save: switched
                assertEquals(2, box.getItemCount());
                // Choice 1 (Cancel) keeps "first" selected; choice 0 (Save) switches to "second",
                // and the open project's folder name follows the selection.
                assertEquals(choice == 1 ? "first" : "second", box.getSelectedItem());
                assertEquals(box.getSelectedItem(), project.getFolderName());
            });
        }
        // Reading the project back from disk shows that the rename was written by the Save answer.
        Project renamed = Project.open("first");
        renamed.load(false, false);
        assertEquals("Renamed links", renamed.getName());
        renamed.close();
    }
}
