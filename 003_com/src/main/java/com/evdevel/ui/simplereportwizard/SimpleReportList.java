/*
 * Shows report entries as a one-column, headerless table in which one shared panel draws every
 * row: the name, a wrapped description and a thumbnail on the right. The model returns the entry
 * object itself for each row. While painting, the renderer records each entry's thumbnail
 * rectangle, and the mouse listeners use that rectangle. Pressing on a thumbnail, or
 * double-clicking anywhere in a row, clicks the entry's preview button, and moving the mouse
 * switches the cursor and tooltip. Only one row can be selected at a time.
 */
package com.evdevel.ui.simplereportwizard;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.util.VerticalScrollablePanel;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

public class SimpleReportList
{
    private JTable table;
    /**
     * When true, row 0 is selected at construction, and getSelectedReport selects row 0 again if
     * the selection has been cleared.
     */
    private boolean selectFirstRow;

    public static final int DEFAULT_ROW_HEIGHT = 134;

    private static final Color NAME_COLOR = new Color(255, 86, 12);
    private static final Color DESCRIPTION_COLOR = new Color(37, 78, 160);

    public SimpleReportList(Vector objects)
    {
        this(objects, false, DEFAULT_ROW_HEIGHT);
    }

    public SimpleReportList(Vector objects, boolean selectFirstRow, int rowHeight)
    {
        table = new JTable(new ObjectTableModel(objects));
        this.selectFirstRow = selectFirstRow;

        table.setTableHeader(null);

        table.setRowHeight(rowHeight);

        table.addMouseListener(new MouseListener()
        {
            public void mouseClicked(MouseEvent e)
            {
                // Only double-clicks open the preview here; single clicks are left to JTable's own
                // selection handling.
                if(e.getClickCount() != 2)
                {
                    return;
                }

                final int row = table.rowAtPoint(e.getPoint());
                if(row == -1)
                {
                    return;
                }

                final ReportEntry re =
                    (ReportEntry)table.getModel().getValueAt(row, 0);

                re.getPreviewButton().doClick();

            }

            public void mousePressed(MouseEvent e)
            {
                final int row = table.rowAtPoint(e.getPoint());
                if(row == -1)
                {
                    return;
                }

                final ReportEntry re =
                    (ReportEntry)table.getModel().getValueAt(row, 0);

                // The event point is in table coordinates, the same space as the stored bounds.
                // For row 2 at height 134, the press must land between y 268 and 268 plus the
                // thumbnail height.
                if(!re.containsPoint(e.getPoint()))
                {
                    return;
                }

                re.getPreviewButton().doClick();
            }

            public void mouseReleased(MouseEvent e) {}

            public void mouseEntered(MouseEvent e) {}

            public void mouseExited(MouseEvent e) {}
        });

        table.addMouseMotionListener(new MouseMotionListener()
        {
            public void mouseDragged(MouseEvent e) {}

            public void mouseMoved(MouseEvent event)
            {
                // Outside any row the cursor is reset, but the last tooltip is kept.
                final int row = table.rowAtPoint(event.getPoint());
                if(row == -1)
                {
                    table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    return;
                }

                final ReportEntry re =
                    (ReportEntry)table.getModel().getValueAt(row, 0);

                if(re.containsPoint(event.getPoint()))
                {
                    table.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    table.setToolTipText(
                        LocalizedStrings.
                            format(
                                AbstractApplication.getResourceBundle(),
                                "click.preview"));
                }
                else
                {
                    table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    table.setToolTipText(
                        LocalizedStrings.
                            format(
                                AbstractApplication.getResourceBundle(),
                                "doubleclick.preview"));
                }
            }
        });

        table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        Renderer renderer = new Renderer();
        // Registering for Object.class covers the model's only column, because AbstractTableModel
        // reports Object as the column class by default.
        table.setDefaultRenderer(Object.class, renderer);
        if(selectFirstRow)
        {
            table.getSelectionModel().addSelectionInterval(0, 0);
        }
    }

    /**
     * With an empty selection and selectFirstRow false the result is null. With selectFirstRow
     * true, row 0 is selected and the method calls itself to read that row.
     */
    public ReportEntry getSelectedReport()
    {
        if(table.getSelectedRowCount() <= 0)
        {
            if(!selectFirstRow)
            {
                return null;
            }
            table.getSelectionModel().addSelectionInterval(0, 0);
            return getSelectedReport();
        }
        return (ReportEntry)table.getModel().getValueAt(
            table.getSelectedRow(), 0);
    }

