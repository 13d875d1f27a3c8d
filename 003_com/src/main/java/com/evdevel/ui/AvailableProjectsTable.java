/*
 * Turns a projects table into one that sorts by its header: clicking a header cell sets the
 * model's ColumnComparator to that column, re-sorts the rows and repaints the header. The header
 * renderer reads the same comparator to decide which column carries the direction icon. It relies
 * on header, model and table from ProjectsTable, and the model's comparator must be a
 * ColumnComparator.
 */
package com.evdevel.ui;

import com.evdevel.sorting.ColumnComparator;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

public class AvailableProjectsTable extends ProjectsTable {

    public AvailableProjectsTable(AbstractProjectsTableModel model) {
        super(model);

        header.setDefaultRenderer(new HeaderRenderer());
        header.addMouseListener(new SortHeaderClickListener());
    }

    /***************************************************************************
     * @description Objects of this class are used to display the header cells
     *              of the table.
     */
    class HeaderRenderer extends DefaultTableCellRenderer {
        public HeaderRenderer() {
            super();
            setHorizontalAlignment(SwingConstants.CENTER);
            setHorizontalTextPosition(SwingConstants.LEFT);
        }

        @Override
        public Component getTableCellRendererComponent(
                JTable table,
                Object value,
                boolean isSelected, // deliberately unused
                boolean hasFocus, // deliberately unused
                int row, // deliberately unused
                int column) {
            if (table != null) {
                JTableHeader header = table.getTableHeader();
                if (header != null) {
                    setForeground(header.getForeground());
                    setBackground(header.getBackground());
                    setFont(header.getFont());

                    int modelIndex = table.convertColumnIndexToModel(column);
                    // Only the column the comparator sorts gets an icon: the goto icon when
                    // ascending, the OK icon when descending.
                    if (modelIndex != ((ColumnComparator) model.GetComparator())
                            .getSortColumn())
                        setIcon(null);
                    else {
                        setIcon(((ColumnComparator) model.GetComparator()).isAscending() ? AbstractUserInterface
                                .getGotoIcon()
                                : AbstractUserInterface.getOkIcon());
                    }
                }
            }

            // A null header value is shown as empty text; the border is set again each time the
            // renderer is reused.
            setText(value == null ? "" : value.toString());
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            return this;
        }
    } // end. nested class HeaderRenderer.

    /***************************************************************************
     * @description Listens for events on table header cells.
     */
    class SortHeaderClickListener extends MouseAdapter {
        public void mouseClicked(MouseEvent event) {
            int col = table.getColumnModel().getColumnIndexAtX(event.getX());
            int modelIndex = table.convertColumnIndexToModel(col);

            // Clicks outside any column give -1 and are ignored.
            if (event.getClickCount() < 1 || modelIndex == -1) {
                return;
            }

            if (model == null)
                return;

            ((ColumnComparator) model.GetComparator()).setSortColumn(modelIndex);

            table.getTableHeader().repaint();

            model.Sort(((ColumnComparator) model
                    .GetComparator()));
            model.fireTableDataChanged();
        }
    }; // end. class SortHeaderClickListener
}
