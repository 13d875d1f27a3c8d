/*
 * Builds a Swing panel that shows update history as a tree table. Refresh loads grouped entries
 * and their processes from application storage and collects the distinct start days. It then hands
 * the rows to the event thread, which rebuilds the date combo and calls FilterAndSort.
 * FilterAndSort keeps only top-level rows that pass the text, launch-source, status and date
 * filters, sorts them and their children with HistoryComparator, and loads the result into
 * HistoryTreeModel. The three combo boxes and clicks on the table header all rerun FilterAndSort,
 * and LoadPrefs/SavePrefs keep the sort column, sort order and column widths in storage.
 */
package com.evdevel.ui.progress;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.sorting.ColumnComparator;
import com.evdevel.db.ActiveProcess;
import com.evdevel.db.ProgressEntry;
import com.evdevel.db.ProgressFilter;
import com.evdevel.db.StatusText;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.AssignAllAction;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.treetable.JTreeTable;
import com.evdevel.ui.treetable.TreeTableBaseModel;
import com.evdevel.ui.treetable.TreeTableModel;
import com.evdevel.ui.util.PopupMouseAdapter;
import com.evdevel.util.ColorUtil;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Messages;
import com.evdevel.util.SimpleFilterPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class UpdateHistory extends JPanel
{
	/**
	 * Unfiltered top-level rows: ProgressGroup wrappers and ActiveProcess rows. It is also the
	 * model's first root, and Refresh refills it only on the event thread.
	 */
	private ArrayList mTableData;
	/**
	 * Filtered and sorted copy of mTableData that FilterAndSort hands to the model as the tree
	 * root.
	 */
	private ArrayList mDisplayData;
	private JTreeTable mTreeTable;
	private HistoryTreeModel mModel;
	private HistoryComparator mComparator;
	private javax.swing.JComboBox mDateFilter;
	private javax.swing.JComboBox mStatusFilter;
	private javax.swing.JComboBox mLaunchSourceFilter;
	private FilterComponent mTextFilter;
	private ArrayList mAllDates;
	private DateComparator mDatesComparator;
	private FilterAction mDatesAction;
	/**
	 * Counts from the previous Refresh. The -1 start value stops the early return in Refresh, so
	 * the first call always does a full load.
	 */
	private int mLastPrjs = -1;
	private int mLastMultis = -1;
	/**
	 * Message keys for the column headers; their positions must match the k...Column indices
	 * below.
	 */
	private static String[] kColumnNames = new String[] {
		"name",
		"kw.analysis.pr",
		"progress.report.started",
		"progress.report.stoppedat",
		"kw.analysis.ip",
		"ftpbook.user",
		"launched.from",
		"status"};

	private static final int kNameColumn = 0;
	private static final int kPercentColumn = 1;
	private static final int kStartAtColumn = 2;
	private static final int kStopAtColumn  = 3;
	private static final int kIPColumn  = 4;
	private static final int kUserColumn  = 5;
	private static final int kLaunchSourceColumn  = 6;
	private static final int kStatusColumn  = 7;
	private static final String kSortColumn = "HistorySortColumn";
	private static final String kSortOrder = "HistorySortOrder";
	private static final String kColumnWidth = "HistoryColumnWidth";
	private AbstractUserInterface mUI;
	/**
	 * Negative sentinel values: as JulianDay days they mark the fixed date-combo choices, and kAll
	 * (-1) also means no restriction in the status and launch-source combos.
	 */
	public static final int kAll = -1;
	public static final int kToday = -2;
	public static final int kYesterDay = -3;
	public static final int kLastWeek = -4;
	public static final int kLastMonth = -5;
	/**
	 * DateRenderer reads this array at index -day-1, so its order must follow kAll, kToday,
	 * kYesterDay, kLastWeek, kLastMonth.
	 */
	private static final String[] kDays = new String[]
			{Messages.getMessage("kw.analysis.all"),
			Messages.getMessage("backup.today"),
			Messages.getMessage("yesterday"),
			Messages.getMessage("timerange.week"),
			Messages.getMessage("timerange.month")
		};

	public UpdateHistory(AbstractUserInterface ui)
	{
		super(new BorderLayout());

		mUI = ui;

		mTableData = new ArrayList();
		mAllDates = new ArrayList();
		mDatesAction = new FilterAction();
		mComparator = new HistoryComparator();
		mDatesComparator = new DateComparator();
		mModel = new HistoryTreeModel(mTableData);

		// The date combo stays empty until the first Refresh fills it on the event thread.
		mDateFilter = new JComboBox();
		mDateFilter.setRenderer(new DateRenderer());
		mDateFilter.addActionListener(mDatesAction);

		mLaunchSourceFilter = new JComboBox();
		InitLaunchSourceFilter();

		mStatusFilter = new JComboBox();
		InitStatusFilter();

		mTextFilter = new FilterComponent();

		mTreeTable = new JTreeTable(mModel, new CustomTreeCellRenderer());
		mTreeTable.getTree().setShowsRootHandles(true);
		mTreeTable.setDefaultRenderer(Object.class, new TableRenderer());
		// The header renderer gets the same comparator that sorts the rows, so it can read the
		// current sort column.
		mTreeTable.getTableHeader().setDefaultRenderer(new ProgressHeaderRenderer(mComparator));
		mTreeTable.getTableHeader().addMouseListener(new HeaderMouseListener());

		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		p.add(new JLabel(Messages.getMessage("current.date")));
		p.add(mDateFilter);
		p.add(Box.createHorizontalStrut(3));
		p.add(new JLabel(Messages.getMessage("status") + ":"));
		p.add(mStatusFilter);
		p.add(Box.createHorizontalStrut(3));
		p.add(new JLabel(Messages.getMessage("launched.from") + ":"));
		p.add(mLaunchSourceFilter);
		p.add(Box.createHorizontalStrut(3));
		add(p, BorderLayout.NORTH);
		add(new CustomScrollPane(mTreeTable), BorderLayout.CENTER);

		mTreeTable.addMouseListener(new TreeMouseListener());
	}

	/**
	 * Adds kAll as an Integer and the source codes as Bytes, which is why readers cast the
	 * selected item to Number. The codes are listed in the order 0, 2, 1, 3.
	 */
	private void InitLaunchSourceFilter()
	{
		mLaunchSourceFilter.addItem(kAll);
		mLaunchSourceFilter.addItem((byte)0);
		mLaunchSourceFilter.addItem((byte)2);
		mLaunchSourceFilter.addItem((byte)1);
		mLaunchSourceFilter.addItem((byte)3);
		mLaunchSourceFilter.setRenderer(new LaunchSourceRenderer());
		mLaunchSourceFilter.addActionListener(new FilterAction());
	}

	/**
	 * Fills the status combo. Choosing 6 also matches statuses 1 to 3, and 4 also matches 7 (see
	 * MatchesStatusFilter).
	 */
	private void InitStatusFilter()
	{
		mStatusFilter.addItem(kAll);
		mStatusFilter.addItem((byte)0);
		mStatusFilter.addItem((byte)4);
		mStatusFilter.addItem((byte)6);
		mStatusFilter.addItem((byte)5);
		mStatusFilter.setRenderer(new StatusRenderer());
		mStatusFilter.addActionListener(new FilterAction());
	}

	/**
	 * The work runs in two stages: storage is read on the calling thread, and the shared lists and
	 * the date combo are changed only inside the runOnEventThread task.
	 */
	public void Refresh(ProgressFilter filter)
	{
		// After the first load, the full reload is skipped when the project and multi counts for
		// this filter are unchanged and every multi counted has started.
		if (mLastMultis != -1 && mLastPrjs != -1) {
			int prjs = AbstractApplication.GetApplicationStorage().getProjectCount(filter);
			int startedMultis = AbstractApplication.GetApplicationStorage().getMultiCount(filter, true);
			int multis = AbstractApplication.GetApplicationStorage().getMultiCount(filter, false);

			if (multis == startedMultis &&
					 mLastMultis == multis &&
					 mLastPrjs == prjs)
				return;
		}

		ArrayList processes = AbstractApplication.GetApplicationStorage().getProcesses(false, filter);
		ArrayList entries = AbstractApplication.GetApplicationStorage().getEntries(false, filter);
		HashSet dates = new HashSet();

		// These sizes are taken before any processes are removed, so they are the full counts that
		// the next call compares against.
		mLastMultis = entries.size();
		mLastPrjs = processes.size();

		final ArrayList tableData = new ArrayList();

		boolean hasDates = false;
		// Each entry becomes a ProgressGroup. A process whose parent id equals the entry's start
		// time becomes that group's child, and a process with parent id -1 becomes its own
		// top-level row.
		for (int i = 0; i < entries.size(); i++) {
			ProgressEntry pe = (ProgressEntry)entries.get(i);
			ProgressGroup pg = new ProgressGroup(pe);
			tableData.add(pg);
			// Runs backwards so that remove(j) does not shift the indices still to be visited.
			for (int j = processes.size() - 1; j >= 0; j--) {
				// On the first entry's pass no process has been removed yet, so every process
				// start day is recorded once; later passes skip this.
				if (!hasDates) {
					dates.add(new JulianDay(new Date(((ActiveProcess)processes.get(j)).getStartTime())));
				}
				if (((ActiveProcess)processes.get(j)).getParentId() == pe.getStartTime()) {
					ActiveProcess ap = (ActiveProcess)processes.remove(j);
					pg.addProcess(ap);
				} else if (((ActiveProcess)processes.get(j)).getParentId() == -1) {
					tableData.add(processes.remove(j));
				}
			}
			hasDates = true;
			dates.add(new JulianDay(new Date(pe.getStartTime())));
		}

		// With no entries the loop above never ran, so process start days are collected here
		// instead.
		if (!hasDates) {
			for (int j = processes.size() - 1; j >= 0; j--) {
				dates.add(new JulianDay(new Date(((ActiveProcess)processes.get(j)).getStartTime())));
			}
		}

		// The HashSet has already merged equal JulianDay values. DateComparator then orders the
		// days with the latest first.
		final ArrayList allDates = new ArrayList(dates);
		Collections.sort(allDates, mDatesComparator);

		// Processes matched to no entry (and, when there are no entries, those with parent id -1)
		// are added at the top level after the groups.
		tableData.addAll(processes);

		AbstractUserInterface.runOnEventThread(new Runnable()
		{
			public void run()
			{
				mTableData.clear();
				mTableData.addAll(tableData);
				mAllDates.clear();
				mAllDates.addAll(allDates);
				// Remembers the selection before the combo is emptied so it can be restored. On
				// the first load this is null, and index 1 (today) is chosen.
				JulianDay current = (JulianDay)mDateFilter.getSelectedItem();
				// Switched off while items are removed and re-added, and on again before the
				// single FilterAndSort call at the end.
				mDatesAction.setActive(false);
				mDateFilter.removeAllItems();
				mDateFilter.addItem(new JulianDay(kAll));
				mDateFilter.addItem(new JulianDay(kToday));
				mDateFilter.addItem(new JulianDay(kYesterDay));
				mDateFilter.addItem(new JulianDay(kLastWeek));
				mDateFilter.addItem(new JulianDay(kLastMonth));
				for (int j = 0; j < mAllDates.size(); j++) {
					mDateFilter.addItem(mAllDates.get(j));
				}
				if (current != null) {
					mDateFilter.setSelectedItem(current);
				} else {
					mDateFilter.setSelectedIndex(1);
				}
				mDatesAction.setActive(true);
				FilterAndSort();
			}
		});
	}

	/**
	 * Copies the input first, so a null list gives an empty result. Only top-level rows are
	 * tested; children inside a ProgressGroup are never filtered.
	 */
	private ArrayList Filter(ArrayList data)
	{
		ArrayList filtered = new ArrayList();
		ArrayList list = new ArrayList();
		if (data != null) {
			list.addAll(data);
		}

		for (Iterator I = list.iterator() ; I.hasNext();) {
			StatusText ps = (StatusText)I.next();
			if (MatchesFilters(ps))
				filtered.add(ps);
		}

		return filtered;
	}

	/**
	 * An exact status match always passes. Status 6 also accepts 1, 2 and 3, and status 4 also
	 * accepts 7, so the combo's single choice covers several stored values.
	 */
	private boolean MatchesStatusFilter(StatusText text, byte status)
	{
		if (text.getStatus() == status)
			return true;
		if (status == 6) {
			if(text.getStatus() == 1	||
					text.getStatus() == 2 ||
					text.getStatus() == 3) {
						return true;
					}
		} else if (status == 4 &&
					text.getStatus() == 7) {
			return true;
		}

		return false;
	}

	/**
	 * A row must pass all four filters. An empty text filter or a -1 combo choice lets every row
	 * through for that filter.
	 */
	private boolean MatchesFilters(StatusText p)
	{
		/* Text filter */
		boolean pass = mTextFilter.GetFilterText().length() == 0  ||
					p.getName().toLowerCase().contains(mTextFilter.GetFilterText().toLowerCase());

		/* Launch source filter */
		byte launchSource = ((Number)mLaunchSourceFilter.getSelectedItem()).byteValue();
		// The kAll Integer -1 gives byteValue -1, the same value as the Byte codes' sentinel.
		pass &= launchSource == -1 || p.getLaunchSource() == launchSource;

		/* Status filter */
		byte status = ((Number)mStatusFilter.getSelectedItem()).byteValue();
		pass &= status == -1 || MatchesStatusFilter(p, status);

		/* Date filter */
		pass &= MatchesDateFilter(p);

		return pass;
	}

	/**
	 * For a single day (chosen, today or yesterday), the row must have started on or before that
	 * day and ended on or after it. For example, start day 100, end day 102 and chosen day 101
	 * match.
	 */
	private boolean MatchesDateFilter(StatusText p)
	{
		JulianDay day = (JulianDay)mDateFilter.getSelectedItem();
		int dayValue = day.mDay;
		if (day.mDay == kAll)
			return true;
		JulianDay pStartDay = new JulianDay(new Date(p.getStartTime()));
		JulianDay pEndDay = new JulianDay(new Date(p.getEndTime()));

		//process should have started before or on the specified day
		int today = -1;
		// Week and month choices test only the end day: the row passes if it ended within 7 or 31
		// days of the day of new JulianDay().
		if (day.mDay == kLastWeek) {
			today = new JulianDay().mDay - 7;
			return today <= pEndDay.mDay;
		} else if (day.mDay == kLastMonth) {
			today = new JulianDay().mDay - 31;
			return today <= pEndDay.mDay;
		} else
		if (day.mDay == kToday) {
			dayValue = new JulianDay().GetJulianDay();
		} else if (day.mDay == kYesterDay) {
			dayValue = new JulianDay().GetJulianDay() - 1;
		}

		return pStartDay.mDay <= dayValue && dayValue <= pEndDay.mDay;
	}

	/**
	 * Sorts the top-level rows, then sorts each group's children in place. That list belongs to
	 * the ProgressGroup, which mTableData also holds, so the stored order changes too.
	 */
	private void FilterAndSort()
	{
		mDisplayData = Filter(mTableData);

		Collections.sort(mDisplayData, mComparator);

		for (int i = 0; i < mDisplayData.size(); i++) {
			if (mDisplayData.get(i) instanceof ProgressGroup) {
				Collections.sort(((ProgressGroup)mDisplayData.get(i)).getProcesses(), mComparator);
			}
		}

		mModel.setData(mDisplayData);
		// Refreshes the table UI after the model's data is replaced, then expands every group so
		// its children show.
		mTreeTable.updateUI();
		mTreeTable.expandAllNodes();
		mTreeTable.repaint();
	}

	/**
	 * Defaults are the start column, descending order and a width of 200. Widths are read from
	 * keys HistoryColumnWidth0, HistoryColumnWidth1 and so on, one per column index.
	 */
	public void LoadPrefs()
	{
		ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
		int sortColumn = storage.getInt(kSortColumn, kStartAtColumn);
		boolean sortAsc = storage.getBoolean(kSortOrder, false);

		for (int i = 0; i < mTreeTable.getColumnModel().getColumnCount(); i++) {
				int width =  storage.getInt(kColumnWidth + i, 200);
				mTreeTable.getColumnModel().getColumn(i).setWidth(width);
				mTreeTable.getColumnModel().getColumn(i).setPreferredWidth(width);
		}

		mComparator.setSortColumn(sortColumn);
		mComparator.setAscending(sortAsc);
	}

	/**
	 * Writes the same keys that LoadPrefs reads, so the sort and widths are restored on the next
	 * load.
	 */
	public void SavePrefs()
	{
		ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
		storage.putInt(kSortColumn, mComparator.getSortColumn());
		storage.putBoolean(kSortOrder, mComparator.isAscending());

		for (int i = 0; i < mTreeTable.getColumnModel().getColumnCount(); i++) {
			storage.putInt(kColumnWidth + i, mTreeTable.getColumnModel().getColumn(i).getWidth());
		}
	}

	/**
	 * Create an array containing hours minutes seconds computed from millis
	 */
	private int[] ComputeTime(long millis) {

		// Each unit is taken off before the next is computed. For example, 3,723,000 ms gives 1
		// hour, leaving 123,000 ms, which gives 2 minutes and 3 seconds.
		int hours = (int)(millis / 1000 / 60 / 60);
		millis -= hours * 60 * 60 * 1000;
		int minutes = (int)(millis / 1000 / 60);
		millis -= minutes * 60 * 1000;
		int seconds = (int)(millis / 1000);

		return new int[]{hours, minutes, seconds};
	}


	/**
	 * Copies every field of a ProgressEntry through the superclass constructor and adds a list of
	 * the ActiveProcess children that Refresh attaches to it.
	 */
	class ProgressGroup extends ProgressEntry
	{
		private ArrayList processes = new ArrayList();

		public ProgressGroup(ProgressEntry parent)
		{
			super(parent.getId(), parent.getStartTime(), parent.getPercent(), parent.getIp(), parent.getUser(), parent.getLaunchSource(),
					parent.getEndTime(), parent.getStatus(), parent.getExtraM(), parent.getExtraK(), parent.getExtraI(), parent.getExtraQ());
		}

		public void addProcess(ActiveProcess ap)
		{
			processes.add(ap);
		}

		public ArrayList getProcesses()
		{
			return processes;
		}
	}

	/**
	 * The root is the plain ArrayList of top-level rows. ProgressGroup nodes have their processes
	 * as children, and ActiveProcess nodes have none.
	 */
	class HistoryTreeModel extends TreeTableBaseModel
	{
		public HistoryTreeModel(Object root)
		{
			super(root);
		}

		public int getColumnCount()
		{
			return kColumnNames.length;
		}

		public String getColumnName(int column)
		{
			return Messages.getMessage(kColumnNames[column]);
		}

		public Object getValueAt(Object node, int column)
		{
			StatusText pe = (StatusText)node;
			if (pe == null)
				return null;
			switch (column)
			{
			case kNameColumn :
				String name = pe.getName();
				// An entry with an empty name shows the ui.update message.
				return name.length() == 0 ? Messages.getMessage("ui.update") : name;
			case kPercentColumn :
				return pe.getPercent() + "%";
			case kStartAtColumn :
				// The two time columns return TimeRange with the fields swapped, so TableRenderer
				// shows startTime as the cell text. The duration tooltip uses the absolute
				// difference, so it is the same in both columns.
				return new TimeRange(pe.getStartTime(), pe.getEndTime());
			case kStopAtColumn :
				return new TimeRange(pe.getEndTime(), pe.getStartTime());
			case kIPColumn :
				return pe.getIp();
			case kUserColumn :
				return pe.getUser();
			case kLaunchSourceColumn :
				// Process rows and group rows turn their launch-source codes into text through
				// different classes.
				if (pe instanceof ActiveProcess)
					return ProjectUpdate.GetLaunchSource(pe.getLaunchSource());
				else
					return MultiUpdate.GetLaunchSource(pe.getLaunchSource());
			case kStatusColumn :
				if (pe instanceof ActiveProcess) {
					return StatusText.describeStatus(pe.getStatus(), true, true);
				} else {
					return StatusText.describeStatus(pe.getStatus(), true, false);
				}
			default:
				return null;
			}
		}

		public Object getChild(Object parent, int index)
		{
			if (parent instanceof ArrayList) {
				return ((ArrayList)parent).get(index);
			} else {
				if (parent instanceof ActiveProcess)
					return null;
				return ((ProgressGroup)parent).getProcesses().get(index);
			}
		}

		public Class getColumnClass(int column)
		{
			// Column 0 reports TreeTableModel.class, and every other column reports Object.class,
			// which selects the TableRenderer set in the constructor.
			return column == 0 ? TreeTableModel.class : Object.class;
		}

		public int getChildCount(Object parent)
		{
			if (parent instanceof ArrayList) {
				return ((ArrayList)parent).size();
			} else {
				if (parent instanceof ActiveProcess)
					return 0;
				return ((ProgressGroup)parent).getProcesses().size();
			}
		}

		/**
		 * Only ActiveProcess nodes are leaves, so a ProgressGroup with no children is still drawn
		 * as a bold parent.
		 */
		public boolean isLeaf(Object node)
		{
			if (node instanceof ActiveProcess)
				return true;
			return false;
		}
	}

	/**
	 * Most columns compare field values. Launch source and status compare their shown text,
	 * ignoring case.
	 */
	class HistoryComparator extends ColumnComparator
	{
		@Override
		protected int compareValues(Object ob1, Object ob2, int column, boolean ascending)
		{
			StatusText pe1 = (StatusText)ob1;
			StatusText pe2 = (StatusText)ob2;
			long result = 0;
			switch (column)
			{
				case kNameColumn :
					result = pe1.getName().compareToIgnoreCase(pe2.getName());
					break;
				case kPercentColumn :
					// The ascending factor applies directly, so the lower percent comes first when
					// ascending.
					result = pe1.getPercent() - pe2.getPercent();
					break;
				case kStartAtColumn :
					// The time columns subtract in reverse and reduce the long result to -1, 0 or
					// 1 before the int cast. For example, starts of 1000 and 2000 give 1, so when
					// ascending the later start comes first.
					result = pe2.getStartTime() - pe1.getStartTime();
					result = result > 0 ? 1 : result < 0 ? -1 : 0;
					break;
				case kStopAtColumn :
					result = pe2.getEndTime() - pe1.getEndTime();
					result = result > 0 ? 1 : result < 0 ? -1 : 0;
					break;
				case kIPColumn :
					result = pe1.getIp().compareTo(pe2.getIp());
					break;
				case kUserColumn :
					result = pe1.getUser().compareToIgnoreCase(pe2.getUser());
					break;
				case kLaunchSourceColumn :
					String s1 = pe1 instanceof ActiveProcess ? ProjectUpdate.GetLaunchSource(pe1.getLaunchSource()) :
																														MultiUpdate.GetLaunchSource(pe1.getLaunchSource());
					String s2 = pe2 instanceof ActiveProcess ? ProjectUpdate.GetLaunchSource(pe2.getLaunchSource()) :
																														MultiUpdate.GetLaunchSource(pe2.getLaunchSource());
					result = s1.compareToIgnoreCase(s2);
					break;
				case kStatusColumn :
					s1 = StatusText.describeStatus(pe1.getStatus(), true, pe1 instanceof ActiveProcess);
					s2 = StatusText.describeStatus(pe2.getStatus(), true, pe2 instanceof ActiveProcess);
					result = s1.compareToIgnoreCase(s2);
					break;
				default :
					break;
			}
			return (ascending ? 1 : -1) * (int)result;
		}
	}

	/**
	 * Returns d2 minus d1, so later days sort first. For example, days 10 and 12 give 2, which
	 * places day 10 after day 12.
	 */
	class DateComparator implements Comparator
	{
		public int compareDays(JulianDay d1, JulianDay d2)
		{
			int dif = d2.GetJulianDay() - d1.GetJulianDay();
			return dif;
		}

		public int compare(Object arg0, Object arg1) {
		  return compareDays((JulianDay)arg0, (JulianDay)arg1);
		}
	}

	class TableRenderer extends DefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column)
		{
			JLabel c = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// Centers every cell.
			setHorizontalAlignment(CENTER);

			if (value instanceof TimeRange) {
				TimeRange tr = (TimeRange)value;

				Date s =  new Date(tr.startTime.longValue());
				// Selected rows get plain text. Unselected rows use HTML with the date in gray.
				if (isSelected) {
					setText(AbstractApplication.GetDateFormatter().formatTime(s) + " - " + AbstractApplication.GetDateFormatter().formatDate(s));
				} else {
					setText("<html>"
					+ AbstractApplication.GetDateFormatter().formatTime(s)
					+ "&nbsp;-&nbsp;<font color=gray>" + AbstractApplication.GetDateFormatter().formatDate(s) + "</font></html>");
				}
				long time = tr.startTime.longValue() - tr.endTime.longValue();
				if (time < 0)
					time = -time;
				int[] tt = ComputeTime(time);
				// Each part is padded to two digits. For example, 3,723,000 ms shows as 01:02:03.
				setToolTipText(Messages.getMessage("duration") + " - "
					+ (tt[0] < 10 ? "0" : "") + tt[0] + ":"
					+ (tt[1] < 10 ? "0" : "") + tt[1] + ":"
					+ (tt[2] < 10 ? "0" : "") + tt[2]);
			} else {
				setToolTipText(null);
			}

			// Only unselected rows get alternating backgrounds, so the selection color stays
			// visible.
			if (isSelected == false) {
				c.setBackground(row % 2 == 0 ? table.getBackground() : ColorUtil.getAlternateRowColor());
			}

			return c;
		}
	};

	class TreeMouseListener extends PopupMouseAdapter
	{
		@Override
		public void showPopup(MouseEvent e)
		{
			// Clicks outside any row are ignored. If the clicked row is not the selected row, it
			// is added to the selection rather than replacing it.
			int row = mTreeTable.rowAtPoint(e.getPoint());
			if (row == -1)
				return;
			if (mTreeTable.getSelectedRow() != row) {
				mTreeTable.getSelectionModel().addSelectionInterval(row, row);
			}
			TreePath path = mTreeTable.getTree().getPathForRow(row);
			StatusText sp = (StatusText)path.getLastPathComponent();
			if (sp == null)
				return;
			// The UI supplies the actions for the clicked node; a null result means no menu is
			// shown.
			AbstractAction[] menuActions = mUI.GetLogEvents(sp);
			if (menuActions == null)
				return;
			JPopupMenu popup = new JPopupMenu();
			for (int i = 0 ; i < menuActions.length ; i++) {
				popup.add(menuActions[i]);
			}
			popup.show(e.getComponent(), e.getX(), e.getY());
		}

		/**
		 * The base class handling runs first. Only a double or later click goes on, and it runs
		 * the first action the UI returns for that row, with a null event.
		 */
		public void mousePressed(MouseEvent e)
		{
			super.mousePressed(e);
			if (e.getClickCount() <= 1) {
				return;
			}
			int row = mTreeTable.rowAtPoint(e.getPoint());
			if (row == -1)
				return;
			if (mTreeTable.getSelectedRow() != row) {
				mTreeTable.getSelectionModel().addSelectionInterval(row, row);
			}
			TreePath path = mTreeTable.getTree().getPathForRow(row);
			StatusText sp = (StatusText)path.getLastPathComponent();
			if (sp == null)
				return;
			AbstractAction[] menuActions = mUI.GetLogEvents(sp);
			if (menuActions == null)
				return;
			menuActions[0].actionPerformed(null);
		}
	}
	/**
	 * Its GetFilterText value is read by MatchesFilters for the case-insensitive name match.
	 */
	class FilterComponent extends SimpleFilterPane
	{
		public FilterComponent()
		{
			super(true, AbstractApplication.GetResourceBundle());
		}

		public void FilterData()
		{
		}
	}

	/**
	 * Holds two times for one cell. TableRenderer shows startTime and gets the duration from the
	 * absolute difference of the two.
	 */
	class TimeRange
	{
		public Long startTime;
		public Long endTime;

		public TimeRange(Long start, Long end)
		{
			startTime = start;
			endTime = end;
		}
	}

	/**
	 * Each combo change reruns filtering and sorting on the current mTableData without reloading
	 * from storage.
	 */
	class FilterAction extends AssignAllAction
	{
		@Override
		public void performAction()
		{
			FilterAndSort();
		}
	}

	class DateRenderer extends DefaultListCellRenderer
	{
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			JLabel c = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			JulianDay d = (JulianDay)value;
			if (d == null)
				return c;
			// Negative days are the fixed choices: kToday (-2) gives index 1, and kLastMonth (-5)
			// gives index 4. Other days are shown as formatted dates.
			if (d.mDay < 0) {
				c.setText(kDays[-d.mDay - 1]);
			} else {
				c.setText(AbstractApplication.GetDateFormatter().formatDate(d.GetGregorianDate()));
			}

			return c;
		}
	}

	class StatusRenderer extends DefaultListCellRenderer
	{
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			JLabel c = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// The kAll Integer and the Byte codes both reach here as Number. A code with no case
			// leaves the text null.
			byte status = ((Number)value).byteValue();
			String statusstr = null;
			switch (status) {
				case 0:
					statusstr = Messages.getMessage("status.not.run");
					break;
				case 4:
					statusstr = Messages.getMessage("status.complete");
					break;
				case 6:
					statusstr = Messages.getMessage("update.sts.not.complete");
					break;
				case 5:
					statusstr = Messages.getMessage("status.manually.stopped");
					break;
				case 9:
					statusstr = Messages.getMessage("project.skipped");
					break;
				case kAll:
					statusstr = Messages.getMessage("kw.analysis.all");
					break;
				default:
					break;
			}

			c.setText(statusstr);
			return c;
		}
	}

	class LaunchSourceRenderer extends DefaultListCellRenderer
	{
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			JLabel c = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// Maps each launch-source code to its message text; an unknown code leaves the text
			// null.
			byte source = ((Number)value).byteValue();
			String rstr = null;
			switch (source) {
				case kAll:
					rstr = Messages.getMessage("kw.analysis.all");
					break;
				case 0:
					rstr = Messages.getMessage("simple.ui");
					break;
				case 2:
					rstr = Messages.getMessage("simple.scheduler");
					break;
				case 1:
					rstr = Messages.getMessage("multiple.ui");
					break;
				case 3:
					rstr = Messages.getMessage("multiple.scheduler.update");
					break;
				default:
					break;
			}
			c.setText(rstr);
			return c;
		}
	}

	public class CustomTreeCellRenderer extends JLabel implements TreeCellRenderer
	{
		/**
		 * The colors come from a new JTextField, so they follow the look and feel in use when the
		 * renderer is created.
		 */
		private final Color kSelectedForeGround = (new JTextField()).getSelectedTextColor();
		private final Color kSelectedBackGround = (new JTextField()).getSelectionColor();
		private final Color kNormalBackGround = (new JTextField()).getBackground();
		private final Color kNormalForeGround = (new JTextField()).getForeground();

		public Component getTreeCellRendererComponent(
			final JTree tree,
			final Object value,
			final boolean selected,
			final boolean expanded,
			final boolean leaf,
			final int row,
			final boolean hasFocus)
		{
			// The label is opaque only when selected, so its background color shows only on
			// selected rows.
			if (selected) {
				setOpaque(true);
			} else {
				setOpaque(false);
			}

			if (value != null) {
				if (value.toString() != null) {
					setText(value.toString());
				}
			}

			if (selected) {
				setForeground(kSelectedForeGround);
				setBackground(kSelectedBackGround);
			} else {
				setForeground(kNormalForeGround);
				setBackground(kNormalBackGround);
			}
			// Non-leaf nodes (groups) are wrapped in HTML bold.
			if (!leaf) {
				setText("<html><b>" + getText() + "</b></html>");
			}
			return this;
		}
	}

	private class HeaderMouseListener extends MouseAdapter
	{
		/**
		 * The clicked column becomes the comparator's sort column. The header is repainted so its
		 * renderer can show the new state, and then the rows are filtered and sorted again.
		 */
		public void mouseClicked(MouseEvent e)
		{
			JTableHeader header = (JTableHeader)e.getSource();
			int col = header.columnAtPoint(e.getPoint());
			mComparator.setSortColumn(col);
			header.repaint();
			FilterAndSort();
		}
	}

}
