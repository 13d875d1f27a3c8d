/*
 * Holds one ranking row for a URL: its page, position, previous position and URL id, which live in
 * the base class, plus an optional ExtraFields block. That block holds colour, selection, display
 * text, best values, the four rank objects, matched URLs and the title and description texts with
 * their ids. Getters fall back to fixed defaults when the block is absent, and several setters
 * skip creating it when handed that default, so plain rows carry only a null reference. Rows are
 * built from values or parsed from a space-separated line. The title and description getters pick
 * their source from the report column setting in Application.
 */
package com.evdevel.awebrank.db;

import com.evdevel.awebrank.Application;
import com.evdevel.resultset.IntHashSetResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.TextEscaper;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.DelimitedTokenizer;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;

public class RankData extends OverviewRankData implements Serializable
{
    public static final long serialVersionUID = 1111111L;

    /**
     * Marker for an absent value. ExtraFields starts its four title and description ids at this
     * value, so the id getters report -1 whether or not the block exists.
     */
    public static final int NOT_FOUND = -1;
    
    /**
     * Selectors for GetPageRank. Each one maps to one rank field in ExtraFields, and any other
     * value makes GetPageRank return null.
     */
    public static final int kGoogleRankType = 0;
    public static final int kAlexaRankType = 1;
    public static final int kMozRankType = 2;
    public static final int kDomainMozRankType = 3;
    
    /**
     * Kept outside ExtraFields and replaced as a whole by SetMatchedPages. It takes no part in
     * equals.
     */
    private IntHashSetResultSet mMatchedPages;
    /**
     * Created lazily by the first setter that needs it. While it is null, every extra value is at
     * its default, and the getters report that default without allocating.
     */
    private ExtraFields mExtra = null;

    /**
     * The URL is escaped once on the way in. The line-parsing constructor instead unescapes what
     * it reads, so the form of mURL depends on which constructor built the row.
     */
    public RankData(String url, int page, int position, int urlID, int prevPosition)
    {
        mURL = url;
        mURLID = urlID;
        mURL = TextEscaper.escape(mURL);
        mPage = page;
        mPosition = position;
        mPrevPosition = prevPosition;
    }
    
    public RankData(int page, int position, int urlID)
    {
        super(page, position, urlID);
    }

    /**
     * Passes NOT_FOUND as the previous position. Because equals compares previous positions, such
     * a row differs from one that carries a real previous position.
     */
    public RankData(String url, int page, int position, int urlID)
    {
        this(url, page, position, urlID, NOT_FOUND);
    }

    public RankData(String url, int page, int position, int urlID, ArrayList matchingURLs)
    {
        this(url, page, position, urlID);
        SetMatchingURLs(matchingURLs);
    }

    public void SetMatchingURLs(ArrayList matchingURLs)
    {
        // A null list on a row without extras would only store the default, so no block is created
        // for it.
        if (matchingURLs == null && mExtra == null)
            return;
        if (mExtra == null)
            mExtra = new ExtraFields();
        mExtra.mMatchingURLs = matchingURLs;
    }
    
    /**
     * Uses -1 as the URL id, the same value as NOT_FOUND.
     */
    public RankData(String url, int page, int position)
    {
        this(url, page, position, -1);
    }
    
    public RankData(String url,boolean isRank, int position, ArrayList matchingURLs)
    {
        this(url, -1, -1, position);
        SetMatchingURLs(matchingURLs);
    }

    /**
     * Expects space-separated tokens: two leading ones that are ignored, then position, then page,
     * then the rest of the line as the URL. For example, "a b 3 1 rest" gives position 3, page 1
     * and the unescaped form of "rest" as the URL. A non-numeric position or page throws
     * NumberFormatException out of the constructor.
     */
    public RankData(String line) throws Exception
    {
        DelimitedTokenizer tokenizer = new DelimitedTokenizer(line," ");
        // skip the first two tokens
        tokenizer.nextToken();
        tokenizer.nextToken();
        // mPosition
        mPosition = Integer.valueOf(tokenizer.nextToken());
        // mPage
        mPage = Integer.valueOf(tokenizer.nextToken());
        // mURL
        mURL = tokenizer.getRemainingText();
        mURL = TextEscaper.unescape(mURL);
    }

