package com.evdevel.ui.tabbedinterface;

/**
 * define's left / right and center aligment for cells in tables
 */
public interface Alignment {
	/**
	 * Only LEFT, RIGHT and CENTER are recognised; WTable lays out any other value as CENTER.
	 */
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int CENTER = 2;
}
