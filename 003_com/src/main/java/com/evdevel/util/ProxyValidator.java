package com.evdevel.util;

import com.evdevel.AbstractApplication;
import com.evdevel.util.ProxySettings.ProxyState;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.httpclient.HttpMethod;

/**
 * Tests proxies by fetching a page through them, and records the result in each proxy's state
 * (CHECKING while the test runs, then VALID or INVALID).
 */
public class ProxyValidator {

	/** The page fetched through a proxy to test it. */
	public static final String TEST_URL = "http://www.example.com/";

	/**
	 * 15 seconds, in milliseconds.
	 */
	private static final int TIMEOUT = 15 * 1000;

	/**
	 * Fetches the test page through the proxy and sets its state.
	 *
	 * @return true when the page came through
	 */
	public static boolean isValid(ProxySettings settings) {
		// CHECKING is set before the connection, so a table repainted meanwhile shows the test as
		// running.
		settings.setState(ProxyState.CHECKING);
		HttpMethod method = null;
		boolean valid = false;
		try {
			method = HttpUtil.connect(new URL(TEST_URL), TIMEOUT, settings, null, null, -1);
			// Only the absence of an exception marks the proxy valid. The response status is not
			// looked at here.
			valid = true;
		} catch (Exception e) {
			AbstractApplication.log(Level.INFO, "Proxy test failed for " + settings, e);
		} finally {
			if (method != null) {
				method.releaseConnection();
			}
		}
		// The state always ends as VALID or INVALID, even after an exception.
		settings.setState(valid ? ProxyState.VALID : ProxyState.INVALID);
		return valid;
	}

	/**
	 * The proxies of the list that pass the test, in their order.
	 */
	public static Vector filterValidProxies(Vector proxies) {
		Vector valid = new Vector();
		if (proxies == null) {
			return valid;
		}
		for (Iterator it = proxies.iterator(); it.hasNext();) {
			ProxySettings settings = (ProxySettings) it.next();
			if (isValid(settings)) {
				valid.add(settings);
			}
		}
		return valid;
	}

	/**
	 * Tests one proxy in the background and tells the user the result.
	 */
	public void checkProxy(final ProxySettings settings) {
		new Thread("ProxyCheck") {
			public void run() {
				final boolean valid = isValid(settings);
				// The dialog is shown on the event dispatch thread, because Swing components are
				// not thread-safe.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						JOptionPane.showMessageDialog(null,
							LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
								valid ? "proxy.test.ok" : "proxy.test.failed"),
							LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.test"),
							valid ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
					}
				});
			}
		}.start();
	}

	/**
	 * Tests every proxy of the categories (ProxySettingsGroup elements) in the background; the
	 * table is repainted as each state changes.
	 */
	public void validateProxiesTree(Vector categories, final JComponent table) {
		final ArrayList proxies = new ArrayList();
		for (Iterator it = categories.iterator(); it.hasNext();) {
			Object category = it.next();
			// Elements that are not ProxySettingsGroup are skipped.
			if (category instanceof ProxySettingsGroup) {
				proxies.addAll(((ProxySettingsGroup) category).getSettings());
			}
		}
		// Every proxy is marked CHECKING up front, so the whole table shows as pending before the
		// first test ends.
		for (Iterator it = proxies.iterator(); it.hasNext();) {
			((ProxySettings) it.next()).setState(ProxyState.CHECKING);
		}
		table.repaint();
		new Thread("ProxiesCheck") {
			public void run() {
				for (Iterator it = proxies.iterator(); it.hasNext();) {
					isValid((ProxySettings) it.next());
					// Swing allows repaint from any thread, so the worker can call it directly.
					table.repaint();
				}
			}
		}.start();
	}
}
