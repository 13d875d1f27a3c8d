/*
 * Builds and runs a modal Swing dialog shown when an evaluation or paid license has run out. It
 * offers purchase, a free license, registration, trial extension or exit. The constructor builds
 * the content pane in a fixed order: a BorderLayout and title, an image in WEST, a message panel
 * in CENTER and a button row in SOUTH. Only then does it attach listeners to the buttons that
 * SetButtonPanel created. The flags mTrial and mServer are set before any building and choose the
 * texts, the buttons and what Cancel does. Successful license paths reload the license through
 * LicenseManager, hide the dialog and start the application. For a paid license, the extend button
 * rebuilds the whole dialog in place with a ten-day offer panel and a different button row.
 */
package com.evdevel.awebrank.registration;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.AdvancedWebRanking;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.ui.EvaluationAboutBox;
import com.evdevel.awebrank.ui.RegisterDialog;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.registration.AbstractDialogBase;
import com.evdevel.registration.RegisterFreeLicense;
import com.evdevel.ui.SunkenSeparator;
import com.evdevel.util.HyperlinkMouseHandler;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ProxySettings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Shown when license is expired
 */
public class LicenseExpiredDialog extends JDialog {
    /**
     * These buttons are created here, but mRegister, mExtendTrial and mCancel are replaced with
     * new instances in SetButtonPanel. Listeners must therefore be attached only after that method
     * has run, as the constructor does.
     */
    private JButton mPurchase = new JButton();
    private JButton mFree = new JButton();
    private JButton mRegister = new JButton();
    private JButton mExtendTrial = new JButton();
    private JButton mCancel = new JButton();
    private final ResourceBundle mStrBundle;
    private JPanel mButtonPanel = new JPanel();

    /**
     * The constructor always overwrites this default. It ends up false for server dialogs whatever
     * the caller requested.
     */
    private boolean mShowExtendTrial = true;
    /**
     * Parent frame handed to RegisterDialog when the user chooses to register.
     */
    private JFrame mUI;
    /**
     * True when an evaluation license expired, false for an expired paid license. It picks the
     * title, the message panel, whether the free-license button exists and what the extend button
     * does.
     */
    private boolean mTrial;

    /**
     * Opened by the maintenance label in the paid-license message panel.
     */
    public static final String kMaintenanceURL = "http://www.product-site.example/maintenance-plans.html";
    /**
     * Opened by the renewal-reasons label in the paid-license message panel.
     */
    public static final String kWhyMaintenanceURL = "http://www.product-site.example/whyrenew.html";
    /**
     * Placed and wired only by Set10DayTrialButtonPanel, which gives it the text of the
     * "skip.tutorial" key.
     */
    private JButton mNext = new JButton();

    /**
     * Filled when Next is pressed: the current application folder with any trailing separator
     * removed, followed by " 7.5".
     */
    private String mNewApplicationFolder;

    /**
     * Server mode hides trial extension, changes the expiry texts and makes Cancel or closing
     * report a server connection failure instead of exiting.
     */
    private boolean mServer;

