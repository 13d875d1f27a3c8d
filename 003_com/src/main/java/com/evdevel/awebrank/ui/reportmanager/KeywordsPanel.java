/*
 * Shows every project query as a checkbox row in a filterable, sorted list and reports which
 * queries the user picked for a report. Load wraps each query in a SelectableItem and sorts the
 * items with the shared comparator. It then passes the list to FilterQueryComponent, which keeps
 * that same ArrayList and copies only the matching items into the JList model. Because the list
 * and the model hold the same item objects, checkbox toggles in the JList show up in GetItemsList
 * and CheckData. Load must run before GetItemsList or CheckData, since the backing list is created
 * there.
 */
package com.evdevel.awebrank.ui.reportmanager;

import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.FilterPane;
import com.evdevel.util.LocalizedStrings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;

public class KeywordsPanel extends InputPanel
{	
	/**
	 * Shared with the filter pane, so the first sort in Load and every later re-sort of the
	 * visible rows use the same order.
	 */
	private SelectableItemComparator mListDataComparator;
	/**
	 * Every query of the project, including rows the filter hides; the filter pane holds this same
	 * instance.
	 */
	private ArrayList mProjectQueriesListData;
	private JList mQueryList;	
	private QueryListModel mQueryListModel;
			
	public KeywordsPanel(com.evdevel.awebrank.ui.QueryComparator aQueryComparator)
	{			
		mListDataComparator = new SelectableItemComparator(aQueryComparator);						
		mDeselectAll = new JButton(LocalizedStrings.getString(InputPanel.bundle, "reports.custom.deselect"));			
		mSelectAll = new JCheckBox(LocalizedStrings.getString(InputPanel.bundle, "reports.custom.q.all"));
				
		mQueryListModel = new QueryListModel();
		mQueryList = new JList(mQueryListModel);
		mQueryList.setCellRenderer(new MyListCellRenderer());
		// The listener flips an item's selection when its checkbox area is clicked.
		mQueryList.addMouseListener(new CheckBoxClickListener(mQueryList));
		mScroll = new CustomScrollPane(mQueryList);										
		
		// The pane gets the same model and comparator, so it alone decides which rows the JList
		// shows.
		mFilterPane = new FilterQueryComponent(InputPanel.bundle, mQueryListModel, mListDataComparator);
		mFilterPane.SetCustomTooltip(LocalizedStrings.getString(InputPanel.bundle, "query.title"));
		mFilterPane.SetSelectedIndex(0);
		
		AddAllQueryListeners();
		GetInputPanel();
	}
	
	/*
	 * Returns the localized query title.
	 */
	public String GetName()
	{		
		return LocalizedStrings.getString(InputPanel.bundle, "query.title");
	}
	
	/*
	 * Fills the panel with data
	 */
	public void Load(boolean aSelectAll, Collection aSelected, Collection aAll, ReportTemplate aReport)
	{		
		// Clearing instead of replacing keeps the instance the filter pane already holds in step
		// with this one.
		if(mProjectQueriesListData == null)
		{			
			mProjectQueriesListData = new ArrayList();
		}								
		else mProjectQueriesListData.clear();					
		
		mSelectAll.setSelected(aSelectAll);		
		
		// When aAll is null the list stays empty and the enabled state of the list and the
		// deselect button is left as it was.
		if(aAll != null)
		{						
			mQueryList.setEnabled(!aSelectAll);
			mDeselectAll.setEnabled(!aSelectAll);
			
			for(Iterator iter=aAll.iterator(); iter.hasNext();)
			{
				Query query = (Query)iter.next();				
				boolean select = false;
				
				// aReport is read only on the else branch, so when aSelectAll is true every item
				// starts selected without a lookup.
				if(aSelectAll)
					select = true;	
				else
					select = aReport.isQueryIdSelected(query.GetID());
								
				SelectableItem item = new SelectableItem(query, select, query.GetColor());
				mProjectQueriesListData.add(item);
			}
			Collections.sort(mProjectQueriesListData, mListDataComparator);					
		}
		((FilterQueryComponent)mFilterPane).FillQueriesListDataModel(mProjectQueriesListData);
	}
	
	public boolean GetSelectAll()
	{
		return mSelectAll.isSelected();
	}
	
	/*
	 * Returns all the keywords list selected to be added to report item(null for all items)
	 */
	public Collection GetItemsList()
	{
		if(mSelectAll.isSelected())
			return null;		
		
		// Built from the full list, not the model, so queries hidden by the filter but still
		// checked are included.
		ArrayList list = new ArrayList();
		for(Iterator iter = mProjectQueriesListData.iterator(); iter.hasNext();)
		{
			SelectableItem item = (SelectableItem)iter.next();
			if (!item.getSelected())
				continue;

			list.add((Query)item.getValue());
		}
		return list;
	}
	
	/*
	 * Shows a warning and returns true if no keyword is selected.
	 */
	public boolean CheckData()
	{		
		// Returns true after the modal warning is dismissed, so a true result means the panel has
		// nothing to report.
		if(!IsAnyKeySelected())
		{			
			String title = LocalizedStrings.getString(InputPanel.bundle, "report.empty.warning.text");
			String text = LocalizedStrings.getString(InputPanel.bundle, "warning");
			JOptionPane.showMessageDialog(UserInterface.getMainFrame(), title, text, JOptionPane.WARNING_MESSAGE);
			return true;
		}
		return false;
	}
	
