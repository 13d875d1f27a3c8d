/*
 * Holds a task's timing, state, result, kind and phase as plain fields with accessors, plus byte
 * code constants and a static mapper from a code to localized status text. Subclasses supply
 * getLabel, which toString shows, falling back to a localized default when the label is empty.
 */
package com.evdevel.db;

import com.evdevel.AbstractApplication;
import com.evdevel.util.LocalizedStrings;

public abstract class TaskStatus {
	/**
	 * retryCount is private, unlike the other fields, so subclasses reach it only through its
	 * accessors.
	 */
	private int retryCount;
	protected long endTime;
	protected byte result;
	protected byte state;
	protected long startTime;
	protected String name;
	protected String description;
	protected byte kind;

	protected byte phase = 0;
	
	/**
	 * State codes and result codes overlap in value, so a byte's meaning depends on which field
	 * holds it.
	 */
	public static final byte STATE_NOT_STARTED = 0;

	public static final byte STATE_RUNNING = 1;

	public static final byte STATE_PAUSED = 2;

	public static final byte STATE_FINISHED = 3;

	public static final byte RESULT_NOT_RUN = 0;

	public static final byte RESULT_RUNNING_1 = 1;

	public static final byte RESULT_RUNNING_2 = 2;
	public static final byte RESULT_RUNNING_3 = 3;
	public static final byte RESULT_COMPLETE = 4;

	public static final byte RESULT_MANUALLY_STOPPED = 5;

	public static final byte RESULT_UPDATE = 6;

	public static final byte RESULT_ALREADY_UPDATED = 7;

	public static final byte RESULT_PAUSED = 8;

	public static final byte RESULT_SKIPPED = 9;

	public static final byte RESULT_10 = 10;

	public static final byte RESULT_CANNOT_LOAD = 11;

	public static final byte RESULT_ACCESS_DENIED = 12;

	public static final byte KIND_NONE = 0;

	public static final byte KIND_FIRST = 1;

	public static final byte KIND_SECOND = 2;

	/** Row id of the stored record; -1 until it is stored. */
	protected int id = -1;

	public int getId() {
		return id;
	}

	/**
	 * Any value is accepted, including -1, which marks a record that is not stored.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endtime2) {
		endTime = endtime2;
	}

	public byte getResult() {
		return result;
	}

	public void setResult(byte result2) {
		result = result2;
	}

	public long getStartTime() {
		return startTime;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public byte getKind() {
		return kind;
	}

	public byte getState() {
		return state;
	}

	public void setState(byte state2) {
		state = state2;
	}

	public long getDuration() {
		// getDuration and getElapsed compute the same difference: start 1000 and end 4500 give
		// 3500, in whatever units the times were stored.
		return endTime - startTime;
	}

	public long getElapsed() {
		return endTime - startTime;
	}

	public abstract String getLabel();

	@Override
	public String toString() {
		// getLabel must not return null here, since length() is called on it; an empty label
		// yields the localized ui.update text.
		if (getLabel().length() == 0) {
			return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "ui.update");
		} else {
			return getLabel();
		}
	}

	public static String getStatusText(byte status, boolean silentMode, boolean isUpdate) {
		// These codes have the same text in both modes, apart from RESULT_UPDATE's silent
		// wording.
		switch (status) {
		// STATE_NOT_STARTED shares the value 0 with RESULT_NOT_RUN, so a result of 0 reads as not
		// run.
		case STATE_NOT_STARTED:
			return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "status.not.run");

		case RESULT_COMPLETE:
			return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "status.complete");

		case RESULT_MANUALLY_STOPPED:
			return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "status.manually.stopped");

		case RESULT_UPDATE:
			return silentMode ? LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
					"update.sts.not.complete") : LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
					"status.update");

		case RESULT_ALREADY_UPDATED:
			return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "upd.sts.already");

		case RESULT_SKIPPED:
			return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "project.skipped");

		case RESULT_CANNOT_LOAD:
			return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "project.cannot.load");

		case RESULT_ACCESS_DENIED:
			return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "user.access.denied");
		} 
		
			// Paused and running codes depend on silentMode: code 2 gives the
			// update.sts.not.complete text when silent and the status.update text otherwise, while
			// paused gives update.sts.not.complete or upd.sts.paused.
			if (silentMode) {
				switch (status) {
				case RESULT_PAUSED:
					return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "update.sts.not.complete");
	
				case RESULT_RUNNING_1:
				case RESULT_RUNNING_2:
				case RESULT_RUNNING_3:
					return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "update.sts.not.complete");
				}
			} else {
				 switch (status) {
				 case RESULT_PAUSED:
				 return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "upd.sts.paused");
				
				 case RESULT_RUNNING_1:
				 case RESULT_RUNNING_2:
				 case RESULT_RUNNING_3:
				 return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "status.update");
				 }
			}
			 // Any code not matched above, such as RESULT_10, falls through to this literal text.
			 return "Unknown";
	}

	/**
	 * Returns null in this class, so callers get no summary unless a subclass overrides it.
	 */
	public String getSummary() {
		return null;
	}

	/**
	 * Phase starts at 0 and is set freely, with no range check.
	 */
	public void setPhase(byte b) {
		phase = b;
	}
	
	public byte getPhase() {
		return phase;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int count) {
		retryCount = count;
	}
}
