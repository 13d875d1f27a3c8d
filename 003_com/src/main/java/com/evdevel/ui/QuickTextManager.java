package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.util.LimitedSizeComboRenderer;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.SqlEscaper;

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

/**
 * Dialog that manages the quick texts.
 */
public class QuickTextManager extends EscapeDialog
{
		/** The combo displaying all quick texs*/
		private JComboBox mQuickText;
		/** The text area that displays the quick text*/
		private JTextArea mView;
		/** Add button to access the <code>AddDialog</code> section*/
		private JButton mAdd;
		/** Remove button to remove quick texts*/
		private JButton mRemove;
		/** Ok button*/
		private JButton mOk;
		/** Cancel button*/
		private JButton mCancel;
		/** Vector used for storing quick texts*/
		private Vector mTexts;
		/** Indicates the project quick texts should be stored in*/
		private AbstractProject mProject;
		/** Constant that represents the identifier for none action*/
		private static final String kNone = LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"afterupdate.noaction");
		
		/**
		 * Creates a <code>QuickTextManager</code> that manages quick texts for
		 * a certain project.
		 * @param project that will use quick texts managed by this 
		 * <code>QuickTextManager</code> 
		 * @param parent frame
		 */
	public QuickTextManager(AbstractProject project, JFrame parent)
	{
	// Calling this constructor shows the dialog modally before it returns.
	this(project, false, parent);
	}

	/**
	 * Creates a <code>QuickTextManager</code> that manages quick texts for
	 * a certain project.
	 * @param project that will use quick texts managed by this 
	 * <code>QuickTextManager</code> 
	 * @param addDialog - whether to be added automatically the AddDialog
	 * @param parent frame 
	 */
	public QuickTextManager(AbstractProject project, boolean addDialog, JFrame parent)
	{							
		super(parent, LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"manage.quicktext"), true);		
		mProject = project;			
		// This is a copy of the stored list. Edits stay local until OK saves them, so Cancel
		// discards them.
		mTexts = new Vector(AbstractApplication.GetApplicationStorage().getQuickTexts());		
		mQuickText = new JCombo();
		
		//renderer that formats combos length; it displays a part from a very long text
		mQuickText.setRenderer(new LimitedSizeComboRenderer(50));
		
		mQuickText.addItemListener( new ItemListener()
		{
			/**
			 * Loads the selected quick text into the text area
			 */		
			public void itemStateChanged(ItemEvent ievt)
			{
				// A selection change fires a DESELECTED event for the old item as well. Only the
				// SELECTED event reloads the view.
				if (ievt.getStateChange() == ItemEvent.DESELECTED) {
					return;
				}
				String style = (String)mQuickText.getSelectedItem();
				if (style != null) {
					// The placeholder shown for an empty list is never copied into the text area.
					if (style.compareTo(kNone) == 0)
						mView.setText("");
					else
					{				
						mView.setText(style);
						mView.setCaretPosition(0);
					}
				}						
			}
		});
		// mView is created after the listener is registered. This is still valid because FillList,
		// which fires the listener, runs only after this assignment.
		mView = new JTextArea();
		mView.setEditable(false);
		JPanel panel = (JPanel)getContentPane();
		panel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
		panel.setLayout(new BorderLayout(3, 3));
		
		panel.add(GetLateralButtons(), BorderLayout.EAST);
		panel.add(new JScrollPane(mView), BorderLayout.CENTER);
		panel.add(GetLowerPanel(), BorderLayout.SOUTH);
		
		JPanel selQuickText = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 3));
		selQuickText.add(new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"quick.text")+":"));
		selQuickText.add(mQuickText);
		panel.add(selQuickText, BorderLayout.NORTH);
		
		// null selects the first entry, or the placeholder when there are no texts.
		FillList(null);
		
		setSize(400, 400);
		setLocationRelativeTo(AbstractUserInterface.getMainFrame());
		// When requested, the add dialog opens modally before the manager itself is visible.
		if (addDialog)
		    new AddDialog();
		// The dialog is modal, so this call blocks until it is hidden.
		setVisible(true);
	}

	/**
	 * Gets a panel containing lateral buttons (add/remove)
	 */
	private JPanel GetLateralButtons()
	{
		JPanel mainPanel = new JPanel(new BorderLayout(3, 3));
		
		JPanel buttonsPanel = new JPanel(new GridLayout(2, 1, 3, 3));
		mAdd = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"button.add"));
		mRemove = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"button.remove"));
		buttonsPanel.add(mAdd);
		buttonsPanel.add(mRemove);
		
		mAdd.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent ae )
			{
				QuickTextManager.AddDialog ad = new QuickTextManager.AddDialog();
			}
		} );

		mRemove.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent ae )
			{
				Object text = mQuickText.getSelectedItem();
				if( text != null )
				{
				    // Only the first equal string is removed. If the placeholder is selected,
				    // nothing in the list matches.
				    mTexts.remove(text);
					FillList(null);									
				}
			}
		} );		
		
		mainPanel.add(buttonsPanel, BorderLayout.NORTH);
		
		return mainPanel;	   	    
	}
	
	/**
	 * Gets the panel containing ok and cancel	 
	 */
	private JPanel GetLowerPanel()
	{
		JPanel panel = new JPanel(new FlowLayout());
		mOk = new JButton( AbstractUserInterface.okLabel);
		mCancel = new JButton( AbstractUserInterface.cancelLabel);
		mOk.addActionListener( new ActionListener()
		{
			/**
			 * Updates the list of quick texts and closes this dialog
			 */
			public void actionPerformed( ActionEvent ae )
			{
			    // Saving happens only on OK. mProject decides where the texts are stored.
			    AbstractApplication.GetApplicationStorage().saveQuickTexts(mTexts, mProject);
				setVisible( false );
			}
		} );
		mCancel.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent ae )
			{
				setVisible( false );
			}
		} );
		panel.add(mOk);
		panel.add(mCancel);
		
		return panel;		
	}

	/**
	 * Fills all the quick texs
	 */		
	private void FillList(String selText)
	{
		mQuickText.removeAllItems();
		for( int i = 0; i < mTexts.size(); i++ )
		{
		    String quickText = (String)mTexts.get(i);
			mQuickText.addItem( quickText );
		}
		// The combo is never left empty. The placeholder item keeps index 0 valid for
		// setSelectedIndex.
		if( mQuickText.getItemCount() <= 0 )
		    mQuickText.addItem( kNone );
		
		if (selText != null) {
			// The placeholder never appears in the same list as a real text, so a newly added text
			// is always found here.
			mQuickText.setSelectedItem(selText);
		} else {
			mQuickText.setSelectedIndex(0);		
		}
	}
	
	/**
	 * Gets a popup menu, suitable to be used in a quick text menu, displayed when 
	 * pressing the right button on a text field that will hold a quick text
	 * @param textComponent the component that should accept quick texts
	 * @param project the project associated with this dialog	 
	 * @param parent the parent frame
	 * @return a menu containing all quick texts and a management item 
	 */
	public static JPopupMenu GetQuickTextPopup(final JTextComponent textComponent, AbstractProject project, JFrame parent)
	{
	    //get storage
		Vector texts = AbstractApplication.GetApplicationStorage().getQuickTexts();
		
		JPopupMenu popup = new JPopupMenu();
		
		//process all texs
		for( int i = 0; i < texts.size(); i++ )
		{
		    String txt = (String)texts.elementAt(i);;
		    final String showText = null;
		    String name = txt;
		    //name shouldn't be too long
		    if (txt.length() > 30)
		    	name = txt.substring(0, 27) + "...";
			JMenuItem item = new JMenuItem( name );
			item.setToolTipText( txt );
			item.addActionListener( new ActionListener()
			{
				public void actionPerformed( ActionEvent ae )
				{
					// The chosen text replaces the current selection, or is inserted at the caret
					// when nothing is selected.
					textComponent.replaceSelection( txt );
				}
			} );
			popup.add(item);
		}
		
		// The separator is added only when at least one text precedes the manage item.
		if( texts.size() > 0 )
			popup.addSeparator();
		popup.add(GetManageMenuItem(project, parent));
		return popup;
	}

	private static JMenuItem GetManageMenuItem(final AbstractProject project, final JFrame parent)
	{
	    JMenuItem manageItem = new JMenuItem(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"manage.quicktext"));
	    manageItem.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent ae )
			{
			    QuickTextManager qt = new QuickTextManager(project, parent);
			}
		} );
		return manageItem;
	}
	
	/**
	 * Gets a SQL statement to select all the quick texts
	 * @return a SQL statement to select all the quick texts
	 */	
	public static String GetSelQuickText()
	{		
	    return "select QuickText from QuickText;";
	}

	/**
	 * Gets a SQL statement to delete all the quick texts
	 * @return a SQL statement to delete all the quick texts
	 */		
	public static String GetDelQuickText()
	{		
		return "delete from QuickText;";
	}
	
	/**
	 * Gets a SQL statement to insert a quick text
	 * @param text quick text to be inserted
	 * @return a SQL statement to insert a quick text
	 */		
	public static String GetInsQuickText(String text)
	{		
		// The text is escaped for SQL before being placed inside the single-quoted literal.
		return "insert into QuickText values('" + SqlEscaper.escapeSql(text) + "');";
	}		
	
	/**
	 * Sub-dialog that stores a quick text to manage.
	 */
	class AddDialog extends EscapeDialog
	{
		/** Text associated with this <code>AddDialog</code>*/
		private JTextArea mText;
		
		/** OK button*/
		private JButton ok;
		/** Cancel button*/
		private JButton cancel;
	
		/**
		 * Creates a dialog to add to a text
		 */		
		public AddDialog()
		{
			super(QuickTextManager.this, LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"button.add"), true);
			JPanel ctPanel = (JPanel)getContentPane();
			ctPanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
			getContentPane().setLayout(new BorderLayout() );
			JPanel b2 = new JPanel(new FlowLayout());
			mText = new JTextArea();
			ok = new JButton( AbstractUserInterface.okLabel);
			cancel = new JButton( AbstractUserInterface.cancelLabel);
			ok.addActionListener( new ActionListener()
			{
				/**
				 * Stores a quick text internally
				 */
				public void actionPerformed( ActionEvent ae )
				{
					// The dialog is hidden first. Empty input adds nothing, but whitespace-only
					// input is kept.
					setVisible( false );
					if (mText.getText().length() > 0){
						mTexts.add(mText.getText());
						// The new text is selected after the refill, so it shows in the view at
						// once.
						FillList(mText.getText());
					}
				}
			} );
			cancel.addActionListener( new ActionListener()
			{
				public void actionPerformed( ActionEvent ae )
				{
					setVisible( false );
				}
			} );
			b2.add(ok);
			b2.add(cancel);
			
			JPanel mText2 = new JPanel(new BorderLayout(3, 3));
			mText2.add(new JScrollPane(mText), BorderLayout.CENTER);
			mText2.add(new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"quick.text")), BorderLayout.NORTH);
		
			ctPanel.add(mText2, BorderLayout.CENTER);
			ctPanel.add(b2, BorderLayout.SOUTH);
			setSize(300, 300);
			setLocationRelativeTo( QuickTextManager.this );
			// This constructor blocks until the modal dialog is closed.
			setVisible( true );
		}
	}	
}
