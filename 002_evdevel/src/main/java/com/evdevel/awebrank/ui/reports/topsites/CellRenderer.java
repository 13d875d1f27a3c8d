/*
 * Renders each cell of a top-sites table whose values are CellData objects. Columns 0 and 1 go
 * through the inherited label: column 0 shows the 1-based position and column 1 shows the display
 * string. Each later column is chosen by the report's visible-items array. Code 0 shows the
 * position change through a ChangeCellComponent, code 1 shows the Google rank and code 2 shows the
 * Alexa rank, both through the inner PageRankComponent. The renderer and its helper components are
 * reused for every cell, so each call rewrites their state.
 */
package com.evdevel.awebrank.ui.reports.topsites;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.db.PageRank;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.prefs.ReportColors;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.reports.ChangeCellComponent;
import com.evdevel.awebrank.ui.reports.ChangePanel;
import com.evdevel.awebrank.ui.reports.overview.OverviewReportOutputPanel;
import com.evdevel.ui.util.RendererUtils;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class CellRenderer extends DefaultTableCellRenderer {

    private ChangeCellComponent mChangeRenderer;
    private PageRankComponent mPageRankRenderer;
    /**
     * Scratch object whose position and previous position are overwritten before each change-cell
     * render, so its contents only hold for that call.
     */
    private RankData mEmptyRankData = new RankData((String) null, -1, -1);

    private TopSitesReport mTopSitesReport;

    public CellRenderer(TopSitesReport report) {
        mChangeRenderer = new ChangeCellComponent();
        mTopSitesReport = report;
        mPageRankRenderer = new PageRankComponent();

    }

    class PageRankComponent extends OverviewReportOutputPanel.PositionAndChangePanel {
        private final Color kSelectedColor;

        private final Color kSelectionColor;

        /**
         * Takes the look-and-feel's selected-text and selection colors from a throwaway
         * JTextField, so that selected rows use the same colors as text selection.
         */
        public PageRankComponent() {
            JTextField textField = new JTextField();
            kSelectedColor = textField.getSelectedTextColor();
            kSelectionColor = textField.getSelectionColor();
        }

        /**
         * Picks the Google or Alexa rank by isGoogle. When either the cell data or the chosen rank
         * is missing, it shows "-" with an empty change and no tooltip. It returns itself, so
         * every call overwrites what the previous cell left behind.
         */
        public Component getTableCellRendererComponent(Object value,
                boolean isSelected, int row, boolean isGoogle) {
            Color foregroundColor = Color.BLACK;
            if (value != null) {
                CellData cellData = (CellData) value;
                PageRank pageRank = null;
                if (isGoogle) {
                    pageRank = cellData.GetGooglePageRank();
                } else {
                    pageRank = cellData.GetAlexaPageRank();
                }

                // The cell's IsSelected flag is passed to the setters as their "deleted" marker.
                boolean isDeleted = cellData.IsSelected();
                if (pageRank != null) {
                    if (AbstractApplication.ShowSquare()) {
                        foregroundColor = Color.black;
                    } else {
                        foregroundColor = cellData.GetURLColor();
                    }

                    SetPageRankCells(pageRank, isDeleted);

                } else {
                    setToolTipText(null);
                    SetPosition("-", isDeleted);
                    SetChange(null, "", isDeleted);
                }
            } else {
                setToolTipText(null);
                SetPosition("-", false);
                SetChange(null, "", false);
            }

            // Rows that aren't selected use the foreground chosen above. Alternating backgrounds
            // apply only when custom colors are on: for example, row 3 (odd) gets oddRowColor().
            if (!isSelected) {
                setTextColor(foregroundColor);
                setSelectionColor(Color.WHITE);

                if (ReportColors.isCustomColors()) {
                    if (ReportColors.isCustomColors()) {
                        SetBackgroundColor(row % 2 == 0 ? ReportColors.evenRowColor
                                : ReportColors.oddRowColor());
                    } else {
                        SetBackgroundColor(ReportColors.evenRowColor);
                    }
                }
            } else {
                setTextColor(kSelectedColor);
                setSelectionColor(kSelectionColor);
            }
            return this;

        }
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {

        // Runs first so the default colors, font and text (CellData.toString, position then URL)
        // are set before the column-specific overrides.
        Component rendererComponent = super.getTableCellRendererComponent(
                table, value, isSelected, hasFocus, row, column);

        // Any non-null value that isn't a CellData throws ClassCastException here. Null cells get
        // a blank text and the row or selection background.
        CellData cellData = (CellData) value;
        if (cellData == null) {
            if (!isSelected) {
                this.setBackground(ReportUtils.rowColor(row));
            } else {
                this.setBackground(table.getSelectionBackground());
            }
            this.setText(null);
            return rendererComponent;
        }

        boolean isDeleted = cellData.IsSelected();
        Color foregroundColor = cellData.GetURLColor();

        switch (column) {
        case 0:
            setHorizontalAlignment(SwingConstants.CENTER);
            // mPosition is zero-based, so a stored 0 displays as "1".
            setText(String.valueOf(cellData.mPosition + 1));
            break;
        case 1:
            setHorizontalAlignment(SwingConstants.LEFT);
            // String.valueOf makes a null display string show as the text "null".
            setText(String.valueOf(cellData.GetDisplayString()));
            break;
        default:
            // columns after the first two show the report's visible items
            int colContent = mTopSitesReport.getVisibleItems()[column - 2];
            // Column 4, for example, reads entry 2 of the visible items. Codes other than 0, 1 and
            // 2 break out and keep the text set by the super call.
            switch (colContent) {
            // The rank-column cases return at once, skipping the background and font handling
            // below.
            case 0: {
                mEmptyRankData.SetPosition(cellData.mPosition);
                mEmptyRankData.SetPrevPosition(cellData.mPrevPosition);
                rendererComponent = mChangeRenderer
                        .GetTableCellRendererComponent(table, mEmptyRankData,
                                isSelected, row, isDeleted, foregroundColor);
                return rendererComponent;
            }
            case 1: {
                rendererComponent = mPageRankRenderer
                        .getTableCellRendererComponent(cellData, isSelected,
                                row, true);
                return rendererComponent;
            }
            case 2: {
                rendererComponent = mPageRankRenderer
                        .getTableCellRendererComponent(cellData, isSelected,
                                row, false);
                return rendererComponent;
            }
            }
            break;
        }

        // The bold font is applied only to unselected rows; other rows keep the font set by the
        // super call.
        if (!isSelected) {
            this.setBackground(ReportUtils.rowColor(row));
            if (isDeleted) {
                this.setFont(ChangePanel.kBoldFont);
            } else {
                if (cellData.IsSelected()) {
                    setFont(ChangePanel.kBoldFont);
                }
            }
        }

        rendererComponent = RendererUtils.renderCell(this,
                  isSelected, column, 1,
                  foregroundColor, false);

        // When ShowSquare is on, the display-string column gets a 3-pixel left padding.
        if (AbstractApplication.ShowSquare()) {
            if (column == 1) {
                this.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
            }
        }
        return rendererComponent;
    }
}
