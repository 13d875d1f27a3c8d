/*
 * Builds a panel listing web submission targets as a two-level tree of groups and their member
 * submitters, with a filter box above it and a details pane for the selected entry.
 * createTreeModel makes the groups from registry entries that have no group parent, attaches each
 * sub-entry to its parent group, and applies the filter text at both levels; each filter change
 * rebuilds the whole tree. Selecting a node passes that node's SubmitterInfo to
 * SubmitterDetailsPanel. The details pane shows a locally cached HTML page that is fetched or
 * refreshed on background tasks, keeps the user's comments and shows the last submit date. Every
 * SubmitterInfo is built over the shared resultSet, which reloadSubmitters refills through a
 * project task each time the panel is shown. The selection listener uses detailsPanel, so
 * getDetailsComponent must create it before any selection occurs.
 */
package com.evdevel.awebrank.ui.reports.submitter;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.SchemaScripts;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISubmitter;
import com.evdevel.awebrank.submit.SubmitterInfo;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.event.EventArgs;
import com.evdevel.project.BaseProject;
import com.evdevel.project.ProjectTask;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.ui.AbstractReportPanel;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.ReportPanel;
import com.evdevel.ui.contexthelp.ContextHelp;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.util.FileUtil;
import com.evdevel.util.JulianDay;
import com.evdevel.util.KeyFilter;
import com.evdevel.util.Messages;
import com.evdevel.util.SimpleFilterPane;
import com.evdevel.util.StreamUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Report panel that registers itself as a project listener when constructed. The list side (filter
 * plus tree) is built lazily by getPanel and the details side by getDetailsComponent.
 */
public class SubmittersPanel extends ReportPanel {

    private JPanel panel;
    private JTree tree;
    private CustomScrollPane scrollPane;
    private FilterComponent filterComponent;
    private Action openSubmitAction;
    private SubmitterDetailsPanel detailsPanel;
    /**
     * Shared by every SubmitterInfo created in this panel. reloadSubmitters reassigns this field
     * with what fillResultSet returns, so trees built after a reload pass the new reference.
     */
    private HashtableResultSet resultSet = new HashtableResultSet(new int[]{0, 1, 2}, false, true);
    public static final String TITLE = Messages.getString(AbstractApplication.GetResourceBundle(), "submitter");
    private ContextHelpSet contextHelp;
    /**
     * Project storage key for the details splitter. saveSplitterPosition writes it only for
     * positive locations, and restoreSplitterPosition reads it with a default of 500.
     */
    public static final String SPLITTER_PREF_KEY = "SubmitterSplitter";

    /** Creates a new instance of SubmittersPanel */
    public SubmittersPanel(BaseProject prj) {
        // The project listener callbacks eventReceived and eventProcessed are empty, so
        // registering here has no visible effect in this class.
        super(prj, 7);
        getProject().addListener(this);
    }

    public void buildPanel() {
        panel = new JPanel(new BorderLayout());
        scrollPane = new CustomScrollPane();

        // filterComponent has to exist before buildTree runs, because createTreeModel calls
        // matchesFilter, which reads the filter text.
        filterComponent = new FilterComponent(Application.GetResourceBundle());

        buildTree();

        panel.add(filterComponent, BorderLayout.NORTH);
        panel.add(scrollPane, BorderLayout.CENTER);
    }

    public JPanel getPanel() {
        // Built on first request only; later calls return the same panel.
        if (panel == null) {
            buildPanel();
        }
        return panel;
    }

    /**
     * Each call replaces the whole JTree and attaches new listeners and a new renderer, so any
     * previous selection and expansion are lost. It runs once from buildPanel and again on every
     * filter change. It shares this panel's lock with openSelectedSubmit.
     */
    private synchronized void buildTree() {

        tree = new JTree(createTreeModel());
        tree.addMouseListener(new TreeMouseAdapter());
        // The root is an empty placeholder node, so hiding it makes the groups appear as the top
        // level.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(new SETreeCellRenderer());
        scrollPane.setViewportView(tree);
        tree.addTreeSelectionListener(new SubmitterSelectionListener());
    }

