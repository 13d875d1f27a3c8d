package com.evdevel.awebrank.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.AlexaRank;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.GoogleRank;
import com.evdevel.awebrank.db.MozRank;
import com.evdevel.awebrank.db.PageRank;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.AWRProjectInformation;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.ISearchEngine2;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.DomainPageComparator;
import com.evdevel.awebrank.ui.QuerySortSettings;
import com.evdevel.awebrank.ui.UrlSortSettings;
import com.evdevel.awebrank.ui.reports.inputpanels.InputPanelSettings;
import com.evdevel.awebrank.ui.reports.overview.rows.DomainRow;
import com.evdevel.awebrank.ui.reports.overview.rows.QueryRow;
import com.evdevel.awebrank.ui.reports.overview.rows.RowSource;
import com.evdevel.awebrank.ui.reports.overview.rows.ValueRow;
import com.evdevel.project.ProjectBase;
import com.evdevel.reports.IReportWriter;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfTemplate;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

// Static helpers for reports: rank and position change formatting, overview rows,
// sorting settings and cached change images.
public class ReportUtils extends ReportHtmlHelper
{
    private static Image addedImage;
    private static Image droppedImage;
    private static Image notFoundImage;
    private static Image notUpdatedImage;
    private static Image movedUpImage;
    private static Image movedDownImage;
    private static Image noChangeImage;

    /**
     * Returns "-" for a negative current value and an empty string for a kind other than 18 to 21.
     * Otherwise it returns the current value, followed by the signed change in parentheses when
     * there is one, e.g. kind 18 with 10 and 7 gives "10 (+3)".
     */
    public static String formatRankChange( float fRankValue, float fPrevValue, int iKind ) {
        StringBuffer text = new StringBuffer();
        text.append( "-" );

        if ( !( fRankValue < 0 ) ) {
            text = new StringBuffer();
            StringBuffer change = new StringBuffer();
            // 18: integer value, higher is better
            if ( iKind == 18 ) {
                int iCurrent = (int) fRankValue;
                text.append( Integer.toString( iCurrent ) );

                if ( fPrevValue >= 0 ) {
                    int iPrevious = (int) fPrevValue;
                    int value = iCurrent - iPrevious;
                    if ( value < 0 ) {
                        change.append( "-" );
                        change.append( Math.abs( value ) );
                    }
                    else if ( value > 0 ) {
                        change.append( "+" );
                        change.append( Math.abs( value ) );
                    }
                }
            }
            // 19: integer value, lower is better
            else if ( iKind == 19 ) {
                int iCurrent = (int) fRankValue;
                text.append( Integer.toString( iCurrent ) );

                // Kind 19 treats a previous value of zero as having no history, and flips the sign
                // so that a drop in number reads as a gain: current 3 and previous 7 gives "3
                // (+4)".
                if ( fPrevValue > 0 ) {
                    int iPrevious = (int) fPrevValue;
                    int value = iCurrent - iPrevious;
                    if ( value < 0 ) {
                        change.append( "+" );
                        change.append( Math.abs( value ) );
                    }
                    else if ( value > 0 ) {
                        change.append( "-" );
                        change.append( Math.abs( value ) );
                    }
                }
            }
            // 20 and 21: decimal rank values
            else if ( iKind == 20 ||
                iKind == 21 )
            {
                // The current value is printed without its sign. A previous value of zero still
                // counts as history here, unlike kind 19.
                text.append( twoDecimalFormat.format( Math.abs ( fRankValue ) ) );

                if ( fPrevValue >= 0 ) {
                    float value = fRankValue - fPrevValue;
                    if ( value < 0.0f ) {
                        change.append( "-" );
                        change.append( twoDecimalFormat.format( Math.abs( value ) ) );
                    }
                    else if ( value > 0.0f ) {
                        change.append( "+" );
                        change.append( twoDecimalFormat.format( Math.abs( value ) ) );
                    }
                }
            }

            // The change is only ever empty or a signed number, so the parentheses are added
            // exactly when the value moved.
            if ( !change.toString().equals("-") &&
                 !change.toString().equals("?") &&
                 !change.toString().equals("") )
            {
                text.append( " (" + change + ")" );
            }
        }

        return text.toString();
    }

