/*
 * Puts a localized "copy link" entry in menus or buttons and, when triggered, copies the link that
 * a subclass supplies to the clipboard.
 */
package com.evdevel.awebrank.reports;

import com.evdevel.awebrank.Application;
import com.evdevel.util.Clipboard;
import com.evdevel.util.Messages;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;

public abstract class CopyLinkAction extends AbstractAction {

	private static final ResourceBundle mStrBundle = Application.GetResourceBundle();
	
	public CopyLinkAction() {
		super();
		
		putValue(Action.NAME, Messages.getString(mStrBundle, "copy.link"));
	}
	
	protected abstract String RetrieveLink();
	
	public void actionPerformed(ActionEvent e) {
		String link = RetrieveLink();
		// A subclass returns null when it has no link, and then the clipboard is left unchanged.
		if( link != null )
		{
			Clipboard.copy( link );
		}
	}

}
