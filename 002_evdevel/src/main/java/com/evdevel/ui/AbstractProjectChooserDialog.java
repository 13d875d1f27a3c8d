/*
 * Lets the user pick an existing project, optionally filtered by category, or ask for a new one,
 * in a modal dialog whose concrete subclass lays it out and shows it through ShowDialog. The
 * constructor loads every project name and project record from application storage, puts the names
 * in a single-selection list and preselects the last opened project. Double-click, Enter or the
 * load button close the dialog, storing whether to show the chooser next time, and the caller then
 * reads GetSelectedProjectName, CreateNewProject and WasCanceled. Changing the category combo or
 * calling RefreshFromDB rebuilds the list through RefreshProjects, while SelectionIndexKeeper
 * keeps some row selected across those rebuilds.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.data.ProjectCategory;
import com.evdevel.db.ProgressFilter;
import com.evdevel.project.ProjectInformation;
import com.evdevel.resultset.ProjectCategoriesResultSet;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.ui.projectmanager.ProjectManagerListener;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Messages;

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
import java.util.Iterator;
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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class AbstractProjectChooserDialog extends EscapeDialog implements ProjectManagerListener {
	/**
	 * Every project name from storage, unfiltered; RefreshProjects filters it into the model the
	 * list shows.
	 */
	private Vector mAllProjects;
    protected ListModel mFileModel;
    protected JList mProjectsList;
    private JCheckBox mLoadLast;
    protected ResourceBundle mStrBundle;
    private JPanel mMainPanel;

    /*
     * Buttons panel
     */

    private JButton mOkButton;
    private JButton mNewButton;

    /*
     * Optional components
     */
    private JComboBox mCategories;
    /**
     * Category records keyed by id, reloaded by RefreshFromDB and read by MatchesCateg to test
     * project membership.
     */
    private ProjectCategoriesResultSet mProjectCategs;
    private ProjectResultSet mProjects;

    /**
     * Index of the last non-empty selection in the current model, which SelectionIndexKeeper
     * reapplies whenever the selection becomes empty.
     */
    private int mSelectedIndex;

    private boolean mWasCanceled = false;
    private boolean mCreateNewProject;

    protected ApplicationStorage mPrefs = AbstractApplication.GetApplicationStorage();
    public static final String kShowProjectChooser = "ShowProjectChooser";

    public AbstractProjectChooserDialog(Image appImage) {
        super(GetParentFrame(appImage), true);

        // Names come from storage here, and mProjects below supplies each name's id and project
        // record for category filtering.
        mAllProjects = new Vector<String>(AbstractApplication.
                GetApplicationStorage().getAllProjectNames());

        mProjects = AbstractApplication.GetApplicationStorage().getProjects((ProgressFilter) null);
        mFileModel = new FileListModel(mAllProjects);
        mProjectsList = new JList(mFileModel);
        mProjectsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        mStrBundle = AbstractApplication.GetResourceBundle();
        
        mLoadLast = new JCheckBox(Messages.get(mStrBundle, "load.last.project"));
        mOkButton = new JButton(Messages.get(mStrBundle, "load.project.button"));
        mOkButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                CloseDialog();
            }
        });

        mNewButton = new JButton(Messages.get(mStrBundle, "new.project"));
        mNewButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Set before closing so the caller, once the modal dialog returns, sees that a new
                // project was requested rather than a selected one.
                mCreateNewProject = true;
                CloseDialog();
            }
        });
        mCreateNewProject = false;

        mProjectsList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Single clicks only change the selection; a second click on the list confirms it
                // like the load button.
                if (e.getClickCount() < 2) {
                    return;
                }

                CloseDialog();
            }
        });

        mProjectsList.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() != KeyEvent.VK_ENTER) {
                    return;
                }

                CloseDialog();
            }
        });

        setTitle(Messages.get(mStrBundle, "choose.project"));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Closing the window through its frame ends the whole application with status 0
                // instead of returning to the caller.
                AbstractApplication.Exit(0);
            }
        });
        
        // Preselects the stored last project and scrolls it into view; if that name is not in the
        // list nothing gets selected.
        mProjectsList.setSelectedValue(
                AbstractApplication.GetApplicationStorage().getLastProject(), true);

        // Captured before the keeper is attached, so the keeper starts with the preselected row,
        // or -1 when there was none.
        mSelectedIndex = mProjectsList.getSelectedIndex();
        mProjectsList.addListSelectionListener(new SelectionIndexKeeper());
    }

    /**
     * Builds the content panel once and returns the same instance on later calls: the list in the
     * centre, the checkbox and buttons below, and the category combo on top only when
     * GetComboPanel returns a panel.
     */
    protected JPanel GetMainPanel() {
        if (mMainPanel != null) {
            return mMainPanel;
        }

        mMainPanel = new JPanel();
        mMainPanel.setLayout(new BorderLayout(0, 10));
        mMainPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        mMainPanel.add(GetCheckAndButtonPane(), BorderLayout.SOUTH);
        mMainPanel.add(GetListPanel(), BorderLayout.CENTER);

        JPanel combPanel = GetComboPanel();
        if (combPanel != null) {
            mMainPanel.add(combPanel, BorderLayout.NORTH);
        }

        return mMainPanel;
    }

    private JPanel GetListPanel() {
        JPanel p = new JPanel();
        p.setBorder(BorderFactory.
                createTitledBorder(Messages.get(mStrBundle, "prj.avail")));
        p.setLayout(new BorderLayout());
        p.add(new CustomScrollPane(mProjectsList), BorderLayout.CENTER);
        return p;
    }

    /**
     * Loads the categories and fills the combo with the all-categories entry followed by one item
     * per stored category. The combo is built even when the panel is dropped, because
     * RefreshProjects always reads its selection.
     */
    private JPanel GetComboPanel() {
        mProjectCategs = AbstractApplication.GetApplicationStorage().
                getProjectCategories(true);
        Set categIds = mProjectCategs.GetKeys();

        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        mCategories = new JComboBox();
        mCategories.addItem(ProjectCategory.kAllCategory);
        for (Iterator it = categIds.iterator(); it.hasNext(); ) {
            ProjectCategory categ = (ProjectCategory) mProjectCategs.
                    GetValue((it.next()));
            mCategories.addItem(categ);
        }
        mCategories.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // A change of selection fires a DESELECTED and a SELECTED event; reacting only to
                // the latter rebuilds the list once per change.
                if (e.getStateChange() != ItemEvent.SELECTED) {
                    return;
                }

                RefreshProjects();
            }
        });

        p.add(new JLabel(Messages.get(mStrBundle, "selectse.cat") + ":"));
        p.add(Box.createHorizontalStrut(3));
        p.add(mCategories);

        // With exactly one category key, filtering has no choice to offer, so the caller gets null
        // and leaves the combo out of the layout.
        if (categIds.size() == 1) {
            return null;
        }

        return p;
    }

    /**
     * A category whose id is -100 accepts every project. Otherwise the category is looked up again
     * by id in the current mProjectCategs, so after RefreshFromDB the freshly loaded membership is
     * used even though the combo still holds the earlier objects; a null project or an id missing
     * from the map gives false.
     */
    private boolean MatchesCateg(ProjectCategory categ, ProjectInformation projectInfo) {
        if (categ.GetId() == -100) {
            return true;
        }

        ProjectCategory categs = (ProjectCategory) mProjectCategs.
                GetValue(new Integer(categ.GetId()));

        if ((projectInfo == null) || (categs == null) || !categs.GetProjects().
                contains(projectInfo)) {
            return false;
        }
        return true;
    }

    /**
     * Saves the inverse of the load-last checkbox under kShowProjectChooser, then only hides the
     * dialog so the caller can still read the selection and flags.
     */
    private void CloseDialog() {
        mPrefs.putBoolean(kShowProjectChooser, !mLoadLast.isSelected());
        setVisible(false);
    }

    public abstract boolean ShowDialog(boolean setupSelected, boolean forceSelection);

    /**
     * Returns the selected list entry as text, or null when nothing is selected.
     */
    public String GetSelectedProjectName() {
        Object v = mProjectsList.getSelectedValue();
        if (v == null) {
            return null;
        }
        return v.toString();
    }

    /**
     * Get the panel with the Load Last Project check and buttons
     */
    private JPanel GetCheckAndButtonPane() {
        JPanel pLast = new JPanel();

        pLast.setLayout(new BorderLayout());
        pLast.add(mLoadLast, BorderLayout.NORTH);

        // Both buttons get weightx 1, so the two cells share the extra width and the anchors push
        // the new button to the left edge and the load button to the right.
        JPanel pBtn = new JPanel(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.gridy = 0;
        c.gridx = 0;
        c.insets = new Insets(2, 2, 2, 2);
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 1;
        pBtn.add(mNewButton, c);

        c.gridx = 1;
        c.anchor = GridBagConstraints.EAST;
        pBtn.add(mOkButton, c);
        pLast.add(pBtn, BorderLayout.SOUTH);
        return pLast;
    }
    
    
    /**
     * Uses the application's main frame as the dialog owner, or a new frame when there is none
     * yet, and sets the given image as that frame's icon.
     */
    public static JFrame GetParentFrame(Image appIcon) {
    	JFrame frame = AbstractUserInterface.getMainFrame();
    	if(frame == null) {
    		frame = new JFrame(); 
    	}
    	frame.setIconImage(appIcon);
        return frame;
    }

    public boolean WasCanceled() {
        return mWasCanceled;
    }

    public boolean CreateNewProject() {
        return mCreateNewProject;
    }

    /**
     * Reloads names, project records and categories from storage, refilters the list for the
     * current category, then selects selProjName, for example one just created through the project
     * manager.
     */
    protected void RefreshFromDB(String selProjName) {
        mAllProjects = new Vector<String>(AbstractApplication.
                GetApplicationStorage().
                getAllProjectNames());
        mProjects = AbstractApplication.GetApplicationStorage().getProjects((ProgressFilter) null);

        mProjectCategs = AbstractApplication.GetApplicationStorage().
                getProjectCategories(true);

        RefreshProjects();
        mProjectsList.setSelectedValue(selProjName, true);
    }

    /**
     * Keeps only names whose id resolves to a project record accepted by MatchesCateg for the
     * combo's current category. The load button is disabled when nothing matches, so it cannot
     * confirm an empty list.
     */
    private void RefreshProjects() {
        ProjectCategory cat = (ProjectCategory) mCategories.getSelectedItem();

        Vector<String> matchedProjectsName = new Vector<String>();

        for (Iterator it = mAllProjects.iterator(); it.hasNext();) {
            String name = (String) it.next();

			ProjectInformation info = mProjects.GetProjectInfo(mProjects.
                    GetProjectId(name));

            if ((info != null) && MatchesCateg(cat, info)) {
                matchedProjectsName.add(name);
            }
        }
        // A fresh model replaces the old one, which clears the current selection. The keeper then
        // restores the position of the previously selected name in the new list, if it is there.
        mSelectedIndex = matchedProjectsName.indexOf(mProjectsList.getSelectedValue());
        mProjectsList.setModel(new FileListModel(matchedProjectsName));
        mOkButton.setEnabled(matchedProjectsName.size() > 0);
    }

    /**
     * Read-only list model over the vector it is given, held without copying; it fires no change
     * events, so a different set of names needs a new model, as RefreshProjects does.
     */
    protected static class FileListModel extends AbstractListModel {
        private Vector mProjects;

        public FileListModel(Vector list2) {
            super();
            this.mProjects = list2;
        }

        public int getSize() {
            return mProjects.size();
        }

        public Object getElementAt(int index) {
            return mProjects.elementAt(index);
        }
    }

    /**
     * Turns any emptying of the selection, such as a model swap, into a reselection of
     * mSelectedIndex, and records the index whenever something is selected.
     */
    class SelectionIndexKeeper implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            JList list = (JList) e.getSource();

            if (list.isSelectionEmpty()) {
                list.setSelectedIndex(mSelectedIndex);
            } else {
                mSelectedIndex = list.getSelectedIndex();
            }
        }
    }

}
