/*
 * A column-width menu for a fixed-columns tree table that remembers the chosen mode in application
 * storage under a single key. The four menu choices map to modes 0 to 3. setMode2 resizes every
 * column, updates the checked item, repaints on the event thread and saves the mode. The stored
 * mode, which defaults to 2, is loaded at construction but is applied only when reapplyMode is
 * called.
 */
package com.evdevel.keywordanalyzer.overview;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.ColumnResizeMenu;
import com.evdevel.ui.FixedColumnsTreeTable;

import java.awt.EventQueue;
import java.awt.Font;

import javax.swing.SwingUtilities;

public class ResizeTableMode extends ColumnResizeMenu{

	private final static String storageKey = "KeyOptimizOvervResizeTableMode";
	private FixedColumnsTreeTable table;
	private int mode;
	
	public static final int WIDTH_LARGE = 350;
	public static final int WIDTH_MEDIUM = 175;
	public static final int WIDTH_SMALL = 75;
	
	
	public ResizeTableMode(FixedColumnsTreeTable table)
	{
		this.table = table;
		onResize();		
	}
	
	@Override
	public void onResize() 
	{
		// This only reloads the mode from storage and does not resize any columns.
		mode = AbstractApplication.GetApplicationStorage().getInt(storageKey, 2);		
	}

	@Override
	public void onRefresh() 
	{
		AbstractApplication.GetApplicationStorage().setInt(storageKey, mode);
	}
	
	public void reapplyMode()
	{
		setMode2(mode);
	}

	@Override
	protected void onFitSelected() 
	{
		setMode2(0);
	}

	@Override
	protected void onLargeSelected() 
	{
		setMode2(1);
	}

	@Override
	protected void onMediumSelected() 
	{
		setMode2(2);
	}

	@Override
	protected void onSmallSelected() 
	{
		setMode2(3);
	}
	
	/**
	 * @param mode
	 */
	public  void setMode2(int mode)
	{
		
		Font f = table.getTableHeader().getFont();
		
		int colsCount = table.getColumnCount();
		
		for (int i=0;i<colsCount;i++)
		{					
			
			int width = WIDTH_LARGE;
			
			// Mode 0 fits each column to its header text plus 20 pixels, so a name 60 pixels wide
			// gives 80. An unknown mode keeps WIDTH_LARGE and leaves the checked items unchanged.
			switch(mode)
			{
				case 0	:	// fit to text
					String v = table.getColumnName(i);
					width = table.getTableHeader().getFontMetrics(f).stringWidth(v) + 20;		            
					// The flags run in the order fit, small, medium, large, as the cases below
					// show: the large case checks the last flag.
					setCheckedItems(true,false,false,false);
					break;
				case 1	:	// 350 px
					width = WIDTH_LARGE;
					setCheckedItems(false,false,false,true);
	            	break;
				case 2	:	// 175 px
					width = WIDTH_MEDIUM;
					setCheckedItems(false,false,true,false);
	            	break;
				case 3	: // 75 px
					width = WIDTH_SMALL;
					setCheckedItems(false,true,false,false);
					break;
					
			}
			// The minimum width is dropped to 0 first so that a larger minimum cannot raise the
			// small or fit widths.
			table.getColumnModel().getColumn(i).setMinWidth(0);
			table.getColumnModel().getColumn(i).setPreferredWidth(width);
			table.getColumnModel().getColumn(i).setWidth(width);
		}
		if(EventQueue.isDispatchThread())
		{
			table.repaint();
		}
		else
			{
				SwingUtilities.invokeLater(new Runnable(){
				
					public void run() {
						table.repaint();
					}
				
				});
			}		
		this.mode = mode;
		onRefresh();
		
	}

	

}
