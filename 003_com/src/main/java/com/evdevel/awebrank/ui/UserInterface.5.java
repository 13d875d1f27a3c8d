package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.AwebrankApplication;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.db.FilterResultSet;
import com.evdevel.awebrank.filters.ComplexFilterDialog;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.filters.FilterRegistry;
import com.evdevel.awebrank.project.Project;
import com.evdevel.project.AbstractProject;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.ui.AbstractMultipleReportTemplatesDialog;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.SystemPreferencesDialog;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.LocalizedStrings;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ResourceBundle;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class UserInterface extends AbstractUserInterface implements IMacOSXHandlersImpl, IContextHelpListener {
    private Action reportManagerAction;
    private static final ResourceBundle resourceBundle;
    private static final String firstSubmenuTitle;
    private static final String secondSubmenuTitle;

    class NewReportsAction extends AbstractAction {
        NewReportsAction() {
            URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/reports.png");
            putValue(Action.SMALL_ICON, new ImageIcon(url));

            url = ClassLoader.getSystemResource("com/evdevel/ui/images/newreport.png");
            putValue("TINY_ICON", new ImageIcon(url));
            putValue(Action.NAME, LocalizedStrings.format7(resourceBundle, "reports.custom.new"));
            putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.format7(resourceBundle,
                    "reports.custom.new.tooltip"));
        }

        public void actionPerformed(ActionEvent evt) {
            CreateReportTemplate();
        }
    }

    class NewTriggerAction extends AbstractAction {
        NewTriggerAction() {
            putValue(Action.NAME, LocalizedStrings.format7(resourceBundle, "new.trigger"));
            putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.format7(resourceBundle, "new.trigger.tooltip"));
        }

        public void actionPerformed(ActionEvent evt) {
            // Trigger creation is limited to enterprise or server licences; other licences see the
            // not-available message and nothing else runs.
            if (!LicenseManager.isEnterpriseOrServer()) {
                DisplayFeatureNotAvailableMessage();
                return;
            }

            // No trigger dialog is opened while the project reports a running update.
            if (((Project) project).checkUpdateRunning())
                return;

            ShowReportTemplateDialog(null, 1);
        }
    }

    // special filters
    static class EditFilterAction extends AbstractAction {
        private Filter mFilter;

        EditFilterAction(Filter filter) {
            mFilter = filter;

            putValue(Action.NAME, LocalizedStrings.format7(resourceBundle,
                    mFilter.GetName()));
            putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.format6(resourceBundle,
                    "edit.filter", mFilter.GetName()));
        }

        public void actionPerformed(ActionEvent evt) {
            if (!LicenseManager.isEnterpriseOrServer()) {
                DisplayFeatureNotAvailableMessage();
                return;
            }

            new ComplexFilterDialog(getMainFrame(), mFilter).ShowDialog();
        }
    }

    static class DefineFilterAction extends AbstractAction {
        DefineFilterAction() {
            putValue(Action.NAME, LocalizedStrings.format7(resourceBundle,
                    "create.filter"));
            putValue(Action.SHORT_DESCRIPTION, LocalizedStrings.format7(resourceBundle,
                    "create.filter.tooltip"));
        }

        public void actionPerformed(ActionEvent evt) {
            if (!LicenseManager.isEnterpriseOrServer()) {
                DisplayFeatureNotAvailableMessage();
                return;
            }

            new ComplexFilterDialog(getMainFrame()).ShowDialog();
        }
    }

    class ReportTemplatesDialog extends AbstractMultipleReportTemplatesDialog {

        public ReportTemplatesDialog(Collection templates, AbstractProject project) {
            super(templates, project);
        }

        @Override
        protected AbstractReportTemplate generateReport(ReportUITemplate cur, int format) {
            // Only formats 1 and 2 pick an explicit export target; any other value leaves
            // exportPDF null and passes that through to GenerateUIReport.
            Boolean exportPDF = null;
            if (format == 2)
                exportPDF = Boolean.TRUE;
            else if (format == 1)
                exportPDF = Boolean.FALSE;
            return GenerateUIReport(cur, -1,
                    exportPDF, false, true, false);
        }

        @Override
        protected boolean validateSelection() {

            // Selection is rejected while an update is running, before the inputs are checked, so
            // no warning dialog appears in that case.
            if (project.checkUpdateRunning())
                return false;

            // A project without valid inputs gets a warning and the selection is refused, so no
            // report is generated from empty data.
            if (!project.HasValidInputs()) {
                String report_empty = LocalizedStrings.format7(resourceBundle,
                        "report.empty.warning.text");
                String sorry_report = LocalizedStrings.format7(resourceBundle, "warning");
                JOptionPane.showMessageDialog(getMainFrame(), report_empty, sorry_report,
                        JOptionPane.WARNING_MESSAGE);

                return false;
            }

            return true;
        }
    }

    class ShowTriggerManager extends AbstractAction {
        public ShowTriggerManager() {
            putValue(Action.NAME, LocalizedStrings.format7(Application.getResourceBundle(),
                    "manage.triggers"));
        }

        public void actionPerformed(ActionEvent e) {
            if (!LicenseManager.isEnterpriseOrServer()) {
                DisplayFeatureNotAvailableMessage();
                return;
            }

            ReportTemplateUIManager mngr = new ReportTemplateUIManager(GetProject(),
                    1);
            mngr.ShowDialog();
        }
    }

    static class ShowFilterManager extends AbstractAction {
        public ShowFilterManager() {
            putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource(
                    "com/evdevel/ui/images/custom-filter.png")));

            putValue(Action.NAME, LocalizedStrings.format7(Application.getResourceBundle(),
                    "manage.filters"));
        }

        public void actionPerformed(ActionEvent e) {
            if (!LicenseManager.isEnterpriseOrServer()) {
                DisplayFeatureNotAvailableMessage();
                return;
            }

            FilterManager mngr = new FilterManager();
            mngr.ShowDialog();
        }
    }

    /**
     * Rebuilt from scratch on each call: the fixed actions come first, then one entry per named
     * filter loaded from storage.
     */
    private void fillFilterMenu(JMenu menu) {
        menu.removeAll();

        Action action = new DefineFilterAction();
        JMenuItem menu_item = new JMenuItem(action);
        menu_item.setIcon((ImageIcon) action.getValue("TINY_ICON"));
        menu.add(menu_item);

        ShowFilterManager mngr = new ShowFilterManager();
        menu_item = new JMenuItem(mngr);
        menu_item.setIcon((ImageIcon) mngr.getValue("TINY_ICON"));
        menu.add(menu_item);

        // add special filters
        FilterResultSet rfilters = Application.GetStorage().loadFilters();
        ArrayList special_filter_ids = FilterRegistry.getSortedNamedFilterIds(rfilters);
        // A null id list stops after the fixed entries, so no separator or filter items are added.
        if (special_filter_ids == null)
            return;

        // The separator is added only when at least one named filter id exists, even if every
        // lookup below later returns null.
        if (special_filter_ids.size() > 0)
            menu.addSeparator();

        for (Object special_filter_id1 : special_filter_ids) {
            Integer special_filter_id = (Integer) special_filter_id1;
            Filter filter = rfilters.GetFilter(special_filter_id);
            // Ids with no matching filter in the loaded result set are skipped, not shown as empty
            // items.
            if (filter == null) {
                continue;
            }

            Action actionFr = new EditFilterAction(filter);
            JMenuItem item = new JMenuItem(actionFr);
            menu.add(item);
        }
    }

    private void addTriggersMenu(JMenuBar menu) {

        JMenu fileMenu = new JMenu(LocalizedStrings.format7(resourceBundle,
                "edit.triggers"));
        fileMenu.setMnemonic(KeyEvent.VK_T);
        // The triggers menu is refilled each time it is selected, so it reflects the project's
        // current trigger templates.
        fileMenu.addMenuListener(new MenuListener() {

            public void menuCanceled(MenuEvent e) {
            }

            public void menuSelected(MenuEvent e) {
                fillTriggersMenu((JMenu) e.getSource());

            }

            public void menuDeselected(MenuEvent e) {
            }
        });
        menu.add(fileMenu);
    }

    private void fillTriggersMenu(JMenu theMenu) {
        theMenu.removeAll();

        NewTriggerAction newTrigAction = new NewTriggerAction();
        JMenuItem mItem = new JMenuItem(newTrigAction);
        mItem.setIcon(GetImageIcon("com/evdevel/ui/images/new-trigers.png"));
        theMenu.add(mItem);

        ShowTriggerManager mngrTrigAction = new ShowTriggerManager();
        mItem = new JMenuItem(mngrTrigAction);
        mItem.setIcon(GetImageIcon("com/evdevel/ui/images/manager-trigers.png"));
        theMenu.add(mItem);

        final JMenu executeMenu = new JMenu(LocalizedStrings.format7(resourceBundle,
                "menuitem.execute"));
        executeMenu.setIcon(transparentIcon);
        theMenu.add(executeMenu);
        applyMenuMargin(executeMenu);

        // The execute submenu is rebuilt on every selection, so its list can differ from the one
        // used for the outer menu when it was filled.
        executeMenu.addMenuListener(new MenuListener() {
            public void menuCanceled(MenuEvent e) {
            }

            public void menuSelected(MenuEvent e) {
                executeMenu.removeAll();

                ArrayList templates = ((Project) project).GetTriggerUITemplates();
                for (int i = 0; i < templates.size(); i++) {
                    Action reportsAct = new ReportsPreviewAction((ReportUITemplate) templates.get(i), -1, true);
                    JMenuItem mItem = new JMenuItem(reportsAct);
                    executeMenu.add(mItem);
                }
            }

            public void menuDeselected(MenuEvent e) {
            }
        });

        // The trigger templates are read a second time here for the outer menu; the separator
        // appears only when that list is not empty.
        ArrayList templates = ((Project) project).GetTriggerUITemplates();
        if (templates.size() > 0) {
            theMenu.addSeparator();
        }

        for (int i = 0; i < templates.size(); i++) {
            ReportUITemplate template = (ReportUITemplate) templates.get(i);

            // Trigger entries use mode 1, while report entries in fillGenerateMenu use mode 2.
            Action reportsAct = new ReportsAction(template, 1);
            mItem = new JMenuItem(reportsAct);
            theMenu.add(mItem);
        }
    }

    private void addCustomReportsMenu(JMenuBar menu) {
        JMenu fileMenu = new JMenu(LocalizedStrings.format7(resourceBundle,
                "rep.custom.menu"));
        fileMenu.setMnemonic(KeyEvent.VK_E);
        fileMenu.addMenuListener(new MenuListener() {

            public void menuCanceled(MenuEvent e) {
            }

            public void menuSelected(MenuEvent e) {
                fillCustomReportsMenu((JMenu) e.getSource());
            }

            public void menuDeselected(MenuEvent e) {
            }
        });
        menu.add(fileMenu);
    }

    private void addReportsMenu(JMenuBar menu) {
        JMenu fileMenu = new JMenu(LocalizedStrings.format7(resourceBundle,
                "rep.menu"));
        fileMenu.setMnemonic(KeyEvent.VK_R);
        fileMenu.addMenuListener(new MenuListener() {

            public void menuCanceled(MenuEvent e) {
            }

            public void menuSelected(MenuEvent e) {
                fillReportsMenu((JMenu) e.getSource());
            }

            public void menuDeselected(MenuEvent e) {
            }
        });

        menu.add(fileMenu);
    }

    /**
     * Rebuilt on each selection: the new-report and report-manager actions come first, then the
     * project's saved templates with overflow handling.
     */
    private void fillCustomReportsMenu(JMenu customReportsMenu) {
        customReportsMenu.removeAll();

        //add the New Report Action
        Action relAction = new NewReportsAction();
        // Ctrl+R opens a new report; the report manager below uses Ctrl+Shift+R.
        relAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK));
        JMenuItem mItem = new JMenuItem(relAction);
        mItem.setIcon((ImageIcon) relAction.getValue("TINY_ICON"));
        customReportsMenu.add(mItem);

        // The report manager action is created once and reused on every refill; only its
        // accelerator is set again each time.
        if (reportManagerAction == null) {
            reportManagerAction = new ShowReportManager();
        }
        reportManagerAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK
                + InputEvent.SHIFT_DOWN_MASK));
        mItem = new JMenuItem(reportManagerAction);
        mItem.setIcon((ImageIcon) reportManagerAction.getValue("TINY_ICON"));
        customReportsMenu.add(mItem);

        ArrayList customReportsTemplates = AbstractApplication.
                GetApplicationStorage().getProjectReportTemplateList(((Project) project).GetID());

        // With no templates, neither the separator nor any report items are added.
        if (customReportsTemplates.size() > 0) {
            customReportsMenu.addSeparator();
            addReportItems(customReportsTemplates, customReportsMenu, 0);
        }
    }

    private void addReportItems(ArrayList customReportsTemplates, JMenu customReportsMenu, int count) {

        // items beyond the menu limit go into a nested "more" submenu
        int added = 0;
        for (int i = count; i < customReportsTemplates.size(); i++) {
            // The limit check runs before the item is added, so with a limit of N this level holds
            // N+1 items before the overflow submenu starts; e.g. a limit of 10 with 25 templates
            // puts 11 here and hands index 11 onward to the "more" menu.
            if (added > getMaxMenuItems()) {
                JMenu moreMenu = new JMenu(GetSimpleResource(
                        "more"));
                customReportsMenu.addSeparator();
                customReportsMenu.add(moreMenu);
                // Recursion continues from index i in the new submenu with its own counter, so
                // each nested "more" menu again holds up to the limit plus one and nests further
                // as needed; it returns right after so the remaining items are not also added at
                // this level.
                addReportItems(customReportsTemplates, moreMenu, i);
                return;
            } else {
                Action reportsAct = new ReportsAction(
                        (ReportUITemplate) customReportsTemplates.get(i));
                JMenuItem mItem = new JMenuItem(reportsAct);
                customReportsMenu.add(mItem);
                added++;
            }
        }
    }

    private void fillGenerateMenu(JMenu theMenu) {
        theMenu.removeAll();

        Action action = new NewExportRankReportAction();
        JMenuItem mItem = new JMenuItem(action);
        theMenu.add(mItem);

        action = new ShowExportReportManager();
        mItem = new JMenuItem(action);
        theMenu.add(mItem);

        final JMenu generateMenu = new JMenu(LocalizedStrings.format7(resourceBundle,
                "button.generate"));
        theMenu.add(generateMenu);
        applyMenuMargin(generateMenu);

        generateMenu.addMenuListener(new MenuListener() {
            public void menuCanceled(MenuEvent e) {
            }

            public void menuSelected(MenuEvent e) {
                generateMenu.removeAll();

                ArrayList templates = Application.GetStorage().getProjectReportTemplates(project.GetID());

                for (int i = 0; i < templates.size(); i++) {
                    Action reportsAct = new ReportsPreviewAction((ReportUITemplate) templates.get(i), -1, false);
                    JMenuItem mItem = new JMenuItem(reportsAct);
                    generateMenu.add(mItem);
                }
            }

            public void menuDeselected(MenuEvent e) {
            }
        });

        // Unlike the submenu listener above, the outer list is checked for null before use.
        ArrayList templates = Application.GetStorage().getProjectReportTemplates(project.GetID());
        if (templates == null) {
            return;
        }

        if (templates.size() > 0) {
            theMenu.addSeparator();
        }

        for (int i = 0; i < templates.size(); i++) {
            ReportUITemplate template = (ReportUITemplate) templates.get(i);

            Action reportsAct = new ReportsAction(template, 2);
            mItem = new JMenuItem(reportsAct);
            theMenu.add(mItem);
        }
    }

    /**
     * Builds four fixed report-type submenus with types 0 to 3, the multi-report action, and then
     * an untyped (-1) preview list of all templates.
     */
    private void fillReportsMenu(JMenu theMenu) {
        theMenu.removeAll();

        ArrayList templates = ((AwebrankApplication) Application.
                GetApplicationStorage()).getProjectReportTemplateList(GetProject().GetID());

        CreateReportsMenuSubmenu(theMenu, firstSubmenuTitle,
                0, templates);
        CreateReportsMenuSubmenu(theMenu, secondSubmenuTitle,
                1, templates);
        CreateReportsMenuSubmenu(theMenu, thirdSubmenuTitle,
                2, templates);
        CreateReportsMenuSubmenu(theMenu, fourthSubmenuTitle,
                3, templates);

        theMenu.addSeparator();

        // The multi-report action is created lazily once and shared across refills.
        if (generateMultipleAction == null) {
            generateMultipleAction = new GenerateMultipleReports();
        }
        JMenuItem mItem = new JMenuItem(generateMultipleAction);
        theMenu.add(mItem);

        if (templates.size() > 0) {
            theMenu.addSeparator();
            addPreviewItems(theMenu, -1, templates, 0);
        }
    }

    /**
     * Mirrors fillReportsMenu for a popup menu, but without the generate-multiple entry.
     */
    private void fillReportsPopupMenu(JPopupMenu theMenu) {
        theMenu.removeAll();

        int projectID = project.GetID();
        ArrayList templates = ((AwebrankApplication) Application.GetApplicationStorage()).getProjectReportTemplateList(projectID);

        CreateReportsPopupMenuSubmenu(theMenu, firstSubmenuTitle,
                0, templates);
        CreateReportsPopupMenuSubmenu(theMenu, secondSubmenuTitle,
                1, templates);
        CreateReportsPopupMenuSubmenu(theMenu, thirdSubmenuTitle,
                2, templates);
        CreateReportsPopupMenuSubmenu(theMenu, fourthSubmenuTitle,
                3, templates);

        if (templates.size() > 0) {
            theMenu.addSeparator();
            addPreviewItems(theMenu, -1, templates, 0);
        }
    }

    public void CreateReportsMenuSubmenu(JMenu parentMenu, String submenuTitle,
                                         int reportType, ArrayList templates) {

        JMenu reportMenu = new JMenu(submenuTitle);
        applyMenuMargin(reportMenu);

        // With a null template list the submenu is still added, only empty.
        if (templates != null) {
            addPreviewItems(reportMenu, reportType, templates, 0);
        }
        parentMenu.add(reportMenu);
    }

    protected void addPreviewItems(JPopupMenu reportMenu, int reportType,
                                   ArrayList templates, int count) {

        int added = 0;
        for (int i = count; i < templates.size(); i++) {
            // Same overflow rule as addReportItems: up to the limit plus one preview items at this
            // level, then the rest continue in a nested "more" submenu.
            if (added > getMaxMenuItems()) {
                JMenu moreMenu = new JMenu(GetSimpleResource(
                        "more"));
                reportMenu.addSeparator();
                reportMenu.add(moreMenu);
                // Overflow items are built by addReportItems, so past the first level they become
                // ReportsAction entries, not ReportsPreviewAction entries with this reportType.
                addReportItems(templates, moreMenu, i);
                return;
            } else {
                Action reportsAct = new ReportsPreviewAction((ReportUITemplate) templates.get(i), reportType, false);
                JMenuItem mItem = new JMenuItem(reportsAct);
                reportMenu.add(mItem);
                added++;
            }
        }
    }

    protected void addPreviewItems(JMenu reportMenu, int reportType,
                                   ArrayList templates, int count) {
        int added = 0;
        for (int i = count; i < templates.size(); i++) {
            // Same overflow rule as the popup variant: the limit check comes before adding, so
            // this level holds the limit plus one items.
            if (added > getMaxMenuItems()) {
                JMenu moreMenu = new JMenu(GetSimpleResource(
                        "more"));
                reportMenu.addSeparator();
                reportMenu.add(moreMenu);
                // From here on the remaining templates are added as ReportsAction items by
                // addReportItems, without the reportType passed to this method.
                addReportItems(templates, moreMenu, i);
                return;
            } else {
                Action reportsAct = new ReportsPreviewAction((ReportUITemplate) templates.get(i), reportType, false);
                JMenuItem mItem = new JMenuItem(reportsAct);
                reportMenu.add(mItem);
                added++;
            }
        }
    }

    public void CreateReportsPopupMenuSubmenu(JPopupMenu parentMenu, String submenuTitle,
                                              int reportType, ArrayList templates) {
        JMenu reportMenu = new JMenu(submenuTitle);
        applyMenuMargin(reportMenu);
        if (templates != null) {
            addPreviewItems(reportMenu, reportType, templates, 0);
        }
        parentMenu.add(reportMenu);
    }

    private void addDataGathererMenu(JMenuBar menu) {
        JMenu fileMenu = new JMenu(LocalizedStrings.format7(resourceBundle,
                "dg.title"));
        fileMenu.setMnemonic(KeyEvent.VK_U);

        JMenuItem mItem = new JMenuItem(newAction);
        mItem.setMnemonic(KeyEvent.VK_S);
        mItem.setIcon((ImageIcon) newAction.getValue("TINY_ICON"));
        fileMenu.add(mItem);

        resumeMenuItem = new JMenuItem(stopGatherAction);
        resumeMenuItem.setMnemonic(KeyEvent.VK_P);
        resumeMenuItem.setIcon((ImageIcon) stopGatherAction.getValue("TINY_ICON"));
        fileMenu.add(resumeMenuItem);

        mItem = new JMenuItem(gatherAction);
        mItem.setMnemonic(KeyEvent.VK_T);
        mItem.setIcon((ImageIcon) gatherAction.getValue("TINY_ICON"));
        fileMenu.add(mItem);

        fileMenu.addSeparator();
        CreateDataGathererJMenu(fileMenu);

        menu.add(fileMenu);
    }

    private JMenuBar addHelpMenu(JMenuBar menuBar) {
        helpMenu = new JMenu(helpLabel);
        helpMenu.setMnemonic(KeyEvent.VK_H);
        JMenuItem menuItem = null;

        Action action = new HelpAction();
        menuItem = new JMenuItem(action);
        menuItem.setIcon((ImageIcon) action.getValue("TINY_ICON"));
        helpMenu.add(menuItem);

        action = new AssistantAction();
        AbstractButton btn = helpMenu.add(action);
        btn.setIcon((Icon) action.getValue("TINY_ICON"));

        action = new AbstractAction() {
            public void actionPerformed(ActionEvent evt) {
                // The stored context-help flag decides the toggle: when it is false or missing,
                // help is shown; otherwise it is hidden.
                if (!AbstractApplication.GetApplicationStorage().getBoolean(contextHelpKey, false)) {
                    showContextHelp();
                } else {
                    HideContextHelp();
                }
            }
        };
        // Ctrl+F1 toggles context help.
        action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F1, InputEvent.CTRL_DOWN_MASK));
        menuItem = new JMenuItem(action);
        menuItem.setText(LocalizedStrings.format7(Application.getResourceBundle(), "dynamic.help"));
        menuItem.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/info16.png")));
        helpMenu.add(menuItem);

        menuItem = new JMenuItem(LocalizedStrings.format7(AbstractApplication.getResourceBundle(),
                "what.is.new") + "...");
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                showFeaturesDialog();
            }
        });
        menuItem.setIcon(transparentIcon);
        helpMenu.add(menuItem);

        helpMenu.addSeparator();

        JMenuItem supportMenuItem = new JMenuItem(new SupportAction());
        supportMenuItem.setMnemonic(KeyEvent.VK_W);
        supportMenuItem.setIcon(transparentIcon);
        helpMenu.add(supportMenuItem);

        ErrorReportingDialog errorDialog = new ErrorReportingDialog(GetProject());

        supportMenuItem = new JMenuItem(errorDialog.getAction());
        supportMenuItem.setIcon(transparentIcon);
        helpMenu.add(supportMenuItem);

        supportMenuItem = new JMenuItem(
                GetSimpleResource(
                        "system.props.title"), transparentIcon);
        supportMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                SystemPreferencesDialog dlg = new SystemPreferencesDialog();
            }
        });
        helpMenu.add(supportMenuItem);

        helpMenu.addSeparator();

        // Trial and free editions get a purchase entry; other non-enterprise, non-server licences
        // get an upgrade entry; enterprise and server get neither.
        if (LicenseManager.isTrialMode() || LicenseManager.isFreeEdition()) {
            supportMenuItem = new JMenuItem(new PurchaseAction());
            supportMenuItem.setMnemonic(KeyEvent.VK_P);
            supportMenuItem.setIcon(com.evdevel.ui.util.ResourceIcons.iconBuy);
            helpMenu.add(supportMenuItem);
        } else {
            if (!LicenseManager.isEnterpriseOrServer()) {
                JMenuItem mItem = new JMenuItem(new UpgradeAction());
                mItem.setMnemonic(KeyEvent.VK_U);
                mItem.setIcon(com.evdevel.ui.util.ResourceIcons.iconBuy);
                helpMenu.add(mItem);
            }
        }

        RegisterDialog dialog = new RegisterDialog(false, getMainFrame(), true);
        Action regAction = dialog.getRegisterAction();
        JMenuItem regMenuItem = new JMenuItem(regAction);
        regMenuItem.setMnemonic(KeyEvent.VK_R);
        regMenuItem.setIcon(com.evdevel.ui.util.ResourceIcons.iconUnlock);
        helpMenu.add(regMenuItem);

        // With remote database access a second register entry is added, built with the first
        // constructor argument set to true.
        if (AbstractApplication.IsRemoteDatabaseAccess()) {
            dialog = new RegisterDialog(true, getMainFrame(), true);
            regAction = dialog.getRegisterAction();
            regMenuItem = new JMenuItem(regAction);
            regMenuItem.setMnemonic(KeyEvent.VK_S);
            regMenuItem.setIcon(com.evdevel.ui.util.ResourceIcons.iconUnlock);
            helpMenu.add(regMenuItem);
        }

        // Trial mode offers a change of trial type; outside trial and free editions, limited
        // licences or licensed non-enterprise ones are offered the enterprise evaluation instead.
        if (LicenseManager.isTrialMode()) {
            Action trialType = new ChangeTrialType(false);
            JMenuItem mItem = new JMenuItem(trialType);
            mItem.setIcon(transparentIcon);
            helpMenu.add(mItem);
        } else if (!LicenseManager.isFreeEdition() && (LicenseManager.isLimited() ||
                (!LicenseManager.isEnterpriseOrServer() && !LicenseManager.isUnlicensed()))) {
            JMenuItem mItem = new JMenuItem(new EvaluateEnterprisePro());
            mItem.setIcon(transparentIcon);
            helpMenu.add(mItem);
        }

        helpMenu.addSeparator();

        JMenuItem mItem = new JMenuItem(new ShowSEAction());
        mItem.setIcon(transparentIcon);
        helpMenu.add(mItem);

        // The about box is kept in a field so it can be reached later, beyond this menu item.
        evaluationAboutBox = new EvaluationAboutBox(this);
        mItem = new JMenuItem(evaluationAboutBox.getAboutAction());
        mItem.setIcon(transparentIcon);
        helpMenu.add(mItem);

        menuBar.add(helpMenu);

        return menuBar;
    }

    private void addScheduleMenu(JMenuBar menu) {
        //schedule menu
        JMenu scheduleMenu = new JMenu(LocalizedStrings.format7(resourceBundle,
                "schedule.menu"));
        scheduleMenu.setMnemonic(KeyEvent.VK_S);

        // Scheduler actions are created lazily and reused if the menu is built again.
        if (schedulerAction == null) {
            schedulerAction = new SchedulerAction();
        }
        JMenuItem mItem = new JMenuItem(schedulerAction);
        mItem.setIcon((ImageIcon) schedulerAction.getValue("TINY_ICON"));
        scheduleMenu.add(mItem);

        // The schedule menu is added to the bar before its second item; items added afterwards
        // still appear, since the bar holds the same menu object.
        menu.add(scheduleMenu);

        if (scheduleDialogAction == null) {
            scheduleDialogAction = new ScheduleDialogAction();
        }
        mItem = new JMenuItem(scheduleDialogAction);
        mItem.setIcon(transparentIcon);
        scheduleMenu.add(mItem);
    }
}
