/*
 * Defines an abstract manager dialog: a combo box of items with a label, a read-only HTML summary
 * below it, a column of New, Edit, Delete, Copy and Rename buttons on the right, and a Close
 * button at the bottom. The constructor builds the whole layout through CreateDialog. Each item
 * button is wired to a small AbstractAction inner class that forwards to the matching abstract
 * method for subclasses to implement. Copy and Rename share RenameAction and differ only in its
 * flag. EnableButtons ties four of the item buttons to whether the combo box has a selection.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;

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
	/**
	 * Created as a JCombo in GetListPanel and read by EnableButtons.
	 */
	protected JComboBox mList;
	protected JButton mNewButton;
	protected JButton mEditButton;
	protected JButton mDeleteButton;
	protected JButton mDuplicateButton;
	protected JButton mRenameButton;
	protected JButton mCloseButton;
	protected JButton mHelpButton;
	protected AntialiasEditorPane mSummary;
	/**
	 * Holds the list row at the top, the summary in the centre and the button column on the east
	 * side.
	 */
	protected JPanel mRigtPanel;
	protected JPanel mListPanel;
	protected JPanel mButtonsPanel;

	protected String mListString;

    /**
     * aTemplateString becomes the text of the label beside the combo box. It is stored before
     * CreateDialog, which reads it.
     */
    public AbstractUIManager(Frame aParent, String aTitle, boolean aModal, String aTemplateString) {
        super (aParent, aTitle, aModal);
        mListString = aTemplateString;
        CreateDialog();
    }

	/**
	 * Sizing is done here rather than in the constructor, so each call resets the dialog to 500 by
	 * 420 and centres it over the main frame.
	 */
	public void ShowDialog(){
		setSize( 500, 420 );
        setLocationRelativeTo(AbstractUserInterface.getMainFrame());
        setVisible(true);
	}

	/**
	 * New is left out because it needs no selection. With an empty list the selected item is null,
	 * which disables Edit, Delete, Rename and Copy.
	 */
	protected void EnableButtons(){
		boolean hasSelectedItem = mList.getSelectedItem() != null;
		mEditButton.setEnabled( hasSelectedItem );
		mDeleteButton.setEnabled( hasSelectedItem );
		mRenameButton.setEnabled( hasSelectedItem );
		mDuplicateButton.setEnabled( hasSelectedItem );
	}
	
	private void CreateDialog(){
		JPanel panel = (JPanel)getContentPane();
		panel.setLayout(new java.awt.BorderLayout());
		mRigtPanel = new JPanel( new java.awt.BorderLayout( 0, 3 ));
		mListPanel = GetListPanel();
		mRigtPanel.add( mListPanel, BorderLayout.NORTH);
		mRigtPanel.add( GetSummaryPanel(), java.awt.BorderLayout.CENTER);
		mRigtPanel.add( GetButtonsPanel(), BorderLayout.EAST);
		panel.add( mRigtPanel, java.awt.BorderLayout.CENTER );
		panel.add( GetSouthPanel(), java.awt.BorderLayout.SOUTH);
		panel.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
	}

	/**
	 * Row 0 holds the label in column 0 and the combo box in column 1, widened by ipadx 20. Row 1
	 * holds glue spanning both columns with weightx 1.0, which takes the spare width so the pair
	 * stays at the north-west.
	 */
	private JPanel GetListPanel(){
        JPanel listPanel = new JPanel( new java.awt.GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(7, 3, 0, 3);
        gbc.gridx = 0;
        gbc.gridy = 0;
        mListStringLbl = new JLabel( mListString );
        
        listPanel.add(mListStringLbl, gbc);
        mList = new JCombo();
        gbc.gridx ++;
        gbc.insets = new Insets(5, 3, 0, 3);
        gbc.ipadx = 20;
        listPanel.add(mList, gbc);
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.weightx = 1.0;
        gbc.gridwidth = 2;
        listPanel.add(Box.createGlue(), gbc);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        return listPanel;
    }

	/**
	 * Stacks the buttons in column 0, with 10-pixel struts after Edit and after Rename to separate
	 * the groups. The grid is wrapped in a BorderLayout at NORTH so the column keeps its preferred
	 * height at the top. mButtonsPanel keeps a reference to the inner grid, not to the returned
	 * wrapper.
	 */
	public JPanel GetButtonsPanel(){
		JPanel buttonsPanel = new JPanel( new java.awt.GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weightx = 1.0;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		mNewButton = new JButton( LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "manager.button.new"));
		mNewButton.addActionListener( new NewAction() );
		mEditButton = new JButton( LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.edit") );
		mEditButton.addActionListener( new EditAction() );
		mDeleteButton = new JButton( LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "manager.button.delete"));
		mDeleteButton.addActionListener( new DeleteAction() );
		mDuplicateButton = new JButton( LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.copy"));
		// Copy reuses the rename action with the duplicate flag set to true.
		mDuplicateButton.addActionListener( new RenameAction(true) );
		mRenameButton = new JButton( LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.rename"));
		mRenameButton.addActionListener( new RenameAction(false) );
		gbc.gridx = 0; gbc.gridy = 0;
		// Only the first button has no top inset. Every later row uses 3 above and 3 below.
		gbc.insets = new Insets(0, 5, 3, 5);
		buttonsPanel.add(mNewButton, gbc);
		gbc.gridy++;
		gbc.insets = new Insets(3, 5, 3, 5);
		buttonsPanel.add(mEditButton, gbc);
		gbc.gridy++;
		buttonsPanel.add(Box.createVerticalStrut(10), gbc);
		gbc.gridy++;
		buttonsPanel.add(mDeleteButton, gbc);
		gbc.gridy++;
		buttonsPanel.add(mDuplicateButton, gbc);
		gbc.gridy++;
		buttonsPanel.add(mRenameButton, gbc);
		gbc.gridy++;
		buttonsPanel.add(Box.createVerticalStrut(10), gbc);
		gbc.gridy++;
		mButtonsPanel = buttonsPanel;
		JPanel appButtonsPanel = new JPanel( new java.awt.BorderLayout() );
		appButtonsPanel.add( buttonsPanel, BorderLayout.NORTH);
		return appButtonsPanel;
	}

    private JPanel GetSouthPanel(){
        JPanel buttonsPanel = new JPanel();
        mHelpButton = new JButton(AbstractUserInterface.helpLabel);
        // Close only hides the dialog. The list, summary and button states remain as they were for
        // the next ShowDialog.
        mCloseButton = new JButton( LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "button.close"));
        buttonsPanel.add(mCloseButton);
	   mCloseButton.addActionListener(new ActionListener(){
		   public void actionPerformed( ActionEvent ae ){
			   setVisible(false);
		   }
	   });
        buttonsPanel.setBorder(BorderFactory.createEmptyBorder(3,0,0,0));
        return buttonsPanel;
    }

	private JScrollPane GetSummaryPanel(){
		// An HTML editor pane starting with empty text and made read-only, so subclasses control
		// what it shows.
		mSummary = new AntialiasEditorPane("text/html", "");
		mSummary.setEditable(false);
		return new CustomScrollPane(mSummary);
	}

    /**
     * These hooks are called from the inner action classes when their buttons are pressed.
     */
    protected abstract void NewAction();

    protected abstract void EditAction();

    protected abstract void DeleteAction();

    protected abstract void RenameAction(boolean duplicate);

	/**
	 * The inner class shares its name with the hook. Inside actionPerformed, NewAction() with
	 * parentheses is a method call, so it resolves to the enclosing dialog's abstract method, not
	 * a constructor.
	 */
	class NewAction extends AbstractAction
	{
		public void actionPerformed( ActionEvent ae ) {
			NewAction();
		}
	}

	class EditAction extends AbstractAction
	{
		public void actionPerformed( ActionEvent ae ) {
			EditAction();
		}
	}

	class DeleteAction extends AbstractAction
	{
		public void actionPerformed( ActionEvent ae ){
			DeleteAction();
		}
	}

	class RenameAction extends AbstractAction
	{
		/**
		 * true when attached to the Copy button, false for Rename. The value is forwarded
		 * unchanged to the abstract RenameAction.
		 */
		private boolean mDuplicate;

		public RenameAction(boolean aDuplicate){
			mDuplicate = aDuplicate;
		}

		public void actionPerformed( ActionEvent ae ){
			RenameAction(mDuplicate);
		}
	}

}
