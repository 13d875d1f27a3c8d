/*
 * Splits one table model across two JTables: the first mFixedTableColumns columns go to a fixed
 * table held by mFixedColumns, and this table shows the rest inside mScrollPane. The full model
 * stays in mTableModel, and FixedColumnsModel and NonFixedColumnsModel are views over it; the
 * second shifts every column index by the fixed count. Neither view exists until
 * GetDisplayComponent is first called, which sets mTableModelSet and then runs setModel. Helpers
 * such as GetValueAt, GetColumnWidth and SetColumnWidth take full-model column numbers and send
 * each one to the right table, while settings, cursors and listeners are applied to both tables.
 */
package com.evdevel.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import com.evdevel.ui.treetable.ColumnClickEvent;
import com.evdevel.ui.treetable.ColumnClickListener;

public class FixedColumnsTable extends JTable {
	/**
	 * The model is only stored here. JTable's own constructor has already called setModel with a
	 * default model, and that call returned early because mTableModelSet was still false.
	 */
	public FixedColumnsTable(TableModel tableModel, int nbFixedColumns) {
		// Do not allow reordering
		this.getTableHeader().setReorderingAllowed(false);
		mTableModel = tableModel;
		mFixedTableColumns = nbFixedColumns;
		
		mScrollPane = new CustomScrollPane(this);
		mFixedColumns = new TableFixedColumnsViewPort(mScrollPane, this);
		
	}
	
	/**
	 * Counts the full model's columns, whereas the inherited getColumnCount counts only this
	 * table's scrolling columns.
	 */
	public int GetColumnCount() {
		return mTableModel.getColumnCount();
	}
	
	public void SetBackgroundMessage(String message, UpdateAction action) {
		mScrollPane.SetBackgroundMessage(message);
		mScrollPane.SetUpdateAction(action);
	}
	
	public JScrollPane GetScroll() {
		return mScrollPane;
	}
	
	public JTableHeader GetFixedTableHeader() {
		return mFixedColumns.GetTable().getTableHeader();
	}
	
	/**
	 * The null checks cover calls made before the constructor body assigns mFixedColumns, such as
	 * those made during JTable's own construction.
	 */
	public void setShowVerticalLines(boolean show) {
		super.setShowVerticalLines(show);
		if(mFixedColumns != null && mFixedColumns.GetTable() != null)
			mFixedColumns.GetTable().setShowVerticalLines(show);
	}
	
	
	public void setShowGrid(boolean show) {
		super.setShowGrid(show);
		if(mFixedColumns != null && mFixedColumns.GetTable() != null)
			mFixedColumns.GetTable().setShowGrid(show);
	}
	
	public void setShowHorizontalLines(boolean show) {
		super.setShowHorizontalLines(show);
		if(mFixedColumns != null && mFixedColumns.GetTable() != null)
			mFixedColumns.GetTable().setShowHorizontalLines(show);
	}
	
	public void setIntercellSpacing(Dimension cellSpacing) {
		super.setIntercellSpacing(cellSpacing);
		if(mFixedColumns != null && mFixedColumns.GetTable() != null)
			mFixedColumns.GetTable().setIntercellSpacing(cellSpacing);
	}
	
	// Handle setting table models.
	public void setModel(TableModel tableModel) {
		// Ignore models set before the display component has been requested
		if(!mTableModelSet)
			return;
		
		// Each call builds new wrapper models that read from mTableModel, so the field is replaced
		// before they are created.
		mTableModel = tableModel;
			
		// This table shows only the non-fixed columns, so its column count is the full count minus
		// the fixed count.
		super.setModel(new NonFixedColumnsModel());
		FixedColumnsModel fixedColumnModel = new FixedColumnsModel();
		
		mFixedColumns.SetRowHeaderTableModel(fixedColumnModel);
		// A TableModelEvent built from just a source marks every row as updated, so the fixed
		// table reads the new model again.
		mFixedColumns.GetTable().tableChanged(new TableModelEvent(fixedColumnModel));
	}
	

	public void revalidate() {
		super.revalidate();
		if(mFixedColumns != null && mFixedColumns.GetTable() != null)
			mFixedColumns.GetTable().revalidate();
	}
	
	/**
	 * Adds up the widths of the fixed columns; for example, widths 80 and 120 give 200. It returns
	 * 0 when the fixed table has fewer columns than expected, as it does before
	 * GetDisplayComponent has built the models.
	 */
	public int GetFixedColumnsWidh() {
		if(mFixedColumns.GetTable().getColumnCount() < mFixedTableColumns )
			return 0;
		
		int fixedWidth = 0;
		for(int i = 0; i < mFixedTableColumns; i++)
			fixedWidth += GetColumnWidth(i);
		return fixedWidth;
	}
	
	public int GetScrollSize() {
		return mScrollPane.getWidth();
	}
	
	public boolean IsInitialized() {
		return mTableModelSet;
	}
	
