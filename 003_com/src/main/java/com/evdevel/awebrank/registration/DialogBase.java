/*
 * Base for registration dialogs: sets the window icon from a classpath image, builds back and next
 * labels from the inherited bundle, e.g. "< " before the back text, then lays out grid, title and
 * the image for imageStep.
 */
package com.evdevel.awebrank.registration;

import com.evdevel.registration.AbstractDialogBase;

import java.awt.HeadlessException;
import java.net.URL;

import javax.swing.ImageIcon;

public abstract class DialogBase extends AbstractDialogBase {

    public DialogBase(int imageStep) throws HeadlessException {
        super();

        URL iconLocation = 
		    ClassLoader.getSystemResource("com/evdevel/ui/images/logo-awr.png");
	    SetIconImage(new ImageIcon(iconLocation));

        backText = "< " + bundle.getString("reg.back");
        nextText = bundle.getString("reg.next") + " >";

        SetGridAndTitle();
        SetImage(imageStep);
    }
}
