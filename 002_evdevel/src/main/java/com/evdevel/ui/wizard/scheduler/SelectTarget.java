/*
 * Builds the first scheduler wizard page, where three radio buttons in one group write the chosen
 * target type into the shared WizardContext and pass the matching project to the reports page.
 * createPanel lays out the page and calls createProjectPanel, which fills a combo with stored
 * project names and places the second radio button above it. onNext reads the target type back
 * from the context, refuses type 2 without a professional license, sets the multi-project flag,
 * and then asks the context either to select a project or to refresh its projects. createPanel
 * must run before getSelectedProject, because the combo and the buttons are created there.
 */
package com.evdevel.ui.wizard.scheduler;

import com.evdevel.AbstractApplication;
import com.evdevel.project.Project2;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.contexthelp.ContextHelp;
import com.evdevel.ui.contexthelp.ContextHelp2;
import com.evdevel.util.Messages;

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

/**
 * The first screen of the wizard,
 * it allows the user to decide the target of the scheduler. 
 * Can be either
 * a) The currently opened project (target type 0)
 * b) A project selected from the stored project list (target type 1)
 * c) All the projects (target type 2, professional license only)
 */
public class SelectTarget extends SchedulerWizardPage
{
	/**
	 * Shows its label in bold HTML, takes no keyboard focus, and joins the given group when it is
	 * built, so only one target can be selected at a time.
	 */
	private static class SelectRadioButton extends JRadioButton
	{
		public SelectRadioButton(String label,ButtonGroup group)
		{
			super("<html><b>" + label + "</b></html>");
			setFocusable(false);
			group.add(this);
		}
	}
	
	public SelectTarget(WizardContext context)
	{
		super(context);
	}
	
	@Override
	public Icon getIcon()
	{
		return null;
	}

	@Override
	public boolean onNext()
	{
		// Returning false keeps the wizard on this page. Only type 2 is checked against the
		// license; types 0 and 1 always pass.
		if (!AbstractApplication.GetCurrentInstance().HasProfessionalLicense() && context.getTargetType() == 2)
		{
			return false;
		}
		
		// The flag is recomputed on every Next, so going back and switching from type 2 to another
		// type clears it.
		context.setMultiProject(context.getTargetType() == 2);
		
		// The branch depends only on whether the context already holds a project choice, not on
		// the target type.
		if (context.getProjectChoice() == null)
		{
			context.selectProject();
		}
		else
		{
			context.refreshProjects();
		}
		
		return true;
	}
	
	public Object getNotAvailableMessage()
	{
		return context.getCurrentProject().GetFeatureNotAvailableMessage(); 
	}

	@Override
	public void onShow()
	{
		
	}
	
	@Override
	public int getStepIndex()
	{
		return 0;
	}

