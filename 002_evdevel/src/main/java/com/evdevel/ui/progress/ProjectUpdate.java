/*
 * Lists the active processes from application storage in a sortable Swing table with a right-click
 * menu. Refresh fetches the list, Merge reconciles it on the event thread with the rows already
 * shown (keyed by start time), and Sort reorders them with the shared RowComparator before telling
 * the table the data changed. The model, renderer and both mouse listeners all read the same
 * mTableData list, and a table row index is used directly as a list index. LoadPrefs and SavePrefs
 * persist the sort column, sort order and column widths.
 */
package com.evdevel.ui.progress;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.BackgroundTask;
import com.evdevel.comparators.ColumnComparator;
import com.evdevel.db.ActiveProcess;
import com.evdevel.db.ProgressFilter;
import com.evdevel.db.StatusText;
import com.evdevel.project.CurrentProject;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.util.PopupTrigger;
import com.evdevel.util.ColorUtil;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

public class ProjectUpdate extends JPanel
{
	private JTable mTable;
	private ArrayList mTableData;
	/**
	 * Maps each start time (Long) to the ActiveProcess object held in mTableData, so start time is
	 * the row identity: two processes with the same start time share one row.
	 */
	private HashMap mStartAtToUpdate;
	/**
	 * Start times seen in the latest Merge; cleared at the start of each merge and used to find
	 * rows that have disappeared.
	 */
	private HashSet mAddedIds;
	private AbstractUserInterface mUI;

	private static final String kSortColumn = "ProjectUpdateSortColumn";
	private static final String kSortOrder = "ProjectUpdateSortOrder";
	/**
	 * Suffixed with the column index, so column 3 is stored under "ProjectUpdateColumnWidth3".
	 */
	private static final String kColumnWidth = "ProjectUpdateColumnWidth";

	// table headers columns
	private static final int kProjectColumn = 0;
	/**
	 * These indices must match the order of kColumnNames and the switches in Model and
	 * RowComparator.
	 */
	private static final int kPercentColumn = 1;
	private static final int kStartAtColumn = 2;
	private static final int kEstimatedStopColumn = 3;
	private static final int kIPColumn = 4;
	private static final int kUserColumn = 5;
	private static final int kLaunchSourceColumn = 6;
	private static final int kStatusColumn = 7;
	private ColumnComparator mComparator;

	/**
	 * Message keys, resolved through Messages.get when the header asks for a column name.
	 */
	private static String kColumnNames[] = {
		"prj.menu",
		"kw.analysis.pr",
		"progress.report.started",
		"progress.report.stop",
		"kw.analysis.ip",
		"ftpbook.user",
		"launched.from",
		"status"
	};

	public ProjectUpdate(AbstractUserInterface ui)
	{
		super(new BorderLayout());

		mUI = ui;
		// Created before the model, since Model reads this list.
		mTableData = new ArrayList();
		mTable = new JTable(new Model());
		AbstractUserInterface.configureTable(mTable);
		mTable.setDefaultRenderer(Object.class, new TableRenderer());
		mTable.setIntercellSpacing(new Dimension(0,0));
		mTable.setShowGrid(false);
		add(new CustomScrollPane(mTable), BorderLayout.CENTER);
		// The same comparator instance drives the header renderer and Sort, so the header shows
		// the order actually applied.
		mComparator = new RowComparator();
		mTable.getTableHeader().setDefaultRenderer(new ProgressHeaderRenderer(mComparator));
		mTable.getTableHeader().addMouseListener(new HeaderClickListener());
		mTable.addMouseListener(new TablePopupListener());
		mStartAtToUpdate = new HashMap();
		mAddedIds = new HashSet(); // used during refresh
	}

	public void LoadPrefs()
	{
		ApplicationStorage prefs = AbstractApplication.GetApplicationStorage();
		// With nothing stored, the table sorts by start time, not ascending, and each column width
		// defaults to 200.
		int sortColumn = prefs.getInt(kSortColumn, kStartAtColumn);
		boolean ascending = prefs.getBoolean(kSortOrder, false);

		for(int i = 0; i < mTable.getColumnModel().getColumnCount(); i++)
		{
            int w = prefs.getInt(kColumnWidth + i, 200);
			mTable.getColumnModel().getColumn(i).setWidth(w);
			mTable.getColumnModel().getColumn(i).setPreferredWidth(w);
		}

		// Only sets the comparator; rows are reordered on the next Sort call.
		mComparator.setColumn(sortColumn);
		mComparator.setAscending(ascending);
	}

	public void SavePrefs()
	{
		ApplicationStorage prefs = AbstractApplication.GetApplicationStorage();

		prefs.putInt(kSortColumn, mComparator.getColumn());
		prefs.putBoolean(kSortOrder, mComparator.isAscending());

		for(int i = 0; i < mTable.getColumnModel().getColumnCount(); i++)
		{
			// Saves getWidth per column index, which LoadPrefs applies as both width and preferred
			// width.
			prefs.putInt(kColumnWidth + i, mTable.getColumnModel().getColumn(i).getWidth());
		}
	}

