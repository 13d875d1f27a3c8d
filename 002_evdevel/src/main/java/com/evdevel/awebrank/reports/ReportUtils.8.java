/*
 * Static helpers that report writers share. They place the icon, top-arrow and logo images a
 * report refers to, and filter rank data by a filter or by trigger conditions. They also build the
 * keyword and URL comparators that set row order, derive page size and text density from print
 * preferences, and write the company, legend and footer parts of plain-text and XML reports. An
 * image reference is either a path into the output folder, a path behind a configured prefix, or a
 * cid: id whose number is the image's position in the shared imageRefs list, so each writer that
 * adds to that list must read its size before appending.
 */
package com.evdevel.awebrank.reports;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.PreferenceStorage;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.MatchedURLResultSet;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.TriggerConditionsResultSet;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.project.AWRProjectInformation;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.prefs.PrintPreferences;
import com.evdevel.awebrank.searchengine.ISearchEngine2;
import com.evdevel.awebrank.ui.QueryComparator;
import com.evdevel.awebrank.ui.reports.WebSiteComparator;
import com.evdevel.db.ProgressFilter;
import com.evdevel.company.CompanyDetails;
import com.evdevel.project.ProjectStorage2;
import com.evdevel.reports.ReportProgress;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.ui.StorageFilter;
import com.evdevel.util.IntegerUtils;
import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import java.io.File;
import java.io.PrintWriter;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;

public class ReportUtils extends com.evdevel.util.ColorUtil
{ 
    
    /**
     * Prepended to an image file name by getTopImagePath when imagePathMode is 1.
     */
    private static String imagePathPrefix;

    /**
     * Selects how getTopImagePath builds its href: 1 uses imagePathPrefix, any other value uses
     * the relative "images/" folder.
     */
    private static int imagePathMode;

    private static float defaultPrintWidth;

    public static final int defaultReportType = 0;

    public static final String notFoundIconPath = "com/evdevel/ui/notfound.png";

    public static final javax.swing.ImageIcon notChangedIcon;

    /**
     * A RankDataGroup that also carries an Integer key chosen by the caller.
     */
    public static class KeyedRankDataGroup extends RankDataGroup
    {
        public Integer key;

        public KeyedRankDataGroup(Integer key, RankData[] rankData, int index)
        {
            super(rankData, index);
            this.key = key;
        }

        public KeyedRankDataGroup(Integer key, RankData[] rankData, Integer group, int index)
        {
            super(rankData, group, index);
            this.key = key;
        }
    }

    /**
     * Holds an array of rank data together with its position; group stays null when the
     * two-argument constructor is used.
     */
    public static class RankDataGroup
    {
        public int index;
        public RankData[] rankData;
        public Integer group;

        public RankDataGroup(RankData[] rankData, int index)
        {
            this.rankData = rankData;
            this.index = index;
        }

        public RankDataGroup(RankData[] rankData, Integer group, int index)
        {
            this.rankData = rankData;
            this.index = index;
            this.group = group;
        }
    }


    /**
     * Returns "" when embedding is off, so callers can put the result straight into a src
     * attribute. Otherwise it maps the resource name to its file in the output folder (for example
     * folder "/out" gives "/out/to-top.png") in the cache, and returns a cid named after the
     * resource itself.
     */
    public static String getTopImageCid( ReportSettings settings )
    {
        if( settings.isEmbedDisabled() )
            return "";
        
        String folder =  settings.getOutputFolder();
        String imagePath = "com/evdevel/reports/to-top.png"; 
        // Everything after the last "/", here "to-top.png".
        String name = imagePath.substring( imagePath.lastIndexOf( "/"  ) + 1 );
        String path = folder + java.io.File.separator + name;
        cache.put("com/evdevel/reports/to-top.png",path);
        return "cid:com/evdevel/reports/to-top.png";
    }
    
    
    /** Returns the path needed in href for Top image */
    public static String getTopImagePath( ReportSettings settings )
    {
        String imagePath = "com/evdevel/reports/to-top.png";
        String imageName = imagePath.substring( imagePath.lastIndexOf( "/" ) + 1 );
        
        // When images were not saved to a folder beforehand, the arrow is copied next to the
        // report; an existing copy is left alone.
        if( !settings.isImagesSaved() )
        {
            java.io.File dir = new java.io.File(settings.getOutputFolder());
            String resource = "com/evdevel/reports/to-top.png";
            // The substring keeps the leading "/", so the target is the output folder path
            // followed by "/to-top.png".
            copyResourceIfMissing(resource, dir.getPath() + resource.substring(resource.lastIndexOf("/")), true);
        }

        if( imagePathMode == 1 ) {
            return imagePathPrefix + imageName;
        }
        else {
            return "images/" + imageName;
        }
    }

