package com.evdevel.util;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

/**
 * Layout decisions that depend on the display.
 */
public class LayoutUtil {

	/** The screen width, in pixels, from which a display counts as high resolution. */
	private static final int HIGH_RESOLUTION_WIDTH = 1600;

	/**
	 * True on high resolution displays, where a dialog's default width already fits the text that
	 * would otherwise widen it.
	 */
	public static boolean keepsDefaultWidth() {
		// In a headless environment Toolkit.getScreenSize throws HeadlessException, so that case
		// is caught first and counts as not high resolution.
		if (GraphicsEnvironment.isHeadless()) {
			return false;
		}
		return Toolkit.getDefaultToolkit().getScreenSize().width >= HIGH_RESOLUTION_WIDTH;
	}
}
