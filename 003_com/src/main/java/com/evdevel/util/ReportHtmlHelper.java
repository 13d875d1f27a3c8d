/*
 * Static helpers that turn report templates, company header and footer data, schedules and keyword
 * analysis results into HTML fragments, iText PDF header elements and plain-text lines. The
 * summary builders each append localized labels from the application resource bundle plus yes/no
 * values read from an AbstractReportTemplate, and buildDestinationSummaryHtml joins several of
 * them in a fixed order. Header HTML copies logo files into the report's image folder. When images
 * are embedded, each copied path is appended to a shared static list, and its position in that
 * list becomes its cid number; callers read the list and id maps through copying getters and reset
 * them with clearCaches between reports. PDF text uses fonts from per-style static caches that
 * createFont fills from stored preferences or the default locale. Smaller helpers cover filters,
 * CSV quoting, hex colors, rank change markers and preference access.
 */
package com.evdevel.util;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase2;
import com.evdevel.data.ProjectList;
import com.evdevel.keywordanalyzer.AnalysisSettings;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ClientEmail;
import com.evdevel.project.ProjectInformation;
import com.evdevel.reports.AbstractReportGenerator;
import com.evdevel.reports.DrawableLayout;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.resultset.ReportTemplatesResultSet;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.settings2.CompanyInfo;
import com.evdevel.settings2.ScheduleTemplate;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.util.mail.Recipient;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

import org.jfree.chart.JFreeChart;

/**
 * Every member is static, and the protected constructor only allows subclasses. All caches and the
 * embedded image list below are class fields, so every report built in the same JVM reads and
 * changes the same state.
 */
public class ReportHtmlHelper
{

    /**
     * Placeholder that replaceReportVariables replaces with the report URL.
     * getReportVariablePattern and replaceReportVariables spell the same literal themselves
     * instead of reading this constant, so a change here must be made in both places too.
     */
    public static final String REPORT_URL_LINK_VARIABLE = "$reportURLLink";
    /**
     * Placeholder replaced by the report name. replaceReportVariables gives this value to any
     * pattern match that is not exactly the URL placeholder.
     */
    public static final String REPORT_NAME_VARIABLE = "$reportName";
    /**
     * Compiled lazily by getReportVariablePattern on its first call and reused after that; it
     * stays null until then.
     */
    private static Pattern REPORT_VARIABLE_PATTERN;
    private static final String TWO_DECIMAL_PATTERN = "0.00";
    /**
     * Shared formatter used by floatOrDash. The pattern always prints two decimals with the
     * default locale's separator, so 3.456 prints as 3.46 and 2 prints as 2.00.
     */
    public static NumberFormat twoDecimalFormat = new DecimalFormat(TWO_DECIMAL_PATTERN);

    /**
     * Markers returned by rankChangeSymbol. INCREASE_SYMBOL and INCREASE_SYMBOL_ALT hold the same
     * text, as do the two NO_CHANGE constants, but each is returned on a different branch, so
     * changing one pair member changes only that case.
     */
    protected static final String INCREASE_SYMBOL = "+";
    protected static final String NOT_COMPARABLE_SYMBOL = "x";
    protected static final String INCREASE_SYMBOL_ALT = "+";
    protected static final String NO_CHANGE_SYMBOL = "-";
    protected static final String UNKNOWN_SYMBOL = "?";
    protected static final String NO_CHANGE_SYMBOL_ALT = "-";

    public static final String ENCODING_UTF8 = "utf-8";
    /**
     * Full meta element that declares the utf-8 charset, built from ENCODING_UTF8 so the two stay
     * consistent.
     */
    public static final String META_CHARSET_TAG = "<meta http-equiv=\"Content-Type\" content=\"text/html;charset=" + ENCODING_UTF8 + "\">";

    /**
     * Platform line separator, or a newline when the property is not set. The header builders put
     * it between table rows so the generated HTML source is easier to read.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");
    /**
     * Number of characters per piece in wrapLongText. A longer string is cut at exactly this many
     * characters, whatever the word boundaries.
     */
    public static final int MAX_LINE_LENGTH=80;

    //CSS Styles
    public static final String HEADER_STYLE = ".style-header { font-family:'Arial'; font-size:10pt; color:black; vertical-align:bottom; border-bottom: 1px solid #666666;} ";
    /**
     * These rule strings define the classes that other methods use by name: style-footer in
     * buildFooterHtml, style-header in the header tables, style-bottomborder in
     * buildEmptyCellHtml, and style-headerfooterlink on header and footer links. Renaming a class
     * here means changing those literals as well.
     */
    public static final String FOOTER_STYLE = ".style-footer { font-family:'Arial'; font-size:10pt; color:black; vertical-align:bottom;} ";
    public static final String BOTTOM_BORDER_STYLE = ".style-bottomborder {border-bottom: 1px solid #666666;} ";
    public static final String TOP_BORDER_STYLE = ".style-topborder {border-top: 1px solid #666666;} ";
    public static final String HEADER_FOOTER_LINK_STYLE = ".style-headerfooterlink {text-decoration:none;}";
    public static final String LEGEND_STYLE = ".style-legend {border-top: 1px solid #666666;; border-bottom: 1px solid #666666; border-left: 1px solid #666666; border-right: 1px solid #666666} ";
    //End of CSS styles

    public static final String IMAGE_NOT_FOUND_PATH = "com/evdevel/ui/images/notfound.png";
    /**
     * Class-path locations of change indicator images. getImagePath reduces any such path to
     * images plus its last segment. For example, IMAGE_ADDED_PATH becomes images, the file
     * separator and added.png.
     */
    public static final String IMAGE_ADDED_PATH = "com/evdevel/ui/images/added.png";
    public static final String IMAGE_DROPPED_PATH = "com/evdevel/ui/images/dropped.png";
    public static final String IMAGE_MOVED_UP_PATH = "com/evdevel/ui/images/moved-up.png";
    public static final String IMAGE_MOVED_DOWN_PATH = "com/evdevel/ui/images/moved-down.png";
    public static final String IMAGE_NOT_CHANGED_PATH = "com/evdevel/ui/images/notchanged.png";
    public static final String IMAGE_TO_TOP_PATH = "com/evdevel/ui/images/to-top.png";

    /**
     * Bundle fetched once when the class loads. Some methods read this field and others call
     * AbstractApplication.getResourceBundle() each time, so the two can differ if the application
     * bundle is replaced later.
     */
    protected static final ResourceBundle resourceBundle = AbstractApplication.getResourceBundle();

    /**
     * Ready-made style attributes that can be passed as the styleAttr argument of wrapInDiv or
     * wrapInH2. They are inserted into the opening tag as they are.
     */
    public static final String BLUE_STYLE_ATTR = "style=\"color: #254EA0\"";
    public static final String RED_STYLE_ATTR = "style=\"color: #FD4A03\"";

    /**
     * Image paths to embed, in the order their cid references were written. The header builders
     * use the current size as the number of the next id and append only after writing it, so
     * entries must only be appended and never removed or reordered until clearCaches empties the
     * list.
     */
    protected static final Vector embeddedImagePaths = new Vector();
    /**
     * Maps a file name to an image id. It is filled through putImageId and read through the copy
     * that getImageIdMap returns.
     */
    protected static final HashMap imageIdMap = new HashMap<>();
    /**
     * Maps an image URL to an id. Its keys decide which url(...) references replaceUrlsWithCid
     * rewrites.
     */
    protected static final HashMap urlToImageIdMap = new HashMap<>();

    /**
     * Memo for getImagePath, keyed by the input path and created on first use. clearCaches does
     * not touch it, so entries last for the life of the class.
     */
    private static HashMap imagePathCache;

    /**
     * Light gray (240, 240, 240) that rowBackgroundColor gives to odd rows. buildEmptyCellHtml
     * writes the same value as hex f0f0f0.
     */
    private static Color alternateRowColor = new Color(240, 240, 240);

    /**
     * Three font caches, one per style group, each keyed by Color. getCachedFont creates each
     * cache on first use and clearFontCaches empties them.
     */
    private static HashMap plainFontCache;
    private static HashMap boldItalicFontCache;
    private static HashMap boldFontCache;


