package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.data.DateEntry;
import com.evdevel.data.TypedValues;
import com.evdevel.event.ChangeFlags;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Date drop down whose selections are published through addListener; commit passes the selection
 * on to the data source.
 */
public abstract class DateSelectionPanel extends AbstractDatePanel implements DataEditor
{
	/**
	 * Placeholder used while no date is selected.
	 */
	protected static final DateEntry NO_DATE = new DateEntry(-1, false);
	/**
	 * The drop down that lets the user choose a day.
	 */
	protected JComboBox dateCombo;
	/**
	 * The panel which is activated by a commit notification.
	 */
	protected CompletableOutputPanel dependentPanel;
	/**
	 * The source of data that should be updated after a 
	 * date selection.
	 */
	protected AbstractTreePanel dataSource;

	/**
	 * The panel state.
	 */
	protected boolean ready = false;
	
	protected boolean selectable = true;
	
	/**
	 * Change notification policy. 
	 */
	protected boolean notifyOnChange = true;

	/**
	 * Currently selected date.
	 */
	protected DateEntry selectedDate = NO_DATE;
	/**
	 * The source of date notifications.
	 */
	protected AbstractViewPanel navigator;
	
	protected DateSelectionPanel(InterfaceContext owner)
	{
		super(owner);
		
	}
	
	/**
	 * navigator must not be null here, because its action bar is read at once.
	 */
	public DateSelectionPanel(InterfaceContext owner, AbstractTreePanel dataSource, AbstractViewPanel navigator)
	{
		super(owner);
		
		this.dataSource = dataSource;
		this.navigator = navigator;
		
		dependentPanel = navigator.getActionBar();
	}
	
	/**
	 * Update automatically the listener when the date field changes.
	 * @param state
	 */
	public void setNotifyOnChange(boolean state)
	{
		notifyOnChange = state;
	}
	
