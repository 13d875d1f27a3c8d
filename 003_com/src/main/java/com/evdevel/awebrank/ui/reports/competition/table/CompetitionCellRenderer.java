/*
 * Draws each cell of the competition table, choosing colors, bold font and content from the model.
 * Column 0 holds the row's query or search-engine ID and is shown as a name, optionally with a
 * color square. The other columns hold PositionChange values, shown as a rank plus a change icon
 * and amount. Bold marks rows whose ID is selected in the model, and colors follow the selection,
 * alternate-row and square preferences. Plain ranks are drawn by this label itself;
 * rank-with-change cells are drawn by one static PositionAndChangePanel shared by every renderer,
 * whose position, colors and tooltip are set again for each cell that uses it.
 */
package com.evdevel.awebrank.ui.reports.competition.table;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.FilterCombo;
import com.evdevel.awebrank.ui.reports.overview.OverviewRankReport;
import com.evdevel.ui.util.SquareSwatchUtil;
import com.evdevel.util.LocalizedStrings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.text.NumberFormat;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * This class is the renderer for the competition table. It's setted for the table,
 * this renderer overrides every cell to correctly display with correct colors the
 * data provided by the model.
 *
 */
public class CompetitionCellRenderer extends DefaultTableCellRenderer
{
	/**Reference to the table that uses this renderer*/
    private CompetitionTable mTable = null;
    
    /** Reference to the table model that provides the data for this renderer*/
    private CompetitionModel mModel = null;
    
    //number formatter
    private static NumberFormat kNumberFormatter = ReportUtils.numberFormat;
    
    //list with all images used
    private static final ImageIcon mNotAvailableIcon = FilterCombo.GetImageIcon(3);
    /**
     * Icons are fetched once when the class loads and shared by every instance and every cell.
     */
    private static final ImageIcon mNotComparableIcon = OverviewRankReport.getChangeIcon(0);
    private static final ImageIcon mNotChangedIcon = OverviewRankReport.getChangeIcon(3);
    private static final ImageIcon mAddedIcon = OverviewRankReport.getChangeIcon(4);
    private static final ImageIcon mMovedUpIcon = OverviewRankReport.getChangeIcon(6);
    private static final ImageIcon mMovedDownIcon = OverviewRankReport.getChangeIcon(7);
    
    //used in tooltips
    private static ResourceBundle mResBundle = AbstractApplication.getResourceBundle();
    
    //private panel that is used to paint the correct data in cell
    private static PositionAndChangePanel mPositionPanel = new PositionAndChangePanel();
    
    /**
     * Formats a number obtained from data. Returns " " when there is no number,
     * otherwise the number formatted
     * @param _number number to be formatted
     * @return formatted number
     */
    public static String GetFormattedNumber(Long _number)
    {
        // A null argument fails instanceof and falls through to a single space. For example, 999
        // returns "999", while 1000 and above go through the shared ReportUtils number format.
        if ( _number instanceof Long )
        {
        	if (_number >= 1000)
        		return kNumberFormatter.format(_number);
        	else
        		return _number.toString();
        }
        
        return " ";
    }
    
    /**
     * Creates a new CompetitionCellRenderer for a CompetitionTable
     * @param _table
     * @param _model
     */
    public CompetitionCellRenderer(CompetitionTable _table, CompetitionModel _model)
    {
        setDoubleBuffered(false);
        mTable = _table;
        mModel = _model;
        // The empty border leaves 4 pixels of padding to the left of each cell's text.
        setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
    }
    
