package com.evdevel.awebrank.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * A search hit's text form, as its string constructor reads it.
 */
class SearchHitTest {

    /** A hit written by toString is read back by the string constructor with the same fields. */
    @Test
    void hitReadBackFromItsOwnText() throws Exception {
        SearchHit hit = new SearchHit("Google", "seo tools", "example.com", 3, 2, 10, 1);

        SearchHit copy = new SearchHit(hit.toString());

        assertEquals("Google", copy.getLabel());
        assertEquals("seo tools", copy.getDescription());
        assertEquals("example.com", copy.getCategory());
        assertEquals(3, copy.getPriority());
        assertEquals(2, copy.getWeight());
        assertEquals(10, copy.getLimit());
        assertEquals(1, copy.getHits());
    }

    /**
     * A snapshot line ("name rank hits pages clicks") extended with the engine and the keyword, as
     * QueryDatabase.loadResults reads it.
     */
    @Test
    void snapshotLineWithEngineAndKeyword() throws Exception {
        SearchHit hit = new SearchHit(new SearchStat("example.com", 4, 120, 2, 0).toString()
                + ' ' + "Google" + ' ' + "seo tools");

        assertEquals("example.com", hit.getCategory());
        assertEquals(4, hit.getPriority());
        assertEquals(120, hit.getWeight());
        assertEquals(2, hit.getLimit());
        assertEquals(0, hit.getHits());
        assertEquals("Google", hit.getLabel());
        assertEquals("seo tools", hit.getDescription());
    }
}
