/*
 * Describes a relative date range, either the last or the first N updates, weeks or months,
 * together with how one value is picked within each week or month. getLabel turns the four int
 * codes into localized text unless a label was given, and equals compares that text and all four
 * codes. Instances are IdentifiedItem objects, so the two shorter constructors register each new
 * range under an automatic instance id.
 */
package com.evdevel.awebrank.dates;

import com.evdevel.AbstractApplication;
import com.evdevel.util.LocalizedStrings;

public class DateRange2 extends IdentifiedItem {

	/**
	 * LAST or FIRST; getLabel renders any value other than LAST as "first".
	 */
	private int fromLast;
	private int count;
	private int unit;
	/**
	 * One of the SELECTION_ codes; it shows in the label only when unit is not UNIT_UPDATES.
	 */
	private int selection;
	
	public static final int LAST = 0;
	public static final int FIRST = 1;
	
	public static final int UNIT_UPDATES = 0;
	public static final int UNIT_WEEKS = 1;
	public static final int UNIT_MONTHS = 2;

	public static final int SELECTION_BEST = 0;
	public static final int SELECTION_AVERAGE = 1;
	public static final int SELECTION_LOWEST = 2;
	public static final int SELECTION_ALL_DAYS = 3;

	/**
	 * A null label makes getLabel generate the text from the codes.
	 */
	public DateRange2(int fromLast, int count, int unit, int selection) {
		this(fromLast, count, unit, selection, null, AUTO_ID);
	}

	public DateRange2(int fromLast, int count, int unit, int selection, String label) {
		this(fromLast, count, unit, selection, label, AUTO_ID);
	}

	public DateRange2(int fromLast, int count, int unit, int selection, String label, int key) {
		super(key);
		this.fromLast = fromLast;
		this.count = count;
		this.unit = unit;
		this.selection = selection;
		this.label = label;
	}
	
	public String toString() {
		return getLabel();
	}
	
	@Override
	public String getLabel() {
		// An explicit or previously generated label wins over the current codes.
		if (this.label != null) return this.label;
		
		StringBuffer sb = new StringBuffer();
		if (fromLast == LAST)
			sb.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "last"));
		else
			sb.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "first"));
		sb.append(" ").append(count).append(" ");
		
		// An unknown unit code adds no unit word, and because it differs from UNIT_UPDATES it
		// still gets the bracketed selection.
		switch (unit) {
			case UNIT_UPDATES:
				sb.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "updates"));
				break;
			case UNIT_WEEKS:
				sb.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "weeks"));
				break;
			case UNIT_MONTHS:
				sb.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "mdt.months"));
				break;
		}

		// For example LAST, 3, UNIT_WEEKS and SELECTION_AVERAGE give "last 3 weeks (average)" in
		// the localized words; an unknown selection leaves empty brackets "()".
		if (unit != UNIT_UPDATES) {
			sb.append(" (");
			switch (selection) {
				case SELECTION_BEST:
					sb.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "best"));
					break;
				case SELECTION_AVERAGE:
					sb.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "average"));
					break;
				case SELECTION_LOWEST:
					sb.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "lowest"));
					break;
				case SELECTION_ALL_DAYS:
					sb.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "multi.sel.dates.alldays"));
					break;
			}
			sb.append(")");
		}
		
		// The generated text is stored in label, so the setters below don't change what later
		// calls return.
		label = sb.toString();
		return label;
	}
	
	public int getFromLast() {
		return fromLast;
	}
	
	public int getCount() {
		return count;
	}
	
	public int getUnit() {
		return unit;
	}

	public int getSelection() {
		return selection;
	}
	
	public void setFromLast(int fromLast) {
		this.fromLast = fromLast;
	}
	
	public void setCount(int count) {
		this.count = count;
	}
	
	public void setUnit(int unit) {
		this.unit = unit;
	}
	
	public void setSelection(int selection) {
		this.selection = selection;
	}
	

	/**
	 * Two ranges with equal codes but different explicit labels are unequal.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof DateRange2)) return false;
		DateRange2 range = (DateRange2) o;
		return getLabel().equals(range.getLabel()) &&
			   range.fromLast == fromLast &&
			   range.unit == unit &&
			   range.count == count &&
			   range.selection == selection;
	}
}
