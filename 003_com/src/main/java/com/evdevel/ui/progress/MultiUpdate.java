/*
 * Shows one table row per multiple-project update read from application storage, with progress,
 * start and estimated stop times, duration, source, user and status. Refresh reads the rows, fills
 * in each row's current name and HTML tooltip from the matching TaskProgress, swaps them into
 * mTableData and calls Sort, which orders mTableData with a ProgressComparator and copies it into
 * the table model. The renderer and mouse listeners index mTableData by table row, so it and the
 * model's copy must hold the same order, which each Sort restores. Clicking a header changes the
 * sort column and resorts, and LoadPrefs and SavePrefs keep sort column, order and column widths
 * in storage.
 */
package com.evdevel.ui.progress;

import com.evdevel.AbstractApplication;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.db.ProjectListItem;
import com.evdevel.db.TaskProgress;
import com.evdevel.db.TaskStatus;
import com.evdevel.ReportSettings;
import com.evdevel.project.AbstractProject;
import com.evdevel.sorting.ColumnComparator;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.util.PopupTriggerAdapter;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

public class MultiUpdate extends JPanel
{
	private JTable mTable;
	private AbstractProject mProject;
	/**
	 * Rows in display order; written only inside the event-thread runnables of Refresh and Sort,
	 * and read by the renderer and mouse listeners using table row indices.
	 */
	private ArrayList mTableData;
	/**
	 * These indices are shared by kColumnNames, the model, the comparator and the renderer, so
	 * they must follow the order of the kColumnNames entries.
	 */
	private static final int kListColumn = 0;
	private static final int kPercentColumn = 1;
	private static final int kStartAtColumn = 2;
	private static final int kEstimatedStopColumn = 3;
	private static final int kTimeToComplete = 4;
	private static final int kIPColumn = 5;
	private static final int kUserColumn = 6;
	private static final int kLaunchSourceColumn = 7;
	private static final int kStatusColumn = 8;
	/**
	 * The same comparator orders rows in Sort, tells ProgressHeaderRenderer which column gets the
	 * icon, and is read by SavePrefs, so one change here affects all three.
	 */
	private ColumnComparator mComparator;
	private static final String kSortColumn = "MultiUpdateSortColumn";
	private static final String kSortOrder = "MultiUpdateSortOrder";
	private static final String kColumnWidth = "MultiUpdateColumnWidth";
	private static String[] kColumnNames = {
		"prj.list", "kw.analysis.pr", 
		"progress.report.started", "progress.report.stop", 
		"time", "kw.analysis.ip", 
		"ftpbook.user", "launched.from", "status"
	};

	public MultiUpdate(AbstractProject inProject)
	{
		super(new BorderLayout());
		mProject = inProject;
		mTableData = new ArrayList();
		mTable = new JTable(new Model());
		mTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		AbstractUserInterface.setupTable(mTable);
		mTable.setDefaultRenderer(Object.class, new TableRenderer());
		mTable.setIntercellSpacing(new Dimension(0, 0));
		mTable.setShowGrid(false);
		add(new CustomScrollPane(mTable), BorderLayout.CENTER);
		mComparator = new ProgressComparator();
		mTable.getTableHeader().setDefaultRenderer(new ProgressHeaderRenderer(mComparator));
		mTable.getTableHeader().addMouseListener(new HeaderClickListener());
		mTable.addMouseListener(new RowMouseListener());
	}

	/**
	 * inItems must hold TaskProgress objects. Each stored row takes its selected name and status
	 * from the item whose task id equals the row's index; when several match, the last one wins,
	 * and with no match the row keeps its stored name and a status of -1.
	 */
	public void Refresh(DatabaseAccess inDB, ArrayList inItems)
	{
		// refresh multiple project update
		final ArrayList newData =
		                AbstractApplication.GetApplicationStorage().readMultipleProjectUpdates(true, inDB);
		// With nothing shown and nothing new the table is left untouched; if only the new list is
		// empty, the code goes on and empties the table.
		if (newData.size() == 0 && mTableData.size() == 0)
			return;
		for (int i = 0; i < newData.size(); i++)
		{
			ProjectListItem pli = (ProjectListItem)newData.get(i);
			byte taskStatus = -1;
			for (int j = 0; j < inItems.size(); j++)
			{
				TaskProgress item = (TaskProgress)inItems.get(j);
				if (item.getTaskId() == pli.getRowIndex())
				{
					pli.setSelectedName(item.getLabel());
					taskStatus = item.getState();
				}
			}
			// The tooltip is built here, off the event thread, and stored on the row before the
			// rows are swapped in.
			pli.setAnnotation(GetTooltipText(pli, taskStatus));
		}
		// The rows are swapped, sorted and handed to the model on the event thread, where the
		// table and its listeners read them.
		AbstractUserInterface.runOnEventThread(new Runnable()
		{
			public void run()
			{
				mTableData.clear();
				mTableData.addAll(newData);
			}
		});
		Sort();
	}

