/*
 * Builds and shows a modal dialog saying that maintenance has expired. It offers a clickable
 * renewal link, a clickable link about maintenance and, optionally, a do-not-show-again checkbox.
 * The constructor fills fixed BorderLayout regions of the content pane: the step image goes WEST,
 * the grid of messages CENTER, and the single button under a separator goes SOUTH. The caller then
 * calls ShowDialog, which blocks until the button or closing the window hides the dialog.
 * Afterwards the caller reads the checkbox through GetShowAgainIn10Days.
 */
package com.evdevel.registration;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.LicenseDialog;
import com.evdevel.ui.SunkenSeparator;
import com.evdevel.util.HyperlinkMouseHandler;
import com.evdevel.util.OsDetector;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * This dialog informs user that her maintenance just expired, gives her
 * an URL to click to renew maintenance, and an URL to see benefits of maint.
 */
public class MaintenanceExpired extends JDialog {
  // Hidden frame the dialog is positioned relative to.
  private static LicenseDialog.FalseFrame mFalseFrame;
  static {
    if (mFalseFrame == null)
        mFalseFrame = new LicenseDialog.FalseFrame();
  }

  private JPanel mContentPanel;
  private boolean mTrial;
  private String mDefaultTitle;
  /**
   * The display text of the renewal link is kept separate from mMaintURL, the address it opens.
   */
  private String mMaintURLDisplay, mWhyMaintURL, mMaintURL;
  private AbstractApplication mApplication;
  private String mDisplayString;
  private JButton mNext = new JButton();
  private JPanel mButtonPanel = new JPanel();
  private final ResourceBundle mStrBundle = AbstractApplication.getResourceBundle();
  /**
   * Stays null unless the constructor's showDoNotShowAgain is true.
   */
  private JCheckBox mShowAgainIn30Days;

  public MaintenanceExpired(AbstractApplication application, boolean isTrial,
      String defaultTitle, String maintURLDisplay, String maintURL, 
      String whyMaintURL, String displayString, boolean showDoNotShowAgain) {
    // Casting null to JFrame picks the Frame overload among JDialog's constructors, and with no
    // owner Swing supplies its shared hidden owner frame.
    super((JFrame) null);
    
    mApplication = application;
    mTrial = isTrial;
    mDefaultTitle = defaultTitle;
    mMaintURLDisplay = maintURLDisplay;
    mMaintURL = maintURL;
    mWhyMaintURL = whyMaintURL;
    mDisplayString = displayString;
    // The checkbox must exist before DialogPanel runs, because that method adds a row for it only
    // when the field is non-null.
    if (showDoNotShowAgain) {
      mShowAgainIn30Days = new JCheckBox(LocalizedStrings.getString(mStrBundle, "do.not.show.again"));
    }
    // The layout is set before the helpers run because each of them adds its part to a
    // BorderLayout region of this panel.
    mContentPanel = (JPanel) getContentPane();
    mContentPanel.setLayout(new BorderLayout(0, 3));
    mContentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    SetGridAndTitle();
    SetImage();
    JPanel p = DialogPanel();
    SetMainPanel(p);
    SetButtonPanel();
    // Being modal makes setVisible(true) in ShowDialog block until the dialog is hidden.
    setModal(true);
  }
  
  public void ShowDialog() {
    // pack computes the preferred height, and the width is then forced to the shared
    // AbstractDialogBase.dialogWidth while that height is kept.
    pack();
    int n = getHeight();
    setSize(AbstractDialogBase.dialogWidth, n);
    setLocationRelativeTo(mFalseFrame);
    // On Windows the blocking modal setVisible comes first, so the splash screen is hidden only
    // after the dialog closes; on other systems the splash is hidden before the dialog appears.
    if (OsDetector.isWindows()) {
      setVisible(true);
      mApplication.HideSplashScreen();
    } else {
      mApplication.HideSplashScreen();
      setVisible(true);
    }
  }

