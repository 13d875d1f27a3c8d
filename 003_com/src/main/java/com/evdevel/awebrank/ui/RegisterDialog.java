/*
 * Prompts the user for a 32-character license id and asks LicenseManager for a license with it,
 * either as a user license or as a server license. Each known failure code gets its own error
 * message, and on success the license is stored and a confirmation box is shown. RegisterAction
 * runs the prompt on a new thread. If the enterprise license state changed, it then clears the
 * storage caches and notifies the open project. Last, it updates the main frame title and help
 * menu on the Swing event thread. promptForText builds the input dialog and can add proxy controls
 * beside the text field.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.registration.LicenseRegistrationDialog;
import com.evdevel.ui.proxies.ProxyManager;
import com.evdevel.util.LocalizedStrings;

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

public class RegisterDialog {

    /**
     * When true, promptForText shows only the message and the text field.
     */
    private boolean plainInput;
    /**
     * Selects the server title, server email, free-license request and server success path
     * throughout register.
     */
    private boolean serverMode;
    private final JFrame frame;
    private final ResourceBundle bundle;
    private Action registerAction;

    /**
     * Creates a new register dialog
     *
     * @param enterprise if true the dialog will prompt for a server license
     * @param deployer if true the dialog shows no proxy settings
     */
    public RegisterDialog(JFrame mainFrame, boolean enterprise, boolean deployer) {
        this.serverMode = enterprise;
        this.frame = mainFrame;
        this.bundle = Application.getResourceBundle();
        this.plainInput = deployer;
    }

    /**
     * Same as the main constructor with the first two arguments swapped; the two-argument form
     * below passes false for server mode.
     */
    public RegisterDialog(boolean enterprise, JFrame mainFrame, boolean deployer) {
        this(mainFrame, enterprise, deployer);
    }

    public RegisterDialog(JFrame mainFrame, boolean deployer) {
        this(false, mainFrame, deployer);
    }

    /**
     * Created on first use and the same instance is returned after that, so every menu item bound
     * to it shares one action.
     */
    public Action getRegisterAction() {
        if (registerAction == null) {
            registerAction = new RegisterAction();
        }
        return registerAction;
    }

    /**
     * Prompts for a license id and installs it.
     *
     * @return true if license is installed ok , false if dialog was canceled or an error occurred
     */
    public boolean register() {
        // The preferences node is read here but only written on the user-license success path.
        Preferences prefs = Preferences.userNodeForPackage(Application.class);
        String text = LocalizedStrings.getString(bundle, "register.text");
        String title = LocalizedStrings.getString(bundle, (serverMode ? "register.title.server" : "register.title"));
        // The stored email prefills the input field, and the same value is sent with a user
        // license request.
        String email = (serverMode ? LicenseManager.getServerEmail() : LicenseManager.getEmail());
        String licenseid = promptForText(title, email, text, plainInput);
        if (licenseid == null) return false; //canceled

        licenseid = licenseid.trim();
        // Only the trimmed length is checked, so an input padded with spaces around 32 characters
        // passes this test.
        if (licenseid.length() != 32) {
            JOptionPane.showMessageDialog(frame, bundle.getString("getlic.err.id"), bundle.getString("error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // A wait cursor covers the request, which blocks until LicenseManager returns a code, and
        // the normal cursor is restored afterwards whatever the code.
        if (frame != null) {
            frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        int returnbuffer = 0;
        if (!serverMode) {
            returnbuffer = LicenseManager.requestLicense(licenseid, email, AbstractApplication.GetDefaultProxySettings());
        } else {
            // The server path sends a null email rather than the prefilled one.
            returnbuffer = LicenseManager.requestFreeLicense(licenseid, null, AbstractApplication.GetDefaultProxySettings());
        }
        if (frame != null) {
            frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        switch (returnbuffer) {
            case -2:
                JOptionPane.showMessageDialog(frame, bundle.getString("getlic.err.id"), bundle.getString("error"), JOptionPane.ERROR_MESSAGE);
                return false;
            case -3: {
                String errorMessage = bundle.getString("getlic.err.download");
                // When a proxy is enabled, a hint about proxy sending is added on a new line under
                // the download error.
                if (Application.GetDefaultProxySettings().isProxyEnabled()) {
                    errorMessage = errorMessage + "\n" + bundle.getString("reg.proxy.senderror.info");
                }
                JOptionPane.showMessageDialog(frame, errorMessage, bundle.getString("error"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            // Shows the same download text as -3, but as a plain message box with no error title.
            case -4:
                JOptionPane.showMessageDialog(frame, bundle.getString("getlic.err.download"));
                return false;
            case -5:
                JOptionPane.showMessageDialog(frame, bundle.getString("proxyauth1"), bundle.getString("error"), JOptionPane.ERROR_MESSAGE);
                return false;
            // Any code other than -2 to -5 is handled as success.
            default:
                if (!serverMode) {
                    // Clearing both protection flags before saving the id means the reloaded
                    // license is read without them.
                    prefs.putBoolean("OneDayProtection", false);
                    prefs.putBoolean("OneMonthProtection", false);
                    LicenseManager.saveLicenseId(licenseid);
                    LicenseManager.reloadLicense();
                    new EvaluationAboutBox().show(LocalizedStrings.getString(bundle, "getlic.ok.title"), LocalizedStrings.getString(bundle, "getlic.ok.msg"));
                } else {
                    // The fully qualified name points to the LicenseManager in com.evdevel, not
                    // the one imported from the awebrank package.
                    com.evdevel.LicenseManager.setLicenseId(licenseid);
                    LicenseManager.setServerLicensed(true);
                    new EvaluationAboutBox().showDialog(LocalizedStrings.getString(bundle, "getlic.ok.title.server"), LocalizedStrings.getString(bundle, "getlic.ok.msg.server"), true);
                }
                return true;
        }
    }

    /**
     * Returns the text field's content only when OK is pressed; cancel, closing the window or any
     * other result returns null.
     */
    public static String promptForText(String title, String initialValue, String message, boolean onlyMessage) {
        // Create a new JOptionPane and set its input
        final JTextField jt = new JTextField();
        Object[] params = null;
        if (onlyMessage) {
            params = new Object[]{message, jt};
        } else {
            // next composition - panel has the use-proxy check box in the center and the manage proxies button on east
            JPanel proxyPanel = new JPanel(new BorderLayout());
            // The checkbox starts from the stored UseProxy value, and each toggle writes the value
            // to storage at once, so the change stays even if the dialog is cancelled.
            JCheckBox useProxyCB = new JCheckBox(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "pref.tab.proxy.use"));
            useProxyCB.setSelected(AbstractApplication.GetApplicationStorage().getBoolean("UseProxy", false));
            final JButton manageProxies = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "manage.proxies"));
            manageProxies.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    new ProxyManager(AbstractApplication.GetApplicationStorage().getProxyCategoriesSorted()).Show();
                }
            });
            // The manage-proxies button can only be used while the checkbox is ticked, and it
            // follows each later toggle.
            manageProxies.setEnabled(useProxyCB.isSelected());
            useProxyCB.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    JCheckBox cb = (JCheckBox) e.getSource();
                    AbstractApplication.GetApplicationStorage().setBoolean("UseProxy", cb.isSelected());
                    manageProxies.setEnabled(cb.isSelected());
                }
            });
            proxyPanel.add(useProxyCB, BorderLayout.CENTER);
            proxyPanel.add(manageProxies, BorderLayout.EAST);
            params = new Object[]{message, jt, proxyPanel};
        }

        final JOptionPane optionPane = new JOptionPane(
                params,
                JOptionPane.INFORMATION_MESSAGE,
                JOptionPane.OK_CANCEL_OPTION,
                null,
                null,
                null);
        // No custom options are passed, so this is null, and indexOfOption reads the pressed
        // button from the Integer value.
        Object[] options = optionPane.getOptions();
        // Make this dialog display it.
        optionPane.setWantsInput(false);
        // Create and set up the dialog.
        final JDialog dialog = optionPane.createDialog(UserInterface.getMainFrame(), title);

        // The initial text is fully selected, so typing replaces it instead of adding to it.
        if (initialValue != null) {
            jt.setText(initialValue);
            jt.setSelectionStart(0);
            jt.setSelectionEnd(initialValue.length());
        }

        // display the dialog
        dialog.setVisible(true);
        // The dialog is modal, so this runs only after it is closed.
        dialog.dispose();

        int btnIdx = RegisterDialog.indexOfOption(optionPane.getValue(), options);

        switch (btnIdx) {
            // With the standard option set, 0 is OK_OPTION.
            case 0://ok
                return jt.getText();
            case 1: //cancel
                return null;
        }
        return null;
    }

    /**
     * With options, returns the index of the matching entry; without them, returns the Integer
     * value itself; a null selection gives -1.
     */
    private static int indexOfOption(Object selectedValue, Object[] options) {

        if (selectedValue == null) {
            return -1;
        }
        if (options != null) {
            for (int counter = 0; counter < options.length; counter++) {
                if (options[counter].equals(selectedValue)) {
                    return counter;
                }
            }
            return -1;
        }

        if (selectedValue instanceof Integer) {
            return ((Integer) selectedValue).intValue();
        }
        return -1;
    }


    /**
     * The menu text depends on server mode, which is read once when the action is first built.
     */
    class RegisterAction extends AbstractAction {

        public RegisterAction() {
            super();
            putValue(Action.NAME, LocalizedStrings.getString(bundle, serverMode ? "register.menu.server" : "register.menu"));
        }

        public void actionPerformed(ActionEvent e) {
            // The work runs on a new thread so that the request inside register does not hold up
            // the event that fired the action.
            new Thread() {
                public void run() {
                    // The trial and enterprise state are recorded before registering, so they can
                    // be compared with the state after the reload.
                    final boolean wasTrial = LicenseManager.isTrial();
                    boolean prevHadEnterpriseLicense = LicenseManager.hasEnterpriseLicense();

                    if (!register()) {
                        return;// register failed or was canceled
                    }
                    LicenseManager.reloadLicense();
                    // True only if enterprise licensing was gained or lost; for example, no
                    // license before and one after invalidates the caches and notifies the
                    // project.
                    boolean changedLic = (!prevHadEnterpriseLicense && LicenseManager.hasEnterpriseLicense()) ||
                            (prevHadEnterpriseLicense && !LicenseManager.hasEnterpriseLicense());
                    if (changedLic) {// has changed enterprise license, make sure the UI will have some fresh data
                        Application.GetStorage().invalidateCaches();
                        Project project = Application.GetProject();
                        if (project != null)// a project may not be open
                            project.notifyFlagsChanged(new DatabaseChangeInfo(DatabaseChangeInfo.LICENSE_CHANGED));
                    }

                    if (Application.ShowUI()) {
                        // Frame and menu updates are posted to the Swing event thread.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {

                                // append the new licensing type here to the mainframe title
                                if (frame != null) {
                                    try {
                                        String title = frame.getTitle();
                                        String replaceString = LocalizedStrings.getString(bundle, "mf.license");

                                        // For a former trial, the title is cut just before the
                                        // text made of the trial type name and the trial title,
                                        // then the license label and the new description are
                                        // added; if that text is not found, substring throws and
                                        // the title stays as it was.
                                        if (wasTrial) {// update full product type
                                            int type = LicenseRegistrationDialog.loadTrialType();
                                            String shortName = null;

                                            // Trial types 0, 1 and 2 map to the three localized
                                            // edition names; any other type leaves the name null,
                                            // and "null" then becomes part of the text searched
                                            // for.
                                            switch (type) {
                                                case 0:
                                                    shortName = LocalizedStrings.getString(bundle, "enterprise");
                                                    break;
                                                case 1:
                                                    shortName = LocalizedStrings.getString(bundle, "professional");
                                                    break;
                                                case 2:
                                                    shortName = LocalizedStrings.getString(bundle, "pref.pagesetup.standard");
                                                    break;
                                            }

                                            String trialString = shortName + " " + LocalizedStrings.getString(bundle, "trial.title");
                                            frame.setTitle(title.substring(0, title.indexOf(trialString)) + replaceString + " " + LicenseManager.getLicenseDescription());
                                        } else {// licence/title format already defined
                                            // Keeps the title up to the license label plus one
                                            // following character, then adds the new license
                                            // description.
                                            frame.setTitle(title.substring(0, title.indexOf(replaceString) + replaceString.length() + 1)
                                            + LicenseManager.getLicenseDescription());
                                        }
                                    } catch (Exception ex) {
                                        // ignored - provided title might be different
                                    }
                                }
                                // The help menu is refreshed even when there is no frame or the
                                // title could not be changed.
                                UserInterface ui = (UserInterface) UserInterface.getInstance();
                                if (ui != null) ui.UpdateHelpMenu();
                            }
                        });
                    }
                }
            }.start();
        }
    }
}
