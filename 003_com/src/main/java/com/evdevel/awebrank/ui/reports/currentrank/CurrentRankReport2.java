/*
 * Builds and runs the current rank report view: a date range header, a footer or toolbar with a
 * filter combo and a column selector button, and an output panel that shows the table. The
 * constructor links the date range panel, the output panel and the input tree panel. onDeactivate
 * loads the column layout and the filter choice from project storage, converting an old column
 * format once, and save writes them back. getTable, setTable and restoreState carry the filter
 * state in a Hashtable of strings. If the output panel is not complete, setTable holds that state
 * until applyPendingState runs. getFooterPanel must run before onFocusChanged, canClose or
 * onDeactivate, because they use the controls it creates.
 */
package com.evdevel.awebrank.ui.reports.currentrank;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.filters.FilterRegistry;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.FilterCombo;
import com.evdevel.awebrank.ui.ColumnSpec;
import com.evdevel.awebrank.ui.reports.AWRUIOutputViewManager;
import com.evdevel.awebrank.ui.reports.DateRangePanel;
import com.evdevel.awebrank.ui.reports.inputpanels.TreeSelectionInputPanel;
import com.evdevel.event.ReportInputChangedEvent;
import com.evdevel.event.ReportInputChangedListener;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.SelectColumns;
import com.evdevel.ui.AbstractTreeEntry;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.WrapLayout;
import com.evdevel.ui.CompletableOutputPanel;
import com.evdevel.ui.AbstractDatePanel;
import com.evdevel.ui.AbstractViewPanel;
import com.evdevel.util.OsDetector;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.ui.util.ResourceIcons;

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

public class CurrentRankReport2 extends AbstractViewPanel implements ReportInputChangedListener
{
	public static final String ITEMS_IMPORTED_KEY = "CurrentRankItemsImported";
	public static final String ITEMS_KEY = "CurrentRankItems";
	public static final String ITEMS_SELECTED_KEY = "CurrentRankItemsSelected";
	public static final String COLUMNS_KEY = "CurrentRankColumns";

	// selected columns to be shown in report table
	private ColumnSpec selectedColumns[];
	/**
	 * Holds one entry for each key in CurrentRankReport.COLUMN_ORDER, with its selected and
	 * enabled flags; selectedColumns is always rebuilt from it as the sorted selected subset.
	 */
	private ColumnSpec allColumns[];
	/**
	 * Built once by getFooterPanel; getToolbarPanel returns the same instance.
	 */
	private JPanel filterPanel;
	/**
	 * Cached from dateRangePanel.getPanel(), so the header and body methods return the same
	 * component.
	 */
	private JPanel datePanel;
	private CurrentRankOutputPanel outputPanel;
	private DateRangePanel dateRangePanel;
	private TreeSelectionInputPanel inputPanel;

	private UIOutputViewManager outputViewManager;

	private CurrentRankReport report;

	private JButton selectColumnsButton;

	private ResourceBundle resources = Application.getResourceBundle();

	// UI component for Filter support
	private FilterCombo filterCombo;
	private JLabel filterLabel;

	public static final String FILTER_KEY = "CurrentRankFilter";
	
	/**
	 * The filter id loaded in onDeactivate; save writes FILTER_KEY only when the current selection
	 * differs from it.
	 */
	private int savedFilterId;

	public static final int DEFAULT_FILTER_INDEX = 0;// default no filter
	
	public static final String DISPLAY_FILTER_INDEX_KEY = "display filter index";
	public static final String FILTERS_ENABLED_KEY = "filters enabled";
	/**
	 * Drilldown state that arrived before the output panel was complete; applyPendingState
	 * restores it and then clears it.
	 */
	private Hashtable pendingState;

	CurrentRankReport2( CurrentRankReport report, TreeSelectionInputPanel inputPanel, UIOutputViewManager manager )
	{
		super(report);

		this.report = report;
		outputViewManager = manager;
		this.inputPanel = inputPanel;

		// The date range panel is created first because the output panel's constructor takes it;
		// registering it as an input listener sends tree selection changes to it rather than to
		// this view.
		dateRangePanel = new DateRangePanel(report, this.inputPanel, this, DEFAULT_FILTER_INDEX);
		outputPanel = new CurrentRankOutputPanel(report, dateRangePanel, this);
		dateRangePanel.setInputPanel(this);
		this.inputPanel.addInputListener(dateRangePanel);
	}

	@Override
	public AbstractDatePanel getPageModel( )
	{
		return dateRangePanel;
	}

