/*
 * Static helpers shared by the rank report writers. They turn rank records into text, CSV, XML,
 * PDF (iText) and XLS (POI HSSF) output, and build HTML summaries of report templates and
 * projects. Most methods take a ReportTemplate whose type and extension codes choose the branch,
 * and read further settings from the report preferences and application storage. Several static
 * caches persist across calls: PDF images loaded lazily from the class path, XLS fonts keyed by
 * color that belong to one workbook until clearFontCaches, the palette color cache, and the
 * resource-to-file map used for content-id image links. Overview rows come from
 * buildOverviewRowsForCategory, which looks up rank data for each row triple with one reused map
 * key, filters the cells, and sorts the kept rows.
 */
package com.evdevel.awebrank.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.AlexaRank;
import com.evdevel.awebrank.db.GoogleRank;
import com.evdevel.awebrank.db.MozRank;
import com.evdevel.awebrank.db.PageRank;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankReport;
import com.evdevel.awebrank.ui.reports.keywords.KeywordRankReport;
import com.evdevel.awebrank.ui.reports.overview.OverviewRankReport;
import com.evdevel.awebrank.ui.reports.overview.rows.RowSource;
import com.evdevel.awebrank.ui.reports.serank.SERankReport;
import com.evdevel.awebrank.ui.reports.topsites.TopSitesReport;
import com.evdevel.project.ProjectBase;
import com.evdevel.ui.DateComparePanel;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.RadixComparator;
import com.evdevel.util.ReportHtmlHelper;
import com.itextpdf.text.Image;
import java.awt.Color;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.ResourceBundle;
import javax.swing.ImageIcon;
import javax.swing.table.TableColumnModel;
import org.jfree.chart.JFreeChart;
import org.jfree.data.time.ChartDataset;
import com.evdevel.awebrank.reports.excel.ExcelReportWriter;
import com.evdevel.awebrank.reports.excel.PdfVisibilityReport;
import com.evdevel.awebrank.reports.excel.TextReportWriter;
import com.evdevel.awebrank.reports.excel.VisibilityExcelReport;
import com.evdevel.awebrank.reports.excel.VisibilityReport2;
import com.evdevel.awebrank.reports.excel.XmlReportWriter;
import com.evdevel.util.FileUtils;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.logging.Level;
import java.util.zip.ZipOutputStream;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import com.evdevel.awebrank.db.CompetitionResultSet;
import com.evdevel.awebrank.db.DomainRow;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.project.AWRProjectInformation;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.ui.ReportSummaryTable;
import com.evdevel.awebrank.ui.reports.overview.rows.InputSet;
import com.evdevel.awebrank.ui.reports.overview.rows.QueryRow;
import com.evdevel.awebrank.ui.reports.overview.rows.ValueRow;
import com.evdevel.awebrank.ui.reports.topsites.CellData;
import com.evdevel.awebrank.ui.reports.topsites.TopSitesOutputPanel;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.ui.DatabaseDelegate;
import com.evdevel.util.LocalizedDateFormats;
import com.itextpdf.text.pdf.PdfPTable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.TriggerConditionsResultSet;
import com.evdevel.awebrank.filters.FilterRegistry;
import com.evdevel.awebrank.prefs.ApplicationOption;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.project.ProjectInformation;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.util.TextEscaper;
import java.util.List;
import javax.swing.JTable;
import com.evdevel.awebrank.reports.rank.ExportRankReport;
import com.evdevel.awebrank.ui.FilterCombo;
import com.evdevel.util.XmlUtils;
import java.io.FileInputStream;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import com.evdevel.awebrank.searchengine.ISearchEngine2;
import com.evdevel.awebrank.ui.DomainPageComparator;
import com.evdevel.reports.IReportWriter;
import com.evdevel.userlogger.UserLogger;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfTemplate;
import org.jfree.chart.ChartUtilities;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEngine4;
import com.evdevel.awebrank.searchengine.ISearchEnginePageN;
import com.evdevel.util.ResourceCopier;
import java.net.MalformedURLException;
import java.util.Enumeration;
import org.apache.poi.hssf.util.HSSFColor;
import com.evdevel.awebrank.AwebrankApplication;
import com.evdevel.awebrank.prefs.PageSetupPrefs;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.settings2.CompanyInfo;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.reports.ReportSection;
import com.evdevel.util.IntHashSet;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import org.apache.poi.hssf.usermodel.HSSFCell;
import com.evdevel.project.AbstractProject;
import com.itextpdf.text.pdf.PdfWriter;
import com.evdevel.awebrank.filters.SimpleFilter;
import com.evdevel.reports.DrawableLayout;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import com.evdevel.awebrank.dates.DateRange2;
import com.evdevel.awebrank.dates.IdentifiedItem;
import com.evdevel.awebrank.ui.reports.competition.table.PositionChange;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;
import java.util.Arrays;
import java.util.Comparator;
import org.apache.poi.hssf.usermodel.HSSFHyperlink;

/**
 * Every member is static. Unqualified names used here but not declared here, such as
 * resourceBundle, LINE_SEPARATOR, twoDecimalFormat, csvEscape, imageIdMap and embeddedImagePaths,
 * are inherited from ReportHtmlHelper. The same numeric type and extension codes recur across many
 * switches (getColumnHeader, loadSchema, getTransformPath, getTransformKey, cellValue and others).
 * A new report type must therefore be added to each switch that has to handle it.
 */
public class ReportUtils extends ReportHtmlHelper {
	// a set of rank records together with an index and an optional reference value
	public static class RankDataGroup {
		public int index;
		public RankData[] ranks;
		/**
		 * Stays null when the two-argument constructor is used; only the three-argument
		 * constructor sets it.
		 */
		public Integer reference;

		public RankDataGroup(RankData[] ranks, int index) {
			this.ranks = ranks;
			this.index = index;
		}

		public RankDataGroup(RankData[] ranks, Integer reference, int index) {
			this.ranks = ranks;
			this.index = index;
			this.reference = reference;
		}
}

	/**
	 * The same two literals appear as text in getTransformKey and in the "use" preference keys.
	 * For example, isTransformInUse(2, false) reads "usehtmltransformoverview", and
	 * setTransformPath(2, p, true) writes "htmltransformoverviewinTime".
	 */
	public static final String htmlTransformKey="htmltransform",useKey="use";

	/**
	 * These strings equal the schema names that loadSchema picks, e.g. "currentrankintime" for a
	 * multiple-date type 0 report and "exporttopsitesdata" for type 9. Renaming one here does not
	 * change the schema file that loadSchema looks up.
	 */
	private static final String currentRankKey="currentrank",currentRankInTimeKey="currentrankintime",topSitesKey="topsites",overviewKey="overview"
	,keywordRankKey="keywordrank",keywordRankInTimeKey="keywordrankintime",visibilityKey="visibility",seRankKey="serank",seRankInTimeKey="serankintime"
	,exportRankDataKey="exportrankdata",exportTopSitesDataKey="exporttopsitesdata",competitionKey="competition";

	/**
	 * Resolved once when the class is initialized, so a later change of the bundle or locale does
	 * not alter these labels.
	 */
	public final static String normalTooltip=LocalizedStrings.getString(resourceBundle, "normal.tooltip"),
		crChart=LocalizedStrings.getString(resourceBundle, "cr.chart"), extendedTooltip=LocalizedStrings.getString(resourceBundle, "extended.tooltip"),
		categoryData=LocalizedStrings.getString(resourceBundle, "category.data");

	/**
	* 
	* @param chart
	* @return will return true if the given chart data has an empty chart with no data point in the series
	*/
	public static boolean isChartEmpty(JFreeChart chart){
		// With the no-empty-charts preference off, every chart, even a null one, counts as not
		// empty, so no output is suppressed on this basis. With it on, a missing chart, a missing
		// dataset or zero series counts as empty. Otherwise the dataset is cast to ChartDataset,
		// which decides through ChartHasData. Only charts built on that dataset class may reach
		// that point, or the cast throws.
		if(!ReportPreferencesPanel.isNoEmptyCharts())
			return false;
		if(chart==null || chart.getXYPlot().getDataset()==null || chart.getXYPlot().getDataset().getSeriesCount()==0)
			return true;
		ChartDataset dataset=(ChartDataset)chart.getXYPlot().getDataset();
		return !dataset.ChartHasData();
	}
	
	/**
	 * URL prefix for report images in exportMode 1. loadImageSettings reads it from the
	 * GetImagesFromWebPath setting and appends "/" when missing, e.g. "img" becomes "img/", so an
	 * image file name can be appended directly.
	 */
	private static String imagePathPrefix;

	/**
	 * In mode 0 the images are copied beside the report and linked as "images/<name>". In mode 1
	 * they are linked under imagePathPrefix. Set by loadImageSettings, and left at 0 when no
	 * application storage exists at class load.
	 */
	private static int exportMode;

	// constants for the charts size
	public static final int chartWidth = 125, rowHeight = 40, noPosition = -2;
 // the position when the result was not found

	public final static String keywordsModifyLabel=LocalizedStrings.getString(resourceBundle, "keywords.modify.lbl"),
	keywordCategory=LocalizedStrings.getString(resourceBundle, "keyword.category"),
			competitionLabel=LocalizedStrings.getString(resourceBundle, "googleimport.competition");

	/**
	 * Column labels written as CSV header cells by writeLegend and by the three date-row writers.
	 */
	public static final String crSe = LocalizedStrings.getString(resourceBundle, "cr.se"), urlLabel=LocalizedStrings.getString(resourceBundle, "cr.url"),
	crPos = LocalizedStrings.getString(resourceBundle, "cr.pos");
	/**
	 * Created on the first getSharedDialog call and then returned to every caller, so any state
	 * one caller sets on it is seen by the next.
	 */
	private static DateComparePanel.DescendingComparator sharedDialog;
	/**
	 * Created lazily by getDateFormat with the fixed yyyy-MM-dd pattern and shared by all callers.
	 */
	private static SimpleDateFormat dateFormat;
	
	/**
	 * Op 0, 1 and 2 select the labels for selected search engines, keywords and URLs from the
	 * application bundle. Any other op gives an empty string rather than null, so callers can
	 * append the result directly.
	 */
	public static String visibilityLabel(int op){
		ResourceBundle o=Application.getResourceBundle();
		switch(op){
		case 0:
			return o.getString("visibility.selected.ses");
		case 1:
			return o.getString("visibility.selected.keywords");
		case 2:
			return o.getString("visibility.selected.urls");
		}
		return "";
	}

	/**
	 * Column indexes used as case labels in getRankCellValue. priorityColumn and titleColumn are
	 * both 9 because they belong to different template-type branches: 9 is the priority column for
	 * type 4 and the title column for type 3.
	 */
	public final static int priorityColumn = 9, titleColumn = 9,urlColumn = 8,seColumn = 5,titleTextColumn = 11,
	descriptionColumn = 12,urlTextColumn=10;
	public final static int maxRows = 20;

	/**
	 * Placeholder record with an empty URL and -1 for every number. buildOverviewRowsForCategory
	 * puts this one shared instance into cells that are missing or fail the filter.
	 * formatOverviewPosition recognizes it by comparing URLs and prints nothing for it.
	 */
	public static final RankData emptyRankData = new RankData("", -1, -1, -1, -1);

	public static final int DEFAULT_VALUE = 0, currentRankType = 1,
			keywordRankType = 2, seRankType = 3, queryRankType = 4,visibilityType =5, competitionType=6,topSitesType=7;

	public static ImageIcon[] reportIcons;

	/**
	 * Images for PDF cells. Each is loaded on first use by getChangeImage, createRankTrendImage,
	 * createRankChangeImage or getStatusImage and then reused by every later document.
	 * notChangedImage and noChangeImage load the same notchanged.png resource but are filled
	 * separately.
	 */
	private static Image addedImage, droppedImage, notFoundImage,
			notUpdatedImage, movedUpImage, movedDownImage, noChangeImage,
			notChangedImage;

	/**
	 * boldItalicFontCache2 holds the bold italic XLS fonts by color for getCachedFont and is reset
	 * by clearFontCaches.
	 */
	private static HashMap imageCache, boldItalicFontCache2;

	private static Hashtable styleCache;
    private static final int maxLabelLength=8;
    public static final String notUpdatedIconPath="com/evdevel/ui/images/notupdated.png",
				notChangedIconPath="com/evdevel/ui/images/notchanged.png";

	static {
		// Static initializers run in text order, so this block runs before the fields declared
		// below it are set. It only writes exportMode and imagePathPrefix, which are declared
		// above without initializers, so the values it stores are not overwritten afterwards.
		loadImageSettings();
	}

	/**
	 * Maps Color.toString() to the nearest palette color found by getPaletteIndex. A stored null
	 * means no candidate was found, and later lookups for that color search again.
	 */
	private static Hashtable colorCache = new Hashtable<>();
	/**
	 * Resolved through the system class loader while the class initializes, and the ImageIcon
	 * fields below are built from these URLs at the same moment. Both image resources must
	 * therefore be on the class path before any ReportUtils member is used.
	 */
	private static final URL notChangedUrl=ClassLoader.getSystemResource(notChangedIconPath);
	public static final URL notUpdatedUrl=ClassLoader.getSystemResource(notUpdatedIconPath);
	public static final ImageIcon notChangedIcon=new ImageIcon(notChangedUrl),notUpdatedIcon=new ImageIcon(notUpdatedUrl);

	/**
	 * allReportIndexes lists all seven positions, 0 to 6, of reportTitles and reportDescriptions.
	 */
	public static final int[] allReportIndexes = new int[] {0, 1, 2, 3, 4, 5, 6};
	public static final int[] mainReportIndexes = new int[] {0, 2, 3, 4};
	public static final int[] extraColumnIndexes = new int[] {8, 9};

	/**
	 * Built from the application bundle at class load. Position i here and position i in
	 * reportDescriptions describe the same report, so the two arrays must be edited together.
	 */
	public final static String[] reportTitles = new String[] {
				LocalizedStrings.getString(Application.getResourceBundle(), "report1.title"),
				LocalizedStrings.getString(Application.getResourceBundle(), "report2.title"),
				LocalizedStrings.getString(Application.getResourceBundle(), "report4.title"),
				LocalizedStrings.getString(Application.getResourceBundle(), "report.se.rank"),
				LocalizedStrings.getString(Application.getResourceBundle(), "report.query.rank"),
				LocalizedStrings.getString(Application.getResourceBundle(), "report.visibility"),
				LocalizedStrings.getString(Application.getResourceBundle(), "reports.competition.name") };

	public final static String[] exportReportNames = new String[] {
				LocalizedStrings.getString(resourceBundle, "export.current.rank.report"),
				LocalizedStrings.getString(resourceBundle, "export.top.sites.report") };

	public final static String[] reportDescriptions = new String[] {
			LocalizedStrings.getString(Application.getResourceBundle(), "rep.desc1"),
			LocalizedStrings.getString(Application.getResourceBundle(), "rep.desc2"),
			LocalizedStrings.getString(Application.getResourceBundle(), "rep.desc3"),
			LocalizedStrings.getString(Application.getResourceBundle(), "rep.desc4"),
			LocalizedStrings.getString(Application.getResourceBundle(), "rep.desc5"),
			LocalizedStrings.getString(Application.getResourceBundle(), "rep.desc6"),
			LocalizedStrings.getString(Application.getResourceBundle(), "rep.desc7")};

	public static final int sortAscending = 0, defaultFlag = 1, sortNone = 2;

	public final static int defaultExportFormat = 2;

	public final static int exportReportFormat = 0, pageOrientation = 1,
	pageOrientationPortrait = 2,
	pageSize = 3,
	pageMargin = 4,
	pageBreak = 5, pageBreakAuto = 6,
	pageBreakManual = 8, pageBreakNone = 9;

	public final static String listSeparator = ",";
		/**
		 * Pattern of countFormat, used by formatNumber and formatLong when no separator is given.
		 * It groups digits by three, e.g. 1234567 prints as 1,234,567 with an English locale's
		 * grouping symbol.
		 */
		final public static String countPattern="#,###";
	// this defines the pattern to display the rank count
	private static NumberFormat countFormat=new DecimalFormat(countPattern);
	public static NumberFormat numberFormat=NumberFormat.getNumberInstance();
	
	public static SimpleDateFormat getDateFormat(){
		if(dateFormat==null)
			dateFormat=new SimpleDateFormat("yyyy-MM-dd");
		return dateFormat;
	}

	// formats a julian day number as yyyy-MM-dd
	public static String formatJulianDay(int julianDay){
		// Converts the Julian day number to a Gregorian date first, then applies the shared
		// yyyy-MM-dd pattern.
		JulianDay day=new JulianDay(julianDay);
		return getDateFormat().format(day.GetGregorianDate());
	}

	public static final int alignLeft = 0, alignCenter = 1, alignRight = 2,
			alignJustify = 3, alignTop = 4, alignBottom = 5;

	/**
	 * The text is the localized "report.filter" label, a colon and a space, then the template's
	 * own description of its trigger conditions.
	 */
	public static String getFilterDescription(TriggerReportTemplate report) {
		return LocalizedStrings.getString(resourceBundle, "report.filter") + ": " + report.describeConditions();
	}

	/**
	 * Keeps the entries of indices whose flag in filter is set, in the order they appear in
	 * indices. The first loop sizes the result by counting set flags, so indices must hold each
	 * filter position once and be at least as long as filter. Example: indices {2,0,1} and filter
	 * {true,false,true} size the result at 2. The second loop then yields {2,0}.
	 */
	public static int [] filterIndices(int [] indices, boolean [] filter) {
		int pos, idx;
		int number = 0;

		for(pos = 0; pos < filter.length; ++pos)
			if(filter[pos])
				++number;
		int [] newIndices = new int[number];
		number = 0;
		for(pos = 0; pos < filter.length; ++pos)
			if(filter[indices[pos]])
				newIndices[number++] = indices[pos];
		return newIndices;
	}

	private static float changeWidthDefault = 0.5f, changeWidthMultiDate = 1.0f;

	/**
	 * Page-split settings read and written by getPageSize/setPageSize,
	 * getColumnsPerPage/setColumnsPerPage and getChartHeight/setChartHeight. Each integer is kept
	 * in application storage under the key beside it, with the value beside that as the default.
	 */
	private static String overviewVisibilityColumnsKey = "PDF.Overview.Visibility.Columns.Split.Overview";
	private static int overviewVisibilityColumnsValue = 8;
	private static String columnsPerPageKey = "PDF.Overview.Visibility.Columns.Split.Visibility";
	private static int columnsPerPageDefault = 8;
	private static String chartHeightKey = "PDF.Overview.Visibility.Columns.Split.Competition";
	private static int chartHeightDefault = 4;

	/**
	 * isUseHyperlinksXls and isDisplayOverviewColumnsVertical spell out these same key strings as
	 * literals, so a key change has to be made in both places.
	 */
	private static final String useHyperlinksXlsKey = "Use.Hyperlinks.XLS";
	private static final boolean useHyperlinksXlsDefault = true;
	private static final String displayOverviewColumnsVerticalKey = "Reports.DisplayOverviewColumnsVertical";

	public final static int colorModeOff = 0, colorModeOn = 1,
	colorModeAuto = 2, colorModeCustom = 3;

	public final static int exportFormatPdf = 2, exportFormatXls = 3,
			exportFormatHtml = 5, exportFormatCsv = 6;

	/**
	 * With alternation on, even indexes stay white and odd ones get the alternate color, so rows
	 * 0, 1, 2 give white, alternate, white. With alternation off, every row is white.
	 */
	public static Color getRowColor(int index){
		if(ReportPreferencesPanel.isUseAlternateColor())
			return index%2==0?ReportPreferencesPanel.whiteColor:ReportPreferencesPanel.getAlternateColor();
		else
			return ReportPreferencesPanel.whiteColor;
	}
    public static String quoteForCsv(ReportTemplate template,String source){
		// Without a template no quoting rule is known, so the text is returned unchanged, null
		// included.
		if(template==null)
			return source;
		// Quoting applies only when the template asks for it; an empty or null value then becomes
		// an empty string with no quotes, and embedded quotes are doubled.
		if(template.isInsertIntoQuotes()){
			if(source==null || source.length()==0)
				return "";
			// Example: the text say "hi" becomes "say ""hi""", with one pair of outer quotes and
			// each inner quote doubled.
			StringBuffer target=new StringBuffer("\"");
			target.append(source.replaceAll("\"", "\"\""));
			target.append("\"");
			return target.toString();
		}
		else
			 return source;
	}

	/**
	 * @param widths this should be null or have a length equal to the number of columns
	 */
	public static void loadColumnWidths(Project project,TableColumnModel columnModel
			,int[] widths,String columnKey){
		// Same as applyColumnWidths with column 0 as the disabled column, so column 0 falls back
		// to a width of 300 when nothing is stored for it.
		applyColumnWidths(project,columnModel,widths,columnKey,0);
	}

	public static void applyColumnWidths(Project project,TableColumnModel columnModel
			,int[] widths,String columnKey,int disabledColumn){

		// Each column reads the project preference named columnKey followed by its index, e.g. key
		// "cr" and column 2 read "cr2". With no stored value, the disabled column gets 300 and the
		// others keep their current preferred width. When widths is not null it receives every
		// width applied, so it needs at least as many slots as the model has columns.
		ProjectBase sprefs=project.GetProjectStorage();
		int width=0,max=columnModel.getColumnCount();
		for(int i=0;i<max;i++){
			if(i==disabledColumn)
				width=sprefs.getIntPreference(columnKey+i,300);
			else
				width=sprefs.getIntPreference(columnKey+i,columnModel.getColumn(i).getPreferredWidth());
			columnModel.getColumn(i).setPreferredWidth(width);
			if(widths!=null)
				widths[i]=width;
		}
	}

	public static void saveColumnWidths(Project project,TableColumnModel columnModel
			,int[] widths,String columnKey){
		// When a widths array from an earlier load is given, only columns whose current width
		// differs from the recorded value are saved, so untouched columns are skipped. Without the
		// array, every column is saved. In both cases the value written is the column's preferred
		// width, under columnKey plus the column index.
		ProjectBase sprefs=project.GetProjectStorage();
		int max=columnModel.getColumnCount();
		for(int i=0;i<max;i++){
			if(widths!=null){
				if(columnModel.getColumn(i).getWidth()!=widths[i])
					sprefs.setIntPreference(columnKey+i,columnModel.getColumn(i).getPreferredWidth());
			}
			else
				sprefs.setIntPreference(columnKey+i,columnModel.getColumn(i).getPreferredWidth());
		}
	}

	/**
	 * pushes the default index onto the comparator when its current digit is found
	 * in neither of the given index lists
	 * @param sharedComparator - the comparator
	 * @param activeStack - indexes that are already active
	 * @param deactiveStack - indexes that are inactive
	 * @param defaultIndex - the index pushed when the current one is in none of the lists
	 */
	public static void applyColumnVisibility(RadixComparator sharedComparator, final int[] activeStack
			,final int[] deactiveStack, final int defaultIndex){

		// The comparator's current state is turned into a normalized digit, which is looked up
		// first in activeStack and then in deactiveStack. A null list counts as empty, and each
		// search stops at the first match. defaultIndex is pushed only when neither list holds the
		// digit.
		int cindex=sharedComparator.getNormalizedDigit(sharedComparator.getState()),i,len;
		boolean inserted=false;
		if(activeStack!=null){
			len=activeStack.length;
			for(i=0;i<len && !inserted;i++){
				if(activeStack[i]==cindex)
					inserted=true;
			}
		}
		if(!inserted && deactiveStack!=null){
			len=deactiveStack.length;
			for(i=0;i<len && !inserted;i++){
				if(deactiveStack[i]==cindex)
					inserted=true;
			}
		}
		if(!inserted)
			sharedComparator.push(defaultIndex);
	}

	public static DateComparePanel.DescendingComparator getSharedDialog(){

		if(sharedDialog==null)
			sharedDialog=new DateComparePanel.DescendingComparator();
		return sharedDialog;
	}

	public static String getColumnTitle(int column,ReportTemplate template){
		if(template==null)
			return null;
		// The title of a column is its localized header; a null template gives a null title.
		return getColumnHeader(column,template);
	}

	/**
	 * Returns null when the template or record is null or the column is -1. Otherwise it returns
	 * the column text from cellValue with no keyword, embedded, region or language text, so those
	 * columns come back null.
	 */
	public static String formatRankValue(final ReportTemplate source,
			final int columnType, final RankData record) {
		return formatRankCellWithPrefix(source, columnType, record, null, null,null);
	}

	public static String formatRankCellWithPrefix(ReportTemplate source, int columnIndex,
			RankData record, String prefix1, String prefix2, String prefix3) {
		// prefix1, prefix2 and prefix3 become cellValue's keyword, region and languaje arguments;
		// the embedded argument is null.
		return formatRankCellWithAffixes(source,columnIndex,record,prefix1,null,prefix2,prefix3);
	}

	// to complete post fixes or prefixes for rank cell values
	public static String formatRankCellWithAffixes(ReportTemplate source, int columnIndex,
			RankData record, String prefix1,String postfix1, String prefix2, String postfix2) {

		if (source == null || record == null || columnIndex == -1)
			return null;
		// Nothing is concatenated here. cellValue returns prefix1, postfix1, prefix2 and postfix2
		// unchanged as the whole text of the keyword, embedded, region and languaje columns. The
		// template type decides which column numbers those are.
		return cellValue(columnIndex, source.getType(), record, prefix1,postfix1, prefix2,postfix2);
	}
	// this is used to set the sub-cell values for a cell
	public static String getRankCellValue(ReportTemplate source, int columnIndex,
			RankData record) {

		if (source == null || record == null || columnIndex == -1)
			return null;

		// Positions, pages and best ranks are stored zero based and shown one based, e.g. position
		// 4 prints "5". A previous position equal to noPosition (-2) prints "0". Only template
		// types 0, 3 and 4 are handled, each numbering its title and description columns
		// differently. Any other type or column gives null.
		int type = source.getType();
		if (type == 0) {
			switch (columnIndex) {
			case 0: // CR_CURRENT:
				return Integer.toString(record.GetPosition() + 1);
			case 1: // CR_PREVIOUS:
				if (record.GetPrevPosition() == noPosition)
					return Integer.toString(0);
				else
					return Integer.toString(record.GetPrevPosition() + 1);
			case 2: // CR_CHANGE:
				return rankChangeSymbol(record.GetPrevPosition(), record
						.GetPosition());
			case 3: // CR_PAGE:
				return Integer.toString(record.GetPage() + 1);
			case 4: // CR_BEST:
				return Integer.toString(record.GetBest() + 1);
			case titleTextColumn: // CR_TITLE:
				return record.GetURLTitle();
			case descriptionColumn: // CR_DESCRIPTION:
				return record.GetURLDescription();
			default:
				return null;
			}
		} else if (type == 4) {
			switch (columnIndex) {
			case 0: // QR_CURRENT:
				return Integer.toString(record.GetPosition() + 1);
			case 1: // QR_PREVIOUS:
				if (record.GetPrevPosition() == noPosition)
					return Integer.toString(0);
				else
					return Integer.toString(record.GetPrevPosition() + 1);
			case 2: // QR_CHANGE:
				return rankChangeSymbol(record.GetPrevPosition(), record
						.GetPosition());
			case 3: // QR_PAGE:
				return Integer.toString(record.GetPage() + 1);
			case 4: // QR_BEST:
				return Integer.toString(record.GetBest() + 1);
			case priorityColumn: // QR_PRIORITY:
				return Integer.toString(record.GetAttachedQuery()
						.GetPriority());
			case 10: // QR_TITLE:
				return record.GetURLTitle();
			case 11: // QR_DESCRIPTION:
				return record.GetURLDescription();
			default:
				return null;
			}
		} else if (type == 3) {
			switch (columnIndex) {
			case 0:// SR_CURRENT:
				return Integer.toString(record.GetPosition() + 1);
			case 1:// SR_PREVIOUS:
				if (record.GetPrevPosition() == noPosition)
					return Integer.toString(0);
				else
					return Integer.toString(record.GetPrevPosition() + 1);
			case 2:// SR_CHANGE:
				return rankChangeSymbol(record.GetPrevPosition(), record
						.GetPosition());
			case 3: // SR_PAGE:
				return Integer.toString(record.GetPage() + 1);
			case 4: // SR_BEST:
				return Integer.toString(record.GetBest() + 1);
			case titleColumn: // SR_TITLE:
				return record.GetURLTitle();
			case 10: // SR_DESCRIPTION:
				return record.GetURLDescription();
			default:
				return null;
			}
		}
   	return null;
	}

	public static String toXmlRank(PageRank rank, String prefix, int source) {
		return toXmlRankWithIndent(rank, prefix, true, source);
	}

	public static String toXmlRankWithIndent(PageRank rank, String prefix, boolean indent, int source) {
		if(rank==null)
			return "";
		if(prefix==null)
			prefix="";
		String currentPos=null,prevPos=null; // this is position and prev pos
		// The source code decides the cast: 0 reads a GoogleRank, 1 an AlexaRank, and 2 and 3 a
		// MozRank formatted with twoDecimalFormat. The rank object must be of the matching class,
		// or the cast throws ClassCastException.
		switch(source){
			case 0:{
				GoogleRank gRank=(GoogleRank)rank;
				currentPos=String.valueOf(gRank.GetPageRank());
				prevPos=String.valueOf(gRank.GetPrevPageRank());
				break;
			}
			case 1:{
				AlexaRank aRank=(AlexaRank)rank;
				currentPos=String.valueOf(aRank.GetPageRank());
				prevPos=String.valueOf(aRank.GetPrevPageRank());
				break;
			}
			case 2:
			case 3:{
				MozRank mozRank=(MozRank)rank;
				currentPos=twoDecimalFormat.format(mozRank.GetPageRank());
				prevPos=twoDecimalFormat.format(mozRank.GetPrevPageRank());
				break;
			}
		}
		StringBuffer buffer = new StringBuffer();
		String sep="";
		String depth="";
		String position="";
		// With indent, the parts are split by LINE_SEPARATOR, and the rank element and its
		// children all get one tab after prefix. Without indent, the whole element is one line.
		// Example for source 0 with rank 4 and previous 3:
		// <googlerank><rank><position>4</position><previous>3</previous><lastdate>…</lastdate></rank></googlerank>.
		if(indent){
			sep=LINE_SEPARATOR;
			depth="\t";
			position="\t";
		}
		buffer.append(prefix);
		// Source 3 wraps the same MozRank fields in a domainmozrank element, where source 2 uses
		// mozrank.
		switch(source){
			case 0:
				buffer.append("<googlerank>");
				break;
			case 1:
				buffer.append("<alexarank>");
				break;
			case 2:
				buffer.append("<mozrank>");
				break;
			case 3:
				buffer.append("<domainmozrank>");
				break;
		}
		buffer.append(sep);
		buffer.append(prefix+depth);
		buffer.append("<rank>");
		buffer.append(sep);
		buffer.append(prefix+position);
		buffer.append("<position>");
		buffer.append(currentPos);
		buffer.append("</position>");
		buffer.append(sep);
		buffer.append(prefix+position);
		buffer.append("<previous>");
		buffer.append(prevPos);
		buffer.append("</previous>");
		buffer.append(sep);
		buffer.append(prefix+position);
		buffer.append("<lastdate>");
		buffer.append(rank.GetPrevPageRankDate());
		buffer.append("</lastdate>");
		buffer.append(sep);
		buffer.append(prefix+depth);
		buffer.append("</rank>");
		buffer.append(sep);
		buffer.append(prefix);
		switch(source){
			case 0:
				buffer.append("</googlerank>");
				break;
			case 1:
				buffer.append("</alexarank>");
				break;
			case 2:
				buffer.append("</mozrank>");
				break;
			case 3:
				buffer.append("</domainmozrank>");
				break;
		}
		return buffer.toString();
	}

