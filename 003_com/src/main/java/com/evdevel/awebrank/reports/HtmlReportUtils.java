/*
 * Static helpers that assemble the shared parts of an HTML report page on top of the Tag and
 * HtmlPage builders: the header, footer, domain and query cells, color markers, anchors, width and
 * color styles, long-text splitting and the no-data notice. The string constants are the CSS
 * class, tag and attribute names these helpers and report pages write into the markup. Color
 * output depends on an integer color mode. Mode 2 puts a square div before the text, and mode 1
 * writes the color into the link's inline style. Visibility content is handed to VisibilityReport2
 * after its static state is reset, so each report starts fresh.
 */
package com.evdevel.awebrank.reports;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.excel.VisibilityReport2;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.htmlgenerator.HtmlPage;
import com.evdevel.htmlgenerator.Tag;
import com.evdevel.reports.AbstractReportGenerator;
import com.evdevel.reports.ReportHtmlBuilder;
import com.evdevel.settings2.CompanyInfo;
import com.evdevel.util.ReportHtmlHelper;

import java.awt.Color;
import java.util.Collection;
import java.util.LinkedList;

public class HtmlReportUtils extends ReportHtmlBuilder {

	/**
	 * Class and attribute names shared with report pages; renaming one changes the emitted markup
	 * for every caller.
	 */
	public static final String WIDTH_STYLE_PREFIX     = "width:";
	public static final String NO_DATA_MESSAGE_CLASS  = "no_data_message";
	public static final String TABLE_CHANGE_TEXT_CELL = "table_change_text_cell";
	public static final String TABLE_CHANGE_ICON_CELL = "table_change_icon_cell";
	public static final String TABLE_CHANGE           = "table_change";
	public static final String TITLE_CLASS            = "title";
	public static final String REPORT_TITLE_CLASS     = "report_title";
	public static final String PROJECT_NAME_CLASS     = "project_name"; 
	public static final String DATE_CLASS             = "date";
	public static final String CONTENT_CLASS          = "content";
	public static final String CONTENT_MAIN           = "content_main";
	public static final String CONTENT_MAIN_NO_SIDEBAR= "content_main_nosidebar";
	public static final String CONTENT_INDEX          = "content_index";
	public static final String CONTENT_SECTION        = "content_section";
	public static final String CONTENT_LEGEND         = "content_legend";
	public static final String SIDE_BAR               = "side_bar";
	public static final String SEIMG_CLASS            = "seimg";
	public static final String TOP                    = "top";
	public static final String TOP_LINK               = "top_link";
	public static final String TOP_IMAGE_LINK         = "top_image_link";
	public static final String TOP_IMAGE              = "top_image";
	public static final String BACKGROUND_STYLE_PREFIX= "background:";
	public static final String NBSP                   = "&nbsp;";
	public static final String NAME_ATTR              = "name";
	public static final String INDEX_LEVEL1           = "indexlevel1";
	public static final String INDEX_LEVEL2           = "indexlevel2";
	public static final String INDEX_LINK             = "indexlink";
	public static final String COLSPAN_ATTR           = "colspan";
	public static final String CHART_CLASS            = "chart";
	public static final String TABLE_CHANGE_RIGHT_CELL= "table_change_right_cell";
	public static final String TABLE_CHANGE_LEFT_CELL = "table_change_left_cell";
	public static final String RANK_COLUMN            = "rank_column";
	public static final String ALEXA_COLUMN           = "alexa_column";
	public static final String MOZ_COLUMN             = "moz_column";
	public static final String HIGH_LIGHT_STYLE       = "high_light_style";
	public static final String NET_GAIN_LOSS_CELL     = "net_gain_loss_cell";
	public static final String NET_GAIN_LOSS_CHANGE_ICON_CELL = "net_gain_loss_table_change_icon_cell";
	public static final String OVERVIEW_CHANGE_ICON_CELL      = "overview_table_change_icon_cell";
	public static final String VISIBILITY_CHANGE_ICON_CELL    = "visibility_table_change_icon_cell";	
	public static final String SHOW_HIDE_CHART        = "show_hide_chart";
	public static final String SHOW_HIDE_CHART_SINGLE = "show_hide_chart_single";
	public static final String SHOW_HIDE_CHART_ALL    = "show_hide_chart_all";
	public static final String SHOW_HIDE_CHART_IMG    = "show_hide_chart_img";
	public static final String SHOW_HIDE_CHART_IMG_ALL= "show_hide_chart_img_all";
	public static final String SHOW_HIDE_TABLE_IMG    = "show_hide_table_img";
	public static final String SHOW_HIDE_TABLE_IMG_ALL= "show_hide_table_img_all";
	public static final String SHOW_HIDE_TABLE_SINGLE = "show_hide_table_single";
	public static final String SHOW_HIDE_TABLE_ALL    = "show_hide_table_all";
	public static final String CONTENT_LEGEND_ITEM    = "content_legend_item";
	public static final String TABLE_BUTTONS          = "table_buttons";		
	public static final String BUTTON_TAG             = "button";
	public static final String FORM_TAG               = "form";
	public static final String SELECT_TAG             = "select";
	public static final String ID_ATTR                = "id";
	public static final String OPTION_TAG             = "option";
	public static final String VALUE_ATTR             = "value";
	public static final String INPUT_TAG              = "input";
	public static final String TYPE_ATTR              = "type";
	public static final String ONCLICK_ATTR           = "onclick";
	public static final String ACTION_ATTR            = "action";
	public static final String VISIBILITY_CONTENT_MAIN= "visibility_content_main";	
	public static final String COLOR_SQUARE		  	  = "color_square";
	public static final String EMPTY_SQUARE           = "empty_square";
	
