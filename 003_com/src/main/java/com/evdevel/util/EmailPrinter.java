/*
 * Prints plain text: printEmail shows the print dialog and, when confirmed, runs a PrinterJob over
 * a TextPrintable. On the first print call TextPrintable splits the text into lines, wraps lines
 * wider than the printable area, and groups them into pages of String arrays; later calls reuse
 * those pages. Each page gets a localized header with its number and the page count. Print
 * failures are logged and shown in an error dialog.
 */
package com.evdevel.util;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.JOptionPane;

public class EmailPrinter {

  public static void printEmail(String text) {

    PageFormat pageFormat = new PageFormat();

    // Set default page format
    PrinterJob job =  PrinterJob.getPrinterJob();
    job.setPrintable(new TextPrintable(text), pageFormat);

    // printDialog returns false on cancel, and then nothing is printed.
    if(job.printDialog()) {
      try {
  job.print();
      } catch (Throwable t) {
                  AbstractApplication.log(Level.INFO, "Could not print email", t);
        JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(),
          LocalizedStrings.format(AbstractApplication.getResourceBundle(), "cannot.print", t.getMessage()),
          LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error"),
          JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  /**
   * Printable implementation that renders text
   */
  static class TextPrintable implements Printable {

    private String text;
    /**
     * Read only once by paginate; the paginated flag stops later print calls from reading the
     * exhausted tokenizer.
     */
    private StringTokenizer lines;
    private Font font = new Font("Monospaced", Font.PLAIN, 9);
    private Vector pages;
    private boolean paginated = false;

    public TextPrintable(String text) {
      this.text = text;
      // Both newline and carriage return split lines, and StringTokenizer returns no empty tokens,
      // so blank lines are dropped.
      lines = new StringTokenizer(text, "\n\r");
      pages = new Vector();
    }

    private void paginate(FontMetrics font, int printAreaWidth, int printAreaHeight) {
      // only paginate once
      if(paginated)
  return;

      paginated = true;

      // One line is reserved for the header; e.g. a 720-high area with a 12-high font gives 60,
      // then 59 body lines.
      int linesPerPage = printAreaHeight / font.getHeight();
      linesPerPage--;

      int pageCount = 0;
      int lineCount = 0;
      Vector pageLines = new Vector();

      while(lines.hasMoreTokens()) {
        String line = lines.nextToken();

        int width = font.stringWidth(line);

        // wrap line
        while(width > printAreaWidth) {
          // trim the last line
          String newLine = line;
          String trimmed = "";
          while(width > printAreaWidth) {
            int lastSpace = newLine.lastIndexOf(' ');
            if(lastSpace == -1)
              lastSpace = Math.min(printAreaWidth, newLine.length() - 1);
              // Only the assignment above belongs to the if; these lines run on every pass.
              trimmed = newLine.substring(0, lastSpace);
              width = font.stringWidth(trimmed);
              newLine = trimmed;
            }

            pageLines.add(trimmed);
            lineCount++;
            // A full page is copied into an array and a new Vector is started.
            if(pageLines.size() == linesPerPage) {
              String[] pageLinesStrings = new String[pageLines.size()];
              for(int ii = 0; ii < pageLines.size(); ii++)
                pageLinesStrings[ii] = (String)pageLines.get(ii);
                pages.add(pageLinesStrings);

                pageLines = new Vector();

                pageCount++;
                lineCount = 0;
            }

            // The remainder is trimmed, dropping the space where the line was split.
            line = line.substring(trimmed.length(), line.length()).trim();
            width = font.stringWidth(line);
          }

          pageLines.add(line);
          if(pageLines.size() == linesPerPage) {
            String[] pageLinesStrings = new String[pageLines.size()];
            for(int ii = 0; ii < pageLines.size(); ii++)
              pageLinesStrings[ii] = (String)pageLines.get(ii);
              pages.add(pageLinesStrings);

              pageLines = new Vector();

              pageCount++;
              lineCount = 0;
          }
        }

        // After the last token, the lines left over become the final page.
        String[] pageLinesStrings = new String[pageLines.size()];
        for(int ii = 0; ii < pageLines.size(); ii++)
          pageLinesStrings[ii] = (String)pageLines.get(ii);
          pages.add(pageLinesStrings);
      }

      private String[] getPage(int pageNumber) {
        // A null here makes print return NO_SUCH_PAGE, which ends the job.
        if(pageNumber >= pages.size())
          return null;
          return (String[])pages.get(pageNumber);
      }

      /**
      * Print the specified page
      */
      public int print(Graphics g, PageFormat pg, int pageNumber) {
        Graphics2D g2d = (Graphics2D)g;

        // move to top-left corner of the imageable area to avoid printer dependencies
        g2d.translate(pg.getImageableX(), pg.getImageableY());

        g2d.setFont(font);

        // Taken after the translate; only the first call's values reach paginate.
        int printAreaWidth = (int)g2d.getClipBounds().getWidth();
        int printAreaHeight = (int)g2d.getClipBounds().getHeight();
        FontMetrics fontMetrics = g2d.getFontMetrics(font);

        // paginate text
        paginate(fontMetrics, printAreaWidth, printAreaHeight);

        int fontHeight = fontMetrics.getHeight();
        int fontAscent = fontMetrics.getAscent();

        // get text for this page
        String[] pageLines = getPage(pageNumber);
        if(pageLines == null)
          return Printable.NO_SUCH_PAGE;

        // print page head information
        g2d.drawString(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "print.head", "" + (pageNumber + 1), "" + pages.size()), 0, fontHeight);

        // print page lines
        int currentHeight = fontHeight + fontAscent;
        for(int ii = 0; ii < pageLines.length; ii++) {
          g2d.drawString(pageLines[ii], 0, currentHeight);
          currentHeight += fontAscent;
        }

        return Printable.PAGE_EXISTS;
      }
    }
  }
