package com.evdevel.awebrank.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.AwebrankApplication;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.db.TriggerConditionsResultSet;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.prefs.PageSetupPrefs;
import com.evdevel.awebrank.reports.excel.VisibilityExcelReport;
import com.evdevel.awebrank.project.AWRProjectInformation;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.searchengine.ISearchEngine2;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.settings2.CompanyInfo;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.project.ProjectBase;
import com.evdevel.reports.ReportSection;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.ui.DatabaseDelegate;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.TextEscaper;
import com.evdevel.util.ReportHtmlHelper;
import com.itextpdf.text.Document;
import com.itextpdf.text.Rectangle;

import java.awt.Color;
import java.io.File;
import java.io.PrintWriter;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;

public class ReportUtils extends ReportHtmlHelper{

    private static final String exportTopSitesDataKey = "exporttopsitesdata"; 

    
    public static class RankSlice {
        public int index;
        public RankData[] rankData;
        public Integer total;

        public RankSlice(RankData[] rankData, int index)
        {
            this.rankData = rankData;
            this.index = index;
        }
    
        public RankSlice(RankData[] rankData, Integer total, int index)
        {
            this.rankData = rankData;
            this.index = index;
            this.total = total;
        }
    }   

    public static void downloadFileIfAbsent(String fileName, String targetPath, boolean keepImageOnExit)
    {
        File imagePath = new File(targetPath);
        
        // An existing file is left untouched and is never scheduled for deletion.
        if (imagePath.exists())
            return;
            
        // Deletion on exit is registered before extraction, so a temporary copy is removed when
        // the JVM exits normally.
        if (!keepImageOnExit)
            imagePath.deleteOnExit();
            
        extractFile(fileName, targetPath, false);
    }
    
    public static void saveImagesToDirectory(String currentDirectory)
    {
        JFileChooser chooser = null;

        if (currentDirectory != null) {
            chooser = new JFileChooser(currentDirectory);
        } else {
            chooser = new JFileChooser();
        }

        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        if (chooser.showOpenDialog(UserInterface.getMainFrame()) == JFileChooser.APPROVE_OPTION) {
            File selectedFile = chooser.getSelectedFile();

            if (selectedFile != null && selectedFile.isDirectory()) {
                
                
                String directory = selectedFile.getPath();
                // A trailing separator is ensured so that file names can be appended directly.
                if (!directory.endsWith(File.separator)) {
                    directory += File.separator;
                }
                SearchEngineRegistry seList = SearchEngineRegistry.getInstance();
                Collection<String> engines = (Collection<String>) seList.getSubEngineNames();

                for (String subSE : engines) {

                    ISearchEngine2 engine = (ISearchEngine2) seList.getEngineBySubName(subSE);
                    String fileName = engine.GetImageName(subSE);
                    
                    // The substring keeps the leading "/" of the image name.
                    String copyFile = directory + fileName.substring(fileName.lastIndexOf("/"));
                    
                    // Images already present in the target directory are not overwritten.
                    if (new File(copyFile).exists())
                        continue;
                    
                    extractFile(fileName, copyFile, true);
                }

                
                copyImages(selectedFile, true);
                
                JOptionPane.showMessageDialog(UserInterface.getMainFrame(), com.evdevel.util.LocalizedStrings.format(resourceBundle,"images.saved", selectedFile.getPath())); 
                
                AwebrankApplication app = Application.GetStorage();
                // The chosen folder is remembered for the next save.
                app.setString("LastSavePath", selectedFile.getPath());
            }
        }

    }
 
