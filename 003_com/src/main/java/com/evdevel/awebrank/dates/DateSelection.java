package com.evdevel.awebrank.dates;

import com.evdevel.data.DateEntry;

import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

/**
 * A named, explicit set of dates; a DateEntry with id -1 acts as a marker for the latest available
 * date.
 */
public class DateSelection extends IdentifiedItem {

	private Vector dates = new Vector();

	public DateSelection(String label, Collection dates) {
		this(label, dates, AUTO_ID);
	}
	
	public DateSelection(String label, Collection dates, int key) {
		super(key);
		replaceDates(dates);
		this.label = label;
	}
	
	public void replaceDates(Collection dates) {
		this.dates.clear();
		this.dates.addAll(dates);
	}

	public Collection getDates() {
		// Returns a copy, so callers cannot alter the selection's dates through it.
		return new Vector(dates);
	}

	/**
	 * Returns a sorted copy of this selection's dates, merged with the specified collection. The target collection
	 * is sorted in place.
	 * 
	 * @param targetDates the collection to merge with.
	 * @return a sorted copy of the dates of this selection, completed from targetDates.
	 */
	public Collection mergeDates(Vector targetDates) {

		Collections.sort(targetDates);
		
		Vector result = new Vector(dates);
		DateEntry MARKER = new DateEntry(-1, true);

		// When the selection holds the marker, the latest target date is
		// added and the marker itself is dropped.
		if (dates.contains(MARKER)) {
			// The latest date is taken after sorting targetDates, and is added only once.
			if (targetDates.size() > 0 && !result.contains(targetDates.get(targetDates.size() - 1))) { 
				result.add(targetDates.get(targetDates.size() - 1));
			}
			result.remove(MARKER);
		}

		Collections.sort(result);

		return result;
	}
	
	public String toString() {
		return getLabel();
	}
	
	public boolean equals(Object obj) {
		if (!(obj instanceof DateSelection)) return false;
		DateSelection that = (DateSelection) obj;
		
		// Equality ignores order but compares sizes, so duplicates can make two selections unequal
		// or equal in count only.
		if (that.getDates().size() != this.getDates().size()) return false;
		if (!that.getDates().containsAll(this.getDates())) return false;
		
		return getLabel().equals(that.getLabel());
	}
}
