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

public class ReportUtils extends ReportHtmlHelper {

	// a set of rank records together with an index and an optional reference value
	public static class RankDataGroup {
		public int index;
		public RankData[] ranks;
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

	public static final String htmlTransformKey="htmltransform",useKey="use";

	private static final String currentRankKey="currentrank",currentRankInTimeKey="currentrankintime",topSitesKey="topsites",overviewKey="overview"
	,keywordRankKey="keywordrank",keywordRankInTimeKey="keywordrankintime",visibilityKey="visibility",seRankKey="serank",seRankInTimeKey="serankintime"
	,exportRankDataKey="exportrankdata",exportTopSitesDataKey="exporttopsitesdata",competitionKey="competition";

	public final static String normalTooltip=LocalizedStrings.getText(resourceBundle, "normal.tooltip"),
		crChart=LocalizedStrings.getText(resourceBundle, "cr.chart"), extendedTooltip=LocalizedStrings.getText(resourceBundle, "extended.tooltip"),
		categoryData=LocalizedStrings.getText(resourceBundle, "category.data");

	/**
	* 
	* @param chart
	* @return will return true if the given chart data has an empty chart with no data point in the series
	*/
	public static boolean isChartEmpty(JFreeChart chart){
		// When the preference for hiding empty charts is off, no chart counts as empty, even a
		// null one.
		if(!ReportPreferencesPanel.isNoEmptyCharts())
			return false;
		// A null chart, a missing dataset or a dataset with no series counts as empty before the
		// dataset is cast to ChartDataset.
		if(chart==null || chart.getXYPlot().getDataset()==null || chart.getXYPlot().getDataset().getSeriesCount()==0)
			return true;
		ChartDataset dataset=(ChartDataset)chart.getXYPlot().getDataset();
		return !dataset.ChartHasData();
	}
	
	private static String imagePathPrefix;

	private static int exportMode;

	// constants for the charts size
	public static final int chartWidth = 125, rowHeight = 40, noPosition = -2; // the position when the result was not found

	public final static String keywordsModifyLabel=LocalizedStrings.getText(resourceBundle, "keywords.modify.lbl"),
	keywordCategory=LocalizedStrings.getText(resourceBundle, "keyword.category"),
			competitionLabel=LocalizedStrings.getText(resourceBundle, "googleimport.competition");

	public static final String crSe = LocalizedStrings.getText(resourceBundle, "cr.se"), urlLabel=LocalizedStrings.getText(resourceBundle, "cr.url"),
	crPos = LocalizedStrings.getText(resourceBundle, "cr.pos");
	private static DateComparePanel.DescendingComparator sharedDialog;
	private static SimpleDateFormat dateFormat;
	
