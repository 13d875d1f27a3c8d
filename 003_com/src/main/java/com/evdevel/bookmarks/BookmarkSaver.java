/*
 * Saves the active report's settings as a new named bookmark as soon as it is constructed.
 * createBookmark builds the bookmark from the report's settings table and order, and saveBookmark
 * hands it to the project's store. If the report has no settings table, nothing is saved.
 */
package com.evdevel.bookmarks;

import com.evdevel.project.AbstractProject;
import com.evdevel.ui.AbstractSettingsPanel;

/**
 * Bookmark Saver
 */
public class BookmarkSaver {
	private AbstractProject project;
	private String name;
	private Bookmark bookmark;

	public BookmarkSaver(final AbstractProject project, final String name) {
		this.project = project;
		this.name = name;
		this.bookmark = this.createBookmark();
		this.saveBookmark();
	}

	private Bookmark createBookmark() {
		final AbstractSettingsPanel report = project.getActiveReport();
		if (report.getSettingsTable() != null) return new Bookmark(this.name, report.getSettingsTable(),
				report.getOrder());
		return null;
	}

	private void saveBookmark() {
		if (this.bookmark == null) return;
		this.project.getBookmarks().addBookmark(this.bookmark);
	}
}
