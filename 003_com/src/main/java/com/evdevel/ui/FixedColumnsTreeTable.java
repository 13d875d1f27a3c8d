/*
 * Splits a tree table's columns between two tables that share rows. The first mFixedTableColumns
 * columns go to a tree table inside a TreeTableFixedColumnsViewPort, and this table shows the rest
 * inside a CustomScrollPane. Two inner adapter models do the split: ScrollColumnsTableModel shifts
 * each column index up by the fixed count, and FixedColumnsTreeModel exposes only the fixed
 * columns of the tree model. Public methods that take or return a column index use the combined
 * numbering, sending indices below the fixed count to the fixed tree table and subtracting the
 * count for this table. Models are installed only on the first GetDisplayComponent call; until
 * then setModel ignores its argument.
 */
package com.evdevel.ui;

import com.evdevel.ui.treetable.JTreeTable;
import com.evdevel.ui.treetable.HeaderClickEvent;
import com.evdevel.ui.treetable.HeaderClickListener;
import com.evdevel.ui.treetable.TreeTableModel;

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
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.tree.TreePath;

public class FixedColumnsTreeTable extends AbstractFixedColumnsTable
{
  /**
   * Source of tree structure and values for the fixed columns. FixedColumnsTreeModel reads it on
   * each call, so replacing it in SetModel redirects that model.
   */
  private TreeTableModel mTreeTableModel;
  /**
   * Holds the tree table showing the fixed columns; most methods here forward to it via
   * GetTreeTable().
   */
  private TreeTableFixedColumnsViewPort mFixedColumns;
  /**
   * Becomes true on the first SetColumnWidth call and false again on Reset; callers read it
   * through IsPrefsLoaded.
   */
  private boolean mPrefsLoaded = false;
  /**
   * Scroll pane around this table; GetScroll and GetDisplayComponent hand it out.
   */
  private CustomScrollPane mScrollPane;

  /**
   * Gate for model installation: while false, setModel returns without storing anything.
   * GetDisplayComponent sets it once and nothing here clears it.
   */
  private boolean mTableModelSet = false;

  /**
   * Stores the models and fixed count before building the scroll pane and view port, since the
   * view port is given this table and the split needs the count. Column reordering is turned off
   * so view positions stay equal to model positions, which the offset arithmetic relies on.
   */
  public FixedColumnsTreeTable(JTreeTable inTreeTable, TreeTableModel inTreeModel, TableModel inTableModel, int inFixedColumns)
  {
    getTableHeader().setReorderingAllowed(false);

    mTableModel      = inTableModel;
    mTreeTableModel  = inTreeModel;
    mFixedTableColumns = inFixedColumns;

    mScrollPane  = new CustomScrollPane(this);
    mFixedColumns = new TreeTableFixedColumnsViewPort(mScrollPane, this, inTreeTable);

    AbstractUserInterface.setupTable(this);
  }

  /**
   * returns the table model column count.
   * For the fixed columns view port, see the fixed columns
   */
  public int GetColumnCount()
  {
    return mTableModel.getColumnCount();
  }

  public void SetBackgroundMessage(String inBackgroundMessage, Displayable inUpdateable)
  {
    mScrollPane.SetBackgroundMessage(inBackgroundMessage);
    mScrollPane.SetUpdateAction(inUpdateable);
  }

  public JScrollPane GetScroll()
  { 
    return mScrollPane;
  }

  /**
   * Header of the fixed tree table, not this table's header, which getTableHeader returns.
   */
  public JTableHeader GetFixedTableHeader()
  {
    return mFixedColumns.GetTreeTable().getTableHeader();
  }

  @Override
  public void setShowVerticalLines(boolean inBool)
  {
    super.setShowVerticalLines(inBool);
    // Checks both references because this override can run before the constructor assigns
    // mFixedColumns, and then only this table is changed; the other forwarding setters below use
    // the same guard.
    if(mFixedColumns != null && mFixedColumns.GetTreeTable() != null)
      {
        mFixedColumns.GetTreeTable().setShowVerticalLines(inBool);
      }
  }

  @Override
  public void setShowGrid(boolean inBool)
  {
    super.setShowGrid(inBool);
    if(mFixedColumns != null && mFixedColumns.GetTreeTable() != null)
      {
        mFixedColumns.GetTreeTable().setShowGrid(inBool);
      }
  }

  @Override
  public void setShowHorizontalLines(boolean inBool)
  {
    super.setShowHorizontalLines(inBool);

    if(mFixedColumns != null && mFixedColumns.GetTreeTable() != null)
      {
        mFixedColumns.GetTreeTable().setShowHorizontalLines(inBool);
      }
  }

