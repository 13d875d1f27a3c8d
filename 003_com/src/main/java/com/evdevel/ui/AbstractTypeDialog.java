/*
 * Defines an abstract dialog with a description label on top, a text area in the middle, and OK
 * and Cancel buttons below. OK passes the text area's contents to the subclass's ImportType and
 * then hides the dialog, while Cancel only hides it. Both constructors store the parent and the
 * label before calling BuildPanel, which reads them.
 */
package com.evdevel.ui;

import com.evdevel.util.EscapeDialog;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public abstract class AbstractTypeDialog extends EscapeDialog {
    private JTextArea mTextArea;
	private JButton mTypeOK;
	private JButton mTypeCancel;
	/**
	 * Kept only so BuildPanel can centre the dialog over its owner.
	 */
	private Window mParent;
	private String mDescriptionLabel;

    public AbstractTypeDialog( JDialog aParent, String aTitle, 
                                String aDescriptionLabel, boolean aModal) 
    {
    	super( aParent, aTitle, aModal);
        mParent = aParent;
        mDescriptionLabel = aDescriptionLabel;
        // Must come after the fields are set, because BuildPanel uses mDescriptionLabel and
        // mParent.
        BuildPanel();
    }

    public AbstractTypeDialog( JFrame aParent, String aTitle, 
            String aDescriptionLabel, boolean aModal) 
    {
    	super( aParent, aTitle, aModal);
    	mParent = aParent;
    	mDescriptionLabel = aDescriptionLabel;
    	BuildPanel();
    }
    
    private void BuildPanel() {
    	// The cast relies on the content pane being a JPanel.
    	JPanel panel = (JPanel) getContentPane();
		panel.setLayout(new java.awt.BorderLayout(3,3));
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5)); 

		mTypeCancel = new JButton(AbstractUserInterface.cancelLabel);
		mTypeOK = new JButton( AbstractUserInterface.okLabel );
        mTextArea = new JTextArea();
        
        
        mTypeCancel.addActionListener(new ActionListener(){
 		   public void actionPerformed( ActionEvent ae ){
 			   setVisible(false);
 		   }
 		});        
        mTypeOK.addActionListener( new ActionListener(){
         	public void actionPerformed( ActionEvent ae ){
              // ImportType runs before the dialog is hidden, so if it throws, the dialog stays
              // open with the text intact.
              ImportType(mTextArea.getText() );
              setVisible(false);
         	      
         	}
        } );

        JPanel request = new JPanel();
        request.add(mTypeOK);
        request.add(mTypeCancel);    
    
        panel.add(request, BorderLayout.SOUTH);

        panel.add(new JLabel(mDescriptionLabel), BorderLayout.NORTH);

		panel.add(new CustomScrollPane(mTextArea), BorderLayout.CENTER);
        
        setSize( 400, 300 );
        setLocationRelativeTo(mParent);

    }
    
    /**
     * Receives the raw text area contents, which may be empty, when OK is pressed.
     */
    public abstract void ImportType(String aText);

}
