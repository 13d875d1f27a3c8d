/*
 * Builds and drives the main report window: a JTabbedPane shows one tab per ReportPanel, and the
 * reports Vector holds those same panels in the same order as the tabs, so a tab index is used
 * directly as a list index. Reports enter through AddReportToUI or the startup load in
 * createComponents, and leave through RemoveReportFromUI, which updates both the list and the
 * tabs. A single change listener turns each tab selection into the project's active report,
 * refreshes context help and enables the add button. ShowQuickReportDialog reads dates, filters,
 * item selections and table content from the selected report's current view and hands them to a
 * QuickReportDialog. Progress, status and layout updates from other threads are posted to the
 * event dispatch thread with SwingUtilities.invokeLater.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.awebrank.data.DateTemplate;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankChartController;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankChartView;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankColumns;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankOutputPanel;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankView;
import com.evdevel.awebrank.ui.reports.currentrank.ExtendedCurrentRankOutputPanel;
import com.evdevel.awebrank.ui.reports.currentrank.ExtendedCurrentRankView;
import com.evdevel.awebrank.ui.reports.help.HelpReport;
import com.evdevel.awebrank.ui.reports.keywords.KeywordRankChartController;
import com.evdevel.awebrank.ui.reports.keywords.KeywordRankChartView;
import com.evdevel.awebrank.ui.reports.keywords.KeywordRankController;
import com.evdevel.awebrank.ui.reports.keywords.KeywordRankOutputPanel;
import com.evdevel.awebrank.ui.reports.keywords.KeywordRankView;
import com.evdevel.awebrank.ui.reports.overview.OverviewReport;
import com.evdevel.awebrank.ui.reports.overview.OverviewReportOutputPanel;
import com.evdevel.awebrank.ui.reports.overview.OverviewReportSEView;
import com.evdevel.awebrank.ui.reports.progress.ProgressReport;
import com.evdevel.awebrank.ui.reports.serank.ChartOutputPanelBase;
import com.evdevel.awebrank.ui.reports.serank.ReportController;
import com.evdevel.awebrank.ui.reports.serank.SERankChartView;
import com.evdevel.awebrank.ui.reports.serank.SERankOutputPanel;
import com.evdevel.awebrank.ui.reports.serank.SERankView;
import com.evdevel.awebrank.ui.reports.submitter.SubmittersPanel;
import com.evdevel.awebrank.ui.reports.topsites.TopSitesReport;
import com.evdevel.awebrank.ui.reports.visibility.ReportVisibility;
import com.evdevel.awebrank.ui.reports.visibility.VisibilityChartView;
import com.evdevel.awebrank.ui.reports.visibility.VisibilityReportModel;
import com.evdevel.awebrank.ui.reports.visibility.VisibilityTableOutputPanel;
import com.evdevel.charts.Chart;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.HelpPanel;
import com.evdevel.ui.OutputView;
import com.evdevel.ui.ReportPanel;
import com.evdevel.ui.TooltipSource;
import com.evdevel.ui.contexthelp.ContextHelpPanel;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.Messages;
import com.evdevel.util.ProjectComboEdit;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;
import java.util.AbstractList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * <p/>
 * This class does all the work related to the Web Rank UI.
 *
 */
