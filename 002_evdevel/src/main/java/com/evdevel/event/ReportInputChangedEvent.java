package com.evdevel.event;

import com.evdevel.data.DataRange;
import com.evdevel.ui.ReportInputSource;

import java.util.EventObject;

/**
 * A simple event object indicating that the settings for a given report have
 * changed.
 */
public class ReportInputChangedEvent extends EventObject {

    /**
     * The newly set report filter = report settings.
     */
    private DataRange mDateInput;

    /**
     * Create a new event with the new report input.
     */
    public ReportInputChangedEvent(ReportInputSource source,
        DataRange dateInput) {
        // The source is the report input source that raised the event.
        super(source);
        mDateInput = dateInput;
    }

    /**
     * Get the new input.
     */
    public DataRange GetDateInput() {
        return mDateInput;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // A null date range prints as "null".
        return "[ReportInputChangedEvent] "
            + (mDateInput == null ? "null" : mDateInput.toString());
    }
}
