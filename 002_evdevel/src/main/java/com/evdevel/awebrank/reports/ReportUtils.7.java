/*
 * Static helpers for building rank reports: PDF table cells with rank and change icons,
 * fixed-width text columns, Excel palette colour matching, rank range filters, number formatting
 * and search result URLs. The change-icon methods share one set of lazily loaded static Image
 * fields, so an icon is read from the classpath the first time any of them needs it and reused
 * after that. findPaletteIndex keeps its own static lookup tables across calls. loadImageSettings
 * sets the image path fields from application storage and must run before anything reads them.
 */
package com.evdevel.awebrank.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.db.PageRank;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.prefs.ReportColors;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEngine4;
import com.evdevel.awebrank.searchengine.ISearchEnginePageN;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.reports.topsites.CellData;
import com.evdevel.util.ColorUtil;
import com.lowagie.text.Chunk;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import org.apache.poi.hssf.util.HSSFColor;

public class ReportUtils extends ColorUtil
{

	/**
	 * Copies a resource found in one of the named jars to a local file, creating parent folders
	 * first. It returns silently when either path is null or no URL is found. An IOException is
	 * only logged, so the caller cannot tell a failed copy apart from a good one, and a partly
	 * written file may be left behind.
	 */
	public static void copyJarResource(String resourcePath, String localPath, boolean background)
	{
		if (resourcePath == null || localPath == null)
			return;
		
		URL srcUrl = Application.GetURLOfImageFromJar(resourcePath, background, "awr.jar", SearchEngineRegistry.getJarName(), "awrse.jar");
		if (srcUrl == null)
			return;
		
		File outputFile = new File(localPath);
		if (outputFile.getParentFile() != null)
			outputFile.getParentFile().mkdirs();
		
		FileOutputStream outputStream = null;
		InputStream inputStream = null;
		
		int bufferSize = 512;
		byte[] buffer = new byte[bufferSize];
		
		try
		{
			inputStream = srcUrl.openStream();
			outputStream = new FileOutputStream(localPath);
			int bytesRead;
			// read returns -1 at end of stream, which ends the loop; the 512-byte buffer is never
			// empty, so a 0 result cannot occur here.
			while ((bytesRead = inputStream.read(buffer)) > 0)
				outputStream.write(buffer, 0, bytesRead);
		}
		catch (IOException e)
		{
			AbstractApplication.log(Level.INFO, "Error while copying from jar file: " 
					+ resourcePath, e);
		}
		finally
		{
			// Each stream is closed in its own try so that a failing close of the output stream
			// does not keep the input stream open.
			try
			{
				if (outputStream != null)
					outputStream.close();
			}
			catch (IOException ex)
			{
				//do nothing
			}
			
			try
			{
				if (inputStream != null)
					inputStream.close();
			}
			catch (IOException ex)
			{
				//do nothing
			}
		}
	}
	/**
	 * Set by loadImageSettings; after that call it always ends with "/", so a file name can be
	 * appended to it directly.
	 */
	private static String imagePathPrefix;
	private static int imagePathMode;  // 1 when images are taken from the web path, 0 otherwise
	/**
	 * Resolved once, when the class is initialised, from message key "cr.pg".
	 */
	public static final String pageLabel = com.evdevel.util.Messages.getString(ReportUtils.messageSource, "cr.pg");

	/**
	 * Bundles a RankData array with a position index and an optional limit; the two-argument
	 * constructor leaves limit null.
	 */
	public static class RankBundle
	{
		public RankData rankData[];
		public int index;
		public Integer limit;
		
		public RankBundle(RankData rankData[], int index)
		{
			super();
			this.rankData = rankData;
			this.index = index;
		}
		
		public RankBundle(RankData rankData[], Integer limit, int index)
		{
			super();
			this.rankData = rankData;
			this.index = index;
			this.limit = limit;
		}
	}
	
