/*
 * Shows a modal dialog that lists a mediator's inactive queries and lets the user filter, sort,
 * activate or remove them. The dialog edits copies of the mediator's inactive and active lists,
 * and the list model shows only the entries that pass the current filter. Activated queries are
 * also recorded in mActivatedQueries; they are marked active and given an index only on OK, when
 * saveAndClose hands both copies back to the mediator. Cancel just disposes. If the mediator has
 * no inactive queries, an information message is shown and the dialog is disposed without being
 * built.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.ui.AbstractRefreshableListModel;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.FilterMatcher;
import com.evdevel.util.FilterPane;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog for editing inactive queries
 */
public class EditInactiveQueriesDialog extends EscapeDialog {

	/**
	 * Working copy of every inactive query, filtered or not. FilterData rebuilds the model from
	 * this list, so activation and removal must also take entries out of it, or they come back on
	 * the next filter.
	 */
	private Collection                     mInactiveQueries;
	/**
	 * Working copy of the mediator's active queries; activated queries are appended here and the
	 * list is handed back on OK.
	 */
	private Collection                     mActiveQueries;
	private EditQueries                    mMediator;
	/**
	 * Holds only the currently visible, filtered subset, in display order; JList row indices refer
	 * to this model.
	 */
	private InactiveQueriesListModel       mInactiveQueriesListModel;
	private static final ResourceBundle    mStrBundle = Application.getResourceBundle();
	private CustomScrollPane               mScrollPanel;
	private JList                          mInactiveQueriesList;
	private JButton                        mButOk;
	private JButton                        mButCancel;
	private JButton                        mActivate;
	private JButton                        mRemove;
	private JButton                        mSortButton;
	/**
	 * Created on first use and reused, so only its direction changes between sorts.
	 */
	private QueryComparator				   mInactiveQueriesComparator;
	private JButton                        mButHelp;
	private FilterPane					   mFilterPanel;
	private ActionListener                 mButtonsAction;
	/**
	 * Queries activated in this session. Their active flag and index are set only in saveAndClose,
	 * so Cancel leaves the Query objects unchanged.
	 */
	private ArrayList                      mActivatedQueries = new ArrayList();
	
	public EditInactiveQueriesDialog(EditQueries mediator) {
		// Modal, and owned by the mediator's dialog.
		super(mediator.getDialog(), LocalizedStrings.getString(mStrBundle, "keywords.inactive"), true);
			
		mMediator = mediator;
		// BuildDialog ends with setVisible(true); because the dialog is modal, the constructor
		// returns only after the dialog closes.
		BuildDialog();
	}		
	
