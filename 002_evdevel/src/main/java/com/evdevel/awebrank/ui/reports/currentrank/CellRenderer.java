/*
 * Renders the cells of the current-rank table, where each non-null cell value is expected to be a
 * RankData row. Column 0 shows the row's display URL. Every other column looks up its content in
 * the parent view's column-type array at index column-1. Positions and pages are stored zero-based
 * and shown plus one, with negative values shown as the not-found text. Change cells and page-rank
 * cells are handed to two reusable component renderers. Other cells get either the table's
 * selection colours or the row background from ReportUtils.
 */
package com.evdevel.awebrank.ui.reports.currentrank;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.PageRank;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.prefs.ReportColors;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.reports.ChangeCellComponent;
import com.evdevel.awebrank.ui.reports.ChangePanel;
import com.evdevel.awebrank.ui.reports.overview.OverviewReportOutputPanel;
import com.evdevel.ui.OutputView;
import com.evdevel.ui.util.CellDecorator;
import com.evdevel.util.Messages;
import com.evdevel.util.UrlUtils;

import java.awt.Color;
import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

public class CellRenderer extends DefaultTableCellRenderer
{
	private static final ResourceBundle mStrBundle=Application.GetResourceBundle();
	/**
	 * Text shown in place of a position, page or best position that was not found.
	 */
	public static final String kNotFoundString=Messages.getString(mStrBundle, "cr.no");
	private OutputView mParentView=null;

	/**
	 * Left padding of 4 pixels, applied only to the URL column.
	 */
	private static final Border kBorder= BorderFactory.createEmptyBorder(0, 4, 0, 0);
	/**
	 * One change renderer and one page-rank renderer are created per CellRenderer and reused for
	 * every cell that needs them.
	 */
	private ChangeCellComponent mChangeCellRenderer=null;
	private PageRankComponent mPageRankRenderer=null;
	
	public CellRenderer(OutputView parentView)
	{
		mParentView=parentView;
		mChangeCellRenderer=new ChangeCellComponent();
		mPageRankRenderer=new PageRankComponent();
	}
	
    @Override
    public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
    	// Empty cells get no text and only the selection or row colouring, with black as the
    	// unselected foreground. They return before the font, border and CellDecorator steps.
    	if (value==null){
            SetColor(isSelected, Color.BLACK, table.getSelectionForeground(), table.getSelectionBackground(), row );
            setText(null);        
            return this;
    	}
            
