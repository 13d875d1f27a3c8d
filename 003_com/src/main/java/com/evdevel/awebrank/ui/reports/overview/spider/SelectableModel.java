package com.evdevel.awebrank.ui.reports.overview.spider;

import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.reports.competition.IdentifiedLabel;
import com.evdevel.awebrank.searchengine.Query;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * Table model for a two-column legend: column 0 is the row's selected flag, column 1 the row's
 * Integer id, which renderers turn into text through GetStringForID.
 */
public class SelectableModel extends AbstractTableModel
{
    /** list of rows */
    protected ArrayList mRows = new ArrayList();

    /** name of the column */
    protected String mColumnName = " "; //$NON-NLS-1$

    /** the table very dependable on the model */
    protected LegendTable mTable = null;

    /** comparator used to sort */
    protected RowComparator mComparator;

    /** object map used for converting ID to string */
    protected HashMap mObjectMap;

    /** colors of values */
    protected HashMap mColors;

    /** sorting order */
    protected boolean mSortingOrder = false;

    /** sorted column */
    protected int mSortedColumn = -1;

    /** table type */
    private int mTableType = -1;

    public int GetTableType()
    {
        return mTableType;
    }

    public SelectableModel()
    {
        mComparator = new RowComparator(this);
    }

    /**
     * getter for sorting order
     * @return sorting order
     */
    public boolean GetSortingOrder()
    {
        return mSortingOrder;
    }

    /**
     * setter for sorting order
     * @param pSortingOrder sorting order
     */
    public void SetSortingOrder(boolean pSortingOrder)
    {
        mSortingOrder = pSortingOrder;
    }

    /**
     * returs the string for a given object id
     * @param pId object Id
     * @return String for the given id
     */
    public String GetStringForID(Integer pId)
    {
        String cTempValue = null;
        Object cObject = mObjectMap.get(pId);
        if (cObject instanceof Query)
        {
            cTempValue = ((Query)cObject).GetName();
        }
        else if (cObject instanceof IdentifiedLabel)
        {
            cTempValue = ((IdentifiedLabel)cObject).getName();
        }
        else if (cObject instanceof DomainPage)
        {
            cTempValue = ((DomainPage)cObject).toDisplayURL();
        }
        if (cTempValue == null)
        {
            cTempValue = ""; //$NON-NLS-1$
        }
        return cTempValue;
    }

    /**
     * get the object for a given object id
     * @param pId object Id
     * @return Object for the given id
     */
    public Object GetObjectByID(Integer pId)
    {
        return mObjectMap.get(pId);
    }

    public HashMap GetColors()
    {
        return mColors;
    }

    /**
     * returns the color for a given object id
     * @param pId object Id
     * @return Color for the given id
     */
    public Color GetColorFor(Integer pId)
    {
        Color cColor = null;
        Object cObject = mObjectMap.get(pId);
        if (cObject instanceof Query)
        {
            cColor = ((Query)cObject).GetColor();
        }
        else if (cObject instanceof IdentifiedLabel)
        {
            cColor = ((IdentifiedLabel)cObject).getColor();
        }
        else if (cObject instanceof DomainPage)
        {
            cColor = ((DomainPage)cObject).GetColor();
        }
        if (cColor == null)
        {
            cColor = Color.black;
        }
        return cColor;
    }

    /**
     * Replaces all rows with one unselected row per key of pList, so earlier selection and sort
     * order are lost; a null or empty map leaves no rows. The map is kept as given, not copied.
     */
    public void SetData(HashMap pList, int pTableType)
    {
        mTableType = pTableType;
        mObjectMap = pList;
        mColors = new HashMap();

        mRows = new ArrayList();

        if (pList != null)
        {
            if (pList.size() > 0)
            {
                Iterator cIterator = pList.keySet().iterator();
                while (cIterator.hasNext())
                {
                    Integer cId = (Integer)cIterator.next();
                    String cTempValue = null;
                    Object cObject = pList.get(cId);
                    if (cObject instanceof Query)
                    {
                        cTempValue = ((Query)cObject).GetName();
                    }
                    else if (cObject instanceof IdentifiedLabel)
                    {
                        cTempValue = ((IdentifiedLabel)cObject).getName();
                    }
                    else if (cObject instanceof DomainPage)
                    {
                        cTempValue = ((DomainPage)cObject).toDisplayURL();
                    }
                    if (cTempValue == null)
                    {
                        cTempValue = ""; //$NON-NLS-1$
                    }
                    mRows.add(new SelectableRow(cId, this));
                    // Colors are keyed by display text, so two objects with the same name share
                    // one entry and the later one wins; objects of other types land under the
                    // empty string.
                    mColors.put(cTempValue, this.GetColorFor(cId));
                }
            }
        }
    }

    public void SetTable(LegendTable pTable)
    {
        mTable = pTable;
    }