	/**
	 * Sorts mTableData in place, then copies it into the model and fires a full data change so
	 * every row is redrawn; the copy keeps the model in the order the renderer's tooltip lookup
	 * expects.
	 */
	public void Sort()
	{
		AbstractUserInterface.runOnEventThread(new Runnable()
		{
			public void run()
			{
				Collections.sort(mTableData, mComparator);
				((Model)mTable.getModel()).SetModelTableData(mTableData);
				((Model)mTable.getModel()).fireTableDataChanged();
			}
		});
	}

	/**
	 * Defaults are the start-time column (2), ascending false and 200 pixels per column. Width
	 * keys are the base key plus the column index, such as MultiUpdateColumnWidth3 for the
	 * estimated stop column. Only the comparator's settings change here, so the stored order takes
	 * effect at the next Sort.
	 */
	public void LoadPrefs()
	{
		ReportSettings prefs = AbstractApplication.GetApplicationStorage();
		int sortColumn = prefs.getInt(kSortColumn, 2);
		boolean sortOrder = prefs.getBoolean(kSortOrder, false);
		for (int i = 0; i < mTable.getColumnModel().getColumnCount(); i++)
		{
			int width = prefs.getInt(kColumnWidth + i, 200);
			// Setting the preferred width as well keeps the loaded width when the table lays out
			// its columns again.
			mTable.getColumnModel().getColumn(i).setWidth(width);
			mTable.getColumnModel().getColumn(i).setPreferredWidth(width);
		}
		mComparator.setSortColumn(sortColumn);
		mComparator.setAscending(sortOrder);
	}

	/**
	 * Writes under the same keys LoadPrefs reads, saving the widths as they stand after any user
	 * resizing.
	 */
	public void SavePrefs()
	{
		ReportSettings prefs = AbstractApplication.GetApplicationStorage();
		prefs.setInt(kSortColumn, mComparator.getSortColumn());
		prefs.setBoolean(kSortOrder, mComparator.isAscending());
		for (int i = 0; i < mTable.getColumnModel().getColumnCount(); i++)
		{
			prefs.setInt(kColumnWidth + i, mTable.getColumnModel().getColumn(i).getWidth());
		}
	}