	/**
	 *	Builds the dialog
	 */
	private void BuildDialog() {
	    mButOk 					= new JButton(UserInterface.okLabel);
        mButCancel  			= new JButton(UserInterface.cancelLabel);
        mActivate  				= new JButton(LocalizedStrings.getString(mStrBundle, "buttons.activate"));
        mRemove  				= new JButton(LocalizedStrings.getString(mStrBundle, "button.remove"));
        mButHelp 				= new JButton(UserInterface.helpLabel);
        mButtonsAction 			= new ButtonsAction();	        
        
        Collection tempVector = mMediator.getInactiveQueries();
	    // On a null or empty collection the user is told there is nothing to edit, and the method
	    // returns before any field past the buttons is set or the dialog is shown.
	    if (tempVector == null || tempVector.size() == 0) {
		    JOptionPane.showMessageDialog(UserInterface.getMainFrame(), LocalizedStrings.getString(mStrBundle,
			"keywords.inactiveempty"), "Info", JOptionPane.INFORMATION_MESSAGE);
			dispose();
			return;			    		    
	    }
	    
	   	// Copied so that edits stay local until OK.
	   	mInactiveQueries = new ArrayList(tempVector);
	   	
	    mInactiveQueriesListModel = new InactiveQueriesListModel();
	    mInactiveQueriesListModel.AddAll(mInactiveQueries);//inactive queries list
	    mInactiveQueriesList = new JList(mInactiveQueriesListModel);
	    mScrollPanel = new CustomScrollPane(mInactiveQueriesList);
        
	    // add selections listener
	    mInactiveQueriesList.getSelectionModel().addListSelectionListener(
            new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                	// Each selection change re-evaluates whether Activate and Remove can be used.
                	ActivateDeactivate();
                }
            }
	    );

	    mActiveQueries = new ArrayList(mMediator.getQueries());//active queries list
		
		JPanel contentPane = (JPanel) getContentPane();
		contentPane.setLayout(new BorderLayout());
		mInactiveQueriesList.setFocusable(false);

		JPanel middlePanel = new JPanel(new BorderLayout());
		middlePanel.add(mScrollPanel, BorderLayout.CENTER);
		
		// east of list panel
		JPanel tempPanel = new JPanel(new BorderLayout(3, 3));
		tempPanel.add(mActivate, BorderLayout.NORTH);
		mActivate.addActionListener(mButtonsAction);
		mActivate.setActionCommand("activate");
        mButOk.addActionListener(mButtonsAction);
		mButOk.setActionCommand("ok");
		
		tempPanel.add(mRemove, BorderLayout.CENTER);
		mRemove.addActionListener(mButtonsAction);
		mRemove.setActionCommand("remove");
		
		mSortButton = new JButton (LocalizedStrings.getString(mStrBundle, "sort"));
		mSortButton.setActionCommand("sorting");
        mSortButton.addActionListener(mButtonsAction);
        // The sort direction is kept in this tooltip text; it starts at the ascending label.
        mSortButton.setToolTipText(EditQueries.ascendingLabel);
		tempPanel.add(mSortButton, BorderLayout.SOUTH);		
		tempPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 3));
		
		JPanel tempPanel2 = new JPanel(new BorderLayout());
		tempPanel2.add(tempPanel, BorderLayout.NORTH);
		middlePanel.add(tempPanel2, BorderLayout.EAST);
		
        contentPane.add(middlePanel, BorderLayout.CENTER);

        // south panel
        JPanel tempPanel3 = new JPanel(new GridLayout(1 , 2, 5, 0));
        tempPanel3.add(mButOk);
        tempPanel3.add(mButCancel);
        
        mButCancel.addActionListener(mButtonsAction);
        mButCancel.setActionCommand("cancel");

        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.add(tempPanel3, BorderLayout.EAST);
        bottomPanel.add(mButHelp, BorderLayout.WEST);
        bottomPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 2, 0));

		setSize	(450, 300);
		setLocationRelativeTo(UserInterface.getMainFrame());	
		contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		contentPane.add(bottomPanel, BorderLayout.SOUTH);		
		contentPane.add(BuildFilterPanel(), BorderLayout.NORTH);
		// Both buttons stay disabled until a row is selected.
		mActivate.setEnabled(false);
		mRemove.setEnabled(false);
		
		// If help cannot be attached, the problem is logged and the dialog is still built.
		try {
			UserInterface.getHelpDialog().enableButtonHelp("query", mButHelp);
		}
		catch (Exception ex) {
			AbstractApplication.log(Level.INFO, "Help problem " + ex.getMessage());
		}

		// The first call sees the ascending label, so it sorts ascending and flips the tooltip to
		// descending; the first click on Sort then sorts descending.
		Sort();
		FillList();
		setVisible(true);
	}
	
	/**
	 * Actiate or deactivate the activate and remove button
	 */
	private void ActivateDeactivate () {
	    int [] selectedRows = mInactiveQueriesList.getSelectedIndices();
	    // Enabled as soon as at least one row is selected.
	    if (selectedRows != null && selectedRows.length != 0) {
            mActivate.setEnabled(true);
            mRemove.setEnabled(true);
        } else {
        	mActivate.setEnabled(false);
        	mRemove.setEnabled(false);            
        }
	}
	
	/**
	 * Gets the filter panel for the UI
	 * @return JPanel for the UI
	 */
	private JPanel BuildFilterPanel() {
		JPanel tPanel = new JPanel(new BorderLayout());
		
		mFilterPanel = new FilterComponent(mStrBundle);
		mFilterPanel.SetSelectedIndex(0);
	
		tPanel.add(mFilterPanel, BorderLayout.WEST);
		
		return tPanel;
	}
	
	/** 
	 * Sorts the inactive queries list and toggles the sort direction
	 */
	private void Sort () {
		// The tooltip is flipped before the size check, so the direction toggles on every call
		// even when the list has too few entries to sort.
		boolean ascending = mSortButton.getToolTipText().equals(EditQueries.ascendingLabel);
        if (ascending)
        	mSortButton.setToolTipText(EditQueries.descendingLabel);
        else
        	mSortButton.setToolTipText(EditQueries.ascendingLabel);
        		    			    			    	
	    // With zero or one entries there is nothing to reorder.
	    if (mInactiveQueriesListModel.getSize() == 0 || mInactiveQueriesListModel.getSize() == 1) 
	    	return;
	    
        QueryComparator tempComparator = GetInactiveQueriesComparator();
        tempComparator.setAscending(ascending);
	    mInactiveQueriesListModel.Sort(tempComparator);        	
	}
	
	/**
	 * Refreshes the data in the model and clears the selection
	 */
	private void RefreshList() {
		mInactiveQueriesListModel.RefreshData();			
		// Clearing the selection fires the selection listener when rows were selected, so the
		// buttons are disabled again.
		mInactiveQueriesList.clearSelection();			
	}
	
	/**
	 * Gets inactive queries comparator
	 * @return queries comparator
	 */
	private QueryComparator GetInactiveQueriesComparator() {
		if (mInactiveQueriesComparator == null) {
			mInactiveQueriesComparator = new QueryComparator();
			// Inactive queries are always compared on column 1 of QueryComparator.
			mInactiveQueriesComparator.setSortColumn(1);
		}
		
		return mInactiveQueriesComparator;
	}
	
	/**
	 * Deactivates activate and remove button
	 */
	private void DeactivateButtons () {
		// FillList refreshes and clears the selection, so the following check disables both
		// buttons.
		FillList();//fill the list - it will refresh it first
		ActivateDeactivate();
	}
	
	/** 
	 * Fills list with data
	 */
    private void FillList() {
		RefreshList();	    		    			
		mScrollPanel.getViewport().setView(mInactiveQueriesList);
	}
	static class InactiveQueriesListModel extends AbstractRefreshableListModel {

	    /**
	     * The order of this list is the display order, so sorting it reorders the JList rows.
	     */
	    private ArrayList mData = new ArrayList();

	    public InactiveQueriesListModel() {
	    	
	    }

	    public Collection GetData() {
	    	return mData;
	    }
	    /** Get the size of the list */
	    public int getSize () {
	    	return mData.size();
	    }
	    
	    /** Get the element at position */
	    public Object getElementAt (int index) {
	    	return mData.get (index);
	    }
	    
	    public void RemoveElements (Collection toRemove) {
	    	if (toRemove == null) return;
	    	
	    	Iterator it = toRemove.iterator();
	    	while (it.hasNext()) {
	    		// ArrayList.remove(Object) removes only the first element equal to each entry; an
	    		// entry not in the list is ignored.
	    		mData.remove(it.next());
	    	}	    	
	    }
	    
	    /**
	     * Adds object to list model
	     * @param object
	     */
	    public void Add (Object object) {
	    	mData.add (object);
	    }
	    
	    /**
	     * Clears list model
	     */
	    public void Clear () {
	    	mData.clear();
	    }

	   public void Sort (Comparator comparator) {
	    	if (comparator == null) return;
	    	// Collections.sort is stable, so queries that compare equal keep their current
	    	// relative order.
	    	Collections.sort (mData, comparator);
	    }
	   
	   public void AddAll(Collection collection) {
		   if (collection == null) return;
		   mData.addAll(collection);
	   }
	   
	}
	
	// FILTER CRITERIA
    class FilterComponent extends FilterPane {

		public FilterComponent(ResourceBundle rb) {
			super(rb, true);
			AddDefaultCriterias();
		}
		
		@Override
		public void FilterData() {
			// The model is rebuilt in mInactiveQueries order, so any earlier sort of the visible
			// list is not applied again.
			mInactiveQueriesListModel.Clear();//reset list model
			Iterator iteratorForAll = mInactiveQueries.iterator();
			while (iteratorForAll.hasNext()) {
				Query query = (Query)iteratorForAll.next();
				String queryName  = query.GetName();
				// Only the query name is checked against the filter criteria.
				boolean matchCondition = FilterMatcher.matchesFilterPane(this, queryName);
				if (matchCondition) {
					mInactiveQueriesListModel.Add(query);
				}
			}
			FillList();
		}
	};
	
	class ButtonsAction implements ActionListener {
	
		public ButtonsAction() {
		}
	
		public void actionPerformed(ActionEvent e) {	
			// actions for the buttons
			String commandName = e.getActionCommand();
			// "ok", "activate", "cancel" and "remove" are matched ignoring case, and "sorting" is
			// matched exactly.
			if (commandName.equalsIgnoreCase("ok")) {
				saveAndClose();
				
			} else if (commandName.equalsIgnoreCase("activate")) {
				activateSelected();
			
			} else if (commandName.equalsIgnoreCase("cancel")) {			
				dispose();
			
			} else if (commandName.equalsIgnoreCase("remove")) {				
				removeSelected();
			
			} else if (commandName.equals("sorting")) {
				sortList();
			}	    	
			
		}
		
    	/**
    	 * Activate selected inactive queries
    	 */
		 private void activateSelected() {
				int [] rows = mInactiveQueriesList.getSelectedIndices();
				if (rows == null || rows.length == 0) return;
				
				ArrayList workData = null; 
				int startIndex = -1;
				// Rows are visited from last to first. With rows 1 and 3 selected, row 3's query
				// is appended to both lists before row 1's, so on OK it gets the lower free index.
				for (int i = rows.length - 1; i >= 0; i--) {
					int row = rows[i];
					Query query = (Query)mInactiveQueriesListModel.getElementAt(row);
					// The active status and the mediator's next free index are set only on OK.
					mActivatedQueries.add(query);
					
					mActiveQueries.add(query); //add query to active queries
					if (workData == null)
						workData = new ArrayList();
					workData.add(query);
					// Removed from the working list too, so a later filter does not show it again.
					mInactiveQueries.remove(query);//remove query also from inactive queries
				}
				// The model is changed only after the loop, so every row index read inside the
				// loop still refers to the unchanged model.
				mInactiveQueriesListModel.RemoveElements(workData);
				//refresh the list
				RefreshList();			
				//activate and remove buttons
				DeactivateButtons ();
			}
		 
		 /**
		  * Removes selected queries
		  */
		private void removeSelected() {
			int [] rows = mInactiveQueriesList.getSelectedIndices();
			if (rows == null || rows.length == 0) return;
			ArrayList workData = null; 
			for (int i = rows.length - 1; i >= 0; i--) {
				int row = rows[i];				
				Object object = mInactiveQueriesListModel.getElementAt(row);
				
				if (workData == null)
					workData = new ArrayList();
				workData.add(object);
				// A removed query goes into neither working list, so on OK it disappears from the
				// mediator's lists altogether.
				mInactiveQueries.remove(object);//remove query from inactive queries
			}
			mInactiveQueriesListModel.RemoveElements(workData);
			
			RefreshList();			
			DeactivateButtons ();
		}
		
		/**
		 * Sort list
		 */
		private void sortList() {
			  	// Sort flips the direction and reorders the model; the refresh that follows clears
			  	// the selection, and DeactivateButtons then disables the buttons.
			  	Sort();
				FillList();
				DeactivateButtons ();
		}
		
        /**
         * Save and close - set the query lists on the mediator
         */
        private void saveAndClose () {	
				// Each activated query, in activation order, is marked active and given the
				// mediator's next free index before the lists are handed over.
				for (Iterator it = mActivatedQueries.iterator(); it.hasNext();) {
					Query query = (Query)it.next();
					query.SetActive(true);
					query.SetIndex(mMediator.nextFreeIndex());
				}
				// The mediator's lists are replaced by the dialog's working copies.
				mMediator.setQueries(mActiveQueries);
				mMediator.setInactiveQueries(mInactiveQueries);
				// The mediator's query view is re-sorted on the column its own comparator
				// currently uses.
				mMediator.refreshQueries(mMediator.getQueryComparator().getSortColumn(), true);
	        	dispose();
		}
	}
}
