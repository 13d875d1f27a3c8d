/*
 * Builds the main window's menus and toolbar and defines the Swing actions behind many of their
 * items. The new-project, project-settings, duplicate, reset, delete and schedule-dialog actions
 * are created only when their fields are null, so the project menu, the schedule menu and the
 * toolbar share one instance whichever is built first. The export menu, the reports menu and the
 * reports popup are emptied and refilled from the current project's stored templates each time
 * they open, so they show the templates stored at that moment. FeatureFlags edition checks gate
 * the export and multiple-report actions, and a locked project stops them before any dialog opens.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.FeatureFlags;
import com.evdevel.awebrank.PreferenceStorage;
import com.evdevel.awebrank.project.Project;
import com.evdevel.ui.AbstractMultipleReportTemplatesDialog;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.AddressBookDialog;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.SystemPreferencesDialog;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.ui.util.ButtonIcons;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Besides building menus and the toolbar, the class implements the base library's macOS handler
 * and context-help listener interfaces; those methods are reached through the superclass.
 */
public class UserInterface extends AbstractUserInterface implements IMacOSXHandlersImpl, IContextHelpListener {
    /**
     * Loaded once when the class initializes and read by every instance and by the static nested
     * actions for their captions.
     */
    private final static ResourceBundle resourceBundle = Application.GetResourceBundle();
    private AboutBox aboutBox;
    /**
     * exportAction holds a NewProjectAction and printAction a ResetProjectAction; both, like
     * deleteProjectAction, are created only when null by createProjectMenu or createToolBar.
     */
    private Action exportAction, exportAction2, printAction, deleteProjectAction;
    /**
     * addAction, importOldAwrAction and activateAction are replaced on every createProjectMenu
     * call, holding the project, old-format and CSV import actions.
     */
    private Action addAction;
    private Action importOldAwrAction, activateAction;
    private JMenu helpMenu;
    /**
     * addDataGathererMenu calls getValue on each of these, so all three must be assigned before
     * that menu is built.
     */
    private Action exitAction, chartAction, aboutAction;
    /**
     * Holds the about item built by addDataGathererMenu and is replaced each time that method
     * runs.
     */
    private JMenuItem aboutMenuItem;

    /**
     * Titles of the four category submenus; each is passed together with reportType 0 to 3, in
     * that order, by populateReportsMenu and populateReportsPopupMenu.
     */
    private static final String reportCategoryTitle0;
    private static final String reportCategoryTitle1;
    private static final String reportCategoryTitle2;
    private static final String reportCategoryTitle3;

    /**
     * schedulerAction is created lazily by addScheduleMenu; scheduleDialogAction is created lazily
     * by both addScheduleMenu and createToolBar, so the menu item and the toolbar button share it.
     */
    private Action schedulerAction;
    private Action scheduleDialogAction;

    /**
     * Static, so one instance serves every rebuild of the reports menu; the first
     * populateReportsMenu call creates it and it keeps its dialog between uses. As an inner-class
     * instance it reads project from the UserInterface that created it.
     */
    private static GenerateMultipleReports generateMultipleReportsAction;

    /**
     * Used as the first toolbar button and as a help menu item; in the menu, F1 with no modifier
     * triggers it.
     */
    class AssistantAction extends AbstractAction {
        public AssistantAction() {
            putValue(Action.NAME, GetSimpleResource("assistant"));
            putValue(Action.SHORT_DESCRIPTION, GetSimpleResource("assistant"));
            putValue(Action.SMALL_ICON, GetImageIcon("com/evdevel/awebrank/ui/assistant.png"));
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        }

        public void actionPerformed(ActionEvent e) {
            ShowAssistant();
        }
    }

    /**
     * Every cell is drawn with the same panel and label, so the returned component is only valid
     * until the next call.
     */
    static class LabelCellRenderer implements ListCellRenderer {
        private final JPanel panel = new JPanel(new BorderLayout());
        private final JLabel label = new JLabel();

        public LabelCellRenderer() {
            panel.add(label, BorderLayout.CENTER);
            panel.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
        }