    /**
     * Overridden method to manipulate the cell renderer component that is used
     * as renderer for a cell
     * @see DefaultTableCellRenderer
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
                                                   int column)
    {
    	Component rendererComponent = this;
    	boolean enableBold = false;
    	boolean selectedCell = isSelected;
    	// Preferences are read on every call, so a change takes effect on the next repaint.
    	boolean shouldUseAlternateColor = ReportPreferencesPanel.isUseAlternateColor();
    	boolean showSquare = Application.ShowSquare();
    	String barText = null;
        ImageIcon icon = null;
        Color keywordColor = Color.black;
    	Color foregroundColor;
    	Color backgroundColor;
    	
    	//reset tooltip
    	setToolTipText(null);
    	
    	// Without a model there is nothing to look up, so the label is returned as it is.
    	if ( mModel == null )
            return this;
    	//check to which query or search engine is this column represented - 
    	// for highlighting the columns
    	if ( !mModel.GetKeysOnHeaders() )
    	{
    		// When queries form the rows, column 0 of each row holds the query ID, and the row is
    		// bold if that ID is among the selected keys.
    		Integer index = (Integer)mModel.getValueAt(row, 0);
        
    		if ( mModel.IsKeyIndexSelected(index) )
    			enableBold = true;
    	}
    	else
    	{
    		if (mModel != null)
    		{
                // When keywords are on the headers, the rows are search engines. Column 0 then
                // holds a search-engine ID, and the row is bold only if it equals the selected
                // one.
                Integer SEIDint = (Integer) mModel.getValueAt(row, 0);
                if (SEIDint != null)
                {
                    int seID = SEIDint;
                    if (mModel.IsSelectedSEID(seID))
                    	enableBold = true;
                }
            }
    	}
    	
    	//row is a query - use its color
    	if ( !mModel.GetKeysOnHeaders() )
        {
            // Only query rows carry their own color; for search-engine rows keywordColor stays
            // black.
            Integer id = (Integer)mModel.getValueAt( row, 0 );
            if ( id != null )
            	keywordColor = mModel.GetKeywordColor(id);
        }
    	
    	//set the background and foreground colors for cell
        if ( selectedCell )
        {
            backgroundColor = mTable.getSelectionBackground();
            // Selected cells use the table's selection background with white text, ignoring
            // alternate rows and keyword colors.
            foregroundColor = Color.white;
        }
        else
        {
            if ( shouldUseAlternateColor )
            {
	            // Even rows get the white background and odd rows the preference color, so row 0
	            // is white and row 1 alternate.
	            if ( (row % 2) == 0 )
	            	backgroundColor = ReportPreferencesPanel.whiteColor;
	            else
	            	backgroundColor = ReportPreferencesPanel.getAlternateColor();
	            
	            // With squares on, the color is shown by the square, so the text stays black.
	            // Otherwise the text takes the row's keyword color, with black as the fallback.
	            if( showSquare )
                	foregroundColor = Color.black;
	            else
	            {
	            	foregroundColor = keywordColor;
	            	if ( foregroundColor == null )
	            		foregroundColor = Color.black;
	            }
	            	
            }
            else
            {
            	backgroundColor = ReportPreferencesPanel.whiteColor;
            	
            	if ( showSquare )
            		foregroundColor = Color.black;
            	else
	            {
	            	foregroundColor = keywordColor;
	            	if ( foregroundColor == null )
	            		foregroundColor = Color.black;
	            }
            }
        }
        
        // handle special case - the column is -1. should set no text for this cell
        if ( column == -1 )
        {
        	// Column -1 gets empty text and skips everything below.
        	setText("");
            return this;
        }
        
        if ( column == 0 )
        {
        	String text = "";
        	setHorizontalAlignment(SwingConstants.LEFT);
        	if ( value != null )
            {
            		// The value is the row ID from column 0. It names a query through mQueries or
            		// a search engine through mSearchEngines, depending on the layout.
            		int id = (Integer)value;
            		if (mModel.GetKeysOnHeaders() == false)
                    {
            			text = mModel.GetQueryByID(id).GetName();
                    }
                    else
                        text = mModel.GetSENameByID((Integer)value);
            }
        	
        	setText( text );
        	setForeground(foregroundColor);
        	setBackground(backgroundColor);
        	
        	/*enable or disable bold, depending on selected row/column indexes*/
        	if (enableBold)
        		setFont(getFont().deriveFont(Font.BOLD));
        	else
        		setFont(getFont().deriveFont(Font.PLAIN));
        	
