/*
 * A dialog that edits one proxy's settings in a ProxySettingsPanel, or creates a new proxy when
 * constructed with null. On OK, an empty or duplicated server only shows a warning and the dialog
 * stays open. Otherwise it hides, collects the panel's settings and, for a new proxy, sets the
 * new-proxy mode and appends it to the manager's default category. A successful OK refreshes the
 * manager's tree table and re-enables its buttons. Cancel only re-enables them.
 */
package com.evdevel.ui.proxies;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ProxySettings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class EditProxyDialog extends EscapeDialog {

	private static final String kServerEmptyWarning = "proxymanager.serverEmpty.text";
	private static final String kServerEmptyWarningTitle = "warning";

	/* LOCALIZARE */
	private static final ResourceBundle mStrBundle = AbstractApplication
			.getResourceBundle();

	private ProxyManager mProxyManager;

	private ProxySettingsPanel mProxyPanel;
	private ProxySettings mEditProxySettings;
	private JButton mAccept;
	private JButton mReject;
	/**
	 * Recorded before the null is replaced by a fresh ProxySettings, so it is the only record of
	 * whether OK adds a proxy.
	 */
	private boolean mIsNew;

	public EditProxyDialog(ProxyManager mp, // manager
			ProxySettings ps) // proxy to edit
	{
		super(mp, "Proxy settings", true);

		mProxyManager = mp;
		mEditProxySettings = ps;
		// Recorded here before the null is replaced below.
		mIsNew = (mEditProxySettings == null);

		if (mEditProxySettings == null)
			mEditProxySettings = new ProxySettings();

		Build();
	}

	private void Build() {
		mProxyPanel = new ProxySettingsPanel();
		mProxyPanel.setSettings(mEditProxySettings);

		mAccept = new JButton(AbstractUserInterface.okLabel);
		mReject = new JButton(AbstractUserInterface.cancelLabel);

		mAccept.addActionListener(new java.awt.event.ActionListener() {

			@Override
            public void actionPerformed(ActionEvent e) {
				// Trimming makes a whitespace-only server such as "  " count as empty.
				if (mProxyPanel.getServer().trim().length() == 0)
					JOptionPane.showMessageDialog(AbstractUserInterface
							.getParentWindow(), LocalizedStrings.getString(
							mStrBundle, kServerEmptyWarning), LocalizedStrings
							.getString(mStrBundle, kServerEmptyWarningTitle),
							JOptionPane.WARNING_MESSAGE);
				else if (mProxyManager.IsProxyServerDuplicated(mProxyPanel
						.getServer().trim()))
					JOptionPane.showMessageDialog(AbstractUserInterface
							.getParentWindow(), LocalizedStrings.getString(
							mStrBundle, "proxy.server.duplicated"),
							LocalizedStrings.getString(mStrBundle,
									kServerEmptyWarningTitle),
							JOptionPane.WARNING_MESSAGE);
				else {
					setVisible(false);

					// For an existing proxy this result is only kept in the field. Nothing here
					// adds it to a category.
					mEditProxySettings = mProxyPanel.collectSettings();

					// daca-i nou,atunci aloca tip de proxy nou
					if (mIsNew) {
						mEditProxySettings
								.setProxyMode(ProxyManager.kNewProxyId);

						// daca nu avem deja configurat si unul singur, si nu
						// exista altele in alte categorii
						// atunci, acest proxy devine configurat
						if (mProxyManager.GetProxiesCategories().size() == 1
								&& mProxyManager.GetDefaultProxiesCategory()
										.getSettings().size() == 0)
							mEditProxySettings.setConfigured(true);

						// adauga-l la default category
						mProxyManager.GetDefaultProxiesCategory().addSettings(
								mEditProxySettings);
					}// if isNew

					// refresh treetable-ul
					mProxyManager.RefreshTreeTable();
					mProxyManager.EnableButtons();
				}
			}
		});

		mReject.addActionListener(new java.awt.event.ActionListener() {

			@Override
            public void actionPerformed(ActionEvent e) {
				setVisible(false);
				// Cancel also re-enables the manager's buttons, as a successful OK does.
				mProxyManager.EnableButtons();
			}
		});

		JPanel pb = new JPanel(new FlowLayout());
		pb.add(mAccept);
		pb.add(mReject);

		JPanel panel = (JPanel) getContentPane();
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		panel.setLayout(new BorderLayout(3, 3));
		panel.add(pb, BorderLayout.SOUTH);
		panel.add(mProxyPanel.getPanel(), BorderLayout.CENTER);
	}

	public void Show() {
		pack();
		// There is no setSize here, so the dialog keeps the panel's packed size.
		setLocationRelativeTo(mProxyManager);
		setVisible(true);
	}
}
