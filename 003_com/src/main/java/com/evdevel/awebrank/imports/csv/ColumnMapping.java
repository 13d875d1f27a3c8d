package com.evdevel.awebrank.imports.csv;

/**
 * Stores information to retrieve the data for each required field
 * from a row in the CSV file.
 * 
 */
public class ColumnMapping
{						
	// Mapping entries ----------------------------------------------------
	private int [] multiColumns;
	/**
	 * Each role holds one column index; a value that matches no index simply never applies.
	 */
	private int keywordColumn;
	private int engineColumn;
	private int pageColumn;
	private int urlColumn;
	private int dateColumn;	
	

	/**
	 * @param aMultiColumns the SE columns, must not be empty
	 * @param aKeywordColumn
	 * @param anEngineColumn
	 * @param aPageColumn
	 * @param aUrlColumn
	 * @param theDateColumn
	 */
	public ColumnMapping(int[] aMultiColumns,
			int aKeywordColumn, int anEngineColumn,
			int aPageColumn, int aUrlColumn, int theDateColumn)
	{
		multiColumns = aMultiColumns;
		// At least one SE column is required; a null or empty array fails here.
		if (multiColumns == null || multiColumns.length == 0) {
			throw new IllegalArgumentException("SE columns cannot be missing!");
		}
		
		keywordColumn = aKeywordColumn;
		engineColumn = anEngineColumn;
		pageColumn = aPageColumn;
		urlColumn = aUrlColumn;
		dateColumn = theDateColumn;
	}
	
	/** 
	 * Is the column index <i>aColumnIndex</i> part of SE columns set?
	 * @param aColumnIndex the column index in the CSV file
	 * @return true if <i>aColumnIndex</i> is a member of this set,
	 *  false otherwise
	 */
	public boolean isMultiColumn(int aColumnIndex)
	{
		// Guards against a null array even though the constructor rejects one.
		if (multiColumns == null) {
			return false;
		}

		for (int i = 0, n = multiColumns.length; i < n; i++) {
			if (multiColumns[i] == aColumnIndex) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean isKeywordColumn(int aColumnIndex)
	{
		return keywordColumn == aColumnIndex;
	}
	
	public boolean isEngineColumn(int aColumnIndex)
	{
		return engineColumn == aColumnIndex;
	}
	
	public boolean isPageColumn(int aColumnIndex)
	{
		return pageColumn == aColumnIndex;
	}
	
	public boolean isUrlColumn(int aColumnIndex)
	{
		return urlColumn == aColumnIndex;
	}
	
	public boolean isDateColumn(int aColumnIndex)
	{
		return dateColumn == aColumnIndex;
	}
}
