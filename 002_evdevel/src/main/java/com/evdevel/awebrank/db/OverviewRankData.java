package com.evdevel.awebrank.db;

import com.evdevel.awebrank.prefs.ReportColors;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.FilterCombo;

import java.awt.Color;

import javax.swing.ImageIcon;

/**
 * The Class OverviewRankData.
 */
public class OverviewRankData extends SimpleRankData{

	/** The Constant serialVersionUID. */
	public static final long serialVersionUID = 1111111L;
	
	/** The m previous position. */
	protected int mPrevPosition = -2;
	
	/** The m query. */
	protected Query mQuery;
	
	/** The m page. */
	protected int mPage;
	
	/** The m url. */
	protected String mURL;
	
	/** The m urlid. */
	protected int mURLID = -1;
	
	/** The m se id. */
	protected int mSEId;

    /**
     * Instantiates a new overview rank data.
     */
	public OverviewRankData(){
	}
	
    /**
     * Instantiates a new overview rank data.
     * 
     * @param page the page
     * @param pos the pos
     * @param prevpos the prevpos
     */
    public OverviewRankData( int page, int pos, int prevpos ){
        // mPrevPosition is set only through super here; the field default of -2 applies to the
        // no-arg constructor.
        super( pos, prevpos );
        mPage = page;
    }

    /**
     * Gets the uRL.
     * 
     * @return the uRL
     */
    public String GetURL( )
    {
        return mURL;
    }
    
    /**
     * Sets the uRL.
     * 
     * @param url the new uRL
     */
    public void SetURL( String url )
	{
		mURL = url;
	}
    
    /**
     * Gets the uRLID.
     * 
     * @return the uRLID
     */
    public int GetURLID( )
    {
        return mURLID;
    }
    
    /**
     * Sets the uRLID.
     * 
     * @param id the new uRLID
     */
    public void SetURLID( int id )
    {
        mURLID = id;
    }
    
    /**
     * Sets the se id.
     * 
     * @param id the new se id
     */
    public void SetSEId( int id )
	{
		mSEId = id;
	}
   
    /**
     * Gets the key id.
     * 
     * @return the key id
     */
    public int GetKeyId( )
	{
		// Throws NullPointerException until AttachQuery has been called with a non-null query.
		return mQuery.GetID( );
	}
    
    /**
     * Gets the sE id.
     * 
     * @return the sE id
     */
    public int GetSEId( )
	{
		return mSEId;
	}
    
    /**
     * Sets the position.
     * 
     * @param position the new position
     */
    public void SetPosition( int position )
    {
        mPosition = position;
    }

    /**
     * Attach query.
     * 
     * @param q the q
     */
    public void AttachQuery( Query q )
	{
		mQuery = q;
	}

    /**
     * Gets the attached query.
     * 
     * @return the attached query
     */
    public Query GetAttachedQuery( )
	{
		return mQuery;
	}
    
    /**
     * Gets the page.
     * 
     * @return the page
     */
    public int GetPage(){
        return mPage;
    }
    
    /**
     * Gets the prev position.
     * 
     * @return the prev position
     */
    public int GetPrevPosition(){
        return mPrevPosition;
    }
    
    /**
     * Sets the prev position.
     * 
     * @param pos the new prev position
     */
    public void SetPrevPosition( int pos ){
        mPrevPosition = pos;
    }

    /**
     * Gets the change icon.
     * 
     * @return the change icon
     */
    public ImageIcon GetChangeIcon( ){
        // Uses around_min true, so an improvement (smaller position) gets icon 4.
        return GetChangeIcon( mPosition, mPrevPosition, true );   
    }
    
    /**
     * Gets the change icon.
     * 
     * @param pos the pos
     * @param prevpos the prevpos
     * @param around_min the around_min
     * 
     * @return the change icon
     */
    public static ImageIcon GetChangeIcon( int pos, int prevpos, boolean around_min ){
        int idx = -1;
        // Negative positions mean no rank: both missing gives icon 3, newly ranked gives 6 (or 3,
        // see below), and lost rank gives 7.
        if( prevpos < 0 ){
            if( pos < 0 ){
                idx = 3;
            } else {
                // A negative prevpos other than -2 counts as comparison mode; only with -2 does
                // the second report color mode pick icon 3 instead of 6.
                boolean is_comp_mode = prevpos != -2;
                // This condition reduces to !is_comp_mode && ReportColors.isSecondMode().
                if( !is_comp_mode && ( is_comp_mode || ReportColors.isSecondMode( ) ) ){
                    idx = 3;
                } else {
                    idx = 6;
                }                
            }
        } else if( pos < 0 ){
            idx = 7; 
        }
        if( idx >= 0 ){
            return FilterCombo.GetImageIcon( idx );
        }
        // A lower position number is a better rank, so a negative diff is an improvement;
        // around_min picks which icon stands for it.
        int diff = pos - prevpos;
        int img_idx;
        if( diff < 0 ){
            img_idx = around_min ? 4 : 5; 
        } else if( diff > 0 ){
            img_idx = around_min ? 5 : 4;
        } else {
            // Equal positions use the shared "not changed" icon, not a FilterCombo index.
            return ReportUtils.notChangedIcon;
        }
        return FilterCombo.GetImageIcon( img_idx );
    }
    
    /**
     * Gets the change text.
     * 
     * @return the change text
     */
    public String GetChangeText( ){
        return GetChangeText( mPosition, mPrevPosition );
    }
    
    /**
     * Gets the change text.
     * 
     * @param pos the pos
     * @param prevpos the prevpos
     * 
     * @return the change text
     */
    public static String GetChangeText( int pos, int prevpos ){
        // When the rank was lost, the text is the old 1-based position, e.g. prevpos 4 gives "5".
        if( prevpos >= 0 && pos < 0 ){
            return Integer.toString( prevpos + 1 );
        } else if( prevpos >= 0 && pos >= 0 ){
            int diff = pos - prevpos;
            if( diff != 0 ){
                // Only the size of the move is shown, e.g. 7 to 3 gives "4"; direction is left to
                // the icon and color.
                return Integer.toString( Math.abs( diff ) );
            }
        }
        // An empty string covers no change, no previous rank, or both ranks missing.
        return "";
    }

	/**
	 * Returns Color.RED if the current rank is lower than the previous rank
	 * Returns Color.BLUE if the current rank is better than the previous rank
	 * Returns Color.BLACK if the current rank is the same as previous rank or the URL was previously NF (-2)
	 * Returns Color.BLACK if the URL was not found (-1)
	 */
	public Color GetUpOrDownOverviewColor() {
		// Any negative position on either side falls through to BLACK.
		if (mPrevPosition >= 0 && mPosition >= 0) {
			int diff = mPosition - mPrevPosition;
			if (diff < 0) {
				return Color.BLUE;
			} else if (diff > 0) {
				return Color.RED;
			} else {
				return Color.BLACK;
			}
		}
		return Color.BLACK ;
	}

}
