/*
 * Checks that names the rank program looks up at run time resolve: message keys, images on the
 * class path, help sets and their ids, and labels that dialog classes fill in. One test scans the
 * sources of three module folders for help ids given to help calls or returned by help-id methods,
 * and requires each id to be mapped in the main help set. Tests that need a configured application
 * first call SetupTestsConfiguration with a temporary data folder.
 */
package com.evdevel.awebrank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.help.HelpSet;
import javax.help.search.MergingSearchEngine;
import javax.help.search.SearchEvent;
import javax.help.search.SearchItem;
import javax.help.search.SearchListener;
import javax.help.search.SearchQuery;
import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.AddressBookDialog;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.LocalizedStrings;

/**
 * The resources the rank program loads by name: its message bundle (read as ApplicationBase does,
 * under the application class name), the images and the help sets.
 */
class ApplicationResourcesTest {

    /**
     * If the bundle is missing, getBundle throws while the class initializes, and every test
     * fails.
     */
    private static final ResourceBundle BUNDLE =
            ResourceBundle.getBundle(Application.class.getName(), Locale.ENGLISH);

    @Test
    void mainMenuKeysResolve() {
        // keys UserInterface.createMenuBar reads for its menus and items
        String[] keys = {"prj.menu", "schedule.menu", "rep.menu", "rep.custom.menu", "options.menu",
                "tools.menu", "edit.triggers", "report.filter", "menu.layout", "button.export",
                "data.export", "simple.import", "project.xml.import", "project.xml.export",
                "prefs.button", "addressbook.button", "ftpbook.button", "manage.proxies",
                "kw.research", "dynamic.help", "what.is.new", "button.ok", "button.cancel",
                "button.help", "warning"};
        for (int i = 0; i < keys.length; i++) {
            assertTrue(BUNDLE.containsKey(keys[i]), keys[i]);
            String text = LocalizedStrings.getString(BUNDLE, keys[i]);
            // Both an empty text and a text equal to the key are rejected, since the latter would
            // show the raw key in a menu.
            assertTrue(text.length() > 0 && !text.equals(keys[i]), keys[i]);
        }
    }

    @Test
    void messagesTakeTheirArguments() {
        // The result must contain the argument and no leftover {0}, which proves the message
        // places argument zero.
        String text = LocalizedStrings.format(BUNDLE, "project.lock.error", "demo");
        assertTrue(text.indexOf("demo") != -1, text);
        assertTrue(text.indexOf("{0}") == -1, text);
    }

    @Test
    void imagesLoadedByNameResolve() {
        // AbstractDialogBase.SetImage(int) and Splash load these by path from the class path
        ClassLoader loader = ApplicationResourcesTest.class.getClassLoader();
        // This covers step1.png to step4.png.
        for (int i = 1; i <= 4; i++) {
            assertNotNull(loader.getResource("com/evdevel/ui/images/step" + i + ".png"));
        }
        assertNotNull(loader.getResource("com/evdevel/ui/images/splash-awr.png"));
        ImageIcon icon = new ImageIcon(loader.getResource("com/evdevel/ui/images/help16.png"));
        // Loading the icon proves the file decodes as an image, 16 pixels wide.
        assertEquals(16, icon.getIconWidth());
    }

    @TempDir
    File dataFolder;

    @Test
    void helpSetsOpen() throws Exception {
        ClassLoader loader = HelpDialog.class.getClassLoader();
        // The lookup goes through HelpDialog's class loader, so the help files must be on that
        // loader's path.
        URL url = HelpSet.findHelpSet(loader, "en/jhelpset");
        HelpSet help = new HelpSet(loader, url);
        assertEquals("index", HelpDialog.findIndexId(help));
        assertTrue(help.getCombinedMap().isValidID("proxyman", help));

        HelpSet tips = new HelpSet(loader, HelpSet.findHelpSet(loader, "en/jhelpsettips"));
        assertTrue(tips.getCombinedMap().isValidID("tip20", tips));

        // the help viewer every dialog's Help button uses, with its contents, index and search tabs
        Application.SetupTestsConfiguration(dataFolder.getPath());
        // The help dialog is only checked after SetupTestsConfiguration has run.
        assertNotNull(AbstractUserInterface.getHelpDialog());
        assertNotNull(help.getNavigatorView("Index"));
        final Vector found = new Vector();
        final CountDownLatch done = new CountDownLatch(1);
        // The search runs asynchronously. The listener collects the hits, and the latch opens at
        // searchFinished, with the wait capped at 30 seconds.
        SearchQuery query = new MergingSearchEngine(help.getNavigatorView("Search")).createQuery();
        query.addSearchListener(new SearchListener() {
            // Vector synchronizes its methods, so the search thread can add hits while the test
            // thread waits.
            public void itemsFound(SearchEvent e) { found.addAll(Collections.list(e.getSearchItems())); }
            public void searchStarted(SearchEvent e) { }
            public void searchFinished(SearchEvent e) { done.countDown(); }
        });
        query.start("proxyman", Locale.ENGLISH);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        // At least one hit is required, and the first must carry a base URL.
        assertTrue(found.size() > 0 && ((SearchItem) found.get(0)).getBase() != null, found.toString());
    }

