package com.evdevel.util;

import com.evdevel.AbstractApplication;
import com.evdevel.util.seo.SeoMozClient;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.logging.Level;

import javax.swing.JOptionPane;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.util.DateUtil;
import org.landeto.ILandeTo;
import org.landeto.LandeToFactory;
import org.landeto.LandeToVersion;

/**
 * Gives access to the page rank plug-in (pr.jar in the program folder, whose org.landeto factory
 * hands out the Google and Alexa rank sources) and checks the Moz API access set in the
 * preferences.
 */
public class PageRankChecker {

	public static final String PLUGIN_JAR = "pr.jar";

	public static final String PLUGIN_URL = "http://www.plugin.example/download/pr.jar";

	public static final String GOOGLE_RANK = "google";

	public static final String ALEXA_RANK = "alexa";

	/** The page whose metrics are asked for to test the Moz access. */
	private static final String MOZ_TEST_URL = "www.example.com";

	/**
	 * 30 seconds, in milliseconds.
	 */
	private static final int TIMEOUT = 30 * 1000;

	/**
	 * State of the plug-in check started by checkPluginVersionAsync: 0 while it runs, 1 when the
	 * server holds a newer plug-in than the installed one, 2 when not (or it could not be told).
	 */
	public static volatile int updateState = 0;

	/**
	 * factory and pluginLoader are read and written under the class lock. getFactory is
	 * synchronized, and downloadPlugin locks PageRankChecker.class.
	 */
	private static LandeToFactory factory;

	private static ClassLoader pluginLoader;

	private static File getPluginFile() {
		return new File(AbstractApplication.getJarDirectory(), PLUGIN_JAR);
	}

	/** Loads the plug-in once; null when it is not installed or can't be loaded. */
	private static synchronized LandeToFactory getFactory() {
		// Only a loaded factory is kept. After a failed load, each call tries the jar again.
		if (factory != null) {
			return factory;
		}
		File jar = getPluginFile();
		if (!jar.exists()) {
			return null;
		}
		try {
			// The plug-in loader delegates to this class's loader, so the org.landeto types are
			// shared with the application and the cast to LandeToFactory holds.
			pluginLoader = new URLClassLoader(new URL[] { FileUtils.toUrl(jar) }, PageRankChecker.class.getClassLoader());
			factory = (LandeToFactory) pluginLoader.loadClass(LandeToFactory.factoryClassName).newInstance();
		} catch (Exception e) {
			AbstractApplication.log(Level.INFO, "Cannot load the page rank plugin " + jar, e);
			pluginLoader = null;
			factory = null;
		}
		return factory;
	}

	/** True when the page rank plug-in is installed and loads. */
	public static boolean isAvailable() {
		return getFactory() != null;
	}

	public static ILandeTo getGooglePageRank() {
		LandeToFactory f = getFactory();
		return f == null ? null : f.getImpl(GOOGLE_RANK);
	}

	public static ILandeTo getAlexaPageRank() {
		LandeToFactory f = getFactory();
		return f == null ? null : f.getImpl(ALEXA_RANK);
	}

	/** The version of the installed plug-in, null when none is installed. */
	public static String getPluginVersion() {
		// Calling getFactory first sets pluginLoader, and the version class is loaded from that
		// same loader.
		if (getFactory() == null) {
			return null;
		}
		try {
			LandeToVersion version = (LandeToVersion) pluginLoader.loadClass(LandeToVersion.versionImplClassName).newInstance();
			return Integer.toString(version.getVersion());
		} catch (Exception e) {
			AbstractApplication.log(Level.INFO, "Cannot read the page rank plugin version", e);
			return null;
		}
	}

