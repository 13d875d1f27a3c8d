/*
 * Event a DatabaseOperations source fires, listing the kinds of change as ChangeFlags bits.
 */
package com.evdevel.event;

import com.evdevel.db.DatabaseOperations;

import java.util.EventObject;

public class DatabaseChangedEvent extends EventObject
{

    private ChangeFlags mInfo;

    public DatabaseChangedEvent(DatabaseOperations db, ChangeFlags info)
    {
        super(db);
        // Copies the bits, so the caller's later addFlags calls don't reach this event; info must
        // not be null.
        mInfo = new ChangeFlags(info.getFlags());
    }

    public ChangeFlags getDatabaseChangeInfo()
    {
        return mInfo;
    }

    public String toString()
    {
        return "[DatabaseChangedEvent]";
    }
}
