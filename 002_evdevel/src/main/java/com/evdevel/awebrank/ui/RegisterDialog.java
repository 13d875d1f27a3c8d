/*
 * Prompts for a licence id, passes it to the activation calls in FeatureFlags, and on success
 * stores it and shows a confirmation; serverMode picks whether the desktop licence or the server
 * licence is handled. getRegisterAction hands out a lazily built Swing action. Its handler runs
 * register on a new thread. If the licensed state changed, it reloads settings and notifies the
 * open project of a full change, then adjusts the main frame title and help menu on the event
 * thread. promptText is a static helper that shows the id field, with an optional proxy panel, and
 * returns the text only when OK was pressed.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.FeatureFlags;
import com.evdevel.awebrank.events.ChangeType;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.registration.Edition;
import com.evdevel.ui.ProxyManager;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class RegisterDialog
{
	private final ResourceBundle	      resourceBundle;
	private Action	                      registerAction;
	private final JFrame		          owner;
	private boolean		                  serverMode;
	private boolean                       plainInput;
	
	/**
	 * Same as the (owner, serverMode, plainInput) constructor, with the first two arguments in the
	 * other order.
	 */
	public RegisterDialog(final boolean serverMode, JFrame owner, boolean plainInput)
	{
		this(owner, serverMode, plainInput);
	}

	public RegisterDialog(JFrame owner, boolean plainInput)
	{
		this(false, owner, plainInput);
	}

	/**
	 * plainInput true makes promptText show only the id field; false adds the proxy checkbox and
	 * button.
	 */
	public RegisterDialog(JFrame owner, final boolean serverMode, boolean plainInput)
	{
		this.serverMode = serverMode;
		this.owner = owner;
		resourceBundle = Application.GetResourceBundle();
		this.plainInput = plainInput;
	}

	/**
	 * Builds the action on the first call and returns that same instance on later calls.
	 */
	public Action getRegisterAction()
	{
		if (registerAction == null)
		{
			registerAction = new RegisterAction();
		}
		return registerAction;
	}

	/**
	 * Returns true only when an id of the right length was entered and activation returned none of
	 * the handled error codes; each failure path shows its own message and returns false.
	 */
	public boolean register()
	{
		final Preferences prefs = Preferences.userNodeForPackage(Application.class);
		String id;

		final String idPromptText = Messages.getMessage(resourceBundle, "register.text");
		final String title = Messages.getMessage(resourceBundle,
		        serverMode ? "register.title.server" : "register.title");

		final String product = (serverMode ? FeatureFlags.getServerProductName() : FeatureFlags.getProductName());
		// The product name prefills the field fully selected, so typing replaces it; a null result
		// means the prompt was cancelled.
		id = promptText(title, product, idPromptText, plainInput);
		if (id == null) { return false; }
		id = id.trim();

		// After trimming, the id must be exactly 32 characters; anything else is rejected before
		// any activation call is made.
		if (id.length() != 32)
		{
			JOptionPane.showMessageDialog(owner, resourceBundle.getString("getlic.err.id"), resourceBundle
			        .getString("error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// The wait cursor is set only when an owner frame exists, and is reset after activation
		// returns in either branch.
		if(owner != null)
		{
			owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
		int err = 0;
		if (!serverMode)
		{
			err = FeatureFlags.activateLicense(id, product, AbstractApplication.GetDefaultProxySettings());
		} else
		{
			// Server activation passes null where the desktop path passes the product name.
			err = FeatureFlags.activateServerLicense(id, null, AbstractApplication.GetDefaultProxySettings());
		}
		if(owner != null)
		{
			owner.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}

		// Codes not listed here, including 0, fall through to the success steps below.
		switch(err)
		{
		case -5: //asked for user & password
			JOptionPane.showMessageDialog(owner, resourceBundle
					.getString("proxyauth1"), resourceBundle.getString("error"), JOptionPane.ERROR_MESSAGE);
			return false;
		case -4:
			JOptionPane.showMessageDialog(owner, resourceBundle.getString("getlic.err.download"));
			return false;
		case -3:
		{
		   String msg = resourceBundle.getString("getlic.err.download");
           // With a proxy enabled, a proxy hint is appended to the download error.
           if (Application.GetDefaultProxySettings().isProxyEnabled())
           {
               msg = msg + "\n" + resourceBundle.getString("reg.proxy.senderror.info");
           }
		   
		   JOptionPane.showMessageDialog(owner, msg, resourceBundle
					.getString("error"), JOptionPane.ERROR_MESSAGE);
		}
		return false;
		case -2: // invalid id
			JOptionPane.showMessageDialog(owner, resourceBundle.getString("getlic.err.id"), resourceBundle
					.getString("error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// Desktop success clears both protection flags in the user preferences node, stores the
		// key and refreshes FeatureFlags before the confirmation box. Server success stores the id
		// in application preferences and marks the server licence active.
		if (!serverMode)
		{
			prefs.putBoolean("OneDayProtection", false);
			prefs.putBoolean("OneMonthProtection", false);
			FeatureFlags.storeLicenseKey(id);
			FeatureFlags.refreshLicense();
			final AboutBox box = new AboutBox();
			box.showAboutDialog(Messages.getMessage(resourceBundle, "getlic.ok.title"), Messages.getMessage(resourceBundle, "getlic.ok.msg"));
		} else
		{
			Application.GetStorage().getPreferences().setServerLicenseId(id);
			FeatureFlags.setServerLicense(true);

			final AboutBox box = new AboutBox();
			box.showAboutDialog(Messages.getMessage(resourceBundle, "getlic.ok.title.server"), Messages.getMessage(resourceBundle, "getlic.ok.msg.server"), true);
		}
		return true;
	}

	class RegisterAction extends AbstractAction
	{
		public RegisterAction()
		{
			putValue(Action.NAME, Messages.getMessage(resourceBundle, serverMode ? "register.menu.server" : "register.menu"));
		}

		public void actionPerformed(ActionEvent e)
		{
			// register shows modal dialogs and waits on the activation call, so it runs on its own
			// thread rather than in the event handler.
			Thread t = new Thread()
			{
				public void run()
				{
					// Licence state is captured before registering so a change can be detected
					// afterwards.
					final boolean wasTrial = FeatureFlags.isTrial();
					final boolean wasLicensed = FeatureFlags.isLicensed();
					if (register())
					{
						FeatureFlags.refreshLicense();
						final boolean becameLicensed = !wasLicensed && FeatureFlags.isLicensed();
						final boolean lostLicense = wasLicensed && !FeatureFlags.isLicensed();
						// Settings are reloaded and a ChangeType.ALL event is fired only when the
						// licensed flag changed, in either direction.
						if (becameLicensed || lostLicense)
						{
							Application.GetStorage().reloadSettings();
							final Project project = Application.GetProject();
							if (project != null)
							{
								project.fireDatabaseChanged(new ChangeType(ChangeType.ALL));
							}
						}

						// Title and menu updates go through invokeLater because this code runs off
						// the event thread.
						if (Application.ShowUI())
							SwingUtilities.invokeLater(new Runnable()
							{
								public void run()
								{
									if (owner != null)
									{
										// If the expected text is not in the title, indexOf gives
										// -1, substring throws, and the catch leaves the title as
										// it was.
										try
										{
											String t = owner.getTitle();
											String licenseLabel = Messages.getMessage(resourceBundle, "mf.license");
		
											// For a former trial, the title is cut where the
											// edition name plus trial text starts, e.g. 'A E T'
											// with edition E and trial text T becomes 'A ' + label
											// + ' ' + suffix. Otherwise the title is kept up to
											// the licence label plus one character, and the new
											// suffix is appended.
											if (wasTrial)
											{
												//remove 'Trial' keyword
												String editionType = null;
												// Edition types 0, 1 and 2 map to the enterprise,
												// professional and standard names; other values
												// leave editionType null.
												switch (Edition.getEditionType())
												{
												case 0:
													editionType = Messages.getMessage(resourceBundle, "enterprise");
													break;
												case 1:
													editionType = Messages.getMessage(resourceBundle, "professional");
													break;
												case 2:
													editionType = Messages.getMessage(resourceBundle, "pref.pagesetup.standard");
													break;
												}
												String edition = editionType + " " + Messages.getMessage(resourceBundle, "trial.title");
												owner.setTitle(t.substring(0, t.indexOf(edition)) + licenseLabel + " " + FeatureFlags.getLicenseSuffix());
											}
											else
											{
												//remove 'License'
												owner.setTitle(t.substring(0, t.indexOf(licenseLabel) + licenseLabel.length() + 1) + FeatureFlags.getLicenseSuffix());
											}
										} catch (Exception ex)
										{ // do not care, title changed
										}
									}
									// The help menu is refreshed even when there is no owner
									// frame.
									UserInterface ui = (UserInterface) UserInterface.getInstance();
									if (ui != null)
									{
										ui.UpdateHelpMenu();
									}
								}
							});
					}

				}
			};
			t.start();
		}
	}

	/**
	 * Returns the field's text when OK is pressed and null on cancel or close.
	 */
	public static String promptText(final String title, final String product, final String promptText, final boolean plainInput)
	{
		final JTextField idField = new JTextField();
		Object[] message = null;
		if (plainInput)
		{
			message = new Object[] {promptText, idField};
		} else
		{
			JPanel customPanel = new JPanel(new BorderLayout());

			final JCheckBox useProxyCheckBox = new JCheckBox(Messages.getDefaultMessage("pref.tab.proxy.use"));
			// The checkbox starts from the stored UseProxy flag and writes it back on every
			// toggle, so the choice persists even if the prompt is cancelled. The manage button is
			// enabled only while the box is ticked.
			useProxyCheckBox.setSelected(AbstractApplication.GetApplicationStorage().getBoolean("UseProxy", false));
			final JButton manageProxies = new JButton(Messages.getDefaultMessage("manage.proxies"));
			manageProxies.addActionListener(
			        new ActionListener(){
						@Override
						public void actionPerformed(ActionEvent arg0)
						{
							new ProxyManager(AbstractApplication.GetApplicationStorage().getProxyList()).Show();
						}});
			manageProxies.setEnabled(useProxyCheckBox.isSelected());
			useProxyCheckBox.addItemListener(
			        new ItemListener(){
						@Override
						public void itemStateChanged(ItemEvent arg0)
						{
							JCheckBox source = (JCheckBox) arg0.getSource();
							AbstractApplication.GetApplicationStorage().setBoolean("UseProxy", source.isSelected());
							manageProxies.setEnabled(source.isSelected());
						}});
			
			customPanel.add(useProxyCheckBox, BorderLayout.CENTER);
			customPanel.add(manageProxies, BorderLayout.EAST);
			
			message = new Object[] { promptText, idField, customPanel };
		}
		// No custom options are passed, so getOptions returns null and the chosen value comes back
		// as an Integer option code.
		final JOptionPane optionPane = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, null, null);
		

		final Object[] options = optionPane.getOptions();

		optionPane.setWantsInput(false);

		JDialog dialog = optionPane.createDialog(UserInterface.getMainFrame(), title);

		if (product != null)
		{
			idField.setText(product);
			idField.setSelectionStart(0);
			idField.setSelectionEnd(product.length());
		}

		// setVisible blocks until the modal dialog closes; the value is read afterwards.
		dialog.setVisible(true);
		dialog.dispose();

		// Example: OK records Integer 0, which gives index 0 and returns the text; Cancel records
		// 2, and any other outcome also leads to null.
		int retIndex = getSelectedOptionIndex(optionPane.getValue(), options);

		// return text if Ok
		if (retIndex == 0)
		{
			return idField.getText();
		} else
		{
			return null;
		}
	}

	/**
	 * Returns the index of value in options, -1 if not present.
	 */
	private static int getSelectedOptionIndex(Object value, Object[] options)
	{
		// null means no choice was recorded. With null options, an Integer value is itself the
		// index; otherwise the value is looked up in options by equals.
		if (value == null)
		{
			return -1;
		} else if (options == null)
		{
			if (value instanceof Integer)
				return ((Integer) value).intValue();
			return -1;
		} else
		{
			int counter, maxCounter = options.length;

			for (counter = 0; counter < maxCounter; counter++)
				if (options[counter].equals(value))
					return counter;
			return -1;
		}
	}
}
