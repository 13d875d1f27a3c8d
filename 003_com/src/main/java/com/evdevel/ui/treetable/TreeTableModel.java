package com.evdevel.ui.treetable;

import javax.swing.tree.TreeModel;

/**
 * A tree model whose nodes also have column values, so that the tree can be shown as the first
 * column of a table (see {@link JTreeTable}). The column whose class is TreeTableModel.class is
 * the one that shows the tree.
 */
public interface TreeTableModel extends TreeModel
{
	public int getColumnCount();

	public String getColumnName(int column);

	/**
	 * Return TreeTableModel.class for the one column that shows the tree; JTreeTable renders and
	 * edits that column as the tree.
	 */
	public Class getColumnClass(int column);

	public Object getValueAt(Object node, int column);

	public boolean isCellEditable(Object node, int column);

	public void setValueAt(Object aValue, Object node, int column);
}
