/*
 * Static helpers that turn project and rank data into report content: the grid rows of the rank
 * overview, localized text describing a report's dates, time range and value range, and HTML pages
 * describing a project. buildOverviewRows walks every search engine, URL and keyword, and calls
 * selectCombination for each cell to fill in a single reused lookup key for the rank map. The date
 * and range describers read a ReportSettings and format Julian day numbers through the
 * application's date formatter. The HTML builders each append to one StringBuffer and return it as
 * a string. buildProjectInfoHtml ends by adding the rows from buildProxySettingsHtml inside its
 * own table. Labels come from resource bundles through Messages.getMessage.
 */
package com.evdevel.awebrank.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.RankEntry;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.prefs.ApplicationOption;
import com.evdevel.awebrank.project.AWRProjectInformation;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.reports.overview.model.OverviewItem;
import com.evdevel.awebrank.ui.reports.overview.model.OverviewRow;
import com.evdevel.reporting.RecipientSource;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.ui.MatchContext;
import com.evdevel.util.ColorUtil;
import com.evdevel.util.DateFormatter;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Messages;
import com.evdevel.util.UrlUtils;
import com.lowagie.text.Image;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * Every member is static. toHexColor and the HTML row and header builders are called unqualified
 * and are not declared here, so they come from the superclass chain.
 */
public class ReportUtils extends ColorUtil
{
    /**
     * A single shared instance fills every overview cell that gets blanked out, either because it
     * has no data or because the filter rejected it.
     */
    public static final RankData EMPTY_RANK = new RankData("", -1, -1, -1, -1);
    
    private static Image chartImage;
    private static float defaultPrintWidth;
    
