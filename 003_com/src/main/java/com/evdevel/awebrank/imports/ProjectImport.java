package com.evdevel.awebrank.imports;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.project.ProjectInformation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.logging.Level;

/**
 * Reads a text project file and collects picked engines, keywords, domains and the output path,
 * each from the text between a start tag and the tag that follows it.
 */
public class ProjectImport extends HistoryImporter
{

	static final String pickedEnginesTag        = "PickedEngines0";
	static final String pickedEnginesErrorTag   = "PickedEnginesDetailError0";
	static final String searchKeywordsTag       = "SearchKeywords";
	static final String searchKeywordsCheckTag  = "SearchKeywordsCheck";
	static final String domainNameTag           = "DomainName";
	static final String engineGeoTag            = "EngineGeo";
	static final String outputPathTag           = "OutputPath";
	static final String parallelSearchesTag     = "ParallelSearches";

	/** The history file named by the project file's output path, null until it is found. */
	protected String historyPath;
	
	public ProjectImport(Project project,String file) throws IOException
	{
		super(project);
		displayName = file;
		fileName = new File(file).getName();
		// Only the part before the first ".mis" is kept, so "a.mis.bak" gives "a".
		int i = fileName.indexOf(".mis");
		if(i!=-1)
		{
			fileName= fileName.substring(0, i);
		}
	}
    
	
	@Override
	public int getRecordCount()
	{
		int version =-1;
		if(historyPath!=null)
		{
			FileInputStream fis = null;

			try
			{
				fis = new FileInputStream(historyPath);

				// The version is read from the eight bytes after the first four; -1 there means no
				// version.
				fis.skip(4);
				byte header[] = new byte [8];
				int num = fis.read(header);
				if(num<0)
				{
					// A file shorter than the skipped bytes still reports version 2.
					return 2;
				}
				else
				{
					double versionNumber = ProjectHeaderReader.readReversedDouble(header);
					if(versionNumber != -1)
						return 2;
				}
			}catch(Exception ex)
			{
				AbstractApplication.log(Level.INFO,"Failed to get version: " + ex.getMessage() +" for "+this.getFileName(),ex);
				return version;
			}finally
			{
				if(fis!=null)
				{
					try
					{
						fis.close();
					}catch(IOException ex){}
				}

			}				
		}
		else //will search for the history path and try again
		{
			historyPath = findOutputPath();
			if(historyPath!=null)
			{
				return getRecordCount();   //call this method again because now we have the history path set
			}
		}


		return version;
	}

