/*
 * Builds the output-options page of a report wizard, made of a format panel, a filters-and-sorting
 * panel and a layout panel. Every control takes its starting state from the wizard's
 * ReportSettings and writes each change straight back to it through a listener, so the page keeps
 * no copy of its own. createPanel must run before refreshState or any listener, because they reach
 * the control fields that it creates. The filter panel is built before the layout panel, so code
 * that runs during the filter panel's setup null-checks the column-selection controls. One shared
 * CommandListener routes the filter and sort combos by their action-command strings, while a modal
 * ChartSetupDialog edits chart range, maximum value and legend options.
 */
package com.evdevel.awebrank.ui.reportmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.FeatureFlags;
import com.evdevel.awebrank.filters.ComplexFilterDialog;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ReportSettings;
import com.evdevel.awebrank.ui.FilterCombo;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.ColumnSelectionDialog;
import com.evdevel.awebrank.ui.reports.ReportTemplateAction;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankColumns;
import com.evdevel.awebrank.ui.reports.keywords.KeywordRankController;
import com.evdevel.awebrank.ui.reports.overview.OverviewReport;
import com.evdevel.awebrank.ui.reports.serank.ReportController;
import com.evdevel.awebrank.ui.reports.topsites.TopSitesReport;
import com.evdevel.awebrank.ui.reports.visibility.VisibilityTableOutputPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.HeaderFooterManager;
import com.evdevel.ui.SelectItemsAndOrder;
import com.evdevel.ui.SimpleTimeRangeDialog;
import com.evdevel.ui.UITemplate;
import com.evdevel.ui.ValueInputDialog;
import com.evdevel.ui.contexthelp.ContextHelp;
import com.evdevel.ui.contexthelp.ContextHelpGroup;
import com.evdevel.ui.wizard.WizardPage;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * One wizard page whose controls stay bound to the wizard's settings object for their whole life;
 * most fields are created lazily inside the create*Panel methods and stay null until then.
 */
public class OutputOptionsWizard implements WizardPage
{
    private JButton chartSetupButton;
    private JButton headerFooterSetupButton;
    private ReportWizard wizard;
    private JCheckBox selectColumnsCheck;
    private JButton selectColumnsSetupButton;
    private JCheckBox reportColorCheck;
    /**
     * Kept in a field once the report-colour listener is built, although only the checkbox itself
     * holds it.
     */
    private ActionListener reportColorListener;
    private JCheckBox legendCheck;
    private JCheckBox legendEachPageCheck;
    private JCheckBox noResultsCheck;
    private JCheckBox gainLossCheck;
    private JCheckBox insertVisibilityCheck;
    private JButton visibilitySetupButton;
    /**
     * oneTableCheck and pageBreakCheck are created only for report type 2, and bestUrlCheck only
     * for types 0, 3 and 4, so code outside those paths must null-check them.
     */
    private JCheckBox oneTableCheck;
    private JCheckBox pageBreakCheck;
    private JCheckBox bestUrlCheck;
    private JCheckBox insertChartCheck;
    private JCheckBox visibilityChartsCheck;
    private JButton visibilityChartsSetupButton;
    private JCheckBox useHeaderFooterCheck;
    private JComboBox headerFooterCombo;
    private Project project;
    private ReportFormatPanel formatPanel;
    private JCheckBox chartLegendCheck;
    
    /**
     * Looked up once per page instance; ChartSetupDialog calls Application.GetResourceBundle()
     * directly instead.
     */
    private ResourceBundle resourceBundle = Application.GetResourceBundle();

    public OutputOptionsWizard(ReportWizard wizard, Project project)
    {
        this.wizard = wizard;
        this.project = project;
    }
    
    public Icon getIcon()
    {
        return null;
    }
    
    public ReportWizard getWizard()
    {
        return wizard;
    }
    
    /**
     * The page accepts any state, since every control has already written its value into the
     * settings.
     */
    public boolean isValid()
    {
        return true;
    }
    
    public Object getPageData()
    {
        return "";
    }
    
    public int getPageState()
    {
        return 0;
    }
    
    public String getDescription()
    {
        return "";
    }
    
    public boolean isFinished()
    {
        return false;
    }
    
    public void onShow() { }

    /**
     * Re-applies show/hide rules to controls that already exist, using the current settings, for
     * example after the display mode or report type changes. Needs createPanel to have run,
     * because it dereferences the chart, legend and column controls without null checks.
     */
    public void refreshState()
    {
        int reportType = ((ReportSettings) wizard.getSettings()).getReportType();
        int mode = wizard.getSettings().getDisplayMode();
        // The report type and display mode are read into locals, but each visibility rule queries
        // the settings again on its own.
        reportColorCheck.setVisible(((ReportSettings) wizard.getSettings()).isReportColorAvailable());
        insertChartCheck.setVisible(wizard.getSettings().isChartAvailable());
        chartSetupButton.setVisible(wizard.getSettings().isChartAvailable());
        
        // Visibility charts appear only when both rules hold; for report type 5 with charts
        // available both the check and its setup button show, and for type 3 they hide even if
        // charts are available.
        boolean chartsVisible = reportType == 5
            && wizard.getSettings().isChartAvailable();
        visibilityChartsCheck.setVisible(chartsVisible);
        visibilityChartsSetupButton.setVisible(chartsVisible);
        // The visibility-chart setup button is usable only while the "show visibility charts" box
        // is unticked, the same rule the box's own listener applies.
        visibilityChartsSetupButton.setEnabled(!visibilityChartsCheck.isSelected());
        
        legendCheck.setVisible(((ReportSettings) wizard.getSettings()).isLegendAvailable());
        
        boolean visible = ((ReportSettings) wizard.getSettings()).isColumnSelectionAvailable();
        selectColumnsSetupButton.setVisible(visible);
        selectColumnsCheck.setVisible(visible);
        // pageBreakCheck exists only when the layout panel was built for report type 2, hence the
        // null check; when present it shows only for display modes 0 and 1.
        if (pageBreakCheck != null)
        	pageBreakCheck.setVisible(mode == 0 || mode == 1);
        legendEachPageCheck.setVisible(((ReportSettings) wizard.getSettings()).getDisplayMode()
                                       == 0);
    }

    /**
     * Lazily creates a single CommandListener so every filter and sort control shares one instance
     * and is told apart only by its action command.
     */
    private CommandListener getCommandListener()
    {
        if (commandListener == null)
            commandListener = new CommandListener();
        return commandListener;
    }
    
    /**
     * Sort combos; their item lists are rebuilt in place by populateCombos, updateOrderItems and
     * updateSelectedOrder, so stored order values are combo indexes whose meaning depends on which
     * items are present.
     */
    private JComboBox orderByCombo;
    private JComboBox seOrderCombo;
    private JComboBox queryOrderCombo;
    private JComboBox urlOrderCombo;
    private JComboBox visibilitySortColumnCombo;
    private JComboBox visibilitySortOrderCombo;
    /**
     * Created once by the first updateSelectedOrder call and kept here so later calls do not
     * register it again.
     */
    private ActionListener orderItemListener;
    /**
     * Lays out the filter and sort controls in a two-column grid, rows 0 to 8, fills them from the
     * settings, and only then wires the shared CommandListener. One GridBagConstraints is reused,
     * so a value set for one row, such as ipadx, carries over to every later row.
     */
    private JPanel createFilterPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        String title;
        
        ReportSettings settings = (ReportSettings) wizard.getSettings();
        // Sort-only settings change the panel title and, further down, hide the filter rows so
        // that only ordering controls remain.
        if(settings.isSortOnly())
        	title = Messages.getString(Application.GetResourceBundle(),"sort.ref.tip");
        else
        	title = Messages.getString(Application.GetResourceBundle(),"filters.and.sorting");
        
        panel.setBorder(BorderFactory.createTitledBorder(title));
        
        GridBagConstraints gbc = new GridBagConstraints();
        
        // For report type 5 the highlight filter and the SE/query/URL order rows are hidden and
        // the two visibility sort rows are shown instead; every other type gets the opposite set.
        boolean showHighlightFilterCombo = wizard.getSettings().getReportType()
        != 5;
        
        gbc.insets = new Insets(3, 2, 3, 2);
        gbc.fill = GridBagConstraints.NONE;
        
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weighty = 0;
        JLabel filterLbl = new JLabel(Messages.getString(resourceBundle, "filter.label"));
        panel.add(filterLbl, gbc);
        
        gbc.gridx = 1;
        
        int filterType;
        int reportType = wizard.getSettings().getReportType();
        
        // Picks the kind of filter list from the report type: type 5 gets 2, type 1 gets 4 and
        // every other type gets 0, each with the same byte argument.
        if (reportType == 5)
            filterType = 2;
        else if (reportType == 1)
            filterType = 4;
        else
            filterType = 0;
        filterCombo = new FilterCombo(filterType, (byte) 20);
        panel.add(filterCombo, gbc);

        gbc.insets = new Insets(3, 2, 3, 3);
        highlightCheck = new JCheckBox(Messages.getString(resourceBundle,
            "report.data.highlight") + ":");
        gbc.gridx = 0;
        gbc.gridy = 1;
        panel.add(highlightCheck, gbc);
        highlightCheck.setVisible(showHighlightFilterCombo);
        
        gbc.insets = new Insets(3, 2, 3, 2);
        gbc.gridx = 1;
        // The highlight list uses kind 5 for report type 1 and kind 1 for all others, mirroring
        // the filter combo choice above.
        if (reportType == 1)
            highlightFilterCombo = new FilterCombo(5, (byte) 20);
        else
            highlightFilterCombo = new FilterCombo(1, (byte) 20);
        
        highlightFilterCombo.setVisible(showHighlightFilterCombo);
        panel.add(highlightFilterCombo, gbc);
        