	public static String getColumnHeader(int column,ReportTemplate source){
		// A null template or column -1 gives an empty string, while an unknown template type gives
		// null. Extension 4 counts as HTML and is passed on, so the report classes for types 0, 3
		// and 4 can pick HTML-specific keys. The key found is then looked up in the application
		// bundle.
		if(source==null || column==-1)
			return "";
		int type=source.getType();
		boolean isHtml=source.getExtension()==4;
		switch(type){
		case 0:
			 return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), CurrentRankReport.getColumnKeyFor(column,isHtml));
		case 1:
			 return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), TopSitesReport.getColumnKey(column));
		case 2:
			 return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), OverviewRankReport.getLabelKey(column));
		case 3:
			 return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), SERankReport.getColumnKey(column,isHtml));
		case 4:
			 return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), KeywordRankReport.getColumnKeyForm(column,isHtml));
		default:
			return null;
		}
	}

	public static String getReportCharset(int reportType) {
		// The argument is an extension code: 0 CSV, 2 the PDF font encoding, 3 text, 4 XML, 5
		// HTML, each read from the report preferences. Any other code, such as 1, gets UTF-8.
		switch (reportType) {
		case 0: {
			return ReportPreferencesPanel.getCsvEncoding();
		}
		case 2: {
			return ReportPreferencesPanel.getPdfFontEncoding();
		}
		case 3: {
			return ReportPreferencesPanel.getTxtEncoding();
		}
		case 4:{
			return ReportPreferencesPanel.getXmlEncoding();
		}
		case 5: {
			return ReportPreferencesPanel.getHtmlEncoding();
		}
		default:
			return "UTF-8";
		}
	}

	public static String getRankUrl(final RowSource rowSource) {
		// A page row (kind 2) yields the page URL through getItemDisplayText. A kind 0 row yields
		// the query URL registered for its row id, or null when there is none. Other kinds give
		// null.
		if (rowSource == null)
			return null;
		int rowType = rowSource.getKind();
		if (rowType == 2) {
			return getItemDisplayText(rowSource,false);
		} else if (rowType == 0) {
			URL url = SearchEngineRegistry.getQueryUrl(rowSource.getRowId());
			if (url != null)
				return url.toString();
		}
		return null;
	}

	// text shown for a page rank value, "-" when there is none
	public static String formatPageRank(PageRank rank){
		if(rank==null)
			return "-";
		// Negative values mean no rank and print "-". GoogleRank and AlexaRank print as integers,
		// and MozRank through twoDecimalFormat. A PageRank of any other class also prints "-".
		if(rank instanceof GoogleRank){
			int value=((GoogleRank)rank).GetPageRank();
			if(value<0)
				return "-";
			return String.valueOf(value);
		}
		if(rank instanceof AlexaRank){
			int value=((AlexaRank)rank).GetPageRank();
			if(value<0)
				return "-";
			return String.valueOf(value);
		}
		if(rank instanceof MozRank){
			float value=((MozRank)rank).GetPageRank();
			if(value<0.0f)
				return "-";
			return twoDecimalFormat.format(value);
		}
		return "-";
	}

	public static void printCell(PrintWriter pw, ReportTemplate settings, int column, int row, String separator)
	{
		// Writes nothing unless pw, settings and separator are all given and the template's
		// no-results option is on. The cell is the template's competition value for the column and
		// row, CSV-escaped and followed by the separator. getCompetition must return non-null
		// here, or toString throws.
		if (separator == null || pw == null || settings == null || !settings.isNoResults())
			return;

		String tempCell = "";

		tempCell = settings.getCompetition(column, row).toString();

		pw.print(ReportHtmlHelper.csvEscape((Object) tempCell));
		pw.print(separator);
	}

	public static void writeLegend(PrintWriter pw, ReportTemplate settings, String separator)
	{
		// The header row is framed by line breaks. Types 0, 3 and 4 list the headers of the
		// selected columns. Type 1 first writes fixed labels (modify, optional competition, search
		// engine, position, URL) and then the selected columns. Any other type writes only the two
		// line breaks. Every cell is followed by the separator, so rows end with a trailing one.
		if (settings == null || pw == null)
			return;

		pw.println();

		switch (settings.getType())
		{
		case 0:
		case 3:
		case 4:
			writeIndexedColumns(pw, settings, separator);
			break;
		case 1:
		{
			pw.print(ReportHtmlHelper.csvEscape((Object) keywordsModifyLabel) + separator);

			writeCompetitionHeader(pw, settings, separator);

			pw.print(ReportHtmlHelper.csvEscape((Object) crSe) + separator);
			pw.print(ReportHtmlHelper.csvEscape((Object) crPos) + separator);
			pw.print(ReportHtmlHelper.csvEscape((Object) urlLabel) + separator);

			int[] cols = settings.getSelectedColumns();
			if (cols != null)
			{
				for (int i = 0; i < cols.length; i++)
				{
					String header = getColumnHeader(cols[i], settings);
					pw.print(ReportHtmlHelper.csvEscape((Object) header) + separator);
				}
			}
			break;

		}
		}
		pw.println();
	}

	public static void runExternalCommand(ReportTemplate settings) throws IOException
	{
		// Only export templates with a non-blank command run anything. The parameter string is
		// appended after one space, even when it is empty. Runtime.exec(String) splits the
		// resulting line at whitespace, so a program path or argument containing spaces becomes
		// several tokens.
		if (settings == null || !settings.isExportReport())
			return;

		String cmd = settings.getCommand();

		if (cmd == null)
			return;

		cmd = cmd.trim();
		// if it is empty then no command execution should be performed
		if (cmd.length() == 0)
			return;

		cmd = cmd + " " + settings.getCommandParam();

		File curDir = new File(settings.getBaseDir());

		Runtime rt = Runtime.getRuntime();
		// The external command runs with the report base directory as its working directory; its
		// standard output is drained and discarded by a separate thread, its error stream read here.
		Process process = rt.exec(cmd, null, curDir);
		// Standard output is read on its own daemon thread because this thread reads standard
		// error to the end. If stdout were left unread, a child that writes a lot to it could fill
		// the pipe and stall before closing stderr. As a daemon, the drain thread does not keep
		// the JVM running.
		final InputStream out = process.getInputStream();
		Thread drain = new Thread()
		{
			public void run()
			{
				byte[] buf = new byte[4096];
				try
				{
					while (out.read(buf) != -1)
					{
					}
					out.close();
				}
				catch (IOException err)
				{
				}
			}
		};
		drain.setDaemon(true);
		drain.start();
		InputStream in = process.getErrorStream();

		if (in == null)
			return;

		BufferedReader input = null;

		try
		{
			input = new BufferedReader(new InputStreamReader(in));
			String line;
			StringBuffer buffer = new StringBuffer();
			// Reading stops when stderr is closed, normally when the process ends. The method does
			// not call waitFor, so the exit code is never checked. Any text collected is logged at
			// INFO, and read errors are ignored.
			while ((line = input.readLine()) != null)
			{
				buffer.append(line).append(LINE_SEPARATOR);
			}

			if (buffer.length() > 0)
				AbstractApplication.log(Level.INFO, "Errors when executing " + cmd + "\r\n" + buffer);
		}
		catch (Exception err)
		{

		}
		finally
		{
			try
			{
				if (input != null)
					input.close();
			}
			catch (IOException err)
			{
			}
		}
	}

	public static String columnTitle(ReportTemplate settings, boolean swaped)
	{
		// Grouping 0 counts as grouped, and swaped inverts that. Input type 0 picks URL or query,
		// 1 picks URL or search engine, and 2 picks search engine or query, taking the first of
		// each pair when grouped. Other input types give null. Example: input type 2 with grouping
		// 0 and swaped true becomes ungrouped and yields the query title.
		boolean grouped = false;

		int inputType = settings.getOverviewInputType();

		grouped = settings.getGrouping() == 0;
		if (swaped)
		{
			grouped = !grouped;
		}

		ResourceBundle bundle = Application.getResourceBundle();
		switch (inputType)
		{
		case 0:
		{
			return (grouped ? bundle.getString("url.title") : bundle.getString("query.title"));
		}
		case 1:
		{
			return (grouped ? bundle.getString("url.title") : bundle.getString("se.title"));
		}
		case 2:
		{
			return (grouped ? bundle.getString("se.title") : bundle.getString("query.title"));
		}
		}

		return null;
	}

	public static void zipOutput(ReportTemplate settings)
	{
		// Nothing happens unless the template asks for a zip. The archive goes into the base
		// directory and is named after the folder name, e.g. base "/r" and folder "rep" give
		// "/r/rep.zip"; a separator is added only when the base path lacks one. Its content is the
		// output file path, handed to FileUtils.addFileToZip together with the base directory.
		// Errors are only logged at INFO, so callers cannot tell whether the archive was written.
		if (!settings.isRankGenerateAsZip())
			return;

		ZipOutputStream zipout = null;
		try
		{
			String folderName = settings.getFolderName();

			// name of the zip file
			StringBuffer temp = new StringBuffer(settings.getBaseDir());
			if (!settings.getBaseDir().endsWith(File.separator))
			{
				temp.append(File.separator);
			}
			temp.append(folderName);
			temp.append(".zip");

			// name of the folder that will be added to the resulted zip.
			String inputFilename = settings.getOutputFilePath();

			// the zipped folder with results.
			File in = new File(inputFilename);

			zipout = new ZipOutputStream(new FileOutputStream(new File(temp.toString())));

			FileUtils.addFileToZip(zipout, in, settings.getBaseDir());

			zipout.close();
		}
		catch (Exception err)
		{
			AbstractApplication.log(Level.INFO, err.getMessage(), err);
		}
		finally
		{
			if (zipout != null)
			{
				try
				{
					zipout.close();
				}
				catch (IOException err1)
				{
				}
			}
		}
	}

	// Picks the overview net gain/loss row label for an input type; swapped selects the label of the
	// other grouping.
	public static String overviewLabel(int labelKind, boolean swapped, int inputType)
	{
		// Label kind 0 selects the net gain/loss label and 1 the gain/loss per item label; any other
		// kind or input type gives null.
		if (labelKind == 0)
		{
			// Example: label kind 0, not swapped, input type 2 gives the keyword net gain/loss
			// label. The swapped case with input type 1 gives the search engine one.
			if (swapped)
			{
				switch (inputType)
				{
				case 0:
					return OverviewRankReport.netGainLossKeywords;
				case 1:
				case 2:
					return OverviewRankReport.netGainLossSe;
				}
			}
			else
			{
				switch (inputType)
				{
				case 0:
				case 1:
					return OverviewRankReport.netGainLossUrl;
				case 2:
					return OverviewRankReport.netGainLossKeywords;
				}
			}
		}
		else if (labelKind == 1)
		{
			if (swapped)
			{
				switch (inputType)
				{
				case 0:
					return OverviewRankReport.gainLossPerKeywords;
				case 1:
				case 2:
					return OverviewRankReport.gainLossPerSe;
				}
			}
			else
			{
				switch (inputType)
				{
				case 0:
				case 1:
					return OverviewRankReport.gainLossPerUrl;
				case 2:
					return OverviewRankReport.gainLossPerKeywords;
				}
			}
		}
		return null;
	}

	public static String formatPageRank2(PageRank pageRank)
	{
		// Prints the current value followed by the signed change. Only the value is printed when
		// there is no previous value (-1) or no change, and a negative current value prints "-".
		// For GoogleRank and MozRank a lower current value gets "-": 3 after 5 prints "3-2", and 5
		// after 3 prints "5+2". For AlexaRank the signs are reversed, so 120 after 100 prints
		// "120-20".
		if (pageRank == null)
			return "-";

		if (pageRank instanceof GoogleRank)
		{
			GoogleRank prank = (GoogleRank) pageRank;
			int rank = prank.GetPageRank();
			if (rank < 0)
				return "-";

			int preRank = prank.GetPrevPageRank();
			if (preRank == -1)
				if (rank >= 0)
					return Integer.toString(rank);
				else
					return "-";

			if (rank == preRank)
				return Integer.toString(rank);

			if (rank < preRank)
				return rank + "-" + Math.abs((preRank - rank));
			else
				return rank + "+" + Math.abs((preRank - rank));
		}
		else if (pageRank instanceof AlexaRank)
		{
			AlexaRank prank = (AlexaRank) pageRank;
			int rank = prank.GetPageRank();
			if (rank < 0)
				return "-";

			int preRank = prank.GetPrevPageRank();
			if (preRank == -1)
				if (rank >= 0)
					return Integer.toString(rank);
				else
					return "-";

			if (rank == preRank)
				return Integer.toString(rank);

			if (rank > preRank)
				return rank + "-" + Math.abs((preRank - rank));
			else
				return rank + "+" + Math.abs((preRank - rank));
		}
		else if (pageRank instanceof MozRank)
		{
			MozRank prank = (MozRank) pageRank;
			float rank = prank.GetPageRank();
			if (rank < 0)
				return "-";

			float preRank = prank.GetPrevPageRank();
			if (preRank == -1)
				if (rank >= 0)
					return twoDecimalFormat.format(rank);
				else
					return "-";

			if (rank == preRank)
				return twoDecimalFormat.format(rank);

			if (rank < preRank)
			{
				return twoDecimalFormat.format(rank) + "-" + twoDecimalFormat.format(Math.abs((preRank - rank)));
			}
			else
			{
				return twoDecimalFormat.format(rank) + "+" + twoDecimalFormat.format(Math.abs((preRank - rank)));
			}
		}

		return "-";
	}

	public static void addToPdf(Collection data, ReportTemplate settings, Document document) throws Exception
	{
		// Adds the visibility section only when the template has it on and is neither type 1 nor
		// type 5. The column list comes from fillUnassigned, which orders the enabled visibility
		// columns by their stored positions. Type 2 gets the localized visibility title and other
		// types an empty title paragraph. PdfVisibilityReport.resetState runs before the page
		// rectangle and layout are prepared, and page reports get transposed tables.
		int type = settings.getType();
		if (type == 1 || type == 5 || !settings.isVisibility())
		{
			return;
		}

		int[] cols = settings.getVisibilityColumnOrder();
		cols = ReportUtils.fillUnassigned(cols, settings.getVisibilityEnabledColumns());
		String title = null;

		if (settings.getType() == 2 || settings.getType() == 5)
		{
			title = LocalizedStrings.getString(resourceBundle, "report.visibility");
		}
		else
		{
			title = "";
		}

		Font fnt = getCachedFont(ReportPreferencesPanel.getPdfFontSize(), Font.BOLDITALIC, Color.BLACK);
		Chunk chunk = new Chunk(title, fnt);
		Paragraph df = new Paragraph(new Phrase(14f, chunk));
		df.setAlignment(Element.ALIGN_LEFT);
		document.add(df);
		Paragraph par = new Paragraph(Application.LINE_SEPARATOR);
		par.setLeading(10);
		document.add(par);

		PdfVisibilityReport.resetState();

		Rectangle pageRectangle = PdfVisibilityReport.rectangleFor(settings);

		PdfVisibilityReport.prepareLayout(settings, data, cols, pageRectangle);
		if (VisibilityReport2.isPageReport(settings))
		{
			PdfVisibilityReport.addTransposedTables(settings, data, document, pageRectangle, cols);
		}
		else
		{
			PdfVisibilityReport.addTables(settings, data, document, pageRectangle, cols);
		}
	}

	public static void writeXml(Collection data, ReportTemplate settings, PrintWriter pw, String separator)
	{
		// Same gating and column order as addToPdf. The table is wrapped in a visibilityforall
		// element for type 2 and a visibility element otherwise. separator serves as the indent
		// before both tags, e.g. "\t" gives "\t<visibilityforall>".
		int type = settings.getType();
		if (type == 1 || type == 5 || !settings.isVisibility())
		{
			return;
		}

		int[] cols = settings.getVisibilityColumnOrder();
		cols = ReportUtils.fillUnassigned(cols, settings.getVisibilityEnabledColumns());
		String tagSuffix = null;

		if (type != 2)
		{
			tagSuffix = "visibility>";
		}
		else
		{
			tagSuffix = "visibilityforall>";
		}

		pw.println(separator + "<" + tagSuffix);
		XmlReportWriter.writeTableIndented(settings, pw, data,cols,separator);
		pw.println(separator + "</" + tagSuffix);

	}

	public static int writeExcelSection(Collection data, ReportTemplate settings, HSSFWorkbook wb, HSSFSheet sheet, int rowIndex, short columnWidth)
	{
		// Returns the next free row index, or rowIndex unchanged when the section is skipped. The
		// layout is an empty row, a title row in a bold italic font built from the XLS
		// preferences, the value rows or table, then another empty row. Row indexes are cast to
		// short when the rows are created.
		int type = settings.getType();
		if (type == 1 || type == 5 || !settings.isVisibility())
		{
			return rowIndex;
		}
		
		int[] cols = settings.getVisibilityColumnOrder();
		cols = ReportUtils.fillUnassigned(cols, settings.getVisibilityEnabledColumns());
		String title = null;

		HSSFRow row = sheet.createRow((short) rowIndex);
		row.createCell(0).setCellValue("");
		row.getCell(0).getCellStyle().setBorderBottom(HSSFCellStyle.BORDER_NONE);
		rowIndex++;

		if (settings.getType() == 2 || settings.getType() == 5)
		{
			title = LocalizedStrings.getString(resourceBundle, "report.visibility");
		}
		else
		{
			title = "";
		}
		
		row = sheet.createRow((short) rowIndex);
		row.createCell(0).setCellValue(title);

		HSSFCellStyle style = wb.createCellStyle();
		HSSFFont font = wb.createFont();
		font.setFontHeightInPoints(ReportPreferencesPanel.getExcelFontSize());
		font.setFontName(ReportPreferencesPanel.getExcelFont());
		font.setColor((short) 0);
		font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
		font.setItalic(true);
		style.setFont(font);
		row.getCell(0).setCellStyle(style);

		rowIndex++;

		VisibilityExcelReport.resetCaches();

		if (VisibilityReport2.isPageReport(settings))
		{
			rowIndex = VisibilityExcelReport.writeValueRows(settings, data, cols, wb, sheet, rowIndex, columnWidth);
		}
		else
		{
			rowIndex = VisibilityExcelReport.writeValueTable(settings, data, cols, wb, sheet, rowIndex, columnWidth);
		}

		row = sheet.createRow((short) rowIndex);
		row.createCell(0).setCellValue("");
		row.getCell(0).getCellStyle().setBorderBottom(HSSFCellStyle.BORDER_NONE);
		rowIndex++;

		return rowIndex;
	}

	public static void writeTextReport(Collection data, ReportTemplate settings, PrintWriter pw)
	{
		// The title is padded to 40 characters. Page reports split the columns into pages, other
		// reports split the data rows, and perPage 0 writes everything at once. The page count is
		// a ceiling division: 10 columns at 4 per page give 10/4 = 2, and the remainder of 0.5
		// adds a third page. The pages then start at offsets 0, 4 and 8.
		int type = settings.getType();
		if (type == 1 || type == 5 || !settings.isVisibility())
		{
			return;
		}

		int[] cols = settings.getVisibilityColumnOrder();
		cols = ReportUtils.fillUnassigned(cols, settings.getVisibilityEnabledColumns());
		String title = null;

		if (settings.getType() == 2 || settings.getType() == 5)
		{
			title = LocalizedStrings.getString(resourceBundle, "report.visibility");
		}
		else
		{
			title = "";
		}
		pw.println(padString(title, 40, 0));

		TextReportWriter.resetCounters();

		if (VisibilityReport2.isPageReport(settings))
		{
			// Width and per-page count are computed from the column count here and from the row
			// count in the other branch, matching what each branch splits into pages.
			int columnWidth = TextReportWriter.getColumnWidth(settings, cols.length);
			int perPage = TextReportWriter.getColumnsPerPage(settings, cols.length);
			if (perPage == 0)
			{
				TextReportWriter.writeRecordsAll(settings, data, pw, cols, columnWidth, perPage);
			}
			else
			{
				int pages = cols.length / perPage;
				if (((float) cols.length / perPage - pages) > 0)
					pages++;
				for (int i = 0; i < pages; i++)
				{
					TextReportWriter.writeRecords(settings, data, pw, cols, columnWidth, perPage, i * perPage);
				}
			}
		}
		else
		{
			int columnWidth = TextReportWriter.getColumnWidth(settings, data.size());
			int perPage = TextReportWriter.getColumnsPerPage(settings, data.size());

			if (perPage == 0)
			{
				TextReportWriter.writeVisibleColumnsAll(settings, data, pw, cols, columnWidth, perPage);
			}
			else
			{
				int pages = data.size() / perPage;
				if (((float) data.size() / perPage - pages) > 0)
					pages++;
				for (int i = 0; i < pages; i++)
				{
					TextReportWriter.writeVisibleColumns(settings, data, pw, cols, columnWidth, perPage, i * perPage);
				}
			}
		}
	}

	public static void writeRecords(Collection data, ReportTemplate settings, PrintWriter pw, String separator)
	{
		// CSV counterpart of addToPdf, with the same gating and column order. It writes a
		// CSV-escaped title line, empty for types other than 2, then the page table or the
		// visibility table through ExcelReportWriter.
		int type = settings.getType();
		if (type == 1 || type == 5 || !settings.isVisibility())
		{
			return;
		}

		int[] cols = settings.getVisibilityColumnOrder();
		cols = ReportUtils.fillUnassigned(cols, settings.getVisibilityEnabledColumns());
		String title = null;

		if (settings.getType() == 2 || settings.getType() == 5)
		{
			title = LocalizedStrings.getString(resourceBundle, "report.visibility");
		}
		else
		{
			title = "";
		}

		pw.println(ReportHtmlHelper.csvEscape((Object) title));

		if (VisibilityReport2.isPageReport(settings))
		{
			ExcelReportWriter.writePageTable(settings, cols, data, pw, separator);
		}
		else
		{
			ExcelReportWriter.writeVisibilityTable(cols, data, pw, separator, settings);
		}
	}

	public static PdfPCell createPdfCell(String text) throws Exception
	{
		// Centered, non-wrapping cell with only a 1-point bottom border, in the normal PDF font at
		// the preference size. addSummaryTable uses it for both the header row and the value row.
		Font font = getCachedFont(ReportPreferencesPanel.getPdfFontSize(), Font.NORMAL, Color.BLACK);
		Chunk chunk = new Chunk(text, font);
		PdfPCell cell = new PdfPCell(new Phrase(20f, chunk));
		cell.setLeading(subtractFloat(ReportPreferencesPanel.getPdfFontSize(), -5.0F), 0);
		cell.setBorder(Rectangle.BOTTOM);
		cell.setBorderWidth(1);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setNoWrap(true);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		return cell;
	}
	/**
	 * Rank records with an index and an optional total. The total stays null when the two-argument
	 * constructor is used.
	 */
	public static class RankSlice
	{
		public RankData[] rankData;
		public int index;
		public Integer total;

		public RankSlice(RankData[] rankData, int index)
		{
			super();
			this.rankData = rankData;
			this.index = index;
		}

		public RankSlice(RankData[] rankData, Integer total, int index)
		{
			super();
			this.rankData = rankData;
			this.index = index;
			this.total = total;
		}

}

	private static String cellValue(int columnId, int columnSet, RankData data, String keyword, String embedded, String region, String languaje)
	{
		// columnSet is the template type and selects one column numbering. Set 0 covers columns 0
		// to 14, including GoogleRank, AlexaRank and MozRank values. Sets 3 and 4 put display
		// string, region, keyword and language in different slots. Sets 1 and 2 cover only change
		// and page-rank columns, where a missing rank prints "-". Columns not listed for the set,
		// and any other set, give null.
		if (columnSet == 0)
		{
			switch (columnId)
			{
			case 0:
				return formatIndex(data.GetPosition());
			case 1:
				return formatIndex(data.GetPrevPosition());
			case 2:
				return rankChangeSymbol(data.GetPrevPosition(), data.GetPosition());
			case 3:
				return formatIndex(data.GetPage());
			case 4:
				return formatIndex(data.GetBest());
			case 5:
				return formatPageRank2(data.GetGooglePageRank());
			case 6:
				return formatPageRank2(data.GetAlexaPageRank());
			case 7:
				return data.GetDisplayString();
			case 8:
				return region;
			case 9:
				return keyword;
			case 10:
				return languaje;
			case 11:
				return data.GetURLTitle();
			case 12:
				return data.GetURLDescription();
			case 13:
				return formatPageRank2(data.GetMozPageRank());
			case 14:
				return formatPageRank2(data.GetDomainMozRank());

			}
		}
		else if (columnSet == 4)
		{
			switch (columnId)
			{
			case 0:
				return formatIndex(data.GetPosition());
			case 1:
				return formatIndex(data.GetPrevPosition());
			case 2:
				return rankChangeSymbol(data.GetPrevPosition(), data.GetPosition());
			case 3:
				return formatIndex(data.GetPage());
			case 4:
				return formatIndex(data.GetBest());
			case 5:
				return data.GetDisplayString();
			case 6:
				return keyword;
			case 7:
				return region;
			case 8:
				return languaje;
			case 9: // Priority
				return numberOrDash(data.GetAttachedQuery().GetPriority(), false);
			case 10: // Title
				return data.GetURLTitle();
			case 11: // Description
				return data.GetURLDescription();
			case 12:
				return embedded;
			}
		}
		else if (columnSet == 3)
		{
			switch (columnId)
			{
			case 0:
				return formatIndex(data.GetPosition());
			case 1:
				return formatIndex(data.GetPrevPosition());
			case 2:
				return rankChangeSymbol(data.GetPrevPosition(), data.GetPosition());
			case 3:
				return formatIndex((data.GetPage()));
			case 4:
				return formatIndex((data.GetBest()));
			case 5:
				return data.GetDisplayString();
			case 6:
				return region;
			case 7:
				return keyword;
			case 8:
				return languaje;
			case 9:
				return data.GetURLTitle();
			case 10:
				return data.GetURLDescription();
			}
		}
		else if (columnSet == 1)
		{
			switch (columnId)
			{
			case 0:
				return rankChangeSymbol(data.GetPrevPosition(), data.GetPosition());

			case 1:
				GoogleRank rank2 = data.GetGooglePageRank();
				if (rank2 != null)
				{
					return numberOrDash(rank2.GetPageRank(), false);
				}
				else
				{
					return "-";
				}

			case 2:
				AlexaRank tempRank = data.GetAlexaPageRank();
				if (tempRank != null)
				{
					return numberOrDash(((tempRank).GetPageRank()), false);
				}
				else
				{
					return "-";
				}

			case 5:
				MozRank mozRank = data.GetMozPageRank();
				if (mozRank != null)
				{
					return floatOrDash(mozRank.GetPageRank(), false);
				}
				else
				{
					return "-";
				}

			case 6:
				MozRank domainRank = data.GetDomainMozRank();
				if (domainRank != null)
				{
					return floatOrDash(domainRank.GetPageRank(), false);
				}
				else
				{
					return "-";
				}
			}
		}
		else if (columnSet == 2)
		{
			switch (columnId)
			{
			case 0:
				GoogleRank tempRank = data.GetGooglePageRank();
				if (tempRank != null)
				{
					return numberOrDash(tempRank.GetPageRank(), false);
				}
				else
				{
					return "-";
				}

			case 1:
				AlexaRank alexaRank = data.GetAlexaPageRank();
				if (alexaRank != null)
				{
					return numberOrDash(alexaRank.GetPageRank(), false);
				}
				else
				{
					return "-";
				}
			case 2:
				MozRank mozRank = data.GetMozPageRank();
				if (mozRank != null)
				{
					return floatOrDash(mozRank.GetPageRank(), false);
				}
				else
				{
					return "-";
				}

			case 3:
				MozRank domainRank = data.GetDomainMozRank();
				if (domainRank != null)
				{
					return floatOrDash(domainRank.GetPageRank(), false);
				}
				else
				{
					return "-";
				}
			}
		}

		// column not available;
		return null;
	}

	/**
	 * HSSFColor palette table. It is filled on the first getPaletteIndex call that misses
	 * colorCache and kept afterwards.
	 */
	private static Hashtable nameCache = null;
	
	public static void addSummaryTable(ReportTemplate g_, AbstractList itemsList, Document doc,
			boolean exportingTopSites) throws Exception {

		// Nothing is added unless the template shows a table summary. One PDF row of localized
		// headers is followed by one row of counts from buildRankSummary, with 0 printed as "-".
		// The top-sites flag selects both the column keys and the value accessor, so headers and
		// values always come from the same summary table class.
		if (!g_.isDisplayTableSummary())
			return;

		DomainRow summaryValues = buildRankSummary(itemsList);
		String[] columns = !exportingTopSites ? ReportSummaryTable.kItems
				: TopSitesOutputPanel.TopSitesReportSummaryTable.kItems;

		PdfPTable tbl = new PdfPTable(columns.length);
		tbl.setWidthPercentage(100);
		for (String column : columns) {
			tbl.addCell(createPdfCell(LocalizedStrings.getString(resourceBundle,
					column)));
		}

		for (int iii = 0; iii < columns.length; ++iii) {
			int value = !exportingTopSites ? ReportSummaryTable.GetValueAt(
					summaryValues, iii) : TopSitesOutputPanel.TopSitesReportSummaryTable
					.GetValueAt(summaryValues, iii);
			if (value == 0) {
				tbl.addCell(createPdfCell("-"));
			} else {
				tbl.addCell(createPdfCell(Integer.toString(value)));
			}
		}

		doc.add(tbl);
	}
	
	public static void writeSummaryText(ReportTemplate g_, AbstractList itemsList, int lineWidth,
			PrintWriter pw, boolean exportingTopSites) {

		if (!g_.isDisplayTableSummary())
			return;

		// Each column gets 100 / columns percent of lineWidth, by integer division, centered. For
		// example, lineWidth 80 and 5 columns give 20 percent, or 16 characters per field. Headers
		// and values each form one line, padded again to lineWidth and centered, with 0 printed as
		// "-".
		DomainRow summaryValues = buildRankSummary(itemsList);
		String[] columns = !exportingTopSites ? ReportSummaryTable.kItems
				: TopSitesOutputPanel.TopSitesReportSummaryTable.kItems;

		StringBuffer line0 = new StringBuffer();
		StringBuffer line1 = new StringBuffer();

		int fieldWidth = 100 / (columns.length);
		for (String column : columns) {
			line0.append(formatPaddedValue(lineWidth, LocalizedStrings.getString(
					resourceBundle, column), fieldWidth, 2));

		}
		pw.println(padString(line0.toString(), lineWidth, 2));

		for (int iii = 0; iii < columns.length; ++iii) {
			int value = !exportingTopSites ? ReportSummaryTable.GetValueAt(
					summaryValues, iii) : TopSitesOutputPanel.TopSitesReportSummaryTable
					.GetValueAt(summaryValues, iii);
			if (value == 0) {
				line1.append(formatPaddedValue(lineWidth, "-", fieldWidth, 2));
			} else {
				line1.append(formatPaddedValue(lineWidth,
						Integer.toString(value), fieldWidth, 2));
			}
		}
		pw.println(padString(line1.toString(), lineWidth, 2));
	}

	/**
	 * Writes a table summary for current rankings at top
	 */
	public static void writeSummarySheet(ReportTemplate g_, AbstractList itemsList, int rowIndex,
			HSSFSheet sheet, HSSFWorkbook wb, boolean exportingTopSites) {

		// Gated by isUseTableSummaryOff, where the PDF and text versions use
		// isDisplayTableSummary. The header row goes to rowIndex and the values to rowIndex + 1,
		// and the new index is not returned, so the caller must skip those two rows itself. Style
		// changes are made on each new cell's current style object.
		if (!g_.isUseTableSummaryOff())
			return;

		DomainRow summaryValues = buildRankSummary(itemsList);
		String[] columns = !exportingTopSites ? ReportSummaryTable.kItems
				: TopSitesOutputPanel.TopSitesReportSummaryTable.kItems;

		HSSFRow row = sheet.createRow((short) rowIndex);
		int iii;
		HSSFCellStyle st;
		for (iii = 0; iii < columns.length; ++iii) {
			row.createCell(iii).setCellValue(
					LocalizedStrings.getString(resourceBundle, columns[iii]));
			st = row.getCell(iii).getCellStyle();
			st.setBorderBottom(HSSFCellStyle.BORDER_NONE);
			st.setAlignment(HSSFCellStyle.ALIGN_CENTER);
			st.setFont(getCachedFont(wb, (short) 0, false));
		}
		// add values
		rowIndex++;
		row = sheet.createRow((short) rowIndex);
		for (iii = 0; iii < columns.length; ++iii) {
			int value = !exportingTopSites ? ReportSummaryTable.GetValueAt(
					summaryValues, iii) : TopSitesOutputPanel.TopSitesReportSummaryTable
					.GetValueAt(summaryValues, iii);
			if (value == 0) {
				row.createCell(iii).setCellValue("-");
			} else {
				row.createCell(iii).setCellValue(Integer.toString(value));
			}
			st = row.getCell(iii).getCellStyle();
			st.setBorderBottom(HSSFCellStyle.BORDER_NONE);
			st.setAlignment(HSSFCellStyle.ALIGN_CENTER);
			st.setFont(getCachedFont(wb, (short) 0, false));
		}
	}

	/**
	 * Builds a summary of current rankings for each entity
	 * 
	 * @return summary of rankings, or null when there is no list
	 */
	public static DomainRow buildRankSummary(AbstractList dataList) {
		// Returns null for a null list and an empty summary for an empty one. Top-sites cells
		// become rank records with only URL, position and previous position set, and -1 elsewhere.
		// Every other element must be a RankData. Each record is counted once through
		// recordOverview.
		if (dataList == null) {
			return null;
		}
		DomainRow emptyRow = new DomainRow();

		Iterator iter = dataList.iterator();
		while (iter.hasNext()) {

			Object next = iter.next();
			RankData rankData = null;
			if (next instanceof CellData) {
				CellData cell = (CellData) next;
				rankData = new RankData(cell.GetURL(), -1, cell.mPosition, -1,
						cell.mPrevPosition);
			} else {
				rankData = (RankData) next;
			}

			emptyRow.recordOverview(rankData);

		}
		return emptyRow;
	}
	
	private static void writeCompetitionHeader(PrintWriter pw, ReportTemplate g_, String separator) {
		// Adds the competition column header only when the no-results option is on, the same
		// condition under which printCell writes the competition values.
		if (g_.isNoResults()) {
			pw.print(csvEscape(competitionLabel));
			pw.print(separator);
		}
	}
	
	private static void writeIndexedColumns(PrintWriter pw, ReportTemplate g_, String separator) {

		// Writes one CSV-escaped header per selected column, each followed by the separator. The
		// template must return a non-null selection.
		int[] selectedColumns = g_.getSelectedColumns();

		for (int iii = 0; iii < selectedColumns.length; iii++) {
			pw.print(csvEscape(getColumnHeader(selectedColumns[iii], g_))
					+ separator);
		}
	}
	
	public static void writeHeaderRowWithDates(PrintWriter pw, ReportTemplate g_, String separator,
			Vector dayVector) {
		// Header order: modify label, optional competition, search engine, URL, then one
		// CSV-escaped date per Julian day in dayVector. The two date-row writers below use other
		// orders and do not escape the dates.
		pw.print(csvEscape(keywordsModifyLabel) + separator);
		writeCompetitionHeader(pw, g_, separator);

		pw.print(csvEscape(crSe) + separator);
		pw.print(csvEscape(urlLabel) + separator);

		for (int jjj = 0; jjj < dayVector.size(); jjj++) {
			pw.print(csvEscape(AbstractApplication.GetDateFormatter()
					.formatJulianDay((JulianDay) dayVector.get(jjj)))
					+ separator);
		}
		pw.println();
	}
	
	public static void writeCsvRowWithDates(PrintWriter pw, ReportTemplate g_, String separator,
			Vector dayVector) {
		// Header order: search engine, URL, keyword category, modify label, optional competition,
		// then the dates without escaping.
		pw.print(csvEscape(crSe) + separator);
		pw.print(csvEscape(urlLabel) + separator);
		pw.print(csvEscape(keywordCategory) + separator);
		pw.print(csvEscape(keywordsModifyLabel) + separator);

		writeCompetitionHeader(pw, g_, separator);

		for (int jjj = 0; jjj < dayVector.size(); jjj++) {
			pw.print(AbstractApplication.GetDateFormatter().formatJulianDay(
					(JulianDay) dayVector.get(jjj))
					+ separator);
		}
		pw.println();
	}
	
	public static void writeReportDataRow(PrintWriter pw, ReportTemplate g_, String separator,
			Vector dayVector) {
		// Header order: modify label, optional competition, URL, search engine, then the dates
		// without escaping.
		pw.print(csvEscape(keywordsModifyLabel) + separator);
		writeCompetitionHeader(pw, g_, separator);

		pw.print(csvEscape(urlLabel) + separator);
		pw.print(csvEscape(crSe) + separator);
		for (int jjj = 0; jjj < dayVector.size(); jjj++) {
			pw
					.print(AbstractApplication.GetDateFormatter()
							.formatJulianDay((JulianDay) dayVector
									.get(jjj))
							+ separator);
		}

		pw.println();
	}
	
	public static String getSectionTitle(int id_) {
		// Id 0 gives the search engine title, 1 the query title, 2 the URL title, and any other id
		// null.
		String dataTitle = null;
		switch (id_) {
		case 2:
			dataTitle = resourceBundle
					.getString("url.title");
			break;
		case 0:
			dataTitle = resourceBundle
					.getString("se.title");
			break;
		case 1:
			dataTitle = resourceBundle
					.getString("query.title");
			break;
		}
		return dataTitle;
	}
	
	public static boolean matchesFilter(Filter filter, OverviewRankData ard[]) {
		// A null filter keeps every row. A row whose cells are all null is dropped, and so is an
		// empty array. With filter id 3, a row is dropped when every cell has a position of 0 or
		// more, and kept when at least one cell is null or unranked, e.g. cells {null, position 2}
		// are kept. Any other id keeps the row.
		if (filter == null) {
			return true;
		}
		boolean allNull = allNull(ard);
		if (!allNull) {
			if (filter.GetID() == 3) {
				if (allHavePosition(ard)) {
					return false;
				}
				return true;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * True for an empty array; false at the first null cell or negative position.
	 */
	public static boolean allHavePosition(OverviewRankData ard[]) {
		for (int i = 0; i < ard.length; i++) {
			if (ard[i] == null) {
				return false;
			}
			if (ard[i].GetPosition() < 0) {
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Also true for an empty array, which is why matchesFilter drops a row that has no cells.
	 */
	public static boolean allNull(OverviewRankData ard[]) {
		for (int i = 0; i < ard.length; i++) {
			if (ard[i] != null) {
				return false;
			}
		}

		return true;
	}
	
	public static String formatSignedCount(int i) {
		String s1 = null;
		// The sign is the first character of a rankChangeSymbol result. For a positive count,
		// rankChangeSymbol(1, 0) gives "+1", so 5 prints "5 (+)". For a negative count,
		// rankChangeSymbol(0, 1) gives "-1", so -3 prints "3 (-)". Zero prints rankChangeSymbol(0,
		// 0), which is "-".
		if (i > 0) {
			String s = rankChangeSymbol(1, 0);
			if (s.length() > 0) {
				String s2 = s.substring(0, 1);
				s = " (" + s2 + ")";
			}
			s1 = i + s;
		} else {
			if (i == 0) {
				s1 = rankChangeSymbol(0, 0);
			} else {
				String s = rankChangeSymbol(0, 1);
				if (s.length() > 0) {
					s = s.substring(0, 1);
					s = " (" + s + ")";
				}
				int j = Math.abs(i);
				s1 = j + s;
			}
		}
		return s1;
	}
	
	public static ArrayList buildOverviewRows(HashMap map, Collection seCollection,
			Collection collection, Collection collection2,
			OverviewRankComparator comparator, Filter filter, String query_id,
			int keywordsViewMode, boolean isUrlTree, int overviewRowType,
			DomainRow summaryValues, boolean fillEmptyCells_,
			ArrayList alreadyNotifiedDates,
			DatabaseDelegate dataSource, CompetitionResultSet competitionResults) {
		// Same as buildOverviewRowsForCategory with no query category, so no cell is dropped
		// because of its query's category.
		return buildOverviewRowsForCategory(map, seCollection, collection,
				collection2, comparator, null, filter, query_id,
				keywordsViewMode, isUrlTree, overviewRowType, summaryValues,
				fillEmptyCells_, alreadyNotifiedDates, dataSource,
				competitionResults);
	}
	
	public static ArrayList buildOverviewRowsForCategory(HashMap map, Collection seCollection,
			Collection collection, Collection collection2,
			OverviewRankComparator comparator, QueryCategory queryCategory,
			Filter filter, String query_id, int keywordsViewMode,
			boolean isUrlTree, int overviewRowType, DomainRow summaryValues,
			boolean fillEmptyCells_, ArrayList alreadyNotifiedDates,
			DatabaseDelegate dataSource, CompetitionResultSet competitionResults) {
		// Walks every outer row of seCollection and, within it, every middle row of collection2.
		// Each pair becomes one InputSet whose cells, one per row of collection in order, pass the
		// checks below. rowIndex restarts at 0 for each outer row and counts only kept pairs. The
		// result is null, not an empty list, when no pair is kept; otherwise it is sorted with the
		// comparator when one is given.
		ArrayList inputSets = null;
		ProjectStorage.SEKeywordUrlDay arrayKey = null;
		for (Iterator se = seCollection.iterator(); se.hasNext(); ) {
		
			RowSource seRow = (RowSource) se.next();
			int rowIndex = 0;
			for (Iterator keyword = collection2.iterator(); keyword.hasNext(); ) {
				RowSource keywordRow = (RowSource) keyword.next();
			
				// Except for row type 2, the competition count for the pair is copied onto
				// whichever of the two rows is the QueryRow. It is looked up by the value row's id
				// and the query row's id. A missing result set or count leaves the row unchanged.
				if (overviewRowType != 2) {
					if (keywordRow instanceof QueryRow				
							&& seRow instanceof ValueRow) {
                        ValueRow valueRow = (ValueRow) seRow;
                        QueryRow queryRow = (QueryRow) keywordRow;
                        Long cc = competitionResults == null?null :  competitionResults.GetCompetition(valueRow.getRowId(), queryRow.getRowId());
                        if (cc != null) {
                            queryRow.setValue(cc);
                        }
                    } else if (keywordRow instanceof ValueRow
                            && seRow instanceof QueryRow) {
                        ValueRow valueRow = (ValueRow) keywordRow;
                        QueryRow queryRow = (QueryRow) seRow;
                        Long cc = competitionResults == null?null :  competitionResults.GetCompetition(valueRow.getRowId(), queryRow.getRowId());
                        if (cc != null) {
                            valueRow.setValue(cc.longValue());
                        }
                    }
				}

					boolean anyCellMatches = false;
					OverviewRankData ard[] = new OverviewRankData[collection.size()];

					int counter = 0;

					RowSource urlRow = null;
					for (Iterator url = collection.iterator(); url.hasNext();) {
						urlRow = (RowSource) url.next();
						// The same key object is refilled for every cell rather than allocated
						// each time. map.get only reads it, so the reuse holds as long as nothing
						// stores the key.
						arrayKey = buildSEKeywordUrlDay(isUrlTree,
								overviewRowType, seRow, keywordRow, urlRow,
								arrayKey);

						OverviewRankData ard2 = (OverviewRankData) map
								.get(arrayKey);

						// A cell without data still advances counter, so the later cells stay in
						// their columns. It stays null unless empty cells are filled and a filter
						// is set, in which case it gets the shared placeholder. The summary, when
						// given, records the missing cell as null.
						if (ard2 == null) {
							if (fillEmptyCells_ && filter != null) {
								ard[counter] = emptyRankData;
							}
							counter++;
							if (summaryValues != null) {
								summaryValues.recordOverview((OverviewRankData) null);
							}
							continue;
						}
						if (summaryValues != null) {
							summaryValues.recordOverview(ard2);
						}

						// With a category, a cell can only match when the category accepts the
						// cell's attached query; the middle row's own filter check is then
						// required as well.
						boolean queryMatchesFilterCategoryId = true;
						if (queryCategory != null) {
							queryMatchesFilterCategoryId = queryMatchesFilterCategoryId
									&& queryCategory.MatchesQuery(ard2.GetAttachedQuery());
						}

						boolean cellMatches = 
							queryMatchesFilterCategoryId
								&& keywordRow.matchesFilter(keywordsViewMode,
										query_id, filter, ard2, alreadyNotifiedDates,
										dataSource);
						// Filter id 17 skips the inner row's filter check, so the middle row alone
						// decides. Every other filter needs both rows to accept the cell.
						if (filter != null) {
							if (filter.GetID() != 17) {
								cellMatches = cellMatches
										&& urlRow.matchesFilter(
												keywordsViewMode, null, filter,
												ard2, alreadyNotifiedDates,
												dataSource);
							}
						}						
						// With filling on, a cell that fails the checks is blanked with the
						// placeholder. Otherwise the real data is kept even when it fails, and
						// only anyCellMatches records the failure.
						if (!cellMatches && fillEmptyCells_) {
							ard[counter] = emptyRankData;
						} else {
							ard[counter] = ard2;
						}
						counter++;
						anyCellMatches = anyCellMatches || cellMatches;
					}
					// A pair is kept only when at least one cell matched and the whole row passes
					// matchesFilter. The InputSet then stores urlRow, which by this point is the
					// last inner row, or null if collection is empty.
					if (!anyCellMatches) {
						continue;
					}

					if (!matchesFilter(filter, ard)) {
						continue;
					}

					InputSet addMe = new InputSet(seRow, keywordRow, urlRow,
							rowIndex++, ard);
					if (inputSets == null) {
						inputSets = new ArrayList();
					}
					inputSets.add(addMe);
				
			}
		}

		if (inputSets != null && comparator != null) {
			Collections.sort(inputSets, comparator);
		}

		return inputSets;
	}
	
	// Fills the map key from the three rows; the id order depends on the tree and row type.
	private static ProjectStorage.SEKeywordUrlDay buildSEKeywordUrlDay(boolean isUrlTree,
			int overviewRowType, RowSource seRow, RowSource keywordRow,
			RowSource rightRow, ProjectStorage.SEKeywordUrlDay arrayKey) {
		// Passing the previous key back in reuses it; only a call with null creates one. Example:
		// outer id 7, middle id 3 and inner id 11 with isUrlTree false and row type 0 give seId 7,
		// keywordId 11 and urlId 3. isDay is set to true in every branch.
		if (isUrlTree) {
			switch (overviewRowType) {
			case 0:
				if (arrayKey == null) {
					arrayKey = new ProjectStorage.SEKeywordUrlDay(true, seRow.getRowId()
							.intValue(), keywordRow.getRowId()
							.intValue(), rightRow.getRowId().intValue());
				} else {
					arrayKey.isDay = true;
					arrayKey.seId = seRow.getRowId();
					arrayKey.keywordId = keywordRow.getRowId();
					arrayKey.urlId = rightRow.getRowId();
				}
				break;

			case 1:
				if (arrayKey == null) {
					arrayKey = new ProjectStorage.SEKeywordUrlDay(true, keywordRow.getRowId()
							.intValue(), seRow.getRowId()
							.intValue(), rightRow.getRowId().intValue());
				} else {
					arrayKey.isDay = true;
					arrayKey.seId = keywordRow.getRowId();
					arrayKey.keywordId = seRow.getRowId();
					arrayKey.urlId = rightRow.getRowId();
				}
				break;

			case 2:
				if (arrayKey == null) {
					arrayKey = new ProjectStorage.SEKeywordUrlDay(true, rightRow.getRowId()
							.intValue(), keywordRow.getRowId()
							.intValue(), seRow.getRowId().intValue());
				} else {
					arrayKey.isDay = true;
					arrayKey.seId = rightRow.getRowId();
					arrayKey.keywordId = keywordRow.getRowId();
					arrayKey.urlId = seRow.getRowId();
				}
				break;
			}
		} else {
			switch (overviewRowType) {
			case 0:
				if (arrayKey == null) {
					arrayKey = new ProjectStorage.SEKeywordUrlDay(true, seRow.getRowId()
							.intValue(), rightRow.getRowId()
							.intValue(), keywordRow.getRowId().intValue());
				} else {
					arrayKey.isDay = true;
					arrayKey.seId = seRow.getRowId();
					arrayKey.keywordId = rightRow.getRowId();
					arrayKey.urlId = keywordRow.getRowId();
				}
				break;

			case 1:
				if (arrayKey == null) {
					arrayKey = new ProjectStorage.SEKeywordUrlDay(true, rightRow.getRowId()
							.intValue(), seRow.getRowId()
							.intValue(), keywordRow.getRowId().intValue());
				} else {
					arrayKey.isDay = true;
					arrayKey.seId = rightRow.getRowId();
					arrayKey.keywordId = seRow.getRowId();
					arrayKey.urlId = keywordRow.getRowId();
				}
				break;

			case 2:
				if (arrayKey == null) {
					arrayKey = new ProjectStorage.SEKeywordUrlDay(true, keywordRow.getRowId()
							.intValue(), rightRow.getRowId()
							.intValue(), seRow.getRowId().intValue());
				} else {
					arrayKey.isDay = true;
					arrayKey.seId = keywordRow.getRowId();
					arrayKey.keywordId = rightRow.getRowId();
					arrayKey.urlId = seRow.getRowId();
				}
				break;
			}
		}
		return arrayKey;
	}
	
	protected static String describeReportDate(
			AWRProjectInformation dataSourceInformation_, AbstractReportTemplate g_) {
		// Export templates describe their chart time range instead. Multiple-date templates name
		// their date template, or say that none is set. Otherwise a base day of -1 prints the
		// bracketed last-update label, and any other base day prints the template's date id
		// formatted. With comparison on, a previous day of -1 prints the bracketed previous-update
		// label. The two parts fill the compare-to or the no-compare-to message.
		ReportTemplate settings = (ReportTemplate) g_;
		if (settings.isExportReport()) {
			return describeTimeRange(settings);
		}
		if (settings.isMultipleDate()) {
			if (settings.getMultipleDateTemplate() != null) {
				return LocalizedStrings.format(
						AbstractApplication.getResourceBundle(),
						"report.date.multiple", settings.getMultipleDateTemplate().getLabel());
			} else {
				return LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
						"report.date.multiple.notemplate");
			}
		}
		int baseDay = g_.getBaseJulianDay(dataSourceInformation_);
		String dateName = null;
		if (baseDay == -1) {
			dateName = "[" + LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
					"last.upd") + "]";
		} else {
			dateName = AbstractApplication
					.GetDateFormatter()
					.formatWithDateFormat(
							(new JulianDay(((ReportTemplate) g_).getDateId()))
									.GetGregorianDate());
		}

		String compareTo = null;
		if (g_.isComparisonEnabled()) {
			int prevDay = g_.getPrevDay();
			if (prevDay == -1) {
				compareTo = "["
						+ LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
								"prev.upd") + "]";
			} else {
				compareTo = AbstractApplication.GetDateFormatter()
						.formatWithDateFormat(
								(new JulianDay(prevDay)).GetGregorianDate());
			}
		}

		if (compareTo == null) {
			return LocalizedStrings.format(AbstractApplication
					.getResourceBundle(), "report.date.no.compare.to",
					dateName);
		}
		return LocalizedStrings.format(AbstractApplication.getResourceBundle(),
				"report.date.compare.to", dateName, compareTo);
	}
	
	/**
	 * When timeRangeLabel has no label for the range, the explicit start and stop days are listed
	 * instead. A start of 0 prints the beginning-of-data label and a stop of 0 the today label.
	 */
	private static String describeTimeRange(ReportTemplate g_) {
		StringBuffer sb = new StringBuffer();
		ResourceBundle rb = Application.getResourceBundle();
		sb.append(LocalizedStrings.getString(rb, "pref.tab.timerange") + ": ");
		String s = timeRangeLabel(g_.getChartTimeRange());
		if (s != null) { 
			sb.append(s); 
		}
		else {
			sb.append(LocalizedStrings.getString(rb, "scheduler.startdate") + ": ");
			LocalizedDateFormats df = Application.GetDateFormatter();
			int day = g_.getChartStart();
			if (day != 0) {
				sb.append(df.formatWithDateFormat((new JulianDay(day)).GetGregorianDate()));
			}
			else {
				sb.append(LocalizedStrings.getString(rb, "backup.beginning"));
			}
			sb.append(" , ");
			sb.append(LocalizedStrings.getString(rb, "restore.stop") + ": ");
			if (g_.getChartStop() != 0) {
				sb.append(df.formatWithDateFormat((new JulianDay(g_.getChartStop())).GetGregorianDate()));
			}
			else {
				sb.append(LocalizedStrings.getString(rb, "backup.today"));
			}
		}
		return sb.toString();
	}
	
	/**
	 * Same shape for the position range: the template's display label when it has one, otherwise
	 * its minimum and maximum values.
	 */
	private static String describeValueRange(ReportTemplate g_) {
		StringBuffer sb = new StringBuffer();
		ResourceBundle rb = Application.getResourceBundle();
		sb.append(LocalizedStrings.getString(rb, "maximum.value") + ": ");
		String s = g_.getDisplayLabel(g_.getChartPosRange());
		if (s != null) {
			sb.append(s);
		}
		else {
			sb.append(LocalizedStrings.getString(rb, "min.value") + ": ");
			sb.append(g_.getChartMin());
			sb.append(" , ");
			sb.append(LocalizedStrings.getString(rb, "max.value") + ": ");
			sb.append(g_.getChartMax());
			
		}
		
		return sb.toString();
	}
	
	/**
	 * Minimal HTML page with the shared style head and the localized not-migrated message naming
	 * the project.
	 */
	public static String buildNotMigratedHtml(AWRProjectInformation pi) {
        StringBuffer sb = new StringBuffer();
        sb.append("<html>");
        sb.append(buildStyleHeadHtml());
        sb.append("<body>");

        String text = LocalizedStrings.format(resourceBundle, "project.not.migrated", pi.GetProjectName());
        sb.append(text);
        sb.append("</body>");
        sb.append("</html>");

        return sb.toString();
    }

    public static String projectInfoHtml(AWRProjectInformation projInfo)
    {
        // A null project gives an empty string. The sections come in this order: name and
        // description, active and inactive keywords, active and inactive search engines, URLs by
        // domain, database preferences, report folder, templates generated after update, and proxy
        // settings. Keywords and pages are shown in rows colored with each item's own color.
        if(projInfo == null)
            return "";
        StringBuffer buffer = new StringBuffer();
        buffer.append("<html>");
        buffer.append(buildStyleHeadHtml());
        String styleFont = "font-family:'Verdana'; font-size:14pt; font-weight:normal; " + "color:black; vertical-align:middle; text-align:left;";
        buffer.append("<h1>");
        buffer.append(LocalizedStrings.getString(resourceBundle, "detailed.info"));
        buffer.append("</h1>");
        buffer.append("<body>");
        buffer.append("<table>");
        buffer.append("<tr><td class=\"style-2\">");
        buffer.append("<b>" + LocalizedStrings.getString(resourceBundle, "project.name") + ":</b> ");
        buffer.append(projInfo.GetProjectName());
        buffer.append("</td></tr>");
        buffer.append("<tr><td class=\"style-2\">");
        buffer.append("<b>" + LocalizedStrings.getString(resourceBundle, "event.description") + ":</b> ");
        buffer.append(TextEscaper.escapeHtml(projInfo.GetProjectDescription()));
        buffer.append("</td></tr>");
        buffer.append("<tr><td class=\"style-0\">");
        buffer.append(wrapInDivPlain(LocalizedStrings.getString(resourceBundle, "input") + ":"));
        buffer.append("</td></tr>");
        ArrayList queries = projInfo.GetKeywords();
        if(queries != null)
        {
            buffer.append("<tr><td class=\"style-1\">&nbsp;&nbsp;");
            buffer.append(LocalizedStrings.getString(resourceBundle, "option.active") + "&nbsp;&nbsp;" + LocalizedStrings.getString(resourceBundle, "query.title"));
            buffer.append("</td></tr>");
            // Only the first entries are listed; any remainder is summarized as "and more".
            int iterCnt = 0;
            Iterator it = AWRProjectInformation.SortKeywords(queries, projInfo.GetPreferences()).iterator();
            // The count is checked before it is increased, and only while items remain, so the
            // values 0 to 100 pass. At most 101 entries are listed before the "and more" row; the
            // same cap applies to the three lists below.
            while(it.hasNext() && iterCnt++ <= 100)
            {
                Query query = (Query)it.next();
                Color color = query.GetColor();
                buffer.append(buildTableRowColored(styleFont.replaceFirst("color:black", "color:#" + toHexString(color)), query.GetName(), color));
            }

            if(it.hasNext())
                buffer.append(buildTableRowColored(styleFont, LocalizedStrings.getString(Application.getResourceBundle(), "and.more"), Color.black));
        }
        ArrayList inactiveKeywords = projInfo.GetInactiveKeywords();
        if(inactiveKeywords != null)
        {
            buffer.append("<tr><td class=\"style-1\">&nbsp;&nbsp;");
            buffer.append(LocalizedStrings.getString(resourceBundle, "keywords.inactive"));
            buffer.append("</td></tr>");
            int iterCnt = 0;
            Iterator it = AWRProjectInformation.SortKeywords(inactiveKeywords, projInfo.GetPreferences()).iterator();
            while(it.hasNext() && iterCnt++ <= 100)
            {
                Query query = (Query)it.next();
                Color color = query.GetColor();
                buffer.append(buildTableRowColored(styleFont.replaceFirst("color:black", "color:" + toHexString(color)), query.GetName(), color));
            }

            if(it.hasNext())
                buffer.append(buildTableRowColored(styleFont, LocalizedStrings.getString(Application.getResourceBundle(), "and.more"), Color.black));
        }
        ArrayList searchEngines = projInfo.GetSearchEngines();
        if(searchEngines != null)
        {
            buffer.append("<tr><td class=\"style-1\">&nbsp;&nbsp;");
            buffer.append(LocalizedStrings.getString(resourceBundle, "option.active") + "&nbsp;&nbsp;" + LocalizedStrings.getString(resourceBundle, "se.title"));
            buffer.append("</td></tr>");
            int iterCnt = 0;
            Iterator it = AWRProjectInformation.SortSearchEngines(searchEngines).iterator();
            while(it.hasNext() && iterCnt++ <= 100)
            {
                String searchEngineId = (String)it.next();
                // Search engine ids are stored as strings and parsed here, so a non-numeric entry
                // throws NumberFormatException and stops the whole page.
                buffer.append(buildTableRowPlain("style-2", SearchEngineRegistry.getInstance().getDisplayNameById(Integer.parseInt(searchEngineId))));
            }

            if(it.hasNext())
                buffer.append(buildTableRowColored(styleFont, LocalizedStrings.getString(Application.getResourceBundle(), "and.more"), Color.black));
        }
        ArrayList inactiveSEs = projInfo.GetInactiveSEs();
        if(inactiveSEs != null)
        {
            buffer.append("<tr><td class=\"style-1\">&nbsp;&nbsp;");
            buffer.append(LocalizedStrings.getString(resourceBundle, "option.inactive") + "&nbsp;&nbsp;" + LocalizedStrings.getString(resourceBundle, "se.title"));
            buffer.append("</td></tr>");
            int iterCnt = 0;
            Iterator it = AWRProjectInformation.SortSearchEngines(inactiveSEs).iterator();
            while(it.hasNext() && iterCnt++ <= 100)
            {
                String searchEngineId = (String)it.next();
                buffer.append(buildTableRowPlain("style-2", SearchEngineRegistry.getInstance().getDisplayNameById(Integer.parseInt(searchEngineId))));
            }

            if(it.hasNext())
                buffer.append(buildTableRowColored(styleFont, LocalizedStrings.getString(Application.getResourceBundle(), "and.more"), Color.black));
        }
        ArrayList domains = projInfo.GetURLs();
        if(domains != null)
        {
            buffer.append("<tr><td class=\"style-1\">&nbsp;&nbsp;");
            buffer.append(LocalizedStrings.getString(resourceBundle, "url.title"));
            buffer.append("</td></tr>");
            DomainValue domain;
            for(Iterator it = AWRProjectInformation.SortWebsites(domains, projInfo.GetPreferences()).iterator(); it.hasNext();)
            {
                domain = (DomainValue)it.next();
                Color color = domain.GetColor();
                ArrayList pages = domain.GetPages();
                if(pages == null)
                    continue;
                DomainPage page;
                // The update clause of this loop appends the row, so each page assigned in the
                // body yields exactly one colored row showing its display URL. Domains without a
                // page list are skipped.
                for(Iterator it1 = pages.iterator(); it1.hasNext(); buffer.append(buildTableRowColored(styleFont.replaceFirst("color:black", "color:" + toHexString(color)), page.toDisplayURL(), color)))
                    page = (DomainPage)it1.next();

            }

        }
        HashtableResultSet rs = projInfo.GetPreferences();
        buffer.append("<tr><td class=\"style-0\">");
        buffer.append(wrapInDivPlain(LocalizedStrings.getString(resourceBundle, "prj.prefs.db")));
        buffer.append("</td></tr>");
        buffer.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
        // Each preference falls back to a default when it is missing: the application's search
        // depth, 20 for the top-sites depth, and 3 months for page-rank updates.
        String prefVal = ProjectStorage.getStoredValue("NumberOfResults", rs);
        buffer.append("<b>" + LocalizedStrings.getString(resourceBundle, "pref.tab.srcdepth") + "</b> " + (prefVal != null ? prefVal : Integer.toString(Application.GetSearchDepth())));
        buffer.append("</td></tr>");
        buffer.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
        prefVal = ProjectStorage.getStoredValue("TopSitesInTimeDepth", rs);
        buffer.append("<b>" + LocalizedStrings.getString(resourceBundle, "top.sites.time.depth") + "</b> " + (prefVal != null ? prefVal : Integer.toString(20)));
        buffer.append("</td></tr>");
        buffer.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
        String item = "<b>" + LocalizedStrings.getString(resourceBundle, "get.page.rank") + ":</b>&nbsp;";
        prefVal = ProjectStorage.getStoredValue("GetPageRankMonths", rs);
        item += prefVal != null ? prefVal : Integer.toString(3);
        item = item + "&nbsp;" + LocalizedStrings.getString(resourceBundle, "months");
        item = item + "&nbsp;";
        item = item + "<b>" + LocalizedStrings.getString(resourceBundle, "last.upd") + ":</b>&nbsp;";
        prefVal = ProjectStorage.getStoredValue("PageRankLastUpdated", rs);
        // A stored value of -1, or none at all, prints the localized "never". Any other value is a
        // Julian day number shown with the application date format.
        if(prefVal != null && Integer.parseInt(prefVal) != -1)
        {
            JulianDay rankDate = new JulianDay(Integer.parseInt(prefVal));
            item += "&nbsp;" + AbstractApplication.GetDateFormatter().formatWithDateFormat(rankDate.GetGregorianDate());
        } else
        {
            item += "&nbsp;" + LocalizedStrings.getString(resourceBundle, "never");
        }
        buffer.append(item);
        buffer.append("</td></tr>");
        buffer.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
        item = "<b>" + LocalizedStrings.getString(resourceBundle, "report.location.pref") + ":</b>&nbsp;";
        // Report folder rule: no stored flag gives the global reports path as is; flag true gives the
        // global path plus a subfolder named after the project; any other value uses the project's
        // own folder, defaulting to reports/<project name> under the application folder.
        prefVal = ProjectStorage.getStoredValue("kUseGlobalReportsSaveFolder", rs);
        if(prefVal == null)
            item += ApplicationOption.GetGlobalReportsPath();
        else
        if(Boolean.parseBoolean(prefVal))
            item += ApplicationOption.GetGlobalReportsPath() + File.separator + projInfo.GetProjectName();
        else
        {
            prefVal = ProjectStorage.getStoredValue("ReportsSaveFolder", rs);
            if(prefVal == null)
                prefVal = AbstractApplication.GetApplicationFolder() + File.separator + "reports" + File.separator + projInfo.GetProjectName();
            item += prefVal;
        }
        buffer.append(item);
        buffer.append("</td></tr>");
        List genAfterUpdate = null;
        Collection reports = projInfo.GetReportTemplates();
        if(reports != null)
        {
            // Only templates flagged as generated after update are listed, by name, sorted
            // alphabetically. When there are none, the whole row is left out.
            for(Iterator iter = reports.iterator(); iter.hasNext();)
            {
                ReportTemplate rep = (ReportTemplate)iter.next();
                if(!rep.isGeneratedAfterUpdate())
                    continue;
                if(genAfterUpdate == null)
                    genAfterUpdate = new ArrayList();
                genAfterUpdate.add(rep.getTemplateName());
            }

        }
        if(genAfterUpdate != null)
        {
            Collections.sort(genAfterUpdate);
            buffer.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
            buffer.append("<b>" + LocalizedStrings.getString(resourceBundle, "prj.reports.generate.after.update") + ":</b></td></tr>");
            for(Iterator iter = genAfterUpdate.iterator(); iter.hasNext(); buffer.append(buildTableRow("style-2", (String)iter.next(), (Color)null, "&nbsp;&nbsp;&nbsp;")));
        }
        buffer.append(proxySettingsHtml(projInfo));
        buffer.append("</table>");
        buffer.append("</body>");
        buffer.append("</html>");
        return buffer.toString();
    }

    protected static String proxySettingsHtml(AWRProjectInformation projInfo)
    {
        StringBuffer buffer = new StringBuffer();
        HashtableResultSet rs = projInfo.GetPreferences();
        buffer.append("<tr><td class=\"style-0\">");
        buffer.append(wrapInDivPlain(LocalizedStrings.getString(resourceBundle, "pref.tab.proxy")));
        buffer.append("</td></tr>");
        boolean boolValue = true;
        // A missing value means the global proxy is used, and stored flags count as yes only when
        // they parse to 1. With the global proxy on, only that row is written and the project
        // proxy details are left out. Otherwise the server, port (default 8080), authentication,
        // user and NTLM rows follow.
        String prefVal = ProjectStorage.getStoredValue("AbstractProject.kUseGlobalProxy", rs);
        if(prefVal != null)
            boolValue = Integer.parseInt(prefVal) == 1;
        buffer.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
        buffer.append("<b>" + LocalizedStrings.getString(resourceBundle, "use.global.proxy") + ": </b> " + yesNo(boolValue));
        buffer.append("<td></tr>");
        if(boolValue)
            return buffer.toString();
        boolValue = false;
        prefVal = ProjectStorage.getStoredValue("UseProxy", rs);
        if(prefVal != null)
            boolValue = Integer.parseInt(prefVal) == 1;
        buffer.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
        buffer.append("<b>" + LocalizedStrings.getString(resourceBundle, "pref.tab.proxy.use") + ": </b> " + yesNo(boolValue));
        buffer.append("<td></tr>");
        String stringValue = ProjectStorage.getStoredValue("ProxyServer", rs);
        if(stringValue == null)
            stringValue = "";
        buffer.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
        buffer.append("<b>" + LocalizedStrings.getString(resourceBundle, "pref.tab.proxy.server") + " </b> " + stringValue);
        buffer.append("<td></tr>");
        stringValue = ProjectStorage.getStoredValue("ProxyPort", rs);
        if(stringValue == null)
            stringValue = "8080";
        buffer.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
        buffer.append("<b>" + LocalizedStrings.getString(resourceBundle, "pref.tab.proxy.port") + " </b> " + stringValue);
        buffer.append("<td></tr>");
        boolValue = false;
        prefVal = ProjectStorage.getStoredValue("UseProxyAuth", rs);
        if(prefVal != null)
            boolValue = Integer.parseInt(prefVal) == 1;
        buffer.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
        buffer.append("<b>" + LocalizedStrings.getString(resourceBundle, "pref.tab.proxy.useauth") + ": </b> " + yesNo(boolValue));
        buffer.append("<td></tr>");
        stringValue = ProjectStorage.getStoredValue("ProxyUser", rs);
        if(stringValue == null)
            stringValue = "";
        buffer.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
        buffer.append("<b>" + LocalizedStrings.getString(resourceBundle, "pref.tab.proxy.user") + " </b> " + stringValue);
        buffer.append("<td></tr>");
        boolValue = false;
        prefVal = ProjectStorage.getStoredValue("ProxyNtlm", rs);
        if(prefVal != null)
            boolValue = Integer.parseInt(prefVal) == 1;
        buffer.append("<tr><td class=\"style-2\">&nbsp;&nbsp;");
        buffer.append("<b>" + LocalizedStrings.getString(resourceBundle, "ntlm.proxy.auth") + ": </b>" + yesNo(boolValue));
        buffer.append("<td></tr>");
        return buffer.toString();
    }

    public static String reportSummaryHtml(ReportTemplate settings, boolean includeDeployment)
    {
        // Passes no project, so reportHtml takes project and page names from the template itself.
        return reportHtml((AWRProjectInformation)null, settings, includeDeployment);
    }

    public static String reportHtml(AWRProjectInformation project, ReportTemplate report, boolean displayDeploymentSettings)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<html>");
        buffer.append("<head><STYLE type=\"text/css\">h2 {font-size:14px; border-width: 0; text-align: left; text-width:bold;font-family: Verdana; margin-top:10px; margin-bottom: 2px} div {font-family:Verdana} h1 {text-align: left; text-width:bold;font-family:Verdana; font-size:16px; margin-top:0px;} body {font-family:Verdana}</STYLE></head>");
        buffer.append("<body><table><tr><td nowrap><h1>");
        // Trigger templates get their own heading, their enabled and global flags, the projects
        // covered and their conditions before the common settings. Other templates only get the
        // report summary heading. The common part then lists name, type, title, optional
        // description, date line, value range for export templates, input settings, output
        // settings, destinations and, on request, deployment settings.
        if(report instanceof TriggerReportTemplate)
        {
            buffer.append(LocalizedStrings.getString(Application.getResourceBundle(), "trigger.summary"));
            buffer.append("</h1>");
            buffer.append(wrapInDivPlain(LocalizedStrings.getString(Application.getResourceBundle(), "item.enabled") + ": " + (((TriggerReportTemplate)report).getAllProjects() ? LocalizedStrings.getString(resourceBundle, "yes") : LocalizedStrings.getString(resourceBundle, "no"))));
            buffer.append(wrapInDivPlain(LocalizedStrings.getString(Application.getResourceBundle(), "global.template") + ": " + (report.isTempletizedFlag() ? LocalizedStrings.getString(resourceBundle, "yes") : LocalizedStrings.getString(resourceBundle, "no"))));
            StringBuffer sbProjects = new StringBuffer(LocalizedStrings.getString(resourceBundle, "trigger.projects") + ": ");
            if(report.isTempletizedFlag())
            {
                // For a global trigger template the project list is copied and printed comma
                // separated. List elements are unwrapped to their project information, and entries
                // without one are skipped. A non-global template shows the given project, or the
                // template's own project name when there is none.
                Collection projects = ((TriggerReportTemplate)report).getProjects();
                if(projects != null)
                {
                    List localProjects = new ArrayList();
                    localProjects.addAll(projects);
                    for(Iterator iterator = localProjects.iterator(); iterator.hasNext();)
                    {
                        Object o = iterator.next();
                        ProjectInformation p = null;
                        if(o instanceof ProjectListElement)
                            p = ((ProjectListElement)o).GetProjectInformation();
                        else
                            p = (ProjectInformation)o;
                        if(p == null)
                            continue;
                        sbProjects.append(p.GetProjectName());
                        if(iterator.hasNext())
                            sbProjects.append(", ");
                    }

                }
            } else
            if(project != null)
                sbProjects.append(project.GetProjectName());
            else
                sbProjects.append(report.getProjectName());
            buffer.append(wrapInDivPlain(sbProjects.toString()));
            buffer.append(triggerConditionsHtml((TriggerReportTemplate)report, project));
            buffer.append(wrapInH2Plain(LocalizedStrings.getString(Application.getResourceBundle(), "trigger.report.settings")));
        } else
        {
            buffer.append(LocalizedStrings.getString(Application.getResourceBundle(), "report.summary"));
            buffer.append("</h1>");
        }
        buffer.append(wrapInDivPlain(LocalizedStrings.getString(Application.getResourceBundle(), "customreport.customname") + " " + report.buildReportTitle(project)));
        buffer.append(wrapInDivPlain(LocalizedStrings.getString(Application.getResourceBundle(), "rep.type") + ": " + report.getReportTitle()));
        buffer.append(wrapInDivPlain(LocalizedStrings.getString(Application.getResourceBundle(), "report.title.lbl") + " " + report.getTitle()));
        String basePath = report.getBasePath();
        // The base path is shown under the description label, and only when it is not empty.
        if(basePath != null && basePath.length() > 0)
            buffer.append(wrapInDivPlain(LocalizedStrings.getString(Application.getResourceBundle(), "event.description") + ": " + TextEscaper.escapeHtml(report.getBasePath())));
        buffer.append(wrapInDivPlain(describeReportDate(project, report)));
        if(report.isExportReport())
            buffer.append(wrapInDivPlain(describeValueRange(report)));
        buffer.append(buildSettingsSummary(project, report));
        String summary = buildReportHtml(report);
        buffer.append(summary);
        buffer.append(buildDestinationSummaryHtml(project, report));
        if(displayDeploymentSettings)
            buffer.append(deploySettingsHtml(report));
        buffer.append("</font></td></tr></table></body></html>");
        return buffer.toString();
    }

    private static String triggerConditionsHtml(TriggerReportTemplate triggerRep, AWRProjectInformation project)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(wrapInH2Plain(LocalizedStrings.getString(resourceBundle, "trigger.conditions.summary")));
        String indent = "&nbsp;&nbsp;";
        ArrayList triggerConditionsTable = triggerRep.getConditions();
        // Each condition prints its filter name in bold, or the registry name for filter 0 when it
        // has no filter. Its search engine, query and URL summary follows. With no conditions,
        // only the registry name for filter 0 is written.
        if(triggerConditionsTable != null && triggerConditionsTable.size() > 0)
        {
            for(Iterator it = triggerConditionsTable.iterator(); it.hasNext();)
            {
                TriggerConditionsResultSet.Condition condition = (TriggerConditionsResultSet.Condition)it.next();
                buffer.append("<b>");
                Filter filter = condition.GetCondition();
                if(filter == null)
                    buffer.append(indent).append(FilterRegistry.getFilterName(0, null));
                else
                    buffer.append(indent).append(filter.GetName());
                buffer.append("</b>");
                buffer.append("<br>");
                buffer.append(buildConditionSummary(project, condition, triggerRep));
            }

        } else
        {
            buffer.append(FilterRegistry.getFilterName(0, null));
        }
        return buffer.toString();
    }

    public static void setHorizontalLines(JTable jTable, boolean show)
    {
        if(jTable == null)
            return;
        if(jTable.getShowHorizontalLines() && show)
            jTable.setShowHorizontalLines(false);
        else
        if(!show)
            jTable.setShowHorizontalLines(true);
    }

    private static String deploySettingsHtml(ReportTemplate settings)
    {
        StringBuffer buffer = new StringBuffer();
        // A null template gives an empty string. Global trigger templates show only the
        // open-report row. For the others, the global generate-after-update flag is checked under
        // project id -1 first, and only when it is off is the template's own project checked and
        // shown.
        if(settings == null)
            return buffer.toString();
        String indent = "&nbsp;&nbsp;&nbsp;&nbsp;";
        buffer.append(wrapInH2Plain(LocalizedStrings.getString(resourceBundle, "summary.template.deploy")));
        buffer.append(yesNoRowHtml(LocalizedStrings.getString(resourceBundle, "open.report"), settings.isOpen(), indent));
        if(!(settings instanceof TriggerReportTemplate) || !((TriggerReportTemplate)settings).isTempletizedFlag())
        {
            boolean genAfterUpdate = ProjectBase.storageContains(-1, settings.getId());
            buffer.append(yesNoRowHtml(LocalizedStrings.getString(resourceBundle, "global.generate.after.update"), genAfterUpdate, indent));
            if(!genAfterUpdate)
            {
                genAfterUpdate = ProjectBase.storageContains(settings.getProjectId(), settings.getId());
                buffer.append(yesNoRowHtml(LocalizedStrings.format(resourceBundle, "sel.reps.get.upd.project", settings.getProjectName()), genAfterUpdate, indent));
            }
        }
        return buffer.toString();
    }

    private static String yesNoRowHtml(String property, boolean value, String indent)
    {
        StringBuffer buff = new StringBuffer();
        buff.append("<div>");
        buff.append(indent);
        buff.append("<b>");
        buff.append(property);
        buff.append(": </b>");
        buff.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), value ? "yes" : "no"));
        buff.append("</div>");
        return buff.toString();
    }

	private static String buildSettingsSummary(AWRProjectInformation project, AbstractReportTemplate reportTemplate) {
		String tab = "&nbsp;&nbsp;&nbsp;&nbsp;";
		StringBuffer sb = new StringBuffer();

		// Input
		sb.append(wrapInH2Plain(com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), "input")));

		// Non-trigger templates start with the global flag. For type 2 they also show the grouping
		// chosen by the overview input type: 0 search engines, 1 queries, anything else URLs.
		if (!(reportTemplate instanceof TriggerReportTemplate)) {
			sb.append("<div>");
			sb.append(tab);
			sb.append("<b>");
			sb.append(com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), "global") + ": ");
			sb.append("</b>");
			sb.append(com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(),
					reportTemplate.isTempletizedFlag() ? "yes" : "no"));
			sb.append("</div>");

			if (reportTemplate.getType() == 2) {
				sb.append("<div>");
				sb.append(tab);
				sb.append("<b>");
				sb.append(com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), "extcr.grouping") + ": ");
				sb.append("</b>");
				ReportTemplate reportSettings = (ReportTemplate) reportTemplate;
				String grouping = null;
				switch (reportSettings.getOverviewInputType()) {
				case 0:
					grouping = com.evdevel.util.LocalizedStrings.getString(resourceBundle, "se.title");
					break;
				case 1:
					grouping = com.evdevel.util.LocalizedStrings.getString(resourceBundle, "query.title");
					break;
				default:
					grouping = com.evdevel.util.LocalizedStrings.getString(resourceBundle, "url.title");
					break;
				}
				sb.append(grouping);
				sb.append("</div>");
			}

		}
		// search engines
		ReportTemplate reportSettings = (ReportTemplate) reportTemplate;
		String smartTitle = com.evdevel.util.LocalizedStrings.getString(resourceBundle, "se.title");
		sb.append(tab); // tab
		sb.append("<b>");
		sb.append(escapeHtml(smartTitle));
		sb.append("</b>");
		StringBuffer seBuffer = new StringBuffer();
		int line = 0;
		// Unless all engines are selected, names are listed one per line, with the same 101-entry
		// cap as projectInfoHtml because the counter is tested before it is increased. Null ids
		// print as empty lines.
		if (!reportSettings.isAllSes()) {
			Collection<Integer> ses = reportSettings.getSelectedSes();
			if (ses != null) {
				Iterator<Integer> it = ses.iterator();
				while (it.hasNext() && line++ <= 100) {
					seBuffer.append(tab);
					seBuffer.append(tab);
					Integer engineId = it.next();
					String engine = null;
					if (engineId != null) {
						engine = SearchEngineRegistry.getInstance().getDisplayNameById(engineId);
					}
					seBuffer.append(escapeHtml(engine == null ? "" : engine));
					if (it.hasNext()) {
						seBuffer.append("<br>");
					}
				}
				if (it.hasNext()) {
					seBuffer.append(tab);
					seBuffer.append(tab);
					seBuffer.append(com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), "and.more"));
				}
			}
		} else {
			seBuffer.append(tab);
			seBuffer.append(tab);
			seBuffer.append(com.evdevel.util.LocalizedStrings.getString(resourceBundle, "all.ses"));
			seBuffer.append("<br>");
		}
		sb.append("<div>");
		sb.append(seBuffer.toString());
		sb.append("</div>");

		// queries
		line = 0;
		StringBuffer queriesBuffer = new StringBuffer();
		String queriesText = com.evdevel.util.LocalizedStrings.getString(resourceBundle, "query.title");
		sb.append(tab); // tab
		sb.append("<b>");
		sb.append(escapeHtml(queriesText));
		sb.append("</b>");
		// Queries follow the same rule and cap as the search engines above.
		if (!reportSettings.isAllQueries()) {
			Collection<Query> queries = reportSettings.getSelectedQueries();
			if (queries != null) {
				Iterator<Query> it = queries.iterator();
				while (it.hasNext() && line++ <= 100) {
					queriesBuffer.append(tab);
					queriesBuffer.append(tab);
					Query query = it.next();
					queriesBuffer.append(escapeHtml(query == null ? "" : query.toString()));
					if (it.hasNext()) {
						queriesBuffer.append("<br>");
					}
				}
				if (it.hasNext()) {
					queriesBuffer.append(tab);
					queriesBuffer.append(tab);
					queriesBuffer.append(com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), "and.more"));
				}
			}
		} else {
			queriesBuffer.append(tab);
			queriesBuffer.append(tab);
			queriesBuffer.append(com.evdevel.util.LocalizedStrings.getString(resourceBundle, "all.queries"));
			queriesBuffer.append("<br>");
		}
		sb.append("<div>");
		sb.append(queriesBuffer.toString());
		sb.append("</div>");

		// Type 6 templates have no URL section. URLs are listed without a cap, taken from the
		// template when no project is given and resolved for the project otherwise.
		if (reportSettings.getType() != 6) {
			// urls
			StringBuffer websitesBuffer = new StringBuffer();
			String websitesText = com.evdevel.util.LocalizedStrings.getString(resourceBundle, "url.title");
			sb.append(tab); // tab
			sb.append("<b>");
			sb.append(escapeHtml(websitesText));
			sb.append("</b>");
			if (!reportSettings.isAllUrls()) {
				Collection<DomainPage> websites = null;
				if (project == null)
					websites = reportSettings.getSelectedPages();
				else
					websites = reportSettings.getDomainPagesFor(project);

				if (websites != null) {
					Iterator<DomainPage> it = websites.iterator();
					while (it.hasNext()) {
						websitesBuffer.append(tab);
						websitesBuffer.append(tab);
						DomainPage dp = it.next();
						websitesBuffer.append(escapeHtml(dp == null ? "" : dp.toString()));
						if (it.hasNext()) {
							websitesBuffer.append("<br>");
						}
					}
				}
			} else {
				websitesBuffer.append(tab);
				websitesBuffer.append(tab);
				websitesBuffer.append(com.evdevel.util.LocalizedStrings.getString(resourceBundle, "all.project.urls"));
				websitesBuffer.append("<br>");
			}

			sb.append("<div>");
			sb.append(websitesBuffer.toString());
			sb.append("</div>");
		}
		return sb.toString();
	}

	public static String buildConditionSummary(AWRProjectInformation project, TriggerConditionsResultSet.Condition condition,
			TriggerReportTemplate trt) {
		// Same three sections as buildSettingsSummary, but for one trigger condition and without
		// the 101-entry cap. A null condition gives an empty string.
		if (condition == null)
			return "";
		String tab = "&nbsp;&nbsp;&nbsp;&nbsp;";
		StringBuffer sb = new StringBuffer();

		// search engines
		String smartTitle = com.evdevel.util.LocalizedStrings.getString(resourceBundle, "se.title");
		sb.append(tab); // tab
		sb.append(escapeHtml(smartTitle));
		StringBuffer seBuffer = new StringBuffer();
		if (!condition.GetAllSes()) {
			Collection<Integer> ses = condition.GetSortedSEs(trt);
			if (ses != null) {
				Iterator<Integer> it = ses.iterator();
				while (it.hasNext()) {
					seBuffer.append(tab);
					seBuffer.append(tab);
					Integer engineId = it.next();
					String engine = null;
					if (engineId != null) {
						engine = SearchEngineRegistry.getInstance().getDisplayNameById(engineId);
					}
					seBuffer.append(escapeHtml(engine == null ? "" : engine));
					if (it.hasNext()) {
						seBuffer.append("<br>");
					}
				}
			}
		} else {
			seBuffer.append(tab);
			seBuffer.append(tab);
			seBuffer.append(com.evdevel.util.LocalizedStrings.getString(resourceBundle, "all.ses"));
			seBuffer.append("<br>");
		}
		sb.append("<div>");
		sb.append(seBuffer.toString());
		sb.append("</div>");

		// queries
		StringBuffer queriesBuffer = new StringBuffer();
		String queriesText = com.evdevel.util.LocalizedStrings.getString(resourceBundle, "query.title");
		sb.append(tab); // tab
		sb.append(escapeHtml(queriesText));
		if (!condition.GetAllKeys()) {
			Collection<Query> queries = condition.GetSortedQueries(project, trt);
			if (queries != null) {
				Iterator<Query> it = queries.iterator();
				while (it.hasNext()) {
					queriesBuffer.append(tab);
					queriesBuffer.append(tab);
					Query query = it.next();
					queriesBuffer.append(escapeHtml(query == null ? "" : query.toString()));
					if (it.hasNext()) {
						queriesBuffer.append("<br>");
					}
				}
			}
		} else {
			queriesBuffer.append(tab);
			queriesBuffer.append(tab);
			queriesBuffer.append(com.evdevel.util.LocalizedStrings.getString(resourceBundle, "all.queries"));
			queriesBuffer.append("<br>");
		}
		sb.append("<div>");
		sb.append(queriesBuffer.toString());
		sb.append("</div>");

		// urls
		StringBuffer websitesBuffer = new StringBuffer();
		String websitesText = com.evdevel.util.LocalizedStrings.getString(resourceBundle, "url.title");
		sb.append(tab); // tab
		sb.append(escapeHtml(websitesText));
		if (!condition.GetAllURLs()) {
			Collection<?> websites = condition.GetSortedWebSites(project, trt);
			if (websites != null) {
				Iterator<?> it = websites.iterator();
				while (it.hasNext()) {
					websitesBuffer.append(tab);
					websitesBuffer.append(tab);
					Object obj = it.next();
					DomainPage dp = null;
					// Website entries may be page ids or DomainPage objects. Ids are resolved
					// through the template when there is no project and through the project
					// otherwise, and any other kind of entry is skipped. An id that does not
					// resolve prints an empty line.
					if (obj instanceof Integer) {
						Integer dpId = (Integer) obj;
						if (project == null)
							dp = trt.getDomainPage(dpId);
						else
							dp = project.GetDomainPage(dpId);
					} else {
						if (obj instanceof DomainPage) {
							dp = (DomainPage) obj;
						} else {
							continue;
						}
					}
					websitesBuffer.append(escapeHtml(dp == null ? "" : dp.toString()));
					if (it.hasNext()) {
						websitesBuffer.append("<br>");
					}
				}

			}
		} else {
			websitesBuffer.append(tab);
			websitesBuffer.append(tab);
			websitesBuffer.append(com.evdevel.util.LocalizedStrings.getString(resourceBundle, "all.project.urls"));
			websitesBuffer.append("<br>");
		}
		sb.append("<div>");
		sb.append(websitesBuffer.toString());
		sb.append("</div>");

		return sb.toString();
	}

	/**
	 * Output section for export templates: format, selected export columns, filter, the CSV
	 * separator (extension 3 only), whether an external command is used, and the full command
	 * line.
	 */
	private static String buildOutputSummary(ReportTemplate reportSettings) {
		StringBuffer sb = new StringBuffer();
		ResourceBundle res = Application.getResourceBundle();
		String tab = "&nbsp;&nbsp;&nbsp;&nbsp;";
		sb.append(wrapInH2Plain(com.evdevel.util.LocalizedStrings.getString(res, "output")));
		sb.append(buildReportFormatHtml(reportSettings, tab));
		sb.append(buildSelectedColumnsSection(reportSettings, tab));
		sb.append(buildFilterSection(reportSettings, tab));
		if (reportSettings.getExtension() == 3) {
			sb.append(buildCsvSeparatorSection(reportSettings, tab));
		}
		sb.append(buildExecCommandSection(reportSettings, tab));
		sb.append(buildRankExecSummary(reportSettings, tab));
		return sb.toString();
	}

	// Exec Command for rank export
	private static String buildExecCommandSection(ReportTemplate reportSettings, String tab) {
		ResourceBundle res = Application.getResourceBundle();
		StringBuffer sb = new StringBuffer();
		sb.append("<br>");
		sb.append(tab);
		sb.append("<b>");
		sb.append(com.evdevel.util.LocalizedStrings.getString(res, "export.report.exec.command") + ": ");
		sb.append("</b>");
		sb.append("&nbsp;&nbsp;");
		sb.append(reportSettings.isUseCommand() ? com.evdevel.util.LocalizedStrings.getString(resourceBundle, "yes")
				: com.evdevel.util.LocalizedStrings.getString(resourceBundle, "no"));
		sb.append("<br>");
		return sb.toString();
	}

	private static String buildRankExecSummary(ReportTemplate reportSettings, String tab) {
		ResourceBundle res = Application.getResourceBundle();
		StringBuffer sb = new StringBuffer();
		sb.append("<br>");
		sb.append(tab);
		sb.append("<b>");
		sb.append(com.evdevel.util.LocalizedStrings.getString(res, "export.rank.exec.command.summary") + ": ");
		sb.append("</b>");
		sb.append("<br>");
		sb.append(tab);
		// Command and parameters are joined with one space, the same way runExternalCommand builds
		// the line it runs.
		sb.append(reportSettings.getCommand() + " " + reportSettings.getCommandParam());
		return sb.toString();
	}

	private static String buildCsvSeparatorSection(ReportTemplate reportSettings, String tab) {
		StringBuffer sb = new StringBuffer();
		ResourceBundle res = Application.getResourceBundle();
		sb.append("<br>");
		sb.append(tab); // tab
		sb.append("<b>");
		sb.append(com.evdevel.util.LocalizedStrings.getString(res, "pref.report.csv.separator") + ": ");
		sb.append("</b>");
		sb.append("&nbsp;&nbsp;");
		sb.append(reportSettings.getCsvSeparator());
		sb.append("<br>");
		return sb.toString();
	}

	private static String buildSelectedColumnsSection(ReportTemplate reportSettings, String tab) {
		ResourceBundle res = Application.getResourceBundle();
		StringBuffer sb = new StringBuffer();
		sb.append("<br>");
		sb.append(tab); // tab
		sb.append("<b>");
		sb.append(com.evdevel.util.LocalizedStrings.getString(res, "export.rank.selected.columns") + ":");
		sb.append("</b>");
		// Every selected index must be a valid position in ExportRankReport.columnTitles; each
		// becomes an HTML list item holding that title.
		int[] indexes = reportSettings.getExportSelectedColumns();
		String[] tabNames = ExportRankReport.columnTitles;
		for (int i = 0; i < indexes.length; i++) {
			int index = indexes[i];
			sb.append("<li>");
			sb.append(tabNames[index]);
			sb.append("</li>");
		}
		return sb.toString();
	}

	private static String buildReportHtml(AbstractReportTemplate og) {
		ReportTemplate reportSettings = (ReportTemplate) og;
		// Export templates get the shorter output summary instead. For the others the sections
		// follow in this order: format, chart, filter, header and footer, sorting, selected
		// columns, and colors for HTML or PDF only. Then come the legend, and finally the
		// no-results row for types other than 2 or the visibility rows for type 2.
		if (reportSettings.isExportReport())
			return buildOutputSummary(reportSettings);
		String tab = "&nbsp;&nbsp;&nbsp;&nbsp;";
		StringBuffer sb = new StringBuffer();

		sb.append(wrapInH2Plain(com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), "output")));

		sb.append(buildReportFormatHtml(og, tab));
		
		sb.append(buildChartSection(og, tab));
		
		sb.append(buildFilterSection(og, tab));
		sb.append(buildHeaderFooterHtml(og, tab));
		
		sb.append(buildSortSection(og, tab));
		// Selected columns for current rank report
		sb.append(buildCurrentRankColumnsSection(og, tab));

		// Colors
		if (((ReportTemplate) og).isHtmlOrPdfFormat()) {
			sb.append(buildReportColorSection(og, tab));
		}
		// Legend
		sb.append(buildLegendSection(og, tab));

		if (((ReportTemplate) og).getType() != 2) {
			sb.append(noResultsHtml(og, tab));
		}
		if (og.getType() == 2) {
			sb.append(visibilityHtml(og, tab));
		}
		return sb.toString();
	}

	// Chart Options
	private static String buildChartSection(AbstractReportTemplate og, String tab) {
		// Returns nothing when the template is not enabled, and only "no" after the chart label
		// when charts are off. Otherwise it lists time range, maximum value, the legend flag, the
		// data-hiding flag and the second legend flag, each on its own indented line.
		if (!og.isEnabled()) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		sb.append("<div>");
		sb.append(tab);
		sb.append("<b>");
		sb.append(com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), "cr.chart") + ": ");
		sb.append("</b>");
		if (!og.isCharts()) {
			sb.append(com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), "no"));
			return sb.toString();
		}
		sb.append(com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), "yes"));
		sb.append("<br>");
		sb.append(tab);
		sb.append(tab);
		sb.append(com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), "pref.tab.timerange")
				+ ": ");
		sb.append(timeRangeLabel(og.getChartTimeRange()));
		sb.append("<br>");
		sb.append(tab);
		sb.append(tab);
		sb.append(
				com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), "maximum.value") + ": ");
		sb.append(og.getDisplayLabel(og.getChartPosRange()));
		sb.append("<br>");
		sb.append(tab);
		sb.append(tab);
		sb.append(com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), "show.legend") + ": ");
		if (og.isLegend()) {
			sb.append(com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), "yes"));
		} else {
			sb.append(com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), "no"));
		}
		sb.append("<br>");
		sb.append(tab);
		sb.append(tab);
		sb.append(
				com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), "show.only.charts") + ": ");
		if (((ReportTemplate) og).isHideData()) {
			sb.append(com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), "yes"));
		} else {
			sb.append(com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), "no"));
		}
		sb.append("<br>");
		sb.append(tab);
		sb.append(tab);
		sb.append(com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), "show.legend") + ": ");
		if (((ReportTemplate) og).isShowLegend()) {
			sb.append(com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), "yes"));
		} else {
			sb.append(com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), "no"));
		}
		sb.append("</div>");
		return sb.toString();
	}

	// Filter
	private static String buildFilterSection(AbstractReportTemplate og, String tab) {
		// Trigger templates have no filter, so nothing is written; every other template is cast to
		// ReportTemplate below.
		if (og instanceof TriggerReportTemplate) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		sb.append("<div>");
		sb.append(tab);
		sb.append("<b>");
		sb.append(com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), "report.filter"));
		sb.append("</b>");
		sb.append("<br>");
		String filterByText = com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), "filter.by");
		sb.append(tab); // tab
		sb.append(tab);
		sb.append(filterByText);
		sb.append("&nbsp;");
		sb.append(((ReportTemplate) og).getFilterName());

		if (((ReportTemplate) og).isHighlight()) {
			sb.append("<br>");
			sb.append(tab); // tab
			sb.append(tab);
			sb.append(com.evdevel.util.LocalizedStrings.getString(resourceBundle, "report.data.highlight"));
			sb.append(":");
			sb.append(FilterCombo.GetText(((ReportTemplate) og).getHighlightFilter()));
		}
		sb.append("</div>");
		return sb.toString();
	}

	// sort
	private static String buildSortSection(AbstractReportTemplate og, String tab) {
		// Sort names are resource keys and are looked up in the bundle before printing. The URL
		// sort line is left out for types 0, 1 and 6. The final block shows the column the report
		// is ordered by.
		StringBuffer sb = new StringBuffer();
		sb.append("<div>");
		sb.append(tab);
		sb.append("<b>");
		sb.append(com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), "sort.ref.tip"));
		sb.append("</b>");
		sb.append("<br>");
		sb.append(tab); // tab
		sb.append(tab);
		sb.append(com.evdevel.util.LocalizedStrings.getString(resourceBundle, "se.title") + ":");
		sb.append(com.evdevel.util.LocalizedStrings.getString(resourceBundle, ((ReportTemplate) og).getSeSortName()));
		sb.append("<br>");
		sb.append(tab); // tab
		sb.append(tab);
		sb.append(com.evdevel.util.LocalizedStrings.getString(resourceBundle, "query.title") + ":");
		sb.append(com.evdevel.util.LocalizedStrings.getString(resourceBundle, ((ReportTemplate) og).getQuerySortName()));
		sb.append("<br>");
		int ogType = ((ReportTemplate) og).getType();
		if (ogType != 0 && ogType != 1 && ogType != 6) {
			sb.append(tab); // tab
			sb.append(tab);
			sb.append(com.evdevel.util.LocalizedStrings.getString(resourceBundle, "url.title") + ":");
			sb.append(com.evdevel.util.LocalizedStrings.getString(resourceBundle, ((ReportTemplate) og).getUrlSortName()));
			sb.append("<br>");
		}
		sb.append("</div>");

		sb.append("<div>");
		sb.append(tab);
		sb.append("<b>");
		sb.append(com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), "order.by"));
		sb.append("</b>");
		sb.append("<br>");
		String orderBy = com.evdevel.util.LocalizedStrings.getString(resourceBundle, ((ReportTemplate) og).getSortColumnName());
		String orderByText = orderBy;
		sb.append(tab); // tab
		sb.append(tab);
		sb.append(orderByText);
		sb.append("<br>");
		sb.append("</div>");
		return sb.toString();
	}

	// Selected columns for current rank report
	private static String buildCurrentRankColumnsSection(AbstractReportTemplate og, String tab) {
		StringBuffer sb = new StringBuffer();
		// Shown only when column selection is enabled. It prints "yes" when all columns are shown;
		// otherwise "no" followed by the header of each selected column, skipping columns whose
		// header lookup gives null.
		if (((ReportTemplate) og).isColumnSelectionEnabled()) {
			sb.append("<div>");
			sb.append(tab);
			sb.append("<b>");
			sb.append(com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(),
					"currentrank.selectcolumns.check"));
			sb.append("</b>");
			sb.append(" :");

			if (((ReportTemplate) og).isShowAllColumns()) {
				sb.append(com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), "yes"));
			} else {
				sb.append(com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), "no"));
				int[] indexes = ((ReportTemplate) og).getSelectedColumns();
				for (int i = 0; i < indexes.length; i++) {
					String text = getColumnHeader(indexes[i], (ReportTemplate) og);
					if (text != null) {
						sb.append("<br>");
						sb.append(tab); // tab
						sb.append(tab);
						sb.append(escapeHtml(text));
					}
				}
			}
			sb.append("</div>");
		}
		return sb.toString();
	}

	// Legend
	private static String buildLegendSection(AbstractReportTemplate og, String tab) {
		// Extension 0 also gets a line telling whether the legend is repeated on each page.
		StringBuffer sb = new StringBuffer();
		sb.append("<div>");
		sb.append(tab);
		sb.append("<b>");
		sb.append(
				com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), "show.legend") + ": ");
		sb.append("</b>");
		sb.append(
				com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), og.isShowLegend() ? "yes" : "no"));
		sb.append("</div>");
		if (((ReportTemplate) og).getExtension() == 0) {
			sb.append("<div>");
			sb.append(tab);
			sb.append("<b>");
			sb.append(com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), "show.legend")
					+ " " + com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), "show.legend.each.page")
					+ ": ");
			sb.append("</b>");
			sb.append(com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(),
					og.isShowLegendOnEachPage() ? "yes" : "no"));
			sb.append("</div>");
		}
		return sb.toString();
	}

	// Colors
	private static String buildReportColorSection(AbstractReportTemplate og, String tab) {
		StringBuffer sb = new StringBuffer();
		sb.append("<div>");
		sb.append(tab); // tab
		sb.append("<b>");
		sb.append(com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), "pref.tab.reportcolor")
				+ ": ");
		sb.append("</b>");
		sb.append(
				com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), og.isColor() ? "yes" : "no"));
		sb.append("</div>");
		return sb.toString();
	}

   private static String noResultsHtml(AbstractReportTemplate template, String divTags)
   {
      // One row showing the template's no-results flag as a localized yes or no.
      StringBuffer retVal = new StringBuffer();
      retVal.append("<div>"); // NON-NLS
      retVal.append(divTags);
      retVal.append("<b>");  // NON-NLS
      retVal.append(com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), "custom.report.nores") + ": ");  // NON-NLS
      retVal.append("</b>"); // NON-NLS

      retVal.append(com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), template.isNoResults() ? "yes" : "no"));   // NON-NLS

      retVal.append("</div>"); // NON-NLS

      return retVal.toString();
   }

   private static String visibilityHtml(AbstractReportTemplate template, String divTags)
   {
      StringBuffer retVal = new StringBuffer();
      retVal.append("<div>"); // NON-NLS
      retVal.append(divTags);
      retVal.append("<b>");  // NON-NLS
      retVal.append(com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), "insert.visibility") + ": ");  // NON-NLS
      retVal.append("</b>"); // NON-NLS

      retVal.append(com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), ((ReportTemplate) template).isVisibility() ? "yes" : "no"));   // NON-NLS

      retVal.append("</div>"); // NON-NLS

      retVal.append("<div>"); // NON-NLS
      retVal.append(divTags);
      retVal.append("<b>");  // NON-NLS
      retVal.append(com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), "overview.one.table") + ": ");  // NON-NLS
      retVal.append("</b>"); // NON-NLS

      retVal.append(com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), ((ReportTemplate) template).isOverviewOneTable() ? "yes" : "no"));   // NON-NLS

      retVal.append("</div>"); // NON-NLS

      // The page-break row is added only for extensions 0 and 1.
      int reportType = ((ReportTemplate) template).getExtension();

      if (reportType == 0 || reportType == 1)
      {
         retVal.append("<div>"); // NON-NLS
         retVal.append(divTags);
         retVal.append("<b>");  // NON-NLS
         retVal.append(com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), "overview.page.break") + ": ");  // NON-NLS
         retVal.append("</b>"); // NON-NLS

         retVal.append(com.evdevel.util.LocalizedStrings.getString(Application.getResourceBundle(), ((ReportTemplate) template).isInsertPageBreak() ? "yes" : "no"));   // NON-NLS

         retVal.append("</div>"); // NON-NLS

      }

      return retVal.toString();

   }

   public static void exportReport(Project project, ReportTemplate template)
   {
      // Only the FTP upload happens here; a template without FTP is left alone. A new uploader is
      // created for each call.
      if (template.isUseFtp())
      {
         FtpReportUploader ftpUploader = new FtpReportUploader(project, null);
         ftpUploader.upload(template);
      }
   }

   public static boolean isValidIndex(Collection list, int index)
   {
      // A null list has no valid index; a list of size 3 accepts 0, 1 and 2 only.
      return (list == null) ? false : index >= 0 && index < list.size();
   }

   public static void sendReport(Project project, ReportTemplate template, boolean reportWasSuccessfullyGenerated)
   {
      // No mail is sent unless the template asks for it. None is sent when the report goes to FTP
      // and only a notification is wanted, and none when the UI is shown and the user declines. A
      // successfully generated, unzipped extension-2 report that uses a template file is
      // transformed again before mailing. A transform failure is only logged, and the mail is
      // still sent.
      if (!template.isEmail())
         return;

      boolean onlyNotify = template.isUseFtp() && template.isNotifyEmail();
      if (onlyNotify)
         return;

      if (Application.ShowUI() && !confirmSendEmail(template,
                      com.evdevel.util.LocalizedStrings.getString(resourceBundle, "send.report.to.quest")))
         return;

      if (template.isTemplateFileUsed() && template.getExtension() == 2 && reportWasSuccessfullyGenerated && !template.isZip())
      {
         try
         {
            transformReport(template);

            String fileUrl = FileUtils.toUrl(new File(template.getOutputFilePath())).toString().replaceAll("\\.xml$", "e.xml");
            new File(fileUrl).deleteOnExit();
         } catch (Exception e)
         {
            AbstractApplication.log(Level.INFO, e.getMessage(), e);
         }
      }
      EmailReportSender emailSender = new EmailReportSender(project);
      emailSender.sendReport(template, project);
   }

   public static String noDataMessageXml(ReportTemplate template)
   {
      Object params = null;

      StringBuffer buf = new StringBuffer();
      buf.append("	<noDataMessage>" + Application.LINE_SEPARATOR);// NON-NLS

      // With a null template, only the empty noDataMessage element is written. The message keeps
      // the localized text up to its last colon, e.g. "No data: {0}" gives "No data". The joined
      // visible names go into searchEngines, the joined URL names into keywords, and the selected
      // search-engine names into urls. Each list is split at ", " into one element per item.
      if (template != null)
      {
         String msg = com.evdevel.util.LocalizedStrings.getString(resourceBundle, "report.nodata");
         buf.append("		<message>"); // NON-NLS

         if (msg.lastIndexOf(':') != -1)
            buf.append(msg.substring(0, msg.lastIndexOf(':')));
         else
            buf.append(msg);

         buf.append("</message>" + Application.LINE_SEPARATOR);// NON-NLS

         buf.append("		<filter>" + TextEscaper.escapeXml(template.getFilterName()) + "</filter>" + Application.LINE_SEPARATOR);// NON-NLS

         buf.append("		<searchEngines>" + Application.LINE_SEPARATOR);// NON-NLS
         buf.append(listElementsXml(template.getAllVisibleJoined(), "se")); // NON-NLS
         buf.append("		</searchEngines>" + Application.LINE_SEPARATOR);// NON-NLS

         buf.append("		<keywords>" + Application.LINE_SEPARATOR);// NON-NLS
         buf.append(listElementsXml(template.getAllUrlsJoined(), "keyword")); // NON-NLS
         buf.append("		</keywords>" + Application.LINE_SEPARATOR);// NON-NLS

         // report type 6 is the competition report
         if (template.getType() != 6)
         {
            buf.append("		<urls>" + Application.LINE_SEPARATOR);// NON-NLS
            buf.append(listElementsXml(template.getSelectedSeNames(), "url")); // NON-NLS
            buf.append("		</urls>" + Application.LINE_SEPARATOR);// NON-NLS
         }
      }

      buf.append("	</noDataMessage>");// NON-NLS

      return buf.toString();
   }

   /**
    * @return false when the result set is empty or, in hide-data mode, when only an empty chart would be shown
    */
   public static boolean shouldShowNoData(ReportTemplate template, AbstractList resultSet, JFreeChart chart)
   {
      // Hide-data mode applies only to extensions 2, 0 and 5, and there the chart alone decides.
      // The result is false only when the chart is null or empty and the no-empty-charts
      // preference is on. Outside that mode the result is false exactly when there are no rows.
      boolean noRows = resultSet == null || resultSet.size() == 0;
      boolean hideNoData = template.isHideDataEnabled() &&
                           (template.getExtension() == 2
                                   || template.getExtension() == 0
                                   || template.getExtension() == 5);

      boolean isEmptyChart = (chart != null && !isChartEmpty(chart)) ? false : true;

      if (hideNoData)
      {
         return isEmptyChart && com.evdevel.awebrank.prefs.ReportPreferencesPanel.isNoEmptyCharts() ? false : true;
      }

      return noRows ? false : true;
   }

   private static String listElementsXml(String el, String tagName)
   {
      StringBuffer xml = new StringBuffer();
      // Splits at ", " and writes one element per part, indented by three tabs. An empty string
      // still yields one empty element, because splitting it returns a single empty part.
      String[] items = el.split(", "); // NON-NLS
      for (int i = 0; i < items.length; i++)
      {
         xml.append("			"); // NON-NLS
         xml.append("<").append(tagName).append(">");// NON-NLS
         xml.append(TextEscaper.escapeText(items[i]));// NON-NLS
         xml.append("</").append(tagName).append(">");// NON-NLS
         xml.append(Application.LINE_SEPARATOR);// NON-NLS
      }
      return xml.toString();
   }

   public static Paragraph createFilterParagraph(ReportTemplate template) throws Exception
   {
      // Wraps filterSummaryText in the normal PDF font, with a line break before and after and
      // 14-point leading, left aligned.
      String text = filterSummaryText(template);
      Font f = getCachedFont(com.evdevel.awebrank.prefs.ReportPreferencesPanel.getPdfFontSize(), Font.NORMAL, Color.BLACK);
      Chunk logoText = new Chunk("\n" + text + "\n", f);
      Paragraph p = new Paragraph(14.0f, logoText);
      p.setAlignment(PdfPTable.ALIGN_LEFT);
      return p;
   }

   public static String filterSummaryText(ReportTemplate template)
   {
      return buildFilterSummary(template, Application.LINE_SEPARATOR, "	- ", false);// NON-NLS
   }

   public static String buildFilterSummary(ReportTemplate template, String lineEnd, String tab, boolean boldText)
   {
      // Unlike noDataMessageXml, the header keeps its last colon, e.g. "No data: {0}" gives "No
      // data:". The filter name and the three decorated lists follow, with the URL list left out
      // for type 6. boldText wraps each label in <B> tags. A null template gives an empty string.
      StringBuffer buf = new StringBuffer();

      if (template != null)
      {
         String msg = com.evdevel.util.LocalizedStrings.getString(resourceBundle, "report.nodata");

         if (msg.lastIndexOf(':') != -1)
            buf.append(msg.substring(0, msg.lastIndexOf(':') + 1));
         else
            buf.append(msg);

         buf.append(lineEnd);

         if (!boldText)
            buf.append(com.evdevel.util.LocalizedStrings.getString(resourceBundle, "filter.label"));// NON-NLS
         else
            buf.append("<B>").append(com.evdevel.util.LocalizedStrings.getString(resourceBundle, "filter.label")).append("</B>");// NON-NLS

         buf.append(" ").append(template.getFilterName());// NON-NLS
         buf.append(lineEnd);

         if (!boldText)
            buf.append(com.evdevel.util.LocalizedStrings.getString(resourceBundle, "se.title")).append(": ");// NON-NLS
         else
            buf.append("<B>").append(com.evdevel.util.LocalizedStrings.getString(resourceBundle, "se.title")).append(": ").append("</B>");// NON-NLS
         buf.append(lineEnd);
         buf.append(joinWithDecorations(template.getAllVisibleJoined(), ", ", lineEnd, tab));// NON-NLS
         buf.append(lineEnd);

         if (!boldText)
            buf.append(com.evdevel.util.LocalizedStrings.getString(resourceBundle, "query.title")).append(": ");// NON-NLS
         else
            buf.append("<B>").append(com.evdevel.util.LocalizedStrings.getString(resourceBundle, "query.title")).append(": ").append("</B>");// NON-NLS
         buf.append(lineEnd);
         buf.append(joinWithDecorations(template.getAllUrlsJoined(), ", ", lineEnd, tab));// NON-NLS

         // report type 6 is the competition report
         if (template.getType() != 6)
         {
            buf.append(lineEnd);
            if (!boldText)
               buf.append(com.evdevel.util.LocalizedStrings.getString(resourceBundle, "url.title")).append(": ");// NON-NLS
            else
               buf.append("<B>").append(com.evdevel.util.LocalizedStrings.getString(resourceBundle, "url.title")).append(": ").append("</B>");// NON-NLS
            buf.append(lineEnd);
            buf.append(joinWithDecorations(template.getSelectedSeNames(), ", ", lineEnd, tab));// NON-NLS
         }
      }

      return buf.toString();
   }

   private static String joinWithDecorations(String text, String delim,
                                             String delimiter, String decoration)
   {
      // Each part gets the decoration before it and the line end after it. For example, "a, b"
      // with decoration "\t- " and line end "\n" gives "\t- a\n\t- b\n". String.split treats delim
      // as a regular expression.
      String[] strings = text.split(delim);

      StringBuffer result = new StringBuffer();
      for (int i = 0; i < strings.length; i++)
      {
         result.append(decoration).append(strings[i]).append(delimiter);
      }
      return (result.toString());
   }

   public static String formatRankPosition(int pos)
   {
      StringBuffer buf = new StringBuffer();

      // A negative position means unranked and prints an empty string. Zero-based positions print
      // one based, e.g. 0 prints "1".
      if (pos < 0)
         return "";
      else
         buf.append(Integer.toString(pos + 1));

      return buf.toString();
   }

   private static boolean isStandardLayout(ReportTemplate template)
   {
      // False when a non-overview template has its legend off, or when an overview (type 2)
      // template hides its data; true otherwise. buildCidImageXml writes no image links for the
      // non-standard layouts.
      boolean isNotTableData = template.getType() != 2;
      boolean isSingleChart = !template.isShowLegend();
      boolean isOverviewHideData = (template.isHideDataEnabled() &&
                                    template.getType() == 2);
      return !((isNotTableData && isSingleChart) || isOverviewHideData);
   }

   static public void transformReport(ReportTemplate template) throws TransformerException, IOException
   {
      // Copies styles.css from the transforms folder to the temp styles path, marked for deletion
      // at exit. The XML input is the output path with ".html" replaced by "e.xml", so "r.html"
      // reads "re.xml". The HTML goes to the template's temporary HTML path, also deleted at exit.
      String cssFilePath = getStylesFilePath();
      File cssFile = new File(cssFilePath);
      FileUtils.copyFile(new File(getTransformsDir() + "styles.css"), cssFile);
      cssFile.deleteOnExit();
      // The input XML URL is derived by replacing the ".html" extension with "e.xml" in the output
      // path.
      String xmlFileUrl = FileUtils.toUrl(new File(template.getOutputFilePath())).toString().replaceAll("\\.html$", "e.xml");
      String resultFilePath = template.getTempHtmlPath();

      // The factory system property is JVM wide. It is set to the application's factory class only
      // while the factory is created, then set to the JDK's internal XSLTC class, which later
      // TransformerFactory.newInstance calls anywhere in the process will pick up.
      System.setProperty("javax.xml.transform.TransformerFactory", AbstractApplication.transformerFactoryClass);

      TransformerFactory factory = TransformerFactory.newInstance();

      File xsltFile = new File(template.prepareTransform());
      Transformer transformer = factory.newTransformer(new StreamSource(xsltFile.toURI().toString()));

      System.setProperty("javax.xml.transform.TransformerFactory", "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");

      FileOutputStream resultOut = new FileOutputStream(resultFilePath);
      try
      {
         transformer.transform(new StreamSource(xmlFileUrl), new StreamResult(resultOut));
      } finally
      {
         resultOut.close();
      }
      new File(resultFilePath).deleteOnExit();
   }

   static public String loadSchema(ReportTemplate template)
   {
      // Types 0, 3 and 4 choose an "intime" schema for multiple-date templates. Type 8 uses the
      // "exportrank" folder with the "exportrankdata" schema, and type 9 "exporttopsites" with
      // "exporttopsitesdata". The file ends in .dtd or .xsd according to the application's DTD
      // setting. The path becomes a normalized URL string; if that fails, the error is logged and
      // the bare file name is returned.
      String rankTransformsDir = getTransformsDir();
      int reportType = template.getType();
      String schemaName = null;
      String schemaFile = null;

      switch (reportType)
      {
         case 0:
         {
            if (!template.isMultipleDate())
            {
               schemaName = "currentrank";
               rankTransformsDir = rankTransformsDir + File.separator + schemaName;
            } else
            {
               schemaName = "currentrankintime";
               rankTransformsDir = rankTransformsDir + File.separator + schemaName;
            }
            break;
         }
         case 3:
         {
            if (!template.isMultipleDate())
            {
               schemaName = "serank";
               rankTransformsDir = rankTransformsDir + File.separator + schemaName;
            } else
            {
               schemaName = "serankintime";
               rankTransformsDir = rankTransformsDir + File.separator + schemaName;
            }
            break;
         }
         case 4:
         {
            if (!template.isMultipleDate())
            {
               schemaName = "keywordrank";
               rankTransformsDir = rankTransformsDir + File.separator + schemaName;
            } else
            {
               schemaName = "keywordrankintime";
               rankTransformsDir = rankTransformsDir + File.separator + schemaName;
            }
            break;
         }
         case 2:
         {
            schemaName = "overview";
            rankTransformsDir = rankTransformsDir + File.separator + schemaName;
            break;
         }
         case 1:
         {
            schemaName = "topsites";
            rankTransformsDir = rankTransformsDir + File.separator + schemaName;
            break;
         }
         case 5:
         {
            rankTransformsDir = rankTransformsDir + File.separator + "visibility";
            schemaName = "visibility";
            break;
         }
         case 6:
         {
            rankTransformsDir = rankTransformsDir + File.separator + "competition";
            schemaName = "competition";
            break;
         }
         case 8:
            rankTransformsDir = rankTransformsDir + File.separator + "exportrank";

            schemaName = "exportrankdata";
            break;

         case 9:
         {
            rankTransformsDir = rankTransformsDir + File.separator + "exporttopsites";
            schemaName = "exporttopsitesdata";
            break;
         }
      }
      if (AbstractApplication.UseDTDInXML())
         schemaFile = schemaName + ".dtd";
      else
         schemaFile = schemaName + ".xsd";

      File schemaFileName = new File(rankTransformsDir + File.separator + schemaFile);
      String normalizedName = schemaFile;
      try
      {
         normalizedName = TextEscaper.normalizeText(FileUtils.toUrl(schemaFileName).toString());
      } catch (Exception e)
      {
         AbstractApplication.log(Level.INFO, e.getMessage(), e);
      }
      return normalizedName;
   }

   public static float[] getRankValues(DomainRow row, int index, int[] types)
   {
      // Returns {current, previous}. Types 0 to 4, 10 to 15 and 22 take the previous value from
      // the previous statistics row, or 0 when there is none. Types 5 to 9 return the row's own
      // count twice, and 16 and 17 leave previous at 0. Types 18 to 21 read page-rank values from
      // the row's page; for type 18 a root page, with path "" or "/", uses its domain's value. Any
      // other type gives {0, 0}.
      float currentValue = 0;
      float previousValue = 0;
      int type = types[index];
      DomainRow previousRow = row.getPreviousStats();

      switch (type)
      {
         case 0:
         {
            currentValue = row.getFirstPlaceCount();
            if (previousRow != null)
               previousValue = previousRow.getFirstPlaceCount();
            break;
         }
         case 1:
         {
            currentValue = row.getTop5Count();
            if (previousRow != null)
               previousValue = previousRow.getTop5Count();
            break;
         }
         case 2:
         {
            currentValue = row.getTop10Count();
            if (previousRow != null)
               previousValue = previousRow.getTop10Count();
            break;
         }
         case 3:
         {
            currentValue = row.getTop20Count();
            if (previousRow != null)
               previousValue = previousRow.getTop20Count();
            break;
         }
         case 4:
         {
            currentValue = row.getTop30Count();
            if (previousRow != null)
               previousValue = previousRow.getTop30Count();
            break;
         }
         case 5:
         {
            currentValue = row.getRaiseCount();
            previousValue = row.getRaiseCount();
            break;
         }
         case 6:
         {
            currentValue = row.getDropCount();
            previousValue = row.getDropCount();
            break;
         }
         case 7:
         {
            currentValue = row.getSameCount();
            previousValue = row.getSameCount();
            break;
         }
         case 8:
         {
            currentValue = row.getNewCount();
            previousValue = row.getNewCount();
            break;
         }
         case 9:
         {
            currentValue = row.getLostCount();
            previousValue = row.getLostCount();
            break;
         }
         case 10:
         {
            currentValue = row.getFoundCount();
            if (previousRow != null)
               previousValue = previousRow.getFoundCount();
            break;
         }
         case 11:
         {
            currentValue = row.getNotFoundCount();
            if (previousRow != null)
               previousValue = previousRow.getNotFoundCount();
            break;
         }
         case 12:
         {
            currentValue = row.getPositionScoreSum();
            if (previousRow != null)
               previousValue = previousRow.getPositionScoreSum();
            break;
         }
         case 13:
         {
            currentValue = row.getVisibilityPercent();
            if (previousRow != null)
               previousValue = previousRow.getVisibilityPercent();
            break;
         }
         case 14:
         {
            currentValue = row.getWeightedTraffic();
            if (previousRow != null)
               previousValue = previousRow.getWeightedTraffic();
            break;
         }
         case 15:
         {
            currentValue = row.getAverageTraffic();
            if (previousRow != null)
               previousValue = previousRow.getAverageTraffic();
            break;
         }
         case 16:
         {
            currentValue = row.getNetMoveCount();
            break;
         }
         case 17:
         {
            currentValue = row.getNetDropDistance();
            break;
         }
         case 18:
         {
            DomainPage domainPage = row.getDomainPage();
            if (domainPage != null)
            {
               if (domainPage.GetPage().equals("") || domainPage.GetPage().equals("/"))
               {
                  DomainValue domain = domainPage.GetDomain();
                  if (domain != null)
                  {
                     currentValue = domain.GetGoogleRank();
                     previousValue = domain.GetGooglePrevRank();
                  }
               } else
               {
                  currentValue = domainPage.GetGoogleRank();
                  previousValue = domainPage.GetGooglePrevRank();
               }
            }
            break;
         }
         case 19:
         {
            DomainPage domainPage = row.getDomainPage();
            if (domainPage != null)
            {
               DomainValue domain = domainPage.GetDomain();
               if (domain != null)
               {
                  currentValue = domain.GetAlexaRank();
                  previousValue = domain.GetAlexaPrevRank();
               }
            }
            break;
         }
         case 20:
         {
            DomainPage domainPage = row.getDomainPage();
            if (domainPage != null)
            {
               currentValue = domainPage.GetMozRank();
               previousValue = domainPage.GetMozPrevRank();
            }
            break;
         }
         case 21:
         {
            DomainPage domainPage = row.getDomainPage();
            if (domainPage != null)
            {
               // Whenever the page is present, its domain MozRank object must be too, since it is
               // read without a check.
               currentValue = domainPage.GetDomainMozRank().GetPageRank();
               previousValue = domainPage.GetDomainMozRank().GetPrevPageRank();
            }
            break;
         }
         case 22:
         {
            currentValue = row.getTop3Count();
            if (previousRow != null)
               previousValue = previousRow.getTop3Count();
            break;
         }
         default:
            break;
      }
      float[] retVal = new float[2];

      retVal[0] = currentValue;
      retVal[1] = previousValue;

      return retVal;
   }

   /**
    * Get formatted rank value
    *
    * @param row   DomainRow to get rank values
    * @param index column index into types
    * @param types data type of each column
    * @return return a formatted rank value
    */
   public static String formatRankValue(DomainRow row, int index, int[] types)
   {
      // Types 16 and 17 print a signed count, types 18 to 21 a rank with its change, and all
      // others a value with its move. Example for type 0: current 5 and previous 3 go to
      // formatRankWithChange(5, 3), which gives "5" and the move "+2", so "5 (+2)".
      float[] ranks = getRankValues(row, index, types);
      int type = types[index];

      if (type == 16 || type == 17)
         return formatSignedCount((int) ranks[0]);
      else if (type == 18 ||
               type == 19 ||
               type == 20 ||
               type == 21)
         return formatRankChange(ranks[0], ranks[1], type);
      else
         return formatRankWithChange((int) ranks[0], (int) ranks[1]);

   }

   /**
    * Computes the rank difference between current day and previous day.
    *
    * @param row   DomainRow to get rank values
    * @param index column index into types
    * @param types data type of each column
    * @return a float array that contains current rank and difference (currentRank-previousRank)
    */
   public static float[] getRankChange(DomainRow row, int index, int[] types)
   {
      float[] ranks = getRankValues(row, index, types);
      int type = types[index];

      // The second value is a signed difference. It is current minus previous for most types,
      // including 18, 20 and 21, but previous minus current for 19, so type 19 values 80 after 100
      // give +20. A negative previous value for types 18 to 21, and types 16 and 17 always, give
      // 0. Type 18 truncates the current value to an int before subtracting.
      if (type == 16 || type == 17)
      {
         return new float[] {ranks[0], 0};
      } else if (type == 18)
      {
         if (ranks[1] < 0)
            return new float[] {ranks[0], 0};
         else
            return new float[] {ranks[0], (int) ranks[0] - ranks[1]};
      } else if (type == 19)
      {
         if (ranks[1] < 0)
            return new float[] {ranks[0], 0};
         else
            return new float[] {ranks[0], ranks[1] - ranks[0]};
      } else if (type == 20 || type == 21)
      {
         if (ranks[1] < 0) {
            return new float[] {ranks[0], 0};
         } else {
            return new float[] {ranks[0], ranks[0] - ranks[1]};
         }
      }
      else
         return new float[] {ranks[0], ranks[0] - ranks[1]};
   }

   public static void ensureOutputDir(ReportTemplate template)
   {
      // Creates only the last folder of the images path (mkdir, not mkdirs). Mailed reports copy
      // the images in both modes, overwriting only in mode 0; with overwrite off, copyImages
      // passes false on, so newly extracted images are marked for deletion at exit. Other reports
      // copy images only in mode 0, where the HTML links to "images/".
      File outputDir = new File(template.getImagesPath());
      if (!outputDir.exists())
         outputDir.mkdir();

      if (template.isEmail())
         copyImages(outputDir, exportMode == 0);
      else if (exportMode == 0)
         copyImages(outputDir, true);
   }

   public static boolean generateReportFile(ReportTemplate template) throws IOException, TransformerException
   {
      // The factory property is switched as in transformReport. A byte order mark at the start of
      // the XSLT is skipped, and the system id is set to the XSLT file so relative includes and
      // imports resolve against its folder.
      System.setProperty("javax.xml.transform.TransformerFactory", AbstractApplication.transformerFactoryClass);

      TransformerFactory factory = TransformerFactory.newInstance();

      File xsltFile = new File(template.prepareTransform());
      InputStream ins = XmlUtils.skipUtf8Bom(new FileInputStream(xsltFile));
      Transformer transformer;
      try
      {
         StreamSource transformerSource = new StreamSource(ins);
         transformerSource.setSystemId(xsltFile);
         transformer = factory.newTransformer(transformerSource);
      } finally
      {
         // The stylesheet stream is closed once the Transformer has been built from it; the
         // transform below only needs the compiled Transformer.
         ins.close();
      }

      System.setProperty("javax.xml.transform.TransformerFactory",
                         "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");

      // styles.css is copied into the base directory, the folder the HTML file is written to
      // below.
      FileUtils.copyFile(new File(getTransformsDir() + "styles.css"), new File(template.getBaseDir() + File.separator + "styles.css")); // NON-NLS

      String htmlFilePath = template.getBaseDir();

      if(htmlFilePath.endsWith(File.separator))
      {
         htmlFilePath = htmlFilePath + getHtmlFileName(template);
      }
      else
      {
         htmlFilePath = htmlFilePath + File.separator + getHtmlFileName(template);
      }

      // Only the ".html" extension at the end of the path is replaced.
      String xmlFilePath = template.getOutputFilePath().replaceFirst("\\.html$", ".xml");

      // The HTML is written into the base directory under getHtmlFileName. It is read from the XML
      // at the output path with ".html" changed to ".xml".
      FileInputStream fins = new FileInputStream(xmlFilePath);
      try
      {
         InputStream himp = XmlUtils.skipUtf8Bom(fins);
         StreamSource xmlSource = new StreamSource(himp);
         FileOutputStream fos = new FileOutputStream(htmlFilePath);
         try
         {
            StreamResult htmlResult = new StreamResult(fos);
            transformer.transform(xmlSource, htmlResult);
         } finally
         {
            fos.close();
         }
      } finally
      {
         fins.close();
      }
      // The streams are closed first, then the intermediate XML is deleted. The return value
      // reports only whether the HTML file exists afterwards.
      File xmlFile = new File(xmlFilePath);
      xmlFile.delete();
      return new File(htmlFilePath).exists();
   }

   public static String formatOverviewPosition(OverviewRankData orData, ReportTemplate template)
   {
      // Null data prints "?", the shared placeholder prints nothing, an unranked cell prints "-",
      // and others print their one-based position. With comparison on and a previous day set, the
      // change symbol is added in brackets unless it is "-" or "?". For example, position 2 after
      // 5 prints "3 (+3)".
      StringBuffer buf = new StringBuffer();

      if (orData == null)
         buf.append("?");
      else if (emptyRankData.GetURL().equals(orData.GetURL()))
         buf.append("");
      else
      {
         if (orData.GetPosition() < 0)
            buf.append("-");
         else
            buf.append(Integer.toString(orData.GetPosition() + 1));

         if (template.isComparisonEnabled() && template.getPrevDayRef() != -1)
         {
            String sSymbol = rankChangeSymbol(orData.GetPrevPosition(), orData.GetPosition());
            if (!sSymbol.equals("-") && !sSymbol.equals("?"))
               buf.append(" (" + sSymbol + ")");
         }
      }
      return buf.toString();
   }

   public static String formatPositionChange(int pos, int prev, ReportTemplate template)
   {
      // Same as formatOverviewPosition without the comparison check; the template is not read.
      // Example: unranked now after position 4 prints "- (x)".
      StringBuffer buf = new StringBuffer();

      if (pos < 0)
         buf.append("-");
      else
         buf.append(Integer.toString(pos + 1));

      String sSymbol = rankChangeSymbol(prev,pos);
      if (!sSymbol.equals("-") && !sSymbol.equals("?"))
         buf.append(" (" + sSymbol + ")");

      return buf.toString();
   }

   public static String formatRankWithChange(int pos, int prev)
   {
      // The values here are counts, not zero-based positions, so 0 prints "-" and anything else
      // prints as is. The move from formatPositionMove is added in brackets unless it is empty or
      // "-", that is, unless the previous count was 0 or nothing changed.
      StringBuffer buf = new StringBuffer();

      if (pos == 0)
         buf.append("-");
      else
         buf.append(Integer.toString(pos));

      String sSymbol = formatPositionMove(prev, pos);
      if (!sSymbol.equals("-") && !sSymbol.equals("?") && !sSymbol.equals(""))
         buf.append(" (" + sSymbol + ")");

      return buf.toString();
   }

    public static String formatRankChange( float fRankValue, float fPrevValue, int iKind ) {
        // A negative current value prints "-" alone. Example for kind 19: 120 after 150 gives a
        // change of -30, written as "+30", so "120 (+30)". Kind 19 also needs a previous value
        // above 0, not 0 or more. Kinds 20 and 21 print the absolute current value with
        // twoDecimalFormat. With no change, or no valid previous value, only the value is printed.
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
        // Example: from 4 to 2 gives "-2", and from 2 to 4 gives "+2".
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
                text.append ( "-" );
            }

            return text.toString();
        }
    }

    public static String getTransformsDir() {
        // A separator is added only when the working directory lacks one, e.g. "/app" gives
        // "/app/transforms/". Without a working directory the result is the relative
        // "transforms/". The trailing separator lets callers append a file name directly.
        String workDir = Application.getWorkingDirectory();

        StringBuffer path;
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

    public static String getHtmlFileName( ReportTemplate settings ) {
        // Takes only the file name of the output path and turns ".xml" into ".html", e.g.
        // "/out/r.xml" gives "r.html". Any exception, such as a null path, leaves the default
        // "data.html".
        String ret = "data.html";
        try {
            ret = new File( settings.getOutputFilePath() ).getName().replaceAll(".xml", ".html");
        } catch (Exception e) {
        }

        return ret;
    }

    public static String saveChartAsPng( JFreeChart chart, String reportName, String filename, String fullPath ) throws IOException{
        // The PNG name is the report name, a dash and the MD5 of the given file name, so the same
        // file name always maps to the same image. Folders are created as needed, and the image
        // size comes from the HTML chart preferences. The returned path is the last folder of
        // fullPath plus the name, e.g. "/out/images" gives "images/<name>.png".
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
        // Keeps the protocol of page URLs.
        return getItemDisplayText( rowSource, false, rawMode );
    }

    public static String getItemDisplayText( RowSource rowSource, boolean stripProtocol, boolean rawMode ) {
        if ( rowSource == null )
            return null;

        // Kind 0 items are search engine ids shown by their registry name. Kind 1 queries use the
        // UI display in raw mode and the printable display otherwise. Kind 2 pages print their
        // URL, with or without protocol. Null items and other kinds give null.
        Object item = rowSource.getSource();

        switch ( rowSource.getKind() ) {
            case 0: { // search engine id
                return SearchEngineRegistry.getInstance().getDisplayNameById( (Integer)item );
            }
            case 1: { // query
                Query query = (Query)item;
                if ( query != null ) {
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

    public static ArrayList buildOverviewItems( Project project, ReportTemplate settings ) {
        // Input type 0 lists the selected search engine ids sorted by the column comparator, 1 the
        // filtered queries sorted by the report's query order, and 2 the selected pages grouped by
        // domain. Each item becomes a value, query or page row of the matching kind. Any other
        // input type gives an empty list.
        ArrayList data = new ArrayList();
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

        // The page rows built here use the overview row class named DomainRow, not the database
        // DomainRow used elsewhere in this class.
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
                    rowSource = new com.evdevel.awebrank.ui.reports.overview.rows.DomainRow( project, page.GetId(), page );
                    break;
                }
            }
            if ( rowSource != null )
                rowSources.add( rowSource );
        }

        return rowSources;
    }

    public static Color getItemColor( RowSource rowSource ) {
        // Query and page rows take their item's color. Search engine rows, other kinds, null rows
        // and null items are black.
        if ( rowSource == null )
            return Color.BLACK;

        Object item = rowSource.getSource();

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

    public static com.evdevel.awebrank.ui.DomainValueComparator getUrlSettings( AWRProjectInformation projectInfo ) {
        HashtableResultSet urlSettings = projectInfo.GetPreferences();
        return createUrlSettings( urlSettings );
    }

    public static com.evdevel.awebrank.ui.DomainValueComparator createUrlSettings( HashtableResultSet urlSettings ) {
        // Sort criterion and direction come from the project keys "urls.crit" and "urls.order",
        // defaulting to criterion 0 and ascending.
        int sortKey = 0;
        boolean ascending = true;

        com.evdevel.awebrank.ui.DomainValueComparator settings = new com.evdevel.awebrank.ui.DomainValueComparator();
        sortKey = ProjectBase.getIntValue( "urls.crit",
            0, urlSettings );
        ascending = ProjectBase.getBooleanValue( "urls.order", true, urlSettings );
        settings.setSortKey( sortKey );
        settings.setAscending( ascending );

        return settings;
    }

    public static com.evdevel.awebrank.ui.QueryComparator createReportSettings( ReportTemplate reportSettings, HashtableResultSet uiSettings ) {
        // Query sort 2 takes the project's saved keyword sorting. Any other value sorts on column
        // 1, ascending for sort 0 and descending otherwise.
        int sort = reportSettings.getQuerySort();
        if ( sort == 2 ) {
            return createKeywordSettings( uiSettings );
        }

        boolean ascending = sort == 0;

        com.evdevel.awebrank.ui.QueryComparator settings = new com.evdevel.awebrank.ui.QueryComparator();
        settings.setSortColumn( 1 );
        settings.setAscending( ascending );

        return settings;
    }

    public static com.evdevel.awebrank.ui.QueryComparator createKeywordSettings( HashtableResultSet uiSettings ) {
        // Reads "keywords.crit" and "keywords.order", defaulting to criterion 0 and ascending.
        int sortKey = 0;
        boolean ascending = true;

        sortKey = ProjectBase.getIntValue( "keywords.crit", 0, uiSettings );
        ascending = ProjectBase.getBooleanValue( "keywords.order", true, uiSettings );

        com.evdevel.awebrank.ui.QueryComparator settings = new com.evdevel.awebrank.ui.QueryComparator();
        settings.setSortColumn( sortKey );
        settings.setAscending( ascending );

        return settings;
    }

    public static com.evdevel.awebrank.ui.reports.inputpanels.SearchEngineComparator createInputPanel( int seId, boolean ascending ) {
        com.evdevel.awebrank.ui.reports.inputpanels.SearchEngineComparator panel = new com.evdevel.awebrank.ui.reports.inputpanels.SearchEngineComparator();
        panel.setSortColumn( seId );
        panel.setAscending( ascending );

        return panel;
    }

    public static AbstractList getSortedQueries( ReportTemplate settings ) {
        // The filtered queries are copied into a new list before sorting, so the template's own
        // collection keeps its order.
        ArrayList srcQueries = new ArrayList();
        Iterator it = settings.getFilteredQueries().iterator();
        while ( it.hasNext() ) {
            Query query = (Query)it.next();
            srcQueries.add( query );
        }
        Collections.sort( srcQueries, createReportSettings( settings, settings.getPreferencesResult() ) );

        return srcQueries;
    }

    public static AbstractList getSortedIds( ReportTemplate reportSettings ) {
        // Copies the selected engine ids and sorts the copy with the template's column comparator.
        ArrayList srcSearchEngines = new ArrayList();
        Iterator it = reportSettings.getSelectedSes().iterator();
        while ( it.hasNext() ) {
            Integer searchEngineId = (Integer)it.next();
            srcSearchEngines.add( searchEngineId );
        }
        Collections.sort( srcSearchEngines, reportSettings.getColumnComparator() );

        return srcSearchEngines;
    }

    public static AbstractList groupPagesByDomain( ReportTemplate reportSettings ) {
        // Lists of zero or one page, and any list containing a null entry, are returned as given
        // and unsorted. Otherwise pages are grouped by domain, the domains are sorted with the
        // report's URL settings, and the pages within each domain with DomainPageComparator. Pages
        // without a domain are left out of the result.
        com.evdevel.awebrank.ui.DomainValueComparator urlsSettings =
            createUrlsSettingsFromResults( reportSettings.getPreferencesResult(), reportSettings );

        AbstractList inputRows = reportSettings.getSelectedPages();
        if ( inputRows.size() == 0 || inputRows.size() == 1 )
            return inputRows;

        HashMap pagesPerDomain = new HashMap();
        ArrayList domains = new ArrayList();

        for (int i=0; i<inputRows.size(); i++) {
            DomainPage row = (DomainPage)inputRows.get( i );
            if ( row == null ) {
                return inputRows;
            }

            DomainValue domain = row.GetDomain();
            if ( domain != null ) {
                // Groups are keyed by the domain name string, so DomainValue objects with the same
                // name share one group; the first one met is the one kept for sorting.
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
        // The registered engine must implement ISearchEngine2; its image name is chosen for the
        // sub-engine of the id.
        SearchEngineRegistry registry = SearchEngineRegistry.getInstance();
        return ((ISearchEngine2)registry.getEngineById( id )).GetImageName(
            registry.getSubEngineName( id ));
    }

    public static String copyFile2( String sheetName, String destDir ){
        // The resource is extracted, overwriting, to destDir under its last path segment, and that
        // segment is returned. For example, "a/b/logo.png" is copied to destDir/logo.png and
        // "logo.png" is returned.
        String targetName = sheetName;
        String base = sheetName.substring( sheetName.lastIndexOf( "/" ) + 1);
        extractFile( sheetName, destDir + File.separator + base, true );

        targetName = base;
        return targetName;
    }

    public static int getChangeCode( int oldView, int newView ) {
        // Codes: 3 when both values are negative, 6 when only the old one is, 7 when only the new
        // one is, 4 when the new value is lower, 5 when it is higher, and 8 when they are equal.
        // Example: 4 then 2 gives 4; 2 then 4 gives 5.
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

    public static Color getQueryColor( ReportTemplate rs, Query query ) {
        // Colors apply only when the template's color option is on; a null query is black.
        if ( !rs.isColor() || query == null )
            return Color.BLACK;

        return query.GetColor();
    }

    public static Color getPageColor( ReportTemplate rs, DomainPage page ) {
        // Uses the color mode instead of the color option: mode 0, or a null page, gives black.
        if ( rs.getColorMode() == 0 || page == null )
            return Color.BLACK;

        return page.GetColor();
    }

    public static String formatPositionDelta( int a, int b ) {
        // Same as formatPositionChange with the drop check on.
        return formatPositionChange( a, b, true );
    }

    public static String formatPositionChange( int a, int b, boolean checkDrop ) {
        // With the drop check, a positive a and a negative b print a + 1, e.g. 3 and -1 print "4".
        // When both are 0 or more, the size of the change prints without a sign, e.g. 3 and 5
        // print "2". Equal values and the other negative cases print an empty string.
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

    public static String formatRankDelta( float a, float b, boolean checkDrop ) {
        // Float version of formatPositionChange, formatted with twoDecimalFormat. With the drop
        // check, a positive a and a negative b print a + 1. Any other negative value prints
        // nothing. Otherwise the unsigned difference prints, or nothing when it is zero.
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
    public static void logNoDataReport( Project project, ReportTemplate reportSettings ) {
        // The no-data message of the reports: report date, compared date, filter, and the
        // selected items, one name per line.
        String info = LocalizedStrings.format(
            ReportHtmlHelper.resourceBundle,
            "report.nodata",
            reportSettings.getDateString(),
            reportSettings.getPrevDateString(),
            reportSettings.getFilterName(),
            reportSettings.joinSeNames( LINE_SEPARATOR ),
            reportSettings.joinPageNames( LINE_SEPARATOR ),
            reportSettings.joinUrls( LINE_SEPARATOR ) );

        // Nothing is logged when UserLogger has no logger for the project name. The message
        // combines the template name with the details built above.
        UserLogger logger = UserLogger.forProject( project.getProjectName() );
        if ( logger != null ) {
            logger.logEvent( 1, 5, LocalizedStrings.format(
                ReportHtmlHelper.resourceBundle, "event.report.warn", reportSettings.getTemplateName(),
                info ) );
        }
    }

    public static void addNoDataMessage( IReportWriter writer ) {
        writer.AddNoDataMessage();
    }

    public static PdfPCell createRankCell( int refI, boolean alternateColor, Color textColor,
            boolean isBold, int valueFormat, PageRank referenceM )
            throws Exception {
        // The top text is the current value, and the bottom text its unsigned change with a trend
        // image. Values of 0 or less, and a missing rank, print "-" with no change. GoogleRank and
        // MozRank values always get a two-column 40/60 table, an AlexaRank value with an image a
        // 70/30 one, anything else a single column. With valueFormat 1 the value is centered and
        // no change cell is added; otherwise it is right aligned.
        String topValue = "";
        String bottomValue = "";

        Image image = null;
        if ( referenceM != null ) {
            if ( referenceM instanceof GoogleRank ) {
                GoogleRank refI2 = (GoogleRank)referenceM;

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
            style = Font.BOLDITALIC;
        }
        int fontSize = ReportPreferencesPanel.getPdfFontSize();
        Font font = getCachedFont( fontSize, style, textColor );

        Chunk becomeGAText = new Chunk( topValue, font );
        PdfPCell rankCell = new PdfPCell( new Phrase( becomeGAText ) );
        rankCell.setVerticalAlignment( com.itextpdf.text.Element.ALIGN_MIDDLE );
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

        if ( (alternateColor) && ReportPreferencesPanel.isUseReportAlternateColor()) {
            mainCell.setBackgroundColor( new BaseColor( ReportPreferencesPanel.getReportAlternateColor()) );
        }
        return mainCell;
    }

    public static Image createChangeImage( int oldView, int newView ) throws Exception {
        // Treats lower numbers as better when choosing the movement image.
        return createRankChangeImage( oldView, newView, true );
    }

    public static Image getChangeImage( int change ) throws Exception {
        // Codes 0, 1 and 3 to 7 map to the not-updated, not-found, not-changed, added, dropped,
        // moved-up and moved-down images, each loaded once. Code 2, code 8 and any other code give
        // null.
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
        // GoogleRank and MozRank count a lower current value as worse (7); AlexaRank counts a
        // higher one as worse, e.g. 150 after 100 gives 7. A missing current or previous value, or
        // no change, gives -1.
        int ret = -1;
        if ( rankModel != null ) {
            if ( rankModel instanceof GoogleRank ) {
                GoogleRank refI2 = (GoogleRank)rankModel;

                int crr = refI2.GetPageRank();
                if ( crr < 0 ) return ret;
                int prev = refI2.GetPrevPageRank();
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

	/**
	 * RankSlice with an extra group id; the total is set only by the four-argument constructor.
	 */
	public static class IndexedRankDataSet extends RankSlice {
		public Integer groupId;
		public IndexedRankDataSet(Integer groupId, RankData[] rankData, int index) {
			super(rankData, index);
			this.groupId = groupId;
		}
		public IndexedRankDataSet(Integer groupId, RankData[] rankData, Integer total, int index) {
			super(rankData, total, index);
			this.groupId = groupId;
		}

}

	public static Image createRankTrendImage(PageRank rank) throws Exception {
		// Returns the moved-down image when a GoogleRank or MozRank value fell or an AlexaRank
		// value rose, and the moved-up image in the opposite cases. A null rank, a negative
		// current value, a negative previous value or no change gives null. Each image is loaded
		// once and shared.
		if (rank == null) return null;
		if (rank instanceof GoogleRank) {
			GoogleRank gRank = (GoogleRank) rank;
			int pos = gRank.GetPageRank();
			if (pos < 0) return null;
			
			int prev = gRank.GetPrevPageRank();
			if (prev >= 0) {
				if (pos == prev) return null;
				else if (pos < prev) {
					if (movedDownImage == null) 
						movedDownImage = loadImage("com/evdevel/ui/images/moved-down.png");
					return movedDownImage;
				} else {
					if (movedUpImage == null) 
						movedUpImage = loadImage("com/evdevel/ui/images/moved-up.png");
					return movedUpImage;
				}
			} else if (prev < 0 && pos >= 0){
				return null;
			}
		} if (rank instanceof AlexaRank) {
			AlexaRank gRank = (AlexaRank) rank;
			int pos = gRank.GetPageRank();
			if (pos < 0) return null;
			
			int prev = gRank.GetPrevPageRank();
			if (prev >= 0) {
				if (pos == prev) return null;
				else if (pos > prev) {
					if (movedDownImage == null) 
						movedDownImage = loadImage("com/evdevel/ui/images/moved-down.png");
					return movedDownImage;
				} else {
					if (movedUpImage == null) 
						movedUpImage = loadImage("com/evdevel/ui/images/moved-up.png");
					return movedUpImage;
				}
			} else if (prev < 0 && pos >= 0){
				return null;
			}
		} else if (rank instanceof MozRank) {
			MozRank gRank = (MozRank) rank;
			float pos = gRank.GetPageRank();
			if (pos < 0) return null;
			
			float prev = gRank.GetPrevPageRank();
			if (!(prev < 0)) {
				if (pos == prev) return null;
				else if (pos < prev) {
					if (movedDownImage == null) 
						movedDownImage = loadImage("com/evdevel/ui/images/moved-down.png");
					return movedDownImage;
				} else {
					if (movedUpImage == null) 
						movedUpImage = loadImage("com/evdevel/ui/images/moved-up.png");
					return movedUpImage;
				}
			} else if (prev < 0 && pos >= 0){
				return null;
			}
		}
		
		return null;
	}

	/**
	 * builds a cell with image and text
	 * alignment is both vertical & horizontal
	 */
	public static PdfPCell buildLabelCell(String text, Image image, boolean withBackground, Color color, boolean isBold
			) throws Exception {
		// The font is bold italic when isBold and normal otherwise, at the PDF font size. The
		// inner table gives the image 67 percent and the text 33 for texts of up to two
		// characters, and 50/50 for longer ones, so "12" and "123" differ. The alternate
		// background is used whenever withBackground is set; the alternate-color preference is not
		// checked here.
		int fontStyle = 0;
		if (isBold)
			fontStyle |= Font.BOLDITALIC;
		Font font = getCachedFont(ReportPreferencesPanel.getPdfFontSize(), fontStyle, color);
		
		Chunk chunk = new Chunk(text, font);
		PdfPTable table = new PdfPTable(2);
		float[] widths = new float[]{67f, 33f};
		if (text.length() > 2) widths = new float[]{50f, 50f};
		table.setWidths(widths);
		table.setWidthPercentage(100f);
		
		Phrase phrase = new Phrase();
		// lower the image by 3 points
		phrase.add(new Chunk(image, 0f, -3f));
		PdfPCell iconCell = new PdfPCell(phrase);
		iconCell.setBorder(Rectangle.NO_BORDER);
		iconCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		iconCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		table.addCell(iconCell);
		
		PdfPCell labelCell = new PdfPCell(new Phrase(chunk));
		labelCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		labelCell.setHorizontalAlignment(Element.ALIGN_LEFT);
		labelCell.setBorder(Rectangle.NO_BORDER);
		table.addCell(labelCell);
		
		PdfPCell pdfCell = new PdfPCell(table);
		pdfCell.setLeading(getAdjustedMargin(ReportPreferencesPanel.getPdfFontSize()), 0);
		pdfCell.setBorder(Rectangle.NO_BORDER);
		pdfCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		pdfCell.setHorizontalAlignment(Element.ALIGN_CENTER);
		pdfCell.setNoWrap(false);
		if (withBackground) {
			pdfCell.setBackgroundColor(
					new BaseColor(ReportPreferencesPanel.getReportAlternateColor()));
		}
		return pdfCell;
	}

	/**
	 * Negative positions mean unranked. Examples: pos -1 after 4 gives added; pos -2 gives
	 * not-changed or added depending on the show-new-as-not-changed preference; pos 2 after -1
	 * gives dropped. When both are negative, a prevPos of -2 gives not-updated and anything else
	 * not-found. For two ranked values, the sign of prevPos - pos picks moved-up or moved-down,
	 * swapped by lessIsBetter: with it on, 3 after 5 (difference 2) gives moved-down.
	 */
	public static Image createRankChangeImage(float pos, float prevPos, 
			boolean lessIsBetter) throws Exception {
		if (pos < 0f) { // < 0 means not ranked
			// current rank-not-ranked
			if (prevPos < 0f) {
				// prev-rank-not_ranked
				if (prevPos == -2f) { 
		    		// not updated in prev
				if (notUpdatedImage == null) {
		    			notUpdatedImage = loadImage("com/evdevel/ui/images/notupdated.png");
		    		}
		    		return notUpdatedImage;
		    	} else {
		    		if (notFoundImage == null) {
		    			notFoundImage = loadImage("com/evdevel/ui/images/notfound.png");
		    		}
		    		return notFoundImage;
		    	}
			}
			
			// prev-rank is ok
			// current-rank-not-ranked 
			
			if (pos == -1) {
				// newly added
				if (addedImage == null) {
					addedImage = loadImage("com/evdevel/ui/images/added.png");
				}
				return addedImage;
				
			} else if (pos == -2) {
				if (ReportPreferencesPanel.isShowNewAsNotChangedFlag()) {
	                // show new entries as not changed
	                if (notChangedImage == null) {
	                	notChangedImage = loadImage("com/evdevel/ui/images/notchanged.png");
	                }
	                return notChangedImage;
	            } else {
	            	if (addedImage == null) {
	                    addedImage = loadImage("com/evdevel/ui/images/added.png");
	                }
	                return addedImage;
	            }
			} else {
				if (notChangedImage == null) {
                	notChangedImage = loadImage("com/evdevel/ui/images/notchanged.png");
                }
                return notChangedImage;
				
			}
		} else {
			// current rank is ok
			if (prevPos < 0f) {
				// prev-rank-not_ranked
				// "dropped"
				if (droppedImage == null) {
					droppedImage = loadImage("com/evdevel/ui/images/dropped.png");
				}
				return droppedImage;
			} else {
				// prev-rank-is ok  (X => Y)

		    	// method to get the rank diff
		    	float diff = prevPos - pos;
		    	if (diff < 0) {
					// dropped/moved down
					if (lessIsBetter) {
						if (movedUpImage == null) {
							movedUpImage = loadImage("com/evdevel/ui/images/moved-up.png");
						}
						return movedUpImage;
					}
					
					if (movedDownImage == null) {
						movedDownImage = loadImage("com/evdevel/ui/images/moved-down.png");
					}
					return movedDownImage;
		    	} else if (diff > 0) {
		    		//moved up
		    		if (lessIsBetter) {
		    			if (movedDownImage == null) {
							movedDownImage = loadImage("com/evdevel/ui/images/moved-down.png");
						}
						return movedDownImage;
		    		}
		    		
		    		if (movedUpImage == null) {
						movedUpImage = loadImage("com/evdevel/ui/images/moved-up.png");
					}
		    		
					return movedUpImage;
		    		
		    	} else {
		    		if (noChangeImage == null) {
		    			noChangeImage = loadImage("com/evdevel/ui/images/notchanged.png");
		    		}
		    		return noChangeImage;
		    		
		    	}
			}
		}
	}
	
	public static PdfPCell createChangeCell(boolean withBackground, int alignment, 
			boolean isDropped, boolean isNotUpdated
			) throws Exception {
		// The status image is lowered by 5 points, and a MalformedURLException while building it
		// leaves the cell empty. The background needs both withBackground and the alternate-color
		// preference.
		Image image = null;
		Phrase ph = new Phrase();
		try {
			Chunk chk = new Chunk(getStatusImage(isDropped, isNotUpdated), 0f, -5f);
			ph.add(chk);
		} catch (MalformedURLException e1) {
			//ignored
		}
		
		PdfPCell cell = new PdfPCell(ph);
		cell.setLeading(getAdjustedMargin(ReportPreferencesPanel.getPdfFontSize()), 0);
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(alignment); 
		cell.setNoWrap(false);
		if (withBackground && ReportPreferencesPanel.isUseReportAlternateColor()) {
			cell.setBackgroundColor(
					new BaseColor(ReportPreferencesPanel.getReportAlternateColor()));
		}
		return cell;
	}
	
	public static Image getStatusImage(boolean isDropped, boolean isNotUpdated) throws Exception {
		// Dropped takes precedence over not-updated; when neither flag is set, the not-found image
		// is used.
		if (isDropped) {
			if (droppedImage == null) {
				droppedImage = loadImage("com/evdevel/ui/images/dropped.png");
			}
			
			return droppedImage;
		} else if (isNotUpdated) {
			if (notUpdatedImage == null) {
				notUpdatedImage = loadImage("com/evdevel/ui/images/notupdated.png");
			}
			return notUpdatedImage;
		} else {
			if (notFoundImage == null) {
				notFoundImage = loadImage("com/evdevel/ui/images/notfound.png");
			}
			return notFoundImage;
		}
	}
	
	public static Image loadImage(String string) throws Exception {
		// Each call reads the resource again through the system class loader and scales it to 70
		// percent. Callers keep the result in the static image fields, so each image is read once.
		Image image = null;
		java.net.URL imageUrl = ClassLoader.getSystemResource(string);
		image = Image.getInstance(imageUrl);
		image.scalePercent(70f);
		return image;
	}
	
	public static Color getOverviewColor(OverviewRankData ord) {
		// Null data is black; otherwise the record itself supplies its up or down color.
		if (ord == null) {
			return Color.BLACK;
		}
		return ord.GetUpOrDownOverviewColor();
	}

	/**
	 * Red when the position decreased, blue when it increased,
	 * black when unchanged or when either position is negative.
	 */
    public static Color getRankChangeColor(int currentPos, int prevPos) {
        // Example: 2 after 5 gives a difference of -3, so red.
        if (currentPos >= 0 && prevPos >= 0) {
            int diff = currentPos - prevPos;
            if (diff < 0) {
                return Color.RED;
    		} else if (diff > 0) {
    		        return Color.BLUE;
    		    } else {
    		        return Color.BLACK;
    		       }
    	} else {
    		return Color.BLACK;
    	}
    }

	public static Color getDeltaColor(float currentPos, float prevPos) {
		// Float version of getRankChangeColor: red when the value decreased, blue when it
		// increased, black when equal or when either value is negative.
		if (currentPos < 0 || prevPos < 0) {
			return Color.BLACK;
		}
		
		float delta = currentPos - prevPos; 
		if (delta < 0) {
			return Color.RED;
		} else if (delta > 0) {
			return Color.BLUE;
		} else {
			return Color.BLACK;
		}			
	}
	
	public static boolean isHighlighted(CellData cellData, ReportTemplate template) {
		// Positions are zero based, so "< 10" covers displayed places 1 to 10; position 9 is
		// highlighted under filter 8. Filters 14 and 15 also need change code 4 or 5 from
		// getChangeCode. Filter 16 needs a previous place inside the first 20 and a current one
		// outside. Highlighting off, a null cell or an unranked cell never highlights.
		// isPositionHighlighted repeats this table for plain positions, so edits must go to both.
		if (!template.isHighlight()) return false;
		if (cellData == null) return false;
		if (cellData.mPosition < 0) return false;
		
		int changeCode = getChangeCode(cellData.mPrevPosition, cellData.mPosition);
		
		switch (template.getHighlightFilter()) {
			case 8:
				if (cellData.mPosition < 10) return true;
				break;
			
			case 9:
				if (cellData.mPosition < 20) return true;
				break;
			case 10:
				if (cellData.mPosition < 30) return true;
				break;
			case 11:
				if (cellData.mPosition < 40) return true;
				break;
			case 12:
				if (cellData.mPosition < 50) return true;
				break;
			case 13:
				if (cellData.mPosition < 100) return true;
				break;
			
			case 14:
				if (cellData.mPosition < 20 && changeCode == 4) return true;
				break;
			case 15:
				if (cellData.mPosition < 20 && changeCode == 5) return true;
				break;
			case 16:
				if (cellData.mPosition >= 20 && cellData.mPrevPosition >= 0 && cellData.mPrevPosition < 20) return true;
				break;
			case 18:
				if (cellData.mPosition == 0) return true;
				break;
			case 19:
				if (cellData.mPosition < 5) return true;
				break;
			case 36:
				if (cellData.mPosition < 3) return true;
				break;
		}

		return false;
	}

	public static boolean isOverviewHighlighted(OverviewRankData ord, ReportTemplate template) {
		// Null data never highlights; otherwise the rules of isPositionHighlighted apply to its
		// current and previous positions.
		if (!template.isHighlight()) return false;
		if (ord == null) return false;
		
		return isPositionHighlighted(ord.GetPosition(),ord.GetPrevPosition(),template);
		
	}
	
	public static boolean isPositionHighlighted(int position, int prevPosition, ReportTemplate template) {
		// Same thresholds as isHighlighted. For example, filter 36 highlights positions 0 to 2,
		// shown as places 1 to 3.
		if (!template.isHighlight()) return false;
		if (position < 0) return false;
		
		int changeCode = getChangeCode(prevPosition, position);
		
		switch (template.getHighlightFilter()) {
			case 8:
				if (position < 10) return true;
				break;
			
			case 9:
				if (position < 20) return true;
				break;
			case 10:
				if (position < 30) return true;
				break;
			case 11:
				if (position < 40) return true;
				break;
			case 12:
				if (position < 50) return true;
				break;
			case 13:
				if (position < 100) return true;
				break;
			
			case 14:
				if (position < 20 && changeCode == 4) return true;
				break;
			case 15:
				if (position < 20 && changeCode == 5) return true;
				break;
			case 16:
				if (position >= 20 && prevPosition >= 0 && prevPosition < 20) return true;
				break;
			case 18:
				if (position == 0) return true;
				break;
			case 19:
				if (position < 5) return true;
				break;
			case 36:
				if (position < 3) return true;
				break;
		}

		return false;
	}

	public static String formatPaddedValue(int value, String buf, float min, int alignment) {
		// min is a percentage of value, truncated, so value 80 and 50 give 40 characters.
		// padString then pads or cuts the text to that width.
		int elemCount = percentOf(value,min);
		return padString(buf, elemCount, alignment);
	}
	
	public static String formatPaddedText(int value, String buf, float min, int alignment) {
		// Same width rule, but the text is cut by truncateOrPad, which adds no ellipsis.
		int elemCount = percentOf(value,min);
		return truncateOrPad(buf, elemCount, alignment);
	}

	private static String truncateOrPad(String buf, int elemCount,int alignment) {
		StringBuffer sb;
		// Text that fills or exceeds the width keeps elemCount - 1 characters behind one space,
		// e.g. "abcdef" at width 4 gives " abc"; elemCount must be at least 1. Shorter text is
		// padded. Alignment 2 puts half the spaces before, rounded down, and the rest after, so 3
		// spaces split into 1 and 2. Unknown alignments give null.
		int len = elemCount - buf.length();
		if (len <= 0 ) {
			String r = buf.substring(0, elemCount-1);
			r = " " + r;
			return r.substring(0,r.length());	
	  	} else {
	  		sb = new StringBuffer();
	  		switch (alignment) {
	  			case 0:{ // text first, padding after
	  				sb.append(buf);
	  				for (int i = 0;i < len; i++) {
						sb.append(" ");
					}
					return sb.toString();
	  			}
	  			case 1:{ // padding first, text after
	  				for (int i = 0;i < len; i++) {
						sb.append(" ");
					}
	  				sb.append(buf);
					return sb.toString();
	  			}
	  			case 2:{ // text centered
	  				for (int i = 0;i < len / 2; i++) {
						sb.append(" ");
					}
	  				sb.append(buf);
	  				for (int i = len / 2;i < len; i++) {
						sb.append(" ");
					}
					return sb.toString();
	  			}	
	  		}
	  	}
	  	return null;
	}
	
	static public String padString(String buf, int elemCount,int alignment) {
		StringBuffer sb;
		// Longer text is cut to elemCount characters, and when at least 3 remain its last three
		// become "...", e.g. "abcdefgh" at width 6 gives "abc...". Widths under 3 only cut. Text
		// of exactly the width is returned as is. Padding follows the same alignment rules as
		// truncateOrPad, and an unknown alignment gives null.
		int len = elemCount - buf.length();
		if (len < 0 ) {
			String r = buf.substring(0, elemCount);
			if (r.length() < 3) return r;
			else return r.substring(0, r.length()-3) + "...";
	  	} else if (len == 0) {
			return buf;
		} else {
	  		sb = new StringBuffer();
	  		switch (alignment) {
	  			case 0:{ // text first, padding after
	  				sb.append(buf);
	  				for (int i = 0;i < len; i++) {
						sb.append(" ");
					}
					return sb.toString();
	  			}
	  			case 1:{ // padding first, text after
	  				for (int i = 0;i < len; i++) {
						sb.append(" ");
					}
	  				sb.append(buf);
					return sb.toString();
	  			}
	  			case 2:{ // text centered
	  				for (int i = 0;i < len / 2; i++) {
						sb.append(" ");
					}
	  				sb.append(buf);
	  				for (int i = len / 2;i < len; i++) {
						sb.append(" ");
					}
					return sb.toString();
	  			}	
	  		}
	  	}
	  	return null;
	}

	/**
	 * return the index  of the color of closest color in palette
	 */
	public static short getPaletteIndex(Color color) {
		// Colors already resolved come from colorCache by their toString form. Otherwise every
		// palette color is compared in HSB space, with hue differences weighted three times.
		// Palette index 9 is never chosen, and the first exact match returns at once without being
		// cached.
		HSSFColor hColor = (HSSFColor) colorCache.get(color.toString());
		
		if (hColor != null) return hColor.getIndex();
		
		if (nameCache == null) {
			nameCache = HSSFColor.getTripletHash();
		}
		
	    Enumeration elements;
	    HSSFColor closestColor = null;
	    double dist = Double.MAX_VALUE;
	    
	    float[] currentColorHSV = 
	    	Color.RGBtoHSB(color.getRed(),color.getGreen(),color.getBlue(), null);
	    
	    // The same HSB array is reused for every candidate, since RGBtoHSB fills the array passed
	    // to it.
	    elements = nameCache.elements();
	    
	    float[] nextColorHSV = null;
	    while (elements.hasMoreElements()) {
	    	HSSFColor nextColor = (HSSFColor) elements.nextElement();
	    	short triplet[] = nextColor.getTriplet();
	    	nextColorHSV = Color.RGBtoHSB(triplet[0], triplet[1], triplet[2], nextColorHSV);
	    	
	    	// weighted manhattan distance in HSB
	    	double ndist = Math.abs(nextColorHSV[0] - currentColorHSV[0]) * 3.0 
 					+ Math.abs(nextColorHSV[1] - currentColorHSV[1]) 
 					+ Math.abs(nextColorHSV[2] - currentColorHSV[2]);
	    	
	    	if (ndist < dist) {
	    		if (nextColor.getIndex() != 9) {
	    			dist = ndist;
	    			if (dist == 0) return nextColor.getIndex();
	    			closestColor = nextColor;
	    		}
	    	}
	    }
	    
	    // cache the closest palette color for this color
	    colorCache.put(color.toString(), closestColor);

	    // When no candidate was found, palette index 0 is returned.
	    return (closestColor == null) ? 0 : closestColor.getIndex();
	}

	public static void extractFile(String resource, String fileName, 
			boolean forceDownload) {
		// Delegates to ResourceCopier, naming awr.jar, the registry's jar and awrse.jar as the
		// places to search for the resource.
		ResourceCopier.copyResource(resource, fileName, forceDownload, "awr.jar", 
					SearchEngineRegistry.getJarFileName(), "awrse.jar");
	}

	public static void loadImageSettings() {
		// Without application storage nothing changes. The web setting selects mode 1 and anything
		// else mode 0. Afterwards the path always ends with "/", e.g. "img" becomes "img/".
		com.evdevel.ApplicationBase2 store = AbstractApplication.GetApplicationStorage();
		if (store == null) return;
		
		if (store.getBoolean("GetImagesFromWeb", false)) {
			exportMode = 1;
		} else {
			exportMode = 0;
		}
		imagePathPrefix = store.getString("GetImagesFromWebPath", "");
		if (!imagePathPrefix.endsWith("/"))
			imagePathPrefix += "/"; 
	}

	public static String formatNumber(Number value, String separator) {
		// The value is truncated to a long first, so 1234.9 becomes 1234. Without a separator the
		// shared "#,###" format is used. With one, a new DecimalFormat is built on every call from
		// "#", the separator and "###".
		String formatedValue = null;
		if (separator == null) {
			formatedValue = ReportUtils.countFormat.format(value.longValue());
		} else {
			String pattern = "#" + separator + "###";
			DecimalFormat formatter = new DecimalFormat(pattern);
			formatedValue = formatter.format(value.longValue());
		}
		return formatedValue;
	}
	
	public static String formatLong(long value, String separator) {
        // Same as formatNumber, for a primitive long.
        String formatedValue = null;
        if (separator == null) {
            formatedValue = ReportUtils.countFormat.format(value);
        } else {
            String pattern = "#" + separator + "###";
            DecimalFormat formatter = new DecimalFormat(pattern);
            formatedValue = formatter.format(value);
        }
        return formatedValue;
    }
    
	public static URL getSearchPageUrl(int subEngineId, Query query, int offset) {
		// Engines that cannot build page links give null. ISearchEngine4 engines build the URL
		// with GetQueryURLForPageN1, the others with GetQueryURLForPageN. A failure is logged and
		// gives null.
		String subName = SearchEngineRegistry.getInstance().getSubEngineName(subEngineId);
		ISearchEngine engine = SearchEngineRegistry.getInstance().getEngineBySubName(subName);
		
		if (engine == null) {
			return null;
		}
		
		if (!(engine instanceof ISearchEnginePageN)) {
			return null;
			            
		}
		
		ISearchEnginePageN sen = (ISearchEnginePageN) engine;
		URL url = null;
		try {
			if (sen instanceof ISearchEngine4)
				url = ((ISearchEngine4)sen).GetQueryURLForPageN1(query, offset,subName);
			else
				url = sen.GetQueryURLForPageN(query, offset,subName);
		} catch (Exception e) {
			AbstractApplication.log(Level.INFO, "unable to form url", e);
		}
		if (url == null) return null;
		return url;
	}

	public static String getPositionLabel(ReportTemplate template, int keyword, int projectId) {
		// Always formats the competition count.
		return formatPositionLabel(template, keyword, projectId, true);
	}
	
	public static String formatPositionLabel(ReportTemplate template, int keyword, int projectId, boolean doFormat) {
		// The competition count is read only when the no-results option is on. Unformatted, it
		// comes back as plain text, or null. Formatted, a positive count becomes " (1,234)" with
		// "," grouping, and anything else an empty string.
		Long competition = null;
		if (template.isNoResults()) {
			competition = template.getCompetition(keyword, projectId);
		}
		
		if (!doFormat) 
			return (competition == null) ? null : competition.toString();
		
		String positionLabel = "";
		if (competition != null && competition > 0) {
			try {
				positionLabel = " (" + formatLong(competition, ",") + ")";
			} catch (Exception e) {
				AbstractApplication.log(Level.INFO, e.getMessage(), e);
			}
		}
		
		return positionLabel;
	}

	public static String getKeywordPositionLabel(ReportTemplate template, String keyword, String project) {
		// keyword is the sub engine name, whose id is its string hashCode; project is the query
		// text, which must be one of the template's queries, or the null lookup throws here.
		return getPositionLabel(template, keyword.hashCode(), template.getQueryByName(project).GetID());
	}

	public static String getToTopImageCid(ReportTemplate template) {
		// Hide-data templates get no image. Otherwise the resource path is mapped in imageIdMap to
		// the file of the same name in the images folder. The returned content id is "cid:"
		// followed by the resource path.
		if (template.isHideDataEnabled()) {
			return "";
		}
		
		String projectFolder = template.getImagesPath();
		
		String imagePath;
		String imageName ;
		
		imagePath = "com/evdevel/ui/images/to-top.png";
		imageName = imagePath.substring(imagePath.lastIndexOf("/") + 1);
		String destination = projectFolder + File.separator + imageName;
		// add the mapping source to dest
		imageIdMap.put(imagePath, destination);
		
		return "cid:"+imagePath;
	}

	public static String getToTopImageUrl(ReportTemplate template) {
		String imagePath;
		String imageName ;
		
		imagePath = "com/evdevel/ui/images/to-top.png";
		imageName = imagePath.substring(imagePath.lastIndexOf("/") + 1);
		
		// The image is copied into the images folder whenever ensureOutputDir copies the other
		// report images (e-mailed reports, or exportMode 0); the returned URL depends only on
		// exportMode.
		if (template.isEmail() || exportMode == 0) {
			File imagesFolder = new File(template.getImagesPath());
			String source = "com/evdevel/ui/images/to-top.png";
			String destination = imagesFolder.getPath() + source.substring(source.lastIndexOf("/"));
			downloadFileIfAbsent(source, destination, true);
		}
		
		// Mode 1 links the image under imagePathPrefix, so prefix "img/" gives "img/to-top.png".
		// Mode 0 links "images/to-top.png".
		if (exportMode == 1) {
			return imagePathPrefix + imageName;
		} else {
			return "images/" + imageName;
		}
	}

	public static void copyImages(File destDir, boolean alwaysOverwriteFile) {
		// Each image is copied to destDir under its own file name and skipped when that file
		// already exists. alwaysOverwriteFile is passed on as downloadFileIfAbsent's keep flag, so
		// false marks the new copies for deletion at exit.
		String destPath = destDir.getPath();
		
		String images[] = new String[] {
				"com/evdevel/ui/images/changed.png", 
				"com/evdevel/ui/images/ranked.png",
				"com/evdevel/ui/images/notfound.png",
				"com/evdevel/ui/images/moved-up.png",
				"com/evdevel/ui/images/moved-down.png",
				"com/evdevel/ui/images/added.png",
				"com/evdevel/ui/images/dropped.png",
				"com/evdevel/ui/images/to-top.png",
				"com/evdevel/ui/images/colored.png",
				"com/evdevel/ui/images/not-ranked.png",
				"com/evdevel/ui/images/notchanged.png",
				 "com/evdevel/ui/images/notfound.png",
	             "com/evdevel/ui/images/notupdated.png",
	             "com/evdevel/ui/images/view_rankings.png",
	             "com/evdevel/ui/images/show-hide-all.png"};

        String toFile = null;
		for (int i = 0; i < images.length; i++ ) {
			// The file name is taken together with its leading "/" and appended to the
			// destination, e.g. "/out/images" and ".../added.png" give "/out/images/added.png".
			toFile = destPath + images[i].substring(images[i].lastIndexOf("/"));
		    downloadFileIfAbsent(images[i], toFile, alwaysOverwriteFile);
		}
	}

    public static void downloadFileIfAbsent(String fileName, String targetPath, boolean keepImageOnExit)
    {
        // An existing target is never replaced. For a new file, keepImageOnExit false registers it
        // for deletion at JVM exit before it is extracted. The extraction itself runs with forced
        // download off.
        File imagePath = new File(targetPath);
        
        if (imagePath.exists())
            return;
            
        if (!keepImageOnExit)
            imagePath.deleteOnExit();
            
        extractFile(fileName, targetPath, false);
    }
    
    public static void saveImagesToDirectory(String currentDirectory)
    {
        // Shows a folder chooser, starting at currentDirectory when one is given. For the chosen
        // folder, each sub-engine's image is extracted unless a file of that name exists, and then
        // the standard report images are copied and kept. A confirmation is shown, and the folder
        // is stored as "LastSavePath".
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
                if (!directory.endsWith(File.separator)) {
                    directory += File.separator;
                }
                SearchEngineRegistry seList = SearchEngineRegistry.getInstance();
                Collection<String> engines = (Collection<String>) seList.getSubEngineNames();

                for (String subSE : engines) {

                    // Because of this cast, every registered sub-engine must belong to an
                    // ISearchEngine2 engine.
                    ISearchEngine2 engine = (ISearchEngine2) seList.getEngineBySubName(subSE);
                    String fileName = engine.GetImageName(subSE);
                    
                    String copyFile = directory + fileName.substring(fileName.lastIndexOf("/"));
                    
                    if (new File(copyFile).exists())
                        continue;
                    
                    extractFile(fileName, copyFile, true);
                }

                copyImages(selectedFile, true);
                
                JOptionPane.showMessageDialog(UserInterface.getMainFrame(), com.evdevel.util.LocalizedStrings.format(resourceBundle,"images.saved", selectedFile.getPath())); 
                
                AwebrankApplication app = Application.GetStorage();
                app.setString("LastSavePath", selectedFile.getPath());
            }
        }

    }
 
    public static String addEmbeddedImageRef(String absoluteImagePath)
    {        
        // The id is the list size before the path is added, so the first call returns
        // "cid:AWRGENID0" and the second "cid:AWRGENID1". writeCompanyDetails numbers logos the
        // same way in the same list.
        StringBuffer ref = new StringBuffer();
        ref.append("cid:AWRGENID" + Integer.toString(embeddedImagePaths.size()));
        embeddedImagePaths.add(absoluteImagePath);
        
        return ref.toString();
    }

    public static boolean matchesFilter(Filter curFilter, OverviewRankData rankData, Project project, ArrayList comps, DatabaseDelegate dbDelegate)
    {
        if (comps != null) {
            // a condition list takes precedence over the filter
            return matchesConditions(project, rankData, comps, dbDelegate);
        }
        
        // Without conditions, a null filter or filter id 0 accepts everything, and any other
        // filter decides by the rank data.
        if (curFilter == null) {
            return true;
        }

        switch (curFilter.GetID()) {
            case 0:
                return true;
            default:
                return curFilter.MatchesRankData(rankData);
        }
    }

    public static AbstractList filterRankList(Project project, ArrayList comps, AbstractList rankList, ReportSection db)
    {
        // Null conditions or a null list give null, and an empty condition list returns the input
        // itself. Otherwise a new list of the same kind (Vector or ArrayList) holds, in order, the
        // records accepted by matchesConditions.
        if (comps == null || rankList == null) {
            return null;
        }
        
        if (comps.size() == 0) {
            return rankList;
        }
        
        AbstractList filteredList = null;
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
        // Conditions are alternatives, and the first that accepts returns true. A condition
        // applies only when the record's URL has coupled URL ids, one of those pages is among the
        // condition's URLs, and the condition holds the record's search engine and query.
        // Condition id 0 then accepts at once; any other needs a non-null filter that matches the
        // record.
        if (rankData == null || comps == null)
            return false;
                        
        Iterator it = comps.iterator();
        while (it.hasNext()) {
            
            TriggerConditionsResultSet.Condition c = (TriggerConditionsResultSet.Condition) it.next();
            
            int urlId = rankData.GetURLID();
            
            IntHashSet coupledURLIds = project.GetStorage().getMatchedURLIds(urlId, dbDelegate);
            if (coupledURLIds == null || coupledURLIds.size() == 0)
                continue;
            
            boolean foundMatchingURL = false;
            int[] arUrlIds = coupledURLIds.getKeys();
            for (int i = 0; i < arUrlIds.length; i++) {
                int id = arUrlIds[i];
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
        // Passes true for includeAllDates, so URL colors are checked under filter id 17.
        return filterListWithFlags(filter, input, project, includeHeaders, true);
    }

    public static AbstractList filterListWithFlags(Filter filter, AbstractList input, Project project, boolean includeHeaders, boolean includeAllDates)
    {
        // A null filter returns the input unfiltered. Filter id 17 keeps records by color through
        // the private filterRankList, passing includeHeaders as the query-color flag and
        // includeAllDates as the URL-color flag. Any other filter keeps the records it matches.
        if (filter == null) {
            return input;
        }

        switch (filter.GetID()) {
            case 17:
                return filterRankList(input, project, includeHeaders, includeAllDates);
            default:
                return filterByFilter(filter, input);
        }
    }

    private static AbstractList filterByFilter(Filter filter, AbstractList input)
    {
        // The result kind follows the input. A null input is not a Vector, so it yields an empty
        // ArrayList.
        AbstractList filteredList = null;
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

    public static boolean isListReportType(ReportTemplate settings)
    {
        // True for types 1, 4 to 7 and 14 to 16; false for every other type.
        switch (settings.getType()) {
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
        // Creates the cell only when it is missing and leaves its style alone.
        return getOrCreateStyledCell(row, colIndex, false);
    }

    public static HSSFCell getOrCreateStyledCell(HSSFRow row, int colIndex, boolean border)
    {

        // With border, every call adds a new cell style to the workbook and replaces the cell's
        // style with it. The style has black borders, thin when the XLS border preference is on
        // and none otherwise.
        HSSFCell cell = row.getCell(colIndex);

        if (cell == null) {
            cell = row.createCell(colIndex);
        }

        if (border) {
        
            HSSFCellStyle cellStyle = row.getSheet().getWorkbook().createCellStyle();
            short bordersColor = getPaletteIndex(Color.BLACK);
            short bordersEnabled = ReportPreferencesPanel.isExcelBorder() ? HSSFCellStyle.BORDER_THIN : HSSFCellStyle.BORDER_NONE;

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
        // Reads the width, height and orientation stored for the layout mode. For example, 8.5 by
        // 11 inches gives 612 by 792 points, rotated to 792 by 612 for landscape. layoutMode must
        // be a valid index into the PageSetupPrefs key arrays.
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
        // The line width is the page width in portrait and the page height in landscape, times
        // characters per inch (default 10), truncated; 8.5 inches give 85 characters.
        AwebrankApplication storage = Application.GetStorage();
        int cpi = storage.getInt("CharactersPerInch", 10);
        float width  = 0;

        if (storage.getBoolean (PageSetupPrefs.reportPortraitKeys[layoutMode], PageSetupPrefs.defaultPortraitFlags[layoutMode])) {
            width = storage.getFloat (PageSetupPrefs.widthKeys[layoutMode],  PageSetupPrefs.defaultWidth);
        } else {
            width = storage.getFloat (PageSetupPrefs.heightKeys[layoutMode], PageSetupPrefs.defaultHeight);
        }

        return (int) (width * cpi);
    }
    
    public static int linesPerPage(int layoutMode)
    {
        // Mirror of charactersPerLine: height in portrait, width in landscape, times lines per
        // inch (default 6); 11 inches give 66 lines.
        AwebrankApplication storage = Application.GetStorage();
        int lpi = storage.getInt("LinesPerInch", 6);
        float height  = 0;

        if (!storage.getBoolean (PageSetupPrefs.reportPortraitKeys[layoutMode], PageSetupPrefs.defaultPortraitFlags[layoutMode])) {
            height = storage.getFloat (PageSetupPrefs.widthKeys[layoutMode],  PageSetupPrefs.defaultWidth);
        } else {
            height = storage.getFloat (PageSetupPrefs.heightKeys[layoutMode], PageSetupPrefs.defaultHeight);
        }

        return (int) (height * lpi);
    }
    
    public static String csvSeparator()
    {
        // The stored CSV separator, or "," when none is stored.
        return Application.GetStorage().getString("CSVSeparator", ",");
    }

    /**
     * A typed CSV separator can be used when it is not empty and holds neither a quote nor a line
     * break, which would break the quoting and the rows of the CSV files.
     */
    public static boolean isValidSeparator(String separator)
    {
        return separator != null && separator.length() > 0 && separator.indexOf('"') < 0
                && separator.indexOf('\n') < 0 && separator.indexOf('\r') < 0;
    }

    public static com.evdevel.awebrank.ui.reports.DomainComparator createReportView(AWRProjectInformation info, ReportTemplate collector)
    {
        // Null project information gives null. URL sort 2 uses the project's own sorting, and any
        // other value the template's.
        if (info == null)
            return null;
            
        if (collector.getUrlSort() == 2)
            return new com.evdevel.awebrank.ui.reports.DomainComparator(info);
        else  
            return new com.evdevel.awebrank.ui.reports.DomainComparator(info, collector);
    }
    
    public static com.evdevel.awebrank.ui.reports.DomainComparator createReportViewFromResults(HashtableResultSet rs, ReportTemplate collector)
    {
        // Same choice as createReportView, built from a preference result set instead.
        if (collector.getUrlSort() == 2)          
            return new com.evdevel.awebrank.ui.reports.DomainComparator(rs);
        else  
            return new com.evdevel.awebrank.ui.reports.DomainComparator(rs, collector);
    }
 
    public static com.evdevel.awebrank.ui.QueryComparator createKeywordsSettings(AWRProjectInformation info, ReportTemplate collector)
    {    
        // Other sort types, or a null project, sort on column 1, ascending only for type 0. Saved
        // values apply only when present: the order is ascending when it is "1", and a missing
        // entry keeps criterion 0 and descending order.
        boolean ascending = false;
        int sortKey = 0;
    
        int kwSortType = collector.getQuerySort();
        // sort types 2 and 3 take the sorting saved in the project preferences
        if (info == null || (kwSortType != 2 && kwSortType != 3)) {
            ascending =  kwSortType == 0;
            sortKey = 1;
        } else {
    
            String sortCriteria = ProjectStorage.getStoredValue("keywords.crit", info.GetPreferences());
            if (sortCriteria != null) {
                sortKey = Integer.parseInt(sortCriteria);
            }
    
            String sortOrder = ProjectStorage.getStoredValue("keywords.order", info.GetPreferences());
            if (sortOrder != null) {
                ascending = (Integer.parseInt(sortOrder) == 1);
            }
        }
    
        com.evdevel.awebrank.ui.QueryComparator queryComparator = new com.evdevel.awebrank.ui.QueryComparator();
        queryComparator.setAscending(ascending);
        queryComparator.setSortColumn(sortKey);
        
        return queryComparator;
    }
    
    public static com.evdevel.awebrank.ui.QueryComparator createKeywordsSettingsFromResults(ReportTemplate collector)
    {    
        // Same choice as createKeywordsSettings, except that missing saved values default to
        // criterion 0 and ascending order.
        boolean ascending = false;
        int sortKey = 0;
            
        HashtableResultSet rs = collector.getPreferencesResult();
    
        int kwSortType = collector.getQuerySort();
        int sortCriteria = 0;
        
        if (kwSortType == 2 || kwSortType == 3) {
            sortCriteria = ProjectBase.getIntValue("keywords.crit", 0, rs);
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
        return numberOrDash(value, true);
    }

    public static String formatFloat(float value) {    
        return floatOrDash(value, true);
    }
    
    public static com.evdevel.awebrank.ui.DomainValueComparator createUrlsSettings(AWRProjectInformation info, ReportTemplate collector)
    {
        // Other sort types sort on column 1, ascending only for type 0. With type 2, info must not
        // be null, and missing values keep criterion 0 and descending order.
        boolean ascending = false;
        int sortKey = 0;
    
        int urlsSortType = collector.getUrlSort();
        // sort type 2 takes the sorting saved in the project preferences
        if (urlsSortType == 2) {
        
            String sortCriteria = ProjectStorage.getStoredValue("urls.crit", info.GetPreferences());
            if (sortCriteria != null) {
                sortKey = Integer.parseInt(sortCriteria);
            }
    
            String sortOrder = ProjectStorage.getStoredValue("urls.order", info.GetPreferences());
            if (sortOrder != null) {
                ascending = (Integer.parseInt(sortOrder) == 1);
            }
            
        } else {
            ascending =  urlsSortType == 0;
            sortKey = 1;
        }
    
        com.evdevel.awebrank.ui.DomainValueComparator domainComparator = new com.evdevel.awebrank.ui.DomainValueComparator();
        domainComparator.setAscending(ascending);
        domainComparator.setSortKey(sortKey);     
        
        return domainComparator;
    }
        
    public static com.evdevel.awebrank.ui.DomainValueComparator createUrlsSettingsFromResults(HashtableResultSet rs, ReportTemplate collector)
    {
        // Result-set version of createUrlsSettings; type 2 defaults to criterion 0 and ascending.
        boolean ascending = false;
        int sortKey = 0;
        
        int sortCriteria = 0;
        
        int urlsSortType = collector.getUrlSort();
        if (urlsSortType == 2) {
            sortCriteria = ProjectBase.getIntValue("urls.crit", 0, rs);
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

    public static void writeCompanyHeader(PrintWriter writer, ReportTemplate collector, int layoutMode)
    {
        // layoutMode serves as the line width here, so each field is half of it. The company name
        // gets its own line. Address and client name share the next line, left and right, as do
        // the company and client web addresses. Each pair is written when either side is present.
        CompanyInfo ci = collector.getHeaderFooter();

        if (ci == null) {
            return;
        }

        if (isNotEmpty(ci.getCompanyName())) {
            writer.println ( formatPaddedValue(layoutMode, ci.getCompanyName(), 50f, 0) );
        }

        if (isNotEmpty(ci.getCompanyAddress()) || isNotEmpty(ci.getClientName())) {
            writer.print   ( formatPaddedValue(layoutMode, ci.getCompanyAddress(), 50f, 0) );
            writer.println ( formatPaddedValue(layoutMode, ci.getClientName(), 50f, 1) );
        }

        if (isNotEmpty(ci.getCompanyWebAddress()) || isNotEmpty(ci.getClientWebAddress())) {
            writer.print   ( formatPaddedValue(layoutMode, ci.getCompanyWebAddress(), 50f, 0) );
            writer.println ( formatPaddedValue(layoutMode, ci.getClientWebAddress(), 50f, 1) );
        }
    }

    public static String buildReportXmlHeader(ReportTemplate collector)
    {    
        // The XML declaration names the charset chosen for the template's extension. With DTDs, a
        // DOCTYPE holding the document type and the schema URL precedes an open report element.
        // Otherwise the report element carries the schema location. The root is left open for the
        // caller to close.
        StringBuffer sb = new StringBuffer();
        
        String charset = ReportUtils.getReportCharset(collector.getExtension());
        sb.append("<?xml version=\"1.0\" encoding=\"");
        sb.append(charset);
        sb.append("\"?>\n");
        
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
    
    public static String buildDataXmlPrologue(ReportTemplate collector)
    {    
        // Same prologue with a data root element.
        StringBuffer sb = new StringBuffer();
        
        String charset = ReportUtils.getReportCharset(collector.getExtension());
        sb.append("<?xml version=\"1.0\" encoding=\"");
        sb.append(charset);
        sb.append("\"?>\n");
        
        if (AbstractApplication.UseDTDInXML()) {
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

    public static String buildDataXmlHeader(ReportTemplate collector)
    {
        // Output identical to buildDataXmlPrologue.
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
    
    public static void writeSignatureLines(PrintWriter writer, ReportTemplate collector, int layoutMode)
    {        
        // The footer text and, when the add flag is set, the client web address are each written
        // centered across the full width.
        CompanyInfo ci = collector.getHeaderFooter();
        if (ci == null) {
            return;
        }   
    
        String footerText = ci.getFooterText();
        if (isNotEmpty(footerText)) {
            writer.println( formatPaddedValue(layoutMode, footerText, 100f, 2) );
        }        
                
        if (ci.getAddCompanyWebAddress()) {
            if (isNotEmpty(ci.getClientWebAddress())) {
                writer.println( formatPaddedValue(layoutMode, ci.getClientWebAddress(), 100f, 2) );
            }
        }        
    }
    
    public static void writeCompanyDetails(PrintWriter writer, ReportTemplate collector, boolean writeCIDMngr)
    {        
        // Writes the company fields, the logo and the client fields as XML elements, skipping
        // empty values.
        CompanyInfo ci = collector.getHeaderFooter();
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
        // The web logo is used only when it is selected and the extension is 2; otherwise a
        // selected file logo is used.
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

                    // The copy target is the images path followed by a separator and the file
                    // name, e.g. "/logo.png". The logo is written only if the copy succeeds.
                    boolean success = copyFile(imagePath, absolutePath + File.separator + imageFile.getName());
                 
                    absolutePath = collector.getImagesPath();
                    
                    if (success) {
                        String path = absolutePath.substring(absolutePath.lastIndexOf(File.separator)+1, absolutePath.length());
                        logo = path + "/" + imageFile.getName();
                          
                        if (writeCIDMngr) {                            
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
    
    public static void writeReportFooter(PrintWriter writer, ReportTemplate collector)
    {
        CompanyInfo ci = collector.getHeaderFooter();
        if (ci == null) {
            return;
        }   
    
        String footerText = ci.getFooterText();
        if (isNotEmpty(footerText)) {
            writer.println( "\t<reportfooter>" + TextEscaper.escapeXml(footerText) + "</reportfooter>");
        }        
    }
    
    public static void writeLegend(PrintWriter writer, ReportTemplate collector)
    {
        writer.println( "\t\t<legendtext>");
        writer.println( "\t\t\t<added>" + TextEscaper.escapeXml(com.evdevel.util.LocalizedStrings.getString(resourceBundle,"kw.analysis.added")) + "</added>");
        writer.println( "\t\t\t<notranked>" + TextEscaper.escapeXml(com.evdevel.util.LocalizedStrings.getString(resourceBundle,"data.not.found")) + "</notranked>");
        writer.println( "\t\t\t<dropped>" + TextEscaper.escapeXml(com.evdevel.util.LocalizedStrings.getString(resourceBundle,"current.filter.dropped")) + "</dropped>");
        writer.println( "\t\t\t<movedup>" + TextEscaper.escapeXml(com.evdevel.util.LocalizedStrings.getString(resourceBundle,"current.filter.up")) + "</movedup>");
        writer.println( "\t\t\t<moveddown>" + TextEscaper.escapeXml(com.evdevel.util.LocalizedStrings.getString(resourceBundle,"current.filter.down")) + "</moveddown>");
        writer.println( "\t\t\t<notchanged>" + TextEscaper.escapeXml(com.evdevel.util.LocalizedStrings.getString(resourceBundle,"not.changed")) + "</notchanged>");

        int layoutMode = collector.getType();

        if (layoutMode == 5) {
            writer.println( "\t\t\t<moveddownnumber>" + TextEscaper.escapeXml(com.evdevel.util.LocalizedStrings.getString(resourceBundle,"legend.message")) + "</moveddownnumber>");
        }

        if (layoutMode == 2) {
            writer.println( "\t\t\t<notupdated>" + TextEscaper.escapeXml(com.evdevel.util.LocalizedStrings.getString(resourceBundle,"not.updated")) + "</notupdated>\n");
        }

        writer.println( "\t\t</legendtext>");
    }

    public static Document createDocument(ReportTemplate collector)
    {
        Document document = null;
        Rectangle pageSize = null;

        if (!collector.isMultipleDate()) {
            pageSize = ReportUtils.pageRectangle(collector.getType());
        } else {
            pageSize = ReportUtils.pageRectangle(PageSetupPrefs.widthKeys.length-1);
        }

        float leftMargin;
        float rightMargin;
        float topMargin;
        float bottomMargin;
        // The bottom margin is scaled by 125 instead of 72 when the legend is drawn at the foot
        // of each page. A 1 inch setting then yields 125 points instead of 72, which leaves extra
        // room at the page foot.
        float bottomInc = collector.isShowLegendOnEachPage() ? 125f : 72f;
        float fromInchesToPoints = 72.0f;   // 72 points per inch
        leftMargin    = (float) PageSetupPrefs.getPageLeft()   * fromInchesToPoints;
        rightMargin   = (float) PageSetupPrefs.getPageRight()  * fromInchesToPoints;
        topMargin     = (float) PageSetupPrefs.getPageTop()    * fromInchesToPoints;
        bottomMargin  = (float) PageSetupPrefs.getPageBottom() *  bottomInc;        

        document = new Document(pageSize, leftMargin, rightMargin, topMargin, bottomMargin);

        return document;
    }

    static private HashMap fontCache;

    private static boolean fitsOnPage(PdfPTable table, PdfWriter writer) {
        return table.getTotalWidth() <= writer.getPageSize().getWidth();
    }

    public static PdfWriter createPdfWriter(Document doc, ReportBase2 report) throws Exception {
        PdfWriter writer = PdfWriter.getInstance(doc, new FileOutputStream(report.prepareOutputFile()));
        if (ReportPreferencesPanel.isPdfBookmarksFlag()) {
            writer.setViewerPreferences(PdfWriter.PageModeUseOutlines);
        }
        return writer;
    }

    public static void addReportHeader(Document doc, AbstractReportTemplate template, AbstractProject prj) throws Exception {
        addHeaderToPdf(doc, template, ReportPreferencesPanel.isPdfRightToLeft());
        String title = template.getTitle();
        if (isNotEmpty(title)) {
            Font font = getCachedFont(16, Font.BOLD, Color.BLACK);
            Paragraph p = new Paragraph(new Phrase(20, new Chunk(title, font)));
            p.setAlignment(Paragraph.ALIGN_CENTER);
            doc.add(p);
        }
        StringBuffer buf = new StringBuffer();
        if (Application.IncludeProjectNameInReportHeader()) {
            buf.append(LocalizedStrings.format(resourceBundle, "prj.project") + " " + prj.getProjectName() + AbstractApplication.LINE_SEPARATOR);
        }
        buf.append(ReportHtmlHelper.buildDateComparisonHtml(template));

        if (template instanceof TriggerReportTemplate) {
            buf.append(AbstractApplication.LINE_SEPARATOR);
            buf.append(getFilterDescription((TriggerReportTemplate) template));
        }

        buf.append(AbstractApplication.LINE_SEPARATOR);
        buf.append(AbstractApplication.LINE_SEPARATOR);
        Font font = getCachedFont(10, Font.NORMAL, Color.BLACK);
        Paragraph p = new Paragraph(new Phrase(14, new Chunk(buf.toString(), font)));
        p.setAlignment(Paragraph.ALIGN_CENTER);
        PdfPTable tableContent = new PdfPTable(new float[]{100f});
        final PdfPCell cell = new PdfPCell(p);
        cell.setLeading(12, 0);
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        cell.setNoWrap(false);
        if (ReportPreferencesPanel.isPdfRightToLeft()) {
            cell.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
        } else {
            cell.setRunDirection(PdfWriter.RUN_DIRECTION_DEFAULT);
        }
        tableContent.addCell(cell);
        doc.add(tableContent);
    }

    private static void addLegendTable(Document doc, PdfWriter pdfWriter, int type) {
        try {
            PdfPTable legend = null;

            if (type == 2) {

                legend = new PdfPTable(8);
                addLegendEntry(legend,
                        "com/evdevel/ui/images/notfound.png",
                        LocalizedStrings.format(resourceBundle, "current.filter.notranked"),
                        1, Rectangle.LEFT);
                addLegendEntry(legend,
                        "com/evdevel/ui/images/added.png",
                        LocalizedStrings.format(resourceBundle, "kw.analysis.added"),
                        1, Rectangle.NO_BORDER);
                if (type == 2) {
                    addLegendEntry(legend,
                            "com/evdevel/ui/images/dropped.png",
                            LocalizedStrings.format(resourceBundle, "current.filter.dropped"),
                            1, Rectangle.NO_BORDER);
                    addLegendEntry(legend,
                            "com/evdevel/ui/images/notupdated.png",
                            LocalizedStrings.format(resourceBundle, "not.updated"),
                            1, Rectangle.RIGHT);
                }
                addLegendEntry(legend,
                        "com/evdevel/ui/images/moved-up.png",
                        LocalizedStrings.format(resourceBundle, "current.filter.up"),
                        2, Rectangle.LEFT);
                addLegendEntry(legend,
                        "com/evdevel/ui/images/moved-down.png",
                        LocalizedStrings.format(resourceBundle, "current.filter.down"),
                        2, Rectangle.NO_BORDER);
                if (type == 2) {
                    addLegendEntry(legend,
                            "com/evdevel/ui/images/notchanged.png",
                            LocalizedStrings.format(resourceBundle, "not.changed"),
                            2, Rectangle.NO_BORDER);
                    addLegendEntry(legend, null, "",
                            2, Rectangle.RIGHT);
                }

                legend.setWidths(new float[]{4, 20, 4, 20, 4, 20, 4, 20});

            } else if (type == 6) {
                legend = new PdfPTable(6);
                addLegendEntry(legend,
                        "com/evdevel/ui/images/added.png",
                        LocalizedStrings.format(resourceBundle, "reports.competition.table.tooltip.added"),
                        1, Rectangle.LEFT);
                addLegendEntry(legend,
                        "com/evdevel/ui/images/moved-up.png",
                        LocalizedStrings.format(resourceBundle, "reports.competition.table.tooltip.movedup"),
                        1, Rectangle.NO_BORDER);
                addLegendEntry(legend,
                        "com/evdevel/ui/images/moved-down.png",
                        LocalizedStrings.format(resourceBundle, "reports.competition.table.tooltip.moveddown"),
                        1, Rectangle.RIGHT);
                addLegendEntry(legend,
                        "com/evdevel/ui/images/notchanged.png",
                        LocalizedStrings.format(resourceBundle, "reports.competition.table.tooltip.nochange"),
                        2, Rectangle.LEFT);
                addLegendEntry(legend,
                        "com/evdevel/ui/images/notupdated.png",
                        LocalizedStrings.format(resourceBundle, "not.updated"),
                        2, Rectangle.NO_BORDER);
                addLegendEntry(legend,
                        null,
                        "",
                        2, Rectangle.RIGHT);
                legend.setWidths(new float[]{4, 20, 4, 20, 4, 20});
                
            } else {
                legend = new PdfPTable(6);
                addLegendEntry(legend,
                        "com/evdevel/ui/images/notfound.png",
                        LocalizedStrings.format(resourceBundle, "current.filter.notranked"),
                        1, Rectangle.LEFT);
                addLegendEntry(legend,
                        "com/evdevel/ui/images/added.png",
                        LocalizedStrings.format(resourceBundle, "kw.analysis.added"),
                        1, Rectangle.NO_BORDER);
                addLegendEntry(legend,
                        "com/evdevel/ui/images/dropped.png",
                        LocalizedStrings.format(resourceBundle, "current.filter.dropped"),
                        1, Rectangle.RIGHT);
                addLegendEntry(legend,
                        "com/evdevel/ui/images/moved-up.png",
                        LocalizedStrings.format(resourceBundle, "current.filter.up"),
                        2, Rectangle.LEFT);
                addLegendEntry(legend,
                        "com/evdevel/ui/images/moved-down.png",
                        LocalizedStrings.format(resourceBundle, "current.filter.down"),
                        2, Rectangle.NO_BORDER);
                addLegendEntry(legend,
                        "com/evdevel/ui/images/notchanged.png",
                        LocalizedStrings.format(resourceBundle, "not.changed"),
                        2, Rectangle.RIGHT);
                legend.setWidths(new float[]{4, 20, 4, 20, 4, 20});
            }

            legend.setWidthPercentage(70);
            legend.setHorizontalAlignment(Element.ALIGN_CENTER);
            if (fitsOnPage(legend, pdfWriter)) {
                doc.add(legend);
            } else {
                doc.newPage();
                doc.add(legend);
            }
        } catch (Exception e) {
            // the legend is left out when it can't be built
        }
    }

    public static void addDescriptionTable(Document doc, PdfWriter pdfWriter, ReportTemplate settings, boolean noData) throws Exception {
        if (settings.isCsvOrXmlPlain() && settings.isShowLegend() && !settings.isHideDataEnabled() && !noData && !settings.isShowLegendOnEachPage()) {

            addLegendTable(doc, pdfWriter, settings.getType());
        }
        CompanyInfo companyInfo = settings.getHeaderFooter();
        if (companyInfo == null) {
            return;
        }
        PdfPTable descriptionTable = null;
        String footerText = companyInfo.getFooterText();
        if (isNotEmpty(footerText)) {
            Font font = getCachedFont(10, Font.NORMAL, Color.BLACK);
            Chunk chunk = new Chunk(footerText + "\n", font);
            Paragraph p = new Paragraph(14f, chunk);
            p.setAlignment(Paragraph.ALIGN_CENTER);

            descriptionTable = new PdfPTable(1);
            PdfPCell cellEmpty = new PdfPCell(new Phrase(""));
            cellEmpty.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            cellEmpty.setBorderWidth(0);
            descriptionTable.addCell(cellEmpty);

            PdfPCell cell = new PdfPCell(p);
            cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
            cell.setBorderWidth(0);
            if (ReportPreferencesPanel.isPdfRightToLeft()) {
                cell.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
            } else {
                cell.setRunDirection(PdfWriter.RUN_DIRECTION_DEFAULT);
            }
            descriptionTable.addCell(cell);
        }

        String companyWebAddress = companyInfo.getCompanyWebAddress();
        if (isNotEmpty(companyWebAddress) && !companyWebAddress.matches("\\w+://.*")) {
            companyWebAddress = "http://" + companyWebAddress;
        }
        if (companyInfo.getAddCompanyWebAddress() && isNotEmpty(companyWebAddress)) {
            Chunk c = new Chunk(companyWebAddress);
            c.setAnchor(companyWebAddress);
            c.setFont(getCachedFont(10, Font.NORMAL, Color.BLUE));
            Paragraph p = new Paragraph(c);
            p.setAlignment(Paragraph.ALIGN_CENTER);

            PdfPCell cell = new PdfPCell(p);
            cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
            cell.setBorderWidth(0);
            if (descriptionTable == null) {
                descriptionTable = new PdfPTable(1);
            }
            descriptionTable.addCell(cell);
        }
        if (descriptionTable != null) {
            descriptionTable.setHorizontalAlignment(Element.ALIGN_CENTER);
            if (fitsOnPage(descriptionTable, pdfWriter)) {
                doc.add(descriptionTable);
            } else {
                doc.newPage();
                doc.add(descriptionTable);
            }
        }
    }

    public static int writeFilterSummary(HSSFWorkbook wb, HSSFSheet sheet, ReportTemplate settings, int row) {
        if (settings == null) {
            return row;
        }
        HSSFRow xlsRow = null;
        HSSFCell xlsCell = null;
        //get a left aligned style
        HSSFCellStyle headerStyle = wb.createCellStyle();
        headerStyle.setFont(getCachedFont(wb, (short) 0, false));
        headerStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);

        //get a section style
        HSSFCellStyle sectionStyle = wb.createCellStyle();
        HSSFFont font = wb.createFont();
        font.setFontName(ReportPreferencesPanel.getExcelFont());
        font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
        sectionStyle.setFont(font);
        sectionStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);

        //row Empty
        sheet.createRow((short) row);
        row++;

        //adjust to the next row
        xlsRow = sheet.createRow((short) row);
        xlsCell = getOrCreateCell(xlsRow, 0);
        String filterHeader = LocalizedStrings.format(resourceBundle, "report.nodata");
        int indexOfPoint = filterHeader.lastIndexOf(':');
        if (indexOfPoint != -1) {
            filterHeader = filterHeader.substring(0, indexOfPoint);
        }

        sheet.addMergedRegion(new NormalizedCellRange(row, 0, row, 6));
        xlsCell.setCellValue(filterHeader);

        //style a merged cell
        xlsCell.setCellStyle(headerStyle);

        row++;
        //Print the filter name and description
        xlsRow = sheet.createRow((short) row);
        xlsCell = getOrCreateCell(xlsRow, 0);
        xlsCell.setCellStyle(sectionStyle);
        xlsCell.setCellValue(LocalizedStrings.format(resourceBundle, "filter.label"));

        xlsCell = getOrCreateCell(xlsRow, 1);
        //style a merged cell
        xlsCell.setCellStyle(headerStyle);
        xlsCell.setCellValue(settings.getFilterName());
        //row Empty
        row++;
        xlsRow = sheet.createRow((short) row);

        //Print the search engines
        row++;
        xlsRow = sheet.createRow((short) row);
        xlsCell = getOrCreateCell(xlsRow, 0);
        xlsCell.setCellStyle(sectionStyle);
        sheet.addMergedRegion(new NormalizedCellRange(row, 0, row, 1));
        xlsCell.setCellValue(LocalizedStrings.format(resourceBundle, "se.title"));
        //seValues
        row++;
        String[] seValues = settings.getAllVisibleJoined().split(", ");
        for (int i = 0; i < seValues.length; i++) {
            xlsRow = sheet.createRow((short) row++);
            xlsCell = getOrCreateCell(xlsRow, 1);
            xlsCell.setCellStyle(headerStyle);
            xlsCell.setCellValue("- " + seValues[i]);
        }

        //row Empty
        xlsRow = sheet.createRow((short) row);
        row++;
        //query

        xlsRow = sheet.createRow((short) row);
        xlsCell = getOrCreateCell(xlsRow, 0);
        xlsCell.setCellStyle(sectionStyle);
        sheet.addMergedRegion(new NormalizedCellRange(row, 0, row, 1));
        xlsCell.setCellValue(LocalizedStrings.format(resourceBundle, "query.title"));

        row++;
        final String[] sitesValues = settings.getAllUrlsJoined().split(", ");

        for (int i = 0; i < sitesValues.length; i++) {
            xlsRow = sheet.createRow((short) row++);
            xlsCell = getOrCreateCell(xlsRow, 1);
            xlsCell.setCellStyle(headerStyle);
            xlsCell.setCellValue("- " + sitesValues[i]);
        }
        if (settings.getType() != 6) {
            //row Empty
            xlsRow = sheet.createRow((short) row);
            row++;
            xlsRow = sheet.createRow((short) row);
            xlsCell = getOrCreateCell(xlsRow, 0);

            xlsCell.setCellStyle(sectionStyle);
            sheet.addMergedRegion(new NormalizedCellRange(row, 0, row, 1));
            xlsCell.setCellValue(LocalizedStrings.format(resourceBundle, "url.title"));
            //Print the sites
            row++;
            final String[] queryValues = settings.getSelectedSeNames().split(", ");

            for (int i = 0; i < queryValues.length; i++) {
                xlsRow = sheet.createRow((short) row++);
                xlsCell = getOrCreateCell(xlsRow, 1);

                xlsCell.setCellStyle(headerStyle);
                xlsCell.setCellValue("- " + queryValues[i]);

            }

        }
        //row Empty
        row++;
        return row;
    }

    public static void writeDescriptionRows(HSSFSheet sheet, ReportTemplate settings, int row, HSSFWorkbook wb) {
        HSSFRow xlsRow = null;
        HSSFCell xlsCell = null;
        HSSFCellStyle cellStyle = wb.createCellStyle();
        cellStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
        cellStyle.setFont(getCachedFont(wb, (short) 0, false));
        CompanyInfo companyInfo = settings.getHeaderFooter();
        if (companyInfo == null) {
            return;
        }
        String footerText = companyInfo.getFooterText();
        if (isNotEmpty(footerText)) {
            xlsRow = sheet.createRow((short) row);
            xlsCell = getOrCreateCell(xlsRow, 0);
            sheet.addMergedRegion(new NormalizedCellRange(row, 0, row, 5));
            xlsCell.setCellValue(footerText);
            xlsCell.setCellStyle(cellStyle);
            row++;
        }
        String companyWebAddress = companyInfo.getCompanyWebAddress();

        if (companyInfo.getAddCompanyWebAddress() && isNotEmpty(companyWebAddress)) {
            xlsRow = sheet.createRow((short) row);
            xlsCell = getOrCreateCell(xlsRow, 0);
            sheet.addMergedRegion(new NormalizedCellRange(row, 0, row, 5));
            xlsCell.setCellValue(companyWebAddress);
            xlsCell.setCellStyle(cellStyle);
            row++;
        }
    }

    public static int writeSheetHeader(HSSFWorkbook wb, HSSFSheet sheet, ReportTemplate settings, Project prj) {
        return writeHeaderRows(wb, sheet, settings, prj, -1);
    }

    public static int writeHeaderRows(HSSFWorkbook wb, HSSFSheet sheet, ReportTemplate settings, Project prj, int tableWidth) {
        int line = 0;
        HSSFRow xlsRow = null;
        HSSFCell xlsCell = null;
        HSSFCellStyle leftAlignStyle = wb.createCellStyle();
        HSSFFont font = getCachedFont(wb, (short) 0, false);

        leftAlignStyle.setFont(font);
        leftAlignStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);

        HSSFCellStyle rightAlignStyle = wb.createCellStyle();
        rightAlignStyle.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
        rightAlignStyle.setFont(font);

        HSSFCellStyle centerStyle = wb.createCellStyle();
        centerStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
        centerStyle.setFont(font);

        short cols = -1;
        if (tableWidth != -1) {
            cols = (short) tableWidth;
        } else {
            cols = (short) settings.getVisibilityColumnCount();
        }
        CompanyInfo companyInfo = settings.getHeaderFooter();
        if (companyInfo != null) {
            String companyName = companyInfo.getCompanyName();
            if (isNotEmpty(companyName)) {
                xlsRow = sheet.createRow(line);
                xlsCell = getOrCreateCell(xlsRow, 0);
                sheet.addMergedRegion(new NormalizedCellRange(line, 0, line, 2));
                xlsCell.setCellValue(companyName);
                xlsCell.setCellStyle(leftAlignStyle);
                line++;
            }
            String companyAddress = companyInfo.getCompanyAddress();
            if (isNotEmpty(companyAddress)) {
                xlsRow = sheet.createRow((short) line);
                xlsCell = getOrCreateCell(xlsRow, 0);
                sheet.addMergedRegion(new NormalizedCellRange(line, 0, line, 2));
                xlsCell.setCellValue(companyAddress);
                xlsCell.setCellStyle(leftAlignStyle);
                line++;
            }

            String companyWebAddress = companyInfo.getCompanyWebAddress();
            if (isNotEmpty(companyWebAddress)) {
                xlsRow = sheet.createRow((short) line);
                xlsCell = getOrCreateCell(xlsRow, 0);
                sheet.addMergedRegion(new NormalizedCellRange(line, 0, line, 2));
                //adds the "http://" prefix if the prefix doesn't exists and the companyWebAdress it is not null or an empty string
                if (!companyWebAddress.toLowerCase().matches("\\w+://.*")) {
                    companyWebAddress = "http://" + companyWebAddress;
                }
                xlsCell.setCellValue(companyWebAddress);
                xlsCell.setCellStyle(leftAlignStyle);
                line++;
            }

            /*Print client */
            // the client lines go to column 3, counting their own rows from the top
            short clientRow = 0;
            String clientName = companyInfo.getClientName();
            if (isNotEmpty(clientName)) {
                xlsRow = sheet.getRow(clientRow);
                if (xlsRow == null) {
                    xlsRow = sheet.createRow((short) line);
                    sheet.addMergedRegion(new NormalizedCellRange(line, 0, line, 2));
                    line++;
                }

                xlsCell = getOrCreateCell(xlsRow, 3);
                sheet.addMergedRegion(new NormalizedCellRange(clientRow, 3, clientRow, cols));
                xlsCell.setCellValue(clientName);
                xlsCell.setCellStyle(rightAlignStyle);
                clientRow++;
            }

            String clientWebAddress = companyInfo.getClientWebAddress();
            if (isNotEmpty(clientWebAddress)) {
                xlsRow = sheet.getRow(clientRow);
                if (xlsRow == null) {
                    xlsRow = sheet.createRow((short) line);
                    sheet.addMergedRegion(new NormalizedCellRange(line, 0, line, 2));
                    line++;
                }

                xlsCell = getOrCreateCell(xlsRow, 3);
                sheet.addMergedRegion(new NormalizedCellRange(clientRow, 3, clientRow, cols));
                if (!clientWebAddress.toLowerCase().matches("\\w+://.*")) {
                    clientWebAddress = "http://" + clientWebAddress;
                }
                xlsCell.setCellValue(clientWebAddress);
                xlsCell.setCellStyle(rightAlignStyle);

            }
        }
        /*
         * Print the report titleText.
         * If there are any titleText specified, then those will be printed before the description.
         */
        String titleText = settings.getTitle();
        if (isNotEmpty(titleText)) {
            xlsRow = sheet.createRow((short) line);
            xlsCell = getOrCreateCell(xlsRow, 0);
            sheet.addMergedRegion(new NormalizedCellRange(line, 0, line, cols));
            xlsCell.setCellValue(titleText);
            xlsCell.setCellStyle(centerStyle);
            line++;
        }
        //write each specified description 
        xlsRow = sheet.createRow((short) line);
        xlsCell = getOrCreateCell(xlsRow, 0);
        sheet.addMergedRegion(new NormalizedCellRange(line, 0, line, cols));

        if (Application.IncludeProjectNameInReportHeader()) {
            xlsCell.setCellValue(LocalizedStrings.format(resourceBundle, "prj.project") + " " + prj.getProjectName());
        } else {
            xlsCell.setCellValue("");
        }
        xlsCell.setCellStyle(centerStyle);

        line++;

        if (!settings.isMultipleDate()) {
            xlsRow = sheet.createRow((short) line);
            xlsCell = getOrCreateCell(xlsRow, 0);
            sheet.addMergedRegion(new NormalizedCellRange(line, 0, line, cols));
            String datesLabel = buildDateComparisonHtml(settings);

            xlsCell.setCellValue(datesLabel);
            xlsCell.setCellStyle(centerStyle);
        }

        if (settings instanceof TriggerReportTemplate) {
            line++;
            xlsRow = sheet.createRow((short) line);
            xlsCell = getOrCreateCell(xlsRow, 0);
            String filterF3Descr = getFilterDescription((TriggerReportTemplate) settings);
            xlsCell.setCellValue(filterF3Descr);
            xlsCell.setCellStyle(centerStyle);
            sheet.addMergedRegion(new NormalizedCellRange(line, 0, line, cols));
        }
        line++;
        line++;

        xlsCell.getCellStyle().setBorderBottom(HSSFCellStyle.BORDER_NONE);
        xlsCell.getCellStyle().setAlignment(HSSFCellStyle.ALIGN_CENTER);

        return line++;
    }

    /**
     * Dropping both maps forces fresh fonts from the next workbook passed to getCachedFont.
     */
    public static void clearFontCaches() {
        fontCache = null;
        boldItalicFontCache2 = null;
    }

    /**
     * Fonts are cached per color in two static maps, one plain and one bold italic. A cached font
     * belongs to the workbook that created it, so clearFontCaches must be called before starting
     * a new workbook, or fonts from the previous workbook are returned.
     */
    public static HSSFFont getCachedFont(HSSFWorkbook wb, short color, boolean boldItalic) {
        if (!boldItalic) {
            if (fontCache != null) {
                HSSFFont font = (HSSFFont) fontCache.get(color);
                if (font != null) {
                    return font;
                }
            } else {
                fontCache = new HashMap<>();
            }
        } else if (boldItalicFontCache2 != null) {
            HSSFFont font = (HSSFFont) boldItalicFontCache2.get(color);
            if (font != null) {
                return font;
            }
        } else {
            boldItalicFontCache2 = new HashMap<>();
        }
        HSSFFont font = wb.createFont();
        font.setFontHeightInPoints(ReportPreferencesPanel.getExcelFontSize());
        font.setFontName(ReportPreferencesPanel.getExcelFont());
        font.setColor(color);
        if (!boldItalic) {
            fontCache.put(color, font);
        } else {
            font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
            font.setItalic(true);
            boldItalicFontCache2.put(color, font);
        }
        return font;
    }

    public static String getEngineImageCid(ISearchEngine engine, ReportTemplate template, int se) {
        Object filePath = null;
        String name = ((ISearchEngine2) engine).GetImageName(SearchEngineRegistry.getInstance().getSubEngineName(se));
        if (name == null) {
            return "";
        }
        String code = getSearchEngineImageName(se);
        String imagesPath = template.getImagesPath();
        String fileName = ReportUtils.copyFile2(code, imagesPath);
        if (exportMode != 0) {
            new File(imagesPath + "/" + fileName).deleteOnExit();
        }
        filePath = template.getImagesPath();
        String imageName = name.substring(name.lastIndexOf("/") + 1);

        imageName = filePath + "/" + imageName;
        StringBuffer buff = new StringBuffer();
        buff.append("cid:" + name);
        if (!imageIdMap.containsValue(imageName)) {
            imageIdMap.put(name, imageName);
        }
        return buff.toString();
    }

    public static String getImagePath(ReportTemplate template, int seIndex) {
        String filePath = null;
        if (exportMode == 0) {
            String code = getSearchEngineImageName(seIndex);
            String context = ReportUtils.copyFile2(code, template.getImagesPath());
            filePath = "images/" + context;
        } else {
            String code = getSearchEngineImageName(seIndex);
            code = code.substring(code.lastIndexOf("/") + 1);
            filePath = imagePathPrefix + code;
        }
        return filePath;
    }

    public static void clearImageCache() {
        imageIdMap.clear();
    }

    public static void drawChart(Document dest, PdfWriter writer, JFreeChart chart, ReportTemplate template) throws Exception {
        float leftMargin = dest.leftMargin();
        float rightMargin = dest.rightMargin();
        float topMargin = dest.topMargin();
        float bottomMargin = dest.bottomMargin();
        Rectangle rect = dest.getPageSize();

        float destHeight = rect.getHeight(); // height of the destination rectangle
        float destWidth = rect.getWidth(); // width of the destination rectangle

        float chartWidth = destWidth - leftMargin - rightMargin;
        float chartHeight = destHeight - topMargin - bottomMargin - 40;

        boolean hideData = template.isHideDataEnabled();
        if (hideData) {
            chartHeight -= 20;
        }

        Rectangle2D rectDest = new Rectangle2D.Float(0, 0, destWidth, destHeight);

        // create a layout for the chart
        DrawableLayout layout = new DrawableLayout(chart, new Dimension((int) chartWidth, (int) chartHeight), rectDest);

        float x = leftMargin;
        float y = topMargin + 20;
        if (hideData) {
            y += 20;
        }

        PdfContentByte cb = writer.getDirectContent();
        Graphics2D g2 = cb.createGraphics((float) rectDest.getWidth() + x, dest.getPageSize().getHeight() - y);
        g2.translate(x, 0);

        Dimension2D graphSize = layout.getDrawableSize();
        Rectangle2D.Float r = new Rectangle2D.Float(0, 0, (float) graphSize.getWidth(), (float) graphSize.getHeight());
        layout.getDrawable().draw(g2, r);
        g2.dispose();
    }

    public static void addLegend(PdfPTable legendTable, boolean includeNotUpdated) {
        try {
            addImageAndLabelCells(legendTable, "com/evdevel/ui/images/notfound.png", LocalizedStrings.getString(resourceBundle, "data.not.found"), Rectangle.TOP, Rectangle.LEFT, false);
            addImageAndLabelCells(legendTable, "com/evdevel/ui/images/added.png", LocalizedStrings.getString(resourceBundle, "kw.analysis.added"), Rectangle.TOP, Rectangle.NO_BORDER, false);

            if (includeNotUpdated) {
                addImageAndLabelCells(legendTable, "com/evdevel/ui/images/dropped.png", LocalizedStrings.getString(resourceBundle, "current.filter.dropped"), Rectangle.TOP, Rectangle.NO_BORDER, false);
                addImageAndLabelCells(legendTable, "com/evdevel/ui/images/notupdated.png", LocalizedStrings.getString(resourceBundle, "not.updated"), Rectangle.TOP, Rectangle.RIGHT, false);
            } else {
                addImageAndLabelCells(legendTable, "com/evdevel/ui/images/dropped.png", LocalizedStrings.getString(resourceBundle, "current.filter.dropped"), Rectangle.TOP, Rectangle.RIGHT, false);
            }

            addImageAndLabelCells(legendTable, "com/evdevel/ui/images/moved-up.png", LocalizedStrings.getString(resourceBundle, "current.filter.up"), Rectangle.BOTTOM, Rectangle.LEFT, false);
            addImageAndLabelCells(legendTable, "com/evdevel/ui/images/moved-down.png", LocalizedStrings.getString(resourceBundle, "current.filter.down"), Rectangle.BOTTOM, Rectangle.NO_BORDER, false);

            if (includeNotUpdated) {
                addImageAndLabelCells(legendTable, "com/evdevel/ui/images/notchanged.png", LocalizedStrings.getString(resourceBundle, "not.changed"), Rectangle.BOTTOM, Rectangle.NO_BORDER, false);
                addImageAndLabelCells(legendTable, null, "", Rectangle.BOTTOM, Rectangle.RIGHT, false);
            } else {
                addImageAndLabelCells(legendTable, "com/evdevel/ui/images/notchanged.png", LocalizedStrings.getString(resourceBundle, "not.changed"), Rectangle.BOTTOM, Rectangle.RIGHT, false);
            }
            legendTable.setHorizontalAlignment(Element.ALIGN_CENTER);
        } catch (Exception ex) {
            // do nothing
        }
    }

    private static void addLegendEntry(PdfPTable legendTable, String imagePath, String legendDescription, int baseBorder, int sideBorder) throws Exception {
        addImageAndLabelCells(legendTable, imagePath, legendDescription, baseBorder, sideBorder, true);
    }

    private static void addImageAndLabelCells(PdfPTable legendTable, String imagePath, String legendDescription, int baseBorder, int sideBorder, boolean leading) throws Exception {
        Image img = null;
        if (imagePath != null) {
            img = Image.getInstance(ClassLoader.getSystemResource(imagePath));
        }
        PdfPCell cell = null;

        if (img != null) {
            cell = new PdfPCell(img);
        } else {
            // add an empty cell instead.
            cell = new PdfPCell();
        }

        // the image cell carries the left border, the description cell the right one
        if (sideBorder == Rectangle.LEFT) {
            cell.setBorder(baseBorder | sideBorder);
        } else {
            cell.setBorder(baseBorder);

        }

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
        legendTable.addCell(cell);

        Phrase phrase = null;
        if (leading) {
            phrase = new Phrase(20);
        } else {
            phrase = new Phrase();
        }

        phrase.add(createChunk(legendDescription, Color.BLACK, false));
        PdfPCell descriptionCell = new PdfPCell(phrase);
        if (leading) {
            descriptionCell.setLeading(12f, 0f);
            descriptionCell.setNoWrap(false);

        }
        if (sideBorder == Rectangle.RIGHT) {
            descriptionCell.setBorder(baseBorder | sideBorder);
        } else {
            descriptionCell.setBorder(baseBorder);
        }
        descriptionCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        descriptionCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        legendTable.addCell(descriptionCell);

    }

    public static String buildImageLinksXml(ReportTemplate template) {
        StringBuffer imageLinksBuffer = new StringBuffer();

        // added images
        if (exportMode == 0) {
            imageLinksBuffer.append("\t\t\t<added>images/added.png</added>\n");

            if (template.getType() == 6) {
                imageLinksBuffer.append("\t\t\t<notavailable>images/notfound.png</notavailable>\n");
            } else {
                imageLinksBuffer.append("\t\t\t<notranked>images/notfound.png</notranked>\n");
            }

            if (template.getType() != 6) {
                imageLinksBuffer.append("\t\t\t<dropped>images/dropped.png</dropped>\n");
            }

            imageLinksBuffer.append("\t\t\t<movedup>images/moved-up.png</movedup>\n");
            imageLinksBuffer.append("\t\t\t<moveddown>images/moved-down.png</moveddown>\n");
            imageLinksBuffer.append("\t\t\t<notchanged>images/not-ranked.png</notchanged>\n");

            if (template.getType() == 2 || template.getType() == 6) {
                imageLinksBuffer.append("\t\t\t<notupdated>images/notupdated.png</notupdated>\n");
            }
        } else {
            imageLinksBuffer.append("\t\t\t<added>" + imagePathPrefix + "added.png</added>\n");
            if (template.getType() == 6) {
                imageLinksBuffer.append("\t\t\t<notavailable>images/notfound.png</notavailable>\n");
            } else {
                imageLinksBuffer.append("\t\t\t<notranked>images/notfound.png</notranked>\n");
            }

            if (template.getType() != 6) {
                imageLinksBuffer.append("\t\t\t<dropped>" + imagePathPrefix + "dropped.png</dropped>\n");
            }

            imageLinksBuffer.append("\t\t\t<movedup>" + imagePathPrefix + "moved-up.png</movedup>\n");
            imageLinksBuffer.append("\t\t\t<moveddown>" + imagePathPrefix + "moved-down.png</moveddown>\n");
            imageLinksBuffer.append("\t\t\t<notchanged>" + imagePathPrefix + "not-ranked.png</notchanged>\n");

            if (template.getType() == 2 || template.getType() == 6) {
                imageLinksBuffer.append("\t\t\t<notupdated>images/notupdated.png</notupdated>\n");
            }
        }

        ReportUtils.ensureOutputDir(template);
        return imageLinksBuffer.toString();
    }

    public static String buildCidImageXml(String inPath, ReportTemplate template) {
        // images referenced by content id; each resource is mapped once to a file under inPath
        if (!ReportUtils.isStandardLayout(template)) {
            return "";
        }

        StringBuffer imageLinksBuffer = new StringBuffer();

        // added images
        imageLinksBuffer.append("\t\t\t<added>cid:com/evdevel/ui/images/added.png</added>\n");
        if (imageIdMap.get("com/evdevel/ui/images/added.png") == null) {
            String fileName = "com/evdevel/ui/images/added.png"
                    .substring("com/evdevel/ui/images/added.png".lastIndexOf("/") + 1);
            imageIdMap.put("com/evdevel/ui/images/added.png", inPath + File.separator + fileName);
        }

        // not ranked / not available images
        imageLinksBuffer.append("\t\t\t<notranked>cid:com/evdevel/ui/images/notfound.png</notranked>\n");
        if (imageIdMap.get("com/evdevel/ui/images/notfound.png") == null) {
            String fileName = "com/evdevel/ui/images/notfound.png"
                    .substring("com/evdevel/ui/images/notfound.png".lastIndexOf("/") + 1);
            imageIdMap.put("com/evdevel/ui/images/notfound.png", inPath + File.separator + fileName);
        }

        imageLinksBuffer.append("\t\t\t<dropped>cid:com/evdevel/ui/images/dropped.png</dropped>\n");
        if (imageIdMap.get("com/evdevel/ui/images/dropped.png") == null) {
            String fileName = "com/evdevel/ui/images/dropped.png"
                    .substring("com/evdevel/ui/images/dropped.png".lastIndexOf("/") + 1);
            imageIdMap.put("com/evdevel/ui/images/dropped.png", inPath + File.separator + fileName);
        }

        // all movement images
        imageLinksBuffer.append("\t\t\t<movedup>cid:com/evdevel/ui/images/moved-up.png</movedup>\n");
        if (imageIdMap.get("com/evdevel/ui/images/moved-up.png") == null) {
            String fileName = "com/evdevel/ui/images/moved-up.png"
                    .substring("com/evdevel/ui/images/moved-up.png".lastIndexOf("/") + 1);
            imageIdMap.put("com/evdevel/ui/images/moved-up.png", inPath + File.separator + fileName);
        }

        imageLinksBuffer.append("\t\t\t<moveddown>cid:com/evdevel/ui/images/moved-down.png</moveddown>\n");
        if (imageIdMap.get("com/evdevel/ui/images/moved-down.png") == null) {
            String fileName = "com/evdevel/ui/images/moved-down.png"
                    .substring("com/evdevel/ui/images/moved-down.png".lastIndexOf("/") + 1);
            imageIdMap.put("com/evdevel/ui/images/moved-down.png", inPath + File.separator + fileName);
        }

        imageLinksBuffer.append("\t\t\t<notchanged>cid:com/evdevel/ui/images/notchanged.png</notchanged>\n");
        if (imageIdMap.get("com/evdevel/ui/images/notchanged.png") == null) {
            String fileName = "com/evdevel/ui/images/notchanged.png"
                    .substring("com/evdevel/ui/images/notchanged.png".lastIndexOf("/") + 1);
            imageIdMap.put("com/evdevel/ui/images/notchanged.png", inPath + File.separator + fileName);
        }

        if (template.getType() == 2 && imageIdMap.get("com/evdevel/ui/images/notupdated.png") == null) {
            String fileName = "com/evdevel/ui/images/notupdated.png"
                    .substring("com/evdevel/ui/images/notupdated.png".lastIndexOf("/") + 1);
            imageIdMap.put("com/evdevel/ui/images/notupdated.png", inPath + File.separator + fileName);
        }
        imageLinksBuffer.append("\t\t\t<notupdated>cid:com/evdevel/ui/images/notupdated.png</notupdated>\n");
        return imageLinksBuffer.toString();
    }

    public static boolean matchesPrevPosition(SimpleFilter filter, OverviewRankData rankData) {
        if (filter == null || rankData == null) {
            return false;
        }

        int prevPosition = rankData.GetPrevPosition();
        return evaluatePrevPosition(filter.GetOperation(), filter.GetValue(), prevPosition);
    }

    // op is a SimpleFilter operation code; positions are zero based, negative when not ranked
    public static boolean evaluatePrevPosition(int op, int value, int prevPosition) {
        switch (op) {
            case 4:
                return prevPosition + 1 == value;
            case 3:
                return prevPosition + 1 != value;
            case 5:
                return prevPosition + 1 >= value;
            case 6:
                return (prevPosition >= 0 && prevPosition < value);
            case 7:
                return prevPosition >= 0;
            case 8:
                boolean pos_exists = prevPosition != -2;
                if (!pos_exists && ReportPreferencesPanel.isShowNewAsNotChangedFlag()) {
                    return false;
                }
                return prevPosition < 0;
            default:
                return false;
        }
    }

    public static boolean matchesPositionChange(SimpleFilter filter, OverviewRankData rankData) {
        if (filter == null || rankData == null) {
            return false;
        }

        int position = rankData.GetPosition();
        int prevPosition = rankData.GetPrevPosition();

        return evaluatePositionChange(filter.GetOperation(), filter.GetValue(), position, prevPosition);
    }

    public static boolean evaluatePositionChange(int op, int value, int position, int prevPosition) {
        switch (op) {
            case 3:
                return (position >= 0 && prevPosition >= 0 && Math.abs(position - prevPosition) != value) || position < 0 || prevPosition < 0;
            case 4:
                return (position >= 0 && prevPosition >= 0 && Math.abs(position - prevPosition) == value);
            case 5:
                return (position >= 0 && prevPosition >= 0 && Math.abs(position - prevPosition) >= value);
            case 6:
                return (position >= 0 && prevPosition >= 0 && Math.abs(position - prevPosition) <= value);
            default:
                return false;
        }
    }

    public static boolean matchesPage(SimpleFilter f, OverviewRankData rankData) {
        if (f == null || rankData == null) {
            return false;
        }

        int page = rankData.GetPage();

        switch (f.GetOperation()) {
            case 4:
                return page + 1 == f.GetValue();
            case 3:
                return page + 1 != f.GetValue();
            case 5:
                return page + 1 >= f.GetValue();
            case 6:
                return (page >= 0 && page < f.GetValue());
            case 7:
                return page >= 0;
            case 8:
                return page < 0;
            default:
                return false;
        }
    }

    public static boolean matchesPriority(SimpleFilter f, OverviewRankData rankData) {
        if (f == null || rankData == null) {
            return false;
        }

        int priority = rankData.GetAttachedQuery().GetPriority();

        switch (f.GetOperation()) {
            case 4:
                return priority == f.GetValue();
            case 3:
                return priority != f.GetValue();
            case 5:
                return priority >= f.GetValue();
            case 6:
                return priority <= f.GetValue();
            case 7:
                return priority > 0;
            case 8:
                return priority == 0;
            default:
                return false;
        }
    }

    public static boolean matchesBest(SimpleFilter f, RankData rankData) {
        if (f == null || rankData == null) {
            return false;
        }

        int best = rankData.GetBest();
        switch (f.GetOperation()) {
            case 4:
                return best + 1 == f.GetValue();
            case 3:
                return best + 1 != f.GetValue();
            case 5:
                return best + 1 >= f.GetValue();
            case 6:
                return (best >= 0 && best < f.GetValue());
            case 7:
                return best >= 0;
            case 8:
                return best < 0;
            default:
                return false;
        }
    }

    public static boolean matchesPageRank(SimpleFilter f, PageRank pageRank) {
        if (pageRank == null) {
            return false;
        }
        if (pageRank instanceof GoogleRank) {
            GoogleRank googleRank = (GoogleRank) pageRank;
            int value = googleRank.GetPageRank();
            int prevValue = googleRank.GetPrevPageRank();
            switch (f.GetOperation()) {
                case 4:
                    return value == f.GetValue();
                case 3:
                    return value != f.GetValue();
                case 5:
                    return value >= f.GetValue();
                case 6:
                    return (value >= 0 && value <= f.GetValue());
                case 7:
                    return value >= 0;
                case 8:
                    return value < 0;
                case 0:
                    return (value >= 0 && prevValue >= 0 && value < prevValue);
                case 1:
                    return value >= 0 && prevValue >= 0 && value > prevValue;
                case 2:
                    return value != prevValue;
                default:
                    break;
            }
        } else if (pageRank instanceof AlexaRank) {
            AlexaRank alexaRank = (AlexaRank) pageRank;
            int value = alexaRank.GetPageRank();
            int prevValue = alexaRank.GetPrevPageRank();
            switch (f.GetOperation()) {
                case 4:
                    return value == f.GetValue();
                case 3:
                    return value != f.GetValue();
                case 5:
                    return value >= f.GetValue();
                case 6:
                    return (value >= 0 && value <= f.GetValue());
                case 7:
                    return value >= 0;
                case 8:
                    return value < 0;
                case 0:
                    return value >= 0 && prevValue >= 0 && value < prevValue;
                case 1:
                    return value >= 0 && prevValue >= 0 && value > prevValue;
                case 2:
                    return value != prevValue;
                default:
                    break;
            }
        } else if (pageRank instanceof MozRank) {
            MozRank mozRank = (MozRank) pageRank;
            float value = mozRank.GetPageRank();
            float prevValue = mozRank.GetPrevPageRank();
            switch (f.GetOperation()) {
                case 4:
                    return value == f.GetValue();
                case 3:
                    return value != f.GetValue();
                case 5:
                    return value >= f.GetValue();
                case 6:
                    return (value >= 0 && value <= f.GetValue());
                case 7:
                    return value >= 0;
                case 8:
                    return value < 0;
                case 0:
                    return value >= 0 && prevValue >= 0 && value < prevValue;
                case 1:
                    return value >= 0 && prevValue >= 0 && value > prevValue;
                case 2:
                    return value != prevValue;
                default:
                    break;
            }
        }

        return false;
    }

    public static boolean matchesPositionShift(SimpleFilter filter, OverviewRankData rankData) {
        if (filter == null || rankData == null) {
            return false;
        }

        int position = rankData.GetPosition();
        int prevPosition = rankData.GetPrevPosition();

        return evaluatePositionShift(filter.GetOperation(), filter.GetValue(), position, prevPosition);

    }

    public static boolean evaluatePositionShift(int op, int value, int position, int prevPosition) {
        switch (op) {
            case 4:
                return position + 1 == value;
            case 3:
                return position + 1 != value;
            case 5:
                return position + 1 >= value;
            case 6:
                return (position >= 0 && position < value);
            case 7:
                return position >= 0;
            case 8:
                return position < 0;
            case 0:
                return position >= 0 && prevPosition >= 0 && position < prevPosition;
            case 1:
                return position >= 0 && prevPosition >= 0 && position > prevPosition;
            case 2: 
                if (prevPosition < 0 && position < 0) {
                    return false;
                }
                boolean pos_exists = prevPosition != -2;
                if (!pos_exists && ReportPreferencesPanel.isShowNewAsNotChangedFlag()) {
                    return false;
                }
                if ((position == -1) && !pos_exists) {
                    return false;
                }
                return position != prevPosition;
            default:
                return false;
        }
    }

    public static boolean matchesLongValues(int op, int value, Long longValue, Long prevLongValue) {
        switch (op) {
            case 2:
                boolean stop_pc = ReportPreferencesPanel.isShowNewAsNotChangedFlag();
                boolean pos_exists = prevLongValue != null && prevLongValue > -1L;
                if (longValue == null || longValue <= -1L) {
                    if (!pos_exists || stop_pc) {
                        return false;
                    }
                    return true;
                }
                if (pos_exists) {
                    return longValue.longValue() != prevLongValue.longValue();
                }
                return true;
            case 7:
                return longValue != null && longValue >= 0L;
            case 0:
                return longValue != null && prevLongValue != null && longValue > prevLongValue
                        && prevLongValue >= 0L;
            case 1:
                return longValue != null && prevLongValue != null && longValue < prevLongValue
                        && longValue >= 0L;
            default:
                return false;
        }
    }

    /**
     * Returns a list of the same kind holding only the ranks accepted by hasHighlightColor
     */
    private static AbstractList filterRankList(AbstractList rankDataList, Project project, boolean containsTameRank, boolean containsMajesticRank) {
        AbstractList filteredList = null;
        if (rankDataList instanceof Vector) {
            filteredList = new Vector();
        } else {
            filteredList = new ArrayList();
        }

        if (rankDataList == null) {
            // no list given: return an empty one
            return filteredList;
        }

        Iterator iter = rankDataList.iterator();
        while (iter.hasNext()) {
            RankData rankData = (RankData) iter.next();
            if (hasHighlightColor(rankData, project, containsTameRank, containsMajesticRank)) {
                filteredList.add(rankData);
            }
        }
        return filteredList;
    }

    // true when the URL color (if checked) or the color of the data's query is not black
    private static boolean hasHighlightColor(RankData data,
                                             Project project,
                                             boolean checkQueryColor,
                                             boolean checkUrlColor) {
        if (checkUrlColor) {
            Color urlColor = data.GetURLColor();

            if (urlColor.getRed() != 0 || urlColor.getGreen() != 0 || urlColor.getBlue() != 0) {
                return true;
            }

            if (checkQueryColor) {
                int keyId = data.GetKeyId();
                Query query = project.GetStorage().getQueryById(keyId);

                if (query != null) {
                    Color queryColor = query.GetColor();

                    if (queryColor.getRed() != 0 || queryColor.getGreen() != 0 || queryColor.getBlue() != 0) {
                        return true;
                    }
                }
            }
        }
        else {
            int keyId = data.GetKeyId();
            Query query = project.GetStorage().getQueryById(keyId);

            if (query != null) {
                Color queryColor = query.GetColor();

                if (queryColor.getRed() != 0 || queryColor.getGreen() != 0 || queryColor.getBlue() != 0) {
                    return true;
                }
            }
        }

        return false;
    }

    public static float getChangeColumnWidth() {
        boolean single = true;
        if (single) {
            return changeWidthMultiDate;
        }
        else if (AbstractApplication.ShowChangeInMultipleDatePrintable()) {
            return changeWidthMultiDate;
        }
        else {
            return changeWidthDefault;
        }
    }

    private static int percentOf(int width, float percent) {
        return (int) (width * percent / 100.0F);
    }

    public static String getTransformPath(int type,
                                          boolean inTime) {
        String workingDirectory = Application.getWorkingDirectory();

        if (workingDirectory == null) {
            workingDirectory = new File("").getAbsolutePath();
        }

        StringBuffer path = new StringBuffer(workingDirectory);

        if (!workingDirectory.toString().endsWith(File.separator)) {
            path.append(File.separator);
        }

        path.append("transforms");
        path.append(File.separator);

        switch (type) {
            case 0: {
                if (inTime) {
                    path.append("currentrankintime");
                    path.append(File.separator);
                    path.append("currentrankintimehtml.xslt");
                }
                else {
                    path.append("currentrank");
                    path.append(File.separator);
                    path.append("currentrankhtml.xslt");
                }

                break;
            }

            case 1: {
                path.append("topsites");
                path.append(File.separator);
                path.append("topsiteshtml.xslt");

                break;
            }

            case 2: {
                path.append("overview");
                path.append(File.separator);
                path.append("overviewhtml.xslt");

                break;
            }

            case 3: {
                if (inTime) {
                    path.append("serankintime");
                    path.append(File.separator);
                    path.append("serankintimehtml.xslt");
                }
                else {
                    path.append("serank");
                    path.append(File.separator);
                    path.append("serankhtml.xslt");
                }

                break;
            }

            case 4: {
                if (inTime) {
                    path.append("keywordrankintime");
                    path.append(File.separator);
                    path.append("keywordrankintimehtml.xslt");
                }
                else {
                    path.append("keywordrank");
                    path.append(File.separator);
                    path.append("keywordrankhtml.xslt");
                }

                break;
            }

            case 5: {
                path.append("visibility");
                path.append(File.separator);
                path.append("visibilityhtml.xslt");

                break;
            }

            default:
                return null;
        }

        return path.toString();
    }

    public static String getTransformPathSetting(int type,
                                                 boolean inTime) {
        String key = getTransformKey(type);

        if (key == null) {
            return null;
        }

        return Application.GetStorage().getString(key + (inTime ? "inTime" : ""),
                                                  getTransformPath(type, inTime));
    }

    public static String getTransformSetting(int type) {
        return getTransformPathSetting(type, false);
    }

    public static boolean isTransformInUseNow(int type) {
        return isTransformInUse(type, false);
    }

    public static boolean isTransformInUse(int type,
                                           boolean inTime) {
        String key = "use" + getTransformKey(type) + (inTime ? "inTime" : "");
        return Application.GetStorage().getBoolean(key, false);
    }

    public static void setTransformUsed(int type,
                                        boolean useIt,
                                        boolean inTime) {
        String key = "use" + getTransformKey(type) + (inTime ? "inTime" : "");
        Application.GetStorage().putBoolean(key, useIt);
    }

    public static void setTransformPath(int type,
                                        String path,
                                        boolean inTime) {
        String key = getTransformKey(type) + (inTime ? "inTime" : "");
        Application.GetStorage().putString(key, path);
    }

    public static String getTransformKey(int type) {
        StringBuffer key = new StringBuffer("htmltransform");

        switch (type) {
            case 0: {
                key.append("currentrank");

                break;
            }

            case 1: {
                key.append("topsites");

                break;
            }

            case 2: {
                key.append("overview");

                break;
            }

            case 3: {
                key.append("serank");

                break;
            }

            case 4: {
                key.append("keywordrank");

                break;
            }

            case 5: {
                key.append("visibility");

                break;
            }

            default:
                return null;
        }

        return key.toString();
    }

    public static String getStylesFilePath() {
        String path = Application.GetApplicationFolder() + File.separator +
                      "temp";
        File tempFolder = new File(path);

        if (!tempFolder.exists() || !tempFolder.isDirectory()) {
            tempFolder.mkdirs();
        }

        return path + File.separator + "styles.css";
    }

    public static boolean isUnusedIn(int[] columns,
                                     int column,
                                     int stopAt,
                                     int[] usedColumns) {
        boolean found = false;

        for (int i = 0; i < columns.length; i++) {
            if (column == columns[i]) {
                found = true;

                break;
            }
        }

        if (!found) {
            return false;
        }

        found = false;

        for (int i = 0; i < stopAt; i++) {
            if (column == usedColumns[i]) {
                return false;
            }
        }

        return true;
    }

    public static void fillUnassigned(int[] columns,
                                      int[] usedColumns) {
        int row = -1;

        while (true) {
            row = -1;

            for (int iValue = 0; iValue < usedColumns.length; iValue++) {
                if (usedColumns[iValue] == -1) {
                    row = iValue;

                    break;
                }
            }

            if (row == -1) {
                return;
            }

            for (int iValue = 0; iValue < columns.length; iValue++) {
                int column = columns[iValue];

                if (!contains(usedColumns, column)) {
                    usedColumns[row] = column;

                    break;
                }
            }
        }
    }

    /**
     * The indexes of the enabled columns in display order: order[i] is the position of column i
     * (as stored by the visibility column setup) and enabled[i] tells whether it is shown.
     */
    public static int[] fillUnassigned(int[] order,
                                       boolean[] enabled) {
        int count = Math.min(order.length, enabled.length);
        Integer[] columns = new Integer[count];
        for (int i = 0; i < count; i++) {
            columns[i] = Integer.valueOf(i);
        }
        final int[] positions = order;
        Arrays.sort(columns, new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                return positions[a.intValue()] - positions[b.intValue()];
            }
        });
        int shown = 0;
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            if (enabled[columns[i].intValue()]) {
                result[shown++] = columns[i].intValue();
            }
        }
        return Arrays.copyOf(result, shown);
    }

    public static int indexOf(int[] array,
                              int value) {
        if (array == null) {
            return -1;
        }

        for (int i = 0; i < array.length; i++) {
            if (value == array[i]) {
                return i;
            }
        }

        return -1;
    }

    public static boolean contains(int[] array,
                                   int value) {
        for (int i = 0; i < array.length; i++) {
            if (value == array[i]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Uses the application date formatter only for a multiple-date report whose date range is
     * counted in months. Every other case falls back to JulianDay.toString().
     */
    public static String formatDate(ReportTemplate template,
                                    JulianDay date) {
        if (!template.isMultipleDate()) {
            return date.toString();
        }

        IdentifiedItem item = template.getMultipleDateTemplate();

        if ((item instanceof DateRange2) &&
            (((DateRange2) item).getUnit() == DateRange2.UNIT_MONTHS)) {
            return Application.GetDateFormatter().formatWithDateFormat(date.GetGregorianDate());
        }
        else {
            return date.toString();
        }
    }

    public static void printHeader(ReportTemplate template,
                                   PrintWriter writer,
                                   int projectColumnSize) {
        writer.println(padString(template.getTitle(), projectColumnSize, 2));

        if (Application.IncludeProjectNameInReportHeader()) {
            StringBuffer title = new StringBuffer(LocalizedStrings.getString(resourceBundle,
                                                                             "prj.project"));
            title.append(" ");
            title.append(template.getProjectName());
            writer.println(padString(title.toString(), projectColumnSize, 2));
        }
    }

    public static String getHeaderText(ReportTemplate template) {
        if (Application.IncludeProjectNameInReportHeader()) {
            return LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                                              "prj.project") + " " +
                   template.getProjectName() + "   " +
                   Application.GetDateFormatter().formatWithDateFormat(new JulianDay(template.getDateId()).
                                                             GetGregorianDate());
        }
        else {
            return Application.GetDateFormatter().formatWithDateFormat(new JulianDay(template.getDateId()).
                                                             GetGregorianDate());
        }
    }

    public static String getHeaderLine(ReportTemplate template,
                                       String columnSeparator) {
        if (Application.IncludeProjectNameInReportHeader()) {
            return template.getTitle() + columnSeparator +
                   LocalizedStrings.getString(resourceBundle, "prj.project") +
                   " " + template.getProjectName() + columnSeparator +
                   ReportHtmlHelper.buildDateComparisonHtml(template) + columnSeparator;
        }
        else {
            return template.getTitle() + columnSeparator +
                   ReportHtmlHelper.buildDateComparisonHtml(template) + columnSeparator;
        }
    }

    public static String rankChangeSymbol(int previousRank,
                                          int rank) {
        if (previousRank < 0) {
            if (rank < 0) {
                return "?";
            }

            if (previousRank == -1) {
                return "+";
            }
            else if (previousRank == -2) {
                if (!ReportPreferencesPanel.isShowNewAsNotChangedFlag()) {
                    return "+";
                }
                else {
                    return "-";
                }
            }
            else {
                return "-";
            }
        }
        else if (rank < 0) {
            return "x";
        }

        StringBuffer text = new StringBuffer();
        int diff = rank - previousRank;

        if (diff < 0) {
            text.append("+");
            text.append(Math.abs(diff));
        }
        else if (diff > 0) {
            text.append("-");
            text.append(Math.abs(diff));
        }
        else {
            text.append("-");
        }

        return text.toString();
    }

    public static PrintWriter openReportWriter(File file,
                                               ReportTemplate template)
                                        throws IOException {
        return createWriter(file,
                            getReportCharset(template.getExtension()),
                            hasReportOption(template.getExtension()));
    }

    /**
     * The path of the second XML copy written beside a report for mailing: a template report's
     * ".html" extension becomes ".xml" first, then "e" goes before the ".xml" extension, so
     * "r.html" and "r.xml" both give "re.xml". Only the extension at the end of the path is
     * replaced.
     */
    public static String getSecondaryXmlPath(ReportTemplate template) {
        String path = template.getOutputFilePath();
        if (template.isTemplateFileUsed())
            path = path.replaceAll("\\.html$", ".xml");
        return path.replaceAll("\\.xml$", "e.xml");
    }

    public static boolean hasReportOption(int exportType) {
        switch (exportType) {
            case 2:
                return ReportPreferencesPanel.isHtmlWithBom();

            case 3:
                return ReportPreferencesPanel.isCsvWithBom();

            case 4:
                return ReportPreferencesPanel.isTxtWithBom();

            case 5:
                return ReportPreferencesPanel.isXmlWithBom();

            default:
                return false;
        }
    }

    public static String joinIndexes(int[] indexes) {
        if ((indexes == null) || (indexes.length == 0)) {
            return "";
        }

        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < indexes.length; i++) {
            buffer.append(indexes[i]);

            if (i != (indexes.length - 1)) {
                buffer.append(",");
            }
        }

        return buffer.toString();
    }

    public static int[] parseIndexes(String indexes,
                                     int[] exclued,
                                     int[] required) {
        if ((indexes == null) || (indexes.length() == 0)) {
            return null;
        }

        StringTokenizer tokenizer = new StringTokenizer(indexes, ",");
        Vector list = new Vector();

        while (tokenizer.hasMoreTokens()) {
            int index = Integer.parseInt(tokenizer.nextToken());

            if ((exclued != null) && contains(exclued, index)) {
                continue;
            }

            list.add(Integer.valueOf(index));
        }

        if (required != null) {
            for (int i = required.length - 1; i >= 0; i--) {
                if (list.contains(required[i])) {
                    continue;
                }
                else if (exclued != null) {
                    if (contains(exclued, required[i])) {
                        continue;
                    }
                }

                list.add(0, Integer.valueOf(required[i]));
            }
        }

        int[] retArray = new int[list.size()];
        int i = 0;

        for (Iterator it = list.iterator(); it.hasNext();) {
            retArray[i++] = ((Integer) it.next());
        }

        return retArray;
    }

    public static PdfPCell createLinkCell(String startTxt,
                                          String linkText,
                                          Color linkColor,
                                          URL linkUrl,
                                          boolean mapIcon) throws Exception {
        Chunk phrase = new Chunk(linkText,
                                 getCachedFont(ReportPreferencesPanel.getPdfFontSize(),
                                               mapIcon ? Font.BOLDITALIC : Font.NORMAL,
                                               linkColor == null ?
                                               Color.BLACK : linkColor));

        if (linkUrl != null) {
            phrase.setAnchor(linkUrl);
        }

        Phrase ph = new Phrase(20.0F);
        Font font = getCachedFont(ReportPreferencesPanel.getPdfFontSize(), Font.NORMAL,
                                  Color.BLACK);

        PdfPCell cell = new PdfPCell(ph);

        if (ReportPreferencesPanel.isPdfRightToLeft()) {
            if (startTxt != null) {
                ph.add(new Chunk(startTxt + " ", font));
            }

            ph.add(phrase);
            cell.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        }
        else {
            ph.add(phrase);

            if (startTxt != null) {
                ph.add(new Chunk(" " + startTxt, font));
            }

            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        }

        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

        return cell;
    }

    public static String getCountSuffix(ReportTemplate cand,
                                        int date,
                                        int query) {
        String searchCount = "";

        if (cand.isNoResults()) {
            try {
                Long count = cand.getCompetition(date, query);

                if (count > 0) {
                    searchCount = " (" +
                                  formatNumber(count, ",") + ")";
                }
            }
            catch (Exception e) {
                searchCount = "";
            }
        }

        return searchCount;
    }

    public static boolean matchesFilter(PositionChange cand,
                                        Color color,
                                        Filter filter) {
        if (filter == null) {
            return true;
        }

        switch (filter.GetID()) {
            case 0:
                return true;

            case 6:
                return (cand.getChangeState() == 2);

            case 17:
                if (color == null) {
                    return false;
                }

                return !color.equals(Color.black);

            default:
                return filter.MatchesCompetitionCellData(cand);

        }
    }

    public static URL getSearchEngineUrl(ReportTemplate cand,
                                         int seType,
                                         int queryIndex) throws MalformedURLException,
                                                                UnsupportedEncodingException {
        ISearchEngine engine = SearchEngineRegistry.getInstance().getEngineById(seType);
        String regionName = SearchEngineRegistry.getInstance().getSubEngineName(seType);
        Query q = cand.getQuery(queryIndex);

        URL searchEngineURL = null;

        if (engine instanceof ISearchEngine4) {
            searchEngineURL = ((ISearchEngine4) engine).GetQueryURL1(q,
                                                                     0,
                                                                     regionName);
        }
        else {
            searchEngineURL = engine.GetQueryURL(q, 0, regionName);
        }

        return searchEngineURL;
    }

    public static int getPageSize() {
        return Application.GetStorage().getInt(overviewVisibilityColumnsKey,
                                               overviewVisibilityColumnsValue);
    }

    public static void setPageSize(int size) {
        Application.GetStorage().putInt(overviewVisibilityColumnsKey, size);
    }

    public static int getColumnsPerPage() {
        return Application.GetStorage().getInt(columnsPerPageKey, columnsPerPageDefault);
    }

    public static void setColumnsPerPage(int columns) {
        Application.GetStorage().putInt(columnsPerPageKey, columns);
    }

    public static int getChartHeight() {
        return Application.GetStorage().getInt(chartHeightKey, chartHeightDefault);
    }

    public static void setChartHeight(int height) {
        Application.GetStorage().putInt(chartHeightKey, height);
    }

    public static boolean isUseHyperlinksXls() {
        return Application.GetStorage().getBoolean("Use.Hyperlinks.XLS", true);
    }

    public static void setUseHyperlinksXls(boolean bUse) {
        Application.GetStorage().putBoolean("Use.Hyperlinks.XLS", bUse);
    }

    public static HSSFHyperlink createHyperlink(String address) {
        HSSFHyperlink retVal = new HSSFHyperlink(HSSFHyperlink.LINK_URL);

        if (isUseHyperlinksXls()) {
            retVal.setAddress(address);
        }

        return retVal;
    }

    public static boolean isDisplayOverviewColumnsVertical() {
        return Application.GetStorage().getBoolean("Reports.DisplayOverviewColumnsVertical",
                                                   false);
    }

    public static void setDisplayOverviewColumnsVertical(boolean bVertical) {
        Application.GetStorage().putBoolean("Reports.DisplayOverviewColumnsVertical", bVertical);
    }
    public static class ColumnWidthException extends java.lang.RuntimeException {
}
    // rank data slice that knows its query
    public static class QueryRankDataSet extends RankSlice {
        public Query query;

        public QueryRankDataSet(Query query,
                                RankData[] data,
                                int index) {
            super(data, index);
            this.query = query;
        }

        public QueryRankDataSet(Query query,
                                RankData[] data,
                                Integer total,
                                int index) {
            super(data, total, index);
            this.query = query;
        }
}
}
