package com.evdevel.linkmanager.db;

import com.evdevel.util.KeyedItem;

/**
 * A URL of a target domain that the project counts links to (the domain's root has the empty
 * path). Its id is the target id the link counts are stored under.
 */
public class TargetUrl implements KeyedItem {

	private final Integer id;

	private final TargetDomain domain;

	private final String path;

	private final boolean enabled;

	public TargetUrl(Integer id, TargetDomain domain, String path, boolean enabled) {
		this.id = id;
		this.domain = domain;
		// A null path is stored as "", so path comparisons never meet null and the key never shows
		// "null".
		this.path = path == null ? "" : path;
		this.enabled = enabled;
	}

	public Integer getId() {
		return id;
	}

	public TargetDomain getDomain() {
		return domain;
	}

	public String getPath() {
		return path;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * The URL as the views show it: domain/path.
	 */
	public Object getKey() {
		// The root URL has an empty path, so its key ends in the slash.
		return domain + "/" + path;
	}

	public String toString() {
		return (String) getKey();
	}
}
