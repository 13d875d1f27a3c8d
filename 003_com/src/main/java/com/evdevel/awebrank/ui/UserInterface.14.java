package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.GroupThread;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.ui.projecttabs.ProjectManagerWindow;
import com.evdevel.data.ProjectList;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectInformation;
import com.evdevel.project.ProjectUpdateTracker;
import com.evdevel.registration.RegisterFreeLicense;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.ui.AbstractMultipleReportTemplatesDialog;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.RestoreDialog;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.ui.layout.ReportLayout;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.LocalizedStrings;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Handles the user interface
 */

public class UserInterface extends AbstractUserInterface implements IMacOSXHandlersImpl, IContextHelpListener
{
    private ReportLayout currentLayout;
    private Rectangle bounds;
    private final static ResourceBundle resourceBundle;
    public KeywordSuggestTool keywordSuggestTool;

    class WindowCloseListener
        extends WindowAdapter
    {

        public void windowClosing(WindowEvent we)
        {
            QuitApplication();
        }
    }

    class WindowBoundsListener
        extends ComponentAdapter
    {

        /**
         * The bounds are only stored while the frame is in its normal, non-maximized state, so
         * maximizing does not overwrite the size restored later.
         */
        public void componentResized(ComponentEvent e)
        {
            if(UserInterface.mainFrame.getExtendedState() == 0)
                e.getComponent().getBounds(bounds);
        }

        public void componentMoved(ComponentEvent e)
        {
            if(UserInterface.mainFrame.getExtendedState() == 0)
            {
                Rectangle tempRect = new Rectangle();
                e.getComponent().getBounds(tempRect);
                // A move that reports -4 for both x and y is not stored. The condition uses &&, so
                // a move with only one coordinate at -4 is also not stored.
                if(tempRect.x != -4 && tempRect.y != -4)
                    bounds = tempRect;
            }
        }
    }

    static class ButtonHoverBorderListener extends MouseAdapter
    {
        public void mouseEntered(MouseEvent mouseevent)
        {
            JButton hoverButton = (JButton)mouseevent.getComponent();
            if(hoverButton.isEnabled())
                setBorder(hoverButton, false);
        }

        public void mouseExited(MouseEvent mouseevent)
        {
            setBorder((JButton)mouseevent.getComponent(), true);
        }
    }

    class RenameProjectAction extends AbstractAction
    {

        public void actionPerformed(ActionEvent e)
        {
            Project prj = (Project)project;
            // Renaming is ignored while an update of this project is running or detected as
            // running.
            if(prj.UpdateIsRunning() || prj.checkUpdateRunning())
            {
                return;
            } else
            {
                RenameProject(prj);
                return;
            }
        }

        public RenameProjectAction()
        {
            java.net.URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/rename.png");
            putValue("SmallIcon", new ImageIcon(url));
            putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/rename.png")));
            putValue("Name", LocalizedStrings.getString(resourceBundle, "rename.project"));
            putValue("ShortDescription", LocalizedStrings.getString(resourceBundle, "rename.project"));
        }
    }

    class DuplicateProjectAction extends AbstractAction
    {

        public void actionPerformed(ActionEvent e)
        {
            if(LicenseManager.isFreeEdition())
            {
                // The free edition cannot create more than LicenseManager.getFreeEditionId()
                // projects. The count includes every stored project name, and the limit is checked
                // before duplicating.
                int projectCount = Application.GetStorage().getProjectsTable((DatabaseAccess) null).GetProjectsNames().size();
                if(projectCount >= LicenseManager.getFreeEditionId())
                {
                    DisplayFeatureNotAvailableMessage(getMainWindow(), LocalizedStrings.format(resourceBundle, "project.limit", Integer.toString(LicenseManager.getFreeEditionId()), Integer.toString(projectCount)));
                    return;
                }
            }
            DuplicateProject((Project)project);
        }

        public DuplicateProjectAction()
        {
            java.net.URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/duplicate16.png");
            putValue("SmallIcon", new ImageIcon(url));
            putValue("Name", LocalizedStrings.getString(resourceBundle, "dupprj.button"));
            putValue("ShortDescription", LocalizedStrings.getString(resourceBundle, "dupprj.tooltip"));
        }
    }

