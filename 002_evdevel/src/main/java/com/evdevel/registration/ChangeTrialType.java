/*
 * Modal dialog that shows how far the user is into a trial, offers one radio button per trial
 * type, and has buttons to order, register and continue. The constructor builds and shows the
 * dialog straight away. Because the dialog is modal, setVisible blocks, so when the dialog is
 * shown the constructor returns only after it is hidden. Continuing records the default trial type
 * as the initial type, writes the selected radio index to user preferences under "TrialType", and
 * then hands control to the subclass through DoChangeTrialType. Register and order go straight to
 * DoRegister and DoOrder. A static flag shared by every instance can suppress the dialog when the
 * caller asks for that check.
 */
package com.evdevel.registration;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.SunkenSeparator;
import com.evdevel.ui.util.ButtonIcons;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;

public abstract class ChangeTrialType
                extends EscapeDialog
{
    /**
     * Shared by all instances; it is read only when the constructor's checkShowOnLoad is true, and
     * changed only through SetShowOnload.
     */
    private static boolean mShowOnLoad = true;

    private String         mTopImage;

    private JProgressBar   mDaysLeftProgress;

    /**
     * Index i holds the button for trial type i, labelled from TrialConstants.TRIAL_TYPE_KEYS[i];
     * null until BuildDialog runs.
     */
    private JRadioButton[] mButton;

    private JButton        mContinue;

    private JButton        mOrder;

    private JButton        mRegister;

    private JLabel         mTopLabel;

    /**
     * Days remaining as given by the caller; drives both the progress bar value and the day label.
     */
    private int            mDaysLeft;

    // Days Left - Label
    private JLabel         mDaysLeftLabel;

    // Trial type set when the continue button is pressed
    private int            mInitTrialType;

    // True - 10 days trial            False - 30 days trial
    private boolean        m10DayTrial;

    /**
     * With checkShowOnLoad true the dialog is built and shown only if the static flag is set; with
     * false it is always built and shown. When it is skipped, BuildDialog never runs, so mButton
     * stays null and GetTrialType must not be called on that instance.
     */
    public ChangeTrialType( String topImage, int daysLeft, boolean checkShowOnLoad, boolean is10DayTrial )
    {
        // Passing true makes the dialog modal, owned by the main frame.
        super( AbstractUserInterface.getMainFrame(), Messages.getMessage( AbstractApplication.GetResourceBundle(),
                        "trial.title" ), true );

        mTopImage = topImage;
        mDaysLeft = daysLeft;
        m10DayTrial = is10DayTrial;

        if ( checkShowOnLoad )
        {
            if ( mShowOnLoad )
            {
                BuildDialog();
                ShowDialog();
            }
        }
        else
        {
            BuildDialog();
            ShowDialog();
        }
    }

    /**
     * Affects only dialogs constructed later with checkShowOnLoad true; a dialog already shown is
     * not changed.
     */
    public static void SetShowOnload( boolean showOnLoad )
    {
        mShowOnLoad = showOnLoad;
    }

    public void BuildDialog()
    {
        // one radio button per trial type
        mButton = new JRadioButton[3];

        // The group keeps at most one of the three buttons selected, which GetTrialType relies on
        // to return a single index.
        ButtonGroup group = new ButtonGroup();
        for ( int i = 0; i < mButton.length; i++ )
        {
            mButton[i] = new JRadioButton( Messages.getMessage( AbstractApplication.GetResourceBundle(), "eval.ver",
                            Messages.getMessage( AbstractApplication.GetResourceBundle(), TrialConstants.TRIAL_TYPE_KEYS[i] ) ) );
            mButton[i].setBorder( BorderFactory.createEmptyBorder() );
            group.add( mButton[i] );
        }

        JPanel headerPanel = null;

        // remaining days
        // the total number of days of the trial
        int totalNumberOfDays = m10DayTrial ? 10 : 30;

        // the current number of trial days
        mDaysLeftProgress = new JProgressBar();
        mDaysLeftProgress.setMaximum( totalNumberOfDays );

        // Example for a 30-day trial with 5 days left: the value is 30 - 5 + 1 = 26 of 30. With 0
        // days left the bar is set full at 30 instead.
        if ( 0 == mDaysLeft )
        {
            mDaysLeftProgress.setValue( totalNumberOfDays );
        }
        else
        {
            mDaysLeftProgress.setValue( totalNumberOfDays - mDaysLeft + 1 );
        }

        // the label with the current trial day
        int startDay = totalNumberOfDays - mDaysLeft + 1;
        // The label uses the same day number as the bar, e.g. 26 and 30 for the example above,
        // inserted into the trial.day message.
        mDaysLeftLabel = new JLabel( Messages.getMessage( AbstractApplication.GetResourceBundle(), "trial.day",
                        Integer.toString( startDay ), Integer.toString( totalNumberOfDays ) ) );

        JPanel pr = new JPanel( new BorderLayout( 10, 10 ) );
        pr.add( mDaysLeftProgress, BorderLayout.SOUTH );
        pr.add( mDaysLeftLabel, BorderLayout.NORTH );

        headerPanel = pr;

        // The top Title
        mTopLabel = new JLabel();
        mTopLabel.setIconTextGap( 0 );
        mTopLabel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        // The image path is resolved through the system class loader, so it must name a resource
        // on the class path.
        mTopLabel.setIcon( new ImageIcon( ClassLoader.getSystemResource( mTopImage ) ) );
        mTopLabel.setBackground( Color.WHITE );
        mTopLabel.setOpaque( true );

        mRegister = new JButton( Messages.getMessage( AbstractApplication.GetResourceBundle(), "register.menu" ),
                        ButtonIcons.REGISTER_ICON );
        mRegister.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
                DoRegister();
            };
        } );

        mContinue = new JButton( Messages
                        .getMessage( AbstractApplication.GetResourceBundle(), "skip.tutorial" ) );
        mContinue.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
                // The initial type is set to the default, not to the selection, so afterwards
                // GetInitTrialType returns the default while GetTrialType returns the user's
                // choice.
                mInitTrialType = TrialConstants.getDefaultTrialType();
                // Stored in the user preference node for the package of the application's instance
                // class; DoChangeTrialType runs after the write, so the new value is already
                // stored when it runs.
                Preferences p = Preferences.userNodeForPackage( AbstractApplication.GetInstanceClass() );

                // store the selected trial type
                p.putInt( "TrialType", GetTrialType() );

                DoChangeTrialType();
            };
        } );

        mOrder = new JButton( Messages
                        .getMessage( AbstractApplication.GetResourceBundle(), "buy.now" ), ButtonIcons.ORDER_ICON );
        mOrder.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
                DoOrder();
            };
        } );

        JPanel content = (JPanel) getContentPane();
        content.setLayout( new BorderLayout() );

        JPanel head = new JPanel( new BorderLayout() );
        head.add( mTopLabel, BorderLayout.NORTH );
        head.add( new SunkenSeparator(), BorderLayout.SOUTH );

        // add title
        content.add( head, BorderLayout.NORTH );

        // main layout
        JPanel options = new JPanel( new GridBagLayout() );
        GridBagConstraints gc = new GridBagConstraints();
        // Each radio button gets its own row in column 0, left-aligned and stretched across the
        // width, with a 10-pixel left and bottom gap.
        gc.insets = new Insets( 0, 10, 10, 0 );
        gc.gridx = 0;
        gc.gridy = 0;
        gc.anchor = GridBagConstraints.WEST;
        gc.weightx = 1;
        gc.fill = GridBagConstraints.HORIZONTAL;

        for ( int i = 0; i < mButton.length; i++ )
        {
            options.add( mButton[i], gc );
            // Preselects the button whose index equals the default trial type.
            if ( i == TrialConstants.getDefaultTrialType() )
            {
                mButton[i].setSelected( true );
            }
            gc.gridy++;
        }

        JPanel mainPanel = new JPanel( new BorderLayout( 3, 3 ) );
        JPanel bottom = new JPanel( new BorderLayout() );
        bottom.add( mOrder, BorderLayout.WEST );
        // Register and continue sit together on the right, 10 pixels apart, while order stands
        // alone on the left.
        JPanel buttons = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );

        buttons.add( mRegister );
        buttons.add( Box.createHorizontalStrut( 10 ) );
        buttons.add( mContinue );

        bottom.add( buttons, BorderLayout.EAST );

        JPanel p = new JPanel( new BorderLayout( 3, 3 ) );
        // A 10-pixel empty margin outside a titled border with an empty title frames the day
        // header and the radio buttons.
        p.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ),
                        BorderFactory.createTitledBorder( "" ) ) );

        p.add( headerPanel, BorderLayout.NORTH );
        headerPanel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 0, 10 ) );

        p.add( options, BorderLayout.CENTER );

        mainPanel.add( p, BorderLayout.CENTER );
        mainPanel.add( bottom, BorderLayout.SOUTH );
        bottom.setBorder( BorderFactory.createEmptyBorder( 0, 10, 10, 10 ) );
        content.add( mainPanel, BorderLayout.CENTER );

        // The size is fixed later by ShowDialog, so resizing is turned off.
        setResizable( false );
    }

    public void ShowDialog()
    {
        // Uses a fixed 450 by 330 size instead of pack, centred on the main frame; since the
        // dialog is modal, setVisible blocks until it is hidden.
        setSize( 450, 330 );
        setLocationRelativeTo( AbstractUserInterface.getMainFrame() );
        setVisible( true );
    }

    /**
     * Do more actions after trial type was changed.
     */
    public abstract void DoChangeTrialType();

    /**
     * Returns the selected trial type.
     * @return int the index of the selected trial type, 0 if none is selected
     */
    public int GetTrialType()
    {
        // Returns the index of the first selected button, or 0 when none is selected, so 0 also
        // stands for the first trial type.
        for ( int i = 0; i < mButton.length; i++ )
        {
            if ( mButton[i].isSelected() )
                return i;
        }
        return 0;
    }

    /**
     * Called when the register button is pressed.
     */
    public abstract void DoRegister();

    /**
     * Abstract method implemented by order button action.
     */
    public abstract void DoOrder();

    /**
     * Initial Trial type. - useful for comparisons.
     * @return trial Type.
     */
    public int GetInitTrialType()
    {
        // Stays 0 until the continue button is pressed, since the field is set only there.
        return mInitTrialType;
    }

}
