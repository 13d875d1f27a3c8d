/*
 * Manages a list of output views and lets the user switch between them with a single combo box on
 * a toolbar panel. Views are held in the inherited views list, and the combo mirrors that list
 * index for index once getToolBarPanel has built the panel. Selection goes through showView, which
 * deactivates the other views, syncs the combo and activates the chosen one; picking an entry in
 * the combo calls back into selectView. The suppressEvents flag keeps programmatic combo changes
 * from re-entering that path. buildPanel or rebuildPanel lays out the header, the selected view's
 * body, its toolbar and its menu component.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.SingleBevelBorder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Output view manager that selects the views through a combo box.
 */
public class ComboBoxUIOutputViewManager extends UIOutputViewManager
{
	/**
	 * Entries are the AbstractViewPanel objects themselves, kept in the same order as views so a
	 * combo index is also a view index.
	 */
	private JComboBox comboBox;
	/**
	 * Set to false around each programmatic change to the combo; the item listener acts only while
	 * it is true, so adding or selecting items from code does not call selectView again.
	 */
	private boolean suppressEvents = true;
	/**
	 * Shared by every instance, keyed by view name, so each view's icon is loaded through
	 * AbstractUserInterface once and reused by every render.
	 */
	private static HashMap iconCache2 = new HashMap();
	/**
	 * Shared by every instance; setToggleTextVisible expects each element to be a JToggleButton
	 * and would fail on a cast otherwise.
	 */
	protected static final HashSet toggleButtons2 = new HashSet();


    /**
	 * Creates an instance of the ComboBoxUIOutputViewManager.
	 */
	public ComboBoxUIOutputViewManager()
	{
		// Not focusable, so clicking the combo does not take keyboard focus from the views.
		comboBox = new JCombo();
		comboBox.setFocusable( false );
	}

    @Override
    public void setTrailingButton( JButton btn )
    {
        this.trailingButton = btn;
    }

    /////////////////
    // View Management methods

    /**
	 *  Adds a view to the output views collection.
	 */
	@Override
	public boolean addView( AbstractViewPanel view )
	{
		boolean result = true;
		// A view already in the list is rejected and false is returned; the combo is left
		// unchanged.
		if( views.contains(view) )
		{
			result = false;
		}
		else
		{
			views.add( view );
			// Before the toolbar panel exists the view is only stored; getToolBarPanel later
			// copies every stored view into the combo in one pass.
			if( mainPanel != null )
			{
				suppressEvents = false;
				comboBox.addItem( view );
				suppressEvents = true;
			}
			result = true;
		}
		return result;
	}

	/**
	 *  Returns the index of the output view.
	 */
	@Override
	public int indexOfView( AbstractViewPanel view )
	{
		return views.indexOf( view );
	}

	/**
	 *  Returns an output view at a specific index.
	 */
	@Override
	public AbstractViewPanel getView( final int index )
	{
		// Out-of-range indexes, including -1 after clearSelection, give null rather than an
		// exception.
		if( index < 0 || index >= views.size() )
			return null;
		return (AbstractViewPanel)views.get( index );
	}

	@Override
	public int getViewCount()
	{
		return views.size();
	}

	/**
	 *  Selects an output view.
	 *  @param index the index of the output view to be selected
	 */
	@Override
	public void selectView( final int index )
	{
		showView( index, true );
	}

	/**
	 *  Selects the output view at the specified index.
	 *  @param index The index of the output view to be selected;
	 *          an index out of range selects the first view
	 *  @param forceRefresh passed on to the selected output view
	 */
	@Override
	public void showView( final int index, final boolean forceRefresh )
	{
	    int indexParam = index;
		// An out-of-range index falls back to the first view; with three views, showView(5, ...)
		// selects index 0.
		if( indexParam < 0 || indexParam >= views.size() )
		{
			indexParam = 0;
		}

		// Every view except the target is deactivated; a missing view is logged and skipped so the
		// loop still reaches the rest.
		for (int i = 0; i < views.size(); i++)
		{
			AbstractViewPanel view = getView( i );
			if( i != indexParam )
			{
				if( view != null )
					view.setActive( false );
				else
					AbstractApplication.log(Level.INFO,  "Unable to get output view at index: " + i);
			}
		}

		selectedIndex = indexParam;

        // Flag is lowered so the resulting SELECTED event is ignored by the item listener instead
        // of calling selectView again.
        suppressEvents = false;
		comboBox.setSelectedIndex( selectedIndex );
        suppressEvents = true;

		// show selected AbstractViewPanel
		AbstractViewPanel view = getView( selectedIndex );
		view.selectAndRefresh( forceRefresh );
		view.markActive();
		view.setRefreshPending( false );
	}

