/*
 * Shows a project's active queries in a Swing list, turns the user's selection into a
 * DataFilterSetting, and writes that selection back to the project. Two lazily created panels
 * exist: the single-select one stores the selected key ID and selected keys, and the multi-select
 * one stores key visibility. reloadData pulls the query and competition result sets from storage,
 * sorts the active queries, and rebuilds params from the selection stored in the project. It
 * applies and announces those params, then rebuilds the list on the event dispatch thread. While
 * updates are disabled, the list selection listener ignores programmatic selection changes. Popup
 * actions add, remove or deactivate queries through DomainChange objects, and mouse motion shows a
 * competition tooltip.
 */
package com.evdevel.awebrank.ui.reports.inputpanels;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.CompetitionResultSet;
import com.evdevel.awebrank.db.QueryResultSet;
import com.evdevel.awebrank.project.DomainChange;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEngine4;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.NewProjectDialog;
import com.evdevel.awebrank.ui.QueryComparator;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.overview.OverviewReport;
import com.evdevel.data.DataFilterSetting;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractListUIInputPanel;
import com.evdevel.ui.InputContext;
import com.evdevel.ui.ReportPanel;
import com.evdevel.ui.UIManager2;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.net.URL;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class KeywordInputPanel extends AbstractListUIInputPanel
{
	/**
	 * Built only when the popup menu is first created, so setSwapEnabled has no effect before
	 * that.
	 */
	private AbstractAction swapAction;

	/*
	 * Private instances of this class.
	 */
	private static KeywordInputPanel instance = null;
	/**
	 * Multi-select panel; applyInput stores its selection as key visibility rather than as the
	 * selected key.
	 */
	private static KeywordInputPanel secondaryInstance = null;

	/**
	 * The reference to queries.
	 */
	private QueryResultSet queryResults;
	
	/**
	 * Refreshed by reloadData and read by the tooltip listener to look up competition per search
	 * engine and query.
	 */
	private CompetitionResultSet competitionResults;

	/*
	 * This query comparator is used for sorting each query list.
	 */
	private static QueryComparator queryComparator = new QueryComparator();

	/**
	 * The popup menu used by this panel.
	 */
	private JPopupMenu popupMenu;

	/**
	 * The selected query.
	 */
	private Query selectedQuery;

	/**
	 * When the centerComponent is overriden by some other component.
	 */
	private Component overrideComponent;

	/**
	 * The list of queries that are selected
	 */
	private Vector selectedQueries = new Vector();
	/**
	 * Supplies the search engine ID for competition tooltips; the two factory methods set it to
	 * different search engine panels.
	 */
	private SEInputPanel seInputPanel;

	/**
	 * Recomputed by updatePanelState on each mouse move and double click; when false the tooltip
	 * is cleared.
	 */
	private boolean tooltipEnabled;

	protected Project project;

	public void setSeInputPanel(SEInputPanel seInputPanel)
	{
		this.seInputPanel = seInputPanel;
	}

	/**
	 * Obtain a reference to the querylist input panel for use in the query
	 * reports.
	 */
	public static KeywordInputPanel getInstance(Project project)
	{
		// The project argument is only used on the first call; later calls return the same panel
		// whatever project they pass.
		if (instance == null)
		{
			instance = new KeywordInputPanel(project, false);
			instance.setSeInputPanel(SEInputPanel.getDefault(project));
		}
		return instance;
	}
	
	public static KeywordInputPanel getSecondaryInstance(Project project)
	{
		if (secondaryInstance == null)
		{
			secondaryInstance = new KeywordInputPanel(project, true);
			secondaryInstance.setSeInputPanel(SEInputPanel.getMultiSelect(project));
		}
		return secondaryInstance;
	}

	/**
	 * Override the center component with the parameter component.
	 */
	@Override
	public void setCenterComponent(Component component)
	{
		// Before the header panel exists the request is silently ignored.
		if (headerPanel == null)
		{
			return;
		}
		// A null component restores the default label and drops any override.
		if (component == null)
		{
			if (getCenterComponent() != null)
			{
				headerPanel.remove(getCenterComponent());
			}
			overrideComponent = null;
			headerPanel.add(label, BorderLayout.CENTER);
		}
		else
		{
			if (label != null)
			{
				headerPanel.remove(label);
			}
			overrideComponent = component;
			headerPanel.add(overrideComponent, BorderLayout.CENTER);
		}
		mainPanel.repaint();
	}

	@Override
	public Component getCenterComponent()
	{
		if (overrideComponent == null)
		{
			return label;
		}
		else
		{
			return overrideComponent;
		}
	}

	/**
	 * Gets the last query selected in the query list. May return null if no query is selected.
	 */
	public Query getSelectedQuery()
	{
		return selectedQuery;
	}

	@Override
	public void selectAll()
	{
		// Selects every row as one interval; an empty model is skipped.
		if (list.getModel().getSize() > 0)
		{
			list.addSelectionInterval(0, list.getModel().getSize() - 1);
		}
	}


	/**
	 * Sets the currently selected query in the list according to the given DataFilterSetting.
	 * @param data the values of this DataFilterSetting must contain one value which
	 *            corresponds to the query name.
	 */
	public void selectQueryFromData(DataFilterSetting data)
	{
		// Only the first value of the set is used as the query name.
		if (data == null || data.getValues().size() == 0)
		{
			return;
		}
		String selectedQueryName = (String) data.getValues().iterator().next();
		Query query = (Query) queryResults.GetValueReversed(selectedQueryName);
		if (query == null)
		{
			return;
		}
		// don't update data when selecting the value
		setUpdateEnabled(false);
		// The list selection is changed with updates disabled, so the selection listener returns
		// early and applyInput and onDataChanged run exactly once with the caller's data.
		selectedQuery = query;
		list.setSelectedValue(query, true);
		setUpdateEnabled(true);
		applyInput(data);
		onDataChanged(data);
	}

	/**
	 * @return A copy of the vector that contains every selected query.
	 */
	public AbstractList getQueriesCopy()
	{
		// Callers get a separate Vector, so iterating it is not disturbed when applyInput clears
		// the shared one.
		return new Vector(selectedQueries);
	}
	
	@Override
	public JPanel createPanel(String description, ListCellRenderer renderer, Image picIcon)
	{
		JPanel panel = super.createPanel(description, renderer, picIcon);
		String buttonToolTopText = this.getButtonToolTipText();
		// Default tooltips are set only when none were configured, so tooltips set earlier are
		// kept.
		if ((buttonToolTopText == null) || (buttonToolTopText.length() == 0))
		{
			this.setButtonToolTipText(Messages.getString(this.resourceBundle, "prj.editqueries"));
		}
		
		String sbToolTip = this.searchPane.GetShowSearchButton().getToolTipText();
		if ((sbToolTip == null) || (sbToolTip.length() == 0))
		{
			searchPane.GetShowSearchButton().setToolTipText(Messages.getString(this.resourceBundle, "query.title"));
		}
		return panel;	
	}
	
	/**
	 * Constructor of the querylist input panel.
	 */
	private KeywordInputPanel(Project project, boolean multiSelect)
	{
		super(null, Application.GetResourceBundle(), multiSelect);
		this.project = project;
		// Each mouse move over the list recomputes the competition tooltip.
		list.addMouseMotionListener(new CompetitionTooltipListener());
		selectionListener = new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				// Programmatic selection changes made while updates are disabled are not
				// forwarded.
				if(!isUpdateEnabled())
				{
					return;
				}
				// Waits for the final event of a drag or multi-step selection, so listeners are
				// notified once.
				if (e != null && e.getValueIsAdjusting())
				{
					return;
				}

				Object[] selected = list.getSelectedValues();

				// Each selected value is converted to a string with toString; getQueryFromData and
				// getQueriesFromData must resolve these strings back to queries by name.
				InputPanelParams params = new InputPanelParams(-2);
				for (int i = 0; i < selected.length; i++)
				{
					params.add(selected[i].toString(), false);
				}
				applyInput(params);

				// notify listeners
				onDataChanged(params);
			}
		};
		list.addListSelectionListener(selectionListener);
		tooltipEnabled = true;
	}

	/**
	 * Initializes the parameters for this input panel.
	 */
	@Override
	public void onEvent(DataFilterSetting data)
	{
	}

	/**
	 * Apply this input panel on the given range values.
	 */
	@Override
	public synchronized void applyInput(DataFilterSetting data)
	{
		// Resolves the first value as the current query and all resolvable values as the selected
		// list. The list is cleared even when none resolve.
		selectedQuery = getQueryFromData(data);
		Vector selected = getQueriesFromData(data);
		selectedQueries.clear();
		if(selected != null)
		{
			selectedQueries.addAll(selected);
		}
		
		Vector vQueryIDs = new Vector();
		for(Iterator it = getQueriesCopy().iterator(); it.hasNext();)
		{
			Query q = (Query) it.next();
			vQueryIDs.add(IntegerUtils.valueOf(q.GetID()));
		}
		// Calling getInstance here creates the single-select panel if it does not exist yet. Only
		// that panel writes the selected key ID and keys.
		if (this.equals(KeywordInputPanel.getInstance(project)))
		{
			if (selectedQuery != null)
			{
				// When no query resolves, the project keeps its previous selected key ID.
				project.SetSelectedKeyID(selectedQuery.GetID());
			}
			project.SetSelectedKeys(vQueryIDs);
		}
		else
		{
			// The multi-select panel records its selection as the visible key IDs.
			project.SetSelectedKeysVisibility(vQueryIDs);
		}
		
		onEvent(data);

	}
	
	/**
	 * Runs the same steps as applyInput; reloadData calls it to apply the selection restored from
	 * the project.
	 */
	public synchronized void applyData(DataFilterSetting data, InputContext context)
	{
		selectedQuery = getQueryFromData(data);
		Vector selected = getQueriesFromData(data);
		selectedQueries.clear();
		if(selected != null)
		{
			selectedQueries.addAll(selected);
		}
		
		Vector vQueryIDs = new Vector();
		for(Iterator it = getQueriesCopy().iterator(); it.hasNext();)
		{
			Query q = (Query) it.next();
			vQueryIDs.add(IntegerUtils.valueOf(q.GetID()));
		}
		if (this.equals(KeywordInputPanel.getInstance(project)))
		{
			if (selectedQuery != null)
			{
				project.SetSelectedKeyID(selectedQuery.GetID());
			}
			project.SetSelectedKeys(vQueryIDs);
		}
		else
		{
			project.SetSelectedKeysVisibility(vQueryIDs);
		}
		
		onEvent(data);
	}

	/**
	 * Extracts the query from a DataFilterSetting.
	 * @param data a DataFilterSetting.
	 * @return the selected query, or null if none was selected in the list.
	 */
	private Query getQueryFromData(DataFilterSetting data)
	{
		// take the first selected query
		if (data == null)
		{
			return null;
		}
		Set querynames = data.getValues();
		String querystring = null;
		// Set iteration order decides which name counts as first when several are present.
		if (querynames.iterator().hasNext())
		{
			querystring = (String) querynames.iterator().next();
		}
		if (querystring == null)
		{
			return null;
		}
		return queryResults.GetQuery(querystring);
	}


	/**
	 * Extracts the selected queries from a DataFilterSetting.
	 * @param data a DataFilterSetting.
	 * @return A Vector with all selected queries. Can return null if no
	 *         queries are selected.
	 */
	public Vector getQueriesFromData(DataFilterSetting data)
	{
		// Stays null until a name resolves, so callers must handle null as well as a non-empty
		// Vector. data itself must not be null.
		Vector namesList = null;
		for (Iterator it = data.getValues().iterator(); it.hasNext();)
		{
			String name = (String) it.next();
			// Null names and names without a matching query are skipped rather than reported.
			if (name == null)
			{
				continue;
			}
			Query q = (Query) queryResults.GetValueReversed(name);
			if (q == null)
			{
				continue;
			}
			if (namesList == null)
			{
				namesList = new Vector();
			}
			namesList.add(q);
		}
		return namesList;
	}

	public void registerPanel()
	{
		Vector panel = new Vector();
		panel.add(this);
		// Registers this panel with the global panel registry as a one-element Vector.
		UIManager2.getInstance().getPanelRegistry().register(panel);
	}

	@Override
	public String getDescription()
	{
		return null;
	}

	public void setTooltipEnabled(boolean status)
	{
		tooltipEnabled = status;
	}

	@Override
	public String getPanelName()
	{
		return "Keywords Input Panel";
	}

	@Override
	public AbstractResultSet getExtraResultSet()
	{
		return null;
	}

	@Override
	public synchronized void reloadData()
	{
		Application.log(Level.FINEST, "[" + getPanelName() + "] Process ResultSet & Refresh UI.");
		// Both result sets are fetched again on each reload, replacing the ones the tooltip and
		// lookups use.
		queryResults = project.GetStorage().getQueryResultSet(this);
		competitionResults = project.GetStorage().getCompetitionResultSet(true, this);
		// Key 1 selects the same group that the add action treats as the active list.
		Vector activequeries = queryResults.GetValues(IntegerUtils.valueOf(1));
		// The old selection is discarded, because it may refer to queries that no longer exist
		// after the reload.
		selectedQuery = null;
		selectedQueries.clear();
		if (activequeries != null)
		{
			this.sortQueries(activequeries);
		}

		// make a copy to be sent to the gui thread
		final ArrayList queryNames = new ArrayList();
		// The sorted query list is copied so the GUI thread gets its own list to render.
		if (activequeries != null)
		{
			queryNames.addAll(activequeries);
		}
		
		// Filled only in the multi-select branch, so the single-select panel passes an empty
		// Vector to refreshContents.
		Vector visibleKeyIds = new Vector();

		InputPanelParams params = new InputPanelParams(-1);

		if (this.equals(KeywordInputPanel.getInstance(project)))
		{
			// Restores the stored key. If it no longer resolves, the first sorted active query is
			// selected and its ID is written back to the project.
			int selectedID = project.GetSelectedKeyID();
			Query q = queryResults.GetQuery(selectedID);
			if (q != null)
			{
				params.add(q.GetName(), false);
			}
			else if(activequeries != null && activequeries.size() > 0)
			{
				Query first = (Query) activequeries.iterator().next();
				if(first != null)
				{
					project.SetSelectedKeyID(first.GetID());
					params.add(first.GetName(), false);
				}
			}
		}
		else
		{
			// IDs without a matching query are left out of params but still reach refreshContents.
			Vector vQueryIDs = this.project.GetSelectedKeysVisibility(this);
			if (vQueryIDs != null)
			{
				visibleKeyIds.addAll(vQueryIDs);
			}
			
			for(Iterator it = visibleKeyIds.iterator(); it.hasNext();)
			{
				Integer visibleId = (Integer) it.next();
				Query q = queryResults.GetQuery(visibleId.intValue());
				if (q != null)
				{
					params.add(q.GetName(), true);
				}
			}
		}
		
		// Listeners receive the restored selection before the list widget has been rebuilt.
		applyData(params, this);
		onDataChanged(params);

		//update list must run on the AWT EventDispatchThread
		if (EventQueue.isDispatchThread())
		{
			refreshContents(queryNames, visibleKeyIds);
		}
		else
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					refreshContents(queryNames, visibleKeyIds);
				}
			});
		}
	}

	public void refreshContents(ArrayList queryNames, Vector vQueryIDs )
	{
		// Disabling updates keeps setListData and the selection calls below from firing the
		// selection listener.
		setUpdateEnabled(false);
		
		clearFilteredItems();
		setItems(queryNames);
		if (queryNames != null)
		{
			// Example: with filter "Shoe", the query "red shoes" is kept and "boots" is dropped;
			// an empty or absent filter keeps every query.
			String filter = (searchPane == null ? null : searchPane.GetText());
			for (Iterator it = queryNames.iterator(); it.hasNext();)
			{
				Query query = (Query) it.next();
				if (filter != null && filter.length() > 0)
				{
					// Both the query name and the filter text are lower-cased, so the
					// match ignores case.
					if (query.GetName().toLowerCase().indexOf(filter.toLowerCase()) != -1)
					{
						addFilteredItem(query);
					}
				}
				else
				{
					addFilteredItem(query);
				}
			}
		}
		// markDirty runs before the filtered items are pushed to the list.
		markDirty();
		list.setListData(filteredItems);
		if (this.equals(KeywordInputPanel.getInstance(project)))
		{
			int selectedID = project.GetSelectedKeyID();
			// When no key ID is stored (-1), ID 1 is looked up instead. If that lookup fails,
			// selectedQuery becomes null.
			if (selectedID == -1)
			{
				selectedID = 1;
			}
			clearSelection();
			
			Query q =queryResults.GetQuery(selectedID);
			selectedQuery = q;
			selectValue(q);
		}
		else
		{
			clearSelection();
			// Each visible ID becomes its position in queryNames, or -1 when the ID has no query
			// or the query is not in that list.
			int indices[] = new int[vQueryIDs.size()];
			int n = 0;
			for (Iterator it = vQueryIDs.iterator(); it.hasNext(); n++)
			{
				Integer visibleId = (Integer) it.next();
				Query q = queryResults.GetQuery(visibleId.intValue());
				indices[n] = indexOfQuery(q, queryNames);
			}
			list.setSelectedIndices(indices);
		}
		
		// From here on, user selection changes reach applyInput again.
		setUpdateEnabled(true);
	}

	public int indexOfQuery(Object q, ArrayList queryNames)
	{
		// Null is mapped to -1 so unresolved IDs produce an index the list cannot match.
		if (q == null)
		{
			return -1; 
		}
		return queryNames.indexOf(q);
	}

	@Override
	public int getDefaultId()
	{
		return 0;
	}

	@Override
	public JulianDay getEndDate()
	{
		return null;
	}

	@Override
	public JulianDay getStartDate()
	{
		return null;
	}

	@Override
	public void onPickClicked()
	{
		// Opens the project dialog. Only a result of 1 applies the changed websites, queries,
		// search engines and settings, with a wait cursor shown meanwhile.
		NewProjectDialog dialog = new NewProjectDialog(project);
		int result = dialog.showDialog(UserInterface.getMainFrame());
		if (result == 1) // was ok clicked?
		{
			UserInterface.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			boolean needsUpdate = Application.UpdateProject(dialog.getProject(),
			                                                dialog.getWebsites(),
			                                                dialog.getQueries(),
			                                                dialog.getSearchEngines(),
			                                                dialog.getSettings());
			
			UserInterface.CheckTopSitesRefresh(project, needsUpdate, dialog);

			UserInterface.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	@Override
	public void onDoubleClick()
	{
		// if this is multi list, then do nothing.
		if (this.equals(KeywordInputPanel.getSecondaryInstance(project)))
		{
			// The multi-select panel never opens a query in a browser.
			return;
		}
		
		// Refreshes doubleClickEnabled from the current report panel before it is checked below.
		updatePanelState();

	   if(!doubleClickEnabled)
	   {
	      // this panel has disabled his action for double click
	      return;
	   }
	   Object selected = list.getSelectedValue();
	   if (selected == null)
	   {
			return;
	   }
	   String queryString = selected.toString();
		Query query = queryResults.GetQuery(queryString);
		if (query == null)
		{
			return;
		}
		// The URL is built for the search engine currently selected in the project.
		int seID = project.GetSelectedSEID();
		String seName = SearchEngineRegistry.getInstance().getSearchEngineName(seID);
		ISearchEngine sE = SearchEngineRegistry.getInstance().getSearchEngine( seName );
		if( sE == null )
		{
			return;
		}
		URL query_URL = null;
		try{
		   // Engines implementing ISearchEngine4 use GetQueryURL1. Any exception is logged and
		   // leaves the URL null, so no browser is opened.
		   if( sE instanceof ISearchEngine4 )
		   {
		      ISearchEngine4 sE4 = (ISearchEngine4) sE;
		      query_URL = sE4.GetQueryURL1( query, 0, seName );
		   }else
		   {
		      query_URL = sE.GetQueryURL( query, 0,seName );
		   }
		}catch( Exception e )
		{
		   AbstractApplication.log( Level.INFO, "unable to form url", e );
		}

		if( query_URL ==null )
		{
		   return;
		}

		Application.GetBrowserOpener().openUrl( query_URL.toString() );
	}

	@Override
	public int getKind()
	{
		return 1;
	}

	public QueryComparator getQueryComparator()
	{
		return queryComparator;
	}

	@Override
	public JPopupMenu createPopupMenu()
	{
		// The menu is built once and then reused; its actions read the list selection when they
		// are triggered.
		if (popupMenu == null)
		{
			popupMenu = new JPopupMenu();
			// A null default value makes the add action show a blank prompt.
			JMenuItem item = new JMenuItem(new AddQueryAction(null));
			popupMenu.add(item);
			item = new JMenuItem(new RemoveQueryAction());
			popupMenu.add(item);
			popupMenu.addSeparator();
			item = new JMenuItem(new InactiveQueryAction());
			popupMenu.add(item);

			popupMenu.addSeparator();
			item = new JMenuItem(new AddUserNotesAction(project));
			popupMenu.add(item);
			popupMenu.addSeparator();
			item = new JMenuItem(new OpenQueryAction());
			popupMenu.add(item);
			popupMenu.addSeparator();
			swapAction = new SwapPanelsAction(resourceBundle, project);
			item = new JMenuItem(swapAction);
			popupMenu.add(item);
		}
		return popupMenu;
	}
	
	public void setSwapEnabled(boolean isEnabled)
	{	
		if (swapAction != null)
		{
			swapAction.setEnabled(isEnabled);
		}
	}

	private void updatePanelState()
	{
		/*
		 * If we are in the Report Overview panel
		 * we check if we can show competition on tooltips
		 */
		UIManager2 uiMgr = UIManager2.getInstance();
		// Tooltips and double-click both stay enabled unless the current report panel is an
		// OverviewReport whose options hide competition.
		ReportPanel panel = uiMgr.getReportPanel( uiMgr.getCurrentPanelKey() );
		boolean showCompetitionTT = true;
		if( panel instanceof OverviewReport )
		{
			OverviewReport report = (OverviewReport) panel;
			if( !report.getOptions().isShowCompetition() )
			{
				 showCompetitionTT = false;
			}
		}

		setTooltipEnabled(showCompetitionTT);
		setDoubleClickEnabled(showCompetitionTT);
		
	}

	private int getListSize()
	{
		return list.getModel().getSize();
	}

	private void sortQueries(Vector queries)
	{
		// Replaces the shared static comparator with the project's, so getQueryComparator returns
		// whichever comparator was last used for sorting.
		queryComparator = project.GetQueryComparator();
		Collections.sort(queries, queryComparator);
	}

	@Override
	public void onClose()
	{
	}

	public Action createAddAction(String defValue)
	{
		// Lets callers offer the add dialog pre-filled with defValue.
		return new AddQueryAction(defValue);
	}
	
	class InactiveQueryAction extends AbstractAction
	{
		InactiveQueryAction()
		{
			super();
			putValue(NAME, Messages.getString(resourceBundle, "se.inactive"));
		}

		public void actionPerformed(ActionEvent e)
		{
			// Ignored while a project update is running, as are the remove and add actions.
			if(project.UpdateIsRunning())
			{
				return;
			}

			Object value = list.getSelectedValue();
			if (value == null)
			{
				return;
			}
			String querystring = value.toString();
			Query query = queryResults.GetQuery(querystring);
			if (query == null)
			{
				return;
			}

			// The query is flagged inactive before the change is sent to the project.
			query.SetActive(false);
			DomainChange change = new DomainChange(querystring, -1);
			change.updateDetails = new DomainChange.QueryUpdateDetails();
			change.updateDetails.getValues().action = 4;
			change.query = query;
			project.UpdateQuery(change);
		}
	}

	/**
	 * Action to remove a query from this project.
	 */
	private class RemoveQueryAction extends AbstractAction
	{
		public RemoveQueryAction()
		{
			super();
			putValue(NAME, Messages.getString(resourceBundle, "remquery.menu"));
		}

		public void actionPerformed(ActionEvent e)
		{
			if(project.UpdateIsRunning())
			{
				return;
			}

			// Asks for confirmation before reading the selection; answering anything but Yes
			// cancels.
			int result = JOptionPane.showConfirmDialog(UserInterface.getMainFrame(),
			                                           Messages.getString(resourceBundle, "remquery.warning"),
			                                           Messages.getString(resourceBundle, "remquery.title"),
			                                           JOptionPane.YES_NO_OPTION);
			if (result != JOptionPane.YES_OPTION)
			{
				return;
			}
			Object value = list.getSelectedValue();
			if (value == null)
			{
				return;
			}
			final String querystring = value.toString();
			Query query = queryResults.GetQuery(querystring);
			if (query == null)
			{
				return;
			}
			// The change carries the selected query so the project can find what to remove.
			DomainChange change = new DomainChange(querystring, 2);
			change.query = query;
			project.UpdateQuery(change);
			// The panel is enabled or disabled from the list size read right after UpdateQuery
			// returns.
			if (getListSize() == 0)
			{
				setEnabled(false);
			}
			else
			{
				setEnabled(true);
			}
		}
	}

	/**
	 * Action to add a query to this project.
	 */
	private class AddQueryAction extends AbstractAction
	{
		/**
		 * When non-null, the add dialog starts pre-filled with this text.
		 */
		private String mDefaultValue;
		
		public AddQueryAction(String defaultValue)
		{
			super();
			putValue(NAME, Messages.getString(resourceBundle, "addquery.menu"));
			mDefaultValue = defaultValue;
		}

		public void actionPerformed(ActionEvent e)
		{
			if(project.UpdateIsRunning())
			{
				return;
			}

			final String message = Messages.getString(resourceBundle, "addquery.text");
			final String title = Messages.getString(resourceBundle, "addquery.title");
			String queryName = null;
			// Without a default, a titled plain prompt is shown. With a default, the prompt is
			// pre-filled with it.
			if (mDefaultValue == null)
			{			
				queryName = JOptionPane.showInputDialog(UserInterface.getMainFrame(),
					                                                message,
					                                                title,
					                                                JOptionPane.PLAIN_MESSAGE);
			}
			else
			{
				queryName = JOptionPane.showInputDialog(UserInterface.getMainFrame(), message, mDefaultValue);
			}
			if (queryName == null)
			{
				return;
			}
			// Cancel (null) and blank or whitespace-only names abort without changes.
			queryName = queryName.trim();
			if (queryName.length() == 0)
			{
				return;
			}
			// A name already in the active or inactive group is rejected with an error dialog, so
			// no duplicate query is added.
			if (IsQueryInActiveList(queryName))
			{
				JOptionPane.showMessageDialog(UserInterface.getMainFrame(), resourceBundle.getString(
				      "addquery.exists"), resourceBundle.getString("error"), JOptionPane.ERROR_MESSAGE);

				return;
			}
			else if (IsQueryInInactiveList(queryName))
			{
				JOptionPane.showMessageDialog(UserInterface.getMainFrame(), resourceBundle.getString(
				      "addquery.exists.inactive"), resourceBundle.getString("error"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			Query query = new Query(queryName);
			DomainChange change = new DomainChange(queryName, 3);
			change.query = query;
			// ResetUpdateTodayStatus runs before the project is updated.
			project.ResetUpdateTodayStatus();
			project.UpdateQuery(change);
			
			// start gathering right away unless the update dialog setting is on
			if (AbstractApplication.GetApplicationStorage().getBoolean("sekeyshowupdatedialog", false))
			{
				return;
			}
			// Gathering starts at once only when the "sekeyshowupdatedialog" setting is false,
			// which is its default.
			project.StartGathering(0, true);
		}
		private boolean IsQueryInInactiveList(String name)
		{
			if (queryResults == null)
			{
				return false;
			}
			// Resolves the name to its ID and checks it against the IDs stored under key 0; the
			// active check below uses key 1.
			Collection inactive = queryResults.GetSecondaryKeys(IntegerUtils.valueOf(0));
			Integer nameID = IntegerUtils.valueOf(queryResults.GetQueryID(name));
			if (inactive == null)
			{
				return false;
			}
			return inactive.contains(nameID);

		}
		private boolean IsQueryInActiveList(String name)
		{
			if (queryResults == null)
			{
				return false;
			}
			Collection active = queryResults.GetSecondaryKeys(IntegerUtils.valueOf(1));
			Integer nameID = IntegerUtils.valueOf(queryResults.GetQueryID(name));
			if (active == null)
			{
				return false;
			}
			return active.contains(nameID);
		}
	}

	class CompetitionTooltipListener extends MouseMotionAdapter
	{
		@Override
		public void mouseMoved(MouseEvent e)
		{
			// The multi-select panel never shows competition tooltips.
			if(KeywordInputPanel.this.equals(KeywordInputPanel.getSecondaryInstance(project)))
			{
				return;
			}
			updatePanelState();
			if (((JComponent) e.getSource()) instanceof JList == false)
			{
				return;
			}
			JList listBox = (JList) e.getSource();
			if( !tooltipEnabled )
			{
				listBox.setToolTipText( null );
				return;
			}
			ListModel listModel = listBox.getModel();
			// An empty model is left alone, because locationToIndex would return -1 and the
			// element lookup would fail.
			if (listModel.getSize() <= 0)
			{
				return;
			}
			// locationToIndex returns the nearest row, so pointing below the last row shows that
			// row's tooltip.
			int index = listBox.locationToIndex(e.getPoint());
			Query query = (Query) listModel.getElementAt(index);
			final int seID = seInputPanel.getSelectedSEId();
			int id = query.GetID();
			try
			{
				Long competition = competitionResults.GetCompetition(seID, id);
			    // Only positive competition values produce a tooltip; null or zero clears it.
			    if( competition != null && competition.longValue() > 0 )
				{
			         listBox.setToolTipText( Messages.getString( resourceBundle, "report.competition")+" " + ReportUtils.formatNumber( competition, null ));
				}
			    else
			    {
				    listBox.setToolTipText( null );
			    }
			}
			catch (Exception ex)
			{
				listBox.setToolTipText( null );
			}

		}
	}

	private class OpenQueryAction extends AbstractAction
	{
		public OpenQueryAction()
		{
			super();
			putValue(NAME, Messages.getString(resourceBundle, "query.open.menu"));
		}
		public void actionPerformed(final ActionEvent e)
		{
			// Reuses onDoubleClick, so the same multi-select and double-click checks apply.
			onDoubleClick();
		}
	}

}
