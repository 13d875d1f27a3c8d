/*
 * Supplies POST parameters as a raw HashMap, so its key and value types are unchecked.
 */
package com.evdevel.awebrank.searchengine;

import java.util.HashMap;

public interface ISearchEnginePost
{

	public abstract HashMap GetPostParameters();
}
