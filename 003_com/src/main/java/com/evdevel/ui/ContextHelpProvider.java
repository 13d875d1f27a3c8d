package com.evdevel.ui;

import com.evdevel.ui.contexthelp.LinkList;

/**
 * Implemented by panels that offer help links for the current context.
 */
public interface ContextHelpProvider {
	/**
	 * Returns a list of context help links.
	 */
	public LinkList GetContextHelp();
}
