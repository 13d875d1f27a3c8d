/*
 * Base class for the project manager window. It shows a dialog with a project table, a tabbed pane
 * of project details and a button bar, and lets the user edit categories, descriptions and
 * backups. The constructor creates the dialog and calls the subclass's initComponents, which must
 * set projectRepository. It then loads the project and category result sets and builds the content
 * pane. After every repository change the cached projectResultSet or categoriesResultSet is read
 * again, and refreshSelection redraws inputComponent. Every close goes through closeWithMessage.
 * It runs only once, saves settings when asked, hands any recorded initException to the repository
 * and hides the dialog on the event thread.
 */
package com.evdevel.ui.projectmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.GroupThread;
import com.evdevel.ReportSettings;
import com.evdevel.data.ProjectCategory;
import com.evdevel.data.ProjectList;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.db.ServerSession;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectInformation;
import com.evdevel.project.ProjectManager;
import com.evdevel.resultset.ProjectCategoriesResultSet;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.resultset.ProjectListResultSet;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.BackupDialog;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.PleaseWait;
import com.evdevel.ui.ProjectListManager;
import com.evdevel.ui.ToggleHandler;
import com.evdevel.util.AccessGroup;
import com.evdevel.util.BackupRestoreLock;
import com.evdevel.util.ConfigurationListener;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ProjectBackupRestoreLockException;
import com.evdevel.util.TransferListener;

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

public abstract  class ProjectManagerUI implements ConfigurationListener, ProjectManagerCallbacks, ToggleHandler , TransferListener, com.evdevel.ui.projectmanager.ProjectManagerDialog
{
	/**
	 * Set by the first closeWithMessage and never cleared, so after that Show and every further
	 * close request return at once.
	 */
	private boolean closing = false;

	/**
	 * Assigned by the subclass in initComponents; the constructor uses it right after that call to
	 * load projects and categories.
	 */
	protected ProjectManager projectRepository;

	/**
	 * Owner frame created only when the manager is embedded or an owner frame is passed in;
	 * otherwise null. It is hidden on close and disposed when initialization fails.
	 */
	private JFrame floatingFrame = null;

	/**
	 * Size used when no size is stored, and written back by saveWindowBounds when the window has
	 * zero width or height.
	 */
	public static final int DEFAULT_FRAME_WIDTH = 700;
    public static final int DEFAULT_FRAME_HEIGHT = 750;
    public static final String FRAME_WIDTH_KEY = "ProjectManagerUI.kFrameWidth";
    public static final String FRAME_HEIGHT_KEY = "ProjectManagerUI.kFrameHeight";
    public static final String FRAME_X_KEY = "ProjectManagerUI.kFrameX";
    public static final String FRAME_Y_KEY = "ProjectManagerUI.kFrameY";
    /**
     * -1 means no stored position; restoreWindowBounds then centres the window on the screen.
     */
    private static final int DEFAULT_X = -1;
    private static final int DEFAULT_Y = -1;

    /**
     * Created in createBottomPanel. restoreState sets it from matchesFilter, and saveSettings
     * calls applyFilter only while it exists.
     */
    protected JCheckBox loadLastProjectCheckBox;
    public static final String SHOW_PROJECT_MANAGER_KEY = "ProjectManagerUI.kShowProjectManager";

	protected JDialog dialog;
	/**
	 * Holds one of the RESULT_* values; the int default 0 equals RESULT_OPEN until a close, hide
	 * or cancel changes it.
	 */
	protected int dialogResult;
	/**
	 * Set to true by ProjectManagerDialog.paint; waitForInit polls it.
	 */
	private boolean painted = false;

	/**
	 * These labels are looked up once, when the class is loaded, from the application's resource
	 * bundle.
	 */
	protected static final ResourceBundle resourceBundle = AbstractApplication.getResourceBundle();
	protected static final String helpButtonText = LocalizedStrings.getString(resourceBundle, "button.help");
	protected static final String closeButtonText = LocalizedStrings.getString(resourceBundle, "button.close");
	protected static final String loadProjectButtonText = LocalizedStrings.getString(resourceBundle, "load.project.button");
	protected static final String newProjectButtonText = LocalizedStrings.getString(resourceBundle, "new.project");

	/**
	 * closeButton stays null unless createBottomPanel finds a dialog; setCloseEnabled checks for
	 * that.
	 */
	protected JButton helpButton, closeButton, loadProjectButton, createNewProjectButton;

	protected JPanel contentPane;

	/**
	 * Replaced after each repository change (update, delete, backup). Id and name lookups read
	 * whichever set is current.
	 */
	protected ProjectResultSet projectResultSet;
	protected ProjectCategoriesResultSet categoriesResultSet;
    protected BackupDialog backupDialog;
	protected boolean embedded;
	protected JSplitPane splitPane;
	protected CustomScrollPane projectScrollPane;
	protected JTabbedPane tabbedPane;
	/**
	 * Supplies the tab panels and caches project information per id; removeCachedIfPresent drops
	 * one entry so that the next refreshSelection loads it again.
	 */
	protected ProjectPanelManager tabController;

	/**
	 * Project table and totals view; it must exist before initialize, because buildContentPane
	 * takes both of its components.
	 */
	protected ProjectManagerInputComponent inputComponent;

	public static final String LAST_TAB_SELECTED_KEY = "ProjectManagerUI.kLastInformationTabSelected";
	public static final String SPLITTER_LOCATION_KEY = "ProjectManagerUI.kSplitterLocation";
	/**
	 * Divider position in pixels used when no splitter location is stored.
	 */
	public static final int DEFAULT_SPLITTER_LOCATION = 420;

    public static final String manageProjectsTitle = LocalizedStrings.getString(resourceBundle, "manage.projects");
    /**
     * Recorded by onConfigurationError. The constructor throws it if it is set after the initial
     * loads, getProjectInformation returns null while it is set, and closeWithMessage passes it
     * (even when null) to the repository.
     */
    private ConfigurationException initException;
    /**
     * Set only through setCreateNewProject and read through CreateNewProject().
     */
    private boolean createNewProject;
    
    /**
     * Values for dialogResult; WasClosed and WasCanceled compare against them, and RESULT_HIDDEN
     * keeps Show from making the dialog visible.
     */
    protected static final int RESULT_OPEN = 0;
    protected static final int RESULT_CANCELED = 1;
    protected static final int RESULT_CLOSED = -1;
    protected static final int RESULT_HIDDEN = 2;

