package com.evdevel.awebrank.ui.reportmanager;

import javax.swing.Icon;

/**
 * Combo box entry of the report wizards: a type id (a report format, a value range, or -1 for the
 * custom entry) with the label and optional icon shown for it.
 */
public class ReportTypeItem
{
	private int type;
	private String label;
	private Icon icon;

	public ReportTypeItem(int type, String label, Icon icon)
	{
		this.type = type;
		this.label = label;
		this.icon = icon;
	}

	public int getType()
	{
		return type;
	}

	public String getLabel()
	{
		return label;
	}

	public Icon getIcon()
	{
		return icon;
	}

	/**
	 * The combo box shows the label, because a combo without its own renderer draws each entry's
	 * toString.
	 */
	@Override
	public String toString()
	{
		return label;
	}
}
