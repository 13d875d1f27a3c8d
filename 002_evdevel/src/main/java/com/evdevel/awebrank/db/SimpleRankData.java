/*
 * Serializable value holding a search result position and the numeric ID it belongs to; the
 * position is set only through the two-argument constructor.
 */
package com.evdevel.awebrank.db;

import java.io.Serializable;

public class SimpleRankData implements Serializable
{
    public static final long serialVersionUID = 1111111L;

	public static final int	kNotUpdatedPosition = -2;
	
    protected int mSEKeyURLId;
    protected int mPosition;
	
    /**
     * Leaves both fields at 0.
     */
    public SimpleRankData()
	{
		
	}
	
    public SimpleRankData(int position, int seKeyURLId)
    {
		this.mSEKeyURLId = seKeyURLId;
		this.mPosition = position;
    }

    public int GetPosition()
    {
        return mPosition;
    }
    
    public void SetSEKeyURLId(int seKeyURLId)
    {
    	this.mSEKeyURLId = seKeyURLId;
    }
    
    public int GetSEKeyURLId()
    {
    	return mSEKeyURLId;
    }
}
