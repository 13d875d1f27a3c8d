/*
 * Draws progress cells: column 0 as left-aligned text, and column 1 as an empty cell, a status
 * icon or an indeterminate progress bar, chosen by the model's status code. Unselected rows take a
 * background from the row index, and selected rows take the table's selection color. One
 * JProgressBar is shared by every processing cell. It reports itself as displayable even though a
 * renderer is never added to a visible container, and it turns its own repaint calls into repaints
 * of the whole table.
 */
package com.evdevel.keywordanalyzer.overview.progress;

import com.evdevel.util.ReportHtmlHelper;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

public class ProgressTableRenderer extends DefaultTableCellRenderer {

    private JProgressBar mProgressBar;
    private JTable mTable;
    private final ImageIcon kOKIcon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/state-ok.png"));
    private final ImageIcon kNotOKIcon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/state-not-ok.png"));

    public ProgressTableRenderer(JTable table) {
        super();
        mTable = table;
        // Because the bar is only stamped into cells, its repaint requests repaint the table
        // instead, on the event thread.
        mProgressBar = new JProgressBar() {

            @Override
            public boolean isDisplayable() {
                return true;
            }

            @Override
            public void repaint() {
                if (mTable != null) {
                    if (SwingUtilities.isEventDispatchThread()) {
                        mTable.repaint();
                    } else {
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                mTable.repaint();
                            }
                        });
                    }
                }
            }
        };
        // Indeterminate mode animates on its own, so no progress value is ever set.
        mProgressBar.setIndeterminate(true);        
    }

    public Component getTableCellRendererComponent(JTable table,
            Object value, boolean isSelected, boolean hasFocus, int row, int col) {

        JLabel label = (JLabel) super.getTableCellRendererComponent(table,
                value, isSelected, hasFocus, row, col);

        label.setOpaque(true);
        label.setBorder(noFocusBorder);

        Color bg = null;
        if (!isSelected) {
            // The background is derived from the row index with white as the base, and the same
            // color is reused for the progress bar below.
            bg = ReportHtmlHelper.rowBackgroundColor(row, Color.WHITE);
        } else {
            bg = table.getSelectionBackground();
        }

        label.setBackground(bg);

        if (col == 0) {
            if (value == null) {
                value = "";
            }

            // The superclass returns this same label for every cell, so icon, text and alignment
            // are reset here to avoid carrying over from the previous cell.
            label.setIcon(null);
            label.setText(value.toString());
            label.setHorizontalAlignment(SwingConstants.LEFT);
        } else if (col == 1) {
            // The model always returns one of the four codes for column 1, so the cast and equals
            // calls get a non-null Integer.
            Integer objState = (Integer) value;
            if (objState.equals(ProgressTableModel.kNotProcessed)) {
                label.setText(null);
                label.setIcon(null);
            } else if (objState.equals(ProgressTableModel.kProcessing)) {
                // The shared bar takes the row's background, so it blends with alternating or
                // selected rows.
                mProgressBar.setBackground(bg);
                return mProgressBar;
            } else {
                // Finished rows show only a centered icon: the OK icon or the not-OK icon.
                label.setHorizontalAlignment(SwingConstants.CENTER);
                label.setText(null);
                if(objState.equals(ProgressTableModel.kOK))
                    label.setIcon(kOKIcon);
                else if(objState.equals(ProgressTableModel.kNotOK))
                    label.setIcon(kNotOKIcon);
            }
        } else {
            label.setIcon(null);
            label.setText("");
        }

        return label;
    }
}