    /**
     * Copies each listed icon from the classpath into dir under its bare file name, skipping files
     * already there.
     */
    public static void copyIcons(java.io.File dir, boolean deleteOnExit){
        String folderSep = dir.getPath();
        String resources[] = {
                "com/evdevel/ui/all-results.png",
                "com/evdevel/ui/changed.png",
                "com/evdevel/awebrank/ui/ranked.png",
                "com/evdevel/ui/notfound.png",
                "com/evdevel/ui/moved-up.png",
                "com/evdevel/ui/moved-down.png",
                "com/evdevel/ui/added.png",
                "com/evdevel/ui/dropped.png",
                "com/evdevel/reports/to-top.png",
                "com/evdevel/awebrank/ui/colored.png",
                "com/evdevel/ui/not-ranked.png",
                "com/evdevel/ui/notchanged.png",
                "com/evdevel/ui/notfound.png",
                "com/evdevel/awebrank/ui/notupdated.png",
                "com/evdevel/awebrank/ui/view_rankings.png",
                "com/evdevel/ui/show-hide-all.png"
        } ;                            

        java.io.File iconFile = null;
        for(int i = 0; i < resources.length; i++)
        {
            // The substring starts at the last "/" and so includes it, joining for example "/out"
            // and "com/evdevel/ui/added.png" into "/out/added.png".
            String path = folderSep + resources[i].substring(resources[i].lastIndexOf("/"));                
            copyResourceIfMissing(resources[i],path,deleteOnExit);                
        }
    }
    


    /**
     * Never overwrites: an existing file at path ends the call before any copy.
     */
    public static void copyResourceIfMissing(String resource, String path, boolean deleteOnExit)
    {
        java.io.File file = new java.io.File(path);
        if(file.exists())
            return;
            
         if(!deleteOnExit)
         {
            file.deleteOnExit();
         }
            
         copyJarResource(resource, path, false);

    }