    class DeleteProjectAction extends AbstractAction
    {

        public void actionPerformed(ActionEvent e)
        {
            Project prj = (Project)project;
            // Deletion is ignored while an update of this project is running or detected as
            // running.
            if(prj.UpdateIsRunning() || prj.checkUpdateRunning())
            {
                return;
            } else
            {
                GetProject().DeleteProject();
                return;
            }
        }

        public DeleteProjectAction()
        {
            java.net.URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/delete16.png");
            putValue("SmallIcon", new ImageIcon(url));
            putValue("Name", LocalizedStrings.getString(resourceBundle, "delprj.button"));
            putValue("ShortDescription", LocalizedStrings.getString(resourceBundle, "delprj.tooltip"));
        }
    }

    static class NewProjectAction extends AbstractAction
    {

        public void actionPerformed(ActionEvent e)
        {
            if(LicenseManager.isFreeEdition())
            {
                // This is the same free-edition project limit as for duplication, checked before
                // the new-project wizard opens.
                int projectCount = Application.GetStorage().getProjectsTable((DatabaseAccess) null).GetProjectsNames().size();
                if(projectCount >= LicenseManager.getFreeEditionId())
                {
                    DisplayFeatureNotAvailableMessage(getMainWindow(), LocalizedStrings.format(resourceBundle, "project.limit", Integer.toString(LicenseManager.getFreeEditionId()), Integer.toString(projectCount)));
                    return;
                }
            }
            ShowNewProjectStepByStep();
        }

        public NewProjectAction()
        {
            putValue("Name", LocalizedStrings.getString(resourceBundle, "new.project") + "...");
            putValue("ShortDescription", LocalizedStrings.getString(resourceBundle, "newprj.tooltip"));
            putValue("SmallIcon", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/newprj.png")));
            putValue("AcceleratorKey", KeyStroke.getKeyStroke(78, 128));
        }
    }

    class RestoreProjectAction extends AbstractUserInterface.RestoreAction
    {
        RestoreProjectAction()
        {
            super();
        }

        public void actionPerformed(ActionEvent e)
        {
            // Restoring needs right 7. The update check comes after the rights check, so a user
            // without the right is warned even while an update is running.
            if(!AbstractApplication.HasRight(7))
            {
                showNoRightsWarning();
                return;
            }
            Project prj = (Project)project;
            if(prj.UpdateIsRunning() || prj.checkUpdateRunning())
                return;
            RestoreDialog rd = new RestoreDialog(project, getHelpDialog(), getUserLogger());
            rd.buildDialog();
        }

    }

    class PopupHoverListener extends MouseAdapter
    {
        JButton firstButton;
        JButton secondButton;
        JPopupMenu popup;

        /**
         * The two buttons share one hover border. A popup that is still showing keeps the border
         * on when the mouse leaves; PopupBorderListener then clears the border when the popup
         * closes.
         */
        PopupHoverListener(JButton pressedButton, JButton releasedButton, JPopupMenu popup)
        {
            firstButton = pressedButton;
            secondButton = releasedButton;
            this.popup = popup;
        }

        public void mouseEntered(MouseEvent mouseevent)
        {
            JButton hoverButton = (JButton)mouseevent.getComponent();
            if(hoverButton.isEnabled())
            {
                setBorder(firstButton, false);
                setBorder(secondButton, false);
            }
        }

        public void mouseExited(MouseEvent mouseevent)
        {
            if(!popup.isShowing())
            {
                setBorder(firstButton, true);
                setBorder(secondButton, true);
            }
        }
    }

    class PopupBorderListener
        implements PopupMenuListener
    {
        JButton firstButton;
        JButton secondButton;

        PopupBorderListener(JButton firstButton, JButton secondButton)
        {
            this.firstButton = firstButton;
            this.secondButton = secondButton;
        }

        public void popupMenuCanceled(PopupMenuEvent e)
        {
            setBorder(firstButton, true);
            setBorder(secondButton, true);
        }

        public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
        {
            setBorder(firstButton, true);
            setBorder(secondButton, true);
        }

        public void popupMenuWillBecomeVisible(PopupMenuEvent e)
        {
        }
    }

