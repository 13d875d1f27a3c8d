/*
 * Shows a list of EmailMessage objects in a Swing table where every cell holds the whole message,
 * and TableRenderer picks the field to show by column index. Sorting state lives in one
 * MessageComparator shared by SetMessages, the header click listener and the header renderer,
 * which draws the sort icon. When data is replaced or re-sorted, the selection is restored by
 * message id. SelectMessageOrRow falls back to the old row number or to row 0.
 */
package com.evdevel.emailclient;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.JulianDay;
import com.evdevel.util.ReportHtmlHelper;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

public class MessageTable extends JTable
{
	private MessageComparator	mMessageComparator;

	/**
	 * Holds the type from the last SetMessages call; kNoTypeSelected means no call yet.
	 */
	private int	mSelectedType			= kNoTypeSelected;

	/**
	 * True when the old row number may be reused if the selected message is gone, which is on the
	 * first SetMessages call or when the type is unchanged.
	 */
	private boolean	mMoveToRow = false;
	
	private static final int kNoTypeSelected = -100;
	
	private static final String kTimeSeparator = ":";

	public MessageTable()
	{
		super();

		setDefaultRenderer(EmailMessage.messageClass, new TableRenderer());
		setShowVerticalLines(false);
		setShowHorizontalLines(false);
		setIntercellSpacing(new Dimension(0, 1));
		setRowHeight(18);
		setModel(new MessageTableModel(null));
		mMessageComparator = new MessageComparator();
		// Default order is by date, ascending.
		mMessageComparator.setSortColumn(MessageComparator.SORT_DATE);
		mMessageComparator.setAscending(true);
		// Keeps view column indexes equal to the SORT_ constants that the renderers and comparator
		// switch on.
		getTableHeader().setReorderingAllowed(false);
		getTableHeader().setDefaultRenderer(new HeaderRenderer());
		getTableHeader().addMouseListener(new HeaderClickListener());
		
	}

	public void SetComparatorCriteriaAndOrder(int aColumn, boolean anAscending)
	{
		mMessageComparator.setSortColumn(aColumn);
		mMessageComparator.setAscending(anAscending);
	}

	public int GetSelectedCriteria()
	{
		return mMessageComparator.getSortColumn();
	}

	public boolean GetOrder()
	{
		return mMessageComparator.isAscending();
	}

	public EmailMessage GetSelectedMessage()
	{
		int rowForSelectedMessage = getSelectedRow();
		if (rowForSelectedMessage == -1)
			return null;
		return ((MessageTableModel) getModel()).GetMessageAtRow(rowForSelectedMessage);
	}
	
	public Vector GetSelectedMessages()
	{
		
		Vector selectedMessagesVector = new Vector();
		int[] rows = getSelectedRows();
		if(rows == null)
			return selectedMessagesVector;
		if(rows.length == 0)
			return selectedMessagesVector;
		for(int i = 0; i < rows.length; i++){
			selectedMessagesVector.add(((MessageTableModel) getModel()).GetMessageAtRow(rows[i]));						
		}		
		return selectedMessagesVector;
	}
	

	public boolean HasAnyMovableEmailsSelected()
	{
		
		int[] rows = getSelectedRows();
		if ((rows == null) || (rows.length == 0)) {
			return false;
		}
		
		for(int i = 0; i < rows.length; i++){
			if( ((MessageTableModel) getModel()).GetMessageAtRow(rows[i]).isMovable()){				
				return true;
			}						
		}		
		return false;
	}

	public void SetMessages(Vector aVector, int aType)
	{
		SetMessages(aVector, aType, false);
	}

	/**
	 * The data is replaced and re-sorted before the selection is restored, so the selected row and
	 * id are captured first from the old rows. Passing true for fShouldNotSelectRow leaves the
	 * selection as Swing leaves it after the change event.
	 */
	public void SetMessages(Vector aVector, int aType, boolean fShouldNotSelectRow)
	{		
		// Switching to a different type drops the old row as a fallback, so a selected message
		// that is gone leads to row 0.
		if (mSelectedType == kNoTypeSelected)
			mMoveToRow = true;
		else
		mMoveToRow = (aType == mSelectedType);
		
		mSelectedType = aType;
		MessageTableModel model = (MessageTableModel) getModel();
		// The row index and id are read from the old data, before it is replaced and sorted.
		int rowToSelect = getSelectedRow();
		String messageId = GetSelectedMessage() != null ? GetSelectedMessage().getId() : null;
		model.SetData(aVector);

		model.Sort(mMessageComparator);
		tableChanged(new TableModelEvent(model));
		if(! fShouldNotSelectRow)
			SelectMessageOrRow(messageId, rowToSelect);
		repaint();
	}

	/**
	 * Splits seconds of day into hours, minutes and seconds, e.g. 47045 gives 13, 4 and 5. These
	 * are set on a calendar for the current day, and that time is formatted with the application's
	 * date formatter.
	 */
	public static String GetFormattedTimeInSeconds(int timeAsSeconds)
	{
		StringBuffer buffer = new StringBuffer();
		int tempHours = timeAsSeconds / (60 * 60);
		buffer.append(tempHours).append(kTimeSeparator);

		timeAsSeconds = timeAsSeconds % (60 * 60);
		int tempMin = timeAsSeconds / (60);
		buffer.append(tempMin).append(kTimeSeparator);

		timeAsSeconds = timeAsSeconds % 60;
		int tempSec = timeAsSeconds;
		buffer.append(tempSec);

		GregorianCalendar calendar = new GregorianCalendar();
		calendar.set(Calendar.HOUR_OF_DAY, tempHours);
		calendar.set(Calendar.MINUTE, tempMin);
		calendar.set(Calendar.SECOND, tempSec);

		return AbstractApplication.GetDateFormatter().formatTime(calendar.getTime());		
	}

