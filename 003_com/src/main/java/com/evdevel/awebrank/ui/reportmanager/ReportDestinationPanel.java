package com.evdevel.awebrank.ui.reportmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.AbstractDestinationPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.wizard.ReportWizardBase;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Destination settings of the rank program's report wizards (report templates, triggers, data
 * exports): where the report is saved, e-mailed and uploaded, how the file is named.
 */
public class ReportDestinationPanel extends AbstractDestinationPanel
{
	/** Application settings keys of the SMTP server and the sender reports are e-mailed with. */
	private String smtpServerKey;
	private String smtpSenderKey;

	public ReportDestinationPanel(AbstractProject project, AbstractUserInterface userInterface, String smtpServerKey,
			String smtpSenderKey, ReportWizardBase wizard)
	{
		super(project, userInterface, wizard);
		this.smtpServerKey = smtpServerKey;
		this.smtpSenderKey = smtpSenderKey;
	}

	/**
	 * The e-mail profile reports are sent with: the SMTP server and the sender of the application
	 * settings.
	 */
	@Override
	public JPanel createProfilePanel()
	{
		// An unset key shows as an empty value after the label.
		String server = AbstractApplication.GetApplicationStorage().getString(smtpServerKey, "");
		String sender = AbstractApplication.GetApplicationStorage().getString(smtpSenderKey, "");

		// Two rows: server, then sender.
		JPanel profilePanel = new JPanel(new GridLayout(2, 1));
		profilePanel.add(new JLabel(LocalizedStrings.getString(resources, "smtp.server") + ": " + server));
		profilePanel.add(new JLabel(LocalizedStrings.getString(resources, "smtp.sender") + ": " + sender));
		profilePanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 4, 4));
		return profilePanel;
	}

	/**
	 * The naming and the options of the report file.
	 */
	@Override
	public JPanel createFormatPanel()
	{
		JPanel formatPanel = new JPanel(new BorderLayout());
		// The name panel keeps its height at the top; the options take the rest.
		formatPanel.add(reportNamePanel, BorderLayout.NORTH);
		formatPanel.add(reportOptionsPanel, BorderLayout.CENTER);
		return formatPanel;
	}

	/**
	 * The project's settings are stored, so its reports folder is the one saved with it.
	 */
	@Override
	protected void ensureProjectSaved()
	{
		// Saves the whole project preferences, not just the destination.
		project.SavePrefs();
	}

	/**
	 * Shows the folder just chosen and marks the destination changed.
	 */
	@Override
	public void onReportPathChanged()
	{
		// The folder field follows the new choice, and setChanged marks the destination as edited.
		setReportsFolderText(selectedReportsFolder);
		setChanged(true);
	}
}
