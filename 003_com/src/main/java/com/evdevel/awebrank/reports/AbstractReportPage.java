/*
 * Builds one HTML report page as a tree of Tag objects and writes it out. The constructor reads
 * the report template settings, creates the HtmlPage, applies styles and clears the shared
 * ReportUtils caches. AddHeader adds the page script, the title and header, and the content
 * layout. Subclasses then fill contentMain through the cell, chart, icon and table-button
 * builders, and AddFooter and Close finish the page. Many builders keep the Tag they build in a
 * per-page HashMap keyed by its input and hand the same instance back on later calls. AddHeader
 * must run first, because pageScript, contentDiv, contentMain and contentIndex are only set there.
 */
package com.evdevel.awebrank.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.AlexaRank;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainRow;
import com.evdevel.awebrank.db.GoogleRank;
import com.evdevel.awebrank.db.MozRank;
import com.evdevel.awebrank.db.PageRank;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEngine2;
import com.evdevel.awebrank.ui.ReportSummaryTable;
import com.evdevel.awebrank.ui.reports.topsites.TopSitesOutputPanel;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.htmlgenerator.HtmlPage;
import com.evdevel.htmlgenerator.HtmlScript;
import com.evdevel.htmlgenerator.Tag;
import com.evdevel.reports.AbstractReportGenerator;
import com.evdevel.reports.ReportHtmlBuilder;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;

import java.awt.Color;
import java.io.File;
import java.net.URL;
import java.util.AbstractList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

/**
 * Subclasses supply the root tag, the position and change tags, and the CSS class of the tables
 * that the show/hide-all script toggles.
 */
public abstract class AbstractReportPage extends AbstractReportWriter
{
	/**
	 * True when any of the save, zip, upload-as-zip, FTP or open options is set; Close then writes
	 * the page to the report's prepared output file.
	 */
	protected boolean saveToHtml;
	/**
	 * Taken from the email option. When set, chart and icon images are referenced by "cid:" ids,
	 * and Close writes a second copy to the temporary HTML path with its embed flag set to true.
	 */
	protected boolean embedImages;

	/**
	 * The generator passed to the constructor, cast to ReportBase2; it supplies the settings, the
	 * items, the progress messages and the output file.
	 */
	protected ReportBase2 report;
	protected HtmlPage htmlDocument;
	
	/**
	 * Set by initLayout: contentDiv wraps the sidebar (when present) and contentMain; sideBar and
	 * contentIndex stay null when hasSideBar returns false.
	 */
	protected Tag contentDiv;
	protected Tag contentIndex;
	protected Tag contentMain;
	protected Tag sideBar;
	/**
	 * Created by addLegend, and only when the template asks for a legend.
	 */
	protected Tag legendTable;
	
	protected final static ResourceBundle resources =
		Application.getResourceBundle();
	
	/**
	 * Formatted once when the class is loaded, not once per page.
	 */
	private static final String writingReportMessage =
		LocalizedStrings.format(resources, "writing.report.file");
		
	/**
	 * Column selection captured from the settings when the page is constructed.
	 */
	protected int[] columnIndexes;
	/**
	 * True when the template grouping is 0; addJumpList then swaps which fragment goes into which
	 * drop-down.
	 */
	protected boolean isReversed;

	/**
	 * Built on the first call to createTopLink; every later call returns this same instance.
	 */
	protected Tag topDiv;
	
	/**
	 * Lazily created memo maps from an input value to a Tag already built for it. A hit returns
	 * the stored instance itself, so one Tag object can be handed to several callers.
	 */
	protected HashMap columnCache;
	protected HashMap externalLinkCache;
	protected HashMap plainCellCache;
	/**
	 * Memo for getRoot; filled by the subclass's buildRoot.
	 */
	protected Tag rootTag;
	protected HashMap imageCache;
	protected HashMap iconCache;
	protected HashMap rankCache;
	protected HashMap positionTagCache;
	protected HashMap changeTagCache;
	
	/**
	 * Container returned by HtmlReportUtils.buildHeader in AddHeader; AddFooter adds the item list
	 * to it when the visibility position is 0.
	 */
	protected Tag mainContainer;

	/**
	 * The cast report is assigned first because getSettings reads it. applyStyles runs after
	 * htmlDocument exists because it adds CSS rules to that page.
	 */
	public AbstractReportPage(AbstractReportGenerator reportData)
	{
		report = (ReportBase2)reportData;
		
		ReportTemplate settings = getSettings();
		// The page charset is chosen from the configured file extension.
		htmlDocument = new HtmlPage(settings.getTitle(),
				ReportUtils.getReportCharset(settings.getExtension()));
		saveToHtml = settings.isSave() || settings.isZip() ||
			settings.isUploadAsZip() || settings.isUseFtp() ||
			settings.isOpen();
		
		embedImages = settings.isEmail();		
		// The static caches in ReportUtils are shared, so they are emptied here so that a new page
		// does not reuse entries from an earlier one.
		ReportUtils.clearCaches();
		ReportUtils.clearImageCache();
		columnIndexes = settings.getSelectedColumns();
		applyStyles();
		// Example: grouping 0 gives isReversed true, and addJumpList then puts its first argument
		// in the key list.
		isReversed = (settings.getGrouping() == 0);
	}

	/**
	 * Writes the finished page. The two writes are independent: a report that is both saved and
	 * emailed produces both the output file and the temporary embedded copy.
	 */
	public void Close()
	{
		// A dirty report skips both the progress message and both writes.
		if (report.isDirty())
			return;
		
		report.showMessage(writingReportMessage);
		if (saveToHtml)
			htmlDocument.writeToFile(report, report.prepareOutputFile(),
					false, ReportUtils.hasReportOption(getSettings().getExtension()));
		
		if (embedImages)
			htmlDocument.writeToFile(report, new File(getSettings().getTempHtmlPath()),
					true, false);
	}

	/**
	 * True only when the HTML-index preference is on and the report says it has no report data;
	 * initLayout uses this to choose between the two layouts.
	 */
	protected boolean hasSideBar()
	{
		return ReportPreferencesPanel.isHtmlIndex() &&
			!report.hasReportData();
	}

	/**
	 * Casts on every call and keeps no copy, so it always reflects the report's current settings
	 * object.
	 */
	protected ReportTemplate getSettings()
	{
		return (ReportTemplate)report.getReportSettings();
	}

	/**
	 * Creates pageScript with the showHide toggle, the shared state variable and the class-name
	 * lookup helper. It then adds the table show/hide script, the title and header, and the layout
	 * divs. Other methods append code to pageScript later, so this must run before them.
	 */
	public void AddHeader()
	{
		pageScript = HtmlScript.CreateJavaScript();		
		pageScript.AddScriptCode(
				"function showHide(whichLayer)\n" +
				"{\n" +
				"if (document.getElementById)\n" +
				"{\n" +
				"var style2 = document.getElementById(whichLayer).style;\n" +
				"var ds = \"\";\n" +
				"if (document.getElementById(whichLayer).className == \"chart\")\n" +
				"ds = \"block\";\n" +
				"style2.display = style2.display == \"none\" ? ds:\"none\";\n" +
				"}\n" +
				"}\n" +
				"var state = 0; \n"+
				"function getElementsByClassName(oElm, strTagName, oClassNames){\n" +
				"var arrElements = (strTagName == \"*\" && oElm.all)? oElm.all : oElm.getElementsByTagName(strTagName);\n" +
				"var arrReturnElements = new Array();\n" +
				"var arrRegExpClassNames = new Array();\n" +
				"if(typeof oClassNames == \"object\"){\n" +
				"for(var i=0; i<oClassNames.length; i++){\n" +
				"arrRegExpClassNames.push(new RegExp(\"(^|\\s)\" + oClassNames[i].replace(/\\-/g, \"\\-\") + \"(\\s|$)\"));}}\n" +
				"else{\n" +
				"arrRegExpClassNames.push(new RegExp(\"(^|\\s)\" + oClassNames.replace(/\\-/g, \"\\-\") + \"(\\s|$)\"));}\n" +
				"var oElement;\n" +
				"var bMatchesAll;\n" +
				"for(var j=0; j<arrElements.length; j++){\n" +
				"oElement = arrElements[j];\n" +
				"bMatchesAll = true;\n" +
				"for(var k=0; k<arrRegExpClassNames.length; k++){\n" +
				"if(!arrRegExpClassNames[k].test(oElement.className)){\n" +
				"bMatchesAll = false;\n" +
				"break;}}\n" +
				"if(bMatchesAll){\n" +
				"arrReturnElements.push(oElement);}}\n" +
				"return (arrReturnElements)}\n");
		String showHideScript = buildShowHideScript(false);
		// The plain variant is always added. For email reports a second variant, whose image
		// sources carry the "cid:" prefix, is passed as the alternative code.
		pageScript.AddScriptCode(showHideScript,	getSettings().isEmail() ? buildShowHideScript(true) : null);
		// The script object is added to the body before the title, header and content, so the
		// functions exist before the markup that calls them.
		htmlDocument.addBodyObject(pageScript);

		ReportHtmlBuilder.addTitleAndHeader(htmlDocument,
				(AbstractReportTemplate)getSettings());

		// Keeps the container returned by buildHeader so that AddFooter can add the visibility
		// items into it.
		mainContainer = HtmlReportUtils.buildHeader(htmlDocument, getSettings(), report);

		// The content div is appended to the body after whatever the header step added.
		initLayout();
	}	
	
