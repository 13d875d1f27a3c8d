/*
 * Keeps a one-row totals strip aligned under a project table. SetValues stores a project count and
 * a size string that the table model reads on every paint, so a repaint alone shows new numbers.
 * Any thread may call SetValues, because off the event thread the repaint is queued with
 * invokeLater. Column widths and the right-hand borders are recomputed whenever the synced table
 * is resized or shown, or its header is clicked or released.
 */
package com.evdevel.ui.projectmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 UI element to display totals (e.g. "xx projects"; "yy Mb" ) 
 for a ProjectManagerInput component.
 It has an internal table {@link com.evdevel.ui.projectmanager.ProjectManagerTotals.TableTotalsModel}
 which has the same column count and width as the table from the ProjectManagerInputComp.
 this table's model is a one-row table containing a projects count message in the
 first col, and the size in the col where the size is in the table above. The other cells are
 empty.
 in order to assure the column equivalency the ProjectManagerTotals registers to 
 listen table componentListener events. When it detects a resize in its table, it forces 
 the layout change of the internal table.  

 **/

public class ProjectManagerTotals extends JPanel 
{
	/**
	 * Read by TableTotalsModel.getValueAt each time a cell is painted; they are written only by
	 * SetValues.
	 */
	private int mProjectsCountValue = 0;
	private String mProjectsSizeValue;
	private JTable mTableTotals;
	private JTable mSyncTable;
	private ProjectManagerInputComponent mParent;
	/**
	 * Foreground colour of a fresh JSeparator, used for the line across the top of each non-empty
	 * totals cell.
	 */
	private Color mColor = (new JSeparator()).getForeground();
	
	public ProjectManagerTotals(ProjectManagerInputComponent parent)
	{
		super( new BorderLayout() );
		mParent = parent;
		// getTableComponent must return a JTable, or this cast throws a ClassCastException.
		mSyncTable = (JTable)mParent.getTableComponent();
		
		mTableTotals = new JTable( new TableTotalsModel() );
		mTableTotals.setFocusable(false);
		mTableTotals.setTableHeader(null);
		// Zero horizontal spacing keeps the column edges lined up with the table above, and one
		// pixel of vertical spacing separates the row from its border.
		mTableTotals.setIntercellSpacing( new Dimension(0, 1) );
		mTableTotals.setShowGrid(false);
		mTableTotals.setShowVerticalLines(false);
		mTableTotals.setShowHorizontalLines(false);
		
		setBackground(mTableTotals.getBackground());
		
		mTableTotals.setDefaultRenderer (Object.class,  new TableTotalsRenderer() );
		
		// Each call to SynchronizeWithTable adds another header mouse listener and component
		// listener, so it is called once here.
		SynchronizeWithTable();
		
		add(mTableTotals, BorderLayout.CENTER);
	}
	
	public void SetValues(int projectsCount, String projectsTotalSize)
	{
		mProjectsCountValue = projectsCount;
		mProjectsSizeValue = projectsTotalSize;
		// On the event dispatch thread it repaints right away; from any other thread the repaint
		// is queued, so Swing is only touched on the event thread.
		if( EventQueue.isDispatchThread() )
		{
			repaint();
			revalidate();
		}
		else
		{
			SwingUtilities.invokeLater( new	Runnable()
			{
				public void run()
				{
					repaint();
					revalidate();
				}		
			});
		}
	}
	
	public void SynchronizeWithTable()
	{
		mSyncTable.getTableHeader().addMouseListener( new HeaderMouseListener() );
		
		mSyncTable.addComponentListener( new ComponentListener()
		{
			public void componentHidden(ComponentEvent e) 
			{
			}

			public void componentMoved(ComponentEvent e) 
			{
			}

			public void componentResized(ComponentEvent e) 
			{
				SynchronizeTableTotalsColWidths();
			}

			public void componentShown(ComponentEvent e)
			{
				SynchronizeTableTotalsColWidths();
			}			
		});
		
		SynchronizeTableTotalsColWidths();
	}
	
