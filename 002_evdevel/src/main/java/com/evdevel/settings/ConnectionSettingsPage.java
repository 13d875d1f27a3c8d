package com.evdevel.settings;

import com.evdevel.AbstractApplication;
import com.evdevel.ReportSettings;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.ui.util.NumberTextField;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.prefs.BasePrefsOption;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The connection page of the link manager's preferences: how the link checks of an update reach
 * the search engines and the linking pages (time-outs, retries, checks run at once, the browser
 * name sent, robots.txt). The settings are the program's; after OK the main window hands what
 * changed to the open project (Project.applyPreferences), which takes them for its next update.
 */
public class ConnectionSettingsPage extends BasePrefsOption {

	/**
	 * The link manager's own keys for its time-outs and workers (Application.GetConnectionTimeout,
	 * GetReadTimeout, GetMaxWorkersPerDomain).
	 */
	public static final String CONNECTION_TIMEOUT_KEY = "Application.Connection.Timeout";
	public static final String READ_TIMEOUT_KEY = "Application.Read.Timeout";
	public static final String RETRIES_KEY = "ConnectionSettings.Retries";
	public static final String THREADS_KEY = "Application.MaxWorkersPerDomain";
	public static final String USER_AGENT_KEY = "ConnectionSettings.UserAgent";
	public static final String ROBOTS_KEY = "ConnectionSettings.Robots";

	/**
	 * The stored values are in milliseconds: 60000 is 60 s and 30000 is 30 s. The page shows them
	 * in seconds.
	 */
	public static final int DEFAULT_CONNECTION_TIMEOUT = 60000;
	public static final int DEFAULT_READ_TIMEOUT = 30000;
	public static final int DEFAULT_RETRIES = 1;
	public static final int DEFAULT_THREADS = 1;
	public static final int MAX_THREADS = 10;
	public static final boolean DEFAULT_ROBOTS = true;

	private NumberTextField connectionTimeoutField;
	private NumberTextField readTimeoutField;
	private NumberTextField retriesField;
	private NumberTextField threadsField;
	private JTextField userAgentField;
	private JCheckBox robotsBox;

	private boolean timeoutChanged;
	private boolean retriesChanged;
	private boolean threadsChanged;
	private boolean userAgentChanged;
	private boolean robotsChanged;

	/**
	 * @param project the open project; it takes the changed settings through
	 *            Project.applyPreferences, the page itself keeps none of its own
	 */
	public ConnectionSettingsPage(Project project) {
		// built on first display; LoadSets and SaveSets do nothing before then
		built = false;

		ImageIcon[] icons = new ImageIcon[4];
		URL normal = ClassLoader.getSystemResource("com/evdevel/ui/images/proxy.png");
		// The first two states share the normal image.
		icons[0] = new ImageIcon(normal);
		icons[1] = new ImageIcon(normal);
		icons[2] = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/proxy-mous-over.png"));
		icons[3] = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/proxy-selected.png"));
		setStateIconArray(icons);
	}

	private static ReportSettings getStorage() {
		return AbstractApplication.GetApplicationStorage();
	}

	/** Milliseconds to wait for a connection. */
	public static int getConnectionTimeout() {
		// Without application storage, each getter falls back to its default.
		return getStorage() == null ? DEFAULT_CONNECTION_TIMEOUT : getStorage().getInt(CONNECTION_TIMEOUT_KEY,
				DEFAULT_CONNECTION_TIMEOUT);
	}

	/** Milliseconds to wait for an answer on an open connection. */
	public static int getReadTimeout() {
		return getStorage() == null ? DEFAULT_READ_TIMEOUT : getStorage().getInt(READ_TIMEOUT_KEY, DEFAULT_READ_TIMEOUT);
	}

	/** Times a failed page request is tried again. */
	public static int getRetries() {
		return getStorage() == null ? DEFAULT_RETRIES : getStorage().getInt(RETRIES_KEY, DEFAULT_RETRIES);
	}

	/** How many requests an update sends to one site at once. */
	public static int getThreads() {
		return getStorage() == null ? DEFAULT_THREADS : getStorage().getInt(THREADS_KEY, DEFAULT_THREADS);
	}

	/** The browser name sent with each request; null for the connection's own. */
	public static String getUserAgent() {
		String agent = getStorage() == null ? "" : getStorage().getString(USER_AGENT_KEY, "");
		// A stored value that is blank after trimming counts as none. SaveSets relies on this when
		// comparing with the field.
		return agent == null || agent.trim().length() == 0 ? null : agent.trim();
	}

	/** Whether pages that a site's robots.txt closes to robots are left unchecked. */
	public static boolean isRobotsRespected() {
		return getStorage() == null ? DEFAULT_ROBOTS : getStorage().getBoolean(ROBOTS_KEY, DEFAULT_ROBOTS);
	}

