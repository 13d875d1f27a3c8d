/*
 * Reads results from a JSON-like response with regular expressions instead of a parser.
 */
package com.evdevel.search;

/**
 * Constants used for extracting web results from Fireball.
 */
public class FireballParser {
    public final static String baseUrl = "http://www.fireball.de";
    public final static String engineName = "Fireball";
    public final static String charset = "UTF-8";
    /**
     * Each object starting with an "abstract" key yields its "url" value in group 1.
     */
    public final static String resultPattern = "[{]\"abstract\"[:].*?\"url\"[:]\"(.*?)\"[}]";
    /**
     * Group 1 is the quoted totalhits value.
     */
    public final static String resultCountPattern = "\"totalhits\"\\:\"([^\"]*?)\"";
}