    /**
     * getter for the data
     * @return the list of data (rows)
     */
    public ArrayList GetData()
    {
        return mRows;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount()
    {
        return 2;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getRowCount()
     */
    public int getRowCount()
    {
        return mRows.size();
    }

    /**
     * reuturns the list of selected items in the table
     * @return a list of ids of selected items
     */
    public ArrayList GetSelectedItems()
    {
        ArrayList cReturnValue = new ArrayList();
        int cCount = this.getRowCount();
        if (cCount > 0)
        {
            for (int i = 0; i < cCount; i++)
            {
                if (((SelectableRow)mRows.get(i)).getSelected().booleanValue())
                {
                    cReturnValue.add(((SelectableRow)mRows.get(i)).getId());
                }
            }
        }
        return cReturnValue;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public Object getValueAt(int pRowIndex, int pColumnIndex)
    {
        // Guards against stale indexes from the view after the rows were replaced by a smaller
        // set.
        if (pRowIndex >= mRows.size())
        {
            return null;
        }
        SelectableRow cRow = (SelectableRow)mRows.get(pRowIndex);

        if (cRow != null)
        {
            if (pColumnIndex == 0)
            {
                return cRow.getSelected();
            }
            else
            {
                return cRow.getId();
            }
        }
        else
        {
            return null;
        }
    }

    public Boolean IsRowSelected(int pRow)
    {
        return ((SelectableRow)mRows.get(pRow)).getSelected();
    }

    public void SetRowSelected(int pRow, boolean pSelected)
    {
        ((SelectableRow)mRows.get(pRow)).setSelected(pSelected);
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnClass(int)
     */
    public Class getColumnClass(int pColumnIndex)
    {
        if (pColumnIndex == 0)
        {
            return Boolean.class;
        }
        else
        {
            return Integer.class;
        }
    }

    /**
     * Runs later on the event thread; firing a structure change rebuilds the columns, so the fixed
     * 20 pixel width of the checkbox column has to be applied again afterwards.
     */
    private void FitColumns()
    {
        //Invoke the TableColumn stuff later so the autofit can find all the columns.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                fireTableStructureChanged();
                TableColumn cTableColumn = null;
                // Needs SetTable to have been called first, otherwise mTable is null when this
                // runs.
                if (mTable.getTableHeader().getColumnModel().getColumnCount() > 0)
                {
                    cTableColumn = mTable.getTableHeader().getColumnModel().getColumn(0);
                    if (cTableColumn != null)
                    {
                        //select
                        cTableColumn.setMaxWidth(20);
                        cTableColumn.setMinWidth(20);
                    }
                }
            }
        });
    }

    /** 
     * Sets the name of the column
     * @param pColumnName the new name
     */
    public void SetColumnName(String pColumnName)
    {
        mColumnName = pColumnName;
        FitColumns();
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnName(int)
     */
    public String getColumnName(int pColumn)
    {
        switch (pColumn)
        {
            case 1:
            {
                if (mColumnName != null)
                {
                    return mColumnName;
                }
                else
                {
                    return " "; //$NON-NLS-1$
                }
            }

            default:
            {
                return " "; //$NON-NLS-1$
            }
        }
    }

    /**
     * sorts the table
     */
    public void Sort()
    {
        mSortedColumn = 1;
        Collections.sort(mRows, mComparator);

        fireTableDataChanged();
        FitColumns();
    }

    /**
     * resort the table
     */
    public void ReSort()
    {
        SetSortingOrder(!GetSortingOrder());
        Sort();
    }

    /**
     * sorts the table by selection
     */
    public void SortBySelection()
    {
        mSortedColumn = 0;
        Collections.sort(mRows, new SelectionComparator(GetSortingOrder()));

        fireTableDataChanged();
        FitColumns();
    }

    /**
     * resort the table
     */
    public void ReSortBySelection()
    {
        mSortedColumn = 0;
        SetSortingOrder(!GetSortingOrder());
        Collections.sort(mRows, new SelectionComparator(GetSortingOrder()));

        fireTableDataChanged();
        FitColumns();
    }

    public int GetSortedColumn()
    {
        return mSortedColumn;
    }

    /**
     * deselects all items in a tabel represented by this model
     */
    public void DeselectAll()
    {
        int cNumber = mTable.GetNumberOfSelectedRows();
        int cCount = 0;
        if (cNumber == cCount)
        {
            return;
        }
        Iterator cIterator = mRows.iterator();
        while (cIterator.hasNext())
        {
            SelectableRow cRow = (SelectableRow)cIterator.next();
            if (cRow.getSelected())
            {
                cRow.setSelected(false);
                cCount++;
            }
            if (cNumber == cCount)
            {
                break;
            }
        }
        // The table's count and its listeners are updated before the model events so listeners see
        // zero selected.
        mTable.SetNumberOfSelectedRows(0);
        mTable.NotifyListeners();
        fireTableDataChanged();
        FitColumns();
    }

    public RowComparator GetComparator()
    {
        return mComparator;
    }
}
