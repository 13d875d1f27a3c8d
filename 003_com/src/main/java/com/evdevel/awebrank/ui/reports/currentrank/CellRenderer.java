/*
 * Renders the cells of the current-rank table, where every non-null cell holds a RankData for one
 * row. Column 0 shows the row's display string. Each other column takes its content type from the
 * parent view's column list, read through getWidth() on the entry at column - 1. Most types are
 * written as text into this label, the change column is handed to a ChangeCellComponent, and the
 * page rank types go to the nested PageRankComponent. Cells drawn by this label get row-striped
 * colors, bold text when the RankData is marked selected, and finally pass through
 * SquareSwatchUtil with the row's URL color.
 */
package com.evdevel.awebrank.ui.reports.currentrank;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.PageRank;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.reports.ChangeCellComponent;
import com.evdevel.awebrank.ui.reports.ChangePanel;
import com.evdevel.awebrank.ui.reports.overview.OverviewReportOutputPanel;
import com.evdevel.ui.AbstractViewPanel;
import com.evdevel.ui.util.SquareSwatchUtil;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.TextEscaper;

import java.awt.Color;
import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

public class CellRenderer extends DefaultTableCellRenderer {
    /**
     * Resolved once when the class loads; kNotFoundString is public so other classes can show the
     * same "not found" text.
     */
    private static final ResourceBundle mStrBundle = Application.getResourceBundle();
    public static final String kNotFoundString = LocalizedStrings.getString(mStrBundle, "cr.no");

    private AbstractViewPanel mParentView;
    private static final Border kBorder = BorderFactory.createEmptyBorder(0, 4, 0, 0);
    private ChangeCellComponent mChangeCellRenderer;
    private PageRankComponent mPageRankRenderer;

