package com.evdevel.awebrank.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.AlexaRank;
import com.evdevel.awebrank.db.GoogleRank;
import com.evdevel.awebrank.db.MozRank;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.db.PageRank;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEngine4;
import com.evdevel.awebrank.searchengine.ISearchEnginePageN;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.reports.topsites.CellData;
import com.evdevel.util.ReportHtmlHelper;
import com.evdevel.util.ResourceCopier;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;

import java.awt.Color;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import org.apache.poi.hssf.util.HSSFColor;

// Image, colour, PDF cell and text-formatting helpers used by the reports.
public class ReportUtils extends ReportHtmlHelper {

	private static Image addedImage;
	private static Image droppedImage;
	private static Image notFoundImage;
	private static Image notUpdatedImage;
	private static Image movedUpImage;
	private static Image movedDownImage;
	private static Image noChangeImage;
	private static Image notChangedImage;
	

	public static class RankSlice {
		public RankData[] rankData;
		public int index;
		public Integer total;
		public RankSlice(RankData[] rankData, int index) {
			this.rankData = rankData;
			this.index =index;
		}
		public RankSlice(RankData[] rankData, Integer total, int index) {
			this.rankData = rankData;
			this.index = index;
			this.total = total;
		}
	}
	public static class IndexedRankDataSet extends RankSlice {
		public Integer groupId;
		public IndexedRankDataSet(Integer groupId, RankData[] rankData, int index) {
			super(rankData, index);
			this.groupId = groupId;
		}
		public IndexedRankDataSet(Integer groupId, RankData[] rankData, Integer total, int index) {
			super(rankData, total, index);
			this.groupId = groupId;
		}
	}
	private static String imagePathPrefix = null;
	private static int exportMode = 0;
	
	/**
	 * Returns a trend arrow for a page-rank value, or null when the rank is missing, unranked
	 * (negative), unchanged, or has no previous value. Arrows are loaded once and then shared
	 * through the static fields.
	 */
	public static Image createRankTrendImage(PageRank rank) throws Exception {
		if (rank == null) return null;
		if (rank instanceof GoogleRank) {
			GoogleRank gRank = (GoogleRank) rank;
			// For GoogleRank a larger value is better, so a drop below prev shows the moved-down
			// arrow; AlexaRank below uses the opposite sense.
			int pos = gRank.GetPageRank();
			if (pos < 0) return null;
			
			int prev = gRank.GetPrevPageRank();
			if (prev >= 0) {
				if (pos == prev) return null;
				else if (pos < prev) {
					if (movedDownImage == null) 
						movedDownImage = loadImage("com/evdevel/ui/images/moved-down.png");
					return movedDownImage;
				} else {
					if (movedUpImage == null) 
						movedUpImage = loadImage("com/evdevel/ui/images/moved-up.png");
					return movedUpImage;
				}
			} else if (prev < 0 && pos >= 0){
				return null;
			}
		} if (rank instanceof AlexaRank) {
			AlexaRank gRank = (AlexaRank) rank;
			int pos = gRank.GetPageRank();
			if (pos < 0) return null;
			
			int prev = gRank.GetPrevPageRank();
			if (prev >= 0) {
				if (pos == prev) return null;
				else if (pos > prev) {
					if (movedDownImage == null) 
						movedDownImage = loadImage("com/evdevel/ui/images/moved-down.png");
					return movedDownImage;
				} else {
					if (movedUpImage == null) 
						movedUpImage = loadImage("com/evdevel/ui/images/moved-up.png");
					return movedUpImage;
				}
			} else if (prev < 0 && pos >= 0){
				return null;
			}
		} else if (rank instanceof MozRank) {
			MozRank gRank = (MozRank) rank;
			float pos = gRank.GetPageRank();
			if (pos < 0) return null;
			
			float prev = gRank.GetPrevPageRank();
			// Written as !(prev < 0) so that a NaN prev also enters this branch; pos == NaN is
			// then false and pos < NaN is false, giving the moved-up arrow.
			if (!(prev < 0)) {
				if (pos == prev) return null;
				else if (pos < prev) {
					if (movedDownImage == null) 
						movedDownImage = loadImage("com/evdevel/ui/images/moved-down.png");
					return movedDownImage;
				} else {
					if (movedUpImage == null) 
						movedUpImage = loadImage("com/evdevel/ui/images/moved-up.png");
					return movedUpImage;
				}
			} else if (prev < 0 && pos >= 0){
				return null;
			}
		}
		
		return null;
	}
	

