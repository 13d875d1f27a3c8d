package com.evdevel.awebrank.reports;

import com.evdevel.awebrank.db.AlexaRank;
import com.evdevel.awebrank.db.GoogleRank;
import com.evdevel.awebrank.db.MozRank;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.db.PageRank;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.filters.SimpleFilter;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.reports.DrawableLayout;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Image;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.net.URL;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import org.jfree.chart.JFreeChart;

/**
 * Utility class used when generating reports.
 */

public class ReportUtils extends ReportHtmlHelper {
    private static String imagePathPrefix;
    private static int exportMode;
    private static final URL notChangedUrl = ClassLoader.getSystemResource("com/evdevel/ui/images/notchanged.png");

    public static void drawChart(Document dest, PdfWriter writer, JFreeChart chart, ReportTemplate template) throws Exception {
        float leftMargin = dest.leftMargin();
        float rightMargin = dest.rightMargin();
        float topMargin = dest.topMargin();
        float bottomMargin = dest.bottomMargin();
        Rectangle rect = dest.getPageSize();

        float destHeight = rect.getHeight(); // height of the destination rectangle
        float destWidth = rect.getWidth(); // width of the destination rectangle

        float chartWidth = destWidth - leftMargin - rightMargin;
        // Forty points below the margins are kept free of the chart. For example, an 842-point
        // page with 36-point margins leaves 842 - 72 - 40 = 730 points of chart height.
        float chartHeight = destHeight - topMargin - bottomMargin - 40;

        boolean hideData = template.isHideDataEnabled();
        if (hideData) {
            // When data is hidden, the chart loses another 20 points of height, matching the extra
            // 20 points added to y below.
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
        // The graphics area is the chart width plus the left margin, and the page height minus y,
        // because drawing starts y points below the top edge. For example, on an 842-point page
        // with a 36-point top margin, y is 36 + 20 = 56, so the area height is 786.
        Graphics2D g2 = cb.createGraphics((float) rectDest.getWidth() + x, dest.getPageSize().getHeight() - y);
        // This shifts drawing right by the left margin, which the wider graphics area above leaves
        // room for. Drawing therefore starts at the margin and still spans the full chart width.
        g2.translate(x, 0);

        Dimension2D graphSize = layout.getDrawableSize();
        Rectangle2D.Float r = new Rectangle2D.Float(0, 0, (float) graphSize.getWidth(), (float) graphSize.getHeight());
        layout.getDrawable().draw(g2, r);
        g2.dispose();
    }

    public static void addLegend(PdfPTable legendTable, boolean includeNotUpdated) {
        try {
            // Each entry adds two cells, an image and a label. The first row carries the top
            // border and the second row the bottom border. The first entry of a row supplies the
            // left border and the last supplies the right, so the cells form one framed box.
            addImageAndLabelCells(legendTable, "com/evdevel/ui/images/notfound.png", LocalizedStrings.getString(resourceBundle, "data.not.found"), Rectangle.TOP, Rectangle.LEFT, false);
            addImageAndLabelCells(legendTable, "com/evdevel/ui/images/added.png", LocalizedStrings.getString(resourceBundle, "kw.analysis.added"), Rectangle.TOP, Rectangle.NO_BORDER, false);

            // With includeNotUpdated each row holds four entries, otherwise three. The table's
            // column count must match.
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
                // This empty pair pads the second row to four entries so that it closes with the
                // right border, like the first row.
                addImageAndLabelCells(legendTable, null, "", Rectangle.BOTTOM, Rectangle.RIGHT, false);
            } else {
                addImageAndLabelCells(legendTable, "com/evdevel/ui/images/notchanged.png", LocalizedStrings.getString(resourceBundle, "not.changed"), Rectangle.BOTTOM, Rectangle.RIGHT, false);
            }
            // Any exception ends the legend early. The cells already added stay in the table, and
            // no alignment is set.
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
            // Images are loaded through the system class loader, so the path must be a classpath
            // resource with no leading slash.
            img = Image.getInstance(ClassLoader.getSystemResource(imagePath));
        }
        PdfPCell cell = null;

        // A null path gives an empty image cell, so every entry still takes exactly two columns.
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
            // Leading entries use a 20-point phrase leading together with a 12-point cell leading.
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

            // Period type 6 uses a notavailable tag in place of notranked and leaves out the
            // dropped entry.
            if (template.getPeriodType() == 6) {
                imageLinksBuffer.append("\t\t\t<notavailable>images/notfound.png</notavailable>\n");
            } else {
                imageLinksBuffer.append("\t\t\t<notranked>images/notfound.png</notranked>\n");
            }

            if (template.getPeriodType() != 6) {
                imageLinksBuffer.append("\t\t\t<dropped>images/dropped.png</dropped>\n");
            }

            imageLinksBuffer.append("\t\t\t<movedup>images/moved-up.png</movedup>\n");
            imageLinksBuffer.append("\t\t\t<moveddown>images/moved-down.png</moveddown>\n");
            imageLinksBuffer.append("\t\t\t<notchanged>images/not-ranked.png</notchanged>\n");

            // The not-updated link is emitted only for period types 2 and 6.
            if (template.getPeriodType() == 2 || template.getPeriodType() == 6) {
                imageLinksBuffer.append("\t\t\t<notupdated>images/notupdated.png</notupdated>\n");
            }
        } else {
            imageLinksBuffer.append("\t\t\t<added>" + imagePathPrefix + "added.png</added>\n");
            if (template.getPeriodType() == 6) {
                imageLinksBuffer.append("\t\t\t<notavailable>images/notfound.png</notavailable>\n");
            } else {
                imageLinksBuffer.append("\t\t\t<notranked>images/notfound.png</notranked>\n");
            }

            if (template.getPeriodType() != 6) {
                imageLinksBuffer.append("\t\t\t<dropped>" + imagePathPrefix + "dropped.png</dropped>\n");
            }

            imageLinksBuffer.append("\t\t\t<movedup>" + imagePathPrefix + "moved-up.png</movedup>\n");
            imageLinksBuffer.append("\t\t\t<moveddown>" + imagePathPrefix + "moved-down.png</moveddown>\n");
            imageLinksBuffer.append("\t\t\t<notchanged>" + imagePathPrefix + "not-ranked.png</notchanged>\n");

            if (template.getPeriodType() == 2 || template.getPeriodType() == 6) {
                imageLinksBuffer.append("\t\t\t<notupdated>images/notupdated.png</notupdated>\n");
            }
        }