    /**
    * Format the place movement:
    * fromPlace == 0 - display nothing
    * otherwise - display the signed delta toPlace - fromPlace, or a minus sign when unchanged
    */
    public static String formatPositionMove( int fromPlace, int toPlace ) {
        // A start place of zero means there is no earlier place, so nothing is shown. Otherwise,
        // from 5 to 3 gives "-2" and from 3 to 5 gives "+2".
        if ( fromPlace == 0 )
        {
            return ( "" );
        }
        else
        {
            StringBuffer text = new StringBuffer();

            int change = toPlace - fromPlace;
            if ( change < 0 )
            {
                text.append( "-" );
                text.append( Math.abs( change ) );
            }
            else if ( change > 0 )
            {
                text.append( "+" );
                text.append( Math.abs( change ) );
            }

            else
            {
                // An unchanged place shows a lone minus sign, not "0".
                text.append ( "-" );
            }

            return text.toString();
        }
    }

    public static String getTransformsDir() {
        String workDir = Application.getWorkingDirectory();

        StringBuffer path;
        // With no working directory the result is the relative path "transforms" plus a separator.
        // The separator is added only when missing, so a working directory ending in one is not
        // doubled.
        if ( workDir == null ) {
            path = new StringBuffer();
        }
        else {
            path = new StringBuffer(workDir);
            if ( !path.toString().endsWith( File.separator ) ) {
                path.append( File.separator );
            }
        }
        path.append( "transforms" );
        path.append( File.separator );

        return path.toString();
    }

    public static String getHtmlFileName( ReportSettings settings ) {
        String ret = "data.html";
        // Any failure, including a null output path, keeps the "data.html" fallback.
        try {
            ret = new File( settings.getOutputFilePath() ).getName().replaceAll(".xml", ".html");
        } catch (Exception e) {
        }

        return ret;
    }

    public static String saveChartAsPng( JFreeChart chart, String reportName, String filename, String fullPath ) throws IOException{
        // The name is built from the MD5 of the file name, so saving under the same report and
        // file name overwrites the earlier chart.
        String name = reportName + "-" + AbstractApplication.getStringMD5(filename) + ".png";
        String path = fullPath;
        new File(path).mkdirs();
        ChartUtilities.saveChartAsPNG(new File(path + File.separator + name),
                chart, ReportPreferencesPanel.getChartHtmlWidth(), ReportPreferencesPanel.getChartHtmlHeight());

        //return only relative path
        path = path.substring( path.lastIndexOf( File.separator )+1, path.length() ) + "/" + name;
        return path;
    }

    public static String getItemDisplayText( RowSource rowSource, boolean rawMode ) {
        return getItemDisplayText( rowSource, false, rawMode );
    }

    /**
     * Kind 0 is a search engine id, kind 1 a query and kind 2 a page. Any other kind, or a null
     * query or page, gives null.
     */
    public static String getItemDisplayText( RowSource rowSource, boolean stripProtocol, boolean rawMode ) {
        if ( rowSource == null )
            return null;

        Object item = rowSource.getSource();

        switch ( rowSource.getKind() ) {
            case 0: { // search engine id
                return SearchEngineRegistry.getInstance().getDisplayNameById( (Integer)item );
            }
            case 1: { // query
                Query query = (Query)item;
                if ( query != null ) {
                    // rawMode picks the UI form of the query over the printable form.
                    return rawMode ? Application.GetQueryUIDisplay( query ) : Application.GetQueryPrintableDisplay( query );
                }
                break;
            }
            case 2: { // page
                DomainPage page = (DomainPage)item;
                if ( page != null )
                    return stripProtocol ? page.toURLWithoutProtocol() : page.toURL();
                break;
            }
        }

        return null;
    }

