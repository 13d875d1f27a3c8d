/*
 * Builds a two-row summary strip for the overview report. A value table holds one cell per data
 * column of the parent's active model, and a one-column title table on its west side labels the
 * two rows. Row 0 sums the rank changes in a column, and row 1 counts risers minus fallers.
 * NotifyModel must be called after the active model changes: it fires a structure or data change
 * and then copies column widths from the parent's active table. The same width copy runs whenever
 * the mouse is released on the parent's header, so the strip stays aligned with the report
 * columns.
 */
package com.evdevel.awebrank.ui.reports.overview;

import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.FilterCombo;
import com.evdevel.awebrank.ui.reports.overview.OverviewReportOutputPanel.PositionAndChangePanel;
import com.evdevel.awebrank.ui.reports.overview.OverviewTreeTableModel.CategoryNode;
import com.evdevel.awebrank.ui.reports.overview.rows.InputSet;
import com.evdevel.ui.AbstractFixedColumnsTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

class OverviewNetGainLossTable extends JPanel
{
    private JScrollPane mScrollPane;

    private JTable mTable;
    private JTable mTitleTable;

    private OverviewReportOutputPanel mParent;

    private Model mTableModel;
    private TitleModel mTitleTableModel;

    private final Font kBoldFont;
    private final Color kCellBackgroundColor;
    private final Color kCellForegroundColor;
    
    /**
     * A throwaway JSeparator supplies the look-and-feel line colour, so the renderers' matte
     * borders look like separators.
     */
    private Color mColor = (new JSeparator()).getForeground();

    /**
     * Returned in place of a number as soon as a column holds a value that is neither rank data
     * nor a category node; ValueRenderer shows it as a blank cell.
     */
    private static final String kPageRankValue = "PR";
    
    public OverviewNetGainLossTable(OverviewReportOutputPanel parent)
    {
        super(new BorderLayout());

        mParent = parent;


        //create the table's model
        mTableModel = new Model();

        //create the table
        mTable = new JTable(mTableModel);
        // Model.getColumnClass always returns Object.class, so this one renderer draws every value
        // cell.
        mTable.setDefaultRenderer(Object.class, new ValueRenderer());
        // No horizontal gap and a 1 pixel vertical gap; the grid is turned off because both
        // renderers draw their own top and left matte lines.
        mTable.setIntercellSpacing(new Dimension(0, 1));
        mTable.setShowHorizontalLines(false);
        mTable.setShowVerticalLines(false);
        mTable.setShowGrid(false);
        // No header of its own: the strip takes its widths from the parent's header, which the
        // user resizes.
        mTable.setTableHeader(null);


        // create the table's model
        mTitleTableModel = new TitleModel();

        //create the table
        mTitleTable = new JTable(mTitleTableModel);
        // TitleModel reports String.class for its only column, so every label goes through
        // StringRenderer.
        mTitleTable.setDefaultRenderer(String.class, new StringRenderer());
        mTitleTable.setIntercellSpacing(new Dimension(0, 1));
        mTitleTable.setShowHorizontalLines(false);
        mTitleTable.setShowVerticalLines(false);
        mTitleTable.setShowGrid(false);
        mTitleTable.setTableHeader(null);




        Font aFont = mTable.getFont();

        // Same face and size as the table font, only bold; both renderers use it for their text.
        kBoldFont = new Font(aFont.getName(), Font.BOLD, aFont.getSize());

        // Captured once here, so cells keep these colours whether or not they are selected.
        kCellBackgroundColor = mTable.getBackground();
        kCellForegroundColor = mTable.getForeground();

        //add the table to a scroll pane
        mScrollPane = new JScrollPane(mTable);
        // Both scroll bars are suppressed. Horizontal alignment comes from copying column widths,
        // not from scrolling.
        mScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        mScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        // The preferred size is taken before any data arrives: the height of the two rows plus 30
        // pixels of slack.
        Dimension aSize = mTable.getPreferredSize();
        aSize.height = aSize.height + 30;
        mScrollPane.setPreferredSize(aSize);
    
        mScrollPane.setBorder(BorderFactory.createEmptyBorder());

        add(mScrollPane, BorderLayout.CENTER);
        add(mTitleTable,BorderLayout.WEST);
        
        // Re-syncs the widths after each header drag in the parent; without it the strip would
        // keep its old column widths until the next NotifyModel.
        mParent.addHeaderResizeListener(new MouseReleaseSyncListener());
    }

   
  