        // Runs after the type-based visibility so that sort-only settings hide the filter and
        // highlight rows even when the report type would show them.
        if(settings.isSortOnly())
        {
        	filterLbl.setVisible(false);
        	filterCombo.setVisible(false);
        	highlightCheck.setVisible(false);
        	highlightFilterCombo.setVisible(false);
        }        
        
        JLabel lbl = new JLabel(
            Messages.getString(resourceBundle, "order.by"));
        gbc.gridx = 0;
        gbc.gridy = 2;
        panel.add(lbl, gbc);

        gbc.gridx = 1;
        orderByCombo = new JComboBox();
        // ipadx stays at 4 for every component added after this point, because the constraints
        // object is shared.
        gbc.ipadx = 4;
        panel.add(orderByCombo, gbc);
        
        lbl = new JLabel(
            Messages.getString(resourceBundle, "se.title") + ":");
        gbc.gridx = 0;
        gbc.gridy = 3;
        panel.add(lbl, gbc);
        lbl.setVisible(showHighlightFilterCombo);

        gbc.gridx = 1;
        seOrderCombo = new JComboBox();
        panel.add(seOrderCombo, gbc);
        seOrderCombo.setVisible(showHighlightFilterCombo);

        lbl = new JLabel(
            Messages.getString(resourceBundle, "query.title") + ":");
        gbc.gridx = 0;
        gbc.gridy = 4;
        panel.add(lbl, gbc);
        lbl.setVisible(showHighlightFilterCombo);

        gbc.gridx = 1;
        queryOrderCombo = new JComboBox();
        panel.add(queryOrderCombo, gbc);
        queryOrderCombo.setVisible(showHighlightFilterCombo);

        lbl = new JLabel(
            Messages.getString(resourceBundle, "url.title") + ":");
        gbc.gridx = 0;
        gbc.gridy = 5;
        panel.add(lbl, gbc);
        lbl.setVisible(showHighlightFilterCombo);

        gbc.gridx = 1;
        urlOrderCombo = new JComboBox();
        panel.add(urlOrderCombo, gbc);
        urlOrderCombo.setVisible(showHighlightFilterCombo);

        lbl = new JLabel(
            Messages.getString(resourceBundle, "sort.by") + ":");
        gbc.gridx = 0;
        gbc.gridy = 6;
        panel.add(lbl, gbc);
        lbl.setVisible(!showHighlightFilterCombo);

        gbc.gridx = 1;
        visibilitySortColumnCombo = new JComboBox();
        panel.add(visibilitySortColumnCombo, gbc);
        visibilitySortColumnCombo.setVisible(!showHighlightFilterCombo);

        lbl = new JLabel(
            Messages.getString(resourceBundle, "sort.order") + ":");
        gbc.gridx = 0;
        gbc.gridy = 7;
        panel.add(lbl, gbc);
        lbl.setVisible(!showHighlightFilterCombo);

        gbc.gridx = 1;
        visibilitySortOrderCombo = new JComboBox();
        panel.add(visibilitySortOrderCombo, gbc);
        visibilitySortOrderCombo.setVisible(!showHighlightFilterCombo);
        
        // An empty box in row 8 with weighty 1 soaks up the extra height, keeping the
        // northwest-anchored rows packed at the top of the panel.
        gbc.gridy = 8;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.anchor = GridBagConstraints.SOUTH;
        panel.add(Box.createVerticalBox(), gbc);
               
        // Filling the combos runs before any CommandListener is attached, so the selections made
        // while loading (adding the first item to an empty JComboBox selects it) do not write back
        // into the settings.
        populateCombos();
        
        // From here on every user change is routed through the shared listener; the command string
        // set on each control is what CommandListener matches.
        filterCombo.addActionListener(getCommandListener());
        filterCombo.setActionCommand(FILTER_COMMAND);

        highlightFilterCombo.addActionListener(getCommandListener());
        highlightFilterCombo.setActionCommand(HIGHLIGHT_FILTER_COMMAND);
        
        highlightCheck.addActionListener(getCommandListener());
        highlightCheck.setActionCommand(HIGHLIGHT_COMMAND);
        
        orderByCombo.addActionListener(getCommandListener());
        orderByCombo.setActionCommand(ORDER_BY_COMMAND);
        
        seOrderCombo.addActionListener(getCommandListener());
        seOrderCombo.setActionCommand(SE_ORDER_COMMAND);
        
        queryOrderCombo.addActionListener(getCommandListener());
        queryOrderCombo.setActionCommand(QUERY_ORDER_COMMAND);
        
        urlOrderCombo.addActionListener(getCommandListener());
        urlOrderCombo.setActionCommand(URL_ORDER_COMMAND);
        
        visibilitySortColumnCombo.addActionListener(getCommandListener());
        visibilitySortColumnCombo.setActionCommand(
            VISIBILITY_SORT_COLUMN_COMMAND);
        
        visibilitySortOrderCombo.addActionListener(getCommandListener());
        visibilitySortOrderCombo.setActionCommand(VISIBILITY_SORT_ORDER_COMMAND);