    /**
     * Works in three passes: collect the top-level groups into a sorted list and a name-keyed map,
     * attach every filtered sub-entry to its parent group, then turn the groups and their
     * submitters into tree nodes.
     */
    private DefaultMutableTreeNode createTreeModel() {
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
        SearchEngineRegistry registry = SearchEngineRegistry.getInstance();

        // get search engine groups
        // first get al the groups and later add items to their corresponding group
        ArrayList list = loadSearchEngineGroups();
        // Keyed by the group's class name, which is the same string that GetGroupParent returns
        // for its members.
        HashMap map = new HashMap();
        for (Object aList : list) {
            SearchEngineGroup searchEngineGroup = (SearchEngineGroup) aList;
            map.put(searchEngineGroup.getName(), searchEngineGroup);
        }

        // parse all search engines
        // each item of the list is a search engine class
        ArrayList searchEngines = registry.getSearchEngines();
        for (Object searchEngine : searchEngines) {
            ISearchEngine isearchengine = (ISearchEngine) searchEngine;
            // Registry entries that are not submitters contribute nothing to the tree.
            if (!(isearchengine instanceof ISubmitter)) {
                continue;
            }
            ArrayList subSearchEngines = isearchengine.GetSubSearchEngineList();
            for (Object subSearchEngine : subSearchEngines) {
                String sSearchEngineSibling = (String) subSearchEngine;
                // Skips names that end in the skipped suffixes, names that begin with a digit, and
                // names with one specific prefix.
                if (isSkippedName(sSearchEngineSibling)
                        || Character.isDigit(sSearchEngineSibling.charAt(0))
                        || sSearchEngineSibling.startsWith("MSN.sponsored")) {
                    continue;
                }
                ISubmitter submitter = (ISubmitter) isearchengine;
                String searchEngineGroup = submitter.GetGroupParent(sSearchEngineSibling);
                // A name with no group parent is a group in its own right, and
                // loadSearchEngineGroups has already added it, so it is not attached as a child
                // here.
                if (searchEngineGroup != null) {

                    // If the parent is not one of the collected groups (for example, because it
                    // was skipped), the lookup yields null and the entry is dropped. Entries whose
                    // display name fails the filter are dropped as well.
                    SearchEngineGroup group = (SearchEngineGroup) map.get(submitter.GetGroupParent(sSearchEngineSibling));
                    SubmitterInfo si = new SubmitterInfo(sSearchEngineSibling, (Project) getProject(), resultSet);
                    if ((group != null) && matchesFilter(si.getDisplayName())) {
                        group.addSubmitter(si);
                    }
                }
            }

        }

        // now add the groups and submitters to the tree
        for (Object aList1 : list) {
            SearchEngineGroup searchEngineGroup = (SearchEngineGroup) aList1;
            // A group is kept when it has matching submitters or when its own display name
            // matches. For example, with filter "xy", a group shown as "Xyz" with no matching
            // members still appears, as a node without children.
            if (searchEngineGroup.getSubmitters().size() == 0 && !matchesFilter(searchEngineGroup.info.getDisplayName())) {
                continue;
            }
            // Nodes are created from class names only, and each SearchEngineNode builds its own
            // SubmitterInfo from that name.
            SearchEngineNode item = new SearchEngineNode(searchEngineGroup.getName());
            rootNode.add(item);
            if (searchEngineGroup.getSubmitters().size() > 0) {
                for (Object o : searchEngineGroup.getSubmitters()) {
                    SubmitterInfo submitterInfo = (SubmitterInfo) o;
                    if (!matchesFilter(submitterInfo.getDisplayName())) {
                        continue;
                    }
                    SearchEngineNode subitem = new SearchEngineNode(submitterInfo.getClassName());
                    item.add(subitem);
                }
            }
        }
        return rootNode;
    }

