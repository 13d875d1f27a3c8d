/*
 * Builds one HTML content section per keyword and domain pair of a search engine rank report.
 * addChart appends to contentMain a header block, then the rank table with its summary, a top
 * link, an optional chart and a clearing div. The table's head row comes from buildRoot through
 * getRoot, and each RankData entry becomes a row: a search engine link cell followed by one cell
 * per entry of columnIndexes. Index 6 is the fixed search engine column, while 0 to 5, 9 and 10
 * pick the same field in the header and in the body. Search engine cells are cached by query and
 * engine in tagCache, so a repeated pair reuses one Tag instance.
 */
package com.evdevel.awebrank.reports.html;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.reports.HtmlReportUtils;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.AbstractReportPage;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEngine4;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.htmlgenerator.Tag;
import com.evdevel.util.LocalizedStrings;

import java.net.URL;
import java.util.AbstractList;
import java.util.HashMap;
import java.util.logging.Level;

import org.jfree.chart.JFreeChart;

/**
 * Report section listing the search engine rankings of a keyword and URL.
 */
public class SearchEngineRankSection2 extends AbstractReportPage {
    
    /**
     * Keyed by the string "queryID engineID". It is created lazily in getSearchEngineCell and
     * never cleared by this class, so it lives as long as this object.
     */
    protected HashMap tagCache;  //in case we use twice the same search engine we only create it once
    
    //class names
    public static final String SE_COLUMN_CLASS = "se_column";
    public static final String SE_CELL_CLASS = "se_cell";
    public static final String SEARCH_ENGINE_QUERY_CLASS = "search_engine_query";
    public static final String SEARCH_ENGINE_RANK_QUERY_CLASS = "search_engine_rank_query";
    public static final String CONTENT_TABLE_HEADER_CLASS = "search_engine_content_section_table_header";
    public static final String CONTENT_CELL_HEADER_CLASS = "search_engine_content_section_table_cell_header";
    public static final String RANK_CELL_VALUE_CLASS = "search_engine_rank_section_cell_value";
    public static final String RANK_TABLE_CLASS = "search_engine_rank_section_table";
    public static final String RANK_WEBSITE_COLUMN_CLASS = "search_engine_rank_website_column";
    public static final String RANK_WEBSITE_COLUMN_DESCRIPTION_CLASS = "search_engine_rank_website_column_title_description";
    public static final String RANK_CONTENT_FIRST_HEADER_LEFT_CLASS = "search_engine_rank_content_section_table_first_header_l";
    public static final String RANK_CONTENT_FIRST_HEADER_RIGHT_CLASS = "search_engine_rank_content_section_table_first_header_r";
    public static final String RANK_ROW_CLASS = "search_engine_rank_content_section_table_row";
    public static final String RANK_FIRST_ROW_URL_CLASS = "search_engine_rank_first_row_section_url";
    public static final String RANK_FIRST_ROW_URL_LINK_CLASS = "search_engine_rank_first_row_section_url_link";
    public static final String RANK_WEBSITE_CLASS = "search_engine_rank_website";
    public static final String RANK_SEARCH_ENGINE_LINK_CLASS = "search_engine_rank_searchengine_link";
    public static final String RANK_CHANGE_COLUMN_CLASS = "search_engine_rank_change_column";
    public static final String RANK_TABLE_HEADER_CLASS = "search_engine_rank_section_table_header";
    public static final String RANK_FIRST_CELL_WEBSITE_DIV_CLASS = "search_engine_rank_section_table_first_cell_website_value_div";
    
	public SearchEngineRankSection2(SeRankReport settings) throws Exception {
		super(settings);
	}

