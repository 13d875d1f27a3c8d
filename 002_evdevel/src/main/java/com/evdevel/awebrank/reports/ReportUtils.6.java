/*
 * Static helpers that turn project rank data into report output. The helpers pick the DTD or XSD
 * schema for a report type and map report columns to a current rank and a previous rank on a
 * RankEntry. They format those numbers as text with a change in parentheses and compile an XSLT
 * stylesheet to turn the report XML into HTML. They also sort queries, keyword ids and domain
 * pages into overview items and write charts as PNG files. The class keeps one static switch,
 * imagePathMode, which ensureOutputFolder reads, and one sentinel rank, EMPTY_RANK.
 * transformReport needs the XML file to exist beforehand and deletes it once the HTML is written.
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
import com.evdevel.awebrank.prefs.ReportColors;
import com.evdevel.awebrank.project.AWRProjectInformation;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.ISearchEngine2;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.DomainComparator;
import com.evdevel.awebrank.ui.QueryComparator;
import com.evdevel.awebrank.ui.reports.inputpanels.SearchEngineComparator;
import com.evdevel.awebrank.ui.reports.overview.items.OverviewItem;
import com.evdevel.awebrank.ui.reports.overview.items.PageItem;
import com.evdevel.awebrank.ui.reports.overview.items.QueryItem;
import com.evdevel.awebrank.ui.reports.overview.items.SearchEngineItem;
import com.evdevel.project.ProjectStorage2;
import com.evdevel.reports.IReportWriter;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.userlogger.LogReader;
import com.evdevel.util.ColorUtil;
import com.evdevel.util.StreamUtil;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.FileUtil;
import com.evdevel.util.Messages;
import com.evdevel.util.StringUtil;
import com.evdevel.util.UrlUtils;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

/**
 * Helpers such as copyIcons, copyJarResource, formatRankChange, formatPositionChange and
 * loadUrlsSettings, and fields such as resources and displayFormat, are not declared in this
 * class; they resolve through the ColorUtil superclass chain.
 */
public class ReportUtils extends ColorUtil {
    /**
     * ensureOutputFolder reads this value. When it is 0, icons are copied into the output folder
     * even if the context does not ask for them.
     */
    private static int imagePathMode;
    /**
     * Sentinel row. formatOverviewPosition renders any rank whose URL equals this row's URL as
     * empty text rather than as a position.
     */
    public static final RankData EMPTY_RANK = new RankData("", -1, -1, -1, -1);

    /**
     * Reads the DTD or XSD schema of the report type; falls back to the
     * schema's file name when it can't be read.
     */
    public static String loadReportTemplate(ReportContext context) {
        // The base folder already ends with a separator; each case below appends the report's own
        // subfolder.
        String dir = getTransformsFolder();
        String baseFile = null;
        // Each report type code selects a subfolder and a schema base name. For types 0, 3 and 4
        // the in-time flag picks a separate "intime" variant of both.
        switch (context.getReportType()) {
            case 0:
                if (context.isInTime()){
                    baseFile = "currentrankintime";
                    dir += File.separator + "currentrankintime";
                } else {
                    baseFile = "currentrank";
                    dir += File.separator + "currentrank";
                }
                break;
            case 1:
                baseFile = "topsites";
                dir += File.separator + "topsites";
                break;
            case 2:
                baseFile = "overview";
                dir += File.separator + "overview";
                break;
            case 3:
                if (context.isInTime()){
                    baseFile = "serankintime";
                    dir += File.separator + "serankintime";
                } else{
                    baseFile = "serank";
                    dir += File.separator + "serank";
                }
                break;
            case 4:
                if (context.isInTime()){
                    baseFile = "keywordrankintime";
                    dir += File.separator + "keywordrankintime";
                } else {
                    baseFile = "keywordrank";
                    dir += File.separator + "keywordrank";
                }
                break;
            case 5:
                dir += File.separator + "visibility";
                baseFile = "visibility";
                break;
            case 8:
                dir += File.separator + "exportrank";
                baseFile = "exportrankdata";
                break;
        }
        String ext = null;
        // The extension follows the application-wide DTD/XSD switch. For example, type 3, in time,
        // with DTD on resolves to serankintime/serankintime.dtd under the transforms folder.
        if (AbstractApplication.UseDTDInXML())
            ext = ".dtd";
        else
            ext = ".xsd";
        baseFile += ext;
        File fn = new File(dir + File.separator + baseFile);
        // The schema file name is the fallback result. If reading fails, the exception is logged
        // at INFO and callers get the name instead of the schema text.
        String content = baseFile;
        try {
            // Any byte order mark is stripped so the schema text can be embedded directly in
            // generated XML.
            content = UrlUtils.stripBom(FileUtil.readFile(fn).toString());
        } catch (Exception e) {
            AbstractApplication.log(Level.INFO, e.getMessage(), e);
        }
        return content;
    }