	public int getStartJulianDay( )
	{
		// The start day comes from the selected date, and the end day comes from the compare date.
		return dateRangePanel.getSelectedDate().getJulianDay().GetJulianDay();
	}

	public int getEndJulianDay( )
	{
		return dateRangePanel.getCompareDate().getJulianDay().GetJulianDay();
	}

	@Override
	public JPanel getHeaderPanel( )
	{
		if( datePanel == null )
			datePanel = dateRangePanel.getPanel();
		return datePanel;
	}

	public boolean isEndDateSet( )
	{
		// A compare day of -1 means that no end date is chosen.
		return (dateRangePanel.getCompareDate().getJulianDay().GetJulianDay() != -1);
	}

	public FilterCombo getFilterCombo( )
	{
		return filterCombo;
	}

	/**
	 * Takes no action here; input changes reach the date range panel through the listener added in
	 * the constructor.
	 */
	public void reportInputChanged( ReportInputChangedEvent event )
	{
	}

	@Override
	public JPanel getBodyPanel( )
	{
		// Builds the shared date panel first, so the comparison help is attached to the same
		// component the header returns.
		if( datePanel == null )
			getHeaderPanel();

		report.setComparisonDateHelpComponent(datePanel);
		return datePanel;
	}

	@Override
	public CompletableOutputPanel getActionBar( )
	{
		return outputPanel;
	}

	@Override
	public JComponent getTitleComponent( )
	{
		return outputPanel.getContentPanel();
	}

	@Override
	public JComponent getMenuComponent( )
	{
		JPanel topPanel = outputPanel.getExistingPanel();
		report.setOutputHelpComponent(topPanel);
		return topPanel;
	}

	public int getSelectedFilterId( )
	{
		return filterCombo.GetSelectedFilterID();
	}

	public Filter getSelectedFilter( )
	{
		return filterCombo.GetSelectedFilter();
	}

	@Override
	public JPanel getFooterPanel( )
	{
		// Later calls return the cached panel, so the combo, label and button are created only
		// once.
		if( filterPanel != null )
			return filterPanel;

		filterPanel = new JPanel(new WrapLayout(FlowLayout.LEFT, 5, 2));

		filterLabel = new JLabel(LocalizedStrings.getString(resources, "current.filter"));
		filterLabel.setBorder(BorderFactory.createEmptyBorder());
		
		filterPanel.add(filterLabel);

		filterCombo = new FilterCombo();
		// Registers the combo with FilterRegistry before it is added to the panel.
		FilterRegistry.registerCombo(filterCombo);
		filterPanel.add(filterCombo);
		filterCombo.addActionListener(new ActionListener()
		{
			public void actionPerformed( ActionEvent event )
			{
				// While the application or this view is inactive, a selection only requests a
				// refresh and is otherwise ignored.
				if( !getApplication().isActive() || isActive() == false )
				{
					requestRefresh();
					return;
				}

				// A null combo selection is treated as filter id 0.
				int id = 0;
				Integer filterId = (Integer) filterCombo.getSelectedItem();
				if( filterId != null )
					id = filterId.intValue();
				// -2 is the "define filter" entry of the combo
				if( id == -2 )
					id = filterCombo.DefineFilter();

				// Records whether the previous filter was -1 before SetSelectedFilter replaces it.
				// For example, if the previous filter is -1 and the user picks 3, then
				// defaultSelected is true and updateFilteredRows(true, null, true) runs.
				boolean defaultSelected = false;
				if( filterCombo.GetSelectedFilterID() == -1 )
					defaultSelected = true;

				// Returns early when the id is already selected, including when DefineFilter
				// returns the current id, so the rows are not filtered again.
				if( id == filterCombo.GetSelectedFilterID() )
					return;

				filterCombo.SetSelectedFilter(id);

				outputPanel.updateFilteredRows(defaultSelected, null, true);
			}
		});

		selectColumnsButton = new JButton(ResourceIcons.iconSelectColumns);
		selectColumnsButton.setFocusable(false);
		selectColumnsButton.setToolTipText(LocalizedStrings.getString(resources, "currentrank.selectcolumns.title"));
		// The fixed 24 by 22 size is set only on Windows; other platforms keep the button's own
		// size.
		if( OsDetector.isWindows() )
		{
			selectColumnsButton.setMinimumSize(new Dimension(24, 22));
			selectColumnsButton.setMaximumSize(new Dimension(24, 22));
			selectColumnsButton.setPreferredSize(new Dimension(24, 22));
			selectColumnsButton.setSize(new Dimension(24, 22));
		}

		filterPanel.add(selectColumnsButton);
		selectColumnsButton.addActionListener(new ActionListener()
		{
			public void actionPerformed( ActionEvent event )
			{
				showColumnSelector();
			}
		});

		// The controls start visible only if the report has multiple dates enabled.
		onFocusChanged(report.isMultipleDateEnabled());

		return filterPanel;
	}

