package com.evdevel.awebrank.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainRow;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.project.Project;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.util.FileUtils;
import com.evdevel.util.ReportHtmlHelper;
import com.evdevel.util.TextEscaper;
import com.evdevel.util.XmlUtils;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPTable;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractList;
import java.util.Collection;
import java.util.logging.Level;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import org.jfree.chart.JFreeChart;

public class ReportUtils extends ReportHtmlHelper
{

   static private int exportMode;

   private static String noResultsHtml(AbstractReportTemplate template, String divTags)
   {
      StringBuffer retVal = new StringBuffer();
      retVal.append("<div>"); // NON-NLS
      retVal.append(divTags);
      retVal.append("<b>");  // NON-NLS
      retVal.append(com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), "custom.report.nores") + ": ");  // NON-NLS
      retVal.append("</b>"); // NON-NLS

      retVal.append(com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), template.isNoResults() ? "yes" : "no"));   // NON-NLS

      retVal.append("</div>"); // NON-NLS

      return retVal.toString();
   }

   private static String visibilityHtml(AbstractReportTemplate template, String divTags)
   {
      StringBuffer retVal = new StringBuffer();
      retVal.append("<div>"); // NON-NLS
      retVal.append(divTags);
      retVal.append("<b>");  // NON-NLS
      retVal.append(com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), "insert.visibility") + ": ");  // NON-NLS
      retVal.append("</b>"); // NON-NLS

      retVal.append(com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), ((ReportTemplate) template).isInsertVisibility() ? "yes" : "no"));   // NON-NLS

      retVal.append("</div>"); // NON-NLS

      retVal.append("<div>"); // NON-NLS
      retVal.append(divTags);
      retVal.append("<b>");  // NON-NLS
      retVal.append(com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), "overview.one.table") + ": ");  // NON-NLS
      retVal.append("</b>"); // NON-NLS

      retVal.append(com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), ((ReportTemplate) template).isOverviewOneTable() ? "yes" : "no"));   // NON-NLS

      retVal.append("</div>"); // NON-NLS

      // The page-break setting is listed only for extensions 0 and 1.
      int reportType = ((ReportTemplate) template).getExtension();

      if (reportType == 0 || reportType == 1)
      {
         retVal.append("<div>"); // NON-NLS
         retVal.append(divTags);
         retVal.append("<b>");  // NON-NLS
         retVal.append(com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), "overview.page.break") + ": ");  // NON-NLS
         retVal.append("</b>"); // NON-NLS

         retVal.append(com.evdevel.util.LocalizedStrings.format7(Application.getResourceBundle(), ((ReportTemplate) template).isInsertPageBreak() ? "yes" : "no"));   // NON-NLS

         retVal.append("</div>"); // NON-NLS

      }

      return retVal.toString();

   }

   /**
    * Upload happens only when the template asks for FTP; the second uploader argument is passed as
    * null.
    */
   public static void exportReport(Project project, ReportTemplate template)
   {
      if (template.isUseFtp())
      {
         FtpReportUploader ftpUploader = new FtpReportUploader(project, null);
         ftpUploader.upload(template);
      }
   }

   /**
    * Returns false for a null collection instead of throwing.
    */
   public static boolean isValidIndex(Collection list, int index)
   {
      return (list == null) ? false : index >= 0 && index < list.size();
   }

   /**
    * Does nothing unless email is enabled. When FTP upload is combined with notify-email, the
    * email is sent elsewhere as a notification, so this path returns early. The confirmation
    * prompt appears only with a UI and outside silent mode; declining aborts the send.
    */
   public static void sendReport(Project project, ReportTemplate template, boolean reportWasSuccessfullyGenerated)
   {
      if (!template.isEmail())
         return;

      boolean onlyNotify = template.isUseFtp() && template.isNotifyEmail();
      if (onlyNotify)
         return;

      if (Application.ShowUI() && !Project.isSilentMode() && !confirmSendEmail(template,
                      com.evdevel.util.LocalizedStrings.format7(resourceBundle, "send.report.to.quest")))
         return;


      // Only an extension-2 report that was produced from a template file, generated successfully
      // and not zipped is run through the XSLT step before mailing. A failure here is logged and
      // the email is still sent.
      if (template.isTemplateFileUsed() && template.getExtension() == 2 && reportWasSuccessfullyGenerated && !template.isZip())
      {
         try
         {
            transformReport(template);

            String fileUrl = FileUtils.toUrl(new File(template.getOutputFilePath())).toString().replaceAll(".xml", "e.xml");
            new File(fileUrl).deleteOnExit();
         } catch (Exception e)
         {
            AbstractApplication.log2(Level.INFO, e.getMessage(), e);
         }
      }
      EmailReportSender emailSender = new EmailReportSender(project);
      emailSender.sendReport(template, project);
   }


   /**
    * The localized message is cut before its last colon. For example, "abc: x" becomes "abc". The
    * url list is omitted for the competition report.
    */
   public static String noDataMessageXml(ReportTemplate template)
   {
      Object params = null;

      StringBuffer buf = new StringBuffer();
      buf.append("	<noDataMessage>" + Application.LINE_SEPARATOR);// NON-NLS

      if (template != null)
      {
         String msg = com.evdevel.util.LocalizedStrings.format7(resourceBundle, "report.nodata");
         buf.append("		<message>"); // NON-NLS

         if (msg.lastIndexOf(':') != -1)
            buf.append(msg.substring(0, msg.lastIndexOf(':')));
         else
            buf.append(msg);

         buf.append("</message>" + Application.LINE_SEPARATOR);// NON-NLS

         buf.append("		<filter>" + template.getFilterName() + "</filter>" + Application.LINE_SEPARATOR);// NON-NLS

         buf.append("		<searchEngines>" + Application.LINE_SEPARATOR);// NON-NLS
         buf.append(listElementsXml(template.getAllVisibleJoined(), "se")); // NON-NLS
         buf.append("		</searchEngines>" + Application.LINE_SEPARATOR);// NON-NLS

         buf.append("		<keywords>" + Application.LINE_SEPARATOR);// NON-NLS
         buf.append(listElementsXml(template.getAllUrlsJoined(), "keyword")); // NON-NLS
         buf.append("		</keywords>" + Application.LINE_SEPARATOR);// NON-NLS

         // report type 6 is the competition report
         if (template.getReportType() != 6)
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

   /**
    * Items are split on ", " and each one is XML-escaped. Empty input still produces one empty
    * element.
    */
   private static String listElementsXml(String el, String tagName)
   {
      StringBuffer xml = new StringBuffer();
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

   /**
    * Unlike noDataMessageXml, this keeps the last colon in the message. boldText wraps the labels
    * in <B> tags for HTML output.
    */
   public static String buildFilterSummary(ReportTemplate template, String lineEnd, String tab, boolean boldText)
   {
      StringBuffer buf = new StringBuffer();

      if (template != null)
      {
         String msg = com.evdevel.util.LocalizedStrings.format7(resourceBundle, "report.nodata");

         if (msg.lastIndexOf(':') != -1)
            buf.append(msg.substring(0, msg.lastIndexOf(':') + 1));
         else
            buf.append(msg);

         buf.append(lineEnd);

         if (!boldText)
            buf.append(com.evdevel.util.LocalizedStrings.format7(resourceBundle, "filter.label"));// NON-NLS
         else
            buf.append("<B>").append(com.evdevel.util.LocalizedStrings.format7(resourceBundle, "filter.label")).append("</B>");// NON-NLS

         buf.append(" ").append(template.getFilterName());// NON-NLS
         buf.append(lineEnd);

         if (!boldText)
            buf.append(com.evdevel.util.LocalizedStrings.format7(resourceBundle, "se.title")).append(": ");// NON-NLS
         else
            buf.append("<B>").append(com.evdevel.util.LocalizedStrings.format7(resourceBundle, "se.title")).append(": ").append("</B>");// NON-NLS
         buf.append(lineEnd);
         buf.append(joinWithDecorations(template.getAllVisibleJoined(), ", ", lineEnd, tab));// NON-NLS
         buf.append(lineEnd);

         if (!boldText)
            buf.append(com.evdevel.util.LocalizedStrings.format7(resourceBundle, "query.title")).append(": ");// NON-NLS
         else
            buf.append("<B>").append(com.evdevel.util.LocalizedStrings.format7(resourceBundle, "query.title")).append(": ").append("</B>");// NON-NLS
         buf.append(lineEnd);
         buf.append(joinWithDecorations(template.getAllUrlsJoined(), ", ", lineEnd, tab));// NON-NLS

         // report type 6 is the competition report
         if (template.getReportType() != 6)
         {
            buf.append(lineEnd);
            if (!boldText)
               buf.append(com.evdevel.util.LocalizedStrings.format7(resourceBundle, "url.title")).append(": ");// NON-NLS
            else
               buf.append("<B>").append(com.evdevel.util.LocalizedStrings.format7(resourceBundle, "url.title")).append(": ").append("</B>");// NON-NLS
            buf.append(lineEnd);
            buf.append(joinWithDecorations(template.getSelectedSeNames(), ", ", lineEnd, tab));// NON-NLS
         }
      }

      return buf.toString();
   }

   /**
    * delim is used as a regex. Each item is prefixed with the decoration and followed by the line
    * end. For example, "a, b" with tab "\t- " and "\n" gives "\t- a\n\t- b\n".
    */
   private static String joinWithDecorations(String text, String delim,
                                             String delimiter, String decoration)
   {
      String[] strings = text.split(delim);

      StringBuffer result = new StringBuffer();
      for (int i = 0; i < strings.length; i++)
      {
         result.append(decoration).append(strings[i]).append(delimiter);
      }
      return (result.toString());
   }

   /**
    * Positions are zero-based: 0 is shown as "1". Any negative position means no rank and yields
    * an empty string.
    */
   public static String formatRankPosition(int pos)
   {
      StringBuffer buf = new StringBuffer();

      if (pos < 0)
         return "";
      else
         buf.append(Integer.toString(pos + 1));

      return buf.toString();
   }

   private static boolean isStandardLayout(ReportTemplate template)
   {
      boolean isNotTableData = template.getReportType() != 2;
      boolean isSingleChart = !template.isShowLegend();
      boolean isOverviewHideData = (template.isHideDataEnabled() &&
                                    template.getReportType() == 2);
      return !((isNotTableData && isSingleChart) || isOverviewHideData);
   }

   /**
    * The TransformerFactory implementation is chosen when newInstance runs, so the system property
    * must be set before that call. It is then set to the built-in XSLTC factory, which every later
    * lookup in the JVM will use. The CSS copy and the result file are both removed when the JVM
    * exits.
    */
   static public void transformReport(ReportTemplate template) throws TransformerException, IOException
   {
      String cssFilePath = getStylesFilePath();
      File cssFile = new File(cssFilePath);
      FileUtils.copyFile(new File(getTransformsDir() + "styles.css"), cssFile);
      cssFile.deleteOnExit();
      // The input XML URL is derived by replacing ".html" with "e.xml" in the output path. The
      // pattern is a regex, so its dot matches any character.
      String xmlFileUrl = FileUtils.toUrl(new File(template.getOutputFilePath())).toString().replaceAll(".html", "e.xml");
      String resultFilePath = template.getResultFilePath();

      System.setProperty("javax.xml.transform.TransformerFactory", AbstractApplication.transformerFactoryClass);

      TransformerFactory factory = TransformerFactory.newInstance();

      File xsltFile = new File(template.getTemplateFilePath2());
      Transformer transformer = factory.newTransformer(new StreamSource(xsltFile.toURI().toString()));

      System.setProperty("javax.xml.transform.TransformerFactory", "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");

      transformer.transform(new StreamSource(xmlFileUrl), new StreamResult(new FileOutputStream(resultFilePath)));
      new File(resultFilePath).deleteOnExit();
   }

   /**
    * The report type selects the transforms subfolder and the schema base name. In multi-date
    * mode, types 0, 3 and 4 use their "intime" variants. The application setting decides between a
    * .dtd and an .xsd extension.
    */
   static public String loadSchema(ReportTemplate template)
   {
      String rankTransformsDir = getTransformsDir();
      int reportType = template.getReportType();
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

      // If converting the path to a URL fails, the bare schema file name is returned instead.
      File schemaFileName = new File(rankTransformsDir + File.separator + schemaFile);
      String normalizedName = schemaFile;
      try
      {
         normalizedName = TextEscaper.normalizeText(FileUtils.toUrl(schemaFileName).toString());
      } catch (Exception e)
      {
         AbstractApplication.log2(Level.INFO, e.getMessage(), e);
      }
      return normalizedName;
   }

   /**
    * total stays null when the two-argument constructor is used.
    */
   public static class RankSlice
   {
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

   /**
    * This is a sentinel for empty cells, recognised by comparing its URL.
    */
   public static final RankData emptyRankData = new RankData("", -1, -1, -1, -1);

   /**
    * Returns {current, previous} for the column type at types[index]. Types 5 to 9 use the row's
    * own value for both, so their change is always zero. Types 16 and 17 leave previous at 0.
    * Where a previous row or domain data is absent, the missing values stay 0.
    */
   public static float[] getRankValues(DomainRow row, int index, int[] types)
   {
      float currentValue = 0;
      float previousValue = 0;
      int type = types[index];
      DomainRow previousRow = row.getPreviousRow();

      switch (type)
      {
         case 0:
         {
            currentValue = row.getCurrentRank();
            if (previousRow != null)
               previousValue = previousRow.getCurrentRank();
            break;
         }
         case 1:
         {
            currentValue = row.getBestRank();
            if (previousRow != null)
               previousValue = previousRow.getBestRank();
            break;
         }
         case 2:
         {
            currentValue = row.getMinRank();
            if (previousRow != null)
               previousValue = previousRow.getMinRank();
            break;
         }
         case 3:
         {
            currentValue = row.getAverageRank();
            if (previousRow != null)
               previousValue = previousRow.getAverageRank();
            break;
         }
         case 4:
         {
            currentValue = row.getTrend();
            if (previousRow != null)
               previousValue = previousRow.getTrend();
            break;
         }
         case 5:
         {
            currentValue = row.getVisibility();
            previousValue = row.getVisibility();
            break;
         }
         case 6:
         {
            currentValue = row.getSampleCount();
            previousValue = row.getSampleCount();
            break;
         }
         case 7:
         {
            currentValue = row.getSumValue();
            previousValue = row.getSumValue();
            break;
         }
         case 8:
         {
            currentValue = row.getMinValue();
            previousValue = row.getMinValue();
            break;
         }
         case 9:
         {
            currentValue = row.getMaxValue();
            previousValue = row.getMaxValue();
            break;
         }
         case 10:
         {
            currentValue = row.getSearchVolume();
            if (previousRow != null)
               previousValue = previousRow.getSearchVolume();
            break;
         }
         case 11:
         {
            currentValue = row.getTrafficValue();
            if (previousRow != null)
               previousValue = previousRow.getTrafficValue();
            break;
         }
         case 12:
         {
            currentValue = row.getClickValue();
            if (previousRow != null)
               previousValue = previousRow.getClickValue();
            break;
         }
         case 13:
         {
            currentValue = row.getImpressionValue();
            if (previousRow != null)
               previousValue = previousRow.getImpressionValue();
            break;
         }
         case 14:
         {
            currentValue = row.getRelevanceValue();
            if (previousRow != null)
               previousValue = previousRow.getRelevanceValue();
            break;
         }
         case 15:
         {
            currentValue = row.getRankLevel();
            if (previousRow != null)
               previousValue = previousRow.getRankLevel();
            break;
         }
         case 16:
         {
            currentValue = row.getKeywordCount();
            break;
         }
         case 17:
         {
            currentValue = row.getUrlCount();
            break;
         }
         // A page of "" or "/" is the domain root, so domain-level values are used instead of
         // page-level ones.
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
               currentValue = domainPage.GetDomainMozRank().GetPageRank();
               previousValue = domainPage.GetDomainMozRank().GetPrevPageRank();
            }
            break;
         }
         case 22:
         {
            currentValue = row.getTotalVisibility();
            if (previousRow != null)
               previousValue = previousRow.getTotalVisibility();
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

   /**
    * mkdir creates only the last directory level, so the parent must already exist. For email
    * reports, images are copied in either mode, with the flag true only in mode 0.
    */
   public static void ensureOutputDir(ReportTemplate template)
   {
      File outputDir = new File(template.getImagesPath());
      if (!outputDir.exists())
         outputDir.mkdir();

      if (template.isEmail())
         copyImages(outputDir, exportMode == 0);
      else if (exportMode == 0)
         copyImages(outputDir, true);
   }

   /**
    * This uses the same set-then-reset sequence for the TransformerFactory property as
    * transformReport. The stylesheet is read with any UTF-8 BOM skipped, and its system id is set
    * to the XSLT file so that relative includes and imports resolve next to it.
    */
   public static boolean generateReportFile(ReportTemplate template) throws IOException, TransformerException
   {
      System.setProperty("javax.xml.transform.TransformerFactory", AbstractApplication.transformerFactoryClass);

      TransformerFactory factory = TransformerFactory.newInstance();

      File xsltFile = new File(template.getTemplateFilePath2());
      InputStream ins = XmlUtils.skipUtf8Bom(new FileInputStream(xsltFile));
      StreamSource transformerSource = new StreamSource(ins);
      transformerSource.setSystemId(xsltFile);
      Transformer transformer = factory.newTransformer(transformerSource);

      System.setProperty("javax.xml.transform.TransformerFactory",
                         "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");


      // styles.css is copied next to the generated HTML so relative stylesheet links in the output
      // resolve.
      FileUtils.copyFile(new File(getTransformsDir() + "styles.css"), new File(template.getBaseDir() + File.separator + "styles.css")); // NON-NLS

      String htmlFilePath = template.getBaseDir();

      // This avoids a doubled separator when the base directory already ends with one.
      if(htmlFilePath.endsWith(File.separator))
      {
         htmlFilePath = htmlFilePath + getHtmlFileName(template);
      }
      else
      {
         htmlFilePath = htmlFilePath + File.separator + getHtmlFileName(template);
      }

      // replaceFirst takes a regex, so the "." in ".html" matches any character. Only the first
      // match is replaced.
      String xmlFilePath = template.getOutputFilePath().replaceFirst(".html", ".xml");

      FileInputStream fins = new FileInputStream(xmlFilePath);
      InputStream himp = XmlUtils.skipUtf8Bom(fins);
      StreamSource xmlSource = new StreamSource(himp);
      FileOutputStream fos = new FileOutputStream(htmlFilePath);
      StreamResult htmlResult = new StreamResult(fos);
      // The intermediate XML is deleted after transformation. The return value reports only
      // whether the HTML file exists afterwards.
      transformer.transform(xmlSource, htmlResult);
      File xmlFile = new File(xmlFilePath);
      xmlFile.delete();
      himp.close();
      fins.close();
      htmlResult.getOutputStream().close();
      xmlSource.getInputStream().close();
      fos.close();
      return new File(htmlFilePath).exists();
   }

   /**
    * A null entry shows "?", and the shared emptyRankData placeholder (matched by URL) shows an
    * empty cell. A negative position shows "-". The change symbol is added only when comparison is
    * on and a previous-day reference exists (not -1).
    */
   public static String formatOverviewPosition(OverviewRankData orData, ReportTemplate template)
   {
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

   /**
    * Unlike formatOverviewPosition, the change symbol is always considered here; the template is
    * not consulted. "-" and "?" symbols are suppressed.
    */
   public static String formatPositionChange(int pos, int prev, ReportTemplate template)
   {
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

   /**
    * These values are one-based ranks, not zero-based positions. Here 0 means unranked and is
    * shown as "-". An empty move symbol is also suppressed.
    */
   public static String formatRankWithChange(int pos, int prev)
   {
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

}
