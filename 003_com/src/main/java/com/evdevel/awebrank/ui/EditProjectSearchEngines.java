/*
 * Builds a dialog with two tabs, one for picking individual search engines and one for picking
 * search engine lists, plus OK and Cancel buttons that only hide the dialog. The caller builds it
 * and calls Show, then reads IsCancelPressed once the dialog is hidden; if OK was pressed, it
 * collects the choices through GetSearchEngines and GetSELists. When an engine ID to edit is
 * passed in, Show starts a background thread that waits for the dialog to become visible. That
 * thread then queues opening the property editor for that engine on the event thread. The
 * modifiedSeProps list is handed to both tab components, so they share it.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.awebrank.project.Project;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.LocalizedStrings;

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

public class EditProjectSearchEngines extends EscapeDialog
{
    private JDialog                 mParent;
    private SelectSearchEngines     mSelectSearchEngines;
    private SelectSearchEngineLists mSelectSELists;
    private JTabbedPane             mTabs;
    private JButton                 mOk;
    private JButton                 mCancel;
    private Project                 mProject;
    /**
     * A value of -1 means no engine property editor is opened automatically when Show runs.
     */
    private int                     mEditSearchEngineID = -1;
    private ArrayList               mModifiedSeProps;

    /**
     * Starts true, so hiding the dialog any way other than OK reports a cancel; only the OK
     * listener clears it.
     */
    private boolean mCancelPressed = true;
    public EditProjectSearchEngines(Project sel, JDialog parent,
                                    ArrayList searchEngineList,
                                    ArrayList enabledSearchEngines,
                                    Hashtable selectedSELists,
                                    boolean readonly, int currentTab,int editSEID, ArrayList modifiedSeProps)
    {
        super(parent, LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"add.se"), true);

        mProject = sel;
        mParent = parent;        
        mEditSearchEngineID = editSEID;
        
        mOk = new JButton(UserInterface.okLabel);
        // In read-only mode OK cannot be pressed, so IsCancelPressed keeps returning true.
        if (readonly) {
            mOk.setEnabled(false);
        }
        mCancel = new JButton(UserInterface.cancelLabel);

        mOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The flag is cleared before hiding, so the caller sees the final value once the
                // dialog is no longer visible.
                mCancelPressed = false;
                EditProjectSearchEngines.this.setVisible(false);
            }
        });

        mCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                EditProjectSearchEngines.this.setVisible(false);
            }
        });
        
        mModifiedSeProps = modifiedSeProps;

        // The fourth argument is true only when no project is given.
        mSelectSearchEngines = new SelectSearchEngines(mProject, searchEngineList,
                                                       enabledSearchEngines, mProject == null,mModifiedSeProps);
        mSelectSELists = new SelectSearchEngineLists(mProject, selectedSELists,
                                                        readonly,mModifiedSeProps);

        mTabs = new JTabbedPane();
        mTabs.setFocusable(false);
        // Each time the first tab becomes selected, focus moves to its filter field.
        mTabs.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent e) {
                if (mTabs.getSelectedIndex() == 0) {
                    mSelectSearchEngines.focusFilter();
                }
            }
        });
        
        mTabs.addTab(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"se.title"),
                     mSelectSearchEngines.createMainPanel());        
        mTabs.addTab(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"se.list"),
                     mSelectSELists.getPanel());

        JPanel pane = (JPanel) this.getContentPane();
        pane.setLayout(new BorderLayout(3, 3));
        pane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        pane.add(mTabs, BorderLayout.CENTER);
        // After the first addTab the pane already has index 0 selected, and selecting an unchanged
        // index fires no change event. The listener above would then not run, so tab 0 needs the
        // explicit focus call below.
        mTabs.setSelectedIndex(currentTab);
        if (currentTab == 0) {
            mSelectSearchEngines.focusFilter();
        }
        JPanel p2 = new JPanel(new FlowLayout());
        p2.add(mOk);
        p2.add(mCancel);
        pane.add(p2, BorderLayout.SOUTH);
    }

    public boolean IsCancelPressed()
    {
        return mCancelPressed;
    }

    /**
     * Maps each selected engine ID to a Boolean that is true when the engine is not in the
     * inactive set. For example, selected {3, 7} with inactive {7} gives {3=true, 7=false}.
     * Engines that are not selected are absent from the map.
     */
    public Hashtable GetSearchEngines()
    {
        IntHashSet selectedEngines = mSelectSearchEngines.getSelectedIds();
        IntHashSet inactiveEngines = mSelectSearchEngines.getInactiveIds();
        Hashtable enabledEngines = new Hashtable();
        Integer theID = null;
        boolean enabledState = false;
        for (int theIDint : selectedEngines.getKeys()) {
            theID = theIDint;
            enabledState = !inactiveEngines.contains(theID);
            enabledEngines.put(theID, enabledState);
        } 
        return enabledEngines;
    }
    
    public Hashtable GetSELists()
    {
        return mSelectSELists.getEnabledEngines();
    }

    /**
     * With ref given, the dialog takes its exact size and position; otherwise it is 600x500 and
     * centred on the parent.
     */
    public void Show(JDialog ref)
    {
        if (ref != null) {
            setSize(ref.getWidth(), ref.getHeight());
            setLocation(ref.getX(), ref.getY());
        } else {
            setSize(600, 500);
            setLocationRelativeTo(mParent);
        }
        
        if (mEditSearchEngineID != -1) {
            // The thread starts before setVisible(true) is called. It therefore polls every 100 ms
            // until the dialog reports visible, then hands the edit to the event dispatch thread.
            new GroupThread() {
                
                public void run() {                    
                    while (!isVisible()) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							
						}
					}                    
                    //User may press escape before visible set to true and this runnable
                    //will show the edit dialog because is pushed later to AWT queue
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // If no row has the ID, no editor is opened.
                            SelectSearchEngines.SEProperties sep = mSelectSearchEngines.findRowById(mEditSearchEngineID);
                            if (sep != null) {
                                mSelectSearchEngines.editProperties(sep);
                            }
                        }                                                                                      
                    });                    
                }
            }.start();            
        }
        setVisible(true);
    }
    
    /**
     * Only the engine tab is refreshed here; the list tab is not touched.
     */
    public void SaveData()
    {
        mSelectSearchEngines.refreshState();
    }
}