	/**
	 * Inform the displayer that the user asked for them.
	 */
	public void commit() 
	{
		// dataSource is used without a check, so it must have been set; the protected constructor
		// leaves it null.
		dataSource.setInput(getInputFor(dataSource));
		
		boolean requestRefresh = false;
		
		if (navigator != null)
		{
			// An inactive navigator only gets a refresh request; its view is not cleared and no
			// dependent panel is registered.
			if(!navigator.isActive())
			{
				navigator.requestRefresh();
				return;
			}
			
			if (!navigator.isReady())
			{
				requestRefresh = true;
			}
			
			UIOutputViewManager viewManager = navigator.getOutputViewManager();
			viewManager.clearSelection();
		}
		
		// A navigator that is not ready is committed instead of registering the dependent panel.
		if (requestRefresh)
		{
			navigator.commit();
		}
		else if (dependentPanel != null && dependentPanel.isCompleted())
		{
			getOwner().addAction(dependentPanel);
		}
	}

	
	/**
	 * Checks if the data source has an input set on it.
	 */
	public boolean isChanged() 
	{
		return dataSource.isLoaded();
	}
	
	
	@Override
	protected void buildPanel() 
	{
		dateCombo = new JCombo();
		
		if (OsDetector.isVista())
		{
			dateCombo.setFocusable(false);
		}

		dateCombo.setRenderer(new DateComboRenderer());
		
		dateCombo.addItemListener(new ItemListener() {
			
			public void itemStateChanged(ItemEvent event) 
			{
				// Selection changes are ignored while notifications are off
				if (!notifyOnChange)
						return;
				
				// A change of selection also fires DESELECTED for the previous item, and that
				// event is ignored.
				if(event.getStateChange() == ItemEvent.SELECTED)
				{
					selectedDate = (DateEntry) dateCombo.getSelectedItem();
					
					TypedValues params = new TypedValues(0); 
					params.setSecondObject(selectedDate);
					changeDateInput(params);
				}
			}
		});
	
		JPanel overlayPanel = new JPanel(new GridBagLayout());
				
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(2, 2, 2, 2);

		gbc.gridx = 0;
		gbc.gridy = 0;
		overlayPanel.add(new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "date")+":"));
		
		gbc.gridx = 1;
		overlayPanel.add(dateCombo, gbc);
		
		panel = new JPanel(new BorderLayout());
		panel.add(overlayPanel, BorderLayout.EAST);
	}
	
	public int getSelectedDay()
	{
		// Returns -1 while nothing is selected.
		Object date = dateCombo.getSelectedItem();
		
		if (date == null)
		{
			return -1;
		}
		return((DateEntry)date).getJulianDay().GetJulianDay();
	}
	
	/**
	 * Mark the status indicating if the panel can make a valid query.
	 */
	public void markReady()
	{
		ready = true;
	}
	
	/**
	 * Gets the description.
	 */
	@Override
	public String getQuery()
	{
		return null;
	}

	/**
	 * Gets the name of the panel.
	 */
	@Override
	public String getLogName()
	{
		return "DateSelectionPanel";
	}

	/**
	 * Retrieves the dynamic table associated with the panel.
	 */
	@Override
	public AbstractResultSet getResultSet()
	{
		return null;
	}

	public abstract void refresh3();

	/**
	 * Updates the dates.
	 */
	public synchronized void setDates(Vector days)
	{
		// Does nothing until buildPanel has created the combo.
		if (dateCombo == null)
		{
			return;
		}
		
		// Refilling the combo fires selection events. With notifications off, these neither
		// overwrite selectedDate nor publish.
		setNotifyOnChange(false);
		dateCombo.removeAllItems();
		
		// An empty list still leaves one placeholder entry in the combo, which then becomes the
		// selection.
		if (days.size() == 0)
		{
			dateCombo.addItem(DateComparePanel.NO_DATE);
			if (selectedDate != null)
				selectedDate = NO_DATE;
		}
		
		for (int i = 0; i < days.size(); i++)
		{
			Object oDateEntry = days.elementAt(i);
			if (oDateEntry != null)
			{
				// The first entry becomes the selection while nothing has been chosen yet or the
				// earlier choice is no longer listed; otherwise the earlier choice is kept.
				if(i == 0)
				{
					if ( (selectedDate != null) && (selectedDate.equals(NO_DATE) || !days.contains(selectedDate)))
					{
						selectedDate = (DateEntry)days.elementAt(0);
					}
				}
				// Null entries are skipped.
				dateCombo.addItem(oDateEntry);	
			}
		}
		
		dateCombo.revalidate();
		markReady();
		
		// Notifications are on again before the reselection, so it may publish through the item
		// listener as well as through the explicit call below.
		setNotifyOnChange(true);
		
		if(selectedDate != null)
		{
			setSelectedDate(selectedDate, true);
		}
		
		TypedValues paramsToggled = new TypedValues(0);
		if (selectedDate != null)
		{
			paramsToggled.setSecondObject(selectedDate);
			changeDateInput(paramsToggled);
		}
	}

	@Override
	public int getDateRangeMode()
	{
		return 0;
	}
	
	@Override
	public JulianDay getStartDay()
	{
		return null;
	}
	
	@Override
	public JulianDay getEndDay()
	{
		return null;
	}

	@Override
	public int getQueryTarget()
	{
		return 0;
	}

	@Override
	public void showResults()
	{
		
	}

	public boolean isReady()
	{
		return ready;
	}
	

	public DateEntry getSelectedDate ()
	{
		return selectedDate;
	}
	
	/**
	 * With updateCombo false, only the field changes and the combo keeps showing its current item.
	 */
	public void setSelectedDate(DateEntry selectedDate, boolean updateCombo) 
	{
		this.selectedDate = selectedDate;
		
		if (updateCombo)
		{
			dateCombo.setSelectedItem(selectedDate);
		}
	}

	public void onActivated() 
	{
	}

	/**
	 * @return whether the panel is marked as selectable
	 */
	public boolean isValid()
	{
		return selectable;
	}

	/**
	 * Marks the panel as selectable.
	 */
	public void refresh()
	{
		selectable = true;
	}
	
	public abstract void addEventListener(ChangeFlags flags);

	public void setRecord(DateEntry selectedDate, boolean updateCombo)
	{
		setSelectedDate(selectedDate, updateCombo);
	}

	public DateEntry getRecord()
	{
		return (DateEntry) dateCombo.getSelectedItem();
	}

	public void setDependentPanel(CompletableOutputPanel dependentPanel) 
	{
		this.dependentPanel = dependentPanel;
	}

}
