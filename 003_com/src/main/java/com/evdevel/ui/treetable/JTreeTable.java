package com.evdevel.ui.treetable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A table whose first column (the column of class TreeTableModel) shows a tree: the rows of the
 * table are the rows the tree shows, and clicking a node's handle expands or collapses it.
 * Tree and table share one selection.
 */
public class JTreeTable extends JTable
{
	/**
	 * The tree that paints the tree column, one row at a time.
	 */
	protected TreeTableCellRenderer tree;

	public JTreeTable(TreeTableModel treeTableModel, TreeCellRenderer renderer)
	{
		super();

		tree = new TreeTableCellRenderer(treeTableModel, renderer);

		// The adapter takes its rows from the tree, so the tree must be built before the model is
		// set.
		super.setModel(new TreeTableModelAdapter(treeTableModel, tree));

		// One wrapper serves both views: the tree uses it directly and the table uses its list
		// model, so a selection in either shows in both.
		ListToTreeSelectionModelWrapper selectionWrapper = new ListToTreeSelectionModelWrapper();
		tree.setSelectionModel(selectionWrapper);
		setSelectionModel(selectionWrapper.getListSelectionModel());

		// The renderer of the tree column is the tree itself.
		setDefaultRenderer(TreeTableModel.class, tree);
		setDefaultEditor(TreeTableModel.class, new TreeTableCellEditor());

		// No grid and no spacing, so the tree rows painted cell by cell join without gaps.
		setShowGrid(false);
		setIntercellSpacing(new Dimension(0, 0));

		// the tree rows must have the height of the table rows
		if (tree.getRowHeight() < 1)
		{
			// A tree with variable row heights (below 1) gets 18; the setRowHeight override passes
			// it on to the tree.
			setRowHeight(18);
		}
		else
		{
			tree.setRowHeight(getRowHeight());
		}
	}

	/**
	 * Shows another model: the tree and the table rows both follow it.
	 */
	public void setModel(TreeTableModel treeTableModel)
	{
		// The tree takes the new model first so the new adapter counts the new model's rows.
		tree.setModel(treeTableModel);
		super.setModel(new TreeTableModelAdapter(treeTableModel, tree));
	}

	public JTree getTree()
	{
		return tree;
	}

	public void addTreeSelectionListener(TreeSelectionListener listener)
	{
		tree.addTreeSelectionListener(listener);
	}

	/**
	 * Expands every node, the ones that come into view included.
	 */
	public void expandAllNodes()
	{
		for (int i = 0; i < tree.getRowCount(); i++)
		{
			tree.expandRow(i);
		}
	}

	/**
	 * Collapses every node below the root; the root row stays expanded when it is shown.
	 */
	public void CollapseAllNodes()
	{
		// Going from the bottom up means collapsing a row never shifts the rows still to be
		// visited, since it only removes rows below it.
		for (int i = tree.getRowCount() - 1; i >= 0; i--)
		{
			if (i == 0 && tree.isRootVisible())
			{
				continue;
			}
			tree.collapseRow(i);
		}
	}

	@Override
	public void updateUI()
	{
		super.updateUI();
		// JTable's constructor calls updateUI before the tree is assigned, hence the null check.
		if (tree != null)
		{
			tree.updateUI();
		}
	}

	/**
	 * The tree column is never shown as edited: its "editor" only passes the clicks on to the tree.
	 */
	@Override
	public int getEditingRow()
	{
		// Returning -1 makes the tree column paint through its renderer even while its editor is
		// active.
		return (getColumnClass(editingColumn) == TreeTableModel.class) ? -1 : editingRow;
	}

	@Override
	public void setRowHeight(int rowHeight)
	{
		super.setRowHeight(rowHeight);
		// The tree's own override calls back here; the inequality check stops the two overrides
		// from calling each other without end.
		if (tree != null && tree.getRowHeight() != rowHeight)
		{
			tree.setRowHeight(getRowHeight());
		}
	}

	/**
	 * Called each time a cell of the tree column is painted, with the node of that row; gives the
	 * cell the table's selection or normal colors. Subclasses add to it (tool tips ...).
	 */
	protected void PaintCell(JTree tree, JTable table, Object nodeValue,
			boolean selected, boolean expanded, int row, int column)
	{
		if (selected)
		{
			tree.setBackground(table.getSelectionBackground());
			tree.setForeground(table.getSelectionForeground());
		}
		else
		{
			tree.setBackground(table.getBackground());
			tree.setForeground(table.getForeground());
		}
	}

	/**
	 * The renderer of the tree column: a tree as high as the table that paints, for each cell,
	 * the tree row of that cell.
	 */
	public class TreeTableCellRenderer extends JTree implements TableCellRenderer
	{
		/**
		 * The row being painted.
		 */
		protected int visibleRow;

		public TreeTableCellRenderer(TreeModel model, TreeCellRenderer renderer)
		{
			super(model);
			if (renderer != null)
			{
				setCellRenderer(renderer);
			}
		}

		@Override
		public void updateUI()
		{
			super.updateUI();
			// the tree's node renderer paints no background of its own over the row colors
			TreeCellRenderer tcr = getCellRenderer();
			if (tcr instanceof DefaultTreeCellRenderer)
			{
				DefaultTreeCellRenderer dtcr = (DefaultTreeCellRenderer) tcr;
				dtcr.setTextSelectionColor(javax.swing.UIManager.getColor("Table.selectionForeground"));
				dtcr.setBackgroundSelectionColor(javax.swing.UIManager.getColor("Table.selectionBackground"));
			}
		}

