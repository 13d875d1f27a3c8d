/*
 * Shows the overview report's chart as a view panel. The constructor puts a ResultsPanel model
 * between the tree-selection input panel and a SpiderOverviewPanel chart controller: input changes
 * go to the model, and the model reports back to this view. The header and body both show the
 * model's panel, while the title and menu components show the controller's panel. Activation paths
 * in setActive and setSelected end in activate(), which installs viewManager as the project's
 * report output view and registers the model as an application action, or in refresh(), which only
 * installs the view. A two-item check-box menu switches the chart category, with labels and
 * mapping chosen by the owner's input index. Filter state is kept in project storage under the
 * application's title key.
 */
package com.evdevel.awebrank.ui.reports.overview;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.reports.AWRUIOutputViewManager;
import com.evdevel.awebrank.ui.reports.ResultsPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.TreeSelectionInputPanel;
import com.evdevel.event.ReportInputChangedEvent;
import com.evdevel.event.ReportInputChangedListener;
import com.evdevel.ui.AbstractDatePanel;
import com.evdevel.ui.AbstractViewPanel;
import com.evdevel.ui.CompletableOutputPanel;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A view showing the overview chart.
 *
 */
public class OverviewChartView extends AbstractViewPanel implements ReportInputChangedListener {

    /**
     * Filled from the model on the first getHeaderPanel call; the header and body return this same
     * instance.
     */
    private JPanel chartPanel;
    private SpiderOverviewPanel chartController;
    private ResultsPanel model;

    private TreeSelectionInputPanel inputPanel;
    private AWRUIOutputViewManager viewManager;
    private OverviewRankReport owner;
    private static final ResourceBundle bundle = Application.getResourceBundle();

    private JPanel viewPanel; // title panel
    private JCheckBoxMenuItem[] modeItems;
    /**
     * Returned by getTable and consumed by applyPendingSettings, which clears it after applying.
     */
    private Hashtable pendingSettings = null;

    /**
     * Key in the settings table whose string value is parsed by setTable to turn filters on or
     * off.
     */
    public static final String FILTERS_ENABLED_KEY = "filters enabled";

    OverviewChartView(OverviewRankReport owner, TreeSelectionInputPanel inputPanel, UIOutputViewManager viewManager) {
        super(owner);
        this.owner = owner;
        this.viewManager = (AWRUIOutputViewManager) viewManager;

        this.inputPanel = inputPanel;

        // The model is created before the controller because the controller takes it as a
        // constructor argument.
        this.model = new ResultsPanel(this.owner, this.inputPanel, this);
        this.chartController = new SpiderOverviewPanel(this.owner, model, this);

        model.addListener(this);
        this.inputPanel.addInputListener(model);
    }

    public Project getProject() {
        return (Project) getViewOwner().getProject();
    }

    public OverviewRankReport getViewOwner() {
        return (OverviewRankReport) getApplication();
    }

    @Override
    public void setActive(boolean active) {
        // Acts only on a real change of state. Becoming active does work only while the view is
        // selected: a pending refresh runs refreshOnShow and clears the flag, a model that is not
        // ready is activated, and otherwise the view is refreshed. Becoming inactive only records
        // the flag.
        if (this.active != active) {
            this.active = active;
            if (this.active) {
                activated = true;
                if (selected) {
                    if (refreshPending) {
                        refreshOnShow();
                        refreshPending = false;
                    } else if (!isReady()) {
                        activate();
                    } else {
                        refresh();
                    }
                }
            }
        }
    }

    @Override
    public void setSelected(boolean selected, boolean refreshPrev) {
        boolean activate;

        // With refreshPrev set, the new selection state is stored and a plain refresh runs,
        // skipping activation.
        if (refreshPrev) {
            this.selected = selected;
            refresh();
            return;
        }
        // True only when the view becomes selected and either was not selected before or has a
        // pending refresh. For example, already selected with no pending refresh gives false and
        // leads to refresh(); newly selected gives true and leads to activate().
        activate = this.selected && !refreshPending || !selected ? false : true;
        this.selected = selected;
        if (activate) {
            if (refreshPending) {
                refreshOnShow();
            } else {
                activate();
            }
        } else {
            refresh();
        }
    }

