package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationException;
import com.evdevel.BaseThread;
import com.evdevel.common.Configuration;
import com.evdevel.common.ProjectEntry;
import com.evdevel.common.StatusMonitor;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.core.Project;
import com.evdevel.linkmanager.reports.Report;
import com.evdevel.linkmanager.ui.projects.ProjectChooserDialog;
import com.evdevel.linkmanager.ui.wizard.prospects.ProspectsResultsCard;
import com.evdevel.linkmanager.ui.wizard.prospects.ProspectsSettingsCard;
import com.evdevel.linkmanager.ui.wizard.prospects.ProspectsWizardStep;
import com.evdevel.query.QueryResult;
import com.evdevel.resultset.ResultRow;
import com.evdevel.ui.AbstractMultipleReportTemplatesDialog;
import com.evdevel.ui.AddressBookDialog;
import com.evdevel.ui.ContentPanel;
import com.evdevel.ui.FtpBookDialog;
import com.evdevel.ui.TablePanel;
import com.evdevel.ui.WindowUtils;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.ui.icons.IconSet;
import com.evdevel.ui.wizard.WizardCard;
import com.evdevel.ui.wizard.WizardDialog;
import com.evdevel.ui.wizard.WizardStep;
import com.evdevel.util.Contact;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.Message;
import com.evdevel.util.OptionsHandler;
import com.evdevel.util.PlatformInfo;
import com.evdevel.util.StringUtils;
import com.evdevel.util.dialogs.OptionsDialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class UserInterface extends WindowUtils implements IMacOSXHandlersImpl, IContextHelpListener {
    public static final ResourceBundle resourceBundle = Application.GetResourceBundle();
    public static final int FIRST_TAB = 1;
    public static final String ONE_DAY_PROTECTION_KEY = "OneDayProtection";
    private static final String CONTEXT_HELP_DIVIDER_KEY = "ContextHelpDivider";
    private static final String DIVIDER_HORIZONTAL_KEY = "UserInterface.DividerHorizontal";
    private static final String DOWNLOAD_URL = "http://www.downloads.example/download.html";
    private JPanel projectPanel;
    private Action dialogAction;
    private ContentPanel primaryPanel;
    private ContentPanel secondaryPanel2;
    public static final String LAST_LAYOUT_KEY;

    class ApplyUpdateAction extends AbstractAction {
        public ApplyUpdateAction() {
            this.putValue("Name", ProgressIndicator.APPLY_UPDATE_TEXT);
            this.putValue("ShortDescription", ProgressIndicator.APPLY_UPDATE_TEXT);
            this.putValue("SmallIcon", IconSet.APPLY_ICON);
            this.putValue("TINY_ICON", IconSet.APPLY_ICON);
        }

        public void actionPerformed(final ActionEvent actionEvent) {
            UserInterface.this.getProject().applyUpdate();
        }
    }

    /**
     * Lets a caller change item state in code without running the handler. Events are passed on
     * only while they are not suppressed.
     */
    abstract class GuardedItemListener implements ItemListener {
        private boolean ignoreEvents = false;

        public abstract void handleItemChange(final ItemEvent p0);

        @Override
        public void itemStateChanged(final ItemEvent itemEvent) {
            if (!this.ignoreEvents) {
                this.handleItemChange(itemEvent);
            }
        }

        /**
         * Every call must be paired with resumeEvents. Otherwise all later item changes are
         * silently ignored.
         */
        private void suppressEvents() {
            this.ignoreEvents = true;
        }

        private void resumeEvents() {
            this.ignoreEvents = false;
        }
    }

    class LinkPagesAction extends AbstractAction {
        public LinkPagesAction() {
            this.putValue("Name", Message.Arg(Application.GetResourceBundle(), "gen.linkpages"));
        }

        public void actionPerformed(final ActionEvent actionEvent) {
            UserInterface.this.ShowLinkPage();
        }
    }

    class ManageUsersAction extends AbstractAction {
        public ManageUsersAction() {
            this.putValue("Name", Message.Arg(Application.GetResourceBundle(), "status.manager.menu") + "...");
        }

        public void actionPerformed(final ActionEvent actionEvent) {
            // Right 5 is required to open the status manager.
            if (!AbstractApplication.HasRight(5)) {
                WindowUtils.showNoRightsMessage();
                return;
            }
            new StatusManagerDialog(UserInterface.this.getProject());
        }
    }

    class ExitAction extends AbstractAction {
        public ExitAction() {
            this.putValue("Name", Message.Arg(resourceBundle, "menu.exit"));
            this.putValue("ShortDescription", Message.Arg(resourceBundle, "menu.exit"));
            // Ctrl+Q quits the application.
            this.putValue("AcceleratorKey", KeyStroke.getKeyStroke(81, 128));
            this.putValue("MnemonicKey", StringUtils.integerOf(88));
        }

        public void actionPerformed(final ActionEvent actionEvent) {
            UserInterface.this.QuitApplication();
        }
    }

    class PopupMenuButtonsListener implements PopupMenuListener {
        JButton firstButton;
        JButton secondButton;

        PopupMenuButtonsListener(final JButton firstButton, final JButton secondButton) {
            this.firstButton = firstButton;
            this.secondButton = secondButton;
        }

        /**
         * A cancelled or hidden popup restores the style of both buttons. Nothing is done when the
         * popup becomes visible.
         */
        public void popupMenuCanceled(final PopupMenuEvent popupMenuEvent) {
            UserInterface.this.applyButtonStyle(this.firstButton, true);
            UserInterface.this.applyButtonStyle(this.secondButton, true);
        }

        public void popupMenuWillBecomeInvisible(final PopupMenuEvent popupMenuEvent) {
            UserInterface.this.applyButtonStyle(this.firstButton, true);
            UserInterface.this.applyButtonStyle(this.secondButton, true);
        }

        public void popupMenuWillBecomeVisible(final PopupMenuEvent popupMenuEvent) {
        }
    }

    class RefreshAction extends AbstractAction {
        public RefreshAction() {
            this.putValue("SmallIcon", IconSet.REFRESH_ICON);
            this.putValue("TINY_ICON", IconSet.REFRESH_ICON_SMALL);
            this.putValue("Name", Message.Arg(resourceBundle, "p.t"));
            this.putValue("ShortDescription", Message.Arg(resourceBundle, "p.d"));
            // F5 refreshes. The action starts disabled and stays disabled until something enables
            // it.
            this.putValue("AcceleratorKey", KeyStroke.getKeyStroke(116, 0));
            this.putValue("MnemonicKey", StringUtils.integerOf(116));
            this.setEnabled(false);
        }

        /**
         * The update buttons and the status monitor are set from the same isUpdateAvailable value
         * after refresh, so they stay in step.
         */
        public void actionPerformed(final ActionEvent actionEvent) {
            UserInterface.this.getProject().refresh();
            UserInterface.this.setUpdateButtonsState(UserInterface.this.getProject().isUpdateAvailable());
            StatusMonitor.update(UserInterface.this.getProject().isUpdateAvailable());
        }
    }

    class FirstUpdateAction extends AbstractAction {
        public FirstUpdateAction() {
            this.putValue("Name", Message.Arg(resourceBundle, "first.update.secount"));
        }

        public void actionPerformed(final ActionEvent actionEvent) {
            AbstractApplication.Log(Level.FINE, "First update action");
            // These options request an update with no generate or publish. The final false is
            // passed through to runUpdate unchanged.
            final UpdateOptions updateOptions = new UpdateOptions(true, false, true, false, false);
            UserInterface.this.getProject().runUpdate(updateOptions, new TaskMonitor(), false);
        }
    }

    // Runs the queued projects one after another.
    class UpdateQueue {
        private String currentId;
        private Vector queue;
        private boolean requestPending;
        private boolean updateReady;
        private boolean saveRequested;
        private boolean firstPass;
        private UpdateOptions options;
        private int retries;

        /**
         * Rows without a project entry are skipped, so the queue may be empty. Each name is queued
         * in the order of the rows. The multiple-update flag is set here, before any project
         * starts.
         */
        public UpdateQueue(final QueryResult result, final UpdateOptions options, final int retries) {
            this.requestPending = true;
            this.updateReady = true;
            this.saveRequested = false;
            this.firstPass = true;
            this.queue = new Vector();
            this.retries = retries;
            this.options = options;
            final ArrayList rows = result.getRows();
            Project.setMultipleUpdateRunning(true);
            for (final ResultRow row : (ArrayList<ResultRow>) rows) {
                final ProjectEntry entry = row.getProjectEntry();
                if (entry == null) {
                    continue;
                }
                this.queue.add(entry.getName());
            }
        }

        public void requestUpdate(final boolean saveRequested) {
            this.saveRequested = saveRequested;
            this.requestPending = true;
            this.startQueuedUpdate();
        }

        public void requestUpdateAfterSave(final boolean saveRequested) {
            this.saveRequested = saveRequested;
            this.updateReady = true;
            this.startQueuedUpdate();
        }

        /**
         * Starts the next project only when both flags are set: requestUpdate sets requestPending
         * and requestUpdateAfterSave sets updateReady. Both are cleared here, so a second start
         * cannot happen until both callbacks have arrived again. The constructor sets both flags
         * to true, so the first call from either method starts at once.
         */
        private void startQueuedUpdate() {
            if (this.requestPending && this.updateReady) {
                this.requestPending = false;
                this.updateReady = false;
                new BaseThread() {
                    @Override
                    public void run() {
                        // The wait is skipped on the first pass, so the first queued project
                        // starts at once. Later projects wait only when the caller asked for a
                        // save.
                        if (!UpdateQueue.this.firstPass && UpdateQueue.this.saveRequested) {
                            // Waits the given number of minutes, in 5 second steps.
                            try {
                                // The loop runs retries * 12 times at 5 seconds each, so retries =
                                // 3 gives 36 sleeps, or 180 seconds. When retries is 0 or less,
                                // the loop does not run and there is no delay.
                                for (int i = 0; i < UpdateQueue.this.retries * 12; ++i) {
                                    Thread.sleep(5000L);
                                    StatusMonitor.update(null);
                                }
                            } catch (Exception ex) {}
                        }
                        // This flag must be cleared before processNextUpdate, or every later
                        // project would skip the delay.
                        UpdateQueue.this.firstPass = false;
                        UpdateQueue.this.processNextUpdate();
                    }
                }.start();
            }
        }

        /**
         * The project that just finished is removed before the next head is taken, so each name is
         * processed once. When the queue is empty, currentId stays null and the multiple-update
         * run ends here.
         */
        private void processNextUpdate() {
            if (this.currentId != null) {
                // Vector.remove(Object) removes only the first equal name. If a name was queued
                // twice, the copy further back stays in the queue and runs again later.
                this.queue.remove(this.currentId);
                this.currentId = null;
            }
            if (this.queue.size() > 0) {
                this.currentId = (String) this.queue.elementAt(0);
            }
            if (this.currentId == null) {
                Project.setMultipleUpdateRunning(false);
                UserInterface.this.StopMultipleUpdate();
                return;
            }
            // When a different project is open, the switch runs on a separate thread. That thread
            // polls once a second until the current project has no running tasks, then opens the
            // next one. This stops openProject from replacing a project while its tasks are still
            // running.
            if (!UserInterface.this.getProject().getProjectName().equals(this.currentId)) {
                new BaseThread() {
                    @Override
                    public void run() {
                        // The do-while always sleeps at least once, even when no tasks are
                        // running.
                        do {
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException ex) {
                            }
                        } while (UserInterface.this.getProject().getRunningTaskCount() > 0);
                        UserInterface.this.getProject().openProject(UpdateQueue.this.currentId);
                        UserInterface.this.getProject().prepareRun();
                        UpdateQueue.this.finishUpdate();
                    }
                }.start();
            }
            else {
                UserInterface.this.getProject().prepareRun();
                this.finishUpdate();
            }
        }

        private void finishUpdate() {
            // The flag is set again here because it applies to the newly opened project as well.
            Project.setMultipleUpdateRunning(true);
            final TaskMonitor taskMonitor = new TaskMonitor();
            // Progress is shown only when the run will publish or generate.
            taskMonitor.setShowProgress(this.options.isPublishRequested() || this.options.isGenerateRequested());
            // A busy project is first marked as finished for both update and generation, so the
            // queued run below starts from a finished state.
            if (UserInterface.this.getProject().isBusy()) {
                UserInterface.this.FinishedUpdatingCurrent(false);
                UserInterface.this.FinishedGeneratingCurrent(false);
            }
            // Finish notifications are turned off while more than one project remains, so only the
            // last project in the queue notifies.
            if (this.queue.size() > 1) {
                UserInterface.this.getProject().setNotifyOnFinish(false);
            }
            // Only one run is started per project. Update takes precedence over generate, and
            // generate over publish. When none of the three is requested, nothing runs, and only a
            // later request call moves the queue on.
            if (this.options.isUpdateRequested()) {
                UserInterface.this.getProject().runUpdate(this.options, taskMonitor, false);
            }
            else if (this.options.isGenerateRequested()) {
                UserInterface.this.getProject().runGenerate(true, this.options, taskMonitor, false);
            }
            else if (this.options.isPublishRequested()) {
                UserInterface.this.getProject().runPublish(this.options, taskMonitor);
            }
        }

        /**
         * The queue and current name are cleared, but the flags and the multiple-update state are
         * left as they are. A later processNextUpdate then finds no name and ends the run.
         */
        public void clearQueue() {
            this.queue.removeAllElements();
            this.currentId = null;
        }
    }

    class ScheduleAction extends AbstractAction {
        public ScheduleAction() {
            final URL systemResource = ClassLoader.getSystemResource("com/evdevel/ui/scheduler.png");
            this.putValue("SmallIcon", new ImageIcon(systemResource));
            final URL systemResource2 = ClassLoader.getSystemResource("com/evdevel/ui/scheduler-16x16.png");
            this.putValue("TINY_ICON", new ImageIcon(systemResource2));
            this.putValue("Name", Message.Arg(resourceBundle, "manage.sch"));
            this.putValue("ShortDescription", Message.Arg(resourceBundle, "manage.sch"));
        }

        public void actionPerformed(final ActionEvent actionEvent) {
            UserInterface.this.DisplayScheduleDialog();
        }
    }

    class AddReferrersAction extends AbstractAction {
        AddReferrersAction() {
            this.putValue("Name", Message.Arg(resourceBundle, "manual.add.referrers"));
            this.putValue("ShortDescription", Message.Arg(resourceBundle, "manual.add.referrers"));
            this.putValue("SmallIcon", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/add-referrers-manualy.png")));
            this.putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/add-referrers-manualy16.png")));
        }

        public void actionPerformed(final ActionEvent actionEvent) {
            // Adding referrers is refused without a message while the project is busy or locked.
            // The dialog opens for the page selected in the current view.
            if (UserInterface.this.getProject().isBusy() || UserInterface.this.getProject().isLocked()) {
                return;
            }
            new AddReferrersDialog(UserInterface.this.getProject(), UserInterface.this.getProject().getCurrentView().getSelectedPage()).showDialog();
        }
    }

    class GenerateMultipleTemplatesAction extends AbstractAction {
        private AbstractMultipleReportTemplatesDialog dialog;

        public GenerateMultipleTemplatesAction() {
            final String string = Message.Arg(resourceBundle, "generate.multiple.templates") + "...";
            this.putValue("Name", string);
            this.putValue("ShortDescription", string);
        }

        public void actionPerformed(final ActionEvent actionEvent) {
            // The reports feature is checked before the lock, so an unlicensed user gets the
            // message even when the project is locked.
            if (!LicenseManager.hasReportsFeature()) {
                UserInterface.DisplayFeatureNotAvailableMessage();
                return;
            }
            if (UserInterface.this.getProject().isLocked()) {
                return;
            }
            final ArrayList templates = Application.GetApplicationStorage().getReportTemplates(UserInterface.this.projectModel.getProjectKey());
            // One dialog is kept and reused, and its templates are reloaded on each open, so it
            // shows the current project's list.
            if (this.dialog == null) {
                this.dialog = new MultipleReportTemplatesDialog(templates, UserInterface.this.getProject());
            }
            else {
                this.dialog.setTemplates(templates);
            }
            this.dialog.showDialog();
        }
    }

    class ReportManagerAction extends AbstractAction {
        public ReportManagerAction() {
            this.putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/report-manager.png")));
            this.putValue("Name", Message.Arg(Application.GetResourceBundle(), "manager.reports"));
        }

        public void actionPerformed(final ActionEvent actionEvent) {
            if (!LicenseManager.hasReportsFeature()) {
                UserInterface.DisplayFeatureNotAvailableMessage();
                return;
            }
            if (UserInterface.this.getProject().isLocked()) {
                return;
            }
            new ReportManagerDialog(UserInterface.this.getProject()).showDialog();
        }
    }

    private class ContactDetailsAction extends AbstractAction {
        ContactDetailsAction() {
            this.putValue("Name", Message.Arg(UserInterface.resourceBundle, "contact.details.button"));
            this.putValue("ShortDescription", Message.Arg(UserInterface.resourceBundle, "contact.details.tooltip"));
            this.putValue("SmallIcon", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/show-contact.png")));
            // Ctrl+Shift+V shows the contact details.
            this.putValue("AcceleratorKey", KeyStroke.getKeyStroke(86, 192));
        }

        public void actionPerformed(final ActionEvent actionEvent) {
            final Project project = (Project) UserInterface.this.projectModel;
            final Contact[] contacts = project.getSelectedContacts();
            // Only the first selected contact is shown. When no contact is selected, the action
            // does nothing.
            if (contacts == null || contacts.length == 0) {
                return;
            }
            project.showContactDetails(contacts[0].getId());
        }
    }

    private class FtpBookAction extends AbstractAction {
        FtpBookAction() {
            this.putValue("Name", Message.Arg(UserInterface.resourceBundle, "ftpbook.button"));
            this.putValue("ShortDescription", Message.Arg(UserInterface.resourceBundle, "ftpbook.tooltip"));
            this.putValue("SmallIcon", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/ftp-book-ftp24x24.png")));
            this.putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/ftp-book-ftp16x16.png")));
            // Ctrl+Shift+F opens the FTP book.
            this.putValue("AcceleratorKey", KeyStroke.getKeyStroke(70, 192));
        }

        public void actionPerformed(final ActionEvent actionEvent) {
            new FtpBookDialog(WindowUtils.getPreferences()).open(UserInterface.GetFrame());
        }
    }

    private class AddressBookAction extends AbstractAction {
        AddressBookAction() {
            this.putValue("Name", Message.Arg(UserInterface.resourceBundle, "addressbook.button"));
            this.putValue("ShortDescription", Message.Arg(UserInterface.resourceBundle, "addressbook.tooltip"));
            this.putValue("SmallIcon", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/addressbook.png")));
            this.putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/addressbook16.png")));
            // Ctrl+Shift+A opens the address book.
            this.putValue("AcceleratorKey", KeyStroke.getKeyStroke(65, 192));
        }

        public void actionPerformed(final ActionEvent actionEvent) {
            new AddressBookDialog(WindowUtils.getPreferences()).open(UserInterface.GetFrame());
        }
    }

    class NewReportAction extends AbstractAction {
        public NewReportAction() {
            this.putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/newreport.png")));
        }

        public void actionPerformed(final ActionEvent actionEvent) {
            UserInterface.this.CreateReportTemplate();
        }
    }

    class ReportWizardAction extends AbstractAction {
        private Report reportTemplate;

        public ReportWizardAction(final Report reportTemplate) {
            this.putValue("Name", "Show wizard");
            // The icon is added only for a new report. Passing null opens the template dialog with
            // no existing report.
            if (reportTemplate == null) {
                this.putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/newreport.png")));
            }
            this.reportTemplate = reportTemplate;
        }

        public void actionPerformed(final ActionEvent actionEvent) {
            if (!LicenseManager.hasReportsFeature()) {
                UserInterface.DisplayFeatureNotAvailableMessage();
                return;
            }
            if (UserInterface.this.projectModel.isLocked()) {
                return;
            }
            UserInterface.this.ShowReportTemplateDialog(this.reportTemplate);
        }
    }

    class GatherProspectsAction extends AbstractAction {
        public GatherProspectsAction() {
            this.putValue("ShortDescription", Message.Arg(Application.GetResourceBundle(), "update.key.se.title") + "...");
            this.putValue("LongDescription", Message.Arg(Application.GetResourceBundle(), "update.key.se.title") + "...");
            this.putValue("Name", Message.Arg(Application.GetResourceBundle(), "update.key.se.title") + "...");
            this.putValue("SmallIcon", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/gather-prospect-rferrers.png")));
            this.putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/gather-prospect-rferrers16x16.png")));
        }

        public void actionPerformed(final ActionEvent actionEvent) {
            if (!LicenseManager.hasProjectsFeature()) {
                UserInterface.DisplayFeatureNotAvailableMessage();
                return;
            }
            if (UserInterface.this.getProject().isBusy() || UserInterface.this.getProject().isLocked()) {
                return;
            }
            final ProspectsWizardStep model = new ProspectsWizardStep(UserInterface.this.getProject());
            final ProspectsSettingsCard card = new ProspectsSettingsCard(model);
            final ProspectsResultsCard card2 = new ProspectsResultsCard(model, (Project) UserInterface.this.projectModel);
            model.setCards(new WizardCard[] { card, card2 });
            // Dialog size depends on the platform.
            int width = 700;
            int height = 570;
            if (PlatformInfo.isWindows()) {
                width = 630;
                height = 540;
            }
            if (PlatformInfo.isLinux()) {
                width = 720;
            }
            if (PlatformInfo.isMac()) {
                width = 740;
            }
            final WizardDialog wizardDialog = new WizardDialog(new WizardStep[] { model }, "", width, height, UserInterface.GetFrame(), Message.Arg(Application.GetResourceBundle(), "update.key.se.title"), WindowUtils.getPreferences(), true, true, false, "ShowGatherProspectsWizardContextHelp");
            // The results card gets the button panel before initialize and the dialog after it.
            // Closing the window cancels any search that is still running.
            card2.setButtonPanel(wizardDialog.getButtonPanel());
            wizardDialog.initialize();
            card2.setWizardDialog(wizardDialog);
            wizardDialog.addDialogWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(final WindowEvent windowEvent) {
                    card2.cancelSearch();
                }
            });
            try {
                wizardDialog.showWizard();
            }
            catch (Exception ex) {
                AbstractApplication.Log(Level.INFO, "Error occured while running gather prospects wizard", actionEvent);
            }
        }
    }

    class SelectAllAction extends AbstractAction {
        private TablePanel tableHolder;

        public SelectAllAction(final TablePanel tableHolder) {
            this.putValue("SmallIcon", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/select_all.png")));
            this.putValue("ShortDescription", Message.Arg(Application.GetResourceBundle(), "select.all"));
            this.tableHolder = tableHolder;
        }

        public void actionPerformed(final ActionEvent actionEvent) {
            // Nothing happens when there is no table. An empty table passes the interval 0 to -1.
            if (this.tableHolder == null) {
                return;
            }
            if (this.tableHolder.getTable() == null) {
                return;
            }
            this.tableHolder.getTable().addSelectionInterval(0, this.tableHolder.getTable().getRowCount() - 1);
        }
    }

    class PreferencesDialog extends OptionsDialog {
        public PreferencesDialog(final Configuration configuration, final Frame frame, final ResourceBundle bundle, final OptionsHandler handler) {
            super(configuration, frame, bundle, handler);
        }

        @Override
        protected void layoutDialog() {
            // The dialog is packed first and then given a fixed size: 660x680 on Windows and
            // 710x740 elsewhere. The layout is applied after the size is set and before the dialog
            // is centred on the parent frame.
            this.pack();
            Dimension size = null;
            this.getSize();
            if (PlatformInfo.isWindows()) {
                size = new Dimension(660, 680);
            }
            else {
                size = new Dimension(710, 740);
            }
            this.setSize(size);
            this.applyLayout();
            this.setLocationRelativeTo(parentFrame);
        }
    }

    class DeleteProjectAction extends AbstractAction {
        public DeleteProjectAction() {
            this.putValue("Name", Message.Arg(resourceBundle, "delete.project"));
            this.putValue("ShortDescription", Message.Arg(resourceBundle, "delete.project"));
            this.putValue("SmallIcon", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/delete24.png")));
        }

        public void actionPerformed(final ActionEvent actionEvent) {
            // Deleting a project needs right 4, and nothing happens while the project is busy.
            if (!AbstractApplication.HasRight(4)) {
                WindowUtils.showNoRightsMessage();
                return;
            }
            if (UserInterface.this.getProject().isBusy()) {
                return;
            }
            UserInterface.this.getProject().deleteProject();
        }
    }

    class ProjectManagerAction extends AbstractAction {
        public ProjectManagerAction() {
            this.putValue("Name", Message.Arg(resourceBundle, "project.manager"));
            this.putValue("SmallIcon", WindowUtils.PROJECTS_ICON);
        }

        public void actionPerformed(final ActionEvent actionEvent) {
            // The project manager needs the projects feature. An ApplicationException from opening
            // the dialog is logged and the dialog is not shown.
            if (!LicenseManager.hasProjectsFeature()) {
                UserInterface.DisplayFeatureNotAvailableMessage();
                return;
            }
            try {
                new ProjectChooserDialog(UserInterface.GetFrame(), UserInterface.this.getProject()).showDialog();
            }
            catch (ApplicationException ex) {
                AbstractApplication.Log(Level.INFO, "Could not display the project manager", actionEvent);
            }
        }
    }

    class DuplicateProjectAction extends AbstractAction {
        public DuplicateProjectAction() {
            this.putValue("Name", Message.Arg(resourceBundle, "duplicate.project"));
            this.putValue("ShortDescription", Message.Arg(resourceBundle, "duplicate.project"));
            this.putValue("SmallIcon", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/duplicate.png")));
        }

        public void actionPerformed(final ActionEvent actionEvent) {
            // Duplicating a project needs both right 3 and right 4.
            if (!AbstractApplication.HasRight(3) || !AbstractApplication.HasRight(4)) {
                WindowUtils.showNoRightsMessage();
                return;
            }
            if (UserInterface.this.getProject().isBusy()) {
                return;
            }
            // The input box is pre-filled with the current project name. Cancelling returns null
            // and aborts the duplicate. The entered name is trimmed before use.
            final String s = (String) JOptionPane.showInputDialog(UserInterface.GetFrame(), Message.Arg(UserInterface.resourceBundle, "rename.newname"), Message.Arg(UserInterface.resourceBundle, "duplicate.project"), 1, null, null, UserInterface.this.getProject().getProjectName());
            if (s == null) {
                return;
            }
            final String trim = s.trim();
            UserInterface.this.getProject().duplicateProject(trim, true);
        }
    }
}