	/**
	 * Takes the sidebar and the main content out of contentDiv and puts the no-data message in
	 * their place. initLayout must already have built contentDiv.
	 */
	public void AddNoDataMessage()
	{
		Tag noDataMsg = HtmlReportUtils.buildNoDataMessage(getSettings());
		contentDiv.remove(sideBar);
		contentDiv.remove(contentMain);
		contentDiv.add(noDataMsg);
	}

	/**
	 * A report saved without a prompt gets only the no-data message. Otherwise the legend is added
	 * to contentMain, followed by the item list when the report has items.
	 */
	public void AddFooter()
	{
		ReportTemplate settings = getSettings();
		if (report.isSaveWithoutPrompt())
			ReportUtils.addNoDataMessage(AbstractReportPage.this);
		else
		{
			addLegend();
			if (report.getItems() != null)
			{
				Tag items = HtmlReportUtils.buildVisibilityContent(this, report.getItems(),
						settings);
				// Visibility position 0 puts the item list inside the main container; any other
				// value puts it at the end of the body. With visibility off there is no list.
				if (settings.getVisibilityPosition() == 0)
					mainContainer.add(items);
				else if (items != null)
					htmlDocument.addBodyObject(items);
			}
				
		}
		// The footer is added in both branches.
		HtmlReportUtils.addFooter(htmlDocument, settings);
	}

	/**
	 * Adds the template styles, then an odd_row CSS rule when the alternate row colour preference
	 * is on. getOddRowStyle builds class strings that end in that same class name.
	 */
	public void applyStyles()
	{
		ReportHtmlBuilder.addStyles(getSettings(), htmlDocument);
		
		if (ReportPreferencesPanel.isUseReportAlternateColor()) {
			// Example: with the preference on, the rule is "odd_row" with a background-color set
			// to the HTML form of the preferred colour.
			htmlDocument.addCssRule("odd_row", " {background-color: " + 
					ReportUtils.toHtmlColor(ReportPreferencesPanel.getReportAlternateColor()) + "; } ");
		}
	}

	/**
	 * Adds one entry to the jump form in the sidebar index and returns the anchor id the caller
	 * should give to the target element. The form, both select lists and the Go button are created
	 * on the first call only. Example: grouping not 0, jumpKey "k1", jumpValue "v1": the key list
	 * gets option "k1", the engine list gets option "v1", and the method returns "k1v1". The goTo
	 * script joins the two selected values the same way, then scrolls to the element with that id.
	 * contentIndex must exist, so this needs the sidebar layout.
	 */
	protected String addJumpList(String jumpValue, String jumpKey)
	{
		String keyFragment = null;
		String valueFragment = null;
		
		if (jumpKey != null)
		{
			// Reversed grouping swaps the roles: the value goes to the first list and the key to
			// the second.
			if (isReversed)
			{
				keyFragment = jumpValue;
				valueFragment = jumpKey;
			}
			else
			{
				keyFragment = jumpKey;
				valueFragment = jumpValue;				
			}
		}
		else
			keyFragment = jumpValue;
		
		// Created once per page and kept inline so that it sits in the index column.
		if (jumpForm == null)
		{
			jumpForm = new Tag("form");
			jumpForm.addAttribute("name", "frmJump1");
			jumpForm.AddCustomStyleAttribute("display: inline");
			jumpForm.addAttribute("action", "submit");
			contentIndex.add(jumpForm);
		}
		
		if (keyJumpList == null)
		{
			keyJumpList = new Tag("select");
			keyJumpList.addAttribute("name", "cboJumpList");
			keyJumpList.addAttribute("id", "cboKeyList");
			Tag indexlevel = Tag.CreateDivTag("indexlevel1");
			jumpForm.add(indexlevel);
			indexlevel.add(keyJumpList);
		}
		
		Tag keyOption = new Tag("option");
		keyOption.addAttribute("value", keyFragment);
		keyOption.add(keyFragment);
		// An option is added only when the list does not already report an equal option, so
		// repeated keys appear once.
		if (!keyJumpList.contains(keyOption))
			keyJumpList.add(keyOption);
			
		if (engineJumpList == null)
		{
			engineJumpList = new Tag("select");
			engineJumpList.addAttribute("name", "cboJumpList");
			engineJumpList.addAttribute("id", "cboEngineList");
			// Whether the second list is hidden is decided only when it is created, from the first
			// call's arguments.
			if (valueFragment == null)
				engineJumpList.AddCustomStyleAttribute("display:none");
			Tag indexlevel = Tag.CreateDivTag("indexlevel2");
			jumpForm.add(indexlevel);
			indexlevel.add(engineJumpList);
		}
		
		Tag valueOption = new Tag("option");
		valueOption.addAttribute("value", valueFragment);
		valueOption.add(valueFragment);
		if (!engineJumpList.contains(valueOption))
			engineJumpList.add(valueOption);
			
		// The button and its script are added once. The button passes both lists to goTo.
		if (goButton == null)
		{
			goButton = new Tag("input");
			String buttonValue = LocalizedStrings.format(resources, "go");
			goButton.addAttribute("name", buttonValue);
			goButton.addAttribute("value", buttonValue);
			goButton.addAttribute("onclick",
					"JavaScript:goTo(document.frmJump1.cboKeyList,document.frmJump1.cboEngineList);");
			goButton.addAttribute("type", "button");
			Tag buttonTag = Tag.CreateDivTag("button");
			jumpForm.add(buttonTag);
			buttonTag.add(goButton);
			
			// scrollToLocation adds up offsetLeft and offsetTop along the offsetParent chain to
			// get the element's position in the page, then scrolls the window there.
			pageScript.AddScriptCode(
			        "function goTo(EList) {\n"+
			        "if(EList.selectedIndex == -1)\n"+
			        "return;\n"+
			        "var selVal = EList.options[EList.selectedIndex].value;\n"+
				    "/*window.location = \"#\" + selVal;*/\n"+
				    "scrollToLocation(selVal);\n"+
			        "}\n"+
			        "function goTo(EList1, EList2) {\n"+
			        "if(EList1.selectedIndex == -1)\n"+
			        "return;\n"+
			        "if(EList2.selectedIndex == -1)\n"+
			        "return;\n"+
			        "var selVal1 = EList1.options[EList1.selectedIndex].value;\n"+
			        "var selVal2 = EList2.options[EList2.selectedIndex].value;\n"+
				    "/*window.location = \"#\" + selVal1 + selVal2;*/\n"+
				    "scrollToLocation(selVal1 + selVal2);\n"+
			        "}\n"+
			        "function scrollToLocation(componentName) {\n" +
			        "var element = document.getElementById(componentName);\n" +
			        "var x = 0;\n" +
			        "var y = 0;\n" +
			        "while(element != null) {\n" +			        
			        "x += element.offsetLeft;\n" +
			        "y += element.offsetTop;\n" +
			        "element = element.offsetParent ? element.offsetParent : null;\n" +
			        "}\n" +			        
			        "scrollTo(x,y);\n" +
			        "\n}");
		}

		return keyFragment + valueFragment;
	}

	/**
	 * Same as the full overload with no tooltip label.
	 */
	public Tag createChart(ReportTemplate settings, JFreeChart chart,
			String chartTitle, String url,boolean doHash,boolean domainHash)
		throws Exception
	{
		return createChart(settings, chart, chartTitle, url,doHash,domainHash, null);
	}