    public static String addEmbeddedImageRef(String absoluteImagePath)
    {        
        StringBuffer ref = new StringBuffer();
        // The id is the list size taken before the add, so "cid:AWRGENIDn" always names the n-th
        // entry of embeddedImagePaths. Adding first would shift every reference by one.
        ref.append("cid:AWRGENID" + Integer.toString(embeddedImagePaths.size()));
        embeddedImagePaths.add(absoluteImagePath);
        
        return ref.toString();
    }

    
    public static boolean matchesFilter(Filter curFilter, OverviewRankData rankData, Project project, ArrayList comps, DatabaseDelegate dbDelegate)
    {
        // A non-null condition list overrides the filter completely, even when the list is empty.
        // An empty list then matches nothing.
        if (comps != null) {
            // a condition list takes precedence over the filter
            return matchesConditions(project, rankData, comps, dbDelegate);
        }
        
        if (curFilter == null) {
            return true;
        }

        // Filter id 0 accepts every row without consulting the filter.
        switch (curFilter.GetID()) {
            case 0:
                return true;
            default:
                return curFilter.MatchesRankData(rankData);
        }
    }

    public static AbstractList filterRankList(Project project, ArrayList comps, AbstractList rankList, ReportSection db)
    {
        // Null conditions or a null list return null rather than an empty list. An empty condition
        // list returns the very same list instance, not a copy.
        if (comps == null || rankList == null) {
            return null;
        }
        
        if (comps.size() == 0) {
            return rankList;
        }
        
        AbstractList filteredList = null;
        // The result keeps the input's list kind, so a Vector input yields a Vector.
        if (rankList instanceof Vector) {
            filteredList = new Vector();
        } else {
            filteredList = new ArrayList();
        }
        
        for (Iterator it = rankList.iterator(); it.hasNext(); ) {
            RankData rankData = (RankData) it.next();
            if (matchesConditions(project, rankData, comps, db)) {
                filteredList.add(rankData);
            }
        }
        
        return filteredList;
    }
    
    private static boolean matchesConditions (Project project, OverviewRankData rankData, ArrayList comps, DatabaseAccess dbDelegate)
    {
        if (rankData == null || comps == null)
            return false;
                        
        // The conditions are ORed: the first condition that fully matches returns true. A
        // condition must match the engine, the keyword and at least one coupled URL before its own
        // filter is checked.
        Iterator it = comps.iterator();
        while (it.hasNext()) {
            
            TriggerConditionsResultSet.Condition c = (TriggerConditionsResultSet.Condition) it.next();
            
            int urlId = rankData.GetURLID();
            
            IntHashSet coupledURLIds = project.GetStorage().getMatchedURLIdSet(urlId, dbDelegate);
            // A URL with no coupled ids can satisfy no condition, so each condition is skipped for
            // it.
            if (coupledURLIds == null || coupledURLIds.size() == 0)
                continue;
            
            boolean foundMatchingURL = false;
            int[] arUrlIds = coupledURLIds.getKeys();
            for (int i = 0; i < arUrlIds.length; i++) {
                int id = arUrlIds[i];
                // Ids without a domain page are ignored rather than failing the match.
                DomainPage domainPage = project.GetStorage().getDomainPages(dbDelegate).GetPageForId(id);
                if (domainPage == null) {
                    continue;
                }
                
                if (c.HasURLs(domainPage)) {
                    foundMatchingURL = true;
                    break;
                }
            }
            
            if (!c.HasSE(rankData.GetSEId())
                || !c.HasKeys(rankData.GetAttachedQuery())
                || !foundMatchingURL)
            {                
                continue;
            }

            // Condition id 0 means the match on engine, keyword and URL is enough.
            if (c.GetConditionID() == 0)
                return true;
            
            Filter f = c.GetCondition();
            if (f == null) {
                continue;
            }
            
            if (f.MatchesRankData(rankData)) {
                return true;
            }
            
        }
        
        return false;       
    }
    
    public static AbstractList filterList(Filter filter, AbstractList input, Project project, boolean includeHeaders)
    {        
        return filterListWithFlags(filter, input, project, includeHeaders, true);
    }

