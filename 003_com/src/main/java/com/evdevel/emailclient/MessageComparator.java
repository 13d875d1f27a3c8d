/*
 * Orders EmailMessage objects by the column chosen in its ColumnComparator base; the SORT_
 * constants match MessageTableModel's column order.
 */
package com.evdevel.emailclient;

import com.evdevel.sorting.ColumnComparator;

public class MessageComparator extends ColumnComparator
{
	public static final int	SORT_SUBJECT	= 0;

	public static final int	SORT_FROM		= 1;

	public static final int	SORT_TO			= 2;

	public static final int	SORT_DATE		= 3;

	public static final int	SORT_SIZE		= 4;

	@Override
	protected int compareByColumn(Object aO1, Object aO2, int aColumnIndex, boolean anAscending)
	{
		EmailMessage message1 = (EmailMessage) aO1;
		EmailMessage message2 = (EmailMessage) aO2;

		int returnValue = 0;

		// Any other column index leaves the result 0, so all messages compare equal.
		switch (aColumnIndex)
		{
			case (SORT_SUBJECT):
				returnValue = message1.getSubject().compareToIgnoreCase(message2.getSubject());
				break;
			case (SORT_FROM):
				returnValue = message1.getFrom().compareToIgnoreCase(message2.getFrom());
				break;
			case (SORT_TO):
				returnValue = message1.getTo().compareToIgnoreCase(message2.getTo());
				break;
			case (SORT_DATE):
				// Day numbers decide first and seconds of day break ties. The difference is
				// reduced to -1, 0 or 1, e.g. the same day at 47045 and 47000 seconds gives 1.
				int julianDayDiference = message1.getJulianDay() - message2.getJulianDay();
				if (julianDayDiference == 0)
					julianDayDiference = message1.getTimeSeconds() - message2.getTimeSeconds();	
				returnValue = julianDayDiference > 0 ? 1 : (julianDayDiference == 0 ? 0 : -1);
				break;
			case (SORT_SIZE):
				returnValue = message1.getSize() - message2.getSize();
				break;
		}
		// Descending order is the ascending result negated.
		return anAscending ? returnValue : -returnValue;
	}
}