        Color foreGroundColor=Color.BLACK;
        boolean displayBolded=false;
        // the first column shows the URL
        if (column==0){
        	// Column 0 casts without a type check, so any non-null value here must be a RankData.
        	RankData prd=(RankData)value;
        	this.setHorizontalAlignment(SwingConstants.LEFT);
        	prd.GetURL();
        	displayBolded=prd.IsSelected();
        	foreGroundColor=prd.GetURLColor();
        	setText(UrlUtils.toDisplayText(prd.GetDisplayString()));
        }
        else if (value instanceof RankData){
        	this.setHorizontalAlignment(SwingConstants.CENTER);
        	RankData prd=(RankData)value;
        	foreGroundColor=prd.GetURLColor();
        	displayBolded=prd.IsSelected();
        	// The type array has no entry for the URL column, so it is offset by one. For example,
        	// table column 3 reads getColumnTypes()[2].
        	switch (mParentView.getColumnTypes()[column-1]) {
				case 0: // current position
					// Positions are zero-based, so pos 0 is shown as "1" and pos 9 as "10". Any
					// negative value is shown as the not-found text.
					int pos=prd.GetPosition();
					if (pos<0)
						setText(kNotFoundString);
					else
						setText(String.valueOf(pos+1));
					break;
				case 1: // previous position
					pos=prd.GetPrevPosition();
					if (pos<0)
						setText(kNotFoundString);
					else
						setText(String.valueOf(pos+1));
					break;
				case 2: // change
					// With ShowSquare on, the change cell is drawn in black; otherwise it uses the
					// row's URL colour.
					return mChangeCellRenderer.GetTableCellRendererComponent(table, value, isSelected, row, displayBolded,(Application.ShowSquare()?Color.black:foreGroundColor));
				case 3: // page
					int pg=prd.GetPage();
					if (pg<0)
						setText(kNotFoundString);
					else
						setText(String.valueOf(pg+1));
					break;
				case 4: // best position
					pos=prd.GetBest();
					// Only the exact value -1 is shown as not found here.
					if (pos==-1)
						setText(kNotFoundString);
					else
						setText(String.valueOf(pos+1));
					break;
				case 5: // Google page rank
					// Both page-rank column types go to the same component, which reads the column
					// type again to choose Google or Alexa.
					return mPageRankRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				case 6: // Alexa page rank
					return mPageRankRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			}
        }
        else setText("");
        if (displayBolded)setFont(ChangePanel.kBoldFont);
        else setFont(ChangePanel.kPlainFont);
        if (column==0)
        	setBorder(kBorder);       
    	if (!isSelected)
    		setForeground(table.getForeground());
    	else
    		setForeground(table.getSelectionForeground());
        // The URL colour and bold state are passed on to CellDecorator.decorate rather than set
        // here.
        SetColor(isSelected,getForeground(),table.getSelectionForeground(),table.getSelectionBackground(),row);
        return CellDecorator.decorate(this, isSelected, column, 0, foreGroundColor, false);
    }
    
    /**
     * Selected cells get the table's selection colours. Otherwise the given foreground is used
     * with the alternating background from ReportUtils.rowColor(row).
     */
    private void SetColor(boolean isSelected,Color okFgColor,Color selFgColor,Color selBgColor, int row)
    {
        	if (isSelected){
        		setForeground(selFgColor);
        		setBackground(selBgColor);
        	}
        	else{
        		setForeground(okFgColor);
        		setBackground(ReportUtils.rowColor(row));
        	}
    }
    
    class PageRankComponent extends OverviewReportOutputPanel.PositionAndChangePanel{
    	private final Color kSelectedColor;
    	private final Color kSelectionColor;
    	public PageRankComponent()
    	{
    		super();
    		// A throwaway JTextField is used only to read the look-and-feel's selected-text and
    		// selection colours, which selected cells use later.
    		JTextField tf=new JTextField();
    		kSelectedColor=tf.getSelectedTextColor();
    		kSelectionColor=tf.getSelectionColor();
    	}
    	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    		Color foreground=Color.BLACK;
    		boolean displayBolded=false;
    		PageRank gpr=null;
    		if (value!=null){
	    		RankData prd=(RankData)value;
	    		// Column type 5 picks the Google rank and 6 picks the Alexa rank. Any other type
	    		// leaves gpr null.
	    		if (mParentView.getColumnTypes()[column-1]==5)
	    			gpr=prd.GetGooglePageRank();
	    		else if (mParentView.getColumnTypes()[column-1]==6)
	    			gpr=prd.GetAlexaPageRank();
	    		foreground=(Application.ShowSquare()?Color.black:prd.GetURLColor());
	    		displayBolded=prd.IsSelected();
    			SetPageRankCells(gpr,displayBolded);
    		}
    		else{
    			// For an empty cell, the tooltip, position and change are all cleared.
    			this.setToolTipText(null);
    			SetPosition("", displayBolded);
    			SetChange(null, "", displayBolded);
    		}
   			// Unselected cells use the URL colour (or black with ShowSquare) and a white selection
   			// colour. When alternate row colours are on, even rows get rowColor and odd rows the
   			// alternate colour, so row 3 gets the alternate.
   			if (!isSelected){
   				setTextColor(foreground);
   				setSelectionColor(Color.WHITE);
   				if (ReportColors.useAlternateRowColors()){
   				if(ReportColors.useAlternateRowColors())
   					SetBackgroundColor(row%2==0?ReportColors.rowColor:ReportColors.getAlternateRowColor());
   				else
   					SetBackgroundColor(ReportColors.rowColor);
   				}
   			}
   			else{
   				// Selected cells use the text-field colours captured in the constructor.
   				setTextColor(kSelectedColor);
   				setSelectionColor(kSelectionColor);
   			}
   			return this;
    	}

    }
}
