/*
 * Drives the link manager's window in this process through its menu bar and dialogs, with one
 * window opened once by openWindow and shared by every test through the static fields. Setup makes
 * a temporary home and prefs folder, picks English, checks that no licence is valid, creates the
 * projects "other" and "links" (the one shown), then builds and shows the window on the event
 * thread. The tests run in @Order rank, and later ones build on what earlier ones leave; the
 * deleting test ranks last because it removes "links" and leaves the shared project on "other".
 * The helpers find and fire menu items by label, read JTable cells, and answer or press buttons in
 * dialogs the program opens. They do all Swing work through invokeAndWait and retry every 100 ms,
 * up to 100 times, where the program works in the background.
 */
package com.evdevel.linkmanager.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase2;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.prefs.ProjectOptions;
import com.evdevel.linkmanager.prefs.UserInterfaceOptions;
import com.evdevel.linkmanager.ui.view.se.SearchEngineOverview;
import com.evdevel.linkmanager.project.ProjectSettings;
import com.evdevel.data.ProjectList;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.search.SearchCriteria;
import com.evdevel.linkmanager.report.Report;
import com.evdevel.ui.wizard.scheduler.SchedulerWizard;
import com.evdevel.linkmanager.ui.wizard.prospects.ProspectsSettingsCard;
import com.evdevel.util.FileUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.ProxySettings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The link manager's window behind the licence check (no key), on project "links" (and a second
 * project "other"): its menu commands and what the window shows after them. Runs under a display.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProjectWindowTest {

    /**
     * Temporary folder used as the program's home and preferences root; tests look under it for
     * files the program writes (report HTML, data/links), and it is removed after the last test.
     */
    private static File home;

    /**
     * The "links" project the window is opened on; the same object is checked after the delete
     * test to have moved to "other".
     */
    private static Project project;

    /**
     * Assigned on the event thread in openWindow and used by the tests that build pages or wizards
     * from the window.
     */
    private static UserInterface ui;

    @BeforeAll
    static void openWindow() throws Exception {
        home = Files.createTempDirectory("linkmanager-home").toFile();
        // Set before the application is configured below, so preferences written through
        // java.util.prefs during the tests go into the temporary home.
        System.setProperty("java.util.prefs.userRoot", new File(home, "prefs").getPath());
        Application.setLocale(Locale.ENGLISH);
        Application.SetupTestsConfiguration(home.getPath(), true);
        ProjectSettings.init();
        LicenseManager.check();
        // The tests cover the unlicensed window only; a valid licence fails setup here instead of
        // running every test against another state.
        assertFalse(LicenseManager.isLicenseValid());
        UserInterface.SetLogHandler();
        // A second project, made first and without targets; the multiple-update test adds a
        // domain, engines and a referrer to it, and the delete test expects the window to move to
        // it.
        Project.open("other").create("other", "Other", new Vector(), 0, true, true);
        Vector targets = new Vector();
        targets.add("example.com");
        project = Project.open("links");
        project.create("links", "My links", targets, 0, true, true);
        project.initialize();
        project.load(true, false);
        // invokeAndWait makes setup return only once the window is shown, and the ui assignment
        // made on the event thread is visible to the test thread afterwards.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ui = UserInterface.getInstance(project);
                ui.CreateUserInterface();
                ui.ShowMainFrame();
            }
        });
    }

    /**
     * Only the folder is removed; the window stays open until the JVM ends.
     */
    @AfterAll
    static void removeHome() {
        FileUtils.deleteRecursive(home);
    }

    /** The menu item with the given label (each menu filled as it is when opened). */
    private static JMenuItem item(final String label) throws Exception {
        // One-element array so the Runnable, which can only capture final locals, can hand back
        // the item found on the event thread.
        final JMenuItem[] found = new JMenuItem[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                JMenuBar bar = UserInterface.GetFrame().getJMenuBar();
                for (int i = 0; i < bar.getMenuCount(); i++) {
                    JMenu menu = bar.getMenu(i);
                    // Selecting a menu lets its listeners fill it as when the user opens it, so
                    // getMenuComponents sees the same items; only each menu's direct components
                    // are searched, not the items inside submenus.
                    menu.setSelected(true);
                    for (Component item : menu.getMenuComponents()) {
                        // The null check keeps the first match in menu-bar order when two menus
                        // carry the same label.
                        if (found[0] == null && item instanceof JMenuItem && label.equals(((JMenuItem) item).getText())) {
                            found[0] = (JMenuItem) item;
                        }
                    }
                    // Deselected again so no menu stays open for the next search or click.
                    menu.setSelected(false);
                }
            }
        });
        // Fails with the label as message when no menu offers it, rather than returning null to
        // the caller.
        assertTrue(found[0] != null, label);
        return found[0];
    }

    /**
     * Fires the item synchronously on the event thread, so only commands that open no modal dialog
     * go through here; the tests that answer a dialog click with invokeLater instead, since
     * invokeAndWait would not return until the dialog closed.
     */
    private static void click(String label) throws Exception {
        final JMenuItem item = item(label);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                item.doClick();
            }
        });
    }

    /** Whether a table of the window shows the value, waiting a while for the views to read it. */
    private static boolean shown(String value) throws Exception {
        // Up to 100 passes 100 ms apart, about 10 seconds, gathering the cell text afresh each
        // time.
        for (int wait = 0; wait < 100; wait++) {
            // A fresh buffer each pass, so text gathered in an earlier pass cannot produce a
            // match.
            final StringBuffer cells = new StringBuffer();
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    collect(UserInterface.GetFrame().getContentPane(), cells);
                }
            });
            // Substring test on all cells joined by newlines, so a value inside a longer cell also
            // counts as shown.
            if (cells.indexOf(value) >= 0) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /**
     * Depth-first walk: a JTable's cells are appended one per line (a null cell appends "null")
     * and its own children are not visited; other containers are searched child by child.
     */
    private static void collect(Component c, StringBuffer cells) {
        if (c instanceof JTable) { 
            JTable table = (JTable) c;
            for (int r = 0; r < table.getRowCount(); r++) {
                for (int col = 0; col < table.getColumnCount(); col++) {
                    cells.append(table.getValueAt(r, col)).append('\n');
                }
            }
        } else if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                collect(child, cells);
            }
        }
    }

    @Test
    @Order(1)
    void theViewsShowAnUpdateWhenItEnds() throws Exception {
        // Port 0 makes the OS choose a free port on the loopback address; the actual port is read
        // back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/partner.html", (HttpExchange exchange) -> {
            byte[] body = "<html><body><a href=\"http://example.com/\">Widgets</a></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String partner = "http://127.0.0.1:" + server.getAddress().getPort() + "/partner.html";
            // Registers the local page as a referrer of example.com, giving the update a page to
            // fetch and check.
            project.addReferrer(project.getTargetDomains().getDomain("example.com"), partner, 1, new JulianDay().GetJulianDay());
            // Checked before the update so that the later assertion shows the views picked up the
            // update's result rather than the referrer merely being stored.
            assertFalse(shown(partner));
            click("Update check links");
            assertTrue(shown(partner));
            // After the update the Refresh command is expected to be available.
            assertTrue(item("Refresh").isEnabled());
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    @Order(2)
    void aNewScheduleIsForTheOpenProject() throws Exception {
        // what the scheduler dialog's New opens: the wizard, whose first pages make the schedule
        final SchedulerWizard[] wizard = new SchedulerWizard[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Built on the event thread, as the wizard creates Swing components;
                // createSchedule runs what the wizard's first pages would do.
                wizard[0] = ui.createSchedulerWizard(null, null, new JulianDay());
                wizard[0].createSchedule();
            }
        });
        // The schedule's priority holds the project's id; the next check rules out both being a
        // default zero.
        assertEquals(project.getId(), wizard[0].getSchedule().getPriority());
        assertTrue(project.getId() > 0);
    }

    /**
     * Shares rank 2 with two other tests, so it only relies on state left by the rank 1 test and
     * setup.
     */
    @Test
    @Order(2)
    void theProjectsUpdateActionRebuildsTheReports() throws Exception {
        Report report = new Report();
        report.setTemplateName("Monthly links");
        ArrayList templates = new ArrayList();
        templates.add(report);
        // Stored for the open project's id in the application storage, so the rebuild has one
        // template to write.
        AbstractApplication.GetApplicationStorage().saveReportTemplates(project.getId(), templates);
        click("Rebuild the reports");
        String written = "";
        // Polls up to 100 times at 100 ms until the text read ends with "</html>\n", re-reading
        // because the file may not exist yet or may be only partly written.
        for (int wait = 0; wait < 100 && !written.endsWith("</html>\n"); wait++) {
            Thread.sleep(100);
            File file = find(home, "Monthly links");
            written = file == null ? "" : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        // The heading joins the template name and the project title "My links" given in
        // openWindow.
        assertTrue(written.contains("<h1>Monthly links - My links</h1>"), written);
    }

    /**
     * Depth-first search for the first .html file whose name starts with the prefix; listFiles
     * gives no fixed order, so with several matches any of them may be returned.
     */
    private static File find(File folder, String prefix) {
        for (File f : folder.listFiles()) {
            File found = f.isDirectory() ? find(f, prefix) : f.getName().startsWith(prefix) && f.getName().endsWith(".html") ? f : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    @Order(3)
    void severalProjectsAreUpdatedInTurn() throws Exception {
        // the proxy the user sets: engines answer an empty results page, the partner page of a
        // project links to its domain
        final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        // Local server set as the program's proxy below, so every request the update makes arrives
        // here with its full URL as the request URI.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", (HttpExchange exchange) -> {
            String uri = exchange.getRequestURI().toString();
            requests.add(uri);
            String domain = uri.substring(uri.lastIndexOf('/') + 1);
            byte[] body = (uri.startsWith("http://partner.example/") ? "<a href=\"http://" + domain + "/\">Widgets</a>" : "")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        proxy.start();
        ApplicationBase2 preferences = AbstractApplication.GetApplicationStorage();
        try {
            Vector proxies = new Vector();
            // A single proxy entry pointing at the local server's port.
            proxies.add(new ProxySettings(-1, "127.0.0.1", proxy.getAddress().getPort(), false, "", "", false, true));
            preferences.saveProxies(proxies);
            // Proxy use is switched on here and off again in finally, with the proxies removed, so
            // later tests make direct requests.
            preferences.setBoolean("UseProxy", true);
            // "links" (example.com) and "other" (other.example), each with two engines and a partner
            // page, ticked in the dialog through the list it opens with
            ProjectList list = new ProjectList("Both", -1, new HashSet());
            // A second object for "other", while the shared project object stays on "links".
            Project other = Project.open("other");
            other.addTargetDomain("other.example", null);
            for (Project p : new Project[] { project, other }) {
                String domain = p == project ? "example.com" : "other.example";
                p.addSearchEngine("Google");
                p.addSearchEngine("Yahoo");
                p.addReferrer(p.getTargetDomains().getDomain(domain), "http://partner.example/" + domain, 1, new JulianDay().GetJulianDay());
                // Each project is added to the list through the project info that storage holds
                // for its id.
                list.AddProject(new ProjectListElement(preferences.getProjects(null).GetProjectInfo(p.getId()), 0));
            }
            preferences.saveProjectList(list);
            preferences.setString("multipleupdatetemplate", "Both");
            final JMenuItem item = item("Update multiple...");
            // invokeLater because the command opens a modal dialog; the test thread must stay free
            // to press its OK button.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    item.doClick();
                }
            });
            press("OK");
            // Waits up to 300 passes of 100 ms, about 30 seconds, until the second project's
            // partner page has been asked for and the multiple update reports it is no longer
            // running.
            for (int wait = 0; wait < 300 && !(requests.contains("http://partner.example/other.example")
                    && Project.isMultipleUpdateRunning() == false); wait++) {
                Thread.sleep(100);
            }
            // Update multiple: each project asked its two engines and read its partner page
            for (String domain : new String[] { "example.com", "other.example" }) {
                for (String asked : new String[] { "partner.example/", "google.com/search?q=link:",
                        "yahoo.com/advsearch?bwm=i&bwmo=d&bwmf=u&p=http%3A%2F%2F" }) {
                    // Each expected URL fragment is looked for, with the domain appended, in the
                    // text of all requests, e.g. google.com/search?q=link:example.com.
                    assertTrue(requests.toString().contains(asked + domain), asked + domain + " " + requests);
                }
            }
            // The one Widgets link on other.example's partner page must have been stored in that
            // project's link set for the current day.
            assertEquals(1, other.loadLinkSet(this, new SearchCriteria(other, new JulianDay().GetJulianDay()), null)
                    .getCounts("Widgets", other.getTargetDomains().getDomain("other.example").GetID()).getTotalCount());
            // Puts the shared project back on "links" so the later tests run against it.
            project.switchTo("links");
        } finally {
            proxy.stop(0);
            preferences.setBoolean("UseProxy", false);
            // Removes every stored proxy, taking the list from getProxiesSorted.
            preferences.removeProxies(preferences.getProxiesSorted());
        }
    }

    @Test
    @Order(2)
    void thePreferencePagesEditTheirSettings() throws Exception {
        final UserInterfaceOptions uiPage = new UserInterfaceOptions(ui);
        final ProjectOptions projectPage = new ProjectOptions(project);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Reached by position: the first component of the page's first panel; changing
                // either page's layout breaks these casts.
                JCheckBox box = (JCheckBox) ((Container) uiPage.getContent().getComponent(0)).getComponent(0);
                assertTrue(box.isSelected());
                box.setSelected(false);
                // SaveSets writes the page's controls to storage; the checks below read with a
                // default of true and 0, so only a written value makes them pass.
                uiPage.SaveSets();
                // The second component of the project page's first panel, expected to start at
                // index 0.
                JComboBox filter = (JComboBox) ((Container) projectPage.getContent().getComponent(0)).getComponent(1);
                assertEquals(0, filter.getSelectedIndex());
                filter.setSelectedIndex(2);
                projectPage.SaveSets();
            }
        });
        assertFalse(AbstractApplication.GetApplicationStorage().getBoolean(UserInterface.SHOW_CONTEXT_HELP_KEY, true));
        assertEquals(2, project.getSettings().getInt(SearchEngineOverview.DISPLAY_FILTER_KEY, 0));
    }

    /** Answers the dialog the program opens next: picks the file in its file chooser, else closes it. */
    private static String answer(final File file) throws Exception {
        // Polls up to 100 times at 100 ms; a showing dialog whose first content component is a
        // file chooser gets the file selected and approved, a message box has its message recorded
        // and is closed, and null comes back if neither appears.
        final String[] message = new String[1];
        for (int wait = 0; wait < 100 && message[0] == null; wait++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // Every showing dialog is checked in each pass; if several are handled in one
                    // pass, the last one's result is returned.
                    for (Window w : Window.getWindows()) {
                        if (w instanceof JDialog && w.isShowing()) {
                            Component c = ((JDialog) w).getContentPane().getComponent(0);
                            if (c instanceof JFileChooser) {
                                ((JFileChooser) c).setSelectedFile(file);
                                ((JFileChooser) c).approveSelection();
                                message[0] = "chooser";
                            } else if (c instanceof JOptionPane) {
                                // String.valueOf because a JOptionPane message need not be a
                                // String.
                                message[0] = String.valueOf(((JOptionPane) c).getMessage());
                                w.dispose();
                            }
                        }
                    }
                }
            });
        }
        return message[0];
    }

    /** Presses the button with the given label in the dialog the program shows next. */
    private static void press(final String label) throws Exception {
        // Once set, the flag stays true through the |= below, ending the loop after the pass that
        // pressed the button.
        final boolean[] pressed = new boolean[1];
        for (int wait = 0; wait < 100 && !pressed[0]; wait++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    for (Window w : Window.getWindows()) {
                        // The && short-circuits, so only showing dialogs are searched for the
                        // button.
                        pressed[0] |= w instanceof JDialog && w.isShowing() && press((Container) w, label);
                    }
                }
            });
        }
        // Fails with the label as message when no dialog offered the button within about 10
        // seconds.
        assertTrue(pressed[0], label);
    }

    /**
     * Depth-first; the first JButton with the exact label is clicked, and a JButton is matched
     * before being searched as a container.
     */
    private static boolean press(Container c, String label) {
        for (Component child : c.getComponents()) {
            if (child instanceof JButton && label.equals(((JButton) child).getText())) {
                ((JButton) child).doClick();
                return true;
            } else if (child instanceof Container && press((Container) child, label)) {
                return true;
            }
        }
        return false;
    }

    @Test
    @Order(4)
    void keywordsAreImportedFromAFile() throws Exception {
        File file = new File(home, "keywords.txt");
        // Two keyword lines, the count the import message is expected to report.
        Files.write(file.toPath(), "blue widgets\nred gadgets\n".getBytes(StandardCharsets.UTF_8));
        // First a file that exists, then one that does not, each imported through the same menu
        // command.
        for (File chosen : new File[] { file, new File(home, "missing.txt") }) {
            final JMenuItem item = item("Keyword import from file...");
            // invokeLater because the command opens a modal file chooser that answer must handle.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    item.doClick();
                }
            });
            // The first dialog must be the chooser; the second answer reads the message box that
            // follows, e.g. "Keyword import found: 2" for the two lines.
            assertEquals("chooser", answer(chosen));
            assertEquals(chosen == file ? "Keyword import found: 2" : "File import error", answer(null));
        }
        // The stored keywords are the two lines joined without a trailing newline; the failed
        // second import leaves them as they were.
        assertEquals("blue widgets\nred gadgets", Application.GetApplicationStorage().getString(ProspectsSettingsCard.KEYWORDS_KEY, ""));
    }

    /**
     * Ranked last because it removes "links", which every earlier test uses.
     */
    @Test
    @Order(5)
    void deletingTheProjectOpensAnother() throws Exception {
        click("Delete project");
        // An empty task queued after the click returns only once the events already queued before
        // it have run.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        // The project's folder under home is gone from disk.
        assertFalse(new File(home, "data/links").exists());
        // The shared project object now stands for "other" and is loaded.
        assertEquals("other", project.getFolderName());
        assertTrue(project.isLoaded());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Read on the event thread; " - Other" carries the title "other" was created with
                // in openWindow.
                assertTrue(UserInterface.GetFrame().getTitle().endsWith(" - Other"), UserInterface.GetFrame().getTitle());
            }
        });
    }
}