        // The output directory is ensured after the XML is built. This does not change the
        // returned text.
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
        // Each resource is registered only on its first call. Later calls with another inPath keep
        // the first file. The file name is the part after the last slash, so this entry becomes
        // inPath + separator + "added.png".
        if (embeddedImages.get("com/evdevel/ui/images/added.png") == null) {
            String fileName = "com/evdevel/ui/images/added.png"
                    .substring("com/evdevel/ui/images/added.png".lastIndexOf("/") + 1);
            embeddedImages.put("com/evdevel/ui/images/added.png", inPath + File.separator + fileName);
        }

        // not ranked / not available images
        imageLinksBuffer.append("\t\t\t<notranked>cid:com/evdevel/ui/images/notfound.png</notranked>\n");
        if (embeddedImages.get("com/evdevel/ui/images/notfound.png") == null) {
            String fileName = "com/evdevel/ui/images/notfound.png"
                    .substring("com/evdevel/ui/images/notfound.png".lastIndexOf("/") + 1);
            embeddedImages.put("com/evdevel/ui/images/notfound.png", inPath + File.separator + fileName);
        }

        imageLinksBuffer.append("\t\t\t<dropped>cid:com/evdevel/ui/images/dropped.png</dropped>\n");
        if (embeddedImages.get("com/evdevel/ui/images/dropped.png") == null) {
            String fileName = "com/evdevel/ui/images/dropped.png"
                    .substring("com/evdevel/ui/images/dropped.png".lastIndexOf("/") + 1);
            embeddedImages.put("com/evdevel/ui/images/dropped.png", inPath + File.separator + fileName);
        }

        // all movement images
        imageLinksBuffer.append("\t\t\t<movedup>cid:com/evdevel/ui/images/moved-up.png</movedup>\n");
        if (embeddedImages.get("com/evdevel/ui/images/moved-up.png") == null) {
            String fileName = "com/evdevel/ui/images/moved-up.png"
                    .substring("com/evdevel/ui/images/moved-up.png".lastIndexOf("/") + 1);
            embeddedImages.put("com/evdevel/ui/images/moved-up.png", inPath + File.separator + fileName);
        }

        imageLinksBuffer.append("\t\t\t<moveddown>cid:com/evdevel/ui/images/moved-down.png</moveddown>\n");
        if (embeddedImages.get("com/evdevel/ui/images/moved-down.png") == null) {
            String fileName = "com/evdevel/ui/images/moved-down.png"
                    .substring("com/evdevel/ui/images/moved-down.png".lastIndexOf("/") + 1);
            embeddedImages.put("com/evdevel/ui/images/moved-down.png", inPath + File.separator + fileName);
        }

        imageLinksBuffer.append("\t\t\t<notchanged>cid:com/evdevel/ui/images/notchanged.png</notchanged>\n");
        if (embeddedImages.get("com/evdevel/ui/images/notchanged.png") == null) {
            String fileName = "com/evdevel/ui/images/notchanged.png"
                    .substring("com/evdevel/ui/images/notchanged.png".lastIndexOf("/") + 1);
            embeddedImages.put("com/evdevel/ui/images/notchanged.png", inPath + File.separator + fileName);
        }