	/**
	 * Renders the chart to a PNG in the template directory and returns a div holding two show/hide
	 * buttons and the chart image. The domain and the title can each be MD5-hashed into the file
	 * name on their own flags. Example: template path "/out/rep_files", domain "a.com", title
	 * "Rank", no hashing: the file is "/out/rep_files/a.com-Rank.png" and the image source is
	 * "rep_files/a.com-Rank.png".
	 */
	public Tag createChart(ReportTemplate settings, JFreeChart chart,
			String chartTitle, String domain,boolean doHash,boolean domainHash, String label)
		throws Exception
	{
		//create chart image and return its tag
	    domain = domainHash?AbstractApplication.getStringMD5(domain):domain;
		String chartName = domain + "-" + (doHash?AbstractApplication.getStringMD5(chartTitle):chartTitle) + ".png";
		String templatePath = getSettings().getTemplateFilePath();
		File templateDir = new File(templatePath);
		// The directory is created on demand so that the PNG write does not fail on a first run.
		templateDir.mkdirs();
		// The image size comes from the chart preferences, not from the chart itself.
		int width = ReportPreferencesPanel.getChartHtmlWidth();
		int height = ReportPreferencesPanel.getChartHtmlHeight();
		ChartUtilities.saveChartAsPNG(new File(templatePath
				+ File.separator + chartName), chart, width, height);
		
		// The image source is made relative by keeping only the last directory name. With no
		// separator in the path, lastIndexOf gives -1 and the whole path is kept.
		int start = templatePath.lastIndexOf(File.separator);
		String path = templatePath.substring(start + 1, templatePath.length())
			+ "/" + chartName;
		//add an internal image to the email
		String id = null;
		if (embedImages)
		{
			List images = ReportHtmlHelper.getEmbeddedImages();
			// The id uses the number of images embedded before this one. The first embedded image
			// gets suffix 0, the next 1, so ids follow the order of addition.
			id = "cid:AWRGENID" + Integer.toString(images.size());
			ReportHtmlHelper.addEmbeddedImage(path);
		}
		Tag chartImage = Tag.CreateImgTag(path, id, false);
		Tag chartTag = Tag.CreateDivTag("chart");
		chartTag.add(chartImage);
		// The show/hide-all-charts function is added to the page script the first time a chart is
		// created, and only once.
		if (!hideScriptAdded)
		{
			hideScriptAdded = true;
			pageScript.AddScriptCode(showHideAllChartsScript);
		}

		Tag chartGroup = Tag.CreateDivTag();
		Tag showHideDiv = Tag.CreateDivTag("show_hide_chart");
		chartGroup.add(showHideDiv);
		// Post-increment: the first chart div gets id "chartid0". The single-chart button toggles
		// that id through showHide.
		String id2 = "chartid" + chartCounter++;
		Tag chartSpan = Tag.CreateSpanTag("show_hide_chart_single");
		Tag allChartsSpan = Tag.CreateSpanTag("show_hide_chart_all");
		showHideDiv.add(chartSpan);
		showHideDiv.add(allChartsSpan);
		Tag showHideImg = createImageTag(copyImage(settings, viewRankingsIcon, false),
				settings.isEmail(),LocalizedStrings.format(resources, "show.hide.chart"), "show_hide_chart_img");
		showHideImg.addAttribute("onclick", "javascript:showHide('" + id2 + "');");
		chartSpan.add(showHideImg);
		showHideImg = createImageTag(copyImage(settings, showHideAllIcon, false),
				settings.isEmail(),	LocalizedStrings.format(resources, "show.hide.chart.all"), "show_hide_chart_img");
		showHideImg.addAttribute("onclick", "javascript:showHideAllCharts();");
		allChartsSpan.add(showHideImg);

		chartGroup.add(chartTag);
		// The id is set after the div joins the group; it must match the id2 used in the onclick
		// above.
		chartTag.addAttribute("id", id2);
		// An optional tooltip on the chart div.
		if (label != null)
			chartTag.addAttribute("title", label);
			
		return chartGroup;
	}

	/**
	 * The settings argument is used only on the first call, when the link div is built.
	 */
	public Tag createTopLink(ReportTemplate settings)
	{
		if (topDiv != null)
			return topDiv;
		
		topDiv = Tag.CreateDivTag("top");
		Tag aTag = Tag.CreateInternalLinkTag("#top", "top_link",
				LocalizedStrings.format(resources, "report.gotop"));
		Tag anotherTag = Tag.CreateInternalLinkTag("#top", "top_image_link", null);
		// The arrow image goes through createIconCell, so it is copied and cached like the other
		// icons.
		Tag imgTag = createIconCell(settings, "com/evdevel/ui/images/to-top.png", null);
		imgTag.SetStyle("top_image");
		anotherTag.add(imgTag);
		topDiv.add(aTag);
		topDiv.add(anotherTag);
		
		return topDiv;
	}

	/**
	 * Builds a one-row table: the absolute change in the first cell, the change icon in the
	 * second. Colouring applies only when the colour-changes preference is on and the template
	 * type is 5. Example: change -3 gives "3" in red and the moved-down icon; change 0 gives a
	 * non-breaking space and the not-changed icon.
	 */
	public Tag createRankChangeTable(ReportTemplate settings,
			int change)
	{
		boolean isColorChanges = ReportPreferencesPanel.isUseColorChanges() &&
			settings.getType() == 5;
		Tag rankTag = Tag.CreateTableTag("table_change");
		Tag trTag = Tag.CreateTableRowTag();
		rankTag.add(trTag);

		Tag tdTag = Tag.CreateTableColumnTag("net_gain_loss_cell");
		if (change != 0)
		{
			tdTag.add(String.valueOf(Math.abs(change)));
			if (isColorChanges)
			{
				Color texColor = Color.BLACK;
				if (change > 0)
					texColor = Color.BLUE;
				else if (change < 0)
					texColor = Color.RED;
				HtmlReportUtils.applyColor(texColor, tdTag, null, this);
			}
		}
		else
			tdTag.AddHtmlCode("&nbsp;");
		trTag.add(tdTag);

		tdTag = Tag.CreateTableColumnTag(
				"net_gain_loss_table_change_icon_cell table_change_text_cell");
		int changeIcon = -1;
		// icon codes as understood by createChangeIcon: 7 down, 6 up, 3 unchanged
		if (change < 0)
			changeIcon = 7;
		else if (change > 0)
			changeIcon = 6;
		else
			changeIcon = 3;
		Tag imgTag = createChangeIcon(settings, changeIcon);
		if (imgTag != null)
			tdTag.add(imgTag);
		else
			tdTag.AddHtmlCode("&nbsp;");
		
		trTag.add(tdTag);
		return rankTag;
	}

	/**
	 * Index cell without a CSS class, shared through the same cache as getCachedColumn.
	 */
	protected Tag createColumn(int value)
	{
		return getCachedColumn(value, null);
	}

	/**
	 * The cache key is the value only, so the first CSS class used for a value sticks. Example: a
	 * call with 5 and "a", then 5 and "b", returns the cell built with "a" both times.
	 */
	protected Tag getCachedColumn(int value, String cssClass)
	{
		if (columnCache == null)
			columnCache = new HashMap();
		
		Integer key = value;
		Tag tag = (Tag)columnCache.get(key);
		
		if (tag != null)
			return tag;

		tag = Tag.CreateTableColumnTag(cssClass);
		tag.add(ReportUtils.formatIndex(value));
		
		columnCache.put(key, tag);
		return tag;
	}

	/**
	 * Returns a cell with an external link, cached by URL alone. On a hit, the colour, style, text
	 * and class arguments of the later call are ignored. The background colour depends on the
	 * colour setting; the link text itself is coloured only when the colour mode is 1.
	 */
	protected Tag getLinkCell(String url, Color defaultColor, String domainType,
			String text, String cssClass)
	{
		if (externalLinkCache == null)
			externalLinkCache = new HashMap();
		
		Tag cell = (Tag)externalLinkCache.get(url);
		if (cell != null)
			return cell;
		
		cell = Tag.CreateTableColumnTag();
		cell.SetStyle(domainType);
		HtmlReportUtils.setBackgroundColor(defaultColor, cell, getSettings().isColor());
		Tag divTag = Tag.CreateDivTag(cssClass);
		cell.add(divTag);
		
		Tag aTab = Tag.CreateExternalLinkTag(url, text, null);
		if (getSettings().getColorMode() == 1)
			HtmlReportUtils.applyColor(defaultColor, aTab, getSettings(), this);
		
		divTag.add(aTab);
		
		// The URL is split into line pieces and added inside the anchor after the link text.
		aTab.addCollection(HtmlReportUtils.splitLines(url));

		externalLinkCache.put(url, cell);
		return cell;
	}