    /**
     * Both delegate renderers are created once and reused for every cell this renderer draws.
     */
    public CellRenderer(AbstractViewPanel parentView) {
        mParentView = parentView;
        mChangeCellRenderer = new ChangeCellComponent();
        mPageRankRenderer = new PageRankComponent();

    }
    @Override
    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,
                                                   int column)
    {

        // A null cell is drawn blank but still gets the selection or row-stripe colors, so empty
        // cells keep the striping.
        if (value == null) {
            SetColor(isSelected, Color.BLACK, table.getSelectionForeground(), table.getSelectionBackground(), row);
            setText(null);
            return this;
        }

        Color textColor = Color.BLACK;
        boolean selected = false;

        // The tooltip is only changed when the value is a RankData.
        if(value instanceof RankData)
            this.setToolTipText(((RankData)value).GetTitleDescriptionTooltip());

        if(column == 0) {
            // Column 0 is expected to hold a RankData; any other non-null value fails this cast.
            RankData rankData = (RankData)value;
            setHorizontalAlignment(SwingConstants.LEFT);

            rankData.GetURL();
            // selected is the row's own flag from RankData and controls the bold font, separate
            // from the table's isSelected, which controls colors.
            selected = rankData.IsSelected();
            textColor = rankData.GetURLColor();

            setText(TextEscaper.escape(rankData.GetDisplayString()));

        } else if (value instanceof RankData) {
            setHorizontalAlignment(SwingConstants.CENTER);
            RankData data = (RankData) value;
            textColor = data.GetURLColor();
            selected = data.IsSelected();
            // Data columns start at 1, so column - 1 indexes the parent view's column list. A
            // parent that is neither CurrentRankReport2 nor ExtendedCurrentRankView fails the cast.
            int columnType = (mParentView instanceof CurrentRankReport2) ?
                    ((CurrentRankReport2) mParentView).getSelectedColumns()[column - 1].getWidth() : ((ExtendedCurrentRankView) mParentView).getVisibleColumns()[column - 1].getWidth();

            int rankValue;
            switch (columnType) {
                // Stored positions are zero-based and negative means not found, so a position of 0
                // shows as "1" and 4 shows as "5".
                case 0: // position
                    rankValue = data.GetPosition();
                    if (rankValue < 0)
                        setText(kNotFoundString);
                    else
                        setText(String.valueOf(rankValue + 1));
                    break;
                case 1: // previous position
                    rankValue = data.GetPrevPosition();
                    if (rankValue < 0)
                        setText(kNotFoundString);
                    else
                        setText(String.valueOf(rankValue + 1));
                    break;
                case 2: // change
                    // Returns the change component directly, so the font, border and swatch steps
                    // below are skipped; the text color is forced to black when
                    // Application.ShowSquare() is on.
                    return mChangeCellRenderer.GetTableCellRendererComponent(table, value, isSelected, row, selected, (Application.ShowSquare() ? Color.black : textColor));

                case 3: // page
                    rankValue = data.GetPage();
                    if (rankValue < 0)
                        setText(kNotFoundString);
                    else
                        setText(String.valueOf(rankValue + 1));
                    break;
                case 4: // best position
                    rankValue = data.GetBest();
                    if (rankValue == -1)
                        setText(kNotFoundString);
                    else
                        setText(String.valueOf(rankValue + 1));
                    break;
                // All four page rank types share one component, which reads the column type again
                // to choose which PageRank to show.
                case 5: // page rank columns
                case 6:
                case 13:
                case 14:
                    return mPageRankRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                // Title and description are left-aligned, overriding the centered alignment set
                // for data columns.
                case 11: // title
                    setHorizontalAlignment(SwingConstants.LEFT);
                    setText(((RankData) value).GetURLTitle());
                    break;
                case 12: // description
                    setHorizontalAlignment(SwingConstants.LEFT);
                    setText(((RankData) value).GetURLDescription());
                    break;
            }
        }
        else
            setText("");


        // A RankData marked selected is drawn in bold; everything else uses the plain font.
        if(selected)
            setFont(ChangePanel.kBoldFont);
        else
            setFont(ChangePanel.kPlainFont);



        // Only the URL column gets the 4-pixel left inset.
        if (column == 0)
            setBorder(kBorder);

        // Chooses the text color; SetColor below then reads it back through getForeground(), so an
        // unselected cell ends with the table foreground and a stripe background.
        if (!isSelected)
            setForeground(table.getForeground());
        else
            setForeground(table.getSelectionForeground());

        SetColor(isSelected, getForeground(), table.getSelectionForeground(), table.getSelectionBackground(), row);
        // textColor is not used for the label text; it is passed only to the swatch decorator,
        // whose returned component is what the table paints.
        return SquareSwatchUtil.decorateWithSquare(this, isSelected, column, 0, textColor, false);
    }

    /**
     * Selected cells take the table's selection colors; other cells take the given foreground and
     * a background chosen per row by ReportUtils.getRowColor.
     */
    private void SetColor(boolean isSelected, Color foreground, Color selectionForeground, Color selectionBackground, int row)
    {
        if (isSelected) {
            setForeground(selectionForeground);
            setBackground(selectionBackground);
        } else {
            setForeground(foreground);
            setBackground(ReportUtils.getRowColor(row));
        }
    }


    /**
     * Draws the page rank columns as a position and change pair, reading the parent view through
     * the enclosing renderer.
     */
    class PageRankComponent extends OverviewReportOutputPanel.PositionAndChangePanel {

        public PageRankComponent() {
        }

        /**
         * Column types 5, 6, 13 and 14 each map to a different RankData page rank getter; a
         * missing value or a null cell shows "-" with an empty change and no tooltip.
         */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            boolean selected = false;
            if (value != null) {
                RankData data = (RankData) value;
                int columnType = (mParentView instanceof CurrentRankReport2) ?
                        ((CurrentRankReport2) mParentView).getSelectedColumns()[column - 1].getWidth() : ((ExtendedCurrentRankView) mParentView).getVisibleColumns()[column - 1].getWidth();
                PageRank pageRank = null;
                if (columnType == 5)
                    pageRank = data.GetGooglePageRank();
                else if (columnType == 6)
                    pageRank = data.GetAlexaPageRank();
                else if (columnType == 13)
                    pageRank = data.GetMozPageRank();
                else if (columnType == 14)
                    pageRank = data.GetDomainMozRank();
                selected = data.IsSelected();

                if (pageRank != null)
                    SetPageRankCells(pageRank, selected);
                else {
                    setToolTipText(null);
                    SetPosition("-", selected);
                    SetChange(null, "", selected);
                }

            } else {
                setToolTipText(null);
                SetPosition("-", selected);
                SetChange(null, "", selected);
            }

            // Unselected rows are striped when alternate colors are enabled: even rows use the
            // white color and odd rows the alternate color, so row 0 is white and row 1 alternate.
            if (!isSelected) {
                setTextColor(table.getForeground());
                setBackgroundColor(table.getBackground());
                if(ReportPreferencesPanel.isUseAlternateColor()){
                    SetBackgroundColor(row % 2 == 0 ? ReportPreferencesPanel.whiteColor: ReportPreferencesPanel.getAlternateColor());
                }else SetBackgroundColor(ReportPreferencesPanel.whiteColor);
            } else {
                setTextColor(table.getSelectionForeground());
                setBackgroundColor(table.getSelectionBackground());
            }
            return this;
        }
    }
}
