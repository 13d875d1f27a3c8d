/*
 * A wizard step where the user picks one or more projects for a trigger template. getPanel builds
 * a new MultipleProjectPanel loaded with the template's current projects. isCompleted reads the
 * selection back into the wizard's TriggerReportTemplate. projectPanel is only set in getPanel, so
 * getPanel must run before isCompleted. The step counts as the last page when the template is
 * global.
 */
package com.evdevel.awebrank.ui.triggermanager;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.ui.MultipleProjectPanel;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.ui.wizard.ReportWizardBase;
import com.evdevel.ui.wizard.WizardStep;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JPanel;

public class TriggerProjectsStep implements WizardStep {

	private ReportWizardBase wizard;
	private ResourceBundle bundle = Application.getResourceBundle();
	
	private JPanel panel;
	
	private MultipleProjectPanel projectPanel;
	
	private LinkList contextHelp;
	

	public TriggerProjectsStep(ReportWizardBase wizard) {
		this.wizard = wizard;
	}

	public Icon getIcon() {
		return null;
	}

	public boolean isCompleted() {
		// A null or empty selection leaves the step incomplete. Otherwise the check itself stores
		// the selection, so the template holds whatever was selected at the last successful check.
		final Collection projectList = projectPanel.GetSelectedProjects();
		if (projectList == null || projectList.size() == 0) {
			return false;
		} else {
			((TriggerReportTemplate)wizard.getPreferences()).setProjects(projectList);
			return true;
		}
	}

	public Object getMessage() {
		return LocalizedStrings.getString(bundle, "select.one.project");
	}

	public int getMessageType() {
		return 0;
	}

	public String getMessageTitle() {
		return "";
	}

	public boolean isVisible() {
		return true;
	}
	
	public void setActive(boolean isActive) {

	}

	public JPanel getPanel() {
		// Each call replaces panel and projectPanel and reloads the list from the template. A
		// selection not yet stored through isCompleted is lost.
		panel = new JPanel(new BorderLayout());
		
		projectPanel = new MultipleProjectPanel();
		projectPanel.LoadUI(null);
		
		final TriggerReportTemplate trigger  = (TriggerReportTemplate)wizard.getPreferences();
		projectPanel.SetProjects(trigger.getProjects());
		
		panel.add(projectPanel, BorderLayout.CENTER);		
		return panel;
	}

	public String getTitle() {
		return "";
	}

	public String getDescription() {
		return LocalizedStrings.getString(bundle, "trigger.multi.title");
	}

	public String getHelpText() {
		return "triggers";
	}

	public boolean isLastPage() {
		if (wizard.getPreferences().isGlobal()) {
			return true;
		} else {
			return false;
		}
	}

	public void onActivate() {
		
	}

	public LinkList getHelpContext() {
		// The link list is built on the first call and then cached in contextHelp for later calls.
		if (contextHelp != null) {
			return contextHelp;
		}
		
		contextHelp = new LinkList();
		contextHelp.addLink(ContextHelpCatalog.getContextHelp("trigger-projects", null));
		
		return contextHelp;
	}

}
