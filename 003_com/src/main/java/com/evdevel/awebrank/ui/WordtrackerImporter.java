/*
 * Imports keyword suggestions that the query editor supplies for the typed search text into a
 * sortable two-column table. It restores column widths and sort settings from application storage
 * when it populates the table, and saves the widths and sort order back after an import.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.AwebrankApplication;
import com.evdevel.util.LocalizedStrings;

import java.util.Collections;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class WordtrackerImporter extends QuerySuggestImporter
{
    public static final String columnWidthPrefix = "wordtraker.kwg";
    public static final String comparatorKey = "wordtraker.comparator";
    public static final String orderKey = "wordtraker.order";
    public static final int[] defaultColumnWidths = {150, 50};

    public WordtrackerImporter(JDialog parent, EditQueries queryEditor)
    {
	super(parent, queryEditor, LocalizedStrings.getString(resourceBundle,
		"keyimport.fromwordtracker"));

	columnNames = new String[]{
		LocalizedStrings.getString(resourceBundle, "wordtrackerimport.suggest"),
		LocalizedStrings.getString(resourceBundle, "keyimport.popularity")};
    }

    /**
     * Adds only suggestions whose value is not yet in uniqueKeys, so repeated searches never
     * duplicate rows. It then re-sorts the whole list and signals the table that all data changed.
     */
    @Override
    public void onAddTyped()
    {
	for (EditQueries.Suggestion suggestion : (Vector<EditQueries.Suggestion>) queryEditor
		.getWordtrackerSuggestions(searchField.getText()))
	{
	    if (uniqueKeys.contains(suggestion.getValue()) == false)
	    {
		suggestions.add(new QueryEntry(suggestion));
		uniqueKeys.add(suggestion.getValue());
	    }
	}

	Collections.sort(suggestions, sorter);
	tableModel.fireTableDataChanged();
    }

    @Override
    protected void populate()
    {
	// The defaults are 150 and 50 pixels, sort column 1 and descending order. Each is overridden
	// by a stored value when one exists.
	int[] widths = new int[]{150, 50};
	int defaultSortKey = 1;
	boolean defaultOrder = false;

	AwebrankApplication storage = Application.GetStorage();

	for (int i = 0; i < table.getColumnCount(); i++)
	{
	    // The storage key is the prefix plus the column index, so column 0 reads
	    // "wordtraker.kwg0".
	    widths[i] = storage.getInt(columnWidthPrefix + i, widths[i]);
	}

	int sortKey = storage.getInt(comparatorKey, defaultSortKey);
	boolean ascending = storage.getBoolean(orderKey, defaultOrder);

	TableColumnModel cm = table.getColumnModel();

	for (int i = 0; i < table.getColumnCount(); i++)
	{
	    TableColumn col = cm.getColumn(i);
	    col.setPreferredWidth(widths[i]);
	}

	sorter.setSortColumn(sortKey);
	sorter.setAscending(ascending);
    }

    @Override
    protected void onImported()
    {
	AwebrankApplication storage = Application.GetStorage();

	// Saves the current on-screen widths under the same per-column keys that populate reads.
	for (int i = 0; i < table.getColumnCount(); i++)
	{
	    TableColumn col = table.getColumnModel().getColumn(i);
	    int width = col.getWidth();
	    storage.setInt(columnWidthPrefix + i, width);
	}

	storage.setBoolean(orderKey, sorter.isAscending());
    }
}