    /**
     * Returns the rank and the previous rank for the given entry.
     */
    public static int[] getRankValues(RankEntry entry, int columnID, int[] rankCols) {
        // Both values start at 0. Column codes that match no case, and a missing previous entry,
        // therefore report 0, which the formatters treat as "no value".
        int rank = 0, prevRank = 0;
        int[] result = new int[2];

        // rankCols maps a report column index to a rank source code. For example, rankCols {5, 0}
        // with columnID 1 gives code 0, the Google rank of this entry and of its previous entry.
        int x = rankCols[columnID];

        RankEntry prev = entry.getPrevious();
        switch (x) {
            case 0:
                rank = entry.getGoogleRank();
                if (prev != null) prevRank = prev.getGoogleRank();
                break;
            case 1:
                rank = entry.getBaiduRank();
                if (prev != null) prevRank = prev.getBaiduRank();
                break;
            case 2:
                rank = entry.getSogouRank();
                if (prev != null) prevRank = prev.getSogouRank();
                break;
            case 3:
                rank = entry.getSecondaryRank();
                if (prev != null) prevRank = prev.getSecondaryRank();
                break;
            case 4:
                rank = entry.getBingRank();
                if (prev != null) prevRank = prev.getBingRank();
                break;
            // Codes 5 to 9 are aggregate ranks. The previous rank is set equal to the current one,
            // so formatChange sees a difference of 0, returns "-", and no change suffix is
            // printed.
            case 5:
                rank = entry.getFirstRank();
                prevRank = entry.getFirstRank();
                break;
            case 6:
                rank = entry.getLastRank();
                prevRank = entry.getLastRank();
                break;
            case 7:
                rank = entry.getMinRank();
                prevRank = entry.getMinRank();
                break;
            case 8:
                rank = entry.getMaxRank();
                prevRank = entry.getMaxRank();
                break;
            case 9:
                rank = entry.getAverageRank();
                prevRank = entry.getAverageRank();
                break;
            case 10:
                rank = entry.getYahooRank();
                if (prev != null) prevRank = prev.getYahooRank();
                break;
            case 11:
                rank = entry.getAolRank();
                if (prev != null) prevRank = prev.getAolRank();
                break;
            case 12:
                rank = entry.getAskRank();
                if (prev != null) prevRank = prev.getAskRank();
                break;
            case 13:
                rank = entry.getAlternateRank();
                if (prev != null) prevRank = prev.getAlternateRank();
                break;
            case 14:
                rank = entry.getAdditionalRank();
                if (prev != null) prevRank = prev.getAdditionalRank();
                break;
            case 15:
                rank = entry.getExtraRank();
                if (prev != null) prevRank = prev.getExtraRank();
                break;
            // Codes 16 and 17 fill only the current value; formatRank prints them through
            // formatRankChange without a previous rank.
            case 16:
                rank = entry.getDomainRank();
                break;
            case 17:
                rank = entry.getPageRank();
                break;
            // A page of "" or "/" is the domain root, so the domain-level rank pair is used; any
            // other page uses its own page-level pair.
            case 18: {
                DomainPage info = entry.getDomainPage();
                if (info != null) {
                    if (info.GetPage().equals("") || info.GetPage().equals("/")) {
                        DomainValue domain = info.GetDomain();
                        if (domain != null) {
                            rank = domain.GetGoogleRank();
                            prevRank = domain.GetGooglePrevRank();
                        }
                    }
                    else {
                        rank = info.GetGoogleRank();
                        prevRank = info.GetGooglePrevRank();
                    }
                }
                break;
            }
            // Code 19 always reads the domain-level pair, and stays at 0/0 when the entry has no
            // page or the page has no domain.
            case 19: {
                DomainPage info = entry.getDomainPage();
                DomainValue domain = (info != null) ? info.GetDomain() : null;
                if (domain != null) {
                    rank = domain.GetAlexaRank();
                    prevRank = domain.GetAlexaPrevRank();
                }
                break;
            }
            case 20: {
                rank = entry.getMapsRank();
                if (prev != null) prevRank = prev.getMapsRank();
                break;
            }
        }
        result[0] = rank;
        result[1] = prevRank;
        return result;
    }