    @Override
    public AbstractDatePanel getPageModel() {
        return model;
    }

    public int getJulianDay() {
        return model.getSelectedDate().getJulianDay().GetJulianDay();
    }

    @Override
    public JPanel getHeaderPanel() {
        if (chartPanel == null) {
            chartPanel = model.getPanel();
        }
        return chartPanel;
    }

    /**
     * Returns the header's panel, creating it if needed. The date help context is attached on
     * every call.
     */
    @Override
    public JPanel getBodyPanel() {
        if (chartPanel == null) {
            getHeaderPanel();
        }
        owner.setDateHelpContext(chartPanel);
        return chartPanel;
    }


    @Override
    public CompletableOutputPanel getActionBar() {
        return chartController;
    }

    public void reportInputChanged(ReportInputChangedEvent e) {
    }

    @Override
    public JComponent getTitleComponent() {
        // A new title panel is built on each call and replaces the previous one. getMenuComponent
        // returns whichever was built last, so it relies on this having run first.
        viewPanel = new JPanel(new java.awt.BorderLayout());
        addChartToView();
        return viewPanel;
    }

    /**
     * Adds the chart controller's panel to the view panel.
     */
    private void addChartToView() {
        viewPanel.add(chartController.getPanel(), BorderLayout.CENTER);
    }

    @Override
    public JComponent getMenuComponent() {
        owner.setOutputHelpContext(viewPanel);
        return viewPanel;
    }

    public SpiderOverviewPanel getChartController() {
        return chartController;
    }

    @Override
    public JPanel getFooterPanel() {
        // Returns a new empty panel on each call; the toolbar uses the same empty panel.
        return new JPanel();
    }

    public ResultsPanel getModel() {
        return model;
    }

    @Override
    public JPanel getToolbarPanel() {
        return getFooterPanel();
    }

    @Override
    public UIOutputViewManager getOutputViewManager() {
        return viewManager;
    }

    public void refreshOnShow() {
        activate();
    }

    /**
     * Installs viewManager as the project's output view and then registers the model as an
     * application action. refresh() does only the first step.
     */
    public void activate() {
        prepareActivation();
        ((Project) getApplication().getProject()).SetUIReportOutputView(getApplication(), viewManager);
        getApplication().addAction(model);
    }

    @Override
    public void refresh() {
        ((Project) getApplication().getProject()).SetUIReportOutputView(getApplication(), viewManager);
    }

    void prepareActivation() {
    }

    @Override
    public void onActivate() {
        getApplication().addAction(model);
    }

    @Override
    public void onDeactivate() {
        // Reloads the controller and restores the filter state last written by save(), using the
        // same storage and title key.
        chartController.reload();
        viewManager.loadFilterState(getApplication().getProject().GetProjectStorage(), getApplication().getTitleKey());
    }

    @Override
    public void save() {
        chartController.save();
        viewManager.saveFilterState(getApplication().getProject().GetProjectStorage(), getApplication().getTitleKey());
    }

    public boolean isReady() {
        return model.isReady();
    }

    @Override
    public String getName() {
        // The returned name is an image resource path.
        return "com/evdevel/ui/images/chart.png";
    }

    @Override
    public String getHelpTopic() {
        return LocalizedStrings.getString(bundle, "cr.chart");
    }

    /**
     * Overrides AbstractViewPanel.canClose()
     */
    @Override
    public boolean canClose() {
        return true;
    }

    @Override
    public void onFocusChanged(boolean gained) {
    }

    @Override
    public boolean hasMenu() {
        return true;
    }

    /**
     * Select the necessary mode and set the associated mode label based on on input index.
     *
     * @param i - selected mode index
     */
    private void selectMode(int i) {
        int inputIndex = owner.getInputIndex();
        if (inputIndex == 2 || inputIndex == 1) {
            if (i == 0) {
                modeItems[0].setSelected(true);
                modeItems[1].setSelected(false);
            } else {
                modeItems[0].setSelected(false);
                modeItems[1].setSelected(true);
            }
        } else if (inputIndex == 0) {
            if (i == 1) {
                modeItems[0].setSelected(true);
                modeItems[1].setSelected(false);
            } else {
                modeItems[0].setSelected(false);
                modeItems[1].setSelected(true);
            }
        }
    }