    @Override
    public String toString()
    {
        // Produces URL, page, position, previous position and URL id, each separated by a single
        // space.
        StringBuffer tmp =
            new StringBuffer().append(mURL).append(" ").append(mPage).append(" ").append(mPosition).append(" ")
                .append(mPrevPosition).append(" ").append(mURLID);
        return tmp.toString();
    }
 
    public ArrayList GetMatchingURLs()
    {
        if (mExtra == null)
            return null;
        return mExtra.mMatchingURLs;
    }

    /**
     * Returns -1 without extras, the same value ExtraFields starts mBest and mBestDate with.
     */
    public int GetBest()
    {
        if (mExtra != null)
            return mExtra.mBest;
        return -1;
    }

    public int GetBestDate()
    {
        if (mExtra != null)
            return mExtra.mBestDate;
        return -1;
    }

    public void SetBest(int best)
    {
        if (mExtra == null)
            mExtra = new ExtraFields();
        mExtra.mBest = best;
    }

    public void SetBestDate(int bestDate)
    {
        if (mExtra == null)
            mExtra = new ExtraFields();
        mExtra.mBestDate = bestDate;
    }

    public void SetGooglePageRank(GoogleRank googlePageRank)
    {
        if (mExtra == null)
            mExtra = new ExtraFields();
        mExtra.mGooglePageRank = googlePageRank;
    }
    
    public void SetAlexaPageRank(AlexaRank alexaPageRank)
    {
        if (mExtra == null)
            mExtra = new ExtraFields();
        mExtra.mAlexaPageRank = alexaPageRank;
    }
    
    public void SetMozPageRank(MozRank mozPageRank)
    {
        if (mExtra == null)
            mExtra = new ExtraFields();
        mExtra.mMozPageRank = mozPageRank;
    }

    public void SetDomainMozRank(MozRank domainMozRank)
    {
        if (mExtra == null)
            mExtra = new ExtraFields();
        mExtra.mDomainMozRank = domainMozRank;
    }

    /**
     * Returns null both when no extras exist and when rankType matches none of the four constants.
     * A caller cannot tell an unset rank from an unknown type.
     */
    public PageRank GetPageRank(int rankType)
    {
        if (mExtra == null)
            return null;
        
        switch (rankType)
        {
            case kGoogleRankType:
                return mExtra.mGooglePageRank;
            case kAlexaRankType:
                return mExtra.mAlexaPageRank;
            case kMozRankType:
                return mExtra.mMozPageRank;
            case kDomainMozRankType:
                return mExtra.mDomainMozRank;
        }
        return null;
    }
    public GoogleRank GetGooglePageRank()
    {
        if (mExtra == null)
            return null;
        return mExtra.mGooglePageRank;
    }

    public AlexaRank GetAlexaPageRank()
    {
        if (mExtra == null)
            return null;
        return mExtra.mAlexaPageRank;
    }

    public MozRank GetMozPageRank()
    {
        if (mExtra == null)
            return null;
        return mExtra.mMozPageRank;
    }

    public MozRank GetDomainMozRank()
    {
        if (mExtra == null)
            return null;
        return mExtra.mDomainMozRank;
    }

    /**
     * Black is returned both when there are no extras and when extras exist but no colour was set,
     * so callers never receive null.
     */
    public Color GetURLColor()
    {
        if (mExtra == null)
            return Color.BLACK;
        if (mExtra.mColor == null)
            return Color.BLACK;
        return mExtra.mColor;
    }

    public void SetURLColor(Color color)
    {
        // color must not be null, because equals is called on it. Black on a row without extras is
        // already the default, so no block is allocated.
        if (color.equals(Color.BLACK) && mExtra == null)
            return;
        if (mExtra == null)
            mExtra = new ExtraFields();
        mExtra.mColor = color;
    }

    public void SetSelected(boolean val)
    {
        // False on a row without extras is already what IsSelected reports, so nothing is
        // allocated.
        if (!val && mExtra == null)
            return;
        if (mExtra == null)
            mExtra = new ExtraFields();
        mExtra.mIsSelected = val;
    }

    public boolean IsSelected()
    {
        if (mExtra != null)
            return mExtra.mIsSelected;
        return false;
    }

    public void SetDisplayString(String val)
    {
        // val must not be null. Text equal to mURL is what GetDisplayString already returns
        // without extras, so nothing is stored.
        if (val.equals(mURL) && mExtra == null)
            return;
        if (mExtra == null)
            mExtra = new ExtraFields();
        mExtra.mDisplayString = val;
    }

