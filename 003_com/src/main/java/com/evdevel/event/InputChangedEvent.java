/*
 * Event from an input panel carrying the InputValues it produced, which may be null.
 */
package com.evdevel.event;

import com.evdevel.data.InputValues;
import com.evdevel.ui.AbstractInputPanel;

import java.util.EventObject;

public class InputChangedEvent extends EventObject
{

    private InputValues mInput;

    public InputChangedEvent(AbstractInputPanel source, InputValues input)
    {
        super(source);

        // Kept by reference, unlike the flags that DatabaseChangedEvent copies.
        mInput = input;
    }

    public String toString()
    {
        return "[InputChangedEvent] " + (mInput == null ? "null" : mInput.toString());
    }

    public InputValues GetInput()
    {
        return mInput;
    }

}
