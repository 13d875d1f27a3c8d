package com.evdevel.ui;

/**
 * Supplies the texts and the initial range used by a {@link TimeRangeDialog}.
 */
public interface RangeStore 
{
	/**
	 * The title of the user interface
	 */
	public String getTitle();

	/**
	 * The message which describes the line which carries the start control
	 */
	public String getStartLabel();
	
	/**
	 * The message which describes the line which carries the end control
	 */
	public String getEndLabel();
	
	/**
	 * The message which describes the control fired by the user to confirm
	 * the range configuration
	 */
	public String getOkLabel();
	
	/**
	 * The message which describes the control used by the user to 
	 * cancel a range selection.
	 */
	public String getCancelLabel();
	
	/**
	 * The message which describes the control that can launch or provide help 
	 * for the range editor.
	 */
	public String getHelpLabel();
	
	/**
	 * Prefix before range bounds
	 */
	public String getFromText();
	
	/**
	 * Text placed between start and end range bounds
	 */
	public String getToText();
	
	/**
	 * Message in case an error occurs in the process of the date selection
	 */
	public String getErrorText();
	
	/**
	 * Tip message indicated before the range selection buttons
	 */
	public String getHint();
	
	/**
	 * The default range enumeration from <code>TimeRangeDialog</code>
	 */
	public int getDefaultRange();

	/**
	 * Initial range interval
	 */
	public void setRange(long start, long end);
	
	/**
	 * Attaches the dialog that uses this store.
	 * @param callbacks
	 */
	public void attach(TimeRangeDialog callbacks);
}
