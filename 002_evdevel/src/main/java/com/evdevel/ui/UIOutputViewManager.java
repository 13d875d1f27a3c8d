/*
 * Keeps an ordered list of output views, builds a toolbar with one toggle button for each view,
 * and switches which view is in front. Views are added with addView first. createToolBarPanel then
 * builds the toggle buttons once, in view order, so a view and its button share the same index.
 * showView, which selectView and the buttons' ButtonAction call, deactivates the other views,
 * selects the matching button and shows the chosen view. buildMainPanel and refreshMainPanel put
 * the toolbar, the optional end button and the current view's components into the main panel. The
 * static button set and icon cache are shared by every instance.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.DisplayUtil;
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

public class UIOutputViewManager {
	protected JToolBar         toolBar;
	/**
	 * Holds the views in the order they were added; position n pairs with toggleButtons position n
	 * because both are filled in the same loop.
	 */
	private   Vector           views         = new Vector();
	private   Vector           toggleButtons = new Vector();
	/**
	 * A value of -1 means no view is selected; showView sets it and clearSelection resets it.
	 */
	private   int              currentIndex  = -1;
	protected ButtonGroup      buttonGroup   = new ButtonGroup();
	private   JButton          endButton     = null;
	private   boolean          ready         = false;
	private   JPanel           toolBarPanel;
	          JPanel           topPanel;
	          JPanel           mainPanel;
	
	// a cache for images in tool bar buttons used by OutputView's
	private static HashMap              iconCache  = new HashMap();
	/**
	 * Static and never cleared, so setButtonTextsVisible reaches the toggle buttons of every
	 * manager instance that has built a toolbar.
	 */
	private static final HashSet allButtons= new HashSet();

	//---------------------------------------------------------------------------
	//  Main-level output view interface
	//---------------------------------------------------------------------------
	public void setEndButton(JButton aButton) {
		endButton = aButton;
	}
	
	public boolean isReady() {
		return ready;
	}
	
	public void setReady() {
		ready = true;
	}

	/**
	 * Duplicates are rejected using Vector.contains, which compares with equals; a view added
	 * after the toolbar is built gets no button.
	 */
	public boolean addView(OutputView aView) {
		if (views.contains(aView))
			return false;
		else {
			views.add(aView);
			return true;
		}
	}

	public int indexOfView(OutputView view) {
		return views.indexOf(view);
	}

	public JToggleButton getToggleButton(int idx) {
		if (idx >= 0 && idx < toggleButtons.size())
			return (JToggleButton) toggleButtons.get(idx);
		else
			return null;
	}

	public OutputView getView(int idx) {
		if (idx >= 0 && idx < views.size())
			return (OutputView) views.get(idx);
		else
			return null;
	}

	public int getViewCount() {
		return views.size();
	}

	public void selectView(int idx) {
		showView(idx, true);
	}

	/**
	 * An out-of-range index falls back to 0; for example, index 5 with three views shows view 0.
	 * The toolbar must already be built and hold at least one button, because the button at the
	 * chosen index is dereferenced.
	 */
	public void showView(int index, boolean flushStatusBar) {
		int previousIndex = -1;
	
		// Ensure a valid index in the list of views.
		index = (index >= 0 && index < views.size()) ? index : 0; 
		
		// Deactivate all views except the current one.
		for (int i = 0; i < views.size(); i++) {
			OutputView aView = getView(i);
			if (i != index)
				if (aView != null)
					aView.setActive(false);
				else
					AbstractApplication.log(Level.INFO, "Unable to get output view at index: " + i);
		}

		previousIndex = currentIndex;
		currentIndex = index;
		// Selecting through the group clears the previous button's selection without firing its
		// ButtonAction.
		buttonGroup.setSelected(getToggleButton(currentIndex).getModel(), true);
		// In the classic look, the border shows whether a button is selected, so both the newly
		// selected and the previously selected buttons are restyled.
		if (DisplayUtil.isClassicLook()) {
			updateToggleBorder(getToggleButton(currentIndex));
			if (previousIndex >= 0 && previousIndex < views.size())
				updateToggleBorder(getToggleButton(previousIndex));
		}

		OutputView view = getView(index);
		view.setShown(flushStatusBar);

		// Only set the new view as active after everything else has been done.
		// This includes the call above to view.setShown. The call to
		// view.onShow() will do what needs to be done for a view based on the
		// views initial state at the time of the call to view.setShown.
		// These are two separate states.  Shown indicates that the view
		// is currently in front.  Active indicates that it's option
		// button is pressed in.
		view.onShow();

		view.setDirty(false);
	}

	public OutputView getCurrentView() {
		return getView(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Only the view's state and the index are cleared; the toggle button stays selected in the
	 * group.
	 */
	public void clearSelection() {
		OutputView view = getCurrentView();
		if (view != null) {
			view.setInFront(false);
			view.setActive(false);	
		}
		currentIndex = -1;
	}
	
	/**
	 * When currentIndex is -1, every view receives onHide.
	 */
	public void hideInactiveViews() {
		for (int i = 0; i < views.size(); i++) {
			if (i != currentIndex)
				getView(i).onHide();
		}
	}

	public void enableAllViews() {
		for (int i = 0; i < views.size(); i++)
			getView(i).setViewEnabled(true);
	}
	
	public void updateAllViews() {
		for (int i = 0; i < views.size(); i++)
			getView(i).onRefresh();
	}

	public void resetAllViews() {
		for (int i = 0; i < views.size(); i++)
			getView(i).reset();
	}

	//---------------------------------------------------------------------------
	//  Layout of Main Panels
	//---------------------------------------------------------------------------

	
	public JPanel createToolBarPanel() {
		// The panel is built only on the first call; later calls return the cached panel, so views
		// added afterwards do not appear.
		if (toolBarPanel == null) {
			toolBar = new JToolBar();
			toolBar.setFloatable(false);
			
			toolBarPanel = new JPanel(new BorderLayout());
			
			for (int n = 0; n < views.size(); n++) {
				final int index = n;
				final OutputView view = (OutputView)(views.get(index));
				
				JToggleButton b = new JToggleButton(new ButtonAction(index, view));
				// The label reuses the tooltip, which ButtonAction filled in from the view
				// description; setButtonTextsVisible switches it later.
				b.setText( AbstractApplication.GetDisplayViewText() ? b.getToolTipText() : "");
				allButtons.add(b);

				b.setFocusable(false);
				
				if (DisplayUtil.isClassicLook()) {
					// For this look, only use the border when mouse is over.
					b.addMouseListener(new ToggleHoverListener());
				}
					
				b.setMargin(AbstractUserInterface.getDefaultInsets());
				buttonGroup.add(b);
				if (DisplayUtil.isClassicLook())
					updateToggleBorder(b);

				toolBar.add(b);
				toggleButtons.add(b);
				
				// Views with a menu also get an arrow button next to their toggle button; it opens
				// a popup with the view's menu items.
				if (view.hasMenuArrow()) {
					// Add a down arrow for output views that have a menu.
					URL downURL = getClass().getClassLoader().getResource("com/evdevel/ui/downstart.gif");
					ImageIcon downIcon = new ImageIcon(downURL);
					JButton menuButton = new JButton(downIcon);
					menuButton.setText(null);
					menuButton.setFocusable(false);
					menuButton.setContentAreaFilled(false);
					menuButton.setToolTipText(view.getArrowTooltip());
					if (DisplayUtil.isLargeFont() && DisplayUtil.isWideIcons()) {
						int h = downIcon.getIconHeight();	
						// this is again just some padding for look alike.
						menuButton.setPreferredSize(new Dimension(downIcon.getIconWidth() + 6, h));
					}
					styleButton(menuButton, true);
					toolBar.add(menuButton);
	
					JPopupMenu popupMenu = new JPopupMenu();
					ButtonGroup group = new ButtonGroup();           
	
	                // The menu items share a ButtonGroup, so only one of them can be checked at a
	                // time.
	                for (int i = 0; i < view.getMenuItems().length; i++) {
	                     JCheckBoxMenuItem menuItem = view.getMenuItems()[i];
	                     popupMenu.add(menuItem);
	                     group.add(menuItem);
	                }
					
					popupMenu.addPopupMenuListener(new MenuCloseListener(menuButton));
	
					menuButton.addActionListener(new ArrowActionListener(b, menuButton, popupMenu));
					menuButton.addMouseListener(new ButtonHoverListener(menuButton, popupMenu));
				}
			}

			// With a single view, the toolbar is left out and the returned panel is empty.
			if (views.size() > 1) 
				toolBarPanel.add(toolBar, BorderLayout.WEST);
		}
		return toolBarPanel;
	}

	/**
	 * When raised is true, the button gets a flat border with 4 pixels of side padding; otherwise
	 * it gets a raised bevel with 3 pixels of padding.
	 */
	protected void styleButton(JButton b, boolean raised) {
		if (raised) {
        	b.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(), BorderFactory.createEmptyBorder(0, 4, 0, 4)));
        }
        else {
        	b.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(), BorderFactory.createEmptyBorder(0, 3, 0, 3)));
        }
        b.setMargin(AbstractUserInterface.getDefaultInsets());
	}

	public JPanel buildMainPanel() {
		mainPanel = new JPanel(new BorderLayout());
		topPanel = new JPanel(new BorderLayout());

		mainPanel.add(topPanel, BorderLayout.NORTH);
		
		// Because createToolBarPanel caches its panel, a second build reuses the same toolbar.
		topPanel.add(createToolBarPanel(), BorderLayout.WEST);
		
		// Each view runs prepare, then layoutContent, then attachListeners, in that order.
		for (int n = 0; n < views.size(); n++) {
			OutputView va = (OutputView) (views.elementAt(n));
			va.prepare();
			va.layoutContent();
			va.attachListeners();
		}
		
		if (endButton != null)
			topPanel.add(endButton, BorderLayout.EAST);
		
		return mainPanel;
	}

	/**
	 * If nothing has been built yet, this falls back to buildMainPanel; otherwise a current view
	 * must exist, because its south, header and center components are placed.
	 */
	public JPanel refreshMainPanel() {
		if (mainPanel == null)
			return buildMainPanel();

		topPanel.removeAll();
		mainPanel.removeAll();
		
		mainPanel.add(topPanel, BorderLayout.NORTH);
		
		topPanel.add(createToolBarPanel(), BorderLayout.WEST);
		topPanel.add(getCurrentView().getSouthComponent(), BorderLayout.SOUTH);
			 
		// Make things look nice, here.
		if (endButton == null) {
			topPanel.add(getCurrentView().getHeaderComponent(), BorderLayout.EAST);
		}
		else {
			// The header and end button sit side by side in one grid row, 3 pixels apart and
			// anchored north; the BorderLayout wrapper keeps them at their preferred height.
			JPanel tmp = new JPanel(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridx = gbc.gridy = 0;
			gbc.anchor = GridBagConstraints.NORTH;
			gbc.insets = new Insets(0, 3, 0, 0);
			tmp.add(getCurrentView().getHeaderComponent(), gbc);
			gbc.gridx++;
			tmp.add(endButton, gbc);
			
			JPanel tmp2 = new JPanel(new BorderLayout());
			tmp2.add(tmp, BorderLayout.NORTH);
			topPanel.add(tmp2, BorderLayout.EAST);
		}
		
		mainPanel.add(getCurrentView().getCenterComponent(), BorderLayout.CENTER);
		
		return mainPanel;
	}
	
	//---------------------------------------------------------------------------
	//  Button Layout
	//---------------------------------------------------------------------------

	public static void styleToggleButton(JToggleButton button, boolean raised) {
		if (raised) {
			button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(), BorderFactory.createEmptyBorder(5, 4, 3, 4)));
		}
		else {
			button.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(), BorderFactory.createEmptyBorder(4, 3, 2, 3)));
		}
	}


	/**
	 * The selected state uses a lowered bevel and the unselected state uses a flat border, both
	 * with 5,4,3,4 padding, so the icon does not move when the selection changes.
	 */
	public static void updateToggleBorder(JToggleButton button) {
		if (button.isSelected()) {
			button.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateLowered(), BorderFactory.createEmptyBorder(5, 4, 3, 4)));
		}
		else {
			styleToggleButton(button, true);
		}
	}
	
	/**
	 * Sets each label to its tooltip text, or to an empty string when value is false.
	 */
	public static void setButtonTextsVisible(boolean value) {
		for (Iterator it = allButtons.iterator(); it.hasNext();) {
			JToggleButton button = (JToggleButton)it.next();
			button.setText((value)?button.getToolTipText():"");
		}
	}

	class ArrowActionListener implements ActionListener {
		JToggleButton toggleButton;
		JButton       button;
		JPopupMenu      menu;
		
		ArrowActionListener(
			JToggleButton toggleButton,
			JButton button,
			JPopupMenu menu
		) {
			this.toggleButton = toggleButton;
			this.button = button;
			this.menu = menu;
		}

		public void actionPerformed(ActionEvent e) {
			
			// The listener only reacts to the arrow button it was created for.
			if ((JButton)(e.getSource()) != button)			  
				return;     
			
			styleButton(button, false);
			// The popup opens at x 0 below the toggle button, at its y position plus its height.
			menu.show(toggleButton, 0, toggleButton.getY() + (int)(toggleButton.getSize().getHeight()));
		}
	}	

	protected class ButtonHoverListener extends MouseAdapter {
		JButton button;
		JPopupMenu menu;
		
		ButtonHoverListener(JButton b, JPopupMenu p) {
			button = b;
			menu = p;
		}
	
		public void mouseEntered(MouseEvent e) {
			if (!((AbstractButton)e.getComponent()).isEnabled())
				return;

			styleButton(button, false);
		}
		
		/**
		 * While the menu is showing, the arrow keeps its pressed look; MenuCloseListener flattens
		 * it when the menu closes or is cancelled.
		 */
		public void mouseExited(MouseEvent e) {
			if (!menu.isShowing())
				styleButton(button, true);
		}
	}	

	class MenuCloseListener implements PopupMenuListener {
		JButton button;

		MenuCloseListener(JButton b) {
			button = b;
		}
		
		public void popupMenuCanceled(PopupMenuEvent e) {
			styleButton(button, true);
		}
	
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			styleButton(button, true);
		}
	
		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		}
	}	
	
	class ButtonAction extends AbstractAction {
		int mIndex;
		OutputView view;
		
		/**
		 * Icons are cached by path, so views with the same icon path share one ImageIcon loaded
		 * through the system class loader; the description becomes the tooltip.
		 */
		ButtonAction(int index, OutputView view) {
			mIndex = index;
			this.view = view;
			String iconName = this.view.getIconPath();
			ImageIcon icon = (ImageIcon)iconCache.get(iconName);
			if (icon == null) {
				icon = new ImageIcon(ClassLoader.getSystemResource(iconName));
				iconCache.put(iconName, icon);
			}
			putValue(SMALL_ICON, icon);
			putValue(SHORT_DESCRIPTION, this.view.getDescription());
		}

		/**
		 * After switching views, the classic look restyles every toggle button from its new
		 * selection state.
		 */
		public void actionPerformed(ActionEvent e) {
			selectView(mIndex);
			if (DisplayUtil.isClassicLook()) {
				for (int i = 0; i < toggleButtons.size(); i++) {
					updateToggleBorder((JToggleButton)toggleButtons.elementAt(i));
				}
			}				
		}
	}

	/**
	 * Only unselected, enabled buttons get the hover bevel; a selected button keeps the lowered
	 * border set by updateToggleBorder.
	 */
	public static class ToggleHoverListener extends MouseAdapter {
		
		public void mouseEntered(MouseEvent e) {
			JToggleButton b = (JToggleButton)e.getSource();
			if (b.isSelected())
				return;
			if (!b.isEnabled())
				return;
			styleToggleButton(b, false);
		}
		
		public void mouseExited(MouseEvent e) {
			JToggleButton b = (JToggleButton)e.getSource();
			if (b.isSelected())
				return;
			if (!b.isEnabled())
				return;
			styleToggleButton(b, true);
		}
	}	
}
