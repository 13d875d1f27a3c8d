/*
 * Reads the template's CSV file on a background thread and gathers the distinct values of the
 * mapped columns into sets, which it then writes back into the template as lists. The constructor
 * checks the file path, the separator and the column layout, then builds the line splitter. run()
 * resets the sets, skips an optional header row, splits and processes each line, flushes the sets
 * into the template and stores the row count as the start row. Callers read isSuccess() and
 * getErrorMessage() once the thread ends. The optional wait dialog is closed on the Swing event
 * thread whatever the outcome.
 */
package com.evdevel.awebrank.imports.csv;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.ui.PleaseWait;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

public class CsvImportThread
	extends
		Thread
{
	/**
	 * Becomes true once any date-column value parses with the configured pattern. run() requires
	 * it for success, so a file whose dates never parse, or a template with no date pattern, ends
	 * unsuccessful.
	 */
	private boolean dateValid;
	private CsvLineSplitter splitter;
	/**
	 * Set only by validateDate when a parse fails; it stays null otherwise.
	 */
	private String errorMessage;
	private boolean success;
	
	private ImportCsvTemplate template;
	private DateFormat dateFormat;
	private PleaseWait waitDialog;
	
	// Collections for distinct values fetched from the CSV file
	private HashSet keywords;
	private HashSet engines;
	private HashSet pages;
	private HashSet urls;

	/**
	 * @param aTemplate the import settings
	 * @param pleaseWaitDialog dialog closed when the import ends, may be null
	 */
	public CsvImportThread(ImportCsvTemplate aTemplate, PleaseWait pleaseWaitDialog)
	{
		template = aTemplate;
		waitDialog = pleaseWaitDialog;
		
		if (template == null) {
			throw new IllegalArgumentException("Importing template cannot be null!");
		}

		// A null path, a missing file and a directory all fall through to the same exception
		// below.
		File aFile = null;
		String aPath = template.getInputFilePath();
		if (aPath != null &&
			(aFile = new File(aPath)).exists() &&
			!aFile.isDirectory()) {
			String aSeparator = template.getCsvSeparator();
			if (aSeparator == null || aSeparator.length() == 0) {
				throw new IllegalArgumentException("CSV file separator cannot be null or empty!");
			}
			
			if (template.getLayout() == null) {
				throw new IllegalArgumentException("Selected columns cannot be null!");
			}
			
			// The text delimiter goes in as the splitter's merge marker and the CSV separator as
			// the split pattern, so the argument order matters.
			splitter = new CsvLineSplitter(template.getTextDelimiter(),
					template.getCsvSeparator());
		} else { // invalid file
			throw new IllegalArgumentException("Invalid CSV file path!");
		}
	}
	
	public ImportCsvTemplate getTemplate()
	{
		return template;
	}
	
	public boolean isSuccess()
	{
		return success;
	}
	
	public String getErrorMessage()
	{
		return errorMessage;
	}
	
	
	//-------------------------------------------------------------------------
	// Overrides java.lang.Thread class.
	//-------------------------------------------------------------------------
	
	/**
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run()
	{
		dateValid = false;
		success = false;
		boolean error = false;
		
		BufferedReader reader = null;

		// The sets start out null and the add methods create them on first use, so a file with no
		// matching values leaves them null until flushCollections.
		clearCollections();
		
		String line;
		int index = 0;
		
		try {
			FileInputStream fis = new FileInputStream(template.getInputFilePath());
            // An unknown encoding name raises UnsupportedEncodingException, which is an
            // IOException, so it ends in the read-failure branch.
            InputStreamReader isr = new InputStreamReader(fis, template.getFileEncoding());
			reader = new BufferedReader(isr);
			String[] fileds = null;
			if (template.isHeaderOnFirstRow()) {
				// skip the first line from the file (headers)
				reader.readLine();
			}
			while ((line = reader.readLine()) != null) {
				fileds = splitter.splitLine(line);
				if (fileds == null) {
					continue;
				}
				
				processRow(fileds);
				// Every line after the header is counted, including empty lines that split into
				// zero fields.
				index++;
			}
			// This is reached only after the whole file was read, so on an I/O error the template
			// keeps its earlier lists and start row.
			flushCollections();
			
			// save the number of imported lines
			template.setStartRow(index);
		}catch (FileNotFoundException e) {
			AbstractApplication.log(Level.INFO, "Error creating stream: " + e.getMessage(), e);
			error = true;
		}catch (IOException e) {
			AbstractApplication.log(Level.INFO, "Failed to read: " + e.getMessage(), e);
			error = true;
		}finally {
			success = !error && dateValid;
			if (reader != null) {
				try {
					reader.close();
				}catch (IOException e) {
					AbstractApplication.log(Level.INFO, "Failed closing the stream: " +
										e.getMessage(), e);
				}
			}
			
			// close the please wait dialog after the import has ended
			if (waitDialog != null) {
				// run() executes on this worker thread, so the close is posted to the Swing event
				// thread. Because it sits in finally, it also runs when an unchecked exception
				// escapes the loop.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						waitDialog.closeDialog(false);
					}
				});
			}
		}
	}
	
	/**
	 * Builds a new SimpleDateFormat from the template pattern on each call and also stores it in
	 * dateFormat. If the pattern is rejected, the error is logged and the format stored earlier is
	 * returned, which is null before the first success.
	 */
	private DateFormat createDateFormat()
	{
		// No date format configured
		if (template.getDateFormat() == null) {
			return null;
		}
		
		try {
			dateFormat = new SimpleDateFormat(template.getDateFormat());
		}catch (Exception e) {
			AbstractApplication.log(Level.INFO, "Error while trying to create the date format " +
					template.getDateFormat() + " : " + e.getMessage(), e);
		}
		return dateFormat;
	}
	
	/**
	 * Only the first parsable date matters: once dateValid is true, later rows skip parsing. With
	 * no pattern configured it returns early and never sets dateValid. Each failure overwrites
	 * errorMessage.
	 */
	private void validateDate(String aDate)
	{
		if (dateValid) {
			return;
		}
		try {
			if (createDateFormat() == null) {
				return;
			}
			createDateFormat().parse(aDate);
			dateValid = true;
		}catch (Exception e) {
			errorMessage = LocalizedStrings.format(Application.getResourceBundle(),
				"invalid.date.format", e.getMessage());
			AbstractApplication.log(Level.INFO, errorMessage, e);
		}
	}
	
	/**
	 * Trims each field by index and passes it through TextUtils.stripAffix with the text
	 * delimiter. Values from all multi columns are joined with single spaces, in column order,
	 * into one keyword per row. For example, columns 2 and 3 holding seo and tools give "seo
	 * tools". Fields in unmapped columns are ignored.
	 */
	private void processRow(String []data)
	{
		StringBuffer buf = null;
		String temp;
		int i, dataLen;
		ColumnMapping anImportColumns = template.getLayout();
		String aTextDelimiter = template.getTextDelimiter();
		
		dataLen = data.length;
		for (i = 0; i<dataLen; i++) {
			temp = data[i].trim();
			if (anImportColumns.isMultiColumn(i)) {
				if (buf == null) {
					buf = new StringBuffer();
				}else {
					buf.append(" ");
				}
				buf.append(TextUtils.stripAffix(temp, aTextDelimiter));
			}else if (anImportColumns.isKeywordColumn(i)) {
				addEngine(TextUtils.stripAffix(temp, aTextDelimiter));
			}else if (anImportColumns.isEngineColumn(i)) {
				addPage(TextUtils.stripAffix(temp, aTextDelimiter));
			}else if (anImportColumns.isDateColumn(i)) {
				temp = TextUtils.stripAffix(temp, aTextDelimiter);
				validateDate(temp);
				addUrl(temp);
			}
		}
		
		// Add the aggregated keywords only if they are set
		if (buf != null) {
			addKeyword(buf.toString());
		}
	}
	
	private void addKeyword(String aKeyword)
	{
		if (keywords == null) {
			keywords = new HashSet();
		}
		keywords.add(aKeyword);
	}
	
	private void addEngine(String anEngine)
	{
		if (engines == null) {
			engines = new HashSet();
		}
		engines.add(anEngine);
	}
	
	private void addPage(String aPage)
	{
		if (pages == null) {
			pages = new HashSet();
		}
		if (pages.contains(aPage)) {
			return;
		}
		pages.add(aPage);
	}
	
	private void addUrl(String aUrl)
	{
		if (urls == null) {
			urls = new HashSet();
		}
		if (urls.contains(aUrl)) {
			return;
		}
		urls.add(aUrl);
	}
	
	private void clearCollections()
	{
		urls = null;
		engines = null;
		keywords = null;
		pages = null;
	}
	
	/**
	 * Copies each set into a new list, in HashSet iteration order rather than file order, and
	 * passes an empty list for any set never created, so all four template lists are always
	 * replaced. The sets are then dropped.
	 */
	private void flushCollections()
	{
		if (urls != null) {
			ArrayList temp = new ArrayList(urls);
			template.setFilterValues(temp);
		}else {
			template.setFilterValues(new ArrayList());
		}
		
		if (keywords != null) {
			ArrayList temp = new ArrayList(keywords);
			template.setColumnNames(temp);
		}else {
			template.setColumnNames(new ArrayList());
		}
		
		if (engines != null) {
			ArrayList temp = new ArrayList(engines);
			template.setFieldNames(temp);
		}else {
			template.setFieldNames(new ArrayList());
		}
		
		if (pages != null) {
			ArrayList temp = new ArrayList(pages);
			template.setFieldAliases(temp);
		}else {
			template.setFieldAliases(new ArrayList());
		}
		
		clearCollections();
	}
}