    public String GetDisplayString()
    {
        // Falls back to mURL whenever no display text has been stored.
        if (mExtra == null)
            return mURL;
        if (mExtra.mDisplayString == null)
            return mURL;
        return mExtra.mDisplayString;
    }

    public void SetMatchedPages(IntHashSetResultSet pages)
    {
        mMatchedPages = pages;
    }

    public IntHashSetResultSet GetMatchedPages()
    {
        return mMatchedPages;
    }

    // Sets web page title and description
    public void SetWebisteTitleDescription(String title, int title_id, String metadescription, int metadescription_id)
    {
        // Overwrites all four page-side fields in one call, ids included. These feed
        // GetURLTitleTag, GetURLMetaDescription and the last two tooltip rows.
        if (mExtra == null)
			mExtra = new ExtraFields();
		mExtra.mURLMetaDescription = metadescription;
		mExtra.mURLMetaDescriptionID = metadescription_id;
		mExtra.mURLTitleTag = title;
		mExtra.mURLTitleTagID = title_id;
    }

    // Sets search engine title and description
    public void SetSETitleDescription(String title, String description, int title_id, int description_id)
    {
        if (mExtra == null)
			mExtra = new ExtraFields();

		mExtra.mSEURLTitle = title;
		mExtra.mSEURLDescription = description;
		mExtra.mSEURLTitleID = title_id;
		mExtra.mSEURLDescriptionID = description_id;
    }

    // Sets search engine url title id
    public void SetSEURLTitleID(int title_id)
    {
        if (mExtra == null)
			mExtra = new ExtraFields();

		mExtra.mSEURLTitleID = title_id;
    }

    // Sets search engine url title text
    public void SetSEURLTitle(String title)
    {
        if (mExtra == null)
			mExtra = new ExtraFields();

		mExtra.mSEURLTitle = title;
    }

    public String GetSEURLTitle()
    {
        if (mExtra == null)
            return null;
        return mExtra.mSEURLTitle;
    }

    // Sets url meta description id
    public void SetURLMetaDescriptionID(int metadescription_id)
    {
        if (mExtra == null)
		mExtra = new ExtraFields();
		mExtra.mURLMetaDescriptionID = metadescription_id;
    }

    public int GetURLMetaDescriptionID()
    {
        // Unlike the other getters, this one allocates the block when it is absent. A fresh block
        // holds NOT_FOUND, so the result is -1 either way.
        if (mExtra == null)
            mExtra = new ExtraFields();
        return mExtra.mURLMetaDescriptionID;
    }

    // Sets url meta description text
    public void SetURLMetaDescription(String metadescription)
    {
        if (mExtra == null)
            mExtra = new ExtraFields();
        mExtra.mURLMetaDescription = metadescription;
    }

    public String GetURLMetaDescription()
    {
        if (mExtra == null)
            return null;
        return mExtra.mURLMetaDescription;
    }

    public String GetSEURLDescription()
    {
        if (mExtra == null)
            return null;
        return mExtra.mSEURLDescription;
    }

    // Returns search engine url description id
    public int GetSEURLDescriptionID()
    {
        // -1 here equals the NOT_FOUND starting value of a fresh block.
        if (mExtra == null)
            return -1;
        return mExtra.mSEURLDescriptionID;
    }

    // Sets search engine url description id
    public void SetSEURLDescriptionID(int description_id)
    {
        if (mExtra == null)
            mExtra = new ExtraFields();
        mExtra.mSEURLDescriptionID = description_id;
    }

    // Sets search engine url description text
    public void SetSEURLDescription(String description)
    {
        if (mExtra == null)
            mExtra = new ExtraFields();
        mExtra.mSEURLDescription = description;
    }

    public int GetSEURLTitleID()
    {
        if (mExtra == null)
            return -1;
        return mExtra.mSEURLTitleID;
    }

    // Returns url title tag text
    public String GetURLTitleTag()
    {
        if (mExtra == null)
            return null;
        return mExtra.mURLTitleTag;
    }

    // Returns url title tag id
    public int GetURLTitleTagID()
    {
        if (mExtra == null)
            return -1;
        return mExtra.mURLTitleTagID;
    }

    // Sets url title tag id
    public void SetURLTitleTagID(int title_id)
    {
        if (mExtra == null)
            mExtra = new ExtraFields();
        mExtra.mURLTitleTagID = title_id;
    }