	/**
	 * Builds the whole section for one keyword and domain, in display order: header, table and
	 * summary, top link, chart, clearing div.
	 */
	@Override
	public void addChart(Integer keywordID, Integer domainID, AbstractList rankDataCollection, JFreeChart chart){
	    		
	   Tag contentDiv = Tag.CreateDivTag( "content_section" ); 
	   contentMain.add( contentDiv );
		
	   //we have kw and url here
	   ReportTemplate settings = getSettings();
	   
	   DomainPage targetPage = settings.getDomainPage( domainID );
	   // A missing page gives an empty URL string, which is used only in the chart call and in the
	   // chart error message.
	   String urlStr = targetPage != null ? targetPage.toURL() : "";
	   
	   Query targetKW = settings.getQuery( keywordID );
	   
	   contentDiv.add( createSectionHeader(targetKW, targetPage) );
	   
       
       Tag rankTable = createRankTable(rankDataCollection);
       // createRankTable returns null only for a null collection; then neither the table nor its
       // summary is added, but the header and top link still are.
       if( rankTable != null ){//We can have an empty kw + url combination
           
           // The id suffix comes from getTableCount, so each table can be addressed on its own in
           // the page.
           rankTable.addAttribute( "id", "section_table" + getTableCount() );
           
           contentDiv.add( rankTable );
           contentDiv.add( createSummaryTable( settings, rankDataCollection, false ) );
       }
       
       
       
       contentDiv.add( createTopLink( settings ) );
       
       // A chart failure is logged at INFO level and swallowed, so the section still gets its
       // clearing div.
       try{
	       if( chart != null ){
	           contentDiv.add( createChart( settings, chart, targetKW.GetName(), urlStr, true, true ) );
	       }
       } catch( Exception e ){
           String excMsg = LocalizedStrings.format( resources, "html.chart.error",
        		                                    targetKW.GetName(),
        		                                    urlStr,
                                                   getSettings().getOutputFilePath() );
           
                AbstractApplication.log( Level.INFO, excMsg, e );
       }
       
       
       
       // Added last so that content after this section starts below everything placed inside it.
       contentDiv.add( Tag.GetDivClearTag() );
	} 
	
	/**
	 * Builds the head of the table - this is the row containing the column headers
	 */
	@Override
	protected Tag buildRoot(){
		// The column set and its order here must match fillRankRows, or the header cells would not
		// line up with the data cells.
		Tag tr = Tag.CreateTableRowTag( CONTENT_TABLE_HEADER_CLASS );
		// title (9) or description (10) columns present
		boolean allDescriptions =  ReportUtils.contains(columnIndexes, 9 ) ||
								   ReportUtils.contains(columnIndexes, 10 );
		
		// search engine column (6) comes first
		tr.add( createHeaderCell( 6, allDescriptions ));
		
		// Follows the fixed search engine cell in the same order that fillRankRows uses for each
		// row's data cells.
		for (int i = 0; i < columnIndexes.length; i++) {
			tr.add( createHeaderCell( columnIndexes[i], allDescriptions ));
		}
		
		return tr;		
	}
	
	/**
	 * Although the parameter is a keyword ID, the cell it builds shows that keyword's query.
	 */
	@Override
	protected Tag createPositionTag( int keywordID ){
		ReportTemplate settings = getSettings();
		// The keyword is looked up with getQuery, as in writeSection.
		Query query = getSettings().getQuery( keywordID ) ;
		
		// The null arguments leave the other optional parts of the query cell unset.
		return HtmlReportUtils.buildQueryCell( SEARCH_ENGINE_RANK_QUERY_CLASS, 
						 	   null, 	
						 	   query, 
		 					   null, 
		 					   null,  
		 					   settings.getColorMode(),
		 					   this );
	}
	
	
	/**
	 * Builds the cell for the target domain page, looked up by domainID.
	 */
	@Override
	protected Tag createChangeTag( int domainID ){
		ReportTemplate settings = getSettings();
		// The page may be null here; buildDomainCell receives it as is.
		DomainPage page = settings.getDomainPage( Integer.valueOf( domainID ) );
		
		return HtmlReportUtils.buildDomainCell( RANK_FIRST_ROW_URL_CLASS, 
			 	   				   RANK_FIRST_ROW_URL_LINK_CLASS,
			 	   				   page, 
			 					   settings.getColorMode(),
			 					   this );
	}
	
	/**
	 * col2 sits inside col1 and collects the anchor, the table buttons, the position cell and, for
	 * a known page, the change cell; col1 is then wrapped in a one-row, one-cell table.
	 */
	private Tag createSectionHeader( Query query, DomainPage targetPage ){
	    String dispURL = targetPage != null ? targetPage.toDisplayURL() : "";
	    
       // header first holds the anchor tag and is later reused for the wrapping table.
       Tag header = null;
       Tag col1 = Tag.CreateDivTag( RANK_CONTENT_FIRST_HEADER_LEFT_CLASS );

       Tag col2 = Tag.CreateDivTag( RANK_CONTENT_FIRST_HEADER_RIGHT_CLASS );
       
       
       String jumpListInd = null;
       col1.add( col2 );
       
       // A jump list entry is added only when a content index exists and the report has a side
       // bar; otherwise the anchor is built from a null value.
       if( (contentIndex != null) && this.hasSideBar() ){
           //side bar index available
    	   jumpListInd = addJumpList( dispURL, Application.GetQueryPrintableDisplay( query ) );
             
       }
       header = HtmlReportUtils.createAnchor( jumpListInd );
  
      
       
       col2.add( header );
       
       col2.add( createTableButtons() );
       Tag positions = getPositionTag( query.GetID() );
       col2.add( positions );
       
       // Without a target page there is no domain ID, so the change cell is left out.
       if( targetPage != null  ){
	       positions = getChangeTag( targetPage.GetId() );
	       col2.add( positions );
       }
       
       col2.add( Tag.GetDivClearTag() );
       
       // The returned table holds col1, and col1 holds col2.
       header = Tag.CreateTableTag( RANK_TABLE_HEADER_CLASS );
       Tag tr = Tag.CreateTableRowTag();
       Tag td = Tag.CreateTableColumnTag();
       header.add( tr );
       tr.add( td );
       
       td.add( col1 );
       
       return header;
	}
	
	
	/**
	 * An empty, non-null collection still yields a table holding only the header row.
	 */
	private Tag createRankTable(AbstractList rankData ){
		if(rankData == null){
			return null;
		}

		Tag table = Tag.CreateTableTag( RANK_TABLE_CLASS );
		
		table.add( this.getRoot() );
		
		this.fillRankRows(table, rankData);
		
		return table;
	}
	
