/*
 * Shows the login dialog that sets the application's current user and access group from
 * credentials checked by a ReportSettings storage, in remote or local mode. The dialog is owned by
 * a static undecorated zero-size frame that carries the application icon and title. The
 * constructor builds the layout with BuildFrame and then shows the dialog; because the dialog is
 * modal, setVisible blocks until DoOk or DoCancel hides it, and callers then read
 * GetCancelPressed. The last user name and, when chosen, a password encrypted with DesCipher are
 * kept in the user Preferences node of the loader class's package. A static flag reports whether a
 * login is in progress.
 */
package com.evdevel.ui.profiles;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.LicenseManager;
import com.evdevel.ReportSettings;
import com.evdevel.ui.SunkenSeparator;
import com.evdevel.util.ServerAccessData;
import com.evdevel.util.DesCipher;
import com.evdevel.util.OsDetector;
import com.evdevel.util.LocalizedStrings;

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
   * Created once in the static block when the class loads, before any title exists, so each
   * constructor sets its title explicitly.
   */
  private static FalseFrame mFalseFrame= null;
  private static String mTitle;
  private boolean mIsRemote;
  /**
   * Set when a dialog is constructed and cleared only when a login succeeds or is cancelled; a
   * rejected login leaves it set while the dialog stays open.
   */
  private static boolean mUserLoginInProgress= false;

  static
  {
	if(mFalseFrame==null)
	  mFalseFrame= new FalseFrame();
  }
  
  private static class FalseFrame extends JFrame
  {
    public FalseFrame()
    {
  	  super(mTitle);
  	  Image image = null;
  	  // Application type 0 gets one logo image and every other type gets the other; the frame is
  	  // undecorated and zero-sized, so its icon and title are what it contributes.
  	  if (AbstractApplication.GetApplicationType() == 0)
      {
  		image = Toolkit.getDefaultToolkit().createImage(ClassLoader.getSystemResource("com/evdevel/ui/images/logo-awr.png"));
      }
  	  else
  	  {
  		image = Toolkit.getDefaultToolkit().createImage(ClassLoader.getSystemResource("com/evdevel/ui/images/logo-alm.png"));
  	  }	  		  		  	  
  	  setIconImage(image);
  	  setUndecorated(true);
  	  setSize(0,0);
  	  setResizable(false);
  	}
  }

  private ReportSettings mStorage;
  
  private JTextField mUserName;
  private JCheckBox mRememberPass;
  private JPasswordField mPassword;
  private JButton mOk, mCancel;
  /**
   * The package of this class selects the Preferences node used for the remembered user name and
   * password.
   */
  private Class mLoader;

  private ImageIcon mIcon= new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/user-login.png"));
  private JLabel mExplainLabel1= new JLabel("<html><body><b>"+LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"user.login.sel.username")+"</b></html></body>");
  private JLabel mExplainLabel2= new JLabel("<html><body>"+LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "user.login.sel.desc")+"</html></body>");
  private String mLastUserName= null;
  
  private boolean mOkPressed;
  
  /**
   * This is a create dialog for an application to ask the user to enter its username/password
   * Note that you must remember to exit the JVM if the login was cancelled! Also, there are two modes of
   * operation: remote and local.
   */
  public UserLogin(Class loader, ReportSettings storage, boolean isRemote)
  {
	super(mFalseFrame,"",true);
	mUserLoginInProgress= true;

	AbstractApplication.StopReadingProgress();	
	
	mIsRemote= isRemote;
	
	// In remote mode the title ends with the server and port joined by a colon, such as host:8080;
	// in local mode it ends with the localized local-login text.
	mTitle=LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"mf.title")+" - "+LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"login.dialog.title")+" - "+(isRemote?AbstractApplication.GetApplicationServer()+":"+AbstractApplication.GetApplicationServerPort():LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"local.login"));
    mFalseFrame.setTitle(mTitle);
    setTitle(mTitle);
    
    mStorage= storage;
    mLoader= loader;
    
    // On Java 1.6 or later the window is disposed on close and the application exits only if OK
    // was not pressed; older runtimes exit the JVM outright on close.
    if (OsDetector.isJava16OrLater())
    {
    	setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    	
    	addWindowListener(new WindowAdapter()
        {
          public void windowClosing(java.awt.event.WindowEvent e)
          {
        	if(!mOkPressed)
        	{
        	  AbstractApplication.Exit(0);	
        	}
          }
        });
    }
    else
    {
      setDefaultCloseOperation(JDialog.EXIT_ON_CLOSE);
    }    
	
    
    // BuildFrame must run before pack so that the preferred size reflects the components; it also
    // loads the remembered name and password.
    BuildFrame();
    
    mFalseFrame.setVisible(true);
    pack();
    setSize(395, getHeight());
    
    //Make this appear in the center of the screen
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // The packed height is kept but the width is fixed at 395, so on a 1920-pixel-wide screen the
    // left edge lands at (1920 - 395) / 2 = 762.
    setLocation((screenSize.width-getWidth())/2, (screenSize.height-getHeight())/2);
    
    // The modal setVisible below blocks, so the initial text and focus are set from a background
    // thread. It waits 200 milliseconds and then hands the work to the event dispatch thread while
    // the dialog is showing.
    new Thread()
    {
      public void run()
      {
        try
        {
          Thread.sleep(200);
        } catch (InterruptedException e)
        {
        }
        
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            // With a remembered name, focus goes to the password field so the user only types the
            // password.
            if(mLastUserName!=null)
            {
              mUserName.setText(mLastUserName);
              mPassword.requestFocus();	
            }
            else
              mUserName.requestFocus();
          }
        });
      }
    }.start();
    
    setVisible(true);
  }
  

  /**
   * Constructs the frame immediately
   */