    /**
     * Runs a multi-project update one project at a time. Each pass is started only when both
     * readyToStart and triggered are true, and both are cleared at the start of the pass, so a
     * second call to restart or trigger during a pass does not start another one.
     */
    class ProjectUpdateQueue
    {
        private boolean readyToStart = true;
        private boolean triggered = true;
        private boolean gatheringStarted = false;
        private boolean firstPass = true;
        private int waitMinutes;
        private Vector projectNames;
        private String currentProject;

        /**
         * Only projects whose ProjectInformation is non-null are queued.
         * Project.setUpdateActive(true) is set even when the list ends up empty; the first pass
         * then finds no project and clears the flag again.
         */
        public ProjectUpdateQueue(ProjectList projectNames, int waitTime)
        {
            this.projectNames = new Vector();
            waitMinutes = waitTime;
            ArrayList projects = projectNames.GetProjects();
            Project.setUpdateActive(true);
            for(Iterator iterator = projects.iterator(); iterator.hasNext();)
            {
                ProjectListElement projectListElem = (ProjectListElement)iterator.next();
                ProjectInformation prjInfo = projectListElem.GetProjectInformation();
                if(prjInfo == null)
                    continue;
                String projectName = prjInfo.GetProjectName();
                this.projectNames.add(projectName);
            }

        }

        public void restart()
        {
            readyToStart = true;
            startIfReady();
        }

        public void trigger()
        {
            triggered = true;
            startIfReady();
        }

        /**
         * A new pass needs both calls: restart marks the previous project as finished, and trigger
         * asks for the next one. The flags are cleared before the thread starts so that the next
         * pass again needs both.
         */
        private void startIfReady()
        {
            if(!readyToStart || !triggered)
            {
                return;
            } else
            {
                readyToStart = false;
                triggered = false;
                (new GroupThread() {

                    public void run()
                    {
                        // There is no wait before the first project, and no wait after a project
                        // whose gathering failed to start. For example, waitMinutes = 3 gives 36
                        // sleeps of 5 seconds, which is 180 seconds. Each step also logs progress
                        // to the update tracker.
                        if(!firstPass && gatheringStarted)
                            try
                            {
                                String msg = LocalizedStrings.format(resourceBundle, "multi.project.update.sleeping", String.valueOf(waitMinutes));
                                UpdateStatusHandler(msg);
                                // the wait is done in 5 second steps, 12 per minute
                                final int sleepFor = waitMinutes * 12;
                                for(int i = 0; i < sleepFor; i++)
                                {
                                    Thread.sleep(5000L);
                                    ProjectUpdateTracker.logMultipleUpdate();
                                }

                                UpdateStatusHandler(LocalizedStrings.getString(resourceBundle, "ds"));
                            }
                            catch(Exception e) { }
                        firstPass = false;
                        advanceToNextProject();
                    }

                }
).start();
                return;
            }
        }

        /**
         * The previous project is removed by name before the next one is taken from the front of
         * the vector. An empty queue ends the multiple update and clears the update-active flag.
         */
        private void advanceToNextProject()
        {
            if(currentProject != null)
            {
                projectNames.remove(currentProject);
                currentProject = null;
            }
            if(projectNames.size() > 0)
                currentProject = (String)projectNames.elementAt(0);
            if(currentProject == null)
            {
                Project.setUpdateActive(false);
                StopMultipleUpdate();
                return;
            }
            // Switching projects happens on a separate thread. It polls once a second until the
            // current project has no remaining records, then applies the new name. If the selected
            // project already matches, gathering starts directly on the calling thread.
            Project prj = GetProject();
            if(!prj.getProjectName().equals(currentProject))
                (new GroupThread() {

                    public void run()
                    {
                        do
                        {
                            try
                            {
                                Thread.sleep(1000L);
                            }
                            catch(InterruptedException ex) { }
                        } while(GetProject().getRemainingRecords() > 0);
                        // If the project name cannot be applied, the project is recorded as a
                        // failed update. Both flags are then set so that the queue moves on
                        // straight away instead of waiting for restart and trigger.
                        if(applyProjectName())
                            gatheringStarted = startGathering();
                        else
                        {
                            int projectID = Application.GetStorage().openProjectsTable(null, true).GetIdForProjectName(currentProject);
                            ProjectUpdateTracker.startUpdate(projectID, currentProject, GetProject());
                            ProjectUpdateTracker.markError();
                            ProjectUpdateTracker.finish(false);
                            readyToStart = true;
                            triggered = true;
                            startIfReady();
                        }
                    }

                }
).start();
            else
                gatheringStarted = startGathering();
        }