	/**
	 * Adds nothing when there is no report or the report has no header/footer info. Otherwise the
	 * footer div is added to the body, even if neither the text nor the link is present.
	 */
	public static void addFooter(HtmlPage page, ReportTemplate report){
		
		if (report == null){
			return;
		}
		CompanyInfo companyInfo = report.getHeaderFooter();
		if (companyInfo == null){
			return;
		}
		Tag footer = Tag.CreateDivTag("footer");;
		page.addBodyObject(footer);
		
		String footerText = companyInfo.getFooterText();
		if (ReportHtmlHelper.isNotEmpty(footerText)){
			footerText = footerText.replaceAll(ReportHtmlHelper.copyrightSymbol(),"&copy;");
			Tag paragraph = Tag.CreateParagraphTag();
			paragraph.AddHtmlCode(footerText);
			footer.add(paragraph);
		}
		
		String webAddress = companyInfo.getCompanyWebAddress();
		// The web address is added only when the company info both enables it and has a non-empty
		// value. It becomes both the link target and the link text.
		if (companyInfo.getAddCompanyWebAddress() && ReportHtmlHelper.isNotEmpty(webAddress)){
			Tag paragraph = Tag.CreateParagraphTag();
			paragraph.add(Tag.CreateExternalLinkTag(webAddress,"headerfooterlink",webAddress));
			footer.add(paragraph);
		}		
	}
	
	/**
	 * Only mode 2 draws anything. Black gets an empty_square div with no background, and any other
	 * color gets a color_square div whose background is that color. color must not be null in mode
	 * 2, because equals is called on it.
	 */
	public static void addColorSquare(int colorMode, Color color, Tag container){
		// color mode 2 marks colors with a square next to the text
		if(colorMode == 2){			
			boolean isBlack = color.equals(Color.BLACK);
			Tag graphicalTag = Tag.CreateDivTag(isBlack ? EMPTY_SQUARE : COLOR_SQUARE);			
			if(!isBlack){
				setBackgroundColor(color, graphicalTag, true);
			}
			// A single space gives the div some content.
			graphicalTag.add(" ");
			container.add(graphicalTag);	
		}
	}
	
