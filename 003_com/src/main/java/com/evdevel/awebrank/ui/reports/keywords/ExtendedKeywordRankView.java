/*
 * Builds a keyword rank report view: a date-range header, a results table and a filter bar with a
 * saved-filter combo, a text filter pane, a keyword category drop-down and buttons to clear
 * filters and choose columns. The constructor links the date panel and output panel, and registers
 * the date panel to hear changes from the tree selection panel. The filter bar is built once,
 * lazily; canClose, onFocusChanged, onDeactivate and save all use its widgets, so getFooterPanel
 * or getToolbarPanel must run before them. onDeactivate reads filter and column choices from
 * project storage and save writes them back. getTable, setTable and restoreState turn the filter
 * state into a Hashtable of strings and back, and setTable holds that state until the output panel
 * is completed.
 */
package com.evdevel.awebrank.ui.reports.keywords;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.filters.FilterRegistry;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.FilterCombo;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.ColumnSpec;
import com.evdevel.awebrank.ui.KeywordCategoryFilter;
import com.evdevel.awebrank.ui.reports.AWRUIOutputViewManager;
import com.evdevel.awebrank.ui.reports.DateRangePanel;
import com.evdevel.awebrank.ui.reports.inputpanels.TreeSelectionInputPanel;
import com.evdevel.event.ReportInputChangedEvent;
import com.evdevel.event.ReportInputChangedListener;
import com.evdevel.project.ProjectBase;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.AbstractDatePanel;
import com.evdevel.ui.AbstractViewPanel;
import com.evdevel.ui.CompletableOutputPanel;
import com.evdevel.ui.SelectColumns;
import com.evdevel.ui.AbstractTreeEntry;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.WrapLayout;
import com.evdevel.ui.util.ResourceIcons;
import com.evdevel.util.AbstractClearFiltersButton;
import com.evdevel.util.ExtendedFilterPane;
import com.evdevel.util.OsDetector;
import com.evdevel.util.LocalizedStrings;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ExtendedKeywordRankView extends AbstractViewPanel implements ReportInputChangedListener {
    /**
     * Keys of the Hashtable built by getTable and read by restoreState; every value stored under
     * them is a String, so numbers and booleans are parsed back on restore.
     */
    public static final String DISPLAY_FILTER_INDEX_KEY = "display filter index";
    public static final String FILTERS_ENABLED_KEY = "filters enabled";
    public static final String FILTER_COMPONENT_TEXT_KEY = "filter component text";
    public static final String FILTER_COMPONENT_CRITERIA_KEY = "filter component criteria";
    public static final String FILTER_COMPONENT_SUBCRITERIA_KEY = "filter component subcriteria";
    public static final String CATEGORY_FILTER_ID_KEY = "category filter id";

    /**
     * Filter state given to setTable while the output panel was not completed; applyPendingState
     * applies it once and then sets it back to null.
     */
    private Hashtable pendingState;

    /**
     * The selected subset of columns, ordered by ColumnSpec.toSortedArray; getDefaultColumnWidths
     * reads its widths from this subset.
     */
    private ColumnSpec[] visibleColumns;
    /**
     * One entry per KeywordRankReport.FIRST_COLUMNS item, or null until loadColumns runs; save
     * checks for null before writing column preferences.
     */
    private ColumnSpec[] columns;
    private ResourceBundle bundle;

    private KeywordRankReport report;

    private UIOutputViewManager outputViewManager;

    private TreeSelectionInputPanel inputPanel;
    private ExtendedKeywordRankOutputPanel outputPanel;
    private DateRangePanel reportInputPanel;

    private JPanel filterPanel;
    private JLabel filterLabel;
    private FilterCombo filterCombo;
    private ExtendedFilterPane filterPane;
    /**
     * Filter text and filter id as read from storage in onDeactivate; save compares the current
     * values with these and writes only those that changed.
     */
    private String filterText;
    private int selectedFilterId;
    private KeywordCategoryFilter categoryPanel;
    private JPanel categoryRowPanel;

    private JButton selectColumnsButton;
    private AbstractClearFiltersButton clearFiltersButton;
    private JPanel reportPanel;

    /**
     * Storage keys; COLUMNS_KEY is a prefix joined to each column's key, giving one preference per
     * column.
     */
    public static final String COLUMNS_KEY = "ExtendedKeywordRankColumns";
    public static final int DEFAULT_INDEX = 0;
    public static final String FILTER_KEY = "ExtendedKeywordRankFilter";
    public static final String FILTER_CRITERIA_KEY = "ExtendedKeywordRank.Filter.Criteria";
    public static final String SUB_FILTER_CRITERIA_KEY = "SubExtendedKeywordRank.Filter.Criteria";
    public static final String FILTER_CONTENT_KEY = "ExtendedKeywordRank.Filter.Content";

    /**
     * dataModel must be a KeywordRankReport, because of the cast below. The date panel is created
     * before the output panel because the output panel takes it as an argument.
     */
    public ExtendedKeywordRankView(AbstractSettingsPanel dataModel, TreeSelectionInputPanel inputPanel2, UIOutputViewManager outputViewManager2) {
        super(dataModel);
        bundle = Application.getResourceBundle();
        report = (KeywordRankReport) dataModel;
        outputViewManager = outputViewManager2;
        inputPanel = inputPanel2;
        reportInputPanel = new DateRangePanel(dataModel, inputPanel, this, 2);
        outputPanel = new ExtendedKeywordRankOutputPanel(dataModel, reportInputPanel, this);
        inputPanel2.addInputListener(reportInputPanel);
    }

    @Override
    public JPanel getHeaderPanel() {
        // Takes the date panel's component once and caches it, so the header and body calls return
        // the same panel.
        if (reportPanel == null) {
            reportPanel = reportInputPanel.getPanel();
        }
        return reportPanel;
    }

    @Override
    public JPanel getFooterPanel() {
        if (filterPanel != null) {
            return filterPanel;
        }
        filterPanel = new JPanel(new WrapLayout(0, 5, 2));
        filterPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 2, 0));
        filterLabel = new JLabel(LocalizedStrings.getString(bundle, "current.filter"));
        filterPanel.add(filterLabel);
        filterCombo = new FilterCombo();
        FilterRegistry.registerCombo(filterCombo);
        filterPanel.add(filterCombo);
        filterCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                // When the application or this view is inactive, the change only requests a
                // refresh and no filtering runs now.
                if (!getApplication().isActive() || !isActive()) {
                    requestRefresh();
                    return;
                }
                // A null selection is treated as filter id 0.
                int i = 0;
                Integer filterId = (Integer) filterCombo.getSelectedItem();
                if (filterId != null) {
                    i = filterId.intValue();
                }
                // -2 is the entry that opens the dialog for defining a new filter
                if (i == -2) {
                    // DefineFilter returns the id to select after the define-filter dialog closes.
                    i = filterCombo.DefineFilter();
                }
                // If the id is already the selected one, the table is not filtered again.
                if (i == filterCombo.GetSelectedFilterID()) {
                    return;
                }
                // Selects the filter, then filters the rank data, rebuilds the table model and
                // marks the output completed, the same steps FilterComponent.FilterData takes.
                filterCombo.SetSelectedFilter(i);
                outputPanel.filterRankData(null);
                outputPanel.refreshTableModel();
                outputPanel.markCompleted();
            }
        });
        filterPane = new FilterComponent(bundle);
        filterPane.AddCriteria(bundle.getString("url.title"), null, UserInterface.logoIcon);
        filterPane.AddCriteria(bundle.getString("query.title"), null, UserInterface.keywordIcon);
        filterPane.AddCriteria(bundle.getString("keyword.category"), null, UserInterface.keywordIcon);
        filterPanel.add(filterPane);

        // The category row puts the label in grid cell 0 and the drop-down in cell 1. Weight 1 on
        // the drop-down gives it the row's spare width.
        categoryRowPanel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(0, 2, 0, 0);
        constraints.gridx = 0;
        constraints.gridy = 0;
        JLabel label = new JLabel(LocalizedStrings.getString(bundle, "kw.categ.sel"));
        categoryRowPanel.add(label, constraints);

        categoryPanel = new KeywordCategoryFilter((Project) getApplication().getProject());
        // A category change does not filter inline; it queues outputPanel as an application
        // action. It does nothing when there is no application, and only requests a refresh while
        // inactive.
        categoryPanel.getDropDown().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                if (getApplication() == null) {
                    return;
                }
                if (!getApplication().isActive() || !isActive()) {
                    requestRefresh();
                    return;
                }
                getApplication().addAction(outputPanel);
            }
        });
        constraints.gridx++;
        constraints.weightx = 1;
        categoryRowPanel.add(categoryPanel.getDropDown(), constraints);
        filterPanel.add(categoryRowPanel);
        // Fills the drop-down only after it has been added to the row.
        categoryPanel.reloadItems();

        selectColumnsButton = new JButton(ResourceIcons.iconSelectColumns);
        selectColumnsButton.setFocusable(false);
        selectColumnsButton.setToolTipText(LocalizedStrings.getString(bundle, "currentrank.selectcolumns.title"));
        // Only on Windows is the button fixed at 24 by 22 pixels, set as minimum, maximum,
        // preferred and current size.
        if (OsDetector.isWindows()) {
            selectColumnsButton.setMinimumSize(new Dimension(24, 22));
            selectColumnsButton.setMaximumSize(new Dimension(24, 22));
            selectColumnsButton.setPreferredSize(new Dimension(24, 22));
            selectColumnsButton.setSize(new Dimension(24, 22));
        }
        selectColumnsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                selectColumns();
            }
        });
        // Clearing selects filter id 0, empties the text filter, selects category index 0, then
        // re-attaches the output panel to the report.
        clearFiltersButton = new AbstractClearFiltersButton(bundle) {
            @Override
            public void ClearFilters() {
                filterCombo.SetSelectedFilter(0);
                filterPane.SetFilterText("");
                categoryPanel.selectCategory(0);
                outputPanel.attachToReport();
            }
        };
        filterPanel.add(clearFiltersButton);
        filterPanel.add(selectColumnsButton);
        // The filter controls start visible only when the report is in multi-date mode.
        onFocusChanged(report.isMultiDateMode());
        return filterPanel;
    }

    /**
     * True only when the label, combo, filter pane, select-columns button and category row are all
     * visible, as after onFocusChanged(true). The footer must already be built.
     */
    @Override
    public boolean canClose() {
        return filterLabel.isVisible() && filterCombo.isVisible() &&
                filterPane.isVisible() && selectColumnsButton.isVisible() && categoryRowPanel.isVisible();
    }

    /**
     * Shows or hides all six filter bar controls together; updateUI then re-lays the panel after
     * the visibility change.
     */
    @Override
    public void onFocusChanged(boolean hasFocus) {
        filterLabel.setVisible(hasFocus);
        filterCombo.setVisible(hasFocus);
        filterPane.setVisible(hasFocus);
        selectColumnsButton.setVisible(hasFocus);
        categoryRowPanel.setVisible(hasFocus);
        clearFiltersButton.setVisible(hasFocus);
        filterPanel.updateUI();
    }

    /**
     * Start and end days come from the date panel's selected and compare dates, as Julian day
     * numbers.
     */
    public int getStartDayJulian() {
        return reportInputPanel.getSelectedDate().getJulianDay().GetJulianDay();
    }
    public int getEndDayJulian() {
        return reportInputPanel.getCompareDate().getJulianDay().GetJulianDay();
    }
    /**
     * The date range panel (shown beside the output), with the report's date range help.
     */
    @Override
    public JPanel getBodyPanel() {
        // Makes sure reportPanel is cached before the date range help is attached to it.
        if (reportPanel == null)
            getHeaderPanel();

        report.setDateRangeHelp(reportPanel);
        return reportPanel;
    }
    @Override
    public JComponent getTitleComponent() {
        return outputPanel.buildPanel();
    }
    @Override
    public AbstractDatePanel getPageModel() {
        return reportInputPanel;
    }
    /**
     * The filter bar (built once by getFooterPanel), with the report's filter help.
     */
    @Override
    public JPanel getToolbarPanel() {
        // Reuses the filter bar built by getFooterPanel and attaches the report's filter help to
        // the filter pane.
        if (filterPanel == null) {
            filterPanel = getFooterPanel();
        }
        report.setFilterHelp(filterPane);
        return filterPanel;
    }
    @Override
    public String getName() { return "com/evdevel/ui/images/tree.png"; }
    @Override
    public UIOutputViewManager getOutputViewManager() {
        return outputViewManager;
    }
    @Override
    public JComponent getMenuComponent() {
        JPanel panel = outputPanel.getPanel();
        report.setOutputHelp(panel);
        return panel;
    }
    @Override
    public String getHelpTopic() { return ReportUtils.categoryData; }
    @Override
    public CompletableOutputPanel getActionBar() {
        return outputPanel;
    }

    @Override
    public void onDeactivate() {
        // Restores the view from project storage. Columns load first, then the saved filter id
        // (default 0), then the two criteria indices, the view manager's filter state under the
        // application's title key, and the filter text. The table is reset last.
        ProjectStorage storage = ((Project) report.getProject()).GetStorage();
        loadColumns(storage);
        filterCombo.SetSelectedFilter(storage.getIntPreference(FILTER_KEY, DEFAULT_INDEX));
        selectedFilterId = filterCombo.GetSelectedFilterID();
        int filterCriteria = storage.getIntPreference(FILTER_CRITERIA_KEY, 0);
        // A negative stored criteria index is clamped to 0; a stored -1 becomes 0.
        int filter = filterCriteria < 0 ? 0 : filterCriteria;
        filterCriteria = storage.getIntPreference(SUB_FILTER_CRITERIA_KEY, 0);
        int subfilter = filterCriteria < 0 ? 0 : filterCriteria;
        ((AWRUIOutputViewManager) outputViewManager).loadFilterState(report.getProject().GetProjectStorage(), getApplication().getTitleKey());
        // Puts the selected id (an Integer, as the combo listener expects) into the combo's
        // displayed item as well.
        filterCombo.setSelectedItem(filterCombo.GetSelectedFilterID());
        filterPane.SetSelectedIndex(filter, subfilter);
        filterText = storage.getPreference(FILTER_CONTENT_KEY, "");
        filterPane.SetFilterText(filterText);
        outputPanel.resetTable();
    }

    @Override
    public void save() {
        // The sort column is saved first. The filter id and text are written only when they differ
        // from what onDeactivate loaded; the criteria and subcriteria are always written.
        outputPanel.saveSortColumn();

        ProjectBase projectStorage = report.getProject().GetProjectStorage();
        if (filterCombo.GetSelectedFilterID() != selectedFilterId) {
            projectStorage.setIntPreference(FILTER_KEY, filterCombo.GetSelectedFilterID());
        }
        if (!filterPane.GetFilterText().equals(filterText)) {
            projectStorage.savePreference(FILTER_CONTENT_KEY, filterPane.GetFilterText());
        }
        projectStorage.setIntPreference(FILTER_CRITERIA_KEY, filterPane.GetSelectedCriteria());
        projectStorage.setIntPreference(SUB_FILTER_CRITERIA_KEY, filterPane.GetSelectedSubCriteria());
        ((AWRUIOutputViewManager) outputViewManager).saveFilterState(report.getProject().GetProjectStorage(), getApplication().getTitleKey());
        if (columns != null) {
            // Each column gets its child index when selected and -1 when not; loadColumns reads -1
            // as hidden.
            for (ColumnSpec column : columns) {
                String columnName = column.getText();
                projectStorage.setIntPreference(COLUMNS_KEY + columnName, column.isSelected() ? column.getChildIndex() : -1);
            }
        }
    }

    @Override
    public void refresh() {
        ((Project) getApplication().getProject()).SetUIReportOutputView(getApplication(), outputViewManager);
    }

    public void reportInputChanged(ReportInputChangedEvent reportInputChangedEvent) {
    }

    /**
     * The view is ready once the date panel reports completed.
     */
    public boolean isReady() {
        return reportInputPanel.isCompleted();
    }

    public void refreshOnShow() {
        ((Project) getApplication().getProject()).SetUIReportOutputView(getApplication(), outputViewManager);
        // Does the same as refresh, and also queues the date panel as an application action.
        getApplication().addAction(reportInputPanel);
    }

    @Override
    public int[] getDefaultColumnWidths() {
        return ColumnSpec.getWidths(visibleColumns);
    }

    @Override
    public void onActivate() {
        // Queues the date panel only when the project reports that the compare and selected dates
        // differ.
        boolean datesAreDifferent = ((Project) getApplication().getProject()).DatesAreDifferent(reportInputPanel.getCompareDate().getJulianDay().GetJulianDay(), reportInputPanel.getSelectedDate().getJulianDay().GetJulianDay());
        if (datesAreDifferent) {
            getApplication().addAction(reportInputPanel);
        }
    }

    public FilterCombo getFilterCombo() {
        return filterCombo;
    }

    public int getSelectedFilterId() {
        return filterCombo.GetSelectedFilterID();
    }

    public ExtendedFilterPane getFilterPane() {
        return filterPane;
    }

    public int getSelectedCriteria() {
        return filterPane.GetSelectedCriteria();
    }

    public Filter getSelectedFilter() {
        return filterCombo.GetSelectedFilter();
    }

    /**
     * A compare date whose Julian day is -1 means there is no end date.
     */
    public boolean hasEndDate() {
        return reportInputPanel.getCompareDate().getJulianDay().GetJulianDay() != -1;
    }

    public QueryCategory getSelectedCategory() {
        return categoryPanel.getSelectedCategory();
    }

    public ColumnSpec[] getVisibleColumns() {
        return visibleColumns;
    }

    /**
     * Builds one ColumnSpec per FIRST_COLUMNS item from the stored preference. With nothing
     * stored, an item's default is its column index, so it is shown; items 9, 10 and 11 default to
     * -1, so they are hidden. For example, item 10 with no preference gives col -1 and selected
     * false.
     */
    public void loadColumns(ProjectStorage storage) {
        ColumnSpec[] columns_ = new ColumnSpec[KeywordRankReport.FIRST_COLUMNS.length];
        int numberOfSelectedCols = 0;
        for (int i = 0; i < columns_.length; i++) {
            int item = KeywordRankReport.FIRST_COLUMNS[i];
            String columnKey = KeywordRankReport.getColumnKey(item);
            String title = LocalizedStrings.getString(Application.getResourceBundle(), columnKey);
            int index = KeywordRankReport.indexOfColumn(item);
            // columns 9, 10 and 11 are hidden unless stored otherwise
            int defaultValue = item != 10 && item != 11 && item != 9 ? index : -1;
            int col = storage.getIntPreference(COLUMNS_KEY + columnKey, defaultValue);

            boolean selected = col != -1;
            boolean enabled = true;
            if (selected)
                numberOfSelectedCols++;
            // When the title/description setting is 0, items 10 and 11 are disabled and unselected
            // whatever value is stored.
            if (Application.GetTitleDescriptionColumnsInReports() == 0 && (item == 10 || item == 11)) {
                enabled = false;
                selected = false;
            }
            // col keeps the stored position, or -1 when hidden.
            columns_[i] = new ColumnSpec(title, index, col, selected, enabled, item, columnKey);
        }
        columns = columns_;

        // The visible list holds only the selected columns, put in order by toSortedArray.
        Vector visibleColumnsVec = new Vector();
        for (ColumnSpec col : columns) {
            if (col.isSelected()) {
                visibleColumnsVec.add(col);
            }
        }
        visibleColumns = ColumnSpec.toSortedArray(visibleColumnsVec);
    }

    /**
     * Opens the column dialog over the main frame. A null result leaves the columns unchanged.
     * Otherwise the returned entries replace the columns by index, the visible list is rebuilt and
     * the output panel lays out its columns again.
     */
    private void selectColumns() {
        SelectColumns rowdialog = new SelectColumns(AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(Application.getResourceBundle(), "currentrank.selectcolumns.title"), columns);
        AbstractTreeEntry[] selectedColumns = rowdialog.Show();
        if (selectedColumns == null)
            return;

        // Copies the dialog's entries back by position, over the full length of columns.
        for (int i = 0; i < columns.length; i++)
            columns[i] = (ColumnSpec) selectedColumns[i];

        applyColumns(columns);
        outputPanel.applyColumnLayout();
    }

    /**
     * Stores a copy of the given specs made with ColumnSpec.copyOf, then rebuilds visibleColumns
     * from the selected ones.
     */
    private void applyColumns(ColumnSpec[] cols) {
        columns = ColumnSpec.copyOf(cols);
        int selectedCount = 0;
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].isSelected())
                selectedCount++;
        }

        Vector visibleColumnsVec = new Vector();
        for (ColumnSpec col : columns) {
            if (col.isSelected()) {
                visibleColumnsVec.add(col);
            }
        }
        visibleColumns = ColumnSpec.toSortedArray(visibleColumnsVec);
    }

    /**
     * Text filter pane whose FilterData filters the rank data, rebuilds the table model and marks
     * the output completed, the same steps the combo listener takes.
     */
    class FilterComponent extends ExtendedFilterPane {

        public FilterComponent(ResourceBundle bundle) {
            super(bundle);
        }

        @Override
        public void FilterData() {
            outputPanel.filterRankData(null);
            outputPanel.refreshTableModel();
            outputPanel.markCompleted();
        }
    }

    /**
     * When the view manager reports a filter selected, the table holds the enabled flag, the
     * filter id, the text, the criteria, the subcriteria and the category id, which is -1 when no
     * category is selected. Otherwise it holds only the enabled flag, set to "false".
     */
    public Hashtable getTable() {
        Hashtable table = new Hashtable<>();
        if (((AWRUIOutputViewManager) outputViewManager).isFilterSelected()) {
            table.put(FILTERS_ENABLED_KEY, Boolean.toString(true));
            table.put(DISPLAY_FILTER_INDEX_KEY, Integer.toString(getFilterCombo().GetSelectedFilterID()));
            table.put(FILTER_COMPONENT_TEXT_KEY, getFilterPane().GetFilterText());
            table.put(FILTER_COMPONENT_CRITERIA_KEY, Integer.toString(getFilterPane().GetSelectedCriteria()));
            table.put(FILTER_COMPONENT_SUBCRITERIA_KEY, Integer.toString(getFilterPane().GetSelectedSubCriteria()));

            if (categoryPanel.getSelectedCategory() != null) {
                table.put(CATEGORY_FILTER_ID_KEY, Integer.toString(getSelectedCategory().GetID()));
            } else {
                table.put(CATEGORY_FILTER_ID_KEY, Integer.toString(-1));
            }
        } else {
            table.put(FILTERS_ENABLED_KEY, Boolean.toString(false));
        }
        return table;
    }

    /**
     * Applies state held back by setTable and clears it, so it is applied at most once; it does
     * nothing when no state is pending.
     */
    public void applyPendingState() {
        if (pendingState != null) {
            restoreState(pendingState);
            pendingState = null;
        }
    }

    /**
     * The view manager's filter state is synced first, then the widgets. A missing enabled entry
     * parses as false. When enabled, the four numeric entries must be present, since
     * Integer.parseInt throws NumberFormatException on null.
     */
    public void restoreState(Hashtable states) {
        AWRUIOutputViewManager manager = (AWRUIOutputViewManager) outputViewManager;
        if (Boolean.parseBoolean((String) states.get(FILTERS_ENABLED_KEY))) {
            manager.syncFilterState(true);
            getFilterCombo().SetSelectedFilter(Integer.parseInt((String) states.get(DISPLAY_FILTER_INDEX_KEY)));
            getFilterPane().SetFilterText((String) states.get(FILTER_COMPONENT_TEXT_KEY));
            getFilterPane().SetSelectedIndex(Integer.parseInt((String) states.get(FILTER_COMPONENT_CRITERIA_KEY)),
                    Integer.parseInt((String) states.get(FILTER_COMPONENT_SUBCRITERIA_KEY)));
            categoryPanel.selectCategory(Integer.parseInt((String) states.get(CATEGORY_FILTER_ID_KEY)));
        } else {
            manager.syncFilterState(false);
        }
    }

    /**
     * If the output panel is not yet completed, the state is kept for applyPendingState and
     * nothing changes now. Otherwise the state is restored, the rank data is filtered again and
     * the output panel re-attached to the report.
     */
    public void setTable(Hashtable states) {
        if (!outputPanel.isCompleted()) {
            pendingState = states;
            return;
        }
        restoreState(states);
        outputPanel.filterRankData(null);
        outputPanel.attachToReport();
    }
}
