/*
 * Declares one lookup that maps a name string to an image-name string.
 */
package com.evdevel.awebrank.searchengine;

public interface ISearchEngine2
{
	public String GetImageName(String pName);
}
