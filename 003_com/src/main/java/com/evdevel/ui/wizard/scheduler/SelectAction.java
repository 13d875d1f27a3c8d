/*
 * Shows one radio button per schedule type and keeps the scheduler settings in step with the
 * chosen button, since every click calls settings.updateForType with that button's type. getPanel
 * builds the buttons, preselects the one matching the current schedule type and then hands them to
 * buildPanel for layout, so buildPanel relies on radioButtons being filled first. isCompleted lets
 * type 0 through and requires a professional license for any other type. When it fails, the wizard
 * can show the settings' feature-not-available text from getMessage, titled with the localized
 * "warning" string.
 */
package com.evdevel.ui.wizard.scheduler;

import com.evdevel.AbstractApplication;
import com.evdevel.settings2.ScheduleItem;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Scheduler wizard page for choosing the type of the scheduled task.
 */
public class SelectAction extends SchedulerPage {

	private ButtonGroup typeGroup = new ButtonGroup();
	private SelectRadioButton[] radioButtons;
	private LinkList contextHelp;

	public SelectAction(SchedulerWizard SchedulerWizard) {
		super(SchedulerWizard);
	}

	public boolean isCompleted() {

		// Type 0 is complete whatever the license. Every other type depends on
		// HasProfessionalLicense, so an unlicensed user who picks one is stopped with getMessage's
		// text.
		switch(settings.getScheduleType()) {
			case 0:
				return true;
			default:
				return AbstractApplication.GetCurrentInstance().HasProfessionalLicense();
		}
	}

    public Icon getIcon() {
        return null;
    }

    public Object getMessage() {
        return settings.getFeatureNotAvailableMessage();
    }

    public int getMessageType() {
        return 0;
    }

    public String getMessageTitle() {

		return LocalizedStrings.format(AbstractApplication.getResourceBundle(), 
				"warning");
    }

