/*
 * Shows a filterable list of pages with check marks and records which pages the user picks for a
 * report. Load wraps each choosable DomainPage in a SelectableItem once, then marks the items from
 * a given selection or from the select-all flag. FillURLs copies into the visible list model only
 * the items whose lowercased text passes the filter pane, so the items and their check marks
 * survive refiltering. Clicks on a check box flip an item's flag, and the select-all box locks the
 * list. GetItemsList turns the flags back into pages, or returns null when everything is chosen.
 */
package com.evdevel.awebrank.ui.reportmanager;

import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.FilterPane;
import com.evdevel.util.LocalizedStrings;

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

public class URLsPanel extends InputPanel {
	
	private JList	mURLList;
	private DefaultListModel	mURLListModel;
	/**
	 * Holds pages, not list items, so it can be filled from Load's collection and matched against
	 * each item's value.
	 */
	private HashSet			mSelectedURLs;
	/**
	 * Holds every wrapped page, shown or filtered out; the list model only ever holds a subset of
	 * these.
	 */
	private ArrayList		mAllURLs;
	private Collection		mAllChoosableURLs;
	
	public URLsPanel() {
		super();
		mFilterPane = new FilterURLComponent(bundle);
		mFilterPane.SetCustomTooltip(LocalizedStrings.getString(bundle, "url.title"));
		mFilterPane.SetSelectedIndex(0);
		mDeselectAll = new JButton(LocalizedStrings.getString(bundle, "reports.custom.deselect"));
		mSelectAll = new JCheckBox(LocalizedStrings.getString(bundle, "reports.custom.url.all"));
		
		mURLListModel = new DefaultListModel();
		mURLList = new JList(mURLListModel);
		mURLList.setCellRenderer(new MyListCellRenderer());
		mURLList.addMouseListener(new CheckBoxClickListener(mURLList));
		
		mScroll = new CustomScrollPane(mURLList);
		
		AddAllURLListeners();
		GetInputPanel();
	}
	public String GetName() {
		return LocalizedStrings.getString(bundle, "url.title");
	}
	
    public void Load(boolean selectAll, @SuppressWarnings("rawtypes") Collection items,
    		@SuppressWarnings("rawtypes") Collection choosableURLs, ReportTemplate settings) {
    	mAllChoosableURLs = choosableURLs;
    	
		FillURLs();
		if (mSelectedURLs == null)
			mSelectedURLs = new HashSet();
		else
			mSelectedURLs.clear();
		
		mSelectAll.setSelected(selectAll);
		if (selectAll) {
			mURLList.setEnabled(false);
			mDeselectAll.setEnabled(false);
			for (Iterator it = mAllURLs.iterator(); it.hasNext();) {
				DomainPage page = (DomainPage) ((SelectableItem)it.next()).getValue();
				mSelectedURLs.add(page);
			}
		}
		else {
			mURLList.setEnabled(true);
			// A null selection leaves the set empty, so every item is unchecked below. Membership
			// uses the set's equals and hashCode on DomainPage values.
			if (items != null)
				mSelectedURLs.addAll(items);
			for (Iterator it = mAllURLs.iterator(); it.hasNext();) {
				SelectableItem item = (SelectableItem)it.next();
				DomainPage page = (DomainPage) item.getValue();
				if (mSelectedURLs.contains(page)) {
					item.setSelected(true);
				}
				else {
					item.setSelected(false);
				}
			}
		}
		
    }
    
    /**
     * Returns true when the check fails, meaning nothing is chosen and a warning has already been
     * shown; false means the data can be used.
     */
    public boolean CheckData() {
    	
    	if (!IsAnyURLSelected()) {
    		String message = LocalizedStrings.getString(bundle, "report.empty.warning.text");
    		String title = LocalizedStrings.getString(bundle, "warning");
    		JOptionPane.showMessageDialog(UserInterface.GetMainFrame(), message, title, JOptionPane.WARNING_MESSAGE);
    		return true;
    	}
    	
    	return false;
    }
    
