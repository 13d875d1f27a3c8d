package com.evdevel.awebrank.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LicenseManager;
import com.evdevel.util.PatchUpdater;

public class AboutDialogManager {

	/**
	 * Owner of every dialog built here and the window it is centred on.
	 */
	private JFrame parentFrame;

	private Action aboutAction;
	
    private final ResourceBundle resources;

    private final Logger logger;

	public AboutDialogManager(UserInterface parent, JFrame parentFrame, ResourceBundle resources) {
        this.resources = resources;
		this.parentFrame = parentFrame;
        // The parent's class name is passed as the logger's resource bundle name; parent is used
        // for nothing else.
        logger = Logger.getLogger(getClass().getName(), parent.getClass().getName());
	}
	
	public Action getAboutAction() {
		// Created on first request and then reused, so every caller shares one Action and its
		// localized name.
		if (aboutAction == null) {
			aboutAction = new AboutAction(this);
		}
		return aboutAction;
	}
	
	/**
	 * Nothing is cached: license state and jar version are read again each time the dialog is
	 * opened.
	 */
	private JDialog createAboutDialog(JFrame parent) {
		// A modal EscapeDialog, so Escape closes it and the caller waits until it is hidden.
		final JDialog dialog = new EscapeDialog(parent, LocalizedStrings.format(resources,
			"about.title"), true);

		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		dialog.setContentPane(panel);

		GridBagConstraints constraints = new GridBagConstraints();
		JPanel licensePanel;
		JLabel tempLabel;
		JButton okButton;

		licensePanel = new JPanel();
		licensePanel.setLayout(new BoxLayout(licensePanel, BoxLayout.Y_AXIS));
		// The title is padded with a space on each side, so a border text of "About" shows as "
		// About ".
		licensePanel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder(
				new StringBuffer().append(" ").append(resources.getString("about.border")).append(" ").toString()),
			BorderFactory.createEmptyBorder(0, 10, 10, 10)));

		StringBuffer about = new StringBuffer();

		about.append(resources.getString("about.text"));

		// Version of the installed search engines jar (awrse.jar, or the downloaded awrse_new.jar).
		String version = PatchUpdater.readJarVersion(getClass().getClassLoader(), "awrse.jar", "awrse_new.jar");
		// readJarVersion may return null; the engines version suffix is then left out.
		if (version != null) {
			// With a version of "2.1", the text line ends with ", engines update v2.1".
			about.append(new StringBuffer().append(", engines update v").append(version).toString());
		}

			
		tempLabel = new JLabel(about.toString());
		licensePanel.add(tempLabel);

		tempLabel = new JLabel(resources.getString("about.url"));
		tempLabel.setForeground(Color.blue.darker());
		// The handler keeps a reference to this label so it can recolour it and change its cursor
		// on hover.
		tempLabel.addMouseListener(new LinkMouseHandler(this, tempLabel));
		licensePanel.add(tempLabel);
		tempLabel = new JLabel(resources.getString("about.copyright"));
		licensePanel.add(tempLabel);

		if (LicenseManager.isRegistered()) {
			licensePanel.add(new JLabel(" "));
			tempLabel = new JLabel(new StringBuffer().append(resources.getString("lic.to"))
				.append(" ").append(LicenseManager.getLicenseUser()).toString());
			licensePanel.add(tempLabel);

			tempLabel = new JLabel(new StringBuffer().append(resources.getString("lic.type"))
				.append(" ").append(LicenseManager.getEdition()).toString());
			licensePanel.add(tempLabel);

			tempLabel = new JLabel(new StringBuffer().append(resources.getString("lic.date"))
				.append(" ").append(LicenseManager.getLicenseExtra()).toString());
			licensePanel.add(tempLabel);
		}

		// The license panel takes column 1 of row 0; the OK button below spans two columns.
		constraints.gridx = 1;
		constraints.gridy = 0;
		constraints.anchor = GridBagConstraints.CENTER;
		panel.add(licensePanel, constraints);

		okButton = new JButton(resources.getString("pref.dialog.ok"));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				dialog.setVisible(false);
			}
		});

		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.gridwidth = 2;
		// The same constraints object is reused, so gridwidth, weighty and insets apply only to
		// the button, which sits at the bottom with a 10-pixel gap above it.
		constraints.weighty = 1;
		constraints.anchor = GridBagConstraints.SOUTH;
		constraints.insets = new Insets(10, 0, 0, 0);
		panel.add(okButton, constraints);

		return dialog;
	};

	/**
	 * Handles mouse events on the link label.
	 */
	static class LinkMouseHandler extends MouseAdapter {
		/**
		 * Set in mouseEntered and read in mouseExited; it is still null if an exit arrives before
		 * any enter, and the default cursor is then used.
		 */
		private Cursor defaultCursor;
		private JLabel linkLabel;
		private final AboutDialogManager manager;

		/**
		 * Creates a MouseHandler for a specified JLabel.
		 * 
		 * @param linkLabel
		 *            The JLabel to be handled.
		 */
		public LinkMouseHandler(AboutDialogManager manager, JLabel linkLabel) {
			this.manager = manager;
			this.linkLabel = linkLabel;
		}

		public void mouseClicked(MouseEvent ev) {
			// The visible label text is the URL that is opened.
			new BrowserLauncher(manager.logger).openUrl(linkLabel.getText());
		}

		public void mouseEntered(MouseEvent ev) {
			linkLabel.setForeground(Color.red.darker());
			// Save the current cursor and set a hand.
			defaultCursor = linkLabel.getCursor();
			linkLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
		}

		/**
		 * Handles a mouse exited event.
		 * 
		 * @param ev
		 *            The mouse event.
		 */
		public void mouseExited(MouseEvent ev) {
			linkLabel.setForeground(Color.blue.darker());
			// Restore the original cursor.
			if (defaultCursor != null) {
				linkLabel.setCursor(defaultCursor);
			} else
				linkLabel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}
	
	private static class AboutAction extends AbstractAction {
		private final AboutDialogManager manager;
		public AboutAction(AboutDialogManager manager) {
			this.manager = manager;
			putValue(
				Action.NAME,
				LocalizedStrings.format(manager.resources, "about.menu"));
		}

		public void actionPerformed(ActionEvent ev) {
			// A new dialog each time; because it is modal, showing it blocks until OK or Escape
			// hides it.
			JDialog aboutDialog = manager.createAboutDialog(manager.parentFrame);
			aboutDialog.pack();
			aboutDialog.setLocationRelativeTo(manager.parentFrame);
			aboutDialog.show();
		}
		
	}
	
}