private boolean BuildFrame()
  {
	JPanel panel = (JPanel) getContentPane();
	panel.setLayout(new BorderLayout());
	panel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
	
	JLabel userlab= new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"pref.tab.proxy.user"));
	JLabel passlab= new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"pref.tab.proxy.pass"));
    
    mOk= new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "user.login.ok"));
    mUserName = new JTextField (10);
    
    mRememberPass= new JCheckBox(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"remember.pass"));
    // The checkbox starts checked exactly when a saved password could be loaded and decrypted.
    String pass= LoadLastSavedPass();    
    mRememberPass.setSelected(pass!=null);
    
    // Preferences.get returns Administrator when no name has been saved yet.
    mLastUserName= Preferences.userNodeForPackage(mLoader).get("LastUserName", "Administrator");
    
    mPassword = new JPasswordField(10);
    // Pressing Enter in the password field submits the dialog, the same as the OK button.
    mPassword.addActionListener(new ActionListener()
    {
		public void actionPerformed(ActionEvent e)
		{
			DoOk();
		}
    });
    
    if(pass!=null)
      mPassword.setText(pass);
    mCancel= new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"button.cancel"));
    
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
    
    
    JPanel buttonPanel = new JPanel(new BorderLayout());
    JPanel southPanel = new JPanel (new FlowLayout ());
    buttonPanel.add (southPanel, BorderLayout.SOUTH);	
    buttonPanel.add (new SunkenSeparator(), BorderLayout.NORTH);	
    
    southPanel.add (mOk);
    southPanel.add (mCancel);
    
    // Keeping the buttons out of the focus cycle leaves keyboard focus in the two text fields.
    mOk.setFocusable(false); mCancel.setFocusable(false);
    
    panel.add(buttonPanel, BorderLayout.SOUTH);
    
    JPanel centerPanel= new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = new Insets(0,0,3,3);
    gbc.gridx = 0; gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.WEST;
    
    centerPanel.add(userlab, gbc);
    
    gbc.gridx++;
    gbc.anchor= GridBagConstraints.WEST;
    centerPanel.add(mUserName, gbc);
    
    gbc.gridy++; gbc.gridx= 0;
    gbc.anchor= GridBagConstraints.WEST;
    centerPanel.add(passlab,gbc); 
    
    gbc.gridx++;
    gbc.anchor= GridBagConstraints.WEST;
    centerPanel.add(mPassword,gbc);
    
    
    // Row 2 holds the checkbox across both columns; row 3 is horizontal glue with weightx 1.0 that
    // takes any extra width, so the fields stay at the left.
    gbc.gridy++;
    gbc.gridx= 0;
    gbc.gridwidth= 2;
    gbc.anchor= GridBagConstraints.WEST;
    
    centerPanel.add(mRememberPass, gbc);
    
    gbc.gridy++;
    gbc.gridx= 0;
    gbc.fill= GridBagConstraints.HORIZONTAL;
    gbc.weightx= 1.0;
   
    centerPanel.add(Box.createGlue(), gbc);
    
    JPanel cp2= new JPanel(new BorderLayout());
    cp2.add(centerPanel, BorderLayout.CENTER);
    
    centerPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
    
    
    panel.add(cp2, BorderLayout.CENTER);
    

    JPanel topPanel= new JPanel(new BorderLayout(0,3));
    topPanel.setBorder(BorderFactory.createEmptyBorder(3, 10, 3, 10));
    
    topPanel.add(mExplainLabel1, BorderLayout.NORTH);
    topPanel.add(mExplainLabel2, BorderLayout.SOUTH);
    topPanel.add(new SunkenSeparator(), BorderLayout.CENTER);
    
    cp2.add(topPanel, BorderLayout.NORTH);
    
    JLabel iconlab = new JLabel(mIcon);
	iconlab.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(3,3,3,3), 
                                                          BorderFactory.createLineBorder(new JSeparator().getForeground())));    
    panel.add(iconlab, BorderLayout.WEST);
    
	return true;
  }

  private boolean mCancelPressedStatus;
  
  public boolean GetCancelPressed()
  {
	return mCancelPressedStatus;
  }
  /**
   * Saves the typed name, and the password only if the checkbox is set, before the credentials are
   * checked; an unchecked box removes any stored password.
   */
  private void DoOk()
  {
	mOkPressed= true;
    Preferences.userNodeForPackage(mLoader).put("LastUserName", mUserName.getText());
	SavePassword(mRememberPass.isSelected()?new String(mPassword.getPassword()):null);
	
	
	ServerAccessData sad = null;

	try
	{
      // The password is passed as the MD5 string from getStringMD5, not as typed; a null result
      // means the credentials were rejected.
      sad= mStorage.getServerAccessData(mUserName.getText(),AbstractApplication.getStringMD5(new String(mPassword.getPassword())));		
	}
	catch(ConfigurationException ex)
	{
	  // A storage failure is reported with the server and port and then handled as a cancel, which
	  // exits the application in local mode.
	  JOptionPane.showMessageDialog(this, LocalizedStrings.format(AbstractApplication.getResourceBundle(), "server.connect.failed",AbstractApplication.GetApplicationServer(),String.valueOf(AbstractApplication.GetApplicationServerPort())), LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"error"), JOptionPane.ERROR_MESSAGE);
	  DoCancel();
	  return;	
	}
	
	if(sad==null)
	{
      JOptionPane.showMessageDialog(this, LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"user.login.invalid"), LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"warning"), JOptionPane.ERROR_MESSAGE);
      // Clearing mOkPressed keeps the dialog open for another try, and closing the window
      // afterwards exits the application.
      mOkPressed= false;
      return;
	}
	
	if(sad.GetErrorMessage()!=null)
	{
	  JOptionPane.showMessageDialog(this, sad.GetErrorMessage(), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"), JOptionPane.ERROR_MESSAGE);
	  // A message from the server is shown and recorded in the cancel status that GetCancelPressed
	  // returns.
	  mCancelPressedStatus= true;
	}
	
	AbstractApplication.SetUser(sad.GetUserProfile());
	AbstractApplication.SetUserAccessGroup(sad.GetAccessGroup());
	
	// The license is updated and the dialog and its owner frame are hidden only after the user and
	// access group are set; hiding the dialog returns control from the modal setVisible.
	LicenseManager.updateServerLicense(sad);
		
	setVisible(false);
    mFalseFrame.setVisible(false);
	
    mUserLoginInProgress= false;
  }
  
  /**
   * In local mode, cancelling ends the application; in remote mode the cancel status is set and
   * the dialog is disposed, so the caller can check GetCancelPressed.
   */
  private void DoCancel()
  {
	if(!mIsRemote)  
	  AbstractApplication.Exit(0);
	
	mCancelPressedStatus= true;
	dispose();
	mFalseFrame.setVisible(false);
    mUserLoginInProgress= false;
  }
  
  /**
   * A null argument removes the stored password; if encryption throws, the method returns without
   * writing, so any earlier stored value remains.
   */
  private void SavePassword(String encPass)
  {
	Preferences p= Preferences.userNodeForPackage(mLoader);

	if(encPass==null)
	{
	  p.remove("LastUserPassword1");
	  return;
	}
	
	String tmpPassword;
	try
	{
      tmpPassword= DesCipher.encrypt(encPass);
	}
	catch(Exception ex)
	{
	  return;	
	}
	p.put("LastUserPassword1", tmpPassword);
  }
  
  /**
   * Returns null when nothing is stored or decryption throws, so a damaged entry simply leaves the
   * password field empty and the checkbox unchecked.
   */
  private String LoadLastSavedPass()
  {
	Preferences p= Preferences.userNodeForPackage(mLoader);
	String tmpPassword= null;
    tmpPassword= p.get("LastUserPassword1", null);
	
	if(tmpPassword==null)
      return null;
	
	String password= null;
	try
	{
      password= DesCipher.decrypt(tmpPassword);  	
	}
	catch(Exception ex)
	{
	  return null;	
	}
	    
	return password;
  }
   
  /**
   * Lets other code see whether a login dialog has been opened and not yet finished by OK or
   * cancel.
   */
  public static boolean IsUserLoginInProgress()
  {
    return mUserLoginInProgress;
  }
}