    @Test
    void everyHelpIdTheProgramsAskForIsMapped() throws Exception {
        // ids the dialogs pass to the help calls, and those their wizard steps, option pages and
        // project tabs return for them (both programs: parts 002 to 004, without the A.N pieces)
        Pattern call = Pattern.compile("(?:enableButtonHelp|showTopic|ShowHelpTab|showHelp|setStepId|enableHelpOnButton)"
                + "\\(\\s*(?:\\w+\\s*,\\s*)?\"([^\"]+)\"\\s*[,)]|stepId\\s*=\\s*\"([^\"]+)\"");
        // This captures the body of each String method with one of these names, from its brace to
        // the next line that starts a public, protected or private member, or to the end of the
        // file. DOTALL lets the body span lines.
        Pattern method = Pattern.compile("String\\s+(?:getHelpText|getSummary|GetHelpID|getTabKey|getNewProjectTabKey)\\s*\\("
                + "[^)]*\\)\\s*\\{(.*?)(?=\\n\\s*(?:public|protected|private)\\s|\\z)", Pattern.DOTALL);
        TreeSet ids = new TreeSet();
        // The paths are relative to the working directory, so the test must run from the folder
        // that holds these module folders.
        for (String part : new String[] {"002_evdevel", "003_com", "004_evdevel"}) {
            for (Path file : Files.walk(Paths.get(part, "src/main/java")).collect(Collectors.toList())) {
                if (!file.toString().endsWith(".java") || file.getFileName().toString().matches(".*\\.\\d+\\.java")) {
                    continue;
                }
                // Sources are read as UTF-8 so that a non-ASCII byte cannot corrupt the match.
                String text = new String(Files.readAllBytes(file), "UTF-8");
                for (Matcher m = call.matcher(text); m.find();) {
                    // Group 1 holds the literal of a call such as showTopic("proxyman") or
                    // enableButtonHelp(button, "importcsv"); group 2 holds that of stepId =
                    // "prospects". Only a literal id is collected, as the first argument or after
                    // one plain word.
                    ids.add(m.group(1) != null ? m.group(1) : m.group(2));
                }
                for (Matcher m = method.matcher(text); m.find();) {
                    // Every string literal returned in such a body counts, so a method that
                    // returns a different id per case adds all of them.
                    for (Matcher r = Pattern.compile("return\\s+\"([^\"]+)\"").matcher(m.group(1)); r.find();) {
                        ids.add(r.group(1));
                    }
                }
            }
        }
        // This guards the scan itself: if the paths or patterns stopped matching, ids would be
        // empty and the mapping check would pass with nothing checked.
        assertTrue(ids.contains("importcsv") && ids.contains("prospects"), ids.toString());
        ClassLoader loader = HelpDialog.class.getClassLoader();
        HelpSet help = new HelpSet(loader, HelpSet.findHelpSet(loader, "en/jhelpset"));
        TreeSet missing = new TreeSet();
        for (Iterator it = ids.iterator(); it.hasNext();) {
            String id = (String) it.next();
            if (!help.getCombinedMap().isValidID(id, help)) {
                missing.add(id);
            }
        }
        // Comparing the printed set names every unmapped id in the failure message.
        assertEquals("[]", missing.toString());
    }

    @Test
    void dialogLabelsResolve() throws Exception {
        // the edition-check notice (its text is set as the main window's class loads) and the
        // error report's disclaimer
        Application.SetupTestsConfiguration(dataFolder.getPath());
        // Class.forName with one argument initializes the class, so its static initializers run
        // before the comparison.
        Class.forName(UserInterface.class.getName());
        // The expected text is the notice message formatted with the edition name.
        assertEquals(LocalizedStrings.format(BUNDLE, "feature.notavail.text1", LicenseManager.getEditionName()),
                AbstractUserInterface.getSupportEmail());
        assertTrue(BUNDLE.containsKey("err.disclaimer"));
        // the address book's warning for an address it already holds
        java.lang.reflect.Field warning = AddressBookDialog.class.getDeclaredField("emailExistsMessage");
        // The field is private and static, so it is opened by reflection and read with a null
        // instance.
        warning.setAccessible(true);
        assertEquals(BUNDLE.getString("email.already.exists"), warning.get(null));

        // the server's settings window: its buttons, error titles and restart notice
        ResourceBundle server = ResourceBundle.getBundle(Server.class.getName(), Locale.ENGLISH);
        // These keys come from the server's own bundle, not from the program's.
        String[] keys = {"server.ui.s.e", "server.ui.i.e", "server.config.error", "svc.ctrl.error",
                "mac.restart.title", "mac.restart.message", "unix.restart.message", "warning"};
        for (int i = 0; i < keys.length; i++) {
            assertTrue(server.containsKey(keys[i]), keys[i]);
            // None of these texts may contain '{', so none of them carries a format placeholder.
            assertEquals(-1, server.getString(keys[i]).indexOf('{'), keys[i]);
        }
    }
}
