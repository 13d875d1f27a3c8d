package com.evdevel.event;

import com.evdevel.data.DataFilterSetting;
import com.evdevel.ui.AbstractInputComponent;

import java.util.EventObject;

/**
 * A simple event object indicating that the settings for a given report have
 * changed.
 */
public class InputChangedEvent extends EventObject {

    /**
     * The newly set report filter = report settings.
     */
    private DataFilterSetting mInput;

    /**
     * Create a new event with the new report input.
     */
    public InputChangedEvent(AbstractInputComponent source,
        DataFilterSetting input) {
        // The source is the input component that raised the event.
        super(source);
        mInput = input;
    }

    /**
     * Get the new input.
     */
    public DataFilterSetting GetInput() {
        return mInput;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // A null input prints as "null".
        return "[InputChangedEvent] " + (mInput == null ? "null" : mInput.toString());
    }

}