	/**
	 * builds a cell with image and text
	 * alignment is both vertical & horizontal
	 */
	public static PdfPCell buildLabelCell(String text, Image image, boolean withBackground, Color color, boolean isBold
			) throws Exception {
		// Font.BOLDITALIC sets both bits, so a "bold" label is also rendered italic.
		int fontStyle = 0;
		if (isBold)
			fontStyle |= Font.BOLDITALIC;
		Font font = getCachedFont(ReportPreferencesPanel.getPdfFontSize(), fontStyle, color);
		
		Chunk chunk = new Chunk(text, font);
		PdfPTable table = new PdfPTable(2);
		float[] widths = new float[]{67f, 33f};
		// Short labels (up to two characters) give the icon two thirds of the width; longer labels
		// get an even 50/50 split so the text has room.
		if (text.length() > 2) widths = new float[]{50f, 50f};
		table.setWidths(widths);
		table.setWidthPercentage(100f);
		
		Phrase phrase = new Phrase();
		// lower the image by 3 points
		phrase.add(new Chunk(image, 0f, -3f));
		PdfPCell iconCell = new PdfPCell(phrase);
		iconCell.setBorder(Rectangle.NO_BORDER);
		iconCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		iconCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		table.addCell(iconCell);
		
		PdfPCell labelCell = new PdfPCell(new Phrase(chunk));
		labelCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		labelCell.setHorizontalAlignment(Element.ALIGN_LEFT);
		labelCell.setBorder(Rectangle.NO_BORDER);
		table.addCell(labelCell);
		
		PdfPCell pdfCell = new PdfPCell(table);
		pdfCell.setLeading(getAdjustedMargin(ReportPreferencesPanel.getPdfFontSize()), 0);
		pdfCell.setBorder(Rectangle.NO_BORDER);
		pdfCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		pdfCell.setHorizontalAlignment(Element.ALIGN_CENTER);
		pdfCell.setNoWrap(false);
		if (withBackground) {
			// Unlike createChangeCell, this ignores isUseReportAlternateColor and applies the
			// alternate colour whenever withBackground is true.
			pdfCell.setBackgroundColor(
					new BaseColor(ReportPreferencesPanel.getReportAlternateColor()));
		}
		return pdfCell;
	}

	
	/**
	 * Picks a change icon from the current and previous positions. A negative value means not
	 * ranked: -1 means newly added and -2 means not updated. Any other negative current value
	 * shows "not changed". With lessIsBetter the up and down arrows are swapped.
	 */
	public static Image createRankChangeImage(float pos, float prevPos, 
			boolean lessIsBetter) throws Exception {
		// Both values negative: only prevPos == -2 gives "not updated", any other value gives "not
		// found". Only this branch looks at prevPos's exact value.
		if (pos < 0f) { // < 0 means not ranked
			// current rank-not-ranked
			if (prevPos < 0f) {
				// prev-rank-not_ranked
				if (prevPos == -2f) { 
		    		// not updated in prev
				if (notUpdatedImage == null) {
		    			notUpdatedImage = loadImage("com/evdevel/ui/images/notupdated.png");
		    		}
		    		return notUpdatedImage;
		    	} else {
		    		if (notFoundImage == null) {
		    			notFoundImage = loadImage("com/evdevel/ui/images/notfound.png");
		    		}
		    		return notFoundImage;
		    	}
			}
			
			// prev-rank is ok
			// current-rank-not-ranked 
			
			if (pos == -1) {
				// newly added
				if (addedImage == null) {
					addedImage = loadImage("com/evdevel/ui/images/added.png");
				}
				return addedImage;
				
			} else if (pos == -2) {
				// A user preference decides whether a -2 current value shows as "not changed" or
				// as "added".
				if (ReportPreferencesPanel.isShowNewAsNotChanged()) {
	                // show new entries as not changed
	                if (notChangedImage == null) {
	                	notChangedImage = loadImage("com/evdevel/ui/images/notchanged.png");
	                }
	                return notChangedImage;
	            } else {
	            	if (addedImage == null) {
	                    addedImage = loadImage("com/evdevel/ui/images/added.png");
	                }
	                return addedImage;
	            }
			} else {
				if (notChangedImage == null) {
                	notChangedImage = loadImage("com/evdevel/ui/images/notchanged.png");
                }
                return notChangedImage;
				
			}
		} else {
			// current rank is ok
			if (prevPos < 0f) {
				// prev-rank-not_ranked
				// "dropped"
				if (droppedImage == null) {
					droppedImage = loadImage("com/evdevel/ui/images/dropped.png");
				}
				return droppedImage;
			} else {
				// prev-rank-is ok  (X => Y)

		    	// method to get the rank diff
		    	float diff = prevPos - pos;
		    	if (diff < 0) {
					// dropped/moved down
					if (lessIsBetter) {
						if (movedUpImage == null) {
							movedUpImage = loadImage("com/evdevel/ui/images/moved-up.png");
						}
						return movedUpImage;
					}
					
					if (movedDownImage == null) {
						movedDownImage = loadImage("com/evdevel/ui/images/moved-down.png");
					}
					return movedDownImage;
		    	} else if (diff > 0) {
		    		//moved up
		    		if (lessIsBetter) {
		    			if (movedDownImage == null) {
							movedDownImage = loadImage("com/evdevel/ui/images/moved-down.png");
						}
						return movedDownImage;
		    		}
		    		
		    		if (movedUpImage == null) {
						movedUpImage = loadImage("com/evdevel/ui/images/moved-up.png");
					}
		    		
					return movedUpImage;
		    		
		    	} else {
		    		// noChangeImage and notChangedImage load the same file but are cached
		    		// separately.
		    		if (noChangeImage == null) {
		    			noChangeImage = loadImage("com/evdevel/ui/images/notchanged.png");
		    		}
		    		return noChangeImage;
		    		
		    	}
			}
		}
	}
	
