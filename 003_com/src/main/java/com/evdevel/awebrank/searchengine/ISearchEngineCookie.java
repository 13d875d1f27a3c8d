/*
 * Declares one lookup that returns a cookie string for a single string argument.
 */
package com.evdevel.awebrank.searchengine;

public interface ISearchEngineCookie {

	String GetCookie(String string);

}
