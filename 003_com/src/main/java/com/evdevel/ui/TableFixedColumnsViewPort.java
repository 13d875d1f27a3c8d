/*
 * Builds a row-header viewport that holds a second JTable to the left of a scroll pane's body
 * table, so those columns stay put while the body scrolls sideways. The constructor creates the
 * fixed table from an optional model, installs this viewport as the scroll pane's row header and
 * the fixed table's header as the upper-left corner. A resize listener then keeps the viewport as
 * wide as the fixed table. Row selections are mirrored both ways by a pair of RowSelectionSync
 * listeners, each muting the other while it copies, so the two tables always show the same
 * selected rows.
 */
package com.evdevel.ui;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * This class provides means of creating a JScrollPane with fixed columns in the
 * viewport on the left side.
 * <p>
 * Creating a scrollable table with fixed columns is very easy:
 * 
 * <pre>
 * JScrollPane scrollPane = new JScrollPane(myTable);
 * new TableFixedColumnsViewPort(scrollPane, myTable);
 * 
 * mainPanel.add(scrollPane, BorderLayout.CENTER);
 * </pre>
 * 
 */
public class TableFixedColumnsViewPort extends JViewport 
{
	/**
	 * Scroll pane whose row header this viewport becomes; kept so GetRowHeader can ask it later.
	 */
	private JScrollPane mScrollPane;
		
	/**
	 * Table shown inside this viewport; its width decides how wide the row header is.
	 */
	private JTable mFixedRowTable;
	private JTable mBodyTable;
	/**
	 * Filler for the lower-left corner, colored like the body table so the gap under the row
	 * header matches the body.
	 */
	private JPanel mWhitePanel;

	public TableFixedColumnsViewPort ( JScrollPane scrollPane, JTable bodyTable) {
		this(scrollPane, bodyTable, null);
	}
	
	public TableFixedColumnsViewPort (final JScrollPane scrollPane, JTable bodyTable, TableModel rowHeaderModel) {

		mScrollPane = scrollPane;
		mBodyTable = bodyTable;

		mWhitePanel = new JPanel ();
		mWhitePanel.setOpaque ( true );
		mWhitePanel.setForeground ( mBodyTable.getForeground () );
		mWhitePanel.setBackground ( mBodyTable.getBackground () );

		this.setOpaque ( true );
		this.setForeground ( mBodyTable.getForeground () );
		this.setBackground ( mBodyTable.getBackground () );
	
		// A null model leaves the fixed table with JTable's default empty model, which
		// SetRowHeaderTableModel can replace later.
		if ( null != rowHeaderModel ) 
	    {
	    	mFixedRowTable = new JTable ( rowHeaderModel );
	    }
	    else 
	    {
	    	mFixedRowTable = new JTable ();
	    }
			
	    /*
		 * Setup table look and behavior
		 */
	    
		AbstractUserInterface.setupTable ( mFixedRowTable );
	
		mFixedRowTable.setAutoscrolls ( false );
	
		mFixedRowTable.setShowVerticalLines ( false );
	
		mFixedRowTable.setIntercellSpacing ( new Dimension ( 0, 1 ) );
	
	
		// With auto resize off, the table keeps the sum of its column widths, and that is the
		// width the resize listener copies into this viewport.
		mFixedRowTable.setAutoResizeMode ( JTable.AUTO_RESIZE_OFF );
		
		this.setView ( mFixedRowTable );
	
		// Keep the row header and corners sized to the fixed table
		mFixedRowTable.addComponentListener ( new ComponentListener () {
			
			public void componentHidden ( ComponentEvent e ) {	}
	
			public void componentMoved ( ComponentEvent e ) {	}
	
			// The width comes from the table and the height stays as it is; for example, columns
			// of 60 and 40 pixels give a 100 pixel row header. The corners are set again here, and
			// the lower-left filler only here, so they follow the table once it has been laid out.
			// Both revalidate calls let the scroll pane's layout reserve the new width.
			public void componentResized ( ComponentEvent e ) {
				scrollPane.setCorner ( ScrollPaneConstants.UPPER_LEFT_CORNER, mFixedRowTable.getTableHeader () );
				scrollPane.setCorner ( ScrollPaneConstants.LOWER_LEFT_CORNER, mWhitePanel );
				scrollPane.setRowHeader ( TableFixedColumnsViewPort.this );
				
				TableFixedColumnsViewPort.this.setPreferredSize ( new Dimension ( mFixedRowTable.getWidth (), TableFixedColumnsViewPort.this.getHeight () ) );
				TableFixedColumnsViewPort.this.setSize ( mFixedRowTable.getWidth (), TableFixedColumnsViewPort.this.getHeight () );
				
				TableFixedColumnsViewPort.this.revalidate ();
				scrollPane.revalidate ();
			}
	
			public void componentShown ( ComponentEvent e ) {	}
	
		});
	
		// Installs the header and the viewport at once, so the scroll pane shows them before the
		// first resize event arrives.
		scrollPane.setCorner ( ScrollPaneConstants.UPPER_LEFT_CORNER, mFixedRowTable.getTableHeader () );
		scrollPane.setRowHeader ( this );
	
		SynchronizeRowSelection ( mFixedRowTable, mBodyTable );		
	}
	