  public boolean GetShowAgainIn10Days() {
    // Returns false when the dialog was built without the checkbox; otherwise returns its state,
    // which is meaningful once ShowDialog has returned.
    if (mShowAgainIn30Days == null)
      return false;
    return mShowAgainIn30Days.isSelected();
  }
  
  private void SetGridAndTitle() {
    // Trial mode takes its title from the bundle's reg.title; otherwise the title given to the
    // constructor is used.
    if (mTrial) {
      setTitle(mStrBundle.getString("reg.title"));
    }
    else
      setTitle(mDefaultTitle);
  }

  private void SetMainPanel(JPanel mainPanel) {
    mContentPanel.add(mainPanel, BorderLayout.CENTER);
  }

  private void SetImage() {
    String imagePath = "com/evdevel/ui/images/";
    // Application type 0 gets step4.png and any other type gets step4alm.png, found on the
    // classpath through the system class loader.
    if (AbstractApplication.GetApplicationType() == 0) {
      imagePath += "step4.png";
    } else {
      imagePath += "step4alm.png";
    }
    URL url = ClassLoader.getSystemResource(imagePath);
    ImageIcon icon = new ImageIcon(url);
    JLabel picLabel = new JLabel();
    picLabel.setIcon(icon);
    picLabel.setBorder(BorderFactory.createLineBorder(Color.black));
    picLabel.setHorizontalAlignment(SwingConstants.LEFT);
    picLabel.setAlignmentX(Box.LEFT_ALIGNMENT);
    picLabel.setVerticalAlignment(SwingConstants.TOP);
    // Placing the label at NORTH of its own BorderLayout panel keeps the image at its natural size
    // at the top, instead of stretched down the WEST region.
    JPanel iconPanel = new JPanel(new BorderLayout());
    iconPanel.add(picLabel, BorderLayout.NORTH);
    mContentPanel.add(iconPanel, BorderLayout.WEST);
  }

