/*
 * Base for report generators that picks the output file and, once content is built, sends and
 * exports the finished report. prepareOutputFile uses the configured path, or an .xml file next to
 * it when extension 2 is used with a template file. writeContent returns early for trigger reports
 * saved without prompting, checks confirmEmptyReport, then calls sendReport and exportReport in
 * that order. The check reads stored report preferences and may show a yes/no dialog whose
 * checkbox writes a preference back.
 */
package com.evdevel.awebrank.reports;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.prefs.ReportPreferencesPanel;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.project.AbstractProject;
import com.evdevel.reports.AbstractReportGenerator;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public abstract class ReportBase2 extends AbstractReportGenerator {
	
	protected Collection items;
	protected boolean	saveWithoutPrompt;
	protected boolean withOptions = false;
	
	public ReportBase2(AbstractProject aProject, AbstractReportTemplate aReport, boolean buildProduct) {
		super(aProject, aReport, buildProduct);
		// Every instance starts with saveWithoutPrompt true, which makes confirmEmptyReport
		// consult preferences and possibly the dialog.
		saveWithoutPrompt = true;
	}
	
	public Collection getItems(){
		return items;
	}
	
	public boolean isSaveWithoutPrompt(){
		return saveWithoutPrompt;
	}
	
	@Override
	public File prepareOutputFile() {
		ReportTemplate report = (ReportTemplate) getReportSettings();
		String outputFilePath = report.getOutputFilePath();
		// extension 2 with a template file writes the data as XML
		if(report.getExtension() == 2  && report.isTemplateFileUsed())
			return getXmlFile();		
		
		File outputFile = new File(outputFilePath);
		prepareFile(outputFile);		
		return outputFile;		
	}
	
	@Override
	public void writeContent() {
		
		if(getReport() instanceof TriggerReportTemplate && saveWithoutPrompt){
			return;
		}
		if(!confirmEmptyReport()){
			return;
		}
		ReportTemplate report = getReport();		
		Project project = (Project) getProject();		
		ReportUtils.sendReport(project,report,withOptions);
		ReportUtils.exportReport(project, report);		
	}
		
	public ReportTemplate getReport(){
		return (ReportTemplate) getReportSettings();
	}
	
	/**
	 * Returns true at once when saveWithoutPrompt is off or sending empty reports is allowed. With
	 * no UI it returns false. Otherwise it asks only if the warning preference is on and the
	 * report goes by email or FTP, and returns false when no dialog is shown.
	 */
	protected boolean confirmEmptyReport() {
		if(!saveWithoutPrompt || ReportPreferencesPanel.isSendEmptyReports()){
			return true;
		}
		if(!Application.ShowUI()){
			return false;			
		}
		ReportTemplate report = getReport();
		
		boolean displayMsgWarning = ReportPreferencesPanel.isDisplayMsgWarningForEmptyReports() && (report.isEmail() || report.isUseFtp());
		if(displayMsgWarning){
			JPanel emptyReportPanel = createEmptyReportPanel();
			int response = JOptionPane.showConfirmDialog(UserInterface.getMainFrame(),emptyReportPanel, LocalizedStrings.getString(Application.getResourceBundle(),"warning"),JOptionPane.YES_NO_OPTION);
			return response == JOptionPane.YES_OPTION;
		}		
		return false;
	}
	
	private JPanel createEmptyReportPanel(){
		final JPanel panel = new JPanel(new BorderLayout());
		ResourceBundle b = Application.getResourceBundle();
		panel.add(new JLabel(LocalizedStrings.getString(b, "report.is.empty")),BorderLayout.CENTER);
		JPanel dontAsk = new JPanel(new FlowLayout(FlowLayout.LEFT));
		final JCheckBox askAgain = new JCheckBox(LocalizedStrings.getString(b, "ask.again"));
		askAgain.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Selecting the checkbox turns the warning preference off, and clearing it turns
				// the preference back on.
				ReportPreferencesPanel.setDisplayMsgWarningForEmptyReports(!askAgain.isSelected());
			}
		});
		dontAsk.add( askAgain);		
		panel.add(dontAsk, BorderLayout.SOUTH);
		return panel;
	}


	private File getXmlFile() {
		ReportTemplate report = (ReportTemplate) getReportSettings();
		String outputFilePath = report.getOutputFilePath();		
		// The HTML path is prepared too, so its parent folder exists. A path ending in ".html",
		// such as out/rank.html, becomes out/rank.xml, and any other path is reused unchanged.
		prepareFile(new File(outputFilePath));
		String outputXmlPath = outputFilePath.replaceAll("\\.html$", ".xml");
		File outputFile = new File(outputXmlPath);	
		prepareFile(outputFile);		
		return outputFile;
	}
	
	private void prepareFile(File file) {
		// A file that does not exist yet is marked for deletion when the JVM exits, but only when
		// the settings report isAvailable. Missing parent folders are created.
		if(!file.exists() && getReportSettings().isAvailable()){			
			file.deleteOnExit();
		}
		File parent = file.getParentFile();
		if(parent != null && !parent.exists()){
			parent.mkdirs();
		}		
	}
}