	@Override
	public JPanel getToolbarPanel( )
	{
		if( filterPanel == null )
			filterPanel = getFooterPanel();

		report.setFilterHelpComponent(filterPanel);
		return filterPanel;
	}

	@Override
	public void onFocusChanged( boolean visible )
	{
		// Relies on the controls made by getFooterPanel; calling this earlier dereferences null
		// fields.
		filterLabel.setVisible(visible);
		filterCombo.setVisible(visible);
		selectColumnsButton.setVisible(visible);
		filterPanel.updateUI();
	}

	@Override
	public boolean canClose( )
	{
		// True only while the label, the combo and the button are all visible, which is the state
		// that onFocusChanged(true) leaves.
		return filterLabel.isVisible() && filterCombo.isVisible() && selectColumnsButton.isVisible();
	}

	@Override
	public UIOutputViewManager getOutputViewManager( )
	{
		return outputViewManager;
	}

	public void refreshOnShow( )
	{
		( (Project) getApplication().getProject() ).SetUIReportOutputView(getApplication(), outputViewManager);
		// Unlike refresh, this queues the date range panel as an application action instead of
		// reloading the table.
		getApplication().addAction(dateRangePanel);
	}

	@Override
	public void refresh( )
	{
		( (Project) getApplication().getProject() ).SetUIReportOutputView(getApplication(), outputViewManager);
		outputPanel.refreshTable();
	}

	@Override
	public void onActivate( )
	{ 
		Project p=(Project)getApplication().getProject();
		// Queues the date range panel only when the project reports that the compare day and the
		// selected day differ.
		if(p.DatesAreDifferent(dateRangePanel.getCompareDate().getJulianDay().GetJulianDay(),dateRangePanel.getSelectedDate().getJulianDay().GetJulianDay()))
			getApplication().addAction(dateRangePanel);
	}

	@Override
	public int[] getDefaultColumnWidths( )
	{
		return ColumnSpec.getWidths(selectedColumns);
	}

	public ColumnSpec[] getSelectedColumns( )
	{
		return selectedColumns;
	}

	@Override
	public void onDeactivate( )
	{
		ProjectStorage config = (ProjectStorage) getApplication().getProject().GetProjectStorage();
		// Columns are reloaded before initializeReport so that the report starts with the stored
		// layout.
		loadColumns(config);
		outputPanel.initializeReport();

		// With no stored filter, index 0 is used, which means no filter.
		filterCombo.SetSelectedFilter(config.getIntPreference(FILTER_KEY, DEFAULT_FILTER_INDEX));
		savedFilterId = filterCombo.GetSelectedFilterID();

		((AWRUIOutputViewManager) outputViewManager).loadFilterState(report.getProject().GetProjectStorage(), getApplication().getTitleKey());
	}
	
	@Override
	public void save( )
	{
		outputPanel.saveReportState();
		ProjectStorage config = (ProjectStorage) getApplication().getProject().GetProjectStorage();
		
		//persistent the display filter index only if is changed
		if( filterCombo.GetSelectedFilterID() != savedFilterId)
		{
			config.setIntPreference(FILTER_KEY, filterCombo.GetSelectedFilterID());
		}

		((AWRUIOutputViewManager) outputViewManager).saveFilterState(report.getProject().GetProjectStorage(), getApplication().getTitleKey());
		// save configuration
		if( allColumns != null )
		{
			// Each column's child index is stored under COLUMNS_KEY followed by the column's
			// display text.
			for( int i = 0; i < allColumns.length; i++ )
			{
				ColumnSpec column = allColumns[i];
				String suffix = column.getText();
				config.setIntPreference(COLUMNS_KEY + suffix, column.getChildIndex());
			}
		}
	}

	public boolean isReady( )
	{
		return ( dateRangePanel.isReady() );
	}

	@Override
	public String getName( )
	{
		return "com/evdevel/ui/images/table.png";
	}

	@Override
	public String getHelpTopic( )
	{
		return ReportUtils.normalTooltip;
	}

