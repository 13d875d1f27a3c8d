package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.LicenseManager;
import com.evdevel.ui.util.VerticalScrollablePanel;
import com.evdevel.util.HyperlinkMouseHandler;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.PatchUpdater;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * This class displays "About box" dialog<br>
 * Contains information about product name, product version, product copyright,
 * product URL, licensee and license type data
 */
public abstract class AbstractAboutBox {
	/**
	 * Created on the first getAboutAction call and then reused, so every caller gets the same
	 * Action instance.
	 */
	private Action aboutAction;

	/**
	 * Read once per instance; all label texts, the menu caption and the dialog title are looked up
	 * here.
	 */
	private final ResourceBundle messages = AbstractApplication
			.getResourceBundle();

	/**
	 * Product URL shown in About
	 */
	private String url;

	/**
	 * URL used to check for an online update
	 */
	private String updateUrl;

	/**
	 * Id used to check for an online update
	 */
	private String updateId;

	/**
	 * Version text shown after the product title
	 */
	private String version;

	/**
	 * Purchase URL opened from the expiration label
	 */
	private String purchaseUrl;

	/**
	 * License Type
	 */
	private String licenseType;

	/**
	 * Flag to show upgrade option
	 */
	private boolean showUpgrade;

	/**
	 * Flag to show license number and expiration date
	 */
	private boolean trial;

	/**
	 * Only stores the settings; each later call to the action, show or showDialog builds a fresh
	 * dialog from them.
	 */
	public AbstractAboutBox(String url, String updateUrl, String updateId,
			String version, String purchaseUrl, String licenseType,
			boolean showUpgrade, boolean trial) {
		super();
		this.url = url;
		this.updateUrl = updateUrl;
		this.updateId = updateId;
		this.version = version;
		this.purchaseUrl = purchaseUrl;
		this.licenseType = licenseType;
		this.showUpgrade = showUpgrade;
		this.trial = trial;
	}

	public Action getAboutAction() {
		if (aboutAction == null) {
			aboutAction = new AboutAction();
		}

		return aboutAction;
	}

	private class AboutAction extends AbstractAction {
		public AboutAction() {
			super();

			putValue(Action.NAME, LocalizedStrings.getString(messages,
					"about.menu"));
		}

		public void actionPerformed(ActionEvent ev) {
			// A new dialog is built on every invocation, so the license and update details are
			// read again each time the box opens.
			JDialog dlg = createAboutDialog(AbstractUserInterface.getMainFrame());

			dlg.setLocationRelativeTo(AbstractUserInterface.getMainFrame());
			dlg.setVisible(true);
		}
	}

	/**
	 * Reuse about functionality to display messages
	 * 
	 * @param title
	 *            Message box title
	 * @param message
	 *            Message box message
	 */
	public void show(String title, String message) {
		// Passes server as false, so the message box also runs the update check and shows the
		// license type rows.
		showDialog(title, message, false);
	}

	/**
	 * Reuse about functionality to display messages
	 * 
	 * @param title
	 *            Message box title
	 * @param message
	 *            Message to show
	 * @param server
	 *            True to hide the update check and license type details
	 */
	public void showDialog(String title, String message,
			boolean server) {
		JDialog dlg = createBoxDialog(AbstractUserInterface.getMainFrame(), title,
				message, server);

		dlg.setLocationRelativeTo(AbstractUserInterface.getMainFrame());
		dlg.setVisible(true);
	}

	private JDialog createAboutDialog(JFrame parent) {

		// The null custom message leaves out the bold message row; that is the only difference
		// from a message box with server false.
		return createBoxDialog(parent, LocalizedStrings.getString(messages,
				"about.title"), null, false);
	}

	private JDialog createBoxDialog(JFrame parent, String title,
			String customMessage, boolean server) {
		return new BoxDialog(parent, title, customMessage, server);
	}

	class BoxDialog extends AbstractBoxDialog {
		private boolean mServer;

		private String mCustomMessage;

		public BoxDialog(JFrame parent, String title, String customMessage,
				boolean server) {
			super(parent, title);

			// These must be assigned before BuildDialog, because it calls BuildContentPanel, which
			// reads them; set afterwards, the panel would be built with false and null.
			mServer = server;
			mCustomMessage = customMessage;

			BuildDialog();
		}

