package com.evdevel.awebrank.imports;

import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.project.Project;
import com.evdevel.util.TextEscaper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 *  Abstract class to support imports of all history files formats
 */

public abstract class HistoryImporter
{
    public static final Pattern invalidCharPattern;
	public static final int UNKNOWN_POSITION = -1;
    /**
     * Shared by all importers and never cleared in this class.
     */
    protected static final ArrayList globalRecords = new ArrayList();
	protected static final ArrayList sharedRecords = new ArrayList();
	protected static final HashMap engineCache = new HashMap();
	
	// Invalid character's set
    static String invalidCharSet = "\\Q(\\E\\Q[\\E\\Q{\\E\\Q\\\\E"
        + "\\Q^\\E"
        + "\\Q$\\E"
        + "\\Q|\\E"
        + "\\Q)\\E"
        + "\\Q)\\E"
        + "\\Q*\\E"; 

    static 
    {
        // The pattern accepts any single character outside this set. A character in the set, such
        // as a space or a quote, marks where a host gets cut off.
        invalidCharSet += "\\s<>!\"';%";
        invalidCharPattern = Pattern.compile("[^" + invalidCharSet + "]");
    }
	
	protected String fileName;
	protected String label;
	protected String displayName;
	protected PageListLoader sourceFile;
	protected Project project;
	protected ArrayList primaryRecords = new ArrayList();
	protected ArrayList secondaryRecords = new ArrayList();
	protected ArrayList tertiaryRecords = new ArrayList();
	
	public static final int FORMAT_VERSION_TWO = 2;
	public static final int FORMAT_VERSION_THREE = 3;
	
	public HistoryImporter( Project prj) 
	{
		project = prj;
	}
	
	/**
	 * Import the history into the project.
	 * @param project
	 */
	public abstract void runImport( Project project) throws Exception;
	
	public String getFileName() 
	{
		return fileName;
	}
	
	public abstract int getRecordCount();
	
	/**
	 * Get the extracted history.
	 * @return ArrayList : An ArrayList of HistoryRecord objects.
	 */
	public abstract ArrayList getHistory();
	
	/**
	 * Auxiliary method that clears the local buffers. 
	 */
	protected void clearBuffers()
	{
		primaryRecords.clear();
		secondaryRecords.clear();
		tertiaryRecords.clear();
	}
	
    /**
     * get the engine domain for a given search engine name
     * @param engine
     * @return
     */
  	static String getDomainForEngine( String engine)
  	{
  		// Returns null for an engine name that is not in ProjectImporter's table.
  		return ((String)ProjectImporter.getSearchEngines().get( engine));
  	} 

  	/**
  	 * Add "http://" to an host name.
  	 * @param host
  	 * @return
  	 */
    static String toUrl( String host)
    {
    	// The "No pages found." marker passes through unchanged so that later code can still
    	// recognise it.
    	if( !host.equals( "No pages found." ))
    		return "http://" + stripInvalidSuffix( host);
    	else 
    		return host;
    }
    
    /**
     * Given a URL return the URL without the invalid letters suffix.
     * @param url
     * @return The url stripped at the first invalid character.
     */
    private static String stripInvalidSuffix( String url) 
    {
        for( int i = 0; i < url.length(); i++) 
        {
            String c = Character.toString( url.charAt( i));
            // Truncates at the first invalid character. For example, "site.com/a b" becomes
            // "site.com/a".
            if( !invalidCharPattern.matcher( c).matches()) 
                {
                    url = url.substring( 0, i);
                    break;
                }
        }
        return url;
    }

    /**
     * Creates a DomainValue matching the host name.
     * 
     * @param host - the host name to create the DomainValue for.
     * @return DomainValue 
     */
    public DomainValue createDomainValue( String host)
    {
			// Builds a domain with its default alias and page plus the alias and page derived from
			// this host.
			String url = toUrl( host);
			String domain = TextEscaper.extractDomain( url);
			String page = TextEscaper.stripDomain( url, domain);
			String alias = TextEscaper.getDomainAlias( domain);
			
			// Add it
			DomainValue dm = new DomainValue( domain);
			dm.CreateDefaultAlias();
			dm.AddAlias( alias);
			dm.CreateDefaultPage();
			dm.AddPage( new DomainPage( page, false, dm.GetId()));
			
			return dm;
    }
}
