/*
 * Lets the user create or edit one project Note: its date, global flag, query, search engine, URL,
 * priority type and message. A constructor stores the project and the NotesDialog, then
 * BuildConstructor sets the mode, makes a fresh record in add mode, and builds the panels.
 * ShowDialog needs a record first; it runs Refresh, which fills each combo from the NotesDialog's
 * project info or, when that is null, from the project, and then selects the record's values. OK
 * copies the widgets back into the same Note object, and the caller then reads IsOkAction and
 * GetRecord.
 */
package com.evdevel.awebrank.ui.notes;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.project.Note;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.DomainPageComparator;
import com.evdevel.awebrank.ui.DomainValueComparator;
import com.evdevel.awebrank.ui.QueryComparator;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.competition.CompetitionReport;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.SEInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.SearchEngineComparator;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.awebrank.ui.reports.visibility.VisibilityReport;
import com.evdevel.project.ProjectBase;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.ChoiceGroup;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.util.IdnUtil;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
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
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The dialog's state is shared between the build step and the show step. Widget fields are created
 * by BuildDialog and refilled by Refresh, and mNoteRecord is mutated in place by Refresh, the date
 * listener and the OK handlers.
 */
public class EditNotesDialog extends EscapeDialog {


    /**
     * Read only while the panels are built: when true, no date listener is attached and no OK
     * button is added. A later SetReadOnlyMode call has no effect until UpdateUI rebuilds the
     * panels.
     */
    private boolean                 mReadOnlyMode;

    /**
     * True only for the JFrame-owner constructors. SetNewRecord then presets query, engine and
     * domain from the current report selection.
     */
    private boolean                 mFrameParent;

    /**
     * Supplies GetProjectInfo. When that returns null, each Fill and Sort method falls back to
     * mProject. Every constructor leaves it non-null, because the frame constructor creates one
     * when given null.
     */
    private NotesDialog             mNotesDialog;

    /* the corresponding project for create note */
    private Project
                                    mProject;


    /**
     * Chooses NewOkAction or EditOkAction, decides whether the global checkbox is enabled, and
     * gates ShowNewNoteDialog.
     */
    private boolean                 mAddNoteMode;


    /**
     * Set to true only by OkAction. ShowDialog and CancelAction reset it to false, so it reflects
     * the last time the dialog was shown.
     */
    private boolean                 mOkAction;

    private JTextPane               mMessagePane;

    /**
     * Holds the Integer types 0, -1 and 1 in that order. Refresh depends on this order when it
     * picks an index.
     */
    private JComboBox               mPriorityCombo;

    private JComboBox               mPrjURLsCombo;

    /**
     * One static comparator shared by all instances. It sorts the search engine id strings before
     * they are turned into names.
     */
    private static SearchEngineComparator mSEComparator = new SearchEngineComparator();
    
    /**
     * Its items are Strings: first the all-engines label, then sub-engine names. OK turns the
     * selected name back into an id.
     */
    private JComboBox               mPrjSearchEnginesCombo;

    private JComboBox               mPrjKeywordsCombo;

    /**
     * Checking it disables the query, engine and URL combos through EnableCombos. Its value is
     * stored on the note only in add mode.
     */
    private JCheckBox               mGlobal; 

    private CalendarComboBox        mCalendarComboBox;

    /**
     * The note being shown. GetRecord returns this same object, so any change made while the
     * dialog is open is visible to the caller.
     */
    private Note                    mNoteRecord;
    /**
     * Used only to centre the dialog in ShowDialog.
     */
    private Component               mDialogParent;
    private static final ResourceBundle mStrBundle = Application.getResourceBundle();

    /**
     * Separator appended to every field label.
     */
    private static final String     kTwoDots= " : ";
    /**
     * These labels are loaded once, when the class is initialised, from the application bundle.
     * They are used by the renderers and as the first search engine entry.
     */
    private static final String     kAllPrjURLs =   LocalizedStrings.format(mStrBundle, "all.project.urls");
    private static final String     kAllPrjKeywords =LocalizedStrings.format(mStrBundle, "all.queries");
    private static final String     kAllPrjSearchEngines = LocalizedStrings.format(mStrBundle, "all.ses");

    /**
     * Delegates with readOnly set to false.
     */
    public EditNotesDialog(NotesDialog dlg, boolean addmode, Project prj) {
        this(dlg, addmode, false, prj);
    }


    /**
     * The parent is the NotesDialog and mFrameParent is false, so a new record created here keeps
     * its void defaults and copies nothing from the report selection.
     */
    public EditNotesDialog(final NotesDialog dlg, boolean addmode, boolean readOnly, Project prj) {
        super( dlg,
                (addmode ? LocalizedStrings.format(EditNotesDialog.mStrBundle, "notes.add.title") : LocalizedStrings.format(EditNotesDialog.mStrBundle, "notes.edit.title")),
                true );

        mProject = prj;
        mNotesDialog = dlg;
        mFrameParent = false;
        mReadOnlyMode = readOnly;
        BuildConstructor(dlg, addmode);
    }