	private void fillRankRows(Tag table, AbstractList rankData){
		
		if(rankData == null ) return;
		
		int rowNumber = 0;
		String rowStyle;
		ReportTemplate settings = getSettings();

		// The raw list is cast to RankData elements, so any other element type fails here with a
		// ClassCastException.
		for (RankData rankEntry: (AbstractList<RankData>)rankData) {
			
			Query query = settings.getQuery( rankEntry.GetKeyId() );
			rowStyle = RANK_ROW_CLASS;

			if( com.evdevel.awebrank.prefs.AppPreferences.useAlternateRowStyle() ){
				
				// rowNumber counts only while alternation is on. The first row tests 0 and gets
				// the odd style, the second tests 1 and keeps the plain style, and so on.
				if( rowNumber++ % 2 == 0 ){
					
					rowStyle = getOddRowStyle( rowStyle );
					
					//alternating row style
				}
			}
			
			if( ReportUtils.isPositionHighlighted( rankEntry.GetPosition(), rankEntry.GetPrevPosition(), settings )){
                // Classes are joined with a space, so a row can carry the alternate style and the
                // highlight together.
                rowStyle = rowStyle + " high_light_style";
            }
			
			Tag tr = Tag.CreateTableRowTag( rowStyle );
    		table.add( tr );
			
			// Taken from tagCache, so rows with the same query and engine share one cell object.
			tr.add( getSearchEngineCell( query, rankEntry.GetSEId() ) ); 
			
			for (int i = 0; i < columnIndexes.length; i++) {
				tr.add( createRankCell( columnIndexes[ i ], rankEntry ) );
			}
		}
	}
	
	/**
	 * Maps a column index to a cell for one entry; any index not listed returns null.
	 */
	private Tag createRankCell(int columnIndex, RankData rankEntry){
		switch(columnIndex){
			case 0: // position
				return createColumn( rankEntry.GetPosition() );
			case 1: // last position
				return createColumn( rankEntry.GetPrevPosition() );
			case 2: // changes

				Tag cell = Tag.CreateTableColumnTag();
				
				cell.add( createRankChangeCell( rankEntry ) );
				
				return cell;
			case 3: // page
				return createColumn( rankEntry.GetPage() );
			case 4: // best rank
				return createColumn( rankEntry.GetBest() );
			case 5: // url
				return getLinkCell( rankEntry.GetDisplayString(), rankEntry.GetURLColor(),  
									RANK_CELL_VALUE_CLASS, RANK_WEBSITE_CLASS, RANK_FIRST_CELL_WEBSITE_DIV_CLASS );
			case 9: // title
			    // Title cells go through the cached text helper, while description cells are
			    // created anew for each row.
			    return getCachedTextCell( rankEntry.GetURLTitle(), RANK_WEBSITE_CLASS );
			case 10: // description
			    return createTextCell( rankEntry.GetURLDescription(), RANK_WEBSITE_CLASS );
		}
		
		return null;
	}
	
	     

