/*
 * Provides a row-header viewport that keeps a JTreeTable fixed at the left of a scroll pane whose
 * scrolling body is a separate JTable. The constructor makes this viewport the scroll pane's row
 * header and puts the tree table's header in the upper-left corner. A resize listener re-installs
 * the corners and matches this viewport's width to the tree table. Mouse events on the tree table
 * are passed on to its tree, and row selection is mirrored in both directions by a pair of
 * RowSelectionSync listeners that switch each other off while copying.
 */
package com.evdevel.ui;

import com.evdevel.ui.treetable.AbstractTreeTableModel;
import com.evdevel.ui.treetable.JTreeTable;
import com.evdevel.ui.treetable.TreeTableModel;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;

public class TreeTableFixedColumnsViewPort extends JViewport
{
	private JScrollPane mScrollPane;

	private JTreeTable mFixedRowTable;

	private JTable mBodyTable;

	private JPanel mWhitePanel;

	public TreeTableFixedColumnsViewPort(JScrollPane scrollPane, JTable tab)
	{
		// This overload passes a tree table of an empty model, whose columns and rows come
		// when SetRowHeaderTableModel supplies a model.
		this(scrollPane, tab, new JTreeTable(new AbstractTreeTableModel(null)
		{
			public int getColumnCount() { return 0; }
			public String getColumnName(int column) { return null; }
			public Object getValueAt(Object node, int column) { return null; }
			public Object getChild(Object parent, int index) { return null; }
			public int getChildCount(Object parent) { return 0; }
		}, null));
	}

	public TreeTableFixedColumnsViewPort(JScrollPane scrollPane,
			JTable bodyTable, JTreeTable rowHeaderTree)
	{

		mScrollPane = scrollPane;
		mBodyTable = bodyTable;

		mWhitePanel = new JPanel();
		mWhitePanel.setOpaque(true);
		mWhitePanel.setForeground(mBodyTable.getForeground());
		mWhitePanel.setBackground(mBodyTable.getBackground());

		setOpaque(true);
		setForeground(mBodyTable.getForeground());
		setBackground(mBodyTable.getBackground());

		mFixedRowTable = rowHeaderTree;

		// The calls that follow override anything setupTable sets for the same properties, because
		// they run after it.
		AbstractUserInterface.setupTable(mFixedRowTable);

		mFixedRowTable.setAutoscrolls(false);
		mFixedRowTable.setShowVerticalLines(false);
		mFixedRowTable.setIntercellSpacing(new Dimension(0, 1));

		// With auto-resize off, the table's width is the sum of its column widths, and the resize
		// listener copies that width onto this viewport.
		mFixedRowTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		setView(mFixedRowTable);

		mFixedRowTable.addComponentListener(new ComponentListener()
		{
			public void componentHidden(ComponentEvent e)
			{

			}

			public void componentMoved(ComponentEvent e)
			{

			}

			// When the tree table's width changes, for example after a new model, the corners and
			// row header are set again, and this viewport's preferred and actual width follow the
			// table while keeping the current height. Revalidating both this viewport and the
			// scroll pane makes the layout apply the new width. The lower-left corner panel uses
			// the body table's colours.
			public void componentResized(ComponentEvent e)
			{
				mScrollPane.setCorner(JScrollPane.UPPER_LEFT_CORNER,
						mFixedRowTable.getTableHeader());
				mScrollPane.setCorner(JScrollPane.LOWER_LEFT_CORNER,
						mWhitePanel);
				mScrollPane.setRowHeader(TreeTableFixedColumnsViewPort.this);
				setPreferredSize(new Dimension(mFixedRowTable.getWidth(),
						getHeight()));
				setSize(mFixedRowTable.getWidth(), getHeight());
				TreeTableFixedColumnsViewPort.this.revalidate();
				mScrollPane.revalidate();
			}

			public void componentShown(ComponentEvent e)
			{

			}
		});

		// Only click, enter, exit, press and release events are passed on, and each one is
		// dispatched unchanged to the tree inside the tree table.
		mFixedRowTable.addMouseListener(new MouseListener()
		{

			public void mouseClicked(MouseEvent e)
			{
				SendEvent(e);
			}

			public void mouseEntered(MouseEvent e)
			{
				SendEvent(e);
			}

			public void mouseExited(MouseEvent e)
			{
				SendEvent(e);
			}

			public void mousePressed(MouseEvent e)
			{
				SendEvent(e);
			}

			public void mouseReleased(MouseEvent e)
			{
				SendEvent(e);
			}

		});

		mScrollPane.setCorner(JScrollPane.UPPER_LEFT_CORNER, mFixedRowTable
				.getTableHeader());
		mScrollPane.setRowHeader(this);

		TreeTableFixedColumnsViewPort
				.SynchronizeRowSelection(mFixedRowTable, mBodyTable);
	}

