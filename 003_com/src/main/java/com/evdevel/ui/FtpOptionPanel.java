package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ReportSettings;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.ui.util.NumberTextField;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.prefs.BasePrefsOption;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Ftp settings panel allowing clients to set ftp parameters like retry times, delay etc. Settings are saved in the
 * default application storage using ReportSettings.
 */
public class FtpOptionPanel extends BasePrefsOption {

	// registered context help for this option
	private LinkList contextHelp;

	// retry text field
	private JTextField retryField;

	// delay text field
	private JTextField delayField;

	// read timeout field
	private NumberTextField readTimeoutField;

	// connection timeout field
	private NumberTextField connectionTimeoutField;

	// a checkbox for passive mode
	private JCheckBox passiveModeBox;

	// Application settings storage model
	private static ReportSettings storage;

	// registered keys
	private static final String KEY_RETRY = "FTPOption.FtpRetry";
	/**
	 * Storage keys; renaming them leaves already saved values behind and the defaults take over.
	 */
	private static final String KEY_DELAY = "FTPOption.FtpDelay";
	private static final String KEY_PASSIVE_MODE = "FTPOption.FtpMode";
	private static final String KEY_CONNECTION_TIMEOUT = "FTPOption.kFTPConnectionTimeout";
	private static final String KEY_READ_TIMEOUT = "FTPOption.kFTPReadTimeout";

	// default key values
	private static final int DEFAULT_CONNECTION_TIMEOUT = 30;
	private static final int DEFAULT_READ_TIMEOUT = 15;
	private static final int DEFAULT_RETRY = 10;
	private static final int DEFAULT_DELAY = 5;
	private static final boolean DEFAULT_PASSIVE_MODE = false;

	/**
	 * Creates the option and sets its state icons
	 */
	public FtpOptionPanel() {
		// Cleared until buildContent runs; LoadSets and SaveSets do nothing before then.
		built = false;

		// set state icons for the current option
		ImageIcon[] icons = new ImageIcon[4];

		URL deselectedURL = ClassLoader.getSystemResource("com/evdevel/ui/images/ftp-settings.png");
		icons[0] = new ImageIcon(deselectedURL);
		icons[1] = new ImageIcon(deselectedURL);

		URL hooverURL = ClassLoader.getSystemResource("com/evdevel/ui/images/ftp-settings-mouse-over.png");
		icons[2] = new ImageIcon(hooverURL);

		URL selectedURL = ClassLoader.getSystemResource("com/evdevel/ui/images/ftp-settings-selected.png");
		icons[3] = new ImageIcon(selectedURL);

		setStateIconArray(icons);
	}