    /**
     * Formatting is chosen from the same column code that getRankValues uses. For example, a
     * Google rank of 3 with a previous rank of 5 goes to formatPosition(3, 5) and yields "3 (-2)".
     */
    public static String formatRank(RankEntry entry, int index, int[] reportColumns) {
        int[] ranks = getRankValues(entry, index, reportColumns);
        int id = reportColumns[index];
        if ((id == 16) || (id == 17)) {
            return formatRankChange(ranks[0]);
        }
        else if ((id == 18) || (id == 19)) {
            // Only code 18 passes reverse = true, so its deltas carry the sign of the raw numeric
            // difference. Code 19 uses the inverted sign.
            return formatRankWithDelta(ranks[0], ranks[1], (id == 18));
        }
        else
            return formatPosition(ranks[0], ranks[1]);
    }

    /**
     * mkdir creates only the last folder level, so the parent of the output folder must already
     * exist.
     */
    public static void ensureOutputFolder(ReportContext context) {
        File out = new File(context.getOutputFolder());
        if (!out.exists())
            out.mkdir();

        // With copying requested, the flag passed to copyIcons depends on imagePathMode. Without
        // it, icons are still copied when imagePathMode is 0.
        if (context.isCopyIcons())
            copyIcons(out, ReportUtils.imagePathMode == 0);
        else if (ReportUtils.imagePathMode == 0)
            copyIcons(out, true);
    }

    public static boolean transformReport(ReportContext context) throws IOException,
            TransformerException {
        // The factory class is selected through the JVM-wide system property, so it must be set
        // before newInstance is called. It is switched to the JDK's built-in XSLTC factory again
        // once the stylesheet has been compiled.
        System.setProperty("javax.xml.transform.TransformerFactory",
                AbstractApplication.transformerFactoryClass);
        TransformerFactory factory = TransformerFactory.newInstance();
        File template = new File(context.getTemplateFile());
        FileInputStream templateIn = new FileInputStream(template);
        Transformer transformer;
        try {
            StreamSource source = new StreamSource(StreamUtil.buffered(templateIn));
            // Setting the system id lets relative includes and imports inside the stylesheet
            // resolve against the template file's own location.
            source.setSystemId(template);
            transformer = factory.newTransformer(source);
        } finally {
            templateIn.close();
        }

        System.setProperty("javax.xml.transform.TransformerFactory",
                "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");

        // The shared stylesheet is copied next to the HTML so that the generated page's relative
        // link to styles.css works.
        FileUtil.copyFile(new File(getTransformsFolder() + "styles.css"), new File(
                context.getOutputPath() + File.separator + "styles.css"));

        String outPath = context.getOutputPath();
        if (!outPath.endsWith(File.separator))
            outPath += File.separator;
        File transform = new File(outPath + getHtmlFileName(context));
        // The XML input path is derived from the configured output name by replacing its first
        // ".html" match with ".xml". replaceFirst treats the first argument as a regular
        // expression.
        String inval = context.getXmlOutputFile().replaceFirst(".html", ".xml");
        FileInputStream xmlIn = new FileInputStream(inval);
        try {
            FileOutputStream htmlOut = new FileOutputStream(transform);
            try {
                // Both streams are closed in finally blocks, so a failed transform still releases
                // the files before the exception propagates.
                transformer.transform(
                        new StreamSource(StreamUtil.buffered(xmlIn)),
                        new StreamResult(htmlOut));
            } finally {
                htmlOut.close();
            }
        } finally {
            xmlIn.close();
        }
        (new File(inval)).delete();
        return transform.exists();
    }