    /**
     * mColumnCount starts at -1, so the first call always takes the structure-change branch. Later
     * calls compare the stored value with the parent's total column count and rebuild columns only
     * when it differs.
     */
    public void NotifyModel()
    {
        int aColumnCount = mParent.getActiveModel().getColumnCount();
        if (mTableModel.GetModelColumnCount() != aColumnCount)
        {
            //the table model needs a structure change
            mTableModel.SetModelColumnCount(aColumnCount);
            // The auto-resize mode is copied before the structure change so the rebuilt columns
            // follow the parent's resize policy.
            mTable.setAutoResizeMode(mParent.getActiveTable().getAutoResizeMode());
            // A structure change recreates the TableColumns and drops their widths, which is why
            // the widths are synchronised after both branches.
            mTableModel.fireTableStructureChanged();

        }
        else
        {
            mTableModel.fireTableDataChanged();
        }
        
        SynchronizeTableColWidths();
    }


    JScrollPane GetScrollPane()
    {
        return mScrollPane;
    }
 
    /**
     * Gives the title table's single column the combined width of the parent's fixed columns. The
     * value columns beside it then start where the parent's data columns start.
     */
    private void SynchronizeTitleTableColWidths()
    {
        // Nothing is resized while the parent's input is inactive; the same guard appears in
        // SynchronizeTableColWidths.
        if(! mParent.getInput().isActive())
        {
            return;
        }
        
        AbstractFixedColumnsTable aTable = mParent.getActiveTable();

        if (aTable.getColumnModel().getColumnCount() <0)
        {
            return;
        }
        int aFixedColumnWidth = aTable.GetFixedColumnsWidh();
        TableColumnModel aTableColumnModel = mTitleTable.getColumnModel();
        TableColumn aTableColumn;
       
        int aColInd, aColCount =aTableColumnModel.getColumnCount(); 
            
        for(aColInd = 0;aColInd < aColCount;aColInd++)
        {
            aTableColumn = aTableColumnModel.getColumn(aColInd);
            aTableColumn.setPreferredWidth(aFixedColumnWidth);
            aTableColumn.setWidth(aFixedColumnWidth);
        }
    }
   
    /**
     * Shows the strip only when the value table has rows, then copies widths column by column.
     * Finally it pads the right edge for the parent's scroll bar and re-syncs the title column.
     */
    private synchronized void SynchronizeTableColWidths()
    {

        AbstractFixedColumnsTable aTable = mParent.getActiveTable();
        
        if(! mParent.getInput().isActive())
        {
            return;
        }

        TableColumnModel aCurTableColumnModel;
        int aValCount;


        if (mTable.getRowCount() <=0)
        {
            super.setVisible(false);
        }
        else
        {
            if (!isVisible())
            {
                setVisible(true);
            }
        }

         
        aValCount = mTable.getColumnCount();
        int aCurrentColCount = aTable.getColumnCount();

        // Capped at the parent's column count, so no index past the parent's last column is
        // requested.
        aValCount =  Math.min(aValCount, aCurrentColCount);
        
        aCurTableColumnModel = mTable.getColumnModel();
        TableColumn aTableColumn;
        
        int aColInd;
        int aFixedColumnsCount = aTable.GetFixedColumnCount();
 
        for (aColInd = 0; aColInd < aValCount; aColInd++)
        {
           try
           {
            aTableColumn = aCurTableColumnModel.getColumn(aColInd);
            // Strip columns hold only data columns, so the parent index is shifted past the fixed
            // columns. For example, with 2 fixed columns, strip column 0 takes the width of parent
            // column 2.
            int aColumnWidth = aTable.GetColumnWidth(aColInd + aFixedColumnsCount);
          
            aTableColumn.setPreferredWidth(aColumnWidth);
            aTableColumn.setWidth(aColumnWidth);

           } catch (Exception e)
           {
           }
        }

        // The parent's viewport is narrowed by its vertical scroll bar. The strip needs an equal
        // right inset to keep its columns under the parent's.
        JScrollBar aVerticalScrollBar = mParent.getScrollPane().getVerticalScrollBar();

        if (!aVerticalScrollBar.isVisible())
        {
            mTable.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        }
        else
        {
            // For example, a 17 pixel scroll bar gives a 16 pixel empty right border on both the
            // table and this panel.
            int right = aVerticalScrollBar.getWidth() - 1;

            mTable.setBorder(BorderFactory.createEmptyBorder(0,0,0,right));
            setBorder(BorderFactory.createEmptyBorder(0,0,0,right));
        }

        mTable.repaint();
        SynchronizeTitleTableColWidths();
        repaint();
    }

