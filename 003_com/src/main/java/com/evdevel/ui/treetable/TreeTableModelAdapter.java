package com.evdevel.ui.treetable;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;

/**
 * Shows a TreeTableModel as a table: the rows are the rows the tree shows now, so expanding or
 * collapsing a node changes the rows of the table.
 */
public class TreeTableModelAdapter extends AbstractTableModel
{
	protected JTree tree;

	protected TreeTableModel treeTableModel;

	public TreeTableModelAdapter(TreeTableModel treeTableModel, JTree tree)
	{
		this.tree = tree;
		this.treeTableModel = treeTableModel;

		// Without a tree no listeners are added and the table has no rows; GetEmptyModelFor relies
		// on this.
		if (tree == null)
		{
			return;
		}

		tree.addTreeExpansionListener(new TreeExpansionListener()
		{
			public void treeExpanded(TreeExpansionEvent event)
			{
				// Expanding or collapsing moves nodes to other rows, so the whole table is
				// refreshed.
				fireTableDataChanged();
			}

			public void treeCollapsed(TreeExpansionEvent event)
			{
				fireTableDataChanged();
			}
		});

		// The tree updates its rows on the same events, so the table is told afterwards.
		treeTableModel.addTreeModelListener(new TreeModelListener()
		{
			public void treeNodesChanged(TreeModelEvent e)
			{
				delayedFireTableDataChanged();
			}

			public void treeNodesInserted(TreeModelEvent e)
			{
				delayedFireTableDataChanged();
			}

			public void treeNodesRemoved(TreeModelEvent e)
			{
				delayedFireTableDataChanged();
			}

			public void treeStructureChanged(TreeModelEvent e)
			{
				delayedFireTableDataChanged();
			}
		});
	}

	/**
	 * An adapter with the columns of the given model and no rows.
	 */
	public static TreeTableModelAdapter GetEmptyModelFor(TreeTableModel model)
	{
		return new TreeTableModelAdapter(model, null);
	}

	public TreeTableModel getTreeTableModel()
	{
		return treeTableModel;
	}

	public int getColumnCount()
	{
		return treeTableModel.getColumnCount();
	}

	public String getColumnName(int column)
	{
		return treeTableModel.getColumnName(column);
	}

	public Class getColumnClass(int column)
	{
		return treeTableModel.getColumnClass(column);
	}

	public int getRowCount()
	{
		// Only the rows the tree shows count; children of collapsed nodes are not rows.
		return (tree == null) ? 0 : tree.getRowCount();
	}

	/**
	 * The tree node shown on the given row, or null for a row the tree does not show.
	 */
	public Object nodeForRow(int row)
	{
		if (tree == null)
		{
			return null;
		}
		TreePath treePath = tree.getPathForRow(row);
		return (treePath == null) ? null : treePath.getLastPathComponent();
	}

	public Object getValueAt(int row, int column)
	{
		Object node = nodeForRow(row);
		// Null for a row the tree does not show, without asking the model.
		return (node == null) ? null : treeTableModel.getValueAt(node, column);
	}

	public boolean isCellEditable(int row, int column)
	{
		// A row the tree does not show passes null as the node.
		return treeTableModel.isCellEditable(nodeForRow(row), column);
	}

	public void setValueAt(Object value, int row, int column)
	{
		treeTableModel.setValueAt(value, nodeForRow(row), column);
	}

	protected void delayedFireTableDataChanged()
	{
		// Every model event queues its own full refresh, so a burst of events refreshes once per
		// event.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				fireTableDataChanged();
			}
		});
	}
}
