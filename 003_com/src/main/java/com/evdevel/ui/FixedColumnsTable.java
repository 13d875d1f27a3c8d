/*
 * Shows one TableModel as two JTables that share the same rows. The first mFixedTableColumns
 * columns go to a second table held by TableFixedColumnsViewPort, and the remaining columns stay
 * in this table inside CustomScrollPane. Two inner adapter models split the column range over
 * mTableModel: one keeps indexes as they are, the other shifts them by the fixed count. Public
 * methods that take a whole-table column index send an index below the fixed count to the fixed
 * table and subtract the fixed count for this table. setModel does nothing until
 * GetDisplayComponent is first called, so the split models are only built at that point.
 */
package com.evdevel.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import com.evdevel.ui.treetable.HeaderClickEvent;
import com.evdevel.ui.treetable.ColumnClickEvent;
import com.evdevel.ui.treetable.ColumnClickListener;
import com.evdevel.ui.treetable.HeaderClickListener;
import com.evdevel.ui.treetable.HeaderEvent;
import com.evdevel.ui.treetable.TableHeaderEvent;
import com.evdevel.ui.treetable.TableHeaderListener;

/** 
 *create a JTable that will have your choosed columns fixed
 */
public class FixedColumnsTable extends AbstractFixedColumnsTable {
	private TableFixedColumnsViewPort mFixedColumns; 

	/**
	 * Set on the first SetColumnWidth call and cleared by Reset.
	 */
	private boolean mPrefsLoaded = false;

	public FixedColumnsTable(TableModel model, int fixedColumnsCount) {
		// Construct table with default cols
		super();
		// remove ability to drag header
		getTableHeader().setReorderingAllowed(false);

		// Only stored here, because setModel ignores calls until mTableModelSet is true.
		// GetDisplayComponent installs this model later.
		mTableModel = model;

		mFixedTableColumns = fixedColumnsCount;

		mScrollPane = new CustomScrollPane(this);
		// The viewport is created after the scroll pane because it receives that pane to attach
		// the fixed table to.
		mFixedColumns = new TableFixedColumnsViewPort(mScrollPane, this);

		AbstractUserInterface.setupTable(this);
	}
	
	public int GetColumnCount() {
		return mTableModel.getColumnCount();
	}

	private CustomScrollPane mScrollPane;

	/**
	 * Gates setModel. This keeps any model set from the superclass constructor, or before display,
	 * from replacing the split models.
	 */
	private boolean mTableModelSet = false;
	
	public void SetBackgroundMessage(String message, Displayable updateAction) {
		mScrollPane.SetBackgroundMessage(message);
		mScrollPane.SetUpdateAction(updateAction);
		
	}
	
	public JScrollPane GetScroll() {
		return (JScrollPane) mScrollPane;
	}
	
	public JTableHeader GetFixedTableHeader() {
		return mFixedColumns.GetTable().getTableHeader();
	}
	// set show vertical lines flag
	public void setShowVerticalLines(boolean showVerticalLines) {
		super.setShowVerticalLines(showVerticalLines);
		if (mFixedColumns != null && mFixedColumns.GetTable() != null)
			mFixedColumns.GetTable().setShowVerticalLines(showVerticalLines);
	}
	
	public void setShowGrid(boolean showGrid) {
		super.setShowGrid(showGrid);
		if (mFixedColumns != null && mFixedColumns.GetTable() != null)
			mFixedColumns.GetTable().setShowGrid(showGrid);
	}

	public void setShowHorizontalLines(boolean showHorizontalLines) {
		super.setShowHorizontalLines(showHorizontalLines);
		if (mFixedColumns != null && mFixedColumns.GetTable() != null)
			mFixedColumns.GetTable().setShowHorizontalLines(showHorizontalLines);
	}	

	public void setIntercellSpacing(Dimension dimension) {
		super.setIntercellSpacing(dimension);
		if (mFixedColumns != null && mFixedColumns.GetTable() != null)
			mFixedColumns.GetTable().setIntercellSpacing(dimension);
	}	

