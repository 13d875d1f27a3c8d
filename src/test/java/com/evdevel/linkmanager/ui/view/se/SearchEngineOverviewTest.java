/*
 * Builds a SearchEngineOverview on a project made in a temporary folder and checks the rows of its
 * table model, first unfiltered and then under two display filters. schemas runs once before the
 * test and sets the application class, the language and the storage schemas for projects. The test
 * stores link counts under two search engines for three target URLs at the values EARLIER and
 * LATER, builds the view's options, content and settings on the event thread and reloads it. It
 * then reads the first column of the table model after each filter change. Frame implements both
 * MainFrame and OutputContainer for the view, loads a view's results directly on the calling
 * thread and ignores panels it is given.
 */
package com.evdevel.linkmanager.ui.view.se;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.OvertureRequestConfigurer;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetUrl;
import com.evdevel.linkmanager.db.schema.ProjectDefaultsSchema;
import com.evdevel.linkmanager.db.schema.ProjectSettingsSchema;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectDefaults;
import com.evdevel.linkmanager.project.ProjectSettings;
import com.evdevel.linkmanager.ui.IconComboBox;
import com.evdevel.linkmanager.ui.MainFrame;
import com.evdevel.linkmanager.ui.PeriodOutputView;
import com.evdevel.targets.TargetSelection;
import com.evdevel.ui.FixedColumnsTable;
import com.evdevel.ui.OutputContainer;
import com.evdevel.ui.OutputView;
import com.evdevel.ui.ResultView;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The search-engine overview reads a project's link counts for the chosen day and the day
 * compared with, lists them by URL with a row per domain, orders them by the total and keeps only
 * the rows the display filter asks for.
 */
class SearchEngineOverviewTest {

    /**
     * Passed to setLinksCount as the earlier of the two compared points; LATER is 7 higher, so it
     * is the newer one.
     */
    private static final int EARLIER = 2455000;

    private static final int LATER = 2455007;

    /**
     * JUnit creates a fresh folder for the test and removes it afterwards; it is the project's
     * folder.
     */
    @TempDir
    File dir;

    /**
     * Static and run once, before any project is opened or created in this class.
     */
    @BeforeAll
    static void schemas() {
        // as the program starts: its class set and a language chosen
        ApplicationBase.setAppClass(Application.class);
        // Set before the defaults schema below is built, since that schema is given the
        // application's resource bundle.
        AbstractApplication.getPreferences().put(AbstractApplication.applicationLanguageKey, "en");
        ProjectSettings.setSchema(ProjectSettingsSchema.create(Application.StorageVersion));
        ProjectDefaults.setSchema(ProjectDefaultsSchema.create(Application.StorageVersion,
                AbstractApplication.GetResourceBundle()));
    }

