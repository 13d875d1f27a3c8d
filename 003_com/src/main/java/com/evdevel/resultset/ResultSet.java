/*
 * Keeps the raw column names and each row as a String array in arrival order, and can replay those
 * rows into another result set.
 */
package com.evdevel.resultset;

import java.util.Vector;

public class ResultSet extends AbstractResultSet
{
	public static final long serialVersionUID = 1111111L;
	protected String[] mColumns;
	protected Vector mRows = new Vector();
	
	public ResultSet()
	{
	}
	
	public void CleanupAll()
	{
		mColumns = null;
		if (mRows != null)
			mRows.clear();
		else
			mRows = new Vector();
		mInSync = false;
	}
	
	public void columns(String[] columns)
	{
		mColumns = columns;
	}
	
	public boolean newrow(String[] rowValues)
	{
		// Any incoming row sets mInSync; CleanupAll clears it again.
		if (!mInSync)
			mInSync = true;
		mRows.add(rowValues);
		return false;
	}
	
	public void types(String[] types)
	{
	}
	
	public String[] GetColumns()
	{
		return mColumns;
	}
	
	public int GetColumnCount()
	{
		// Needs columns() to have been called first; after CleanupAll mColumns is null.
		return mColumns.length;
	}
	
	public Vector GetRows()
	{
		return mRows;
	}
	
	public int GetRowCount()
	{
		return mRows.size();
	}
	
	public String toString()
	{
		return mRows.toString();
	}
	
	public void ShallowCopy(AbstractResultSet inRS)
	{
		if ((inRS == null) || ((inRS instanceof ResultSet) == false))
			return;
		
		ResultSet tmp = (ResultSet) inRS;
		
		mColumns = tmp.mColumns;
		// The row vector is copied, but the String arrays inside it and the column array are
		// shared with the source.
		mRows = new Vector(tmp.mRows);
		mInSync = tmp.mInSync;
	}
	
	public void PopulateResultSet(AbstractResultSet outTarget)
	{
		int index=0;
		Object row = null;
		// Rows go to outTarget.newrow one at a time in stored order, and its return value is
		// ignored.
		while (index < mRows.size())
		{
			row = mRows.get(index);
			outTarget.newrow((String[]) row);
			index++;
		}
	}
}