	/**
	 * The model passed in becomes the whole-table model. This table receives a fresh shifted view
	 * and the fixed table a fresh unshifted view, so each call rebuilds both adapters.
	 */
	public void setModel(TableModel model) {
		if(!mTableModelSet)
		{
			// Returns early on calls made before GetDisplayComponent. Those include calls from the
			// JTable constructor, which run before this class's fields are initialised.
			return;
		}
		mTableModel = model;
		super.setModel(new ScrollableColumnsTableModel());
		RowHeaderTableModel rowHeaderModel = new RowHeaderTableModel();
		mFixedColumns.SetRowHeaderTableModel(rowHeaderModel);
		
		// make the fixed columns table refresh its rows and selection
		mFixedColumns.GetTable().tableChanged(new TableModelEvent(rowHeaderModel));
	}	
	
	// set this table to have same rows height as other one
	public void setRowHeight(int rowHeight) {
		super.setRowHeight(rowHeight);
		if (mFixedColumns != null && mFixedColumns.GetTable() != null)
			mFixedColumns.GetTable().setRowHeight(rowHeight);
	}		

	// revalidate other table too
	public void revalidate() {
		super.revalidate();
		if (mFixedColumns != null && mFixedColumns.GetTable() != null)
			mFixedColumns.GetTable().revalidate();
	}

	/**
	 * Adds up the widths of the fixed columns. For example, two fixed columns of 80 and 120 pixels
	 * give 200. The result is 0 when the fixed table has fewer columns than the fixed count, as
	 * happens before the model is installed.
	 */
	public int GetFixedColumnsWidh() {
		if(mFixedColumns.GetTable().getColumnCount() < mFixedTableColumns)
		{
			return 0;
		}
		int fcWidth = 0;
		for (int i = 0; i < mFixedTableColumns; i++)
		{
			fcWidth += GetColumnWidth(i);
		}
		return fcWidth;
	}
	
	public int GetScrollSize() {
		return mScrollPane.getWidth();
	}

	public boolean IsInitialized() {
		return mTableModelSet;
	}

	/**
	 * Copies this table's row height to the fixed table so the rows of both tables line up. The
	 * first call then turns on mTableModelSet and installs mTableModel. Returns the scroll pane,
	 * which holds both tables.
	 */
	public JComponent GetDisplayComponent() {
		if (mFixedColumns.GetTable().getRowHeight() != this.getRowHeight()) {
			mFixedColumns.GetTable().setRowHeight(this.getRowHeight());
		}
		if (!mTableModelSet) {
			mTableModelSet = true;
			setModel(mTableModel);	
		}
		return (JComponent) mScrollPane;
	}
	
	public int getRowCount() {
		// This is reached during the JTable constructor, before mTableModel is assigned, so it
		// returns 0 in that case.
		if (mTableModel == null)
			return(0);
		else
			return mTableModel.getRowCount();
	}
	
	public TableModel getTableModel() {
		return mTableModel;
	}
	
	public void AddMouseListener(MouseListener listener) {
		super.addMouseListener(listener);

		mFixedColumns.GetTable().addMouseListener(listener);
	}
	public void AddMouseMotionListener(MouseMotionListener listener) {
		super.addMouseMotionListener(listener);

		mFixedColumns.GetTable().addMouseMotionListener(listener);
	}
	
	/**
	 * Takes a whole-table column index. With 2 fixed columns, column 1 is read from the fixed
	 * table and column 5 is read from this table at column 3. Both lookups go through each
	 * JTable's view-to-model mapping.
	 */
	public Object GetValueAt(int row, int column) {
		if(column < mFixedTableColumns)
			return mFixedColumns.GetTable().getValueAt(row, column);
		else
			return getValueAt(row, column - mFixedTableColumns);
	}
	
	/**
	 * The result is a whole-table index. A point in the fixed table gives its own column, and a
	 * point in this table is offset by the fixed count.
	 */
	public int ColumnAtPoint(MouseEvent event) {
		if(event.getSource().equals(mFixedColumns.GetTable()))
			return mFixedColumns.GetTable().columnAtPoint(event.getPoint());
		else
			return mFixedTableColumns + columnAtPoint(event.getPoint());
	}
	
	public void SetCursor(Cursor c) {
		super.setCursor(c);

		mFixedColumns.GetTable().setCursor(c);
	}

	public int GetColumnWidth(int col) {
		if (col < mFixedTableColumns) {
			return mFixedColumns.GetTable().getColumnModel().getColumn(col).getWidth() ;
		} else {
			return getColumnModel().getColumn(col - mFixedTableColumns).getWidth() ;
		}
	}

