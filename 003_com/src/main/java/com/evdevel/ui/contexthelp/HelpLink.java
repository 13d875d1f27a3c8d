package com.evdevel.ui.contexthelp;

import javax.swing.JComponent;

/**
 * A link of a context help list: a catalog entry tied to the component it explains.
 */
public class HelpLink
{
	public static HelpEntry create(String id, JComponent component)
	{
		// Same result as HelpContextFactory.create for the same id and component.
		return HelpContextFactory.create(id, component);
	}
}
