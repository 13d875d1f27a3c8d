/*
 * Keeps an ordered list of view panels and a row of toggle buttons, one per view, that switch
 * which single view is active. Views are registered with addView; getToolBarPanel then builds the
 * buttons once, with toggle button i tied to view i. It also adds a drop-down button and popup for
 * views that have a menu. showView and selectView mark one view active, deactivate the others and
 * sync the button group. buildPanel and rebuildPanel lay the toolbar, the selected view's parts
 * and an optional trailing button into a header above a centre area. On macOS, borders are swapped
 * by hand to show hover and selection.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.OsDetector;
import com.evdevel.util.SingleBevelBorder;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class UIOutputViewManager 
{
	/**
	 * Registered AbstractViewPanel instances; a view's position here is its index everywhere else
	 * in this class.
	 */
	protected Vector views = new Vector();

	// these are buttons that render the change-view toggle buttons
	private Vector toggleButtons = new Vector();

	// -1 while no view is selected, otherwise the index of the selected view
	protected int selectedIndex = -1;
	protected ButtonGroup buttonGroup = new ButtonGroup();
	protected JToolBar toolBar;
	/**
	 * Placed at the east end of the header, so it must be set before buildPanel or rebuildPanel to
	 * appear.
	 */
	protected JButton trailingButton = null;

	/**
	 * Only freeze sets this, and nothing here clears it again.
	 */
	private boolean frozen = false;

	public void setTrailingButton(JButton trailingButton)
	{
		this.trailingButton = trailingButton;
	}
	
	public boolean isFrozen()
	{
		return frozen;
	}
	
	public void freeze()
	{
		this.frozen = true;
	}
	
	/**
	 * Duplicates are found with Vector.contains, which uses equals; a repeat is rejected with
	 * false and the list is left unchanged.
	 */
	public boolean addView(AbstractViewPanel view)
	{
		if(views.contains(view))
			return false;
		views.add(view);
		return true;
	}
	
	public int indexOfView(AbstractViewPanel view)
	{
		return views.indexOf(view);
	}

	private JToggleButton getToggleButton(int index)
	{
		// Out-of-range indexes, including -1 for "no selection", give null instead of throwing.
		return (index >= 0) && (index < toggleButtons.size()) ? (JToggleButton)toggleButtons.get(index) : null;
	}
	
	public AbstractViewPanel getView(int index)
	{
		return (index >= 0) && (index < views.size()) ? (AbstractViewPanel)views.get(index) : null;
	}
	
	public int getViewCount()
	{
		return this.views.size();
	}

	// select means SHOW the view, and deselect the others !!

	public void selectView(int index)
	{
		showView(index, true);
	}

	/**
	 * An index outside 0..size-1 falls back to 0: with three views, both 5 and -1 select view 0.
	 * The toggle buttons must already exist from getToolBarPanel, since the button for the chosen
	 * index is used here.
	 */
	public void showView(int index, boolean bgRefreshData)
	{
		int s = (index >= 0)	&& (index < views.size()) ? index : 0;

		for(int i = 0;	i < views.size();	i++)
		{
			// Every view except the chosen one is switched off before the chosen one is set up, so
			// at most one stays active.
			if(i != s)
			{
				AbstractViewPanel v = getView(i);
				if(v != null)
				{
					v.setActive(false);
				}
				else 
				{
					AbstractApplication.log(Level.INFO, "Unable to get output view at index: " + i);
				}
			}
		}

		int prevIndex = this.selectedIndex;
		this.selectedIndex = s;
		buttonGroup.setSelected(this.getToggleButton(selectedIndex).getModel(), true);
		// On macOS, both the newly selected and the previously selected buttons are redrawn, since
		// their borders are set by hand rather than by the look and feel.
		if(OsDetector.isMac())
		{
			refreshToggleBorder(this.getToggleButton(selectedIndex));
			if((prevIndex >= 0) && (prevIndex < views.size()))
				refreshToggleBorder(this.getToggleButton(prevIndex));
		}

		AbstractViewPanel view = getView(s);

		// Whatever the selected view does in selectAndRefresh runs before it is marked active and
		// its pending-refresh flag is cleared.
		view.selectAndRefresh(bgRefreshData);
		 
		view.markActive();
		view.setRefreshPending(false);
		
	}

	public AbstractViewPanel getSelectedView(){    return getView(selectedIndex);  }
	public int				 getSelectedIndex(){ return selectedIndex; } 

	// deactivates the selected view and clears the selection
	public void clearSelection()
	{
		AbstractViewPanel view = getSelectedView();
		if(view != null) 
		{
			// Both flags are cleared before selectedIndex becomes -1, because getSelectedView can
			// no longer find the view after that.
			view.setActivated(false);
		view.setActive(false);
	
		}		
		selectedIndex = -1;
	}

	public void hideUnselected()
	{
		// Calls requestRefresh on each view except the selected one; when nothing is selected
		// (-1), every view gets it.
		for(int i=0; i<views.size(); i++)
			if(i!=selectedIndex)
				getView(i).requestRefresh();
	}
		
	public void showAll()
	{
		// Calls setLocked(true) on every view, whatever the current selection.
		for(int i=0; i<views.size(); i++)
			getView(i).setLocked(true);
	}
	
	public void refreshAll()
	{
		for(int i=0; i<views.size(); i++)
		{
			AbstractViewPanel view = getView(i);
			// Calls onDeactivate on each registered view in list order.
			view.onDeactivate();
		}
	}

	public void disposeAll()
	{
		// Calls save on each registered view in list order.
		for(int i=0; i<views.size(); i++)
			getView(i).save();
	}
		
	protected JPanel mainPanel;
	
	// builds the panel that contains the change-view toggle buttons
	public JPanel getToolBarPanel()
	{
		// Built only on the first call and cached; later calls return the same panel, so views
		// added afterwards get no button.
		if(mainPanel == null)
		{
			toolBar = new JToolBar();
			toolBar.setFloatable(false);
			mainPanel = new JPanel(new BorderLayout());

			// add a toggle button with icon and text for each view
			for(int i = 0; i < views.size(); i++)
			{
				AbstractViewPanel view = (AbstractViewPanel)views.get(i);

				JToggleButton button = new JToggleButton(new ButtonAction(i, view));
				// With view text on, the label is the tooltip text, which ButtonAction takes from
				// the view's help topic; otherwise the button shows only its icon.
				button.setText(AbstractApplication.GetDisplayViewText() ? button.getToolTipText() : "");
				// This set is static, so setToggleTextVisible reaches buttons made by every
				// manager instance.
				allToggleButtons.add(button);
				button.setFocusable(false);
				if(OsDetector.isMac())
					button.addMouseListener(new ToggleMouseHandler());
				button.setMargin(AbstractUserInterface.getDefaultInsets());
				// add to a button group
				buttonGroup.add(button);

				if(OsDetector.isMac())
					refreshToggleBorder(button);

				toolBar.add(button);
				this.toggleButtons.add(button);


				if(view.hasMenu())
				{
					URL url = this.getClass().getClassLoader().getResource("com/evdevel/ui/images/downstart.gif");
					ImageIcon icon = new ImageIcon(url);
					JButton decorator = new JButton(icon);
					decorator.setText(null);
					decorator.setFocusable(false);
					decorator.setContentAreaFilled(false);
					decorator.setToolTipText(view.getSubtitle());
					if(OsDetector.isWindows() && OsDetector.isJava15())
						decorator.setPreferredSize(new Dimension(icon.getIconWidth() + 6, icon.getIconHeight()));
					this.styleButton(decorator, true);
					toolBar.add(decorator);

					JPopupMenu menu = new JPopupMenu();
					// The menu items share their own group, so only one item of a view's menu can
					// be checked.
					ButtonGroup g = new ButtonGroup(); 
					for(int j = 0; j < view.getMenuItems().length; j++)
					{
						JCheckBoxMenuItem item  = view.getMenuItems()[j];
						menu.add(item);
						g.add(item);
					}
					menu.addPopupMenuListener(new PopupHandler(decorator));

					// Clicking the drop-down opens the popup under the view's toggle button. The
					// mouse handler and popup listener handle the drop-down's raised and flat
					// look.
					decorator.addActionListener(new PopupOpener(button, decorator, menu));
					decorator.addMouseListener(new ButtonMouseHandler(decorator, menu));
				}
			}

			// With a single view the toolbar is left out, and the returned panel stays empty.
			if(views.size() > 1)
			{
				mainPanel.add(toolBar, BorderLayout.WEST);
			}

		}
		return mainPanel;
	}

	protected void styleButton(JButton button, boolean normal)
	{
		// A flat look uses 4-pixel side padding; the raised bevel look uses 3-pixel padding inside
		// the bevel.
		if(normal)
			button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(), BorderFactory.createEmptyBorder(0, 4, 0, 4)));
		else
			button.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(), BorderFactory.createEmptyBorder(0, 3, 0, 3)));
		button.setMargin(AbstractUserInterface.getDefaultInsets());
	}

	JPanel headerPanel;
	JPanel rootPanel;

	public JPanel buildPanel()
	{
		rootPanel = new JPanel(new BorderLayout());
		headerPanel = new JPanel(new BorderLayout());
		rootPanel.add(headerPanel, BorderLayout.NORTH);

		// Also builds the toolbar here if no earlier call has done so.
		headerPanel.add(getToolBarPanel(), BorderLayout.WEST);

		// The return values are discarded; these getters are only called once on each view in
		// order.
		for(int i = 0; i < views.size(); i++)
		{
			AbstractViewPanel view = (AbstractViewPanel)views.elementAt(i);
			view.getHeaderPanel();
			view.getFooterPanel();
			view.getTitleComponent();
		}

		if(trailingButton != null)
		{
			headerPanel.add(trailingButton, BorderLayout.EAST);
		}

		return rootPanel;
	}
	
	public JPanel rebuildPanel()
	{
		// On the first call there is nothing to rebuild, so the plain layout is built instead.
		if(rootPanel == null)
			return buildPanel();
		
		headerPanel.removeAll();
		rootPanel.removeAll();

		
		// Both halves of the header get weightx 1, so they share any extra width equally.
		headerPanel.setLayout(new GridBagLayout());
		rootPanel.add(headerPanel, BorderLayout.NORTH);

		JPanel left = new JPanel();
		// GridBagLayout copies the constraints when a component is added, so one object can be
		// changed and reused for each cell.
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		 
		headerPanel.add(left , c);
		
		JPanel right = new JPanel();
		c.anchor = GridBagConstraints.NORTHEAST;
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 1;
		
		headerPanel.add(right, c);
		
		left.setLayout(new GridBagLayout());
		
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		
		left.add(getToolBarPanel(), c);
		
		c.gridy++;
		// Needs a selected view, since its toolbar panel, body panel and menu component all go
		// into the layout.
		left.add(this.getSelectedView().getToolbarPanel(), c);
		
		// the vertical glue keeps the buttons anchored to the top
		c.gridy++;
		c.fill = GridBagConstraints.VERTICAL;
		c.weighty = 1;
		left.add(Box.createVerticalGlue(), c);
				
		if(trailingButton == null)
		{
			right.add(getSelectedView().getBodyPanel(), BorderLayout.EAST);
		}
		else
		{
			right.setLayout(new GridBagLayout());
			// The body takes all extra width and has a 3-pixel left gap; the trailing button has
			// weightx 0 and keeps its preferred size at the far right.
			c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.EAST;
			
			c.insets = new Insets(0, 3, 0, 0);
			right.add(getSelectedView().getBodyPanel(), c);
			c.gridx += 1;
			c.weightx = 0;
			right.add(trailingButton, c);
		}
		rootPanel.add(getSelectedView().getMenuComponent(),	BorderLayout.CENTER);
		return rootPanel;
	}
	
	/**
	 * Static, so icons are shared by all manager instances and loaded only once for each view
	 * name.
	 */
	protected static HashMap iconCache = new HashMap();

	protected class ButtonAction extends AbstractAction
	{
		/**
		 * The view index this button selects, fixed when the toolbar is built.
		 */
		int mIndex;
		AbstractViewPanel view;

		public ButtonAction(int index, AbstractViewPanel view)
		{
			super();
			mIndex = index;
			this.view = view;
			String name = this.view.getName();
			ImageIcon icon = (ImageIcon)iconCache.get(name);
			if(icon == null)
			{
				// The view's name is used as a resource path and resolved through the system class
				// loader.
				icon = new ImageIcon(ClassLoader.getSystemResource(name));
				iconCache.put(name, icon);
			}
			putValue(AbstractAction.SMALL_ICON, icon);
			putValue(AbstractAction.SHORT_DESCRIPTION, this.view.getHelpTopic());
		}

		public void actionPerformed(ActionEvent e) 
		{
			selectView(mIndex);

			// must refresh the border
			if(OsDetector.isMac())
				for(int i = 0; i < toggleButtons.size(); i++)
					refreshToggleBorder((JToggleButton)toggleButtons.elementAt(i));
		}
	}

	/**
	 * Normal means a flat, padded border. Otherwise a raised bevel with one pixel less padding on
	 * each side marks a hovered toggle.
	 */
	public static void styleToggleButton(JToggleButton button, boolean normal)
	{
		if(normal)
			button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(), BorderFactory.createEmptyBorder(5, 4, 3, 4)));
		else
			button.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(), BorderFactory.createEmptyBorder(4, 3, 2, 3)));
	}

	public static void refreshToggleBorder(JToggleButton button)
	{
		// The selected button gets a lowered bevel with the same padding as the flat style, so the
		// two states line up.
		if(button.isSelected())
			button.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateLowered(), BorderFactory.createEmptyBorder(5, 4, 3, 4)));
		else
			styleToggleButton(button, true);
	}

	protected static final HashSet allToggleButtons = new HashSet();
	
	public static void setToggleTextVisible(boolean visible)
	{
		for(Iterator it = allToggleButtons.iterator(); it.hasNext();)
		{
			JToggleButton button = (JToggleButton)it.next();
			button.setText(visible ? button.getToolTipText() : "");
		}
	}
 
	//mouse click - open the menu
	protected class PopupOpener implements ActionListener
	{
		JToggleButton toggleButton;
		JButton button;
		JPopupMenu menu;

		public PopupOpener(JToggleButton toggleButton, JButton button, JPopupMenu menu)
		{
			super();
			this.toggleButton = toggleButton;
			this.button = button;
			this.menu = menu;
		}

		public void actionPerformed(ActionEvent e)
		{
			// only react to the decorator button itself
			if(e.getSource() != button)
				return;
			styleButton(button, false);
			// The popup is placed just below the toggle button, at its top edge plus its height,
			// and the drop-down is raised while it is open.
			this.menu.show(this.toggleButton, 0, toggleButton.getY() + (int)toggleButton.getSize().getHeight());
		}
	}

	protected class PopupHandler implements PopupMenuListener
	{
		JButton button;

		public PopupHandler(JButton button)
		{
			super();
			this.button = button;
		}

		public void popupMenuCanceled(PopupMenuEvent e)
		{
			// Both the cancel and the close paths flatten the drop-down button again, whichever
			// way the menu goes away.
			styleButton(button, true);
		}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
		{
			styleButton(button, true);
		}

		public void popupMenuWillBecomeVisible(PopupMenuEvent e)
		{
		}
	}

	protected class ButtonMouseHandler extends MouseAdapter
	{
		JButton button;
		JPopupMenu menu;

		public ButtonMouseHandler(JButton button, JPopupMenu menu)
		{
			super();
			this.button = button;
			this.menu = menu;
		}

		public void mouseEntered(MouseEvent e)
		{
			AbstractButton b = (AbstractButton)e.getComponent();
			if(b.isEnabled())
				styleButton(button, false);
		}

		public void mouseExited(MouseEvent e)
		{
			// While the popup is open the drop-down keeps its raised look, and the popup listener
			// flattens it when the menu closes.
			if(!this.menu.isShowing())
				styleButton(this.button, true);
		}
	}

	public static class ToggleMouseHandler extends MouseAdapter
	{
		/**
		 * Installed on macOS only. Selected buttons are skipped, so hovering does not replace the
		 * lowered border set by refreshToggleBorder.
		 */
		public void mouseEntered(MouseEvent e)
		{
			JToggleButton button = (JToggleButton)e.getSource();
			if(!button.isSelected() && button.isEnabled())
				styleToggleButton(button, false);
		}

		public void mouseExited(MouseEvent e)
		{
			JToggleButton button = (JToggleButton)e.getSource();
			if(!button.isSelected() && button.isEnabled())
				styleToggleButton(button, true);
		}
	}

}