    /**
     * Returns one OverviewRow for each (search engine, URL) pair that has at least one matching
     * keyword, with one rank slot per keyword in kwList order. It returns null rather than an
     * empty list when no row qualifies, so callers must check for null. secondaryCombination and
     * order decide how the three ids are placed in the lookup key, and the placement must match
     * the way rankMap was keyed.
     */
    public static ArrayList buildOverviewRows(HashMap rankMap, Collection seList, Collection kwList, Collection urlList, ReportOutputModel rmodel, Filter filter, 
    			String filterString, int combination, boolean secondaryCombination, int order, 
    			RankEntry rankEntry, boolean filterUnmatched, ArrayList conditions, MatchContext context)
    {
    	OverviewRankData[] ranks = null;
    	ArrayList rows = null;
		// Created on the first selectCombination call and then changed in place for every later
		// cell, so only one key object is allocated for the whole grid.
		ProjectStorage.DayKeyUrl key  = null; 
		
		for(OverviewItem se : (Collection<OverviewItem>) seList) {
			// Row numbers start again at 0 for each search engine, so the same number can show up
			// under different engines.
			int row = 0;
			for(Iterator iter = urlList.iterator(); iter.hasNext();) {
				
    			OverviewItem url =  (OverviewItem)iter.next();
    			boolean validRow = false;
				// A new array for each URL row, indexed by col. Cells left unset stay null.
				ranks = new OverviewRankData[kwList.size()];
				int col = 0;
				OverviewItem kw = null;
				Iterator iterKeywords = kwList.iterator();
				while(iterKeywords.hasNext()) {
					
					kw = (OverviewItem)iterKeywords.next();
					// The arguments are in a different order from the parameters:
					// secondaryCombination goes to order1 and order goes to combination.
					key = selectCombination(secondaryCombination, order, se, url, kw, key);
					
					OverviewRankData rd = (OverviewRankData) rankMap.get(key);
					if (rd != null) {
						// rankEntry follows the current cell. It gets the found data here, or null
						// further down when the cell has no data.
						if (rankEntry != null) {
							rankEntry.setOverviewData(rd);
						}
    				} else {
    					// A missing cell becomes EMPTY_RANK only when unmatched cells are blanked
    					// and a filter is present; otherwise the slot stays null. col must still
    					// move forward so that later keywords stay in their own columns.
    					if (filterUnmatched && filter != null) {
							ranks[col] = EMPTY_RANK;
						}
    					col ++;
    					if (rankEntry != null)
            				rankEntry.setOverviewData(null);
    					continue;
    				}
    				// The keyword check gets a null filter string, so the text filter only applies
    				// to the URL. Because && short-circuits, kw.matches is not called when the URL
    				// fails.
    				boolean filterMatches = url.matches(combination, filterString, filter, rd, conditions, context) &&
    					kw.matches(combination, null, filter, rd, conditions, context); 
					// When filterUnmatched is false, a non-matching cell still shows its real
					// data. It just does not make the row valid.
					if(!filterMatches && filterUnmatched){
						ranks[col] = EMPTY_RANK;
					}
					else {
						ranks[col] = rd;
					}
					// validRow stays true once any keyword in the row matches.
					validRow = filterMatches || validRow;
					col++;
				}	
    			
    			// A row needs at least one matching keyword, and isFilterApplicable must also
    			// accept the filled ranks array. An empty kwList leaves validRow false, so no rows
    			// are produced.
    			if (validRow && isFilterApplicable(filter, ranks)) {
    				// kw here is the last keyword from the inner loop, not one tied to a
    				// particular cell. row only goes up for rows that are added: with three URLs
    				// where only the first and third qualify, they get numbers 0 and 1.
    				OverviewRow currow =  new OverviewRow(se, url, kw, row ++, ranks);
					if (rows == null) {
						rows = new ArrayList();
					} 	
					rows.add(currow);
    			} 
    		}
		}
    	if (rows != null) {
			if (rmodel != null) {
				// rmodel acts as the Comparator, and the list is sorted in place only when one is
				// given.
				Collections.sort(rows, rmodel);
			}
		}
		return rows;
    }
    
   
    /**
     * Puts the three item ids into the key's seID, keywordID and urlID slots in an order chosen by
     * the flags. With order1 false, combination 0, 1 and 2 give (se, kw, url), (kw, se, url) and
     * (url, kw, se). With order1 true they give (se, url, kw), (url, se, kw) and (kw, url, se).
     * Any other combination value returns rankKey unchanged. The field names therefore do not say
     * which item type a slot holds.
     */
    private static ProjectStorage.DayKeyUrl selectCombination(boolean order1, int combination, OverviewItem se,
			OverviewItem url, OverviewItem kw, ProjectStorage.DayKeyUrl rankKey) {
		if (!order1) {
			switch (combination) {
				case 0:
					/* check if rank object has been created */
					if (rankKey == null) {
						// The first call builds the key. Later calls overwrite its fields and set
						// day back to true, so a reused key matches one built fresh by the
						// constructor with true.
						rankKey = new ProjectStorage.DayKeyUrl(true,se.getId().intValue(), 
							 	  kw.getId().intValue(), url.getId().intValue());
					} else {
						rankKey.day = true;
						rankKey.seID = se.getId();
						rankKey.keywordID = kw.getId();
						rankKey.urlID = url.getId();
					}
					break;
				case 1:
					/* check if rank object has been created */
					if (rankKey == null) {
						rankKey = new ProjectStorage.DayKeyUrl(true, kw.getId().intValue(), 
							 	  se.getId().intValue(), url.getId().intValue());
					} else {
						rankKey.day = true;
						rankKey.seID = kw.getId();
						rankKey.keywordID = se.getId();
						rankKey.urlID = url.getId();
					}
					break;
				case 2:
					/* check if rank object has been created */
					if (rankKey == null) {
						rankKey = new ProjectStorage.DayKeyUrl(true, url.getId().intValue(), 
							 	  kw.getId().intValue(), se.getId().intValue());
					} else {
						rankKey.day = true;
						rankKey.seID = url.getId();
						rankKey.keywordID = kw.getId();
						rankKey.urlID = se.getId();
					}
					break;
				
			}
		} else {
			switch (combination) {
				case 0:
					/* check if rank object has been created */
					if (rankKey == null) {
						rankKey = new ProjectStorage.DayKeyUrl(true,se.getId().intValue(), 
							 	  url.getId().intValue(), kw.getId().intValue());
					} else {
						rankKey.day = true;
						rankKey.seID = se.getId();
						rankKey.keywordID = url.getId();
						rankKey.urlID = kw.getId();
					}
					break;
				case 1:
					/* check if rank object has been created */
					if (rankKey == null) {
						rankKey = new ProjectStorage.DayKeyUrl(true, url.getId().intValue(), 
							 	  se.getId().intValue(), kw.getId().intValue());
					} else {
						rankKey.day = true;
						rankKey.seID = url.getId();
						rankKey.keywordID = se.getId();
						rankKey.urlID = kw.getId();
					}
					break;
				case 2:
					/* check if rank object has been created */
					if (rankKey == null) {
						rankKey = new ProjectStorage.DayKeyUrl(true, kw.getId().intValue(), 
							 	  url.getId().intValue(), se.getId().intValue());
					} else {
						rankKey.day = true;
						rankKey.seID = kw.getId();
						rankKey.keywordID = url.getId();
						rankKey.urlID = se.getId();
					}
					break;
				
			}
			
		}				
    	return rankKey;
	}
    