        public Component getListCellRendererComponent(JList list, Object value, int i, boolean isSelected, boolean cellHasFocus) {
            // Selection colours are read first and replaced by the list's normal colours in the
            // unselected branch. They are set on the panel as well because a JPanel is opaque by
            // default and a JLabel is not, so the panel supplies the visible background.
            Color fg = list.getSelectionForeground();
            Color bg = list.getSelectionBackground();

            if (isSelected) {
                label.setForeground(fg);
                label.setBackground(bg);

                panel.setForeground(fg);
                panel.setBackground(bg);

            } else {
                fg = list.getForeground();
                bg = list.getBackground();

                label.setForeground(fg);
                label.setBackground(bg);

                panel.setForeground(fg);
                panel.setBackground(bg);
            }

            // The text comes from value.toString(), so value must not be null.
            label.setText(value.toString());
            return panel;
        }
    }

    /**
     * The edition check runs before the lock check, so an edition that is not full shows its
     * notice even when the project is locked.
     */
    class NewExportRankReportAction extends AbstractAction {
        NewExportRankReportAction() {
            this.putValue(AbstractAction.NAME, Messages.getString(UserInterface.resourceBundle, "reports.export.rank.new"));
            this.putValue(AbstractAction.SHORT_DESCRIPTION, Messages.getString(UserInterface.resourceBundle, "reports.custom.new.tooltip"));
        }

        public void actionPerformed(ActionEvent e) {
            if (!FeatureFlags.isFullEdition()) {
                DisplayFeatureNotAvailableMessage();
                return;
            }

            // A locked project returns silently, with no message.
            if (((Project) project).isLocked())
                return;

            UserInterface.this.ShowExportTemplateDialog(null, 8);
        }
    }

    /**
     * The dialog is built on the first invocation and only refreshed with a new template list
     * after that.
     */
    class GenerateMultipleReports extends AbstractAction {
        private AbstractMultipleReportTemplatesDialog mDialog;

        public GenerateMultipleReports() {
            String caption = Messages.getString(resourceBundle, "generate.multiple.templates");
            putValue(AbstractAction.NAME, caption);
            putValue(AbstractAction.SHORT_DESCRIPTION, caption);
        }

        public void actionPerformed(ActionEvent e) {
            if (!FeatureFlags.canGenerateMultipleReports()) {
                DisplayFeatureNotAvailableMessage();
                return;
            }

            if (project.isLocked())
                return;

            // Templates are fetched on every invocation, so templates added since the last opening
            // are included.
            ArrayList list = Application.GetStorage().getReportTemplates(project.GetID());

            // The first call builds the dialog from the list; later calls pass the fresh list to
            // the existing dialog through setTemplates and then show it again.
            if (mDialog == null) {
                mDialog = new MultipleReportsDialog(list, project);
            } else {
                mDialog.setTemplates(list);
            }

            mDialog.showDialog();
        }
    }

    /**
     * A new manager is created on each invocation, full edition only; unlike the other export
     * actions it does not check the project lock.
     */
    class ShowExportReportManager extends AbstractAction {
        public ShowExportReportManager() {
            this.putValue(AbstractAction.NAME, Messages.getString(Application.GetResourceBundle(), "manager.reports"));
        }

        public void actionPerformed(ActionEvent e) {
            if (!FeatureFlags.isFullEdition()) {
                DisplayFeatureNotAvailableMessage();
                return;
            }

            new ReportTemplateUIManager(UserInterface.this.GetProject(), 2).ShowDialog();
        }
    }

    /**
     * A static nested class can reach only static outer members, which is why OpenPurchaseURL is
     * called without an instance.
     */
    private static class PurchaseAction extends AbstractAction {
        public PurchaseAction() {
            this.putValue(AbstractAction.NAME, Messages.getString(UserInterface.resourceBundle, "purchase.item"));
        }
        public void actionPerformed(ActionEvent e) {
            OpenPurchaseURL();
        }
    }

    /**
     * Added to the help menu only when the edition is not full.
     */
    private static class UpgradeAction extends AbstractAction {
        public UpgradeAction() {
            this.putValue(AbstractAction.NAME, Messages.getString(UserInterface.resourceBundle, "upgrade.license") + "...");
        }
        public void actionPerformed(ActionEvent e) {
            OpenUpgradeURL();
        }
    }