	public static void addColorSquare(ReportTemplate report, Color color, Tag container){
		addColorSquare(report.getColorMode(), color, container);
	}
	
	/**
	 * Returns null for report types 1 and 5 or when visibility is off, so callers must handle
	 * null. Column order is completed with any enabled columns that have no assigned order, and
	 * the result is passed to VisibilityReport2 as the column list.
	 */
	public static Tag buildVisibilityContent(AbstractReportPage page, Collection rowsForContentIndex, ReportTemplate report) {
		int type = report.getType();
		if ((type == 1) || (type == 5) || !report.isVisibility()) {
			return null;
		} 
		int[] columns = ReportUtils.fillUnassigned(report.getVisibilityColumnOrder(), report.getVisibilityEnabledColumns());
		VisibilityReport2.resetState();
		Tag contentMain = Tag.CreateDivTag(VISIBILITY_CONTENT_MAIN);
		VisibilityReport2.buildVisibilityTag(page, report, rowsForContentIndex,columns, contentMain,null);
		return contentMain;
	}
	
	/**
	 * The message body is the report's filter summary, with a <br> between entries and a
	 * non-breaking-space indent plus dash as each entry's prefix, wrapped in the no_data_message
	 * div.
	 */
	public static Tag buildNoDataMessage(ReportTemplate report){
		Tag paragraph = Tag.CreateParagraphTag();
		paragraph.AddHtmlCode(ReportUtils.buildFilterSummary(report, "<br>", "&nbsp;&nbsp;&nbsp;-&nbsp;", true));	
		Tag divNoData = Tag.CreateDivTag(NO_DATA_MESSAGE_CLASS);
		divNoData.add(paragraph);
		return divNoData;
	}
	
	/**
	 * A null page gives a link with empty URL and text, and in mode 1 it is styled as black.
	 * reportPage is dereferenced only in mode 1.
	 */
	public static Tag buildDomainLink(String reportName, DomainPage page, int colorMode, AbstractReportPage reportPage){

		String displayURL = page != null ? page.toDisplayURL() : "";
		Tag link = Tag.CreateExternalLinkTag(page != null ? page.toURL() : "", reportName, displayURL);
		if (colorMode == 1){
			link.addAttribute("style", reportPage.getColorStyle(page != null ? page.GetColor() : Color.BLACK));
		}		

		return link;
	}
	
	/**
	 * Unlike buildDomainLink, this calls page.GetColor() directly, so page must not be null here.
	 */
	public static Tag buildDomainCell(String cellClass, String reportName, DomainPage page, int colorMode, AbstractReportPage reportPage) {

		Tag container = Tag.CreateDivTag(cellClass);
		addColorSquare(colorMode, page.GetColor(), container);
		container.add(buildDomainLink(reportName, page, colorMode, reportPage));
		return container;
	}	
	
	/**
	 * With no queryURL, the query text goes in a plain span instead of a link, yet it still
	 * receives the mode-1 color style. A non-null graphicalTagID is appended as text after a
	 * non-breaking space.
	 */
	public static Tag buildQueryCell(String cellClass, String reportName, Query query, String queryURL, String graphicalTagID, int colorMode, AbstractReportPage reportPage){

		Tag container = Tag.CreateDivTag(cellClass);
		addColorSquare(colorMode, query.GetColor(), container);
		String queryText = Application.GetQueryPrintableDisplay(query);
		Tag link;
		if (queryURL != null){
			link = Tag.CreateExternalLinkTag(queryURL, reportName, queryText);
		} else{
			link = Tag.CreateSpanTag();
			link.add(queryText);
		}
		if (colorMode == 1){
			link.addAttribute("style", reportPage.getColorStyle(query.GetColor()));
		}		
		container.add(link);	
		if (graphicalTagID != null){
			container.AddHtmlCode(NBSP);
			container.add(graphicalTagID);
		}
		return container;
	}

