/*
 * Wraps another NumberFormat and, once a highest number is set, turns each value v into highest
 * minus v plus ZoomableSpiderPlot.kOffset before handing it to the wrapped format; parsing goes
 * straight through. The mapping undoes itself, so values the spider plot stored inverted come back
 * out as the figures it was given.
 */
package com.evdevel.charts.spider;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

class MyNumberFormat extends NumberFormat
{
	private Number mHighestNumber = null;
	private NumberFormat mOriginalNumberFormat = null;
	
	public MyNumberFormat(NumberFormat numberFormatObj)	
	{		
		if (numberFormatObj == null)
			throw new NullPointerException("The provided NumberFormat object id NULL!");
		
		mOriginalNumberFormat = numberFormatObj;
	}
	
	public void	SetHighestNumber(Number number)
	{
		mHighestNumber = number; 
	}
		
	@Override
	public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) 
	{
		// Example: highest 11 and stored 27 give 11 - 27 + 20 = 4; with no highest set, values
		// format unchanged.
		if (mHighestNumber != null)
			number = mHighestNumber.doubleValue() - number + ZoomableSpiderPlot.kOffset;
		
		return mOriginalNumberFormat.format(number, toAppendTo, pos);
	}

	@Override
	public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) 
	{
		// Uses longValue, so a fractional highest number is truncated here, unlike in the double
		// overload.
		if (mHighestNumber != null)
			number = mHighestNumber.longValue() - number + ZoomableSpiderPlot.kOffset;
		
		return mOriginalNumberFormat.format(number, toAppendTo, pos);
	}

	@Override
	public Number parse(String source, ParsePosition parsePosition) 
	{
		return mOriginalNumberFormat.parse(source, parsePosition);
	}		
}
