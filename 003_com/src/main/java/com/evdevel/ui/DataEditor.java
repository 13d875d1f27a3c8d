package com.evdevel.ui;

import com.evdevel.data.DateEntry;
import com.evdevel.event.ChangeFlags;

/**
 * To be implemented by views of various UI kinds.
 * A view can display a date entry and let the user edit it.
 */
public interface DataEditor {
	/**
	 * Tell whether the user made changes to the displayed record
	 * @return true if changes were made, false otherwise
	 */
	public boolean isChanged();
	/**
	 * Return true if the values fed into the dialog would pass a validation check
	 * @return true if valid, false otherwise
	 */
	public boolean isValid();

	/**
	 * Refresh the data shown on the view.
	 */
	public void refresh();
	/**
	 * Add an events listener to notify when the data has changed.
	 * @param listener the listener to add
	 */
	public void addEventListener(ChangeFlags listener);
	/**
	 * Return the date entry that is edited
	 * @return  Date entry that is shown in the view
	 */
	public DateEntry getRecord();
	/**
	 * Associate a date entry with the view.
	 * @param entry  DateEntry to add
	 * @param editable  True if data is editable, false otherwise
	 */
	public void setRecord(DateEntry entry, boolean editable);

}
