package com.evdevel.linkmanager.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectSettings;
import com.evdevel.linkmanager.report.Report;
import com.evdevel.util.FileUtils;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The link manager's main window on a project with a report template, opened behind the licence
 * check (no key): every menu (filled as it opens), menu item and report tab shows a readable label.
 * The program runs in a process of its own (main below), as the framework keeps one program per
 * process. Runs under a display (xvfb).
 */
class MainWindowTest {

    @Test
    void everyMenuAndTabHasAReadableLabel() throws Exception {
        File home = Files.createTempDirectory("linkmanager-home").toFile();
        // The child runs this class's main with the temp folder as args[0]; user.home and the
        // preferences root point into it, so the program's settings never touch the real user's.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "--add-exports", "java.desktop/sun.font=ALL-UNNAMED",
                "-Duser.home=" + home.getPath(), "-Djava.util.prefs.userRoot=" + new File(home, "prefs").getPath(),
                "-cp", System.getProperty("java.class.path"), MainWindowTest.class.getName(), home.getPath());
        // One merged stream lets the single reader below drain stderr too, and puts stack traces
        // into the failure message.
        pb.redirectErrorStream(true);
        List<String> labels = new ArrayList<String>();
        StringBuffer output = new StringBuffer();
        try {
            Process program = pb.start();
            BufferedReader in = new BufferedReader(new InputStreamReader(program.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                output.append(line).append('\n');
                if (line.startsWith("LABEL:")) {
                    labels.add(line.substring("LABEL:".length()));
                }
            }
            // Exit code 0 comes only from main's last line: 2 means a valid licence was found, 3
            // that the watchdog timer fired.
            assertEquals(0, program.waitFor(), output.toString());
        } finally {
            FileUtils.deleteRecursive(home);
        }

        ResourceBundle bundle = ResourceBundle.getBundle("com.evdevel.linkmanager.Application", Locale.ENGLISH);
        assertTrue(labels.contains("TAB:" + bundle.getString("view.my.links")), labels.toString());
        // "Monthly links" can only come from the template saved in main, so this proves stored
        // templates reach the Reports menu.
        assertTrue(labels.contains("ITEM:Monthly links"), labels.toString());
        // the Reports menu opens with the new-report command
        assertEquals("ITEM:" + bundle.getString("new.report") + "...",
                labels.get(labels.indexOf("MENU:" + bundle.getString("reports.menu")) + 1));
        // the Update menu names "Update from search engines" once (the project's update actions do not repeat it)
        assertEquals(1, Collections.frequency(labels, "ITEM:" + bundle.getString("update.from.ses")), labels.toString());
        for (int i = 0; i < labels.size(); i++) {
            // Drops the kind prefix ("TAB:", "MENU:" or "ITEM:") up to the first colon.
            String label = labels.get(i).substring(labels.get(i).indexOf(':') + 1).trim();
            // A label fails when it is empty, prints "null", is a bundle key itself (the key shown
            // instead of its text) or looks like a dotted key such as "reports.menu".
            assertFalse(label.length() == 0 || label.contains("null") || bundle.containsKey(label)
                    || label.matches("[\\w-]+(\\.[\\w-]+)+"), labels.get(i));
        }
    }

    /** The program's side: opens the main window and prints the label of every menu, item and tab. */
    public static void main(String[] args) throws Exception {
        // the process ends if a window it does not close blocks the way
        new Timer(true).schedule(new TimerTask() {
            // A daemon timer does not keep the process alive; after 90 s it ends the process with
            // code 3.
            public void run() {
                System.exit(3);
            }
        }, 90000);
        Application.setLocale(Locale.ENGLISH);
        Application.SetupTestsConfiguration(args[0], true);
        ProjectSettings.init();
        LicenseManager.check();
        // The checks need the no-key path, so a valid licence ends the run with its own code.
        if (LicenseManager.isLicenseValid()) {
            System.exit(2);
        }
        UserInterface.SetLogHandler();

        Vector targets = new Vector();
        targets.add("example.com");
        final Project project = Project.open("links");
        project.create("links", "My links", targets, 3, true, true);
        project.initialize();
        project.load(true, false);
        // a report template of the project, stored as the report wizard stores it
        Report report = new Report();
        report.setTemplateName("Monthly links");
        ArrayList templates = new ArrayList();
        templates.add(report);
        AbstractApplication.GetApplicationStorage().saveReportTemplates(project.getId(), templates);

        // The window is built and read on the event thread; invokeAndWait returns only after every
        // label is printed.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                UserInterface ui = UserInterface.getInstance(project);
                ui.CreateUserInterface();
                ui.ShowMainFrame();
                JMenuBar bar = UserInterface.GetFrame().getJMenuBar();
                for (int i = 0; i < bar.getMenuCount(); i++) {
                    print(bar.getMenu(i));
                }
                JTabbedPane tabs = ui.GetReportTabPane();
                for (int i = 0; i < tabs.getTabCount(); i++) {
                    System.out.println("LABEL:TAB:" + tabs.getTitleAt(i));
                }
            }
        });
        // Flushes before System.exit, so no buffered label is lost to the parent.
        System.out.flush();
        System.exit(0);
    }

    /** Opens the menu (its listeners fill it as they do when the user opens it) and prints its items. */
    private static void print(JMenu menu) {
        System.out.println("LABEL:MENU:" + menu.getText());
        // Selecting the menu runs the listeners that fill it, as opening it would; it is
        // deselected again after.
        menu.setSelected(true);
        Component[] items = menu.getMenuComponents();
        for (int i = 0; i < items.length; i++) {
            if (items[i] instanceof JMenu) {
                // Submenus print recursively, so their items follow their own MENU line.
                print((JMenu) items[i]);
            } else if (items[i] instanceof JMenuItem) {
                System.out.println("LABEL:ITEM:" + ((JMenuItem) items[i]).getText());
            }
        }
        menu.setSelected(false);
    }
}
