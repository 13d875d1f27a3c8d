/*
 * Shows a modal notice that the trial has expired, with a clickable link and Purchase, Register
 * and Cancel buttons, and reports whether a license was entered. showTrialDialog blocks in show()
 * until Register succeeds or Cancel hides the dialog. It then returns the registered flag, which
 * the Register listener sets. Purchase and the link label both open a URL through BrowserLauncher
 * with the dialog's logger, and LinkLabelMouseHandler handles the link's hover styling.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.util.LocalizedStrings;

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

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TrialDialog {

	private JFrame parentFrame;
	private final ResourceBundle messages;

	private final Logger logger;
	private final UserInterface ui;
	/**
	 * Set by the Register listener while show() is blocked, and read once show() returns.
	 */
	private boolean registered=false;
	
	public TrialDialog(UserInterface ui, ResourceBundle messages) {
		super();
		this.ui =  ui;
		this.messages = messages;
		this.logger = Logger.getLogger(this.getClass().getName(), ui.getClass().getName());
	}

	/**
	 * 
	 * @return true if the product is registered
	 */
	public boolean showTrialDialog(JFrame parent) {
		final JDialog dialog = new JDialog(parent, LocalizedStrings
                .format(messages, "trial.title"), true);

		final JPanel base = new JPanel(new GridBagLayout());
		base.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		dialog.setContentPane(base);
		final GridBagConstraints c = new GridBagConstraints();

		final JLabel l1 = new JLabel(messages.getString("trial.expired"));
		// The three text lines sit in column 1, the middle of the three button columns, so they
		// are centred above the Register button.
		c.gridx = 1;
		c.gridy = 0;
		c.anchor = GridBagConstraints.CENTER;
		base.add(l1, c);
		final JLabel l2 = new JLabel(messages.getString("trial.visit"));
		c.gridx = 1;
		c.gridy = 1;
		c.anchor = GridBagConstraints.CENTER;
		base.add(l2, c);
		final JLabel link = new JLabel(messages.getString("about.url"));
		link.setForeground(Color.blue.darker());
		link.addMouseListener(new LinkLabelMouseHandler(this,link));
		c.gridx = 1;
		c.gridy = 2;
		c.anchor = GridBagConstraints.CENTER;
		base.add(link, c);
		
		final JButton purchase = new JButton(messages.getString("trial.purchase"));
		purchase.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final String purchaseUrl = messages.getString("purchase.url");
				new BrowserLauncher(logger).openUrl(purchaseUrl);
			}});
		c.gridx = 0;
		c.gridy = 3;
		// weighty 1 with a SOUTH anchor pushes the button row to the bottom when the dialog is
		// taller than needed; the 10-pixel top inset separates the buttons from the link.
		c.weighty = 1;
		c.anchor = GridBagConstraints.SOUTH;
		c.insets = new Insets(10, 0, 0, 0);
		base.add(purchase, c);
		
		final JButton register = new JButton(messages.getString("trial.register"));
		register.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				RegistrationMenu rMenu = new RegistrationMenu(ui, messages);
				// A declined or failed prompt leaves the dialog open, so the user can retry,
				// purchase or cancel.
				if(rMenu.promptForLicense()){
					dialog.setVisible(false);
					registered=true;
				}
			}});
		c.gridx = 1;
		c.gridy = 3;
		c.weighty = 1;
		c.anchor = GridBagConstraints.SOUTH;
		c.insets = new Insets(10, 0, 0, 0);
		base.add(register, c);

		final JButton cancel = new JButton(messages.getString("trial.cancel"));
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}});
		c.gridx = 2;
		c.gridy = 3;
		c.weighty = 1;
		c.anchor = GridBagConstraints.SOUTH;
		c.insets = new Insets(10, 0, 0, 0);
		base.add(cancel, c);
		
		dialog.pack();
		dialog.setLocationRelativeTo(parentFrame);
		// Returns only after the dialog is hidden, so registered reflects what happened while it
		// was open.
		dialog.show();
		
		return this.registered;
		
	}

	static class LinkLabelMouseHandler extends MouseAdapter {
		/**
		 * The cursor in effect when the pointer entered, restored on exit; a hand cursor is shown
		 * while hovering.
		 */
		private Cursor prevCursor;
		private JLabel label;

		private final TrialDialog trialDialog;
		
		public LinkLabelMouseHandler(TrialDialog trialDialog,JLabel label) {
			this.trialDialog = trialDialog;
			this.label = label;
		}

		public void mouseClicked(MouseEvent e) {
			// The label's own text is the URL opened, so the link shown and the page opened are
			// the same.
			new BrowserLauncher(trialDialog.logger).openUrl(label.getText());
		}

		public void mouseEntered(MouseEvent e) {
			label.setForeground(Color.red.darker());
			prevCursor = label.getCursor();
			label.setCursor(new Cursor(Cursor.HAND_CURSOR));
		}

		public void mouseExited(MouseEvent e) {
			label.setForeground(Color.blue.darker());
			// Falls back to the default cursor when no cursor was saved.
			if (prevCursor != null) {
				label.setCursor(prevCursor);
			} else {
				label.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}	
	
}
