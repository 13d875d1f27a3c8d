/*
 * Form for the incoming mail server settings: protocol radio buttons (index 0 for POP, index 1 for
 * IMAP), server, port, user, password with confirmation, and a secure-connection checkbox.
 * Changing the protocol or the checkbox runs SetAutoPort, which overwrites the port field with the
 * matching default. Callers loading saved settings therefore need to call SetProtocol and
 * SetSecureConnection before SetPort, or a stored port is replaced. Text getters trim their
 * values, and the protocol is read back as 0 or 1.
 */
package com.evdevel.emailclient;

import com.evdevel.AbstractApplication;
import com.evdevel.util.LocalizedStrings;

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

/**
 * This is the panel that displays the email settings
 */
public class GetMailServerPanel extends JPanel {
    //the default mail ports
    public final static int kPOP3DefaultPort = 110;

    /**
     * Well-known ports: 110 and 143 are plain POP3 and IMAP, and 995 and 993 are their TLS
     * variants; SetAutoPort chooses among these four.
     */
    public final static int kIMAPDefaultPort = 143;

    public final static int kPOP3DefaultSecurePort = 995;

    public final static int kIMAPDefaultSecurePort = 993;

    //the mail server address
    private JTextField mServer = new JTextField();

    //the mail protocol type 
    private JRadioButton[] mProtocol;

    //the user name
    private JTextField mUser = new JTextField();

    //the user password
    private JPasswordField mPassword = new JPasswordField();

    //the password confirmation
    private JPasswordField mConfPassword = new JPasswordField();

    //determines if a secure connection is to be used
    private JCheckBox mUseSecureConnection = new JCheckBox(
                    LocalizedStrings.getString(
                                    AbstractApplication.getResourceBundle(),
                                    "email.getmail.secure"));
    //the port to be connected
    private JTextField mPort = new JTextField(6);

    /**
     * Picks the port from protocol and checkbox: POP with secure on gives 995, and IMAP with it
     * off gives 143. When no radio button is selected, the IMAP branch is taken.
     */
    private void SetAutoPort() {
        if (mProtocol[0].isSelected()) {
            if (mUseSecureConnection.isSelected())
                mPort.setText("" + kPOP3DefaultSecurePort);
            else
                mPort.setText("" + kPOP3DefaultPort);

        } else {
            if (mUseSecureConnection.isSelected())
                mPort.setText("" + kIMAPDefaultSecurePort);
            else
                mPort.setText("" + kIMAPDefaultPort);
        }
    }

