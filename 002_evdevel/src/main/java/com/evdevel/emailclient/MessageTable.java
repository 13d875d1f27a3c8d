package com.evdevel.emailclient;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.ColorUtil;
import com.evdevel.util.JulianDay;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * A table displaying email messages. UI component.
 */
public class MessageTable extends JTable {
    /**
     * Orders rows by the column index it holds; the header arrow is drawn on the column whose
     * index equals its criteria.
     */
    private MessageComparator mMessageComparator;

    // Previously selected type that will help in determining the current
    // selected row.
    private int mSelectedType = kNoTypeSelected;

    // used in SelectRow to determine if the selected row changes or not
    private boolean mMoveToRow = false;

    /**
     * Sentinel meaning no type was set yet; it must differ from every real type passed to
     * SetMessages.
     */
    private static final int kNoTypeSelected = -100;
    private static final String kTimeSeparator = ":";

    /**
     * Creates the message table
     */
    public MessageTable() {
        // set the custom renderer for all columns
        setDefaultRenderer(EmailMessage.kMessageClass, new TableRenderer());

        // no vertical lines or horizontal lines (in order to get the table
        // reminding striped background)
        setShowVerticalLines(false);
        setShowHorizontalLines(false);
        // A one pixel vertical gap between rows lets the striped row backgrounds read as
        // separators in place of grid lines.
        setIntercellSpacing(new Dimension(0, 1));
        setRowHeight(18);

        // create an empty model
        setModel(new MessageTableModel(null));

        mMessageComparator = new MessageComparator();
        // Default sort is column 3, the date column in the renderer's switch, so a fresh table
        // sorts by date.
        mMessageComparator.SetCriteria(3);
        mMessageComparator.SetOrder(true);

        getTableHeader().setReorderingAllowed(false);
        getTableHeader().setDefaultRenderer(new HeaderRenderer());
        getTableHeader().addMouseListener(new HeaderClickListener());
    }

    /**
     * Click listener for sort after a column.
     */
    class HeaderClickListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            // Clicking a column sets its index as criteria; a click outside any column yields -1,
            // which no column matches, so no arrow is drawn.
            JTableHeader h = (JTableHeader) e.getSource();
            int column = h.columnAtPoint(e.getPoint());

            mMessageComparator.SetCriteria(column);
            MessageTableModel model = (MessageTableModel) getModel();

            // Selection is captured before sorting, because after the sort the same row index
            // holds a different message.
            int oldSelectedRow = getSelectedRow();
            EmailMessage oldSelectedMessage = GetSelectedMessage();
            String filename = null;
            if (oldSelectedMessage != null) {
                filename = oldSelectedMessage.GetFileName();
            }
            model.Sort(mMessageComparator);
            // Restores selection by file name so the user keeps the same message after the
            // reorder.
            SelectMessageOrRow(filename, oldSelectedRow);

