/*
 * Provides a dialog for creating or editing one project note: its date, query, search engine, URL
 * domain, priority and text. The constructors record the project and the owning NotesDialog, then
 * BuildConstructor seeds a fresh NoteRecord in add mode and builds the panels once. Each
 * ShowDialog call runs Refresh, which refills the three project combos from either the
 * NotesDialog's project info or the project's storage, selects the record's current values and
 * then shows the dialog. OK copies the selections back into mNoteRecord (all fields in add mode,
 * changed fields only in edit mode), and Cancel only hides; callers read IsOkAction and GetRecord
 * once the dialog is hidden.
 */
package com.evdevel.awebrank.ui.notes;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.project.NoteRecord;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.DomainComparator;
import com.evdevel.awebrank.ui.PageComparator;
import com.evdevel.awebrank.ui.QueryComparator;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.SEInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.SearchEngineComparator;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.awebrank.ui.reports.visibility.ReportVisibility;
import com.evdevel.project.ProjectStorage2;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.UIManager2;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Messages;
import com.imagine.component.calendar.CalendarComboBox;
import com.imagine.component.calendar.CalendarComponent;
import com.imagine.component.calendar.DateListener;
import com.imagine.component.calendar.renderers.CalendarRendererProviderRoundRect;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextPane;

public class EditNotesDialog extends EscapeDialog
{
	/**
	 * Source of project info for the combos and sort preferences: when its GetProjectInfo() is
	 * null, every fill and sort reads from mProject instead.
	 */
	private NotesDialog				mNotesDialog;
	private Project					mProject;
	/**
	 * Chooses between NewOkAction and EditOkAction on OK, and lets ShowNewNoteDialog proceed only
	 * when true.
	 */
	private boolean					mAddNoteMode;
	/**
	 * Reset to false on every ShowDialog and by Cancel; only OkAction sets it true.
	 */
	private boolean					mOkAction;
	/**
	 * Read while the panels are built, so a change made later through SetReadOnlyMode only shows
	 * on panels built afterwards, for example by UpdateUI.
	 */
	private boolean					mReadOnlyMode;
	private JTextPane				mMessagePane;
	private JComboBox				mPriorityCombo;
	private JComboBox				mPrjURLsCombo;
	/**
	 * Shared by all instances; orders the search engine keys before they are turned into names.
	 */
	private static SearchEngineComparator	mSEComparator	= new SearchEngineComparator();
	private static SearchEngineRegistry		mSEManager		= SearchEngineRegistry.getInstance();
	private JComboBox				mPrjSearchEnginesCombo;
	private JComboBox				mPrjKeywordsCombo;
	private CalendarComboBox		mCalendarComboBox;
	/**
	 * The record being shown and edited; the date listener and the OK handlers write straight into
	 * this object.
	 */
	private NoteRecord				mNoteRecord;
	/**
	 * True only for the JFrame constructors; it is what makes SetNewRecord pre-fill a new note
	 * from the report input panels.
	 */
	private boolean					mFrameParent;
	/**
	 * Window the dialog is centred on in ShowDialog.
	 */
	private Component				mDialogParent;
	private final static ResourceBundle mStrBundle = Application.GetResourceBundle();

	private final static String kTwoDots = " : ";
	/**
	 * These labels are looked up once, when the class loads, and are shared by the static
	 * renderers.
	 */
	private final static String kAllPrjURLs = Messages.getMessage(mStrBundle,"all.project.urls");
	private static final String kAllPrjKeywords = Messages.getMessage(mStrBundle,"all.queries");
	private static final String kAllPrjSearchEngines = Messages.getMessage(mStrBundle,"all.ses");
	