	/**
	 * Builds a new cell on every call; use getCachedTextCell when identical cells may be shared.
	 */
	protected Tag createTextCell(String value, String domainType)
	{
		Tag value_tag = Tag.CreateTableColumnTag();
		value_tag.SetStyle(domainType);
		value_tag.add(value);
		return value_tag;
	}

	/**
	 * Cached by the text alone, so a later call with the same text but another style gets the cell
	 * styled by the first call.
	 */
	protected Tag getCachedTextCell(String value, String domainType)
	{
		if (plainCellCache == null)
			plainCellCache = new HashMap();
		
		Tag cell = (Tag)plainCellCache.get(value);
		if (cell != null)
			return cell;

		cell = Tag.CreateTableColumnTag();
		cell.SetStyle(domainType);
		cell.add(value);
		plainCellCache.put(value, cell);
		
		return cell;
	}

	/**
	 * Subclasses build the page's root tag here; getRoot calls it and keeps the result.
	 */
	protected abstract Tag buildRoot();

	/**
	 * A null result from buildRoot is not stored, so buildRoot is called again on the next call.
	 */
	protected Tag getRoot()
	{
		if (rootTag != null)
			return rootTag;
		
		rootTag = buildRoot();
		return rootTag;
	}

	protected Tag getCachedImage(boolean embed, String path, String title)
	{
		return getCachedImage(embed, path, title, null);
	}

	/**
	 * The cache key is the path followed by the CSS class, or the path alone when the class is
	 * null. The title is not part of the key, so the first caller's title sticks. Example: path
	 * "images/up.png" with class "seimg" gives the key "images/up.pngseimg".
	 */
	protected Tag getCachedImage(boolean embed, String path, String title,
			String cssClass)
	{
		if (imageCache == null)
			imageCache = new HashMap();
		
		String key = path + (cssClass != null ? cssClass : "");
		Tag imgTag = (Tag)imageCache.get(key);
		if (imgTag != null)
			return imgTag;
		
		imgTag = createImageTag(path, embed, title, cssClass);
		imageCache.put(key, imgTag);
		
		return imgTag;
	}

	/**
	 * Adds a one-row legend table to contentMain: a caption cell followed by one icon cell for
	 * each change kind that createPositionCell and createChangeIcon can show. It uses contentMain,
	 * so initLayout must have run.
	 */
	protected void addLegend()
	{
		if (!getSettings().isShowLegend())
			return;
		
		legendTable = Tag.CreateTableTag("content_legend");
		contentMain.add(legendTable);
		
		Tag rowTag = Tag.CreateTableRowTag();
		legendTable.add(rowTag);
		
		rowTag.add(createLegendItem(null, LocalizedStrings.format(
				AbstractApplication.getResourceBundle(),
				"kw.analysis.legend") + ":"));
		rowTag.add(createLegendItem("com/evdevel/ui/images/added.png",
				"kw.analysis.added"));
		rowTag.add(createLegendItem("com/evdevel/ui/images/dropped.png",
				"current.filter.dropped"));
		rowTag.add(createLegendItem("com/evdevel/ui/images/moved-up.png",
				"current.filter.up"));
		rowTag.add(createLegendItem("com/evdevel/ui/images/moved-down.png",
				"current.filter.down"));
		rowTag.add(createLegendItem("com/evdevel/ui/images/notchanged.png",
				"not.changed"));
	}

	/**
	 * A null path gives a text-only cell. Otherwise the icon, whose tooltip is the same localized
	 * title, is placed before the text.
	 */
	private Tag createLegendItem(String path, String titleId)
	{
		Tag colTag = Tag.CreateTableColumnTag("content_legend_item");
		String title = LocalizedStrings.format(resources, titleId);
		if (path != null)
			colTag.add(createIconCell(getSettings(), path, title));
		colTag.add(title);

		return colTag;
	}

	/**
	 * constructeaza tabelul continand rankul de pagina si imaginea
	 * @param settings
	 * @param domainType
	 * @param pageRank - rankul de pagina
	 * @return
	 */
	public Tag createRankDetailTable(ReportTemplate settings, Color domainType, PageRank pageRank)
	{
		String pageRankContext = formatRank(pageRank);
		String[] changeIcon = getRankChangeIcon(pageRank);
		
		String changeText = getRankChangeText(pageRank);
		String combinedKey = pageRankContext + " " + (changeIcon != null ? changeIcon[0] : "") +
			" " + changeText;
		if (settings.isColor())
			combinedKey = combinedKey + domainType.toString();
		
		if (rankCache == null)
			rankCache = new HashMap();
		Tag tdTag = (Tag)rankCache.get(combinedKey);
		if (tdTag != null)
			return tdTag;
		
		tdTag = Tag.CreateTableTag("table_change");
		Tag trTag = Tag.CreateTableRowTag();
		tdTag.add(trTag);

		// Both cells get the domain colour, because the cached table is specific to that colour.
		Tag rankTag = Tag.CreateTableColumnTag("table_change_left_cell");
		HtmlReportUtils.applyColor(domainType, rankTag, settings, this);
		trTag.add(rankTag);

		Tag iconTag = Tag.CreateTableColumnTag("table_change_right_cell");
		HtmlReportUtils.applyColor(domainType, iconTag, settings, this);
		trTag.add(iconTag);

		rankTag.add(pageRankContext);
		if (changeIcon != null)
			iconTag.add(createIconCell(settings, changeIcon[0], changeIcon[1]));
		iconTag.add(changeText);

		rankCache.put(combinedKey, tdTag);
		return tdTag;
	}

	/**
	 * Looks up the engine and its display name in the registry by sub-name. The link points at the
	 * URL, or at an empty string when there is none. A non-null searchEngineName becomes both the
	 * name and the id of the link, which makes it a target for jump-list scrolling.
	 */
	public Tag createSearchEngineLink(String engine, URL url,
			String searchEngineName, String cellClassName, String linkClassName)
	{	
		ISearchEngine searchEngine =
			SearchEngineRegistry.getInstance().getEngineBySubName(engine);
				
		String searchEngineDisplayName = SearchEngineRegistry.getInstance().
		getDisplayName(engine);
		
		Tag divTag = Tag.CreateDivTag(cellClassName);
		Tag nameTag = Tag.CreateExternalLinkTag(url != null ? url.toString()
				: "", linkClassName, searchEngineDisplayName);
		if (searchEngineName != null)
		{
			nameTag.addAttribute("name", searchEngineName);
			nameTag.addAttribute("id", searchEngineName);
		}

		//inserts the search engine logo
		if (ReportPreferencesPanel.isInsertSearchEnginesPictures())
			divTag.add(createEngineIcon(searchEngine, engine));
		divTag.add(nameTag);
		
		return divTag;
	}

	/**
	 * Requires the engine to implement ISearchEngine2; the cast throws ClassCastException
	 * otherwise. The logo is copied with appendDoc set to true and cached under the class "seimg",
	 * so each engine logo is built once per page.
	 */
	protected Tag createEngineIcon(ISearchEngine engine, String engineValue)
	{
		ISearchEngine2 iSearchEngine = (ISearchEngine2)engine;
		String imageName = null;
		imageName = iSearchEngine.GetImageName(engineValue);
		ReportTemplate templateSettings = getSettings();
				
		return getCachedImage(templateSettings.isEmail(),
				AbstractReportPage.copyImage(templateSettings, imageName, true),
				null, "seimg");
	}

	/**
	 * Copies the resource image into the report (or maps it to the web path) and returns a cached
	 * image tag without a CSS class.
	 */
	public Tag createIconCell(ReportTemplate settings, String imagePath, String title)
	{
		String imgPath = copyImage(settings, imagePath, false);
		return getCachedImage(settings.isEmail(), imgPath, title);
	}

