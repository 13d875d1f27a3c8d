/*
 * Builds the main window's menu bar, project selector and report-tab layout. The filter, trigger,
 * report and custom report menus are emptied and refilled from storage each time they are opened,
 * so they always reflect the current data. The project combo panel is built once on first request.
 * Its popup listener and focus handler share the comboFocusActive flag, which decides whether
 * closing the popup applies a selection. A layout change goes through changeLayout, which moves
 * the work onto the event thread; applyLayout then rebuilds the tabs for the reports in that
 * layout, restores the previously selected tab by title prefix and rebuilds the layout menu so its
 * check mark follows.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.FeatureFlags;
import com.evdevel.awebrank.db.FilterResultSet;
import com.evdevel.awebrank.filters.ComplexFilterDialog;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.filters.FilterComboBinder;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.registration.Edition;
import com.evdevel.awebrank.ui.reports.help.HelpReport;
import com.evdevel.awebrank.ui.reports.progress.ProgressReport;
import com.evdevel.awebrank.ui.reports.submitter.SubmittersPanel;
import com.evdevel.data.ProjectCategory;
import com.evdevel.db.ProgressFilter;
import com.evdevel.resultset.ProjectCategoriesResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.HelpPanel;
import com.evdevel.ui.ReportPanel;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.ui.layout.LayoutItem;
import com.evdevel.ui.layout.LayoutManager;
import com.evdevel.util.CategorySelectionListener;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.Messages;
import com.evdevel.util.ProjectComboEdit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class UserInterface extends AbstractUserInterface implements IMacOSXHandlersImpl, IContextHelpListener
{
    private Vector reports;
    /**
     * Held true only while applyLayout removes and re-adds report tabs, and set back to false
     * before a tab is reselected.
     */
    private boolean ignoreTabChanges = false;
    private JMenu layoutMenu;

    /**
     * The layout currently applied. It stays null until the first layout is applied, and it is
     * compared with other layouts by name only.
     */
    private LayoutItem layout;
    private Action reportManagerAction;
    public static int[] counters;
    private JPanel projectPanel;
    private JComboBox projectCombo;
    /**
     * A single key listener instance that is added to the combo editor; the popup listener resets
     * it when DisplayUtil.isComboResetNeeded asks for it.
     */
    private ComboKeyListener comboKeyListener = new ComboKeyListener();
    /**
     * Gate shared by the popup listener and the focus handler. The popup's closing event applies
     * the combo selection only while this is true.
     */
    private boolean comboFocusActive = true;

    private static final ResourceBundle resourceBundle = AbstractApplication.GetResourceBundle();

    private JTabbedPane tabbedPane;
    private ChangeListener tabChangeListener;

    private JMenuBar menuBar;

    private Action comboAction;
    private HelpReport helpReport;
    private SubmittersPanel submittersPanel;

    private HelpPanel filtersState;

    /**
     * Menu action that opens the filter dialog on one existing filter, unless the feature flags
     * report the feature as unavailable.
     */
    static class EditFilterAction extends AbstractAction
    {
        private Filter mFilter;

        EditFilterAction(Filter p_filter)
        {
            super();
            mFilter = p_filter;
            // The filter's name is used as the resource key for the item label, and it is also
            // passed as the argument for the tooltip text.
            putValue(Action.NAME, Messages.get(resourceBundle, mFilter.GetName()));
            putValue(Action.SHORT_DESCRIPTION, Messages.get(resourceBundle, "edit.filter", mFilter.GetName()));
        }

        public void actionPerformed(ActionEvent e)
        {
            // When the feature is unavailable, a message is shown instead and no dialog is
            // created.
            if (!FeatureFlags.isAvailable())
            {
                DisplayFeatureNotAvailableMessage();
                return;
            }
            ComplexFilterDialog filterDlg = new ComplexFilterDialog(AbstractUserInterface.getMainFrame(), mFilter);
            filterDlg.ShowDialog();
        }
    }

    /**
     * Menu action that opens the filter dialog without a filter, to create a new one; it is
     * guarded by the same feature check as editing.
     */
    static class DefineFilterAction extends AbstractAction
    {
        DefineFilterAction()
        {
            super();
            putValue(Action.NAME, Messages.get(resourceBundle, "create.filter"));
            putValue(Action.SHORT_DESCRIPTION, Messages.get(resourceBundle, "create.filter.tooltip"));
        }

        public void actionPerformed(ActionEvent e)
        {
            if (!FeatureFlags.isAvailable())
            {
                DisplayFeatureNotAvailableMessage();
                return;
            }
            ComplexFilterDialog filterDlg = new ComplexFilterDialog(AbstractUserInterface.getMainFrame());
            filterDlg.ShowDialog();
        }
    }

    /**
     * Renders every combo entry with one shared panel and label. The label sits inside a 5-pixel
     * left and right empty border, so the entries are indented from the list edge.
     */
    static class LabelCellRenderer implements ListCellRenderer
    {
        private final JPanel panel = new JPanel(new BorderLayout());
        private final JLabel label = new JLabel();

        public LabelCellRenderer()
        {
            panel.add(label, BorderLayout.CENTER);
            panel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            // The label and the panel both take the list's selection colours or normal colours.
            // Because the same components are reused for every cell, both branches must set every
            // colour.
            if (isSelected)
            {
                Color fg = list.getSelectionForeground();
                Color bg = list.getSelectionBackground();
                label.setForeground(fg);
                label.setBackground(bg);
                panel.setForeground(fg);
                panel.setBackground(bg);
            }
            else
            {
                Color fg = list.getForeground();
                Color bg = list.getBackground();
                label.setForeground(fg);
                label.setBackground(bg);
                panel.setForeground(fg);
                panel.setBackground(bg);
            }

            // The value must be non-null, because its toString is called directly.
            label.setText(value.toString());
            return panel;
        }
    }

    /**
     * Focus handling for the project combo's editor.
     */
    private class ComboFocusHandler implements FocusListener
    {
        public void focusGained(FocusEvent e)
        {
            // When either side of the focus change is unknown, for example focus arriving from
            // outside the window, the text is not selected.
            if (e.getComponent() == null || e.getOppositeComponent() == null)
            {
                return;
            }
            ((ProjectComboEdit) projectCombo.getEditor()).SelectText();
        }

        public void focusLost(FocusEvent e)
        {
            // comboFocusActive is held false while the text is reset. If that reset closes the
            // popup, popupMenuWillBecomeInvisible then returns without applying a selection. The
            // flag is set back to true at the end.
            comboFocusActive = false;
            resetComboText();
            comboInactive = true;
            // A saved size is restored only once and then cleared. The minimum size is dropped to
            // 0 by 0 first, so the restored preferred size can take effect.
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

    /**
     * Builds the project selector on first call and returns the same panel afterwards. It reads
     * project.getName(), so project must already be set when this is first called.
     */
    private JPanel getProjectPanel()
    {
        if (projectPanel != null)
        {
            return projectPanel;
        }

        projectPanel = new JPanel(new GridBagLayout());

        projectCombo = new JComboBox();
        projectCombo.setRenderer(new LabelCellRenderer());
        ProjectComboEdit comboEdit = new ProjectComboEdit();
        comboEdit.SetAdditionalAction(new JMenuItem(new ManageProjectsAction()));
        projectCombo.setEditor(comboEdit);
        // Opening the popup sets the gate. Cancelling clears it, so an invisible event that
        // follows a cancel does not apply a selection; only a normal close applies it.
        projectCombo.addPopupMenuListener(new PopupMenuListener()
        {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e)
            {
                comboFocusActive = true;
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
            {
                if (!comboFocusActive)
                {
                    return;
                }
                if (DisplayUtil.isComboResetNeeded())
                {
                    comboKeyListener.reset();
                }
                applyComboSelection();
            }

            public void popupMenuCanceled(PopupMenuEvent e)
            {
                comboFocusActive = false;
            }
        });


        // The editor was set to a ProjectComboEdit just above, so the casts below hold.
        projectCombo.setEditable(true);
        ((ProjectComboEdit) projectCombo.getEditor()).AddKeyListener(comboKeyListener);
        ((ProjectComboEdit) projectCombo.getEditor()).AddFocusListener(new ComboFocusHandler());


        // The category list starts with the all-categories entry, followed by the stored
        // categories in the key-set's iteration order.
        ProjectCategoriesResultSet rs = AbstractApplication.GetApplicationStorage().getProjectCategories();
        Set keys = rs.GetKeys();
        Vector categories = new Vector();
        categories.add(com.evdevel.data.ProjectCategory.kAllCategory);
        for (Object key : keys)
        {
            ProjectCategory category = (ProjectCategory) rs.GetValue(key);
            categories.add(category);
        }
        ((ProjectComboEdit) projectCombo.getEditor()).SetCategories(categories);
        ((ProjectComboEdit) projectCombo.getEditor()).SetCategorySelectionListener(
                new CategorySelectionListener()
                {
                    public void onCategorySelected(ProjectCategory category)
                    {
                        // Picking a category refills the project list from a result set requested
                        // with a null progress filter, limited to that category.
                        populateProjects(Application.GetStorage().getProjectResultSet((ProgressFilter) null), category);
                    }
                }
        );

        // The combo starts with all categories and with the current project selected, both in the
        // combo and in the editor text.
        populateProjects(Application.GetStorage().getProjectResultSet((ProgressFilter) null), com.evdevel.data.ProjectCategory.kAllCategory);
        projectCombo.setSelectedItem(project.getName());
        ((ProjectComboEdit) projectCombo.getEditor()).setText(project.getName());

        // One constraints object is reused for both cells: the label is placed in column 0, then
        // gridx is changed to 1 for the combo, and the 2-pixel insets are kept.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(2, 2, 2, 2);
        JLabel label = new JLabel(Messages.get(resourceBundle, "prj.menu") + ":");

        projectPanel.add(label, c);

        c.gridx = 1;
        projectPanel.add(projectCombo, c);

        projectPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        return projectPanel;
    }

    public void SetUIFrameTitle(int updatePercentage)
    {
        StringBuffer buffer = new StringBuffer(Messages.get(resourceBundle, "mf.title"));
        buffer.append(" ");
        buffer.append(Application.GetVersionWithPatch());
        buffer.append(" - ");
        buffer.append(AbstractApplication.GetUserProfile().GetUserName());
        if (AbstractApplication.IsRemoteDatabaseAccess())
        {
            // add DB server name
            buffer.append("@");
            buffer.append(AbstractApplication.GetApplicationServer());
        }
        String projectName = project.getName();
        if (projectName != null)
        {
            buffer.append(" - ");
            buffer.append(projectName);


            if (updatePercentage >= 0)
            {
                buffer.append(" (" + Messages.get(resourceBundle, "updated") + " ");
                buffer.append(Integer.toString(updatePercentage));
                buffer.append("%)");
            }
        }

        // A trial title adds the edition name and the days left; otherwise the license label is
        // appended.
        if (FeatureFlags.isTrial())
        {
            int daysLeft = FeatureFlags.getTrialDaysLeft();
            String trial = Messages.get(resourceBundle, "trial.title");
            String moreDaysLeft = null;
            // The singular message key is used only when exactly 1 day is left. 0, 2 or more days
            // use the plural key.
            if (daysLeft == 1)
            {
                moreDaysLeft = Messages.get(resourceBundle, "trial.dayleft", Integer.toString(daysLeft));
            }
            else
            {
                moreDaysLeft = Messages.get(resourceBundle, "trial.daysleft", Integer.toString(daysLeft));
            }

            buffer.append(" - ");
            // Edition codes 0, 1 and 2 map to three message keys. Any other code appends no
            // edition name, but the separating spaces and the trial text are still added.
            switch (Edition.getEdition())
            {
                case 0:
                    buffer.append(Messages.get(resourceBundle, "enterprise"));
                    break;

                case 1:
                    buffer.append(Messages.get(resourceBundle, "professional"));
                    break;

                case 2:
                    buffer.append(Messages.get(resourceBundle, "pref.pagesetup.standard"));
                    break;
                default:
                    break;
            }
            buffer.append(" ");
            buffer.append(trial);
            buffer.append(" (");
            buffer.append(moreDaysLeft);
            buffer.append(")");
        }
        else
        {
            String textMarker = Messages.get(resourceBundle, "mf.license");
            buffer.append(" - ");
            buffer.append(textMarker);
            buffer.append(" ");
            buffer.append(FeatureFlags.getLicenseLabel());
        }

        mainFrame.setTitle(buffer.toString());
    }

    /**
     * Setup the menu items
     */
    private void createMenuBar()
    {
        // Menus appear in the bar in the order they are added here, and mainFrame must already
        // exist when the bar is set.
        menuBar = new JMenuBar();
        menuBar.add(createProjectMenu());
        addDataGathererMenu(menuBar);
        addScheduleMenu(menuBar);
        addReportMenu(menuBar);
        addCustomReportMenu(menuBar);
        addTriggerMenu(menuBar);
        addFilterMenu(menuBar);
        addOptionsMenu(menuBar);
        addToolsMenu(menuBar);
        addHelpMenu(menuBar);

        mainFrame.setJMenuBar(menuBar);
    }

    /**
     * Assigns layoutMenu before rebuildLayoutMenu is called, because the rebuild works on that
     * field.
     */
    private void createLayoutMenu(JMenu parentMenu)
    {
        layoutMenu = new JMenu(Messages.get(AbstractApplication.GetResourceBundle(), "menu.layout"));
        applyMenuMargin(layoutMenu);
        layoutMenu.setIcon(transparentIcon);
        parentMenu.add(layoutMenu);
        rebuildLayoutMenu();
    }

    /**
     * Rebuilds the layout menu from scratch: a manager entry, a separator, then one check item per
     * layout with the default layout first.
     */
    private void rebuildLayoutMenu()
    {
        layoutMenu.removeAll();
        JMenuItem manageLayouts = new JMenuItem(Messages.get(AbstractApplication.GetResourceBundle(), "layout.manager"));
        manageLayouts.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Opens LayoutManager on the stored layouts and the project's report panels, then
                // rebuilds this menu right away so it reflects storage.
                Vector layoutItems = AbstractApplication.GetApplicationStorage().getLayoutItems();
                new LayoutManager(layoutItems, GetProject().getReportPanels());
                rebuildLayoutMenu();
            }
        });

        layoutMenu.add(manageLayouts);
        layoutMenu.addSeparator();

        Action layoutAction = null;
        Vector layoutItems = AbstractApplication.GetApplicationStorage().getLayoutItems();
        Vector items = new Vector();
        items.add(LayoutItem.DEFAULT);
        items.addAll(layoutItems);

        for (int i = 0; i < items.size(); i++)
        {
            LayoutItem item = (LayoutItem) items.get(i);
            JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(item.getName());

            layoutAction = createLayoutAction(item);

            menuItem.addActionListener(layoutAction);
            // The check mark goes on the item whose name equals the current layout's name. No item
            // is checked while layout is null, and layouts with the same name would all be
            // checked.
            if ((layout != null) && item.getName().equals(layout.getName()))
            {
                menuItem.setSelected(true);
            }
            else
            {
                menuItem.setSelected(false);
            }
            layoutMenu.add(menuItem);
        }

    }

    private Action createLayoutAction(final LayoutItem layoutItem)
    {
        return new ChangeLayoutAction(layoutItem);
    }

    /**
     * Runs applyLayout directly on the event dispatch thread; from any other thread it queues the
     * call with invokeLater.
     */
    private void changeLayout(final LayoutItem item)
    {
        if (EventQueue.isDispatchThread())
        {
            applyLayout(item);
        }
        else
        {
            SwingUtilities.invokeLater(
                    new Runnable()
                    {
                        public void run()
                        {
                            applyLayout(item);
                        }
                    }
            );
        }
    }

    /**
     * Rebuilds the report tabs for the given layout and keeps the user's tab where possible.
     */
    private void applyLayout(LayoutItem item)
    {
        layout = item;
        ignoreTabChanges = true;
        Vector reports = GetProject().getReportPanels();
        // The help, submitters and progress reports are taken out of the tabs before the layout
        // reports are rebuilt.
        if (helpReport != null)
        {
            RemoveReportFromUI(helpReport);
        }
        if (submittersPanel != null)
        {
            RemoveReportFromUI(submittersPanel);
        }
        RemoveReportFromUI(ProgressReport.getInstance((Project) project));
        ReportPanel report;
        String selectedTab = null;
        // The first report marked as the active tab gives the title to look for after the rebuild.
        for (int i = 0; i < reports.size(); i++)
        {
            report = (ReportPanel) reports.get(i);
            if (report.isActiveTab())
            {
                selectedTab = report.getTabTitle();
                break;
            }
        }
        int selectedIndex = -1;
        // Every project report is removed, and only those whose layout name the new layout
        // contains are added back, in the project's report order.
        for (int i = 0; i < reports.size(); i++)
        {
            report = (ReportPanel) reports.get(i);
            RemoveReportFromUI(report);
            if (!layout.contains(report.getLayoutName()))
            {
                continue;
            }
            AddReportToUI(report);
        }
        ignoreTabChanges = false;
        if (selectedTab != null)
        {
            // Tabs are matched by prefix. The first tab whose title starts with the saved title
            // wins. For example, a saved title "Links" matches a tab "Links" but also an earlier
            // tab "Links summary".
            for (int i = 0; i < tabbedPane.getTabCount(); i++)
            {
                String tabTitle = tabbedPane.getTitleAt(i);
                if (tabTitle.startsWith(selectedTab))
                {
                    selectedIndex = i;
                    break;
                }
            }
        }
        // When the selected tab cannot be found and a tab listener exists, the listener is called
        // by hand, so its work still runs even though no selection change fires. Without a
        // listener, an unmatched tab leaves the pane's own selection in place.
        if (tabChangeListener != null)
        {
            if (selectedIndex == -1)
            {
                tabChangeListener.stateChanged(new ChangeEvent(tabbedPane));
            }
            else
            {
                tabbedPane.setSelectedIndex(selectedIndex);
            }
        }
        else
        {
            if (selectedIndex != -1)
            {
                tabbedPane.setSelectedIndex(selectedIndex);
            }
        }
        selectedIndex = tabbedPane.getSelectedIndex();
        if (selectedIndex != -1)
        {
            // The report shown in the selected tab is found by its title among the reports in the
            // new layout, using the same prefix match as above.
            String selectedTitle = tabbedPane.getTitleAt(selectedIndex);
            for (int i = 0; i < reports.size(); i++)
            {
                report = (ReportPanel) reports.get(i);
                if (layout.contains(report.getLayoutName()) && selectedTitle.startsWith(report.getTabTitle()))
                {
                    // The side panel is set to the selected report only if that report belongs to
                    // the new layout.
                    SetLeftComponent(report.getPanel());
                    break;
                }
            }
        }
        // Rebuilt last, so the check mark moves to the layout that was just applied.
        rebuildLayoutMenu();
    }


    /**
     * The menu is refilled each time it is opened, through the MenuListener, so filters added or
     * removed elsewhere appear immediately.
     */
    private void addFilterMenu(JMenuBar menuBar)
    {
        JMenu filterMenu = new JMenu(Messages.get(resourceBundle, "report.filter"));
        filterMenu.setMnemonic(KeyEvent.VK_F);
        filterMenu.addMenuListener(
                new MenuListener()
                {
                    public void menuCanceled(MenuEvent e)
                    {
                    }

                    public void menuSelected(MenuEvent e)
                    {
                        JMenu menu = (JMenu) e.getSource();
                        populateFilterMenu(menu);
                    }

                    public void menuDeselected(MenuEvent e)
                    {
                    }
                }
        );
        menuBar.add(filterMenu);
    }

    /**
     * Fills the filter menu with a create entry and a manager entry, followed by one edit entry
     * per stored filter.
     */
    private void populateFilterMenu(JMenu menu)
    {
        menu.removeAll();
        Action action = new DefineFilterAction();
        JMenuItem createFilter = new JMenuItem(action);
        createFilter.setIcon((ImageIcon) action.getValue("TINY_ICON"));
        menu.add(createFilter);

        // the manager entry shows the same icon as the create entry
        ShowFilterManager manager = new ShowFilterManager();
        JMenuItem manageFilters = new JMenuItem(manager);
        manageFilters.setIcon((ImageIcon) action.getValue("TINY_ICON"));
        menu.add(manageFilters);

        FilterResultSet rs = Application.GetStorage().getFilterSet();
        ArrayList ids = FilterComboBinder.getFilterIds(rs);
        // When no id list comes back, only the two fixed entries are shown.
        if (ids == null)
        {
            return;
        }

        // The separator is added only when at least one filter id exists. An id whose filter
        // cannot be found is skipped without an item.
        if (ids.size() > 0)
        {
            menu.addSeparator();
        }
        Integer id;
        for (Iterator i = ids.iterator(); i.hasNext();)
        {
            id = (Integer) i.next();
            Filter filter = rs.GetFilter(id);
            if (filter == null)
            {
                continue;
            }
            EditFilterAction editAction = new EditFilterAction(filter);
            menu.add(new JMenuItem(editAction));
        }

    }


    private void addTriggerMenu(JMenuBar menuBar)
    {
        JMenu triggerMenu = new JMenu(Messages.get(resourceBundle, "edit.triggers"));
        triggerMenu.setMnemonic(KeyEvent.VK_T);
        triggerMenu.addMenuListener(
                new MenuListener()
                {
                    public void menuCanceled(MenuEvent e)
                    {
                    }

                    public void menuSelected(MenuEvent e)
                    {
                        JMenu menu = (JMenu) e.getSource();
                        populateTriggerMenu(menu);
                    }

                    public void menuDeselected(MenuEvent e)
                    {
                    }
                }
        );
        menuBar.add(triggerMenu);
    }

    /**
     * Fills the trigger menu with new and manager entries, an Execute submenu, and one entry per
     * trigger template of the current project.
     */
    private void populateTriggerMenu(JMenu menu)
    {
        menu.removeAll();
        Action action = new NewTriggerAction();
        JMenuItem newTrigger = new JMenuItem(action);
        newTrigger.setIcon(GetImageIcon("com/evdevel/awebrank/ui/new-trigers.png"));
        menu.add(newTrigger);

        action = new ShowTriggerManager();
        JMenuItem manageTriggers = new JMenuItem(action);
        manageTriggers.setIcon(GetImageIcon("com/evdevel/awebrank/ui/manager-trigers.png"));
        menu.add(manageTriggers);

        JMenu executeMenu = new JMenu(Messages.get(resourceBundle, "menuitem.execute"));
        executeMenu.setIcon(transparentIcon);
        menu.add(executeMenu);
        applyMenuMargin(executeMenu);
        // The Execute submenu builds its items when it is opened, one preview action per trigger
        // template, so it follows the current template list.
        executeMenu.addMenuListener(new MenuListener()
        {
            public void menuCanceled(MenuEvent e)
            {
            }

            public void menuSelected(MenuEvent e)
            {
                executeMenu.removeAll();
                ArrayList templates = ((Project) project).GetTriggerUITemplates();
                for (int i = 0; i < templates.size(); i++)
                {
                    Action manualExecute = new ReportsPreviewAction((ReportUITemplate) templates.get(i), -1, true);
                    JMenuItem mi = new JMenuItem(manualExecute);
                    executeMenu.add(mi);
                }
            }

            public void menuDeselected(MenuEvent e)
            {
            }
        });

        // The separator is added only if the project has at least one trigger template.
        ArrayList templates = ((Project) project).GetTriggerUITemplates();
        if (templates.size() > 0)
        {
            menu.addSeparator();
        }


        for (int i = 0; i < templates.size(); i++)
        {
            action = new ReportsAction((ReportUITemplate) templates.get(i), 1);
            menu.add(new JMenuItem(action));
        }
    }

    /**
     * Like the report menu, this menu is rebuilt from storage every time it is selected.
     */
    private void addCustomReportMenu(JMenuBar menuBar)
    {
        JMenu reportsMenu = new JMenu(Messages.get(resourceBundle, "rep.custom.menu"));
        reportsMenu.setMnemonic(KeyEvent.VK_E);
        reportsMenu.addMenuListener(
                new MenuListener()
                {
                    public void menuCanceled(MenuEvent e)
                    {
                    }

                    public void menuSelected(MenuEvent e)
                    {
                        JMenu menu = (JMenu) e.getSource();
                        populateCustomReportMenu(menu);
                    }

                    public void menuDeselected(MenuEvent e)
                    {
                    }
                }
        );
        menuBar.add(reportsMenu);
    }

    private void addReportMenu(JMenuBar menuBar)
    {
        JMenu reportsMenu = new JMenu(Messages.get(resourceBundle, "rep.menu"));
        reportsMenu.setMnemonic(KeyEvent.VK_R);
        reportsMenu.addMenuListener(
                new MenuListener()
                {
                    public void menuCanceled(MenuEvent e)
                    {
                    }

                    public void menuSelected(MenuEvent e)
                    {
                        JMenu menu = (JMenu) e.getSource();
                        populateReportsMenu(menu);
                    }

                    public void menuDeselected(MenuEvent e)
                    {
                    }
                }
        );
        menuBar.add(reportsMenu);
    }

    /**
     * Fills the custom report menu with a new-report entry, the report manager entry and the
     * stored templates for the current project's id.
     */
    private void populateCustomReportMenu(JMenu menu)
    {
        menu.removeAll();
        Action action = new NewReportsAction();
        JMenuItem customReport = new JMenuItem(action);
        customReport.setIcon((ImageIcon) action.getValue("TINY_ICON"));
        menu.add(customReport);
        // The manager action is created once, on the first opening, and the same instance is
        // reused on every rebuild.
        if (reportManagerAction == null)
        {
            reportManagerAction = new ShowReportManager();
        }
        JMenuItem manageCustomReport = new JMenuItem(reportManagerAction);
        manageCustomReport.setIcon((ImageIcon) reportManagerAction.getValue("TINY_ICON"));
        menu.add(manageCustomReport);

        ArrayList templates = AbstractApplication.GetApplicationStorage().getTemplatesForProject(((Project) project).GetID());

        // The separator is added only when the project has at least one custom template.
        if (templates.size() > 0)
        {
            menu.addSeparator();
        }


        for (int i = 0; i < templates.size(); i++)
        {
            action = new ReportsAction((ReportUITemplate) templates.get(i));
            menu.add(new JMenuItem(action));
        }
    }

    /**
     * Action behind each layout menu item. It changes the layout only when the name differs from
     * the current one, or when no layout has been applied yet.
     */
    class ChangeLayoutAction extends AbstractAction
    {
        private LayoutItem mLayout;

        public ChangeLayoutAction(LayoutItem layout)
        {
            mLayout = layout;
            putValue(Action.NAME, mLayout.getName());
        }

        public void actionPerformed(ActionEvent e)
        {
            if (layout != null)
            {
                if (!mLayout.getName().equals(layout.getName()))
                {
                    changeLayout(mLayout);
                }
            }
            else
            {
                changeLayout(mLayout);
            }
        }
    }

    /**
     * Applies highlighting on mouse hover. Entering an enabled button calls setButtonHighlight
     * with false; leaving any button calls it with true, even a disabled one.
     */
    class ButtonHoverListener extends MouseAdapter
    {
        @Override
        public void mouseEntered(MouseEvent e)
        {
            JButton b = (JButton) e.getComponent();
            if (b.isEnabled())
            {
                setButtonHighlight(b, false);
            }
        }

        @Override
        public void mouseExited(MouseEvent e)
        {
            JButton b = (JButton) e.getComponent();
            setButtonHighlight(b, true);
        }
    }

    /**
     * Background task that waits one second and then calls filterComboItems, unless cancel was
     * called during the wait.
     */
    class DelayedRefreshTask extends BackgroundTask
    {
        boolean cancelled = false;

        public void cancel()
        {
            cancelled = true;
        }

        public DelayedRefreshTask()
        {
        }

        @Override
        public void run()
        {
            try
            {
                // An interruption cuts the wait short, but the cancelled check still decides
                // whether the refresh runs.
                Thread.sleep(1000);
            }
            catch (InterruptedException e1)
            {
            }
            if (cancelled)
            {
                return;
            }
            UserInterface.this.filterComboItems();
        }
    }
}