    /**
     * Positions are 0-based here and printed 1-based. Null data prints "?", the sentinel prints
     * nothing, and a negative position prints "-". For example, position 2 prints "3", with a
     * change suffix only when the context enables previous positions and a change mode.
     */
    public static String formatOverviewPosition(OverviewRankData rankData, ReportContext context) {
        StringBuffer position = new StringBuffer();
        if (rankData == null) {
            position.append("?");
        } else if (ReportUtils.EMPTY_RANK.GetURL().equals(rankData.GetURL())) {
            position.append("");
        } else {
            if (rankData.GetPosition() < 0) {
                position.append("-");
            } else {
                position.append(Integer.toString(rankData.GetPosition() + 1));
            }
            if (context.isShowPrevPosition() && (context.getPositionChangeMode() != -1)) {
                String change = ReportUtils.formatPositionChange(rankData.GetPrevPosition(), rankData.GetPosition());
                if (!change.equals("-") && !change.equals("?"))
                    position.append(" (" + change + ")");
            }
        }
        return position.toString();
    }

    /**
     * Same layout as formatOverviewPosition but without the context switches. For example,
     * position 4 prints "5", followed by any change other than "-" or "?".
     */
    public static String formatRankWithChange(int position, int prevPosition, ReportContext context) {
        StringBuffer result = new StringBuffer();
        if (position < 0)
            result.append("-");
        else
            result.append(Integer.toString(position + 1));
        String change = ReportUtils.formatPositionChange(prevPosition, position);
        if (!change.equals("-") && !change.equals("?"))
            result.append(" (" + change + ")");
        return result.toString();
    }

    /**
     * Unlike the position formatters, the rank is already 1-based and 0 means unranked. For
     * example, rank 7 with previous rank 4 gives formatChange difference +3 and prints "7 (+3)".
     */
    public static String formatPosition(int rank, int prevRank) {
        StringBuffer result = new StringBuffer();
        if (rank == 0)
            result.append("-");
        else
            result.append(Integer.toString(rank));
        String change = ReportUtils.formatChange(prevRank, rank);
        if (!change.equals("-") && !change.equals("?") && !change.equals(""))
            result.append(" (" + change + ")");
        return result.toString();
    }

    /**
     * A negative position prints "-" with no delta. A negative previous value suppresses the
     * delta. For example, position 5, previous 3, reverse true prints "5 (+2)"; with reverse false
     * it prints "5 (-2)".
     */
    public static String formatRankWithDelta(int position, int prevPosition, boolean reverse) {
        StringBuffer result = new StringBuffer();
        if (position < 0)
            result.append("-");
        else {
            result.append(Integer.toString(position));
            if (prevPosition >= 0) {
                String change = formatDelta(prevPosition, position, reverse);
                if (!change.equals("-") && !change.equals("?") && !change.equals(""))
                    result.append(" (" + change + ")");
            }
        }
        return result.toString();
    }

    /**
     * A previous value of 0 (normal mode) or below 0 (reverse mode) means no baseline, so the
     * result is empty. Equal values also give an empty string because neither branch appends
     * anything.
     */
    public static String formatDelta(int oldPosition, int newPosition, boolean reverse) {
        if (((oldPosition == 0) && !reverse) || ((oldPosition < 0) && reverse))
            return "";
        StringBuffer result = new StringBuffer();
        int change = newPosition - oldPosition;
        // In normal mode a smaller number is shown with "+", treating lower ranks as better. In
        // reverse mode the sign follows the raw difference new minus old.
        if (change < 0) {
            if (reverse) {
                result.append("-");
                result.append(Math.abs(change));
            } else {
                result.append("+");
                result.append(Math.abs(change));
            }
        } else if (change > 0){
            if (reverse) {
                result.append("+");
                result.append(Math.abs(change));
            } else {
                result.append("-");
                result.append(Math.abs(change));
            }
        }

        return result.toString();
    }

