/*
 * Builds and runs the output-options step of a report wizard. It shows a report-format panel on
 * top, then a filter-and-sort panel and a layout panel side by side. Their Swing controls take
 * their starting state from the ReportTemplate returned by reportModel.getSettings() and write
 * changes straight back to it. getPanel is the entry point and must run before any method that
 * touches components, because the constructor only stores the model, project and resource bundle.
 * The filter and sort controls share one CommandActionListener that dispatches on action-command
 * strings, while the layout checkboxes get their own listeners in bindOptionCheckBoxes. Which
 * controls exist or show depends on the report type code, the output extension and two expand
 * toggles whose state is persisted in the template; a nested ChartSetupDialog edits chart range,
 * legend and comparison settings.
 */
package com.evdevel.awebrank.ui.reportmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.filters.ComplexFilterDialog;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.ui.ColumnSpec;
import com.evdevel.awebrank.ui.FilterCombo;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.CompareChartCheckboxPanel;
import com.evdevel.ui.AssignHeaderFooterTemplateDialog;
import com.evdevel.awebrank.ui.reports.visibility.VisibilityTableOutputPanel;
import com.evdevel.ui.AbstractTreeEntry;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.HeaderFooterManager;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.LongRangeDialog;
import com.evdevel.ui.SelectColumns;
import com.evdevel.ui.SelectItemsAndOrder;
import com.evdevel.ui.SimpleTimeRangeDialog;
import com.evdevel.ui.UITemplate;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.ui.wizard.WizardStep;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Vector;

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
import javax.swing.JToggleButton;

import net.java.balloontip.BalloonTip;

/**
 * Every widget is held in a field so that the visibility updates, the listeners and the nested
 * dialog can reach it after the panels are built. All of them stay null until getPanel runs, and
 * some stay null for good depending on the report type.
 */
public class OutputOptionsWizard implements WizardStep
{
    /**
     * Supplies the ReportTemplate through getSettings() and the wizard window used as dialog
     * owner; every read and write of report options in this class goes through it.
     */
    private ReportDeployWizardStep reportModel;
    private JButton chartSetupButton;
    private JCheckBox selectColumnsCheckBox;
    private JButton selectColumnsButton;
    private JCheckBox reportColorCheckBox;
    private ActionListener reportColorListener;
    private JCheckBox showLegendCheckBox;
    private JCheckBox showLegendEachPageCheckBox;
    private JCheckBox customReportNoResCheckBox;
    private JCheckBox gainLossCheckBox;
    /**
     * Created only in buildVisibilityPanel, which returns early for types 1, 5 and 6, so these
     * stay null for those types and bindOptionCheckBoxes checks for null.
     */
    private JCheckBox insertVisibilityCheckBox;
    private JButton insertVisibilitySetupButton;

    /**
     * Each of these four is created in buildLayoutPanel only for some type codes: one-table for 2,
     * page break for all but 5 and 6, best URL for 0, 3 and 4, and table summary when
     * isUseTableSummaryOff() holds. Otherwise they stay null, so every use must be guarded by null
     * or by the same type test.
     */
    private JCheckBox oneTableCheckBox;
    private JCheckBox pageBreakCheckBox;
    private JCheckBox bestUrlCheckBox;
    private JCheckBox tableSummaryCheckBox;

    /**
     * Created in buildChartOptionsPanel; the three visibility-chart controls are shown only for
     * type 5 with isEnabled(), and only while the layout section is expanded when
     * updateControlVisibility runs.
     */
    private JCheckBox insertChartCheckBox;
    private JCheckBox showVisibilityChartsCheckBox;
    private JCheckBox visibilityPerSeCheckBox;
    private JCheckBox separateChartPerSeCheckBox;
    private JButton visibilityChartsSetupButton;
    private JCheckBox useHeaderFooterCheckBox;
    private JComboBox headerFooterCombo;
    private JButton headerFooterSetupButton;

    private JPanel chartOptionsPanel;
    private JPanel selectColumnsPanel;
    private JPanel headerFooterPanel;
    private JPanel legendPanel;
    private JPanel visibilityPanel;
    private JToggleButton layoutMoreOptionsToggle;
    private Project project;

    private ReportFormatPanel reportFormatPanel;
    /**
     * Belongs to ChartSetupDialog and is reassigned each time such a dialog is built, so it always
     * refers to the box of the most recently built dialog.
     */
    private JCheckBox legendCheckBox;
    private ResourceBundle bundle;
    private JLabel filterLabel;
    /**
     * Both filter combos and the highlight checkbox are created only when isMultipleDate() is
     * false; code that touches them checks that flag first.
     */
    private FilterCombo filterCombo;
    private FilterCombo highlightFilterCombo;
    private JCheckBox highlightCheckBox;
    /**
     * Not created for type 2, so every use is wrapped in a getType() != 2 test.
     */
    private JLabel orderByLabel;
    private JComboBox orderByCombo;
    private JLabel seLabel;
    private JComboBox seCombo;
    private JLabel queryLabel;
    private JComboBox queryCombo;
    private JLabel urlLabel;
    private JComboBox urlCombo;

    private JLabel sortByLabel;
    private JComboBox sortByCombo;
    private JLabel sortOrderLabel;
    private JComboBox sortOrderCombo;
    private JToggleButton filterMoreToggle;
    private BalloonTip filterBalloonTip;
    private BalloonTip layoutBalloonTip;
    /**
     * Created once in refreshSortSelections; the null check there keeps later refreshes from
     * adding a second copy to sortByCombo.
     */
    private ActionListener visibilitySortListener;
    /**
     * Created lazily by getCommandListener so that every filter and sort combo shares one
     * instance.
     */
    private CommandActionListener commandListener;
    /**
     * Like legendCheckBox, these belong to the most recently built ChartSetupDialog.
     */
    private JComboBox chartValueRangeCombo;
    private JComboBox chartTimeRangeCombo;
    private JCheckBox showOnlyChartsCheckBox;
    /**
     * Current expand state of the two "more options" toggles; each toggle event flips the flag and
     * does not read the toggle button itself.
     */
    boolean filterMoreExpanded;
    boolean layoutMoreExpanded;

    /**
     * Keys under which the expand states are stored in the ReportTemplate with putBoolean and read
     * back with getBoolean.
     */
    protected final static String filterMoreOptionsExpandedKey = "FilterMoreOptionsExpanded";
    protected final static String layoutMoreOptionsExpandedKey = "LayoutMoreOptionsExpanded";
    /**
     * Passed as the default for the expanded flags, so a template with no stored value opens both
     * sections collapsed.
     */
    protected final static boolean defaultCollapsed = false;
    protected final static boolean defaultHidden = false;

    /**
     * Action commands set on the combos and checkboxes; CommandActionListener compares the event's
     * command to these strings to decide which setting to write.
     */
    private static final String filterCommand = "filter";
    private static final String highlightFilterCommand = "highlightfilter";
    private static final String highlightCommand = "highlight";
    private static final String orderByCommand = "orderby";
    private static final String seOrderCommand = "seorder";
    private static final String qOrderCommand = "qorder";
    private static final String urlOrderCommand = "urlorder";
    private static final String visibilitySortColumnCommand = "visibilitysortcolumn";
    private static final String visibilitySortOrderCommand = "visibilitysortorder";

    /**
     * Built on the first getHelpContext call and reused afterwards.
     */
    private LinkList contextHelp;

    
    
    
    
    /**
     * Only stores references; no component exists until getPanel is called.
     */
    public OutputOptionsWizard(ReportDeployWizardStep reportModel_, Project project_)
    {
        bundle = Application.getResourceBundle();
        reportModel = reportModel_;
        project = project_;
    }

    
    public Icon getIcon()
    {
	return null;
    }

    public ReportDeployWizardStep getReportModel()
    {
        return reportModel;
    }

    /**
     * Returns true unconditionally, so completion of this step never depends on the options
     * chosen.
     */
    public boolean isCompleted()
    {
	return true;
    }

    public Object getMessage()
    {
	return "";
    }


    
    public int getMessageType()
    {
	return 0;
    }


    
    public String getMessageTitle()
    {
	return "";
    }


    
    public boolean isVisible()
    {
	return false;
    }


    
    public void onActivate()
    {
    }

    /**
     * Recomputes which layout controls show for the current template type, extension and
     * layoutMoreExpanded. It reads fields created in buildLayoutPanel, so it can only run after
     * getPanel has built that panel.
     */
    public void updateControlVisibility()
    {
	ReportTemplate s = reportModel.getSettings();
        int type = s.getType();
        int extension = reportModel.getSettings().getExtension();
        boolean isHTML = s.isHtmlOrPdfFormat();
	// The colour option needs both the HTML-or-PDF flag from the template and an expanded layout
	// section.
	reportColorCheckBox.setVisible(isHTML && layoutMoreExpanded);

        // Chart insertion follows isEnabled() alone and ignores the expand state.
        insertChartCheckBox.setVisible((reportModel.getSettings().isEnabled())); 
        chartSetupButton.setVisible((reportModel.getSettings().isEnabled())); 
        // Visibility charts need type 5 plus isEnabled(), and their controls also need the
        // expanded layout section.
        boolean insertCharts = (type == 5 && (reportModel.getSettings().isEnabled()));
        showVisibilityChartsCheckBox.setVisible(insertCharts && layoutMoreExpanded);
        visibilityChartsSetupButton.setVisible(insertCharts && layoutMoreExpanded);
        // The setup button is enabled only while "show all visibility charts" is unchecked, since
        // choosing all charts leaves nothing to pick in the order dialog.
        visibilityChartsSetupButton.setEnabled(!showVisibilityChartsCheckBox.isSelected() && layoutMoreExpanded);
        updateVisibilityChartCheckboxes(insertCharts && layoutMoreExpanded);

        // The legend checkbox is shown only when the template's CSV-or-XML-plain test passes and
        // the section is expanded.
        showLegendCheckBox.setVisible(s.isCsvOrXmlPlain() && layoutMoreExpanded);

        boolean isColumnSelectionEnabled = s.isColumnSelectionEnabled();
        selectColumnsButton.setVisible(isColumnSelectionEnabled && layoutMoreExpanded);
        selectColumnsCheckBox.setVisible(isColumnSelectionEnabled && layoutMoreExpanded);

        // Guarded because the page-break box is not created for types 5 and 6; it shows only for
        // extensions 0 and 1.
        if(pageBreakCheckBox!=null)
            pageBreakCheckBox.setVisible(((extension == 0) || (extension == 1)) 
                          && layoutMoreExpanded && type != 6);
        showLegendEachPageCheckBox.setVisible(s.getExtension() == 0 && layoutMoreExpanded);
        // Null for templates where isUseTableSummaryOff() was false when the layout panel was
        // built.
        if (tableSummaryCheckBox != null) 
            tableSummaryCheckBox.setVisible(s.isUseTableSummaryOff() && layoutMoreExpanded);
    }

    /**
     * All filter and sort controls are registered with this one instance, so their events are
     * routed by action command rather than by listener identity.
     */
    private CommandActionListener getCommandListener()
    {
        if (commandListener == null)
            commandListener = new CommandActionListener();
        return commandListener;
    }


