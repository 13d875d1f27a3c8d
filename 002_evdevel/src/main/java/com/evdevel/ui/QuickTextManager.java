/*
 * Edits the application's list of quick texts, which are reusable snippets, in a modal dialog, and
 * offers them in a popup menu for text components. The dialog copies the stored list into mTexts.
 * Add and Remove change only that copy and refill the combo box through FillList; OK hands the
 * copy and the project to the application storage, while Cancel drops it. GetQuickTextPopup reads
 * the stored list directly, inserts the chosen text in place of the selection, and ends with an
 * item that opens the manager. The static SQL helpers build statements that read, clear and insert
 * rows of a QuickText table.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.project.Project2;
import com.evdevel.ui.util.LimitedSizeComboRenderer;
import com.evdevel.util.EscapeDialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

public class QuickTextManager extends EscapeDialog
{
	private JComboBox mQuickText;
	private JTextArea mView;
	private JButton mAdd, mRemove;
	private JButton mOk, mCancel;
	/**
	 * Working copy of the quick texts; written to storage only when OK is pressed.
	 */
	private Vector mTexts;
	private Project2 mProject;
	/**
	 * Placeholder item shown when the list is empty; selecting it clears the view.
	 */
	private static final String kNone = com.evdevel.util.Messages.GetString(AbstractApplication.GetResourceBundle(), "afterupdate.noaction");
    public QuickTextManager(Project2 paProject, JFrame paFrame)
    {
    	// Opens the manager without first opening the add dialog.
    	this(paProject, false, paFrame);
    }

    public QuickTextManager(Project2 paProject, boolean paNewEntry, JFrame paFrame)
    {
    	// Modal, so the setVisible(true) at the end of this constructor blocks until the dialog is
    	// closed.
    	super(paFrame, com.evdevel.util.Messages.GetString(AbstractApplication.GetResourceBundle(), "manager.quicktext"), true);
    	mProject = paProject;
    	// Copied into a new Vector, so Add and Remove do not touch the storage's list before OK.
    	mTexts = new Vector(AbstractApplication.GetApplicationStorage().GetQuickTexts());
    	
    	mQuickText = new JComboBox();
    	mQuickText.setRenderer(new LimitedSizeComboRenderer(50));
    	// Mirrors the selected item into the read-only view; deselection events are ignored, so
    	// each change is handled once, for the newly selected item.
    	mQuickText.addItemListener(new ItemListener()
      	{
	    	public void itemStateChanged(ItemEvent paEvent) 
	    	{    		
	    		if(paEvent.getStateChange() == ItemEvent.DESELECTED)
	    			return;
				String oString = (String)mQuickText.getSelectedItem();
				// Null while the combo box is empty, as during FillList's removeAllItems.
				if(oString == null)
					return;
				// The placeholder shows as an empty view rather than as its own text.
				if (oString.compareTo(kNone) == 0)
					mView.setText("");
				else
				{	
					mView.setText(oString);
					// Scrolls back to the top for long texts.
					mView.setCaretPosition(0);
				}				
			}
		});
		
		mView = new JTextArea();
		mView.setEditable(false);
		
		JPanel oAll = (JPanel)getContentPane();
		oAll.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		oAll.setLayout(new BorderLayout(3, 3));
		
		oAll.add(GetLateralButtons(), BorderLayout.EAST);
		oAll.add(new JScrollPane(mView), BorderLayout.CENTER);
		oAll.add(GetLowerPanel(), BorderLayout.SOUTH);
		
		JPanel oUpPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 3));
		oUpPanel.add(new JLabel(com.evdevel.util.Messages.GetString(AbstractApplication.GetResourceBundle(), "quick.text") + ":"));
		oUpPanel.add(mQuickText);
		oAll.add(oUpPanel, BorderLayout.NORTH);
		
		// Must follow the creation of mView, because filling the combo box fires the item listener
		// that writes to it.
		FillList(null);
		setSize(400, 400);
		setLocationRelativeTo(com.evdevel.ui.AbstractUserInterface.getMainFrame());
		// The add dialog is modal and owned by this dialog, so it is shown and answered before the
		// manager itself becomes visible.
		if(paNewEntry)		
			new AddDialog();
		setVisible(true);
    }

	private JPanel GetLateralButtons()
	{
		JPanel pRet = new JPanel(new BorderLayout(3, 3));
		JPanel pButtons = new JPanel(new GridLayout(2, 1, 3, 3));
		
		mAdd = new JButton(com.evdevel.util.Messages.GetString(AbstractApplication.GetResourceBundle(), "button.add"));
		mRemove = new JButton(com.evdevel.util.Messages.GetString(AbstractApplication.GetResourceBundle(), "button.remove"));
		
		pButtons.add(mAdd);
		pButtons.add(mRemove);
		
		mAdd.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent paEvent) 
			{
				new AddDialog();
			}
		});
		
		mRemove.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent paEvent) 
			{
				// Removes the first equal string from the working copy; with the placeholder
				// selected nothing matches, and the list is only refilled.
				Object oObj = mQuickText.getSelectedItem();
				if(oObj != null)
				{
					mTexts.remove(oObj);
					FillList(null);
				}
			}
		});
				
		pRet.add(pButtons, BorderLayout.NORTH);
		return pRet;
	}

	private JPanel GetLowerPanel()
	{
		JPanel pRet = new JPanel(new FlowLayout());
		mOk = new JButton(com.evdevel.ui.AbstractUserInterface.okButtonText);
		mCancel = new JButton(com.evdevel.ui.AbstractUserInterface.cancelButtonText);
			
		mOk.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent paEvent) 
			{
				// Cancel skips this call, so this dialog leaves the stored list as it was.
				AbstractApplication.GetApplicationStorage().SaveQuickTexts(mTexts, mProject);
				setVisible(false);
			}
		});
		
		mCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent paEvent) 
			{
				setVisible(false);
			}
		});
		
		pRet.add(mOk);
		pRet.add(mCancel);
		return pRet;
	}
    /**
     * Rebuilds the combo box from mTexts, adds the placeholder when the list is empty, and selects
     * paSelected if given, otherwise the first item. For example, removing the only text leaves
     * just the placeholder, selected at index 0.
     */
    private void FillList(String paSelected)
    {
    	mQuickText.removeAllItems();
    	
    	for(int i = 0; i < mTexts.size(); ++i)
    	{
    		String oItem = (String)mTexts.get(i);
			mQuickText.addItem(oItem);			
		}
    	
		if(mQuickText.getItemCount() <= 0)
			mQuickText.addItem(QuickTextManager.kNone);
			
		if(paSelected != null)
			mQuickText.setSelectedItem(paSelected);
		else
			mQuickText.setSelectedIndex(0);
    }

    /**
     * Each stored text becomes a menu item. Labels longer than 30 characters are cut to their
     * first 27 plus "...", 30 in all, and the full text becomes the tooltip; a 40-character text
     * therefore shows as 27 characters and an ellipsis.
     */
    public static JPopupMenu GetQuickTextPopup(final JTextComponent paTextComp, final Project2 paProject, final JFrame paFrame)
    {
    	Vector vTempQuickTexts = AbstractApplication.GetApplicationStorage().GetQuickTexts();
    	JPopupMenu pRet = new JPopupMenu();
    	
    	for(int i = 0; i < vTempQuickTexts.size(); ++i)
    	{
    		final String oItem = (String)vTempQuickTexts.elementAt(i);
    		String oParsedItem = oItem;
    		if(oItem.length() > 30)
    			oParsedItem = oItem.substring(0, 27) + "...";
    		JMenuItem pItem = new JMenuItem(oParsedItem);
			pItem.setToolTipText(oItem);    		
    		pItem.addActionListener(new ActionListener()
    		{
    			public void actionPerformed(ActionEvent paEvent) 
    			{ paTextComp.replaceSelection(oItem); }
    		});
    		pRet.add(pItem);
    	}         		
        
    	// A separator is added only when there are texts above the manage item.
    	if(vTempQuickTexts.size() > 0)
    		pRet.addSeparator();
    	pRet.add(GetManageMenuItem(paProject, paFrame));
    	return pRet;
    }

    private static JMenuItem GetManageMenuItem(final Project2 paProject, final JFrame paFrame)
    {
    	JMenuItem pRet = new JMenuItem(com.evdevel.util.Messages.GetString(AbstractApplication.GetResourceBundle(), "manage.quicktext"));
    	pRet.addActionListener(new ActionListener()
    	{
			public void actionPerformed(ActionEvent paEvent) 
			{
				// Because the manager is modal, this call returns only after it closes.
				new QuickTextManager(paProject, paFrame);
			}
		});
    	return pRet;
    }

    public static String GetSelQuickText()
    {
    	return "select QuickText from QuickText;";
    }

    public static String GetDelQuickText()
    {
    	return "delete from QuickText;";
    }

    public static String GetInsQuickText(String paVal)
    {
    	// The value passes through SqlUtils.EscapeString before it is placed inside the single
    	// quotes.
    	return "insert into QuickText values('" + com.evdevel.util.SqlUtils.EscapeString(paVal) + "');";
    }

    /**
     * Modal child dialog for entering a new text; its constructor shows it and blocks until OK or
     * Cancel hides it.
     */
    class AddDialog extends EscapeDialog
    {
    	private JTextArea mText;
    	private JButton ok, cancel;
    	
    	public AddDialog()
    	{
    		super(QuickTextManager.this, com.evdevel.util.Messages.GetString(AbstractApplication.GetResourceBundle(), "button.add"), true);
    		
    		JPanel oAll = (JPanel)getContentPane();
    		oAll.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    		getContentPane().setLayout(new BorderLayout());
    		
    		JPanel pDown = new JPanel(new FlowLayout());
    		mText = new JTextArea();
    		ok = new JButton(com.evdevel.ui.AbstractUserInterface.okButtonText);
    	    cancel = new JButton(com.evdevel.ui.AbstractUserInterface.cancelButtonText);
    		
    		ok.addActionListener(new ActionListener()
    		{
    			public void actionPerformed(ActionEvent paEvent) 
    			{
    				setVisible(false);
    				
     				// Empty text is ignored; any other text is appended to the working copy and
     				// selected in the refilled combo box.
     				if(mText.getText().length() > 0)  				
     				{
    					mTexts.add(mText.getText());
     					FillList(mText.getText());
     				}  					
    			}
    		});
    		
    		cancel.addActionListener(new ActionListener()
    		{
    			public void actionPerformed(ActionEvent paEvent) 
    			{
    				setVisible(false);
    			}
    		});
    		
    		pDown.add(ok);
    		pDown.add(cancel);
    		
    		JPanel pup = new JPanel(new BorderLayout(3, 3));
			pup.add(new JScrollPane(mText), BorderLayout.CENTER);
			pup.add(new JLabel(com.evdevel.util.Messages.GetString(AbstractApplication.GetResourceBundle(), "quick.text")), BorderLayout.NORTH);
			
    		oAll.add(pup, BorderLayout.CENTER);
    		oAll.add(pDown, BorderLayout.SOUTH);
    		
    		setSize(300, 300);
    		setLocationRelativeTo(QuickTextManager.this);
    		setVisible(true);
    	}
    };
}