	/**
	 * Maps a change code to a status icon: 0 not updated, 1 not found, 3 not changed, 4 added, 5
	 * dropped, 6 up, 7 down. Any other code, 2 included, returns null, and callers must handle
	 * that; createRankChangeTable writes a non-breaking space instead.
	 */
	public Tag createChangeIcon(ReportTemplate settings, int changeValue) {
		final String icon_path_up = "com/evdevel/ui/images/moved-up.png";
		final String icon_path_down = "com/evdevel/ui/images/moved-down.png";
		String iconPath = null, altText = null;
		Tag imgTag = null;
		
		switch(changeValue)
		{
		case 0:
			imgTag = createIconCell(settings, "com/evdevel/ui/images/notupdated.png",
					LocalizedStrings.format(resources, "not.updated"));
			break;
		case 1:
			imgTag = createIconCell(settings, "com/evdevel/ui/images/notfound.png",
					LocalizedStrings.format(resources, "data.not.found"));
			break;

		case 3:
			iconPath = "com/evdevel/ui/images/notchanged.png";
			altText = LocalizedStrings.format(resources, "not.changed");
			imgTag = createIconCell(settings, iconPath, altText);
			break;
		case 4:
			iconPath = "com/evdevel/ui/images/added.png";
			altText = LocalizedStrings.format(resources, "kw.analysis.added");
			imgTag = createIconCell(settings, iconPath, altText);
			break;
		case 5:
			iconPath = "com/evdevel/ui/images/dropped.png";
			altText = LocalizedStrings.format(resources, "current.filter.dropped");
			imgTag = createIconCell(settings, iconPath, altText);
			break;
		case 6:
			iconPath = icon_path_up;
			altText = LocalizedStrings.format(resources, "current.filter.up");
			imgTag = createIconCell(settings, iconPath, altText);
			break;
		case 7:
			iconPath = icon_path_down;
			altText = LocalizedStrings.format(resources, "current.filter.down");
			imgTag = createIconCell(settings, iconPath, altText);
			break;

		}
		
		return imgTag;
	}

	/**
	 * creeaza tabelul care contine schimbarea pozitiei
	 * @param newPosition
	 * @param oldPosition
	 * @param domainColor
	 * @return
	 */
	protected Tag createPositionCell(int newPosition, int oldPosition,
			Color domainColor)
	{
		String curentImage = null, imageId = null, curentAltText = null;
		String curentChange = null, curentImage2 = null;
		int curentValue;
		ResourceBundle resources = Application.getResourceBundle();
		
		// a negative old position has no previous rank: -1 added, -2 new
		if (oldPosition < 0)
		{
			if (newPosition < 0)
			{
				imageId = LocalizedStrings.format(resources,
					"data.not.found");
				curentImage = curentImage2 = 
					"com/evdevel/ui/images/notfound.png";
				
				curentImage = "com/evdevel/ui/images/notfound.png";
			}
			else if (oldPosition == -1)
			{
				imageId = LocalizedStrings.format(resources,
					"kw.analysis.added");
				curentImage = curentImage2 = 
					"com/evdevel/ui/images/added.png";
				
				curentImage = "com/evdevel/ui/images/added.png";
			}
			else if (oldPosition == -2)
			{
				if (!ReportPreferencesPanel.isShowNewAsNotChangedFlag())
				{
					imageId = LocalizedStrings.format(resources,
						"kw.analysis.added");
					curentImage = curentImage2 = 
						"com/evdevel/ui/images/added.png";
					
					curentImage = "com/evdevel/ui/images/added.png";
				}
				else
				{
					imageId = LocalizedStrings.format(
						resources, "not.changed");
					curentImage = curentImage2 =
						"com/evdevel/ui/images/notchanged.png";
					
					curentImage = "com/evdevel/ui/images/notchanged.png";
				}
			}
			else
			{
				imageId = LocalizedStrings.format(resources, "not.changed");
				curentImage = curentImage2 = "com/evdevel/ui/images/notchanged.png";
				
				curentImage = "com/evdevel/ui/images/notchanged.png";
			}
		}
		else if (newPosition < 0)
		{
			curentValue = oldPosition+1;
			imageId = LocalizedStrings.format(resources, "current.filter.dropped");

			curentImage = curentImage2 = "com/evdevel/ui/images/dropped.png";
			curentChange = Integer.toString(curentValue);
			
			curentImage = "com/evdevel/ui/images/dropped.png";
		}
		else
		{
			// For moves the cache key below includes the change count, so "up 5" and "up 3" get
			// separate tables.
			curentValue = newPosition - oldPosition;

			if (curentValue < 0)
			{
				imageId = LocalizedStrings.format(resources, "current.filter.up");
				curentChange = Integer.toString(Math.abs(curentValue));
				curentImage = "com/evdevel/ui/images/moved-up.png";
				curentImage2 = curentImage + curentChange;
				
				curentImage = "com/evdevel/ui/images/moved-up.png";
			}
			else if (curentValue > 0)
			{
				imageId = LocalizedStrings.format(resources, "current.filter.down");
				curentChange = Integer.toString(Math.abs(curentValue));
				curentImage = "com/evdevel/ui/images/moved-down.png";
				curentImage2 = curentImage + curentChange;
				
				curentImage = "com/evdevel/ui/images/moved-down.png";
			}
			else
			{
				imageId = LocalizedStrings.format(resources, "not.changed");
				curentImage = curentImage2 = "com/evdevel/ui/images/notchanged.png";
				
				curentImage = "com/evdevel/ui/images/notchanged.png";
			}
		}
		// The tooltip is the same localized label chosen above.
		curentAltText = imageId;
		
		domainColor = domainColor;
		ReportTemplate templateSettings = getSettings();
		// The colour is appended so that the same change in different domain colours is cached
		// separately.
		String combinedKey = curentImage2 + (domainColor != null ? domainColor.toString() : "");
			
		if (iconCache == null)
			iconCache = new HashMap();
		Tag trTag = (Tag) iconCache.get(combinedKey);
		if (trTag != null)
			return trTag;
		
		trTag = Tag.CreateTableTag();
		trTag.SetStyle("table_change");
		Tag row = Tag.CreateTableRowTag();
		trTag.add(row);

		Tag iconTd = Tag.CreateTableColumnTag("table_change_icon_cell");
		row.add(iconTd);
		
		Tag positionTd = Tag.CreateTableColumnTag("table_change_text_cell");
		// Only the number cell is coloured; the icon cell is left alone.
		if (domainColor != null)
			HtmlReportUtils.applyColor(domainColor, positionTd, getSettings(), this);
		row.add(positionTd);

		if (curentChange != null)
			positionTd.add(curentChange);

		if (curentImage != null)
		    iconTd.add(createIconCell(templateSettings, curentImage, curentAltText));

		iconCache.put(combinedKey, trTag);
		return trTag;
	}

	/**
	 * creeaza celula cu pozitia kw si icona respectiva
	 * 
	 * @param rankData
	 * @return
	 */
	protected Tag createRankChangeCell(RankData rankData)
	{
		int oldPosition = rankData.GetPrevPosition();
		int newPosition = rankData.GetPosition();
		Color domainColor = null;
		ReportTemplate settings = getSettings();
		if (settings.isColor())
		{
			int type = settings.getType();			
			switch( type )
			{
				case 0:
				case 1:
				{ 
					domainColor = rankData.GetURLColor();
				} break;
				case 4:
				{						
					domainColor = settings.getQuery(rankData.GetKeyId()).GetColor();
				} break;
				default: domainColor = Color.BLACK;
			}
		}
		
		return createPositionCell(newPosition, oldPosition, domainColor);
	}

	/**
	 * Called at most once per distinct position through getPositionTag.
	 */
	protected abstract Tag createPositionTag(int newPosition);

	/**
	 * Called at most once per distinct change value through getChangeTag.
	 */
	protected abstract Tag createChangeTag(int changeValue);

	/**
	 * Keyed by the boxed position, so every row with the same position shares one Tag.
	 */
	protected Tag getPositionTag(int newPosition)
	{
		if (positionTagCache == null)
			positionTagCache = new HashMap();
		
		Tag posTag = (Tag)positionTagCache.get(newPosition);
		if (posTag != null)
			return posTag;
		
		posTag = createPositionTag(newPosition);
		positionTagCache.put(newPosition, posTag);
		
		return posTag;
	}