    /**
     * Lets the user pick a folder and saves every search engine image plus the report icons into
     * it. Cancelling the dialog or choosing something that is not a directory returns without
     * copying or messages.
     */
    public static void saveImagesTo(String defaultPath)
    { 
        javax.swing.JFileChooser chooser = null;
        if(defaultPath != null)
             chooser = new javax.swing.JFileChooser(defaultPath);
        else
            chooser = new javax.swing.JFileChooser();
            
         chooser.setFileSelectionMode( javax.swing.JFileChooser.DIRECTORIES_ONLY );

         int result = chooser.showOpenDialog(com.evdevel.awebrank.ui.UserInterface.getMainFrame());            
         if(result != javax.swing.JFileChooser.APPROVE_OPTION)
            return;
        
         java.io.File file = chooser.getSelectedFile();

         if ( file == null || !file.isDirectory() )
            return;
            
        String folderSep = file.getPath();
        // Ensures the folder path ends with the platform separator before file names are appended.
        if (!folderSep.endsWith(java.io.File.separator))
            folderSep = folderSep + java.io.File.separator;
        
        // copy the search engine images
        com.evdevel.awebrank.SearchEngineRegistry registry = com.evdevel.awebrank.SearchEngineRegistry.getInstance();        
        java.util.Collection col = registry.getSearchEngineNames();
        
        // Resolves each registered engine's image resource through ISearchEngine2 and copies it
        // unless a file of that name already exists in the folder.
        for ( java.util.Iterator i = col.iterator(); i.hasNext(); )
        {
            String name = ( String ) i.next();
            name = ((ISearchEngine2) registry.getSearchEngine( name )).GetImageName(name);
            String path = folderSep + name.substring(name.lastIndexOf("/"));
            if(new java.io.File(path).exists())
                continue;
                
            copyJarResource(name,path,true);
        }
        
        // The icons are copied after the engine images; existing files are kept in both steps.
        copyIcons(file,true);        
                                
        javax.swing.JOptionPane.showMessageDialog(com.evdevel.awebrank.ui.UserInterface.getMainFrame(), com.evdevel.util.Messages.getMessage(resourceBundle, "images.saved", file.getPath()));

        // Stores the chosen folder under "LastSavePath" after the confirmation dialog has been
        // shown.
        Application.GetStorage().setString("LastSavePath", file.getPath() );                                
    }
    
        
    // registers an image to be embedded in the document and returns its content id
    public static String registerImageCid(String path)
    {
        StringBuffer cid = new StringBuffer();
        cid.append("cid:AWRGENID" + Integer.toString(imageRefs.size()));

        imageRefs.add(path);
        
        return cid.toString();
    }
    
            
    /**Determines if the data matches the conditions or, when there are no conditions, the current filter*/
    public static boolean matchesFilterAndConditions(Filter filter, OverviewRankData data, Project project,  ArrayList conditions, StorageFilter storageFilter )
    {
        if( conditions != null )
            return matchesConditions( project, data, conditions, storageFilter );
        
        if( filter == null )
            return true;
            
        switch( filter.GetID() )
        {              
            case 0:
                return true;
            default:
                return filter.MatchesRankData(data);
        }                
    }
    
    /** Filters rank data list by the given conditions */
    public static AbstractList filterByConditions( Project project, ArrayList conditions, AbstractList data, ReportProgress progress )
    {
        if( conditions == null || data == null  )
            return null;
        if( conditions.size() == 0 ) 
            return data;
        
        AbstractList result = null;
        
        if( data instanceof Vector )
               result = new Vector();
        else 
               result =   new ArrayList();  
            
        for( java.util.Iterator it = data.iterator(); it.hasNext(); )
        {
            RankData rankData = ( RankData ) it.next();
            // The progress object is handed on as the progress filter for the storage lookups made
            // per condition.
            if( !matchesConditions(  project, rankData, conditions, progress) )
                continue;
            result.add( rankData );
        }
                
        return result;
    }

    /**
     * Returns true at the first condition that passes; conditions that fail are skipped, not
     * fatal. A condition passes when the row's matched URLs include a domain page the condition
     * covers, the condition covers the row's search engine and attached query, and either its
     * condition id is 0 or its filter accepts the row.
     */
    private static boolean matchesConditions( Project project, OverviewRankData rankData,  ArrayList conditions, ProgressFilter progressFilter )
    {
        if( rankData == null || conditions == null )
            return false;
        
        for( java.util.Iterator it = conditions.iterator(); it.hasNext(); )
        {
            TriggerConditionsResultSet.Condition condition = ( TriggerConditionsResultSet.Condition ) it.next();                            
            int keywordId = rankData.GetURLID();
            // The matched URL set is looked up again for every condition; a condition whose row
            // has no matched URLs cannot pass and is skipped.
            MatchedURLResultSet set = project.GetStorage().getMatchedURLs(keywordId,progressFilter);
            if(set == null || set.GetRowCount() == 0)
                continue;

            boolean matched = false;                
            for( int i = 0; i < set.GetRowCount(); i++ )
            {                                                
                // Column 0 of each matched row holds the id used to find the domain page; ids with
                // no page are ignored.
                int[] row = ( int[ ] ) set.GetRows().get( i );
                Integer ID =  IntegerUtils.toInteger( row[ 0 ] );
                DomainPage page = project.GetStorage().getDomainPages(progressFilter).GetPageForId(ID);
                if( page == null )
                    continue;
                    
                if( condition.HasURLs( page ) )
                {
                    matched = true;
                    break;
                }
            }
            
            // All three checks must hold; the URL match computed above is combined with the engine
            // and keyword checks here.
            if( !condition.HasSE( rankData.GetSEId() ) || !condition.HasKeys( rankData.GetAttachedQuery() ) || !matched )
                continue;
            
            /*condition can be only for current se, keywords and urls*/
            if( condition.GetConditionID() != 0 )
            {
                Filter filter = condition.GetCondition(); 
                if(  filter == null )
                    continue;
                    
                if( filter.MatchesRankData( rankData ) )
                    return true;
                
                // A condition with a filter that rejects the row does not end the search; later
                // conditions are still tried.
                continue;
            }
            return true;
        }                
        return false;
    }

