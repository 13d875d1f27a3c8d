/*
 * Numbers each new subclass instance from one static counter: 0, 1, 2…
 */
package com.evdevel.util;

public abstract class UniqueObject {
    private static int instanceCount = 0;
    private Integer uniqueId = instanceCount++;

    public final Integer getUniqueId() {
        return uniqueId;
    }

}
