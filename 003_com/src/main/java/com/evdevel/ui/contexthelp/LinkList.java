/*
 * Ordered list of help entries that skips adding one already present; HelpEntry defines no equals,
 * so duplicates are matched by identity.
 */
package com.evdevel.ui.contexthelp;

import java.util.Vector;

public class LinkList
{
	private Vector items = new Vector();

	public LinkList()
	{
		super();
	}

	public void addLink(HelpEntry str)
	{
		if (!items.contains(str))
			items.add(str);
	}

	public int getCount()
	{
		return items.size();
	}

	public HelpEntry getLink(int index)
	{
		return (HelpEntry) items.get(index);
	}
}