	public ArrayList Refresh(ProgressFilter filter)
	{
		ArrayList list = AbstractApplication.GetApplicationStorage().getActiveProcesses(true, filter);

		// Nothing is scheduled when the table is empty and stays empty.
		if(mTableData.size() == 0 && list.size() == 0)
		{
			return list;
		}

		// The rows are merged and sorted on the event thread, where the table reads them.
		final ArrayList newList = list;
		// The fetched list is both returned to the caller and handed to Merge.
		AbstractUserInterface.runOnEventThread(new Runnable(){
			public void run()
			{
				Merge(newList);
			}
		});
		return list;
	}

	private void Merge(ArrayList list)
	{
		// add new entries, update the known ones
		mAddedIds.clear();
		for(int i = 0; i < list.size(); i++)
		{
			ActiveProcess proc = (ActiveProcess)list.get(i);
			// Looks the row up by start time to decide between adding and updating.
			ActiveProcess old = (ActiveProcess)mStartAtToUpdate.get(proc.getStartedAt());

			if(old == null)
			{
				mTableData.add(proc);
				mStartAtToUpdate.put(proc.getStartedAt(), proc);
			}
			else
			{
				// The object already in mTableData and the map stays in place; the fresh entry is
				// passed its old counterpart through update.
				proc.update(old);
			}

			mAddedIds.add(proc.getStartedAt());
		}

		// remove old entries
		HashSet keys = new HashSet(mStartAtToUpdate.keySet());
		for(Iterator keysIter = keys.iterator(); keysIter.hasNext();)
		{
			Long key = (Long)keysIter.next();

			if(!mAddedIds.contains(key))
			{
				// remove returns the stored process, which is then removed from the list; a key
				// absent from this refresh drops its row.
				mTableData.remove(mStartAtToUpdate.remove(key));
			}
		}

		// Runs after both the adds and the removals, so the table is notified once per merge.
		Sort();
	}

	public void Sort()
	{
		// Sorting and the change notification both run on the event thread, where the table
		// reads the list.
		AbstractUserInterface.runOnEventThread(new Runnable(){
			public void run()
			{
				Collections.sort(mTableData, mComparator);
				((Model)mTable.getModel()).fireTableDataChanged();
			}
		});
	}

	/**
	 * Returns null for any code outside 0 to 3; such a cell renders empty.
	 */
	static String GetLaunchSource(int code)
	{
		switch(code)
		{
			case 0:
				return Messages.get("simple.ui");
			case 1:
				return Messages.get("multiple.ui");
			case 2:
				return Messages.get("simple.scheduler");
			case 3:
				return Messages.get("multiple.scheduler.update");
		}
		return null;
	}

