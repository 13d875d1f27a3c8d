/*
 * Shows the project's domains and their pages as a tree and turns the user's choice of nodes into
 * the page filter that other report panels read. refreshData loads domain and page result sets
 * from project storage, sorts each domain's pages, and uses the latest project change events to
 * decide whether to rebuild the tree or only notify listeners. The tree is rebuilt by
 * refreshFilteredTree from buildFilteredMap, which keeps pages matching the search text, and the
 * previous choice is then restored from the project's stored selected URL ids. A tree selection
 * flows through buildSelectionCriteria into applyFilter, which sets the shared selectedPages list
 * and writes the ids back to the project, then fireFilterChanged and notifyInputChanged.
 * createPanel must run before the north-panel and search methods are used, and refreshData must
 * have loaded domainsResultSet before editing, renaming or selecting the first domain.
 */
package com.evdevel.awebrank.ui.reports.inputpanels;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.change.ChangeType;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainPageResultSet;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.project.DomainChange;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.ui.DomainComparator;
import com.evdevel.awebrank.ui.ListSearchPane;
import com.evdevel.awebrank.ui.NewProjectDialog;
import com.evdevel.awebrank.ui.PageComparator;
import com.evdevel.awebrank.ui.RegisterDialog;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.AbstractAddURLToProject;
import com.evdevel.data.DataFilterSetting;
import com.evdevel.event.EventArgs;
import com.evdevel.event.InputChangeListener;
import com.evdevel.event.InputChangedEvent;
import com.evdevel.project.ProjectStorage2;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.UITreeNode;
import com.evdevel.ui.UIManager2;
import com.evdevel.util.JulianDay;
import com.evdevel.util.SingleBevelBorder;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.Messages;
import com.evdevel.util.UrlUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Single shared panel, obtained through getInstance. It also listens for input changes, which
 * trigger a reload of project data.
 */
public class URLInputPanel extends ReportInputPanel implements InputChangeListener
{
    /**
     * Static, so the criteria and direction set by one sortPages call stay on it until the next
     * call, which sets them again from storage.
     */
    private static DomainComparator domainComparator = new DomainComparator();
    /**
     * Created by the first getInstance call. Later calls return this same panel and ignore their
     * project argument.
     */
    private static URLInputPanel instance;
    /**
     * Created lazily by getPageComparator and used to sort each domain's pages in place.
     */
    private static PageComparator pageComparator;

    private JPanel mainPanel, northPanel;
    private JPopupMenu popupMenu;
    /**
     * Component shown in the north panel in place of the title label, or null while the title
     * label is shown.
     */
    private Component centerComponent;
    private JLabel titleLabel;
    private SearchComponent searchComponent;
    private TreeSelectionHandler treeSelectionHandler;
    /**
     * Change event last handled by refreshData. An equal event arriving later only causes
     * listeners to be notified again.
     */
    private EventArgs lastResultSelection;

    private Project project;
    private ResourceBundle resourceBundle = Application.GetResourceBundle();
    /**
     * DomainPage objects that make up the current input. applyFilter, restoreSelection,
     * selectFirstDomain and SelectNode replace its contents, and readers get a copy through
     * getSelectedPages.
     */
    private Vector selectedPages = new Vector();

    private DomainsResultSet domainsResultSet;
    private DomainPageResultSet pageResultSet;
    /**
     * Set by handleInputChanged. refreshData reads it and clears it when the change code or
     * read-only state matches its early-exit rule.
     */
    private InputChangedEvent inputChangedEvent;

    private AbstractAction removeUrlAction;
    private AbstractAction importTopSitesAction;
    private Action pageRankAllAction, pageRankSelectedAction;
    private AbstractAction renameUrlAction;
    private Action editUrlAction, addUrlAction;

    private CollapseAllAction collapseAllAction;
    private ExpandAllAction expandAllAction;
    /**
     * Null until it is read from storage by loadExpandStatus or set by the expand and collapse
     * actions. While it is null, isExpandAll reports false.
     */
    private Boolean expandStatus;
    /**
     * Storage key for the stored expand state, read with a default of false.
     */
    public static final String EXPAND_STATUS_KEY = "URLInputPanelExpandStatus";

    /**
     * Lazily creates the single instance. Once created, the project passed here has no effect.
     */
    public static URLInputPanel getInstance(Project project)
    {
        if (instance == null) {
            instance = new URLInputPanel(project);
        }

        return instance;
    }

    /**
     * Private constructor, so instances come only from getInstance. The Swing parts are built
     * later by createPanel.
     */
    private URLInputPanel(Project project)
    {
        super(null);
        this.project = project;
    }


    /**
     * Unlike loadExpandStatus, this never reads storage, so it answers false until the state has
     * been loaded or set.
     */
    public boolean isExpandAll()
    {
        if (expandStatus != null) {
            return expandStatus.booleanValue();
        }

        return false;
    }

    @Override
    public void setCenterComponent(Component component)
    {
        // Does nothing until createPanel has built the north panel.
        if (northPanel == null)
            return;

        // Passing null puts the title label back in the centre. Any other component replaces the
        // label.
        if (component == null) {
            if (getCenterComponent() != null)
                northPanel.remove(getCenterComponent());
            centerComponent = null;
            northPanel.add(titleLabel, BorderLayout.CENTER);
        }
        else {
            if (titleLabel != null)
                northPanel.remove(titleLabel);
            centerComponent = component;
            northPanel.add(component, BorderLayout.CENTER);
        }

        mainPanel.repaint();
    }

    @Override
    public Component getCenterComponent() {
        // Falls back to the title label, so callers can remove or re-add whatever currently fills
        // the centre without a null check.
        if (centerComponent == null)
            return titleLabel;
        return centerComponent;
    }

    @Override
    public void initTreeListeners()
    {
        // The handler is kept in a field. Selection events reach applyFilter only after this has
        // been called.
        treeSelectionHandler = new TreeSelectionHandler();
        getTree().addTreeSelectionListener(treeSelectionHandler);
    }