    /**
     * Picks one of four forms: a time range description, a multiple-dates message (with or without
     * the template name), or a current date optionally paired with a comparison date. recSrc is
     * cast to ReportSettings, so any other RecipientSource implementation throws
     * ClassCastException.
     */
    protected static String describeReportDates(AWRProjectInformation projectInfo, RecipientSource recSrc) {
        
        ReportSettings reportSettings = (ReportSettings) recSrc;
        // A time range takes priority over the multiple-dates and single-date settings.
        if (reportSettings.isUseTimeRange())
        {
            return describeTimeRange(reportSettings);
        }

        if (reportSettings.isMultipleDates()) {
            
            if (reportSettings.getTemplate() != null) {
                return Messages.getMessage(AbstractApplication.GetResourceBundle(), "report.date.multiple", reportSettings.getTemplate().getName());
            } else {
                return Messages.getMessage(AbstractApplication.GetResourceBundle(), "report.date.multiple.notemplate");
            }
        }
        
        String currDate = null;
        int currDay = recSrc.getDayIndex(projectInfo);
        // A day index of -1 means the report uses the latest update, so a bracketed label is shown
        // instead of a date.
        if (currDay == -1) {
        	currDate = "[" + Messages.getMessage(AbstractApplication.GetResourceBundle(), "last.upd")	+ "]";
        	
        } else {
           
        	// The date shown comes from getDay() on the settings, not from the index returned by
        	// getDayIndex. The index is only used for the -1 check.
        	currDate = AbstractApplication.GetDateFormatter().formatDate(
                new JulianDay(((ReportSettings) recSrc).getDay()).GetGregorianDate());
        }
        String compDate = null;
        if (recSrc.hasCompareDate()) {
        	// The comparison date is handled the same way: -1 gives the bracketed previous-update
        	// label, and any other value is formatted as a Julian day.
        	if (recSrc.getCompareDayIndex() == -1) {
        		compDate = "[" + Messages.getMessage(AbstractApplication.GetResourceBundle(), "prev.upd")	+ "]";
        	} else {
        		compDate = AbstractApplication.GetDateFormatter().formatDate(
                        new JulianDay(recSrc.getCompareDayIndex()).GetGregorianDate());
        	}
        }
        
        // Without a comparison date, only the current date goes into the message.
        if (compDate == null) {
            return Messages.getMessage(AbstractApplication.GetResourceBundle(), "report.date.no.compare.to", currDate);
        } else {
            return Messages.getMessage(AbstractApplication.GetResourceBundle(), "report.date.compare.to", currDate, compDate);
        }
    }
    