    /**
     * A previous rank of 0 means no history, so nothing is returned. Equal ranks return "-", which
     * every caller filters out. Otherwise the sign is that of rank minus previous rank, e.g. (4,
     * 7) gives "+3".
     */
    public static String formatChange(int prevRank, int rank) {
        if (prevRank == 0)
            return "";

        StringBuffer result = new StringBuffer();
        int dif = rank - prevRank;
        if (dif < 0){
            result.append("-");
            result.append(Math.abs(dif));
        } else if (dif > 0){
            result.append("+");
            result.append(Math.abs(dif));
        } else
            result.append("-");

        return result.toString();
    }

    /**
     * Returns the folder containing the XSLT templates.
     */
    public static String getTransformsFolder() {
        // Without a working folder the result is the relative path "transforms/". For example, a
        // working folder "/opt/app" gives "/opt/app/transforms/", with exactly one separator added
        // when it is missing.
        String workfolder = Application.GetWorkingFolder();
        StringBuffer result = null;
        if (workfolder == null){
            result = new StringBuffer();
        } else{
            result = new StringBuffer(workfolder);
            if (!result.toString().endsWith(File.separator))
                result.append(File.separator);
        }
        result.append("transforms");
        result.append(File.separator);
        return result.toString();
    }

    /**
     * Returns the html output file name based on the input file name.
     */
    public static String getHtmlFileName(ReportContext context) {
        StringBuffer sb = null;
        try {
            String xmlFile = context.getXmlOutputFile();
            // Only the file name is kept, so the HTML is placed in the output path rather than
            // wherever the XML path pointed.
            xmlFile = new File(xmlFile).getName();
            // replaceAll uses a regular expression. For example, "report.xml" becomes
            // "report.html".
            xmlFile = xmlFile.replaceAll(".xml", ".html");
            sb = new StringBuffer(xmlFile);

        } catch (Exception e) {
            // Any failure, such as a null XML file name reaching new File, falls back to
            // "data.html".
            sb = new StringBuffer("data.html");
        }

        return sb.toString();
    }

    /**
     * Saves the chart as a PNG image file.
     *
     * @param chart    The chart to save.
     * @param fileName The file name.
     * @return The chart file name relative to the parent of the output folder.
     * @throws java.io.IOException
     */
    public static String saveChartAsPng(JFreeChart chart, String fileName, String suffix,
                                        String outFolderPath) throws IOException {
        // The file is named "<fileName> - <S>.png", where S is the file-safe form of the suffix.
        // Width and height come from the chart preferences.
        String fn = fileName + " - " + StringUtil.toFileSafe(suffix) + ".png";
        String outPath = outFolderPath;
        new File(outPath).mkdirs();
        ChartUtilities.saveChartAsPNG(new File(outPath + File.separator + fn), chart,
                ReportColors.getChartWidth(), ReportColors.getChartHeight());
        return outPath.substring(outPath.lastIndexOf(File.separator) + 1,
                outPath.length()) + "/" + fn;
    }

    public static String getEntryLabel(OverviewItem entry) {
        return ReportUtils.getEntryLabelWithProtocol(entry, false);
    }

    /**
     * The item type selects how the value is read: 0 is an engine id looked up in the registry, 1
     * is a query name, and 2 is a page URL, with the flag choosing the form without the protocol.
     */
    public static String getEntryLabelWithProtocol(OverviewItem entry, boolean withOutProtocol) {
        if (entry == null)
            return null;

        Object value = entry.getValue();
        switch (entry.getType()) {
            case 0: {
                SearchEngineRegistry registry = SearchEngineRegistry.getInstance();
                Integer id = (Integer) value;
                return registry.getEngineName(id);
            }
            // A null query falls through into case 2, where the null cast succeeds, the page is
            // null, and the method ends by returning null. Unknown types also return null.
            case 1: {
                Query query = (Query) value;
                if (query != null)
                    return query.GetName();
            }
            case 2: {
                DomainPage page = (DomainPage) value;
                if (page != null) {
                    return !withOutProtocol ? page.toURL() : page.toURLWithoutProtocol();
                }
            }
        }

        return null;
    }

