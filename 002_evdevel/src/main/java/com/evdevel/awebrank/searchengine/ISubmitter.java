/*
 * Declares four lookups that each map an engine string to a submission URL, group parent,
 * description URL or image URL.
 */
package com.evdevel.awebrank.searchengine;

public interface ISubmitter
{
	public String GetSubmissionURL(String pSearchEngine);
	public String GetGroupParent(String pSearchEngine);
	public String GetDescriptionURL(String pSearchEngine);
	public String GetImageURL(String pSearchEngine);
}