	public EditNotesDialog(NotesDialog parent,boolean addMode,Project project)
	{
		this(parent,addMode,false,project);
	}
	public EditNotesDialog(NotesDialog dialog,boolean addMode,boolean readOnlyMode,Project project)
	{
		// The title depends on add or edit mode; the project, notes dialog and read-only flag must
		// all be set before BuildConstructor, because building the panels reads them.
		super(dialog,addMode ? Messages.getMessage(mStrBundle,"notes.add.title") 
				: Messages.getMessage(mStrBundle,"notes.edit.title"),true);
		mProject = project;
		mNotesDialog = dialog;
		mFrameParent = false;
		mReadOnlyMode = readOnlyMode;
		BuildConstructor(dialog,addMode);
	}
	public void SetReadOnlyMode(boolean readonly)
	{
		mReadOnlyMode = readonly;
	}
	/**
	 * Constructor with a frame parent; creates a notes dialog when none is given
	 */
	public EditNotesDialog(JFrame parent,NotesDialog dialog,boolean addMode,Project project)
	{
		// The frame-parent path leaves mReadOnlyMode at its default of false, so this dialog
		// always has an OK button and an editable date.
		super(parent,addMode ? Messages.getMessage(mStrBundle,"notes.add.title") 
				: Messages.getMessage(mStrBundle,"notes.edit.title"),true);
		mFrameParent = true;
		mProject = project;
		// Without a notes dialog, a new NotesDialog is made for the project; the combo fill and
		// sort methods call mNotesDialog.GetProjectInfo(), so this field must not stay null.
		if(dialog == null)
			mNotesDialog = new NotesDialog(mProject);
		else
			mNotesDialog = dialog;
		BuildConstructor(parent,addMode);
	}
//	The same as upper but without a notes dialog
	public EditNotesDialog(JFrame parent,boolean addMode,Project project)
	{
		this(parent,null,addMode,project);
	}
	public void ShowDialog()
	{
		mOkAction = false;
		// A dialog with no record does nothing; in edit mode the record has to come from
		// ShowEditNoteDialog or SetNoteRecord first.
		if (mNoteRecord == null)
			return;
		Refresh();
		this.pack();
		// The fixed size replaces the packed size, so pack here only lays out the components.
		this.setSize(370,400);
		this.setLocationRelativeTo(mDialogParent);
		this.setVisible(true);
	}

	public void ShowNewNoteDialog(boolean setNewRecord)
	{
		// In edit mode this call does nothing; with setNewRecord false it shows whatever record is
		// already held.
		if (!mAddNoteMode)
			return;
		if (setNewRecord)
			SetNewRecord();
		ShowDialog();
	}

	public void ShowEditNoteDialog(NoteRecord record)
	{
		mNoteRecord = record;
		ShowDialog();
	}