    /**
     * Resolves the filter's string ids to pages with collectPages, dropping ids that do not parse
     * or that the project does not know. The survivors become the selection and are stored on the
     * project as Integer ids. For example, ids "12", "x" and "40", where page 40 is unknown, give
     * selectedPages [page 12] and stored ids [12]. It is synchronized with the other methods that
     * replace selectedPages on this panel.
     */
    @Override
    public synchronized void applyFilter(DataFilterSetting filter)
    {
        selectedPages.clear();
        selectedPages.addAll(collectPages(filter));

        Vector list = new Vector();
        // Iterates over a copy, so the loop sees the list exactly as it was just filled.
        for (Iterator iterator = getSelectedPages().iterator(); iterator.hasNext();) {
            DomainPage page = (DomainPage) iterator.next();
            list.add(IntegerUtils.toInteger(page.GetId()));
        }

        project.SetSelectedURLIds(list);
        // The hook below is empty here, so for this panel it has no effect.
        onFilterApplied(filter);
    }

    /**
     * Lays out the north bar, with the title or the centre component in CENTER and the button
     * strip in EAST, above the tree panel built by the superclass. This must run before
     * setCenterComponent and the search component's panel swaps, which use the fields it sets.
     */
    @Override
    public JPanel createPanel(TreeCellRenderer renderer)
    {
        mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());

        northPanel = new JPanel();
        northPanel.setLayout(new BorderLayout());
        mainPanel.add(northPanel, BorderLayout.NORTH);

        JPanel contentPanel = super.createPanel(renderer);
        mainPanel.add(contentPanel, BorderLayout.CENTER);

        searchComponent = new SearchComponent(resourceBundle);
        // Keys typed in the search field move the tree selection up or down (see TreeKeyAdapter).
        searchComponent.AddKeyListener(new TreeKeyAdapter());

