/*
 * Maps report ids to the FTP ids stored against them and returns those ids as an int array.
 */
package com.evdevel.resultset;

import java.util.Collection;
import java.util.Iterator;

public class ReportFTPResultSet extends HashtableResultSet
{
	public static final long serialVersionUID = 1111111L;

	public ReportFTPResultSet()
	{
		super(new int[] { 0, -1, 1});
	}

	public int[] GetFTPIds(int inReportId)
	{
		String reportKey = Integer.toString(inReportId);
		Collection ftpKeys = null;
		// Keys are strings, so report 12 is looked up as "12"; stored values "4" and "7" become
		// [4, 7]. The result is null when the report has no entry.
		ftpKeys = GetValues(reportKey);
		if (ftpKeys == null)
			return null;

		int[] ftpIds = new int[ftpKeys.size()]; 
		int index = 0;
		Iterator itFtpIds = ftpKeys.iterator();
		while (itFtpIds.hasNext()) {
			Integer currentFTPId =  Integer.parseInt ((String)itFtpIds.next());
			ftpIds[index] = currentFTPId;
			index++;
		}
		return ftpIds;
	}

}