    /**
     * Entering a button calls setButtonHighlight with false and leaving calls it with true, the
     * same value createToolBar uses for the split reports buttons. Only the entry handler skips
     * disabled buttons, so leaving always resets. The casts assume the listener is attached to
     * JButtons only.
     */
    class ButtonHoverListener extends MouseAdapter {
        public void mouseEntered(MouseEvent e) {
            JButton button = (JButton)e.getComponent();
            if (!button.isEnabled()) return;
            setButtonHighlight(button, false);
        }

        public void mouseExited(MouseEvent e) {
            JButton button = (JButton)e.getComponent();
            setButtonHighlight(button, true);
        }
    }

    /**
     * Rebuilt each time the export menu is selected. For example, with three export templates it
     * holds the new-report action, the manager action, the Generate submenu, a separator, three
     * template items, a separator and the keyword analysis item.
     */
    private void populateExportMenu(final JMenu exportMenu) {
        // Needed because this runs on every selection; without it, items from earlier openings
        // would pile up.
        exportMenu.removeAll();

        NewExportRankReportAction ra = new NewExportRankReportAction();
        JMenuItem menuItem = new JMenuItem(ra);
        exportMenu.add(menuItem);

        ShowExportReportManager porma = new ShowExportReportManager();
        menuItem = new JMenuItem(porma);
        exportMenu.add(menuItem);

        final JMenu mm = new JMenu(Messages.getString(resourceBundle, "button.generate"));
        exportMenu.add(mm);
        applyMenuMargin(mm);

        mm.addMenuListener(new MenuListener() {
            public void menuCanceled(MenuEvent e) {
            }

            // The Generate submenu fetches its own list when opened, so it shows the templates
            // stored at that moment rather than when the parent menu was filled.
            public void menuSelected(MenuEvent e) {
                mm.removeAll();
                ArrayList list = Application.GetStorage().getExportTemplates(project.GetID());
                // A null list leaves the Generate submenu empty.
                if (list == null) return;
                ReportsPreviewAction rpa;
                JMenuItem exMenuItem;

                for (int i = 0; i < list.size(); i++) {
                    // Passes -1 and false, the same arguments used for the flat template list in
                    // the reports menus.
                    rpa = new ReportsPreviewAction((ReportUITemplate) list.get(i), -1, false);
                    exMenuItem = new JMenuItem(rpa);
                    mm.add(exMenuItem);
                }
            }

            public void menuDeselected(MenuEvent e) {
            }
        });

        ArrayList list = Application.GetStorage().getExportTemplates(project.GetID());

        // A null list returns here, so the trailing separator and the keyword analysis item are
        // left out too.
        if (list == null) return;

        // The separator is added only when at least one template item follows it.
        if (list.size() > 0)
            exportMenu.addSeparator();

        for (int i = 0; i < list.size(); i++) {
            ReportsAction reportsAction = new ReportsAction((ReportUITemplate) list.get(i), 2);
            menuItem = new JMenuItem(reportsAction);
            exportMenu.add(menuItem);
        }

        exportMenu.addSeparator();

        // The keyword analysis item is obtained from the project and relabelled on each rebuild.
        menuItem = GetProject().GetExportKeywordAnalysis();
        menuItem.setText(Messages.getString(resourceBundle, "export.kw.analysis"));
        exportMenu.add(menuItem);
    }

