/*
 * Builds a table view that compares several dates. The header holds a maximum-value range combo
 * and a date template selector. The footer holds a filter bar with a filter combo, a text filter
 * and a clear button. A subclass-made output panel shows the data. The date panel listens to the
 * tree input panel and refreshes the output panel when input changes. Selections are kept per view
 * in project storage, under keys made from getStorageKeyPrefix() plus fixed suffixes. They can
 * also be exported to, and applied from, a Hashtable of strings. Settings that arrive before the
 * view is ready wait in pendingSettings.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.dates.IdentifiedItem;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.filters.FilterRegistry;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.reports.AWRUIOutputViewManager;
import com.evdevel.awebrank.ui.reports.inputpanels.TreeSelectionInputPanel;
import com.evdevel.event.ReportInputChangedEvent;
import com.evdevel.event.ReportInputChangedListener;
import com.evdevel.ui.AbstractDatePanel;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.AbstractViewPanel;
import com.evdevel.ui.CompletableOutputPanel;
import com.evdevel.ui.RangeCombo;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.WrapLayout;
import com.evdevel.util.AbstractClearFiltersButton;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.SimpleFilterPane;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class MultipleDateView extends AbstractViewPanel implements ReportInputChangedListener {

    private MultipleSelectDatePanel dateTemplates;
    private RangeCombo rangeCombo;
    private MultipleDateOutputPanel outputPanel;
    private UIOutputViewManager viewManager;
    private TreeSelectionInputPanel inputPanel;
    private Project project;
    protected FilterCombo filterCombo;
    protected JLabel currentFilterLabel;
    protected FilterComponent filterComponent;
    protected JPanel filterBar;
    protected AbstractClearFiltersButton clearFiltersButton;

    /**
     * Storage key suffixes are appended to getStorageKeyPrefix(). For example, a prefix "X" stores
     * the range index under "X.RangeIndex".
     */
    public static final String RANGE_INDEX_SUFFIX = ".RangeIndex";
    private JPanel contentPanel;
    private static final String DATE_ID_SUFFIX = ".MultipleDateID";
    private static final String DATE_INDEX_SUFFIX = ".MultipleDateIndex";
    public static final String FILTER_SUFFIX = ".MultipleDateFilter";
    /**
     * Fallback range index. It selects entry 0, which is the localized "all" item.
     */
    public static final int DEFAULT_INDEX = 0;
    /**
     * Keys of the Hashtable exchanged by getTable() and setTable(); every value stored under them
     * is a String.
     */
    public static final String DISPLAY_FILTER_INDEX_KEY = "display filter index";
    public static final String FILTERS_ENABLED_KEY = "filters enabled";
    public static final String FILTER_TEXT_KEY = "filter component text";
    public static final String POSITION_INDEX_KEY = "position index";
    public static final String DATE_TEMPLATE_ID_KEY = "date template id";
    public static final String DATE_TEMPLATE_INDEX_KEY = "date template index";
    /**
     * Settings received through setTable() while isReady() is false; applied and cleared by
     * flushPendingSettings().
     */
    private Hashtable pendingSettings;

    /**
     * createOutputPanel is abstract and is called from this constructor. Subclass field
     * initializers have therefore not run yet when a subclass implementation executes.
     */
    public MultipleDateView(AbstractSettingsPanel settings, TreeSelectionInputPanel inputPanel, UIOutputViewManager outputViewManager,
        int maxVisibleDates) {
        super(settings);
        this.viewManager = outputViewManager;
        this.inputPanel = inputPanel;
        this.dateTemplates = new MultipleSelectDatePanel(settings, inputPanel, this);

        // The output panel is built from dateTemplates, so it must come after that panel exists.
        // It must also exist before it can be set as the date panel's refresh listener.
        this.outputPanel = createOutputPanel(settings, dateTemplates, this, maxVisibleDates);
        dateTemplates.setRefreshListener(outputPanel);
        this.inputPanel.addInputListener(dateTemplates);

        this.project = (Project)this.getApplication().getProject();


        // Combo layout: index 0 is the localized "all" entry, and indices 1 to 11 map to "10"
        // through "1000". For example, index 3 selects "30". The maximum row count of 12 lets
        // every entry show without scrolling.
        rangeCombo = new RangeCombo();
        ArrayList<String> availableRanges = new ArrayList<String>();
            availableRanges.add("10");
            availableRanges.add("20");
            availableRanges.add("30");
            availableRanges.add("40");
            availableRanges.add("50");
            availableRanges.add("100");
            availableRanges.add("200");
            availableRanges.add("300");
            availableRanges.add("400");
            availableRanges.add("500");
            availableRanges.add("1000");
            rangeCombo.setMaximumRowCount(availableRanges.size() + 1);
            rangeCombo.addItem(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "position.range.all"));
            
            for (int i = 0; i < availableRanges.size(); i++) {
                rangeCombo.addItem(availableRanges.get(i));    
            }
        // A selection change fires both a DESELECTED and a SELECTED event, so only SELECTED is
        // handled. Chart bounds are reset only once the output panel has completed.
        rangeCombo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    if (outputPanel.isCompleted()) {
                        outputPanel.resetChartBounds();
                    }
                }
            }
        });
    }

    public abstract boolean isRangeEnabled();

    public abstract DatabaseChangeInfo createModel(AbstractViewPanel abstractViewPanel);

    public abstract void applyModel(AbstractViewPanel abstractViewPanel, DatabaseChangeInfo databaseChangeInfo);

    /**
     * Called once, from the constructor, with the already-built date panel.
     */
    protected abstract MultipleDateOutputPanel createOutputPanel(
        AbstractSettingsPanel settings, 
        MultipleSelectDatePanel datePanel,
        MultipleDateView multipleDateView, 
        int maxVisibleDates);

    /**
     * The header and the body both return the same lazily built content panel.
     */
    @Override
    public JPanel getHeaderPanel() {
        return buildContentPanel();
    }

    /**
     * Builds the filter bar once and caches it in filterBar. The label, filter combo and clear
     * button are created only here, so onFocusChanged, canClose, getTable and the settings methods
     * need this to have run first. An existing filterComponent is reused.
     */
    @Override
    public JPanel getFooterPanel() {
        if (filterBar != null) {
            return filterBar;
        }

        JPanel barPanel = new JPanel(new WrapLayout(FlowLayout.LEFT, 5, 2));

        currentFilterLabel = new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "current.filter"));
        barPanel.add(currentFilterLabel);
        barPanel.add(buildFilterCombo());

        if (filterComponent == null) {
            filterComponent = new FilterComponent(AbstractApplication.getResourceBundle());
        }
        barPanel.add(filterComponent);

        // Clearing resets the combo to filter 0, empties the text filter and re-registers the
        // output panel so the data is shown again.
        this.clearFiltersButton = new AbstractClearFiltersButton(AbstractApplication.getResourceBundle()) {
            @Override
            public void ClearFilters() {
                MultipleDateView.this.filterCombo.SetSelectedFilter(0);
                MultipleDateView.this.filterComponent.SetFilterText("");
                MultipleDateView.this.outputPanel.registerPanel();
            }
        };
        barPanel.add(clearFiltersButton);

        this.filterBar = barPanel;
        return filterBar;
    }

    /**
     * Each call creates a new combo, registers it with FilterRegistry and replaces the filterCombo
     * field.
     */
    public FilterCombo buildFilterCombo() {

        filterCombo = new FilterCombo();
        FilterRegistry.registerCombo(filterCombo);
        
        filterCombo.addActionListener(new ActionListener() {
        
            public void actionPerformed(ActionEvent evt) {
                // The combo acts only while both the application and this view are active;
                // otherwise the view only asks for a refresh.
                if (getApplication().isActive() && isActive()) {
                    int filterId = 0;
                    // Items are Integer filter IDs. A null selection is treated as filter 0.
                    Integer comboFilterId = (Integer)filterCombo.getSelectedItem();
                    if (comboFilterId != null) {
                        filterId = comboFilterId.intValue();
                    }
                    // -2 is the entry that lets the user define a new filter
                    if (filterId == -2) {
                        filterId = filterCombo.DefineFilter();
                    }
                    // This reads the ID recorded in the combo before SetSelectedFilter changes it.
                    // Only an ID of -1 there makes the table load all positions.
                    boolean loadAllPositions = false;
                    if (filterCombo.GetSelectedFilterID() == -1) {
                        loadAllPositions = true;
                    }

                    // When the chosen ID, including one just returned by DefineFilter, equals the
                    // recorded one, nothing reloads.
                    if (filterId == filterCombo.GetSelectedFilterID()) {
                        return;
                    }

                    filterCombo.SetSelectedFilter(filterId);
                    outputPanel.updateTableData(loadAllPositions);
                    outputPanel.markCompleted();
                } else {
                    requestRefresh();
                }
            }
        });
        return this.filterCombo;
    }

    
    public SimpleFilterPane getFilterPane() {
        return this.filterComponent;
    }

    /**
     * Returns true only when the label, the combo and the text filter are all visible, which
     * onFocusChanged(true) ensures.
     */
    @Override
    public boolean canClose() {
        return (this.currentFilterLabel.isVisible() && this.filterCombo.isVisible()) && this.filterComponent.isVisible();
    }

    /**
     * Shows or hides the filter controls with focus; updateUI then refreshes the bar's look.
     */
    @Override
    public void onFocusChanged(boolean focused) {
        this.currentFilterLabel.setVisible(focused);
        this.filterCombo.setVisible(focused);
        this.filterComponent.setVisible(focused);
        this.clearFiltersButton.setVisible(focused);
        this.filterBar.updateUI();
    }

    @Override
    public JComponent getTitleComponent() {
        return this.outputPanel.createPanel();
    }

    @Override
    public AbstractDatePanel getPageModel() {
        return this.dateTemplates;
    }

    @Override
    public JPanel getBodyPanel() {
        return buildContentPanel();
    }

    private JPanel buildContentPanel() {
        if (contentPanel != null)
            return contentPanel;

        JPanel dateTemplatesPanel = dateTemplates.getPanel();
            JPanel maxValuePanel = new JPanel(new BorderLayout());
                maxValuePanel.add(new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "maximum.value") + ":"), BorderLayout.WEST);
                maxValuePanel.add(rangeCombo, BorderLayout.EAST);
            JPanel filterPanel = new JPanel(new WrapLayout(FlowLayout.RIGHT, 5, 2));
                filterPanel.add(maxValuePanel);
                filterPanel.add(dateTemplatesPanel);
        contentPanel = filterPanel;
        return contentPanel;
    }

    @Override
    public JPanel getToolbarPanel() {
        if (filterBar == null) {
            getFooterPanel();
        }
        return filterBar;
    }

    
    /**
     * A value of 0 means "all"; see the combo layout set up in the constructor.
     */
    public int getRangeIndex() {
        return this.rangeCombo.getSelectedIndex();
    }

    /**
     * Returns the displayed text, for example "100", or the localized "all" string at index 0.
     */
    public String getRangeValue() {
        return (String)this.rangeCombo.getSelectedItem();
    }

    @Override
    public String getName() {
        return "com/evdevel/ui/images/table.png";
    }

    @Override
    public UIOutputViewManager getOutputViewManager() {
        return this.viewManager;
    }

    public FilterCombo getFilterCombo() {
        return this.filterCombo;
    }

    
    public boolean shouldShowChange() {
        return AbstractApplication.ShowChangeInMultipleDateView();
    }

    
    public Filter getSelectedFilter() {
        return this.filterCombo.GetSelectedFilter();
    }

    @Override
    public JComponent getMenuComponent() {
        return this.outputPanel.createPanel();
    }

    @Override
    public String getHelpTopic() {
        return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "multi.date.view");
    }

    @Override
    public CompletableOutputPanel getActionBar() {
        return this.outputPanel;
    }

    /**
     * Reads the stored selections, with defaults of range 0, date ID -2, date index 0 and filter
     * 0. The date choice is handed to the date panel as a pending selection, not selected
     * directly.
     */
    @Override
    public void onDeactivate() {
        int rangeIndex = this.project.GetStorage().getIntPreference(getStorageKeyPrefix() + RANGE_INDEX_SUFFIX, DEFAULT_INDEX);
        this.rangeCombo.setSelectedIndex(rangeIndex);
        int dateId = this.project.GetStorage().getIntPreference(getStorageKeyPrefix() + DATE_ID_SUFFIX, -2);
        int dateIndex = this.project.GetStorage().getIntPreference(getStorageKeyPrefix() + DATE_INDEX_SUFFIX, 0);
        this.dateTemplates.setPendingSelection(dateId, dateIndex);
        int filterId = this.project.GetStorage().getIntPreference(getStorageKeyPrefix() + FILTER_SUFFIX, 0);
        this.filterCombo.SetSelectedFilter(filterId);
        this.outputPanel.restoreLayout();
    }

    protected abstract String getStorageKeyPrefix();

    @Override
    public void save() {
        // Nothing is written until the date panel is processed and the output panel is completed.
        if (!isReady()) {
            return;
        }
        this.project.GetStorage().setIntPreference(getStorageKeyPrefix() + RANGE_INDEX_SUFFIX, this.rangeCombo.getSelectedIndex());
        IdentifiedItem selectedDate = this.dateTemplates.getSelectedDate();
        // The date is stored as two values, its key and its instance ID, under separate suffixes.
        this.project.GetStorage().setIntPreference(getStorageKeyPrefix() + DATE_ID_SUFFIX, selectedDate.getKey());
        this.project.GetStorage().setIntPreference(getStorageKeyPrefix() + DATE_INDEX_SUFFIX, selectedDate.getInstanceId());
        this.project.GetStorage().setIntPreference(getStorageKeyPrefix() + FILTER_SUFFIX, this.filterCombo.GetSelectedFilterID());
        this.outputPanel.saveLayout();
    }

    
    /**
     * Registers this view's output manager with the project, as refresh() does, and also adds the
     * date panel as an application action.
     */
    public void refreshOnShow() {
        ((Project)getApplication().getProject()).SetUIReportOutputView(getApplication(), this.viewManager);
        getApplication().addAction(this.dateTemplates);
    }

    @Override
    public void refresh() {
        ((Project)getApplication().getProject()).SetUIReportOutputView(getApplication(), this.viewManager);
    }

    
    public void reportInputChanged(ReportInputChangedEvent e) {
    }

    
    
    /**
     * Ready means the date panel has been processed and the output panel has completed. setTable
     * and save depend on this.
     */
    public boolean isReady() {
        return (this.dateTemplates.isProcessed() && this.outputPanel.isCompleted());
    }

    public UIOutputViewManager getViewManager() {
        return this.viewManager;
    }

    
    /**
     * Produces string values only. For example, range index 2 with no filter gives "position
     * index"="2", the two date template entries and "filters enabled"="false". The filter ID and
     * text are added only when the view manager reports a filter as selected.
     */
    public Hashtable getTable() {
        Hashtable settings = new Hashtable();

        settings.put(POSITION_INDEX_KEY, Integer.toString(this.rangeCombo.getSelectedIndex()));

        settings.put(DATE_TEMPLATE_ID_KEY, Integer.toString(this.dateTemplates.getSelectedDate().getKey()));
        settings.put(DATE_TEMPLATE_INDEX_KEY, Integer.toString(this.dateTemplates.getSelectedDate().getInstanceId()));


        if (((AWRUIOutputViewManager)this.viewManager).isFilterSelected()) {
            settings.put(FILTERS_ENABLED_KEY, Boolean.toString(true));
            settings.put(DISPLAY_FILTER_INDEX_KEY, Integer.toString(this.filterCombo.GetSelectedFilterID()));
            settings.put(FILTER_TEXT_KEY, this.filterComponent.GetFilterText());
        } else {
            settings.put(FILTERS_ENABLED_KEY, Boolean.toString(false));
        }
        return settings;
    }

    /**
     * Applies and drops any settings held back by setTable. Unlike the immediate path in setTable,
     * it does not call registerPanel afterwards.
     */
    public void flushPendingSettings() {
        if (this.pendingSettings != null) {
            applySettingsNow(this.pendingSettings);
            this.pendingSettings = null;
        }
    }

    
    /**
     * Only the newest early settings are kept. A second early call replaces the first.
     */
    public void setTable(Hashtable settings) {
        // settings arriving before the view is ready are kept until flushPendingSettings()
        if (!isReady()) {
            this.pendingSettings = settings;
            return;
        }
        applySettingsNow(settings);
        this.outputPanel.registerPanel();
    }

    
    /**
     * Expects the String values that getTable produces. A missing numeric key passes null to
     * Integer.parseInt, which throws NumberFormatException. The date is selected first, then the
     * range. The filter state is synced before the filter ID and text are set.
     */
    public void applySettingsNow(Hashtable settings) {
        AWRUIOutputViewManager localViewManager = (AWRUIOutputViewManager)this.viewManager;

        int dateId = Integer.parseInt((String)settings.get(DATE_TEMPLATE_ID_KEY));
        int dateIndex = Integer.parseInt((String)settings.get(DATE_TEMPLATE_INDEX_KEY));
        this.dateTemplates.selectDate(dateId, dateIndex);

        this.rangeCombo.setSelectedIndex(Integer.parseInt((String)settings.get(POSITION_INDEX_KEY)));

        if (Boolean.parseBoolean((String)settings.get(FILTERS_ENABLED_KEY))) {
            localViewManager.syncFilterState(Boolean.valueOf(true));
            this.filterCombo.SetSelectedFilter(Integer.parseInt((String)settings.get(DISPLAY_FILTER_INDEX_KEY)));
            this.filterComponent.SetFilterText((String)settings.get(FILTER_TEXT_KEY));
        } else {
            localViewManager.syncFilterState(Boolean.valueOf(false));
        }
    }

    /**
     * Text filter pane whose FilterData hook re-registers the output panel, so that the output
     * panel shows the data again.
     */
    public class FilterComponent extends SimpleFilterPane {
        public FilterComponent(ResourceBundle bundle) {
            super(true, bundle);
        }

        @Override
        public void FilterData() {
            MultipleDateView.this.outputPanel.registerPanel();
        }
    }
}
