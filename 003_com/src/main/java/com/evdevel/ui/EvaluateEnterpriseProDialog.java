/*
 * Shows a modal two-step dialog that leads the user to pick a trial license type and then reports
 * the choice through LicenseCallbacks. Step 0 shows three introductory messages. Step 1 shows one
 * radio button per kTrialOptions entry and, when LicenseManager reports a limited license, a day
 * counter and progress bar. The Continue button first swaps the step 0 content for step 1 inside
 * mContent. On the next press it closes the dialog and passes the chosen type code to
 * UpgradeLicense. The Order button opens the purchase URL, and in limited mode an extra button
 * requests kReset. mStep starts at 1 when the license is already limited, so those users skip the
 * introduction.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.LicenseManager;
import com.evdevel.registration.AbstractDialogBase;
import com.evdevel.ui.util.ResourceIcons;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.border.Border;

public class EvaluateEnterpriseProDialog extends EscapeDialog
{
    /**
     * Resource keys for the radio labels, in display order. Positions 0, 1 and 2 map to
     * kEnterprise, kPro and kStandard, both in the Continue handler and in the preselection
     * switch.
     */
    public static final String[] kTrialOptions = {
        "enterprise", "professional", "pref.pagesetup.standard",
    };

	private JPanel mContent;
	private String mTopImage;
	/**
	 * Created by AddContentStep1, so it is null while step 0 is showing. The Continue handler
	 * reads it only once mStep has moved past 0.
	 */
	private JRadioButton mButton[];
	private JButton mContinue, mOrder;
	private JLabel mTopLabel;
   	private AbstractUserInterface mUI;
	private LicenseCallbacks mEvaluate;
	/**
	 * 0 means the introductory messages are showing and 1 means the trial choice is showing. It
	 * defaults to 0 and is set to 1 before BuildDialog in limited mode, so BuildDialog builds the
	 * choice directly.
	 */
	private int mStep;
    
    /**
     * Type codes sent to UpgradeLicense and compared with GetEvaluationLicenseType. kReset is the
     * code sent by the reset button.
     */
    public static final int kEnterprise = 1;
    public static final int kPro = 2;
    public static final int kStandard = 3;
    public static final int kServer = 4;
    public static final int kReset = 0;
 
	
	public EvaluateEnterpriseProDialog( String topImage, LicenseCallbacks evaluate,
											AbstractUserInterface ui )
	{
		// Modal, owned by the main frame, and later centred over it.
		super( AbstractUserInterface.getMainFrame(),
				LocalizedStrings.getString( AbstractApplication.getResourceBundle(), 
                                            "upgrade.license.standard.trial" ), true );

		mTopImage = topImage;
		mUI = ui;
		mEvaluate = evaluate;		
        
        if( LicenseManager.isLimited() ) {
            mStep = 1; // second step
        }

		BuildDialog();
		setSize( 450, 330 );	
		setLocationRelativeTo( AbstractUserInterface.getMainFrame() );
	}
	
	private void BuildDialog()
	{
		mTopLabel = new JLabel();
		mTopLabel.setIconTextGap( 0 );
		mTopLabel.setBorder( BorderFactory.createEmptyBorder(10, 10, 10, 10) );
		// The image path is resolved as a resource through the system class loader.
		mTopLabel.setIcon( new ImageIcon( ClassLoader.getSystemResource( mTopImage )) );
		mTopLabel.setBackground( Color.WHITE );
		mTopLabel.setOpaque( true );

        // Created only in limited mode, so the button row adds it conditionally further down.
        JButton addMoreDays = null;
        if( LicenseManager.isLimited() ) {
            addMoreDays = new JButton(
                LocalizedStrings.getString( AbstractApplication.getResourceBundle(),                                                 
					"reset.evaluation" ) );

            addMoreDays.addActionListener( new ActionListener(){
                public void actionPerformed( ActionEvent e )
                {
                    // Closes the dialog first and then sends kReset, with the UI, to the callback.
                    dispose();
                    mEvaluate.UpgradeLicense( kReset, mUI );                    
                }
            }
            );
        }

		mContinue = new JButton(
			LocalizedStrings.getString( AbstractApplication.getResourceBundle(), "skip.tutorial" ));
		mContinue.addActionListener( new ActionListener(){
												public void actionPerformed( ActionEvent e )
												{
													// On step 0 the first press rebuilds the content in
													// place and returns, so the dialog stays open.
													if( mStep == 0 ) { // first step

														mStep++;
														mContent.removeAll();
														// building the second screen
														AddContentStep1(); 
														// revalidate lays out the newly added children, and
														// repaint clears what was drawn for step 0.
														mContent.revalidate();
														mContent.repaint();
														return;
													}
													
													dispose();

                                                    // Falls back to kStandard whenever neither of the
                                                    // first two buttons is selected, whether the third
                                                    // one is chosen or none is.
                                                    int licType = kStandard; 
                                                    if(  mButton[0].isSelected() ) 
                                                        licType = kEnterprise;
													else if(  mButton[1].isSelected() )																								
                                                        licType = kPro;

                                                    // In limited mode, choosing the type already being
                                                    // evaluated just closes the dialog. For example, if
                                                    // the evaluation is kPro and the second button is
                                                    // selected, UpgradeLicense is not called.
                                                    if( LicenseManager.isLimited( ) &&
                                                        mEvaluate.GetEvaluationLicenseType( ) == 
                                                            licType )
                                                        return;

													mEvaluate.UpgradeLicense( licType,
                                                                                mUI );
																						
													
												}
												} );
		
		mOrder = new JButton(
			LocalizedStrings.getString( AbstractApplication.getResourceBundle(), "upgrade.license"),
			ResourceIcons.iconBuy );
		mOrder.addActionListener( new ActionListener(){
											public void actionPerformed( ActionEvent e )
											{
												// Opens the purchase page without closing the
												// dialog.
												mEvaluate.OpenPurchaseUrl();
											}
										} );
		
		// Layout: the image and a separator at the top, mContent in the centre, and the button row
		// at the bottom.
		JPanel c = (JPanel)getContentPane();
		c.setLayout( new BorderLayout() );
		JPanel topAux = new JPanel( new BorderLayout() );
		topAux.add( mTopLabel, BorderLayout.NORTH );
        topAux.add( new SunkenSeparator(), BorderLayout.SOUTH );

        c.add( topAux, BorderLayout.NORTH );
		
		JPanel aux = new JPanel( new BorderLayout( 3, 3 ) );
        
        JPanel ct = new JPanel( new BorderLayout() );
		// Order sits on the left. The optional reset button and Continue sit on the right,
		// separated by a 10-pixel strut.
		ct.add( mOrder, BorderLayout.WEST );
        JPanel subpanelHlp = new JPanel(
                            new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        if (addMoreDays != null)
            subpanelHlp.add( addMoreDays );
		subpanelHlp.add( Box.createHorizontalStrut( 10 ) );
        subpanelHlp.add( mContinue);
		ct.add( subpanelHlp, BorderLayout.EAST );

		// The Continue handler empties and refills this panel when moving to step 1, so it must
		// exist before any step content is added.
		mContent = new JPanel( new BorderLayout( 3, 3 ) );
				
		if( mStep == 0) 
			AddContentStep0();
		else 
			AddContentStep1();		

		// we add a titled border to the mContent component
		Border emptyBorder = BorderFactory.createEmptyBorder( 10, 10, 10, 10 );
        // A 10-pixel empty border around a blank titled border draws a framed box inset from the
        // dialog edges.
        mContent.setBorder( 
            BorderFactory.createCompoundBorder( emptyBorder, 
                                                BorderFactory.createTitledBorder("") ));
		aux.add( mContent, BorderLayout.CENTER );

        aux.add( ct, BorderLayout.SOUTH );
        ct.setBorder( BorderFactory.createEmptyBorder( 0, 10, 10, 10 ) );
		c.add( aux, BorderLayout.CENTER );
		setResizable( false );
	}
	
    private void AddContentStep0() {

        // Lays the three step 0 messages in rows 0, 1 and 2 of a single column.
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints cstr = new GridBagConstraints();        

		mContent.setLayout( gbl );

		// message
		JLabel msg = new JLabel(
			AbstractDialogBase.SetHTMLTags( 
				LocalizedStrings.getString( AbstractApplication.getResourceBundle(), 
                                            "first.step.evaluation.message"), true ) );
		
        mContent.add( msg );       

		// One constraints object is reused for all three labels. GridBagLayout.setConstraints
		// stores a copy, so changing gridy afterwards does not move the labels already placed.
		cstr.gridx = 0;
		cstr.gridy = 0;
		cstr.gridheight = 1;
		cstr.weightx = 1;		
        cstr.fill = GridBagConstraints.HORIZONTAL;    	
		cstr.insets = new Insets(7, 5, 7, 0);  
        cstr.anchor = GridBagConstraints.NORTHWEST;

        gbl.setConstraints( msg, cstr );
        		
		// message
		msg = new JLabel(
			AbstractDialogBase.SetHTMLTags( 
				LocalizedStrings.getString( AbstractApplication.getResourceBundle(), 
                "first.step.evaluation.message1"), false ) );

		mContent.add( msg );        
        cstr.gridy = 1;
        gbl.setConstraints( msg, cstr );

		// message
		msg = new JLabel(
			AbstractDialogBase.SetHTMLTags( 
				LocalizedStrings.getString( AbstractApplication.getResourceBundle(), 
                "first.step.evaluation.message2"), false ) );

		mContent.add( msg );
        cstr.gridy = 2;
        gbl.setConstraints( msg, cstr );
    }

    private void AddContentStep1() {

        // Replaces step 0's GridBagLayout, because this method may run on the same panel right
        // after removeAll.
        mContent.setLayout( new BorderLayout() );
        
		// message
		JLabel msg = new JLabel(
			AbstractDialogBase.SetHTMLTags(
				LocalizedStrings.getString( AbstractApplication.getResourceBundle(), 
                "second.step.evaluation.message1"), false ) );

        msg.setBorder( BorderFactory.createEmptyBorder(20, 10, 0, 10) );
		mContent.add( msg, BorderLayout.NORTH );

		// Each button's label is the "eval.ver" pattern formatted with the localized name of its
		// option.
		mButton = new JRadioButton[ kTrialOptions.length ];

		// one radio button per trial option
		ButtonGroup grp = new ButtonGroup();
		for( int i = 0; i < mButton.length; i++ )	{										
			mButton[i] = new JRadioButton(
                LocalizedStrings.format(
                    AbstractApplication.getResourceBundle(), "eval.ver",
                    LocalizedStrings.getString( 
                        AbstractApplication.getResourceBundle(), kTrialOptions[i] )));
			mButton[i].setBorder( BorderFactory.createEmptyBorder() );
			grp.add( mButton[i] );
		}

        JPanel progressPanel = null;
        if( LicenseManager.isLimited() ) {
            // select the evaluation license type
            switch( mEvaluate.GetEvaluationLicenseType() ) {
            case kEnterprise:
                mButton[0].setSelected( true );
                break;
            case kPro:
                mButton[1].setSelected( true );
                break;
            case kStandard:
                mButton[2].setSelected( true );
                break;
            }

            // building the progress bar
            int maxDays = LicenseManager.getLicenseCount();
            JProgressBar prgrsBar = new JProgressBar();
            prgrsBar.setMaximum( maxDays );

            // Example: with maxDays 30 and status 10, the bar shows 21 of 30 and the message is
            // formatted with "21" and "30". A status of 0 fills the bar.
            int status = LicenseManager.getLicenseStatusCode();
            if( status == 0 )
                prgrsBar.setValue( maxDays );
            else
                prgrsBar.setValue( maxDays - status + 1 );			
            
            JLabel dayMessage = new JLabel(
                LocalizedStrings.format( AbstractApplication.getResourceBundle(), 
                    "evaluation.day",
                    Integer.toString( maxDays - status + 1),
                    Integer.toString( maxDays )));

            progressPanel = new JPanel( new BorderLayout( 10, 10 ) );
            progressPanel.add( prgrsBar, BorderLayout.SOUTH );
            progressPanel.add( dayMessage, BorderLayout.NORTH );

        }
        else 
            mButton[0].setSelected( true );

        JPanel radioPanel = new JPanel( new GridBagLayout() );

        GridBagConstraints gbc = new GridBagConstraints();
        // One grid column with each button on the next row, aligned left with a 10-pixel left
        // inset and 10 pixels below.
        gbc.insets = new Insets( 0, 10, 10, 0 );
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor  = GridBagConstraints.WEST;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        for( int i = 0; i < mButton.length; i++ ) {
            radioPanel.add( mButton[i], gbc );
            gbc.gridy++;
        }        
        mContent.add( radioPanel, BorderLayout.CENTER );

		if( progressPanel != null ) {
            // BorderLayout holds one component per region, so in limited mode this replaces the
            // message label placed at NORTH earlier.
            mContent.add( progressPanel, BorderLayout.NORTH );                         
			progressPanel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 0, 10) );
   		}
	}
}
