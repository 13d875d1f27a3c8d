/*
 * Holds integer status codes: NO_ERROR is zero and each ERROR_n equals -n, from -1 to -20.
 * LicenseManager.showTrialMessage passes ERROR_18 to AbstractApplication.Exit.
 */
package com.evdevel;

/**
 * Declares static codes.
 *
 */
public final class StatusCodes {
	
	public static final int NO_ERROR       = 0;
	public static final int ERROR_1        = -1;
	public static final int ERROR_2        = -2;
	public static final int ERROR_3        = -3;
	public static final int ERROR_4        = -4;
	public static final int ERROR_5        = -5;
	public static final int ERROR_6        = -6;
	public static final int ERROR_7        = -7;
	public static final int ERROR_8        = -8;
	public static final int ERROR_9        = -9;
	public static final int ERROR_10       = -10;
	public static final int ERROR_11       = -11;
	public static final int ERROR_12       = -12;
	public static final int ERROR_13       = -13;
	public static final int ERROR_14       = -14;
	public static final int ERROR_15       = -15;
	public static final int ERROR_16       = -16;
	public static final int ERROR_17       = -17;

	public static final int ERROR_18 = -18;
	public static final int ERROR_19 = -19;
	public static final int ERROR_20 = -20;

	
	/**
	 * Prints Integer.toHexString of 0, -1 down to -18, one per line, in two's-complement form, so
	 * -1 prints ffffffff; args is ignored.
	 */
	public static void printHexCodes(String[] args) {
		for (int i = 0; i < 19; i++)
			System.out.println(Integer.toHexString(-i));
	}

}
