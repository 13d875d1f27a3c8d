/*
 * Dialog that lists the secondary keyword categories and drives their creation, editing, renaming,
 * copying and removal through the actions of AbstractUIManager. Each action calls CategoryManager
 * or opens a wizard, then LoadList rebuilds the list from
 * CategoryManager.getSortedSecondaryCategories and reselects an index. Selecting an item renders
 * an HTML summary of its name, type and filters. The static launchers wrap the simple and complex
 * category pages in a StepByStepWizard and can be called without the dialog.
 */
package com.evdevel.awebrank.ui.keywordscategory;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.CategoryManager;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.project.QueryFilterItem;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.ui.AbstractUIManager;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.ui.wizard.WizardPage;
import com.evdevel.ui.wizard.StepByStepWizard;
import com.evdevel.util.LocalizedStrings;

import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.JOptionPane;

public class KeywordsCategoriesManager extends AbstractUIManager {
	
	/**
	 * The project's ID goes to CategoryManager on every change, and the active queries go to each
	 * wizard. Only the second and third constructors set these two fields; the first leaves them
	 * null.
	 */
	private Project mProject;
	private ArrayList mActiveQueries;
	
	public KeywordsCategoriesManager(Frame parent, String title, boolean modal, String label) {
		super(parent, title, modal, label);
	}

	public KeywordsCategoriesManager(Frame parent, String title, boolean modal, String label, Project project, ArrayList activeQueries) {
		super(parent, title, modal, label);
		mProject = project;
		mActiveQueries = activeQueries;
	}
	
