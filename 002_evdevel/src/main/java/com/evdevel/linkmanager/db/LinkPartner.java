package com.evdevel.linkmanager.db;

/**
 * A site that links to one of the project's target domains: a linking page an update found and
 * read (a verified referrer), with the title and description read on it and the link category it is filed under.
 */
public class LinkPartner {

	private final String url;

	private final String title;

	private final String description;

	private final String category;

	/**
	 * Values are kept exactly as given and nothing is checked, so a null title, description or
	 * category passes through as null.
	 */
	public LinkPartner(String url, String title, String description, String category) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.category = category;
	}

	public String getUrl() {
		return url;
	}

	/** The page's title, or null when it had none. */
	public String getTitle() {
		return title;
	}

	/** The page's description (its description meta tag), or null when it had none. */
	public String getDescription() {
		return description;
	}

	/** The link category's name, or null when the partner is filed under none. */
	public String getCategory() {
		return category;
	}
}