    public static ArrayList buildOverviewEntries(Project project,
                                                 ReportContext context) {
        ArrayList identifiers = new ArrayList();
        // The overview type decides both which sorted id list is gathered and which item class
        // wraps each element; an unknown type yields an empty list.
        int type = context.getOverviewType();
        switch (type) {
            case 0: {
                identifiers.addAll(getSortedKeywordIds(context));
            }
            break;
            case 1: {
                identifiers.addAll(getSortedQueries(context));
            }
            break;
            case 2: {
                identifiers.addAll(getSortedDomainPages(context));
            }
            break;
        }

        ArrayList entries = new ArrayList();
        Iterator i = identifiers.iterator();
        while (i.hasNext()) {
            Object value = i.next();
            OverviewItem entry = null;
            switch (type) {
                case 0: {
                    entry = new SearchEngineItem(project, ((Integer) value));
                    break;
                }
                case 1: {
                    Query query = (Query) value;
                    // Query and page string ids are converted to integers with IntegerUtils.stoi
                    // before being passed to the item constructors.
                    entry = new QueryItem(project,
                            IntegerUtils.stoi(query.GetID()), query);
                    break;
                }
                case 2: {
                    DomainPage page = (DomainPage) value;
                    entry = new PageItem(project,
                            IntegerUtils.stoi(page.GetId()), page);
                    break;
                }
            }
            if (entry != null)
                entries.add(entry);
        }

        return entries;
    }

    /**
     * Only query items (type 1) and page items (type 2) carry their own color. Engine items,
     * unknown types, null items and null values all get black.
     */
    public static Color getEntryColor(OverviewItem entry) {
        if (entry == null)
            return Color.BLACK;

        Object value = entry.getValue();
        switch (entry.getType()) {
            case 1: {
                Query query = (Query) value;
                if (query == null)
                    return Color.BLACK;
                else
                    return query.GetColor();
            }
            case 2: {
                DomainPage page = (DomainPage) value;
                if (page == null) {
                    return Color.BLACK;
                } else {
                    return page.GetColor();
                }
            }
        }

        return Color.BLACK;
    }

    public static DomainComparator getUrlSortSettings(AWRProjectInformation info) {
        HashtableResultSet set = info.GetPreferences();
        return loadUrlSortSettings(set);
    }

    /**
     * Missing settings default to sort column 0 in ascending order, read from the "urls.crit" and
     * "urls.order" keys.
     */
    public static DomainComparator loadUrlSortSettings(HashtableResultSet preferences) {
        DomainComparator comp = new DomainComparator();

        int criteria = ProjectStorage2.readIntSetting("urls.crit", 0, preferences);
        boolean order = ProjectStorage2.readBooleanSetting("urls.order", true, preferences);
        comp.setSortColumn(criteria);
        comp.setAscending(order);
        return comp;
    }

    public static QueryComparator loadSortSettings(ReportContext context,
                                                   HashtableResultSet settings) {
        // Sort type 2 defers to the stored keyword sort preferences. Type 0 sorts ascending on
        // column 1, and any other type sorts descending on column 1.
        int order = context.getSortType();
        if (order == 2)
            return loadKeywordSortSettings(settings);
        boolean ascending = (order == 0);

        QueryComparator comp = new QueryComparator();
        comp.setSortColumn(1);
        comp.setAscending(ascending);
        return comp;
    }

    /**
     * Missing settings default to column 0 in ascending order, read from the "keywords.crit" and
     * "keywords.order" keys.
     */
    public static QueryComparator loadKeywordSortSettings(HashtableResultSet settings) {
        int criteria = ProjectStorage2.readIntSetting("keywords.crit", 0, settings);
        boolean order = ProjectStorage2.readBooleanSetting("keywords.order", true, settings);
        QueryComparator comp = new QueryComparator();
        comp.setSortColumn(criteria);
        comp.setAscending(order);
        return comp;
    }

    public static SearchEngineComparator createInputPanelSettings(int sortColumn,
                                                                  boolean ascending) {
        SearchEngineComparator st = new SearchEngineComparator();
        st.setSortColumn(sortColumn);
        st.setAscending(ascending);
        return st;
    }

