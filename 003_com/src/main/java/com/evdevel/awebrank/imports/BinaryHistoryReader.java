package com.evdevel.awebrank.imports;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * Extends the PageListLoader class to read in record in binary format.
 *
 */
public class BinaryHistoryReader extends PageListLoader
{           
	static final int SMALL_RECORD_SIZE = 821;
	static final int LARGE_RECORD_SIZE = 822;

	/**
	 * Constructor
	 * @param url String	
	 */
	public BinaryHistoryReader( String url) throws Exception
	{
		super( url);
	}

	/**
	 * Reads the lines from history file as records and creates a list.
	 */
	@Override
	public ArrayList loadPages() throws Exception 
	{
		File histFile = new File( url);
		int recordSize = detectRecordSize( histFile);
		if( recordSize == -1)
		{
			throw new Exception( url + " is corrupt!");
		}
		
		FileInputStream rinput = null;
		
		try
		{
			rinput = new FileInputStream( histFile);
			byte[] recordBuffer = new byte[recordSize];
			pages = new ArrayList();
			
			// skip the header
			rinput.skip( 4);
			
			// read() may return fewer bytes than recordSize, and the buffer then keeps bytes from
			// the previous record. A final partial record is still parsed.
			while( rinput.read( recordBuffer) >=0)
			{
				ProjectHeaderReader hrdr = new ProjectHeaderReader( recordBuffer);
				pages.add( hrdr);
				mergeNoPagesEntry( pages);
			}
		}
		catch( Exception e)
		{
			throw e;
		}
		finally
		{
			if( rinput != null)
			{
				rinput.close();
			}
		}
		return( pages);
	}

	/**
	 * Detect the history record size
	 * 
	 * @param f
	 * @return int - the record size (821, 822 or -1)
	 */
	private int detectRecordSize( File f)
	{
		int returnValue = SMALL_RECORD_SIZE;
		FileInputStream fin = null;
		try
		{
			fin = new FileInputStream( f);

			// skip the 4 byte header and one record of SMALL_RECORD_SIZE
			fin.skip( 4+SMALL_RECORD_SIZE);
			
			byte[] buff_small = new byte[SMALL_RECORD_SIZE];
			try
			{
				fin.read( buff_small);
				// read() gives -1 at the end instead of throwing, so the length decides: one that
				// holds whole large records but no whole number of small ones is a large-record file
				if( (f.length() - 4) % SMALL_RECORD_SIZE != 0 && (f.length() - 4) % LARGE_RECORD_SIZE == 0)
				{
					returnValue = LARGE_RECORD_SIZE;
				}
			}
			catch( Exception e)
			{
				try{ if( fin != null) fin.close();} catch( Throwable t) {}
				// attempt to read the big file size
				returnValue = LARGE_RECORD_SIZE;
				fin = new FileInputStream( f);
					
				// skip the 4 byte header and one record of LARGE_RECORD_SIZE
				fin.skip( 4+LARGE_RECORD_SIZE);
					
				byte[] buff_large = new byte[LARGE_RECORD_SIZE];
				fin.read( buff_large);
			}
		}
		catch( Exception e)
		{
			returnValue = -1;
		}
		finally
		{
			if( fin != null)
			{
				try { fin.close(); } catch( Exception e) {}
			}
		}		

		return returnValue;
	}
}
