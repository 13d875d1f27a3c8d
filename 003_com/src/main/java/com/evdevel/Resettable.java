/*
 * Declares one method, reset, for implementing types to provide.
 */
package com.evdevel;

public interface Resettable {
    public void reset();
}
