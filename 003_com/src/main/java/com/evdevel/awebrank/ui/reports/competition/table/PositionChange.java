/*
 * Holds one cell's current rank and optional previous rank and classifies their movement once, in
 * the constructor, into one of the state constants plus an absolute difference. A rank that is
 * null or -1 counts as unknown, 0 as no rank, and a previous rank of 0 marks a new entry. The
 * getters only read these precomputed values, and toString turns them into the cell text; for
 * example, previous 5 and current 3 give UP, difference 2 and "3(+2)".
 */
package com.evdevel.awebrank.ui.reports.competition.table;

public class PositionChange {
	/**
	 * Tells which constructor was used; only the two-argument one sets it, even when the previous
	 * rank it passes is null.
	 */
	private boolean               hasPrevious;
	private boolean               enabled    = true;

	// change state
	public static final int       DASH       = -3;
	public static final int       UNKNOWN    = -2;
	public static final int       DOWN       = -1;
	public static final int       EQUAL      = 0;
	public static final int       UP         = 1;
	public static final int       NEW_ENTRY  = 2;                                          // added to report

	// old result
	private Long                  previousRank;
	// current result
	private Long                  currentRank;

	/**
	 * Set only when both ranks are real positions, so getDifference returns null in every other
	 * case.
	 */
	private Long                  difference;
	private int                   changeState                  = EQUAL;       // the change

	public PositionChange(Long previousRank, Long currentRank) {
		hasPrevious = true;
		this.currentRank = currentRank;
		this.previousRank = previousRank;
		computeChange();
	}

	public PositionChange(Long currentRank) {
		hasPrevious = false;
		this.currentRank = currentRank;
		computeChange();
	}

	public Long getCurrentRank() {
		return currentRank;
	}

	public Long getDifference() {
		return difference;
	}

	public int getChangeState() {
		return changeState;
	}

	public Long getPreviousRank() {
		return previousRank;
	}

	public boolean hasPreviousRank() {
		return hasPrevious;
	}

	/**
	 * Only stored here and read back by getEnabled; it plays no part in the computed state or the
	 * text.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean getEnabled() {
		return enabled;
	}

	/**
	 * Change state in a readable string format: the current rank followed by
	 * the change in parentheses, "?" for an unknown rank and "-" for no rank.
	 */
	public String toString() {

		String text = "";
		if( currentRank == null || currentRank == -1 )
			text += "?";
		else if( currentRank == 0 )
			text += "-";
		else {
			text += currentRank.toString();

			if( hasPrevious == true && previousRank != null && previousRank != -1 ) {
				if( previousRank == 0 )
					text += "(+" + currentRank + ")";
				else if( difference == 0 ) {
					text += "(0)";
				} else if( getChangeState() == DOWN )
					text += "(-" + difference.toString() + ")";
				else if( getChangeState() == UP )
					text += "(+" + difference.toString() + ")";
			}
		}

		return text;
	}

	/**
	 * Computes the change state and the difference.
	 */
	private void computeChange() {
		if( hasPrevious == true ) {
			if( currentRank == null || currentRank == -1 )
				changeState = UNKNOWN;
			else if( currentRank == 0 )
				changeState = DASH;
			else if( previousRank != null && previousRank != -1 ) {
				if( previousRank == 0 )
					changeState = NEW_ENTRY;
				else {
					// Kept as an absolute value, so the direction comes only from changeState:
					// previous 3 and current 7 give difference 4 and DOWN, printed as "7(-4)".
					difference = Math.abs(previousRank - currentRank);
					if( previousRank > currentRank )
						changeState = UP;
					else if( previousRank < currentRank )
						changeState = DOWN;
					else
						changeState = EQUAL;
				}
			} else // previous rank unknown
				changeState = EQUAL;
		} else if( currentRank == null || currentRank == -1 )
			changeState = UNKNOWN;
		else if( currentRank == 0 )
			changeState = DASH;
		else
			changeState = EQUAL;
	}
}
