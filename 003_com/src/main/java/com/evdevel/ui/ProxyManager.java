/*
 * Runs a modal dialog for editing the application's stored proxy list. It works on a new vector
 * holding the caller's ProxySettings references, so the list itself is a copy but field edits
 * change the shared objects. New, Edit, Remove and Set default act on this working list and then
 * rebuild or repaint the table, while removed entries collect in mDeleted. OK requires a default
 * proxy whenever the list is non-empty, then saves the list and removes the deleted entries
 * through application storage. Cancel only hides the dialog.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

//##############################################################
public class ProxyManager extends EscapeDialog
{
	//{{{ VARS
	
	// *** Main panel objects.
	private JButton mEdit;
	private JButton mNew;
	private JButton mOk;
	private JButton mCancel;
	private JButton mRemove;
	private JButton mHelp;
	private JButton mSetDefault;
	
	// *** List of proxy settings (ProxySettings)
	// *** This is a working copy of the list only.
	private Vector mProxyList;
	// ***
	private Vector mDeleted = new Vector();
	// *** Table that displays the proxy settings.
	private JTable mProxyTable;
	
	//}}}
	
	//{{{ Constructors
	public ProxyManager(Vector aProxyList)
	{
		super( AbstractUserInterface.getMainFrame(), "Proxy manager", true);
		mProxyList = new Vector();
		// ***
		if (aProxyList != null)
			mProxyList.addAll(aProxyList);
		// *** Create proxy table.
		mProxyTable = new JTable( new ProxyTableModel(mProxyList) );
		mProxyTable.setShowVerticalLines( false );
		mProxyTable.setRowHeight(16);
		mProxyTable.getTableHeader().setDefaultRenderer( new HeaderRenderer() );
		// Single selection lets getSelectedRow name the one row that Edit, Remove and Set default
		// act on.
		mProxyTable.getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		mProxyTable.addMouseListener( new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// A double click edits the row that its first click selected.
				if (e.getClickCount() == 2)
					Edit();
			}
		});
		// ***
		mEdit   		= new JButton(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(),"button.edit"));
		mOk     		= new JButton(AbstractUserInterface.OK_LABEL);
		mCancel 		= new JButton(AbstractUserInterface.CANCEL_LABEL);
		mHelp   		= new JButton(AbstractUserInterface.HELP_LABEL);
    // Any failure while wiring help is logged at INFO level, and the dialog is still built.
    try
    {
      AbstractUserInterface.getHelpDialog().enableButtonHelp("proxyman", mHelp);
    } 
    catch (Throwable e)
    {
    	AbstractApplication.log(Level.INFO, "Bad help id", e);
    }     
		mRemove 		= new JButton(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(),"button.remove"));
		mNew    		= new JButton(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(),"button.add") + "...");
		mSetDefault 		= new JButton(LocalizedStrings.getString(AbstractApplication.GetResourceBundle(),"set.default"));
		
		mSetDefault.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Exactly the selected row becomes default; with three proxies and row 1 selected,
				// the flags become false, true, false.
				int row = mProxyTable.getSelectedRow();
				if (row == -1)
					return;
				// *** Mark only the selected proxy as default.
				for (int i=0; i < mProxyList.size(); i++)
				{
			  	ProxySettings lProxySettings = (ProxySettings) mProxyList.get(i);
			  	if (i == row)
			  		lProxySettings.setDefault(true);
			  	else
			  		lProxySettings.setDefault(false);	
			 	}
			 	// ***
				mProxyTable.repaint();
			}
		});
		// *** Remove.
		mRemove.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				int row = mProxyTable.getSelectedRow();
				if (row == -1)
					return;
					
				// Any answer other than Yes, including closing the prompt, leaves the list
				// unchanged.
				if ( JOptionPane.showConfirmDialog
				(ProxyManager.this,
				LocalizedStrings.getString(AbstractApplication.GetResourceBundle(),"del.proxy"),
				LocalizedStrings.getString(AbstractApplication.GetResourceBundle(),"warning"),
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION )
				return;
					
				// Removing the default proxy leaves no default, and Validate then blocks OK until
				// another one is set.
				Object lDeleted = mProxyList.remove(row);
				mDeleted.add(lDeleted);
				mProxyTable.setModel(new ProxyTableModel(mProxyList));
			}
		});
		// *** New.
		mNew.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// A null argument makes the edit dialog create and append a new ProxySettings.
				EditProxyDialog lProxyEditDialog = new EditProxyDialog(null);
		  	lProxyEditDialog.Show();
			}
		});
		// *** Edit.
		mEdit.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Edit();
			}
		});
		// *** Cancel.
		mCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setVisible(false);
			}
		});
		// *** Ok.
		mOk.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// An empty list passes the check; a non-empty list needs a default before anything
				// is saved.
				if ( !Validate() )
		      {
		        JOptionPane.showMessageDialog(ProxyManager.this,
							LocalizedStrings.getString(AbstractApplication.GetResourceBundle(),"def.proxy"),
							LocalizedStrings.getString(AbstractApplication.GetResourceBundle(),"warning"),
							JOptionPane.WARNING_MESSAGE);
		        return;
		      }
				setVisible(false);
				// ***
		    AbstractApplication.GetApplicationStorage().saveProxies(mProxyList);
		    
		    // Storage is asked to remove proxies only when at least one was deleted.
		    if (mDeleted.size() > 0)
		    {
		    	AbstractApplication.GetApplicationStorage().removeProxies(mDeleted);
		    }
		}
		});
		
		// BuildPanel runs last because it places buttons that must already exist.
		BuildPanel();
	}
	//}}}
	
	//{{{ Edit()
	public void Edit()
	{
		int row = mProxyTable.getSelectedRow();
		if (row == -1)
			return ;
		// ***
		ProxySettings lProxySettings = (ProxySettings)mProxyList.get(row);
		EditProxyDialog lProxyEditDialog = new EditProxyDialog(lProxySettings);
		lProxyEditDialog.Show();
	}
	//}}}
	
	//{{{ BuildPanel()
	public void BuildPanel()
	{
	  // Action buttons sit to the east of the table, OK and Cancel at the south-east, and Help at
	  // the south-west.
	  JPanel mContentPanel = (JPanel)getContentPane();
	  mContentPanel.setLayout(new BorderLayout(3,3));
	  mContentPanel.setBorder(BorderFactory.createEmptyBorder(0x5,0x5,0x5,0x5));
	  
	  JPanel lMainPanel = new JPanel( new BorderLayout(3,3) );
    
	  JPanel lSouthPanel = new JPanel( new BorderLayout(3,3) );
    
	  JPanel lButtonPanelEW = new JPanel(new BorderLayout());
	  
    // The four buttons share one equal size, and placing them in North keeps them from stretching
    // to the table's height.
    JPanel lButtonPanelN = new JPanel( new GridLayout(4,1,3,3) );
    lButtonPanelN.add(mNew);
    lButtonPanelN.add(mEdit);
    lButtonPanelN.add(mRemove);
    lButtonPanelN.add(mSetDefault);
    
    lButtonPanelEW.add(lButtonPanelN, "North");
    
    lMainPanel.add(lButtonPanelEW, "East");
    
    lMainPanel.add(new JScrollPane(mProxyTable), "Center");
	  
    JPanel lOkPanel = new JPanel( new FlowLayout(FlowLayout.LEFT, 0, 0) );
    lOkPanel.add(mOk);
    lOkPanel.add(Box.createHorizontalStrut(3));
    lOkPanel.add(mCancel);
    lSouthPanel.add(lOkPanel, "East");
	  lSouthPanel.add(mHelp, "West");
	  
	  mContentPanel.add(lMainPanel, "Center");
	  mContentPanel.add(lSouthPanel, "South");
	}
	//}}}
	
	//{{{ Show()
	public void Show()
	{
	    // The dialog is modal, so setVisible blocks until OK or Cancel hides it.
	    setSize(550,350);
	    setLocationRelativeTo(AbstractUserInterface.getMainFrame());
	    setVisible(true);
	}
	//}}}
	
	//{{{ Validate()
	public boolean Validate()
	{
	    // For example, two proxies with neither marked default fail, while the same two with one
	    // marked default pass.
	    if(mProxyList.size() == 0)
	    	return true;
	    // ***
	    for (int i = 0; i < mProxyList.size(); i++)
	    {
	      ProxySettings lSettings = (ProxySettings)mProxyList.get(i);
	      if(lSettings.isDefault())
	      {
	        return true;
	      }
	    }
	    return false;
	}
	//}}}
	
	//{{{ class HeaderRenderer
	static class HeaderRenderer extends DefaultTableCellRenderer
	{
		//{{{ HeaderRenderer constructor
		public HeaderRenderer()
		{
			super();
			setHorizontalAlignment(CENTER);
			setHorizontalTextPosition( LEFT );
		}
		//}}}
		
		//{{{ getTableCellRendererComponent()
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        if ( table != null ) {
            JTableHeader header = table.getTableHeader();
            if ( header != null ) {
                setForeground(header.getForeground());
                setBackground(header.getBackground());
                setFont(header.getFont());
            }
        }
        setText((value == null) ? "" : value.toString());
        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        // ***
        return this;
    }
    //}}}
	}
	//}}}
	
	//{{{ inner class EditProxyDialog
	class EditProxyDialog
	  extends EscapeDialog
	{
		//{{{ VARS
		// *** Edited ProxySettings object; created when a new proxy is added.
		private ProxySettings mProxySettings;
		// *** Proxy edit panel.
		private ProxyFormPanel mProxyPanel;
		// *** Determine if the proxy will be added or not.
		private boolean mIsNew;
		// *** OK button.
		private JButton mAccept;
		// *** Cancel button.
		private JButton mReject;
		
		//}}}
		
		//{{{ EditProxyDialog Constructor
		public EditProxyDialog(ProxySettings aProxySettings)
		{
		  // Passing the manager as owner keeps this modal form above it.
		  super(ProxyManager.this, "Proxy settings", true);
		  // ***
		  mProxySettings = aProxySettings;
		  // Remembered before the null case is replaced, because Accept appends only new proxies
		  // to the list.
		  mIsNew = (mProxySettings == null);
		  if (mProxySettings == null)
		  	mProxySettings = new ProxySettings();
		  // ***
		  Build();
		}
		//}}}
		
		//{{{ Build()
		private void Build()
		{
		  mProxyPanel = new ProxyFormPanel();
		  
		  mProxyPanel.getHostField().setText(mProxySettings.getHost());
		  mProxyPanel.getPortField().setText(Integer.toString(mProxySettings.getPort()));
		  mProxyPanel.getAuthCheckBox().setSelected(mProxySettings.isUseAuthentication());
		  // The auth-dependent fields start enabled or disabled to match the stored authentication
		  // flag.
		  mProxyPanel.setAuthEnabled(mProxySettings.isUseAuthentication());
		  mProxyPanel.getUserField().setText(mProxySettings.getUser());
		  // ***
		  String lPassword = mProxySettings.getPassword();
		  mProxyPanel.getPasswordField().setText(lPassword);
		  // ***
		  mProxyPanel.getSavePasswordCheckBox().setSelected(mProxySettings.isSavePassword());
		  
		  // *** Buttons.
		  mAccept = new JButton(AbstractUserInterface.OK_LABEL);
		  mReject = new JButton(AbstractUserInterface.CANCEL_LABEL);
		  
		  mAccept.addActionListener(new ActionListener()
		  {
		    public void actionPerformed(ActionEvent e)
		    {
		      int port;
		      try
		      {
		        // An empty or non-numeric port shows a warning, returns focus to the field and
		        // keeps the form open; any parseable int, including a negative one, is accepted.
		        port = Integer.parseInt(mProxyPanel.getPortField().getText());
		      }
		      catch (NumberFormatException ex)
		      {
		        JOptionPane.showMessageDialog(EditProxyDialog.this,
		          LocalizedStrings.getString(AbstractApplication.GetResourceBundle(),"pref.tab.portwarningtext"),
		          LocalizedStrings.getString(AbstractApplication.GetResourceBundle(),"warning"),
		          JOptionPane.WARNING_MESSAGE);
		        mProxyPanel.getPortField().requestFocus();
		        return;
		      }
		      // Host and user are trimmed, but the password is stored exactly as typed.
		      setVisible(false);
		      // ***
		      mProxySettings.setHost(mProxyPanel.getHostField().getText().trim());
		      mProxySettings.setUser(mProxyPanel.getUserField().getText().trim());
		      mProxySettings.setPassword(new String(mProxyPanel.getPasswordField().getPassword()));
		      mProxySettings.setUseAuthentication(mProxyPanel.getAuthCheckBox().isSelected());
		      mProxySettings.setSavePassword(mProxyPanel.getSavePasswordCheckBox().isSelected());
		      // ***
		      mProxySettings.setPort(port);
		      if (mIsNew)
		      {
		        // The first proxy added to an empty list becomes default, so a one-proxy list
		        // passes Validate.
		        if (mProxyList.size() == 0)
		        	mProxySettings.setDefault(true);
		        mProxyList.add(mProxySettings);
		      }
		      // A new model refreshes the table after both adds and edits.
		      mProxyTable.setModel(new ProxyTableModel(mProxyList));
		    }
		  });
		  
		  mReject.addActionListener(new ActionListener()
		  {
		    public void actionPerformed(ActionEvent e)
		    {
		      setVisible(false);
		    }
		  });
		  
		  JPanel lButtonPanel = new JPanel(new FlowLayout());
		  lButtonPanel.add(mAccept);
		  lButtonPanel.add(mReject);
		  // ***
		  JPanel lMainPanel = (JPanel)getContentPane();
		  lMainPanel.setBorder(BorderFactory.createEmptyBorder(0x5, 0x5, 0x5, 0x5));
		  lMainPanel.setLayout(new BorderLayout(3,3));
		  lMainPanel.add(lButtonPanel, "South");
		  lMainPanel.add(mProxyPanel.getPanel(), "Center");
		}
		//}}}
		
		//{{{ Show()
		public void Show()
		{
		  // pack sizes the form to its contents, unlike the manager's fixed size.
		  pack();
		  setLocationRelativeTo(ProxyManager.this);
		  setVisible(true);
		}
		//}}}
		
	}
	//}}}
	
	//}}}
}