	@Override
	protected void buildContent() {
		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(4, 4, 4, 4);
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridx = 0;

		// create retry panel
		Component retryPanel = createRetryPanel();
		p.add(retryPanel, gridBagConstraints);

		// create timeout panel
		gridBagConstraints.gridy++;
		Component timeoutPanel = createTimeoutPanel();
		p.add(timeoutPanel, gridBagConstraints);

		// create check button for passive mode
		passiveModeBox = new JCheckBox(LocalizedStrings.getString(bundle, "pref.tab.ftp.passivemode"));
		gridBagConstraints.weightx = 0;
		gridBagConstraints.gridy++;
		p.add(passiveModeBox, gridBagConstraints);

		p.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(bundle, "report.ftp.dest")));
		// Set after every field exists, so Load and Save never touch a null field.
		if (!built) {
			built = true;
		}

		showPanel(p);
	}

	/**
	 * Creates the retry panel
	 */
	private Component createRetryPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(4, 4, 4, 4);
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;

		JLabel retryLabel = new JLabel(LocalizedStrings.getString(bundle, "pref.tab.ftp.retry"));
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.weightx = 1;
		panel.add(retryLabel, gridBagConstraints);
		// Retry and delay take up to 4 digits with 10000 as the second argument; timeout fields
		// take only the width.
		retryField = new NumberTextField(4, 10000);
		gridBagConstraints.gridx = 0;
		gridBagConstraints.weightx = 0;
		panel.add(retryField, gridBagConstraints);

		JLabel delayLabel = new JLabel(LocalizedStrings.getString(bundle, "pref.tab.ftp.delay"));
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy++;
		gridBagConstraints.weightx = 1;
		panel.add(delayLabel, gridBagConstraints);

		delayField = new NumberTextField(4, 10000);
		gridBagConstraints.gridx = 0;
		gridBagConstraints.weightx = 0;
		panel.add(delayField, gridBagConstraints);

		// return retry panel
		return panel;
	}

	/**
	 * Creates the timeout panel
	 */
	private Component createTimeoutPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(4, 4, 4, 4);
		JLabel connectionTimeoutLabel = new JLabel(LocalizedStrings.getString(bundle, "ftp.connection.timeout"));
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.weightx = 1;
		panel.add(connectionTimeoutLabel, gridBagConstraints);
		connectionTimeoutField = new NumberTextField(4);
		gridBagConstraints.gridx = 0;
		gridBagConstraints.weightx = 0;
		panel.add(connectionTimeoutField, gridBagConstraints);
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy++;
		gridBagConstraints.weightx = 1;
		panel.add(new JLabel(LocalizedStrings.getString(bundle, "ftp.read.timeout")), gridBagConstraints);
		gridBagConstraints.gridx = 0;
		gridBagConstraints.weightx = 0;
		readTimeoutField = new NumberTextField(4);
		panel.add(readTimeoutField, gridBagConstraints);

		// return timeout panel
		return panel;
	}

	/**
	 * Loads settings into dialog
	 */
	public void LoadSets() {
		// Fields do not exist before buildContent; calling earlier leaves nothing to fill.
		if (!built) {
			return;
		}

		retryField.setText(Integer.toString(getRetry()));
		delayField.setText(Integer.toString(getDelay()));
		passiveModeBox.setSelected(isPassiveMode());
		connectionTimeoutField.setText(String.valueOf(getConnectionTimeout()));
		readTimeoutField.setText(String.valueOf(getReadTimeout()));
	}

	/** Returns connection timeout. **/
	public static int getConnectionTimeout() {
		// Storage may not be ready, so the default is returned instead of failing.
		if (getStorage() == null) {
			return DEFAULT_CONNECTION_TIMEOUT;
		}

		return getStorage().getInt(KEY_CONNECTION_TIMEOUT, DEFAULT_CONNECTION_TIMEOUT);
	}

	/** Returns read timeout. **/
	public static int getReadTimeout() {
		if (getStorage() == null) {
			return DEFAULT_READ_TIMEOUT;
		}

		return getStorage().getInt(KEY_READ_TIMEOUT, DEFAULT_READ_TIMEOUT);
	}

	/** Returns number of retries when connection fails. **/
	public static int getRetry() {
		if (getStorage() == null) {
			return DEFAULT_RETRY;
		}

		return getStorage().getInt(KEY_RETRY, DEFAULT_RETRY);
	}

	/** Returns delay between 2 consecutive connection tries. **/
	public static int getDelay() {
		if (getStorage() == null) {
			return DEFAULT_DELAY;
		}

		return getStorage().getInt(KEY_DELAY, DEFAULT_DELAY);
	}

	/** Specified if the FTP connection will use passive mode or not. **/
	public static boolean isPassiveMode() {
		if (getStorage() == null) {
			return DEFAULT_PASSIVE_MODE;
		}

		return getStorage().getBoolean(KEY_PASSIVE_MODE, DEFAULT_PASSIVE_MODE);
	}

	/**
	 * Saves the ftp settings to the default storage model
	 */
	public void SaveSets() {
		if (!built) {
			return;
		}

		// Unlike the getters this has no null check on storage.
		ReportSettings settings = getStorage();
		// A field whose text is not a number keeps its stored value; the other settings are saved.
		setInt(settings, KEY_RETRY, retryField);
		setInt(settings, KEY_DELAY, delayField);
		settings.setBoolean(KEY_PASSIVE_MODE, passiveModeBox.isSelected());
		setInt(settings, KEY_CONNECTION_TIMEOUT, connectionTimeoutField);
		setInt(settings, KEY_READ_TIMEOUT, readTimeoutField);
	}

	private static void setInt(ReportSettings settings, String key, JTextField field) {
		try {
			settings.setInt(key, Integer.parseInt(field.getText()));
		} catch (NumberFormatException e) {
		} // NOPMD - keep the stored value on a bad number
	}

	/**
	 * No validation for now
	 */
	public boolean Validate() {
		return true;
	}

	/**
	 * Returns the name of the option
	 */
	public String GetOptionName() {
		return LocalizedStrings.getString(bundle, "report.ftp.dest");
	}

	/**
	 * Returns the context help of this option
	 */
	public LinkList GetContextHelp() {
		// Built once and cached; the link order is the order shown in help.
		if (contextHelp == null) {
			contextHelp = new LinkList();
			contextHelp.addLink(ContextHelpCatalog.getContextHelp("ftp-settings", null));
			contextHelp.addLink(ContextHelpCatalog.getContextHelp("ftp-settings-retry", null));
			contextHelp.addLink(ContextHelpCatalog.getContextHelp("ftp-settings-delay", null));
			contextHelp.addLink(ContextHelpCatalog.getContextHelp("ftp-settings-timeout", null));
			contextHelp.addLink(ContextHelpCatalog.getContextHelp("ftp-settings-readtimeout", null));
		}
		return contextHelp;
	}

	private static ReportSettings getStorage() {
		// Looked up lazily and cached in a static field shared by all instances; a null result is
		// retried next call.
		if (storage == null) {
			storage = AbstractApplication.GetApplicationStorage();
		}
		return storage;
	}

	public String GetHelpID() {
		return "prefftp";
	}
}