	public JTable GetTable ()
	{
		return mFixedRowTable;
	}
	
	public void SetRowHeaderTableHeaderRenderer ( TableCellRenderer renderer )
	{
		mFixedRowTable.getTableHeader ().setDefaultRenderer ( renderer );
	}
	
	public void SetRowHeaderTableCellRenderer ( Class columnClass, TableCellRenderer renderer )
	{
		mFixedRowTable.setDefaultRenderer ( columnClass, renderer );		
	}

	/**
	 * Uses two listeners, one per direction, each muting its peer while it copies, so a change
	 * that came from copying does not bounce back. It works for any two tables whose row indices
	 * line up.
	 */
	public static void SynchronizeRowSelection ( JTable sourceTable, JTable targetTable )
	{
		RowSelectionSync listener1 = new RowSelectionSync ( sourceTable, targetTable );
		RowSelectionSync listener2 = new RowSelectionSync ( targetTable, sourceTable );
		
		listener1.setPeer ( listener2 );
		listener2.setPeer ( listener1 );
		
		sourceTable.getSelectionModel ().addListSelectionListener ( listener1 );
		targetTable.getSelectionModel ().addListSelectionListener ( listener2 );		
	}
	
	/**
	 * Because selections are mirrored, one user click can reach this listener through both tables'
	 * selection models.
	 */
	public void AddListSelectionListener ( ListSelectionListener listener )
	{
		mFixedRowTable.getSelectionModel ().addListSelectionListener ( listener );
		mBodyTable.getSelectionModel ().addListSelectionListener ( listener );		
	}
	
	public void SetRowHeaderTableModel ( TableModel headerModel )
	{
		mFixedRowTable.setModel ( headerModel );
	}
	
	/**
	 * Returns whatever row header the scroll pane holds now, which is this viewport unless
	 * something else replaced it.
	 */
	public JViewport GetRowHeader ()
	{
		return mScrollPane.getRowHeader ();
	}
	
	static class RowSelectionSync implements ListSelectionListener {

		/**
		 * While this is false, valueChanged ignores events; the peer switches it off and on around
		 * its own copy.
		 */
		private boolean syncEnabled = true;
		private JTable sourceTable, targetTable;
		private RowSelectionSync peer;
		
		public RowSelectionSync ( JTable sourceTable, JTable targetTable ) {
			this.sourceTable = sourceTable;
			this.targetTable = targetTable;
		}

		/**
		 * Set a reference to the peer Sync listener, to avoid recursive calls (listener1 enabled listener2 to enable listener1, to ...).
		 * @param peer the listener synchronizing in the opposite direction
		 */
		public void setPeer ( RowSelectionSync peer ) {
			this.peer = peer;
		}

		public void setSyncEnabled ( boolean syncEnabled ) {
			this.syncEnabled = syncEnabled;
		}

		public void valueChanged ( ListSelectionEvent e ) {
			if ( syncEnabled == false ) {
				return;
			}
			
			// Mutes the reverse listener so the target selection events fired below do not copy
			// back into the source.
			peer.setSyncEnabled ( false );

			int [] sel = sourceTable.getSelectedRows ();
			// The target is cleared and rebuilt row by row, so rows selected only in the target
			// are dropped; for example, source rows {2, 5} leave the target with exactly {2, 5}.
			targetTable.getSelectionModel ().clearSelection ();
			
			Rectangle visibleRect = targetTable.getVisibleRect ();
			
			for ( int i = 0 ; i < sel.length ; i++ ) {
				targetTable.getSelectionModel ().addSelectionInterval ( sel [i], sel [i] );
				
				Rectangle r = targetTable.getCellRect ( sel [i], 0, true );
				if ( null == r ) {
					continue;
				}

				// Keeps the target's current horizontal offset so that only vertical scrolling
				// happens; after the loop, the last selected row is the one left in view.
				r.x = visibleRect.x;
				
				targetTable.scrollRectToVisible ( r );
			}
			
			// The peer is re-enabled only after every event caused by the copy has been delivered.
			peer.setSyncEnabled ( true );
		}
	}	
}