    public EditNotesDialog(JFrame Owner, final NotesDialog dlg, boolean addmode, Project prj) {
            super(Owner,(addmode ? LocalizedStrings.format(mStrBundle, "notes.add.title") : LocalizedStrings.format(mStrBundle, "notes.edit.title")), true);

            this.mFrameParent = true;

            this.mProject = prj;

            // notes dialog can be null: create one for the project
            if(dlg == null)
               mNotesDialog = new NotesDialog(mProject);
            else
               mNotesDialog = dlg;

            // The frame becomes the dialog parent, so ShowDialog centres on it.
            BuildConstructor(Owner, addmode);
    }  
    
	/**
	 * Passes a null NotesDialog, so the delegate constructor creates one for the project.
	 */
	public EditNotesDialog(JFrame Owner, boolean addmode, Project prj) {
		this(Owner, null, addmode, prj);
	}

	public void SetReadOnlyMode(boolean mode){
    	this.mReadOnlyMode = mode;
    }

    /**
     * Does nothing while no record is set. Refresh runs before pack so the combos hold their items
     * when the size is computed. The fixed setSize call that follows then replaces the packed size
     * with 370 by 400.
     */
    public void ShowDialog(){
    	mOkAction = false;
    	if(mNoteRecord == null)
    		return ;
    	
    	Refresh();
    	pack();
    	setSize(370,400);
    	setLocationRelativeTo(mDialogParent);
    	setVisible(true);

    }

    /**
     * Acts only in add mode. Passing true replaces the record with a fresh one dated today;
     * passing false reopens the record left from the last showing, including anything typed into
     * it.
     */
    public void ShowNewNoteDialog(boolean is_update_note){
    	if(mAddNoteMode){
			if(is_update_note)
    			SetNewRecord();
    		ShowDialog();
    	}
    }

    /**
     * Replaces the record and shows it. Which OK path runs still depends on the add mode fixed at
     * construction or by UpdateUI.
     */
    public void ShowEditNoteDialog(Note note){
    	this.mNoteRecord = note;
    	ShowDialog();
    }

    /**
     * Stores the record without showing it; ShowDialog needs this step, or add mode, before it
     * displays anything.
     */
    public void SetNoteRecord(Note notes_record){
    	this.mNoteRecord = notes_record;
    }

    public boolean IsOkAction(){
    	return mOkAction;
    }

    /**
     * This is the same instance the dialog edited. Refresh and the date listener may already have
     * changed it even when Cancel was pressed.
     */
    public Note GetRecord(){
    	return mNoteRecord;
    }

    /**
     * Shared by the constructors and UpdateUI. mAddNoteMode must be set before BuildDialog,
     * because GetNoteRecordPanel reads it to enable or disable the global checkbox.
     */
    private void BuildConstructor(Component dlg, boolean addmode){

        mDialogParent = dlg;
        mOkAction = false;
        mAddNoteMode = addmode;
        if(mAddNoteMode)
            SetNewRecord();
        BuildDialog();
    }

