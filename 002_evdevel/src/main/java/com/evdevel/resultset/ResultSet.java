package com.evdevel.resultset;

import java.util.Vector;

/**
 * Basic result set with GetRows() to get all values.
 * 
 */
public class ResultSet extends AbstractResultSet {
	public static final long serialVersionUID = 1111111;

	private String[] mColumns;
	private Vector mRows = new Vector();

	/**
	 * @see com.evdevel.resultset.AbstractResultSet#CleanupAll()
	 */
	public void CleanupAll() {
		// Clears in place rather than replacing, so anyone still holding the Vector returned by
		// GetRows sees it empty.
		mColumns = null;
		if( mRows != null ) {
			mRows.clear();
		} else {
			mRows = new Vector();
		}
		mInSync = false;
	}

	/**
	 * Sets the column names
	 * 
	 * @param values An array of the column names
	 */
	public void columns( String[] values ) {
		mColumns = values;
	}

	/**
	 * Ignores the column types
	 * 
	 * @param values An array of the column types
	 */
	public void types( String[] values ) {
		// do nothing
	}

	/**
	 * Called whenever a new row is defined
	 * 
	 * @param values The column values for the new row
	 * @return Always false
	 */
	public boolean newrow( String[] values ) {
		// The first row received marks the set as in sync; CleanupAll resets this.
		if( !mInSync ) {
			mInSync = true;
		}

		// The array is stored as given, not copied, so later changes by the caller show up here.
		mRows.add( values );

		return false;
	}

	/**
	 * @return An array of all the columns in the result set
	 */
	public String[] GetColumns() {
		return mColumns;
	}

	public int GetColumnCount() {
		// Throws NullPointerException if the column names were never set or were cleared.
		return mColumns.length;
	}

	/**
	 * @return The vector of rows in the result set
	 */
	public Vector GetRows() {
		// This is the live Vector, so a caller's changes alter this result set.
		return mRows;
	}

	public int GetRowCount() {
		return mRows.size();
	}

	public String toString() {
		return mRows.toString();
	}

	/**
	 * Creates a shallow copy of the original result set, by copying its rows, columns and
	 * its sync state to the current result set. Only ResultSet(s) are copied.
	 * 
	 * @param origTableResultSet The original result set, from which the shallow copy will be created. 
	 */
	public void ShallowCopy( AbstractResultSet origTableResultSet ) {
		if( origTableResultSet == null || !( origTableResultSet instanceof ResultSet ) ) {
			return;
		}

		ResultSet otrs = ( ResultSet )origTableResultSet;
		// New Vector, but the same row arrays and column names are shared with the original.
		mColumns = otrs.mColumns;
		mRows = new Vector( otrs.mRows );

		mInSync = otrs.mInSync;
	}

	/**
	 * Copies all rows of mRows into the provided ResultSet reference
	 * 
	 * @param rs The result set to populate
	 */
	public void PopulateResultSet( AbstractResultSet rs ) {
		// Goes through newrow, so the target applies its own row handling, such as the hashtable
		// keying in the subclasses.
		for( int i = 0; i < mRows.size(); i++ ) {
			rs.newrow( ( String[] )mRows.get( i ) );
		}
	}
}