    /**
     * Produces four category submenus, each listing every template with that category's
     * reportType, then the multiple-reports item and a flat list with reportType -1. For example,
     * two templates give 2 items in each of the 4 submenus plus 2 flat items, 10 preview actions
     * in all.
     */
    private void populateReportsMenu(JMenu reportsMenu) {
        reportsMenu.removeAll();

        // Storage is cast to PreferenceStorage to read report templates. The size test below
        // dereferences the list, so this method needs a non-null list even though the submenu
        // helper accepts null.
        ArrayList list = ((PreferenceStorage) Application.GetApplicationStorage()).getReportTemplates(GetProject().GetID());
        ReportsPreviewAction reportsAction;
        JMenuItem menuItem;

        CreateReportsMenuSubmenu(reportsMenu, reportCategoryTitle0, 0, list);
        CreateReportsMenuSubmenu(reportsMenu, reportCategoryTitle1, 1, list);
        CreateReportsMenuSubmenu(reportsMenu, reportCategoryTitle2, 2, list);
        CreateReportsMenuSubmenu(reportsMenu, reportCategoryTitle3, 3, list);

        reportsMenu.addSeparator();

        // Created only once for the whole class and reused by each later rebuild.
        if (generateMultipleReportsAction == null) generateMultipleReportsAction = new GenerateMultipleReports();
        menuItem = new JMenuItem(generateMultipleReportsAction);
        reportsMenu.add(menuItem);

        // The separator appears only when flat template items follow it.
        if (list.size() > 0)
            reportsMenu.addSeparator();

        for (int i = 0; i < list.size(); i++) {
            reportsAction = new ReportsPreviewAction((ReportUITemplate) list.get(i), -1, false);
            menuItem = new JMenuItem(reportsAction);
            reportsMenu.add(menuItem);
        }
    }

    /**
     * Same layout as the reports menu but without the multiple-reports item. It reads the project
     * field rather than calling GetProject(), and it runs each time the toolbar popup is about to
     * show.
     */
    private void populateReportsPopupMenu(JPopupMenu popupMenu) {
        popupMenu.removeAll();

        int projectId = project.GetID();
        ArrayList list = ((PreferenceStorage) Application.GetApplicationStorage()).getReportTemplates(projectId);
        ReportsPreviewAction reportsAction;
        JMenuItem menuItem;

        CreateReportsPopupMenuSubmenu(popupMenu, reportCategoryTitle0, 0, list);
        CreateReportsPopupMenuSubmenu(popupMenu, reportCategoryTitle1, 1, list);
        CreateReportsPopupMenuSubmenu(popupMenu, reportCategoryTitle2, 2, list);
        CreateReportsPopupMenuSubmenu(popupMenu, reportCategoryTitle3, 3, list);

        if (list.size() > 0)
            popupMenu.addSeparator();

        for (int i = 0; i < list.size(); i++) {
            reportsAction = new ReportsPreviewAction((ReportUITemplate) list.get(i), -1, false);
            menuItem = new JMenuItem(reportsAction);
            popupMenu.add(menuItem);
        }
    }

    /**
     * The submenu is added even when list is null or empty, in which case it has no items; each
     * item is tagged with reportType.
     */
    public void CreateReportsMenuSubmenu(JMenu reportsMenu, String title, int reportType, ArrayList list) {
        JMenu reportMenuSubmenu = new JMenu(title);
        applyMenuMargin(reportMenuSubmenu);

        if (list != null) {
            ReportsPreviewAction reportsAction;
            JMenuItem menuItem;

            for (int i = 0; i < list.size(); i++) {
                reportsAction = new ReportsPreviewAction((ReportUITemplate) list.get(i), reportType, false);
                menuItem = new JMenuItem(reportsAction);
                reportMenuSubmenu.add(menuItem);
            }
        }

        reportsMenu.add(reportMenuSubmenu);
    }

    /**
     * Same as CreateReportsMenuSubmenu except that the submenu goes into a popup menu rather than
     * a JMenu.
     */
    public void CreateReportsPopupMenuSubmenu(JPopupMenu reportsMenu, String title, int reportType, ArrayList list) {
        JMenu reportMenuSubmenu = new JMenu(title);
        applyMenuMargin(reportMenuSubmenu);

        if (list != null) {
            ReportsPreviewAction reportsAction;
            JMenuItem menuItem;

            for (int i = 0; i < list.size(); i++) {
                reportsAction = new ReportsPreviewAction((ReportUITemplate) list.get(i), reportType, false);
                menuItem = new JMenuItem(reportsAction);
                reportMenuSubmenu.add(menuItem);
            }
        }

        reportsMenu.add(reportMenuSubmenu);
    }