	@Override
	protected void buildContent() {
		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
		gc.insets = new Insets(4, 4, 4, 4);
		gc.anchor = GridBagConstraints.WEST;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.gridy = 0;

		connectionTimeoutField = new NumberTextField(5, 9999, true, true);
		addRow(p, gc, connectionTimeoutField, "connection.timeout.seconds");
		readTimeoutField = new NumberTextField(5, 9999, true, true);
		addRow(p, gc, readTimeoutField, "read.timeout.seconds");
		retriesField = new NumberTextField(5, 100, true, false);
		addRow(p, gc, retriesField, "connection.retries");
		threadsField = new NumberTextField(5, MAX_THREADS, true, true);
		addRow(p, gc, threadsField, "connection.workers.per.domain");

		gc.gridx = 0;
		gc.weightx = 0;
		p.add(new JLabel(LocalizedStrings.getString(bundle, "connection.user.agent")), gc);
		gc.gridx = 1;
		gc.weightx = 1;
		userAgentField = new JTextField(30);
		p.add(userAgentField, gc);
		gc.gridy++;

		gc.gridx = 0;
		// The robots box spans both columns.
		gc.gridwidth = 2;
		robotsBox = new JCheckBox(LocalizedStrings.getString(bundle, "connection.robots"));
		p.add(robotsBox, gc);

		p.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(bundle, "pref.tab.connection")));
		// Set only after every field exists, because LoadSets, Validate and SaveSets touch the
		// fields only when built is true.
		built = true;
		showPanel(p);
	}

	private void addRow(JPanel p, GridBagConstraints gc, JTextField field, String labelKey) {
		gc.gridx = 0;
		gc.weightx = 0;
		p.add(new JLabel(LocalizedStrings.getString(bundle, labelKey)), gc);
		gc.gridx = 1;
		gc.weightx = 1;
		// With fill NONE the number field keeps its own width. Fill is restored afterwards for the
		// user agent row that follows the last addRow.
		gc.fill = GridBagConstraints.NONE;
		p.add(field, gc);
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.gridy++;
	}

	public void LoadSets() {
		if (!built) {
			return;
		}
		// the program keeps the time-outs in milliseconds; the page shows seconds
		connectionTimeoutField.setText(String.valueOf(getConnectionTimeout() / 1000));
		// Integer division drops the rest. For example, a stored 30500 ms shows as 30, and a later
		// OK stores 30000 and sets timeoutChanged.
		readTimeoutField.setText(String.valueOf(getReadTimeout() / 1000));
		retriesField.setText(String.valueOf(getRetries()));
		threadsField.setText(String.valueOf(getThreads()));
		String agent = getUserAgent();
		userAgentField.setText(agent == null ? "" : agent);
		robotsBox.setSelected(isRobotsRespected());
	}

	public boolean Validate() {
		if (!built) {
			return true;
		}
		JTextField[] fields = { connectionTimeoutField, readTimeoutField, retriesField, threadsField };
		for (int i = 0; i < fields.length; i++) {
			// Retries may be 0 (no second try). The time-outs and workers need at least 1. Text
			// that does not parse counts as -1 and so always fails.
			int min = fields[i] == retriesField ? 0 : 1;
			if (parse(fields[i]) < min) {
				JOptionPane.showMessageDialog(getContent(), LocalizedStrings.getString(bundle, "connection.invalid.number"),
						LocalizedStrings.getString(bundle, "warning"), JOptionPane.WARNING_MESSAGE);
				fields[i].requestFocus();
				return false;
			}
		}
		return true;
	}

	private static int parse(JTextField field) {
		String text = field.getText();
		try {
			return text == null ? -1 : Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Runs after Validate has passed, so each field parses to at least its minimum.
	 */
	public void SaveSets() {
		// the flags tell what this OK changed; a page never shown changes nothing
		timeoutChanged = retriesChanged = threadsChanged = userAgentChanged = robotsChanged = false;
		if (!built) {
			return;
		}
		// Seconds back to milliseconds. For example, 9999 s becomes 9,999,000 ms, which fits an
		// int.
		int connectionTimeout = parse(connectionTimeoutField) * 1000;
		int readTimeout = parse(readTimeoutField) * 1000;
		// Each change flag is worked out before its value is written, because the getters read the
		// stored value. Writing first would make every flag false.
		timeoutChanged = connectionTimeout != getConnectionTimeout()
				|| readTimeout != getReadTimeout();
		getStorage().setInt(CONNECTION_TIMEOUT_KEY, connectionTimeout);
		getStorage().setInt(READ_TIMEOUT_KEY, readTimeout);

		int retries = parse(retriesField);
		retriesChanged = retries != getRetries();
		getStorage().setInt(RETRIES_KEY, retries);

		int threads = parse(threadsField);
		threadsChanged = threads != getThreads();
		getStorage().setInt(THREADS_KEY, threads);

		String agent = userAgentField.getText().trim();
		String oldAgent = getUserAgent();
		// getUserAgent gives null for none, so it is compared here as "", and an unchanged blank
		// field is not counted as a change. The trimmed text is what is stored.
		userAgentChanged = !agent.equals(oldAgent == null ? "" : oldAgent);
		getStorage().setString(USER_AGENT_KEY, agent);

		robotsChanged = robotsBox.isSelected() != isRobotsRespected();
		getStorage().setBoolean(ROBOTS_KEY, robotsBox.isSelected());
	}

	public boolean isTimeoutChanged() {
		return timeoutChanged;
	}

	public boolean isRetriesChanged() {
		return retriesChanged;
	}

	public boolean isThreadsChanged() {
		return threadsChanged;
	}

	public boolean isUserAgentChanged() {
		return userAgentChanged;
	}

	public boolean isRobotsChanged() {
		return robotsChanged;
	}

	public String GetOptionName() {
		return LocalizedStrings.getString(bundle, "pref.tab.connection");
	}

	public LinkList GetContextHelp() {
		return new LinkList();
	}

	public String GetHelpID() {
		return "prefconnection";
	}
}