	public static PdfPCell createChangeCell(boolean withBackground, int alignment, 
			boolean isDropped, boolean isNotUpdated
			) throws Exception {
		Image image = null;
		Phrase ph = new Phrase();
		try {
			// The icon sits 5 points below the baseline so it lines up with the row text; a
			// missing resource surfaces here as the caught exception.
			Chunk chk = new Chunk(getStatusImage(isDropped, isNotUpdated), 0f, -5f);
			ph.add(chk);
		} catch (MalformedURLException e1) {
			//ignored
		}
		
		PdfPCell cell = new PdfPCell(ph);
		cell.setLeading(getAdjustedMargin(ReportPreferencesPanel.getPdfFontSize()), 0);
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(alignment); 
		cell.setNoWrap(false);
		if (withBackground && ReportPreferencesPanel.isUseReportAlternateColor()) {
			cell.setBackgroundColor(
					new BaseColor(ReportPreferencesPanel.getReportAlternateColor()));
		}
		return cell;
	}
	
	/**
	 * Dropped takes precedence over not updated; when neither flag is set the result is "not
	 * found".
	 */
	public static Image getStatusImage(boolean isDropped, boolean isNotUpdated) throws Exception {
		if (isDropped) {
			if (droppedImage == null) {
				droppedImage = loadImage("com/evdevel/ui/images/dropped.png");
			}
			
			return droppedImage;
		} else if (isNotUpdated) {
			if (notUpdatedImage == null) {
				notUpdatedImage = loadImage("com/evdevel/ui/images/notupdated.png");
			}
			return notUpdatedImage;
		} else {
			if (notFoundImage == null) {
				notFoundImage = loadImage("com/evdevel/ui/images/notfound.png");
			}
			return notFoundImage;
		}
	}
	
	/**
	 * Resolves the path through the system class loader. A missing resource gives a null URL, so
	 * Image.getInstance throws. Every icon is scaled to 70%.
	 */
	public static Image loadImage(String string) throws Exception {
		Image image = null;
		java.net.URL imageUrl = ClassLoader.getSystemResource(string);
		image = Image.getInstance(imageUrl);
		image.scalePercent(70f);
		return image;
	}
	
