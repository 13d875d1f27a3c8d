/*
 * Static helpers used while building rank reports, covering several separate jobs. They lay out
 * PDF legend rows and emit XML legend fragments for the status images, either as relative paths or
 * as cid: references whose target files are recorded in cache. They test rank, page, best-position
 * and page-rank values against filter operation codes 3 to 8, and the change codes 0 to 2 where
 * handled. They resolve the XSLT path, stored setting key and enable flag for each report type 0
 * to 5. They also fill empty slots in index arrays and build report header text. The static fields
 * imagePathMode and imagePathPrefix decide how getImageLegendXml spells image paths.
 */
package com.evdevel.awebrank.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.dates.DateTemplate;
import com.evdevel.awebrank.dates.RelativeDateTemplate;
import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.db.PageRank;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.filters.SimpleFilter;
import com.evdevel.awebrank.prefs.ReportColors;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.util.ColorUtil;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Messages;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.awt.Color;
import java.io.File;
import java.io.PrintWriter;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class ReportUtils extends ColorUtil {
	private static float changePrintWidth;
	private static float defaultPrintWidth;

	/**
	 * Adds exactly two cells, the image cell and then the text cell, so in a two-column table each
	 * call fills one row. A null imageFile gives an empty image cell. modCorner is OR'd into the
	 * image cell's border only when it is 4 and into the text cell's border only when it is 8
	 * (iText's LEFT and RIGHT flags), so one side of the row can get an extra outer edge.
	 */
	private static void addTableRow(PdfPTable table, String imageFile, String text, int border,int modCorner,
										  boolean multilineText) throws Exception {
		Image img = null;
		if (imageFile != null)
			img = Image.getInstance(ClassLoader.getSystemResource(imageFile));
		PdfPCell imgCell = null;
		if (img != null)
			imgCell = new PdfPCell(img);
		else
			imgCell = new PdfPCell();
		if(modCorner == 4)
			imgCell.setBorder(border | modCorner);
		else
			imgCell.setBorder(border);
		imgCell.setHorizontalAlignment(Element.ALIGN_LEFT);
		imgCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
		table.addCell(imgCell);
		
		//--- add text
		float paragrapfSpacing = 20;
		Phrase p = null;
		// Multiline text gets a 20-point phrase leading, and the cell below then switches to a
		// fixed 12-point leading with wrapping on.
		if (multilineText)
			p = new Phrase(paragrapfSpacing);
		else
			p = new Phrase();
		p.add(createChunk(text, Color.BLACK, false));
		PdfPCell textCell = new PdfPCell(p);
		if (multilineText) {
			textCell.setLeading(12f, 0f);
			textCell.setNoWrap(false);
		}
		if(modCorner == 8)
			textCell.setBorder(border | modCorner);
		else
			textCell.setBorder(border);
		textCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		textCell.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.addCell(textCell);
	}
	
	/**
	 * Mode 0 makes getImageLegendXml emit fixed "images/..." paths, and any other mode prepends
	 * imagePathPrefix to the file names instead.
	 */
	private static String imagePathPrefix;
	private static int imagePathMode;
	/**
	 * Builds one tab-indented XML element per status image. The notupdated element is added only
	 * for report type 2. ensureOutputFolder(settings) runs after the text is built on each call.
	 */
	public static String getImageLegendXml(ReportSettings settings) {
		
		StringBuffer b = new StringBuffer();
		if (imagePathMode == 0) {
			b.append("\t\t\t<added>images/added.png</added>\n");
			b.append("\t\t\t<notranked>images/notfound.png</notranked>\n");
			b.append("\t\t\t<dropped>images/dropped.png</dropped>\n");
			b.append("\t\t\t<movedup>images/moved-up.png</movedup>\n");
			b.append("\t\t\t<moveddown>images/moved-down.png</moveddown>\n");
			b.append("\t\t\t<notchanged>images/not-ranked.png</notchanged>\n");
			
			if(settings.getReportType() == 2){
				b.append("\t\t\t<notupdated>images/notupdated.png</notupdated>\n");
			}
		}

		else 
		{
			b.append("\t\t\t<added>" + imagePathPrefix + "added.png</added>\n");
			b.append("\t\t\t<notranked>" + imagePathPrefix + "notfound.png</notranked>\n");
			b.append("\t\t\t<dropped>" + imagePathPrefix + "dropped.png</dropped>\n");
			b.append("\t\t\t<movedup>" + imagePathPrefix + "moved-up.png</movedup>\n");
			b.append("\t\t\t<moveddown>" + imagePathPrefix + "moved-down.png</moveddown>\n");
			b.append("\t\t\t<notchanged>" + imagePathPrefix + "not-ranked.png</notchanged>\n");
			
			if(settings.getReportType() == 2){
				b.append("\t\t\t<notupdated>images/notupdated.png</notupdated>\n");
			}
		}
		ensureOutputFolder(settings);
		return b.toString();
	}
	

	private static Hashtable lookupTable;

	/**
	 * Returns "" when isFilterAllowed rejects the settings. Otherwise each element names the
	 * classpath resource as a cid: reference, and cache maps that resource key to path plus its
	 * file name. For example, key "com/evdevel/ui/added.png" with path "out" maps to "out" +
	 * File.separator + "added.png". An existing cache entry is kept, so the first path registered
	 * for a key wins.
	 */
	public static String getEmbeddedImageLegendXml(String path, ReportSettings settings)
	{
		if (!isFilterAllowed(settings))
			return "";

		StringBuffer b = new StringBuffer();
		String subPath;

		String key = "com/evdevel/ui/added.png";
		b.append("\t\t\t<added>cid:");
		b.append(key);
		b.append("</added>\n");
		if (cache.get(key) == null)
		{
			subPath = key.substring(key.lastIndexOf("/") + 1);
			cache.put(key, path + File.separator + subPath);
		}

		key = "com/evdevel/ui/notfound.png";
		b.append("\t\t\t<notranked>cid:");
		b.append(key);
		b.append("</notranked>\n");
		if (cache.get(key) == null)
		{
			subPath = key.substring(key.lastIndexOf("/") + 1);
			cache.put(key, path + File.separator + subPath);
		}

		key = "com/evdevel/ui/dropped.png";
		b.append("\t\t\t<dropped>cid:");
		b.append(key);
		b.append("</dropped>\n");
		if (cache.get(key) == null)
		{
			subPath = key.substring(key.lastIndexOf("/") + 1);
			cache.put(key, path + File.separator + subPath);
		}

		key = "com/evdevel/ui/moved-up.png";
		b.append("\t\t\t<movedup>cid:");
		b.append(key);
		b.append("</movedup>\n");
		if (cache.get(key) == null)
		{
			subPath = key.substring(key.lastIndexOf("/") + 1);
			cache.put(key, path + File.separator + subPath);
		}

		key = "com/evdevel/ui/moved-down.png";
		b.append("\t\t\t<moveddown>cid:");
		b.append(key);
		b.append("</moveddown>\n");
		if (cache.get(key) == null)
		{
			subPath = key.substring(key.lastIndexOf("/") + 1);
			cache.put(key, path + File.separator + subPath);
		}

		key = "com/evdevel/ui/not-ranked.png";
		b.append("\t\t\t<notchanged>cid:");
		b.append(key);
		b.append("</notchanged>\n");
		if (cache.get(key) == null)
		{
			subPath = key.substring(key.lastIndexOf("/") + 1);
			cache.put(key, path + File.separator + subPath);
		}

		// The notupdated file mapping is registered only for report type 2, while the element
		// itself is appended for every type below.
		if(settings.getReportType() == 2){
			key = "com/evdevel/awebrank/ui/notupdated.png";
			if (cache.get(key) == null){
				subPath = key.substring(key.lastIndexOf("/") + 1);
				cache.put(key, path + File.separator + subPath);
			}
		}

		b.append("\t\t\t<notupdated>cid:com/evdevel/awebrank/ui/notupdated.png</notupdated>\n");

		return b.toString();
	}


	/**
	 * Returns false for a null filter or rank, and otherwise applies the filter code to the
	 * previous position alone.
	 */
	static public boolean matchesPrevPositionFilter(SimpleFilter filter, OverviewRankData rank)
	{
		if (filter == null || rank == null) return false;
		
		int prevPosition = rank.GetPrevPosition();
		return compareWithPrevPosition(filter.GetOperation(), filter.GetValue(), prevPosition);
	}

	/**
	 * Positions are zero-based against a one-based filter value, so prevPosition 9 equals value
	 * 10. With value 10, code 5 (at least) matches 9 and above, and code 6 matches 0 to 9. Codes 7
	 * and 8 split ranked (>= 0) from unranked (< 0). A negative prevPosition such as -1 becomes 0
	 * after the +1, so code 3 passes it for any nonzero value.
	 */
	static public boolean compareWithPrevPosition(int filterOp, int filterValue, int prevPosition){
		switch (filterOp)
		{
			case 3:
				if(prevPosition+1 != filterValue){
					return true;
				}
				break;
			case 4:
				if(prevPosition+1 == filterValue){
					return true;
				}
				break;
			case 5:
				if(prevPosition+1 >= filterValue){
					return true;
				}
				break;
			case 6:
				if(prevPosition >= 0 && prevPosition < filterValue){
					return true;
				}
				break;
			case 7:
				return prevPosition >= 0;
			case 8:
				// With the not-ranked display option on, a -2 previous position is kept out of the
				// unranked group.
				if (prevPosition == -2 && ReportColors.isShowNotRanked())
					return false;
				return prevPosition < 0;
		}

		return false;
	}
	
	static public boolean matchesPositionFilter(SimpleFilter filter, OverviewRankData rank)
	{
		if (filter == null || rank == null) return false;
		
		int position = rank.GetPosition();
		int prevPosition = rank.GetPrevPosition();
		int filterOp = filter.GetOperation();
		int filterValue =filter.GetValue();
		
		return matchesRankChange(filterOp, filterValue, position, prevPosition);
	}

	/**
	 * Compares the absolute size of the move, not its direction. For position 2 and prevPosition 5
	 * the change is 3, which matches code 4 with value 3, code 5 with value 3 or less, and code 6
	 * with value 3 or more. Only code 3 also accepts rows where either position is negative.
	 */
	static public boolean matchesRankChange(int filterOp, int filterValue, int position, int prevPosition){
		switch (filterOp)
		{
			case 4:
				if(position >= 0 && prevPosition >= 0 && Math.abs(position - prevPosition) == filterValue){
					return true;
				}
				break;
			case 3:
				if((position >= 0 && prevPosition >= 0 && Math.abs(position - prevPosition) != filterValue) ||
					(position < 0 || prevPosition < 0))
				{
				   return true;
				}
				break;
			case 5:
				if(position >= 0 && prevPosition >= 0 && Math.abs(position - prevPosition) >= filterValue){
					return true;
				}
				break;
			case 6:
				if(position >= 0 && prevPosition >= 0 && Math.abs(position - prevPosition) <= filterValue){
					return true;
				}
				break;
		}

		return false;
	}


	/**
	 * Same code meanings as the previous-position test, applied to the zero-based page number.
	 * Page 0 matches code 4 with value 1.
	 */
	static public boolean matchesPageFilter(SimpleFilter filter, OverviewRankData rank)
	{
		if (filter == null || rank == null) return false;
		
		int position = rank.GetPage();
		int filterOp = filter.GetOperation();
		
		switch (filterOp)
		{
			case 3:
				if(position+1 != filter.GetValue()){
					return true;
				}
				break;
			case 4:
				if(position+1 == filter.GetValue()){
					return true;
				}
				break;
			case 5:
				if(position+1 >= filter.GetValue()){
					return true;
				}
				break;
			case 6:
				if(position >= 0 && position < filter.GetValue()){
					return true;
				}
				break;
			case 7:
				return position >= 0;

			case 8:
				return position < 0;
		}

		return false;
	}

	/**
	 * Same scheme applied to the best position held in RankData. A negative best value counts as
	 * unranked for codes 7 and 8.
	 */
	static public boolean matchesBestFilter(SimpleFilter filter, RankData rank){
		if(filter == null || rank == null) return false;
		
		int position = rank.GetBest();
		int filterOp = filter.GetOperation();
		
		switch (filterOp)
		{
			case 3:
				if(position+1 != filter.GetValue()){
					return true;
				}
				break;
			case 4:
				if(position+1 == filter.GetValue()){
					return true;
				}
				break;
			case 5:
				if(position+1 >= filter.GetValue()){
					return true;
				}
				break;
			case 6:
				if(position >= 0 && position < filter.GetValue()){
					return true;
				}
				break;
			case 7:
				return position >= 0;

			case 8:
				return position < 0;
		}

		return false;
	}

 	/**
 	 * Unlike the position filters, page rank is compared without the +1 offset, and code 6 is
 	 * inclusive: value 4 matches page ranks 0 to 4. Codes 0 and 1 need both values non-negative
 	 * and report a fall or a rise in page rank. Code 2 reports any difference, including to or
 	 * from a negative value.
 	 */
 	static public boolean matchesPageRankFilter(SimpleFilter filter, PageRank rank)
 	{
 		if (rank == null) return false;

 		int pageRank = rank.GetPageRank();
 		int prevRank = rank.GetPrevPageRank();

 		switch (filter.GetOperation())
 		{
        case 0:
	        return pageRank >= 0 && prevRank >= 0 && pageRank < prevRank;

        case 1:
	        return pageRank >= 0 && prevRank >= 0 && pageRank > prevRank;

        case 2:
			return pageRank != prevRank;
			
        case 3:
	        if(pageRank != filter.GetValue()){
	        	return true;
	        }
	        break;
			
        case 4:
	        if(pageRank == filter.GetValue()){
	        	return true;
	        }
	        break;
			
        case 5:
	        if(pageRank >= filter.GetValue()){
	        	return true;
	        }
	        break;
			
        case 6:
	        if(pageRank >= 0 && pageRank <= filter.GetValue()){
	          return true;
	        }
	        break;
		case 7:
	         return  pageRank >= 0;

		case 8:
			return  pageRank <0 ;
 		}

 		return false;
 	}

 	static public boolean matchesPositionChangeFilter(SimpleFilter filter, OverviewRankData rank)
 	{
 		if (filter == null || rank == null) return false;

 		int position = rank.GetPosition();
 		int prevPosition = rank.GetPrevPosition();

 		return compareRankChange(filter.GetOperation(), filter.GetValue(), position, prevPosition);
 	}

	/**
	 * Codes 0 and 1 compare two ranked positions, where a smaller number is a better rank, so 5 to
	 * 2 satisfies code 0. Codes 3 to 8 test the current position only, with the same one-based
	 * value rule as compareWithPrevPosition.
	 */
	static public boolean compareRankChange(int filterOp, int filterValue, int position, int prevPosition){
		switch (filterOp)
		{
			case 0:
				return position >= 0 && prevPosition >= 0 && position < prevPosition;

			case 1:
				return position >= 0 && prevPosition >= 0 && position > prevPosition;

			// A change is not reported when both values are unranked, when a -2 previous position
			// is hidden by the not-ranked option, or when -2 becomes -1. So prev -1 to position 3
			// counts, but prev -2 to position -1 does not.
			case 2:
				if(prevPosition < 0 && position < 0){
					return false;
				}
				if(prevPosition == -2 && ReportColors.isShowNotRanked()){
					return false;
				}
				if(position == -1 && prevPosition == -2){
					return false;
				}
				return position != prevPosition;
			case 3:
				if(position+1 != filterValue){
					return true;
				}
				break;
			case 4:
				if(position+1 == filterValue){
					return true;
				}
				break;
			case 5:
				if(position+1 >= filterValue){
					return true;
				}
				break;
			case 6:
				if(position >= 0 && position < filterValue){
					return true;
				}
				break;
			case 7:
				return position >= 0;
			case 8:
				return position < 0;
		}

		return false;
	}

	/**
	 * Pairs a rank array with its index. limit stays null unless the three-argument constructor
	 * supplies it.
	 */
	public static class RankBundle{
		public RankData[] rankData;
		public Integer limit;
		public int index;
		
		
		public RankBundle(RankData[] rankData, int index){
			this.rankData = rankData;
			this.index = index;
		}
		
		public RankBundle(RankData[] rankData, Integer limit, int index){
			this.rankData = rankData;
			this.index = index;
			this.limit = limit;
		}
	}
	
	/**
	 * Adds the query the rank rows belong to.
	 */
	public static class QueryRankBatch extends RankBundle{
		public Query query;
		
		public QueryRankBatch(Query query, RankData[] rankData, int index){
			super(rankData, index);
			this.query = query;
		}
		
		public QueryRankBatch(Query query, RankData[] rankData, Integer limit, int index){
			super(rankData, limit, index);
			this.query = query;
		}
	}
	
	/**
	 * Adds an integer group key to the ranks and index.
	 */
	public static class IndexedRankSlice extends RankBundle{
		public Integer groupKey;
		
		public IndexedRankSlice(Integer groupKey, RankData[] rankData, int index){
			super(rankData, index);
			this.groupKey = groupKey;
		}
		
		public IndexedRankSlice(Integer groupKey, RankData[] rankData, Integer limit, int index){
			super(rankData, limit, index);
			this.groupKey = groupKey;
		}
	}
	
	public static class ColumnWidthException extends RuntimeException{}

	/**
	 * The result keeps the list kind of the input, a Vector for a Vector and an ArrayList
	 * otherwise. A null input therefore yields an empty ArrayList. Elements are cast to RankData
	 * and kept in their original order when hasVisibleColor accepts them.
	 */
	private static AbstractList filterRankDataByColor(AbstractList rankData, Project project, boolean checkQueryColor){
		AbstractList results = (rankData instanceof Vector) ? new Vector() : new ArrayList();
		if(rankData == null) return results;
		for(Iterator it = rankData.iterator(); it.hasNext();){
			RankData rank = (RankData)it.next();
			if(hasVisibleColor(rank, project, checkQueryColor)){
				results.add(rank);
			}
		}

		return results;
	}

	/**
	 * A URL color other than pure black counts as visible. A black URL color falls back to the
	 * colour of the rank's query when checkQueryColor is set and the project storage knows that
	 * key.
	 */
	private static boolean hasVisibleColor(RankData rank, Project project, boolean checkQueryColor){
		Color color = rank.GetURLColor();
		if(!(color.getRed() == 0 && color.getGreen() == 0 && color.getBlue() == 0)){
			return true;
		}else{
			if(checkQueryColor){
				int queryKey = rank.GetKeyId();
				Query query = project.GetStorage().getQueryByKey(queryKey);
				if(query != null){
					color = query.GetColor();
					if(color.getRed() != 0 || color.getGreen() != 0 || color.getBlue() != 0){
						return true;
					}
				}
			}

			return false;
		}
	}

	/**
	 * The product is computed in float and truncated toward zero: 250 at 12.5 percent gives 31.25,
	 * returned as 31.
	 */
	private static int percentOf(int value, float percentage){
		return (int)((value * percentage)/100);
	}

	/**
	 * Falls back to the absolute form of the current directory when no working folder is set, and
	 * adds a separator only if one is missing. For example, type 3 in time-scale mode gives
	 * folder/transforms/serankintime/serankintimehtml.xslt. Types 1, 2 and 5 ignore inTimeScale,
	 * and any type outside 0 to 5 returns null.
	 */
	public static String getTransformPath(int type, boolean inTimeScale){
		String appFolder = com.evdevel.awebrank.Application.GetWorkingFolder();
		if(appFolder == null){
			appFolder = (new File("")).getAbsolutePath();
		}
		StringBuffer transformPath = new StringBuffer(appFolder);
		if(!transformPath.toString().endsWith(File.separator)){
			transformPath.append(File.separator);
		}
		transformPath.append("transforms").append(File.separator);
		switch(type){
			case 0:
				if(inTimeScale){
					transformPath.append("currentrankintime").append(File.separator);
					transformPath.append("currentrankintimehtml.xslt");
				}else{
					transformPath.append("currentrank").append(File.separator);
					transformPath.append("currentrankhtml.xslt");
				}
				break;
			case 1:
				transformPath.append("topsites").append(File.separator);
				transformPath.append("topsiteshtml.xslt");
				break;
			case 2:
				transformPath.append("overview").append(File.separator);
				transformPath.append("overviewhtml.xslt");
				break;
			case 3:
				if(inTimeScale){
					transformPath.append("serankintime").append(File.separator);
					transformPath.append("serankintimehtml.xslt");
				}else{
					transformPath.append("serank").append(File.separator);
					transformPath.append("serankhtml.xslt");
				}
				break;
			case 4:
				if(inTimeScale){
					transformPath.append("keywordrankintime").append(File.separator);
					transformPath.append("keywordrankintimehtml.xslt");
				}else{
					transformPath.append("keywordrank").append(File.separator);
					transformPath.append("keywordrankhtml.xslt");
				}
				break;
			case 5:
                transformPath.append("visibility").append(File.separator);
				transformPath.append("visibilityhtml.xslt");				
				break;
			default:
				return null;
		}
		return transformPath.toString();
	}

	/**
	 * Looks up the stored path under the type key, with "inTime" appended in time-scale mode, and
	 * uses the bundled path as the default. Type 2 in time-scale mode reads
	 * "htmltransformoverviewinTime" and defaults to the overview XSLT.
	 */
	public static String getTransformSetting(int type, boolean inTimeScale){
		String key = getTransformKey(type);
		if(key == null){
			return null;
		}else{
			return Application.GetStorage().getStringSetting(key + (inTimeScale ? "inTime" : ""),
				getTransformPath(type, inTimeScale));
		}
	}

	/**
	*	Returns the XSLT for generating HTML from a specific report type, outside the time scale mode.
	*/
	public static String getDefaultTransformSetting(int type){
		return getTransformSetting(type, false);
	}

	public static boolean isTransformEnabled(int type){
		return isTransformEnabledInMode(type, false);

	}

	/**
	 * The flag key is "use" plus the transform key, for example
	 * "usehtmltransformcurrentrankinTime" for type 0 in time-scale mode, and it reads false when
	 * never stored. setTransformEnabled builds the same key, so both must change together.
	 */
	public static boolean isTransformEnabledInMode(int type, boolean inTimeScale){
		String key = "use" + getTransformKey(type) + (inTimeScale ? "inTime" : "");
		return Application.GetStorage().getBooleanSetting(key, false);
	}

	public static void setTransformEnabled(int type, boolean value, boolean inTimeScale){
		String key = "use" + getTransformKey(type) + (inTimeScale ? "inTime" : "");
		Application.GetStorage().setBooleanSetting(key, value);
	}

	public static void setTransformSetting(int type, String value, boolean inTimeScale){
		String key = getTransformKey(type) + (inTimeScale ? "inTime" : "");
		if(key == null){
			return;
		}else{
			Application.GetStorage().setStringSetting(key, value);
		}
	}

	/**
	 * Type numbers match those of getTransformPath. Every key starts with "htmltransform", and any
	 * type outside 0 to 5 gives null.
	 */
	public static  String getTransformKey(int type){
		StringBuffer key = new StringBuffer("htmltransform");
		switch(type){
			case 0:
				key.append("currentrank");
				break;
			case 1:
				key.append("topsites");
				break;
			case 2:
				key.append("overview");
				break;
			case 3:
				key.append("serank");
				break;
			case 4:
				key.append("keywordrank");
				break;
			case 5:
				key.append("visibility");				
				break;
			default:
				return null;
		}
		return key.toString();
	}
	
	/**
	 * Returns the path of the "styles.css" file for reports output, in the
	 * application's temp folder, creating that folder when it is missing.
	 */
	public static String getStylesCssPath(){
		String appFolder = Application.GetApplicationFolder() + File.separator + "temp";
		File appFolderFile = new File(appFolder);
		if(!appFolderFile.exists() || !appFolderFile.isDirectory()){
			appFolderFile.mkdirs();
		}
		
		String cssFile = appFolder + File.separator + "styles.css";
		
		return cssFile;
	}
	
	/**
	 * Returns true only when index appears in assignedIndexes and not in the first length entries
	 * of currentIndexes. With assigned {2,5} and current {5,-1}, length 1, index 2 gives true,
	 * index 5 gives false, and index 3 gives false because it was never assigned.
	 */
	public static boolean isUnassignedIndex(int[] assignedIndexes, int index, int length, int[] currentIndexes) {
		boolean isAssigned = false;
		boolean isUnassigned = true;
		for (int i = 0; i < assignedIndexes.length; i++) {
			if (index == assignedIndexes[i]) {
				isAssigned = true;
				break;
			}
		}
		if (!isAssigned) {
			return false;
		}
		for (int i = 0; i < length; i++) {
			if (index == currentIndexes[i]) {
				isUnassigned = false;
				break;
			}
		}
		return isUnassigned;
	}
	
	/**
	 * Each pass puts the first assigned value not yet present into the first -1 slot, so the loop
	 * ends after at most one pass per empty slot. Assigned {0,1,2} with current {1,-1,-1} becomes
	 * {1,0,2}. Assigned {1} with current {1,-1} stays unchanged.
	 */
	public static void fillUnassigned(int[] assignedIndexes, int[] currentIndexes) {
		int newUnassigned = -1;
        while (true) {
            newUnassigned = -1;
            for (int i = 0; i < currentIndexes.length; i++) {
                if (currentIndexes[i] == -1) {
                    newUnassigned = i;
                    break;
                }
            }
            if (newUnassigned == -1) {
                return;
            }
            boolean filled = false;
            for (int i = 0; i < assignedIndexes.length; i++) {
                int element = assignedIndexes[i];
                if (!containsValue(currentIndexes, element)) {
                    currentIndexes[newUnassigned] = element;
                    filled = true;
                    break;
                }
            }
            // no free index is left for the remaining empty slots
            if (!filled) {
                return;
            }
        }
	}
	
	public static boolean containsValue(int[] array, int value) {
		for (int i = 0; i < array.length; i++) {
			int element = array[i];
			if (value == element) {
				return true;
			}
		}
		return false;
	}
	
	public static float getChangePrintWidth() {
		if (false && 
						AbstractApplication.ShowChangeInMultipleDatePrintable()) {
			return changePrintWidth;
		} else {
			return defaultPrintWidth;
		}
		
	}
	
	/**
	 * Only a relative template in relative mode 2 uses the short Gregorian date format. No
	 * template, any other mode or any other template kind falls back to the Julian day's toString.
	 */
	public static String formatReportDay(ReportSettings settings, JulianDay day) {
		if (!settings.hasDateTemplate()) {
			return day.toString();
		}
		DateTemplate template = settings.getDateTemplate();
		String reportDate = "";
		if (template instanceof RelativeDateTemplate) {
			RelativeDateTemplate relTemplate = (RelativeDateTemplate) template;
			if (relTemplate.getRelativeMode() == 2) {
				reportDate = Application.GetDateFormatter().formatShortDate(day.GetGregorianDate());
			} else {
				reportDate = day.toString();
			}
		} else {
			reportDate = day.toString();
		}
		return reportDate;
	}
	
	/**
	 * Writes the title padded or cut to width, then a project line of the same width only when the
	 * application includes project names in headers.
	 */
	public static void writeReportHeader(ReportSettings settings, PrintWriter writer, int width) {
		writer.println(padOrTruncate(
					settings.getReportTitle(), width, 2));
		
		if (Application.IncludeProjectNameInReportHeader()) {
			writer.println(padOrTruncate(Messages.getMessage(bundle, "prj.project") + " " + settings.getProjectName(),
					width, 2));
		}
	}
	
	/**
	 * With project names enabled, the project label and name come first, then two tabs, then the
	 * long date of the report day.
	 */
	public static String getReportHeaderText(ReportSettings settings) {
		if (Application.IncludeProjectNameInReportHeader()) {
			return Messages.getMessage("prj.project") + " " + settings.getProjectName() + "\t\t" 
					+ Application.GetDateFormatter().formatLongDate(new JulianDay(
							settings.getReportDay()).GetGregorianDate());
		} else {
			return Application.GetDateFormatter().formatLongDate(new JulianDay(
					settings.getReportDay()).GetGregorianDate());
		}
	}
	
	/**
	 * Every field, the last included, is followed by delim. With "," the result reads
	 * "Title,<project label> Name,period,".
	 */
	public static String getReportHeaderLine(ReportSettings settings, String delim) {
		String header = ""; 
		if (Application.IncludeProjectNameInReportHeader()) {
			header = settings.getReportTitle() 
			+ delim + Messages.getMessage(bundle, "prj.project") + " " + settings.getProjectName()
			+ delim + ColorUtil.getReportPeriod(settings) + delim;
		} else {
			header = settings.getReportTitle() 
									+ delim 
									+ ColorUtil.getReportPeriod(settings) 
									+ delim;	
		}
		return header;
	}
}
