package com.evdevel.util.prefs;

import com.evdevel.ui.contexthelp.LinkList;

/**
 * Interface for supplying common methods for preferences objects.
 * 
 * 
 * @see BasePrefsOption
 */
public interface PrefsOption {
	/**
	 * Loads the required data.
	 */
	public void LoadSets();

	/**
	 * Saves current panel's data.
	 */
	public void SaveSets();

	/**
	 * Validates user input.
	 * 
	 * @return true if there are no errrors, false otherwise
	 */
	public boolean Validate();

	/**
	 * Supplies the name of the option to be displayed
	 * 
	 * @return a string representing the name for this option
	 */
	public String GetOptionName();

	/**
	 * Gets the panel's default context help panel.
	 * 
	 * @return the contextual help to be displayed when this panel is being active
	 * @see com.evdevel.ui.contexthelp.LinkList
	 */
	public LinkList GetContextHelp();

	/**
	 * Gets the panel's default help id.
	 * 
	 * @return the string to be linked to the appropriate help topic, specific for this panel.
	 */
	public String GetHelpID();
}
