/*
 * Presents stored projects grouped by category in a tree table and lets the user pick, open and
 * manage them. A background ModelLoadTask runs buildModel, which reads categories and project
 * information, groups them into CategoryNode and ProjectNode rows and sorts each category. A
 * second low-priority thread polls loadedCount and lastLoadedId to drive a progress dialog. When
 * loading ends, finishLoading rebuilds the view on the event dispatch thread. Selecting a project
 * row retitles the window and fires a filter change carrying the project id, and popup menus route
 * category and project commands to ProjectManagerUI. A periodic RefreshTask refreshes the model
 * until shutdown sets the disposed flag.
 */
package com.evdevel.ui.projectmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.ConfigurationException;
import com.evdevel.data.DataFilterSetting;
import com.evdevel.data.ProjectCategory;
import com.evdevel.event.DialogListener;
import com.evdevel.project.ProjectInformation;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractInputComponent;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.projectmanager.ProjectTableModel.CategoryNode;
import com.evdevel.ui.treetable.JTreeTable;
import com.evdevel.ui.treetable.TreeTableModel;
import com.evdevel.ui.util.PeriodicTask;
import com.evdevel.util.ColorUtil;
import com.evdevel.util.DateFormatter;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Messages;
import com.evdevel.util.ProgressDialog;
import com.evdevel.util.UrlUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Both inner classes and listeners share the instance state here, above all selectedProjectId,
 * which popup actions read when they run rather than when the menu was built.
 */
public final class ProjectManagerInputComponent extends AbstractInputComponent implements DialogListener {
    /**
     * Set by shutdown and checked by RefreshTask.execute and onTreeSelectionChanged, so neither
     * touches the view once the component is shut down.
     */
    boolean disposed = false;

    /**
     * Preference key for the expanded-or-collapsed state; the key strings below are read in
     * restoreSettings and initSorter and written in saveSettings.
     */
    public static final String expandedCollapsedTreeKey = "ProjectManagerInputComponent.kExpandedCollapsedTree";
    public static final boolean enabledFlag = false;
    /**
     * Used as a prefix with the model column index appended, so column 2 is stored under
     * "ProjectManagerInputComponent.kColumnWidth2".
     */
    public static final String columnWidthKey = "ProjectManagerInputComponent.kColumnWidth";
    public static final String comparatorCriteriaKey = "ProjectManagerInputComponent.kComparatorCriteria";
    public static final String comparatorOrderKey = "ProjectManagerInputComponent.kComparatorOrder";

    protected static final ResourceBundle resources = AbstractApplication.GetResourceBundle();

    private ProjectManagerContext projectContext;
    private ProjectTableModel tableModel;
    /**
     * Project id sent by RefreshTask in its periodic filter notification; the same -1 value marks
     * "no project" in selectedProjectId and the find methods.
     */
    public static final int NONE = -1;
    private InputComponentTable treeTable;
    /**
     * True when the tree should show all categories expanded; applied by rebuildView, changed by
     * the expand and collapse actions, and persisted by saveSettings.
     */
    private boolean expandAll;
    private ProjectManagerUI ui;

    /**
     * Id of the project the view treats as current, or -1; popup actions, getProjectMenu and
     * addDestinationMenu all act on this value.
     */
    protected int selectedProjectId = -1;

    protected JPopupMenu projectMenu;

    private AbstractAction editDescriptionAction;
    private AbstractAction renameProjectAction;
    private AbstractAction deleteProjectAction;
    private AbstractAction backupProjectAction;
    private JMenu destinationMenu;

    protected JPopupMenu categoryMenu;
    private AbstractAction renameCategoryAction;
    private AbstractAction deleteCategoryAction;
    private AbstractAction editCategoryAction;
    /**
     * Both colours come from a throwaway JTextField when the class loads, so selected rows use the
     * look and feel's text-selection colours.
     */
    private static final Color selectedTextColor = new JTextField().getSelectedTextColor();
    private static final Color selectionColor = new JTextField().getSelectionColor();

    /**
     * The label exists only to supply the default label font size; both fonts below reuse that
     * size in the "Dialog" family.
     */
    private static final JLabel measureLabel = new JLabel();
    private static final Font boldFont = new Font("Dialog", Font.BOLD, measureLabel.getFont().getSize());
    private static final Font plainFont = new Font("Dialog", Font.PLAIN, measureLabel.getFont().getSize());
    /**
     * Created by initSorter; the header renderer calls initSorter from the table constructor, so
     * the sorter exists before restoreSettings or saveSettings can run.
     */
    private ColumnSorter columnSorter;

    /**
     * True while a model load is in progress; the progress thread loops on it, and buildModel or
     * cancel clears it.
     */
    private boolean loading;
    private RefreshTask refreshTask;

    /**
     * Written by the loader thread in buildModel and read by the progress thread to compute the
     * percentage and the name shown in the dialog.
     */
    private int loadedCount;
    private int lastLoadedId;
    private boolean cancelled;

    /**
     * After the dialog appears, its text and percentage are refreshed about once per this
     * interval.
     */
    private static final int UPDATE_INTERVAL_MS = 1000;
    /**
     * The progress dialog stays hidden until loading has run this long, so short loads never show
     * it.
     */
    private static final int DIALOG_DELAY_MS = 2000;

    /**
     * The tree table and its renderers are built here, and the refresh task starts right away, so
     * the periodic refresh begins before any load has filled the model.
     */
    public ProjectManagerInputComponent(ProjectTableModel tableModel, ProjectManagerContext projectContext) {
        // No argument is passed to the superclass constructor; the view returned by getView is the
        // tree table built below.
        super(null);
        this.ui = projectContext.getProjectManagerUI();
        this.projectContext = projectContext;
        this.tableModel = tableModel;

        treeTable = new InputComponentTable(this.tableModel, new DefaultInputTreeNodeRenderer());
        treeTable.addMouseListener(new MousePopupListener());
        cancelled = false;
        refreshTask = new RefreshTask();
        refreshTask.start();
    }

    /**
     * Stops the periodic refresh and sets disposed, which also makes later tree selection events
     * ignored.
     */
    public void shutdown() {
        refreshTask.terminate();
        disposed = true;
    }

    public Component getView() {
        return treeTable;
    }

    public void setSelectedProjectId(int projectId) {
        if (ui.getProjectName(projectId) == null) {
            selectedProjectId = findFirstProjectId();
        }
        selectedProjectId = projectId;
    }

    public int getSelectedProjectId() {
        return selectedProjectId;
    }

    @Override
    public void applyFilterSetting(DataFilterSetting filterSetting) {
        // Takes the first value of the setting as a project id; findSelectedProjectId yields -1
        // when the setting is null, empty or names an invalid project.
        selectedProjectId = findSelectedProjectId(filterSetting);
    }

    /**
     * Must run after the table exists; it picks the starting project, reads the expand state,
     * builds the sorter from stored criteria and restores column widths.
     */
    public void restoreSettings() {
        selectedProjectId = findInitialProjectId();
        expandAll = ui.getBooleanProperty(expandedCollapsedTreeKey, false);

        initSorter();

        TableColumnModel columnModel = treeTable.getColumnModel();
        // Column 0, the tree column, defaults to 300 pixels; every other column defaults to its
        // current preferred width when no width was stored.
        columnModel.getColumn(0).setPreferredWidth(ui.getIntProperty(columnWidthKey + "0", 300));
        for (int i = 1; i < tableModel.getColumnCount(); i++) {
            columnModel.getColumn(i).setPreferredWidth(ui.getIntProperty(columnWidthKey + i, columnModel.getColumn(i).getPreferredWidth()));
        }
    }

