/*
 * Declares a getter for a base name and a lookup that derives a custom name from a sub-name
 * string.
 */
package com.evdevel.awebrank.searchengine;

public interface ISearchEngineBaseName {

	String GetBaseName();

	String GetCustomName(String subName);

}