	public KeywordsCategoriesManager(Project project, ArrayList activeQueries){
		super(
				AbstractUserInterface.getMainFrame(), 
				UserInterface.GetSimpleResource("keyword.categories.manager"), true,
				UserInterface.GetSimpleResource("keyword.categories")+":"
		);
		mProject = project;
		mActiveQueries = activeQueries;
		// Registered before LoadList, so selections made while the list is filled also refresh the
		// summary.
		mList.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				ListSelectionAction();
			}
			
		});
		LoadList();
	}
	
	@Override
	protected void DeleteAction() {
		QueryCategory category = (QueryCategory)mList.getSelectedItem();
		if(category == null) {
			return;
		}
		
		// The category and project ID go to CategoryManager.setCategoryOrder. The list is then
		// rebuilt with index 0 selected, and if no category is left the dialog hides itself.
		CategoryManager.setCategoryOrder(category, mProject.GetID());
		LoadList();
		if(mList.getItemCount() == 0)
			setVisible(false);
	}

	@Override
	protected void EditAction() {
		QueryCategory category = (QueryCategory)mList.getSelectedItem();
		if(category == null) {
			return;
		}
		

		// The selected index is read after the wizard returns but before LoadList clears the list,
		// so the same position is reselected if it still exists.
		ShowEditCategoryWizard(mProject, mActiveQueries, category);
		LoadList(mList.getSelectedIndex());
	}

	@Override
	protected void NewAction() {
		ShowNewCategoryWizard(mProject, mActiveQueries);
		// The count is read before LoadList clears the list, so the index points one past the old
		// last item. For example, 4 items before and 5 after selects index 4; if no category was
		// added, LoadList's range check skips the selection.
		LoadList(mList.getItemCount());
	}

	@Override
	protected void RenameAction(boolean isCopy) {
		QueryCategory category = (QueryCategory)mList.getSelectedItem();
		if(category == null) return;
		
		// Rename path: cancel (null) does nothing, and a name of only spaces warns and stops. A
		// name that is already taken shows a message and reopens the prompt by calling this method
		// again. A valid name is set on the category, which then goes to
		// CategoryManager.moveCategory with the project ID before the list reloads at the same
		// index.
		if (!isCopy) {
			String name = JOptionPane.showInputDialog(
					this, 
					UserInterface.GetSimpleResource("kw.category.rename.txt"), 
					category.GetName());
			if (name != null && name.trim().length() == 0) {
				JOptionPane.showMessageDialog(this,UserInterface.GetSimpleResource("kw.category.name.empty"),UserInterface.GetSimpleResource("warning"),JOptionPane.WARNING_MESSAGE);
				return;
			} else if (name != null && name.trim().length() > 0) {
				if (CategoryManager.hasCategoryNamed(name)) {
					JOptionPane.showMessageDialog(
							this, 
							LocalizedStrings.format(AbstractApplication.getResourceBundle(), "kw.category.name.already", new Object[] {name}));
					RenameAction(isCopy);
					return;
				}
				category.SetName(name);
				CategoryManager.moveCategory(category, mProject.GetID());
				LoadList(mList.getSelectedIndex());
			}
		} else {
			// Copy path: cancel does nothing, empty input warns and stops, and a taken name
			// reopens the prompt. Otherwise Copy builds a new category under the entered name, and
			// updateCategory stores it under this project.
			String name = JOptionPane.showInputDialog(
					this, 
					LocalizedStrings.format(AbstractApplication.getResourceBundle(), "kw.category.copy.txt"), 
					category.GetName());
			if (name != null  && name.length() == 0) {
				JOptionPane.showMessageDialog(this,LocalizedStrings.format(AbstractApplication.getResourceBundle(), "kw.category.name.empty"),LocalizedStrings.format(AbstractApplication.getResourceBundle(), "warning"),JOptionPane.WARNING_MESSAGE);
				return;
			} else if (name != null && name.length() > 0) {
				if (CategoryManager.hasCategoryNamed(name)) {
					JOptionPane.showMessageDialog(
							this, 
							LocalizedStrings.format(AbstractApplication.getResourceBundle(), "kw.category.name.already", new Object[] {name}));
					RenameAction(isCopy);
					return;
				}
				QueryCategory copy = category.Copy(name);
				CategoryManager.updateCategory(copy, mProject.GetID());
				// If the copy still has ID -1 after updateCategory, the list is left untouched.
				if(copy.GetID() != -1)
					LoadList(mList.getSelectedIndex());
			}
			
		}
	}
	
	@Override
	public void ShowDialog() {
		// With no categories, the new-category wizard opens first; if the user still creates none,
		// the dialog is never shown.
		if(mList.getItemCount() == 0) {
			NewAction();
			if(mList.getItemCount() == 0) {
				return;
			}
		}
		super.ShowDialog();
	}
	
	public void LoadList() {
		LoadList(0);
	}
	/**
	 * Each call rebuilds the list from CategoryManager. A null or empty result clears the summary
	 * and returns with nothing to select, and an index outside 0 to count-1 is ignored.
	 */
	public void LoadList(int index) {
		mList.removeAllItems();
		ArrayList queryCategories = CategoryManager.getSortedSecondaryCategories();
		if(queryCategories == null || queryCategories.size() == 0) { 
			mSummary.setText(""); 
			return;
		}
		for(QueryCategory category: (ArrayList<QueryCategory>)queryCategories) {
			mList.addItem(category);
		}
        if(index >= 0 && index < mList.getItemCount())
            mList.setSelectedIndex(index);
	}

	public void ListSelectionAction() {
		QueryCategory category = (QueryCategory)mList.getSelectedItem();
		if(category == null) return;
		
		// The summary is built as HTML. The word after a filter comes from that filter's own
		// operation: 2 gives OR, 1 gives AND, any other value gives none. For example, filters a
		// (operation 2) and b render as "a OR" and "b" on separate lines, and the last filter
		// never gets a word. Type 0 shows simple and any other type shows complex.
		StringBuffer sb = new StringBuffer("<html><body>");
		
		sb.append("<b>").append(UserInterface.GetSimpleResource("name")).append(": ").append("</b>");
		sb.append("<br>");
		sb.append(category.GetName());
		sb.append("<br>");
		
		sb.append("<b>").append(UserInterface.GetSimpleResource("type")).append(": ").append("</b>");
		sb.append("<br>");
		sb.append(UserInterface.GetSimpleResource((category.GetType()==0)?"simple":"complex")).append("<br>");
		sb.append("<b>").append(UserInterface.GetSimpleResource("filter.label")).append("</b>");
		sb.append("<br>");
		ArrayList filters = category.GetFilterItems();
		if(filters != null){
			for(int i=0; i<filters.size(); i++) {
	    		sb.append(((QueryFilterItem)filters.get(i)).toString());
	    		if(i<filters.size()-1){
	    			if(((QueryFilterItem)filters.get(i)).GetOperation()==2)
	    				sb.append(" OR ");
					else if(((QueryFilterItem)filters.get(i)).GetOperation()==1)
		    			sb.append(" AND ");
				}
				sb.append("<br>");
			}
		}
		sb.append("</body></html>");
		mSummary.setText(sb.toString());
		// Setting the caret to 0 puts the view back at the start of the newly set text.
		mSummary.setCaretPosition(0);
	}	
	
	public static void ShowNewCategoryWizard(Project project, ArrayList queries){
		// The new-category wizard offers two pages, simple first and complex second, both built on
		// the same project and queries. Any exception from showWizard is logged at INFO and
		// swallowed, so callers such as NewAction always go on to reload the list.
		WizardPage[] steps = new WizardPage[2];
		SimpleCategoryWizard simple = new SimpleCategoryWizard(project, queries);
		ComplexCategoryWizard complex = new ComplexCategoryWizard(project, queries);
		
		steps[0] = simple;
		steps[1] = complex;
		
		StepByStepWizard wizard = new StepByStepWizard(
				steps, 
				LocalizedStrings.format(Application.getResourceBundle(), "kw.categ.new.type.text"), 
				600, 400, 
				UserInterface.getMainFrame(),
				LocalizedStrings.format(Application.getResourceBundle(), "kw.categ.new"),
			    UserInterface.getHelpDialog(), false, true, "ShowNewCategoryContextHelp");
		LinkList helpLinks = new LinkList();
		helpLinks.addLink(ContextHelpCatalog.getContextHelp("keyword-new-category", null));
		wizard.setContextHelpSource(helpLinks);
		
		try {
			wizard.showWizard();
		} catch (Exception e) {
			Application.log(Level.INFO, "Exception occured while opening new keywords category wizard", e);
		}

	}
	
	public static void ShowEditCategoryWizard(Project project, ArrayList queries, QueryCategory category){
		// Editing always uses the complex page, seeded with the category, whatever that category's
		// type is. setAdvanceCount(1) is applied only in this launcher.
		WizardPage[] steps = new WizardPage[1];
		ComplexCategoryWizard complex = new ComplexCategoryWizard(project, queries, category);
		
		steps[0] = complex;
		StepByStepWizard wizard = new StepByStepWizard(
				steps, 
				LocalizedStrings.format(Application.getResourceBundle(), "kw.categ.new.type.text"), 
				600, 400, 
				UserInterface.getMainFrame(),
				LocalizedStrings.format(Application.getResourceBundle(), "kw.categ.new"),
			    UserInterface.getHelpDialog(), false, true, "ShowNewCategoryContextHelp");
		wizard.setAdvanceCount(1);
		LinkList helpLinks = new LinkList();
		helpLinks.addLink(ContextHelpCatalog.getContextHelp("keyword-new-category", null));
		wizard.setContextHelpSource(helpLinks);
		
		try {
			wizard.showWizard();
		} catch (Exception e) {
			Application.log(Level.INFO, "Exception occured while opening new keywords category wizard", e);
		}

		
	}

}