    public GetMailServerPanel() {
        // Both buttons start unselected, so GetProtocol reports 0 until a protocol is chosen.
        mProtocol = new JRadioButton[2];
        mProtocol[0] = new JRadioButton(LocalizedStrings.getString(
                        AbstractApplication.getResourceBundle(), "email.pop"));
        mProtocol[1] = new JRadioButton(LocalizedStrings.getString(
                        AbstractApplication.getResourceBundle(),
                        "email.protocol.imap"));
        ButtonGroup bg = new ButtonGroup();
        bg.add(mProtocol[0]);
        bg.add(mProtocol[1]);

        // Fires on both checking and unchecking, and both changes rewrite the port.
        mUseSecureConnection.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent itemevent) {
                SetAutoPort();
            }

        });

        //the protocol radio button changed
        ItemListener jrbCL = new ItemListener() {
            public void itemStateChanged(ItemEvent itemevent) {
                // Item events fire only when the selection changes, not on hover or press. Only
                // the button that became selected resets the port.
                if (itemevent.getStateChange() == ItemEvent.SELECTED)
                    SetAutoPort();
            }
        };

        // Both buttons share one listener; the ButtonGroup deselects one when the other is
        // selected, and the SELECTED check keeps that from setting the port twice.
        mProtocol[0].addItemListener(jrbCL);
        mProtocol[1].addItemListener(jrbCL);

        BuildPanel();
    }

    private void BuildPanel() {
        // Four-column grid: caption, server field, port caption and port field; the rows below
        // span columns 1 to 3 to line up with the port field's right edge.
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(
                        AbstractApplication.getResourceBundle(),
                        "email.incoming")));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(0, 0, 3, 3);

        //the protocol for receiving email
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.anchor = GridBagConstraints.WEST;
        JPanel protocolPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        protocolPanel.add(mProtocol[0]);
        protocolPanel.add(mProtocol[1]);
        // The protocol row spans columns 0 to 2, starting under the captions.
        c.gridwidth = 3;
        add(protocolPanel, c);

        //the connection address and port
        c.gridy++;
        c.gridx = 0;
        c.gridwidth = 1;
        JLabel lbl = new JLabel(LocalizedStrings.getString(
                        AbstractApplication.getResourceBundle(),
                        "email.pop.server"));
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.anchor = GridBagConstraints.EAST;
        add(lbl, c);

        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.anchor = GridBagConstraints.WEST;
        c.gridx++;
        c.gridwidth = 1;
        add(mServer, c);

        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.gridwidth = 1;
        c.gridx++;
        c.anchor = GridBagConstraints.EAST;
        add(
                        new JLabel(LocalizedStrings.getString(
                                        AbstractApplication.getResourceBundle(),
                                        "email.pop.port")), c);
        c.gridx++;
        // The port field is sized for 6 columns and does not stretch, because weightx is still 0
        // here.
        add(mPort, c);

        //the user name
        lbl = new JLabel(LocalizedStrings.getString(
                        AbstractApplication.getResourceBundle(), "email.pop.user"));
        c.gridwidth = 1;
        c.gridy++;
        c.gridx = 0;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.anchor = GridBagConstraints.EAST;
        add(lbl, c);

        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.anchor = GridBagConstraints.WEST;
        c.gridx++;
        c.gridwidth = 3;
        add(mUser, c);

        //the user password
        lbl = new JLabel(LocalizedStrings.getString(
                        AbstractApplication.getResourceBundle(),
                        "pref.tab.proxy.pass"));
        c.gridwidth = 1;
        c.gridy++;
        c.gridx = 0;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.anchor = GridBagConstraints.EAST;
        add(lbl, c);

        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.anchor = GridBagConstraints.WEST;
        c.gridx++;
        c.gridwidth = 3;
        add(mPassword, c);

        //the password confirmation
        lbl = new JLabel(LocalizedStrings.getString(
                        AbstractApplication.getResourceBundle(), "conf.pass"));
        c.gridwidth = 1;
        c.gridy++;
        c.gridx = 0;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.anchor = GridBagConstraints.EAST;
        add(lbl, c);

        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.anchor = GridBagConstraints.WEST;
        c.gridx++;
        c.gridwidth = 3;
        add(mConfPassword, c);

        //secure connection status
        c.gridy++;
        c.gridx = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = 3;

        // The checkbox row spans columns 0 to 2 like the protocol row.
        add(mUseSecureConnection, c);
    }

    //set the mail server
    public void SetServer(String server) {
        mServer.setText(server);
    }

    //get the mail server
    public String GetServer() {
        // Surrounding spaces are trimmed, so a server or user typed with trailing spaces is
        // returned without them.
        return mServer.getText().trim();
    }

    //set the user name
    public void SetUser(String user) {
        mUser.setText(user);
    }

    //get the user name
    public String GetUser() {
        return mUser.getText().trim();
    }

    //set the user password
    public void SetPassword(String pwd) {
        // Both fields get the same text, so IsPasswordValid holds right after loading a stored
        // password.
        mPassword.setText(pwd);
        mConfPassword.setText(pwd);
    }

    //get the user password
    public String GetPassword() {
        // Not trimmed, unlike server and user, so spaces count as part of the password.
        char[] ch = mPassword.getPassword();
        return new String(ch);
    }

    //checks that the password and its confirmation match
    public boolean IsPasswordValid() {
        // Exact, case-sensitive comparison; two empty fields also count as matching.
        return (GetPassword().equals(new String(mConfPassword.getPassword())));
    }

    //set the port number to be connected
    public void SetPort(int port) {
        // Goes through no listener, so calling it after SetProtocol and SetSecureConnection keeps
        // this exact value.
        mPort.setText("" + port);
    }

    //enable or disable the secure connection
    public void SetSecureConnection(boolean bl) {
        // setSelected fires the item listener only when the state changes, and then SetAutoPort
        // rewrites the port.
        mUseSecureConnection.setSelected(bl);
    }

    //returns if the connection is secure or not
    public boolean GetSecureConnection() {
        return mUseSecureConnection.isSelected();
    }

    //set the email protocol to use
    public void SetProtocol(int protocol) {
        // Any value other than 0 selects index 1.
        if (protocol == 0)
            mProtocol[0].setSelected(true);
        else
            mProtocol[1].setSelected(true);
    }

    //get the email protocol
    public int GetProtocol() {
        // Returns 1 only when index 1 is selected, and 0 otherwise, including when nothing is
        // selected.
        int protocol = 0;
        if (mProtocol[1].isSelected()) {
            protocol = 1;
        }
        return protocol;
    }

    //returns the connection port
    public int GetPort() {
        try {
            // Text that parseInt rejects, such as an empty field or one with surrounding spaces,
            // writes 110 back into the field and returns 110; negative numbers parse and are
            // returned as they are.
            return Integer.parseInt(mPort.getText());
        } catch (Exception ex) {
            mPort.setText("" + kPOP3DefaultPort);
            return kPOP3DefaultPort;
        }
    }
}
