/*
 * Keeps one shared registry of settings panels with two lists: the panels currently stored and
 * every panel ever registered. The selection is held as a panel's order value, not as a reference.
 * select marks the matching stored panel active and the rest inactive. findItemById, and so
 * getSelected, searches the full registry. After freeze, addItem still stores panels but no longer
 * registers them, while registerItem always does.
 */
package com.evdevel.ui;

import com.evdevel.event.ChangeFlags;

import java.util.Vector;

/**
 * Container for settings items. It keeps the currently stored items
 * and, separately, all registered items.
 */
public
class ChoiceGroup
{
    /**
     * Stored panels; duplicates are kept out by equals-based contains checks.
     */
    private Vector items = new Vector ();
    /**
     * Full registry; removeItem never takes panels out of it, so lookups by order still find
     * removed panels.
     */
    private Vector allItems = new Vector ();
    private int selectedId = -1; //no item is selected by default
    private static ChoiceGroup instance;
    private boolean frozen = false; //once frozen, added items are no longer registered in allItems

    public static
    ChoiceGroup getInstance ()
    {
	// Created lazily on the first call; later calls return the same object.
	if (instance == null)
	    instance = new ChoiceGroup ();
	return instance;
    }

    private
    ChoiceGroup ()
    {
        super ();
    }

    public
    boolean isFrozen ()
    {
        return frozen;
    }

    public
    void freeze ()
    {
        frozen = true;
    }

    public
    boolean addItem (AbstractSettingsPanel item)
    {
    	// Returns false and changes nothing when the panel is already stored; otherwise it stores
    	// it and returns true.
    	boolean isStored = true;
    	if (items.contains (item))
    	    isStored = false;
    	else
    	{
	    items.add (item);
	    if (!frozen && !allItems.contains (item))
    	        allItems.add (item);
    	}

	return isStored;
    }

    public
    void registerItem (AbstractSettingsPanel item)
    {
    	if (!allItems.contains (item))
    	    allItems.add (item);
    }

    public
    boolean hasItem (AbstractSettingsPanel item)
    {
	return items.contains (item);
    }

    public
    boolean removeItem (AbstractSettingsPanel item)
    {
	// Removing the active panel also drops the selection to -1.
	if (item.isActive ()) {
	    selectedId = -1;
	}
	return items.remove (item);
    }

    public
    void select (int itemId)
    {
        for (int i = 0; i < items.size (); i++) {
	    AbstractSettingsPanel item = (AbstractSettingsPanel) items.get (i);
	    // Panels are matched by getOrder; if several share the id, each of them is set active.
	    if (item.getOrder () == itemId) {
	    	selectedId = itemId;
		item.setActive (true);
	    }
	    else {
		item.setActive (false);
	    }
	}
    }
    
    public
    AbstractSettingsPanel getSelected ()
    {
	return findItemById (getSelectedId ());
    }

    public
    int getSelectedId ()
    {
        // nothing selected
        if (selectedId == -1)
            return selectedId;
        
	// When the selected order belongs to no stored panel, including one that was removed but is
	// still registered, the id falls back to 0.
	AbstractSettingsPanel sel = findItemById (selectedId);
	if (!items.contains (sel))
	    selectedId = 0;
	return selectedId;
    }

    public
    Vector getItems ()
    {
	// A copy, so callers can't change the stored list through it.
	return new Vector (items);
    }
    
    public
    void clearSelection ()
    {
	AbstractSettingsPanel sel = getSelected ();
	if (sel != null)
	    sel.setActive (false);
	selectedId = -1; 		// NONE
    }
    
    public
    void fireEvent (ChangeFlags event)
    {
	for (int i = 0; i < items.size (); i++)
	{
	    AbstractSettingsPanel item = (AbstractSettingsPanel) items.get (i);
	    // Every stored panel except the selected one gets the event as pending info.
	    if (item.getOrder () != selectedId)
		item.setPendingEventInfo (event);
	}
    }
    
    public void refreshAll ()
    {
	for (int i = 0; i < items.size (); i++) {
	    ((AbstractSettingsPanel) items.get (i)).initializeOnce ();
	}
    }
    
    public
    Vector getAllItems ()
    {
	// The live registry is returned, not a copy.
	return allItems;
    }

    public
    AbstractSettingsPanel findItemById (int id)
    {
	AbstractSettingsPanel ps = null;

	for (int i = 0; i < allItems.size (); i++) {
    	    ps = (AbstractSettingsPanel) allItems.elementAt (i);
	    if (ps.getOrder () == id)
	        return ps; 
	}
	return null; // id not found
    }
}