    @Test
    void urlRowsAreOrderedByTotalAndFilteredByTrend() throws Exception {
        Project project = Project.open(dir.getAbsolutePath());
        Vector targets = new Vector();
        targets.add("example.com");
        targets.add("other.org");
        // bits 0 and 1: the first two search engines of the project's list
        project.create(dir.getAbsolutePath(), "links", targets, 3, false, true);
        // example.com gets a second target URL, links.html, next to the root URL with path "" that
        // targetId finds for each domain.
        project.addTargetUrl(project.getTargetDomains().getDomain("example.com"), "links.html");

        // The engine map holds ids as strings, keyed by the names in SEARCH_ENGINES.
        int first = Integer.parseInt((String) project.getSearchEngines().get(Project.SEARCH_ENGINES[0]));
        int second = Integer.parseInt((String) project.getSearchEngines().get(Project.SEARCH_ENGINES[1]));
        int exampleRoot = targetId(project, "example.com", "");
        int exampleLinks = targetId(project, "example.com", "links.html");
        int otherRoot = targetId(project, "other.org", "");
        // Counts: example.com/ rises 10 to 12, example.com/links.html falls 5 to 3, other.org
        // stays 7 under the second engine; the example.com domain totals 15 on both sides.
        project.setLinksCount(first, exampleRoot, EARLIER, 10);
        project.setLinksCount(first, exampleRoot, LATER, 12);
        project.setLinksCount(first, exampleLinks, EARLIER, 5);
        project.setLinksCount(first, exampleLinks, LATER, 3);
        project.setLinksCount(second, otherRoot, EARLIER, 7);
        project.setLinksCount(second, otherRoot, LATER, 7);

        final Frame frame = new Frame(project);
        final SearchEngineOverview[] view = new SearchEngineOverview[1];
        final JComponent[] content = new JComponent[1];
        final JPanel[] options = new JPanel[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // frame is passed both as the MainFrame and as the OutputContainer argument.
                view[0] = new SearchEngineOverview(frame, frame, null);
                // Kept so the filter combo box can be found in it later.
                options[0] = view[0].createOptionsPanel();
                content[0] = view[0].createContent();
                view[0].loadSettings();
                // the header offers the newest day as current and the day before to compare with
                ((PeriodOutputView) view[0].getOutputView()).getPanel();
                view[0].getResultView().onReload();
            }
        });
        // Lets any events posted during the reload run before the table model is read.
        flushEventQueue();

        // The first FixedColumnsTable in the content, in depth-first order.
        TableModel model = ((FixedColumnsTable) find(content[0], FixedColumnsTable.class)).getTableModel();
        // totals: example.com 15 (12 + 3), example.com/ 12, other.org 7 (its single page folds
        // into the domain row), example.com/links.html 3
        assertEquals(Arrays.asList("example.com", "example.com/", "other.org", "example.com/links.html"),
                names(model));

        // Index 1: the second IconComboBox of the options panel, by position, is the display
        // filter.
        final IconComboBox displayFilter = (IconComboBox) findAll(options[0], IconComboBox.class).get(1);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // FILTER_UP leaves only rows that rose: example.com/ (10 to 12); example.com
                // totals 15 to 15 and other.org 7 to 7 are unchanged, links.html fell.
                displayFilter.setSelectedIndex(SearchEngineOverview.FILTER_UP);
            }
        });
        // The same model object is read again, so the filter changes the existing model's rows
        // rather than replacing it.
        assertEquals(Arrays.asList("example.com/"), names(model));

        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                displayFilter.setSelectedIndex(SearchEngineOverview.FILTER_DOWN);
            }
        });
        // FILTER_DOWN leaves only links.html, the one row that fell (5 to 3).
        assertEquals(Arrays.asList("example.com/links.html"), names(model));
    }

    /**
     * Walks the target URLs the project's request configurer lists for the domain's id and returns
     * the id of the one with the exact path ("" for the root); it throws when none matches.
     */
    private static int targetId(Project project, String domain, String path) {
        TargetDomain d = project.getTargetDomains().getDomain(domain);
        OvertureRequestConfigurer requests = project.getSettings().getRequestConfigurer(project);
        for (Iterator it = requests.getUrls(d.GetID()).iterator(); it.hasNext();) {
            TargetUrl url = (TargetUrl) it.next();
            if (url.getPath().equals(path)) {
                return url.getId().intValue();
            }
        }
        throw new IllegalStateException("no target URL " + domain + "/" + path);
    }

    /**
     * The text of column 0 for every row, in the model's row order.
     */
    private static List names(TableModel model) {
        List names = new ArrayList();
        for (int row = 0; row < model.getRowCount(); row++) {
            names.add(model.getValueAt(row, 0).toString());
        }
        return names;
    }

    /**
     * The empty task only returns once every event queued before it has been handled.
     */
    private static void flushEventQueue() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * First match in depth-first pre-order; throws IndexOutOfBoundsException when there is none.
     */
    private static Component find(Component root, Class type) {
        return (Component) findAll(root, type).get(0);
    }

    /**
     * Pre-order: the root is added before its descendants, so results follow the component tree
     * from the top.
     */
    private static List findAll(Component root, Class type) {
        List found = new ArrayList();
        if (type.isInstance(root)) {
            found.add(root);
        }
        if (root instanceof Container) {
            Component[] children = ((Container) root).getComponents();
            for (int i = 0; i < children.length; i++) {
                found.addAll(findAll(children[i], type));
            }
        }
        return found;
    }

    /**
     * The main window as the view sees it, grouping by URL; it loads a view's results at once.
     */
    static class Frame implements MainFrame, OutputContainer {
        private final Project project;

        /**
         * Only stored here; reports false until the view sets it.
         */
        private boolean grid = false;

        Frame(Project project) {
            this.project = project;
        }

        public Project getProject() {
            return project;
        }

        public boolean isProjectOpen() {
            return project.isLoaded();
        }

        /**
         * Loads at once on the calling thread, so results are ready when the view's call returns.
         */
        public void loadResults(ResultView view) {
            view.load();
        }

        /**
         * Ignored: the test reads the components that the view's create methods return instead.
         */
        public void showOutput(OutputView output) {
        }

        public void setGridDisplay(boolean grid) {
            this.grid = grid;
        }

        public boolean isGridDisplay() {
            return grid;
        }

        public void setHeaderPanel(JPanel panel) {
        }

        public void setContent(JComponent view, int index) {
        }

        public void setOptionsPanel(JPanel panel) {
        }

        /**
         * The view gets no target selection from this frame.
         */
        public TargetSelection getTargetSelection() {
            return null;
        }
    }
}