  @Override
  public void setIntercellSpacing(Dimension inSpacing)
  {
    super.setIntercellSpacing(inSpacing);

    if(mFixedColumns != null && mFixedColumns.GetTreeTable() != null)
      {
        mFixedColumns.GetTreeTable().setIntercellSpacing(inSpacing);
      }
  }

  /**
   * Installs the scrolling model first, then swaps the tree model and builds a fresh
   * FixedColumnsTreeModel for both the view port and its tree table. While mTableModelSet is
   * false, the first step does nothing but the fixed side is still replaced.
   */
  public void SetModel(TreeTableModel inTreeTableMode, TableModel inTableModel)
  {
    setModel(inTableModel); 
    mTreeTableModel = inTreeTableMode;
    FixedColumnsTreeModel model = new FixedColumnsTreeModel();    
    mFixedColumns.SetRowHeaderTableModel(model);
    mFixedColumns.GetTreeTable().setModel(model);
    // notify the fixed columns tree table that its data changed
    ((AbstractTableModel)mFixedColumns.GetTreeTable().getModel()).fireTableDataChanged();    
  }

  @Override
  public void setModel(TableModel inTableModel)
  {
    if(!mTableModelSet)
      {
        return;
      }
    mTableModel = inTableModel;
    super.setModel(new ScrollColumnsTableModel());
  }

  @Override
  public void setRowHeight(int inRowHeight)
  {
    super.setRowHeight(inRowHeight);

    if(mFixedColumns != null && mFixedColumns.GetTreeTable() != null)
      {
        mFixedColumns.GetTreeTable().setRowHeight(inRowHeight);
      }
  }

  @Override
  public void revalidate()
  {
    super.revalidate();

    if(mFixedColumns != null && mFixedColumns.GetTreeTable() != null)
      {
        mFixedColumns.GetTreeTable().revalidate();
      }
  }

  /**
   * Column view of mTableModel without its first mFixedTableColumns columns. With 7 columns and 2
   * fixed, getColumnCount gives 5 and column 0 reads column 2 of the underlying model. Rows pass
   * through unchanged.
   */
  class ScrollColumnsTableModel implements TableModel
  {
    /**
     * Listeners go straight to the underlying model, so they receive its events as that model
     * sends them.
     */
    public void addTableModelListener(TableModelListener l)
    {
      mTableModel.addTableModelListener(l);
    }

    public int getColumnCount()
    {
      return mTableModel.getColumnCount() - mFixedTableColumns;
    }

    public String getColumnName(int columnIndex)
    {
      return mTableModel.getColumnName(columnIndex + mFixedTableColumns);
    }

    public int getRowCount()
    {
      return mTableModel.getRowCount();
    }

    public void removeTableModelListener(TableModelListener l)
    {
      mTableModel.removeTableModelListener(l);
    }

    public Object getValueAt(int rowIndex, int columnIndex)
    {
      return mTableModel.getValueAt(rowIndex, columnIndex + mFixedTableColumns);
    }

    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
      // Cells are read only here whatever the underlying model says, although setValueAt still
      // forwards with the shifted index.
      return false;
    }

