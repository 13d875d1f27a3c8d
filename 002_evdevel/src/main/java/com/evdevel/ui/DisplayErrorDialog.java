/*
 * Builds and shows an error dialog from within its constructor, with the message in a red,
 * read-only, scrollable text area beneath a bold HTML label. An OK button hides the dialog. When
 * the user interface provides a default action, a second reporting button hides the dialog and
 * then passes its click event to that action. The dialog is 700 by 500 pixels and centered on the
 * main frame.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.EscapeDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * This class is used to display an error.
 */
public class DisplayErrorDialog extends EscapeDialog
{
	public DisplayErrorDialog( String errorMsg, String labelText )
	{
		super( 
            AbstractUserInterface.getMainFrame(), 
			com.evdevel.util.Messages.getString( AbstractApplication.GetResourceBundle(), "error" ), 
            true );
            
		JTextArea displayarea = new JTextArea();
		displayarea.setText( errorMsg );
		displayarea.setEditable( false );
		// Moves the caret to the start so the scroll pane opens at the top of a long message
		// instead of at its end.
		displayarea.setCaretPosition( 0 );
        displayarea.setForeground( Color.RED );
		getContentPane().setLayout( new BorderLayout( 3, 3 ) );
		
        JLabel label = new JLabel( AbstractUserInterface.toHtmlWithOptionalBold( labelText, true ) );

		JButton ok = new JButton( com.evdevel.util.Messages.getString( AbstractApplication.GetResourceBundle(), AbstractUserInterface.cancelButtonText ) );
		ok.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent aEvent )
			{
				setVisible( false );
			}
		});
		
		JPanel panel = new JPanel( new FlowLayout() );
		panel.add( ok );		
        
        // Declared final so the anonymous listener below can capture it; the reporting button
        // exists only when this is non-null.
        final Action defaultAction = AbstractUserInterface.getDefaultAction();
        if( defaultAction != null )
        {
            JButton report = new JButton( com.evdevel.util.Messages.getString( AbstractApplication.GetResourceBundle(), "error.reporting") );
            report.addActionListener( new ActionListener()
            {
                public void actionPerformed( ActionEvent aEvent )
                {
                    // Hides the dialog first, so the default action runs with the error dialog
                    // already out of view.
                    setVisible( false );
                    defaultAction.actionPerformed( aEvent );
                }
            });
            panel.add( report );
        }
		
		getContentPane().add( label, BorderLayout.NORTH );
		getContentPane().add( new JScrollPane( displayarea ), BorderLayout.CENTER );
		getContentPane().add( panel, BorderLayout.SOUTH );        
		( (JPanel)getContentPane() ).setBorder( 
			BorderFactory.createEmptyBorder( 5, 5, 5, 5 ));
            
		this.setSize( 700, 500 );
		this.setLocationRelativeTo( AbstractUserInterface.getMainFrame() );
		this.setVisible( true );
	}
}
