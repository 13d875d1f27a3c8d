/*
 * Provides a panel whose clickable icon label opens a popup of check-box menu items, one per
 * ProjectCategory, and acts as a single-choice category filter. SetCategories rebuilds the items
 * in the same order as mCategories. It re-checks the last chosen name, or else the entry with id
 * -100. Choosing an item tells the CategoryListener and then checks only the items with that name.
 * GetSelectedCategory maps the first checked item back to its category by index. Two static
 * helpers copy a JComboBox's items to and from an ArrayList.
 */
package com.evdevel.util;

import com.evdevel.data.ProjectCategory;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class ProjectCategoriesSelection extends JPanel {
	private JLabel mLabel;
	private Vector mCategories;
	private JPopupMenu mCategoriesPopup;
	private CategoryListener mListener;
	/**
	 * These items line up by index with mCategories, because SetCategories fills both lists in the
	 * same loop.
	 */
	private Vector mCheckBoxMenuItems = new Vector();
	/**
	 * Because the flag is static, every instance shares it. While one selection action runs, a
	 * selection action in any panel returns at once.
	 */
	private static boolean mDisableActions = false;
	private String mSelectedCategoryName;
	private JMenuItem mAdditionalItem;

	public ProjectCategoriesSelection() {
		super(new BorderLayout(3, 0));
		mCategories = new Vector();
		mLabel = new JLabel();
		mCategoriesPopup = new JPopupMenu();
		mLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		mLabel.addMouseListener(new MouseAdapter() {

			public void mouseClicked(MouseEvent clickEvent) {
				mCategoriesPopup.show(mLabel, clickEvent.getX(), clickEvent.getY());				
			}
		});

		// The icon is looked up through the system class loader. If the resource is missing, the
		// label has no icon.
		URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/search-in.png");
		ImageIcon icon = null;
		if (url != null) {
			icon = new ImageIcon(url);
		}
		mLabel.setIcon(icon);
		add(mLabel, BorderLayout.WEST);
		// The extra empty border is added only on Windows when the look and feel is not Metal.
		if (OsDetector.isWindows() && !(UIManager.getLookAndFeel() instanceof MetalLookAndFeel))
			setBorder(BorderFactory.createEmptyBorder(1, 3, 1, 3));
		this.setFocusable(true);
	}

	/**
	 * Copies the items in combo order; an empty combo gives an empty list.
	 */
	public static ArrayList GetComboContent(JComboBox table) {
		int size = table.getItemCount();
		ArrayList toReturn = new ArrayList();
		for (int i = 0; i < size; i++) {
			toReturn.add(table.getItemAt(i));
		}
		return toReturn;
	}

	/**
	 * Null arguments are ignored. Items are appended without clearing what the box already holds.
	 */
	public static void AddItemsToCombo(ArrayList items, JComboBox box) {
		if (items == null || box == null) {
			return;
		}
		for (int i = 0; i < items.size(); i++) {
			box.addItem(items.get(i));
		}
	}

	/**
	 * A null argument leaves the popup empty, apart from the additional item if one is set.
	 */
	public void SetCategories(Vector categories) {		
		mCategories.clear();
		mCategoriesPopup.removeAll();
		if(categories != null){
			mCategories.addAll(categories);			
		}
		
		mCheckBoxMenuItems.clear();
		JCheckBoxMenuItem allCategory = null;
		JCheckBoxMenuItem selectedItem = null;
		for (int i = 0; i < mCategories.size(); i++) {
			ProjectCategory category = (ProjectCategory) mCategories.get(i);
			JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem();
			// The match is by name, so if several categories share the chosen name, the last one
			// becomes selectedItem.
			if (mSelectedCategoryName != null && category.GetName().equals(mSelectedCategoryName)) {
				selectedItem = menuItem;
			}
			menuItem.setText(category.GetName());
			menuItem.setToolTipText(category.GetDescription());
			menuItem.addActionListener(new SelectCategoryAction(category));
			mCheckBoxMenuItems.add(menuItem);
			mCategoriesPopup.add(menuItem);
			// id of the "all categories" entry
			if (category.GetId() == -100) {
				allCategory = menuItem;
				// The separator goes right after the all-categories entry, and only when other
				// entries exist.
				if (mCategories.size() > 1)
					mCategoriesPopup.addSeparator();
			}
		}

		// If neither the remembered name nor id -100 matches, no item is checked, and
		// GetSelectedCategory returns kAllCategory.
		if (selectedItem == null) {
			if (allCategory != null)
				allCategory.setSelected(true);
		} else {
			selectedItem.setSelected(true);
		}
		// The additional item is added again after a separator on every rebuild, so it must be set
		// before SetCategories to appear.
		if (mAdditionalItem != null) {
			mCategoriesPopup.addSeparator();
			mCategoriesPopup.add(mAdditionalItem);
		}
	}

	public ProjectCategory GetSelectedCategory() {
		ProjectCategory toReturn;
		for (int i = 0; i < mCheckBoxMenuItems.size(); i++) {
			// Index i is valid for mCategories because both lists are built in step.
			if (((JCheckBoxMenuItem) mCheckBoxMenuItems.get(i)).isSelected()) {
				toReturn = (ProjectCategory) mCategories.get(i);
				return toReturn;
			}
		}
		return ProjectCategory.kAllCategory;
	}

	public void SetCategorySelectionListener(CategoryListener listener) {
		mListener = listener;
	}

	public void SetAdditionalAction(JMenuItem additionalItem) {
		mAdditionalItem = additionalItem;
	}

	class SelectCategoryAction extends AbstractAction {
		private ProjectCategory mCategory;

		public SelectCategoryAction(ProjectCategory category) {
			mCategory = category;
			putValue(Action.NAME, mCategory.GetName());
		}

		/**
		 * The listener is told of the new category before the check marks change.
		 */
		public void actionPerformed(ActionEvent e) {
			if (mDisableActions) {
				return;
			}
			mDisableActions = true;
			if (mListener != null) {
				mListener.categoryChanged(mCategory);
			}
			
			for (int i = 0; i < mCheckBoxMenuItems.size(); i++) {
				JCheckBoxMenuItem item = (JCheckBoxMenuItem) mCheckBoxMenuItems.get(i);
				// The comparison is by text, so every item with this name ends up checked. The
				// clicked item is forced to checked even if the click had just toggled it off.
				if(item.getText().equals(mCategory.GetName())){
					item.setSelected(true);					
					mSelectedCategoryName = mCategory.GetName();
				}else{
					item.setSelected(false);
				}
			}
			mDisableActions = false;
		}
	}
}
