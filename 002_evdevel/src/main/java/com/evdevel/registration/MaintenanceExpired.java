package com.evdevel.registration;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.InvalidLicenseDialog;
import com.evdevel.ui.SunkenSeparator;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.LinkMouseListener;
import com.evdevel.util.Messages;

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
 * This class implements dialog information which presented when Maintenance
 * License expired.
 * 
 */
public class MaintenanceExpired
                extends JDialog
{
    private static InvalidLicenseDialog.FalseFrame mFalseFrame;
    /**
     * This runs once when the class loads. The shared frame serves as the centering anchor for
     * every instance.
     */
    static
    {
        if ( mFalseFrame == null )
        {
            mFalseFrame = new InvalidLicenseDialog.FalseFrame();
        }
    }
    
    /**
     * Main content panel.
     */
    private JPanel                 mContentPanel;
    /**
     * Whether the license is a trial.
     */
    private boolean                mTrial;
    /**
     * Dialog title used when the license is not a trial.
     */
    private String                 mDefaultTitle;
    /**
     * Displayed text of the maintenance link.
     */
    private String                 mMaintURLDisplay;

    /**
     * Text and target of the "why maintenance" link.
     */
    private String                 mWhyMaintURL;
    /**
     * Link (of mMaintURLDisplay) which should be opened in Browser.
     */
    private String                 mMaintURL;
    /**
     * Application class.
     */
    private AbstractApplication    mApplication;
    /**
     * String which will be displayed in top of the section to upgrade.
     */
    private String                 mDisplayString;
    /**
     * Button which present action in dialog.
     */
    private JButton                mNext           = new JButton();
    /**
     * Panel which contain mNext button.
     */
    private JPanel                 mButtonPanel    = new JPanel();
    /**
     * Default application ResourceBundle
     */
    private final ResourceBundle   mStrBundle      = AbstractApplication.GetResourceBundle();
    private JCheckBox              mShowAgainIn30Days;

    /**
     * Constructor which specifies all the elements of the dialog. Creates associated visual elements.
     *
     * @param application Application.
     * @param trial boolean value trial Type.
     * @param defaultTitle String dialog title.
     * @param maintURLDisplay String to display in upgrade section of the dialog.
     * @param maintURL String to be opened in browser.
     * @param whyMaintURL String displayed and opened in browser.
     * @param displayString String displayed at the top.
     * @param maintVersion whether to show the "do not show again" check box.
     */
    public MaintenanceExpired( AbstractApplication application, boolean trial, String defaultTitle,
                    String maintURLDisplay, String maintURL, String whyMaintURL,
                    String displayString, boolean maintVersion )
    {
        // The owner is null, so this dialog is not tied to any application frame. It is centered
        // on the shared frame in ShowDialog.
        super( (JFrame) null );

        mApplication = application;
        mTrial = trial;
        mDefaultTitle = defaultTitle;
        mMaintURLDisplay = maintURLDisplay;
        mMaintURL = maintURL;
        mWhyMaintURL = whyMaintURL;
        mDisplayString = displayString;
        // The check box exists only for maintVersion. Otherwise it stays null, and every later use
        // checks for null first.
        if ( maintVersion )
        {
            mShowAgainIn30Days = new JCheckBox(
                            Messages.getMessage( mStrBundle, "do.not.show.again" ) );
        }
        mContentPanel = (JPanel) getContentPane();
        mContentPanel.setLayout( new BorderLayout( 0, 3 ) );
        mContentPanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
        // The content panel's layout and border must be set before these calls add components to
        // WEST, CENTER and SOUTH.
        SetGridAndTitle();
        SetImage();
        SetMainPanel( DialogPanel() );
        SetButtonPanel();
        // Modality is set last, so the setVisible(true) call in ShowDialog blocks until the dialog
        // is hidden.
        setModal( true );
    }

    /**
     * Sizes and shows the dialog and hides the splash screen.
     * When large fonts are used, the dialog is shown before the splash is hidden.
     */
    public void ShowDialog()
    {
        pack();
        int tempHeight = getHeight();

        // The width is fixed to the shared dialog width. Only the height from pack() is kept.
        setSize( AbstractDialogBase.DIALOG_WIDTH, tempHeight );

        setLocationRelativeTo( mFalseFrame );

        // With large fonts, the dialog is shown before the splash is hidden. Because the dialog is
        // modal, the splash hides only after the dialog closes. Otherwise the splash is hidden
        // first.
        if ( DisplayUtil.isLargeFont() )
        {
            setVisible( true );
            mApplication.HideSplashScreen();
        }
        else
        {
            mApplication.HideSplashScreen();
            setVisible( true );
        }
    }
    
    /**
     * Returns false when the check box was never created, which is the case when maintVersion is
     * false.
     */
    public boolean GetShowAgainIn10Days()
    {
        if ( mShowAgainIn30Days == null )
        {
            return false;
        }
        return mShowAgainIn30Days.isSelected();
    }

    /**
     * Set title of the dialog.
     * Uses the registration title for a trial license, otherwise the default title.
     */
    private void SetGridAndTitle()
    {
        if ( mTrial )
            setTitle( mStrBundle.getString( "reg.title" ) );
        else
            setTitle( mDefaultTitle );
    }

    /**
     * Add given panel into the content panel.
     *
     * @param messagePanel Jpanel
     */
    private void SetMainPanel( JPanel messagePanel )
    {
        mContentPanel.add( messagePanel, BorderLayout.CENTER );
    }

    /**
     * Load desired image.
     */
    private void SetImage()
    {
        // Add left panel with image
        String imagePath = "com/evdevel/registration/";
        if ( AbstractApplication.GetApplicationType() == 0 )
        {
            imagePath += "step4.png";
        }
        else
        {
            imagePath += "step4alm.png";
        }
        URL turl = ClassLoader.getSystemResource( imagePath );
        ImageIcon topIcon = new ImageIcon( turl );

        JLabel topPic = new JLabel();
        topPic.setIcon( topIcon );
        topPic.setBorder( BorderFactory.createLineBorder( Color.black ) );
        topPic.setHorizontalAlignment( SwingConstants.LEFT );
        topPic.setAlignmentX( Component.LEFT_ALIGNMENT );
        topPic.setVerticalAlignment( SwingConstants.TOP );
        JPanel picPanel = new JPanel( new BorderLayout() );
        picPanel.add( topPic, BorderLayout.NORTH );

        mContentPanel.add( picPanel, BorderLayout.WEST );

    }

    /**
     * Builds the panel with the expiry messages and links.
     *
     */
    private JPanel DialogPanel()
    {

        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );

        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints gc = new GridBagConstraints();

        buttonPanel.setLayout( gb );

        String t1 = mDisplayString;

        String m1 = mStrBundle.getString( "license.expired2" );
        String t2 = mMaintURLDisplay;

        String m2 = mStrBundle.getString( "license.expired3" );
        String t3 = mStrBundle.getString( "renew.maintenance" );
        String t4 = mWhyMaintURL;

        // set up HTML tags
        t1 = AbstractDialogBase.SetHTMLTags( t1, true );
        // Only the top string t1 is tagged with true. All the other texts are tagged with false.
        m1 = AbstractDialogBase.SetHTMLTags( m1, false );
        t2 = AbstractDialogBase.SetHTMLTags( t2, false );
        m2 = AbstractDialogBase.SetHTMLTags( m2, false );
        t3 = AbstractDialogBase.SetHTMLTags( t3, false );
        t4 = AbstractDialogBase.SetHTMLTags( t4, false );

        JLabel aaLabel = new JLabel( t1 );

        gc.gridx = 0;
        gc.gridy = 0;
        gc.gridheight = 1;
        gc.weightx = 1;
        gc.insets = new Insets( 0, 5, 15, 0 );
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.fill = GridBagConstraints.HORIZONTAL;
        // Constraints are registered per component with setConstraints, so the order of the later
        // add calls does not affect placement.
        gb.setConstraints( aaLabel, gc );

        // Rows after the first use a smaller bottom gap than the 15 px under the top text.
        gc.insets = new Insets( 0, 5, 5, 0 );
        JLabel proText = new JLabel( m1 );
        gc.gridy += 1;
        gb.setConstraints( proText, gc );

        JLabel emailLabel = new JLabel( t2 );
        gc.gridy += 1;
        gb.setConstraints( emailLabel, gc );

        // Only the two URL labels are colored like links and open the browser when clicked.
        emailLabel.setForeground( Color.blue.darker() );
        emailLabel.addMouseListener( new LinkMouseListener( emailLabel,
                        AbstractApplication.GetBrowserOpener(), mMaintURL ) );

        // The empty labels take up whole rows and act as vertical spacers between the groups.
        JLabel empty1Label = new JLabel( "" );
        gc.gridy += 1;
        gb.setConstraints( empty1Label, gc );

        JLabel regCodeText = new JLabel( t3 );
        gc.gridy += 1;
        gb.setConstraints( regCodeText, gc );

        final JLabel regCode = new JLabel( t4 );
        gc.gridy += 1;
        gb.setConstraints( regCode, gc );

        regCode.setForeground( Color.blue.darker() );
        regCode.addMouseListener( new LinkMouseListener( regCode,
                        AbstractApplication.GetBrowserOpener(), mWhyMaintURL ) );

        JLabel empty2Label = new JLabel( "" );
        gc.gridy += 1;
        gb.setConstraints( empty2Label, gc );

        JLabel errL = new JLabel( m2 );
        gc.gridy += 1;
        gb.setConstraints( errL, gc );

        // The check box goes on its own row below the last message. It is made non-focusable so
        // focus does not land on it.
        if ( mShowAgainIn30Days != null )
        {
            gc.gridy += 1;
            gb.setConstraints( mShowAgainIn30Days, gc );
            mShowAgainIn30Days.setFocusable( false );
        }

        // add all components to the buttonPanel
        buttonPanel.add( aaLabel );
        buttonPanel.add( proText );
        buttonPanel.add( emailLabel );
        buttonPanel.add( errL );
        buttonPanel.add( regCodeText );
        buttonPanel.add( regCode );
        buttonPanel.add( empty1Label );
        buttonPanel.add( empty2Label );

        if ( mShowAgainIn30Days != null )
        {
            buttonPanel.add( mShowAgainIn30Days );
        }

        // The glue goes on the row after the last one used. weighty 1 pushes all content to the
        // top.
        gc.gridy += 1;
        gc.weighty = 1.0;
        gc.fill = GridBagConstraints.BOTH;
        buttonPanel.add( Box.createGlue(), gc );

        return buttonPanel;

    }

    /**
     * Builds the bottom panel with the close button.
     *
     */
    private void SetButtonPanel()
    {

        FlowLayout fl = new FlowLayout();
        fl.setHgap( 0 );
        fl.setVgap( 0 );

        mButtonPanel.setLayout( fl );
        mButtonPanel.setAlignmentX( Component.RIGHT_ALIGNMENT );

        // =======================================================
        // next button
        mNext.setText( mStrBundle.getString( "skip.tutorial" ) );
        mNext.addActionListener( new ActionListener() {

            public void actionPerformed( ActionEvent event )
            {
                // The dialog is only hidden, not disposed, so GetShowAgainIn10Days can still be
                // read after the modal call returns.
                MaintenanceExpired.this.setVisible( false );

            }

        } );

        SetButtonAlignment( mNext );
        mButtonPanel.add( mNext );
        // ===============================================

        JPanel finalPanel = new JPanel( new BorderLayout( 3, 3 ) );

        finalPanel.add( new SunkenSeparator(), BorderLayout.NORTH );
        finalPanel.add( mButtonPanel, BorderLayout.EAST );

        mContentPanel.add( finalPanel, BorderLayout.SOUTH );

    }

    /**
     * Set all the looks on each passes button.
     *
     * @param button JButton
     */
    private void SetButtonAlignment( JButton button )
    {
        // All buttons here use the shared dialog button font and right alignment.
        button.setFont( AbstractDialogBase.BUTTON_FONT );
        button.setVerticalTextPosition( SwingConstants.TOP );
        button.setHorizontalTextPosition( SwingConstants.CENTER );
        button.setVerticalAlignment( SwingConstants.CENTER );
        button.setAlignmentX( Component.RIGHT_ALIGNMENT );
    }
}
