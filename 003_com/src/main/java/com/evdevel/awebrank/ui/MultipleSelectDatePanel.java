/*
 * A date panel whose one control is a combo of the project's date templates; picking one wraps the
 * item in a DataKey and passes it to changeDateInput. showResults fills the combo on its first
 * call, later refills it only when the date view's model reports a CHANGE_TYPE_NEW or
 * CHANGE_TYPE_13 change, and then queues the refresh listener on the owner. A selection asked for
 * before the first fill is kept as pending key and instance ids and applied inside
 * repopulateDates. Items with key -2 are matched by instance id as well. The range, query and
 * result-set getters return null or 0.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.dates.IdentifiedItem;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.reports.inputpanels.TreeSelectionInputPanel;
import com.evdevel.data.InputValues;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractDatePanel;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.ChoiceGroup;
import com.evdevel.ui.CompletableOutputPanel;
import com.evdevel.ui.JCombo;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MultipleSelectDatePanel extends AbstractDatePanel implements ItemListener
{
	/**
	 * NOT_SET (-100) means no pending selection; pendingSeId is consulted only when pendingKeyId
	 * is -2.
	 */
	private int pendingKeyId = -100;
	private int pendingSeId = -100;
	private static final int NOT_SET = -100;
	
	private JComboBox dateCombo;
    private TreeSelectionInputPanel inputPanel;
    private CompletableOutputPanel refreshListener;
    protected MultipleDateView dateView;
    private boolean processed;
    /**
     * Turned off while repopulateDates rebuilds the combo, so removing, adding and reselecting
     * items doesn't send a date change for each step.
     */
    protected boolean listening = true;

	public MultipleSelectDatePanel(AbstractSettingsPanel owner, TreeSelectionInputPanel inputPanel,
	    MultipleDateView dateView)
	{
		super(owner);
		this.inputPanel = inputPanel;
		this.dateView = dateView;
	}

	public void setRefreshListener(CompletableOutputPanel refreshListener)
	{
		this.refreshListener = refreshListener;
	}

	@Override
	protected void buildPanel()
	{
		panel = new JPanel(new BorderLayout());
		panel.add(new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "select.dates")),
		    BorderLayout.WEST);
		dateCombo = new JCombo();
		panel.add(dateCombo, BorderLayout.EAST);
		dateCombo.addItemListener(this);
	}
	
	public void itemStateChanged(ItemEvent event)
	{
		// JComboBox also fires DESELECTED for the old item; only the SELECTED event carries the
		// new choice.
		if (event.getStateChange() != ItemEvent.SELECTED || !listening)
			return;
		
		IdentifiedItem selectedItem = (IdentifiedItem)dateCombo.getSelectedItem();
		DataKey dataKey =new DataKey();
		dataKey.setKey(selectedItem);
		// The chosen date template goes to the output panels as the new date input.
		changeDateInput(dataKey);
	}
	
	public InputValues getCurrentData()
	{
		return getInputFor(inputPanel);
	}

	@Override
	public JulianDay getEndDay()
	{
		return null;
	}

	@Override
	public JulianDay getStartDay()
	{
		return null;
	}

	@Override
	public int getDateRangeMode()
	{
		return 0;
	}

	@Override
	public String getLogName()
	{
		return "MultipleSelectDatePanel";
	}

	@Override
	public String getQuery()
	{
		return null;
	}

	@Override
	public AbstractResultSet getResultSet()
	{
		return null;
	}

	@Override
	public int getQueryTarget()
	{
		return 0;
	}

	public IdentifiedItem getSelectedDate()
	{
		return (IdentifiedItem)dateCombo.getSelectedItem();
	}
	  
	@Override
	public void showResults()
	{
		// The first call always loads the dates; later calls reload only when the model reports
		// new or type-13 changes.
		if (!isProcessed())
		{
			repopulateDates();
			processed=true;
		}
		else
		{
			DatabaseChangeInfo changeInfo = dateView.createModel(dateView.getOutputViewManager().getSelectedView());
			if (changeInfo != null && (changeInfo.hasChange(DatabaseChangeInfo.CHANGE_TYPE_NEW) ||
						changeInfo.hasChange(DatabaseChangeInfo.CHANGE_TYPE_13)))
				repopulateDates();
		}
		// updating the output panels
		AbstractApplication.log(Level.FINEST, "[" + getLogName() + "] Process ResultSet & Refresh UI.");
		Vector action = new Vector();
		action.add(refreshListener);
		getOwner().addActions(action);
	}

	private void repopulateDates()
	{
		IdentifiedItem previouslySelected;
		// A pending selection wins over the current one, so the current item is ignored.
		if (pendingKeyId != NOT_SET)
			previouslySelected = null;
		else
			previouslySelected = (IdentifiedItem)dateCombo.getSelectedItem();
		
		IdentifiedItem toBeSelected = previouslySelected;
		listening = false;
		dateCombo.removeAllItems();
	    Vector dates = ((Project)getOwner().getProject()).GetMultipleSelectDateTemplates(this);
	    IdentifiedItem date;
		// Each new item is compared before addItem runs in the loop's update clause; matching is
		// by key because the list holds new instances, e.g. a previous item with key 5 selects the
		// new item with key 5. For key -2 no match is tried and toBeSelected stays the old
		// instance.
		for(Iterator it = dates.iterator(); it.hasNext(); dateCombo.addItem(date))
	    {
	    	date = (IdentifiedItem)it.next();
	    	// items with key -2 are told apart only by their instance id
	    	if (previouslySelected != null && previouslySelected.getKey() != -2 &&
	    			date.getKey() == previouslySelected.getKey())
	    		toBeSelected = date;
	    }
		
		if (toBeSelected != null)
			dateCombo.setSelectedItem(toBeSelected);
		
		
		// Applied after the list is built, then cleared whether or not an item matched, so a stale
		// request can't act on a later reload.
		if (pendingKeyId != NOT_SET)
		{
			//a date has been stored for future selection
			for (int i = 0; i < dateCombo.getItemCount(); i++)
			{
				IdentifiedItem dateNode = (IdentifiedItem) dateCombo.getItemAt(i);

				// Key -2 needs the instance id too: pending (-2, 7) selects the first key -2 item
				// whose instance id is 7.
				if (pendingKeyId == dateNode.getKey()){
					if (pendingKeyId != -2)
					{
						dateCombo.setSelectedItem(dateNode);
						break;
					}
					else
					{
						if (pendingSeId == dateNode.getInstanceId()){
							dateCombo.setSelectedItem(dateNode);
							break;
						}
					}
				}
			}
			
			pendingKeyId = NOT_SET;
			pendingSeId = NOT_SET;
		}
		
		// Re-enabled only after the final selection, so that selection itself sends no
		// changeDateInput.
		listening = true;
  }

	@Override
	public void beforeQuery()
  {
	  
  }

	public boolean isProcessed()
	{
		return processed;
	}

	/**
	 * Going forth reloads the dates.
	 */
	public void commit()
	{
		refresh();
	}

	/**
	 * The panel's vote for the page: ready once its dates were loaded and processed.
	 */
	public boolean isReady()
	{
		return isProcessed();
	}

	public void refresh()
	{
		AbstractApplication.log(Level.FINEST, "[" + getLogName() + "] Refresh called");
		AbstractSettingsPanel owner = getOwner();
		// The owner counts as shown when ChoiceGroup's selected panel equals it, which decides
		// between refreshing now and deferring.
		boolean isSelected = owner.equals(ChoiceGroup.getInstance().getSelected());
		if (dateView != null)
		{
			// A hidden owner only asks the view to refresh and marks its selected output view to
			// refresh on show; no action is queued.
			if (!isSelected)
			{ 
				// if its not currently selected - request refresh
				dateView.requestRefresh();
				dateView.getOutputViewManager().getSelectedView().refreshOnShow();
				return;
			}
			else
			{
				// if its currently selected
				if (!dateView.isActive())
				{	// an inactive view only gets a refresh request
					// A shown but inactive view also gets only a refresh request.
					dateView.requestRefresh();
					return;
				}
				dateView.getOutputViewManager().getSelectedView().refreshOnShow();
			}
		}
		else if (!isSelected)
		{
			// Without a date view a hidden owner is just marked changed; a shown owner falls
			// through and queues this panel.
			owner.setChanged(true);
			return;
		}

		// updating the output panels
		Vector action = new Vector();
		action.add(this);
		getOwner().addActions(action);
	}

  public void setPendingSelection(int keyId, int seId)
  {
    pendingKeyId = keyId;
    pendingSeId = seId;
  }

  public void selectDate(int keyId, int seId)
  {
    // Before the first showResults the combo is not loaded, so the request is stored for
    // repopulateDates.
    if (!isProcessed())
    {
    	//the dates are not loaded yet, so the selection is kept
    	//until repopulateDates runs
    	setPendingSelection(keyId, seId);
    	return;
    }
    
    // Same matching as the pending case; with no match the current selection stays.
    for (int i = 0; i < dateCombo.getItemCount(); i++)
    {
      IdentifiedItem item = (IdentifiedItem) dateCombo.getItemAt(i);
      if (keyId != item.getKey())
        continue;
      if (keyId != -2)
      {
        dateCombo.setSelectedItem(item);
        break;
      }
      else
      {
        if (seId == item.getInstanceId())
        {
          dateCombo.setSelectedItem(item);
          break;
        }
      }

    }    
  }
}
