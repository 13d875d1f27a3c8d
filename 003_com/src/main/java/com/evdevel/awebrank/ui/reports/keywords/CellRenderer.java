/*
 * Renders the cells of a keyword rank table whose values are RankData objects. Column 0 shows the
 * query's display text. Each other column is looked up in the parent view's visible-column list to
 * get a numeric id, and that id picks which RankData field to show. Positions and pages are stored
 * zero-based and shown one-based, with a localized not-found string for negative values. Change
 * cells go to a shared ChangeCellComponent; all other cells get row or selection colours, a bold
 * font for selected data and, for text columns, a coloured square from SquareSwatchUtil.
 */
package com.evdevel.awebrank.ui.reports.keywords;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.reports.ChangeCellComponent;
import com.evdevel.awebrank.ui.reports.ChangePanel;
import com.evdevel.ui.AbstractViewPanel;
import com.evdevel.ui.util.SquareSwatchUtil;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.TextEscaper;

import java.awt.Color;
import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

public class CellRenderer extends DefaultTableCellRenderer {

    private static final ResourceBundle mStrBundle = Application.getResourceBundle();
    /**
     * Localized text shown instead of a number when a rank, page or priority is missing.
     */
    private static final String kNotFoundString = LocalizedStrings.getString(mStrBundle, "cr.no");
    private AbstractViewPanel mParentView;
    /**
     * Created once and reused for every change-column cell.
     */
    private ChangeCellComponent mChangeCellRenderer;

    /**
     * Adds only 4 pixels of padding on the left side of each cell.
     */
    private static final Border kBorder = BorderFactory.createEmptyBorder(0, 4, 0, 0);

    public CellRenderer(AbstractViewPanel parentView) {
        mParentView = parentView;
        mChangeCellRenderer = new ChangeCellComponent();
        setBorder(kBorder);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {

        // The renderer instance is reused across cells, so empty cells clear the old text but
        // still get row or selection colours.
        if (value == null) {
            SetColor(isSelected, Color.BLACK, table.getSelectionForeground(), table.getSelectionBackground(), row);
            setText(null);
            return this;
        }

        // Values of any other type get the renderer back as the previous cell left it.
        if (!(value instanceof RankData)) {
            return this;
        }
        RankData db = (RankData) value;

        setToolTipText(db.GetTitleDescriptionTooltip());

        Color color = Color.BLACK;

        boolean bold;
        Color squareColor;
        // Only column 0 and the display-string column (id 5) set this, and only those cells get
        // the coloured square.
        boolean isTextEnabled = false;
        int position;
        switch (col) {
            case 0:
                setHorizontalAlignment(LEFT);
                bold = db.IsSelected();
                color = db.GetAttachedQuery().GetColor();
                squareColor = color;
                setText(Application.GetQueryUIDisplay(db.GetAttachedQuery()));
                isTextEnabled = true;
                break;
            default:
                // Table column 0 is the query column, so data columns are offset by one; for
                // example, table column 3 reads getVisibleColumns()[2].
                int colIdx = col - 1;
                setHorizontalAlignment(CENTER);
                bold = db.IsSelected();
                color = db.GetAttachedQuery().GetColor();
                squareColor = color;

                // The value of getWidth() on the visible-column entry serves as the id switched on
                // below, and it is not the pixel width of the table column. A parent view that is
                // neither KeywordRankView nor ExtendedKeywordRankView fails the cast.
                int columnId;
                if (mParentView instanceof KeywordRankView) {
                    columnId = ((KeywordRankView) mParentView).getVisibleColumns()[colIdx].getWidth();
                } else {
                    columnId = ((ExtendedKeywordRankView) mParentView).getVisibleColumns()[colIdx].getWidth();
                }

                switch (columnId) {
                    case 4:
                        // Best rank uses -1 for not found; a stored 0 is shown as "1".
                        position = db.GetBest();
                        if (position == -1) {
                            setText(kNotFoundString);
                        } else {
                            setText(String.valueOf(position + 1));
                        }
                        break;
                    case 0:
                        // A negative current position means not ranked; otherwise the zero-based
                        // value is shifted by one for display.
                        position = db.GetPosition();
                        if (position < 0) {
                            setText(kNotFoundString);
                        } else {
                            setText(String.valueOf(position + 1));
                        }
                        break;
                    case 1:
                        position = db.GetPrevPosition();
                        if (position < 0) {
                            setText(kNotFoundString);
                        } else {
                            setText(String.valueOf(position + 1));
                        }
                        break;
                    case 3:
                        // The page number is zero-based like positions, so page 0 displays as "1".
                        position = db.GetPage();
                        if (position < 0) {
                            setText(kNotFoundString);
                        } else {
                            setText(String.valueOf(position + 1));
                        }
                        break;
                    case 5:
                        setHorizontalAlignment(LEFT);
                        isTextEnabled = true;
                        // The display string is escaped before it is set. The square takes the URL
                        // colour, not the query colour.
                        setText(TextEscaper.escape(db.GetDisplayString()));
                        bold = db.IsSelected();
                        squareColor = db.GetURLColor();
                        break;
                    // Title and description are shown as stored, left-aligned, with no square.
                    case 10:
                        setHorizontalAlignment(LEFT);
                        setText(db.GetURLTitle());
                        break;
                    case 11:
                        setHorizontalAlignment(LEFT);
                        setText(db.GetURLDescription());
                        break;
                    case 9:
                        // Priority 0 shows the not-found text; any other priority is shown as is,
                        // with no +1 offset.
                        int p = db.GetAttachedQuery().GetPriority();
                        if (p == 0) {
                            setText(kNotFoundString);
                        } else {
                            setText(String.valueOf(p));
                        }
                        break;

                    case 2:
                        // This case returns early, so the colour, font and square steps below
                        // never apply to change cells; with squares on, they are passed black
                        // instead of the query colour.
                        if (AbstractApplication.ShowSquare()) {
                            squareColor = Color.BLACK;
                        }
                        return mChangeCellRenderer.GetTableCellRendererComponent(table, value, isSelected, row, bold, squareColor);
                }
                break;

        }
        // set the correct colors for the cell
        SetColor(isSelected, squareColor, table.getSelectionForeground(), table.getSelectionBackground(), row);

        // set the correct font for the cell
        if (bold) {
            setFont(ChangePanel.kBoldFont);
        } else {
            setFont(ChangePanel.kPlainFont);
        }

        if (isTextEnabled) {
            // The label is wrapped with a square in squareColor, and SquareSwatchUtil is given the
            // selection state for the cell.
            return SquareSwatchUtil.decorateWithSquare(this, isSelected, col, col, squareColor, false);
        } else {
            // With squares on, unselected plain cells use black text, which overrides the query
            // colour set by SetColor.
            if (AbstractApplication.ShowSquare() && !isSelected) {
                setForeground(Color.black);
            }
            return this;
        }
    }

    /**
     * Selected cells take the table's selection colours. Other cells take the given foreground and
     * the background that ReportUtils.getRowColor returns for that row index.
     */
    private void SetColor(boolean isSelected, Color Color, Color selectedForeground, Color selectedBackground, int row) {

        if (isSelected) {
            setForeground(selectedForeground);
            setBackground(selectedBackground);
        } else {
            setForeground(Color);
            setBackground(ReportUtils.getRowColor(row));
        }
    }
}
