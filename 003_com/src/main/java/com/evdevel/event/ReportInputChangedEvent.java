/*
 * Event from a date panel carrying the TypedValues it produced as report input.
 */
package com.evdevel.event;

import com.evdevel.data.TypedValues;
import com.evdevel.ui.AbstractDatePanel;

import java.util.EventObject;

public class ReportInputChangedEvent extends EventObject
{

    private TypedValues mDateInput;

    public ReportInputChangedEvent(AbstractDatePanel source, TypedValues dateInput)
    {
        super(source);
        mDateInput = dateInput;
    }

    public TypedValues GetDateInput()
    {
        return mDateInput;
    }

    public String toString()
    {
        // A null input prints as the word null instead of throwing.
        return "[ReportInputChangedEvent] " + (mDateInput == null ? "null" : mDateInput.toString());
    }

}
