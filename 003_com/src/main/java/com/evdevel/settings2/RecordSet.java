package com.evdevel.settings2;

import java.util.Collection;

/**
 * The rows a report template is generated from, in groups (one group a report section):
 * the report generators walk the groups, find the rows of each and add the rows they build.
 */
public interface RecordSet
{
    /** Number of groups. */
    int getRowCount();

    /** Index of the value a group is keyed on; 0 when the group has none. */
    int getValueIndex(int group);

    /** The rows of a group that match the given key value and type. */
    Collection findRows(int group, Object keyValue, int keyType);

    /** Adds a row to a group; returns the number of rows the group then has. */
    int insertRow(int group, Object values, int keyType);

    /** Reads the rows again from their source. */
    void reload();
}