    public static ArrayList buildOverviewItems( Project project, ReportSettings settings ) {
        ArrayList data = new ArrayList();
        // The input type selects both the source list and the row class below. They must stay in
        // step, because each item is cast to the type its source produced. An unknown type gives
        // an empty list.
        int inputType = settings.getOverviewInputType();

        switch ( inputType ) {
            case 0: {
                data.addAll( getSortedIds( settings ) );
                break;
            }
            case 1: {
                data.addAll( getSortedQueries( settings ) );
                break;
            }

            case 2: {
                data.addAll( groupPagesByDomain( settings ) );
                break;
            }
        }

        ArrayList rowSources = new ArrayList();
        for ( Object item : data ) {
            RowSource rowSource = null;
            switch ( inputType ) {
                case 0: {
                    rowSource = new ValueRow( project, (Integer)item );
                    break;
                }
                case 1: {
                    Query query = (Query)item;
                    rowSource = new QueryRow( project, query.GetID(), query );
                    break;
                }
                case 2: {
                    DomainPage page = (DomainPage)item;
                    rowSource = new DomainRow( project, page.GetId(), page );
                    break;
                }
            }
            if ( rowSource != null )
                rowSources.add( rowSource );
        }

        return rowSources;
    }

    public static Color getItemColor( RowSource rowSource ) {
        if ( rowSource == null )
            return Color.BLACK;

        Object item = rowSource.getSource();

        // Only queries and pages carry a colour. Search engine ids and unknown kinds fall back to
        // black.
        switch ( rowSource.getKind() ) {
            case 1: {
                Query query = (Query)item;
                return query == null ? Color.BLACK : query.GetColor();
            }
            case 2: {
                DomainPage page = (DomainPage)item;
                return page == null ? Color.BLACK : page.GetColor();
            }
        }

        return Color.BLACK;
    }

    public static UrlSortSettings getUrlSettings( AWRProjectInformation projectInfo ) {
        HashtableResultSet urlSettings = projectInfo.GetPreferences();
        return createUrlSettings( urlSettings );
    }

    public static UrlSortSettings createUrlSettings( HashtableResultSet urlSettings ) {
        int sortKey = 0;
        boolean ascending = true;

        UrlSortSettings settings = new UrlSortSettings();
        // Missing preference keys default to sort key 0, ascending.
        sortKey = ProjectBase.getIntValue( "urls.crit",
            0, urlSettings );
        ascending = ProjectBase.getBooleanValue( "urls.order", true, urlSettings );
        settings.setSortKey( sortKey );
        settings.setAscending( ascending );

        return settings;
    }

    public static QuerySortSettings createReportSettings( ReportSettings reportSettings, HashtableResultSet uiSettings ) {
        int sort = reportSettings.getQuerySort();
        // Query sort 2 defers to the keyword sort stored in the UI settings. Any other value sorts
        // on column 1, ascending only for 0.
        if ( sort == 2 ) {
            return createKeywordSettings( uiSettings );
        }

        boolean ascending = sort == 0;

        QuerySortSettings settings = new QuerySortSettings();
        settings.setSortColumn( 1 );
        settings.setAscending( ascending );

        return settings;
    }

    public static QuerySortSettings createKeywordSettings( HashtableResultSet uiSettings ) {
        int sortKey = 0;
        boolean ascending = true;

        sortKey = ProjectBase.getIntValue( "keywords.crit", 0, uiSettings );
        ascending = ProjectBase.getBooleanValue( "keywords.order", true, uiSettings );

        QuerySortSettings settings = new QuerySortSettings();
        settings.setSortColumn( sortKey );
        settings.setAscending( ascending );

        return settings;
    }


    /**
     * Holds rank rows with a position index, plus an optional total that stays null when the
     * two-argument constructor is used.
     */
    public static class RankSlice {

        public RankSlice( RankData[] data, int index ) {
            rankData = data;
            this.index = index;
        }

        public RankSlice( RankData[] data, Integer total, int index ) {
            rankData = data;
            this.index = index;
            this.total = total;
        }

        public RankData[] rankData;
        public int index;
        public Integer total;
    }

    public static InputPanelSettings createInputPanel( int seId, boolean ascending ) {
        InputPanelSettings panel = new InputPanelSettings();
        panel.getSearchEngineInfo( seId );
        panel.setAscending( ascending );

        return panel;
    }

