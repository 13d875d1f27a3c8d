package com.evdevel.util;

/**
 * Checks whether data is valid.
 */
public interface Validator {
    /**
     * Takes no argument, so each implementation checks data it holds itself.
     */
    public boolean isValid();
}
