package com.evdevel.awebrank.imports.csv;

import java.util.ArrayList;

/**
 * Splits CSV lines into fields, keeping delimited fields together.
 */
public class CsvLineSplitter
{
	// Used to escape special characters like ^,$,|,...
	private String escapedSeparator;
	// The field separator as written in the file
	private String rawSeparator;
	/**
	 * Unescaped separator text used to count separators inside a field.
	 */
	private String separator;
	
	// Scratch state reused between calls
	private ArrayList fields;
	private StringBuffer buffer;
	

	/**
	 * The second argument is the separator as written in the file; it is escaped here so it can be
	 * passed to String.split as a regex.
	 */
	public CsvLineSplitter(String aSeparator, String anEscapedSeparator)
	{
		separator = aSeparator;
		rawSeparator = anEscapedSeparator;
		escapedSeparator = escapeSeparator(anEscapedSeparator);
	}
	
	public void updateEscapedSeparator(String aSeparator)
	{
		rawSeparator = aSeparator;
		escapedSeparator = escapeSeparator(aSeparator);
	}
	
	public String getEscapedSeparator()
	{
		return escapedSeparator;
	}
	
	/**
	 * @param aSeparator the delimiter to set.
	 */
	public void setSeparator(String aSeparator)
	{
		separator = aSeparator;
	}
	
	/**
	 * @return Returns the delimiter.
	 */
	public String getSeparator()
	{
		return separator;
	}

	/**
	 * Splits a line from the CSV into fields according to the
	 * escaped separator. Fields enclosed by the delimiter are
	 * kept together.
	 * @param aLine the input line from the CSV file
	 * @return all entries from the line
	 */
	public String [] splitLine(String aLine)
	{
		// An empty line yields an empty array, not null, so callers skip nothing for it.
		if (aLine == null || aLine.length() == 0) {
			return new String[0];
		}
		
		// Without a separator the whole line is one field.
		if (escapedSeparator == null || escapedSeparator.length() == 0) {
			return new String [] { aLine };
		}
		
		return mergeQuotedFields(aLine.split(escapedSeparator));
	}
	
	/**
	 * Escapes special char.
	 * @param aSeparator
	 */
	private String escapeSeparator(String aSeparator)
	{
		// Every character gets a backslash, so a separator such as "|" becomes "\|" and matches
		// literally in a regex.
		if (aSeparator == null) {
			return null;
		}
		
		StringBuffer theChars = new StringBuffer();
		for (int i = 0, n = aSeparator.length(); i<n; i++) {
			theChars.append("\\");
			theChars.append(aSeparator.charAt(i));
		}
		return theChars.toString();
	}
	
	/**
	 * Merges back the fields that were split inside delimiters.
	 * @param theFields entries from the CSV line
	 * @return fields after merging
	 */
	private String [] mergeQuotedFields(String [] theFields)
	{
		// With no separator set nothing is merged and the raw split is returned.
		if (theFields == null || theFields.length == 0 ||
				separator == null || separator.length() == 0) {
			return theFields;
		}
		
		int theLen = theFields.length;
		int i = 0;
		String aField = null;
		int aCount;
		
		resetBuffer();
		
		while (i<theLen) {
			aField = theFields[i++];
			if (aField == null) {
				continue;
			}
			
			// Exactly one occurrence opens or closes a field; more than one is treated as
			// complete; none is a middle piece or a plain field.
			if ((aCount = countSeparators(aField)) == 1) {
				completeField(aField);
				
			}else if (aCount > 1) {
				addBufferedField(aField);
				
			}else {
				bufferField(aField);
			}
		}
		
		// When nothing was collected the raw split comes back unchanged, discarding any buffered
		// text.
		if (fields == null || fields.size() == 0) {
			return theFields;
		}
		
		return collectFields();
	}
	
	/**
	 * fields and buffer are shared between calls, so they are emptied first; this splitter is not
	 * fit for parallel use.
	 */
	private void resetBuffer()
	{
		if (fields != null) {
			fields.clear();
		}
		
		if (buffer != null) {
			buffer.delete(0, buffer.length());
		}else {
			buffer = new StringBuffer();
		}
	}
	
	/**
	 * Builds a CSV field from the given <i>currField</i> and the existing buffered string.
	 * @param currField
	 */
	private void completeField(String currField)
	{
		// A non-empty buffer means this piece closes an open field; the pieces are joined again
		// with the raw separator.
		if (buffer.length() > 0) {
			buffer.append(rawSeparator);
			buffer.append(currField);
			
			currField = buffer.toString();
			buffer.delete(0, buffer.length());
			if (fields == null) {
				fields = new ArrayList();
			}
			fields.add(currField);
		}else {
			buffer.append(currField);
		}
	}
	
	private void addBufferedField(String aField)
	{
		if (fields == null) {
			fields = new ArrayList();
		}
		if (buffer.length() > 0) {
			buffer.append(rawSeparator);
			buffer.append(aField);
					
			aField = buffer.toString();
			buffer.delete(0, buffer.length());
			fields.add(aField);
		}else {
			fields.add(aField);
		}
	}
		
	private void bufferField(String aField)
	{
		if (buffer.length() > 0) {
			buffer.append(rawSeparator);
			buffer.append(aField);
					
		}else {
			if (fields == null) {
				fields = new ArrayList();
			}
			fields.add(aField);
		}
	}
	
	private String [] collectFields()
	{
		int i = 0, n;
		int theFieldsSize = fields.size();
		String [] theRet = null;
		String [] someBufferedData = null;
		if (buffer.length() > 0) {
			String buf = buffer.toString();
			// A field still open at the line end is split again and its pieces are appended after
			// the collected fields.
			someBufferedData = buf.split(escapedSeparator);
			if (someBufferedData == null || someBufferedData.length == 0) {
				someBufferedData = new String [] { buf };
			}
			theRet = new String [theFieldsSize + someBufferedData.length];
		}else {
			theRet = new String [theFieldsSize];
		}
		
		for (i = 0, n = fields.size(); i<n; i++) {
			theRet[i] = (String) fields.get(i);
		}
		
		if (someBufferedData != null) {
			for (int j = 0, len = someBufferedData.length; j<len; j++) {
				theRet[i++] = someBufferedData[j];
			}
		}
		
		return theRet;
	}
	
	private int countSeparators(String aField)
	{
		if (aField == null || aField.length() == 0) {
			return 0;
		}
		
		if (separator == null || separator.length() == 0) {
			return 0;
		}
		
		int aCount = 0;
		int pos = 0;
		while (pos != -1) {
			// Moving one past each match counts overlapping matches: "aaa" holds "aa" twice.
			pos = aField.indexOf(separator, pos);
			if (pos != -1) {
				aCount++;
				pos++;
			}
		}
		
		return aCount;
	}
}
