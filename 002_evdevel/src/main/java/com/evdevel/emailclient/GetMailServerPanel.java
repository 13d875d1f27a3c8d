/*
 * Form for incoming mail server settings: protocol (POP or IMAP, numbered 0 or 1), server, port,
 * user, a password with confirmation, and a secure-connection checkbox. Changing the protocol or
 * the secure flag rewrites the port field with the matching default through SetAutoPort. A caller
 * loading saved settings must therefore call SetPort after SetProtocol and SetSecureConnection, or
 * the stored port may be replaced. Getters trim the server and user text, and GetPort falls back
 * to the POP default when the field holds no number.
 */
package com.evdevel.emailclient;

import com.evdevel.AbstractApplication;
import com.evdevel.util.Messages;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class GetMailServerPanel extends JPanel
{
    /**
     * Server and user are returned trimmed; the password fields are returned as typed.
     */
    private JTextField mServer        = new JTextField();
    private JTextField mUser          = new JTextField();
    private JPasswordField mPassword  = new JPasswordField();
    /**
     * Second entry of the password; IsPasswordValid compares the two, and SetPassword fills both
     * so a loaded value passes.
     */
    private JPasswordField mConfPassword = new JPasswordField();
    
    /**
     * Six columns sets only the preferred width; the text is not limited to six characters.
     */
    private JTextField mPort          = new JTextField(6);
    
    /**
     * Index 0 is POP and index 1 is IMAP; GetProtocol and SetProtocol use the same numbering.
     */
    private JRadioButton[] mProtocol;
    
    private JCheckBox mUseSecureConnection = new JCheckBox(Messages.getString(AbstractApplication.GetResourceBundle(), "email.getmail.secure"));
    
    /**
     * Plain and secure defaults that SetAutoPort writes into the port field.
     */
    public static final int kPOP3DefaultPort = 110;
    public static final int kIMAPDefaultPort = 143;
    public static final int kPOP3DefaultSecurePort = 995;
    public static final int kIMAPDefaultSecurePort = 993;

    public GetMailServerPanel()
    {
        super();
        
        mProtocol = new JRadioButton[2];
        mProtocol[0] = new JRadioButton(Messages.getString(AbstractApplication.GetResourceBundle(), "email.protocol.pop"));
        mProtocol[1] = new JRadioButton(Messages.getString(AbstractApplication.GetResourceBundle(), "email.protocol.imap"));
        
        // The group allows at most one selected button; none is selected until SetProtocol or the
        // user picks one.
        ButtonGroup group = new ButtonGroup();
        group.add(mProtocol[0]);
        group.add(mProtocol[1]);
        
        // A ChangeListener fires on every model change, including rollover and press, not only on
        // selection; SetAutoPort derives the port from the current selections alone, so repeated
        // calls write the same value.
        mUseSecureConnection.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                SetAutoPort();
            }
        });
        
        ItemListener protocolListener = new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                // Selecting one radio button also deselects the other, and both fire item
                // events. This filter makes only the newly selected one set the port.
                if (e.getStateChange() == ItemEvent.SELECTED)
                    SetAutoPort();
            }
        };
        
        mProtocol[0].addItemListener(protocolListener);
        mProtocol[1].addItemListener(protocolListener);
        
        BuildPanel();
    }

    /**
     * Lays the form out on a four-column grid: the protocol row spans columns 0 to 2, row 1 puts
     * server and port side by side, the field rows below span columns 1 to 3, and the checkbox
     * spans columns 0 to 2.
     */
    private void BuildPanel()
    {
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createTitledBorder(Messages.getString(AbstractApplication.GetResourceBundle(), "email.incoming")));
        
        // constr carries over between cells, so each cell resets the fields it needs.
        GridBagConstraints constr = new GridBagConstraints();
        
        /*
         * row 0
         */
        
        constr.insets = new Insets(0, 0, 3, 3);
        constr.gridx = 0; constr.gridy = 0;
        constr.fill = GridBagConstraints.HORIZONTAL;
        constr.weightx = 1;
        constr.anchor = GridBagConstraints.WEST;
        
        JPanel protocolPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        protocolPanel.add(mProtocol[0]);
        protocolPanel.add(mProtocol[1]);
        constr.gridwidth = 3;
        add(protocolPanel, constr);
        
        /*
         * row 1
         */
        
        constr.gridy ++;
        constr.gridx = 0;
        constr.gridwidth = 1;
        
        JLabel label = new JLabel(Messages.getString(AbstractApplication.GetResourceBundle(), "email.pop.server"));
        constr.fill = GridBagConstraints.NONE;
        constr.weightx = 0;
        constr.anchor = GridBagConstraints.EAST;
        add(label, constr);
        constr.fill = GridBagConstraints.HORIZONTAL;
        constr.weightx = 1;
        constr.anchor = GridBagConstraints.WEST;
        constr.gridx ++;
        constr.gridwidth = 1;
        add(mServer, constr);
        
        // Only the server field takes extra width in this row; the port label and field keep their
        // preferred sizes to its right.
        constr.fill = GridBagConstraints.NONE;
        constr.weightx = 0;
        constr.gridwidth = 1;
        constr.gridx ++;
        constr.anchor = GridBagConstraints.EAST;
        add(new JLabel(Messages.getString(AbstractApplication.GetResourceBundle(), "email.pop.port")), constr);
        
        constr.gridx ++;
        add(mPort, constr);
        
        /*
         * row 2
         */
        
        label = new JLabel(Messages.getString(AbstractApplication.GetResourceBundle(), "email.pop.user"));
        constr.gridwidth = 1;

        constr.gridy ++;
        constr.gridx = 0;
        constr.fill = GridBagConstraints.NONE;
        constr.weightx = 0;
        constr.anchor = GridBagConstraints.EAST;
        add(label, constr);
        
        constr.fill = GridBagConstraints.HORIZONTAL;
        constr.weightx = 1;
        constr.anchor = GridBagConstraints.WEST;
        constr.gridx ++;
        constr.gridwidth = 3;
        add(mUser, constr);
        
        /*
         * row 3
         */
        
        label = new JLabel(Messages.getString(AbstractApplication.GetResourceBundle(), "email.pop.pass"));
        constr.gridwidth = 1;

        constr.gridy ++;
        constr.gridx = 0;
        constr.fill = GridBagConstraints.NONE;
        constr.weightx = 0;
        constr.anchor = GridBagConstraints.EAST;
        add(label, constr);
        
        constr.fill = GridBagConstraints.HORIZONTAL;
        constr.weightx = 1;
        constr.anchor = GridBagConstraints.WEST;
        constr.gridx ++;
        constr.gridwidth = 3;
        add(mPassword, constr);
        
        /*
         * row 4
         */
              
        label = new JLabel(Messages.getString(AbstractApplication.GetResourceBundle(), "conf.pass"));
        constr.gridwidth = 1;

        constr.gridy ++;
        constr.gridx = 0;
        constr.fill = GridBagConstraints.NONE;
        constr.weightx = 0;
        constr.anchor = GridBagConstraints.EAST;
        add(label, constr);
        
        constr.fill = GridBagConstraints.HORIZONTAL;
        constr.weightx = 1;
        constr.anchor = GridBagConstraints.WEST;
        constr.gridx ++;
        constr.gridwidth = 3;
        add(mConfPassword, constr);
        
        /*
         * row 5
         */
        
        constr.gridy ++;
        constr.gridx = 0;
        constr.fill = GridBagConstraints.HORIZONTAL;
        constr.weightx = 1;
        constr.anchor = GridBagConstraints.WEST;
        constr.gridwidth = 3;
        add(mUseSecureConnection, constr);        
    }
    
    public void SetServer(String s) { mServer.setText(s); }
    public String GetServer() { return mServer.getText().trim(); }
    
    public void SetUser(String s) { mUser.setText(s); }
    public String GetUser() { return mUser.getText().trim(); }
    
    /**
     * Fills both fields so a stored password passes IsPasswordValid without retyping.
     */
    public void SetPassword(String s) { mPassword.setText(s);mConfPassword.setText(s); }
    public String GetPassword() { 
        // Builds a String from the field's char array; an empty field gives an empty string.
        char[] pass = mPassword.getPassword();
        String str =  new String(pass);
        return str; 
    }
    /**
     * True when both fields hold the same text, including when both are empty.
     */
    public boolean IsPasswordValid()
    {
        String p1 = GetPassword();
        String p2 = new String(mConfPassword.getPassword());
        return p1.equals(p2);
    }
    /**
     * Can be replaced later by SetAutoPort if the protocol or secure flag changes afterwards.
     */
    public void SetPort(int n) { mPort.setText("" + n); }

    public void SetSecureConnection(boolean b) { mUseSecureConnection.setSelected(b); } 
    public boolean GetSecureConnection() { return mUseSecureConnection.isSelected(); }
    
    /**
     * 0 selects POP and any other value selects IMAP; the group deselects the other button, and
     * the item listener then sets the default port.
     */
    public void SetProtocol(int i) 
    { 
    	if(i == 0)
    		mProtocol[0].setSelected(true);
    	else
    		mProtocol[1].setSelected(true); 
    }

    /**
     * Returns 1 only when IMAP is selected, so the state with nothing selected also reports 0.
     */
    public int GetProtocol() 
    { 
    	int n = 0;
    	if(mProtocol[1].isSelected())
    		n = 1;
    	return n; 
    }
    
    /**
     * A field that does not parse as an integer, such as "abc" or an empty one, is replaced by
     * 110, the POP default, whatever protocol is chosen, and 110 is returned.
     */
    public int GetPort()
    {
        try
        {
            return Integer.parseInt(mPort.getText());
        }
        catch (Exception e)
        {
            mPort.setText("" + kPOP3DefaultPort);
            return kPOP3DefaultPort;
        }
    }
    
    /**
     * Picks the default from both selections: POP gives 995 with the secure flag and 110 without,
     * and IMAP gives 993 or 143. When no protocol is selected, the IMAP branch is taken.
     */
    private void SetAutoPort()
    {
    	if(mProtocol[0].isSelected())
    	{
	        if (mUseSecureConnection.isSelected())
	            mPort.setText("" + kPOP3DefaultSecurePort);
	        else
	            mPort.setText("" + kPOP3DefaultPort);
    	}
    	else
    	{
    		if (mUseSecureConnection.isSelected())
	            mPort.setText("" + kIMAPDefaultSecurePort);
	        else
	            mPort.setText("" + kIMAPDefaultPort);
    	}
    }

}
