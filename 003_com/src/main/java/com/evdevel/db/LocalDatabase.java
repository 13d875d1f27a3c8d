package com.evdevel.db;

import com.evdevel.ConfigurationException;

/**
 * An earlier month's database file of a project, opened on demand and kept in the
 * ExpiringCache: the group is the project's database name, the key the file name.
 * Each use touches it, so the cache closes it only after a time without use.
 * Local month files are not used while the data folder is on a server.
 */
public class LocalDatabase extends MonthlyDatabase {

	/**
	 * This flag is static, so one switch covers the local month files of every project.
	 */
	private static boolean enabled = true;

	private long lastAccessTime = System.currentTimeMillis();

	public LocalDatabase(String databaseName, String fileName) {
		super(databaseName, fileName);
	}

	/**
	 * Turns the use of local month files on or off; turning it off closes the cached ones.
	 */
	public static void setEnabled(boolean on) {
		enabled = on;
		if (!on) {
			// This closes every cached file, not only the calling project's.
			ExpiringCache.shutdown();
		}
	}

	public static void enable() {
		setEnabled(true);
	}

	public synchronized void connect(boolean create) throws ConfigurationException {
		// The connect is refused before the file is opened, so disabled mode never opens a month
		// file.
		if (!enabled) {
			throw new ConfigurationException("Local databases are not available when the data folder is remote: "
					+ getFilePath(), ConfigurationException.kCannotRunInLocalMode);
		}
		super.connect(create);
		// touch runs only after a successful connect, restarting the idle time the cache measures.
		touch();
	}

	public String getGroupId() {
		return getDatabaseName();
	}

	public String getKey() {
		return getFileName();
	}

	public long getLastAccessTime() {
		return lastAccessTime;
	}

	public void touch() {
		lastAccessTime = System.currentTimeMillis();
	}

}