    /**
     * The filtered queries are copied before sorting, so the settings' own collection keeps its
     * order.
     */
    public static AbstractList getSortedQueries( ReportSettings settings ) {
        ArrayList srcQueries = new ArrayList();
        Iterator it = settings.getFilteredQueries().iterator();
        while ( it.hasNext() ) {
            Query query = (Query)it.next();
            srcQueries.add( query );
        }
        Collections.sort( srcQueries, createReportSettings( settings, settings.getCategoryIds() ) );

        return srcQueries;
    }

    public static AbstractList getSortedIds( ReportSettings reportSettings ) {
        ArrayList srcSearchEngines = new ArrayList();
        Iterator it = reportSettings.getSelectedSes().iterator();
        while ( it.hasNext() ) {
            Integer searchEngineId = (Integer)it.next();
            srcSearchEngines.add( searchEngineId );
        }
        Collections.sort( srcSearchEngines, reportSettings.getColumnComparator() );

        return srcSearchEngines;
    }

    /**
     * Orders pages by domain first, using the URL sort settings, then by page within each domain.
     */
    public static AbstractList groupPagesByDomain( ReportSettings reportSettings ) {
        UrlSortSettings urlsSettings =
            createUrlsSettingsFromResults( reportSettings.getCategoryIds(), reportSettings );

        AbstractList inputRows = reportSettings.getSelectedPages();
        // Zero or one page is returned as given, without sorting.
        if ( inputRows.size() == 0 || inputRows.size() == 1 )
            return inputRows;

        HashMap pagesPerDomain = new HashMap();
        ArrayList domains = new ArrayList();

        for (int i=0; i<inputRows.size(); i++) {
            DomainPage row = (DomainPage)inputRows.get( i );
            // A single null entry abandons grouping and returns the whole input in its original
            // order.
            if ( row == null ) {
                return inputRows;
            }

            DomainValue domain = row.GetDomain();
            // Pages whose domain is null are left out of the grouped result.
            if ( domain != null ) {
                // Grouping uses the domain key from GetDomain(), so two DomainValue objects with
                // the same key share one bucket. Only the first of them is kept for sorting the
                // domains.
                ArrayList pages = (ArrayList)pagesPerDomain.get( domain.GetDomain() );
                if ( pages == null ) {
                    pages = new ArrayList();
                    pages.add( row );
                    pagesPerDomain.put( domain.GetDomain(), pages );
                    domains.add( domain );
                } else {
                    pages.add( row );
                }
            }
        }

        Collections.sort( domains, urlsSettings );

        ArrayList rows = new ArrayList();
        DomainPageComparator comparator =
            new DomainPageComparator();

        for ( Iterator it=domains.iterator(); it.hasNext(); ) {
            DomainValue domain = (DomainValue)it.next();
            ArrayList pages = (ArrayList)pagesPerDomain.get( domain.GetDomain() );
            Collections.sort( pages, comparator );
            for ( Iterator itPages=pages.iterator(); itPages.hasNext(); ) {
                DomainPage page = (DomainPage)itPages.next();
                rows.add( page );
            }
        }

        return rows;
    }

    public static String getSearchEngineImageName( int id ) {
        SearchEngineRegistry registry = SearchEngineRegistry.getInstance();
        return ((ISearchEngine2)registry.getEngineById( id )).GetImageName(
            registry.getSubEngineName( id ));
    }

    public static String copyFile2( String sheetName, String destDir ){
        String targetName = sheetName;
        // The sheet name is a resource path that always uses "/". The copy is written under the
        // part after the last slash, and that base name is returned.
        String base = sheetName.substring( sheetName.lastIndexOf( "/" ) + 1);
        extractFile( sheetName, destDir + File.separator + base, true );

        targetName = base;
        return targetName;
    }

    /**
     * Negative values mean no view. The codes are: both missing 3, only old missing 6, only new
     * missing 7, new smaller 4, new larger 5, equal 8.
     */
    public static int getChangeCode( int oldView, int newView ) {
        if (oldView<0) {
            if (newView<0) {
                return 3;
            }

            return 6;
        }

        if (newView<0) {
            return 7;
        }

        int diff = newView - oldView;
        if (diff<0) {
            return 4;
        } else if (diff>0) {
            return 5;
        }

        return 8;
    }

