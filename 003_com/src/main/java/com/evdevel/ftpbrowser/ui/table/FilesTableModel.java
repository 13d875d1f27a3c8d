/*
 * Holds a list of FileEntry rows and shows them to a JTable as three columns: name, size and
 * timestamp. The public methods add, clear and sort rows but fire no table events, so the caller
 * must call fireTableDataChanged after changing the data.
 */
package com.evdevel.ftpbrowser.ui.table;

import com.evdevel.AbstractApplication;
import com.evdevel.util.FileEntry;
import com.evdevel.util.LocalizedStrings;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * This class wraps the table's data vector.
 */
public class FilesTableModel extends AbstractTableModel {
    /**
     * Header titles are looked up once, when the class loads. Their order must match kNameIndex,
     * kSizeIndex and kTimestampIndex.
     */
    private static final String[] kColumnNames = new String[] {
        LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "name"),
        LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "ftpbrowser.table.column.title.size"),
        LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "ftpbrowser.table.column.title.created")
    };
    public final static int kNameIndex = 0;
    public final static int kSizeIndex = 1;
    public final static int kTimestampIndex = 2;

    /**
     * Raw list whose elements getValueAt, GetRow and the comparator all cast to FileEntry.
     */
    private Vector mDataVector = new Vector();
    
    /**
     * Gets the name of the column relative to the indicated index value.
     */
    public String getColumnName(int column) {
        return kColumnNames[column];
    }

    /**
     * Gets the total number of columns in this table.
     */
    public int getColumnCount() {
        return kColumnNames.length;
    }

    /**
     * Gets the total number of rows loaded in the table.
     */
    public int getRowCount() {
        return mDataVector.size();
    }

    /**
     * The literal cases 0, 1 and 2 follow the index constants; any other column is reported as
     * String.
     */
    public Class getColumnClass(int column) {
        switch (column) {
            case 0:
                return String.class;
            case 1:
                return Long.class;
            case 2:
                return Calendar.class;
            default:
                return String.class;
        }
    }

    public void Sort(Comparator comparator) {
        Collections.sort(mDataVector, comparator);
    }

    /**
     * For the pseudo-entries "/" and "..", size and timestamp come back as an empty string, and so
     * does a timestamp of 0, so these columns can hold a String as well as a Long or Date.
     */
    public Object getValueAt(int row, int column) {
        FileEntry file = (FileEntry)mDataVector.get(row);

        switch (column) {
            case kNameIndex:
                return file.GetName();

            case kSizeIndex:{
                if((!file.GetName().equals("/")) && (!file.GetName().equals("..")))
                    return (Long)file.GetSize();
                return "";
            }

            case kTimestampIndex:{
                if((!file.GetName().equals("/")) && (!file.GetName().equals("..")))
                    return (file.GetTime() == 0)? "":new Date(file.GetTime());
                return "";
            }

            default:
                return new Object();
        }
    }
    
    public void AddRow(FileEntry file){
        mDataVector.add(file);
    }
    
    public void AddRows(List rows) {
        mDataVector.addAll(rows);
    }
    
    /**
     * An out-of-range index, such as -1 when nothing is selected, gives null instead of throwing.
     */
    public FileEntry GetRow(int index){
        if ((index >= 0) && (index < mDataVector.size())){
            return (FileEntry)mDataVector.get(index);
        }else{
            return null;
        }
    }    
    
    public void ClearContent(){
        mDataVector.clear();
    }
    
    /**
     * Returns the live list, so changes made through it reach the table without any event being
     * fired.
     */
    public Vector GetDataVector(){
         return mDataVector;
    }
}
