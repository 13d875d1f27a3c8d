/*
 * Holds named input values in a table where each key maps either to one String or to an ArrayList
 * of Strings. The readers smooth over this difference: getValue returns the String or the first
 * element of the list, and getValueList wraps a lone String in a new list. getOrCreateList is the
 * write path. It turns a String entry into a list in place and can mark the key as multi-valued,
 * which isMultiValued reports later.
 */
package com.evdevel.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class InputValues implements Comparable {
// used to represent any input value as type and list of values
    public final static int TYPE_SINGLE = 0;

    public final static int TYPE_MULTI = 1;

    /**
     * Values are a String or an ArrayList, and any other type reads back as null from both
     * getValue and getValueList.
     */
    private Hashtable values = new Hashtable();

    private HashSet multiValuedKeys = new HashSet();
    
    /**
     * Starts at -1 and is not assigned in this class; getValueKind works out a kind from the table
     * instead.
     */
    protected int type = -1;

    public int getType() {
        return type;
    }

    public String toString() {
        return "[Input] : mValues = " + values.toString() + ", mType = " + type;
    }
    
    public Hashtable getValues() {
        return values;
    }

    public Set getKeys() {
        return Collections.unmodifiableSet(values.keySet());
    }

    public String getValue(String mapKey) {
        Object tmpObj = values.get(mapKey);
        if (tmpObj == null) {
            return null;
        } else if (tmpObj instanceof String) {
            return (String) tmpObj;
        } else if (tmpObj instanceof ArrayList) {
            ArrayList lst = (ArrayList) tmpObj;
            // An empty list reads as null, the same as a missing key.
            if (lst.size() > 0) {
                return (String) lst.get(0);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public ArrayList getOrCreateList(String mapKey, boolean multiValuedKey) {
        Object tmpObj;
        // Created up front so that an absent key gets an empty list stored and returned; if the
        // key holds some other type, this list is returned without being stored.
        ArrayList lst = new ArrayList();

        if (values.containsKey(mapKey)) {
            tmpObj = values.get(mapKey);
            if (tmpObj instanceof ArrayList) {
                lst = (ArrayList) tmpObj;
            } else if (tmpObj instanceof String) {
                // The lone String moves into a new list that replaces it in the table, so later
                // adds through the returned list show up there.
                lst.add(tmpObj);
                values.put(mapKey, lst);
            }
        } else {
            values.put(mapKey, lst);
        }

        if (multiValuedKey) {
            multiValuedKeys.add(mapKey);
        }
        return lst;
    }

    // tells whether the key was registered as multi-valued
    public boolean isMultiValued(String mapKey) {
        return multiValuedKeys.contains(mapKey);
    }

    public ArrayList getValueList(String mapKey) {
        Object tmpObj = values.get(mapKey);
        if (tmpObj == null) {
            return null;
        }

        ArrayList lst = null;
        if (tmpObj instanceof String) {
            // The wrapping list is not stored, so adding to it leaves the table unchanged.
            lst = new ArrayList();
            lst.add(tmpObj);
        } else if (tmpObj instanceof ArrayList) {
            lst = (ArrayList) tmpObj;
        }

        return lst;
    }

    /**
     * A Hashtable's key set and values collection always have the same size, so this only asks
     * whether at most one key exists; a single key mapped to a list of several values still counts
     * as TYPE_SINGLE.
     */
    public int getValueKind() {
        // TYPE_SINGLE when the table holds at most one key and one value,
        // TYPE_MULTI otherwise
        return ((values.keySet().size() <= 1) && (values.values().size() <= 1)) ? TYPE_SINGLE
                : TYPE_MULTI;
    }

    public int compareTo(Object obj) {
        if (obj == null) {
            return 1;
        } else {
            // Throws ClassCastException when obj is not an InputValues.
            Hashtable comparedValues = ((InputValues) obj).getValues();
            /*
             * same number of keys: 0 if all compared keys are contained, -1 otherwise
             * more keys than the compared set: 1
             * fewer keys than the compared set: 0
             */

            if (values.size() == comparedValues.size()) { // same number of keys
                // Only key names are compared, never values; for example {a,b} against {a,c} gives
                // -1, and against {b,a} gives 0.
                if (values.keySet().containsAll(comparedValues.keySet()) == true) {
                    return 0;
                } else {
                    return -1;
                }
            } else if (values.size() > comparedValues.size()) { // current is bigger
                return 1;
            } else { // current is smaller
                return 0;
            }
        }
    }
}
