/*
 * Builds a two-row summary strip that sits beside the parent panel's report table, with a
 * one-column title table on the left and a headerless value table in the centre. Each value column
 * summarizes one data column of the parent's report data: row 0 totals the positions gained or
 * lost, and row 1 counts the rows that rose minus the rows that fell. The parent must call
 * NotifyModel after its data changes, so that the model fires a structure or data event and the
 * column widths are copied from the report table. A mouse release on the report table's resizable
 * header runs the same width sync again.
 */
package com.evdevel.awebrank.ui.reports.overview;

import com.evdevel.awebrank.db.OverviewRankData;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.FilterCombo;
import com.evdevel.ui.FixedColumnsTable;
import com.evdevel.util.IntegerUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

class OverviewNetGainLossTable extends JPanel
{
	private JScrollPane mScrollPane;
	private JTable mTable;
	private JTable mTitleTable;

	private OverviewReportOutputPanel mParent;
	private Model mTableModel;

	private TitleModel mTitleTableModel;
	private final Font kBoldFont;
	private final Color kCellBackgroundColor;
	private final Color kCellForegroundColor;

	/**
	 * The separator's foreground colour is used for the matte borders, which draw the cell lines,
	 * because the tables' own grids are turned off.
	 */
	private Color mColor = new JSeparator().getForeground();

	/**
	 * Returned in place of a number for a column that holds any non-null value other than
	 * OverviewRankData; the renderer then draws that cell blank.
	 */
	private static final String kPageRankValue = "PR";

	public OverviewNetGainLossTable(OverviewReportOutputPanel parent)
	{
		super(new BorderLayout());
		mParent = parent;
		mTableModel = new Model();
		mTable = new JTable(mTableModel);
		mTable.setDefaultRenderer(Object.class, new ValueRenderer());
		mTable.setIntercellSpacing(new Dimension(0, 1));
		mTable.setShowHorizontalLines(false);
		mTable.setShowVerticalLines(false);
		mTable.setShowGrid(false);
		mTable.setTableHeader(null);

		mTitleTableModel = new TitleModel();
		mTitleTable = new JTable(mTitleTableModel);
		mTitleTable.setDefaultRenderer(String.class, new StringRenderer());
		mTitleTable.setIntercellSpacing(new Dimension(0, 1));
		mTitleTable.setShowHorizontalLines(false);
		mTitleTable.setShowVerticalLines(false);
		mTitleTable.setShowGrid(false);
		mTitleTable.setTableHeader(null);

		Font font = mTable.getFont();
		kBoldFont = new Font(font.getName(), Font.BOLD, font.getSize());

		kCellBackgroundColor = mTable.getBackground();
		kCellForegroundColor = mTable.getForeground();

		// Both scroll bars are turned off, so the strip never scrolls on its own and lines up with
		// the report only through the widths set in SynchronizeTableColWidths.
		mScrollPane = new JScrollPane(mTable);
		mScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		mScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);

		Dimension size = mTable.getPreferredSize();
		// The 30 pixels of extra preferred height give the scroll pane room beyond the table's
		// preferred height.
		size.height += 30;
		mScrollPane.setPreferredSize(size);
		mScrollPane.setBorder(BorderFactory.createEmptyBorder());

		add(mScrollPane, BorderLayout.CENTER);
		add(mTitleTable, BorderLayout.WEST);