    /**
     * Builds a note for today with the void query and domain, the default message, not global, and
     * page number -2. Only for a frame parent is this then overwritten from the active report's
     * panels.
     */
    private void SetNewRecord () {

        // Today's date is converted to the Julian day number the Note stores.
        int jdate =new JulianDay(new Date()).GetJulianDay();
        int pageNumber = -2;
        mNoteRecord = new Note(jdate, Note.VOID_QUERY, pageNumber, Note.VOID_DOMAIN, Note.DEFAULT_MESSAGE, false);
                
        // preset query, search engine and domain from the current report selection
        if (mFrameParent) {
            Query query = null;
            DomainPage page = null;
            DomainValue domain= null;
            boolean visibility = false;
            // The selected report type decides which keyword panel supplies the query.
            Object o =  ChoiceGroup.getInstance().getSelected();
            if (o instanceof VisibilityReport)
                visibility = true;
            boolean competition = false;
            if (ChoiceGroup.getInstance().getSelected() instanceof CompetitionReport) 
            	competition = true; 
            	

            // Visibility and competition reports preset a query only when exactly one is selected.
            // For example, with two selected, query stays null.
            if (visibility) {
                KeywordInputPanel ip = KeywordInputPanel.getVisibilityPanel(mProject);
                Collection<Query> entries =  ip.getQueriesCopy();
                if (entries != null && entries.size() == 1) {
                    // take the single selected entry
                    query = entries.iterator().next();
                }
            } else if (competition) {
                KeywordInputPanel ip = KeywordInputPanel.getCompetitionPanel(mProject);
                Collection<Query> entries =  ip.getQueriesCopy();
                if (entries != null && entries.size() == 1) {
                    // take the single selected entry
                    query = entries.iterator().next();
                }
            } else {
                // For any other report, an empty or null selection falls back to the panel's
                // current query. Otherwise a query is taken only when exactly one is selected.
                KeywordInputPanel ip = KeywordInputPanel.getSelectionPanel(mProject);
                Collection<Query> entries;
                if (ip.getQueriesCopy() == null || ip.getQueriesCopy().size() == 0) {
                    // take current query if no query copy exists
                    query = ip.getCurrentQuery();
                } else {
                    entries =  ip.getQueriesCopy();
                    if (entries != null && entries.size() == 1) {
                        // take the single selected entry
                        query = entries.iterator().next();
                    }
                }
            }

            //get selected project SE id / related to visibility mode
            int se_id = -2;
            SEInputPanel se_ip = null;
            // Outside the visibility report, the single-select panel gives the engine id directly.
            if (!visibility) {
                se_ip = SEInputPanel.getInstance(mProject);
                se_id = se_ip.getSelectedSEID();
            } else {
                Collection<Integer> entries;
                SEInputPanel panelWithAllSEs;

                panelWithAllSEs = SEInputPanel.getMultiSelectInstance(mProject);
                
                entries = panelWithAllSEs.getSelectedIds();
                int entriesCount = entries.size();
                
                // In the visibility report an engine is preset only when the selection is not
                // every project engine. For example, with 3 engines and 2 selected, the first id
                // of the selection is used; with all 3 selected, se_id stays -2.
                Collection<String> allSubIDs = mProject.GetSearchEngines(null).GetValues("1");

                if (allSubIDs != null && entriesCount != allSubIDs.size()) {
                    // take the first selected entry
                    se_id = (Integer)panelWithAllSEs.getSelectedIds().toArray()[0];
                }
            }
            
            //get selected URL/page
            URLInputPanel url_ip = URLInputPanel.getInstance(mProject);
            // A page is preset only when exactly one is selected and the project has more than
            // one. For example, a project with a single page that is selected gives no preset.
            AbstractList<DomainPage> entries =  url_ip.getSelectedPages();
            
            Collection<DomainPage> domainPages = mProject.GetDomainPages(null);
            if(entries != null){
                int entriesCount = entries.size();
                if (entriesCount == 1 && domainPages != null && entriesCount != domainPages.size())
                    page =  entries.get(0);
            }

            // The domain is derived from the chosen page and stays null when no page was chosen.
            if(page != null)  
                domain = page.GetDomain();


            // These calls overwrite the void defaults set above. Unresolved values reach the
            // record as null for the query and domain, and as -2 for the engine.
            mNoteRecord.setQuery(query);
            mNoteRecord.setSearchEngineId(se_id);
            mNoteRecord.setDomain(domain);
        }
    }    //SetNewRecord ()

    /**
     * Creates every widget, combos included. Refresh's Fill methods can therefore run only after
     * this.
     */
    private void BuildDialog(){
        JPanel mainPanel = (JPanel)this.getContentPane();
        mainPanel.setLayout(new BorderLayout());

        mainPanel.add(GetNoteRecordPanel(), BorderLayout.NORTH);
        mainPanel.add(GetMessageTextPanel(), BorderLayout.CENTER);
        mainPanel.add(GetButtonsPanel(), BorderLayout.SOUTH);
    }

    /**
     * The listener writes the new date into the record at once, not on OK, so a date change stays
     * even after Cancel. It also sets the page number to 0 when the note's id is not -1, and to -1
     * otherwise. In read-only mode no listener is attached.
     */
    private JPanel GetUpdateNoteDatePanel(){

        JPanel panel = new JPanel(new FlowLayout());
        panel.setBorder(BorderFactory.createEmptyBorder());

        mCalendarComboBox = new CalendarComboBox();

        final CalendarComponent calendarComponent = mCalendarComboBox.getCalendarComponent();
        calendarComponent.setCalendarRendererProvider(new CalendarRendererProviderRoundRect());
        mCalendarComboBox.setDateFormat(AbstractApplication.GetDateFormatter().getDateFormat());

        panel.add(mCalendarComboBox);

        if(!mReadOnlyMode){
            calendarComponent.addDateListener(new DateListener(){

                public void dateChanged(Date t) {
                    mNoteRecord.setDate(new JulianDay(t).GetJulianDay());

                    if (mNoteRecord.getId() != -1)
                        mNoteRecord.setPageNumber(0);
                    else
                        mNoteRecord.setPageNumber(-1);
                                                    
                    mCalendarComboBox.revalidate();
                    mCalendarComboBox.repaint();
                }

            });
        }
        return panel;
    }

    /**
     * The null checks matter because the global checkbox gets its listener before these combos are
     * created. The priority combo is never disabled.
     */
    private void EnableCombos() {
        if(mPrjKeywordsCombo != null)
            mPrjKeywordsCombo.setEnabled(!mGlobal.isSelected());
        if(mPrjSearchEnginesCombo != null)
            mPrjSearchEnginesCombo.setEnabled(!mGlobal.isSelected());
        if(mPrjURLsCombo != null)
            mPrjURLsCombo.setEnabled(!mGlobal.isSelected());
    }	
    