	/**
	 * Same memo pattern as getPositionTag, keyed by the change value.
	 */
	protected Tag getChangeTag(int changeValue)
	{
		if (changeTagCache == null)
			changeTagCache = new HashMap();
		
		Tag changeTag = (Tag)changeTagCache.get(changeValue);
		if (changeTag != null)
			return changeTag;
		
		changeTag = createChangeTag(changeValue);
		changeTagCache.put(changeValue, changeTag);
		
		return changeTag;
	}

	/**
	 * creeaza o celula rank  
	 * @param pageRank - rankul de pagina
	 * @return
	 */
	protected Tag createRankColumn(ReportTemplate settings, Color domainType, PageRank pageRank)
	{
		Tag tdTag = Tag.CreateTableColumnTag();
		tdTag.add(createRankDetailTable(settings, domainType, pageRank));

		return tdTag;
	}

	/**
	 * creeaza celula rankului
	 * 
	 * @param indexOfPage
	 * @return
	 */
	protected Tag createDomainRankColumn(ReportTemplate settings,
			int domainIndex, DomainPage domainPage, int indexOfPage)
	{
		return createRankColumn(settings,
				domainPage.GetColor(),
				domainPage.GetPageRank(indexOfPage));
	}

	/**
	 * With the sidebar, the content div holds the side_bar div, which contains content_index,
	 * followed by content_main. Without it, only content_main_nosidebar is added. A clear div
	 * always follows the main content.
	 */
	protected void initLayout()
	{
		contentDiv = Tag.CreateDivTag("content");
		htmlDocument.addBodyObject(contentDiv);

		boolean hasSideBar = hasSideBar();
		if (hasSideBar)
		{
			sideBar = Tag.CreateDivTag("side_bar");
			contentDiv.add(sideBar);
		
			if (hasSideBar)
			{
				contentIndex = Tag.CreateDivTag("content_index");
				contentIndex.add(" ");
				sideBar.add(contentIndex);
			}
			
			contentMain = Tag.CreateDivTag("content_main");
		}
		else		
			contentMain	= Tag.CreateDivTag("content_main_nosidebar");

		contentDiv.add(contentMain);
		contentDiv.add(Tag.GetDivClearTag());
	}

	/**
	 * copiaza imaginea
	 * @param templateSettings
	 * @param picValue
	 * @param appendDoc
	 * @return
	 */
	private static String copyImage(ReportTemplate templateSettings,
			String picValue, boolean appendDoc)
	{
		if (picValue == null)
			return "";

		if (ReportPreferencesPanel.isGetImagesFromWebFlag())
		{
			String webPath = ReportPreferencesPanel.getGetImagesFromWebPathFlag();
			int idx = picValue.lastIndexOf("/");
			if (!webPath.endsWith("/"))
				webPath += "/";
			
			if (idx >= 0)
				return webPath + picValue.substring(idx + 1);
			
			return webPath + picValue;
		}
		
		String imagesDir = templateSettings.getImagesPath();
		int start = picValue.lastIndexOf("/");
		String tmp = picValue.substring(start + 1);
		String picPath = imagesDir + File.separator + tmp;
		
		File newDir = new File(imagesDir);
		if (!newDir.exists())
		    newDir.mkdirs();
		
		ReportUtils.extractFile(picValue, picPath, appendDoc);
		String path = imagesDir.substring
		    (imagesDir.lastIndexOf(File.separator) + 1, imagesDir.length()) + "/" + tmp;
		// For email reports the relative path is registered with the extracted file path so it can
		// be embedded; a file already present among the map's values is not registered twice.
		if (templateSettings.isEmail())
		{
			Map ids = ReportUtils.getImageIdMap();
			if (!ids.containsValue(picPath))
				ReportUtils.putImageId(path, picPath);
		}
		
		return path;
	}

	/**
	 * Builds an image tag, or returns null for a null source. Email reports that do not use web
	 * images point at a "cid:" id equal to the source path; otherwise the plain path is used, with
	 * the CSS class when one is given.
	 */
	private static Tag createImageTag(String image, boolean isEmail,
			String altText, String styleName)
	{
		if (image == null)
			return null;

		Tag imgTag = null;
		if (!ReportPreferencesPanel.isGetImagesFromWebFlag() && isEmail)
			imgTag = Tag.CreateImgTag(image, "cid:" + image, styleName, true);
		else if (styleName == null)
			imgTag = Tag.CreateImgTag(image, true);
		else
			imgTag = Tag.CreateImgTag(image, null, styleName, true);
		
		if (altText != null)
			imgTag.addAttribute("title", altText);
		
		return imgTag;
	}

	/**
	 * returneaza rankul paginii
	 */
	private static String formatRank(PageRank rdGrid)
	{
		if (rdGrid == null)
			return "-";
		
		if (rdGrid instanceof GoogleRank)
		{
			int pageRank = ((GoogleRank)rdGrid).GetPageRank();
			if (pageRank < 0)
				return "-"; 
			else 
				return Integer.toString(pageRank);
		}
		else if (rdGrid instanceof AlexaRank)
		{
			int pageRank = ((AlexaRank)rdGrid).GetPageRank();
			if (pageRank < 1)
				return "-"; // deci pe 0 valoarea este derivata -> nedefinita
			else 				
				return Integer.toString(pageRank);
		}
		else if (rdGrid instanceof MozRank)
		{
			float pageRank = ((MozRank)rdGrid).GetPageRank();
			if (pageRank < 0f)
				return "-";
			else 
				return ReportUtils.twoDecimalFormat.format(pageRank);
		}
		
		return "-";		
	}

	/**
	 * returneaza schimbarea de rank
	 */
	private static String getRankChangeText(PageRank rd)
	{
		if (rd == null)
			return null; // not challenged
		
		if (rd == null)
			return "-";
		
		if (rd instanceof GoogleRank)
		{
			int pageRank = ((GoogleRank)rd).GetPageRank();
			if (pageRank < 0)
				return null; // not found
			
			int oldPageRank = ((GoogleRank)rd).GetPrevPageRank();
			if (!(pageRank < 0 || oldPageRank < 0))
			{
				// valorile sunt definite trebuie sa exite o schimbare
				int difference = pageRank - oldPageRank;
				if (difference != 0) 
					return Integer.toString(Math.abs(difference));
			}
		}
		else if (rd instanceof AlexaRank)
		{
			int pageRank = ((AlexaRank)rd).GetPageRank();
			if (pageRank < 1)
				return null; // not found -> deci pe 0 valoarea este derivata -> nedefinita
			
			int oldPageRank = ((AlexaRank)rd).GetPrevPageRank();
			if (!(pageRank < 0 || oldPageRank < 0))
			{
				// valorile sunt definite trebuie sa exite o schimbare
				int difference = pageRank - oldPageRank;
				if (difference != 0) 
					return Integer.toString(Math.abs(difference));
			}
		}
		else if (rd instanceof MozRank)
		{
			float pageRank = ((MozRank)rd).GetPageRank();
			if (pageRank < 0f)
				return null; // not found -> deci pe -1 valoarea este derivata -> nedefinita
			
			float oldPageRank = ((MozRank)rd).GetPrevPageRank();
			if (!(pageRank < 0f || oldPageRank < 0f))
			{
				// valorile sunt definite trebuie sa exite o schimbare
				float difference = pageRank - oldPageRank;
				if (difference != 0f) 
					return ReportUtils.twoDecimalFormat.format(Math.abs(difference));
			}
		}
		
		return null;		
	}