    private boolean IsAnyURLSelected() {
    	if(mSelectAll.isSelected())
    		return true;
    	
    	// Scans all items, including hidden ones, so a checked item still counts after the filter
    	// removes it from view.
    	for (Iterator it = mAllURLs.iterator(); it.hasNext();) {
    		SelectableItem item = (SelectableItem)it.next();
    		if (item.getSelected()) {
    			return true;
    		}
    	}
    	
    	return false;
    }

	private void FillURLs() {
		// Wrappers are built only on the first call, so later Load calls reuse them and ignore a
		// new choosable collection. Each item starts checked and takes its domain's color, or
		// black when the page has no domain; null pages are skipped.
		if (mAllURLs == null) {
			mAllURLs = new ArrayList();
			for (Iterator it = mAllChoosableURLs.iterator(); it.hasNext();) {
				DomainPage page = (DomainPage) it.next();
				if (page == null)
					continue;
				
				DomainValue domain = null;
				Color color;
				
				domain = page.GetDomain();
				if (domain != null)
					color = domain.GetColor();
				else
					color = Color.BLACK;
				SelectableItem item = new SelectableItem(page, true, color);
				mAllURLs.add(item);
			}
		}
		
		// Rows are rebuilt from mAllURLs rather than removed, so filtering can be undone without
		// losing flags.
		mURLListModel.removeAllElements();
		for (SelectableItem item : (ArrayList<SelectableItem>)mAllURLs) {
			String itemString = item.toString().toLowerCase();
			if (ReportUtils.matchesFilter(mFilterPane, itemString)) {
				mURLListModel.addElement(item);
			}
		}
	}

	private void AddAllURLListeners() {
		mDeselectAll.addActionListener (new ActionListener() {
			public void actionPerformed(ActionEvent ae){
				SetSelectedIndices(mURLListModel, null);
				mURLList.repaint();
			}
		});
		
		mSelectAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				boolean isSelected = mSelectAll.isSelected();
				mDeselectAll.setEnabled(!isSelected);
				mURLList.setEnabled(!isSelected);
				// Unchecking select-all only unlocks the list; each item's flag stays as it was.
				if (isSelected)
					SetSelectAllIndices(mURLListModel);
			}
		});
	}
	
	private void SaveSelectedURLs() {
	    mSelectedURLs.clear();
		for (SelectableItem item : (ArrayList<SelectableItem>)mAllURLs) {
			if (!item.getSelected())
				continue;
			DomainPage page = (DomainPage) item.getValue();
			mSelectedURLs.add(page);
		}
	}

	public boolean GetSelectAll() {
		return mSelectAll.isSelected();
	}
	
    @SuppressWarnings("unchecked")
	public Collection GetItemsList() {
    	// Null stands for every page, and callers read GetSelectAll for that case. Otherwise the
    	// set is rebuilt from all flags, including those of filtered-out items, and returned as a
    	// new list.
    	if (mSelectAll.isSelected())
    		return null;
    	SaveSelectedURLs();
    	return new ArrayList(mSelectedURLs);
    }
    
    
    private static class CheckBoxClickListener extends MouseAdapter {
    	
    	private JList list;
    	
    	 CheckBoxClickListener(JList list) {
    		this.list = list;
    	}
    	 
    	@Override
    	public void mouseClicked(MouseEvent event) {
    		
    	    // A disabled list means select-all is on, so check marks are frozen.
    	    if (!list.isEnabled())
    	    	return;
    	    
    	    if (event.getSource() == list) {
    	    	Object selObj = list.getSelectedValue();
    	    	if (selObj == null)
    	    		return;
    	    	SelectableItem item = (SelectableItem)selObj;
    	    	
    	    	// toggle only when the click falls on the check box
    	    	if (((MyListCellRenderer) list.getCellRenderer()).getCheckBox().contains(event.getX(), 0)) {
    	    		item.setSelected(!item.getSelected());
    	    	}
    	    	
    	    	list.repaint();
    	    }
    	}
    	
    }

	class FilterURLComponent extends FilterPane {

		public FilterURLComponent(ResourceBundle bundle) {
			super(bundle, true);
			
			AddDefaultCriterias();
		}
		
		@Override
		public void FilterData() {
			// Each filter change rebuilds the visible rows from the outer panel's items.
			FillURLs();
		}
		
	}
}
