/*
 * Shows a project's notes in a sortable, filterable table and lets the user add, edit and remove
 * them, or, when not displayed as a dialog, shows just the table. Every note lives in
 * mNotesRecords. Removing a note sets its page number to 1 and keeps it in the list, and
 * FilterAndSortNotes builds the visible list from the notes not marked that way. OkAction sends
 * the whole list to the project. Before a new note is added it is checked for overlap with the
 * project's saved notes (CheckNewRecord) and then with the dialog's unsaved notes
 * (CheckNewRecordInTable), and the user is asked whether to overwrite. Static methods add or edit
 * a single note directly in a project. Sort state and column widths are saved as project
 * preferences on every close and read back by LoadPrefs.
 */
package com.evdevel.awebrank.ui.notes;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.project.AWRProjectInformation;
import com.evdevel.awebrank.project.Note;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.ui.HeaderRenderer;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.AWRChart;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedDateFormats;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.RadixComparator;
import com.evdevel.util.SimpleFilterPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class NotesDialog extends EscapeDialog {
	
    /**
     * Created only in dialog mode by BuildFilterPanel, so it stays null when just the table is
     * shown; FilterAndSortNotes checks for that.
     */
    private SimpleFilterPane mFilterPane;
    /**
     * Starts at -1, so the first ShowDialog sees a project change, empties the list and reloads
     * the notes from the project.
     */
    private int mCurrentProjectId = -1;
	private NotesComparator mComparator;
	/**
	 * Created on first use by AddAction and reused for later adds; mEditNoteDialog is handled the
	 * same way by EditAction, except in table-only mode with a parent frame, where a new one is
	 * built on each call.
	 */
	private EditNotesDialog mAddNoteDialog;
	private EditNotesDialog mEditNoteDialog;
	private JButton mRemoveNoteButton;
	private JButton mEditNoteButton;
	private JButton mAddNoteButton;
	private JButton mOk;
	private JButton mCancel;
	/**
	 * Only used by EditAction in table-only mode, as the owner of the view dialog; this dialog
	 * itself is always owned by the main frame.
	 */
	private JFrame mDialogParent;
	private JTable mNotesTable;
	private HeaderRenderer mHeaderRenderer;
	private NotesTableModel mNotesTableModel ;
    private static final ResourceBundle mStrBundle = Application.getResourceBundle();
    /**
     * Holds every note, including those marked removed with page number 1; OkAction sends this
     * list to the project, so removed notes must stay in it rather than be deleted.
     */
    private ArrayList mNotesRecords; // list of Note objects
    /**
     * Rebuilt by FilterAndSortNotes without removed notes and without notes failing the filter;
     * the table model keeps its own copy.
     */
    private ArrayList mDisplayNotesRecords; // list of filtered Note objects
    private AWRProjectInformation mProjectInfo;
    private boolean mDisplayAsDialog;
    private Project mProject;
    /**
     * Shared by every call to the static AddUserNote; mGlobalAddNoteProject records which project
     * it was built for, so a call for another project builds a new one.
     */
    private static EditNotesDialog mGlobalAddNoteDialog;
    private static Project mGlobalAddNoteProject;
    
    /**
     * The order fixes the model column indexes used by getValueAt, NotesComparator criteria and
     * the renderer on column 2: 0 date, 1 message, 2 type.
     */
    private static final String kColumnName[] = { 
    	LocalizedStrings.getString(mStrBundle, "chart.date"),
    	LocalizedStrings.getString(mStrBundle, "notes.message"),
    	LocalizedStrings.getString(mStrBundle, "keywords.title.custom"),
    	};
        
    private static final Class kColumnClass[] = { String.class, String.class, String.class };
       
    private static final int kSortCriteriaCount = kColumnName.length;
    /**
     * The sort state packs up to kSortCriteriaLevel criteria as digits in this base, 6 for three
     * columns; RadixComparator decodes it.
     */
    private static final int kSortCriteriaBase = 2 * kColumnName.length;
    private static final int kSortCriteriaLevel = 3;
    private static final String kSortByColumn = "UserNotesTable.SortByColumn"; 
    /**
     * Widths are stored under this prefix plus the model column index, for example
     * "UserNotesTable.ColumnWidth1" for the message column.
     */
    private static final String kColumnWidth = "UserNotesTable.ColumnWidth"; 
    /**
     * All three sort digits are 0, so the default state is 0.
     */
    private int kSortByColumnDefault = (0 * kSortCriteriaBase * kSortCriteriaBase + 
    									0 * kSortCriteriaBase + 0);

    /**
     * Labels for note types -1, 0 and 1 shown in column 2 by getValueAt; PriorityColumnRenderer
     * colors the same types red, black and blue.
     */
    public final static String kImportant = LocalizedStrings.getString(mStrBundle, "important.note");
    public final static String kTODO      = LocalizedStrings.getString(mStrBundle, "todo.note");
    public final static String kNormal    = LocalizedStrings.getString(mStrBundle, "normal.note");
    
    /**
     * Create a new NotesDialog. The dialog does initialization processing for the
     * controls
     *
     * @param dialogParent parent of this dialog
     * @param p_dislpayMode display this dialog as a modal dialog.
     */
    public NotesDialog(JFrame dialogParent, boolean p_dislpayMode, Project p_project) {

        // The owner is always the main frame and the dialog is always modal, whatever dialogParent
        // is.
        super(UserInterface.getMainFrame(), LocalizedStrings.getString(mStrBundle, "notes.dialog.title"), true);
        mProject = p_project;
        
        mDisplayAsDialog = p_dislpayMode;
        mDialogParent = dialogParent;
        
        mDisplayNotesRecords = new ArrayList();
        // BuildDialog must run before LoadNotes and LoadPrefs, because it creates the table, the
        // model and the comparator they use.
        BuildDialog(); // build the visual part of the dialog

        // In table-only mode the notes arrive later through LoadNotes(AWRProjectInformation)
        // instead of from the project.
        if (mDisplayAsDialog)
        	LoadNotes();
        
        // Besides the widths, this hands the comparator to the header renderer, which
        // GetTablePanel created before the comparator existed.
        LoadPrefs(); // load project preferences
    }
    
    public NotesDialog(Project p_Project) {
    	this(null, true, p_Project);
    }
    
    public void ShowDialog() {
        // get notes
        CheckForProjectChange();
        if (mNotesRecords.size() == 0)
        	LoadNotes();

        pack();
        setLocationRelativeTo(UserInterface.getMainFrame());
        setVisible(true);
    }
    
    public void CloseDialog() {
    	
    	CloseDialog(true);
    }
    
    /**
     * Asks the project for saved notes with the same query id, date, domain id and search engine
     * id. It returns them when there is at least one and null otherwise, so callers only test for
     * null.
     */
    public static ArrayList CheckNewRecord(Project p_Project, Note data) {

    	if (data == null)
    		return null;
    	
    	ArrayList l_ConflictRecords = p_Project.GetUserNotesFor(data.getQuery().GetID(), 
    									data.getDate(), data.getDomain().GetId(), data.getSearchEngineId());
   	  	

    	if (l_ConflictRecords == null || l_ConflictRecords.size() > 0)
   	  		return l_ConflictRecords;
   	  	
   	 return null;
    }
    
    public static void NotifyCharts(Project p_Project) {
    	
        p_Project.NotifyChartPreferencesChanged();
    }
    
    public static void EditUserNote(Project p_Project, Note p_Record) {
  	  	  
  	  	// Read-only or locked projects ignore the request without a message.
  	  	if (p_Project.isReadOnly() || p_Project.isLocked())
  	  		return;
  	  	
   	    EditNotesDialog l_EditNoteDialog = new EditNotesDialog(UserInterface.getMainFrame(), false, p_Project);

  	    // The copy is taken before the dialog edits p_Record, so the equality test below can tell
  	    // whether anything changed; an unchanged note causes no project update.
  	    Note l_OldRecord = p_Record.copy();
  	    l_EditNoteDialog.ShowEditNoteDialog(p_Record);
        
        if (l_EditNoteDialog.IsOkAction()) {
        	if (l_OldRecord.equals(p_Record))
        		return;
        	
        	Note l_Rec = l_EditNoteDialog.GetRecord();
        	
        	// Only this one note is sent to the project.
        	ArrayList l_Records = new ArrayList();
        	l_Records.add(l_Rec);
        	Application.CheckNoteRemainderStatus(p_Project, l_Rec);
            p_Project.UpdateNotesTable(l_Records);
            if (AWRChart.isNotesEnabled())
            	NotifyCharts(p_Project);
        }
    }
    
    public static void AddUserNote(Project p_Project) {
    	
    	AddUserNote(p_Project, true);
    }

    /**
     * Uses one shared add dialog for all projects. It is created with the project of the first
     * call and is rebuilt when a later call passes a different project.
     */
    public static void AddUserNote(Project p_Project, boolean p_OnCreation) {
  	  	  
  	  	// Read-only or locked projects ignore the request without a message.
  	  	if (p_Project.isReadOnly() || p_Project.isLocked())
  	  		return;
  	  	
   	    if (mGlobalAddNoteDialog == null || mGlobalAddNoteProject != p_Project) {
  	  		mGlobalAddNoteDialog = new EditNotesDialog(UserInterface.getMainFrame(), true, p_Project);
  	  		mGlobalAddNoteProject = p_Project;
   	    }

  	    // On a retry after a declined overwrite, the previous input is shown again for editing
  	    // instead of an empty form.
  	    if (p_OnCreation)
  	    	mGlobalAddNoteDialog.ShowNewNoteDialog(true);
  	    else
  	    	mGlobalAddNoteDialog.ShowEditNoteDialog(mGlobalAddNoteDialog.GetRecord());
        
        if (mGlobalAddNoteDialog.IsOkAction()) {
        	
        	Note l_Rec = mGlobalAddNoteDialog.GetRecord();
        	
       	  	// Overlap is checked only against the project's saved notes here, since no table is
       	  	// involved.
       	  	ArrayList l_Records = CheckNewRecord(p_Project, l_Rec);
      	  	ArrayList l_TableRecords = new ArrayList();
      	  	
       	  	if (l_Records != null) {
            	int l_Result = JOptionPane.showConfirmDialog(UserInterface.getMainFrame(),
    					LocalizedStrings.getString(mStrBundle, "confirm.overwrite.notes"), 
    					LocalizedStrings.getString(mStrBundle, "confirm.overwrite.notes.title"),
    					JOptionPane.YES_NO_OPTION);
            	if (l_Result != JOptionPane.YES_OPTION) {
            		
            		// Declining reopens the same shared dialog with the entered values. Each
            		// further refusal recurses again until the user cancels the dialog or accepts
            		// the overwrite.
            		AddUserNote(p_Project, false);
            		return;
            	}
            	
            	Iterator it = l_Records.iterator();
            	
            	while (it.hasNext()) {
            		
                	Note r = (Note) it.next();
                	
                	// Accepted conflicts are marked with page number 1 and sent in the same list
                	// as the new note. For example, one conflicting note gives a list of two: the
                	// marked note, then the new one.
                	r.setPageNumber(1);
                	l_TableRecords.add(r);
                }
        	}
       	  	
       	  	l_TableRecords.add(l_Rec);
        	Application.CheckNoteRemainderStatus(p_Project, l_Rec);
            p_Project.UpdateNotesTable(l_TableRecords);
            if (AWRChart.isNotesEnabled())
            	NotifyCharts(p_Project);
        }
    }
    
    protected void processWindowEvent(WindowEvent e)
    {
        // Closing by the window button discards changes like Cancel but leaves hiding to the base
        // class call below.
        if(e.getID() == WindowEvent.WINDOW_CLOSING)
        	CancelAction(false);
        
        super.processWindowEvent(e);
    }
 
    private void CloseDialog(boolean p_SaveAndHide) {
    
        // Preferences are saved on every close, including cancel, Escape and window closing.
        SavePrefs();
        if (p_SaveAndHide)
        	setVisible(false);
    }
    
    private Note CheckNewRecordInTable(Note data) {
    	
    	// Searches the dialog's not-removed notes on the same date for one that overlaps data. A
    	// keyword or domain id of -1 and an engine for which the registry reports no sub-engine id
    	// act as wildcards. It returns the first match in comparator order, or null.
    	boolean l_IsDefaultSearchEngine = !SearchEngineRegistry.getInstance().hasSubEngineId(data.getSearchEngineId());
    	boolean l_NewKeyword = (data.getQuery().GetID() == -1);
    	boolean l_NewUrl = (data.getDomain().GetId() == -1);

    	boolean l_MostFlexible = (l_NewKeyword && l_IsDefaultSearchEngine && l_NewUrl);
    	
    	int l_InputDate = data.getDate();
    	
    	Iterator it = GetValidNotes().iterator();
    	
    	while (it.hasNext()) {
    		
    		Note r = (Note) it.next();
    		
    		if (r.getDate() != l_InputDate)
    			continue;
    		
        	// A data note with all three wildcards matches any note on the same date.
        	if (l_MostFlexible)
        		return r;

        	boolean l_RecIsDefaultSearchEngine = !SearchEngineRegistry.getInstance().hasSubEngineId(r.getSearchEngineId());
        	boolean l_RecNewKeyword = (r.getQuery().GetID() == -1);
        	boolean l_RecNewUrl = (r.getDomain().GetId() == -1);

        	// The same holds the other way round: a stored note with all three wildcards matches
        	// any data on that date.
        	if (l_RecNewKeyword && l_RecIsDefaultSearchEngine && l_RecNewUrl)
        		return r;

        	if (data.equals(r))
        		return r;
        	
        	// Same keyword id: overlap is decided on engine and domain. For example, data with
        	// domain 7 and an engine without a sub-engine id matches a note with domain 7 and any
        	// engine.
        	if (data.getQuery().GetID() == r.getQuery().GetID() && 
        			CompareNotesRecords(l_IsDefaultSearchEngine, l_NewUrl, l_RecIsDefaultSearchEngine,
        									l_RecNewUrl, data.getSearchEngineId(), data.getDomain().GetId(), r.getSearchEngineId(),
        									r.getDomain().GetId()))
        		return r;
        	
        	// Same engine id: overlap is decided on keyword and domain.
        	if (data.getSearchEngineId() == r.getSearchEngineId()) {
        		if (CompareNotesRecords(l_NewKeyword, l_NewUrl, l_RecNewKeyword,
        									l_RecNewUrl, data.getQuery().GetID(), data.getDomain().GetId(), r.getQuery().GetID(),
        									r.getDomain().GetId()))
        			return r;
        	}

        	// Same domain id: overlap is decided on keyword and engine.
        	if (data.getDomain().GetId() == r.getDomain().GetId()) {
        		if (CompareNotesRecords(l_NewKeyword, l_IsDefaultSearchEngine, l_RecNewKeyword,
        			l_RecIsDefaultSearchEngine, data.getQuery().GetID(), data.getSearchEngineId(), r.getQuery().GetID(),
        			r.getSearchEngineId()))
        			return r;
        	}

    	}
		return null;
	}
    
    // Two records overlap when one of them leaves both criteria unset,
    // or leaves one criterion unset and the other one matches.
    private boolean CompareNotesRecords(boolean item1DefaultSearchEngine, boolean item1UrlNew,
    						boolean item2DefaultSearchEngine, boolean item2UrlNew, int item1Param1,
    						int item1Param2, int item2Param1, int item2Param2) {
    	
    	// Despite the names, the first flag pair can be the keyword or engine flags; Param1 values
    	// belong to the first flag and Param2 values to the second.
    	if (item1DefaultSearchEngine && item1UrlNew)
    		return true;
    	
    	if (item2DefaultSearchEngine && item2UrlNew)
    		return true;
    	
    	// First criterion unset on either side and second values equal. For example, flags
    	// (true,false) and (false,false) with params (3,7) and (4,7) match here, while params
    	// (3,7) and (4,8) fail every test and give false.
    	if (item1DefaultSearchEngine && item1Param2 == item2Param2)
    		return true;
    	
    	if (item2DefaultSearchEngine && item1Param2 == item2Param2)
    		return true;

    	// Second criterion unset on either side and first values equal.
    	if (item1UrlNew && item1Param1 == item2Param1)
    		return true;
    	
    	if (item2UrlNew && item1Param1 == item2Param1)
    		return true;
    	
    	return false;
    }
    
    private void CheckForProjectChange()
    {
        int l_id = mProject.GetID();

        if (mCurrentProjectId != l_id) // project has changed
        {
            mCurrentProjectId = l_id; // point the new, current project
            // The list is only emptied here; ShowDialog reloads because it then finds it empty.
            mNotesRecords.clear();    // must reload
        }
    }
    
    public void LoadNotes(AWRProjectInformation data) {

    	// A null data keeps the current list, or an empty one, but still sets mProjectInfo to
    	// null, so LoadPrefs then keeps the columns' current widths.
    	if (data != null)
    		mNotesRecords = data.GetNotes();

    	mProjectInfo = data;
    	if (mNotesRecords == null)
    		mNotesRecords = new ArrayList();

        FilterAndSortNotes();
    }

    private void LoadNotes() {
    	
    	mNotesRecords = mProject.GetAllUserNotes();
        FilterAndSortNotes();
    }
    
    private void FilterAndSortNotes() {

    	// The visible list is always rebuilt from scratch from mNotesRecords, so additions,
    	// removals and edits all show up after one call.
    	mDisplayNotesRecords.clear();
        
        for (int i = 0; i < mNotesRecords.size(); i++) {
            Note item = (Note)mNotesRecords.get(i);
            
            // Page number 1 marks a removed note.
            if (item.getPageNumber() == 1)
            	continue;
            
            // The filter is a case-insensitive substring test on the message; with a non-empty
            // filter, a note with a null message is hidden. For example, the filter "Call" keeps
            // "recall client" and drops "email".
            if (mFilterPane != null && mFilterPane.GetFilterText() != null &&
                mFilterPane.GetFilterText().length() > 0 && 
                (item.getMessage() == null || 
                	item.getMessage().toLowerCase().indexOf(mFilterPane.GetFilterText().toLowerCase()) == -1))
                continue;
        
            mDisplayNotesRecords.add(item);
        }
        Collections.sort(mDisplayNotesRecords, mComparator);
        // The model copies the list, and the event makes the table redraw with the new rows.
        mNotesTableModel.SetNoteRecords(mDisplayNotesRecords);
        mNotesTableModel.fireTableDataChanged();
    }
    
    private void SavePrefs(){
    
    	if (mProject == null)
    		return;
    	
    	ProjectStorage storage = mProject.GetStorage();
    	
        // The packed sort state is stored as one integer and read back by GetTablePanel.
        int l_col = mComparator.getState();
        storage.setIntPreference(kSortByColumn, l_col);
        
        JTableHeader h = mNotesTable.getTableHeader();
        int l_colCount = h.getColumnModel().getColumnCount();
        
        // Widths are keyed by model index: for model column i, the column at its view position is
        // read, so a dragged column keeps its width under its own key.
        for(int i = 0; i < l_colCount; i++) {
            
            int col = mNotesTable.convertColumnIndexToView(i);
            TableColumn c = h.getColumnModel().getColumn(col);
            // Save width
            storage.setIntPreference(kColumnWidth + i, c.getWidth());
        }
    }

    public void LoadPrefs() 
    {
     JTableHeader h = mNotesTable.getTableHeader();
     int l_colCount = h.getColumnModel().getColumnCount();
     TableColumnModel m = h.getColumnModel();
     ProjectStorage storage = null;

     if (mProject != null)
    	 storage = mProject.GetStorage();

     // The comparator is set here rather than in GetTablePanel, because it is created there only
     // after the header renderer.
     mHeaderRenderer.SetComparator(mComparator);
     
     for (int i = 0; i < l_colCount; ++i) {
        int l_col = mNotesTable.convertColumnIndexToView(i);
        TableColumn c = m.getColumn(l_col);             
         
        // Load width
        if (storage != null) // project is loaded
           c.setPreferredWidth(storage.getIntPreference(kColumnWidth + i, c.getWidth()));
        else
    	{
        	// Without project storage the widths come from the preferences in mProjectInfo. A
        	// missing key keeps the current width, and a stored value that isn't an integer makes
        	// parseInt throw NumberFormatException.
        	if (mProjectInfo != null) {
        		String v = ProjectStorage.getStoredValue(kColumnWidth + i, mProjectInfo.GetPreferences());
        		int w = c.getWidth();
        		if (v != null)
        			w = Integer.parseInt(v);
        		
        		c.setPreferredWidth(w);
        	}
            else {
            	c.setPreferredWidth(c.getWidth());
          	}
    	}
     }
   }
    
    private void BuildDialog() {
        JPanel l_JPanel = (JPanel) getContentPane();
        
        l_JPanel.setLayout(new BorderLayout());

        // Table-only mode has no filter, no buttons and no escape handling.
        if (!mDisplayAsDialog) {
        	l_JPanel.add(GetTablePanel());
        	return;
        }
        
        JPanel filterPanel = BuildFilterPanel();
        
        JPanel nPanel = new JPanel(new BorderLayout());
        nPanel.add(filterPanel,BorderLayout.NORTH);
        l_JPanel.add(nPanel, BorderLayout.NORTH);

        JComponent l_TablePane = GetTablePanel();

        JPanel filterTablePanel = new JPanel(new GridBagLayout());
        GridBagConstraints f = new GridBagConstraints();
        f.gridx = 0;
	    f.gridy = 1;
		f.weightx = 1;
		f.weighty = 1;
		f.fill = GridBagConstraints.BOTH;
		f.insets = new Insets(12,6,6,6);
		filterTablePanel.add(l_TablePane, f);
        
        l_JPanel.add(filterTablePanel, BorderLayout.CENTER);
        
        JPanel l_EditNotesButtonsPanel = GetEditButtonsPanel();
        JPanel editButtonContainer = new JPanel(new BorderLayout());
        editButtonContainer.add(l_EditNotesButtonsPanel, BorderLayout.NORTH);
        l_JPanel.add(editButtonContainer, BorderLayout.EAST);
        l_JPanel.add(GetOkButtonsPanel(), BorderLayout.SOUTH);
        // The base dialog's escape action is replaced with EscapeCancelAction, so Escape discards
        // changes and saves preferences like Cancel before the base listener runs.
        CancelEscape();
        mAction = new EscapeCancelAction();
     	SetEscape();
    }
    
    private JComponent GetTablePanel() {
    	
    	mNotesTable = new JTable(); 
 		
        // Removing the Escape binding from the table's inherited map keeps the table from
        // consuming the key, so it reaches the dialog's handler.
        InputMap im= mNotesTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        KeyStroke ks = KeyStroke.getKeyStroke("ESCAPE");
        im.getParent().remove(ks);

 		mNotesTable.addMouseListener(new MouseAdapter() 
		{
	        public void mouseClicked(MouseEvent e)
	        {
	            // A double click opens the selected note for editing, or just for viewing in
	            // table-only mode.
	            if (e.getClickCount() == 2)
	                EditAction();
	        }
		});

		JTableHeader h = mNotesTable.getTableHeader();
		// mComparator is still null at this point; LoadPrefs passes it to the renderer later.
		mHeaderRenderer = new HeaderRenderer(mComparator, -1, kSortCriteriaCount, -1);
		h.setDefaultRenderer(mHeaderRenderer);
		h.addMouseListener(new HeaderSortHandler());
		
		ProjectStorage storage = null;
		if (mProject != null)
			storage = mProject.GetStorage();
		
		// The sort order stored by SavePrefs is restored, or state 0 when there is no project.
		int l_SortByColumn = (storage != null? storage.getIntPreference(kSortByColumn, kSortByColumnDefault) : kSortByColumnDefault);
		mComparator = new NotesComparator(l_SortByColumn, kSortCriteriaLevel, kSortCriteriaCount, kSortCriteriaBase);
		
        mNotesTableModel = new NotesTableModel();
        mNotesTable.setModel(mNotesTableModel);
        // Column 2 shows the note type and gets the type colors.
        mNotesTable.getColumnModel().getColumn(2).setCellRenderer(new PriorityColumnRenderer());
        
        return new CustomScrollPane(mNotesTable);
    }
    
    private JPanel GetEditButtonsPanel() {
        
         JPanel resultPanel = new JPanel(new GridBagLayout());
         
         JPanel editButttonsPanel = new JPanel(new GridLayout(4, 1, 8, 8));
         
         
         
         mAddNoteButton = new JButton(LocalizedStrings.getString(mStrBundle, "button.add"));
         mAddNoteButton.addActionListener(new ActionListener() {
             public void actionPerformed(ActionEvent actionEvent) {
                
            	 // true asks for a new, empty form.
            	 AddAction(true);
             }
         });
         editButttonsPanel.add(mAddNoteButton);
       
         mEditNoteButton = new JButton(LocalizedStrings.getString(mStrBundle, "button.edit"));
         mEditNoteButton.addActionListener(new ActionListener() {
             public void actionPerformed(ActionEvent actionEvent) {
            	 EditAction();
             }
         });
         editButttonsPanel.add(mEditNoteButton);

         mRemoveNoteButton = new JButton(LocalizedStrings.getString(mStrBundle, "button.remove"));
         mRemoveNoteButton.addActionListener(new ActionListener() {
             public void actionPerformed(ActionEvent actionEvent) {
            	 RemoveAction();
             }
         });
         editButttonsPanel.add(mRemoveNoteButton);

         GridBagConstraints f = new GridBagConstraints();
 		 f.anchor = GridBagConstraints.NORTH;
 		 f.insets = new Insets(12,6,6,6);
 		 resultPanel.add(editButttonsPanel, f);
 		 
 		 return resultPanel;
    }

    private JPanel GetOkButtonsPanel() {
        
        JPanel panel = new JPanel(new BorderLayout());                  
        
        JPanel okCancelButtonPanel = new JPanel(new FlowLayout());
        
             
        mOk = new JButton(UserInterface.okLabel);
        mOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
            	 OkAction();
            }
        });
        okCancelButtonPanel.add(mOk);
        
        mCancel = new JButton(UserInterface.cancelLabel);
        mCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
            	 CancelAction();
            }
        });
        okCancelButtonPanel.add(mCancel);
        
        panel.add(okCancelButtonPanel, BorderLayout.EAST);

        JPanel helpButtonPanel = new JPanel(new FlowLayout());
        JButton p = new JButton(UserInterface.helpLabel);
		helpButtonPanel.add(p);
		
        panel.add(helpButtonPanel, BorderLayout.WEST);
        
        return panel;
    }
    
    protected JPanel BuildFilterPanel() {
        
        JPanel contentPanel = new JPanel(new BorderLayout());
        
        JPanel filterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,3, 0));
        filterPanel.setBorder(BorderFactory.createEmptyBorder(7,0,0,0));
        
        mFilterPane = new FilterComponent(mStrBundle);
        filterPanel.add(mFilterPane);

        contentPanel.add(filterPanel, BorderLayout.WEST);
                        
        return contentPanel;
    }

    class FilterComponent extends SimpleFilterPane {
        
        public FilterComponent(ResourceBundle bundle) {
        
            super(true, bundle);
        }

        @Override
        public void FilterData() {
            
        	FilterAndSortNotes();
        }
    }
    
    private void RemoveAction() {
    	
    	// GetSelectedRow gives null when no row is selected, and then nothing happens.
    	Note row = mNotesTableModel.GetSelectedRow();
    	
    	if (row != null) {
    		
    		// Soft removal keeps the note in mNotesRecords, so OK passes it to the project with
    		// page number 1 and Cancel drops it by reloading.
    		row.setPageNumber(1);
    		FilterAndSortNotes();
    	}
    }
    
    private void AddAction(boolean p_OnCreation) {
    	
    	if (mAddNoteDialog == null)
    		mAddNoteDialog = new EditNotesDialog(this, true, mProject);
    	
    	mAddNoteDialog.ShowNewNoteDialog(p_OnCreation);
    	Note l_Rec = mAddNoteDialog.GetRecord();
    	
        if (mAddNoteDialog.IsOkAction()) {
        	
        	// Conflicts with the project's saved notes are checked first.
        	ArrayList l_Records = CheckNewRecord(mProject, l_Rec);
        	boolean l_ContinueWithRecord = true;
        	
        	if (l_Records != null) {
        		// If every conflicting saved note is already marked removed in this dialog, the
        		// new note is added without asking.
        		boolean l_AlreadyRemoved = RecordsAreAlreadyRemoved(l_Records);
        		if (!l_AlreadyRemoved)
        			l_ContinueWithRecord = ConfirmNotes(l_Rec, l_Records);
        	
        	}
        	else {

        		// Only when no saved note conflicts are the dialog's notes checked, and then only
        		// the first overlapping one is offered for overwrite.
        		Note l_RecInTableItem = CheckNewRecordInTable(l_Rec);
        		if (l_RecInTableItem != null) {
            		l_Records = new ArrayList();
            		l_Records.add(l_RecInTableItem);
        			l_ContinueWithRecord = ConfirmNotes(l_Rec, l_Records);
        		}
        	}
        	
        	if (!l_ContinueWithRecord) {
        		
        		// A declined overwrite reopens the add dialog with the same input; each refusal
        		// recurses again.
        		AddAction(false);
        		return;
        	}
        	
            // AddRow only appends to mNotesRecords; the refilter is what makes the note visible.
            mNotesTableModel.AddRow(l_Rec);
        	FilterAndSortNotes();
        }
    }
    
    
    private boolean ConfirmNotes(Note p_Rec, ArrayList p_Records) {
    	
    	int l_Result = JOptionPane.showConfirmDialog(this,
    										LocalizedStrings.getString(mStrBundle, "confirm.overwrite.notes"), 
    										LocalizedStrings.getString(mStrBundle, "confirm.overwrite.notes.title"),
    										JOptionPane.YES_NO_OPTION);
		if (l_Result != JOptionPane.YES_OPTION)
			return false;
		
		Note r;
		// contains uses Note.equals, so notes in this list are marked when they equal the given
		// records, even if they are different objects.
		Iterator it = mNotesRecords.iterator();
		
		while (it.hasNext()) {
			
			r = (Note) it.next();
			
			if (p_Records.contains(r))
    			mNotesTableModel.RemoveRow(r);
		}

		return true;
    }
    
    private void EditAction() {
    	
    	// The third argument is true only in table-only mode.
    	if (mEditNoteDialog == null)
    		mEditNoteDialog = new EditNotesDialog(this, false, !mDisplayAsDialog, mProject);

    	if (!mDisplayAsDialog) {
    		
    		if (mDialogParent != null) {
    			
        		// In table-only mode with a parent frame, a new view dialog is built on every
        		// call, owned by that frame and this dialog and set to read-only.
        		mEditNoteDialog = new EditNotesDialog(mDialogParent, this, false, mProject);
        		mEditNoteDialog.SetReadOnlyMode(!mDisplayAsDialog);
        		mEditNoteDialog.UpdateUI(false);
    		}
    		
    		mEditNoteDialog.setTitle(LocalizedStrings.getString(mStrBundle, "view.note"));
    	}
    	
    	Note l_Rec = mNotesTableModel.GetSelectedRow();
    	mEditNoteDialog.SetNoteRecord(l_Rec);
    	// Edits change the Note object in place; only the refilter below is needed to show them.
    	mEditNoteDialog.ShowDialog();
    	if(mEditNoteDialog.IsOkAction())
    		FilterAndSortNotes();
    }

    private void OkAction() {

    	if (IsTableModelChanged()) {
    		// The whole list goes to the project, including notes marked removed, so their removal
    		// takes effect there.
    		mProject.UpdateNotesTable(mNotesRecords);
    		if (AWRChart.isNotesEnabled())
    			NotifyCharts(mProject);
    	}
    	
    	CloseDialog();
    	// Emptying the list makes the next ShowDialog reload from the project.
    	mNotesRecords.clear();
    }
    
    private void CancelAction() {
    	
    	CancelAction(true);
    }

    private void CancelAction(boolean p_Hide) {
    	
    	// Changes are dropped by emptying the list, so the next ShowDialog reloads; with no
    	// changed notes the list is kept.
    	if (IsTableModelChanged()) {			
    		mNotesRecords.clear();
    	}
    	
    	CloseDialog(p_Hide);
    }
    
    class EscapeCancelAction extends EscapeKeyListener {
        public void actionPerformed(ActionEvent e) {
            // Passing false leaves hiding to the base escape listener.
            CancelAction(false);
            super.actionPerformed(e);
        }
    }
    
    private boolean RecordsAreAlreadyRemoved(ArrayList p_Records) {
    	
    	int l_Size = mNotesRecords.size();
    	Note rec;
    	Iterator it = p_Records.iterator();
    	
    	while (it.hasNext()) {
    		
    		rec = (Note) it.next();
    		// indexOf uses Note.equals, so saved notes are matched to the dialog's notes by value.
    		// A record not found in the list counts as removed, and an empty p_Records gives true.
    		int l_Ind = mNotesRecords.indexOf(rec);
    		
    		if (l_Ind >= 0 && l_Ind < l_Size) {
    		
    			rec = (Note) mNotesRecords.get(l_Ind);
    			
    			if (rec.getPageNumber() != 1)
    				return false;
    		}
    	}
    	
    	return true;
    }
    
    /**
     * Returns true if any record has state 1, 0 or -1. Other states are skipped.
     * CheckNoteRemainderStatus runs on every matching record.
     */
    private boolean IsTableModelChanged() {
    	
    	boolean l_Return = false;
    	Note rec;
    	Iterator it = mNotesRecords.iterator();
    	int l_Ind;
    	
    	while (it.hasNext()) {
    		
    		rec = (Note) it.next();
    		l_Ind = rec.getPageNumber();
    		
    		if (l_Ind != 1 && l_Ind != 0 && l_Ind != -1)
    			continue;

    		// Both OkAction and CancelAction call this method, so the remainder check also runs on
    		// changed notes when the dialog is cancelled.
    		Application.CheckNoteRemainderStatus(mProject, rec);
    		
    		l_Return = true;
    	}
    	
    	return l_Return;
    }
    
    private ArrayList GetValidNotes() {
    	
    	ArrayList l_ValidNotes = new ArrayList();
    	Iterator it = mNotesRecords.iterator();
    	
    	while (it.hasNext()) {
    		
    		Note rec = (Note) it.next();
    		
    		if (rec.getPageNumber() != 1)
    			l_ValidNotes.add(rec);
    	}
    	
    	// Sorting makes CheckNewRecordInTable return the first overlapping note in the current
    	// table order.
    	Collections.sort(l_ValidNotes, mComparator);
    	return l_ValidNotes;
    }
    
    public AWRProjectInformation GetProjectInfo() {
    	
    	return mProjectInfo;
    }
	
    class PriorityColumnRenderer extends DefaultTableCellRenderer {
    	
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {
        	
        	Component comp = super.getTableCellRendererComponent(table, value, isSelected,
        																hasFocus, row, column);
        	// The view row is used directly on the model's display list; the table has no row
        	// sorter, so view rows and model rows match.
        	Note rec = mNotesTableModel.GetRow(row);
        	
        	// Colors apply only to unselected cells, so selection colors stay as they are; other
        	// types keep the color set by the super call.
        	if (!hasFocus && !isSelected) {
	        	switch (rec.getType()) {
	        	
	        		case -1: setForeground(Note.RED_COLOR); break;
	        		case 0: setForeground(Note.BLACK_COLOR); break;
	        		case 1: setForeground(Note.BLUE_COLOR); break;
	        	}
        	}

            return comp;
        }
	}

	/**
	 * A click on a column header makes that column the first sort criterion, or reverses it when
	 * it already is the first one, and sorts the notes again.
	 */
	class HeaderSortHandler extends MouseAdapter
    {
		public void mouseClicked(MouseEvent e)
	    {
			// The view column is turned into a model column, so the sort criterion still names the
			// right column after columns have been dragged.
			int l_Col = mNotesTable.convertColumnIndexToModel(mNotesTable.getColumnModel().getColumnIndexAtX(e.getX()));
			// A click right of the last column gives -1 from getColumnIndexAtX, which
			// convertColumnIndexToModel passes through.
			if (l_Col == -1)
				return;

			if (l_Col == mComparator.getNormalizedDigit(mComparator.getState()))
				mComparator.normalize();
			else
				mComparator.push(l_Col);

			FilterAndSortNotes();
			mNotesTable.getTableHeader().repaint();
		}
    }
    
    private static class NotesComparator extends RadixComparator {
        
    	public NotesComparator(int p_SortColumn, int p_PriorityLevel, int p_MaxCriteria,
    												int p_SortCriteria) {
    		super(p_SortColumn, p_PriorityLevel,  p_MaxCriteria, p_SortCriteria);
    }
        
        
	/**
	 * Each criterion is a model column: 0 compares dates as ints, 1 compares messages ignoring
	 * case, 2 compares types; any other criterion counts as equal.
	 */
	public int compareDigit(Object o1, Object o2, int p_Criteria) {
	    Note l_Rec1 = (Note)o1;
	    Note l_Rec2 = (Note)o2;
	        
	    
            if (l_Rec1 == l_Rec2) // same object == same text
                return 0;

            if (l_Rec1 == null)
                return -1;

            if (l_Rec2 == null)
                return 1;
            
        switch (p_Criteria)
	    {
            case 0:
            {	
	            if (l_Rec1.getDate() > l_Rec2.getDate())
	                return 1;
	                
	            if (l_Rec1.getDate() < l_Rec2.getDate())
	                return -1;
                
                return 0;
            }
            case 1:
                // A null message sorts before any other message.
                if (l_Rec1.getMessage() == null)
                    return l_Rec2.getMessage() == null ? 0 : -1;
                if (l_Rec2.getMessage() == null)
                    return 1;
                return l_Rec1.getMessage().compareToIgnoreCase(l_Rec2.getMessage());
            case 2:
	        {
	            if (l_Rec1.getType() > l_Rec2.getType())
	                return 1;
	                
	            if (l_Rec1.getType() < l_Rec2.getType())
	                return -1;
	            
	            
	            return 0;
	        }
        }
        return 0;
	   }   
    }
        
    private class NotesTableModel extends AbstractTableModel {
        
    	private LocalizedDateFormats mFormatter = Application.GetDateFormatter();
    	private ArrayList mDisplayNoteList;

    	/**
    	 * The list is copied, so FilterAndSortNotes can clear its own list on the next pass
    	 * without emptying the table.
    	 */
    	public void SetNoteRecords(ArrayList p_PerformanceRecords) {
    		
        	if (mDisplayNoteList == null)
        		mDisplayNoteList = new ArrayList();
        	else
        		mDisplayNoteList.clear();
        	
    		if (p_PerformanceRecords != null)
    			mDisplayNoteList.addAll(p_PerformanceRecords);    		
        }
        
        public void RemoveRow(Note p_Record) {
        	
        	// don't actually delete it
        	p_Record.setPageNumber(1);
        }
        
        public void AddRow(Note p_Record) {
        	
        	// The note is added to the dialog's full list, not to the displayed rows; it only
        	// appears after FilterAndSortNotes.
        	mNotesRecords.add(p_Record);
        }
        
        public Note GetRow(int p_Row) {
        	if (p_Row >= 0 && p_Row < mDisplayNoteList.size())
        		return (Note) mDisplayNoteList.get(p_Row);
        	
        	return null;
        }
        
        public Note GetSelectedRow() {
        	
        	Note l_Record = null;
        	
        	if (mNotesTable.getSelectedRow() != -1)
            	l_Record = (Note) mDisplayNoteList.get(mNotesTable.getSelectedRow());

        	return l_Record;
        }
        
        public int getColumnCount() {
            return kColumnName.length;
        }
        
        public int getRowCount() { 
        	return mDisplayNoteList != null ? mDisplayNoteList.size() : 0; 
        }
        
        public String getColumnName(int col)
        {
            return kColumnName[col];
        }

        public Class getColumnClass(int col)
        {
            return kColumnClass[col];
        }

        public Object getValueAt(int row, int col) {
            
            Note rec = (Note)mDisplayNoteList.get(row);
            
            switch (col)
            {
                case 0: 
                    // The date is formatted with the application's localized date format.
                    return mFormatter.formatDate(rec.getGregorianDate());
                case 1: 
                    return rec.getMessage();
                case 2:
                	
                	// Types other than -1, 0 and 1 fall through to return null, which leaves the
                	// cell blank.
                	switch (rec.getType()) {
                	
                		case -1: return kImportant;
                		case 0: return kNormal;
                		case 1: return kTODO;
                	}
            }
            
            return null;
        }
    }
}
