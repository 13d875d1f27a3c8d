/*
 * Builds and runs the Swing panel for the visibility report. It has a date-range header, a table
 * output panel, and a footer holding a filter combo and a column-selection button. The constructor
 * wires the DateRangePanel and VisibilityTableOutputPanel to each other and to the tree input
 * panel. Column layout lives in the static columns array and the derived visibleColumns array;
 * onDeactivate rebuilds both from project storage, after a one-time import of older item
 * preferences, and save writes them back. The updatingFilter flag mutes the combo listener while
 * code sets the combo itself, and table settings can be held in a Hashtable and replayed once the
 * table has completed.
 */
package com.evdevel.awebrank.ui.reports.visibility;

import com.evdevel.GroupThread;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.ColumnSpec;
import com.evdevel.awebrank.ui.FilterCombo;
import com.evdevel.awebrank.ui.reports.AWRUIOutputViewManager;
import com.evdevel.awebrank.ui.reports.DateRangePanel;
import com.evdevel.awebrank.ui.reports.inputpanels.TreeSelectionInputPanel;
import com.evdevel.event.ReportInputChangedEvent;
import com.evdevel.event.ReportInputChangedListener;
import com.evdevel.ui.AbstractDatePanel;
import com.evdevel.ui.AbstractTreeEntry;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.AbstractViewPanel;
import com.evdevel.ui.CompletableOutputPanel;
import com.evdevel.ui.SelectColumns;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.WrapLayout;
import com.evdevel.ui.util.ResourceIcons;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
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
import javax.swing.SwingUtilities;

/**
 * Listens for report input changes, but reportInputChanged is empty; behaviour is driven by the
 * view-panel lifecycle callbacks (onActivate, onDeactivate, save, refreshOnShow).
 */
public class VisibilityReportPanel extends AbstractViewPanel implements ReportInputChangedListener {
    /**
     * While false, the filter combo listener returns at once, so setSelectedItem calls made by
     * this class do not re-apply the filter; it first becomes true at the end of getFooterPanel.
     */
    private boolean updatingFilter;
    public static final String tableFilterKey = "VisibilityTableFilter";
    public static final String itemsImportedKey = "VisiblityItemsImported";
    public static final String itemsKey = "VisiblityItems";
    public static final String itemsSelectedKey = "VisiblityItemsSelected";
    public static final String columnsKey = "VisibilityColumns";
    /**
     * Static, so the last applied filter is shared by every instance; the combo listener compares
     * the new selection with it to skip repeats.
     */
    private static int filterIndex;
    private FilterCombo filterCombo;
    private JPanel filterPanel;
    private JPanel headerPanel;
    private DateRangePanel dateRangePanel;
    private JPanel outputPanel;
    private VisibilityTableOutputPanel tableOutputPanel;
    private AWRUIOutputViewManager outputViewManager;

    private boolean rowsMode;
    private VisibilityReport host;
    private JButton selectColumnsButton;
    private TreeSelectionInputPanel inputPanel;

    private static final ResourceBundle bundle = Application.getResourceBundle();
        // the column order in the panel
    private static ColumnSpec[] columns;
        // the visible columns only
    private ColumnSpec[] visibleColumns;
    public static final String displayFilterIndexKey = "display filter index";
    public static final String filtersEnabledKey = "filters enabled";
    /**
     * Settings passed to setTable before the table panel completed; applyPendingSettings replays
     * them and then clears this field.
     */
    private Hashtable pendingSettings = null;

    /**
     * Panel shown only for the visibility report
     *
     * @param host the owning report
     */
    public VisibilityReportPanel(VisibilityReport host, UIOutputViewManager outputViewManager, boolean rowsMode, TreeSelectionInputPanel inputPanel) {
        super(host);
        this.rowsMode = rowsMode;
        this.host = host;
        this.inputPanel = inputPanel;

        // The cast throws ClassCastException unless the caller passes an AWRUIOutputViewManager.
        this.outputViewManager = (AWRUIOutputViewManager) outputViewManager;

        // The date panel is built first because the table panel's constructor takes it. It is then
        // pointed at this panel as its input panel and registered as a listener on the tree input
        // panel.
        dateRangePanel = new DateRangePanel(host, this.inputPanel, this, 4);
        tableOutputPanel = new VisibilityTableOutputPanel(host, dateRangePanel, this.rowsMode, this);
        dateRangePanel.setInputPanel(this);
        this.inputPanel.addInputListener(dateRangePanel);
    }