		protected JPanel BuildContentPanel() {
			GridBagLayout layout = new GridBagLayout();
			JPanel bp = new VerticalScrollablePanel(layout);
			bp.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			bp.setBackground(Color.WHITE);

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			// RELATIVE is -1, so the first gridy++ puts the logo in row 0 and each later increment
			// moves to the next row.
			c.gridy = GridBagConstraints.RELATIVE;
			c.anchor = GridBagConstraints.NORTHWEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1.0;
			c.insets = new Insets(5, 0, 5, 0);

			// content: build the icons panel
			JLabel icon = new JLabel(new ImageIcon(kApplicationLogo));
			icon.setHorizontalAlignment(SwingConstants.LEFT);

			c.gridy++;
			bp.add(icon, c);

			// Separators get 20 pixel top and bottom insets, and the 5 pixel insets are restored
			// at once so later rows keep their normal spacing.
			c.insets = new Insets(20, 0, 20, 0);
			c.gridy++;
			bp.add(new JSeparator(SwingConstants.HORIZONTAL), c);
			c.insets = new Insets(5, 0, 5, 0);

			// custom message
			if (mCustomMessage != null) {
				JLabel customLabel = new JLabel("<html><font size=\"3\"><b>"
						+ mCustomMessage + "</b></font></html>");

				c.gridy++;
				bp.add(customLabel, c);
			}

			// content: app name and version...
			JLabel label = null;
			StringBuffer s = new StringBuffer();

			s.append(messages.getString("mf.title"));
			s.append(" ");
			s.append(version);

			if (!mServer) {
				// Server dialogs skip this; otherwise a non-null version from readJarVersion adds
				// a formatted notice, giving title, space, version, space, notice.
				String newVersion = PatchUpdater.readJarVersion(getClass()
						.getClassLoader(), updateUrl, updateId);

				if (newVersion != null) {
					s.append(" ");
					s.append(LocalizedStrings.format(messages,
							"search.engines.update", newVersion));
				}
			}

			label = new JLabel("<html><font size=\"3\">" + s.toString()
					+ "</font></html>");
			c.gridy++;
			bp.add(label, c);

			// url
			label = new JLabel(url);

			Font f = label.getFont();

			label.setFont(new Font(f.getName(), f.getStyle(), 12));
			label.setForeground(Color.blue.darker());
			label.addMouseListener(new HyperlinkMouseHandler(label,
					AbstractApplication.GetBrowserOpener()));

			c.gridy++;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			bp.add(label, c);

			// copyright
			c.weightx = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;

			label = new JLabel("<html><font size=\"3\">"
					+ messages.getString("about.copyright")
					+ "</font></html>");

			c.gridy++;
			bp.add(label, c);

			// separator
			c.insets = new Insets(20, 0, 20, 0);
			c.gridy++;
			bp.add(new JSeparator(SwingConstants.HORIZONTAL), c);
			c.insets = new Insets(5, 0, 5, 0);

			// content: license to
			label = new JLabel("<html><font size=\"3\">"
					+ messages.getString("lic.to") + " <b>"
					+ LicenseManager.getLicenseName()
					+ "</b></font></html>");

			c.gridy++;
			bp.add(label, c);

			// In server mode only the licensee row is shown; the license type, days left, license
			// number and expiration rows are all skipped.
			if (!mServer) {
				// license type
				label = new JLabel("<html><font size=\"3\">"
						+ messages.getString("lic.type") + " <b>"
						+ licenseType
						+ "</b></font></html>");

				c.gridy++;
				bp.add(label, c);

				// Trial mode wins: when LicenseManager reports it, the days-left row shows the
				// license status code and the trial flag is not checked.
				if (LicenseManager.isTrialMode()) {
					// days left
					label = new JLabel("<html><font size=\"3\">"
							+ messages.getString("lic.daysleft") + " <b>"
							+ LicenseManager.getLicenseStatusCode()
							+ "</b></font></html>");

					c.gridy++;
					bp.add(label, c);
				} else if (trial) {
					// license number
					label = new JLabel("<html><font size=\"3\">"
							+ messages.getString("lic.nr") + " <b>"
							+ LicenseManager.getProjectLimit()
							+ "</b></font></html>");

					c.gridy++;
					bp.add(label, c);

					// product expiration...
					JulianDay julian = new JulianDay(LicenseManager
							.getLicenseFlags());
					Date expiration = julian.GetGregorianDate();
					String date = AbstractApplication.GetDateFormatter()
							.formatDate(expiration);
					JLabel expirationLabel = new JLabel();
					expirationLabel.setOpaque(false);
					HyperlinkMouseHandler handler = new HyperlinkMouseHandler(
							expirationLabel, AbstractApplication
									.GetBrowserOpener(), purchaseUrl);
					expirationLabel.addMouseListener(handler);

					String exp = null;

					// A licensed user gets a blue expiration line, and an unlicensed user gets red
					// text with red also given to the handler as its normal colour. A limited
					// license uses the evaluation key in both cases.
					if (!LicenseManager.isUnlicensed()) {
						exp = messages
								.getString(LicenseManager.isLimited() ? "evaluation.expirationdate"
										: "lic.expirationdate")
								+ " " + date;

						expirationLabel.setForeground(Color.blue
								.darker());
					} else {
						exp = messages
								.getString(LicenseManager.isLimited() ? "evaluation.expirationdate"
										: "lic.expirationdate1")
								+ " " + date;

						expirationLabel.setForeground(Color.RED);
						expirationLabel.setSize(40, 10);
						handler.setNormalColor(Color.RED);
					}

					Font f1 = expirationLabel.getFont();
					expirationLabel.setFont(new Font(f1.getName(), f1
							.getStyle(), 12));
					expirationLabel.setText(exp);

					// Like the URL link, this label keeps its preferred width; the constraints are
					// not restored because no further rows follow it.
					c.weightx = 0;
					c.fill = GridBagConstraints.NONE;
					c.gridy++;
					bp.add(expirationLabel, c);
				}
			}

			// show upgrade button
			if (showUpgrade) {
				String labelText = LocalizedStrings.getString(messages,
						"upgrade.license.standard.trial")
						+ "...";
				JButton upgrade = new JButton(labelText);

				// mCustomButtons already exists because BuildDialog creates it before calling
				// BuildContentPanel; the button is placed to the left of OK.
				mCustomButtons.add(upgrade);

				upgrade.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent arg0) {
						// The About box is hidden before control passes to the subclass's upgrade
						// handling.
						setVisible(false);
						onUpgrade();
					}
				});
			}

			return bp;
		}
	}

	/**
	 * Called when the upgrade button is pressed
	 */
	protected abstract void onUpgrade();
}