    /**
     * Items use the TINY_ICON value of their action as icon, and CreateDataGathererJMenu appends
     * further items after the separator. The menu mnemonic is U; its three items use S, P and T.
     */
    private void addDataGathererMenu(JMenuBar menuBar) {
        JMenu dgJMenu = new JMenu(Messages.getString(resourceBundle, "dg.title"));
        dgJMenu.setMnemonic(KeyEvent.VK_U);

        Action action = exitAction;
        JMenuItem item = new JMenuItem(action);
        item.setMnemonic(KeyEvent.VK_S);
        // The cast requires TINY_ICON to be an ImageIcon or absent; an absent value leaves the
        // item without an icon.
        item.setIcon((ImageIcon) action.getValue("TINY_ICON"));
        dgJMenu.add(item);

        action = aboutAction;
        aboutMenuItem = new JMenuItem(action);
        aboutMenuItem.setMnemonic(KeyEvent.VK_P);
        aboutMenuItem.setIcon((ImageIcon) action.getValue("TINY_ICON"));
        dgJMenu.add(aboutMenuItem);

        action = chartAction;
        item = new JMenuItem(action);
        item.setMnemonic(KeyEvent.VK_T);
        item.setIcon((ImageIcon) action.getValue("TINY_ICON"));
        dgJMenu.add(item);

        dgJMenu.addSeparator();

        CreateDataGathererJMenu(dgJMenu);
        menuBar.add(dgJMenu);
    }    

    /**
     * Stores the menu in helpMenu and the about box in aboutBox, and returns the same menu bar it
     * was given. Separators split it into help, support and diagnostics, purchase and
     * registration, and finally search engine, trial and about items.
     */
    private JMenuBar addHelpMenu(JMenuBar menuBar) {
        helpMenu = new JMenu(helpButtonText);
        helpMenu.setMnemonic(KeyEvent.VK_H);

        final Action helpAction = new HelpAction();
        JMenuItem item = new JMenuItem(helpAction);
        item.setIcon((ImageIcon)helpAction.getValue("TINY_ICON"));
        helpMenu.add(item);

        helpMenu.add(new AssistantAction());

        // The dynamic help item reuses the help action's TINY_ICON and calls showContextHelp
        // directly rather than through an Action.
        item = new JMenuItem(Messages.getString(Application.GetResourceBundle(), "dynamic.help"));
        item.setIcon((ImageIcon)helpAction.getValue("TINY_ICON"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showContextHelp();
            }
        });
        helpMenu.add(item);

        helpMenu.addSeparator();

        item = new JMenuItem(new SupportAction());
        item.setMnemonic(KeyEvent.VK_W);
        item.setIcon(transparentIcon);
        helpMenu.add(item);

        // The error reporting dialog and both register dialogs are constructed when the menu is
        // built, so their actions can back the menu items.
        ErrorReportingDialog dialog = new ErrorReportingDialog(GetProject());
        item = new JMenuItem(dialog.getAction());
        item.setIcon(transparentIcon);
        helpMenu.add(item);

