/*
 * Mutable ResultSet implementation that collects SearchResult entries in insertion order and holds
 * three counters. The counters are stored as int although the interface uses BigInteger, so
 * setters narrow with intValue() and getters widen back.
 */
package com.evdevel.util.search.model;

import com.yahoo.search.web.v1.ResultSet;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class SearchResults implements ResultSet {
    private ArrayList results = new ArrayList();

    private int totalResultsAvailable;
    private int totalResultsReturned;
    private int firstResultPosition;

    /**
     * Built through the decimal string of the stored int, so it never exceeds int range.
     */
    public BigInteger getTotalResultsAvailable() {
        return new BigInteger(Long.toString(totalResultsAvailable));
    }

    public void setTotalResultsAvailable(BigInteger totalResultsAvailable) {
        // Values outside int range keep only their low 32 bits; for example, 2^32 + 5 is stored as
        // 5. A null argument throws NullPointerException.
        this.totalResultsAvailable = totalResultsAvailable.intValue();
    }

    public BigInteger getTotalResultsReturned() {
        return new BigInteger(Long.toString(totalResultsReturned));
    }

    public void setTotalResultsReturned(BigInteger totalResultsReturned) {
        this.totalResultsReturned = totalResultsReturned.intValue();
    }

    public BigInteger getFirstResultPosition() {
        return new BigInteger(Long.toString(firstResultPosition));
    }

    public void setFirstResultPosition(BigInteger firstResultPosition) {
        this.firstResultPosition = firstResultPosition.intValue();
    }

    public void addResult(SearchResult result) {
        results.add(result);
    }

    /**
     * Returns the live internal list, so changes made by callers show up in later calls.
     */
    public List getResult() {
        return results;
    }

}