    /**
     * Undecorated 0x0 frame that cannot be resized; it gives the dialog an owner that carries the
     * application icon. Application type 0 selects one logo, and every other type selects the
     * other.
     */
    private static class FalseFrame extends JFrame
    {
        public FalseFrame(String title)
        {
            super(title);
            Image ic = null;
	        
			if (AbstractApplication.GetApplicationType() == 0) {
				ic = Toolkit.getDefaultToolkit().createImage(ClassLoader.getSystemResource("com/evdevel/ui/images/logo-awr.png"));
			} else {
				ic = Toolkit.getDefaultToolkit().createImage(ClassLoader.getSystemResource("com/evdevel/ui/images/logo-alm.png"));
			}
            setIconImage(ic);
            setUndecorated(true);
            setSize(0, 0);
            setResizable(false);
        }
    }

    /**
     * Help button action; showHelp hooks the "prjman" help topic to helpButton.
     */
    class HelpAction extends AbstractAction
	{
		HelpAction()
		{
			putValue(NAME, helpButtonText);
		}

		public void actionPerformed(ActionEvent ev)
		{
			showHelp();
		}
	}

	class CreateNewProjectAction extends AbstractAction
	{
	    CreateNewProjectAction()
	    {
	        putValue(NAME, newProjectButtonText);
	    }
	    
	    public void actionPerformed(ActionEvent ev) {
	        createProject();
	        
	    }
	}
	
	/**
	 * If the subclass reports the selected project as locked, the manager closes with settings
	 * saved and nothing is opened; dialogResult is left as it was. Otherwise the subclass opens
	 * the project.
	 */
	class LoadProjectAction extends AbstractAction
	{
	    LoadProjectAction()
	    {
	        putValue(NAME, loadProjectButtonText);
	    }
	    
	    public void actionPerformed(ActionEvent ev) {
	        int projectId = inputComponent.getSelectedProjectId();
	        if(isProjectLocked(projectId)) {
		        ProjectManagerUI.this.finish(true);
	            return;
	        }	            
	        openProject(projectId);        	        
	    }
	}
	
	/**
	 * Closes with RESULT_CLOSED and saves settings.
	 */
	class CloseAction extends AbstractAction
	{
		CloseAction()
		{
			putValue(NAME, closeButtonText);
		}

		public void actionPerformed(ActionEvent ev)
		{
			closeProjectManager();
		}
	}
	

	/**
	 * With no owner frame and not embedded, the dialog is parented to the main frame. Otherwise a
	 * zero-size undecorated frame, made visible, becomes its owner. initComponents() must set
	 * projectRepository before the loads below. Errors reported through onConfigurationError()
	 * while loading release the repository, the dialog and any floating frame, and are thrown here,
	 * before the UI is built.
	 */
	public ProjectManagerUI(Frame frame, boolean embedded) throws ConfigurationException {
		
		
		this.embedded = embedded;

		JFrame parentFrame = null;

		// Only a standalone manager without an owner is parented to the main frame; every other
		// case gets its own hidden-size owner frame.
		if (!embedded && frame == null) 
		{
			parentFrame = AbstractUserInterface.getMainFrame();
			floatingFrame = null;
		} 
		else 
		{
			floatingFrame = new FalseFrame(manageProjectsTitle);
			// The owner is made visible before the dialog is created.
			floatingFrame.setVisible(true);
			parentFrame = floatingFrame;
		}

		dialog = new ProjectManagerDialog(parentFrame, manageProjectsTitle);
		contentPane = (JPanel) dialog.getContentPane();
		
		initComponents();
		// The null DatabaseAccess and the upgrade flag are passed straight to the repository;
		// errors during these loads arrive through onConfigurationError rather than as exceptions
		// here.
		projectResultSet = projectRepository.refreshProjects((DatabaseAccess) null, ProjectManager.isDbUpgraded());
		categoriesResultSet = projectRepository.refreshProjectCategories(ProjectManager.isDbUpgraded());
		// Any error recorded during the two loads is reported and executed on the repository, and
		// the windows are released before it is thrown, so no UI is built.
		if(initException != null) {
			projectRepository.reportError(initException);
			projectRepository.execute();
			dialog.dispose();
			if (floatingFrame != null)
				floatingFrame.dispose();
			throw initException;		
		}
		// initModels must run before buildContentPane; finishLayout packs and then applies the
		// stored bounds.
		initialize();
		finishLayout();
	}

