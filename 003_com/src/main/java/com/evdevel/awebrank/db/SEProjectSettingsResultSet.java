/*
 * Builds one SearchEngineProjectInfo per row, keyed by the id in column 0, from the page size in
 * column 1 and an over flag in column 2. The flag is true only for the exact text "1".
 */
package com.evdevel.awebrank.db;

import com.evdevel.awebrank.SearchEngineProjectInfo;
import com.evdevel.resultset.HashtableResultSet;

public class SEProjectSettingsResultSet extends HashtableResultSet
{

    public static final long serialVersionUID = 1111111L;

    private static final int kIDColumnIndex = 0, kOverColumnIndex = 2, kPageSizeColumnIndex = 1;

    public SEProjectSettingsResultSet()
    {
        super(new int[] { kIDColumnIndex, -1, 0 });
    }

    @Override
    protected boolean AddNewRow(String rowvalues[])
    {
        // Parse failures are not caught here. A non-numeric id or page size throws
        // NumberFormatException out of AddNewRow, and a null over column throws
        // NullPointerException.
        int id = Integer.parseInt(rowvalues[kIDColumnIndex]);
        boolean isOver = rowvalues[kOverColumnIndex].equals("1");
        int pageSize = Integer.parseInt(rowvalues[kPageSizeColumnIndex]);
        PutKeyValue(Integer.valueOf(id), new SearchEngineProjectInfo(id, isOver, pageSize));
        return false;
    }

}