	/**
	 * Kinds 1 and 3 map to localized labels; any other kind gives null, which shows as an empty
	 * cell and sorts before any label in the launch column.
	 */
	static String GetLaunchSource(int source)
	{
		switch (source)
		{
			case 1:
				return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "multiple.ui");
			case 3:
				return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "multiple.scheduler.update");
		}
		return null;
	}

	/**
	 * Builds an HTML table with one line per project, judged by position against the selected
	 * index: earlier ones are complete in green, the selected one shows taskStatus as a percent in
	 * red, and later ones are pending in grey. For example, names A, B and C with selected index 1
	 * and status 40 give A complete, B 40% complete, C pending.
	 */
	private String GetTooltipText(ProjectListItem pli, int taskStatus)
	{
		StringBuffer tooltipText = new StringBuffer("<html><b>"
		                + LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "projects")
		                + "</b>:<br><table cellspacing=1 cellpadding=0>");
		ArrayList names = pli.getProjectNames();
		for (int i = 0; i < names.size(); i++)
		{
			if (i < pli.getSelectedIndex())
			{
				tooltipText.append("<tr><td>");
				tooltipText.append((String)names.get(i));
				tooltipText.append("&nbsp;&nbsp; </td><td>");
				tooltipText.append(
				                "<font color=green>"
				                + LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "status.complete")
				                + "</font></td></tr>");
			}
			else if (i == pli.getSelectedIndex())
			{
				tooltipText.append("<tr><td>");
				tooltipText.append((String)names.get(i));
				tooltipText.append("&nbsp;&nbsp; </td><td>");
				tooltipText.append(
				                "<font color=red>"
				                + taskStatus + "% "
				                + LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "status.complete")
				                + "</font></td></tr>");
			}
			else
			{

				tooltipText.append("<tr><td>");
				tooltipText.append((String)names.get(i));
				tooltipText.append("&nbsp;&nbsp; </td><td>");
				tooltipText.append(
				                "<font color=grey>"
				                + LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "pending")
				                + "</font></td></tr>");
			}
		}
		tooltipText.append("</table></html>");
		return tooltipText.toString();
	}

	class RowMouseListener extends PopupTriggerAdapter
	{
		@Override
		public void onPopupTrigger(MouseEvent me)
		{
			int row = mTable.rowAtPoint(me.getPoint());
			// rowAtPoint gives -1 when the pointer is not over a row, such as the empty area below
			// the last row.
			if (row == -1)
			{
				return;
			}
			if (mTable.getSelectedRow() != row)
			{
				// With the single-selection mode set in the constructor, this replaces the current
				// selection with the clicked row.
				mTable.getSelectionModel().addSelectionInterval(row, row);
			}
			ProjectListItem task = (ProjectListItem)mTableData.get(row);
			AbstractAction[] events = mProject.GetUserInterface().GetLogEvents(task);
			// Rows that have no log actions get no menu.
			if (events == null)
			{
				return;
			}
			JPopupMenu menu = new JPopupMenu();
			for (int i = 0; i < events.length; i++)
			{
				menu.add(events[i]);
			}
			menu.show(me.getComponent(), me.getX(), me.getY());
		}

		@Override
		public void mousePressed(MouseEvent me)
		{
			super.mousePressed(me);
			// Single clicks are left to the base handling; only the second and later presses of a
			// multi-click run the first log action.
			if (me.getClickCount() <= 1)
				return;
			int row = mTable.rowAtPoint(me.getPoint());
			if (row == -1)
			{
				return;
			}
			if (mTable.getSelectedRow() != row)
			{
				mTable.getSelectionModel().addSelectionInterval(row, row);
			}
			ProjectListItem task = (ProjectListItem)mTableData.get(row);
			AbstractAction[] events = mProject.GetUserInterface().GetLogEvents(task);
			if (events == null)
			{
				return;
			}
			// The action receives a null event, so the first entry from GetLogEvents must work
			// without one.
			events[0].actionPerformed(null);
		}

	}

	class TableRenderer extends DefaultTableCellRenderer
	{
		@Override
		public Component getTableCellRendererComponent(
		                JTable table, Object value, boolean isSelected,
		                boolean hasFocus, int row, int column)
		{
			Component c = super.getTableCellRendererComponent(
			                      table, value, isSelected, hasFocus, row, column);
			if (column == kListColumn)
				setHorizontalAlignment(LEFT);
			else
				setHorizontalAlignment(CENTER);
			// Long cell values are taken as epoch milliseconds and shown as date and time.
			if (value instanceof Long)
			{
				Date d = new Date(((Long)value).longValue());
				// Selected rows get plain text, while unselected rows use HTML to draw the time
				// part in gray after the date and a spaced dash.
				if (isSelected)
				{
					setText(
					                AbstractApplication.GetDateFormatter().formatDate(d) + " - "
					                + AbstractApplication.GetDateFormatter().formatTime(d));
				}
				else
				{
					setText("<html>" + AbstractApplication.GetDateFormatter().formatDate(d) + "&nbsp;-&nbsp;"
					        + "<font color=gray>" + AbstractApplication.GetDateFormatter().formatTime(d)
					        + "</font></html>");
				}
			}
			// Selected cells keep the selection background set by the superclass; others
			// alternate, even rows in the table background and odd rows in the alternate color.
			if (!isSelected)
			{
				setBackground(row % 2 == 0 ? table.getBackground() : ReportHtmlHelper.getAlternateRowColor());
			}
			// The tooltip comes from mTableData at the same row index, which matches the model's
			// row after Sort.
			ProjectListItem pli = (ProjectListItem)mTableData.get(row);
			if (pli != null)
				setToolTipText(pli.getSummary());
			return c;
		}
	}

	private class HeaderClickListener extends MouseAdapter
	{
		@Override
		public void mouseClicked(MouseEvent me)
		{
			JTableHeader header = (JTableHeader)me.getSource();
			int colIndex = header.columnAtPoint(me.getPoint());
			// The view column index under the pointer is stored as the sort column as it is.
			mComparator.setSortColumn(colIndex);
			// Repainting the header lets ProgressHeaderRenderer move the sort icon to the new
			// column.
			header.repaint();
			Sort();
		}
	}

	static class ProgressComparator extends ColumnComparator
	{

		@Override
		protected int compareByColumn(Object firstObject, Object secondObject, int column, boolean ascending)
		{
			ProjectListItem pli1 = (ProjectListItem)firstObject;
			ProjectListItem pli2 = (ProjectListItem)secondObject;
			int compareResult = 0;
			long tmpDiff = 0;
			switch (column)
			{
			case kListColumn:
				String label1 = pli1.getLabelText();
				String label2 = pli2.getLabelText();
				compareResult = label1.compareToIgnoreCase(label2);
				break;
			case kPercentColumn:
				compareResult = pli1.getState() - pli2.getState();
				break;
			case kStartAtColumn:
				// The operands are reversed here, so with ascending true later start times sort
				// first; for example, starts of 100 and 200 give a diff of 100 and a result of 1,
				// placing the 200 row first.
				tmpDiff = pli2.getStartTime() - pli1.getStartTime();
				// The long difference is reduced to its sign instead of cast to int, because a
				// cast drops high bits: a gap of 4294967296 milliseconds would become 0 and two
				// different times would compare equal.
				compareResult = (tmpDiff > 0 ? 1 : (tmpDiff < 0 ? -1 : 0));
				break;
			case kEstimatedStopColumn:
				// Compares the same sum of last-modified and end time that the model shows as the
				// estimated stop, again with later values first when ascending.
				tmpDiff = pli2.getLastModified() + pli2.getEndTime() - pli1.getLastModified() - pli1.getEndTime();
				compareResult = (tmpDiff > 0 ? 1 : (tmpDiff < 0 ? -1 : 0));
				break;
			case kTimeToComplete:
				tmpDiff = pli1.getDuration() - pli2.getDuration();
				compareResult = (tmpDiff > 0 ? 1 : (tmpDiff < 0 ? -1 : 0));
				break;
			case kIPColumn:
				// IP text is compared case-sensitively, unlike the list and user columns.
				compareResult = pli1.getName().compareTo(pli2.getName());
				break;
			case kUserColumn:
				compareResult = pli1.getDescription().compareToIgnoreCase(pli2.getDescription());
				break;
			case kLaunchSourceColumn:
				String ls1 = GetLaunchSource(pli1.getKind());
				String ls2 = GetLaunchSource(pli2.getKind());
				// A kind without a label sorts before any label.
				compareResult = ls1 == null ? (ls2 == null ? 0 : -1) : ls2 == null ? 1 : ls1.compareTo(ls2);
				break;
			case kStatusColumn:
				String st1 = TaskStatus.getStatusText(pli1.getResult(), false, false);
				String st2 = TaskStatus.getStatusText(pli2.getResult(), false, false);
				compareResult = st1.compareTo(st2);
				break;
			}
			// Ascending false flips every result, so a start-time result of 1 becomes -1.
			return (ascending ? 1 : -1) * compareResult;
		}
	}

	static class Model extends AbstractTableModel
	{
		private ArrayList mModelTableData;

		/**
		 * Copies the row references into the model's own list, created on the first call; a null
		 * argument leaves the list empty.
		 */
		public void SetModelTableData(ArrayList inData)
		{
			if (mModelTableData == null)
				mModelTableData = new ArrayList();
			else
			{
				mModelTableData.clear();
			}
			if (inData != null)
			{
				mModelTableData.addAll(inData);
			}
		}

		public int getColumnCount()
		{
			return kColumnNames.length;
		}

		/**
		 * Name of columns
		 * 
		 * @param col
		 *            int
		 * @return String
		 */
		@Override
		public String getColumnName(int col)
		{
			return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), kColumnNames[col]);
		}

		public int getRowCount()
		{
			// Before the first SetModelTableData there is no list, so the table shows no rows.
			if (mModelTableData == null)
			{
				return 0;
			}
			return mModelTableData.size();
		}

		public Object getValueAt(int row, int col)
		{
			ProjectListItem pli = (ProjectListItem)mModelTableData.get(row);
			if (pli == null)
				return null;
			switch (col)
			{
			case kListColumn: //name
				// An empty label falls back to the localized update text, so a row always shows a
				// name.
				return pli.getLabelText().length() == 0
				                ? LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "ui.update")
				                : pli.getLabelText();
			case kPercentColumn: //percent
				// The selected index is zero-based, so state 40, index 1 and three project names
				// give "40% - 2 of 3".
				return pli.getState() + "% - " 
				                + (pli.getSelectedIndex() + 1) + " of " + pli.getProjectNames().size();
			case kStartAtColumn:
				return pli.getStartTime();
			case kEstimatedStopColumn:
				// The estimated stop is the sum of end time and last modified, the same sum the
				// comparator orders by.
				return pli.getEndTime() + pli.getLastModified();
			case kTimeToComplete:
				// Shown as formatted elapsed text, while the comparator sorts on the raw duration.
				return UpdateHistory.GetElapsedAsStr(pli.getDuration());
			case kIPColumn:
				return pli.getName();
			case kUserColumn:
				return pli.getDescription();
			case kLaunchSourceColumn:
				return GetLaunchSource(pli.getKind());
			case kStatusColumn:
				return TaskStatus.getStatusText(pli.getResult(), false, false);
			}
			return null;
		}
	}
}
