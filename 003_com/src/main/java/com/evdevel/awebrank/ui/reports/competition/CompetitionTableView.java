/*
 * Shows the competition data as a table: a DateRangePanel listens to the URL input panel and feeds
 * the CompetitionTablePanel controller. It also builds a footer that holds ordering, filter and
 * category controls. The simple filter combo, the text filter pane and the clear-filters button
 * each end in controller.setFilter, while category changes request a refresh instead. save writes
 * the ordering choice, sort settings and filter state to project storage, and onDeactivate reads
 * them back. getTable and setTable round-trip the filter controls as string entries.
 * getFooterPanel creates optionsPanel, the combos and the filter pane, so it must run before any
 * method that uses them.
 */
package com.evdevel.awebrank.ui.reports.competition;

import static com.evdevel.util.LocalizedStrings.getString;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.filters.FilterRegistry;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.ui.FilterCombo;
import com.evdevel.awebrank.ui.KeywordCategoryFilter;
import com.evdevel.awebrank.ui.reports.AWRUIOutputViewManager;
import com.evdevel.awebrank.ui.reports.DateRangePanel;
import com.evdevel.awebrank.ui.reports.inputpanels.TreeSelectionInputPanel;
import com.evdevel.ui.AbstractDatePanel;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.AbstractViewPanel;
import com.evdevel.ui.CompletableOutputPanel;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.WrapLayout;
import com.evdevel.util.AbstractClearFiltersButton;
import com.evdevel.util.FilterPane;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

public class CompetitionTableView extends AbstractViewPanel {
	/**
	 * Keys for the Hashtable built by getTable and read by setTable; every value stored under them
	 * is a String.
	 */
	public static final String DISPLAY_FILTER_INDEX_KEY = "display filter index";

	public static final String FILTERS_ENABLED_KEY = "filters enabled";

	public static final String FILTER_COMPONENT_INDEX_KEY = "filter component index";

	public static final String FILTER_COMPONENT_TEXT_KEY = "filter component text";

	public static final String SIMPLE_FILTER_INDEX_KEY = "simple filter index";

	public static final String CATEGORY_FILTER_ID_KEY = "category filter id";
	
    /**
     * Preference key under which orderByIndex is saved to project storage.
     */
    private String displayKeysOnColumns = "competition.table.display.keys.on.columns";
    /**
     * Set on the first onDeactivate; save uses it, so it needs onDeactivate to have run first.
     */
    private ProjectStorage storage = null;
    
	private JComboBox orderByCombo;
	/**
	 * The value 1 puts the controller into query mode and 0 turns it off; it starts at 1 until
	 * storage supplies a value.
	 */
	private int orderByIndex = 1;
    private CompetitionTablePanel controller;
    private AWRUIOutputViewManager outputViewManager;
    private JPanel mainPanel;
    private DateRangePanel dataPanel;
    private TreeSelectionInputPanel inputPanel;
    private static final ResourceBundle bundle = Application.getResourceBundle();
    public static final String COMPETITION_TABLE_FILTER = "CompetitionTableFilter";
    private static final String tooltip = getString(bundle, "reports.competition.table.tooltip");
    private JPanel optionsPanel = null;
    private FilterComponent filterComponent;
    private JLabel currentFilterLabel;
    private FilterCombo simpleFilterCombo;
	private JPanel categoryPanel;
	private KeywordCategoryFilter categoryCombo;
	private AbstractClearFiltersButton clearFiltersButton;
	/**
	 * Filter last chosen in the simple combo; FilterData passes it along with the text criteria so
	 * a text change keeps it applied.
	 */
	private Filter selectedFilter = null;

	public CompetitionTableView(AbstractSettingsPanel report, AWRUIOutputViewManager manager,
			TreeSelectionInputPanel selectionSummaryPanel) {
		super(report);
		// Data flows from the input panel to the date panel and then to the controller, because
		// each is registered as the listener of the one before.
		controller = new CompetitionTablePanel(report, this);
		outputViewManager = manager;
		inputPanel = selectionSummaryPanel;
		dataPanel = new DateRangePanel(report, inputPanel, this, 6);

		dataPanel.addListener(controller);
		inputPanel.addInputListener(dataPanel);
	}

	@Override
	public JPanel getHeaderPanel() {
		// Built on the first call and cached; getBodyPanel returns the same panel.
		if (mainPanel == null)
			mainPanel = dataPanel.getPanel();

		return mainPanel;
	}

