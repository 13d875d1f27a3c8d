package com.evdevel.awebrank.reports;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.Color;

/**
 * Page event that draws a header text and line on every page after the first one, and a footer with the legend and
 * the page number at the bottom of each page.
 */
public class PageNumberFooter extends PdfPageEventHelper {
	/**
	 * If set to true the legend table uses eight columns, otherwise six columns.
	 */
	boolean wideLayout;

	/**
	 * If false the legend is not drawn on the current page. It will reset to default: true.
	 * @see PageNumberFooter#skipNextPage
	 */
	private boolean skipFooter = true;

	/**
	 * The text to draw at the top of a page as a header.
	 */
	private String footerText;

	/**
	 * The gap to leave between the header text and the header line.
	 */
	private static final int FOOTER_GAP = 5;

	/**
	 * Instantiates a new PageNumberFooter with the certain title for this page.
	 */
	public PageNumberFooter(String footerText) {
		super();
		this.footerText = footerText;
	}

	/**
	 * Instantiates a new PageNumberFooter with the certain title for this page.
	 * @param aWideLayout
	 *            if true the legend will be drawn on eight columns, otherwise it will be drawn on six columns
	 */
	public PageNumberFooter(boolean aWideLayout, String footerText) {
		super();
		wideLayout = aWideLayout;
		this.footerText = footerText;
	}

	/**
	 * If set the legend will not be drawn at the next page.
	 */
	public void skipNextPage() {
		skipFooter = false;
	}

	/**
	 * This will draw the footer on this page and a header text on all pages after the first one.
	 */
	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		try {
			if (writer.getPageNumber() > 1) {
				Font font = ReportUtils.getCachedFont(10, Font.NORMAL, Color.BLACK);
				Phrase phrase = new Phrase(footerText, font);
				ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_LEFT, phrase, document.leftMargin(), document.top() + 10, 0);
				
				//Draw the line
				PdfContentByte directContent = writer.getDirectContent();
				directContent.setLineWidth(1);
				directContent.moveTo(document.leftMargin(), document.top() + FOOTER_GAP);
				directContent.lineTo(document.right(), document.top() + FOOTER_GAP);
				directContent.stroke();
			}
			Rectangle pageSize = document.getPageSize();
			PdfPTable pageTable = new PdfPTable(1);
			PdfPCell cell;
			PdfPTable table5 = null;
			if (wideLayout) {
				// The widths are relative. Each narrow column of 4 is followed by a wide one of
				// 20, and the table fills 70% of its cell.
				table5 = new PdfPTable(8);
                table5.setWidths(new float[] {4, 20, 4, 20, 4, 20, 4, 20});
			} else {
				table5 = new PdfPTable(6);
				table5.setWidths(new float[] {4, 20, 4, 20, 4, 20});
			}
			table5.setWidthPercentage(70);
			// A true value means the legend is drawn. skipNextPage clears it for exactly one page,
			// and the else branch sets it back.
			if (skipFooter) {
				ReportUtils.addLegend(table5, wideLayout);
				cell = new PdfPCell(table5);
				cell.setBorder(Rectangle.NO_BORDER);
				cell.setHorizontalAlignment(Element.ALIGN_CENTER);
				pageTable.addCell(cell);
			} else {
				skipFooter = true;
			}
			//Adding current page number at the bottom
			Phrase p1 = new Phrase(String.valueOf(document.getPageNumber()));
			cell = new PdfPCell(p1);
			cell.setBorder(Rectangle.NO_BORDER);
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			pageTable.addCell(cell);
			// The footer spans the width between the margins. writeSelectedRows with 0 and -1
			// writes every row, with the top edge placed at the bottom margin.
			pageTable.setTotalWidth(pageSize.getWidth() - document.leftMargin() - document.rightMargin());
			pageTable.writeSelectedRows(0, -1, document.leftMargin(), document.bottomMargin(), writer.getDirectContent());
		} catch (Exception e) {
			// onEndPage cannot throw checked exceptions, so they are wrapped in iText's runtime
			// ExceptionConverter.
			throw new ExceptionConverter(e);
		}
	}
}