    public LicenseExpiredDialog(JFrame frame, boolean isTrial, boolean server,
            boolean showExtendTrialButton) {
        // A server dialog never offers trial extension, whatever the caller passes.
        mShowExtendTrial = showExtendTrialButton && !server;
        mServer = server;
        mUI = frame;
        mTrial = isTrial;
        // The bundle must be loaded before the build calls below, since each of them reads strings
        // from it.
        mStrBundle = Application.getResourceBundle();
        // SetGridAndTitle runs first because it installs the BorderLayout that the WEST, CENTER
        // and SOUTH adds in the next calls depend on.
        SetGridAndTitle();
        SetImage();
        SetMainPanel(DialogPanel());
        // SetButtonPanel creates fresh button instances, so the listener registrations below must
        // follow it or they would attach to discarded buttons.
        SetButtonPanel();
        // Modal, so the setVisible(true) in ShowDialog blocks its caller until this dialog is
        // hidden or disposed.
        setModal(true);
        // Outside server mode Cancel ends the whole process with status 0. In server mode the
        // dialog is disposed and the server-connection failure handler runs instead.
        mCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!mServer) {
                    AbstractApplication.Exit(0);
                } else {
                    LicenseExpiredDialog.this.dispose();
                    AbstractApplication.HandleServerConnectionFailed(true, false, true, true);
                }
            }
        });

        // Closing the window from its title bar takes the same two paths as Cancel, so the dialog
        // cannot be dismissed without one of them.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                if (!mServer) {
                    AbstractApplication.Exit(0);
                } else {
                    LicenseExpiredDialog.this.dispose();
                    AbstractApplication.HandleServerConnectionFailed(true, false, true, true);
                }
            }
        });

        mPurchase.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                UserInterface.OpenPurchaseURL();
            }
        });
        // The dialog is hidden only when registration succeeds. Only a non-server install then
        // reloads the license and starts the application; in server mode the dialog is simply
        // hidden.
        mRegister.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                RegisterDialog registerDialog = new RegisterDialog(mServer, mUI, false);
                if (registerDialog.register()) {
                    LicenseExpiredDialog.this.setVisible(false);
                    if (!mServer) {
                        LicenseManager.reloadLicense();
                        AdvancedWebRanking.StartApplication();
                    }
                }
            }
        });

        // This is the same condition SetButtonPanel uses to decide whether the free-license button
        // is added, so the listener is registered only when the button is shown.
        if (!mServer && mTrial && !AbstractApplication.IsRemoteDatabaseAccess()) {
            mFree.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    RegisterFreeLicense registerFree = new RegisterFreeLicense();
                    // The free-license check returns an int code. The values -4, -3, -2 and -5
                    // each show a message and leave the dialog open; any other value is taken as
                    // success.
                    if (registerFree.GetFreeLicense()) {
                        int result = LicenseManager
                                .checkFreeLicense(AbstractApplication.GetDefaultProxySettings());
                        switch (result) {
                            case -4:
                                JOptionPane.showMessageDialog(
                                        LicenseExpiredDialog.this,
                                        mStrBundle.getString("getlic.err.download"));
                                break;

                            // For -3, proxy advice is appended to the download error only when the
                            // default proxy settings have a proxy enabled.
                            case -3:
                                String errmsg = mStrBundle.getString("getlic.err.download");
                                if (Application.GetDefaultProxySettings().isEnabled()) {
                                    errmsg += "\n" + mStrBundle.getString("reg.proxy.senderror.info");
                                }

                                JOptionPane.showMessageDialog(LicenseExpiredDialog.this, errmsg,
                                        mStrBundle.getString("error"), JOptionPane.ERROR_MESSAGE);
                                break;

                            case -2:
                                JOptionPane.showMessageDialog(
                                        LicenseExpiredDialog.this,
                                        mStrBundle.getString("getlic.err.id"),
                                        mStrBundle.getString("error"), JOptionPane.ERROR_MESSAGE);
                                break;

                            case -5:
                                JOptionPane.showMessageDialog(LicenseExpiredDialog.this,
                                        mStrBundle.getString("proxyauth1"),
                                        mStrBundle.getString("error"), JOptionPane.ERROR_MESSAGE);
                                break;

                            // Success path: the stored license id is set to an empty string before
                            // the reload. A confirmation box is then shown, the dialog hidden and
                            // the application started.
                            default:
                                LicenseManager.setLicenseId("");
                                LicenseManager.reloadLicense();
                                new EvaluationAboutBox().show(
                                        LocalizedStrings.getString(mStrBundle, "getlic.ok.title"),
                                        LocalizedStrings.getString(mStrBundle, "getlic.ok.msg")); //$NON-NLS-1$ //$NON-NLS-2$
                                LicenseExpiredDialog.this.setVisible(false);
                                AdvancedWebRanking.StartApplication();
                        }
                    }
                }
            });
        }

        // The extend button works by license kind. For an expired paid license it swaps the
        // dialog's contents for the ten-day offer; for an expired evaluation it asks for a code.
        mExtendTrial.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!mTrial) {
                    // Both the content pane and the reused button panel are emptied first.
                    // Otherwise the old image, message and buttons would stay in the containers
                    // next to the rebuilt ones.
                    getContentPane().removeAll();
                    mButtonPanel.removeAll();
                    SetGridAndTitle();
                    SetImage();
                    JPanel mainPan = Dialog10DayTrialPanel();
                    SetMainPanel(mainPan);
                    Set10DayTrialButtonPanel();
                    LicenseExpiredDialog.this.repaint();
                    mainPan.repaint();
                    mButtonPanel.repaint();
                    // revalidate makes the layouts recompute for the newly added children; repaint
                    // alone would only redraw the stale layout.
                    mainPan.revalidate();
                    mButtonPanel.revalidate();
                } else {
                    JLabel support = new JLabel("http://www.product-site.example/support.html");
                    support.setForeground(Color.blue.darker());
                    support.addMouseListener(new HyperlinkMouseHandler(support, AbstractApplication.GetBrowserOpener(),
                            "http://www.product-site.example/support.html"));

                    // The input dialog stacks an explanation, a clickable support label and a
                    // prompt above its text field.
                    Object[] customMsg = {
                            new JLabel(AbstractDialogBase.SetHTMLTags(LocalizedStrings.getString(mStrBundle,
                                    "extend.trial.message"), false)), // $NON-NLS-1$
                            support,
                            new JLabel(LocalizedStrings.getString(mStrBundle, "extend.trial"))}; // $NON-NLS-1$
                    String bookName = JOptionPane.showInputDialog(LicenseExpiredDialog.this, customMsg,
                            LocalizedStrings.getString(mStrBundle, "extend.trial.title"), JOptionPane.PLAIN_MESSAGE);
                    // Null means the prompt was cancelled and an empty string means nothing was
                    // entered; both leave the dialog as it is.
                    if (bookName != null && bookName.length() != 0) {
                        // Only trimmed input exactly equal to this fixed code requests a trial
                        // license; any other text shows the invalid-id message.
                        if (bookName.trim().equals("ab4c13d32ef120d0f86704e81cae6d01")) {
                            Preferences prefs = Preferences.userNodeForPackage(Application.class);
                            String email = prefs.get("TrialLicenseEmail", "");
                            // Name and email come from user preferences under the Application
                            // package node and default to empty. The request's return value is not
                            // used; whether it worked is decided afterwards by verifyLicense on
                            // the reloaded license.
                            LicenseManager.requestTrialLicense(prefs.get("TrialLicenseName", ""),
                                    email, 2, AbstractApplication.GetDefaultProxySettings());

                            LicenseManager.reloadLicense();
                            if (LicenseManager.verifyLicense()) {
                                LicenseExpiredDialog.this.setVisible(false);
                                AdvancedWebRanking.StartApplication();
                            } else {
                                JOptionPane.showMessageDialog(LicenseExpiredDialog.this,
                                        LocalizedStrings.getString(mStrBundle, "invalid.license.retrieved"));
                            }

                        } else
                            JOptionPane.showMessageDialog(LicenseExpiredDialog.this,
                                    LocalizedStrings.getString(mStrBundle, "getlic.err.id1"));
                    }
                }
            }
        });
    }

    /**
     * Returns the general maintenance page when no license id is stored. Otherwise it returns a
     * customer page with the raw id as its key parameter, so an id of ABC123 yields a page ending
     * in key=ABC123.
     */
    public static String GetMantenanceURL()
    {
        String licenseId = LicenseManager.getLicenseId();
        if (licenseId.length() == 0)
            return "http://www.product-site.example/maintenance-plans.html";
        return "http://www.product-site.example/custinfo.php?key=" + licenseId;
    }

    /**
     * Adds the panel to the CENTER region of the BorderLayout that SetGridAndTitle installed.
     */
    private void SetMainPanel(JPanel mainPan) {
        getContentPane().add(mainPan, BorderLayout.CENTER);
    }

    /**
     * Lays out a right-aligned row in this order: purchase, free license, register, extend, a
     * 9-pixel gap and cancel. A sunken separator sits above the row. The free-license button
     * appears only for a local evaluation without remote database access.
     */
    private void SetButtonPanel() {
        FlowLayout fl;
        fl = new FlowLayout(FlowLayout.RIGHT, 3, 0);

        mButtonPanel.setLayout(fl);
        mButtonPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);

        mPurchase.setText(mStrBundle.getString("trial.purchase"));
        SetButtonAlignment(mPurchase);
        mButtonPanel.add(mPurchase);

        if (!mServer && mTrial && !AbstractApplication.IsRemoteDatabaseAccess()) {
            mFree.setText(mStrBundle.getString("free.license"));
            SetButtonAlignment(mFree);
            mButtonPanel.add(mFree);
        }
        // A new register button replaces the field's initial instance; the constructor wires this
        // one afterwards.
        mRegister = new JButton(mStrBundle.getString("register.menu"));
        SetButtonAlignment(mRegister);
        mButtonPanel.add(mRegister);

        // The extend button's label depends on license kind: "ext.trial" for evaluations and
        // "ten.day.trial" for paid licenses.
        if (mTrial)
            mExtendTrial = new JButton(
                    LocalizedStrings.getString(mStrBundle, "ext.trial")); // $NON-NLS-1$
        else {
            mExtendTrial = new JButton(LocalizedStrings.getString(mStrBundle, "ten.day.trial")); //$NON-NLS-1$

        }

        SetButtonAlignment(mExtendTrial);
        mButtonPanel.add(mExtendTrial);
        // Visibility first follows mShowExtendTrial. For evaluations the button is also hidden
        // when LicenseManager reports the alternate path in use, a flag that the Next action of
        // the ten-day flow switches on.
        mExtendTrial.setVisible(mShowExtendTrial);
        if (mTrial) {
            if (LicenseManager.isUseAlternatePath())
                mExtendTrial.setVisible(false);
        }


        // A fixed 9-pixel spacer keeps Cancel apart from the other buttons.
        Component hstrut = Box.createRigidArea(new Dimension(9, 0));
        mButtonPanel.add(hstrut);

        mCancel = new JButton(UserInterface.cancelLabel);
        SetButtonAlignment(mCancel);
        mButtonPanel.add(mCancel);

        JPanel p = new JPanel(new BorderLayout(0, 3));
        p.add(new SunkenSeparator(), BorderLayout.NORTH);
        p.add(mButtonPanel, BorderLayout.CENTER);

        getContentPane().add(p, BorderLayout.SOUTH);
    }

    /**
     * Shared styling for every dialog button: the DialogBase text font, centered text and right
     * alignment.
     */
    private void SetButtonAlignment(JButton b) {
        b.setFont(DialogBase.textFont);
        b.setVerticalTextPosition(SwingConstants.TOP);
        b.setHorizontalTextPosition(JButton.CENTER);
        b.setVerticalAlignment(SwingConstants.CENTER);
        b.setAlignmentX(Component.RIGHT_ALIGNMENT);
    }

    /**
     * Installs a BorderLayout with 3-pixel gaps and a 5-pixel empty border. It runs again after
     * removeAll when the dialog switches to the ten-day view. The cast works because a JDialog's
     * default content pane is a JPanel.
     */
    private void SetGridAndTitle() {
        getContentPane().setLayout(new BorderLayout(3, 3));
        JPanel jc = (JPanel) getContentPane();
        jc.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        String exptitle = null;
        if(!mTrial){
            exptitle=LocalizedStrings.getString(mStrBundle, "license.expired.title"); // $NON-NLS-1$
        }else{
            exptitle=LocalizedStrings.getString(mStrBundle, "trial.title"); // $NON-NLS-1$

        }
        setTitle(exptitle);
    }

    /**
     * The image is loaded through the system class loader. It is wrapped in a panel at NORTH so it
     * stays pinned to the top of the WEST region instead of stretching with the dialog height.
     */
    private void SetImage() {
        String imgres = "com/evdevel/ui/images/" + "step4.png";// $NON-NLS-1$ //$NON-NLS-2$
        URL imgurl = ClassLoader.getSystemResource(imgres);
        ImageIcon icon = new ImageIcon(imgurl);
        JLabel tfoto = new JLabel();
        tfoto.setIcon(icon);
        tfoto.setBorder(BorderFactory.createLineBorder(Color.black));
        tfoto.setHorizontalAlignment(SwingConstants.LEFT);
        tfoto.setAlignmentX(Component.LEFT_ALIGNMENT);
        tfoto.setVerticalAlignment(SwingConstants.TOP);

        JPanel p = new JPanel(new BorderLayout());
        p.add(tfoto, BorderLayout.NORTH);
        getContentPane().add(p, BorderLayout.WEST);
    }

    /**
     * Builds the dialog's panel
     *
     * @return builded panel
     */
    private JPanel DialogPanel() {
        // All rows use column 0 and move down one gridy at a time. A 15-pixel left inset indents
        // plain text and a 30-pixel inset indents the link rows.
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 3, 5));
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 15, 3, 3);
        panel.add(Box.createVerticalStrut(10), gbc);

        // Paid license expired: the expiration Julian day from LicenseManager is converted to a
        // Gregorian date and formatted with the application's date formatter into the bold
        // heading.
        if (!mTrial) {
            JulianDay evalDay = new JulianDay(LicenseManager.getExpirationDay());
            Date d = evalDay.GetGregorianDate();
            String str = Application.GetDateFormatter().format(d);
            String s = LocalizedStrings.format(mStrBundle, "license.expired", str); // $NON-NLS-1$
            JLabel label = new JLabel("<html><b>" + s + "</b></html>");
            gbc.gridy++;
            panel.add(label, gbc);

            gbc.gridy++;
            panel.add(Box.createVerticalStrut(5), gbc);

            JLabel expired = new JLabel(UserInterface.wrapHtml(LocalizedStrings.getString(
                    Application.getResourceBundle(), "license.expired2")));
            gbc.gridy++;
            panel.add(expired, gbc);

            gbc.gridy++;
            panel.add(Box.createVerticalStrut(10), gbc);

            // gridy is advanced here and again before the add below, leaving one row index empty;
            // GridBagLayout gives a row with no components no height.
            gbc.gridy++;
            gbc.insets = new Insets(0, 30, 3, 3);
            // Each link label is colored like a hyperlink and, on click, opens its page through
            // the application's browser opener.
            JLabel whyRenew = new JLabel(
                    LocalizedStrings.getString(Application.getResourceBundle(), "why.renew"));
            whyRenew.setForeground(Color.blue.darker());
            whyRenew.addMouseListener(new HyperlinkMouseHandler(whyRenew, Application
                    .GetBrowserOpener(), kWhyMaintenanceURL));

            gbc.gridy++;
            panel.add(whyRenew, gbc);

            JLabel purchase = new JLabel(LocalizedStrings.getString(Application.getResourceBundle(),
                    "maintenance.purchase"));
            purchase.setForeground(Color.blue.darker());
            // The purchase link uses GetMantenanceURL, so it carries the license id whenever one
            // is stored.
            purchase.addMouseListener(new HyperlinkMouseHandler(purchase, Application
                    .GetBrowserOpener(), GetMantenanceURL()));

            gbc.gridy++;
            panel.add(purchase, gbc);

            JLabel getMaintenance = new JLabel(LocalizedStrings.getString(
                    Application.getResourceBundle(), "about.maintenance"));
            getMaintenance.setForeground(Color.blue.darker());
            getMaintenance.addMouseListener(new HyperlinkMouseHandler(getMaintenance, Application
                    .GetBrowserOpener(), kMaintenanceURL));

            gbc.gridy++;
            panel.add(getMaintenance, gbc);

            s = mStrBundle.getString("license.expired3");

            JLabel expired2 = new JLabel(UserInterface.wrapHtml(s));
            // The left inset goes back to the 15-pixel text indent before the closing paragraph.
            gbc.insets = new Insets(0, 15, 3, 3);
            gbc.gridy++;
            panel.add(Box.createVerticalStrut(10), gbc);

            gbc.gridy++;
            panel.add(expired2, gbc);

            // Glue with weighty 1 takes up spare vertical space so the rows above stay packed at
            // the top.
            gbc.gridy++;
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;
            gbc.fill = GridBagConstraints.BOTH;
            panel.add(Box.createGlue(), gbc);

        } else {

            // Evaluation expired. The desktop heading includes the trial count from
            // LicenseManager. The server variant adds a red warning line above the heading and
            // uses server-specific texts.
            String s = null;
            JLabel trialTxt1=null;
            JLabel trialTxt2=null;
            JLabel licence1=null;
            JLabel licence2=null;
            if (!mServer) {
                s = LocalizedStrings.format(mStrBundle, "trial.expired", Integer
                        .toString(LicenseManager.getTrialCount())); // $NON-NLS-1$
                trialTxt2 = new JLabel("<html><b>" + s + "</b></html>");
                s = LocalizedStrings.getString(mStrBundle, "trial.expire.p1");
            } else {
                s = LocalizedStrings.getString(mStrBundle, "trial.server.expired");
                trialTxt1 = new JLabel("<html><b><font color=red>" + LocalizedStrings.getString(mStrBundle, "server.expired.message")+"</font></b></html>");
                trialTxt2 = new JLabel("<html>" + s+"</html>");
                s = LocalizedStrings.getString(mStrBundle, "trial.expire.server.p1");
            }
            // trialTxt1 is set only in the server branch, so the red warning row exists only for
            // server dialogs.
            if (trialTxt1 != null) {
                gbc.gridy++;
                panel.add(trialTxt1, gbc);
            }

            gbc.gridy++;
            panel.add(trialTxt2, gbc);

            gbc.gridy++;
            panel.add(Box.createVerticalStrut(5), gbc);

            JLabel trialExpire1 = new JLabel(UserInterface.wrapHtml(s));
            gbc.gridy++;
            panel.add(trialExpire1, gbc);

            gbc.gridy++;
            panel.add(Box.createVerticalStrut(5), gbc);

            gbc.insets = new Insets(0, 30, 3, 3);
            // The purchase link's text key differs between server and desktop; the other three
            // links are the same in both.
            licence1 = new JLabel(LocalizedStrings.getString(Application.getResourceBundle(),
                    mServer ? "app.server.purchase" : "app.purchase"));
            licence1.addMouseListener(new HyperlinkMouseHandler(licence1, Application
                    .GetBrowserOpener(), "http://www.product-site.example/purchase.html"));
            gbc.gridy++;
            panel.add(licence1, gbc);
            licence2 = new JLabel(LocalizedStrings.getString(Application.getResourceBundle(),
                    "why.purchase"));
            licence2.addMouseListener(new HyperlinkMouseHandler(licence2, Application
                    .GetBrowserOpener(), "http://www.product-site.example/testimonials.html"));
            gbc.gridy++;
            panel.add(licence2, gbc);
            JLabel licence3 = new JLabel(LocalizedStrings.getString(Application.getResourceBundle(),
                    "lic.policy"));
            licence3.addMouseListener(new HyperlinkMouseHandler(licence3, Application
                    .GetBrowserOpener(), "http://www.product-site.example/licenses.html"));
            gbc.gridy++;
            panel.add(licence3, gbc);
            JLabel licence4 = new JLabel(LocalizedStrings.getString(Application
                    .getResourceBundle(), "faq"));
            licence4.addMouseListener(new HyperlinkMouseHandler(licence4, Application
                    .GetBrowserOpener(), "http://www.product-site.example/faqs.html"));
            gbc.gridy++;
            panel.add(licence4, gbc);
            gbc.insets = new Insets(0, 15, 3, 3);
            gbc.gridy++;
            panel.add(Box.createVerticalStrut(5), gbc);
            s = LocalizedStrings.getString(mStrBundle, "trial.expire.p2");
            JLabel trialExpire2 = new JLabel(UserInterface.wrapHtml(s));
            gbc.gridy++;
            panel.add(trialExpire2, gbc);
            gbc.gridy++;
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;
            gbc.fill = GridBagConstraints.BOTH;
            panel.add(Box.createGlue(), gbc);
        }

        // Both branches already end with glue. This extra row, also weighted 1 vertically, shares
        // any spare height with that glue.
        gbc.gridy++;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(Box.createGlue(), gbc);

        return panel;
    }

    /**
     * Shows the dialog.
     */
    public void ShowDialog() {
        // pack computes the preferred height, then the width is forced to 500 pixels while keeping
        // that height. Because the dialog is modal, setVisible blocks until it is hidden or
        // disposed.
        pack();
        setSize(500, getHeight());
        setLocationRelativeTo(UserInterface.getMainFrame());
        setVisible(true);
    }

    /**
     * Builds the button row for the ten-day view: Next, then a 9-pixel gap, then a new Cancel.
     * Their listeners are attached here because these buttons are wired only after the constructor
     * has finished.
     */
    private void Set10DayTrialButtonPanel() {

        FlowLayout flowLayout = new FlowLayout(FlowLayout.RIGHT, 3, 0);

        mButtonPanel.setLayout(flowLayout);
        mButtonPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);

        mNext.setText(mStrBundle.getString("skip.tutorial"));
        SetButtonAlignment(mNext);
        mButtonPanel.add(mNext);

        Component hstrut = Box.createRigidArea(new Dimension(9, 0));
        mButtonPanel.add(hstrut);

        // A new Cancel instance replaces the constructor's one. Its listener below always exits,
        // with no server branch.
        mCancel = new JButton(mStrBundle.getString("button.cancel"));

        SetButtonAlignment(mCancel);
        mButtonPanel.add(mCancel);

        JPanel p = new JPanel(new BorderLayout(0, 3));
        p.add(new SunkenSeparator(), BorderLayout.NORTH);
        p.add(mButtonPanel, BorderLayout.CENTER);
        getContentPane().add(p, BorderLayout.SOUTH);


        mCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractApplication.Exit(0);
            }
        });
        mNext.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The new folder name is built from the current one, so a folder ending in "App"
                // plus a separator becomes "App 7.5".
                mNewApplicationFolder = Application.GetApplicationFolder();
                if (mNewApplicationFolder.endsWith(File.separator))
                    mNewApplicationFolder = mNewApplicationFolder.substring(0, mNewApplicationFolder.length() - 1);
                mNewApplicationFolder += " " + "7.5";

                ProxySettings pSettings = Application.GetDefaultProxySettings();
                // Setting the alternate-path flag here is what later hides the evaluation extend
                // button in SetButtonPanel.
                LicenseManager.setUseAlternatePath(true);
                Application.SetApplicationFolder(mNewApplicationFolder, false);
                Application.SetNewProjectLocation();
                Application.configureLogging(false, false);
                Application.SetUnzipDemo();
                // The default proxy settings get mode -1 and are saved through the application
                // storage as the only entry in the proxy list.
                pSettings.setProxyMode(-1);
                Vector vProxy = new Vector();
                vProxy.add(pSettings);

                AbstractApplication.GetApplicationStorage().saveProxies(vProxy);

                // Requests a trial license with type argument 1, using the stored name and email
                // (empty if missing); the evaluation extend path passes 2.
                Preferences prefs = Preferences.userNodeForPackage(Application.class);
                String email = prefs.get("TrialLicenseEmail", "");
                int errorCode = LicenseManager.requestTrialLicense(prefs.get("TrialLicenseName", ""),
                        email, 1, AbstractApplication.GetDefaultProxySettings());

                // A zero code reloads the license and starts the application. A non-zero code
                // shows a message for -4, -3 and -5 and nothing for other values, and every
                // non-zero code then opens the full customer-info form in online proxy mode.
                if (errorCode != 0) {
                    switch (errorCode) {
                        case -4:
                            JOptionPane.showMessageDialog(LicenseExpiredDialog.this,
                                    mStrBundle.getString("getlic.err.download"));

                            break;
                        case -3:
                            // For -3, the connection message chosen depends on whether the default
                            // settings have a proxy enabled.
                            if (Application.GetDefaultProxySettings().isEnabled())
								JOptionPane.showMessageDialog(
								        LicenseExpiredDialog.this, LocalizedStrings.getString(
								                mStrBundle, "error.connecting1"));
							else
								JOptionPane.showMessageDialog(LicenseExpiredDialog.this,
								        LocalizedStrings.getString(mStrBundle, "error.connecting"));

                            break;

                        case -5:
                            JOptionPane.showMessageDialog(LicenseExpiredDialog.this,
                                    mStrBundle.getString("proxyauth1"));
                            break;

                        default:
                            break;
                    }
                    CustomerInfoDialog.setFullForm(true);
                    ProxySettingsDialog.setOnlineMode(true);
                    LicenseExpiredDialog.this.setVisible(false);
                    new CustomerInfoDialog();
                } else {
                    LicenseManager.reloadLicense();
                    LicenseExpiredDialog.this.setVisible(false);
                    AdvancedWebRanking.StartApplication();
                }
            }
        });
    }

    /**
     * Builds the message panel for the paid-license ten-day offer: a bold heading formatted with
     * "7.5", then three wrapped paragraphs separated by 5-pixel struts. It uses the same
     * single-column grid and 15-pixel indent as DialogPanel.
     */
    private JPanel Dialog10DayTrialPanel() {
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(10, 5, 3, 5));
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 15, 3, 3);
        panel.add(Box.createVerticalStrut(10), gbc);

        String s = LocalizedStrings.format(mStrBundle, "extend.ten.more.days", "7.5");

        JLabel label = new JLabel("<html><b>" + s + "</b</html>");
        gbc.gridy++;
        panel.add(label, gbc);

        gbc.gridy++;
        panel.add(Box.createVerticalStrut(5), gbc);

        JLabel trialExpire1 = new JLabel(UserInterface.wrapHtml(LocalizedStrings.getString(
                                Application.getResourceBundle(),
                                "maintenance.expire.10days.p1")));

        gbc.gridy++;
        panel.add(trialExpire1, gbc);

        gbc.gridy++;
        panel.add(Box.createVerticalStrut(5), gbc);

        JLabel trialExpire2 = new JLabel(UserInterface.wrapHtml(LocalizedStrings.getString(
                                Application.getResourceBundle(),
                                "maintenance.expire.10days.p2")));

        gbc.gridy++;
        panel.add(trialExpire2, gbc);

        gbc.gridy++;
        panel.add(Box.createVerticalStrut(5), gbc);

        JLabel trialExpire3 = new JLabel(UserInterface.wrapHtml(LocalizedStrings.getString(
                                Application.getResourceBundle(),
                                "maintenance.expire.10days.p3")));

        gbc.gridy++;
        panel.add(trialExpire3, gbc);

        gbc.gridy++;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        // Final glue with weighty 1 absorbs spare height so the paragraphs stay at the top of the
        // CENTER region.
        panel.add(Box.createGlue(), gbc);


        return panel;
    }

}
