/*
 * Base for modal information dialogs. A subclass constructor sets its own fields, then calls
 * BuildDialog. BuildDialog creates the custom button panel, asks the subclass for its content
 * through BuildContentPanel, and wraps that content in a scroll pane with the background image. It
 * then adds a right-aligned button row holding the custom buttons followed by OK, and fixes the
 * size. ShowDialog centres the dialog on its parent and shows it.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.EscapeDialog;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Represent base class for the dialogs that display information to the user
 *
 */
public abstract class AbstractBoxDialog extends EscapeDialog {
	private JFrame mParent;
	
	protected JPanel mContent;

	protected JPanel mCustomButtons;
	
	protected JButton mOk;

	private JPanel mButtons;

	private static final String kEvdevelRes = "com/evdevel/ui/images/evdevel-logo-transparent.png";

	public static final Image kBackground = Toolkit.getDefaultToolkit()
			.createImage(
					ClassLoader.getSystemResource(kEvdevelRes));

	private static final String kAwrRes = "com/evdevel/ui/images/awr-logo.png";

	private static final String kAlmRes = "com/evdevel/ui/images/alm-logo.png";

	/**
	 * Images are loaded through the system class loader when the class is initialised; the logo is
	 * one of two resources, chosen by whether GetApplicationType returns 1.
	 */
	public static final Image kApplicationLogo = Toolkit
	.getDefaultToolkit()
	.createImage(
			ClassLoader
			.getSystemResource(AbstractApplication.GetApplicationType() == 1 ? kAlmRes : kAwrRes));

    /**
     * @param parent
     *            Owner frame
     * @param title
     *            Dialog title
     */
    public AbstractBoxDialog(JFrame parent, String title) {
        super(parent, title, true);
        
        mParent = parent;
    }
    
    public void ShowDialog() {
		setLocationRelativeTo(mParent);
		setVisible(true);
    }

    protected void BuildDialog() {
        // Created before BuildContentPanel runs, so subclasses can add their own buttons while
        // they build the content.
        mCustomButtons = new JPanel(new FlowLayout(
				FlowLayout.RIGHT, 0, 0));

		JPanel content = (JPanel) getContentPane();
		content.setBorder(BorderFactory.createEmptyBorder(5, 5,
				5, 5));
		content.setLayout(new GridBagLayout());
		
		// build and add content
		mContent = BuildContentPanel();

		GridBagConstraints c = new GridBagConstraints();
		
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.insets = new Insets(5, 5, 5, 5);
		c.fill = GridBagConstraints.BOTH;

		CustomScrollPane scroll = new CustomScrollPane(
				mContent);
		scroll.SetBackgroundImage(kBackground);
		scroll.SetBackgroundImageBorder(0);
		
		content.add(scroll, c);
		
		// add buttons
		mButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT,
				0, 0));
		mButtons.add(mCustomButtons);
		mOk = new JButton(AbstractUserInterface.okLabel);
		mOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// OK only hides the dialog.
				setVisible(false);
			}
		});
		mButtons.add(mOk);

		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.SOUTH;

		content.add(mButtons, c);
		
		pack();
		mOk.requestFocusInWindow();
		setResizable(false);

		// After pack the width is fixed at 500 and the height grows by 100, so a packed height of
		// 320 gives 500 by 420.
		setSize(500, getHeight() + 100);
    }

    /**
     * @return Filled content panel
     */
    protected abstract JPanel BuildContentPanel();
}