    /**
     * @return whether this is a visibility on rows or on columns
     */
    public boolean isRowsMode() {
        return rowsMode;
    }
    @Override
    public AbstractDatePanel getPageModel() {
        return dateRangePanel;
    }

    /**
     * @return julian day of the selected start date
     */
    public int getStartDay() {
        // The start day comes from the selected date, while getEndDay and hasStartDate read the
        // compare date.
        return dateRangePanel.getSelectedDate().getJulianDay().GetJulianDay();
    }

    /**
     * @return julian day of the selected end date
     */
    public int getEndDay() {
        return dateRangePanel.getCompareDate().getJulianDay().GetJulianDay();
    }

    public DateRangePanel getReportController() {
        return dateRangePanel;
    }

    /**
     * @see AbstractViewPanel#getHeaderPanel()
     */
    @Override
    public JPanel getHeaderPanel() {
        // Created once from the date panel; getBodyPanel hands back this same panel.
        if (headerPanel == null)
            headerPanel = dateRangePanel.getPanel();

        return headerPanel;
    }

    @Override
    public JPanel getBodyPanel() {
        if (headerPanel == null) {
            getHeaderPanel();
        }
        // getHeaderPanel is called first so headerPanel is non-null before help is bound to it.
        host.bindComparisonDateHelp(headerPanel);

        return headerPanel;
    }

    @Override
    public CompletableOutputPanel getActionBar() {
        return tableOutputPanel;
    }

