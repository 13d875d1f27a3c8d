/*
 * Pairs the selected choice index of one search option with its text; Metacrawler.GetQuery
 * switches on the index stored under ZERO, where 0 to 3 mean all words, any word, exact phrase and
 * none of the words.
 */
package com.evdevel.linkmanager.searchengine;

public class SEParameter
{
	public SEParameter(int aSelectedIndex, String aParamText)
	{
		mSelectedIndex = aSelectedIndex;
		mParamText = aParamText;
	}
	public int GetSelectedIndex()
	{
		return mSelectedIndex;
	}
	public String GetParamText()
	{
		return mParamText;
	}
	private int mSelectedIndex;
	private String mParamText;
	
	public void SetSelectedIndex(int aSelectedIndex)
	{
		mSelectedIndex = aSelectedIndex;
	}
	public void SetParamText(String aParamText)
	{
		mParamText = aParamText;
	}
	public String toString()
	{
		// E.g. new SEParameter(2, "x") gives "SelectedIndex=2 ParamText=x".
		StringBuffer buff = new StringBuffer();
		buff.append("SelectedIndex=");
		buff.append(mSelectedIndex);
		buff.append(" ParamText=");
		buff.append(mParamText);
		return buff.toString();
	}
}
