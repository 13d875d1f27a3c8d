/*
 * A checked exception whose only content is a message string.
 */
package com.evdevel.awrserver;

public class LockException extends Exception {

    public LockException(String message) {
        super(message);
    }
}