            repaint();
            h.repaint();
        }
    }

    /**
     * Renderer for table header. Attaches sorting arrow.
     */
    class HeaderRenderer extends DefaultTableCellRenderer {
        public HeaderRenderer() {
            setHorizontalAlignment(SwingConstants.CENTER);
            setHorizontalTextPosition(SwingConstants.LEFT);
        }

        /*
         * (non-Javadoc)
         * @see
         * javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent
         * (javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
         */
        public Component getTableCellRendererComponent(JTable table,
            Object value, boolean selected, boolean focused, int row, int col) {
            if (table != null) {
                JTableHeader header = table.getTableHeader();
                if (header != null) {
                    setForeground(header.getForeground());
                    setBackground(header.getBackground());
                    // Only the column being sorted on gets an arrow; all others have their icon
                    // cleared because this renderer instance is reused.
                    if (col == mMessageComparator.GetCriteria()) {
                        setIcon(mMessageComparator.GetOrder()
                            ? AbstractUserInterface.getUpIcon()
                            : AbstractUserInterface.getDownIcon());
                    }
                    else {
                        setIcon(null);
                    }
                }
            }
            setText((value == null) ? "" : value.toString());
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));

            return this;
        }
    }

    /**
     * Set the parameters for sorting messages.
     */
    public void SetComparatorCriteriaAndOrder(int type, boolean order) {
        mMessageComparator.SetCriteria(type);
        mMessageComparator.SetOrder(order);
    }

    /**
     * Return the table column currently selected for sort
     */
    public int GetSelectedCriteria() {
        return mMessageComparator.GetCriteria();
    }

    /**
     * Return the current sort order
     */
    public boolean GetOrder() {
        return mMessageComparator.GetOrder();
    }

    /**
     * Get the message related to the selected row in the table.
     */
    public EmailMessage GetSelectedMessage() {
        int row = getSelectedRow();
        if (row == -1) {
            return null;
        }
        MessageTableModel model = (MessageTableModel) getModel();
        EmailMessage m = model.GetMessageAtRow(row);
        return m;
    }

    /**
     * Get the messages related with the selected rows in the table.
     */
    public Vector GetSelectedMessages() {
        Vector messages = new Vector();

        int[] selRows = getSelectedRows();
        if (selRows == null || selRows.length == 0) {
            return messages;
        }

        for (int i = 0; i < selRows.length; i++) {
            MessageTableModel model = (MessageTableModel) getModel();
            EmailMessage m = model.GetMessageAtRow(selRows[i]);
            messages.add(m);
        }
        return messages;
    }

    /**
     * Determine if at least one movable email is selected
     */
    public boolean HasAnyMovableEmailsSelected() {
        int[] selRows = getSelectedRows();
        if (selRows == null || selRows.length == 0) {
            return false;
        }

        for (int i = 0; i < selRows.length; i++) {
            MessageTableModel model = (MessageTableModel) getModel();
            EmailMessage m = model.GetMessageAtRow(selRows[i]);
            if (m.IsMovable()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Change the emails to be displayed and sort them.
     */
    public void SetMessages(Vector messages, int type) {
        SetMessages(messages, type, false);
    }

    /**
     * Change the emails to be displayed and sort them.
     */
    public void SetMessages(Vector messages, int type, boolean keepSelection) {
        // The first call always moves to the old row; later calls do so only while the same type
        // is shown again, so switching types does not carry a row index over.
        if (mSelectedType == kNoTypeSelected) {
            mMoveToRow = true;
        }
        else {
            mMoveToRow = (type == mSelectedType);
        }

        mSelectedType = type;

        MessageTableModel model = (MessageTableModel) getModel();
        // The selection is read before new data is set, so the row and message come from the old
        // list and the same message can be found again in the new one.

        // get the row currently selected
        int selRow = getSelectedRow();

        // get the item currently selected
        EmailMessage message = GetSelectedMessage();
        String filename = null;
        if (message != null) {
            filename = message.GetFileName();
        }
        model.SetData(messages);
        model.Sort(mMessageComparator);
        TableModelEvent ev = new TableModelEvent(model);
        // Fires a full table change so the view picks up the new row count and order.
        tableChanged(ev);

        // With keepSelection set, nothing new is selected here and whatever selection the table
        // holds is left as is.
        if (!keepSelection) {
            SelectMessageOrRow(filename, selRow);
        }

        repaint();
    }

    /**
     * Format a time of day given as the number of seconds since midnight.
     */
    public static String GetFormattedTimeInSeconds(int totalSeconds) {
        StringBuffer sb = new StringBuffer();
        // Splits seconds since midnight into parts, e.g. 45296 gives 12, 34 and 56; the colon
        // string built alongside is not the one returned.
        int hours = (int) (totalSeconds / 3600);
        sb.append(hours).append(kTimeSeparator);

        int remainingSeconds = (int) (totalSeconds % 3600);
        int minutes = remainingSeconds / 60;
        sb.append(minutes).append(kTimeSeparator);

        int seconds = remainingSeconds % 60;
        sb.append(seconds);

        // The calendar starts at the current moment; only hour, minute and second are replaced,
        // then the application's time formatter renders it.
        GregorianCalendar cal = new GregorianCalendar();
        cal.set(GregorianCalendar.HOUR_OF_DAY, hours);
        cal.set(GregorianCalendar.MINUTE, minutes);
        cal.set(GregorianCalendar.SECOND, seconds);
        String strTime = AbstractApplication.GetDateFormatter().FormatTime(
            cal.getTimeInMillis());

        return strTime;
    }

    /**
     * Select the message having the specified name; if not found, select row
     * number <code>row</code>. If row number <code>row </code> is out of the
     * table's range, it selects the first element.
     */
    public void SelectMessageOrRow(String filename, int row) {
        MessageTableModel model = (MessageTableModel) getModel();

        // Without a row move, a missing file name falls back to the first row rather than the old
        // index.
        int idx = mMoveToRow ? row : -1;

        if (filename != null) {
            for (int i = 0; i < model.getRowCount(); i++) {
                EmailMessage message = model.GetMessageAtRow(i);
                // A null entry ends the method without selecting anything.
                if (message == null) {
                    return;
                }

                if (filename.equalsIgnoreCase(message.GetFileName())) {
                    idx = i;
                    break;
                }
            }
        }

        // Any out of range index, including -1, is clamped to the first row.
        if (idx >= getRowCount() || idx < 0) {
            idx = 0;
        }

        if (getRowCount() > 0) {
            // Replaces the existing selection, which after a sort still marks the old row index.
            getSelectionModel().setSelectionInterval(idx, idx);

            Rectangle rect = getCellRect(idx, 0, true);
            if (rect != null) {
                scrollRectToVisible(rect);
            }
        }
    }

    /**
     * The email table renderer.
     */
    static class TableRenderer extends DefaultTableCellRenderer {
        private Font mPlainFont;
        private Font mBoldFont;

        /**
         * Create a new table renderer.
         */
        public TableRenderer() {
            super();

            String name = "Dialog";
            mPlainFont = new Font(name, Font.PLAIN, 11);
            mBoldFont = new Font(name, Font.BOLD, 11);
        }

        /*
         * (non-Javadoc)
         * @see
         * javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent
         * (javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
         */
        public Component getTableCellRendererComponent(JTable table,
            Object value, boolean isSelected, boolean hasFocus, int row,
            int column) {

            // Every column's value is the whole message, as the model returns it for any column.
            EmailMessage message = (EmailMessage) value;

            // The striped background is set before the superclass call, which keeps it for
            // unselected cells and applies selection colours otherwise.
            if (!isSelected) {
                setBackground(ColorUtil.GetRowBackground(row, table));
            }

            Component comp = super.getTableCellRendererComponent(table, value,
                isSelected, hasFocus, row, column);

            switch (column) {
                case 0: {
                    setText(message.GetSubject());
                    setHorizontalAlignment(SwingConstants.LEFT);
                    break;
                }
                case 1: {
                    setText(message.GetFrom());
                    setHorizontalAlignment(SwingConstants.LEFT);
                    break;
                }
                case 2: {
                    setText(message.GetTo());
                    setHorizontalAlignment(SwingConstants.LEFT);
                    break;
                }
                case 3: {
                    setText(AbstractApplication.GetDateFormatter().FormatDate(
                        new JulianDay(message.GetJulianDate()).GetGregorianDate())
                        + " "
                        + GetFormattedTimeInSeconds(message.GetTimeInSeconds()));
                    setHorizontalAlignment(SwingConstants.LEFT);
                    break;
                }
                case 4: {
                    // Sizes below 1024 show in bytes; larger ones in whole kilobytes rounded down,
                    // e.g. 2047 shows 1 KB.
                    if (message.GetSize() < 1024) {
                        setText(message.GetSize() + " B");
                    }
                    else {
                        setText(message.GetSize() / 1024 + " KB");
                    }
                    setHorizontalAlignment(SwingConstants.RIGHT);
                    break;
                }
            }

            // Unread messages are shown in bold in every column.
            if (!message.IsRead()) {
                setFont(mBoldFont);
            }
            else {
                setFont(mPlainFont);
            }
            return comp;
        }
    }
}