	/**
	 * Copies each column's width from the synced table for every index present in both column
	 * models. An exception on one column is caught, so the remaining columns are still copied.
	 */
	private synchronized void SynchronizeTableTotalsColWidths()
	{
		if(mTableTotals.getRowCount() <= 0)
		{
			ProjectManagerTotals.super.setVisible(false);
		}
		else if(!ProjectManagerTotals.this.isVisible())
		{
			ProjectManagerTotals.this.setVisible(true);
		}
		
		TableColumnModel totalsColModel = mTableTotals.getColumnModel();
		TableColumnModel projColModel = mSyncTable.getColumnModel();
		// The smaller of the two counts is used, so a column added or removed in one model ahead
		// of the other cannot cause an out-of-range lookup.
		int cols = Math.min(totalsColModel.getColumnCount(), projColModel.getColumnCount());
		for( int i = 0; i < cols; i++ )
		{
			try
			{
				int w = projColModel.getColumn(i).getWidth();
				totalsColModel.getColumn(i).setWidth(w);
				totalsColModel.getColumn(i).setPreferredWidth(w);
			}
			catch(Exception  e) {};
		}
		
		// The borders depend on the parent's project count. With zero there are no borders at all.
		// With 3, the table gets a one-pixel right line and the panel a right inset of 2, because
		// the count is reduced by one first.
		int cCount = mParent.getUiProjectCount();
		if(cCount == 0)
		{
			mTableTotals.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		}
		else
		{
			mTableTotals.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, mTableTotals.getForeground()));
			cCount--;
		}
		
		ProjectManagerTotals.this.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, cCount));
		
		repaint();
	}	
	
	/**
	 * Null cells get only empty text. Filled cells are bold, have a top separator line and 4
	 * pixels of side padding, and are right-aligned in column 4 and left-aligned elsewhere.
	 */
	class TableTotalsRenderer extends DefaultTableCellRenderer
	{
		public TableTotalsRenderer()
		{
			super();
		}
		
		@Override
		public Component getTableCellRendererComponent(
				JTable table,	Object value, boolean isSelected, boolean hasFocus, int row, int column )
		{
			if( value == null )
			{
				setText("");				
			}
			else
			{
				setBackground(mTableTotals.getBackground());
				setForeground(mTableTotals.getForeground());
				
				setBorder(BorderFactory.createCompoundBorder(
												BorderFactory.createMatteBorder(1, 0, 0, 0, mColor),
												BorderFactory.createEmptyBorder(0, 4, 0, 4)));
				
				setFont(ProjectManagerInputComponent.boldFont);
				
				if(column == 4)
				{
					setHorizontalAlignment(JLabel.RIGHT);
				}
				else
				{
					setHorizontalAlignment(JLabel.LEFT);
				}
				
				setText( value.toString() );
			}
			
			return this;
		}
	}
	
	private class TableTotalsModel extends AbstractTableModel
	{
		public int getColumnCount()
		{
			// The column count is read live from the synced table, so both tables always report
			// the same number of columns.
			return mSyncTable.getColumnCount();
		}

		public int getRowCount() 
		{
			return 1; 
		}

		public Object getValueAt(int rowIndex, int columnIndex) 
		{
			// Column 0 holds the localized count message, column 4 holds the size string (null
			// until SetValues is called), and every other column is null, which the renderer shows
			// as blank.
			if( columnIndex == 0 )
			{
				return LocalizedStrings.format(AbstractApplication.getResourceBundle(), "total.projects.count",  
															Integer.toString(mProjectsCountValue));			
			}			
			if(columnIndex == 4)
			{
				return mProjectsSizeValue;
			}
			else
			{
				return null;
			}
		}		
		
	}

	/**
	 * Re-syncs the widths after a header drag or click on the synced table, which can resize or
	 * move columns without a resize event on the table itself.
	 */
	class HeaderMouseListener extends MouseAdapter
	{
		@Override
		public void mouseReleased( MouseEvent e )
		{
			SynchronizeTableTotalsColWidths();
		}
		
		@Override
		public void mouseClicked( MouseEvent e)
		{
			SynchronizeTableTotalsColWidths();
		}
	}
}