    /**
     * One instance draws every value cell, so each call must overwrite the icon, text and font
     * left by the previous cell.
     */
    class ValueRenderer extends PositionAndChangePanel implements TableCellRenderer
    {
        public ValueRenderer()
        {
            super();
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                       boolean hasFocus, int row, int column)
        {
            // A non-Integer cell, such as the page-rank marker, clears the icon and text. It keeps
            // whatever background and border the previous cell set.
            if (value == null || !(value instanceof Integer))
            {
                SetChange(null, "");
                SetPosition("");
                return this;
            }

            setBackground(kCellBackgroundColor);
            setTextColor(kCellForegroundColor);
            setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 1, 0, 0, mColor),
                                                         BorderFactory.createEmptyBorder(0, 0, 0, 4)));

            String aText = value.toString();
            if (aText.length() == 0)
            {
                return null;
            }

            ImageIcon aIcon = null;

            // The sign is read from the first character of the decimal text. Integer text starts
            // with '0' only for zero, which gets the unchanged icon and no number.
            switch (aText.charAt(0))
            {
                case '0':
                    aIcon = ReportUtils.notChangedIcon;
                    SetChange(aIcon, "");
                    aText = "";
                    SetPosition(aText);
                    return this;

                case '-':
                    aIcon = FilterCombo.GetImageIcon(5);
                    SetChange(aIcon, "");
                    // A negative sum shows its magnitude next to the index-5 icon; for example, -3
                    // is shown as "3".
                    aText = aText.substring(1);
                    break;

                default:
                    aIcon = FilterCombo.GetImageIcon(4);
                    SetChange(aIcon, "");
                    break;
            }

            SetPosition(aText);
            SetPositionFont(kBoldFont);

            return this;
        }
    }
    
    /**
     * Title cells get a top matte line and 4 pixels of horizontal padding, with text in bold.
     */
    class StringRenderer extends DefaultTableCellRenderer
    {

        public StringRenderer()
        {

        }


        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            setBackground(kCellBackgroundColor);
            setForeground(kCellForegroundColor);
            setBorder( BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, mColor),
                      BorderFactory.createEmptyBorder(0,4,0,4)));
            
            // A null label returns early, so the text from the previously rendered label stays on
            // the component.
            if (value == null)
            {
                return this;
            }

            setText(value.toString());
            setFont(kBoldFont);
            return this;
        }

     
    }

    class MouseReleaseSyncListener extends MouseAdapter
    {
        public MouseReleaseSyncListener()
        {
            super();
        }

        public void mouseReleased(MouseEvent evt)
        {
            SynchronizeTableColWidths();
        }

    }

    /**
     * The model holds no data of its own. Every value is recomputed from the parent's active model
     * each time a cell is asked for, and the count of data columns is read live from it.
     */
    class Model extends AbstractTableModel
    {
        /**
         * -1 is a sentinel that forces the first NotifyModel into a structure change. The stored
         * count is used only to detect changes; getColumnCount does not read it.
         */
        private int mColumnCount = -1;

        int GetModelColumnCount()
        {
            return mColumnCount;
        }

        void SetModelColumnCount(int columnCount)
        {
            mColumnCount = columnCount;
        }

        public int getColumnCount()
        {
            return mParent.getActiveModel().getDataColumnCount();
        }

        public int getRowCount()
        {
            // Fixed at two rows: row 0 is the net position change, and row 1 is the count of
            // risers minus fallers.
            return 2;
        }


        public boolean isCellEditable(int x, int y)
        {
            return false;
        }

        public Class getColumnClass(int columnIndex)
        {
            return Object.class;
        }

        public Object getValueAt(int row, int col)
        {
            if (row == 0)
            {
                return NetGainLossValue(col);
            }

            return GainLossValue(col);



        }

        public String getColumnName(int col)
        {
            return null;
        }


        /**
         * Walks every row of the active model for one data column. Rank data adds previous minus
         * current position; for a category node, each InputSet in its rows is resolved through the
         * parent and added the same way. A negative position on either side means the entry is
         * skipped. For example, entries going 10 to 7 and 3 to 5 give 3 + (-2) = 1.
         */
        private Object NetGainLossValue(int col)
        {
            int aRow = 0;

            int aRowCount = mParent.getActiveModel().getRowCount();
            int aSumm = 0;

            while (aRow < aRowCount)
            {
                Object aVal = mParent.getActiveModel().getDataValue(aRow++, col);

                if (aVal == null || aVal == OverviewTreeTableModel.PLACEHOLDER_VALUE)
                {
                    continue;
                }

                if (aVal instanceof OverviewRankData)
                {
                    OverviewRankData aRankData = (OverviewRankData) aVal;

                    int aPosition = aRankData.GetPosition();
                    int aPrevPosition = aRankData.GetPrevPosition();
                   
                    if (aPosition >= 0 && aPrevPosition >= 0)
                    {
                        aSumm = aSumm + (-1) * (aPosition - aPrevPosition);
                    }
                }
                else if (aVal instanceof CategoryNode)
                {
                    CategoryNode aNode = (CategoryNode) aVal;

                    for (InputSet aInput: (ArrayList<InputSet>) aNode.rows)
                    {
                        Object aRankVal = mParent.resolveCell(aInput, col);

                        if (aRankVal instanceof OverviewRankData)
                        {
                            OverviewRankData aRankData = (OverviewRankData) aRankVal;


                            int aPosition = aRankData.GetPosition();
                            int aPrevPosition = aRankData.GetPrevPosition();

                            if (aPosition >= 0 && aPrevPosition >= 0)
                            {
                                aSumm = aSumm + (-1) * (aPosition - aPrevPosition);
                            }
                        }
                    }
                }
                else
                {
                    // Any other cell type ends the walk at once and discards the partial sum.
                    return kPageRankValue;
                }
            }


            return aSumm;
        }

        /**
         * Uses the same traversal as NetGainLossValue but counts signs instead of adding
         * magnitudes. A zero change or a missing position counts for neither side. The same two
         * entries (10 to 7 and 3 to 5) give 1 gain and 1 loss, so the result is 0.
         */
        private Object GainLossValue(int col)
        {
            int aRow = 0;

            int aRowCount = mParent.getActiveModel().getRowCount();
            int aGain = 0;
            int aLoss = 0;
            while (aRow < aRowCount)
            {
                Object aVal = mParent.getActiveModel().getDataValue(aRow++, col);

                if (aVal == null || aVal == OverviewTreeTableModel.PLACEHOLDER_VALUE)
                {
                    continue;
                }

                if (aVal instanceof OverviewRankData)
                {
                    OverviewRankData aRankData = (OverviewRankData) aVal;

                    int aPosition = aRankData.GetPosition();
                    int aPrevPosition = aRankData.GetPrevPosition();
                   
                    if (aPosition >= 0 && aPrevPosition >= 0)
                    {
                        int aSumm = (-1) * (aPosition - aPrevPosition);

                        if (aSumm == 0)
                        {
                            // Skips to the next model row; the continue at the matching spot in
                            // the category branch skips only to the next InputSet.
                            continue;
                        }
                    
                        if (aSumm > 0)
                        {
                            aGain++;
                        }
                        else
                        {
                            aLoss++;
                        }
                    
                    }
                }
                else if (aVal instanceof CategoryNode)
                {
                    CategoryNode aNode = (CategoryNode) aVal;

                    for (InputSet aInput: (ArrayList<InputSet>) aNode.rows)
                    {
                        Object aRankVal = mParent.resolveCell(aInput, col);

                        if (aRankVal instanceof OverviewRankData)
                        {
                            OverviewRankData aRankData = (OverviewRankData) aRankVal;
                           
                            int aPosition = aRankData.GetPosition();
                            int aPrevPosition = aRankData.GetPrevPosition();
  	
                            if (aPosition >= 0 && aPrevPosition >= 0)
                            {
                                int aSumm = (-1) * (aPosition - aPrevPosition);

                                if (aSumm == 0)
                                {
                                    continue;
                                }
                              
                                if (aSumm > 0)
                                {
                                    aGain++;
                                }
                                else
                                {
                                    aLoss++;
                                }
                               
                            }
                        }
                    }
                }
                else
                {
                    return kPageRankValue;
                }
            }


            return aGain - aLoss;
        }


    }
    
    
    
    /**
     * One column and two rows, with labels chosen by row index, whether the report is per search
     * engine, and the report type.
     */
    class TitleModel extends AbstractTableModel
    {

        public TitleModel()
        {
            super();
        }

        public Class getColumnClass(int columnIndex)
        {
            return String.class;
        }

        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            return false;
        }


        public int getColumnCount()
        {
            return 1;
        }

        public int getRowCount()
        {
            return 2;
        }

        public Object getValueAt(int rowIndex, int columnIndex)
        {
            return ReportUtils.overviewLabel(rowIndex, mParent.isSearchEngine(),mParent.getReportType());
        }
    }
}
