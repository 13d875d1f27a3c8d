package com.evdevel.awebrank.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.period.DateRange;
import com.evdevel.awebrank.dates.IdentifiedItem;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEngine4;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.reports.competition.table.PositionChange;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import org.apache.poi.hssf.usermodel.HSSFHyperlink;

/**
 * Static helpers shared by the report exporters. They build transform paths and the storage keys
 * around them, turn rank changes into text, parse column index lists, and build PDF and XLS link
 * cells.
 */
public class ReportUtils extends ReportHtmlHelper {
    public static final int DEFAULT_VALUE = 0;
    private static float changeWidthDefault;
    private static float changeWidthMultiDate;
    private static String overviewVisibilityColumnsKey;
    private static int overviewVisibilityColumnsValue;
    private static String columnsPerPageKey;
    private static int columnsPerPageDefault;
    private static String chartHeightKey;
    private static int chartHeightDefault;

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

            // The query color is only consulted here when the caller also asked for it.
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

    /**
     * Truncates toward zero. For example, width 800 at 12.5 percent gives 100.
     */
    private static int percentOf(int width, float percent) {
        return (int) (width * percent / 100.0F);
    }

    /**
     * Builds the default XSLT path under "<working dir>/transforms/<name>/<name>html.xslt". Types
     * 0, 3 and 4 have a separate "intime" variant when inTime is set. Any type outside 0..5
     * returns null. A null working directory falls back to the process's current directory.
     */
    public static String getTransformPath(int type,
                                          boolean inTime) {
        String workingDirectory = Application.getWorkingDirectory();

        if (workingDirectory == null) {
            workingDirectory = new File("").getAbsolutePath();
        }

        StringBuffer path = new StringBuffer(workingDirectory);

        // The separator is added only when it is missing, so a working directory given with a
        // trailing separator does not get a doubled one.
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

    /**
     * Reads the user-chosen transform path and falls back to the built-in default path. The
     * storage key is the transform key, with "inTime" appended for the in-time variant. An unknown
     * type returns null before storage is touched.
     */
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

    /**
     * The flag key is "use" plus the transform key plus the optional "inTime" suffix. It must stay
     * in step with setTransformUsed, or stored flags will no longer be found.
     */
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

    /**
     * Writes under the same key that getTransformPathSetting reads.
     */
    public static void setTransformPath(int type,
                                        String path,
                                        boolean inTime) {
        String key = getTransformKey(type) + (inTime ? "inTime" : "");
        Application.GetStorage().putString(key, path);
    }

    /**
     * The type numbers 0..5 must match the cases in getTransformPath. A type without a case
     * returns null.
     */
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

    /**
     * The temp folder is created on demand, so callers can write styles.css straight away. The
     * mkdirs result is not checked.
     */
    public static String getStylesFilePath() {
        String path = Application.GetApplicationFolder() + File.separator +
                      "temp";
        File tempFolder = new File(path);

        if (!tempFolder.exists() || !tempFolder.isDirectory()) {
            tempFolder.mkdirs();
        }

        return path + File.separator + "styles.css";
    }

    /**
     * True only if column is listed in columns and does not appear among the first stopAt entries
     * of usedColumns. stopAt must not exceed usedColumns.length.
     */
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

    /**
     * Fills each -1 slot of usedColumns, lowest index first, with the first entry of columns that
     * usedColumns does not yet hold. It returns once no -1 slot remains. Each pass rescans from
     * the start, so filled slots are never revisited.
     */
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
     * A null array is treated as not containing the value.
     */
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

    /**
     * Unlike indexOf, a null array here throws NullPointerException.
     */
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
     * Uses the application date formatter only when the report is grouped by a DateRange period
     * whose unit is 2. Every other case falls back to JulianDay.toString().
     */
    public static String formatDate(ReportTemplate template,
                                    JulianDay date) {
        if (!template.isGroupedByPeriod()) {
            return date.toString();
        }

        IdentifiedItem item = template.getPeriod();

        if ((item instanceof DateRange) &&
            (((DateRange) item).getUnit() == 2)) {
            return Application.GetDateFormatter().format(date.GetGregorianDate());
        }
        else {
            return date.toString();
        }
    }

    /**
     * Pads the title line and, when enabled, a "project <name>" line to projectColumnSize.
     */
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

    /**
     * Always ends with the full formatted report date. The localized project label and name come
     * first only when the header preference is on.
     */
    public static String getHeaderText(ReportTemplate template) {
        if (Application.IncludeProjectNameInReportHeader()) {
            return LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                                              "prj.project") + " " +
                   template.getProjectName() + "   " +
                   Application.GetDateFormatter().formatFull(new JulianDay(template.getDate()).
                                                             GetGregorianDate());
        }
        else {
            return Application.GetDateFormatter().formatFull(new JulianDay(template.getDate()).
                                                             GetGregorianDate());
        }
    }