    public Class getColumnClass(int columnIndex)
    {
      return mTableModel.getColumnClass(columnIndex + mFixedTableColumns);
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
      mTableModel.setValueAt(aValue, rowIndex, columnIndex + mFixedTableColumns);
    }
  }

  /**
   * Tree model for the fixed tree table that reports only mFixedTableColumns columns. The fixed
   * columns come first, so column indices need no shift and every other call passes through to
   * mTreeTableModel.
   */
  class FixedColumnsTreeModel implements TreeTableModel
  {

    public void addTreeModelListener(TreeModelListener l)
    {
      mTreeTableModel.addTreeModelListener(l);
    }

    public Object getChild(Object parent, int index)
    {
      return mTreeTableModel.getChild(parent, index);
    }

    public int getChildCount(Object parent)
    {
      return mTreeTableModel.getChildCount(parent);
    }

    public int getColumnCount()
    {
      return mFixedTableColumns;
    }

    public Class getColumnClass(int column)
    {
      return mTreeTableModel.getColumnClass(column);
    }

    public String getColumnName(int column)
    {
      return mTreeTableModel.getColumnName(column);
    }

    public int getIndexOfChild(Object parent, Object child)
    {
      return mTreeTableModel.getIndexOfChild(parent, child);
    }

    public Object getRoot()
    {
      return mTreeTableModel.getRoot();
    }

    public Object getValueAt(Object node, int column)
    {
      return mTreeTableModel.getValueAt(node, column);
    }

    public boolean isCellEditable(Object node, int column)
    {
      // Editing is turned off for the fixed columns too.
      return false;
    }

    public boolean isLeaf(Object node)
    {
      return mTreeTableModel.isLeaf(node);
    }

    public void removeTreeModelListener(TreeModelListener l)
    {
      mTreeTableModel.removeTreeModelListener(l);
    }

    public void setValueAt(Object aValue, Object node, int column)
    {
      mTreeTableModel.setValueAt(aValue, node, column);
    }

    public void valueForPathChanged(TreePath path, Object newValue)
    {
      mTreeTableModel.valueForPathChanged(path, newValue);
    }
  }

  /**
   * Current pixel width of the scroll pane, which stays 0 until Swing lays it out.
   */
  public int GetScrollSize()
  {
    return mScrollPane.getWidth();
  }

  public boolean IsInitialized()
  {
    return mTableModelSet;
  }

  /**
   * Brings the fixed tree table's row height in line with this table so rows of both halves line
   * up. The first call also installs the models; later calls only do the row height check.
   */
  public JComponent GetDisplayComponent()
  {
    if(mFixedColumns.GetTreeTable().getRowHeight() != getRowHeight())
    {
      mFixedColumns.GetTreeTable().setRowHeight(getRowHeight());
    }
    if(!mTableModelSet)
    {
      // SetModel calls setModel, which returns early while mTableModelSet is false, so the flag is
      // set first or the scrolling table never gets its model.
      mTableModelSet = true;
      SetModel(mTreeTableModel, mTableModel);
    }
    return mScrollPane;
  }

  /**
   * Reads the underlying model rather than the installed one, so the count is right before
   * GetDisplayComponent installs ScrollColumnsTableModel. It returns 0 while no model is stored.
   */
  public int getRowCount()
  {
    if(mTableModel==null)
    {
      return 0;
    }
    return mTableModel.getRowCount();
  }

  public TableModel getTableModel()
  {
    return mTableModel;
  }

  /**
   * Registers the same listener on both tables, so it hears events from either half; ColumnAtPoint
   * tells them apart by event source.
   */
  public void AddMouseListener(MouseListener inListener)
  {
    addMouseListener(inListener);
    mFixedColumns.GetTreeTable().addMouseListener(inListener);
  }

  public void AddMouseMotionListener(MouseMotionListener inListener)
  {
    addMouseMotionListener(inListener);
    mFixedColumns.GetTreeTable().addMouseMotionListener(inListener);
  }

  /**
   * Sums the widths of the fixed columns through GetColumnWidth; for example, fixed columns of 120
   * and 80 pixels give 200. A fixed count of 0 gives 0 through the empty loop.
   */
  public int GetFixedColumnsWidh()
  {
    if(mFixedColumns.GetTreeTable().getColumnCount() < mFixedTableColumns)
      {
        return 0;
      }// fixed columns not set up yet
    int width = 0;

    for(int i=0;i<mFixedTableColumns;++i)
      {
        width += GetColumnWidth(i);
      }

    return width;
  }

  /**
   * returns the value. For the fixed columns, then we return from the fixed columns view port.
   * For the scrolling columns, we return from the main table.
   */
  public Object GetValueAt(int inRow, int inColumn)
  {
    if(inColumn < mFixedTableColumns)
      {
        return mFixedColumns.GetTreeTable().getValueAt(inRow, inColumn);
      }
    return getValueAt(inRow, inColumn-mFixedTableColumns);
  }

  /**
   * Turns a mouse position into a combined column index. Events from the fixed tree table keep its
   * index, and any other source is taken as this table and shifted, so a hit on this table's first
   * column with 2 fixed columns gives 2.
   */
  public int ColumnAtPoint(MouseEvent inMouseEvent)
  {
    if(inMouseEvent.getSource().equals(mFixedColumns.GetTreeTable()))
      {
        return mFixedColumns.GetTreeTable().columnAtPoint(inMouseEvent.getPoint());
      }
    return mFixedTableColumns + columnAtPoint(inMouseEvent.getPoint());
  }

  public void SetCursor(Cursor inCursor)
  {
    setCursor(inCursor);
    mFixedColumns.GetTreeTable().setCursor(inCursor);
  }

  /**
   * Same split as GetValueAt: with 2 fixed columns, column 3 reads the width of this table's
   * column 1.
   */
  @Override
  public int GetColumnWidth(int inColumn)
  {
    if(inColumn < mFixedTableColumns)
      {
        return mFixedColumns.GetTreeTable().getColumnModel().getColumn(inColumn).getWidth();
      }
    return getColumnModel().getColumn(inColumn-mFixedTableColumns).getWidth();
  }

  /**
   * Sets the minimum width to 0 first so a width below the column's current minimum is not
   * clamped, then sets preferred and actual width so layout keeps the new size. Any call marks
   * prefs as loaded.
   */
  @Override
  public void SetColumnWidth(int inColumn, int inWidth)
  {
    if(!mPrefsLoaded)
      {
        mPrefsLoaded = true;
      }

    if(inColumn < mFixedTableColumns)
      {
        mFixedColumns.GetTreeTable().getColumnModel().getColumn(inColumn).setMinWidth(0);
        mFixedColumns.GetTreeTable().getColumnModel().getColumn(inColumn).setPreferredWidth(inWidth);
        mFixedColumns.GetTreeTable().getColumnModel().getColumn(inColumn).setWidth(inWidth);
      }
    else
      {
        getColumnModel().getColumn(inColumn-mFixedTableColumns).setMinWidth(0);
        getColumnModel().getColumn(inColumn-mFixedTableColumns).setPreferredWidth(inWidth);
        getColumnModel().getColumn(inColumn-mFixedTableColumns).setWidth(inWidth);
      }
  }

  /**
   * This table's column indices are offset, so the wrapper adds mFixedTableColumns before calling
   * the renderer, giving it the combined index. The fixed view port gets the renderer unwrapped
   * since its indices already match. The null check covers calls made before the constructor
   * assigns mFixedColumns.
   */
  public void setDefaultRenderer(Class<?> inType, final TableCellRenderer inRenderer)
  {
    super.setDefaultRenderer(inType, new TableCellRenderer() {
      public Component getTableCellRendererComponent(JTable table,
                                                     Object value, boolean isSelected, boolean hasFocus, int row, int column)
      {
        return inRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus,row,column+mFixedTableColumns);
      }
    });

    if (mFixedColumns!=null)
      {
        mFixedColumns.SetRowHeaderTableCellRenderer(inType, inRenderer);
      }
  }

  /**
   * Same offset wrapping as setDefaultRenderer, applied to this table's header renderer; the fixed
   * header gets it unwrapped.
   */
  public void SetHeaderRenderer(final TableCellRenderer inRenderer)
  {
    getTableHeader().setDefaultRenderer(new TableCellRenderer() {
      public Component getTableCellRendererComponent(JTable table,
                                                     Object value, boolean isSelected, boolean hasFocus, int row, int column)
      {
        return inRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus,row,column+mFixedTableColumns);
      }
    });

    mFixedColumns.SetRowHeaderTableHeaderRenderer(inRenderer);
  }

  public int GetFixedColumnCount()
  {
    return mFixedTableColumns;
  }

  public void AddHeaderMouseMotionListener(MouseMotionListener inMouseMotionListener)
  {
    mFixedColumns.GetTreeTable().getTableHeader().addMouseMotionListener(inMouseMotionListener);
    getTableHeader().addMouseMotionListener(inMouseMotionListener);
  }

  /**
   * Adds one click adapter per header so the listener always gets a combined index: the fixed
   * header reports its column as is, and this table's header adds mFixedTableColumns. Each adapter
   * repaints its header after the listener runs, so changes made in the listener show.
   */
  public void AddHeaderListener(final HeaderClickListener inHeaderListener)
  {
    mFixedColumns.GetTreeTable().getTableHeader().addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        JTableHeader tableHeader = (JTableHeader)e.getSource();
        int column = tableHeader.columnAtPoint(e.getPoint());
        inHeaderListener.headerClicked(new HeaderClickEvent(column,e));
        tableHeader.repaint();
      }
    });

    getTableHeader().addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        JTableHeader tableHeader = (JTableHeader)e.getSource();
        int column = tableHeader.columnAtPoint(e.getPoint());
        inHeaderListener.headerClicked(new HeaderClickEvent(column+mFixedTableColumns,e));
        tableHeader.repaint();
      }
    });
  }

  /**
   * Repaints the view port as well, so both halves refresh together. The null check covers repaint
   * requests made before the view port exists.
   */
  public void repaint()
  {
    super.repaint();
    if(mFixedColumns != null)
      {
        mFixedColumns.repaint();
      }
  }

  @Override
  public void AddHeaderResizeListener(MouseListener inHeaderResizeListener)
  {
    mFixedColumns.GetTreeTable().getTableHeader().addMouseListener(inHeaderResizeListener);
    getTableHeader().addMouseListener(inHeaderResizeListener);
  }

  public boolean IsPrefsLoaded()
  {
    return mPrefsLoaded;
  }

  /**
   * Clears only the prefs flag; widths already applied stay as they are.
   */
  public void Reset()
  {
    mPrefsLoaded=false;    
  }

  /**
   * Both tables get the mode so selection behaves alike in either half.
   */
  public void setSelectionMode(int inSelectionMode)
  {
    super.setSelectionMode(inSelectionMode);
    mFixedColumns.GetTreeTable().setSelectionMode(inSelectionMode);
  }  

  /**
   * The listener is registered on the view port only, not on this table's selection model.
   */
  public void AddListSelectionListener(ListSelectionListener inListener)
  {
    mFixedColumns.AddListSelectionListener(inListener);
  }    

}