    public static Color getQueryColor( ReportSettings rs, Query query ) {
        if ( !rs.isColor() || query == null )
            return Color.BLACK;

        return query.GetColor();
    }

    public static Color getPageColor( ReportSettings rs, DomainPage page ) {
        // Colour mode 0 forces black for pages. Queries use the separate isColor flag.
        if ( rs.getColorMode() == 0 || page == null )
            return Color.BLACK;

        return page.GetColor();
    }

    public static String formatPositionDelta( int a, int b ) {
        return formatPositionChange( a, b, true );
    }

    /**
     * The result is always unsigned. With checkDrop set, a positive old value and a negative new
     * value return the old value plus one: 5 then -1 gives "6". Any other negative input, or no
     * change, gives an empty string.
     */
    public static String formatPositionChange( int a, int b, boolean checkDrop ) {
        if ( checkDrop && a > 0 && b < 0 )
            return ( Integer.toString( a + 1 ) );
        else if ( a >= 0 && b >= 0 ) {
            int change = b - a;
            if ( change < 0 )
                return Integer.toString( Math.abs( change ) );

            else if ( change > 0 )
                return Integer.toString( Math.abs( change ) );

            else
                return "";

        }
        else
            return "";
    }

    public static String formatRankDeltaDefault( float a, float b ) {
        return formatRankDelta( a, b, true );
    }

    /**
     * Same rules as formatPositionChange with two-decimal output. A drop from 2.5 gives the format
     * of 3.5.
     */
    public static String formatRankDelta( float a, float b, boolean checkDrop ) {
        if ( checkDrop && a > 0 && b < 0 )
            return ( twoDecimalFormat.format( a + 1 ) );
        else if ( a < 0 || b < 0 )
            return ( "" );
        else {
            float change = b - a;
            if ( change < 0 )
                return twoDecimalFormat.format( Math.abs( change ) );

            else if ( change > 0 )
                return twoDecimalFormat.format( Math.abs( change ) );

            else
                return "";

        }
    }

    // error log and info
    public static void logNoDataReport( Project project, ReportSettings reportSettings ) {
        // The description lists the report title, description, filter, and the query, page and
        // domain names, one name per line.
        String info = LocalizedStrings.format3(
            ReportHtmlHelper.resourceBundle,
            "report.nodata",
            reportSettings.getReportTitle(),
            reportSettings.getDescription(),
            reportSettings.getFilterName(),
            reportSettings.getQueryNames( LINE_SEPARATOR ),
            reportSettings.getPageNames( LINE_SEPARATOR ),
            reportSettings.getDomainNames( LINE_SEPARATOR ) );

        UserLogger logger = UserLogger.forProject( project.getProjectName() );
        // With no logger for the project the warning is silently skipped.
        if ( logger != null ) {
            logger.logEvent( 1, 5, LocalizedStrings.format5(
                ReportHtmlHelper.resourceBundle, "event.report.warn", reportSettings.getReportName(),
                info ) );
        }
    }

    public static void addNoDataMessage( IReportWriter writer ) {
        writer.AddNoDataMessage();
    }

