/*
 * Renders RankData cells in a keyword rank table. Column 0 shows the query name. Every other
 * column is looked up in the parent view's column types, which pick current position, previous
 * position, change, page, best position or URL. Stored positions count from zero and are shown
 * counting from one, and missing positions show a localized "not found" string. Selected cells use
 * the table's selection colors; other cells get a background chosen by row from ReportUtils.
 */
package com.evdevel.awebrank.ui.reports.keywords;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.reports.ChangeCellComponent;
import com.evdevel.awebrank.ui.reports.ChangePanel;
import com.evdevel.ui.OutputView;
import com.evdevel.ui.util.CellDecorator;
import com.evdevel.util.Messages;
import com.evdevel.util.UrlUtils;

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
     * The bundle and the not-found text are loaded once, when the class is loaded.
     */
    private static final ResourceBundle mStrBundle = Application.GetResourceBundle();
    private static final String kNotFoundString = Messages.getString(mStrBundle, "cr.no");

    private OutputView mParentView;
    /**
     * The change column is drawn by this separate component, which is created once per renderer
     * and reused.
     */
    private ChangeCellComponent mChangeCellRenderer;

    private static final Border kBorder = BorderFactory.createEmptyBorder(0, 4, 0, 0);

    public CellRenderer(OutputView view) {
        mParentView = view;
        mChangeCellRenderer = new ChangeCellComponent();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // An empty cell gets blank text and the row colors, and returns before any font or border
        // change.
        if (value == null) {
            SetColor(isSelected, Color.BLACK, table.getSelectionForeground(), table.getSelectionBackground(), row);
            setText(null);
            return this;
        }

        boolean isBold = false;
        Color color = Color.BLACK;

        // Every non-null cell value must be a RankData, or the cast throws ClassCastException.
        RankData elem = (RankData) value;
        boolean isSpecialValue = false;
        
        switch (column) {
            case 0:
                setHorizontalAlignment(SwingConstants.LEFT);
                isBold = elem.IsSelected();
                color = elem.GetAttachedQuery().GetColor();
                setText(elem.GetAttachedQuery().GetName());
                isSpecialValue = true;
                break;
                  
            default:
                setHorizontalAlignment(SwingConstants.CENTER);
                
                isBold = elem.IsSelected();
                color = elem.GetAttachedQuery().GetColor();

                // The types array skips the fixed name column, so table column 3 reads
                // getColumnTypes()[2].
                int columnType = mParentView.getColumnTypes()[column - 1];
                switch (columnType) {

                    case 0:
                        int position = elem.GetPosition();
                        if (position < 0) {
                            setText(kNotFoundString);
                        } else {
                            // For example, a stored position of 0 shows as "1".
                            setText(String.valueOf(position + 1));
                        }
                        break;

                    case 1:
                        position = elem.GetPrevPosition();
                        if (position < 0) {
                            setText(kNotFoundString);
                        } else {
                            setText(String.valueOf(position + 1));
                        }
                        break;

                    // The change column returns its own component and skips the font, border and
                    // decoration steps below. In ShowSquare mode its color is forced to black.
                    case 2:
                        if (AbstractApplication.ShowSquare()) {
                            color = Color.BLACK;
                        }
                        return mChangeCellRenderer.GetTableCellRendererComponent(table, value, isSelected, row, isBold, color);

                    case 3:
                        position = elem.GetPage();
                        if (position < 0) {
                            setText(kNotFoundString);
                        } else {
                            setText(String.valueOf(position + 1));
                        }
                        break;

                    case 4:
                        position = elem.GetBest();
                        // Only exactly -1 counts as not found here, while the other position
                        // columns treat any negative value that way.
                        if (position == -1) {
                            setText(kNotFoundString);
                        } else {
                            setText(String.valueOf(position + 1));
                        }
                        break;

                    case 5:
                    	// The URL column is left-aligned, normalized, and uses the URL color
                    	// instead of the query color.
                    	setHorizontalAlignment(SwingConstants.LEFT);
                    	String val = elem.GetDisplayString();
                    	val = UrlUtils.normalizeUrl(val);
                        isBold = elem.IsSelected();
                        color = elem.GetURLColor();
                        setText(val);
                        isSpecialValue = true;
                        break;
                }
                break;
        }

        // Colors are applied after the switch so that each column's chosen color is used.
        SetColor(isSelected, color, table.getSelectionForeground(), table.getSelectionBackground(), row);

        if (isBold) {
            setFont(ChangePanel.kBoldFont);
        } else {
            setFont(ChangePanel.kPlainFont);
        }

        // Column 0 gets a 4-pixel left inset.
        if (column == 0) setBorder(kBorder);

        // The name and URL columns pass through CellDecorator. In ShowSquare mode, the other
        // columns get black text unless selected.
        if (!isSpecialValue) {
            
            if (AbstractApplication.ShowSquare() && !isSelected) {
                setForeground(Color.black);
            }
            
            return this; 
        } else {
            return CellDecorator.decorate(this, isSelected, column, column, color, false);
        }
    }

    /**
     * When the cell is not selected, the given color becomes the text color and the row index
     * picks the background.
     */
    private void SetColor(boolean isSelected, Color color, Color selectedForeColor, Color selectedBackColor, int row) {
        if (isSelected) {
            setForeground(selectedForeColor);
            setBackground(selectedBackColor);
        } else {
            setForeground(color);
            setBackground(ReportUtils.rowColor(row));
        }
    }
}