	public static Color getOverviewColor(OverviewRankData ord) {
		if (ord == null) {
			return Color.BLACK;
		}
		return ord.GetUpOrDownOverviewColor();
	}

	/**
	 * Red when the position decreased, blue when it increased,
	 * black when unchanged or when either position is negative.
	 */
    public static Color getRankChangeColor(int currentPos, int prevPos) {
        // Larger current numbers show blue and smaller ones red; a negative value on either side
        // means no comparison and gives black.
        if (currentPos >= 0 && prevPos >= 0) {
            int diff = currentPos - prevPos;
            if (diff < 0) {
                return Color.RED;
    		} else if (diff > 0) {
    		        return Color.BLUE;
    		    } else {
    		        return Color.BLACK;
    		       }
    	} else {
    		return Color.BLACK;
    	}
    }
	
    
	public static Color getDeltaColor(float currentPos, float prevPos) {
		if (currentPos < 0 || prevPos < 0) {
			return Color.BLACK;
		}
		
		float delta = currentPos - prevPos; 
		if (delta < 0) {
			return Color.RED;
		} else if (delta > 0) {
			return Color.BLUE;
		} else {
			return Color.BLACK;
		}			
	}
	
	public static boolean isHighlighted(CellData cellData, ReportTemplate template) {
		if (!template.isHighlight()) return false;
		if (cellData == null) return false;
		// Unranked cells are never highlighted, whatever the filter.
		if (cellData.mPosition < 0) return false;
		
		int changeCode = getChangeCode(cellData.mPrevPosition, cellData.mPosition);
		
		// The filter codes are the template's highlight-filter ids: 8–13 and 19/36 are "position
		// below N" thresholds, 14/15 also require a specific change code, 16 means the position
		// fell out of the first 20 from a ranked position, and 18 means the position is exactly 0.
		// Any unknown code gives no highlight.
		switch (template.getHighlightFilter()) {
			case 8:
				if (cellData.mPosition < 10) return true;
				break;
			
			case 9:
				if (cellData.mPosition < 20) return true;
				break;
			case 10:
				if (cellData.mPosition < 30) return true;
				break;
			case 11:
				if (cellData.mPosition < 40) return true;
				break;
			case 12:
				if (cellData.mPosition < 50) return true;
				break;
			case 13:
				if (cellData.mPosition < 100) return true;
				break;
			
			case 14:
				if (cellData.mPosition < 20 && changeCode == 4) return true;
				break;
			case 15:
				if (cellData.mPosition < 20 && changeCode == 5) return true;
				break;
			case 16:
				if (cellData.mPosition >= 20 && cellData.mPrevPosition >= 0 && cellData.mPrevPosition < 20) return true;
				break;
			case 18:
				if (cellData.mPosition == 0) return true;
				break;
			case 19:
				if (cellData.mPosition < 5) return true;
				break;
			case 36:
				if (cellData.mPosition < 3) return true;
				break;
		}

		return false;
	}

	/**
	 * Same rules as isHighlighted, applied to overview rows.
	 */
	public static boolean isOverviewHighlighted(OverviewRankData ord, ReportTemplate template) {
		if (!template.isHighlight()) return false;
		if (ord == null) return false;
		
		return isPositionHighlighted(ord.GetPosition(),ord.GetPrevPosition(),template);
		
	}
	
	/**
	 * This mirrors the switch in isHighlighted; keep the two in step when a filter code is added.
	 */
	public static boolean isPositionHighlighted(int position, int prevPosition, ReportTemplate template) {
		if (!template.isHighlight()) return false;
		if (position < 0) return false;
		
		int changeCode = getChangeCode(prevPosition, position);
		
		switch (template.getHighlightFilter()) {
			case 8:
				if (position < 10) return true;
				break;
			
			case 9:
				if (position < 20) return true;
				break;
			case 10:
				if (position < 30) return true;
				break;
			case 11:
				if (position < 40) return true;
				break;
			case 12:
				if (position < 50) return true;
				break;
			case 13:
				if (position < 100) return true;
				break;
			
			case 14:
				if (position < 20 && changeCode == 4) return true;
				break;
			case 15:
				if (position < 20 && changeCode == 5) return true;
				break;
			case 16:
				if (position >= 20 && prevPosition >= 0 && prevPosition < 20) return true;
				break;
			case 18:
				if (position == 0) return true;
				break;
			case 19:
				if (position < 5) return true;
				break;
			case 36:
				if (position < 3) return true;
				break;
		}

		return false;
	}


