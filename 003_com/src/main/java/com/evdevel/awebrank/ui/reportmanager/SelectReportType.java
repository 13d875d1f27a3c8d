/*
 * Builds the wizard step where the user picks a report type from radio buttons, each followed by
 * its description. onActivate chooses the type codes, titles and descriptions from ReportUtils
 * according to the wizard's class and creates one button per entry. getPanel calls onActivate
 * once, lays the buttons out and preselects the button for the template's stored type. isCompleted
 * reads the selected button's code and hands it to the wizard, so the buttons from onActivate must
 * exist first.
 */
package com.evdevel.awebrank.ui.reportmanager;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.awebrank.ui.reportmanager.exportrank.ExportReportWizard;
import com.evdevel.awebrank.ui.triggermanager.TriggerTemplateWizard;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.ui.wizard.ReportWizardBase;
import com.evdevel.ui.wizard.WizardStep;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class SelectReportType implements WizardStep {

	private ReportWizardBase wizard;
	private int reportType;
	private SelectRadioButton[] radioButtons;
	private ButtonGroup buttonGroup = new ButtonGroup();
	private JPanel mainPanel;
	/**
	 * Type codes in button order: position i holds the report type of radioButtons[i], and
	 * indexOfCode searches this array to find the button for a stored type.
	 */
	private int[] typeCodes;
	private LinkList contextHelp;

	public SelectReportType(ReportWizardBase wizard) {
		this.wizard = wizard;
		reportType = 0;
	}

	public Icon getIcon() {
		return null;
	}

	public void setReportType(int reportType) {
		this.reportType = reportType;
	}

	public int getReportType() {
		return reportType;
	}

	/**
	 * Falls back to code 0 when no button is selected. Trigger wizards store the code as the
	 * template type, while other wizards pass it to setPage; in both cases the step reports itself
	 * complete.
	 */
	public boolean isCompleted() {
		int reportType = 0;
		for (int i = 0; i < radioButtons.length; ++i) {
			SelectRadioButton item = radioButtons[i];
			if (item.isSelected()) {
				reportType = item.GetReportType();
				break;
			}
		}
		if(wizard instanceof TriggerTemplateWizard)
			wizard.getPreferences().setType(reportType);
		else
			wizard.setPage(reportType);

		// A new report, with id -1, of type 2 starts from the default overview columns.
		if (wizard.getPreferences().getId() == -1 && wizard.getPreferences().getType() == 2) {
				((ReportTemplate)wizard.getPreferences()).refreshColumnNames();
		}
		return true;
	}

	public Object getMessage() {
		return "";
	}

	public int getMessageType() {
		return 0;
	}

	public String getMessageTitle() {
		return "";
	}

	public boolean isVisible() {
		return false;
	}

	/**
	 * For the trigger wizard, columns must list its codes in the same order as the four titles
	 * picked here, because a code's position in columns selects its title and description. One
	 * button is made per columns entry, so typeCodes needs at least that many codes. A code
	 * missing from columns falls back to the first title. Other wizard classes get no buttons from
	 * this call.
	 */
	public void onActivate() {
		int[] columns = null;
		String[] titles = null;
		String[] descriptions = null;

		if (wizard instanceof TriggerTemplateWizard) {
			columns = ReportUtils.mainReportIndexes;
			titles = new String[] { ReportUtils.reportTitles[0],
					ReportUtils.reportTitles[2], ReportUtils.reportTitles[3],
					ReportUtils.reportTitles[4] };
			descriptions = new String[] { ReportUtils.reportDescriptions[0],
					ReportUtils.reportDescriptions[2], ReportUtils.reportDescriptions[3],
					ReportUtils.reportDescriptions[4] };
			typeCodes = new int[] { 0, 4, 3, 2 };
		} else if (wizard instanceof ExportReportWizard) {
			columns = ReportUtils.extraColumnIndexes;
			titles = new String[]{ReportUtils.reportTitles[0], ReportUtils.reportTitles[1]};
			descriptions = new String[]{ReportUtils.reportDescriptions[0],
					ReportUtils.reportDescriptions[1]};
			typeCodes = new int[]{8, 9};
		} else if(wizard instanceof ReportWizard){
			columns = ReportUtils.allReportIndexes;
			titles = ReportUtils.reportTitles;
			descriptions = ReportUtils.reportDescriptions;
			typeCodes = new int[]{0, 4, 3, 1, 2, 5, 6 };
		}else {
			return;
		}

		radioButtons = new SelectRadioButton[columns.length];
		for (int i = 0; i < radioButtons.length; i++) {
			int index = indexOfType(typeCodes[i], columns);
			radioButtons[i] = new SelectRadioButton(typeCodes[i], titles[index], descriptions[index], buttonGroup);
		}
	}

	/**
	 * Returns the first position of type in array, or 0 when array is null or does not contain it.
	 */
	private int indexOfType(int type, int[] array) {
		if(array == null) {
			return 0;
		}
		for (int index = 0; index < array.length; index++) {
			if(array[index] == type)
				return index;
		}
		return 0;
	}

	/**
	 * The panel is built once and cached, so onActivate and the preselection run only on the first
	 * call.
	 */
	public JPanel getPanel() {

		if (mainPanel != null) {
			return mainPanel;
		}

		onActivate();
		mainPanel = new JPanel(new BorderLayout());

		JPanel mainPnl = buildOptionsPanel();
		mainPanel.add(mainPnl, BorderLayout.CENTER);

		// margin of 50 pixels on the left and right sides of the panel
		mainPanel.setBorder(BorderFactory.createEmptyBorder(4, 50, 4, 50));

		return mainPanel;
	}

	/**
	 * Lets the label render any HTML markup in the description text.
	 */
	private String wrapInHtml(String text) {
		StringBuffer buff = new StringBuffer("<html>");
		buff.append(text);
		buff.append("</html>");
		return buff.toString();
	}

	/**
	 * Each type takes three rows: its button, its description indented 20 pixels (with a 10-pixel
	 * gap below for trigger templates), and a 1-pixel strut. Glue at the end takes up the spare
	 * width.
	 */
	private JPanel buildOptionsPanel() {
		JPanel wrapper = new JPanel(new BorderLayout());

		JPanel panel = new JPanel(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0, 0, 0, 0);

		for (int i = 0; i < radioButtons.length; ++i) {
			panel.add(radioButtons[i], gbc);
			++gbc.gridy;

			JLabel descLabel = new JLabel(wrapInHtml(radioButtons[i].mDescription));
         // indent description text
	      if (wizard.getPreferences() != null && wizard.getPreferences() instanceof TriggerReportTemplate)
			   descLabel.setBorder(BorderFactory.createEmptyBorder(0, 20, 10, 0));
			else
			   descLabel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
			panel.add(descLabel, gbc);
			++gbc.gridy;

			panel.add(Box.createVerticalStrut(1), gbc);
			++gbc.gridy;
		}

		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(Box.createGlue(), gbc);

		// Preselects the button whose code equals the stored type, or the first button when that
		// type is not offered. Example: in the report wizard a stored type 2 is at position 4 of
		// the codes, so the fifth button is selected.
		ReportTemplate reportSettings = (ReportTemplate)wizard.getPreferences();

		if (reportSettings != null) {
			int type = reportSettings.getType();
			radioButtons[indexOfCode(type)].setSelected(true);

		} else {
						// select the first report type
			radioButtons[0].setSelected(true);
		}
		wrapper.add(panel, BorderLayout.CENTER);
		return wrapper;
	}

	private int indexOfCode(int code) {

		if( typeCodes == null)
			return 0;
		
		for (int index = 0; index < typeCodes.length; index++) {
			if(typeCodes[index] == code)
				return index;
		}
		return 0;
	}

	public String getTitle() {
		return "";
	}

	public String getDescription() {
		return LocalizedStrings.format(Application.getResourceBundle(), "select.rep.type.desc");
	}

	public String getHelpText() {
		return "reporttype";
	}

	public boolean isLastPage() {
		return true;
	}

	public void setActive(boolean active) {
	}

	/**
	 * Cached after the first call: the general type link plus one link for each suffix 1 to 6,
	 * seven links in all.
	 */
	public LinkList getHelpContext() {

		if (contextHelp != null)
			return contextHelp;
		contextHelp = new LinkList();
		contextHelp.addLink(ContextHelpCatalog.getContextHelp("repwiz-type", null));
		for (int i = 1; i < 7; ++i)
			contextHelp.addLink(ContextHelpCatalog.getContextHelp("repwiz-type" + i, null));
		return contextHelp;
	}

	/**
	 * Shows its title in bold, stays out of the focus order and joins the shared group so that
	 * only one type is selected. It keeps its code and description for the step to read.
	 */
	private static class SelectRadioButton extends JRadioButton {

		private int mReportType;
		private String mDescription;

		public SelectRadioButton(int reportType, String title, String desc, ButtonGroup buttonGroup) {

			super("<html><b>" + title + "</b></html>");
			mReportType = reportType;
			setFocusable(false);
			buttonGroup.add(this);
			mDescription = desc;
		}

		public int GetReportType() {

			return mReportType;
		}
	}

}
