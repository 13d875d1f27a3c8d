/*
 * Supplies the content for a dialog reporting that an evaluation license could not be obtained.
 * The panel stacks the application logo, a separator, a bold headline and a wrapped explanation,
 * both naming the server from LicenseManager.getServerName. Below them comes the support URL as a
 * clickable link, then vertical glue that keeps everything pinned to the top. Everything sits in a
 * white container that fills the white content panel.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.LicenseManager;
import com.evdevel.util.HyperlinkMouseHandler;
import com.evdevel.util.LocalizedStrings;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class EvaluationDeniedBox extends AbstractBoxDialog
{
    private String mSupportURL;

    /**
     * The URL is stored before BuildDialog is called, so it is already set if BuildContentPanel
     * runs from there.
     */
    public EvaluationDeniedBox( JFrame parent, String url )
    {
        super( parent, LocalizedStrings.getString( AbstractApplication.getResourceBundle(), 
                                                    "upgrade.license.standard.trial" ) );
        mSupportURL = url;
        BuildDialog();
    }

    protected JPanel BuildContentPanel()
	{
		JPanel content = new JPanel();
        content.setLayout( new GridBagLayout() );
        content.setBackground( Color.WHITE );		

		GridBagConstraints gbc = new GridBagConstraints();

		JPanel container = new JPanel( new GridBagLayout() );
		container.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

		container.setBackground( Color.WHITE );

		// message label
		GridBagConstraints msgGBC = new GridBagConstraints();
		msgGBC.gridx = 0;
		// gridy starts at -1 and is incremented before each add. That puts the logo in row 0,
		// followed by the separator, headline, explanation and link in rows 1 to 4.
		msgGBC.gridy = -1;
		msgGBC.anchor = GridBagConstraints.NORTHWEST;

		JLabel layoutL = new JLabel( new ImageIcon( kApplicationLogo ) );
		msgGBC.insets = new Insets( 5, 0, 5, 0 );
		msgGBC.gridy++;
		container.add( layoutL, msgGBC );

		// Only the separator stretches across the width, and fill is reset to NONE right after it
		// is added.
		msgGBC.fill = GridBagConstraints.HORIZONTAL;
		msgGBC.insets = new Insets( 20, 0, 20, 0 );
		msgGBC.gridy++;
		container.add( new JSeparator( JSeparator.HORIZONTAL ), msgGBC );
		msgGBC.fill = GridBagConstraints.NONE;
		msgGBC.insets = new Insets( 5, 0, 5, 0 );

		String headerMsg = "<html><font size=\"3\"><b>" +
								LocalizedStrings.format( AbstractApplication.getResourceBundle(),
									"license.evaluation.failed",
									LicenseManager.getServerName() ) +
							"</b></font></html>";
		JLabel msgLabel = new JLabel( headerMsg );
		msgLabel.setSize( 100, 10 );
		msgGBC.gridy++;
		container.add( msgLabel, msgGBC );


		// The fixed-width div makes the longer text wrap at 300 pixels instead of widening the
		// dialog.
		headerMsg = "<html><div width = \"300px\"><font size=\"3\">" + 
						LocalizedStrings.format( AbstractApplication.getResourceBundle(),
							"license.evaluation.failed1",
                            LicenseManager.getServerName() ) +
					"</font></div></html>";
		JLabel msg1Label = new JLabel( headerMsg );
		msgGBC.gridy++;
		container.add( msg1Label, msgGBC );

		// link to the online support
            
        headerMsg = "<html><font size=\"3\">" + mSupportURL + "</font></html>";
		JLabel msg2Label = new JLabel( headerMsg );
		msg2Label.setForeground( Color.blue.darker() );

		msg2Label.addMouseListener( new HyperlinkMouseHandler( msg2Label, 
										AbstractApplication.GetBrowserOpener(), headerMsg ) ); 

		msgGBC.gridy++;
		container.add( msg2Label, msgGBC );

		// gridy is incremented twice, so the glue lands in row 6 and row 5 stays empty. Its
		// weighty of 1 absorbs the extra height, keeping the rows above at the top.
		msgGBC.gridy++;
		msgGBC.fill = GridBagConstraints.VERTICAL;
		msgGBC.weighty = 1;
		msgGBC.gridy++;
		container.add( Box.createVerticalGlue(), msgGBC );

		// adding the container to the dialog
		gbc.gridx = 0;
		gbc.gridy = 0;
		// With BOTH fill and full weights, the container takes up the whole content panel.
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.weighty = 1;
		content.add( container, gbc );

        return content;
    }   
}
