/*
 * Callback the panel's close button calls so that the panel's owner hides it.
 */
package com.evdevel.ui.contexthelp;

public interface IContextHelpListener
{
	public void HideContextHelp();
}
