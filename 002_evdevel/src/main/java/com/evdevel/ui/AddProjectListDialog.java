/*
 * Lets the user build a new project list or edit an existing one by moving ProjectEntry rows
 * between two JLists. One list holds the list's members, ordered by each entry's position, and the
 * other holds the remaining available projects, sorted by name. Both models fill themselves once,
 * from the ProjectResultSet of the ProjectListManager and from mProjectList. After that, the add,
 * remove, double-click and reorder actions only move entries between the two models and renumber
 * their positions. Nothing is written until OK calls SaveProjectList, which rebuilds the project
 * list in the member model's order and passes it to application storage.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.data.ProjectList;
import com.evdevel.project.ProjectInformation;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.ui.util.ButtonPanelLayout;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class AddProjectListDialog extends EscapeDialog {
    /**
     * Null while a new list is being created, and assigned in SaveProjectList. Both BuildList
     * implementations read it, so it must be set before either model exists.
     */
    private ProjectList                             mProjectList; 
    
    /**
     * Member model, kept sorted by ProjectEntry position. It is created lazily and is also the
     * double-click target of the available list.
     */
    private AbstractProjectsListModel               mSelectedProjectsJListModel; 
    private JList                                   mSelectedProjectsList;
    
    /**
     * Model of the projects not yet in the list, kept sorted by name, and created lazily.
     */
    private AbstractProjectsListModel               mAvailableProjectsListModel;  
    private JList                                   mAvailableProjectsList;

    /**
     * One instance is shared by both JLists, so a selection change in either list re-evaluates
     * every button's enabled state.
     */
    private SelectionStateListener                  mListSelectionListener;

    private JButton                                 mAdd;
    private JButton                                 mRemove;

    /**
     * Move up, down, top and bottom controls for the member list, enabled only while a member is
     * selected.
     */
    private ReorderButtons                          mIndexComponent;

    private ProjectListManager                      mPrjListManager;
    
    private static final ResourceBundle             kStrBundle = AbstractApplication.GetResourceBundle();       
    
    /**
     * The manager and list fields are assigned before BuildDialog because the list models read
     * both while filling themselves. A null prjList means a new list is being created. The dialog
     * is shown only as the last step.
     */
    public AddProjectListDialog( ProjectListManager parent , ProjectList prjList ) {
        // The title key is "new.prj.list" for a new list and "edit" for an existing one; for an
        // existing list, its name is appended below.
        super( parent , Messages.getMessage(kStrBundle, prjList == null ? "new.prj.list" : "edit" ), true );
        
        // init GUI
        mPrjListManager = parent;
        if( prjList != null ) {
            setTitle( getTitle() + ": " + prjList.GetName() );
        }
        
        mProjectList = prjList;
        BuildDialog();
        setSize( 500, 350 );
        setLocationRelativeTo( parent );
        setVisible( true );
    }
    
    private void BuildDialog() {
        JPanel contentPanel = (JPanel) getContentPane();
        contentPanel.setLayout( new BorderLayout( 3, 3 ) );
        contentPanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );

        contentPanel.add( BuildCenterComponent(), BorderLayout.CENTER );
        contentPanel.add( BuildButtonsAction(), BorderLayout.SOUTH );
    }
    
    private Component BuildCenterComponent() {
        JPanel centerPanel = new JPanel( new BorderLayout() );

        centerPanel.add( BuildEditProjectListPanel(), BorderLayout.CENTER );
        centerPanel.add( BuildIndexButtons(), BorderLayout.SOUTH );
        return centerPanel;
    }
    
    private JPanel BuildEditProjectListPanel() {
        // Build order matters: the members component must come first.
        // BuildAvailableProjectsComponent passes the mSelectedProjectsJListModel field directly
        // rather than through its getter, so building it first would pass null and double-clicks
        // there would only repaint.
        JPanel editPanel = new JPanel( new ButtonPanelLayout() );

        editPanel.add( BuildSelectedProjectsComponent() );
        editPanel.add( BuildAddRemoveButtonsComponent() );
        editPanel.add( BuildAvailableProjectsComponent() );

        return editPanel;
    }
    
    /**
     * Lazily creates the single shared selection listener.
     */
    private ListSelectionListener GetSelectionListener() {
        if( mListSelectionListener == null ) {
            mListSelectionListener = new SelectionStateListener();
        }
        return mListSelectionListener;
    }
    
    private Component BuildAddRemoveButtonsComponent() {
        JPanel buttonsPanel = new JPanel( new GridBagLayout() );
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.insets = new Insets( 0, 2, 1, 2 );

        // add Button
        mAdd = new JButton( "<" );
        mAdd.addActionListener( new AddActionListener() );

        ButtonPanelLayout.applyButtonStyle( mAdd );

        buttonsPanel.add( mAdd, gbc );
        gbc.gridy++;

        // remove button
        mRemove = new JButton( ">" );
        mRemove.addActionListener( new RemoveActionListener() );

        ButtonPanelLayout.applyButtonStyle( mRemove );
        buttonsPanel.add( mRemove, gbc );

        // Both buttons start disabled; SelectionStateListener enables each one only while its
        // source list has a selection.
        mRemove.setEnabled( false );
        mAdd.setEnabled( false );

        return buttonsPanel;
    }

    private Component BuildAvailableProjectsComponent() {
        JPanel availProjectsPanel = new JPanel( new BorderLayout() );


        mAvailableProjectsList = new JList( GetAvailableProjectsListModel() );
        mAvailableProjectsList.setCellRenderer( new ListRender() );
        // The target is the member model, which already exists because the members component was
        // built first.
        mAvailableProjectsList.addMouseListener( new DoubleClickTransfer( mSelectedProjectsJListModel ) );
        mAvailableProjectsList.addListSelectionListener( GetSelectionListener() );

        availProjectsPanel.add( new JLabel( Messages.getMessage(kStrBundle, "prj.avail" ) + ":" ), BorderLayout.NORTH );
        availProjectsPanel.add( new JScrollPane( mAvailableProjectsList ), BorderLayout.CENTER );
        
        return availProjectsPanel;
    }

    private AbstractProjectsListModel GetAvailableProjectsListModel() {
        if( mAvailableProjectsListModel == null ) {
            mAvailableProjectsListModel = new AvailableProjectsListModel();
        }
        return mAvailableProjectsListModel;
    }
    
    private AbstractProjectsListModel GetSelectedProjectsJListModel(){
        if( mSelectedProjectsJListModel == null ){
            mSelectedProjectsJListModel = new ProjectListModel();
        }
        return mSelectedProjectsJListModel;
    }
    
    private Component BuildSelectedProjectsComponent() {
        JPanel selectedPrjPanel = new JPanel( new BorderLayout() );

        mSelectedProjectsList = new JList( GetSelectedProjectsJListModel() );
        mSelectedProjectsList.setCellRenderer( new ListRender() );
        // Going through the getter creates the available model here if needed; double-clicking a
        // member moves it back to the available projects.
        mSelectedProjectsList.addMouseListener( new DoubleClickTransfer( GetAvailableProjectsListModel() ) );
        mSelectedProjectsList.addListSelectionListener( GetSelectionListener() );

        selectedPrjPanel.add( new JLabel( Messages.getMessage(kStrBundle, "prj.list" ) + ":" ), BorderLayout.NORTH );
        selectedPrjPanel.add( new JScrollPane( mSelectedProjectsList ), BorderLayout.CENTER );
        
        return selectedPrjPanel;
    }

    private JPanel BuildButtonsAction() {
        JPanel panel = new JPanel( new FlowLayout( FlowLayout.CENTER, 3, 3 ) );
        
        JButton okButton = new JButton( AbstractUserInterface.okButtonText );
        JButton cancelButton = new JButton( AbstractUserInterface.cancelButtonText );
        
        okButton.addActionListener( new ActionListener() {          
            public void actionPerformed( ActionEvent evt ) {
                // The dialog closes only when saving succeeds; if the name prompt is dismissed it
                // stays open with the edits intact.
                if( SaveProjectList() ) {
                    setVisible( false );
                }
            }
        } );
        
        cancelButton.addActionListener( new ActionListener() {          
            public void actionPerformed( ActionEvent evt ) {
                // Hiding without saving discards the edits, because they live only in the
                // ProjectEntry objects of the two models and mProjectList is not touched.
                setVisible( false );
            }
        } );
                        
        
        panel.add( okButton );
        panel.add( cancelButton );
        
        return panel;
    }
    
    /**
     * Writes the member model to storage and returns false only when a new list gets no name. A
     * new list is created with id -1 and an empty HashSet; an existing list is emptied and
     * refilled in place, so the caller's ProjectList object reflects the new members.
     */
    private boolean SaveProjectList() {
        if( mProjectList == null ) {
            // perfect place for getting new project list name
            String name = mPrjListManager.GetNewProjectListName( null );
            // A null name means the prompt was dismissed: nothing is created or saved.
            if( name == null ) {
                return false;
            }

            mProjectList = new ProjectList( name , -1 , new HashSet() );
        } else {
            // clear project list
            mProjectList.GetProjects().clear();
        }

        // The index advances only for projects found in the result set, so saved positions stay
        // contiguous. For example, members with ids 7, 9 and 4, where 9 is not found, are saved as
        // 7 at 0 and 4 at 1.
        int index = 0;
        ProjectResultSet rs = mPrjListManager.GetProjectResultSet();
        // read all projects from current Project List
        for( int i = 0; i < mSelectedProjectsList.getModel().getSize(); i++ ) {
            ProjectInformation prjInfo = rs.GetProjectInfo( ((ProjectEntry) mSelectedProjectsJListModel.getElementAt( i )).getProjectId() );
            if( prjInfo != null ) {
                ProjectListElement projectListElement = new ProjectListElement( prjInfo , index++ );
                mProjectList.AddProject( projectListElement );
            }
            
        }

        // add projectList 
        AbstractApplication.GetApplicationStorage().saveProjectList( mProjectList );
        return true;
    }
    
    /**
     * Refresh re-sorts the model, but the JList keeps its selected index, which now holds a
     * different entry. This reselects the moved entry by value and scrolls it into view; null is
     * ignored.
     */
    private void RestoreSelection( Object selectedValue , JList editList ) {
        if( selectedValue == null ) {
            return;
        }
        
        // restore selection     
        editList.setSelectedValue( selectedValue, true );
    }
    
    
    private Component BuildIndexButtons() {
        mIndexComponent = new ReorderButtons();
        // Starts disabled until a member is selected.
        mIndexComponent.setButtonsEnabled( false );

        return mIndexComponent.buildPanel();
    }
    
    /**
     * Collects the projects that may be offered. It skips key -1, skips projects that storage
     * reports as unavailable, and, for an existing list, skips its current members. Entries get
     * the UNDEFINED position because this model sorts by name.
     */
    private Vector BuildAvailableProjectsList() {     
        Vector vector = new Vector();
        
        ProjectResultSet rs = mPrjListManager.GetProjectResultSet();
        Iterator keyIterator = rs.GetKeys().iterator();
        
        while( keyIterator.hasNext() ) {
            int prjId = ((Integer) keyIterator.next()).intValue();
            if( prjId == -1 ) {
                continue;
            }
            
            ProjectInformation prjInfo = rs.GetProjectInfo( prjId );

            // add only valid projects
            if( !AbstractApplication.GetApplicationStorage().isAvailable( prjInfo.GetProjectName() ) ) {
                continue;
            }

            if( mProjectList == null ) {
                vector.add( new ProjectEntry( prjInfo.GetProjectName(), prjId, ProjectEntry.UNDEFINED ) );
            } else {
                if( !mProjectList.ContainsProject( prjInfo ) ) {
                    vector.add( new ProjectEntry( prjInfo.GetProjectName(), prjId, ProjectEntry.UNDEFINED ) );
                }
            }                
        }

        return vector;
    }
    
    /**
     * Returns an empty Vector for a new list. Otherwise it creates one entry per member, with
     * positions 0, 1, 2 and so on taken from the iteration order of GetProjects() rather than from
     * any stored index.
     */
    private Vector BuildSelectedProjectsList() {
        Vector vector = new Vector();
        
        if( mProjectList == null ) {
            return vector;
        }
        
        int index = 0;
        ProjectListElement elem = null;
        Iterator iterator = mProjectList.GetProjects().iterator();
        while( iterator.hasNext() ) {
            elem = (ProjectListElement) iterator.next();
            ProjectInformation prjInfo = elem.GetProjectInformation();
            vector.add( new ProjectEntry( prjInfo.GetProjectName(), prjInfo.GetProjectId(), index++ ) );
        }
        
        return vector;
    }
    
    /**
     * Row object shared by both models. The id is used to look up ProjectInformation when saving,
     * and the mutable position matters only to the member model's sort. There is no equals
     * override, so removeElement, indexOf and reselection all match by identity.
     */
    static class ProjectEntry {
        /**
         * Position given to available entries, which sort by name instead.
         */
        public static final int UNDEFINED = -1;

        private int             position;
        private String          name;
        private int             id;

        public ProjectEntry( String prjName , int prjId , int pos ) {
            name = prjName;
            id = prjId;
            position = pos;
        }

        public void setPosition( int pos ) {
            position = pos;
        }

        public int getPosition() {
            return position;
        }

        public int getProjectId() {
            return id;
        }

        public String getProjectName() {
            return name;
        }
    }

    /**
     * Orders ProjectEntry rows either by name, ignoring case, or by position, depending on the
     * mode fixed at construction.
     */
    static class ProjectComparator implements Comparator {
        public static final int SORT_BY_NAME = 0;
        public static final int SORT_BY_POSITION = 1;
        
        private int sortMode;

        public ProjectComparator( int sortMode ) {
            this.sortMode = sortMode;
        }

        public int compare( Object o1 , Object o2 ) {
            ProjectEntry a = (ProjectEntry) o1;
            ProjectEntry b = (ProjectEntry) o2;

            if( sortMode == SORT_BY_NAME ) {
                return a.getProjectName().compareToIgnoreCase( b.getProjectName() );
            } else if( sortMode == SORT_BY_POSITION ) {
                // The subtraction cannot overflow because positions are -1 or small list indexes.
                return a.getPosition() - b.getPosition();
            }

            // For any other mode, every pair compares equal, and because Collections.sort is
            // stable the order is left unchanged.
            return 0;
        }
    } // end class ProjectComparator 

    /**
     * Vector-backed list model that re-sorts with the subclass comparator after each change and
     * fires events so the JList updates.
     */
    private abstract class AbstractProjectsListModel extends AbstractListModel {
        protected Vector            mElements;
        
        /**
         * Fills the model from BuildList in that collection's order; no sort happens here, only on
         * a later addElement, removeElement or Refresh. Subclass constructors call it after
         * setting their comparator.
         */
        protected void Init() {
            mElements = new Vector();
            Collection c = BuildList();
            if( c != null ) {
                mElements.addAll( c );
            }

            fireIntervalAdded( this, 0, mElements.size() );
        }
        
        protected abstract Collection BuildList();
        protected abstract Comparator GetComparator();
        
        protected void SortList( Comparator c ) {
            if( c != null ) {
                Collections.sort( mElements, c );
            }
        }

        /**
         * Used after positions have been changed in place: it re-sorts and announces the whole
         * range so the JList redraws every row.
         */
        public void Refresh() {
            SortList( GetComparator() );

            fireIntervalAdded( this, 0, mElements.size() );
        }

        /**
         * Appends and then sorts, so the new entry may end up anywhere. The event carries the old
         * end index and mainly tells the JList that the size grew. For the member model, callers
         * first set the position to the current size so the entry sorts to the bottom.
         */
        public void addElement( Object obj ) {
            int index = mElements.size();
            mElements.addElement( obj );
            SortList( GetComparator() );

            // Notify the Display of changes to the data
            fireIntervalAdded( this, index, index );
        }

        /**
         * The index is taken before removal so it can go into the event. When the entry is absent,
         * nothing is sorted or fired. Returns whether the entry was removed.
         */
        public boolean removeElement( Object obj ) {
            int index = mElements.indexOf( obj );
            boolean rv = mElements.removeElement( obj );
            if( index >= 0 ) {
                SortList( GetComparator() );
                fireIntervalRemoved( this, index, index );
            }
            return rv;
        }

        public Object getElementAt( int index ) {
            // Returns null for a negative index.
            if( index >= 0 && index <= mElements.size() ) {
                return mElements.get( index );
            }
            return null;
        }

        public int getSize() {
            return mElements.size();
        }
    }
    
    /**
     * Available projects, filled from BuildAvailableProjectsList and sorted by name.
     */
    private class AvailableProjectsListModel extends AbstractProjectsListModel {
        private Comparator          mComparator;
        
        public AvailableProjectsListModel(){
            mComparator = new ProjectComparator( ProjectComparator.SORT_BY_NAME );
            Init();
        }

        protected Collection BuildList(){
            return BuildAvailableProjectsList();
        }

        @Override
        protected Comparator GetComparator() {
            return mComparator;
        }
    } 
    
    /**
     * Member projects, filled from BuildSelectedProjectsList and sorted by position.
     */
    private class ProjectListModel extends AbstractProjectsListModel {
        private Comparator          mComparator;
        
        public ProjectListModel(){
            mComparator = new ProjectComparator( ProjectComparator.SORT_BY_POSITION );
            Init();
        }
        
        protected Collection BuildList(){
            return BuildSelectedProjectsList();
        }
        
        protected Comparator GetComparator() {
            return mComparator;
        }
    }
    
    /**
     * Moves every selected available entry to the end of the member list, in selection order.
     */
    private class AddActionListener implements ActionListener {
        public void actionPerformed( ActionEvent e ) {
            // move all selected elements 
            Object[] elements = mAvailableProjectsList.getSelectedValues();
            if( elements == null ) {
                return;
            }

            ProjectEntry entry = null;
            for( int i = 0; i < elements.length; i++ ) {
                entry = (ProjectEntry) elements[i];
                mAvailableProjectsListModel.removeElement( entry );

                // set Index. 
                entry.setPosition( mSelectedProjectsJListModel.getSize() );
                mSelectedProjectsJListModel.addElement( entry );
            }
        }
    } // end class AddActionListener 
    
    /**
     * Moves the selected members back to the available list, then renumbers the remaining members
     * so their positions run 0 to n-1 without gaps.
     */
    private class RemoveActionListener implements ActionListener {
        public void actionPerformed( ActionEvent e ) {
            // move all selected elements
            Object[] objects = mSelectedProjectsList.getSelectedValues();
            for( int i = 0; i < objects.length; i++ ) {
                // The position is left unchanged, which is harmless because the available model
                // sorts by name.
                mAvailableProjectsListModel.addElement( objects[i] );
                mSelectedProjectsJListModel.removeElement( objects[i] );
            }

            // update the index
            Object entry = null;
            int order = 0;
            int size = mSelectedProjectsJListModel.getSize();
            // The model is already in position order, so this only closes gaps. For example,
            // positions 0, 1, 2 and 3 with 1 removed leave 0, 2 and 3, which become 0, 1 and 2.
            for( int i = 0; i < size; i++ ) {
                entry = mSelectedProjectsJListModel.getElementAt( i );
                ((ProjectEntry) entry).setPosition( order++ );
            }
        }
    } // end class RemoveActionListener 

    
    class SelectionStateListener implements ListSelectionListener {
        /**
         * Fires for either list and recomputes every button from the current selection of both
         * lists, whichever list changed.
         */
        public void valueChanged( ListSelectionEvent e ) {
            boolean sel = (mAvailableProjectsList.getSelectedIndex() != -1);
            mAdd.setEnabled( sel );

            sel = (mSelectedProjectsList.getSelectedIndex() != -1);
            mRemove.setEnabled( sel );

            // The reorder buttons follow the member list's selection.
            mIndexComponent.setButtonsEnabled( sel );
        }
    }
    
    /**
     * Moves the double-clicked entry from the clicked list's model into targetModel, renumbering
     * the entries left behind and appending the moved entry at the target's end position.
     */
    static class DoubleClickTransfer extends MouseAdapter {
        private AbstractProjectsListModel targetModel;

        public DoubleClickTransfer( AbstractProjectsListModel model ) {
            targetModel = model;
        }

        public void mousePressed( MouseEvent e ) {
            // Acts on the press of the second click of a double-click, or a later one.
            if( e.getClickCount() < 2 ) {
                return;
            }
            
            JList jList = (JList) e.getSource();
            if( !jList.isEnabled() ) {
                return;
            }
            
            // locationToIndex returns the nearest cell, so a double-click below the last row picks
            // the last entry; it returns -1 only for an empty list.
            int index = jList.locationToIndex( e.getPoint() );
            if( index == -1 ) {
                return;
            }

            AbstractProjectsListModel model = (AbstractProjectsListModel) jList.getModel();
            ProjectEntry entry = (ProjectEntry) model.getElementAt( index );

            if( targetModel != null ) {
                // remove from this list and add to the target list

                model.removeElement( entry );
                
                // Renumbers the source entries 0 to n-1 so the member list stays gap-free; in the
                // available model this has no visible effect.
                int size = model.getSize();
                for( int i = 0; i < size; i++ ) {
                    ((ProjectEntry)model.getElementAt( i )).setPosition( i ); 
                }
                
                // Appends at the end, as the add button does.
                entry.setPosition( targetModel.getSize() );
                targetModel.addElement( entry );
            }
            jList.repaint();
        }
    } // end class DoubleClickTransfer

    /**
     * DefaultListCellRenderer returns itself, so calling setText on this also changes l. Each cell
     * shows the project name instead of toString, and every element of both models is a
     * ProjectEntry.
     */
    static class ListRender extends DefaultListCellRenderer {
        public ListRender() {
        }

        public Component getListCellRendererComponent( JList list , Object value , int index , boolean isSelected , boolean cellHasFocus ) {
            JLabel l = (JLabel) super.getListCellRendererComponent( list , value , index , isSelected , cellHasFocus );
            setText( ((ProjectEntry) value).getProjectName() );
            return l;
        }
    }// end class ListRender

    /**
     * Reorders the member list by changing position values rather than Vector slots; Refresh then
     * re-sorts and RestoreSelection follows the moved entry. These actions run only while a member
     * is selected, since the buttons are disabled otherwise.
     */
    class ReorderButtons extends AbstractReorderPanel {
        @Override
        protected void moveDown() {
            // only of if its not last one 
            int index = mSelectedProjectsList.getSelectedIndex();
            if( index == mSelectedProjectsJListModel.getSize() - 1 ) {
                return;
            }

            // move it in index
            ProjectEntry a = (ProjectEntry) mSelectedProjectsJListModel.getElementAt( index );

            int a_index = a.getPosition();
            ProjectEntry b = (ProjectEntry) mSelectedProjectsJListModel.getElementAt( ++index );
            // Swaps positions with the next entry. For example, a at 1 and b at 2 become a at 2
            // and b at 1.
            a.setPosition( b.getPosition() );
            b.setPosition( a_index );

            // send notifications
            mSelectedProjectsJListModel.Refresh();
            RestoreSelection( a, mSelectedProjectsList );
        }

        @Override
        protected void moveUp() {
            // only of if its not first one, 0
            int index = mSelectedProjectsList.getSelectedIndex();
            if( index == 0 ) {
                return;
            }

            // move it in index
            ProjectEntry a = (ProjectEntry) mSelectedProjectsJListModel.getElementAt( index );

            int a_index = a.getPosition();
            ProjectEntry b = (ProjectEntry) mSelectedProjectsJListModel.getElementAt( --index );
            // Swaps positions with the previous entry. For example, a at 2 and b at 1 become a at
            // 1 and b at 2.
            a.setPosition( b.getPosition() );
            b.setPosition( a_index );

            // send notifications
            mSelectedProjectsJListModel.Refresh();
            RestoreSelection( a, mSelectedProjectsList );
        }

        @Override
        protected void moveToBottom() {
            // move it to bottom
            int bottomIndex = mSelectedProjectsJListModel.getSize() - 1;

            // only of if its not last one 
            int index = mSelectedProjectsList.getSelectedIndex();
            if( index == mSelectedProjectsJListModel.getSize() - 1 ) {
                return;
            }

            // move it to and exchange values with, bottom
            ProjectEntry a = (ProjectEntry) mSelectedProjectsJListModel.getElementAt( index );

            // Bubbles the entry down by swapping it with each following entry in turn. For
            // example, with a at 1 of positions 0 to 3: with i=2, a becomes 2 and the old 2
            // becomes 1; with i=3, a becomes 3 and the old 3 becomes 2. Every later entry shifts
            // up by one.
            for( int i = index + 1; i < bottomIndex + 1; i++ ) {
                int a_index = a.getPosition();
                ProjectEntry b = (ProjectEntry) mSelectedProjectsJListModel.getElementAt( i );
                a.setPosition( b.getPosition() );
                b.setPosition( a_index );
            }
            // send notifications
            mSelectedProjectsJListModel.Refresh();
            RestoreSelection( a, mSelectedProjectsList );
        }

        @Override
        protected void moveToTop() {
            // only of if its not first one, 0
            int index = mSelectedProjectsList.getSelectedIndex();
            if( index == 0 ) {
                return;
            }

            // move it to and exchange values with, top
            ProjectEntry a = (ProjectEntry) mSelectedProjectsJListModel.getElementAt( index );

            // Bubbles the entry up by swapping it with each earlier entry in turn. For example,
            // with a at 2: with i=1, a becomes 1 and the old 1 becomes 2; with i=0, a becomes 0
            // and the old 0 becomes 1.
            for( int i = index - 1; i >= 0; i-- ) {
                int a_index = a.getPosition();
                ProjectEntry b = (ProjectEntry) mSelectedProjectsJListModel.getElementAt( i );
                a.setPosition( b.getPosition() );
                b.setPosition( a_index );
            }
            // send notifications
            mSelectedProjectsJListModel.Refresh();
            RestoreSelection( a, mSelectedProjectsList );
        }
        
    } // end class ReorderButtons 
        
} // end class AddProjectListDialog