	/**
	 * The width is percentOf(value, min) characters. Text that is too long is cut down to that
	 * width and ends in "...".
	 */
	public static String formatPaddedValue(int value, String buf, float min, int alignment) {
		int elemCount = percentOf(value,min);
		return padString(buf, elemCount, alignment);
	}
	
	public static String formatPaddedText(int value, String buf, float min, int alignment) {
		int elemCount = percentOf(value,min);
		return truncateOrPad(buf, elemCount, alignment);
	}

	/**
	 * When the text fills or exceeds the width, it keeps elemCount-1 characters behind a leading
	 * space, so the result is exactly elemCount long. elemCount must be at least 1 or substring
	 * throws. An unknown alignment returns null.
	 */
	private static String truncateOrPad(String buf, int elemCount,int alignment) {
		StringBuffer sb;
		int len = elemCount - buf.length();
		if (len <= 0 ) {
			String r = buf.substring(0, elemCount-1);
			r = " " + r;
			return r.substring(0,r.length());	
	  	} else {
	  		sb = new StringBuffer();
	  		switch (alignment) {
	  			case 0:{ // text first, padding after
	  				sb.append(buf);
	  				for (int i = 0;i < len; i++) {
						sb.append(" ");
					}
					return sb.toString();
	  			}
	  			case 1:{ // padding first, text after
	  				for (int i = 0;i < len; i++) {
						sb.append(" ");
					}
	  				sb.append(buf);
					return sb.toString();
	  			}
	  			case 2:{ // text centered
	  				// With an odd amount of padding, the extra space goes on the right: len 5
	  				// gives 2 spaces before and 3 after.
	  				for (int i = 0;i < len / 2; i++) {
						sb.append(" ");
					}
	  				sb.append(buf);
	  				for (int i = len / 2;i < len; i++) {
						sb.append(" ");
					}
					return sb.toString();
	  			}	
	  		}
	  	}
	  	return null;
	}
	
	static public String padString(String buf, int elemCount,int alignment) {
		StringBuffer sb;
		int len = elemCount - buf.length();
		if (len < 0 ) {
			// Example: "keyword" with width 5 gives "ke...". Widths under 3 return the bare cut
			// with no ellipsis.
			String r = buf.substring(0, elemCount);
			if (r.length() < 3) return r;
			else return r.substring(0, r.length()-3) + "...";
	  	} else if (len == 0) {
			return buf;
		} else {
	  		sb = new StringBuffer();
	  		switch (alignment) {
	  			case 0:{ // text first, padding after
	  				sb.append(buf);
	  				for (int i = 0;i < len; i++) {
						sb.append(" ");
					}
					return sb.toString();
	  			}
	  			case 1:{ // padding first, text after
	  				for (int i = 0;i < len; i++) {
						sb.append(" ");
					}
	  				sb.append(buf);
					return sb.toString();
	  			}
	  			case 2:{ // text centered
	  				for (int i = 0;i < len / 2; i++) {
						sb.append(" ");
					}
	  				sb.append(buf);
	  				for (int i = len / 2;i < len; i++) {
						sb.append(" ");
					}
					return sb.toString();
	  			}	
	  		}
	  	}
	  	return null;
	}

