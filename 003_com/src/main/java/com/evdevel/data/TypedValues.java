package com.evdevel.data;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds exactly two values, both selected by the type given at construction. Setters and getters
 * for the other type do nothing and return the fallback (-1 or a new DateEntry(-1,false)).
 */
public class TypedValues {

    public static final int TYPE_OBJECT = 0;
    public static final int TYPE_INTEGER = 1;
    public static final int TYPE_OTHER = 2;
    private ArrayList values = null;
    private int type;
    private static final int TYPE_OBJECT_ALT = 0;
    private static final int TYPE_INTEGER_ALT = 1;

    public TypedValues(int type) {
        // The list always has two slots, so set(0) and set(1) never go out of range. Both start as
        // DateEntry placeholders, or as Integer -1 placeholders for TYPE_INTEGER.
        values = new ArrayList(2);
        values.add(type == TYPE_INTEGER ? (Object) Integer.valueOf(-1) : new DateEntry(-1,false));
        values.add(type == TYPE_INTEGER ? (Object) Integer.valueOf(-1) : new DateEntry(-1,false));
        this.type = type;
    }

    public void setFirstObject(DateEntry _object) {
        if (type == TYPE_OBJECT) {
            values.set(TYPE_OBJECT_ALT, _object);
        }
    }

    public DateEntry getFirstObject() {
        Object object = null;
        if (type == TYPE_OBJECT) {
            object = values.get(TYPE_OBJECT_ALT);
        }
        return(object != null ? (DateEntry)object : new DateEntry( -1,false));
    }

    public void setSecondObject(DateEntry _object) {
        if (type == TYPE_OBJECT) {
            values.set(1, _object);
        }
    }

    public DateEntry getSecondObject() {
        Object object = null;
        if (type == TYPE_OBJECT) {
            object = values.get(TYPE_OBJECT_ALT + 1);
        }
        return(object != null ? (DateEntry)object : new DateEntry( -1,false));
    }

    public void setSecondInt(int v) {
        if (type == TYPE_INTEGER) {
            values.set(1, v);
        }
    }

    /**
     * On a TYPE_INTEGER instance whose first slot was never set, the slot still holds the
     * Integer -1 placeholder, so -1 is returned.
     */
    public int getFirstInt() {
        Object v = null;
        if (type == TYPE_INTEGER) {
            v = values.get(0);
        }
        return(v != null ? ((Integer) v).intValue() : -1);
    }

    public void setFirstInt(int v) {
        if (type == TYPE_INTEGER) {
            values.set(0, v);
        }
    }

    /**
     * Same rule as getFirstInt: a second slot never set through setSecondInt reads as -1.
     */
    public int getSecondInt() {
        Object v = null;
        if (type == TYPE_INTEGER) {
            v = values.get(TYPE_INTEGER_ALT);
        }
        return(v != null ? ((Integer) v).intValue() : -1);
    }

    public String toString() {
        return"[Input] : mValues = " + values.toString() + ", mType = " + type;
    }

    public ArrayList getValues() {
        return values;
    }

    public int hashCode() {
        int hash = 69;

        hash = 13 * hash + type;
        if (values != null) {
            Iterator it = values.iterator();

            while (it.hasNext()) {
                Object o = it.next();

                // The hash depends on order and on toString of each element, so it throws
                // NullPointerException if a null DateEntry was stored through a setter.
                hash = hash + (13 * hash) + o.toString().hashCode();
            }
        } else {
            hash = hash + (13 * hash);
        }
        return hash;
    }

    public boolean equals(Object object) {
        if (!(object instanceof TypedValues)) {
            return false;
        }

        if (this == object) {
            return true;
        }

        TypedValues other = (TypedValues)object;

        // Lists are compared element by element in order, matching the order-sensitive hashCode.
        return(other.type == type) && (values.equals(other.values));
    }

    public int getType() {
        return type;
    }

}