	@Override
	public JPanel createPanel()
	{
		// Mode 0, 1 or 3 picks the message whose text is put into each radio label. Mode 2 or any
		// other value leaves target null, and that null is still passed as the format argument.
		String target = null;
		switch (context.getTargetMode())
		{
			case 0:
				target = Messages.getMessage(AbstractApplication.GetResourceBundle(),"dg.title");
				break;
			case 1:
				target = Messages.getMessage(AbstractApplication.GetResourceBundle(),"backup.title");
				break;
			case 3:
				target = Messages.getMessage(AbstractApplication.GetResourceBundle(),"sch.gen.report");
				break;
			default:
				break;
		}
		
		JPanel panel = new JPanel(new GridBagLayout());
		ButtonGroup group = new ButtonGroup();
		currentProjectRadio = new SelectRadioButton(Messages.getMessage(AbstractApplication.GetResourceBundle(),"sch.target.currprj",target), group);
		// Change events fire on deselection and rollover as well as selection. The reports page is
		// handed the current project only while this button is selected.
		currentProjectRadio.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent event)
			{
				if (currentProjectRadio.isSelected())
				{
					context.setTargetType(0);
				}
				
				SelectReports rp = context.getSelectReportsPage();
				if (rp != null && currentProjectRadio.isSelected())
				{
					rp.setProject(context.getCurrentProject());
				}
			}
		});
		// This restores the type already stored in the context, so coming back to the page keeps
		// the earlier choice. When the selection changes, the listener added above runs and writes
		// the same type back.
		currentProjectRadio.setSelected(context.getTargetType() == 0);
		
		selectedProjectRadio = new SelectRadioButton(Messages.getMessage(AbstractApplication.GetResourceBundle(),"sch.target.selprj",target), group);
		selectedProjectRadio.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent event)
			{
				// The null check matters because setSelected can fire this listener before
				// createProjectPanel has created the combo.
				if (projectCombo != null)
				{
					projectCombo.setEnabled(selectedProjectRadio.isSelected());
				}
				if (selectedProjectRadio.isSelected())
				{
					context.setTargetType(1);
				}
				
				SelectReports rp = context.getSelectReportsPage();
				if (rp != null && selectedProjectRadio.isSelected())
				{
					// For a selected-project or all-projects target, the reports page gets a null
					// project instead of the current one.
					rp.setProject((Project2) null);
				}
			}
		});
		selectedProjectRadio.setSelected(context.getTargetType() == 1);
		

		multiProjectRadio = new SelectRadioButton(Messages.getMessage(AbstractApplication.GetResourceBundle(),"sch.target.multiprj",target),
				group);
		multiProjectRadio.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent event)
			{
				if (multiProjectRadio.isSelected())
				{
					context.setTargetType(2);
				}
				
				SelectReports rp = context.getSelectReportsPage();
				if (rp != null && multiProjectRadio.isSelected())
				{
					rp.setProject((Project2) null);
				}
				
			}
		});
		multiProjectRadio.setSelected(context.getTargetType() == 2);
		
		// Every row sits in column 0, and gridy moves down once per row: radio, indented
		// description, 10-pixel gap, project panel, gap, multi-project radio, description, gap,
		// then glue.
		GridBagConstraints gc = new GridBagConstraints();
		gc.anchor = GridBagConstraints.WEST;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.gridx = 0;
		gc.gridy = 0;
		panel.add(currentProjectRadio,gc);
		gc.gridy++;
		JLabel label = new JLabel(AbstractUserInterface.wrapInHtml(Messages.getMessage(AbstractApplication.GetResourceBundle(),"desc.simple")
				));
		label.setBorder(BorderFactory.createEmptyBorder(2,20,2,2));
		panel.add(label,gc);
		gc.gridy++;
		panel.add(Box.createVerticalStrut(10),gc);
		gc.gridy++;
		
		gc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(createProjectPanel(),gc);
		// This must follow createProjectPanel, which always disables the combo; it turns the combo
		// back on when the selected-project radio is already chosen.
		projectCombo.setEnabled(selectedProjectRadio.isSelected());
		
		gc.gridy++;
		panel.add(Box.createVerticalStrut(10),gc);
		gc.gridy++;
		gc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(multiProjectRadio,gc);
		gc.gridy++;
		label = new JLabel(AbstractUserInterface.wrapInHtml(Messages.getMessage(AbstractApplication.GetResourceBundle(),"desc.multiple")
				));
		label.setBorder(BorderFactory.createEmptyBorder(2,20,2,2));
		panel.add(label,gc);
		gc.gridy++;
		panel.add(Box.createVerticalStrut(10),gc);
		gc.gridy++;
		gc.weightx = 1;
		gc.gridx = 0;
		gc.gridy++;
		// With weightx 1, the glue in the last row takes the spare horizontal width.
		panel.add(Box.createGlue(),gc);
		
		panel.setBorder(BorderFactory.createEmptyBorder(0,50,0,50));
		
		return panel;
	}
	
	private JPanel createProjectPanel()
	{
		projectCombo = new JComboBox();
		
		// Each stored name becomes one combo item, in list order. With no names the combo stays
		// empty, and getSelectedItem then returns null.
		ArrayList<String> projectList = AbstractApplication.GetApplicationStorage().getProjectNames();
		
		for (int k=0;k<projectList.size();k++)
		{
			projectCombo.addItem(projectList.get(k));
		}
		
		JPanel pan = new JPanel(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
		gc.insets = new Insets(0,0,0,0);
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.anchor = GridBagConstraints.WEST;
		gc.gridx = 0;
		gc.gridy = 0;
		pan.add(selectedProjectRadio,gc);
		gc.gridy = 1;
		gc.insets = new Insets(3,20,3,3);
		gc.fill = GridBagConstraints.NONE;
		pan.add(projectCombo,gc);
		projectCombo.setEnabled(false);
		gc.weightx = 1;
		gc.gridy++;
		gc.fill = GridBagConstraints.HORIZONTAL;
		pan.add(Box.createGlue(),gc);

		return pan;
	}

	@Override
	public String getSubtitle()
	{
		return null;
	}

	@Override
	public String getPageTitle()
	{
		return Messages.getMessage(AbstractApplication.GetResourceBundle(),"sch.multi.title");
	}
	
	@Override
	public String getPageId()
	{
		return "schedulerwizard";
	}

	@Override
	public boolean isNextEnabled()
	{
		return true;
	}

	@Override
	public boolean isBackEnabled()
	{
		return true;
	}

	@Override
	public void onVisibilityChanged(boolean visible)
	{
		
	}

	public String getSelectedProject()
	{
		// Needs createPanel to have run, since the combo is created there.
		return (String)projectCombo.getSelectedItem();
	}
	
	private JComboBox projectCombo;
	private SelectRadioButton currentProjectRadio;
	private SelectRadioButton selectedProjectRadio;
	private SelectRadioButton multiProjectRadio;
	
	@Override
	public String getWarningTitle()
	{
		return Messages.getMessage(AbstractApplication.GetResourceBundle(), "warning");
	}
		
	private ContextHelp2 contextHelp;
	
	@Override
	public ContextHelp2 getContextHelp()
	{
		// The help object is built on the first call and cached, so every later call returns the
		// same instance.
		if (contextHelp != null)
			return contextHelp;
		contextHelp = new ContextHelp2();
		ContextHelp help = ContextHelp.create("scheduler-select-simple-multiple", null);
		contextHelp.setHelp(help);
		return contextHelp;
	}
	
}
