package com.evdevel.awebrank.ui.reports.competition.table;

import com.evdevel.ui.AbstractUserInterface;

import java.awt.Component;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * Class that represents the header renderer for the competition table.
 *
 */
public class CompetitionHeaderRenderer extends DefaultTableCellRenderer
{
   
    //images for the sorting header buttons (up and down)
    static ImageIcon mUpChangeIcon = AbstractUserInterface.getGotoIcon();
    /**
     * Shown on the sorted column only; which icon depends on GetSortingOrder.
     */
    static ImageIcon mDownChangeIcon = AbstractUserInterface.getOkIcon();

    //reference to the table model that render vector headers
    private CompetitionModel mModel;
    
    /**
     * Creates a new CompetitionHeaderRenderer with a table model
     * @param   model
     */
    public CompetitionHeaderRenderer(CompetitionModel model)
    {
        mModel = model;
        setHorizontalAlignment(SwingConstants.CENTER);
        setHorizontalTextPosition(SwingConstants.LEFT);

    }
    
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
                                                   int column)
    {
        JTableHeader tableHeader = table.getTableHeader();
        // With queries on the header, each query column takes the query's colour; column 0 is the
        // search engine column and keeps the header colour.
        if (mModel.GetKeysOnHeaders() && column > 0)
        {
            try
            {
            	// Falls back to the header colour if no ID or query exists for this column.
            	setForeground(mModel.GetKeywordColor(mModel.GetColumnHeaderID(column)));
            }
            catch (Exception ex)
            {
                setForeground(tableHeader.getForeground());
            }
        }
        else
        {
            setForeground(tableHeader.getForeground());
        }
        setBackground( tableHeader.getBackground() );
        Font font = tableHeader.getFont();
        
        int displayColumn = column;
        // Checked here only, after mModel was already used above, so a null model has failed by
        // this point.
        if (mModel != null)
        {
            // Clears the icon on the other columns, since this renderer is shared by all headers.
            if ((displayColumn != mModel.GetSortingColumn()))
                setIcon(null);
            else
                setIcon(GetImageIcon());
        }
        
        setFont(font);
        if (value == null)
            setText("");
        else
            setText(value.toString());
        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        // The tooltip repeats the header text, so names cut off by the column width can still be
        // read.
        setToolTipText(this.getText());
        return this;
    }
    
    /**
     * Get the sorting icon for the header
     * 
     * @return icon for the current sorting order
     */
    private ImageIcon GetImageIcon()
    {
        if ( mModel.GetSortingOrder() )
        {
            return mUpChangeIcon;
        }
        return mDownChangeIcon;
    }
    
}
