package com.evdevel.awebrank.events;

import com.evdevel.event.ChangeFlags;

/**
 * Each constant takes the next free flag bit, so declaration order fixes the bit values and
 * reordering changes what stored flags mean.
 */
public class DatabaseChangeInfo extends ChangeFlags {
	
	public static final int CHANGE_TYPE_1 = nextFlagBit();
	
	public static final int CHANGE_TYPE_2 = nextFlagBit();
	public static final int CHANGE_TYPE_3 = nextFlagBit();
	public static final int CHANGE_TYPE_4 = nextFlagBit();
	public static final int CHANGE_TYPE_5 = nextFlagBit();
	public static final int CHANGE_TYPE_6 = nextFlagBit();
	public static final int CHANGE_TYPE_7 = nextFlagBit();
	public static final int CHANGE_TYPE_8 = nextFlagBit();
	public static final int CHANGE_TYPE_9 = nextFlagBit();
	public static final int CHANGE_TYPE_10 = nextFlagBit();
	public static final int CHANGE_TYPE_11 = nextFlagBit();
	public static final int CHANGE_TYPE_12 = nextFlagBit();
	public static final int CHANGE_TYPE_13 = nextFlagBit();
	public static final int CHANGE_TYPE_14 = nextFlagBit();
	public static final int CHANGE_TYPE_15 = nextFlagBit();
    
	public DatabaseChangeInfo(int flags) {
		super(flags);
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("[DatabaseChangeInfo] status ");
		// Only DATABASE_CHANGED is reported; the other flag bits do not appear in the text.
		sb.append(hasFlags(DATABASE_CHANGED) ? "kDatabaseChanged | " : "");
		
		return sb.toString();
	}
}
