package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.imports.ImportOldPrjDialog;
import com.evdevel.awebrank.imports.ImportPrjDialog;
import com.evdevel.awebrank.project.Project;
import com.evdevel.project.AbstractProject;
import com.evdevel.projectimportexport.XMLExport;
import com.evdevel.projectimportexport.XMLImport;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.ui.AbstractMultipleReportTemplatesDialog;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.AddressBookDialog;
import com.evdevel.ui.FtpProfilesBookDialog;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.WrapLayout;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Collection;
import java.util.ResourceBundle;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class UserInterface
    extends AbstractUserInterface
    implements IMacOSXHandlersImpl, IContextHelpListener
{

    private WindowCloseListener windowCloseHandler;

    class ExportProjectToXMLAction
        extends AbstractAction
    {

        public void actionPerformed(ActionEvent e) {
            // Export requires at least a standard license but checks no user rights, unlike the
            // XML import action.
            if (!com.evdevel.awebrank.LicenseManager.isAtLeastStandard()) {
                DisplayFeatureNotAvailableMessage();
                return;
            } else {
                (new XMLExport(GetProject(), AbstractUserInterface.getMainWindow())).exportProject();
                return;
            }
        }


        public ExportProjectToXMLAction() {
            putValue("Name", GetSimpleResource("project.xml.export"));
            putValue("ShortDescription", GetSimpleResource("project.xml.export"));
            putValue("SmallIcon", AbstractUserInterface.transparentIcon);
        }
    }

    class ImportProjectFromXMLAction
        extends AbstractAction
    {

        public void actionPerformed(ActionEvent e) {
            if (!com.evdevel.awebrank.LicenseManager.isAtLeastStandard()) {
                DisplayFeatureNotAvailableMessage();
                return;
            }
            // Import needs all three rights 5, 4 and 3. Missing any one shows the no-rights
            // warning instead. The license check runs first, so an unlicensed user sees the
            // feature message, not the rights warning.
            if (!AbstractApplication.HasRight(5) || !AbstractApplication.HasRight(4) || !AbstractApplication.HasRight(3)) {
                AbstractUserInterface.showNoRightsWarning();
                return;
            } else {
                (new XMLImport(GetProject(), AbstractUserInterface.getMainWindow())).importFiles();
                return;
            }
        }


        public ImportProjectFromXMLAction() {
            putValue("Name", GetSimpleResource("project.xml.import"));
            putValue("ShortDescription", GetSimpleResource("project.xml.import"));
            putValue("SmallIcon", AbstractUserInterface.transparentIcon);
        }
    }

    class ImportOldAWRAction
        extends AbstractAction
    {

        public void actionPerformed(ActionEvent actionevent) {
            // Unlike the other import actions, this one checks only rights, not the license level.
            // When the project is updating or busy, the click does nothing and shows no message.
            if (AbstractApplication.HasRight(3) && AbstractApplication.HasRight(6)) {
                Project prj = (Project)project;
                if (!prj.UpdateIsRunning() && !prj.isBusy())
                    (new ImportOldPrjDialog((Project)project)).Show();
            } else {
                AbstractUserInterface.showNoRightsWarning();
            }
        }

        public ImportOldAWRAction() {
            // getSystemResource returns null if the image is absent, and ImageIcon would then fail
            // in the constructor. So the image must be on the system class path.
            java.net.URL iconUrl = ClassLoader.getSystemResource("com/evdevel/ui/images/import-project.png");
            // The icon is stored under "TINY_ICON" rather than "SmallIcon". Menu code reads it
            // back with getValue and sets it explicitly on the item.
            putValue("TINY_ICON", new ImageIcon(iconUrl));
            putValue("Name", LocalizedStrings.getString(resourceBundle, "import.old.menu.item"));
            putValue("ShortDescription", LocalizedStrings.getString(resourceBundle, "import.old.menu.tooltip"));
        }
    }

    class ImportProjectAction
        extends AbstractAction
    {

        public void actionPerformed(ActionEvent e) {
            if (!com.evdevel.awebrank.LicenseManager.isAtLeastStandard()) {
                DisplayFeatureNotAvailableMessage();
                return;
            }
            Project prj = (Project)project;
            // A busy or updating project silently ignores the request. No dialog or warning is
            // shown.
            if (!prj.UpdateIsRunning() && !prj.isBusy())
                (new ImportPrjDialog((Project)project)).Show();
        }

        public ImportProjectAction() {
            java.net.URL iconUrl = ClassLoader.getSystemResource("com/evdevel/ui/images/import-project.png");
            putValue("TINY_ICON", new ImageIcon(iconUrl));
            putValue("Name", LocalizedStrings.getString(resourceBundle, "import.wpg2.menu.item"));
            putValue("ShortDescription", LocalizedStrings.getString(resourceBundle, "import.wpg2.menu.tooltip"));
        }
    }


    private static final ResourceBundle resourceBundle;
    private JPanel mainPanel;
    private JPopupMenu downstartPopupMenu;
    private Action newProjectAction;
    private Action renameProjectAction;
    private Action resetProjectAction;
    private Action deleteProjectAction;
    private Action importProjectAction;
    private Action importOldAction;
    private Action importCsvAction;
    private Action backupAction;
    private Action restoreProjectAction;
    private Action removeDataAction;
    private Action duplicateProjectAction;
    private Action projectSettingsAction;
    private JButton quickReportsButton;
    private JButton reportsArrowButton;
    private JButton updateArrowButton;
    private Action startUpdateAction;
    private JButton startUpdateButton;
    private Action customAction5;
    private Action customAction1;
    private Action customAction2;
    private Action customAction4;
    private Action customAction0;
    private Action updateMultipleProjectsAction;
    private Action updateRankAction;
    private Action scheduleDialogAction;

    private JMenu createProjectMenu() {
        JMenu result = new JMenu(LocalizedStrings.getString(Application.getResourceBundle(), "prj.menu"));
        // Mnemonic 80 is the key code for 'P'.
        result.setMnemonic(80);
        // The toolbar and this menu share one action instance through the null check, whichever is
        // built first. Enabling or disabling the action therefore affects both places.
        if (newProjectAction == null)
            newProjectAction = new NewProjectAction();
        JMenuItem mitem = new JMenuItem(newProjectAction);
        mitem.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/newprj16.png")));
        result.add(mitem);
        if (projectSettingsAction == null)
            projectSettingsAction = new ProjectSettings(GetProject(), -1);
        // Key code 83 with modifier 128 is Ctrl+S in java.awt.event terms. The accelerator is put
        // on the shared action, so any other component built from projectSettingsAction also shows
        // it.
        projectSettingsAction.putValue("AcceleratorKey", KeyStroke.getKeyStroke(83, 128));
        mitem = new JMenuItem(projectSettingsAction);
        mitem.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/prjset16.png")));
        result.add(mitem);
        mitem = new JMenuItem(new ManageProjectsAction());
        mitem.setIcon(GetImageIcon("com/evdevel/ui/images/prefs16.png"));
        result.add(mitem);
        result.addSeparator();
        mitem = new JMenuItem(GetSimpleResource("suggest.competition"));
        mitem.setIcon(transparentIcon);
        mitem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                String globalChoice = GetSimpleResource("competition.suggest.url");
                String localChoice = GetSimpleResource("competition.suggest.domain");
                Object[] possibleValues = {
                    globalChoice, localChoice
                };
                boolean useLocal = Application.GetStorage().getBoolean("DefaultSuggestCompetitors", false);
                // The dialog uses message type 1 (information) and empty message and title text.
                // The preselected entry follows the stored preference, so the last choice is
                // offered again.
                Object selectedValue = JOptionPane.showInputDialog(AbstractUserInterface.getMainWindow(), "", "", 1, null, possibleValues, useLocal ? ((Object) (localChoice)) : ((Object) (globalChoice)));
                if (selectedValue == null)
                {
                    return;
                } else
                {
                    // Reference comparison is enough because the dialog returns one of the objects
                    // in possibleValues, not a copy. A null result (cancel) has already returned
                    // above, so the stored preference stays unchanged on cancel.
                    useLocal = selectedValue == localChoice;
                    // The choice is saved before the dialog opens, so it persists even if the
                    // competition dialog is later dismissed.
                    Application.GetStorage().setBoolean("DefaultSuggestCompetitors", useLocal);
                    SuggestCompetition suggestCompetition = new SuggestCompetition(GetProject(), useLocal);
                    suggestCompetition.ShowDialog();
                    return;
                }
            }

        });
        result.add(mitem);
        result.addSeparator();
        // Unlike the lazily created actions around it, this action and the remove, import, backup
        // and restore actions below are recreated on every call. Any reference held from an
        // earlier call will point to a different instance.
        renameProjectAction = new RenameProjectAction();
        result.add(new JMenuItem(renameProjectAction));
        if (duplicateProjectAction == null)
            duplicateProjectAction = new DuplicateProjectAction();
        result.add(new JMenuItem(duplicateProjectAction));
        if (resetProjectAction == null)
            resetProjectAction = new ResetProjectAction();
        JMenuItem mi = new JMenuItem(resetProjectAction);
        mi.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/reset16.png")));
        result.add(mi);
        if (deleteProjectAction == null)
            deleteProjectAction = new DeleteProjectAction();
        result.add(new JMenuItem(deleteProjectAction));
        removeDataAction = new AbstractUserInterface.RemoveDataAction();
        mi = new JMenuItem(removeDataAction);
        mi.setIcon((ImageIcon)removeDataAction.getValue("TINY_ICON"));
        result.add(mi);
        result.addSeparator();
        JMenu nestItem = new JMenu(LocalizedStrings.getString(UserInterface.resourceBundle, "button.export"));
        result.add(nestItem);
        nestItem.setIcon(transparentIcon);
        applyMenuMargin(nestItem);
        JMenu sn = new JMenu(LocalizedStrings.getString(UserInterface.resourceBundle, "data.export"));
        nestItem.add(sn);
        sn.setIcon(transparentIcon);
        applyMenuMargin(sn);
        // The data export submenu is rebuilt each time it is selected, so its contents reflect the
        // project state at that moment rather than at menu creation. Because sn is captured by the
        // anonymous listener, it must stay effectively final.
        sn.addMenuListener(new MenuListener() {

            public void menuCanceled(MenuEvent e) {
            }

            public void menuDeselected(MenuEvent e) {
            }

            public void menuSelected(MenuEvent e) {
                fillGenerateMenu(sn);
            }

        });
        nestItem.add(new ExportProjectToXMLAction());
        JMenuItem mitem2 = GetProject().GetExportKeywordAnalysis();
        mitem2.setText(LocalizedStrings.getString(UserInterface.resourceBundle, "export.kw.analysis"));
        mitem2.setIcon(transparentIcon);
        nestItem.add(mitem2);
        nestItem = new JMenu(LocalizedStrings.getString(UserInterface.resourceBundle, "simple.import"));
        nestItem.setIcon(transparentIcon);
        applyMenuMargin(nestItem);
        nestItem.add(new ImportProjectFromXMLAction());
        result.add(nestItem);
        importProjectAction = new ImportProjectAction();
        mi = new JMenuItem(importProjectAction);
        mi.setIcon((ImageIcon)importProjectAction.getValue("TINY_ICON"));
        nestItem.add(mi);
        importOldAction = new ImportOldAWRAction();
        mi = new JMenuItem(importOldAction);
        mi.setIcon((ImageIcon)importOldAction.getValue("TINY_ICON"));
        nestItem.add(mi);
        importCsvAction = new ImportFromCSVAction();
        mi = new JMenuItem(importCsvAction);
        mi.setIcon(transparentIcon);
        nestItem.add(mi);
        result.addSeparator();
        backupAction = new AbstractUserInterface.BackupAction();
        mi = new JMenuItem(backupAction);
        mi.setIcon((ImageIcon)backupAction.getValue("TINY_ICON"));
        result.add(mi);
        restoreProjectAction = new RestoreProjectAction();
        mi = new JMenuItem(restoreProjectAction);
        mi.setIcon((ImageIcon)restoreProjectAction.getValue("TINY_ICON"));
        result.add(mi);
        JMenuItem anItem;
        // The quit entry is added only on Windows. On other platforms, quitting is left to the
        // handlers this class implements through IMacOSXHandlersImpl.
        if (OsDetector.isWindows())
        {
            anItem = new JMenuItem(new QuitAction());
            anItem.setIcon(transparentIcon);
            result.addSeparator();
            result.add(anItem);
        }
        return result;
    }

    /**
     * The toolbar is split into several non-floating toolbars inside a WrapLayout panel. This lets
     * groups wrap to a new row as whole units when the window is narrow. Each group ends with a
     * 6x28 separator except the last.
     */
    private JPanel createToolBar() {
        mainPanel = new JPanel(new WrapLayout(FlowLayout.LEFT));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 0));
        JToolBar toolBar = new AbstractUserInterface.MyToolBar();
        toolBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        toolBar.setFloatable(false);
        toolBar.add(GetButton(new AssistantAction()));
        toolBar.addSeparator();
        mainPanel.add(toolBar);
        toolBar = new AbstractUserInterface.MyToolBar();
        toolBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        toolBar.setFloatable(false);
        Dimension spacer = new Dimension(6, 28);
        addUpdateControls(toolBar);
        toolBar.addSeparator(spacer);
        mainPanel.add(toolBar);
        toolBar = new AbstractUserInterface.MyToolBar();
        toolBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        toolBar.setFloatable(false);
        toolBar.add(GetButton(new AbstractUserInterface.AddBookmark()));
        toolBar.addSeparator(spacer);
        mainPanel.add(toolBar);
        toolBar = new AbstractUserInterface.MyToolBar();
        toolBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        toolBar.setFloatable(false);
        if (newProjectAction == null)
            newProjectAction = new NewProjectAction();
        toolBar.add(GetButton(newProjectAction));
        if (deleteProjectAction == null)
            deleteProjectAction = new DeleteProjectAction();
        JButton b = GetButton(deleteProjectAction);
        java.net.URL iconUrl = ClassLoader.getSystemResource("com/evdevel/ui/images/delete.png");
        b.setIcon(new ImageIcon(iconUrl));
        toolBar.add(b);
        toolBar.addSeparator(spacer);
        mainPanel.add(toolBar);
        toolBar = new AbstractUserInterface.MyToolBar();
        toolBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        toolBar.setFloatable(false);
        if (duplicateProjectAction == null)
            duplicateProjectAction = new DuplicateProjectAction();
        b = GetButton(duplicateProjectAction);
        iconUrl = ClassLoader.getSystemResource("com/evdevel/ui/images/duplicate.png");
        b.setIcon(new ImageIcon(iconUrl));
        toolBar.add(b);
        if (resetProjectAction == null)
            resetProjectAction = new ResetProjectAction();
        b = GetButton(resetProjectAction);
        b.setIcon((ImageIcon)resetProjectAction.getValue("TINY_ICON"));
        toolBar.add(b);
        if (projectSettingsAction == null)
            projectSettingsAction = new ProjectSettings(GetProject(), -1);
        toolBar.add(GetButton(projectSettingsAction));
        toolBar.addSeparator(spacer);
        mainPanel.add(toolBar);
        toolBar = new AbstractUserInterface.MyToolBar();
        toolBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        toolBar.setFloatable(false);
        quickReportsButton = GetButton(new QuickReportsAction());
        toolBar.add(quickReportsButton);
        // This lookup uses the class's own loader, while other icons use the system loader. Both
        // must be able to find the image.
        java.net.URL iconResource = getClass().getClassLoader().getResource("com/evdevel/ui/images/downstart.gif");
        reportsArrowButton = new JButton(new ImageIcon(iconResource));
        // Only the arrow icon is shown. Clicking the arrow opens the reports popup through
        // PopupButtonListener, and the main reports button runs its own action.
        reportsArrowButton.setText(null);
        reportsArrowButton.setFocusable(false);
        reportsArrowButton.setContentAreaFilled(false);
        reportsArrowButton.setToolTipText(LocalizedStrings.getString(resourceBundle, "reportsdown.tooltip"));
        reportsArrowButton.setMargin(getDefaultInsets());
        JButton reportsButton = GetButton(new NewReportsAction());
        toolBar.add(reportsButton);
        toolBar.add(reportsArrowButton);
        setBorder(reportsButton, true);
        setBorder(reportsArrowButton, true);
        final JPopupMenu reportsPopupMenu = new JPopupMenu();
        reportsPopupMenu.addPopupMenuListener(new PopupMenuListener() {

            public void popupMenuCanceled(PopupMenuEvent e) {
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            // The reports popup is refilled each time just before it appears, so template changes
            // show up without rebuilding the toolbar.
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                fillReportsPopupMenu(reportsPopupMenu);
            }

        });
        reportsPopupMenu.addPopupMenuListener(new PopupBorderListener(reportsButton, reportsArrowButton));
        // Two separate listener instances are used, one per button, though both are built with the
        // same arguments.
        PopupHoverListener hoverListener1 = new PopupHoverListener(reportsButton, reportsArrowButton, reportsPopupMenu);
        PopupHoverListener hoverListener2 = new PopupHoverListener(reportsButton, reportsArrowButton, reportsPopupMenu);
        reportsButton.addMouseListener(hoverListener1);
        reportsArrowButton.addMouseListener(hoverListener2);
        reportsArrowButton.addActionListener(new PopupButtonListener(reportsButton, reportsArrowButton, reportsPopupMenu));
        if (scheduleDialogAction == null)
            scheduleDialogAction = new ScheduleDialogAction();
        toolBar.add(GetButton(scheduleDialogAction));
        toolBar.addSeparator(spacer);
        mainPanel.add(toolBar);
        toolBar = new AbstractUserInterface.MyToolBar();
        toolBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        toolBar.setFloatable(false);
        toolBar.add(GetButton(new PrefsAction()));
        toolBar.add(GetButton(new AddressBookAction()));
        toolBar.add(GetButton(new FtpBookAction()));
        toolBar.addSeparator(spacer);
        mainPanel.add(toolBar);
        toolBar = new AbstractUserInterface.MyToolBar();
        toolBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        toolBar.setFloatable(false);
        toolBar.add(GetButton(new OpenSubmitterAction()));
        toolBar.add(GetButton(new ViewLogAction()));
        toolBar.add(GetButton(new ShowUserNotesDialogAction()));
        toolBar.add(GetButton(new KeywordResearchAction()));
        toolBar.add(GetButton(new WebsiteOptimizationAction()));
        toolBar.addSeparator(spacer);
        mainPanel.add(toolBar);
        toolBar = new AbstractUserInterface.MyToolBar();
        toolBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        toolBar.setFloatable(false);
        toolBar.add(GetButton(new HelpAction()));
        mainPanel.add(toolBar);
        return mainPanel;
    }

    public void DisplayAddressBook() {
        (new AddressBookDialog(getHelpDialog())).showDialog(getMainWindow());
    }

    /**
     * Tab 3 is the tab this method opens. The action is invoked directly with a null event, so
     * ProjectSettings must not read the event.
     */
    @Override
    public void ShowProjectEmailSettings() {
        (new ProjectSettings(GetProject(), 3)).actionPerformed(null);
    }

    @Override
    public void ShowProjectSettings(int defaultTab) {
        (new ProjectSettings(GetProject(), defaultTab)).actionPerformed(null);
    }

    /**
     * The action text is cleared so only the icon shows, with the text still available to the
     * action. Buttons are not focusable so clicking them does not take focus from the main view.
     * The content area is not painted; hover feedback comes from the border listener.
     */
    public static JButton GetButton(Action action) {
        JButton button = new JButton(action);
        button.setText(null);
        button.setFocusable(false);
        button.setContentAreaFilled(false);
        button.addMouseListener(new ButtonHoverBorderListener());
        setBorder(button, true);
        return button;
    }

    /**
     * Actions are created once and shared between this popup and the menu built by
     * CreateDataGathererJMenu. The order of ids 5, 1, 2, 4, 0 sets the item order in both.
     */
    public void CreateDataGathererPopupMenu(JPopupMenu popup) {
        if (customAction5 == null)
            customAction5 = new StartCustomAction(5);
        popup.add(new JMenuItem(customAction5));
        if (customAction1 == null)
            customAction1 = new StartCustomAction(1);
        popup.add(new JMenuItem(customAction1));
        if (customAction2 == null)
            customAction2 = new StartCustomAction(2);
        popup.add(new JMenuItem(customAction2));
        if (customAction4 == null)
            customAction4 = new StartCustomAction(4);
        popup.add(new JMenuItem(customAction4));
        if (customAction0 == null)
            customAction0 = new StartCustomAction(0);
        popup.add(new JMenuItem(customAction0));
        if (updateMultipleProjectsAction == null)
            updateMultipleProjectsAction = new StartUpdateMultipleProjectsAction();
        // This entry is added from the action directly rather than through an explicit JMenuItem.
        // The popup then builds the item itself.
        popup.add(updateMultipleProjectsAction);
        if (updateRankAction == null)
            updateRankAction = new UpdateRankAction();
        popup.add(new JMenuItem(updateRankAction));
    }

    public void CreateDataGathererJMenu(JMenu menu) {
        if (customAction5 == null)
            customAction5 = new StartCustomAction(5);
        // Key 115 is F4. Modifier 640 is Ctrl+Alt (128 | 512), and 128 alone below is Ctrl.
        // Because the actions are shared, the popup items show these accelerators too once this
        // menu has been built.
        customAction5.putValue("AcceleratorKey", KeyStroke.getKeyStroke(115, 640));
        menu.add(new JMenuItem(customAction5));
        if (customAction1 == null)
            customAction1 = new StartCustomAction(1);
        menu.add(new JMenuItem(customAction1));
        if (customAction2 == null)
            customAction2 = new StartCustomAction(2);
        menu.add(new JMenuItem(customAction2));
        if (customAction4 == null)
            customAction4 = new StartCustomAction(4);
        menu.add(new JMenuItem(customAction4));
        if (customAction0 == null)
            customAction0 = new StartCustomAction(0);
        menu.add(new JMenuItem(customAction0));
        menu.addSeparator();
        if (updateMultipleProjectsAction == null)
            updateMultipleProjectsAction = new StartUpdateMultipleProjectsAction();
        menu.add(new JMenuItem(updateMultipleProjectsAction));
        updateMultipleProjectsAction.putValue("AcceleratorKey", KeyStroke.getKeyStroke(115, 128));
        if (updateRankAction == null)
            updateRankAction = new UpdateRankAction();
        menu.add(new JMenuItem(updateRankAction));
    }

    private Container setupWindow() {
        // Close operation 0 means do nothing. Closing is then handled entirely by
        // WindowCloseListener, which can decide whether the window really closes.
        mainFrame.setDefaultCloseOperation(0);
        windowCloseHandler = new WindowCloseListener();
        mainFrame.addWindowListener(windowCloseHandler);
        // The same handler receives both window events and state changes.
        mainFrame.addWindowStateListener(windowCloseHandler);
        mainFrame.addComponentListener(new WindowBoundsListener());
        Container cp = mainFrame.getContentPane();
        cp.setLayout(new BorderLayout());
        return cp;
    }

    private void addUpdateControls(JToolBar toolBar) {
        startUpdateAction = new StartUpdateAction();
        startUpdateButton = GetButton(startUpdateAction);
        toolBar.add(startUpdateButton);
        java.net.URL iconResource = getClass().getClassLoader().getResource("com/evdevel/ui/images/downstart.gif");
        updateArrowButton = new JButton(new ImageIcon(iconResource));
        updateArrowButton.setFocusable(false);
        updateArrowButton.setContentAreaFilled(false);
        updateArrowButton.setToolTipText(LocalizedStrings.getString(resourceBundle, "downstart.tooltip"));
        updateArrowButton.setMargin(getDefaultInsets());
        toolBar.add(updateArrowButton);
        setBorder(updateArrowButton, true);
        // The popup contents are built once here, unlike the reports popup, which is refilled on
        // every show.
        downstartPopupMenu = new JPopupMenu();
        CreateDataGathererPopupMenu(downstartPopupMenu);
        updateArrowButton.addActionListener(new PopupButtonListener(startUpdateButton, updateArrowButton, downstartPopupMenu));
        updateArrowButton.addMouseListener(new PopupHoverListener(startUpdateButton, updateArrowButton, downstartPopupMenu));
        downstartPopupMenu.addPopupMenuListener(new PopupMenuListener() {

            // On both cancel and hide, the borders are reset so the pair does not stay in the
            // hover or pressed look after the popup closes.
            public void popupMenuCanceled(PopupMenuEvent e) {
                setBorder(updateArrowButton, true);
                setBorder(startUpdateButton, true);
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                setBorder(updateArrowButton, true);
                setBorder(startUpdateButton, true);
            }

            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

        });
        setBorder(updateArrowButton, true);
        setBorder(startUpdateButton, true);
        // pauseAction and pauseButton are fields, so later code can reach them. The stop button is
        // kept only locally.
        pauseAction = new PauseAction();
        pauseButton = GetButton(pauseAction);
        toolBar.add(pauseButton);
        setBorder(pauseButton, true);
        stopAction = new StopAction();
        JButton stopButton = GetButton(stopAction);
        toolBar.add(stopButton);
        setBorder(stopButton, true);
    }

    public void DisplayFtpProfiles() {
        (new FtpProfilesBookDialog(getHelpDialog())).showDialog(getMainWindow());
    }

    class ReportTemplatesDialog
        extends AbstractMultipleReportTemplatesDialog
    {

        @Override
        protected boolean validateSelection()
        {
            // A busy project rejects the selection without any message. Only a project without
            // valid inputs gets a warning (message type 2).
            if (project.isBusy())
                return false;
            if (!project.HasValidInputs()) {
                String message = LocalizedStrings.getString(UserInterface.resourceBundle, "report.empty.warning.text");
                String title = LocalizedStrings.getString(UserInterface.resourceBundle, "warning");
                JOptionPane.showMessageDialog(UserInterface.getMainWindow(), message, title, 2);
                return false;
            } else {
                return true;
            }
        }

        @Override
        protected AbstractReportTemplate generateReport(ReportUITemplate reporttemplate, int i)
        {
            // Mode 2 forces the full version and mode 1 forces the other version. Any other value
            // passes null, leaving the choice open.
            Boolean useFullVersion = null;
            if (i == 2)
                useFullVersion = Boolean.valueOf(true);
            else
            if (i == 1)
                useFullVersion = Boolean.valueOf(false);
            boolean dlgShow = true;
            // -1 is passed for the second argument, as with the -1 used for the default project
            // settings tab.
            return GenerateUIReport(reporttemplate, -1, useFullVersion, false, dlgShow, false);
        }

        public ReportTemplatesDialog(Collection collection, AbstractProject abstractproject)
        {
            super(collection, abstractproject);
        }
    }

}