		@Override
		public void setRowHeight(int rowHeight)
		{
			// Only fixed heights are taken: painting by row offset needs every tree row as high as
			// a table row.
			if (rowHeight > 0)
			{
				super.setRowHeight(rowHeight);
				// Same guard as in the table's override, in the other direction.
				if (JTreeTable.this.getRowHeight() != rowHeight)
				{
					JTreeTable.this.setRowHeight(getRowHeight());
				}
			}
		}

		@Override
		public void setBounds(int x, int y, int w, int h)
		{
			// The tree always starts at y 0 and is as high as the whole table, whatever cell
			// bounds it gets, so every row exists to be painted.
			super.setBounds(x, 0, w, JTreeTable.this.getHeight());
		}

		@Override
		public void paint(Graphics g)
		{
			// Shifts the tree up past the rows above, e.g. row 3 at height 18 paints from y -54,
			// so only that row lands in the cell.
			g.translate(0, -visibleRow * getRowHeight());
			super.paint(g);
		}

		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column)
		{
			// Read by paint, which the table calls right after this method for the same cell.
			visibleRow = row;
			TreePath path = getPathForRow(row);
			Object node = (path == null) ? null : path.getLastPathComponent();
			PaintCell(this, table, node, isSelected, isExpanded(row), row, column);
			return this;
		}
	}

	/**
	 * The editor of the tree column: passes a mouse press on to the tree, which expands or
	 * collapses the node under it, and never starts editing.
	 */
	public class TreeTableCellEditor extends AbstractCellEditor implements TableCellEditor
	{
		public Component getTableCellEditorComponent(JTable table, Object value,
				boolean isSelected, int r, int c)
		{
			// Never installed, because isCellEditable always returns false.
			return tree;
		}

		public Object getCellEditorValue()
		{
			return null;
		}

		@Override
		public boolean isCellEditable(EventObject e)
		{
			if (e instanceof MouseEvent)
			{
				MouseEvent me = (MouseEvent) e;
				// Looks for the tree column, from the last column to the first.
				for (int counter = getColumnCount() - 1; counter >= 0; counter--)
				{
					if (getColumnClass(counter) == TreeTableModel.class)
					{
						// the tree sees the event in its own coordinates
						MouseEvent newME = new MouseEvent(tree, me.getID(), me.getWhen(),
								me.getModifiers(), me.getX() - getCellRect(0, counter, true).x,
								me.getY(), me.getClickCount(), me.isPopupTrigger());
						tree.dispatchEvent(newME);
						// A left press is followed by a made-up release, so the tree sees a full
						// press and release pair.
						if ((me.getModifiers() & InputEvent.BUTTON1_MASK) != 0 && me.getID() == MouseEvent.MOUSE_PRESSED)
						{
							newME = new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, me.getWhen(),
									me.getModifiers(), me.getX() - getCellRect(0, counter, true).x,
									me.getY(), me.getClickCount(), me.isPopupTrigger());
							tree.dispatchEvent(newME);
						}
						break;
					}
				}
			}
			// False keeps the table from starting an edit; the tree has already handled the click.
			return false;
		}
	}

	/**
	 * The tree's selection model, kept equal to the table's list selection.
	 */
	public class ListToTreeSelectionModelWrapper extends DefaultTreeSelectionModel
	{
		/**
		 * Set while one side updates the other, so the listener triggered in turn does not update
		 * back.
		 */
		protected boolean updatingListSelectionModel;

		public ListToTreeSelectionModelWrapper()
		{
			super();
			getListSelectionModel().addListSelectionListener(new ListSelectionHandler());
		}

		public ListSelectionModel getListSelectionModel()
		{
			return listSelectionModel;
		}

		@Override
		public void resetRowSelection()
		{
			// The tree's reset writes into the list model, whose listener would call
			// updateSelectedPathsFromSelectedRows; the flag turns that call into a no-op.
			if (!updatingListSelectionModel)
			{
				updatingListSelectionModel = true;
				try
				{
					super.resetRowSelection();
				}
				finally
				{
					updatingListSelectionModel = false;
				}
			}
		}

		protected void updateSelectedPathsFromSelectedRows()
		{
			if (updatingListSelectionModel)
			{
				return;
			}
			updatingListSelectionModel = true;
			try
			{
				// Both are -1 when nothing is selected; then the tree selection is only cleared.
				int min = listSelectionModel.getMinSelectionIndex();
				int max = listSelectionModel.getMaxSelectionIndex();

				clearSelection();
				if (min != -1 && max != -1)
				{
					for (int counter = min; counter <= max; counter++)
					{
						if (listSelectionModel.isSelectedIndex(counter))
						{
							// Rows past the tree's row count give null paths and are skipped.
							TreePath selPath = tree.getPathForRow(counter);
							if (selPath != null)
							{
								addSelectionPath(selPath);
							}
						}
					}
				}
			}
			finally
			{
				updatingListSelectionModel = false;
			}
		}

		class ListSelectionHandler implements ListSelectionListener
		{
			public void valueChanged(ListSelectionEvent e)
			{
				updateSelectedPathsFromSelectedRows();
			}
		}
	}

	/**
	 * Header listener of the tree tables: a click on a header ends a running edit and repaints the
	 * header, whose renderer shows the sort state.
	 */
	public class HeaderMouseListener extends MouseAdapter
	{
		@Override
		public void mouseClicked(MouseEvent e)
		{
			if (isEditing())
			{
				// Ends the edit before the repaint so no editor stays open over a changed header.
				getCellEditor().stopCellEditing();
			}
			getTableHeader().repaint();
		}
	}
}
