/*
 * Orders overview rows by handing each pair to one of three comparators, chosen by row kind. Value
 * rows (kind 0) go to a search-engine comparator, query rows (kind 1) to a query comparator and
 * domain rows (kind 2) to a domain comparator. reload, which the constructor calls, rebuilds the
 * query and domain comparators from the project's stored preferences and gives the search-engine
 * comparator the application's result set. When sorted is true, this object's ascending flag is
 * pushed into the chosen comparator before each comparison.
 */
package com.evdevel.awebrank.ui.reports.overview.rows;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.QueryComparator;
import com.evdevel.awebrank.ui.reports.DomainComparator;
import com.evdevel.awebrank.ui.reports.inputpanels.SearchEngineComparator;
import com.evdevel.db.DatabaseAccess;

import java.util.Comparator;

public class RowComparator implements Comparator
{	
	private Project project;
	private boolean ascending;
	private boolean sorted; 
	/**
	 * This is created at declaration because the constructor's call to reload calls setResultSet
	 * on it.
	 */
	private SearchEngineComparator inputPanel = new SearchEngineComparator();
	private QueryComparator view;
	private DomainComparator renderer;
	
	private DatabaseAccess storageKey;
	
	public RowComparator(Project project, DatabaseAccess storageKey)
	{
		this(project, true, storageKey);
	}
	
	public RowComparator(Project project, boolean sorted, DatabaseAccess storageKey)
	{
		this.project = project;
		ascending = true;
		this.sorted = sorted;
		this.storageKey = storageKey;
		// Must run after project is assigned, since reload reads the project's preferences.
		reload();
	}
	
	public void setSorted(boolean sorted)
	{
		this.sorted = sorted;
	}
	
	public boolean isSorted()
	{
		return sorted;
	}
	
	public void setAscending(boolean ascending)
	{
		this.ascending = ascending;
	}
	
	public boolean isAscending()
	{
		return ascending;
	}
	
	public void setInputPanel(SearchEngineComparator panel)
	{
		inputPanel = panel;
	}
	
	public SearchEngineComparator getInputPanel()
	{
		return inputPanel;
	}
	
	public void setView(QueryComparator view)
	{
		this.view = view;
	}
	
	public QueryComparator getView()
	{
		return view;
	}
	
	public void setRenderer(DomainComparator renderer)
	{
		this.renderer = renderer;
	}
	
	public DomainComparator getRenderer()
	{
		return renderer;
	}
	/**
	 * Reload the core components of this RowComparator and their settings
	 * from the storage.
	 */
	public void reload()
	{
		view = ReportUtils.createKeywordSettings(project.GetStorage().getPreferences());	
		renderer = new DomainComparator(project.GetStorage().getPreferences());
		inputPanel.setResultSet(Application.GetStorage().getSeResultSet());
	}
	
	public RowComparator copy()
	{
		// The new instance's constructor already reloads its comparators. The lines below then
		// replace them with new comparators that carry this instance's sort column, direction,
		// reverse flag and result set, so changing the copy's sort settings leaves this instance
		// alone.
		RowComparator copy = new RowComparator(project, sorted, storageKey);
		copy.ascending = ascending;
		copy.view = new QueryComparator();
		copy.view.setSortColumn(view.getSortColumn());
		copy.view.setAscending(view.isAscending());
		copy.renderer = new DomainComparator(project.GetStorage().getPreferences());
		copy.renderer.setReverse(renderer.getReverse());
		copy.inputPanel = new SearchEngineComparator();
		copy.inputPanel.setAscending(inputPanel.isAscending());
		copy.inputPanel.setResultSet(inputPanel.getResultSet());
		return copy;
	}

	public int compare(Object o1, Object o2)
	{
		// Throws ClassCastException if either object is not a RowSource.
		RowSource rowSource1 = (RowSource)o1;	
		Integer kind1Id = rowSource1.getRowId();
		RowSource rowSource2 = (RowSource)o2;
		Integer kind2Id = rowSource2.getRowId();
		
		int kind1 = rowSource1.getKind();
		int kind2 = rowSource2.getKind();
		
		// Value rows are compared by row id, not by source, because a ValueRow's source is its id.
		if( kind1 == 0 && kind2 == 0 )
		{
			if(sorted){
				inputPanel.setAscending(ascending);
				inputPanel.setAscending(ascending);
				return inputPanel.compare(kind1Id, kind2Id);
			}
			else{
				return inputPanel.compare(kind1Id, kind2Id);
			}
		}

		if( kind1 == 1 && kind2 == 1 )
		{
			if(sorted)
				view.setAscending(ascending);
			return view.compare(rowSource1.getSource(), rowSource2.getSource());
		}

		if( kind1 == 2 && kind2 == 2 )
		{
			// The domain comparator receives the ascending flag as its reverse flag.
			if(sorted)
				renderer.setReverse(ascending);
			return renderer.compare(rowSource1.getSource(), rowSource2.getSource());
		}
		
		// Rows of different kinds, or of a kind other than 0, 1 or 2, compare as equal.
		return 0;
	}	
}
