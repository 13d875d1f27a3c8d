package com.evdevel.util;

import java.awt.Color;

public class ColorUtil {

	/**
	 * Computes the average color of the specified colors.
	 * 
	 * @param colors The colors for which to calculate the average color. If null or empty, a default value of
	 * Color.black is returned.
	 * 
	 * @return The average of the specified colors
	 */	
	public static Color average(Color... colors) {
		Color avgColor =  Color.black;
		if (colors != null && colors.length > 0) {
			int avgRed = 0;
			int avgGreen = 0;
			int avgBlue = 0;
			// Each channel is summed as an int, and the division truncates, so reds 10 and 15 give
			// 12. A null element throws.
			for(Color color : colors) {
				avgRed = avgRed + color.getRed();
				avgGreen = avgGreen + color.getGreen();
				avgBlue = avgBlue + color.getBlue();
				
			}
			avgRed = avgRed / colors.length;
			avgGreen = avgGreen / colors.length;
			avgBlue = avgBlue / colors.length;
			avgColor = new Color(avgRed, avgGreen, avgBlue);
		}
		
		return avgColor;
	}
	
}
