/*
 * Carries one best-ranking record: the position, the day it was reached, the page URL and an
 * optional URL id. It can also be built from a space-separated text line.
 */
package com.evdevel.awebrank.db;

import com.evdevel.util.DelimitedTokenizer;
import com.evdevel.util.TextEscaper;

import java.io.Serializable;

public class BestPositionData implements Serializable {
    private int mBestPosition;

    private int mDay;

    private String mURL;

    private int mURLID;

    /**
     * The default version UID for this class.
     */
    public static final long serialVersionUID = 1111111L;

    public BestPositionData(String aURL, int aPosition, int aDay, int aURLID) {
        mURL = aURL;
        mBestPosition = aPosition;
        mDay = aDay;
        mURLID = aURLID;
    }

    public BestPositionData(String aURL, int aPosition, int aDay) {
        this(aURL, aPosition, aDay, -1);
    }

    /**
     * Expects "day position url" with the URL escaped. The URL id is left at the int default 0,
     * not the -1 the other constructors use, and a non-numeric day or position throws
     * NumberFormatException.
     */
    public BestPositionData(String aLine) throws Exception {
        DelimitedTokenizer st = new DelimitedTokenizer(aLine, " ");
        mDay = Integer.parseInt(st.nextToken());
        mBestPosition = Integer.parseInt(st.nextToken());
        mURL = TextEscaper.unescape(st.getRemainingText());
    }

    @Override
    public String toString() {
        // Writes the URL, the position and the day in that order, with the URL unescaped.
        StringBuffer theBuff = new StringBuffer();
        theBuff.append(mURL);
        theBuff.append(" ");
        theBuff.append(Integer.toString(mBestPosition));
        theBuff.append(" ");
        theBuff.append(Integer.toString(mDay));
        return theBuff.toString();
    }

    public String GetURL() {
        return mURL;
    }

    public int GetDay() {
        return mDay;
    }

    public int GetBestPosition() {
        return mBestPosition;
    }

    public int GetURLID() {
        return mURLID;
    }

    public void SetURLID(int aURLID) {
        mURLID = aURLID;
    }
}