        // This image is registered for embedding only for period type 2, while its link below is
        // always emitted.
        if (template.getPeriodType() == 2 && embeddedImages.get("com/evdevel/ui/images/notupdated.png") == null) {
            String fileName = "com/evdevel/ui/images/notupdated.png"
                    .substring("com/evdevel/ui/images/notupdated.png".lastIndexOf("/") + 1);
            embeddedImages.put("com/evdevel/ui/images/notupdated.png", inPath + File.separator + fileName);
        }
        imageLinksBuffer.append("\t\t\t<notupdated>cid:com/evdevel/ui/images/notupdated.png</notupdated>\n");
        return imageLinksBuffer.toString();
    }

    public static class RankSlice {
        public int index;
        public RankData[] rankData;
        public Integer total;

        /**
         * total stays null with this constructor.
         */
        public RankSlice(RankData[] data, int index) {
            rankData = data;
            this.index = index;
        }

        public RankSlice(RankData[] data, Integer total, int index) {
            rankData = data;
            this.index = index;
            this.total = total;
        }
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
                // This case is true only for a ranked previous position among the first value
                // places. For example, value 10 accepts prevPosition 0 to 9.
                return (prevPosition >= 0 && prevPosition < value);
            case 7:
                return prevPosition >= 0;
            case 8:
                // Previous position -2 counts as not ranked only when the new-as-not-changed
                // preference is off. Otherwise such rows are excluded.
                boolean pos_exists = prevPosition != -2;
                if (!pos_exists && ReportPreferencesPanel.isShowNewAsNotChanged()) {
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
                // Unlike the other cases, this one is also true when either position is unranked,
                // so every row outside the equal-change case matches.
                return (position >= 0 && prevPosition >= 0 && Math.abs(position - prevPosition) != value) || position < 0 || prevPosition < 0;
            case 4:
                // Change is measured as an absolute distance, so moving from 3 to 7 and from 7 to
                // 3 both count as 4.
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
                // Pages are zero-based like positions, so page 0 matches a value of 1.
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

        // rankData must carry an attached query, because it is dereferenced without a check.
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
                // A priority of 0 is treated as having no priority, so case 7 is its exact
                // complement of case 8.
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
        // Only a null pageRank is guarded here. f must be non-null, and rank kinds other than the
        // three below never match.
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
                    // Both values must be valid (0 or more). This case is true when the rank value
                    // fell, and case 1 is true when it rose.
                    return (value >= 0 && prevValue >= 0 && value < prevValue);
                case 1:
                    return value >= 0 && prevValue >= 0 && value > prevValue;
                case 2:
                    // Unlike cases 0 and 1, this compares raw values, so a change to or from a
                    // negative value also counts.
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
            // The float value is compared against an int filter value, so only exact float
            // equality satisfies case 4.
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
                // Both positions must be ranked. A smaller index means a better place, so this
                // case picks rows that moved up.
                return position >= 0 && prevPosition >= 0 && position < prevPosition;
            case 1:
                return position >= 0 && prevPosition >= 0 && position > prevPosition;
            case 2: 
                // Two unranked positions never count as a change, whatever the preference.
                if (prevPosition < 0 && position < 0) {
                    return false;
                }
                // Previous position -2 means there is no earlier entry. With the preference set,
                // such rows are not reported as changed.
                boolean pos_exists = prevPosition != -2;
                if (!pos_exists && ReportPreferencesPanel.isShowNewAsNotChanged()) {
                    return false;
                }
                // A row that is unranked now (-1) and has no earlier entry (-2) is not a change,
                // even though -1 differs from -2.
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
                boolean stop_pc = ReportPreferencesPanel.isShowNewAsNotChanged();
                // A previous value counts only if it is present and not negative. Null, and
                // anything at or below -1, mean it is absent.
                boolean pos_exists = prevLongValue != null && prevLongValue > -1L;
                // A missing current value counts as changed only when a previous value existed and
                // the new-as-not-changed preference is off.
                if (longValue == null || longValue <= -1L) {
                    if (!pos_exists || stop_pc) {
                        return false;
                    }
                    return true;
                }
                if (pos_exists) {
                    return longValue.longValue() != prevLongValue.longValue();
                }
                // A present value with no previous one counts as changed, even when the preference
                // is set.
                return true;
            case 7:
                return longValue != null && longValue >= 0L;
            case 0:
                // This case requires a valid previous value, and case 1 requires a valid current
                // value. Null on either side never matches.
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
     * Returns a list of the same kind holding only the ranks accepted by hasCustomColor
     */
    private static AbstractList filterRankList(AbstractList rankDataList, Project project, boolean containsTameRank, boolean containsMajesticRank) {
        AbstractList filteredList = null;
        // The result keeps the list kind: a Vector gives a Vector, and anything else, including
        // null, gives an ArrayList.
        if (rankDataList instanceof Vector) {
            filteredList = new Vector();
        } else {
            filteredList = new ArrayList();
        }

        // A null input yields an empty ArrayList rather than null.
        if (rankDataList == null) {
            // no list given: return an empty one
            return filteredList;
        }

        Iterator iter = rankDataList.iterator();
        while (iter.hasNext()) {
            RankData rankData = (RankData) iter.next();
            // Input order is kept, and rejected entries are simply skipped.
            if (hasCustomColor(rankData, project, containsTameRank, containsMajesticRank)) {
                filteredList.add(rankData);
            }
        }
        return filteredList;
    }
}
