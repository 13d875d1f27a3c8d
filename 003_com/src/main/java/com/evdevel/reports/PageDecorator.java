/*
 * iText page event that decorates each finished page. From the second page on, it draws footerText
 * as a heading just above the top margin with a one-point rule under it. When showPageNumber is
 * set, it also writes the page number in a one-line column just below the bottom margin, placed
 * horizontally by the alignment value.
 */
package com.evdevel.reports;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;

public class PageDecorator extends PdfPageEventHelper {

  private Font font;
  private String footerText;
  private boolean showPageNumber;
  private int alignment;
  private static final int LINE_OFFSET = 5;


  public PageDecorator(String footerText, Font font, boolean showPageNumber, int alignment) {
    super();
    this.footerText = footerText;
    this.font = font;
    this.showPageNumber = showPageNumber;
    this.alignment = alignment;
  }
  
  public void onEndPage(PdfWriter writer, Document document) {
    
    // The text sits 10 points above the top margin and the rule 5 points above it (LINE_OFFSET),
    // so the rule falls between the heading and the page body; the heading is always left-aligned
    // whatever the alignment field says.
    if (writer.getPageNumber() > 1) { //skip the first page
      Phrase header = new Phrase(footerText, font);
      
      
      ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_LEFT,
          header, document.leftMargin(), document.top() + 10 , 0);
      
      PdfContentByte cb = writer.getDirectContent();
      cb.setLineWidth(1f);
      cb.moveTo(document.leftMargin(), document.top() + LINE_OFFSET);
      cb.lineTo(document.right(), document.top() + LINE_OFFSET);
      cb.stroke();
    }

    final boolean showPageNumber = this.showPageNumber;
    final int alignment = this.alignment;
    
    if (showPageNumber) {
      Phrase footer = new Phrase(String.valueOf(writer.getPageNumber()), font);
      PdfContentByte cb = writer.getDirectContent();
      cb.saveState();
      // create a column
      ColumnText ct = new ColumnText(cb);
      // Both y values are bottom minus 5, so the column is a single line spanning the left margin
      // to the right edge; the alignment field only sets where the number sits horizontally.
      ct.setSimpleColumn(document.leftMargin(), document.bottom() - 5,
          document.right(), document.bottom() - 5, 0, alignment);
      ct.addText(footer);
      // A DocumentException from go() is caught and ignored, so a page number that fails to render
      // does not stop the document.
      try {
        // render the column
        ct.go();
        cb.restoreState();
      }
      catch (DocumentException e) {
        // carry on
      }
    }
    
    
  }
}
