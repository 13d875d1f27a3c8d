/*
 * A project manager dialog that works around an optional project already open in the main window.
 * initComponents loads the project repository from the application's data folder, and initModels
 * builds a ProjectPanelManager with eight tab panels, registers each as an input listener and
 * starts loading. Open, create, delete and rename check user rights and whether an update or
 * backup is running before acting. The open project is always changed through its own Project
 * object, while other projects are changed through the repository and static AbstractProject
 * calls, so currentProject decides which path each action takes.
 */
package com.evdevel.awebrank.ui.projecttabs;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase2;
import com.evdevel.ReportSettings;
import com.evdevel.ConfigurationException;
import com.evdevel.GroupThread;
import com.evdevel.awebrank.AdvancedWebRanking;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.AwrProjectLoader;
import com.evdevel.awebrank.prefs.ApplicationOption;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awrserver.db.DeleteProjectStatus;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectInformation;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.projectmanager.BackupPanel;
import com.evdevel.ui.projectmanager.ProjectInfoPanel;
import com.evdevel.ui.projectmanager.ProjectManagerInputComponent;
import com.evdevel.ui.projectmanager.ProjectManagerUI;
import com.evdevel.ui.projectmanager.ProjectPanelManager;
import com.evdevel.ui.projectmanager.ProjectTreeModel;
import com.evdevel.ui.projectmanager.SchedulersPanel;
import com.evdevel.userlogger.LoggerPanel;
import com.evdevel.util.LocalizedStrings;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class ProjectManagerWindow extends ProjectManagerUI {

  /**
   * The superclass is told whether no project is open; the project is stored only after the
   * superclass constructor returns.
   */
  public ProjectManagerWindow(JFrame frame, Project bshIf) throws ConfigurationException {
    super(frame, bshIf == null);
    currentProject = bshIf;
  }

  /**
   * Project open in the main window, or null; isProjectLocked, getProjectTask and
   * loadProjectInformation all read it.
   */
  private Project currentProject;

  /*
   * (non-Javadoc)
   * 
   * @see com.evdevel.ui.projectmanager.ProjectManagerUI#initComponents()
   */
  @Override
  protected void initComponents() throws ConfigurationException {
    // The repository lives in a "data" subfolder of the application folder, for example the
    // application folder plus the file separator plus "data".
    projectRepository = AwrProjectLoader
            .load(AbstractApplication.GetApplicationFolder() + File.separator + "data", this);
    projectRepository.setProfile(this);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.evdevel.ui.projectmanager.ProjectManagerUI#showHelp()
   */
  @Override
  protected void showHelp() {
    try {
      AbstractUserInterface.getHelpDialog().enableButtonHelp("prjman", helpButton);
    } catch (Exception excpt) {
      AbstractApplication.log(Level.INFO, "Help problem in Project manager: "
          + excpt.getMessage(), excpt);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.evdevel.ui.projectmanager.ProjectManagerUI#openProject(int)
   */
  @Override
  public void openProject(int projectID) {
    // Nothing happens while the open project is updating, with no message shown.
    if (currentProject != null && currentProject.UpdateIsRunning()) {
      return;
    }

    // Any other active update blocks opening and is reported with a warning.
    if (Project.isUpdateActive()) {
      JOptionPane.showMessageDialog(dialog, LocalizedStrings.getString(Application
              .getResourceBundle(), "update.is.running.this"), LocalizedStrings.getString(
              Application.getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
      return;
    }

    // An ID the result set does not know ends the request silently.
    final String projectName = projectResultSet.GetProjectName(projectID);
    if (projectName == null) {
      return;
    }
    // With a project open the dialog closes, and only a different ID switches the project by name
    // on a GroupThread so the work leaves the event thread; the name is final so the anonymous
    // thread can read it.
    if (currentProject != null) {
      closeDialog(true);
      if (currentProject.GetID() != projectID) {
        new GroupThread() {

          @Override
          public void run() {
            currentProject.SetProjectName(projectName, true, false, true, true, false, false, false);
          }

        }.start();
      }
    } else {
      // Without an open project the choice is left as YES_OPTION in dialogResult before the dialog
      // closes.
      dialogResult = JOptionPane.YES_OPTION;
      closeDialog(true);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.evdevel.ui.projectmanager.ProjectManagerUI#createProject()
   */
  @Override
  public void createProject() {
    // Creating a project needs right 3.
    if (!AbstractApplication.HasRight(3)) {
      AbstractUserInterface.showNoRightsWarning();
      return;
    }

    if (currentProject != null) {
      if (currentProject.UpdateIsRunning()) {
        return;
      }
      closeDialog(true);
      // Any result other than 1 from the step-by-step wizard reloads the open project under its
      // current name.
      if (UserInterface.ShowNewProjectStepByStep() != 1) {
        currentProject.ReloadProject(currentProject.getProjectName());
      }
    } else {
      // Without an open project the request is only recorded with setCreateNewProject before the
      // dialog closes.
      setCreateNewProject(true);
      closeDialog(true);
    }
  }

  @Override
  public void beforeDeleteProject(int projectID) {
    // Deleting a project needs right 4.
    if (!AbstractApplication.HasRight(4)) {
      AbstractUserInterface.showNoRightsWarning();
      return;
    }

    String contextLabel = projectResultSet.GetProjectName(projectID);

    ProjectInformation projectInfo = null;
    try {
      // If the project information cannot be read, the error is reported and the delete is
      // abandoned.
      projectInfo = tabController.getProjectInformation(projectID, 0);
    } catch (ConfigurationException err) {
      reportError(err, "Failed getting project information for ID : " + projectID
          + " when deleting project: ");
      return;
    }

    // A project that is updating or being backed up or restored cannot be deleted; each case shows
    // its own warning.
    if (isUpdateRunning(projectInfo.GetProjectName())) {
      JOptionPane.showMessageDialog(getWindow(), LocalizedStrings.getString(resourceBundle,
          "update.is.running.this"), LocalizedStrings.getString(resourceBundle, "warning"),
          JOptionPane.WARNING_MESSAGE);
      return;
    }

    if (isBackupRunning(projectInfo.GetProjectName())) {
      JOptionPane.showMessageDialog(getWindow(), LocalizedStrings.getString(resourceBundle,
          "backup.restore.is.running"), LocalizedStrings.getString(resourceBundle, "warning"),
          JOptionPane.WARNING_MESSAGE);
      return;
    }

    // A project for which Project.isProjectInFilter returns true is refused with an error naming
    // it.
    if (Project.isProjectInFilter(contextLabel)) {
      String msg =
          LocalizedStrings.format(resourceBundle, "pm.failed.to.delete.project", contextLabel);
      String title = LocalizedStrings.getString(resourceBundle, "error");
      JOptionPane.showMessageDialog(getWindow(), msg, title, JOptionPane.ERROR_MESSAGE);
      return;
    }

    // The confirm dialog is skipped only when the open project is the one being deleted, because
    // the first operand is then true and short-circuits the call. For example, with project 5
    // open, deleting 5 goes straight on, while deleting 7 asks and goes on only on OK, whose value
    // equals YES_OPTION.
    if (currentProject != null
        && (currentProject == null || projectID == currentProject.GetID())
        || JOptionPane.showConfirmDialog(getWindow(), LocalizedStrings.format(resourceBundle,
            "confirm.prj.remove", contextLabel), LocalizedStrings.getString(resourceBundle,
            "warning"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.YES_OPTION) {
      boolean aborted;
      // The open project deletes itself; a false result aborts.
      if (currentProject != null && projectID == currentProject.GetID()) {
        aborted = !currentProject.DeleteProject();
      } else {
        // Another project counts as deleted if either its database or its directory was removed;
        // only then are its schedulers cleared and its repository entry removed.
        DeleteProjectStatus status =
            AbstractProject.checkProjectDeletable(projectResultSet.GetProjectName(projectID),
                Application.GetApplicationStorage());
        aborted = !(status != null && (status.IsProjectDbDeleted() || status.IsProjectDirDeleted()));
        if (!aborted) {
          Project.updateProjectSchedulers(projectID, null, Application.GetApplicationStorage());
          projectRepository.deleteProjectById(projectID);
        }
      }

      if (aborted) {
        return;
      }
      // Only a project that was really deleted leaves its category.
      projectInfo.GetProjectCategory().RemoveProject(projectInfo);

      // remove the information to get the correct one
      tabController.removeCached(projectID);
      // The result set is reloaded so the tree no longer lists the deleted project.
      projectResultSet = projectRepository.refreshProjects(null, true);

      // With no open project the selection is reset to -1; otherwise the open project is selected
      // again.
      if (currentProject == null) {
        refreshSelection(-1);
      } else {
        refreshSelection(currentProject.GetID());
      }
    }
  }

  /**
   * Renames a project. It requires rights 3, 4 and 5.
   */
  @Override
  public void renameProject(int projectID) {
    // Renaming needs all three rights 3, 4 and 5; lacking any one shows the warning.
    if (!AbstractApplication.HasRight(3)
        || !AbstractApplication.HasRight(4)
        || !AbstractApplication.HasRight(5)) {
      AbstractUserInterface.showNoRightsWarning();
      return;
    }

    // The result set is refreshed first so AbstractProject.renameProject below works on current
    // data.
    projectResultSet = projectRepository.getProjects(null);

    ProjectInformation projectInfo = null;
    try {
      projectInfo =
          tabController.getProjectInformation(projectID, 0);
    } catch (ConfigurationException err) {
      reportError(err, "Failed getting project information for ID : " + projectID
          + " when renaming project: ");
      return;
    }

    if (isUpdateRunning(projectInfo.GetProjectName())) {
      JOptionPane.showMessageDialog(getWindow(), LocalizedStrings.getString(resourceBundle,
          "update.is.running.this"), LocalizedStrings.getString(resourceBundle, "warning"),
          JOptionPane.WARNING_MESSAGE);
      return;
    }

    if (isBackupRunning(projectInfo.GetProjectName())) {
      JOptionPane.showMessageDialog(getWindow(), LocalizedStrings.getString(resourceBundle,
          "backup.restore.is.running"), LocalizedStrings.getString(resourceBundle, "warning"),
          JOptionPane.WARNING_MESSAGE);
      return;
    }

    String oldTitle = projectInfo.GetProjectName();
    String title =
        (String) JOptionPane.showInputDialog(getWindow(), LocalizedStrings.getString(
            resourceBundle, "rename.project.msg"), LocalizedStrings.getString(resourceBundle,
            "rename.project"), JOptionPane.INFORMATION_MESSAGE, null, null, oldTitle);

    // A cancelled dialog gives null, and input equal to the old name after trimming and ignoring
    // case is no rename, so " shop " for "Shop" changes nothing.
    boolean renamed = title != null && !title.trim().equalsIgnoreCase(oldTitle);
    if (renamed) {
      title = title.trim();
      // The open project renames itself and stops on failure; other projects are renamed by ID
      // against the result set.
      if (currentProject != null && projectID == currentProject.GetID()) {
        if (!currentProject.RenameProject(title, false)) {
          return;
        }
      } else {
        AbstractProject.renameProject(projectID, title, projectResultSet, Application.GetApplicationStorage());
      }

    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.evdevel.ui.projectmanager.ProjectManagerUI#matchesFilter(com.evdevel.ReportSettings)
   */
  @Override
  protected boolean matchesFilter(ReportSettings repository) {
    // the check box is the inverse of the choose-project-at-startup option
    return !ApplicationOption.ChooseProjectAtStartup();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.evdevel.ui.projectmanager.ProjectManagerUI#applyFilter(com.evdevel.ReportSettings)
   */
  @Override
  protected void applyFilter(ReportSettings repository) {
    // the check box is the inverse of the choose-project-at-startup option
    ApplicationOption.SetChooseProjectAtStartup(!loadLastProjectCheckBox.isSelected());
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.evdevel.ui.projectmanager.ProjectManagerUI#initModels()
   */
  @Override
  protected void initModels() {
    // Create the two controllers
    tabController = new ProjectPanelManager(this);
    // The input component starts with an empty tree model and forwards input to tabController.
    inputComponent = new ProjectManagerInputComponent(new ProjectTreeModel(), tabController);

    // Panels are added one after another, and the order of these addPanel calls is the index order
    // the loop below walks.
    ProjectSummaryComponent infoPanel2 = new ProjectSummaryComponent(tabController);
    tabController.addPanel(infoPanel2);

    ReportPreviewComponent reportPreview = new ReportPreviewComponent(tabController);
    tabController.addPanel(reportPreview);

    SchedulersPanel schedulers = new SchedulersPanel(tabController, currentProject);
    tabController.addPanel(schedulers);

    TriggersComponent triggersPreview = new TriggersComponent(tabController);
    tabController.addPanel(triggersPreview);

    NotesComponent notesComponent = new NotesComponent(tabController, getWindow(), currentProject);
    tabController.addPanel(notesComponent);

    LoggerPanel loggerPanel = new LoggerPanel(tabController, getWindow());
    tabController.addPanel(loggerPanel);

    BackupPanel backupPanel = new BackupPanel(tabController);
    tabController.addPanel(backupPanel);

    ExportTemplatesComponent exportTemplates = new ExportTemplatesComponent(tabController);
    tabController.addPanel(exportTemplates);

    // Register every panel as an input listener
    ProjectInfoPanel component = null;
    // Every panel added above becomes an input listener; a panel added after this loop would get
    // no input events.
    for (int i = 0, count = tabController.getPanelCount(); i < count; i++) {
      component = tabController.getPanel(i);
      inputComponent.addInputListener(component);
    }

    // Loading starts only once all panels are registered, so every panel receives the first load.
    inputComponent.startLoading();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.evdevel.ui.projectmanager.ProjectManagerUI#getProjectClass()
   */
  @Override
  protected Class getProjectClass() {
    return AdvancedWebRanking.class;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.evdevel.ui.projectmanager.ProjectManagerUI#loadProjectInformation(java.lang.String,
   *      int, com.evdevel.project.ProjectInformation)
   */
  @Override
  protected ProjectInformation loadProjectInformation(String projectName, int projectID,
      ProjectInformation information) throws ConfigurationException, IOException {
    // The open project is passed along so the repository can use it when filling the information.
    return this.projectRepository.loadInformation(projectName, currentProject, projectID,
        information);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.evdevel.ui.projectmanager.ProjectManagerUI#isProjectLocked(int)
   */
  @Override
  protected boolean isProjectLocked(int projectID) {
    // Only the project open in the main window is locked; with none open, nothing is.
    return currentProject != null && projectID == currentProject.GetID();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.evdevel.ui.projectmanager.ProjectManagerUI#getProjectTask()
   */
  @Override
  protected AbstractProject getProjectTask() {
    // Returns null when no project is open.
    return currentProject;
  }
}
