/*
 * Shows the project updates recorded in the application storage as a sortable table of
 * TaskProgress rows, with a context menu and double-click actions for each row. Refresh merges
 * fresh records into mTableData, keyed by start time in mStartAtToUpdate, so an existing row
 * object is updated in place rather than replaced. It then drops rows that are no longer reported
 * and calls Sort. Sort orders mTableData with the RowComparator and hands a copy to the Model on
 * the event thread, and that copy is what the table renders. LoadPrefs and SavePrefs persist the
 * sort column, the sort order and each column width in the shared settings.
 */
package com.evdevel.ui.progress;

import com.evdevel.AbstractApplication;
import com.evdevel.ReportSettings;
import com.evdevel.Task;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.db.TaskProgress;
import com.evdevel.db.TaskStatus;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectUpdateTracker;
import com.evdevel.sorting.ColumnComparator;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.util.PopupTriggerAdapter;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;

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
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

public class ProjectUpdate extends JPanel
{
	private JTable mTable;
	/**
	 * Working list of TaskProgress rows; it holds the same objects as the values of
	 * mStartAtToUpdate, and the mouse listeners look rows up in it by table row index.
	 */
	private ArrayList mTableData;
	/**
	 * Maps a start time (a boxed long) to its row object, so the start time serves as the identity
	 * of an update across refreshes.
	 */
	private HashMap mStartAtToUpdate;
	/**
	 * Start times seen in the latest Refresh; any key in mStartAtToUpdate that is missing here is
	 * removed. It is only used inside Refresh.
	 */
	private HashSet mAddedIds;

	private AbstractProject mProject;

	private static final String kSortColumn = "ProjectUpdateSortColumn";
	private static final String kSortOrder = "ProjectUpdateSortOrder";
	private static final String kColumnWidth = "ProjectUpdateColumnWidth";

	/**
	 * Column indexes; they must follow the order of kColumnNames, since the model, the comparator
	 * and the renderer all switch on them.
	 */
	private static final int kProjectColumn = 0;
	private static final int kPercentColumn = 1;
	private static final int kStartAtColumn = 2;
	private static final int kEstimatedStopColumn = 3;
	private static final int kTimeToComplete = 4;
	private static final int kIPColumn = 5;
	private static final int kUserColumn = 6;
	private static final int kLaunchSourceColumn = 7;
	private static final int kStatusColumn = 8;

	private ColumnComparator mComparator;

	/**
	 * Resource keys for the column headers, localized on each getColumnName call; the array length
	 * sets the column count.
	 */
	private static String[] kColumnNames = 
	{
		"prj.menu",
		"kw.analysis.pr",
		"progress.report.started",
		"progress.report.stop",
		"time",
		"kw.analysis.ip",
		"ftpbook.user",
		"launched.from",
		"status"
	};

	public ProjectUpdate(AbstractProject project)
   {
	   super(new BorderLayout());

	   mProject = project;
	   mTableData = new ArrayList();

	   mTable = new JTable(new Model());
	   mTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	   AbstractUserInterface.setupTable(mTable);
	   mTable.setDefaultRenderer(Object.class, new TableRenderer());
	   mTable.setIntercellSpacing(new Dimension(0, 0));
	   mTable.setShowGrid(false);

	   add(new CustomScrollPane(mTable), BorderLayout.CENTER);

	   mComparator = new RowComparator();

	   mTable.getTableHeader().setDefaultRenderer(new ProgressHeaderRenderer(mComparator));
	   mTable.getTableHeader().addMouseListener(new HeaderClickListener());
	   mTable.addMouseListener(new TableMouseListener());

	   mStartAtToUpdate = new HashMap();
	   mAddedIds = new HashSet();
	}

	/**
	 * Defaults are sorting by the start column (2) with ascending false, and 200 pixels per
	 * column. Widths are read under the key plus the column index, e.g.
	 * "ProjectUpdateColumnWidth4" for the time column. Sort is not called here, so the restored
	 * order appears with the next Refresh or header click.
	 */
	public void LoadPrefs()
	{
		ReportSettings settings = AbstractApplication.GetApplicationStorage();

		int sortColumn = settings.getInt(kSortColumn, 2);
		boolean sortOrder = settings.getBoolean(kSortOrder, false);

		for (int i = 0; i < mTable.getColumnModel().getColumnCount(); ++i)
		{
			int width = settings.getInt(kColumnWidth + i, 200);
			// Both the width and the preferred width are set, so the layout keeps the restored
			// width.
			mTable.getColumnModel().getColumn(i).setWidth(width);
			mTable.getColumnModel().getColumn(i).setPreferredWidth(width);
		}

		mComparator.setSortColumn(sortColumn);
		mComparator.setAscending(sortOrder);
	}

