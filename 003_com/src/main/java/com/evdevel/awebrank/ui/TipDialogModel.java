package com.evdevel.awebrank.ui;

import java.util.ArrayList;

/**
 * A list of tips with a cursor that wraps around. mPointer is -1 until the first Next() or
 * Previous() call.
 */
class
TipDialogModel
	extends ArrayList
{
	private int mPointer = -1;

	// Constructors ======================================
	public
	TipDialogModel()
	{

	}

	// Methods ===========================================

	/**
	 * Move pointer to next element and return that element
	 * @return Object
	 */
	public Object
	Next()
	{
		if(size() > 0)
		{
			// From -1 this gives 0. From the last index it wraps back to 0.
			mPointer = (mPointer + 1) % size();
			return this.get(mPointer);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Move pointer to previous element and return that element
	 * @return Object
	 */
	public Object
	Previous()
	{
		if(size() > 0)
		{
			// From the start, or from "not yet moved", this wraps to the last element. Otherwise
			// mPointer is at least 1, so Math.abs and the modulo have no effect.
			if(mPointer == -1 || mPointer == 0)
				mPointer = size() - 1;
			else
				mPointer = Math.abs(mPointer - 1) % size();
			return this.get(mPointer);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Get the index of the current object
	 * @return int
	 */
	public int
	GetCurrentIndex()
	{
		return mPointer;
	}

	/**
	 * Get the value of current object
	 * @return Object
	 */
	public Object
	GetCurrentObject()
	{
		if(mPointer < 0 || mPointer >= size())
		{
			return null;
		}
		else
		{
			return this.get(mPointer);
		}
	}

	/**
	 * Set the current element with given index
	 * @param index  int index of the object
	 */
	public void
	setCurrentIndex(int index)
	{
		// An index that is out of range is ignored and the pointer is kept as it was.
		if(index >= 0 && index < size())
		{
			mPointer = index;
		}
	}

}
