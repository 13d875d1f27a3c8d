/*
 * Shows a modal two-tab dialog: one tab chooses a project's search engines and the other its
 * search engine lists, each built by its own selector helper. OK and Cancel only hide the dialog.
 * The caller calls Show, then checks IsCancelPressed, reads GetSearchEngines and GetSELists, and
 * calls SaveData to persist the search engine changes. When an engine id is given, a background
 * task waits until the dialog is visible and then opens that engine's property editor on the event
 * thread.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.BackgroundTask;
import com.evdevel.awebrank.project.Project;
import com.evdevel.ui.util.IntHashSet;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public class EditProjectSearchEngines extends EscapeDialog {

    private JDialog mParent;
    private Project mProject;
    private JTabbedPane mTabs;
    private JButton mOk;
    private JButton mCancel;
    
    // id of the search engine to be edited, -1 if none
    private int mEditSearchEngineID = -1;
    
    /**
     * Starts true, so hiding the dialog any way other than OK is reported as a cancel.
     */
    private boolean mCancelPressed = true;
    private SelectSearchEngines mSelectSearchEngines;
    private SelectSearchEngineLists mSelectSELists;

    public EditProjectSearchEngines(Project project, JDialog parent,
            ArrayList appliedSE,
            ArrayList inactiveSE,
            Hashtable appliedSELists,
            boolean readOnly,
            int selectedTab,
            int seIdToEdit) {
        super(parent, Messages.getString("add.se"), true);
        mProject = project;
        mParent = parent;
        mEditSearchEngineID = seIdToEdit;
        mOk = new JButton(UserInterface.okButtonText);
        if (readOnly) {
            // With OK disabled in read-only mode, IsCancelPressed always stays true.
            mOk.setEnabled(false);
        }
        mCancel = new JButton(UserInterface.cancelButtonText);
        mOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                mCancelPressed = false;
                setVisible(false);
            }
        });
        mCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });

        mSelectSearchEngines = new SelectSearchEngines
            (mProject, appliedSE, inactiveSE, mProject == null);
        mSelectSELists = new SelectSearchEngineLists
            (mProject, appliedSELists, readOnly);

        mTabs = new JTabbedPane();
        mTabs.addTab(Messages.getString("se.title"),
                mSelectSearchEngines.getPanel());
        mTabs.addTab(Messages.getString("se.list"),
                mSelectSELists.getPanel());
        JPanel contents = (JPanel) this.getContentPane();
        contents.setLayout(new BorderLayout(3, 3));
        contents.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        contents.add(mTabs, BorderLayout.CENTER);
        // selectedTab must be -1, 0 or 1; JTabbedPane throws IndexOutOfBoundsException for any
        // other value.
        mTabs.setSelectedIndex(selectedTab);
        JPanel buttonsPanel = new JPanel(new FlowLayout());
        buttonsPanel.add(mOk);
        buttonsPanel.add(mCancel);
        contents.add(buttonsPanel, BorderLayout.SOUTH);
    }

    public boolean IsCancelPressed() {
        return mCancelPressed;
    }

    /**
     * Returns the data selected in the dialog, and accepted by the user
     * as a Hashtable of Integer keys and Boolean values.
     * The data is the selected search engines.
     */
    public Hashtable GetSearchEngines() {
        // Maps each selected engine id to whether it is active. With selected {3, 5} and inactive
        // {5}, the result is {3=true, 5=false}.
        IntHashSet selected = mSelectSearchEngines.getSelectedIds();
        IntHashSet inactive = mSelectSearchEngines.getInactiveIds();
        Hashtable result = new Hashtable();
        for (int id : selected.getKeys()) {
            result.put(id, !inactive.contains(id));
        }
        return result;
    }

    /**
     * Returns the selected search engine lists.
     */
    public Hashtable GetSELists() {
        return mSelectSELists.getSelectedOptions();
    }

    public void Show(JDialog parent) {
        if (parent != null) {
            // With a parent, the dialog copies its size and position so it sits over it; otherwise
            // it is 600x500 and centred on the constructor's parent.
            setSize(parent.getWidth(), parent.getHeight());
            setLocation(parent.getX(), parent.getY());
        } else {
            setSize(600, 500);
            setLocationRelativeTo(mParent);
        }

        // The edit must happen after setVisible below, so it runs on a separate task that is
        // started first and waits for the dialog to appear.
        if (mEditSearchEngineID != -1) {
            BackgroundTask task = new BackgroundTask() {
                @Override
                public void run() {
                    // Polls every 100 ms until the dialog is showing; an interrupt is swallowed
                    // and the polling goes on.
                    while (!EditProjectSearchEngines.this.isVisible()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {}
                    }
                    
                    // The selector is touched only from the event dispatch thread. An id with no
                    // matching properties is skipped.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            SelectSearchEngines.SEProperties props = 
                                mSelectSearchEngines
                                    .findProperties(mEditSearchEngineID);
                            
                            if (props != null) {
                                mSelectSearchEngines
                                    .editProperties(props);
                            }
                        }
                    });
                }
            };
            task.start();
        }
        
        setVisible(true);
    }

    /**
     * Persists only the search engine tab; list choices are returned to the caller through
     * GetSELists.
     */
    public void SaveData() {
        mSelectSearchEngines.persistChanges();
    }
}
// end class EditProjectSearchEngines
