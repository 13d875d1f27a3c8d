package com.evdevel.awebrank.db;

import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.TokenReader;
import com.evdevel.util.UrlUtils;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * The Class RankData.
 */
public class RankData extends OverviewRankData implements Serializable{

	/** The Constant serialVersionUID. */
	public static final long serialVersionUID = 1111111L;
	
	/** The Constant NOT_FOUND. */
	public static final int NOT_FOUND = -1;

	/** The m matching urls. */
	private ArrayList mMatchingURLs;
	
	/** The m matched pages. */
	private HashtableResultSet mMatchedPages;

	/** The extra fields. */
	private ExtraFields mExtra;          
	

	
	/**
	 * The Class ExtraFields.
	 */
	public static class ExtraFields implements Serializable{
		
		/** The Constant serialVersionUID. */
		public static final long serialVersionUID = 1111111L;
		
		/** The m best. */
		private int mBest = -1, 
			/** The m best date. */
			mBestDate = -1;
		
		/** The m google page rank. */
		private PageRank mGooglePageRank, 
		
		/** The m alexa page rank. */
		mAlexaPageRank;
		
		/** The m color. */
		private Color mColor;           
		
		/** The m is selected. */
		private boolean mIsSelected;    
		
		/** The m display string. */
		private String mDisplayString;  
	}




//	~ Constructors ************************************************************************************

	/**
	 * Instantiates a new rank data.
	 * 
	 * @param url the url
	 * @param page the page
	 * @param pos the pos
	 * @param id the id
	 * @param prevpos the prevpos
	 */
    public RankData( String url, int page, int pos, int id, int prevpos ){
		mURL = url;
		mURLID = id;
		// Normalized after assignment, so mURL always holds the normalized form.
		mURL = UrlUtils.normalizeUrl( mURL );
		mPage = page;
		mPosition = pos;
		// mPrevPosition is set directly, so the -2 field default is replaced; the shorter
		// constructors pass -1.
		mPrevPosition = prevpos;
	}
    
    /**
     * Instantiates a new rank data.
     * 
     * @param page the page
     * @param pos the pos
     * @param prevpos the prevpos
     */
    public RankData( int page, int pos, int prevpos ){
        super( page, pos, prevpos );
    }

	/**
	 * Instantiates a new rank data.
	 * 
	 * @param page the page
	 * @param pos the pos
	 * @param id the id
	 */
	public RankData( String url, int page, int pos, int id ){
		this( url, page, pos, id, -1 );
	}
	
	/**
	 * Instantiates a new rank data.
	 * 
	 * @param url the url
	 * @param page the page
	 * @param pos the pos
	 * @param id the id
	 * @param urls the matching urls
	 */
	public RankData( String url, int page, int pos, int id, ArrayList urls ){
		this( url, page, pos, id );
		mMatchingURLs = urls;
	}
	
	/**
	 * Sets the matching u r ls.
	 * 
	 * @param urls the new matching u r ls
	 */
	public void SetMatchingURLs( ArrayList urls )
	{
	    mMatchingURLs = urls;
	}
	
	/**
	 * Instantiates a new rank data.
	 * 
	 * @param page the page
	 * @param pos the pos
	 */
	public RankData( String url, int page, int pos ){
		this( url, page, pos, -1 );
	}
	
	/**
	 * Instantiates a new rank data.
	 * 
	 * @param fake dummy boolean to get a differential constructor
	 * @param id the id
	 * @param urls the urls
	 */
	public RankData( String url, boolean fake, int id, ArrayList urls )
    {
        // Page and position -1 mark a URL with no rank; the boolean only tells this overload apart
        // from the others.
        this( url, -1, -1, id );
        mMatchingURLs = urls;
    }
	
	/**
     * Instantiates a new rank data.
     * 
     * @param line the line
     * 
     * @throws Exception the exception
     */
    public RankData( String line ) throws Exception{
        // The first two space-separated tokens are skipped; then come position, page, and the rest
        // of the line as the URL.
        TokenReader tr = new TokenReader( line, " " );
        tr.nextToken( );
        tr.nextToken( );
        // Parse failures or missing tokens make the constructor throw.
        mPosition = IntegerUtils.valueOf( tr.nextToken( ) );
        mPage = IntegerUtils.valueOf( tr.nextToken( ) );
        mURL = tr.remainingTokens( );
        mURL = UrlUtils.normalizeUrl( mURL );
    }
    
	/*
      * (non-Javadoc)
      * @see java.lang.Object#toString()
      */
    public String toString( )
	{
		// The fields are written in the order URL, page, position, previous position, URL ID; the
		// line parser reads a different layout.
		StringBuffer str = new StringBuffer( );
		str.append( mURL );
		str.append(' ');
		str.append( mPage );
		str.append(' ');
		str.append( mPosition );
		str.append(' ');
		str.append( mPrevPosition );
		str.append(' ');
		str.append( mURLID );
		return str.toString( );
	}
    
