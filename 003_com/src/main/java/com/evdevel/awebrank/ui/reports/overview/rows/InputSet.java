/*
 * Holds three row sources for one report row: the main input, the row input and the column input.
 * It also holds an integer mode and an optional array of rank data. It is a plain mutable holder
 * with no logic of its own, read and changed only through its accessors.
 */
package com.evdevel.awebrank.ui.reports.overview.rows;

import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.db.RankData;

/**
 *
 * This class stores the inputs, the mode and the rank data of a row.
 */
public class InputSet
{
	private RowSource rowInput;
	private RowSource columnInput;
	private RowSource input;
	/**
	 * This field is package-private, so classes in this package can also read or change it
	 * directly.
	 */
	int mode;
	
	private OverviewRankData[] rankData;
	
	public InputSet(RowSource input, RowSource rowInput, RowSource columnInput, int mode)
	{
		// With this constructor, rank data starts as null and getRankData returns null until
		// setRankData is called.
		this(input, rowInput, columnInput, mode, null);
	}
		
	public InputSet(RowSource input, RowSource rowInput, RowSource columnInput, int mode, OverviewRankData[] rankData)
	{
		this.input = input;
		this.rowInput = rowInput;
		this.columnInput = columnInput;
		this.mode = mode;
		this.rankData = rankData;
	}
	
	public RowSource getColumnInput()
	{
		return columnInput;
	}
	
	public void setColumnInput(RowSource columnInput)
	{
		this.columnInput = columnInput;
	}
	
	public RowSource getInput()
	{
		return input;
	}
	
	public void setInput(RowSource input)
	{
		this.input = input;
	}
	
	public int getMode()
	{
		return mode;
	}
	
	public void setMode(int mode)
	{
		this.mode = mode;
	}
	
	public RowSource getRowInput()
	{
		return rowInput;
	}
	
	public void setRowInput(RowSource rowInput)
	{
		this.rowInput = rowInput;
	}
	
	public OverviewRankData[] getRankData()
	{
		return rankData;
	}
	
	public void setRankData(RankData[] rankData)
	{
		this.rankData = rankData;
	}
	
	public String toString()
	{
		// All three inputs are dereferenced, so this throws NullPointerException if any of them is
		// null.
		return "*" + "Input: (" + input.getSource() + ") " + "RowInput: (" + rowInput.getSource() + ") " + "ColumnInput: (" + columnInput.getSource() + ")" + "*";
	}
}