    @Override
    public JComponent getTitleComponent() {
        // A new output panel is made on each call. On a GroupThread, adding the table is deferred
        // through invokeLater, so the empty panel is returned first and filled on the event
        // dispatch thread.
        outputPanel = new JPanel(new BorderLayout());
        if (Thread.currentThread() instanceof GroupThread) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    addTableToOutputPanel();
                }
            });
        } else {
            addTableToOutputPanel();
        }
        return outputPanel;
    }

    private void addTableToOutputPanel() {
        outputPanel.add(tableOutputPanel.getPanel(), BorderLayout.CENTER);
    }

    /**
     * @see AbstractViewPanel#getMenuComponent()
     */
    @Override
    public JComponent getMenuComponent() {
        // Relies on getTitleComponent having already created outputPanel; before that call the
        // field is null.
        host.bindOutputAndDescHelp(outputPanel);
        return outputPanel;
    }

    public boolean hasStartDate() {
        // A julian day of -1 on the compare date is taken to mean no start date is set.
        return dateRangePanel.getCompareDate().getJulianDay().GetJulianDay() != -1;
    }

    public FilterCombo getFilterCombo() {
        return filterCombo;
    }

    public void resetFilterSelection() {

        // Runs later on the event dispatch thread. It re-selects the stored filterIndex with the
        // listener muted, then reads the combo's actual selection back into filterIndex.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                updatingFilter = false;
                filterCombo.setSelectedItem(filterIndex);
                updatingFilter = true;
                filterIndex = ((Integer) filterCombo.getSelectedItem()).intValue();
            }
        });
    }

    public void reportInputChanged(ReportInputChangedEvent evt) {

    }

    @Override
    public void onFocusChanged(boolean isActive) {
        // The filter panel shows only while this view is active, and canClose reports that
        // visibility. Both need getFooterPanel to have built filterPanel.
        filterPanel.setVisible(isActive);
        filterPanel.repaint();
    }

    @Override
    public boolean canClose() {
        return filterPanel.isVisible();
    }

    @Override
    public JPanel getFooterPanel() {
        // Each call builds a fresh footer and a fresh filterCombo; getToolbarPanel calls it only
        // when filterPanel is still null.
        JPanel p = new JPanel(new WrapLayout(FlowLayout.LEFT, 5, 2));
        p.add(new JLabel(LocalizedStrings.format(bundle, "current.filter")));
        filterCombo = new FilterCombo(2, (byte) -1);
        p.add(filterCombo);

        selectColumnsButton = new JButton(ResourceIcons.iconSelectColumns);
        selectColumnsButton.setFocusable(false);
        selectColumnsButton.setToolTipText( LocalizedStrings.format(bundle, "select.items.visibility"));
        // On Windows the button is pinned to 24 by 22 pixels through every size setter.
        if (OsDetector.isWindows())
        {
            selectColumnsButton.setMinimumSize(new Dimension(24,22));
            selectColumnsButton.setMaximumSize(new Dimension(24,22));
            selectColumnsButton.setPreferredSize(new Dimension(24,22));
            selectColumnsButton.setSize(new Dimension(24,22));
        }

        p.add(selectColumnsButton);
        selectColumnsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            // Opens the column dialog on the static columns array; a null result means the dialog
            // was dismissed. Entries are copied back by position, so the dialog must return at
            // least columns.length ColumnSpec entries. visibleColumns is then rebuilt and the
            // table redrawn.
            AbstractTreeEntry[] returnValues = new SelectColumns(AbstractUserInterface.getMainWindow(),
                    LocalizedStrings.format(Application.getResourceBundle(), "currentrank.selectcolumns.title"),
                    columns).Show();
            if (returnValues == null)
                return;
            for (int i = 0; i < columns.length; i++) {
                columns[i] = (ColumnSpec) returnValues[i];
            }
            updateVisibleColumns(columns);
            tableOutputPanel.refreshTable();
            }
        });

        // The initial filter comes from the project preference under tableFilterKey, defaulting to
        // 0. It is selected before the listener is attached, so that selection is not handled.
        filterIndex = ((Project) getApplication().getProject()).GetStorage().getIntPreference(tableFilterKey, 0);
        filterCombo.setSelectedItem(filterIndex);
        ActionListener f = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A null selection counts as filter 0, and a selection equal to filterIndex
                // changes nothing. Otherwise the value is stored, the table is filtered and the
                // output view hides unselected items.
                if (!updatingFilter) return;
                int selectedFilter = 0;
                Integer selectedFilterInteger = (Integer) filterCombo.getSelectedItem();
                if (selectedFilterInteger != null) {
                    selectedFilter = selectedFilterInteger.intValue();
                }
                if (selectedFilter == filterIndex) {
                    return;
                }
                filterIndex = selectedFilter;
                tableOutputPanel.applyFilter();
                outputViewManager.hideUnselected();
            }
        };

        filterCombo.addActionListener(f);
        // Enabled only after the initial selection and the listener are in place.
        updatingFilter = true;
        p.setBorder(BorderFactory.createEmptyBorder(2, 0, 3, 0));
        filterPanel = p;
        return filterPanel;
    }

    /**
     * Stores a copy of the selections as the static columns array, then keeps only the selected
     * entries, sorted by ColumnSpec.toSortedArray, as visibleColumns. For example, five columns
     * with two selected give two visible columns.
     */
    private void updateVisibleColumns(ColumnSpec[] selections) {
        // copy the selections to the table columns themselves
        columns = ColumnSpec.copyOf(selections);

        int count = 0;
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].isSelected()) {
                count++;
            }
        }

        // now prune all unselected entries
        Vector v = new Vector();
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].isSelected()) {
                v.add(columns[i]);
            }
        }
        
        visibleColumns = ColumnSpec.toSortedArray(v);
    }
    public int getFilterIndex() {
        return filterIndex;
    }

    @Override
    public JPanel getToolbarPanel() {
        // Reuses the footer panel as the toolbar and builds it only on first use.
        if (filterPanel == null) {
            filterPanel = getFooterPanel();
        }
        host.bindFilterHelp(filterPanel);
        return filterPanel;
    }

    @Override
    public UIOutputViewManager getOutputViewManager() {
        return outputViewManager;
    }

    @Override
    public void refresh() {
        ((Project) getApplication().getProject()).SetUIReportOutputView(getApplication(), outputViewManager);
    }

    @Override
    public void onActivate() {
        // Queues the date panel as an application action when the project reports that the compare
        // and selected days differ; refreshOnShow queues it in the opposite case.
        if (((Project) getApplication().getProject()).DatesAreDifferent(dateRangePanel.getCompareDate().getJulianDay().GetJulianDay(), dateRangePanel.getSelectedDate().getJulianDay().GetJulianDay())) {
            getApplication().addAction(dateRangePanel);
        }
    }

    @Override
    public void onDeactivate() {
        // Reload order: table settings, the stored filter index, the output view's filter state
        // keyed by the title key, the one-time import of old item data, and finally the column
        // specs built from the resulting preferences.
        tableOutputPanel.readSettings();
        ProjectStorage storage = (ProjectStorage) getApplication().getProject().GetProjectStorage();
        filterIndex = storage.getIntPreference(tableFilterKey, 0);
        outputViewManager.loadFilterState(getApplication().getProject().GetProjectStorage(),
                getApplication().getTitleKey());
        // handle import of old data here
        loadVisibilityItems(storage);

        // One ColumnSpec is built per entry of columnOrder. Its stored position under columnsKey
        // plus the label key defaults to the width index, except column 19, which defaults to -1.
        // A position of -1 means unselected, so column 19 with nothing stored starts hidden.
        ColumnSpec[] loadedSelected = new ColumnSpec[VisibilityTableOutputPanel.columnOrder.length];
        for (int i = 0; i < loadedSelected.length; i++) {
            int index = VisibilityTableOutputPanel.columnOrder[i];
            String index18nKey = VisibilityTableOutputPanel.getColumnLabelKey(index);
            String localizedName = LocalizedStrings.format(Application.getResourceBundle(), index18nKey);
            int widthIndex = VisibilityTableOutputPanel.getColumnIndex(index);
            int position = storage.getIntPreference(columnsKey + index18nKey, index == 19 ? -1 : widthIndex);
            boolean isSelected = position != -1 ? true : false;
            boolean isEnabled = true;
            // Without an enterprise or server license, columns 18 to 21 are disabled and
            // unselected whatever position is stored.
            if(!LicenseManager.isEnterpriseOrServer())
            {
                if(index == 19 || index == 18 || index == 20 || index == 21)
                {
                    isEnabled = false;
                    isSelected = false;
                }
            }
            loadedSelected[i] = new ColumnSpec(localizedName, widthIndex, position, isSelected, isEnabled, index, index18nKey);
        }
        // Replaces the static array wholesale, so every instance sees the reloaded layout.
        columns = loadedSelected;

        // prune all unselected entries
        Vector v = new Vector();
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].isSelected()) {
                v.add(columns[i]);
            }
        }

        visibleColumns = ColumnSpec.toSortedArray(v);
    }

    /**
     * Converts older per-label preferences under itemsKey and itemsSelectedKey into columnsKey
     * positions. It runs once: itemsImportedKey is set on every path that finishes and is checked
     * first.
     */
    private void loadVisibilityItems(ProjectStorage storage) {
        // check for duplicates and corrupted data in the array
        boolean importDone = storage.getBooleanPreference(itemsImportedKey, false);
        if (importDone) {
            return;
        }
        int[] itemsImport = new int[VisibilityTableOutputPanel.labelKeys.length];
        boolean anyImport = false;
        boolean needsFixup = false;
        for (int i = 0; i < VisibilityTableOutputPanel.labelKeys.length; i++) {
            // Each old order value defaults to -1 when absent. A value that fails
            // ReportUtils.isUnusedIn against columnOrder and the entries read so far is reset to
            // -1 and marks the array for fixup.
            itemsImport[i] = storage.getIntPreference(itemsKey + VisibilityTableOutputPanel.labelKeys[i], -1);
            // check if this is set
            if (itemsImport[i] != -1) {
                anyImport = true;
            }
            // check that the array entry is "normal"
            if (!ReportUtils.isUnusedIn(VisibilityTableOutputPanel.columnOrder, itemsImport[i], i, itemsImport)) {
                itemsImport[i] = -1;
                needsFixup = true;
            }
        }

        // do nothing if there was no import data at all
        if (!anyImport) {
            // With no old order values at all, the import is only marked done and nothing else is
            // written.
            storage.setBooleanPreference(itemsImportedKey, true);
            return;
        }

        // fix any duplicates or corrupted entries that have been detected
        if (needsFixup) {
            // Refills the entries reset to -1 from columnOrder.
            ReportUtils.fillUnassigned(VisibilityTableOutputPanel.columnOrder, itemsImport);
        }

        // get the selection status and order of the columns
        boolean[] selectedImport = new boolean[VisibilityTableOutputPanel.labelKeys.length];
        for (int i = 0; i < selectedImport.length; i++) {
            // Default selection is true for every index except 18 and 19, which follow the
            // license. Stored selections then override the defaults, but 18 and 19 stay false
            // without an enterprise or server license.
            if( i == 18 || i == 19) {
                if(LicenseManager.isEnterpriseOrServer())
                    selectedImport[i] = true;
                else
                    selectedImport[i] = false;
            } else {
                selectedImport[i] = true;
            }
        }
        // see what the previous setting was for each column, a one pass thing
        for (int i = 0; i < VisibilityTableOutputPanel.labelKeys.length; i++) {
            if( i == 18 || i == 19) {
                if(LicenseManager.isEnterpriseOrServer())
                    selectedImport[i] = storage.getBooleanPreference(itemsSelectedKey + VisibilityTableOutputPanel.labelKeys[i], selectedImport[i]);
                else
                    selectedImport[i] = false;
            } else {
                selectedImport[i] = storage.getBooleanPreference(itemsSelectedKey + VisibilityTableOutputPanel.labelKeys[i], selectedImport[i]);
            }
        }

        // rebuild the selection and order of the columns
        int[] selOrder = ReportUtils.fillUnassigned(itemsImport, selectedImport);
        // add the new order
        for (int i = 0; i < selOrder.length; i++) {
            String labelKey = VisibilityTableOutputPanel.getColumnLabelKey(selOrder[i]);
            storage.setIntPreference(columnsKey + labelKey, i);
        }
        // add the unselected columns (anything not selected gets index -1)
        for (int j = 0; j < VisibilityTableOutputPanel.columnOrder.length; j++) {
            int thisValue = VisibilityTableOutputPanel.columnOrder[j];
            if (!ReportUtils.contains(selOrder, thisValue)) {
                String labelKey = VisibilityTableOutputPanel.getColumnLabelKey(thisValue);
                storage.setIntPreference(columnsKey + labelKey, -1);
            }
        }
        storage.setBooleanPreference(itemsImportedKey, true);
    }

    public ColumnSpec[] getVisibleColumns() {
        return visibleColumns;
    }

    @Override
    public void save() {
        // Saves table settings, the filter index and the output filter state, then one preference
        // per column under columnsKey plus the spec's text, holding its child index.
        tableOutputPanel.saveSettings();
        ProjectStorage storage = (ProjectStorage) getApplication().getProject().GetProjectStorage();
        storage.setIntPreference(tableFilterKey, filterIndex);
        outputViewManager.saveFilterState(getApplication().getProject().GetProjectStorage(),
                getApplication().getTitleKey());

        // columns stays null until onDeactivate or the column dialog has filled it.
        if (columns != null) // save the current visibility
        {
            for (ColumnSpec spec : columns) {
                String labelKey = spec.getText();
                storage.setIntPreference(columnsKey + labelKey, spec.getChildIndex());
            }
        }
    }

    @Override
    public String getName() {
        // Returns an image resource path that depends on rowsMode.
        if(rowsMode)
            return "com/evdevel/ui/images/overview1.png";
        return "com/evdevel/ui/images/overview2.png";
    }

    @Override
    public String getHelpTopic() {

        return rowsMode ? LocalizedStrings.format(bundle, "urls.on.rows") : LocalizedStrings.format(bundle, "urls.on.columns");

    }

    public void refreshOnShow() {
        // Restores the combo with the listener muted and refreshes the table, then re-binds the
        // project's output view. It queues the date panel when the project says the compare and
        // selected days are not different.
        restoreFilterSelection();
        ((Project) getApplication().getProject()).SetUIReportOutputView(getApplication(), outputViewManager);
        int start = dateRangePanel.getCompareDate().getJulianDay().GetJulianDay();
        int end = dateRangePanel.getSelectedDate().getJulianDay().GetJulianDay();

        if (!(((Project) getApplication().getProject()).DatesAreDifferent(start, end))) {
            getApplication().addAction(dateRangePanel);
        }
    }

    public boolean isReady() {
        // Ready once the date panel reports it has loaded.
        return dateRangePanel.isLoaded();
    }

    @Override
    public int[] getDefaultColumnWidths() {
        // Needs visibleColumns to be set, which happens in onDeactivate or after the column
        // dialog.
        return ColumnSpec.getWidths(visibleColumns);
    }

    public int getVisibleColumnCount() {
        // Returns 0 before any column layout has been loaded.
        if (visibleColumns != null) {
            return visibleColumns.length;
        } else {
            return 0;
        }
    }

    private void restoreFilterSelection() {
        // Muting the listener keeps this programmatic selection from re-applying the filter; the
        // table is refreshed directly afterwards.
        updatingFilter = false;
        filterCombo.setSelectedItem(filterIndex);
        updatingFilter = true;
        tableOutputPanel.refreshTable();
    }

    public Hashtable getTable() {
        // All values are stored as strings. The filter index is written only when a filter is
        // selected in the output view, and the local variable shadows the static field. The combo
        // must have a non-null selection here.
        Hashtable table = new Hashtable();
        if (outputViewManager.isFilterSelected()) {
            table.put(filtersEnabledKey, Boolean.toString(true));
            Integer filterIndex = (Integer) filterCombo.getSelectedItem();
            table.put(displayFilterIndexKey, Integer.toString(filterIndex.intValue()));
        } else {
            table.put(filtersEnabledKey, Boolean.toString(false));
        }

        return table;
    }

    public void applyPendingSettings() {
        // pendingSettings is still set while restoreSettings runs, which lets it apply the skipped
        // filter; it is cleared only afterwards.
        if (pendingSettings != null) {
            restoreSettings(pendingSettings);
            pendingSettings = null;
        }
    }

    public void restoreSettings(Hashtable setting) {
        AWRUIOutputViewManager layout = outputViewManager;
        // A missing or non-true flag parses as false. When it is true, the index string must be
        // present and numeric, or Integer.parseInt throws NumberFormatException.
        boolean syncFilterState = Boolean.parseBoolean((String) setting.get(filtersEnabledKey));
        if (syncFilterState) {
            layout.syncFilterState(Boolean.valueOf(true));
            int filterIndex = Integer.parseInt((String) setting.get(displayFilterIndexKey));
            filterCombo.setSelectedItem(filterIndex);
            this.filterIndex = filterIndex;
            // pendingSettings is non-null only when this call comes from applyPendingSettings.
            if (pendingSettings != null) // we skipped applyFilter when restoring settings before, so apply it now
            {
                tableOutputPanel.applyFilter();
            }
        } else {
            layout.syncFilterState(Boolean.valueOf(false));
        }
    }

    public void setTable(Hashtable setting) {
        // Capture the settings if the table is not ready, leave to apply later
        if (!tableOutputPanel.isCompleted()) {
            this.pendingSettings = setting;
            return;
        }
        // If the table is ready, restore the settings right away
        restoreSettings(setting);
        tableOutputPanel.registerListener();
    }
}