  private JPanel DialogPanel() {
    JPanel panel = new JPanel();
    panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    panel.setLayout(gridbag);

    // The texts come from the caller and the bundle, and each passes through
    // AbstractDialogBase.SetHTMLTags, only the first with true.
    String displayString = mDisplayString;
    String displayString2 = mStrBundle.getString("license.expired2");
    String displayString3 = mMaintURLDisplay;
    String displayString4 = mStrBundle.getString("license.expired3");
    String displayString5 = mStrBundle.getString("renew.maintenance");
    String displayString6 = mWhyMaintURL;
    
    displayString = AbstractDialogBase.SetHTMLTags(displayString, true);
    displayString2 = AbstractDialogBase.SetHTMLTags(displayString2, false);
    displayString3 = AbstractDialogBase.SetHTMLTags(displayString3, false);
    displayString4 = AbstractDialogBase.SetHTMLTags(displayString4, false);
    displayString5 = AbstractDialogBase.SetHTMLTags(displayString5, false);
    displayString6 = AbstractDialogBase.SetHTMLTags(displayString6, false);
    
    // Rows in one column, top to bottom by gridy: message (0), license.expired2 (1), renewal link
    // (2), blank spacer (3), renew.maintenance (4), why-maintenance link (5), blank spacer (6),
    // license.expired3 (7), optional checkbox (8), then glue.
    JLabel expiredLabel = new JLabel(displayString);
    c.gridx = 0;
    c.gridy = 0;
    c.gridheight = 1;
    c.weightx = 1.0;
    c.insets = new Insets(0, 5, 15, 0);
    c.anchor = GridBagConstraints.NORTHWEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    // setConstraints keeps its own copy of c, so c can be changed and reused for the next row.
    gridbag.setConstraints(expiredLabel, c);
        
    // Every row after the message gets a 5-pixel gap below it instead of 15.
    c.insets = new Insets(0, 5, 5, 0);
    JLabel licenseLabel = new JLabel(displayString2);
    c.gridy++;
    gridbag.setConstraints(licenseLabel, c);
    
    JLabel licenseURLLabel = new JLabel(displayString3);
    c.gridy++;
    gridbag.setConstraints(licenseURLLabel, c);
    licenseURLLabel.setForeground(Color.blue.darker());
    // The label shows mMaintURLDisplay, but a click opens mMaintURL through the application's
    // browser opener.
    licenseURLLabel.addMouseListener(new HyperlinkMouseHandler(licenseURLLabel, 
        AbstractApplication.GetBrowserOpener(), mMaintURL));
    
    JLabel licenseLabel2 = new JLabel("");
    c.gridy++;
    gridbag.setConstraints(licenseLabel2, c);
    
    JLabel licenseURLLabel2 = new JLabel(displayString5);
    c.gridy++;
    gridbag.setConstraints(licenseURLLabel2, c);
    
    JLabel licenseURLLabel3 = new JLabel(displayString6);
    c.gridy++;
    gridbag.setConstraints(licenseURLLabel3, c);
    licenseURLLabel3.setForeground(Color.blue.darker());
    // Here the shown text and the opened address are both mWhyMaintURL.
    licenseURLLabel3.addMouseListener(new HyperlinkMouseHandler(licenseURLLabel3, 
        AbstractApplication.GetBrowserOpener(), mWhyMaintURL));
    
    JLabel licenseLabel3 = new JLabel("");
    c.gridy++;
    gridbag.setConstraints(licenseLabel3, c);
    
    JLabel licenseLabel4 = new JLabel(displayString4);
    c.gridy++;
    gridbag.setConstraints(licenseLabel4, c);
    
    if (mShowAgainIn30Days != null) {
      c.gridy++;
      gridbag.setConstraints(mShowAgainIn30Days, c);
      mShowAgainIn30Days.setFocusable(false);
    }
    
    // Put component to panel
    panel.add(expiredLabel);
    // The order of these adds does not decide position, because each component's row comes from
    // the constraints stored for it above.
    panel.add(licenseLabel);
    panel.add(licenseURLLabel);
    panel.add(licenseLabel4);
    panel.add(licenseURLLabel2);
    panel.add(licenseURLLabel3);
    panel.add(licenseLabel2);
    panel.add(licenseLabel3);
    if (mShowAgainIn30Days != null)
      panel.add(mShowAgainIn30Days);

    // The glue takes the next free row with weighty 1 and soaks up spare vertical space, so the
    // rows above stay packed at the top.
    c.gridy++;
    c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;

    panel.add(Box.createGlue(), c);
    return panel;
  }

  private void SetButtonPanel() {
    FlowLayout f = new FlowLayout();
    f.setHgap(0);
    f.setVgap(0);
    mButtonPanel.setLayout(f);
    mButtonPanel.setAlignmentX(Box.RIGHT_ALIGNMENT);

    // The only button, labelled from skip.tutorial, just hides the dialog, and that returns
    // control from ShowDialog.
    mNext.setText(mStrBundle.getString("skip.tutorial"));
    mNext.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        setVisible(false);
      }
    });
    SetButtonAlignment(mNext);

    
    mButtonPanel.add(mNext);

    JPanel jp = new JPanel(new BorderLayout(3, 3));
    // The separator runs across the top, and the button panel sits at the right edge below it.
    jp.add(new SunkenSeparator(), BorderLayout.NORTH);
    jp.add(mButtonPanel, BorderLayout.EAST);
    mContentPanel.add(jp, BorderLayout.SOUTH);

  }

  /**
   * Applies the shared AbstractDialogBase text font, centres the text and aligns the button to the
   * right.
   */
  private void SetButtonAlignment(JButton button) {
    button.setFont(AbstractDialogBase.textFont);
    button.setVerticalTextPosition(SwingConstants.TOP);
    button.setHorizontalTextPosition(SwingConstants.CENTER);
    button.setVerticalAlignment(SwingConstants.CENTER);
    button.setAlignmentX(Component.RIGHT_ALIGNMENT);
  }


}