	private void SendEvent(MouseEvent e)
	{
		mFixedRowTable.getTree().dispatchEvent(e);
	}

	public JTreeTable GetTreeTable()
	{
		return mFixedRowTable;
	}

	public void SetRowHeaderTableHeaderRenderer(TableCellRenderer renderer)
	{
		mFixedRowTable.getTableHeader().setDefaultRenderer(renderer);
	}

	public void SetRowHeaderTableCellRenderer(Class columnClass,
			TableCellRenderer renderer)
	{
		mFixedRowTable.setDefaultRenderer(columnClass, renderer);
	}

	/**
	 * Selection is copied by row index, so the two tables must list their rows in the same order
	 * for the mirrored selection to match.
	 */
	public static void SynchronizeRowSelection(JTable table1, JTable table2)
	{
		RowSelectionSync sync1 = new TreeTableFixedColumnsViewPort.RowSelectionSync(
				table1, table2);
		RowSelectionSync sync2 = new TreeTableFixedColumnsViewPort.RowSelectionSync(
				table2, table1);

		sync1.setPeer(sync2);
		sync2.setPeer(sync1);

		table1.getSelectionModel().addListSelectionListener(sync1);
		table2.getSelectionModel().addListSelectionListener(sync2);
	}

	/**
	 * The listener is added to both tables, so one user selection can reach it twice: once from
	 * the source table and once from the mirrored change.
	 */
	public void AddListSelectionListener(ListSelectionListener listener)
	{
		mFixedRowTable.getSelectionModel().addListSelectionListener(listener);
		mBodyTable.getSelectionModel().addListSelectionListener(listener);
	}

	public void SetRowHeaderTableModel(TreeTableModel model)
	{
		mFixedRowTable.setModel(model);
	}

	public JViewport GetRowHeader()
	{
		return mScrollPane.getRowHeader();
	}

	/**
	 * Synchronizes the selection of tables.
	 */
	static class RowSelectionSync implements ListSelectionListener
	{

		/**
		 * Set to false by the peer while it copies a selection, so that the events fired by that
		 * copy do not echo back.
		 */
		private boolean enabled = true;

		private JTable source;

		private JTable target;

		private RowSelectionSync peer;

		public RowSelectionSync(JTable source, JTable target)
		{
			this.source = source;
			this.target = target;
		}

		public void setPeer(RowSelectionSync peer)
		{
			this.peer = peer;
		}

		public void setEnabled(boolean enabled)
		{
			this.enabled = enabled;
		}

		/**
		 * Example: the user selects rows 2 and 5 in table1. This listener turns off its peer,
		 * clears table2, then adds rows 2 and 5 one at a time. The events table2 fires for those
		 * changes reach the disabled peer, which returns at once, and the peer is turned back on
		 * at the end.
		 */
		public void valueChanged(ListSelectionEvent e)
		{
			if (!enabled)
			{
				return;
			}
			peer.setEnabled(false);

			int[] selectedRows = source.getSelectedRows();
			// Clearing first removes target rows that are no longer selected in the source before
			// the current rows are added.
			target.getSelectionModel().clearSelection();

			Rectangle visibleRect = target.getVisibleRect();

			for (int i = 0; i < selectedRows.length; i++)
			{
				target.getSelectionModel().addSelectionInterval(selectedRows[i],
						selectedRows[i]);

				Rectangle selectedRow = target.getCellRect(selectedRows[i], 0,
						true);

				if (selectedRow != null)
				{
					// Keeping the visible x means scrolling only moves vertically. Because each
					// selected row is scrolled to in turn, the last selected row is the one left
					// in view.
					selectedRow.x = visibleRect.x;
					target.scrollRectToVisible(selectedRow);
				}
			}
			peer.setEnabled(true);
		}
	}

}
