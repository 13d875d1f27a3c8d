/*
 * Wraps a drop-down of query categories whose first entry stands for "no category", optionally
 * followed by a separator and a "new category" menu item that opens the category wizard. The
 * constructor builds the drop-down and registers the instance with CategoryManager, but items
 * appear only once reloadItems fills them from CategoryManager's sorted list. getSelectedCategory
 * maps the first entry, a null selection or any non-category item to null. reloadKeepingSelection
 * and selectCategory restore a category when it still exists and otherwise fall back to the first
 * entry.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.CategoryManager;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.ui.keywordscategory.KeywordsCategoriesManager;
import com.evdevel.ui.DropDown;
import com.evdevel.util.LocalizedStrings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;

public class KeywordCategoryFilter
{
	/**
	 * Supplies the localized label of the first, placeholder entry.
	 */
	protected final ResourceBundle resources = Application.getResourceBundle();

	private DropDown categoryDropDown;
	private JMenuItem newCategoryItem;
	/**
	 * When false, the placeholder's label is blanked both by the action listener and at the start
	 * of reloadItems, so the drop-down shows empty text instead.
	 */
	private boolean allowEmptySelection = true;
	private boolean showNewCategoryItem = true;
	private Project project;
	/**
	 * Holds the list from the last reloadItems call, or null when CategoryManager returned none;
	 * reloadKeepingSelection checks membership against it.
	 */
	private ArrayList categories;
	
	public KeywordCategoryFilter(Project project)
	{
		// Both options default to true.
		this(project, true, true);
	}

	public KeywordCategoryFilter(Project project, boolean allowEmptySelection, boolean showNewCategoryItem)
	{
		this.project = project;
		categoryDropDown = new DropDown(UserInterface.GetSimpleResource("keyword.category"),
		    new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/filter.png")), 15);
		categoryDropDown.setFocusable(false);
		this.allowEmptySelection = allowEmptySelection;
		categoryDropDown.addActionListener(new ActionListener()
		{

			@Override
      public void actionPerformed(ActionEvent e)
      {
				// Index 0 is the placeholder added by reloadItems; if empty selection is not
				// allowed, choosing it clears the shown text.
				if (categoryDropDown.getSelectedIndex() == 0 && !KeywordCategoryFilter.this.allowEmptySelection)
					categoryDropDown.setText("");
      }
		});

		this.showNewCategoryItem = showNewCategoryItem;
		if (this.showNewCategoryItem)
		{
			newCategoryItem = new JMenuItem(UserInterface.GetSimpleResource("new.category"));
			newCategoryItem.addActionListener(new ActionListener()
			{

				@Override
				public void actionPerformed(ActionEvent e)
				{
					ArrayList keywordObjects = new ArrayList();
					// The project's query values are handed to the wizard; a null result becomes
					// an empty list, so the wizard still opens.
					Vector queryValues = KeywordCategoryFilter.this.project.GetQueries(null).GetValues(1);
					if (queryValues != null)
						keywordObjects.addAll(queryValues);
					
					KeywordsCategoriesManager.ShowNewCategoryWizard(KeywordCategoryFilter.this.project, keywordObjects);
				}
			});
		}
		CategoryManager.addListener(this);
	}

	public DropDown getDropDown()
	{
		return categoryDropDown;
	}

	public void selectFirstItem()
	{
		categoryDropDown.setSelectedIndex(0);
	}

	public void reloadItems()
	{
		// Extra components are cleared as well, so repeated reloads don't stack separators and
		// copies of the new-category item.
		categoryDropDown.removeAllItems();
		categoryDropDown.removeAllComponents();

		categoryDropDown.addItem(LocalizedStrings.getString(resources, "afterupdate.noaction"));
		categoryDropDown.setText(allowEmptySelection ? LocalizedStrings.getString(resources, "afterupdate.noaction")
		    : "");

		categories = CategoryManager.getSortedCategories();

		// With no categories the list holds only the placeholder and, if enabled, the new-category
		// item.
		if (categories == null)
		{
			if (showNewCategoryItem)
			{
				categoryDropDown.AddSeparator();
				categoryDropDown.AddComponent(newCategoryItem);
			}
			return;
		}

		for (Iterator iterator = categories.iterator(); iterator.hasNext();)
		{
			QueryCategory category = (QueryCategory) iterator.next();
			categoryDropDown.addItem(category);
		}

		if (showNewCategoryItem)
		{
			categoryDropDown.AddSeparator();
			categoryDropDown.AddComponent(newCategoryItem);
		}
	}

	/**
	 * The selection is read before reloadItems, because that call empties the drop-down; a null or
	 * placeholder selection fails the contains check and ends on index 0.
	 */
	public void reloadKeepingSelection()
	{
		QueryCategory selectedCategory = null;
		if (categoryDropDown.getSelectedItem() instanceof QueryCategory)
			selectedCategory = (QueryCategory) categoryDropDown.getSelectedItem();

		reloadItems();
		if (categories != null && categories.contains(selectedCategory))
			categoryDropDown.setSelectedObject(selectedCategory);
		else
			categoryDropDown.setSelectedIndex(0);
	}

	public QueryCategory getSelectedCategory()
	{
		// Index 0 is the placeholder, so it counts as no category even though an item is selected.
		if (categoryDropDown.getSelectedItem() == null || categoryDropDown.getSelectedIndex() == 0)
			return null;
		if (categoryDropDown.getSelectedItem() instanceof QueryCategory)
			return (QueryCategory) categoryDropDown.getSelectedItem();

		return null;
	}

	public void selectCategory(int hashcode)
	{
		// The int is autoboxed and used as the key into CategoryManager's table; an unknown key
		// falls back to the placeholder.
		QueryCategory selectedCategory = (QueryCategory) CategoryManager.getCategoryTable().get(hashcode);
		if (selectedCategory != null)
			categoryDropDown.setSelectedObject(selectedCategory);
		else
			categoryDropDown.setSelectedIndex(0);
	}
}
