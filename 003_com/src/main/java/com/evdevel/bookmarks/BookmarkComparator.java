/*
 * Orders bookmarks by name with String.compareTo, so the order is case-sensitive and a null name
 * throws.
 */
package com.evdevel.bookmarks;

import java.util.Comparator;

/**
 * Bookmark Comparator
 */
public class BookmarkComparator implements Comparator {

    public int compare(Object a, Object b) {
        Bookmark bkmk1 = (Bookmark) a;
        Bookmark bkmk2 = (Bookmark) b;
        return bkmk1.getName().compareTo(bkmk2.getName());
    }
}