	/**
	 * Imports current rank columns configuration from old configuration format
	 * into new format.
	 *
	 * @param psconfig - is the ProjectStorage file handle
	 */
	public void importItems( ProjectStorage psconfig )
	{
		// Runs at most once per storage, because every path past this check sets
		// ITEMS_IMPORTED_KEY.
		boolean imported = psconfig.getBooleanPreference(ITEMS_IMPORTED_KEY, false);
		if( imported )
			return;

		int columns[] = new int[CurrentRankReport.BASIC_COLUMN_KEYS.length];
		boolean has_values = false;
		boolean has_changes = false;
		for( int i = 0; i < columns.length; ++i )
		{
			// Reads the old position of each basic column, with -1 when no old value exists.
			columns[i] = psconfig.getIntPreference(ITEMS_KEY + CurrentRankReport.BASIC_COLUMN_KEYS[i], -1);
			if( columns[i] != -1 )
				has_values = true;

			// Clears a value that ReportUtils.isUnusedIn rejects against the values read so far,
			// and marks the layout for repair by fillUnassigned.
			if( !ReportUtils.isUnusedIn(CurrentRankReport.COLUMN_ORDER, columns[i], i, columns) )
			{
				columns[i] = -1;
				has_changes = true;
			}
		}
		// import nothing if no value found from old configuration format
		if( !has_values )
		{
			psconfig.setBooleanPreference(ITEMS_IMPORTED_KEY, true);
			return;
		}

		// correct old configuration: two columns building the same current rank column
		if( has_changes )
			ReportUtils.fillUnassigned(CurrentRankReport.COLUMN_ORDER, columns);

		// import columns configuration: just a few columns for the beginning
		boolean selected[] = new boolean[CurrentRankReport.BASIC_COLUMN_KEYS.length];
		// Sets defaults: every column is selected except 5 and 6. Column 5 is selected only with
		// an enterprise or server license, and column 6 is always off because of the override
		// below.
		for( int i = 0; i < selected.length; ++i )
		{
			if( i == 5 || i == 6 )
			{
				if( LicenseManager.isEnterpriseOrServer() )
					selected[i] = true;
				else
					selected[i] = false;
			}
			else
				selected[i] = true;
			if( i == 6 )
			{
				selected[i] = false;
			}
		}

		// Stored selections replace the defaults, but without an enterprise or server license
		// columns 5 and 6 stay unselected.
		for( int i = 0; i < CurrentRankReport.BASIC_COLUMN_KEYS.length; ++i )
			if( i == 5 || i == 6 )
			{
				if( LicenseManager.isEnterpriseOrServer() )
					selected[i] = psconfig.getBooleanPreference(ITEMS_SELECTED_KEY + CurrentRankReport.BASIC_COLUMN_KEYS[i], selected[i]);
				else
					selected[i] = false;
			}
			else
				selected[i] = psconfig.getBooleanPreference(ITEMS_SELECTED_KEY + CurrentRankReport.BASIC_COLUMN_KEYS[i], selected[i]);
		// import columns order
		columns = ReportUtils.filterIndices(columns, selected);
		// A column's place in the filtered array becomes its stored position. For example, a
		// filtered array [2, 0, 4] stores column 2 at 0, column 0 at 1 and column 4 at 2.
		for( int pos = 0; pos < columns.length; ++pos )
		{
			String colname = CurrentRankReport.getColumnKey(columns[pos]);
			psconfig.setIntPreference(COLUMNS_KEY + colname, pos);
		}
		// invalidate other columns
		for( int col_key : CurrentRankReport.COLUMN_ORDER )
			if( !ReportUtils.contains(columns, col_key) )
			{
				String colname = CurrentRankReport.getColumnKey(col_key);
				psconfig.setIntPreference(COLUMNS_KEY + colname, -1);
			}
		psconfig.setBooleanPreference(ITEMS_IMPORTED_KEY, true);
	}

