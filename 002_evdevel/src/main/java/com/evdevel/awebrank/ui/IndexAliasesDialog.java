/*
 * Modal dialog for editing a list of alias strings. It starts from the project storage's
 * foundUrls, or from ProjectStorage.competitionQuery when there is no project. The user edits a
 * sorted working copy with Add and Remove; Cancel restores the starting content and OK only hides
 * the dialog. Afterwards the caller can read the working list through GetIndexAliases and call
 * Finish, which saves only when the content changed and a project is present.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class IndexAliasesDialog extends EscapeDialog
{
    private JPanel mPanel;
    /**
     * Working list that the add, remove and cancel actions change in place.
     */
    private Vector mIndexAliases;
    /**
     * Snapshot of the starting content, used by Cancel to restore the list and by Finish to detect
     * changes.
     */
    private Vector mInitialIndexAliases;
    private JList mIndexUIList;
    private JTextField mIndexAliasesText;
    private Project mProject;

    public IndexAliasesDialog(Project project)
    {
        super(UserInterface.getMainFrame(), 
                Messages.getString(Application.GetResourceBundle(), "index.aliases"), true);
        
        mProject = project;
        
        if (mProject != null)
            mInitialIndexAliases = new Vector(mProject.GetStorage().foundUrls());
        else
        {
            mInitialIndexAliases = new Vector();
            mInitialIndexAliases.addAll(ProjectStorage.competitionQuery());
        }

        mIndexAliases = new Vector(mInitialIndexAliases);
        // Sorting happens only once; aliases added later are appended at the end.
        Collections.sort(mIndexAliases);
        mIndexUIList = new JList(mIndexAliases);
        mIndexAliasesText = new JTextField();
        
        JPanel mainPanel = (JPanel)getContentPane();

        mainPanel.setLayout(new BorderLayout());
        // GetPanel builds the panel on first use and caches it in mPanel.
        mainPanel.add(GetPanel(), BorderLayout.CENTER);
    }
    
    public void ShowDialog()
    {
        // Fixed 400x300 size, centred over the project's frame, or over the main frame when there
        // is no project.
        setSize(400, 300);
        
        if (mProject != null)
        {
            setLocationRelativeTo(mProject.GetUIFrame());
        }
        else
        {
            setLocationRelativeTo(AbstractUserInterface.getMainFrame());
        }
        
        setVisible(true);
    }
    
    public Vector GetIndexAliases()
    {
        // Returns the working vector itself, so later Cancel or Add actions change what the caller
        // holds.
        return mIndexAliases;
    }
    
    public boolean Finish()
    {
        // Order is ignored: a starting list [a, b] and a working list [b, a] count as unchanged,
        // so nothing is saved and false is returned. Since Add never inserts a duplicate, equal
        // size plus containsAll means the same set.
        if ((mIndexAliases.size() == mInitialIndexAliases.size()) && (mIndexAliases.containsAll(mInitialIndexAliases)))
            return false;

        if (mProject != null)
            mProject.GetStorage().saveIndexAliases(mIndexAliases);
        // Returns true on a change even when there is no project and so nothing was saved.
        return true;
    }
    
    public JPanel GetPanel()
    {
        if (mPanel == null)
            mPanel = GetIndexAliasesPanel();
        
        return mPanel;
    }
    
    private JPanel GetIndexAliasesPanel()
    {
        // index aliases panel
        
        final JPanel indexAliasesPanel = new JPanel(new BorderLayout(5, 0));
        
        // Keeps the panel buildable even if no list was set up before this call.
        if (mIndexAliases == null)
            mIndexAliases = new Vector();
        
        // This list and text field are the ones placed in the panel and used by the actions below.
        mIndexUIList = new JList(mIndexAliases);
        mIndexAliasesText = new JTextField();
        
        indexAliasesPanel.setBorder(
                BorderFactory.createTitledBorder(
                        Messages.getString(Application.GetResourceBundle(), "index.aliases")));

        JButton addButton = new JButton(
                Messages.getString(Application.GetResourceBundle(), "button.add"));
        JButton removeButton = new JButton(
                Messages.getString(Application.GetResourceBundle(), "button.remove"));
        
        ActionListener addAction = new ActionListener()
                            {
                                public void actionPerformed(ActionEvent e)
                                {
                                    // Input is trimmed, so text made only of spaces is ignored.
                                    String alias = mIndexAliasesText.getText().trim();
                                    
                                    if (alias.length() == 0)
                                        return;

                                    // The field is cleared before the duplicate check, so entering
                                    // an alias that is already listed just empties the field.
                                    mIndexAliasesText.setText("");
                                    
                                    if (mIndexAliases.contains(alias))
                                        return;
                                    
                                    mIndexAliases.add(alias);
                                    // setListData is called after each change so that the JList
                                    // shows the vector's new contents.
                                    mIndexUIList.setListData(mIndexAliases);
                                }
                            };
        
        addButton.addActionListener(addAction);
        // Pressing Enter in the text field adds the alias just as the Add button does.
        mIndexAliasesText.addActionListener(addAction);
        
        removeButton.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        String word = (String)mIndexUIList.getSelectedValue();
                        
                        // Remove does nothing when no alias is selected.
                        if (word == null)
                            return;
                        
                        mIndexAliases.remove(word);
                        mIndexUIList.setListData(mIndexAliases);
                    }
                });
        

        JPanel removePanel = new JPanel(new GridLayout(2, 1, 3, 3));
        removePanel.add(addButton);
        removePanel.add(removeButton);
        
        JPanel addRemovePanel = new JPanel(new BorderLayout());
        addRemovePanel.add(removePanel, BorderLayout.NORTH);
        
        JPanel rightPanel = new JPanel(new BorderLayout(0, 3));
        rightPanel.add(mIndexAliasesText, BorderLayout.NORTH);
        rightPanel.add(new CustomScrollPane(mIndexUIList), BorderLayout.CENTER);
        
        indexAliasesPanel.add(addRemovePanel, BorderLayout.EAST);
        indexAliasesPanel.add(rightPanel, BorderLayout.CENTER); 

        
        JButton ok = new JButton(new OkAction());
        
        JButton cancel = new JButton(new CancelAction());
        
        final JPanel buttonsPanel = new JPanel(new FlowLayout());
            buttonsPanel.add(ok);
            buttonsPanel.add(cancel);
            
        JPanel mainPanel = new JPanel(new BorderLayout()); 
        mainPanel.add(indexAliasesPanel, BorderLayout.CENTER);
        mainPanel.add(buttonsPanel, BorderLayout.SOUTH);
        return mainPanel;
    }
    
    
    
    class CancelAction extends AbstractAction
    {
        public CancelAction()
        {
            putValue(Action.NAME, Messages.getString(Application.GetResourceBundle(), "button.cancel"));
        }
        
        public void actionPerformed(ActionEvent e)
        {
            // The working vector is refilled in place rather than replaced, so references handed
            // out by GetIndexAliases see the restored content and Finish reports no change.
            mIndexAliases.removeAllElements();
            mIndexAliases.addAll(mInitialIndexAliases);
            mIndexUIList.setListData(mIndexAliases);

            setVisible(false);
        }
    };
    
    class OkAction extends AbstractAction
    {
        public OkAction()
        {
            putValue(Action.NAME, Messages.getString(Application.GetResourceBundle(), "button.ok"));
        }
        
        public void actionPerformed(ActionEvent e)
        {
            // OK only hides the dialog; saving is left to Finish.
            setVisible(false);
        }
    };

}
