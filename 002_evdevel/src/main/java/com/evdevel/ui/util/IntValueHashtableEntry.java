package com.evdevel.ui.util;

import java.io.Serializable;

/**
 * One entry of an IntValueHashtable bucket chain: an object key with its int value.
 */
class IntValueHashtableEntry implements Serializable {
	public static final long serialVersionUID = 1111111L;

	int hash;
	Object key;
	int value;
	IntValueHashtableEntry next;

	/**
	 * Copies the entry and the rest of its chain; the key itself is shared.
	 */
	protected Object clone() {
		IntValueHashtableEntry e = new IntValueHashtableEntry();
		e.hash = this.hash;
		e.key = this.key;
		e.value = this.value;
		// Recursive: a chain of n entries nests n calls deep.
		e.next = (this.next != null ? (IntValueHashtableEntry) this.next.clone() : null);
		return e;
	}
}
