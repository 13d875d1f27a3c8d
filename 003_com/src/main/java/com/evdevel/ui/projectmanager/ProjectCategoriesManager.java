/*
 * Shows a modal dialog for managing project categories: a combo box of categories, a sorted list
 * of the chosen category's project names, a read-only description pane, and New, Edit, Delete and
 * Rename buttons. Nothing is built until showDialog runs. Call setSelectedCategory before
 * showDialog so that the category opens preselected. Every button hands the change to the
 * ProjectManagerUI passed in (EditProjectCategoriesDialog, removeCategory, saveCategory) and then
 * rebuilds the combo through reloadCategories. The combo's item listener then refreshes the
 * project list and the description for whatever ends up selected.
 */
package com.evdevel.ui.projectmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.data.ProjectCategory;
import com.evdevel.project.ProjectInformation;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.JCombo;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.CaseInsensitiveComparator;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

public class ProjectCategoriesManager 
{
	/**
	 * Created on first use by getNameComparator and then reused for every project-name sort.
	 */
	private Comparator sorter ;
	private JTextPane descriptionPane;
	private EscapeDialog dialog ;
	private Window owner ;
	
	private static final ResourceBundle bundle = AbstractApplication.getResourceBundle();
	private JComboBox categoryCombo ;
	private JList projectList ;
	private JButton newButton , editButton , deleteButton , renameButton ;
	
	/**
	 * Set only through setSelectedCategory; reloadCategories matches it against the reloaded
	 * categories by ID, not by object identity.
	 */
	private ProjectCategory selectedCategory ;
	
	/**
	 * Position in the most recent reload whose category ID matched selectedCategory; it stays -1
	 * when no category was requested or none matched.
	 */
	private int selectedIndex = -1 ;
	
	private ProjectManagerUI manager ;
	
	/**
	 * Both constructors only create the modal EscapeDialog with the localized title and store the
	 * owner and manager; all components are built later by showDialog.
	 */
	public ProjectCategoriesManager (JDialog owner, ProjectManagerUI parentComp)
	{
		dialog = new EscapeDialog (
				owner,
				LocalizedStrings.getString(bundle, "manage.project.categories"),
				true);
		this.owner = owner;
		manager = parentComp; 
	}
	
	public ProjectCategoriesManager (JFrame owner, ProjectManagerUI parentComp)
	{
		dialog = new EscapeDialog (
				owner,
				LocalizedStrings.getString(bundle, "manage.project.categories"),
				true);
		this.owner = owner;
		manager = parentComp; 
	}
	
	public void showDialog ()
	{
		// Must run first, because categoryCombo, the buttons and descriptionPane are all created
		// inside buildLayout.
		buildLayout ();
		
		//	run the create new categ dialog if there are no categs defined
		if (categoryCombo.getItemCount () == 0)
		{
			// A null category is passed when the list is empty; reloadCategories then re-reads the
			// manager's list, so a category saved through that dialog shows up in the combo.
			new EditProjectCategoriesDialog (manager, descriptionPane, dialog, null);
			reloadCategories ();
			
			//	if there still are no categs, simply close the win since it won't be
			//	of any use
			if (categoryCombo.getItemCount () == 0)
				return ;
		}
		
		// Fixed 400 by 300 size, centred over the owner window that was given to the constructor.
		dialog.setSize (400, 300);
		dialog.setLocationRelativeTo (owner);

		//	do not select the first item, but the one that is forced
		if (selectedIndex != -1)
			categoryCombo.setSelectedIndex (selectedIndex);

		// Shown only after layout, sizing and the forced selection are done, so the first frame
		// already has the right category and description.
		dialog.setVisible (true);
	}
	
	public void setSelectedCategory (ProjectCategory projCateg)
	{
		selectedCategory = projCateg;
	}
	
