/*
 * An InputValues whose value kind is one of the negative type codes below, marking non-data rows
 * such as separators, headers, footers, placeholders and defaults. The no-argument constructor
 * keeps whatever type InputValues sets.
 */
package com.evdevel.awebrank.ui.reports.inputpanels;

import com.evdevel.data.InputValues;

public class SpecialItemType extends InputValues {

    // Type codes of the special items
    public static final int separatorType = -2;
    public static final int headerType = -3;
    public static final int footerType = -4;
    public static final int placeholderType = -5;
    public static final int defaultType     = -6;

    public SpecialItemType()
    {
    	super();
    }

    public SpecialItemType(int msgType)
    {
    	super();
    	this.type = msgType;
    }

    @Override
    public int getValueKind() {
		return type;
	}


}