	@Override
	public void runImport(Project awrProject) throws Exception
	{
		if (awrProject == null)
		{
			throw new Exception("AWR Project is null");
		}

		clearBuffers();

		BufferedReader fileIn = null; 
		String singleLine;

		fileIn = new BufferedReader(new FileReader(displayName));

		String strType = " ";
		String strKeywords = " ";
		String strDomains = " ";
		String strOutputPath = " ";
		boolean startPickedEnginesTag = false, endPickedEnginesTag = false, pickedEnginesFinished = false, 
		startSearchKeywordTag = false, endSearchKeywordTag = false, searchKeywordsFinished = false, 
		startDomTag = false, endDomTag = false, domainNamesFinished = false,
		outputPathFinished = false,
		startOutputPathTag = false, endOutputPathTag = false;

		// the output path is only parsed while the history path is still unknown
		if(historyPath!=null)
			outputPathFinished=true;	


		singleLine = null;
		while ((singleLine = fileIn.readLine()) != null )
		{
			/* Check if we finished parsing "Picked Engines" */
			if(pickedEnginesFinished == false && startPickedEnginesTag == true && endPickedEnginesTag == true)
			{
				String tempEngines = extractSection(strType, pickedEnginesTag, pickedEnginesErrorTag);
				parsePickedEngines( tempEngines );
				pickedEnginesFinished = true;
			}

			/* Check if we found the "Picked Engines" tag */
			int i = singleLine.indexOf(pickedEnginesTag);
			if(pickedEnginesFinished == false && startPickedEnginesTag == false && i != -1) 
			{
				startPickedEnginesTag = true; 
				strType += singleLine;
			}

			/* Keep reading Picked Engines tag value; the line end readLine drops is put back, as parsePickedEngines cuts it off */
			if(pickedEnginesFinished == false && startPickedEnginesTag == true && ((strType.equals( " " + singleLine)) == false )) strType += "\r\n" + singleLine;

			/* Check if we found the "PickedEnginesErrors" tag */
			i = singleLine.indexOf(pickedEnginesErrorTag);
			if (pickedEnginesFinished == false && i != -1)
			{
				endPickedEnginesTag = true;
				strType += singleLine;
			} 

			/* Check if we finished parsing "Search Keywords" */
			if (searchKeywordsFinished == false && startSearchKeywordTag == true && endSearchKeywordTag == true)
			{
				String strKeywordsTagValue = extractSection (strKeywords, searchKeywordsTag, searchKeywordsCheckTag);
				parseSearchKeywords (strKeywordsTagValue);
				searchKeywordsFinished = true;
			}

			/* Check if "Search Keywords" are found */
			i = singleLine.indexOf (searchKeywordsTag);
			if (searchKeywordsFinished == false && startSearchKeywordTag == false
					&& i != -1)
			{
				startSearchKeywordTag = true; 
				strKeywords += singleLine;
			}

			/* Keep reading "Search Keywords"*/
			if (searchKeywordsFinished == false && startSearchKeywordTag == true 
					&& ((strKeywords.equals( " " + singleLine)) == false ))
			{ 
				// Keyword lines are joined with '\r' because parseSearchKeywords ends a keyword at
				// character 13.
				strKeywords += '\r' + singleLine;
			}

			/*  Check if we found end of "Search Keywords" */
			i = singleLine.indexOf (searchKeywordsCheckTag);
			if (searchKeywordsFinished == false && i != -1)
			{
				endSearchKeywordTag = true;
				strKeywords += '\r' + singleLine;
			}

			/***************DOMAIN NAMES****************/
			/* Check if we finished parsing "Domain Names" */

			if(domainNamesFinished == false && startDomTag == true && endDomTag == true)
			{
				String strDomainNamesTagValue = extractSection (strDomains, domainNameTag, engineGeoTag);
				parseDomainNames (strDomainNamesTagValue);
				domainNamesFinished = true;
			}

			/* Check if "Domain Names" tag is found */
			i = singleLine.indexOf (domainNameTag);
			if (domainNamesFinished == false && startDomTag == false
					&& i != -1)
			{
				startDomTag = true; 
				strDomains += singleLine;
			}

			/* Keep reading "Domain Names"*/
			if (domainNamesFinished == false && startDomTag == true && ((strDomains.compareToIgnoreCase( " " + singleLine)) != 0))
			{ 
				// Character 13 separates domain lines in the buffer; parseDomainNames splits
				// domains on it.
				strDomains += (char)13 + singleLine;
			}

			/*  Check if "Domain Names" ends */
			i = singleLine.indexOf (engineGeoTag);
			if (domainNamesFinished == false && i != -1)
			{
				endDomTag = true;
				strDomains += (char)13 + singleLine;
			}

			/***************OUTPUT PATH****************/
			/* Check if we finished parsing "Output Path" */
			if(outputPathFinished == false && startOutputPathTag == true && endOutputPathTag == true)
			{
				String strOutputPathTagValue = extractSection (strOutputPath, outputPathTag, parallelSearchesTag);

				/* The code that builds the path name may return null */
				historyPath = buildOutputPath( strOutputPathTagValue);
				outputPathFinished = true;
			}
			/* Check if "Output Path" tag is found */
			i = singleLine.indexOf (outputPathTag);
			if (outputPathFinished == false && startOutputPathTag == false
					&& i != -1)
			{
				startOutputPathTag = true;
				strOutputPath += singleLine;
			}

			/* Keep reading "Output Path"*/
			if (outputPathFinished == false && startOutputPathTag == true && ((strOutputPath.compareToIgnoreCase( " " + singleLine)) != 0))
			{ 
				strOutputPath += singleLine;
			}

			/*  Check if "Output Path" tag ends */
			i = singleLine.indexOf (parallelSearchesTag);
			if (outputPathFinished == false && i != -1)
			{
				endOutputPathTag = true;
				strOutputPath += singleLine;
			}

		} //end while
		fileIn.close();
		
		
		// Saving happens only after the whole file is read, so a read failure leaves storage
		// untouched; the reader is not closed if reading throws.
		awrProject.GetStorage().saveProjectChanges( primaryRecords, sharedRecords, secondaryRecords, 
        	globalRecords, tertiaryRecords, null, engineCache );
                
        // After writing all data, create the row with info regarding the project in the
        // Application Storage
        ProjectInformation pi = new ProjectInformation(-1,
                awrProject.getProjectName(), "", -1,
        		-1, -1, -1L, null );

        // and then insert it
        Application.GetStorage().addProject( pi );
	}