    public static AbstractList filterListWithFlags(Filter filter, AbstractList input, Project project, boolean includeHeaders, boolean includeAllDates)
    {
        if (filter == null) {
            return input;
        }

        switch (filter.GetID()) {
            // Filter id 17 is routed to the condition-based filtering. That path is the only one
            // that uses project, includeHeaders and includeAllDates.
            case 17:
                return filterByConditionFilter(input, project, includeHeaders, includeAllDates);
            default:
                return filterByFilter(filter, input);
        }
    }

    private static AbstractList filterByFilter(Filter filter, AbstractList input)
    {
        AbstractList filteredList = null;
        // The kind of list is chosen before the null check. A null input is not a Vector, so it
        // yields an empty ArrayList.
        if (input instanceof Vector) {
            filteredList = new Vector();
        } else {
            filteredList = new ArrayList();
        }
        
        if (input == null) {
            return filteredList;
        }

        if (filter == null) {
            return input;
        }

        for (Iterator it = input.iterator(); it.hasNext(); ) {
            RankData rankData = (RankData) it.next();
            
            if (filter.MatchesRankData(rankData)) {
                filteredList.add(rankData);
            }
        }

        return filteredList;
    }

    public static boolean isListReportType(ReportSettings settings)
    {
        // Only these report type codes are list reports; every other code returns false.
        switch (settings.getReportType()) {
            case 1:                
            case 4:
            case 5:
            case 6:
            case 7:
            case 14:            
            case 15:
            case 16:
                return true;
        }

        return false;
    }

    public static HSSFCell getOrCreateCell(HSSFRow row, int colIndex)
    {
        return getOrCreateStyledCell(row, colIndex, false);
    }

    public static HSSFCell getOrCreateStyledCell(HSSFRow row, int colIndex, boolean border)
    {

        HSSFCell cell = row.getCell(colIndex);

        if (cell == null) {
            cell = row.createCell(colIndex);
        }

        // Each bordered call creates a new cell style in the workbook instead of reusing one.
        if (border) {
        
            HSSFCellStyle cellStyle = row.getSheet().getWorkbook().createCellStyle();
            short bordersColor = getPaletteIndex(Color.BLACK);
            // The border is always black. Only the on/off state follows the Excel border
            // preference.
            short bordersEnabled = (short) (VisibilityExcelReport.isExcelBorder() ? HSSFCellStyle.BORDER_THIN : HSSFCellStyle.BORDER_NONE);

            cellStyle.setBorderTop       (bordersEnabled);
            cellStyle.setBorderBottom    (bordersEnabled);
            cellStyle.setBorderLeft      (bordersEnabled);
            cellStyle.setBorderRight     (bordersEnabled);
              
            cellStyle.setTopBorderColor    (bordersColor);
            cellStyle.setBottomBorderColor (bordersColor);
            cellStyle.setLeftBorderColor   (bordersColor);
            cellStyle.setRightBorderColor  (bordersColor);
            
            cell.setCellStyle(cellStyle);                
        }

        return cell;
    }
        
    public static Rectangle pageRectangle(int layoutMode)
    {
        AwebrankApplication storage = Application.GetStorage();
        float width  = storage.getFloat (PageSetupPrefs.widthKeys[layoutMode],  PageSetupPrefs.defaultWidth);
        float height = storage.getFloat (PageSetupPrefs.heightKeys[layoutMode], PageSetupPrefs.defaultHeight);
        boolean portrait = storage.getBoolean (PageSetupPrefs.reportPortraitKeys[layoutMode], PageSetupPrefs.defaultPortraitFlags[layoutMode]);
        
        // sizes are stored in inches, 72 points per inch
        Rectangle rect = new Rectangle(width*72, height*72);
        if (!portrait) {
            rect = rect.rotate();
        }

        return rect;
    }