	/**
	 * Downloads the plug-in into the folder and loads it afresh.
	 *
	 * @return true when the plug-in was stored
	 */
	public static boolean downloadPlugin(String folder, ProxySettings proxy) {
		File target = new File(folder, PLUGIN_JAR);
		// The download goes to a temp file first, so a broken transfer never replaces the
		// installed jar.
		File temp = new File(folder, PLUGIN_JAR + ".temp");
		InputStream in = null;
		OutputStream out = null;
		try {
			in = HttpUtil.openStream(new URL(PLUGIN_URL), TIMEOUT, proxy);
			out = new FileOutputStream(temp);
			byte[] buffer = new byte[HttpUtil.bufferSize];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			// The stream is closed before the rename, because some platforms refuse to rename an
			// open file. Setting out to null keeps finally from closing it again.
			out.close();
			out = null;
			// No getFactory can run while this block holds the lock. Closing the old loader
			// releases its hold on the jar so the jar can be deleted, and clearing factory makes
			// the next call load the new jar.
			synchronized (PageRankChecker.class) {
				factory = null;
				if (pluginLoader instanceof URLClassLoader) {
					((URLClassLoader) pluginLoader).close();
				}
				pluginLoader = null;
				// When the old jar cannot be deleted it stays in place and false is returned. The
				// temp file is removed in finally.
				if (target.exists() && !target.delete()) {
					return false;
				}
				return temp.renameTo(target);
			}
		} catch (Exception e) {
			AbstractApplication.log(Level.INFO, "Cannot download the page rank plugin", e);
			return false;
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception e) {
			}
			try {
				if (out != null) out.close();
			} catch (Exception e) {
			}
			// This runs on every path. After a successful rename the temp file no longer exists,
			// so the delete does nothing.
			temp.delete();
		}
	}

	/**
	 * Finds out in the background whether the server holds a plug-in newer than the installed one
	 * (when one is installed) and sets updateState.
	 */
	public static void checkPluginVersionAsync(final ProxySettings proxy) {
		// The state is reset before the thread starts, so readers never see the previous result.
		// updateState is volatile, so other threads see the worker's write.
		updateState = 0;
		new Thread("PageRankPluginCheck") {
			public void run() {
				updateState = isPluginOutdated(proxy) ? 1 : 2;
			}
		}.start();
	}

	private static boolean isPluginOutdated(ProxySettings proxy) {
		File jar = getPluginFile();
		// With no plug-in installed there is nothing to update, and the state becomes 2.
		if (!jar.exists()) {
			return false;
		}
		HttpMethod method = null;
		try {
			method = HttpUtil.connect(new URL(PLUGIN_URL), TIMEOUT, proxy, null, null, -1);
			Header modified = method.getResponseHeader("Last-Modified");
			// Without Last-Modified the age can't be told, and the plug-in counts as current.
			if (modified == null) {
				return false;
			}
			// The server date is compared with the jar's modification time, both in milliseconds.
			// A freshly downloaded jar carries its local write time, so it counts as current until
			// the server copy changes.
			return DateUtil.parseDate(modified.getValue()).getTime() > jar.lastModified();
		} catch (Exception e) {
			AbstractApplication.log(Level.INFO, "Cannot check the page rank plugin version", e);
			return false;
		} finally {
			if (method != null) {
				// The connection is released on every path, including failures.
				method.releaseConnection();
			}
		}
	}

	/** True when a Moz access id and secret key are set. */
	public static boolean checkMozRankAccess() {
		return AbstractApplication.GetMozRankAccessID().length() > 0
			&& AbstractApplication.GetMozRankSecretKey().length() > 0;
	}

	/**
	 * Tries the Moz access of the preferences; a failure is reported to the user.
	 *
	 * @param showSuccess also report when the access works
	 */
	public static boolean validateMozRank(Component parent, boolean showSuccess) {
		return validateMozRank(parent, showSuccess, true);
	}

	/**
	 * Tries the Moz access of the preferences.
	 *
	 * @param showSuccess report when the access works
	 * @param showFailure report when it does not
	 */
	public static boolean validateMozRank(Component parent, boolean showSuccess, boolean showFailure) {
		boolean valid = isMozAccessValid(AbstractApplication.GetMozRankAccessID(), AbstractApplication.GetMozRankSecretKey());
		report(parent, valid, showSuccess, showFailure);
		return valid;
	}

	/** Tries the given Moz access id and key and tells the user the result. */
	public static boolean validateMozRank(String accessId, String secretKey, Component parent) {
		boolean valid = isMozAccessValid(accessId, secretKey);
		report(parent, valid, true, true);
		return valid;
	}

	private static boolean isMozAccessValid(String accessId, String secretKey) {
		// An empty id or key skips the network call and counts as invalid.
		if (accessId == null || accessId.length() == 0 || secretKey == null || secretKey.length() == 0) {
			return false;
		}
		SeoMozClient client = new SeoMozClient(accessId, secretKey, AbstractApplication.getLogBridge());
		// The access counts as valid only when metrics come back for the test page. A null result
		// counts as failure.
		return client.getUrlMetrics(MOZ_TEST_URL, AbstractApplication.GetDefaultProxySettings()) != null;
	}

	private static void report(Component parent, boolean valid, boolean showSuccess, boolean showFailure) {
		// Without a UI nothing is shown, but the caller still gets the result.
		if (!AbstractApplication.ShowUI()) {
			return;
		}
		if (valid && showSuccess) {
			JOptionPane.showMessageDialog(parent,
				LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "seomoz.access.valid"));
		} else if (!valid && showFailure) {
			JOptionPane.showMessageDialog(parent,
				LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "seomoz.access.invalid"),
				LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"),
				JOptionPane.WARNING_MESSAGE);
		}
	}
}