	/**
	 * Writes the same keys LoadPrefs reads, taking the current widths from the column model.
	 */
	public void SavePrefs()
	{
		ReportSettings settings = AbstractApplication.GetApplicationStorage();

		settings.setInt(kSortColumn, mComparator.getSortColumn());
		settings.setBoolean(kSortOrder, mComparator.isAscending());

		for (int i = 0; i < mTable.getColumnModel().getColumnCount(); ++i)
		{
			settings.setInt(kColumnWidth + i, mTable.getColumnModel().getColumn(i).getWidth());
		}
	}

	/**
	 * Returns the raw list from storage unchanged, so the caller can pass it on to another tab.
	 * Stopping early when both lists are empty avoids a needless sort and table update.
	 */
	public ArrayList Refresh(DatabaseAccess db)
	{
		ArrayList updates = AbstractApplication.GetApplicationStorage().getProjectUpdates(true, db);

		if (mTableData.size() == 0 && updates.size() == 0)
		{
			return updates;
		}

		mAddedIds.clear();

		for (int i = 0; i < updates.size(); ++i)
		{
			TaskProgress p = (TaskProgress) updates.get(i);
			Long startAt = p.getStartTime();

			// A record whose start time is already known is copied into the existing object, so
			// the row keeps its place in mTableData and its map entry. For example, a refresh
			// reporting 40% and then 55% for the same start time changes one row rather than
			// adding a second.
			TaskProgress current = (TaskProgress) mStartAtToUpdate.get(startAt);
			if (current == null)
			{
				mTableData.add(p);
				mStartAtToUpdate.put(startAt, p);
			}
			else
			{
				p.copyTo(current);				
			}

			mAddedIds.add(startAt);
		}

		// Iterates over a copy of the key set because entries are removed from the map inside the
		// loop.
		for (Iterator it = new HashSet(mStartAtToUpdate.keySet()).iterator(); it.hasNext();)
		{
			Object startAt = it.next();

			if (!mAddedIds.contains(startAt))
			{
				TaskProgress p = (TaskProgress) mStartAtToUpdate.remove(startAt);
				mTableData.remove(p);
			}
		}


		Sort();

		return updates;
	}

	/**
	 * Also called from the header listener after the sort column changes. The model receives a
	 * separate copy, so later changes that Refresh makes to mTableData do not alter what the table
	 * shows until the next Sort.
	 */
	public void Sort()
	{
		Collections.sort(mTableData, mComparator);

		final ArrayList sortedData = new ArrayList(mTableData);

		// The model data is set and the change event is fired on the event thread because Refresh may run on another thread.
		AbstractUserInterface.runOnEventThread(new Runnable()
		{
			public void run()
			{
				((Model) mTable.getModel()).SetModelTableData(sortedData);
				((Model) mTable.getModel()).fireTableDataChanged();
			}
		});
	}

