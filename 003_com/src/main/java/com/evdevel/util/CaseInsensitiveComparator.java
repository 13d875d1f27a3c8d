/*
 * Orders objects by their toString() text ignoring case; a null argument throws
 * NullPointerException.
 */
package com.evdevel.util;

import java.util.Comparator;

public class CaseInsensitiveComparator implements Comparator  {
    public int compare(Object object1, Object object2) {
        return object1.toString().compareToIgnoreCase(object2.toString());
    }
}