    /**
     * getRowCount is re-read on every pass, so rows revealed by expanding a group are visited too
     * and every level ends up expanded. An index error during expansion is only logged at FINE.
     */
    private void expandAllRows() {
        try {
            for (int i = 0; i < tree.getRowCount(); i++) {
                tree.expandRow(i);
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            AbstractApplication.log(Level.FINE, "Cannot expand tree!", ex);
        }
    }


    /**
     * Tree node that carries its own SubmitterInfo, built from a class name. The renderer and the
     * details pane read that SubmitterInfo instead of a user object.
     */
    class
    SearchEngineNode extends DefaultMutableTreeNode {

        SubmitterInfo mSubmitter;

        public SearchEngineNode(String classname) {
            mSubmitter = new SubmitterInfo(classname, (Project) getProject(), resultSet);
        }

        public String GetSubmissionURL() {
            return mSubmitter.getSubmissionUrl();
        }
    }

    /**
     * Holds a top-level entry's own SubmitterInfo, used for sorting and filtering, its class name,
     * used as the map key and node name, and the members collected for it.
     */
    static class
    SearchEngineGroup {

        SubmitterInfo info;
        ArrayList submitters;
        String name;

        public SearchEngineGroup(SubmitterInfo info, String name) {
            this.info = info;
            this.submitters = new ArrayList();
            this.name = name;
        }

        public void addSubmitter(SubmitterInfo info) {
            submitters.add(info);
        }

        /**
         * Sorts the stored list in place on every call, so callers get the same list object, now
         * ordered by display name.
         */
        public ArrayList getSubmitters() {
            Collections.sort(submitters, new SubmitterInfoComparator());
            return submitters;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Registry names with these suffixes never become groups or tree entries.
     */
    private boolean isSkippedName(String sClassName) {
        return sClassName.endsWith(".cntr")
                || sClassName.endsWith(".lang");
    }

    /**
     * Groups are the registered names that are submitters, are not skipped, and report no group
     * parent. The list is returned sorted by group display name.
     */
    private ArrayList loadSearchEngineGroups() {
        ArrayList list = new ArrayList();
        SearchEngineRegistry registry = SearchEngineRegistry.getInstance();
        Collection names = registry.getSearchEngineNames();
        for (Object classname : names) {
            String sClassName = (String) classname;
            ISearchEngine se = (ISearchEngine) registry.getSearchEngine(sClassName);
            if (!(se instanceof ISubmitter)) {
                continue;
            }
            if (isSkippedName(sClassName)) {
                continue;
            }
            ISubmitter was = (ISubmitter) se;
            if (was.GetGroupParent(sClassName) != null) {
                continue;
            }
            list.add(new SearchEngineGroup(new SubmitterInfo(sClassName, (Project) getProject(), resultSet), sClassName));
        }

        Collections.sort(list, new SearchEngineGroupComparator());
        return list;
    }

    static class SETreeCellRenderer extends DefaultTreeCellRenderer {

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // The base renderer is called first so the selection colours and borders still apply;
            // the text and icon are then overridden.
            Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            // The only node here that is not a SearchEngineNode is the hidden root, which falls
            // back to its toString text.
            if (!(value instanceof SearchEngineNode)) {
                setText(value.toString());
                return c;
            }

            SearchEngineNode node = (SearchEngineNode) value;

            // set text
            setText(node.mSubmitter.getDisplayName());

            // set icon
            Icon icon = node.mSubmitter.getIcon();
            setIcon(icon);
            return c;
        }
    }

    /**
     * Shows an error dialog when the tree has not been built or nothing is selected. Otherwise it
     * opens the selected node's submission address through the application's browser opener. This
     * works for both group nodes and member nodes, since every visible node is a SearchEngineNode.
     */
    public synchronized void openSelectedSubmit() {
        if (tree == null) {
            JOptionPane.showMessageDialog(UserInterface.getMainFrame(), Messages.getString(Application.GetResourceBundle(), "err.select.se"), Messages.getString(Application.GetResourceBundle(), "warning"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        TreePath selection = tree.getSelectionPath();
        if (selection == null) {
            JOptionPane.showMessageDialog(UserInterface.getMainFrame(), Messages.getString(Application.GetResourceBundle(), "err.select.se"), Messages.getString(Application.GetResourceBundle(), "warning"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        final SearchEngineNode selectedNode = (SearchEngineNode) selection.getLastPathComponent();
        if (selectedNode == null) {
            return;
        }
        Application.GetBrowserOpener().openUrl(selectedNode.GetSubmissionURL());
    }

    /**
     * Case-insensitive substring test; an empty filter matches everything. For example, filter
     * "eng" matches "Search Engine" because "search engine" contains "eng".
     */
    public boolean matchesFilter(String searchEngineID) {

        if (filterComponent.GetFilterText().length() == 0) {
            return true;
        }

        if (searchEngineID.toLowerCase().indexOf(filterComponent.GetFilterText().toLowerCase()) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Orders groups by display name with String.compareTo, which is case-sensitive, so "Zeta"
     * sorts before "alpha" because uppercase letters come first.
     */
    static class
    SearchEngineGroupComparator implements Comparator {

        public int compare(Object o1, Object o2) {
            SearchEngineGroup g1 = (SearchEngineGroup) o1;
            SearchEngineGroup g2 = (SearchEngineGroup) o2;
            return g1.info.getDisplayName().compareTo(g2.info.getDisplayName());
        }
    }

    /**
     * Same case-sensitive ordering as the group comparator, applied to the members within a group.
     */
    static class
    SubmitterInfoComparator implements Comparator {

        public int compare(Object o1, Object o2) {
            SubmitterInfo i1 = (SubmitterInfo) o1;
            SubmitterInfo i2 = (SubmitterInfo) o2;
            return i1.getDisplayName().compareTo(i2.getDisplayName());
        }
    }

    /**
     * Filter bar whose FilterData hook rebuilds the tree from the registry with the current filter
     * text and then expands every row so that the matches are visible.
     */
    class
    FilterComponent extends SimpleFilterPane {

        public FilterComponent(ResourceBundle labels) {
            super(labels);
        }

        @Override
        public void FilterData() {
            buildTree();
            expandAllRows();
        }
    }

    class
    TreeMouseAdapter extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            // A right-click opens the context menu whether or not it changed the selection. A
            // double-click with any other button opens the submission page of the current
            // selection.
            if (e.getButton() == MouseEvent.BUTTON3) {
                showPopup(e);
            } else if (e.getClickCount() == 2) {
                openSelectedSubmit();
            }
        }

        public void showPopup(MouseEvent e) {
            JPopupMenu popup = new JPopupMenu();
            // The menu item uses the action instance stored by getOpenSubmitAction, the same one
            // the details pane's open button uses.
            popup.add(new JMenuItem(openSubmitAction));
            popup.show(tree, e.getX(), e.getY());
        }
    }

    class
    OpenSubmitAction extends AbstractAction {

        public OpenSubmitAction() {
            // The same localized text serves as both the label and the tooltip.
            putValue(Action.NAME, Messages.getString(Application.GetResourceBundle(), "submit.se"));
            putValue(Action.SHORT_DESCRIPTION, Messages.getString(Application.GetResourceBundle(), "submit.se"));
        }

        public void actionPerformed(ActionEvent e) {
            openSelectedSubmit();
        }
    }

    /**
     * Created once and shared, so the popup menu and the details button trigger the same
     * openSelectedSubmit call.
     */
    public Action getOpenSubmitAction() {
        if (openSubmitAction == null) {
            openSubmitAction = new OpenSubmitAction();
        }
        return openSubmitAction;
    }

    class
    SubmitterSelectionListener implements TreeSelectionListener {

        /**
         * A null path or node clears the details pane; otherwise the details pane shows the node's
         * own SubmitterInfo. detailsPanel must already exist when this runs.
         */
        public void valueChanged(TreeSelectionEvent event) {
            TreePath selection = event.getPath();
            if (selection == null) {
                detailsPanel.clearDetails();
                return;
            }

            SearchEngineNode selectedNode = (SearchEngineNode) selection.getLastPathComponent();
            if (selectedNode == null) {
                detailsPanel.clearDetails();
                return;
            }
            detailsPanel.showSubmitter(selectedNode.mSubmitter);
        }
    }

    /**
     * This panel has no progress, refresh or reset work; the tree changes only through filtering
     * and the data changes only through reloadSubmitters.
     */
    @Override
    public void setMaxProgress(double maxProgress) {
    }

    @Override
    public void refreshPanel() {
    }

    /**
     * No header or footer. The list area is the filter and tree panel from getPanel.
     */
    @Override
    protected JPanel getHeaderPanel() {
        return null;
    }

    @Override
    protected JPanel getFooterPanel() {
        return null;
    }

    @Override
    protected JPanel getListPanel() {
        return getPanel();
    }

    @Override
    protected JComponent getDetailsComponent() {
        // initComponents must run before getContentPanel, because mainPanel is only created there.
        if (detailsPanel == null) {
            detailsPanel = new SubmitterDetailsPanel();
            detailsPanel.initComponents();
        }
        return detailsPanel.getContentPanel();
    }

    @Override
    protected JPanel getDetailsPanel() {
        // getContentPanel returns mainPanel, which is a JPanel, so this cast holds.
        return (JPanel) getDetailsComponent();
    }

    @Override
    public void eventReceived(EventArgs e) {
    }

    @Override
    public void eventProcessed(EventArgs evt) {
    }

    @Override
    public void resetPanel() {
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    public void panelShown() {
        // Refills the submitter data first. Restoring the splitter also clears the tree selection
        // and the details pane.
        reloadSubmitters();
        if (detailsPanel != null) {
            detailsPanel.restoreSplitterPosition();
        }
    }

    @Override
    public void panelHidden() {
        // Stores the divider position so that the next panelShown can restore it.
        if (detailsPanel != null) {
            detailsPanel.saveSplitterPosition();
        }
    }

    public void reloadSubmitters() {
        // The current rows are cleared at once. The query then runs as a named project task, and
        // its result replaces the resultSet field.
        resultSet.CleanupAll();
        getProject().executeTask(new ProjectTask() {

            @Override
            public void execute()
                    throws SQLite.Exception {
                SubmittersPanel.this.resultSet = (HashtableResultSet) fillResultSet(SubmittersPanel.this.resultSet,
                        SchemaScripts.getSubmitterDetailsQuery(), false);
            }

            @Override
            public String getName() {
                return "SubmitterDetailsReader";
            }
        });
    }

    @Override
    public ContextHelpSet getContextHelp() {
        // Built on first request, then reused.
        if (contextHelp == null) {
            contextHelp = new ContextHelpSet();
            contextHelp.add(ContextHelp.create("submitter", null));
            contextHelp.add(ContextHelp.create("submitter-open", null));
            contextHelp.add(ContextHelp.create("submitter-track", null));
            contextHelp.add(ContextHelp.create("submitter-comments", null));
        }
        return contextHelp;
    }

    @Override
    public Icon getIcon() {
        return null;
    }

    @Override
    public String getDescription() {
        return "";
    }

    /**
     * Right-hand pane for one submitter: the cached HTML page on top, editable comments below, and
     * a status bar with the last submit date plus open and mark buttons. The submitter field is
     * the entry shown; its comments are saved back when the selection switches or is cleared,
     * after a pause in typing, and on finalization.
     */
    class
    SubmitterDetailsPanel extends AbstractReportPanel {

        private SubmitterInfo submitter;
        private JEditorPane pageView;
        private JPanel pagePanel;
        private JPanel commentsPanel;
        private JPanel statusPanel;
        private JTextArea commentsArea;
        private JButton markSubmitButton;
        private JButton openSubmitButton;
        private JLabel lastSubmitLabel;
        private JSplitPane splitPane;
        private JPanel mainPanel;
        /**
         * Remote base that downloadFile prefixes to relative cache paths, and the update script
         * that downloadUpdates queries with the three parameters below.
         */
        private static final String SUBMIT_BASE_URL = "http://www.seotool.example/submit/";
        private static final String SUBMIT_SCRIPT_URL = "http://www.seotool.example/updates/submit.php";
        private static final String NAME_PARAM = "name";
        private static final String DATE_PARAM = "date";
        private static final String LANG_PARAM = "lang";

        public SubmitterDetailsPanel() {
            super(SubmittersPanel.this);
        }

        /** Keeps the comments typed so far on the submitter shown, if any. */
        private void saveComments() {
            if (submitter != null) {
                submitter.setComments(commentsArea.getText());
            }
        }

        /**
         * Comments are saved before the submitter is dropped, so text typed for the previous entry
         * is kept.
         */
        public void clearDetails() {
            saveComments();
            submitter = null;
            commentsArea.setText("");
            clearPage();
            lastSubmitLabel.setText(Messages.getString(Application.GetResourceBundle(), "never"));
        }

        /**
         * Saves the outgoing entry's comments before switching. A failure to load the page is only
         * logged, so the comments and the date still update.
         */
        public void showSubmitter(SubmitterInfo info) {
            if (info == null) {
                return;
            }

            saveComments();
            submitter = info;
            try {
                loadSubmitterPage();
            } catch (Exception ex) {
                AbstractApplication.log(Level.INFO, "unable to load ui for submitter " + submitter.getDisplayName());
            }
            commentsArea.setText(submitter.getComments());
            updateLastSubmitLabel();

        }

        @Override
        protected void finalize() throws Throwable {
            saveComments();
            super.finalize();
        }

        /**
         * The splitter separates the page view (top) from the comments (bottom). The status bar
         * sits beneath both, with the date on the left and the open and mark buttons on the right.
         */
        public void initComponents() {
            pageView = new AntiAliasEditorPane();
            pageView.setEditable(false);
            mainPanel = new JPanel(new BorderLayout());
            pagePanel = new JPanel(new BorderLayout());
            commentsPanel = new JPanel(new BorderLayout());
            commentsArea = new JTextArea();
            CustomScrollPane pageScrollPane = new CustomScrollPane(pageView);
            CustomScrollPane commentsScrollPane = new CustomScrollPane(commentsArea);
            pagePanel.add(pageScrollPane, BorderLayout.CENTER);
            commentsPanel.add(commentsScrollPane, BorderLayout.CENTER);
            JLabel comments = new JLabel(Messages.getString(Application.GetResourceBundle(), "comments"));
            comments.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
            commentsPanel.add(comments, BorderLayout.NORTH);

            lastSubmitLabel = new JLabel();
            JLabel lastSubmit = new JLabel(Messages.getString(Application.GetResourceBundle(), "last.submit"));
            JPanel whenPanel = new JPanel(new BorderLayout());
            whenPanel.add(lastSubmit, BorderLayout.WEST);
            whenPanel.add(lastSubmitLabel, BorderLayout.CENTER);

            // now the status panel (when & open/track)
            statusPanel = new JPanel(new BorderLayout());
            markSubmitButton = new JButton(Messages.getString(Application.GetResourceBundle(), "mark.submit"));
            statusPanel.add(whenPanel, BorderLayout.WEST);
            JPanel eastPanel = new JPanel(new BorderLayout(4, 0));
            eastPanel.add(markSubmitButton, BorderLayout.EAST);
            // Built from the panel's shared open action, so it behaves like the tree's
            // double-click and the popup item.
            openSubmitButton = new JButton(getOpenSubmitAction());
            eastPanel.add(openSubmitButton, BorderLayout.WEST);
            statusPanel.add(eastPanel, BorderLayout.EAST);
            statusPanel.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createTitledBorder(Messages.getString(Application.GetResourceBundle(), "status")), BorderFactory.createEmptyBorder(0, 0, 6, 0)));

            splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
            splitPane.setTopComponent(pagePanel);
            splitPane.setBottomComponent(commentsPanel);
            // Saves comments after a pause in typing, not on every key press.
            commentsArea.addKeyListener(new DelayedSaveKeyListener());
            markSubmitButton.addActionListener(new SubmitButtonListener());

            // build main panel
            mainPanel.add(splitPane, BorderLayout.CENTER);
            mainPanel.add(statusPanel, BorderLayout.SOUTH);
        }

        public void setDividerPosition(int i) {
            if (splitPane != null) {
                splitPane.setDividerLocation(i);
            }
        }

        public JPanel getContentPanel() {
            return mainPanel;
        }

        public void saveSplitterPosition() {
            final int dividerLocation = splitPane.getDividerLocation();
            // Zero or negative locations are not written, so the stored position keeps its
            // previous value.
            if (dividerLocation > 0) {
                SubmittersPanel.this.getProject().GetProjectStorage().putInt(SubmittersPanel.SPLITTER_PREF_KEY, dividerLocation);
            }
        }

        /**
         * Restores the position of the splitter and clears the current
         * selection in the tree.
         */
        public void restoreSplitterPosition() {
            // restore splitter position if exists
            int position = SubmittersPanel.this.getProject().GetProjectStorage().getInt(SubmittersPanel.SPLITTER_PREF_KEY, 500);
            // A stored value of -1 leaves the divider where it is. A missing key yields 500.
            if (position != -1) {
                setDividerPosition(position);
            }
            //clear any selection in the tree,
            //since a new project may be loaded
            if (tree != null) {
                tree.clearSelection();
                clearDetails();
            }
        }

        /**
         * A cached page under the "en" cache folder means the page was fetched before: it is shown
         * at once and then checked for updates. Otherwise all resources are downloaded and then
         * shown.
         */
        private void loadSubmitterPage() {
            File dir = new File(SubmitterInfo.cacheDir + File.separator + "en" + File.separator + submitter.getLocalPageName());
            if (dir.exists()) {
                // means we've loaded this at least once
                loadPage(dir);
                downloadUpdates();
            } else {
                downloadResources(false);
            }
        }

        /**
         * setPage runs on the Swing event thread. A page that fails to load is ignored, and the
         * view keeps its current content.
         */
        private void loadPage(final File file) {
            SwingUtilities.invokeLater(
                    new Runnable() {

                        public void run() {
                            try {
                                pageView.setPage(FileUtil.toUrl(file));
                            } catch (Exception e) {
                            }
                        }
                    });
        }

        /**
         * Runs only when the submitter asks for an update check. The script gets the remote page
         * name, the cached file's date and the language "en". A first response line of "1" causes
         * the cached page and image to be deleted, the submitter to be marked updated, and
         * everything to be downloaded again with the view cleared. Any other reply leaves the
         * cache as it is.
         */
        private void downloadUpdates() {
            if (!submitter.needsUpdateCheck()) {
                return;
            }

            new BackgroundTask() {

                @Override
                public void run() {
                    File submitBackup = new File(SubmitterInfo.cacheDir + File.separator + "en" + File.separator + submitter.getLocalPageName());
                    // call the script
                    String loginUrl = SUBMIT_SCRIPT_URL + "?" + NAME_PARAM + "=" + submitter.getRemotePageName()
                            + "&" + DATE_PARAM + "=" + SubmitterInfo.getFileDate(submitBackup) + "&" + LANG_PARAM + "=" + "en";
                    BufferedReader reader = null;
                    try {
                        URL url = new URL(loginUrl);
                        reader = StreamUtil.openReader(url, 30000, 1, "UTF-8", AbstractApplication.GetDefaultProxySettings());
                        String firstLine = reader.readLine();
                        if (firstLine == null) {
                            return;
                        }
                        if (firstLine.equals("1")) {
                            submitBackup.delete();
                            File image = new File(SubmitterInfo.cacheDir + File.separator + "images" + File.separator + submitter.getImageName());
                            image.delete();
                            submitter.markUpdated();

                            // now download resources
                            downloadResources(true);
                        }
                    } catch (Exception exc) {
                        AbstractApplication.log(Level.INFO, "web script error", exc);
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }.start();
        }

        /**
         * Fetches the stylesheet, the image and the page, one after another on a background task.
         * Afterwards it clears the view if asked, and loads the page only if it now exists in the
         * cache.
         */
        private void downloadResources(final boolean clearFirst) {
            new BackgroundTask() {

                @Override
                public void run() {
                    downloadFile("en/style.css");
                    downloadFile("images/" + submitter.getImageName());
                    downloadFile("en/" + submitter.getRemotePageName());

                    // load page
                    final File targetPage = new File(SubmitterInfo.cacheDir + File.separator + "en" + File.separator + submitter.getRemotePageName());
                    if (clearFirst) {
                        clearPage();
                    }
                    // load the downloaded page
                    if (targetPage.exists()) {
                        loadPage(targetPage);
                    }
                    // Forces a repaint after the page reload has been scheduled.
                    pageView.repaint();
                }
            }.start();
        }

        /**
         * Downloads a file from the submission server and saves it locally in
         * the submitter cache directory.
         *
         * @param path a relative path of the file on the submission server
         */
        private void downloadFile(String path) {
            InputStream input = null;
            FileOutputStream output = null;
            try {
                input = StreamUtil.openStream(
                        new URL(SUBMIT_BASE_URL + path), 30000, AbstractApplication.GetDefaultProxySettings());
                // The local copy mirrors the relative server path under the cache directory, for
                // example "images/<name>" or "en/<page>".
                File file = new File(SubmitterInfo.cacheDir + File.separator + path);
                // Writing happens only while the target file is missing, with up to four attempts,
                // so an existing cached file is never overwritten. This is why downloadUpdates
                // deletes the page and image before downloading them again. Errors during an
                // attempt are ignored.
                for (int i = 0; !file.exists() && i < 4; i++) {
                    try {
                        output = new FileOutputStream(file);
                        byte[] buffer = new byte[4096];
                        int bytesRead = 0;
                        while ((bytesRead = input.read(buffer)) > 0) {
                            output.write(buffer, 0, bytesRead);
                        }
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception e) {
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception ignored) {
                    }
                }
                if (output != null) {
                    try {
                        output.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        private void updateLastSubmitLabel() {
            // -1 means the entry was never submitted. Any other value is a Julian day number,
            // converted to a Gregorian date and formatted with the application's date formatter.
            int date = submitter.getLastSubmitDate();
            String sDate = null;
            if (date == -1) {
                sDate = Messages.getString(Application.GetResourceBundle(), "never");
            } else {
                sDate = Application.GetDateFormatter().format(new JulianDay(date).GetGregorianDate());
            }
            // The leading space separates the date from the "last submit" label beside it.
            lastSubmitLabel.setText(" " + sDate);
        }

        /**
         * The view is blanked by writing an empty HTML document to temp.html in the working
         * directory and loading that file like any other page.
         */
        private void clearPage() {
            String s = "<html></html>";
            final File tmpFile = new File("temp.html");
            PrintWriter pw = null;
            try {
                pw = new PrintWriter(new FileOutputStream(tmpFile));
                pw.println(s);
            } catch (FileNotFoundException e) {

            } finally {
                if (pw != null) {
                    try {
                        pw.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            loadPage(tmpFile);
        }

        public void refreshReport() {
        }

        /* AbstractReportPanel & ReportPanel interface */
        @Override
        public AbstractResultSet getResultSet() {
            return null;
        }

        /* AbstractReportPanel & ReportPanel interface */
        @Override
        public JulianDay getStartDate() {
            return null;
        }

        /* AbstractReportPanel & ReportPanel interface */
        @Override
        public JulianDay getEndDate() {
            return null;
        }

        /* AbstractReportPanel & ReportPanel interface */
        @Override
        public int getItemCount() {
            return 0;
        }

        /* AbstractReportPanel & ReportPanel interface */
        @Override
        public String getReportTitle() {
            return null;
        }

        /* AbstractReportPanel & ReportPanel interface */
        @Override
        public String getReportDescription() {
            return null;
        }

        /* AbstractReportPanel & ReportPanel interface */
        @Override
        public int getReportType() {
            return 0;
        }

        /* AbstractReportPanel & ReportPanel interface */
        @Override
        public void loadData() {
        }

        /* AbstractReportPanel & ReportPanel interface */
        @Override
        public void clearData() {
        }

        /**
         * Main purpose is to detect when a user has just stopped writing and
         * then save the comments.
         */
        class
        DelayedSaveKeyListener extends KeyAdapter {

            private SaveTimer timer;

            private void restartTimer() {
                timer = new SaveTimer();
                timer.start();
            }

            /**
             * Control keys do not count as typing. A running countdown that has not finished is
             * rewound, and otherwise a new timer starts. For example, keys pressed every 200 ms
             * keep rewinding the count, and about 600 ms (2 × 300) after the last key the comments
             * are saved.
             */
            @Override
            public void keyPressed(KeyEvent e) {
                if (KeyFilter.isControlKey(e.getKeyCode())) {
                    return;
                }
                if (timer == null) {
                    restartTimer();
                } else if (timer.getCount() > 0) {
                    timer.reset();
                } else {
                    restartTimer();
                }
            }

            private class
            SaveTimer extends BackgroundTask {

                /**
                 * Each step sleeps 300 ms, and the countdown starts at 2 steps, so saving happens
                 * about 600 ms after the last reset.
                 */
                private final static int DELAY_MS = 300;
                private final static int INITIAL_COUNT = 2;
                private int countdown = INITIAL_COUNT;

                public void reset() {
                    countdown = INITIAL_COUNT;
                }

                /**
                 * Setting -1 ends the loop and suppresses the save.
                 */
                public void cancel() {
                    countdown = -1;
                }

                public int getCount() {
                    return countdown;
                }

                @Override
                public void run() {
                    // Rewinds a count that changed before the thread began, so the wait starts at
                    // the full two steps.
                    if (countdown != INITIAL_COUNT) {
                        reset();
                    }
                    while (countdown > 0) {
                        try {
                            Thread.sleep(DELAY_MS);
                        } catch (Exception ignored) {
                        }
                        countdown--;
                    }

                    // Saving is posted to the Swing event thread, where saveComments reads the
                    // text area and stores it on the current submitter.
                    if (countdown != -1 /* cancelled */) {
                        if (countdown == 0) { // seems like the user has stopped writing
                            SwingUtilities.invokeLater(
                                    new Runnable() {

                                        public void run() {
                                            saveComments();
                                        }
                                    });
                        }
                    }
                }
            }
        }

        class
        SubmitButtonListener implements ActionListener {

            /**
             * Does nothing when no entry is shown. Otherwise it records the submission on the
             * SubmitterInfo, then refreshes the date label from it.
             */
            public void actionPerformed(ActionEvent e) {
                if (submitter == null) {
                    return;
                }
                submitter.markSubmitted();
                updateLastSubmitLabel();
            }
        }
    }

    /**
     * Editor pane that turns on text antialiasing in the graphics context on every paint, before
     * the normal painting runs.
     */
    static class AntiAliasEditorPane extends JEditorPane {

        @Override
        public void paint(Graphics g) {
            Graphics2D g2d = (Graphics2D) g;
            //Turn on antialiasing, so painting is smooth.
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            super.paint(g2d);
        }
    }
}
