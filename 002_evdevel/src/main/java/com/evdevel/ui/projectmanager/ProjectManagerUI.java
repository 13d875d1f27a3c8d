/*
 * Provides the project manager window, which lists projects and categories, shows per-project
 * information tabs and lets the user open, create, back up, describe and categorize projects. The
 * constructor picks an owner window, has the subclass set up the store through initData, loads the
 * project and category result sets, then builds the layout and restores the saved size and
 * position. Subclasses supply the store, the input component, the tab context and the open, create
 * and load hooks. Most editing methods write through projectData, re-fetch a result set and call
 * selectRow so the view reloads. Closing runs once, guarded by the closed flag, and records how
 * the dialog ended in result.
 */
package com.evdevel.ui.projectmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.BackgroundTask;
import com.evdevel.ConfigurationException;
import com.evdevel.data.ProjectCategory;
import com.evdevel.data.ProjectList;
import com.evdevel.db.DatabaseCache;
import com.evdevel.db.ProgressFilter;
import com.evdevel.project.Project2;
import com.evdevel.project.ProjectInformation;
import com.evdevel.project.ProjectStore;
import com.evdevel.resultset.ProjectCategoriesResultSet;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.resultset.ProjectListResultSet;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.BackupDialog;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.PleaseWait;
import com.evdevel.ui.ProjectListManager;
import com.evdevel.ui.UserInterfaceListener;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.Messages;
import com.evdevel.util.ProjectBackupRestoreLockException;
import com.evdevel.util.ProjectCategoryListener;
import com.evdevel.util.ProjectLock;
import com.evdevel.util.ProjectSelectionListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Receives callbacks through four listener interfaces. inputComponent and tabManager are never
 * assigned in this class, so initSubclassUi must set both before buildLayout dereferences them in
 * createInputPanel and createTabs.
 */
