/*
 * Shows a wizard step that picks what a schedule targets: the current project, one named project,
 * or multiple projects. The three radio buttons share one group and store their choice as the
 * wizard's step index 0, 1 or 2. They also set or clear the project on the reports page when that
 * page exists. isCompleted refuses index 2 without a professional license and otherwise creates
 * the schedule or applies the target to the existing one. getSelectedProjectName reads the combo
 * built by getPanel, so getPanel must run before it.
 */
package com.evdevel.ui.wizard.scheduler;

import com.evdevel.AbstractApplication;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.util.LocalizedStrings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SelectTarget extends SchedulerPage
{
	/**
	 * Members of one ButtonGroup, so only one is selected at a time; the selected one corresponds
	 * to the wizard's step index.
	 */
	private SelectRadioButton	currentProjectButton;
	private SelectRadioButton	selectedProjectButton;
	private SelectRadioButton	multiProjectButton;

	private JComboBox			projectCombo;
	private LinkList	contextHelpTopic;

	public SelectTarget(SchedulerWizard settings)
	{
		super(settings);
	}

	public Icon getIcon()
	{
		return null;
	}

	public boolean isCompleted()
	{
		// The multiple-projects target (index 2) needs a professional license; without one the
		// step cannot complete.
		if (!AbstractApplication.GetCurrentInstance().HasProfessionalLicense()
				&& settings.getStepIndex() == 2)
		{
			return false;
		}
		
		// The wizard's action is enabled only for the multiple-projects target.
		settings.setActionEnabled(settings.getStepIndex() == 2);
		
		// The first completion creates the schedule; later completions apply the chosen target to
		// the existing one.
		if (settings.getSchedule() == null) {
			settings.createSchedule();
		} else {
			settings.applyTarget();
		}
		
		return true;
	}

	public Object getMessage()
	{
		Object messageBoxMsg = settings.getFeatureNotAvailableMessage();
		return messageBoxMsg;
	}

	public int getMessageType()
	{
		return 0;
	}

	public String getMessageTitle()
	{
		return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"); //$NON-NLS-1$
	}

	public boolean isVisible()
	{
		return true;
	}

	public void onActivate()
	{
	}

	@Override
	public JPanel getPanel()
	{
		String name = null;
		// Picks the target name inserted into each button label. Types 0, 1 and 3 have titles; for
		// any other type name stays null and is passed to format as null.
		switch (settings.getScheduleType()) {
		case 0:
			name = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "dg.title"); //$NON-NLS-1$
			break;
		case 1:
			name = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "backup.title"); //$NON-NLS-1$
			break;
		case 3:
			name = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "sch.gen.report"); //$NON-NLS-1$
		}

		JPanel ret = new JPanel(new GridBagLayout());
		ButtonGroup group = new ButtonGroup();
		currentProjectButton = new SelectRadioButton(
				LocalizedStrings.format(
						AbstractApplication.getResourceBundle(),
						"sch.target.currprj", name), group); //$NON-NLS-1$
		// A button's ChangeListener also fires on rollover, arm and deselect, so each listener
		// checks isSelected before changing the wizard.
		currentProjectButton.addChangeListener(new ChangeListener(){

			public void stateChanged(ChangeEvent e) {
				if (currentProjectButton.isSelected()) {
					settings.setStepIndex(0);
				}
				
				SelectReports reportPanel = settings.getReportsPage();
				if (reportPanel != null && currentProjectButton.isSelected()) {
					// Only the current-project choice gives the reports page a project; the other
					// two choices set it to null.
					reportPanel.setProject(settings.getProject());
				}
			}
			
		});

		// The initial state comes from the step index. setSelected fires the listener just added,
		// which stores the same index again.
		currentProjectButton.setSelected(settings.getStepIndex() == 0);
		selectedProjectButton = new SelectRadioButton(LocalizedStrings.format(
				AbstractApplication.getResourceBundle(), "sch.target.selprj", name), group); //$NON-NLS-1$
		selectedProjectButton.addChangeListener(new ChangeListener(){

			public void stateChanged(ChangeEvent e) {
				// The combo only makes sense while a single named project is chosen. It does not
				// exist yet when the initial selection below fires this listener.
				if (projectCombo != null)
					projectCombo.setEnabled(selectedProjectButton.isSelected());
				
				if (selectedProjectButton.isSelected())
					settings.setStepIndex(1);
				
				SelectReports reportPanel = settings.getReportsPage();
				if (reportPanel != null && selectedProjectButton.isSelected()) {
					reportPanel.setProject((AbstractProject)null);
				}
				
			}
			
		});

		selectedProjectButton.setSelected(settings.getStepIndex() == 1);
		multiProjectButton = new SelectRadioButton(LocalizedStrings.format(
				AbstractApplication.getResourceBundle(),
				"sch.target.multiprj", name), group); //$NON-NLS-1$
		multiProjectButton.addChangeListener(new ChangeListener(){

			public void stateChanged(ChangeEvent e) {
				if (multiProjectButton.isSelected()) {
					settings.setStepIndex(2);
				}
				
				SelectReports reportPanel = settings.getReportsPage();
				if (reportPanel != null && multiProjectButton.isSelected()) {
					reportPanel.setProject((AbstractProject)null);
				}
			}
			
		});
		multiProjectButton.setSelected(settings.getStepIndex() == 2);
		GridBagConstraints gc = new GridBagConstraints();
		gc.anchor = GridBagConstraints.WEST;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.gridx = 0;
		gc.gridy = 0;
		ret.add(currentProjectButton, gc);
		gc.gridy++;
		JLabel desc = new JLabel(
				AbstractUserInterface
						.wrapHtml(LocalizedStrings.getString(
								AbstractApplication.getResourceBundle(),
								"desc.simple"))); //$NON-NLS-1$
		desc.setBorder(BorderFactory.createEmptyBorder(2, 20, 2, 2));
		ret.add(desc, gc);
		gc.gridy++;
		ret.add(Box.createVerticalStrut(10), gc);
		gc.gridy++;
		gc.fill = GridBagConstraints.HORIZONTAL;

		// createProjectComboPanel disables the combo, and the radio listener ran earlier while the
		// combo was still null, so its enabled state is synced here.
		ret.add(createProjectComboPanel(), gc);
		projectCombo.setEnabled(selectedProjectButton.isSelected());

		gc.gridy++;
		ret.add(Box.createVerticalStrut(10), gc);
		// Each gridy increment stacks the next component in the single column.
		gc.gridy++;
		gc.fill = GridBagConstraints.HORIZONTAL;
		ret.add(multiProjectButton, gc);
		gc.gridy++;

		JLabel desc2 = new JLabel(
				AbstractUserInterface.wrapHtml(LocalizedStrings.getString(
						AbstractApplication.getResourceBundle(),
						"desc.multiple"))); //$NON-NLS-1$
		desc2.setBorder(BorderFactory.createEmptyBorder(2, 20, 2, 2));
		ret.add(desc2, gc);
		gc.gridy++;
		ret.add(Box.createVerticalStrut(10), gc);
		gc.gridy++;
		// The glue on the last row takes the spare width and height, keeping the buttons at the
		// top left.
		gc.weightx = 1;
		
		gc.gridx = 0;
		gc.gridy++;
		ret.add(Box.createGlue(), gc);
		ret.setBorder(BorderFactory.createEmptyBorder(0, 50, 0, 50));
		return ret;
	}

	/**
	 * Fills the combo with the accessible project names in the order storage returns them. It
	 * places the single-project button above the combo, indents the combo by 20 px, and starts the
	 * combo disabled.
	 */
	private JPanel createProjectComboPanel()
	{
		projectCombo = new JCombo();
		ArrayList list = AbstractApplication.GetApplicationStorage().getAccessibleProjectNames();
		for(int i=0; i<list.size(); i++) {			
			projectCombo.addItem(list.get(i));
		}

		JPanel ret = new JPanel(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
		gc.insets = new Insets(0, 0, 0, 0);
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.anchor = GridBagConstraints.WEST;
		gc.gridx = 0;
		gc.gridy = 0;
		ret.add(selectedProjectButton, gc);
		gc.gridy = 1;
		gc.insets = new Insets(3, 20, 3, 3);
		gc.fill = GridBagConstraints.NONE;
		ret.add(projectCombo, gc);
		projectCombo.setEnabled(false);
		gc.weightx = 1;
		
		gc.gridy++;
		gc.fill = GridBagConstraints.HORIZONTAL;
		ret.add(Box.createGlue(), gc);
		
		return ret;
	}

	public String getTitle()
	{
		return null;
	}

	public String getDescription()
	{
		return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "sch.multi.title"); //$NON-NLS-1$
	}

	public String getHelpText()
	{
		return "schedulerwizard";
	}

	/**
	 * Always true here, and setActive has no effect on this step.
	 */
	public boolean isLastPage()
	{
		return true;
	}

	public void setActive(boolean active)
	{
	}

	public String getSelectedProjectName()
	{
		// Returns null when no project names were found, since the combo then has no selection.
		String projectName = (String)projectCombo.getSelectedItem();
		return projectName;
	}

	/**
	 * Wraps the text in bold HTML, cannot take focus, and joins the given group so the three
	 * choices exclude each other.
	 */
	private static class SelectRadioButton extends JRadioButton
	{
		public SelectRadioButton(String text, ButtonGroup buttonGroup)
		{
			super("<html><b>" + text + "</b></html>"); //$NON-NLS-1$ //$NON-NLS-2$
			setFocusable(false);
			buttonGroup.add(this);
		}
	}

	@Override
	public LinkList getHelpContext() {
		// Built on the first call and returned from the cache afterwards.
		if (contextHelpTopic != null) {
			return contextHelpTopic;
		}
		contextHelpTopic = new LinkList();
		contextHelpTopic.addLink(ContextHelpCatalog.getContextHelp("scheduler-select-simple-multiple", null));
		return contextHelpTopic;
	}
}