        	// The square is only added for query rows, and SquareSwatchUtil receives the row's
        	// keyword color even when the text itself is black.
        	if (showSquare && mModel.GetKeysOnHeaders() == false)
    			rendererComponent = SquareSwatchUtil.decorateWithSquare(this, isSelected, column, 0, keywordColor, false);
        	else
        		rendererComponent = this;
        }
        else
        {
        	// Cells past column 0 are read as PositionChange objects or null.
        	PositionChange getdata = (PositionChange)mModel.getValueAt( row, column );
        	
        	// hide comparisons
            if ( getdata == null ||
                 (!ReportPreferencesPanel.isCompetitionNotMatch() && 
                  !getdata.getEnabled()))
            {
                // Reached for null cells, and for disabled comparisons when isCompetitionNotMatch
                // is false. Both get blank text on the row background and return early.
                setText("");
                setBackground(backgroundColor);
                return this;
            }
            
            setHorizontalAlignment(SwingConstants.CENTER);
            
            if (!getdata.hasPreviousRank())
            {
            	// Without a previous rank there is no change to show. A positive current rank is
            	// drawn as plain text by this label; anything else switches to the shared panel
            	// with an empty position.
            	Long decoded = getdata.getCurrentRank();
            	if (decoded>0)
            	{
		            setText(GetFormattedNumber(decoded));
		            setForeground(foregroundColor);
		        	setBackground(backgroundColor);
		        	/*enable or disable bolded font, depending if 
		        	 * selected row has same search engine/query id*/
		        	if (enableBold)
		        		setFont(getFont().deriveFont(Font.BOLD));
		        	else
		        		setFont(getFont().deriveFont(Font.PLAIN));
		        	// The tooltip reuses the text just set, so a rank of 12 gives "12" followed by
		        	// the localized results suffix.
		        	setToolTipText(this.getText()+" "+LocalizedStrings.getString(mResBundle, "reports.competition.table.tooltip.results"));
		        	
		        	rendererComponent = this;
            	}
            	else
            	{
            		// In this branch only change states -2 and -3 get an icon, both with the
            		// "not.updated" tooltip.
            		mPositionPanel.SetPosition("",enableBold);
                    //mNotComparableIcon or mNotAvailableIcon
                    if(getdata.getChangeState() == -2)                		
                		mPositionPanel.SetChange(mNotComparableIcon,"",enableBold);                	
	                else
	                	if(getdata.getChangeState() == -3)
	                		mPositionPanel.SetChange(mNotAvailableIcon,"",enableBold);
                	mPositionPanel.SetBackgroundColor(backgroundColor);
                	mPositionPanel.setTextColor(foregroundColor);
                	mPositionPanel.setToolTipText(LocalizedStrings.getString(mResBundle,"not.updated"));
                	
                	rendererComponent = mPositionPanel;
            	}
            }
            else
            {
            	/*set different icon depending on changestate value*/
                switch ( getdata.getChangeState() )
                {
                // Each change state maps to one icon and one tooltip text. A state not listed here
                // leaves icon and barText null when they are passed to the panel below.
                case -2:
                	icon = mNotComparableIcon;
                	barText = LocalizedStrings.getString(mResBundle,"not.updated");                        
                    break;
                case -3:
                	icon = mNotAvailableIcon;
                	barText = LocalizedStrings.getString(mResBundle, "not.updated");
                	break;
                case 0:
                	icon = mNotChangedIcon;
                	barText = LocalizedStrings.getString(mResBundle, "reports.competition.table.tooltip.nochange");
                	break;
                case 1:
                	icon = mMovedUpIcon;
                	barText = LocalizedStrings.getString(mResBundle, "reports.competition.table.tooltip.movedup");
                	break;
                case 2:
                	icon = mAddedIcon;
                	barText = LocalizedStrings.getString(mResBundle, "reports.competition.table.tooltip.added");
                	break;
                case -1:
                	icon = mMovedDownIcon;
                	barText = LocalizedStrings.getString(mResBundle, "reports.competition.table.tooltip.moveddown");
                	break;
                }
                
                // Ranks of 1000 and above use GetFormattedNumber, ranks from 1 to 999 show plain
                // digits, and zero, negative or null ranks show an empty position.
                Long decoded = getdata.getCurrentRank();
                if ( decoded != null )
                {
                	/*display different formatted positions depending on its value*/
                	if (decoded >= 1000)
                		mPositionPanel.SetPosition(GetFormattedNumber(decoded), enableBold);
                	else if (decoded > 0)
                		mPositionPanel.SetPosition(decoded.toString(), enableBold);
                		else
                			mPositionPanel.SetPosition("", enableBold);
                }
                else
                	mPositionPanel.SetPosition("", enableBold);
                
                // The difference follows the same rule, so only positive amounts are written. For
                // example, a difference of 0 or -5 shows the icon with no number, while 2500 shows
                // the formatted amount next to the icon.
                decoded = getdata.getDifference();
                if ( decoded != null )
                {
                	/*display different formatted numbers depending on its value*/
                	if (decoded >= 1000)
                		mPositionPanel.SetChange(icon, GetFormattedNumber(decoded), enableBold);
                	else if (decoded > 0)
                			mPositionPanel.SetChange(icon,decoded.toString(),enableBold);
                		 else
                			mPositionPanel.SetChange(icon,"",enableBold);
                }
                else
                	mPositionPanel.SetChange(icon,"",enableBold);
                
                // Colors and tooltip are set on every call because the panel is shared; otherwise
                // the values from the last cell it drew would remain.
                mPositionPanel.SetBackgroundColor(backgroundColor);
                mPositionPanel.setTextColor(foregroundColor);
                mPositionPanel.setToolTipText(barText);
                
                rendererComponent = mPositionPanel;
            }
        }
        
        // Returns this label for plain names and ranks, or the square-decorated component, or the
        // shared panel.
        return rendererComponent;
    }
    
}
