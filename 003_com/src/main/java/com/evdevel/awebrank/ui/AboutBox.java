package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.registration.LicenseExpiredDialog;
import com.evdevel.ui.SunkenSeparator;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LayoutUtil;
import com.evdevel.util.HyperlinkMouseHandler;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.PatchUpdater;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class AboutBox
{
	/**
	 * Shown as a clickable label in every variant of the dialog.
	 */
	public static final String websiteUrl = "http://www.vendor.example";

	/**
	 * Created on first request and reused afterwards, so all menus share one action instance.
	 */
	private Action aboutAction;

	private final ResourceBundle resourceBundle = Application.GetResourceBundle();

	public Action getAboutAction()
	{
		if (aboutAction == null)
		{
			aboutAction = new AboutAction();
		}
		return aboutAction;
	}

	/**
	 * Creates the about dialog and shows it.
	 * 
	 * @param subject
	 *            Title of the dialog
	 * @param notice
	 *            An extra information string to be display under the dialg title
	 */
	public void showDialog(String subject, String notice)
	{
		// Delegates with abridged false, so the license details are included.
		showDialog(subject, notice, false);
	}

	/**
	 * Creates the about dialog and shows it.
	 * 
	 * @param subject
	 *            Title of the dialog
	 * @param notice
	 *            An extra information string to be display under the dialg title
	 * @param abridged
	 *            True = dialog will hold less information.
	 */
	public void showDialog(String subject, String notice, boolean abridged)
	{
		// The parent frame is used both as the modal owner and for centering below.
		JDialog dialog = createDialog(UserInterface.getMainFrame(), subject, notice, abridged);

		dialog.pack();

		// The packed height is kept but the width is forced. With a notice, and unless
		// LayoutUtil.keepsDefaultWidth returns true, 17 * 5 = 85 pixels are added, giving 535
		// instead of 450.
		int dialogWidth = 450;
		if (notice != null && !LayoutUtil.keepsDefaultWidth())
			dialogWidth += 17 * 5;

		dialog.setSize(dialogWidth, dialog.getHeight());
		dialog.setLocationRelativeTo(UserInterface.getMainFrame());
		dialog.setVisible(true);
	}

	/**
	 * Used by the menu action: null subject and notice mean the localized default title and no
	 * bold notice line.
	 */
	private JDialog createDialog(JFrame frame)
	{
		return createDialog(frame, null, null, false);
	}

	private JDialog createDialog(JFrame frame, String subject, String notice, boolean abridged)
	{
		// The third argument makes the dialog modal, so showDialog blocks in setVisible until the
		// dialog is hidden.
		final JDialog dialog = new EscapeDialog(frame, subject != null ? subject : LocalizedStrings.getString(
				resourceBundle, "about.title"), true);
		final JPanel pn = new JPanel(new GridBagLayout());
		pn.setBorder(BorderFactory.createEmptyBorder(25, 15, 15, 15));

		GridBagConstraints gc = new GridBagConstraints();

		JPanel aboutPanel = new JPanel();
		aboutPanel.setLayout(new BoxLayout(aboutPanel, BoxLayout.Y_AXIS));

		aboutPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));

		StringBuffer sb = new StringBuffer();
		sb.append(resourceBundle.getString("mf.title"));
		sb.append(" " + Application.GetVersionWithPatch());
		// The update hint only appears when readJarVersion returns a non-null value for the two
		// jar names.
		if (!abridged)
		{
			String toolsUpdateURL = PatchUpdater.readJarVersion(getClass().getClassLoader(),
					"awrse_new.jar", "awrse.jar");
			if (toolsUpdateURL != null)
				sb.append(" "
						+ LocalizedStrings.format(resourceBundle, "search.engines.update", toolsUpdateURL));
		}
		if (notice != null)
		{
			// The notice is wrapped in HTML bold tags and followed by a 30-pixel gap that
			// separates it from the version line.
			aboutPanel.add(new JLabel("<html><b>" + notice + "</b></html>"));
			aboutPanel.add(Box.createVerticalStrut(30));
		}
		aboutPanel.add(new JLabel(sb.toString()));

		final JLabel labelSiteAddr = new JLabel(websiteUrl);
		labelSiteAddr.setForeground(Color.blue.darker());
		labelSiteAddr.addMouseListener(new HyperlinkMouseHandler(labelSiteAddr, Application
				.GetBrowserOpener()));

		aboutPanel.add(labelSiteAddr);
		aboutPanel.add(new JLabel(resourceBundle.getString("about.copyright")));
		// A blank label acts as a one-line spacer before the license block.
		aboutPanel.add(new JLabel(" "));

		String userText = resourceBundle.getString("lic.to") + " " + LicenseManager.getRegistrationName();
		aboutPanel.add(new JLabel(userText));

		if (!abridged)
		{
			String licType = resourceBundle.getString("lic.type") + " " + LicenseManager.getEditionName();
			aboutPanel.add(new JLabel(licType));

			// Licensed users see a number and maintenance date, while trial users see only the
			// remaining day count.
			if (!LicenseManager.isTrial())
			{
				String nr = LocalizedStrings.getString(resourceBundle, "lic.nr") + " "
						+ com.evdevel.LicenseManager.getLicenseId();
				aboutPanel.add(new JLabel(nr));
				// The stored expiration day is converted to a Gregorian date and passed through
				// the application's date formatter for display.
				JulianDay expirationDate = new JulianDay(LicenseManager.getExpirationDay());
				String s = Application.GetDateFormatter().formatDate(
						expirationDate.GetGregorianDate());
				final JLabel labelMaintenance = new JLabel();
				HyperlinkMouseHandler linkClickListener = new HyperlinkMouseHandler(labelMaintenance,
						Application.GetBrowserOpener(), LicenseExpiredDialog.GetMantenanceURL());
				labelMaintenance.addMouseListener(linkClickListener);
				// The label text and colour both depend on expiry: a blue link before expiry, and
				// red after it. For the red case, the hover handler's normal colour is also set to
				// red so it matches the label.
				if (!LicenseManager.isExpired())
				{
					s = resourceBundle.getString("lic.expirationdate") + " " + s;
					labelMaintenance.setForeground(Color.blue.darker());
				}
				else
				{
					s = resourceBundle.getString("lic.expirationdate1") + " " + s;
					labelMaintenance.setForeground(Color.RED);
					linkClickListener.setNormalColor(Color.RED);
				}

				labelMaintenance.setText(s);

				aboutPanel.add(labelMaintenance);
			}
			else
			{
				String daysLeft = resourceBundle.getString("lic.daysleft") + " "
						+ LicenseManager.getDaysLeft();
				aboutPanel.add(new JLabel(daysLeft));

			}
		}

		// The text column sits at grid column 1 of its own panel, centered.
		gc.gridx = 1;
		gc.gridy = 0;
		gc.anchor = GridBagConstraints.CENTER;

		pn.add(aboutPanel, gc);

		JButton closeButton = new JButton(UserInterface.GetSimpleResource("button.close"));
		closeButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						// Only hides the dialog. Escape closing is left to EscapeDialog.
						dialog.setVisible(false);
					}
				});

		JPanel contentPanel = (JPanel) dialog.getContentPane();
		contentPanel.setLayout(new BorderLayout(5, 5));

		URL url = null;

		// The same image is loaded through the system class loader and shown, framed, at the top
		// of the west side.
		url = ClassLoader.getSystemResource("com/evdevel/registration/" + "step4.png");

		ImageIcon icon = new ImageIcon(url);
		JLabel component = new JLabel();
		component.setIcon(icon);
		component.setBorder(BorderFactory.createLineBorder(Color.black));
		component.setHorizontalAlignment(SwingConstants.LEFT);
		component.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		component.setVerticalAlignment(SwingConstants.TOP);

		JPanel west = new JPanel(new BorderLayout());
		west.add(component, BorderLayout.NORTH);

		JPanel center = new JPanel(new BorderLayout(5, 5));
		center.add(pn, java.awt.BorderLayout.NORTH);

		contentPanel.add(west, java.awt.BorderLayout.WEST);
		contentPanel.add(center, java.awt.BorderLayout.CENTER);

		// The close button sits at the bottom right, below a sunken separator line.
		JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		buttonsPanel.add(closeButton);
		JPanel panel = new JPanel(new BorderLayout(3, 3));
		panel.add(buttonsPanel, BorderLayout.CENTER);
		panel.add(new SunkenSeparator(), BorderLayout.NORTH);
		contentPanel.add(panel, java.awt.BorderLayout.SOUTH);

		contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		return dialog;
	}

	/**
	 * Display the about dialog.
	 */
	private class AboutAction extends AbstractAction
	{
		public AboutAction()
		{
			putValue(Action.NAME, LocalizedStrings.getString(resourceBundle, "about.menu"));
		}

		/**
		 * Shows the dialog at its packed size, without the fixed width that showDialog applies.
		 */
		public void actionPerformed(ActionEvent ev)
		{
			JDialog dialog = createDialog(UserInterface.getMainFrame());
			dialog.pack();
			dialog.setLocationRelativeTo(UserInterface.getMainFrame());
			dialog.setVisible(true);
		}
	}
}