    public static AbstractList getSortedQueries(ReportContext context) {
        // Elements are copied into a new list before sorting, so the context's own query
        // collection keeps its order.
        ArrayList queries = new ArrayList();
        for (Iterator iter = context.getQueries().iterator(); iter.hasNext(); ) {
            queries.add(iter.next());
        }
        // The comparator is built from the context's URL settings table, which loadSortSettings
        // reads keyword sort keys from when the sort type is 2.
        Collections.sort(queries, loadSortSettings(context,
                context.getUrlsSettings()));
        return queries;
    }

    public static AbstractList getSortedKeywordIds(ReportContext context) {
        ArrayList ids = new ArrayList();
        // Copied and then ordered with the comparator held by the context, leaving the context's
        // id collection as it was.
        for (Iterator iter = context.getKeywordIds().iterator(); iter.hasNext(); ) {
            ids.add(iter.next());
        }
        Collections.sort(ids, context.getKeywordComparator());
        return ids;
    }

    public static AbstractList getSortedDomainPages(ReportContext context) {
        com.evdevel.awebrank.ui.DomainComparator c = loadUrlsSettings(context.getUrlsSettings(), context);
        HashMap map = new HashMap();
        ArrayList pages = null;
        // Lists with zero or one page are returned as the context's own list, without copying or
        // sorting.
        if (context.getDomainPages().size() == 0 || context.getDomainPages().size() == 1)
            return context.getDomainPages();

        ArrayList domains = new ArrayList();
        for (Iterator iter = context.getDomainPages().iterator(); iter.hasNext(); ) {
            DomainPage p = (DomainPage) iter.next();

            // A null page aborts grouping and returns the context's list unsorted. Pages whose
            // domain is null are skipped and do not appear in the result.
            if (p == null)
                return context.getDomainPages();

            DomainValue d = p.GetDomain();
            if (d == null)
                continue;

            // Pages are grouped by domain name. The first DomainValue seen for a name represents
            // the whole group when domains are sorted, so values sharing a name merge into one
            // group.
            pages = (ArrayList) map.get(d.GetDomain());
            if (pages == null) {
                pages = new ArrayList();
                pages.add(p);
                map.put(d.GetDomain(), pages);
                domains.add(d);
            } else {
                pages.add(p);
            }
        }

        // Domains are sorted first, then each domain's pages are sorted and appended in that
        // order. For example, pages a.com/x, b.com/ and a.com/ come out as one contiguous run per
        // domain.
        Collections.sort(domains, c);
        ArrayList list = new ArrayList();
        com.evdevel.awebrank.ui.PageComparator compPag = new com.evdevel.awebrank.ui.PageComparator();
        Iterator i = domains.iterator();
        while (i.hasNext()) {
            DomainValue d = (DomainValue) i.next();
            pages = (ArrayList) map.get(d.GetDomain());
            Collections.sort(pages, compPag);
            Iterator j = pages.iterator();
            while (j.hasNext()) {
                DomainPage p = (DomainPage) j.next();
                list.add(p);
            }
        }

        return list;
    }

    public static String getSearchEngineImageName(int engineId) {
        SearchEngineRegistry registry = SearchEngineRegistry.getInstance();
        // The registry entry must implement ISearchEngine2. The engine's variant is passed so each
        // variant can name its own image.
        ISearchEngine2 se = (ISearchEngine2) registry.getEngine(engineId);
        return se.GetImageName(registry.getEngineVariant(engineId));
    }

    public static String copyFileToDir(String src, String outdir) {
        String outDir = outdir;
        // The name is taken after the last "/", the separator used by resource paths. For example,
        // "icons/up.png" is copied as "up.png" into outdir and "up.png" is returned.
        String fileName = src.substring(src.lastIndexOf("/") + 1);
        ReportUtils.copyJarResource(src, outDir + File.separator + fileName,
                true);
        return fileName;
    }

    /**
     * Returns one of six fixed codes. 3 means both ranks are negative, 6 only the first, and 7
     * only the second. Otherwise the result is 4, 5 or 8 as rank2 is below, above or equal to
     * rank1; for example, compareRanks(2, 5) returns 5.
     */
    public static int compareRanks(int rank1, int rank2) {
        if (rank1 < 0) {
            if (rank2 < 0)
                return 3;
            else
                return 6;
        }

        if (rank2 < 0)
            return 7;

        int delta = rank2 - rank1;
        if (delta < 0)
            return 4;
        else if (delta > 0)
            return 5;
        else
            return 8;
    }

