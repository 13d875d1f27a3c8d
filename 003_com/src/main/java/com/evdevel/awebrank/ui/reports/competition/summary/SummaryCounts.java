package com.evdevel.awebrank.ui.reports.competition.summary;

/**
 * Simple class that keeps in a convenient way all the counts
 * needed by the summary table
 */
public class SummaryCounts {
	/**
	 * All counters start at 0, so the add methods never unbox a null.
	 */
	private Integer added;
	private Integer notAvailable;
	private Integer movedUp;
	private Integer movedDown;
	private Integer notChanged;

	public SummaryCounts(){
		added = 0;
		notAvailable= 0;
		movedUp = 0;
		movedDown = 0;
		notChanged = 0;
	}
	
	/**
	 * No range check: negative counts decrease the total, and int overflow wraps silently.
	 */
	public void addAdded(int _count){
		added += _count;
	}
	
	public void addNotAvailable(int _count){
		notAvailable += _count;
	}
	
	public void addMovedUp(int _count){
		movedUp += _count;
	}
	
	public void addMovedDown(int _count){
		movedDown += _count;
	}
	
	public void addNotChanged(int _count){
		notChanged += _count;
	}

	/**
	 * @return the added
	 */
	public Integer getAdded() {
		return added;
	}

	/**
	 * @return the notAvailable
	 */
	public Integer getNotAvailable() {
		return notAvailable;
	}

	/**
	 * @return the movedUp
	 */
	public Integer getMovedUp() {
		return movedUp;
	}

	/**
	 * @return the movedDown
	 */
	public Integer getMovedDown() {
		return movedDown;
	}

	/**
	 * @return the notChanged
	 */
	public Integer getNotChanged() {
		return notChanged;
	}
	
	
}
