package com.evdevel.ui;

/**
 * Interface implement notification and voting mechanisms
 * for the mentioned ui components.
 */
public interface InputChangeListener
{
	/**
	* Notify that the user asked to go forth.
	*/
	public void commit();
	
	/**
	 * Register a vote for the state of the user interface.
	 */
	public boolean isReady();
}
