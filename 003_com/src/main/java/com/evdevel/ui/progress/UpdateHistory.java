/*
 * Shows the history of single-project and multi-project updates as a Swing tree table, with each
 * project update that belongs to a multi-project run nested under a group row for that run.
 * Refresh reads both kinds of update from application storage and builds the top-level rows and
 * the list of distinct days off the event thread. It then hands both to the event thread, which
 * rebuilds the date combo and calls FilterAndSort. Changes to the filter combos and clicks on
 * column headers also call FilterAndSort, which filters the top-level rows, sorts them with the
 * shared comparator and makes them the model root. LoadPrefs and SavePrefs persist the sort
 * column, the sort order and the column widths.
 */
package com.evdevel.ui.progress;

import com.evdevel.AbstractApplication;
import com.evdevel.ReportSettings;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.db.ProjectListItem;
import com.evdevel.db.TaskProgress;
import com.evdevel.db.TaskStatus;
import com.evdevel.project.AbstractProject;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.sorting.ColumnComparator;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.EnabledActionListener;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.treetable.AbstractTreeTableModel;
import com.evdevel.ui.treetable.JTreeTable;
import com.evdevel.ui.treetable.TreeTableModel;
import com.evdevel.ui.util.PopupTriggerAdapter;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ReportHtmlHelper;
import com.evdevel.util.SimpleFilterPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.tree.TreeCellRenderer;

public class UpdateHistory extends JPanel
{
	/**
	 * Unfiltered top-level rows, made of ProjectUpdateGroup and ungrouped TaskProgress objects;
	 * Refresh replaces its contents in place on the event thread.
	 */
	private ArrayList         mTableData;
	/**
	 * Filtered and sorted copy of mTableData that FilterAndSort installs as the model root.
	 */
	private ArrayList         mDisplayData;
	private JTreeTable       mTreeTable;
	private UpdateTableModel   mModel;
	/**
	 * Used both for sorting and by the header renderer, so the header reflects the current sort
	 * column and order.
	 */
	private UpdateColumnComparator     mComparator;
	
	private JComboBox         mDateFilter;
	private JComboBox         mStatusFilter;
	private JComboBox         mLaunchSourceFilter;
	private JComboBox         mNameFilter;
	private FilterComponent   mTextFilter;
	
	/**
	 * Distinct start days of all updates, newest first; Refresh appends them to the date combo
	 * after the five fixed entries.
	 */
	private ArrayList         mAllDates;
	private JulianDayComparator  mDatesComparator;
	/**
	 * Kept as a field so Refresh can disable this listener while it empties and refills the date
	 * combo, then run FilterAndSort once itself.
	 */
	private FilterChangeAction   mDatesAction;
	
	/**
	 * Row counts from the last full read; -1 means nothing has been read yet, so the first Refresh
	 * always queries storage.
	 */
	private int               mLastPrjs = -1;
	private int               mLastMultis = -1;

	/**
	 * Resource keys for the column headers; each index must match the k*Column constants used by
	 * the model's getValueAt and by the comparator.
	 */
	private static String[] kColumnNames =
	{ 
		"name",
		"kw.analysis.pr",
		"progress.report.started",
		"progress.report.stoppedat",
		"time",
		"kw.analysis.ip",
		"ftpbook.user",
		"launched.from",
		"status"
	};
	
	private static final int kNameColumn      = 0;
	private static final int kPercentColumn   = 1;
	private static final int kStartAtColumn   = 2;
	private static final int kStopAtColumn    = 3;
	private static final int kTimeToComplete  = 4;
	private static final int kIPColumn        = 5;
	private static final int kUserColumn      = 6;
	private static final int kLaunchSourceColumn = 7;
	private static final int kStatusColumn       = 8;
	
	/**
	 * Preference keys; the width key gets the column index appended, e.g. "HistoryColumnWidth0"
	 * for the name column.
	 */
	private static final String kSortColumn	= "HistorySortColumn"; //$NON-NLS-1$
	private static final String kSortOrder	= "HistorySortOrder"; //$NON-NLS-1$
	private static final String kColumnWidth	= "HistoryColumnWidth"; //$NON-NLS-1$
	
	private AbstractProject mProject;
	
	/**
	 * Negative sentinel days used in the date combo; DateRenderer maps any negative mDay to
	 * kDays[-mDay - 1], so kAll (-1) uses index 0 and kLastMonth (-5) uses index 4, and the order
	 * of kDays must follow these values.
	 */
	public static final int  kAll = -1;
	public static final int  kToday = -2;
	public static final int  kYesterDay = -3;
	public static final int  kLastWeek = -4;
	public static final int  kLastMonth = -5;
	
	/**
	 * Name filter values: kProjectName keeps TaskProgress rows and kProjectList keeps
	 * ProjectListItem rows, which include the group rows.
	 */
	public static final byte kProjectName = 0;
	public static final byte kProjectList = 1;
	