    public void updateModeSelection() {
        // Labels are updated before the checks so that both reflect the same input index.
        updateModeLabels();
        selectMode(chartController.getCategory());
    }

    /**
     * Sets the corresponding mode label based on the selected input.
     */
    private void updateModeLabels() {
        // Sets the label texts to the two categories available for the input index, matching the
        // mapping in selectMode. Other indexes keep the previous texts.
        int inputIndex = owner.getInputIndex();

        if (inputIndex == 2) {
            modeItems[0].setText(LocalizedStrings.getString(Application.getResourceBundle(), "se.title"));
            modeItems[1].setText(LocalizedStrings.getString(Application.getResourceBundle(), "query.title"));
        } else if (inputIndex == 1) {
            modeItems[0].setText(LocalizedStrings.getString(Application.getResourceBundle(), "se.title"));
            modeItems[1].setText(LocalizedStrings.getString(Application.getResourceBundle(), "url.title"));
        } else if (inputIndex == 0) {
            modeItems[0].setText(LocalizedStrings.getString(Application.getResourceBundle(), "query.title"));
            modeItems[1].setText(LocalizedStrings.getString(Application.getResourceBundle(), "url.title"));
        }
    }

    @Override
    public JCheckBoxMenuItem[] getMenuItems() {
        // Both items are created once and share one listener; later calls return the same array.
        if (modeItems == null) {
            modeItems = new JCheckBoxMenuItem[2];
            modeItems[0] = new JCheckBoxMenuItem();
            modeItems[1] = new JCheckBoxMenuItem();
            updateModeLabels();

            ActionListener modeListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {

                    // When the view is not active, the output view manager is first switched to
                    // view 2.
                    if (!active)
                        viewManager.selectView(2);

                    // Stays true only when the click changes the category; clicking the item for
                    // the current category skips the reload. For example, with input index 0, item
                    // 0 means category 1 and item 1 means category 2.
                    boolean refresh = true;
                    int selectedIndex = owner.getInputIndex();
                    if (e.getSource().equals(modeItems[0])) {
                        if (selectedIndex == 0) {
                            if (chartController.getCategory() == 1)
                                refresh = false;
                            else
                                chartController.setCategory(1);
                        } else {
                            if (chartController.getCategory() == 0)
                                refresh = false;
                            else
                                chartController.setCategory(0);
                        }
                    } else {
                        if (selectedIndex == 2) {
                            if (chartController.getCategory() == 1)
                                refresh = false;
                            else
                                chartController.setCategory(1);
                        } else {
                            if (chartController.getCategory() == 2)
                                refresh = false;
                            else
                                chartController.setCategory(2);
                        }
                    }

                    // A JCheckBoxMenuItem toggles itself on click, so both checks are reset from
                    // the controller's category; clicking the already-checked item would otherwise
                    // leave it unchecked.
                    updateModeSelection();

                    if (refresh)
                        chartController.refreshIfNeeded();
                }
            };

            modeItems[0].addActionListener(modeListener);
            modeItems[1].addActionListener(modeListener);
        }

        return modeItems;
    }

    @Override
    public String getSubtitle() {
        return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "extcr.grouping");
    }

    public Hashtable getTable() {
        return pendingSettings;
    }

    /**
     * Applies the stored table once and drops it, so a second call does nothing until new settings
     * are stored.
     */
    public void applyPendingSettings() {
        if (pendingSettings != null) {
            setTable(pendingSettings);
            pendingSettings = null;
        }
    }

    public void setTable(Hashtable table) {
        AWRUIOutputViewManager uiOutputViewManager = viewManager;
        // A missing key gives null, which Boolean.parseBoolean treats as false, so filters end up
        // disabled. Only the text "true", in any letter case, enables them.
        Boolean enabled = Boolean.parseBoolean((String) table.get(FILTERS_ENABLED_KEY));

        if (enabled)
            uiOutputViewManager.syncFilterState(true);
        else
            uiOutputViewManager.syncFilterState(false);
    }
}
