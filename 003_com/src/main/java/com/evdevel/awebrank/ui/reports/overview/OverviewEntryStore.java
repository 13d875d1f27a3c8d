/*
 * Keeps two ordered lists of RowSource rows behind one lock. Rows are appended with the add
 * methods, reordered in place by a RowComparator, and read back either as the live Vectors or as
 * new copies. Every public method is synchronized on the store, so a copy reflects a single
 * moment.
 */
package com.evdevel.awebrank.ui.reports.overview;

import com.evdevel.awebrank.ui.reports.overview.rows.RowComparator;
import com.evdevel.awebrank.ui.reports.overview.rows.RowSource;

import java.util.Collections;
import java.util.Vector;

public class OverviewEntryStore {
	private Vector firstEntries = new Vector();
	private Vector secondEntries = new Vector();

	/**
	 * Builds a new Vector with the same row references, so later adds, sorts or clears on the
	 * store leave the copy unchanged.
	 */
	public synchronized Vector copyFirstEntries() {
		Vector copy = new Vector();
		if (!isFirstEmpty()) {
			copy.addAll(getFirstEntries());
		}
		return copy;
	}

	public synchronized Vector copySecondEntries() {
		Vector copy = new Vector();
		if (!isSecondEmpty()) {
			copy.addAll(getSecondEntries());
		}
		return copy;
	}

	/**
	 * Any failure of the lookup, such as an index outside 0 to size minus one, returns null
	 * instead of throwing.
	 */
	public synchronized RowSource getFirstEntry(int rowIndex) {
		try {
			return (RowSource) this.firstEntries.get(rowIndex);
		} catch (Exception e) {
		}
		return null;
	}

	public synchronized void sortFirstEntries(RowComparator comp) {
		Collections.sort(this.firstEntries, comp);
	}

	public synchronized void sortSecondEntries(RowComparator comp) {
		Collections.sort(this.secondEntries, comp);
	}

	/**
	 * Hands out the stored Vector itself, not a copy, so edits made through it change the store.
	 */
	public synchronized Vector getFirstEntries() {
		return this.firstEntries;
	}

	public synchronized Vector getSecondEntries() {
		return this.secondEntries;
	}

	public synchronized int getFirstCount() {
		return this.firstEntries == null ? 0 : this.firstEntries.size();
	}

	public synchronized int getSecondCount() {
		return this.secondEntries == null ? 0 : this.secondEntries.size();
	}

	public synchronized void clearEntries() {
		this.firstEntries.clear();
		this.secondEntries.clear();
	}

	public synchronized void addFirstEntry(RowSource row) {
		this.firstEntries.add(row);
	}

	public synchronized void addSecondEntry(RowSource row) {
		this.secondEntries.add(row);
	}

	public synchronized boolean isFirstEmpty() {
		return (this.firstEntries == null) || (this.firstEntries.size() == 0);
	}

	public synchronized boolean isSecondEmpty() {
		return (this.secondEntries == null) || (this.secondEntries.size() == 0);
	}
}
