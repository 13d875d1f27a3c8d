package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ReportSettings;
import com.evdevel.data.ProjectCategory;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.project.ProjectInformation;
import com.evdevel.resultset.ProjectCategoriesResultSet;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.ui.projectmanager.ProjectManagerDialog;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialogue for choosing a project to use at startup. Shows all the available projects and gives the user an option to
 * load the last one used.
 * 
 */
public abstract class AbstractProjectChooserDialog extends EscapeDialog implements ProjectManagerDialog {
    // the list of projects from Database
    private Vector mAllProjects;
    
    // the model for the list, backed by mAllProjects
    protected ListModel mFileModel;

    // the list to present to the user
    protected JList mProjectsList;

    // the check box for saying if the user wants to load the last project or
    // not
    private JCheckBox mLoadLast;

    // the strings bundle
    protected ResourceBundle mStrBundle;

    // main proj panel
    private JPanel mMainPanel;

    // ok button
    private JButton mOkButton;

    // new button
    private JButton mNewButton;

    // combo box with the project categories
    private JComboBox mCategories;

    // all project categories
    private ProjectCategoriesResultSet mProjectCategs;

    // a set with all projects
    private ProjectResultSet mProjects;

    // the index of the last selected item
    // one of the effects of keeping the list selection limited to one object
    // is having the selection completely cleared by the user removing the last
    // recent item
    // by forcing selection to the last selection, it will also ensure that the
    // value returned by GetSelectedProjectName() will be good
    private int mSelectedIndex;

    /**
     * Stays false in every path shown here, so WasCanceled() reports false unless a subclass sets
     * it.
     */
    private boolean mWasCanceled = false;
    
    /**
     * Set only by the New button; read by callers through CreateNewProject() after the dialogue
     * hides.
     */
    private boolean mCreateNewProject; 
    
    // the application's settings
    protected ReportSettings mPrefs = AbstractApplication.GetApplicationStorage();
    
    /**
     * Preference key written on every close; it stores the inverse of the "load last project"
     * check box.
     */
    public static final String kShowProjectChooser = "ShowProjectChooser";

    /**
     * returns the parent frame for this dialogue, with the application icon set
     * 
     * @param anAppImage
     *            the application icon
     */
    public static JFrame GetParentFrame(Image anAppImage) {
        // Reuses the application's main frame when one exists, so the dialogue and the main window
        // share an owner and icon.
        JFrame ret = AbstractUserInterface.GetMainFrame();
        if (ret == null) {
            // Before the main window exists, a fresh invisible frame acts as owner so the modal
            // dialogue still has a parent carrying the icon.
            ret = new JFrame();
        }

        ret.setIconImage(anAppImage);

        return ret;
    }