    /**
     * Builds a string of the form "<time range label>: " followed by either a named template
     * description or an explicit start and stop.
     */
    private static String describeTimeRange(ReportSettings reportSettings) {
		
	    StringBuffer sb = new StringBuffer();
	    
	    ResourceBundle appBundle = Application.GetResourceBundle();
	    
	    sb.append(Messages.getMessage(appBundle, "pref.tab.timerange") + ": ");
	    
	    // When describeTemplate recognizes the range name, its text replaces the whole start and
	    // stop part.
	    String value = describeTemplate(reportSettings.getTimeRangeName());
	    if (value != null) {
	        sb.append(value);
	    } else {
	        
	        sb.append(Messages.getMessage(appBundle, "scheduler.startdate") + ": ");
	        DateFormatter formatter = Application.GetDateFormatter();
	        int startDay = reportSettings.getStartDay();
	        // A start day of 0 means the range is open at the start, so the "beginning" label is
	        // used instead of a date.
	        if (startDay != 0) {
	        	sb.append(formatter.formatDate(new JulianDay(startDay).GetGregorianDate()));
	        } else {
	        	sb.append(Messages.getMessage(appBundle, "backup.beginning"));
	        }
	        
	        sb.append(" , ");
	        sb.append(Messages.getMessage(appBundle, "restore.stop") + ": ");
	        
	        // A stop day of 0 likewise means the range runs up to today.
	        if (reportSettings.getStopDay() != 0) {
	        	sb.append(formatter.formatDate(new JulianDay(reportSettings.getStopDay()).GetGregorianDate()));
	        } else {
	        	sb.append(Messages.getMessage(appBundle, "backup.today"));
	        }
	    }
	    
	    return sb.toString();
	}
    
    /**
     * Built like describeTimeRange: a labelled prefix, then either the label of the settings'
     * value type or explicit minimum and maximum numbers separated by " , ".
     */
    private static String describeValueRange(ReportSettings settings)
    {
        StringBuffer sb;
        ResourceBundle appBundle;
        
        String value;
        
        sb = new StringBuffer();
        appBundle = Application.GetResourceBundle();
        
        sb.append(Messages.getMessage(appBundle, "maximum.value") + ": ");
        
        // A non-null label for the current value type takes the place of the numeric bounds.
        value = settings.getValueLabel(settings.getValueType());
        if (value != null) {
            sb.append(value);
        } else
        {
            sb.append(Messages.getMessage(appBundle, "min.value") + ": ");
            sb.append(settings.getMinValue());
            
            sb.append(" , ");
            sb.append(Messages.getMessage(appBundle, "max.value") + ": ");
            
            sb.append(settings.getMaxValue());
        }
        return sb.toString();
    }
    
    /**
     * Holds a rank array together with an index and an optional limit. Note that the
     * three-argument constructor takes the limit before the index.
     */
    public static class RankBundle
    {
        public RankData rankData[];
        public int index;
        public Integer limit;

        public RankBundle(RankData data[], Integer integer, int id)
        {
            rankData = data;
            index = id;
            limit = integer;
        }

        /**
         * This constructor leaves limit null.
         */
        public RankBundle(RankData data[], int id)
        {
            rankData = data;
            index = id;
        }
    }
    
    /**
     * Produces a minimal HTML document whose body is just the localized not-migrated message with
     * the project name filled in.
     */
    public static String buildNotMigratedHtml(AWRProjectInformation projInfo)
    {
        StringBuffer sBuf = new StringBuffer();
        sBuf.append("<html>");
        sBuf.append(buildHtmlHead());
        sBuf.append("<body>");
        
        sBuf.append(Messages.getMessage(ReportUtils.resources, "project.not.migrated", projInfo.GetProjectName()));
        
        sBuf.append("</body>");
        sBuf.append("</html>");
        
        return sBuf.toString();
    }

