/*
 * Builds one SearchEngineInfo per row from sixteen columns, keyed by the integer id in column 0.
 * The row is dropped when the id is null or unparseable, or when any of columns 1 to 3 or 6 to 13
 * is null. Otherwise unparseable numbers fall back to per-field defaults, numeric flags become
 * booleans by comparison with 1, and the two name columns pass through unchanged.
 */
package com.evdevel.awebrank.db;

import com.evdevel.awebrank.SearchEngineInfo;
import com.evdevel.resultset.HashtableResultSet;

public class SEResultSet extends HashtableResultSet
{
    public static final long serialVersionUID = 1111111L;

    /**
     * Indexes run from 0 to 15, so each row needs at least sixteen values, or reading the name
     * column throws ArrayIndexOutOfBoundsException.
     */
    private static final int
    // columns with data
    kIDColumnIndex = 0, kGlobalResultsPerPageColumnIndex = 1, // 1
        kPreferedColumnIndex = 2, // 2
        kOverrideGlobalSleepColumnIndex = 3, // 3
        kRandomDelayStartColumnIndex = 4, // 4
        kRandomDelayEndColumnIndex = 5, // 5
        kSleepSearchColumnIndex = 6, // 6
        kSleepSearchMinColumnIndex = 7, // 7
        kSleepSearchQueriesColumnIndex = 8, // 8
        kSleepFailsColumnIndex = 9, // 9
        kSleepFailsMinColumnIndex = 10, // 10
        kSleepFailsNumberColumnIndex = 11, // 11
        kImportanceColumnIndex = 12, // 12
        kDefaultColumnIndex = 13, // 13
        kCustomNameColumnIndex = 14, // 14
        kNameColumnIndex = 15; // 15

    public SEResultSet()
    {
        super(new int[] { kIDColumnIndex, -1, 0 });
    }

    /**
     * If any of the required datafields is null, we skip this row.
     */
    @Override
    protected boolean AddNewRow(String rowvalues[])
    {
        if (rowvalues[kIDColumnIndex] == null)
            return false;
        Integer key;
        try
        {
            // A non-numeric id skips the row, since there would be no key to store it under.
            key = Integer.valueOf(rowvalues[kIDColumnIndex]);
        } catch (NumberFormatException e)
        {
            return false;
        }

        if (rowvalues[kGlobalResultsPerPageColumnIndex] == null)
            return false;
        // The default of 10 applies only when the text is present but not a valid integer, because
        // a null value has already returned.
        int GlobalResultsPerPage = 10;
        try
        {
            GlobalResultsPerPage = Integer.parseInt(rowvalues[kGlobalResultsPerPageColumnIndex], 10);
        } catch (NumberFormatException e)
        {
        }

        if (rowvalues[kPreferedColumnIndex] == null)
            return false;
        int Prefered = 0;
        try
        {
            Prefered = Integer.parseInt(rowvalues[kPreferedColumnIndex]);
        } catch (NumberFormatException e)
        {
        }

        int OverrideGlobalSleep = 0;
        if (rowvalues[kOverrideGlobalSleepColumnIndex] == null)
            return false;
        try
        {
            OverrideGlobalSleep = Integer.parseInt(rowvalues[kOverrideGlobalSleepColumnIndex]);
        } catch (Exception e)
        {
        }

        // These values can be NULL in the DB; the try/catch block keeps the defaults then
        int RandomDelayStart = 5;
        try
        {
            // Integer.parseInt(null) throws NumberFormatException, which this catch absorbs. A
            // null start therefore keeps 5, and a null end keeps 15.
            RandomDelayStart = Integer.parseInt(rowvalues[kRandomDelayStartColumnIndex]);
        } catch (Exception e)
        {
        }

        int RandomDelayEnd = 15;
        try
        {
            RandomDelayEnd = Integer.parseInt(rowvalues[kRandomDelayEndColumnIndex]);
        } catch (Exception e)
        {
        }

        int SleepSearch = 0;
        if (rowvalues[kSleepSearchColumnIndex] == null)
            return false;
        try
        {
            SleepSearch = Integer.parseInt(rowvalues[kSleepSearchColumnIndex]);
        } catch (Exception e)
        {
        }

        int SleepSearchMin = 0;
        if (rowvalues[kSleepSearchMinColumnIndex] == null)
            return false;
        try
        {
            SleepSearchMin = Integer.parseInt(rowvalues[kSleepSearchMinColumnIndex]);
        } catch (Exception e)
        {
        }

        int SleepSearchQueries = 0;
        if (rowvalues[kSleepSearchQueriesColumnIndex] == null)
            return false;
        try
        {
            SleepSearchQueries = Integer.parseInt(rowvalues[kSleepSearchQueriesColumnIndex]);
        } catch (Exception e)
        {
        }

        int SleepFails = 0;
        if (rowvalues[kSleepFailsColumnIndex] == null)
            return false;
        try
        {
            SleepFails = Integer.parseInt(rowvalues[kSleepFailsColumnIndex]);
        } catch (Exception e)
        {
        }

        int SleepFailsMin = 0;
        if (rowvalues[kSleepFailsMinColumnIndex] == null)
            return false;
        try
        {
            SleepFailsMin = Integer.parseInt(rowvalues[kSleepFailsMinColumnIndex]);
        } catch (Exception e)
        {
        }

        int SleepFailsNumber = 0;
        if (rowvalues[kSleepFailsNumberColumnIndex] == null)
            return false;
        try
        {
            SleepFailsNumber = Integer.parseInt(rowvalues[kSleepFailsNumberColumnIndex]);
        } catch (Exception e)
        {
        }

        // Importance defaults to -1 rather than 0 when the text is unparseable.
        int Importance = -1;
        if (rowvalues[kImportanceColumnIndex] == null)
            return false;
        try
        {
            Importance = Integer.parseInt(rowvalues[kImportanceColumnIndex]);
        } catch (Exception e)
        {
        }

        int Default = 0;
        if (rowvalues[kDefaultColumnIndex] == null)
            return false;
        try
        {
            Default = Integer.parseInt(rowvalues[kDefaultColumnIndex]);
        } catch (NumberFormatException e)
        {
        }
        
        // Both name columns are taken without checks and may be null.
        String CustomName = rowvalues[kCustomNameColumnIndex];

        String Name = rowvalues[kNameColumnIndex];
        // Flags compare with 1, so stored values such as 0 or 2 both give false, while "1" gives
        // true.
        SearchEngineInfo SE =
            new SearchEngineInfo(key.intValue(), GlobalResultsPerPage, Prefered == 1, OverrideGlobalSleep == 1,
                RandomDelayStart, RandomDelayEnd, SleepSearch == 1, SleepSearchMin, SleepSearchQueries, SleepFails == 1,
                SleepFailsMin, SleepFailsNumber, Importance, Default == 1, CustomName, Name);

        PutKeyValue(key, SE, true);

        // Always returns false, including after a successful add.
        return false;
    }
}