        return panel;
    }
    
    /**
     * The filter combos, the highlight toggle and the shared listener, created in
     * createFilterPanel and read by CommandListener and populateCombos.
     */
    private FilterCombo filterCombo;
    private FilterCombo highlightFilterCombo;
    private JCheckBox highlightCheck;
    private CommandListener commandListener;
    
    /**
     * Controls owned by the chart setup dialog, stored on the outer page; each new
     * ChartSetupDialog replaces them.
     */
    private JComboBox valueRangeCombo;
    private JComboBox timeRangeCombo;
    private JCheckBox showOnlyChartsCheck;
    /**
     * Modal dialog that edits chart options on the settings object passed in. Time range, custom
     * bounds, the only-charts flag and the value range are written the moment they change; the
     * max-value index and the chart-legend flag are also written when OK is pressed. Cancel only
     * hides the dialog, so changes already written stay in place.
     */
    class ChartSetupDialog extends EscapeDialog
    {
    	private ReportSettings template;
         ChartSetupDialog(ReportSettings template)
        {
            // Modal and owned by the main frame, so the caller's setVisible(true) blocks until OK
            // or Cancel hides the dialog.
            super(UserInterface.getMainFrame(), true);
            setTitle(Messages.getString(Application.GetResourceBundle(), "chart.setup"));
            this.template=template;
            setSize(250, 250);
            setLocationRelativeTo(UserInterface.getMainFrame());
            
            BuildChartDialog();
        }
        /**
         * Writes to the outer chartLegendCheck field, so it must run only after BuildChartDialog
         * has created that checkbox.
         */
        private void SetEnableLegendCheckBox(boolean enable, boolean selected)
        {
            chartLegendCheck.setEnabled(enable);
            chartLegendCheck.setSelected(selected);
        }
        /**
         * Builds the time-range, value-range, legend and only-charts controls. Each combo gets its
         * stored selection before its listener is attached, so opening the dialog never opens the
         * custom-range or custom-value input by itself.
         */
        private void BuildChartDialog()
        {
            JPanel panel = (JPanel) getContentPane();
            panel.setLayout(new BorderLayout());
            
            JPanel chartPanel;
            GridBagConstraints gc;
            JLabel timeLabel, valueLabel;
            
            valueRangeCombo = new JComboBox();
            timeRangeCombo = new JComboBox();
            
            chartLegendCheck = new JCheckBox(Messages.getString(Application.GetResourceBundle(),
                    "show.legend"));
            boolean showLegend=template.isShowChartLegend();
            // The legend box starts disabled when only charts are shown and takes its tick from
            // the stored chart-legend flag.
            SetEnableLegendCheckBox(!template.isOnlyCharts(), showLegend);
                        
            timeLabel = new JLabel(Messages.getString(Application.GetResourceBundle(),
            "pref.tab.timerange"));
            
            valueLabel = new JLabel(Messages.getString(Application.GetResourceBundle(),
                "maximum.value"));
            // Item order fixes the stored index: all, week, month, 3 months, 6 months, year, then
            // custom at index 6.
            timeRangeCombo.addItem(Messages.getString(Application.GetResourceBundle(),
                "timerange.all"));
            	timeRangeCombo.addItem(Messages.getString(Application.GetResourceBundle(),
            		"timerange.week"));
            	timeRangeCombo.addItem(Messages.getString(Application.GetResourceBundle(),
            		"timerange.month"));
            	timeRangeCombo.addItem(Messages.getString(Application.GetResourceBundle(),
            			"timerange.3month"));
            	timeRangeCombo.addItem(Messages.getString(Application.GetResourceBundle(),
            			"timerange.6month"));
            	timeRangeCombo.addItem(Messages.getString(Application.GetResourceBundle(),
            			"timerange.year"));
            	timeRangeCombo.addItem(Messages.getString(Application.GetResourceBundle(),
            		"timerange.custom"));
            		
            // The stored time range is used directly as an index, so it must lie between 0 and 6
            // or setSelectedIndex throws IllegalArgumentException.
            timeRangeCombo.setSelectedIndex(template.getTimeRange());	
            // Only the custom entry shows a tooltip, built from the wizard's stored range bounds.
            SetRangeTooltip(timeRangeCombo.getSelectedIndex() == 6,
								wizard.getSettings().getRangeStart(),
								wizard.getSettings().getRangeStop());	
            // Stores the new index first; picking custom (6) opens a modal SimpleTimeRangeDialog
            // seeded with the stored custom bounds and saves whatever start and stop it returns.
            // The tooltip is then refreshed from the range bounds.
            timeRangeCombo.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    template.setTimeRange(timeRangeCombo.getSelectedIndex());
                    
                    // index 6 is the custom time range
                    if (timeRangeCombo.getSelectedIndex() == 6)
                    {
                        int start=template.getCustomStart();
                        int stop=template.getCustomStop();
                        
                        SimpleTimeRangeDialog customTimeRangeDlg =
                        new SimpleTimeRangeDialog(project,
                        UserInterface.getMainFrame(),
                        AbstractApplication.GetResourceBundle(),
                        UserInterface.getDateFormatter(),
                        start, stop);
                        
                        customTimeRangeDlg.ShowDialog(UserInterface.getMainFrame());
                        
                    	template.setCustomStart(customTimeRangeDlg.GetStart());
                    	template.setCustomStop(customTimeRangeDlg.GetStop());
                    
                    }    
                   int st=template.getRangeStart();
            		int end=template.getRangeStop();
                   // A bound of -1 becomes 0, which SetRangeTooltip shows as the beginning or
                   // today label; for example start -1 and stop 2460000 gives "<beginning> -
                   // <formatted date>".
                   SetRangeTooltip(timeRangeCombo.getSelectedIndex() == 6,st==-1?0:st,end==-1?0:end);
                }
            });            
            
            JPanel chartOptPanel = new JPanel(new BorderLayout());
            chartOptPanel.setBorder(BorderFactory.createTitledBorder(
                Messages.getString(Application.GetResourceBundle(), "chart.config")));
            panel.add(chartOptPanel, BorderLayout.CENTER);
            
            chartPanel = new JPanel(new GridBagLayout());
            gc = new GridBagConstraints();
            gc.insets = new Insets(4, 4, 4, 4);
            
            gc.gridx = 0;
            gc.gridy = 0;
            gc.anchor = GridBagConstraints.WEST;
            chartPanel.add(timeLabel, gc);
            
            gc.gridx = 1;
            chartPanel.add(timeRangeCombo, gc);
            
            gc.gridy ++;
            gc.gridx = 0;
            chartPanel.add(valueLabel, gc);
            
            gc.gridx = 1;
            BuildValueRangeCombo();
            chartPanel.add(valueRangeCombo, gc);
            
            gc.gridx = 0;
            gc.gridy ++;
            gc.gridwidth = 2;
            chartPanel.add(chartLegendCheck, gc);
            showOnlyChartsCheck = new JCheckBox(Messages.getString(resourceBundle, "show.only.charts"));
            // Ticking only-charts forces the legend on and locks it; unticking unlocks the box and
            // restores its tick from the template's isShowLegend value.
            showOnlyChartsCheck.addActionListener(new ActionListener()
            {

                public void actionPerformed(ActionEvent e) {
                    boolean onlyCharts = showOnlyChartsCheck.isSelected();
                    template.setOnlyCharts(onlyCharts);
                    if(onlyCharts)//disable legend checkbox
                    	SetEnableLegendCheckBox(false, true);
                    else
                    	SetEnableLegendCheckBox(true, template.isShowLegend());//re-enabled
                }
                });
            // Report type 1 cannot switch to only-charts, so the box stays disabled at its stored
            // state.
            if(wizard.getSettings().getReportType() == 1)
            	 showOnlyChartsCheck.setEnabled(false);
            gc.gridx = 0;
            gc.gridy ++;
            gc.gridwidth = 2;
            chartPanel.add(showOnlyChartsCheck, gc);
            // setSelected does not fire ActionListeners, so loading the stored flag here does not
            // rerun the legend logic above; the legend's starting state comes from the call near
            // the top of this method.
            showOnlyChartsCheck.setSelected(template.isOnlyCharts());
            gc.insets = new Insets(5, 1, 5, 5);
            
            chartOptPanel.add(chartPanel, BorderLayout.CENTER);
            
            panel.add(GetButtonsPanel(), BorderLayout.SOUTH);
        }
         /**
          * Shows "min - max" only while the custom entry (value -1) is selected and clears the
          * tooltip otherwise; for example 1 and 50 gives "1 - 50". The selected item must be a
          * FormatOption.
          */
         public void SetValueRangeTooltip(int minValue, int maxValue)
        {
            if (((FormatOption) valueRangeCombo.getSelectedItem()).getValue() != -1)
                valueRangeCombo.setToolTipText(null);
            else
                valueRangeCombo.setToolTipText(minValue + " - " + maxValue);
        }
        /**
         * Both day numbers are Julian days turned into Gregorian dates through JulianDay and the
         * application date formatter. A value of 0 or less shows the "beginning" text for the
         * start or the "today" text for the stop; when doing is false the tooltip is cleared.
         */
        public void SetRangeTooltip(boolean doing, int startDay, int stopDay)
        {
        	if(doing)
            {
        		String start=startDay<=0?Messages.getString(Application.GetResourceBundle(),"backup.beginning"):
        			Application.GetDateFormatter().format(new JulianDay(startDay).GetGregorianDate());
        		String stop=stopDay<=0?Messages.getString(Application.GetResourceBundle(),"backup.today"):
    				Application.GetDateFormatter().format(new JulianDay(stopDay).GetGregorianDate());
        		timeRangeCombo.setToolTipText(start+" - "+stop);
            }                
        	else
        		timeRangeCombo.setToolTipText(null);
        }
        
        /**
         * OK and Cancel are centred in a FlowLayout; both only hide the dialog after their work,
         * leaving disposal to the caller.
         */
        private JPanel GetButtonsPanel()
        {
            JButton okBtn = new JButton(Messages.getString(
                Application.GetResourceBundle(), "button.ok"));
            JButton cancelBtn = new JButton(Messages.getString(
                Application.GetResourceBundle(), "button.cancel"));
            
            JPanel panel = new JPanel(new FlowLayout());
            
            okBtn.addActionListener(new ChartSetupOKAction());
            cancelBtn.addActionListener(new ChartSetupCancelAction());
            
            panel.add(okBtn);
            panel.add(cancelBtn);
            
            return panel;
        }
       
        /**
         * Adds one FormatOption per value from getMaxValueOptions, then a final custom entry with
         * value -1, so the custom entry's index equals the option count; options {0, 10, 50} sit
         * at indexes 0 to 2 and custom at 3. The stored max-value index is selected before the
         * listener is attached.
         */
        private void BuildValueRangeCombo()
        {
        	int [] values=wizard.getSettings().getMaxValueOptions();
           for (int i = 0; i < values.length; i++)
            {
           	 FormatOption option = new FormatOption(values[i],
                wizard.getSettings().getMaxValueLabel(values[i]), null);
                valueRangeCombo.addItem(option);
            }
            
            // custom entry
            FormatOption option = new FormatOption(-1,
                Messages.getString(Application.GetResourceBundle(),
                "timerange.custom"), null);
            valueRangeCombo.addItem(option);
            
            valueRangeCombo.setSelectedIndex(wizard.getSettings().getMaxValueIndex());
            SetValueRangeTooltip(wizard.getSettings().getMinValue(),
								 wizard.getSettings().getMaxValue());
            valueRangeCombo.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // The index is stored before the value is interpreted, so even a cancelled
                    // custom input leaves the custom entry recorded as selected.
                    wizard.getSettings().setMaxValueIndex(valueRangeCombo.getSelectedIndex());
                    
                    int value = ((FormatOption)valueRangeCombo.getSelectedItem()).getValue();
                    // 0 sets both bounds to 0; -1 asks for custom bounds; any other value v gives
                    // the range 1 to v, so picking 50 stores min 1 and max 50.
                    switch (value)
            		{
            		case 0://auto
                        wizard.getSettings().setMinValue(0);
                        wizard.getSettings().setMaxValue(0);
            			break;
            		case -1://custom
            			InputCustomValues(wizard.getSettings().getMinValue(),
            							  wizard.getSettings().getMaxValue());
            			break;
            		default:
            			wizard.getSettings().setMinValue(1);
            			wizard.getSettings().setMaxValue(value);
            		}
                }
            });
            
            valueRangeCombo.setRenderer(new FilterComboRenderer());
        }
        
        /**
         * Opens a ValueInputDialog seeded with the given bounds and returns at once if it was
         * cancelled. Both texts are parsed; if parsing fails, each bound not yet parsed keeps its
         * incoming value. Bounds that break a rule show a message and reopen the dialog seeded
         * with the rejected numbers, repeating until valid input or cancel.
         */
        protected void InputCustomValues(int minValue, int maxValue)
        {
            ValueInputDialog dialog = new ValueInputDialog(minValue, maxValue,
                AbstractUserInterface.getMainFrame());
            
            // 2 means the dialog was cancelled
            if (dialog.getResult() == 2)
                return;
            
            int min = minValue;
            int max = maxValue;
            
            String minStringValue = dialog.getMinText();
            String maxStringValue = dialog.getMaxText();
            
            try
            {
                min = Integer.parseInt(minStringValue);
                max = Integer.parseInt(maxStringValue);
            }
            catch (Exception e) {}
            
            // Equal or reversed bounds are rejected first; for example 10 and 10 fails here before
            // the sign check is reached.
            if (min >= max)
            {
                JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(),
                    Messages.getString(Application.GetResourceBundle(), "min.max.constraint"));
                
                InputCustomValues(min, max);
                return;
            }
            
            // Negative bounds are rejected next; for example -5 and 3 passes the order check but
            // fails here.
            if (min < 0 || max < 0)
            {
                JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(),
                    Messages.getString(Application.GetResourceBundle(), "min.max.constraint1"));
                
                InputCustomValues(min, max);
                return;
            }
            
        	// Only bounds that passed both checks reach the settings; for example "5" and "40"
        	// stores 5 and 40 and the tooltip shows "5 - 40".
        	wizard.getSettings().setMinValue(min);
        	wizard.getSettings().setMaxValue(max);
 
            SetValueRangeTooltip(min, max);
        }

        /**
         * Hides the dialog without undoing anything, since the listeners have already written
         * their changes.
         */
        class ChartSetupCancelAction extends AbstractAction
        {
            public void actionPerformed(ActionEvent e)
            {
                setVisible(false);
            }
        }
        /**
         * Commits the two values that are not written live, the max-value index and the
         * chart-legend flag, then hides the dialog.
         */
        class ChartSetupOKAction extends AbstractAction
        {
            public void actionPerformed(ActionEvent e)
            {
            	template.setMaxValueIndex(valueRangeCombo.getSelectedIndex());
                template.setShowChartLegend(chartLegendCheck.isSelected());
                setVisible(false);
            }
          
        }
    }
    
    /**
     * Single handler for all filter and sort controls, matching on the action command set in
     * createFilterPanel; each branch reads the control's current selection and stores it in the
     * settings.
     */
    class CommandListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            String cmd = e.getActionCommand();
            
            if (cmd.equals(FILTER_COMMAND))
            {
                // A null selection, as happens while the combo's items are being reset, is
                // ignored.
                Integer selected = (Integer)filterCombo.getSelectedItem();
                if (selected != null)
                {
                    int id = selected;
                    
                    // -2 is the entry that creates a new filter
                    if (id == -2)
                    {
                        ComplexFilterDialog filterDialog = new ComplexFilterDialog(UserInterface.getMainFrame());
                        id = filterDialog.ShowDialog();
                        
                        if (id != -1)
                        {
                            filterCombo.ResetItems(null, Application.GetStorage());
                            filterCombo.setSelectedItem(IntegerUtils.toInteger(id));
                        }
                        else
                        {
                            filterCombo.setSelectedItem(IntegerUtils.toInteger(wizard.getSettings().getFilterId()));
                            id = wizard.getSettings().getFilterId();
                        }
                    }                    
                    
                    // The combo's filter result set is copied into the settings only the first
                    // time; once set it is not replaced.
                    if (((ReportSettings) wizard.getSettings()).getFiltersResultSet() == null)
                    	((ReportSettings) wizard.getSettings()).setFiltersResultSet(filterCombo.GetFiltersResultSet());
                    
                    wizard.getSettings().setFilterId(id);
                }
            }
            else if (cmd.equals(HIGHLIGHT_FILTER_COMMAND))
            {
                Integer selected = (Integer)highlightFilterCombo.getSelectedItem();
                if (selected != null)
                {
                    int id = selected;
                    ((ReportSettings) wizard.getSettings()).setHighlightFilterId(id);
                }
            }
            else if (cmd.equals(HIGHLIGHT_COMMAND))
            {
                boolean selected = highlightCheck.isSelected();
                // The highlight filter combo can be used only while highlighting is on, matching
                // the starting state set in populateCombos.
                highlightFilterCombo.setEnabled(selected);
                
                ((ReportSettings) wizard.getSettings()).setHighlight(selected);
            }
            else if (cmd.equals(ORDER_BY_COMMAND))
            {
                int index = orderByCombo.getSelectedIndex();
                ((ReportSettings) wizard.getSettings()).setOrderBy(index);
                // A new primary order changes which secondary combos carry extra entries, so the
                // secondary lists and selections are rebuilt at once.
                updateSelectedOrder();
            }
            else if (cmd.equals(SE_ORDER_COMMAND))
            {
                ((ReportSettings) wizard.getSettings()).setSeOrder(seOrderCombo.getSelectedIndex());
            }
            else if (cmd.equals(QUERY_ORDER_COMMAND))
            {
                int index = queryOrderCombo.getSelectedIndex();
                ((ReportSettings) wizard.getSettings()).setQueryOrder(index);
            }
            else if (cmd.equals(URL_ORDER_COMMAND))
            {
                int index = urlOrderCombo.getSelectedIndex();
                ((ReportSettings) wizard.getSettings()).setUrlOrder(index);
            }
            else if (cmd.equals(VISIBILITY_SORT_COLUMN_COMMAND))
            {
                // This combo holds column ids, not indexes, so the stored value is the Integer
                // item itself; the first item, -1, stands for the domain/page entry.
                int index = (Integer)visibilitySortColumnCombo.getSelectedItem();
                ((ReportSettings) wizard.getSettings()).setVisibilitySortColumn(index);
            }
            else if (cmd.equals(VISIBILITY_SORT_ORDER_COMMAND))
            {
                int index = visibilitySortOrderCombo.getSelectedIndex();
                ((ReportSettings) wizard.getSettings()).setVisibilitySortOrder(index);
            }
        }
    }
    /**
     * Loads the filter lists, restores stored selections, and fills every sort combo with its base
     * items according to the report type. Base counts are 2 items for SE order, 3 for query and
     * URL order and 2 for visibility sort order; the add/remove logic in updateOrderItems and
     * updateSelectedOrder tests these counts.
     */
    private void populateCombos()
    {
        ReportSettings report = (ReportSettings)wizard.getSettings();
        boolean proReport = report.isProReport();
        int type = report.getReportType();

        filterCombo.ResetItems(null, Application.GetStorage());
        highlightFilterCombo.ResetItems(null, Application.GetStorage());
        // Reports that are not pro drop the change filters from both lists before the stored ids
        // are matched.
        if(!proReport)
        {
            filterCombo.RemoveChangeFilters(null);
            highlightFilterCombo.RemoveChangeFilters(null);
        }
        
        Integer filterId = IntegerUtils.toInteger(report.getFilterId());
        // A stored filter id missing from the reloaded list falls back to 0 in the settings and to
        // the first entry in the combo; the highlight filter follows the same rule below.
        if (filterCombo.IndexOfItem(filterId) != -1)
            filterCombo.setSelectedItem(filterId);
        else
        {
            report.setFilterId(0);
            filterCombo.setSelectedIndex(0);
        }

        filterId = IntegerUtils.toInteger(report.getHighlightFilterId());
        if (highlightFilterCombo.IndexOfItem(filterId) != -1)
            highlightFilterCombo.setSelectedItem(filterId);
        else
        {
            highlightFilterCombo.setSelectedIndex(0);
            report.setHighlightFilterId(0);
        }
        
        boolean highlight = report.isHighlight();
        highlightCheck.setSelected(highlight);
        highlightFilterCombo.setEnabled(highlight);
        
        // Each report type gets exactly two order-by entries, so the stored order-by index is 0 or
        // 1; for type 2 the pair depends on the overview type, and a type not listed leaves the
        // combo empty.
        switch (type)
        {
            case 0:
            case 1:
                orderByCombo.addItem(Messages.getString(resourceBundle, "cr.se"));
                orderByCombo.addItem(Messages.getString(resourceBundle, "query.title"));
                break;
            case 2:
            	int votesType = report.getOverviewType();
            	if (votesType == 2)
            	{
                orderByCombo.addItem(Messages.getString(resourceBundle, "cr.se"));
                orderByCombo.addItem(Messages.getString(resourceBundle, "query.title"));
            	}
            	else if (votesType == 0)
            	{
                orderByCombo.addItem(Messages.getString(resourceBundle, "url.title"));
                orderByCombo.addItem(Messages.getString(resourceBundle, "query.title"));
            	}
            	else if (votesType == 1)
            	{
                orderByCombo.addItem(Messages.getString(resourceBundle, "url.title"));
                orderByCombo.addItem(Messages.getString(resourceBundle, "cr.se"));
            	}
                break;
            case 3:
                orderByCombo.addItem(Messages.getString(resourceBundle, "url.title"));
                orderByCombo.addItem(Messages.getString(resourceBundle, "query.title"));
                break;
            case 4:
                orderByCombo.addItem(Messages.getString(resourceBundle, "cr.se"));
                orderByCombo.addItem(Messages.getString(resourceBundle, "url.title"));
                break;
            case 5:
                orderByCombo.addItem(Messages.getString(resourceBundle, "urls.on.rows"));
                orderByCombo.addItem(Messages.getString(resourceBundle, "urls.on.columns"));
                break;
        }
        seOrderCombo.addItem(resourceBundle.getString("ascending"));
        seOrderCombo.addItem(resourceBundle.getString("descending"));
 
        queryOrderCombo.addItem(resourceBundle.getString("ascending"));
        queryOrderCombo.addItem(resourceBundle.getString("descending"));
        // Query and URL order have a third entry, so their stored index can be 2, while SE order
        // has only ascending and descending at this point.
        queryOrderCombo.addItem(resourceBundle.getString("prjset.button"));

        urlOrderCombo.addItem(resourceBundle.getString("ascending"));
        urlOrderCombo.addItem(resourceBundle.getString("descending"));
        urlOrderCombo.addItem(resourceBundle.getString("prjset.button"));
        
        visibilitySortOrderCombo.addItem(resourceBundle.getString(
            "ascending"));
        visibilitySortOrderCombo.addItem(resourceBundle.getString(
            "descending"));

        visibilitySortColumnCombo.addItem(IntegerUtils.toInteger(-1));//index and desc
        // The remaining entries are the visibility column ids, which the renderer below also uses
        // as positions in COLUMN_NAMES.
        for (int i = 0; i < VisibilityTableOutputPanel.COLUMN_IDS.length; i++)
            visibilitySortColumnCombo.addItem(IntegerUtils.toInteger(
                VisibilityTableOutputPanel.COLUMN_IDS[i]));
        // Shows each id by name: -1 becomes the domain/page label and any other id indexes
        // VisibilityTableOutputPanel.COLUMN_NAMES. A private JList supplies the default selection
        // and background colours, since the label is built fresh on each call.
        visibilitySortColumnCombo.setRenderer(new ListCellRenderer()
        {
        private JList listRef = new JList();
            public Component getListCellRendererComponent(
                JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus)
            {
                Integer domainPageNumber = (Integer) value;
                JLabel label = null;
                if(domainPageNumber.intValue()==-1)
                	label=new JLabel(Messages.getString(resourceBundle,
                    "domain.page"));
                else
                	label = new JLabel(Messages.getString(resourceBundle,
                    VisibilityTableOutputPanel.COLUMN_NAMES[domainPageNumber.intValue()]));
                if (isSelected)
                {
                    label.setForeground(listRef.getSelectionForeground());
                    label.setBackground(listRef.getSelectionBackground());
                }
                else
                {
                    label.setForeground(listRef.getForeground());
                    label.setBackground(listRef.getBackground());
                }
                label.setOpaque(true);
                return label;
            }
        });
        // Selection runs last, after every combo has its full set of items.
        updateSelectedOrder();
    }
    
    /**
     * Also refreshes column-selection visibility; those controls are created later by
     * createLayoutPanel, hence the null check. For report type 2 it moves the "overview.table"
     * entry to the secondary combo of the order-by item that was not picked. For example, with
     * overview type 0 (URL, query) and index 1, the URL combo gains the entry and the query combo
     * loses it.
     */
    private void updateOrderItems(int type, int index)
    {
        boolean visible = ((ReportSettings) wizard.getSettings()).isColumnSelectionAvailable();
        if (selectColumnsSetupButton != null && selectColumnsCheck != null)
        {
            selectColumnsSetupButton.setVisible(visible);
            selectColumnsCheck.setVisible(visible);
            
            ensureSelectColumnsListeners();
        }
        
        switch (type)
        {
            case 0:
                if (index == 0)
                {
                    // The URL combo holds 3 base items, so a count of 4 means the extra entry is
                    // present; the query combo uses the same test.
                    if (urlOrderCombo.getItemCount() == 4)
                        urlOrderCombo.removeItem(
                            resourceBundle.getString("overview.table"));
                    if (queryOrderCombo.getItemCount() < 4)
                        queryOrderCombo.addItem(
                            resourceBundle.getString("overview.table"));
                }
                else
                {
                    if (urlOrderCombo.getItemCount() < 4)
                        urlOrderCombo.addItem(
                            resourceBundle.getString("overview.table"));
                    if (queryOrderCombo.getItemCount() == 4)
                        queryOrderCombo.removeItem(
                            resourceBundle.getString("overview.table"));
                }
                break;
                
            case 1:
                if (index == 0)
                {
                    if (urlOrderCombo.getItemCount() == 4)
                        urlOrderCombo.removeItem(
                            resourceBundle.getString("overview.table"));
                    if (seOrderCombo.getItemCount() < 4)
                        seOrderCombo.addItem(
                            resourceBundle.getString("overview.table"));
                }
                else
                {
                    if (urlOrderCombo.getItemCount() < 4)
                        urlOrderCombo.addItem(
                            resourceBundle.getString("overview.table"));
                    if (seOrderCombo.getItemCount() > 5)
                    {}
                    else
                        seOrderCombo.removeItem(
                            resourceBundle.getString("overview.table"));
                }
                break;
                
            case 2:
                if (index == 0)
                {
                    // The SE combo starts with 2 base items, so here a count of 3 marks the extra
                    // entry, while the query combo's marker is 4.
                    if (queryOrderCombo.getItemCount() == 4)
                    {}
                    else
                        queryOrderCombo.addItem(
                            resourceBundle.getString("overview.table"));
                    if (seOrderCombo.getItemCount() == 3)
                        seOrderCombo.removeItem(
                            resourceBundle.getString("overview.table"));
                }
                else
                {
                    if (seOrderCombo.getItemCount() == 3)
                    {}
                    else
                        seOrderCombo.addItem(
                            resourceBundle.getString("overview.table"));
                    if (queryOrderCombo.getItemCount() == 4)
                        queryOrderCombo.removeItem(
                            resourceBundle.getString("overview.table"));
                }
                break;
        }
    }
    
    /**
     * Selects the stored order-by index, adjusts the secondary combos' extra entries for the
     * report type, then restores each stored secondary selection. Called once while the combos are
     * first filled and again on every order-by change.
     */
    private void updateSelectedOrder()
    {
        ReportSettings report = (ReportSettings)wizard.getSettings();
        int column = report.getOrderBy();
        orderByCombo.setSelectedIndex(column);

        int type = report.getReportType();
        switch (type)
        {
            case 2:
            	int votesType = report.getOverviewType();
                updateOrderItems(votesType, report.getOrderBy());
                break;
            // Types 3 and 4 add the two ".pos" ordering entries to the SE or query combo once; the
            // item-count guard stops a repeat call from adding them twice.
            case 3:
            	if (seOrderCombo.getItemCount() > 2)
            	{

            	}
            	else
            	{
	                seOrderCombo.addItem(
	                    resourceBundle.getString("ascending.pos"));
	                seOrderCombo.addItem(
	                    resourceBundle.getString("descending.pos"));
            	}         
                break;
            case 4:
            	if (queryOrderCombo.getItemCount() > 3)
            	{

            	}
            	else
            	{
	                queryOrderCombo.addItem(
	                    resourceBundle.getString("ascending.pos"));
	                queryOrderCombo.addItem(
	                    resourceBundle.getString("descending.pos"));
            	}
                break;
            // Other types strip any "overview.table" entry from the SE and query combos, using the
            // same count markers as updateOrderItems.
            default:
                if (seOrderCombo.getItemCount() == 3)
                    seOrderCombo.removeItem(
                        resourceBundle.getString("overview.table"));
                if (queryOrderCombo.getItemCount() == 4)
                    queryOrderCombo.removeItem(
                        resourceBundle.getString("overview.table"));
                break;
        }
        // URL ordering cannot be changed for report types 0 and 1.
        if (type == 0
            || type == 1)
            urlOrderCombo.setEnabled(false);
        else
            urlOrderCombo.setEnabled(true);
        
        int combo = report.getSeOrder();
        try
        {
            // For type 2 a stored SE order of 3 points at the last SE entry, whatever its real
            // index; for example with 3 items it selects index 2.
            if (type == 2 && combo == 3)
            {
                combo = seOrderCombo.getItemCount() - 1;
            }
            // A stored index beyond the current list makes setSelectedIndex throw
            // IllegalArgumentException, which is swallowed so the combo keeps its present
            // selection; the same holds for the selections below.
            seOrderCombo.setSelectedIndex(combo);
        }
        catch (Exception e) {}
        
        combo = report.getQueryOrder();
        try
        {
            queryOrderCombo.setSelectedIndex(combo);
        }
        catch (Exception e) {}
        
        combo = report.getUrlOrder();
        try
        {
            urlOrderCombo.setSelectedIndex(combo);
        }
        catch (Exception e) {}
        
        combo = report.getVisibilitySortColumn();
        try
        {
            visibilitySortColumnCombo.setSelectedItem(IntegerUtils.toInteger(combo));
        }
        catch (Exception e) {}
        // Sort column -1 is the only case with a third sort-order entry, so it is added before the
        // stored sort order is selected, letting a stored index of 2 resolve.
        if (combo == -1 && visibilitySortOrderCombo.getItemCount() < 3)
        {
            visibilitySortOrderCombo.addItem(
                resourceBundle.getString("prjset.button"));
        }
        combo = report.getVisibilitySortOrder();
        try
        {
            visibilitySortOrderCombo.setSelectedIndex(combo);
        }
        catch (Exception e) {}
        if (orderItemListener == null)
        {
            // Keeps that third entry in step with later sort-column changes. It is registered
            // before the CommandListener, and Swing notifies action listeners newest first, so the
            // new column is already in the settings when this runs.
            orderItemListener = new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        if (report.getVisibilitySortColumn() == -1)
                        {
                            if (visibilitySortOrderCombo.getItemCount() < 3)
                                visibilitySortOrderCombo.addItem(
                                    resourceBundle.getString("prjset.button"));
                        }
                        else
                        {
                            if (visibilitySortOrderCombo.getItemCount() == 3)
                                visibilitySortOrderCombo.removeItemAt(2);
                        }
                    }
                };
            visibilitySortColumnCombo.addActionListener(orderItemListener);
        }
    }

    /**
     * The argument is the one-table state: it is stored, and page breaks can be edited only while
     * it is off. Turning it on also clears a ticked page break, both in the box and in the
     * settings.
     */
    private void setPageBreakEnabled(boolean enable)
    {
        ReportSettings s = (ReportSettings) wizard.getSettings();
        s.setOneTable(enable);
        pageBreakCheck.setEnabled(!enable);
        
        if (enable && pageBreakCheck.isSelected())
        {
            pageBreakCheck.setSelected(false);
            s.setPageBreak(false);
        }
    }
    /**
     * Replaces the selection with an all-true array of the same length, so the number of columns
     * never changes here.
     */
    private void selectAllColumns()
    {
    	ReportSettings s=(ReportSettings)wizard.getSettings();
    	boolean[] columns=new boolean[s.getSelectedColumns().length];
        for (int i = 0; i < columns.length; i++)
            columns[i] = true;
        s.setSelectedColumns(columns);
    }
    
    /**
     * Adds the two listeners only if the controls have none yet, so repeated calls from
     * initLayoutControls and updateOrderItems do not stack duplicate handlers.
     */
    private void ensureSelectColumnsListeners()
    {
        if (selectColumnsCheck.getActionListeners() == null
            || selectColumnsCheck.getActionListeners().length == 0)
            selectColumnsCheck.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                	// Ticking "all columns" disables the setup button and selects every column;
                	// unticking only re-enables the button and leaves the selection as it is.
                	selectColumnsSetupButton.setEnabled(!selectColumnsCheck.isSelected());
                    if (selectColumnsCheck.isSelected())
                    {
                        selectAllColumns();
                    }
                }
            });
        if (selectColumnsSetupButton.getActionListeners() == null
            || selectColumnsSetupButton.getActionListeners().length == 0)
            selectColumnsSetupButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    editSelectedColumns();
                }
            });
    }

    /**
     * Loads every layout control from the settings and attaches the listeners that write back to
     * them. Must run after createLayoutPanel has created the controls; the null checks cover
     * controls that exist only for some report types.
     */
    private void initLayoutControls()
    {
        final ReportSettings s = (ReportSettings) wizard.getSettings();
        
        reportColorCheck.setSelected(s.isReportColor());
        reportColorListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                s.setReportColor(reportColorCheck.isSelected());
            }
        };
        reportColorCheck.addActionListener(reportColorListener);
        reportColorCheck.setVisible(s.isReportColorAvailable());
        
        boolean enabled = s.isShowLegend();
        legendCheck.setSelected(enabled);
        legendCheck.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                boolean enabled = legendCheck.isSelected();
                s.setShowLegend(enabled);
                
                legendEachPageCheck.setEnabled(enabled);
            }
        });
        legendCheck.setVisible(s.isLegendAvailable());
        
        // The per-page legend option is usable only when the legend is on, and shows only in
        // display mode 0 while the legend box itself is visible.
        legendEachPageCheck.setEnabled(enabled);
        boolean visible = s.getDisplayMode() == 0;
        int type = s.getReportType();
        legendEachPageCheck.setVisible(visible && legendCheck.isVisible());
        legendEachPageCheck.setSelected(s.isLegendOnEachPage());
        legendEachPageCheck.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                s.setLegendOnEachPage(legendEachPageCheck.isSelected());
            }
        });

        noResultsCheck.setSelected(s.isShowNoResults());
        noResultsCheck.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                s.setShowNoResults(noResultsCheck.isSelected());
            }
        });
        // The no-results option is hidden for report types 2 and 5.
        noResultsCheck.setVisible(type != 2
                                  && type != 5);
        
        // insertVisibilityCheck is null for report types 1 and 5, because createVisibilityPanel
        // builds nothing for them.
        if (insertVisibilityCheck != null)
        {
            boolean visibilityEnabled = s.isInsertVisibility();
            insertVisibilityCheck.setSelected(visibilityEnabled);
            insertVisibilityCheck.addItemListener(new InsertVisibilityListener());
            
            if(visibilitySetupButton != null)
                visibilitySetupButton.setEnabled(insertVisibilityCheck.isSelected());
        }
        
        if (s.getReportType() == 2)
        {
            boolean canEnableGain = s.isGainLossAvailable();
            gainLossCheck.setEnabled(canEnableGain);
            // Gain/loss stays ticked only if it is both stored and available, and the result is
            // written back; a stored true with gain/loss unavailable is saved as false.
            gainLossCheck.setSelected(s.isShowGainLoss() && canEnableGain);
            s.setShowGainLoss(gainLossCheck.isSelected());
            
            gainLossCheck.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    s.setShowGainLoss(gainLossCheck.isSelected());
                }
            });
            
            oneTableCheck.setSelected(s.isOneTable());
            oneTableCheck.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    s.setOneTable(oneTableCheck.isSelected());
                    setPageBreakEnabled(oneTableCheck.isSelected());
                }
            });
            
            int mode = s.getDisplayMode();
            visible = mode == 0 || mode == 1;
            pageBreakCheck.setVisible(visible);
            pageBreakCheck.setSelected(s.isPageBreak());
            pageBreakCheck.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    s.setPageBreak(pageBreakCheck.isSelected());
                }
            });
        }
        
        insertChartCheck.setSelected(wizard.getSettings().isInsertChart());
        insertChartCheck.setVisible(wizard.getSettings().isChartAvailable());
        chartSetupButton.setVisible(wizard.getSettings().isChartAvailable());
        
        enabled = wizard.getSettings().isInsertChart();
        insertChartCheck.setSelected(enabled);
        chartSetupButton.setEnabled(enabled);
        
        visible = ((ReportSettings)wizard.getSettings()).isColumnSelectionAvailable();
        if (visible)
        {
            
            boolean[] columns = wizard.getSettings().getSelectedColumns();
            
            // "All columns" shows ticked only when no entry is false; for example {true, false,
            // true} leaves it unticked and the setup button enabled, while an empty array counts
            // as all selected.
            boolean allSelected = true;
            for (int i = 0; i < columns.length; i++)
            {
                if(!columns[i])
                {
                	allSelected = false;
                	break;
                }
                	
            }
            
            selectColumnsCheck.setSelected(allSelected);
            selectColumnsSetupButton.setEnabled(!selectColumnsCheck.isSelected());
            ensureSelectColumnsListeners();
        }
        
        selectColumnsSetupButton.setVisible(visible);
        selectColumnsCheck.setVisible(visible);
        // Applies the one-table rule at start-up, so a stored one-table setting also disables, and
        // if needed clears, the page-break option.
        if (oneTableCheck != null)
            setPageBreakEnabled(oneTableCheck.isSelected());
        if (bestUrlCheck != null)
        {
            bestUrlCheck.setSelected(((ReportSettings)wizard.getSettings()).isDisplayBestUrl());
            bestUrlCheck.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    ReportSettings template = (ReportSettings)wizard.getSettings();
                    template.setDisplayBestUrl(bestUrlCheck.isSelected());
                }
            });
        }
        
        boolean chartsVisible = type == 5 && wizard.getSettings().isChartAvailable();
        visibilityChartsCheck.setVisible(chartsVisible);
        visibilityChartsSetupButton.setVisible(chartsVisible);
        
        // The setup button is enabled only while visibility charts are off, the same rule as in
        // refreshState and the check's listener.
        visibilityChartsCheck.setSelected(s.isShowVisibilityCharts());
        visibilityChartsSetupButton.setEnabled(!s.isShowVisibilityCharts());
    }
    
    /**
     * Opens a column picker that matches the report type and display mode; display mode 3 switches
     * to the trend column sets. Feature flags decide which columns cannot be selected, and trend
     * mode decides which cannot be deselected. Types 1 and 2 may end with no columns selected.
     */
    private void editSelectedColumns()
    {
        boolean[] select = wizard.getSettings().getSelectedColumns();
        int type = wizard.getSettings().getReportType();
    	int mode = wizard.getSettings().getDisplayMode();
    	boolean trendCollections = mode == 3;
    	String title = Messages.getString(resourceBundle,"currentrank.selectcolumns.title");
    	String[] names = null;
    	int[] ids = null;
    	boolean enforceOne = true;
    	int[] cantSelect = null, cantDeselect = null;
        switch (type)
        {
            case 0:
                names = trendCollections ? CurrentRankColumns.TREND_COLUMN_NAMES
                    : CurrentRankColumns.COLUMN_NAMES;
                ids = trendCollections ? CurrentRankColumns.TREND_COLUMN_IDS
                    : CurrentRankColumns.COLUMN_IDS;
                if(!FeatureFlags.isFullVersion())
                	cantSelect = new int[] { 5,
                    6,};
                if(trendCollections)
                {
                	cantDeselect = new int[] { 8,
                            9,
                            10,
                            7,};
                }
                break;
            case 1:
                names = TopSitesReport.COLUMN_NAMES;
                ids = TopSitesReport.COLUMN_IDS;
                enforceOne = false;
                if(!FeatureFlags.isFullVersion())
                	cantSelect = new int[] { 1, 2 };
                break;
            case 2:
                names = OverviewReport.COLUMN_NAMES;
                ids = OverviewReport.COLUMN_IDS;
                enforceOne = false;
                if(!FeatureFlags.isFullVersion())
                	cantSelect = new int[] { 0, 1 };
                break;
            case 3:
	                names = trendCollections ? ReportController.TREND_COLUMN_NAMES
	                    : ReportController.COLUMN_NAMES;
	                ids = trendCollections ? ReportController.TREND_COLUMN_IDS
	                    : ReportController.COLUMN_IDS;
	                if(trendCollections)
	                {
	                	cantDeselect = new int[] { 6,
                        7,
                        8,};
	                }
                break;
            case 4:
                names = trendCollections? KeywordRankController.TREND_COLUMN_NAMES 
                    : KeywordRankController.COLUMN_NAMES;
                ids = trendCollections? KeywordRankController.TREND_COLUMN_IDS 
                    : KeywordRankController.COLUMN_IDS;
                if(trendCollections)
                {
                	cantDeselect = new int[] { 7,
	                    6,
	                    8 };
                }
                break;
            case 5:
            	title = Messages.getString(resourceBundle,"select.items.visibility");
            	ids = VisibilityTableOutputPanel.COLUMN_IDS;
            	names = VisibilityTableOutputPanel.COLUMN_NAMES;
                if(!FeatureFlags.isFullVersion())
                	cantSelect = new int[] { 18, 19 };
                break;
            // Any other report type uses the simpler ColumnSelectionDialog, stores its result and
            // returns without touching the column order.
            default:
                {
                    select = (new ColumnSelectionDialog(UserInterface.getMainFrame(), select,
                        type == 0, wizard.getSettings().isProReport())).selectColumns();
                    wizard.getSettings().setSelectedColumns(select);
                }
                return;
        }
        SelectItemsAndOrder dialog = new SelectItemsAndOrder(
        		(JDialog)wizard.getView().getWindow(),
        		resourceBundle, names, ((ReportSettings) wizard.getSettings())
                .getColumnOrder(), wizard.getSettings().getSelectedColumns(),
                title, ids);
        dialog.SetCannotSelect(cantSelect);
        dialog.SetCannotDeselect(cantDeselect);
        dialog.SetCannotDeselectAll(enforceOne);

        // Only a result of 0 adopts the new selection and order; any other result writes back the
        // selection array read at the start, leaving it unchanged.
        if (dialog.Show() == 0)
        {
            select = dialog.GetSelect();
            ((ReportSettings) wizard.getSettings()).setColumnOrder(dialog.GetOrder());
        }

        wizard.getSettings().setSelectedColumns(select);
    }
    /**
     * Stacks the header/footer, chart, column, colour, no-results, legend, gain/loss, visibility,
     * one-table/page-break and best-URL rows in a grid, then calls initLayoutControls. The
     * header/footer checkbox must exist before createHeaderFooterPanel runs, because that method
     * reads its selection.
     */
    private JPanel createLayoutPanel()
    {
        JPanel panel = new JPanel(new BorderLayout());
        JPanel toggles = new JPanel(new GridBagLayout());
        
        panel.add(toggles, BorderLayout.CENTER);
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(1, 0, 2, 2);
        
        {
            useHeaderFooterCheck = new JCheckBox(Messages.getString(
                Application.GetResourceBundle(), "use.hf"));
            useHeaderFooterCheck.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    headerFooterSetupButton.setEnabled(
                        useHeaderFooterCheck.isSelected());
                    headerFooterCombo.setEnabled(useHeaderFooterCheck.isSelected());
                    wizard.getSettings().setUseHeaderFooter(useHeaderFooterCheck.isSelected());
                }
            });
            // Set after the listener is added, but setSelected fires no ActionListener, so the
            // header/footer combo and button take their enabled state from the check inside
            // createHeaderFooterPanel instead.
            useHeaderFooterCheck.setSelected(wizard.getSettings().isUseHeaderFooter());
            gbc.anchor = GridBagConstraints.WEST;
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.gridwidth = 2;
            gbc.weighty = 0;
            gbc.gridheight = 1;
            toggles.add(useHeaderFooterCheck, gbc);


        }
        
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridy++;
        gbc.insets = new Insets(1, 20, 2, 2);
        toggles.add(createHeaderFooterPanel(), gbc);
        gbc.insets = new Insets(1, 0, 2, 2);
        
        gbc.gridx = 0;
        gbc.gridy++;
        toggles.add(createChartPanel(), gbc);
        
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridy++;
        gbc.gridx = 0;
        toggles.add(createCurrentRankColumnsPanel(), gbc);
        
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 0;
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(0,0,0,0);
        reportColorCheck = new JCheckBox(Messages.getString(resourceBundle, 
            "pref.tab.reportcolor"));
        toggles.add(reportColorCheck, gbc);

 
        gbc.insets = new Insets(0,0,0,0);
        gbc.gridx = 0;
        gbc.gridy++;
        noResultsCheck = new JCheckBox(Messages.getString(resourceBundle, 
            "custom.report.nores"));
        gbc.gridwidth = 2;
        toggles.add(noResultsCheck, gbc);
   
        gbc.gridy++;
        gbc.gridwidth = 2;
        JPanel legendPanel = new JPanel(new BorderLayout());
        toggles.add(legendPanel, gbc);
        legendCheck = new JCheckBox(Messages.getString(resourceBundle, "show.legend"));
        legendPanel.add(legendCheck, BorderLayout.WEST);
        legendEachPageCheck = new JCheckBox(Messages.getString(resourceBundle, 
        "show.legend.each.page"));
        legendPanel.add(legendEachPageCheck, BorderLayout.EAST);
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        
		gbc.gridy++;
		int type = ((ReportSettings)wizard.getSettings()).getReportType();
        if (type == 2)
        {
	        gainLossCheck = new JCheckBox(Messages.getString(resourceBundle,
	            "overview.show.gain.loss"));
	        gbc.gridy ++;
	        toggles.add(gainLossCheck, gbc);
        }

		JPanel visibilityPanel = createVisibilityPanel();
		if (visibilityPanel != null)
        {
			// The visibility panel is placed with its own constraints one row below gbc's current
			// row; gbc is then restored with its gridy unchanged, and the increments before each
			// later row move them past the visibility row.
			GridBagConstraints visibilityConstraints = gbc;
			
			gbc = new GridBagConstraints();
			gbc.gridy = visibilityConstraints.gridy;
			gbc.weightx = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridy++;
			
			gbc.insets = new Insets(1, 0, 2, 2);
			gbc.gridwidth = 2;
			toggles.add(visibilityPanel, gbc);
			gbc = visibilityConstraints;
        }
        gbc.gridy++;
        
        if (type == 2)
        {
	        gbc.gridx = 0;
	        gbc.gridwidth = 2;
	        oneTableCheck = new JCheckBox(Messages.getString(resourceBundle,
	            "overview.one.table"));
	        gbc.gridy ++;
	        toggles.add(oneTableCheck, gbc);
	        pageBreakCheck = new JCheckBox(Messages.getString(resourceBundle,
	            "overview.page.break"));
	        gbc.gridy ++;
	        toggles.add(pageBreakCheck, gbc);
        }
        if (type == 0
            || type == 3
            || type == 4)
        {
        	bestUrlCheck  = new JCheckBox(Messages.getString(resourceBundle,
            "display.best.url"));
        	gbc.gridx = 0;
        	gbc.gridy ++;
        	toggles.add(bestUrlCheck, gbc);
        }
        
        gbc.gridy++;
        gbc.gridwidth = 2;
        gbc.gridx = 0;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.VERTICAL;
        // An empty box with weighty 1 takes the spare height so the toggles stay at the top.
        toggles.add(Box.createVerticalBox(), gbc);
        
        panel.setBorder(BorderFactory.createTitledBorder(Messages.getString(
            resourceBundle, "layout")));
        
        initLayoutControls();
        
        return panel;
    }
    
	/**
	 * Reloads the header/footer templates from application storage. Because the item listener is
	 * already attached, clearing the combo and adding the first template both pass through it; the
	 * final setSelectedIndex then reselects the stored template if one matches. With no templates
	 * a single text entry is added, and selecting it stores id -1.
	 */
	private void populateHeaderFooterTemplates()
    {
	    ArrayList templates = AbstractApplication.GetApplicationStorage().getHeaderFooterTemplates();
        
        int templateId = wizard.getSettings().getHeaderFooterId();
        
        headerFooterCombo.removeAllItems();
        int idx = -1;
        for (int i = 0; i < templates.size(); i++)
        {
            UITemplate template = (UITemplate) templates.get(i);
            if (template.GetId() == templateId)
            {
                idx = i;
            }
            headerFooterCombo.addItem(template);
        }
        
        if (idx != -1)
            headerFooterCombo.setSelectedIndex(idx);
        if(headerFooterCombo.getItemCount()==0)
	        headerFooterCombo.addItem(Messages.getString(resourceBundle, "afterupdate.noaction"));
    }
	
	/**
	 * The checkbox takes the spare width and the setup button keeps its natural size; their
	 * listeners are attached later by ensureSelectColumnsListeners.
	 */
	private JPanel createCurrentRankColumnsPanel()
	{
        selectColumnsCheck = new JCheckBox(Messages.getString(resourceBundle,
            "currentrank.selectcolumns.check"));
		
		selectColumnsSetupButton = new JButton(
		    Messages.getString(resourceBundle, "setup"));
		
		JPanel panel = new JPanel(new GridBagLayout());
		
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridy = 0;
		gc.gridx = 0;
		gc.anchor = GridBagConstraints.WEST;
		gc.weightx = 1;
		gc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(selectColumnsCheck, gc);
		gc.gridx++;
		gc.fill = GridBagConstraints.NONE;
		gc.weightx = 0;
		panel.add(selectColumnsSetupButton, gc);
		
		return panel;
	}
	
	private JPanel createChartPanel()
	{
	    // Builds the chart row and the visibility-chart row. Both setup buttons open modal editors
	    // that write straight into the settings.
	    chartSetupButton = new JButton(Messages.getString(resourceBundle, "setup"));
	    
	    insertChartCheck = new JCheckBox(Messages.getString(resourceBundle,
	        "insert.chart"));
	    
	    JPanel panel = new JPanel(new GridBagLayout());
	    
	    GridBagConstraints gc = new GridBagConstraints();
	    gc.gridy = 0;
	    gc.gridx = 0;
	    gc.anchor = GridBagConstraints.WEST;
	    gc.weightx = 1;
	    gc.fill = GridBagConstraints.HORIZONTAL;
	    panel.add(insertChartCheck, gc);
	    gc.gridx++;
	    gc.weightx = 0;
	    gc.fill = GridBagConstraints.NONE;
	    panel.add(chartSetupButton, gc);
	    insertChartCheck.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                boolean enabled = insertChartCheck.isSelected();
                wizard.getSettings().setInsertChart(enabled);
                chartSetupButton.setEnabled(enabled);
            }
        });
        
        chartSetupButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // A new dialog is built each time over the current settings, replacing the page's
                // chart-dialog control fields.
                ChartSetupDialog dialog = new ChartSetupDialog(
                    (ReportSettings)wizard.getSettings());
                
                dialog.setVisible(true);
            }
        });
        
        // These two labels are fetched with getDefaultString, not from the page's resource bundle.
        visibilityChartsCheck = new JCheckBox(Messages.getDefaultString("show.visibility.charts"));
        gc.gridx = 0;
        gc.gridy = 1;
        panel.add(visibilityChartsCheck, gc);
        visibilityChartsCheck.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                boolean enabled = visibilityChartsCheck.isSelected();
                ((ReportSettings)wizard.getSettings()).setShowVisibilityCharts(enabled);
                
                visibilityChartsSetupButton.setEnabled(!enabled);
            }
        });
        
        visibilityChartsSetupButton = new JButton(Messages.getDefaultString("setup"));
        gc.gridx = 1;
        panel.add(visibilityChartsSetupButton, gc);
        
        visibilityChartsSetupButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                editVisibilityColumns();
            }
        });
        
	    return panel;
	}
	
	/**
	 * Edits the visibility column selection and order; only a result of 0 stores the new order and
	 * selection, and any other result leaves both untouched.
	 */
	private void editVisibilityColumns()
    {
    	boolean[] columns = null;
    	SelectItemsAndOrder dialog = new SelectItemsAndOrder(AbstractUserInterface.getMainFrame(),
        		resourceBundle, ReportSettings.VISIBILITY_COLUMN_NAMES, ((ReportSettings) wizard.getSettings())
                .getVisibilityColumnOrder(), ((ReportSettings) wizard.getSettings()).getVisibilityColumnSelection(),
                Messages.getString(resourceBundle,"select.items.visibility"), ReportSettings.VISIBILITY_COLUMN_IDS);

        if (dialog.Show() == 0)
        {
            columns = dialog.GetSelect();
            ((ReportSettings) wizard.getSettings()).setVisibilityColumnOrder(dialog.GetOrder());
        }

        if(columns!=null)
        	((ReportSettings) wizard.getSettings()).setVisibilityColumnSelection(columns);
    }
	
    /**
     * Returns null for report types 1 and 5, leaving insertVisibilityCheck and
     * visibilitySetupButton null; callers must handle that, as createLayoutPanel and
     * initLayoutControls do.
     */
    private JPanel createVisibilityPanel()
    {
        ReportSettings report = (ReportSettings)wizard.getSettings();
        int type = report.getReportType();
        boolean canEnable = type != 5
            && type != 1;
        
        if (!canEnable)
            return null;
        
        insertVisibilityCheck = new JCheckBox(Messages.getString(resourceBundle,
            "insert.visibility"));
        
        if (canEnable)
        {
            visibilitySetupButton = new JButton(Messages.getString(resourceBundle,
                "setup"));
            visibilitySetupButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    new VisibilityChartDialog(report).showDialog(
                        (JDialog)wizard.getView().getWindow());
                }
            });
        }
        
	    JPanel panel = new JPanel(new GridBagLayout());
	    
	    GridBagConstraints gc = new GridBagConstraints();
	    gc.gridy = 0;
	    gc.gridx = 0;
	    gc.anchor = GridBagConstraints.WEST;
	    gc.weightx = 1;
	    gc.insets = new Insets(0, 0, 0, 0);
	    gc.fill = GridBagConstraints.HORIZONTAL;
	    panel.add(insertVisibilityCheck, gc);
	    gc.gridx++;
	    gc.weightx = 0;
	    gc.fill = GridBagConstraints.NONE;
	    panel.add(visibilitySetupButton, gc);
	    
	    return panel;
    }

	/**
	 * Builds the header/footer template combo and its setup button, both enabled only while the
	 * use-header/footer box is ticked. The item listener is attached before the combo is filled,
	 * so loading the templates already writes a header/footer id.
	 */
	private JPanel createHeaderFooterPanel()
	{
	    headerFooterCombo = new JComboBox();
	    headerFooterCombo.setRenderer(new HeaderFooterComboRenderer());
        headerFooterSetupButton = new JButton(Messages.getString(Application.GetResourceBundle(), "setup"));
        headerFooterSetupButton.setEnabled(useHeaderFooterCheck.isSelected());
        headerFooterCombo.setEnabled(useHeaderFooterCheck.isSelected());

	    headerFooterCombo.addItemListener(new ItemListener()
	    {
            public void itemStateChanged(ItemEvent e)
            {
                // A template selection stores its id; anything else, including the placeholder
                // text or no selection, stores -1.
                Object obj = ((JComboBox) e.getSource()).getSelectedItem();
                if (obj instanceof UITemplate)
                {
                    UITemplate template = (UITemplate) obj;
                    wizard.getSettings().setHeaderFooterId(template.GetId());
                }
                else
                    wizard.getSettings().setHeaderFooterId(-1);
            }
	    });
	    populateHeaderFooterTemplates();
	    headerFooterSetupButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Opens the header/footer manager on the selected template, or on none for the
                // placeholder; once the manager closes, the list is reloaded so added, renamed or
                // deleted templates show up.
                HeaderFooterManager manager = new HeaderFooterManager(false, project);
                
                Object obj = headerFooterCombo.getSelectedItem();
                if (obj == null)
                    return;
                
                if (obj instanceof UITemplate)
                {
                    UITemplate template = (UITemplate) obj;
                    manager.selectTemplate(template.GetId(), template.GetName());
                }
                else
                    manager.selectTemplate(-1, null);
                
                manager.setTemplateAction(new ReportTemplateAction(manager.getDialog(),
                    manager.getTemplate(), project));
                manager.show();
                
                populateHeaderFooterTemplates();
            }
        });
	    

	    JPanel panel = new JPanel(new GridBagLayout());
	    
	    GridBagConstraints gc = new GridBagConstraints();
	    gc.gridy = 0;
	    gc.gridx = 0;
	    gc.anchor = GridBagConstraints.WEST;
	    gc.weightx = 1;
	    gc.insets = new Insets(0, 4, 0, 0);
	    gc.fill = GridBagConstraints.HORIZONTAL;
	    panel.add(headerFooterCombo, gc);
	    gc.gridx++;
	    gc.weightx = 0;
	    gc.fill = GridBagConstraints.NONE;
	    panel.add(headerFooterSetupButton, gc);
	    
	    return panel;
	}
	
	
    /**
     * Writes the insert-visibility flag on every tick change. The setup button follows the tick
     * for every report type except 1 and 5, which never create this checkbox.
     */
    private class InsertVisibilityListener implements ItemListener
    {
        public void itemStateChanged(ItemEvent e)
        {
            ReportSettings report = (ReportSettings)wizard.getSettings();
            
            boolean enabled = insertVisibilityCheck.isSelected();
            report.setInsertVisibility(enabled);
            
            int type = report.getReportType();
            
            if (type != 5
                && type != 1)
                visibilitySetupButton.setEnabled(enabled);
        }
    }
	
	/**
	 * Shows templates by name with the full name as tooltip; any other value is shown through
	 * toString.
	 */
	static class HeaderFooterComboRenderer extends DefaultListCellRenderer
	{
        /**
         * Names up to 33 characters show in full; longer ones are cut to 30 characters plus "...",
         * so a 40-character name shows its first 30 characters followed by the dots.
         */
        private final int H_F_MAX_LENGTH = 30 + 3;
	    public HeaderFooterComboRenderer()
        {
            super();
        }

        public Component getListCellRendererComponent(JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus)
        {
            JLabel label = (JLabel) super.getListCellRendererComponent(list,
                value, index, isSelected, cellHasFocus);
            if (value == null)
            {
                label.setText(null);
                label.setToolTipText(null);
                return label;
            }
            if (value instanceof UITemplate)
            {
                UITemplate template = (UITemplate) value;
                
                String templateName = null;
                templateName = template.GetName();
                label.setToolTipText(templateName);
                if (templateName != null && templateName.length() > H_F_MAX_LENGTH)
                    templateName = templateName.substring(0, 30) + "...";
                label.setText(templateName);
            }
            else
                label.setText(value.toString());
            return label;
        }
	}

    /**
     * Action commands that route events inside CommandListener; each must be distinct, and each
     * must match the string set on its control in createFilterPanel.
     */
    private static final String FILTER_COMMAND = "filter";
    private static final String HIGHLIGHT_FILTER_COMMAND = "highlightfilter";
    private static final String HIGHLIGHT_COMMAND = "highlight";
    private static final String ORDER_BY_COMMAND = "orderby";
    private static final String SE_ORDER_COMMAND = "seorder";
    private static final String QUERY_ORDER_COMMAND = "qorder";
    private static final String URL_ORDER_COMMAND = "urlorder";
    private static final String VISIBILITY_SORT_COLUMN_COMMAND =
        "visibilitysortcolumn";
    private static final String VISIBILITY_SORT_ORDER_COMMAND =
        "visibilitysortorder";

    /**
     * Builds the whole page: the format panel spans both columns on top, with the filter panel on
     * the left and the layout panel on the right below it. Creation order matters, since
     * refreshState and the listeners depend on the fields these calls create.
     */
    public JPanel createPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        
        gc.weightx = 1;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.gridx = 0;
        gc.gridy = 0;
        gc.weighty = 0;
        gc.gridwidth = 2;
        formatPanel = new ReportFormatPanel(this, (ReportSettings) wizard.getSettings());
        panel.add(formatPanel.getPanel(), gc);
        
        gc.gridy ++;
        gc.gridwidth = 1;
        gc.weighty = 1;
        gc.fill = GridBagConstraints.BOTH;
        panel.add(createFilterPanel(), gc);
        
        gc.gridx = 1;
        panel.add(createLayoutPanel(), gc);
        
        // Runs after all controls exist, so resetting an unset default order does not pass through
        // any control.
        initDefaultOrder();
        
        return panel;
    }
    
    /**
     * -1 marks an unset default order, which resetDefaultOrder replaces; any other value is kept.
     */
    private void initDefaultOrder()
    {
        ReportSettings template = (ReportSettings) wizard.getSettings();
        if (template.getDefaultOrder() == -1)
            template.resetDefaultOrder();
    }
    
    public String getSubtitle()
    {
        return "";
    }
    
    public String getTitle()
    {
        return Messages.getString(resourceBundle, "output.options");
    }
    
    public String getId()
    {
        return "reportoutput";
    }
    
    public boolean isEnabled()
    {
        return true;
    }
    
    public void setActive(boolean value) { }
    
    private ContextHelpGroup contextHelp;
    
    /**
     * Builds the six help topics for the page, its format, filter and layout parts, and the
     * layout's columns and header/footer, on the first call and returns the cached group
     * afterwards.
     */
    public ContextHelpGroup getContextHelp()
    {
    	if (contextHelp != null)
        	return contextHelp;
            
        contextHelp = new ContextHelpGroup();
        
        contextHelp.add(ContextHelp.create("repwiz-output", null));
        contextHelp.add(ContextHelp.create("repwiz-output-format", null));
        contextHelp.add(ContextHelp.create("repwiz-output-filters", null));
        contextHelp.add(ContextHelp.create("repwiz-output-layout", null));
        contextHelp.add(ContextHelp.create("repwiz-output-layout-columns", null));
        contextHelp.add(ContextHelp.create("repwiz-output-layout-hf", null));
        
        return contextHelp;
    }
}
