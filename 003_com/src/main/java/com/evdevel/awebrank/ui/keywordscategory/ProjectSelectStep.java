/*
 * Wizard step where the user picks, in a MultipleProjectPanel, the projects a category applies to.
 * getPanel preselects all projects for a global category, or the wizard's stored project IDs
 * otherwise. isCompleted writes the choice back through setGlobal and setProjects. getPanel must
 * run before isCompleted, because it creates projectPanel. Whether this step ends the wizard
 * depends on the scope SelectTargetStep stored, read back through isProjectScoped.
 */
package com.evdevel.awebrank.ui.keywordscategory;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.data.ProjectList;
import com.evdevel.ui.MultipleProjectPanel;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.ui.wizard.WizardStep;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JPanel;

public class ProjectSelectStep implements WizardStep {
	
	private ResourceBundle resources = Application.getResourceBundle();
	
	private AbstractCategoryPage categoryWizard;
	
	private JPanel panel;

	private MultipleProjectPanel projectPanel;
	
	public ProjectSelectStep(AbstractCategoryPage categoryWizard) {
		this.categoryWizard = categoryWizard;
	}

	public boolean isVisible() {
		return false;
	}

	public LinkList getHelpContext() {
		return null;
	}

	public String getDescription() {
		return UserInterface.GetSimpleResource("keywords.categories.multi.title");
	}

	public String getHelpText() {
		return null;
	}

	public Icon getIcon() {
		return null;
	}

	/**
	 * Message and type are constant and match the only failing case of isCompleted, an empty
	 * project selection.
	 */
	public int getMessageType() {
		return 2;
	}

	public String getMessageTitle() {
		return "";
	}

	public Object getMessage() {
		return LocalizedStrings.format(resources, "select.one.project");
	}

	public JPanel getPanel() {		
		panel = new JPanel(new BorderLayout());
		projectPanel = new MultipleProjectPanel();
		projectPanel.LoadUI(null);
		if(categoryWizard.getCategory().GetIsGlobal()) {
			projectPanel.SetProjects(ProjectList.kAllProjectsList.GetProjects());
		} else {
			projectPanel.SetProjects(categoryWizard.getProjectIds());
		}
		panel.add(projectPanel, BorderLayout.CENTER);
		return panel;
	}

	public String getTitle() {
		return "";
	}

	public void onActivate() {
		
	}

	/**
	 * This step is last when the user chose the multi-project target, that is when isProjectScoped
	 * is false.
	 */
	public boolean isLastPage() {
		return !categoryWizard.isProjectScoped();
	}

	public boolean isCompleted() {
		// The selected list is compared by identity with kAllProjectsList: choosing it makes the
		// category global and stores no IDs. Otherwise a non-empty selection is stored after a
		// cast to ArrayList, so a different Collection type would throw ClassCastException; an
		// empty or null selection keeps the step open.
		if (projectPanel.GetSelectedProjectList()==ProjectList.kAllProjectsList) {
			categoryWizard.setGlobal(true);      
	        return true;
	    }
	    else{
	        Collection projectIds = projectPanel.GetSelectedProjects();
	        if(projectIds != null && projectIds.size() > 0) {
	        	categoryWizard.setGlobal(false);
	        	categoryWizard.setProjects( (ArrayList) projectIds);
	        }else{
	        	return false;
	        }
		}	
		return true;
	}

	public void setActive(boolean isActive) {	
	}
}
