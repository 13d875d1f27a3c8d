package com.evdevel.awebrank.ui.reports.topsites;

import com.evdevel.awebrank.db.PageRank;
import com.evdevel.resultset.HashtableResultSet;

import java.awt.Color;
import java.io.Serializable;

/**
 * Cell value for one row of the top sites report; the renderer reads position, display string,
 * colour, selection flag and both page ranks from it.
 */
public class CellData implements Serializable {

    public static final long serialVersionUID = 1111111L;
    
    public int mPosition;
    /**
     * Default used only when no constructor sets it; the two-argument constructor stores -2
     * instead.
     */
    public int mPrevPosition = -1;
    public String mURL;
    public Integer mURLID;

    /**
     * Page Rank info for the above URL
     */
    private PageRank mGooglePageRank;

    /**
     * Page Rank info for the above URL
     */
    private PageRank mAlexaPageRank;

    /** @return Returns the mColor, or black if no color was set. */
    public Color GetURLColor() {
        return mColor == null ? Color.BLACK : mColor;
    }

    /**
     * @param color
     *            The mColor to set.
     */
    public void SetURLColor(Color color) {
        this.mColor = color;
    }

    private Color mColor;

    /** @return Returns the mIsSelected. */
    public boolean IsSelected() {
        return mIsSelected;
    }

    /**
     * @param isSelected
     *            The mIsSelected to set.
     */
    public void SetSelected(boolean isSelected) {
        this.mIsSelected = isSelected;
    }

    private boolean mIsSelected;

    /** @return Returns the mDisplayString. */
    public String GetDisplayString() {
        return mDisplayString;
    }

    /**
     * @param displayString
     *            The mDisplayString to set.
     */
    public void SetDisplayString(String displayString) {
        this.mDisplayString = displayString;
    }

    private String mDisplayString;
    private HashtableResultSet mMatchedPages;

    public CellData(int position, String url) {
        // Delegates with -2 as the previous position, which differs from the field default of -1.
        this(position, url, -2);
    }

    public CellData(int position, String url, int prevPosition) {
        this.mPosition = position;
        this.mURL = url;
        this.mPrevPosition = prevPosition;
    }

    public CellData(int position, String url, Integer urlID) {
        this.mPosition = position;
        this.mURL = url;
        this.mURLID = urlID;
    }

    @Override
    public int hashCode() {
        // Every instance shares one hash code, so hash containers stay consistent with equals by
        // URL but put all entries in one bucket.
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CellData)) {
            return false;
        }
        CellData data = (CellData) obj;
        // Equality depends on the URL alone; throws NullPointerException when this instance has a
        // null URL.
        return mURL.equals(data.mURL);
    }

    /** @return Returns the mURL. */
    public String GetURL() {
        return mURL;
    }

    public Integer GetURLID() {
        return mURLID;
    }

    @Override
    public String toString() {
        return mPosition + " " + mURL;
    }

    public void SetMatchedPages(HashtableResultSet iPages) {
        this.mMatchedPages = iPages;
    }

    public HashtableResultSet GetMatchedPages() {
        return mMatchedPages;
    }

    /**
     * @param isGoogleType
     *            true for the Google page rank, false for the Alexa page rank
     * @return Google page rank or Alexa page rank info (depending on what was
     *         requested) for current data field
     */
    public PageRank GetPageRank(boolean isGoogleType) {
        // true selects the Google rank, false the Alexa rank; either may be null until set.
        if (isGoogleType) {
            return mGooglePageRank;
        }

        return mAlexaPageRank;
    }

    /**
     * Sets the Google rank only; Alexa rank has its own setter.
     */
    public void SetPageRank(PageRank pageRank) {
        mGooglePageRank = pageRank;
    }

    public void SetAlexaPageRank(PageRank pageRank) {
        mAlexaPageRank = pageRank;
    }

    /**
     * @return Current page Google rank, or null if none was set
     */
    public PageRank GetGooglePageRank() {
        return mGooglePageRank;
    }

    /**
     * @return Current page Alexa rank, or null if none was set
     */
    public PageRank GetAlexaPageRank() {
        return mAlexaPageRank;
    }

}