    /**
     * Returns Color.BLACK if the query is null or if showing query colors
     * is disabled.
     */
    public static Color getQueryColor(ReportContext context, Query query) {
        if (context.isShowQueryColor() && query != null)
            return query.GetColor();
        else
            return Color.BLACK;
    }

    public static Color getPageColor(ReportContext context, DomainPage page) {
        // Page color mode 0 switches page colors off, so every page is drawn in black in that
        // mode.
        if (context.getDomainPageColorMode() == 0
                || page == null)
            return Color.BLACK;
        else
            return page.GetColor();
    }

    public static String formatRankMovement(int newRank, int oldRank) {
        return formatMovement(newRank, oldRank, true);
    }

    /**
     * With useHigherValue, a value that is now positive after a negative old value is shown as its
     * 1-based position; for example, (4, -1) gives "5". Otherwise a negative value on either side
     * gives "".
     */
    public static String formatMovement(int newValue, int oldValue, boolean useHigherValue) {
        if (useHigherValue){
            if (newValue > 0 && oldValue < 0){
                return Integer.toString(newValue + 1);
            }
        }

        if (newValue < 0 || oldValue < 0)
            return "";

        // Only the size of the movement is returned, with no sign. For example, (3, 7) and (7, 3)
        // both give "4", and equal values give "".
        int delta = oldValue - newValue;
        if (delta < 0)
            return Integer.toString(Math.abs(delta));
        else if (delta > 0)
            return Integer.toString(Math.abs(delta));
        else
            return "";
    }

    public static void logNoDataWarning(Project project, ReportContext context) {
        // The message text comes from the "report.nodata" resource, filled with the project and
        // report names, the report date and the range in display format.
        String message = Messages.getMessage(resources,
                "report.nodata", // -NLS-1$
                context.getProjectName(),
                context.getReportName(),
                context.getReportDate(),
                context.getRangeStart(ColorUtil.displayFormat),
                context.getRangeEnd(ColorUtil.displayFormat),
                context.getRangeDays(ColorUtil.displayFormat));
        // The warning is written only when a log can be opened for the project's data folder;
        // otherwise nothing is recorded.
        LogReader log = LogReader.forFolder(project.getDataFolder());
        if (log != null)
            log.log(1, 5, Messages.getMessage(
                    resources, "event.report.warn", // -NLS-1$
                    context.getReportTitle(), message));
    }

    public static void addNoDataMessage(IReportWriter writer) {
        writer.AddNoDataMessage();
    }

    /**
     * Pairs a rank data array with an index. The limit stays null unless the three-argument
     * constructor is used.
     */
    public static class RankBundle {
        public RankData[] rankData;
        public int index;
        public Integer limit;

        public RankBundle(RankData[] rankData, int index) {
            this.rankData = rankData;
            this.index = index;
        }

        public RankBundle(RankData[] rankData, Integer limit, int index) {
            this.rankData = rankData;
            this.index = index;
            this.limit = limit;
        }
    }
    /**
     * Adds the query that the rank data array belongs to.
     */
    public static class QueryRankBatch extends RankBundle {
        public Query query;

        public QueryRankBatch(Query query, RankData[] rankData, int index) {
            super(rankData, index);
            this.query = query;
        }

        public QueryRankBatch(Query query, RankData[] rankData, Integer limit,
                              int index) {
            super(rankData, limit, index);
            this.query = query;
        }
    }
    /**
     * Adds an integer group key, stored from the constructor's identifier argument.
     */
    public static class IndexedRankSlice extends RankBundle {
        public Integer groupKey;

        public IndexedRankSlice(Integer identifier, RankData[] rankData,
                                int index) {
            super(rankData, index);
            this.groupKey = identifier;
        }

        public IndexedRankSlice(Integer identifier, RankData[] rankData,
                                Integer limit, int index) {
            super(rankData, limit, index);
            this.groupKey = identifier;
        }
    }
}
