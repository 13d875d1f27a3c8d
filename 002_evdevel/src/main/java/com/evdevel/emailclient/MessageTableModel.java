package com.evdevel.emailclient;

import com.evdevel.AbstractApplication;
import com.evdevel.util.Messages;

import java.util.Collections;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * The table model corresponding to the <code>MessageTable</code> class.
 */
public class MessageTableModel extends AbstractTableModel {
    /**
     * Holds the rows in display order; Sort reorders it in place, so row indexes change after each
     * sort.
     */
    public Vector mMessages = new Vector();

    /**
     * Column titles are looked up once, when the class loads, from the application's resource
     * bundle.
     */
    final private static String[] kColumns = {
        Messages.GetString(AbstractApplication.GetResourceBundle(),
            "email.subject1"),
        Messages.GetString(AbstractApplication.GetResourceBundle(),
            "email.from"),
        Messages.GetString(AbstractApplication.GetResourceBundle(),
            "email.to"),
        Messages.GetString(AbstractApplication.GetResourceBundle(),
            "email.date"),
        Messages.GetString(AbstractApplication.GetResourceBundle(),
            "email.size")};

    /**
     * Create a new model for the given list of messages.
     */
    public MessageTableModel(Vector messages) {
        // We keep a copy of the given list so that the user of this
        // model can still use it.
        if (messages != null) {
            mMessages.addAll(messages);
        }
    }

    /**
     * Change the messages contained in this model.
     */
    public void SetData(Vector messages) {
        // Copies the caller's messages, so later changes to the caller's Vector do not alter the
        // rows; null leaves the model empty.
        mMessages.clear();
        // We keep a copy of the given list so that the user of this
        // model can still use it.
        if (messages != null) {
            mMessages.addAll(messages);
        }
    }

    /**
     * Get the message at the given row.
     */
    public EmailMessage GetMessageAtRow(int rowIndex) {
        // Out of range indexes return null rather than throwing.
        if (rowIndex < mMessages.size() && rowIndex >= 0) {
            EmailMessage message = (EmailMessage) mMessages.get(rowIndex);
            return message;
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.table.TableModel#getRowCount()
     */
    public int getRowCount() {
        return mMessages.size();
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount() {
        return kColumns.length;
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.table.AbstractTableModel#getColumnName(int)
     */
    public String getColumnName(int columnIndex) {
        return kColumns[columnIndex];
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
     */
    public Class getColumnClass(int columnIndex) {
        return EmailMessage.kMessageClass;
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Each cell's value is the whole message; the renderer picks the field by column.
        EmailMessage message = GetMessageAtRow(rowIndex);
        return message;
    }

    /**
     * Sort the messages using the given comparator.
     */
    public void Sort(MessageComparator comparator) {
        // The sort is stable, so messages that compare equal keep their relative order.
        Collections.sort(mMessages, comparator);
    }
}
