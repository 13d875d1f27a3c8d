package com.evdevel.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

import com.evdevel.util.OsDetector;

/**
 * Combo extins pentru a rezolva conflictele JAVA ce tin de Mac.
 */
public class JCombo extends JComboBox
{
	/**
	 * Last valid index chosen on Mac, used to restore the selection when the combo reports none.
	 * Reset to 0 when items or the model change.
	 */
	private int mLastSelectedIndex = 0;
	
	public JCombo()
	{
		super();
		addListener();
	}
	public JCombo(ComboBoxModel aModel)
	{
		super(aModel);
		addListener();
	}
	public JCombo(Object[] items)
	{
		super(items);
		addListener();
	}
	public JCombo(Vector items)
	{
		super(items);
		addListener();
	}
 
	private void addListener()
	{
		// The listener is installed only on Mac; other platforms keep the stock behavior.
		if (!OsDetector.isMac()) return;

		// Calls super directly so this internal listener is not wrapped by the overridden
		// addItemListener.
		super.addItemListener(new ItemListener() 
		{
			//Default behavior fix for Mac
			public void itemStateChanged(ItemEvent arg0) 
			{
				// Uses super so the Mac fallback in the overridden getter does not hide a -1.
				int selectedIdx = JCombo.super.getSelectedIndex();
				
				if (getItemCount() > 0)
				{
					if (selectedIdx == -1 || JCombo.super.getSelectedItem() == null)
					{
						//Foolish JComboBox ... remove the hidden selection (on Mac specially) 
						setSelectedIndex(mLastSelectedIndex);
					}
				}
			}
		});
	}
    
	    
    class DelegatingItemListener implements ItemListener
    {
    	ItemListener delegate;
    	public DelegatingItemListener(ItemListener aListener)
    	{
    		delegate = aListener;
    	}
    	public void itemStateChanged(ItemEvent arg0)
    	{
    		delegate.itemStateChanged(arg0);
    		//Default behavior fix for Mac
			if (getItemCount() > 0)
			{
				// Unlike the internal listener, this falls back to index 0, not the last selected
				// index.
				if (JCombo.super.getSelectedIndex() == -1 || JCombo.super.getSelectedItem() == null)
					//Foolish JComboBox ... remove the hidden selection (on Mac specially)
					setSelectedIndex(0);
			}
    	}
    }
    
	//Helps find a valid selected item 
	public Object getSelectedItem()
	{
		if (!OsDetector.isMac())
			return super.getSelectedItem();
		
		//Default behavior fix for Mac
		//If the selected value is null, return the last selected item
		if (super.getSelectedItem() == null)
		{
			// A null selection on Mac yields the last known item instead. This can still be null
			// if that index is now out of range.
			return super.getItemAt(mLastSelectedIndex);
		} else {
			return super.getSelectedItem();
		}
	}
	public int getSelectedIndex()
	{
		if (!OsDetector.isMac())
			return super.getSelectedIndex();
		
		int selectedIdx = super.getSelectedIndex();
		
		if (getItemCount() > 0)
		{
			if (selectedIdx == -1 || super.getSelectedItem() == null)
			{
				// Reading the index can change the selection here and fire item events.
				setSelectedIndex(mLastSelectedIndex);
				//Foolish JComboBox ... remove the hidden selection (on Mac specially) 
				selectedIdx = super.getSelectedIndex();
			}
		}
		return selectedIdx;
	}
	
	public void setSelectedItem(Object item) 
	{
		super.setSelectedItem(item);
		
		if (!OsDetector.isMac())
			return;
		
		// An item not in the list gives -1, which SetLastSelectedIndex ignores.
		SetLastSelectedIndex(super.getSelectedIndex());
	}
	public void setSelectedIndex(int index) 
	{
		super.setSelectedIndex(index);
		
		if (!OsDetector.isMac())
			return;
		
		SetLastSelectedIndex(index);
	}

	public void removeAllItems() 
	{
		super.removeAllItems();
		
		if (!OsDetector.isMac())
			return;
		
		SetLastSelectedIndex(0);
	}
	
	public void addItemListener(ItemListener aListener) 
	{
		// On Mac every listener is wrapped so the selection is repaired after the listener runs.
		if (OsDetector.isMac())
			super.addItemListener(new DelegatingItemListener(aListener));	//handle selection when item change (Mac OS)
		else 
			super.addItemListener(aListener);
	}

	public void setModel(ComboBoxModel aModel)
	{
		if (OsDetector.isMac())
		{
			mLastSelectedIndex = 0;
		}
		super.setModel(aModel);
	}
	
	private void SetLastSelectedIndex(int LastSelectedIndex)
	{
		// Negative indexes are ignored, so "no selection" never overwrites the remembered index.
		if (LastSelectedIndex >= 0)
		{
			mLastSelectedIndex = LastSelectedIndex;
		}
	}
}
