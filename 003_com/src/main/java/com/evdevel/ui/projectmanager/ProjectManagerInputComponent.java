package com.evdevel.ui.projectmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.GroupThread;
import com.evdevel.data.InputValues;
import com.evdevel.data.ProjectCategory;
import com.evdevel.event.Savable;
import com.evdevel.project.ProjectInformation;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractInputPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.treetable.JTreeTable;
import com.evdevel.ui.treetable.TreeTableModel;
import com.evdevel.ui.util.PopupTriggerAdapter;
import com.evdevel.ui.util.RepeatingTask;
import com.evdevel.util.ExportSelectedItemsToCSVAction;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedDateFormats;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ProgressDialog;
import com.evdevel.util.ReportHtmlHelper;
import com.evdevel.util.TextEscaper;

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
import java.io.PrintWriter;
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
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTree;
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
import javax.swing.tree.TreePath;

public final class ProjectManagerInputComponent extends AbstractInputPanel
   implements Savable
{
	boolean modelLoaded=false;
	public static final String EXPANDED_COLLAPSED_TREE_KEY =
			"ProjectManagerInputComponent.kExpandedCollapsedTree";
	public static final boolean DEFAULT_FLAG = false;

	public static final String COLUMN_WIDTH_KEY =
			"ProjectManagerInputComponent.kColumnWidth";

	public static final String COMPARATOR_CRITERIA_KEY =
			"ProjectManagerInputComponent.kComparatorCriteria";

	public static final String COMPARATOR_ORDER_KEY =
			"ProjectManagerInputComponent.kComparatorOrder";

	protected static final ResourceBundle resourceBundle = 
			AbstractApplication.getResourceBundle();

	// the source of the project information
	private ProjectPanelManager projectSource;

	// the model of the table
	private ProjectTreeModel inputModel;

	public static final int NO_CATEGORY_ID = -2;

	// the table
	private InputComponentTable inputTable;
	// the totals component
	private ProjectManagerTotals totals;
	
	// flag for the expansion state
	private boolean treeExpanded;
	
	private ProjectManagerUI ui;
	
	protected int selectedProjectId = -1;

	protected JPopupMenu projectPopupMenu;

	private AbstractAction editDescriptionAction;
	private AbstractAction renameProjectAction;
	private AbstractAction deleteProjectAction;
	private AbstractAction backupAction;
	private AbstractAction exportAction;
	
	private JMenu categoryMenu;

	protected JPopupMenu categoryPopupMenu;
	private AbstractAction renameCategoryAction;
	private AbstractAction deleteCategoryAction;
	private AbstractAction editCategoryAction;
	
	// a label for keeping fonts info
	private final static JLabel probeLabel = new JLabel();

	// the bold font
	public final static Font boldFont = new Font(
			"Dialog", Font.BOLD, probeLabel.getFont().getSize());

	// the plain font
	private final static Font plainFont = new Font(
			"Dialog", Font.PLAIN, probeLabel.getFont().getSize());

	private ProjectComparator comparator;
	
	// project load synchronization data
	private boolean loading;
	private ModelUpdaterThread updaterThread;
	private int loadedCount;
	private int lastLoadedId;
	private boolean cancelled;
	
	private static final int UPDATE_INTERVAL_MS = 1000;
	private static final int DIALOG_DELAY_MS = 2000;

	private final static String CATEGORIES_COLUMN_KEY = "prj.categories"; 
	
    private static final int COL_NAME     = 0;
    private static final int COL_CATEGORY = 1;
    private static final int COL_CREATED  = 2;
    private static final int COL_BACKUP   = 3;
    private static final int COL_UPDATED  = 4;
    private static final int COL_SIZE     = 5;

	/**
	 * Creates a new ProjectManagerInputComponent.
	 */
	public ProjectManagerInputComponent(ProjectTreeModel table,
			ProjectPanelManager source)
	{
		// setup base
		super(null);
		
		ui = source.getUI();

		this.projectSource = source;
		inputModel = table;

		inputTable = new InputComponentTable(
				inputModel, new DefaultInputTreeNodeRenderer());
		
		inputTable.addMouseListener(new PopupTriggerListener());
		
		totals = new ProjectManagerTotals(this);
		cancelled=false;
		// The updater thread starts with the component and runs until stopLoading is called.
		updaterThread=new ModelUpdaterThread();
		updaterThread.start();
	}
	
	// stops the model updater thread and waits until it has finished
	public void stopLoading()
	{
		// Blocks the caller until the updater thread ends, polling every 200 ms. An interrupt
		// during the wait is ignored.
		updaterThread.requestStop();
		while (!updaterThread.isFinished())
			try{
			Thread.sleep(200);}catch (InterruptedException ex){}
		// Setting modelLoaded stops both the updater's work and the tree selection handler from
		// opening projects.
		modelLoaded=true;
	}

	/**
	 * Gets a cached table component.
	 *
	 * @return	The table component.
	 */
	public Component getTableComponent()
	{
		return inputTable;
	}

	/**
	 * Returns the totals component.
	 *
	 * @return the components
	 */
	public Component getTotalsComponent()
	{
		return totals;
	}
	
	public void validateSelection(int id)
	{
		// An id whose project name no longer exists is replaced by the first available project, or
		// -1.
		if (ui.getProjectName(id) == null)
		{
			selectedProjectId = findFirstProjectId();
		}
	}

	public int getSelectedProjectId() {
		return selectedProjectId;
	}
	
	/**
	 * Loads table parameters.
	 *
	 * @param	aValues		The parameters container.
	 */
	@Override
	public void loadInput(InputValues aValues)
	{
		// get the selected id
		selectedProjectId = parseSelectedId(aValues);
	}

	/**
	 * Loads the component data
	 */
	public void restoreSettings()
	{
		// reset values
		selectedProjectId = getDefaultProjectId();
		treeExpanded = AbstractApplication.GetApplicationStorage().getBoolean(
				EXPANDED_COLLAPSED_TREE_KEY, DEFAULT_FLAG);

		// setup the comparator
		initComparator();
		
		// restore the column widths
		TableColumnModel colModel = inputTable.getColumnModel();
		// The first column defaults to 300 pixels. The other columns keep their current width when
		// nothing has been stored.
		colModel.getColumn(0).setPreferredWidth(
			AbstractApplication.GetApplicationStorage().getInt(
				COLUMN_WIDTH_KEY + 0, 300));

		for (int i = 1; i < inputModel.getColumnCount(); ++i)
		{
			colModel.getColumn(i).setPreferredWidth(
				AbstractApplication.GetApplicationStorage().getInt(
					COLUMN_WIDTH_KEY + i,
					colModel.getColumn(i).getPreferredWidth()));
		}
	}

	/**
	 * Save the component data
	 */
	public void saveSettings()
	{
		
		AbstractApplication.GetApplicationStorage().setBoolean(
			EXPANDED_COLLAPSED_TREE_KEY, treeExpanded);

		// save the comparator
		boolean ascending = comparator.isAscending();
		int criteria = comparator.getSortColumn();
		AbstractApplication.GetApplicationStorage().setInt(COMPARATOR_CRITERIA_KEY, criteria);
		AbstractApplication.GetApplicationStorage().setBoolean(COMPARATOR_ORDER_KEY, ascending);

		// save the column widths
		int numcols = inputModel.getColumnCount();
		TableColumnModel colModel = inputTable.getColumnModel();
		// Widths are stored per model column index, in the same keys restoreSettings reads.
		for (int i = 0; i < numcols; ++i)
		{
			AbstractApplication.GetApplicationStorage().setInt(
				COLUMN_WIDTH_KEY + i,
				colModel.getColumn(i).getPreferredWidth());
		}
	}

	/**
	 * Refreshes the data in the component.
	 */
	public void refresh()
	{
		startLoading();
	}

	/** 
	 * Refreshes the view on the event dispatch thread.
	 **/
	public void refreshTableAsync()
	{
		// After a cancel, closing is disabled, but the table is still rebuilt from whatever was
		// loaded.
		if (isDirty())
		{
			// loading was cancelled; disable closing
			ui.setCloseEnabled(false);
		}

		// rebuild the table
		if (!EventQueue.isDispatchThread())
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					refreshView();
				}
			});
		}
		else
		{
			refreshView();
		}
	}

	/**
	 * Updates the view and opens the selected project.
	 */
	public void refreshView()
	{
		updateView(true);
	}
	
	/**
	 * Updates the list of projects after changes in the model and opens
	 * the selected project if needed.
	 * 
	 * @param reopen if should open the selected project
	 */
	public void updateView(boolean reopen)
	{
		// updateUI runs first so the table takes up the rebuilt model before rows are expanded and
		// selected.
		inputTable.updateUI();

		// check the valid selected id
		if (selectedProjectId == - 1)
			selectedProjectId = getDefaultProjectId();

		// expand/collapse nodes according to setting
		if (!treeExpanded)
			inputTable.CollapseAllNodes();
		else
			inputTable.expandAllNodes();

		// scroll the selected project into view
		selectProject(selectedProjectId);

		// open the selected project
		if (reopen)
			openProject(selectedProjectId);
	}
	
	/**
	 * Scrolls to the selected row
	 */
	public void scrollToSelectedRow()
	{
		int row = inputTable.getSelectedRow();
		Rectangle rect = inputTable.getCellRect(row, 0, true);
		if (rect != null)
		{
			inputTable.scrollRectToVisible(rect);
			try
			{
				inputTable.setRowSelectionInterval(row, row);
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * Scrolls to the specified project, setting it as selected.
	 * @param projectId the ID of the project to be selected
	 */
	public void selectProject(int projectId)
	{
		// scroll the selected project into view
		this.selectedProjectId = projectId;
		try
		{
			int row = findRowOfProject(projectId);
			Rectangle rect = inputTable.getCellRect(row, 0, true);
			if (rect != null)
			{
				inputTable.scrollRectToVisible(rect);
				inputTable.setRowSelectionInterval(row, row);
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Gets the default project when a new database is loaded or when no
	 * project is selected.
	 * 
	 * First it tries to return the project selected in the UI.
	 * If there is none it returns the first project of the first
	 * non-empty category.
	 * @return the default project ID, -1 if not found
	 */
	public int getDefaultProjectId()
	{
		// The UI's selection takes priority. The first project of the first non-empty category is
		// used only when the UI has none.
		int projectId = ui.getSelectedProjectId();
		if (projectId == -1)
			projectId = findFirstProjectId();

		return projectId;
	}

	/**
	 * Starts loading the table data. Launches two threads, one for loading
	 * the projects and one for displaying the progress.
	 */
	public void startLoading()
	{
		// loading is set before either thread starts. The progress thread returns at once if it
		// sees loading as false.
		loading = true;
		cancelled = false;
		lastLoadedId = -1;

		// starts project loading thread
		(new ProjectLoadThread()).start();

		// starts loading progress thread
		new GroupThread()
		{
			@Override
			public void run()
			{
				// Progress reporting runs at minimum priority so it does not compete with the
				// loader thread.
				setPriority(Thread.MIN_PRIORITY);
				runLoadingProgress();
			}
		}.start();
	}

	/**
	 * Runs the loading progress by showing a progress dialog and monitoring
	 * the progress.
	 */
	private void runLoadingProgress()
	{
		if (!loading)
		{
			return;
		}

		int pos = 0;
		ProgressDialog loadProgressDialog = null;

		try
		{
			// The total comes from the indexed project ids, not from the categories. Projects that
			// are filtered out or fail to load keep the percentage below 100.
			int totalProjects = getLoadedProjectCount();
			// no projects to be loaded
			if (totalProjects <= 0)
			{
				// With nothing to load, no dialog is created and the flags are reset at once.
				loading = false;
				loadedCount = 0;
				return;
			}

			loadProgressDialog = createProgressDialog();

			long startTime = System.currentTimeMillis();
			boolean dialogDisplayed = false;
			while (loading)
			{
				long now = System.currentTimeMillis();

				// display the progress dialog only after a delay
				if (!dialogDisplayed && (now - startTime > DIALOG_DELAY_MS))
				{
					loadProgressDialog.setVisible(true);
					dialogDisplayed = true;
				}

				Thread.sleep(5);

				// Once the dialog is shown, startTime is reset after each update. The progress
				// then refreshes about once per UPDATE_INTERVAL_MS (1 s), while the 5 ms sleep
				// keeps the loop responsive to loading turning false.
				if (dialogDisplayed && (now - startTime > UPDATE_INTERVAL_MS))
				{
					startTime = System.currentTimeMillis();
					// Integer percentage of the projects loaded so far. Example: 30 of 120 gives
					// 25. totalProjects was checked to be positive above, so the division cannot
					// be by zero.
					pos = loadedCount * 100 / totalProjects;
					final int percent = pos;
					final String spercent = Integer.toString(pos);
					
					// lastLoadedId may still be -1 before the first project loads. A null name is
					// replaced by an empty string so the message can still be formatted.
					String proj = ui.getProjectName(lastLoadedId);
					if (proj == null) proj = "";
					final String msg = LocalizedStrings.format(resourceBundle,
							"project.info.loading", proj, spercent);

					// use a thread-safe way to update the progress monitor
					final ProgressDialog d = loadProgressDialog;
					// Only the values are computed on this thread. The dialog itself is changed on
					// the event dispatch thread.
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							updateProgress(d, percent, msg);
						}
					});
				}
			}

		}
		catch (Exception ex)
		{
			AbstractApplication.log(Level.INFO,
				"Error while display progress for project information loading ... " +
				ex.getMessage(), ex);
		}
		finally
		{
			// Whatever ends the loop, including an exception, the dialog is hidden and the loading
			// state is reset for the next run.
			if (loadProgressDialog != null && loadProgressDialog.isVisible())
			{
				loadProgressDialog.setVisible(false);
			}
			loading = false;
			loadedCount = 0;
		}
	}

	/**
	 * Updates progress dialog with new percent.
	 * 
	 * @param d the progress dialog to be updated
	 * @param percent the new progress percent
	 * @param msg the new progress message
	 */
	private void updateProgress(ProgressDialog d, final int percent,
			final String msg)
	{
		d.setProgress(percent);
		d.setMessage(msg);
	}
	
	
	/**
	 * Creates the progress dialog for loading the projects.
	 */
	private ProgressDialog createProgressDialog()
	{
		String title = LocalizedStrings.getString(resourceBundle,
				"project.info.loading.title");

		ProgressDialog loadProgressDialog = null;

		// create the dialog
		Window w = ui.getWindow();
		if (w instanceof Frame)
		{
			loadProgressDialog = new ProgressDialog((Frame) w, title, false,
					resourceBundle);
		}
		else
		{
			loadProgressDialog = new ProgressDialog((Dialog) w, title, false,
					resourceBundle);
		}
		loadProgressDialog.SetListener(this);

		// make sure message is empty while the dialog is invisible
		loadProgressDialog.setMessage("");
		loadProgressDialog.setNote("");

		cancelled = false;

		return loadProgressDialog;
	}

	private void initComparator()
	{
		comparator = new ProjectComparator();
		int numcols = inputModel.getColumnCount();

		boolean ascending = ui.getBooleanSetting(COMPARATOR_ORDER_KEY, true);
		// The stored sort column is bounds-checked below because the column count may differ from
		// when it was saved.
		int criteria = ui.getIntSetting(COMPARATOR_CRITERIA_KEY, COL_NAME);

		// if the criteria is invalid use name
		if ((criteria < 0) || (criteria >= numcols))
			criteria = COL_NAME;

		comparator.setSortColumn(criteria);
		comparator.setAscending(ascending);
	}

	private void sortProjects()
	{
		if (comparator == null)
		{
			initComparator();
		}

		// Projects are sorted inside each category only. The order of the categories is left as it
		// is.
		ArrayList categories = inputModel.getCategories();
		if ((categories == null) || (categories.size() <= 0))
			return;
		for (Iterator i = categories.iterator(); i.hasNext();)
		{
			ProjectTreeModel.CategoryNode node = (ProjectTreeModel.CategoryNode) i.next();

			ArrayList projects = node.getProjects();
			if (projects == null)
				continue;

			Collections.sort(projects, comparator);
		}

		// The sorted lists are set back so the model takes up the new order.
		inputModel.setCategories(categories);
	}

	/**
	 * Finds the row of a project, knowing the project ID.
	 * Side effects: expands JTree's nodes.
	 * @param projectId the ID of the project
	 * @return the row number
	 */
	private int findRowOfProject(int projectId)
	{
		JTree tree = inputTable.getTree();

		Object userObject = null;

		TreePath path;
		// The row count is read once, before any category is expanded. Rows that appear after
		// expandRow are not scanned, but the loop returns right after expanding.
		int rowInCats = tree.getRowCount();
		for (int i = 0; i < rowInCats; ++i)
		{
			path = tree.getPathForRow(i);
			userObject = path.getLastPathComponent();

			if (userObject == null)
				continue;

			if (userObject instanceof ProjectTreeModel.CategoryNode)
			{
				ProjectTreeModel.CategoryNode category =
					(ProjectTreeModel.CategoryNode) userObject;

				int rowInProjects = category.getProjects().size();
				for (int j = 0; j < rowInProjects; ++j)
				{
					// The project is searched for in the category's model list, not in the tree
					// rows. Matching works even while the category is collapsed.
					if (projectId == ((ProjectEntry) category.getProjects().get(j)).getProjectInformation().GetProjectId())
					{
						// we've found the right category; expand it
						tree.expandRow(i);
						// the project is the j-th row below its category row
						return i + j + 1;	
					}
				}
				// we didn't find our guy in this category; go to next i
			}
		}
		// -1 means the project is in no displayed category. Callers pass it on to getCellRect and
		// setRowSelectionInterval, and selectProject swallows the exception that follows.
		return -1;
	}

	/**
	 * Finds the first non-empty category and returns the ID of its first
	 * project.
	 * @return the project ID, -1 if no project was found
	 */
	private int findFirstProjectId()
	{
		ArrayList categories = inputModel.getCategories();
		if (categories == null || categories.size() == 0)
			return -1;

		int numCat = categories.size();
		for (int i = 0; i < numCat; ++i)
		{
			// find the first category that has projects
			ArrayList projects =
				ProjectCategory.SortProjects(((ProjectTreeModel.CategoryNode) categories.get(i)).getCategory(), true);
			if ((projects != null) && (projects.size() != 0))
			{
				// Returns -1 when there are no categories or every category is empty.
				return ((ProjectInformation) projects.get(0)).GetProjectId();
			}
		}
		return -1;
	}

	/**
	 * Finds the selected project id. If not found, it will return -1.
	 *	 
	 * @param aValues		The parameters container.
	 *
	 * @return The selected project id or -1 if not found.
	 */
	private int parseSelectedId(InputValues aValues)
	{
			if (aValues == null)
				return -1;

			Set keyset = aValues.getKeys();
			if (keyset == null)
				return -1;

			// only the first key is checked
			Iterator iter = keyset.iterator();
			if (iter.hasNext())
			{
				// Only the first key is read, and it must be a numeric string. Any other text
				// throws NumberFormatException to the caller.
				int aKey = Integer.parseInt((String) iter.next());

				// validate the id
				if (ui.isValidProjectId(aKey))
				{
					return aKey;
				}
			}

		return -1;
	}	
	
	/**
	 * Creates the menu to be shown on a right-click on a category row.
	 * @param category the category on which the right-click was made
	 * @return the popup menu
	 */
	protected JPopupMenu createCategoryPopupMenu(ProjectCategory category)
	{
		if (categoryPopupMenu == null)
		{
			categoryPopupMenu = new JPopupMenu();
			categoryPopupMenu.add(new NewCategoryAction());

			categoryPopupMenu.addSeparator();

			// rename category
			renameCategoryAction = new RenameCategoryAction();
			categoryPopupMenu.add(renameCategoryAction);

			// delete category
			deleteCategoryAction = new DeleteCategoryAction();
			categoryPopupMenu.add(deleteCategoryAction);
			
			// edit the category
			editCategoryAction = new EditCategoryAction();
			categoryPopupMenu.add(editCategoryAction);
			
			// add expand/collapse items
			categoryPopupMenu.addSeparator();
			categoryPopupMenu.add(new ExpandAllAction());
			categoryPopupMenu.add(new CollapseAllAction());
		}

		// The menu is shared across categories, so the enabled state is set again on every popup.
		boolean isDefaultCategory =
				category != null && category.GetId() == NO_CATEGORY_ID;
		
		// the actions on the default category are not enabled at all
		renameCategoryAction.setEnabled(!isDefaultCategory);
		deleteCategoryAction.setEnabled(!isDefaultCategory);
		editCategoryAction.setEnabled(!isDefaultCategory);
		
		return categoryPopupMenu;
	}

	/**
	 * Creates the popup menu to be shown on a right-click on a project row.
	 * Some menu items are disabled if the project has migration pending.
	 * @return the popup menu
	 */
	protected JPopupMenu createProjectPopupMenu()
	{
		if (projectPopupMenu == null)
		{
			projectPopupMenu = new JPopupMenu();
			
			projectPopupMenu.add(new NewCategoryAction());
			
			addCategoryMenu(projectPopupMenu);
	
			// edit the project description
			editDescriptionAction = new EditProjectDescriptionAction();
			projectPopupMenu.add(editDescriptionAction);
	
			projectPopupMenu.addSeparator();
	
			AbstractAction newAction = new NewProjectAction();
			newAction.putValue(AbstractAction.SMALL_ICON,
				new ImageIcon(ClassLoader.getSystemResource(
					"com/evdevel/ui/images/newprj16.png")));
			projectPopupMenu.add(newAction);
	
			projectPopupMenu.addSeparator();
			
			renameProjectAction = new RenameProjectAction();
			ImageIcon renameIcon = new ImageIcon(
				ClassLoader.getSystemResource("com/evdevel/ui/images/rename.png"));
			renameProjectAction.putValue(Action.SMALL_ICON, renameIcon);
			projectPopupMenu.add(renameProjectAction);
	
			// delete
			deleteProjectAction = new DeleteProjectAction();
			ImageIcon deleteIcon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/delete16.png"));
			deleteProjectAction.putValue(Action.SMALL_ICON, deleteIcon);
			projectPopupMenu.add(deleteProjectAction);
			
			projectPopupMenu.addSeparator();
			
			// backup
			backupAction = new BackupProjectAction();
			projectPopupMenu.add(backupAction);
			
			// export
			exportAction = new ExportToCSVAction();
			projectPopupMenu.add(exportAction);
			
			projectPopupMenu.addSeparator();
			
			// add expand/collapse items
			projectPopupMenu.add(new ExpandAllAction());
			projectPopupMenu.add(new CollapseAllAction());
		}
		else
		{
			// The menu is built once. Later calls only refill the category submenu for the
			// now-selected project.
			addCategoryMenu(projectPopupMenu);
		}
		
		// use the current project to compute actions availability
		ProjectInformation prjInfo = null;
		// The selected project's information decides which actions are enabled. If it cannot be
		// fetched, no menu is shown.
		try
		{
			prjInfo = projectSource.getProjectInformation(selectedProjectId, 0);
		}
		catch (ConfigurationException ex)
		{
			projectSource.getUI().reportError(ex, 
				"Failed getting project information for project ID: "
				+ selectedProjectId
				+ ": ");
			return null;
		}

		// some actions on the project are not enabled if the
		// project has pending migration
		setProjectActionsEnabled(prjInfo == null ?
				true : !prjInfo.HasDBVersionChanged());

		return projectPopupMenu;
	}

	/**
	 * Creates the category menu to be added on the projects' popup menu.
	 * @param popupMenu
	 */
	protected void addCategoryMenu(JPopupMenu popupMenu)
	{
		if (categoryMenu == null)
		{
			categoryMenu = new JMenu(
				LocalizedStrings.getString(resourceBundle,
						"select.project.category"));
			AbstractUserInterface.applyMenuMargin(categoryMenu);
			
			// no icon on the category menu
			categoryMenu.setIcon(null);
	
			popupMenu.add(categoryMenu);
		}
		else
		{
			// The submenu is emptied and filled again on each popup, because the destination list
			// depends on the selected project's category.
			categoryMenu.removeAll();
		}

		Vector categories = ui.getSortedCategories(false);

		ProjectCategory origCategory = ui.getCategory(selectedProjectId);
		for (int i=0; i < categories.size(); ++i)
		{
			ProjectCategory parentCategory = (ProjectCategory)categories.get(i);
			// do not show the actual category as destination category,
			// except for the default category
			if ((origCategory == null) ||
					(parentCategory.GetId() != origCategory.GetId() ||
					origCategory.GetId() == NO_CATEGORY_ID))
			{	
				// add new items
				categoryMenu.add(new SelectDestinationCategoryAction( 
						selectedProjectId, parentCategory.GetId()));
			}
		}
	}
	
	/**
	 * Sets the enabled property of the actions applied on a project.
	 * @param enabled
	 */
	private void setProjectActionsEnabled(boolean enabled)
	{
		backupAction.setEnabled(enabled);
		editDescriptionAction.setEnabled(enabled);
		categoryMenu.setEnabled(enabled);
	}
	
	/**
	 * Checks whether a category was selected.
	 * @return true if the current selection is a category, false otherwise
	 */
	private boolean isCategorySelected()
	{
		int row = inputTable.getSelectedRow();
		
		TreePath path = inputTable.getTree().getPathForRow(row);
		if (path == null)
		{
			// empty table?
			return false;
		}
		Object o = path.getLastPathComponent();
		if (o instanceof ProjectTreeModel.CategoryNode)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Gets the ID of the project at the given row in the displayed table.
	 * If the row is matched with a category, returns the ID of the
	 * first project in that category. If no project could be found,
	 * the result is null.
	 * @param row
	 * @return the id of the project displayed at the given row, or
	 * 	if the row is matched with a category, returns the ID of the
	 * 	first project in that category, if any
	 */
	private Integer getProjectIdAtRow(int row)
	{
		TreePath path = inputTable.getTree().getPathForRow(row);
		if (path == null)
			return null;		
		Object lastPathComp = path.getLastPathComponent();
		
		if (lastPathComp instanceof ProjectTreeModel.CategoryNode)
		{
			// return the first project of the category
			ProjectTreeModel.CategoryNode categoryNode =
					(ProjectTreeModel.CategoryNode)lastPathComp;
			ArrayList projectEntries = categoryNode.getProjects();
			if (projectEntries == null || projectEntries.size() == 0)
			{
				return null;
			}
			ProjectInformation prjInformation =
				((ProjectEntry) projectEntries.get(0)).getProjectInformation();
			return prjInformation.GetProjectId();
		}
		else if (lastPathComp instanceof ProjectEntry)
		{
			// it's a project entry; return the ID
			ProjectEntry projectEntry = (ProjectEntry)lastPathComp;
			return projectEntry.getProjectInformation().GetProjectId();
		}
		return null;
	}
	
	/**
	 * Opens the given project as the selected project.
	 * @param prjId the project to open
	 */
	private void openProject(Integer prjId)
	{
		// A null id, as from an empty category or a blank row, opens nothing.
		if (prjId == null) return;

		String prjUrl = ui.getProjectName(prjId);
		// set the title of the window containing the ui with the project name
		Window owns = ui.getWindow();
		if (owns instanceof JDialog)
		{
			((JDialog)owns).setTitle(buildTitle(prjUrl));
		}
		else if (owns instanceof JFrame)
		{
			((JFrame)owns).setTitle(buildTitle(prjUrl));
		}
		
		InputValues values = new InputValues();
		
		//create the values' list
		values.getOrCreateList(prjId.toString(), false);
		
		// loadInput parses the id back and validates it against the UI before setInput is called.
		loadInput(values);

		setInput(values);
	}
	
	/**
	 * Builds the title of the manage projects window, containing the name
	 * of the selected project.
	 * 
	 * @param projectUrl the project name to be put in the title, or null
	 * @return the title of the manage projects window
	 */
	protected String buildTitle(String projectUrl)
	{
		// A missing name leaves the plain window title without the separator.
		if (projectUrl == null) return ProjectManagerUI.manageProjectsTitle;
		
		return ProjectManagerUI.manageProjectsTitle
				+ " - " + projectUrl;
	}
	
	private void openProjectAtRow(int row)
	{
		openProject(getProjectIdAtRow(row));
	}
	
	/**
	 * Opens the newly selected project when the tree selection changes.
	 * @param e the event to be handled
	 */
	private void onTreeSelectionChanged(TreeSelectionEvent e)
	{
		// Once stopLoading has set modelLoaded, selection changes no longer open projects.
		if (modelLoaded)
			return;
		// test if a new path was added, the only situation in which we
		// have to open a new project
		TreePath [] paths = e.getPaths();
		boolean hasAddedPaths = false;
		// Only an added path means a new selection. Events that only deselect are ignored.
		for (int i = 0; i < paths.length; ++i)
		{
			if (e.isAddedPath(i))
			{
				hasAddedPaths = true;
				break;
			}
		}
		if (!hasAddedPaths) return;
		
		Integer prjId = getProjectIdAtRow(inputTable.getSelectedRow());
		
		// on a category selection we just leave the previous
		// open/selected project
		if (isCategorySelected())
		{
			return;
		}
		
		// Reselecting the project that is already open does nothing, which avoids a second load.
		if (prjId == null ||
				prjId.intValue() == selectedProjectId)
		{
			return;
		}
		openProject(prjId);
	}
	
	/**
	 * Gets the number of indexed projects.
	 * 
	 * @return the number of indexed projects
	 */
	private int getLoadedProjectCount()
	{
		Collection indexedProjects = ui.getProjectIds();
		
		int total =  0;
		if (indexedProjects != null)
		{
			total = indexedProjects.size();
		}
		return total;
	}
	
	/**
	 * Opens the project at the selected row in the project manager UI.
	 */
	private void openSelectedProject()
	{
		Integer prjId = getProjectIdAtRow(inputTable.getSelectedRow());
		
		// test if the project is valid
		if (prjId == null || !ui.isValidProjectId(prjId))
			return;
		
		selectedProjectId = prjId;
		
		ui.openProject(selectedProjectId);
	}	
	
	
	/**
	 * Loads the project information for all the projects from the database.
	 * 
	 * @throws ConfigurationException
	 *             if an exception occurs while querying the database
	 */
	private synchronized void loadProjects()
			throws ConfigurationException
	{
		// The whole load holds this component's monitor, so two refreshes cannot interleave their
		// category and project lists.
		loading = true;
		loadedCount = 0;
		lastLoadedId = -1;

		ArrayList categories = ui.getCategoryKeys();

		//load the projects from the categories and the remaining
		//indexed projects into the default category
		ArrayList projects = new ArrayList();
		
		// Create helper set to hold all indexed projects
		Set projectsNotInCategories = new HashSet();
		Collection idProjects = ui.getProjectIds();
		if (idProjects != null)
		{
			projectsNotInCategories.addAll(idProjects);
		}
		
		// With no categories, only the default-category pass below loads projects.
		if ((categories == null) || (categories.size() == 0))
		{
			categories = new ArrayList();
		}
		
		// enumerate all projects from project categories
		boolean firstCategory = true;
		for (int i = 0; i < categories.size(); ++i)
		{
			// isDirty() is true once save() has cancelled loading. Each stage checks it, so a
			// cancel stops the work before the next stage.
			if (isDirty())
			{
				return;
			}

			int categoryKey = ((Integer) categories.get(i)).intValue();
			ProjectCategory category =
				ui.getCategoryById(firstCategory, categoryKey);
			if (category == null) { continue; }	
			
			if (firstCategory)
			{
				firstCategory = false;
			}

			// get the projects from the categories
			Collection crtProjects = category.GetProjects();
			if ((crtProjects != null) && (crtProjects.size() != 0))
			{
				// load (from DB) project information
				// iterate over a copy of the collection to prevent
				// ConcurrentModificationException
				ArrayList healthyProjects = new ArrayList(crtProjects);
				for (Iterator j = healthyProjects.iterator(); j.hasNext();)
				{
					ProjectInformation prjInformation =
							(ProjectInformation) j.next();
						
						ProjectInformation pi = null;
						try
						{
							//filtering available projects
							int projID=prjInformation.GetProjectId();
							// Projects disabled in application storage are skipped. They are not
							// counted and stay in projectsNotInCategories, so the default-category
							// pass below can fetch them again.
							if (AbstractApplication.GetApplicationStorage().isProjectEnabled(prjInformation.GetProjectName())==false) continue;
							pi = projectSource.getProjectInformation(projID, 0);
						}
						catch (ConfigurationException ce)
						{
							/*if the project cannot be loaded with status 4, loading is cancelled*/
							if (ce.GetStatus()==4) 
							{
								AbstractApplication.log(Level.INFO, "Project cannot be loaded",ce);
								cancelled=true;
								ui.markProjectsUnavailable();
								return;
							}
							else
							{						
								// notify user about failure
								SwingUtilities.invokeLater(new Runnable()
								{
									@Override
									public void run() {
										JOptionPane.showMessageDialog(
												ui.getWindow(), "Project cannot be loaded. " + ce.getMessage(), 
												LocalizedStrings.getString(resourceBundle, "warning"),
												JOptionPane.WARNING_MESSAGE);
									}
								});
								AbstractApplication.log(Level.INFO, "Project cannot be loaded",ce);
								projectsNotInCategories.remove(prjInformation.GetProjectId());
								continue;
							}
						}
					
						if (pi != null)
						{
							++loadedCount;
							lastLoadedId = pi.GetProjectId();
							// add the project to its category
							pi.SetProjectCategory(category);
							projects.add(pi);
							// Removing the id here keeps a categorized project from also showing
							// up in the default category.
							projectsNotInCategories.remove(pi.GetProjectId());					
					}
				}
			}
			else
			{
				// empty category
				ProjectInformation pi = new ProjectInformation();
				projects.add(pi);
				pi.SetProjectCategory(category);
			}
		}
		
		//add the rest of indexed projects to the default category
		for (Iterator k = projectsNotInCategories.iterator(); k.hasNext();)
		{
			if (isDirty())
			{
				return;
			}
			Integer prjIdInCategory = (Integer) k.next();
			ProjectInformation pi = null;
			try
			{
				pi = projectSource.getProjectInformation(prjIdInCategory, 0);
			}
			catch (ConfigurationException ce)
			{
				// notify user about failure
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run() {
						JOptionPane.showMessageDialog(
								ui.getWindow(), "Project cannot be loaded. " + ce.getMessage(), 
								LocalizedStrings.getString(resourceBundle, "warning"),
								JOptionPane.WARNING_MESSAGE);
					}
				});
				AbstractApplication.log(Level.WARNING, "Project "  + prjIdInCategory +" cannot be loaded",ce);
				continue;
			}
			if (pi != null)
			{
				//filtering available projects
					if (AbstractApplication.GetApplicationStorage().isProjectEnabled(pi.GetProjectName())==false) continue;
				++loadedCount;
				lastLoadedId = prjIdInCategory;
				// project not in any category; add it to default category
				ProjectCategory.kDefaultCategory.AddProject(pi);
				pi.SetProjectCategory(ProjectCategory.kDefaultCategory);
				projects.add(pi);
			}
		}
		
		if (isDirty())
		{
			return;
		}
		
		// save the updated projects
		ArrayList projectsToUpdate = null;
		Iterator it = projects.iterator();
		while (it.hasNext())
		{
			ProjectInformation pi = (ProjectInformation)it.next();
			// Only projects flagged as updated are saved back, in one call. No save happens when
			// none changed.
			if (pi.IsUpdated())
			{
				if (projectsToUpdate == null)
				{
					projectsToUpdate = new ArrayList();
				}
				projectsToUpdate.add(pi);
			}
		}
		
		if (isDirty())
		{
			return;
		}
		
		if (projectsToUpdate != null)
		{
			ui.saveProjectList(projectsToUpdate);
		}
		
		if (isDirty())
		{
			return;
		}
		buildTableModel(projects);
		
		if (isDirty())
		{
			return;
		}
		sortProjects();
		
		// loading is cleared only on full success. Early returns leave it set, and the progress
		// thread's finally block resets it.
		loading = false;
	}

	/**
	 * Builds the table model according to the gathered project information.
	 * 
	 * @param projects the projects to be set in the table model
	 */
	public void buildTableModel(ArrayList projects)
	{
		if (projects == null)
		{
			// A null project list clears the model's categories.
			inputModel.updateCategories((ArrayList) null);
			return;
		}
	
		// the categories to be set in the table model
		ArrayList nodes = new ArrayList(); 
	
		// build all project nodes and assign them to their owner category
		HashMap projectsByCategory = new HashMap();
		
		// holds the default category
		ProjectCategory defautCategory = null;
		
		//get the projects list from the ui
		ArrayList enabledPrjs=ui.getProjectsList();
		// Without the UI's project list the method returns without touching the model or the
		// totals.
		if (enabledPrjs == null) 
			return;

		for (Iterator itProject = projects.iterator(); itProject.hasNext();)
		{
			ProjectInformation pi = (ProjectInformation) itProject.next();
				// get the category from the project;
				// an empty category is just an empty project
			ProjectCategory projectCat = pi.GetProjectCategory();

			//holds the default category to be placed last
			if (projectCat.GetId() == NO_CATEGORY_ID)
				defautCategory = projectCat;	
				
			// get the list of projects from the category
			Object list_oo = projectsByCategory.get(projectCat);
			ArrayList list = null;
			if (list_oo == null)
			{
				// create a new entry in the map
				// for the current category (with the current project)
				list = new ArrayList();
				// Only a new list skips a placeholder with id -1, which is how an empty category
				// gets an empty list. A later entry for the same category is always added.
				if (pi.GetProjectId() != -1)
				{
					// The second argument tells whether the project's name is in the UI's project
					// list. The node renderer shows that flag as the updating suffix.
					list.add(new ProjectEntry(pi,enabledPrjs.contains(pi.GetProjectName())));
				}
				projectsByCategory.put(projectCat, list);
			}
			else
			{
				// add to the existing list
				list = (ArrayList) list_oo;
				// add the project to the list
				list.add(new ProjectEntry(pi,enabledPrjs.contains(pi.GetProjectName())));
			}	
		}
	
		// first get the categories, so that we can sort them
		ArrayList categoryKeys = new ArrayList(projectsByCategory.keySet());
	
		// sort the categories
		Collections.sort(categoryKeys, ProjectCategory.kProjectCategoryComparator);
		//the default category is always placed last
		if (defautCategory != null)
		{
			categoryKeys.remove(defautCategory);
			categoryKeys.add(defautCategory);
		}
		
		long projectsSize = 0;
	
		// now create the category nodes
		for (int j = 0; j < categoryKeys.size(); ++j)
		{
			ProjectCategory category =
				(ProjectCategory) categoryKeys.get(j);
			// Counts and sizes are recomputed before they are read here and by the renderers.
			category.ComputeProjectsCount();
			category.ComputeProjectsSize();
	
			ProjectTreeModel.CategoryNode node =
				new ProjectTreeModel.CategoryNode(
						category,
						(ArrayList) projectsByCategory.get(category));
			nodes.add(node);

			projectsSize += category.GetProjectsSize();
		}
		
		String sizeStr = ReportHtmlHelper.formatSizeMb(projectsSize) 
				+ " " + DefaultInputTableCellRenderer.kMBSize;
		// The row total shown is the count of indexed project ids, not the number of entries
		// placed in the table.
		int crtRowsCount = getLoadedProjectCount();
		totals.SetValues(crtRowsCount, sizeStr);
		inputModel.updateCategories(nodes);
	}
	
	/**
	 * Returns the selected project as available in project source.
	 * 
	 * @return the selected project
	 */
	protected ProjectInformation getSelectedProjectInfo()
	{
		ProjectInformation prjInfo = null;
		try
		{
			prjInfo = projectSource.getProjectInformation(
				selectedProjectId, 0);
		}
		catch (ConfigurationException ex)
		{
			projectSource.getUI().reportError(ex, 
				"Failed getting project information for project ID: "
				+ selectedProjectId
				+ ": ");
			return null;
		}
		return prjInfo;
	}

	
	/**
	 * Gets the value of a column for a project.
	 * 
	 * @param column the column index
	 * @param info the project information
	 * @return the value
	 */
	private static String getCellValue(int column, ProjectInformation info)
	{
		// Returns null for a missing project or for column -1. The CSV export then prints the text
		// "null" for that cell.
		if ((info == null) || (column == -1))
		{
			return null;
		}
        // Each case must stay in step with the COL_ constants and with kDefaultItemsOrder in
        // ExportToCSVAction. Dates and sizes of -2 fall back to the same localized texts that the
        // table renderer uses.
        switch(column)
        {
			case COL_NAME:
				return info.GetProjectName();
			case COL_CATEGORY:
				return info.GetProjectCategory().GetName();
			case COL_CREATED:
			{
				JulianDay jDay = info.GetCreationDate();
				if ((jDay == null) || (jDay.GetJulianDay() == -2))
				{
					return DefaultInputTableCellRenderer.kUnknownValue;
				}
				else
				{
					return formatDate(jDay);
				}
			}
			case COL_BACKUP:
			{
				JulianDay jDay = info.GetLastBackupDate();
				if ((jDay == null) || (jDay.GetJulianDay() == -2))
				{
					return DefaultInputTableCellRenderer.kNeverBackuped;
				}
				else
				{
					return formatDate(jDay);
				}
			}
			case COL_UPDATED:
			{
				JulianDay jDay = info.GetLastUpdateDate();
				if ((jDay == null) || (jDay.GetJulianDay() == -2))
				{
					return DefaultInputTableCellRenderer.kNeverUpdated;
				}
				else
				{
					return formatDate(jDay);
				}
			}
			case COL_SIZE:
			{
				Long sizeValue = info.GetSize();
				// The -2 check is done on intValue(), so only the low 32 bits of the size are
				// compared.
				if ((sizeValue == null) || (sizeValue.intValue() == -2))
				{
					return DefaultInputTableCellRenderer.kUnknownValue;
				}
				else
				{
					return ReportHtmlHelper.formatSizeMb(sizeValue) 
							+ " " + DefaultInputTableCellRenderer.kMBSize;
				}
			}
        }
		return null;
	}
	
	/**
	 * Formats a date.
	 * 
	 * @param jDay the date
	 * @return the formatted date
	 */
	protected static String formatDate(JulianDay jDay)
	{
		return AbstractApplication.GetDateFormatter().formatJulianDay(jDay);
	}
	
	public int getUiProjectCount()
	{
		if (ui != null)
		{
			return ui.getScrollBarWidth();
		}
		else
		{
			return 0;
		}
	}
	
	public boolean isSelectable()
	{
		return true;
	}
	
	@Override
	public AbstractResultSet getResultSet()
	{
		return null;
	}
	
	@Override
	public JulianDay getEndDay()
	{
		return null;
	}
	
	@Override
	public JulianDay getStartDay()
	{
		return null;
	}
	
	@Override
	public int getDateRangeMode()
	{
		return 0;
	}

	@Override
	public String getLogName()
	{
		return null;
	}
	
	@Override
	public String getQuery()
	{
		return null;
	}
	
	@Override
	public int getQueryTarget()
	{
		return 0;
	}

	@Override
	public void showResults()
	{		
	}
	
	@Override
	public void beforeQuery()
	{		
	}
	
	/**
	 * @return true if loading was cancelled, false otherwise
	 */
	public boolean isDirty()
	{
		return cancelled;
	}
	
	/**
	 * Cancels the project loading.
	 */
	public void save()
	{
		// cancel loading
		loading = false;
		cancelled = true;
	}
	
	/**
	 * A item dedicated for select the category where we can move one or more projects.
	 */
	protected class SelectDestinationCategoryAction extends AbstractAction
	{
		private int mSelectedDestinationCategory;
		private int mSelectedPrjId;

		
		/**
		 * @param selectedProjectId
		 * @param destinationCategory
		 */
		public SelectDestinationCategoryAction( int selectedProjectId, int destinationCategory)
		{
			mSelectedPrjId = selectedProjectId;
			mSelectedDestinationCategory = destinationCategory;
			
			ProjectCategory selectedCategory = ui.getCategoryById(true,mSelectedDestinationCategory);
			
			// The destination category is looked up once, when the menu is built. Its name and
			// description at that moment become the item's label and tooltip.
			this.putValue(Action.NAME, selectedCategory.GetName());
			this.putValue(Action.SHORT_DESCRIPTION, selectedCategory.GetDescription());
		}

		/**
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e)
		{
			ui.moveProjectToCategory(mSelectedPrjId, mSelectedDestinationCategory);
		}		
	}

	/**
	 * Simply exports the info from the projects table onto the CSV file.
	 */
	protected class ExportToCSVAction extends ExportSelectedItemsToCSVAction
	{
		public ExportToCSVAction()
		{
			super(ui.getWindow());
		}

		/**
		 * @see com.evdevel.util.ExportSelectedItemsToCSVAction#InitInputElems()
		 */
		@Override
		public void InitInputElems()
		{
			// The export uses the COL_ constants as indexes into kItemsNames. The categories key
			// sits at index 1, so COL_CATEGORY and later indexes read the entry one place earlier.
			kItemsNames = new String[] {           	
											ProjectTreeModel.COLUMN_NAMES[COL_NAME],
											CATEGORIES_COLUMN_KEY,
											ProjectTreeModel.COLUMN_NAMES[COL_CATEGORY],
											ProjectTreeModel.COLUMN_NAMES[COL_CREATED],
											ProjectTreeModel.COLUMN_NAMES[COL_BACKUP],
											ProjectTreeModel.COLUMN_NAMES[COL_UPDATED]			
	            						 	};
			//the order must match the getCellValue(int, ProjectInformation) columns
			kDefaultItemsOrder = new int[] {
					COL_NAME, COL_CATEGORY, COL_CREATED, COL_BACKUP, COL_UPDATED, COL_SIZE
			};

			//All items selected by default
			kDefaultItemsSelection = new boolean[]{
							true,
							true,
							true,
							true,
							true,
							true
			};
			
			kItems = "ProjectManager.Items";
			kItemsSelected = "ProjectManager.ItemsSelected";
			kLastExportPath = "ProjectManager.ExportCSV.Path";
			// Item 0, the project name, cannot be deselected in the export choice.
			mDefaultItemCannotDeselect = 0;
		}

		/*
		 * @see com.evdevel.util.ExportSelectedItemsToCSVAction#AddItems(java.io.PrintWriter, int[], boolean[])
		 */
		@Override
		public void AddItems(PrintWriter pw, int[] itemsOrder,
				boolean[] itemsSelection)
		{
			if(pw == null)
			{
				return;
			}
			
			// The export walks a copy of the category list, so a model update during export does
			// not break the iteration.
			ArrayList allCategories = 
				new ArrayList(inputModel.getCategories());
			for (Iterator itCategories = allCategories.iterator(); itCategories.hasNext();)
			{
				ProjectTreeModel.CategoryNode categoryNode
					= (ProjectTreeModel.CategoryNode)itCategories.next();
				ArrayList projectsPerCategory = categoryNode.getProjects();
				for (Iterator itProjects = projectsPerCategory.iterator(); itProjects.hasNext();)
				{
					ProjectEntry curEntry = (ProjectEntry)itProjects.next();
					ProjectInformation curPrjInfo = curEntry.getProjectInformation();
					for (int i = 0; i < itemsOrder.length; i++)
					{
						int gridPos = itemsOrder[i];
						// Every selected field is followed by a comma, including the last one.
						// Values holding a comma, quote or line break are quoted.
						if(itemsSelection[gridPos] == true)
						{
							String text = String.valueOf(getCellValue(gridPos, curPrjInfo));
							if (text.indexOf(',') != -1 || text.indexOf('"') != -1 || text.indexOf('\n') != -1 || text.indexOf('\r') != -1)
							{
								text = "\"" + text.replace("\"", "\"\"") + "\"";
							}
							pw.print(text + ",");
						}
					}
					pw.println();					
				}
			}
		}

		/*
		 * @see com.evdevel.util.ExportSelectedItemsToCSVAction#GetItemName(int)
		 */
		@Override
		public String GetItemName(int index)
		{
			switch(index)
			{
				case -1:
					return null;

				case COL_NAME:
					return LocalizedStrings.getString(resourceBundle, kItemsNames[COL_NAME]);
				case COL_CATEGORY:
					return LocalizedStrings.getString(resourceBundle, kItemsNames[COL_CATEGORY]);
				case COL_CREATED:
					return LocalizedStrings.getString(resourceBundle, kItemsNames[COL_CREATED]);
				case COL_BACKUP:
					return LocalizedStrings.getString(resourceBundle, kItemsNames[COL_BACKUP]);
				case COL_UPDATED:
					return LocalizedStrings.getString(resourceBundle, kItemsNames[COL_UPDATED]);
				case COL_SIZE:
					return LocalizedStrings.getString(resourceBundle, kItemsNames[COL_SIZE]);
			}
			return null;
		}

	}

	/**
	 *	Backs up the current project.
	 */
	protected class BackupProjectAction extends AbstractAction
	{
		public BackupProjectAction()
		{
			URL image = ClassLoader.getSystemResource(
				"com/evdevel/ui/images/backup16.png");
			this.putValue(Action.SMALL_ICON, new ImageIcon(image));

			image = ClassLoader.getSystemResource(
					"com/evdevel/ui/images/backup16.png");
			this.putValue("TINY_ICON", new ImageIcon(image));

			this.putValue(Action.NAME, LocalizedStrings.getString(
				resourceBundle, "backup.title") + "...");
			this.putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.getString(
				resourceBundle, "backup.tooltip"));
		}

		public void actionPerformed(ActionEvent e)
		{
			ProjectInformation prjInfo = getSelectedProjectInfo();
			
			if(prjInfo != null)
			{
				ui.backupProject(prjInfo);
			}
		}		
	}

	/**
	 *	Deletes the selected project.
	 */
	protected class DeleteProjectAction extends AbstractAction
	{
		public DeleteProjectAction()
		{
			this.putValue(Action.NAME, LocalizedStrings.getString(
				resourceBundle, "delprj.button"));
			this.putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.getString(
				resourceBundle, "delprj.tooltip"));
		}

		public void actionPerformed(ActionEvent e)
		{
			ui.deleteProject(selectedProjectId);
		}		
	}

	/**
	 *	Allows editing of the current project's description.
	 */
	protected class EditProjectDescriptionAction extends AbstractAction
	{
		public EditProjectDescriptionAction()
		{
			this.putValue(Action.NAME, LocalizedStrings.getString(
				resourceBundle, "edit.category.description"));
		}

		public void actionPerformed(ActionEvent e)
		{
			ui.editProjectDescription(selectedProjectId);
		}
	}

	/**
	 *	Renames the selected project.
	 */
	protected class RenameProjectAction extends AbstractAction
	{
    		public RenameProjectAction()
    		{
    			this.putValue(Action.NAME, LocalizedStrings.getString(
    				resourceBundle, "rename.project"));
    			this.putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.getString(
    				resourceBundle, "rename.project"));
    		}
    
    		public void actionPerformed(ActionEvent e)
    		{
    			ui.renameProject(selectedProjectId);
    		}
    	}

	/**
	 * Creates a new project.
	 */
	protected class NewProjectAction extends AbstractAction
	{
		public NewProjectAction()
		{
			this.putValue(Action.NAME, LocalizedStrings.getString(
				resourceBundle, "new.project") + "...");
			this.putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.getString(
				resourceBundle, "newprj.tooltip"));
		}

		public void actionPerformed(ActionEvent e)
		{
			ui.createProject();
		}
	}
	
	/**
	 *	Edits the selected category.
	 */
	protected class EditCategoryAction extends AbstractAction
	{
		public EditCategoryAction()
		{
			this.putValue(Action.NAME, LocalizedStrings.getString(
				resourceBundle, "edit.category"));
		}

		public void actionPerformed(ActionEvent e)
		{
			TreePath path = inputTable.getTree().getSelectionPath();
			if(path != null)
			{
				Object lastPathComp = path.getLastPathComponent();
				if((lastPathComp instanceof ProjectTreeModel.CategoryNode))
				{
					ProjectCategory projectCategory = 
							((ProjectTreeModel.CategoryNode)lastPathComp).getCategory();
					//Don't edit the default category
					if(projectCategory.GetId() != NO_CATEGORY_ID)
					{
						ui.editCategoryProjects(projectCategory);
					}					
				}
				else
				{
					// A non-category selection opens the editor with no category.
					ui.editCategoryProjects(null);
				}
			}
		}

	}


	/**
	 *	Renames a category. The default category is not renamed.
	 */
	protected class RenameCategoryAction extends AbstractAction
	{
		public RenameCategoryAction()
		{
			this.putValue(Action.NAME, LocalizedStrings.getString(
				resourceBundle, "rename.project.category"));
		}

		public void actionPerformed(ActionEvent e)
		{
			TreePath path = inputTable.getTree().getSelectionPath();
			if(path == null)
			{
				return;
			}
			Object lastPathComp = path.getLastPathComponent();
			if((lastPathComp instanceof ProjectTreeModel.CategoryNode))
			{
				ProjectCategory projectCategory = 
						((ProjectTreeModel.CategoryNode)lastPathComp).getCategory();
				//Don't rename the default category
				if(projectCategory.GetId() != NO_CATEGORY_ID)
				{
					//Rename the selected category
					ui.renameCategory(projectCategory);
				}
			}
		}
	}

	/**
	 *	Deletes a category. The default category is not deleted.
	 */
	protected class DeleteCategoryAction extends AbstractAction
	{
		public DeleteCategoryAction()
		{
			this.putValue(Action.NAME, LocalizedStrings.getString(
				resourceBundle, "delete.project.category"));
		}

		public void actionPerformed(ActionEvent e)
		{
			TreePath path = inputTable.getTree().getSelectionPath();
			if(path == null)
			{
				return;
			}
			Object lastPathComp = path.getLastPathComponent();
			if((lastPathComp instanceof ProjectTreeModel.CategoryNode))
			{
				ProjectCategory projectCategory = 
						((ProjectTreeModel.CategoryNode)lastPathComp).getCategory();
				//Don't delete the default category
				if(projectCategory.GetId() != NO_CATEGORY_ID)
				{
					ui.deleteCategory(projectCategory);
				}
			}
		}
	}

	/**
	 *	Creates a new category.
	 */
	protected class NewCategoryAction extends AbstractAction
	{
		public NewCategoryAction()
		{
			this.putValue(Action.NAME, LocalizedStrings.getString(
				resourceBundle, "new.category"));
		}

		public void actionPerformed(ActionEvent e)
		{
			ui.createCategory();
		}
	}

	/**
	 * Mouse listener that shows the right-click popup menu. 
	 * 
	 * The project popup menu is shown for a project row, the category
	 * popup menu for a category row.
	 * 
	 * When the right-click is in another row than the current selected row
	 * and the new selected row is not a category, this listener opens the
	 * new selected project, not just shows the popup menu.
	 */
	protected class PopupTriggerListener extends PopupTriggerAdapter
	{
		/**
		 * @see com.evdevel.ui.util.PopupTriggerAdapter#onPopupTrigger(java.awt.event.MouseEvent)
		 */
		@Override
		public void onPopupTrigger(MouseEvent e)
		{
			// Only real popup-trigger events show a menu. Which mouse event that is depends on the
			// platform.
			if (!e.isPopupTrigger()) return;

			JTree tree = inputTable.getTree();
			TreePath path = tree.getPathForLocation(e.getPoint().x,
					e.getPoint().y);
			if (path != null)
			{
				// set the tree selection
				tree.setSelectionPath(path);
			}
			
			// save the row of the current selected project
			int oldRow = findRowOfProject(selectedProjectId);			
			
			// change the table selection
			int row = inputTable.rowAtPoint(e.getPoint());
			inputTable.changeSelection(row, 0, false, false);
			
			int newRow = inputTable.getSelectedRow();
			// if the row changed and it's a project row, open the selected
			// project, not only show the popup menu
			if (oldRow != newRow && !isCategorySelected())
			{
				openProjectAtRow(newRow);
			}

			path = tree.getSelectionPath();
			
			JPopupMenu popupMenu = null;
			if (path != null)
			{
				Object extraPathData = path.getLastPathComponent();
				
				if (extraPathData instanceof ProjectEntry)
				{
					// create the popup menu for the selected project
					popupMenu = createProjectPopupMenu();
				}
				else
				{
					ProjectCategory category =
						((ProjectTreeModel.CategoryNode) extraPathData).getCategory();
					
					popupMenu = createCategoryPopupMenu(category);
				}
			}

			if (popupMenu != null)
			{
				popupMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}

	/**
	 * The default renderer
	 */
	protected static class DefaultInputTreeNodeRenderer extends
		DefaultTreeCellRenderer
	{
		// the label
		private JLabel mLabel;

		/**
		 * These suffixes are localized once per renderer instance.
		 */
		private final String kNotMigratedStr =
			" (" + LocalizedStrings.getString(resourceBundle, "not.migrated") + ")";

		private final String kIsUpdatingStr =
				"   (" + LocalizedStrings.getString(resourceBundle, "is.updating") + "... )";
		
		private static final String kProjectsCount = "projects.count";	
		
		private JTable mTable;
		/**
		 * Creates a new renderer.
		 **/
		public DefaultInputTreeNodeRenderer()
		{
			super();

			// create the label
			mLabel = new JLabel();
			mLabel.setIcon(null);
		}

		public void SetTable(JTable table)
		{
			mTable = table;
		}
		
		/**
		 * @see javax.swing.tree.DefaultTreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree, java.lang.Object, boolean, boolean, boolean, int, boolean)
		 */
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object nodeValue, boolean selected,
				boolean expanded, boolean leaf, int row, boolean hasFocus)
		{
			mLabel.setFont(plainFont);
			mLabel.setText(null);			
			// Plain tree nodes, such as the hidden root, render as an empty label.
			if (nodeValue instanceof DefaultMutableTreeNode)
			{
				return mLabel;
			}
			
			// Non-leaf nodes are cast to CategoryNode and leaf nodes to ProjectEntry. The model
			// must never give a leaf category or a non-leaf project.
			if (leaf == false)
			{
				// this must be a category node
				ProjectCategory projectCategory =
					((ProjectTreeModel.CategoryNode) nodeValue).getCategory();

				if (projectCategory != null)
				{
					String projCnt = Integer.toString(projectCategory.GetProjectsCount());
					String projCntTxt = " (" + LocalizedStrings.format(resourceBundle, kProjectsCount, projCnt) + ")";
					mLabel.setFont(boldFont);
					mLabel.setText(projectCategory.GetName() + projCntTxt);
				}

				// Overwrite the selected color 
				if(selected == false)
				{
					mLabel.setForeground(Color.BLACK);
					mLabel.setBackground(tree.getBackground());
				}
				else
				{
					mLabel.setForeground(mTable.getSelectionForeground());
					// The selection color is set on the inherited renderer, but the label returned
					// is mLabel.
					setBackgroundSelectionColor(mTable.getSelectionBackground());
				}
				
			}
			else if (leaf == true)
			{
				// this must be a project entry
				ProjectEntry info = (ProjectEntry) nodeValue;

				String result = info.getProjectInformation().GetProjectName();

				// format the string by appending migration info
				ProjectInformation prjInfo = info.getProjectInformation();
				if (prjInfo.HasDBVersionChanged())
				{
					result += kNotMigratedStr;
				}
				
				if (info.isSelected())
				{
					result += kIsUpdatingStr; 
				}
				
				mLabel.setText(result);

				if(selected == false)
				{
					mLabel.setForeground(Color.BLACK);
					mLabel.setBackground(Color.WHITE);
				}
				else
				{			
					mLabel.setForeground(mTable.getSelectionForeground());
					setBackgroundSelectionColor(mTable.getSelectionBackground());
				}
			}

			return mLabel;
		}

	}

	/**
	 * The default table cell renderer.
	 */
	protected static class DefaultInputTableCellRenderer
			extends DefaultTableCellRenderer
	{
		// date format
		private LocalizedDateFormats mDateFormatter = AbstractApplication.GetDateFormatter();
		
		protected static final String kUnknownValue = LocalizedStrings.getString(resourceBundle, "unknown");
		protected static final String kNeverBackuped = LocalizedStrings.getString(resourceBundle, "never");
		protected static final String kNeverUpdated = LocalizedStrings.getString(resourceBundle, "never.updated");
		protected static final String kMBSize = LocalizedStrings.getString(resourceBundle, "mb");

		
		/**
		 * Creates a new renderer.
		 **/
		public DefaultInputTableCellRenderer()
		{
			super();
		}

		/**
		 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
		 */
		@Override
		public Component getTableCellRendererComponent(
			JTable table,
			Object value,
			boolean isSelected,
			boolean hasFocus,
			int row,
			int column1)
		{
			// The column index is shifted by one before it is compared with the COL_ constants, so
			// the renderer's column 0 is treated as COL_CATEGORY, and so on.
			int column = column1+1;
			// Category rows show only their total size, in bold, in the size column. Every other
			// cell of a category row keeps whatever text and font the shared renderer component
			// last held.
			if(value instanceof ProjectCategory)
			{
				if(column == COL_SIZE) // the category total size column
				{
					ProjectCategory category = (ProjectCategory)value;
					long sizeValue = category.GetProjectsSize();
					String sizeStr = ReportHtmlHelper.formatSizeMb(
							Long.valueOf(sizeValue)) 
							+ " " + kMBSize;
					setFont(boldFont);
					setText(sizeStr);
				}
			}
			else
			{
				// This renderer component is reused for every cell. Text and font must be cleared
				// here, or a value from an earlier row would show up in this one.
				setText(null);
				setFont(null);
			}
			
			
			setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
			if(isSelected == false)
			{
				setForeground(Color.BLACK);
				setBackground(row % 2 == 0
					? table.getBackground()
					: ReportHtmlHelper.getAlternateRowColor());
			}
			else
			{
				setForeground(table.getSelectionForeground());
				setBackground(table.getSelectionBackground());
			}

			// only project entries have per-project values
			if(!(value instanceof ProjectEntry))
			{
				return this;
			}
			ProjectInformation info = ((ProjectEntry)value).getProjectInformation();

			if (column == COL_CREATED)
			{
				// The creation, update and backup dates are read from the general information map
				// under the keys "0", "1" and "2". These keys must match the ones used wherever
				// that map is filled.
				JulianDay day = (JulianDay)info.GetGeneralInformation().get("0");

				// A Julian day of -2 marks a date that is not set. It is shown as the fallback
				// text, never as a formatted date.
				if ((day != null) && (day.GetJulianDay() != -2))
				{
					setText(mDateFormatter.formatWithDateFormat(day.GetGregorianDate()));
				}
				else
				{
					setText(kUnknownValue);
				}
			}
			else if (column == COL_BACKUP)
			{
				JulianDay day = (JulianDay)info.GetGeneralInformation().get("2");

				if ((day != null) && (day.GetJulianDay() != -2))
				{
					setText(mDateFormatter.formatWithDateFormat(day.GetGregorianDate()));
				}
				else
				{
					setText(kNeverBackuped);
				}
			}
			else if (column == COL_UPDATED)
			{
				JulianDay day = (JulianDay)info.GetGeneralInformation().get("1");

				if ((day != null) && (day.GetJulianDay() != -2))
				{
					setText(mDateFormatter.formatWithDateFormat(day.GetGregorianDate()));
				}
				else
				{
					setText(kNeverUpdated);
				}
			}
			else if (column == COL_SIZE)
			{
				Long sizeValue = info.GetSize();
				if ((sizeValue == null) 
						|| (sizeValue.intValue() == -2))
				{
					setText(kUnknownValue);
				}
				else
				{
					String sizeStr = ReportHtmlHelper.formatSizeMb(sizeValue)
							+ " " + kMBSize;
					setText(sizeStr);
				}
			}

			// return component
			return this;
		}
	}


	/**
	 * A specialized <code>TreeTable</code> to be used in the
	 * <code>ProjectManagerInputComponent</code>
	 */
	protected class InputComponentTable extends JTreeTable
	{
		/**
		 * Creates a new table.
		 *
		 * @param model	The tree table model.
		 * @param aRenderer	The updated renderer.
		 *
		 * @see JTreeTable#JTreeTable
		 */
		public InputComponentTable(TreeTableModel model,
			DefaultInputTreeNodeRenderer aRenderer)
		{
			super(model, aRenderer);
			// The node renderer needs the table to copy its selection colors, so it is linked here
			// before any painting.
			aRenderer.SetTable(this);

			// With the root hidden, the categories are the top visible rows, which
			// findRowOfProject relies on.
			tree.setRootVisible(false);

			// setup the renderers
			setDefaultRenderer(Integer.class, new DefaultInputTableCellRenderer());
			getTableHeader().setDefaultRenderer(new TableHeaderRenderer());

			// setup the header listener
			getTableHeader().addMouseListener(new HeaderSortListener());
			
			// setup the double click listener
			addMouseListener(new TableDoubleClickListener());
			addTreeSelectionListener(new TreeSelectionListener()
			{
				public void valueChanged(TreeSelectionEvent e)
				{
					onTreeSelectionChanged(e);
				}
			});
			
			// make the table look like a report table
			AbstractUserInterface.setupTable(this);

			addKeyListener(new KeyAdapter()
			{
				@Override
				public void keyPressed(KeyEvent e)
				{
					// check if key was Enter
					if (e.getKeyCode() != KeyEvent.VK_ENTER) return;

					openSelectedProject();
				}
			});
			
			// register the tree for the tooltips
			ToolTipManager.sharedInstance().registerComponent(getTree());
		}
		
		/**
		 * @see JTreeTable:PaintCell()
		 */
		@Override
		protected void PaintCell(JTree tree, JTable table, Object nodeValue,
				boolean selected, boolean expanded, int row, int column)
		{
			super.PaintCell(tree, table, nodeValue, selected, expanded, row, column);
			
			String toolTipText = null;
			if (nodeValue instanceof ProjectCategory)
			{
				toolTipText = ((ProjectCategory) nodeValue).GetDescription();
			} else if (nodeValue instanceof ProjectEntry)
			{
				toolTipText = ((ProjectEntry) nodeValue).getProjectInformation().GetProjectDescription();
			}
			// Descriptions are escaped before use as a tooltip. An empty description clears the
			// tooltip, so no stale text is left from another cell.
			if (toolTipText != null && toolTipText.length() > 0)
			{
				// escape the description before using it as tooltip
				toolTipText = TextEscaper.escapeText(toolTipText);
				table.setToolTipText(toolTipText);
			}
			else
			{
				table.setToolTipText(null);
			}
		}
	}
	
	/**
	 * Renderer for the table header cell.
	 */
	protected class TableHeaderRenderer extends DefaultTableCellRenderer
	{
		public TableHeaderRenderer()
		{
			setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
			setHorizontalTextPosition(DefaultTableCellRenderer.LEFT);
			// The header renderer can be built before restoreSettings runs, so the comparator is
			// created here if still missing.
			if(comparator==null)
				initComparator();
		}

		/*
		 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
		 */
		@Override
		public Component getTableCellRendererComponent(
			JTable table,
			Object value,
			boolean isSelected,
			boolean hasFocus,
			int row,
			int column)
		{
			JTableHeader header = table.getTableHeader();
			setForeground(header.getForeground());
			setBackground(header.getBackground());
			Font font = header.getFont();
			// The header column is converted to a model index before being compared with the sort
			// column, so reordering columns does not move the sort icon.
			if(table.convertColumnIndexToModel(column) != comparator.getSortColumn())
			{
				setIcon(null);
			}
			else
			{
				setIcon(comparator.isAscending() ?
					AbstractUserInterface.getOkIcon() : AbstractUserInterface.getGotoIcon() );
			}

			setFont(font);
			setText((value == null) ? "" : value.toString());
			setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			return this;
		}

	}
	//header for ProjectInput table sorter listener

	protected class HeaderSortListener extends MouseAdapter
	{
		/*
		 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
		 **/
		@Override
		public void mouseClicked(MouseEvent evt)
		{
			JTableHeader header = (JTableHeader) evt.getSource();
			JTable table = header.getTable();
			TableColumnModel columnModel = table.getColumnModel();

			int viewColumn = columnModel.getColumnIndexAtX(evt.getX());
			int column = table.convertColumnIndexToModel(viewColumn);
			comparator.setSortColumn(column);

			// A second click on the same column flips the direction. A click on a new column keeps
			// the current direction.
			if(column == comparator.getPreviousSortColumn())
			{
				comparator.setAscending(!comparator.isAscending());
			}
			table.getTableHeader().repaint();
			// Re-sorting rebuilds the rows, so the view is refreshed without reopening the
			// selected project.
			sortProjects();
			//header sorter does not affect the opened project
			updateView(false);
		}
	}

	protected class TableDoubleClickListener extends MouseAdapter
	{
		public TableDoubleClickListener()
		{
		}
		/**
		 * Called when the mouse was clicked inside the panel.
		 *
		 * @param e the event
		 */
		@Override
		public void mouseClicked(MouseEvent e)
		{
			handleDoubleClick(e);
		}

		/**
		 * Called when the mouse was released within the panel.
		 *
		 * @param e the event
		 */
		@Override
		public void mouseReleased(MouseEvent e)
		{
			// handle only double clicks
		}

		/**
		 * Handles the click event
		 *
		 * @param e the event
		 */
		private void handleDoubleClick(MouseEvent e)
		{
			// skip single click
			if (e.getClickCount() <= 1) return;

			// Double-clicking a category only toggles it in the tree and opens nothing.
			if (isCategorySelected())
			{
				// it's a category row; double click is not valid
				return;
			}
			openSelectedProject();
		}
	}
	
	/**
	 * Work thread for updating the tree table.
	 */
	private class ModelUpdaterThread extends RepeatingTask
	{
		
		public ModelUpdaterThread()
		{
		}					

		@Override
		protected void performTask()
		{
			// After stop or final load, each cycle does nothing.
			if (isStopped() || modelLoaded)
			{
				return;
			}
			// Selection flags are refreshed off the event dispatch thread, and the repaint is
			// queued onto it.
			inputModel.updateSelection(ui);
			//update the interface
			if (!EventQueue.isDispatchThread())
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						inputTable.updateUI();
					}
				});
			}
			else
			{
				inputTable.updateUI();
			}					
			InputValues input=new InputValues();
			// The input is set with NO_CATEGORY_ID as its only key, on every cycle.
			input.getOrCreateList(String.valueOf(ProjectManagerInputComponent.NO_CATEGORY_ID), false);
			setInput(input);
		}
	}	

	protected class ExpandAllAction extends AbstractAction
	{
		public ExpandAllAction()
		{
			this.putValue(Action.NAME, LocalizedStrings.getString(
				resourceBundle, "expand"));
		}
		public void actionPerformed(ActionEvent e)
		{
			treeExpanded = true;
			if(inputTable == null)
			{
				return;
			}
			// The selected path is taken before expanding, because expanding changes row numbers.
			// Its row is then looked up again so the same node stays selected.
			TreePath path = inputTable.getTree().getSelectionPath();			
			inputTable.expandAllNodes();	
			/*keep the selection after expand / collapse operations*/		
			int row=inputTable.getTree().getRowForPath(path);
			inputTable.getSelectionModel().setSelectionInterval(row,row);
			inputTable.repaint();
		}
	}

	protected class CollapseAllAction extends AbstractAction
	{
		public CollapseAllAction()
		{
			this.putValue(Action.NAME, LocalizedStrings.getString(
				resourceBundle, "collapse"));
		}
		public void actionPerformed(ActionEvent e)
		{
			if(inputTable == null)
			{
				return;
			}
			treeExpanded = false;
			// Collapsing moves project rows out of view. A path that gets hidden has no row, and
			// the selection is set to -1.
			TreePath path = inputTable.getTree().getSelectionPath();			
			inputTable.CollapseAllNodes();			
			/*keep the selection after expand/collapse operations*/
			int row=inputTable.getTree().getRowForPath(path);
			inputTable.getSelectionModel().setSelectionInterval(row,row);
			inputTable.repaint();
		}
	}	
	
	/**
	 * Worker thread that loads the projects and updates the table.
	 */
	protected class ProjectLoadThread extends GroupThread
	{
		@Override
		public void run()
		{
			try
			{
				loadProjects();
				refreshTableAsync();
			}
			catch (ConfigurationException ex)
			{
				ui.reportError(ex, "Exception while building the table model: ");
			}
		}
	}
}
