package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.LocalizedStrings;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Model for the table showing a list of projects
 * 
 * 
 */
public abstract class AbstractProjectsTableModel extends AbstractTableModel {
    // the list of elements of this list model
    private Vector mElements;

    // the column names for the table
    public static final String[] kColumnName = { "project.name", "lastupdate" };

    public AbstractProjectsTableModel(Vector inElements) {
        // Keeps the caller's vector; SetData, sorting and removals change that same vector.
        mElements = inElements;
    }

    public AbstractProjectsTableModel() {
        mElements = new Vector();
    }

    abstract public Comparator GetComparator();

    /**
     * set the data to contain the given elements
     * 
     * @param inList
     *            the new elements of this object
     */
    public void SetData(Vector inList) {
        // Clearing before addAll gives wrong results if inList is the model's own vector, since
        // that empties the source too.
        mElements.clear();
        mElements.addAll(inList);
        // Every change re-sorts, so row indices can move after any add, remove or refresh.
        Sort(GetComparator());
        fireTableDataChanged();
    }

    /**
     * adds the received data to the existent data
     * 
     * @param inList
     */
    public void AppendData(Vector inList) {
        mElements.addAll(inList);
        Sort(GetComparator());
        fireTableDataChanged();
    }

    /**
     * return the displayed rows
     * 
     * @return the elements of this model
     */
    public Vector GetData() {
        // Hands out the live vector; changes made through it skip sorting and change
        // notifications.
        return mElements;
    }

    /**
     * return the row at the given index
     * 
     * @param index index of row required
     * @return rowData Object, or null if the index is out of range
     */
    public Object GetRow(int index) {
        if (index < 0 || index >= mElements.size()) {
            return null;
        }
        return mElements.get(index);
    }

    public void Sort(Comparator inComp) {
        if (inComp != null) {
            // A null comparator keeps insertion order.
            Collections.sort(mElements, inComp);
        }
    }

    /**
     * @return the number of columns in the table
     */
    public int getColumnCount() {
        return kColumnName.length;
    }

    public int getRowCount() {
        return mElements.size();
    }

    /**
     * get the name of one column
     * 
     * @param inColumn
     *            the column number. must be in between 0 and the number of columns
     * @return the column name
     */
    public String getColumnName(int inColumn) {
        // kColumnName holds resource keys, so column titles are localized; indices beyond 0 and 1
        // throw.
        return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), kColumnName[inColumn]);
    }

    public Class getColumnClass(int inCol) {
        // Every column returns the whole ProjectRow object, so renderers pick the field to show by
        // column.
        return ProjectsTable.ProjectRow.class;
    }
    
    /**
     * return the value at the required position, or null if the row is out of range
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (rowIndex < 0 || rowIndex >= mElements.size())
            return null;

        // Elements must be ProjectsTable.ProjectRow or the cast throws.
        ProjectsTable.ProjectRow proj = (ProjectsTable.ProjectRow) mElements.get(rowIndex);
        if (proj == null)
            return null;
        return proj;
    }

    /**
     * remove an object from the list, at the given index, and return the object that was removed.
     * 
     * 
     * @param inIndex
     * @return the removed object
     */
    public Object RemoveElement(int inIndex) {
        Object element = null;
        if (mElements != null) {
            // An index out of range throws from Vector.remove; nothing here checks it.
            element = mElements.remove(inIndex);
            Sort(GetComparator());
            fireTableDataChanged();
        }

        return element;
    }

    /**
     * add an element in the list
     */
    public void AddElement(Object inElem) {
        if (mElements == null) {
            return;
        }

        // we'll add the element at the end of the list
        mElements.addElement(inElem);
        Sort(GetComparator());
        fireTableDataChanged();
    }

    /**
     * notifies the table that an element has been changed. call sort to make sure everything is in the proper place.
     * 
     */
    public void Refresh() {
        Sort(GetComparator());
        fireTableDataChanged();
    }
}