	/**
	 * Builds a full HTML page of project details as one table: name, escaped description, active
	 * and inactive keywords, active and inactive search engines, website pages, database
	 * preferences, report location, templates generated after update, and proxy settings.
	 */
	public static String buildProjectInfoHtml(
		AWRProjectInformation projInfo)
	{
		// A null project gives an empty string instead of a page.
		if (projInfo == null)
			return "";
		
		String value;
		Color color;
	
		Iterator iter;
		ArrayList list;
		
		StringBuffer sBuf = new StringBuffer();
		
		sBuf.append("<html>");
		sBuf.append(buildHtmlHead());
		
		// A style template whose "color:black" is replaced with each item's own color before the
		// row is built.
		final String S0_STYLE = "font-family:'Verdana'; font-size:14pt; font-weight:normal; color:black; vertical-align:middle; text-align:left;";
		
		// Title
		sBuf.append("<h1>");
		sBuf.append(Messages.getMessage(ReportUtils.resources, "detailed.info"));
		sBuf.append("</h1>");
		
		sBuf.append("<body>");
		sBuf.append("<table>");
		
		sBuf.append("<tr><td class=\"style-2\">");
		sBuf.append("<b>" + Messages.getMessage(ReportUtils.resources, "project.name") + ":</b> ");
        sBuf.append(projInfo.GetProjectName());
        sBuf.append("</td></tr>");
        
        sBuf.append("<tr><td class=\"style-2\">");
		sBuf.append("<b>" + Messages.getMessage(ReportUtils.resources, "event.description") + ":</b> ");
        sBuf.append(UrlUtils.escapeHtml(projInfo.GetProjectDescription()));        
        sBuf.append("</td></tr>");
        
        sBuf.append("<tr><td class=\"style-0\">");
        sBuf.append(buildSectionHeader(Messages.getMessage(ReportUtils.resources, "input") + ":"));
        sBuf.append("</td></tr>");
        
        // Keywords
        list = projInfo.GetKeywords();
        if (list != null)
        {
        	sBuf.append("<tr><td class=\"style-1\">&nbsp;&nbsp;");
        	sBuf.append(Messages.getMessage(ReportUtils.resources, "option.active")
				+ "&nbsp;&nbsp;" + Messages.getMessage(ReportUtils.resources, "query.title"));
        	sBuf.append("</td></tr>");
        	
        	// Keywords are sorted using the project's preferences before rows are written. Each
        	// keyword row is drawn in that query's color.
        	list = AWRProjectInformation.SortKeywords(list, projInfo.GetPreferences());
        	for(iter = list.iterator(); iter.hasNext();)
        	{
        		Query query = (Query)iter.next();
        		
        		color = query.GetColor();
        		
        		value = query.GetName();
        		sBuf.append(buildColoredRow(S0_STYLE.replaceFirst("color:black", "color:#" + toHexColor(color)), value, color));
        	}
        }
        
        list = projInfo.GetInactiveKeywords();
        if (list != null)
        {
        	sBuf.append("<tr><td class=\"style-1\">&nbsp;&nbsp;");
        	sBuf.append(Messages.getMessage(ReportUtils.resources, "keywords.inactive"));
        	sBuf.append("</td></tr>");
        	
        	list = AWRProjectInformation.SortKeywords(list, projInfo.GetPreferences());
        	for(iter = list.iterator(); iter.hasNext();)
        	{
        		Query query = (Query)iter.next();
        		
        		color = query.GetColor();
        		
        		value = query.GetName();
        		sBuf.append(buildColoredRow(S0_STYLE.replaceFirst("color:black", "color:" + toHexColor(color)), value, color));
        	}
        }
        
        // Search Engines        
        list = projInfo.GetSearchEngines();
        if (list != null)
        {
        	sBuf.append("<tr><td class=\"style-1\">&nbsp;&nbsp;");
        	sBuf.append(Messages.getMessage(ReportUtils.resources, "option.active")
				+ "&nbsp;&nbsp;" + Messages.getMessage(ReportUtils.resources, "se.title"));
        	sBuf.append("</td></tr>");
        	
        	list = AWRProjectInformation.SortSearchEngines(list);
        	for(iter = list.iterator(); iter.hasNext();)
        	{
        		value = (String)iter.next();
        		// Search engines are stored as numeric id strings. Integer.parseInt throws
        		// NumberFormatException on anything else, and the registry turns each id into a
        		// display name.
        		value = SearchEngineRegistry.getInstance().getSearchEngine(Integer.parseInt(value));
        		sBuf.append(buildSearchEngineRow("style-2", value));
        	}
        }

        list = projInfo.GetInactiveSEs();
        if (list != null)
        {
        	sBuf.append("<tr><td class=\"style-1\">&nbsp;&nbsp;");
        	sBuf.append(Messages.getMessage(ReportUtils.resources, "option.inactive")
				+ "&nbsp;&nbsp;" + Messages.getMessage(ReportUtils.resources, "se.title"));
        	sBuf.append("</td></tr>");
        	
        	list = AWRProjectInformation.SortSearchEngines(list);
        	for(iter = list.iterator(); iter.hasNext();)
        	{
        		value = (String)iter.next();
        		value = SearchEngineRegistry.getInstance().getSearchEngine(Integer.parseInt(value));
        		sBuf.append(buildSearchEngineRow("style-2", value));
        	}
        }

        // URLs
        list = projInfo.GetURLs();
        if (list != null)
        {
        	sBuf.append("<tr><td class=\"style-1\">&nbsp;&nbsp;");
        	sBuf.append(Messages.getMessage(ReportUtils.resources, "url.title"));
        	sBuf.append("</td></tr>");
        	
		    list = AWRProjectInformation.SortWebsites(list, projInfo.GetPreferences());
		    for(iter = list.iterator(); iter.hasNext();)
		    {
		        DomainValue website = (DomainValue)iter.next();
		        
		        color = website.GetColor();
		        
		        // A website with no page list adds no rows. All pages of one website share that
		        // website's color.
		        ArrayList sitePages = website.GetPages();
		        if (sitePages != null)
		        {
		        	Iterator iterPages;
		        	
			        for(iterPages = sitePages.iterator(); iterPages.hasNext();)
			        {
			            DomainPage sitePage = (DomainPage)iterPages.next();
			            value = sitePage.toDisplayURL(); 
			            
			            sBuf.append(buildColoredRow(S0_STYLE.replaceFirst("color:black", "color:" + toHexColor(color)), value, color));
				    }
		        }
		    }
        }
	    
	    HashtableResultSet prefs;
	    prefs = projInfo.GetPreferences();
	    
	    // Search Depth
	    sBuf.append("<tr><td class=\"style-0\">");
	    sBuf.append(buildSectionHeader(Messages.getMessage(ReportUtils.resources, "prj.prefs.db")));
        sBuf.append("</td></tr>");
        
        sBuf.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
		// When a preference is missing, a default is shown: the application-wide search depth
		// here, 20 for top-sites depth, and 3 months for page rank.
		value = ProjectStorage.getPreference("NumberOfResults", prefs);
	    sBuf.append("<b>" + Messages.getMessage(ReportUtils.resources, "pref.tab.srcdepth") + "</b> "); 
	    sBuf.append(value == null ? 
				Integer.toString(Application.GetSearchDepth()) : value);
		sBuf.append("</td></tr>");
		
		// Top Sites in Time			
        sBuf.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
		value = ProjectStorage.getPreference("TopSitesInTimeDepth", prefs);
		sBuf.append("<b>" + Messages.getMessage(ReportUtils.resources, "top.sites.time.depth") + "</b> "); 
	    sBuf.append(value == null ? 
				Integer.toString(20) : value);
	    sBuf.append("</td></tr>");

		// Page Rank
		sBuf.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
		
		sBuf.append("<b>" + Messages.getMessage(ReportUtils.resources, "get.page.rank") + ":</b>&nbsp;");
		value = ProjectStorage.getPreference("GetPageRankMonths", prefs);
		sBuf.append(value == null ? 
				Integer.toString(3) : value);
	    sBuf.append("&nbsp;" + Messages.getMessage(ReportUtils.resources, "months"));
	    
	    sBuf.append("&nbsp;");
	    
	    sBuf.append("<b>" + Messages.getMessage(ReportUtils.resources, "last.upd") + ":</b>&nbsp;");
	    value = ProjectStorage.getPreference("PageRankLastUpdated", prefs);
		// Both a missing value and -1 mean page rank was never fetched. Any other value is read as
		// a Julian day and formatted as a date.
		if (value == null || Integer.parseInt(value) == -1)
		{
			sBuf.append("&nbsp;" + Messages.getMessage(ReportUtils.resources, "never"));
		}	
	    else
	    {
	   		JulianDay jd = new JulianDay(Integer.parseInt(value));
	   		
	   		sBuf.append("&nbsp;" + AbstractApplication.GetDateFormatter().formatDate(
						jd.GetGregorianDate()));   	
	    }
	    sBuf.append("</td></tr>");
	    
	    // Report Location
	    sBuf.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
	 
	    sBuf.append("<b>" + Messages.getMessage(ReportUtils.resources, "report.location.pref") + ":</b>&nbsp;");
	    // Three cases. No value shows the global reports path. A value of 1 adds the project name
	    // as a subfolder of the global path. Any other number uses ReportsSaveFolder, or
	    // <application folder>/reports/<project name> when that is not set.
	    String useGlobalRepPath = ProjectStorage.getPreference("kUseGlobalReportsSaveFolder", prefs);
	    if(useGlobalRepPath == null)
	        sBuf.append(ApplicationOption.GetGlobalReportsPath());
	    else if(Integer.parseInt(useGlobalRepPath) == 1)
	        sBuf.append(ApplicationOption.GetGlobalReportsPath() + File.separator + projInfo.GetProjectName());
	    else
        {
	    	String reportsLocation = ProjectStorage.getPreference("ReportsSaveFolder", prefs);
            if(reportsLocation == null)
            	reportsLocation = AbstractApplication.GetApplicationFolder() +
                    File.separator + "reports" + File.separator + projInfo.GetProjectName();
            sBuf.append(reportsLocation);
        }
	    sBuf.append("</td></tr>");
	    
	    ArrayList names = null;
	    
	    Collection reportTemplates = projInfo.GetReportTemplates();
	    if (reportTemplates != null)
	    {
		    ReportSettings settings;
	    	for(iter = reportTemplates.iterator(); iter.hasNext();)
		    {
		    	settings = (ReportSettings)iter.next();
		    	
		    	// Only templates marked to generate after an update are listed. names stays null
		    	// when there are none, so the heading below is skipped entirely.
		    	if (!settings.isGenerateAfterUpdate())
		    		continue;
		    			    	
		    	if (names == null)
		    		names = new ArrayList();
		    		
		    	names.add(settings.getName());
		    }
	    }
	    
	    if (names != null)
	    {
	    	// Template names are sorted alphabetically before they are shown.
	    	Collections.sort(names);
	    	
	    	sBuf.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
	    	sBuf.append("<b>" + Messages.getMessage(ReportUtils.resources, "prj.reports.generate.after.update") + ":</b>");
	    	sBuf.append("</td></tr>");
	    	
	    	for(iter = names.iterator(); iter.hasNext();)
	    	{
	    		value = (String)iter.next();
	    		
	    		// Template rows have no color and are indented with three non-breaking spaces.
	    		sBuf.append(buildColoredRow("style-2", value, (Color)null, "&nbsp;&nbsp;&nbsp;"));
	    	}
	    }
			
		// The proxy rows are added inside the same table before it is closed.
		sBuf.append(buildProxySettingsHtml(projInfo));

		sBuf.append("</table>");	    
		sBuf.append("</body>");
		sBuf.append("</html>");
		
		return sBuf.toString();
	}
	
