/*
 * Swing action labelled with the localized "copy.link" string that, when fired, asks the subclass
 * for a link and puts it on the system clipboard.
 */
package com.evdevel.awebrank.reports;

import com.evdevel.awebrank.Application;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.SystemHelper;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;

public abstract class CopyLinkAction extends AbstractAction {
	private static final ResourceBundle mStrBundle = Application.getResourceBundle();

	public CopyLinkAction() {
	
		putValue(Action.NAME, LocalizedStrings.getString(mStrBundle,"copy.link"));
	}

	protected abstract String RetrieveLink();

	@Override
	public void actionPerformed(ActionEvent e) {
		String link = RetrieveLink();
		// A null link means there is nothing to copy, so the clipboard is left as it was.
		if (link != null) {
			SystemHelper.copyToClipboard(link);
		}
	}
}