    public static PdfPCell createRankCell( int refI, boolean alternateColor, Color textColor,
            boolean isBold, int valueFormat, PageRank referenceM )
            throws Exception {
        String topValue = "";
        String bottomValue = "";

        Image image = null;
        // Only a value above zero counts as a rank. Zero, a negative value or a missing model
        // shows "-" with no change text and no trend image.
        if ( referenceM != null ) {
            if ( referenceM instanceof GoogleRank ) {
                GoogleRank refI2 = (GoogleRank)referenceM;

                int crr = refI2.GetPageRank();
                int prev = refI2.GetPrevPageRank();
                if ( crr > 0 ) {
                    topValue = Integer.toString( crr );
                    // checkDrop is off, so a lost previous rank gives no text, and the change is
                    // printed without a sign. The trend image carries the direction.
                    bottomValue = formatPositionChange( crr, prev, false );
                    image = createRankTrendImage( referenceM );
                }
                else {
                    topValue = "-";
                }
            }
            else if ( referenceM instanceof AlexaRank ) {
                AlexaRank refI2 = (AlexaRank)referenceM;

                int crr = refI2.GetPageRank();
                int prev = refI2.GetPrevPageRank();
                if ( crr > 0 ) {
                    topValue = Integer.toString( crr );
                    bottomValue = formatPositionChange( crr, prev, false );
                    image = createRankTrendImage( referenceM );
                }
                else {
                    topValue = "-";
                }
            }
            else if(referenceM instanceof MozRank)
            {
                MozRank refI2 = (MozRank)referenceM;

                float crr = refI2.GetPageRank();
                float prev = refI2.GetPrevPageRank();
                if ( crr > 0 ) {
                    topValue = twoDecimalFormat.format( crr );
                    bottomValue = formatRankDelta( crr, prev, false );
                    image = createRankTrendImage( referenceM );
                }
                else {
                    topValue = "-";
                }
            }
        }
        else {
            topValue = "-";
        }

        PdfContentByte cb = null;
        PdfTemplate template = null;

        PdfPTable rankCellTable = null;
        float widths[] = null;
        // Google and Moz ranks always get two columns split 40/60, even with no image. Other ranks
        // get a 70/30 split only when an image exists, and a single column otherwise.
        if((referenceM instanceof GoogleRank) || (referenceM instanceof MozRank))
        {
            rankCellTable = new PdfPTable( 2 );
            widths = new float[] { 40, 60 };
        } else
        if ( image != null ) {
            rankCellTable = new PdfPTable( 2 );
            widths = new float[] { 70, 30 };
        }
        else {
            rankCellTable = new PdfPTable( 1 );
            widths = new float[] { 70 };
        }

        rankCellTable.setWidths( widths );
        rankCellTable.setWidthPercentage( 100 );

        // Add text that represents the current Page Rank
        int style = Font.NORMAL;
        if ( isBold ) {
            // Bold requests are drawn bold italic.
            style = Font.BOLDITALIC;
        }
        int fontSize = ReportPreferencesPanel.getPdfFontSize();
        Font font = getCachedFont( fontSize, style, textColor );

        Chunk becomeGAText = new Chunk( topValue, font );
        PdfPCell rankCell = new PdfPCell( new Phrase( becomeGAText ) );
        rankCell.setVerticalAlignment( com.itextpdf.text.Element.ALIGN_MIDDLE );
        // Format 1 shows only the centred value. Every other format right-aligns the value and
        // adds the change cell after it.
        if ( valueFormat == 1 ) {
            rankCell.setHorizontalAlignment( com.itextpdf.text.Element.ALIGN_CENTER );
        }
        else {
            rankCell.setHorizontalAlignment( com.itextpdf.text.Element.ALIGN_RIGHT );
        }
        rankCell.setBorder( Rectangle.NO_BORDER );
        float leadingMargin = getAdjustedMargin( fontSize );
        rankCell.setLeading( leadingMargin, 0f );
        rankCell.setNoWrap( true );
        rankCellTable.addCell( rankCell );

        // Add text with change in the Page Rank
        if ( valueFormat != 1 ) {
            Phrase phraseWrap = new Phrase();

            if ( image != null ) {
                // The negative offset lowers the icon by 3 points so that it lines up with the
                // text beside it.
                Chunk icon = new Chunk( image, 0.0f, -3.0f );
                phraseWrap.add( icon );
            }
            Chunk diff = new Chunk( bottomValue, font );
            phraseWrap.add( diff );

            PdfPCell diffCell = new PdfPCell( phraseWrap );
            diffCell.setVerticalAlignment( com.itextpdf.text.Element.ALIGN_TOP );
            diffCell.setHorizontalAlignment( com.itextpdf.text.Element.ALIGN_LEFT );
            diffCell.setBorder( Rectangle.NO_BORDER );

            diffCell.setLeading( leadingMargin, 0f );
            diffCell.setNoWrap( true );
            rankCellTable.addCell( diffCell );
        }

        PdfPCell mainCell = new PdfPCell( rankCellTable );
        mainCell.setBorder( Rectangle.NO_BORDER );
        mainCell.setVerticalAlignment( com.itextpdf.text.Element.ALIGN_MIDDLE );
        mainCell.setHorizontalAlignment( com.itextpdf.text.Element.ALIGN_RIGHT );
        mainCell.setNoWrap( false );

        // The alternate background needs both the caller's flag and the preference to be switched
        // on.
        if ( (alternateColor) && ReportPreferencesPanel.isUseReportAlternateColor()) {
            mainCell.setBackgroundColor( new BaseColor( ReportPreferencesPanel.getReportAlternateColor()) );
        }
        return mainCell;
    }