	// ~ Methods ************************************************************************************

	
	public ArrayList GetMatchingURLs( )
	{
	    return mMatchingURLs;
	}
	
	/**
		 * @return the mBest
		 */
		public int GetBest() {
			// ExtraFields is created only when a setter needs it; getters fall back to -1, null,
			// false or BLACK while it is absent.
			return mExtra != null ? mExtra.mBest : -1;
		}

		/**
         * Gets the best date.
         * 
         * @return the best date
         */
		public int GetBestDate() {
			return mExtra != null ? mExtra.mBestDate : -1;
		}

		/**
         * Sets the best.
         * 
         * @param best the new best
         */
		public void SetBest(int best) {
			if (mExtra == null) mExtra = new ExtraFields();
			mExtra.mBest = best;
			
		}

		/**
		 * sets the date of mBest
		 */
		public void SetBestDate(int bestDate) {
			if (mExtra == null) mExtra = new ExtraFields();
			mExtra.mBestDate = bestDate;
		}

	/**
	 * Sets the page rank.
	 * 
	 * @param r the new page rank
	 */
	public void SetPageRank( PageRank r )
	{
		if (mExtra == null) mExtra = new ExtraFields();
		mExtra.mGooglePageRank = r;
	}

	/**
     * Sets the alexa page rank.
     * 
     * @param r the new alexa page rank
     */
    public void SetAlexaPageRank( PageRank r )
	{
		if (mExtra == null) mExtra = new ExtraFields();
		mExtra.mAlexaPageRank = r;
	}
	
	/**
     * Gets the page rank.
     * 
     * @param isGoogle the is google
     * 
     * @return the page rank
     */
    public PageRank GetPageRank( boolean isGoogle ){
		if (mExtra == null)
        {
            return null;
        }
		return isGoogle ? mExtra.mGooglePageRank : mExtra.mAlexaPageRank;
	}

	/**
     * Gets the google page rank.
     * 
     * @return the google page rank
     */
    public PageRank GetGooglePageRank( )
	{
		if (mExtra == null)
        {
            return null;
        }
		return mExtra.mGooglePageRank;
	}
    
	/**
     * Gets the alexa page rank.
     * 
     * @return the alexa page rank
     */
    public PageRank GetAlexaPageRank( )
    {
    	if (mExtra == null)
        {
            return null;
        }
    	return mExtra.mAlexaPageRank;
    }
    
	/**
     * Gets the uRL color.
     * 
     * @return the uRL color
     */
    public Color GetURLColor() {
		if (mExtra == null) return Color.BLACK;
		return mExtra.mColor == null ? Color.BLACK : mExtra.mColor;
	}
	
	/**
     * Sets the uRL color.
     * 
     * @param c the new uRL color
     */
    public void SetURLColor( Color c )
	{
		if (mExtra == null) mExtra = new ExtraFields();
		mExtra.mColor = c;
	}

	/**
     * Sets the selected.
     * 
     * @param selected the new selected
     */
    public void SetSelected( boolean selected ) {
		if (mExtra == null) {
			mExtra = new ExtraFields();
		}
		mExtra.mIsSelected = selected;
	}
	
	/**
     * Checks if is selected.
     * 
     * @return true, if is selected
     */
    public boolean IsSelected( ) {
		return mExtra != null ? mExtra.mIsSelected : false;
	}

	/**
     * Sets the display string.
     * 
     * @param s the new display string
     */
    public void SetDisplayString( String s){
		if (mExtra == null) mExtra = new ExtraFields();
		mExtra.mDisplayString = s;
	}

	/**
     * Gets the display string.
     * 
     * @return the display string
     */
    public String GetDisplayString( ){
		return mExtra == null ? null : mExtra.mDisplayString;
	}

	//////////////////// New extra fields ////////////////////

	/**
     * Sets the matched pages.
     * 
     * @param matches the new matched pages
     */
    public void SetMatchedPages( HashtableResultSet matches ){
		mMatchedPages = matches;
	}
	
	/**
     * Gets the matched pages.
     * 
     * @return the matched pages
     */
    public HashtableResultSet GetMatchedPages( ){
		return mMatchedPages;
	}
	
	public boolean equals(Object obj2){
		
		RankData rd2;
		
		if (obj2 instanceof RankData){
			rd2 = (RankData)obj2;
		}
		else{
			return false;
		}
		
		boolean isEqual = false;
		
		// Two null URLs count as equal; one null URL never matches.
		if (mURL != null && rd2.mURL != null) {
			isEqual = mURL.equals(rd2.mURL);
		}
		else if (mURL == null && rd2.mURL == null) 
			isEqual = true;
		
		// Matching pages, ranks and extra fields are left out; hashCode is not overridden to
		// match.
		return isEqual && mPage == rd2.mPage &&
			   mPosition == rd2.mPosition &&
		       mPrevPosition == rd2.mPrevPosition &&
			   mURLID == rd2.mURLID &&
			   mSEKeyURLId == rd2.mSEKeyURLId;
	}
}
