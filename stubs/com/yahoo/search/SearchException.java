/*
 * Stand-in for part of a web-search API client library (com.yahoo.search / com.yahoo.rest), which
 * no package registry serves: the result and error types the program uses. The program sends the
 * requests and parses the XML replies itself (com.evdevel.util.search, com.evdevel.util.yahoo).
 */
package com.yahoo.search;

/** A search reply could not be had or read. */
public class SearchException extends Exception {

    private static final long serialVersionUID = 1L;

    public SearchException(String message) {
        super(message);
    }
}