	private static final String[] kDays =
	{
		LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.all"), //$NON-NLS-1$
		LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "backup.today"),
		LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "yesterday"), //$NON-NLS-1$
		LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "timerange.week"), //$NON-NLS-1$
		LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "timerange.month") //$NON-NLS-1$
	};
	
	/**
	 * Unit constants for GetElapsedAsStr; a month is taken as a fixed 30 days.
	 */
	public static final long kSecondAsMillis = 1000;
	public static final long kMinuteAsMillis = 60 * kSecondAsMillis;
	public static final long kHourAsMillis = 60 * kMinuteAsMillis;
	public static final long kDayAsMillis = 24 * kHourAsMillis;
	public static final long kWeekAsMillis = 7 * kDayAsMillis;
	public static final long kMonthAsMillis = 30 * kDayAsMillis;
	
	/**
	 * Builds the filters and the tree table; the model starts on the empty mTableData, so nothing
	 * shows until Refresh runs.
	 */
	public UpdateHistory(AbstractProject prj)
	{
		super(new BorderLayout());
		mProject = prj;
		
		mTableData = new ArrayList();

		mAllDates = new ArrayList();
		mDatesAction = new FilterChangeAction();
		
		mComparator = new UpdateColumnComparator();
		mDatesComparator = new JulianDayComparator();

		mModel = new UpdateTableModel(mTableData);
		
		// Left empty here; Refresh fills it with the fixed entries and the known days.
		mDateFilter = new JCombo();
		mDateFilter.setRenderer(new DateRenderer());
		mDateFilter.addActionListener(mDatesAction);
		
		mLaunchSourceFilter = new JCombo();
		InitLaunchSourceFilter();
		
		mStatusFilter = new JCombo();
		InitStatusFilter();
		
		mNameFilter = new JCombo();
		InitNamesFilter();
		
		mTextFilter = new FilterComponent();
		
		// Cells in other columns are drawn by TableRenderer, which is registered for Object.class,
		// the class getColumnClass reports for every column except the name column.
		mTreeTable = new JTreeTable(mModel, new CustomTreeCellRenderer());
		mTreeTable.getTree().setShowsRootHandles(true);

		mTreeTable.setDefaultRenderer(Object.class, new TableRenderer());

		mTreeTable.getTableHeader()
			.setDefaultRenderer(new ProgressHeaderRenderer(mComparator));
		mTreeTable.getTableHeader()
			.addMouseListener(new HeaderMouseListener());
		
		// Four filter combos are laid out left to right; the text filter component is created but
		// not placed in this panel.
		JPanel filters = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		
		filters.add(new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "date") + ":")); //$NON-NLS-1$ //$NON-NLS-2$
		filters.add(mDateFilter);
		filters.add(Box.createHorizontalStrut(3));
		filters.add(new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "status") + ":")); //$NON-NLS-1$ //$NON-NLS-2$
		filters.add(mStatusFilter);
		filters.add(Box.createHorizontalStrut(3));
		filters.add(new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "launched.from") + ":")); //$NON-NLS-1$ //$NON-NLS-2$
		filters.add(mLaunchSourceFilter);
		filters.add(Box.createHorizontalStrut(3));
		filters.add(new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "name") + ":")); //$NON-NLS-1$ //$NON-NLS-2$
		filters.add(mNameFilter);
		filters.add(Box.createHorizontalStrut(3));
		
		add(filters, BorderLayout.NORTH);
		add(new CustomScrollPane(mTreeTable), BorderLayout.CENTER);
		
		mTreeTable.addMouseListener(new TableMouseListener());
	}
	
	/**
	 * The Integer -1 item means "all"; MatchesFilters reads every item through Number.byteValue,
	 * so Integer and Byte items can share the combo, and the add order (0, 2, 1, 3) is the display
	 * order.
	 */
	private void InitLaunchSourceFilter()
	{
		mLaunchSourceFilter.addItem(Integer.valueOf(-1));
		mLaunchSourceFilter.addItem(Byte.valueOf((byte) 0));
		mLaunchSourceFilter.addItem(Byte.valueOf((byte) 2));
		mLaunchSourceFilter.addItem(Byte.valueOf((byte) 1));
		mLaunchSourceFilter.addItem(Byte.valueOf((byte) 3));
		mLaunchSourceFilter.setRenderer(new LaunchSourceRenderer());
		mLaunchSourceFilter.addActionListener(new FilterChangeAction());
	}
	
	/**
	 * Same pattern as the launch-source filter; StatusRenderer supplies the label for each value.
	 */
	private void InitStatusFilter()
	{
		mStatusFilter.addItem(Integer.valueOf(-1));
		mStatusFilter.addItem(Byte.valueOf((byte) 0));
		mStatusFilter.addItem(Byte.valueOf((byte) 4));
		mStatusFilter.addItem(Byte.valueOf((byte) 6));
		mStatusFilter.addItem(Byte.valueOf((byte) 5));
		mStatusFilter.setRenderer(new StatusRenderer());
		mStatusFilter.addActionListener(new FilterChangeAction());
	}
	
	private void InitNamesFilter()
	{
		mNameFilter.addItem(Integer.valueOf(-1));
		mNameFilter.addItem(Byte.valueOf(kProjectName));
		mNameFilter.addItem(Byte.valueOf(kProjectList));
		mNameFilter.setRenderer(new NamesRenderer());
		mNameFilter.addActionListener(new FilterChangeAction());
	}
	
	/**
	 * Skips the full read when storage reports the same counts as the last read. Otherwise it
	 * rebuilds the rows and the day list and passes them to the event thread.
	 */
	public void Refresh(DatabaseAccess dba)
	{
		// A reread is skipped only if both multi-update counts agree with each other and with
		// mLastMultis, and the project count equals mLastPrjs.
		if (mLastMultis != -1 && mLastPrjs != -1)
		{
			//	determine if database needs querying
			int newPrjUpdates = AbstractApplication.GetApplicationStorage().countProjectUpdates(dba);
			int newMultiUpdates1 = AbstractApplication.GetApplicationStorage().countMultipleProjectUpdates(dba, true);
			int newMultiUpdates2 = AbstractApplication.GetApplicationStorage().countMultipleProjectUpdates(dba, false);
			if (newMultiUpdates2 == newMultiUpdates1 && mLastMultis == newMultiUpdates2
					&& mLastPrjs == newPrjUpdates)
				return;
		}
		
		ArrayList prjUpdates = AbstractApplication.GetApplicationStorage().getProjectUpdates(false, dba);
		ArrayList multiUpdates = AbstractApplication.GetApplicationStorage().readMultipleProjectUpdates(false, dba);

		HashSet   daysSet = new HashSet();
		
		// Recorded before the loop removes entries from prjUpdates, so mLastPrjs holds the full
		// number read.
		mLastMultis = multiUpdates.size();
		mLastPrjs = prjUpdates.size();
		
		// Built on the calling thread and handed to the Runnable, which copies it into mTableData
		// on the event thread.
		final ArrayList tableData = new ArrayList();
		
		// Project-update days are gathered only during the first multi-update pass, when
		// prjUpdates still holds every entry, because each entry is read before that pass may
		// remove it.
		boolean datesListed = false;

		//	organize updates based on multi update
		for (int i = 0;i < multiUpdates.size();i++)
		{
			ProjectListItem multiUpdate = (ProjectListItem) multiUpdates.get(i);
			ProjectUpdateGroup group = new ProjectUpdateGroup(multiUpdate);
			tableData.add(group);

			TaskProgress tp;
			//	find the project updates which correspond to the multiupdates
			for (int j = prjUpdates.size() - 1;j >= 0;j--)
			{
				if (!datesListed)
				{
					tp = ((TaskProgress)prjUpdates.get(j));
					daysSet.add(new JulianDay(new Date(tp.getStartTime())));
				}

				// Matching uses exact time equality: with a multi-update started at 1000 and a
				// project update whose actual start is 1000, the project update becomes a child of
				// that group.
				if (((TaskProgress) prjUpdates.get(j)).getActualStartTime() == multiUpdate.getStartTime())
				{
					group.addProjectUpdate((TaskProgress) prjUpdates.remove(j));
				}
				else if (((TaskProgress) prjUpdates.get(j)).getActualStartTime() == -1)
				{
					tableData.add(prjUpdates.remove(j));
				}
			}
			datesListed = true;

			daysSet.add(new JulianDay(new Date(multiUpdate.getStartTime())));
		}
		
		// With no multi-updates the loop above never ran, so the days are collected here from
		// every project update.
		if (!datesListed)
		{
			TaskProgress tp;

			for (int j = prjUpdates.size() - 1;j >= 0;j--)
			{
				tp = ((TaskProgress)prjUpdates.get(j));
				daysSet.add(new JulianDay(new Date(tp.getStartTime())));
			}
		}
		
		final ArrayList allDates = new ArrayList(daysSet);
		// allDates is sorted newest day first by JulianDayComparator.
		Collections.sort(allDates, mDatesComparator);
		
		// Project updates that matched no group are appended as top-level rows; their position
		// doesn't matter because FilterAndSort sorts the list.
		tableData.addAll(prjUpdates);
		
		// All Swing state and the shared lists are touched only inside this Runnable, on the event
		// thread.
		AbstractUserInterface.runOnEventThread(new Runnable()
		{
			public void run()
			{
				mTableData.clear();
				mTableData.addAll(tableData);
				mAllDates.clear();
				mAllDates.addAll(allDates);
				// Read before removeAllItems so the previous day choice can be restored after the
				// rebuild.
				JulianDay selectedDate = (JulianDay) mDateFilter.getSelectedItem();
			
				mDatesAction.setEnabled(false);
				mDateFilter.removeAllItems();
				
				mDateFilter.addItem(new JulianDay(kAll));
				mDateFilter.addItem(new JulianDay(kToday));
				mDateFilter.addItem(new JulianDay(kYesterDay));
				mDateFilter.addItem(new JulianDay(kLastWeek));
				mDateFilter.addItem(new JulianDay(kLastMonth));
				
				for (int i = 0;i < mAllDates.size();i++)
					mDateFilter.addItem(mAllDates.get(i));
				
				if (selectedDate != null)
					mDateFilter.setSelectedItem(selectedDate);
				else
					mDateFilter.setSelectedIndex(1);
				mDatesAction.setEnabled(true);
			
				FilterAndSort();
			}
		});
	}
	
	/**
	 * Filters only top-level rows, so a group that passes keeps all of its children. A null list
	 * gives an empty result.
	 */
	private ArrayList Filter(ArrayList list)
	{
		ArrayList result = new ArrayList();
		ArrayList workList = new ArrayList();
		
		if (list != null)
			workList.addAll(list);
		
		for (TaskStatus task : (ArrayList<TaskStatus>) workList)
		{
			if (MatchesFilters(task))
				result.add(task);
		}

		return result;
	}
	
	/**
	 * Accepts an exact result match plus two widened sets: filter 6 also accepts results 1, 2 and
	 * 3, and filter 4 also accepts 7. For example, a result of 2 passes filter 6 but fails filter
	 * 5.
	 */
	private boolean MatchesStatusFilter(TaskStatus task, byte status)
	{
		//	accept exact matches
		if (task.getResult() == status)
			return true;

		//	the not complete filter also accepts results 1, 2 and 3
		if (status == 6)
		{
			if (task.getResult() == 1
					|| task.getResult() == 2
					|| task.getResult() == 3)
				return true;
		}
		else if (status == 4)
		{
			if (task.getResult() == 7)
				return true;
		}
			
		return false;
	}
	
	/**
	 * Any nameKind other than the two constants rejects the task; MatchesFilters never passes -1
	 * here.
	 */
	private boolean MatchesNamesFilter(TaskStatus task, byte nameKind)
	{
		if (nameKind == kProjectName)
		{
			if (task instanceof TaskProgress)
				return true;
		}
		else if (nameKind == kProjectList)
		{
			if (task instanceof ProjectListItem)
				return true;
		}
		
		return false;
	}
	
	/**
	 * A task passes only when all five checks pass, and a -1 item in a combo lifts that
	 * restriction. The text check is a case-insensitive substring test on the label, so "core"
	 * matches the label "MyCore build".
	 */
	private boolean MatchesFilters(TaskStatus task)
	{
		boolean textOK = true;

		if (mTextFilter.GetFilterText().length() != 0
				&& !task.getLabel().toLowerCase().contains(
						mTextFilter.GetFilterText().toLowerCase()))
			textOK = false;

		int allLaunchSources = -1;
		// The cast to Number covers both the Integer and Byte items, and the Integer -1 becomes
		// byte -1, which equals allLaunchSources after promotion.
		byte filterLaunchSources = ((Number) mLaunchSourceFilter
				.getSelectedItem()).byteValue();
		boolean launchSourceOK = true;

		if (filterLaunchSources != allLaunchSources
				&& task.getKind() != filterLaunchSources)
			launchSourceOK = false;

		boolean statusOK = true;
		int allStatuses = -1;
		
		byte filterStatus = Byte.valueOf(
				((Number) mStatusFilter.getSelectedItem()).byteValue())
				.byteValue();

		if (filterStatus != allStatuses && !MatchesStatusFilter(task, filterStatus))
			statusOK = false;
		
		boolean namesOK = true;
		int allNames = -1;
		byte filterNames = Byte.valueOf(
				((Number) mNameFilter.getSelectedItem()).byteValue())
				.byteValue();

		if (filterNames != allNames && !MatchesNamesFilter(task, filterNames))
			namesOK = false;
			
		//	match filter
		boolean dateOK = MatchesDateFilter(task);

		return textOK && launchSourceOK && statusOK && namesOK && dateOK;
	}
	
	/**
	 * Rejects every task while the combo has no selection. Week and month windows test only the
	 * end day. A single day, including today or yesterday, is tested against the start-to-end span
	 * inclusive, so a run from day 100 to day 101 shows under both days.
	 */
	private boolean MatchesDateFilter(TaskStatus task)
	{
		//	match date filter
		JulianDay filterJDay = (JulianDay) mDateFilter.getSelectedItem();

		if (filterJDay == null)
			return false;

		// Starts as the specific day chosen in the combo; the today and yesterday branches below
		// replace it with a computed day.
		int testDay = filterJDay.mDay;

		if (filterJDay.mDay == kAll)
			return true;

		JulianDay startDate = new JulianDay(new Date(task.getStartTime()));
		JulianDay endDate = new JulianDay(new Date(task.getEndTime()));
		long allXDaysAgo = -1;
		
		if (filterJDay.mDay == kLastWeek)
		{
			JulianDay today = new JulianDay();

			// Keeps tasks that ended within the last 7 days: with today 500, an end day of 493
			// passes and 492 fails.
			if (today.mDay - 7 <= endDate.mDay)
				return true;
			else
				return false;
		}
		else if (filterJDay.mDay == kLastMonth)
		{
			JulianDay today = new JulianDay();

			if (today.mDay - 31 <= endDate.mDay)
				return true;
			else
				return false;
		}
		else if (filterJDay.mDay == kToday)
			testDay = (new JulianDay()).GetJulianDay();
		else if (filterJDay.mDay == kYesterDay)
			testDay = (new JulianDay()).GetJulianDay() - 1;
		
		if (startDate.mDay <= testDay && testDay <= endDate.mDay)
			return true;

		return false;
	}
	
	/**
	 * Sorts the filtered top-level rows and, in place, the children of each visible group with the
	 * same comparator. The groups are the same objects held in mTableData, so their child order
	 * persists. It then installs the list as root and expands every node so the groups show their
	 * children.
	 */
	private void FilterAndSort()
	{
		mDisplayData = Filter(mTableData);
		Collections.sort(mDisplayData, mComparator);
		
		for (int i = 0;i < mDisplayData.size();i++)
		{
			if (mDisplayData.get(i) instanceof ProjectUpdateGroup)
				Collections.sort(((ProjectUpdateGroup) mDisplayData.get(i)).getChildren(), mComparator);
		}
		
		mModel.setRoot(mDisplayData);
		
		mTreeTable.updateUI();
		mTreeTable.expandAllNodes();
		mTreeTable.repaint();
	}
	
	/**
	 * Defaults to the start column, descending, and 200 for each column width. The restored order
	 * takes effect at the next FilterAndSort, because this method doesn't re-sort.
	 */
	public void LoadPrefs()
	{
		ReportSettings settings = AbstractApplication.GetApplicationStorage();
		int sortColumn = settings.getInt(kSortColumn, kStartAtColumn);
		boolean ascending = settings.getBoolean(kSortOrder, false);
		int width;
		for (int i = 0;i < mTreeTable.getColumnModel().getColumnCount();i++)
		{
			width = settings.getInt(kColumnWidth + i, 200);
			mTreeTable.getColumnModel().getColumn(i).setWidth(width);
			mTreeTable.getColumnModel().getColumn(i).setPreferredWidth(width);
		}
	
		mComparator.setSortColumn(sortColumn);
		mComparator.setAscending(ascending);
	}
	
	/**
	 * Writes the same keys LoadPrefs reads, one width entry per current column index.
	 */
	public void SavePrefs()
	{
		ReportSettings settings = AbstractApplication.GetApplicationStorage();
		settings.setInt(kSortColumn, mComparator.getSortColumn());
		settings.setBoolean(kSortOrder, mComparator.isAscending());
		for (int i = 0;i < mTreeTable.getColumnModel().getColumnCount();i++)
		{
			settings.setInt(kColumnWidth + i, mTreeTable.getColumnModel().getColumn(i).getWidth());
		}
	}

	/**
	 * Passes the clicked column index to the comparator, repaints the header so its renderer picks
	 * up the change, and re-sorts the rows.
	 */
	private class HeaderMouseListener extends MouseAdapter
	{
		public void mouseClicked(MouseEvent e)
		{
			JTableHeader header = (JTableHeader) e.getSource();
			int col = header.columnAtPoint(e.getPoint());
			mComparator.setSortColumn(col);
			header.repaint();
			
			FilterAndSort();
		}
	}
	
	/**
	 * Splits milliseconds into hours, minutes and seconds without capping hours at 24: 3,725,000
	 * ms gives 1 hour, leaving 125,000 ms, which gives 2 minutes and 5 seconds.
	 */
	private int[] ComputeTime(long millis)
	{
		int[] result = new int[3];
		
		int hours = (int)((millis / 1000) / (60 * 60));
		long remainingMillis = millis - hours * 60 * 60 * 1000;
		int minutes = (int) ((remainingMillis / 1000) / 60);
		int sec = (int) ((remainingMillis - minutes * 60 * 1000) / 1000);
		
		result[0] = hours;
		result[1] = minutes;
		result[2] = sec;
		
		return result;
	}
	
	/**
	 * Returns "N/A" for negative input. The day part appears only for a full day or more, and no
	 * part is zero-padded: 90,061,000 ms gives "1:1:1:1" and 65,000 ms gives "0:1:5".
	 */
	public static String GetElapsedAsStr(long elapsedTime)
	{
		if (elapsedTime < 0)
			return "N/A"; //$NON-NLS-1$
		
		StringBuffer elapsedTimeStr = new StringBuffer();
		long temp;
		
		temp = elapsedTime / kDayAsMillis;
		if (temp > 0)
		{
			elapsedTimeStr.append(temp).append(":"); //$NON-NLS-1$
		}
		
		elapsedTime = elapsedTime % kDayAsMillis;
		temp = elapsedTime / kHourAsMillis;
		elapsedTimeStr.append(temp).append(":"); //$NON-NLS-1$

		elapsedTime = elapsedTime % kHourAsMillis;
		temp = elapsedTime / kMinuteAsMillis;
		elapsedTimeStr.append(temp).append(":"); //$NON-NLS-1$
		
		elapsedTime = elapsedTime % kMinuteAsMillis;
		temp = elapsedTime / kSecondAsMillis;
		elapsedTimeStr.append(temp);
		
		return elapsedTimeStr.toString();
	}
	
	/**
	 * The root is the ArrayList of top-level rows, a ProjectUpdateGroup holds its children, and
	 * TaskProgress rows are leaves.
	 */
	static class UpdateTableModel extends AbstractTreeTableModel
	{
		public UpdateTableModel(Object root)
		{
			super(root);
		}
		
		public int getColumnCount()
		{
			return kColumnNames.length;
		}
		
		public String getColumnName(int column)
		{
			return (LocalizedStrings.getString(AbstractApplication.getResourceBundle(), kColumnNames[column]));
		}
		
		/**
		 * Maps a row object and a column index to a cell value. Start and stop cells return
		 * DateRange2 objects for TableRenderer, and all other cells return text.
		 */
		public Object getValueAt(Object obj, int column)
		{
			TaskStatus task = (TaskStatus) obj;
			
			if (task == null)
				return null;
			
			switch (column)
			{
			case kNameColumn:
				String retName = task.getLabel();
				if (retName.length() == 0)
				{
					// An empty label is shown as the localized "ui.update" text.
					retName = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "ui.update"); //$NON-NLS-1$
				}
				return (retName);

			case kPercentColumn:
				return (task.getState() + "%"); //$NON-NLS-1$

			// Both times are passed so the renderer can show one time and compute the duration;
			// the stop column swaps them, so the renderer, which formats range.start, shows the
			// end time while the absolute duration stays the same.
			case kStartAtColumn:
				return new DateRange2(task.getStartTime(), task.getEndTime());
				
			case kStopAtColumn:
				return new DateRange2(task.getEndTime(), task.getStartTime());
				
			case kIPColumn:
				return task.getName();
				
			case kUserColumn:
				return task.getDescription();
				
			case kTimeToComplete:
				return GetElapsedAsStr(task.getElapsed());

			// The launch-source text is looked up through ProjectUpdate for TaskProgress rows and
			// through MultiUpdate for every other row.
			case kLaunchSourceColumn:
				if (task instanceof TaskProgress)
					return (ProjectUpdate.GetLaunchSource(task.getKind()));
				else
					return (MultiUpdate.GetLaunchSource(task.getKind()));

			case kStatusColumn:
				if (task instanceof TaskProgress)
					return (TaskStatus.getStatusText(task.getResult(), true, true));
				else
					return (TaskStatus.getStatusText(task.getResult(), true, false));
			}
			return null;
		}
		
		/**
		 * Any node that is neither the root list nor a TaskProgress is treated as a
		 * ProjectUpdateGroup.
		 */
		public Object getChild(Object node, int i)
		{
			Object result = null;
			
			if (node instanceof ArrayList)
				result = ((ArrayList) node).get(i);
			else if (node instanceof TaskProgress)
				result = null;
			else
				result = ((ProjectUpdateGroup) node).getChildren().get(i);
			
			return result;
		}
		
		public Class getColumnClass(int column)
		{
			if (column == kNameColumn)
			{
				return TreeTableModel.class;
			}
			else
			{
				return Object.class;
			}
		}
		
		public int getChildCount(Object node)
		{
			int result = 0;
			
			if (node instanceof ArrayList)
				result = ((ArrayList) node).size();
			else if (node instanceof TaskProgress)
				result = 0;
			else
				result = ((ProjectUpdateGroup) node).getChildren().size();
			
			return result;
		}
		
		/**
		 * Only TaskProgress rows are leaves, so a group row stays a non-leaf, and is drawn bold,
		 * even when it has no children.
		 */
		public boolean isLeaf(Object node)
		{
			if (node instanceof TaskProgress)
				return true;
			else
				return false;
		}
	}
	
	/**
	 * Carries two times from getValueAt to TableRenderer; the long arguments are autoboxed into
	 * these Long fields.
	 */
	static class DateRange2
	{
		public Long  start;
		public Long  end;
		
		public DateRange2(Long start, Long end)
		{
			this.start = start;
			this.end = end;
		}
	}
	
	/**
	 * Centers every cell and shows a DateRange2 as "time - date", with the date in gray HTML
	 * unless the row is selected. It adds a duration tooltip and stripes unselected rows.
	 */
	class TableRenderer extends DefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column)
		{
			DateRange2 range;
			Date start;
			
			Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			setHorizontalAlignment(JLabel.CENTER);

			if (value instanceof DateRange2)
			{
				String txt;

				range = (DateRange2) value;

				start = new Date(range.start.longValue());

				if (isSelected)
				{
					txt = AbstractApplication.GetDateFormatter().formatTime(start) + " - " //$NON-NLS-1$
							+ AbstractApplication.GetDateFormatter().formatDate(start);
				}
				else
				{
					txt = "<html>" + AbstractApplication.GetDateFormatter().formatTime(start) //$NON-NLS-1$
							+ "&nbsp;-&nbsp;" //$NON-NLS-1$
							+ "<font color=gray>" + AbstractApplication.GetDateFormatter().formatDate(start) //$NON-NLS-1$
							+ "</font></html>"; //$NON-NLS-1$
				}

				setText(txt);

				// The absolute difference gives the same duration whether the start column or the
				// swapped stop column supplied the range.
				long timespan = range.start - range.end;
				if (timespan < 0)
					timespan = -timespan;

				int[] elapsedTime = ComputeTime(timespan);

				// Each part is padded to two digits, so 3,725,000 ms shows as "duration -
				// 01:02:05".
				setToolTipText(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "duration") + " - " 
						+ (elapsedTime[0] < 10 ? "0" : "") + elapsedTime[0] + ":" 
						+ (elapsedTime[1] < 10 ? "0" : "") + elapsedTime[1] + ":" 
						+ (elapsedTime[2] < 10 ? "0" : "") + elapsedTime[2]);
			}
			else
			{
				setToolTipText(null);
			}

			// Even rows keep the table background and odd rows use the alternate color; selected
			// rows keep the selection background set by the superclass.
			if (!isSelected)
				setBackground(row % 2 == 0 ? table.getBackground() : ReportHtmlHelper.getAlternateRowColor());

			return comp;
		}
	}
	
	/**
	 * Opaque only when selected, so unselected tree cells show the row background behind them;
	 * colors come from the tree table. Non-leaf rows, which are the group rows, are wrapped in
	 * bold HTML.
	 */
	public class CustomTreeCellRenderer
		extends JLabel
		implements TreeCellRenderer
	{
		public Component getTreeCellRendererComponent(JTree jTree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
				boolean hasFocus)
		{
			if (selected)
				setOpaque(true);
			else
				setOpaque(false);
			if (value != null && value.toString()  != null)
				setText(value.toString());

			if (selected)
			{
				setForeground(mTreeTable.getSelectionForeground());
				setBackground(mTreeTable.getSelectionBackground());
			}
			else
			{
				setForeground(mTreeTable.getForeground());
				setBackground(mTreeTable.getBackground());
			}

			if (!leaf)
			{
				setText("<html><b>" + getText() + "</b></html>");
			}

			return this;
		}
	}
	
	/**
	 * Handles popup triggers and double-clicks on rows, building the menu from the project's
	 * log-event actions.
	 */
	class TableMouseListener extends PopupTriggerAdapter
	{
		@Override
		public void onPopupTrigger(MouseEvent e)
		{
			//	find the selected row
			int row = mTreeTable.rowAtPoint(e.getPoint());
			// rowAtPoint returns -1 when the point lies below the last row, so no menu is shown
			// there.
			if (row == -1)
				return;
			
			//	select the row
			if (mTreeTable.getSelectedRow() != row)
				mTreeTable.getSelectionModel().addSelectionInterval(row, row);
			
			TaskStatus prgr = (TaskStatus) (mTreeTable.getTree().getPathForRow(row)).getLastPathComponent();
			if (prgr == null)
				return;
				
			//	get actions for the selected update
			AbstractAction[] actions = mProject.GetUserInterface().GetLogEvents(prgr);
			// A null action array means no menu for this row.
			if (actions == null)
				return;
			
			//	display popup
			JPopupMenu popup = new JPopupMenu();
			for (int i = 0;i < actions.length;i++)
				popup.add(actions[i]);
			
			// Offers the "update remaining" action only for ProjectListItem rows, which include
			// the group rows, whose result is neither 7 nor 4.
			if (prgr instanceof ProjectListItem && prgr.getResult() != 7
					&& prgr.getResult() != 4)
				popup.add(new UpdateRemaining((ProjectListItem) prgr));
			
			popup.show(e.getComponent(), e.getX(), e.getY());
		}
		
		public void mousePressed(MouseEvent e)
		{
			// Calls super first so popup-trigger handling still happens on press; only presses
			// with a click count of two or more go on to run an action.
			super.mousePressed(e);
			
			if (e.getClickCount() <= 1)
				return;
			
			//	find the selected row
			int row = mTreeTable.rowAtPoint(e.getPoint());
			if (row == -1)
				return;
			
			//	select the row
			if (mTreeTable.getSelectedRow() != row)
				mTreeTable.getSelectionModel().addSelectionInterval(row, row);
			
			TaskStatus prgr = (TaskStatus) (mTreeTable.getTree().getPathForRow(row)).getLastPathComponent();
			if (prgr == null)
				return;
				
			//	get actions for the selected update
			AbstractAction[] actions = mProject.GetUserInterface().GetLogEvents(prgr);
			if (actions == null)
				return;

			
			//	run the first action
			actions[0].actionPerformed(null);
		}
	}
	
	/**
	 * Relaunches a multi-project update for the projects listed from the one whose id equals the
	 * stored row index onward. With names [A, B, C] and B matching, it launches [B, C]; if no name
	 * matches, the list is empty.
	 */
	class UpdateRemaining extends AbstractAction
	{
		private ProjectListItem mInfo;
		
		public UpdateRemaining(ProjectListItem info)
		{
			putValue(NAME, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "upd.history.remain")); //$NON-NLS-1$
			putValue(SHORT_DESCRIPTION, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "upd.history.remain")); //$NON-NLS-1$
			
			mInfo = info;
		}
		
		public void actionPerformed(ActionEvent e)
		{
			ArrayList names = mInfo.getProjectNames();
			
			//	retrieve the projectresultset
			ProjectResultSet prjs = AbstractApplication.GetApplicationStorage().getProjects(null);
			
			//	keep the names starting with the project whose id matches the stored one
			ArrayList remaining = new ArrayList();
			boolean rewind = false;
			for (int i = 0;i < names.size();i++)
			{
				String name = (String) names.get(i);
				
				//	retrieve the id from the result set
				int getId = prjs.GetProjectId(name);
				if (mInfo.getRowIndex() == getId)
					rewind = true;
				
				// Once a match is found, every following name is kept as well.
				if (rewind)
					remaining.add(name);
			}
			
			//	launch the update with the new information
			AbstractApplication.UpdateRemainingProjects(remaining, mInfo.getLabel());
		}
	}
	
	/**
	 * Copies every field of the multi-update through the superclass constructor, so the group
	 * filters, renders and gets its popup as that ProjectListItem. Refresh fills its children and
	 * FilterAndSort sorts them.
	 */
	static class ProjectUpdateGroup extends ProjectListItem
	{
		private ArrayList children;
		
		public ProjectUpdateGroup(ProjectListItem multiParent)
		{
			super(multiParent.getRowIndex(), multiParent.getStartTime(), multiParent.getState(),
					multiParent.getName(), multiParent.getDescription(), multiParent.getKind(), multiParent.getEndTime(),
					multiParent.getResult(), multiParent.getLabelText(), multiParent.getNamesText(),
					multiParent.getProjectCount(), multiParent.getLastModified());
			
			children = new ArrayList();
		}
		
		public void addProjectUpdate(TaskProgress child)
		{
			children.add(child);
		}
		
		public ArrayList getChildren()
		{
			return children;
		}
	}
	
	/**
	 * Compares two rows by the sort column. The start and stop columns subtract the first row's
	 * time from the second's, so an ascending sort on them puts the newest first. The duration
	 * column sorts by getDuration even though the cell shows getElapsed.
	 */
	static class UpdateColumnComparator extends ColumnComparator
	{
		@Override
		protected int compareByColumn(Object obj1, Object obj2, int column, boolean ascending)
		{
			TaskStatus prgr1 = (TaskStatus) obj1;
			TaskStatus prgr2 = (TaskStatus) obj2;
			int ret = 0;
			long rez;

			switch (column)
			{
			case kNameColumn:
				ret = prgr1.getLabel().compareToIgnoreCase(prgr2.getLabel());
				break;

			case kPercentColumn:
				ret = prgr1.getState() - prgr2.getState();
				break;

			case kStartAtColumn:
				rez = prgr2.getStartTime() - prgr1.getStartTime();
				// The long difference is reduced to -1, 0 or 1, because casting it straight to int
				// could drop or flip its sign.
				ret = rez > 0 ? 1 : (rez < 0 ? -1 : 0);
				break;

			case kStopAtColumn:
				rez = prgr2.getEndTime() - prgr1.getEndTime();
				ret = rez > 0 ? 1 : (rez < 0 ? -1 : 0);
				break;

			case kTimeToComplete:
				rez = prgr1.getDuration() - prgr2.getDuration();
				ret = rez > 0 ? 1 : (rez < 0 ? -1 : 0);
				break;
				
			case kIPColumn:
				ret = prgr1.getName().compareTo(prgr2.getName());
				break;

			case kUserColumn:
				ret = prgr1.getDescription().compareToIgnoreCase(prgr2.getDescription());
				break;

			case kLaunchSourceColumn:
				String launch1;
				String launch2;
				
				if (prgr1 instanceof TaskProgress)
					launch1 = ProjectUpdate.GetLaunchSource(prgr1.getKind());
				else
					launch1 = MultiUpdate.GetLaunchSource(prgr1.getKind());
				
				if (prgr2 instanceof TaskProgress)
					launch2 = ProjectUpdate.GetLaunchSource(prgr2.getKind());
				else
					launch2 = MultiUpdate.GetLaunchSource(prgr2.getKind());
				
				ret = launch1.compareToIgnoreCase(launch2);
				break;

			case kStatusColumn:
				String status1;
				String status2;
				
				// The status text is built the same way as in getValueAt, so the sort follows the
				// displayed text.
				status1 = TaskStatus.getStatusText(prgr1.getResult(), true, prgr1 instanceof TaskProgress);
				status2 = TaskStatus.getStatusText(prgr2.getResult(), true, prgr2 instanceof TaskProgress);
				ret = status1.compareToIgnoreCase(status2);
				break;
			}

			// An ascending sort keeps ret and a descending one negates it.
			return (ascending ? 1 : -1) * ret;
		}
	}
	
	/**
	 * Orders days newest first: for days 200 and 198, compare returns -2, so 200 sorts ahead.
	 */
	static class JulianDayComparator implements Comparator
	{
		public int compareJulianDays(JulianDay day1, JulianDay day2)
		{
			return day2.GetJulianDay() - day1.GetJulianDay();
		}
		
		public int compare(Object obj1, Object obj2)
		{
			return compareJulianDays((JulianDay) obj1, (JulianDay) obj2);
		}
	}
	
	/**
	 * Negative sentinel days take their labels from kDays, so kYesterDay (-3) shows kDays[2], and
	 * real days go through the application date formatter. A null value keeps the default text.
	 */
	static class DateRenderer extends DefaultListCellRenderer
	{
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			
			JulianDay day = (JulianDay) value;
			
			if (day == null)
				return comp;
			
			if (day.mDay < 0)
				setText(kDays[-day.mDay -1]);
			else
			{
				setText(AbstractApplication.GetDateFormatter().formatDate(day.GetGregorianDate()));
			}
			
			return comp;
		}
	}
	
	/**
	 * Maps the status filter values to localized labels; a value with no case gets null text.
	 */
	static class StatusRenderer extends DefaultListCellRenderer
	{
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{	
			Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			
			byte status = ((Number) value).byteValue();
			String txt = null;
			switch (status)
			{
			case 9:
				txt = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "project.skipped"); 
				break;

			case 4:
				txt = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "status.complete"); //$NON-NLS-1$
				break;

			case 0:
				txt = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "status.not.run"); //$NON-NLS-1$
				break;

				//	incomplete update statuses
			case 5:
				txt = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "status.manually.stopped"); //$NON-NLS-1$
				break;
				
			case 6:
				txt = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "update.sts.not.complete");
				break;

			case -1: 
				txt = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.all");
				break;
			}

			setText(txt);
			
			return comp;
		}
	}
	
	/**
	 * Maps the launch-source filter values to localized labels; a value with no case gets null
	 * text.
	 */
	static class LaunchSourceRenderer extends DefaultListCellRenderer
	{
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{	
			Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			
			byte source = ((Number) value).byteValue();
			String txt = null;
			switch (source)
			{
			case 0:
				txt = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "simple.ui"); //$NON-NLS-1$
				break;

			case 1:
				txt = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "multiple.ui"); //$NON-NLS-1$
				break;

			case 2:
				txt = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "simple.scheduler"); //$NON-NLS-1$
				break;

			case 3:
				txt = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "multiple.scheduler.update"); //$NON-NLS-1$
				break;

			case -1 : 
				txt = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.all");
				break;
			}

			setText(txt);
			
			return comp;
		}
	}
	
	/**
	 * Labels the name filter values: -1 for all, then the project-name and project-list kinds.
	 */
	static class NamesRenderer extends DefaultListCellRenderer
	{
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{	
			Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			
			byte filter = ((Number) value).byteValue();
			String txt = null;
			switch (filter)
			{
			case kProjectName:
				txt = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "project.name"); //$NON-NLS-1$
				break;

			case kProjectList:
				txt = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "prj.list"); //$NON-NLS-1$
				break;

			case -1 : 
				txt = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "kw.analysis.all");
				break;
			}

			setText(txt);
			
			return comp;
		}
	}
	
	/**
	 * Each filter combo has its own instance. The date combo's instance is the one Refresh
	 * disables while it rebuilds the items.
	 */
	class FilterChangeAction extends EnabledActionListener
	{
		@Override
		public void perform ()
		{
			FilterAndSort();
		}
	}
	
	/**
	 * Supplies the text that MatchesFilters reads through GetFilterText.
	 */
	static class FilterComponent extends SimpleFilterPane
	{
		public FilterComponent()
		{
			super(true, AbstractApplication.getResourceBundle());
		}
		
		public void FilterData()
		{
			
		}
	}
}