	public void SetNoteRecord(NoteRecord record)
	{
		mNoteRecord = record;
	}
	public boolean IsOkAction()
	{
		return mOkAction;
	}
	public NoteRecord GetRecord()
	{
		return mNoteRecord;
	}
	/**
	 * Shared by the constructors and UpdateUI; in add mode the new record is made before the
	 * panels are built, and Refresh later loads it into the controls.
	 */
	private void BuildConstructor(Component parent,boolean addNoteMode)
	{
		mDialogParent = parent;
		mOkAction = false;
		mAddNoteMode = addNoteMode;
		if(mAddNoteMode)
			SetNewRecord();
		BuildDialog();
	}
	private void SetNewRecord()
	{
		// The note is dated today as a Julian day number and starts with all queries, search
		// engine id -2, all URLs and normal priority.
		int jday = new JulianDay(new Date()).GetJulianDay();
		mNoteRecord = new NoteRecord(jday,NoteRecord.ALL_QUERIES,-2,
									 NoteRecord.ALL_URLS,NoteRecord.NORMAL_PRIORITY);
		if(mFrameParent)
		{
//			get active visibility from UIManager
			int act_visibility = 0;
			Object active_visibility = UIManager2.getInstance().getActiveVisibility();
			// A ReportVisibility as the active view switches to the secondary keyword panel and
			// the multi-select search engine panel; any other view uses the default panels.
			if(active_visibility instanceof ReportVisibility)
				act_visibility = 1;
			else
				act_visibility = 0;	
//			query
			Query q = null;
			AbstractList queries = null;
			if(act_visibility == 0)
			{
				KeywordInputPanel keyinputPanel = KeywordInputPanel.getInstance(mProject);		
//				no queries copied: use the selected query
				if((keyinputPanel.getQueriesCopy() == null) || (keyinputPanel.getQueriesCopy().size() == 0))
				{
					q = keyinputPanel.getSelectedQuery();
				}
				else
				{
					queries = keyinputPanel.getQueriesCopy();
					if(queries != null)
					{
						int size = queries.size();
						if(size == 1)	
							q = (Query)queries.get(0);
					}
				}
			}
			else
			{		
				KeywordInputPanel keyinputPanel = KeywordInputPanel.getSecondaryInstance(mProject);
				queries = keyinputPanel.getQueriesCopy();
				if(queries != null)
				{
					int size = queries.size();
					if(size == 1)
						q = (Query)queries.get(0);
				}
			}
//			search engine
			int searchEngineID = -2;
			if(act_visibility == 0)
			{
				// The single-select panel supplies its selected id directly.
				searchEngineID = SEInputPanel.getDefault(mProject).getSelectedSEId();
			}	
			else
			{
				SEInputPanel searchEngineInput = SEInputPanel.getMultiSelect(mProject);
				int nrSearchEngines = searchEngineInput.getSelectedIds().size();				
				Collection keySearchEngines = mProject.GetSearchEngines(null).GetValues("1");
				if(keySearchEngines != null)
				{
					Collection searchEngines = keySearchEngines;
					// A specific engine is stored only when the selection does not cover every
					// project engine: with 3 project engines and 1 selected, that id is kept; with
					// all 3 selected, the id stays -2.
					if(nrSearchEngines != searchEngines.size())
						searchEngineID = (Integer)(searchEngineInput.getSelectedIds()).toArray()[0];	
				}
			}
//			urls	
			DomainPage domainPage = null;
			DomainValue domain = null;
			
			Collection allUrls = mProject.GetDomainPages(null);
			AbstractList urls = URLInputPanel.getInstance(mProject).getSelectedPages();
			if(urls != null)
			{
				int nrUrls = urls.size();
				int nrAllUrls = allUrls != null ? allUrls.size() : 0;
				// A URL is kept only for a single selected page out of several project pages: 1 of
				// 4 pages selected takes that page's domain, while 1 of 1 leaves domain null.
				if(allUrls != null && nrUrls == 1 && nrUrls != nrAllUrls)	
				/*save only 1 url at a time*/
				{			
					DomainPage page = (DomainPage)urls.get(0);
					domainPage = page;
				}
			}
			if(domainPage != null)
				domain = domainPage.GetDomain();
			// A null query or null domain is stored as is; Refresh later treats a null query like
			// the all-queries case and a null domain by resetting the status.
			mNoteRecord.setQuery(q);
			mNoteRecord.setSearchEngineId(searchEngineID);
			mNoteRecord.setDomainValue(domain);
		}
	}
	/**
	 * The fields and date sit at the top, the message text fills the centre, and the buttons sit
	 * at the bottom.
	 */
	private void BuildDialog()
	{
		JPanel dialogPane = (JPanel) this.getContentPane();
		dialogPane.setLayout(new BorderLayout());
		
		dialogPane.add(GetNoteRecordPanel(),BorderLayout.NORTH);
		dialogPane.add(GetMessageTextPanel(),BorderLayout.CENTER);
		dialogPane.add(GetButtonsPanel(),BorderLayout.SOUTH);
	}
	private JPanel GetUpdateNoteDatePanel()
	{
		JPanel datePanel = new JPanel(new FlowLayout());
		datePanel.setBorder(BorderFactory.createEmptyBorder());
		// The calendar uses the application's date format.
		mCalendarComboBox = new CalendarComboBox();
		CalendarComponent comp = mCalendarComboBox.getCalendarComponent();
		comp.setCalendarRendererProvider(new CalendarRendererProviderRoundRect());
		mCalendarComboBox.setDateFormat(AbstractApplication.GetDateFormatter().getDateFormat());
		datePanel.add(mCalendarComboBox);
		// In read-only mode no listener is added, so picking a date changes only the display and
		// not the record.
		if(!mReadOnlyMode)
		{
			comp.addDateListener(new DateListener()
			{
				public void dateChanged(Date date)
				{
					// A picked date is written to the record at once, before OK. The status
					// becomes 0 unless it is -1, which is left as it is.
					mNoteRecord.setJulianDay(new JulianDay(date).GetJulianDay());
					if (mNoteRecord.getStatus() != -1 )
						 mNoteRecord.setStatus(0);
					else
						 mNoteRecord.setStatus(-1);
					mCalendarComboBox.revalidate();
					mCalendarComboBox.repaint();
				}
			});
		}
		return datePanel;	
	}
	