	@Override
	public ArrayList getHistory()
	{
		if(historyPath!=null)
		{		
			if(sourceFile ==null)
			{
				try
				{
					sourceFile = new BinaryHistoryReader(historyPath);
				}catch(Exception ex)
				{
					AbstractApplication.log(Level.INFO, "Failed to get history file : " + ex.getMessage() +" for "+this.getFileName(), ex);
					return(null);
				}
			}
			return sourceFile.getPages();			
		}else
		{
			return null; // file not found
		}	
	}


	/*
	 * Search Output Path by parsing file on specific keywords. 
	 */

	protected  String findOutputPath()
	{
		BufferedReader fileIn  = null;
		String singleLine = null;
		int i;
		boolean startOutputPathTag= false,endOutputPathTag = false;
		String strType = " ", outputDirectory=null;

		try
		{
			fileIn = new BufferedReader(new FileReader(displayName));
			while((singleLine = fileIn.readLine()) != null)
			{
				/***************OUTPUT PATH****************/
				/* Check if we finished parsing "Output Path" */
				if(startOutputPathTag == true && endOutputPathTag == true)
				{
					String strOutputPathTagValue = extractSection (strType, outputPathTag, parallelSearchesTag);						
					outputDirectory = buildOutputPath( strOutputPathTagValue);
					break;
				}
				/* Check if "Output Path" tag is found */
				i = singleLine.indexOf (outputPathTag);
				if (startOutputPathTag == false
						&& i != -1)
				{
					startOutputPathTag = true;
					strType += singleLine;
				}

				/* Keep reading "Output Path"*/
				if (startOutputPathTag == true && ((strType.compareToIgnoreCase( " " + singleLine)) != 0))
				{ 
					strType += singleLine;
				}

				/*  Check if "Output Path" tag ends */
				i = singleLine.indexOf (parallelSearchesTag);
				if (i != -1)
				{
					endOutputPathTag = true;
					strType += singleLine;
				}
			}
		}catch(Exception ex)
		{
			// the output path stays unknown
		}finally
		{
			if(fileIn!=null)
			{
				try
				{
					fileIn.close();
				}catch(IOException ex){}
			}
		}

		return(outputDirectory);	
	}



	/*
	 * SEARCH string for keywords
	 */
	protected String extractSection(String strType, String strBegin, String strEnd)
	{
		int nBegin  	= strType.indexOf(strBegin);
		int nEnd    	= strType.indexOf(strEnd);
		return (strType.substring(nBegin,nEnd));
	}


	/**
	 * Drops the tag name plus four characters and the last two. Characters 32 to 57 count as word
	 * characters, so most numbers come back as words; numbers read separately before a word are
	 * joined as integers in front of it, for example 12 then "abc" gives "12abc".
	 */
	private void parsePickedEngines(String strType) throws Exception
	{
		String strPickedEnginesTagValueLine = strType.substring(strType.indexOf(pickedEnginesTag) +
				pickedEnginesTag.length() + 4 );
		strPickedEnginesTagValueLine = strPickedEnginesTagValueLine.substring(0, strPickedEnginesTagValueLine.length() - 2);

		StringReader engineReader = new StringReader(strPickedEnginesTagValueLine);
		StreamTokenizer st = new StreamTokenizer(engineReader);
		st.wordChars(32,57);
		ArrayList engineAsDouble = null;

		while ( st.nextToken() != StreamTokenizer.TT_EOF)
		{                               
			if(st.sval==null)
			{
				if(engineAsDouble==null)
				{
					engineAsDouble = new ArrayList();
				}
				engineAsDouble.add(new Double(st.nval));		               
			}
			else
			{
				if(engineAsDouble!=null)
				{
					String firstPartEngine = "";

					for(int i = engineAsDouble.size()-1; i>=0; i--)
					{
						int ival = ((Double)engineAsDouble.get(i)).intValue();
						firstPartEngine = Integer.toString(ival) + firstPartEngine;	                	
					}

					firstPartEngine = firstPartEngine + st.sval;

					addEngine(firstPartEngine);

					engineAsDouble = null;
				}
				else
				{
					// Words that are the tag itself are not engines.
					if(!st.sval.startsWith("PickedEngines"))
					{
						addEngine(st.sval);
					}
				}            	
			}


		}

		engineReader.close();



	}

