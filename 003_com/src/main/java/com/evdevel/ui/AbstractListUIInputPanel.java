package com.evdevel.ui;

import com.evdevel.data.InputValues;
import com.evdevel.ui.util.ListSearchPane;
import com.evdevel.ui.util.PopupTriggerAdapter;
import com.evdevel.ui.util.ResourceIcons;
import com.evdevel.util.ControlKeys;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.SingleBevelBorder;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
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

/**
 * Abstract implementation of an UI input panel,
 * with a JList at its center.
 *
 */
public abstract class AbstractListUIInputPanel extends AbstractInputPanel {
	public class SearchComponent extends ListSearchPane {
		public SearchComponent(ResourceBundle resourceBundle) {
			super(resourceBundle);
		}

		public void InitializeComponents() {
			super.InitializeComponents();
			this.mFilterOnEnter = true;
		}

		/* (non-Javadoc)
		 * @see com.evdevel.ui.util.ListSearchPane#RemoveSearchPanel()
		 */
		public void RemoveSearchPanel() {
			SetSelectionByCriteria();
		    topPanel.remove(searchPane);
		    topPanel.add(AbstractListUIInputPanel.this.getComponent(), BorderLayout.CENTER);

		    mainPanel.revalidate();
		    mainPanel.repaint();
		    list.SetPopupEnabled(false);
		}
		
		/* (non-Javadoc)
		 * @see com.evdevel.ui.util.ListSearchPane#ShowSearchPanel()
		 */
		public void ShowSearchPanel() {
			SetSelectionByCriteria();
		    topPanel.remove(AbstractListUIInputPanel.this.getComponent());
		    topPanel.add(searchPane, BorderLayout.CENTER);

		    mainPanel.revalidate();
		    mainPanel.repaint();
		    list.SetPopupEnabled(true);
		}

		/* (non-Javadoc)
		 * @see com.evdevel.ui.util.ListSearchPane#SetSelectionByCriteria()
		 */
		public void SetSelectionByCriteria() {
			String searchText = GetText();
			// Skips the rebuild when there is no search text and every item is already shown, so
			// clearing an empty filter keeps the current model and selection.
			if ((searchText == null || searchText.length() == 0) && (allItems != null && allItems.size() == filteredItems.size()))
				return;
			
			// The selection is captured before the model is replaced, because setListData drops
			// it; SetSelected then restores whichever of these items survive the new filter.
			Object[] selectedItems = list.getSelectedValues();
			filteredItems.clear();
			if (allItems != null) {
				FilterListData(searchText);
			}
			list.repaint();
			// A new Vector copy is passed so later clear() calls on filteredItems do not change
			// the model the list is showing.
			list.setListData(new Vector(filteredItems));
			SetSelected(selectedItems);
			
			// With nothing selected this passes -1, so the list is not scrolled.
			list.ensureIndexIsVisible(list.getSelectedIndex());
		}

		/**
		 * An empty or null search text copies every item. Otherwise the item's toString() and the
		 * search text are both lowercased, so the match is a case-insensitive "contains".
		 */
		protected void FilterListData(String searchText) {
			// HACK: if search text is null, we can handle this.
			for (int i = 0; i < allItems.size(); i++) {
				Object item = allItems.get(i);
				if (searchText == null || searchText.length() == 0) {
					addFilteredItem(item);
				}
				else if (item.toString().toLowerCase().indexOf(searchText.toLowerCase()) >= 0) {
					addFilteredItem(item);
					}
			}
		}

		/**
		 * Items that no longer appear in filteredItems are dropped. An empty result passed to
		 * setSelectedIndices leaves nothing selected.
		 */
		private void SetSelected(Object[] selectedItems) {
			if (selectedItems == null) return;
			ArrayList indexes = new ArrayList();
			for (int j = 0; j < selectedItems.length; ++j) {
				Object selectedItem = selectedItems[j];
				// indexOf matches with equals(), so duplicate items always map to the first equal
				// position.
				int index = filteredItems.indexOf(selectedItem);
				if (index != -1)
					indexes.add(index);
			}
			int[] ind = new int[indexes.size()];
			int k = 0;
			for (Iterator iter = indexes.iterator(); iter.hasNext();) {
				ind[k++] = ((Integer) iter.next()).intValue();
			}
			list.setSelectedIndices(ind);
		}