		SynchronizeWithTable();
	}

	public void NotifyModel()
	{
		// The parent's column count is compared with the last recorded count, so a full structure
		// event (which rebuilds the columns) fires only when the count changes; otherwise a data
		// event is enough.
		int nCols = mParent.getReportData().getColumnCount();

		if(mTableModel.GetModelColumnCount() != nCols)
		{
			mTableModel.SetModelColumnCount(nCols);
			// Copying the report table's auto-resize mode keeps the two tables resizing their
			// columns in the same way.
			mTable.setAutoResizeMode(mParent.getTable().getAutoResizeMode());
			mTableModel.fireTableStructureChanged();
		}

		else
			mTableModel.fireTableDataChanged();

		// Widths are synced after the event because a structure change recreates the columns with
		// default widths.
		SynchronizeTableColWidths();
	}

	class ValueRenderer extends OverviewReportOutputPanel.PositionAndChangePanel implements TableCellRenderer
	{
		public ValueRenderer()
		{
		}

		/**
		 * A cell is drawn as a change icon plus a bold magnitude with no sign, for example -3
		 * shows the minus-side icon (index 5) and "3", and 4 shows the icon at index 4 and "4".
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col)
		{
			if (value == null || !(value instanceof Integer))
			{
				SetChange(null, "");
				SetPosition("");
			}
			else
			{
				setBackground(kCellBackgroundColor);
				setTextColor(kCellForegroundColor);

				setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 1, 0, 0, mColor),
						BorderFactory.createEmptyBorder(0, 0, 0, 4)));

				String s = value.toString();
				if (s.length() == 0)
					return null;
				else
				{
					switch (s.charAt(0))
					{
						case '-':
							SetChange(FilterCombo.GetImageIcon(5), "");
							s = s.substring(1);
							break;
						// Integer.toString begins with '0' only for the value zero, so this branch
						// shows the unchanged icon with no number.
						case '0':
							SetChange(ReportUtils.notChangedIcon, "");
							SetPosition("");
							return this;
						default:
							SetChange(FilterCombo.GetImageIcon(4), "");
					}

					SetPosition(s);

					SetPositionFont(kBoldFont);
				}
			}

			return this;
		}
	}

	class Model extends AbstractTableModel
	{
		/**
		 * Recorded only by NotifyModel; getColumnCount reads the data column count live instead of
		 * using this field.
		 */
		private int mColumnCount = -1; // -1 -> model structure not set

		int GetModelColumnCount()
		{
			return mColumnCount;
		}

		void SetModelColumnCount(int colCount)
		{
			mColumnCount = colCount;
		}

		public int getColumnCount()
		{
			return mParent.getReportData().getDataColumnCount();
		}

		public int getRowCount()
		{
			return 2;
		}

		public boolean isCellEditable(int x, int y)
		{
			return false;
		}

		@Override
		public Class getColumnClass(int colNr)
		{
			return Object.class;
		}

		public Object getValueAt(int r, int c)
		{
			if (r == 0)
				return NetGainLossValue(c);
			else
				return GainLossValue(c);
		}

		@Override
		public String getColumnName(int col)
		{
			return null;
		}

		/**
		 * Sums previous minus current position over all rows. For example, position 3 with
		 * previous 7 gives 3 - 7 = -4, negated to +4. Rows where either position is negative are
		 * skipped, and an empty column gives 0.
		 */
		private Object NetGainLossValue(int colNr)
		{
			int value = 0;
			int nPrVal = -1;
			int nRows = mParent.getReportData().getRowCount();
			for (int i = 0; i < nRows; ++i)
			{
				Object data = mParent.getReportData().getDataValue(i, colNr);
				if (data == null)
					continue;
				if (!(data instanceof OverviewRankData))
					return kPageRankValue;
				OverviewRankData ord = (OverviewRankData) data;

				nPrVal = ord.GetPosition();
				int nOldPrVal = ord.GetPrevPosition();

				if (nPrVal >= 0 && nOldPrVal >= 0)
				{
					int change = nPrVal - nOldPrVal;
					// Represent the exact number of positions gained/lost.
					change *= -1;
					value += change;
				}
			}

			return IntegerUtils.valueOf(value);
		}

		/**
		 * Counts direction, not distance. Changes of +2, -1 and 0 give gains 1 and losses 1, so
		 * the result is 0. Unchanged rows and rows with a negative position count as neither.
		 */
		private Object GainLossValue(int colNr)
		{
			int gains = 0, losses = 0;
			int nPrVal = -1;
			int nVal = -1;
			int nRows = mParent.getReportData().getRowCount();
			for (int i = 0; i < nRows; ++i)
			{
				Object data = mParent.getReportData().getDataValue(i, colNr);
				if (data == null)
					continue;
				if (!(data instanceof OverviewRankData))
					return kPageRankValue;
				OverviewRankData ord = (OverviewRankData) data;
				nPrVal = ord.GetPosition();
				int nOldPrVal = ord.GetPrevPosition();
				if (nPrVal >= 0 && nOldPrVal >= 0)
				{

					nVal = nPrVal - nOldPrVal;
					// Represent the exact number of positions gained/lost.
					nVal *= -1;
					if (nVal == 0)
						continue;
					else if (nVal > 0)
						++gains;
					else
						++losses;
				}
			}

			return IntegerUtils.valueOf(gains - losses);
		}
	}

	class TitleModel extends AbstractTableModel
	{
		@Override
		public Class getColumnClass(int colNr)
		{
			return String.class;
		}

		public boolean isCellEditable(int r, int c)
		{
			return false;
		}

		public int getColumnCount()
		{
			return 1;
		}

		public int getRowCount()
		{
			return 2;
		}

		public Object getValueAt(int r, int c)
		{
			// The label depends only on the row index and the parent's current mode and report
			// type, so the strip's two rows always show the same two headings.
			return ReportUtils.getHeaderLabel(r, mParent.isSearchEngineMode(), mParent.getReportType());
		}
	}

	class StringRenderer extends DefaultTableCellRenderer
	{
		public StringRenderer()
		{

		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col)
		{
			setBackground(kCellBackgroundColor);
			setForeground(kCellForegroundColor);

			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, mColor),
					BorderFactory.createEmptyBorder(0, 4, 0, 4)));
			if (value == null)
				return this;

			setText(value.toString());
			setFont(kBoldFont);
			return this;
		}
	}

	JScrollPane GetScrollPane()
	{
		return mScrollPane;
	}

	private void SynchronizeTitleTableColWidths()
	{
		if (!mParent.getReportOptions().isColumnSyncEnabled())
			return;

		FixedColumnsTable reportTable = mParent.getTable();

		TableColumnModel titleColModel = mTitleTable.getColumnModel();
		if (reportTable.getColumnModel().getColumnCount() < 0)
			return;

		// The title column takes the total width of the report's fixed columns, so it sits over
		// them exactly.
		final int fixCw = reportTable.GetFixedColumnsWidh();

		TableColumnModel tableColModel = titleColModel;
		int nCols = tableColModel.getColumnCount();
		for (int i = 0; i < nCols; ++i)
		{
			TableColumn col = tableColModel.getColumn(i);
			col.setPreferredWidth(fixCw);
			col.setWidth(fixCw);
		}
	}

	private synchronized void SynchronizeTableColWidths()
	{
		FixedColumnsTable reportTable = mParent.getTable();
		if (!mParent.getReportOptions().isColumnSyncEnabled())
			return;

		if (mTable.getRowCount() <= 0)
			super.setVisible(false);
		else if (!isVisible())
			this.setVisible(true);

		// Strip column i matches report column i + fixedCount, because the fixed columns are
		// covered by the title table.
		int nCols = Math.min(mTable.getColumnCount(), reportTable.getColumnCount());
		TableColumnModel tableColModel = mTable.getColumnModel();

		int fixedCount = reportTable.GetFixedColumnCount();

		for (int i = 0; i < nCols; ++i)
		{
			try
			{
				TableColumn colNet = tableColModel.getColumn(i);
				int w = reportTable.GetColumnWidth(i + fixedCount);

				colNet.setPreferredWidth(w);
				colNet.setWidth(w);
			}
			catch (Exception e)
			{
			}
		}

		// and now border
		JScrollBar verticalScrollBar = mParent.getScrollPane().getVerticalScrollBar();
		if (!verticalScrollBar.isVisible())
		{
			mTable.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			this.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		}
		else
		{
			// When the report shows a vertical scroll bar, padding the right edge by its width
			// less one pixel keeps the strip's columns aligned with the report's narrower
			// viewport.
			int sbWidth = verticalScrollBar.getWidth() - 1;
			mTable.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, sbWidth));
			this.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, sbWidth));
		}

		mTable.repaint();

		// The title width is set after the value columns, and a single repaint then covers both.
		SynchronizeTitleTableColWidths();

		repaint();
	}

	class HeaderReleaseListener extends MouseAdapter
	{

		@Override
		public void mouseReleased(MouseEvent me)
		{
			SynchronizeTableColWidths();
		}

	}

	/**
	 * Registered once, from the constructor, on the parent's report table.
	 */
	private void SynchronizeWithTable()
	{
		mParent.getTable().AddHeaderResizeListener(new HeaderReleaseListener());

	}
}
