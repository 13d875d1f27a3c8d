/*
 * Orders SchemaVersion objects by ascending version number alone, ignoring names. A null counts as
 * version -1, so it sorts before any version of 0 or more.
 */
package com.evdevel.db.schema;

import java.util.Comparator;

/**
 * Compares the versions of two schemas.
 */
public class SchemaVersionComparator implements Comparator
{
    public int compare(Object o, Object o1)
    {
        SchemaVersion sv0 = (SchemaVersion)o;
        SchemaVersion sv1 = (SchemaVersion)o1;
        int v0 = (sv0 == null ? -1 : sv0.getVersion());
        int v1 = (sv1 == null ? -1 : sv1.getVersion());
        if (v0 == v1)
        {
            return 0;
        }
        return v0 < v1 ? -1 : 1;
    }
}