    /*
     * (non-Javadoc)
     * @see com.evdevel.ui.wizard.WizardPage#isVisible()
     */
    public boolean isVisible() {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.evdevel.ui.wizard.WizardPage#onActivate()
     */
    public void onActivate() {
    }

    /*
     * (non-Javadoc)
     * @see com.evdevel.ui.wizard.WizardPage#getPanel()
     */
    public JPanel getPanel() {
		// radioButtons is replaced on each call. typeGroup is created once with the page, so each
		// call adds the new buttons to that same group.
		int[] types = ScheduleItem.SCHEDULE_TYPES; // array that holds the schedule types that will be displayed
		radioButtons = new SelectRadioButton[types.length];
		
		for (int i = 0; i < types.length; ++i) {
			radioButtons[i] = new SelectRadioButton(types[i], ScheduleItem.getTypeLabel(types[i]),
					getTypeDescription(types[i]), typeGroup);
			
			// The listener takes the type from the clicked button itself, so one listener body
			// serves every schedule type.
			radioButtons[i].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					SelectRadioButton btn = (SelectRadioButton) evt.getSource();
					settings.updateForType(btn.mReportType);
				}
			});
		}

		// Button positions are hard-coded here: type 0 selects radioButtons[0], type 3 selects
		// radioButtons[1] and type 1 selects radioButtons[2]. updateForType is called directly
		// because setSelected does not fire the action listener. Any other type leaves no button
		// selected and the settings untouched.
		switch (settings.getScheduleType()) {
			case 0:
				radioButtons[0].setSelected(true);
				settings.updateForType(radioButtons[0].mReportType);
				break;
			case 3:
				radioButtons[1].setSelected(true);
				settings.updateForType(radioButtons[1].mReportType);
				break;
			case 1:
				radioButtons[2].setSelected(true);
				settings.updateForType(radioButtons[2].mReportType);
				break;
			default:
			}
        return buildPanel();
    }

	/**
	 * returns a description according to the report type param
	 * @param reportType type of report for which the description is requested
	 * @return the description
	 */
    private String getTypeDescription(int reportType) {
		// A type with no case here gets an empty description, which buildPanel still places as a
		// label.
		switch (reportType) {
			case 0:

				return LocalizedStrings.format(AbstractApplication.getResourceBundle(), 
						"sch.update.des");

			case 1:

				return LocalizedStrings.format(AbstractApplication.getResourceBundle(), 
						"sch.backup.des");

			case 3:

				return LocalizedStrings.format(AbstractApplication.getResourceBundle(), 
						"sch.repgen.des");
		}
		return "";
	}

    public String getTitle() {
        return "";
    }

    public String getDescription() {

        return LocalizedStrings.format(AbstractApplication.getResourceBundle(), 
        		"sch.type.desc");
    }

    /*
     * (non-Javadoc)
     * @see com.evdevel.ui.wizard.WizardPage#getHelpText()
     */
    public String getHelpText() {

        return "schedulerwizard";
    }

    /*
     * (non-Javadoc)
     * @see com.evdevel.ui.wizard.WizardPage#isLastPage()
     */
    public boolean isLastPage() {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.evdevel.ui.wizard.WizardPage#setActive(boolean)
     */
    public void setActive(boolean val) {
    }

	private JPanel buildPanel() {
		BorderLayout bl = new BorderLayout();
		JPanel panel = new JPanel(bl);
		JPanel butonPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gridBagConstraints = new GridBagConstraints();

		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;

		// Each type takes three grid rows, one after another: the button, its description indented
		// 20 pixels, then a 10 pixel gap. For example, with three types the rows run from 0 to 8.
		for (int i = 0; i < radioButtons.length; i++) {

            butonPanel.add(radioButtons[i],gridBagConstraints);
			gridBagConstraints.gridy++;

			JLabel desc = new JLabel(AbstractUserInterface.wrapHtml(radioButtons[i].mDescription));
			desc.setBorder(BorderFactory.createEmptyBorder(0,20,0,0));

			butonPanel.add(desc,gridBagConstraints);
			gridBagConstraints.gridy ++;
			butonPanel.add(Box.createVerticalStrut(10),gridBagConstraints);
			gridBagConstraints.gridy++;
		}
		
		// The glue sits below all rows with weightx 1.0, so the column takes the spare horizontal
		// space and the rows keep their west anchoring.
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy ++;
		butonPanel.add(Box.createGlue(),gridBagConstraints);
		panel.add(butonPanel,BorderLayout.CENTER);

		panel.setBorder(BorderFactory.createEmptyBorder(0, 50, 0, 50));
		return panel;
	}

    /*
     * (non-Javadoc)
     * @see com.evdevel.ui.wizard.WizardPage#getHelpContext()
     */
    public LinkList getHelpContext() {
        // The link list is built on the first call and cached, so later calls return the same
        // instance.
        if (contextHelp != null)
            return contextHelp;
        contextHelp = new LinkList();
        contextHelp.addLink(ContextHelpCatalog.getContextHelp("scheduler-type", null));
        contextHelp.addLink(ContextHelpCatalog.getContextHelp("scheduler-update", null));
        contextHelp.addLink(ContextHelpCatalog.getContextHelp("scheduler-report", null));
        contextHelp.addLink(ContextHelpCatalog.getContextHelp("scheduler-backup", null));
        return contextHelp;
    }

    private static class  SelectRadioButton extends JRadioButton {
        
		private int mReportType;
		private String mDescription;

		public SelectRadioButton(int reportType, String name, String description, ButtonGroup groupedBy) {
            // The type name is wrapped in HTML so it renders bold. The description is stored
            // separately so buildPanel can show it as its own wrapped label.
            super("<html><b>" + name + "</b></html>");

			mReportType = reportType;
            setFocusable(false);
			// Joining the shared group here makes the buttons mutually exclusive as soon as they
			// are created.
			groupedBy.add(this);
			mDescription = description;
		}
	}
}
