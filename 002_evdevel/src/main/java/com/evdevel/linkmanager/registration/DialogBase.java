/*
 * Base for registration dialogs: sets the logo icon, builds localized back and next labels, then
 * lays out the grid and title and shows the image for the given tab.
 */
package com.evdevel.linkmanager.registration;

import com.evdevel.registration.AbstractDialogBase;

import java.awt.HeadlessException;
import java.net.URL;

import javax.swing.ImageIcon;

public abstract class DialogBase extends AbstractDialogBase
{

    public DialogBase(int imageTabIndex) throws HeadlessException
    {
        super();
        URL url = ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/logo.png"); //$NON-NLS-1$
        SetIconImage(new ImageIcon(url));
        
        // bundle, backText and nextText are inherited; the labels get "< " and " >" arrow marks.
        backText = "< " + bundle.getString("reg.back"); //$NON-NLS-1$ //$NON-NLS-2$
        nextText = bundle.getString("reg.next") + " >"; //$NON-NLS-1$ //$NON-NLS-2$
        
        SetGridAndTitle();
        SetImage(imageTabIndex);
    }
}