	public void Show() {
		// A manager that has already been closed cannot be shown again.
		if(closing) 
			return;
		
		// Reapplies the stored tab, splitter position and check box state and refreshes the view
		// before the dialog appears.
		restoreState(true);
		
		inputComponent.updateView(true);

		// Off the event thread the caller blocks in invokeAndWait until setVisible returns there.
		if (SwingUtilities.isEventDispatchThread() == true) {
			// If hideProjectManager ran during the steps above, dialogResult is RESULT_HIDDEN and
			// the dialog stays hidden.
			if (dialogResult != RESULT_HIDDEN)
				dialog.setVisible(true);
		} else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						if (dialogResult != RESULT_HIDDEN)
							dialog.setVisible(true);
					}
				});
			} catch (InterruptedException e) {
				// Failures are only logged; the caller gets no indication that the dialog was not
				// shown.
				AbstractApplication.log(Level.INFO, "Failed displaying the project manager" , e);
			} catch (InvocationTargetException e) {
				AbstractApplication.log(Level.INFO, "Failed displaying the project manager" , e);
			}
		}
	}

	public Window getWindow() {
		return dialog;
	}

	public void closeProjectManager() {
		// The result is set before finish, so WasClosed is already true when the dialog goes away.
		this.dialogResult = RESULT_CLOSED;
		this.finish(true);
	}

	public void hideProjectManager() {
		// RESULT_HIDDEN also stops any later Show call from making the dialog visible, although
		// closing already blocks such calls.
		this.dialogResult = RESULT_HIDDEN;
		this.finish(true);
	}

	public void finish(boolean save) {
		// Same as closeDialog: closes with no message, saving settings when asked.
		closeWithMessage(save, null);
	}

	public void closeDialog(boolean saveSettings) {
		closeWithMessage(saveSettings, null);
	}
	
	public void closeWithMessage(boolean save, String message) {
		// The flag is set before any work, so a nested or repeated call during the close does
		// nothing.
		if(closing) 
			return;
		
		closing = true;
		// Loading is stopped before the settings are read and saved.
		if(inputComponent != null)
			inputComponent.stopLoading();
		if(save) 
			saveSettings();
		
		// The repository is null only if initComponents did not set it. initException is passed
		// even when it is null.
		if(projectRepository != null) {
			projectRepository.reportError(initException);
			projectRepository.execute();
		}			
        
		// The message and hiding must happen on the event thread. Off that thread, invokeAndWait
		// makes the caller wait until the error dialog, if any, is dismissed.
		if (SwingUtilities.isEventDispatchThread() == true) {
			closeDialogOnError(message);
		} else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						closeDialogOnError(message);
					}
				});						
			} catch (InterruptedException e) {
				AbstractApplication.log(Level.INFO, "Failed to display the project manager error message: ", e);
			} catch (InvocationTargetException e) {
				AbstractApplication.log(Level.INFO, "Failed to display the project manager error message: ", e);
			}
		}
	}
	
	private void closeDialogOnError(final String message) {

        // The message is placed into the localized "prj.man.dlg.err" text and shown before the
        // window is hidden.
        if(message != null) {
    		JOptionPane.showMessageDialog(dialog, LocalizedStrings.format(resourceBundle, "prj.man.dlg.err", message), resourceBundle.getString("error"), JOptionPane.ERROR_MESSAGE);    		    			
        }
		
        // A non-null message also reports a failed server connection to the application before the
        // dialog and any floating frame are hidden.
        if (EventQueue.isDispatchThread() == true) {
        	if(message != null) {
        		AbstractApplication.HandleServerConnectionFailed(true);
        	}
            dialog.setVisible(false);

            if (floatingFrame != null) 
                floatingFrame.setVisible(false);
            		
        } else {
                // Unlike the caller, this path queues the work and returns without waiting.
                SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                	if(message != null) {
                		AbstractApplication.HandleServerConnectionFailed(true);
                	}
                    dialog.setVisible(false);

                    if (floatingFrame != null) 
                        floatingFrame.setVisible(false);

                }
            });
        }
		
	}

	/**
	 * Reads the selection in the project table, not the repository's current project; compare
	 * getSelectedProjectId below.
	 */
	public int getSelectedId() {
		return inputComponent.getSelectedProjectId();
	}

	public String GetSelectedProjectName() {
	    // The name comes from the cached result set for the id selected in the table.
	    return projectResultSet.GetProjectName(inputComponent.getSelectedProjectId());
	}
	
	ProjectInformation getProjectInfo(boolean fromServer, int projId)
	{
	    // With fromServer the project list is read from the repository again, and the lookup uses
	    // the new set.
	    if (fromServer) {
	    	projectResultSet = projectRepository.getProjects((DatabaseAccess)null);
	    }
	    return projectResultSet.GetProjectInfo(projId);
	}

	public void setTabComponent(int index, Component component) {
		tabbedPane.setComponentAt(index, component);
	}

	protected void refreshSelection(int selectedId) {
		// The id is validated against the table first; deleteCategory passes -1 after its category
		// is gone.
		inputComponent.validateSelection(selectedId);
		inputComponent.refresh();
	}

	public void deleteCategory(ProjectCategory cat) {
		// Nothing happens for a null category, for one with a member under backup, or when the
		// user does not answer yes.
		if (cat == null)
			return;

		if (!isCategoryEditable(cat)) {
			return;
		}

		int valid = JOptionPane.showConfirmDialog(getWindow(), LocalizedStrings.format(
				resourceBundle, "prj.categories.del.conf",
				cat.GetName()), LocalizedStrings.getString(resourceBundle,
				"warning"), JOptionPane.YES_NO_OPTION);

		if (valid != JOptionPane.YES_OPTION)
			return;

	    // After deletion the categories are read again and the table is refreshed with selection
	    // -1.
	    projectRepository.deleteProjectCategory(cat.GetId());
		categoriesResultSet = projectRepository.getProjectCategories();
		refreshSelection(-1);
	}

	public void editProjectDescription(int projId) {
		ProjectInformation pi = projectResultSet.GetProjectInfo(projId);
		// Returns without a dialog when the id is not in the cached project set, or when a backup
		// or restore holds the project's lock.
		if (pi == null)
			return;
		
		if(isBackupRunning(pi.GetProjectName())) {
            JOptionPane.showMessageDialog(getWindow(), LocalizedStrings.getString(
                    resourceBundle, "backup.restore.is.running"), LocalizedStrings
                    .getString(resourceBundle, "warning"),
            JOptionPane.WARNING_MESSAGE);
            return;
		}

		String oldDescription = null;
		oldDescription = pi.GetProjectDescription();
	    // The edit dialog is owned by whatever window type getWindow returns: Dialog or Frame.
	    EscapeDialog dlg;
		if (getWindow() instanceof Dialog)
			dlg = new EscapeDialog((Dialog) getWindow(), LocalizedStrings
					.getString(resourceBundle, "edit.category.description"), true);
		else
			dlg = new EscapeDialog((Frame) getWindow(), LocalizedStrings
					.getString(resourceBundle, "edit.category.description"), true);

		JPanel dlgPanel = (JPanel) dlg.getContentPane();
		dlgPanel.setLayout(new BorderLayout());

		
		// The OK button is the only thing that writes a new description into pi; Cancel leaves it
		// unchanged.
		dlgPanel.add(createDescriptionPanel(dlg, pi), BorderLayout.CENTER);
		dlg.pack();
		// The fixed 300x150 size replaces the packed size.
		dlg.setSize(new Dimension(300, 150));
		dlg.setLocationRelativeTo(getWindow());
	   
		dlg.setVisible(true);

		// if the description wasn't changed there is nothing to do here
		if (oldDescription.equals(pi.GetProjectDescription()))
			return;

		// The description is saved to the repository, and the project set is reloaded before the
		// selection is redrawn.
		saveProjectInformation(pi);

		projectResultSet = projectRepository.getProjects((DatabaseAccess)null);

		// drop the cached information of the selected project and reload it
		int selId = inputComponent.getSelectedProjectId();
		tabController.removeCachedIfPresent(selId);
		refreshSelection(selId);
	}

	public void renameCategory(ProjectCategory cat) {
		if (cat == null)
			return;

		if (!isCategoryEditable(cat)) {
			return;
		}

		String newName = (String) JOptionPane.showInputDialog(getWindow(),
				LocalizedStrings.getString(resourceBundle,
						"rename.project.category"), LocalizedStrings.getString(
						resourceBundle, "newname.project.category"),
				JOptionPane.INFORMATION_MESSAGE, null, null, cat.GetName());

		// Cancel, a blank name after trimming, or the unchanged name ends the rename. For example,
		// "  Web " becomes "Web" before it is compared.
		if (newName == null || (newName = newName.trim()).length() <= 0
				|| newName.equals(cat.GetName()))
			return;

		// A duplicate name shows a warning, and the rename starts over with the category's current
		// name as the default.
		if (projectRepository.hasProjectCategory(newName)) {
			JOptionPane.showMessageDialog(getWindow(), LocalizedStrings.getString(
					resourceBundle, "prj.categories.name.duplicate"),
					LocalizedStrings.getString(resourceBundle, "warning"),
					JOptionPane.WARNING_MESSAGE);

			renameCategory(cat);
			return;
		}

		// The category object is renamed in place before it is saved, then the categories are read
		// again.
		cat.SetName(newName);
		projectRepository.saveProjectCategory(cat);

		categoriesResultSet = projectRepository.getProjectCategories();

		refreshSelection(inputComponent.getSelectedProjectId());
	}

	public abstract void openProject(int selectedProjectId);
    public abstract void createProject();

	
	public void deleteProject(int selId) {
		// The subclass hook runs before the cached information of the currently selected project
		// is dropped.
		beforeDeleteProject(selId);
		int selProjectId = inputComponent.getSelectedProjectId();
		tabController.removeCachedIfPresent(selProjectId);
        
        // The server session cache is cleared, and the project list is read again with the refresh
        // flag forced to true.
        ServerSession.invalidateCache();

        projectResultSet = projectRepository.refreshProjects((DatabaseAccess) null, true);
		// The old category set is marked out of sync before the categories are fetched again.
		categoriesResultSet.SetInSync(false);
		categoriesResultSet = projectRepository.getProjectCategories();
		
		refreshSelection(selProjectId);
	}
	
	public abstract void beforeDeleteProject(int selId);

	public abstract void renameProject(int projectId);

	/**
	 * The projects could not be read (loading was cancelled): none can be opened from the manager.
	 */
	public void markProjectsUnavailable() {
		if (loadProjectButton != null)
			loadProjectButton.setEnabled(false);
	}

	/**
	 * The information of the project with the id from the manager's project list; with refresh the
	 * list is read again from the repository first (the first of a series of look-ups does it).
	 */
	ProjectInformation getProjectInformationAt(boolean refresh, int projectId) {
		if (refresh)
			projectResultSet = projectRepository.getProjects((DatabaseAccess) null);
		return projectResultSet.GetProjectInfo(projectId);
	}

	/**
	 * Turns the close button on or off (it is there only when the manager is a dialog of its own).
	 */
	public void setCloseEnabled(boolean enabled) {
		if (closeButton != null)
			closeButton.setEnabled(enabled);
	}
	

	String askCategoryName(Window parent, String old) {
		// Returns null on cancel; otherwise it returns the trimmed name. Blank or already used
		// names show a warning and ask again with the original default, so the typed text is not
		// kept. For example, "  QA " is returned as "QA" if no category has that name.
		String retVal = JOptionPane.showInputDialog(parent, LocalizedStrings
				.getString(resourceBundle, "prj.categories.name"), old);

		if (retVal == null)
			return null;

		if (retVal.trim().length() == 0) {
			JOptionPane.showMessageDialog(
					parent,
					LocalizedStrings.getString(resourceBundle,
							"prj.categories.name.empty"),
					LocalizedStrings.getString(resourceBundle, "warning"),
					JOptionPane.WARNING_MESSAGE);

			return askCategoryName(parent, old);
		}

		if (projectRepository.hasProjectCategory(retVal.trim())) {
			JOptionPane.showMessageDialog(parent, LocalizedStrings.getString(
					resourceBundle, "prj.categories.name.duplicate"),
					LocalizedStrings.getString(resourceBundle, "warning"),
					JOptionPane.WARNING_MESSAGE);

			return askCategoryName(parent, old);
		}

		return retVal.trim();
	}

	public void createCategory() {
	    String retVal = askCategoryName(dialog, null);

		if (retVal == null)
			return;

		// New category with id -1, an empty description and no projects; the edit dialog gets it
		// to pick member projects.
		ProjectCategory cat = new ProjectCategory(-1, retVal, "",
				new ArrayList());

		// allow editing selected projects for the new category
		new EditProjectCategoriesDialog(this, null, dialog, cat);

		// The dialog object is not kept; the category set and the table are read again after it
		// returns.
		categoriesResultSet = projectRepository.getProjectCategories();

		refreshSelection(inputComponent.getSelectedProjectId());
	}
	


    public void saveProjectInformation(ProjectInformation projectInfo) {
        // Writes the information to the repository and then reloads the project set, so later
        // lookups see the change.
        projectRepository.updateProject(projectInfo);
        projectResultSet = projectRepository.getProjects((DatabaseAccess)null);
    }
	
	public void editCategoryProjects(ProjectCategory cat) {

		// A category with a member under backup or restore shows a warning and is not edited.
		if (!isCategoryEditable(cat)) {
			return;
		}

		// allow editing the projects of the given category
		ProjectCategoriesManager manager = null;
		// The categories manager is owned by the current window, as a JFrame or as a JDialog.
		if (getWindow() instanceof JFrame)
			manager = new ProjectCategoriesManager((JFrame) getWindow(), this);
		else
			manager = new ProjectCategoriesManager((JDialog) getWindow(), this);

		manager.setSelectedCategory(cat);
		manager.showDialog();

		// After showDialog returns, the categories are read again and the current selection is
		// redrawn.
		categoriesResultSet = projectRepository.getProjectCategories();

		refreshSelection(inputComponent.getSelectedProjectId());
	}

	public void moveProjectToCategory(int projectID, int category) {
		// Both lookups run first; nothing changes when the target id has no category.
		ProjectCategory cat = projectRepository.getProjectCategoryById(category);
		ProjectCategory oldCategory = projectRepository.getCategoryOfProject(projectID);

		if (cat == null)
			return;

		ProjectInformation info = null;
        try
        {
        	// The project's information comes from the tab controller's cache or loader. A failure
        	// is reported through reportError, which closes the whole manager without saving
        	// settings and shows the message.
        	info = tabController.getProjectInformation(projectID, ProjectManagerUI.RESULT_OPEN);
        }
        catch (ConfigurationException e)
        {
            reportError(e,"Failed getting project information for ID : " + projectID + " when moving project: ");
            return;
        }

		if (isBackupRunning(info.GetProjectName())) {
            JOptionPane.showMessageDialog(getWindow(), LocalizedStrings.getString(
                    resourceBundle, "backup.restore.is.running"), LocalizedStrings
                    .getString(resourceBundle, "warning"),
            JOptionPane.WARNING_MESSAGE);
            return;
		}

		// Both changed categories are saved in one call. For example, moving project 5 from
		// category 3 to 7 saves category 3 without it and category 7 with it; without an old
		// category only the target is saved.
		ArrayList cats = new ArrayList();

		if (oldCategory != null) {
			oldCategory.GetProjects().remove(info);
			cats.add(oldCategory);
		}
        
		cat.AddProject(info);
		cats.add(cat);
		

		projectRepository.saveProjectCategories(cats);
		categoriesResultSet = projectRepository.getProjectCategories();
		
		refreshSelection(inputComponent.getSelectedProjectId());
	}

	public void backupProject(final ProjectInformation info) 
	{
		// The rights check comes before the null check. Then an update or backup lock on the
		// project's name stops the backup with a warning.
		if(!AbstractApplication.HasRight(7)) {
				AbstractUserInterface.showNoRightsWarning();
				return;
		}
		if (info == null) {
			return;
		}
        
		if (isUpdateRunning(info.GetProjectName())) {
            JOptionPane.showMessageDialog(getWindow(), LocalizedStrings.getString(
                    resourceBundle, "update.is.running.this"), LocalizedStrings
                    .getString(resourceBundle, "warning"),
            JOptionPane.WARNING_MESSAGE);
            return;
		}
		
        if (isBackupRunning(info.GetProjectName())) {
            JOptionPane.showMessageDialog(getWindow(), LocalizedStrings.getString(
                    resourceBundle, "backup.restore.is.running"), LocalizedStrings
                    .getString(resourceBundle, "warning"),
            JOptionPane.WARNING_MESSAGE);
            return;
        }

        // The wait dialog cannot be closed with Escape; only the worker's finally block closes it.
        final PleaseWait pw = new PleaseWait(dialog, null, "Please wait", false);
        pw.setEscapeEnabled(false);
        
        (new GroupThread() {
        	public void run() {
        		// The lock is keyed by project name. While it is held, the serialized entry is
        		// written to the repository's backup folder, with this object as transfer
        		// listener, and the project information is saved.
        		BackupRestoreLock lock = new BackupRestoreLock(info.GetProjectName());
        		try 
        		{
        			lock.acquire();
                    projectRepository.saveSerializedEntry(info.GetProjectName(), projectRepository.getBackupFolder(), ProjectManagerUI.this, null);
        			AbstractProject.saveProjectInformation(RESULT_OPEN, info.GetProjectId(), projectRepository);
                    // Runs on the worker thread: it drops the selected project's cached
                    // information and redraws the selection so that the new backup state shows.
                    int selId = inputComponent.getSelectedProjectId();
                    tabController.removeCachedIfPresent(selId);
                    refreshSelection(selId);
        		} 
        		catch (ProjectBackupRestoreLockException e) 
        		{			
        			// A lock conflict is only logged, once at INFO and once at SEVERE, with no
        			// message box.
        			AbstractApplication.log(Level.INFO, "Cannot backup: ", e);
        			AbstractApplication.log(Level.SEVERE, LocalizedStrings.format(resourceBundle, "backup.restore.is.running", e));        			
				} 
        		finally
        		{
					// The lock is released and the wait dialog closed whether or not the backup
					// succeeded.
					lock.release();
					pw.close();
				}
			}
        }).start();
        
        // Called after the worker starts; the worker's pw.close ends the wait.
        pw.showHidingParent();
    }
	
	public boolean WasClosed() {
		return dialogResult == RESULT_CLOSED;
	}
	
	public boolean WasCanceled()
	{
		return dialogResult == RESULT_CANCELED;
	}	
	
	public boolean CreateNewProject() {
	    // Reflects only what setCreateNewProject last stored; false by default.
	    return this.createNewProject;
	}
	
	abstract protected Class getProjectClass();
	abstract protected boolean isProjectLocked(int projectId);

	abstract protected void initComponents() throws ConfigurationException;

	protected abstract void initModels();

	protected void initialize() {
		// Models first, because buildContentPane reads inputComponent and tabController.
		initModels();
		buildContentPane();
	}

	protected void saveSettings()  {
		inputComponent.saveSettings();

		// The selected tab index is stored only when a tab is selected (not -1). The splitter
		// position and window bounds are always stored.
		int lastPanelSelected = this.tabController.getSelectedIndex();
        
		if (lastPanelSelected != -1)
			AbstractApplication.GetApplicationStorage().setInt(
					LAST_TAB_SELECTED_KEY, lastPanelSelected);

		AbstractApplication.GetApplicationStorage().setInt(SPLITTER_LOCATION_KEY, splitPane.getDividerLocation());
		if (loadLastProjectCheckBox != null) {
		    // The filter is applied to projectRepository, while restoreState reads matchesFilter
		    // from the application storage.
		    applyFilter(projectRepository);
		}
		saveWindowBounds();

	}

	protected void cancel() {
		// Cancel skips saving settings; the Escape key reaches this through ProjectManagerDialog.
		this.dialogResult = RESULT_CANCELED;
		this.finish(false);
	}

	protected JPanel createDescriptionPanel(final JDialog dlg, final ProjectInformation pi) {
		// Text pane in a lowered scroll pane, with OK and Cancel buttons below; both buttons hide
		// dlg, and only OK copies the text into pi.
		JPanel p = new JPanel(new BorderLayout());
		p.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

		final JTextPane descripArea = new JTextPane();
		descripArea.setText(pi.GetProjectDescription());
		JScrollPane scrollPane = new CustomScrollPane(descripArea);
		scrollPane.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

		p.add(scrollPane, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		p.add(buttonPanel, BorderLayout.SOUTH);

		JButton okButton = new JButton(LocalizedStrings.getString(resourceBundle,
				"button.ok"));
		JButton cancelButton = new JButton(LocalizedStrings.getString(
				resourceBundle, "button.cancel"));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				pi.SetProjectDescription(descripArea.getText());
				dlg.setVisible(false);
			}
		});

		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dlg.setVisible(false);
			}
		});

		p.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		return p;
	}

	protected void runAfterVisible() {
		(new GroupThread() {
			public void run() {

				while (getWindow().isVisible() == false) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
					}
				}

				waitForInit();

				inputComponent.refresh();
			}
		}).start();
	}

	protected void restoreWindowBounds() {
		Window w = getWindow();
		
		int width = AbstractApplication.GetApplicationStorage().getInt(
				FRAME_WIDTH_KEY, DEFAULT_FRAME_WIDTH);
		int height = AbstractApplication.GetApplicationStorage().getInt(
				FRAME_HEIGHT_KEY, DEFAULT_FRAME_HEIGHT);
		
		int x = AbstractApplication.GetApplicationStorage().getInt(FRAME_X_KEY, DEFAULT_X);
		int y = AbstractApplication.GetApplicationStorage().getInt(FRAME_Y_KEY, DEFAULT_Y);
		// The stored or default size is applied before centring, so the centre uses the actual
		// window size.
		w.setSize(width, height);
		
		// A missing coordinate, either one, re-centres both. For example, with a 1920x1080 screen
		// and a 700x750 window, x = (1920-700)/2 = 610 and y = (1080-750)/2 = 165.
		if(x == -1 || y == -1) {
			int widthWin = w.getWidth();
			int heightWin = w.getHeight();
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			x = (screenSize.width - widthWin) / 2;
			y = (screenSize.height - heightWin) / 2;
		} 
		
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Stored positions off the screen are clamped to the edge. For example, x = 2500 on a
		// 1920-wide screen becomes 0, and so does any negative value.
		if(x < 0 || x > screenSize.width) {
			x = 0;
		}
		if(y < 0 || y > screenSize.height) {
			y = 0;
		}
		w.setLocation(x, y);		
	}

	protected void saveWindowBounds() {
		Window w = getWindow();
		// A window with zero width or height stores the defaults, including -1 positions, so the
		// next restore centres a 700x750 window.
		if(w.getWidth() == 0 || w.getHeight() == 0) {
			AbstractApplication.GetApplicationStorage().setInt(FRAME_WIDTH_KEY, DEFAULT_FRAME_WIDTH);
			AbstractApplication.GetApplicationStorage().setInt(FRAME_HEIGHT_KEY, DEFAULT_FRAME_HEIGHT);
			AbstractApplication.GetApplicationStorage().setInt(FRAME_X_KEY, DEFAULT_X);
			AbstractApplication.GetApplicationStorage().setInt(FRAME_Y_KEY, DEFAULT_Y);
		} 
		else {
			AbstractApplication.GetApplicationStorage().setInt(FRAME_WIDTH_KEY, w.getWidth());
			AbstractApplication.GetApplicationStorage().setInt(FRAME_HEIGHT_KEY, w.getHeight());		
			AbstractApplication.GetApplicationStorage().setInt(FRAME_X_KEY, w.getX());
			AbstractApplication.GetApplicationStorage().setInt(FRAME_Y_KEY, w.getY());
		}			
	}

	protected abstract boolean matchesFilter(ReportSettings repSettings);
	protected abstract void applyFilter(ReportSettings repSettings);
	
	protected void restoreDefaultState() {
		restoreState(true);
	}

	protected void restoreState(boolean updateUI) {
		// The stored tab, defaulting to 0, is selected in both the controller and the tab pane;
		// the pane's change listener may refresh that panel too.
		int tabIndex = AbstractApplication.GetApplicationStorage().getInt(
				LAST_TAB_SELECTED_KEY, 0);
		
		this.tabController.selectIndex(tabIndex);
		tabbedPane.setSelectedIndex(tabIndex);

		inputComponent.restoreSettings();

		int dividerLocation = AbstractApplication.GetApplicationStorage().getInt(
				SPLITTER_LOCATION_KEY, DEFAULT_SPLITTER_LOCATION);
		splitPane.setDividerLocation(dividerLocation);

        // The check box state is derived from the application storage through the subclass's
        // filter test.
        if (loadLastProjectCheckBox != null) {
            boolean showManager = matchesFilter(AbstractApplication.GetApplicationStorage());
            loadLastProjectCheckBox.setSelected(showManager);
        }	
		if (updateUI)
			inputComponent.refreshView();
	}

	protected void waitForInit() {
		// Busy-waits in 10 ms steps, ignoring interrupts, until the dialog has painted at least
		// once.
		while (!painted) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void finishLayout() {
		// pack computes the preferred layout, then the stored bounds replace its size and
		// position.
		dialog.pack();
	    restoreWindowBounds();		
	}

	protected void buildContentPane() {
		contentPane.setLayout(new BorderLayout());

		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitPane.setOneTouchExpandable(true);
		splitPane.setDividerSize(8);

		// The top half holds the project table in a scroll pane with the totals below it, the
		// bottom half holds the detail tabs, and the buttons sit under the split pane.
		JPanel topPanel = new JPanel(new BorderLayout());
		projectScrollPane = new CustomScrollPane(createProjectPanel());
		topPanel.add(projectScrollPane, BorderLayout.CENTER);
		topPanel.add(inputComponent.getTotalsComponent(), BorderLayout.SOUTH);

		splitPane.setTopComponent(topPanel);
		splitPane.setBottomComponent(createTabs());

		contentPane.add(splitPane, BorderLayout.CENTER);
		contentPane.add(createBottomPanel(), BorderLayout.SOUTH);
	}

	public int getScrollBarWidth()
	{
		// Returns 0 before the content pane is built and while the vertical scroll bar is hidden.
		if ( projectScrollPane == null) {
			return 0;
		}
		
		if ( projectScrollPane.getVerticalScrollBar().isVisible())
			return projectScrollPane.getVerticalScrollBar().getWidth();
		else
			return 0;
	}
	
	protected Component createBottomPanel() {
		JPanel resultPanel = new JPanel(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets = new Insets(4, 7, 0, 4);

		constraints.gridx = 0;
		// RELATIVE is -1, so the first increment puts the check box on row 0 and the second puts
		// the buttons on row 1.
		constraints.gridy = GridBagConstraints.RELATIVE;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridy++;
		constraints.anchor = GridBagConstraints.WEST;
		loadLastProjectCheckBox = new JCheckBox(LocalizedStrings.getString(resourceBundle, "load.last.project"));
		resultPanel.add(loadLastProjectCheckBox, constraints);
		// The check box row gets a left inset of 7 and no bottom inset; the later rows use 4 on
		// every side.
		constraints.insets = new Insets(4, 4, 4, 4);

		constraints.gridy++;

		constraints.weightx = 2;

		JPanel buttonPanelWrapper = new JPanel(new BorderLayout());
		JPanel buttonPanel;

		buttonPanel = new JPanel();
		helpButton = new JButton(new HelpAction());
		buttonPanel.add(helpButton);
		buttonPanelWrapper.add(buttonPanel, BorderLayout.WEST);
		// showHelp attaches the help topic to the help button as soon as it exists.
		showHelp();

		buttonPanel = new JPanel();
		createNewProjectButton = new JButton(new CreateNewProjectAction());
		buttonPanel.add(createNewProjectButton);
		loadProjectButton = new JButton(new LoadProjectAction());
		buttonPanel.add(loadProjectButton);
		
		
		// The close button is added only when a dialog exists, which the constructor ensures
		// before building.
		if(dialog != null)
		{
			closeButton = new JButton(new CloseAction());
			buttonPanel.add(closeButton);
		}		
		buttonPanelWrapper.add(buttonPanel, BorderLayout.EAST);

		resultPanel.add(buttonPanelWrapper, constraints);
		return resultPanel;

	}

	protected Component createTabs() {
		tabbedPane = new JTabbedPane();

		// One tab per controller panel, in controller order, so tab indexes match controller
		// indexes.
		int tabs = tabController.getPanelCount();
		for (int i = 0; i < tabs; i++) {
			ProjectInfoPanel panel = tabController.getPanel(i);
			tabbedPane.add(panel.getComponent());
			tabbedPane.setTitleAt(i, panel.getTitle());
		}

		// Keeps the controller's selection in step with the tab pane and reloads the newly
		// selected panel's project information.
		tabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int index = tabbedPane.getSelectedIndex();
				tabController.selectIndex(index);
				ProjectInfoPanel tab = tabController.getSelectedPanel();
				tab.refreshProjectInfo();
			}
		});

		return tabbedPane;
	}

	protected Component createProjectPanel() {
	    return inputComponent.getTableComponent();
	}

	protected void showHelp() {
		// Any failure while hooking up help is logged and otherwise ignored.
		try {
			AbstractUserInterface.getHelpDialog().enableButtonHelp("prjman", helpButton);
		} catch (Exception e) {
			AbstractApplication.log(Level.INFO, "Help problem in Project manager: " + e.getMessage(), e);
		}
	}

	private boolean isCategoryEditable(ProjectCategory cat) {
		if (cat == null)
			return false;

		// Stops at the first member project that a backup or restore has locked, warns once and
		// returns false; a null category is also not editable.
		Iterator i = cat.GetProjects().iterator();
		while (i.hasNext()) {
			ProjectInformation pInfo = (ProjectInformation) i.next();
			if (isBackupRunning(pInfo.GetProjectName())) {
	            JOptionPane.showMessageDialog(getWindow(), LocalizedStrings.getString(
	                    resourceBundle, "backup.restore.is.running"), LocalizedStrings
	                    .getString(resourceBundle, "warning"),
	                    JOptionPane.WARNING_MESSAGE);
	            return false;
			}
		}
        
		return true;
	}

    protected void setCreateNewProject(boolean value) {
        this.createNewProject = value;
    }
    
    public void forgetProject(ProjectInformation info)
    {
        // The repository call takes a list of names, so the single name is wrapped in one.
        ArrayList names = new ArrayList();
        names.add(info.GetProjectName());
        projectRepository.removeProjects(names);
    }

    Collection getProjectIds() 
    {
       return projectResultSet.GetProjectsIds();
    }

    ArrayList getProjectsList() {
		// All projects from the repository, narrowed by the repository's own filter.
		ArrayList projects = projectRepository.getAllProjects();
		return projectRepository.filterProjects(projects);
    }    
    
    abstract protected AbstractProject getProjectTask();

	ProjectResultSet getProjectResultSet() {
		return projectResultSet;
	}

	String getProjectName(int projectId) {
		return projectResultSet.GetProjectName(projectId);
	}

	int getProjectIdByName(String name) {
		return projectResultSet.GetProjectId(name);
	}

	int getSelectedProjectId() {
		// Looks up the repository's current project by name in the cached set, independent of the
		// table selection.
		String name = projectRepository.getCurrentProjectName();
		return projectResultSet.GetProjectId(name);
	}

	String getProjectProperty(String property, String defaultValue) {
		return projectRepository.getString(property, defaultValue);
	}

	boolean getBooleanSetting(String key, boolean defaultValue) {
		return projectRepository.getBoolean(key, defaultValue);
	}

	int getIntSetting(String key, int defaultValue) {
		return projectRepository.getInt(key, defaultValue);
	}

	boolean isValidProjectId(int selId) {
		return projectResultSet.IsValidProjectId(selId);
	}

	Vector getSortedCategories(boolean excludeAllProjectsCategory) {
		// Re-reads the categories on every call. With the flag set, the category with id -2 is
		// left out, and the rest are sorted by ProjectCategory's comparator.
		categoriesResultSet = projectRepository.getProjectCategories();
		Vector sortedCategories = new Vector();
		Iterator i = categoriesResultSet.GetKeys().iterator();
		while (i.hasNext()) {
			ProjectCategory cat = (ProjectCategory) categoriesResultSet.GetValue(i.next());

			if (excludeAllProjectsCategory
					&& cat.GetId() == -2) {
				continue;
			}

			sortedCategories.add(cat);
		}
		Collections.sort(sortedCategories, ProjectCategory.kProjectCategoryComparator);
		return sortedCategories;
	}

	ProjectCategory getCategory(int projectId) {
		return projectRepository.getCategoryOfProject(projectId);
	}

	void saveCategory(ProjectCategory cat) {
		projectRepository.saveProjectCategory(cat);
	}

	void removeCategory(int categoryId) {
		projectRepository.deleteProjectCategory(categoryId);
	}

	boolean categoryNameExists(String newName) {
		return projectRepository.hasProjectCategory(newName);
	}

	Vector buildProjectEntries(ProjectList projectList, ProjectCategory category) {
		Vector entries = new Vector();
		ArrayList projects = projectList.GetProjects();
		// The project set is reloaded first, so the names below come from current data.
		projectResultSet = projectRepository.getProjects((DatabaseAccess)null);
		for (Iterator projIter = projects.iterator(); projIter.hasNext();) {
			ProjectListElement element = (ProjectListElement) projIter.next();
			ProjectInformation pi = element.GetProjectInformation();

			int projectId = pi.GetProjectId();

			// Elements with id -1 get no row, and neither do projects whose id has no name in the
			// reloaded set.
			if (projectId == -1)
				continue;

			// A row is inactive when its project belongs to a different category whose id is not
			// -2, or while its backup lock is held. For example, a project in category 9 is
			// inactive when rows are built for category 3.
			boolean active = true;
			ProjectCategory projectCategory = getCategory(projectId);
			if (projectCategory != null
					&& projectCategory.GetId() != -2
					&& projectCategory.GetId() != category.GetId()) {
				active = false;
			}

			if (active)
				active = !isBackupRunning(pi.GetProjectName());

			// The row is selected when the edited category already lists the project.
			boolean selected = category.GetProjects().contains(pi);
			
			String projectName = projectResultSet.GetProjectName(projectId);
			
			if (projectName == null)
				continue;

			EditProjectCategoriesDialog.ProjectRow newProject =
					new EditProjectCategoriesDialog.ProjectRow(
						projectName, projectId, selected, active);
			
			entries.add(newProject);
		}

		return entries;
	}

	public boolean isUpdateRunning(String projectName) {
		return projectRepository.isUpdateFileLocked(projectName);
	}

	public boolean isBackupRunning(String projectName) {
		return projectRepository.isBackupFileLocked(projectName);
	}

	ProjectCategory getCategoryById(boolean allCategories, int i) {
	    // With allCategories the repository is asked; otherwise the cached category set is looked
	    // up by Integer key.
	    if(allCategories) {
		    return projectRepository.getProjectCategoryById(i);
	    }
		return (ProjectCategory) categoriesResultSet.GetValue(Integer.valueOf(i));
	}

	ArrayList getCategoryKeys() {
		Set keys = categoriesResultSet.GetKeys();
		// Returns a copy of the cached key set, or null when the set has no keys object.
		return keys != null ? new ArrayList(keys) : null;
	}

	void saveProjectList(ArrayList projectsToSave) {
		// Without the right to change projects the save is skipped silently (no profile: all
		// rights).
		AccessGroup rights = AbstractApplication.GetUserAccessGroup();
		if (rights == null || rights.HasRight(AccessGroup.kChangeProject)) {
			projectRepository.updateProjectsInfo(projectsToSave);
		}
	}

	ArrayList getSortedProjectLists(
			ProjectListManager.ProjectNameComparator comparator) {
		ProjectListResultSet results = projectRepository.getProjectList();
		Set resultSet = results.GetKeys();
		ArrayList projectList = new ArrayList();
		// Collects every project list from the repository result and sorts them with the given
		// comparator.
		for (Iterator iter = resultSet.iterator(); iter.hasNext();) {
			Object key = iter.next();
			ProjectList val = (ProjectList) results.GetValue(key);
			projectList.add(val);
		}
		Collections.sort(projectList, comparator);
		return projectList;
	}

	public synchronized ProjectInformation getProjectInformation( int id, int mode, ProjectInformation parent) 
	throws ConfigurationException
	{
		// Returns null after a recorded configuration error, for an id not in the cached set, or
		// when loading fails with an IOException, which is logged. A ConfigurationException from
		// the subclass passes through.
		if(initException  != null) {
			return null;
		}
        if(!projectResultSet.IsValidProjectId( id))
        	return null;
        
        String projectName = projectResultSet.GetProjectName( id);
        try {
        	return loadProjectInformation(projectName, mode, parent);        	
		} 
        catch (IOException e) 
        {
        	AbstractApplication.log(Level.INFO, "Failed to get information for project " + projectName + " : " + e.getMessage(), e);
			return null;
		}		
    }
	
	protected abstract ProjectInformation loadProjectInformation(String projectName, int mode, ProjectInformation parent) 
		throws ConfigurationException, IOException;

    public void getBackupDialogProjects() {
		// Only clears the project held by BackupDialog.
		BackupDialog.clearProject();
	}

	/**
	 * Shows the selected project again (ToggleHandler).
	 */
	public void refresh() {
		refreshSelection(inputComponent.getSelectedProjectId());
	}

	public void setToggled(boolean toggled) {
		// When toggled on, the selected project's cached information is dropped, or the whole
		// cache is cleared when the backup dialog has every row selected, and the selection is
		// redrawn. The backup dialog's project is cleared in both cases.
		if(toggled) {
			int selId = inputComponent.getSelectedProjectId(); 
			if(!backupDialog.allRowsSelected()) {
				tabController.removeCachedIfPresent(selId);
			} else {
				tabController.clearCache();
			}
			refreshSelection(selId);
		}
		BackupDialog.clearProject();
	}
	

	/**
	 * Transfer callbacks from saveSerializedEntry; progress, start and finish need no action here.
	 */
	public void onProgress(int progress) {
		
	}

	public void onStart() {		
	}

	public void onFinish() {		
	}

	public void onConfigurationError(ConfigurationException exc) {
		// Only records the error; the constructor throws it, or the next close reports it to the
		// repository.
		initException = exc;		
	}

	public void onMessage(String message) {
		// Logs the message with the recorded error's text (empty when none is recorded), then
		// closes without saving settings and shows the message to the user.
		AbstractApplication.log(Level.INFO, message + " : " + (initException == null ? "" : initException.getMessage()));
		closeWithMessage(false, message);		
	}

	public void reportError(ConfigurationException exc, String message) {
		// The error is recorded first so that the close reports it to the repository along with
		// the message.
		onConfigurationError(exc);
		onMessage(message);		
	}
	
    /**
     * Escape cancels the manager, and every paint marks the window as painted for waitForInit.
     */
    private class ProjectManagerDialog extends EscapeDialog
    {
    	public ProjectManagerDialog(Frame owner, String title) {
    		super(owner, title, true);
		}
    	protected void DoEscape() 
    	{
    		cancel();
    	}
    	public void paint(Graphics g) 
    	{
    		super.paint(g);
    		painted = true;
    	}
    }
}
