/*
 * Lets the user manage the browser entries held by the BrowserRegistry singleton: add them, change
 * an entry's path, rename, remove, and choose the default one. The list shows a null first row
 * standing for the system default, followed by the registry's entries. Handlers that change the
 * registry rebuild the list through SetListData. Rendering marks whichever row matches the
 * registry's current default. The nested EditDialog both creates new entries and changes the path
 * of an existing one, checking new names against the registry while ignoring case.
 */
package com.evdevel.util.browsers;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class BrowserUIManager extends JDialog 
{
    private JButton mClose;
    private JButton mAdd;
    private JButton mEdit;
    private JButton mRemove;
    private JButton mRename;
    private JButton mSetDefault;
    /**
     * Holds a null placeholder at index 0 and BrowserEntry objects after it.
     */
    private JList mList;
    
    
    //***************************************************************/
    public BrowserUIManager()
    {
        // Owned by the application's main frame and titled from the message bundle.
        super(AbstractUserInterface.getMainFrame(), Messages.get("browser.manager"));
        BuildDialog();
    }

    
    //***************************************************************/
    private void BuildDialog()
    {
        JPanel content = (JPanel)getContentPane();
        content.setLayout(new BorderLayout(3,3));
        content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        mClose = new JButton(Messages.get("button.close"));
        mAdd = new JButton(Messages.get("button.add"));
        mEdit = new JButton(Messages.get("button.edit"));
        mRemove = new JButton(Messages.get("button.remove"));
        mRename = new JButton(Messages.get("button.rename"));
        mSetDefault = new JButton(Messages.get("set.default"));
        mList = new JList();
        mList.setCellRenderer(new Render());
        
        mClose.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                setVisible(false);
            }
        });

        mRemove.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                // Row 0 is the null placeholder, so both no selection and the system-default row
                // stop here.
                BrowserEntry browser = (BrowserEntry)mList.getSelectedValue();
                if (browser == null)
                    return;
                // Removal happens only after the user answers Yes; No or closing the prompt
                // aborts.
                if (JOptionPane.showConfirmDialog(BrowserUIManager.this, 
                                                                    Messages.get(AbstractApplication.GetResourceBundle(), "browser.rem.conf",browser.getName()), 
                                                                    Messages.get("warning"), 
                                                                    JOptionPane.YES_NO_OPTION, 
                                                                    JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
                    return;
                
                BrowserRegistry.getInstance().remove(browser);
                SetListData();
            }
        });
        
        mRename.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
            	BrowserEntry browser = (BrowserEntry)mList.getSelectedValue();
            	if (browser == null)
                    return;
            	
            	String name = JOptionPane.showInputDialog(BrowserUIManager.this, 
            			Messages.get(AbstractApplication.GetResourceBundle(), "browser.ren.msg", browser.getName()));
            	// Null means the prompt was cancelled.
            	if (name == null)
            		return;
            	
            	Vector<BrowserEntry> browsers = BrowserRegistry.getInstance().getBrowsers();
            	boolean duplicateName = false;
            	// Compares against every other entry ignoring case, skipping the entry being
            	// renamed, so it may keep its own name in a different case. Example: renaming to
            	// "firefox" fails if another entry is named "Firefox".
            	for(BrowserEntry b : browsers)
            	{
            		if(b == browser)
            			continue;
            		if(b.getName().equalsIgnoreCase(name))
            		{
            			duplicateName = true;
            			break;
            		}
            	}
            	
            	if(duplicateName)
            	{
            		JOptionPane.showMessageDialog(BrowserUIManager.this, 
                						Messages.get("browser.ren.duplicate"), 
                						Messages.get("error"), 
                						JOptionPane.ERROR_MESSAGE);
                		return;
            	 }
            	
            	if (JOptionPane.showConfirmDialog(BrowserUIManager.this, 
            			Messages.get(AbstractApplication.GetResourceBundle(), "browser.ren.conf", browser.getName(), name), 
            			Messages.get("warning"), 
            			JOptionPane.YES_NO_OPTION, 
            			JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
                    return;
            	// The entry object is changed in place; SetListData then redraws the list with the
            	// new name.
            	browser.setName(name);
            	SetListData();
            }
        });
        
        mSetDefault.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
            	// Selecting row 0 is allowed and passes null to setDefault.
            	if (mList.getSelectedIndex() == -1)
            		return;
            	
            	BrowserRegistry.getInstance().setDefault((BrowserEntry)mList.getSelectedValue());
            	// SetListData replaces the list model, which clears the selection, so the index is
            	// saved and restored to keep the same row selected.
            	int index = mList.getSelectedIndex();
            	
            	SetListData();
            	mList.setSelectedIndex(index);
            }
        });
        
        mEdit.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
            	BrowserEntry browser = (BrowserEntry)mList.getSelectedValue();
            	if (browser == null)
            		return;
            	
            	// EditDialog writes the path change itself when OK is pressed.
            	EditDialog edit = new EditDialog(browser);
            	edit.Show();
            }
        });
        
        mAdd.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
            	// Null asks the dialog to create a new entry; the dialog rebuilds the list when it
            	// adds one.
            	EditDialog browser = new EditDialog(null);
            	browser.Show();
            }
        });

        
        // assemble all the components
        JPanel panel = new JPanel(new BorderLayout(3,3));
        panel.add(new JScrollPane(mList), BorderLayout.CENTER);
        
        // Five rows for the five action buttons; placing the grid in NORTH of a BorderLayout keeps
        // the buttons at their preferred height instead of stretching them.
        JPanel buttons = new JPanel(new GridLayout(5, 1, 3, 3));
        JPanel tmpPanel = new JPanel(new BorderLayout());
        tmpPanel.add(buttons, BorderLayout.NORTH);
        buttons.add(mAdd);
        buttons.add(mEdit);
        buttons.add(mRename);
        buttons.add(mRemove);
        buttons.add(mSetDefault);
        panel.add(tmpPanel, BorderLayout.EAST);
        
        JPanel panel2 = new JPanel(new FlowLayout());
        panel2.add(mClose);
        content.add(panel, BorderLayout.CENTER);
        content.add(panel2, BorderLayout.SOUTH);
        // Fills the list once at build time.
        SetListData();
    }

    
    //***************************************************************/
    private void SetListData()
    {
        // The leading null is the system-default row, which the renderer labels and the button
        // handlers treat as no browser.
        Vector data = new Vector();
        data.add(null);
        data.addAll(BrowserRegistry.getInstance().getBrowsers());
        mList.setListData(data);
    }

    
    //***************************************************************/
    public void Show()
    {
        // Fixed 400 by 400 size, centred on the main frame.
        setSize(400, 400);
        setLocationRelativeTo(AbstractUserInterface.getMainFrame());
        setVisible(true);
    }
    
    
    //***************************************************************/
    class Render extends DefaultListCellRenderer
    {
        public Render()
        {
            super();
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
           // The superclass sets the colours and selection look; only the text is replaced below.
           Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

           BrowserEntry be = (BrowserEntry)value;

           if (be == null)
           {
               // For the null row, the default marker is added only when the registry has no
               // default.
               if (BrowserRegistry.getInstance().getDefault() == null)
                   setText(Messages.get("browser.sys.def") + " (" + Messages.get("header.normal") + ")");
               else
                   setText(Messages.get("browser.sys.def"));
           }
           else
           {
               // Compared by identity, so only the entry object the registry holds as default is
               // marked.
               if (be == BrowserRegistry.getInstance().getDefault())
                   setText(be.getName() + " (" + Messages.get("header.normal") + ")");
               else
                   setText(be.getName());
           }

           return c;
        }

    }
    
    //***************************************************************/
    class EditDialog extends EscapeDialog
    {
        private JButton mOK;
        private JButton mCancel;
        private JTextField mName;
        private JTextField mPath;
        private JButton mBrowse;
        private BrowserEntry mBrowser;
        
        public EditDialog(BrowserEntry browser)
        {
            // The title depends on the argument: null adds an entry, non-null edits one.
            super(BrowserUIManager.this,Messages.get(browser == null ? "browser.add" : "browser.edit"), true);
            mBrowser = browser;
            BuildEditDialog();
        }
        
        public void Show()
        {
            setSize(450, 180);
            setLocationRelativeTo(BrowserUIManager.this);
            setVisible(true);
        }

        private void BuildEditDialog()
        {
            JPanel content = (JPanel)getContentPane();
            content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            content.setLayout(new BorderLayout(3,3));
            
            mOK = new JButton(AbstractUserInterface.okButtonText);
            mCancel = new JButton(AbstractUserInterface.cancelButtonText);
            mPath = new JTextField();
            // The path is read-only; it is filled only by the Browse chooser or from an existing
            // entry.
            mPath.setEditable(false);
            mName = new JTextField();
            mBrowse = new JButton(Messages.get("pref.tab.reportdirbrowse"));
            
            mBrowse.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e)
                {
                    // Opens the chooser at the current path, or at the user's home directory when
                    // the path is empty.
                    String dir = (mPath.getText().length() == 0) ? System.getProperty("user.home") : mPath.getText();
                    JFileChooser chooser = new JFileChooser(dir);
                    
                    if (chooser.showOpenDialog(EditDialog.this) != JFileChooser.APPROVE_OPTION)
                        return;
                    
                    File file = chooser.getSelectedFile();
                    mPath.setText(file.getAbsolutePath());           
                }
            });
            
            
            // When editing, the name is shown but locked; renames go through the Rename button and
            // its own duplicate check.
            if (mBrowser != null)
            {
                mName.setEditable(false);
                mName.setText(mBrowser.getName());
                mPath.setText(mBrowser.getPath());
            }
            
            mOK.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e)
                {
                    // Editing writes back only the path, since the name field is locked.
                    if (mBrowser != null)
                    {
                        mBrowser.setPath(mPath.getText());
                    }
                    else
                    {
                        // New names are trimmed and must be non-empty and unique, ignoring case,
                        // among all registry entries.
                        String name = mName.getText().trim();
                        
                        if (name.length() == 0)
                        {
                            JOptionPane.showMessageDialog(BrowserUIManager.this, 
                                    Messages.get("name.not.empty"), 
                                    Messages.get("error"), 
                                    JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        
                        Vector<BrowserEntry> browsers = BrowserRegistry.getInstance().getBrowsers();
                        for(BrowserEntry b : browsers)
                        {
                            if(b.getName().equalsIgnoreCase(name))
                            {
                                JOptionPane.showMessageDialog(BrowserUIManager.this, 
                                                Messages.get("browser.ren.duplicate"), 
                                                Messages.get("error"), 
                                                JOptionPane.ERROR_MESSAGE);
                                return;
                            }
                        }
                        
                        // The entry is created only after validation passes, then added to the
                        // registry and the list rebuilt; on any error the dialog stays open so the
                        // user can correct the name.
                        mBrowser = new BrowserEntry(name, mPath.getText());
                        BrowserRegistry.getInstance().add(mBrowser,false);
                        SetListData();
                    }
                    
                    setVisible(false);
                }
            });
            
            mCancel.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e)
                {
                    setVisible(false);
                }
            });
            
            
            // assemble all the components
            JPanel panel = new JPanel(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            // Row 0 holds the name label and a name field spanning two columns, and row 1 holds
            // the path label, path field and Browse button, so the name field lines up with path
            // and button together; only the text fields get weightx 1, so they take the extra
            // width.
            c.gridx = 0;
            c.gridy = 0;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.EAST;
            c.insets = new Insets(3,0,0,3);
            panel.add(new JLabel(Messages.get("browser.manager.name") + ":"), c);
            c.weightx = 1.0;
            c.gridx++;
            c.gridwidth = 2;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.WEST;
            panel.add(mName, c);
            
            // Constraints carry over between adds, so span, weight, fill and anchor are reset
            // before the second row.
            c.gridwidth = 1;
            c.weightx = 0.0;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.EAST;
            c.gridy++;
            c.gridx = 0;
            panel.add(new JLabel(Messages.get("browser.manager.path") + ":"), c);
            c.gridx++;
            c.gridwidth = 1;
            c.weightx = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.WEST;
            panel.add(mPath, c);
            c.gridx++;
            c.weightx = 0.0;
            c.fill = GridBagConstraints.NONE;
            panel.add(mBrowse, c);
            
            content.add(panel, BorderLayout.CENTER);
            JPanel panel2 = new JPanel(new FlowLayout());
            panel2.add(mOK);
            panel2.add(mCancel);
            content.add(panel2, BorderLayout.SOUTH);
        }
    }
}