	static class TableRenderer extends DefaultTableCellRenderer
	{
		private Font	mPlainFont;

		private Font	mBoldFont;

		public TableRenderer()
		{
			super();
			String fontFace = "Dialog";
			mPlainFont = new Font(fontFace, Font.PLAIN, 11);
			mBoldFont = new Font(fontFace, Font.BOLD, 11);
		}

		@Override
		public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean isSelected, boolean hasFocus, int aRow, int aColumn)
		{
			EmailMessage mInfo = (EmailMessage) aValue;
			if (!isSelected)
			{
				// DefaultTableCellRenderer keeps a colour set through setBackground as its
				// unselected background, so the stripe must be set before the superclass call.
				setBackground(ReportHtmlHelper.rowBackground(aRow, aTable));
			}
			Component c = super.getTableCellRendererComponent(aTable, aValue, isSelected, hasFocus, aRow, aColumn);

			if (aValue == null)
				return c;

			switch (aColumn)
			{
				case MessageComparator.SORT_SUBJECT:
					setText(mInfo.getSubject());
					setHorizontalAlignment(LEFT);
					break;
				case MessageComparator.SORT_FROM:
					setText(mInfo.getFrom());
					setHorizontalAlignment(LEFT);
					break;
				case MessageComparator.SORT_TO:
					setText(mInfo.getTo());
					setHorizontalAlignment(LEFT);
					break;
				case MessageComparator.SORT_DATE:
					setText(AbstractApplication.GetDateFormatter().formatDate(new JulianDay(mInfo.getJulianDay()).GetGregorianDate()) + " " + MessageTable.GetFormattedTimeInSeconds(mInfo.getTimeSeconds()));
					setHorizontalAlignment(LEFT);
					break;
				// Sizes under 1024 show in bytes, and larger ones in whole kilobytes rounded down,
				// e.g. 2500 shows "2 KB".
				case MessageComparator.SORT_SIZE:
					if (mInfo.getSize() < 1024)
						setText(mInfo.getSize() + " B");
					else
						setText(mInfo.getSize() / 1024 + " KB");
					setHorizontalAlignment(RIGHT);
					break;
			}

			// Unread messages are drawn bold, read ones plain.
			if (!mInfo.isRead())
			{
				setFont(mBoldFont);
			}
			else
			{
				setFont(mPlainFont);
			}
			return c;
		}
	}

	class HeaderRenderer extends DefaultTableCellRenderer
	{
		public HeaderRenderer()
		{
			super();
			setHorizontalAlignment(CENTER);
			setHorizontalTextPosition(LEFT);
		}

		@Override
		public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean isSelected, boolean hasFocus, int aRow, int aColumn)
		{
			if (aTable != null)
			{
				JTableHeader header = aTable.getTableHeader();
				if (header != null)
				{
					setForeground(header.getForeground());
					setBackground(header.getBackground());
					// The sorted column shows the goto icon when ascending and the ok icon when
					// descending; other columns show no icon.
					if (aColumn == mMessageComparator.getSortColumn()){
						setIcon(mMessageComparator.isAscending() ? AbstractUserInterface.getGotoIcon() : AbstractUserInterface.getOkIcon());
					}else	setIcon(null);
				}
			}
			setText((aValue == null) ? "" : aValue.toString());
			setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			return this;
		}
	}

	/**
	 * A click only changes the sort column; the ascending flag stays as it was.
	 */
	class HeaderClickListener extends MouseAdapter
	{
		@Override
		public void mouseClicked(MouseEvent event)
		{

			JTableHeader header = (JTableHeader) event.getSource();
			int column = header.columnAtPoint(event.getPoint());
			mMessageComparator.setSortColumn(column);
			MessageTableModel model = (MessageTableModel) getModel();
			int rowToSelect = getSelectedRow();
			EmailMessage mes = GetSelectedMessage();
			String messageID = mes != null ? mes.getId() : null;
			model.Sort(mMessageComparator);
			SelectMessageOrRow(messageID, rowToSelect);
			repaint();
			header.repaint();
		}
	}

	/**
	 * Looks up aMessageID case-insensitively among the current rows. If it is not found, aRow is
	 * used only when mMoveToRow is set. Any row outside the table becomes 0, and when the table
	 * has rows, that row alone is selected and scrolled into view.
	 */
	public void SelectMessageOrRow(String aMessageID, int aRow)
	{
		MessageTableModel model = (MessageTableModel) getModel();
		int rowToChange = mMoveToRow ? aRow : -1;		
		if (aMessageID != null){
			for (int i = 0; i < model.getRowCount(); i++)	{
				EmailMessage mInfo = model.GetMessageAtRow(i);
				if (mInfo == null)
					return;
				if (aMessageID.equalsIgnoreCase(mInfo.getId()))	{
					rowToChange = i;
					break;
				}
			}					
		}
		if(rowToChange >= getRowCount() || rowToChange < 0)			rowToChange = 0;
		if(getRowCount() > 0){	
			// Replaces the current selection.
			getSelectionModel().setSelectionInterval(rowToChange, rowToChange);
			Rectangle rect = getCellRect(rowToChange, 0, true);
			if(rect != null)	scrollRectToVisible(rect);
		}
	}
}
