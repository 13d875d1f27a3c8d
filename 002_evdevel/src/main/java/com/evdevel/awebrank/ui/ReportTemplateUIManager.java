/*
 * Lists a project's report, trigger or export templates in a combo box and lets the user preview,
 * generate, create, edit, rename, duplicate or delete them; templateType fixes which kind at
 * construction. LoadList reads and sorts the templates into mTemplates, and FillList copies them
 * into mList. SelectInList or the item listener then turns the selected entry into a
 * ReportSettings held in mTemplate, which the actions work on. Actions that change templates
 * reload and refill the list afterwards, and mSelectedTemplate carries a template id across that
 * refill so the same entry can be reselected.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.TriggerTemplatesResultSet;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.reports.ChartReportSettings;
import com.evdevel.awebrank.reports.ReportSettings;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.data.RecipientSource;
import com.evdevel.ui.AbstractReportTemplateUIManager;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.util.FileUtil;
import com.evdevel.util.Messages;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

public class ReportTemplateUIManager extends AbstractReportTemplateUIManager
{
	private ReportSettings mTemplate;
	private int mSuperType; // 0 report, 1 trigger, 2 export
	/**
	 * Id to reselect after the list is rebuilt; -1 means select the first entry.
	 */
	private int mSelectedTemplate = -1;
	private ResourceBundle mStrBundle = AbstractApplication.GetResourceBundle();
	
	/**
	 * The item listener is attached only after FillList, so the entries added during construction
	 * do not reach ListSelection; SelectInList then builds mTemplate for the initial selection
	 * itself.
	 */
	public ReportTemplateUIManager(Project project, int templateType)
	{
		super(AbstractUserInterface.getMainFrame(), "", true, "");
		mSuperType = templateType;
		if(mSuperType == 1)
		{
			mListStringLbl.setText(Messages.getMessage(AbstractApplication.GetResourceBundle(), "trigger.template") + ":");
			setTitle(UserInterface.GetEnterpriseString(Messages.getMessage(AbstractApplication.GetResourceBundle(), "trigger.manager")));
		}
		else
		{
			mListStringLbl.setText(Messages.getMessage(AbstractApplication.GetResourceBundle(), "rep.template") + ":");
			setTitle(Messages.getMessage(AbstractApplication.GetResourceBundle(), "template.manager"));
		}
		mProject = project;
		LoadList();
		mList.setRenderer(new ListRenderer());
		FillList();
		
		mList.addItemListener(new ItemListener() 
	    {
	        public void itemStateChanged(ItemEvent e) 
	        {
	        	ListSelection();
	        }
	    });
	    
		SelectInList();
		EnableButtons();
	}
	
	/**
	 * A locked project shows nothing, and an empty list shows a warning specific to the template
	 * kind instead of the dialog.
	 */
	public void ShowDialog()
	{
		if (mProject.isLocked())
		{
			return;
		}

		if(mTemplates.size() == 0)
		{
			if(mSuperType == 1)
				JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(),
							Messages.getMessage(AbstractApplication.GetResourceBundle(), "no.triggers"),
							Messages.getMessage(AbstractApplication.GetResourceBundle(), "warning"),
							JOptionPane.WARNING_MESSAGE);
			else if(mSuperType == 2)
				JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(),
							Messages.getMessage(AbstractApplication.GetResourceBundle(), "no.exportreport.templates"),
							Messages.getMessage(AbstractApplication.GetResourceBundle(), "warning"),
							JOptionPane.WARNING_MESSAGE);
			else
				JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(),
						Messages.getMessage(AbstractApplication.GetResourceBundle(), "no.report.templates"),
						Messages.getMessage(AbstractApplication.GetResourceBundle(), "warning"),
						JOptionPane.WARNING_MESSAGE);
			return;
		}
		super.ShowDialog();
	}
	
	class ListRenderer extends AbstractReportTemplateUIManager.ReportTemplateListRenderer
	{
		/**
		 * Suffix appended to the names of global templates, built once per renderer.
		 */
		private final String kGlobal = " (" + Messages.getMessage(mStrBundle, "global.template") + ")";
		ListRenderer(){}
		/**
		 * Both overloads ignore null values, which a combo renderer receives when nothing is
		 * selected, and decorate only global entries; other entries keep the base renderer's text.
		 */
		protected void SetText(RecipientSource custom)
		{
			if(custom == null)
				return;
		    if(custom.isGlobal())
		    	this.setText(custom.getName() + kGlobal);
		    else
		    	super.SetText(custom);
		}
		
		protected void SetText(ReportUITemplate custom)
		{
			if(custom == null)
				return;
		    if(custom.IsGlobal())
		    	this.setText(GetDisplayName(custom) + kGlobal);
		    else
		    	super.SetText(custom);
		}
	}
	
	/**
	 * Disabled trigger templates get a disabled marker after their name; other templates show the
	 * plain name.
	 */
	protected String GetDisplayName(ReportUITemplate template)
	{
		if(template instanceof TriggerTemplatesResultSet.TriggerUITemplate)
			return template.GetName() + 
			(((TriggerTemplatesResultSet.TriggerUITemplate)template).IsEnabled() ? "" 
								: " (" + Messages.getMessage(mStrBundle, "item.disabled") + ")");
		return template.GetName();
	}
	
	/**
	 * Initializes list selection.
	 */
	protected void SelectInList()
	{
		// With a remembered id, the matching entry is selected and the item listener rebuilds
		// mTemplate if the selection changed; if no id matches, nothing is reselected. Without
		// one, the first entry is selected and mTemplate is built here directly, since addItem
		// already selected that entry and setSelectedIndex(0) may fire no event.
		if(mTemplates.size() > 0)
		{
			if(mSelectedTemplate != -1)
			{
				for(int i = 0; i < mTemplates.size(); ++i)
				{
					ReportUITemplate rt = (ReportUITemplate)mTemplates.get(i);
					if(rt.GetId() == mSelectedTemplate)
					{
						mList.setSelectedItem(rt);
					}
				}
				return;
			}
			else
			{
				mList.setSelectedIndex(0);
			}
			ReportUITemplate rt = (ReportUITemplate)mTemplates.elementAt(0);
			
			// Trigger templates need ChartReportSettings carrying the enabled flag; report and
			// export templates use plain ReportSettings.
			if(mSuperType == 1)
				mTemplate = new ChartReportSettings(rt.GetId(), rt.GetName(), rt.IsGlobal(), rt.GetDescription(),
					((TriggerTemplatesResultSet.TriggerUITemplate)rt).IsEnabled());
			else
				mTemplate = new ReportSettings(rt.GetId(), rt.GetName(), rt.IsGlobal(), rt.GetDescription());
			// The settings are initialised with the application preferences and the project's
			// report storage, data path and id before their description fills the summary box; the
			// caret is reset so the text shows from its start.
			mTemplate.initialize(AbstractApplication.GetApplicationStorage().getPreferences(),
					mProject.GetProjectStorage().getReportStorage(), mProject.getDataPath(), mProject.GetID());
			//display report description
			mSummary.setText(ReportUtils.describeReport(mTemplate, true));
			mSummary.setCaretPosition(0);
		}
	}

	/**
	 * Fill list with the loaded templates.
	 */
	private void FillList()
	{
		// Creates the combo with the renderer if it is absent, otherwise empties it; clearing and
		// re-adding items changes the selection, which reaches ListSelection through the item
		// listener once that is attached.
		if(mList == null)
		{
			mList = new JComboBox<>();
			mList.setRenderer(new ListRenderer());
		}
		else
		{
			mList.removeAllItems();
		}
		Object rt = null;
		
		for(int i = 0; i < mTemplates.size(); i++)
		{
			rt = mTemplates.get(i);
			mList.addItem(rt);
		}
		mList.repaint();
	}

	/**
	 * Load template list and sort it.
	 */
	protected void LoadList()
	{
		ArrayList list = null;

		// Type 1 reads trigger templates from the project, type 0 reads report templates from
		// application storage for this project's id, and any other value reads export templates.
		if(mSuperType == 1)
			list = ((Project)mProject).GetTriggerUITemplates();
		else if(mSuperType == 0)
			list = AbstractApplication.GetApplicationStorage().getTemplates(((Project)mProject).GetID());
		else
			list = ((Project)mProject).GetExportUITemplates();
		
		// A null result yields an empty list; otherwise the result goes into a new Vector, sorted
		// by name so the combo shows the same order.
		if (list == null)
		{
			mTemplates = new Vector<>();
		}
		else
		{
			mTemplates = new Vector<>(list);
		}
		Collections.sort(mTemplates, new AbstractReportTemplateUIManager.TemplateNameComparator());
	}

	/**
	 * Create a new report.
	 */
	protected void NewAction()
	{
		// The manager hides while the template editor runs with null settings, then rebuilds the
		// list so the new template can appear.
		setVisible(false);
		((Project)mProject).ShowReportTemplateDialog(null, mSuperType);
		LoadList();
		FillList();
		setVisible(true);
	}

	/**
	 * Edit current report.
	 */
	protected void EditAction()
	{
		setVisible(false);
		if (mTemplate == null)
		{
			return;
		}
		// The selected entry is remembered so it can be reselected after the list is rebuilt.
		ReportUITemplate selRep = (ReportUITemplate)mList.getSelectedItem();
		((Project)mProject).ShowReportTemplateDialog(mTemplate, mSuperType);
		LoadList();
		FillList();
		if(selRep != null)
			mList.setSelectedItem(selRep);
		setVisible(true);
	}

	/**
	 * Delete current report.
	 */
	protected void DeleteAction()
	{
		if (mTemplate == null)
		{
			return;
		}

		int option = JOptionPane.showConfirmDialog(this,
		        Messages.formatMessage(Application.GetResourceBundle(), "manager.delete", mTemplate.getName()),
		        Messages.getMessage(Application.GetResourceBundle(), "warning"),
		        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

		// 0 is JOptionPane.YES_OPTION.
		boolean deleteIt = option == 0;
		if (deleteIt)
		{
			// The template is removed from application storage; trigger templates are also removed
			// from the project's storage.
			Application.GetApplicationStorage().removeTemplate(mTemplate);
			if(mSuperType == 1)
			{
				//remove trigger template from the database as well
				((Project)mProject).GetStorage().removeTriggerTemplate((ChartReportSettings)mTemplate, true);
			}
			LoadList();
			FillList();
			// Clearing the remembered id makes SelectInList pick the first remaining entry, and
			// the dialog hides once no template is left.
			mSelectedTemplate = -1;
			SelectInList();
			if(mTemplates.size() == 0)
				setVisible(false);
		}
	}

	/**
	 * Rename current report.
	 */
	protected void RenameAction(boolean duplicate)
	{
		// With duplicate true, the prompt starts from the name plus ' - Copy'; otherwise it starts
		// from the current name.
		if (mTemplate == null)
		{
			return;
		}

		ResourceBundle _resourceBundle = Application.GetResourceBundle();

		String message = null;
		if(mSuperType == 1)
			message = "new.trigger.name";
		else if(mSuperType == 2)
			message = "new.exportreport.name";
		else
			message = "new.report.name";
		message = Messages.getMessage(_resourceBundle, message);
		String name = !duplicate ? mTemplate.getName() : (mTemplate.getName() + " - Copy");

		String newName = JOptionPane.showInputDialog(
				UserInterface.getMainFrame(),
				message, 
				name);

		// Cancel or a blank name returns without any change.
		if (newName == null || newName.trim().length() == 0)
		{
			return;
		}

		// An invalid or duplicate name shows a warning and prompts again by recursion, starting
		// from the original name, until an acceptable name is entered or the prompt is cancelled.
		if (!FileUtil.isValidFileName(newName))
		{
			JOptionPane.showMessageDialog(
			        UserInterface.getMainFrame(),
			        Messages.getMessage(_resourceBundle, "manager.namenotvalid"),
			        Messages.getMessage(_resourceBundle, "warning"),
			        JOptionPane.WARNING_MESSAGE);
			RenameAction(duplicate);
			return;
		}
		
		boolean duplicateName = false;

		// The duplicate check follows the template kind: 0 report, 2 export, any other value
		// trigger.
		if(mSuperType == 0) // report
			duplicateName = ((Project)mProject).IsDuplicateReportTemplateName(newName);
		else if(mSuperType == 2) //export
			duplicateName = ((Project)mProject).IsDuplicateExportReportTemplateName(newName);
		else
			duplicateName = ((Project)mProject).IsDuplicateTriggerTemplateName(newName);
		
		if (duplicateName)
		{
			JOptionPane.showMessageDialog(
			        UserInterface.getMainFrame(),
			        Messages.getMessage(_resourceBundle, "duplicate.name"),
			        Messages.getMessage(_resourceBundle, "warning"),
			        JOptionPane.WARNING_MESSAGE);
			RenameAction(duplicate);
			return;
		}
		// For a copy, the id is reset to -1 before save. After saving, the id is read back into
		// mSelectedTemplate so SelectInList reselects this template in the rebuilt list.
		if (duplicate)
			mTemplate.setTemplateId(-1);
		mTemplate.setName(newName);
		mTemplate.setType(mSuperType);
		mTemplate.save(mProject);
		mSelectedTemplate = mTemplate.getTemplateId();
		LoadList();
		FillList();
		SelectInList();
	}

	/**
	 * Generate the selected report.
	 */
	protected void GenerateAction()
	{
		if (mTemplate == null)
		{
			return;
		}

		((Project)mProject).GenerateReport(mTemplate);
	}
	
	/**
	 * this method is called when a new item is selected from the list of reports.
	 */
	public void ListSelection()
	{
		// Runs on each combo item event, selection and deselection alike. A null selection clears
		// the summary and mTemplate, which makes the actions that check mTemplate return early.
		EnableButtons();
		ReportUITemplate rt = (ReportUITemplate)mList.getSelectedItem();
		if (rt == null)
		{
			mSummary.setText("");
			mTemplate = null;
			return;
		}
		if(mSuperType == 1)
			mTemplate = new ChartReportSettings(rt.GetId(), rt.GetName(), rt.IsGlobal(), rt.GetDescription(),
				((TriggerTemplatesResultSet.TriggerUITemplate)rt).IsEnabled());
		else
			mTemplate = new ReportSettings(rt.GetId(), rt.GetName(), rt.IsGlobal(), rt.GetDescription());
		mTemplate.initialize(AbstractApplication.GetApplicationStorage().getPreferences(),
				mProject.GetProjectStorage().getReportStorage(), mProject.getDataPath(), mProject.GetID());
		//display report description
		mSummary.setText(ReportUtils.describeReport(mTemplate, true));
		mSummary.setCaretPosition(0);
	}
	
	/**
	 * Preview the selected template.
	 */
	protected void PreviewAction()
	{
		if (mTemplate == null)
		{
			return;
		}

		PreviewReportTemplate((Project)mProject, mTemplate);
	}

	/**
	 * Previews a new settings object built from the passed one. Display flags are forced on, and
	 * auto refresh and no-data are off. The name is the preview label plus the current
	 * milliseconds, so repeated previews get distinct temporary names.
	 */
	static public void PreviewReportTemplate(Project project, ReportSettings settings)
	{
		ReportSettings _settings = null;
		if(settings instanceof ChartReportSettings)
			_settings = new ChartReportSettings((ChartReportSettings)settings);
		else
			_settings = new ReportSettings(settings);
		_settings.setSummaryVisible(true);
		_settings.setLegendVisible(true);
		_settings.setChartVisible(true);
		_settings.setNoDataAllowed(false);
		_settings.setAutoRefresh(false);
		_settings.setSkipSave(false);
		_settings.resetDefaults();
		_settings.setSorted(false);
		String prefix = Messages.getMessage(Application.GetResourceBundle(), "button.preview") + 
			System.currentTimeMillis();
		_settings.setName(prefix);
		_settings.setTemporary(true);
		// The id stays -1 while initializeForPreview runs and is set back to the source template's
		// id just before the report is generated.
		_settings.setTemplateId(-1);

		_settings.initializeForPreview(project.GetProjectStorage().getReportStorage(),
				AbstractApplication.GetApplicationStorage().getPreferences(), project.getDataPath());
		
		_settings.setTemplateId(settings.getTemplateId());

		project.GenerateReport(_settings);
	}
}
