/*
 * Holds a Hashtable that callers read and replace as a whole.
 */
package com.evdevel.ui;

import java.util.Hashtable;

public interface HashtableHolder {
    void setTable(Hashtable variables);
    Hashtable getTable();
}