    /**
     * constructor, sets up the whole dialogue
     */
    public AbstractProjectChooserDialog(Image anAppImage) {
        // The parent frame has to be built before super() runs, hence the static helper called
        // inside the constructor call.
        super(GetParentFrame(anAppImage), true);

        // set up the model and the list
        mAllProjects = new Vector(AbstractApplication.GetApplicationStorage().getAccessibleProjectNames());
        // Project details are loaded alongside the names so RefreshProjects() can map each name to
        // its id and info.
        mProjects = AbstractApplication.GetApplicationStorage().getProjects((DatabaseAccess) null);
        // The model wraps mAllProjects directly, so changes to that vector show up in the list
        // without copying.
        mFileModel = new FileListModel(mAllProjects);
        mProjectsList = new JList(mFileModel);
        // limit user selection to one item at once
        mProjectsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // get the strings
        mStrBundle = AbstractApplication.getResourceBundle();

        // ...and the check boxes
        mLoadLast = new JCheckBox(LocalizedStrings.getString(mStrBundle, "load.last.project"));

        // and the buttons
        mOkButton = new JButton(LocalizedStrings.getString(mStrBundle, "load.project.button"));
        mOkButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Only hides the dialogue; the chosen project is read afterwards through
                // GetSelectedProjectName().
                CloseDialog();
            }
        });
        
        mNewButton = new JButton(LocalizedStrings.getString(mStrBundle, "new.project"));
        mNewButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
            	// Must be set before CloseDialog() so the caller sees it once the modal ShowDialog
            	// returns.
            	mCreateNewProject = true;
                CloseDialog();
            }
        });
        // Cleared after both buttons exist; it only becomes true when the New button is pressed.
        mCreateNewProject = false;
        

        // double clicking or pressing enter in the list closes the dialogue,
        // the same as clicking ok
        mProjectsList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                // A single click only changes the selection; a double click or more accepts it
                // like OK.
                if (evt.getClickCount() < 2) {
                    return;
                }
                CloseDialog();
            }
        });
        mProjectsList.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                // Every key other than Enter is left to the list's normal navigation.
                if (evt.getKeyCode() != KeyEvent.VK_ENTER) {
                    return;
                }
                CloseDialog();
            }
            
        });

        // the title
        setTitle(LocalizedStrings.getString(mStrBundle, "choose.project"));
        // dispose the dialogue when it is closed
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // closing the dialogue with the X exits the application
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent winEvt) {
                // Closing with the window X quits the whole application instead of continuing with
                // no project.
                AbstractApplication.Exit(0);
            }
        });

        // select the last used project
        mProjectsList.setSelectedValue(AbstractApplication.GetApplicationStorage().getLastSelectedProject(), true);
        
        // finally, keep track of the selected item so that we 
        // will never have a project as displayed but not selected
        
        // initialize the selected index
        mSelectedIndex = mProjectsList.getSelectedIndex();
        // Added only after the initial selection is set, so that setup call does not go through
        // the keeper. If no last project matched, mSelectedIndex is -1 and a cleared selection
        // stays empty.
        mProjectsList.addListSelectionListener(new SelectedIndexKeeper());
        
    }

    /**
     * set up the main panel that will be added to the window
     * 
     * @return the created main panel
     */
    protected JPanel GetMainPanel() {

        // The panel is built once and cached; later calls return the same instance.
        if (mMainPanel != null) {
            return mMainPanel;
        }
        // create the main panel
        mMainPanel = new JPanel();
        mMainPanel.setLayout(new BorderLayout(0,10));
        mMainPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        mMainPanel.add(GetCheckAndButtonPane(), BorderLayout.SOUTH);
        mMainPanel.add(GetListPanel(), BorderLayout.CENTER);
        // Null when there is exactly one category, and then the north area is left empty.
        JPanel jpan = GetComboPanel();
        if (jpan != null)
            mMainPanel.add(jpan,BorderLayout.NORTH);
        
        return mMainPanel;
    }

    /**
     * get the panel containing the available projects list
     * 
     * @return the created panel
     */
    private JPanel GetListPanel() {
        // create the panel for this box.
        JPanel centralBox = new JPanel();
        // titled border around the list
        centralBox.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(mStrBundle, "prj.avail")));
        centralBox.setLayout(new BorderLayout());
        CustomScrollPane scroll = new CustomScrollPane(mProjectsList);
        centralBox.add(scroll, BorderLayout.CENTER);
        return centralBox;
    }
    
    /**
     * 
     * @return a panel containing a combo box with existent project categories
     */
    private JPanel GetComboPanel() {
        // Refreshes categories from storage each time the panel is built; mProjectCategs must be
        // set before MatchesCateg runs.
        mProjectCategs = AbstractApplication.GetApplicationStorage().refreshProjectCategories(true);
        Set projKeys = mProjectCategs.GetKeys();
        JPanel out = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
        
        // combobox with all project categories
        mCategories = new JCombo();

        // add a generic category, will display all others
        mCategories.addItem(ProjectCategory.kAllCategory);
        
        // The item listener is not added yet, so filling the combo here causes no RefreshProjects
        // calls.
        for (Object key : projKeys) {
            ProjectCategory categObj = (ProjectCategory) mProjectCategs.GetValue(key);
            mCategories.addItem(categObj);
        }

        mCategories.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                if (evt.getStateChange() != ItemEvent.SELECTED) {
                    return;
                }

                // Only SELECTED events count; each combo change fires both DESELECTED and
                // SELECTED, and reacting to both would refresh twice.
                RefreshProjects();
            }
        });
        
        out.add(new JLabel(LocalizedStrings.getString(mStrBundle, "selectse.cat") + ":"));
        out.add(Box.createHorizontalStrut(3));
        out.add(mCategories);
        
        // The combo is still created so RefreshProjects can read its selection, but with a single
        // category the panel is not shown.
        if (projKeys.size()==1) return null;
        return out;
    }
    
    /**
     * 
     * @param categ
     * @param proj
     * @return true if the given project belongs to the given category
     */
    private boolean MatchesCateg(ProjectCategory categ, ProjectInformation proj) {
        // -100 is the id of the generic category
        if (categ.GetId()==-100)
            return true;
        
        // Looks the category up again by id in the freshly loaded set, so project membership is
        // current after RefreshFromDB.
        ProjectCategory realCat = (ProjectCategory) mProjectCategs.GetValue(new Integer(categ.GetId()));
        // A null proj never matches, nor does a category that is no longer stored.
        if (proj!= null && realCat != null && realCat.GetProjects().contains(proj))
            return true;
        
        return false;
    }

    /**
     * save the user's choice
     */
    private void CloseDialog() {
        // register the user's choice
        mPrefs.setBoolean(kShowProjectChooser, !mLoadLast.isSelected());
        // hide the dialogue
        setVisible(false);
    }

    /* (non-Javadoc)
     * @see com.evdevel.ui.projectmanager.ProjectManagerDialog#ShowDialog(boolean, boolean)
     */
    public abstract boolean ShowDialog(boolean pack, boolean refresh);

    /**
     * return the selected project's name
     */
    public String GetSelectedProjectName() {
        // Single selection mode means at most one value; null when the list is empty or nothing is
        // selected.
        Object selected = mProjectsList.getSelectedValue();
        if (selected == null) {
            return null;
        }
        return selected.toString();
    }

    /**
     * create the panel containing the load last project checkbox, along with the new and load buttons
     * 
     * @return the newly created checkbox and button panel
     */
    private JPanel GetCheckAndButtonPane() {
        // create a panel into which to add the JCheckBox and the buttons panel
        JPanel ret = new JPanel();

        // set the layout for this panel
        ret.setLayout(new BorderLayout());

        // add the JCheckBox right on top
        ret.add(mLoadLast, BorderLayout.NORTH);

        
        // The New button sits left and OK right; weightx 1.0 on both splits the spare width so the
        // anchors push them apart.
        JPanel buttonsPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.insets = new Insets(2, 2, 2, 2);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 1.0;
        buttonsPanel.add(mNewButton,gbc);
        gbc.gridx = 1;
        gbc.anchor = GridBagConstraints.EAST;
        
        buttonsPanel.add(mOkButton, gbc);
        ret.add(buttonsPanel,BorderLayout.SOUTH);
        return ret;
    }

    /**
     * @return if the dialog ended because the user canceled
     */
    public boolean WasCanceled() {
        return mWasCanceled;
    }
    
    public boolean CreateNewProject() {
        return mCreateNewProject;
    }
    
    /**
     * the file model for the project chooser dialogue
     * 
     */
    protected static class FileListModel extends AbstractListModel {
        // the projects
        private Vector mProjects;

        // constructor
        public FileListModel(Vector inProjects) {
            // Keeps the caller's vector without copying it; size and elements come from it live.
            mProjects = inProjects;
        }

        /**
         * get the size of the model
         */
        public int getSize() {
            return mProjects.size();
        }

        /**
         * get the element at a particular position
         */
        public Object getElementAt(int anIndex) {
            return mProjects.elementAt(anIndex);
        }
    }
    
    /**
     * will be called when the user performs a selection
     */
    class SelectedIndexKeeper implements ListSelectionListener {
        /**
         * the user has performed a selection
         */
        public void valueChanged(ListSelectionEvent e) {
            JList source = (JList)e.getSource();
            // An empty selection is put back to the last known index, so a visible project always
            // stays selected.
            if( source.isSelectionEmpty() ) {
                // Changing the selection here fires this listener again, this time with a
                // non-empty selection.
                source.setSelectedIndex(mSelectedIndex);
            } else {
                mSelectedIndex = source.getSelectedIndex();
            }
        }
    }
    
    /**
     * tells the object to retrieve from the database the projects, categories
     * and refresh the display
     */
    protected void RefreshFromDB(String prevProject) {
        
        // Names, project info and categories are all reloaded together so RefreshProjects works on
        // one consistent snapshot.
        mAllProjects = new Vector(AbstractApplication.GetApplicationStorage().getAccessibleProjectNames());
        mProjects = AbstractApplication.GetApplicationStorage().getProjects((DatabaseAccess) null);
        mProjectCategs = AbstractApplication.GetApplicationStorage().refreshProjectCategories(true);
        // RefreshProjects replaces the model, which may drop the selection; prevProject is
        // reselected afterwards.
        RefreshProjects();
        mProjectsList.setSelectedValue(prevProject, true);
        
    }

    /**
     * refreshes displayed data 
     */
    private void RefreshProjects() {
        
        // Needs mCategories, which GetComboPanel creates; it must have run before this.
        ProjectCategory activeCat = (ProjectCategory) mCategories.getSelectedItem();
        
        Vector projs = new Vector();
        for (int i=0; i<mAllProjects.size(); ++i) {
            String aProj = (String) mAllProjects.get(i);
            // Names that have no project info are left out of the filtered list.
            ProjectInformation pInfo = mProjects.GetProjectInfo(mProjects.GetProjectId(aProj));
            if (pInfo!=null && MatchesCateg(activeCat,pInfo))
                projs.add(aProj);
        }
        
        // A new model replaces the one built on mAllProjects, so mFileModel no longer matches what
        // the list shows. The keeper then reselects the previously selected name at its place in
        // the new list, if it is there.
        mSelectedIndex = projs.indexOf(mProjectsList.getSelectedValue());
        mProjectsList.setModel(new FileListModel(projs));
        // With no projects to load, OK is disabled, while New stays usable.
        mOkButton.setEnabled(projs.size()>0);
    }
}
