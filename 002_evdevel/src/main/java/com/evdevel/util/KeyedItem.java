package com.evdevel.util;

/**
 * An item that a view picks out of a list by its key (for example the target URLs a project has
 * switched off, which the link manager's overview greys out).
 */
public interface KeyedItem {

	/**
	 * The key the view matches the item by.
	 */
	Object getKey();
}
