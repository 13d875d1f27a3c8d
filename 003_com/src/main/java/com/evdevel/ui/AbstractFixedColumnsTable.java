package com.evdevel.ui;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * Define class interface to use fixed columns tables
 */
public abstract class AbstractFixedColumnsTable extends JTable {

	/**
	 * Count fixed columns - columns that don't scroll horizontal
	 */
	protected int mFixedTableColumns;
	
	protected TableModel mTableModel;
	
	public abstract int GetFixedColumnCount(); 
	
	public abstract int GetFixedColumnsWidh(); 
	
	/**
	 * Return column width
	 */
	public abstract int GetColumnWidth(int column); 
	
	/**
	 * Set column width
	 */
	public abstract void SetColumnWidth(int column, int width); 
	
	public abstract void AddHeaderResizeListener(MouseListener listener);
	
	public abstract int ColumnAtPoint(MouseEvent e);
	
	public abstract Object GetValueAt(int row, int column); 
}
