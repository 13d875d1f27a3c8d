/*
 * Wraps an IdentifiedItem as a TypedValues of type KEY_TYPE (2); two DataKeys are equal when their
 * wrapped items are equal, so setKey must be called before equals is used.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.dates.IdentifiedItem;
import com.evdevel.data.TypedValues;

public class DataKey extends TypedValues {
    public static final int KEY_TYPE = 2;

    IdentifiedItem key;

    public DataKey() {
        super(KEY_TYPE);
    }

    public void setKey(IdentifiedItem key) {
        this.key = key;
    }

    public boolean equals(Object o) {
        if (!(o instanceof DataKey)) {
            return false;
        }

        DataKey dkey = (DataKey) o;
        return key.equals(dkey.key);
    }
}