	private void buildLayout ()
	{
		// Casts the content pane to JPanel so that the border and layout can be set on it
		// directly.
		JPanel panel = (JPanel) dialog.getContentPane ();
		panel.setLayout (new BorderLayout (3, 3));
		panel.setBorder (BorderFactory.createEmptyBorder (5, 5, 5, 5));
		
		JPanel tmpPanel = new JPanel (new FlowLayout (FlowLayout.LEFT, 3,0));
		tmpPanel.add (new JLabel (LocalizedStrings.getString(bundle, "prj.categories")));
		categoryCombo = new JCombo ();
		
		newButton = new JButton  (LocalizedStrings.getString(bundle, "manager.button.new"));
		editButton = new JButton (LocalizedStrings.getString(bundle, "button.edit"));
		deleteButton = new JButton (LocalizedStrings.getString(bundle, "manager.button.delete"));
		renameButton = new JButton (LocalizedStrings.getString(bundle, "button.rename"));

		// A selection change fires a DESELECTED event for the old item and a SELECTED event for
		// the new one; only SELECTED refreshes the list, so the work runs once per change.
		categoryCombo.addItemListener (new ItemListener ()
		{
			public void itemStateChanged (ItemEvent e)
			{
				if (e.getStateChange () == ItemEvent.DESELECTED)
					return ;

				Object selItem = categoryCombo.getSelectedItem ();
				// Null while the combo is empty, for example in the middle of removeAllItems
				// during a reload.
				if (selItem == null)
					return ;

				ProjectCategory category = (ProjectCategory) selItem;
				setButtonsEnabled (true);

				loadProjectNames (category);
				// This listener is added before createFooterPanel creates descriptionPane, and the
				// first reloadCategories fires selection events; without this check that first
				// load would throw.
				if (descriptionPane != null)
				{
					descriptionPane.setText (category.GetDescription ());
					descriptionPane.setCaretPosition (0);
				}
			}
		});
		categoryCombo.setRenderer (new ProjectCategoriesRender ());
		
		projectList = new JList ();
		projectList.setCellRenderer (new ListRender ());
		projectList.setFocusable (false);

		// Filling the combo before it is shown makes the first category added the selected one;
		// its projects are loaded explicitly just below.
		reloadCategories ();
		tmpPanel.add (categoryCombo);
		Object selCateg = categoryCombo.getSelectedItem ();
		if (selCateg != null)
			loadProjectNames ((ProjectCategory) selCateg);
		
		panel.add (tmpPanel, BorderLayout.NORTH);
		panel.add (new JScrollPane (projectList), BorderLayout.CENTER);
		panel.add (createButtonPanel (), BorderLayout.EAST);
		panel.add (createFooterPanel (), BorderLayout.SOUTH);
		// By now createFooterPanel has created descriptionPane, so this fills in the description
		// that the listener skipped during the first reload.
		if (selCateg != null)
		{
			descriptionPane.setText (((ProjectCategory) selCateg).GetDescription ());
			descriptionPane.setCaretPosition (0);
		}
	}

	/**
	 * The null checks let this run even if it is called before buildLayout has created the
	 * buttons.
	 */
	private void setButtonsEnabled (boolean enabled)
	{
		if (editButton != null)
			editButton.setEnabled (enabled);
		if (deleteButton != null)
			deleteButton.setEnabled (enabled);
		if (renameButton != null)
			renameButton.setEnabled (enabled);
	}

	private JPanel createDescriptionPanel ()
	{
		JPanel panel = new JPanel (new BorderLayout ());
		descriptionPane = new JTextPane ();
		descriptionPane.setEditable (false);
		JScrollPane jsp = new CustomScrollPane (descriptionPane);
		// Width follows the dialog's preferred width; the height is fixed at 60 pixels so the
		// description stays a short strip.
		jsp.setPreferredSize (new Dimension (dialog.getPreferredSize ().width, 60));
		panel.add (jsp, BorderLayout.CENTER);
		panel.setBorder (BorderFactory.createTitledBorder (
										LocalizedStrings.getString(bundle, "category.description")));
		return panel;
	}