    public static int charactersPerLine(int layoutMode)
    {
        AwebrankApplication storage = Application.GetStorage();
        int cpi = storage.getInt("CharactersPerInch", 10);
        float width  = 0;

        // The line runs along the page's stored width only in portrait. In landscape the stored
        // height becomes the horizontal edge. Example: 8.5 x 11 at 10 cpi gives 85 characters in
        // portrait and 110 in landscape.
        if (storage.getBoolean (PageSetupPrefs.reportPortraitKeys[layoutMode], PageSetupPrefs.defaultPortraitFlags[layoutMode])) {
            width = storage.getFloat (PageSetupPrefs.widthKeys[layoutMode],  PageSetupPrefs.defaultWidth);
        } else {
            width = storage.getFloat (PageSetupPrefs.heightKeys[layoutMode], PageSetupPrefs.defaultHeight);
        }

        return (int) (width * cpi);
    }
    
    public static int linesPerPage(int layoutMode)
    {
        AwebrankApplication storage = Application.GetStorage();
        int lpi = storage.getInt("LinesPerInch", 6);
        float height  = 0;

        // This is the mirror of charactersPerLine. Landscape takes the stored width as the
        // vertical edge. Example: 8.5 x 11 at 6 lpi gives 66 lines in portrait and 51 in
        // landscape.
        if (!storage.getBoolean (PageSetupPrefs.reportPortraitKeys[layoutMode], PageSetupPrefs.defaultPortraitFlags[layoutMode])) {
            height = storage.getFloat (PageSetupPrefs.widthKeys[layoutMode],  PageSetupPrefs.defaultWidth);
        } else {
            height = storage.getFloat (PageSetupPrefs.heightKeys[layoutMode], PageSetupPrefs.defaultHeight);
        }

        return (int) (height * lpi);
    }
    
    public static String csvSeparator()
    {
        return Application.GetStorage().getString("CSVSeparator", ",");
    }

    public static com.evdevel.awebrank.ui.reports.DomainComparator createReportView(AWRProjectInformation info, ReportSettings collector)
    {
        if (info == null)
            return null;
            
        // Sort type 2 builds the comparator from project data alone. Other types also pass the
        // report settings.
        if (collector.getUrlSort() == 2)
            return new com.evdevel.awebrank.ui.reports.DomainComparator(info);
        else  
            return new com.evdevel.awebrank.ui.reports.DomainComparator(info, collector);
    }
    
    public static com.evdevel.awebrank.ui.reports.DomainComparator createReportViewFromResults(HashtableResultSet rs, ReportSettings collector)
    {
        if (collector.getUrlSort() == 2)          
            return new com.evdevel.awebrank.ui.reports.DomainComparator(rs);
        else  
            return new com.evdevel.awebrank.ui.reports.DomainComparator(rs, collector);
    }
 
    public static com.evdevel.awebrank.ui.QueryComparator createKeywordsSettings(AWRProjectInformation info, ReportSettings collector)
    {    
        boolean ascending = false;
        int sortKey = 0;
    
        int kwSortType = collector.getQuerySort();
        // sort types 2 and 3 take the sorting saved in the project preferences
        if (info == null || (kwSortType != 2 && kwSortType != 3)) {
            ascending =  kwSortType == 0;
            sortKey = 1;
        } else {
    
            String sortCriteria = ProjectStorage.getSettingValue("keywords.crit", info.GetPreferences());
            if (sortCriteria != null) {
                // This throws NumberFormatException if the stored value is not an integer.
                sortKey = Integer.parseInt(sortCriteria);
            }
    
            String sortOrder = ProjectStorage.getSettingValue("keywords.order", info.GetPreferences());
            if (sortOrder != null) {
                // A stored order of 1 means ascending; any other number means descending.
                ascending = (Integer.parseInt(sortOrder) == 1);
            }
        }
    
        com.evdevel.awebrank.ui.QueryComparator queryComparator = new com.evdevel.awebrank.ui.QueryComparator();
        queryComparator.setAscending(ascending);
        queryComparator.setSortColumn(sortKey);
        
        return queryComparator;
    }
    
