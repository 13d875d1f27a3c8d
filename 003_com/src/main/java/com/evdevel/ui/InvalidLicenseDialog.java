/*
 * Provides an abstract modal error dialog for an invalid license. It shows an image, a red
 * headline, two message paragraphs, five links that open URLs in the browser, and Register and
 * Exit buttons. A single hidden, undecorated, zero-size frame is created when the class is
 * initialised and serves as the owner of every instance. Overriding setVisible keeps that frame's
 * visibility in step with the dialog. Subclasses supply Register, and the dialog closes only when
 * Register returns true.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.HyperlinkMouseHandler;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public abstract class InvalidLicenseDialog extends JDialog
{

	private JPanel mPanel;

	/**
	 * Shared by all instances. It must exist before any constructor runs, because it is passed to
	 * the superclass constructor as the owner.
	 */
	private static FalseFrame mFalseFrame;

	private String mPurchaseURL;

	private String mWhyPurchaseURL;

	private String mLicensingPolicyURL;

	private String mFAQURL;

	private String mContactUsURL;

	static
	{
		if (mFalseFrame == null)
			mFalseFrame = new FalseFrame();
	}

	public InvalidLicenseDialog(String purchaseURL, String whyPurchaseURL,
			String licensingPolicyURL, String FAQURL, String contactUsURL)
	{
		// The third argument makes the dialog modal. The title is the localized "error" string.
		super(mFalseFrame, LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "error"),
				true);

		mPurchaseURL = purchaseURL;
		mWhyPurchaseURL = whyPurchaseURL;
		mLicensingPolicyURL = licensingPolicyURL;
		mFAQURL = FAQURL;
		mContactUsURL = contactUsURL;

		// mPanel must be set before SetImage and SetMessageAndLinks, which add their panels to it
		// in the West and Center regions.
		mPanel = (JPanel) getContentPane();
		mPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		mPanel.setLayout(new BorderLayout(5, 5));

		SetImage();
		JButton exitButton = new JButton(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(),
				"menu.exit"));
		exitButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					setVisible(false);
					// Hides the dialog, which also hides the shared frame, before calling
					// AbstractApplication.Exit with -7.
					AbstractApplication.Exit(-7);
				}
			});

		JButton registerButton = new JButton(LocalizedStrings.getString(
				AbstractApplication.GetResourceBundle(), "register.menu"));
		JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		registerButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// A false result leaves the dialog open so the user can retry or exit.
					if (Register())
						setVisible(false);
				}
			});
		buttonsPanel.add(registerButton);
		buttonsPanel.add(Box.createHorizontalStrut(3));
		buttonsPanel.add(exitButton);

		JPanel panelbu = new JPanel(new BorderLayout(3, 3));
		panelbu.add(buttonsPanel, "Center");
		panelbu.add(new SunkenSeparator(), "North");
		mPanel.add(panelbu, "South");

		SetMessageAndLinks();

		pack();
		// After packing, the width is forced to 450 and the packed height is kept. The dialog is
		// then centered on the screen: on a 1920-pixel-wide screen, x = (1920 - 450) / 2 = 735.
		setSize(450, getHeight());
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((screenSize.width - getWidth()) / 2, (screenSize.height - getHeight()) / 2);

	}

	protected abstract boolean Register();

	/**
	 * Chooses the image by application type: type 0 gets step4.png, and any other type gets
	 * step4alm.png.
	 */
	private void SetImage()
	{
		String imageName = "com/evdevel/registration/" + "step4.png";

		if (AbstractApplication.GetApplicationType() != 0)
			imageName = "com/evdevel/registration/" + "step4alm.png";

		URL url = ClassLoader.getSystemResource(imageName);
		ImageIcon icon = new ImageIcon(url);
		JLabel component = new JLabel();
		component.setIcon(icon);
		component.setBorder(BorderFactory.createLineBorder(Color.black));
		component.setHorizontalAlignment(SwingConstants.LEFT);
		component.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		component.setVerticalAlignment(SwingConstants.TOP);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(component, BorderLayout.NORTH);
		mPanel.add(panel, "West");
	}

	/**
	 * Fills one column of GridBag rows, advancing gridy before each added component so each sits
	 * on its own row.
	 */
	private void SetMessageAndLinks()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;

		c.gridx = 0;
		c.gridy = 0;

		c.insets = new Insets(0, 15, 3, 3);
		panel.add(Box.createVerticalStrut(10), c);

		// The headline is shown in bold red through HTML markup.
		JLabel label = new JLabel("<html><b><font color=red>"
				+ LocalizedStrings.getString(AbstractApplication.GetResourceBundle(),
						"invalid.license.ses") + "</font></b></html>");
		c.gridy += 1;
		panel.add(label, c);

		c.gridy += 1;
		panel.add(Box.createVerticalStrut(5), c);

		label = new JLabel(AbstractUserInterface.wrapHtml(LocalizedStrings.getString(AbstractApplication
				.GetResourceBundle(), "invalid.license.msg")));
		c.gridy += 1;
		panel.add(label, c);

		c.gridy += 1;
		panel.add(Box.createVerticalStrut(5), c);

		label = new JLabel(AbstractUserInterface.wrapHtml(LocalizedStrings.getString(AbstractApplication
				.GetResourceBundle(), "invalid.license.msg2")));
		c.gridy += 1;
		panel.add(label, c);

		c.gridy += 1;
		panel.add(Box.createVerticalStrut(10), c);

		c.gridy += 1;
		// The link rows get a 30-pixel left inset instead of 15, which indents them under the
		// messages.
		c.insets = new Insets(0, 30, 3, 3);

		label = new JLabel(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(),
				"app.purchase"));
		// Each link label gets its own HyperlinkMouseHandler that opens its URL, as given to the
		// constructor, through the application's browser opener.
		label.addMouseListener(new HyperlinkMouseHandler(label, AbstractApplication
				.GetBrowserOpener(), mPurchaseURL));
		c.gridy += 1;
		panel.add(label, c);

		label = new JLabel(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(),
				"why.purchase"));
		label.addMouseListener(new HyperlinkMouseHandler(label, AbstractApplication
				.GetBrowserOpener(), mWhyPurchaseURL));
		c.gridy += 1;
		panel.add(label, c);

		label = new JLabel(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "lic.policy"));
		label.addMouseListener(new HyperlinkMouseHandler(label, AbstractApplication
				.GetBrowserOpener(), mLicensingPolicyURL));
		c.gridy += 1;
		panel.add(label, c);

		label = new JLabel(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(), "faq"));
		label.addMouseListener(new HyperlinkMouseHandler(label, AbstractApplication
				.GetBrowserOpener(), mFAQURL));
		c.gridy += 1;
		panel.add(label, c);

		label = new JLabel(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(),
				"contact.us.lbl"));
		label.addMouseListener(new HyperlinkMouseHandler(label, AbstractApplication
				.GetBrowserOpener(), mContactUsURL));
		c.gridy += 1;
		panel.add(label, c);

		c.insets = new Insets(0, 15, 3, 3);

		c.gridy += 1;
		panel.add(Box.createVerticalStrut(5), c);

		// The final glue gets all the extra vertical weight, so the rows above stay packed at the
		// top when the dialog is taller than needed.
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		panel.add(Box.createGlue(), c);

		mPanel.add(panel, "Center");

	}

	/**
	 * Zero size and no decorations keep the frame from showing content when it is made visible. It
	 * carries the title and an icon image chosen by application type.
	 */
	public static class FalseFrame extends JFrame
	{

		public FalseFrame()
		{
			super(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(),
					"invalid.license.ses"));
			final String s = null;
			Image image;
			if (AbstractApplication.GetApplicationType() == 0)
				image = Toolkit.getDefaultToolkit().createImage(
						ClassLoader.getSystemResource("com/evdevel/awebrank/ui/logo.png"));
			else
				image = Toolkit.getDefaultToolkit().createImage(
						ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/logo.png"));
			setIconImage(image);
			setUndecorated(true);
			setSize(0, 0);
		}

	}

	/**
	 * Showing or hiding the dialog also shows or hides the shared owner frame. The frame is
	 * switched first, so it is visible before the dialog is shown.
	 */
	@Override
	public void setVisible(boolean visible)
	{
		mFalseFrame.setVisible(visible);
		super.setVisible(visible);
	}

}