	/**
	 * Maps kinds 0 to 3 to localized launch-source labels; any other kind gives null.
	 */
	static String GetLaunchSource(int sourceId)
	{
		switch (sourceId)
		{
			case 0:
			{
				return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "simple.ui");
			}
			case 1:
			{
				return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "multiple.ui");
			}
			case 2:
			{
				return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "simple.scheduler");
			}
			case 3:
			{
				return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "multiple.scheduler.update");
			}
		}

		return null;
	}

	class TableMouseListener extends PopupTriggerAdapter
	{
		/**
		 * Builds the row's context menu: a stop item first, then, after a separator, whatever log
		 * actions the project's user interface provides for that row.
		 */
		public void onPopupTrigger(MouseEvent event)
		{
			int row = mTable.rowAtPoint(event.getPoint());
			if (row == -1)
			{
				return;
			}

			if (mTable.getSelectedRow() != row)
			{
				// In single-selection mode this replaces the current selection, so the
				// right-clicked row becomes the selected one.
				mTable.getSelectionModel().addSelectionInterval(row, row);
			}

			final TaskProgress progress = (TaskProgress) mTableData.get(row);
			JPopupMenu popup = new JPopupMenu();
		  final JMenuItem item = new JMenuItem(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "o.d"));

			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event)
				{
					// The right check and the stop request run inside a Task started from the menu
					// action; if the user's access group lacks right 6, only a warning dialog
					// appears.
					new Task()
				  {
					  public void run()
					  {
						  if (!AbstractApplication.GetUserAccessGroup().HasRight(6))
						  {
							  JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(),
																              LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "no.rights"),
														                    LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
							  return;
						  }

							// the update running in this session is stopped directly, others through the storage
							if (progress.getStartTime() == ProjectUpdateTracker.getCurrentStartTime())
							{
							  mProject.StopGathering();
							}
							else
							{
								AbstractApplication.GetApplicationStorage().addListenerTask(progress);
							}
					  }
					}.start();
				}
			});

			popup.add(item);

			AbstractAction[] commands = mProject.GetUserInterface().GetLogEvents(progress);
			if (commands != null)
			{
				popup.addSeparator();
				for (int i = 0; i < commands.length; ++i)
				{
					popup.add(commands[i]);
				}
			}

			popup.show(event.getComponent(), event.getX(), event.getY());
		}

		/**
		 * A double click runs the first log action for the row, passing a null event. A single
		 * click, a click outside any row, or a row without log actions does nothing further.
		 * super.mousePressed runs first so the adapter's own handling is kept.
		 */
		public void mousePressed(MouseEvent event)
		{
			super.mousePressed(event);

			if (event.getClickCount() <= 1)
			{
				return;
			}

			int row = mTable.rowAtPoint(event.getPoint());
			if (row == -1)
			{
				return;
			}

			if (mTable.getSelectedRow() != row)
			{
				mTable.getSelectionModel().addSelectionInterval(row, row);
			}

			final TaskProgress progress = (TaskProgress) mTableData.get(row);

			AbstractAction[] commands = mProject.GetUserInterface().GetLogEvents(progress);
			if (commands == null)
			{
				return;
			}

			commands[0].actionPerformed(null);
		}
	}

	/**
	 * Holds its own copy of the rows, filled only through SetModelTableData; before the first call
	 * it reports zero rows.
	 */
	static class Model extends AbstractTableModel
	{
	  private ArrayList mModelTableData;

		public void SetModelTableData(ArrayList tableData)
		{
			if (mModelTableData == null)
			{
				mModelTableData = new ArrayList();
			}
			else
			{
				mModelTableData.clear();
			}

			if (tableData != null)
			{
				mModelTableData.addAll(tableData);
			}
		}

		public int getColumnCount()
	  {
	    return kColumnNames.length;
	  }

		public String getColumnName(int column)
		{
			return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), kColumnNames[column]);
		}

	  public int getRowCount()
	  {
		  if (mModelTableData == null)
		  {
		    return 0;
		  }
		  return mModelTableData.size();
	  }

	  /**
	   * Start and estimated stop are returned as Long so that TableRenderer formats them as date
	   * and time. Percent is the state with a "%" suffix, e.g. 45 becomes "45%".
	   */
	  public Object getValueAt(int r, int c)
	  {
		  TaskProgress p = (TaskProgress) mModelTableData.get(r);
			if (p == null)
			{
				return null;
			}

		  switch (c)
			{
				case kProjectColumn:
        {
					return p.getLabel();
        }
				case kPercentColumn:
				{
					return p.getState()+"%";
				}
				case kStartAtColumn:
				{
					return new Long(p.getStartTime());
				}
				case kEstimatedStopColumn:
				{
					// The estimated stop is the last record time plus the pending size, also
					// shown as a date.
					return new Long(p.getEndTime()+p.getPendingSize());
				}
				case kTimeToComplete:
				{
					return UpdateHistory.GetElapsedAsStr(p.getDuration());
				}
				case kIPColumn:
				{
					return p.getDescription();
				}
				case kUserColumn:
				{
					return p.getName();
				}
				case kLaunchSourceColumn:
				{
					return GetLaunchSource(p.getKind());
				}
			  case kStatusColumn:
			  {
					return TaskStatus.getStatusText(p.getResult(), false, true);
			  }
			}

		  return null;
	  }
	}

	/**
	 * Sets the clicked column as the sort column, repaints the header so ProgressHeaderRenderer
	 * can show the new state, and re-sorts at once.
	 */
	private class HeaderClickListener extends MouseAdapter
	{
		public void mouseClicked(MouseEvent event)
		{
			JTableHeader head = (JTableHeader) event.getSource();
			int col = head.columnAtPoint(event.getPoint());

			mComparator.setSortColumn(col);

			head.repaint();

			Sort();
		}
	}

	/**
	 * Long differences are reduced to -1, 0 or 1 rather than cast to int, since a cast could flip
	 * the sign for large gaps; the final sign is flipped when ascending is false.
	 */
	static class RowComparator extends ColumnComparator
	{
		protected int compareByColumn(Object row1, Object row2, int col, boolean ascending)
		{
			TaskProgress p1 = (TaskProgress) row1;
			TaskProgress p2 = (TaskProgress) row2;
			long i = 0;
			int result = 0;

			switch (col)
			{
				case kProjectColumn:
        {
					result = p1.getLabel().compareToIgnoreCase(p2.getLabel());
					break;
        }
				case kPercentColumn:
				{
					result = p1.getState()-p2.getState();
					break;
				}
				case kStartAtColumn:
        {
	        // The start and estimated stop columns subtract p1 from p2, the reverse of the other
	        // columns. For starts 100 and 200 with ascending true the result is 1, so the later
	        // start sorts first; with ascending false it becomes -1 and the earlier start comes
	        // first.
	        i = p2.getStartTime()-p1.getStartTime();
	        result = i > 0 ? 1 : (i < 0 ? -1 : 0);
	        break;
        }
				case kEstimatedStopColumn:
        {
					i = (p2.getPendingSize()+p2.getEndTime())-(p1.getPendingSize()+p1.getEndTime());
		      result = i > 0 ? 1 : (i < 0 ? -1 : 0);
		      break;
        }
				case kTimeToComplete:
				{
					i = p1.getDuration()-p2.getDuration();
					result = i > 0 ? 1 : (i < 0 ? -1 : 0);
					break;
				}
				case kIPColumn:
				{
					result = p1.getDescription().compareTo(p2.getDescription());
					break;
				}
				case kUserColumn:
				{
					result = p1.getName().compareToIgnoreCase(p2.getName());
					break;
				}
				case kLaunchSourceColumn:
				{
					result = GetLaunchSource(p1.getKind()).compareTo(GetLaunchSource(p2.getKind()));
					break;
				}
			  case kStatusColumn:
			  {
					result = TaskStatus.getStatusText(p1.getResult(), false, true).compareTo(
						     TaskStatus.getStatusText(p2.getResult(), false, true));
					break;
			  }
			}

	  	return (ascending ? 1 : -1) * result;
		}		
	}

	/**
	 * One renderer instance serves all cells, so alignment and background are set on every call:
	 * the project column is left aligned and the others are centered.
	 */
	class TableRenderer extends DefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                    	 boolean hasFocus, int row, int column)
		{
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			if (column == kProjectColumn)
			{
				setHorizontalAlignment(LEFT);
			}
			else
			{
				setHorizontalAlignment(CENTER);
			}

			// Long values are times in milliseconds. Unselected cells show the time part in gray
			// through HTML, while selected cells get plain text.
			if (value instanceof Long)
			{
				Date date = new Date(((Long) value).longValue());

				if (isSelected)
				{
					setText(AbstractApplication.GetDateFormatter().formatDate(date)+" - "+AbstractApplication.GetDateFormatter().formatTime(date));
				}
				else
				{
					setText("<html>"+AbstractApplication.GetDateFormatter().formatDate(date)+"&nbsp;-&nbsp;<font color=gray>"+AbstractApplication.GetDateFormatter().formatTime(date)+"</font></html>");
				}
			}

			if (!isSelected)
			{
				// Unselected rows alternate between the table background on even rows and the
				// report's alternate color on odd rows.
				setBackground(row%2 == 0 ? table.getBackground() : ReportHtmlHelper.getAlternateRowColor());
			}

			return c;
		}	    	 
	}


}