	/**
	 * Engines are stored by the hash of their domain, once each; engines with no known domain are
	 * skipped.
	 */
	private void addEngine(String str)
	{
		String engineDomain = getDomainForEngine(str);
		if(engineDomain!=null)
		{
			Integer temp = new Integer(engineDomain.hashCode());
			if(this.primaryRecords.contains(temp)==false)
			{
				this.primaryRecords.add(temp);
			}
		}
	}
	private void parseSearchKeywords(String strType) throws Exception
	{
		String strKeywordsTagValueLine = strType.substring(strType.indexOf(searchKeywordsTag) +
				searchKeywordsTag.length() + 4 );
		StringBuffer currentKeyword = new StringBuffer();
		StringReader engineReader = new StringReader(strKeywordsTagValueLine);
		int ival;
		while ((ival = engineReader.read())!=-1)
		{
			char val = (char)ival;
			// Only letters, digits and spaces make up a keyword; a keyword is added at character
			// 13 or 19, so text after the last separator is dropped and two separators in a row
			// add an empty keyword.
			if(Character.isLetter(val) || Character.isDigit(val) || val == 32) //add space
			{
				currentKeyword.append(val);                     
			}
			else if(ival==13 || ival == 19)
			{
				this.secondaryRecords.add(new Query(currentKeyword.toString()));
				currentKeyword = new StringBuffer();
			} 
		}

		engineReader.close();


	}
	private void parseDomainNames(String strType) throws Exception
	{
		//skip past the tag
		String strKeywordsTagValueLine = strType.substring(strType.indexOf(domainNameTag) +
				domainNameTag.length() + 4 );
		StringBuffer currentDomain = new StringBuffer();
		StringReader engineReader = new StringReader(strKeywordsTagValueLine);
		int ival;

		while ((ival = engineReader.read())!=-1)
		{
			char val = (char)ival;
			// Commas, tabs and character 13 split domains; empty entries after trimming are skipped, and the
			// text left at the end is added below.
			if(val == ',' || val=='\t' || val==(char)13)
			{
				String strDomain = currentDomain.toString().trim();
				if(strDomain.length()!=0)
				{
					tertiaryRecords.add(this.createDomainValue(strDomain));
				}
				currentDomain = new StringBuffer();                     
			}
			else
			{
				currentDomain.append(val);
			}              	
		} 

		String strDomain = currentDomain.toString().trim();
		if(strDomain.length()!=0)
		{
			tertiaryRecords.add(this.createDomainValue(strDomain));
		}            	

		engineReader.close();


	}
	private String normalizePath( String path )
	{
		if( path == null )
		{
			return null;
		} else if( path.startsWith( "\\" ) )
		{
			// A path starting with a backslash gets its first two characters replaced by "//", so
			// "\\server\share" becomes "//server\share".
			path = "//" + path.substring( 2, path.length() );
		}
		return path;
	}
	private String buildOutputPath(String strOutputPathTagValue) throws Exception
	{
		String strOutputPathTagValueLine = strOutputPathTagValue.substring(strOutputPathTagValue.indexOf(outputPathTag) +
				outputPathTag.length() + 4 );
		StringBuffer currentPath = new StringBuffer();
		StringReader pathReader = new StringReader(strOutputPathTagValueLine);
		int ival;

		while ((ival = pathReader.read())!=-1)
		{
			char val = (char)ival;
			// Skips '*', '?', '"', '<', '>', '|', NUL and character 16.
			if(val == 42 || val == 63 || val == 34 || val == 60 || val == 62 || val == 124 || val =='\0' || val ==(char)16)
			{
				// characters not allowed in a path are skipped
			}
			else                    
			{
				currentPath.append(val);
			}         	
		} 

		String outputPath = currentPath.toString();
		pathReader.close();
		return( findHistoryDirectory(outputPath )); // Output path could be a directory
	}
	private String findHistoryDirectory( String path )
	{
		String normalizedPath = normalizePath( path );

		String[] names = null;

		File annotationsFile = new File( normalizedPath );
		names = annotationsFile.list();
		if(names == null)
		{
			AbstractApplication.log(Level.INFO, "History server path " + " " + normalizedPath + " for " + getFileName() + " doesn't exists" );
			return null;
		}
		for(int i=0; i< names.length; i++ )
		{
			// The first entry in list order that starts with "History" or "history" is used,
			// whether or not it is a directory.
			if(names[i].startsWith("History") ||  names[i].startsWith("history"))
			{
				return normalizedPath + File.separator + names[i];
			}
		}
		AbstractApplication.log(Level.INFO, "History server path " + " " + normalizedPath + " for " + getFileName() + " doesn't exists" );
		return null;
	}


}
