package com.evdevel.ui.treetable;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * Base of the tree-table models: keeps the root and the tree model listeners, finds a child's
 * index by walking the children and lets only the tree column be edited (the tree column's
 * "editor" forwards clicks to the tree so that nodes expand and collapse).
 */
public abstract class AbstractTreeTableModel implements TreeTableModel
{
	protected Object root;

	protected EventListenerList listenerList = new EventListenerList();

	public AbstractTreeTableModel(Object root)
	{
		this.root = root;
	}

	public Object getRoot()
	{
		return root;
	}

	/**
	 * Replaces the whole tree: the views rebuild it from the new root.
	 */
	public void setRoot(Object root)
	{
		this.root = root;
		// The event path is the new root alone with no child indices, which listeners take as a
		// change of everything below the root.
		fireTreeStructureChanged(this, new Object[] { root }, null, null);
	}

	public boolean isLeaf(Object node)
	{
		// A node with no children counts as a leaf, so an empty node shows no expand handle.
		return getChildCount(node) == 0;
	}

	/**
	 * Values are changed through setValueAt, so a path edit leaves the model as it is.
	 */
	public void valueForPathChanged(TreePath path, Object newValue)
	{
	}

	public int getIndexOfChild(Object parent, Object child)
	{
		// Compares with equals, so a child equal to another node gets that node's index; -1 when
		// no child matches.
		for (int i = 0; i < getChildCount(parent); i++)
		{
			if (getChild(parent, i).equals(child))
			{
				return i;
			}
		}
		return -1;
	}

	public void addTreeModelListener(TreeModelListener l)
	{
		listenerList.add(TreeModelListener.class, l);
	}

	public void removeTreeModelListener(TreeModelListener l)
	{
		listenerList.remove(TreeModelListener.class, l);
	}

	public Class getColumnClass(int column)
	{
		// Subclasses return TreeTableModel.class for the tree column; with Object everywhere no
		// cell is editable.
		return Object.class;
	}

	/**
	 * The tree column stays "editable" so that its editor gets the mouse events that expand and
	 * collapse the nodes; the other columns are read only.
	 */
	public boolean isCellEditable(Object node, int column)
	{
		return getColumnClass(column) == TreeTableModel.class;
	}

	public void setValueAt(Object aValue, Object node, int column)
	{
	}

	protected void fireTreeNodesChanged(Object source, Object[] path, int[] childIndices, Object[] children)
	{
		// One event object is built and handed to every listener.
		TreeModelEvent e = new TreeModelEvent(source, path, childIndices, children);
		Object[] listeners = listenerList.getListenerList();
		// getListenerList holds class and listener pairs, hence the start at length - 2 and the
		// step of 2; going backwards tells the last added listener first.
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == TreeModelListener.class)
			{
				((TreeModelListener) listeners[i + 1]).treeNodesChanged(e);
			}
		}
	}

	protected void fireTreeNodesInserted(Object source, Object[] path, int[] childIndices, Object[] children)
	{
		TreeModelEvent e = new TreeModelEvent(source, path, childIndices, children);
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == TreeModelListener.class)
			{
				((TreeModelListener) listeners[i + 1]).treeNodesInserted(e);
			}
		}
	}

	protected void fireTreeNodesRemoved(Object source, Object[] path, int[] childIndices, Object[] children)
	{
		TreeModelEvent e = new TreeModelEvent(source, path, childIndices, children);
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == TreeModelListener.class)
			{
				((TreeModelListener) listeners[i + 1]).treeNodesRemoved(e);
			}
		}
	}

	protected void fireTreeStructureChanged(Object source, Object[] path, int[] childIndices, Object[] children)
	{
		TreeModelEvent e = new TreeModelEvent(source, path, childIndices, children);
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == TreeModelListener.class)
			{
				((TreeModelListener) listeners[i + 1]).treeStructureChanged(e);
			}
		}
	}
}
