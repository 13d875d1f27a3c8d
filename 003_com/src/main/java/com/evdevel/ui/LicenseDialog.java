/*
 * Builds a modal dialog, owned by one shared hidden frame, that shows an image, a red heading, two
 * messages and five clickable links, with buttons to register or exit. The constructor stores the
 * five link targets before SetMessageAndLinks hands them to link handlers; SetImage fills the
 * west, the button bar the south and the message panel the center of the content pane. Subclasses
 * supply Register, whose true result hides the dialog, while the exit button hides it and ends the
 * application.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.HyperlinkMouseHandler;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

abstract public class LicenseDialog extends JDialog
{
	/**
	 * Single owner frame for every instance, created in the static initializer so it exists before
	 * any constructor passes it to super.
	 */
	static private FalseFrame mFalseFrame = null;
	static 
	{
		if (mFalseFrame == null)
		{
			mFalseFrame = new FalseFrame();
		}
	}
	
	private JPanel mPanel;
	private String mPurchaseURL;
	private String mWhyPurchaseURL;
	private String mLicensingPolicyURL;
	private String mFAQURL;
	private String mContactUsURL;

	public LicenseDialog(	String purchaseUrl, String whyPurchase, 
							String licensingPolicy, String faq, String contactUs
						) 
	{
		// The third argument makes the dialog modal, so showing it blocks the caller until it is
		// hidden.
		super (	mFalseFrame , 
				LocalizedStrings.getString(AbstractApplication.getResourceBundle(), 
								"error"),
				true);
		
	    mPurchaseURL = purchaseUrl;
	    mWhyPurchaseURL = whyPurchase;
	    mLicensingPolicyURL = licensingPolicy;
	    mFAQURL = faq;
	    mContactUsURL = contactUs;
	    
	    // The content pane is cast to JPanel so it can take a border; it uses BorderLayout with
	    // 5-pixel gaps and is filled by region.
	    mPanel = (JPanel)this.getContentPane();
	    mPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
	    mPanel.setLayout (new BorderLayout (5,5));
	    
	    // SetImage adds to mPanel, so it must follow the assignment above.
	    SetImage();
	    
		JButton cancelButton = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), 
				"menu.exit"));
		cancelButton.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				// Hiding first also hides the shared owner frame through the overridden
				// setVisible.
				LicenseDialog.this.setVisible(false);
				AbstractApplication.Exit (-7);
			}
		});
		
		JButton registerButton = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), 
			"register.menu"));
		JPanel jpanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		registerButton.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				// A false result keeps the dialog open so the user can retry or exit.
				if (Register())
				{
					LicenseDialog.this.setVisible(false);
				}
			}
		});

		jpanel.add(registerButton);
		jpanel.add(Box.createHorizontalStrut(3));
		jpanel.add(cancelButton);

		JPanel buttonPanel = new JPanel (new BorderLayout(3,3));
		buttonPanel.add(jpanel, BorderLayout.CENTER);
		buttonPanel.add(new SunkenSeparator(), BorderLayout.NORTH);			
	    mPanel.add (buttonPanel, BorderLayout.SOUTH);
	    
	    // Each link label takes its URL field when created, so this call must follow the field
	    // assignments.
	    SetMessageAndLinks();
	    
	    // pack sets the natural height, then the width is forced to 450 and the dialog centered:
	    // on a 1920x1080 screen with height 300 the location is (735, 390).
	    this.pack ();
	    this.setSize (450, this.getHeight());
	    Dimension screenSize = Toolkit.getDefaultToolkit ().getScreenSize ();
	    this.setLocation ((screenSize.width - this.getWidth ()) / 2, (screenSize.height - this.getHeight ())/2);
	}

	abstract protected boolean Register();
	
	private void SetImage()
	{
		String imagePath = "com/evdevel/ui/images/";
		// Application type 0 selects one image and any other value the alternative; the resource
		// is loaded through the system class loader.
		if (AbstractApplication.GetApplicationType() == 0)
		{
			imagePath += "step4.png";
		}
		else
		{
			imagePath += "step4alm.png";
		}
		URL imgURL = ClassLoader.getSystemResource (imagePath);
		ImageIcon icon = new ImageIcon (imgURL);
		
		JLabel label = new JLabel ();
		label.setIcon (icon);
		label.setBorder(BorderFactory.createLineBorder(Color.black));;
		label.setHorizontalAlignment(SwingConstants.LEFT);
		label.setAlignmentX(Component.LEFT_ALIGNMENT);
		label.setVerticalAlignment(SwingConstants.TOP);
		
		JPanel panelMain = new JPanel();
		panelMain.setLayout(new BorderLayout());
		panelMain.add(label, BorderLayout.NORTH);
		
		
		mPanel.add(panelMain, BorderLayout.WEST);
	}

	
	private void SetMessageAndLinks()
	{
		// Stacks components in one GridBag column, incrementing gridy before each add so each gets
		// its own row; struts give fixed vertical gaps.
		JPanel panelDown = new JPanel();
		panelDown.setLayout(new GridBagLayout());
		
		GridBagConstraints dGBC = new GridBagConstraints();
		
		dGBC.anchor = GridBagConstraints.WEST;
		dGBC.fill = GridBagConstraints.HORIZONTAL;
		dGBC.weightx = 1.0;
		
		dGBC.gridx = 0;
		dGBC.gridy = 0;
		// Messages use a left inset of 15; the link rows below use 30 so they appear indented.
		dGBC.insets = new Insets (0,15,3,3);

		Component vertStrut = Box.createVerticalStrut(10);
		panelDown.add(vertStrut, dGBC);

		JLabel lblInvalidLicense = new JLabel ("<html><b><font color=red>" +
				LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
				"invalid.license.ses") +
				"</font></b></html>");
		dGBC.gridy++;
		panelDown.add(lblInvalidLicense, dGBC);
		vertStrut = Box.createVerticalStrut(5);
		dGBC.gridy++;
		panelDown.add(vertStrut, dGBC);

		JLabel lblInvalidLicenseMessage = new JLabel (AbstractUserInterface.wrapHtml(	
			LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
					"invalid.license.msg")
			));
		dGBC.gridy++;
		panelDown.add(lblInvalidLicenseMessage, dGBC);
		vertStrut = Box.createVerticalStrut(5);
		dGBC.gridy++;
		panelDown.add(vertStrut, dGBC);
		
		JLabel lblInvalidLicenseMessage2 = new JLabel (AbstractUserInterface.wrapHtml(	
				LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
						"invalid.license.msg2")
				));
		dGBC.gridy++;
		panelDown.add(lblInvalidLicenseMessage2, dGBC);
		vertStrut = Box.createVerticalStrut(10);
		dGBC.gridy++;
		panelDown.add(vertStrut, dGBC);
		
		dGBC.gridy++;
		dGBC.insets = new Insets (0,30,3,3);

		JLabel lblPurchase = new JLabel (	LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
															"app.purchase"));
		// Each link label gets a HyperlinkMouseHandler bound to the application's browser opener
		// and one stored URL.
		lblPurchase.addMouseListener (	new HyperlinkMouseHandler (	lblPurchase, 
																	AbstractApplication.GetBrowserOpener(), 
																	mPurchaseURL));
		
		dGBC.gridy++;
		panelDown.add(lblPurchase, dGBC);
		
		JLabel lblWhyPurchase = new JLabel (	LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
															"why.purchase"));
		lblWhyPurchase.addMouseListener (	new HyperlinkMouseHandler (	lblWhyPurchase, 
																	AbstractApplication.GetBrowserOpener(), 
																	mWhyPurchaseURL));
		dGBC.gridy++;
		panelDown.add(lblWhyPurchase, dGBC);
		
		JLabel lblLicensePolicy = new JLabel (	LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
															"lic.policy"));
		lblLicensePolicy.addMouseListener (	new HyperlinkMouseHandler (	lblLicensePolicy, 
																	AbstractApplication.GetBrowserOpener(), 
																	mLicensingPolicyURL));
		dGBC.gridy++;
		panelDown.add(lblLicensePolicy, dGBC);
		
		JLabel lblFAQ = new JLabel (	LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
															"faq"));
		lblFAQ.addMouseListener (	new HyperlinkMouseHandler (	lblFAQ, 
																	AbstractApplication.GetBrowserOpener(), 
																	mFAQURL));
		dGBC.gridy++;
		panelDown.add(lblFAQ, dGBC);
		
		JLabel lblContactUs = new JLabel (	LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
															"contact.us.lbl"));
		lblContactUs.addMouseListener (	new HyperlinkMouseHandler (	lblContactUs, 
																	AbstractApplication.GetBrowserOpener(), 
																	mContactUsURL));
		dGBC.gridy++;
		panelDown.add(lblContactUs, dGBC);
		dGBC.insets = new Insets (0,15,3,3);
		//fill up the rest of the window
		vertStrut = Box.createVerticalStrut(5);
		dGBC.gridy++;
		panelDown.add(vertStrut, dGBC);
		// The final glue takes all extra weight in both directions, pushing the rows above to the
		// top.
		dGBC.weightx = dGBC.weighty = 1.0;
		dGBC.fill = GridBagConstraints.BOTH;

		panelDown.add(Box.createGlue(), dGBC);

		mPanel.add(panelDown, BorderLayout.CENTER);
	}	

	
	/**
	 * The owner frame is shown or hidden together with the dialog, and toggled before it.
	 */
	public void setVisible(boolean bVisible)
	{
		mFalseFrame.setVisible(bVisible);
		super.setVisible(bVisible);
	}	
	
	/**
	 * Undecorated zero-size frame serving only as owner, titled with the localized heading and
	 * given an icon chosen by application type.
	 */
	public static class FalseFrame
		extends JFrame
	{
		public FalseFrame()
		{
			super(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), 
				"invalid.license.ses"));
			
			Image imageIcon = null;
			
			if (AbstractApplication.GetApplicationType() == 0)
			{
				imageIcon = Toolkit.getDefaultToolkit().createImage(
						ClassLoader.getSystemResource("com/evdevel/ui/images/logo-awr.png"));
			}
			else
			{
				imageIcon = Toolkit.getDefaultToolkit().createImage(
						ClassLoader.getSystemResource("com/evdevel/ui/images/logo-alm.png"));
			}
			
			setIconImage(imageIcon);
			this.setUndecorated(true);
			this.setSize(0,0);
		}
	}
}
