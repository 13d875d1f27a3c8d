/*
 * Abstract Swing panel that shows a filterable, multi-select list under a header. The header holds
 * a title, a pick button, an optional select-all button and a search toggle. Subclasses supply the
 * pick, double-click and popup-menu actions and how items are loaded. setItems stores the full
 * item set; the search component filters it into filteredItems by case-insensitive substring match
 * and pushes a copy into the list, keeping the previous selection by value. createPanel must run
 * before the search pane is shown or hidden, because those calls change headerPanel and mainPanel,
 * which only buildLayout creates.
 */
package com.evdevel.ui;

import com.evdevel.data.DataFilterSetting;
import com.evdevel.ui.util.ListSearchPane;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.KeyFilter;
import com.evdevel.util.Messages;
import com.evdevel.util.SingleBevelBorder;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class AbstractListUIInputPanel extends AbstractInputComponent {
	protected Image image;
	protected ExtendedJList list;
	protected ListSelectionListener selectionListener;
	protected JPanel headerPanel;
	protected JLabel label;
	protected ListSearchPane searchPane;
	private JButton pickButton;
	protected JButton selectAllButton;
	/**
	 * Full, unfiltered item set that the search filters from; it is null until setItems is first
	 * called, and SetSelectionByCriteria then treats it as empty.
	 */
	private Vector allItems;
	protected boolean doubleClickEnabled;
	/**
	 * Items that currently match the search text; the list shows a copy, so changes here only
	 * reach the screen through setListData.
	 */
	protected Vector filteredItems;
	private boolean selectAllEnabled = false;
	protected JPanel mainPanel;
	/**
	 * Only markDirty ever writes this flag, and only to true; nothing in this class clears it
	 * again.
	 */
	private boolean dirty;
	/**
	 * When false, onDataChanged returns at once, which also makes refresh do nothing.
	 */
	private boolean updateEnabled = true;
	protected ResourceBundle resourceBundle;

	public AbstractListUIInputPanel( ReportPanel parent, ResourceBundle bundle, boolean selectAllEnabled ) {
		super( parent );

		resourceBundle = bundle;
		filteredItems = new Vector();
		list = new ExtendedJList();

		//register our handler
		MouseHandler mouseHandler = new MouseHandler();
		list.addMouseListener( mouseHandler );
		list.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
		doubleClickEnabled = true;
		// The search pane exists before the layout is built because buildLayout registers a
		// KeyHandler on it and places its show-search button in the header.
		searchPane = new SearchComponent( resourceBundle );

		this.selectAllEnabled = selectAllEnabled;
	}

	public boolean isDirty() {
		return dirty;
	}

	public JPanel getMainPanel() {
		return mainPanel;
	}

	public JPanel createPanel( String headerTitle, Image image ) {
		return createPanel( headerTitle, null, image );
	}

	public JPanel createPanel( String headerTitle, ListCellRenderer renderer, Image image ) {
		this.image = image;

		// The layout is built on the first call only; later calls just return the same panel and
		// store the new image, while the scroll pane keeps the image it was given when it was
		// built.
		if( mainPanel == null ) {
			// generate the layout
			buildLayout( headerTitle, renderer );
		}

		return mainPanel;
	}

	public JList getList() {
		return list;
	}

	public final void clearSelection() {
		list.clearSelection();
	}

	protected String getButtonToolTipText() {
		if( pickButton != null ) {
			return pickButton.getToolTipText();
		}
		return null;
	}

	protected void setButtonToolTipText( String toolTipText ) {
		if( pickButton != null ) {
			pickButton.setToolTipText( toolTipText );
		}
	}

	/**
	 * 
	 * @param headerTitle The title shown in the header
	 * @param renderer The default list cell renderer to overwrite for JList
	 */
	private void buildLayout( String headerTitle, ListCellRenderer renderer ) {
		mainPanel = new JPanel( new BorderLayout() );
		mainPanel.setFocusable( false );

		if( renderer != null ) {
			list.setCellRenderer( renderer );
		}

		// Declared final so the selection listener below can repaint it; the repaint redraws the
		// scroll pane, background included, each time the selection changes.
		final JScrollPane scrollPane = new CustomScrollPane( list, image );

		list.addListSelectionListener
		(
				new ListSelectionListener() {
					public void valueChanged( ListSelectionEvent event ) {
						scrollPane.repaint();
					}
				}
		);

		scrollPane.setFocusable( false );
		scrollPane.getVerticalScrollBar().setFocusable( false );
		scrollPane.getHorizontalScrollBar().setFocusable( false );
		scrollPane.setBorder( BorderFactory.createEmptyBorder() );

		headerPanel = new JPanel();
		headerPanel.setLayout( new BorderLayout() );
		label = new JLabel( headerTitle );
		label.setBorder( BorderFactory.createCompoundBorder
		(
				SingleBevelBorder.CreateRaised(),
				BorderFactory.createEmptyBorder( 3, 5, 3, 3 )
		)
		);

		headerPanel.add( label, BorderLayout.CENTER );

		// right side
		URL imageURL = ClassLoader.getSystemResource( "com/evdevel/awebrank/ui/pick.png" );
		pickButton = new JButton( new ImageIcon( imageURL ) );
		pickButton.setBorder
		(
				BorderFactory.createCompoundBorder
						(
								SingleBevelBorder.CreateRaised(),
								BorderFactory.createEmptyBorder( 0, 2, 0, 2 )
						)
		);

		pickButton.setMargin( AbstractUserInterface.getDefaultInsets() );
		pickButton.setFocusable( false );
		pickButton.addActionListener
		(
				new ActionListener() {
					public void actionPerformed( ActionEvent evt ) {
						onPickClicked();
					}
				}
		);

		// The select-all button exists only if requested in the constructor; the default selectAll
		// is empty, so the button does nothing unless a subclass overrides selectAll.
		if( selectAllEnabled ) {
			URL imageURL1 = ClassLoader.getSystemResource( "com/evdevel/ui/select_all.png" );
			selectAllButton = new JButton( new ImageIcon( imageURL1 ) );
			selectAllButton.setBorder
			(
					BorderFactory.createCompoundBorder
							(
									SingleBevelBorder.CreateRaised(),
									BorderFactory.createEmptyBorder( 0, 2, 0, 2 )
							)
			);

			selectAllButton.setFocusable( false );
			selectAllButton.setToolTipText( Messages.getString( resourceBundle, "sel.all" ) );
			selectAllButton.addActionListener
			(
					new ActionListener() {
						public void actionPerformed( ActionEvent evt ) {
							selectAll();
						}
					}
			);
		}

		searchPane.AddKeyListener( new KeyHandler() );

		JPanel rightSidePanel = new JPanel( new BorderLayout() );
		rightSidePanel.add( pickButton, BorderLayout.CENTER );
		if( selectAllButton != null ) {
			rightSidePanel.add( selectAllButton, BorderLayout.EAST );
		}
		//The search button is the west from the rightSidePanel
		JButton searchButton = searchPane.GetShowSearchButton();
		searchButton.setMargin( AbstractUserInterface.getDefaultInsets() );
		rightSidePanel.add( searchButton, BorderLayout.WEST );
		headerPanel.add( rightSidePanel, BorderLayout.EAST );

		//main panel
		mainPanel.add( headerPanel, BorderLayout.NORTH );
		mainPanel.add( scrollPane, BorderLayout.CENTER );
	}

	/**
	 * Synchronized so that a refresh and a data-change notification cannot update the items at the
	 * same time.
	 */
	synchronized public void onDataChanged( DataFilterSetting filterSetting ) {
		// if we set this to disabled, we force it not to receive updates
		if( !updateEnabled ) {
			return;
		}

		if( list.IsPopupEnabled() ) {
			updateItems( filterSetting );
		}
		else {
			updateItems( filterSetting );
		}
	}

	/**
	 * We force a refresh by calling on change with an empty filter setting
	 */
	synchronized public void refresh() {
		// A new, empty DataFilterSetting is used; because Java monitors are reentrant, calling the
		// synchronized onDataChanged from here does not block.
		onDataChanged( new DataFilterSetting() );
	}

	public void setUpdateEnabled( boolean updateEnabled ) {
		this.updateEnabled = updateEnabled;
	}

	public boolean isUpdateEnabled() {
		return updateEnabled;
	}

	public void markDirty() {
		// Does nothing before filteredItems exists; otherwise it marks the panel dirty and
		// repaints the list so the renderer can show the new state.
		if( filteredItems == null ) {
			return;
		}

		if( dirty != true ) {
			dirty = true;
		}

		list.repaint();
	}

	/**
	 * Clears the filtered items vector
	 */
	public void clearFilteredItems() {
		if( filteredItems != null ) {
			filteredItems.clear();
		} else {
			filteredItems = new Vector();
		}
	}

	/**
	 * Sets all the items that the search filters from
	 * 
	 * @param items New items to display
	 */
	public void setItems( Collection items ) {
		// The given items are copied into allItems, so later changes to the caller's collection
		// have no effect; the display is not updated until the search filtering runs again.
		if( allItems != null ) {
			allItems.clear();
		} else {
			allItems = new Vector();
		}

		if( items != null ) {
			allItems.addAll( items );
		}
	}

	/**
	 * Adds an Object to the filtered items vector
	 * 
	 * @param itemToAdd The item to add
	 */
	public void addFilteredItem( Object itemToAdd ) {
		filteredItems.addElement( itemToAdd );
	}

	/**
	 * Search in the current JList for the desired object and, if found, it will 
	 * select it
	 * 
	 * @param objectToSearch The object we search in the current list
	 */
	public void selectValue( Object objectToSearch ) {
		// With null, the first row is selected if the list has any rows; otherwise the value is
		// looked up by equals and scrolled into view.
		if( objectToSearch == null ) {
			if( list.getModel().getSize() > 0 ) {
				list.setSelectedIndex( 0 );
			}
		} else {
			list.setSelectedValue( objectToSearch, true );
		}
	}

	/**
	 * Does nothing in list panels
	 */
	@Override
	public void applyFilter( DataFilterSetting filterSetting ) {
	}

	/**
	 * Fills the list for the given filter setting
	 */
	public abstract void loadItems( DataFilterSetting filterSetting );

	public abstract void onPickClicked();

	public void selectAll() {
	}

	/**
	 * Enables or disables the double-click action.
	 * 
	 * @param value Whether or not the double-click action is enabled
	 */
	public void setDoubleClickEnabled( boolean value ) {
		doubleClickEnabled = value;
	}

	/**
	 * @return boolean doubleClickEnabled
	 */
	public boolean isDoubleClickEnabled() {
		return doubleClickEnabled;
	}

	/**
	 * Triggered on double-clicking the desired item
	 */
	public abstract void onDoubleClick();

	/** Creates the popup menu shown on the list */
	public abstract JPopupMenu createPopupMenu();

	/**
	 * Mouse event support to trigger double click events.
	 * 
	 */
	private class MouseHandler extends MouseAdapter {
		public void mousePressed( MouseEvent event ) {
			showPopupIfTriggered( event );
		}

		public void mouseReleased( MouseEvent event ) {
			showPopupIfTriggered( event );
		}

		public void mouseClicked( MouseEvent event ) {
			// Any click count above one runs the action, so a triple-click also triggers it,
			// provided double-click is enabled.
			if( event.getClickCount() > 1 ) {
				if( doubleClickEnabled ) {
					onDoubleClick();
				}
			}
		}

		/**
		 * Called on both press and release because, depending on the platform, the popup trigger
		 * comes with either event. The row under the pointer is selected first so the menu acts on
		 * it, and a new menu is created each time.
		 */
		private void showPopupIfTriggered( MouseEvent event ) {
			if( event.isPopupTrigger() ) {
				int i = list.locationToIndex( event.getPoint() );
				list.setSelectedIndex( i );
				createPopupMenu().show( event.getComponent(), event.getX(), event.getY() );
			}
		}
	}

	/**
	 * Attached to the search field so the arrow keys move the list selection while the user types.
	 * Example with 3 rows: at index 2, Down does nothing; with no selection, Down selects 0; Up at
	 * 0 stays at 0.
	 */
	class KeyHandler extends KeyAdapter {
		public void keyPressed( KeyEvent e ) {
			if( list.getModel().getSize() <= 0 ) {
				return;
			}

			if( e.getKeyCode() == KeyEvent.VK_DOWN && list.getSelectedIndex() != list.getModel().getSize() - 1 ) {
				if( list.getSelectedIndex() < 0 ) {
					list.setSelectedIndex( 0 );
				} else {
					list.setSelectedIndex( list.getSelectedIndex() + 1 );
				}
			}

			if( e.getKeyCode() == KeyEvent.VK_UP ) {
				if( list.getSelectedIndex() > 0 ) {
					list.setSelectedIndex( list.getSelectedIndex() - 1 );
				} else {
					list.setSelectedIndex( 0 );
				}
			}

			if( list.getSelectedIndex() < 0 ) {
				return;
			}

			// The already selected value is set again through setSelectedValue so the list scrolls
			// to it.
			Object obj = list.getModel().getElementAt( list.getSelectedIndex() );
			if( obj != null ) {
				list.setSelectedValue( obj, true ); //we must force a scrollTo update!
			}
		}
	}

	class SearchComponent extends ListSearchPane {
		public SearchComponent( ResourceBundle bundle ) {
			super( bundle );
		}

		public void InitializeComponents() {
			super.InitializeComponents();
			// With this set, Enter filters immediately instead of waiting for the typing timer.
			mFilterOnEnter = true;
		}

		/**
		 * The current search text is applied before the search field is swapped back for the
		 * header title, so the list keeps the filtered result.
		 */
		public void RemoveSearchPanel() {
			SetSelectionByCriteria();

			headerPanel.remove( searchPane );
			headerPanel.add( getHeaderComponent(), BorderLayout.CENTER );

			mainPanel.revalidate();
			mainPanel.repaint();

			list.SetPopupEnabled( false );
		}

		public void ShowSearchPanel() {
			SetSelectionByCriteria();

			headerPanel.remove( getHeaderComponent() );
			headerPanel.add( searchPane, BorderLayout.CENTER );

			mainPanel.revalidate();
			mainPanel.repaint();

			list.SetPopupEnabled( true );
		}

		/**
		 * Re-filters allItems into filteredItems and rebuilds the list data. Example: 5 items, all
		 * 5 shown, empty text means no work is done; 5 items with 3 shown and empty text means all
		 * 5 are restored.
		 */
		public void SetSelectionByCriteria() {
			String value = GetText();

			// Skip refiltering when there is nothing to search for
			// and all items are already displayed
			if( ( value != null && value.length() != 0 ) || allItems == null || allItems.size() != filteredItems.size() ) {
				// The selection is saved by value because filtering shifts the row indices.
				Object[] savedSelection = list.getSelectedValues();

				filteredItems.clear();

				if( allItems != null ) {
					for( int i = 0; i < allItems.size(); i++ ) {
						Object categoryDisplay = allItems.get( i );
						if( ( value != null ) && ( value.length() != 0 ) ) {
							// Both the item text and the search text are lowercased, so the match
							// ignores case.
							if( categoryDisplay.toString().toLowerCase().indexOf( value.toLowerCase() ) >= 0 ) {
								addFilteredItem( categoryDisplay );
							}
						} else {
							addFilteredItem( categoryDisplay );
						}
					}
				}

				list.repaint();
				// The list receives a copy so that the next filteredItems.clear() does not empty
				// the list's model.
				list.setListData( new Vector( filteredItems ) );

				SetSelected( savedSelection );
				list.ensureIndexIsVisible( list.getSelectedIndex() );
			}
		}

		/**
		 * Maps each saved value to its index in the new filtered list and drops values that were
		 * filtered out. Example: saved {B, D}, filtered [A, D] gives indices [1].
		 */
		private void SetSelected( Object[] buffer ) {
			if( buffer == null ) {
				return;
			}

			ArrayList indexList = new ArrayList();
			for( int i = 0; i < buffer.length; i++ ) {
				int index = filteredItems.indexOf( buffer[i] );
				if( index != -1 )
					indexList.add( IntegerUtils.valueOf( index ) );
			}

			int[] indices = new int[indexList.size()];
			int j = 0;
			for( Iterator i = indexList.iterator(); i.hasNext(); j++ )
				indices[j] = ( ( Integer )i.next() ).intValue();

			list.setSelectedIndices( indices );
		}

		/**
		 * Unlike SetSelectionByCriteria, the selection is restored by index, so the indices taken
		 * before setListData are applied to the new list data.
		 */
		public void SelectItem() {
			int[] indices = list.getSelectedIndices();

			//update the model
			list.setListData( new Vector( filteredItems ) );

			//restore the previous selection
			list.setSelectedIndices( indices );

			//disable the popup
			list.SetPopupEnabled( false );
		}

		/**
		 * Ignored keys return at once; Escape stops the typing timer without filtering; Enter
		 * filters right away when mFilterOnEnter is set; any other key starts the timer, or
		 * restarts it while time remains.
		 */
		protected void KeyPressed( KeyEvent evt ) {
			if( KeyFilter.isIgnoredKey( evt.getKeyCode() ) ) {
				return;
			}

			// If ESC is pressed, stop without filtering
			if( evt.getKeyCode() == KeyEvent.VK_ESCAPE ) {
				if( keyPressed != null ) {
					keyPressed.stop();
				}

				return;
			}

			if( evt.getKeyCode() == KeyEvent.VK_ENTER ) {
				if( mFilterOnEnter ) {
					SetClearButton();
					FilterData();
				}

				if( keyPressed != null ) {
					keyPressed.stop();
				}

				return;
			}

			if( keyPressed == null ) {
				startListener();
			} else
			if( keyPressed.getRemainingTime() > 0 ) {
				keyPressed.restart();
			} else {
				startListener();
			}
		}
	}

	/**
	 * Extension of our regular JList with popup support (enabling or disabling it)
	 * 
	 * This JList also extends functionality on selectedIndex so it always ensures visibility.
	 * 
	 */
	public static class ExtendedJList extends JList {
		/**
		 * Set when the search field is shown and cleared when it is removed or an item is picked;
		 * onDataChanged reads it.
		 */
		private boolean mIsPopupEnabled;

		public ExtendedJList() {
			super();
			setOpaque( false );
			mIsPopupEnabled = false;
		}

		public ExtendedJList( ListModel model ) {
			super( model );
			setOpaque( false );
			mIsPopupEnabled = false;
		}

		public void SetPopupEnabled( boolean value ) {
			mIsPopupEnabled = value;
		}

		public boolean IsPopupEnabled() {
			return mIsPopupEnabled;
		}

		/**
		 * Every selection made through this method scrolls into view, including those from
		 * KeyHandler, selectValue and the popup handler.
		 */
		public void setSelectedIndex( int index ) {
			super.setSelectedIndex( index );
			ensureIndexIsVisible( index );
		}
	}
}