public abstract class ProjectManagerUI implements ProjectSelectionListener, ProjectManagerListener,
		UserInterfaceListener, ProjectCategoryListener {

	/**
	 * Set by the subclass inside initData; the constructor dereferences it right after that call
	 * to load both result sets.
	 */
	protected ProjectStore projectData;
	/**
	 * Used when no width is stored, and written back by saveFrameBounds when the window has no
	 * size.
	 */
	public static final int DEFAULT_FRAME_WIDTH = 700;

	public static final int DEFAULT_FRAME_HEIGHT = 750;

	/**
	 * Keys for the saved window bounds; the X and Y entries hold -1 when the window should be
	 * centered on the next restore.
	 */
	public static final String FRAME_WIDTH_KEY = "ProjectManagerUI.kFrameWidth";
	public static final String FRAME_HEIGHT_KEY = "ProjectManagerUI.kFrameHeight";
	public static final String FRAME_X_KEY = "ProjectManagerUI.kFrameX";
	public static final String FRAME_Y_KEY = "ProjectManagerUI.kFrameY";

	/**
	 * Created in createButtonBar; the null checks in saveSettings and restoreState cover a
	 * subclass that builds its own button bar without it.
	 */
	protected JCheckBox loadLastProjectCheckBox;

	public static final String SHOW_PROJECT_MANAGER_KEY = "ProjectManagerUI.kShowProjectManager";

	/**
	 * Starts at 0, which equals RESULT_OK, so it reads as OK until closeAsClosed or cancelDialog
	 * changes it.
	 */
	protected int result;
	/**
	 * The bundle and the labels below are resolved once, when the class is initialized, so every
	 * instance shares the same texts.
	 */
	protected final static ResourceBundle resourceBundle = AbstractApplication.GetResourceBundle();
	protected static final String HELP_LABEL = Messages.get(resourceBundle, "button.help");
	protected static final String CLOSE_LABEL = Messages.get(resourceBundle, "button.close");
	protected static final String LOAD_PROJECT_LABEL = Messages.get(resourceBundle, "load.project.button");;
	protected static final String NEW_PROJECT_LABEL = Messages.get(resourceBundle, "new.project");
	protected JButton helpButton;
	protected JButton closeButton;
	protected JButton loadProjectButton;
	protected JButton createNewProjectButton;
	protected JDialog dialog;
	protected JPanel contentPane;
	/**
	 * Snapshot of the project data; many methods replace it with a fresh load, and lookups by id
	 * or name always read whichever snapshot was stored last.
	 */
	protected ProjectResultSet projectResults;
	/**
	 * Category snapshot, re-fetched after each category change so getCategory(false, ...) and
	 * getCategoryKeys see the saved state.
	 */
	protected ProjectCategoriesResultSet categoriesResults;
	/**
	 * Read only by onBackupDialogClosed to choose between updating one tab and reloading all of
	 * them.
	 */
	protected BackupDialog backupDialog;
	/**
	 * Stored for subclasses; the owner choice in the constructor uses the constructor parameter
	 * directly.
	 */
	protected boolean standalone;
	protected JSplitPane splitPane;
	protected JTabbedPane tabbedPane;
	/**
	 * Tab context whose tab indexes line up one to one with tabbedPane, as built by createTabs.
	 */
	protected ProjectManagerContext tabManager;

	protected ProjectManagerInputComponent inputComponent;

	/**
	 * The key for the last information tab that was selected in the project manager
	 */
	public static final String LAST_TAB_KEY = "ProjectManagerUI.kLastInformationTabSelected";
	public static final String SPLITTER_LOCATION_KEY = "ProjectManagerUI.kSplitterLocation";

	/**
	 * Divider position used by restoreState when none has been stored.
	 */
	public static final int DEFAULT_SPLITTER_LOCATION = 420;

	public static final String MANAGE_PROJECTS_TITLE = Messages.get(resourceBundle, "manage.projects");
	/**
	 * Read through CreateNewProject; only subclasses change it, through setCreateNewProject.
	 */
	private boolean createNewProjectFlag;
	/**
	 * Result codes for the result field; WasClosed and WasCanceled compare against the last two.
	 */
	protected final static int RESULT_OK = 0;
	protected final static int RESULT_CANCELED = 1;
	protected final static int RESULT_CLOSED = -1;
	/**
	 * Set as the first step of closeDialogWithMessage, so shutdown, saving and hiding happen only
	 * once, and Show does nothing afterwards.
	 */
	private boolean closed = false;
	/**
	 * Hidden owner window created when the main frame is not used; it is hidden together with the
	 * dialog and disposed on a construction failure.
	 */
	private JFrame falseFrame = null;
	/**
	 * Set by ProjectManagerDialog.paint on the event thread and polled by waitForClose from a
	 * background thread; it is never reset.
	 */
	private boolean painted = false;
	/**
	 * Recorded configuration failure; once set, getProjectInformation returns null and the error
	 * is passed to the store on shutdown.
	 */
	private ConfigurationException configurationException;

	/**
	 * Creates the project manager dialog and loads the project and category data
	 * 
	 * @param owner the owner frame
	 * @param standAlone whether the project manager runs without the main frame
	 */
	public ProjectManagerUI(Frame owner, boolean standAlone) throws ConfigurationException {
		falseFrame = null;
		this.standalone = standAlone;
		JFrame frameOwner = null;
		// The main frame becomes the owner only when not standalone and no owner is passed; every
		// other case, including a non-null owner, gets a new FalseFrame. The owner argument is
		// only tested for null.
		if (!standAlone && owner == null) {
			frameOwner = AbstractUserInterface.getMainFrame();
		} else {
			falseFrame = new FalseFrame(MANAGE_PROJECTS_TITLE);
			// Made visible before the dialog is built, so the dialog gets an owner that has
			// already been shown; at zero size and undecorated it shows no frame content.
			falseFrame.setVisible(true);
			frameOwner = falseFrame;
		}
		dialog = new ProjectManagerDialog(frameOwner, MANAGE_PROJECTS_TITLE);

		contentPane = (JPanel) dialog.getContentPane();
		// Must set projectData. A configuration failure recorded through setConfigurationError by
		// this point is only acted on after both loads below.
		initData();

		projectResults = projectData.loadProjectResults(null, ProjectStore.defaultFlag());
		categoriesResults = projectData.loadCategories(ProjectStore.defaultFlag());

		// On a recorded error the store is shut down and released and both windows are disposed
		// before rethrowing, so the caller gets neither a half-built dialog nor a leftover hidden
		// frame.
		if (configurationException != null) {
			projectData.setConfigurationError(configurationException);
			projectData.shutdown();
			projectData.release();
			dialog.dispose();
			if (falseFrame != null) {
				falseFrame.dispose();
			}
			throw configurationException;
		}

		// Building the UI comes before packAndPosition so pack measures the finished component
		// tree.
		initUi();
		packAndPosition();
	}

	/**
	 * Restores tab, divider, checkbox and tree state and rebuilds the input view before the dialog
	 * appears. A manager that has already been closed cannot be shown again.
	 */
	public void Show() {
		if (closed)
			return;
		restoreState(true);
		inputComponent.rebuildView(true);

		if (SwingUtilities.isEventDispatchThread()) {
			dialog.setVisible(true);
		} else {
			// Off the event thread the dialog is shown through invokeAndWait, so showing always
			// happens on the event thread and this call waits for that run to finish.
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						dialog.setVisible(true);
					}
				});
			} catch (InterruptedException e) {
				// An interrupted or failed show is only logged; Show still returns normally to its
				// caller.
				AbstractApplication.log(Level.INFO, "Failed displaying the project manager", e);
			} catch (InvocationTargetException e) {
				AbstractApplication.log(Level.INFO, "Failed displaying the project manager", e);
			}
		}
	}

	/**
	 * Returns the project manager dialog window
	 * 
	 * @return the dialog window
	 */
	public Window getWindow() {
		return dialog;
	}

	/**
	 * Closes this dialog. Flags result as "Closed".
	 */
	public void closeAsClosed() {
		// Sets the result before closing, so WasClosed is true afterwards; settings are saved.
		result = RESULT_CLOSED;
		closeDialog(true);
	}

	/**
	 * Passing no message means no error box and no connection-failure handling in
	 * showErrorAndHide.
	 */
	public void closeDialog(boolean saveSettings) {
		closeDialogWithMessage(saveSettings, null);
	};

	/**
	 * Order matters here. The flag is set first so a second call returns at once; the input
	 * component shuts down and settings are saved while the components still hold their state; the
	 * store receives the recorded error, which may be null, then is shut down and released; only
	 * then is the window hidden.
	 */
	public void closeDialogWithMessage(final boolean saveSettings, final String message) {
		if (closed) {
			return;
		}
		closed = true;
		if (inputComponent != null) {
			inputComponent.shutdown();
		}
		if (saveSettings) {
			saveSettings();
		}

		if (projectData != null) {
			projectData.setConfigurationError(configurationException);
			projectData.shutdown();
			projectData.release();
		}
		// On the event thread the hide runs directly, because invokeAndWait called from that
		// thread throws an Error.
		if (SwingUtilities.isEventDispatchThread()) {
			showErrorAndHide(message);
		} else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						showErrorAndHide(message);
					}
				});
			} catch (InterruptedException e) {
				AbstractApplication.log(Level.INFO, "Failed to display the project manager error message: ", e);
			} catch (InvocationTargetException e) {
				AbstractApplication.log(Level.INFO, "Failed to display the project manager error message: ", e);
			}
		}

	}

	/**
	 * With a message, shows a localized error box built from it, then calls the connection-failure
	 * handler, and only then hides the dialog and the hidden owner frame. Without one it just
	 * hides both windows.
	 */
	private void showErrorAndHide(final String message) {
		if (message != null) {
			JOptionPane.showMessageDialog(dialog, Messages.get(resourceBundle, "prj.man.dlg.err", message),
					resourceBundle.getString("error"), JOptionPane.ERROR_MESSAGE);
		}
		// Off the event thread the handler call and the hiding are queued with invokeLater instead
		// of run inline.
		if (EventQueue.isDispatchThread()) {
			if (message != null)
				AbstractApplication.HandleServerConnectionFailed(true);
			dialog.setVisible(false);
			if (falseFrame != null) {
				falseFrame.setVisible(false);
			}
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (message != null)
						AbstractApplication.HandleServerConnectionFailed(true);
					dialog.setVisible(false);

					if (falseFrame != null) {
						falseFrame.setVisible(false);
					}
				}
			});
		}
	}

	/**
	 * Despite the name, returns the input component's selected project id, not a row position.
	 */
	public int getSelectedIndex() {
		return inputComponent.getSelectedProjectId();
	}

	/**
	 * Looks the name up in the current projectResults snapshot, so an id that is missing from it
	 * gives whatever GetProjectName returns for an unknown id.
	 */
	public String GetSelectedProjectName() {
		return projectResults.GetProjectName(inputComponent.getSelectedProjectId());
	}

	/**
	 * With reload true the snapshot is replaced by an unfiltered load before the lookup; with
	 * false the existing snapshot answers.
	 */
	ProjectInformation getProjectInfo(boolean reload, int projectId) {
		if (reload) {
			projectResults = projectData.loadProjectResults((ProgressFilter) null);
		}
		return projectResults.GetProjectInfo(projectId);
	}

	/**
	 * Sets tab options
	 * 
	 * @param index of tab
	 * @param c component to display at tab index
	 */
	public void setTabComponent(int index, Component c) {
		// The index must be valid for tabbedPane, which holds exactly tabManager.tabCount() tabs
		// after createTabs.
		tabbedPane.setComponentAt(index, c);
	}

	/**
	 * Sets the selection and reloads the input view from current data; deleteCategory passes -1
	 * here after removing a category.
	 */
	protected void selectRow(int row) {
		inputComponent.setSelectedProjectId(row);
		inputComponent.reload();
	}

	/**
	 * Removes a category. The projects in this category remain untouched
	 * 
	 * @param category the category to be removed
	 */
	public void deleteCategory(ProjectCategory category) {
		// A null category and a category with a running backup both return early;
		// canModifyCategory has already shown its own warning in the backup case.
		if (category == null) {
			return;
		}
		if (!canModifyCategory(category)) {
			return;
		}
		// Any answer other than Yes, including closing the box, leaves the category in place.
		if (JOptionPane.showConfirmDialog(getWindow(),
				Messages.get(resourceBundle, "prj.categories.del.conf", category.GetName()),
				Messages.get(resourceBundle, "warning"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return;
		}
		projectData.deleteCategory(category.GetId());
		// Re-fetched so later snapshot reads no longer see the deleted category.
		categoriesResults = projectData.fetchCategories();
		selectRow(-1);
	}

	/**
	 * Allows editing the project description and updates the screen appropriately
	 * 
	 * @param projectId of project to edit
	 */
	public void editProjectDescription(int projectId) {
		// Looked up in the current snapshot; an unknown id gives null and nothing happens.
		final ProjectInformation information = projectResults.GetProjectInfo(projectId);
		if (information == null) {
			return;
		}
		if (this.isBackupRunning(information.GetProjectName())) {
			JOptionPane.showMessageDialog(getWindow(),
					Messages.get(resourceBundle, "backup.restore.is.running"),
					Messages.get(resourceBundle, "warning"),
					JOptionPane.WARNING_MESSAGE);
			return;
		}

		EscapeDialog tmpDialog = null;
		// Captured before the edit dialog opens, because the OK button writes the new text
		// straight into the same information object; comparing afterwards tells whether anything
		// changed.
		final String oldDescription = information.GetProjectDescription();
		// With getWindow as defined here the window is the JDialog, so the Dialog branch is taken;
		// the Frame branch covers a subclass whose window is a frame.
		if (getWindow() instanceof Dialog) {
			tmpDialog = new EscapeDialog((Dialog) getWindow(), Messages.get(resourceBundle, "edit.category.description"),
					true);
		} else {
			tmpDialog = new EscapeDialog((Frame) getWindow(), Messages.get(resourceBundle, "edit.category.description"),
					true);
		}

		final EscapeDialog dialog = tmpDialog;
		JPanel contentPane = (JPanel) (dialog.getContentPane());
		contentPane.setLayout(new BorderLayout());
		contentPane.add(createDescriptionPanel(dialog, information), BorderLayout.CENTER);
		dialog.pack();
		// Setting the size after pack fixes the editor at 300 by 150 whatever its preferred size.
		dialog.setSize(new Dimension(300, 150));
		dialog.setLocationRelativeTo(getWindow());
		// The code after this call relies on it returning only once OK or Cancel has hidden the
		// dialog.
		dialog.setVisible(true);
		// Cancel, or OK with identical text, leaves the strings equal, so nothing is saved and no
		// tab is refreshed.
		if (oldDescription.equals(information.GetProjectDescription()) == false) {
			// new description, save the changes
			saveProjectInformation(information);
			projectResults = projectData.loadProjectResults((ProgressFilter) null);
			// The tab update and the reselection use the input component's current selection, not
			// the projectId argument.
			int projectIndex = inputComponent.getSelectedProjectId();
			tabManager.updateTab(IntegerUtils.toInteger(projectIndex));

			selectRow(projectIndex);
		}
	}

	/**
	 * Renames a category after prompting with its current name. Cancel returns null and does
	 * nothing; a name that is empty after trimming, or equal to the current name, is ignored
	 * without a message.
	 */
	public void renameCategory(ProjectCategory category) {
		if (category == null) {
			return;
		}
		if (!canModifyCategory(category)) {
			return;
		}
		String newName = null;
		newName = (String) JOptionPane.showInputDialog(this.getWindow(),
				Messages.get(resourceBundle, "rename.project.category"),
				Messages.get(resourceBundle, "newname.project.category"), JOptionPane.INFORMATION_MESSAGE, null,
				null, category.GetName());

		if (newName != null) {

			// prohibit 0-length names
			newName = newName.trim();
			if (newName.length() > 0 && !newName.equals(category.GetName())) {
				// A taken name shows a warning and prompts again by recursion, so each further
				// duplicate entry adds one level to the call stack.
				if (projectData.isCategoryNameTaken(newName)) {
					JOptionPane.showMessageDialog(getWindow(),
							Messages.get(resourceBundle, "prj.categories.name.duplicate"),
							Messages.get(resourceBundle, "warning"), JOptionPane.WARNING_MESSAGE);
					renameCategory(category);
					return;
				}
				// The category object is renamed in place before saving, so any holder of that
				// object sees the new name even before the re-fetch.
				category.SetName(newName);
				projectData.saveCategory(category);
				categoriesResults = projectData.fetchCategories();
				selectRow(inputComponent.getSelectedProjectId());
			}
		}
	}

	public abstract void openProject(int projectId);

	public abstract void createProject();

	/**
	 * Calls the prepareUpdate hook before anything else. The database cache is invalidated before
	 * the reload with the second argument true, and the old category set is marked out of sync
	 * before it is replaced, so the fresh results come from the store and not from cached data.
	 */
	public void syncProjects(int projectId) {
		prepareUpdate(projectId);
		int projectIndex = inputComponent.getSelectedProjectId();

		tabManager.updateTab(IntegerUtils.toInteger(projectIndex));

		DatabaseCache.invalidate();
		projectResults = projectData.loadProjectResults(null, true);
		categoriesResults.SetInSync(false);
		categoriesResults = projectData.fetchCategories();
		selectRow(projectIndex);
	}

	public abstract void prepareUpdate(int projectIndex);

	public abstract void onProjectRemoved(int projectIndex);

	/**
	 * Asks for a name of a category. If name is empty or already taken, ask again
	 * 
	 * @param parent
	 * @param oldName the initial value of the input
	 * @return entered name
	 */
	String askCategoryName(java.awt.Window parent, String oldName) {
		// Re-prompts recursively until the user cancels, giving null, or enters a trimmed name
		// that is neither empty nor taken. For example, entering "  Web  " while "Web" exists
		// shows the duplicate warning and asks again, with oldName as the starting text rather
		// than what was typed. The duplicate check and the result both use the trimmed text.
		String ret = JOptionPane.showInputDialog((Window) parent, Messages.get(resourceBundle, "prj.categories.name"),
				oldName);
		if (ret == null) {
			return null;
		}
		if (ret.trim().length() == 0) {
			JOptionPane.showMessageDialog(parent, Messages.get(resourceBundle, "prj.categories.name.empty"),
					Messages.get(resourceBundle, "warning"), JOptionPane.WARNING_MESSAGE);
			return askCategoryName(parent, oldName);
		}
		if (projectData.isCategoryNameTaken(ret.trim())) {
			JOptionPane.showMessageDialog(parent, Messages.get(resourceBundle, "prj.categories.name.duplicate"),
					Messages.get(resourceBundle, "warning"), JOptionPane.WARNING_MESSAGE);
			return askCategoryName(parent, oldName);
		}
		return ret.trim();
	}

	/**
	 * Asks the user for a category name and moves projects into new category
	 */
	public void createCategory() {
		// The chosen name is not saved here. It goes into a placeholder category with id -1 and an
		// empty project list, which seeds EditProjectCategoriesDialog.
		String name;// asks for the input
		name = askCategoryName(dialog, null);

		// if canceled, get out
		if (name == null) {
			return;
		}

		// create dummy template for entry dialog
		final ProjectCategory dummySourceCategory = new ProjectCategory(-1, name, "", new ArrayList());
		// display the project categories dialog
		new EditProjectCategoriesDialog(this, null, dialog, dummySourceCategory);

		// sync its results and select the current category
		categoriesResults = projectData.fetchCategories();
		selectRow(inputComponent.getSelectedProjectId());
	}

	/**
	 * Writes the changes, then reloads the snapshot so later lookups return the saved description.
	 */
	public void saveProjectInformation(ProjectInformation information) {
		projectData.updateProject(information);
		projectResults = projectData.loadProjectResults((ProgressFilter) null);
	}

	/**
	 * Shows a dialog displaying "manage projects in category" dialog where the user can control which projects belong to the
	 * <code>category</code>
	 * 
	 * @param category to be managed
	 */
	public void manageCategoryProjects(ProjectCategory category) {
		// A null category also stops here, because canModifyCategory returns false for it.
		if (!canModifyCategory(category)) {
			return;
		}
		ProjectCategoriesManager projCatManager = null;

		// The categories manager needs its owner typed as a frame or a dialog, so the window is
		// cast to whichever type it is.
		if (getWindow() instanceof JFrame) {
			projCatManager = new ProjectCategoriesManager((JFrame) getWindow(), this);
		} else {
			projCatManager = new ProjectCategoriesManager((JDialog) getWindow(), this);
		}
		projCatManager.setCategory(category);
		projCatManager.showDialog();
		categoriesResults = projectData.fetchCategories();
		selectRow(inputComponent.getSelectedProjectId());
	}

	/**
	 * The target category is found by category id, but the source is found by project id, meaning
	 * the category that currently holds the project. A missing target ends the move with no
	 * changes.
	 */
	public void moveProject(int projectId, int selectedCategoryId) {
		ProjectCategory moveIntoCategory = projectData.findCategory(selectedCategoryId);
		ProjectCategory moveFromCategory = projectData.findCategoryById(projectId);
		if (moveIntoCategory == null) {
			return;
		}

		ProjectInformation proj = null;
		try {
			// Project information is fetched through the tab context with history id 0. A
			// configuration failure closes the whole manager with a message through
			// handleConfigurationError.
			proj = tabManager.getInformation(projectId, 0);
		} catch (ConfigurationException e) {
			handleConfigurationError(e, "Failed getting project information for ID : " + projectId
					+ " when moving project: ");
			return;
		}
		if (this.isBackupRunning(proj.GetProjectName())) {
			JOptionPane.showMessageDialog(getWindow(),
					Messages.get(resourceBundle, "backup.restore.is.running"),
					Messages.get(resourceBundle, "warning"),
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		// Both changed categories are saved in one call. A project with no current category only
		// changes the target, so the list then holds just one entry.
		ArrayList modifiedCategories = new ArrayList();
		if (moveFromCategory != null) {
			moveFromCategory.GetProjects().remove(proj);
			modifiedCategories.add(moveFromCategory);
		}
		moveIntoCategory.AddProject(proj);
		modifiedCategories.add(moveIntoCategory);
		projectData.saveCategories(modifiedCategories);
		categoriesResults = projectData.fetchCategories();
		selectRow(inputComponent.getSelectedProjectId());
	}

	public void backupProject(ProjectInformation info) {
		// Backing up requires the right checked by HasRight; without it the shared no-rights
		// message is shown and nothing else happens.
		if (AbstractApplication.HasRight(7) == false) {
			AbstractUserInterface.showNoRightsMessage();
			return;
		}

		if (info == null) {
			return;
		}
		// A running update or a running backup or restore of the same project blocks a new backup,
		// each with its own warning.
		if (this.isUpdateRunning(info.GetProjectName())) {
			JOptionPane.showMessageDialog(getWindow(),
					Messages.get(resourceBundle, "update.is.running.this"),
					Messages.get(resourceBundle, "warning"),
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (this.isBackupRunning(info.GetProjectName())) {
			JOptionPane.showMessageDialog(getWindow(),
					Messages.get(resourceBundle, "backup.restore.is.running"),
					Messages.get(resourceBundle, "warning"),
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		// Escape is disabled so the wait window stays up until the task cancels it in its finally
		// block. The task is started before showDirectly is called, so that block can close the
		// window even though the window is shown last.
		final PleaseWait w = new PleaseWait(dialog, null, "Please wait", false);
		w.setEscapeEnabled(false);
		final ProjectInformation finalInfo = info;
		(new BackgroundTask() {
			public void run() {
				// The per-project lock is taken on the background thread. The lock is released and
				// the wait window closed in finally, whether the backup finishes or fails.
				ProjectLock lock = new ProjectLock(finalInfo.GetProjectName());
				try {
					lock.acquire();
					projectData.backupProject(finalInfo.GetProjectName(), projectData.getBackupFolder(),
							ProjectManagerUI.this, null);
					// After the backup the project is loaded again with history id 0, then the
					// selected tab and row are refreshed.
					Project2.load(0, finalInfo.GetProjectId(), projectData);
					int projectIndex = inputComponent.getSelectedProjectId();
					tabManager.updateTab(IntegerUtils.toInteger(projectIndex));
					selectRow(projectIndex);
				} catch (ProjectBackupRestoreLockException ex) {
					AbstractApplication.log(Level.INFO, "Cannot backup: ", ex);
					AbstractApplication.log(Level.SEVERE,
							Messages.get(resourceBundle, "backup.restore.is.running", ex));
				} finally {
					lock.release();
					w.cancel();
				}
			}
		}).start();
		w.showDirectly();
	}

	/**
	 * True only after closeAsClosed, which covers the Close button; closing for any other reason
	 * leaves it false.
	 */
	public boolean WasClosed() {
		return result == RESULT_CLOSED;
	}

	public boolean WasCanceled() {
		return result == RESULT_CANCELED;
	}

	public boolean CreateNewProject() {
		return createNewProjectFlag;
	}

	/**
	 * Tells the actual subclass.
	 * 
	 * @return
	 */
	protected abstract Class getDialogClass();

	/**
	 * Decides if loading the given project requires closing the project manager instead of opening the project.
	 * 
	 * @param projectId
	 * @return
	 */
	protected abstract boolean requiresRestore(int projectId);

	/**
	 * Initializes the project data. This must be called before any resource is accessed.
	 * 
	 * @throws ConfigurationException on any failed configuration
	 */
	protected abstract void initData() throws ConfigurationException;

	protected abstract void initSubclassUi();

	/**
	 * Subclass UI comes first because buildLayout reads inputComponent and tabManager.
	 */
	protected void initUi() {
		initSubclassUi();
		buildLayout();
	}

	/**
	 * The tab index is stored only when a tab is selected; -1 keeps the previously stored value.
	 * Divider, checkbox and window bounds are saved every time.
	 */
	protected void saveSettings() {
		inputComponent.saveSettings();
		int selectedTabIndex = tabManager.getSelectedTabIndex();
		if (selectedTabIndex != -1) {
			AbstractApplication.GetApplicationStorage().setInt(LAST_TAB_KEY, selectedTabIndex);
		}
		AbstractApplication.GetApplicationStorage().setInt(SPLITTER_LOCATION_KEY, splitPane.getDividerLocation());
		if (loadLastProjectCheckBox != null) {
			saveLoadLastProjectSetting(AbstractApplication.GetApplicationStorage());
		}
		saveFrameBounds();
	}

	/**
	 * Escape also ends up here, and settings are not saved on cancel.
	 */
	protected void cancelDialog() {
		result = RESULT_CANCELED;
		closeDialog(false);
	}

	/**
	 * OK copies the editor text into info in place and hides the dialog; Cancel only hides it. The
	 * caller tells the two apart by comparing the description afterwards.
	 */
	protected JPanel createDescriptionPanel(final JDialog dialog, final ProjectInformation info) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		final JTextPane tpSummary = new JTextPane();
		tpSummary.setText(info.GetProjectDescription());
		JScrollPane spSummary = new CustomScrollPane(tpSummary);
		spSummary.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

		panel.add(spSummary, BorderLayout.CENTER);

		JPanel pnlButtons = new JPanel();
		pnlButtons.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		panel.add(pnlButtons, BorderLayout.SOUTH);

		// add the two buttons
		JButton btOK = new JButton(Messages.get(resourceBundle, "button.ok"));
		JButton btCancel = new JButton(Messages.get(resourceBundle, "button.cancel"));
		pnlButtons.add(btOK);
		pnlButtons.add(btCancel);
		btOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				info.SetProjectDescription(tpSummary.getText());
				dialog.setVisible(false);
			}
		});
		btCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}
		});

		panel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		return panel;
	}

	/**
	 * Waits in the background until the dialog is shown and painted, then reloads the input component
	 */
	protected void refreshWhenVisible() {
		(new BackgroundTask() {
			// Polls every 10 ms until the window is visible, then waits for the first paint, and
			// only then reloads the input component. Interrupts are ignored, and neither wait has
			// a time limit, so the thread keeps polling until both conditions hold.
			public void run() {
				while (getWindow().isVisible() == false) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
					}
				}
				waitForClose();
				inputComponent.reload();
			}
		}).start();
	}

	/**
	 * A missing position, -1 in either coordinate, centers the window: on a 1920 by 1080 screen a
	 * 700 by 750 window gets x = 610 and y = 165. Each coordinate is then checked on its own, and
	 * one below zero or past the screen size is reset to 0, so a stored x of 2500 on a 1920-wide
	 * screen becomes 0. Only the top-left corner is tested.
	 */
	protected void restoreFrameBounds() {
		// restore the dialogs's size and position
		Window myWindow = getWindow();
		int width = AbstractApplication.GetApplicationStorage().getInt(FRAME_WIDTH_KEY, DEFAULT_FRAME_WIDTH);
		int height = AbstractApplication.GetApplicationStorage().getInt(FRAME_HEIGHT_KEY, DEFAULT_FRAME_HEIGHT);
		int x = AbstractApplication.GetApplicationStorage().getInt(FRAME_X_KEY, -1);
		int y = AbstractApplication.GetApplicationStorage().getInt(FRAME_Y_KEY, -1);
		myWindow.setSize(width, height);
		if (x == -1 || y == -1) {
			Dimension ownerSize = myWindow.getSize();
			Dimension frameSize = myWindow.getSize();
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			x = (screenSize.width - ownerSize.width) / 2;
			y = (screenSize.height - frameSize.height) / 2;
		}
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		if (x < 0 || x > screenSize.width) {
			x = 0;
		}
		if (y < 0 || y > screenSize.height) {
			y = 0;
		}
		myWindow.setLocation(x, y);
	}

	/**
	 * A window that reports zero width or height stores the defaults and -1 coordinates, so the
	 * next restore centers a default-sized window.
	 */
	protected void saveFrameBounds() {
		Window window = getWindow();
		if (window.getWidth() != 0 && window.getHeight() != 0) {
			AbstractApplication.GetApplicationStorage().setInt(FRAME_WIDTH_KEY, window.getWidth());
			AbstractApplication.GetApplicationStorage().setInt(FRAME_HEIGHT_KEY, window.getHeight());
			AbstractApplication.GetApplicationStorage().setInt(FRAME_X_KEY, window.getX());
			AbstractApplication.GetApplicationStorage().setInt(FRAME_Y_KEY, window.getY());
		} else {
			AbstractApplication.GetApplicationStorage().setInt(FRAME_WIDTH_KEY, DEFAULT_FRAME_WIDTH);
			AbstractApplication.GetApplicationStorage().setInt(FRAME_HEIGHT_KEY, DEFAULT_FRAME_HEIGHT);
			AbstractApplication.GetApplicationStorage().setInt(FRAME_X_KEY, -1);
			AbstractApplication.GetApplicationStorage().setInt(FRAME_Y_KEY, -1);
		}
	}

	protected abstract boolean shouldLoadLastProject(ApplicationStorage storage);

	protected abstract void saveLoadLastProjectSetting(ApplicationStorage storage);

	protected void restoreStateOnShow() {
		restoreState(true);
	}

	/**
	 * The stored tab index defaults to 0 and must be valid for the current tab count, since
	 * setSelectedIndex rejects an out-of-range index. Changing the selection also fires the change
	 * listener from createTabs, which selects and activates that tab again.
	 */
	protected void restoreState(boolean refresh) {
		int selectedTabIndex = AbstractApplication.GetApplicationStorage().getInt(LAST_TAB_KEY, 0);
		tabManager.selectTab(selectedTabIndex);
		tabbedPane.setSelectedIndex(selectedTabIndex);
		inputComponent.restoreSettings();

		int splitLocation = AbstractApplication.GetApplicationStorage().getInt(SPLITTER_LOCATION_KEY,
				DEFAULT_SPLITTER_LOCATION);
		splitPane.setDividerLocation(splitLocation);

		if (loadLastProjectCheckBox != null) {
			boolean loadLast = shouldLoadLastProject(AbstractApplication.GetApplicationStorage());
			loadLastProjectCheckBox.setSelected(loadLast);
		}
		// The tree refresh is skipped when refresh is false, which leaves the input component as
		// it was built.
		if (refresh) {

			inputComponent.refreshTree();
		}
	}

	/**
	 * Despite the name, waits only until the dialog's first paint has set painted, polling every
	 * 10 ms; once set the flag stays true, so later calls return at once.
	 */
	protected void waitForClose() {
		while (painted == false) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Performs the placing of the dialog onscreen
	 */
	protected void packAndPosition() {
		// pack gives every component its preferred size first; restoreFrameBounds then replaces
		// the overall size and position with the stored ones.
		dialog.pack();
		restoreFrameBounds();
	}

	/**
	 * The input view sits in a scroll pane in the top half of a vertical split, the tabs fill the
	 * bottom half, and the button bar runs along the bottom edge.
	 */
	protected void buildLayout() {

		contentPane.setLayout(new BorderLayout());

		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitPane.setOneTouchExpandable(true);
		splitPane.setDividerSize(8);

		CustomScrollPane sp = new CustomScrollPane(createInputPanel());
		splitPane.setTopComponent(sp);
		splitPane.setBottomComponent(createTabs());
		contentPane.add(splitPane, BorderLayout.CENTER);

		contentPane.add(createButtonBar(), BorderLayout.SOUTH);
	}

	/**
	 * gridy starts at -1 and is increased before each add, so the checkbox lands in row 0 and the
	 * button row in row 1; the weightx of 2.0 applies only to the button row. Help sits on the
	 * left, New, Load and Close on the right. The Close button is added only when dialog exists,
	 * which it does whenever the constructor builds the layout.
	 */
	protected Component createButtonBar() {
		JPanel bottomPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gridBagConstraints11 = new GridBagConstraints();

		gridBagConstraints11.insets = new Insets(4, 7, 0, 4);
		gridBagConstraints11.gridx = 0;
		gridBagConstraints11.gridy = -1;
		gridBagConstraints11.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints11.gridy += 1;
		gridBagConstraints11.anchor = GridBagConstraints.WEST;
		loadLastProjectCheckBox = new JCheckBox(Messages.get(resourceBundle, "load.last.project"));
		bottomPanel.add(loadLastProjectCheckBox, gridBagConstraints11);
		gridBagConstraints11.insets = new Insets(4, 4, 4, 4);
		gridBagConstraints11.gridy += 1;
		gridBagConstraints11.weightx = 2.0;
		JPanel buttonsPanel = new JPanel(new BorderLayout());
		JPanel pnlButtons = new JPanel();
		helpButton = new JButton(new HelpAction());
		pnlButtons.add(helpButton);
		buttonsPanel.add(pnlButtons, BorderLayout.WEST);

		// The help hook also runs once while the button bar is built, not only when the button is
		// pressed; by default it does nothing.
		onHelp();

		pnlButtons = new JPanel();

		createNewProjectButton = new JButton(new CreateNewProjectAction());
		pnlButtons.add(createNewProjectButton);
		loadProjectButton = new JButton(new LoadProjectAction());
		pnlButtons.add(loadProjectButton);

		if (dialog != null) {
			closeButton = new JButton(new CloseAction());
			pnlButtons.add(closeButton);
		}

		buttonsPanel.add(pnlButtons, BorderLayout.EAST);
		bottomPanel.add(buttonsPanel, gridBagConstraints11);
		return bottomPanel;
	}

	/**
	 * Tab i of tabbedPane is tab i of tabManager, which restoreState and the change listener rely
	 * on when they pass indexes between the two.
	 */
	protected Component createTabs() {
		tabbedPane = new JTabbedPane();
		int total = tabManager.tabCount();
		for (int i = 0; i < total; i++) {
			ProjectTab tab = tabManager.getTab(i);
			tabbedPane.add(tab.getTabComponent());
			tabbedPane.setTitleAt(i, tab.getTabTitle());
		}
		tabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Every selection change makes tabManager select the same index and activate its
				// current tab.
				int selected = tabbedPane.getSelectedIndex();
				tabManager.selectTab(selected);
				tabManager.getCurrentTab().activate();
			}
		});
		return tabbedPane;
	}

	protected Component createInputPanel() {
		return inputComponent.getView();
	}

	protected void onHelp() {
		// does nothing by default
	}

	/**
	 * Returns false without a message for null. The first project found with a running backup
	 * triggers one warning and a false result; an empty category returns true.
	 */
	private boolean canModifyCategory(ProjectCategory cat) {
		if (cat == null) {
			return false;
		}
		for (Iterator it = cat.GetProjects().iterator(); it.hasNext();) {
			ProjectInformation info = (ProjectInformation) it.next();
			if (this.isBackupRunning(info.GetProjectName())) {
				JOptionPane.showMessageDialog(getWindow(),
						Messages.get(resourceBundle, "backup.restore.is.running"),
						Messages.get(resourceBundle, "warning"),
						JOptionPane.WARNING_MESSAGE);
				return false;
			}
		}
		return true;
	}

	protected void setCreateNewProject(boolean createNewProject) {
		this.createNewProjectFlag = createNewProject;
	}

	/**
	 * Only removes the project from the store; refreshing the result sets and the view is left to
	 * the caller.
	 */
	public void removeProject(ProjectInformation selectedInformation) {
		projectData.removeProject(selectedInformation);
	}

	Collection getProjectIds() {
		return projectResults.GetProjectsIds();
	}

	/**
	 * Takes the store's project list entries and returns them after the store's own filter.
	 */
	ArrayList getProjectList() {
		ArrayList data = projectData.getProjectListEntries();
		data = projectData.filterProjectList(data);
		return data;
	}

	protected abstract Project2 getProjectService();

	ProjectResultSet getProjectResults() {
		return projectResults;
	}

	String getProjectName(int projectId) {
		return projectResults.GetProjectName(projectId);
	}

	int getProjectIdByName(String name) {
		return projectResults.GetProjectId(name);
	}

	/**
	 * Returns the project ID of the current project.
	 * 
	 * @return the ID of the current project
	 */
	int getSelectedProjectId() {
		// Unlike getSelectedIndex, this resolves the store's current project name to an id, not
		// the input component's selection.
		String currentProject = projectData.getCurrentProjectName();
		return projectResults.GetProjectId(currentProject);
	}

	String getProjectProperty(String key, String defaultVal) {
		return projectData.getProperty(key, defaultVal);
	}

	boolean getBooleanProperty(String key, boolean defaultVal) {
		return projectData.getBooleanProperty(key, defaultVal);
	}

	int getIntProperty(String key, int defaultVal) {
		return projectData.getIntProperty(key, defaultVal);
	}

	void setProjectProperty(String key, String value) {
		projectData.setProperty(key, value);
	}

	void setBooleanProperty(String key, boolean value) {
		projectData.setBooleanProperty(key, value);
	}

	void setIntProperty(String key, int value) {
		projectData.setIntProperty(key, value);
	}

	boolean isValidProjectId(int projectId) {
		return projectResults.IsValidProjectId(projectId);
	}

	/**
	 * Returns a sorted list of project categories
	 * 
	 * @param noAll leaves out the category with id -2
	 * @return Vector of ProjectCategory objects to display
	 */
	Vector getCategories(boolean noAll) {
		// Re-fetches before building, so the result reflects the store at call time. With noAll
		// set, the category with id -2 is skipped; the rest are sorted with the category
		// comparator.
		categoriesResults = projectData.fetchCategories();
		Vector ret = new Vector();
		for (Iterator it = categoriesResults.GetKeys().iterator(); it.hasNext();) {
			ProjectCategory value = (ProjectCategory) categoriesResults.GetValue(it.next());
			if (noAll && value.GetId() == -2) {
				continue;
			}
			ret.add(value);
		}
		Collections.sort(ret, ProjectCategory.kProjectCategoryComparator);
		return ret;
	}

	/**
	 * The parameter is a project id; the result is the category that holds that project, or
	 * whatever the store returns when none does.
	 */
	ProjectCategory getCategoryById(int projectId) {
		return projectData.findCategoryById(projectId);
	}

	void saveCategory(ProjectCategory category) {
		projectData.saveCategory(category);
	}

	void removeCategory(int categoryId) {
		projectData.deleteCategory(categoryId);
	}

	boolean isDuplicateCategoryName(String name) {
		return projectData.isCategoryNameTaken(name);
	}

	/**
	 * Returns the entry list matching a certain category for display in the project categories dialog, with enabled flags and
	 * markers.
	 * 
	 * 
	 * @param pl the current list of projects
	 * @param category the category for which the entry list should be built
	 * @return a vector of category entries
	 */
	Vector buildCategoryEntries(ProjectList pl, ProjectCategory category) {
		Vector ret = new Vector();
		ArrayList projectList = pl.GetProjects();
		projectResults = projectData.loadProjectResults((ProgressFilter) null);
		for (Iterator it = projectList.iterator(); it.hasNext();) {
			ProjectListElement projectListElement = (ProjectListElement) it.next();
			ProjectInformation projectInformation = projectListElement.GetProjectInformation();
			int projectId = projectInformation.GetProjectId();
			if (projectId == -1)
				continue;

			boolean enabled = true;

			// check to see if the project is not currently owned by
			// another category
			ProjectCategory ownerCategory = getCategoryById(projectId);
			if (ownerCategory != null &&
					ownerCategory.GetId() != -2 &&
					ownerCategory.GetId() != category.GetId()) {
				// the project is owned by another category
				enabled = false;
			}
			if (enabled) {
				// check if a backup is running for the project. If so, disable it
				enabled = !isBackupRunning(projectInformation.GetProjectName());
			}
			boolean selected = category.GetProjects().contains(projectInformation);
			String projectName = projectResults.GetProjectName(projectId);
			ret.add(new EditProjectCategoriesDialog.CategoryEntry(projectName, projectId, selected, enabled));
		}
		return ret;
	}

	/**
	 * Returns True if an update is currently running for the given project name
	 * 
	 * @param projectName
	 * @return
	 */
	public boolean isUpdateRunning(String projectName) {
		// Delegates to the store; the backup, move and edit paths use this check to refuse work on
		// a project that is being updated.
		return projectData.isUpdateRunning(projectName);
	}

	/**
	 * Returns True if a backup is currently running for this project name
	 * 
	 * @param projectName
	 * @return
	 */
	public boolean isBackupRunning(String projectName) {
		return projectData.isBackupRunning(projectName);
	}

	/**
	 * Returns a stored category
	 * 
	 * @param liveData - set to true to load from the store, false to load from result set
	 */
	ProjectCategory getCategory(boolean liveData, int categoryId) {
		// liveData true asks the store; false reads the current categoriesResults snapshot by
		// boxed id, which can lag behind the store until the next fetch.
		if (liveData) {
			return projectData.findCategory(categoryId);
		} else {
			Integer key = IntegerUtils.toInteger(categoryId);
			return (ProjectCategory) categoriesResults.GetValue(key);
		}
	}

	ArrayList getCategoryKeys() {
		Set keys = categoriesResults.GetKeys();
		// Returns null when the snapshot has no key set; otherwise a new list, so callers can
		// change it without touching the snapshot.
		return keys != null ? new ArrayList(keys) : null;
	}

	void saveCategories(ArrayList updatedCategories) {
		// When the store's settings are disabled the save is skipped without any message.
		if (projectData.getSettings().isEnabled()) {
			projectData.saveCategories(updatedCategories);
		}
	}

	/**
	 * Returns a list of the project lists
	 * 
	 * @param comparator to sort list
	 * @return the sorted ArrayList of available project lists
	 */
	ArrayList getProjectLists(ProjectListManager.ProjectListNameComparator comparator) {
		// Collects every project list from the store into a new list sorted by the given
		// comparator.
		ProjectListResultSet list = projectData.getProjectLists();
		Set keys = list.GetKeys();
		ArrayList ret = new ArrayList();
		for (Iterator it = keys.iterator(); it.hasNext();) {
			Object key = it.next();
			ret.add((ProjectList) list.GetValue(key));
		}
		Collections.sort(ret, comparator);
		return ret;
	}

	/**
	 * Loads the project information for the given project
	 * 
	 * @param projectId of the project
	 * @param historyId of the history entry
	 * @param info information passed to the loader
	 * @return the loaded information, or null if it could not be loaded
	 */
	public synchronized ProjectInformation getProjectInformation(int projectId, int historyId,
			ProjectInformation info) throws ConfigurationException {
		if (configurationException != null) {
			return null;
		}
		if (!projectResults.IsValidProjectId(projectId)) {
			return null;
		}
		String projectName = projectResults.GetProjectName(projectId);
		ProjectInformation projectInfo = null;
		try {
			projectInfo = loadProjectInformation(projectName, historyId, info);
		} catch (IOException e) {
			AbstractApplication.log(Level.INFO, "Failed to get information for project " + projectName + " : "
					+ e.getMessage(), e);
			return null;
		}
		return projectInfo;
	}

	protected abstract ProjectInformation loadProjectInformation(String projectName, int historyId,
			ProjectInformation information) throws ConfigurationException, IOException;

	public void closeBackupDialog() {
		BackupDialog.clearCurrentProject();
	}

	public void onBackupDialogClosed(boolean backupPerformed) {

		// When every row of the backup dialog was selected all tabs are reloaded; otherwise only
		// the selected project's tab is. In both cases the current row is reselected, and the
		// backup dialog's current project is cleared whether or not a backup ran.
		if (backupPerformed) {
			int projectIndex = inputComponent.getSelectedProjectId();
			if (!backupDialog.allRowsSelected()) {
				tabManager.updateTab(IntegerUtils.toInteger(projectIndex));
			} else {
				tabManager.reloadAll();
			}
			selectRow(projectIndex);
		}
		BackupDialog.clearCurrentProject();
	}

	public void onSelectionChanged(int projectIndex) {
	}

	public void onAfterShow() {
	}

	public void onBeforeShow() {
	}

	/**
	 * Passing null clears the recorded error.
	 */
	public void setConfigurationError(ConfigurationException configurationException) {
		this.configurationException = configurationException;
	}

	/**
	 * Logs the specified message and error and closes the project manager showing the message
	 * 
	 * @param message
	 */
	public void logAndHide(String message) {
		// Logs the message with the recorded error's text, or with nothing when none is recorded,
		// then closes without saving settings and shows the message in an error box.
		AbstractApplication.log(Level.INFO, message + " : "
				+ (configurationException == null ? "" : configurationException.getMessage()));
		closeDialogWithMessage(false, message);
		return;
	}

	/**
	 * Records the error first, so logAndHide logs its text and the store receives it on shutdown.
	 */
	public void handleConfigurationError(ConfigurationException configException, String message) {
		setConfigurationError(configException);
		logAndHide(message);
	}

	/**
	 * Owner frame of zero size, undecorated and not resizable, whose icon is one of two bundled
	 * images chosen by AbstractApplication.GetApplicationType().
	 */
	private static class FalseFrame extends JFrame {
		public FalseFrame(String title) {
			super(title);
			Image img = null;
			if (AbstractApplication.GetApplicationType() == 0) {
				img = Toolkit.getDefaultToolkit().createImage(
						ClassLoader
								.getSystemResource("com/evdevel/awebrank/ui/logo.png"));
			} else {
				img = Toolkit.getDefaultToolkit().createImage(
						ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/logo.png"));
			}
			setIconImage(img);
			// setUndecorated must be called before the frame becomes displayable, which holds
			// because it runs in the constructor, before setVisible.
			setUndecorated(true);
			setSize(0, 0);
			setResizable(false);
		}
	}

	/**
	 * Closes the current dialog and sets the result to RESULT_CLOSED
	 */
	class CloseAction extends AbstractAction {
		/**
		 * Labels the action with the shared close text.
		 */
		CloseAction() {
			putValue(Action.NAME, CLOSE_LABEL);
		}

		/**
		 * Closes as closed, so settings are saved and WasClosed becomes true.
		 */
		public void actionPerformed(java.awt.event.ActionEvent e) {
			closeAsClosed();
		};
	}

	/**
	 * Loads the selected project, or closes the dialog if the project requires it.
	 */
	class LoadProjectAction extends AbstractAction {
		/**
		 * Labels the action with the shared load text.
		 */
		LoadProjectAction() {
			putValue(Action.NAME, LOAD_PROJECT_LABEL);
		}

		/**
		 * When the subclass says the project needs a restore, the manager closes with settings
		 * saved instead of opening it, and result keeps its current value, which is RESULT_OK
		 * unless changed earlier.
		 */
		public void actionPerformed(java.awt.event.ActionEvent e) {
			int projectId = inputComponent.getSelectedProjectId();
			if (requiresRestore(projectId)) {
				closeDialog(true);
				return;
			}
			openProject(projectId);
		};
	}

	/**
	 * Creates a new project
	 */
	class CreateNewProjectAction extends AbstractAction {
		/**
		 * Labels the action with the shared new-project text.
		 */
		CreateNewProjectAction() {
			putValue(Action.NAME, NEW_PROJECT_LABEL);
		}

		/**
		 * Delegates entirely to the subclass's createProject.
		 */
		public void actionPerformed(java.awt.event.ActionEvent e) {
			createProject();
		};
	}

	/**
	 * Invokes the help hook
	 */
	class HelpAction extends AbstractAction {
		/**
		 * Labels the action with the shared help text.
		 */
		HelpAction() {
			putValue(Action.NAME, HELP_LABEL);
		}

		/**
		 * Runs the same hook that createButtonBar calls once at build time.
		 */
		public void actionPerformed(java.awt.event.ActionEvent e) {
			onHelp();
		};
	}

	/**
	 * Main dialog window, created with true as the third EscapeDialog argument; Escape routes to
	 * cancelDialog, so it sets RESULT_CANCELED and skips saving settings.
	 */
	private class ProjectManagerDialog extends EscapeDialog {
		public ProjectManagerDialog(Frame owner, String title) {
			super(owner, title, true);
		}

		@Override
		protected void DoEscape() {
			cancelDialog();
		}

		// records that the dialog has been painted
		@Override
		public void paint(Graphics g) {
			super.paint(g);
			// Set after the superclass paint, so the flag only turns true once a paint has
			// completed; waitForClose polls it.
			painted = true;
		}
	}
}
