package com.evdevel.linkmanager.searchengine;

/** 
 * Helper class so each SearchEngine can return multiple parameters to the Link Manager
 * Each parameter consists of an index into the list of parameters and a text value
 */  

public class SEParameter {

	private int mSelectedIndex;
	private String mParamText;

	/**
	 * The meaning of the index depends on the engine's switch cases. The text is read only by
	 * parameters that carry free input, such as the domain filter.
	 */
	public SEParameter(int p_selectedIndex, String p_paramText) {
		mSelectedIndex = p_selectedIndex;
		mParamText = p_paramText;
	}

	public int GetSelectedIndex() {
		return mSelectedIndex;
	}

	/**
	 * Callers trim this value before use, so surrounding whitespace is tolerated.
	 */
	public String GetParamText() {
		return mParamText;
	}

	public void SetSelectedIndex(int p_selectedIndex) {
		mSelectedIndex = p_selectedIndex;
	}

	public void SetParamText(String p_paramText) {
		mParamText = p_paramText;
	}

	public String toString() {
		return "SelectedIndex=" + mSelectedIndex + " ParamText=" + mParamText;
	}
}
