/*
 * Renders each table header cell as centered text in the header's own colors and font, and marks
 * the column the RadixComparator currently sorts by with an icon. getTableCellRendererComponent
 * maps the view column to a model column. toColumnId then maps that model column to the column id
 * the comparator uses; for model column 1 and up, that id is read from the view panel's column
 * list. The icon appears only when this id equals the comparator's normalized digit. A renderer
 * without a comparator shows text only.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.ui.reports.currentrank.CurrentRankReport2;
import com.evdevel.awebrank.ui.reports.currentrank.ExtendedCurrentRankView;
import com.evdevel.awebrank.ui.reports.keywords.ExtendedKeywordRankView;
import com.evdevel.awebrank.ui.reports.keywords.KeywordRankView;
import com.evdevel.awebrank.ui.reports.serank.SERankView;
import com.evdevel.ui.AbstractViewPanel;
import com.evdevel.util.RadixComparator;

import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

public class HeaderRenderer extends DefaultTableCellRenderer {
    private RadixComparator mComparator;
    /**
     * Compared with the comparator's lowest digit to choose between the two sort icons.
     */
    private int mSortCriteriaCount;
    /**
     * View index of a column that never gets the sort icon; -1 lets getTableCellRendererComponent
     * derive one from the report type.
     */
    private int mChangesColumnNumber;
    private int mReportType;
    private AbstractViewPanel mView;
    private static final Border kHeaderBorder = UIManager.getBorder("TableHeader.cellBorder");

    public HeaderRenderer() {
        // No comparator and no report type, so this renderer only draws the header text.
        this(null, -1, -1,-1);
    }

    public HeaderRenderer(RadixComparator comparator, AbstractViewPanel view, int sortCriteria,int reportType) {
        // Passes -1 as the changes column so that one is derived from the report type at paint
        // time.
        this(comparator, -1, sortCriteria,reportType);
        mView = view;
    }
        public HeaderRenderer(RadixComparator comparator, int ChangesColumnNumber, int sortCriteria,int reportType) {
        super();
        // Placing the text to the LEFT puts the sort icon to the right of the caption.
        this.setHorizontalAlignment(SwingConstants.CENTER);
        this.setHorizontalTextPosition(SwingConstants.LEFT);
        mComparator = comparator;
        mReportType = reportType;
        mChangesColumnNumber = ChangesColumnNumber;
        mSortCriteriaCount = sortCriteria;
        setBorder(kHeaderBorder);
    }

    public RadixComparator GetComparator() {
        return mComparator;
    }

    public void SetComparator(RadixComparator comparator) {
        mComparator = comparator;
    }

    public Component getTableCellRendererComponent(JTable table, Object value,boolean isSelected, boolean hasFocus, int row, int column) {
        if (table == null || table.getTableHeader() == null) {
            return this;
        }
        JTableHeader header = table.getTableHeader();
        setForeground(header.getForeground());
        setBackground(header.getBackground());
        Font font = header.getFont();

        if (mComparator == null) {
            setFont(font);
            setText((value == null) ? "" : value.toString());
            return this;
        }



        // Columns can be reordered, so the view index is mapped back to the model index first.
        int columnIdx = ConvertColumnIndexToModel(table, column);
        // the view column could not be mapped to a model column
        if (columnIdx == -1) {
            return this;
        }
        int MysecondaryRank_column=mChangesColumnNumber;
        // For report types 0 to 2 the changes column becomes view column 2, but only while column
        // 2 itself is being painted; for any other column it stays -1 and never blocks the icon.
        if(MysecondaryRank_column==-1){
            switch(mReportType){
                case 0:
                    if(column==2) MysecondaryRank_column=column;
                    break;
                case 1:
                    if(column==2) MysecondaryRank_column=column;
                    break;
                case 2:
                    if(column==2) MysecondaryRank_column=column;
                    break;
            }
        }

        int changesColumn = MysecondaryRank_column;

        // The column id being sorted on is read from the comparator's current state, in the same
        // id space that toColumnId produces.
        int sortCriterion = mComparator.getNormalizedDigit(mComparator.getState());

        columnIdx = toColumnId(columnIdx);

        // The icon is shown when this column is the sort column, unless it is the changes column;
        // for example, with report type 1, model column 0 becomes id 6 and gets the icon when the
        // sort criterion is 6.
        if (columnIdx == sortCriterion && ((changesColumn==-1)|| columnIdx!= ConvertColumnIndexToModel(table, changesColumn))) {
            // Which of the two icons appears depends on whether the comparator's lowest digit is
            // below mSortCriteriaCount.
            Icon icon = (mComparator.getLowestDigit(mComparator.getState()) < mSortCriteriaCount ) ? UserInterface.getGotoIcon() : UserInterface.getOkIcon();
            setIcon(icon);
        } else
        {
            setIcon(null);
        }
        setFont(font);
        setText((value == null) ? "" : value.toString());
        return this;


    }
    /**
     * Maps a model column index of the table to the column id the comparator sorts by.
     */
    public int toColumnId(int columnIdx) {
        return toColumnId(columnIdx, mReportType);
    }

    /**
     * Maps a model column index to a column id the way the given report type (0 current rank, 1
     * keyword rank, 2 search engine rank) lays out its columns.
     */
    public int toColumnId(int columnIdx, int reportType) {
        // Model column 0 has a fixed id (7 here, 6 for types 1 and 2); every later column takes
        // the id stored as the width of entry columnIdx-1 in the view's column list, so model
        // column 3 reads entry 2.
        if(reportType==0){
            if(columnIdx==0)columnIdx=7;
            else if(columnIdx>=1)
            {
                if(mView instanceof CurrentRankReport2){
                    columnIdx= ((CurrentRankReport2)mView).getSelectedColumns()[columnIdx-1].getWidth();
                }else if(mView instanceof ExtendedKeywordRankView){
                    columnIdx= ((ExtendedKeywordRankView)mView).getVisibleColumns()[columnIdx-1].getWidth();
                }else{
                    columnIdx= ((ExtendedCurrentRankView)mView).getVisibleColumns()[columnIdx-1].getWidth();
                }
            }
        }
        else if(reportType==1){
            if(columnIdx==0)columnIdx=6;
            else if(columnIdx>=1){
                if(mView instanceof KeywordRankView){
                      columnIdx= ((KeywordRankView)mView).getVisibleColumns()[columnIdx-1].getWidth();
                }else{
                    columnIdx=  ((ExtendedKeywordRankView)mView).getVisibleColumns()[columnIdx-1].getWidth();
                    
                }
            }

        }
        else if(reportType==2){
            if(columnIdx==0)columnIdx=6;
            else if(columnIdx>=1) columnIdx= ((SERankView)mView).getVisibleColumns()[columnIdx-1].getWidth();
        }
        // Report types other than 0, 1 and 2, including -1, return the model index unchanged.
        return columnIdx;
    }

    /**
     * Returns -1 for a null table, a negative index, or an index the table rejects, so callers can
     * test one value instead of catching the exception.
     */
    public static int ConvertColumnIndexToModel(JTable table, int index) {
        if (table == null || index < 0)
            return -1;
        try {
            return table.convertColumnIndexToModel(index);
        } catch (ArrayIndexOutOfBoundsException e) {
            return -1;
        }

    }
}