	private JPanel createFooterPanel ()
	{
		JPanel panel = new JPanel (new BorderLayout ());
		panel.add (createDescriptionPanel (), BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel (new FlowLayout (FlowLayout.CENTER, 3, 3));
		JButton close = new JButton (LocalizedStrings.getString(bundle, "button.close"));
		close.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent e)
			{
				// Close only hides the dialog; the components and listeners stay in place.
				dialog.setVisible (false);
			}
		});
		buttonPanel.add (close);
		panel.add (buttonPanel, BorderLayout.SOUTH);
		return panel;
	}

	private JPanel createButtonPanel ()
	{
		// Four buttons go into a five-row grid, so each takes one fifth of the grid height; the
		// grid is wrapped in a BorderLayout NORTH below, so it keeps its preferred height instead
		// of stretching.
		JPanel tmpPanel = new JPanel (new GridLayout (5, 1, 3, 3));
		
		newButton.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent e)
			{
				// The index is saved because reloadCategories clears the combo; it is re-applied
				// by position, not by category.
				int index = categoryCombo.getSelectedIndex ();
				// A blank category with ID -1, an empty name and description, and an empty project
				// list is handed to the edit dialog as the new entry.
				ProjectCategory tempCateg = new ProjectCategory (-1, "", "", new ArrayList ());
				new EditProjectCategoriesDialog (manager, descriptionPane, dialog, tempCateg);
				reloadCategories ();
				if (index >= 0)
					categoryCombo.setSelectedIndex (index);
			}
		});

		editButton.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent e)
			{
				int index = categoryCombo.getSelectedIndex ();
				new EditProjectCategoriesDialog (manager, descriptionPane, dialog, 
								(ProjectCategory) categoryCombo.getSelectedItem ());
				reloadCategories ();
				if (index >= 0)
					categoryCombo.setSelectedIndex (index);
			}
		});

		deleteButton.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent e)
			{
				// Null when the combo is empty, in which case Delete does nothing.
				ProjectCategory projCateg = 
							(ProjectCategory) categoryCombo.getSelectedItem ();
				if (projCateg == null)
					return ;

				String message =
					LocalizedStrings.format(bundle, 
												"prj.categories.del.conf",
												projCateg.GetName ());
				// Only an explicit YES continues; NO or closing the confirmation returns without
				// removing anything.
				int response = JOptionPane.showConfirmDialog (dialog, message, LocalizedStrings.getString(bundle, "warning"),
																JOptionPane.YES_NO_OPTION);
				if (response != JOptionPane.YES_OPTION)
					return ;
				
				manager.removeCategory (projCateg.GetId ());
				reloadCategories ();
				// After a delete, the first remaining category is selected; if none are left, the
				// dialog is hidden.
				if (categoryCombo.getItemCount () > 0)
					categoryCombo.setSelectedIndex (0);
				else
					dialog.setVisible (false);
			}
		});

		renameButton.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent e)
			{
				ProjectCategory curCategory = 
							(ProjectCategory) categoryCombo.getSelectedItem ();
				if (curCategory == null)
					return ;

				// A null result from askCategoryName leaves the category unchanged.
				String name = manager.askCategoryName (dialog, curCategory.GetName ());
				if (name == null)
					return ;
				// The in-memory category object is renamed and then saved through the manager
				// before the combo is rebuilt from the manager's sorted list.
				curCategory.SetName (name);
				manager.saveCategory (curCategory);
				reloadCategories ();
				reloadCategories ();
				if (categoryCombo.getItemCount () > 0)
					categoryCombo.setSelectedIndex (0);
			}
		});
		
		tmpPanel.add (newButton);
		tmpPanel.add (editButton);
		tmpPanel.add (deleteButton);
		tmpPanel.add (renameButton);
		
		JPanel buttonPanel = new JPanel (new BorderLayout (3, 3));
		buttonPanel.add (tmpPanel, BorderLayout.NORTH);
		return buttonPanel;
	}

	/**
	 * Refills the combo from manager.getSortedCategories(true) and records the position of
	 * selectedCategory. For example, if the requested ID is the third category in sorted order,
	 * selectedIndex becomes 2. Clearing the combo fires item events, which the listener's null
	 * check absorbs.
	 */
	private void reloadCategories ()
	{
		categoryCombo.removeAllItems ();
		Vector sortedCategs = manager.getSortedCategories (true);
		for (int i = 0; i < sortedCategs.size (); ++ i)
		{
			if (selectedCategory != null && 
				(((ProjectCategory) sortedCategs.elementAt (i)).GetId ()) == (selectedCategory.GetId ()))
			{
				selectedIndex = i ;
			}
			categoryCombo.addItem (sortedCategs.elementAt (i));
		}
		categoryCombo.revalidate ();
	}

	/**
	 * Projects with a null name are skipped, and the rest are sorted without regard to case. For
	 * example, "beta", null and "Alpha" give the list Alpha, beta.
	 */
	private void loadProjectNames (ProjectCategory category)
	{
		ArrayList projs = category.GetProjects ();
		Vector sortedProjs = new Vector ();
		for (Iterator it = projs.iterator (); it.hasNext ();)
		{
			ProjectInformation info = (ProjectInformation) it.next ();
			String name = info.GetProjectName ();
			if (name != null)
				sortedProjs.add (name);
		}
		Collections.sort (sortedProjs, getNameComparator ());

		projectList.setListData (sortedProjs);
		projectList.revalidate ();
	}

	private Comparator getNameComparator ()
	{
		if (sorter == null)
			sorter = new CaseInsensitiveComparator ();
		return sorter;
	}
	
	/**
	 * Passes false for both the selected and focused flags, so rows never look highlighted; the
	 * list is also set non-focusable.
	 */
	static class ListRender extends DefaultListCellRenderer
	{
		@Override
		public Component getListCellRendererComponent (JList list, Object value, int index,
														boolean isSelected, boolean cellHasFocus)
		{
			return super.getListCellRendererComponent (list, value, index, false, false);
		}
	}
	
	/**
	 * Shows the category's name instead of its toString text; a null value, such as the
	 * empty-combo display, keeps the default rendering.
	 */
	static class ProjectCategoriesRender extends DefaultListCellRenderer
	{

		@Override
		public Component getListCellRendererComponent (JList list, Object value, int index,
														boolean isSelected, boolean cellHasFocus)
		{
			Component comp = super.getListCellRendererComponent (
						list, value, index, isSelected, cellHasFocus);
			ProjectCategory category = (ProjectCategory) value;
			if (category != null)
				setText (category.GetName ());
			return comp;
		}
	}
}
