/*
 * Table for the progress model with horizontal grid lines only, a fixed 75-pixel status column and
 * no painted header. Its renderer is registered for ProgressTable.class, the class the model
 * reports for every column, so every cell goes through ProgressTableRenderer.
 */
package com.evdevel.keywordanalyzer.overview.progress;

import com.evdevel.ui.AbstractUserInterface;

import java.awt.Dimension;

import javax.swing.JTable;

public class ProgressTable extends JTable {

    public ProgressTable(ProgressTableModel model) {
        setModel(model);
        AbstractUserInterface.setupTable(this);

        // show only horizontal lines
        setShowVerticalLines(false);
        setIntercellSpacing(new Dimension(0, 1));
        getColumnModel().getColumn(1).setMaxWidth(75);
        getColumnModel().getColumn(1).setMinWidth(75);
        getColumnModel().getColumn(1).setResizable(false);

        setDefaultRenderer(ProgressTable.class, new ProgressTableRenderer(this));
        getTableHeader().setUI(null);
    }
}