	/**
	 * Builds a borderless PDF cell holding a nested table: the rank number, aligned right, and
	 * optionally a change icon with movement text. Data is used only when side equals one of the
	 * two column positions and its rank is not negative; otherwise the cell shows "-".
	 */
	public static PdfPCell createRankCell(int side, boolean alternateColor, Color color, boolean bold, int gcolumnPosition, int yahooColumnPosition,
			PageRank data) throws Exception
	{
		String rankString = "";		// what is displayed
		String changeText = "";		// informative, along with change image
		Image changeImage = null;	// up|down rank indicator
		boolean isGoogle = false;
		PageRank pageRankData = null;
		if (side == gcolumnPosition)
		{
			pageRankData =  data;
		}
		else if (side == yahooColumnPosition)
		{
			pageRankData =  data;
			// This flag only survives when there is no usable rank; with valid data it is replaced
			// by the rank's own IsGoogleRank value just below.
			isGoogle = true;
		}
		
		if (pageRankData != null && pageRankData.GetPageRank() < 0)
			pageRankData = null;
		
		if (pageRankData != null)
		{
			int rank = pageRankData.GetPageRank();
			int prevRank = pageRankData.GetPrevPageRank();

			rankString += Integer.toString(rank);
			changeText = formatMovement(rank, prevRank, false);
			changeImage = getRankChangeImage(pageRankData);
			isGoogle = pageRankData.IsGoogleRank();
		}
		else
			rankString = "-";

		Phrase imagePhrase = null;
		PdfPTable innerTable = null;
		
		float[] widths;
		// Google-style cells always get two columns split 40/60, and the second column is always
		// filled even without an icon. Other cells use two columns (70/30) only when an icon
		// exists and one column otherwise, so the number of added cells always matches the column
		// count.
		if (isGoogle)
		{
			innerTable = new PdfPTable(2);
			widths = new float[] {
				040f, 60f
				};
		}
		else
		{
			if (changeImage != null)
			{
				innerTable = new PdfPTable(2);
				widths = new float[] {
					070f, 30f
					};
			}
			else
			{	
				innerTable = new PdfPTable(1);
				widths = new float[] {
					70f
					};
			}
		}
		
		innerTable.setWidths(widths);
		innerTable.setWidthPercentage(100f);
		
		int mode = Font.NORMAL;
		// The bold flag selects bold italic, not plain bold.
		if (bold)
			mode = Font.BOLDITALIC;
		
		int rptFontSize = ReportColors.getReportFontSize();
		int rc_preSize = rptFontSize ;
		Font font = ReportUtils.createFont(rc_preSize,
				mode,
				color);

		Chunk chunk = new Chunk(rankString, font);
		Phrase phrase = new Phrase(chunk);
		PdfPCell cell = new PdfPCell(phrase);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cell.setBorder(PdfPCell.NO_BORDER);
		float pdf_ldn = getLeading(rc_preSize);
	 
		cell.setLeading(pdf_ldn, 0.0f);
		cell.setNoWrap(true);

		innerTable.addCell(cell);
		
		if (!isGoogle)
		{
			if (changeImage != null)
			{
				imagePhrase = new Phrase();
				imagePhrase.add(new Chunk(changeImage, 0f, -5f));
				imagePhrase.add(new Chunk(changeText, font));

				cell = new PdfPCell(imagePhrase);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cell.setHorizontalAlignment(Element.ALIGN_LEFT);
				cell.setBorder(PdfPCell.NO_BORDER);
				pdf_ldn = getLeading(rc_preSize);
 
				cell.setLeading(pdf_ldn, 0.0f);
				cell.setNoWrap(true);

				innerTable.addCell(cell);
			}
		}
		else
		{
			imagePhrase = new Phrase();
			if (changeImage != null)
				imagePhrase.add(new Chunk(changeImage, 0f, -5f));
			imagePhrase.add(new Chunk(changeText, font));

			cell = new PdfPCell(imagePhrase);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setBorder(PdfPCell.NO_BORDER);
			cell.setLeading(pdf_ldn, 0.0f);
			cell.setNoWrap(true);

			innerTable.addCell(cell);
		}
		
		cell = new PdfPCell(innerTable);
		cell.setBorder(PdfPCell.NO_BORDER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cell.setNoWrap(false);
		// The background is applied only when the caller asks for it and the alternate row colour
		// preference is on.
		if (alternateColor && ReportColors.isAlternateRowColor())
		{
			Color backColor = ReportColors.getAlternateRowColor();
			cell.setBackgroundColor(backColor);
		}
		
		return cell;				
	}
	
	/**
	 * Shorthand for getPositionChangeImage with ascending order, so a smaller new rank counts as a
	 * move up.
	 */
	public static Image getChangeImage(int oldPos, int newPos) throws Exception
	{
		return getPositionChangeImage(oldPos, newPos, true);
	}
	
	/**
	 * Icon cache shared by all image methods and loaded on first use. chartImage holds the "not
	 * found" icon, and notFoundImage holds whichever of notchanged.png or not-ranked.png is
	 * requested first.
	 */
	private static Image addedImage = null;
	private static Image droppedImage = null;
	private static Image chartImage = null;
	private static Image notUpdatedImage = null;
	private static Image notFoundImage = null;
	private static Image movedUpImage = null;
	private static Image movedDownImage = null;
	/**
	 * Maps a status code to its icon; 0, 1 and 3 to 7 are handled, and any other code (2 included)
	 * returns null.
	 */
	public static Image getStatusImage(int status) throws Exception
	{
		Image r = null;
		
		switch (status)
		{
			case 0:	// not updated
				if (notUpdatedImage == null)
					notUpdatedImage = loadImage("com/evdevel/awebrank/ui/notupdated.png");
				r =notUpdatedImage;
				break;
			case 1:	// not found
				if (chartImage == null)
					chartImage = loadImage("com/evdevel/ui/notfound.png");
				r = chartImage;
				break;
			case 3:	// not changed
				if (notFoundImage == null)
					notFoundImage = loadImage("com/evdevel/ui/notchanged.png");
				r = notFoundImage;
				break;
			case 4:	// added
				if (addedImage == null)
					addedImage = loadImage("com/evdevel/ui/added.png");
				r = addedImage;
				break;
			case 5:	// dropped
				if (droppedImage == null)
					droppedImage = loadImage("com/evdevel/ui/dropped.png");
				r = droppedImage;
				break;
			case 6:	// moved up
				if (movedUpImage == null)
					movedUpImage = loadImage("com/evdevel/ui/moved-up.png");
				r = movedUpImage;
				break;
			case 7:	// moved down
				if (movedDownImage == null)
					movedDownImage = loadImage("com/evdevel/ui/moved-down.png");
				r = movedDownImage;
				break;
		}
		return r;
	}
	
	/**
	 * Picks an up or down icon from the current and previous page rank. For Google ranks a higher
	 * value counts as better: 5 after 3 shows moved up. For other ranks a lower value counts as
	 * better: 5 after 3 shows moved down. It returns null for a missing rank, a rank of -1, an
	 * unchanged rank or a previous rank of -1.
	 */
	public static Image getRankChangeImage(PageRank data) throws Exception
	{
		if (data==null) {return null;}
		int rank = data.GetPageRank();
		if (rank == -1)
			return null;
		
		int prevRank = data.GetPrevPageRank();
		boolean isGoogle = data.IsGoogleRank();
		if (isGoogle)
		{
			if (prevRank != -1)
			{
				if (rank == prevRank)
				{
					return null;
				}
				else if (rank < prevRank)
				{
					if (movedDownImage == null)
						movedDownImage = loadImage("com/evdevel/ui/moved-down.png");
					return movedDownImage;
				}
				else
				{
					if (movedUpImage == null)
						movedUpImage = loadImage("com/evdevel/ui/moved-up.png");
					return movedUpImage;
				}
			}			
			else// previous failed
			{
				if (rank >= 0)
				{
					return null;
				}
			}
		}
		else
		{
			if (prevRank != -1)
			{
				if (rank == prevRank)
				{
					return null;
				}
				else if (rank > prevRank)
				{
					if (movedDownImage == null)
						movedDownImage = loadImage("com/evdevel/ui/moved-down.png");
					return movedDownImage;
				}
				else
				{
					if (movedUpImage == null)
						movedUpImage = loadImage("com/evdevel/ui/moved-up.png");
					return movedUpImage;
				}
			}			
			else// previous failed
			{
				if (rank >= 0)
				{
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Returns an image representing the position change of the ranks given as
	 * argument.
	 * @param oldRank first rank value
	 * @param newRank second rank value
	 * @param ascendingOrder true if a decrease in rank values means an improvement of position
	 * 						 false otherwise
	 * @throws Exception if an image cannot be loaded
	 */
	public static Image getPositionChangeImage(int oldRank, int newRank, boolean ascendingOrder) throws Exception
	{
		// A negative oldRank means there was no earlier position. Then newRank -2 gives "not
		// updated", any other negative newRank gives "not found", and a real newRank gives "added"
		// when oldRank is -1, or the error icon for other negative values.
		if (oldRank < 0)
		{
			if (newRank < 0)
			{
				if (newRank == -2)
				{
					if (notUpdatedImage == null)
						notUpdatedImage = loadImage("com/evdevel/awebrank/ui/notupdated.png");
					return notUpdatedImage;					
				}
				else
				{
					if (chartImage == null)
						chartImage = loadImage("com/evdevel/ui/notfound.png");
					return chartImage;					
				}
			}
			else if (oldRank == -1)
			{
				if (addedImage == null)
					addedImage = loadImage("com/evdevel/ui/added.png");
				return addedImage;
			}
			else
			{
				if (errorImage == null)
					errorImage = loadImage("com/evdevel/ui/notfound.png");
				return errorImage;
			}
		}//oldRank < 0
		else
		{
			if (newRank < 0)
			{
				if (droppedImage == null)
					droppedImage = loadImage("com/evdevel/ui/dropped.png");
				return droppedImage;
			}
			else
			{
				// Example with ascending order: old 7, new 3 gives diff -4 and the moved-up icon;
				// old 3, new 7 gives the moved-down icon. Passing false swaps the two.
				int diff = newRank - oldRank;
				if (diff < 0)
				{
					if (ascendingOrder)
					{
						if (movedUpImage == null)
							movedUpImage = loadImage("com/evdevel/ui/moved-up.png");
						return movedUpImage;
					}
					else
					{
						if (movedDownImage == null)
							movedDownImage = loadImage("com/evdevel/ui/moved-down.png");
						return movedDownImage;
					}
				}
				else if (diff > 0)
				{
					if (ascendingOrder)
					{
						if (movedDownImage == null)
							movedDownImage = loadImage("com/evdevel/ui/moved-down.png");
						return movedDownImage;
					}
					else
					{
						if (movedUpImage == null)
							movedUpImage = loadImage("com/evdevel/ui/moved-up.png");
						return movedUpImage;
					}
				}
				else
				{
					if (notFoundImage == null)
						notFoundImage = loadImage("com/evdevel/ui/not-ranked.png");
					return notFoundImage;
				}
			}
		}
	}

	/**
	 * Builds a cell with the drop status icon. Only MalformedURLException is swallowed, which
	 * leaves an empty phrase; any other failure from loading the image propagates to the caller.
	 */
	public static PdfPCell createDropCell(boolean alternateColor, int align, boolean ranking, boolean fetching) throws Exception
	{
		Image image = null;
		Phrase imagePhrase = new Phrase();
		
		try
		{
			image = getDropStatusImage(ranking, fetching);
			Chunk chunk = new Chunk(image, 0f, -5f);
			imagePhrase.add(chunk);
		}
		catch (MalformedURLException ex)
		{
			//do nothing
		}
		
		int imageSize = ReportColors.getReportFontSize();
		 
		PdfPCell cell = new PdfPCell(imagePhrase);
		cell.setLeading(getLeading(imageSize), 0.0f);
		cell.setBorder(PdfPCell.NO_BORDER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(align);
		cell.setNoWrap(false);
		if (alternateColor && ReportColors.isAlternateRowColor())
		{
			Color backColor = ReportColors.getAlternateRowColor();
			cell.setBackgroundColor(backColor);	//alternate row color
		}
		
		return cell;		
	}
	
	/**
	 * Loaded from the same file as chartImage but cached separately; used only by
	 * getPositionChangeImage.
	 */
	private static Image errorImage = null;
	
	/**
	 * ranking takes priority over fetching: true, true gives the dropped icon, false, true gives
	 * "not updated", and false, false gives "not found".
	 */
	public static Image getDropStatusImage(boolean ranking, boolean fetching) throws Exception
	{
		if (ranking)
		{
			if (droppedImage == null)
				droppedImage = loadImage("com/evdevel/ui/dropped.png");
			return droppedImage;
		}
		else if (fetching)
		{
			if (notUpdatedImage == null)
				notUpdatedImage = loadImage("com/evdevel/awebrank/ui/notupdated.png");
			return notUpdatedImage;
		}
		else
		{
			if (chartImage == null)
				chartImage = loadImage("com/evdevel/ui/notfound.png");
			return chartImage;
		}	
	}
	
	/**
	 * Resolves the name through the system class loader, so the path is relative to the classpath
	 * root and has no leading slash.
	 */
	public static Image loadImage(String imgName) throws Exception
	{
		java.net.URL url = ClassLoader.getSystemResource(imgName);
		Image image = Image.getInstance(url);
		return image;
	}
	
	/**
	 * A null entry is shown in black; otherwise the entry decides its own colour.
	 */
	public static Color getOverviewColor(OverviewRankData d)
	{
		if (d == null)
			return Color.BLACK;
		
		return d.GetUpOrDownOverviewColor();
	}
	
	/**
	 * A lower number than before gives red and a higher one gives blue. Example: rank 3 after 5
	 * gives diff -2, so red. Black is used when either value is negative or nothing changed.
	 */
	public static Color getRankColor(int rank, int prevRank)
	{
		if (rank < 0 || prevRank < 0)
			return Color.BLACK;
		
		int diff = rank - prevRank;
		if (diff < 0)
			return Color.RED;
		else if (diff > 0)
			return Color.BLUE;
		else 
			return Color.BLACK;
	}
	
	/**
	 * Returns true if this overvew position should be included in the report.
	 */
	public static boolean isInRankRange(CellData d, ReportSettings func)
	{
		// A disabled filter makes every row fail, so callers must check isRangeFilterEnabled
		// themselves to tell "no filter" apart from "filtered out".
		if (!func.isRangeFilterEnabled())
			return false;
		
		if (d == null)
			return false;
		
		if (d.mPosition < 0)
			return false; // not-ranked lines are left out
		
		// Codes 4 and 5 from compareRanks are the change states that filters 14 and 15 test for.
		final int diff = ReportUtils.compareRanks(d.mPrevPosition, d.mPosition);
		switch (func.getRangeFunction()) 
		{
			// Positions are zero-based, so "top 10" means positions 0 to 9 and "number one" is
			// position 0. These cases mirror isInRange, so a change to one should be made in both.
			case 8:	// top 10
				if (d.mPosition < 10)
				{
					return true;
				}
				break;
				
			case 9:	// top 20
				if (d.mPosition < 20)
				{
					return true;
				}
				break;
				
			case 10:	// top 30
				if (d.mPosition < 30)
				{
					return true;
				}
				break;
				
			case 11:	// top 40
				if (d.mPosition < 40)
				{
					return true;
				}
				break;
				
			case 12:	// top 50
				if (d.mPosition < 50)
				{
					return true;
				}
				break;
				
			case 13:	// top 100
				if (d.mPosition < 100)
				{
					return true;
				}
				break;
				
			case 14:	// in top 20 with change status 4
				if  ((d.mPosition < 20)&& (diff == 4))
				{
					return true;
				}
				break;
				
			case 15:	// in top 20 with change status 5
				if  ((d.mPosition < 20) && (diff == 5))
				{
					return true;
				}
				break;
				
			case 16:	// dropped out of top 20
				// Matches a row now at position 20 or lower whose previous position was ranked
				// inside the top 20; for example previous 12, current 25 passes.
				if  (d.mPosition >= 20 && d.mPrevPosition >= 0 && d.mPrevPosition < 20)
				{
					return true;
				}
				break;
				
			case 18:	// only number one
				if (d.mPosition == 0)
				{
					return true;
				}
				break;
	
			case 19:	// top 5
				if (d.mPosition < 5)
				{
					return true;
				}
				break;

			case 36:	// top 3
				if (d.mPosition < 3)
				{
					return true;
				}
				break;
		}
		
		return false;
	}
	
	/**
	 * Takes the current and previous positions from the overview entry and applies the same rules
	 * as isInRange.
	 */
	public static boolean isInOverviewRange(OverviewRankData d, ReportSettings func)
	{
		if (!func.isRangeFilterEnabled())
			return false;
		
		if (d == null)
			return false;
		
		return isInRange(d.GetPosition(), d.GetPrevPosition(), func);
	}
	
	public static boolean isInRange(int position, int prevPosition, ReportSettings func)
	{
		if (!func.isRangeFilterEnabled())
			return false;
		
		if (position < 0)
			return false; // not-ranked lines are left out
		
		final int diff = ReportUtils.compareRanks(prevPosition, position);
		switch (func.getRangeFunction()) 
		{
			case 8:
				if (position < 10)
					return true;
				break;
			case 9:
				if (position < 20)
					return true;
				break;
			case 10:
				if (position < 30)
					return true;
				break;
			case 11:
				if (position < 40)
					return true;
				break;
			case 12:
				if (position < 50)
					return true;
				break;
			case 13:
				if (position < 100)
					return true;
				break;
			case 14:
				if ((position < 20) && (diff == 4))
					return true;
				break;
			case 15:
				if ((position < 20 && (diff == 5)))
					return true;
				break;
			case 16:
				if (position >= 20 && prevPosition >= 0 && prevPosition < 20)
					return true;
				break;
			case 18:
				if (position == 0)
					return true;
				break;
			case 19:
				if (position < 5)
					return true;
				break;
			case 36:
				if (position < 3)
					return true;
				break;
		}
		return false;
	}

	/**
	 * Scales the line width by the given percentage through percentOf, then pads or truncates to
	 * that width with an ellipsis.
	 */
	public static String formatFixedWidthFloat(int lineWidth, String input, float width, int align)
	{
		int reportLineWidth = percentOf(lineWidth, width);
		
		input = padOrTruncate(input, reportLineWidth, align);
		return input;
	}
	
	/**
	 * Like formatFixedWidthFloat, but it uses padString, which truncates without an ellipsis and
	 * starts a cut value with a space.
	 */
	public static String formatColumn(int lineWidth, String input, float widthPercentage, int align)
	{
		int columnWidth = percentOf(lineWidth, widthPercentage);
		
		input = padString(input, columnWidth, align);
		return input;
	}
	
	/**
	 * Returns exactly newWidth characters for align 0 (left), 1 (right) or 2 (centre), and null
	 * for any other align. newWidth must not be negative, or substring throws.
	 */
	public static String padOrTruncate(String input, int newWidth, int align)
	{
		int delta = newWidth - input.length();
		
		if (delta < 0) //truncate input to newWidth
		{
			//leave space for ...
			input = input.substring(0, newWidth);
			// A width under 3 leaves no room for "...", so the plain cut text is returned.
			if (input.length() < 3)
			{
				return input;
			}
			
			// Example: "abcdefgh" at width 6 becomes "abcdef" and then "abc...", keeping the
			// length at 6.
			return input.substring(0, input.length() - 3) + "...";
		}
		
		if (delta == 0)
			return input;
		
		StringBuffer buff = new StringBuffer();
		
		switch (align)
		{
			case 0:	// left
				buff.append(input);
				for (int i=0; i<delta; ++i)
				{
					buff.append(" ");
				}
				return buff.toString();
				
			case 1:	// right
				for (int i=0; i<delta; ++i)
				{
					buff.append(" ");
				}
				buff.append(input);
				return buff.toString();
				
			case 2:	// center
				// An odd gap puts the extra space on the right: delta 5 gives 2 spaces before and
				// 3 after.
				for (int i=0; i<delta/2; ++i)
				{
					buff.append(" ");
				}
				buff.append(input);
				for (int i=delta/2; i<delta; ++i)
				{
					buff.append(" ");
				}
				return buff.toString();
				
			default:
				return null;
		}
		
	}
	
	/**
	 * Pads like padOrTruncate, but an input at or over the width is cut to newWidth-1 characters
	 * behind a leading space, so even an exact fit loses its last character. Example: "abcd" at
	 * width 4 becomes " abc". A width of 0 makes substring throw.
	 */
	private static String padString(String input, int newWidth, int align)
	{
		int delta = newWidth - input.length();
		
		if (delta <= 0) //truncate input to newWidth
		{
			// The space keeps a cut value apart from the column to its left, and the result is
			// still newWidth characters long.
			input = " "  + input.substring(0, newWidth - 1);
			return input.substring(0, input.length());
		}
		
		StringBuffer buff = new StringBuffer();
		switch (align)
		{
			case 0:	// left
				buff.append(input);
				for (int i=0; i < delta; ++i)
				{
					buff.append(" ");
				}
				return buff.toString();
				
			case 1:	// right
				for (int i=0; i < delta; ++i)
				{
					buff.append(" ");
				}
				buff.append(input);
				return buff.toString();
				
			case 2:	// center
				for (int i=0; i < delta/2; ++i)
				{
					buff.append(" ");
				}
				buff.append(input);
				for (int i=delta/2; i<delta; ++i)
				{
					buff.append(" ");
				}
				return buff.toString();
				
			default:
				return null;
		}
		
	}

    // pull Excel in shape...

    /** contains matches for <KEY>findPaletteIndex()</KEY> */
	private static Hashtable cache;

    /**
     * contains the complete palette triplet hash
     */
    private static Hashtable paletteHash = null;

	/**
     * returns the palette index that most closely represents the given color
     * @param color the desired Color representation for the color
     * @return the index of the color in the palette
     */
    public static short findPaletteIndex(Color color)            //NOT SYNCHRONIZED
    {
		// Results are cached by Color.toString(), which holds only the RGB values, so colours
		// differing only in alpha share one entry.
		HSSFColor clr;
        // The cache is keyed by Color.toString(), so two colors with the same RGB share one entry.
        // It is created by the static block of ReportUtils.java when the class is loaded.
        clr = (HSSFColor)cache.get(color.toString());
		if (clr != null)
			return clr.getIndex();
		
        // The palette table is built on first use and then kept for every later call.
        if(paletteHash == null)
        {
            paletteHash = HSSFColor.getTripletHash();
        }

        double minScore = Double.MAX_VALUE;
		double score;
		HSSFColor minMatchClr = null;
        short[] rgb = null;
		float[] hsbCrt = null, hsbOut = null;	// hue, saturation, brightness
		
		// The target colour is converted to HSB once; hsbOut is filled again for each palette
		// entry because RGBtoHSB writes into the array it is given.
		hsbCrt = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), hsbCrt);
		
		Enumeration en = paletteHash.elements();
		while (en.hasMoreElements())
		{
			clr = (HSSFColor)en.nextElement();
			rgb = clr.getTriplet();
			hsbOut = Color.RGBtoHSB(rgb[0], rgb[1], rgb[2], hsbOut);
			
			// thinking in HSB space - see to values ;-)
			// g(xy) = 3*abs(h1-h2) + abs(s1-s2) + abs(b1-b2)
			score = 3.0 * Math.abs(hsbOut[0] - hsbCrt[0]) +Math.abs(hsbOut[1] - hsbCrt[1]) + Math.abs(hsbOut[2] - hsbCrt[2]); 
			// Hue differences weigh three times as much as saturation or brightness, so a near hue
			// beats a near brightness. Example: a hue gap of 0.1 costs 0.3, while a brightness gap
			// of 0.1 costs 0.1.
			if (score < minScore)
			{
				// palette index 9 (white) is never chosen
				if (clr.getIndex() == 0x09)
					continue;
				
				minScore = score;
				// An exact match returns at once without being stored in the cache; only
				// approximate matches are cached.
				if (minScore == 0)
					return clr.getIndex();
				minMatchClr = clr;
			}
		}
		cache.put(color.toString(), minMatchClr);
        return minMatchClr.getIndex();
    }
	
	/**
	 * Reads the web image options; when there is no application storage the fields keep their
	 * current values.
	 */
	public static void loadImageSettings()
	{
		ApplicationStorage appStorage = AbstractApplication.GetApplicationStorage();
		if (appStorage == null)
			return;
		
		if(appStorage.getBoolean("GetImagesFromWeb", false))
		{
			imagePathMode = 1;
		}
		else
		{
			imagePathMode = 0;
		}
		imagePathPrefix = appStorage.getString("GetImagesFromWebPath", "");
		// An empty stored path becomes "/" here.
		if (!imagePathPrefix.endsWith("/"))
			imagePathPrefix += "/";
	}
	
	/**
	 * One shared default-locale integer formatter, used by both format methods.
	 */
	private static NumberFormat integerFormat = NumberFormat.getIntegerInstance();

	/** Format a number with the given grouping separator, or with the default
	 * integer format if the separator is null
	 */
	public static String formatNumber(Number val, String groupingSep)
	{
		// The value is cut to a long, so fractions are dropped rather than rounded.
		String fmt = null;
		
		if (groupingSep == null)
		{
			// integerFormat is the default integer format of the current locale.
			fmt = "" + integerFormat.format(val.longValue());
		}
		else
		{
			// The pattern groups digits in threes; with "," the value 1234567 prints as 1,234,567
			// when the default locale's grouping symbol is a comma, because DecimalFormat takes
			// the symbol from the locale.
			fmt = "#" + groupingSep + "###";
			DecimalFormat numberFormat = new DecimalFormat(fmt);
			
			fmt = numberFormat.format(val.longValue());
		}
		
		return fmt;
	}
	
	public static String formatLongNumber(long val, String groupingSep)
	{
		String fmt = null;
		
		if (groupingSep == null)
		{
			fmt = "" + integerFormat.format(val);
		}
		else
		{
			fmt = "#" + groupingSep + "###";
			DecimalFormat numberFormat = new DecimalFormat(fmt);
			
			fmt = numberFormat.format(val);
		}
		
		return fmt;
	}

	/**
	 * Resolves the engine id to a name and the name to an engine. It returns null when the engine
	 * is unknown, cannot build page-N URLs, or throws while building one (the error is logged).
	 * ISearchEngine4 engines are asked through GetQueryURLForPageN1 rather than
	 * GetQueryURLForPageN.
	 */
	public static URL buildSearchUrl(int browserId, Query query, int pageN)
	{
		String seName = SearchEngineRegistry.getInstance().getEngineName(browserId);
		ISearchEngine se = SearchEngineRegistry.getInstance().getEngine(seName);
		if (se == null)
		{
			return null;
		}
		
		if (!(se instanceof ISearchEnginePageN))
			return null;

		ISearchEnginePageN snpn = (ISearchEnginePageN)se;
		URL ret = null;
		try
		{
			if (snpn instanceof ISearchEngine4)
				ret = ((ISearchEngine4)snpn).GetQueryURLForPageN1(query, pageN, seName);
			else
				ret = snpn.GetQueryURLForPageN(query, pageN, seName);
		}
		catch (Exception e)
		{
			AbstractApplication.log(Level.INFO, "unable to form url", e);
		}

		if (ret == null)
			return null;
		
		return ret;
	}

	/**
	 * Always uses the bracketed display form of formatRankCount.
	 */
	public static String formatRankValue(ReportSettings reportSettings, int keywordsHashCode, int seId)
	{
		return formatRankCount(reportSettings, keywordsHashCode, seId, true);
	}
	
	/**
	 * Looks up the search frequency for a keyword hash and engine id when the settings carry
	 * frequencies. With freeze, it returns " (1,234)" for a frequency of 1234, or an empty string
	 * when there is none or it is not positive. Without freeze, it returns the plain number text.
	 */
	public static String formatRankCount(ReportSettings reportSettings, int keywordsHashCode, int seId, boolean freeze)
	{
		Long freqObj = null;
		if (reportSettings.hasSearchFrequencies())
			freqObj = reportSettings.getSearchFrequency(keywordsHashCode, seId);

		if (freeze)
		{
			String ret = "";
			if (freqObj != null && freqObj > 0)
			{
				try
				{
					ret = " (" + formatNumber(freqObj, ",") + ")";
				}
				catch (Exception e)
				{
					AbstractApplication.log(Level.INFO, e.getMessage(), e);
				}
			}

			return ret;
		}
		else
			return freqObj.toString();
	}

	/**
	 * Keys the lookup by the keyword's String hash code and the ID of the engine found by name in
	 * the report settings.
	 */
	public static String formatRankForKeyword(ReportSettings reportSettings, String keyword, String seName)
	{
		return formatRankValue(reportSettings, keyword.hashCode(), 
				reportSettings.getSearchEngine(seName).GetID());
	}
}