    /**
     * A null filter returns the given list itself. Filter id 17 filters by colour, with
     * includeGone passed through; every other id keeps only the rows the filter accepts.
     */
    public static AbstractList filterRankings(Filter filter, AbstractList rankData, Project project, boolean includeGone)
    {
        AbstractList result = null;
        
        if (filter == null)
            result = rankData;
        else
            switch(filter.GetID())
            {
                case 17:
                   result = filterRankDataByColor( rankData, project, includeGone );
                break;
                    
                default:
                    result = filterList(filter,rankData);
            }
        
        return result;
    }
    /**
     * A null list yields a new empty list and a null filter yields the input unchanged; otherwise
     * the result has the same list kind as the input and keeps the accepted rows in order.
     */
    private static AbstractList filterList( Filter filter, AbstractList rankData)
    {
        AbstractList filtered = null;        
        
        if( rankData instanceof Vector )
            filtered =  new Vector();
        else 
            filtered =  new ArrayList();

		if( rankData == null )
			return filtered;
            
        if (filter == null)
            return rankData;
            
         for( java.util.Iterator it = rankData.iterator(); it.hasNext(); )
        {
            RankData rd = ( RankData ) it.next();
            if(filter.MatchesRankData(rd ))
                filtered.add( rd );
        }        
        
        return filtered;
    }

    /**
     * Report types 1, 4, 5, 6, 7, 14, 15 and 16 count as ranked reports; any other type, including
     * the default 0, does not.
     */
    public static boolean isRankedReport(ReportSettings settings)
    {
        switch(settings.getReportType())
        {
            case 1:
            case 4:
            case 5:
            case 6:
            case 7:
            case 14:
            case 15:
            case 16:
                return true;
            default:
                return false;   
        }
    }

    /**
     * Reuses the cell at column n when present and creates it otherwise; the encoding is set on
     * the returned cell in both cases.
     */
    public static HSSFCell getOrCreateCell(HSSFRow row, short n)
    {
        HSSFCell hssfcell = row.getCell(n);
        if (hssfcell == null)
            hssfcell = row.createCell(n);
        hssfcell.setEncoding((short) 1);
        return hssfcell;
    }
    

    // page size in points (72 per inch), rotated when the orientation is not portrait
    public static Rectangle getPageRectangle(int mode)
    {
        PreferenceStorage storage = Application.GetStorage();
        // The width, height and orientation for a print mode are stored under per-mode keys, so
        // mode must be a valid index into those key arrays.
        float width = storage.getFloat(PrintPreferences.widthKeys[mode], PrintPreferences.defaultWidth);
        float height       = storage.getFloat(PrintPreferences.heightKeys[mode],PrintPreferences.defaultHeight);
        boolean portrait      = storage.getBoolean(PrintPreferences.orientationKeys[mode] ,PrintPreferences.orientationDefaults [ mode ]);
        // Inches become points at 72 per inch: 8.5 by 11 inches gives 612 by 792.
        Rectangle rectangle = new Rectangle(72F * width, 72F * height);
        return portrait ? rectangle : rectangle.rotate();
    }

    /**
     * Characters per line is characters per inch times the printable width across the line: the
     * page width in portrait and the height in landscape. With the default 10 characters per inch
     * and 8.5 inches in portrait this gives 85.
     */
    public static int getCharactersPerInch(int mode)
    {
        PreferenceStorage storage = Application.GetStorage();
        int charactersPerInch = storage.getInt("CharactersPerInch",10);
        float inchSize = 0.0F;
        inchSize = storage.getBoolean(PrintPreferences.orientationKeys[mode],PrintPreferences.orientationDefaults [mode]) ? storage.getFloat(PrintPreferences.widthKeys[mode],PrintPreferences.defaultWidth) : storage.getFloat(PrintPreferences.heightKeys[mode],PrintPreferences.defaultHeight);
        return (int) (charactersPerInch * inchSize);
    }