	/**
	 * returneaza schimbarea de rank si iconita corespunzatoare
	 */
	private static String[] getRankChangeIcon(PageRank rd)
	{
		if (rd == null)
			return null; // not challenged
		
		String[] iconData = null;
		ResourceBundle rb = Application.getResourceBundle();
		if (rd instanceof GoogleRank)
		{
			int pageRank = ((GoogleRank)rd).GetPageRank();
			if (pageRank < 0)
				return null; // not found
			
			int oldPageRank = ((GoogleRank)rd).GetPrevPageRank();
			if (!(pageRank < 0 || oldPageRank < 0))
			{
				// valorile sunt definite trebuie sa exite o schimbare
				int difference = pageRank - oldPageRank;
				
				iconData = null;				
				if (difference > 0)
				{
					iconData = new String[2];
					iconData[0] = "com/evdevel/ui/images/moved-up.png";
					iconData[1] = LocalizedStrings.format(rb, "current.filter.up");
				}
				else if (difference < 0)
				{
					iconData = new String[2];
					iconData[0] = "com/evdevel/ui/images/moved-down.png";
					iconData[1] = LocalizedStrings.format(rb, "current.filter.down");
				}
			}
		}
		else if (rd instanceof AlexaRank)
		{
			int pageRank = ((AlexaRank)rd).GetPageRank();
			if (pageRank < 1)
				return null; // not found -> deci pe 0 valoarea este derivata -> nedefinita
			
			int oldPageRank = ((AlexaRank)rd).GetPrevPageRank();
			if (!(pageRank < 0 || oldPageRank < 0))
			{
				// valorile sunt definite trebuie sa exite o schimbare
				int difference = pageRank - oldPageRank;
				
				// daca valoarea ranki-ului a scazut => la fel si locul => sageata in sus
				// daca valoarea ranki-ului a crescut => la fel si locul => sageata in jos
				iconData = null;				
				if (difference > 0)
				{
					iconData = new String[2];
					iconData[0] = "com/evdevel/ui/images/moved-down.png";
					iconData[1] = LocalizedStrings.format(rb, "current.filter.down");
				}
				else if (difference < 0)
				{
					iconData = new String[2] ;
					iconData[0] = "com/evdevel/ui/images/moved-up.png";
					iconData[1] = LocalizedStrings.format(rb, "current.filter.up");
				}
			}
		}
		else if (rd instanceof MozRank)
		{
			float pageRank = ((MozRank)rd).GetPageRank();
			if (pageRank < 0f)
				return null; // not found -> deci pe -1 valoarea este derivata -> nedefinita
			
			float oldPageRank = ((MozRank)rd).GetPrevPageRank();
			if (!(pageRank < 0f || oldPageRank < 0f))
			{
				// valorile sunt definite trebuie sa exite o schimbare
				float difference = pageRank - oldPageRank;
				
				iconData = null;				
				if (difference > 0f)
				{
					iconData = new String[2];
					iconData[0] = "com/evdevel/ui/images/moved-up.png";
					iconData[1] = LocalizedStrings.format(rb, "current.filter.up");
				}
				else if (difference < 0f)
				{
					iconData = new String[2] ;
					iconData[0] = "com/evdevel/ui/images/moved-down.png";
					iconData[1] = LocalizedStrings.format(rb, "current.filter.down");
				}
			}
		}
		return iconData;		
	}	
	
	/**
	 * Flips the page-wide state variable and shows or hides every div with class "chart". It uses
	 * state and getElementsByClassName from the script added in AddHeader, and shares state with
	 * showHideAllTables.
	 */
	private static final String showHideAllChartsScript =
		"function showHideAllCharts()\n" +
		"{\n" +
		"if (state == 0) state=1; else state=0; \n" +
		"var style2 = getElementsByClassName(document, \"div\", \"chart\");\n" +
		"for(var i=0; i < style2.length; i++ )\n" +
		"{\n" +
			"var style1 = style2[i].style;\n" +
			"style1.display=state==0?\"block\":\"none\";\n" +
		"}\n}\n";
	/**
	 * Defines showHide, which toggles one element by id, and getElementsByClassName, which keeps
	 * the elements whose class attribute contains every requested class as a whole word.
	 */
	private static final String showHideScript = 
		"function showHide(whichLayer)\n" +
		"{\n" +
		"if (document.getElementById)\n" +
		"{\n" +
			"var style2 = document.getElementById(whichLayer).style;\n" +
			"var ds = \"\";\n" +
			"if (document.getElementById(whichLayer).className == \"chart\")\n" +
			"ds = \"block\";\n" +
			"style2.display = style2.display == \"none\" ? ds:\"none\";\n" +
		"}\n" +
		"}\n" +
		"var state = 0; \n"+
		"function getElementsByClassName(oElm, strTagName, oClassNames){\n" +
			"var arrElements = (strTagName == \"*\" && oElm.all)? oElm.all : oElm.getElementsByTagName(strTagName);\n" +
			"var arrReturnElements = new Array();\n" +
			"var arrRegExpClassNames = new Array();\n" +
			"if(typeof oClassNames == \"object\"){\n" +
				"for(var i=0; i<oClassNames.length; i++){\n" + 
				"arrRegExpClassNames.push(new RegExp(\"(^|\\s)\" + oClassNames[i].replace(/\\-/g, \"\\-\") + \"(\\s|$)\"));}}\n" +
			"else{\n" +
				"arrRegExpClassNames.push(new RegExp(\"(^|\\s)\" + oClassNames.replace(/\\-/g, \"\\-\") + \"(\\s|$)\"));}\n" +
			"var oElement;\n" +
			"var bMatchesAll;\n" +
			"for(var j=0; j<arrElements.length; j++){\n" +
				"oElement = arrElements[j];\n" +
				"bMatchesAll = true;\n" +
				"for(var k=0; k<arrRegExpClassNames.length; k++){\n" +
					"if(!arrRegExpClassNames[k].test(oElement.className)){\n" +
					"bMatchesAll = false;\n" +
					"break;}}\n" +
				"if(bMatchesAll){\n" +
				"arrReturnElements.push(oElement);}}\n" +
			"return (arrReturnElements)}\n";
	/**
	 * The same goTo and scrollToLocation functions that addJumpList adds to the page script.
	 */
	public static final String goToScript =
		"function goTo(EList) {\n" +
			"if(EList.selectedIndex == -1)\n" +
			"return;\n" +
			"var selVal = EList.options[EList.selectedIndex].value;\n" +
			"/*window.location = \"#\" + selVal;*/\n" +
			"scrollToLocation(selVal);\n" +
		"}\n" +
		"function goTo(EList1, EList2) {\n" +
			"if(EList1.selectedIndex == -1)\n" +
			"return;\n" +
			"if(EList2.selectedIndex == -1)\n" +
			"return;\n" +			
			"var selVal1 = EList1.options[EList1.selectedIndex].value;\n" +
			"var selVal2 = EList2.options[EList2.selectedIndex].value;\n" +
			"/*window.location = \"#\" + selVal1 + selVal2;*/\n" +
			"scrollToLocation(selVal1 + selVal2);\n" +
		"}\n" +
		"function scrollToLocation(componentName) {\n" +
			"var element = document.getElementById(componentName);\n" +
			"var x = 0;\n" +
			"var y = 0;\n" +
			"while(element != null) {\n" +			        
				"x += element.offsetLeft;\n" +
				"y += element.offsetTop;\n" +
				"element = element.offsetParent ? element.offsetParent : null;\n" +
			"}\n" +			        
			"scrollTo(x,y);\n" +
		"\n}";
	/**
	 * Table ids are this prefix followed by the counter from createTableButtons: "section_table1",
	 * "section_table2", and so on.
	 */
	protected static final String sectionTablePrefix = "section_table";
	
	/**
	 * Classpath images for the chart and table buttons, passed through copyImage before use.
	 */
	public static final String viewRankingsIcon = "com/evdevel/ui/images/view_rankings.png";
	public static final String showHideAllIcon = "com/evdevel/ui/images/show-hide-all.png";
	public static final String showHideTableIcon = "com/evdevel/ui/images/ct.png";
	public static final String showHideAllTablesIcon = "com/evdevel/ui/images/cat.png";
	public static final String showHideTableUpIcon = "com/evdevel/ui/images/ctup.png";
	public static final String showHideAllTablesUpIcon = "com/evdevel/ui/images/catup.png";	
	
	/**
	 * The jump form parts, created by addJumpList on first use and then reused for the rest of the
	 * page.
	 */
	private Tag keyJumpList;
	private Tag engineJumpList;
	private Tag jumpForm;
	private Tag goButton;
	/**
	 * Set in AddHeader; addJumpList and createChart append functions to it later.
	 */
	private HtmlScript pageScript;
	
	private boolean hideScriptAdded;
	/**
	 * Post-incremented per chart, starting at 0.
	 */
	private int chartCounter;
	/**
	 * Pre-incremented per table-button set, starting at 1.
	 */
	private int tableCounter;
	/**
	 * Ensures the hidden "up" images are added only once per email page.
	 */
	private boolean tableButtonsAdded;
	
	private HashMap colorStyleCache;
	
	public static final String colorPrefix = "color:"; 
	private HashMap oddRowCache;
	public static final String oddRowClass = "odd_row";
	
	/**
	 * The number of createTableButtons calls made so far on this page.
	 */
	public int getTableCount()
	{
		return tableCounter;
	}
	
