/*
 * Shows running multi-project updates as a sortable table inside a panel. Refresh reads the
 * progress entries that match a filter from application storage. It copies progress from the
 * active process with the same id onto each entry and builds that entry's tooltip. Then, on the
 * event thread, it replaces the row list and re-sorts it with the shared comparator. The model,
 * the renderer and the mouse listeners all read that one list by row index. Header clicks change
 * the sort column, and LoadPrefs and SavePrefs keep the sort column, the order and the column
 * widths in storage.
 */
package com.evdevel.ui.progress;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.sort.ColumnComparator;
import com.evdevel.db.ActiveProcess;
import com.evdevel.db.ProgressEntry;
import com.evdevel.db.ProgressFilter;
import com.evdevel.db.StatusText;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.util.PopupMouseAdapter;
import com.evdevel.util.ColorUtil;
import com.evdevel.util.Messages;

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
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

public class MultiUpdate extends JPanel
{
	private JTable mTable;
	private AbstractUserInterface mUI;
	/**
	 * Rows as ProgressEntry objects, in display order. The list is only changed from event-thread
	 * tasks and is read by index by the model, renderer and mouse listeners.
	 */
	private ArrayList mTableData;

	/**
	 * Column indexes shared by the model and the comparator; they must follow the order of
	 * kColumnNames.
	 */
	private final static int kListColumn    		= 0;
	private final static int kPercentColumn 		= 1;
	private final static int kStartAtColumn 		= 2;
	private final static int kEstimatedStopColumn 	= 3;
	private final static int kIPColumn		 		= 4;
	private final static int kUserColumn	 		= 5;
	private final static int kLaunchSourceColumn 	= 6;
	private final static int kStatusColumn 			= 7;

	private ColumnComparator mComparator;

	private final static String kSortColumn			= "MultiUpdateSortColumn";
	private final static String kSortOrder 			= "MultiUpdateSortOrder";
	/**
	 * Prefix for the per-column width keys; the column index is appended, giving one key for each
	 * of the eight columns.
	 */
	private final static String kColumnWidth 		= "MultiUpdateColumnWidth";

	/**
	 * Message keys for the header titles, resolved through Messages each time a column name is
	 * asked for.
	 */
	private static String [] kColumnNames = {"prj.list", "kw.analysis.pr",
											        "progress.report.started",
													"progress.report.stop",
													"kw.analysis.ip", "ftpbook.user", "launched.from",
													"status"};


	public MultiUpdate(AbstractUserInterface ui)
	{
		super(new BorderLayout());

		mUI = ui;


		mTableData = new ArrayList();

		mTable = new JTable(new Model());
		AbstractUserInterface.configureTable(mTable);
		mTable.setDefaultRenderer(Object.class, new TableRenderer());

		mTable.setIntercellSpacing(new Dimension(0,0));
		mTable.setShowGrid(false);

		add(new CustomScrollPane(mTable), BorderLayout.CENTER);

		// One comparator is handed to the header renderer too, so the header arrow follows the
		// comparator's current column and order.
		mComparator = new RowComparator();

		JTableHeader header = mTable.getTableHeader();
		header.setDefaultRenderer(new ProgressHeaderRenderer(mComparator));
		header.addMouseListener(new HeaderClickListener());

		mTable.addMouseListener( new RowMouseListener());
	}


