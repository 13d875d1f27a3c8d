package com.evdevel.awebrank.ui.reports.serank;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.ChangeCellComponent;
import com.evdevel.awebrank.ui.reports.ChangePanel;
import com.evdevel.ui.AbstractViewPanel;
import com.evdevel.ui.util.SquareSwatchUtil;
import com.evdevel.util.TextEscaper;
import com.evdevel.util.LocalizedStrings;

import java.awt.Color;
import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The cell renderer for the SERank table.
 *
 */
public class CellRenderer extends DefaultTableCellRenderer 
{


    /** resource bundle */
    private static final ResourceBundle mStrBundle = Application.getResourceBundle();

    /** Symbol to show when the website is ranked unknown */
    private static final String kNotFoundString = LocalizedStrings.getString(mStrBundle, "cr.no"); //$NON-NLS-1$
            


    /** The view panel that uses this component */
    private AbstractViewPanel mParentView;

    /** The component for "change" column */
    private ChangeCellComponent mChangeCellRenderer;

    /**
     * Constructor
     * @param pParentView The view panel. Must be one in which the data loaded in the table is in fact a SERank view panel.
     */
    public CellRenderer(AbstractViewPanel pParentView)
    {
        mParentView = pParentView;
        mChangeCellRenderer = new ChangeCellComponent();
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
     */
    public Component getTableCellRendererComponent(JTable pTable, Object pValue, boolean pIsSelected, boolean pHasFocus, int pRow, int pColumn) 
    {
        // Empty cells get the normal row colors and no text, since the RankData cast below would
        // fail on null.
        if(pValue==null)
        {
            //display nothing if there is no data
            SetColor(pIsSelected, Color.BLACK, pTable.getSelectionForeground(), pTable.getSelectionBackground(), pRow);
            this.setText(null);
            return this;
        }
        if (pValue instanceof RankData)
        {
            RankData cRankData= (RankData)pValue;
            this.setToolTipText(cRankData.GetTitleDescriptionTooltip());
        }
        
        Color cForeground = Color.BLACK;
        int cStatus = 0;
        // Any non-null value is treated as RankData; another type throws ClassCastException here.
        RankData cData = (RankData)pValue;
        // This flag belongs to the data, not to the table's row selection; it only switches the
        // font to bold.
        boolean cIsSelected = cData.IsSelected();
        if (cIsSelected)
            setFont(ChangePanel.kBoldFont);
        else
            setFont(ChangePanel.kPlainFont);
        
        
        
        switch (pColumn)
        {
            case 0: //search engine name
                setHorizontalAlignment(SwingConstants.LEFT);
                // The stored id is first turned into a sub-engine name and then into the text
                // shown to the user.
                String cSEId = SearchEngineRegistry.getInstance().getSubEngineName(cData.GetSEId());
                setText(SearchEngineRegistry.getInstance().getDisplayName(cSEId));
                break;
            default:
                setHorizontalAlignment(SwingConstants.CENTER);
                
                // Needs the parent view to be a SERankView; any other panel throws
                // ClassCastException here.
                switch(((SERankView)mParentView).getVisibleColumns()[pColumn-1].getWidth())
                {
                    case 0:
                        //current rank value
                        int cRank = cData.GetPosition();
                        // Positions are zero-based and negative means not ranked, so 0 shows as 1
                        // and -1 shows the not-found text.
                        if(cRank<0)
                            setText(kNotFoundString);
                        else
                            setText(String.valueOf(cRank + 1));
                        break;
                    case 1:
                        //previous rank
                        int cPrevRank = cData.GetPrevPosition();
                        if(cPrevRank<0)
                            setText(kNotFoundString);
                        else
                            setText(String.valueOf(cPrevRank+1));
                        break;
                    case 2:
                        //change from previous rank
                        return mChangeCellRenderer.GetTableCellRendererComponent(pTable, pValue, pIsSelected, pRow, cIsSelected, cForeground);
                    case 3:
                        //page position
                        int cPage = cData.GetPage();
                        if(cPage<0)
                            setText(kNotFoundString);
                        else
                            setText(String.valueOf(cPage+1));
                        break;
                    case 4:
                        //our best rank
                        int cBestValue = cData.GetBest();
                        // Unlike the other columns, only exactly -1 means not ranked; another
                        // negative value would show as a number, for example -3 shows as -2.
                        if (cBestValue == -1)
                            setText(kNotFoundString);
                        else
                            setText(String.valueOf(cBestValue + 1));
                        break;
                    case 5:
                        //url column
                        setHorizontalAlignment(SwingConstants.LEFT);
                        // The display string is escaped before being set, which the title and
                        // description columns below do not do.
                        String cDisplayString = TextEscaper.escape(cData.GetDisplayString());
                        Color cColor = cData.GetURLColor();
                        setText(cDisplayString);
                        SetColor(pIsSelected, cColor, pTable.getSelectionForeground(), pTable.getSelectionBackground(), pRow);
                        // Returns early with the URL's own color as the text color and a colored
                        // square next to it, instead of the default black.
                        return SquareSwatchUtil.decorateWithSquare(this, pIsSelected, pColumn, pColumn, cColor, false);
                        
                    case 9:
                        //matched title column
                        setHorizontalAlignment(SwingConstants.LEFT);
                        setText(((RankData)pValue).GetURLTitle());
                        break;
                    case 10:
                        //matched description column
                        setHorizontalAlignment(SwingConstants.LEFT);
                        setText(((RankData)pValue).GetURLDescription());
                        // Other type numbers add no case, so the renderer keeps the text left over
                        // from the previous cell it drew.
                        break;
                }
                
                break;
        }
        // The renderer is reused for every cell, so the font, alignment and colors must be set
        // again on each call to avoid showing values from an earlier cell.
        SetColor(pIsSelected, cForeground, pTable.getSelectionForeground(), pTable.getSelectionBackground(), pRow);
        // Only column 0 sets a border; other columns keep whatever border the renderer already
        // has.
        if (pColumn == 0)
        {
            //set the border
            this.setBorder(UserInterface.LEFT_INSET_BORDER);
        }
        return this;
    }
    
    
    /**
     * Sets the color of foreground and background.
     * @param pIsSelected Is row selected
     * @param pForeground Color to be set to text
     * @param pSelectionForeground The color for the foreground of selected cells
     * @param pSelectionBackground The color for the background of selected cells
     * @param pRow The row, for even/odd coloring
     */
    private void SetColor(boolean pIsSelected, Color pForeground, Color pSelectionForeground, Color pSelectionBackground, int pRow)
    {
        // Rows that are not selected alternate background colors by row index, using ReportUtils.
        if (pIsSelected)
        {
            setForeground(pSelectionForeground);
            setBackground(pSelectionBackground);
        } 
        else 
        {
            setForeground(pForeground);
            setBackground(ReportUtils.getRowColor(pRow));
        }
    }
    
}
