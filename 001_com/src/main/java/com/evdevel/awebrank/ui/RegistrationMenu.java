package com.evdevel.awebrank.ui;

import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.LicenseManager;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * This class contains all Java Swing resources, required for displaying the
 * Registration menu to the user.
 */
public class RegistrationMenu
{
	public RegistrationMenu( UserInterface nif, ResourceBundle bundle )
	{
		// store a reference to top-level window frame
		this.frame = nif.getFrame();
		this.bundle = bundle;

		// create an instance of logger, for reporting errors to user
		String clsName = nif.getClass().getName();
		// The class name of the interface doubles as the resource bundle name, so logged messages
		// are keys looked up in that bundle.
		logger = Logger.getLogger( clsName, clsName );
	}

	/**
	 * Returns the Register action instance. Creates a new instance if
	 * needed.
	 * @return                           the Register action instance
	 */
	public Action getRegisterAction()
	{
		// Created lazily on first request, so every caller shares one action instance.
		if ( registerAction == null )
		{
			registerAction = new RegisterAction( this );
		}

		return registerAction;
	}

	/**
	 * Ask the user to enter the License Key. Return true if license was
	 * obtained.
	 * @return                           true if license was obtained.
	 */
	public boolean promptForLicense()
	{
		// Get the license id from the user
		String licenseId = JOptionPane.showInputDialog( null,
			LocalizedStrings.format( bundle, "register.text" ),
			LocalizedStrings.format( bundle, "register.title" ),
			JOptionPane.QUESTION_MESSAGE );

		// Null means the user cancelled the dialog; no error is logged in that case.
		if ( licenseId == null )
		{
			return false;
		}

		// check the size of provided license id and report error, if its
		// incomplete
		if ( licenseId.length() != 32 )
		{
			logger.severe( "getlic.err.id" );

			return false;
		}

		// Request a license for the given id
		int id = LicenseManager.register( licenseId );

		// Check status & error out
		if ( id == -2 )
		{
			logger.severe( "getlic.err.id" );

			return false;
		}
		else
		{
			// the license could not be downloaded
			if ( id == -3 )
			{
				logger.severe( "getlic.err.download" );

				return false;
			}
		}

		// license was received successfully, notify the user
		JOptionPane.showMessageDialog( null, LocalizedStrings.format( bundle,
			"getlic.ok.msg" ), LocalizedStrings.format( bundle, "getlic.ok.title" ),
			JOptionPane.INFORMATION_MESSAGE );

		return true;
	}

	//-----------------------------------------------------------------------
	// ACTIONS
	//-----------------------------------------------------------------------

	/**
	 * An action that starts the license registration procedure when activated.
	 * @see #promptForLicense()
	 */
	static class RegisterAction extends AbstractAction
	{
		public RegisterAction( RegistrationMenu mi )
		{
			menuIntf = mi;

			// set the name of this action
			putValue( AbstractAction.NAME, LocalizedStrings.format( mi.bundle,
				"register.menu" ) );
		}

		public void actionPerformed( ActionEvent ev )
		{
			// The title is rebuilt only on success, after the license is reloaded so that
			// getLicenseUser() returns the new holder.
			if ( menuIntf.promptForLicense() )
			{
				// reload the new license information and replace the title
				LicenseManager.reload();

				String licenseDesc = LocalizedStrings.format( menuIntf.bundle,
					"mf.license" );
				String title = LocalizedStrings.format( menuIntf.bundle, "mf.title" );

				menuIntf.frame.setTitle( new StringBuffer( title ).append(
					" - " )
					.append( licenseDesc ).append( ' ' ).append(
					LicenseManager.getLicenseUser() ).toString() );
			}
		}

		private final RegistrationMenu menuIntf;
	}

	//-----------------------------------------------------------------------
	// DATA MEMBERS
	//-----------------------------------------------------------------------
	// the unique instance of the registration action
	private Action registerAction;
	// a reference to the top-level window frame
	private final JFrame frame;
	// the bundle associated to current locale settings
	private final ResourceBundle bundle;
	// message logger
	private static Logger logger;
}