	/**
	 * Any call turns on mPrefsLoaded. The minimum width is set to 0 first so a width below the
	 * column's default minimum is not raised. Then both the preferred and the current width are
	 * set.
	 */
	public void SetColumnWidth(int col, int width) {
		if (!mPrefsLoaded) {
			mPrefsLoaded = true;
		}
		if (col < mFixedTableColumns) {
			mFixedColumns.GetTable().getColumnModel().getColumn(col).setMinWidth(0);
			mFixedColumns.GetTable().getColumnModel().getColumn(col).setPreferredWidth(width);
			mFixedColumns.GetTable().getColumnModel().getColumn(col).setWidth(width);
		} else {
			getColumnModel().getColumn(
					col - mFixedTableColumns).setMinWidth(0);
			getColumnModel().getColumn(
					col - mFixedTableColumns).setPreferredWidth(width);
			getColumnModel().getColumn(
					col - mFixedTableColumns).setWidth(width);
		}
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.JTable#setDefaultRenderer(java.lang.Class, javax.swing.table.TableCellRenderer)
	 */
	public void setDefaultRenderer(Class columnClass, final TableCellRenderer renderer) {
		// This table passes its own view column to the wrapper, which adds the fixed count so the
		// shared renderer always receives a whole-table index. The fixed table gets the renderer
		// unwrapped because its indexes already match.
		super.setDefaultRenderer(columnClass, new TableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus,
					int row, int column) {
				return renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column + mFixedTableColumns);
			}
		});
		if (mFixedColumns != null)
			mFixedColumns.SetRowHeaderTableCellRenderer(columnClass, renderer);
	}
	
	public void SetHeaderRenderer(final TableCellRenderer renderer) {
		// Applies the same whole-table index shift as setDefaultRenderer, but to header cells.
		getTableHeader().setDefaultRenderer(new TableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus,
					int row, int column) {
				return renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column + mFixedTableColumns);
			}
		});
		
		mFixedColumns.SetRowHeaderTableHeaderRenderer(renderer);
	}

	/**
	 * Exposes only the columns after the fixed ones. Every column index is shifted by
	 * mFixedTableColumns into mTableModel. Listeners are attached to mTableModel through a wrapper
	 * that shifts event columns back and drops events for the fixed columns.
	 */
	class ScrollableColumnsTableModel implements TableModel {

		public ScrollableColumnsTableModel() {
			super();
		}

		// Get column count
		public int getColumnCount() {
			// The split gives the non-fixed columns only. For example, 7 model columns with 2
			// fixed give 5 columns here.
			return mTableModel.getColumnCount() - mFixedTableColumns;
		}

		// Get row count
		public int getRowCount() {
			return mTableModel.getRowCount();
		}

		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Cells are never editable through this view, whatever mTableModel reports.
			return false;
		}

		public Class getColumnClass(int columnIndex) {
			return mTableModel.getColumnClass(columnIndex + mFixedTableColumns);
		}

		// Get value at cell
		public Object getValueAt(int row, int column) {
			return mTableModel.getValueAt(row, column + mFixedTableColumns);
		}

		// method that set value in a cell
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			mTableModel.setValueAt(aValue, rowIndex, columnIndex + mFixedTableColumns);
		}

		// get column names
		public String getColumnName(int column) {
			return mTableModel.getColumnName(column + mFixedTableColumns);
		}

		/**
		 * Maps each caller's listener to the wrapper registered on mTableModel, so
		 * removeTableModelListener can find and remove that wrapper.
		 */
		private final Map<TableModelListener, TableModelListener> mShiftedListeners = new HashMap<TableModelListener, TableModelListener>();

		public void addTableModelListener(final TableModelListener listener) {
			TableModelListener shifted = new TableModelListener() {
				public void tableChanged(TableModelEvent e) {
					int column = e.getColumn();
					// Events that cover all columns are passed on unchanged, with mTableModel
					// still as their source.
					if (column == TableModelEvent.ALL_COLUMNS) {
						listener.tableChanged(e);
						return;
					}
					// Changes that touch only fixed columns are dropped because this view does not
					// show them. Any other change is reissued with its column shifted, so with 2
					// fixed columns, model column 4 becomes column 2.
					if (column < mFixedTableColumns)
						return;
					listener.tableChanged(new TableModelEvent(ScrollableColumnsTableModel.this, e.getFirstRow(), e.getLastRow(), column - mFixedTableColumns, e.getType()));
				}
			};
			mShiftedListeners.put(listener, shifted);
			mTableModel.addTableModelListener(shifted);
		}

		public void removeTableModelListener(TableModelListener listener) {
			TableModelListener shifted = mShiftedListeners.remove(listener);
			// Falls back to the given listener when no wrapper was recorded for it.
			mTableModel.removeTableModelListener(shifted != null ? shifted : listener);
		}
	}

	/**
	 * Exposes the first mFixedTableColumns columns with the same indexes as mTableModel. Listeners
	 * are registered on mTableModel directly, so they receive every event unfiltered.
	 */
	class RowHeaderTableModel implements TableModel{

		public RowHeaderTableModel() {
			super();
		}

		// Get column count
		public int getColumnCount() {
			return mFixedTableColumns;
		}

		// Get row count
		public int getRowCount() {
			return mTableModel.getRowCount();
		}

		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// The fixed columns are likewise never editable here.
			return false;
		}

		public Class getColumnClass(int columnIndex) {
			return mTableModel.getColumnClass(columnIndex);
		}

		// Get value at cell
		public Object getValueAt(int row, int column) {
			return mTableModel.getValueAt(row, column);
		}

		// method that set value in a cell
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			mTableModel.setValueAt(aValue, rowIndex, columnIndex);
		}

		// get column names
		public String getColumnName(int column) {
			return mTableModel.getColumnName(column);
		}

		public void addTableModelListener(TableModelListener listener) {
			mTableModel.addTableModelListener(listener);
		}

		public void removeTableModelListener(TableModelListener listener) {
			mTableModel.removeTableModelListener(listener);
		}
	}

	// repaint on other table too
	public void repaint() {
		super.repaint();
		if (mFixedColumns != null)
			mFixedColumns.repaint();
	}

	public int GetFixedColumnCount() {
		return mFixedTableColumns;
	}

	public void AddHeaderMouseMotionListener(MouseMotionListener listener) {
		mFixedColumns.GetTable().getTableHeader().addMouseMotionListener(listener);
		getTableHeader().addMouseMotionListener(listener);
	}
	
	// header clicks are reported with the column index of the whole table
	public void AddHeaderListener(final HeaderClickListener clickListener) {
		// A fixed-header index is already a whole-table index. Each click handler repaints its
		// header after the listener has run.
		mFixedColumns.GetTable().getTableHeader().addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent me) {
				JTableHeader h = (JTableHeader) me.getSource();
				int col = h.columnAtPoint(me.getPoint());
				HeaderClickEvent e = new HeaderClickEvent(col, me);
				clickListener.headerClicked(e);
				h.repaint();
			}
		});
		getTableHeader().addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent me) {
				JTableHeader h = (JTableHeader) me.getSource();
				int col = h.columnAtPoint(me.getPoint());
				// Adds the fixed count, so with 2 fixed columns, a click on the first scrollable
				// column reports column 2.
				HeaderClickEvent e = new HeaderClickEvent(mFixedTableColumns + col, me);
				clickListener.headerClicked(e);
				h.repaint();
			}
		});
	}

	public void AddHeaderListener(final TableHeaderListener listener) {
		// Adapts the listener to a HeaderClickListener, so it gets the same whole-table column
		// index.
		AddHeaderListener(new HeaderClickListener() {
			public void headerClicked(HeaderEvent e) {
				listener.onHeaderClick(new TableHeaderEvent(e.getColumn(), e.getMouseEvent()));
			}
		});
	}

	public void AddHeaderListener(final ColumnClickListener listener) {
		AddHeaderListener(new HeaderClickListener() {
			public void headerClicked(HeaderEvent e) {
				listener.columnClicked(new ColumnClickEvent(e.getColumn(), e.getMouseEvent()));
			}
		});
	}

    public void AddHeaderResizeListener(MouseListener listener) {
    	// Registers the same listener on both headers, so it receives mouse events from each of
    	// them.
    	mFixedColumns.GetTable().getTableHeader().addMouseListener(listener);
		getTableHeader().addMouseListener(listener);
	}

	public boolean IsPrefsLoaded() {
		return mPrefsLoaded;
	}
	
	public void Reset() {
		mPrefsLoaded = false;
	}

	public void setSelectionMode(int mode) {
		super.setSelectionMode(mode);
		// The two tables keep separate selection models, so the mode is set on both.
		mFixedColumns.GetTable().setSelectionMode(mode);
	}

	public void AddListSelectionListener(ListSelectionListener listener) {
		// Registers the listener only through the viewport, never on this table's own selection
		// model.
		mFixedColumns.AddListSelectionListener(listener);
	}
}
