/*
 * Immutable title and content text pair tied to a component that can be replaced later; HelpEntry
 * instances come from the catalog.
 */
package com.evdevel.ui.contexthelp;

import javax.swing.JComponent;

public class HelpEntry
{
	private JComponent component;
	private String content;
	private String title;

	HelpEntry(JComponent comp, String title, String cont)
	{
		this.component = comp;
		this.content = cont;
		this.title = title;
	}

	public JComponent getComponent()
	{
		return component;
	}

	public void setComponent(JComponent component)
	{
		this.component = component;
	}

	public String getContent()
	{
		return content;
	}

	public String getTitle()
	{
		return title;
	}
}
