package com.evdevel.db;

/**
 * A MonthlyDatabase built only from a location, with no behaviour of its own.
 */
public class NamedDatabase extends MonthlyDatabase {
	/**
	 * Constructor for NamedDatabase.
	 * @param location
	 */
	public NamedDatabase(String location) {
		super(location);
	}

}
