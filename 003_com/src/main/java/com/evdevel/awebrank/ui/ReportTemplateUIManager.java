/*
 * Runs a modal dialog that lists one kind of template for a project: report (0), trigger (1) or
 * export report (2), chosen by mSuperType. From it the user can create, edit, delete, rename,
 * duplicate, preview and generate. LoadList pulls the templates for that kind into mTemplates,
 * sorted by name, and FillList copies them into the mList combo. ListSelection turns the selected
 * entry into a fully loaded ReportTemplate in mTemplate and shows its HTML summary. Each action
 * works on mTemplate, then reloads and refills the list; mSelectedTemplate holds the id to
 * reselect, with -1 meaning the first entry.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.TriggerTemplatesResultSet.TriggerUITemplate;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ReportTemplate;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.TriggerReportTemplate;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.ui.AbstractReportTemplateUIManager;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.util.FileUtils;
import com.evdevel.util.LocalizedStrings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JOptionPane;

public class ReportTemplateUIManager  extends AbstractReportTemplateUIManager
{
	private ReportTemplate mTemplate;
	private int mSuperType; //Report (0), Trigger (1) or Export Report (2) Template
	private int mSelectedTemplate = -1;
	private ResourceBundle mStrBundle = AbstractApplication.getResourceBundle();
	
	public ReportTemplateUIManager(Project project, int superType)
	{
		super(AbstractUserInterface.getMainFrame(),"",true, "");
		
		mSuperType = superType;
		// Only trigger templates get their own label and title; report and export report templates
		// share the report wording.
		if (mSuperType == 1) {
			mListStringLbl.setText(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "trigger.template") + ":");
			setTitle(UserInterface.GetEnterpriseString(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "trigger.manager")));
		}
		else {
			mListStringLbl.setText(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "rep.template") + ":");
			setTitle(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "template.manager"));
		}
		
		mProject = project;
		LoadList();
		
		mList.setRenderer(new ListRenderer());
		FillList();
		
		// The listener is attached only after the combo is filled. For the first entry,
		// SelectInList still builds mTemplate itself, so the summary is set even if selecting
		// index 0 fires no event.
		mList.addItemListener( new ItemListener() {
			public void itemStateChanged(ItemEvent eve) {
				ListSelection();
			}
		});
		
		SelectInList();
		EnableButtons();
	}
	
	/**
	 * Nothing opens while the project is not loaded. With an empty list, a warning that fits the
	 * template kind is shown in place of the dialog.
	 */
	public void ShowDialog() {
		if(!((Project)mProject).IsLoaded()) {
			return;
		}
		if(mTemplates.size() == 0) {
			if (mSuperType == 1) {
				JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "no.triggers"), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);								
			}
			else if (mSuperType == 2) {
				JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "no.exportreport.templates"), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);				
			}
			else {
				JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "no.report.templates"), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
			}
			return;
		}
		super.ShowDialog();
	};
	
	/**
	 * Disabled trigger templates get a suffix, so a disabled trigger named Daily shows as "Daily
	 * (" plus the item.disabled text and ")". Other templates show their plain name.
	 */
	protected String GetDisplayName(ReportUITemplate template) {
		if (!(template instanceof TriggerUITemplate)) {
			return template.GetName();
		}
		return  template.GetName() +
		(((TriggerUITemplate)template).IsEnabled() ? "" : " ("+LocalizedStrings.getString(mStrBundle, "item.disabled")+")");
	}
	
	/**
	 * With a stored id, the entry with that id is selected and the selection listener loads it; if
	 * no id matches, the selection is left unchanged. With -1, the first entry is selected and its
	 * full template is loaded here directly.
	 */
	protected void SelectInList()
	{
		if(mTemplates.size() > 0)
		{
			if(mSelectedTemplate != -1)
			{
				for(int i=0;i<mTemplates.size();i++)
				{
					ReportUITemplate template = (ReportUITemplate)mTemplates.get(i);
					if(template.GetId() == mSelectedTemplate)
					{
						mList.setSelectedItem(template);
					}
				}
			}
			else
			{
				//select index 0
				mList.setSelectedIndex(0);
				
				ReportUITemplate template = (ReportUITemplate)mTemplates.elementAt(0);
				// For triggers, the entry is cast to TriggerUITemplate to carry its enabled flag
				// into a TriggerReportTemplate; every other kind uses a plain ReportTemplate.
				if (mSuperType == 1)
					mTemplate = new TriggerReportTemplate(template.GetId(), template.GetName(), template.IsGlobal(), template.GetDescription(), ((TriggerUITemplate)template).IsEnabled());
				
				else
					mTemplate = new ReportTemplate(template.GetId(), template.GetName(), template.IsGlobal(), template.GetDescription());
				// Fills the template's settings from the application storage and the project
				// database, as ListSelection does, before the summary is rendered from it.
				mTemplate.load(AbstractApplication.GetApplicationStorage().getStorage(), this.mProject.GetProjectStorage().getDatabase(), this.mProject.getProjectName(), mProject.GetID());
				mSummary.setText(ReportUtils.reportSummaryHtml(mTemplate, true));		
				mSummary.setCaretPosition(0);
			}
		}		
	}
	
	/**
	 * An existing combo is emptied and refilled in mTemplates order; a new one is created only
	 * when none exists yet.
	 */
	private void FillList()
	{	
		if(mList == null)
		{
			mList = new JCombo();
			mList.setRenderer(new ListRenderer());
		}
		else
		{
			mList.removeAllItems();
		}
		
		for(int i=0;i<mTemplates.size();i++)
		{
			Object object = mTemplates.get(i);
			mList.addItem(object);
		}
		mList.repaint();
	}
	
	/**
	 * A null list becomes an empty Vector, so the size checks in ShowDialog and SelectInList keep
	 * working. The list is copied into a new Vector before NameComparator sorts it.
	 */
	protected void LoadList() 
	{
		ArrayList triggerList = null;
		if (mSuperType == 1)
			triggerList = ((Project)mProject).GetTriggerUITemplates();
		else if (mSuperType == 0)
			triggerList = AbstractApplication.GetApplicationStorage().getProjectTemplateList(((Project)mProject).GetID());	
		else
			triggerList = ((Project)mProject).GetExportUITemplates();
		if(triggerList == null)
		{
			mTemplates = new Vector();
		}
		else
		{
			mTemplates = new Vector(triggerList);
		}
		Collections.sort(mTemplates, new NameComparator());
	}
	
	/**
	 * The dialog hides while the template editor runs; passing null asks that editor for a new
	 * template. The list is then rebuilt so the new entry appears.
	 */
	protected void NewAction() 
	{
		setVisible(false);
		((Project)mProject).ShowReportTemplateDialog(null, mSuperType);
		LoadList();
		FillList();
		setVisible(true);
	}
	
	protected void EditAction()
	{
		setVisible(false);
		if (mTemplate == null)
		{
			return;
		}
		// The selected entry is captured before the list is rebuilt, so it can be reselected after
		// editing.
		ReportUITemplate temp = (ReportUITemplate)mList.getSelectedItem();
		((Project)mProject).ShowReportTemplateDialog(mTemplate, mSuperType);
		
		LoadList();
		FillList();
		if(temp != null)
		{
			mList.setSelectedItem(temp);
		}
		setVisible(true);
	}
	
	protected void DeleteAction()
	{
		if (mTemplate == null)
		{
			return;
		}
		// Deletion goes ahead only on an explicit Yes; No or closing the prompt keeps the
		// template.
		boolean value = (JOptionPane.showConfirmDialog( 
				this, LocalizedStrings.format(Application.getResourceBundle(),"manager.delete", mTemplate.getTemplateName()), 
				LocalizedStrings.getString(Application.getResourceBundle(),"warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION)	? true : false;
		if (value)
		{
			Application.GetApplicationStorage().deleteReportTemplate(mTemplate);
			// For triggers, the deleted template is also passed to saveReportTriggers with true.
			if (mSuperType == 1) {
				((Project)this.mProject).GetStorage().saveReportTriggers((TriggerReportTemplate)this.mTemplate, true);
			}
			
			LoadList();
			FillList();
			// Resetting to -1 makes SelectInList pick the first remaining entry. Once the last
			// template is gone, the dialog is hidden.
			mSelectedTemplate = -1;
			SelectInList();
			if(mTemplates.size() == 0)
			{
				this.setVisible(false);
			}
		}
	}
	
	/**
	 * Renames the current template, or with duplicate set stores a copy whose suggested name ends
	 * in " - Copy". Cancel or a blank name aborts. An invalid file name, or a name already used by
	 * a template of this kind, shows a warning and prompts again through a recursive call.
	 */
	protected void RenameAction(boolean duplicate)
	{
		if (mTemplate == null)
		{
			return;
		}
		ResourceBundle strBundle = Application.getResourceBundle();
		String s = null;
		boolean nameExists = false;
		String displayString = 	""; 
		if (mSuperType == 1) displayString = "new.trigger.name";
		else if (mSuperType == 2) displayString = "new.exportreport.name";
		else displayString = "new.report.name"; 
		String initialValue = (duplicate ? mTemplate.getTemplateName() + " - Copy" : mTemplate.getTemplateName());
		s = JOptionPane.showInputDialog(UserInterface.getMainFrame(), LocalizedStrings.getString(strBundle, displayString) , initialValue);
		
		if (s == null || s.trim().length() == 0)
		{
			return;
		}
		else if (! FileUtils.isValidFileName(s)) {
			JOptionPane.showMessageDialog(UserInterface.getMainFrame(), LocalizedStrings.getString(strBundle, "manager.namenotvalid"), LocalizedStrings.getString(strBundle, "warning"), JOptionPane.WARNING_MESSAGE);
			RenameAction(duplicate);
			return;
		}
		if (mSuperType == 0) {
			nameExists = ((Project)mProject).IsDuplicateReportTemplateName(s);
		}
		else if (mSuperType == 2){
			nameExists = ((Project)mProject).IsDuplicateExportReportTemplateName(s);
		}
		else {
			nameExists = ((Project)mProject).IsDuplicateTriggerTemplateName(s);
		}
		
		if (nameExists)
		{
			JOptionPane.showMessageDialog(UserInterface.getMainFrame(), LocalizedStrings.getString(strBundle, "duplicate.name"), LocalizedStrings.getString(strBundle, "warning"), JOptionPane.WARNING_MESSAGE);
			RenameAction(duplicate);
			return;
		}
		
		// An id of -1 makes store save the template as a new one instead of overwriting the
		// original.
		if (duplicate)
			mTemplate.setId(-1);
			
		// Generate-after-update ids are compared as strings, so the numeric id is converted first.
		// For a plain rename of such a template, the flag is cleared before store and set again
		// after it; a duplicate does not inherit the flag.
		Collection iDList = null;
		boolean inUse = false;
		iDList = AbstractApplication.GetApplicationStorage().getGenerateAfterUpdateTemplateIds(this.mProject.GetID());
		if(iDList != null)
			inUse = iDList.contains(String.valueOf(mTemplate.getId()));
		
		if (!duplicate && inUse) {
			AbstractApplication.GetApplicationStorage().setGenerateAfterUpdateTemplate(this.mProject.GetID(), this.mTemplate.getId(), false);
		}
		
		mTemplate.setTemplateName(s);
		mTemplate.setTemplateKindValue(mSuperType);  // set to this manager's super type
		mTemplate.store(this.mProject, AbstractApplication.GetApplicationStorage().getStorage());
		// Read after store, so the following SelectInList reselects the stored template by its
		// current id.
		mSelectedTemplate = mTemplate.getId();
		
		if (!duplicate && inUse) {
			AbstractApplication.GetApplicationStorage().setGenerateAfterUpdateTemplate(this.mProject.GetID(), this.mTemplate.getId(), true);
		}
		
		LoadList();
		FillList();
		SelectInList();
	}
	
	protected void GenerateAction()
	{
		if (mTemplate == null)
		{
			return;
		}
		((Project)mProject).GenerateReport(mTemplate);
	}
	
	/**
	 * EnableButtons runs first, so the buttons follow the selection even when it is empty. A null
	 * selection clears mTemplate, and the actions that check it then do nothing.
	 */
	public void ListSelection()
	{
		EnableButtons();
		ReportUITemplate item = (ReportUITemplate)mList.getSelectedItem();
		if(item == null)
		{
			mSummary.setText("");
			mTemplate = null;
			return;
		}
		if (mSuperType == 1)
			mTemplate = new TriggerReportTemplate(item.GetId(), item.GetName(), item.IsGlobal(), item.GetDescription(), ((TriggerUITemplate)item).IsEnabled());
		
		else
			mTemplate = new ReportTemplate(item.GetId(), item.GetName(), item.IsGlobal(), item.GetDescription());
		mTemplate.load(AbstractApplication.GetApplicationStorage().getStorage(), this.mProject.GetProjectStorage().getDatabase(), this.mProject.getProjectName(), mProject.GetID());		
		mSummary.setText(ReportUtils.reportSummaryHtml(mTemplate, true));
		mSummary.setCaretPosition(0);		
	}
	
	protected void PreviewAction()
	{
		if (mTemplate == null)
		{
			return;
		}
		PreviewReportTemplate((Project)mProject, mTemplate);
	}
	
	/**
	 * Works on a copy, so the selected template's own settings are untouched. The copy is set to
	 * save and open the result, with email, FTP and notification off, in temporary mode. Its name
	 * is the localized preview label followed by the current time in milliseconds, which keeps
	 * successive previews apart.
	 */
	static public void PreviewReportTemplate(Project project, ReportTemplate reportTemplate) 
	{
		ReportTemplate temp = null;
		if (reportTemplate instanceof TriggerReportTemplate) temp = new TriggerReportTemplate((TriggerReportTemplate)reportTemplate);
		else temp = new ReportTemplate(reportTemplate);		
		
		temp.setBoolFlag(true);
		temp.setSave(true);
		temp.setOpen(true);
		temp.setEmail(false);
		temp.setUseFtp(false);
		temp.setNotifyEmail(false);
		temp.setTempMode();
		temp.setNoResults(false);
		temp.setTemplateName((LocalizedStrings.getString(Application.getResourceBundle(), "button.preview")) +System.currentTimeMillis());
		temp.setAvailable(true);
		// Loaded with id -1 so the project data is read without replacing the copied selections,
		// then the original id is restored before generating.
		temp.setId(-1);
		temp.doLoadWithId(project.GetProjectStorage().getDatabase(), AbstractApplication.GetApplicationStorage().getStorage(), project.getProjectName(), project.GetID());
		temp.setId(reportTemplate.getId());			
		project.GenerateReport(temp);
	}
	
	/**
	 * Marks global templates with a localized suffix built once per renderer. A stored template
	 * counts as global when its templetized flag is set, and a list entry when IsGlobal holds.
	 * List entries go through GetDisplayName first, so a disabled global trigger shows both
	 * suffixes.
	 */
	class ListRenderer extends ReportTemplateListRenderer
	{		
		private final String kGlobal = " (" + LocalizedStrings.getString(mStrBundle, "global.template") + ")";		
		
		protected void SetText(AbstractReportTemplate template)
		{
			if(template == null)
			{
				return;
			}
			if(template.isTempletizedFlag())
			{
				setText(template.getTemplateName() + kGlobal);
			}
			else
			{
				super.SetText(template);
			}
		}
		
		protected void SetText(ReportUITemplate template)
		{
			if(template == null)
			{
				return;
			}
			if(template.IsGlobal())
			{
				setText(GetDisplayName(template) + kGlobal);
			}
			else
			{
				super.SetText(template);
			}
		}
	}		
}