        /**
         * With a UI, the name is changed on the Swing event thread and the caller blocks until it
         * finishes. If invokeAndWait is interrupted or the call throws, the flag keeps its default
         * of false and the project counts as not applied.
         */
        private boolean applyProjectName()
        {
            if(Application.ShowUI())
            {
                final FlagHolder f = new FlagHolder();
                try
                {
                    SwingUtilities.invokeAndWait(new Runnable() {

                        public void run()
                        {
                            f.flag = GetProject().SetProjectName(currentProject);
                        }

                    });
                }
                catch(InterruptedException interruptedexception) { }
                catch(InvocationTargetException e) { }
                return f.flag;
            } else
            {
                return GetProject().SetProjectName(currentProject);
            }
        }

        /**
         * Notifications are turned off while more than one project remains in the queue, so only
         * the last project is gathered with the project's own notification setting. If gathering
         * fails to start, the finish handlers run at once so the queue does not stall.
         */
        private boolean startGathering()
        {
            Project.setUpdateActive(true);
            Project prj = GetProject();
            if(projectNames.size() > 1)
                prj.setNotificationsEnabled(false);
            boolean success = GetProject().StartGathering(0);
            if(!success)
            {
                FinishedUpdatingCurrent();
                FinishedGeneratingCurrent();
            }
            return success;
        }

        /**
         * This empties the queue and forgets the current project. A pass already in progress then
         * finds nothing to advance to and ends the multiple update.
         */
        public void clear()
        {
            projectNames.removeAllElements();
            currentProject = null;
        }


    }

    class ReportTemplatesDialog extends AbstractMultipleReportTemplatesDialog
    {

        @Override
        protected AbstractReportTemplate generateReport(ReportUITemplate reportTemplate, int reportProdType)
        {
            Boolean forcePreview = null;

            // reportProdType 2 forces a preview and 1 forces no preview. Any other value passes
            // null, so the default choice applies.
            if (reportProdType == 2)
            {
                forcePreview = Boolean.TRUE;
            }
            else if (reportProdType == 1)
            {
                forcePreview = Boolean.FALSE;
            }

            return GenerateUIReport(reportTemplate, -1, forcePreview, false, true, false);
        }

        public ReportTemplatesDialog(Collection reportTemplates, AbstractProject proposedProject)
        {
            super(reportTemplates, proposedProject);
        }

        @Override
        protected boolean validateSelection()
        {
            // A report cannot be chosen while an update is running, or while the project has no
            // valid inputs. The second case shows a warning and the first one does not.
            if (project.checkUpdateRunning())
            {
                return false;
            }

            if (!project.HasValidInputs())
            {
                String message = LocalizedStrings.getString(resourceBundle, "report.empty.warning.text");
                String title = LocalizedStrings.getString(resourceBundle, "warning");
                JOptionPane.showMessageDialog(getMainWindow(), message, title, JOptionPane.WARNING_MESSAGE);
                return false;
            }

            return true;
        }

    }

    private class QuitAction extends AbstractAction
    {

        public QuitAction()
        {
            putValue("Name", LocalizedStrings.getString(resourceBundle, "menu.exit"));
            putValue("ShortDescription", LocalizedStrings.getString(resourceBundle, "menu.exit"));
            putValue("AcceleratorKey", KeyStroke.getKeyStroke(81, 128));
            putValue("MnemonicKey", 88);
        }

        public void actionPerformed(ActionEvent e)
        {
            QuitApplication();
        }
    }