    public static com.evdevel.awebrank.ui.QueryComparator createKeywordsSettingsFromResults(ReportSettings collector)
    {    
        boolean ascending = false;
        int sortKey = 0;
            
        HashtableResultSet rs = collector.getSettingsSet();
    
        int kwSortType = collector.getQuerySort();
        int sortCriteria = 0;
        
        if (kwSortType == 2 || kwSortType == 3) {
            sortCriteria = ProjectBase.getIntValue("keywords.crit", 0, rs);
            // Unlike the preference-based variant, a missing order here defaults to ascending and
            // a missing column defaults to 0.
            ascending = ProjectBase.getBooleanValue("keywords.order", true, rs);
            sortKey = sortCriteria;
        } else {
            ascending =  kwSortType == 0;
            sortKey = 1;
        }
        
        com.evdevel.awebrank.ui.QueryComparator queryComparator = new com.evdevel.awebrank.ui.QueryComparator();
        queryComparator.setAscending(ascending);
        queryComparator.setSortColumn(sortKey);
        
        return queryComparator;
    }
  
    public static String formatIndex(int value) {
        return formatIndexValue(value, true);
    }

    public static String formatFloat(float value) {    
        return formatFloatValue(value, true);
    }
    
    public static com.evdevel.awebrank.ui.DomainValueComparator createUrlsSettings(AWRProjectInformation info, ReportSettings collector)
    {
        boolean ascending = false;
        int sortKey = 0;
    
        int urlsSortType = collector.getUrlSort();
        // sort type 2 takes the sorting saved in the project preferences
        if (urlsSortType == 2) {
        
            String sortCriteria = ProjectStorage.getSettingValue("urls.crit", info.GetPreferences());
            if (sortCriteria != null) {
                sortKey = Integer.parseInt(sortCriteria);
            }
    
            String sortOrder = ProjectStorage.getSettingValue("urls.order", info.GetPreferences());
            if (sortOrder != null) {
                ascending = (Integer.parseInt(sortOrder) == 1);
            }
            
        } else {
            // Type 0 is ascending and any other non-2 type is descending, both on sort key 1.
            ascending =  urlsSortType == 0;
            sortKey = 1;
        }
    
        com.evdevel.awebrank.ui.DomainValueComparator domainComparator = new com.evdevel.awebrank.ui.DomainValueComparator();
        domainComparator.setAscending(ascending);
        domainComparator.setSortKey(sortKey);     
        
        return domainComparator;
    }
        
    public static com.evdevel.awebrank.ui.DomainValueComparator createUrlsSettingsFromResults(HashtableResultSet rs, ReportSettings collector)
    {
        boolean ascending = false;
        int sortKey = 0;
        
        int sortCriteria = 0;
        
        int urlsSortType = collector.getUrlSort();
        if (urlsSortType == 2) {
            sortCriteria = ProjectBase.getIntValue("urls.crit", 0, rs);
            // A missing order defaults to ascending and a missing column defaults to 0, as in the
            // keyword variant.
            ascending = ProjectBase.getBooleanValue("urls.order", true, rs);
            sortKey = sortCriteria;            
        } else {
            ascending =  urlsSortType == 0;
            sortKey = 1;
        }

        com.evdevel.awebrank.ui.DomainValueComparator domainComparator = new com.evdevel.awebrank.ui.DomainValueComparator();
        domainComparator.setAscending(ascending);
        domainComparator.setSortKey(sortKey);     
        
        return domainComparator;
    }

