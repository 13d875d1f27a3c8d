/*
 * Writes a rank-in-time report as XML to the report's output file and, when asked, to a second
 * file whose images are referenced by content ID rather than by path. Each public writing method
 * repeats its output on both writers, main first. The field currentGroupId remembers which <group>
 * element is open. Its key is the search engine ID when grouping is 0 and the query ID otherwise,
 * so consecutive addChart calls sharing a key land in one group. AddFooter writes the closing
 * </report> tag, so it belongs after the last addChart and before Close, and setRows must supply
 * the column dates before any rows are written.
 */
package com.evdevel.awebrank.reports.export3;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.AbstractReportWriter;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.RowsReceiver;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEngine4;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.MultipleDateOutputPanel;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.TextEscaper;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.AbstractList;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import org.jfree.chart.JFreeChart;

/**
 * Receives its column dates through setRows, the RowsReceiver method.
 */
public class XmlReport
   extends AbstractReportWriter
   implements RowsReceiver
{
   /**
    * Source of the report settings, the project and the output file; getSettings and getProject
    * cast what it returns.
    */
   private RankInTimeReport2 reportContext;
   private ResourceBundle resources = Application.getResourceBundle();
   private PrintWriter mainWriter;
   private PrintWriter secondaryWriter;
   /**
    * True when grouping is 0; then groups are keyed by search engine and subgroups by query,
    * otherwise the reverse.
    */
   private boolean singleQueryMode;
   /**
    * Key of the open <group> element, or -1 when none is open. With a secondary writer, only the
    * secondary pass stores the key of a newly opened group, so the main pass, which runs first,
    * sees the same key the secondary pass will.
    */
   private int currentGroupId = -1;
   private boolean hasSecondaryWriter;
   /**
    * Dates heading the value columns. It is null until setRows is called, and writeItems iterates
    * it.
    */
   private Vector columnDates;


   /**
    * Opens the main writer on the file the context prepares and, when requested, the secondary
    * file in the charset chosen for the template's extension. A failure opening either file
    * propagates as the declared Exception.
    */
   XmlReport(RankInTimeReport2 reportContext, boolean hasSecondaryWriter) throws Exception
   {
      this.reportContext = reportContext;
      ReportTemplate settings = getSettings();
      File fOut = this.reportContext.prepareOutputFile();
      String charset = ReportUtils.getReportCharset(settings.getExtension());
      mainWriter = ReportUtils.openReportWriter(fOut, settings);
      if (hasSecondaryWriter)
      {
         // For example "report.html" becomes "reporte.xml". This file holds embedded images and
         // is removed when the JVM exits.
         String secondaryOutputFileName = ReportUtils.getSecondaryXmlPath(settings);
         secondaryWriter = new PrintWriter( new BufferedWriter( new OutputStreamWriter( new FileOutputStream(secondaryOutputFileName ), charset ) ) );
         new File(secondaryOutputFileName).deleteOnExit();

      }
      // Grouping 0 makes addChart use writeQuerySubgroup; any other value uses writeSubgroup.
      singleQueryMode = getSettings().getGrouping() == 0;
      this.hasSecondaryWriter = hasSecondaryWriter;

      // In email mode the shared report caches and the image cache are cleared before any output
      // is written.
      if (getSettings().isEmail())
      {
         ReportUtils.clearCaches();
         ReportUtils.clearImageCache();
      }
   }


   /**
    * Writes the same header to both writers; writeHeader picks image URLs or content IDs by
    * comparing its writer with mainWriter.
    */
   public void AddHeader()
   {
      writeHeader(mainWriter);
      if (hasSecondaryWriter)
      {
         writeHeader(secondaryWriter);
      }
   }


   /**
    * Emits the <reportlocaldata> block of localized labels, icons and colors, then the
    * <reportheader> block. Labels go through escapeXml, while the title and project name only have
    * & replaced by &amp;.
    */
   private void writeHeader(PrintWriter printWriter)
   {
      ReportTemplate settings = getSettings();
      printWriter.println(ReportUtils.buildReportXmlHeader(settings));
      printWriter.println("	<reportlocaldata>");
      if (getSettings().isShowLegend())
      {
         ReportUtils.writeLegend(printWriter, settings);
      }
      printWriter.println("		<legendicons>");
      // The main output links images by URL; the secondary output refers to them by content ID.
      if (printWriter.equals(mainWriter))
      {
         printWriter.print(ReportUtils.buildImageLinksXml(settings));
      }
      else
      {
         printWriter.print(ReportUtils.buildCidImageXml(getSettings().getImagesPath(), getSettings()));
      }
      printWriter.println("		</legendicons>");
      printWriter.println("		<top>" + TextEscaper.escapeXml(LocalizedStrings.getString(resources, "report.gotop")) + "</top>");
      if (printWriter.equals(mainWriter))
      {
         printWriter.println("		<topicon>" + ReportUtils.getToTopImageUrl(settings) + "</topicon>");
      }
      else
      {
         printWriter.println("		<topicon>" + ReportUtils.getToTopImageCid(getSettings()) + "</topicon>");
      }
      if (settings.isComparisonEnabled())
      {
         printWriter.println("		<comparetotext>" + TextEscaper.escapeXml(LocalizedStrings.getString(resources, "compare.to")) + "</comparetotext>");
      }
      // When the alternate color preference is off, the element is still written, holding white
      // instead of the chosen color.
      Color reportAlternateColor = ReportPreferencesPanel.getReportAlternateColor();
      if (!ReportPreferencesPanel.isUseReportAlternateColor())
      {
         reportAlternateColor = Color.WHITE;
      }
      printWriter.println("		<alternate_color>#" + ReportUtils.toHexString(reportAlternateColor) + "</alternate_color>");
      printWriter.println("		<filter>" + TextEscaper.escapeXml(LocalizedStrings.getString(resources, "filter.label")) + "</filter>");
      printWriter.println("		<searchEngines_text>" + TextEscaper.escapeXml(LocalizedStrings.getString(resources, "se.title")) + ":</searchEngines_text>");
      printWriter.println("		<keywords_text>" + TextEscaper.escapeXml(LocalizedStrings.getString(resources, "query.title")) + ":</keywords_text>");
      printWriter.println("		<urls_text>" + TextEscaper.escapeXml(LocalizedStrings.getString(resources, "url.title")) + ":</urls_text>");
      printWriter.println("	</reportlocaldata>");
      printWriter.println("	<reportheader>");
      // The last argument tells the helper whether it is writing the secondary output.
      ReportUtils.writeCompanyDetails(printWriter, getSettings(), printWriter.equals(secondaryWriter));
      printWriter.println("		<title>" + getSettings().getTitle().replaceAll("&","&amp;") + "</title>");
      printWriter.println("		<project>" + getProject().getName().replaceAll("&","&amp;") + "</project>");
      printWriter.println("	</reportheader>");
   }


   public void AddNoDataMessage()
   {
      writeNoDataMessage(mainWriter);
      if (hasSecondaryWriter)
      {
         writeNoDataMessage(secondaryWriter);
      }
   }

   private void writeNoDataMessage(PrintWriter printWriter)
   {
      String noDataMessage = ReportUtils.noDataMessageXml(getSettings());
      // An open group is closed first so the message is not nested inside it; afterwards no group
      // counts as open.
      if (currentGroupId != -1)
      {
         printWriter.println("	</group>");
      }
      printWriter.println(noDataMessage);
      currentGroupId = -1;
   }


   public void AddFooter()
   {
      writeFooter(mainWriter);
      if (hasSecondaryWriter)
      {
         writeFooter(secondaryWriter);
      }
   }

   /**
    * When the context saves without prompting, no </group> is written here and
    * ReportUtils.addNoDataMessage is handed this writer instead. Otherwise any open group is
    * closed. Either way the template footer and </report> follow.
    */
   private void writeFooter(PrintWriter printWriter)
   {
      ReportTemplate settings = getSettings();
      if (reportContext.isSaveWithoutPrompt())
      {
         ReportUtils.addNoDataMessage(this);
      }
      else
         if (currentGroupId != -1)
         {
            printWriter.println("	</group>");
         }
      ReportUtils.writeReportFooter(printWriter,settings);
      printWriter.println("</report>");
   }


   /**
    * Closes the main writer, then the secondary one; nothing may be written after this.
    */
   public void Close()
   {
      closeWriter(mainWriter);
      if (hasSecondaryWriter)
      {
         closeWriter(secondaryWriter);
      }
   }


   public void closeWriter(PrintWriter printWriter)
   {
      printWriter.close();
   }


   /**
    * Looks up the query by ID and writes one subgroup per writer. The main writer always goes
    * first, which the key bookkeeping in currentGroupId relies on.
    */
   @Override
   public void addChart(Integer seID, Integer queryID, AbstractList listValues, JFreeChart chart)
   {
      Query query = getSettings().getQuery(queryID.intValue());
      
      if (singleQueryMode)
      {
         writeQuerySubgroup(mainWriter, seID.intValue(), query, listValues, chart);
      }
      else
      {
         writeSubgroup(mainWriter, seID, query, listValues, chart);
      }

      if (hasSecondaryWriter)
      {
         if (singleQueryMode)
         {
            writeQuerySubgroup(secondaryWriter, seID.intValue(), query, listValues, chart);
         }
         else
         {
            writeSubgroup(secondaryWriter, seID, query, listValues, chart);
         }
      }
      
   }


   /**
    * Writes one search engine subgroup inside a group keyed by query. The subgroup carries the
    * engine name, its search URL and icon, the chart image, an optional competition count and the
    * ranked items.
    */
   private void writeSubgroup(PrintWriter printWriter, int se_ID, Query query, AbstractList list_values, JFreeChart chart)
   {
      boolean items_reported = ((list_values != null) && (list_values.size() != 0));

      // With nothing to report and no group open, there is nothing to write or close.
      if ((!items_reported) && (chart == null) && (currentGroupId == -1))
      {
         return;
      }

      SearchEngineRegistry registry = SearchEngineRegistry.getInstance();
      String subgroup_name = registry.getDisplayNameById(se_ID);

      // For example, with group 7 open and query ID 9, </group> is written and a group for query 9
      // opens, unless this call has nothing to report, in which case the key becomes -1.
      if (isNewGroup(se_ID, query.GetID()))
      {
         if (currentGroupId != -1)
         {
            printWriter.println("	</group>");
         }
         if (!items_reported && (chart == null))
         {
            currentGroupId = -1;
            return;
         }

         printWriter.println("	<group>");
         String queryName = Application.GetQueryPrintableDisplay(query);

         printWriter.println("		<name>" + TextEscaper.escapeXml(queryName) + "</name>");
         
         // Without a secondary writer the main pass records the key. With one, only the secondary
         // pass records it, so the main pass leaves the key unchanged for it.
         if (printWriter.equals(mainWriter))
         {
            if (secondaryWriter == null)
            {
               currentGroupId = query.GetID();
            }
         }
         else
         {
            currentGroupId = query.GetID();
         }
         if (getSettings().isColor())
         {
            printWriter.println("		<color>#"+ReportUtils.toHexString(query.GetColor())+"</color>");
         }
      }

      // having nothing for this query for this se, skipping writing anything
      if (!items_reported && (chart == null))
      {
         return;
      }


      printWriter.println("		<subgroup>");
      printWriter.println("			<name>"+ TextEscaper.escapeXml(subgroup_name) +"</name>");

      ISearchEngine searchEngineObj = null;
      URL tempUrl = null;
      // A failure building the engine URL or icon path is logged at INFO and the subgroup
      // continues without whichever of these elements was not completed.
      try
      {
         searchEngineObj = registry.getEngineById(se_ID);
         String subEngineName = registry.getSubEngineName(se_ID);
         // Engines implementing ISearchEngine4 build the URL through GetQueryURL1, others through
         // GetQueryURL, with the same arguments.
         if (searchEngineObj instanceof ISearchEngine4)
             tempUrl = ((ISearchEngine4)searchEngineObj).GetQueryURL1( query, 0, subEngineName);
         else
             tempUrl = searchEngineObj.GetQueryURL( query, 0, subEngineName);
         printWriter.println("			<sekeyurl>"+TextEscaper.escapeUrl(tempUrl.toString())+"</sekeyurl>");
         printWriter.print("			<seimagepath>");
         if (printWriter.equals(mainWriter))
         {
            printWriter.print(ReportUtils.getImagePath(getSettings(), se_ID));
         }
         else
         {
            printWriter.print(ReportUtils.getEngineImageCid(searchEngineObj, getSettings(), se_ID));
         }
         printWriter.println("</seimagepath>");
      }
      catch (Exception e)
      {
         AbstractApplication.log(Level.INFO, e.getMessage(), e);
      }

      // Empty charts are skipped. The chart is saved as a PNG under the images path; the main
      // output gets the returned path and the secondary output a reference from
      // addEmbeddedImageRef. A failed save is logged and only this element is dropped.
      if ((chart != null) && !ReportUtils.isChartEmpty(chart))
      {
         try
         {
            String chartFilePath = ReportUtils.saveChartAsPng(chart, SearchEngineRegistry.getInstance().getSubEngineName(se_ID), query.GetName(), getSettings().getImagesPath());

            printWriter.print("			<chartimagepath>");

            if (!printWriter.equals(secondaryWriter))
            {
               printWriter.print(chartFilePath);
            }
            else
            {
               printWriter.print(ReportUtils.addEmbeddedImageRef(chartFilePath));
            }
            printWriter.println("</chartimagepath>");
         }
         catch (IOException ioe)
         {
            String msg = LocalizedStrings.format(resources, "html.chart.error", subgroup_name, query.GetName(),
                  getSettings().getOutputFilePath());
            AbstractApplication.log(Level.INFO, msg, ioe);
         }
      }
      // Written only when isNoResults is set. Any exception, including a null value reaching
      // toString, silently drops the element.
      try
      {
         if (getSettings().isNoResults())
         {
            Long competition = getSettings().getCompetition(se_ID, query.GetID());
            printWriter.println("			<competition>"+competition.toString()+"</competition>");
         }
      }
      catch (Exception ex)
      {
      }
      
      // A non-null empty list still produces the item header, with no items.
      if (list_values != null)
      {
         writeItems(printWriter, list_values);
      }

      printWriter.println("		</subgroup>");
   }


   /**
    * Counterpart of writeSubgroup for grouping 0. Groups are keyed by search engine ID and named
    * after the engine, with its icon. Each subgroup is one query with its name, optional color,
    * search URL, chart, competition and items.
    */
   private void writeQuerySubgroup(PrintWriter printWriter, int se_ID, Query query, AbstractList list_values, JFreeChart chart)
   {
      boolean items_reported = ((list_values != null) && (list_values.size() != 0));

      if ((!items_reported) && (chart == null) && (currentGroupId == -1))
      {
         return;
      }

      SearchEngineRegistry registry = SearchEngineRegistry.getInstance();
      String subgroup_name = registry.getDisplayNameById(se_ID);
      // Fetched outside the try block below, so an exception here is not caught in this method.
      ISearchEngine searchEngineObj = registry.getEngineById(se_ID);

      // For example, with engine group 2 open and se_ID 5, </group> is written and a group for
      // engine 5 opens.
      if (isNewGroup(se_ID, query.GetID()))
      {
         if (currentGroupId != -1)
         {
            printWriter.println("	</group>");
         }

         if (!items_reported && (chart == null))
         {
            currentGroupId = -1;
            return;
         }

         printWriter.println("	<group>");
         printWriter.println("		<name>" + TextEscaper.escapeXml(subgroup_name) + "</name>");

         if (printWriter.equals(mainWriter))
         {
            if (secondaryWriter == null)
            {
               currentGroupId = se_ID;
            }
         }
         else
         {
            currentGroupId = se_ID;
         }

         printWriter.print("		<seimagepath>");
         if (!printWriter.equals(secondaryWriter))
         {
            printWriter.print(ReportUtils.getImagePath(getSettings(), se_ID));
         }
         else
         {
            printWriter.print(ReportUtils.getEngineImageCid(searchEngineObj, getSettings(), se_ID));
         }
         printWriter.println("</seimagepath>");
      }

      // having nothing for this query for this se, skipping writing anything
      if (!items_reported && (chart == null))
      {
         return;
      }

      printWriter.println("		<subgroup>");

      String queryName = Application.GetQueryPrintableDisplay(query);

      printWriter.println("			<name>" + TextEscaper.escapeXml(queryName) + "</name>");

      if (getSettings().isColor())
      {
         // The color comes from ReportUtils.getQueryColor with the settings, whereas writeSubgroup
         // uses the query's own color.
         printWriter.println("			<color>#" + ReportUtils.toHexString(ReportUtils.getQueryColor(getSettings(), query)) + "</color>");
      }

      URL tempUrl = null;
      try
      {
         String subEngineName = registry.getSubEngineName(se_ID);
         if (searchEngineObj instanceof ISearchEngine4)
             tempUrl = ((ISearchEngine4)searchEngineObj).GetQueryURL1( query, 0, subEngineName);
         else
             tempUrl = searchEngineObj.GetQueryURL( query, 0, subEngineName);
         printWriter.println("			<sekeyurl>" + TextEscaper.escapeUrl(tempUrl.toString()) + "</sekeyurl>");
      }
      catch (Exception e)
      {
         AbstractApplication.log(Level.INFO, e.getMessage(), e);
      }

      if ((chart != null) && !ReportUtils.isChartEmpty(chart))
      {
         try
         {
            String chartFilePath = ReportUtils.saveChartAsPng(chart, SearchEngineRegistry.getInstance().getSubEngineName(se_ID),
                  query.GetName(), getSettings().getImagesPath());

            printWriter.print("			<chartimagepath>");

            if (!printWriter.equals(secondaryWriter))
            {
               printWriter.print(chartFilePath);
            }
            else
            {
               printWriter.print(ReportUtils.addEmbeddedImageRef(chartFilePath));
            }
            printWriter.println("</chartimagepath>");
         }
         catch (IOException ioe)
         {
            String msg = LocalizedStrings.format(resources, "html.chart.error", subgroup_name, query.GetName(),
                  getSettings().getOutputFilePath());
            AbstractApplication.log(Level.INFO, msg, ioe);
         }
      }
      try
      {
         if (getSettings().isNoResults())
         {
            Long competition = getSettings().getCompetition(se_ID, query.GetID());
            printWriter.println("			<competition>" + competition.toString() + "</competition>");
         }
      }
      catch (Exception ex)
      {
      }

      // Unlike writeSubgroup, the header and items are written only for a non-empty list.
      if (items_reported)
      {
         writeItems(printWriter, list_values);
      }

      printWriter.println("		</subgroup>");
   }


   /**
    * Writes an item header with one <column> per date in columnDates, then one <item> per row
    * holding its URL, an optional color and one <value> per stored position.
    */
   private void writeItems(PrintWriter printWriter, AbstractList list_values)
   {
      printWriter.println("			<itemheader>");
      printWriter.println("				<url>"+TextEscaper.escapeXml(LocalizedStrings.getString(resources, "cr.url"))+"</url>");
      printWriter.println("				<columns>");
      for(JulianDay date : (Vector<JulianDay>)columnDates)
      {
         printWriter.println("					<column>"+AbstractApplication.GetDateFormatter().formatJulianDay(date)+"</column>");
      }
      printWriter.println("				</columns>");
      printWriter.println("			</itemheader>");

      for (MultipleDateOutputPanel.MultipleDateRow curValue : (AbstractList<MultipleDateOutputPanel.MultipleDateRow>)list_values)
      {

         printWriter.println("			<item>");
         printWriter.println("				<url>"+ TextEscaper.escapeUrl(curValue.name) +"</url>");
         
         if (getSettings().isColor())
         {
            printWriter.println("				<urlcolor>#"+ReportUtils.toHexString(curValue.textColor)+"</urlcolor>");
         }         
         
         // The number of values follows the row's positions array, not the size of columnDates.
         for(int dateIndex = 0; dateIndex < curValue.positions.length; dateIndex ++)
         {
            String positionText = null;
            boolean highlight = false;

            int arr_column = curValue.getPosition(dateIndex);
            // When the not-match preference is on and getPosition gives -3, the value is written
            // with an empty position and highlight false.
            if (!ReportPreferencesPanel.isMultipleDateNotMatch() || (arr_column != -3))
            {
               // Stored positions are zero-based: -2 prints as 0, and a stored 4 prints as 5.
               positionText = (curValue.positions[dateIndex] == -2? "0" : Integer.toString(curValue.positions[dateIndex]+1));
                // Each position is compared with the previous date's position; the first column is
                // compared with -2.
                highlight = ReportUtils.isPositionHighlighted(curValue.positions[ dateIndex ], (dateIndex == 0? -2 : curValue.positions[dateIndex-1]), getSettings() );
            }

            printWriter.println("				<value>");
            printWriter.println("					<position>" + (positionText == null ? "" : positionText) + "</position>");
            printWriter.println("					<highlight>" + highlight + "</highlight>");
            printWriter.println("				</value>");
         }

         printWriter.println("			</item>");
      }
   }

   /**
    * A key of -1 means no group is open, so any call opens one. Otherwise the engine ID is
    * compared when grouping is 0, and the query ID when it is not.
    */
   private boolean isNewGroup(int se_ID, int query_ID)
   {
      if (currentGroupId == -1)
      {
         return true;
      }
      if (singleQueryMode)
      {
         return currentGroupId != se_ID ;
      }
      else
      {
         return currentGroupId != query_ID;
      }
   }

   /**
    * Casts the context's settings to ReportTemplate on each call; nothing is cached here.
    */
   private ReportTemplate getSettings()
   {
      return (ReportTemplate) reportContext.getReportSettings();
   }


   private Project getProject()
   {
      return (Project) reportContext.getProject();
   }


   /**
    * Stores the given vector itself; writeItems later iterates it as JulianDay values.
    */
   public void setRows( Vector rows )
   {
      columnDates = rows;
   }
}