    private class ManageProjectsAction extends AbstractAction
    {

        public void actionPerformed(ActionEvent e)
        {
            // The project manager is only available in the enterprise or server edition. It is
            // built off the event thread because construction may throw ConfigurationException,
            // and it is shown on the event thread afterwards.
            if(!LicenseManager.isEnterpriseOrServer())
            {
                DisplayFeatureNotAvailableMessage();
                return;
            } else
            {
                (new GroupThread() {

                    public void run()
                    {
                        try
                        {
                            final ProjectManagerWindow projectManager = new ProjectManagerWindow(getMainWindow(), GetProject());
                            SwingUtilities.invokeLater(new Runnable() {

                                public void run()
                                {
                                    projectManager.Show();
                                    RefreshProjectCombo();
                                }

                            }
);
                        }
                        catch(ConfigurationException e)
                        {
                            AbstractApplication.log(Level.INFO, "Could not display the project manager", e);
                        }
                    }

                }
).start();
                return;
            }
        }

        public ManageProjectsAction()
        {
            putValue("Name", LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "manage.projects") + "...");
            putValue("ShortDescription", LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "manage.projects"));
            putValue("AcceleratorKey", KeyStroke.getKeyStroke(77, 640));
        }
    }

    private class UpdateVisibilityAction extends AbstractAction
    {
        private int mVisibilityType;

        public UpdateVisibilityAction(int visibilityType)
        {
            mVisibilityType = visibilityType;

            String nameAccessor = null;
            // Only types 0, 1 and 2 have a name. Any other value leaves nameAccessor null when the
            // localized string is looked up.
            switch (visibilityType)
            {
                case 0:
                    nameAccessor = "update.visibility.global";
                    break;
                case 1:
                    nameAccessor = "update.visibility.se";
                    break;
                case 2:
                    nameAccessor = "update.visibility.both";
                    break;
            }
            putValue("Name", LocalizedStrings.getString(AbstractApplication.getResourceBundle(), nameAccessor) + "...");
        }

        public void actionPerformed(ActionEvent e)
        {
            GetProject().UpdateVisibility(mVisibilityType);
        }
    }

    private static class ChangeTrialType extends AbstractAction
    {
        private boolean mProjectLoad;

        ChangeTrialType(boolean projectLoad)
        {
            putValue("Name", LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "trial.type") + "...");
            putValue("ShortDescription", LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "trial.type"));
            mProjectLoad = projectLoad;
        }

        public void actionPerformed(ActionEvent arg0)
        {
            // This opens the trial-type dialog for the current license settings, with callbacks
            // for each choice the user can make.
            new com.evdevel.registration.ChangeTrialType("com/evdevel/ui/images/trial-awr.png", LicenseManager.getTrialType(), mProjectLoad, LicenseManager.isUseAlternatePath())
            {
                // The license is reloaded while storage is disabled, and storage is only
                // re-enabled after the title and the license-change event have been updated. If
                // the trial type is unchanged, the method returns early and nothing is reloaded.
                public void DoChangeTrialType()
                {
                    setVisible(false);

                    // nothing to do if the trial type was not changed
                    if (GetInitTrialType() == GetTrialType())
                        return;

                    LicenseManager.setStorageEnabled(false);
                    LicenseManager.reloadLicense();
                    ((UserInterface) UserInterface.instance).SetUIFrameTitle(-1);

                    DatabaseChangeInfo changeInfo = new DatabaseChangeInfo(DatabaseChangeInfo.LICENSE_CHANGE);
                    Application.GetCurrentProject().fireDatabaseChange(changeInfo);

                    LicenseManager.setStorageEnabled(true);
                }

                public void DoOrder()
                {
                    UserInterface.OpenPurchaseURL();
                }

                public void DoRegister()
                {
                    setVisible(false);
                    RegisterDialog rd = new RegisterDialog(AbstractUserInterface.getMainWindow(), true);
                    rd.getRegisterAction().actionPerformed(null);
                    setVisible(false);
                }

                public void DoFree()
                {
                    setVisible(false);

                    RegisterFreeLicense regLicense = new RegisterFreeLicense();
                    if (!regLicense.GetFreeLicense())
                        return;
                    // Results -5, -4 and -3 each show an error and return. Result -2 shows an
                    // error and then leaves the switch, which skips the success branch. Any other
                    // result clears the license key, reloads the license, and reports success.
                    switch (LicenseManager.checkFreeLicense(AbstractApplication.GetDefaultProxySettings()))
                    {
                        case -5:
                            JOptionPane.showMessageDialog(AbstractUserInterface.getMainWindow(), UserInterface.resourceBundle.getString("proxyauth1"), UserInterface.resourceBundle.getString("error"), JOptionPane.ERROR_MESSAGE);
                            return;
                        case -4:
                            JOptionPane.showMessageDialog(AbstractUserInterface.getMainWindow(), UserInterface.resourceBundle.getString("getlic.err.download"));
                            return;
                        case -3:
                            String errorMsg = UserInterface.resourceBundle.getString("getlic.err.download");
                            // When a proxy is enabled, a hint about the proxy is added to the
                            // download error.
                            if (Application.GetDefaultProxySettings().isEnabled())
                                errorMsg += "\n" + UserInterface.resourceBundle.getString("reg.proxy.senderror.info");
                            JOptionPane.showMessageDialog(AbstractUserInterface.getMainWindow(), errorMsg, UserInterface.resourceBundle.getString("error"), JOptionPane.ERROR_MESSAGE);
                            return;
                        case -2:
                            JOptionPane.showMessageDialog(AbstractUserInterface.getMainWindow(), UserInterface.resourceBundle.getString("getlic.err.id"), UserInterface.resourceBundle.getString("error"), JOptionPane.ERROR_MESSAGE);
                            break;
                        default:
                            LicenseManager.setLicenseKey("");
                            LicenseManager.reloadLicense();
                            new EvaluationAboutBox().showMessage(LocalizedStrings.getString(UserInterface.resourceBundle, "getlic.ok.title"), LocalizedStrings.getString(UserInterface.resourceBundle, "getlic.ok.msg"));
                    }
                }

            };
        }
    }

    private class PrefsAction extends AbstractAction
    {

        public void actionPerformed(ActionEvent e)
        {
            DisplayNewPreferences(-1);
        }

        public PrefsAction()
        {
            java.net.URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/prefs.png");
            URL url16 = ClassLoader.getSystemResource("com/evdevel/ui/images/prefs16.png");

            putValue("SmallIcon", new ImageIcon(url));
            putValue("TINY_ICON", new ImageIcon(url16));
            putValue("Name", LocalizedStrings.getString(resourceBundle, "prefs.button"));
            putValue("ShortDescription", LocalizedStrings.getString(resourceBundle, "prefs.tooltip"));
            putValue("AcceleratorKey", KeyStroke.getKeyStroke(80, 2));
            putValue("MnemonicKey", 80);
        }
    }

    class ChangeLayoutAction extends AbstractAction
    {
        private ReportLayout mLayout;

        public ChangeLayoutAction(ReportLayout layout)
        {
            mLayout = layout;
            putValue("Name", mLayout.getName());
        }

        /**
         * Choosing the layout that is already active does nothing. Layouts are compared by name,
         * not by identity.
         */
        public void actionPerformed(ActionEvent e)
        {
            if (currentLayout != null)
            {
                // don't do anything if the layout was the current one
                if (!mLayout.getName().equals(currentLayout.getName()))
                    switchLayout(mLayout);
            }
            else
                switchLayout(mLayout);
        }
    }

    class FlagHolder
    {

        private boolean flag;
    }

    /**
     * This thread applies the project filter after a one-second delay unless cancel was called
     * first. Cancelling after the sleep has ended has no effect.
     */
    class DelayedTask extends GroupThread
    {

        boolean cancelled;

        public void cancel()
        {
            cancelled = true;
        }

        public DelayedTask()
        {
            cancelled = false;
        }

        public void run()
        {
            try
            {
                Thread.sleep(1000L);
            }
            catch(InterruptedException interruptedexception) { }
            if(cancelled)
                return;
            else
            {
                applyProjectFilter();
                return;
            }
        }
    }

}
