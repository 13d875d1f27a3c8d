/*
 * Paints top-sites table cells from CellData values. Column 0 shows the one-based position and
 * column 1 the display string. Later columns are chosen by the value that getWidth returns for the
 * visible column at col - 2. Value 0 draws a position change through a shared RankData. Values 1,
 * 2, 5 and 6 draw rank index 0 to 3 through the inner PageRankComponent. One renderer instance and
 * its helper components serve every cell, so each call sets the text and colors it needs before
 * returning.
 */
package com.evdevel.awebrank.ui.reports.topsites;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.db.PageRank;
import com.evdevel.awebrank.db.RankData;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.reports.ChangeCellComponent;
import com.evdevel.awebrank.ui.reports.ChangePanel;
import com.evdevel.awebrank.ui.reports.overview.OverviewReportOutputPanel;
import com.evdevel.ui.util.SquareSwatchUtil;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class CellRenderer extends DefaultTableCellRenderer 
{
	private TopSitesReport mTopSitesReport;
	private ChangeCellComponent mChangeRenderer;
	private PageRankComponent mPageRankRenderer;
	
	/**
	 * Reused for every change cell; its position and previous position are overwritten just before
	 * each use.
	 */
	private RankData mEmptyRankData = new RankData((String)null, -1, -1);

	public CellRenderer(TopSitesReport topSitesReport)
	{
		mChangeRenderer = new ChangeCellComponent();
		mTopSitesReport = topSitesReport;
		mPageRankRenderer = new PageRankComponent();
	}
	
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col)
	{
		// Lets the default renderer apply its base colors and text first; the branches below then
		// override them.
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);

		CellData cell_data = (CellData) value;
		
		// A null value is an empty cell: only the row stripe or selection background, with no
		// text.
		if (cell_data == null)
		{
			if (!isSelected)
				setBackground(ReportUtils.getRowColor(row));
			else
				setBackground(table.getSelectionBackground());
			setText(null);
			return this;
		}

		boolean selected = cell_data.IsSelected();
		Color color = cell_data.GetURLColor();
		switch (col)
		{
			case 0:
				setHorizontalAlignment(CENTER);
				// Positions are stored zero-based, so position 0 shows as "1".
				setText(String.valueOf(cell_data.mPosition + 1));
				break;
				
			case 1:
				setHorizontalAlignment(LEFT);
				// String.valueOf turns a null display string into the text "null".
				setText(String.valueOf(cell_data.GetDisplayString()));
				break;
				
			default:
				// Values other than 0, 1, 2, 5 and 6 leave the switch and keep the text the
				// default renderer set from toString, for example "4 " followed by the URL.
				switch (mTopSitesReport.getVisibleColumns()[col - 2].getWidth())
				{
					case 0:
						// Example: position 3 with previous position 5 sets those two numbers on
						// the shared RankData, and the change component draws the cell from it.
						mEmptyRankData.SetPosition(cell_data.mPosition);
						mEmptyRankData.SetPrevPosition(cell_data.mPrevPosition);
						return mChangeRenderer.GetTableCellRendererComponent(table, mEmptyRankData, isSelected, row, selected, color);

					case 1:
						return mPageRankRenderer.getTableCellRendererComponent(cell_data, 
								isSelected, 
								row, 
								0,
								 table );
						
					case 2:
						return mPageRankRenderer.getTableCellRendererComponent(cell_data, 
								isSelected, 
								row, 
								1,
								 table );
					
					case 5:
						return mPageRankRenderer.getTableCellRendererComponent(cell_data, 
								isSelected, 
								row, 
								2,
								 table );

					case 6:
						return mPageRankRenderer.getTableCellRendererComponent(cell_data, 
								isSelected, 
								row, 
								3,
								 table );
				}
		}

		// When the row is not selected, it gets the stripe color, and a cell flagged as selected
		// in the report is set in bold.
		if (!isSelected)
		{
			setBackground(ReportUtils.getRowColor(row));
			if (selected)
				setFont(ChangePanel.kBoldFont);
			else if (cell_data.IsSelected())
				setFont(ChangePanel.kBoldFont);
		}

		// The component returned here is the one painted, and it is not necessarily this renderer.
		Component c = SquareSwatchUtil.decorateWithSquare(
				this, isSelected, col, 1, color, false);
		// With squares shown, column 1 gets a 3-pixel left inset.
		if (AbstractApplication.ShowSquare() && col == 1)
			this.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
		
		return c;
	}
	
	/**
	 * Draws one rank in a cell as a position and change pair.
	 */
	class PageRankComponent extends OverviewReportOutputPanel.PositionAndChangePanel
	{
		public PageRankComponent()
		{
		}
		
		/**
		 * panelIndex goes straight to GetPageRank, so 0 to 3 pick the GoogleRank, AlexaRank,
		 * MozRank or domain MozRank. A missing cell or rank shows "-" with an empty change and no
		 * tooltip.
		 */
		public Component getTableCellRendererComponent( Object value,
				boolean isSelected, int row,int panelIndex,JTable table)
		{
			CellData cell_data;
			PageRank pr = null;
			boolean selected = false;
			Color color = Color.BLACK;
			
			if (value != null)		
			{
				cell_data = (CellData) value;
				pr =  cell_data.GetPageRank(panelIndex);
				selected = cell_data.IsSelected();
				
				if (pr!=null)
				{	
					// With squares shown, rank text stays black; otherwise it takes the URL's
					// color.
					if (AbstractApplication.ShowSquare())
						color = Color.black;					
					else
					{
						color = cell_data.GetURLColor();
					}
						
					SetPageRankCells(pr, selected);
				}
				else
				{
					setToolTipText(null);
					SetPosition("-", selected);
					SetChange(null, "", selected);
				}
				
			} else
			{
				setToolTipText(null);
				SetPosition("-", selected);
				SetChange(null, "", selected);
			}

			if (!isSelected)
			{
				setTextColor(color);
				setBackgroundColor(Color.WHITE);
				
				
				// With alternate coloring on, even rows are white and odd rows use the alternate
				// color.
				if(ReportPreferencesPanel.isUseAlternateColor())
					SetBackgroundColor(row%2==0
											? ReportPreferencesPanel.whiteColor
											: ReportPreferencesPanel.getAlternateColor());
			}
			else
			{
				setTextColor(table.getSelectionForeground());
				setBackgroundColor(table.getSelectionBackground());
			}

			return this;
		}
	}
}