	static private Hashtable colorCache = new Hashtable(); 
	static private Hashtable nameCache = null;
	/**
	 * return the index  of the color of closest color in palette
	 */
	public static short getPaletteIndex(Color color) {
		// Results are cached under Color.toString(), which encodes the RGB values, so each
		// distinct colour is searched only once.
		HSSFColor hColor = (HSSFColor) colorCache.get(color.toString());
		
		if (hColor != null) return hColor.getIndex();
		
		if (nameCache == null) {
			nameCache = HSSFColor.getTripletHash();
		}
		
	    Enumeration elements;
	    HSSFColor closestColor = null;
	    double dist = Double.MAX_VALUE;
	    
	    float[] currentColorHSV = 
	    	Color.RGBtoHSB(color.getRed(),color.getGreen(),color.getBlue(), null);
	    
	    elements = nameCache.elements();
	    
	    float[] nextColorHSV = null;
	    while (elements.hasMoreElements()) {
	    	HSSFColor nextColor = (HSSFColor) elements.nextElement();
	    	short triplet[] = nextColor.getTriplet();
	    	// The output array is passed back in so it is reused on every pass of the loop.
	    	nextColorHSV = Color.RGBtoHSB(triplet[0], triplet[1], triplet[2], nextColorHSV);
	    	
	    	// weighted manhattan distance in HSB
	    	double ndist = Math.abs(nextColorHSV[0] - currentColorHSV[0]) * 3.0 
 					+ Math.abs(nextColorHSV[1] - currentColorHSV[1]) 
 					+ Math.abs(nextColorHSV[2] - currentColorHSV[2]);
	    	
	    	if (ndist < dist) {
	    		// Palette index 9 is never chosen as a match.
	    		if (nextColor.getIndex() != 9) {
	    			dist = ndist;
	    			// An exact match returns at once without being cached.
	    			if (dist == 0) return nextColor.getIndex();
	    			closestColor = nextColor;
	    		}
	    	}
	    }
	    
	    // cache the closest palette color for this color
	    colorCache.put(color.toString(), closestColor);

	    // If no palette entry qualifies, null is cached and index 0 is returned. A later hit on
	    // that cached null would throw at hColor.getIndex().
	    return (closestColor == null) ? 0 : closestColor.getIndex();
	}

	public static void extractFile(String resource, String fileName, 
			boolean forceDownload) {
		ResourceCopier.copyResource(resource, fileName, forceDownload, "awr.jar", 
					SearchEngineRegistry.getJarFileName(), "awrse.jar");
	}

	public static void loadImageSettings() {
		com.evdevel.ApplicationBase2 store = AbstractApplication.GetApplicationStorage();
		if (store == null) return;
		
		if (store.getBoolean("GetImagesFromWeb", false)) {
			// exportMode 1 makes the report image URLs use the configured web prefix instead of
			// the local "images/" folder.
			exportMode = 1;
		} else {
			exportMode = 0;
		}
		imagePathPrefix = store.getString("GetImagesFromWebPath", "");
		// The prefix must end in "/" because image names are appended straight onto it.
		if (!imagePathPrefix.endsWith("/"))
			imagePathPrefix += "/"; 
	}
	
	private static NumberFormat countFormat = NumberFormat.getNumberInstance();
	public static String formatNumber(Number value, String separator) {
		String formatedValue = null;
		if (separator == null) {
			formatedValue = ReportUtils.countFormat.format(value.longValue());
		} else {
			// The grouping size comes from the pattern: with "," the value 1234567 gives
			// "1,234,567". Any fraction is dropped by longValue before formatting.
			String pattern = "#" + separator + "###";
			DecimalFormat formatter = new DecimalFormat(pattern);
			formatedValue = formatter.format(value.longValue());
		}
		return formatedValue;
	}
	
	public static String formatLong(long value, String separator) {
        String formatedValue = null;
        if (separator == null) {
            formatedValue = ReportUtils.countFormat.format(value);
        } else {
            String pattern = "#" + separator + "###";
            DecimalFormat formatter = new DecimalFormat(pattern);
            formatedValue = formatter.format(value);
        }
        return formatedValue;
    }
    
	/**
	 * Returns null when the engine is unknown, cannot address result pages, or building the URL
	 * fails; the failure is only logged.
	 */
	public static URL getSearchPageUrl(int subEngineId, Query query, int offset) {
		String subName = SearchEngineRegistry.getInstance().getSubEngineName(subEngineId);
		ISearchEngine engine = SearchEngineRegistry.getInstance().getEngineBySubName(subName);
		
		if (engine == null) {
			return null;
		}
		
		if (!(engine instanceof ISearchEnginePageN)) {
			return null;
			            
		}
		
		ISearchEnginePageN sen = (ISearchEnginePageN) engine;
		URL url = null;
		try {
			// ISearchEngine4 engines provide their own page-URL method, so it is tried before the
			// generic one.
			if (sen instanceof ISearchEngine4)
				url = ((ISearchEngine4)sen).GetQueryURLForPageN1(query, offset,subName);
			else
				url = sen.GetQueryURLForPageN(query, offset,subName);
		} catch (Exception e) {
			AbstractApplication.log2(Level.INFO, "unable to form url", e);
		}
		if (url == null) return null;
		return url;
	}

