package com.evdevel.event;

/**
 * Implemented by views that can save their pending changes.
 */
public interface Savable
{

    /**
     * Save the current view.
     */
    public abstract void save();

    /**
     * Returns true if the current view can be saved (that is it has
     * data that has changed).
     */
    public abstract boolean isDirty();
}
