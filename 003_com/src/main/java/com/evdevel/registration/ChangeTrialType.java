/*
 * Shows a modal dialog during the trial period with a day counter, a choice between three trial
 * types and buttons for registering, ordering, a free licence and continuing. The constructor
 * builds and shows the dialog at once unless the static show-on-load flag suppresses it. Each
 * button calls an abstract handler that a subclass supplies. Continue first reads the previously
 * stored trial type, then writes the selected radio button's index to the "TrialType" preference,
 * so the handler can compare the old and new types.
 */
package com.evdevel.registration;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.SunkenSeparator;
import com.evdevel.ui.util.ResourceIcons;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;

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

public abstract class ChangeTrialType extends EscapeDialog
{
    /**
     * Static, so one SetShowOnload call affects every later instance built with checkShowOnLoad
     * true.
     */
    private static boolean  mShowOnLoad = true;
    private String          mTopImage;
    private JProgressBar    mDaysLeftProgress;
    private JRadioButton[]  mButton;
    private JButton         mContinue;
    private JButton         mOrder;
    private JButton         mRegister;
    private JButton         mFree;
    private JLabel          mTopLabel;
    private int             mDaysLeft;
    private JLabel          mDaysLeftLabel;
    /**
     * Filled only when Continue is pressed; until then GetInitTrialType returns 0.
     */
    private int             mInitTrialType;
    /**
     * Selects a 10-day trial length instead of 30 days.
     */
    private boolean         m10DayTrial;

    public ChangeTrialType(String top, int daysLeft, boolean checkShowOnLoad, boolean m10DayTrial)
    {
        super(AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "trial.title"), true);//$NON-NLS-1$//$NON-NLS-2$

