package com.evdevel.awebrank.db;

import com.evdevel.resultset.AbstractResultSet;

import java.util.Vector;

/**
 * Rows of the MatchedURLs table (URL id, page id or page id alone) read as int arrays, in the
 * order they arrive.
 */
public class MatchedURLResultSet extends AbstractResultSet
{
	public static final long serialVersionUID = 1111111L;

	private Vector mRows = new Vector();

	public void CleanupAll()
	{
		if (mRows != null)
			mRows.clear();
		else
			mRows = new Vector();
		mInSync = false;
	}

	public void ShallowCopy(AbstractResultSet inRS)
	{
		if (!(inRS instanceof MatchedURLResultSet))
			return;
		// This is a new vector over the same int arrays, so adding or clearing rows in one set
		// leaves the other's list unchanged.
		mRows = new Vector(((MatchedURLResultSet) inRS).mRows);
		mInSync = inRS.IsInSync();
	}

	public void columns(String[] columns)
	{
	}

	public void types(String[] types)
	{
	}

	public boolean newrow(String[] rowValues)
	{
		// Each value must parse as an int, or NumberFormatException is thrown before the row is
		// added.
		int[] ids = new int[rowValues.length];
		for (int i = 0; i < rowValues.length; i++)
			ids[i] = Integer.parseInt(rowValues[i]);
		mRows.add(ids);
		mInSync = true;
		return false;
	}

	public Vector GetRows()
	{
		return mRows;
	}

	public int GetRowCount()
	{
		return mRows.size();
	}
}
