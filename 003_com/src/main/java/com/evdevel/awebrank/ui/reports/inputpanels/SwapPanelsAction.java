/*
 * Menu action titled from the "swappanels.menu" string of the given bundle; when fired, it asks
 * the project's ReportInputPanelManager to swap its panels.
 */
package com.evdevel.awebrank.ui.reports.inputpanels;

import com.evdevel.awebrank.project.Project;
import com.evdevel.util.LocalizedStrings;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;

@SuppressWarnings("serial")
public class SwapPanelsAction extends AbstractAction {

	private ResourceBundle mStrBundle;
	private Project mProject;

	public SwapPanelsAction(ResourceBundle strBundle, Project project) {
		mStrBundle = strBundle;
		mProject = project;
		this.putValue(AbstractAction.NAME, LocalizedStrings.getString(mStrBundle, "swappanels.menu"));
	}

	/**
	 * Asks the input panel manager of the project to swap its panels.
	 */
	public void actionPerformed(ActionEvent e) 
	{	
		// The manager is looked up for the project on every firing rather than kept in a field.
		ReportInputPanelManager.getInstance(mProject).swapPanels();
	}

}
