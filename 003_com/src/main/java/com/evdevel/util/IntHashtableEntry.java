/*
 * Holds one node of an IntHashTable chain: its hash, key, value and the link to the next node.
 * Cloning, hashing and equality all follow next, so each of them acts on the node and the rest of
 * its chain.
 */
package com.evdevel.util;

import java.io.Serializable;

class IntHashtableEntry implements Serializable {
  public static final long serialVersionUID = 1111111L;
	
	int hash;
	int key;
	Object value;
	IntHashtableEntry next;
	
	protected Object clone()
	{
		IntHashtableEntry e = new IntHashtableEntry();
		e.hash = this.hash;
		e.key = this.key;
		e.value = this.value;
		// Copies the rest of the chain recursively; the value reference is shared, not copied.
		e.next = (this.next != null ? (IntHashtableEntry) this.next.clone() : null);
		return e;
	}

	@Override
	public int hashCode()
	{
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + this.hash;
		result = PRIME * result + this.key;
		result = PRIME * result + ((this.next == null) ? 0 : this.next.hashCode());
		result = PRIME * result + ((this.value == null) ? 0 : this.value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final IntHashtableEntry other = (IntHashtableEntry) obj;
		if (this.hash != other.hash)
			return false;
		if (this.key != other.key)
			return false;
		// Two nodes are equal only when the chains that follow them are equal too.
		if (this.next == null)
		{
			if (other.next != null)
				return false;
		} else if (!this.next.equals(other.next))
			return false;
		if (this.value == null)
		{
			if (other.value != null)
				return false;
		} else if (!this.value.equals(other.value))
			return false;
		return true;
	}
}