        mTopImage = top;
        mDaysLeft = daysLeft;
        this.m10DayTrial = m10DayTrial;
        // With checkShowOnLoad true and the flag cleared, nothing is built or shown and the
        // controls stay null.
        if (checkShowOnLoad) 
        {
            if (mShowOnLoad) 
            {
                BuildDialog();
                // The dialog is modal, so this call blocks until it is hidden, and button
                // callbacks run while the subclass constructor has not yet finished.
                ShowDialog();
            }
        }
        else
        {
            BuildDialog();
            ShowDialog();
        }
    }

    public static void SetShowOnload(boolean flag)
    {
        mShowOnLoad = flag;
    }

    public void BuildDialog()
    {
        int i;

        // Build Buttons
        mButton = new JRadioButton[3];
        ButtonGroup btnGroup = new ButtonGroup();
        for (i = 0; i < mButton.length; i++)
        {
            // Each label formats the "eval.ver" pattern with a localized trial-type name, so
            // TRIAL_TYPE_NAMES needs at least three keys.
            mButton[i] =
                new JRadioButton(
                        LocalizedStrings.format(
                            AbstractApplication.getResourceBundle(),
                            "eval.ver",//$NON-NLS-1$
                            LocalizedStrings.getString(AbstractApplication.getResourceBundle(), TrialTypeDialog.TRIAL_TYPE_NAMES[i])//$NON-NLS-1$//$NON-NLS-2$
                        ));
            JRadioButton jRadioButton = mButton[i];
            jRadioButton.setBorder(BorderFactory.createEmptyBorder());
            // Grouping allows at most one selected type.
            btnGroup.add(jRadioButton);
        }
        
        int nDays = 30;
        if (m10DayTrial)
            nDays = 10;

        // clock panel
        mDaysLeftProgress = new JProgressBar();
        mDaysLeftProgress.setMaximum(nDays);

        // For 30 days with 5 left the bar shows 26 of 30 and the label gets 26 and 30; with 0 left
        // the bar is full.
        if (mDaysLeft == 0)
            mDaysLeftProgress.setValue(nDays);
        else
            mDaysLeftProgress.setValue(nDays - mDaysLeft + 1);
        mDaysLeftLabel =
            new JLabel(
                LocalizedStrings.format(
                    AbstractApplication.getResourceBundle(),
                    "trial.day", //$NON-NLS-1$
                    Integer.toString(nDays - mDaysLeft + 1),
                    Integer.toString(nDays)));
        JPanel pDaysLeft = new JPanel(new BorderLayout(10, 10));
        pDaysLeft.add(mDaysLeftProgress, BorderLayout.SOUTH);
        pDaysLeft.add(mDaysLeftLabel, BorderLayout.NORTH);

        // Top image, white background
        mTopLabel = new JLabel();
        mTopLabel.setIconTextGap(0);
        mTopLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // mTopImage is a class-path resource name handed to the system class loader.
        mTopLabel.setIcon(new ImageIcon(ClassLoader.getSystemResource(mTopImage)));
        mTopLabel.setBackground(Color.WHITE);
        mTopLabel.setOpaque(true);

        // Buttons
        mRegister = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "register.menu"), ResourceIcons.iconUnlock);//$NON-NLS-1$
        mRegister.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                DoRegister();
            }
        });

        mContinue = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "skip.tutorial"));//$NON-NLS-1$
        mContinue.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                {
                	// The stored type is read before it is overwritten, which is the only way the
                	// old value survives for DoChangeTrialType.
                	mInitTrialType = TrialTypeDialog.loadTrialType();
                    Preferences prefs = Preferences.userNodeForPackage(AbstractApplication.getAppClass());
                    prefs.putInt("TrialType", GetTrialType());
                }
                DoChangeTrialType();
            }
        });

        mOrder = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "buy.now"), ResourceIcons.iconBuy);//$NON-NLS-1$
        mOrder.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                DoOrder();
            }
        });

        mFree = new JButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "free.license"), ResourceIcons.iconFree16);
        mFree.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                DoFree();
            }
        });

        JPanel contentPanel = (JPanel) getContentPane();
        
        contentPanel.setLayout(new BorderLayout());

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(mTopLabel, BorderLayout.NORTH);
        panel.add(new SunkenSeparator(), BorderLayout.SOUTH);
        contentPanel.add(panel, BorderLayout.NORTH);

        JPanel buttonsGroup = new JPanel(new GridBagLayout());
        GridBagConstraints cc = new GridBagConstraints();
        cc.insets = new Insets(0, 10, 10, 0);
        cc.gridx = 0;
        cc.gridy = 0;
        cc.anchor = GridBagConstraints.WEST;
        cc.weightx = 1.0;
        cc.fill = GridBagConstraints.HORIZONTAL;
        for (i = 0; i < mButton.length; i++)
        {
            buttonsGroup.add(mButton[i], cc);
            // The stored type picks which radio starts selected; a stored value outside 0 to 2
            // leaves none selected.
            if (i == TrialTypeDialog.loadTrialType())
                mButton[i].setSelected(true);
            cc.gridy++;
        }
        
        JPanel mainPanel = new JPanel(new BorderLayout(3,3));
        JPanel panel1 = new JPanel(new BorderLayout());
        JPanel p1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        panel1.add(p1, BorderLayout.WEST);
        p1.add(mOrder);
        p1.add(mFree);
        // The free-licence button is hidden when the application uses remote database access.
        mFree.setVisible(!AbstractApplication.IsRemoteDatabaseAccess());
        JPanel p2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        p2.add(mRegister);
	    p2.add(Box.createHorizontalStrut(10));
        p2.add(mContinue);
        panel1.add(p2, BorderLayout.EAST);
        JPanel p5 = new JPanel(new BorderLayout(3, 3));
        // An empty titled border draws just a frame around the day counter and trial types.
        p5.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10), BorderFactory.createTitledBorder("")));
        p5.add(pDaysLeft, BorderLayout.NORTH);
        pDaysLeft.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		p5.add(buttonsGroup, BorderLayout.CENTER);
		mainPanel.add(p5, BorderLayout.CENTER);
		mainPanel.add(panel1, BorderLayout.SOUTH);
		panel1.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
		contentPanel.add(mainPanel, BorderLayout.CENTER);

        // Fixed size, set again in ShowDialog, so resizing is disabled.
        this.setResizable(false);
    }

    public void ShowDialog()
    {
        // Centres the fixed 450 by 330 dialog over the main frame.
        setSize(450, 330);
        setLocationRelativeTo(AbstractUserInterface.getMainFrame());
        setVisible(true);
    }

    public abstract void DoChangeTrialType();

    /**
     * Returns the index of the first selected radio button, or 0 when none is selected.
     */
    public int GetTrialType()
    {
        for (int i = 0; i < mButton.length; i++)
            if (mButton[i].isSelected()) return i;
        return 0;
    }

    public abstract void DoRegister();

    public abstract void DoOrder();

    public abstract void DoFree();

    public int GetInitTrialType()
    {
        return mInitTrialType;
    }
}