    /**
     * Each call builds a new wrapper and adds the table to it. A Swing component has only one
     * parent, so a second call moves the table out of the first scroll pane.
     */
    public JComponent createScrollPane()
    {
        VerticalScrollablePanel vsp = new VerticalScrollablePanel(new BorderLayout());
        vsp.add(table, BorderLayout.CENTER);
        return new CustomScrollPane(vsp);
    }

    public int getSelectedRow()
    {
        return table.getSelectedRow();
    }

    /**
     * One instance paints every cell: Build refills its labels for the row being drawn, then
     * JTable stamps the panel at that row's position.
     */
    class Renderer
        extends JPanel
        implements TableCellRenderer
    {
        private JLabel mThumbnail = new JLabel();
        private JLabel mName = new JLabel();
        private JTextArea mDesc = new JTextArea();

        public Renderer()
        {
            super(new BorderLayout(10, 0));

            mDesc.setBorder(BorderFactory.createEmptyBorder());
            mDesc.setLineWrap(true);
            mDesc.setWrapStyleWord(true);
            // The description takes the name label's font before that font is made bold and 2
            // points larger below, so the description stays in the plain font.
            mDesc.setFont(mName.getFont());
            mDesc.setFocusable(false);
            mName.setForeground(NAME_COLOR);
            Font f = mName.getFont();
            mName.setFont(new Font(f.getName(), Font.BOLD, f.getSize() + 2));

            setBackground(Color.WHITE);
            mThumbnail.setBackground(Color.WHITE);
            mName.setBackground(Color.WHITE);
            mDesc.setBackground(Color.WHITE);

            mDesc.setForeground(DESCRIPTION_COLOR);

            JPanel textPanel = new JPanel(new GridBagLayout());
            textPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.WEST;
            c.weightx = 1.0;
            textPanel.setBackground(Color.WHITE);
            textPanel.add(mName, c);
            c.gridy++;
            textPanel.add(Box.createVerticalStrut(5), c);
            c.gridy++;
            textPanel.add(mDesc, c);
            c.gridy++;
            // The last grid row takes all spare height through weighty and holds only glue, which
            // keeps the name and description at the top of the cell.
            c.weighty = 1.0;
            c.fill = GridBagConstraints.VERTICAL;
            textPanel.add(Box.createGlue(), c);

            add(mThumbnail, BorderLayout.EAST);
            add(textPanel, BorderLayout.CENTER);
        }

        public Component getTableCellRendererComponent(
            JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column)
        {
                Build(value, isSelected, row);

            return this;
        }

        private void Build(Object value, boolean isSelected, int row)
        {
            ReportEntry entry = (ReportEntry)value;
            if(entry == null)
            {
                return;
            }

            mName.setText(entry.getName());
            mDesc.setText(entry.getDescription());
            mThumbnail.setIcon(entry.getThumbnail());

            // remember where the thumbnail is drawn so clicks on it open the preview
            int x = mName.getLocation().x + mName.getWidth();
            // y is the row's top edge in table coordinates, so row 2 at the default height gives
            // 268. The x offset and the size come from the component sizes left by the last layout
            // of this shared panel.
            int y = row * table.getRowHeight();
            entry.setBounds(new Rectangle(x, y, mThumbnail.getWidth(), mThumbnail.getHeight()));

            // Unselected rows get a white 3 pixel border rather than none, so the cell content
            // keeps the same inset whether or not it is selected.
            if(isSelected)
            {
                setBorder(BorderFactory.createLineBorder(Color.BLACK, 3));
            }
            else
            {
                setBorder(BorderFactory.createLineBorder(Color.WHITE, 3));
            }
        }
    }

    /**
     * Exposes the given vector as a single column whose value in every row is the vector element
     * itself, which the listeners and renderer cast to ReportEntry. The model keeps the caller's
     * vector reference, not a copy, and no cell is editable.
     */
    static class ObjectTableModel
        extends AbstractTableModel
    {
        private Vector mRows;

        public ObjectTableModel(Vector rows)
        {
            mRows = rows;
        }

        public int getRowCount()
        {
            return mRows.size();
        }

        public int getColumnCount()
        {
            return 1;
        }

        public Object getValueAt(int row, int column)
        {
            return mRows.get(row);
        }

        public boolean isCellEditable(int row, int column)
        {
            return false;
        }
    }
}
