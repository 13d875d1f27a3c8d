/*
 * Legend table for spider chart reports in which the user picks rows by clicking the first column,
 * up to a fixed maximum. A click toggles the row's selected state in the SelectableModel, updates
 * the running count in mTotalSelected and notifies every registered TableListener. When the
 * maximum is reached, a balloon tip appears and a timer thread hides it after three seconds.
 * Clicking a header column resorts the model, and a popup menu clears the selection. Only clicks
 * and SetNumberOfSelectedRows change the count.
 */
package com.evdevel.awebrank.ui.reports.overview.spider;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.RoundedBalloonStyle;
import com.evdevel.util.LocalizedStrings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.positioners.Left_Below_Positioner;

/**
 * 
 *
 * Represents the legend table with selectable rows that's shown in the Spider chart reports
 * 
 */
public class LegendTable extends JTable
{
	/**
	 * Upper bound on selected rows. A click that would select a row beyond it shows the balloon
	 * instead.
	 */
	private int mMaxSelectedRows;
	/**
	 * Count of selected rows as this table tracks it. Clicks raise or lower it, and
	 * SetNumberOfSelectedRows overwrites it.
	 */
	private int mTotalSelected;
	private BalloonTip mBalloon = null;
	/**
	 * Holds the most recently started balloon timer. A timer thread removes the balloon only if it
	 * is still the thread stored here.
	 */
	private Thread mBalloonCounterThread = null;
	private JComponent mComponentForBalloon = null;
	
	private SelectableModel mModel;
	private HeaderRenderer mRenderer;
	private Vector mLegendSelectionListeners = new Vector();
	