    /**
     * Lines per page uses the other dimension: the height in portrait and the width in landscape.
     * The default 6 lines per inch on an 11-inch portrait height gives 66. The product is
     * truncated by the int cast.
     */
    public static int getLinesPerInch(int mode)
    {
        PreferenceStorage storage = Application.GetStorage();
        int linesPerInch = storage.getInt("LinesPerInch",6);
        float inchSize = 0;
        inchSize = !storage.getBoolean(PrintPreferences.orientationKeys[mode],PrintPreferences.orientationDefaults [mode]) ? storage.getFloat(PrintPreferences.widthKeys[mode],PrintPreferences.defaultWidth) : storage.getFloat(PrintPreferences.heightKeys[mode],PrintPreferences.defaultHeight);
        return (int) (linesPerInch * inchSize);
    }

    public static String getCsvSeparator()
    {
        // Defaults to a comma when no separator is stored.
        return Application.GetStorage().getString("CSVSeparator",",");
    }

    // comparator for the URLs view of a report
    public static com.evdevel.awebrank.ui.reports.WebSiteComparator createReportView(AWRProjectInformation info, ReportSettings settings)
    {
        if (info == null)
            return null;
        
        if (settings.getUrlsViewType() == 2)
            return new WebSiteComparator(info);
        else
            return new WebSiteComparator(info, settings);
    }

    /**
     * Same choice as createReportView, but the comparator is built from a stored settings set; no
     * null check is made here.
     */
    public static com.evdevel.awebrank.ui.reports.WebSiteComparator createReportViewFromSet(HashtableResultSet settingsSet, ReportSettings settings)
    {
        if (settings.getUrlsViewType() == 2)
            return new WebSiteComparator(settingsSet);
        else
            return new WebSiteComparator(settingsSet, settings);
    }

    // keywords comparator, read from the project preferences for view types 2 and 3
    public static QueryComparator getKeywordsReportSettings(AWRProjectInformation info, ReportSettings settings)
    {
        int criteria = 0;
        boolean reverse = false;
        int viewType = settings.getKeywordsViewType();
        if (info != null && (viewType == 2 || viewType == 3))
        {
            String loadValue = ProjectStorage.readPreference("keywords.crit", info.GetPreferences());
            if (loadValue != null)
                criteria = Integer.parseInt(loadValue);
            loadValue = ProjectStorage.readPreference("keywords.order", info.GetPreferences());
            if (loadValue != null)
                reverse = Integer.parseInt(loadValue) == 1;
        }
        else  
        {
            // For example, view type 0 gives criterion 1 reversed and view type 1 gives criterion
            // 1 in normal order.
            reverse = viewType == 0;
            criteria = 1;
        }
        QueryComparator comparator = new QueryComparator();
        comparator.setReversed(reverse);
        comparator.setCriteria(criteria);
        return comparator;
    }

    /**
     * Same rules as getKeywordsReportSettings, but the values come from the report's own settings
     * set, so no project is needed. A missing "keywords.order" here defaults to reversed (true),
     * unlike the preference-based version, whose default is not reversed.
     */
    public static QueryComparator loadKeywordsSettings(ReportSettings settings)
    {
        HashtableResultSet settingsSet = settings.getSettingsSet();
        int criteria = 0;
        boolean reverse = false;
        int viewType = settings.getKeywordsViewType();
        if (viewType == 2 || viewType == 3)
        {
            criteria = ProjectStorage2.readIntSetting("keywords.crit", 0, settingsSet);
            reverse = ProjectStorage2.readBooleanSetting("keywords.order", true, settingsSet);
        }
        else
        {
            reverse = viewType == 0;
            criteria = 1;
        }
        QueryComparator comparator = new QueryComparator();
        comparator.setReversed(reverse);
        comparator.setCriteria(criteria);
        return comparator;
    }