    /**
     * Lays out a two-column grid. Labels go in column 0, right-aligned with no weight, and fields
     * go in column 1 with weight 1. Each row increments gridy. The message label comes last; its
     * text area lives in a separate panel.
     */
    private JPanel GetNoteRecordPanel(){

        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        JLabel dateLabel = new JLabel(LocalizedStrings.format(mStrBundle, "date") + EditNotesDialog.kTwoDots);
        Font font = dateLabel.getFont();
        // The labels use the same font name and style, one point larger.
        Font boldFont = new Font(font.getName(),font.getStyle(), font.getSize()+1);
        dateLabel.setFont(boldFont);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 0;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = new Insets(4,2,2,2);
        panel.add(dateLabel,gbc);

        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.weightx = 1;
        panel.add(GetUpdateNoteDatePanel(),gbc);

        JLabel globalNoteLabel = new JLabel(LocalizedStrings.format(mStrBundle, "global.template") + EditNotesDialog.kTwoDots);
    	globalNoteLabel.setFont(boldFont);
        gbc.gridx = 0;
        gbc.insets = new Insets(0,2,2,4);
        gbc.gridy ++;
        gbc.weightx = 0;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        panel.add(globalNoteLabel ,gbc);

        mGlobal = new JCheckBox();
        mGlobal.setFocusable(false);
        // The global flag can only be changed when adding; in edit mode it only shows the stored
        // value.
        if ( !mAddNoteMode )
            mGlobal.setEnabled(false);

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 1;
        gbc.weightx = 1;
        panel.add(mGlobal, gbc);

        mGlobal.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent ce) {
                EnableCombos();
            }
        });	
    	
        JLabel prjKeywordsLabel = new JLabel(LocalizedStrings.format(mStrBundle, "query.title") + EditNotesDialog.kTwoDots);
        prjKeywordsLabel.setFont(boldFont);
        gbc.gridx = 0;
        gbc.insets = new Insets(0,2,2,4);
        gbc.gridy ++;
        gbc.weightx = 0;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        panel.add(prjKeywordsLabel,gbc);

        mPrjKeywordsCombo = new JCombo();
        mPrjKeywordsCombo.setFocusable(false);
        mPrjKeywordsCombo.setRenderer(new KeywordsValuesRenderer());
        mPrjKeywordsCombo.setFocusable(false);

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 1;
        gbc.weightx = 1;
        panel.add(mPrjKeywordsCombo, gbc);

        JLabel prjSELabel = new JLabel (LocalizedStrings.format(mStrBundle, "se.title") + EditNotesDialog.kTwoDots);
        prjSELabel.setFont(boldFont);
        gbc.insets = new Insets(4,2,2,4);
        gbc.gridx = 0;
        gbc.gridy ++;
        gbc.weightx = 0;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        panel.add(prjSELabel,gbc);

        mPrjSearchEnginesCombo = new JCombo();
        mPrjSearchEnginesCombo.setFocusable(false);
        mPrjSearchEnginesCombo.setRenderer(new SEValuesRender());

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 1;
        gbc.weightx = 1;
        panel.add(mPrjSearchEnginesCombo, gbc);

        JLabel prjURLsLabel = new JLabel (LocalizedStrings.format(mStrBundle, "url.title") + EditNotesDialog.kTwoDots);
        prjURLsLabel.setFont(boldFont);
        gbc.gridx = 0;
        gbc.gridy ++;
        gbc.weightx = 0;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        panel.add(prjURLsLabel,gbc);

        mPrjURLsCombo = new JCombo ();
        mPrjURLsCombo.setFocusable(false);
        mPrjURLsCombo.setRenderer(new URLValuesRenderer());

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 1;
        gbc.weightx = 1;
        panel.add(mPrjURLsCombo, gbc);

        JLabel  priorityLabel =  new JLabel (LocalizedStrings.format(mStrBundle, "keywords.title.custom")+ EditNotesDialog.kTwoDots) ;
        priorityLabel.setFont(boldFont);
        gbc.gridx = 0;
        gbc.gridy ++;
        gbc.weightx = 0;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        panel.add(priorityLabel,gbc);

        mPriorityCombo = new JCombo ();
        mPriorityCombo.setFocusable(false);
        mPriorityCombo.setRenderer(new PriorityValuesRender());

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 1;
        gbc.weightx = 1;
        panel.add(mPriorityCombo, gbc);
        // Filled once here, while the other combos are refilled on every Refresh.
        FillPriorityCombo();

        JLabel messageLabel = new JLabel(LocalizedStrings.format(mStrBundle, "notes.message"));
        messageLabel.setFont(boldFont);
        gbc.insets = new Insets(6,4,2,4);
        gbc.gridx = 0;
        gbc.gridy ++;

        gbc.weightx = 0;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(messageLabel ,gbc);

        return panel;
    }

    /**
     * The text pane fills its cell in both directions inside a scroll pane, with a fixed 12-point
     * font.
     */
    private JPanel GetMessageTextPanel(){

        mMessagePane = new JTextPane();
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder());
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.insets = new Insets(4,4,4,4);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 2.0;
        gbc.weightx = 2.0;
        mMessagePane = new JTextPane();

        Font f = mMessagePane.getFont();
        Font newFont = new Font(f.getName(),f.getStyle(),12);
        mMessagePane.setFont(newFont);
        CustomScrollPane scroller = new CustomScrollPane(mMessagePane);

        panel.add(scroller, gbc);
        return panel;
    }


    /**
     * The index order matters to Refresh: index 0 is type 0, index 1 is -1, and index 2 is 1.
     */
    private void FillPriorityCombo(){
        mPriorityCombo.addItem(Integer.valueOf(0));
        mPriorityCombo.addItem(Integer.valueOf(-1));
        mPriorityCombo.addItem(Integer.valueOf(1));
    }

    //if the project has been selected in the note panel then get the project urls
    private void FillProjectComboDomains(){

        // The combo is cleared first, so repeated Refresh calls do not pile up duplicates.
        mPrjURLsCombo.removeAllItems();
        ArrayList<DomainValue> prjURLs = null;

        if(mNotesDialog.GetProjectInfo() == null){
            // take the urls from the current project
            DomainsResultSet crs = mProject.GetStorage().getDomains(null);
            // The list is created lazily inside the loop. An empty result leaves it null, and the
            // combo then holds only the void domain.
            Set<Integer> ckeys = crs.GetKeysReversed();
            for(Integer key : ckeys){
                if(prjURLs == null)
                    prjURLs  =  new ArrayList<DomainValue>();
                DomainValue url = (DomainValue) crs.GetValueReversed(key);
                prjURLs.add(url);
            }
        }
        else{
            // take the urls from the selected project's info
            prjURLs = mNotesDialog.GetProjectInfo().GetURLs();
        }
        // add project urls in combo
        if(prjURLs!=null){
            // The domains are sorted with the project's URL preferences, and each domain's own
            // page list is sorted in place with DomainPageComparator. That changes the order seen
            // by anyone else who holds these DomainValue objects.
            SortDomains(prjURLs);
            DomainPageComparator upc = new DomainPageComparator();
            ArrayList<DomainValue> listCopy = new ArrayList<DomainValue>();
            for(DomainValue url : prjURLs){
                Collections.sort(url.GetPages(),upc);
                listCopy.add(url);
            }
            // The void domain is always the first entry, so there is still an "all URLs" choice
            // when the project has none.
            mPrjURLsCombo.addItem(Note.VOID_DOMAIN);
            for(DomainValue dv: listCopy)
                mPrjURLsCombo.addItem(dv);
        }
        else
            mPrjURLsCombo.addItem(Note.VOID_DOMAIN);
    } //FillProjectComboDomains()


    //if the project has been selected in the note panel then get the project search engines
    private void FillProjectComboSearchEngines(){

        // The ids are decimal strings. They are sorted as ids with the shared comparator and only
        // then converted to registry names, so the display order follows the ids. Integer.parseInt
        // throws if an id is not a decimal number.
        mPrjSearchEnginesCombo.removeAllItems();
        Collection<String> prjSEs = null;
        ArrayList<String> compSEs = new ArrayList<String>();		

        if(mNotesDialog.GetProjectInfo() == null){
            // all project SEs, independent of the current selection
            prjSEs = mProject.GetSearchEngines(null).GetValues("1");
        }
        else{
            // take the SEs from the selected project's info
            prjSEs = mNotesDialog.GetProjectInfo().GetSearchEngines();
        }
        
        if(prjSEs != null){
            compSEs.addAll(prjSEs);
        }

        // The all-engines label is added even when the project has no engines.
        mPrjSearchEnginesCombo.addItem(EditNotesDialog.kAllPrjSearchEngines);

        if(prjSEs != null){
            Collections.sort(compSEs, mSEComparator);
            for(String sub_id : compSEs)
                mPrjSearchEnginesCombo.addItem(SearchEngineRegistry.getInstance().getSubEngineName(Integer.parseInt(sub_id, 10)));
        }

    }

    //if the project has been selected in the note panel then get the project keywords
    private void FillProjectComboKeywords(){
        // The void query is always first. When the project has queries, they follow in the order
        // given by SortQueries.
        mPrjKeywordsCombo.removeAllItems();
        List<Query> prjQueries = null;

        if(mNotesDialog.GetProjectInfo() == null){ 
            // all project queries, independent of the current selection
            prjQueries = mProject.GetQueries(null).GetValues(1);
        }
        else{
          // take the keywords from the selected project's info
          prjQueries = mNotesDialog.GetProjectInfo().GetKeywords();
        }
        //add project keywords in combo
        if(prjQueries!= null){
            SortQueries(prjQueries);
            mPrjKeywordsCombo.addItem(Note.VOID_QUERY);
            for(Query q : prjQueries)
                mPrjKeywordsCombo.addItem(q);
        }
        else
            mPrjKeywordsCombo.addItem(Note.VOID_QUERY);
    }

    private JPanel GetButtonsPanel(){

        JPanel panel = new JPanel (new BorderLayout());
        JButton button;
        JPanel alignPanel = new JPanel(new FlowLayout());

        // A read-only dialog offers only Cancel, so the record can never be committed through it.
        if(!mReadOnlyMode){
            button  = new JButton (UserInterface.okLabel);
            button.addActionListener(new ActionListener(){
               public void actionPerformed(ActionEvent e){
                   OkAction();
               }
            });
            alignPanel.add(button);
        }

        button = new JButton (UserInterface.cancelLabel);
        button.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                CancelAction();
            }
        });

        alignPanel.add(button);
        panel.add(alignPanel,BorderLayout.EAST);
        return panel;
    }

    /**
     * Hides the dialog without copying the widgets, but the date listener's changes are already in
     * the record.
     */
    private void CancelAction(){
        mOkAction = false;
        setVisible(false);
    }

    /**
     * The flag is set before the copy, and hiding comes last, so the caller sees the finished
     * record.
     */
    private void OkAction(){
        mOkAction = true;
        if(mAddNoteMode)
            NewOkAction();
        else
            EditOkAction();
        setVisible(false);
    }

    /**
     * Copies every widget into the record, whether or not it changed.
     */
    private void NewOkAction(){

        Query q = (Query)mPrjKeywordsCombo.getSelectedItem();
        mNoteRecord.setQuery(q);

        // The combo holds engine names, and the name's String hashCode is checked against the
        // registry as a sub-engine id. Any name the registry does not recognise stores -2.
        String combo_se_item = (String)mPrjSearchEnginesCombo.getSelectedItem();
        int sub_id = combo_se_item.hashCode();
        boolean hasID = SearchEngineRegistry.getInstance().hasSubEngineId(sub_id);
        if(hasID)
            mNoteRecord.setSearchEngineId(sub_id);
        else
            mNoteRecord.setSearchEngineId(-2);

        DomainValue url =(DomainValue)mPrjURLsCombo.getSelectedItem();
        mNoteRecord.setDomain(url);

        // The combo holds only the Integers added by FillPriorityCombo, so the cast holds.
        int pri = ((Integer)mPriorityCombo.getSelectedItem()).intValue();
        mNoteRecord.setType(pri);

        String comment = mMessagePane.getText();
        mNoteRecord.setMessage(comment);
        
        mNoteRecord.setGlobal(mGlobal.isSelected());
    }

    /**
     * Writes back only the fields that differ from the record and raises changedFlag for each one.
     * A change anywhere then resets the page number at the end.
     */
    private void EditOkAction(){

        boolean changedFlag = false;
        Query q = (Query)mPrjKeywordsCombo.getSelectedItem();
        Query selectedQuery = null;
        // An entry with id -2 is the all-queries entry, as the keyword renderer shows. Picking it
        // stores the void query unless the stored query already has id -2.
        if(q.GetID() == -2){
            if(mNoteRecord.getQuery().GetID() != -2){
                changedFlag =  true;
                selectedQuery = Note.VOID_QUERY;
            }
        }
        else{
            if(mNoteRecord.getQuery().GetID() != q.GetID()){
                changedFlag = true;
                selectedQuery = q;
            }
        }
        if(changedFlag){
            mNoteRecord.setQuery(selectedQuery);
        }

        // The name is resolved to an id by its hashCode, the same way as in NewOkAction.
        String sub_name = (String)mPrjSearchEnginesCombo.getSelectedItem();
        int sub_id = sub_name.hashCode();
        boolean hasBubEngine = SearchEngineRegistry.getInstance().hasSubEngineId(sub_id);
        int sub_engine_id = -2;
        if(hasBubEngine){
            sub_engine_id = sub_id;
            if(sub_id != mNoteRecord.getSearchEngineId()){
                changedFlag = true;
                mNoteRecord.setSearchEngineId(sub_engine_id);
            }
        }
        else {
             // An unrecognised name stores -2 unless the stored id is -1. For example, a stored 5
             // becomes -2 and counts as a change, while a stored -1 is left alone.
             if(mNoteRecord.getSearchEngineId() != -1){
                changedFlag = true;
                mNoteRecord.setSearchEngineId(sub_engine_id);
             }
        }

        DomainValue url = (DomainValue)mPrjURLsCombo.getSelectedItem();

        // The id -2 entry stores the void domain unless the stored domain's id is -1. Any other id
        // replaces the domain when it differs.
        int url_id = url.GetId();
        if(url_id == -2){
            if(mNoteRecord.getDomain().GetId() != -1){
                changedFlag = true;
                mNoteRecord.setDomain(Note.VOID_DOMAIN);
            }
        }
        else {
            if(mNoteRecord.getDomain().GetId() != url_id){
                changedFlag = true;
                mNoteRecord.setDomain(url);
            }
        }

        int pri = ((Integer)mPriorityCombo.getSelectedItem()).intValue();
        if(pri != mNoteRecord.getType()){
            changedFlag = true;
            mNoteRecord.setType(pri);
        }

        String comment = mMessagePane.getText();
        // The stored message must be non-null, because equals is called on it.
        if(!mNoteRecord.getMessage().equals(comment)){
            changedFlag = true;
            mNoteRecord.setMessage(comment);
        }
    	
        // Example: an edit to the message only, on a record with page number 3, sets it to 0; a
        // record with page number -1 keeps -1.
        if (changedFlag) {
            if (mNoteRecord.getPageNumber() != -1)
                mNoteRecord.setPageNumber(0);
        }
    }

    /*
     * re-initializes the dialog for the given mode
     */
    public void UpdateUI(boolean addnotemode){ 
    	// Clears the content pane and calls BuildDialog again, so the old panels are replaced.
    	getContentPane().removeAll();
    	// Rebuilds with the NotesDialog as parent, so later showings centre on it even when a
    	// frame was the original parent. Add mode also replaces the record with a fresh one.
    	BuildConstructor(mNotesDialog, addnotemode);
    }

    /**
     * Each combo is refilled and then set to the record's value. When a value cannot be selected,
     * an existing record has its page number reset to 0.
     */
    private void Refresh(){
        mCalendarComboBox.setDate(mNoteRecord.getGregorianDate());

        FillProjectComboKeywords();
        Query q = mNoteRecord.getQuery();
        // A query with id -2 is left on the combo's first entry, the void query.
        if(q.GetID() != -2)
           mPrjKeywordsCombo.setSelectedItem(q);
        else{
            if(mNoteRecord.getId() != -1)
                mNoteRecord.setPageNumber(0);
        }
        
        FillProjectComboSearchEngines();
        // With no project info, an engine is selected only when the project storage reports state
        // 1 for it. Otherwise an existing record has its page number set to 0. With project info,
        // the name is selected directly.
        if(mNoteRecord.getSearchEngineId() != -1){
            int se_id = mNoteRecord.getSearchEngineId();
            if(mNotesDialog.GetProjectInfo() == null){ 
              if(mProject.GetStorage().getSEState(se_id) == 1){
                String seSelectName = SearchEngineRegistry.getInstance().getSubEngineName(se_id);
                mPrjSearchEnginesCombo.setSelectedItem(seSelectName);
              }
              else {
                if(mNoteRecord.getId() != -1)
                mNoteRecord.setPageNumber(0);
              }
            }
            else{
                 String seSelectName = SearchEngineRegistry.getInstance().getSubEngineName(se_id);
                 mPrjSearchEnginesCombo.setSelectedItem(seSelectName);
            }
        }

        FillProjectComboDomains();
        // A null domain on the record leads to the page number reset instead of a selection.
        if(mNoteRecord.getDomain().GetId() != -2){
            DomainValue url = mNoteRecord.getDomain();
            if(url != null)
                mPrjURLsCombo.setSelectedItem(url);
            else {
                 if(mNoteRecord.getId() != -2)
                     mNoteRecord.setPageNumber(0);
                }
        }

        int type = mNoteRecord.getType();
        // The type is mapped to an index by the order used in FillPriorityCombo. Any other type
        // leaves the current selection unchanged.
        if( type==-1)
              mPriorityCombo.setSelectedIndex(1);
        else if( type==0)
              mPriorityCombo.setSelectedIndex(0);
        else if( type==1)
                mPriorityCombo.setSelectedIndex(2);

        mMessagePane.setText(mNoteRecord.getMessage());
        mGlobal.setSelected(mNoteRecord.isGlobal());

    }

    /**
     * Reads the sort key and direction either from the project storage, with defaults 0 and
     * ascending, or from the project info's stored preference strings, where "1" means ascending.
     * For example, a stored order "0" sorts descending.
     */
    private void SortDomains(ArrayList<DomainValue> prjURLs){
        ProjectBase proj_base;
        boolean keyOrder = true;
        int keyCrit = 0;
        if(mNotesDialog.GetProjectInfo() == null){
            proj_base =  mProject.GetProjectStorage();
            keyCrit = proj_base.getIntPreference("urls.crit", 0);
            keyOrder = proj_base.getBooleanPreference("urls.order", true);
        }
        else{
             String pref_str =  ProjectStorage.getStoredValue("urls.crit", mNotesDialog.GetProjectInfo().GetPreferences()) ;
             if(pref_str != null)
                 keyCrit = Integer.parseInt(pref_str);
             pref_str =  ProjectStorage.getStoredValue("urls.order", mNotesDialog.GetProjectInfo().GetPreferences()) ;
             if(pref_str != null)
                 keyOrder =  Integer.parseInt(pref_str) ==1; 
        }
    	
        DomainValueComparator comparator = new DomainValueComparator();
        comparator.setSortKey(keyCrit);
        comparator.setAscending(keyOrder);
        Collections.sort(prjURLs,comparator);
    }

    /**
     * The project's own comparator is used as it is. For project info, a new comparator is set up
     * from the stored keyword preferences, with the same defaults and "1"-means-ascending rule as
     * SortDomains.
     */
    private void SortQueries(List<Query> prjQueries){

        QueryComparator comparator = null;
        if(mNotesDialog.GetProjectInfo() == null){
          comparator = mProject.GetQueryComparator();
        }
        else{
             comparator = new QueryComparator();
             int keyCrit = 0;
             boolean keyOrder = true;
              String pref_str =  ProjectStorage.getStoredValue("keywords.crit", mNotesDialog.GetProjectInfo().GetPreferences()) ;
              if(pref_str != null)
                 keyCrit = Integer.parseInt(pref_str);
              pref_str =  ProjectStorage.getStoredValue("keywords.order", mNotesDialog.GetProjectInfo().GetPreferences()) ;
              if(pref_str != null)
                keyOrder =  Integer.parseInt(pref_str) ==1; 
              comparator.setSortColumn(keyCrit);
              comparator.setAscending(keyOrder);
        }
        Collections.sort(prjQueries, comparator);

    }

 //inner classes
    private static class PriorityValuesRender extends DefaultListCellRenderer{


        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus){

            int pType = ((Integer)value).intValue();
            if( pType ==0)
                setText(NotesDialog.kNormal);
            else if( pType ==-1)
                setText(NotesDialog.kImportant );
            else if( pType ==1)
                setText(NotesDialog.kTODO);

            if (isSelected){
                  setBackground(list.getSelectionBackground());
                  setForeground(list.getSelectionForeground());
              }
             else{
                  setBackground(list.getBackground());
                  if(pType == -1)
                      setForeground(Note.RED_COLOR);
                  else
                    if(pType == 1)
                        setForeground(Note.BLUE_COLOR);
                    else
                    setForeground(Note.BLACK_COLOR);
            }

            return this;
         }
    }

    /**
     * Displays the application's query text, or the all-queries label for id -2. Unselected rows
     * use the query's own colour, or the list colour for that label.
     */
    private static class KeywordsValuesRenderer extends DefaultListCellRenderer{

        public KeywordsValuesRenderer() {}

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus){

            Query q = (Query)value;
            if(q.GetID() != -2)
                setText(Application.GetQueryUIDisplay(q));
            else
                setText(kAllPrjKeywords);

            if (isSelected){
                  setBackground(list.getSelectionBackground());
                  setForeground(list.getSelectionForeground());
              }
             else{
                  setBackground(list.getBackground());
                    if(q.GetID() == -2)
                        setForeground(list.getForeground());
                    else
                        setForeground(q.GetColor());
            }

            return this;
         }
    }

    /**
     * A null value or id -2 shows the all-URLs label. Other domains are shown in Unicode form
     * through IdnUtil and use the domain's own colour when unselected.
     */
    private static class URLValuesRenderer extends DefaultListCellRenderer{

        public URLValuesRenderer() {}

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus){

            DomainValue url = (DomainValue)value;

            if(url != null && url.GetId() != -2)
                setText(IdnUtil.toUnicodeUrl(url.GetDomain()));
            else
                setText(kAllPrjURLs);

            if (isSelected){
                  setBackground(list.getSelectionBackground());
                  setForeground(list.getSelectionForeground());
              }
             else{
                  setBackground(list.getBackground());

                  if(url != null)
                     setForeground(url.GetColor());
                  else
                      setForeground(list.getForeground());

            }

            return this;
         }
    }

    /**
     * Builds a new opaque JLabel for every cell. When the registry knows a display name for the
     * sub-engine, it shows that name and the engine's icon; any exception keeps the raw string.
     */
    private static class SEValuesRender extends DefaultListCellRenderer {

         public SEValuesRender() {}

         @Override
         public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

    	    String seSubName = (String) value;

            JLabel label = new JLabel(seSubName);
            label.setOpaque(true);
            try {
                String name = SearchEngineRegistry.getInstance().getDisplayName(seSubName);
                if (name != null) {
                    label.setText(name);

                    label.setIcon(SearchEngineRegistry.getInstance().getEngineBySubName(seSubName)
                            .GetImage(SearchEngineRegistry.getInstance().getSubEngineName(seSubName.hashCode())));
                }
            } catch (Exception ex) {
                // keep the plain name if the engine can't be resolved
            }

            if (isSelected) {
                label.setForeground(list.getSelectionForeground());
                label.setBackground(list.getSelectionBackground());
            } else {
                label.setBackground(list.getBackground());
                label.setForeground(list.getForeground());
            }
            
            return label;
        }
                       
    }

}