    public static void writeCompanyHeader(PrintWriter writer, ReportSettings collector, int layoutMode)
    {
        CompanyInfo ci = collector.getCompanyInfo();

        if (ci == null) {
            return;
        }

        if (isNotEmpty(ci.getCompanyName())) {
            writer.println ( formatPaddedValue(layoutMode, ci.getCompanyName(), 50f, 0) );
        }
        
        
        // Address and client name share one line as column 0 and column 1. The line is printed
        // when either value is present, so the other column may be blank.
        if (isNotEmpty(ci.getCompanyAddress()) || isNotEmpty(ci.getClientName())) {
            writer.print   ( formatPaddedValue(layoutMode, ci.getCompanyAddress(), 50f, 0) );
            writer.println ( formatPaddedValue(layoutMode, ci.getClientName(), 50f, 1) );
        }

        if (isNotEmpty(ci.getCompanyWebAddress()) || isNotEmpty(ci.getClientWebAddress())) {
            writer.print   ( formatPaddedValue(layoutMode, ci.getCompanyWebAddress(), 50f, 0) );
            writer.println ( formatPaddedValue(layoutMode, ci.getClientWebAddress(), 50f, 1) );
        }
    }
    
    
    public static String buildReportXmlHeader(ReportSettings collector)
    {    
        StringBuffer sb = new StringBuffer();
        
        String charset = ReportUtils.getReportCharset(collector.getExtension());
        sb.append("<?xml version=\"1.0\" encoding=\"");
        sb.append(charset);
        sb.append("\"?>\n");
        
        // With DTDs enabled, the schema location becomes the DOCTYPE system id. Otherwise it is
        // given through xsi:noNamespaceSchemaLocation on the root element.
        if (AbstractApplication.UseDTDInXML()) {
            sb.append("<!DOCTYPE report PUBLIC \"" + TextEscaper.escapeXml(collector.getDocumentType())+ "\" \"" + loadSchema(collector) + "\">\n");
            
            sb.append("<report>");
        } else {
            sb.append("<report xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
            sb.append("xsi:noNamespaceSchemaLocation=\"");        
            sb.append(loadSchema(collector));
            sb.append("\">");       
        }
        
        return sb.toString();
    }
    
    public static String buildDataXmlPrologue(ReportSettings collector)
    {    
        StringBuffer sb = new StringBuffer();
        
        String charset = ReportUtils.getReportCharset(collector.getExtension());
        sb.append("<?xml version=\"1.0\" encoding=\"");
        sb.append(charset);
        sb.append("\"?>\n");
        
        if (AbstractApplication.UseDTDInXML()) {
            // The DOCTYPE names "report" even though the root element here is "data".
            sb.append("<!DOCTYPE report PUBLIC \"" + TextEscaper.escapeXml(collector.getDocumentType()) + "\" \"" + loadSchema(collector) + "\">\n");
            sb.append("<data>");
        } else {
            sb.append("<data xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
            sb.append("xsi:noNamespaceSchemaLocation=\"");        
            sb.append(loadSchema(collector));
            sb.append("\">");       
        }
        
        return sb.toString();
    }

    public static String buildDataXmlHeader(ReportSettings collector)
    {
        StringBuffer buff = new StringBuffer();

        String charset = ReportUtils.getReportCharset(collector.getExtension());
        buff.append("<?xml version=\"1.0\" encoding=\"");
        buff.append(charset);
        buff.append("\"?>\n");

        if (AbstractApplication.UseDTDInXML()) {
            buff.append("<!DOCTYPE report PUBLIC \"" + TextEscaper.escapeXml(collector.getDocumentType()) + "\" \"" + ReportUtils.loadSchema(collector) + "\">\n");
            buff.append("<data>");
        } else {
            buff.append("<data xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
            buff.append("xsi:noNamespaceSchemaLocation=\"");
            buff.append(ReportUtils.loadSchema(collector));
            buff.append("\">");
        }

        return buff.toString();    
    }
    
    public static void writeSignatureLines(PrintWriter writer, ReportSettings collector, int layoutMode)
    {        
        CompanyInfo ci = collector.getCompanyInfo();
        if (ci == null) {
            return;
        }   
    
        String footerText = ci.getFooterText();
        if (isNotEmpty(footerText)) {
            // Footer and client web address are padded to the full width in column 2, unlike the
            // header's 50-wide columns.
            writer.println( formatPaddedValue(layoutMode, footerText, 100f, 2) );
        }        
                
        // The client web address is printed only when the add-web-address flag is set.
        if (ci.getAddCompanyWebAddress()) {
            if (isNotEmpty(ci.getClientWebAddress())) {
                writer.println( formatPaddedValue(layoutMode, ci.getClientWebAddress(), 100f, 2) );
            }
        }        
    }
    
    public static void writeCompanyDetails(PrintWriter writer, ReportSettings collector, boolean writeCIDMngr)
    {        
        CompanyInfo ci = collector.getCompanyInfo();
        if (ci == null) {
            return;
        }    
        
        if (isNotEmpty(ci.getCompanyName())) {
            writer.println( "\t\t<company_name>" + TextEscaper.escapeXml(ci.getCompanyName()) + "</company_name>" );
        }            

        if (isNotEmpty(ci.getCompanyAddress())) {       
            writer.println( "\t\t<company_address>" + TextEscaper.escapeXml(ci.getCompanyAddress()) + "</company_address>");
        }         

        if (isNotEmpty(ci.getCompanyWebAddress())) {
            writer.println( "\t\t<company_web>" + TextEscaper.escapeUrl(ci.getCompanyWebAddress()) + "</company_web>");
        }         

        int logoType = 0;
        
        String value = null;
        // A web logo is used only when the extension code is 2. Otherwise the local logo file is
        // used, and only if it exists on disk.
        if (ci.getSelectCompanyWebLogo() && collector.getExtension() == 2) {
            value = ci.getCompanyWebLogo();
            logoType = 1;
        }
        else if (ci.getSelectCompanyLogo()) {
            value = ci.getCompanyLogo();        
        }
                
        if (isNotEmpty(value)) {
            
            String logo = null;
            
            if (logoType == 0) {
                String imagePath = value;
                File imageFile = new File(imagePath); 
                if (imageFile.exists()) {
                    
                    String absolutePath = collector.getImagesPath();
                                        
                    //make sure to create the images path
                    File imagesPath = new File (absolutePath);                    
                    if (! imagesPath.exists()) {                        
                        imagesPath.mkdir();
                    }

                    // The suffix keeps its leading separator, so the copy target is the images
                    // path followed by "/logo.png". The logo is written only if the copy succeeds.
                    boolean success = copyFile(imagePath, absolutePath + value.substring(value.lastIndexOf(File.separator)));
                 
                    absolutePath = collector.getImagesPath();
                    
                    if (success) {
                        // Example: images path "/out/img" and logo "/home/me/logo.png" give the
                        // relative reference "img/logo.png". The report points into its images
                        // folder by name, not by absolute path.
                        String path = absolutePath.substring(absolutePath.lastIndexOf(File.separator)+1, absolutePath.length());
                        logo = path + "/" + value.substring(value.lastIndexOf(File.separator)+1);
                          
                        if (writeCIDMngr) {                            
                            // This uses the same numbering as addEmbeddedImageRef: print the
                            // reference with the current size, then append the path. The two steps
                            // must stay in this order.
                            writer.println( "\t\t<logopath>cid:AWRGENID"+ embeddedImagePaths.size()+ "</logopath>");                            
                            embeddedImagePaths.addElement(logo);
                        } else
                            writer.println( "\t\t<logopath>" + logo + "</logopath>");
                    }
                }
            } else {
                boolean isURL = isValidUrl(value);
                if (isURL) {
                    logo = value;
                }
                writer.println( "\t\t<logopath>" + logo + "</logopath>");
            }
        }
        
        if (isNotEmpty(ci.getClientName())) {       
            writer.println( "\t\t<client_name>" + TextEscaper.escapeXml(ci.getClientName()) + "</client_name>");
        }         

        if (isNotEmpty(ci.getClientWebAddress())) {       
            writer.println( "\t\t<client_web>" + TextEscaper.escapeUrl(ci.getClientWebAddress()) + "</client_web>");
        }         
    }
    
    public static void writeReportFooter(PrintWriter writer, ReportSettings collector)
    {
        CompanyInfo ci = collector.getCompanyInfo();
        if (ci == null) {
            return;
        }   
    
        String footerText = ci.getFooterText();
        if (isNotEmpty(footerText)) {
            writer.println( "\t<reportfooter>" + TextEscaper.escapeXml(footerText) + "</reportfooter>");
        }        
    }  
    
    public static void writeLegend(PrintWriter writer, ReportSettings collector)
    {
        writer.println( "\t\t<legendtext>");
        writer.println( "\t\t\t<added>" + TextEscaper.escapeXml(com.evdevel.util.LocalizedStrings.getString(resourceBundle,"kw.analysis.added")) + "</added>");
        writer.println( "\t\t\t<notranked>" + TextEscaper.escapeXml(com.evdevel.util.LocalizedStrings.getString(resourceBundle,"data.not.found")) + "</notranked>");
        writer.println( "\t\t\t<dropped>" + TextEscaper.escapeXml(com.evdevel.util.LocalizedStrings.getString(resourceBundle,"current.filter.dropped")) + "</dropped>");
        writer.println( "\t\t\t<movedup>" + TextEscaper.escapeXml(com.evdevel.util.LocalizedStrings.getString(resourceBundle,"current.filter.up")) + "</movedup>");
        writer.println( "\t\t\t<moveddown>" + TextEscaper.escapeXml(com.evdevel.util.LocalizedStrings.getString(resourceBundle,"current.filter.down")) + "</moveddown>");
        writer.println( "\t\t\t<notchanged>" + TextEscaper.escapeXml(com.evdevel.util.LocalizedStrings.getString(resourceBundle,"not.changed")) + "</notchanged>");

        int layoutMode = collector.getLayoutMode();

        // Layout 5 adds a moved-down-number entry and layout 2 adds a not-updated entry. Other
        // layouts get only the six common entries.
        if (layoutMode == 5) {
            writer.println( "\t\t\t<moveddownnumber>" + TextEscaper.escapeXml(com.evdevel.util.LocalizedStrings.getString(resourceBundle,"legend.message")) + "</moveddownnumber>");
        }

        if (layoutMode == 2) {
            writer.println( "\t\t\t<notupdated>" + TextEscaper.escapeXml(com.evdevel.util.LocalizedStrings.getString(resourceBundle,"not.updated")) + "</notupdated>\n");
        }

        writer.println( "\t\t</legendtext>");
    }

    public static Document createDocument(ReportSettings collector)
    {
        Document document = null;
        Rectangle pageSize = null;

        if (!collector.isMultipleDate()) {
            pageSize = ReportUtils.pageRectangle(collector.getLayoutMode());
        } else {
            // Multiple-date reports always use the last layout slot's page setup, whatever layout
            // mode the collector holds.
            pageSize = ReportUtils.pageRectangle(PageSetupPrefs.widthKeys.length-1);
        }

        float leftMargin;
        float rightMargin;
        float topMargin;
        float bottomMargin;
        // The bottom margin is scaled by 125 instead of 72 when a large bottom margin is
        // requested. A 1 inch setting then yields 125 points instead of 72, which leaves extra
        // room at the page foot.
        float bottomInc = collector.isLargeBottomMargin() ? 125f : 72f;
        float fromInchesToPoints = 72.0f;   // 72 points per inch
        leftMargin    = (float) PageSetupPrefs.getPageLeft()   * fromInchesToPoints;
        rightMargin   = (float) PageSetupPrefs.getPageRight()  * fromInchesToPoints;
        topMargin     = (float) PageSetupPrefs.getPageTop()    * fromInchesToPoints;
        bottomMargin  = (float) PageSetupPrefs.getPageBottom() *  bottomInc;        

        document = new Document(pageSize, leftMargin, rightMargin, topMargin, bottomMargin);
        
        
        return document;
    }
           
}
