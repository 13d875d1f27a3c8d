/*
 * Base for modal manager dialogs: a combo box of items with a label on top, a read-only HTML
 * summary pane, a column of New, Edit, Delete, Copy and Rename buttons on the right and Close at
 * the bottom. The constructor builds the whole layout through CreateDialog, which calls the
 * overridable GetButtonsPanel, so subclasses can add rows to mButtonsPanel before their own
 * constructor body runs. Each button forwards to an abstract method that a subclass implements,
 * and EnableButtons ties the item buttons to whether the combo has a selection.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public abstract class AbstractUIManager extends EscapeDialog {
    protected JLabel mListStringLbl;
    protected JComboBox mList;
    protected JButton mNewButton;
    protected JButton mEditButton;
    protected JButton mDeleteButton;
    protected JButton mDuplicateButton;
    protected JButton mRenameButton;
    protected JButton mCloseButton;
    protected JButton mHelpButton;
    protected AntialiasEditorPane mSummary;
    protected JPanel mRigtPanel;
    protected JPanel mListPanel;
    /**
     * Inner grid that holds the button rows, kept so subclasses can add further rows to it.
     */
    protected JPanel mButtonsPanel;

    protected String mListString;

    public AbstractUIManager(Frame mainFrame, String title, boolean modal, String listString) {
        super(mainFrame, title, modal);
        mListString = listString;
        CreateDialog();
    }

    /**
     * Sets a fixed 500 by 420 size and centres on the main frame; for a modal dialog setVisible
     * blocks until it is hidden, for example by Close.
     */
    public void ShowDialog() {
    	setSize(500,420);
        setLocationRelativeTo(AbstractUserInterface.getMainFrame());
        setVisible(true);
    }

    /**
     * Edit, delete, rename and copy need an item, so they are enabled only while the combo has a
     * selected entry; New stays available.
     */
    protected void EnableButtons() {
        boolean enab = (mList.getSelectedItem() != null);
        mEditButton.setEnabled(enab);
        mDeleteButton.setEnabled(enab);
        mRenameButton.setEnabled(enab);
        mDuplicateButton.setEnabled(enab);
    }


    /**
     * Places the list row on top of the summary pane, with the buttons to its right, all in the
     * centre, and the Close row below.
     */
    private void CreateDialog() {
        JPanel pane = (JPanel) getContentPane();
        pane.setLayout(new BorderLayout());

        mRigtPanel = new JPanel(new BorderLayout(0, 3));

        mListPanel = GetListPanel();
        mRigtPanel.add(mListPanel, BorderLayout.NORTH);
        mRigtPanel.add(GetSummaryPanel(), BorderLayout.CENTER);
        mRigtPanel.add(GetButtonsPanel(), BorderLayout.EAST);

        pane.add(mRigtPanel, BorderLayout.CENTER);
        pane.add(GetSouthPanel(), BorderLayout.SOUTH);

        pane.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    }

    private JPanel GetListPanel() {
        JPanel panel = new JPanel(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        // The label's top inset is 2 pixels larger than the combo's.
        c.insets = new Insets(7, 3, 0, 3);

        c.gridx = 0;
        c.gridy = 0;

        mListStringLbl = new JLabel(mListString);
        panel.add(mListStringLbl, c);

        mList = new JComboBox();
        c.gridx++;

        c.insets = new Insets(5, 3, 0, 3);
        // Adds 20 pixels to the combo's width beyond its own size.
        c.ipadx = 20;
        panel.add(mList, c);

        c.gridy++;
        c.gridx = 0;
        // Glue spanning both columns of the second row takes the extra width, so the label and
        // combo stay packed at the left.
        c.weightx = 1;
        c.gridwidth = 2;
        panel.add(Box.createGlue(), c);
        c.fill = GridBagConstraints.HORIZONTAL;

        return panel;
    }


    /**
     * Lays the buttons out in one column at rows 0 to 6, with 10-pixel struts separating New and
     * Edit from the delete, copy and rename group. Copy and Rename share RenameAction and differ
     * only by the flag passed to it.
     */
    public JPanel GetButtonsPanel() {
        JPanel panel = new JPanel(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.HORIZONTAL;

        mNewButton = new JButton(Messages.get(AbstractApplication.GetResourceBundle(), "manager.button.new"));
        mNewButton.addActionListener(new NewAction());
        mEditButton = new JButton(Messages.get(AbstractApplication.GetResourceBundle(), "button.edit"));
        mEditButton.addActionListener(new EditAction());
        mDeleteButton = new JButton(Messages.get(AbstractApplication.GetResourceBundle(), "manager.button.delete"));
        mDeleteButton.addActionListener(new DeleteAction());
        mDuplicateButton = new JButton(Messages.get(AbstractApplication.GetResourceBundle(), "button.copy"));
        mDuplicateButton.addActionListener(new RenameAction(true));
        mRenameButton = new JButton(Messages.get(AbstractApplication.GetResourceBundle(), "button.rename"));
        mRenameButton.addActionListener(new RenameAction(false));

     
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(0, 5, 3, 5);
        panel.add(mNewButton, c);
        c.gridy++;
        c.insets = new Insets(3, 5, 3, 5);
        panel.add(mEditButton, c);
        c.gridy++;
        panel.add(Box.createVerticalStrut(10), c);
        c.gridy++;
        panel.add(mDeleteButton, c);
        c.gridy++;
        panel.add(mDuplicateButton, c);
        c.gridy++;
        panel.add(mRenameButton, c);
        c.gridy++;
        panel.add(Box.createVerticalStrut(10), c);

        // Leaves gridy at 7, past the last row in use.
        c.gridy++;
       
        mButtonsPanel = panel;

        // Return a panel to contain the buttons
        JPanel pContainer = new JPanel(new BorderLayout());
        // Placing the grid at NORTH of a BorderLayout keeps the buttons at their preferred heights
        // at the top instead of spreading them over the full height.
        pContainer.add(panel, BorderLayout.NORTH);

        return pContainer;
    }


    private JPanel GetSouthPanel() {
        JPanel panel = new JPanel();

        mHelpButton = new JButton(AbstractUserInterface.helpButtonText);

        mCloseButton = new JButton(Messages.get(AbstractApplication.GetResourceBundle(), "button.close"));
        panel.add(mCloseButton);
        mCloseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only hides the dialog, so the same instance can be shown again through
                // ShowDialog.
                AbstractUIManager.this.setVisible(false);
            }
        });

        panel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));

        return panel;
    }

    private JScrollPane GetSummaryPanel() {
        // Read-only HTML pane where subclasses can show a summary of the selected item, wrapped in
        // a scroll pane.
        mSummary = new AntialiasEditorPane("text/html", "");
        mSummary.setEditable(false);
        return new CustomScrollPane(mSummary);
    }

    protected abstract void NewAction();

    protected abstract void EditAction();

    protected abstract void DeleteAction();

	protected abstract void RenameAction(boolean isDuplicate);

    class NewAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            NewAction();
        }
    }

    class EditAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            EditAction();
        }
    }

    class DeleteAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            DeleteAction();
        }
    }

    /**
     * Same action for copy and rename
     */
    class RenameAction extends AbstractAction {
  
		private boolean mDuplicate;
		/**
		 * true makes the click call RenameAction as a copy, false as a rename.
		 */
		public RenameAction(boolean isDuplicate) {
			mDuplicate = isDuplicate;
		}

        public void actionPerformed(ActionEvent e) {
        	RenameAction(mDuplicate);
        }
    }

}