    /**
     * Writes back the state restoreSettings reads: expand flag, sort column, sort direction and
     * one width per model column.
     */
    public void saveSettings() {
        ui.setBooleanProperty(expandedCollapsedTreeKey, expandAll);

        boolean ascending = columnSorter.isAscending();
        int criteria = columnSorter.getCriteria();
        ui.setIntProperty(comparatorCriteriaKey, criteria);
        ui.setBooleanProperty(comparatorOrderKey, ascending);

        int columnCount = tableModel.getColumnCount();
        TableColumnModel columnModel = treeTable.getColumnModel();
        for (int i = 0; i < columnCount; i++) {
            ui.setIntProperty(columnWidthKey + i, columnModel.getColumn(i).getPreferredWidth());
        }
    }

    public void reload() {
        startLoading();
    }

    /**
     * Runs on the loader thread after buildModel returns, including the early return on cancel, so
     * the tree is rebuilt in both cases.
     */
    public void finishLoading() {
        if (isCancelled()) {
            // A cancelled load leaves the model partial, so the UI is told the project list is not
            // fully loaded.
            ui.setProjectsLoaded(false);
        }
        // Rebuilding touches Swing components, so from any other thread the work is queued with
        // invokeLater.
        if (EventQueue.isDispatchThread() == false) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    refreshTree();
                }
            });
        } else {
            refreshTree();
        }
    }

    public void refreshTree() {
        rebuildView(true);
    }

    /**
     * updateCurrent decides whether the chosen project is also made current, which retitles the
     * window and fires a filter change; header sorting passes false so only the view changes.
     */
    public void rebuildView(boolean updateCurrent) {
        treeTable.updateUI();
        // With no project chosen yet, the last-used project from the UI is tried first, then the
        // first project of the first non-empty category.
        if (selectedProjectId == -1) {
            selectedProjectId = findInitialProjectId();
        }

        // The expand state is reapplied on every rebuild because updateUI and model changes can
        // reset which rows are open.
        if (!expandAll) {
            treeTable.CollapseAllNodes();
        } else {
            treeTable.expandAllNodes();
        }

        selectProject(selectedProjectId);
        if (updateCurrent) {
            setCurrentProject(IntegerUtils.valueOf(selectedProjectId));
        }
    }

    /**
     * getSelectedRow returns -1 when nothing is selected; the resulting exception from
     * setRowSelectionInterval is swallowed so the call is a no-op.
     */
    public void scrollToSelectedRow() {
        int selectedRow = treeTable.getSelectedRow();
        Rectangle cellRect = treeTable.getCellRect(selectedRow, 0, true);
        if (cellRect != null) {
            treeTable.scrollRectToVisible(cellRect);
            try {
                treeTable.setRowSelectionInterval(selectedRow, selectedRow);
            } catch (Exception ignored) {
                // an invalid row index is ignored
            }
        }
    }

    /**
     * The id is stored even when no row shows it, so a later rebuild can still select it.
     */
    public void selectProject(int projectID) {
        selectedProjectId = projectID;
        try {
            // findRowForProject expands the project's category and returns -1 when no row holds
            // the project; the catch absorbs the failing selection in that case.
            int row = findRowForProject(projectID);
            Rectangle cellRect = treeTable.getCellRect(row, 0, true);
            if (cellRect != null) {
                treeTable.scrollRectToVisible(cellRect);
                treeTable.setRowSelectionInterval(row, row);
            }
        } catch (Exception ignored) {
            // an invalid row index is ignored
        }
    }

    /**
     * Prefers the project id remembered by the UI; only when that is -1 does it fall back to
     * findFirstProjectId.
     */
    public int findInitialProjectId() {
        int projectId = ui.getLastProjectId();
        if (projectId == -1) {
            projectId = findFirstProjectId();
        }
        return projectId;
    }

    /**
     * Two threads are started: one builds the model and one shows progress. The flags are reset
     * first so the progress thread sees loading set and no stale cancel.
     */
    public void startLoading() {
        loading = true;
        cancelled = false;
        lastLoadedId = -1;
        new ModelLoadTask().start();
        new BackgroundTask() {
            @Override
            public void run() {
                // The progress thread runs at minimum priority so polling does not slow the loader
                // thread.
                this.setPriority(Thread.MIN_PRIORITY);
                runProgressLoop();
            }
        }.start();
    }

    /**
     * Polls every 5 ms until loading turns false. The dialog appears once more than
     * DIALOG_DELAY_MS has passed, and from then on is refreshed whenever more than
     * UPDATE_INTERVAL_MS has passed since the last refresh.
     */
    private void runProgressLoop() {
        if (!loading) {
            return;
        }

        ProgressDialog dialog = null;
        try {
            int count = countProjects();
            // With no stored projects there is nothing to report, so the loop never starts and no
            // dialog is created.
            if (count <= 0) {
                loading = false;
                loadedCount = 0;
                return;
            }
            dialog = createProgressDialog();
            long startTime = System.currentTimeMillis();

            boolean dialogShown = false;
            while (loading) {
                long elapsed = System.currentTimeMillis() - startTime;
                // The dialog is made visible directly from this background thread; only the
                // progress text and value updates below are posted to the event dispatch thread.
                if (!dialogShown && elapsed > DIALOG_DELAY_MS) {
                    dialog.setVisible(true);
                    dialogShown = true;
                }
                Thread.sleep(5);

                if (dialogShown) {
                    // On the first pass after the dialog appears, elapsed is already above 2000
                    // ms, so an update is posted at once; startTime is then reset, which spaces
                    // later updates about one second apart.
                    if (elapsed > UPDATE_INTERVAL_MS) {
                        startTime = System.currentTimeMillis();
                        // Integer percentage of projects loaded so far; for example 30 loaded out
                        // of 120 gives 30 * 100 / 120 = 25.
                        final int progress = loadedCount * 100 / count;
                        String progressStr = Integer.toString(progress);
                        // lastLoadedId is -1 before the first project loads, and a null name is
                        // replaced with an empty string so the formatted message still builds.
                        String projectName = ui.getProjectName(lastLoadedId);
                        if (projectName == null) {
                            projectName = "";
                        }
                        final String message = Messages.getFormattedString(resources, "project.info.loading", projectName, progressStr);
                        // The dialog reference is copied into a final variable so the anonymous
                        // Runnable can capture it.
                        final ProgressDialog finalDialog = dialog;
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                updateProgress(finalDialog, progress, message);
                            }
                        });
                    }

                }
            }
        } catch (Exception exception) {
            AbstractApplication.log(Level.INFO, "Error while display progress for project information loading ... " + exception.getMessage(), exception);
        } finally {
            // Whether the loop ends normally, through cancel or through an exception, the dialog
            // is hidden and the flags reset so the next startLoading starts from zero.
            if (dialog != null && dialog.isVisible()) {
                dialog.setVisible(false);
            }
            loading = false;
            loadedCount = 0;
        }
    }

    private void updateProgress(ProgressDialog dialog, int progress, String message) {
        dialog.setProgress(progress);
        dialog.setMessage(message);
    }

    /**
     * The owner window must be a Frame or a Dialog: anything not a Frame is cast to Dialog, so
     * another window type would throw ClassCastException.
     */
    private ProgressDialog createProgressDialog() {
        String title = Messages.getString(resources, "project.info.loading.title");
        ProgressDialog progressDialog = null;
        Window owner = ui.getWindow();
        if (owner instanceof Frame) {
            progressDialog = new ProgressDialog((Frame) owner, title, false, resources);
        } else {
            progressDialog = new ProgressDialog((Dialog) owner, title, false, resources);
        }
        // Registers this component as the dialog's listener, which links the dialog to this
        // DialogListener implementation.
        progressDialog.SetListener(this);
        progressDialog.setMessage("");
        progressDialog.setNote("");
        // cancelled is reset when a load starts and again when a dialog is created, so a cancel
        // from an earlier load is not carried over.
        cancelled = false;
        return progressDialog;
    }

    /**
     * Stored criteria outside the model's columns fall back to column 0; for example a stored 7
     * with 5 columns becomes 0. The direction defaults to ascending.
     */
    private void initSorter() {
        columnSorter = new ColumnSorter();

        int numberOfColumns = tableModel.getColumnCount();
        boolean order = ui.getBooleanProperty(comparatorOrderKey, true);
        int criteria = ui.getIntProperty(comparatorCriteriaKey, 0);
        if (criteria < 0 || criteria >= numberOfColumns) {
            criteria = 0;
        }

        columnSorter.setCriteria(criteria);
        columnSorter.setAscending(order);
    }

    /**
     * Only the project nodes inside each category are sorted; the category order set by
     * groupByCategory is left as it is.
     */
    private void sortAllCategories() {
        if (columnSorter == null) {
            initSorter();
        }
        // The sorted lists are handed back through updateCategoryNodes so the model sees the new
        // order; an empty or null category list is skipped entirely.
        ArrayList list = tableModel.getCategoryNodes();
        if (list != null && list.size() > 0) {
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                CategoryNode node = (CategoryNode) iterator.next();
                ArrayList subList = node.getProjectNodes();
                if (subList != null) {
                    Collections.sort(subList, columnSorter);
                }
            }
            tableModel.updateCategoryNodes(list);
        }
    }

    /**
     * Walks visible rows and, for each category row, searches that category's project list. A
     * match at index j under the category at row i expands that row and returns i + j + 1; for
     * example the third project of a category at row 4 gives row 7.
     */
    private int findRowForProject(int projectId) {
        JTree tree = treeTable.getTree();
        Object root = null;
        int count = tree.getRowCount();
        for (int i = 0; i < count; ++i) {
            // Project rows are also visited here; the instanceof test skips them so only category
            // rows are searched.
            root = tree.getPathForRow(i).getLastPathComponent();
            if (root != null && root instanceof CategoryNode) {
                CategoryNode cat = (CategoryNode) root;
                int size = cat.getProjectNodes().size();
                for (int j = 0; j < size; j++) {
                    if (projectId == ((ProjectNode) cat.getProjectNodes().get(j)).getProjectInformation().GetProjectId()) {
                        tree.expandRow(i);
                        return i + j + 1;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Categories are checked in model order, and within each, the first project after
     * ProjectCategory.SortProjects is chosen. Returns -1 when no category holds a project.
     */
    private int findFirstProjectId() {
        ArrayList list = tableModel.getCategoryNodes();
        if (list == null || list.size() == 0) {
            return -1;
        }

        int size = list.size();
        for (int i = 0; i < size; ++i) {
            ArrayList projects = ProjectCategory.SortProjects(((CategoryNode) list.get(i)).getCategory(), true);
            if (projects == null || projects.size() == 0) {
                continue;
            }

            return ((ProjectInformation) projects.get(0)).GetProjectId();
        }

        return -1;
    }

    /**
     * Only the first value of the setting is read, and it must be a numeric string: a non-numeric
     * value makes parseInt throw NumberFormatException. An id the UI rejects gives -1.
     */
    private int findSelectedProjectId(DataFilterSetting setting) {
        if (setting == null) {
            return -1;
        }
        Set set = setting.getValues();
        if (set == null) {
            return -1;
        }
        Iterator iterator = set.iterator();
        if (iterator.hasNext()) {
            int projectID = Integer.parseInt((String) iterator.next());
            if (ui.isValidProject(projectID)) {
                return projectID;
            }
        }
        return -1;
    }

    /**
     * The menu is built once and reused; only the enabled state of the rename, delete and edit
     * actions is recomputed on each call.
     */
    protected JPopupMenu getCategoryMenu(ProjectCategory category) {
        if (categoryMenu == null) {
            categoryMenu = new JPopupMenu();
            // The qualified "this.new" form creates inner-class actions bound to this component.
            categoryMenu.add(this.new NewCategoryAction());

            categoryMenu.addSeparator();

            renameCategoryAction = this.new RenameCategoryAction();
            categoryMenu.add(renameCategoryAction);

            deleteCategoryAction = this.new DeleteCategoryAction();
            categoryMenu.add(deleteCategoryAction);

            editCategoryAction = this.new EditCategoryAction();
            categoryMenu.add(editCategoryAction);

            categoryMenu.addSeparator();

            categoryMenu.add(this.new ExpandAllAction());

            categoryMenu.add(this.new CollapseAllAction());
        }

        // the default category can not be renamed, deleted or edited
        boolean isDefaultCategory = category != null ? (category.GetId() == -2 ? true : false) : false;

        // For a category with id -2 all three actions are disabled; a null category counts as not
        // default, so they stay enabled.
        renameCategoryAction.setEnabled(!isDefaultCategory);
        deleteCategoryAction.setEnabled(!isDefaultCategory);
        editCategoryAction.setEnabled(!isDefaultCategory);

        return categoryMenu;
    }

    /**
     * The menu is built on first use. Later calls only rebuild the destination submenu, since its
     * items depend on the currently selected project's category.
     */
    protected JPopupMenu getProjectMenu() {
        if (projectMenu == null) {
            projectMenu = new JPopupMenu();
            projectMenu.add(this.new NewCategoryAction());

            // On first build the destination submenu is added second, after the new-category item,
            // and stays at that position afterward.
            addDestinationMenu(projectMenu);

            editDescriptionAction = this.new EditProjectDescriptionAction();
            projectMenu.add(editDescriptionAction);

            projectMenu.addSeparator();

            AbstractAction newProjectAction = this.new NewProjectAction();
            // Icons come from the system class loader; a missing resource gives a null URL.
            URL newProjectIconURL = ClassLoader.getSystemResource("com/evdevel/ui/newprj16.png");
            newProjectAction.putValue(Action.SMALL_ICON, new ImageIcon(newProjectIconURL));
            projectMenu.add(newProjectAction);

            projectMenu.addSeparator();

            renameProjectAction = this.new RenameProjectAction();
            ImageIcon renameIcon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/rename.png"));
            renameProjectAction.putValue(Action.SMALL_ICON, renameIcon);
            projectMenu.add(renameProjectAction);

            deleteProjectAction = this.new DeleteProjectAction();
            ImageIcon deleteIcon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/delete16.png"));
            deleteProjectAction.putValue(Action.SMALL_ICON, deleteIcon);
            projectMenu.add(deleteProjectAction);

            projectMenu.addSeparator();

            backupProjectAction = this.new BackupProjectAction();
            projectMenu.add(backupProjectAction);

            projectMenu.addSeparator();

            projectMenu.add(this.new ExpandAllAction());
            projectMenu.add(this.new CollapseAllAction());
        } else {
            addDestinationMenu(projectMenu);
        }

        // Returns null when project information cannot be read; the mouse listener then shows no
        // menu.
        ProjectInformation pi = null;
        try {
            pi = projectContext.getProjectInformation(selectedProjectId, 0);
        } catch (ConfigurationException exception) {
            projectContext.getProjectManagerUI().showError(exception, "Failed getting project information for project ID: " + selectedProjectId + ": ");
            return null;
        }

        // Backup, description editing and moving are disabled when the project's database version
        // has changed, which the tree renderer labels as not migrated; with no information they
        // stay enabled.
        boolean actionEnabled = pi == null ? true : !pi.HasDBVersionChanged();
        setProjectActionsEnabled(actionEnabled);

        return projectMenu;
    }

    /**
     * Fills the destination submenu with one action per category. The submenu is created and added
     * only once; afterward its items are cleared and rebuilt for the current selectedProjectId.
     */
    protected void addDestinationMenu(JPopupMenu projectMenu) {
        if (destinationMenu == null) {
            destinationMenu = new JMenu(Messages.getString(resources, "select.project.category"));
            AbstractUserInterface.configureMenu(destinationMenu);

            destinationMenu.setIcon(null);
            projectMenu.add(destinationMenu);
        } else {
            destinationMenu.removeAll();
        }
        Vector fullyLoadedCategories = ui.getCategories(false);
        ProjectCategory currentCategory = ui.getProjectCategory(selectedProjectId);
        for (int i = 0; i < fullyLoadedCategories.size(); i++) {
            ProjectCategory destinationCategory = (ProjectCategory) fullyLoadedCategories.get(i);
            // The project's own category is left out; when that category is the default (id -2),
            // or the project has no category, every category is listed.
            if (currentCategory == null || destinationCategory.GetId() != currentCategory.GetId() || currentCategory.GetId() == -2) {
                destinationMenu.add(this.new SelectDestinationCategoryAction(selectedProjectId, destinationCategory.GetId()));
            }
        }
    }

    /**
     * Rename and delete are not in this group, so they stay enabled for any project.
     */
    private void setProjectActionsEnabled(boolean actionEnabled) {
        backupProjectAction.setEnabled(actionEnabled);
        editDescriptionAction.setEnabled(actionEnabled);
        destinationMenu.setEnabled(actionEnabled);
    }

    /**
     * Returns false when no row is selected, because getPathForRow(-1) gives null.
     */
    private boolean isCategoryRowSelected() {
        int selectedRow = treeTable.getSelectedRow();

        TreePath path = treeTable.getTree().getPathForRow(selectedRow);
        if (path == null) {
            return false;
        }
        if (path.getLastPathComponent() instanceof CategoryNode) {
            return true;
        }
        return false;
    }

    /**
     * A category row resolves to its first project's id; for example a category whose first child
     * has id 12 gives 12. A project row gives its own id; an empty category or a row with no path
     * gives null.
     */
    private Integer getProjectIdAtRow(int row) {
        TreePath path = treeTable.getTree().getPathForRow(row);
        if (path == null) {
            return null;
        }

        Object lastComponent = path.getLastPathComponent();
        if (lastComponent instanceof CategoryNode) {
            ArrayList projects = ((CategoryNode) lastComponent).getProjectNodes();
            if (projects == null || projects.size() == 0) {
                return null;
            }
            return IntegerUtils.valueOf(((ProjectNode) projects.get(0)).getProjectInformation().GetProjectId());
        } else if (lastComponent instanceof ProjectNode) {
            return IntegerUtils.valueOf(((ProjectNode) lastComponent).getProjectInformation().GetProjectId());
        }
        return null;
    }

    /**
     * A null id, as from an empty category row, changes nothing.
     */
    private void setCurrentProject(Integer projectId) {
        if (projectId == null) {
            return;
        }
        String projectName = ui.getProjectName(projectId);
        Window window = ui.getWindow();
        // Only JDialog and JFrame windows are retitled; any other window type keeps its title.
        if (window instanceof JDialog) {
            ((JDialog) window).setTitle(buildTitle(projectName));
        } else if (window instanceof JFrame) {
            ((JFrame) window).setTitle(buildTitle(projectName));
        }

        // The id is first applied locally, which updates selectedProjectId through
        // applyFilterSetting and findSelectedProjectId, and then broadcast to filter listeners.
        DataFilterSetting dataFilterSetting = new DataFilterSetting();
        dataFilterSetting.addValue(projectId.toString(), false);
        applyFilterSetting(dataFilterSetting);
        notifyFilterChanged(dataFilterSetting);
    }

    protected String buildTitle(String projectName) {
        return ProjectManagerUI.MANAGE_PROJECTS_TITLE + " - " + projectName;
    }

    private void openProjectAtRow(int row) {
        setCurrentProject(getProjectIdAtRow(row));
    }

    /**
     * Selection events that only remove paths are ignored, and so are category rows. A project row
     * with the same id as selectedProjectId is also ignored, which keeps selectProject's own row
     * selection from firing setCurrentProject again.
     */
    private void onTreeSelectionChanged(TreeSelectionEvent event) {
        if (disposed) return;

        boolean isPathAdded = false;
        TreePath[] paths = event.getPaths();
        for (int i = 0; i < paths.length; i++) {
            if (event.isAddedPath(i)) {
                isPathAdded = true;
                break;
            }
        }
        if (!isPathAdded) {
            return;
        }

        // The id is read before the category test because getProjectIdAtRow also maps category
        // rows to an id, which this method discards.
        Integer projectId = getProjectIdAtRow(treeTable.getSelectedRow());
        if (isCategoryRowSelected())
            return;

        if (projectId != null && projectId.intValue() != selectedProjectId) {
            setCurrentProject(projectId);
        }
    }

    /**
     * Counts ids reported by the UI, including ones buildModel later skips, so the percentage may
     * stop below 100.
     */
    private int countProjects() {
        int count = 0;
        Collection projectIDs = ui.getProjectIds();
        if (projectIDs != null) {
            count = projectIDs.size();
        }
        return count;
    }

    /**
     * Opens the project under the selected row after ui.isValidProject accepts it; on a category
     * row this opens the category's first project.
     */
    private void openSelectedProject() {
        Integer projectId = getProjectIdAtRow(treeTable.getSelectedRow());
        if (projectId == null || ui.isValidProject(projectId) == false) {
            return;
        }

        selectedProjectId = projectId.intValue();
        ui.openProject(selectedProjectId);
    }

    /**
     * Synchronized so two loads cannot build the model at once. Categories are processed in stored
     * order, each stored project being loaded and removed from the pending id set. Projects left
     * in that set are then placed in the default category. After that comes the update check,
     * grouping and sorting, with a cancel check between each stage.
     */
    private synchronized void buildModel() throws ConfigurationException {
        loading = true;
        loadedCount = 0;
        lastLoadedId = -1;
        // our categories in the storage
        ArrayList storageCategoryIDs = ui.getCategoryIds();

        // loaded project information of all categories
        ArrayList categories = new ArrayList();

        // projects on storage not yet found in a category
        Collection projectIDs = new HashSet();

        // projects on storage
        Collection storageProjectIDs = ui.getProjectIds();
        // Every stored project starts as pending; ids found in a category are removed below, and
        // the rest go to the default category.
        if (storageProjectIDs != null) {
            projectIDs.addAll(storageProjectIDs);
        }

        // With no categories stored, only the default-category pass below loads projects.
        if (storageCategoryIDs == null || storageCategoryIDs.size() == 0) {
            // Replacing a null or empty id list with an empty list lets the loop below run zero
            // times instead of failing.
            storageCategoryIDs = new ArrayList();
        }

        // add projects in categories from storage
        boolean firstCategory = true;
        // firstCategory is true only until the first category that the UI returns as non-null; its
        // value is passed to ui.getCategory.
        for (int i = 0; i < storageCategoryIDs.size(); i++) {
            if (isCancelled()) {
                return;
            }
            int categoryId = ((Integer) storageCategoryIDs.get(i)).intValue();
            ProjectCategory category = ui.getCategory(firstCategory, categoryId);
            if (category != null) {
                if (firstCategory) {
                    firstCategory = false;
                }

                Collection categoryProjects = category.GetProjects();
                if (categoryProjects != null && categoryProjects.size() != 0) {
                    ArrayList projects = new ArrayList(categoryProjects);
                    // for every project, load the information
                    for (Iterator iterator = projects.iterator(); iterator.hasNext(); ) {
                        // A project is skipped if storage does not contain its name, if loading
                        // its information throws, or if the loaded information is null.
                        ProjectInformation projectInfo = (ProjectInformation) iterator.next();
                        int projectID = projectInfo.GetProjectId();

                        String projectName = projectInfo.GetProjectName();
                        if (!AbstractApplication.GetApplicationStorage().containsProject(projectName)) {
                            continue;
                        }
                        try {
                            // The category's entry is replaced with a freshly loaded
                            // ProjectInformation, so the category is assigned to that new object
                            // below.
                            projectInfo = projectContext.getProjectInformation(projectID, 0);
                        } catch (ConfigurationException exception) {
                            AbstractApplication.log(Level.INFO, "Project cannot be loaded", exception);
                            continue;
                        }

                        if (projectInfo == null) {
                            continue;
                        }

                        // These two fields are what the progress thread shows, so they are updated
                        // only for projects actually added.
                        loadedCount++;
                        lastLoadedId = projectInfo.GetProjectId();

                        projectInfo.SetProjectCategory(category);
                        categories.add(projectInfo);

                        //remove the project from the list of all projects
                        projectIDs.remove(IntegerUtils.valueOf(projectInfo.GetProjectId()));
                    }
                } else {
                    //keep empty categories in the list
                    ProjectInformation dummy = new ProjectInformation();
                    // A placeholder entry keeps an empty category in the list, because
                    // groupByCategory creates a map entry for every category it meets.
                    categories.add(dummy);
                    dummy.SetProjectCategory(category);
                }
            }
        }

        // Pending projects are loaded before the storage check here, the reverse of the category
        // loop, since only loaded information carries the name.
        for (Iterator iterator = projectIDs.iterator(); iterator.hasNext(); ) {
            if (isCancelled()) {
                return;
            }
            Integer integer = (Integer) iterator.next();
            ProjectInformation projectInformation = null;
            try {
                projectInformation = projectContext.getProjectInformation(integer.intValue(), 0);
            } catch (ConfigurationException exception) {
                AbstractApplication.log(Level.INFO, "Project cannot be loaded", exception);
                continue;
            }
            if (projectInformation == null) {
                continue;
            }
            String name = projectInformation.GetProjectName();
            if (!AbstractApplication.GetApplicationStorage().containsProject(name)) {
                continue;
            }

            loadedCount++;
            lastLoadedId = integer.intValue();

            // Each leftover project is both added to the shared default category and given it as
            // its own category.
            ProjectCategory.kDefaultCategory.AddProject(projectInformation);
            projectInformation.SetProjectCategory(ProjectCategory.kDefaultCategory);
            categories.add(projectInformation);
        }

        if (isCancelled()) {
            return;
        }

        ArrayList updateProjects = null;
        // Projects reporting IsUpdated are collected and passed to the UI in one call; the list
        // stays null when none report it, and the call is skipped.
        for (Iterator iterator = categories.iterator(); iterator.hasNext(); ) {
            ProjectInformation projectInformation = (ProjectInformation) iterator.next();
            boolean projectUpdateStatus = projectInformation.IsUpdated();
            if (projectUpdateStatus) {
                if (updateProjects == null) {
                    updateProjects = new ArrayList();
                }
                updateProjects.add(projectInformation);
            }
        }

        if (isCancelled()) {
            return;
        }

        if (updateProjects != null) {
            ui.handleUpdatedProjects(updateProjects);
        }

        if (isCancelled()) {
            return;
        }
        groupByCategory(categories);

        if (isCancelled()) {
            return;
        }
        sortAllCategories();

        // Reached only when no cancel was seen; every early return above skips it.
        loading = false;
    }

    /**
     * Builds one CategoryNode per distinct ProjectCategory and hands the list to the model. A null
     * input clears the model; a null list of updating project names leaves the model unchanged.
     */
    public void groupByCategory(ArrayList list) {
        if (list == null) {
            tableModel.setCategoryNodes((ArrayList) null);
            return;
        }

        ArrayList tableProjectNodes = new ArrayList();
        HashMap map = new HashMap();

        ProjectCategory defaultCategory = null;

        // Names of projects being updated; a ProjectNode whose name is in this list is created
        // with its updating flag set, and the tree renderer appends the updating text.
        ArrayList projectsFilter = ui.getUpdatingProjectNames();
        if (projectsFilter == null) {
            return;
        }

        for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
            ProjectInformation pi = (ProjectInformation) iterator.next();

            ProjectCategory category = pi.GetProjectCategory();
            // Any entry with a category id of -2 is remembered so that category can be placed
            // last.
            if (category.GetId() == -2) {
                defaultCategory = category;
            }

            // Categories are HashMap keys, so grouping follows ProjectCategory's equals and
            // hashCode.
            Object o = map.get(category);
            if (o == null) {
                ArrayList projectList = new ArrayList();
                // An entry with project id -1 is left out only when it is the first for its
                // category, giving the category an empty project list instead of a project row.
                if (pi.GetProjectId() != -1) {
                    projectList.add(new ProjectNode(pi, projectsFilter.contains(pi.GetProjectName())));
                }
                map.put(category, projectList);
            } else {
                ArrayList projectList = (ArrayList) o;
                projectList.add(new ProjectNode(pi, projectsFilter.contains(pi.GetProjectName())));
            }
        }

        // Categories are sorted by ProjectCategory.kProjectCategoryComparator, and then the
        // default category (id -2) is moved to the end. If no entry had that id, nothing is
        // moved.
        ArrayList categoryList = new ArrayList(map.keySet());
        // For example, categories B, A and the default sort to A, B, default after the move,
        // whatever order the comparator gives the default.
        Collections.sort(categoryList, ProjectCategory.kProjectCategoryComparator);
        if (defaultCategory != null) {
            categoryList.remove(defaultCategory);
            categoryList.add(defaultCategory);
        }

        for (int i = 0; i < categoryList.size(); i++) {
            ProjectCategory category = (ProjectCategory) categoryList.get(i);
            ArrayList projectList = (ArrayList) map.get(category);
            CategoryNode categoryNode = new CategoryNode(category, projectList);
            tableProjectNodes.add(categoryNode);
        }

        tableModel.setCategoryNodes(tableProjectNodes);
    }

    /**
     * Always reports closeable; the filter and result methods below report no result set, no day
     * range, no filter name or description, and zero for type and mode.
     */
    public boolean isCloseable() {
        return true;
    }

    @Override
    public AbstractResultSet getResultSet() {
        return null;
    }

    @Override
    public JulianDay getStartDay() {
        return null;
    }

    @Override
    public JulianDay getEndDay() {
        return null;
    }

    @Override
    public int getFilterType() {
        return 0;
    }

    @Override
    public String getFilterName() {
        return null;
    }

    @Override
    public String getFilterDescription() {
        return null;
    }

    @Override
    public int getFilterMode() {
        return 0;
    }

    @Override
    public void resetFilter() {
    }

    @Override
    public void applyFilter() {
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Clears loading, which ends the progress loop, and sets cancelled, which buildModel checks
     * between stages so it returns with the model unchanged.
     */
    public void cancel() {
        loading = false;
        cancelled = true;
    }

    /**
     * Captures the project and destination ids when the menu is built; addDestinationMenu rebuilds
     * these actions each time the project menu opens, so they match the current selection.
     */
    protected class SelectDestinationCategoryAction extends AbstractAction {

        private int mSelectedPrjId;
        private int mSelectedDestinationCategory;

        public SelectDestinationCategoryAction(int selectedPrjId, int selectedDestinationCategoryId) {

            mSelectedPrjId = selectedPrjId;
            mSelectedDestinationCategory = selectedDestinationCategoryId;

            // The destination category is looked up again to get its name for the menu text and
            // its description for the tooltip.
            ProjectCategory category = ui.getCategory(true, mSelectedDestinationCategory);

            putValue(Action.NAME, category.GetName());
            putValue(Action.SHORT_DESCRIPTION, category.GetDescription());
        }

        /**
         * Moving is left entirely to the UI; this component does not reload or reselect afterward.
         */
        public void actionPerformed(ActionEvent e) {
            ui.moveProjectToCategory(mSelectedPrjId, mSelectedDestinationCategory);
        }
    }

    protected class BackupProjectAction extends AbstractAction {
        public BackupProjectAction() {

            URL iconURL = ClassLoader.getSystemResource("com/evdevel/ui/backup16.png");
            putValue(Action.SMALL_ICON, new ImageIcon(iconURL));

            iconURL = ClassLoader.getSystemResource("com/evdevel/ui/backup16.png");
            putValue("TINY_ICON", new ImageIcon(iconURL));

            putValue(Action.NAME, Messages.getString(resources, "backup.title") + "...");
            putValue(Action.SHORT_DESCRIPTION, Messages.getString(resources, "backup.tooltip"));
        }

        /**
         * Information is reloaded when the action runs, not reused from menu building; a load
         * failure shows an error and nothing is backed up.
         */
        public void actionPerformed(ActionEvent e) {
            ProjectInformation pi = null;
            try {
                pi = projectContext.getProjectInformation(selectedProjectId, 0);
            } catch (ConfigurationException exception) {
                projectContext.getProjectManagerUI().showError(exception, "Failed getting project information for project ID: " + selectedProjectId + ": ");
                return;
            }
            ui.backupProject(pi);
        }
    }

    protected class DeleteProjectAction extends AbstractAction {
        public DeleteProjectAction() {
            putValue(Action.NAME, Messages.getString(resources, "delprj.button"));
            putValue(Action.SHORT_DESCRIPTION, Messages.getString(resources, "delprj.tooltip"));
        }

        public void actionPerformed(ActionEvent e) {
            // Deletion works on selectedProjectId, which the popup listener updates before the
            // menu opens.
            ui.deleteProject(selectedProjectId);
        }
    }

    protected class EditProjectDescriptionAction extends AbstractAction {
        public EditProjectDescriptionAction() {
            putValue(Action.NAME, Messages.getString(resources, "edit.category.description"));
        }

        public void actionPerformed(ActionEvent e) {
            ui.editProjectDescription(selectedProjectId);
        }
    }

    protected class RenameProjectAction extends AbstractAction {

        public RenameProjectAction() {
            putValue(Action.NAME, Messages.getString(resources, "rename.project"));
            putValue(Action.SHORT_DESCRIPTION, Messages.getString(resources, "rename.project"));
        }

        public void actionPerformed(ActionEvent e) {
            ui.syncProjects(selectedProjectId);
        }
    }

    protected class NewProjectAction extends AbstractAction {
        public NewProjectAction() {
            putValue(Action.NAME, Messages.getString(resources, "new.project") + "...");
            putValue(Action.SHORT_DESCRIPTION, Messages.getString(resources, "newprj.tooltip"));
        }

        public void actionPerformed(ActionEvent e) {
            ui.newProject();
        }
    }

    protected class EditCategoryAction extends AbstractAction {
        public EditCategoryAction() {
            putValue(Action.NAME, Messages.getString(resources, "edit.category"));
        }

        /**
         * A category row other than the default opens the editor for that category; a project row
         * calls editCategory with null; with no selection nothing happens.
         */
        public void actionPerformed(ActionEvent e) {
            TreePath path = treeTable.getTree().getSelectionPath();
            if (path != null) {
                Object lastComponent = path.getLastPathComponent();
                if (lastComponent instanceof CategoryNode) {
                    ProjectCategory category = ((CategoryNode) lastComponent).getCategory();
                    if (category.GetId() != -2) {
                        ui.editCategory(category);
                    }
                } else {
                    ui.editCategory(null);
                }
            }
        }
    }

    protected class RenameCategoryAction extends AbstractAction {
        public RenameCategoryAction() {
            putValue(Action.NAME, Messages.getString(resources, "rename.project.category"));
        }

        /**
         * Only category rows with an id other than -2 are passed on; project rows and the default
         * category are ignored.
         */
        public void actionPerformed(ActionEvent e) {
            TreePath path = treeTable.getTree().getSelectionPath();
            if (path != null) {
                Object lastComponent = path.getLastPathComponent();
                if (lastComponent instanceof CategoryNode) {
                    ProjectCategory category = ((CategoryNode) lastComponent).getCategory();
                    if (category.GetId() != -2) {
                        ui.renameCategory(category);
                    }
                }
            }
        }
    }

    protected class DeleteCategoryAction extends AbstractAction {
        public DeleteCategoryAction() {
            putValue(Action.NAME, Messages.getString(resources, "delete.project.category"));
        }

        /**
         * Same guard as rename: a project row, no selection or the default category does nothing.
         */
        public void actionPerformed(ActionEvent e) {
            TreePath path = treeTable.getTree().getSelectionPath();
            if (path != null) {
                Object lastComponent = path.getLastPathComponent();
                if (lastComponent instanceof CategoryNode) {
                    ProjectCategory category = ((CategoryNode) lastComponent).getCategory();
                    if (category.GetId() != -2) {
                        ui.deleteCategory(category);
                    }
                }
            }
        }
    }

    protected class NewCategoryAction extends AbstractAction {
        public NewCategoryAction() {
            putValue(Action.NAME, Messages.getString(resources, "new.category"));
        }

        public void actionPerformed(ActionEvent e) {
            ui.newCategory();
        }
    }

    /**
     * Handles both press and release because Swing reports the popup trigger on press on some
     * platforms and on release on others.
     */
    protected class MousePopupListener extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent e) {
            showPopup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            showPopup(e);
        }

        /**
         * Moves the selection to the clicked row first, making a newly chosen project current when
         * its row differs from the previous project's row, and then opens the menu that fits the
         * selected node.
         */
        private void showPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                JTree tree = treeTable.getTree();

                TreePath path = tree.getPathForLocation(e.getPoint().x, e.getPoint().y);
                if (path != null) {
                    tree.setSelectionPath(path);
                }

                // The old row is computed before the selection changes, since findRowForProject
                // uses selectedProjectId, which setCurrentProject updates.
                int oldRow = findRowForProject(selectedProjectId);
                int row = treeTable.rowAtPoint(e.getPoint());
                treeTable.changeSelection(row, 0, false, false);
                int currentRow = treeTable.getSelectedRow();

                // Category rows do not switch the current project; clicking the row already
                // holding the current project does not fire setCurrentProject again.
                if (oldRow != currentRow && isCategoryRowSelected() == false) {
                    openProjectAtRow(currentRow);
                }

                path = tree.getSelectionPath();
                JPopupMenu menu = null;
                if (path != null) {
                    Object lastComponent = path.getLastPathComponent();
                    if (lastComponent instanceof ProjectNode) {
                        menu = getProjectMenu();
                    } else {
                        // Any selected node that is not a ProjectNode is treated as a
                        // CategoryNode.
                        ProjectCategory category = ((CategoryNode) lastComponent).getCategory();
                        menu = getCategoryMenu(category);
                    }
                }

                // getProjectMenu returns null when project information fails to load, and then no
                // menu is shown.
                if (menu != null) {
                    menu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        }
    }

    /**
     * One shared label serves every tree cell, so font, text and colours are reset at the start of
     * each call; values left from the previous row would otherwise carry over.
     */
    protected static class DefaultInputTreeNodeRenderer extends DefaultTreeCellRenderer {

        private JLabel mLabel;
        private final String kNotMigratedStr = " (" + Messages.getString(resources, "not.migrated") + ")";
        private final String kIsUpdatingStr = "   (" + Messages.getString(resources, "is.updating") + "... )";

        public DefaultInputTreeNodeRenderer() {
            mLabel = new JLabel();
            mLabel.setIcon(null);
        }

        @Override
        public Component getTreeCellRendererComponent
                (JTree tree,
                 Object value,
                 boolean selected,
                 boolean expanded,
                 boolean leaf,
                 int row,
                 boolean hasFocus) {
            mLabel.setFont(plainFont);
            mLabel.setText(null);

            String name = null;

            // Such nodes get a blank label; the root is hidden by InputComponentTable, so it is
            // not normally painted.
            if (value instanceof DefaultMutableTreeNode) {
                return mLabel;
            }

            if (leaf == false) {
                // project category node
                ProjectCategory category = ((CategoryNode) value).getCategory();
                mLabel.setFont(boldFont);

                // A CategoryNode without a category shows the localized default-category name.
                if (category == null) {
                    mLabel.setText(Messages.getString(resources, "default.category"));
                } else {
                    mLabel.setText(category.GetName());
                }

                if (!selected) {
                    mLabel.setForeground(Color.BLACK);
                    mLabel.setBackground(tree.getBackground());
                } else {
                    mLabel.setForeground(selectedTextColor);
                    // Selected rows set the renderer's own selection background, while the label
                    // returned only gets the selected text colour.
                    setBackgroundSelectionColor(selectionColor);
                }
            } else {
                // project node
                ProjectNode node = (ProjectNode) value;

                // Suffixes are appended in a fixed order: the not-migrated note first, then the
                // updating note, so a project with both shows both.
                ProjectInformation pi = node.getProjectInformation();
                name = pi.GetProjectName();

                boolean isDBMigrated = pi.HasDBVersionChanged();
                if (isDBMigrated) {
                    name = name + kNotMigratedStr;
                }

                if (node.isUpdating()) {
                    name = name + kIsUpdatingStr;
                }

                mLabel.setText(name);

                if (!selected) {
                    mLabel.setForeground(Color.BLACK);
                    mLabel.setBackground(Color.WHITE);
                } else {
                    mLabel.setForeground(selectedTextColor);
                    setBackgroundSelectionColor(selectionColor);
                }
            }

            return mLabel;
        }
    }

    /**
     * Fills the date and size columns from a project's general information map; rows that do not
     * hold a ProjectNode get only the background and an empty cell.
     */
    protected static class DefaultInputTableCellRenderer extends DefaultTableCellRenderer {
        private DateFormatter mDateFormatter = AbstractApplication.GetDateFormatter();
        protected static final String kUnknownValue = Messages.getString(resources, "unknown");
        protected static final String kNeverBackuped = Messages.getString(resources, "never");
        protected static final String kNeverUpdated = Messages.getString(resources, "never.updated");
        protected static final String kMBSize = Messages.getString(resources, "mb");

        public DefaultInputTableCellRenderer() {
        }

        @Override
        public Component getTableCellRendererComponent
                (JTable table,
                 Object value,
                 boolean selected,
                 boolean hasFocus,
                 int row,
                 int column) {
            // Text and alignment are reset first because the same renderer instance paints every
            // cell.
            setText(null);
            setHorizontalAlignment(SwingConstants.RIGHT);

            if (!selected) {
                setForeground(Color.BLACK);
                // Unselected rows alternate colours: even rows use the table background and odd
                // rows use the alternate colour.
                setBackground(row % 2 == 0 ? table.getBackground() : ColorUtil.getAlternateRowColor());
            } else {
                setForeground(selectedTextColor);
                setBackground(table.getSelectionBackground());
            }

            if (value instanceof ProjectNode == false) {
                return this;
            }

            ProjectNode projectNode = (ProjectNode) value;
            ProjectInformation projectInfo = projectNode.getProjectInformation();

            // Each column reads one key of the general information map: column 1 uses "0", column
            // 2 uses "2", column 3 uses "1". A missing day or a Julian day of -2 shows that
            // column's fallback text.
            if (column == 1) {
                JulianDay day = (JulianDay) projectInfo.GetGeneralInformation().get("0");
                if (day == null || day.GetJulianDay() == -2) {
                    this.setText(kUnknownValue);
                } else {
                    this.setText(mDateFormatter.format(day.GetGregorianDate()));
                }
            } else if (column == 2) {
                JulianDay day = (JulianDay) projectInfo.GetGeneralInformation().get("2");
                if (day == null || day.GetJulianDay() == -2) {
                    this.setText(kNeverBackuped);
                } else {
                    this.setText(mDateFormatter.format(day.GetGregorianDate()));
                }
            } else if (column == 3) {
                JulianDay day = (JulianDay) projectInfo.GetGeneralInformation().get("1");
                if (day == null || day.GetJulianDay() == -2) {
                    this.setText(kNeverUpdated);
                } else {
                    this.setText(mDateFormatter.format(day.GetGregorianDate()));
                }
            } else if (column == 4) {
                // Column 4 is centred and shows the formatted size with the size suffix; a missing
                // value or -2 shows the unknown text.
                Long dbSize = (Long) projectInfo.GetGeneralInformation().get("3");
                setHorizontalAlignment(SwingConstants.CENTER);
                if (dbSize == null || dbSize.intValue() == -2) {
                    setText(kUnknownValue);
                } else {
                    setText(ColorUtil.formatSize(dbSize) + " " + kMBSize);
                }
            }

            return this;
        }
    }

    /**
     * Draws header cells with a sort arrow on the column matching the sorter's criteria.
     */
    protected class TableHeaderRenderer extends DefaultTableCellRenderer {

        public TableHeaderRenderer() {
            super();
            setHorizontalAlignment(SwingConstants.CENTER);
            setHorizontalTextPosition(LEFT);
            // This renderer is built inside the InputComponentTable constructor, before
            // restoreSettings runs, so the sorter is created here if missing.
            if (columnSorter == null) {
                initSorter();
            }
        }

        @Override
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column) {
            JTableHeader header = table.getTableHeader();
            setForeground(header.getForeground());
            setBackground(header.getBackground());

            Font font = header.getFont();
            // The view column is converted to the model index because the sorter's criteria is a
            // model column.
            int modelIndex = table.convertColumnIndexToModel(column);
            int keyIndex = columnSorter.getCriteria();
            if (modelIndex != keyIndex) {
                setIcon(null);
            } else {
                // Ascending order shows the down icon and descending shows the up icon.
                setIcon(columnSorter.isAscending() ? AbstractUserInterface.getDownIcon() : AbstractUserInterface.getUpIcon());
            }

            setFont(font);
            setText((value == null) ? "" : value.toString());
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));

            return this;
        }
    }

    /**
     * A header click makes the clicked model column the sort criteria, re-sorts every category,
     * and rebuilds the view with false so the current project and window title stay as they are.
     */
    protected class HeaderClickListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            JTableHeader headerTable = (JTableHeader) e.getSource();
            JTable table = headerTable.getTable();
            TableColumnModel columnModel = table.getColumnModel();

            int viewColumn = columnModel.getColumnIndexAtX(e.getX());
            int modelColumn = table.convertColumnIndexToModel(viewColumn);
            columnSorter.setCriteria(modelColumn);
            // getPreviousCriteria is read after setCriteria; only when it equals the clicked
            // column is the direction flipped, otherwise the earlier direction is kept.
            if (modelColumn == columnSorter.getPreviousCriteria()) {
                columnSorter.setAscending(!columnSorter.isAscending());
            }

            table.getTableHeader().repaint();

            sortAllCategories();
            rebuildView(false);
        }
    }


    protected class TableDoubleClickListener extends MouseAdapter {
        public TableDoubleClickListener() {
            super();
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            editOnDoubleClick(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            editOnDoubleClick(e);
        }

        /**
         * Both click and release call this method, so one double click may reach
         * openSelectedProject more than once; category rows are never opened this way.
         */
        private void editOnDoubleClick(MouseEvent e) {
            if (e.getClickCount() > 1 && !isCategoryRowSelected()) {
                openSelectedProject();
            }
        }
    }

    protected class InputComponentTable extends JTreeTable {

        public InputComponentTable(TreeTableModel tableModel,
                                   TreeCellRenderer cellRenderer) {
            super(tableModel, cellRenderer);
            // Hiding the root makes categories the top-level rows; the row arithmetic in
            // findRowForProject relies on this.
            tree.setRootVisible(false);
            // The date and size renderer is registered for the Integer column class, so it only
            // paints columns whose model class is Integer.
            setDefaultRenderer(Integer.class, new DefaultInputTableCellRenderer());
            getTableHeader().setDefaultRenderer(new TableHeaderRenderer());
            getTableHeader().addMouseListener(new HeaderClickListener());
            addMouseListener(new TableDoubleClickListener());
            addTreeSelectionListener(new TreeSelectionListener() {
                public void valueChanged(TreeSelectionEvent e) {
                    onTreeSelectionChanged(e);
                }
            });
            AbstractUserInterface.configureTable(this);

            // Enter opens the selected project, as a double click does, but this path does not
            // exclude category rows, so Enter on a category opens its first project.
            addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent e) {
                    if (e.getKeyCode() != KeyEvent.VK_ENTER) {
                        return;
                    }

                    openSelectedProject();
                }
            });

            ToolTipManager.sharedInstance().registerComponent(getTree());
        }

        @Override
        protected void PaintCell(JTree tree,
                                 JTable table,
                                 Object value,
                                 boolean isSelected,
                                 boolean hasFocus,
                                 int rowIndex,
                                 int columnIndex) {
            // After normal painting, the table tooltip is set from the painted value's
            // description, converted to HTML; a missing or empty description clears it.
            super.PaintCell(tree, table, value, isSelected, hasFocus, rowIndex, columnIndex);
            String tooltip = null;
            if (value instanceof ProjectCategory) {
                tooltip = ((ProjectCategory) value).GetDescription();
            } else if (value instanceof ProjectNode) {
                ProjectNode node = (ProjectNode) value;
                tooltip = node.getProjectInformation().GetProjectDescription();
            }

            if (tooltip != null && tooltip.length() > 0) {
                table.setToolTipText(UrlUtils.toHtml(tooltip));
            } else {
                table.setToolTipText(null);
            }
        }
    }

    protected class ExpandAllAction extends AbstractAction {
        public ExpandAllAction() {
            putValue(Action.NAME, Messages.getString(resources, "expand"));
        }

        /**
         * expandAll is set before the null check so saveSettings stores the new state even with no
         * table.
         */
        public void actionPerformed(ActionEvent e) {
            expandAll = true;
            if (treeTable == null) {
                return;
            }

            // The selected path is saved before expanding because expanding shifts row numbers;
            // the selection is then placed on the path's new row.
            TreePath tp = treeTable.getTree().getSelectionPath();
            treeTable.expandAllNodes();

            int currentRow = treeTable.getTree().getRowForPath(tp);
            treeTable.getSelectionModel().setSelectionInterval(currentRow, currentRow);
            treeTable.repaint();
        }
    }

    protected class CollapseAllAction extends AbstractAction {
        public CollapseAllAction() {
            putValue(Action.NAME, Messages.getString(resources, "collapse"));
        }

        /**
         * Unlike expand, the flag is only changed when the table exists. The selection is restored
         * by path after collapsing, as with expand.
         */
        public void actionPerformed(ActionEvent e) {
            if (treeTable == null) {
                return;
            }

            expandAll = false;
            TreePath tp = treeTable.getTree().getSelectionPath();
            treeTable.CollapseAllNodes();

            int currentRow = treeTable.getTree().getRowForPath(tp);
            treeTable.getSelectionModel().setSelectionInterval(currentRow, currentRow);
            treeTable.repaint();
        }
    }

    protected class ModelLoadTask extends BackgroundTask {

        @Override
        public void run() {
            // Cancelled loads return normally from buildModel, so finishLoading still runs; a
            // ConfigurationException skips finishLoading and shows an error instead.
            try {
                buildModel();
                finishLoading();
            } catch (ConfigurationException e) {
                ui.showError(e, "Exception while building the table model: ");
            }
        }
    }

    /**
     * On each period it refreshes the model from the UI, repaints the table on the event dispatch
     * thread, and broadcasts a filter change carrying NONE.
     */
    private class RefreshTask extends PeriodicTask {

        public RefreshTask() {
        }

        @Override
        protected void execute() {
            // Once shutdown has set disposed or the task is terminated, a pending run does
            // nothing.
            if (isTerminated() || disposed) {
                return;
            }

            tableModel.refresh(ui);
            if (!EventQueue.isDispatchThread()) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        treeTable.updateUI();
                    }
                });
            } else {
                treeTable.updateUI();
            }

            // The filter change carries NONE rather than the selected project id, so listeners get
            // -1 on every refresh.
            DataFilterSetting dataFilterSetting = new DataFilterSetting();
            dataFilterSetting.addValue(String.valueOf(NONE), false);
            notifyFilterChanged(dataFilterSetting);
        }

    }

}
