/*
 * Shows a dialog that asks the user to accept or cancel a disclaimer whose text is looked up in
 * the application resource bundle and rendered as HTML. The constructor only stores the resource
 * key and a preferences key. DisplayDisclaimer builds the components, sizes the dialog, centers it
 * on the main frame, shows it, and then returns whether Accept was pressed. Pressing Accept also
 * stores true in the application preferences under the given key, while Cancel only hides the
 * dialog.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.EscapeDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class DisclaimerDialog extends EscapeDialog
{
    private String  mResourcesString;
    /**
     * Preference key that Accept sets to true; nothing in this class reads it back.
     */
    private String  mPrefsKey;

    private JButton         mAccept;
    private JButton         mCancel;

    private JEditorPane    mDisplayText;

    /**
     * Stays false unless Accept is pressed; any other way of closing leaves it unchanged.
     */
    private boolean         mAcceptPressed = false;

    public DisclaimerDialog( String resourcesString, String prefsKey )
    {
        super( AbstractUserInterface.getMainFrame(),
            com.evdevel.util.Messages.getString(AbstractApplication.GetResourceBundle(), "disclaimer.title"),
            true );

        mResourcesString = resourcesString;
        mPrefsKey = prefsKey;
    }

    private void BuildDialog()
    {
        mAccept = new JButton( com.evdevel.util.Messages.getString(AbstractApplication.GetResourceBundle(), "button.accept") );
        mCancel = new JButton( AbstractUserInterface.cancelButtonText );

        mAccept.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                mAcceptPressed = true;
                // Written before the dialog hides, so the stored acceptance is in place by the
                // time DisplayDisclaimer returns.
                AbstractApplication.GetPreferences().putBoolean( mPrefsKey, true );
                setVisible( false );
            }
        } );

        mCancel.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                mAcceptPressed = false;
                setVisible( false );
            }
        } );

        String disclaimer = com.evdevel.util.Messages.getString(AbstractApplication.GetResourceBundle(), this.mResourcesString );
        // The bundle text is wrapped in html and body tags so that the text/html editor pane
        // renders any markup inside it.
        disclaimer = "<html><body>" + disclaimer + "</body></html>";

        mDisplayText = new JEditorPane( "text/html", disclaimer );
        mDisplayText.setEditable( false ); // set the text area to read only

        JPanel contentPanel = (JPanel) this.getContentPane();
        contentPanel.setLayout( new BorderLayout(0 , 5) );

        JPanel centralPanel = new JPanel( new BorderLayout() );
        centralPanel.add( new JScrollPane( mDisplayText ), BorderLayout.CENTER );
        centralPanel.setBorder( BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(5,5,5,5),
            BorderFactory.createTitledBorder(com.evdevel.util.Messages.getString(AbstractApplication.GetResourceBundle(), "disclaimer.title")) ));

        JPanel buttonPanel = new JPanel( new FlowLayout( FlowLayout.CENTER, 5, 5 ) );
        buttonPanel.add( mAccept );
        buttonPanel.add( mCancel );

        contentPanel.add( centralPanel, BorderLayout.CENTER );
        contentPanel.add( buttonPanel, BorderLayout.SOUTH );
    }

    public boolean DisplayDisclaimer( Dimension size )
    {
        BuildDialog();
        if( size == null )
        {
            size = new Dimension( 410, 300);
        }

        this.setSize( size );
        this.setLocationRelativeTo( AbstractUserInterface.getMainFrame() );
        this.setVisible( true );

        // Read as soon as setVisible(true) returns, so it reports the pressed button only if that
        // call blocks until the dialog is hidden, as it does for a modal dialog.
        return mAcceptPressed;
    }
}
