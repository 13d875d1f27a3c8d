/*
 * Draws table header cells in the header's colours and font. When a comparator is set, it also
 * puts an up or down icon on the column the comparator currently sorts by. View column indexes are
 * converted to model indexes and, for report types 0 to 2, remapped through the OutputView column
 * map so that they can be compared with the comparator's sort column. A changes column, either
 * given explicitly or defaulted to view column 2, is checked by its model index before the icon is
 * set.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.ui.OutputView;
import com.evdevel.util.TableComparator;

import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

public class HeaderRenderer extends DefaultTableCellRenderer
{
    /**
     * -1 means no changes column was given; getTableCellRendererComponent then derives one from
     * the report type.
     */
    private int mChangesColumnNumber;
    /**
     * Sort positions below this count get the up icon, and all others get the down icon.
     */
    private int mSortCriteriaCount;
    private TableComparator mComparator;
    private static final Border kHeaderBorder = UIManager.getBorder("TableHeader.cellBorder");
    private int mReportType;
    private OutputView mView;
    
    public HeaderRenderer()
    {
        // With no comparator every header is drawn as plain text without an icon.
        this(null, -1, -1, -1);
    }
    
    /**
     * Only this constructor sets the view whose column map is used for the remapping.
     */
    public HeaderRenderer(TableComparator comparator, OutputView view, int sortCriteriaCount, int reportType)
    {
        this(comparator, -1, sortCriteriaCount, reportType);
        mView = view;
    }

    public HeaderRenderer(TableComparator comparator, int changesColumn, int sortCriteriaCount, int reportType)
    {
        super();
        
        setHorizontalAlignment(SwingConstants.CENTER);
        setHorizontalTextPosition(SwingConstants.LEFT);
        
        mComparator = comparator;
        mReportType = reportType;
        mChangesColumnNumber = changesColumn;
        mSortCriteriaCount = sortCriteriaCount;
        setBorder(kHeaderBorder);
    }
    
    public TableComparator GetComparator()
    {
        return mComparator;
    }
    
    public void SetComparator(TableComparator comparator)
    {
        mComparator = comparator;
    }
    
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col)
    {
        // Without a table header there are no colours or font to copy, so the component is
        // returned unchanged.
        if (table == null || table.getTableHeader() == null)
            return this;
        
        JTableHeader header = table.getTableHeader();
        setForeground(header.getForeground());
        setBackground(header.getBackground());

        Font font = header.getFont();
        
        if (mComparator == null)
        {
            setFont(font);
            setText((value == null) ? "" : value.toString());
            return this;
        }
        
        int modelIndex = ConvertColumnIndexToModel(table, col);
        
        // -1 marks a view index that cannot be converted; the cell is then returned without new
        // text or icon.
        if (modelIndex == -1)
            return this;
        
        int changesColumn = mChangesColumnNumber;
        
        // Report types 0, 1 and 2 all default the changes column to view column 2; other types
        // keep -1.
        if (changesColumn == -1)
        {
            switch (mReportType)
            {
                case 0:
                    if (col == 2)
                        changesColumn = col;
                    break;

                case 1:
                    if (col == 2)
                        changesColumn = col;
                    break;
                    
                case 2:
                    if (col == 2)
                        changesColumn = col;
                    break;
            }
        }
        
        // Model column that the comparator's current sort key refers to.
        int matchCol = mComparator.getSortColumn(mComparator.getSortKey());
        
        // Model column 0 becomes a fixed 7 for type 0 and 6 for types 1 and 2; a column n of 1 or
        // more becomes getColumnMap()[n-1], so model index 3 becomes map[2].
        if(mReportType == 0)
        {
            if (modelIndex== 0)
                modelIndex = 7;
            else if (modelIndex>=1)
                modelIndex = mView.getColumnMap()[modelIndex-1];
        }
        else if(mReportType == 1)
        {
            if (modelIndex== 0)
                modelIndex = 6;
            else if (modelIndex>=1)
                modelIndex = mView.getColumnMap()[modelIndex-1];
        }
        else if(mReportType == 2)
        {
            if (modelIndex == 0)
                modelIndex = 6;
            else if (modelIndex >= 1)
                modelIndex = mView.getColumnMap()[modelIndex-1];
        }
        
        if (modelIndex == matchCol && 
                (changesColumn == -1 ||
                 modelIndex != ConvertColumnIndexToModel(table, changesColumn)))
        {
            // With mSortCriteriaCount 2, sort position 1 gives the up icon and position 2 gives
            // the down icon.
            Icon icon = (mComparator.getSortPosition(mComparator.getSortKey()) < mSortCriteriaCount) ? 
                    UserInterface.getUpIcon() : UserInterface.getDownIcon();
            setIcon(icon);
        }
        else
        {
            setIcon(null);
        }
        
        setFont(font);
        setText((value == null) ? "" : value.toString());
        return this;
    }
    
    /**
     * Returns -1 for a null table or a negative index, and also for an index too large for the
     * table, by catching the out-of-range exception.
     */
    public static int ConvertColumnIndexToModel(JTable table, int col)
    {
        if (table == null || col < 0)
            return -1;
        
        try
        {
            return table.convertColumnIndexToModel(col);
        }
        catch (ArrayIndexOutOfBoundsException ex)
        {
            // the view column index is out of range
            return -1;
        }
    }
}