	public void loadColumns( ProjectStorage config )
	{
		// Converts the old format first, so the reads below see the new keys.
		importItems(config);

		ColumnSpec columns[] = new ColumnSpec[CurrentRankReport.COLUMN_ORDER.length];
		for( int i = 0; i < columns.length; ++i )
		{
			int col_key = CurrentRankReport.COLUMN_ORDER[i];
			String name = CurrentRankReport.getColumnKey(col_key);
			String rsrc = LocalizedStrings.getString(Application.getResourceBundle(), name);

			int default_pos = CurrentRankReport.indexOfColumn(col_key);
			// When nothing is stored, keys 11, 12, 6, 13 and 14 are hidden with -1, and every
			// other key is placed at its default position.
			int stored_pos = config.getIntPreference(COLUMNS_KEY + name, ((col_key == 11 || col_key == 12 || col_key == 6 || col_key == 13 || col_key == 14) ? -1 : default_pos));
			boolean selected = (stored_pos != -1) ? true : false;
			boolean enabled = true;
			// Without an enterprise or server license, keys 5, 6, 13 and 14 are disabled and
			// unselected, whatever storage says.
			if( !LicenseManager.isEnterpriseOrServer() && ( col_key == 6 || col_key == 13 || col_key == 14 || col_key == 5 ) )
			{
				enabled = false;
				selected = false;
			}
			
			// Keys 11 and 12 are disabled and unselected when the application setting for title
			// and description columns is 0.
			if(Application.GetTitleDescriptionColumnsInReports()==0&&(col_key == 11 || col_key == 12))
			{
				enabled = false;
				selected = false;
			}
			columns[i] = new ColumnSpec(rsrc, default_pos, stored_pos, selected, enabled, col_key, name);
		}
		allColumns = columns;
		Vector v_colspec = new Vector();
		for( ColumnSpec col : allColumns )
			if( col.isSelected() )
				v_colspec.add(col);
		selectedColumns = ColumnSpec.toSortedArray(v_colspec);
	}

	// display Select Columns dialog and update allColumns, selectedColumns
	private void showColumnSelector( )
	{
		SelectColumns dlg = new SelectColumns(AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(Application.getResourceBundle(), "currentrank.selectcolumns.title"), allColumns);
		AbstractTreeEntry selected_columns[] = dlg.Show();
		// A null result means the dialog was cancelled, so the columns and the table stay
		// unchanged.
		if( selected_columns == null )
			return;
		for( int i = 0; i < allColumns.length; ++i )
			allColumns[i] = (ColumnSpec) selected_columns[i];
		// setColumns rebuilds selectedColumns before the output panel rebuilds its table
		// structure.
		setColumns(allColumns);
		outputPanel.onStructureChanged();
	}

	public void setColumns( ColumnSpec v[] )
	{
		allColumns = ColumnSpec.copyOf(v);

		// count selected columns
		int countSelected = 0;
		for( int i = 0; i < allColumns.length; ++i )
			if( allColumns[i].isSelected() )
				countSelected += 1;
		Vector v_colspec = new Vector();
		for( ColumnSpec col : allColumns )
			if( col.isSelected() )
				v_colspec.add(col);
		selectedColumns = ColumnSpec.toSortedArray(v_colspec);
	}
	
	public Hashtable getTable()
	{
		// Stores FILTERS_ENABLED_KEY on each call, and stores the combo's filter id only when the
		// manager reports that a filter is selected.
		Hashtable hash = new Hashtable();
		AWRUIOutputViewManager drilldownManager = (AWRUIOutputViewManager)outputViewManager;
		if( drilldownManager.isFilterSelected() )
		{
			hash.put( FILTERS_ENABLED_KEY, Boolean.toString( true ) );
			hash.put( DISPLAY_FILTER_INDEX_KEY, Integer.toString(filterCombo.GetSelectedFilterID()) );
		}
		else
		{
			hash.put( FILTERS_ENABLED_KEY, Boolean.toString( false ) );
		}		
		return hash;
	}
	
	public void applyPendingState(){
		// Clearing the field after the restore means that a pending state is applied only once.
		if(pendingState != null){
			restoreState(pendingState);
			pendingState = null;
		}
	}

	public void restoreState(Hashtable hash)
	{
		AWRUIOutputViewManager manager = (AWRUIOutputViewManager)outputViewManager;
		// A missing or non-true value parses as false, so the filters are switched off.
		if( Boolean.parseBoolean( (String)hash.get( FILTERS_ENABLED_KEY ) ) )
		{
			manager.syncFilterState(true);
			filterCombo.SetSelectedFilter(Integer.parseInt((String)hash.get(DISPLAY_FILTER_INDEX_KEY)));
		}
		else
		{
			manager.syncFilterState(false);
		}
		
	}
	
	public void setTable( Hashtable drilldown )
	{
		// Until the output panel is complete, the state is kept in pendingState, replacing any
		// earlier pending state; otherwise it is applied at once and the view is registered.
		if( !outputPanel.isCompleted() )
		{
			// keep the state until the output panel is ready
			pendingState = drilldown;
		}
		else
		{
			restoreState(drilldown);
			outputPanel.registerView();
		}
	}
}