	/**
	 *  Gets the currently selected output view.
	 */
	@Override
	public AbstractViewPanel getSelectedView()
	{
		return getView( selectedIndex );
	}

	@Override
	public int getSelectedIndex()
	{
		return selectedIndex;
	}

	/**
	 * Clears the output view selection;
	 * only the selected output view is set to 'not activated'.
	 */
	@Override
	public void clearSelection()
	{
        //mark only the selected view as 'not activated'
		AbstractViewPanel selectedView = getSelectedView();
		// Unlike showView, only the selected view is changed here; the others keep their state.
		if( selectedView != null )
        {
        	selectedView.setActivated( false );
            selectedView.setActive( false );            
        }
		// With -1 stored, getSelectedView returns null until another view is shown.
		selectedIndex = -1;
	}

	/**
	 * Refreshes all unselected output views.
	 */
	@Override
	public void hideUnselected()
	{
		// Calls requestRefresh on each view except the selected one; with no selection (-1) every
		// view is asked.
		for( int i=0; i<views.size(); i++ )
		{
			if( i != selectedIndex )
			{
				getView(i).requestRefresh();
			}
		}
	}

	@Override
	public void showAll()
	{
		// Calls setLocked(true) on every view, selected or not.
		for( int i=0; i<views.size(); i++ )
		{
			getView(i).setLocked( true );
		}
	}

	@Override
	public void refreshAll()
	{
		// Calls onDeactivate on every view, including the selected one.
		for( int i=0; i<views.size(); i++ )
		{
			getView( i ).onDeactivate();
		}
	}

	@Override
	public void disposeAll()
	{
		// Calls save on every view in list order.
		for( int i=0; i<views.size(); i++ )
		{
			getView( i ).save();
		}
	}

	/////////////////
	// UI Management methods
	
	@Override
	public JPanel getToolBarPanel()
	{
        // The panel is built only once. Views added after the first call get their combo entries in addView.
        if( mainPanel == null )
        {
            comboBox.addItemListener( new java.awt.event.ItemListener()
            {
                public void itemStateChanged( java.awt.event.ItemEvent ev )
                {
                    // Combo changes fire a DESELECTED and a SELECTED event; only the SELECTED one
                    // is handled so each user pick selects one view once.
                    if( ev.getStateChange() != java.awt.event.ItemEvent.SELECTED )
                        return;
    
                    if( suppressEvents == false )
                        return;
                    selectView( comboBox.getSelectedIndex() );
                }
            });
    
            mainPanel = new JPanel( new BorderLayout() );
            // Filling the combo would fire selection events; lowering the flag stops them from
            // triggering showView during construction.
            suppressEvents = false;
            for( int i = 0; i < views.size(); i++ )
            {
                AbstractViewPanel view = (AbstractViewPanel) views.get( i );
                comboBox.addItem( view );
            }
            suppressEvents = true;
    
            comboBox.setRenderer( new DefaultListCellRenderer()
            {
                
                @Override
                public Component getListCellRendererComponent( JList list, Object value,
                                                        int index, boolean isSelected,
                                                        boolean cellHasFocus )
                {
                    Component retValue = super.getListCellRendererComponent(list, value,
                            index, isSelected, cellHasFocus);
                    AbstractViewPanel view = (AbstractViewPanel) value;
                    if( view == null )
                        return retValue;
                    // The entry shows the view's help topic text rather than its toString.
                    setText( view.getHelpTopic() );
    
                    ImageIcon icon = (ImageIcon)iconCache2.get( view.getName() );
                    if (icon == null) {
                        icon = AbstractUserInterface.GetImageIcon(view.getName());
                        iconCache2.put(view.getName(), icon);
                    }
                    setIcon( icon );
                    return retValue;
                }
            }
            );
    
            // The label and combo are placed only when more than one view exists at this first
            // call; with a single view the toolbar panel stays empty.
            if( views.size() > 1 )
            {
                JPanel viewPanel = new JPanel( new FlowLayout(FlowLayout.LEFT, 3, 1) );
                viewPanel.add( new JLabel( AbstractUserInterface.GetSimpleResource( "view" ) ) );
                viewPanel.add( comboBox );
                mainPanel.add( viewPanel, BorderLayout.WEST );
            }
        }
		return mainPanel;
	}

