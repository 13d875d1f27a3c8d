/*
 * Loads domain page rows into DomainPage objects and indexes each one twice in a
 * DoubleHashtableResultSet: under its domain id and page id, and under its page id alone, which
 * the reversed getters use. AddNewRow rejects a row when any of its seven cells is null or when
 * either id is not a number. Unreadable rank values do not reject the row and fall back to -1
 * instead. GetDomainPages and GetPageForId read back through the page-id keys.
 */
package com.evdevel.awebrank.db;

import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.util.IntegerUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * DomainPagesResultSet
 * This is the class used to hold the multiple domain pages in the database. 
 */
public class DomainPageResultSet extends DoubleHashtableResultSet {
    public static final long serialVersionUID = 1111111; // serial version id

    // column indices
    private static final int kPageColumnIndex = 1;
    /**
     * Cell layout: page id 0, page text 1, domain id 2, stop-if-found 3, Google rank 4, previous
     * rank 5, previous rank date 6.
     */
    private static final int kPageIDColumnIndex = 0;
    private static final int kDomainIDColumnIndex = 2;
	private static final int kStopIfFoundColumnIndex = 3;
	private static final int kGoogleRankColumnIndex = 4;
	private static final int kPrevGoogleRankColumnIndex = 5;
	private static final int kPrevGoogleRankDateColumnIndex = 6;
    
    /**
     * Construct an empty DomainPageResultSet.
     */
    public DomainPageResultSet() {
        super(new int[] {kDomainIDColumnIndex, kPageIDColumnIndex,
            kPageIDColumnIndex, kPageIDColumnIndex, kPageIDColumnIndex});
    }

    /**
     * Add a new row to the DomainPageResultSet.
     * 
     * @param row   the row data
     */
    protected boolean AddNewRow(String [] row) {
        Integer DomainID = null;
        Integer PageID = null;
		int googleRank, prevGoogleRank, prevGoogleRankDate;
        String pageValue = null;

        // get page string value
        if (row[kPageColumnIndex] == null)
            return false;
        pageValue = row[kPageColumnIndex];

        // valid domain id
        if (row[kDomainIDColumnIndex] == null)
            return false;
        String domainID = row[kDomainIDColumnIndex];

        // A missing or non-numeric domain id rejects the row, since it is one of the keys the page
        // is stored under.
        try {
            DomainID = IntegerUtils.parseInteger(domainID);
        }  
        catch (NumberFormatException ex) {
            DomainID = null;
        }
        
        // valid domain id?
        if (DomainID == null) 
            return false;

        // valid page id
        if (row[kPageIDColumnIndex] == null)
            return false;
        String pageID = row[kPageIDColumnIndex];

        try {
            PageID = IntegerUtils.parseInteger(pageID);
        }  
        catch (NumberFormatException ex) {
            PageID = null;
        }
        
        // valid domain page id?
        if (PageID == null) 
            return false;

        // extract the stop if found data            
        if (row[kStopIfFoundColumnIndex] == null)
            return false;

        // Any text except exactly "0" counts as true, so "1" and " 0" both set stop-if-found.
        boolean sif = !row[kStopIfFoundColumnIndex].equals("0");

        // extract the google pageRank data            
        if (row[kGoogleRankColumnIndex] == null)
            return false;

		// Unlike the ids, a bad rank number does not reject the row: "n/a" becomes -1, and the
		// same holds for the previous rank and its date.
		googleRank = -1;
		try {
            googleRank = Integer.parseInt(row[kGoogleRankColumnIndex], 10);

        }  catch (NumberFormatException ex) {
            googleRank = -1;
        }

		// extract the previous google pageRank data
		if (row[kPrevGoogleRankColumnIndex] == null)
            return false;

        prevGoogleRank = -1;
        try {
            prevGoogleRank = Integer.parseInt(row[kPrevGoogleRankColumnIndex], 10);
        
        } catch (NumberFormatException ex) {
            prevGoogleRank = -1;
        }

		// extract the previous google pageRank date data
        if (row[kPrevGoogleRankDateColumnIndex] == null)
            return false;

        prevGoogleRankDate = -1;
        try {
            prevGoogleRankDate = Integer.parseInt(row[kPrevGoogleRankDateColumnIndex],10);
        
        } catch (NumberFormatException ex) {
            prevGoogleRankDate = -1;
        }

        // DomainPage trims the page text and prefixes a slash, so "about.html" is kept as
        // "/about.html". The row is then stored under domain id and page id, and under page id
        // alone.
        DomainPage domainPage
                = new DomainPage(PageID, pageValue, sif, DomainID,
                                    googleRank, prevGoogleRank, prevGoogleRankDate);

        // add to result set
        PutKeyValue(DomainID, PageID, domainPage, PageID, domainPage, true);
        
        return false;
    }
    
    /**
     * Get all the domain pages as DomainPage objects.
     * 
     * @return array of DomainPage objects or null
     */
    public ArrayList GetDomainPages() {
        Set keySet = GetKeysReversed();
        if (keySet == null) return null;

        Iterator keys = keySet.iterator();
        if (keys == null) return null;
        
        // The list is created only when a first key is seen, so an empty key set returns null
        // rather than an empty list.
        ArrayList domainPagesArray = null;
        DomainPage domainPage;
        
        while (keys.hasNext()) {
            domainPage = GetPageForId((Integer) keys.next());
            
            if (domainPagesArray == null)
                domainPagesArray = new ArrayList();

            domainPagesArray.add(domainPage);
        }
        
        return domainPagesArray;
    }
    
    public ArrayList GetDomainPageIDsForNames(Collection names) {
        
        if (names == null) {
            // A null collection returns every page id held in the reversed keys.
            return new ArrayList(GetKeysReversed());
        } else {
            ArrayList result = new ArrayList();
            Iterator it = names.iterator();
            while (it.hasNext()){
                // Despite the parameter name, each element must be a DomainPage. Its stored id is
                // taken as is, so a page built without an id adds -1.
                DomainPage currentDomainPage = (DomainPage)it.next();
                result.add(IntegerUtils.toInteger(currentDomainPage.GetId()));
            }
            return result;
        }
    }
    
    public DomainPage GetPageForId(Integer id) {
        // Looks up by page id alone, through the reversed key the row was stored under.
        return (DomainPage)GetValueReversed(id);
    }
    
    public DomainPage GetPageForId(int id) {
        return (DomainPage)GetValueReversed(IntegerUtils.toInteger(id));
    }
}
