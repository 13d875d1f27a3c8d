/*
 * Shows a two-row, eight-column summary. The top row holds localized labels for the kItems keys,
 * and the bottom row holds the matching counts, totalled from a collection of RankData records.
 * SetData folds every record into one DomainRow, hands it to the inner TableModel and fires a data
 * change. The model then asks the outer table for labels and values through the protected Get
 * methods. TableRenderer draws each cell bold and centered, and shows an icon in place of any
 * count that is missing or not above zero.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.db.DomainRow;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.util.LocalizedStrings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class ReportSummaryTable extends JTable {
	/**
	 * The order of these keys must match the index constants below, since a column index picks
	 * both its label and its count; GetColumnCount uses this length, so a key added without a
	 * matching case in GetValueAt shows 0.
	 */
	public static final String[] kItems = { "items", "current.filter.ranked",
			"current.filter.notranked", "kw.analysis.added", "current.filter.dropped", "current.filter.up",
			"current.filter.down", "not.changed" };

	private static final int kItemsCount = 0;
	private static final int kRankedIndex = 1;
	private static final int kNotRankedIndex = 2;
	private static final int kAddedIndex = 3;
	private static final int kDroppedIndex = 4;
	private static final int kUpIndex = 5;
	private static final int kDownIndex = 6;
	private static final int kNotChangedIndex = 7;

	public ReportSummaryTable() {
		super();
		setModel(new TableModel(this));
		UserInterface.setupTable(this);
		getTableHeader().setReorderingAllowed(false);
		// The header is dropped because model row 0 already carries the labels.
		setTableHeader(null);
		setIntercellSpacing(new Dimension(0, 1));
		setShowVerticalLines(false);
		setShowHorizontalLines(false);
		
		// One renderer registered for Object covers both the String labels and the Integer counts,
		// which getValueAt produces by boxing the int results.
		TableRenderer renderer = new TableRenderer();
		setDefaultRenderer(Object.class, renderer);
	}

	/**
	 * A null or empty collection leaves domainRow null, so the model returns null for row 1 and
	 * every count cell shows the icon. Otherwise each RankData is recorded into one fresh
	 * DomainRow, read from a Vector copy of the collection.
	 */
	public void SetData(Collection rankDataList) {
		DomainRow domainRow = null;
		if (rankDataList != null && rankDataList.size() > 0) {
			domainRow = new DomainRow();
			for (Iterator iterator = new Vector(rankDataList).iterator(); iterator.hasNext();) {
				RankData rankData = (RankData) iterator.next();
				domainRow.recordOverview(rankData);
			}
		}

		TableModel model = (TableModel) getModel();
		model.SetData(domainRow);
		model.fireTableDataChanged();
	}

	protected int GetColumnCount() {
		return kItems.length;
	}

	protected String GetItemName(int column) {
		return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), kItems[column]);
	}

	/**
	 * Maps a column index to one DomainRow counter, for example column 4 to getLostCount. A null
	 * row or an index outside 0 to 7 gives 0.
	 */
	public static int GetValueAt(DomainRow row, int column) {
		if (row == null) {
			return 0;
		}
		
		switch (column) {
			
			case kItemsCount:
				return row.getTotalCount();

			case kRankedIndex:
				return row.getFoundCount();
	
			case kNotRankedIndex:
				return row.getNotFoundCount();
	
			case kAddedIndex:
				return row.getNewCount();
	
			case kDroppedIndex:
				return row.getLostCount();
	
			case kUpIndex:
				return row.getRaiseCount();
	
			case kDownIndex:
				return row.getDropCount();
	
			case kNotChangedIndex:
				return row.getSameCount();
				
			default:
				return 0;
		}
	}
	
	/**
	 * The model reads values through this instance method instead of the static GetValueAt, so a
	 * subclass can change the numbers.
	 */
	protected int GetValueAtColumn(DomainRow row, int column) {
		return GetValueAt(row, column); 
	}

	public static class TableRenderer extends DefaultTableCellRenderer
	{
		private Color mColor;
		private Font mBoldFont;
		
		public TableRenderer() {
			this.mColor = new JSeparator().getForeground();
			this.setOpaque(true);
		}

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus,
				int rowIndex, int columnIndex) {
			// Only String values reach the label as text; counts are passed to super as an empty
			// string and are set below, once they are checked.
			boolean textValue = value instanceof java.lang.String; 
			Component renderer = super.getTableCellRendererComponent(
					table, (textValue ? value : ""), isSelected, hasFocus, rowIndex, columnIndex);
			// The renderer component is reused for every cell, so an icon left from an earlier
			// cell must be cleared.
			this.setIcon(null);
			
			if (value == null) {
				this.setIcon(FilterCombo.GetImageIcon(3));
				
			} else if (!textValue) {
				int number = ((Integer)value).intValue();
				// A count of 5 shows "5", while 0 or a negative count keeps the empty text and
				// shows icon 3 instead.
				if (number > 0) {
					this.setText(value.toString());
				} else {
					this.setIcon(FilterCombo.GetImageIcon(3));	
				}
				
			}

			// The bold font is built once, from the font of the first table rendered, and cached
			// for later cells.
			if (mBoldFont == null) {
				Font font = table.getFont();
				mBoldFont = new Font(font.getName(), Font.BOLD, font.getSize());
			}

			this.setFont(mBoldFont);
			if (!isSelected) {
				setForeground(table.getForeground());
			} else {
				setForeground(table.getSelectionForeground());
			}
			
			setHorizontalAlignment(SwingConstants.CENTER);
			// The top and left matte border, drawn in the separator color, stands in for the grid
			// lines switched off in the constructor; the empty border adds 4 pixels of right
			// padding.
			this.setBorder(
					BorderFactory.createCompoundBorder(
							BorderFactory.createMatteBorder(1, 1, 0, 0, this.mColor),
							BorderFactory.createEmptyBorder(0, 0, 0, 4)));
			return renderer;
		}
	}
	
	class TableModel extends AbstractTableModel {
		private ReportSummaryTable mSummaryTable;
		private DomainRow mData;

		public TableModel(ReportSummaryTable table) {
			this.mSummaryTable = table;
		}

		public void SetData(DomainRow data) {
			this.mData = data;
		}

		public int getColumnCount() {
			return mSummaryTable.GetColumnCount();
		}

		public int getRowCount() {
			// Row 0 holds the labels and row 1 holds the counts, whether or not data is set.
			return 2;
		}

		public Object getValueAt(int row, int column) {
			if (row == 0) {
				return mSummaryTable.GetItemName(column);
			}

			// Before SetData receives any records, the count row is null and the renderer shows
			// icons.
			if (mData == null) {
				return null;
			}
			return mSummaryTable.GetValueAtColumn(mData, column);
		}
	}	
}