	public static String visibilityLabel(int op){
		ResourceBundle o=Application.getResourceBundle();
		// 0 selects search engines, 1 keywords and 2 URLs; any other value gives an empty label.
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

	public final static int priorityColumn = 9, titleColumn = 9,urlColumn = 8,seColumn = 5,titleTextColumn = 11,
	descriptionColumn = 12,urlTextColumn=10;
	public final static int maxRows = 20;

	/**
	 * Shared placeholder record with an empty key and -1 for every numeric field.
	 */
	public static final RankData emptyRankData = new RankData("", -1, -1, -1, -1);

	public static final int DEFAULT_VALUE = 0, currentRankType = 1,
			keywordRankType = 2, seRankType = 3, queryRankType = 4,visibilityType =5, competitionType=6,topSitesType=7;

	public static ImageIcon[] reportIcons;

	private static Image addedImage, droppedImage, notFoundImage,
			notUpdatedImage, movedUpImage, movedDownImage, noChangeImage,
			notChangedImage;

	private static HashMap imageCache, boldItalicFontCache2;

	private static Hashtable styleCache;
    private static final int maxLabelLength=8;
    public static final String notUpdatedIconPath="com/evdevel/ui/images/notupdated.png",
				notChangedIconPath="com/evdevel/ui/images/notchanged.png";

	static {
		// Runs before the static fields declared below it are initialized, so the image settings
		// cannot rely on them.
		loadImageSettings();
	}

	private static Hashtable colorCache = new Hashtable<>();
	/**
	 * The icons are loaded through the system class loader, so the paths must resolve on the
	 * application class path.
	 */
	private static final URL notChangedUrl=ClassLoader.getSystemResource(notChangedIconPath);
	public static final URL notUpdatedUrl=ClassLoader.getSystemResource(notUpdatedIconPath);
	public static final ImageIcon notChangedIcon=new ImageIcon(notChangedUrl),notUpdatedIcon=new ImageIcon(notUpdatedUrl);	

	public static final int[] allReportIndexes = new int[] {0, 1, 2, 3, 4, 5, 6};
	public static final int[] mainReportIndexes = new int[] {0, 2, 3, 4};
	public static final int[] extraColumnIndexes = new int[] {8, 9};

	public final static String[] reportTitles = new String[] {
				LocalizedStrings.getText(Application.getResourceBundle(), "report1.title"),
				LocalizedStrings.getText(Application.getResourceBundle(), "report2.title"),
				LocalizedStrings.getText(Application.getResourceBundle(), "report4.title"),
				LocalizedStrings.getText(Application.getResourceBundle(), "report.se.rank"),
				LocalizedStrings.getText(Application.getResourceBundle(), "report.query.rank"),
				LocalizedStrings.getText(Application.getResourceBundle(), "report.visibility"),
				LocalizedStrings.getText(Application.getResourceBundle(), "reports.competition.name") };

	public final static String[] exportReportNames = new String[] {
				LocalizedStrings.getText(resourceBundle, "export.current.rank.report"),
				LocalizedStrings.getText(resourceBundle, "export.top.sites.report") };

	public final static String[] reportDescriptions = new String[] {
			LocalizedStrings.getText(Application.getResourceBundle(), "rep.desc1"),
			LocalizedStrings.getText(Application.getResourceBundle(), "rep.desc2"),
			LocalizedStrings.getText(Application.getResourceBundle(), "rep.desc3"),
			LocalizedStrings.getText(Application.getResourceBundle(), "rep.desc4"),
			LocalizedStrings.getText(Application.getResourceBundle(), "rep.desc5"),
			LocalizedStrings.getText(Application.getResourceBundle(), "rep.desc6"),
			LocalizedStrings.getText(Application.getResourceBundle(), "rep.desc7")};

	public static final int sortAscending = 0, defaultFlag = 1, sortNone = 2;

	public final static int defaultExportFormat = 2;

	public final static int exportReportFormat = 0, pageOrientation = 1,
	pageOrientationPortrait = 2,
	pageSize = 3,
	pageMargin = 4,
	pageBreak = 5, pageBreakAuto = 6,
	pageBreakManual = 8, pageBreakNone = 9;

	public final static String listSeparator = ",";
		final public static String countPattern="#,###";
	// this defines the pattern to display the rank count
	private static NumberFormat countFormat=new DecimalFormat(countPattern);
	public static NumberFormat numberFormat=NumberFormat.getNumberInstance();
	
	public static SimpleDateFormat getDateFormat(){
		// The format is created lazily on first use and then shared by every caller.
		if(dateFormat==null)
			dateFormat=new SimpleDateFormat("yyyy-MM-dd");
		return dateFormat;
	}

	// formats a julian day number as yyyy-MM-dd
	public static String formatJulianDay(int julianDay){
		// The julian day number is converted to a Gregorian date before formatting, for example to
		// a text like 2000-01-01 in yyyy-MM-dd form.
		JulianDay day=new JulianDay(julianDay);
		return getDateFormat().format(day.GetGregorianDate());
	}

	public static final int alignLeft = 0, alignCenter = 1, alignRight = 2,
			alignJustify = 3, alignTop = 4, alignBottom = 5;

	public static String getFilterDescription(TriggerReportTemplate report) {
		return LocalizedStrings.getText(resourceBundle, "report.filter") + ": " + report.describeConditions();
	}

	/**
	 * Keeps the entries of indices whose filter flag is set, in their original order, and sizes
	 * the result to the number of true flags; with an empty filter the result is an empty array.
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

	private static String overviewVisibilityColumnsKey = "PDF.Overview.Visibility.Columns.Split.Overview";
	private static int overviewVisibilityColumnsValue = 8;
	private static String columnsPerPageKey = "PDF.Overview.Visibility.Columns.Split.Visibility";
	private static int columnsPerPageDefault = 8;
	private static String chartHeightKey = "PDF.Overview.Visibility.Columns.Split.Competition";
	private static int chartHeightDefault = 4;

	private static final String useHyperlinksXlsKey = "Use.Hyperlinks.XLS";
	private static final boolean useHyperlinksXlsDefault = true;
	private static final String displayOverviewColumnsVerticalKey = "Reports.DisplayOverviewColumnsVertical";

	public final static int colorModeOff = 0, colorModeOn = 1,
	colorModeAuto = 2, colorModeCustom = 3;

	public final static int exportFormatPdf = 2, exportFormatXls = 3,
			exportFormatHtml = 5, exportFormatCsv = 6;

	public static Color getRowColor(int index){
		// With alternating colors on, even rows are white and odd rows use the alternate color.
		if(ReportPreferencesPanel.isUseAlternateColor())
			return index%2==0?ReportPreferencesPanel.whiteColor:ReportPreferencesPanel.getAlternateColor();
		else
			return ReportPreferencesPanel.whiteColor;
	}
    public static String quoteForCsv(ReportTemplate template,String source){
		// Without a template the value is returned unchanged, including null.
		if(template==null)
			return source;
		// Quoting applies only when the template asks for it; an empty or null value then becomes
		// an empty string with no quotes, and embedded quotes are not escaped.
		if(template.isInsertIntoQuotes()){
			if(source==null || source.length()==0)
				return "";
			StringBuffer target=new StringBuffer("\"");
			target.append(source);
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
		applyColumnWidths(project,columnModel,widths,columnKey,0);
	}

	public static void applyColumnWidths(Project project,TableColumnModel columnModel
			,int[] widths,String columnKey,int disabledColumn){

		ProjectBase sprefs=project.GetProjectStorage();
		int width=0,max=columnModel.getColumnCount();
		for(int i=0;i<max;i++){
			// The disabled column falls back to 300 when no width is stored; every other column
			// falls back to its current preferred width.
			if(i==disabledColumn)
				width=sprefs.getIntPreference(columnKey+i,300);
			else
				width=sprefs.getIntPreference(columnKey+i,columnModel.getColumn(i).getPreferredWidth());
			columnModel.getColumn(i).setPreferredWidth(width);
			// widths receives the applied value at the same index, so when given it must hold at
			// least as many entries as the model has columns.
			if(widths!=null)
				widths[i]=width;
		}
	}

	public static void saveColumnWidths(Project project,TableColumnModel columnModel
			,int[] widths,String columnKey){
		ProjectBase sprefs=project.GetProjectStorage();
		int max=columnModel.getColumnCount();
		for(int i=0;i<max;i++){
			// With a widths array, a column is saved only when its live width differs from the
			// width recorded at load time, so untouched columns keep their stored value.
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

		// Only the comparator's current normalized digit is checked; the default index is pushed
		// just once, and only when that digit appears in neither list.
		int cindex=sharedComparator.getNormalizedDigit(sharedComparator.getState()),i,len;
		boolean inserted=false;
		if(activeStack!=null){
			len=activeStack.length;
			// The loop stops at the first match, so duplicates in a list have no further effect.
			for(i=0;i<len && !inserted;i++){
				if(activeStack[i]==cindex)
					inserted=true;
			}
		}
		// The inactive list is searched only when the active one had no match; either list may be
		// null and is then skipped.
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
		// Mode 0 is passed to the title builder as a flag; a null template gives a null title.
		return buildColumnTitle(column,template.getMode()==0,template.getOptions());
	}

	public static String formatRankValue(final ReportTemplate source,
			final int columnType, final RankData record) {
		return formatRankCellWithPrefix(source, columnType, record, null, null,null);
	}

	public static String formatRankCellWithPrefix(ReportTemplate source, int columnIndex,
			RankData record, String prefix1, String prefix2, String prefix3) {
		// The first prefix gets no postfix here, and the second pair is passed as prefix2 and
		// prefix3.
		return formatRankCellWithAffixes(source,columnIndex,record,prefix1,null,prefix2,prefix3);
	}

	// to complete post fixes or prefixes for rank cell values
	public static String formatRankCellWithAffixes(ReportTemplate source, int columnIndex,
			RankData record, String prefix1,String postfix1, String prefix2, String postfix2) {

		// A null template or record, or column -1, yields null rather than a cell text.
		if (source == null || record == null || columnIndex == -1)
			return null;
		return cellValue(columnIndex, source.getReportType(), record, prefix1,postfix1, prefix2,postfix2);
	}
	// this is used to set the sub-cell values for a cell
	public static String getRankCellValue(ReportTemplate source, int columnIndex,
			RankData record) {

		if (source == null || record == null || columnIndex == -1)
			return null;

		int type = source.getReportType();
		if (type == 0) {
			switch (columnIndex) {
			case 0: // CR_CURRENT:
				// Positions are stored zero based, so one is added for display: a stored 0 is
				// shown as rank 1.
				return Integer.toString(record.GetPosition() + 1);
			case 1: // CR_PREVIOUS:
				// A previous position equal to noPosition (-2) means the result was not found last
				// time, and it is shown as 0 rather than as -1.
				if (record.GetPrevPosition() == noPosition)
					return Integer.toString(0);
				else
					return Integer.toString(record.GetPrevPosition() + 1);
			case 2: // CR_CHANGE:
				// The previous position is passed first and the current second, so the symbol
				// reflects the move from the old rank to the new one.
				return rankChangeSymbol(record.GetPrevPosition(), record
						.GetPosition());
			case 3: // CR_PAGE:
				return Integer.toString(record.GetPage() + 1);
			case 4: // CR_BEST:
				return Integer.toString(record.GetBest() + 1);
			// In this report type the title and description sit at titleTextColumn (11) and
			// descriptionColumn (12), while the keyword type below uses 10 and 11, so column
			// numbers are not interchangeable between report types.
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
			// priorityColumn and titleColumn are both 9, so which meaning column 9 takes depends
			// on the report type checked above.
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
   	// Report types other than 0, 3 and 4 have no sub-cell values and always yield null.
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
		// Source 0 reads GoogleRank, 1 AlexaRank, and 2 and 3 both MozRank; the rank must be of
		// the matching class or the cast fails. For any other source both positions stay null and
		// are written as the text "null".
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
				// MozRank values are floats and are shown with two decimals, while the other
				// sources are integers.
				currentPos=twoDecimalFormat.format(mozRank.GetPageRank());
				prevPos=twoDecimalFormat.format(mozRank.GetPrevPageRank());
				break;
			}
		}
		StringBuffer buffer = new StringBuffer();
		String sep="";
		String depth="";
		String position="";
		// With indent off, separators and tabs are empty, so the whole element is written on one
		// line after each prefix.
		if(indent){
			sep=LINE_SEPARATOR;
			depth="\t";
			position="\t";
		}
		buffer.append(prefix);
		// The opening and closing tags are chosen by the same source switch, so sources 2 and 3
		// share one value format but get different element names.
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
		// The last date comes from the base PageRank type and is written for every source.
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
		if(source==null || column==-1)
			return "";
		int type=source.getReportType();
		// Extension 4 selects the HTML variant of the column keys for the report types that have
		// one.
		boolean isHtml=source.getExtension()==4;
		// Type 0 is current rank, 1 top sites, 2 overview, 3 search engine rank and 4 keyword
		// rank; other types give null, while a null template or column -1 gives an empty string.
		switch(type){
		case 0:
			 return LocalizedStrings.getText(AbstractApplication.getResourceBundle(), CurrentRankReport.getColumnKeyFor(column,isHtml));
		case 1:
			 return LocalizedStrings.getText(AbstractApplication.getResourceBundle(), TopSitesReport.getColumnKey(column));
		case 2:
			 return LocalizedStrings.getText(AbstractApplication.getResourceBundle(), OverviewRankReport.getLabelKey(column));
		case 3:
			 return LocalizedStrings.getText(AbstractApplication.getResourceBundle(), SERankReport.getColumnKey(column,isHtml));
		case 4:
			 return LocalizedStrings.getText(AbstractApplication.getResourceBundle(), KeywordRankReport.getColumnKeyForm(column,isHtml));
		default:
			return null;
		}
	}

	public static String getReportCharset(int reportType) {
		// Report types without a dedicated encoding preference, including type 1, fall back to
		// UTF-8.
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
		if (rowSource == null)
			return null;
		int rowType = rowSource.getKind();
		// Kind 2 rows show their display text, kind 0 rows look up a query URL by row id; other
		// kinds, or a query without a URL, give null.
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
		// A missing rank, a negative value or an unknown PageRank subclass is all shown as "-".
		if(rank==null)
			return "-";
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
}