	/**
	 * Returns table rows only, with no table or html wrapper, for use inside
	 * buildProjectInfoHtml's table. If the global proxy is in use, only the header and that one
	 * row are emitted.
	 */
	protected static String buildProxySettingsHtml(AWRProjectInformation projInfo)
	{
		String value;
		boolean use;
		
		StringBuffer sBuf = new StringBuffer();
		HashtableResultSet prefs = projInfo.GetPreferences();
		
		// General settings
		sBuf.append("<tr><td class=\"style-0\">");
		sBuf.append(buildSectionHeader(Messages.getMessage(ReportUtils.resources, "pref.tab.proxy")));
		sBuf.append("</td></tr>");	
		
		use = false;
		// A missing kUseGlobalProxy value counts as using the global proxy. The other flags below
		// default to false when missing.
		value = ProjectStorage.getPreference("AbstractProject.kUseGlobalProxy", prefs);
		if (value != null)
			use = Integer.parseInt(value) == 1;
		else
			use = true;
			
        sBuf.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
	    sBuf.append("<b>" + Messages.getMessage(ReportUtils.resources, "use.global.proxy") + ": </b> " +
	            formatYesNo(use));
        sBuf.append("<td></tr>");		
		
		// The project-specific proxy details apply only when the global proxy is not used.
		if (use)
			return sBuf.toString();
		
		use = false;
		value = ProjectStorage.getPreference("UseProxy", prefs);
		if (value != null)
			use = Integer.parseInt(value) == 1;
			
        sBuf.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
	    sBuf.append("<b>" + Messages.getMessage(ReportUtils.resources, "pref.tab.proxy.use") + ": </b> " +
	            formatYesNo(use));
        sBuf.append("<td></tr>");		
		
		value = ProjectStorage.getPreference("ProxyServer", prefs);
		if (value == null)
			value = "";
            
        sBuf.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
	    sBuf.append("<b>" + Messages.getMessage(ReportUtils.resources, "pref.tab.proxy.server") + " </b> " +
	            value);
        sBuf.append("<td></tr>");		

		value = ProjectStorage.getPreference("ProxyPort", prefs);
		// Missing server and user values are shown as blank, and a missing port is shown as 8080.
		if (value == null)
			value = "8080";
            
        sBuf.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
	    sBuf.append("<b>" + Messages.getMessage(ReportUtils.resources, "pref.tab.proxy.port") + " </b> " +
	            value);
        sBuf.append("<td></tr>");				
     
		use = false;
		value = ProjectStorage.getPreference("UseProxyAuth", prefs);
		if (value != null)
			use = Integer.parseInt(value) == 1;
	            	
        sBuf.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
	    sBuf.append("<b>" + Messages.getMessage(ReportUtils.resources, "pref.tab.proxy.useauth") + ": </b> " +
	            formatYesNo(use));
        sBuf.append("<td></tr>");	
		
		value = ProjectStorage.getPreference("ProxyUser", prefs);
	    if (value == null)
	    	value = "";
		
        sBuf.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
	    sBuf.append("<b>" + Messages.getMessage(ReportUtils.resources, "pref.tab.proxy.user") + " </b> " +
	            value);
        sBuf.append("<td></tr>");		
        
		use = false;
		value = ProjectStorage.getPreference("ProxyNtlm", prefs);
		if (value != null)
			use = Integer.parseInt(value) == 1;
	            	
        sBuf.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
	    sBuf.append("<b>" + Messages.getMessage(ReportUtils.resources, "ntlm.proxy.auth") + ": </b>" +
	            formatYesNo(use));
        sBuf.append("<td></tr>");			
 	
 		return sBuf.toString();
	}
	
	/**
	 * Passes no project information and leaves the summary to buildReportSummary, with useHref
	 * passed through unchanged.
	 */
	public static String describeReport(ReportSettings templ, boolean useHref) {
        return buildReportSummary((AWRProjectInformation) null, templ, useHref);
    }
}
