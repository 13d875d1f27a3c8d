/*
 * Runs the keyword rank report view: it builds a filter bar (saved-filter combo, text filter pane
 * with URL and query criteria, column chooser button), keeps the column order and selection, and
 * saves these and the filter state in project storage. The constructor creates one ReportContext
 * that is shared by the input panels, the output panel and this view. Changing the combo or the
 * text filter calls outputPanel.rebuildRows, and choosing columns calls refreshColumns.
 * buildFilterPanel must run before loadSettings, which uses filterCombo and filterPane.
 * loadSettings (through loadItems) must run before saveSettings, which indexes itemOrder and
 * itemSelected.
 */
package com.evdevel.awebrank.ui.reports.keywords;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.filters.FilterComboBinder;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.FilterCombo;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.AWRUIOutputViewManager;
import com.evdevel.awebrank.ui.reports.ReportContext;
import com.evdevel.awebrank.ui.reports.inputpanels.ReportInputPanel;
import com.evdevel.event.ReportInputChangedEvent;
import com.evdevel.event.ReportInputListener;
import com.evdevel.ui.AbstractReportPanel;
import com.evdevel.ui.ReportInputSource;
import com.evdevel.ui.OutputView;
import com.evdevel.ui.ReportPanel;
import com.evdevel.ui.SelectItemsAndOrder;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.util.ButtonIcons;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.ExtendedFilterPane;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class KeywordRankView extends OutputView implements ReportInputListener {
	/**
	 * Prefix for the column order keys; each stored key is this prefix followed by a column name,
	 * and saveSettings and loadItems write the same prefix as a literal.
	 */
	public static final String RankItemsKey = "KeywordRankItems";
	/**
	 * Prefix for the per-column selected flags, stored the same way as the order keys.
	 */
	public static final String RankItemsSelectedKey = "KeywordRankItemsSelected";
	/**
	 * For each display position, the index of the column shown there; set by loadItems and
	 * replaced by selectColumns.
	 */
	private int[] itemOrder;
	private boolean[] itemSelected;
	/**
	 * Indices of the selected columns in display order; null until loadItems runs.
	 */
	private int[] visibleColumns;
	
	public static final String filterKey = "KeywordRankFilter";
	public static final String criteriaKey = "QueryRank.Filter.Criteria";
	public static final String subCriteriaKey = "SubQueryRank.Filter.Criteria";
	public static final String filterContentKey = "QueryRank.Filter.Content";
	public static final int defaultValue = 0;

	/**
	 * Filter id as it was after loading; saveSettings writes filterKey only when the current id
	 * differs from it.
	 */
	private int savedFilterId;
	private KeywordRankController controller;
	private UIOutputViewManager outputViewManager;
	private ReportInputPanel inputPanels;
	private ReportContext reportInputs;
	private KeywordRankOutputPanel outputPanel;
	private JPanel topPanel;
	private JPanel filterPanel;
	private JLabel currentFilterLabel;
	private ResourceBundle bundle;
	private JButton selectColumnsButton;
	private FilterCombo filterCombo;
	private FilterComponent filterPane;
	/**
	 * Filter text as loaded, so saveSettings can skip writing unchanged text.
	 */
	private String filterText;

	public KeywordRankView(ReportPanel controller,
			ReportInputPanel inputPanels, UIOutputViewManager outputViewManager) {
		super(controller);
		this.bundle = Application.GetResourceBundle();
		this.controller = ((KeywordRankController) controller);
		this.outputViewManager = outputViewManager;
		this.inputPanels = inputPanels;
		// The context is created before the output panel because the panel is given it, and the
		// input panels receive the same instance below.
		this.reportInputs = new ReportContext(controller, this.inputPanels, this, 2);
		this.outputPanel = new KeywordRankOutputPanel(controller, this.reportInputs, this);
		this.reportInputs.addInputListener(this);
		this.inputPanels.setReportContext(this.reportInputs);
	}

	public FilterCombo getFilterCombo() {
		return this.filterCombo;
	}

	public int[] getItemOrder() {
		return this.itemOrder;
	}

	@Override
	public int[] getVisibleColumns() {
		return this.visibleColumns;
	}

	/**
	 * Returns 0 before loadItems has set visibleColumns.
	 */
	public int getVisibleColumnCount() {
		return this.visibleColumns != null ? this.visibleColumns.length : 0;
	}

	public boolean[] getItemSelected() {
		return this.itemSelected;
	}

	@Override
	public ReportInputSource getInputs() {
		return reportInputs;
	}

	/**
	 * Both Julian day getters read the date fields of the shared report context.
	 */
	public int getStartJulianDay() {
		return this.reportInputs.getStartDateField().getDate().GetJulianDay();
	}

	public int getEndJulianDay() {
		return this.reportInputs.getEndDateField().getDate().GetJulianDay();
	}

	@Override
	public JPanel getTopPanel() {
		// Created lazily once; later calls return the same panel.
		if (this.topPanel == null)
			this.topPanel = this.reportInputs.createTopPanel();
		return this.topPanel;
	}

	@Override
	public JPanel getTopPanelSynced() {
		// Makes sure the panel exists, then lets the controller sync it on every call.
		if (this.topPanel == null)
			getTopPanel();
		this.controller.syncTopPanel(this.topPanel);
		return this.topPanel;
	}

	@Override
	public AbstractReportPanel getOutputPanel() {
		return this.outputPanel;
	}

	/**
	 * An end date whose Julian day is -1 is taken to mean no date range is set.
	 */
	public boolean hasDateRange() {
		return this.reportInputs.getEndDateField().getDate().GetJulianDay() != -1;
	}

	public void onInputChanged(ReportInputChangedEvent event) {
	}

	@Override
	public JComponent getOutputComponent() {
		return this.outputPanel.getOrCreateTablePanel();
	}
	
	@Override
	public JComponent getOutputPanelComponent() {
		// Unlike getOutputComponent this uses getTablePanel and then has the controller sync it
		// before returning.
		JPanel panel = this.outputPanel.getTablePanel();
		this.controller.syncOutputPanel(panel);
		return panel;
	}

	public String getFilterText() {
		return this.filterPane.GetFilterText();
	}

	public int getSelectedCriteria() {
		return this.filterPane.GetSelectedCriteria();
	}

	@Override
	public JPanel buildFilterPanel() {
		// Built only once, so repeated calls do not add components or listeners again.
		if (this.filterPanel != null) {
			return this.filterPanel;
		}
		this.filterPanel = new JPanel(new BorderLayout());

		JPanel positionFilterPanel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = 0;
		c.gridx = 0;
		c.insets = new Insets(3, 4, 4, 4);
		c.anchor = GridBagConstraints.WEST;

		positionFilterPanel.setBorder(BorderFactory.createEmptyBorder());
		this.filterPanel.add(positionFilterPanel, BorderLayout.WEST);

		this.currentFilterLabel = new JLabel(Messages.get(this.bundle, "current.filter"));
		positionFilterPanel.add(this.currentFilterLabel, c);

		this.filterCombo = new FilterCombo();
		FilterComboBinder.populate(this.filterCombo);
		c.gridx = 1;
		positionFilterPanel.add(this.filterCombo, c);
		this.filterCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Changes only apply while a project is loaded and this view is active; otherwise
				// handleInactiveChange handles them.
				if ((KeywordRankView.this.getReportPanel().isProjectLoaded()) && (KeywordRankView.this.isActiveView())) {
					int fid = 0;
					// A null selection is treated as filter id 0.
					Integer comboFilterId = (Integer) KeywordRankView.this.filterCombo.getSelectedItem();
					if (comboFilterId != null)
						fid = comboFilterId.intValue();
					// -2 is the entry that opens the filter definition dialog
					if (fid == -2)
						fid = KeywordRankView.this.filterCombo.DefineFilter();
					// If the resulting id equals the current one, for example when the active
					// filter is picked again, rows are not rebuilt.
					if (fid == KeywordRankView.this.filterCombo.GetSelectedFilterID())
						return;
					KeywordRankView.this.filterCombo.SetSelectedFilter(fid);
					// Rebuilds the table rows so the newly selected filter is applied.
					KeywordRankView.this.outputPanel.rebuildRows(null, true);
				} else {
					KeywordRankView.this.handleInactiveChange();
				}
			}
		});
		this.filterPane = new FilterComponent(this.bundle);
		// Criteria are added URL first, then query; the stored criteria indices restored in
		// loadSettings select among these entries.
		this.filterPane.AddCriteria(this.bundle.getString("url.title"), null, UserInterface.urlIcon);
		this.filterPane.AddCriteria(this.bundle.getString("query.title"), null, UserInterface.keywordIcon);
		c.gridx += 1;
		positionFilterPanel.add(this.filterPane, c);

		this.selectColumnsButton = new JButton(ButtonIcons.selectColumnsIcon);
		this.selectColumnsButton.setFocusable(false);
		this.selectColumnsButton.setToolTipText(Messages.get(this.bundle, "currentrank.selectcolumns.title"));
		// On displays that need it, the button is pinned to 24 by 22 through every size setter.
		if (DisplayUtil.needsFixedButtonSize()) {
			this.selectColumnsButton.setMinimumSize(new Dimension(24, 22));
			this.selectColumnsButton.setMaximumSize(new Dimension(24, 22));
			this.selectColumnsButton.setPreferredSize(new Dimension(24, 22));
			this.selectColumnsButton.setSize(new Dimension(24, 22));
		}
		c.gridx += 1;
		// Different insets apply to the button only; earlier components already used the first
		// insets.
		c.insets = new Insets(0, 4, 2, 0);
		positionFilterPanel.add(this.selectColumnsButton, c);
		this.selectColumnsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				KeywordRankView.this.selectColumns();
			}
		});
		// Must come last, since setFilterVisible touches all four components created above.
		setFilterVisible(this.controller.isFilterBarVisible());
		return this.filterPanel;
	}

	@Override
	public JPanel getFilterPanel() {
		// Builds the panel if needed, then has the controller sync it on every call.
		if(this.filterPanel==null){
			this.filterPanel = buildFilterPanel();	
		}
		this.controller.syncFilterPanel(this.filterPanel);
		return this.filterPanel;
	}

	@Override
	public UIOutputViewManager getOutputViewManager() {
		return this.outputViewManager;
	}
	
	@Override
	public boolean isFilterVisible() {
		// True only when all four filter bar components are visible.
		return this.currentFilterLabel.isVisible() && this.filterCombo.isVisible() && this.filterPane.isVisible() && this.selectColumnsButton.isVisible();
	}
	
	@Override
	public void setFilterVisible(boolean visible)
	{
		this.currentFilterLabel.setVisible(visible);
		this.filterCombo.setVisible(visible);
		this.filterPane.setVisible(visible);
		this.selectColumnsButton.setVisible(visible);
		// Refreshes the panel's look after the visibility change.
		filterPanel.updateUI();
	}

	public void refreshView() {
		((Project) getReportPanel().getProject()).SetUIReportOutputView(getReportPanel(), this.outputViewManager);
		// The output view manager is stored into the project first, then the report is regenerated
		// with the current inputs.
		this.getReportPanel().generateReport(this.reportInputs);
	}

	@Override
	public void saveViewState() {
		((Project) this.getReportPanel().getProject()).SetUIReportOutputView(this.getReportPanel(), this.outputViewManager);
	}
	
	@Override
	public void checkDateChange()
	{
		// Regenerates only when the project reports the dates differ; the end day is passed before
		// the start day.
		if (((Project) this.getReportPanel().getProject()).DatesAreDifferent(this.reportInputs.getEndDateField().getDate().GetJulianDay(), this.reportInputs.getStartDateField().getDate().GetJulianDay())) {
			this.getReportPanel().generateReport(this.reportInputs);
		}
	}

	@Override
	public void loadSettings() {
		// Requires buildFilterPanel to have run, since filterCombo and filterPane are used
		// directly below.
		ProjectStorage projectStorage = ((Project) controller.getProject()).GetStorage();

		// Runs first so itemOrder, itemSelected and visibleColumns are set before the output panel
		// layout is restored.
		loadItems(projectStorage);

		outputPanel.restoreLayout();

		// Filter id 0 is used when nothing is stored.
		filterCombo.SetSelectedFilter(projectStorage.getInt(KeywordRankView.filterKey, 0));
		savedFilterId = this.filterCombo.GetSelectedFilterID();
		int filterCriteria = projectStorage.getInt(KeywordRankView.criteriaKey, 0);
		// Negative stored indices are clamped, so -1 becomes 0; the sub-criteria value below gets
		// the same treatment.
		filterCriteria = filterCriteria < 0 ? 0 : filterCriteria;
		int subFilterCriteria = projectStorage.getInt(KeywordRankView.subCriteriaKey, 0);
		subFilterCriteria = subFilterCriteria < 0 ? 0 : subFilterCriteria;
		((AWRUIOutputViewManager) outputViewManager).restoreFilterState(controller.getProject().GetProjectStorage(), this.getReportPanel().getReportId());
		// Puts the combo's displayed item back in step with its selected filter id after the view
		// manager restores its filter state.
		this.filterCombo.setSelectedItem(IntegerUtils.valueOf(this.filterCombo.GetSelectedFilterID()));
		this.filterPane.SetSelectedIndex(filterCriteria, subFilterCriteria);
		// Empty text is used when nothing is stored.
		this.filterText = projectStorage.getString(KeywordRankView.filterContentKey, "");
		this.filterPane.SetFilterText(this.filterText);
	}

	@Override
	public void saveSettings() {
		ProjectStorage projectStorage = ((Project) this.controller.getProject()).GetStorage();
		outputPanel.saveLayout();

		// The filter id and text are written only when they changed since loading; both criteria
		// values are always written.
		if (this.filterCombo.GetSelectedFilterID() != this.savedFilterId) {
			projectStorage.putInt(KeywordRankView.filterKey, this.filterCombo.GetSelectedFilterID());
		}
		if (!this.filterPane.GetFilterText().equals(this.filterText)) {
			projectStorage.putString(KeywordRankView.filterContentKey, this.filterPane.GetFilterText());
		}

		projectStorage.putInt(KeywordRankView.criteriaKey, this.filterPane.GetSelectedCriteria());
		projectStorage.putInt(KeywordRankView.subCriteriaKey, this.filterPane.GetSelectedSubCriteria());

		((AWRUIOutputViewManager) this.outputViewManager).saveFilterState(controller.getProject().GetProjectStorage(), this.getReportPanel().getReportId());
		// Indexes itemOrder and itemSelected by each column name position, so both arrays must be
		// at least COLUMN_NAMES long.
		for (int i = 0; i < KeywordRankController.COLUMN_NAMES.length; i++) {
			projectStorage.putInt("KeywordRankItems" + KeywordRankController.COLUMN_NAMES[i], this.itemOrder[i]);
		}
		for (int i = 0; i < KeywordRankController.COLUMN_NAMES.length; i++) {
			projectStorage.putBoolean("KeywordRankItemsSelected" + KeywordRankController.COLUMN_NAMES[i], this.itemSelected[i]);
		}
	}

	public boolean isDataReady() {
		return this.reportInputs.isDataReady();
	}

	@Override
	public String getIconPath() {
		return "com/evdevel/awebrank/ui/table.png";
	}

	public ExtendedFilterPane getFilterPane() {
		return this.filterPane;
	}

	public int getSelectedFilterId() {
		return this.filterCombo.GetSelectedFilterID();
	}

	public Filter getSelectedFilter()
	{
		return this.filterCombo.GetSelectedFilter();
	}

	@Override
	public String getTitle() {
		return ReportUtils.normalTooltip;
	}

	/**
	 * Reads the stored position of each column with the default order as fallback. An entry that
	 * fails isValidOrderEntry, which is checked against the default order and the earlier entries,
	 * is marked -1. If any entry was marked, repairOrder fills the marked entries from
	 * DEFAULT_ORDER.
	 */
	public void loadItems(ProjectStorage projectStorage) {
		this.itemOrder = new int[KeywordRankController.COLUMN_NAMES.length];
		boolean wrongSelChoices = false;
		for (int i = 0; i < this.itemOrder.length; i++) {
			this.itemOrder[i] = projectStorage.getInt("KeywordRankItems" + KeywordRankController.COLUMN_NAMES[i], KeywordRankController.DEFAULT_ORDER[i]);
			if (!ReportUtils.isValidOrderEntry(KeywordRankController.DEFAULT_ORDER, this.itemOrder[i], i, this.itemOrder)) {
				this.itemOrder[i] = -1;
				wrongSelChoices = true;
			}
		}
		if (wrongSelChoices) {
			ReportUtils.repairOrder(KeywordRankController.DEFAULT_ORDER, this.itemOrder);
		}
		// Every column starts selected; a stored flag overrides it per column.
		this.itemSelected = new boolean[KeywordRankController.COLUMN_NAMES.length];

		for (int i = 0; i < this.itemSelected.length; i++) {
			this.itemSelected[i] = true;
		}
		for (int i = 0; i < KeywordRankController.COLUMN_NAMES.length; i++) {
			this.itemSelected[i] = projectStorage.getBoolean("KeywordRankItemsSelected" + KeywordRankController.COLUMN_NAMES[i], this.itemSelected[i]);
		}

		// visibleColumns is derived from the order and selection just loaded.
		this.visibleColumns = ReportUtils.buildVisibleColumns(this.itemOrder, this.itemSelected);
	}

	private void selectColumns() {
		// The dialog gets the current arrays and the default order.
		SelectItemsAndOrder siaoDlg = new SelectItemsAndOrder(UserInterface.getMainFrame(), this.bundle, KeywordRankController.COLUMN_NAMES, this.itemOrder, this.itemSelected, Messages.get(this.bundle, "currentrank.selectcolumns.title"), KeywordRankController.DEFAULT_ORDER);

		// A result of 1 leaves order, selection and columns unchanged.
		if (siaoDlg.Show() == 1) {
			return;
		}
		int[] newOrder = siaoDlg.GetOrder();
		boolean[] newSelect = siaoDlg.GetSelect();
		boolean selectionChanged = false;

		// On any differing entry, the whole array is replaced by the dialog's array; if nothing
		// differs the view is not refreshed.
		for (int i = 0; i < newOrder.length; i++) {
			if (newOrder[i] != this.itemOrder[i]) {
				selectionChanged = true;
				this.itemOrder = newOrder;
			}
		}
		for (int i = 0; i < newSelect.length; i++) {
			if (newSelect[i] != this.itemSelected[i]) {
				selectionChanged = true;
				this.itemSelected = newSelect;
			}
		}

		if (!selectionChanged) {
			return;
		}
		// Counts the selected columns to size visibleColumns.
		int selcount = 0;

		for (int i = 0; i < this.itemSelected.length; i++) {
			if (this.itemSelected[i])
				selcount++;
		}
		this.visibleColumns = new int[selcount];
		int pos = 0;

		// keep the selected columns in the chosen order
		for (int i = 0; i < this.itemSelected.length; i++) {
			// itemSelected is indexed by column while itemOrder is indexed by position. Example:
			// order {2,0,1} with selected {true,false,true} gives visibleColumns {2,0}.
			if (this.itemSelected[this.itemOrder[i]]) {
				this.visibleColumns[(pos++)] = this.itemOrder[i];
			}
		}
		// Tells the output panel to rebuild its columns from the new visibleColumns.
		this.outputPanel.refreshColumns();
	}

	/**
	 * Text filter pane whose FilterData rebuilds the table rows, just as a combo change does.
	 */
	class FilterComponent extends ExtendedFilterPane {

		public FilterComponent(ResourceBundle bundle) {
			super(bundle);
		}

		@Override
		public void FilterData() {
			KeywordRankView.this.outputPanel.rebuildRows(null, true);
		}
	}
}