    // Sets url title tag text
    public void SetURLTitleTag(String title)
    {
        if (mExtra == null)
            mExtra = new ExtraFields();
        mExtra.mURLTitleTag = title;
    }

    public String GetURLTitle()
    {
        if (mExtra == null)
            return null;
        // The source depends on the global report setting. Two-column mode returns the search
        // engine title, one-column mode returns the page title tag, and any other setting returns
        // null.
        if (Application.GetTitleDescriptionColumnsInReports() == Application.TitleDescriptionColumnsTwo)
            return mExtra.mSEURLTitle;
        if (Application.GetTitleDescriptionColumnsInReports() == Application.TitleDescriptionColumnsOne)
            return mExtra.mURLTitleTag;
        return null;
    }

    public String GetURLDescription()
    {
        if (mExtra == null)
            return null;
        // Uses the same selection as GetURLTitle: the search engine description in two-column
        // mode, the page meta description in one-column mode, otherwise null.
        if (Application.GetTitleDescriptionColumnsInReports() == Application.TitleDescriptionColumnsTwo)
            return mExtra.mSEURLDescription;
        if (Application.GetTitleDescriptionColumnsInReports() == Application.TitleDescriptionColumnsOne)
            return mExtra.mURLMetaDescription;
        return null;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof RankData))
            return false;
        RankData tmp = (RankData) obj;
        boolean mURLEquals = false;
        // Two null URLs count as equal, while one null URL counts as unequal. Extras and matched
        // pages are not compared.
        if (mURL != null && tmp.mURL != null)
        {
            mURLEquals = mURL.equals(tmp.mURL);
        } else if (mURL == null && tmp.mURL == null)
        {
            mURLEquals = true;
        }
        return (mURLEquals && mPage == tmp.mPage && mPosition == tmp.mPosition && mPrevPosition == tmp.mPrevPosition && mURLID == tmp.mURLID && mSEKeyURLId == tmp.mSEKeyURLId);
    }

    public String GetTitleDescriptionTooltip()
    {
        // Without extras there is no tooltip. Otherwise an HTML table gets one row per field, in a
        // fixed order: search engine title, search engine description, page title tag, meta
        // description.
        if (mExtra == null)
            return null;
        StringBuffer buffer = new StringBuffer();
        buffer.append("<html><body><table>");
        AddRowToTitleDescription(buffer, "se.url.title", mExtra.mSEURLTitle);
        AddRowToTitleDescription(buffer, "se.url.description", mExtra.mSEURLDescription);
        AddRowToTitleDescription(buffer, "url.title1", mExtra.mURLTitleTag);
        AddRowToTitleDescription(buffer, "url.meta.description", mExtra.mURLMetaDescription);
        buffer.append("</table></body></html>");
        return buffer.toString();
    }

    private static void AddRowToTitleDescription(StringBuffer buffer, String LabelKey, String value)
    {
        buffer
            .append("<tr><td align=right valign=top><b>")
            .append(LocalizedStrings.getString(Application.getResourceBundle(), LabelKey))
            .append(":&nbsp;")
            .append("</b></td><td align=left>");
        // A missing value shows the localized "not.retrieved" text instead of an empty cell.
        // Present values are wrapped at width 50 before insertion.
        if (value != null)
            buffer.append(AbstractUserInterface.wrapLines(value, 50));
        else
            buffer.append(LocalizedStrings.getString(Application.getResourceBundle(), "not.retrieved"));
        buffer.append("</td></tr>");
    }

    /**
     * Serializable, so the extras travel with a serialized RankData. The -1 and NOT_FOUND starting
     * values here match what the best and id getters return when no block exists.
     */
    public static class ExtraFields implements Serializable
    {
        public static final long serialVersionUID = 1111111L;
        
        private GoogleRank mGooglePageRank;
        private AlexaRank mAlexaPageRank;
        private MozRank mMozPageRank;
        private MozRank mDomainMozRank;
        private Color mColor;
        private boolean mIsSelected;
        private String mDisplayString;
        private int mBest = -1;
        private int mBestDate = -1;
        private String mSEURLTitle, mSEURLDescription, mURLMetaDescription, mURLTitleTag;
        private int mSEURLTitleID = NOT_FOUND, mSEURLDescriptionID = NOT_FOUND, mURLTitleTagID =
            NOT_FOUND, mURLMetaDescriptionID = NOT_FOUND;
        private ArrayList mMatchingURLs;
    }
}
