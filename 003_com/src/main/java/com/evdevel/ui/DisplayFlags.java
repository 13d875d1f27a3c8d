package com.evdevel.ui;

/**
 * Base of the input panels of a report: they load through the report's refresh like the other
 * report components (see DatabaseDelegate).
 */
public abstract class DisplayFlags extends DatabaseDelegate {

	/**
	 * Adds nothing; subclasses still implement beforeQuery() and showResults().
	 */
	public DisplayFlags() {
		super();
	}
}
