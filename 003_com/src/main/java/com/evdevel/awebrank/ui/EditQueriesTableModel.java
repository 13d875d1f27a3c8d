/*
 * Table model listing Query objects in four columns: a 1-based position, the query name, its
 * priority and the Query object itself. SetData replaces the whole list and notifies listeners on
 * the event dispatch thread. It runs inline when already on that thread and queues the work
 * otherwise. GetData and GetRow return the backing list and its elements directly.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.util.LocalizedStrings;

import java.awt.EventQueue;
import java.util.ArrayList;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public class EditQueriesTableModel extends AbstractTableModel {
        
    private ArrayList mModelList;

    /**
     * Order must match kColumnName and the column numbers tested in getValueAt.
     */
    private final static Class[] kColumnClass = new Class[] {
        Integer.class, String.class,Integer.class, Query.GetInstancesClass()
    };

    private final static String kOrderTitle = "help.index";
    private final static String kKeywordTitle = "query.title";
    private final static String kPriorityTitle = "keywords.title.custom";
    private final static String kColorTitle = "cr.color";    
    /**
     * Entries are resource bundle keys, turned into titles by getColumnName.
     */
    private final static String[] kColumnName = new String[] {
        kOrderTitle, kKeywordTitle,kPriorityTitle,kColorTitle
    };
    public EditQueriesTableModel()
    {
        mModelList = new ArrayList();
    }

    /**
     * A null argument empties the table. Otherwise the elements are copied into the model's own
     * list, so later changes to the data list itself do not reach the table.
     */
    public void SetData(final ArrayList data)
    {
        if (EventQueue.isDispatchThread()) {
            if (data == null) {
                mModelList.clear();
                fireTableDataChanged();
            } else {
                mModelList.clear();
                mModelList.addAll(data);
                fireTableDataChanged();
            }
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (data == null) {
                        mModelList.clear();
                        fireTableDataChanged();
                    } else {
                        mModelList.clear();
                        mModelList.addAll(data);
                        fireTableDataChanged();
                    }
                }
            });
        }
    }

    public ArrayList GetData()
    {
        return mModelList;
    }

    public int getColumnCount()
    {
        return kColumnName.length;
    }

    public int getRowCount()
    {
        return mModelList.size();
    }

    public String getColumnName(int col)
    {
        return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), kColumnName[col]);
    }

    public Class getColumnClass(int col)
    {
        return kColumnClass[col];
    }

    public Object GetRow(int row)
    {
        return mModelList.get(row);
    }

    /**
     * Column 0 is computed before the null check, so a null entry still shows its position; for
     * example, row 4 displays 5. A null entry gives null for every other column.
     */
    public Object getValueAt(int row, int col)
    {
        Query dv = (Query) mModelList.get(row);
        if (col == 0) {
            return row + 1;
            
        } 

        if (dv == null) {
            return null;
        }
        
        if (col == 1) {            
            return dv.GetName();
        } else if(col == 2) {            
            return dv.GetPriority();
        }else if (col == 3) {
            return dv;
        }        
        return null;
    }
}