    /**
     * Every field, including the last, is followed by columnSeparator.
     */
    public static String getHeaderLine(ReportTemplate template,
                                       String columnSeparator) {
        if (Application.IncludeProjectNameInReportHeader()) {
            return template.getTitle() + columnSeparator +
                   LocalizedStrings.getString(resourceBundle, "prj.project") +
                   " " + template.getProjectName() + columnSeparator +
                   ReportHtmlHelper.buildHeaderInfo(template) + columnSeparator;
        }
        else {
            return template.getTitle() + columnSeparator +
                   ReportHtmlHelper.buildHeaderInfo(template) + columnSeparator;
        }
    }

    /**
     * Lower rank numbers are better, so a drop in the number prints with "+". For example,
     * previous 5 and rank 2 give diff -3 and "+3", while previous 2 and rank 5 give "-3". A
     * negative previous rank is treated as a special state. If both ranks are negative the result
     * is "?". A previous rank of -1 gives "+", a previous rank of -2 depends on the
     * show-new-as-not-changed preference, and any other negative value gives "-". A negative
     * current rank after a valid previous one gives "x". Equal ranks give "-".
     */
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
                if (!ReportPreferencesPanel.isShowNewAsNotChanged()) {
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

    /**
     * The charset and the BOM choice are both derived from the template's export type.
     */
    public static PrintWriter openReportWriter(File file,
                                               ReportTemplate template)
                                        throws IOException {
        return createWriter(file,
                            getReportCharset(template.getExtension()),
                            hasReportOption(template.getExtension()));
    }

    /**
     * Only export types 2 to 5 (HTML, CSV, TXT, XML) have a BOM preference. Every other type gets
     * no BOM.
     */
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

    /**
     * Inverse of parseIndexes. For example, {3,0,7} gives "3,0,7". Null or empty input gives "".
     */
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

    /**
     * Parses a comma list such as "4,1" into ints. Excluded values are dropped, and every required
     * value that is missing and not excluded is put at the front. A null or empty input returns
     * null, not an empty array. A non-numeric token makes Integer.parseInt throw
     * NumberFormatException. Duplicate tokens are kept.
     */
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

        // Required values are walked backwards and each is inserted at index 0, so they end up in
        // their original order. For example, "4,1" with required {0,2} gives [0,2,4,1].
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

    /**
     * The link text is bold-italic when mapIcon is set and otherwise normal. It is drawn in
     * linkColor, or black when linkColor is null. In right-to-left mode startTxt goes before the
     * link with a trailing space, and the cell is right aligned with RTL run direction. Otherwise
     * startTxt follows the link with a leading space.
     */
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

        // With no URL the text is still shown, just without an anchor.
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

    /**
     * Returns " (count)" only when competition display is on and the count is positive. Any
     * exception, including a null count failing to unbox, yields "".
     */
    public static String getCountSuffix(ReportTemplate cand,
                                        int date,
                                        int query) {
        String searchCount = "";

        if (cand.isShowCompetition()) {
            try {
                Long count = cand.getCompetition(date, query);

                if (count > 0) {
                    searchCount = " (" +
                                  ReportHtmlHelper.formatLong(count, ",") + ")";
                }
            }
            catch (Exception e) {
                searchCount = "";
            }
        }

        return searchCount;
    }

    /**
     * A null filter or filter id 0 accepts everything. Id 6 keeps only change state 2. Id 17 keeps
     * non-black colors and rejects a null color. All other ids defer to the filter itself.
     */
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

    /**
     * Engines implementing ISearchEngine4 are asked through GetQueryURL1, and all others through
     * GetQueryURL. Both are called with the query at queryIndex, start 0, and the region name of
     * seType.
     */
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

    /**
     * Stored under the overview-visibility columns key, so this page size and that setting are the
     * same value.
     */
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

    /**
     * The link type is always URL. The address is set only while the XLS-hyperlink preference is
     * on, otherwise the link carries no address.
     */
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

    /**
     * A block of rank rows plus its position. total stays null when the two-argument constructor
     * is used.
     */
    public static class RankSlice {
        public RankData[] rankData;
        public Integer total;
        public int index;

        public RankSlice(RankData[] data,
                         int index) {
            rankData = data;
            this.index = index;
        }

        public RankSlice(RankData[] data,
                         Integer total,
                         int index) {
            rankData = data;
            this.index = index;
            this.total = total;
        }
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

    // rank data slice that knows its group id
    public static class IndexedRankDataSet extends RankSlice {
        public Integer groupId;

        public IndexedRankDataSet(Integer groupId,
                                  RankData[] data,
                                  int index) {
            super(data, index);
            this.groupId = groupId;
        }

        public IndexedRankDataSet(Integer groupId,
                                  RankData[] data,
                                  Integer total,
                                  int index) {
            super(data, total, index);
            this.groupId = groupId;
        }
    }
}