	private JPanel GetNoteRecordPanel()
	{
		// Six grid rows: date, query, search engine, URL and priority each have a right-aligned
		// label in column 0 and a control in column 1 with weight 1, and the message label sits in
		// row 5.
		JPanel notePanel = new JPanel(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
		JLabel dateText = new JLabel(Messages.getMessage(mStrBundle,"chart.date") + kTwoDots);
		Font font = dateText.getFont();
		// The labels use the default font one point larger, in the same style.
		Font boldFont = new Font(font.getName(), font.getStyle(),font.getSize() + 1);
		dateText.setFont(boldFont);
		gc.gridx = 0;
		gc.gridy = 0;
		gc.weightx = 0;
		gc.anchor = GridBagConstraints.EAST;
		gc.fill = GridBagConstraints.NONE;
		gc.insets = new Insets(4,2,2,2);
		notePanel.add(dateText,gc);
		
		gc.anchor = GridBagConstraints.WEST;
		gc.gridx = 1;
		gc.weightx = 1.0;
		gc.gridy = 0;
		notePanel.add(GetUpdateNoteDatePanel(),gc);
		
		JLabel querieLabel = new JLabel(Messages.getMessage(mStrBundle,"query.title") + kTwoDots);
		querieLabel.setFont(boldFont);
		gc.gridx = 0;
		gc.insets = new Insets(0,2,2,4);
		gc.gridy = 1;
		gc.weightx = 0;
		gc.anchor = GridBagConstraints.EAST;
		gc.fill = GridBagConstraints.NONE;
		notePanel.add(querieLabel,gc);
		
		// Holds Query objects, with NoteRecord.ALL_QUERIES first; it is filled on each Refresh and
		// not here.
		mPrjKeywordsCombo = new JComboBox();
		mPrjKeywordsCombo.setFocusable(false);
		mPrjKeywordsCombo.setRenderer(new KeywordsValuesRenderer());
		mPrjKeywordsCombo.setFocusable(false);
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.gridx = 1;
		gc.weightx = 1.0;
		gc.gridy = 1;
		notePanel.add(mPrjKeywordsCombo,gc);
		
		JLabel displayDateLabel = new JLabel(Messages.getMessage(mStrBundle,"se.title") + kTwoDots);
		displayDateLabel.setFont(boldFont);
		gc.insets = new Insets(4,2,2,4);
		gc.gridx = 0;
		gc.gridy = 2;
		gc.weightx = 0;
		gc.anchor = GridBagConstraints.EAST;
		gc.fill = GridBagConstraints.NONE;
		notePanel.add(displayDateLabel,gc);
		
		// Holds search engine name strings, not ids, so selection and OK work through those
		// strings.
		mPrjSearchEnginesCombo = new JComboBox();
		mPrjSearchEnginesCombo.setFocusable(false);
		mPrjSearchEnginesCombo.setRenderer(new SEValuesRender());
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.gridx = 1;
		gc.weightx = 1.0;
		gc.gridy = 2;
		notePanel.add(mPrjSearchEnginesCombo,gc);
		
		JLabel urlLabel = new JLabel(Messages.getMessage(mStrBundle,"url.title") + kTwoDots);
		urlLabel.setFont(boldFont);
		gc.gridx = 0;
		gc.gridy = 3;
		gc.weightx = 0;
		gc.anchor = GridBagConstraints.EAST;
		gc.fill = GridBagConstraints.NONE;
		notePanel.add(urlLabel,gc);
		
		mPrjURLsCombo = new JComboBox();
		mPrjURLsCombo.setFocusable(false);
		mPrjURLsCombo.setRenderer(new URLValuesRenderer());
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.gridx = 1;
		gc.weightx = 1.0;
		gc.gridy = 3;
		notePanel.add(mPrjURLsCombo,gc);
		
		JLabel priorityLabel = new JLabel(Messages.getMessage(mStrBundle,"keywords.title.custom") + kTwoDots);
		priorityLabel.setFont(boldFont);
		gc.gridx = 0;
		gc.gridy = 4;
		gc.weightx = 0;
		gc.anchor = GridBagConstraints.EAST;
		gc.fill = GridBagConstraints.NONE;
		notePanel.add(priorityLabel,gc);
		
		// The priority values never change, so this combo is filled once here; the other combos
		// are refilled on each Refresh.
		mPriorityCombo = new JComboBox();
		mPriorityCombo.setFocusable(false);
		mPriorityCombo.setRenderer(new PriorityValuesRender());
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.gridx = 1;
		gc.weightx = 1.0;
		gc.gridy = 4;
		notePanel.add(mPriorityCombo,gc);
		FillPriorityCombo();

		
		JLabel messLabel = new JLabel(Messages.getMessage(mStrBundle,"notes.message"));
		messLabel.setFont(boldFont);
		gc.insets = new Insets(6,4,2,4);
		gc.gridx = 0;
		gc.gridy = 5;
		gc.weightx = 0;
		gc.anchor = GridBagConstraints.EAST;
		gc.fill = GridBagConstraints.HORIZONTAL;
		notePanel.add(messLabel,gc);
			
		return notePanel;
	}

	private JPanel GetMessageTextPanel()
	{
		mMessagePane = new JTextPane();
		JPanel messPanel = new JPanel(new GridBagLayout());
		messPanel.setBorder(BorderFactory.createEmptyBorder());
			
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridy = 0;
		gc.gridx = 0;
		gc.insets = new Insets(4,4,4,4);
		gc.fill = GridBagConstraints.BOTH;
		gc.weighty = 2;
		gc.weightx = 2;
			
		// This text pane is the one placed in the scroll pane and kept in mMessagePane, and it
		// gets a 12-point font of the default face and style.
		mMessagePane = new JTextPane();
		Font font = mMessagePane.getFont();
		mMessagePane.setFont(new Font(font.getName(),font.getStyle(),12));
		messPanel.add(new CustomScrollPane(mMessagePane),gc);
		return messPanel;
	}
	private void FillPriorityCombo()
	{
		// The order 0, -1, 1 fixes the combo indices 0, 1 and 2 that Refresh uses to select a
		// priority.
		mPriorityCombo.addItem(Integer.valueOf(0));
		mPriorityCombo.addItem(Integer.valueOf(-1));
		mPriorityCombo.addItem(Integer.valueOf(1));
	}
	private void FillProjectComboDomains()
	{
		mPrjURLsCombo.removeAllItems();
		ArrayList prjValues = null;
		// Without project info, the domains come from the project storage's reversed map, in the
		// order of its reversed keys; with project info, its URL list is used.
		if(mNotesDialog.GetProjectInfo() == null)
		{
				DomainsResultSet	domains = mProject.GetStorage().getDomains(null);
				Set ids = domains.GetKeysReversed();
				Iterator it = ids.iterator();
				while(it.hasNext())
				{
					Integer id = (Integer)it.next();
					if(prjValues == null)
						prjValues = new ArrayList();
					prjValues.add(domains.GetValueReversed(id));
				}
			}
			else
				prjValues = mNotesDialog.GetProjectInfo().GetURLs();		
		if(prjValues != null)
		{
			// First the domains are ordered by the project's URL sort preference, then each
			// domain's page list is sorted in place with PageComparator, which changes those
			// DomainValue lists themselves.
			SortDomains(prjValues);
			List projectURLs = prjValues;
//			sort the list of pages for every domain id
			Iterator it = projectURLs.iterator();
			DomainValue value;
			ArrayList sortedValues = null;
			PageComparator pageComp = new PageComparator();
			sortedValues = new ArrayList();
			while(it.hasNext())
			{
				value = (DomainValue)it.next();
				Collections.sort(value.GetPages(),pageComp);	
				sortedValues.add(value);
			}
			it = null;
			// The all-URLs entry always comes first and is the only entry when the project has no
			// domains.
			mPrjURLsCombo.addItem(NoteRecord.ALL_URLS);	
			for(it=sortedValues.iterator();it.hasNext();)
			{
				value = (DomainValue)it.next();
				mPrjURLsCombo.addItem(value);
			}				
		}
		else			
			mPrjURLsCombo.addItem(NoteRecord.ALL_URLS);
	}
	private void FillProjectComboSearchEngines()
	{
		mPrjSearchEnginesCombo.removeAllItems();
		Collection prjValues = null;
		ArrayList searchEngines = new ArrayList();
		if(mNotesDialog.GetProjectInfo() == null)
			prjValues = mProject.GetSearchEngines(null).GetValues("1");
		else
			prjValues = mNotesDialog.GetProjectInfo().GetSearchEngines();	
		if(prjValues != null)
			searchEngines.addAll(prjValues);
		// The "all search engines" label is always the first item, even when no engines are found.
		mPrjSearchEnginesCombo.addItem(kAllPrjSearchEngines);
		if(prjValues != null)
		{
			Collections.sort(searchEngines,mSEComparator);	
			for(Iterator it=searchEngines.iterator();it.hasNext();)
			{		
				String key = (String)it.next();
				// Each key is parsed in base 10 and shown as the registry's name, for example key
				// "12" becomes getName(12); a non-numeric key would throw NumberFormatException.
				mPrjSearchEnginesCombo.addItem(mSEManager.getName(Integer.parseInt(key,10)));
			}		
		}		
	}
	private void FillProjectComboKeywords()
	{
		mPrjKeywordsCombo.removeAllItems();	
		List prjValues = null;
		if(mNotesDialog.GetProjectInfo()==null)
			prjValues = mProject.GetQueries(null).GetValues(IntegerUtils.toText(1));
		else
			prjValues = mNotesDialog.GetProjectInfo().GetKeywords();
		if(prjValues != null)
		{
			
			SortQueries(prjValues);
			List projectQueries = prjValues;
			mPrjKeywordsCombo.addItem(NoteRecord.ALL_QUERIES);	
			Iterator it=projectQueries.iterator();
			while(it.hasNext())
			{
				Query query = (Query)it.next();
				mPrjKeywordsCombo.addItem(query);
			}				
		}
		else
			mPrjKeywordsCombo.addItem(NoteRecord.ALL_QUERIES);
	}

	private JPanel GetButtonsPanel()
	{
		JPanel parPanel = new JPanel(new BorderLayout());;
		
		JPanel panel = new JPanel(new FlowLayout());
		JButton okButton;
		// In read-only mode only Cancel is shown; the button row is pushed to the right edge with
		// BorderLayout.EAST.
		if(!mReadOnlyMode)
		{
			okButton = new JButton(UserInterface.okButtonText);
			okButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					OkAction();
				}		
			});
			panel.add(okButton);
		}
		JButton cancelButton = new JButton(UserInterface.cancelButtonText);
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				CancelAction();
			}
		});
		panel.add(cancelButton);
		parPanel.add(panel, BorderLayout.EAST);
		return parPanel;
	}
	private void CancelAction()
	{
		mOkAction = false;
		this.setVisible(false);
	}
	private void OkAction()
	{
		// The flag is set before the record is updated, and the dialog is hidden only after the
		// record holds the new values.
		mOkAction = true;
		if(mAddNoteMode) /*add note dlg*/
			NewOkAction();
		else				/*edit note dlg*/
			EditOkAction();
		this.setVisible(false);
	}
	private void NewOkAction()
	{
		// In add mode every field is copied with no comparison; the keyword and URL combo items
		// are cast directly, so the "all" entries must themselves be a Query and a DomainValue.
		Query q = (Query)mPrjKeywordsCombo.getSelectedItem();
		mNoteRecord.setQuery(q);
		// The search engine id is the hashCode of the selected name string. Only when the registry
		// contains that value is it stored; otherwise, as for the "all search engines" label, -2
		// is stored.
		int seId = ((String)mPrjSearchEnginesCombo.getSelectedItem()).hashCode();
		if(SearchEngineRegistry.getInstance().contains(seId))		
			mNoteRecord.setSearchEngineId(seId);
		else
			mNoteRecord.setSearchEngineId(-2);
		DomainValue dv = (DomainValue)mPrjURLsCombo.getSelectedItem();
		mNoteRecord.setDomainValue(dv);
		int priority = ((Integer)mPriorityCombo.getSelectedItem()).intValue();
		mNoteRecord.setPriority(priority);
		String newNoteText = mMessagePane.getText();
		mNoteRecord.setText(newNoteText);
	}
	private void EditOkAction()
	{
		// Each field is compared with the record and written only if it differs; any difference
		// marks the note for recalculation.
		boolean recalculate = false;
		Query q = (Query)mPrjKeywordsCombo.getSelectedItem();
		// Id -2 marks the all-queries entry: the record is switched to ALL_QUERIES only if it held
		// a specific query.
		if(q.GetID() == -2)
		{
			if(mNoteRecord.getQuery().GetID() != -2)
			{
				recalculate = true;
				mNoteRecord.setQuery(NoteRecord.ALL_QUERIES);
			}
		}
		else if(mNoteRecord.getQuery().GetID() != q.GetID())
		{
				recalculate = true;
				mNoteRecord.setQuery(q);
		}
		// The same name-hashCode lookup as in NewOkAction is used. A registered id replaces a
		// different stored id; an unregistered value sets -2 unless the stored id is -1.
		int seId = ((String)mPrjSearchEnginesCombo.getSelectedItem()).hashCode();
		if(SearchEngineRegistry.getInstance().contains(seId))
		{
			if(seId != mNoteRecord.getSearchEngineId())
			{
				recalculate = true;
				mNoteRecord.setSearchEngineId(seId);
			}
		}
		else
		{				
//			all search engines option selected from combo
			if(mNoteRecord.getSearchEngineId() != -1)
			{
				recalculate = true;
				mNoteRecord.setSearchEngineId(-2);
			}
		}
		DomainValue dv = (DomainValue)mPrjURLsCombo.getSelectedItem();
		int dvId = dv.GetId();
		// Id -2 marks the all-URLs entry, which replaces the record's domain unless the stored
		// domain id is -1; any other id replaces a domain with a different id.
		if(dvId == -2)
		{
//			all urls option selected from combo
			if(mNoteRecord.getDomainValue().GetId() != -1)
			{
				recalculate = true;
				mNoteRecord.setDomainValue(NoteRecord.ALL_URLS);
			}
		}
		else 
		{
			if (mNoteRecord.getDomainValue().GetId() != dvId)
			{
				recalculate = true;
				mNoteRecord.setDomainValue(dv);
			}		
		}
		int newPriority = ((Integer)mPriorityCombo.getSelectedItem()).intValue();
		if(newPriority != mNoteRecord.getPriority())
		{
			recalculate = true;
			mNoteRecord.setPriority(newPriority);
		}
		String newNoteText = mMessagePane.getText();
		if (!mNoteRecord.getText().equals(newNoteText))
		{
			recalculate = true;
			mNoteRecord.setText(newNoteText);
		}
		// The status is reset to 0 only for notes with a database id other than -1. For example,
		// changing priority from 0 to 1 on a note with database id 5 sets its status to 0.
		if (recalculate == true && mNoteRecord.getDbId() != -1)
		{
			mNoteRecord.setStatus(0);
		}
	}
	public void UpdateUI(boolean addMode)
	{
		// Rebuilds the panels and, in add mode, starts a new record; centring then uses the notes
		// dialog.
		BuildConstructor(mNotesDialog,addMode);
	}
	private void Refresh()
	{
		// Combos are filled before selecting, since setSelectedItem needs the item to be present;
		// the query, search engine and URL selections rely on equality with the combo items.
		mCalendarComboBox.setDate(mNoteRecord.getJulianDay());
		FillProjectComboKeywords();
		Query q = mNoteRecord.getQuery();
		// A null or all-queries query leaves the default first entry selected and sets status 0,
		// unless the status is -1.
		if(q != null && q.GetID() != -2)
			mPrjKeywordsCombo.setSelectedItem(q);
		else if(mNoteRecord.getStatus() != -1)
			mNoteRecord.setStatus(0);
		FillProjectComboSearchEngines();
		// Id -1 skips engine selection, so the combo stays on its first "all" entry.
		if(mNoteRecord.getSearchEngineId() != -1)
		{
			int SeId = mNoteRecord.getSearchEngineId();
			if(mNotesDialog.GetProjectInfo() == null)
			{
				// With no project info, the engine is selected only when the project storage
				// reports state 1 for it; any other state leaves the combo unchanged and sets
				// status 0, unless the status is -1.
				int state = mProject.GetStorage().getSearchEngineStateById(SeId);	
				if(state == 1)
				{
					String seName =	mSEManager.getName(SeId);
					mPrjSearchEnginesCombo.setSelectedItem(seName);
				}
				else
				{
					if(mNoteRecord.getStatus() != -1)
						mNoteRecord.setStatus(0);
				}
			}
			else
			{
				String seName =	mSEManager.getName(SeId);
				mPrjSearchEnginesCombo.setSelectedItem(seName);
			}		
		}	
		FillProjectComboDomains();
		// An all-URLs domain (id -2) keeps the first entry. A null domain sets status 0 unless the
		// status is -2. Any other domain is selected by value.
		if(mNoteRecord.getDomainValue() == null || mNoteRecord.getDomainValue().GetId() != -2)
		{
			DomainValue domainValue = mNoteRecord.getDomainValue();
			if(domainValue == null)
			{
				if(mNoteRecord.getStatus() != -2)
					mNoteRecord.setStatus(0);
			}
			else
			{
				mPrjURLsCombo.setSelectedItem(domainValue);
			}
		}
		
		int priority = mNoteRecord.getPriority();
		
		// The priority is mapped to the indices set by FillPriorityCombo: -1 to 1, 0 to 0, 1 to 2.
		// Any other value leaves the previous selection.
		if(priority == -1)
			mPriorityCombo.setSelectedIndex(1);
		else if(priority == 0)
			mPriorityCombo.setSelectedIndex(0);
		else if(priority == 1)
			mPriorityCombo.setSelectedIndex(2);
		mMessagePane.setText(mNoteRecord.getText());
	}
	/**
	 * Shows each priority integer as its NotesDialog label; unselected rows are coloured by the
	 * NoteRecord priority colours, with normal colour for 0 and any other value.
	 */
	private static class PriorityValuesRender extends DefaultListCellRenderer
	{
		@Override
		public Component getListCellRendererComponent(JList list,Object value,int index,boolean isSelected,boolean cellHasFocus)
		{
			int priority = ((Integer)value).intValue();
			if(priority == 0)
				setText(NotesDialog.kNormal);
			else if(priority == -1)
				setText(NotesDialog.kImportant);
			else if(priority == 1)
				setText(NotesDialog.kTODO);
			if (isSelected)
			{
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			}
			else
			{
				setBackground(list.getBackground());
				if(priority == -1)
					setForeground(NoteRecord.IMPORTANT_COLOR);
				else if(priority == 1)
					setForeground(NoteRecord.TODO_COLOR);
				else
					setForeground(NoteRecord.NORMAL_COLOR);
			}
			return this;
		}
	}
	private static class KeywordsValuesRenderer extends DefaultListCellRenderer
	{
		public  KeywordsValuesRenderer()
		{
			
		}
		@Override
		public Component getListCellRendererComponent(JList list,Object value,int index,boolean isSelected,boolean cellHasFocus)
		{
			// The all-queries entry, with id -2, shows the shared label in the list's colour; real
			// queries show their name in their own colour.
			Query q = (Query)value;
			
			if (q.GetID() != -2)
				setText(q.GetName());
			else
				setText(kAllPrjKeywords);	
			
			if (isSelected)
			{
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			}
			else
			{
				setBackground(list.getBackground());
				if (q.GetID() == -2)
					setForeground(list.getForeground());
				else
					setForeground(q.GetColor());
			}
			return this;
		}
	}
	private static class SEValuesRender extends DefaultListCellRenderer
	{
		public SEValuesRender()
		{
			
		}
		@Override
		public Component getListCellRendererComponent(JList list,Object value,int index,boolean isSelected,boolean cellHasFocus)
		{
			// Each call returns a new opaque JLabel rather than this renderer, so the background
			// colours set below are painted.
			String seKey = (String)value;
			JLabel label = new JLabel(seKey);
			label.setOpaque(true);
			
			try
			{
				// When the registry finds a name for the string, it also supplies an icon. Any
				// exception keeps the plain text, so the "all search engines" label still renders.
				String name = mSEManager.findName(seKey);
				if (name != null)
				{
					label.setText(name);
					label.setIcon(mSEManager.getSearchEngine(seKey).GetImage(mSEManager.getName(seKey.hashCode())));
				}
			}
			catch	(Exception e)
			{}
			if (isSelected)
			{
				label.setForeground(list.getSelectionForeground());
				label.setBackground(list.getSelectionBackground());
			}
			else
			{
				label.setBackground(list.getBackground());
				label.setForeground(list.getForeground());
			}
			return label;
		}
	}
	private static class URLValuesRenderer extends DefaultListCellRenderer
	{
		public URLValuesRenderer()
		{
			
		}
		@Override
		public Component getListCellRendererComponent(JList list,Object value,int index,boolean isSelected,boolean cellHasFocus)
		{
			DomainValue dv = (DomainValue)value;
			
			// A null domain or id -2 shows the all-URLs label. The domain colour is used for every
			// non-null value when the row is not selected.
			if (dv != null && dv.GetId() != -2)
				setText(dv.GetDomain());
			else
				setText(kAllPrjURLs);
			if (isSelected)
			{
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			}
			else
			{
				setBackground(list.getBackground());
				if(dv != null)
				{
					setForeground(dv.GetColor());
				}
				else
					setForeground(list.getForeground());
			}
			return this;
		}
	}
	/*sort urls before display in the combo*/
	private void SortDomains(ArrayList urls)
	{
		// The defaults are criterion 0 and ascending. Storage gives these as an int and a boolean.
		// Project info gives them as strings, where only "1" means ascending; for example,
		// "urls.order" = "0" sorts in descending order.
		int orderUrls = 0;
		boolean ascending = true;
		
		if (mNotesDialog.GetProjectInfo() == null)
		{
			ProjectStorage2 storage = mProject.GetProjectStorage();
			orderUrls = storage.getInt("urls.crit",0);
			ascending = storage.getBoolean("urls.order",true);
		}
		else
		{
			String s = ProjectStorage.getPreference("urls.crit",mNotesDialog.GetProjectInfo().GetPreferences());
			if (s != null)
				orderUrls = Integer.parseInt(s);
			s = ProjectStorage.getPreference("urls.order",mNotesDialog.GetProjectInfo().GetPreferences());
			if (s != null)
				ascending = Integer.parseInt(s) == 1;		
		}	
		// The list is sorted in place, so FillProjectComboDomains continues with the sorted list.
		DomainComparator domainComp = new DomainComparator();
		domainComp.setSortCriterion(orderUrls);
		domainComp.setAscending(ascending);	
		Collections.sort(urls,domainComp);
	}

	/*sort keywords before display in the combo*/
	private void SortQueries(List queries)
	{
		QueryComparator queryComp = null;

		if (mNotesDialog.GetProjectInfo() == null)
		{
			 // Without project info, the project's own query comparator is used as it is.
			 queryComp = mProject.GetQueryComparator();
		}
		else
		{
			// With project info, a comparator is built from the "keywords.crit" and
			// "keywords.order" preferences, with defaults 0 and ascending, and order "1" meaning
			// ascending.
			queryComp = new QueryComparator();
			int orderQueries = 0;
			boolean ascending = true;
			String s = ProjectStorage.getPreference("keywords.crit",mNotesDialog.GetProjectInfo().GetPreferences());
			if (s != null)
				orderQueries = Integer.parseInt(s);
			s = ProjectStorage.getPreference("keywords.order",mNotesDialog.GetProjectInfo().GetPreferences());
			if (s != null)
				ascending = Integer.parseInt(s) == 1;	
			queryComp.setSortCriterion(orderQueries);
			queryComp.setAscending(ascending);
		}
		Collections.sort(queries,queryComp);
	}
	
}