        // Each click constructs a new SystemPreferencesDialog.
        item = new JMenuItem(GetSimpleResource("system.props.title"), transparentIcon);
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                new SystemPreferencesDialog();
            }
        });
        helpMenu.add(item);

        helpMenu.addSeparator();

        item = new JMenuItem(new PurchaseAction());
        item.setMnemonic(KeyEvent.VK_P);
        item.setIcon(ButtonIcons.purchaseIcon);
        helpMenu.add(item);

        // The upgrade item is added only when the edition is not full.
        if (!FeatureFlags.isFullEdition()) {
            item = new JMenuItem(new UpgradeAction());
            item.setMnemonic(KeyEvent.VK_U);
            item.setIcon(ButtonIcons.purchaseIcon);
            helpMenu.add(item);
        }

        RegisterDialog dialog1 = new RegisterDialog(false, getMainFrame(), true);
        item = new JMenuItem(dialog1.getRegisterAction());
        item.setMnemonic(KeyEvent.VK_R);
        item.setIcon(ButtonIcons.registerIcon);
        helpMenu.add(item);

        // The second register dialog receives true as its first argument; its item is the one
        // whose visibility follows remote database access.
        RegisterDialog dialog2 = new RegisterDialog(true, getMainFrame(), true);
        final JMenuItem remoteItem = new JMenuItem(dialog2.getRegisterAction());
        remoteItem.setMnemonic(KeyEvent.VK_R);
        remoteItem.setIcon(ButtonIcons.registerIcon);
        helpMenu.add(remoteItem);

        // Visibility is recomputed each time the help menu opens, so a change in remote access
        // shows at the next opening without rebuilding the menu. Both register items use R as
        // mnemonic.
        helpMenu.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent e) {
                if (AbstractApplication.IsRemoteDatabaseAccess()) {
                    remoteItem.setVisible(true);
                } else {
                    remoteItem.setVisible(false);
                }
            }

            public void menuDeselected(MenuEvent e) {}

            public void menuCanceled(MenuEvent e) {}
        });

        helpMenu.addSeparator();

        item = new JMenuItem(new ShowSEAction());
        item.setIcon(transparentIcon);
        helpMenu.add(item);

        // The trial-type item exists only in trial editions.
        if (FeatureFlags.isTrial()) {
            item = new JMenuItem(new ChangeTrialType(false));
            item.setIcon(transparentIcon);
            helpMenu.add(item);
        }

        aboutBox = new AboutBox();
        item = new JMenuItem(aboutBox.getAboutAction());
        item.setIcon(transparentIcon);
        helpMenu.add(item);

        menuBar.add(helpMenu);

        return menuBar;
    }    

    /**
     * Both actions are created only if absent, so the toolbar's schedule button and this menu
     * share scheduleDialogAction whichever is built first. The menu is placed on the bar before
     * its second item is added, which Swing allows.
     */
    private void addScheduleMenu(JMenuBar menuBar) {
        JMenu scheduleMenu = new JMenu(Messages.getString(resourceBundle, "schedule.menu"));
        scheduleMenu.setMnemonic(KeyEvent.VK_S);

        if (schedulerAction == null) schedulerAction = new SchedulerAction();
        JMenuItem schedulerItem = new JMenuItem(schedulerAction);
        schedulerItem.setIcon((ImageIcon) schedulerAction.getValue("TINY_ICON"));
        scheduleMenu.add(schedulerItem);

        menuBar.add(scheduleMenu);

        if (scheduleDialogAction == null) scheduleDialogAction = new ScheduleDialogAction();
        JMenuItem menuItem = new JMenuItem(scheduleDialogAction);
        menuItem.setIcon(transparentIcon);
        scheduleMenu.add(menuItem);
    }

    /**
     * Create the project menu.
     *
     * @return an initialized JMenu object.
     */
    private JMenu createProjectMenu() {

        JMenu projectMenu = new JMenu(Messages.getString(Application.GetResourceBundle(), "prj.menu"));
        projectMenu.setMnemonic(KeyEvent.VK_P);

        // add all actions
        if (exportAction == null)
            exportAction = new NewProjectAction();
        // exportAction, faqAction, settingsAction, printAction and deleteProjectAction are created
        // only when null, and createToolBar applies the same checks, so both share the instances.
        JMenuItem item = new JMenuItem(exportAction);
        // Some icons here are loaded through the system class loader, others through GetImageIcon
        // or the action's TINY_ICON value.
        item.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/newprj16.png")));
        projectMenu.add(item);

        // Created once with the project current at that moment and reused afterwards.
        if (faqAction == null) faqAction = new ProjectSettings(GetProject(), -1);

        item = new JMenuItem(faqAction);
        item.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/awebrank/ui/prjset16.png")));
        projectMenu.add(item);

        item = new JMenuItem(new ManageProjectsAction());
        item.setIcon(GetImageIcon("com/evdevel/awebrank/ui/prjmanager16.png"));
        projectMenu.add(item);

        projectMenu.addSeparator();
        
        // exportAction2, purchaseAction, scheduleAction and duplicateAction are replaced on each
        // call, holding the rename, remove-data, backup and restore actions.
        exportAction2 = new RenameProjectAction();
        projectMenu.add(new JMenuItem(exportAction2));

        if (settingsAction == null)
            settingsAction = new DuplicateProjectAction();
        item = new JMenuItem(settingsAction);
        projectMenu.add(item);

        if (printAction == null)
            printAction = new ResetProjectAction();
        item = new JMenuItem(printAction);
        item.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/awebrank/ui/reset16.png")));
        projectMenu.add(item);

        if (deleteProjectAction == null)
            deleteProjectAction = new DeleteProjectAction();
        projectMenu.add(new JMenuItem(deleteProjectAction));

        purchaseAction = new RemoveDataAction();
        item = new JMenuItem(purchaseAction);
        item.setIcon((ImageIcon) purchaseAction.getValue("TINY_ICON"));
        projectMenu.add(item);

        projectMenu.addSeparator();

        addAction = new ImportProjectAction();
        item = new JMenuItem(addAction);
        item.setIcon((ImageIcon) addAction.getValue("TINY_ICON"));
        projectMenu.add(item);

        importOldAwrAction = new ImportOldAWRAction();
        item = new JMenuItem(importOldAwrAction);
        item.setIcon((ImageIcon) importOldAwrAction.getValue("TINY_ICON"));
        projectMenu.add(item);

        activateAction = new ImportFromCSVAction();
        item = new JMenuItem(activateAction);
        item.setIcon(transparentIcon);
        projectMenu.add(item);

        final JMenu exportMenu = new JMenu(Messages.getString(resourceBundle, "button.export"));
        projectMenu.add(exportMenu);
        exportMenu.setIcon(transparentIcon);
        applyMenuMargin(exportMenu);

        // The export submenu is emptied and refilled from current templates every time it is
        // selected.
        exportMenu.addMenuListener(new MenuListener() {
            public void menuCanceled(MenuEvent e) {
            }

            public void menuSelected(MenuEvent e) {
                populateExportMenu(exportMenu);

            }
            public void menuDeselected(MenuEvent e) {
            }
        });

        projectMenu.addSeparator();

        scheduleAction = new BackupAction();
        item = new JMenuItem(scheduleAction);
        item.setIcon((ImageIcon) scheduleAction.getValue("TINY_ICON"));
        projectMenu.add(item);

        duplicateAction = new RestoreProjectAction();
        item = new JMenuItem(duplicateAction);
        item.setIcon((ImageIcon) duplicateAction.getValue("TINY_ICON"));
        projectMenu.add(item);

        // The quit item and the separator above it are added only when
        // DisplayUtil.showQuitMenuItem() is true.
        if (DisplayUtil.showQuitMenuItem()) {
            item = new JMenuItem(new QuitAction());
            item.setIcon(transparentIcon);
            projectMenu.addSeparator();
            projectMenu.add(item);
        }

        return projectMenu;
    }

    /**
     * Groups are divided by 6 by 28 separators: assistant, buttons from addToolBarButtons, project
     * actions, the reports split button and schedule, preferences and address books, then
     * submitter, log and notes, and finally help. The toolbar is stored in mainToolBar and also
     * returned.
     */
    private JToolBar createToolBar() {
        String icon;
        mainToolBar = new MyToolBar();

        mainToolBar.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 0));
        // The toolbar is fixed in place and cannot be dragged out.
        mainToolBar.setFloatable(false);
        // add the buttons for the first toolbar
        JButton button = createToolbarButton(new AssistantAction());
        mainToolBar.add(button);
        mainToolBar.addSeparator();
        Dimension separatorSize = new Dimension(6, 28);
        addToolBarButtons(mainToolBar);
        mainToolBar.addSeparator(separatorSize);
        // Shares the NewProjectAction with the project menu when that menu was built first.
        if (exportAction == null)
            exportAction = new NewProjectAction();
        button = createToolbarButton(exportAction);
        // add it to the project toolbar
        mainToolBar.add(button);

        if (deleteProjectAction == null)
            deleteProjectAction = new DeleteProjectAction();
        button = createToolbarButton(deleteProjectAction);
        icon = "com/evdevel/awebrank/ui/delete.png";
        URL iconUrl = ClassLoader.getSystemResource(icon);
        // Delete and duplicate get explicit icons that replace the one createToolbarButton set.
        button.setIcon(new ImageIcon(iconUrl));
        // add it's button to the project toolbar
        mainToolBar.add(button);

        mainToolBar.addSeparator();

        if (settingsAction == null)
            settingsAction = new DuplicateProjectAction();
        button = createToolbarButton(settingsAction);
        icon = "com/evdevel/awebrank/ui/duplicate.png";
        iconUrl = ClassLoader.getSystemResource(icon);
        button.setIcon(new ImageIcon(iconUrl));
        mainToolBar.add(button);

        if (printAction == null)
            printAction = new ResetProjectAction();
        button = createToolbarButton(printAction);
        button.setIcon((ImageIcon) printAction.getValue("TINY_ICON"));

        mainToolBar.add(button);

        if (faqAction == null) faqAction = new ProjectSettings(GetProject(), -1);

        button = createToolbarButton(faqAction);
        mainToolBar.add(button);

        mainToolBar.addSeparator(separatorSize);

        // The quick reports button is kept in addButton.
        addButton = createToolbarButton(new QuickReportsAction());
        mainToolBar.add(addButton);

        URL iconURL = getClass().getClassLoader().getResource("com/evdevel/ui/downstart.gif");
        // modifyButton is the arrow half of a split button beside the new reports button. It has
        // no action, shows only an icon, does not take focus and draws no content area.
        modifyButton = new JButton(new ImageIcon(iconURL));
        modifyButton.setText(null);
        modifyButton.setFocusable(false);
        modifyButton.setContentAreaFilled(false);
        modifyButton.setToolTipText(Messages.getString(resourceBundle, "reportsdown.tooltip"));
        modifyButton.setMargin(getDefaultInsets());
        
        // add buttons to toolbar
        button = createToolbarButton(new NewReportsAction());
        mainToolBar.add(button);
        mainToolBar.add(modifyButton);

        // At this point button is the new reports button; both halves start with highlight set to
        // true.
        setButtonHighlight(button, true);
        setButtonHighlight(modifyButton, true);

        final JPopupMenu popupMenu = new JPopupMenu();
        // One popup serves both halves and is refilled from the current report templates just
        // before each display.
        popupMenu.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuCanceled(PopupMenuEvent e) {}
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}

            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                populateReportsPopupMenu(popupMenu);
            }
        });

        popupMenu.addPopupMenuListener(new PopupMenuButtonListener(button, modifyButton));

        // Each half gets its own mouse adapter, and both adapters receive the same button pair and
        // popup.
        PopupButtonMouseAdapter popupMouseListener = new PopupButtonMouseAdapter(button, modifyButton, popupMenu);
        PopupButtonMouseAdapter indicatorMouseListener = new PopupButtonMouseAdapter(button, modifyButton, popupMenu);
        button.addMouseListener(popupMouseListener);
        modifyButton.addMouseListener(indicatorMouseListener);

        // Clicking the arrow goes through PopupButtonActionListener, while the main half keeps its
        // NewReportsAction.
        modifyButton.addActionListener(new PopupButtonActionListener(button, modifyButton, popupMenu));

        // schedule button
        if (scheduleDialogAction == null) scheduleDialogAction = new ScheduleDialogAction();
        // Shares scheduleDialogAction with the schedule menu when that menu was built first.
        button = createToolbarButton(scheduleDialogAction);
        mainToolBar.add(button);

        mainToolBar.addSeparator(separatorSize);

        button = createToolbarButton(new PrefsAction());
        mainToolBar.add(button);

        button = createToolbarButton(new AddressBookAction());
        mainToolBar.add(button);

        button = createToolbarButton(new FtpBookAction());
        mainToolBar.add(button);

        mainToolBar.addSeparator(separatorSize);

        button = createToolbarButton(new OpenSubmitterAction());
        mainToolBar.add(button);

        button = createToolbarButton(new ViewLogAction());
        mainToolBar.add(button);

        button = createToolbarButton(new ShowUserNotesDialogAction());
        mainToolBar.add(button);

        mainToolBar.addSeparator(separatorSize);

        button = createToolbarButton(new HelpAction());
        mainToolBar.add(button);

        return mainToolBar;
    }

    /**
     * Creates a new address book dialog on each call, passing getHelpDialog() to its constructor
     * and the main frame to showDialog.
     */
    public void DisplayAddressBook() {
        AddressBookDialog d = new AddressBookDialog(getHelpDialog());
        d.showDialog(getMainFrame());
    }
}