	/**
	 * Returns the localized header cell for an index. An index outside the listed cases yields an
	 * empty cell with no style.
	 */
	private Tag createHeaderCell(int IndexInCollection, boolean allDescriptions ){
		
		Tag cell = Tag.CreateTableColumnTag();
		
		switch (IndexInCollection) {
		case 6: // search engine
			cell.add( LocalizedStrings.getString( resources, "cr.se" ) );
			cell.SetStyle( SE_COLUMN_CLASS + " " + CONTENT_CELL_HEADER_CLASS );
			break;
		case 0: // position
			cell.add( LocalizedStrings.getString( resources, "cr.pos" ) );
			cell.SetStyle( CONTENT_CELL_HEADER_CLASS );
			break;
		case 1: // last position
			cell.add( LocalizedStrings.getString( resources, "cr.lpos" ) );
			cell.SetStyle( CONTENT_CELL_HEADER_CLASS );
			break;
		case 2: // changes
			cell.add( LocalizedStrings.getString( resources, "cr.changes" ) );
			cell.SetStyle( RANK_CHANGE_COLUMN_CLASS + " " + CONTENT_CELL_HEADER_CLASS );
			break;
		case 3: // page
			cell.add( LocalizedStrings.getString( resources, "cr.pg" ) );
			cell.SetStyle( CONTENT_CELL_HEADER_CLASS );
			break;
		case 4: // best rank
			cell.add( LocalizedStrings.getString( resources, "cr.best" ) );
			cell.SetStyle( CONTENT_CELL_HEADER_CLASS );
			break;
		case 5: // url
			cell.add( LocalizedStrings.getString( resources, "cr.url" ) );
			
			// When a title or description column is present, the URL, title and description
			// headers all switch to the description width class.
			cell.SetStyle( ((allDescriptions) ? RANK_WEBSITE_COLUMN_DESCRIPTION_CLASS : RANK_WEBSITE_COLUMN_CLASS ) + " " + CONTENT_CELL_HEADER_CLASS );
			break;
		case 9: // title
			cell.add( LocalizedStrings.getString( resources, "kw.tab.title" ) );
			cell.SetStyle( ((allDescriptions) ? RANK_WEBSITE_COLUMN_DESCRIPTION_CLASS : RANK_WEBSITE_COLUMN_CLASS ) + " " + CONTENT_CELL_HEADER_CLASS );
			break;
		case 10: // description
			cell.add( LocalizedStrings.getString( resources, "event.description" ) );
			cell.SetStyle( ((allDescriptions) ? RANK_WEBSITE_COLUMN_DESCRIPTION_CLASS : RANK_WEBSITE_COLUMN_CLASS ) + " " + CONTENT_CELL_HEADER_CLASS );
			break;
		}
		
		return cell;
	}
	
	private Tag getSearchEngineCell( Query query, int searchEngineID ){
		if( tagCache == null ){
			tagCache = new HashMap();
		}
		
		// Example: query 12 on engine 3 gives the key "12 3".
		String key = query.GetID() + " " + searchEngineID;
		// A hit returns the stored Tag itself, not a copy.
		Tag searchEngineCell = (Tag) tagCache.get( key );
		if( searchEngineCell != null ){
			return searchEngineCell;
		}

		searchEngineCell = Tag.CreateTableColumnTag();
		searchEngineCell.SetStyle( RANK_CELL_VALUE_CLASS );

		searchEngineCell.add( createSearchEngineLink( query, searchEngineID ) );
		tagCache.put( key, searchEngineCell );

		return searchEngineCell;
	}
	
	
	/**
	 * Resolves the engine through its sub-engine name and asks it for the first results page URL,
	 * passing the sub-engine name as the country argument.
	 */
	private Tag createSearchEngineLink(Query query, int searchEngineID){
		
		String country = SearchEngineRegistry.getInstance().getSubEngineName( searchEngineID );
		ISearchEngine engine = SearchEngineRegistry.getInstance().getEngineBySubName( country );

		
		URL searchEngineURL = null; 
		
		try {
            // Engines that implement ISearchEngine4 are asked through GetQueryURL1; all others use
            // GetQueryURL.
            if( engine instanceof ISearchEngine4 ){
                searchEngineURL = ( (ISearchEngine4)engine ).GetQueryURL1( query, 
                                                                            0, 
                                                                            country );
            }
            else {
            	searchEngineURL = engine.GetQueryURL( query , 0, country );
            }
        } 
        catch(Exception e)
        {
            // the link is left empty when no query url is available
        }
		
		    String name = SearchEngineRegistry.getInstance().getDisplayNameById(searchEngineID); 
		    ReportTemplate settings = getSettings();
            // The display name gets the count suffix that ReportUtils derives from the settings,
            // engine ID and query ID.
            name = name + ReportUtils.getCountSuffix(settings,  searchEngineID, query.GetID() );

		// When no URL could be built, the link is rendered with an empty address but keeps its
		// name.
		return Tag.CreateExternalLinkTag( (searchEngineURL != null) ? searchEngineURL.toString() : "",
											  SE_CELL_CLASS, 
											  name );
	}

	/**
	 * Reports the rank table class as this page's table class name.
	 */
	@Override
   protected String getTableClassName()
   {
      return RANK_TABLE_CLASS;
   }

	
}
