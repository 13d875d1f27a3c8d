/*
 * Shows a filterable, checkable list of domain pages and records which are chosen for a report,
 * either as an explicit set or as an "all pages" flag. Load builds SelectableItem wrappers once,
 * rebuilds the visible list through the filter, and syncs each item's check flag with the given
 * selection. Clicks on an item's checkbox area toggle its flag; the select-all checkbox locks the
 * list while checked. GetItemsList and CheckData read the flags back across every item, including
 * ones the filter hides, so a filter never drops a selection.
 */
package com.evdevel.awebrank.ui.reportmanager;

import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.FilterPane;
import com.evdevel.util.Messages;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;

/**
 * Both mAllURLs and mURLListModel hold the same SelectableItem objects, so a check made in the
 * visible list changes the master list too.
 */
public class URLsPanel extends InputPanel
{
	private JList mURLList;
	private DefaultListModel mURLListModel;
	private HashSet mSelectedURLs;
	private ArrayList mAllURLs;
	private Collection mAllChoosableURLs;

	public URLsPanel()
	{
		mFilterPane = new FilterURLComponent(bundle);
		mFilterPane.SetCustomTooltip(Messages.getString(bundle, "url.title"));
		mFilterPane.SetSelectedIndex(0);

		mDeselectAll = new JButton(Messages.getString(bundle, "reports.custom.deselect"));
		mSelectAll = new JCheckBox(Messages.getString(bundle, "reports.custom.url.all"));
		mURLListModel = new DefaultListModel();
		mURLList = new JList(mURLListModel);
		mURLList.setCellRenderer(new MyListCellRenderer());
		mURLList.addMouseListener(new CheckBoxClickListener(mURLList));
		mScroll = new CustomScrollPane(mURLList);
		
		AddAllURLListeners();
		GetInputPanel();
	}
	
	public String GetName()
	{
		return Messages.getString(bundle, "url.title");
	}
	
	/*
	 * Load this panel with all choosable URLs and with a selection defined by a collection of URLs or if all should be selected
	 */
	public void Load(boolean selectAll, Collection URLsList, Collection allChoosableURLs)
	{
		mAllChoosableURLs = allChoosableURLs;
		FillURLs();
		if(mSelectedURLs == null)
		{
			mSelectedURLs = new HashSet();
		}
		else
		{
			mSelectedURLs.clear();
		}
		
		boolean allSelected = selectAll;
		mSelectAll.setSelected(allSelected);
		if(allSelected)
		{
			// Items are not re-checked here; the list stays disabled and GetItemsList returns null
			// while select-all is on.
			mURLList.setEnabled(false);
			mDeselectAll.setEnabled(false);
			Iterator iter = mAllURLs.iterator();
			while(iter.hasNext())
			{
				SelectableItem item = (SelectableItem)iter.next();
				DomainPage page = (DomainPage)item.getItem();
				mSelectedURLs.add(page);
			}
		}
		else
		{
			mURLList.setEnabled(true);
			if(URLsList != null)
				mSelectedURLs.addAll(URLsList);
			Iterator iter = mAllURLs.iterator();
			while(iter.hasNext())
			{
				SelectableItem item = (SelectableItem)iter.next();
				DomainPage page = (DomainPage)item.getItem();
				// Membership uses DomainPage equality through the HashSet, so a page passed in
				// URLsList is checked only if it equals one of the wrapped pages.
				if(mSelectedURLs.contains(page))
					item.setSelected(true);
				else
					item.setSelected(false);
			}
		}
	}

	/**
	 * Returns true when the input is unusable (nothing selected), after warning the user, and
	 * false when it can be used.
	 */
	public boolean CheckData()
	{
		if(!IsAnyURLSelected())
		{
			String message = Messages.getString(bundle, "report.empty.warning.text");
			String title = Messages.getString(bundle, "warning");
			JOptionPane.showMessageDialog(UserInterface.getMainFrame(), message, title, JOptionPane.WARNING_MESSAGE);
			return true;
		}
		return false;
	}

