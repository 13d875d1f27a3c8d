/*
 * Static helpers shared by the report writers, all driven by a ReportSettings object passed in by
 * the caller. After a report is written, the settings can ask for the output to be zipped and for
 * an external command to run in the output folder. The header helpers print column labels to a
 * PrintWriter, placing the string s after each value. The visibility-section writers (PDF, XML,
 * Excel, plain text and delimited) each skip report types 1 and 5 and stop when visibility is
 * hidden; otherwise they build the selected column indexes, write a title and hand the layout to a
 * horizontal or vertical section writer. The filter helpers at the end decide whether a key or a
 * set of overview rows passes the filter.
 */
package com.evdevel.awebrank.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.prefs.ReportColors;
import com.evdevel.awebrank.reports.sections.DelimitedSectionWriter;
import com.evdevel.awebrank.reports.sections.ExcelSectionWriter;
import com.evdevel.awebrank.reports.sections.PdfSectionWriter;
import com.evdevel.awebrank.reports.sections.SectionLayout;
import com.evdevel.awebrank.reports.sections.TextSectionWriter;
import com.evdevel.awebrank.reports.sections.XmlSectionWriter;
import com.evdevel.awebrank.ui.reports.overview.OverviewHeaders;
import com.evdevel.util.ColorUtil;
import com.evdevel.util.ExtendedFilterPane;
import com.evdevel.util.FileUtil;
import com.evdevel.util.FilterPane;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Messages;
import com.evdevel.util.SimpleFilterPane;
import com.evdevel.util.UrlUtils;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.ZipOutputStream;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class ReportUtils extends ColorUtil
{
    /**
     * These labels are looked up once, when the class is initialized, so every later report reuses
     * the same strings.
     */
    public static final String keywordsModifyLabel = Messages.getString( resources, "keywords.modify.lbl" );
    public static final String competitionLabel = Messages.getString( resources, "googleimport.competition" );
    public static final String seLabel = Messages.getString( resources, "cr.se" );
    public static final String urlLabel = Messages.getString( resources, "cr.url" );
    public static final String posLabel = Messages.getString( resources, "cr.pos" );
    private static Hashtable table;

    /**
     * Groups a rank data array with an index and an optional limit; the two-argument constructor
     * leaves limit null, so readers must allow for that.
     */
    public static class RankBundle
    {
        public RankData rankData[];
        public Integer limit;
        public int index;

        public RankBundle( RankData rankData[], int index )
        {
            this.rankData = rankData;
            this.index = index;
        }

        public RankBundle( RankData rankData[], Integer limit, int index )
        {
            this.rankData = rankData;
            this.index = index;
            this.limit = limit;
        }
    }

    /**
     * Runs the command configured for the report, with the output folder as working directory and
     * the current environment. It returns without doing anything when the settings are null, no
     * command is set, the command was already executed, or the command is blank after trimming.
     * Nothing here marks the command as executed.
     */
    public static void executeCommand( ReportSettings rs )
            throws IOException
    {
        if( rs == null )
            return;
        if( !rs.hasCommand() || rs.isCommandExecuted() )
            return;
        String command = rs.getCommand();
        if( command == null )
            return;
        command = command.trim();
        if( command.length() == 0 )
            return;
        // The arguments are joined with one space, so empty arguments only add a trailing space.
        // Runtime.exec splits the whole string on whitespace.
        command += " " + rs.getCommandArgs();
        File f = new File( rs.getOutputFolder() );
        Process p = Runtime.getRuntime().exec( command, null, f );
        final InputStream outInput = p.getInputStream();
        // Stdout is read and thrown away on its own thread, so a child that writes a lot cannot
        // block on a full output pipe while this thread reads stderr.
        Thread outDrain = new Thread()
        {
            public void run()
            {
                byte[] buf = new byte[4096];
                try
                {
                    while( outInput.read( buf ) != -1 )
                    {
                    }
                } catch( IOException ex )
                {
                } finally
                {
                    try
                    {
                        outInput.close();
                    } catch( IOException ex )
                    {
                    }
                }
            }
        };
        // As a daemon, the drain thread cannot keep the JVM alive if the child never closes
        // stdout.
        outDrain.setDaemon( true );
        outDrain.start();
        InputStream errInput = p.getErrorStream();
        // The method does not wait for the process to exit; it returns once stderr reaches end of
        // stream.
        if( errInput == null )
            return;
        BufferedReader in = null;
        try
        {
            in = new BufferedReader( new InputStreamReader( errInput ) );
            StringBuffer errContent = null;
            String line = null;
            // Reads stderr until the process closes it, which also keeps the child from blocking
            // on a full error pipe; stdout is drained and discarded by a separate thread.
            while( ( line = in.readLine() ) != null )
            {
                if( errContent == null )
                    errContent = new StringBuffer();
                errContent.append( line );
                errContent.append( newLine );
            }
            // Stderr output is only logged at INFO level and never thrown, so a failing command
            // does not abort the report; read errors are ignored as well.
            if( ( errContent != null ) && ( errContent.length() > 0 ) )
            {
                AbstractApplication.log( Level.INFO, "Errors when executing " + command + "\r\n" + errContent );
            }
        } catch( Exception ex )
        {
        } finally
        {
            if( in != null )
            {
                try
                {
                    in.close();
                } catch( IOException ex )
                {
                }
            }
        }
    }

    /**
     * Picks one label of a pair from the title type: 0 gives query/url, 1 gives se/url and 2 gives
     * se/query. Title order 0 returns the first label of the pair and any other order returns the
     * second. For example, type 2 with order 0 gives the se title. Other types return null.
     */
    public static String getColumnTitle( ReportSettings reportSettings )
    {
        int sortType = reportSettings.getTitleType();
        boolean forward = ( reportSettings.getTitleOrder() == 0 ) ? true : false;
        ResourceBundle res = Application.GetResourceBundle();
        switch( sortType )
        {
            case 0:
                return forward ? res.getString( "query.title" ) : res.getString( "url.title" );
            case 1:
                return forward ? res.getString( "se.title" ) : res.getString( "url.title" );
            case 2:
                return forward ? res.getString( "se.title" ) : res.getString( "query.title" );
            default:
                return null;
        }
    }

    /**
     * Returns the other label of the same pair that getColumnTitle picks, so the two methods
     * together always name both columns. For example, type 2 with order 0 gives the query title
     * here and the se title there.
     */
    public static String getOppositeColumnTitle( ReportSettings reportSettings )
    {
        int sortType = reportSettings.getTitleType();
        boolean forward = ( reportSettings.getTitleOrder() == 0 ) ? true : false;
        ResourceBundle res = Application.GetResourceBundle();
        switch( sortType )
        {
            case 0:
                return forward ? res.getString( "url.title" ) : res.getString( "query.title" );
            case 1:
                return forward ? res.getString( "url.title" ) : res.getString( "se.title" );
            case 2:
                return forward ? res.getString( "query.title" ) : res.getString( "se.title" );
            default:
                return null;
        }
    }

    /**
     * Zips the configured source path into outputFolder plus zipBaseName plus ".zip", adding a
     * separator only when the folder lacks one. For example, folder "out" with base "rank" on
     * Windows gives "out\rank.zip". Failures are logged at INFO and not rethrown.
     */
    public static void zipReport( ReportSettings reportSettings )
    {
        if( !reportSettings.isZipEnabled() )
            return;
        ZipOutputStream zos = null;
        try
        {
            String zipBaseName = reportSettings.getZipBaseName();
            StringBuffer zipFileName = new StringBuffer( reportSettings.getOutputFolder() );
            if( !reportSettings.getOutputFolder().endsWith( File.separator ) )
                zipFileName.append( File.separator );
            zipFileName.append( zipBaseName );
            zipFileName.append( ".zip" );
            String zipFileSource = reportSettings.getZipSourcePath();
            File zipFileSourceFile = new File( zipFileSource );
            File zipFile = new File( zipFileName.toString() );
            zos = new ZipOutputStream( new FileOutputStream( zipFile ) );
            FileUtil.addToZip( zos, zipFileSourceFile, reportSettings.getOutputFolder() );
            zos.close();
        } catch( Exception e )
        {
            AbstractApplication.log( Level.INFO, e.getMessage(), e );
        } finally
        {
            // This second close only matters when an exception skipped the close in the try block;
            // closing an already closed ZipOutputStream does nothing.
            if( ( zos != null ) )
            {
                try
                {
                    zos.close();
                } catch( IOException e )
                {
                }
            }
        }
    }

    /**
     * Maps label type (0 = first, 1 = second), detail mode and column 0–2 to an overview header.
     * In detailed mode column 0 gets the main header and columns 1 and 2 the detail header; in
     * brief mode columns 0 and 1 get the brief header and column 2 the main header. For example,
     * (1, false, 2) gives SECOND_MAIN_HEADER. Any other type or column returns null.
     */
    public static String getHeaderLabel( int labelType, boolean detailedInfo, int columnIdx )
    {
        switch( labelType )
        {
            case 1:
                // The else below belongs to this if, because the whole switch is the if's body.
                if( detailedInfo )
                    switch( columnIdx )
                    {
                        case 0:
                            return OverviewHeaders.SECOND_MAIN_HEADER;
                        case 1:
                        case 2:
                            return OverviewHeaders.SECOND_DETAIL_HEADER;
                    }
                else
                    switch( columnIdx )
                    {
                        case 0:
                        case 1:
                            return OverviewHeaders.SECOND_BRIEF_HEADER;
                        case 2:
                            return OverviewHeaders.SECOND_MAIN_HEADER;
                    }
                break;
            case 0:
                if( detailedInfo )
                    switch( columnIdx )
                    {
                        case 0:
                            return OverviewHeaders.FIRST_MAIN_HEADER;
                        case 1:
                        case 2:
                            return OverviewHeaders.FIRST_DETAIL_HEADER;
                    }
                else
                    switch( columnIdx )
                    {
                        case 0:
                        case 1:
                            return OverviewHeaders.FIRST_BRIEF_HEADER;
                        case 2:
                            return OverviewHeaders.FIRST_MAIN_HEADER;
                    }
                break;
        }
        return null;
    }

    /**
     * Prints the settings' cell value at (row, col) followed by s, but only when headers are
     * enabled; when any argument is null it prints nothing.
     */
    public static void printCell( PrintWriter out, ReportSettings reportSettings, int row, int col, String s )
    {
        if( ( s == null ) || ( out == null ) || ( reportSettings == null ) )
            return;
        if( reportSettings.isHeaderEnabled() )
        {
            String Cell = "";
            Cell = reportSettings.getCellValue( row, col ).toString();
            out.print( Cell );
            out.print( s );
        }
    }

    /**
     * Always writes a line break before and after, so report types without a case here (such as 2
     * and 5) get an empty header line.
     */
    public static void printReportHeader( PrintWriter out, ReportSettings reportSettings, String s )
    {
        if( ( reportSettings == null ) || ( out == null ) )
            return;
        out.println();
        switch( reportSettings.getReportType() )
        {
            case 0:
                ReportUtils.printColumnNames( out, reportSettings, s );
                break;
            case 1:
                // Type 1 prints fixed labels first (keywords, the competition label when headers
                // are on, se, pos, url) and then the selected columns.
                out.print( keywordsModifyLabel + s );
                ReportUtils.printTitleLine( out, reportSettings, s );
                out.print( seLabel + s );
                out.print( posLabel + s );
                out.print( urlLabel + s );
                boolean[] flags = reportSettings.getColumnFlags();
                int[] order = reportSettings.getColumnOrder();
                // Column order lists flag indexes; each listed column is printed only when its
                // flag is set, so every order value must be a valid index into the flags array.
                for( int i = 0; i < order.length; i++ )
                {
                    int col = order[i];
                    if( flags[col] )
                    {
                        out.print( getColumnLabel( col, reportSettings ) + s );
                    }
                }
                break;
            case 3:
                ReportUtils.printColumnNames( out, reportSettings, s );
                break;
            case 4:
                ReportUtils.printColumnNames( out, reportSettings, s );
                break;
        }
        out.println();
    }

    /**
     * Adds the visibility section to an open PDF document: a bold-italic title paragraph, a spacer
     * paragraph with leading 10, and then the section itself. The writer is reset, a page
     * rectangle is built from the settings, and columns are computed for that rectangle before the
     * horizontal or vertical write, which receives the same rectangle.
     */
    public static void writePdfSection( Collection dataSet, ReportSettings reportSettings, Document pdfDoc )
            throws Exception
    {
        int reportType = reportSettings.getReportType();
        if( ( reportType == 1 ) || ( reportType == 5 ) )
            return;
        if( !reportSettings.isShowVisibility() )
            return;
        int[] dates = ReportUtils.filterIndexes( reportSettings.getColumnIndexes(), reportSettings.getColumnSelection() );
        String text = "";
        // Types 1 and 5 have already returned, so only type 2 gets the visibility title here;
        // other types write an empty title paragraph.
        if( ( reportSettings.getReportType() == 2 ) || ( reportSettings.getReportType() == 5 ) )
        {
            // Write a title
            text = Messages.getString( resources, "report.visibility" );
        }
        Font f = createFont( ReportColors.getFontSize(), Font.BOLDITALIC, Color.BLACK );
        Chunk chunk = new Chunk( text, f );
        Paragraph titleParagraph = new Paragraph( new Phrase( 14, chunk ) );
        titleParagraph.setAlignment( com.lowagie.text.Element.ALIGN_LEFT );
        pdfDoc.add( titleParagraph );
        Paragraph spaceParagraph = new Paragraph( Application.blankLine );
        spaceParagraph.setLeading( 10 );
        pdfDoc.add( spaceParagraph );
        PdfSectionWriter.reset();
        Rectangle r = PdfSectionWriter.createPageRectangle( reportSettings );
        PdfSectionWriter.computeColumns( reportSettings, dataSet, dates, r );
        if( SectionLayout.isHorizontal( reportSettings ) )
            PdfSectionWriter.writeHorizontal( reportSettings, dataSet, pdfDoc, r, dates );
        else
            PdfSectionWriter.writeVertical( reportSettings, dataSet, pdfDoc, r, dates );
    }

    /**
     * Wraps the XML section in an element named visibilityforall for report type 2 and visibility
     * for the rest. The ">" is part of item, so the two prints produce "<visibility>" and
     * "</visibility>" at the given indent.
     */
    public static void writeXmlVisibility( Collection dataSet, ReportSettings reportSettings, PrintWriter xmlOut, String tab )
    {
        int reportType = reportSettings.getReportType();
        if( ( reportType == 1 ) || ( reportType == 5 ) )
            return;
        if( !reportSettings.isShowVisibility() )
            return;
        int[] dates = ReportUtils.filterIndexes( reportSettings.getColumnIndexes(), reportSettings.getColumnSelection() );
        String item = "";
        if( reportType != 2 )
        {
            item = "visibility>";
        } else
        {
            item = "visibilityforall>";
        }
        xmlOut.println( tab + "<" + item );
        XmlSectionWriter.write( reportSettings, xmlOut, dataSet, dates, tab );
        xmlOut.println( tab + "</" + item );
    }

    /**
     * Writes the visibility section into the sheet from rowIndex and returns the next free row;
     * when the section is skipped, rowIndex comes back unchanged. Starting at 10, the layout is a
     * blank row 10, the title row 11 and section rows from 12. A blank row follows the section,
     * and the method returns the row after it. Row numbers are cast to short, so this layout works
     * only up to row 32767.
     */
    public static int writeExcelSection( Collection dataSet, ReportSettings reportSettings, HSSFWorkbook workbook, HSSFSheet sheet, int rowIndex )
    {
        int reportType = reportSettings.getReportType();
        if( ( reportType == 1 ) || ( reportType == 5 ) )
            return rowIndex;
        if( !reportSettings.isShowVisibility() )
            return rowIndex;
        int[] dates = ReportUtils.filterIndexes( reportSettings.getColumnIndexes(), reportSettings.getColumnSelection() );
        HSSFRow row = sheet.createRow( (short) rowIndex++ );
        row.createCell( (short) 0 ).setCellValue( "" );
        HSSFCell cell = row.getCell( (short) 0 );
        HSSFCellStyle style = cell.getCellStyle();
        style.setBorderBottom( HSSFCellStyle.BORDER_NONE );
        String text = "";
        if( ( reportSettings.getReportType() == 2 ) || ( reportSettings.getReportType() == 5 ) )
        {
            // Write a title
            text = Messages.getString( resources, "report.visibility" );
        }
        row = sheet.createRow( (short) rowIndex++ );
        row.createCell( (short) 0 ).setCellValue( text );
        // The title cell gets a new style with its own bold italic font, using the configured font
        // name and height.
        style = workbook.createCellStyle();
        HSSFFont font = workbook.createFont();
        font.setFontHeightInPoints( ReportColors.getFontHeight() );
        font.setFontName( ReportColors.getFontName() );
        font.setColor( (short) 0 );
        font.setBoldweight( HSSFFont.BOLDWEIGHT_BOLD );
        font.setItalic( true );
        style.setFont( font );
        row.getCell( (short) 0 ).setCellStyle( style );
        ExcelSectionWriter.reset();
        // The section writer gets the next free row and returns the first row after its output,
        // which becomes the row for the trailing blank line.
        if( SectionLayout.isHorizontal( reportSettings ) )
            rowIndex = ExcelSectionWriter.writeHorizontal( reportSettings, dataSet, dates, workbook, sheet, rowIndex );
        else
            rowIndex = ExcelSectionWriter.writeVertical( reportSettings, dataSet, dates, workbook, sheet, rowIndex );
        row = sheet.createRow( (short) rowIndex++ );
        row.createCell( (short) 0 ).setCellValue( "" );
        cell = row.getCell( (short) 0 );
        style = cell.getCellStyle();
        style.setBorderBottom( HSSFCellStyle.BORDER_NONE );
        return rowIndex;
    }

    /**
     * Writes the visibility section as plain text, under a title line passed through padOrTruncate
     * with width 40. For horizontal layouts the field length and wrap size come from the number of
     * selected columns; for vertical layouts they come from the number of data rows.
     */
    public static void writeTextReport( Collection dataSet, ReportSettings reportSettings, PrintWriter writer )
    {
        int reportType = reportSettings.getReportType();
        if( ( reportType == 1 ) || ( reportType == 5 ) )
            return;
        if( !reportSettings.isShowVisibility() )
            return;
        int[] dates = ReportUtils.filterIndexes( reportSettings.getColumnIndexes(), reportSettings.getColumnSelection() );
        String title = "";
        if( ( reportSettings.getReportType() == 2 ) || ( reportSettings.getReportType() == 5 ) )
        {
            // Write a title
            title = Messages.getString( resources, "report.visibility" );
        }
        title = ReportUtils.padOrTruncate( title, 40, 0 );
        writer.println( title );
        TextSectionWriter.reset();
        if( SectionLayout.isHorizontal( reportSettings ) )
        {
            int fieldLength = TextSectionWriter.getFieldLength( reportSettings, dates.length );
            int rowsWrap = TextSectionWriter.getWrapSize( reportSettings, dates.length );
            // A wrap size of 0 means everything is written in one call without a start offset.
            if( rowsWrap == 0 )
                TextSectionWriter.writeHorizontal( reportSettings, dataSet, writer, dates, fieldLength, rowsWrap );
            else
            {
                int nrDates = dates.length;
                // Rounds the pass count up. For example, 10 columns with a wrap of 4 gives 10/4 =
                // 2, and since 2.5 − 2 > 0 it becomes 3 passes starting at offsets 0, 4 and 8.
                // With no columns no pass runs and only the title is printed.
                int nrWraps = nrDates / rowsWrap;
                if( ( (float) nrDates / rowsWrap ) - nrWraps > 0 )
                    nrWraps++;
                for( int i = 0; i < nrWraps; i++ )
                {
                    TextSectionWriter.writeHorizontal( reportSettings, dataSet, writer, dates, fieldLength, rowsWrap, i * rowsWrap );
                }
            }
        } else
        {
            int fieldLength = TextSectionWriter.getFieldLength( reportSettings, dataSet.size() );
            int rowsWrap = TextSectionWriter.getWrapSize( reportSettings, dataSet.size() );
            if( rowsWrap == 0 )
                TextSectionWriter.writeVertical( reportSettings, dataSet, writer, dates, fieldLength, rowsWrap );
            else
            {
                int nrDates = dataSet.size();
                // The same round-up applies to data rows: 7 rows with a wrap of 3 gives 3 passes
                // starting at rows 0, 3 and 6.
                int nrWraps = nrDates / rowsWrap;
                if( ( (float) nrDates / rowsWrap ) - nrWraps > 0 )
                    nrWraps++;
                for( int i = 0; i < nrWraps; i++ )
                {
                    TextSectionWriter.writeVertical( reportSettings, dataSet, writer, dates, fieldLength, rowsWrap, i * rowsWrap );
                }
            }
        }
    }

    /**
     * Delimited variant: prints the title line (empty unless the type is 2) and then delegates.
     * The horizontal and vertical writers take their arguments in different orders.
     */
    public static void writeDataSection( Collection dataSet, ReportSettings reportSettings, PrintWriter out, String s )
    {
        int reportType = reportSettings.getReportType();
        if( ( reportType == 1 ) || ( reportType == 5 ) )
            return;
        if( !reportSettings.isShowVisibility() )
            return;
        int[] dates = ReportUtils.filterIndexes( reportSettings.getColumnIndexes(), reportSettings.getColumnSelection() );
        String msg = "";
        if( ( reportSettings.getReportType() == 2 ) || ( reportSettings.getReportType() == 5 ) )
            msg = Messages.getString( resources, "report.visibility" );
        out.println( msg );
        if( SectionLayout.isHorizontal( reportSettings ) )
            DelimitedSectionWriter.writeHorizontal( reportSettings, dates, dataSet, out, s );
        else
            DelimitedSectionWriter.writeVertical( dates, dataSet, out, s, reportSettings );
    }

    /**
     * The competition label and its separator appear only when headers are enabled, so header rows
     * with and without headers differ by one column.
     */
    private static void printTitleLine( PrintWriter out, ReportSettings reportSettings, String s )
    {
        if( reportSettings.isHeaderEnabled() )
        {
            out.print( competitionLabel );
            out.print( s );
        }
    }

    /**
     * Prints the label of each flagged column in the configured column order, with s after each
     * one.
     */
    private static void printColumnNames( PrintWriter out, ReportSettings reportSettings, String s )
    {
        boolean[] datesMaps = reportSettings.getColumnFlags();
        int[] order = reportSettings.getColumnOrder();
        for( int i = 0; i < order.length; i++ )
        {
            int date = order[i];
            if( datesMaps[date] )
            {
                out.print( getColumnLabel( date, reportSettings ) + s );
            }
        }
    }

    /**
     * The three date-header printers print the same labels in different orders and then one
     * formatted date per entry. Here the order is keywords, competition (when enabled), se, url,
     * dates. Every element of the dates vector must be a JulianDay, or the cast fails.
     */
    public static void printDateColumns( PrintWriter out, ReportSettings reportSettings, String s, Vector dates )
    {
        out.print( keywordsModifyLabel + s );
        ReportUtils.printTitleLine( out, reportSettings, s );
        out.print( seLabel + s );
        out.print( urlLabel + s );
        for( int i = 0; i < dates.size(); i++ )
            out.print( AbstractApplication.GetDateFormatter().format( (JulianDay)dates.get( i ) ) + s );
        out.println();
    }

    /**
     * Order: se, url, keywords, competition (when enabled), then the dates.
     */
    public static void printDateRow( PrintWriter out, ReportSettings reportSettings, String s, Vector dates )
    {
        out.print( seLabel + s );
        out.print( urlLabel + s );
        out.print( keywordsModifyLabel + s );
        ReportUtils.printTitleLine( out, reportSettings, s );
        for( int i = 0; i < dates.size(); i++ )
            out.print( AbstractApplication.GetDateFormatter().format( (JulianDay)dates.get( i ) ) + s );
        out.println();
    }

    /**
     * Order: keywords, competition (when enabled), url, se, then the dates.
     */
    public static void printDateHeader( PrintWriter out, ReportSettings reportSettings, String s, Vector dates )
    {
        out.print( keywordsModifyLabel + s );
        ReportUtils.printTitleLine( out, reportSettings, s );
        out.print( urlLabel + s );
        out.print( seLabel + s );
        for( int i = 0; i < dates.size(); i++ )
            out.print( AbstractApplication.GetDateFormatter().format( (JulianDay)dates.get( i ) ) + s );
        out.println();
    }

    /**
     * Maps 0, 1 and 2 to the se, query and url titles; any other value gives null.
     */
    public static String getSearchTypeName( int searchType )
    {
        String sp = null;
        switch( searchType )
        {
            case 0:
                sp = resources.getString( "se.title" );
                break;
            case 1:
                sp = resources.getString( "query.title" );
                break;
            case 2:
                sp = resources.getString( "url.title" );
                break;
        }
        return sp;
    }

    /**
     * A filter is not applicable when every entry is null, and that includes an empty array.
     * Filter ID 3 is also not applicable when every entry exists and has a non-negative position.
     * For example, [null, x] with ID 3 is applicable, because allPositioned fails on the null.
     */
    public static boolean isFilterApplicable( Filter f, OverviewRankData[] ord )
    {
        boolean applicable = true;
        if( f == null )
            return true; // no filter is always applicable
        if( ( allEmpty( ord ) ) )
            applicable = false;
        else if( ( f.GetID() == 3 ) && ( allPositioned( ord ) ) )
            applicable = false;
        return applicable;
    }

    /**
     * A null entry counts as unpositioned. A negative position fails the check, while position 0
     * passes. An empty array returns true.
     */
    public static boolean allPositioned( OverviewRankData[] ord )
    {
        for( int i = 0; i < ord.length; i++ )
        {
            if( ( ord[i] == null ) || ( ord[i].GetPosition() < 0 ) )
                return false;
        }
        return true;
    }

    /**
     * Returns true for an empty array, which makes isFilterApplicable treat empty input as not
     * filterable.
     */
    public static boolean allEmpty( OverviewRankData[] ord )
    {
        for( int i = 0; i < ord.length; i++ )
        {
            if( ord[i] != null )
                return false;
        }
        return true;
    }

    /**
     * A positive change prints the number followed by the first letter of the improvement label in
     * parentheses, and a negative change prints the absolute value with the first letter of the
     * decline label. With an improvement label "Up", 5 becomes "5 (U)". Zero returns the unchanged
     * label. An empty label leaves only the number.
     */
    public static String formatRankChange( int rankChange )
    {
        String formattedRankChange = null;
        if( rankChange > 0 )
        {
            String impr = getRankChangeLabel( 1, 0 );
            if( impr.length() > 0 )
            {
                impr = impr.substring( 0, 1 );
                impr = " (" + impr + ")";
            }
            formattedRankChange = rankChange + impr;
        } else if( rankChange == 0 )
        {
            formattedRankChange = getRankChangeLabel( 0, 0 );
        } else
        {
            String dec = getRankChangeLabel( 0, 1 );
            if( dec.length() > 0 )
            {
                dec = dec.substring( 0, 1 );
                dec = " (" + dec + ")";
            }
            formattedRankChange = Math.abs( rankChange ) + dec;
        }
        return formattedRankChange;
    }

    /**
     * A null pane, a null key or empty filter text lets every key pass. The key is normalized with
     * UrlUtils.normalize and the filter text is not, and the pane's selected index picks the match
     * mode in matchesText.
     */
    public static boolean matchesFilterPane( FilterPane filterPane, String key )
    {
        if( ( filterPane == null ) || ( key == null ) )
            return true;
        String criteria = filterPane.GetFilterText();
        if( ( criteria == null ) || ( criteria.length() == 0 ) )
            return true;
        String filterKey = UrlUtils.normalize( key );
        int type = filterPane.GetSelectedIndex();
        return matchesText( type, criteria, filterKey );
    }

    /**
     * The simple pane always uses mode 0, a case-insensitive substring match.
     */
    public static boolean matchesSimpleFilter( SimpleFilterPane simpleFilterPane, String key )
    {
        if( ( simpleFilterPane == null ) || ( key == null ) )
            return true;
        String criteria = simpleFilterPane.GetFilterText();
        if( ( criteria == null ) || ( criteria.length() == 0 ) )
            return true;
        String filterKey = UrlUtils.normalize( key );
        return matchesText( 0, criteria, filterKey );
    }

    /**
     * Same as matchesFilterPane, except that the match mode comes from the pane's selected
     * sub-criteria.
     */
    public static boolean matchesExtendedFilter( ExtendedFilterPane extendedFilterPane, String key )
    {
        if( ( extendedFilterPane == null ) || ( key == null ) )
            return true;
        String criteria = extendedFilterPane.GetFilterText();
        if( ( criteria == null ) || ( criteria.length() == 0 ) )
            return true;
        String filterKey = UrlUtils.normalize( key );
        int type = extendedFilterPane.GetSelectedSubCriteria();
        return matchesText( type, criteria, filterKey );
    }

    /**
     * Mode 0 is a case-insensitive contains, 1 is a case-sensitive equals, 2 is a case-insensitive
     * prefix, and 3 is a regular expression that must match the whole text. For text
     * "site.com/Page" and filter "page", mode 0 is true, while modes 1 and 2 are false; regex
     * ".*page" is false and "(?i).*page" is true. Null text or an empty filter, and unknown modes,
     * all return true.
     */
    public static boolean matchesText( int filterType, String filterText, String text )
    {
        if( ( text == null ) || ( filterText == null ) || ( filterText.length() == 0 ) )
            return true;
        switch( filterType )
        {
            case 0:
            {
                String filterKey = filterText;
                return ( ( text.toLowerCase().indexOf( filterKey.toLowerCase() ) ) != -1 );
            }
            case 1:
            {
                String filterKey = filterText;
                return text.equals( filterKey );
            }
            case 2:
            {
                String filterKey = filterText;
                return ( text.toLowerCase().startsWith( filterKey.toLowerCase() ) );
            }
            case 3:
            {
                boolean isMatching = true;
                try
                {
                    // Pattern.matches compiles the pattern on every call and requires the whole
                    // text to match, not just part of it.
                    isMatching = Pattern.matches( filterText, text );
                } catch( PatternSyntaxException px )
                {
                    // An invalid pattern counts as a match, so a malformed expression hides
                    // nothing.
                    isMatching = true;
                }
                return isMatching;
            }
        }
        return true;
    }
}