    /**
     * Builds the filter, highlight and sort grid. When isMultipleDate() holds, only the sort rows
     * are created and the border title changes. Creates the combos, sets the initial visibility,
     * fills and selects the combos from the template, and only then attaches listeners, so filling
     * them does not write back through CommandActionListener.
     */
    private JPanel buildFilterSortPanel()
    {
        ReportTemplate s = reportModel.getSettings();
        // When true, no filter or highlight controls are created, and later code relies on this
        // same flag to avoid touching them.
        boolean onlySort = s.isMultipleDate();
        
        String borderTitle = null;
        if (onlySort) {
            borderTitle = LocalizedStrings.getString(Application.getResourceBundle(),
			"sort.ref.tip");
        }
        else {
            borderTitle = LocalizedStrings.getString(Application.getResourceBundle(),
			"filters.and.sorting");
        }
        
        JPanel filterPanel = new JPanel(new GridBagLayout());
        filterPanel.setBorder(BorderFactory.createTitledBorder(borderTitle));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(3, 2, 3, 2);
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        gbc.gridx = 0;
        // Starts at -1 because each row increments gridy before adding, so the first row lands on
        // 0.
        gbc.gridy = -1;

        if (!onlySort) {
            gbc.gridy++;
            filterLabel = new JLabel(LocalizedStrings.getString(bundle, "filter.label"));
            gbc.gridx = 0;
            filterPanel.add(filterLabel, gbc);
            
            // Chooses the first FilterCombo argument from the report type: 5 gives 2, 6 gives 6, 1
            // gives 4 and anything else gives 0; for example type 3 yields 0.
            int resultTable = -1;
            int type = reportModel.getSettings().getType();
            if (type == 5)
                resultTable = 2;
            else if (type == 6)
                resultTable = 6;
            else if (type == 1)
                resultTable = 4;
            else
                resultTable = 0;
            
            filterCombo = new FilterCombo(resultTable, (byte)20);
            gbc.gridx = 1;
            filterPanel.add(filterCombo, gbc); // filter selector

            gbc.gridy++;
            gbc.insets = new Insets(3, 2, 3, 3);
            highlightCheckBox = new JCheckBox(LocalizedStrings.getString(bundle, "report.data.highlight") + ":");
            gbc.gridx = 0;
            filterPanel.add(highlightCheckBox, gbc); // highlight checkbox

            gbc.insets = new Insets(3, 2, 3, 2);
            gbc.gridx = 1;
            // The highlight combo gets 5 for type 1 and 1 for every other type.
            if (type == 1)
                highlightFilterCombo = new FilterCombo(5, (byte)20);
            else
                highlightFilterCombo = new FilterCombo(1, (byte)20);
            filterPanel.add(highlightFilterCombo, gbc); // highlight filter selector
        }
        
        // Type 2 gets no order-by row; populateCombos and refreshSortSelections also skip or
        // tolerate it for that type.
        if (s.getType() != 2) {
            gbc.gridy++;
            gbc.gridx = 0;
            orderByLabel = new JLabel(LocalizedStrings.getString(bundle, "order.by"));
            filterPanel.add(orderByLabel, gbc); // 'Order by' label

            gbc.gridx = 1;
            gbc.ipadx = 4;
            orderByCombo = new JCombo();
            filterPanel.add(orderByCombo, gbc); // order by combo
        }        
        

        gbc.gridy++;
        seLabel = new JLabel(LocalizedStrings.getString(bundle, "se.title") + ":");
        gbc.gridx = 0;
        filterPanel.add(seLabel, gbc); // 'SE Order' label
        
        gbc.gridx = 1;
        seCombo = new JCombo();
        filterPanel.add(seCombo, gbc); // SE Order combo

        
        gbc.gridy++;
        queryLabel = new JLabel(LocalizedStrings.getString(bundle, "query.title") + ":");
        gbc.gridx = 0;
        filterPanel.add(queryLabel, gbc); // 'Query order' label

        gbc.gridx = 1;
        queryCombo = new JCombo();
        filterPanel.add(queryCombo, gbc); // query order combo

        
        gbc.gridy++;
        urlLabel = new JLabel(LocalizedStrings.getString(bundle, "url.title") + ":");
        gbc.gridx = 0;
        filterPanel.add(urlLabel, gbc); // 'URL order' label

        gbc.gridx = 1;
        urlCombo = new JCombo();
        filterPanel.add(urlCombo, gbc); // url order combo
        
        gbc.gridy++;
        sortByLabel = new JLabel(LocalizedStrings.getString(bundle, "sort.by") + ":");
        gbc.gridx = 0;
        filterPanel.add(sortByLabel, gbc); // 'Sort by' label

        gbc.gridx = 1;
        sortByCombo = new JCombo();
        filterPanel.add(sortByCombo, gbc); // 'Sort by' combo

        
        gbc.gridy++;
        sortOrderLabel = new JLabel(LocalizedStrings.getString(bundle, "sort.order") + ":");
        gbc.gridx = 0;
        filterPanel.add(sortOrderLabel, gbc); // 'Sort order' label

        gbc.gridx = 1;
        sortOrderCombo = new JCombo();
        filterPanel.add(sortOrderCombo, gbc); // 'Sort order' combo

        // A vertical filler with weighty 1 takes the spare height so the rows above stay packed at
        // the top.
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.anchor = GridBagConstraints.SOUTH;
        filterPanel.add(Box.createVerticalBox(), gbc);

        
        // Restores the saved expand state, falling back to collapsed.
        filterMoreExpanded = s.getBoolean(filterMoreOptionsExpandedKey, defaultCollapsed);
        filterMoreToggle = AbstractUserInterface.createArrowToggle(filterMoreExpanded);
        filterMoreToggle.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent e)
                {
                    // Flips the flag, re-applies row visibility and saves the new state into the
                    // template so the next build reopens the same way.
                    filterMoreExpanded = !filterMoreExpanded;
                    updateMoreOptionsVisibility();
                    s.putBoolean(filterMoreOptionsExpandedKey, filterMoreExpanded);
                }
            });
	gbc.weighty = 0.0;
	gbc.fill = GridBagConstraints.NONE;
	gbc.anchor = GridBagConstraints.EAST;
	// The toggle sits in a third column on row 0, at the right of the first row.
	gbc.gridx = 2;
	gbc.gridy = 0;
	filterPanel.add(filterMoreToggle, gbc);

        // Must exist before updateMoreOptionsVisibility runs, since that method shows or hides the
        // tip.
        filterBalloonTip = AbstractUserInterface.createExpandTip(filterMoreToggle);
        
        // Sets the initial row visibility before the combos are filled.
        updateMoreOptionsVisibility();
        
        // Fills and selects all combos while no CommandActionListener is attached yet, so the
        // initial selections do not trigger settings writes.
        populateCombos();

        // The same isMultipleDate() test as above decides whether the filter and highlight
        // controls exist to receive listeners.
        if (!onlySort) {
	    // Attach listeners
	    filterCombo.addActionListener(getCommandListener());
	    filterCombo.setActionCommand(filterCommand);
	    
	    highlightFilterCombo.addActionListener(getCommandListener());
	    highlightFilterCombo.setActionCommand(highlightFilterCommand);
	    
	    highlightCheckBox.addActionListener(getCommandListener());
	    highlightCheckBox.setActionCommand(highlightCommand);
        }

        // Only present when the order-by combo was created, that is, for types other than 2.
        if (s.getType() != 2) {
	    orderByCombo.addActionListener(getCommandListener());
	    orderByCombo.setActionCommand(orderByCommand);
        }

        seCombo.addActionListener(getCommandListener());
        seCombo.setActionCommand(seOrderCommand);

        queryCombo.addActionListener(getCommandListener());
        queryCombo.setActionCommand(qOrderCommand);

        urlCombo.addActionListener(getCommandListener());
        urlCombo.setActionCommand(urlOrderCommand);

    // sortByCombo items are Integer column ids, and the listener stores the selected item itself
    // rather than its index.
    sortByCombo.addActionListener(getCommandListener());
    sortByCombo.setActionCommand(visibilitySortColumnCommand);

        sortOrderCombo.addActionListener(getCommandListener());
        sortOrderCombo.setActionCommand(visibilitySortOrderCommand);
    
	return filterPanel;
    }
    

    /**
     * Shows or hides the filter and sort rows according to the report type, isMultipleDate() and
     * filterMoreExpanded. Its type tests must match the creation tests in buildFilterSortPanel so
     * that it never touches a control that was not built.
     */
    public void updateMoreOptionsVisibility()
    {
        boolean isNotVisibility = reportModel.getSettings().getType() != 5;
        boolean isNotCompetitionCompact = reportModel.getSettings().getType() != 6;
        boolean isSortReference = reportModel.getSettings().isMultipleDate();
    
        // Filter controls exist only outside multiple-date mode and are shown regardless of the
        // toggle; the highlight row also needs a type other than 5 or 6 and the expanded state.
        if (!isSortReference) {
            filterLabel.setVisible(true);
            filterCombo.setVisible(true);

            highlightCheckBox.setVisible(isNotVisibility && isNotCompetitionCompact && filterMoreExpanded);
            highlightFilterCombo.setVisible(isNotVisibility && isNotCompetitionCompact && filterMoreExpanded);
        }
        
        if (reportModel.getSettings().getType() != 2) {
            // In multiple-date mode the order-by row is the main content, so it is shown even when
            // the section is collapsed.
            orderByLabel.setVisible(isSortReference ? true : filterMoreExpanded);
            orderByCombo.setVisible(isSortReference ? true : filterMoreExpanded);
        }

        // SE and query order rows apply to every type but 5; the URL rows also exclude type 6.
        seLabel.setVisible(isNotVisibility && filterMoreExpanded);
        seCombo.setVisible(isNotVisibility && filterMoreExpanded);

        queryLabel.setVisible(isNotVisibility && filterMoreExpanded);
        queryCombo.setVisible(isNotVisibility && filterMoreExpanded);
        
        urlLabel.setVisible(isNotVisibility && isNotCompetitionCompact && filterMoreExpanded);
        urlCombo.setVisible(isNotVisibility && isNotCompetitionCompact && filterMoreExpanded);
        
        // The visibility sort rows are the reverse case and appear only for type 5.
        sortByLabel.setVisible(!isNotVisibility && filterMoreExpanded);
        sortByCombo.setVisible(!isNotVisibility && filterMoreExpanded);
        
        sortOrderLabel.setVisible(!isNotVisibility && filterMoreExpanded);
        sortOrderCombo.setVisible(!isNotVisibility && filterMoreExpanded);
        
        // The expand hint is shown only while the section is collapsed.
        filterBalloonTip.setVisible(!filterMoreExpanded);
    }

    
    /**
     * Loads the filter lists and selects the stored filters, adds the fixed entries of the order
     * and sort combos and installs the sort-column renderer. refreshSortSelections then applies
     * the stored sort choices. It adds items without clearing first, so it is meant to run once
     * per freshly built set of combos.
     */
    private void populateCombos()
    {
        // Populate and select the filter
        ReportTemplate s = reportModel.getSettings();
        // When comparison is not enabled, the change filters are removed from both filter lists.
        boolean isVisibilityOnly = s.isComparisonEnabled();

        int type = s.getType();
        
        // Skipped in multiple-date mode because the filter combos were never created.
        if (!reportModel.getSettings().isMultipleDate()) {
            filterCombo.ResetItems(null, Application.GetStorage());
            highlightFilterCombo.ResetItems(null, Application.GetStorage());
    
            if (!isVisibilityOnly){
                filterCombo.RemoveChangeFilters(null);
                highlightFilterCombo.RemoveChangeFilters(null);
            }
            
            // Hookup filter:
            Integer selectedFilter = s.getFilter();
            // A stored filter id that is no longer listed is replaced by 0 in the template as well
            // as in the combo, for example after that filter was deleted.
            if (filterCombo.IndexOfItem(selectedFilter) != -1) {
                filterCombo.setSelectedItem(selectedFilter);
            }
            else {
                s.setFilter(0);
                filterCombo.setSelectedIndex(0);
            }
            
            // Hook up highlight filter:
            Integer selectedHighlightFilter = s.getHighlightFilter();
            // The same fallback applies to the highlight filter: an unknown id resets both the
            // combo and the template to 0.
            if (highlightFilterCombo.IndexOfItem(selectedHighlightFilter) != -1) {
                highlightFilterCombo.setSelectedItem(selectedHighlightFilter);
            }
            else {
                highlightFilterCombo.setSelectedIndex(0);
                s.setHighlightFilter(0);
            }
            
            // The highlight filter combo is usable only while highlighting is on, the same rule
            // the highlight checkbox's command enforces later.
            boolean isHighlight = s.isHighlight();
            highlightCheckBox.setSelected(isHighlight);
            highlightFilterCombo.setEnabled(isHighlight);
        }
        
        // Each type gets two order-by entries, and the template's grouping value is used as an
        // index into them. Type 2 has no case because it has no order-by combo.
        switch (type) {
            case 0:
            case 1:
		orderByCombo.addItem(LocalizedStrings.getString(bundle, "cr.se"));
		orderByCombo.addItem(LocalizedStrings.getString(bundle, "query.title"));

                break;
                
            case 3:
                orderByCombo.addItem(LocalizedStrings.getString(bundle, "url.title"));
                orderByCombo.addItem(LocalizedStrings.getString(bundle, "query.title"));
                break;

            case 4:
		orderByCombo.addItem(LocalizedStrings.getString(bundle, "cr.se"));
		orderByCombo.addItem(LocalizedStrings.getString(bundle, "url.title"));
                break;
	
            case 5:
		orderByCombo.addItem(LocalizedStrings.getString(bundle, "urls.on.rows"));
		orderByCombo.addItem(LocalizedStrings.getString(bundle, "urls.on.columns"));
                break;

            case 6:
		orderByCombo.addItem(LocalizedStrings.getString(bundle, "reports.competition.orderby.SEs"));
		orderByCombo.addItem(LocalizedStrings.getString(bundle, "reports.competition.orderby.querys"));
                break;
        }

        // seCombo starts with two entries, while queryCombo and urlCombo start with three.
        // updateOverviewTableItem and refreshSortSelections use these base counts to tell whether
        // extra entries are present.
        seCombo.addItem(bundle.getString("ascending"));
        seCombo.addItem(bundle.getString("descending"));

        queryCombo.addItem(bundle.getString("ascending"));
        queryCombo.addItem(bundle.getString("descending"));
    queryCombo.addItem(bundle.getString("prjset.button"));

        urlCombo.addItem(bundle.getString("ascending"));
        urlCombo.addItem(bundle.getString("descending"));
    urlCombo.addItem(bundle.getString("prjset.button"));

        sortOrderCombo.addItem(bundle.getString("ascending"));
    sortOrderCombo.addItem(bundle.getString("descending"));

    // -1 is a pseudo column shown with the "domain.page" text, followed by the ids from
    // VisibilityTableOutputPanel.columnOrder.
    sortByCombo.addItem(-1);
        for (int i = 0; i < VisibilityTableOutputPanel.columnOrder.length; i++)
        sortByCombo.addItem(VisibilityTableOutputPanel.columnOrder[i]);

    // The renderer turns each Integer id into a label: -1 uses the "domain.page" key, and any
    // other id indexes VisibilityTableOutputPanel.labelKeys.
    sortByCombo.setRenderer(new javax.swing.ListCellRenderer(){

        // Used only to borrow the look-and-feel's list colours, since each call builds a fresh
        // JLabel.
        private javax.swing.JList listComponent = new javax.swing.JList();
        
            @Override
        public java.awt.Component getListCellRendererComponent(javax.swing.JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Integer id = (Integer) value;
            javax.swing.JLabel retValue = null;
                if (id == -1)
            {
                    retValue = new javax.swing.JLabel(LocalizedStrings.getString(bundle, "domain.page"));
            }
            else
                    retValue = new javax.swing.JLabel(LocalizedStrings.getString(bundle, VisibilityTableOutputPanel.labelKeys[id]));
            
            if (isSelected) {
                retValue.setForeground(listComponent.getSelectionForeground());
                retValue.setBackground(listComponent.getSelectionBackground());
            } else {
                retValue.setForeground(listComponent.getForeground());
                retValue.setBackground(listComponent.getBackground());
            }
            // The label must be opaque, or the selection background set above would not be
            // painted.
            retValue.setOpaque(true);
            return retValue;
        }
    });

    // Applies the stored grouping and sort indexes now that every combo has its base entries.
    refreshSortSelections();
    }

    /**
     * For type 2 it moves the "overview.table" entry between sort combos. The type argument is the
     * template's overview input type and the position is its grouping. Presence is judged from
     * item counts against the base sizes set in populateCombos.
     */
    private void updateOverviewTableItem(int type, int position) {


        boolean isColumnSelectionEnabled = reportModel.getSettings().isColumnSelectionEnabled();
    // These controls are created in buildLayoutPanel, which getPanel calls after
    // buildFilterSortPanel, so on the first build this block is skipped; later calls reach it.
    if (selectColumnsButton != null && selectColumnsCheckBox != null)
    {
        selectColumnsButton.setVisible(isColumnSelectionEnabled);
        selectColumnsCheckBox.setVisible(isColumnSelectionEnabled);
        attachSelectColumnsListeners();
    }

        switch (type)
        {
        // Query and URL combos have three base entries, so four means the overview entry is
        // present. Position 0 moves it into the query combo and any other position moves it into
        // the URL combo.
        case 0:
                if (position == 0) 
                {
              if (urlCombo.getItemCount() == 4)
                  urlCombo.removeItem(bundle.getString("overview.table"));
              if (queryCombo.getItemCount() < 4)
                  queryCombo.addItem(bundle.getString("overview.table"));     
                } 
                else {
               if (urlCombo.getItemCount() < 4)
                urlCombo.addItem(bundle.getString("overview.table"));
                  if (queryCombo.getItemCount() == 4)
                   queryCombo.removeItem(bundle.getString("overview.table"));
                }
        break;

    // The same move, but between the URL combo and the SE combo.
    case 1:

                if (position == 0) 
                {
              if (urlCombo.getItemCount() == 4)
                  urlCombo.removeItem(bundle.getString("overview.table"));
              if (seCombo.getItemCount() < 4)
                  seCombo.addItem(bundle.getString("overview.table"));     
                } 
                else {
               if (urlCombo.getItemCount() < 4)
                urlCombo.addItem(bundle.getString("overview.table"));
                  if (seCombo.getItemCount() <= 5)
                   seCombo.removeItem(bundle.getString("overview.table"));
                }
        break;

    // Here the entry moves between the query combo (four items when present) and the SE combo
    // (three items when present, its base being two).
    case 2:

                if (position == 0) 
                {
              if (queryCombo.getItemCount() != 4)
                  queryCombo.addItem(bundle.getString("overview.table"));
              if (seCombo.getItemCount() == 3)
                   seCombo.removeItem(bundle.getString("overview.table"));     
                } 
                else {
               if (seCombo.getItemCount() != 3)
                seCombo.addItem(bundle.getString("overview.table"));
                  if (queryCombo.getItemCount() == 4)
                   queryCombo.removeItem(bundle.getString("overview.table"));
                }
        break;
        }

    }

    /**
     * Re-applies the template's grouping and sort indexes to the combos and adds or removes the
     * extra entries some types need first, because the stored indexes may point at those entries.
     * It runs from populateCombos, from the order-by command and from the no-results checkbox.
     */
    private void refreshSortSelections()
    {
        ReportTemplate s = reportModel.getSettings();
        
        // Set the order by combobox:
        int type = s.getType();

        // Grouping is stored as an index into the order-by entries added in populateCombos.
        if (type != 2) {
            int orderBy = s.getGrouping();
            orderByCombo.setSelectedIndex(orderBy);
        }

        switch (type){

    // For type 2 the overview entry placement depends on the overview input type and the current
    // grouping.
    case 2:

        updateOverviewTableItem(s.getOverviewInputType(), s.getGrouping());
        
                break;
        // Type 3 extends the SE combo from two to four entries with the position-based orders; the
        // count test keeps repeated refreshes from adding them twice.
        case 3:
                if (seCombo.getItemCount()  <=2) {
                    seCombo.addItem(bundle.getString("ascending.pos"));
                    seCombo.addItem(bundle.getString("descending.pos"));
                }
        break;
        // Type 4 first grows the query combo from three to five entries. The competition pair is
        // then added only when no-results is on (giving seven) and removed again when it is off
        // and more than five entries exist.
        case 4:
                if (queryCombo.getItemCount()  <=3) {
                    queryCombo.addItem(bundle.getString("ascending.pos"));
                    queryCombo.addItem(bundle.getString("descending.pos"));
                }
        
            if (queryCombo.getItemCount()  <=5) {
                if (s.isNoResults()){
            queryCombo.addItem(bundle.getString("ascending.competition"));
                    queryCombo.addItem(bundle.getString("descending.competition"));
            }
            }
            else
            if (!s.isNoResults())
            {
            queryCombo.removeItem(bundle.getString("ascending.competition"));
                queryCombo.removeItem(bundle.getString("descending.competition"));
            }

        break;
        // Other types must not keep an overview entry, which is detected by the counts three (SE)
        // and four (query).
        default:
        if (seCombo.getItemCount()  == 3)
            seCombo.removeItem(bundle.getString("overview.table"));

        if (queryCombo.getItemCount()  == 4) 
            queryCombo.removeItem(bundle.getString("overview.table"));
        break;
        }

        // The URL order combo is disabled for types 0 and 1.
        if (type == 0 || type == 1)
            urlCombo.setEnabled(false);
        else
            urlCombo.setEnabled(true);
        
        int seOrder = s.getSeSort();

        // Stored indexes can exceed the current entry count. JComboBox.setSelectedIndex throws
        // IllegalArgumentException for an index out of range, and the empty catch then leaves the
        // previous selection in place.
        try 
        {
            // For type 2 a stored 3 selects the last SE entry; with ascending, descending and
            // overview.table present that is index 2.
            if (type == 2 && seOrder == 3)
                seOrder = seCombo.getItemCount() - 1;

            seCombo.setSelectedIndex(seOrder);
        }
        catch (Exception e)
        {
        } 
        
        int queryOrder = s.getQuerySort();
        try {
            queryCombo.setSelectedIndex(queryOrder);
        }
        catch (Exception e)
        {
        }

        int urlOrder = s.getUrlSort();
        try {
            urlCombo.setSelectedIndex(urlOrder);
        }
        catch (Exception e)
        {
        }

    // Selection is by value because the combo holds Integer column ids, and the int is boxed to
    // match them.
    int sortOrder = s.getVisibilitySortColumn();
        try {
            sortByCombo.setSelectedItem(sortOrder);
    }
        catch (Exception e)
        {
    }
    
        // sortOrderCombo has two base entries; the "prjset.button" entry is appended as a third
        // only when the sort column is the -1 pseudo column.
        if (sortOrder == -1 && sortOrderCombo.getItemCount() < 3) {
            sortOrderCombo.addItem(bundle.getString("prjset.button"));
        }
    
        int sortByOrder = s.getVisibilitySortOrder();
        try {
            sortOrderCombo.setSelectedIndex(sortByOrder);
                }
        catch (Exception e)
        {
        }

    // Keeps that third entry in step with later column changes. It reads the column from the
    // template, not from the combo, and adds the entry for -1 or removes index 2 for other
    // columns.
    if (visibilitySortListener == null) {
        visibilitySortListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(s.getVisibilitySortColumn() == -1)
                {
            if (sortOrderCombo.getItemCount() < 3) {
                sortOrderCombo.addItem(bundle.getString("prjset.button"));
        }
                }
                else{
            if (sortOrderCombo.getItemCount() == 3) {
                sortOrderCombo.removeItemAt(2);
                }
            }
            }
        };
        sortByCombo.addActionListener(visibilitySortListener);
    }
    }
    
    
    /**
     * Stores the one-table choice. While one table is on, the page-break box is disabled and any
     * page break is cleared in both the box and the template; for example, checking one table with
     * page break on leaves page break off and disabled.
     */
    private void updatePageBreakState(boolean checked)
    {
        ReportTemplate settings = reportModel.getSettings();
        
        boolean oneTable = checked;
        
        settings.setOverviewOneTable(oneTable);
        pageBreakCheckBox.setEnabled(!oneTable);
        
        // Only clears an existing page break; turning one table off enables the box again but does
        // not restore its old state.
        if(oneTable && pageBreakCheckBox.isSelected())
        {
            pageBreakCheckBox.setSelected(false);
            settings.setInsertPageBreak(false);
        }
    }   
    
    /**
     * Marks every column spec selected and stores ColumnSpec.getWidths of the full set as the
     * template's selected columns.
     */
    private void selectAllVisibilityColumns()
    {
        ReportTemplate settings = reportModel.getSettings();
                      ColumnSpec[] visibilityColumns = settings.getColumnSpecs();
                      for(ColumnSpec column: visibilityColumns)
                        column.setSelected(true);
                      
                      int[] selectedCols = ColumnSpec.getWidths(visibilityColumns);
                      settings.setSelectedColumns(selectedCols);
                      
    }
    
    /**
     * Called from several places; the empty-listener checks make sure each control gets at most
     * one listener however often this runs.
     */
    private void attachSelectColumnsListeners()
    {
        if(selectColumnsCheckBox.getActionListeners() == null || selectColumnsCheckBox.getActionListeners().length == 0)
            selectColumnsCheckBox.addActionListener(new ActionListener()
            {

                public void actionPerformed(ActionEvent e)
                {
                    // Checking "all columns" disables the setup button, writes show-all to the
                    // template and selects every column.
                    boolean toSelectAll = selectColumnsCheckBox.isSelected();
                    selectColumnsButton.setEnabled(!selectColumnsCheckBox.isSelected());
                    reportModel.getSettings().setShowAllColumns(toSelectAll);
                      
                    if(toSelectAll)
                        selectAllVisibilityColumns();
                }
            });
        
        if(selectColumnsButton.getActionListeners() == null || selectColumnsButton.getActionListeners().length == 0)
            selectColumnsButton.addActionListener(new ActionListener()
            {

                public void actionPerformed(ActionEvent e)
                {
                    showSelectColumnsDialog();
                }
            });
    }
    
    /**
     * Loads each layout checkbox from the template and attaches a listener that writes the change
     * back. It needs every checkbox of buildLayoutPanel to exist, which is why buildLayoutPanel
     * calls it only after creating them. Controls that exist only for some types are handled under
     * the same type or null tests that decided their creation.
     */
    private void bindOptionCheckBoxes()
    {
    
        final ReportTemplate settings = reportModel.getSettings();
        
        reportColorCheckBox.setSelected(settings.isColor());
        
        // Kept in a field after being attached to the colour checkbox.
        reportColorListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                settings.setColor(reportColorCheckBox.isSelected());
            }
        };
        reportColorCheckBox.addActionListener(reportColorListener);
        reportColorCheckBox.setVisible(settings.isHtmlOrPdfFormat());


        boolean show_legend = settings.isShowLegend();
        showLegendCheckBox.setSelected(show_legend);
        showLegendCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                boolean show_legend = showLegendCheckBox.isSelected();
                settings.setShowLegend(show_legend);
                // The "legend on each page" box is usable only while the legend itself is shown.
                showLegendEachPageCheckBox.setEnabled(show_legend);
            }
        });
        showLegendCheckBox.setVisible(settings.isCsvOrXmlPlain());

        showLegendEachPageCheckBox.setEnabled(show_legend);
        boolean isHtml = settings.getExtension() == 0;
        int type = settings.getType();
        // Its visibility also depends on the legend box being visible, which must already be set
        // by the line above.
        showLegendEachPageCheckBox.setVisible(isHtml && showLegendCheckBox.isVisible());
        showLegendEachPageCheckBox.setSelected(settings.isShowLegendOnEachPage());
        showLegendEachPageCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                settings.setShowLegendOnEachPage(showLegendEachPageCheckBox.isSelected());
            }
        });

        customReportNoResCheckBox.setSelected(settings.isNoResults());
        customReportNoResCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                settings.setNoResults(customReportNoResCheckBox.isSelected());
                // Toggling no-results changes which competition entries the query combo needs for
                // type 4, so the sort combos are refreshed.
                refreshSortSelections();
            }
        });
        // Hidden for types 2, 5 and 6.
        customReportNoResCheckBox.setVisible(type != 2 && type != 5 && type != 6);

        // Null for types 1, 5 and 6, where buildVisibilityPanel creates nothing.
        if (insertVisibilityCheckBox != null)
        {
            int visibilityType = 0;
            boolean insertVisibility = settings.isVisibility();
            insertVisibilityCheckBox.setSelected(insertVisibility);
            insertVisibilityCheckBox.addItemListener(new InsertVisibilityListener());
            if(insertVisibilitySetupButton != null)
                insertVisibilitySetupButton.setEnabled(insertVisibilityCheckBox.isSelected());
        }
        
        if(settings.getType() == 2)
        {
            // Gain/loss is offered only with comparison enabled, and the value written back is the
            // combined one. For example, a stored gain/loss of true with comparison off ends up
            // unchecked and stored as false.
            final boolean comparisonPresent = settings.isComparisonEnabled();
            gainLossCheckBox.setEnabled(comparisonPresent);
            gainLossCheckBox.setSelected(settings.isShowGainLoss() && comparisonPresent);
            settings.setOverviewShowGainLoss(gainLossCheckBox.isSelected());
            gainLossCheckBox.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        settings.setOverviewShowGainLoss(gainLossCheckBox.isSelected());
                    }
                });
                
            oneTableCheckBox.setSelected(settings.isOverviewOneTable());
            oneTableCheckBox.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        boolean oneTable = oneTableCheckBox.isSelected();
                        
                        settings.setOverviewOneTable(oneTable);
                        updatePageBreakState(oneTable);
                        // The column-selection controls follow the one-table state: they are shown
                        // only when the overview is a single table, and their listeners are
                        // attached on demand.
                        selectColumnsButton.setVisible(oneTable);
                        selectColumnsCheckBox.setVisible(oneTable);
                        attachSelectColumnsListeners();
                    }
                });
        }
        
        // Same condition as the page-break creation in buildLayoutPanel; the box is visible only
        // for extensions 0 and 1.
        if(settings.getType() != 5 
            && settings.getType() != 6)
        {   
            int puresType = settings.getExtension();
            boolean isSpecial = puresType == 0 || puresType == 1;
                pageBreakCheckBox.setVisible(isSpecial);
            pageBreakCheckBox.setSelected(settings.isInsertPageBreak());
            pageBreakCheckBox.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        settings.setInsertPageBreak(pageBreakCheckBox.isSelected());
                    }
                });
        }

        insertChartCheckBox.setSelected(reportModel.getSettings().isCharts());
        // Type 6 never shows chart insertion; other types follow isEnabled().
        if(reportModel.getSettings().getType() != 6)
        {
            insertChartCheckBox.setVisible(reportModel.getSettings().isEnabled());
            chartSetupButton.setVisible(reportModel.getSettings().isEnabled());
        }
        else
        {
            insertChartCheckBox.setVisible(false);
            chartSetupButton.setVisible(false);
        }
        
        boolean insert = reportModel.getSettings().isCharts();
        insertChartCheckBox.setSelected(insert);
        chartSetupButton.setEnabled(insert);

        boolean isColumnSelectionEnabled = reportModel.getSettings().isColumnSelectionEnabled();
        // Listeners are attached only when column selection is enabled; otherwise the controls are
        // just hidden.
        if(isColumnSelectionEnabled)
        {
            selectColumnsCheckBox.setSelected(reportModel.getSettings().isShowAllColumns());
            selectColumnsButton.setEnabled(!selectColumnsCheckBox.isSelected());
            attachSelectColumnsListeners();
        }
        
        selectColumnsButton.setVisible(isColumnSelectionEnabled);
        selectColumnsCheckBox.setVisible(isColumnSelectionEnabled);
            
        // Re-applies the one-table rule so that the page-break box opens in the right enabled
        // state; this also writes the one-table flag to the template.
        if (oneTableCheckBox != null)
		updatePageBreakState(oneTableCheckBox.isSelected());
        if (bestUrlCheckBox != null) {
		bestUrlCheckBox.setSelected(reportModel.getSettings().isBestPosWebsite());
                bestUrlCheckBox.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        reportModel.getSettings().setBestPosWebsite(bestUrlCheckBox.isSelected());
                    }
                });
        }
        if(tableSummaryCheckBox != null){
        	tableSummaryCheckBox.setSelected(reportModel.getSettings().isDisplayTableSummary());
        	tableSummaryCheckBox.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        reportModel.getSettings().setDisplayTableSummary(tableSummaryCheckBox.isSelected());
                    }
                });
        }   
        // Uses the type read near the top of the method and, unlike updateControlVisibility, does
        // not consider the expand state.
        boolean createVisibilityCharts = type == 5 && 
                     (reportModel.getSettings().isEnabled());

        showVisibilityChartsCheckBox.setVisible(createVisibilityCharts);
        visibilityChartsSetupButton.setVisible(createVisibilityCharts);
        showVisibilityChartsCheckBox.setSelected(settings.isShowAllVisibilityCharts());
        visibilityChartsSetupButton.setEnabled(!settings.isShowAllVisibilityCharts());
        
        updateVisibilityChartCheckboxes(createVisibilityCharts);
    }
    
    /**
     * Shows the per-SE chart options when charts are created. The separate-chart box is enabled
     * only with per-SE on, and it is checked only when both stored flags are true.
     */
    private void updateVisibilityChartCheckboxes(boolean createCharts)
    {
        visibilityPerSeCheckBox.setVisible(createCharts);
        separateChartPerSeCheckBox.setVisible(createCharts);
        
        boolean isVisibilityPerSe = reportModel.getSettings().isVisibilityPerSE();
        
        visibilityPerSeCheckBox.setSelected(isVisibilityPerSe);
        separateChartPerSeCheckBox.setEnabled(isVisibilityPerSe);
        separateChartPerSeCheckBox.setSelected(isVisibilityPerSe && reportModel.getSettings().isSeparateChartPerSe());
    }
    
    /**
     * Opens SelectColumns over the template's column specs, owned by the wizard window. A null
     * result leaves the selection unchanged; otherwise the checked entries are cast to ColumnSpec,
     * sorted with toSortedArray and stored as widths.
     */
    private void showSelectColumnsDialog()
    {
        JDialog wizardDialog = (JDialog) reportModel.getWizard().getWindow();

        AbstractTreeEntry[] selshowAllColumnsectedColumns = new SelectColumns(wizardDialog, LocalizedStrings.getString(Application.getResourceBundle(),"currentrank.selectcolumns.title"), 
                reportModel.getSettings().getColumnSpecs()).Show();
        if(selshowAllColumnsectedColumns == null) return;
        Vector selected = new Vector();
        for(AbstractTreeEntry col: selshowAllColumnsectedColumns)
        if(col.isSelected())
        selected.add((ColumnSpec) col);

        int[] selectColumns = ColumnSpec.getWidths(ColumnSpec.toSortedArray(selected));

        reportModel.getSettings().setSelectedColumns(selectColumns);
    }
    
    /**
     * Builds the layout section: header/footer choice, chart options, column selection, colour,
     * no-results, legend and the type-specific checkboxes. It then binds them all to the template
     * and applies the saved expand state. Creation order matters: the header/footer checkbox must
     * exist before buildHeaderFooterPanel reads it, and every checkbox must exist before
     * bindOptionCheckBoxes.
     */
    private JPanel buildLayoutPanel() 
    {
        final ReportTemplate s = reportModel.getSettings();
        
        
        JPanel layoutPanel = new JPanel(new BorderLayout());

	JPanel innerPanel = new JPanel(new GridBagLayout());
	layoutPanel.add(innerPanel, BorderLayout.CENTER);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(1, 0, 2, 2);
        
        
        // The listener enables the template combo and setup button together with the checkbox and
        // stores the choice in the template.
        useHeaderFooterCheckBox = new JCheckBox(LocalizedStrings.getString(Application.getResourceBundle(), 
                "use.hf"));
        useHeaderFooterCheckBox.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                headerFooterSetupButton.setEnabled(useHeaderFooterCheckBox.isSelected());
                headerFooterCombo.setEnabled(useHeaderFooterCheckBox.isSelected());
                reportModel.getSettings().setUseHeaderFooter(useHeaderFooterCheckBox.isSelected());
            }
        });
        useHeaderFooterCheckBox.setSelected(reportModel.getSettings().isUseHeaderFooter());
        
	gbc.anchor = GridBagConstraints.WEST;
        
        gbc.gridx = 0;
        gbc.gridy = 0;
	gbc.gridwidth = 2;
	gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        gbc.gridheight = 1;
        innerPanel.add(useHeaderFooterCheckBox, gbc);

	// Restores the layout expand state, falling back to collapsed.
	layoutMoreExpanded = s.getBoolean(layoutMoreOptionsExpandedKey, defaultCollapsed);
	layoutMoreOptionsToggle = AbstractUserInterface.createArrowToggle(layoutMoreExpanded);
	layoutMoreOptionsToggle.addItemListener(new ItemListener()
	    {
		public void itemStateChanged(ItemEvent e)
		{
		    // Flips the flag, re-applies visibility with setLayoutOptionsVisible and saves the
		    // state into the template.
		    layoutMoreExpanded = !layoutMoreExpanded;
		    setLayoutOptionsVisible(layoutMoreExpanded, s);
		    s.putBoolean(layoutMoreOptionsExpandedKey, layoutMoreExpanded);
		}
	    });

	gbc.fill = GridBagConstraints.NONE;
	gbc.anchor = GridBagConstraints.NORTHEAST;

	gbc.insets = new Insets(0, 0, 0, 0);
	gbc.gridx = 2;
        innerPanel.add(layoutMoreOptionsToggle, gbc);
	layoutBalloonTip = AbstractUserInterface.createExpandTip(layoutMoreOptionsToggle);


        // Indented by a 20-pixel left inset so it reads as belonging to the header/footer checkbox
        // above.
        headerFooterPanel = buildHeaderFooterPanel();
	gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
	gbc.anchor = GridBagConstraints.WEST;
	gbc.insets = new Insets(1, 20, 2, 2);
        innerPanel.add(headerFooterPanel, gbc);


        chartOptionsPanel = buildChartOptionsPanel();
	gbc.insets = new Insets(1, 0, 2, 2);
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.anchor = GridBagConstraints.WEST;
	gbc.gridx = 0;
        gbc.gridy++;
	innerPanel.add(chartOptionsPanel, gbc);
        
        selectColumnsPanel = buildSelectColumnsPanel();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
	gbc.gridy++;
        gbc.gridx = 0;
	innerPanel.add(selectColumnsPanel, gbc);

        reportColorCheckBox = new JCheckBox(LocalizedStrings.getString(bundle, "pref.tab.reportcolor"));
	gbc.anchor = GridBagConstraints.WEST;
	gbc.gridy++;
	gbc.gridx = 0;
	gbc.gridwidth = 1;
        gbc.insets = new Insets(0, 0, 0, 0);
	innerPanel.add(reportColorCheckBox, gbc);
        
        customReportNoResCheckBox = new JCheckBox(LocalizedStrings.getString(bundle, "custom.report.nores"));
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.gridx = 0;
	gbc.gridy++;
        gbc.gridwidth = 2;
        innerPanel.add(customReportNoResCheckBox, gbc);

	legendPanel = new JPanel(new BorderLayout());
	gbc.gridy++;
        gbc.gridwidth = 2;
        innerPanel.add(legendPanel, gbc);

	showLegendCheckBox = new JCheckBox(LocalizedStrings.getString(bundle, "show.legend"));
	legendPanel.add(showLegendCheckBox, BorderLayout.WEST);
	showLegendEachPageCheckBox = new JCheckBox(LocalizedStrings.getString(bundle, "show.legend.each.page"));
	legendPanel.add(showLegendEachPageCheckBox, BorderLayout.EAST);

	gbc.gridx = 0;
        gbc.gridwidth = 2;
	gbc.gridy++;

        // The rows below are added only for some types; the same tests are repeated in
        // bindOptionCheckBoxes and setLayoutOptionsVisible and must stay in agreement with them.
        int type = s.getType();
        if(type == 2) {
	    gainLossCheckBox = new JCheckBox(LocalizedStrings.getString(bundle, "overview.show.gain.loss"));
	    // Rows are only ever incremented, so a skipped row leaves a gap that GridBagLayout gives
	    // no height.
	    gbc.gridy++;
	    innerPanel.add(gainLossCheckBox, gbc);
	}

	visibilityPanel = buildVisibilityPanel();
	if(visibilityPanel != null) {
            // The visibility panel is added with its own constraints so that the shared ones keep
            // their settings. The shared row counter is not advanced here, but the increment after
            // this block plus each block's own increment keep later rows below it.
            GridBagConstraints vis = gbc;
	    gbc = new GridBagConstraints();
            gbc.gridy = vis.gridy;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridy++;
	    gbc.insets = new Insets(1, 0, 2, 2);
	    gbc.gridwidth = 2;
	    innerPanel.add(visibilityPanel, gbc);
            gbc = vis;
	}

        gbc.gridy++;
        if(type == 2) {
	    gbc.gridx = 0;
	    gbc.gridwidth = 2;
	    oneTableCheckBox = new JCheckBox(LocalizedStrings.getString(bundle, "overview.one.table"));
	    gbc.gridy++;
	    innerPanel.add(oneTableCheckBox, gbc);
        }

        if(type != 5 && type != 6) {
	    pageBreakCheckBox = new JCheckBox(LocalizedStrings.getString(bundle, "overview.page.break"));
	    gbc.gridx = 0;
	    gbc.gridwidth = 2;
	    gbc.gridy++;
	    innerPanel.add(pageBreakCheckBox, gbc);
	}
        
        if(type == 0 || type == 3 || type == 4){
	    bestUrlCheckBox = new JCheckBox(LocalizedStrings.getString(bundle, "display.best.url"));
	    gbc.gridx = 0;
	    gbc.gridy++;
	    innerPanel.add(bestUrlCheckBox, gbc);
        }
        
        if(s.isUseTableSummaryOff()){
            tableSummaryCheckBox = new JCheckBox(LocalizedStrings.getString(bundle, "display.table.summary"));
	    gbc.gridx = 0;
	    gbc.gridy++;
	    innerPanel.add(tableSummaryCheckBox, gbc);
        }

        //Fill unused vertical space
        gbc.gridy++;
        // Filler with weighty 1 pushes the rows to the top of the panel.
        gbc.gridwidth = 2;
        gbc.gridx = 0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.VERTICAL;
        innerPanel.add(Box.createVerticalBox(), gbc);

        
        
        layoutPanel.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(bundle, 
			    "layout")));
        
        // Must come after every checkbox above is created, since it reads and wires all of them.
        bindOptionCheckBoxes();

	// Needs layoutBalloonTip and the optional checkboxes to exist.
	setLayoutOptionsVisible(layoutMoreExpanded, s);
	return layoutPanel;
    }



    /**
     * Shows or hides the optional layout rows. Each type test here mirrors the one used to create
     * the control in buildLayoutPanel, so no null control is touched.
     */
    public void setLayoutOptionsVisible(boolean expanded, ReportTemplate settings)
    {
	selectColumnsPanel.setVisible(expanded);
	int type = settings.getType();

	// Reduces to "hide only for type 6 with extension 3 or 4": type 6 with extension 3 gives
	// !(true && true), which is false, while type 2 gives !(false && …), which is true.
	boolean showColorOption = 
	    !((type==6)&&
	      ((settings.getType() != 6) ||
	       (settings.getExtension() == 3) || (settings.getExtension() == 4)));
        reportColorCheckBox.setVisible(expanded && showColorOption);
	customReportNoResCheckBox.setVisible(expanded && reportModel.getSettings().getType() != 6);


	legendPanel.setVisible(expanded);
	if(settings.getType()==2)
	gainLossCheckBox.setVisible(expanded);
	if(visibilityPanel != null)
	    visibilityPanel.setVisible(expanded);
	
	if(settings.getType()==2)
        oneTableCheckBox.setVisible(expanded);
	if((settings.getType() != 5)&&(settings.getType()!=6))
	pageBreakCheckBox.setVisible(expanded);
	if(settings.getType()==0||(settings.getType()==3)||(settings.getType()==4))
	bestUrlCheckBox.setVisible(expanded);
    if(settings.isUseTableSummaryOff())
    	tableSummaryCheckBox.setVisible(expanded);

	// Uses the layoutMoreExpanded field rather than the parameter, and then sets the legend box to
	// the same visibility, so both legend boxes need extension 0 and an expanded section.
	showLegendEachPageCheckBox.setVisible(settings.getExtension() == 0 && layoutMoreExpanded);
	showLegendCheckBox.setVisible(showLegendEachPageCheckBox.isVisible());


	// The expand hint shows only while the section is collapsed.
	layoutBalloonTip.setVisible(!expanded);
    }
    
    
    /**
     * Refills the header/footer combo from stored templates and selects the one whose id matches
     * the template's hfSetId. If no templates exist, a single localized placeholder string is
     * added, which the item listener maps to id -1.
     */
    private void loadHeaderFooterTemplates() 
    {
        ArrayList list = AbstractApplication.GetApplicationStorage().getHeaderFooterTemplates();
        // Read before the combo is cleared, because the combo's item listener writes the template
        // id on selection changes.
        int selectedId = reportModel.getSettings().getHfSetId();

        headerFooterCombo.removeAllItems();
    
        // Stays -1 when no stored template has the saved id, and then no explicit selection is
        // made.
        int selIdx = -1;
        for(int i = 0; i < list.size(); i++){
            UITemplate uit = (UITemplate) list.get(i);
            int id = uit.GetId();
            if(id == selectedId)
                selIdx = i;
            headerFooterCombo.addItem(uit);
        }
        
        if(selIdx != -1)
            headerFooterCombo.setSelectedIndex(selIdx);
        
        if(headerFooterCombo.getItemCount() == 0) // no items yet
            headerFooterCombo.addItem(LocalizedStrings.getString(bundle, "afterupdate.noaction"));
    }
    
    
    
    /**
     * A checkbox plus setup button in one row; the checkbox takes the spare width.
     */
    private JPanel buildSelectColumnsPanel()
    {
        selectColumnsCheckBox = new JCheckBox(LocalizedStrings.getString(bundle, "currentrank.selectcolumns.check"));
        selectColumnsButton = new JButton(LocalizedStrings.getString(bundle, "setup"));
        
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(selectColumnsCheckBox, gbc);
        gbc.gridx++;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        panel.add(selectColumnsButton, gbc);
        
        return panel;
    }
    
    /**
     * Builds the chart row (insert checkbox and setup) and below it the visibility-chart rows.
     * Each control writes its change to the template at once and enables or disables its dependent
     * control.
     */
    private JPanel buildChartOptionsPanel()
    {
	    chartSetupButton = new JButton(LocalizedStrings.getString(bundle, 
			    "setup"));

	    insertChartCheckBox = new JCheckBox(LocalizedStrings.getString(bundle, 
			    "insert.chart"));

	    JPanel panel = new JPanel(new GridBagLayout());
	    GridBagConstraints gbc = new GridBagConstraints();
	    gbc.gridy = 0;
	    gbc.gridx = 0;
	    gbc.anchor = GridBagConstraints.WEST;
	    gbc.weightx = 1.0;
	    gbc.fill = GridBagConstraints.HORIZONTAL;
	    panel.add(insertChartCheckBox, gbc);
	    gbc.gridx++;
	    gbc.weightx = 0.0;
	    gbc.fill = GridBagConstraints.NONE;
	    panel.add(chartSetupButton, gbc);


	    insertChartCheckBox.addActionListener(new ActionListener()
		    {
			public void actionPerformed(ActionEvent e)
			{
			    boolean insert = insertChartCheckBox.isSelected();
			    reportModel.getSettings().setCharts(insert);
			    chartSetupButton.setEnabled(insert);
			}
		    }
		    );

	    chartSetupButton.addActionListener(new ActionListener()
		    {
			public void actionPerformed(ActionEvent e)
			{
			    // Comparison mode of the dialog is turned on only for type 5.
			    ChartSetupDialog dlg = new ChartSetupDialog(reportModel.getSettings(), 
                                    (reportModel.getSettings().getType() == 5));
			    dlg.setVisible(true);
			}
		    }
		    );

        showVisibilityChartsCheckBox = new JCheckBox(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                    "show.visibility.charts"));
	    gbc.gridx = 0;
	    gbc.gridy = 1;
        panel.add(showVisibilityChartsCheckBox, gbc);
        
        showVisibilityChartsCheckBox.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) 
            {
                boolean showAllCharts = showVisibilityChartsCheckBox.isSelected();    
                reportModel.getSettings().setShowAllVisibilityCharts(showAllCharts);
                    visibilityChartsSetupButton.setEnabled(!showAllCharts);
                }
            });
            
        visibilityChartsSetupButton = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                    "setup"));
	    gbc.gridx = 1;
        panel.add(visibilityChartsSetupButton, gbc);
        
        visibilityChartsSetupButton.addActionListener(new ActionListener(){
           public void actionPerformed(ActionEvent e) 
           {
                  showVisibilityOrderDialog();
           }
        });
        
        
        visibilityPerSeCheckBox = new JCheckBox(LocalizedStrings.getString(bundle, "visibility.per.se"));
        gbc.gridwidth = 2;
        gbc.gridx = 0;
        gbc.gridy = 2;
        panel.add(visibilityPerSeCheckBox, gbc);
        
        visibilityPerSeCheckBox.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) 
            {
                boolean onlyPerSe = visibilityPerSeCheckBox.isSelected();
                separateChartPerSeCheckBox.setEnabled(onlyPerSe);
                // Turning per-SE off also clears the separate-chart box, and both values are
                // written, so the template never keeps a separate-chart flag without per-SE.
                separateChartPerSeCheckBox.setSelected(onlyPerSe && separateChartPerSeCheckBox.isSelected());
                reportModel.getSettings().setVisibilityPerSE(onlyPerSe);
                reportModel.getSettings().setSeparateChartPerSe(separateChartPerSeCheckBox.isSelected());
            }
        });
        
        separateChartPerSeCheckBox = new JCheckBox(LocalizedStrings.getString(bundle, 
                                    "visibility.separate.chart.per.se"));
        gbc.gridx = 0;
        gbc.gridy = 3;
        panel.add(separateChartPerSeCheckBox, gbc);
        
        separateChartPerSeCheckBox.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) 
            {
                reportModel.getSettings().setSeparateChartPerSe(separateChartPerSeCheckBox.isSelected());    
            }
        });
    
	    return panel;
    }
    
    /**
     * Opens the chart selection/order dialog over ReportTemplate.CHART_NAMES with the template's
     * current order and enabled flags. Only a result of 0 stores the new order and selection; any
     * other result changes nothing.
     */
    private void showVisibilityOrderDialog()
    {
        boolean[] selected = null;
        SelectItemsAndOrder dlg = new SelectItemsAndOrder(AbstractUserInterface.getFrame(), 
                bundle, ReportTemplate.CHART_NAMES, 
                reportModel.getSettings().getChartOrder(),
                reportModel.getSettings().getVisibilityEnabledCharts(),
                LocalizedStrings.getString(bundle, "select.items.visibility"), 
                ReportTemplate.CHART_ORDER_DEFAULT);

        if(dlg.Show() == 0){
            selected = dlg.GetSelect();
        reportModel.getSettings().setChartOrder(dlg.GetOrder());
        }
        
        // selected stays null unless the dialog returned 0, so the enabled charts are kept
        // otherwise.
        if( selected != null)
            reportModel.getSettings().setVisibilityEnabledCharts(selected);
    }
    
    
    
    
    /**
     * Writes the insert-visibility choice to the template and enables the setup button alongside
     * it. It is attached only when the checkbox exists, so insertVisibilitySetupButton is created
     * too.
     */
    private class InsertVisibilityListener implements ItemListener
    {
        public void itemStateChanged(ItemEvent e)
        {
            ReportTemplate settings = reportModel.getSettings();
            boolean insertVisibility = insertVisibilityCheckBox.isSelected();
            
            settings.setVisibility(insertVisibility);
            int reportType = settings.getType();
            if(!(reportType == 5 || reportType == 1))
                insertVisibilitySetupButton.setEnabled(insertVisibility);
        }
    }
    
    
    /**
     * Returns null for types 5, 1 and 6, which buildLayoutPanel and setLayoutOptionsVisible check.
     * For every other type both controls are created, because the tests after the early return
     * always hold by then.
     */
    private JPanel buildVisibilityPanel()
    {
        final ReportTemplate settings = reportModel.getSettings();
        int type = settings.getType();

        if(type == 5 || type == 1 || type == 6)
            return null;
       
        if(type != 5 && type != 1)
            insertVisibilityCheckBox = new JCheckBox(LocalizedStrings.getString(bundle, 
                                "insert.visibility"));

        if(type != 5 && type != 1)
        {
            insertVisibilitySetupButton = new JButton(LocalizedStrings.getString(bundle, 
                                    "setup"));
        
            insertVisibilitySetupButton.addActionListener(new ActionListener()
		{
		    public void actionPerformed(ActionEvent e)
		    {
			// The setup dialog edits the same template and is owned by the wizard window.
			VisibilityPanel dlg = new VisibilityPanel(settings);
                        dlg.showDialog((JDialog)reportModel.getWizard().getWindow());
		    }
		}
		);
        }
        
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(insertVisibilityCheckBox, gbc);
        gbc.gridx++;
        gbc.weightx = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        panel.add(insertVisibilitySetupButton, gbc);
        
        return panel;
    }
    
    /**
     * Creates the header/footer combo and setup button. Both start enabled according to
     * useHeaderFooterCheckBox, which must already exist.
     */
    private JPanel buildHeaderFooterPanel()
    {
        headerFooterCombo = new JCombo();
        headerFooterCombo.setRenderer(new HeaderFooterComboRenderer());
        headerFooterSetupButton = new JButton(LocalizedStrings.getString(Application.getResourceBundle(), "setup"));
        headerFooterSetupButton.setEnabled(useHeaderFooterCheckBox.isSelected());
        headerFooterCombo.setEnabled(useHeaderFooterCheckBox.isSelected());

        // Any selection change stores the chosen template's id, or -1 for the placeholder string,
        // through setHfSetIdOnly.
        headerFooterCombo.addItemListener(new ItemListener(){
            public void itemStateChanged(ItemEvent arg0) {
                JComboBox combo = (JComboBox) arg0.getSource();
                Object o = combo.getSelectedItem();
                if(o instanceof UITemplate){
                    UITemplate uit = (UITemplate) o;
                    reportModel.getSettings().setHfSetIdOnly(uit.GetId());
                }
                else
                    reportModel.getSettings().setHfSetIdOnly(-1);
            }
        });

        // Called after the item listener is attached, so selections made while loading also reach
        // the template.
        loadHeaderFooterTemplates();
        headerFooterSetupButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                HeaderFooterManager headerFooterManager = new HeaderFooterManager(false, project);
                Object templ = headerFooterCombo.getSelectedItem();
                // Nothing is opened when the combo has no selection; the placeholder entry opens
                // the manager with id -1 and no name.
                if(templ == null)
                    return;
                    
                    if(templ instanceof UITemplate){
                        UITemplate uit = (UITemplate) templ;
                        headerFooterManager.loadTemplate(uit.GetId(), uit.GetName());
                    }   
                else
                    headerFooterManager.loadTemplate(-1, null);

                    headerFooterManager.setAssignDialog(new AssignHeaderFooterTemplateDialog(
                        headerFooterManager.getDialog(), headerFooterManager.getTemplate(),
                        project));
                
                headerFooterManager.showDialog();
                // Reloaded after the manager closes so that added, renamed or removed templates
                // appear, with the stored id reselected.
                loadHeaderFooterTemplates();
            }
        });
        
        JPanel headerFooterPanel_ = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.anchor = GridBagConstraints.WEST;
	gbc.weightx = 1.0;
        gbc.insets = new Insets(0, 4, 0, 0);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        headerFooterPanel_.add(headerFooterCombo, gbc);
        gbc.gridx++;
	gbc.weightx = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        headerFooterPanel_.add(headerFooterSetupButton, gbc);
	return headerFooterPanel_;
    }

    
    
    
    /**
     * Builds the whole step. The format panel spans the top row, and the filter/sort and layout
     * panels share the row below in a two-column GridLayout that takes the remaining height. Each
     * call creates new components and replaces the fields, and the filter/sort panel must be built
     * before the layout panel because column-selection updates skip controls that do not yet
     * exist.
     */
    public JPanel getPanel()
    {
	JPanel contentPanel = new JPanel(new GridBagLayout());
        
	GridBagConstraints gbc = new GridBagConstraints();
        gbc.weightx = 1.0;
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridx = 0;
        gbc.gridy = 0;
	gbc.weighty = 0.0;
	gbc.gridwidth = 2;
	// The format panel receives this step, which exposes updateControlVisibility and
	// updateMoreOptionsVisibility.
	reportFormatPanel = new ReportFormatPanel(this, reportModel.getSettings());
	contentPanel.add(reportFormatPanel.getPanel(), gbc);

        JPanel wrapper= new JPanel(new GridLayout(1, 2, 3, 3));
	wrapper.add(buildFilterSortPanel());
	wrapper.add(buildLayoutPanel());

        gbc.gridy++;
        gbc.gridwidth = 2;

	gbc.weighty = 1.0;
	gbc.fill = GridBagConstraints.BOTH;
                
        contentPanel.add(wrapper, gbc);

	return contentPanel;
    }

    
    public String getTitle()
    {
        return "";
    }
    
    
    public String getDescription()
    {
        return LocalizedStrings.getString(bundle, "output.options");
    }

    
    /**
     * Returns a help-topic key, not display text.
     */
    public String getHelpText()
    {
        return "reportoutput";
    }


    
    public boolean isLastPage()
    {
        return true;
    }

    public void setActive(boolean active)
    {
    }

    /**
     * Built lazily with the output, format, filter, layout, column and header/footer topics and
     * cached in contextHelp.
     */
    public LinkList getHelpContext()
    {
        if (contextHelp != null)
            return contextHelp;
        contextHelp = new LinkList();
        contextHelp.addLink(ContextHelpCatalog.getContextHelp("repwiz-output", null));
        contextHelp.addLink(ContextHelpCatalog.getContextHelp("repwiz-output-format", null));
        contextHelp.addLink(ContextHelpCatalog.getContextHelp("repwiz-output-filters", null));
        contextHelp.addLink(ContextHelpCatalog.getContextHelp("repwiz-output-layout", null));
        contextHelp.addLink(ContextHelpCatalog.getContextHelp("repwiz-output-layout-columns", null));
        contextHelp.addLink(ContextHelpCatalog.getContextHelp("repwiz-output-layout-hf", null));
        return contextHelp;
    }
    
    /**
     * Modal dialog owned by the main frame for chart time range, value range, legend,
     * show-only-charts and, when compare is set, comparison ranges. The range combos and the
     * show-only-charts box write to the template as soon as they change, so Cancel only hides the
     * dialog; OK writes the value-range index, the legend and the comparison values.
     */
    class ChartSetupDialog extends EscapeDialog
    {
        private ReportTemplate mTemplate;
        private boolean mCompare;
        private CompareChartCheckboxPanel mComparePanel;

        ChartSetupDialog(ReportTemplate s, boolean compare)
        {
            super(UserInterface.getFrame(), true);
            mCompare = compare;
            setTitle(LocalizedStrings.getString(Application.getResourceBundle(), "pref.tab.chart"));

            mTemplate = s;
            // The comparison layout needs more room: 450 by 300 with comparison, 250 by 250
            // without.
            setSize(mCompare?450:250, mCompare?300:250);
            setLocationRelativeTo(UserInterface.getFrame());
            BuildChartDialog();
        }

        /**
         * The legend box is disabled while only charts are shown; callers then force it checked.
         */
        private void SetEnableLegendCheckBox(boolean enabled, boolean selected)
        {
            legendCheckBox.setEnabled(enabled);
            legendCheckBox.setSelected(selected);
        }
        
        private void BuildChartDialog()
        {
            JPanel contentPanel = (JPanel)getContentPane();
            contentPanel.setLayout(new BorderLayout());

            chartValueRangeCombo = new JCombo();
            chartTimeRangeCombo = new JCombo();
            legendCheckBox = new JCheckBox(LocalizedStrings.getString(Application.getResourceBundle(), "show.legend"));
            final ReportTemplate s = reportModel.getSettings();
            boolean show_legend  = s.isLegend();
            // The legend starts disabled when data is hidden, and its checked state comes from
            // isLegend().
            SetEnableLegendCheckBox(!s.isHideData(), show_legend);


            // The variable names are crossed with their keys. Placement follows the key text: the
            // "maximum.value" label sits beside the value-range combo and the time-range label
            // beside the time-range combo.
            JLabel valueRangeLabel = new JLabel(LocalizedStrings.getString(Application.getResourceBundle(), "pref.tab.timerange"));
            JLabel timeRangeLabel = new JLabel(LocalizedStrings.getString(Application.getResourceBundle(), "maximum.value"));


            chartTimeRangeCombo.addItem(LocalizedStrings.getString(Application.getResourceBundle(), "timerange.all"));
            chartTimeRangeCombo.addItem(LocalizedStrings.getString(Application.getResourceBundle(), "timerange.week"));
            chartTimeRangeCombo.addItem(LocalizedStrings.getString(Application.getResourceBundle(), "timerange.month"));
            chartTimeRangeCombo.addItem(LocalizedStrings.getString(Application.getResourceBundle(), "timerange.3month"));
            chartTimeRangeCombo.addItem(LocalizedStrings.getString(Application.getResourceBundle(), "timerange.6month"));
            chartTimeRangeCombo.addItem(LocalizedStrings.getString(Application.getResourceBundle(), "timerange.year"));
            chartTimeRangeCombo.addItem(LocalizedStrings.getString(Application.getResourceBundle(), "timerange.custom"));

            // Seven entries, so stored indexes 0 to 6 are valid; index 6 is the custom range.
            chartTimeRangeCombo.setSelectedIndex(s.getChartTimeRange());

            SetRangeTooltip(chartTimeRangeCombo.getSelectedIndex() == 6,
                    reportModel.getSettings().getChartFromDate(),
                    reportModel.getSettings().getChartToDate());

            // Each change stores the index. Choosing custom opens SimpleTimeRangeDialog with the
            // current start and stop and stores what it returns, then refreshes the tooltip and,
            // with comparison on, the default comparison dates.
            chartTimeRangeCombo.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        s.setChartTimeRange(chartTimeRangeCombo.getSelectedIndex());
                        if(chartTimeRangeCombo.getSelectedIndex() == 6) //custom
                        {
                            int start = s.getChartStart();
                            int stop = s.getChartStop();
                            SimpleTimeRangeDialog dlg = new SimpleTimeRangeDialog(project, UserInterface.getFrame(), 
                                                                        AbstractApplication.getResourceBundle(),
                                                                        UserInterface.getHelpDialog(), 
                                                                        start, stop);
                            dlg.ShowDialog(UserInterface.getFrame());
                            s.setChartStart(dlg.GetStart());
                            s.setChartStop(dlg.GetStop());
                        }
                        int from = s.getChartFromDate();
                        int to = s.getChartToDate();
                        
                        // A from or to date of -1 is passed as 0, which SetRangeTooltip shows as
                        // the beginning or today text.
                        SetRangeTooltip(chartTimeRangeCombo.getSelectedIndex() == 6,//assert Time Range is set to custom
                                     from == -1 ? 0 : from, to==-1? 0 : to);
                        
                        if(mCompare){
                            int ref = s.getChartFromDate();
                            int refTo = s.getChartToDate();
                            mComparePanel.SetDefaultCompareDates(ref, refTo);
                        }
                    }
                });

            JPanel centralPanel = new JPanel(new BorderLayout());
            centralPanel.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(Application.getResourceBundle(), "chart.config")));

            contentPanel.add(centralPanel, BorderLayout.CENTER);

            JPanel centralInner = new JPanel(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(4, 4, 4, 4);
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.WEST;
            centralInner.add(timeRangeLabel, gbc);

            gbc.gridx = 1;
            centralInner.add(chartValueRangeCombo, gbc);
            gbc.gridy++;
            gbc.gridx = 0;
            centralInner.add(valueRangeLabel, gbc);

            gbc.gridx = 1;

            // Fills the value-range combo and attaches its listener; the combo itself was already
            // placed in the grid above.
            BuildValueRangeCombo();
            centralInner.add(chartTimeRangeCombo, gbc);


            // The comparison panel is created only with comparison on, so every use of
            // mComparePanel is guarded by mCompare.
            if(mCompare)
            {
                mComparePanel = new CompareChartCheckboxPanel(){
                    @Override
                    protected void SelectPreviousTimeRangeAction(){
                        ShowCompareSelectTimeRangeDialog(mTemplate.getChartFromDate());
                    }
                    @Override
                    protected void CompareCheckBoxAction() {
                    }
                };
                LoadComparePrefs();
                gbc.gridx = 0;
                gbc.gridy++;
                gbc.gridwidth = 2;
                centralInner.add(mComparePanel, gbc); // compare checkBoxex
            }

            gbc.gridx = 0;
            gbc.gridy++;
            gbc.gridwidth = 2;
            centralInner.add(legendCheckBox, gbc); // choose show legend

            showOnlyChartsCheckBox = new JCheckBox(LocalizedStrings.getString(bundle, "show.only.charts"));
            
            
            // Hiding data forces the legend checked and disabled; showing data again re-enables it
            // with the isShowLegend() value.
            showOnlyChartsCheckBox.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    boolean onlyCharts = showOnlyChartsCheckBox.isSelected();
                    s.setHideData(onlyCharts);
                    if(onlyCharts)
                        SetEnableLegendCheckBox(false, true);
                    else
                        SetEnableLegendCheckBox(true, s.isShowLegend());
                }
            });

        // Show-only-charts is disabled for type 1.
        if(reportModel.getSettings().getType() == 1)
            showOnlyChartsCheckBox.setEnabled(false);

            gbc.gridx = 0;
            gbc.gridy++;
            gbc.gridwidth = 2;
            centralInner.add(showOnlyChartsCheckBox, gbc); // show only charts
            showOnlyChartsCheckBox.setSelected(s.isHideData());

            gbc.insets = new Insets(5, 1, 5, 5);
            centralPanel.add(centralInner, BorderLayout.CENTER); 

            contentPanel.add(GetButtonsPanel(), BorderLayout.SOUTH);
        }
        /**
         * Copies the stored comparison flags and custom range into the panel, then sets its
         * default dates from the current chart range.
         */
        private void LoadComparePrefs() 
        {
            boolean compareEnabled = mTemplate.isCompareRange();
            boolean compareDefEnabled =  mTemplate.isDefaultCompareRange();
            int compareRangeStart = mTemplate.getCompareChartStart();
            int compareRangeStop = mTemplate.getCompareChartStop();

            mComparePanel.SetValues(compareEnabled, compareDefEnabled, compareRangeStart, compareRangeStop);
            mComparePanel.SetDefaultCompareDates(mTemplate.getChartFromDate(), mTemplate.getChartToDate());
        }

        /**
         * The "min - max" tooltip shows only while the custom entry (type -1) is selected; for
         * example a custom range of 1 to 50 shows "1 - 50".
         */
        public void SetValueRangeTooltip(int min, int max)
        {
            if(((ReportTypeItem)chartValueRangeCombo.getSelectedItem()).getType() != -1)
                chartValueRangeCombo.setToolTipText(null);
            else{
                chartValueRangeCombo.setToolTipText(min + " - " + max);
            }
        }
        /**
         * Non-positive bounds show the beginning or today texts; positive ones are Julian day
         * numbers converted to Gregorian dates and formatted by the application's date formatter.
         */
        public void SetRangeTooltip(boolean enabled, int min, int max)
        {
            if(enabled)
            {
                String sMin, sMax;
                if(min <= 0)
                    sMin = LocalizedStrings.getString(Application.getResourceBundle(), "backup.beginning");
                else
                    sMin =  Application.GetDateFormatter().format((new JulianDay(min)).GetGregorianDate());
                if(max <= 0)
                    sMax = LocalizedStrings.getString(Application.getResourceBundle(), "backup.today");
                else
                    sMax = Application.GetDateFormatter().format((new JulianDay(max)).GetGregorianDate());
                chartTimeRangeCombo.setToolTipText(sMin + " - " + sMax);
            }
                
            else
                chartTimeRangeCombo.setToolTipText(null);
        }

        
        /**
         * OK and Cancel use separate actions; only OK copies the legend and comparison values.
         */
        private JPanel GetButtonsPanel()
        {
            
            JButton okButton = new JButton(LocalizedStrings.getString(Application.getResourceBundle(), "button.ok"));
            JButton cancelButton = new JButton(LocalizedStrings.getString(Application.getResourceBundle(), "button.cancel"));

            JPanel buttonPanel = new JPanel(new FlowLayout());
            okButton.addActionListener(new ChartSetupOKAction());
            cancelButton.addActionListener(new ChartSetupCancelAction());

            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);

            return buttonPanel;
        }
        
        /**
         * Builds one entry per selected id from the template, labelled by getDisplayLabel,
         * followed by a custom entry with type -1. The stored position range is used as an index
         * into this list.
         */
        private void BuildValueRangeCombo()
        {
            //fill in value range
            int[] ranges = reportModel.getSettings().getSelectedIds();
            for(int i=0; i<ranges.length; i++)
            {
                ReportTypeItem item = new ReportTypeItem(ranges[i],
                    reportModel.getSettings().getDisplayLabel(ranges[i]), null);
                chartValueRangeCombo.addItem(item);
            }
                
            // The custom entry is always last, after the id entries.
            ReportTypeItem item = new ReportTypeItem(-1,
                    LocalizedStrings.getString(Application.getResourceBundle(), "timerange.custom"), null);
            chartValueRangeCombo.addItem(item);

            chartValueRangeCombo.setSelectedIndex(reportModel.getSettings().getChartPosRange());

            SetValueRangeTooltip(reportModel.getSettings().getChartMin(), reportModel.getSettings().getChartMax());

        
            // Each change stores the index and derives min and max from the entry type. -1 asks
            // for custom values, 0 stores 0 and 0, and any other id n stores 1 and n, so an entry
            // of 10 gives the range 1 to 10.
            chartValueRangeCombo.addActionListener(new ActionListener() 
                                                                                   {
                                                                                       public void actionPerformed(ActionEvent e)
                                                                                       {
                                                                                           reportModel.getSettings().setChartPosRange(chartValueRangeCombo.getSelectedIndex());
                                                                                           ReportTypeItem item = (ReportTypeItem)chartValueRangeCombo.getSelectedItem();

                                                                                           int type = item.getType();

                                                                                           switch(type)
                                                                                           {
                                                                                           case -1:
                                                                                               InputCustomValues(reportModel.getSettings().getChartMin(), reportModel.getSettings().getChartMax());
                                                                                               break;

                                                                                           case 0:
                                                                                               reportModel.getSettings().setChartMin(0L);
                                                                                               reportModel.getSettings().setChartMax(0L);
                                                                                               break;

                                                                                           default:
                                                                                               reportModel.getSettings().setChartMin(1L);
                                                                                               reportModel.getSettings().setChartMax((long) type);
                                                                                           }
                                                                                       }
                                                                                   });


            chartValueRangeCombo.setRenderer(new FilterComboRenderer());            
        }
        
        /**
         * Asks for a custom range and writes it only when it parses and passes the checks. Invalid
         * input shows a message and asks again with the entered values, until valid input arrives
         * or the dialog returns 2.
         */
        protected void InputCustomValues(int min, int max)
        {
            LongRangeDialog dlg = new LongRangeDialog(min, max, AbstractUserInterface.getFrame());
            int result = dlg.getResult();
            // A result of 2 leaves the template untouched.
            if (result == 2)
                return;
        
            int intMin = min;
            int intMax = max;
        
            String strMin = dlg.getMinValue();
            String strMax = dlg.getMaxValue();
        
            // A parse failure keeps the earlier values. If the minimum parses but the maximum does
            // not, the new minimum is paired with the old maximum.
            try {
                intMin = Integer.parseInt(strMin);
                intMax = Integer.parseInt(strMax);
            } catch(Exception e) {}
        
            // Equal bounds are rejected too; for example old values 0 and 0 with unparsable input
            // fail here and reopen the dialog.
            if (intMin >= intMax) {
                JOptionPane.showMessageDialog(AbstractUserInterface.getFrame(),
                        LocalizedStrings.getString(Application.getResourceBundle(),"min.max.constraint"));
                InputCustomValues(intMin, intMax);
                return;
            }
        
            // Negative bounds are rejected after the ordering check, so -5 to 3 reaches this
            // branch.
            if (intMin < 0 || intMax < 0) {
                JOptionPane.showMessageDialog(AbstractUserInterface.getFrame(),
                        LocalizedStrings.getString(Application.getResourceBundle(), 
			"min.max.constraint1"));
                InputCustomValues(intMin, intMax);
                return;
            }
            
            reportModel.getSettings().setChartMin(intMin);
            reportModel.getSettings().setChartMax((long) intMax);
            SetValueRangeTooltip(intMin, intMax);
        }

        /**
         * Hides the dialog without reverting the changes already written by the combos.
         */
        class ChartSetupCancelAction extends AbstractAction
        {
            public void actionPerformed(ActionEvent e)
            {
                setVisible(false);
            }
        }

        class ChartSetupOKAction extends AbstractAction
        {
            public void actionPerformed(ActionEvent e)
            {

                // Writes the value-range index again, then the legend and, with comparison on, all
                // four comparison values.
                mTemplate.setChartPosRange(chartValueRangeCombo.getSelectedIndex());
                mTemplate.setLegend(legendCheckBox.isSelected());
                
                if(mCompare)
                {
                    mTemplate.setCompareRange(mComparePanel.GetCompare());
                    mTemplate.setDefaultCompareRange(mComparePanel.GetDefaultCompare());
                    mTemplate.setCompareChartStart(mComparePanel.GetCustomCompareTimeRangeStart());
                    mTemplate.setCompareChartStop(mComparePanel.GetCustomCompareTimeRangeStop());
                }
                setVisible(false);
            }
        }
    }
    
    /**
     * Routes every filter and sort event by its action command and writes the matching template
     * setting.
     */
    class CommandActionListener implements ActionListener {
	public void actionPerformed(ActionEvent e) {
	    String command = e.getActionCommand();
	    if (command.equals(filterCommand)) {
		// A null selection is ignored. The -2 entry opens ComplexFilterDialog: a returned id
		// reloads the list and selects it, while -1 reselects and keeps the stored filter. The
		// filter result set is taken from the combo only if the template has none yet.
		Integer newFilterId = (Integer)(filterCombo.getSelectedItem());
                if(newFilterId != null) {
                    int newID = 0;
		if(newFilterId.intValue() == -2) {
                    newID = new ComplexFilterDialog(UserInterface.getFrame()).ShowDialog();
		    if (newID != -1) { 
                        filterCombo.ResetItems(null, Application.GetStorage());
                        filterCombo.setSelectedItem(newID);
                        
                    }
		    else {
			filterCombo.setSelectedItem(reportModel.getSettings().getFilter());

                        newID = reportModel.getSettings().getFilter();
		    }
		}
		else newID = newFilterId.intValue();
                
            //prepare the filter set
                if(reportModel.getSettings().getFilterResults() == null)
                    reportModel.getSettings().setFilterResults(filterCombo.GetFiltersResultSet());
		reportModel.getSettings().setFilter(newID);

                }
	    } else if (command.equals(highlightFilterCommand)) {
		Integer newHighlightFilterId = (Integer)(highlightFilterCombo.getSelectedItem());

		if (newHighlightFilterId != null) {
		    reportModel.getSettings().setHighlightFilter(newHighlightFilterId.intValue());
		}

	    } else if (command.equals(highlightCommand)) {
		boolean isHighlight = highlightCheckBox.isSelected();
		highlightFilterCombo.setEnabled(isHighlight);
                reportModel.getSettings().setHighlight(isHighlight);

            } else if (command.equals(orderByCommand)) {
                // Changing the grouping can change which entries the sort combos need, so they are
                // refreshed right after the grouping is stored.
                int orderBy = orderByCombo.getSelectedIndex();
                
                reportModel.getSettings().setGrouping(orderBy);
                
                refreshSortSelections();

            } else if (command.equals(seOrderCommand)) {
		int seIdx = seCombo.getSelectedIndex();

		reportModel.getSettings().setSeSort(seIdx);
            } else if (command.equals(qOrderCommand)) {
		int qIdx = queryCombo.getSelectedIndex();

		reportModel.getSettings().setQuerySort(qIdx);

            } else if (command.equals(urlOrderCommand)) {
		int urlIdx = urlCombo.getSelectedIndex();

		reportModel.getSettings().setUrlSort(urlIdx);
            }
            else if(command.equals(visibilitySortColumnCommand)){
	// The combo holds Integer column ids, so the item itself, -1 included, is what gets stored.
	int idx = (Integer) sortByCombo.getSelectedItem();
        reportModel.getSettings().setVisibilitySortColumn(idx);

            }else if(command.equals(visibilitySortOrderCommand)){
                // An index of 2 is possible only while the "prjset.button" entry is present.
                int idx = sortOrderCombo.getSelectedIndex();
            reportModel.getSettings().setVisibilitySortOrder(idx);
             }

	}
    }

    /**
     * Renders header/footer templates by name with the full name as tooltip. Other values use
     * toString, and null renders empty.
     */
    static class HeaderFooterComboRenderer extends DefaultListCellRenderer{
        public HeaderFooterComboRenderer(){
            super();
        }
        
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus){
            
            // The superclass supplies the selection colours and font; only the text and tooltip
            // are replaced.
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            if(value == null){
                label.setText(null);
                label.setToolTipText(null);
                return label;
            }
            
            if (value instanceof UITemplate) {
                UITemplate template = (UITemplate)value;
                String text = null;
                    
                String name = template.GetName();
                
                label.setToolTipText(name);
                
                // Names longer than 33 characters are cut to 30 plus "...", so a 40-character name
                // shows as 33 characters and a 33-character name is left whole.
                if (name != null && name.length() > 33) {
                    String trimmedName = name.substring(0, 30);
                    name = trimmedName + "...";
                }
                label.setText(name);
            }
            else label.setText(value.toString());
            return label;
        
        }
    }
}