	class TablePopupListener extends PopupTrigger
	{
		@Override
		public void maybeShowPopup(MouseEvent e)
		{
			// rowAtPoint gives -1 for a click below the last row, and no menu is shown then.
			int row = mTable.rowAtPoint(e.getPoint());

			if(row == -1)
			{
				return;
			}

			if(mTable.getSelectedRow() != row)
			{
				// Adds the clicked row to the selection rather than replacing it.
				mTable.getSelectionModel().addSelectionInterval(row, row);
			}

			final ActiveProcess process = (ActiveProcess)mTableData.get(row);
			JPopupMenu menu = new JPopupMenu();

			JMenuItem item = new JMenuItem(Messages.get("o.d"));
			item.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e)
				{
					// The right check and the stop call run on a BackgroundTask, off the event
					// thread, when the item is chosen rather than when the menu is built.
					new BackgroundTask(){public void run()
					{
						if(!AbstractApplication.GetUserAccessGroup().HasRight(6))
						{
							JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(),
								Messages.get("no.rights"), Messages.get("warning"), JOptionPane.WARNING_MESSAGE);
							return;
						}

						// The process of the current project is stopped through the UI's project;
						// any other through application storage.
						if(process.getStartedAt() == CurrentProject.getCurrentId())
						{
							mUI.getProject().StopGathering();
						}
						else
						{
							AbstractApplication.GetApplicationStorage().stopProcess(process);
						}
					}}.start();
				}
			});
			menu.add(item);

			// GetLogEvents may return null, in which case neither the separator nor any log items
			// are added.
			AbstractAction[] actions = mUI.GetLogEvents(process);
			if(actions != null)
			{
				menu.addSeparator();
				for(int i = 0; i < actions.length; i++)
				{
					menu.add(actions[i]);
				}
			}

			menu.show(e.getComponent(), e.getX(), e.getY());
		}

		public void mousePressed(MouseEvent e)
		{
			super.mousePressed(e);

			// Single presses end here; only a double press or more goes on to run an action.
			if(e.getClickCount() <= 1)
			{
				return;
			}

			int row = mTable.rowAtPoint(e.getPoint());

			if(row == -1)
			{
				return;
			}

			if(mTable.getSelectedRow() != row)
			{
				mTable.getSelectionModel().addSelectionInterval(row, row);
			}

			final ActiveProcess process = (ActiveProcess)mTableData.get(row);

			AbstractAction[] actions = mUI.GetLogEvents(process);
			// With no actions the double click does nothing; otherwise the first action is run as
			// the default one.
			if(actions == null)
			{
				return;
			}

			// first action is the default one
			actions[0].actionPerformed(null);
		}
	}

	private class HeaderClickListener extends MouseAdapter
	{
		public void mouseClicked(MouseEvent e)
		{
			JTableHeader header = (JTableHeader)e.getSource();
			int vcolumn = header.columnAtPoint(e.getPoint());
			// Passes the view column index; the comparator keeps the column and order state used
			// by Sort.
			mComparator.setColumn(vcolumn);
			header.repaint();
			Sort();
		}
	}

	class RowComparator extends ColumnComparator
	{
		@Override
		protected int compareRows(Object o1, Object o2, int column, boolean ascending)
		{
			ActiveProcess a = (ActiveProcess)o1;
			ActiveProcess b = (ActiveProcess)o2;
			int result = 0;

			switch(column)
			{
				case kProjectColumn:
					result = a.getProjectName().compareToIgnoreCase(b.getProjectName());
					break;
				case kPercentColumn:
					// Plain int subtraction is enough for percent values.
					result = a.getPercent() - b.getPercent();
					break;
				case kStartAtColumn:
				{
					// Subtracts a from b and keeps only the sign, which avoids overflow when
					// casting a long difference to int. With a started at 100 and b at 200, diff
					// is 100 and result is 1, so when ascending is true the later start sorts
					// first.
					long diff = b.getStartedAt() - a.getStartedAt();
					result = diff > 0 ? 1 : (diff < 0 ? -1 : 0);
				}
				break;
				case kEstimatedStopColumn:
				{
					// Orders by estimated stop, elapsed plus remaining time (the same value the
					// cell shows), with the same reversed sign as the start column.
					long diff = b.getRemainingTime() + b.getElapsedTime() - a.getRemainingTime() - a.getElapsedTime();
					result = diff > 0 ? 1 : (diff < 0 ? -1 : 0);
				}
				break;
				case kIPColumn:
					result = a.getIp().compareTo(b.getIp());
					break;
				case kUserColumn:
					result = a.getUserName().compareToIgnoreCase(b.getUserName());
					break;
				case kLaunchSourceColumn:
					// Compares the displayed launch source texts, not the raw codes.
					result = GetLaunchSource(a.getLaunchSourceCode()).compareTo(GetLaunchSource(b.getLaunchSourceCode()));
					break;
				case kStatusColumn:
					result = StatusText.format(a.getStatus(), false, true).compareTo(
						StatusText.format(b.getStatus(), false, true));
					break;
			}

			// Flips the sign when the order is not ascending.
			return (ascending ? 1 : -1) * result;
		}
	}

	/**
	 * Table model listing the running processes.
	 */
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
			if(mTableData == null)
			{
				return 0;
			}

			return mTableData.size();
		}

		public Object getValueAt(int row, int column)
		{
			ActiveProcess process = (ActiveProcess)mTableData.get(row);

			if(process == null)
			{
				return null;
			}

			switch(column)
			{
				case kProjectColumn:
					return process.getProjectName();
				case kPercentColumn:
				    // Shown as text such as "42%"; sorting uses the int percent, so 9% still sorts
				    // below 10%.
				    return process.getPercent() + "%";
				case kStartAtColumn:
				    // Returned as Long so TableRenderer formats it as a date and time.
				    return new Long(process.getStartedAt());
				case kEstimatedStopColumn:
				    return new Long(process. getElapsedTime() + process.getRemainingTime());
				case kIPColumn:
				    return process.getIp();
				case kUserColumn:
				    return process.getUserName();
				case kLaunchSourceColumn:
				    return GetLaunchSource(process.getLaunchSourceCode());
				case kStatusColumn:
				    return StatusText.format(process.getStatus(), false, true);
			}

			return null;
		}
	}

	class TableRenderer extends DefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			// Project names are left aligned and every other column is centred.
			if(column == kProjectColumn)
			{
				setHorizontalAlignment(JLabel.LEFT);
			}
			else
			{
				setHorizontalAlignment(JLabel.CENTER);
			}

			// Only the two time columns return Long values. Selected rows get plain text, others
			// an HTML label with the time in grey.
			if(value instanceof Long)
			{
				Date d = new Date(((Long)value).longValue());
				if(isSelected)
				{
					setText(AbstractApplication.GetDateFormatter().formatDate(d) + " - " +
							AbstractApplication.GetDateFormatter().formatTime(d));
				}
				else
				{
					setText("<html>" + AbstractApplication.GetDateFormatter().formatDate(d) +
						"&nbsp;-&nbsp;<font color=gray>" + AbstractApplication.GetDateFormatter().formatTime(d) + "</font></html>");
				}
			}

			if(!isSelected)
			{
				// Unselected rows alternate backgrounds, with odd rows taking the alternate
				// colour; selected rows keep the selection background set by the superclass.
				setBackground((row % 2 == 0) ? table.getBackground() : ColorUtil.getAlternateRowColor());
			}

			return c;
		}
	}
}
