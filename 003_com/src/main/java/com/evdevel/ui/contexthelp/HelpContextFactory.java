package com.evdevel.ui.contexthelp;

import javax.swing.JComponent;

/**
 * Creates the help entries of the context help from the help catalog.
 */
public class HelpContextFactory
{
	/**
	 * The catalog entry with the given id, tied to the component it explains (may be null).
	 */
	public static HelpEntry create(String id, JComponent component)
	{
		// Only delegates; the catalog alone decides what an id yields.
		return ContextHelpCatalog.getContextHelp(id, component);
	}
}