	@Override
	protected void styleButton( JButton button, boolean isToggleButton )
    {
        // Toggle buttons get a flat look with 4 pixels of padding each side; plain buttons get a
        // raised single bevel with 3 pixels.
        if( isToggleButton )
        {
		    button.setBorder( BorderFactory.createCompoundBorder(
            	BorderFactory.createEmptyBorder(),
		        BorderFactory.createEmptyBorder( 0, 4, 0, 4 ) ));
        }else
        {
            button.setBorder( BorderFactory.createCompoundBorder(
            	SingleBevelBorder.CreateRaised(),
  		        BorderFactory.createEmptyBorder( 0, 3, 0, 3 ) ));            
        }
        button.setMargin( AbstractUserInterface.getDefaultInsets() );
	}
    
    
    /**
     *  Creates a panel containing the UI components for this view
     *  manager.
     */
    @Override
    public JPanel buildPanel()
    {
        // Each call makes a new root and header panel, replacing any earlier ones in the fields.
        rootPanel = new JPanel( new BorderLayout() );

        headerPanel = new JPanel( new GridBagLayout() );
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        rootPanel.add( headerPanel, BorderLayout.NORTH );

        // Column 0 takes all spare width (weightx 1); the trailing button in column 1 is added
        // with weightx 0 so it keeps its preferred size.
        headerPanel.add( getToolBarPanel(), c );
        c.gridx ++;

		// The return values are discarded; these calls are made only for their effect on each
		// view.
		for( int i = 0; i < views.size(); i++ )
		{
			AbstractViewPanel view = (AbstractViewPanel) views.elementAt( i );
			view.getHeaderPanel();
			view.getFooterPanel();
			view.getTitleComponent();
		}
        c.weightx = 0;
        if( trailingButton != null )
            headerPanel.add( trailingButton, c );

        return rootPanel;
    }
    
    /**
     * Rebuilds the panel around the currently selected view.
     */
    @Override
    public javax.swing.JPanel rebuildPanel()
    {
        // Without an existing root the first build is done instead, so rebuildPanel is safe to
        // call first.
        if( rootPanel == null )
            return buildPanel();

        // Both panels are emptied and refilled so the same panel objects are reused and stay
        // wherever they are already shown.
        headerPanel.removeAll();
        rootPanel.removeAll();
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        rootPanel.add( headerPanel, BorderLayout.NORTH );
        headerPanel.add( getToolBarPanel(), c );
        c.gridx ++;
        // Needs a selected view: after clearSelection, getSelectedView returns null and this line
        // would throw.
        JPanel bodyPanel = getSelectedView().getBodyPanel();
        if( trailingButton == null )
            headerPanel.add( bodyPanel, c );
        else
        {
            // With a trailing button, body and button share a nested grid with a 3 pixel left gap,
            // and that grid sits at NORTH of a BorderLayout so it keeps its preferred height.
            JPanel panel = new JPanel( new GridBagLayout() );
            GridBagConstraints c2 = new GridBagConstraints();
            c2.gridx = 0;
            c2.gridy = 0;
            c2.weightx = 1;
            c2.fill = GridBagConstraints.HORIZONTAL;
            c2.anchor = GridBagConstraints.NORTH;
            c2.insets = new Insets(0,3,0,0);
            panel.add( bodyPanel, c2 );
            c2.gridx ++;
            c2.weightx = 0;
            panel.add( trailingButton, c2 );
            
            JPanel panel2 = new JPanel( new BorderLayout() );
            panel2.add( panel, BorderLayout.NORTH );
            headerPanel.add( panel2, c );
        }
        // Second header row holds the selected view's toolbar, spanning both columns of the first
        // row.
        c.gridy ++;
        c.gridx = 0;
        c.gridwidth = 2;
        headerPanel.add( getSelectedView().getToolbarPanel(), c);

        rootPanel.add( getSelectedView().getMenuComponent(), BorderLayout.CENTER );

        return rootPanel;
    }
    
	public static void setToggleTextVisible(final boolean value)
	{
	    // Shows each button's tooltip as its label when value is true, or an empty label when
	    // false, so the tooltip must already hold the wanted text.
	    for (Iterator iter = toggleButtons2.iterator(); iter.hasNext();)
        {
            JToggleButton b = (JToggleButton) iter.next();
            b.setText( value?b.getToolTipText():"" );
        }
	    
	}

}