	private void AddAllQueryListeners()
	{
		// Add the listeners		
		mSelectAll.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent arg0)
			{
				boolean checked = mSelectAll.isSelected();
				
				mDeselectAll.setEnabled(!checked);												
				// A disabled list makes CheckBoxClickListener ignore clicks, which locks the
				// single choices while "all" is checked.
				mQueryList.setEnabled(!checked);
				
				// Unchecking "all" leaves each item's flag as it was.
				if(checked)
				{
					SetSelectAllIndices(mQueryListModel);
				}
			}
		});		
		
		mDeselectAll.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent arg0)
			{
				SetSelectedIndices(mQueryListModel, null);				
				// Redraws the rows so the changed checkboxes show.
				mQueryList.repaint();
			}
		});		
	}
	
	private boolean IsAnyKeySelected()
	{
		// "All" counts as a selection even when the project has no queries.
		if(mSelectAll.isSelected())
			return true;		
		
		for(Iterator iter = mProjectQueriesListData.iterator(); iter.hasNext();)
		{
			if(((SelectableItem)iter.next()).getSelected())
				return true;
		}				
		return false;
	}
	
	/**
	 * Holds only the rows that pass the filter; AddElement, RemoveAllElements and Sort fire no
	 * events, so FireDataChanged must follow them.
	 */
	public static class QueryListModel extends AbstractListModel
	{
		private ArrayList mQueriesList;
		
		public QueryListModel()
		{
			mQueriesList = new ArrayList();
		}
		
		public void Sort(SelectableItemComparator aComparator)
		{
			if(aComparator == null)
				return;
			
			Collections.sort(mQueriesList, aComparator);
		}
		
		public void AddElement(SelectableItem aItem)
		{
			mQueriesList.add(aItem);
		}
		
		public void FireDataChanged()
		{
			this.fireContentsChanged(this, 0, getSize());
		}
		
		public void RemoveAllElements()
		{
			mQueriesList.clear();
		}
		
		public Object getElementAt(int index)
		{			
			return mQueriesList.get(index);
		}
		
		public int getSize()
		{			
			return mQueriesList.size();
		}								
	}

	public static class CheckBoxClickListener extends MouseAdapter
	{
		private JList list;

		public CheckBoxClickListener(JList list)
		{
			this.list = list;
		}

		public void mouseClicked(MouseEvent e)
		{
			// Ignoring clicks on a disabled list keeps select-all mode from changing single items.
			if (!list.isEnabled())
				return;

			if (e.getSource() == list)
			{
				// The row is taken from the click position. The
				// item toggles only when the x position falls inside the renderer's checkbox
				// bounds.
				int index = list.locationToIndex(e.getPoint());
				// locationToIndex gives -1 when the list is empty.
				if (index < 0)
					return;
				Object obj = list.getModel().getElementAt(index);
				if (obj == null)
					return;

				SelectableItem item = (SelectableItem) obj;
				
				MyListCellRenderer renderer = (MyListCellRenderer) list.getCellRenderer();
				if (renderer.getCheckBox().contains(e.getX(), 0)) {
					item.setSelected(!item.getSelected());
				}

				// The list is repainted even when the click missed the checkbox.
				list.repaint();
			}
		}
	}	
	
	public static class SelectableItemComparator implements Comparator
	{
		private com.evdevel.awebrank.ui.QueryComparator delegate;
		
		public SelectableItemComparator(com.evdevel.awebrank.ui.QueryComparator queryComparator)
		{
			this.delegate = queryComparator;
		}
		
		public int compare(Object object1 , Object object2)
		{
			// With no delegate every pair compares equal, and because Collections.sort is stable
			// the list keeps its current order.
			if(object1 == object2 || delegate == null)
				return 0;
			
			SelectableItem item1 = (SelectableItem)object1;
			SelectableItem item2 = (SelectableItem)object2;
			
			return delegate.compare((Query)item1.getValue(), (Query)item2.getValue());
		}
	}
	
	public static class FilterQueryComponent extends FilterPane
	{
		/**
		 * The full item list last passed in; FilterData filters it again without a new load.
		 */
		private ArrayList mPrjQueriesListData;		
		private QueryListModel mQryListModel;
		private SelectableItemComparator mListDataComp;
		
		public FilterQueryComponent(ResourceBundle aBundle, QueryListModel aQryListModel, SelectableItemComparator aListDataComparator)
		{
			super(aBundle, true);
			AddDefaultCriterias();
			mPrjQueriesListData = new ArrayList();
			mQryListModel = aQryListModel;
			mListDataComp = aListDataComparator;
		}		
		
		/**
		 * Re-applies the current criteria to the stored list, for example after the filter text
		 * changes.
		 */
		public void FilterData()
		{
			FillQueriesListDataModel(mPrjQueriesListData);
		}
		
		public void FillQueriesListDataModel(ArrayList prjAllQryList)
		{			
			// The model is emptied first so repeated filtering doesn't add rows twice.
			mQryListModel.RemoveAllElements();
			mPrjQueriesListData = prjAllQryList;				
			
			for(Iterator iter = mPrjQueriesListData.iterator(); iter.hasNext();)
			{
				SelectableItem item = (SelectableItem)iter.next();
				// Matching uses the item's toString text.
				if(ReportUtils.matchesFilter(this, item.toString()))					
					mQryListModel.AddElement(item);
			}					
			mQryListModel.Sort(mListDataComp);
			mQryListModel.FireDataChanged();
		}		
	}
}
