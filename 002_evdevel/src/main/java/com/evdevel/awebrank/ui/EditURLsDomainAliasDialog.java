/*
 * Edits the alias list of one DomainValue in a modal dialog. Saved aliases and newly typed ones
 * are kept in two separate lists, and the displayed list is always rebuilt from both through
 * EditURLs.mergeSortedPages. Nothing is written to the domain until OK, which stores the combined
 * aliases and the checkbox state, records the OK action and hides the dialog. The caller calls
 * Display and then checks IsOkActionSelected.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

class EditURLsDomainAliasDialog extends EscapeDialog {

    private DomainValue mSelectedDomain;
    private final static ResourceBundle mStrBundle =
        Application.GetResourceBundle();
    /**
     * Saved aliases copied from the domain in Display; removals here do not reach the domain until
     * OK.
     */
    private ArrayList mDomainAliases;
    /**
     * Aliases typed during this session, kept apart from the saved ones until they are combined.
     */
    private ArrayList mAddedAliases;
    private JList mDomainAliasesUIList;
    private JCheckBox mForAliasShowDomain;
    private JTextField mDomainAliasesText;
    private int mSelectedAction;
    private static final int kOKAction = 0;
    private static final int kCancelAction = -1;

    EditURLsDomainAliasDialog(DomainValue domain, JDialog parent) {
        super(parent, Messages.getString(mStrBundle, "addurl.title"), true);
        mSelectedDomain = domain;
        JPanel thisPanel = (JPanel) this.getContentPane();
        thisPanel.setLayout(new BorderLayout());
        // Defaults to cancel, so closing the dialog without pressing OK reports cancel.
        mSelectedAction = kCancelAction;
        mDomainAliases = new ArrayList();
        mAddedAliases = new ArrayList();
        JPanel aliasesPanel = GetDomainAliasesPanel();
        thisPanel.add(aliasesPanel);
        setSize(300, 300);
        setLocationRelativeTo(parent);
    }

    boolean IsOkActionSelected() {
        return mSelectedAction == kOKAction;
    }

    void Display() {
        // With no domain the dialog is not shown and IsOkActionSelected stays false.
        if (mSelectedDomain == null) {
            return;
        }
        ArrayList savedAliases = mSelectedDomain.GetAliases();
        mDomainAliases.addAll(savedAliases);
        // The third argument is passed as null in every call in this dialog.
        mDomainAliasesUIList.setListData(EditURLs.mergeSortedPages(mAddedAliases, mDomainAliases, null));
        mForAliasShowDomain.setSelected(mSelectedDomain.GetForAliasShowDomain());
        setVisible(true);
    }

    // collapses consecutive '*' characters into a single one
    private String CreateValidDomainAliasWildCard(String text) {
        if (text == null) {
            return null;
        }
        StringBuffer buff = new StringBuffer();
        boolean prev_asterisk = false;
        char aux;
        // The index advances inside the switch expression; prev_asterisk records whether the last
        // appended character was '*'.
        for (int i = 0, len = text.length(); i < len; ) {
            switch (aux = text.charAt(i++)) {
            case '*':
                if (!prev_asterisk) {
                    buff.append(aux);
                    prev_asterisk = true;
                }
                break;
            default:
                prev_asterisk = false;
                buff.append(aux);
                break;
            }
        }

        return buff.toString();
    }

    private JPanel GetDomainAliasesPanel() {
        mDomainAliasesUIList = new JList();
        mDomainAliasesUIList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JPanel sortedPagesPanel = new JPanel(new BorderLayout(5, 0));
        mDomainAliasesText = new JTextField();
        sortedPagesPanel.setBorder(BorderFactory
                .createTitledBorder(Messages.getString(
                Application.GetResourceBundle(), "domain.alias")));
        JButton addButton =
                new JButton(Messages.getString(
                Application.GetResourceBundle(), "button.add"));
        JButton removeButton = new JButton(Messages.getString(
                Application.GetResourceBundle(),
                "button.remove"));
        // Shared by the Add button and the text field, so pressing Enter in the field also adds
        // the alias.
        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String text =
                        mDomainAliasesText.getText().trim();
                // Input that is blank after trimming is ignored and leaves the field unchanged.
                if (text.length() == 0) {
                    return;
                }
                String domAlias = text;
                if (domAlias.indexOf('*') != -1) {
                    domAlias = CreateValidDomainAliasWildCard(domAlias);
                }
                // An alias equal to the domain itself, ignoring case, is skipped. The duplicate
                // check only looks at this session's added aliases and is case-sensitive. In every
                // case the list is redrawn and the field cleared.
                if (!domAlias.equalsIgnoreCase(mSelectedDomain.GetDomain()) &&
                        !mAddedAliases.contains(domAlias)) {
                    mAddedAliases.add(domAlias);
                }
                mDomainAliasesUIList.setListData(EditURLs.mergeSortedPages(mAddedAliases, mDomainAliases, null));
                mDomainAliasesText.setText("");
            }
        };
        addButton.addActionListener(listener);
        mDomainAliasesText.addActionListener(listener);
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Single selection mode means at most one alias is removed per click.
                String domAlias = (String) mDomainAliasesUIList.getSelectedValue();
                if (domAlias == null) {
                    return;
                }
                // The selected alias may come from either list, so it is removed from both.
                mDomainAliases.remove(domAlias);

                mAddedAliases.remove(domAlias);
                mDomainAliasesUIList.setListData(EditURLs.mergeSortedPages(mAddedAliases, mDomainAliases, null));
            }
        });
        JButton okButton = new JButton(Messages.getString(
                Application.GetResourceBundle(),
                "button.ok"));
        JButton cancelButton = new JButton(Messages.getString(
                Application.GetResourceBundle(),
                "button.cancel"));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // OK stores the combined list and the checkbox state on the domain before hiding.
                mSelectedDomain.SetAliases(EditURLs.mergeSortedPages(mAddedAliases, mDomainAliases, null));
                mSelectedDomain.SetForAliasShowDomain(mForAliasShowDomain.isSelected());
                mSelectedAction = kOKAction;
                EditURLsDomainAliasDialog.this.setVisible(false);
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                mSelectedAction = kCancelAction;
                EditURLsDomainAliasDialog.this.setVisible(false);
            }
        });
        // The grid stacks Add above Remove with equal sizes.
        JPanel bottomButtonsPanel = new JPanel(new GridLayout(2, 1, 3, 3));
        bottomButtonsPanel.add(addButton);
        bottomButtonsPanel.add(removeButton);

        JPanel rightPanel = new JPanel(new BorderLayout());
        rightPanel.add(bottomButtonsPanel, BorderLayout.NORTH);

        JPanel actionButtons = new JPanel(new FlowLayout());
        actionButtons.add(okButton);
        actionButtons.add(cancelButton);
        JPanel centerSortedPagePanel = new JPanel(new BorderLayout(0, 3));
        centerSortedPagePanel.add(mDomainAliasesText, BorderLayout.NORTH);

        centerSortedPagePanel.add(new CustomScrollPane(mDomainAliasesUIList), BorderLayout.CENTER);
        mForAliasShowDomain = new JCheckBox(Messages.getString(mStrBundle, "for.alias.show.domain"));
        centerSortedPagePanel.add(mForAliasShowDomain, BorderLayout.SOUTH);

        sortedPagesPanel.add(rightPanel, BorderLayout.EAST);
        sortedPagesPanel.add(centerSortedPagePanel, BorderLayout.CENTER);
        sortedPagesPanel.add(actionButtons, BorderLayout.SOUTH);
        return sortedPagesPanel;
    }

}
