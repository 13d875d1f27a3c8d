/*
 * Provides one shared view manager for the visibility report, and each view selection swaps the
 * input panel on the left. The first getInstance call creates it with the given project. Selecting
 * index 2 shows input panel 2, index 3 shows panel 4, and any other index shows panel 3. The
 * chosen panel is placed as the left component of the project's UserInterface.
 */
package com.evdevel.awebrank.ui.reports.visibility;

import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.AWRUIOutputViewManager;
import com.evdevel.awebrank.ui.reports.inputpanels.ReportInputPanelManager;

import javax.swing.JPanel;

public class VisibilityReportView extends AWRUIOutputViewManager
{
	public static final int PANEL_TYPE_PRIMARY = 2;
	public static final int PANEL_TYPE_SECONDARY = 3;
	
	private static VisibilityReportView instance = null;
	
	/**
	 * Later calls return the first instance and ignore their project argument.
	 */
	public static VisibilityReportView getInstance(Project project)
	{
		if (instance == null)
			instance = new VisibilityReportView(VisibilityReport.REPORT_NAME, project);
		
		return instance;
	}
	
	private VisibilityReportView(String name, Project project)
	{
		super(project, name);
		this.project = project;
	}
	
	@Override
	public void selectView(int index)
	{
		super.selectView(index);
		// The left panel changes only after the base class has switched the view.
		updateLeftPanel(index);
	}

	/** Updates the control panels displayed in the left panel. */
	private void updateLeftPanel(int index)
	{
		JPanel panel = null;
		
		if (index == PANEL_TYPE_PRIMARY)
			panel = ReportInputPanelManager.getInstance(project).showPanel(2);
		else if (index == PANEL_TYPE_SECONDARY)
			panel = ReportInputPanelManager.getInstance(project).showPanel(4);
		else
			panel = ReportInputPanelManager.getInstance(project).showPanel(3);

		// The cast throws ClassCastException if the project's interface is not a UserInterface.
		UserInterface ui = (UserInterface)project.GetUserInterface();
		ui.SetLeftComponent(panel);
	}
}