    /**
     * Localized title resolved once when the class loads. Later changes to the bundle do not
     * change this value.
     */
    public final static String reportTitle = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "report.title");

    /**
     * Preference keys read by createFont. The default-font flag selects locale-based fonts. The
     * other three keys name a font, its encoding and whether it is treated as an Asian font.
     */
    public static final String PDF_DEFAULT_FONT_KEY = "pdfdefaultfont";
    public static final String PDF_ASIAN_FONT_KEY = "pdfasianfont";
    public static final String PDF_FONT_KEY = "pdffont";
    public static final String PDF_FONT_ENCODING_KEY = "pdffontencoding";

    /**
     * A white space character that does not break between words of text.
     * Use to insert white spaces that cannot break when you resize a column.
     */
    public static final String NBSP = "&nbsp;";


    public static final String COLOR_SQUARE_ID = "ColorSquare";
    public static final String COLOR_SQUARE_PRINTABLE_ID = "ColorSquarePrintable";
    public static final String CHANGE_MULTI_DATE_VIEW_ID = "ChangeInMultipleDateView";
    public static final String CHANGE_MULTI_DATE_PRINTABLE_ID = "ChangeInMultipleDatePrintable";

    /**
     * Created on the first call to formatSizeMb with pattern 0.0, then reused.
     */
    private static NumberFormat oneDecimalFormat;

    /**
     * Thresholds used in buildAnalysisHtml: a page size over 200 KB, a title longer than 80
     * characters and a keyword text longer than 500 characters each add a red warning.
     */
    private static final int MAX_PAGE_SIZE_KB = 200;
    private static final int MAX_TITLE_LENGTH = 80;
    private static final int MAX_KEYWORDS_LENGTH = 500;

    //GENERAL PREFERENCES
    /**
     * Config key for the general preference <i>Trim spaces from report name</i>. Default is <i>false</i>.
     */
    public static final String TRIM_SPACES_SETTING_KEY = "TrimSpacesFromReportName";
    /**
     * Default used when the trim-spaces preference has never been stored, so report names keep
     * their spaces unless the user changes the setting.
     */
    public static final boolean DEFAULT_FALSE_FLAG = false;

    /**
     * Config key for preference name <i>SMTP Server</i>
     */
    public static final String SMTP_SERVER_KEY = "SMTPServer";

    /**
     * Config key for preference name <i>SMTP Sender</i>
     */
    public static final String SMTP_SENDER_KEY = "SMTPSender";
    
    /**
     * Config key for preference name <i>SMTP Port</i>
     */
    public static final String SMTP_PORT_KEY = "SMTPPort";

    /**
     * The standard SMTP port, kept next to SMTP_PORT_KEY.
     */
    public static final int DEFAULT_SMTP_PORT = 25;

    /**
     * Preference key that isInsertCsvQuotes reads and setInsertCsvQuotes writes. It controls
     * whether csvEscape wraps values in quotes.
     */
    public static final String CSV_QUOTE_VALUES_KEY = "Insert.CSV.Values.Into.Quotes";

    /**
     * Default for the CSV quote preference, so csvEscape returns values unquoted until the setting
     * is stored as true.
     */
    private static final boolean DEFAULT_FALSE_FLAG_ALT = false;
    //END GENERAL PREFERENCES

    protected ReportHtmlHelper()
    {
    }

    /**
     * Opens the generated report only when all four conditions hold: the generator has a template,
     * the application shows a UI, the template is marked to open, and generation left no error
     * message. A null generator is ignored so callers need no check of their own.
     */
    public static void openReportWindow(AbstractReportGenerator reportGenerator) {
        if (reportGenerator == null) {
            return;
        }
        AbstractReportTemplate reportTemplate = reportGenerator.getReportSettings();
        if (reportTemplate != null && AbstractApplication.ShowUI() && reportTemplate.isOpen()
                && reportGenerator.getErrorMessage() == null) {
            AbstractReportGenerator.openGeneratedReport(reportTemplate);
        }
    }

    /**
     * Empties the embedded image list and both id maps, so the next report starts its cid
     * numbering at AWRGENID0 again. It must run between reports, or ids and paths from the
     * previous report stay in the list. Font caches and imagePathCache are not cleared here.
     */
    public static void clearCaches()
    {
        embeddedImagePaths.removeAllElements();
        imageIdMap.clear();
        urlToImageIdMap.clear();
    }

    /**
     * Only <, >, double quotes and spaces are replaced. Spaces become &nbsp;, so escaped text
     * never wraps at spaces.
     */
    public static String escapeHtml(String str) {
        // A null argument throws NullPointerException from the first replaceAll, so callers must
        // pass a non-null string. For example, a "b" becomes a&nbsp;&quot;b&quot;.
        return str.replaceAll("<", "&lt;").replaceAll(">", "&gt;").
                replaceAll("\"", "&quot;").replaceAll(" ", "&nbsp;");
    }

    /**
     * Escapes the text, so the input cannot open tags of its own, while styleAttr is written raw
     * inside the opening tag. For example, ("a b", BLUE_STYLE_ATTR) gives <div style="color:
     * #254EA0">a&nbsp;b</div>. A StringBuffer is returned so callers can append it directly.
     */
    protected static StringBuffer wrapInDiv(String input,String styleAttr)
    {
        StringBuffer res = new StringBuffer();
        res.append("<div");
        if (styleAttr != null)
        {
            res.append(" ");
            res.append(styleAttr);
        }
        res.append(">");
        input = escapeHtml(input);
        res.append(input);
        res.append("</div>");
        return res;
    }

    protected static StringBuffer wrapInDivPlain(String input)
    {
        return wrapInDiv(input, null);
    }

    protected static StringBuffer wrapInH2Plain(String input)
    {
        return wrapInH2(input, null);
    }

    /**
     * Unlike wrapInDiv, the input is appended without escaping, so callers may pass markup, such
     * as localized headings. The size attribute is written on every h2 this method builds.
     */
    protected static StringBuffer wrapInH2(String input,String styleAttr)
    {
        StringBuffer res = new StringBuffer();
        res.append("<h2 size=\"+1\"");
        if (styleAttr != null)
        {
            res.append(" " + styleAttr);
        }
        res.append(">");
        res.append(input);
        res.append("</h2>");
        return res;
    }

    /**
     * Builds the FTP part of the destination summary. It writes a yes/no line and, when either FTP
     * option is on, one block for each profile that resolves from the template's own ids and from
     * the current project's client ids, then the zip flag. Ids that no longer resolve to a profile
     * are skipped. The indent argument is repeated one to three times to show nesting depth.
     */
    protected static String buildFtpSummaryHtml(AbstractReportTemplate reportTemplate,String indent)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<div>");
        buffer.append(indent);

        buffer.append("<b>");
        buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "ftp.send") +": ");
        buffer.append("</b>");

        // The answer is yes when either template FTP or project client FTP is enabled. This is the
        // same condition as the block below, so the headline and the details always agree.
        buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), (reportTemplate.isUseFtp() || reportTemplate.isUseProjectClientFtps()) ? "yes" : "no"));
        if (reportTemplate.isUseFtp() || reportTemplate.isUseProjectClientFtps())
        {
            if (reportTemplate.isUseFtp())
            {
                buffer.append("<br>");
                buffer.append(indent);
                buffer.append(indent);
                buffer.append("<b>");
                buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "ftpbook.dialog.title"));
                buffer.append("</b>");
                // The template keeps its FTP profile ids as an int array. A null array lists no
                // profiles, but the heading above is still written.
                int ftpTemplates[] = reportTemplate.getFtpIds();
                if (ftpTemplates != null)
                {
                    for (int i = 0;i < ftpTemplates.length;i++)
                    {
                        // Each id is resolved through application storage at summary time, so a
                        // profile that was renamed or edited shows its current values.
                        FtpSettings ftpSettings = AbstractApplication.GetApplicationStorage().getFtpProfileById(ftpTemplates[i]);
                        if (ftpSettings != null)
                        {                           
                            // Each profile block shows name, host with port, user and remote
                            // folder at triple indent. Text fields go through escapeHtml, so a
                            // null value from the profile would throw there, while the port is
                            // appended as a number.
                            buffer.append("<br>");
                            buffer.append(indent);
                            buffer.append(indent);
                            buffer.append(indent);
                            buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"ftp.p") + " ");
                            buffer.append(escapeHtml(ftpSettings.getName()));
                                
                            buffer.append("<br>");
                            buffer.append(indent);
                            buffer.append(indent);
                            buffer.append(indent);
                            buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"ftpbook.server")+ ": ");
                            buffer.append(escapeHtml(ftpSettings.getHost()));
                            buffer.append(" " + LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"ftpbook.port") +": ");
                            buffer.append(ftpSettings.getLocalPort());
                            
                            buffer.append("<br>");
                            buffer.append(indent);
                            buffer.append(indent);
                            buffer.append(indent);
                            buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"ftpbook.user")+": ");
                            buffer.append(escapeHtml(ftpSettings.getUser()));
                            
                            buffer.append("<br>");
                            buffer.append(indent);
                            buffer.append(indent);
                            buffer.append(indent);
                            buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"ftpbook.folder")+": ");
                            buffer.append(escapeHtml(ftpSettings.getRemoteDir()));
                            
                            buffer.append("<br>");
                        }
                    } 
                } 
 
            }                          
            
            if (reportTemplate.isUseProjectClientFtps())
            {
                buffer.append("<br>");
                buffer.append(indent);
                buffer.append(indent);
                buffer.append("<b>");

                buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"client.ftp.tab"));
                buffer.append("</b>");
                
                // Client FTP ids come from the currently open project, not from the template, so
                // the listing depends on which project is active when the summary is built. Each
                // element is cast to Integer before the lookup.
                ArrayList clientFtpIds = 
                        AbstractApplication.GetApplicationStorage().getClientFtpIds(AbstractApplication.GetCurrentProject().GetID());
                if (clientFtpIds != null && clientFtpIds.size()>0) {                    
                    for (int i =0;i <clientFtpIds.size(); i++)
                    {
                        FtpSettings ftpSettings = 
                                AbstractApplication.GetApplicationStorage().getFtpProfileById((Integer)clientFtpIds.get(i));
                        if (ftpSettings != null)
                        {                           
                            buffer.append("<br>");
                            buffer.append(indent);
                            buffer.append(indent);
                            buffer.append(indent);
                            buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"ftp.p") + " ");
                            buffer.append(escapeHtml(ftpSettings.getName()));
                                
                            buffer.append("<br>");
                            buffer.append(indent);
                            buffer.append(indent);
                            buffer.append(indent);
                            buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"ftpbook.server")+ ": ");
                            buffer.append(escapeHtml(ftpSettings.getHost()));
                            buffer.append(" " + LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"ftpbook.port") +": ");
                            buffer.append(ftpSettings.getLocalPort());
                            
                            buffer.append("<br>");
                            buffer.append(indent);
                            buffer.append(indent);
                            buffer.append(indent);
                            buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"ftpbook.user")+": ");
                            buffer.append(escapeHtml(ftpSettings.getUser()));
                            
                            buffer.append("<br>");
                            buffer.append(indent);
                            buffer.append(indent);
                            buffer.append(indent);
                            buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"ftpbook.folder")+": ");
                            buffer.append(escapeHtml(ftpSettings.getRemoteDir()));
                                  
                            buffer.append("<br>");
                        }
                    }
                }
            }
            // The zip setting is written once, after both profile sources, because it applies to
            // every FTP upload of the report.
            buffer.append(indent);
            buffer.append(indent);
            buffer.append("<b>");
            buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "ftp.zip") + ": ");
            buffer.append("</b>");
            buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), (reportTemplate.isUploadAsZip() ? "yes" : "no")));
        }                
        buffer.append("</div>");
        return buffer.toString();
    }

    /**
     * Shows whether the report is saved to disk and, when it is, the destination label and the
     * escaped full path that the template resolves for the given project info.
     */
    protected static String buildSaveToSummaryHtml(ProjectInformation info, AbstractReportTemplate reportTemplate,
            String indent)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<div>");
        buffer.append(indent);

        buffer.append("<b>");
        buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "pref.tab.saveto"));
        buffer.append("</b>");
        buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), (reportTemplate.isSave() ? "yes" : "no")));
        if (reportTemplate.isSave())
        {
            buffer.append("<br>");
            buffer.append(indent);
            buffer.append(indent);
            buffer.append(escapeHtml(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                    "dest.folder")+ " "));
            // The full path is escaped like other text, so spaces in folder names become &nbsp;
            // and the path does not wrap.
            buffer.append(escapeHtml(reportTemplate.getFullPath(info)));
        }
        buffer.append("</div>");
        return buffer.toString();
    }

    /**
     * Builds the destination summary in a fixed order under one heading: templatized save,
     * save-to, email, then FTP. All sections start from the same four-space non-breaking indent,
     * and each sub-builder repeats it for deeper levels.
     */
    protected static String buildDestinationSummaryHtml(ProjectInformation info,
            AbstractReportTemplate reportTemplate)
    {
        StringBuffer buffer = new StringBuffer();
        String indent = NBSP + NBSP + NBSP + NBSP;
        buffer.append(wrapInH2Plain(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "sumarry.dest")));
        buffer.append(buildTemplatizedSaveHtml(reportTemplate,indent));
        buffer.append(buildSaveToSummaryHtml(info, reportTemplate,indent));
        buffer.append(buildEmailSummaryHtml(reportTemplate,indent));
        buffer.append(buildFtpSummaryHtml(reportTemplate,indent));
        return buffer.toString();
    }

    /**
     * Shows the display name that the template gives for its own file extension, next to the bold
     * format label.
     */
    protected static String buildReportFormatHtml(AbstractReportTemplate reportTemplate,String indent)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<div>");
        buffer.append(indent);

        buffer.append("<b>");
        buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                "report.format"));
        buffer.append("</b>");
        buffer.append(" ");
        buffer.append(reportTemplate.getNameOf(reportTemplate.getExtension()));
        buffer.append("</div>");
        return buffer.toString();
    }


    /**
     * Maps range codes 0 to 5, from all time up to one year, to localized labels. For example, 3
     * gives the timerange.3month text. Any other code returns null, so callers must handle a
     * missing label.
     */
    protected static String timeRangeLabel (int rangeType)
    {
        switch (rangeType) {
            case 0:
                return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "timerange.all");
            case 1:
                return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "timerange.week");
            case 2:
                return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "timerange.month");
            case 3:
                return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "timerange.3month");
            case 4:
                return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "timerange.6month");
            case 5:
                return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "timerange.year");
        }
        return null;
    }

    /**
     * Single-line yes/no summary of the template's templatized-save option.
     */
    protected static String buildTemplatizedSaveHtml(AbstractReportTemplate reportTemplate,
            String indent)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<div>");
        buffer.append(indent);

        buffer.append("<b>");
        buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                "customreport.savetempletized"));
        buffer.append(": </b>");
        buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                (reportTemplate.isSaveTempletized() ? "yes" : "no")));
        buffer.append("</div>");
        return buffer.toString();
    }

    /**
     * Writes no when header/footer output is off or when no set is chosen (id -1). Otherwise it
     * writes yes plus the set name.
     */
    protected static String buildHeaderFooterHtml(AbstractReportTemplate reportTemplate,String indent)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<div>");
        buffer.append(indent);

        buffer.append("<b>");
        buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                "headfoot.title") + ": ");
        buffer.append("</b>");
        if (!reportTemplate.isUseHeaderFooter() || reportTemplate.getHfSetId() == -1) {
            buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "no"));
            buffer.append("</div>");
            return buffer.toString();
        }

        buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "yes"));
        buffer.append("<br>");
        buffer.append(indent);
        buffer.append(indent);
        buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "manager.templates") + ": ");
        // The header/footer list is keyed by the id as a string, so id 7 is looked up as "7".
        String templateName = (String)AbstractApplication.GetApplicationStorage().
                        getHeaderFooterList().GetValue(Integer.toString(reportTemplate.getHfSetId()));
        templateName = templateName == null ? "<none>" : templateName;
        buffer.append(escapeHtml(templateName));
        buffer.append("</div>");
        return buffer.toString();
    }

    /**
     * Builds the email section. It writes a yes/no line and, when either email source is on, the
     * template's recipients and/or the current project's client emails, followed by the zip,
     * send-once and notify flags.
     */
    protected static String buildEmailSummaryHtml(AbstractReportTemplate reportTemplate,String indent)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<div>");
        buffer.append("<b>");
        buffer.append(indent);
        buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                "send.by.email") + ": ");
        buffer.append("</b>");
        // Uses the same either-source condition as the block below, so yes is written exactly when
        // details follow.
        buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), (reportTemplate.isEmail() || reportTemplate.isUseProjectClientEmails()) ? "yes" : "no"));
        if (reportTemplate.isEmail() || reportTemplate.isUseProjectClientEmails()) {
            if (reportTemplate.isEmail()) {
                buffer.append("<br>");
                buffer.append(indent);
                buffer.append(indent);

                buffer.append("<b>");
                buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "email.list") + ": ");
                buffer.append("</b>");
        
                // The template's recipient list comes from getClientFiles and holds Recipient
                // objects.
                ArrayList recipients = reportTemplate.getClientFiles();
                if (recipients != null)
                {
                    Iterator it = recipients.iterator();
                    while (it.hasNext())
                    {
                        Recipient recipient = (Recipient)it.next();
                        // The shared DEFAULT recipient is skipped by reference comparison, so only
                        // that exact instance is left out and not an equal copy.
                        if (recipient == Recipient.DEFAULT)
                        {
                            continue;
                        }
                        buffer.append("<br>");
                        buffer.append(indent);
                        buffer.append(indent);
                        buffer.append(indent);
                        // Each recipient line is first name, last name and address, with the
                        // address between angle brackets written as entities, so the brackets show
                        // as text.
                        buffer.append(escapeHtml(recipient.getAddress().getFirstName()));
                        buffer.append(NBSP);
                        buffer.append(escapeHtml(recipient.getAddress().getLastName()));
                        buffer.append(NBSP);
                        buffer.append("&lt;");
                        buffer.append(escapeHtml(recipient.getAddress().getEmail()));
                        buffer.append("&gt;");
                    }
                } 
            }
 
            if (reportTemplate.isUseProjectClientEmails()) {
                buffer.append("<br>");
                buffer.append(indent);
                buffer.append(indent);
                buffer.append("<b>");
                buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "client.email.tab") + ": ");
                buffer.append("</b>");

                // Client emails are read from the current project's storage with a null argument.
                // A null or empty list leaves only the bold heading.
                ArrayList projectEmails = AbstractApplication.GetCurrentProject().GetProjectStorage().getClientEmails(null);
                if (projectEmails == null || projectEmails.size() == 0)
                {
                    //none
                }
                else
                {
                    for (int i=0;i < projectEmails.size();i++) {
                        buffer.append("<br>");
                        buffer.append(indent);
                        buffer.append(indent);                    
                        buffer.append(indent);  
                        buffer.append(escapeHtml(((ClientEmail)projectEmails.get(i)).getName()));
                        buffer.append(NBSP);
                        buffer.append("&lt;");
                        buffer.append(escapeHtml(((ClientEmail)projectEmails.get(i)).getAddress()));
                        buffer.append("&gt;");
                    }
                }                                
            }
            // These three flags are written once for both email sources. The send-once line reads
            // isSendEmailConfirmation, the same flag that confirmSendEmail checks before asking
            // the user.
            buffer.append("<br><b>");
            buffer.append(indent);
            buffer.append(indent);
            buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "emails.zip") + ": ");
            buffer.append("</b>");
            buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                    (reportTemplate.isZip() ? "yes" : "no")));
            buffer.append("<br><b>");
            buffer.append(indent);
            buffer.append(indent);
            buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "emails.sendonce") + ": ");
            buffer.append("</b>");
            buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                    (reportTemplate.isSendEmailConfirmation() ? "yes" : "no")));
            buffer.append("<br><b>");
            buffer.append(indent);
            buffer.append(indent);
            buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "emails.notifyemail") + ": ");
            buffer.append("</b>");
            buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                    (reportTemplate.isNotifyEmail() ? "yes" : "no")));
        }
        buffer.append("</div>");
        return buffer.toString();
    }

    /**
     * Appends to the shared embedded list. The new path's index is the cid number of a reference
     * written for it, and every id handed out later by the header builders is shifted by one.
     */
    public static void addEmbeddedImage(String path)
    {    	 
    	embeddedImagePaths.add(path);
    }

    public static void putImageId(String fileName, String id)
    {
    	imageIdMap.put(fileName,id);
    }

    /**
     * Registers a URL for replaceUrlsWithCid. A later call with the same URL replaces its id.
     */
    public static void addUrlMapping(String url, String imageId)
    {
    	urlToImageIdMap.put(url,imageId); 
    }

    /**
     * For each registered URL, rewrites every CSS url(...) reference to it, with optional quotes
     * and spaces, into url(cid:URL). For example, with a.png registered, background: url( "a.png"
     * ) becomes background: url(cid:a.png). The text after cid: is the URL itself; the map's id
     * values are not read here. Each URL's pass works on the result of the previous pass.
     */
    public static String replaceUrlsWithCid(String input)
    {
    	String res = input;
    	// The key set comes from a copy of the map, so registrations made while this method runs
    	// are not seen. A null input skips the loop and is returned as it is.
    	Set urls = getUrlToImageIdMap().keySet();
    	if (urls == null)
        {
            return input;
        }
    	if (res != null)
        { 
    		Iterator it = urls.iterator();
    		while (it.hasNext())
            {
    			StringBuffer sb = new StringBuffer();
    			String url = (String)it.next();
    			// Matching ignores case and the DOTALL flag is set. The URL is placed into the
    			// pattern text as it is, between non-capturing groups for the url( wrapper and any
    			// quotes.
    			Pattern pattern = Pattern.compile("(?:url\\s*\\(\\s*)(?:\"|')*("+url+")(?:\"|')*(?:\\s*\\))", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    			Matcher matcher = pattern.matcher(res);
    			int lastIndex = 0;
    			while (matcher.find())
                {
    				// Copies the text between matches and substitutes each match. lastIndex marks
    				// the end of the previous match, so the remainder after the last match is
    				// added once the loop ends.
    				sb.append(res.substring(lastIndex, matcher.start()));
    				sb.append("url(cid:"+url+")");
                    lastIndex = matcher.end();
    			}
    			sb.append(res.substring(lastIndex));
                res = sb.toString();
    		}
    	}
    	return res;
    }

    /**
     * Returns a copy, so callers can iterate it while header builders keep appending new paths to
     * the shared list.
     */
    public static List getEmbeddedImages()
    {    	
    	return new Vector(embeddedImagePaths);
    }

    /**
     * Copy of the id map; changes made to the returned map do not reach the shared one.
     */
    public static Map getImageIdMap()
    {
    	return new HashMap(imageIdMap);
    }

    public static Map getUrlToImageIdMap()
    {
    	return new HashMap(urlToImageIdMap);
    }

    /**
     * Compares sizes, then elements in order with equals. Null lists throw. A null element in l1
     * throws, while a null only in l2 gives false.
     */
    public static boolean listsEqual(ArrayList l1,ArrayList l2)
    {
        if (l1.size() != l2.size())
        {
            return false;
        }
        for (int i = 0;i < l1.size();i++)
        {
            if (!l1.get(i).equals(l2.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a change marker from two ranks, where a negative value means no rank. A missing old
     * rank gives ? if the new one is also missing, + if the old value is exactly -1, and - for
     * other negative old values. An old rank with no new one gives x. Otherwise a lower number
     * counts as a gain: old 5 and new 2 give +3, old 2 and new 5 give -3, and equal ranks give -.
     */
    public static String rankChangeSymbol(int oldRank, int rank)
    {
        if (oldRank < 0)
        {
            if (rank < 0)
            {
                return UNKNOWN_SYMBOL;
            }
            // Only -1 counts as a newly ranked entry here. Other negative codes, such as -2, are
            // shown as no change.
            if (oldRank == -1)
            {
                return INCREASE_SYMBOL;
            } else {
                return NO_CHANGE_SYMBOL;
            }
        }
        else
        {
            if (rank < 0)
            {
                return NOT_COMPARABLE_SYMBOL;
            }
        }
        StringBuffer buffer = new StringBuffer();
        // A negative diff means the new rank number is lower, which is why it gets the increase
        // marker followed by the absolute value.
        int diff = rank - oldRank;
        if (diff < 0)
        {
            buffer.append(INCREASE_SYMBOL_ALT);
            buffer.append(Math.abs(diff));
        }
        else
            if (diff > 0)
        {
            buffer.append(NO_CHANGE_SYMBOL_ALT);
            buffer.append(Math.abs(diff));
        }
        else
        {
            buffer.append(NO_CHANGE_SYMBOL_ALT);
        }
        return buffer.toString();
    }

    /**
     * Builds a file name pattern from localized placeholders joined by underscores: the base name,
     * then optionally the project, then the date. The time follows in brackets, and only when the
     * date is included. For example, project and date without time give the localized texts of
     * t.n, p.n and d.n joined by underscores.
     */
    public static String buildReportFileName(AbstractReportTemplate reportTemplate)
    {
        StringBuffer filename = new StringBuffer();
        filename.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "t.n"));
        if (reportTemplate.isCustomHasProjectInName())
        {
            filename.append("_");
            filename.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "p.n"));
        }
        if (reportTemplate.isCustomHasDateInName())
        {
            filename.append("_");
            filename.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "d.n"));
            // The time flag is checked only inside the date branch, so a template with time but no
            // date gets neither.
            if (reportTemplate.isCustomHasTimeInName())
            {
                filename.append("_");
                filename.append("[").append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "time")).append("]");
            }
        }
        return filename.toString();
    }

    /**
     * Returns the reports subfolder of the application folder, creating it together with any
     * missing parents.
     */
    public static String getReportsFolder()
    {
        String reportsFoler = AbstractApplication.GetApplicationFolder()
                + File.separatorChar + "reports";
        File reportsFile = new File(reportsFoler);
        if (reportsFile.exists() && reportsFile.isDirectory())
        {
            return reportsFile.getPath();
        }
        // If the folder cannot be created, for example because a file with that name already
        // exists, the method falls back to the application folder itself, so callers always get a
        // usable path string.
        if (reportsFile.mkdirs())
        {
            return reportsFile.getPath();
        }
        return AbstractApplication.GetApplicationFolder();
    }

    /**
     * Builds the alternation pattern once and then reuses it. It matches the literal
     * $reportURLLink or $reportName.
     */
    public static Pattern getReportVariablePattern()
    {
        if (REPORT_VARIABLE_PATTERN == null)
        {
            // The leading $ is stripped from each name and added back as the character class [$],
            // because a bare $ in a regex anchors the end of input instead of matching the
            // character.
            String urlLinkVariable = "$reportURLLink".substring(1, "$reportURLLink".length());
            String reportNameVariable = "$reportName".substring(1, "$reportName".length());
            REPORT_VARIABLE_PATTERN = Pattern.compile("([$]" + urlLinkVariable + "|[$]" + reportNameVariable + ")");
        }
        return REPORT_VARIABLE_PATTERN;
    }

    /**
     * Trims the input and replaces each placeholder with the URL or the name. A null input is
     * returned as null, and blank input comes back as the empty string after trimming. For
     * example, "  See $reportName  " with the name Q1 gives "See Q1".
     */
    public static String replaceReportVariables(String input, String reportName, String reportUrl)
    {
        if (input == null)
        {
            return input;
        }
        // The assignment inside the condition keeps the trimmed text, so both later branches
        // return trimmed content.
        if ((input = input.trim()).length() != 0)
        {
            Matcher matcher = getReportVariablePattern().matcher(input);
            StringBuffer stringbuffer = new StringBuffer();
            while (matcher.find())
            {
                String replacement;
                if (matcher.group().equals("$reportURLLink"))
                {
                    replacement = reportUrl;
                }
                else
                {
                    replacement = reportName;
                }
                // When the value for a placeholder is null, appendReplacement is skipped. The
                // matcher's append position then stays put, so appendTail or the next replacement
                // copies the placeholder text unchanged into the output.
                if (replacement != null)
                {
                    // appendReplacement parses its replacement, so the report name or URL is
                    // quoted first and any '$' or '\' inside it is kept as literal text.
                    matcher.appendReplacement(stringbuffer, Matcher.quoteReplacement(replacement));
                }
            }
            // Copies everything after the last replaced match, including any skipped placeholders.
            matcher.appendTail(stringbuffer);
            return stringbuffer.toString();
        } else
        {
            return input;
        }
    }

    /**
     * Formats the template's report date. When comparison is on and a previous day is set, it
     * appends the localized comparison phrase for that day.
     */
    public static String buildDateComparisonHtml(AbstractReportTemplate reportTemplate)
    {
        JulianDay date = new JulianDay(reportTemplate.getDateId());
        if (!reportTemplate.isComparisonEnabled())
        {
            return AbstractApplication.GetDateFormatter().formatDate(date.GetGregorianDate());
        } else {
            int compJd = reportTemplate.getPrevDay();
            // -1 means no previous day was chosen, so only the report date is shown even though
            // comparison is enabled.
            if (compJd == -1)
            {
                return AbstractApplication.GetDateFormatter().formatDate(date.GetGregorianDate());
            }
            JulianDay compDate = new JulianDay(compJd);
            // When the application prefers year-month output and the two dates fall in different
            // Julian months, both dates are shown as year and month only. In every other case full
            // dates are used.
            if (AbstractApplication.ShowOnlyYearMonthPrintable() && date.GetJulianMonth() != compDate.GetJulianMonth()) {
                return AbstractApplication.GetDateFormatter().formatYearMonth(date.GetGregorianDate()) + " " +
                    LocalizedStrings.format(resourceBundle, "overview.comparison.with", AbstractApplication.GetDateFormatter().formatYearMonth(compDate.GetGregorianDate()));
            } else {
            return AbstractApplication.GetDateFormatter().formatDate(date.GetGregorianDate()) + " " +
                    LocalizedStrings.format(resourceBundle, "overview.comparison.with", AbstractApplication.GetDateFormatter().formatDate(compDate.GetGregorianDate()));
            }
        }
    }

    /**
     * Returns the comparison phrase with a leading space, or an empty string when comparison is
     * off or no previous day is set. Unlike buildDateComparisonHtml, it always uses full dates.
     */
    public static String comparisonDateSuffix(AbstractReportTemplate reportTemplate)
    {
        if (!reportTemplate.isComparisonEnabled())
        {
            return "";
        } else {
            int compJd = reportTemplate.getPrevDay();
            if (compJd == -1)
            {
                return "";
            }
            JulianDay compDate = new JulianDay(compJd);
        return " " + LocalizedStrings.format(resourceBundle, "overview.comparison.with", 
                AbstractApplication.GetDateFormatter().formatDate(compDate.GetGregorianDate()));
        }
    }

    /**
     * Returns the title followed by the header table. The title is included only when embedImages
     * is true, and the table only when the template has company info.
     */
    public static String buildHeaderContentHtml(AbstractReportTemplate reportTemplate,boolean embedImages) 
    {
        String html = null;
        String headerTitle = null;
        
        StringBuffer res = new StringBuffer();
        if (embedImages)
        {
            headerTitle = reportTemplate.getTitleText();
            // Line breaks in a multi-line title become <br>. The separator string is used as a
            // regex, which matches itself for \n and \r\n.
            if (headerTitle != null && headerTitle.indexOf(AbstractApplication.LINE_SEPARATOR) != -1)
            {
                headerTitle = headerTitle.replaceAll(AbstractApplication.LINE_SEPARATOR, "<br>");
            }
            headerTitle = headerTitle + "<br>";
        }
        // Logo files are copied into this images path by buildHeaderTableHtml.
        String path = reportTemplate.getImagesPath();
        CompanyInfo companyInfo = reportTemplate.getHeaderFooter();
        if (companyInfo != null)
        {
            html = buildHeaderTableHtml(companyInfo,path,embedImages);
        }
        if (headerTitle != null)
        {
            res.append(headerTitle);
        }
        if (html != null)
        {
            res.append(html);
        }
        return res.toString();

    }

    /**
     * Returns the custom HTML header as it is when the company chose one. Otherwise it builds a
     * logo row and a text row. The left logo is a local file copied into path, or a URL used
     * directly when no such file exists. appendRightLogoHtml adds the right logo and uses
     * logoAdded to decide whether it must open the table itself.
     */
    public static String buildHeaderTableHtml(CompanyInfo companyInfo, 
            String path, boolean embedImages) 
    {
        String copyImagePath = null;
        StringBuffer buffer = new StringBuffer();

        
        // The custom header bypasses logos, copying and embedding, so no paths are added to the
        // embedded list on this route.
        if (companyInfo.getUseHTMLHeader())
        {
            return companyInfo.getHTMLHeader();
        }
        String filePath = null;

        boolean logoAdded = false;
        // When the web logo option is also selected, its value takes the place of the local logo
        // path.
        if (companyInfo.getSelectCompanyLogo())
        {
            if (companyInfo.getSelectCompanyWebLogo())
            {
                filePath = companyInfo.getCompanyWebLogo();
            }
            else
                if (companyInfo.getSelectCompanyLogo())
            {
                filePath = companyInfo.getCompanyLogo();
            }
        }
        // A path that names an existing file is copied. Otherwise, a string that parses as a URL
        // is linked as it is.
        if (isNotEmpty(filePath))
        {
            String sourcePath = filePath;
            File imageFile = new File(filePath);
            if (imageFile.exists())
            {
                    String destinationDir = path;
                File dir = new File(destinationDir);
                // Only the last directory level is created. If its parents are missing, mkdir
                // fails, copyFile then returns false, and no logo cell is written.
                if (!dir.exists())
                {
                    dir.mkdir();
                }
                // The copy goes to destinationDir + separator + the file name. For example,
                // "/logos/a.png" copied into "/out/images" becomes "/out/images/a.png".
                boolean imageCopyed = copyFile(sourcePath, destinationDir + File.separator + imageFile.getName());
                if (imageCopyed)
                {
                    // The src written into the HTML is the last folder name of destinationDir plus
                    // the file name, which is relative to the report's own folder. For example,
                    // /out/images with a.png gives images/a.png.
                    copyImagePath =
                            destinationDir.substring(destinationDir.lastIndexOf(File.separator) + 1,
                            destinationDir.length()) + "/" +
                            imageFile.getName();
                }
                if (isNotEmpty(copyImagePath))
                {
                    //add logo in the header of the document 
                    buffer.append("<table width=\"100%\"><tr>");
                    logoAdded = true;
                    buffer.append("<a name=\"top\"></a><td colspan=2 width=\"100%\" " +
                            "align=\"left\"><img src=\"");
                    // With embedding on, the src becomes cid:AWRGENID followed by the list size
                    // before the append. The first embedded image is therefore AWRGENID0 with its
                    // path at index 0, so the append must stay after the id is written.
                    if (embedImages)
                    {
                        buffer.append("cid:" + "AWRGENID" +
                            embeddedImagePaths.size());
                            embeddedImagePaths.addElement(copyImagePath);
                    }
                    else
                    {
                            buffer.append(copyImagePath);
                    }

                    buffer.append("\"></td >");
                }
                
            }
            else
                if (isValidUrl(filePath))
            {
                    String importedImageUrl = sourcePath;
                    if (isNotEmpty(importedImageUrl))
                    {
                        //add logo in the header of the document 
                        buffer.append("<table width=\"100%\"><tr>");
                        logoAdded = true;
                        buffer.append
                               ("<a name=\"top\"></a><td colspan=2 width=\"100%\" " +
                               "align=\"left\"><img src=\"");
                        buffer.append(importedImageUrl);
                        buffer.append("\"></td >");
                }
            }
        }
        // The client logo is added to the same row. logoAdded tells it whether this method already
        // opened the table and the left cell.
        appendRightLogoHtml(buffer, companyInfo, path, embedImages, logoAdded);
        buffer.append("</tr></table>");

        // The text row uses the same field layout as buildHeaderInfoHtml: company details on the
        // left, client details on the right.
        String address = companyInfo.getCompanyAddress();
        String company = companyInfo.getCompanyName();
        String llink = companyInfo.getCompanyWebAddress();
        String leftText = company;
        String client = companyInfo.getClientName();
        String rlink = companyInfo.getClientWebAddress();
        String rightText = client;

        if (isNotEmpty(llink) && !llink.toLowerCase().matches("\\w+://.*"))
        {
            llink = "http://" + llink;
        }

        if (isNotEmpty(rlink) && !rlink.toLowerCase().matches("\\w+://.*"))
        {
            rlink = "http://" + rlink;
        }
        buffer.append("<table class=\"style-header\" width=\"100%\">");

        StringBuffer lsb = null;
        StringBuffer rsb = null;

        // Each side is created only from non-empty parts. Names, the address and links are
        // inserted without escaping, so they may carry markup.
        if (isNotEmpty(leftText))
        {
            lsb = new StringBuffer();
            lsb.append(leftText + "<br>");
        }

        if (isNotEmpty(address))
        {
            if (lsb == null)
            {
                lsb = new StringBuffer();
            }
            lsb.append(address + "<br>");
        }
        if (isNotEmpty(llink))
        {
            if (lsb == null)
            {
                lsb = new StringBuffer();
            }
            lsb.append("<a class =\"style-headerfooterlink\"" +
                    " href=\"" + llink + "\" target=\"_blank\">" +
                llink + "</a>");
        }

        if (isNotEmpty(rightText))
        {
            rsb = new StringBuffer();
            rsb.append(rightText + "<br>");
        }

        if (isNotEmpty(rlink))
        {
            if (rsb == null)
            {
                rsb = new StringBuffer();
            }
            rsb.append("<a class =\"style-headerfooterlink\" " +
                    "href=\"" + rlink + "\" target=\"_blank\">" + rlink +
                    "</a>");
        }

        // With nothing to show, the text table is closed with no rows.
        if ((lsb == null) && (rsb == null))
        {
            buffer.append("</table>");
            return buffer.toString();
        }

        if (lsb == null)
        {
            lsb = new StringBuffer();
        }

        if (rsb == null)
        {
            rsb = new StringBuffer();
        }

        // A missing side becomes an empty cell, so both 50 percent columns remain and the existing
        // side keeps its alignment.
        buffer.append(LINE_SEPARATOR + "<tr>");
        buffer.append(LINE_SEPARATOR + "<td width=\"50%\" valign =\"bottom\"" +
                " align=\"left\" nowrap>" + lsb + "</td>");
        buffer.append(LINE_SEPARATOR + "<td width=\"50%\" valign =\"bottom\" " +
                "align=\"right\" nowrap>" + rsb + "</td>");
        buffer.append(LINE_SEPARATOR + "</tr></table>");
        return buffer.toString();
    }

    /**
     * Adds the client logo cell, following the same rules as the left logo: the web logo is
     * preferred, a local file is copied into path, and otherwise a valid URL is used directly. If
     * no left logo opened the table, it opens one and adds an empty left cell first, so the logo
     * still lands on the right.
     */
    private static void appendRightLogoHtml(StringBuffer buffer, CompanyInfo companyInfo,
            String path, boolean embedImages, boolean logoAdded)
    {
        String filePathRight = null;
        // When the web logo option is also selected, its value takes the place of the local client
        // logo path.
        if (companyInfo.getSelectClientLogo())
        {
            if (companyInfo.getSelectClientWebLogo())
            {
                filePathRight = companyInfo.getClientWebLogo();
            }
            else
                if (companyInfo.getSelectClientLogo())
            {
                filePathRight = companyInfo.getClientLogo();
            }
        }
        String copyImagePath = null;
        if (isNotEmpty(filePathRight))
        {
            String sourcePath = filePathRight;
            if (new File(filePathRight).exists())
            {
                    String destinationDir = path;
                File dir = new File(destinationDir);
                if (!dir.exists())
                {
                    dir.mkdir();
                }
                // The destination is destinationDir plus the source's last separator and name, so
                // /logos/b.png copied into /out/images gives /out/images/b.png.
                boolean imageCopyed = copyFile(sourcePath, destinationDir + filePathRight.substring(filePathRight.lastIndexOf(File.separator)));
                if (imageCopyed)
                {
                    copyImagePath =
                            destinationDir.substring(destinationDir.lastIndexOf(File.separator) + 1,
                            destinationDir.length()) + "/" +
                            filePathRight.substring(filePathRight.lastIndexOf(File.separator) + 1);
                }

                if (isNotEmpty(copyImagePath))
                {
                    //add logo in the header of the document 
                    if (!logoAdded)
                    {
                        // Opens the row and fills the left side with an empty cell, since no
                        // company logo was written.
                        buffer.append("<table width=\"100%\"><tr>");
                        buffer.append("<td colspan=2 width=\"100%\" " +
                                "align=\"left\"></td>");
                    }
                    buffer.append("<a name=\"top\"></a><td colspan=2 width=\"100%\" " +
                            "align=\"right\"><img src=\"");
                    if (embedImages)
                    {
                        // Uses the same shared counter as the left logo. When both logos are
                        // embedded, the client logo gets the next id, for example AWRGENID1.
                        buffer.append("cid:" + "AWRGENID" +
                            embeddedImagePaths.size());
                            embeddedImagePaths.addElement(copyImagePath);
                    }
                    else
                    {
                            buffer.append(copyImagePath);
                    }

                    buffer.append("\"></td >");
                }

            }
            else
                if (isValidUrl(filePathRight))
            {
                    // The URL branch writes the original string as src, without copying or
                    // embedding.
                    String importedImageUrl = sourcePath;
                    if (isNotEmpty(importedImageUrl))
                    {
                        //add logo in the header of the document 
                        if (!logoAdded)
                        {
                            buffer.append("<table width=\"100%\"><tr>");
                            buffer.append
                                   ("<td colspan=2 width=\"100%\" " +
                                    "align=\"left\"></td>");
                    }
                        buffer.append("<a name=\"top\"></a><td colspan=2 width=\"100%\" " +
                                "align=\"right\"><img src=\"");
                        buffer.append(importedImageUrl);
                        buffer.append("\"></td >");
                }
            }
        }
    }

    /**
     * Builds only the text table of buildHeaderTableHtml, without logos or the custom HTML option.
     * The same scheme completion and empty-side rules apply, so both methods render company
     * details identically.
     */
    public static String buildHeaderInfoHtml(CompanyInfo companyInfo)
    {
        String address = companyInfo.getCompanyAddress();
        String company = companyInfo.getCompanyName();
        String llink = companyInfo.getCompanyWebAddress();
        String leftText = company;
        String client = companyInfo.getClientName();
        String rlink = companyInfo.getClientWebAddress();
        String rightText = client;

        if (isNotEmpty(llink) && !llink.toLowerCase().matches("\\w+://.*"))
        {
            llink = "http://" + llink;
        }

        if (isNotEmpty(rlink) && !rlink.toLowerCase().matches("\\w+://.*"))
        {
            rlink = "http://" + rlink;
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append("<table class=\"style-header\" width=\"100%\">");

        StringBuffer lsb = null;
        StringBuffer rsb = null;

        if (isNotEmpty(leftText))
        {
            lsb = new StringBuffer();
            lsb.append(leftText + "<br>");
        }

        if (isNotEmpty(address))
        {
            if (lsb == null)
            {
                lsb = new StringBuffer();
            }
            lsb.append(address + "<br>");
        }
        if (isNotEmpty(llink))
        {
            if (lsb == null)
            {
                lsb = new StringBuffer();
            }
            lsb.append("<a class =\"style-headerfooterlink\" " +
                    "href=\"" + llink + "\" target=\"_blank\">" + llink +
                    "</a>");
        }

        if (isNotEmpty(rightText))
        {
            rsb = new StringBuffer();
            rsb.append(rightText + "<br>");
        }

        if (isNotEmpty(rlink))
        {
            if (rsb == null)
            {
                rsb = new StringBuffer();
            }
            rsb.append("<a class =\"style-headerfooterlink\" " +
                    "href=\"" + rlink + "\" target=\"_blank\">" + rlink +
                    "</a>");
        }

        if ((lsb == null) && (rsb == null))
        {
            buffer.append("</table>");
            return buffer.toString();
        }

        if (lsb == null)
        {
            lsb = new StringBuffer();
        }

        if (rsb == null)
        {
            rsb = new StringBuffer();
        }

        buffer.append(LINE_SEPARATOR + "<tr>");
        buffer.append(LINE_SEPARATOR + "<td width=\"50%\" valign =\"bottom\" " +
                "align=\"left\" nowrap>" + lsb + "</td>");
        buffer.append(LINE_SEPARATOR + "<td width=\"50%\" valign =\"bottom\" " +
                "align=\"right\" nowrap>" + rsb + "</td>");
        buffer.append(LINE_SEPARATOR + "</tr></table>");
        return buffer.toString();
    }

    public static boolean isValidUrl(String strUrl)
    {
        boolean isValid = false;
        String url = null;
        if (((url = strUrl.trim()).length() != 0))
        {
            // The scheme test needs non-space text on both sides of ://, so a string with spaces
            // around :// gets a second scheme in front.
            if (!url.matches("\\S+://\\S+"))
            {
                url = "http://" + url;
            }
            try
            {
                new URL(url);
                isValid = true;
            } catch (MalformedURLException ex)
            {
                isValid = false;
            }
        }
        return isValid;
    }

    /**
     * Copies in 1 KB blocks and returns true on success. Any IOException, including a missing
     * source or a destination that cannot be written, gives false. An existing destination file is
     * overwritten.
     */
    public static boolean copyFile(String src, String dest)
    {
        byte[] buf = new byte[1024];
        int len;
        FileInputStream in = null;
        FileOutputStream out = null;
        try
        {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);

            // read returns -1 at end of file, which ends the loop. Zero is not possible with a
            // non-empty buffer.
            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
        } catch (IOException ex)
        {
            return false;
        } finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                } catch (IOException ex)
                {
                }
            }
            if (out != null)
            {
                try
                {
                    out.close();
                } catch (IOException ex)
                {
                }
            }
        }
        return true;
    }

    /**
     * Builds a centered footer table with the footer text and, optionally, the company web link. A
     * null company gives an empty string.
     */
    public static String buildFooterHtml(CompanyInfo companyInfo)
    {
        if (companyInfo == null)
        {
            return "";
        }
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("<table class=\"style-footer\" width=\"100%\">");


        String copyright = companyInfo.getFooterText();

        if (isNotEmpty(copyright))
        {
            copyright = copyright.replaceAll(copyrightSymbol(), "&copy;");
            stringbuffer.append(new StringBuilder().append(LINE_SEPARATOR).append("<tr><td ").
                    append("width=\"100%\" align=\"center\" nowrap>").
                    append(copyright).
                    append("</td></tr>").toString());
                }

        String footerlink = companyInfo.getCompanyWebAddress();
        if (companyInfo.getAddCompanyWebAddress() && isNotEmpty(footerlink))
        {


            stringbuffer.append(new StringBuilder().append(LINE_SEPARATOR).append("<tr><td ").
                    append("width=\"100%\" align=\"center\" nowrap><a class =\"style-headerfooterlink\" href=\"").
                    append(footerlink).append("\" target=\"_blank\">").
                    append(footerlink).append("</a>").
                    append("</td></tr>").toString());

        }
        stringbuffer.append("</table>");
        return stringbuffer.toString();
    }

    /**
     * Both this method and buildFooterHtml return an empty string for missing company info, so
     * callers can always append the result.
     */
    public static String buildFooterHtmlForReport(AbstractReportTemplate reportTemplate)
    {
        CompanyInfo companyInfo = reportTemplate.getHeaderFooter();
        if (companyInfo == null)
        {
            return "";
        }
        return buildFooterHtml(companyInfo);
    }

        /**
         * Divides the value by 1048576 and formats it with one decimal. For example, 3670016 gives
         * 3.5 and 524288 gives 0.5. Null gives null.
         */
        public static String formatSizeMb(Long sizeMb)
        {
            if (sizeMb == null)
            {
                return null;
            }
            Long sizeKb = sizeMb;
            if (oneDecimalFormat == null)
            {
                oneDecimalFormat = new DecimalFormat("0.0");
            }
            // Both operands are cast to double, so the division keeps its fraction before rounding
            // to one decimal.
            double sizer = ((double) sizeKb / (double) 1048576);
            return oneDecimalFormat.format(sizer);
        }

        /**
         * Builds a standalone HTML page of project facts from the general-information map, keyed
         * by the strings "0" to "5": 5 is the name, 4 the description, 0 the creation date, 2 the
         * last backup, 1 the last update and 3 the size. Null info gives an empty string.
         */
        public static String buildProjectGeneralInfoHtml(ProjectInformation info)
        {
            if (info == null)
            {
                return "";
            }

            // Map values are written through wrapInDivPlain, so they are escaped and their spaces
            // become &nbsp;.
            HashMap hash = info.GetGeneralInformation();

            StringBuffer out = new StringBuffer();

            out.append("<html>");
            out.append("<head><STYLE type=\"text/css\">");
            out.append("h2 {font-size:14px; border-width: 0; text-align: left; text-width:bold; font-family: Verdana; margin-top:10px; margin-bottom: 2px} ");
            out.append("div {font-family:Verdana} ");
            out.append("h1 {text-align: left; text-width:bold;font-family:Verdana; font-size:16px; margin-top:0px;} ");
            out.append("body {font-family:Verdana} ");
            out.append("</STYLE></head>");

            out.append("<h1>");
            out.append(LocalizedStrings.getString(resourceBundle, "project.general.info"));
            out.append("</h1>");

            out.append("<body>");
            out.append("<table>");

            out.append("<tr><td>");
            out.append(wrapInDivPlain(LocalizedStrings.getString(resourceBundle, "project.name") + " : " +
                hash.get("5")));

            out.append("</td></tr><tr>");
            out.append(wrapInDivPlain(LocalizedStrings.getString(resourceBundle, "event.description") + " : " +
                hash.get("4")));

            out.append("</td></tr><tr><td>");
            // Missing date entries show the localized unknown text instead of a value.
            out.append(wrapInDivPlain(LocalizedStrings.getString(resourceBundle, "creation.date") + " : " +
                    (hash.get("0") == null ?
                    LocalizedStrings.getString(resourceBundle, "unknown") : hash.get("0"))));
            out.append("</td></tr><tr><td>");
            out.append(wrapInDivPlain(LocalizedStrings.getString(resourceBundle, "lastbackup") + " : " +
                    (hash.get("2") == null ?
                    LocalizedStrings.getString(resourceBundle, "unknown") : hash.get("2"))));

            out.append("</td></tr><tr><td>");
            out.append(wrapInDivPlain(LocalizedStrings.getString(resourceBundle, "lastupdate") + " : " +
                    (hash.get("1") == null ?
                    LocalizedStrings.getString(resourceBundle, "unknown") : hash.get("1"))));
            out.append("</td></tr><tr><td>");
            // The size entry must be present as an Integer; a missing entry throws
            // NullPointerException when unboxed. It is divided by 1048576 and formatted with #.#,
            // so 1572864 gives 1.5 and 1048576 gives 1.
            Integer size = (Integer) hash.get("3");
            DecimalFormat df = new DecimalFormat("#.#");
            String stringSize = df.format(((double) (size.intValue()

                    ) / (double) 1048576));

            out.append(wrapInDivPlain(LocalizedStrings.getString(resourceBundle, "project.size") + " : " + stringSize));
            out.append("</td></tr>");
            out.append("</table>");

            out.append("</body>");
            out.append("</html>");

            return out.toString();
        }
        
        /**
         * Only null and zero-length strings count as empty. A string of spaces counts as not
         * empty, so it still produces a row or cell.
         */
        public static boolean isNotEmpty(String str)
        {
            if ((str == null) || str.length() == 0)
            {
                return false;
            }
            return true;
        }

    /**
     * Returns a utf-encoded string for copyright symbol or <code>"(c)"</code> if it couldn't be encoded.
     * @return
     */
    public static String copyrightSymbol() {
        String copyright = null;
        try {
            copyright = URLDecoder.decode("%C2%A9", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            //java will most probably always have UTF-8 support so an exception should never be thrown
        }

        if (copyright != null) {
            return copyright;
        } else {
            return "(c)";
        }
    }

    public static String emptyCell()
    {
        return buildEmptyCellHtml(false, false);
    }

    /**
     * Never adds the bottom border; only the fill color is chosen by the caller.
     */
    public static String emptyCellColored(boolean colored)
    {
        return buildEmptyCellHtml(colored, false);
    }

    /**
     * For example, Color(240, 240, 240) gives #f0f0f0. Alpha is not included.
     */
    public static String toHtmlColor(Color color)
    {
        return "#" + toHexString(color);
    }

    /**
     * Writes each channel as two lowercase hex digits, so Color(5, 160, 255) gives 05a0ff.
     * Channels are always between 0 and 255, so one zero of padding is enough.
     */
    public static String toHexString(Color color)
    {
        StringBuffer result = new StringBuffer();

        int red = color.getRed();
        int green = color.getGreen();
        int blue = color.getBlue();

        String redString = Integer.toHexString(red);

        // Values below 16 give a single hex digit, so a leading zero keeps every channel two
        // characters wide.
        if (redString.length() == 1)
        {
            result.append("0" + redString);
        } else {
            result.append(redString);
        }

        String greenString = Integer.toHexString(green);

        if (greenString.length() == 1)
        {
            result.append("0" + greenString);
        } else {
            result.append(greenString);
        }

        String blueString = Integer.toHexString(blue);

        if (blueString.length() == 1)
        {
            result.append("0" + blueString);
        } else {
            result.append(blueString);
        }

        return result.toString();
    }

    /**
     * With plusOne, the value is treated as zero-based and shown one higher, and negatives mean
     * missing: -1 gives - and 0 gives 1. Without plusOne, only 0 gives -, and negative values are
     * printed as they are, for example -3.
     */
    public static String numberOrDash(int num,boolean plusOne)
    {
        if ((plusOne && (num < 0)) || (!plusOne && (num == 0)))
        {
            return "-";
        } else {
            return Integer.toString(plusOne ? num + 1 : num);
        }
    }

    /**
     * Same rules as numberOrDash, printed with two decimals. With plusOne, 2.5 gives 3.50. Without
     * it, both 0.0 and -0.0 give -, because they compare equal to zero.
     */
    public static String floatOrDash(float num,boolean plusOne)
    {
        if ((plusOne && (num < 0)) || (!plusOne && (num == 0)))
        {
            return "-";
        } else {
            // twoDecimalFormat is shared with every other caller of this class.
            return twoDecimalFormat.format(plusOne ? num + 1 : num);
        }
    }

    /**
     * Splits the text into pieces of 80 characters joined by <BR>, so a 170-character string gives
     * pieces of 80, 80 and 10. Each piece is escaped after the split, so an entity added by
     * escaping is never cut by a break. Recursion depth grows by one for every 80 characters.
     */
    public static String wrapLongText(String text)
    {
        if (text.length() > MAX_LINE_LENGTH)
        {
            String firstPart = TextEscaper.escapeText(text.substring(0, MAX_LINE_LENGTH));
            String secondPart = text.substring(MAX_LINE_LENGTH,text.length());
            return firstPart + "<BR>" + wrapLongText(secondPart);
        }
        return TextEscaper.escapeText(text);
    }

    /**
     * Writes a cell holding one non-breaking space, so the cell keeps its height. Colored cells
     * use the same light gray as alternateRowColor, f0f0f0, and bBorder adds the bottom-border
     * class.
     */
    public static String buildEmptyCellHtml(boolean colored,boolean bBorder)
    {
        Color c = null;
        String color = toHexString(new Color(240, 240, 240));
        String result;

        if (colored)
        {
            result = "<td " + (bBorder ? "class=\"style-bottomborder\" " : "") +
                    "bgcolor=\"#" + color + "\">" + NBSP + "</td>";
        } else {
            result = "<td " + (bBorder ? "class=\"style-bottomborder\" " : "") +
                    ">" + NBSP + "</td>";
        }
        return result;
    }

    /**
     * Turns a resource path into images, the platform separator and the last /-separated segment,
     * and remembers the result.
     */
    protected static String getImagePath(String path)
    {
        if (imagePathCache == null)
        {
            imagePathCache = new HashMap<>();
        }
        String p = (String) imagePathCache.get(path);
        if (p != null)
        {
            return p;
        }
        else
        {
            // For example, com/evdevel/ui/images/added.png gives images, the separator and
            // added.png. A path without / keeps its whole text as the file name.
            p = "images" + File.separator + path.substring(path.lastIndexOf("/") + 1);
            imagePathCache.put(path, p);
        }
        return p;
    }

    /**
     * Two equal columns spanning the full width, used for the logo row.
     */
    private static PdfPTable createTwoColumnTable()  throws DocumentException {
        PdfPTable table = new PdfPTable(2);
        table.setWidths(new int[]{50, 50});
        table.setWidthPercentage(100);
        return table;
    }

    /**
     * Adds the PDF header: an optional logo table with the company logo on the left and the client
     * logo on the right, then a two-cell text table. Only the local logo paths are read here.
     * Logos that cannot be found or turned into URLs are skipped without an error. rightToLeft
     * swaps the text alignments and sets the cell run direction.
     */
    protected static void addHeaderToPdf(Document document, AbstractReportTemplate reportTemplate, boolean rightToLeft) throws Exception
    {
        CompanyInfo companyInfo = reportTemplate.getHeaderFooter();
        if (companyInfo == null)
        {
            return;
        }

        // Stays null until a logo loads, so the table is created only when there is at least one
        // image.
        PdfPTable imagesTable = null;
        if (companyInfo.getSelectCompanyLogo())
        {
            String logoName = companyInfo.getCompanyLogo();
            if (isNotEmpty(logoName)) {
            try {
               Image img = Image.getInstance(FileUtils.toUrl(new File(logoName)));
               // Both logos are drawn at 70 percent of their natural size.
               img.scalePercent(70);
               imagesTable = createTwoColumnTable();
               //logo left aligned
               imagesTable.addCell(createImagePdfCell(img, PdfPCell.ALIGN_LEFT));
               } catch (MalformedURLException mue) {
               } catch (FileNotFoundException fnfe) {
               }
            }
        }


        // If the client logo fails to load after a company logo was added, no right cell is
        // written for that row.
        if (companyInfo.getSelectClientLogo())
        {
            String logoName = companyInfo.getClientLogo();
            if (isNotEmpty(logoName)) {
            try {
                  Image img = Image.getInstance(FileUtils.toUrl(new File(logoName)));
                  img.scalePercent(70);
                  if (imagesTable == null) {
                      imagesTable = createTwoColumnTable();
                      //need an empty cell in the left
                      imagesTable.addCell(createEmptyPdfCell(PdfPCell.ALIGN_LEFT));
                  }
                  //logo right aligned
                  imagesTable.addCell(createImagePdfCell(img, PdfPCell.ALIGN_RIGHT));
                  } catch (MalformedURLException mue) {
                  } catch (FileNotFoundException fnfe) {
                  }
            }
        } else {
            //in order to preserve table format if it exists, add empty right (the logo) cell
            if (imagesTable != null) {
                imagesTable.addCell(createEmptyPdfCell(PdfPCell.ALIGN_RIGHT));
            }
        }
        // The logo table goes into the document before the text table, so logos appear above the
        // names.
        if (imagesTable != null) {
            document.add(imagesTable);
        }

        Phrase leftPhrase = null;
        Phrase rightPhrase = null;


        String company = companyInfo.getCompanyName();
        if (isNotEmpty(company))
        {
            // Each side's phrase uses 20-point leading. Parts after the first are separated by
            // newlines.
            leftPhrase = new Phrase(20F, "");
            leftPhrase.add(createChunk(company, Color.BLACK, false));
        }

        String address = companyInfo.getCompanyAddress();
        if (isNotEmpty(address))
        {
            if (leftPhrase == null)
            {
                leftPhrase = new Phrase(20F, "");
            } else {
                leftPhrase.add("\n");
            }
            leftPhrase.add(createChunk(address, Color.BLACK, false));
        }

        String llink = companyInfo.getCompanyWebAddress();
        if (isNotEmpty(llink))
        {
            if (leftPhrase == null)
            {
                leftPhrase = new Phrase(20F, "");
            } else {
                leftPhrase.add("\n");
            }
            // The scheme is completed before the chunk is created, because createChunk builds a
            // java.net.URL from the text for its anchor.
            if (!llink.toLowerCase().matches("\\w+://.*"))
            {
                llink = "http://" + llink;
            }
            leftPhrase.add(createChunk(llink, Color.BLUE, true));
        }

        String client = companyInfo.getClientName();
        if (isNotEmpty(client))
        {
            rightPhrase = new Phrase(20F, "");
            rightPhrase.add(createChunk(client, Color.BLACK, false));
        }

        String rlink = companyInfo.getClientWebAddress();
        if (isNotEmpty(rlink))
        {
            if (rightPhrase == null)
            {
                rightPhrase = new Phrase(20F, "");
            } else {
                rightPhrase.add("\n");
            }
            if (!rlink.toLowerCase().matches("\\w+://.*"))
            {
                rlink = "http://" + rlink;
            }
            rightPhrase.add(createChunk(rlink, Color.BLUE, true));
        }
        // With no text at all, only the logo table, if any, is added.
        if ((leftPhrase == null) && (rightPhrase == null))
        {
            return;
        }

        // A missing side becomes an empty phrase, so the table still has two cells and the present
        // side keeps its column.
        if (leftPhrase == null)
        {
            leftPhrase = new Phrase(20F, "");
        }

        if (rightPhrase == null)
        {
            rightPhrase = new Phrase(20F, "");
        }

        PdfPTable table = new PdfPTable(2);

        // In right-to-left mode, the company cell is right-aligned and the client cell
        // left-aligned, mirroring the default layout.
        PdfPCell cell1 = createTextPdfCell(leftPhrase, rightToLeft ? PdfPCell.ALIGN_RIGHT : PdfPCell.ALIGN_LEFT, rightToLeft);
        table.addCell(cell1);
        PdfPCell cell2 = createTextPdfCell(rightPhrase, rightToLeft ? PdfPCell.ALIGN_LEFT : PdfPCell.ALIGN_RIGHT, rightToLeft);
        table.addCell(cell2);
        table.setWidths(new int[]
                {
                    50, 50
                });
        table.setWidthPercentage(100);
        document.add(table);
    }

    /**
     * Borderless placeholder cell, bottom-aligned like the image cells, that keeps a two-column
     * logo row complete.
     */
    private static PdfPCell createEmptyPdfCell(int alignment) throws Exception {
        PdfPCell cell = new PdfPCell(new Phrase(""));
        cell.setLeading(12F, 0F);
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
        cell.setHorizontalAlignment(alignment);
        cell.setNoWrap(false);
        return cell;
    }

    /**
     * Borderless cell that holds an image, aligned to the bottom so logos of different heights
     * share a baseline.
     */
    private static PdfPCell createImagePdfCell(Image img, int alignment) throws Exception {
        PdfPCell cell = new PdfPCell(img);
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
        cell.setHorizontalAlignment(alignment);
        cell.setNoWrap(false);
        return cell;
    }

    /**
     * Unlike the other two cell builders, this one keeps a bottom border, which draws a rule under
     * the header text. Leading is fixed at 12 points with no multiplier.
     */
    private static PdfPCell createTextPdfCell(Phrase phrase, int alignment, boolean rightToLeft) throws Exception {
        PdfPCell cell = new PdfPCell(phrase);
        cell.setLeading(12F, 0F);
        cell.setBorder(PdfPCell.BOTTOM);
        cell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
        cell.setHorizontalAlignment(alignment);
        cell.setNoWrap(false);
        if (rightToLeft) {
            cell.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
        } else {
            cell.setRunDirection(PdfWriter.RUN_DIRECTION_DEFAULT);
        }
        return cell;
    }

    /**
     * Uses the cached 10-point normal font in the given color. For links, the text itself becomes
     * the anchor, so an invalid URL makes new URL throw, and the exception propagates to the
     * caller.
     */
    protected static Chunk createChunk(String text, Color color, boolean isLink) throws Exception
    {
        Font f = getCachedFont(10, Font.NORMAL, color);
        Chunk chunk;
        chunk = new Chunk(text, f);
        if (isLink)
        {
            chunk.setAnchor(new URL(text));
        }
        return chunk;
    }

    /**
     * Returns index minus 2 as a float, so 5 gives 3.0 and 0 gives -2.0.
     */
    public static float getAdjustedMargin(int index)
    {        
        return subtractFloat(index, 2);
    }

    public static float subtractFloat(int index, float what)
    {
        return (index - what);
    }

    /**
     * Chooses one of three caches by style: BOLDITALIC, BOLD, or everything else, including ITALIC
     * and NORMAL. The key is the color alone, so within a cache the first font made for a color
     * fixes its base font and style. Later requests get that same Font object back.
     */
    public static Font getCachedFont(int size,int style,Color color) throws Exception
    {
        Font f = null;
        boolean boldItalic = false;
        boolean bold = false;
        if (style == Font.BOLDITALIC)
        {
            boldItalic = true;
        }
        else
        {
            if (style == Font.BOLD)
            {
                bold = true;
            }
        }

        // Each cache map is created on its first use, so a null map simply means nothing of that
        // style has been requested yet.
        if (boldItalic)
        {
            if (boldItalicFontCache != null)
            {
                f = (Font)boldItalicFontCache.get(color);
            }
            else
            {
                boldItalicFontCache = new HashMap<>();
            }

            if (f == null)
            {
                f = createFont(size, style, color);
                boldItalicFontCache.put(color,f);
            }
        }
        else
        {
            if (bold)
            {
                if (boldFontCache != null)
                {
                    f = (Font) boldFontCache.get(color);
                }
                else
                {
                    boldFontCache = new HashMap<>();
                }

                if (f == null)
                {
                    f = createFont(size, style, color);
                    boldFontCache.put(color,f);
                }
            }
            else
            {
                if (plainFontCache != null)
                {
                    f = (Font) plainFontCache.get(color);
                }
                else
                {
                    plainFontCache = new HashMap<>();
                }

                if (f == null)
                {
                    f = createFont(size, style, color);
                    plainFontCache.put(color,f);
                }
            }
        }
        // A cached font may still carry the size of an earlier request, so the requested size is
        // set on the shared object. Other holders of that Font see the new size.
        if (f.getSize() != size)
        {
            f.setSize(size);
        }
        return f;
    }

    /**
     * Cached fonts keep the base font chosen when they were created, so changed font preferences
     * only take effect for fonts created after this clears the caches.
     */
    public static void clearFontCaches()
    {
        if (plainFontCache != null)
        {
            plainFontCache.clear();
        }
        if (boldItalicFontCache != null)
        {
            boldItalicFontCache.clear();
        }
        if (boldFontCache != null)
        {
            boldFontCache.clear();
        }
    }

    /**
     * Creates a base font and wraps it with the requested size, style and color. When the
     * default-font preference is on, which is also its value when unset, the name and encoding
     * come from the locale, and embedding is on only for Japanese, Korean and Chinese locales.
     */
    private static Font createFont(int size, int style, Color color) throws Exception
    {
        BaseFont bf = null;

        ApplicationBase2 app = AbstractApplication.GetApplicationStorage();

        // The storage is read on every font creation, but cached fonts bypass this method, so a
        // stored change needs clearFontCaches to take effect.
        boolean useDefault = app.getBoolean(PDF_DEFAULT_FONT_KEY, true);

        boolean asianFont = false;
        String fontName = null;
        String encoding = null;
        if (useDefault) {
            bf = BaseFont.createFont(getDefaultAsianFontName(), getDefaultFontEncoding(), isAsianLocale());
        } else {
            asianFont = app.getBoolean(PDF_ASIAN_FONT_KEY, false);
        fontName = app.getString(PDF_FONT_KEY, getDefaultAsianFontName());
        encoding = app.getString(PDF_FONT_ENCODING_KEY, getDefaultFontEncoding());
            if (!asianFont) {
                // For non-Asian fonts, the stored encoding UnicodeH is passed as Identity-H and
                // the font is not embedded. Asian fonts are embedded with the stored encoding as
                // it is.
                bf = BaseFont.createFont(fontName, encoding.equals("UnicodeH") ? "Identity-H" : encoding, false);
            } else {
                bf = BaseFont.createFont(fontName, encoding, true);
            }
        }

        return new Font(bf, size, style, new BaseColor(color));
    }

    /**
     * Checks the JVM default locale's language code only: ja, ko or zh.
     */
    public static boolean isAsianLocale() {
        String lang = Locale.getDefault().getLanguage();
        if (lang.equals("ja") || lang.equals("ko") || lang.equals("zh")) {
            return true;
        }
        return false;
    }

    /**
     * Returns a CJK font name for Japanese, for Korean, and for Chinese in TW or CN. Other Chinese
     * regions such as HK and SG, and every other language, get Helvetica.
     */
    public static String getDefaultAsianFontName() {
       String lang = Locale.getDefault().getLanguage();
       if (lang.equals("ja")) {
           return "HeiseiMin-W3";
       } else if (lang.equals("ko")) {
           return "HYSMyeongJo-Medium";
       } else if (lang.equals("zh")) {
           String country = Locale.getDefault().getCountry();
           //country may be CN (China), HK (Hong Kong), TW (Taiwan) or SG (Singapore)
           if (country.equals("TW")) {
               return "MSung-Light";
           } else if (country.equals("CN")) {
               return "STSong-Light";
           }
       }
       return "Helvetica";
    }

    /**
     * Pairs with getDefaultAsianFontName for the same locales. Any other locale, including Chinese
     * outside TW and CN, uses the file.encoding system property.
     */
    public static String getDefaultFontEncoding() {
        String lang = Locale.getDefault().getLanguage();
        if (lang.equals("ja")) {
            return "UniJIS-UCS2-HW-H";
        } else if (lang.equals("ko")) {
            return "UniKS-UCS2-H";
        } else if (lang.equals("zh")) {
            String country = Locale.getDefault().getCountry();
            //country may be CN (China), HK (Hong Kong), TW (Taiwan) or SG (Singapore)
            if (country.equals("TW")) {
                return "UniCNS-UCS2-H";
            } else if (country.equals("CN")) {
               return "UniGB-UCS2-H";
            }
        }
        return System.getProperty("file.encoding");
    }

    /**
     * Draws a chart straight onto the page's content layer inside the current margins, without
     * going through the document flow.
     */
    public static void addChartToPdf(Document target, PdfWriter writer, JFreeChart fullChart, boolean hasSeparator) throws Exception
    {
        float fullLeftMargin = target.leftMargin();
        float fullRightMargin = target.rightMargin();
        float fullTopMargin = target.topMargin();
        float fullBottomMargin = target.bottomMargin();

        Rectangle pagesize = target.getPageSize();
        float fullHeight = pagesize.getHeight();
        float fullWidth = pagesize.getWidth();

        float drawableWidth = fullWidth - fullLeftMargin - fullRightMargin;
        // The drawable area is the page minus its margins and 40 more points of height, or 60 with
        // a separator. For example, a 595 by 842 page with 36-point margins gives 523 by 730, or
        // 523 by 710.
        float drawableHeight = fullHeight - fullTopMargin - fullBottomMargin - 20 - 20;
        if (hasSeparator)
        {
            drawableHeight -= 20;
        }
        // The full page size is passed alongside the drawable size, and DrawableLayout works out
        // the final drawn size from both.
        Rectangle2D drawDimensions = new Rectangle2D.Float(0F, 0F, fullWidth, fullHeight);

        DrawableLayout drawableLayout = new DrawableLayout(fullChart,
                new Dimension((int) drawableWidth, (int) drawableHeight), drawDimensions);
        
        float paddingWidth = fullLeftMargin;
        // The drawing starts below the top margin plus 20 points, or 40 with a separator.
        // createGraphics takes the page height minus this padding as its height, so its top edge
        // sits that far below the top of the page.
        float paddingHeight = fullTopMargin + 20;
        if (hasSeparator)
        {
            paddingHeight += 20;
        }
        PdfContentByte cb = writer.getDirectContent();
        Graphics2D g2d = cb.createGraphics((float) drawDimensions.getWidth() + paddingWidth,
            target.getPageSize().getHeight() - paddingHeight);
        // The drawing is shifted right by the left margin. The graphics width was widened by the
        // same amount, so the right edge is not clipped.
        g2d.translate(paddingWidth,0);

        Dimension2D drawableSize = drawableLayout.getDrawableSize();

        // The chart is drawn at the size DrawableLayout computed, starting at the translated
        // origin.
        Rectangle2D.Float drawScaling = new Rectangle2D.Float(0F, 0F, (float)drawableSize.getWidth(), (float)drawableSize.getHeight());

        drawableLayout.getDrawable().draw(g2d, drawScaling);

        // iText writes the Graphics2D drawing into the page content when dispose is called, so
        // this step must not be skipped.
        g2d.dispose();
    }

    /**
     * Writes header fields as plain text. The company name and address are each followed by the
     * separator, and the company web address ends the line. The client name and web address follow
     * the same way. Empty fields are left out, so a line ends only where a web address is present.
     */
    public static void writeHeaderText(PrintWriter fwriter, AbstractReportTemplate reportTemplate,String separator)
    {
        CompanyInfo companyInfo = reportTemplate.getHeaderFooter();       
        if (companyInfo == null)
        {
            return;
        }               
        if (isNotEmpty(companyInfo.getCompanyName()))
        {
            fwriter.print(companyInfo.getCompanyName() + separator);
        }
        if (isNotEmpty(companyInfo.getCompanyAddress()))
        {
            fwriter.print(companyInfo.getCompanyAddress() + separator);
        }
        if (isNotEmpty(companyInfo.getCompanyWebAddress()))
        {
            fwriter.println(companyInfo.getCompanyWebAddress());
        }
        if (isNotEmpty(companyInfo.getClientName()))
        {
            fwriter.print(companyInfo.getClientName() + separator);
        }
        if (isNotEmpty(companyInfo.getClientWebAddress()))
        {
            fwriter.println(companyInfo.getClientWebAddress());
        }
    }

    /**
     * Writes the footer text and, when enabled, the company link, each followed by the separator.
     * No line break is written here, so the caller ends the line.
     */
    public static void writeFooterText(PrintWriter fwriter, AbstractReportTemplate reportTemplate, String separator)
    {
        CompanyInfo companyInfo = reportTemplate.getHeaderFooter();
        if (companyInfo == null)
        {
            return;
        }
        String footer = companyInfo.getFooterText();

        if (isNotEmpty(footer))
        {
            fwriter.print(footer + separator);
        }

        String link = companyInfo.getCompanyWebAddress();
        if (companyInfo.getAddCompanyWebAddress() && isNotEmpty(link))
        {
            fwriter.print(link + separator);
        }
    }

    /**
     * Builds an HTML summary of a scheduled task in a fixed order: task type, projects, start date
     * and time, frequency, then report actions. A null schedule gives an empty document.
     */
    public static String buildScheduleHtml(ScheduleTemplate entity,
            ReportTemplatesResultSet reportResult, ProjectResultSet projectsResult)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<html><body>");
        if (entity != null)
        {
            buffer.append(buildTaskTypeHtml(entity));

            buffer.append(buildProjectListHtml(entity, projectsResult));
    
            buffer.append(buildScheduleTimeHtml(entity));

            buffer.append(buildFrequencyHtml(entity));

            // backup tasks do not generate reports
            if (entity.getNormalizedMode() != 1)
            {
                buffer.append(buildRunActionsHtml(entity, reportResult, projectsResult));
            }
        }
        buffer.append("</body></html>");
        return buffer.toString();
    }

    /**
     * Lists the reports a schedule runs. Generation type 0 means no action. Type 2 lists the
     * templates stored for after-update generation in application storage. Any other type lists
     * the templates held in the schedule's own properties. In both listings, getPriority holds one
     * project id, or -1 when a project list is used and its projects are shown one by one.
     */
    private static String buildRunActionsHtml(ScheduleTemplate entity,
            ReportTemplatesResultSet reportResult, ProjectResultSet projectsResult)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<b>");
        buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                "rep.menu"));
        buffer.append(':');
        buffer.append(NBSP);
        buffer.append("</b>");
        buffer.append("<br>");
        // Type 0 writes only the no-action text, with no indent.
        if (entity.getReportGenerationType() == 0)
        {
            buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                "afterupdate.noaction"));
        }
        else if (entity.getReportGenerationType() == 2)
                {
            // A single project id is used directly as the key for the after-update template ids.
            if (entity.getPriority() != -1)
            {
                Collection templates = AbstractApplication.GetApplicationStorage().
                    getGenerateAfterUpdateTemplateIds(entity.getPriority());

                // The stored after-update ids are strings here and are parsed to int, while the
                // schedule properties further down hold Integer ids. Each id is looked up in
                // reportResult, and ids with no template are skipped.
                Vector availableTemplatesIdList = (templates == null) ? new Vector() : new Vector(templates);
                if (availableTemplatesIdList.size() == 0)
                {
                    buffer.append(nbspIndent(4));
                    buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                        "afterupdate.noaction"));
                }
                else
                {
                    for (int id = 0; id < availableTemplatesIdList.size(); id++)
            {
                        ReportUITemplate tempalte = reportResult.GetReportTemplate(Integer.parseInt((String)availableTemplatesIdList.get(id)));
                        if (tempalte != null)
                        {
                            buffer.append(nbspIndent(4));
                            buffer.append(tempalte.GetName());
                            buffer.append("<br>");
                        }
                    }
                }
            }
            else
            {
                //generate after every project in list                        
                ProjectList pl = AbstractApplication.GetApplicationStorage().
                    getProjectListById(entity.getProjectListId());
                // The project list found by id must exist. Every project in it is shown
                // underlined, even when it has no templates.
                ArrayList projects = pl.GetProjects();
                if (projects == null || projects.size() == 0)
                {
                    //no action
                    buffer.append(nbspIndent(4));
                    buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                        "afterupdate.noaction"));
                    buffer.append("<br>");
                }
                else
                {
                  for (Object project1 : projects)
                {
                    ProjectListElement l = (ProjectListElement) project1;
                    ProjectInformation pi = l.GetProjectInformation();
                    Collection templates = AbstractApplication.GetApplicationStorage().
                            getGenerateAfterUpdateTemplateIds(pi.GetProjectId());
                    Vector availableTemplateIdList = (templates == null) ? new Vector() : new Vector(templates);
                    // Projects are indented by four, their templates by eight, so the nesting
                    // shows in the summary.
                    buffer.append(nbspIndent(4));
                    buffer.append("<u>");
                    buffer.append(pi.GetProjectName());
                    buffer.append("</u><br>");
                    for (int id = 0; id < availableTemplateIdList.size(); id++)
                {
                        ReportUITemplate tempalte = reportResult.GetReportTemplate(Integer.parseInt((String)availableTemplateIdList.get(id)));
                        if (tempalte != null)
                        {
                            buffer.append(nbspIndent(8));
                            buffer.append(tempalte.GetName());
                            buffer.append("<br>");
                        }
                }
                }
                }
            }

        }
        else
        {
            // getPriority is boxed so it can serve as the key into the schedule properties.
            Integer projectId = entity.getPriority();
            if (projectId != -1)
            {
                // Properties map a project id to a Vector of Integer template ids. A missing or
                // empty vector shows the no-action text.
                Vector availableTemplateIdList = (Vector) (entity.getProperties().
                        get(projectId));
                if (availableTemplateIdList != null &&
                        availableTemplateIdList.size() != 0)
                {
                    for (int id = 0;
                            id < availableTemplateIdList.size();
                            id++)
                    {
                        ReportUITemplate tempalte = reportResult.GetReportTemplate((Integer) availableTemplateIdList.get(
                                id));

                        if (tempalte != null)
                        {
                            buffer.append(nbspIndent(4));
                            buffer.append(tempalte.GetName());
                            buffer.append("<br>");
                        }
                    }
                }
                else
                {
                    //no action				    			        				        
                    buffer.append(nbspIndent(4));
                    buffer.append(LocalizedStrings.getString(AbstractApplication.
                            getResourceBundle(),
                            "afterupdate.noaction"));
                }
            }
            else
            {
                // With a project list, each project's templates are looked up in the same
                // properties table.
                ProjectList pl = AbstractApplication.GetApplicationStorage().
                        getProjectListById(entity.
                        getProjectListId());
                ArrayList projects = pl.GetProjects();
                Hashtable templatesPerProject = entity.getProperties();
                if (projects == null || projects.size() == 0)
                {
                    //no action
                    buffer.append(nbspIndent(4));
                    buffer.append(LocalizedStrings.getString(AbstractApplication.
                            getResourceBundle(),
                            "afterupdate.noaction"));
                    buffer.append("<br>");
                }
                else
                {
                    for (Object project : projects)
                    {
                        ProjectListElement l = (ProjectListElement) project;
                        ProjectInformation pi = l.GetProjectInformation();
                        Vector availableTemplateIdList = (Vector)
                                (templatesPerProject.get(pi.GetProjectId()));
                        // Projects without an entry in the properties are left out entirely,
                        // unlike in the type 2 listing, which names every project.
                        if (availableTemplateIdList == null)
                        {
                            continue;
                        }
                        buffer.append(nbspIndent(4));
                        buffer.append("<u>");
                        buffer.append(pi.GetProjectName());
                        buffer.append("</u><br>");

                        for (int id = 0;
                                id < availableTemplateIdList.size();
                                id++)
                        {
                            ReportUITemplate tempalte = reportResult.GetReportTemplate((Integer) availableTemplateIdList.get(
                                    id));
                            if (tempalte != null)
                            {
                                buffer.append(nbspIndent(8));
                                buffer.append(tempalte.GetName());
                                buffer.append("<br>");
                            }
                        }
                    }
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Describes the frequency by scheduler choice. 0 is daily: every day, weekdays, or every N
     * days. 1 is weekly with the chosen days. 2 is monthly with a day number and the chosen
     * months. 3 is one time. Other codes leave only the bold label.
     */
    private static String buildFrequencyHtml(ScheduleTemplate entity)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<b>");
        buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                "freq"));
        buffer.append(NBSP);
        buffer.append("</b>");
        switch (entity.getSchedulerChoice())
        {
            case 0:
                buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                        "scheduler.update.daily"));
                buffer.append(NBSP);
                buffer.append('-');
                buffer.append(NBSP);
                // An unknown daily option writes the daily label and the dash but no line break.
                int dailyType = entity.getDailyOption();
                switch (dailyType)
                {
                    case 0:
                        buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                                "scheduler.update.everyday"));
                        buffer.append("<br>");
                        break;
                    case 1:
                        buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                                "scheduler.update.weekdays"));
                        buffer.append("<br>");
                        break;
                    case 2:
                        buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                                "scheduler.update.every"));
                        buffer.append(NBSP);
                        buffer.append(entity.getEveryXDays());
                        buffer.append(NBSP);
                        buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                                "scheduler.update.days"));
                        buffer.append("<br>");
                        break;
                }
                break;
            case 1:
                buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                        "scheduler.update.weekly"));
                buffer.append("<br>");
                // Flag i is shown with the i-th label, and the labels start at Sunday. The first
                // chosen day gets the indent and later ones a comma, so Monday and Friday give the
                // indent, Monday, a comma, then Friday.
                boolean[] weekdays = ScheduleTemplate.parseWeekdays(entity.getDaysOfWeek());
                    String[] weekdaysStr =
                    {
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                            "scheduler.update.weekly.sunday"),
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                            "scheduler.update.weekly.monday"),
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                            "scheduler.update.weekly.tuesday"),
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                            "scheduler.update.weekly.wednesday"),
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                            "scheduler.update.weekly.thursday"),
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                            "scheduler.update.weekly.friday"),
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                            "scheduler.update.weekly.saturday")
                    };
                // isFirst makes the indent appear once, before the first chosen day only.
                boolean isFirst = true;
                for (int i = 0; i < weekdays.length; i++)
                {
                    if (weekdays[i])
                    {
                        if (isFirst)
                        {
                            isFirst = false;
                            buffer.append(nbspIndent(4));
                        }
                        else
                        {
                            buffer.append(", ");
                        }
                        buffer.append(weekdaysStr[i]);
                    }
                }
                buffer.append("<br>");
                break;
            case 2:
                buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                        "scheduler.update.monthly"));
                buffer.append(NBSP);
                buffer.append('-');
                buffer.append(NBSP);
                buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                        "scheduler.update.day"));
                buffer.append(NBSP);
                // The day number is printed as it is stored, between the localized day and
                // of-month labels.
                int day = entity.getDayOfMonth();
                buffer.append(day);
                buffer.append(NBSP);
                buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                        "scheduler.update.ofmonth"));
                buffer.append("<br>");
                // Month flags use the same first-gets-indent rule, with labels starting at
                // January.
                boolean[] months = ScheduleTemplate.parseMonths(entity.getMonthOfYear());
                    String[] monthsStr =
                    {
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                            "scheduler.update.monthly.jan"),
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                            "scheduler.update.monthly.feb"),
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                            "scheduler.update.monthly.mar"),
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                            "scheduler.update.monthly.apr"),
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                            "scheduler.update.monthly.may"),
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                            "scheduler.update.monthly.jun"),
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                            "scheduler.update.monthly.jul") ,
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                            "scheduler.update.monthly.aug"),
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                            "scheduler.update.monthly.sep"),
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                            "scheduler.update.monthly.oct"),
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                            "scheduler.update.monthly.nov"),
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                            "scheduler.update.monthly.dec")
                    };
                boolean firstMonth = true;
                for (int i = 0; i < months.length; i++)
                {
                    if (months[i])
                    {
                        if (firstMonth)
                        {
                            buffer.append(nbspIndent(4));
                            firstMonth = false;
                        }
                        else
                        {
                            buffer.append(", ");
                            }
                        buffer.append(monthsStr[i]);
                    }
                }
                buffer.append("<br>");
                break;
            case 3:
                buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                        "scheduler.update.onetime"));
                buffer.append("<br>");
                break;
        }
        return buffer.toString();
    }

    /**
     * The start date is a Julian day number converted to the application's date format. The time
     * is shown as a two-digit hour and minute, so 9 and 5 give 09 : 05.
     */
    private static String buildScheduleTimeHtml(ScheduleTemplate entity)
    {
        StringBuffer buffer = new StringBuffer();
        int startDate = entity.getStartDate();
        // JulianDay turns the stored int into a date that the application's date formatter can
        // print.
        JulianDay date = new JulianDay(startDate);
        buffer.append("<b>");
        String formatedDate = AbstractApplication.GetDateFormatter().
                formatDate(date.GetGregorianDate());
        buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                "scheduler.startdate"));
        buffer.append(":");
        buffer.append(NBSP);
        buffer.append("</b>");
        buffer.append(formatedDate);         
      
        buffer.append("<br>");
        buffer.append("<b>");
        buffer.append(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                "scheduler.time"));
        buffer.append(NBSP);
        buffer.append("</b>");
        // Hour and minute are padded on their own, so single digits keep a fixed width.
        buffer.append(twoDigits(entity.getHour()));
        buffer.append(" : ");
        buffer.append(twoDigits(entity.getMinute()));
        buffer.append("<br>");
        return buffer.toString();
    }

    /**
     * Adds a leading zero below 10, so 7 gives 07 and 12 gives 12.
     */
    private static String twoDigits(int n)
    {
        if (n < 10)
        {
            return "0" + n;
        }
        return Integer.toString(n);
    }

    /**
     * Modes 1, 0 and 3 map to the backup, update and report generation labels. Any other mode
     * gives an empty bold line.
     */
    private static String buildTaskTypeHtml(ScheduleTemplate entity)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<b>");
        switch (entity.getNormalizedMode())
        {
            case 1:
                buffer.append(LocalizedStrings.getString(AbstractApplication.
                        getResourceBundle(), "sch.backup"));
                break;
            case 0:
                buffer.append(LocalizedStrings.getString(AbstractApplication.
                    getResourceBundle(), "sch.update"));
                break;
            case 3:
                buffer.append(LocalizedStrings.getString(AbstractApplication.
                        getResourceBundle(), "sch.rep.gen"));
                break;
        }
        buffer.append("</b><br>");
        return buffer.toString();
    }

    /**
     * Names the projects a schedule covers, either one project or a named project list with its
     * members indented below.
     */
    private static String buildProjectListHtml(ScheduleTemplate entity, ProjectResultSet result)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<b>");
        // A priority other than -1 is read as a single project id, and its name is looked up in
        // result.
        boolean isSingleProject = (entity.getPriority() == -1) ? false : true;
        if (isSingleProject)
        {
            buffer.append(LocalizedStrings.getString(AbstractApplication.
                getResourceBundle(), "prj.menu"));
            buffer.append(":");
            buffer.append(NBSP);
            buffer.append("</b>");
            buffer.append(result == null ? null :
                    result.GetProjectName(entity.getPriority()));
            buffer.append("<br>");
        }
        else
        {
            // With -1, the schedule's project list id names a list that must exist, since its name
            // and projects are read directly.
            ProjectList pl = AbstractApplication.GetApplicationStorage().
                getProjectListById(entity.getProjectListId());
            buffer.append(LocalizedStrings.getString(AbstractApplication.
                getResourceBundle(), "prj.list") + ":");
        buffer.append(NBSP);
        buffer.append("</b>");
        buffer.append(pl.GetName());
        buffer.append("<br>");

        ArrayList projects = pl.GetProjects();
        // bCheckPoint stays true while no project has been listed, and then an extra line break
        // keeps the spacing before the next section.
        boolean bCheckPoint = true;
            for (Object project : projects)
            {
                ProjectListElement l = (ProjectListElement) project;
            ProjectInformation pi = l.GetProjectInformation();
            if (pi == null)
            {
                continue;
            }
                buffer.append(nbspIndent(4));
                buffer.append(pi.GetProjectName());
                buffer.append("<br>");
                bCheckPoint = false;
            }
        // Entries without project information are skipped and do not clear the flag.
        if (bCheckPoint)
        {
                buffer.append("<br>");
            }
        }
        return buffer.toString();
    }

    /**
     * Returns the given number of &nbsp; entities. A value of 0 or less gives an empty string.
     */
    private static String nbspIndent(int indents)
    {
        if (indents == 1)
        {
            return NBSP;
        }
        StringBuffer b = new StringBuffer();
        for (int i = 0;i < indents;i++)
        {
            b.append(NBSP);
        }
        return b.toString();
    }

    /**
     * Matches the plain-text form of input against the filter text by sub-criterion. Choices 0, 1
     * and 2 are case-insensitive contains, equals and starts with. Choice 3 is a case-sensitive
     * regular expression that must match the whole value. A missing filter, input or filter text,
     * an invalid expression and an unknown sub-criterion all count as a match.
     */
    public static boolean matchesExtendedFilter(ExtendedFilterPane filter,
            String input)
    {
        if (filter == null || input == null)
        {
            return true;
        }
        String filterInput = filter.GetFilterText();
        if (filterInput == null || filterInput.length() == 0)
        {
            return true;
        }
        // The input is reduced to plain text first, so markup in a cell does not affect matching.
        String currentValue = TextEscaper.toPlainText(input);

        switch (filter.GetSelectedSubCriteria())
        {
            case 0:
                return currentValue.toLowerCase().indexOf(filterInput.toLowerCase()) != -1;
            case 1:
                return currentValue.toLowerCase().equals(filterInput.toLowerCase());
            case 2:
                return currentValue.toLowerCase().startsWith(filterInput.toLowerCase());
            // For example, the filter a.c matches abc but not xabc, because String.matches
            // requires the whole value to match.
            case 3:
                try
                {
                    return currentValue.matches(filterInput);
                } catch (Exception ex)
                {
                    return true;
                }
            }
        return true;
    }

    /**
     * Same matching rules as matchesExtendedFilter, but driven by the selected index of a
     * FilterPane.
     */
    public static boolean matchesFilter(FilterPane filter,
            String input)
    {
        if (filter == null || input == null)
        {
            return true;
        }
        String filterInput = filter.GetFilterText();
        if (filterInput == null || filterInput.length() == 0)
        {
            return true;
        }

        int selectedIndex = filter.GetSelectedIndex();
        String currentValue = TextEscaper.toPlainText(input);

        switch (selectedIndex)
        {
            case 0:
                return currentValue.toLowerCase().indexOf(filterInput.toLowerCase()) != -1;
            case 1:

                return currentValue.toLowerCase().equals(filterInput.toLowerCase());
            case 2:
                return currentValue.toLowerCase().startsWith(filterInput.toLowerCase());
            case 3:
                try
                {
                    return currentValue.matches(filterInput);
                } catch (Exception ex)
                {
                    return true;
                }
        }
        // Here an unknown index gives false, while a missing filter, empty filter text and an
        // invalid expression still give true.
        return false;
    }

    /**
     * Returnes a different color than WHITE for alternating rows in chart page.
     */
    public static Color getAlternateRowColor() {
        return alternateRowColor;
    }
    

    /**
     * Renders keyword analysis settings as an HTML page of label and value rows, with red
     * warnings. When neither isMatchCase nor isWholeWord is set, the detail rows are shown.
     * Otherwise only an error is shown: the failed text when isMatchCase is set, and the timed-out
     * text when only isWholeWord is.
     */
    public static String buildAnalysisHtml(AnalysisSettings analysisSettings)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(
            "<html><body style=\"font-family:Verdana;\">");
        buffer.append(
            buildAnalysisRow("kw.analysis.url", analysisSettings.getTitleText()));
        buffer.append(buildAnalysisRow("kw.analysis.returncode",
                                       "" + analysisSettings.getRank()));

        // Both flags must be false for the details; either one alone switches to the error branch.
        if (!analysisSettings.isMatchCase() && !analysisSettings.isWholeWord()) {
            buffer.append(buildAnalysisRow("kw.analysis.parentdomain",
                                           TextEscaper.getParentDomain(
                analysisSettings.getTitleText())));
            buffer.append(buildAnalysisRow("kw.analysis.ip",
                                           analysisSettings.getDescription()));

            // getMaxLength is divided by 1024 with integer division, so 307200 gives 300, which
            // exceeds 200 and adds a warning, while 205823 gives 200 and does not.
            buffer.append(buildAnalysisRow("kw.analysis.pagesize",
                                           "" +
                analysisSettings.getMaxLength()/1024));
            if (analysisSettings.getMaxLength()/1024 > MAX_PAGE_SIZE_KB) {
                buffer.append(buildWarningHtml(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                        "kw.analysis.pagetoolarge"),
                        LocalizedStrings.format(AbstractApplication.getResourceBundle(), "kw.analysis.pagetoolarge1", "" +
                        analysisSettings.getMaxLength()/1024)));
            }

            buffer.append(buildAnalysisRow("kw.analysis.title",
                                           analysisSettings.getKeyword()));
            // getKeyword must not be null here, since its length is read. A length over 80 adds a
            // warning that states both the length and the limit.
            if (analysisSettings.getKeyword().length() > MAX_TITLE_LENGTH) {
                buffer.append(buildWarningHtml(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                        "kw.analysis.title.too.long"),
                        LocalizedStrings.format(AbstractApplication.getResourceBundle(), "kw.analysis.title.too.long1", "" +
                        analysisSettings.getKeyword().length(), "" + MAX_TITLE_LENGTH)));
            }
            buffer.append(buildAnalysisRow("kw.analysis.mdesc",
                                           analysisSettings.getSuffix()));
            buffer.append(buildAnalysisRow("kw.analysis.mauthor",
                                           analysisSettings.getLabel()));
            // An empty label adds a warning, while the row itself is dropped because
            // buildAnalysisRow skips blank values.
            if (analysisSettings.getLabel().length() == 0) {
                buffer.append(buildWarningHtml(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                        "kw.analysis.meta.author.notfound"),
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.meta.author.notfound1")));
            }
            buffer.append(buildAnalysisRow("kw.analysis.mkeywords",
                                           analysisSettings.getPattern()));
            // An empty pattern warns that keywords were not found. Otherwise a length over 500
            // warns that they are too long, so at most one of the two warnings appears.
            if (analysisSettings.getPattern().length() == 0) {
                buffer.append(buildWarningHtml(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                        "kw.analysis.meta.kw.notfound"),
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.meta.notfound1")));
            } else if (analysisSettings.getPattern().length() > MAX_KEYWORDS_LENGTH) {
                buffer.append(buildWarningHtml(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                        "kw.analysis.meta.kw.too.long"),
                        LocalizedStrings.format(AbstractApplication.getResourceBundle(), "kw.analysis.meta.kw.too.long1", "" +
                        analysisSettings.getPattern().length(), "" + MAX_KEYWORDS_LENGTH)));
            }
            buffer.append(buildAnalysisRow("kw.analysis.mrobots",
                                           analysisSettings.getTooltip()));
            if (analysisSettings.getTooltip().length() == 0) {
                buffer.append(buildWarningHtml(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
                        "kw.analysis.meta.robots.notfound"),
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.meta.notfound1")));
            }
            // The exact-match flag is shown as localized yes or no, so this row always appears.
            buffer.append(buildAnalysisRow("kw.analysis.nofollow",
                                       LocalizedStrings.getString(resourceBundle, (analysisSettings.isExactMatch() ? "yes" : "no"))));
                    // Negative counts and positions show the localized n.a instead of a number, so
                    // these rows appear even for -1.
                    buffer.append(buildAnalysisRow("kw.analysis.pagerank",
                                           (analysisSettings.getCount() >= 0 ?
                                            "" + analysisSettings.getCount() : LocalizedStrings.getString(resourceBundle, "n.a"))));
                    buffer.append(buildAnalysisRow("kw.analysis.alexarank",
                                           (analysisSettings.getPosition() >= 0 ?
                                                    "" + analysisSettings.getPosition() : LocalizedStrings.getString(resourceBundle, "n.a"))));
        } else {
            // The error text is written without escaping, in bold red.
            String error = null;
            if (analysisSettings.isMatchCase()) {
                error = LocalizedStrings.getString(resourceBundle, "kw.analysis.failed");
            } else {
                error = LocalizedStrings.getString(resourceBundle, "kw.analysis.timedout");
            }
            buffer.append("<b><font color=RED>" + error + "</font></b>");
        }
        buffer.append("</body></html>");
        return buffer.toString();
    }

    /**
     * Neither title nor text is escaped, and a blank line follows the text to separate warnings
     * from the next row.
     */
    private static String buildWarningHtml(String title, String text) {
        return new StringBuffer().append("<b><font color=RED>").append(
                title).append("</font></b>").append("<br>").append(text).append(
                "<br><br>").toString();
    }

    /**
     * Null or whitespace-only values give an empty string, so the row is left out. The value is
     * escaped through TextEscaper, while the label comes from the bundle unescaped.
     */
    private static String buildAnalysisRow(String labelBundleKey, String text) {
        return (text == null || text.trim().length() == 0) ? "" :
                "<b>" + LocalizedStrings.getString(resourceBundle, labelBundleKey) + "</b>" +
                "&nbsp;" + TextEscaper.escapeHtml(text) +
                "<br>";
    }

    /**
     * Reads the component's own background, so even rows match the component and odd rows use the
     * alternate gray.
     */
    public static Color rowBackground(int rowIndex, JComponent comp) {
        return rowBackgroundColor(rowIndex, comp.getBackground());
    }

    /**
     * Row 0 keeps the background and row 1 gets (240, 240, 240). For negative indexes, odd values
     * give -1 from %, so they also get the gray.
     */
    public static Color rowBackgroundColor(int rowIndex, Color background) {
        return (rowIndex % 2 == 0) ?
                background : getAlternateRowColor();
    }

    /**
     * Returns a head element with the same h1, h2, div and body rules as
     * buildProjectGeneralInfoHtml, plus three text classes, style-0 to style-2, going from 18pt
     * bold down to 14pt normal.
     */
    public static String buildStyleHeadHtml()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<head><STYLE type=\"text/css\">");
        buffer.append("h2 {font-size:14px; border-width: 0; text-align: left; text-width:bold; font-family: Verdana; margin-top:10px; margin-bottom: 2px} ");
        buffer.append("h1 {text-align: left; text-width:bold;font-family:Verdana; font-size:16px; margin-top:0px;} ");
        buffer.append("div {font-family:Verdana} ");
        buffer.append("body {font-family:Verdana} ");
        // Custom styles used for HEAD TAG info
        buffer.append(".style-0 { " + "font-family:'Arial'; font-size:18pt; font-weight:bold; color:black; " +
                "vertical-align:middle; text-align:left; }");
        buffer.append(".style-1 { " + "font-family:'Arial'; font-size:16pt; font-weight:bold; color:black; " +
                "vertical-align:middle; text-align:left; }");
        buffer.append(new StringBuilder().append(".style-2 { ").append(
                "font-family:'Verdana'; font-size:14pt; font-weight:normal;" +
                " color:black; vertical-align:middle; text-align:left;").append(" }").toString());

        buffer.append("</STYLE></head>");
        return buffer.toString();
    }

    protected static String buildTableRowPlain(String styleClass, String text)
    {
        return buildTableRowColored(styleClass, text, null);
    }

    protected static String buildTableRowColored(String styleClass, String text, Color backgroundColor)
    {
        // Every row built this way starts with three non-breaking spaces before the text.
        return buildTableRow(styleClass, text, backgroundColor, NBSP + NBSP + NBSP);
    }

    /**
     * A non-null backgroundColor switches styleClass from a class name to an inline style value,
     * so callers that pass a color must pass CSS declarations in styleClass. The color value
     * itself is not written.
     */
    protected static String buildTableRow(String styleClass, String text, Color backgroundColor, String prepend)
    {
        StringBuffer result = new StringBuffer();
        result.append("<tr>");
        // The text is appended unescaped, so callers may include markup.
        if (backgroundColor != null)
        {
            result.append("<td style=\"" + styleClass + "\">" + prepend);
        } else
        {
            result.append("<td class=\"" + styleClass + "\">" + prepend);
        }
        result.append(text);
        result.append("</td></tr>");
        return result.toString();
    }

    /**
     * Localized yes or no from the class bundle, the same strings the summary builders use.
     */
    public static String yesNo(boolean val)
    {
        return val ? LocalizedStrings.getString(resourceBundle, "yes") : LocalizedStrings.getString(resourceBundle, "no");
    }

    /**
     * Returns the user's preference <i>Trim spaces from report name</i> for {@link #TRIM_SPACES_SETTING_KEY}.
     * @return <i>Trim spaces from the report names option</i>
     */
    public static boolean isTrimSpacesFromReportName() {
        return AbstractApplication.GetApplicationStorage().getBoolean(TRIM_SPACES_SETTING_KEY, DEFAULT_FALSE_FLAG);
    }

    /**
     * Enables/disables the trim space from report name preference for user.
     *
     * @param value <b>true</b> to trim space, <b>false</b> otherwise
     */
    public static void setTrimSpacesFromReportName(boolean value) {
        AbstractApplication.GetApplicationStorage().setBoolean(TRIM_SPACES_SETTING_KEY, value);
    }

    /**
     * Creates a PrintWriter (for text file) for the given file and encoding.
     *
     * @param file file to write into
     * @param encoding file encoding
     * @param ascii whether a UTF8 BOM is written first
     * @return {@code java.io.PrintWriter} for the given file and encoding
     */
    public static PrintWriter createWriter(File file, String encoding, boolean ascii) throws IOException {
        // The file is opened, and truncated if it exists, before the flag is checked. The returned
        // writer buffers output, so callers must flush or close it for the text to reach the file.
        OutputStream out = new FileOutputStream(file);
        // If the file is UTF8BOM encoded
        if (ascii) {
            // The three marker bytes are written raw to the stream before the encoding writer
            // wraps it, so they come before any encoded text whatever the encoding.
            out.write(new byte[] { (byte) 0xef, (byte) 0xbb, (byte) 0xbf });
            return new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, encoding)));
        } else {
            return new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, encoding)));
        }
    }

    /**
     * Asks the user to confirm sending the report by email when the report template is set to be sent once.
     * @param report the report template
     * @param formatXmlDate the confirmation message shown to the user
     * @return <b>true</b> if no confirmation is needed or the user confirmed; <b>false</b> otherwise
     */
    public static boolean confirmSendEmail(AbstractReportTemplate report, String formatXmlDate) {
        if (formatXmlDate != null && report != null) {
            // The dialog appears only when a UI is shown, no project update is running and the
            // send-once flag is set. Every other case, including null arguments, lets sending go
            // ahead.
            if (AbstractApplication.ShowUI() && !AbstractProject.isUpdateActive() && report.isSendEmailConfirmation()) {
                // The dialog is parented to the main frame. Closing it without choosing counts as
                // no, since only YES_OPTION returns true.
                int ans =  JOptionPane.showConfirmDialog(AbstractUserInterface.getMainFrame(), formatXmlDate, LocalizedStrings.getString(resourceBundle, "addressbook.email"), JOptionPane.YES_NO_OPTION);
                return (ans == JOptionPane.YES_OPTION);
            }
        }

        return true;
    }

    public static void setInsertCsvQuotes(boolean value) {
        AbstractApplication.GetApplicationStorage().setBoolean(CSV_QUOTE_VALUES_KEY, value);
    }

    public static boolean isInsertCsvQuotes() {
        return AbstractApplication.GetApplicationStorage().getBoolean(CSV_QUOTE_VALUES_KEY, DEFAULT_FALSE_FLAG_ALT);
    }

    /**
     * Null becomes an empty field. With quoting enabled, the value is wrapped in double quotes and
     * each inner quote is doubled, so say "hi" becomes "say ""hi""". Without quoting, the text is
     * returned as it is.
     */
    public static String csvEscape(Object value) {
        if (value == null) {
            return "";
        } else {
            // The preference is read from storage on every call, so a change made during an export
            // affects the fields written after it.
            if (isInsertCsvQuotes()) {
                return "\"" + value.toString().replaceAll("\"", "\"\"") + "\"";
        } else {
                return value.toString();
            }
        }
    }

}