	public static String getPositionLabel(ReportTemplate template, int keyword, int projectId) {
		return formatPositionLabel(template, keyword, projectId, true);
	}
	
	public static String formatPositionLabel(ReportTemplate template, int keyword, int projectId, boolean doFormat) {
		Long competition = null;
		if (template.isCompetitionEnabled()) {
			competition = template.getCompetition(keyword, projectId);
		}
		
		// With doFormat false, the raw competition count is returned, or null when it is disabled
		// or unknown. Otherwise the result is "" or " (n,nnn)", and zero or negative counts also
		// give "".
		if (!doFormat) 
			return (competition == null) ? null : competition.toString();
		
		String positionLabel = "";
		if (competition != null && competition > 0) {
			try {
				positionLabel = " (" + formatLong(competition, ",") + ")";
			} catch (Exception e) {
				AbstractApplication.log2(Level.INFO, e.getMessage(), e);
			}
		}
		
		return positionLabel;
	}

	public static String getKeywordPositionLabel(ReportTemplate template, String keyword, String project) {
		// Keywords are identified by their string hashCode. The project must exist, or
		// findProject's null result throws here.
		return getPositionLabel(template, keyword.hashCode(), template.findProject(project).GetID());
	}

	public static String getToTopImageCid(ReportTemplate template) {
		if (template.isHideDataEnabled()) {
			return "";
		}
		
		String projectFolder = template.getImagesPath();
		
		String imagePath;
		String imageName ;
		
		imagePath = "com/evdevel/ui/images/to-top.png";
		imageName = imagePath.substring(imagePath.lastIndexOf("/") + 1);
		String destination = projectFolder + File.separator + imageName;
		// add the mapping source to dest
		imageIdMap.put(imagePath, destination);
		
		return "cid:"+imagePath;
	}

	public static String getToTopImageUrl(ReportTemplate template) {
		String imagePath;
		String imageName ;
		
		imagePath = "com/evdevel/ui/images/to-top.png";
		imageName = imagePath.substring(imagePath.lastIndexOf("/") + 1);
		
		// The image is copied here only when the template does not itself require a copy; the
		// returned URL depends only on exportMode.
		if (!template.isCopyRequired()) {
			File imagesFolder = new File(template.getImagesPath());
			String source = "com/evdevel/ui/images/to-top.png";
			String destination = imagesFolder.getPath() + source.substring(source.lastIndexOf("/"));
			downloadFileIfAbsent(source, destination, true);
		}
		
		if (exportMode == 1) {
			return imagePathPrefix + imageName;
		} else {
			return "images/" + imageName;
		}
	}

	public static void copyImages(File destDir, boolean alwaysOverwriteFile) {
		String destPath = destDir.getPath();
		
		String images[] = new String[] {
				"com/evdevel/ui/images/changed.png", 
				"com/evdevel/ui/images/ranked.png",
				"com/evdevel/ui/images/notfound.png",
				"com/evdevel/ui/images/moved-up.png",
				"com/evdevel/ui/images/moved-down.png",
				"com/evdevel/ui/images/added.png",
				"com/evdevel/ui/images/dropped.png",
				"com/evdevel/ui/images/to-top.png",
				"com/evdevel/ui/images/colored.png",
				"com/evdevel/ui/images/not-ranked.png",
				"com/evdevel/ui/images/notchanged.png",
				 "com/evdevel/ui/images/notfound.png",
	             "com/evdevel/ui/images/notupdated.png",
	             "com/evdevel/ui/images/view_rankings.png",
	             "com/evdevel/ui/images/show-hide-all.png"};

        String toFile = null;
		for (int i = 0; i < images.length; i++ ) {
			// Each file keeps its name and is written directly into destDir; the duplicate
			// notfound.png entry just copies that file twice.
			toFile = destPath + images[i].substring(images[i].lastIndexOf("/"));
		    downloadFileIfAbsent(images[i], toFile, alwaysOverwriteFile);
		}
	}

}