    public static Image createChangeImage( int oldView, int newView ) throws Exception {
        return createRankChangeImage( oldView, newView, true );
    }

    /**
     * Images are loaded on first use and kept in static fields for the rest of the run. Codes 2
     * and 8, and any other unlisted code, return null.
     */
    public static Image getChangeImage( int change ) throws Exception {
        Image image = null;
        switch ( change ) {
            case 0:
                if ( notUpdatedImage == null ) {
                    notUpdatedImage = loadImage( "com/evdevel/ui/images/notupdated.png" );
                }
                image = notUpdatedImage;
                break;

            case 1:
                if ( notFoundImage == null ) {
                    notFoundImage = loadImage( "com/evdevel/ui/images/notfound.png" );
                }
                image = notFoundImage;
                break;

            case 3:
                if ( noChangeImage == null ) {
                    noChangeImage = loadImage( "com/evdevel/ui/images/notchanged.png" );
                }
                image = noChangeImage;
                break;

            case 4:
                if ( addedImage == null ) {
                    addedImage = loadImage( "com/evdevel/ui/images/added.png" );
                }
                image = addedImage;
                break;

            case 5:
                if ( droppedImage == null ) {
                    droppedImage = loadImage( "com/evdevel/ui/images/dropped.png" );
                }
                image = droppedImage;
                break;

            case 6:
                if ( movedUpImage == null ) {
                    movedUpImage = loadImage( "com/evdevel/ui/images/moved-up.png" );
                }
                image = movedUpImage;
                break;

            case 7:
                if ( movedDownImage == null ) {
                    movedDownImage = loadImage( "com/evdevel/ui/images/moved-down.png" );
                }
                image = movedDownImage;
                break;
        }

        return image;
    }

    // Returns 6 when the rank improved, 7 when it got worse, -1 otherwise
    public static int getRankChangeCode( PageRank rankModel ) {
        int ret = -1;
        if ( rankModel != null ) {
            if ( rankModel instanceof GoogleRank ) {
                GoogleRank refI2 = (GoogleRank)rankModel;

                int crr = refI2.GetPageRank();
                if ( crr < 0 ) return ret;
                int prev = refI2.GetPrevPageRank();
                // Both branches return -1, so no history never produces a direction.
                if ( prev < 0 ) {
                    if ( crr >= 0 ) return ret; else return ret;
                }
                else {
                    if ( crr == prev ) return ret;
                    if ( crr < prev ) { ret = 7; return ret; }
                    ret = 6; return ret;
                }
            }

            if ( rankModel instanceof AlexaRank ) {
                AlexaRank refI2 = (AlexaRank)rankModel;

                int crr = refI2.GetPageRank();
                if ( crr < 0 ) return ret;
                int prev = refI2.GetPrevPageRank();
                if ( prev < 0 ) {
                    if ( crr >= 0 ) return ret; else return ret;
                }
                else {
                    if ( crr == prev ) return ret;
                    if ( crr > prev ) {
                        ret = 7; return ret;
                    }
                    ret = 6; return ret;
                }
            }
            if ( rankModel instanceof MozRank ) {
                MozRank refI2 = (MozRank)rankModel;

                float crr = refI2.GetPageRank();
                if ( crr < 0 ) return ret;
                float prev = refI2.GetPrevPageRank();
                if ( prev < 0 ) {
                    if ( crr >= 0 ) return ret; else return ret;
                }
                else {
                    if ( crr == prev ) return ret;
                    if ( crr < prev ) { ret = 7; return ret; }
                    ret = 6; return ret;
                }
            }
        }

        return ret;
    }
}