        titleLabel = new JLabel(Messages.getMessage(resourceBundle, "url.title"));
        titleLabel.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(),
                BorderFactory.createEmptyBorder(3, 5, 3, 3)));
        northPanel.add(titleLabel, BorderLayout.CENTER);

        //create the Pick button
        URL image = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/pick.png");
        JButton btnPick = new JButton(new ImageIcon(image));
        btnPick.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(),
                BorderFactory.createEmptyBorder(0, 2, 0, 2)));
        btnPick.setMargin(AbstractUserInterface.getDefaultInsets());
        btnPick.setFocusable(false);
        btnPick.setToolTipText(Messages.getMessage(resourceBundle, "prj.editurls"));
        // The Pick button opens the project dialog with no preset URL text. A dialog result of 1
        // is taken as acceptance, and any other value leaves the project unchanged.
        btnPick.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                NewProjectDialog dlg = new NewProjectDialog(project);
                int r = dlg.showDialog(UserInterface.getMainFrame(), null);

                if (r != 1) {
                    return;
                }
                // The wait cursor is shown while the project is updated synchronously on the event
                // thread, and it is reset to the default afterwards.
                UserInterface.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                // The flag returned by UpdateProject says whether the top-sites settings changed,
                // and it is handed on so the refresh check can decide what to do.
                boolean isHasChangedTopSitesSettings = Application.UpdateProject(dlg.getProjectName(), dlg.getProjectPath(), dlg.getUrls(), dlg.getSearchEngines(), dlg.getOptions());
                // check Refresh of URLs in project
                UserInterface.CheckTopSitesRefresh(project, isHasChangedTopSitesSettings, dlg);

                UserInterface.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        });

        // Select All chooses every visible row, which in turn drives the selection handler.
        image = ClassLoader.getSystemResource("com/evdevel/ui/select_all.png");
        JButton btnSelectAll = new JButton(new ImageIcon(image));
        btnSelectAll.setMargin(AbstractUserInterface.getDefaultInsets());
        btnSelectAll.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(),
                BorderFactory.createEmptyBorder(0, 2, 0, 2)));
        btnSelectAll.setFocusable(false);
        btnSelectAll.setToolTipText(Messages.getMessage(resourceBundle, "sel.all"));
        btnSelectAll.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                selectAllNodes();
            }
        });

        // Button strip, from left to right: search toggle (WEST), Pick (CENTER), Select All
        // (EAST).
        JPanel btnPanel = new JPanel(new BorderLayout());
        btnPanel.add(btnPick, BorderLayout.CENTER);
        btnPanel.add(btnSelectAll, BorderLayout.EAST);

        JButton search = searchComponent.GetShowSearchButton();
        search.setMargin(AbstractUserInterface.getDefaultInsets());
        btnPanel.add(search, BorderLayout.WEST);

        searchComponent.GetShowSearchButton().setToolTipText(Messages.getMessage(resourceBundle, "url.title"));

        northPanel.add(btnPanel, BorderLayout.EAST);
        // A right-click on the tree selects the row under the pointer and opens the context menu.
        getTree().addMouseListener(new PopupMouseAdapter());

        return mainPanel;
    }

    @Override
    public void onFilterApplied(DataFilterSetting filter)
    {}

    /**
     * Returns a fresh Vector, so callers can iterate or keep the result while selectedPages is
     * later cleared and refilled.
     */
    public AbstractList getSelectedPages()
    {
        return new Vector(selectedPages);

    }

    /**
     * Returns true when at least one page in the list has an id that is not in the current
     * selection, and false for a null or empty list. For example, pages with ids [3, 5] against a
     * selection of [3] give true. The outer loop stops at the first miss.
     */
    private boolean containsUnselectedPage(ArrayList pages)
    {
        boolean result = false;

        if (pages == null)
            return result;

        AbstractList current = getSelectedPages();
        for (Iterator it = pages.iterator(); it.hasNext() && !result;) {
            DomainPage page = (DomainPage) it.next();
            boolean contains = false;

            for (Iterator i = current.iterator(); i.hasNext() && !contains;) {
                DomainPage selected = (DomainPage) i.next();
                contains = (selected.GetId() == page.GetId());
            }

            if (!contains) {
                result = true;
            }
        }

        return result;
    }


    public void reloadProjectData()
    {
        // Fires a database change on the project and registers this panel as a listener on the
        // object that call returns, so handleInputChanged can run again later.
        project.fireDatabaseChanged(UIManager2.getInstance().createDatabaseChange()).addListener(this);
    }

    /**
     * Does nothing for a null setting or one with no ids. The tree selection is restored from the
     * first id only, but applyFilter then resolves every id. So ids {"7","9"} leave node 7
     * selected in the tree while selectedPages holds pages 7 and 9.
     */
    public synchronized void restoreSelection(DataFilterSetting setting)
    {
        if ((setting == null) || (setting.getIds().size() == 0))
            return;

        Integer id = IntegerUtils.toInteger((String) setting.getIds().iterator().next());
        // setBusy(false) and setBusy(true) bracket the tree change, so the node selection made by
        // addPageNodes happens inside that bracket.
        setBusy(false);
        beginPageUpdate();
        selectedPages.clear();
        // GetDomainPage may return null for an unknown id. addPageNodes skips null entries, but
        // the null still stays in selectedPages until applyFilter replaces the list.
        selectedPages.add(project.GetDomainPage(this, id));
        addPageNodes(getSelectedPages());
        setBusy(true);

        fireFilterChanged(setting);
        applyFilter(setting);
        notifyInputChanged();
    }

    @Override
    public String getHelpKey()
    {
        // This panel has no help topic.
        return null;
    }

    @Override
    public String getPanelId() {
        return "URLInputPanel";
    }

    @Override
    public AbstractResultSet getResultSet()
    {
        // This panel supplies no result set of its own.
        return null;
    }

    @Override
    public int getPriority()
    {
        return 1;
    }

    /**
     * Reloads both result sets, then picks among four outcomes. A URLS_CHANGED event rebuilds the
     * tree. A pending input event with change code -2 or -3, or a read-only panel with no event,
     * rebuilds only if the URL preferences changed and then notifies. An event equal to the last
     * one only notifies. A read-only panel with an event carrying none of the listed data change
     * types only notifies. Everything else, including a null event on an editable panel, rebuilds.
     */
    @Override
    public void refreshData()
    {
        ProjectStorage dbProject = project.GetStorage();

        pageResultSet = dbProject.getDomainPages(this);
        domainsResultSet = dbProject.getDomains(this);

        // Sorts each domain's page list in place before any tree building, so the filtered map and
        // selectFirstDomain see pages in comparator order.
        sortPagesInSet(domainsResultSet);

        // get the last changes of the project
        EventArgs eventArgs = ProjectPanelSwapper.forProject(project).getChanges();

        //if the urls have changed, rebuild the tree
        if (eventArgs != null && eventArgs.hasChangeType(ChangeType.URLS_CHANGED)) {
            refreshTree();
            return;
        }

        if (inputChangedEvent != null) {
            int type = inputChangedEvent.GetInput().getChangeCode();
            // Because && binds tighter than ||, this reads as: code -2, or code -3, or (read-only
            // and no change event).
            if (type == -2 || type == -3 || isReadOnly() && eventArgs == null) {
                if (project.HasURLsPreferencesChanged()) {
                    refreshTree();
                }

                // The event is consumed here, so the next refresh will not take this branch again
                // unless a new input event arrives.
                inputChangedEvent = null;
                notifyInputChanged();
                return;
            }
        }

        if (eventArgs != null && eventArgs.equals(lastResultSelection)) {
            notifyInputChanged();
            return;
        }
        // Remembered before the read-only check, so a repeat of this same event later takes the
        // cheaper notify-only path above.
        lastResultSelection = eventArgs;
        // The event carries none of the listed data change types. A read-only panel then keeps its
        // tree and only notifies, while an editable panel falls through to the rebuild.
        if (lastResultSelection != null && !lastResultSelection.hasChangeType(ChangeType.PROJECT_OPENED) && !lastResultSelection.hasChangeType(ChangeType.DATABASE_CHANGED) && !lastResultSelection.hasChangeType(ChangeType.DOMAINS_CHANGED) && !lastResultSelection.hasChangeType(ChangeType.PAGES_CHANGED) && !lastResultSelection.hasChangeType(ChangeType.UPDATE_FINISHED)) {
            if (isReadOnly()) {
                notifyInputChanged();
                return;
            }
        }


        Application.log(Level.FINEST,"[" + getPanelId() + "] Process " + "ResultSet & Refresh UI.");
        refreshTree();        
    }

    @Override
    public int getOrder()
    {
        // This panel reports order 0 and priority 1 (see getPriority).
        return 0;
    }

    @Override
    public JulianDay getStartDate()
    {
        // The URL panel has no date range, so both bounds are null.
        return null;
    }

    @Override
    public JulianDay getEndDate()
    {
        return null;
    }

    /**
     * Does nothing while a project update is running. The dialog opens without preselected URL
     * text, and the flag returned by UpdateProject is not used here.
     */
    public void showEditProjectDialog()
    {
        if (project.UpdateIsRunning())
            return;

        NewProjectDialog edit = new NewProjectDialog(project);
        int r = edit.showDialog(UserInterface.getMainFrame());

        if (r == 1) {
            UserInterface.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            Application.UpdateProject(edit.getProjectName(), edit.getProjectPath(), edit.getUrls(), edit.getSearchEngines(), edit.getOptions());
            UserInterface.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * Prefills the project dialog with the selected node's URL. A domain node gives its domain
     * name. A page node gives the domain name, looked up by the page's domain id, followed by the
     * page path, so "example.com" and "/news" give "example.com/news". Needs domainsResultSet to
     * have been loaded by refreshData.
     */
    public void editSelectedUrl()
    {
        TreePath path = getTree().getSelectionPath();
        if (path == null)
            return;

        Object last = path.getLastPathComponent();
        String text = null;

        if (last instanceof UITreeNode) {
            UITreeNode handler = (UITreeNode) last;
            Object data = handler.getUserObject();
            if (data instanceof DomainValue) {
                text = ((DomainValue) data).GetDomain();
            }
            else if (data instanceof DomainPage) {
                DomainPage dp = (DomainPage) data;
                String dm = domainsResultSet.GetDomainNameForId(IntegerUtils.toInteger(dp.GetDomainId()));
                String pg = dp.GetPage();
                text = dm + pg;
            }
        }

        // The selection was neither a domain nor a page node, so no dialog is opened.
        if (text == null)
            return;

        NewProjectDialog edit = new NewProjectDialog(project);
        int r = edit.showDialog(UserInterface.getMainFrame(), text);

        if (r == 1) {
            UserInterface.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            Application.UpdateProject(edit.getProjectName(), edit.getProjectPath(), edit.getUrls(), edit.getSearchEngines(), edit.getOptions());
            UserInterface.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * The menu is built once on first use. The enabled state of remove, rename and edit is
     * recomputed on every call from whether any pages are selected. Those action fields are set by
     * their getters during the first build, so they are non-null by the time the setEnabled calls
     * run.
     */
    public JPopupMenu getPopupMenu()
    {
        if (popupMenu == null) {
            popupMenu = new JPopupMenu();

            JMenuItem item = new JMenuItem(getExpandAllAction());
            popupMenu.add(item);

            item = new JMenuItem(getCollapseAllAction());
            popupMenu.add(item);

            popupMenu.addSeparator();

            item = new JMenuItem(getAddUrlAction());
            popupMenu.add(item);

            item = new JMenuItem(getRemoveUrlAction());
            popupMenu.add(item);

            item = new JMenuItem(getRenameUrlAction());
            popupMenu.add(item);

            item = new JMenuItem(getEditUrlAction());
            popupMenu.add(item);

            popupMenu.addSeparator();

            // A fresh notes action is created once, with the menu, for the current project.
            item = new JMenuItem(new AddUserNotesAction(project));
            popupMenu.add(item);

            popupMenu.add(new JMenuItem(getImportTopSitesAction()));

            // Submenu that requests page rank either for every project page or for the current
            // selection.
            JMenu pr = new JMenu(Messages.getMessage(resourceBundle, "get.page.rank1"));
            AbstractUserInterface.applyMenuMargin(pr);

            popupMenu.add(pr);
            pr.add(getPageRankAllAction());
            pr.add(getPageRankSelectedAction());
        }

        Collection selected = getSelectedPages();
        boolean enabled = (selected != null) && (selected.size() != 0);

        removeUrlAction.setEnabled(enabled);
        renameUrlAction.setEnabled(enabled);
        editUrlAction.setEnabled(enabled);

        return popupMenu;
    }

    // =========================    PRIVATES

    private boolean loadExpandStatus()
    {
        if (expandStatus == null) {
            expandStatus = project.GetStorage().readBoolean(EXPAND_STATUS_KEY, false);
        }

        return expandStatus.booleanValue();
    }

    /**
     * Listens for both press and release because Swing reports the popup trigger on different
     * events depending on the platform.
     */
    private class PopupMouseAdapter extends MouseAdapter
    {
        @Override
        public void mouseReleased(MouseEvent e)
        {
            showPopupIfTriggered(e);
        }

        @Override
        public void mousePressed(MouseEvent e)
        {
            showPopupIfTriggered(e);
        }

        private void showPopupIfTriggered(MouseEvent e)
        {
            if (e.isPopupTrigger()) {
                JTree tree = getTree();
                int x = e.getPoint().x, y = e.getPoint().y;
                // Clicking empty space keeps the current selection, so the menu then acts on it.
                TreePath path = tree.getPathForLocation(x, y);
                if (path != null)
                    tree.setSelectionPath(path);

                JPopupMenu popup = getPopupMenu();
                popup.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    /**
     * Lets the arrow keys in the search field drive the tree. Each move replaces the whole
     * selection with a single row, starting from the first selected row. Down stops at the last
     * row and Up stops at row 0. For example, a selection of rows [2, 5] with Down becomes row 3
     * alone.
     */
    class TreeKeyAdapter extends KeyAdapter
    {
        @Override
        public void keyPressed(KeyEvent e)
        {
            JTree tree = getTree();

            int n = tree.getRowCount();
            if (n <= 0)
                return;

            int rows[] = tree.getSelectionRows();
            // With no selection there is nothing to move from, so the key is ignored.
            if (rows == null)
                return;

            if (e.getKeyCode() == KeyEvent.VK_DOWN && rows[0] != (tree.getRowCount() - 1)) {
                if (rows[0] < 0)
                    tree.setSelectionRow(0);
                else
                    tree.setSelectionRow(rows[0] + 1);
            }

            if (e.getKeyCode() == KeyEvent.VK_UP) {
                if (rows[0] > 0)
                    tree.setSelectionRow(rows[0] - 1);
                else
                    tree.setSelectionRow(0);
            }
        }
    }

    private void selectAllNodes()
    {
        // Applies the current expand state first, so the row count below counts exactly the rows
        // that will be selected. Rows inside collapsed nodes are not selected.
        setTreeExpanded(isExpandAll());

        int n = getTree().getRowCount();
        if (n > 0) {
            // Adding the interval fires the tree selection listener, which turns these rows into
            // the page filter.
            getTree().addSelectionInterval(0, n - 1);
        }
    }

    /**
     * Rebuilds the tree on the event dispatch thread and then restores the project's stored page
     * selection as a filter. The restoring part runs straight away on the calling thread, so when
     * this is called from another thread it can run before the queued rebuild.
     */
    private void refreshTree()
    {
        // the tree is rebuilt on the event dispatch thread
        if (EventQueue.isDispatchThread()) {
            refreshFilteredTree(false);
            rebuildTree();
        }
        else {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    refreshFilteredTree(false);
                    rebuildTree();
                }
            });
        }

        ArrayList pages = null;
        Vector ids = project.GetSelectedURLIds();
        // Stored ids that the page result set does not know are skipped. For example, stored ids
        // [4, 99] with 99 absent give a filter holding only "4".
        if (ids != null && ids.size() != 0 && pageResultSet != null && pageResultSet.GetKeys().size() > 0) {
            for (Iterator it = ids.iterator(); it.hasNext();) {
                Integer id = (Integer) it.next();
                DomainPage page = pageResultSet.GetPageForId(id);
                if (page == null)
                    continue;

                if (pages == null)
                    pages = new ArrayList();
                pages.add(page);
            }
        }

        InputPanelParams setting = new InputPanelParams();
        if (pages != null) {
            for (Iterator it = pages.iterator(); it.hasNext();) {
                DomainPage page = (DomainPage) it.next();
                setting.addId(String.valueOf(page.GetId()), true);
            }
        }

        // An empty filter clears selectedPages and the project's stored ids, because applyFilter
        // replaces both with nothing.
        applyFilter(setting);
        restoreFilterSelection(setting);
    }

    /**
     * Resets the model, applies the stored expand state, then selects the stored pages or, when
     * there are none, the first domain. Null stored ids and an empty id list both end in
     * selectFirstDomain.
     */
    private void rebuildTree()
    {
        setBusy(false);
        resetTreeModel();

        ArrayList pages = null;
        Vector ids = project.GetSelectedURLIds();
        // Unlike refreshTree, an empty id list still creates an empty list here. It then falls to
        // the last branch.
        if (ids != null && pageResultSet != null && pageResultSet.GetKeys().size() > 0) {
            pages = new ArrayList();
            for (Iterator it = ids.iterator(); it.hasNext();) {
                Integer id = (Integer) it.next();
                DomainPage page = pageResultSet.GetPageForId(id);
                if (page == null)
                    continue;

                pages.add(page);
            }
        }

        setTreeExpanded(loadExpandStatus());
        if (!containsUnselectedPage(pages) && pages != null && pages.size() != 0) {
            beginPageUpdate();
            // addPageNodes returns false only when no non-null page was handled. In that case the
            // first domain is selected instead.
            if (!addPageNodes(pages))
                selectFirstDomain();
        }
        else if (pages != null && pages.size() > 0) {
            beginPageUpdate();
            if (!addPageNodes(pages))
                selectFirstDomain();
        }
        else {
            selectFirstDomain();
        }

        setBusy(true);
    }

    /**
     * Selects the tree node for each non-null page. When the tree is collapsed, a domain's root
     * page (empty path) is selected as the domain node itself by passing "". For example, the root
     * page of example.com selects ("example.com", ""). Returns whether any page was handled.
     */
    private boolean addPageNodes(AbstractList pages)
    {
        boolean added = false;
        boolean expandAll = isExpandAll();

        for (int i = 0; pages != null && i < pages.size(); i++) {
            DomainPage page = (DomainPage) pages.get(i);
            if (page != null) {
                added = true;
                String domain = page.GetDomain().GetDomain();
                if (expandAll)
                    selectDomainPage(domain, page.toDisplayURL());
                else if (page.GetPage().length() > 0)
                    selectDomainPage(domain, page.toDisplayURL());
                else
                    selectDomainPage(domain, "");
            }
        }

        return added;
    }

    // selects the root page of the first domain, or all its pages when it has no root page
    private synchronized void selectFirstDomain()
    {
        // An empty tree leaves the selection untouched.
        UITreeNode root = (UITreeNode) getTreeModel().getRoot();
        if (root == null || root.getChildCount() <= 0)
            return;

        ArrayList pages = new ArrayList();
        String name = root.getChildAt(0).toString();
        // The first child's label is used as the lookup key into the domain result set. If no
        // domain matches, nothing is selected.
        DomainValue value = domainsResultSet.GetDomainForString(name);
        if (value == null)
            return;

        for (Iterator it = value.GetPages().iterator(); it.hasNext();) {
            DomainPage page = (DomainPage) it.next();
            // The first page with an empty path wins and discards pages collected before it. So
            // pages ["/a", "", "/b"] give only "", while ["/a", "/b"] give both.
            if (page.GetPage().length() <= 0) {
                pages.clear();
                pages.add(page);
                break;
            }
            pages.add(page);
        }

        selectedPages.clear();
        selectedPages.addAll(pages);
        addPageNodes(pages);
    }

    /**
     * Search pane shown in place of the title. mFirstTimeDisplayed stops the tree from being
     * rebuilt when the pane first opens with empty text.
     */
    class SearchComponent extends ListSearchPane
    {
        private boolean mFirstTimeDisplayed = true;

        public SearchComponent(ResourceBundle rb)
        {
            super(rb);
        }

        @Override
        public void RemoveSearchPanel()
        {
            // Applies the current text once more before hiding, then re-arms the first-time check
            // for the next time the pane is shown.
            SetSelectionByCriteria();
            mFirstTimeDisplayed = true;
            northPanel.remove(searchComponent);
            northPanel.add(getCenterComponent(), BorderLayout.CENTER);
            mainPanel.repaint();
        }

        @Override
        public void ShowSearchPanel()
        {
            SetSelectionByCriteria();
            northPanel.remove(getCenterComponent());
            northPanel.add(searchComponent, BorderLayout.CENTER);
            mainPanel.revalidate();
            mainPanel.repaint();
        }

        /**
         * Rebuilds the tree from the search text. Non-empty text expands every row so matches are
         * visible, while empty text restores the stored expand state. Selecting row 0 afterwards
         * fires the selection listener.
         */
        @Override
        public void SetSelectionByCriteria()
        {
            String text = getSearchText();
            if (mFirstTimeDisplayed && (text == null || text.length() == 0))
                return;

            mFirstTimeDisplayed = false;            
            refreshFilteredTree(true);

            if (text != null && text.length() > 0) {
                setTreeExpanded(true);
            }
            else {
                setTreeExpanded(loadExpandStatus());
            }

            JTree tree = getTree();

            if (tree.getRowCount() > 0) {
                tree.setSelectionRow(0);
            }
        }

        /**
         * Both branches rebuild the tree with the current search text and then publish a filter
         * change with change code -4 and notify listeners. With a selected node, that node is
         * selected again in the rebuilt tree.
         */
        @Override
        public void SelectItem()
        {
            TreePath path = getTree().getSelectionPath();
            if (path == null) {
                setBusy(false);
                refreshFilteredTree(true);
                setBusy(true);
                fireFilterChanged(new InputPanelParams(-4));
                notifyInputChanged();
            }
            else {
                Object node = path.getLastPathComponent();

                setBusy(false);
                refreshFilteredTree(true);
                // The node comes from the model that was just replaced, so SelectNode works from
                // its label and user object rather than from its identity.
                SelectNode((UITreeNode) node);
                setBusy(true);

                fireFilterChanged(new InputPanelParams(-4));
                notifyInputChanged();
            }
        }

        /**
         * For a leaf, the parent's label names the domain and the page's display URL comes from
         * the Integer id or the DomainPage user object. For a branch, only the domain label is
         * used. The resulting tree selection is read back and turned into selectedPages.
         */
        private synchronized void SelectNode(UITreeNode node)
        {
            Integer id = null;
            String domain = null;
            String urlName = null;
            if (node.isLeaf()) {
                urlName = node.getParent().toString();

                Object userObject = node.getUserObject();
                if (userObject instanceof Integer) {
                    id = (Integer) userObject;
                    DomainPage page = project.GetDomainPage(URLInputPanel.this, id);
                    // An Integer id unknown to the project leaves the page URL null, so only the
                    // domain is passed on.
                    domain = (page == null) ? null : page.toDisplayURL();
                }
                else if (userObject instanceof DomainPage) {
                    domain = ((DomainPage) userObject).toDisplayURL();
                }
            }
            else {
                urlName = node.toString();
                domain = null;
            }

            setTreeExpanded(loadExpandStatus());
            selectDomainPage(urlName, domain);

            TreePath[] paths = getTree().getSelectionPaths();
            DataFilterSetting setting = buildSelectionCriteria(paths);

            selectedPages.clear();
            selectedPages.addAll(collectPages(setting));
        }
    }

    /**
     * Row count is read again after each step because expanding adds child rows. Expanding row 0
     * with three children raises the count from 2 to 5, so the loop goes on to open nested rows
     * too. Index errors raised while the tree changes are logged at FINE and end the loop.
     */
    private void setTreeExpanded(boolean expand)
    {
        JTree tree = getTree();
        int count = tree.getRowCount();

        try {

            int index = 0;
            while (index < count) {
                if (expand)
                    tree.expandRow(index);
                else
                    tree.collapseRow(index);

                count = tree.getRowCount();
                index++;
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
            Application.log(Level.FINE, "Cannot expand tree!", e);
        }
    }

    /**
     * Returns the id only when it parses and the project has a page for it. Null input, a
     * NumberFormatException or an unknown page give null.
     */
    private Integer parsePageId(String id)
    {
        if (id == null)
            return null;

        try {
            Integer value = IntegerUtils.toInteger(id);
            DomainPage page = project.GetDomainPage(this, value);
            
            if (page == null)
                return null;

            return value;
        }

        catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A null filter gives an empty list. Ids that fail parsePageId are skipped, and each surviving
     * id is looked up again to fetch its page.
     */
    private ArrayList collectPages(DataFilterSetting filter)
    {
        ArrayList result = new ArrayList();
        if (filter == null)
            return result;

        for (Iterator it = filter.getIds().iterator(); it.hasNext();) {
            String current = (String) it.next();
            Integer id = parsePageId(current);
            if (id == null)
                continue;

            DomainPage page = project.GetDomainPage(this, id);
            if (page != null)
                result.add(page);
        }

        return result;
    }

    /**
     * Sorts whatever list it is given, here the domains in refreshFilteredTree, using the stored
     * criterion "urls.crit" (default 0) and "urls.order" (default ascending). The settings are
     * read from storage on every call.
     */
    public static void sortPages(ArrayList pages, Project project)
    {
        int criteria = 0;
        boolean ascending = true;

        ProjectStorage2 storage = project.GetProjectStorage();
        criteria = storage.readInt("urls.crit", 0);
        ascending = storage.readBoolean("urls.order", true);

        domainComparator.setCriteria(criteria);
        domainComparator.setAscending(ascending);

        Collections.sort(pages, domainComparator);
    }

    /**
     * The event is stored before the reload so that refreshData, reached through the reload, can
     * see its change code.
     */
    public void handleInputChanged(InputChangedEvent e)
    {
        // remember this event; it is checked again when the data is reloaded
        inputChangedEvent = e;

        fireFilterChanged(e.GetInput());

        reloadProjectData();
    }




    /**
     * Lazily created and shared by every call to sortPagesInSet.
     */
    private static PageComparator getPageComparator()
    {
        if (pageComparator == null)
            pageComparator = new PageComparator();
        return pageComparator;
    }

    /**
     * Skipped for a null result set or one not in sync. Otherwise each domain's page list is
     * sorted in place, which changes the order every holder of those lists sees.
     */
    private static void sortPagesInSet(DomainsResultSet rSet)
    {
        if (rSet == null || !rSet.IsInSync())
            return;

        for (Iterator it = rSet.GetKeys().iterator(); it.hasNext();) {
            String key = (String) it.next();
            DomainValue value = (DomainValue) rSet.GetValue(key);
            if (value == null)
                continue;

            ArrayList pages = value.GetPages();
            if (pages != null)
                Collections.sort(pages, getPageComparator());
        }
    }

    private String getSearchText()
    {
        return (searchComponent == null) ? null : searchComponent.GetText();
    }

    /**
     * Maps each domain to its pages whose text contains the search text, using a case-sensitive
     * substring test. Pages whose text is empty (root pages) are always kept, and empty search
     * text keeps every page. A domain with no kept pages gets no entry. For example, search text
     * "blog" keeps the root page and any page containing "blog".
     */
    private HashMap buildFilteredMap()
    {
        String text = getSearchText();
        HashMap filteredMap = new HashMap();
        ArrayList values = new ArrayList();

        if (domainsResultSet != null) {
            for (Iterator it = domainsResultSet.GetKeys().iterator(); it.hasNext();) {
                String key = (String) it.next();
                DomainValue value = (DomainValue) domainsResultSet.GetValue(key);
                values.add(value);
            }
        }

        for (Iterator it = values.iterator(); it.hasNext();) {
            DomainValue value = (DomainValue) it.next();
            ArrayList pages = new ArrayList();

            ArrayList dmPages = value.GetPages();
            if (dmPages == null)
                continue;

            for (Iterator it2 = dmPages.iterator(); it2.hasNext();) {
                DomainPage page = (DomainPage) it2.next();
                String url = page.toString();

                if (url.length() == 0) {
                    pages.add(page);
                    continue;
                }

                if ((text != null && text.length() > 0 && url.indexOf(text) != -1)
                        || (text == null || text.length() == 0)) {
                    pages.add(page);
                }

                // The entry is refreshed after each page, so the map value is the same list object
                // that goes on to collect the domain's later matches.
                if (pages.size() > 0) {
                    filteredMap.put(value, pages);
                }
            }

        }

        return filteredMap;
    }

    /**
     * Clears the tree and adds the filtered domains in stored sort order, each with its colour.
     * Sorting is needed because the HashMap key order is unspecified. With update true the model
     * is reset so the tree shows the new nodes. The Integer return is always null.
     */
    private Integer refreshFilteredTree(boolean update)
    {
        clearTree();
        HashMap filteredMap = buildFilteredMap();
        ArrayList domains = new ArrayList();
        domains.addAll(filteredMap.keySet());
        sortPages(domains, project);

        for (Iterator it = domains.iterator(); it.hasNext();) {
            DomainValue value = (DomainValue) it.next();
            addDomainPageItems(value, (ArrayList) filteredMap.get(value), value.GetColor());
        }

        if (update)
            resetTreeModel();

        return null;
    }

    /**
     * Lazily created so the menu item and the enable toggle in getPopupMenu act on the same
     * instance.
     */
    private Action getEditUrlAction()
    {
        if (editUrlAction == null)
            editUrlAction = new EditURLAction();

        return editUrlAction;
    }

    private Action getAddUrlAction()
    {
        if (addUrlAction == null)
            addUrlAction = new AddURLAction();

        return addUrlAction;
    }

    /**
     * Lazily created like the other action getters. getPopupMenu relies on this field being set by
     * the first menu build.
     */
    private Action getRemoveUrlAction()
    {
        if (removeUrlAction == null) {
            removeUrlAction = new RemoveURLAction();
        }

        return removeUrlAction;
    }

    private Action getImportTopSitesAction()
    {
        if (importTopSitesAction == null) {
            importTopSitesAction = new ImportTopSitesAction();
        }

        return importTopSitesAction;
    }

    private Action getRenameUrlAction()
    {
        if (renameUrlAction == null) {
            renameUrlAction = new RenameURLAction();
        }

        return renameUrlAction;
    }

    private Action getCollapseAllAction()
    {
        if (collapseAllAction == null)
            collapseAllAction = new CollapseAllAction();

        return collapseAllAction;
    }

    private Action getExpandAllAction()
    {
        if (expandAllAction == null)
            expandAllAction = new ExpandAllAction();

        return expandAllAction;
    }

    /**
     * Removes the selected node after the user confirms, and does nothing while an update runs. A
     * domain node yields change code 2 targeting the domain. A page node yields code 7 targeting a
     * one-page list, unless it is the domain's only page, in which case code 2 removes the whole
     * domain.
     */
    private class RemoveURLAction extends AbstractAction
    {
        public RemoveURLAction()
        {
            putValue(NAME, Messages.getMessage(resourceBundle, "remurl.menu"));
        }

        public void actionPerformed(ActionEvent e)
        {
            if (project.UpdateIsRunning())
                return;

            TreePath path = getTree().getSelectionPath();
            if (path == null)
                return;

            Object last = path.getLastPathComponent();
            DomainChange dc = null;
            if (last instanceof UITreeNode) {
                UITreeNode handler = (UITreeNode) last;

                if (handler.getUserObject() instanceof DomainValue) {
                    DomainValue dv = (DomainValue) handler.getUserObject();
                    dc = new DomainChange(dv.GetId(), 2);
                    dc.target = dv;
                }
                else if (handler.getUserObject() instanceof DomainPage) {
                    DomainPage dp = (DomainPage) handler.getUserObject();
                    dc = new DomainChange(dp.GetDomainId(), 7);
                    ArrayList pages = new ArrayList();
                    pages.add(dp);
                    DomainValue dv = dp.GetDomain();

                    if (dv.GetPages().size() == 1) {
                        dc = new DomainChange(dv.GetId(), 2);
                        dc.target = dv;
                    }
                    else {
                        dc.target = pages;
                    }
                }
            }

            // A node holding neither a domain nor a page yields no change, so no confirmation is
            // shown.
            if (dc == null)
                return;

            int r = JOptionPane.showConfirmDialog(UserInterface.getMainFrame(), Messages.getMessage(resourceBundle, "remurl.warning"),
                    Messages.getMessage(resourceBundle, "remquery.title"), JOptionPane.YES_NO_OPTION);

            // With YES_NO_OPTION, Yes returns the same value as OK_OPTION, so only Yes goes on to
            // update the project.
            if (r != JOptionPane.OK_OPTION) {
                return;
            }

            project.UpdateDomain(dc);
        }
    }

    private class ImportTopSitesAction extends AbstractAction
    {
        public ImportTopSitesAction()
        {
            putValue(NAME, Messages.getMessage(resourceBundle, "import.top.sites"));
        }

        /**
         * Passes a copy of the current selection, so later selection changes do not alter what is
         * imported.
         */
        public void actionPerformed(ActionEvent e)
        {
            AbstractList selected = getSelectedPages();
            project.ImportDataFromTopSites(selected);
        }
    }

    private class AddURLAction extends AbstractAddURLToProject
    {
        public AddURLAction()
        {
            super(project);
        }

        /**
         * Supplies the URL through an input dialog, which returns null when the user cancels.
         */
        @Override
        protected String GetURLToInsert()
        {
            String prompt = Messages.getMessage(resourceBundle, "addurl.text");
            String title = Messages.getMessage(resourceBundle, "addurl.title");
            return JOptionPane.showInputDialog(UserInterface.getMainFrame(), prompt, title, JOptionPane.PLAIN_MESSAGE);
        }
    }

    /**
     * Renames the domain of the selected node. A page node renames its domain. The entered text is
     * trimmed, normalised and reduced to its domain. A name that already exists as a key or an
     * alias is rejected with a message, including the unchanged current name.
     */
    private class RenameURLAction extends AbstractAction
    {
        public RenameURLAction()
        {
            putValue(NAME, Messages.getMessage(resourceBundle, "renurl.menu") + "...");
        }

        public void actionPerformed(ActionEvent e)
        {
            if (project.UpdateIsRunning())
                return;

            TreePath path = getTree().getSelectionPath();
            if (path == null)
                return;

            Object last = path.getLastPathComponent();
            if (!(last instanceof UITreeNode))
                return;

            DomainChange dc = null;
            DomainValue dv = null;
            DomainPage page = null;

            UITreeNode node = (UITreeNode) last;
            if (node.getUserObject() instanceof DomainValue) {
                dv = (DomainValue) node.getUserObject();
            }
            else if (node.getUserObject() instanceof DomainPage) {
                page = (DomainPage) node.getUserObject();
                dv = page.GetDomain();
            }
            else
                return;

            String title = Messages.getMessage(resourceBundle, "renurl.menu");
            String text = dv.GetDomain();
            String prompt = Messages.getMessage(resourceBundle, "rename.domain", dv.GetDomain());

            String result = RegisterDialog.promptText(title, text, prompt, true);

            if (result == null)
                return;

            result = UrlUtils.normalizeUrl(result.trim());
            // A blank entry, after trimming and normalising, cancels the rename silently.
            if (result.length() == 0)
                return;

            result = UrlUtils.extractDomain(result);
            if (domainExists(result)) {
                String info = Messages.getMessage(resourceBundle, "domain.exists", result);
                JOptionPane.showMessageDialog(UserInterface.getMainFrame(), info);
                return;
            }

            dc = new DomainChange(dv.GetId(), 2);
            dc.target = dv;

            // The new domain takes over the old domain's colour, aliases, page list and index, in
            // addition to its own default alias.
            DomainValue newDm = new DomainValue(result);
            newDm.SetColor(dv.GetColor());

            ArrayList pages = dv.GetPages();
            ArrayList aliases = dv.GetAliases();

            newDm.CreateDefaultAlias();
            newDm.AddAliases(aliases);
            newDm.SetPages(pages);
            newDm.SetIndex(dv.GetIndex());
            if (pages != null) {
                // The shared page objects are re-pointed to the new domain before the change is
                // sent, so they already refer to it when listeners run.
                for (Iterator it = pages.iterator(); it.hasNext();) {
                    DomainPage p = (DomainPage) it.next();
                    p.SetDomain(newDm);
                }
            }

            // The rename is sent as two changes, the old domain with code 2 and the new one with
            // code 5, in one call.
            DomainChange dc2 = new DomainChange(newDm.GetId(), 5);
            dc2.target = newDm;

            ArrayList changes = new ArrayList();
            changes.add(dc);
            changes.add(dc2);

            project.NotifyURLsChanged(changes);
        }
    }

    private class EditURLAction extends AbstractAction
    {
        /**
         * Edit action, which opens the project dialog prefilled with the selected URL and does
         * nothing while an update runs.
         */
        public EditURLAction()
        {
            putValue(NAME, Messages.getMessage(resourceBundle, "prj.editurls"));
        }

        public void actionPerformed(ActionEvent e)
        {
            if (project.UpdateIsRunning())
                return;

            editSelectedUrl();
        }
    }

    /**
     * Builds a change-code -4 filter from the selected paths. A domain node contributes its root
     * page, or all its pages when it has none. A page node contributes itself. A null path or a
     * null last component stops the scan and returns what has been gathered so far.
     */
    private DataFilterSetting buildSelectionCriteria(TreePath[] paths)
    {
        ArrayList pages = new ArrayList();
        InputPanelParams setting = new InputPanelParams(-4);

        if (paths == null)
            return setting;

        for (int j = 0; j < paths.length; j++) {
            TreePath path = paths[j];
            if (path == null)
                return setting;

            Object last = path.getLastPathComponent();
            if (last == null)
                return setting;

            ArrayList dPages = null;
            DomainPage pdd = null;

            if (((UITreeNode) last).getUserObject() instanceof DomainValue) {
                dPages = ((DomainValue) ((UITreeNode) last).getUserObject()).GetPages();
                // Picking only the root page keeps a domain selection to its main URL when one
                // exists.
                DomainPage pg = findDomainRootPage(dPages);
                if (pg != null)
                    pages.add(pg);
                else
                    pages.addAll(dPages);
            }
            else if (((UITreeNode) last).getUserObject() instanceof DomainPage) {
                pdd = (DomainPage) ((UITreeNode) last).getUserObject();
                pages.add(pdd);
            }

            for (int i = 0; i < pages.size(); i++) {
                DomainPage page = (DomainPage) pages.get(i);
                setting.addId(String.valueOf(page.GetId()), false);
            }

        }

        return setting;
    }

    /**
     * Returns the first page with an empty path, or null for a null or empty collection or when no
     * such page exists.
     */
    private DomainPage findDomainRootPage(Collection pages)
    {
        if (pages == null || pages.size() == 0)
            return null;

        DomainPage result = null;
        for (Iterator it = pages.iterator(); it.hasNext();) {
            DomainPage page = (DomainPage) it.next();
            if (page.GetPage().length() == 0) {
                result = page;
                break;
            }
        }

        return result;
    }

    private class ExpandAllAction extends AbstractAction
    {
        public ExpandAllAction()
        {
            String text = Messages.getMessage(Application.GetResourceBundle(),
                "expand");
            putValue(Action.NAME, text);
        }

        public void actionPerformed(ActionEvent e)
        {
            // Sets the in-memory state, so isExpandAll and loadExpandStatus report expanded from
            // now on.
            expandStatus = Boolean.TRUE;
            setTreeExpanded(true);
        }
    }

    private class CollapseAllAction extends AbstractAction
    {
        public CollapseAllAction()
        {
            String text = Messages.getMessage(Application.GetResourceBundle(),
                "collapse");
            putValue(Action.NAME, text);
        }

        public void actionPerformed(ActionEvent e)
        {
            // Sets the in-memory state, so later rebuilds and Select All keep the tree collapsed.
            expandStatus = Boolean.FALSE;
            setTreeExpanded(false);
        }
    }

    /**
     * Every selection change, unless the inherited selectionEnabled flag is off, is turned into a
     * filter, applied, published and announced, in that order.
     */
    class TreeSelectionHandler implements TreeSelectionListener
    {

        public void valueChanged(TreeSelectionEvent e)
        {
            if (!selectionEnabled)
                return;

            TreePath[] paths = getTree().getSelectionPaths();
            DataFilterSetting setting = buildSelectionCriteria(paths);
            applyFilter(setting);
            fireFilterChanged(setting);
            notifyInputChanged();
        }
    }

    /**
     * mAll chooses between all project pages and the current selection. When the project returns
     * null for its pages, null is passed on.
     */
    private class GetPageRankAction extends AbstractAction
    {
        private boolean mAll;

        public GetPageRankAction(boolean all)
        {
            mAll = all;
            if (!mAll)
                putValue(Action.NAME, Messages.getMessage(resourceBundle, "get.page.rank.selected"));
            else
                putValue(Action.NAME, Messages.getMessage(resourceBundle, "get.page.rank.all"));
        }

        public void actionPerformed(ActionEvent e)
        {
            AbstractList selected = null;
            if (mAll) {
                if (project.GetDomainPages(null) != null) {
                    selected = new ArrayList();
                    // Copied into a new list so the request does not share the project's own
                    // collection.
                    selected.addAll(project.GetDomainPages(null));
                }
            }
            else
                selected = getSelectedPages();

            project.StartUpdatePageRankFromThread(8, selected);
        }
    }

    private Action getPageRankAllAction()
    {
        if (pageRankAllAction == null) {
            pageRankAllAction = new GetPageRankAction(true);
        }

        return pageRankAllAction;
    }

    private Action getPageRankSelectedAction()
    {
        if (pageRankSelectedAction == null) {
            pageRankSelectedAction = new GetPageRankAction(false);
        }

        return pageRankSelectedAction;
    }

    /**
     * Nothing to release when this panel is deactivated.
     */
    @Override
    public void onDeactivated()
    {

    }

    /**
     * True when the name is a primary key or appears among any domain's aliases. For example,
     * "b.com" counts as existing when "a.com" lists it as an alias. Needs domainsResultSet to have
     * been loaded by refreshData.
     */
    private boolean domainExists(String domain)
    {
        boolean result = domainsResultSet.ContainsPrimaryKey(domain);

        if (result) {
            return true;
        }

        String source = null;

        for (Iterator it = domainsResultSet.GetKeys().iterator(); !result && it.hasNext();) {
            String current = (String) it.next();
            result = domainsResultSet.GetDomainForString(current).GetAliases().contains(domain);
        }

        if (result) {
            return true;
        }

        return false;
    }
}