	/**
	 * Returns the scroll pane. The first call builds the split models from the model given to the
	 * constructor.
	 */
	public JComponent GetDisplayComponent() {
		if(!mTableModelSet) {
			// setModel ignores calls until mTableModelSet is true, so the flag is set first or the
			// models are never built.
			mTableModelSet = true;
			this.setModel(mTableModel);
		}
		return mScrollPane;
	}
	
	/**
	 * Reports the full model's row count, or 0 while mTableModel is still unassigned.
	 */
	public int getRowCount() {
		if(mTableModel == null)
			return 0;
		return mTableModel.getRowCount();
	}
	
	public TableModel getTableModel() {
		return mTableModel;
	}
	
	public void AddMouseListener(MouseListener listener) {
		addMouseListener(listener);
		mFixedColumns.GetTable().addMouseListener(listener);
	}
	
	public void AddMouseMotionListener(MouseMotionListener listener) {
		addMouseMotionListener(listener);
		mFixedColumns.GetTable().addMouseMotionListener(listener);
	}
	
	/**
	 * With 2 fixed columns, full column 1 is read from the fixed table, and full column 5 is read
	 * from this table's column 3.
	 */
	public Object GetValueAt(int row, int column) {
		if(column < mFixedTableColumns)
			return mFixedColumns.GetTable().getValueAt(row, column);
		return this.getValueAt(row, column - mFixedTableColumns);
	}
	
	/**
	 * Turns a point in either table into a full-model column. An index from the fixed table is
	 * used as is, and an index from this table is raised by the fixed count.
	 */
	public int ColumnAtPoint(MouseEvent event) {
		if(event.getSource().equals(mFixedColumns.GetTable()))
			return mFixedColumns.GetTable().columnAtPoint(event.getPoint());
		return mFixedTableColumns + this.columnAtPoint(event.getPoint());
	}
	
	public void SetCursor(Cursor cursor) {
		setCursor(cursor);
		mFixedColumns.GetTable().setCursor(cursor);
	}
	
	public int GetColumnWidth(int column) {
		if(column < mFixedTableColumns)
			return mFixedColumns.GetTable().getColumnModel().getColumn(column).getWidth();
		return this.getColumnModel().getColumn(column - mFixedTableColumns).getWidth();
	}
	
	/**
	 * The minimum width is set to 0 first, so widths below the previous minimum are accepted. Both
	 * the preferred and the current width are then set. The first call marks preferences as
	 * loaded, and the flag stays set until Reset clears it.
	 */
	public void SetColumnWidth(int column, int width) {
		if(!mPrefsLoaded) {
			mPrefsLoaded = true;
		}
		if(column < mFixedTableColumns) {
			mFixedColumns.GetTable().getColumnModel().getColumn(column).setMinWidth(0);
			mFixedColumns.GetTable().getColumnModel().getColumn(column).setPreferredWidth(width);
			mFixedColumns.GetTable().getColumnModel().getColumn(column).setWidth(width);
		}
		else {
			this.getColumnModel().getColumn(column - mFixedTableColumns).setMinWidth(0);
			this.getColumnModel().getColumn(column - mFixedTableColumns).setPreferredWidth(width);
			this.getColumnModel().getColumn(column - mFixedTableColumns).setWidth(width);
		}
	}
	
	/**
	 * The fixed table gets the original renderer, because its column numbers already match the
	 * full model.
	 */
	public void setDefaultRenderer(Class clazz, final TableCellRenderer renderer) {
		
		// Shift the column index so the renderer sees the full model's column numbers
		TableCellRenderer newRenderer = new TableCellRenderer() {
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
			{
				return renderer.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column + mFixedTableColumns);
			}
		};
		 
		super.setDefaultRenderer(clazz, newRenderer);
		
