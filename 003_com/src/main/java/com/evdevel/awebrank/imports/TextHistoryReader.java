package com.evdevel.awebrank.imports;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Extends the PageListLoader class to read records from text format.
 */
public class TextHistoryReader extends PageListLoader 
{
	// by default, the record separator is 00 00 00 01 00
	private static String recordSeparator;
	
	static
	{
		byte[] recordSeparatorBytes = new byte[5];
		recordSeparatorBytes[0] = 0x00;
		recordSeparatorBytes[1] = 0x00;
		recordSeparatorBytes[2] = 0x00;
		recordSeparatorBytes[3] = 0x01;
		recordSeparatorBytes[4] = 0x00;
		
		// Built with the platform default charset, the same way FileReader decodes the file lines,
		// so equals() compares them consistently.
		recordSeparator = new String( recordSeparatorBytes);
	}
		
	/**
	 * Constructor
	 * @param url String
	 */
	public TextHistoryReader( String url) throws Exception
	{
				super( url);
	}

	/**
	 * Reads the lines from history file as records and creates a list.
	 * 
	 * @return ArrayList - a list of pages
	 * @exception Exception
	 */
	@Override
	public ArrayList loadPages() throws Exception
	{
		BufferedReader reader = null;
		
		try
		{
			reader = new BufferedReader( new FileReader( url));
			pages = new ArrayList();
			
			String line;
			StringBuffer strBuff = null;
			String charset = null;
			
			// Skip the first and second line
			line = reader.readLine();
			// The two lines before the records are header lines. A file shorter than that simply
			// yields an empty list.
			line = reader.readLine();

			// Read all history records
			while( (line = reader.readLine())!=null)
			{
				if( line.equals( recordSeparator))
				{
					if( strBuff != null)
					{
						HistoryRecord hr = 
							new HistoryRecord( strBuff.toString());
						pages.add( hr);
						mergeNoPagesEntry( pages);
						strBuff = null;
					}
				}
				else
				{
					if( strBuff == null)
					{
						strBuff = new StringBuffer( line);
					}
					else
					{
						// Lines are joined without a separator, so line breaks inside a record are
						// lost.
						strBuff.append( line);
					}
				}
			}// end while
			
			// The last record may not be followed by a separator line.
			if( strBuff != null)
			{
				HistoryRecord hr = 
					new HistoryRecord( strBuff.toString());
				pages.add( hr);
				mergeNoPagesEntry( pages);
			}
			
		}
		catch( Exception e)
		{
			throw e;
		}
		finally
		{
			if( reader != null)
			{
				try {
					reader.close();
				} catch( IOException ioe) {}
			}
		}
		return( pages);
	}
}
