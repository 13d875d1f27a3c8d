/*
 * Shows the two localized URL-change messages in a dialog under the stored key
 * sekeyshowupdatedialog. Confirming the dialog takes no further action.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.ui.DontShowAgainDialog;
import com.evdevel.util.LocalizedStrings;

public class UrlChangeDialog extends DontShowAgainDialog
{
    /**
     * Built once when the class loads, using the bundle inherited from the superclass.
     */
    private static Object[] messages = {
	    LocalizedStrings.getString(bundle, "urlchange.message"),
	    LocalizedStrings.getString(bundle, "urlchange.message1")};

    public static final String showUpdateDialogKey = "sekeyshowupdatedialog";

    public UrlChangeDialog(boolean parent)
    {
	super(parent, showUpdateDialogKey,  null, messages);
    }

    @Override
    protected void onConfirmed()
    {
    }
}