		if(mFixedColumns != null)
			mFixedColumns.SetRowHeaderTableCellRenderer(clazz, renderer);
		
	}
	
	/**
	 * This header gets the shifted renderer and the fixed header gets the original one. With 2
	 * fixed columns, a renderer sees this header's column 1 as 3.
	 */
	public void SetHeaderRenderer(final TableCellRenderer renderer) {
		// Shift the column index so the renderer sees the full model's column numbers
		TableCellRenderer newRenderer = new TableCellRenderer() {
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
			{
			
				return renderer.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column + mFixedTableColumns);
			}
		};
		this.getTableHeader().setDefaultRenderer(newRenderer);
	
		mFixedColumns.SetRowHeaderTableHeaderRenderer(renderer);
		
	}
	
	public void repaint() {
		super.repaint();
		
		if(mFixedColumns != null)
			mFixedColumns.repaint();
				
	}
	
	public int GetFixedColumnCount() {
		return mFixedTableColumns;
	}
	
	public void AddHeaderMouseMotionListener(MouseMotionListener listener) {
		mFixedColumns.GetTable().getTableHeader().addMouseMotionListener(listener);
		this.getTableHeader().addMouseMotionListener(listener);
	}
	
	/**
	 * Both headers report full-model columns. A click on the fixed header passes its index
	 * unchanged, while a click on this header adds the fixed count, so with 2 fixed columns its
	 * column 0 arrives as 2.
	 */
	public void AddHeaderListener(final ColumnClickListener columnClickListener) {
		mFixedColumns.GetTable().getTableHeader().addMouseListener(new MouseAdapter(){
		    public void mouseClicked(MouseEvent e) {  
		    	JTableHeader tableHeader = (JTableHeader)e.getSource();		    	
		    	int column = tableHeader.columnAtPoint(e.getPoint());
		    	columnClickListener.columnClicked(new ColumnClickEvent(column, e));
		    	tableHeader.repaint();
		   }
		});
		
		this.getTableHeader().addMouseListener(new MouseAdapter() {
			 public void mouseClicked(MouseEvent e) { 
				JTableHeader tableHeader = (JTableHeader)e.getSource();
		    	int column = tableHeader.columnAtPoint(e.getPoint());
		    	columnClickListener.columnClicked(new ColumnClickEvent(column + mFixedTableColumns, e));
		    	tableHeader.repaint();
		   }
		});
	}
	
	/**
	 * The same listener is added to both headers, so it receives mouse events from either one.
	 */
	public void AddHeaderResizeListener(MouseListener resizeListener) {
		mFixedColumns.GetTable().getTableHeader().addMouseListener(resizeListener);
		this.getTableHeader().addMouseListener(resizeListener);
	}
	
	public boolean IsPrefsLoaded() {
		return mPrefsLoaded;
	}
	
	public void Reset() {
		mPrefsLoaded = false;
	}
	
	/**
	 * Read-only view of the leading columns. Its indices equal the full model's indices, so every
	 * call passes straight through.
	 */
	class FixedColumnsModel implements TableModel {
	
		public int getColumnCount() {
			return mFixedTableColumns;
		}

		public int getRowCount() {
			return mTableModel.getRowCount();
		}
		
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}

		public Class getColumnClass(int columnIndex) {
			return mTableModel.getColumnClass(columnIndex);
		}
		
	
		public Object getValueAt(int rowIndex, int columnIndex) {
			return mTableModel.getValueAt(rowIndex, columnIndex);
		}
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			mTableModel.setValueAt(aValue, rowIndex, columnIndex);
		}
		
		public String getColumnName(int columnIndex) {
			return mTableModel.getColumnName(columnIndex);
		}

		/**
		 * Listeners are registered on the full model, so its events reach a table that listens
		 * through this view.
		 */
		public void addTableModelListener(TableModelListener l) {
			mTableModel.addTableModelListener(l);
		}

		public void removeTableModelListener(TableModelListener l) {
			mTableModel.removeTableModelListener(l);
		}
		
	}
	
	
	/**
	 * Read-only view of the remaining columns, where index 0 is full column mFixedTableColumns.
	 * With 7 columns and 2 fixed, it reports 5 columns, and its column 4 reads full column 6.
	 */
	class NonFixedColumnsModel implements TableModel {
	
		public int getColumnCount() {
			return mTableModel.getColumnCount() - mFixedTableColumns;
		}

		public int getRowCount() {
			return mTableModel.getRowCount();
		}
		
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}

		public Class getColumnClass(int columnIndex) {
			return mTableModel.getColumnClass(columnIndex + mFixedTableColumns);
		}
		
	
		public Object getValueAt(int rowIndex, int columnIndex) {
			return mTableModel.getValueAt(rowIndex, columnIndex + mFixedTableColumns);
		}
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			mTableModel.setValueAt(aValue, rowIndex, columnIndex + mFixedTableColumns);
		}
		
		public String getColumnName(int columnIndex) {
			
			return mTableModel.getColumnName(columnIndex + mFixedTableColumns);
		}

		/**
		 * Like the fixed view, this registers on the full model itself.
		 */
		public void addTableModelListener(TableModelListener l) {
			mTableModel.addTableModelListener(l);
		}

		public void removeTableModelListener(TableModelListener l) {
			mTableModel.removeTableModelListener(l);
		}
		
	}
	
	/**
	 * Applies the same mode to both tables.
	 */
	public void setSelectionMode(int selectionMode) {
		super.setSelectionMode(selectionMode);
		mFixedColumns.GetTable().setSelectionMode(selectionMode);	
	}
	
	/**
	 * The listener is handed to the mFixedColumns object instead of being added to this table's
	 * selection model.
	 */
	public void AddListSelectionListener(ListSelectionListener listener) {
		mFixedColumns.AddListSelectionListener(listener);
	}
	
	/**
	 * Set once by GetDisplayComponent; until then setModel does nothing.
	 */
	private boolean mTableModelSet = false;
	/**
	 * Number of leading full-model columns shown in the fixed table; every index conversion adds
	 * or subtracts it.
	 */
	private int mFixedTableColumns;
	/**
	 * Full model supplied by the caller; both wrapper models read from it.
	 */
	private TableModel mTableModel;	
	private TableFixedColumnsViewPort mFixedColumns;
	/**
	 * Set by the first SetColumnWidth call, cleared by Reset, and read through IsPrefsLoaded.
	 */
	private boolean mPrefsLoaded = false;
	private CustomScrollPane mScrollPane;
	
	
	
}
