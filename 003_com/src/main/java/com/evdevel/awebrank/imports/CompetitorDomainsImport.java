/*
 * Extends the project-file import with a list of competitor domains. runImport lets the parent
 * import parse the project file, then reads the same file again, joins the lines from the
 * CompetitorDomains tag through the ConciseTopPageOnly tag, and adds each domain found there to
 * tertiaryRecords. getRecordCount and getHistory treat the history file at historyPath as text
 * instead of the parent's binary format. That path is filled in by the parent's import or by
 * findOutputPath.
 */
package com.evdevel.awebrank.imports;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.project.Project;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Level;

public class CompetitorDomainsImport extends ProjectImport 
{
	final static String competitorDomainsTag = "CompetitorDomains";
	final static String concisePageOnlyTag   = "ConciseTopPageOnly";

	public CompetitorDomainsImport(Project project,String domainFile) throws IOException
	{
		super(project,domainFile);
	}

	@Override
	public void runImport(Project project) throws Exception
	{
		String strType         = " ";
		boolean startCdTag     = false;
		boolean endCdTag       = false;
		BufferedReader fileIn  = null;
		String singleLine;

		// The parent parses the whole project file first, and this method then reads it again from
		// the start.
		super.runImport(project);

		try
		{
			fileIn = new BufferedReader(new FileReader(displayName));
			int i;
			singleLine = null;
			while((singleLine = fileIn.readLine()) != null)
			{

				/* Parse Competitor Domains tag value */
				if(startCdTag == true && endCdTag == true)
				{
					// The section is parsed on the first line read after the end tag was seen.
					// extractSection cuts at the first ConciseTopPageOnly, so the end line, which
					// is appended twice, counts only once.
					String competitorDomains = extractSection(strType, competitorDomainsTag, concisePageOnlyTag);
					parseCompetitorDomains(competitorDomains); 
					break;
				}

				i = singleLine.indexOf(competitorDomainsTag);
				if(startCdTag == false && i != -1) 
				{
					startCdTag = true; 
					strType += singleLine;
				}

				// Right after the opening line is appended, strType equals a space plus that line,
				// so this check keeps the line from being added a second time. Lines are joined
				// with no separator.
				if(startCdTag == true && (strType.compareToIgnoreCase( " " + singleLine) != 0))
				{ 
					strType += singleLine;
				}

				i = singleLine.indexOf(concisePageOnlyTag);
				if (i != -1)
				{
					endCdTag = true;
					strType += singleLine;
				} 

			}
		}
		catch (Exception exception)
		{	// file read error
			throw exception;
		}
		finally
		{
			if(fileIn != null) fileIn.close();
		}
	}
	@Override
	public int getRecordCount()
	{
		int version = -1;
		if(historyPath!=null)
		{
			FileInputStream fis = null;
			try
			{
				fis = new FileInputStream(historyPath);
				byte header[] = new byte [8];
				int num = fis.read(header);
				if(num < 0)
				{
					// An empty history file is reported as the text format.
					return 3;
				}
				else
				{
					boolean bProjectFormat = false;
					String athPrjString = "FPDS";
					bProjectFormat = header[0] == athPrjString.charAt(0) && 
							header[1] == athPrjString.charAt(1) && 
							header[2] == athPrjString.charAt(2) && 
							header[3] == athPrjString.charAt(3);

					// The header must be the four letters FPDS followed by four '0' characters. A
					// short read leaves zero bytes in the array, and those never match.
					if(bProjectFormat && (header[4] == '0' && header[5] == '0' && header[6] == '0' && header[7] == '0'))  // Projects
					{
						return 3;
					}
					else
					{
						return -1;
					}
				}
			}catch(Exception ex)
			{
				AbstractApplication.log(Level.INFO,"Failed to get file version "+ ex.getMessage() +" for "+this.getFileName(),ex);
				return -1;
			}finally
			{
				if(fis!=null){
					try{
						fis.close();
					}catch(IOException ex){}
				}
			}
		}
		else //will search for the history path and try again
		{
			// The method recurses only when a path was found, so the next call takes the first
			// branch and the recursion goes at most one level deep.
			historyPath = findOutputPath();
			if(historyPath!=null)
			{
				return getRecordCount();   //call this method again because now we have the history path set
			}
		}
		return version;
	}

	@Override
	public ArrayList getHistory()
	{

		if(historyPath != null && historyPath.trim().length() !=0)
		{		
			// The reader is built once and cached in sourceFile. After a failed construction
			// sourceFile stays null, so the next call tries again.
			if(sourceFile ==null)
			{
				try
				{
					sourceFile = new TextHistoryReader(historyPath);
				}catch(Exception ex)
				{
					AbstractApplication.log(Level.INFO, ex.toString());
					return(null);
				}
			}
			return sourceFile.getPages();
		}else
		{
			return null; // file not found
		}	
	}

	private void parseCompetitorDomains(String strType) {
		int nIndex = 0;
		// Skips the tag name plus the four characters after it, drops the last two characters, and
		// appends ", " so the last domain is followed by a delimiter. Every comma and every space
		// splits tokens, so "a.com, b.com" yields a.com and b.com, and empty pieces never become
		// tokens.
		int nStartLen = competitorDomainsTag.length() + 4;
		int nEndLen = 2;
		StringTokenizer str;

		String strPickedEnginesTagValueLine = strType.substring(nIndex+nStartLen,strType.length() - nEndLen) + ", ";

		str = new StringTokenizer(strPickedEnginesTagValueLine, ", ");
		while(str.hasMoreTokens()) 
		{
			tertiaryRecords.add(this.createDomainValue(str.nextToken()));
		}
	}
}