		/* (non-Javadoc)
		 * @see com.evdevel.ui.util.ListSearchPane#SelectItem()
		 */
		public void SelectItem() {
			// The selected indices are read before setListData and reapplied after it, so the same
			// positions stay selected in the rebuilt model.
			int[] indexes = list.getSelectedIndices();
			list.setListData(new Vector(filteredItems));
			list.setSelectedIndices(indexes);
			list.SetPopupEnabled(false);
		}

		/* (non-Javadoc)
		 * @see com.evdevel.ui.util.ListSearchPane#KeyPressed(java.awt.event.KeyEvent)
		 */
		protected void KeyPressed(KeyEvent e) {
			// Control keys alone neither start nor restart the typing listener.
			if (ControlKeys.isControlKey(e.getKeyCode()))
				return;
			// Escape stops any pending listener and filters nothing.
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				if (keyPressed != null)
					keyPressed.stop();
				return;
			}
			// Enter filters at once when mFilterOnEnter is set, which InitializeComponents always
			// does, and then stops the pending listener so the filter does not run a second time.
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				if (mFilterOnEnter) {
					SetClearButton();
					FilterData();
				}
				if (keyPressed != null)
					keyPressed.stop();
				return;
			}

			// The first typed key starts the listener. Later keys restart it while its count is
			// above zero, otherwise a new one is started.
			if (keyPressed == null) {
				startListener();
				return;
			}
			if (keyPressed.getTicksRemaining() > 0) {
				keyPressed.restart();
				return;
			}
			startListener();
		}
	}
	protected Vector allItems;
	protected Image image;
	protected ExtendedJList list;
	protected ListSelectionListener selectionListener;
	protected JPanel topPanel;
	protected JLabel titleLabel;
	protected ListSearchPane searchPane;
	protected JPanel actionPanel;
	protected JButton pickButton;
	protected JButton selectAllButton;
	private boolean selectAllEnabled = false;
	/**
	 * Whether double click on the list fires an action
	 */
	protected boolean doubleClickActionEnabled;

	/**
	 * List of filtered items that are based on the search filter applied by user.
	 */
	protected Vector filteredItems;

	/** The main panel. */
	protected JPanel mainPanel;

	/**
	 * Indicates whether a component needs to be repainted.
	 */
	private boolean needsRepaint;

	/**
	 * Starts true; while false, refreshData returns without touching the panel.
	 */
	private boolean updatesEnabled = true;
	/** The bundle. */
	protected ResourceBundle bundle;

	/**
	 * Creates a new AbstractListUIInputPanel.
	 *
	 * @param context interface context
	 */
	public AbstractListUIInputPanel(InterfaceContext context, ResourceBundle bundle, boolean selectAll) {
        // filteredItems, list and searchPane are all created here, before any createPanel call, so
        // buildPanel and the search component can rely on them. allItems stays null until setItems
        // is called.
        super(context);
        this.bundle = bundle;
		filteredItems = new Vector();
		list = new ExtendedJList();
		MouseListener mouseListener = new MouseHandler();
		list.addMouseListener(mouseListener);
		// Multiple-interval selection is what lets the search component save and restore several
		// selected items at once.
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		doubleClickActionEnabled = true;
		searchPane = new SearchComponent(this.bundle);
		this.selectAllEnabled = selectAll;
	}
	
	public boolean isNeedsRepaint() {
		return needsRepaint;
	}
	
	/**
	 * @return main panel with the list
	 */
	public JPanel getMainPanel() {
		return mainPanel;
	}
	
	/**
	 * Creates the panel with a default list renderer.
	 *
	 * @param title title of the list
	 * @param image image displayed next to the list
	 * @param icon the icon to be displayed before the name
	 * @return the panel
	 */
	public JPanel createPanel(String title, Image image, Icon icon) {
		return createPanel(title, null, image, icon);
	}

	/**
	 * Creates the panel with a specified list renderer.
	 *
	 * @param title title of the list
	 * @param renderer list cell renderer
	 * @param image image displayed next to the list
	 * @param icon the icon to be displayed before the name
	 * @return the panel
	 */
	public JPanel createPanel(String title, ListCellRenderer renderer, Image image, Icon icon) {
		this.image = image;
		// The panel is built only once. Later calls update the image field but return the existing
		// panel, so a new title, renderer or icon is ignored; the scroll pane also keeps the image
		// it was built with.
		if (mainPanel == null)
		    buildPanel(title, renderer, icon);
		return mainPanel;
	}

	public JList getList() {
		return list;
	}

	public final void clearSelection() {
		list.clearSelection();
	}

	protected String getPickButtonToolTip() {
		return pickButton != null ? pickButton.getToolTipText() : null;
	}

	protected void setPickButtonToolTip(String toolTip) {
		if (pickButton != null)
			pickButton.setToolTipText(toolTip);
	}

	/**
	 * Builds the panel.
	 *
	 * @param title title of the panel
	 * @param renderer list cell renderer
	 * @param icon icon to be displayed next to the title
	 */
	private void buildPanel(String title, ListCellRenderer renderer, Icon icon) {
		mainPanel = new JPanel(new BorderLayout());
		mainPanel.setFocusable(false);

		if (renderer != null) {
			list.setCellRenderer(renderer);
		}

		// The scroll pane is repainted on every selection change, not only the list, so whatever
		// it draws besides the list stays current.
		final JScrollPane scrollPane = new CustomScrollPane(list, image);
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                scrollPane.repaint();
            }
        });
		// The scroll pane, its scroll bars and the buttons are made non-focusable so keyboard
		// focus stays on the list and the search field.
		scrollPane.setFocusable(false);
		scrollPane.getVerticalScrollBar().setFocusable(false);
		scrollPane.getHorizontalScrollBar().setFocusable(false);

		topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());

		titleLabel = new JLabel(title);
		titleLabel.setIcon(icon);
 		titleLabel.setBorder(BorderFactory.createEmptyBorder());
 		// A click on the title is passed on to the list.
 		UiUtils.forwardClickTo(titleLabel, list);
		titleLabel.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(), 
		        BorderFactory.createEmptyBorder(3,5,3,3)));
		topPanel.add(titleLabel, BorderLayout.CENTER);

		// The pick icon is loaded through the system class loader, so the image has to be on the
		// system classpath.
		URL imageURL = ClassLoader.getSystemResource("com/evdevel/ui/images/pick.png");
		pickButton = new JButton(new ImageIcon(imageURL));
		pickButton.setBorder(BorderFactory.createCompoundBorder(
	             SingleBevelBorder.CreateRaised(), BorderFactory.createEmptyBorder(0,2,0,2)));
		 pickButton.setMargin(AbstractUserInterface.getDefaultInsets());
		 pickButton.setFocusable(false);
		    pickButton.addActionListener(new ActionListener() {
		        public void actionPerformed(ActionEvent e) {
		            onPickButtonClicked();
		        }
		    });
		    
	    // The select-all button exists only when the constructor was given selectAll;
	    // createButtonPanel checks it for null.
	    if (selectAllEnabled)
	    {
		    selectAllButton = new JButton(ResourceIcons.iconSelectAll);
			selectAllButton.setBorder(BorderFactory.createCompoundBorder(
			             SingleBevelBorder.CreateRaised(), BorderFactory.createEmptyBorder(0,2,0,2)));
		    selectAllButton.setFocusable(false);
		    selectAllButton.setToolTipText(LocalizedStrings.getString(bundle, "sel.all"));
		    selectAllButton.addActionListener(new ActionListener() {
		        public void actionPerformed(ActionEvent e) {
		            onSelectAllClicked();
		        }
		    });
		    
	    }

		// Arrow keys typed into the search field move the list selection, whether or not the
		// search pane is showing.
		searchPane.AddKeyListener(new AbstractListUIInputPanel.KeyNavigationAdapter());
	    
		// createButtonPanel reads pickButton and selectAllButton, so it has to run after both are
		// created.
		topPanel.add(createButtonPanel(), BorderLayout.EAST);

		mainPanel.add(topPanel, BorderLayout.NORTH);
		mainPanel.add(scrollPane, BorderLayout.CENTER);
	}

	protected JPanel createButtonPanel()
	{
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(pickButton, BorderLayout.CENTER);
        if (selectAllButton != null)
        	panel.add(selectAllButton, BorderLayout.EAST);
        JButton button = searchPane.GetShowSearchButton();
        button.setMargin(AbstractUserInterface.getDefaultInsets());
        panel.add(button, BorderLayout.WEST);
        return panel;
	}
	
	/**
	 * Refreshes the panel from the given input, if updates are enabled.
	 *
	 * @param input data to display
	 */
	public synchronized void refreshData(InputValues input) {
	    if (!updatesEnabled) {
	        return;
	    }
	    
		// Both branches set the input (telling the panel's input listeners), so the popup flag
		// makes no difference here.
		if (list.IsPopupEnabled()) {
			setInput(input);
		} else {
			setInput(input);
		}
	}

	/**
	 * Refreshes the panel with empty input values.
	 */
	public synchronized void refresh() {
		// Refreshes with a new, empty InputValues; this is also skipped when updates are disabled.
		refreshData(new InputValues());
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.evdevel.ui.AbstractInputPanel#loadInput(com.evdevel.data.InputValues)
	 */
	public void loadInput(InputValues input) {
		// no op, abstract stub
	}

	/**
	 * Applies data to the list and the panels.
	 *
	 * @param input data to apply
	 */
	public abstract void applyData(InputValues input);

	/**
	 * Handles pick button click.
	 */
	public abstract void onPickButtonClicked();

	public void onSelectAllClicked() {}
	
	/**
	 * Sets whether double click action is fired from the list.
	 *
	 * @param doubleClickActionEnabled True to enable double click action, false - to disable.
	 */
	public void setDoubleClickActionEnabled(boolean doubleClickActionEnabled) {
		this.doubleClickActionEnabled = doubleClickActionEnabled;
	}

	/**
	 * Returns the value of doubleClickActionEnabled flag
	 * @return the value of doubleClickActionEnabled flag
	 */
	public boolean isDoubleClickActionEnabled() {
		return doubleClickActionEnabled;
	}

	/**
	 * Handles default (left button) double click.
	 */
	public abstract void onDoubleClick();

	/**
	 * Creates popup menu (right-click).
	 *
	 * @return the popup menu
	 */
	public abstract JPopupMenu createPopupMenu();

	/**
	 * Responsible for proper handling of various mouse clicks on the list.
	 */
	private class MouseHandler extends PopupTriggerAdapter {
		/*
		 * (non-Javadoc)
		 *
		 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
		 */
		public void mouseClicked(MouseEvent me) {
			if (me.getClickCount() > 1 && doubleClickActionEnabled) {
				onDoubleClick();
			}
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.evdevel.ui.util.PopupTriggerAdapter#onPopupTrigger(MouseEvent)
		 */
		public void onPopupTrigger(MouseEvent me) {
			if (me.isPopupTrigger()) {
				// Events with id -1 open the popup without moving the selection to the item under
				// the pointer.
				if (me.getID() != -1) {
					// locationToIndex gives -1 for an empty list, which clears the selection.
					int index = list.locationToIndex(me.getPoint());
					list.setSelectedIndex(index);
				}
				JPopupMenu popupMenu = createPopupMenu();
				popupMenu.show(me.getComponent(), me.getX(), me.getY());
			}
		}
	}

	/**
	 * Removes all filtered items from the list.
	 */
	public void clearFilteredItems() {
		if (filteredItems != null) {
			filteredItems.clear();
		} else {
			filteredItems = new Vector();
		}
	}

	/**
	 * Sets all items into alltems list.
	 *
	 * @param items items to set
	 */
	public void setItems(Collection items) {
		if (allItems != null) {
			allItems.clear();
		} else {
			allItems = new Vector();
		}
		if (items != null)
			allItems.addAll(items);
	}

	/**
	 * Adds a filtered item, based on search results.
	 *
	 * @param item item to add
	 */
	public void addFilteredItem(Object item) {
		filteredItems.addElement(item);
	}
	
	/**
	 * Selects a specified property.
	 *
	 * @param value property to select
	 */
	public void selectValue(Object value) {
		// we need to select first item if we have model but value is null

		if (value == null)
		{
		    // With a null value and a non-empty model the first item is selected; with an empty
		    // model nothing changes.
		    if (list.getModel().getSize() > 0)
		        list.setSelectedIndex(0);
		}
		else
		    list.setSelectedValue(value, true);
	}

	public static class ExtendedJList extends JList {
		private boolean mIsPopupEnabled;
		
		/**
		 * Default constructor.
		 */
		public ExtendedJList() {
			super();
			setOpaque(false);
			mIsPopupEnabled = false;
		}
		
		public ExtendedJList(ListModel model) {
			super(model);
			setOpaque(false);
			mIsPopupEnabled = false;
		}
	
		/**
		 * Sets popup enabled flag. 
		 * 
		 * @param b flag to set
		 */
		public void SetPopupEnabled(boolean b)
		{
			mIsPopupEnabled = b;
		}
	
		/**
		 * Returns flag indicating whether popup is enabled.
		 * 
		 * @return true iff the popup is enabled.
		 */
		public boolean IsPopupEnabled()
		{
			return mIsPopupEnabled;
		}
	
		/**
		 * Every index selection, including those from the arrow keys, also scrolls that row into
		 * view.
		 */
		public void setSelectedIndex(int index) {
			super.setSelectedIndex(index);
			ensureIndexIsVisible(index);
		}
	}
	
	/**
	 * Triggered by the SearcPanel's text field regardless of the displaying of the Search Panel.
	 */
	class KeyNavigationAdapter extends KeyAdapter {
		/* (non-Javadoc)
		 * @see java.awt.event.KeyAdapter#keyPressed(java.awt.event.KeyEvent)
		 */
		public void keyPressed(KeyEvent e) {
			// Does nothing on an empty model, so the index arithmetic below never sees size 0.
			if (list.getModel().getSize() <= 0) return;
			
			// Down is ignored on the last row. With nothing selected, Down selects row 0.
			if (e.getKeyCode() == KeyEvent.VK_DOWN && list.getSelectedIndex() != list.getModel().getSize() - 1)
			{
				if (list.getSelectedIndex()  < 0)
					list.setSelectedIndex(0);
				else
					list.setSelectedIndex(list.getSelectedIndex() + 1);
			}
			
			if (e.getKeyCode() == KeyEvent.VK_UP )
			{
				// Up on row 0, or with nothing selected, goes to row 0.
				if (list.getSelectedIndex() > 0)
					list.setSelectedIndex(list.getSelectedIndex() - 1);
				else 
					list.setSelectedIndex(0);
			}
			
			if (list.getSelectedIndex() < 0) return;
			// Reselecting by value makes setSelectedValue scroll the row into view. With
			// duplicates it picks the first equal item.
			Object property = list.getModel().getElementAt(list.getSelectedIndex());
			if (property != null) {
				list.setSelectedValue(property, true);
			}
		}
	}

    /**
     * Enables or disables data refreshes of this panel.
     * 
     * @param updatesEnabled
     */
    public void setUpdatesEnabled(boolean updatesEnabled)
    {
        this.updatesEnabled = updatesEnabled;
    }

    /**
     * Checks if data refreshes are enabled.
     * 
     * @return true if enabled, false otherwise.
     */
    public boolean isUpdatesEnabled()
    {
        return updatesEnabled;
    }

    /**
     * Requests a repaint for this component.
     */
    public void requestRepaint()
    {
        // Returns before touching the list if filteredItems is null. needsRepaint is only ever set
        // to true here and never cleared in this class.
        if (filteredItems == null)
        {
            return;
        }
        
        if (!needsRepaint)
        {
            needsRepaint = true;
        }
        list.repaint();
    }

}
