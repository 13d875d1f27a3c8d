/*
 * Supplies rows to MessageTable from its own vector of EmailMessage objects, returning the whole
 * message for every cell of a row so the renderer picks the field. Column titles come from the
 * resource bundle in the order of the MessageComparator SORT_ constants. Sort reorders the vector
 * in place.
 */
package com.evdevel.emailclient;

import com.evdevel.AbstractApplication;
import com.evdevel.util.LocalizedStrings;

import java.util.Collections;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class MessageTableModel extends AbstractTableModel
{
	public Vector	mMessages	= new Vector();

	private static final String [] kColumns =
										{ LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "email.subject1"),
							   			 LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "email.from"),
							   			 LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "email.to"),
							   			 LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "date"),
							   			 LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "email.size")
		};

	public MessageTableModel(Vector aVector)
	{
		if (aVector != null)
			mMessages.addAll(aVector);
	}

	/**
	 * Copies the given messages, so sorting never reorders the caller's vector; null leaves the
	 * model empty.
	 */
	public void SetData(Vector aVector)
	{
		mMessages.clear();
		if (aVector != null)
			mMessages.addAll(aVector);
	}

	/**
	 * Rows outside the vector give null rather than an exception.
	 */
	public EmailMessage GetMessageAtRow(int aRow)
	{
		if (aRow < mMessages.size() && aRow >= 0)
			return (EmailMessage) mMessages.get(aRow);
		return null;
	}

	public int getRowCount()
	{
		return mMessages.size();
	}

	public int getColumnCount()
	{
		return kColumns.length;
	}

	@Override
	public String getColumnName(int aColumn)
	{		
		return kColumns[aColumn];
	}

	@Override
	public Class getColumnClass(int aColumn)
	{		
		return EmailMessage.messageClass;
	}

	public Object getValueAt(int aRow, int aColumn)
	{
		return GetMessageAtRow(aRow);
	}

	/**
	 * Collections.sort is stable, so messages that are equal on the sort column keep their
	 * previous relative order.
	 */
	public void Sort(MessageComparator aSortTask)
	{
		Collections.sort(mMessages, aSortTask);
	}
}
