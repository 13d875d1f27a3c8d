/*
 * Keeps the project's bookmarks in memory and mirrors them in the project database. The
 * constructor loads them in two passes: first the rows of ids, names and positions, then each
 * bookmark's key/value items, selected by its id. addBookmark writes a bookmark and its items in
 * one update and then adds it to the in-memory list. removeBookmarks deletes the rows of the
 * bookmarks flagged as deleted and replaces the list with the unflagged rest.
 */
package com.evdevel.bookmarks;

import com.evdevel.ConfigurationException;
import com.evdevel.db.SqlQueries;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.project.ProjectUpdater;
import com.evdevel.resultset.ResultSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/**
 * Class which stores and persist bookmarks
 */
public class BookmarkStore {

    /**
     * Bookmarks
     */
    private Vector bookmarks;
    /**
     * Associated project
     */
    private AbstractProject project;

    public Vector getBookmarks() {
        return bookmarks;
    }

    public BookmarkStore(AbstractProject project) {
        this.project = project;
        load();
    }

    /**
     * Load Bookmarks
     */
    private void load() {
        bookmarks = new Vector();
        loadBookmarks();
        Iterator it = bookmarks.iterator();
        while (it.hasNext()) {
            Bookmark next = (Bookmark) it.next();
            loadItems(next);
        }
    }

    /**
     * Load bookmark names and position
     */
    private void loadBookmarks() {
        final ResultSet rs = new ResultSet();
        ProjectDataAccess r = new ProjectDataAccess() {

            @Override
            public String getTitle() {
                return "Bookmarks Reader";
            }

            @Override
            public void execute() throws SQLite.Exception, ConfigurationException {
                queryInto(SqlQueries.selectBookmarks(), rs);
            }
        };
        project.readDatabases(r);
        Iterator it = rs.GetRows().iterator();
        while (it.hasNext()) {
            String row[] = (String[]) it.next();
            // Each row is read as id, name and position, and the properties start empty until
            // loadItems fills them. A non-numeric id or position makes parseInt throw.
            Bookmark bookmark = new Bookmark(Integer.parseInt(row[0]), row[1], null, Integer.parseInt(row[2]));
            bookmarks.add(bookmark);
        }
    }

    /**
     * Load bookmark items
     */
    private void loadItems(final Bookmark bookmark) {
        final ResultSet rs = new ResultSet();
        final int bookmarkId = bookmark.getId();
        ProjectDataAccess r = new ProjectDataAccess() {

            @Override
            public String getTitle() {
                return "Bookmarks Items Reader";
            }

            @Override
            public void execute() throws SQLite.Exception, ConfigurationException {
                queryInto(SqlQueries.selectBookmarkItems(bookmarkId), rs);
            }
        };
        project.readDatabases(r);
        Iterator it = rs.GetRows().iterator();
        while (it.hasNext()) {
            String row[] = (String[]) it.next();
            // Each item row is a key then a value, and a repeated key overwrites the earlier value
            // in the table.
            bookmark.putProperty(row[0], row[1]);
        }
    }

    /**
     * Adds a new bookmark
     */
    public void addBookmark(final Bookmark bookmark) {
        ProjectUpdater u = new ProjectUpdater() {

            @Override
            public void performUpdate() throws SQLite.Exception, ConfigurationException {
                prepare(SqlQueries.insertBookmark(bookmark.getName(), bookmark.getPosition()));

                // The id must be set before the items are inserted, because each item row refers
                // to its bookmark by that id.
                bookmark.setId(getSecondaryLastInsertId());
                Iterator it = bookmark.properties.keySet().iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    String value = (String) bookmark.properties.get(key);
                    prepare(SqlQueries.insertBookmarkItem(bookmark.id, key, value));
                }
            }
        };
        project.updateDatabase(u);
        // The in-memory list grows only after updateDatabase has returned.
        bookmarks.add(bookmark);
    }

    /**
     * Remove list of bookmarks
     */
    public void removeBookmarks(final Vector bkm) {
        ProjectUpdater u = new ProjectUpdater() {

            @Override
            public void performUpdate() throws SQLite.Exception, ConfigurationException {

                Iterator it = bkm.iterator();

                while (it.hasNext()) {
                    Bookmark bookmark = (Bookmark) it.next();
                    if (bookmark.isDeleted()) {
                        // Both the bookmark row and its item rows are deleted by id, and bookmarks
                        // that are not flagged stay in the database.
                        prepare(SqlQueries.deleteBookmark(bookmark.getId()));
                        prepare(SqlQueries.deleteBookmarkItems(bookmark.getId()));
                    }
                }
            }
        };
        project.updateDatabase(u);

        // The given list replaces the whole in-memory list, so a bookmark missing from bkm drops
        // out of memory without being deleted from the database.
        bookmarks.clear();
        Iterator it = bkm.iterator();
        while (it.hasNext()) {
            Bookmark b = (Bookmark) it.next();
            if (!b.isDeleted()) {
                bookmarks.add(b);
            }
        }
    }

    /**
     * Get list of names
     */
    public ArrayList getBookmarkNames() {
        // Names come in list order, one per bookmark, duplicates included.
        ArrayList names = new ArrayList();
        Iterator it = bookmarks.iterator();
        while (it.hasNext()) {
            Bookmark bookmark = (Bookmark) it.next();
            names.add(bookmark.getName());
        }
        return names;
    }
}