	@Override
	public boolean canClose() {
		// optionsPanel is shown or hidden by onFocusChanged, so its visibility mirrors the filter
		// focus state.
		return optionsPanel.isVisible();
	}

	@Override
	public void onFocusChanged(boolean hasFocus) {
		optionsPanel.setVisible(hasFocus);
		optionsPanel.updateUI();
	}

	public int getStartJulianDay() {
		// The start day comes from the selected date and the end day from the compare date, both
		// as Julian day numbers.
		return dataPanel.getSelectedDate().getJulianDay().GetJulianDay();
	}

	public int getEndJulianDay() {
		return dataPanel.getCompareDate().getJulianDay().GetJulianDay();
	}

	@Override
	public JPanel getFooterPanel() {
		if (optionsPanel != null)
			return optionsPanel;

		optionsPanel = new JPanel(new WrapLayout(FlowLayout.LEFT, 5, 2));

		JLabel fLabel = new JLabel(getString(bundle, "order.by"));
		fLabel.setBorder(BorderFactory.createEmptyBorder());
		optionsPanel.add(fLabel);

		// The combo holds the Integers 0 and 1, and the renderer uses each value as an index into
		// items and icons to show its label and image.
		final String[] items = { getString(bundle, "reports.competition.orderby.SEs"),
				getString(bundle, "reports.competition.orderby.querys") };

		final ImageIcon[] icons = { new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/orderby1.png")),
				new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/orderby2.png")) };

		final Integer[] integers = { 0, 1 };

		orderByCombo = new JCombo(integers);
		orderByCombo.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {

				JLabel component = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected,
						cellHasFocus);

				// The renderer can be called with a null value when nothing is selected, so that
				// case keeps the default label.
				if (value == null)
					return component;

				int i = (Integer) value;
				component.setText(items[i]);
				component.setIcon(icons[i]);

				return component;
			}
		});

		orderByCombo.setEditable(false);
		orderByCombo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {

				// The selected index equals the item value because the items are 0 and 1 in that
				// order.
				int index = ((JComboBox) e.getSource()).getSelectedIndex();

				orderByIndex = index;

				controller.setQueryMode(index == 1);
			}
		});
		
		// On Windows the combo height is fixed at 20 while keeping its preferred width.
		if(OsDetector.isWindows()){
			int width = orderByCombo.getPreferredSize().width; 
			orderByCombo.setPreferredSize(new Dimension(width, 20));
		}
		
		optionsPanel.add(orderByCombo);
		
		currentFilterLabel = new JLabel(LocalizedStrings.getString(bundle, "current.filter"));
		currentFilterLabel.setBorder(BorderFactory.createEmptyBorder());
		optionsPanel.add(currentFilterLabel);
		
		simpleFilterCombo = new FilterCombo(6, (byte) 25);
		simpleFilterCombo.ResetItems(null, Application.GetStorage());
        FilterRegistry.registerCombo(simpleFilterCombo);
        
        // Filter 0 is selected before the action listener is added, so this first selection does
        // not reach the controller.
        simpleFilterCombo.SetSelectedFilter(0);
		optionsPanel.add(simpleFilterCombo);
		simpleFilterCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// With no selected item, the id is 0; if the id matches the filter the combo
				// already holds, nothing is reapplied.
				int filterID = 0;
				if(simpleFilterCombo.getSelectedItem() != null) {
					filterID = (int)(Integer)simpleFilterCombo.getSelectedItem();  
				}
				if(filterID == simpleFilterCombo.GetSelectedFilterID()) {
					return;
				}
				
				simpleFilterCombo.SetSelectedFilter(filterID);
				selectedFilter = simpleFilterCombo.GetSelectedFilter();
				controller.setFilter(filterComponent.GetFilterText(), filterComponent.GetSelectedIndex(), selectedFilter);
			}
		});
				
		// An existing filter pane is kept, and a new one starts on criterion 0 with empty text.
		if (filterComponent == null) {
			filterComponent = new FilterComponent(bundle);
			filterComponent.SetCustomTooltip(bundle.getString("filter.by"));
			filterComponent.SetFilterText("");
			filterComponent.SetSelectedIndex(0);
		}
		filterComponent.setBorder(BorderFactory.createEmptyBorder());
		optionsPanel.add(filterComponent);

		categoryPanel = new JPanel(new GridBagLayout());
		categoryPanel.setBorder(BorderFactory.createEmptyBorder());
		GridBagConstraints constr = new GridBagConstraints();
		constr.insets = new Insets(0, 4, 0, 0);
		constr.gridx = 0;
		constr.gridy = 0;

		JLabel catLabel = new JLabel(getString(bundle, "kw.categ.sel"));
		categoryPanel.add(catLabel, constr);

		categoryCombo = new KeywordCategoryFilter((Project) getApplication().getProject());
		categoryCombo.getDropDown().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Nothing happens without an application; if both the application and this view
				// are active, the controller refreshes now, otherwise the view's own
				// requestRefresh is called.
				if (getApplication() == null)
					return;
				if (getApplication().isActive() && isActive()) {
					controller.requestRefresh();
				} else {
					requestRefresh();
				}
			}
		});

		constr.gridx++;
		constr.weightx = 1.0;
		categoryPanel.add(categoryCombo.getDropDown(), constr);

		optionsPanel.add(categoryPanel);
		categoryCombo.reloadItems();
		
		clearFiltersButton = new AbstractClearFiltersButton(bundle) {
			@Override
			public void ClearFilters() {
				// Clearing resets the criterion, the text and the category to 0, then applies an
				// empty filter with no simple filter; the simple combo's selection is left as it
				// is.
				filterComponent.SetSelectedIndex(0);
				filterComponent.SetFilterText("");
				categoryCombo.selectCategory(0);
				controller.setFilter("", 0, null);
			}
		};
		optionsPanel.add(clearFiltersButton);

		// The footer starts visible or hidden according to the project's filter setting.
		onFocusChanged(outputViewManager.isFilterEnabledForProject());

		return optionsPanel;
	}

	@Override
	public JComponent getTitleComponent() {
		// The title and menu components are the same controller panel.
		return controller.getOrCreatePanel();
	}

	@Override
	public AbstractDatePanel getPageModel() {
		return dataPanel;
	}

	@Override
	public JPanel getBodyPanel() {
		if (mainPanel == null)
			getHeaderPanel();

		return mainPanel;
	}

	@Override
	public JPanel getToolbarPanel() {
		return getFooterPanel();
	}

	public FilterPane getFilterComponent() {
		return filterComponent;
	}

	@Override
	public String getName() {
		return "com/evdevel/ui/images/table.png";
	}

	@Override
	public UIOutputViewManager getOutputViewManager() {
		return outputViewManager;
	}

	@Override
	public JComponent getMenuComponent() {
		return controller.getOrCreatePanel();
	}

	@Override
	public String getHelpTopic() {
		return tooltip;
	}

	@Override
	public CompletableOutputPanel getActionBar() {
		return controller;
	}

	/**
	 * Makes the manager the project's report output view, queues the date panel as an application
	 * action, and registers the controller's output.
	 */
	public void refreshOnShow() {
		((Project) getApplication().getProject()).SetUIReportOutputView(getApplication(), outputViewManager);
		getApplication().addAction(dataPanel);
		controller.registerOutput();
	}

	@Override
	public void refresh() {
		((Project) getApplication().getProject()).SetUIReportOutputView(getApplication(), outputViewManager);
	}

	@Override
	public void save() {
		// Writes the ordering, sort settings and filter state under the report's title key, so
		// onDeactivate can read the same keys back.
		storage.setIntPreference(displayKeysOnColumns, orderByIndex);
		controller.saveSortSettings();
		outputViewManager.saveFilterState(storage, getApplication().getTitleKey());
	}

	@Override
	public void onDeactivate() {
		// The storage is obtained once through the owning report's project; the application must
		// be a CompetitionReport.
		if (storage == null) {
			storage = ((Project) ((CompetitionReport) this.getApplication()).getProject()).GetStorage();
		}
		// The stored ordering falls back to the current orderByIndex when no value exists; query
		// mode is set before the combo so that both agree.
		orderByIndex = storage.getIntPreference(displayKeysOnColumns, orderByIndex);
		controller.setQueryMode(orderByIndex == 1);
		orderByCombo.setSelectedIndex(orderByIndex);
		controller.loadSortSettings();
		outputViewManager.loadFilterState(storage, getApplication().getTitleKey());
		outputViewManager.isFilterEnabledForProject();
	}

	public DateRangePanel getDataPanel() {
		return dataPanel;
	}

	public boolean isReady() {
		// Ready only after CompetitionReport.initialize has frozen the manager and the date panel
		// reports loaded data.
		return outputViewManager.isFrozen() && dataPanel.isLoaded();
	}
	
	public Hashtable getTable() {
		Hashtable table = new Hashtable();
				
		// Filter values are written only while a filter is selected; otherwise the table holds
		// just FILTERS_ENABLED_KEY set to "false".
		if (outputViewManager.isFilterSelected()) {
			table.put(FILTERS_ENABLED_KEY, Boolean.toString(true));
			table.put(DISPLAY_FILTER_INDEX_KEY, Integer.toString(orderByCombo.getSelectedIndex()));
			table.put(FILTER_COMPONENT_TEXT_KEY, filterComponent.GetFilterText());
			table.put(FILTER_COMPONENT_INDEX_KEY, Integer.toString(filterComponent.GetSelectedIndex()));
			// With no category selected, "-1" is stored as the category id.
			if (categoryCombo.getSelectedCategory() != null)
				table.put(CATEGORY_FILTER_ID_KEY, Integer.toString(categoryCombo.getSelectedCategory().GetID()));
			else
				table.put(CATEGORY_FILTER_ID_KEY, Integer.toString(-1));
			table.put(SIMPLE_FILTER_INDEX_KEY, Integer.toString(simpleFilterCombo.getSelectedIndex()));
		} else {
			table.put(FILTERS_ENABLED_KEY, Boolean.toString(false));
		}

		return table;
	}
	
	public void setTable(Hashtable table) {
		AWRUIOutputViewManager oVM = outputViewManager;
		// parseBoolean on a missing key gives false, so filters are disabled; when enabled, every
		// other key must be present or parseInt throws.
		boolean filterEnabled = Boolean.parseBoolean((String) table.get(FILTERS_ENABLED_KEY));
		if (filterEnabled) {
			oVM.syncFilterState(true);
			orderByCombo.setSelectedIndex(Integer.parseInt((String) table.get(DISPLAY_FILTER_INDEX_KEY)));
			filterComponent.SetSelectedIndex(Integer.parseInt((String) table.get(FILTER_COMPONENT_INDEX_KEY)));
			filterComponent.SetFilterText((String) table.get(FILTER_COMPONENT_TEXT_KEY));
			categoryCombo.selectCategory(Integer.parseInt((String) table.get(CATEGORY_FILTER_ID_KEY)));
			simpleFilterCombo.setSelectedIndex(Integer.parseInt((String) table.get(SIMPLE_FILTER_INDEX_KEY)));
		} else {
			oVM.syncFilterState(false);
		}
		// The filter is applied once, after all controls are set, in both the enabled and disabled
		// cases.
		controller.setFilter(filterComponent.GetFilterText(), filterComponent.GetSelectedIndex(), simpleFilterCombo.GetSelectedFilter());
	}
	
	public QueryCategory getCategory() {
		return categoryCombo.getSelectedCategory();
	}

	/**
	 * Filter pane that adds four competition criteria after the superclass setup and sends each
	 * filter change to the controller.
	 */
	private class FilterComponent extends FilterPane {
		final String[] filterCriterias = { getString(AbstractApplication.getResourceBundle(), "filter.contains"),
				getString(AbstractApplication.getResourceBundle(), "exact.match"),
				getString(AbstractApplication.getResourceBundle(), "filter.beginswith"),
				getString(AbstractApplication.getResourceBundle(), "filter.regex") };

		public FilterComponent(ResourceBundle bundle) {
			super(bundle, true);
			// Add criteria specific for competition view
			AddCompetitionCriterias();
		}

		public void AddCompetitionCriterias() {
			Iterator list = GetCompetitionFilterCriterias().iterator();
			while (list.hasNext()) {
				String crit = (String) list.next();
				AddCriteria(crit, null);
			}
		}

		/**
		 * Builds a new list on each call, in the order contains, exact match, begins-with, regex.
		 */
		ArrayList GetCompetitionFilterCriterias() {
			ArrayList criterias = new ArrayList();
			criterias.add(filterCriterias[0]);
			criterias.add(filterCriterias[1]);
			criterias.add(filterCriterias[2]);
			criterias.add(filterCriterias[3]);
			return criterias;

		}

		@Override
		public void FilterData() {
			// Passes the text, the criterion index and the simple filter last chosen in the combo.
			controller.setFilter(GetFilterText(), GetSelectedIndex(), selectedFilter);
		}
	}
}