	public LegendTable( int maxSelectedRows, boolean drawColors)
	{
		super();
		// use the default model
		setModel( new SelectableModel());
		setBackground(Color.white);
		
		mMaxSelectedRows = maxSelectedRows;
		
		addMouseListener( new MouseAdapter()
		{
			// Row under the last left-button press in column 0, or -1 if none. A release toggles
			// selection only on this same row, so dragging to another row cancels the click.
			private int pressedRow = -1;
			public void mousePressed(MouseEvent e)
			{
				pressedRow = -1;
				
				if (e.getButton() != MouseEvent.BUTTON1) return;
				
				if (LegendTable.this.columnAtPoint(e.getPoint()) != 0) return;
					
				int row = LegendTable.this.rowAtPoint(e.getPoint());
				if (row == -1) return;
				
				if( LegendTable.this.getModel() instanceof SelectableModel == false)
					return;
				
				pressedRow = row;
			}
			
			public void mouseReleased(MouseEvent e)
			{
				if (e.getButton() != MouseEvent.BUTTON1) return;
				
				if (LegendTable.this.columnAtPoint(e.getPoint()) != 0)
				{
					pressedRow = -1;
					return;
				}
				
				int row = LegendTable.this.rowAtPoint(e.getPoint());
				if (row == -1 || pressedRow == -1) return;
				
				if( LegendTable.this.getModel() instanceof SelectableModel == false)
				{
					pressedRow = -1;
					return;
				}
				
				if(row != pressedRow)
				{
					pressedRow = -1;
					return;
				}
				
				SelectableModel model = (SelectableModel) LegendTable.this.getModel();
				boolean isSelected = model.IsRowSelected(row);
				
				// Deselecting is always allowed and lowers the count. Selecting is allowed only
				// while the count is below the maximum. For example, with a maximum of 5 and 5
				// rows selected, clicking an unselected row shows the balloon and changes nothing.
				if(isSelected)
				{					
					model.SetRowSelected(row, !isSelected);
					// Listeners run before the count changes, so GetNumberOfSelectedRows called
					// inside a listener still returns the old value.
					NotifyListeners();
					repaint();
					--mTotalSelected;
				}
				else
				{
					if(mTotalSelected < mMaxSelectedRows)
					{
						model.SetRowSelected(row, !isSelected);
						NotifyListeners();
						repaint();
						++mTotalSelected;
					}
					else
					{
						ShowSelectionLimitReached();	
					}
				}
				
				pressedRow = -1;
			}
		});
		
		// This spacing is replaced by the later setIntercellSpacing call with a height of 2.
		setIntercellSpacing(new Dimension(0, 1));
		getTableHeader().setReorderingAllowed(false);
		setRowHeight(getRowHeight()+4);
		setShowVerticalLines(false);
		
		getTableHeader().addMouseListener( new MouseAdapter()
		{
				// Header column under the last left-button press, or -1 if none. Only a release on
				// the same column resorts the model.
				private int pressedColumn = -1;
				public void mousePressed(MouseEvent e)
				{
					pressedColumn = -1;
					
					if (e.getButton() != MouseEvent.BUTTON1) return;
					
					int column = getTableHeader().columnAtPoint(e.getPoint());
					if (column == -1) return;
					
					pressedColumn = column;
				}
				
				public void mouseReleased(MouseEvent e)
				{
					if (e.getButton() != MouseEvent.BUTTON1) return;
					
					int column = getTableHeader().columnAtPoint(e.getPoint());
					if (column == -1 || pressedColumn == -1) return;
					
					if( column == pressedColumn ){
						// Column 1 calls ReSort and column 0 calls ReSortBySelection. Any other
						// column only repaints the header.
						if (column == 1)  
							mModel.ReSort();  
						else if (column == 0)	
							mModel.ReSortBySelection();  
					}

					getTableHeader().repaint();
					pressedColumn = -1;
				}
				
				public void mouseExited(MouseEvent e)
				{
					getTableHeader().repaint();
				}
			
		});
		
		// mModel was set by the setModel call above, so the custom header renderer is installed
		// only when that model is a SelectableModel.
		if(mModel != null && mModel instanceof SelectableModel )
		{
			mRenderer = new HeaderRenderer(mModel.GetComparator());	
		
			getTableHeader().setDefaultRenderer(mRenderer);
		}
		
		// Binding Enter to "none" stops the table's default Enter action from moving the selection
		// to the next row.
		getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put( KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "none");
		
		// Plain Home and End take the actions already bound to Ctrl+Home and Ctrl+End in this map.
		// They then jump to the first and last row instead of the first and last cell of the
		// current row.
		Object id = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get( KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.CTRL_DOWN_MASK));
		getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put( KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), id); 
		
		id = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get( KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.CTRL_DOWN_MASK));
		getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put( KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), id);
		
		setShowGrid(false); 	
		setIntercellSpacing(new Dimension(0, 2));
		
		// Only columns that report Integer as their class use the legend renderer.
		setDefaultRenderer(Integer.class,new LegendItemRenderer(drawColors));
		
	    addMouseListener(new PopupListener());
		
	}
	
	public void SetComponentForBalloon(JComponent component)
	{
		mComponentForBalloon = component;
	}
		
	/**
	 * Locks on the class object, so all LegendTable instances share one lock. Clearing
	 * mBalloonCounterThread makes any timer that is still sleeping skip its own removal.
	 */
	private void RemoveBaloon()
	{
		synchronized (LegendTable.class) 
		{
			if(mBalloon != null)
			{
				mBalloon.setVisible(false);
				mBalloon.setEnabled(false);
				
				if(mBalloon.getParent() != null)
					mBalloon.getParent().remove(mBalloon);
				
				mBalloon = null;
				mBalloonCounterThread = null;
			}
		}
	}

	
	public int GetMaxNumberOfSelectedRows()
	{
		return mMaxSelectedRows;
	}
	
	/**
	 * A count below the maximum also hides any balloon, since more rows can then be chosen.
	 */
	public void SetNumberOfSelectedRows(int rows)
	{
		mTotalSelected = rows;
		
		if(mTotalSelected < mMaxSelectedRows)
			RemoveBaloon();
	}
	
	/**
	 * Removes any previous balloon first, so at most one exists. The balloon is anchored to
	 * mComponentForBalloon when that is set and to this table otherwise, and its message is
	 * formatted with mMaxSelectedRows.
	 */
	private void ShowSelectionLimitReached()
	{
		RemoveBaloon();
		synchronized (LegendTable.class) 
		{
			mBalloon = new BalloonTip( mComponentForBalloon == null ? this : mComponentForBalloon, LocalizedStrings.format(AbstractApplication.getResourceBundle(), "spider.chart.selection.limit", Integer.valueOf(mMaxSelectedRows)));
			
			RoundedBalloonStyle balloonStyle = new RoundedBalloonStyle(5, 5, Color.WHITE, Color.BLUE);
		    mBalloon.setStyle(balloonStyle);
		    Left_Below_Positioner positioner = new Left_Below_Positioner(10, 30);
		    mBalloon.setPositioner(positioner);	
		    mBalloon.addMouseListener(new MouseAdapter(){  
		    	
		    	public void mouseClicked(MouseEvent e)
		    	{
		    		RemoveBaloon();
		    	}
		    });
		    
		    mBalloon.setVisible(true);
		}
		
		// Each call replaces the stored timer. An older timer that wakes finds a different thread
		// stored and does nothing, so the newest balloon stays for its full three seconds.
		mBalloonCounterThread = new Thread()
		{
		    public void run()
		    {
		        try{ Thread.sleep(3000);} 
		        catch (InterruptedException iex) {}
		        
		        if( mBalloonCounterThread != null && mBalloonCounterThread.equals( Thread.currentThread()))
		        {
			        // The removal is passed to the event dispatch thread because it changes Swing
			        // components.
			        SwingUtilities.invokeLater(new Runnable()
			        {
			        	public void run()
			        	{
			        		RemoveBaloon();
			        	}
			        });
		        }
		    }
		};
	    
		mBalloonCounterThread.start();
	}

	/**
	 * A model that is not a SelectableModel is still set on the table, but mModel keeps its
	 * previous value. GetModel and the header code then go on using the last SelectableModel.
	 */
	public void setModel(TableModel model)
	{
		if(model instanceof SelectableModel)
		{
		   	mModel = (SelectableModel)model;
			mModel.SetTable(this);
		}
		
		super.setModel(model);
	}
	
	public SelectableModel GetModel()
	{
		return mModel;
	}
	
	public void SetAditionalComparator(Comparator comp)
	{
		// Throws NullPointerException if no SelectableModel has been set.
		GetModel().GetComparator().setDelegate(comp);
	}
	
	public int GetNumberOfSelectedRows()
	{
		return mTotalSelected;
	}
	
	private void DeselectAll()
	{
		mModel.DeselectAll();
		NotifyListeners();
	}
	
	private class PopupListener extends MouseAdapter
	{
	    public void mousePressed(MouseEvent e){
	        if (e.isPopupTrigger())
	            showPopup(e);
	    }

	    public void mouseReleased(MouseEvent e){
	        if (e.isPopupTrigger())
	            showPopup(e);
	    }

	    /**
	     * The menu has one item. It clears every selection in the model, notifies listeners and
	     * fires a data change so the table redraws.
	     */
	    private void showPopup(MouseEvent e){
	    	
	    	JPopupMenu popupMenu = new JPopupMenu();
	    	JMenuItem item = new JMenuItem(UserInterface.GetSimpleResource("sel.none"));
	    	item.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					DeselectAll();
					mModel.fireTableDataChanged();
				}	    		
	    	});
	    	
	    	popupMenu.add(item);
	        popupMenu.show(e.getComponent(), e.getX(), e.getY());
	    }
	}
	
	public void AddLegendTableSelectionListener( TableListener listener)
	{
		mLegendSelectionListeners.add( listener);
	}
	
	/**
	 * Listeners are called in the order they were added, and each receives this table.
	 */
	public void NotifyListeners()
	{
		if( mLegendSelectionListeners.size() > 0)
		{
			for( int i = 0; i < mLegendSelectionListeners.size(); ++i)
			{
				((TableListener)mLegendSelectionListeners.get( i)).onTableChanged( this);
			}
		}
	}
	
	class HeaderRenderer extends DefaultTableCellRenderer
	{
		/**
		 * The border is read once from the look and feel, so every header cell drawn by this
		 * renderer gets the same border.
		 */
		private final Border kHeaderBorder = UIManager.getBorder("TableHeader.cellBorder");
		private RowComparator mComparator;
		
		public HeaderRenderer(RowComparator comp)
		{
			super();
			// Reads the enclosing table's header, so that header must exist when this renderer is
			// built. The preferred height is the header font's line height plus four pixels.
			JTableHeader th = getTableHeader();
			
			int height = th.getFontMetrics(th.getFont()).getHeight();
			setPreferredSize(new Dimension(getColumnModel().getTotalColumnWidth(), height + 4));
			
			setHorizontalAlignment(SwingConstants.CENTER);
			setHorizontalTextPosition(SwingConstants.LEFT);
			mComparator = comp;
		}
		
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			JTableHeader th = table.getTableHeader();
			if (th != null)
			{
				setForeground(th.getForeground());
				setBackground (th.getBackground());
				setFont(th.getFont());
			}
			
			// Column 0 never shows text; it shows an icon only when the model is sorted on column
			// 0. Column 1 shows its header text and follows the same icon rule. GetSortingOrder
			// picks the icon: true gives the goto icon and false gives the ok icon.
			if (column == 0 )
			{
				if( mComparator != null && mComparator.getModel().GetSortedColumn () == 0)
				{
						setIcon(mComparator.getModel().GetSortingOrder() ? AbstractUserInterface.getGotoIcon() : AbstractUserInterface.getOkIcon());
						setText("");
				}
				else
				{
					setText("");
					setIcon(null);
				}
			}
			else if (column == 1 )
			{
				setText(value.toString());
				
				if( mComparator != null && mComparator.getModel().GetSortedColumn() == 1)
					setIcon(mComparator.getModel().GetSortingOrder() ? AbstractUserInterface.getGotoIcon() : AbstractUserInterface.getOkIcon());
				else
					setIcon(null);
			}
			
			setBorder(kHeaderBorder);
			
			return this;
		}
	}
	
	
}
