/*
 * Two-column progress model: row 0 stands for fetching the top-sites list, and each later row
 * stands for one page, up to the current page index. Column 0 holds step text, and column 1 holds
 * one of the Integer status codes. Start, SetPageStep and SetURLItems advance the shared state,
 * and each one fires a full data-changed event.
 */
package com.evdevel.keywordanalyzer.overview.progress;

import com.evdevel.AbstractApplication;
import com.evdevel.util.LocalizedStrings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class ProgressTableModel extends AbstractTableModel {

    /**
     * Starts at -2, becomes -1 after Start while the top-sites row is processing, and then holds
     * the index of the page being worked on.
     */
    private int mPageIndex = -2;
    private int mPageStep = -2;
    private ArrayList mPages = null;
    private final String kGettingSitesFromGoogle = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "getting.top.sites");
    private final String kDownloadingSite = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "downloading.site");
    private final String kAnalyzingSite = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "analyzing.site");
    public static final Integer kOK = 0;
    public static final Integer kNotOK = 1;
    public static final Integer kProcessing = 2;
    public static final Integer kNotProcessed = 3;
    private static final String[] kColumnNames = {
            LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "spelling.action"),
            LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "status")
    };
    private boolean[] mBadColumns;

    public void Start() {
        mPageIndex++;
        fireTableDataChanged();
    }

    public void SetURLItems(ArrayList pageItems) {        
        mPages = pageItems;
        // Gives each page a fresh failure flag, indexed like mPages. A null list throws
        // NullPointerException here.
        mBadColumns = new boolean[pageItems.size()];
        fireTableDataChanged();
    }

    public void SetPageStep(int pageIndex, int step) {
        mPageIndex = pageIndex;
        mPageStep = step;
        fireTableDataChanged();
    }

    public void AddBadColumn(int column) {
        // Negative indexes are ignored, but an index past the page count throws
        // ArrayIndexOutOfBoundsException. The change event fires in either case.
        if(column >= 0 && mBadColumns != null)
            mBadColumns[column] = true;
        fireTableDataChanged();
    }
    
    public boolean[] GetBadColumns()
    {
        return mBadColumns;
    }

    public Object getValueAt(int row, int col) {
        // Row 0 is the top-sites row, so row r shows page r - 1.
        int pageIndex = row - 1;
        if(col == 0)
        {
            if(row == 0)
                return kGettingSitesFromGoogle;
            else if (mPages != null && mPages.size() > pageIndex && pageIndex <= mPageIndex) {
                // Earlier pages count as analyzed. The current page reads as analyzing only when
                // its step is 1, and as downloading otherwise. For example, with mPageIndex 2 and
                // step 0, rows 1 and 2 show analyzing and row 3 shows downloading page 2.
                if (pageIndex < mPageIndex) {
                    return kAnalyzingSite + (String) mPages.get(pageIndex);
                } else if (pageIndex == mPageIndex) {
                    if (mPageStep == 1) {
                        return kAnalyzingSite + (String) mPages.get(pageIndex);
                    } else {
                        return kDownloadingSite + (String) mPages.get(pageIndex);                        
                    }
                }
            }
            else
                return "";
        }
        else if(col == 1)
        {
            if(row == 0)
                return mPageIndex == -1 ? kProcessing : kOK;
            else if(mPages == null || mPages.size() <= pageIndex || pageIndex > mPageIndex)
                return kNotProcessed;
            else
            {
                if(pageIndex < mPageIndex)
                {
                    // Finished pages are OK unless AddBadColumn flagged them.
                    if(mBadColumns[pageIndex])
                        return kNotOK;
                    else
                        return kOK;
                }                   
                else if(pageIndex == mPageIndex)
                    return kProcessing;
            }
        }
        return null;
    }

    public int getRowCount() {
        // With pages set and mPageIndex 2, there are 4 rows. With no pages, there is only row 0.
        // If SetURLItems runs before Start, the count is 1 + (-2 + 1) = 0.
        return 1 + (mPages == null ? 0 : mPageIndex + 1);
    }

    public int getColumnCount() {
        return 2;
    }

    public Class getColumnClass(int col) {
        return ProgressTable.class;
    }

    public String getColumnName(int col) {
        return kColumnNames[col];
    }
}