    public static String getStatusText(int status)
    {
        return getStatusLabel(status, true);
    }

    // URLs comparator, read from the project preferences for view type 2
    public static com.evdevel.awebrank.ui.DomainComparator getUrlsReportSettings(AWRProjectInformation info, ReportSettings settings)
    {
        int criteria = 0;
        boolean reverse = false;
        int viewType = settings.getUrlsViewType();
        if (viewType == 2)
        {
            String loadValue = ProjectStorage.readPreference("urls.crit", info.GetPreferences());
            if (loadValue != null)
                criteria = Integer.parseInt(loadValue);
            loadValue = ProjectStorage.readPreference("urls.order", info.GetPreferences());
            if (loadValue != null)
                reverse = Integer.parseInt(loadValue) == 1;
        }
        else  
        {
            reverse = viewType == 0;
            criteria = 1;
        }
        com.evdevel.awebrank.ui.DomainComparator comparator = new com.evdevel.awebrank.ui.DomainComparator();
        comparator.setReversed(reverse);
        comparator.setCriteria(criteria);
        return comparator;
    }

    /**
     * Settings-set counterpart of getUrlsReportSettings; a missing "urls.order" defaults to
     * reversed.
     */
    public static com.evdevel.awebrank.ui.DomainComparator loadUrlsSettings(HashtableResultSet settingsSet, ReportSettings settings)
    {
        int criteria = 0;
        boolean reverse = false;
        int viewType = settings.getUrlsViewType();
        if (viewType == 2)
        {
            criteria = ProjectStorage2.readIntSetting("urls.crit", 0, settingsSet);
            reverse = ProjectStorage2.readBooleanSetting("urls.order", true, settingsSet);
        }
        else  
        {
            reverse = viewType == 0;
            criteria = 1;
        }
        com.evdevel.awebrank.ui.DomainComparator comparator = new com.evdevel.awebrank.ui.DomainComparator();
        comparator.setReversed(reverse);
        comparator.setCriteria(criteria);
        return comparator;
    }

    /**
     * Writes the header of a plain-text report with fixed-width columns sized from charsPerInch.
     * Nothing is written when the settings have no company details.
     */
    public static void writeCompanyHeader(PrintWriter writer, ReportSettings settings, int charsPerInch)
    {
        CompanyDetails details = settings.getCompanyDetails();
        if (details == null)
            return;

        if (hasText(details.getCompanyName()))
            writer.println(formatFixedWidthFloat(charsPerInch, details.getCompanyName(), 50F, 0));

        // Address and client name share one line (print then println), so both columns are written
        // as soon as either has text; the web addresses below follow the same pairing.
        if (hasText(details.getCompanyAddress()) || hasText(details.getClientName()))
        {
            writer.print(formatFixedWidthFloat(charsPerInch, details.getCompanyAddress(), 50F, 0));
            writer.println(formatFixedWidthFloat(charsPerInch, details.getClientName(), 50F, 1));
        }

        if (hasText(details.getCompanyWeb()) || hasText(details.getClientWeb()))
        {
            writer.print(formatFixedWidthFloat(charsPerInch, details.getCompanyWeb(), 50F, 0));
            writer.println(formatFixedWidthFloat(charsPerInch, details.getClientWeb(), 50F, 1));
        }
    }