	public void Refresh(ProgressFilter filter, ArrayList activeProcesses)
	{
		ApplicationStorage storage = AbstractApplication.GetApplicationStorage();

		final ArrayList listData = storage.getProgressEntries(true, filter);
		// With no entries now and none shown, there is nothing to clear, so the event-thread work
		// and the repaint are skipped.
		if (listData.size() == 0 && mTableData.size() == 0) return;

		for (int i = 0; i < listData.size(); i++)
		{
			ProgressEntry entry = (ProgressEntry)listData.get(i);

			// Stays -1 when no active process has this entry's id, so the tooltip then shows -1%
			// for the current project; if several processes match, the last one wins.
			int statusCode = -1;
			//retrieve progress details
			for (int j = 0; j < activeProcesses.size(); j++)
			{
				ActiveProcess process = (ActiveProcess)activeProcesses.get(j);
				if (process.getEntryId() == entry.getId())
				{
					entry.setProgress(process.getProgress());
					statusCode = process.getPercent();
				}
			}
			String tooltip = GetTooltipText(entry, statusCode);
			entry.setTooltip(tooltip);
		}

		// The list is swapped on the event thread so the table never reads it half-filled;
		// listData is final so the task can use it.
		AbstractUserInterface.runOnEventThread(new Runnable()
		{
			public void run()
			{
				mTableData.clear();
				mTableData.addAll(listData);
			}
		});

		// Requested after the swap has been handed to the event thread, so the new rows are the
		// ones that get sorted.
		Sort();
	}


	public void Sort()
	{
		// Sorting and the change notice both run on the event thread, so a paint never reads
		// rows while they are being reordered.
		AbstractUserInterface.runOnEventThread(new Runnable()
		{
			public void run()
			{
				Collections.sort(mTableData, mComparator);
				((Model)mTable.getModel()).fireTableDataChanged();
			}
		});
	}

	public void LoadPrefs()
	{
		ApplicationStorage storage = AbstractApplication.GetApplicationStorage();

		// Defaults are column 2 (start time), not ascending, and 200 pixels per column. Nothing is
		// re-sorted here; the stored order applies at the next Sort or Refresh.
		int sortColumn = storage.getInt(kSortColumn, 2);
		boolean ascending = storage.getBoolean(kSortOrder, false);

		for (int i = 0; i < mTable.getColumnModel().getColumnCount(); i++)
		{
			int width = storage.getInt(kColumnWidth + i, 200);

			// Both widths are set so the stored width holds when the column model lays the columns
			// out again.
			mTable.getColumnModel().getColumn(i).setWidth(width);
			mTable.getColumnModel().getColumn(i).setPreferredWidth(width);
		}

		mComparator.setSortColumn(sortColumn);
		mComparator.setAscending(ascending);
	}

	public void SavePrefs()
	{
		ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
		storage.setInt(kSortColumn, mComparator.getSortColumn());
		storage.setBoolean(kSortOrder, mComparator.isAscending());

		for (int i = 0; i < mTable.getColumnModel().getColumnCount(); i++)
		{
			// Widths are stored by position in the column model, under the same keys LoadPrefs
			// reads back.
			storage.setInt(kColumnWidth + i, mTable.getColumnModel().getColumn(i).getWidth());
		}

	}

	/**
	 * Only codes 1 and 3 have a label; any other code yields null, which the launch-source sort
	 * orders before any label.
	 */
	static String GetLaunchSource(int value)
	{
		switch (value)
		{
			case 1:
				return Messages.get("multiple.ui");
			case 3:
				return Messages.get("multiple.scheduler.update");
		}

		return null;
	}

	class Model extends AbstractTableModel
	{
		public int getColumnCount()
		{
			return kColumnNames.length;
		}

		public String getColumnName(int column)
		{
			return Messages.get(kColumnNames[column]);
		}

		public int getRowCount()
		{
			if (mTableData == null) return 0;
			return mTableData.size();
		}

		public Object getValueAt(int row, int column)
		{
			ProgressEntry entry = (ProgressEntry)mTableData.get(row);
			if (entry == null) return null;

			switch(column)
			{
				case kListColumn:
					// An entry with an empty list name is shown with the generic update label.
					return entry.getListName().length() == 0 ?
								Messages.get("ui.update")
								: entry.getListName();

				case kPercentColumn:
					// Example: 40 percent on the second of three projects (index 1) reads "40% - 2
					// of 3"; the index is zero-based, hence the +1.
					return entry.getPercent() + "% - " + (entry.getCurrentProjectIndex()+1) + " of " + entry.getProjects().size();

				case kStartAtColumn:
					// Times are returned as Long so TableRenderer recognizes them and formats them
					// as dates.
					return new Long(entry.getStartTime());

				case kEstimatedStopColumn:
					// The estimated stop is the last update time plus the remaining time, and the
					// renderer passes it to Date as milliseconds.
					return new Long(entry.getLastUpdateTime() + entry.getRemainingTime());

				case kIPColumn:
					return entry.getIp();

				case kUserColumn:
					return entry.getUser();

				case kLaunchSourceColumn:
					return GetLaunchSource(entry.getLaunchSource());

				case kStatusColumn:
					return StatusText.getText(entry.getStatus(), false, false);
			}
			// Unknown column indexes give an empty cell.
			return null;

		}
	}