	/**
	 * Appends a percentage width, for example 35 gives "width:35%". A null tag is ignored.
	 */
	public static void setWidth(Tag tag, int width){
		if (tag == null){
			return;
		}
		tag.AddCustomStyleAttribute(WIDTH_STYLE_PREFIX + width + "%");		
	}

	/**
	 * A report that is uncolored or uses mode 2 forces black text, so the color reaches the tag
	 * only for colored reports outside mode 2. A null color with no such override leaves the tag
	 * unstyled.
	 */
	public static void applyColor(Color color, Tag tag, ReportTemplate report, AbstractReportPage reportPage){
		if (tag == null){
			return;
		}
		if (report != null && ((!report.isColor()) || (report.getColorMode() == 2))){
			color = Color.black;
		}
		if (color == null){
			return;
		}
		tag.AddCustomStyleAttribute(reportPage.getColorStyle(color));
	}

	/**
	 * When allowBackground is false, the background is forced to black instead of being skipped. A
	 * null color with allowBackground true adds no style.
	 */
	public static void setBackgroundColor(Color color, Tag tag, boolean allowBackground) {
		if (tag == null){
			return;
		}
		if (!allowBackground){
			color = Color.black;
		}
		if (color == null){
			return;
		}
		tag.AddCustomStyleAttribute(BACKGROUND_STYLE_PREFIX + ReportUtils.toHtmlColor(color));
	}
	
	public static LinkedList splitLines(String value){
		return splitLines(value, null);
	}
	
	/**
	 * Splits recursively into 80-character chunks and puts a BR tag between chunks in the shared
	 * list. For example, 170 characters gives 80, BR, 80, BR, 10, while exactly 80 stays as one
	 * entry. value must not be null.
	 */
	public static LinkedList splitLines(String value, LinkedList lines){
		int LINE_LEN = 80;
		if (lines == null){
			lines = new LinkedList();
		}
		if(value.length() > LINE_LEN){
			String line = value.substring(0, LINE_LEN);
			String rem  = value.substring(LINE_LEN,value.length());

			lines.add(line);
			lines.add(Tag.GetBRTag());
			splitLines(rem, lines);
		}else{
			lines.add(value);
		}
		return lines;
	}

	/**
	 * name and id get the same value, so a link to "#name" can target this anchor whether it
	 * matches on name or on id.
	 */
	public final static Tag createAnchor(String name){
		Tag a = Tag.CreateInternalLinkTag(null,null,"");
		a.addAttribute(NAME_ATTR,name);
		a.addAttribute(ID_ATTR, name);
		return a;
	}

	/**
	 * The top anchor div is added to the page body before the header, so it comes first. The title
	 * always holds the report title. The project name is added only when the application setting
	 * asks for it, and the date-comparison line only for single-date reports.
	 */
	public static Tag buildHeader(HtmlPage page, ReportTemplate report, AbstractReportGenerator generator) {
		Tag header = Tag.CreateDivTag();
		Tag title = Tag.CreateDivTag(TITLE_CLASS);
		header.add(title);
		Tag topAnchor = Tag.CreateDivTag();
		topAnchor.add(Tag.GetTopAnchor());
		page.addBodyObject(topAnchor);
		page.addBodyObject(header);
		Tag report_title = Tag.CreateParagraphTag(REPORT_TITLE_CLASS);
		report_title.add(report.getTitle());
		title.add(report_title);
		if(Application.IncludeProjectNameInReportHeader()){
			Tag project_name = Tag.CreateParagraphTag(PROJECT_NAME_CLASS);
			project_name.add(((Project)generator.getProject()).getProjectName());
			title.add(project_name);
		}
		if (!report.isMultipleDate()){
			Tag date = Tag.CreateParagraphTag(DATE_CLASS);
			date.add(ReportHtmlHelper.buildDateComparisonHtml(report));
			title.add(date);
		}
		return header;
	}

}
