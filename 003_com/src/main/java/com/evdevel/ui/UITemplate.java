/*
 * Serializable holder of an id, a name and a type code, where the type is meant to be one of the
 * three k constants. Only the name can change after construction.
 */
package com.evdevel.ui;

import java.io.Serializable;

public class UITemplate implements Serializable
{
	public static final long serialVersionUID = 1111111L;
	public static final int kHeaderFooterTemplate = 0;
	public static final int kReportTemplate       = 1;
	public static final int kSchedulerTemplate    = 2;

	protected int mId;
	protected String mName;
	private int mType;

	
	public UITemplate(int inId,String inName, int inType)
	{
		mId = inId;
		mName = inName;
		mType = inType;
	}


	public int GetId()
	{
		return mId;
	}

	public String GetName()
	{
		return mName;
	}

	public int GetType()
	{
		return mType;
	}

	public void SetName(String name)
	{ 
		mName = name; 
	} 
	
	/**
	 * Returning the name lets components that render items through toString show the template's
	 * name.
	 */
	public String toString()
	{
		return mName;
	}
}