	/**
	 * Builds the show/hide buttons for the next table. The caller must give that table the id
	 * sectionTablePrefix plus getTableCount() so that the single button finds it. Example: the
	 * third call targets "section_table3" and names its image "showhide3". Each call also adds one
	 * "showhideall" image, and the script pairs the i-th of them with "showhide" + (i + 1).
	 */
	protected Tag createTableButtons()
	{
		ReportTemplate templateSettings = getSettings();
		Tag buttonsDiv = Tag.CreateDivTag("table_buttons");
		int sectionCount = ++tableCounter;
		String sectionId = sectionTablePrefix + sectionCount;
		Tag showHideDiv = Tag.CreateSpanTag("show_hide_table_single");
		Tag allTablesDiv = Tag.CreateSpanTag("show_hide_table_all");
		buttonsDiv.add(showHideDiv);
		buttonsDiv.add(allTablesDiv);
		Tag showHideImg = createImageTag(copyImage(templateSettings, showHideTableIcon, false),
				templateSettings.isEmail(),
				LocalizedStrings.format(resources, "show.hide.table"), "show_hide_table_img");
		String curentShowHideId = "showhide" + sectionCount;
		showHideImg.addAttribute("name", curentShowHideId);
		showHideImg.addAttribute("onclick", "javascript:showHideTable('"  + sectionId + "', '" + curentShowHideId + "');");
		showHideDiv.add(showHideImg);

		Tag allTablesImg = createImageTag(
				copyImage(templateSettings, showHideAllTablesIcon, false),
				templateSettings.isEmail(),
				LocalizedStrings.format(resources, "show.hide.table.all"), "show_hide_table_img_all");
		allTablesImg.addAttribute("name", "showhideall");
		allTablesImg.addAttribute("onclick", "javascript:showHideAllTables();");
		allTablesDiv.add(allTablesImg);
		
		// hidden "up" images so they are embedded in the email too
		if (!tableButtonsAdded && templateSettings.isEmail())
		{
			tableButtonsAdded = true;
			Tag showHideUpDiv = Tag.CreateSpanTag();
			showHideUpDiv.addAttribute("style", "display:none;");
			Tag allTablesUpDiv = Tag.CreateSpanTag();
			allTablesUpDiv.addAttribute("style", "display:none;");
			buttonsDiv.add(showHideUpDiv);
			buttonsDiv.add(allTablesUpDiv);
			Tag showHideUpImg = createImageTag(copyImage(templateSettings, showHideTableUpIcon, false), templateSettings.isEmail(),
					null, null);
			showHideUpDiv.add(showHideUpImg);
			Tag allTablesUpImg = createImageTag(copyImage(templateSettings, showHideAllTablesUpIcon, false), templateSettings.isEmail(),
					null, null);
			allTablesUpDiv.add(allTablesUpImg);
		}
		
		return buttonsDiv;
	}
	
	/**
	 * The class that showHideAllTables looks up to find the report tables.
	 */
	protected abstract String getTableClassName();

	/**
	 * Builds showHideAllTables and showHideTable. The embed flag puts "cid:" in front of each
	 * image source for email. showHideAllTables flips the shared state variable, hides or shows
	 * every table with the subclass's class, and swaps all button images. showHideTable toggles
	 * one table and swaps its button between the ct and ctup images, deciding by whether the
	 * current source contains "ct.png".
	 */
	private String buildShowHideScript(boolean embed)
	{
		ReportTemplate settings = getSettings();
		String ctupImg = copyImage(settings, showHideTableUpIcon, false);
		String ctImg = copyImage(settings, showHideTableIcon, false);
		String catImg = copyImage(settings, showHideAllTablesIcon, false);
		String catupImg = copyImage(settings, showHideAllTablesUpIcon, false);
		return	"function showHideAllTables()\n" +
				"{\n" +
				"if (state == 0){\n" +
				" state=1; document.showhideall.src=\"" + (embed ? "cid:" : "") + catupImg + "\";}\n" +
				"else { state=0; document.showhideall.src=\"" + (embed ? "cid:" : "") + catImg + "\";}\n" +
				"var style2 = getElementsByClassName(document, \"table\", \"" +
				getTableClassName() + "\");\n" +
				"for(var i=0; i < style2.length; i++ )\n" +
				"{\n" +
				"var style1 = style2[i].style;\n" +
				"style1.display=state==0?\"\":\"none\";\n" +
				"}\n" +
				"var elements = document.getElementsByName(\"showhideall\");\n" +
				"for(var i=0; i < elements.length; i++ )\n" +
				"{\n" +
				"elements[i].src=state==0?\"" + (embed ? "cid:" : "") + catImg + "\":\"" +
				(embed ? "cid:" : "") + catupImg + "\";\n" +
				"var elements1 = document.getElementsByName(\"showhide\" + (i+ 1));\n" +
				"elements1[0].src=state==0?\"" + (embed ? "cid:" : "") + ctImg + "\":\"" +
				(embed ? "cid:" : "") + ctupImg + "\";\n" +
				"}\n" +
				"}\n" +
				"function showHideTable(style, name)\n" +
				"{\n" +
				"showHide(style);\n" +
				"var elements = document.getElementsByName(name);\n" +
				"for(var i=0; i < elements.length; i++ )\n" +
				"{\n" +
				"if (elements[i].src.search(\"ct.png\") != -1)\n" +
				"elements[i].src=\"" + (embed ? "cid:" : "") + ctupImg + "\";\n" +
				"else\n" +
				"elements[i].src=\"" + (embed ? "cid:" : "") + ctImg + "\";\n" +
				"}\n" +
				"}\n"; 
	}

	/**
	 * Returns null when the template disables the summary. Otherwise it builds a two-row table
	 * from the rank summary of the list: localized column labels on top, counts below, with 0
	 * shown as "-". isTopSites chooses which summary table supplies the labels and the values.
	 */
	public Tag createSummaryTable(ReportTemplate rt, AbstractList list,
			boolean isTopSites)
	{
		if (!rt.isDisplayTableSummary())
			return null;

		DomainRow data = ReportUtils.buildRankSummary(list);

		Tag summaryTag = Tag.CreateTableTag("table_summary");
		Tag trTag = Tag.CreateTableRowTag();
		summaryTag.add(trTag);

		String[] items = !isTopSites ? ReportSummaryTable.kItems :
			TopSitesOutputPanel.TopSitesReportSummaryTable.kItems;
		
		for (int i = 0; i < items.length; i++)
		{
			String item = items[i];
			Tag curentTag = Tag.CreateTableColumnTag("table_summary_cell_top");
			curentTag.add(LocalizedStrings.format(resources, item));
			trTag.add(curentTag);
		}

		trTag = Tag.CreateTableRowTag();
		summaryTag.add(trTag);

		for (int i = 0; i < items.length; i++)
		{
			int value = !isTopSites ? ReportSummaryTable.GetValueAt(data, i) :
				TopSitesOutputPanel.TopSitesReportSummaryTable.GetValueAt(data, i);
			Tag curentTag = Tag.CreateTableColumnTag("table_summary_cell_bottom");
			curentTag.add(value == 0 ? "-" :
				Integer.toString(value));
			trTag.add(curentTag);
		}
		
		return summaryTag;
	}

	/**
	 * Returns the "color:" prefix followed by the HTML form of the colour, cached per Color, so
	 * each colour is converted once per page.
	 */
	public String getColorStyle(Color color)
	{
		if (colorStyleCache == null)
			colorStyleCache = new HashMap();

		String colorStyle = (String)colorStyleCache.get(color);
		if (colorStyle != null)
			return colorStyle;
		
		colorStyle = colorPrefix + ReportHtmlHelper.toHtmlColor(color);
		colorStyleCache.put(color, colorStyle);
			
		return colorStyle;
	}
	
	/**
	 * Appends the odd_row class to the given string and caches the result per input. Example:
	 * "color:X" becomes "color:X odd_row", which picks up the rule that applyStyles adds.
	 */
	public String getOddRowStyle(String colorStyle)
	{
		if (oddRowCache == null)
			oddRowCache = new HashMap();

		String oddRowStyle = (String)oddRowCache.get(colorStyle);
		if (oddRowStyle != null)
			return oddRowStyle;
		
		oddRowStyle = colorStyle + " " + oddRowClass;
		oddRowCache.put(colorStyle, oddRowStyle);
			
		return oddRowStyle;
	}
}
