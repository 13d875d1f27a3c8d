/*
 * Edits a list of index alias strings in a modal dialog, starting from the project's stored
 * aliases or, when there is no project, from the storage defaults. The constructor keeps an
 * untouched copy in mInitialIndexAliases and a sorted working copy in mIndexAliases, which Add and
 * Remove change in place. OK just hides the dialog, while Cancel first restores the working copy
 * from the initial one. After ShowDialog returns, Finish compares the two copies and writes the
 * working list to the project storage when they differ.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;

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

public class IndexAliasesDialog extends EscapeDialog {
    private JPanel mPanel;
    private JList mIndexUIList;
    private JTextField mIndexAliasesText;
    private Project mProject;
    private Vector mIndexAliases;
    /**
     * Snapshot taken in the constructor and not changed afterwards; Cancel restores from it and
     * Finish compares against it.
     */
    private Vector mInitialIndexAliases;

    public IndexAliasesDialog(Project project) {
        super(UserInterface.getMainFrame(), LocalizedStrings.getString(Application.getResourceBundle(), "index.aliases"), true);

        mProject = project;
        if (mProject != null) {
            // Copied into a new Vector, so edits in the dialog leave the storage's collection
            // alone until Finish writes the list back.
            mInitialIndexAliases = new Vector(mProject.GetStorage().getIndexAliases());
        } else {
            mInitialIndexAliases = new Vector();
            mInitialIndexAliases.addAll(ProjectStorage.getDefaultIndexAliases());
        }
        mIndexAliases = new Vector(mInitialIndexAliases);
        // Only the working copy is sorted; the snapshot keeps the stored order.
        Collections.sort(mIndexAliases);
        mIndexUIList = new JList(mIndexAliases);
        mIndexAliasesText = new JTextField();

        JPanel mainPanel = (JPanel) getContentPane();
        mainPanel.setLayout(new BorderLayout());
        // GetPanel creates a new JList and text field that replace the ones made above, so the
        // listeners and actions work on the components actually shown.
        mainPanel.add(GetPanel(), BorderLayout.CENTER);
    }
    public void ShowDialog() {
        setSize(400, 300);
        if (mProject != null)
            setLocationRelativeTo(mProject.GetUIFrame());
        else
            setLocationRelativeTo(AbstractUserInterface.getMainFrame());
        setVisible(true);
    }

    /**
     * Returns the live working Vector, not a copy, so a Cancel restore is also visible through it.
     */
    public Vector GetIndexAliases() {
        return mIndexAliases;
    }

    public boolean Finish() {

        // Order is ignored: an initial [b, a] and a working [a, b] count as unchanged, while
        // removing one alias and adding another gives equal sizes but fails containsAll, so it
        // counts as a change.
        if (mIndexAliases.size() != mInitialIndexAliases.size() || !mIndexAliases.containsAll(mInitialIndexAliases)) {
            // Without a project nothing is written, but the method still returns true to report
            // the change, and the list can be read through GetIndexAliases.
            if (mProject != null)
                mProject.GetStorage().setIndexAliases(mIndexAliases);
            return true;
        }
        return false;
    }

    public JPanel GetPanel() {
        // Built once and cached, so later calls return the same panel and components.
        if (mPanel == null) {
            mPanel = GetIndexAliasesPanel();
        }
        return mPanel;
    }

    private JPanel GetIndexAliasesPanel() {

        JPanel allPanel = new JPanel(new BorderLayout(5, 0));
        if (mIndexAliases == null) {
            mIndexAliases = new Vector();
        }
        mIndexUIList = new JList(mIndexAliases);
        mIndexAliasesText = new JTextField();

        allPanel.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(Application.getResourceBundle(), "index.aliases")));

        JButton addIndex = new JButton(LocalizedStrings.getString(Application.getResourceBundle(), "button.add"));
        JButton removeIndex = new JButton(LocalizedStrings.getString(Application.getResourceBundle(), "button.remove"));

        ActionListener addAction = new ActionListener() {
            public void actionPerformed(ActionEvent dummy) {
                // Whitespace-only input is ignored; the field is cleared even when the alias is a
                // duplicate, and this action never adds a duplicate.
                String indexAlias = mIndexAliasesText.getText().trim();
                if (indexAlias.length() == 0)
                    return;

                mIndexAliasesText.setText("");
                if (mIndexAliases.contains(indexAlias)) {
                    // we already have this alias.
                    return;
                } else {
                    // New aliases go to the end without re-sorting, and setListData makes the list
                    // show the updated Vector.
                    mIndexAliases.add(indexAlias);
                    mIndexUIList.setListData(mIndexAliases);
                }
            }
        };

        addIndex.addActionListener(addAction);
        // Pressing Enter in the text field adds the alias just as the Add button does.
        mIndexAliasesText.addActionListener(addAction);

        removeIndex.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent dummy) {
                String indexAlias = (String) mIndexUIList.getSelectedValue();
                // With no selection, Remove does nothing.
                if (indexAlias == null)
                    return;

                mIndexAliases.remove(indexAlias);
                mIndexUIList.setListData(mIndexAliases);
            }
        });

        JPanel verticalButtonPanel = new JPanel(new GridLayout(2, 1, 3, 3));
        verticalButtonPanel.add(addIndex);
        verticalButtonPanel.add(removeIndex);

        JPanel verticalButtonPanelHolder = new JPanel(new BorderLayout());
        // Placing the button grid at NORTH keeps the buttons at their preferred height at the top
        // rather than stretched over the full height.
        verticalButtonPanelHolder.add(verticalButtonPanel, BorderLayout.NORTH);

        JPanel listPanel = new JPanel(new BorderLayout(0, 3));
        listPanel.add(mIndexAliasesText, BorderLayout.NORTH);
        listPanel.add(new CustomScrollPane(mIndexUIList), BorderLayout.CENTER);
        
        allPanel.add(verticalButtonPanelHolder, BorderLayout.EAST);
        allPanel.add(listPanel, BorderLayout.CENTER);

        JButton ok = new JButton(new OkAction());
        JButton cancel = new JButton(new CancelAction());
        JPanel buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.add(ok);
        buttonPanel.add(cancel);

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(allPanel, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        return mainPanel;
    }

    class OkAction extends AbstractAction {
        public OkAction() {
            putValue(Action.NAME, LocalizedStrings.getString(Application.getResourceBundle(), "button.ok"));
        }

        public void actionPerformed(ActionEvent dummy) {
            // Keeps the edits; saving them is left to Finish.
            setVisible(false);
        }
    }

    class CancelAction extends AbstractAction {
        public CancelAction() {
            putValue(Action.NAME, LocalizedStrings.getString(Application.getResourceBundle(), "button.cancel"));
        }

        public void actionPerformed(ActionEvent dummy) {
            // Refills the same Vector in place, so references from GetIndexAliases see the restore
            // and Finish then finds no change; the restored order is the stored one, not the
            // sorted one.
            mIndexAliases.removeAllElements();
            mIndexAliases.addAll(mInitialIndexAliases);
            mIndexUIList.setListData(mIndexAliases);
            setVisible(false);
        }
    }

}
