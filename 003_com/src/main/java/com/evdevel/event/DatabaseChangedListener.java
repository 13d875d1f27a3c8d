package com.evdevel.event;

import java.util.EventListener;

/**
 * Listener for DatabaseChangedEvent notifications carrying ChangeFlags.
 */
public interface DatabaseChangedListener extends EventListener
{

    /**
     * Notification that the database has been changed.
     *      
     * @param event the <code>DatabaseChangedEvent</code> 
     */
    void databaseChanged(DatabaseChangedEvent event);
}
