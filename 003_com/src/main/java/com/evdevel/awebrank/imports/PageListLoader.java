/*
 * An abstract loader of a page history list for one URL: the constructor stores the URL, then runs
 * the subclass's loadPages. The constructor discards what loadPages returns, so getPages only sees
 * what a subclass assigns to the pages field.
 */
package com.evdevel.awebrank.imports;

import java.util.ArrayList;

public abstract class PageListLoader {
    public static final String NO_PAGES_MESSAGE = "No pages found.";
    protected ArrayList pages;
    protected String url;

    public PageListLoader(String url) throws Exception {
        this.url = url;
        loadPages();
    }

    public ArrayList getPages() {
        return pages;
    }

    public abstract ArrayList loadPages() throws Exception;


    protected void mergeNoPagesEntry(ArrayList pages) {
        if (pages.size() == 1) {
            return;
        }

        // A list of size 1 has nothing earlier to take a URL from, so it is left alone.
        HistoryRecord2 record = (HistoryRecord2) pages.get(pages.size() - 1);

        if (record == null) {
            return;
        }
        if (record.getUrl().equals(NO_PAGES_MESSAGE)) {
            HistoryRecord2 current = null;
            int numberOfEmptyEntries = 0; // no of earlier entries sharing the date of the last record
            int i;
            // Counts the entries before the last one that share its date, which gives the last
            // record's offset within its date run; i stops on the first entry with another date.
            for (i = pages.size() - 2; i >= 0; i--) {
                current = (HistoryRecord2) pages.get(i);
                if (current.getDate() != record.getDate()) {
                    break;
                }
                numberOfEmptyEntries++;
            }

            if (i <= 0) {
                return;
            }

            // Walks back over the whole earlier date run, so i+1 is that run's first entry.
            for (; i >= 0 && ((HistoryRecord2) pages.get(i)).getDate() == current.getDate(); i--) {
            }

            // Takes the URL at the same offset in the earlier run. For dates [5,5,5,7,7,7(msg)]
            // the count is 2 and i ends at -1, so the URL comes from index 2.
            record.setUrl(((HistoryRecord2) pages.get(i + 1 + numberOfEmptyEntries)).getUrl());
        }
    }
}