public class UserInterface
        extends AbstractUserInterface
        implements IMacOSXHandlersImpl, IContextHelpListener {

    /**
     * When true, the tab change listener returns at once, so selection changes do not update the
     * project's active report, the context help or the add button.
     */
    private boolean ignoreTabChanges = false;

    /**
     * Panels in tab order: entry i belongs to tab i, and ShowQuickReportDialog, SetSelectedIndex
     * and the change listener all rely on that, so every add or remove must touch both this list
     * and tabbedPane.
     */
    private Vector reports;


    /**
     * Progress bar
     */
    private JProgressBar progressBar;

    /**
     * Source of the localized warning titles, no-data text and close tooltips looked up through
     * Messages.
     */
    private static final ResourceBundle resourceBundle;


    /**
     * Tabbed panel containing all the tabbed reports
     */
    private JTabbedPane tabbedPane;

    /**
     * Context help panel
     */
    private ContextHelpPanel contextHelpPanel;

    /**
     * Created in createComponents with resize weight 1, so when the window widens all the extra
     * width goes to its left component.
     */
    private JSplitPane helpSplitPane;

    /**
     * Holds the swappable left panel set by SetLeftComponent; its divider position is saved and
     * restored around each swap.
     */
    private JSplitPane mainSplitPane;

    /**
     * Last divider location of the main split pane, restored after the
     * left component is replaced.
     */
    private int dividerLocation;

    //actions
    private Action exportAction;
    /**
     * Like the other actions below, toggled together by Enable; only chartAction and aboutAction
     * follow the menu flag instead of the global one.
     */
    private Action exportAction2;
    private Action printAction;
    private Action deleteProjectAction;
    private Action addAction;
    private Action importOldAwrAction;
    private Action activateAction;
    private Action scheduleAction;
    private Action duplicateAction;
    private Action purchaseAction;
    private Action settingsAction;

    /**
     * Tab change listener
     */
    private ChangeListener tabChangeListener;

    /**
     * Enabled by the tab change listener only while the selected report's id is 5 or lower.
     */
    private JButton addButton;

    private static final int LEFT_PANEL_LIMIT = 2;
    private Action exitAction;
    private Action chartAction;

    private Action aboutAction;
    private JButton closeButton;

    private Action customStartAction5;
    private Action customStartAction1;
    private Action customStartAction2;
    private Action customStartAction4;
    private Action comboAction;
    private Action updateMultipleProjectsAction;
    private Action helpAction;


    public static final String WIDTH_KEY = "Width";
    private HelpReport helpReport;
    private SubmittersPanel submittersPanel;
    /**
     * Storage key for the saved on or off state of the context help pane; createComponents reads
     * it with a default of true.
     */
    private static String contextHelpKey;
    private HelpPanel searchEngineRankState;
    private HelpPanel frameLayout;


    /**
     * On entry, an enabled button gets setButtonHighlight(b, false); on exit every button gets
     * setButtonHighlight(b, true), so a disabled button ignores the hover but is still reset when
     * the pointer leaves.
     */
    class ButtonHoverListener extends MouseAdapter {
        public void mouseEntered(MouseEvent e) {
            JButton b = (JButton) e.getComponent();
            if (b.isEnabled()) {
                setButtonHighlight(b, false);
            }
        }

        public void mouseExited(MouseEvent e) {
            JButton b = (JButton) e.getComponent();
            setButtonHighlight(b, true);
        }
    } //ButtonHoverListener


    /**
     * Selects the combo editor's text when focus arrives from another component, and on focus loss
     * resets the text, marks the combo inactive and shrinks it back to any saved size.
     */
    private class ComboFocusHandler implements FocusListener {
        public void focusGained(FocusEvent event) {
            // A null opposite component means focus came from outside this application's
            // components, for example on window activation; the text is left unselected then.
            if (event.getComponent() == null || event.getOppositeComponent()
                    == null) {
                return;
            }

            ((ProjectComboEdit) projectCombo.getEditor()).SelectText();
        }

        public void focusLost(FocusEvent event) {
            // comboFocusActive stays false while the text is reset and the size restored, and is
            // set back to true only after the text is deselected.
            comboFocusActive = false;

            resetComboText();

            comboInactive = true;
            // A non-null saved size means the combo was widened earlier; the minimum size is
            // dropped to zero so the smaller preferred size can take effect, and the saved size is
            // cleared so this restore happens once.
            if (savedComboSize != null) {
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
     * Picks a report kind code from the selected panel's class, then per kind reads the view's day
     * range, filter id, item order and selection flags plus a copy of the shown data; chart views
     * open their own window or save an image instead, and empty data shows a warning. Codes:
     * CurrentRankColumns 0, KeywordRankController 1, ReportController 2, TopSitesReport 3,
     * OverviewReport 4, ReportVisibility 5.
     */
    public void ShowQuickReportDialog() {
        int tabIndex = tabbedPane.getSelectedIndex();
        ReportPanel report = (ReportPanel) reports.get(tabIndex);
        // Stays -1 when the selected panel is none of the six handled kinds, and the method then
        // returns without any dialog.
        int reportTypeStatus = -1;

        if (report instanceof CurrentRankColumns) {
            reportTypeStatus = 0;
        } else if (report instanceof KeywordRankController) {
            reportTypeStatus = 1;
        } else if (report instanceof ReportController) {
            reportTypeStatus = 2;
        } else if (report instanceof ReportVisibility) {
            reportTypeStatus = 5;
        } else if (report instanceof TopSitesReport) {
            reportTypeStatus = 3;
        } else if (report instanceof OverviewReport) {
            reportTypeStatus = 4;
        }

        if (reportTypeStatus == -1) {
            return;
        }

        // -1 here later means no day range was read, which triggers the no-data warning unless the
        // tab index is 3 or a multiple-date view was used.
        int stopDay = -1;
        int startDay = -1;
        int searchEngineStatus = 0;
        Object content = null;
        int columnCount = 0;
        boolean addAllSelected = true;
        boolean[] itemSelectedFlags = null;
        int[] itemOrder = null;
        boolean isMultipleDate = false;

        boolean[] selectedItems = null;

        int[] selectedItemOrderIds = null;
        DateTemplate dateTemplate = null;

        // The code passed to the dialog differs from the kind code above: for example a keyword
        // report is kind 1 but reportStatus 4, and a top sites report is kind 3 but reportStatus
        // 1.
        int reportStatus = 0;

        switch (reportTypeStatus) {
            case 0: {
                reportStatus = 0;
                int viewType = ((CurrentRankColumns) report).getViewType();
                OutputView view = ((CurrentRankColumns) report).getView();

                // Current-rank views: 1 is the extended table, 0 the plain table, 2 the chart, and
                // any other value a multiple-date view.
                if (viewType == 1) {
                    ExtendedCurrentRankView detailedView = (ExtendedCurrentRankView) view;
                    selectedItemOrderIds = detailedView.getItemOrder();
                    selectedItems = detailedView.getItemSelectedFlags();
                    stopDay = detailedView.getEndJulianDay();
                    startDay = detailedView.getStartJulianDay();
                    detailedView.getSelectedFilterId();
                    searchEngineStatus = detailedView.getSelectedFilterId();
                    content = ((ExtendedCurrentRankOutputPanel) detailedView.
                            getOutputPanel()).getRankDataMap();
                    // The extended table's data is a HashMap; the empty check runs only when the
                    // end day is positive, otherwise the later stopDay check decides.
                    if (stopDay > 0 && (content == null
                            || ((HashMap) content).size() == 0)) {
                        showNoDataMessage();
                        return;
                    }
                } else if (viewType == 0) {
                    CurrentRankView cView = (CurrentRankView) view;
                    selectedItemOrderIds = cView.getItemOrder();
                    selectedItems = cView.getItemSelectedFlags();
                    stopDay = cView.getEndJulianDay();
                    startDay = cView.getStartJulianDay();
                    searchEngineStatus = cView.getSelectedFilterId();
                    CurrentRankOutputPanel output = (CurrentRankOutputPanel)
                            cView.getOutputPanel();
                    // Rows are copied only for a positive end day, so a view with no day chosen
                    // passes on null content.
                    if (stopDay > 0) {
                        content = output.copyVisibleRows();
                        if (content == null || ((AbstractList) content).size()
                                == 0) {
                            showNoDataMessage();
                            return;
                        }
                    }
                } else if (viewType == 2) {
                    CurrentRankChartView cview = (CurrentRankChartView) view;
                    CurrentRankChartController outputP = (CurrentRankChartController)
                            cview.getOutputPanel();
                    // Chart views show their own window from the chart controller, and no quick
                    // report dialog is built.
                    outputP.show(getMainFrame());
                    return;
                } else {
                    // Multiple-date views skip the day and emptiness checks; isMultipleDate also
                    // lets them pass the stopDay test below.
                    isMultipleDate = true;
                    MultipleDateView cview = (MultipleDateView) view;
                    dateTemplate = ((MultipleDateInputs) cview.getInputs())
                            .getDateTemplate();
                    content = ((MultipleDateOutputPanel) cview.getOutputPanel()).
                            getReportData();
                }
                break;
            }
            // Keyword reports follow the same pattern as current rank: 0 table, 1 chart, anything
            // else multiple-date.
            case 1: {
                reportStatus = 4;
                int viewType = ((KeywordRankController) report).
                        getViewType();
                OutputView oview = ((KeywordRankController) report).getView();

                if (viewType == 0) {
                    KeywordRankView cView = (KeywordRankView) oview;
                    selectedItemOrderIds = cView.getItemOrder();
                    selectedItems = cView.getItemSelected();
                    searchEngineStatus = cView.getSelectedFilterId();
                    stopDay = cView.getEndJulianDay();
                    startDay = cView.getStartJulianDay();
                    KeywordRankOutputPanel output = (KeywordRankOutputPanel)
                            cView.getOutputPanel();
                    if (stopDay > 0) {
                        content = output.getRowsCopy();
                        if (content == null || ((AbstractList) content).size()
                                == 0) {
                            showNoDataMessage();
                            return;
                        }
                    }
                } else if (viewType == 1) {
                    KeywordRankChartView view1 = (KeywordRankChartView) oview;
                    KeywordRankChartController outputP = (KeywordRankChartController)
                            view1.getOutputPanel();
                    outputP.show(getMainFrame());
                    return;
                } else {
                    isMultipleDate = true;
                    MultipleDateView view1 = (MultipleDateView) oview;
                    dateTemplate = ((MultipleDateInputs) view1.getInputs())
                            .getDateTemplate();
                    content = ((MultipleDateOutputPanel) view1.getOutputPanel()).
                            getReportData();
                }
                break;
            }
            // For ReportController views, 0 is the table, 1 the chart, and any other value a
            // multiple-date view.
            case 2: {
                int viewType = ((ReportController) report).getViewType();
                reportStatus = 3;
                OutputView oview = ((ReportController) report).
                        getView();
                if (viewType == 0) {
                    SERankView controller = (SERankView) oview;
                    stopDay = controller.getEndJulianDay();
                    selectedItemOrderIds = controller.getItemOrder();
                    selectedItems = controller.getItemSelected();
                    startDay = controller.getStartJulianDay();
                    searchEngineStatus = controller.getSelectedFilterId();
                    SERankOutputPanel sePanel = (SERankOutputPanel)
                            controller.getOutputPanel();
                    if (stopDay > 0) {
                        content = sePanel.copyFilteredData();
                        if (content == null || ((AbstractList) content).size()
                                == 0) {
                            showNoDataMessage();
                            return;
                        }
                    }
                } else if (viewType == 1) {
                    SERankChartView cView = (SERankChartView) oview;
                    ChartOutputPanelBase outputP = (ChartOutputPanelBase) cView.
                            getOutputPanel();
                    outputP.show(getMainFrame());
                    return;
                } else {
                    isMultipleDate = true;
                    MultipleDateView cview = (MultipleDateView) oview;
                    dateTemplate = ((MultipleDateInputs) cview.getInputs())
                            .getDateTemplate();
                    content = ((MultipleDateOutputPanel) cview.getOutputPanel()).
                            getReportData();
                }
                break;
            }
            case 3: {
                reportStatus = 1;
                TopSitesReport topSitesReport = (TopSitesReport) report;
                selectedItemOrderIds = topSitesReport.getItemOrder();
                selectedItems = topSitesReport.getItemSelected();
                stopDay = topSitesReport.getEndJulianDay();
                startDay = topSitesReport.getStartJulianDay();
                content = topSitesReport.getOutputContent();
                searchEngineStatus = topSitesReport.getSelectedFilterId();
                // Top sites content is checked for emptiness whatever the day range is.
                if (content == null || ((AbstractList) content).size() == 0) {
                    showNoDataMessage();
                    return;
                }
                break;
            }
            case 4: {
                // prepareData runs before the overview view is read, so the ids, filter index and
                // days below come from the prepared state.
                reportStatus = 2;
                ((OverviewReport) report).prepareData();

                OverviewReportSEView cView = ((OverviewReport) report).
                        getSEView();
                selectedItemOrderIds = cView.getItemIds();
                selectedItems = cView.getItemSelected();
                searchEngineStatus = cView.getSavedFilterIndex();
                stopDay = cView.getToJulianDay();
                startDay = cView.getFromJulianDay();

                OverviewReportOutputPanel oview = (OverviewReportOutputPanel)
                        cView.getOutputPanel();
                // A null snapshot means there is nothing to report; the content is then taken from
                // a second createSnapshot call.
                if (oview.createSnapshot() == null) {
                    showNoDataMessage();
                    return;
                }
                content = oview.createSnapshot();
                break;
            }
            case 5: {
                reportStatus = 5;
                int viewType = ((ReportVisibility) report).getViewType();

                // Visibility view type 2 is a chart, which saves its image through the chart and
                // opens no dialog.
                if (viewType == 2) {
                    VisibilityChartView graphic = (VisibilityChartView) ((ReportVisibility)
                            report).getView();
                    Chart chartP = (Chart) graphic.getOutputPanel();
                    chartP.saveChartImage(getMainFrame());
                    return;
                } else {
                    // The table model is taken from the project's report at index 5, not from the
                    // selected panel.
                    VisibilityReportModel cView = (VisibilityReportModel)
                            ((ReportVisibility) project.getReportAt(5)).getView();
                    searchEngineStatus = cView.getSelectedFilterId();
                    stopDay = cView.getEndJulianDay();
                    startDay = cView.getStartJulianDay();
                    VisibilityTableOutputPanel output = (VisibilityTableOutputPanel)
                            cView.getOutputPanel();
                    if (output.getVisibleRows() == null || output.getVisibleRows().
                            size() == 0) {
                        showNoDataMessage();
                        return;
                    }
                    // These selection values are kept apart and applied to the dialog through
                    // applyFilter after it is built.
                    addAllSelected = cView.isAllSelected();
                    itemSelectedFlags = cView.getItemSelectedFlags();
                    itemOrder = cView.getItemOrder();
                    content = output.getVisibleRows();
                }
                break;
            }
            default: {
                return;
            }
        }

        // Example: a plain current-rank table whose getEndJulianDay returns -1 skips the row copy,
        // reaches here with stopDay -1 on a tab other than 3 and not multiple-date, so the warning
        // is shown and no dialog opens.
        if (stopDay == -1 && tabIndex != 3 && !isMultipleDate) {
            showNoDataMessage();
            return;
        }

        QuickReportDialog quickReportDialog = new QuickReportDialog(GetProject(),
                tabIndex,
                stopDay, startDay, searchEngineStatus, reportStatus,
                isMultipleDate, selectedItems, selectedItemOrderIds,
                content,
                dateTemplate);
        // The visibility selection is applied only when the selected tab index is 5; at other
        // indexes the default all-selected values are not passed on.
        if (tabIndex == 5) {
            quickReportDialog.applyFilter(addAllSelected, itemSelectedFlags, itemOrder);
        }

        quickReportDialog.show(getMainFrame());
    }


    /**
     * Shows a modal warning, owned by the main frame, that the selected report has no data for a
     * quick report.
     */
    private void showNoDataMessage() {
        JOptionPane.showMessageDialog(getMainFrame(),
                Messages.getString(resourceBundle, "report.quickreports.nodata"),
                Messages.getString(resourceBundle, "warning"),
                JOptionPane.WARNING_MESSAGE);
    }


    /**
     * Removes a report's tab, found by title, after moving the selection elsewhere; a null report
     * or a title with no tab changes nothing.
     */
    public void RemoveReportFromUI(ReportPanel report) {
        if (report == null) {
            return;
        }

        int tabIndex = findTabIndex(report.getTitle());

        if (tabIndex >= 0) {

            // Selection moves before removal so the change listener runs while the list and the
            // tabs still line up; the project's remembered non-removable tab is used if still in
            // range, otherwise the first tab.
            if (tabbedPane.getTabCount() > 0) {
                int previousSelection = GetProject()
                        .GetPreviouslySelectedNonRemovableTab();
                // check if previous selection is still valid (it could be removed from the view)
                if (previousSelection >= 0 && previousSelection < tabbedPane.
                        getTabCount()) {
                    tabbedPane.setSelectedIndex(previousSelection);
                } else {
                    tabbedPane.setSelectedIndex(0);
                }
            }

            // Both removals are needed together to keep list index i matched to tab i.
            reports.remove(report);
            tabbedPane.removeTabAt(tabIndex);

        }
    }


    /**
     * Safe to call from any thread in the Swing sense: the update is posted to the event dispatch
     * thread, and the bar is made visible before its value is set.
     */
    public void UpdateProgressBar(final int progress) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (!progressBar.isVisible()) {
                    progressBar.setVisible(true);
                }
                progressBar.setValue(progress);
            }
        });
    }


    public JTabbedPane GetReportsTabbedPane() {
        return tabbedPane;
    }


    /**
     * Posts the status change to the event dispatch thread.
     */
    public void UpdateStatusHandler(String message) {
        UpdateStatusHandler(message, true);
    }


    /**
     * With invokeLater false the status is set on the calling thread, which under Swing's
     * threading rule should be the event dispatch thread.
     */
    public void UpdateStatusHandler(final String message, boolean invokeLater) {
        if (invokeLater) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    sessionInfo.setStatus(message);
                }
            });
        } else {
            sessionInfo.setStatus(message);
        }
    }


    /**
     * Loads the handler class by name and calls its constructor taking IMacOSXHandlersImpl with
     * this window; any Throwable, such as the class not being present, is logged as a warning and
     * the UI carries on.
     */
    private void installMacOSXHandlers() {
        try {
            Class macLook = Class.forName("com.evdevel.util.MacOSXHandlersImpl");

            Class[] constructorArgs = {IMacOSXHandlersImpl.class};
            Constructor constructor = macLook.getConstructor(
                    constructorArgs);

            Object[] args = {this};
            constructor.newInstance(args);
        } catch (Throwable ignore) {
            AbstractApplication.log(Level.WARNING, "macosx.handlers", ignore);
        }
    }


    /**
     * Returns true only for a panel not yet in the list; the panel is always registered with the
     * project first, and a panel already present just has its tab selected.
     */
    public boolean AddReportToUI(final ReportPanel report) {
        if (report == null) {
            return false;
        }

        GetProject().AddReport(report);

        if (reports.contains(report)) {
            int tabIndex = findTabIndex(report.getTitle());
            tabbedPane.setSelectedIndex(tabIndex);
            return false;
        }

        reports.add(report);

        // The panel is appended to the list at once, while the tab is added on the event dispatch
        // thread, so when called from another thread the list holds the panel before its tab
        // exists.
        if ( !EventQueue.isDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    addReportTab(report);
                }
            });
        } else {
            addReportTab(report);
        }
        return true;
    }


    /**
     * Adds and selects the tab; the report must implement TooltipSource because of the tooltip
     * cast. The help and submitters tabs get their own icons and close tooltips, matching the
     * double-click close handler.
     */
    private void addReportTab(ReportPanel report) {
        tabbedPane.addTab(report.getTitle(), report.getIcon(), report.getComponent(),
                AbstractUserInterface.buildProjectTooltip((TooltipSource) report));
        int tabIndex = findTabIndex(report.getTitle());
        tabbedPane.setSelectedIndex(tabIndex);
        if (report.equals(helpReport)) {
            // Opening the help tab also puts the help input panel on the left and makes help the
            // project's active report.
            SetLeftComponent(helpReport.getInputPanel());
            GetProject().SetActiveReportAt(report.getReportId());
            tabbedPane.setIconAt(tabIndex, new ImageIcon(ClassLoader.getSystemResource(
                    "com/evdevel/ui/help16.png")));
            tabbedPane.setToolTipTextAt(tabIndex, Messages.getString(resourceBundle,
                    "help.closetip"));
        }
        if (report.equals(submittersPanel)) {
            tabbedPane.setIconAt(tabIndex, getSubmissionIcon());
            tabbedPane.setToolTipTextAt(tabIndex, Messages.getString(resourceBundle,
                    "close.submit"));
        }
    }


    /**
     * Indexes at or past the tab count are ignored; context help is set here directly rather than
     * left to the change listener, which may be suppressed or not yet registered.
     */
    public void SetSelectedIndex(int tabIndex) {
        if (tabIndex >= tabbedPane.getTabCount()) {
            return;
        }

        tabbedPane.setSelectedIndex(tabIndex);
        ReportPanel selectedReport = (ReportPanel) reports.get(tabIndex);
        contextHelpPanel.SetReportContextHelp(selectedReport.getHelpKey());
        tabbedPane.invalidate();
    }


    /**
     * Finds the first panel whose report id matches and selects its tab; searchEngineStatus here
     * holds that panel's list position. An unknown id leaves the selection unchanged.
     */
    public void SetSelectedReportIndex(int reportId) {
        boolean reportFound = false;
        int searchEngineStatus = -1;
        for (int i = 0; i < reports.size(); i++) {
            ReportPanel reportPanel = (ReportPanel) reports.get(i);
            if (reportPanel.getReportId() == reportId) {
                reportFound = true;
                searchEngineStatus = i;
                break;
            }
        }

        if (!reportFound) {
            return;
        }
        tabbedPane.setSelectedIndex(searchEngineStatus);
        ReportPanel selectedReport = (ReportPanel) reports.get(searchEngineStatus);
        contextHelpPanel.SetReportContextHelp(selectedReport.getHelpKey());
        tabbedPane.invalidate();
    }


    /**
     * Order matters: the main split pane and context help exist before tabs, the project's reports
     * are added in their stored order, the active report is selected, then an empty left panel and
     * the help split pane are set up.
     */
    private void createComponents() {
        createMainSplitPane();
        contextHelpPanel = new ContextHelpPanel(this);

        tabbedPane = new MyJTabbedPane();
        tabbedPane.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // The popup trigger is tested on both press and release because platforms report
                // it on different events.
                if ( !e.isPopupTrigger()) {
                    return;
                }

                showPopup(e);
            }


            public void mouseReleased(MouseEvent e) {
                if ( !e.isPopupTrigger()) {
                    return;
                }

                showPopup(e);
            }


            // indexAtLocation returns -1 when the pointer is not over a tab, and no menu is shown
            // then.
            private void showPopup(MouseEvent e) {
                JTabbedPane tabbedPane = (JTabbedPane) e.getComponent();
                int tabIndex = tabbedPane.indexAtLocation(e.getX(), e.getY());
                if (tabIndex == -1) {
                    return;
                }
                JPopupMenu popup = createTabPopupMenu(tabIndex);
                popup.show(tabbedPane, e.getX(), e.getY());
            }
        });
        tabbedPane.setRequestFocusEnabled(false);
        tabbedPane.setFocusable(false);

        // Startup reports go straight to the list and tabs, not through AddReportToUI, so they are
        // not registered with the project again and get no special help or submitters icon.
        Vector loadedReports = project.getReports();
        for (int i = 0; i < loadedReports.size(); i++) {
            ReportPanel report = (ReportPanel) loadedReports.get(i);
            reports.add(report);
            tabbedPane.addTab(report.getTitle(), report.getIcon(), report.getComponent(),
                    AbstractUserInterface.buildProjectTooltip(report));
        }

        SetSelectedReportIndex(GetProject().getActiveReportIndex());

        SetLeftComponent(new JPanel());

        helpSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        helpSplitPane.setResizeWeight(1);
        // Context help starts visible unless the stored setting says otherwise.
        setContextHelpVisibleLater(AbstractApplication.GetApplicationStorage().
                getBooleanSetting(contextHelpKey, true));

        tabbedPane.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // mouseClicked fires for every click, so single clicks are ignored here.
                if (e.getClickCount() < 2) { //accept double click
                    return;
                }
                int selectedIndex = tabbedPane.getSelectedIndex();
                String tabTitle = tabbedPane.getTitleAt(selectedIndex);
                // Only the help, submitters and progress tabs close on double-click; they are
                // recognized by tab title.
                if (tabTitle.equals(helpButtonText)) { //if the selected tab is the Help tab
                    RemoveReportFromUI(helpReport);
                } else if (tabTitle.equals(SubmittersPanel.TAB_TITLE)) {
                    RemoveReportFromUI(submittersPanel);
                } else if (tabTitle.equals(ProgressReport.title)) {
                    RemoveReportFromUI(
                            ProgressReport.getInstance(
                                    (Project) project));
                }
            } //mouseClicked
        });
    }


    /**
     * Registers the tab change listener at most once; later calls do nothing because the field is
     * already set.
     */
    public void setChangeListener() {
        // The tab change listener is registered only once
        if (tabChangeListener == null) {
            tabChangeListener = new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    if (ignoreTabChanges) {
                        return;
                    }

                    // Holds this window's lock while reading the list and updating the project,
                    // context help and add button.
                    synchronized (UserInterface.this) {
                        JTabbedPane tabPane = (JTabbedPane) e.getSource();
                        int index = tabPane.getSelectedIndex();
                        // The index is -1 when no tab is selected, for example after the last tab
                        // is removed.
                        if (index < 0) {
                            return;
                        }

                        ReportPanel reportPanel = (ReportPanel) reports.get(index);
                        GetProject().SetActiveReportAt(reportPanel.getReportId());
                        contextHelpPanel.SetReportContextHelp(reportPanel.getHelpKey());
                        // Example: a report id of 5 enables the add button and an id of 6 disables
                        // it.
                        addButton.setEnabled(reportPanel.getReportId() <= 5);
                    }
                }
            };
            tabbedPane.addChangeListener(tabChangeListener);
        }
    }


    /**
     * Applies globalEnable to the action set and menuEnable to the chart and about actions, then
     * calls updateResumeIcons(false).
     */
    public void Enable(boolean globalEnable, boolean menuEnable) {
        exitAction.setEnabled(globalEnable);
        exportAction.setEnabled(globalEnable);
        exportAction2.setEnabled(globalEnable);
        deleteProjectAction.setEnabled(globalEnable);
        settingsAction.setEnabled(globalEnable);
        printAction.setEnabled(globalEnable);
        addAction.setEnabled(globalEnable);
        importOldAwrAction.setEnabled(globalEnable);
        chartAction.setEnabled(menuEnable);
        aboutAction.setEnabled(menuEnable);
        customStartAction5.setEnabled(globalEnable);
        customStartAction4.setEnabled(globalEnable);
        comboAction.setEnabled(globalEnable);

        customStartAction2.setEnabled(globalEnable);
        customStartAction1.setEnabled(globalEnable);
        updateMultipleProjectsAction.setEnabled(globalEnable);
        helpAction.setEnabled(globalEnable);

        scheduleAction.setEnabled(globalEnable);
        duplicateAction.setEnabled(globalEnable);
        purchaseAction.setEnabled(globalEnable);
        activateAction.setEnabled(globalEnable);
        updateResumeIcons(false);
    }


    /**
     * Runs on a background task so the half-second wait before hiding does not block the caller;
     * an interrupt ends the wait early and the bar is hidden at once. Showing resets the value to
     * 0.
     */
    public void ShowProgressBar(final boolean visible) {
        // hiding is delayed by half a second
        new BackgroundTask() {
            public void run() {
                if ( !visible) {
                    try {
                        sleep(500);
                    } catch (InterruptedException ie) {
                    }
                }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        progressBar.setVisible(visible);
                        if (visible) {
                            progressBar.setValue(0);
                        }
                    }
                });
            }
        }.start();
    }


    /**
     * The divider position is read on the calling thread before the swap and reapplied after it; a
     * null panel keeps the current left component but still restores the divider.
     */
    public void SetLeftComponent(final JPanel panel) {
        dividerLocation = mainSplitPane.getDividerLocation();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (panel != null) {
                    mainSplitPane.setLeftComponent(panel);
                }
                mainSplitPane.setDividerLocation(dividerLocation);
                mainSplitPane.repaint();
            }
        });
    }


    /**
     * Reuses an open submitters tab if one has that title; otherwise creates a panel, adds it
     * through AddReportToUI and only then loads its settings.
     */
    private void showSubmittersTab() {
        int tabIndex = findTabIndex(SubmittersPanel.TAB_TITLE);
        if (tabIndex != -1) {
            tabbedPane.setSelectedIndex(tabIndex);
        } else {
            submittersPanel = new SubmittersPanel(
                    GetProject());
            AddReportToUI(submittersPanel);
            submittersPanel.loadSettings();
        }
    }


    /**
     * The frame is packed first so it has a size, then titled, resized to stored bounds and laid
     * out, and made visible last so it appears already arranged.
     */
    public void ShowMainFrame() {
        mainFrame.pack();
        SetUIFrameTitle(-1);
        restoreWindowBounds();
        LoadLastLayout();
        mainFrame.setVisible(true);
    }
}