	private boolean IsAnyURLSelected()
	{
		if(mSelectAll.isSelected())
		{
			return true;
		}
		// Scans every item, not only the filtered ones, so a checked item hidden by the filter
		// still counts.
		Iterator iter = mAllURLs.iterator();
		while(iter.hasNext())
		{
			SelectableItem item = (SelectableItem)iter.next();
			if(item.isSelected())
			{
				return true;
			}
		}
		return false;
	}
	private void FillURLs()
	{
		if(mAllURLs == null)
		{
			mAllURLs = new ArrayList();
			Iterator iter = mAllChoosableURLs.iterator();
			while(iter.hasNext())
			{
				DomainPage page = (DomainPage)iter.next();
				// Null pages are skipped, so the list can hold fewer items than the input
				// collection.
				if (page == null)
				{
					continue;
				}
				SelectableItem si = null;
				DomainValue dm = page.GetDomain();
				Color color;
				if (dm != null)
				{
					color = dm.GetColor();
				}
				else
				{
					color = Color.BLACK;
				}
				// Every new item starts checked, colored by its domain, or black when it has none.
				si = new SelectableItem(page, true, color);
				mAllURLs.add(si);
			}
		}
		mURLListModel.removeAllElements();
		Iterator iterU = mAllURLs.iterator();
		while(iterU.hasNext())
		{
			SelectableItem item = (SelectableItem)iterU.next();
			String urlName = item.toString();
			// Matching runs on the lowercased display text of the item.
			if(ReportUtils.matchesSimpleFilter(mFilterPane, urlName.toLowerCase()))
			{
				mURLListModel.addElement(item);
			}
		}
	}
	
	private void AddAllURLListeners()
	{
		mDeselectAll.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Only the visible, filtered model is passed, so items hidden by the filter are
				// outside this call.
				SetSelectedIndices(mURLListModel, null);
				mURLList.repaint();
			}
		});

		mSelectAll.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				boolean selected = mSelectAll.isSelected();
				mDeselectAll.setEnabled(!selected);
				mURLList.setEnabled(!selected);
				// Unchecking select-all re-enables the list but leaves each item's flag as it was.
				if(selected)
					SetSelectAllIndices(mURLListModel);
			}
		});
	}
	
	private void SaveSelectedURLs()
	{
		mSelectedURLs.clear();
		Iterator iter = mAllURLs.iterator();
		while(iter.hasNext())
		{
			SelectableItem item = (SelectableItem)iter.next();
			// Rebuilds the set from the check flags of all items, including those the filter
			// hides.
			if (!item.isSelected())
			{
				continue;
			}
			DomainPage page = (DomainPage)item.getItem();
			mSelectedURLs.add(page);
		}
	}
	
	public boolean GetSelectAll()
	{
		return mSelectAll.isSelected();
	}
	
	/*
	 * Returns subset of URLS, if return value is null, then all URLs on panel must be considered
	 */
	public Collection GetItemsList()
	{
		// A null result means every page counts; otherwise the caller gets a fresh list copied
		// from the set.
		if(mSelectAll.isSelected())
		{
			return null;
		}
		SaveSelectedURLs();
		return new ArrayList(mSelectedURLs);
	}

	private static class CheckBoxClickListener extends MouseAdapter 
	{
		private JList list;

		CheckBoxClickListener(JList list) 
		{
			this.list = list;
		}

		public void mouseClicked(MouseEvent e) 
		{
			if (!list.isEnabled()) {
				return;
			}
			if (e.getSource() == list) {
				Object selObj = list.getSelectedValue();
				if (selObj == null) {
					return;
				}
				SelectableItem item = (SelectableItem) selObj;
				MyListCellRenderer renderer = (MyListCellRenderer) list
						.getCellRenderer();
				// Only the x coordinate is tested, with y fixed at 0, so a click toggles the item
				// only when it falls horizontally inside the renderer's checkbox.
				if (renderer.getCheckBox().contains(e.getX(), 0)) {
					item.setSelected(!item.isSelected());
				}
				list.repaint();
			}
		}
	}

	/**
	 * Being an inner class, it re-runs the outer panel's FillURLs so that filter changes rebuild
	 * the visible list.
	 */
	class FilterURLComponent extends FilterPane
	{
		public FilterURLComponent(ResourceBundle bundle)
		{
			super(bundle, true);
			AddDefaultCriterias();
		}

		public void FilterData() 
		{
			FillURLs();
		}
	}
}
