package com.evdevel.awebrank.db;

import java.io.Serializable;

/**
 * The Class PageRank.
 */
public class PageRank implements Serializable{

	/** The Constant serialVersionUID. */
	public static final long serialVersionUID = 1111111L;

	/** The m page rank. */
	private  int mPageRank,
		/** The m prev page rank. */
	     mPrevPageRank,
		/** The m prev page rank date. */
	     mPrevPageRankDate;		
	
	/** The m google page rank. */
	private boolean mGooglePageRank;
	
    /** The static instance. */
    private static PageRank mStaticInstance;
	
	/**
     * Instantiates a new page rank.
     * 
     * @param data the data
     * @param prevData the prev data
     * @param prevDataDate the prev data date
     * @param isGoogle the is google
     */
    public PageRank(int data, int prevData, int prevDataDate, boolean isGoogle){
		// All three ints are stored as given; the placeholder in GetClass uses -1 for each.
		mPageRank = data;
		mPrevPageRank = prevData;
		mPrevPageRankDate = prevDataDate;
		mGooglePageRank = isGoogle;
	}

	/**
     * Gets the class.
     * 
     * @return the class
     */
    public static Class GetClass(){

		// Lazily creates one placeholder instance only to return its runtime class; this is not
		// synchronized, so two threads may each create one, which is harmless.
		if (mStaticInstance == null) {
            mStaticInstance = new PageRank(-1, -1, -1, false);
        }
        return mStaticInstance.getClass();
	}
	
	/**
     * Sets the page rank.
     * 
     * @param data the new page rank
     */
    public void SetPageRank(int data) {
		mPageRank = data;
	}

	/**
     * Gets the page rank.
     * 
     * @return the page rank
     */
    public int GetPageRank() {
		return mPageRank;
	}

	/**
     * Sets the prev page rank.
     * 
     * @param data the new prev page rank
     */
    public void SetPrevPageRank(int data) {
		mPrevPageRank = data;
	}	

	/**
     * Gets the prev page rank.
     * 
     * @return the prev page rank
     */
    public int GetPrevPageRank() {
		return mPrevPageRank;
	}
	
	/**
     * Sets the prev page rank date.
     * 
     * @param data the new prev page rank date
     */
    public void SetPrevPageRankDate(int data) {
		mPrevPageRankDate = data;
	}	
	
	/**
     * Gets the prev page rank date.
     * 
     * @return the prev page rank date
     */
    public int GetPrevPageRankDate() {
		return mPrevPageRankDate;
	}
    
    /**
     * Checks if is google rank.
     * 
     * @return true, if is google rank
     */
    public boolean IsGoogleRank(){
    	return mGooglePageRank;
    }
}
