/*
 * Runs the login step as a modal dialog. The constructor builds the form, shows it and blocks in
 * setVisible until DoOk or DoCancel hides it; after that the caller can read GetCancelPressed.
 * DoOk sends the user name and a hash of the typed password to ApplicationStorage.loginUser. On
 * success it installs the returned user, access group and server session in the application. The
 * last user name, and the password when the box is checked, are kept in the Preferences node of
 * the given class's package and prefilled next time. A shared, undecorated, zero-size frame owns
 * the dialog and carries its title and icon.
 */
package com.evdevel.ui.profiles;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.ServerSessionHelper;
import com.evdevel.ApplicationStorage;
import com.evdevel.ui.SunkenSeparator;
import com.evdevel.util.Crypto;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.Messages;
import com.evdevel.util.PasswordUtil;
import com.evdevel.util.ServerAccessData;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public final class UserLogin extends JDialog
  {
    /**
     * Order matters here. Loading progress is stopped first, and the owner frame gets its title
     * before BuildFrame. The owner frame is shown before the dialog. The focus thread is started
     * before the final setVisible, which blocks because the dialog is modal.
     */
    public UserLogin(Class Loader, ApplicationStorage Storage, boolean IsRemote)
      {
        super(mFalseFrame, "", true);

        AbstractApplication.StopReadingProgress();

        mIsRemote = IsRemote;

        mTitle = Messages.getMessage(AbstractApplication.GetResourceBundle(), "mf.title") + " - " + Messages.getMessage(AbstractApplication.GetResourceBundle(), "login.dialog.title") + " - ";
        // A remote login ends the title with host:port; for example, server srv on port 8080 gives
        // " - srv:8080". A local login ends it with the local.login text instead.
        if(IsRemote)
          mTitle += AbstractApplication.GetApplicationServer() + ":" + AbstractApplication.GetApplicationServerPort();
        else
          mTitle += Messages.getMessage(AbstractApplication.GetResourceBundle(), "local.login");

        mFalseFrame.setTitle(mTitle);
        setTitle(mTitle);

        mStorage = Storage;
        mLoader = Loader;

        // In standalone mode, closing the window without a successful OK exits the application;
        // otherwise closing the window always exits the application.
        if(DisplayUtil.isStandalone())
          {
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            addWindowListener(new WindowAdapter()
              {
                public void windowClosing(WindowEvent e)
                  {
                    // mOkPressed stays true after OK unless the login was rejected as invalid, so
                    // closing after a failed attempt still exits.
                    if(!mOkPressed)
                      AbstractApplication.Exit(0);
                  }
              });
          }
        else
          {
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            addWindowListener(new WindowAdapter()
              {
                public void windowClosing(WindowEvent e)
                  {
                    AbstractApplication.Exit(0);
                  }
              });
          }

        BuildFrame();

        mFalseFrame.setVisible(true);

        pack();
        // pack sets the height from the content, and the width is then fixed at 395 pixels.
        setSize(395, getHeight());

        // center dialog on screen
        Dimension scrnSize =Toolkit.getDefaultToolkit().getScreenSize();
        // For example, a 1920x1080 screen and a 395x250 dialog give the location (762, 415), since
        // integer division drops the half pixel.
        setLocation((scrnSize.width - getWidth()) / 2, (scrnSize.height - getHeight()) / 2);

        // Set initial focus shortly after the dialog is shown
        Thread RunThread = new Thread()
          {
            // The 200 ms wait runs on its own thread, and the focus change is then posted to the
            // event thread. This is needed because the modal setVisible below blocks the
            // constructor until the dialog closes.
            public void run()
              {
                try
                  {
                    sleep(200);
                  }
                catch(InterruptedException ie)
                  { }
                SwingUtilities.invokeLater(new Runnable()
                  {
                    public void run()
                      {
                        // mLastUserName was read in BuildFrame with a default of "Administrator".
                        // The name is filled in and the cursor is placed in the password field.
                        if(mLastUserName != null)
                          {
                            mUserName.setText(mLastUserName);
                            mPassword.requestFocus();
                          }
                        else
                          mUserName.requestFocus();
                      }
                  });
              }
          };
        RunThread.start();

        setVisible(true);
      }

    /**
     * Lays out the icon on the left and the explanation labels on top. Below them is a two-column
     * grid for name and password, with the remember checkbox spanning both columns. OK and Cancel
     * sit at the bottom under a separator. Also loads the stored name and password, and always
     * returns true.
     */
    private boolean BuildFrame()
      {
        JPanel MainPanel = (JPanel)getContentPane();
        MainPanel.setLayout(new BorderLayout());
        MainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JLabel lblUserName = new JLabel(Messages.getMessage(AbstractApplication.GetResourceBundle(), "pref.tab.proxy.user"));
        JLabel lblPassword = new JLabel(Messages.getMessage(AbstractApplication.GetResourceBundle(), "pref.tab.proxy.pass"));

        mOk = new JButton(Messages.getMessage(AbstractApplication.GetResourceBundle(), "user.login.ok"));

        mUserName = new JTextField(10);

        mRememberPass = new JCheckBox(Messages.getMessage(AbstractApplication.GetResourceBundle(), "remember.pass"));
        // A stored password that decrypts fills the password field and pre-checks the remember
        // box. An absent or undecryptable one leaves both empty.
        String pass = LoadLastSavedPass();
        mRememberPass.setSelected(pass != null);
        // Falls back to "Administrator" when no name has been saved yet.
        mLastUserName = Preferences.userNodeForPackage(mLoader).get("LastUserName", "Administrator");

        mPassword = new JPasswordField(10);
        // Pressing Enter in the password field submits, the same as OK.
        mPassword.addActionListener(new ActionListener()
          {
          public void actionPerformed(ActionEvent e)
            {
              DoOk();
            }
          });
        if(pass != null)
          mPassword.setText(pass);

        mCancel = new JButton(Messages.getMessage(AbstractApplication.GetResourceBundle(), "button.cancel"));

        mOk.addActionListener(new ActionListener()
          {
            public void actionPerformed(ActionEvent e)
              {
                DoOk();
              }
          });

        mCancel.addActionListener(new ActionListener()
          {
            public void actionPerformed(ActionEvent e)
              {
                DoCancel();
              }
          });

        JPanel BottomPanel = new JPanel(new BorderLayout());
        JPanel ButtonsPanel = new JPanel(new FlowLayout());
        BottomPanel.add(ButtonsPanel, BorderLayout.SOUTH);
        BottomPanel.add(new SunkenSeparator(), BorderLayout.NORTH);
        ButtonsPanel.add(mOk);
        ButtonsPanel.add(mCancel);
        // The buttons take no keyboard focus, so focus stays among the fields and the checkbox.
        mOk.setFocusable(false);
        mCancel.setFocusable(false);

        MainPanel.add(BottomPanel, BorderLayout.SOUTH);

        JPanel CenterPanel = new JPanel(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(0, 0, 3, 3);

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        CenterPanel.add(lblUserName, gbc);

        gbc.gridx ++;
        gbc.anchor = GridBagConstraints.WEST;
        CenterPanel.add(mUserName, gbc);

        gbc.gridy ++;
        gbc.gridx = 0;
        gbc.anchor = GridBagConstraints.WEST;
        CenterPanel.add(lblPassword, gbc);

        gbc.gridx ++;
        gbc.anchor = GridBagConstraints.WEST;
        CenterPanel.add(mPassword, gbc);

        gbc.gridy ++;
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.WEST;
        CenterPanel.add(mRememberPass, gbc);

        gbc.gridy ++;
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        // A glue cell with weightx 1.0 in the last row absorbs the spare width, keeping labels and
        // fields packed to the left.
        CenterPanel.add(Box.createGlue(), gbc);

        JPanel MainCenterPanel = new JPanel(new BorderLayout());
        MainCenterPanel.add(CenterPanel, BorderLayout.CENTER);

        CenterPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

        MainPanel.add(MainCenterPanel, BorderLayout.CENTER);

        // panel for explanation with html labels
        JPanel ExplPanel = new JPanel(new BorderLayout(0, 3));
        ExplPanel.setBorder(BorderFactory.createEmptyBorder(3, 10, 3, 10));
        ExplPanel.add(mExplainLabel1, BorderLayout.NORTH);
        ExplPanel.add(mExplainLabel2, BorderLayout.SOUTH);
        ExplPanel.add(new SunkenSeparator(), BorderLayout.CENTER);
        MainCenterPanel.add(ExplPanel, BorderLayout.NORTH);

        JLabel lblIcon = new JLabel(mIcon);
        lblIcon.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3), BorderFactory.createLineBorder(new JSeparator().getForeground())));
        MainPanel.add(lblIcon, BorderLayout.WEST);

        return true;
      }

    /**
     * True after a server-reported error or a remote cancel. It stays false after a successful
     * login.
     */
    public boolean GetCancelPressed()
      {
        return mCancelPressedStatus;
      }

    /**
     * The name and the remember-password choice are saved before the login is attempted, so they
     * persist even when the login fails.
     */
    private void DoOk()
      {
        mOkPressed = true;

        Preferences.userNodeForPackage(mLoader).put("LastUserName", mUserName.getText());
        SavePassword(mRememberPass.isSelected() ? new String(mPassword.getPassword()) : null);

        ServerAccessData Sad;

        try
          {
            // Only PasswordUtil.hash of the typed password is passed on. A ConfigurationException
            // is reported with the configured server and port and then leads to DoCancel, which
            // exits the application in local mode.
            Sad = mStorage.loginUser(mUserName.getText(), PasswordUtil.hash(new String(mPassword.getPassword())));
          }
        catch(ConfigurationException ce)
          {
            JOptionPane.showMessageDialog(this, Messages.getMessage(AbstractApplication.GetResourceBundle(), "server.connect.failed", AbstractApplication.GetApplicationServer(), String.valueOf(AbstractApplication.GetApplicationServerPort())), Messages.getMessage(AbstractApplication.GetResourceBundle(), "error"), JOptionPane.ERROR_MESSAGE);
            DoCancel();
            return;
          }

        if(Sad == null)
          {
            JOptionPane.showMessageDialog(this, Messages.getMessage(AbstractApplication.GetResourceBundle(), "user.login.invalid"), Messages.getMessage(AbstractApplication.GetResourceBundle(), "warning"), JOptionPane.ERROR_MESSAGE);
            // Invalid credentials keep the dialog open and reset mOkPressed, so closing the dialog
            // now still exits in standalone mode.
            mOkPressed = false;
            return;
          }

        // A server error message is treated as a cancel: the flag is set and both windows are
        // hidden, ending the blocking setVisible without installing a user.
        if(Sad.GetErrorMessage() != null)
          {
            JOptionPane.showMessageDialog(this, Sad.GetErrorMessage(), Messages.getMessage(AbstractApplication.GetResourceBundle(), "warning"), JOptionPane.ERROR_MESSAGE);
            mCancelPressedStatus = true;
            setVisible(false);
            mFalseFrame.setVisible(false);
            return;
          }

        // User, access group and session are installed before the windows are hidden, so they are
        // in place when the constructor returns.
        AbstractApplication.SetUser(Sad.GetUserProfile());
        AbstractApplication.SetUserAccessGroup(Sad.GetAccessGroup());

        ServerSessionHelper.setSession(Sad);
        setVisible(false);
        mFalseFrame.setVisible(false);
      }

    /**
     * Local mode exits the application here. Remote mode marks the cancel, disposes the dialog and
     * hides the owner frame, so the constructor returns to its caller.
     */
    private void DoCancel()
      {
        if(!mIsRemote)
          AbstractApplication.Exit(0);

        mCancelPressedStatus = true;
        dispose();
        mFalseFrame.setVisible(false);
      }

    /**
     * A null value first removes the stored entry. The value is then passed to Crypto.encrypt, and
     * the result is stored under LastUserPassword1. If encrypt throws, the method returns without
     * writing.
     */
    private void SavePassword(String passVal)
      {
        Preferences prefs = Preferences.userNodeForPackage(mLoader);
        if(passVal == null)
          {
            prefs.remove("LastUserPassword1");
          }

        String s;
        try
          {
            s = Crypto.encrypt(passVal);
          }
        catch(Exception e)
          {
            return;
          }

        prefs.put("LastUserPassword1", s);
      }

    /**
     * Returns null when no entry exists or when Crypto.decrypt throws, so an unreadable entry
     * behaves like having no saved password.
     */
    private String LoadLastSavedPass()
      {
        Preferences prefs = Preferences.userNodeForPackage(mLoader);
        String e = prefs.get("LastUserPassword1", null);
        if(e == null)
          return null;

        String res = null;
        try
          {
            res = Crypto.decrypt(e);
          }
        catch(Exception ex)
          {
            return null;
          }

        return res;
      }

    /**
     * Loaded from the classpath through the system class loader.
     */
    private ImageIcon mIcon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/user-login.png"));
    private JLabel mExplainLabel1 = new JLabel("<html><body><b>" + Messages.getMessage(AbstractApplication.GetResourceBundle(), "user.login.sel.username") + "</b>" + "</html></body>");
    private JLabel mExplainLabel2 = new JLabel("<html><body>" + Messages.getMessage(AbstractApplication.GetResourceBundle(), "user.login.sel.desc") + "</html></body>");
    private JTextField mUserName;
    private JPasswordField mPassword;
    private JCheckBox mRememberPass;
    private JButton mOk, mCancel;
    private ApplicationStorage mStorage;
    /**
     * Only its package matters: it selects the Preferences node that holds the saved name and
     * password.
     */
    private Class mLoader;
    /**
     * Read by the standalone close listener to decide whether closing exits the application.
     */
    private boolean mOkPressed;
    private boolean mCancelPressedStatus;
    /**
     * False means a local login, where Cancel exits the application.
     */
    private boolean mIsRemote;
    private String mLastUserName = null;

    /**
     * Zero-size, undecorated, non-resizable owner for the dialog. Its icon is one of two logos
     * chosen by GetApplicationType, where 0 selects the first path.
     */
    private static class FalseFrame extends JFrame
      {
        public FalseFrame()
          {
            super(mTitle);

            Image ApplLogo = null;
            if(AbstractApplication.GetApplicationType() == 0)
                ApplLogo = Toolkit.getDefaultToolkit().createImage(ClassLoader.getSystemResource("com/evdevel/awebrank/ui/logo.png"));
            else
                ApplLogo = Toolkit.getDefaultToolkit().createImage(ClassLoader.getSystemResource("com/evdevel/linkmanager/ui/logo.png"));
            setIconImage(ApplLogo);

            setUndecorated(true);
            setSize(0, 0);
            setResizable(false);
          }
      }

    /**
     * Static, so a single owner frame serves every dialog instance. This class only shows and
     * hides it.
     */
    private static FalseFrame mFalseFrame;
    /**
     * Static because FalseFrame's constructor reads it. It is still null when the frame is built
     * at class load, so the real title is applied later with setTitle.
     */
    private static String mTitle;

    /**
     * Runs once when the class is initialized, before any constructor, so mFalseFrame exists when
     * the super call passes it as the owner.
     */
    static
      {
        if(mFalseFrame == null)
          mFalseFrame = new FalseFrame();
      }
  }