    /**
     * Returns only the XML declaration and the opening report element; the caller must write the
     * body and the closing tag.
     */
    public static String buildXmlHeader(ReportSettings settings)
    {
        StringBuffer header = new StringBuffer();
        String enc = getReportEncoding(settings.getReportFormat());
        header.append("<?xml version=\"1.0\" encoding=\"" + enc + "\"?>\n");
                        
        // With DTDs enabled the template is referenced from a DOCTYPE; otherwise it is used as the
        // schema location of the report element.
        if(com.evdevel.AbstractApplication.UseDTDInXML())
        {
            header.append("<!DOCTYPE report PUBLIC \"" + com.evdevel.util.UrlUtils.escapeXml (settings.getDocTypeName()) + "\" \"" + loadReportTemplate(settings) + "\">\n");        
            header.append("<report>");
        }
        else
        {
            header.append("<report xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"");
            header.append( loadReportTemplate(settings) );
            header.append("\">");
        }
        return header.toString();
    }

    /**
     * Text-report footer: the footer line first, then the client web address, but only when the
     * details mark it visible and it has text.
     */
    public static void writeFooterLines(PrintWriter writer, ReportSettings settings, int charsPerInch)
    {
        CompanyDetails details = settings.getCompanyDetails();
        if (details == null)
            return;
                
        String reportFooter = details.getFooter();
        if (hasText (reportFooter))
        {
            String line = formatFixedWidthFloat(charsPerInch, reportFooter, 100.0F, 2);
            writer.println(line);
        }

        if (details.isClientWebVisible() && hasText(details.getClientWeb()))
        {
            String webLine = formatFixedWidthFloat(charsPerInch, details.getClientWeb(), 
                                100.0F, 2);
            writer.println(webLine);
        }
    }

    /**
     * Writes the company and client details as XML elements, escaping text with escapeXml and web
     * addresses with escapeUrl, and adds a logo element. A logo file is chosen only for report
     * format 2; otherwise a logo URL is used when one is set.
     */
    public static void writeCompanyDetails(PrintWriter writer, ReportSettings reportSettings,boolean addToMimeMultipart)
    {
        CompanyDetails details = reportSettings.getCompanyDetails();
        if (details == null)
            return;

        if (hasText(details.getCompanyName()))
            writer.println("\t\t<company_name>" + com.evdevel.util.UrlUtils.escapeXml (details.getCompanyName()) + "</company_name>");
        if (hasText(details.getCompanyAddress()))
            writer.println("\t\t<company_address>" + com.evdevel.util.UrlUtils.escapeXml (details.getCompanyAddress()) + "</company_address>");
        if (hasText(details.getCompanyWeb()))
            writer.println("\t\t<company_web>" + com.evdevel.util.UrlUtils.escapeUrl (details.getCompanyWeb()) + "</company_web>");

        String logopath = null;
        boolean isLogoFile = false;
        if (details.hasLogoFile() && reportSettings.getReportFormat() == 2)
        {
             logopath = details.getLogoFile();
            isLogoFile = true;
                
        }
        else if (details.hasLogoUrl())
        {
                logopath = details.getLogoUrl();
        }

        if (hasText(logopath))
        {
            String finalPath = null;

            // This branch is taken when the path came from the logo URL setting. A local file
            // found at that path is copied into the output folder, which is created first if
            // needed, and the element is written only if the copy succeeded.
            if (!isLogoFile)
            {
                File fileObj = null;
                String path = logopath;
                fileObj = new File(path);

                if (fileObj.exists())
                {
                    String outputFolder = reportSettings.getOutputFolder();
                    java.io.File dir   = new java.io.File(outputFolder);
                    if (!dir.exists())
                    {
                        // mkdir creates a single folder level.
                        dir.mkdir();
                    }
                    boolean fileCopied = copyFile(path, outputFolder + path.substring(path.lastIndexOf(java.io.File.separator)));
                    outputFolder = reportSettings.getOutputFolder();
                    if (fileCopied)
                    {
                        // Builds a path relative to the output folder's parent: output folder
                        // "/out/report" and logo "/home/a/logo.png" give "report/logo.png".
                        String folder = outputFolder.substring(outputFolder.lastIndexOf(java.io.File.separator) + 1, outputFolder.length());
                        finalPath = folder + "/" + path.substring(path.lastIndexOf(java.io.File.separator) + 1);
                        if (!addToMimeMultipart) 
                        {                        
                            writer.println("\t\t<logopath>" + finalPath + "</logopath>");
                        }
                        else
                        {
                            // As in registerImageCid, the id uses the list size before the append,
                            // so it matches the index where finalPath is stored.
                            writer.println("\t\t<logopath>cid:AWRGENID" + imageRefs.size() + "</logopath>");
                            imageRefs.addElement(finalPath);
                        }
                    }
                }
            }
            else
            {
                // This branch is taken for a logo file; the path is written as given when
                // isExistingFile confirms it.
                if( isExistingFile( logopath))
                    finalPath = logopath;
                writer.println("\t\t<logopath>" + finalPath + "</logopath>");
            }
        }

        // Client elements come after the logo, so the element order is company, logo, client.
        if (hasText(details.getClientName()))
            writer.println("\t\t<client_name>" + com.evdevel.util.UrlUtils.escapeXml (details.getClientName()) + "</client_name>");
        if (hasText(details.getClientWeb()))
            writer.println("\t\t<client_web>" + com.evdevel.util.UrlUtils.escapeUrl (details.getClientWeb()) + "</client_web>");
    }


    /**
     * Writes the escaped footer as a single reportfooter element, skipping it when there are no
     * company details or the footer is empty.
     */
    public static void writeReportFooter(PrintWriter writer, ReportSettings reportSettings)
    {
        CompanyDetails details = reportSettings.getCompanyDetails();
        if (details == null)
            return;

        String footer = details.getFooter();
        if (hasText(footer))
            writer.println("\t<reportfooter>" + com.evdevel.util.UrlUtils.escapeXml (footer) + "</reportfooter>");
    }
    
    /**
     * Writes the legend labels from the message bundle, each escaped for XML. The first six
     * entries are always present; mode 5 adds the moved-down-number label and mode 2 adds the
     * not-updated label.
     */
    public static void writeLegend( PrintWriter writer, ReportSettings settings)
    {  
       writer.println("\t\t<legendtext>");

       writer.println("\t\t\t<added>" + com.evdevel.util.UrlUtils.escapeXml (com.evdevel.util.Messages.getMessage(resourceBundle, "kw.analysis.added")) + "</added>");
       writer.println("\t\t\t<notranked>" + com.evdevel.util.UrlUtils.escapeXml (com.evdevel.util.Messages.getMessage(resourceBundle, "data.not.found")) + "</notranked>");
       writer.println("\t\t\t<dropped>" + com.evdevel.util.UrlUtils.escapeXml (com.evdevel.util.Messages.getMessage(resourceBundle, "current.filter.dropped")) + "</dropped>");

       writer.println("\t\t\t<movedup>" + com.evdevel.util.UrlUtils.escapeXml (com.evdevel.util.Messages.getMessage(resourceBundle, "current.filter.up")) + "</movedup>");
       writer.println("\t\t\t<moveddown>"+ com.evdevel.util.UrlUtils.escapeXml (com.evdevel.util.Messages.getMessage(resourceBundle, "current.filter.down"))+ "</moveddown>");
       writer.println("\t\t\t<notchanged>" + com.evdevel.util.UrlUtils.escapeXml (com.evdevel.util.Messages.getMessage(resourceBundle, "not.changed")) + "</notchanged>");            

       int reportMode = settings.getMode();
       if (reportMode == 5)
            writer.println("\t\t\t<moveddownnumber>" + com.evdevel.util.UrlUtils.escapeXml (com.evdevel.util.Messages.getMessage(resourceBundle, "legend.message")) + "</moveddownnumber>");

       if (reportMode == 2)
            writer.println("\t\t\t<notupdated>" + com.evdevel.util.UrlUtils.escapeXml (com.evdevel.util.Messages.getMessage(resourceBundle, "not.updated")) + "</notupdated>\n");

       writer.println("\t\t</legendtext>");        
    }
    
    /**
     * Standard page modes take their size from their own preference slot. A custom page size
     * always uses the last slot of the width key array. The margins are stored in inches and
     * converted to points by multiplying by 72.
     */
    public static Document createDocument(ReportSettings settings)
    {
        Rectangle pageSize =null;

        if( !settings.isCustomPageSize() )
            pageSize = getPageRectangle( settings.getMode() );
        else
            pageSize = getPageRectangle( PrintPreferences.widthKeys.length-1 );

        float scale = settings.isLandscape() ? 125.0F : 72.0F;
        
        return new Document(pageSize, (float) PrintPreferences.getLeftMargin() * 72F, (float) PrintPreferences.getRightMargin() * 72F, (float) PrintPreferences.getTopMargin() * 72F, (float) PrintPreferences.getBottomMargin() * scale);
    }
    

}
