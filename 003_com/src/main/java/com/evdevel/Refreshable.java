package com.evdevel;

/**
 * Implementations reload their data when refresh2 is called.
 */
public interface Refreshable {
	/**
	 * Refresh the data.
	 */
    public void refresh2();
}