	private class HeaderClickListener extends MouseAdapter
	{
		public void mouseClicked(MouseEvent event)
	   	{
			JTableHeader header = (JTableHeader)event.getSource();
			int column = header.columnAtPoint(event.getPoint());

			// The comparator decides what choosing this column means; the header is repainted to
			// move the arrow, then the rows are re-sorted.
			mComparator.setSortColumn(column);
			header.repaint();
			Sort();
		}
	}

	class TableRenderer extends DefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
												boolean isFocused, int row, int column)
		{
			DefaultTableCellRenderer comp = (DefaultTableCellRenderer)super.getTableCellRendererComponent(table, value, isSelected, isFocused, row, column);

			// Only the list column is left-aligned; every other column is centred.
			if (column == 0) comp.setHorizontalAlignment(SwingConstants.LEFT);
			else comp.setHorizontalAlignment(SwingConstants.CENTER);

			// change times to a more readable format
			if (value instanceof Long)
			{
				Date dateTime = new Date(((Long)value).longValue());
				// Selected rows get plain text, while unselected rows use HTML to grey out the
				// time part.
				if (isSelected)
					comp.setText(AbstractApplication.GetDateFormatter().formatDate(dateTime) + " - " + AbstractApplication.GetDateFormatter().formatTime(dateTime));
				else
					comp.setText("<html>"+ AbstractApplication.GetDateFormatter().formatDate(dateTime) + "&nbsp;-&nbsp;<font color=gray>" +
							 			AbstractApplication.GetDateFormatter().formatTime(dateTime) + "</font></html>");
			}

			if (!isSelected)
			{
				// Odd rows get the alternate colour for striping; selected rows keep the selection
				// background set by the base renderer.
				comp.setBackground(row % 2 == 0 ? table.getBackground() : ColorUtil.getAlternateRowColor());
			}

			// The row index is used directly into mTableData, so the tooltip comes from the entry
			// at that position.
			ProgressEntry entry = (ProgressEntry)mTableData.get(row);
			if (entry != null)
				comp.setToolTipText(entry.getTooltip());

			return comp;
		}
	}

	class RowComparator extends ColumnComparator
	{
		/**
		 * Columns without a case compare equal. The result is kept when update is true and negated
		 * otherwise.
		 */
		@Override
		protected int compareByColumn(Object obj1, Object obj2, int column, boolean update)
		{
			ProgressEntry entry1 = (ProgressEntry)obj1;
			ProgressEntry entry2 = (ProgressEntry)obj2;

			int result = 0;

			switch (column)
			{
				case kListColumn:
						result = entry1.getListName().compareToIgnoreCase(entry2.getListName());
						break;

				case kIPColumn:
						result = entry1.getIp().compareTo(entry2.getIp());
						break;

				case kUserColumn:
						result = entry1.getUser().compareToIgnoreCase(entry2.getUser());
						break;

				case kStatusColumn:
						result = StatusText.getText(entry1.getStatus(), false, false).compareTo(StatusText.getText(entry2.getStatus(), false, false));
						break;

				case kLaunchSourceColumn:
						String source1 = GetLaunchSource(entry1.getLaunchSource());
						String source2 = GetLaunchSource(entry2.getLaunchSource());
						// A missing launch-source label sorts before any label, and two missing
						// labels compare equal.
						result = source1 == null ? (source2 == null ? 0 : -1) : source2 == null ? 1 : source1.compareTo(source2);
						break;

				case kPercentColumn:
						result = entry1.getPercent() - entry2.getPercent();
						break;

				case kStartAtColumn:
						// Times are compared by the sign of a long difference, which a cast to int
						// could flip. The operands are reversed: with starts at 100 and 200, diff
						// is 100 and the result is 1, so the earlier start sorts after the later
						// one before the update flag is applied.
						long diff = (entry2.getStartTime() - entry1.getStartTime());
						result = diff > 0 ? 1 : diff < 0 ? -1 : 0;
						break;

				case kEstimatedStopColumn:
						// The same reversed sign test, applied to the estimated stop (last update
						// plus remaining time), the value the model shows.
						diff = (entry2.getRemainingTime() +  entry2.getLastUpdateTime()) -
						 	   (entry1.getRemainingTime() + entry1.getLastUpdateTime());

						result = diff > 0 ? 1 : diff < 0 ? -1 : 0;
						break;

			}

			if (update) result = 1 * result;
			else result = -1 * result;

			return result;
		}

	}

	class RowMouseListener extends PopupMouseAdapter
	{
		@Override
		public void onPopup(MouseEvent event)
		{
			// rowAtPoint gives -1 below the last row, and no menu is shown there.
			int index = mTable.rowAtPoint(event.getPoint());
			if (index == -1) return;

			// The clicked row is added to the selection rather than replacing it, unless it is
			// already the selected row.
			if (mTable.getSelectedRow() != index)
				mTable.getSelectionModel().addSelectionInterval(index, index);

			ProgressEntry entry = (ProgressEntry)mTableData.get(index);

			// The user interface supplies the actions for this entry; a null result means no menu.
			AbstractAction actions[] = mUI.GetLogEvents(entry);
			if (actions == null) return;

			JPopupMenu popupMenu = new JPopupMenu();

			for (int i = 0; i < actions.length; i++)
			{
				popupMenu.add(actions[i]);
			}

			popupMenu.show(event.getComponent(), event.getX(), event.getY());
		}


		public void mousePressed(MouseEvent event)
		{
			// The press goes to the base adapter first; only a double or later click continues
			// here.
			super.mousePressed(event);
			if (event.getClickCount() <= 1) return;

			int index = mTable.rowAtPoint(event.getPoint());
			if (index == -1) return;

			if (mTable.getSelectedRow() != index)
				mTable.getSelectionModel().addSelectionInterval(index, index);

			ProgressEntry entry = (ProgressEntry)mTableData.get(index);

			AbstractAction actions[] = mUI.GetLogEvents(entry);
			if (actions == null) return;

			// A double-click runs the first supplied action, with no event object.
			actions[0].actionPerformed(null);
		}

	}

	/**
	 * Builds an HTML table with one row per project. Projects before the current index show as
	 * complete in green, the current one shows the given percent in red, and later ones show as
	 * pending in grey.
	 */
	private String GetTooltipText(ProgressEntry progressEntry, int percent)
	{
		StringBuffer tip = new StringBuffer("<html><b>" + Messages.get("projects") + "</b>:<br><table cellspacing=1 cellpadding=0>");

		ArrayList projectList = progressEntry.getProjects();
		for (int i = 0; i < projectList.size(); i++)
		{
			if (i < progressEntry.getCurrentProjectIndex())
			{
				tip.append("<tr><td>");
				tip.append((String)projectList.get(i));
				tip.append("&nbsp;&nbsp; </td><td>");
				tip.append("<font color=green>" + Messages.get("status.complete") + "</font></td></tr>");
			}
			else if (i == progressEntry.getCurrentProjectIndex() )
			{
				tip.append("<tr><td>");
				tip.append((String)projectList.get(i));
				tip.append("&nbsp;&nbsp; </td><td>");
				tip.append("<font color=red>").append(percent).append("% ").append(Messages.get("status.complete")).append("</font></td></tr>");
			}
			else
			{
				tip.append("<tr><td>");
				tip.append((String)projectList.get(i));
				tip.append("&nbsp;&nbsp; </td><td>");
				tip.append("<font color=grey>" + Messages.get("pending") + "</font></td></tr>");
			}
		}

		tip.append("</table></html>");
		return tip.toString();

	}
}
