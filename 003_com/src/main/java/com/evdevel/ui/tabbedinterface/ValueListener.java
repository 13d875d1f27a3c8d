package com.evdevel.ui.tabbedinterface;

/*
 * Listener interface to detect change in value
 */

public interface ValueListener {
	/**
	 * Called with the changed value; its type depends on the component that reports it.
	 */
	public void valueChanged(Object obj);

}
