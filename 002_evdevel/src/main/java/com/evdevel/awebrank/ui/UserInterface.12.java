/*
 * Builds the Swing main window's behaviour for a rank-tracking application. It holds the menu and
 * toolbar actions for projects (delete, duplicate, rename, new, restore, settings, manage), layout
 * switching, preferences, quitting and trial-type changes, plus listeners for button hover
 * highlighting, popup menus, combo focus and window bounds. Most actions check a user right, a
 * feature flag or whether the active project is busy, then delegate to methods inherited from
 * AbstractUserInterface. MultipleProjectUpdater runs the listed projects one at a time: restart
 * and resume each set a flag, a round starts only when both are set, and each round optionally
 * sleeps, switches the project and starts gathering.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.ConfigurationException;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.FeatureFlags;
import com.evdevel.awebrank.events.ChangeType;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.manager.ProjectManagerDialog;
import com.evdevel.data.ProjectList;
import com.evdevel.project.Project2;
import com.evdevel.project.ProjectInformation;
import com.evdevel.project.UpdateMonitor;
import com.evdevel.reports.RecipientSource;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.ui.AbstractMultipleReportTemplatesDialog;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.RestoreDialog;
import com.evdevel.ui.ViewComponent;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.ui.layout.LayoutItem;
import com.evdevel.ui.wizard.WizardPath;
import com.evdevel.ui.wizard.report.ReportTemplateStepByStepWizard;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.Messages;
import com.evdevel.util.ProjectComboEdit;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class UserInterface extends AbstractUserInterface implements
        IMacOSXHandlersImpl,
        IContextHelpListener
{

  /**
   * Layout currently applied; null until the first ChangeLayoutAction runs, and compared by name
   * only.
   */
  private LayoutItem layout;
  /**
   * Last window bounds seen while the frame was in NORMAL state; a resize copies into this
   * rectangle in place, while a move replaces it with a new object.
   */
  private Rectangle windowBounds;
  /**
   * Static so the static nested actions (NewProjectAction, ChangeTrialType) and
   * MultipleReportsDialog can read messages without an enclosing instance.
   */
  private static final ResourceBundle resourceBundle = Application.GetResourceBundle();
  private ViewComponent secondaryView;


  /**
   * Menu action for one layout; its displayed name is the layout's name, read once at
   * construction.
   */
  class ChangeLayoutAction extends AbstractAction
  {

    private LayoutItem mLayout;


    public ChangeLayoutAction(LayoutItem newLayout)
    {
      mLayout = newLayout;
      this.putValue(Action.NAME, mLayout.getName());
    }


    /**
     * Switches only when no layout is applied yet or the names differ: choosing "Default" while
     * "Default" is active does nothing, and two distinct layouts with the same name count as the
     * same.
     */
    public void actionPerformed(ActionEvent evt)
    {
      if (layout != null)
      {
        if (!mLayout.getName().equals(layout.getName()))
        {
          changeLayout(mLayout);
        }
      } else
      {
        changeLayout(mLayout);
      }
    }
  }

  /**
   * Assumes it is only attached to JButtons, since the event component is cast without a check.
   */
  class ButtonHoverListener extends MouseAdapter
  {

    @Override
    public void mouseEntered(MouseEvent event)
    {
      // Only enabled buttons are highlighted on entry, but exit always passes true, so a button
      // disabled while hovered still gets its normal look back.
      JButton currButton = (JButton) event.getComponent();
      if (currButton.isEnabled())
      {
        setButtonHighlight(currButton, false);
      }
    }


    @Override
    public void mouseExited(MouseEvent event)
    {
      JButton currButton = (JButton) event.getComponent();
      setButtonHighlight(currButton, true);
    }
  }

  /**
   * Restores both buttons tied to a popup once the popup closes, whether by cancel or by hiding;
   * both callbacks apply the same reset.
   */
  class PopupMenuButtonListener implements PopupMenuListener
  {

    JButton firstButton;
    JButton secondButton;


    PopupMenuButtonListener(JButton firstButton, JButton secondButton)
    {
      this.firstButton = firstButton;
      this.secondButton = secondButton;
    }


    public void popupMenuCanceled(PopupMenuEvent arg0)
    {
      setButtonHighlight(firstButton, true);
      setButtonHighlight(secondButton, true);
    }


    public void popupMenuWillBecomeInvisible(PopupMenuEvent arg0)
    {
      setButtonHighlight(firstButton, true);
      setButtonHighlight(secondButton, true);
    }


    public void popupMenuWillBecomeVisible(PopupMenuEvent arg0)
    {
    }
  }

  /**
   * Routes the window close button to the same QuitApplication call as QuitAction, so both exits
   * behave alike.
   */
  class MainWindowClosingAdapter extends WindowAdapter
  {

    @Override
    public void windowClosing(WindowEvent e)
    {
      QuitApplication();
    }
  }
  
  /**
   * Records bounds only while the frame is in NORMAL state, so maximized or iconified geometry
   * never overwrites the bounds kept for the normal window.
   */
  class WindowBoundsTracker extends ComponentAdapter
  {
    @Override
    public void componentResized(ComponentEvent e)
    {
      if(mainFrame.getExtendedState() == Frame.NORMAL)
      {
        (e.getComponent()).getBounds(windowBounds);
      }
    }
    
    @Override
    public void componentMoved(ComponentEvent e)
     {
       if(mainFrame.getExtendedState() == Frame.NORMAL)
       {
         Rectangle tempBounds = new Rectangle();
         e.getComponent().getBounds(tempBounds);
         // A move is ignored when either x or y equals -4; both coordinates must differ from -4
         // for the new bounds to be stored.
         if(tempBounds.x != -4 && tempBounds.y != -4)
         {
           windowBounds = tempBounds;               
         }           
       }
     }
  }

  private class QuitAction extends AbstractAction
  {

    public QuitAction()
    {
      this.putValue(Action.NAME, Messages.getString(resourceBundle,
                                                    "menu.exit"));
      this.putValue(Action.SHORT_DESCRIPTION, Messages.getString(resourceBundle,
                                                                 "menu.exit"));
      // Ctrl+Q is the accelerator, while the mnemonic is X, matching the "exit" label rather than
      // Q.
      this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Q,
                                                                   InputEvent.CTRL_DOWN_MASK));
      this.putValue(Action.MNEMONIC_KEY, IntegerUtils.valueOf(KeyEvent.VK_X));
    }


    public void actionPerformed(ActionEvent evt)
    {
      QuitApplication();
    }
  }

  class DeleteProjectAction extends AbstractAction
  {

    public DeleteProjectAction()
    {
      URL url = ClassLoader.getSystemResource("com/evdevel/ui/delete16.png");
      ImageIcon icon = new ImageIcon(url);
      this.putValue(Action.SMALL_ICON, icon);

      this.putValue(Action.NAME, Messages.getString(resourceBundle,
                                                    "delprj.button"));
      this.putValue(Action.SHORT_DESCRIPTION, Messages.getString(resourceBundle,
                                                                 "delprj.tooltip"));
    }


    /**
     * Checks the busy state of activeProject, then deletes through GetProject(); while an update
     * or report generation is running the click does nothing and shows no message.
     */
    public void actionPerformed(ActionEvent evt)
    {
      Project project = (Project) activeProject;
      if (!project.UpdateIsRunning() && !project.GenerateIsRunning())
      {
        GetProject().DeleteProject();
      }
    }
  }

  class DuplicateProjectAction extends AbstractAction
  {

    public DuplicateProjectAction()
    {
      URL url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/duplicate16.png");
      ImageIcon icon = new ImageIcon(url);
      this.putValue(Action.SMALL_ICON, icon);

      this.putValue(Action.NAME, Messages.getString(resourceBundle,
                                                    "dupprj.button"));
      this.putValue(Action.SHORT_DESCRIPTION, Messages.getString(resourceBundle,
                                                                 "dupprj.tooltip"));
    }


    public void actionPerformed(ActionEvent evt)
    {
      // Delegates straight away; no busy check is made here before duplicating.
      DuplicateProject((Project) activeProject);
    }
  }

  class RenameProjectAction extends AbstractAction
  {

    public RenameProjectAction()
    {
      URL url = ClassLoader.getSystemResource("com/evdevel/ui/rename.png");
      ImageIcon icon = new ImageIcon(url);
      this.putValue(Action.SMALL_ICON, icon);
      url = ClassLoader.getSystemResource("com/evdevel/ui/rename.png");
      icon = new ImageIcon(url);
      // TINY_ICON is filled from the same image as SMALL_ICON, so both sizes show one picture.
      this.putValue("TINY_ICON", icon);
      this.putValue(Action.NAME, Messages.getString(resourceBundle,
                                                    "rename.project"));
      this.putValue(Action.SHORT_DESCRIPTION, Messages.getString(resourceBundle,
                                                                 "rename.project"));
    }


    public void actionPerformed(ActionEvent evt)
    {
      Project project = (Project) activeProject;
      if (!project.UpdateIsRunning() && !project.GenerateIsRunning())
      {
        RenameProject(project);
      }
    }
  }

  /**
   * Static, so it holds no reference to a UserInterface instance; its resources come from the
   * static resourceBundle.
   */
  static class NewProjectAction extends AbstractAction
  {

    public NewProjectAction()
    {
      this.putValue(Action.NAME, Messages.getString(resourceBundle,
                                                    "new.project") + "...");
      this.putValue(Action.SHORT_DESCRIPTION, Messages.getString(resourceBundle,
                                                                 "newprj.tooltip"));
      this.putValue(Action.SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource(
              "com/evdevel/awebrank/ui/newprj.png")));
    }


    public void actionPerformed(ActionEvent evt)
    {
      ShowNewProjectStepByStep();
    }
  }

  class RestoreProjectAction extends AbstractUserInterface.RestoreAction
  {

    RestoreProjectAction()
    {
      super();
    }


    @Override
    public void actionPerformed(ActionEvent evt)
    {
      // The right check comes first, so a user without right 7 gets the no-right message even when
      // the project is busy.
      if (!AbstractApplication.HasRight(7))
      {
        DisplayNoRightMessage();
        return;
      }
      Project project = (Project) activeProject;
      // While an update or generation runs the restore dialog is not opened and nothing is shown.
      if (!project.UpdateIsRunning() && !project.GenerateIsRunning())
      {
        new RestoreDialog(activeProject,
                          AbstractUserInterface.getHelpDialog(),
                          getUserLogger()).showDialog();
      }
    }
  }

  static class ReportTemplateWizard extends ReportTemplateStepByStepWizard
  {

    /**
     * The superclass always receives false as its last argument; this subclass keeps its own
     * NoTemplate flag and uses it in updateNextButtonText.
     */
    public ReportTemplateWizard(WizardPath[] paths,
                                String title,
                                int width,
                                int height,
                                JFrame mainFrame, String description,
                                HelpDialog dialog,
                                boolean isAbstractERPWizard,
                                boolean NoTemplate)
    {
      super(paths,
            title, width,
            height,
            mainFrame,
            description,
            dialog,
            isAbstractERPWizard,
            false);
      this.NoTemplate = NoTemplate;
    }


    @Override
    protected void updateNextButtonText()
    {
      // With a template (NoTemplate false) the button text is left alone and the button is only
      // disabled on the last step; with 3 steps, step 2 disables it and steps 0 and 1 enable it.
      // Without a template the text switches to "finish" on the last step instead.
      if (!NoTemplate)
      {
        if(currentStep ==  (currentPath.getSteps().length - 1))
        nextButton.setEnabled(false);
        else
          nextButton.setEnabled(true);
      }else  if (currentStep == currentPath.getSteps().length - 1)
      {
        nextButton.setText(Messages.getString(AbstractApplication.GetResourceBundle(),
                                              "finish"));
      } else
      {
        nextButton.setText(Messages.getString(AbstractApplication.GetResourceBundle(),
                                              "button.next"));
      }

      if (previewButton != null)
      {
        // Preview is available from the second step on; step 0 always disables it.
        if (currentStep >= 1)
        {
          previewButton.setEnabled(true);
        } else
        {
          previewButton.setEnabled(false);
        }
      }
    }
  }

  /**
   * Opens the project settings dialog, optionally at a given tab.
   */
  public class ProjectSettings extends AbstractAction
  {

    /**
     * Side effect: building this action replaces the outer activeProject with proj, so creating it
     * changes which project the other actions work on.
     */
    public ProjectSettings(Project proj, int mTabIndex)
    {
      activeProject = proj;
      mIndex = mTabIndex;
      putValue(Action.NAME, Messages.getString(Application.GetResourceBundle(),
                                               "prjset.button"));
      putValue(Action.SHORT_DESCRIPTION, Messages.getString(Application.GetResourceBundle(),
                                                            "prjset.tooltip"));
      ImageIcon nodeIcon = new ImageIcon(ClassLoader.getSystemResource(
              "com/evdevel/awebrank/ui/prjset.png"));
      putValue(Action.SMALL_ICON, nodeIcon);
      nodeIcon = new ImageIcon(ClassLoader.getSystemResource(
              "com/evdevel/awebrank/ui/pick.png"));
      putValue("TINY_ICON", nodeIcon);
    }


    public void actionPerformed(ActionEvent e)
    {

      // Check user rights.
      if (!AbstractApplication.HasRight(5))
      {
        AbstractUserInterface.DisplayNoRightMessage();
        return;
      }
      
      // The dialog is built on GetProject() rather than on proj directly; the constructor has
      // already made proj the active project.
      NewProjectDialog dialog = new NewProjectDialog(GetProject());
      int result = 0;
      // A negative index or one above 3 shows the dialog at its default tab; 0 to 3 open the first
      // to fourth tab.
      if (mIndex < 0)
      {
        result = dialog.showDialog(mainFrame);
      } else{
        switch (mIndex)
        {
        case 0:
          result = dialog.showFirstTab(mainFrame);
        break;
        case 1:
          result = dialog.showSecondTab(mainFrame);
        break;
        case 2:
          result = dialog.showThirdTab(mainFrame);
        break;
        case 3:
          result = dialog.showFourthTab(mainFrame);
        break;
        default:
          result = dialog.showDialog(mainFrame);
        }
              
      }      
      // Only a result of 1 applies the changes; any other result leaves the project untouched.
      if (result == 1)
      {    
        AbstractUserInterface.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // The wait cursor covers both the project update and the top-sites check; the returned
        // flag tells CheckTopSitesRefresh whether the project's location changed.
        boolean projectLocationChanged = Application.UpdateProject(dialog.getProjectData(),
								dialog.getDisplayData(),
                dialog.getEngineData(),
                dialog.getKeywordData(),										   
										dialog.getOptionData());
        CheckTopSitesRefresh((Project) activeProject,projectLocationChanged,dialog);             

        AbstractUserInterface.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

      }
    }
    /**
     * Tab index chosen at construction; see the switch in actionPerformed.
     */
    private int mIndex;
  }

  private class ComboFocusHandler implements FocusListener
  {

    public void focusGained(FocusEvent e)
    {
      // Events lacking a component or an opposite component, such as focus arriving from another
      // application's window, do not select the editor text.
      if (e.getComponent() == null || e.getOppositeComponent() == null)
      {
        return;
      }
      ((ProjectComboEdit) projectCombo.getEditor()).SelectText();
    }

    public void focusLost(FocusEvent e)
    {
      // comboFocusActive is false while the text and size are restored and true again only after
      // DeselectText, so anything reading it during those steps sees the reset in progress.
      comboFocusActive = false;
      resetComboText();
      comboInactive = true;
      // A saved size is restored once and then cleared; the minimum size is dropped to 0x0 first
      // so the preferred size can shrink the combo back.
      if (savedComboSize != null)
      {
        projectCombo.setMinimumSize(new Dimension(0, 0));
        projectCombo.setPreferredSize(savedComboSize);
        projectCombo.setSize(savedComboSize);
        savedComboSize = null;
      }
      ((ProjectComboEdit) projectCombo.getEditor()).DeselectText();
      comboFocusActive = true;
    }

  }

  private class ManageProjectsAction extends AbstractAction
  {

    public ManageProjectsAction()
    {
      this.putValue(Action.NAME, Messages.getString(AbstractApplication.GetResourceBundle(),
                                                    "manage.projects") + "...");
      this.putValue(Action.SHORT_DESCRIPTION, Messages.getString(AbstractApplication.GetResourceBundle(),
                                                                 "manage.projects"));
    }

    public void actionPerformed(ActionEvent e) {

      // The feature flag is checked before any work, so an unavailable feature shows a message and
      // never builds the dialog.
      if (!FeatureFlags.canManageProjects()) {
        DisplayFeatureNotAvailableMessage();
        return;
      }

      // The manager dialog is constructed on a background thread, then shown on the event thread;
      // RefreshProjectCombo runs after Show returns, in the same event-thread task.
      new BackgroundTask()
      {
        @Override
        public void run() {
          try {
            final ProjectManagerDialog mp = new ProjectManagerDialog(AbstractUserInterface.getMainFrame(), GetProject());
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                mp.Show();
                RefreshProjectCombo();
              }
            });
          } catch (ConfigurationException ex) {
            // A configuration failure is only logged at INFO level; the user sees no dialog and no
            // error message.
            AbstractApplication.log(Level.INFO, "Could not display the project manager", ex);
          }

        }
      }.start();
    }
  }

  private class UpdateVisibilityAction extends AbstractAction
  {

    public UpdateVisibilityAction()
    {
      this.putValue(Action.NAME, Messages.getString(AbstractApplication.GetResourceBundle(),
                                                    "update.visibility") + "...");
      this.putValue(Action.SHORT_DESCRIPTION, Messages.getString(AbstractApplication.GetResourceBundle(),
                                                                 "update.visibility"));
    }


    public void actionPerformed(ActionEvent evt)
    {
      // Delegates to the current project with no busy or right check of its own.
      GetProject().UpdateVisibility();
    }
  }

  private class PrefsAction extends AbstractAction
  {

    public PrefsAction()
    {
      URL url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/prefs.png");
      ImageIcon icon = new ImageIcon(url);
      this.putValue(Action.SMALL_ICON, icon);
      url = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/prefs16.png");
      icon = new ImageIcon(url);
      this.putValue("TINY_ICON", icon);

      this.putValue(Action.NAME, Messages.getString(resourceBundle,
                                                    "prefs.button"));
      this.putValue(Action.SHORT_DESCRIPTION, Messages.getString(resourceBundle,
                                                                 "prefs.tooltip"));
      // Ctrl+P is both the accelerator and, through VK_P, the mnemonic.
      this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_P,
                                                                   InputEvent.CTRL_MASK));
      this.putValue(Action.MNEMONIC_KEY, IntegerUtils.valueOf(KeyEvent.VK_P));

    }


    public void actionPerformed(ActionEvent evt)
    {
      DisplayNewPreferences(-1);
    }
  }

  private static class ChangeTrialType extends AbstractAction
  {

    /**
     * Whether the trial dialog is opened during project loading; passed unchanged to the dialog.
     */
    private boolean mProjectLoad;


    ChangeTrialType(boolean projectLoad)
    {
      this.putValue(Action.NAME, Messages.getString(AbstractApplication.GetResourceBundle(),
                                                    "trial.type") + "...");
      this.putValue(Action.SHORT_DESCRIPTION, Messages.getString(AbstractApplication.GetResourceBundle(),
                                                                 "trial.type"));
      this.mProjectLoad = projectLoad;
    }


    public void actionPerformed(ActionEvent evt)
    {
      // A new anonymous dialog subclass is built on each click, seeded with the current trial type
      // and trial mode from FeatureFlags.
      new com.evdevel.registration.ChangeTrialType("com/evdevel/awebrank/ui/trial-awr.png",FeatureFlags.getTrialType(),mProjectLoad, FeatureFlags.getTrialMode())
      {

        @Override
        public void DoOrder()
        {
          UserInterface.OpenPurchaseURL();
        }
        
        @Override
        public void DoRegister()
        {
          // Hides the trial dialog before the registration runs and again afterwards; the register
          // action is invoked with a null event.
          setVisible(false);
          RegisterDialog dialog = new RegisterDialog(AbstractUserInterface.getMainFrame(), true);
          dialog.getRegisterAction().actionPerformed(null);
          setVisible(false);
        }


        @Override
        public void DoChangeTrialType()
        {
          setVisible(false);
          // Choosing the type the dialog started with closes it without touching flags, title or
          // data.
          if (GetInitTrialType() == GetTrialType())
          {
            return;
          }

          // Events stay disabled while the trial type is applied, the title is reset and the
          // FULL_REFRESH change is fired, and are enabled again only after all three steps.
          FeatureFlags.setEventsEnabled(false);

          FeatureFlags.applyTrialType();
          ((UserInterface) UserInterface.instance).SetUIFrameTitle(-1);
          ChangeType changes = new ChangeType(ChangeType.FULL_REFRESH);
          Application.GetCurrentProject().fireDatabaseChanged(changes);


          FeatureFlags.setEventsEnabled(true);
        }
      };
    }
  }

  class MultipleReportsDialog extends AbstractMultipleReportTemplatesDialog
  {

    public MultipleReportsDialog(Collection theTemplates, Project2 theProject)
    {
      super(theTemplates, theProject);
    }


    @Override
    protected RecipientSource generateReport(ReportUITemplate theTemplate, int groupBy)
    {
      // groupBy 2 means ascending, 1 means descending, and any other value leaves the order as
      // null.
      Boolean ascending = null;
      if (groupBy == 2)
      {
        ascending = Boolean.TRUE;
      } else if (groupBy == 1)
      {
        ascending = Boolean.FALSE;
      }

      return UserInterface.this.GenerateUIReport(theTemplate,
                                                 -1,
                                                 ascending,
                                                 false,
                                                 true,false);
    }


    @Override
    protected boolean validateInputs()
    {
      // A cancelled panel fails validation silently; only invalid inputs produce the warning
      // dialog.
      if (templatePanel.isCanceled())
      {
        return false;
      }
      if (!templatePanel.HasValidInputs())
      {
        String errormsg = Messages.getString(UserInterface.resourceBundle,
                                             "report.empty.warning.text");
        String title = Messages.getString(UserInterface.resourceBundle,
                                          "warning");
        JOptionPane.showMessageDialog(UserInterface.getMainFrame(),
                                      errormsg,
                                      title,
                                      JOptionPane.WARNING_MESSAGE);
        return false;
      }
      return true;
    }
  }

  /**
   * Updates the listed projects one after another.
   */
  class MultipleProjectUpdater
  {

    /**
     * Name of the project being processed; advance removes it from pendingNames before picking the
     * next one.
     */
    private String currentProjectName;
    /**
     * Queue of project names still to process; the first element is always the next one taken.
     */
    private Vector pendingNames;
    /**
     * Set by restart and cleared when a round starts; together with ready it gates startUpdate.
     */
    private boolean pending = true;
    /**
     * Set by resume and cleared when a round starts; because both flags start true, the first
     * restart or resume starts a round at once.
     */
    private boolean ready = true;
    /**
     * Result of the last startGathering; the pause between rounds happens only if the previous
     * gathering actually started.
     */
    private boolean gathered = false;
    /**
     * True only before the first round, so the first project starts without the pause.
     */
    private boolean sleepNeeded = true;
    private int updateMinutes;


    public MultipleProjectUpdater(ProjectList projectList, int updateTimeMinutes)
    {
      pendingNames = new Vector();
      updateMinutes = updateTimeMinutes;

      // Elements with no ProjectInformation are skipped; duplicate names are kept, and each copy
      // is processed separately.
      ArrayList projectsArray = projectList.GetProjects();
      Project.SetMultipleUpdate(true);
      for (ProjectListElement projectEl : (ArrayList<ProjectListElement>) projectsArray)
      {
        ProjectInformation pi = projectEl.GetProjectInformation();
        if (pi == null)
        {
          continue;
        }
        String projectName = pi.GetProjectName();
        pendingNames.add(projectName);
      }
    }


    public void restart()
    {
      pending = true;
      startUpdate();
    }


    public void resume()
    {
      ready = true;
      startUpdate();
    }


    private void startUpdate()
    {
      // Both flags must be set, and both are cleared before the task starts, so a second call
      // before the next restart and resume cannot start a parallel round.
      if (pending && ready)
      {
        pending = false;
        ready = false;
        new BackgroundTask()
        {

          public void run()
          {
            if (!sleepNeeded && gathered)
            {
              try
              {
                String msg = Messages.format(resourceBundle,
                                             "multi.project.update.sleeping",
                                             String.valueOf(updateMinutes));
                UpdateStatusHandler(msg);

                // waits the configured minutes in five second steps
                for (int i = 0; i < updateMinutes * 12; i++)
                {
                  Thread.sleep(5000);
                  UpdateMonitor.check();
                }
                UpdateStatusHandler(Messages.getString(resourceBundle,
                                                       "ds"));
              } catch (Exception ex)
              {
              }
            }
            sleepNeeded = false;
            advance();
          }
        }.start();
      }
    }


    private void advance()
    {
      // Vector.remove drops only the first matching name, so a listed duplicate stays queued for
      // another round.
      if (currentProjectName != null)
      {
        pendingNames.remove(currentProjectName);
        currentProjectName = null;
      }
      if (pendingNames.size() > 0)
      {
        currentProjectName = (String) pendingNames.elementAt(0);
      }
      // An empty queue ends the run: multiple-update mode is switched off and StopMultipleUpdate
      // is called.
      if (currentProjectName == null)
      {
        Project.SetMultipleUpdate(false);
        StopMultipleUpdate();
        return;
      }
      // Switching projects waits on another background thread, polling once a second until the
      // current project reports no running operations, then changes the name and starts gathering
      // there.
      if (!GetProject().GetProjectName().equals(currentProjectName))
      {
        new BackgroundTask()
        {

          public void run()
          {
            while (true)
            {
              try
              {
                Thread.sleep(1000);
              } catch (InterruptedException ex)
              {
              }
              if (GetProject().GetRunningOperations() <= 0)
              {
                break;
              }
            }
            applyProjectName();
            gathered = startGathering();
          }
        }.start();
      } else
      {
        // Already on the right project, so gathering starts directly on the caller's background
        // thread.
        gathered = startGathering();
      }
    }


    private void applyProjectName()
    {
      // With a UI the name is set on the event thread and this thread blocks until that finishes;
      // without a UI it is set directly. Interruption or a failure in the call is ignored.
      if (Application.ShowUI())
      {
        try
        {
          SwingUtilities.invokeAndWait(new Runnable()
          {

            public void run()
            {
              GetProject().SetProjectName(currentProjectName);
            }
          });
        } catch (InterruptedException | InvocationTargetException ex)
        {
        }
      } else
      {
        GetProject().SetProjectName(currentProjectName);
      }
    }


    private boolean startGathering()
    {
      Project.SetMultipleUpdate(true);
      // Projects run non-interactively while more than one name is queued, counting the current
      // one; with 3 names the first two are non-interactive, and for the last SetInteractive is
      // not called.
      if (pendingNames.size() > 1)
      {
        GetProject().SetInteractive(false);
      }
      boolean status = GetProject().StartGathering(0);
      // On failure both finish handlers are called here and false is returned, which also makes
      // the next round skip its pause.
      if (!status)
      {
        FinishedUpdatingCurrent();
        FinishedGeneratingCurrent();
      }
      return status;
    }


    public void reset()
    {
      // Clears the queue and the current name, so the next advance finds nothing and ends the run.
      pendingNames.removeAllElements();
      currentProjectName = null;
    }
  }

}
