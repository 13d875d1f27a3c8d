/*
 * Shows a non-modal dialog that pages through tips stored as JavaHelp topics, with Previous, Next
 * and Close buttons and a check box for showing the tips again. The tip list is a TipDialogModel
 * of Integer ids, filled with 1 to 20 at construction. Paging asks the model for the previous or
 * next id and opens the topic "tip" plus that id in a JHelp browser whose content viewer fills the
 * centre. LoadSets restores the check box and current index from application storage when the
 * dialog is shown, and SaveSets writes them back when it closes. If the help set cannot be loaded,
 * ShowDialog does nothing.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.awebrank.Application;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.help.BadIDException;
import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.help.JHelp;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
  Tips Dialog.
  The main Gui part. This includes documentation about the tips which the user need to view
  and other tools.
 */
public class TipDialog extends EscapeDialog implements ActionListener {

    //** Help target name. */
    public static final String kHelpTarget = "tip1";

    /**
     * Application storage keys: whether tips are shown next time, and the model's current index.
     */
    public static final String kShowNextTime = "ShowNextTime";
    public static final String kTipIndex     = "TipIndex";

    /**
     * Tip ids in paging order. LoadSets, DoPrev and DoNext cast each entry to Integer, so every
     * tip added must be an Integer.
     */
    private TipDialogModel mTips;
    private ResourceBundle mStrBoundle;
    /**
     * Created in CreateHelpBrowser; stays null if the help set fails to load.
     */
    private JHelp mTipsBrowser;
    private HelpSet mTipsHelpSet;

    private final ResourceBundle mStrBundle = Application.GetResourceBundle();

    private JPanel mRootJPanel;
    private JPanel mNorthPanel;
    private JPanel mTipViewJPanel;
    private JPanel mSouthJPanel;
    private JPanel mButtonsJPanel;
    private JPanel mCheckBoxJPanel;

    private JLabel mImageQuestJLabel;
    private JLabel mQuestJLabel;


    private JButton mPrevJButton;
    private JButton mNextJButton;
    private JButton mExitJButton;

    private JCheckBox mShowNextTime;

    /**
     * The JHelp content viewer, or null when the help set could not be loaded; ShowDialog checks
     * it before showing anything.
     */
    private Container mTipsPane;

    /**
     * Default constructor
     */
    public TipDialog() {
        // The false argument makes the dialog non-modal, so the caller goes on once it is shown.
        super(UserInterface.getMainFrame(),
            Application.GetResourceBundle().getString("tip.dialog.title"), false);
        mStrBoundle = Application.GetResourceBundle();
        mTips = new TipDialogModel();

        // A failure while building is only logged, and construction carries on with whatever parts
        // were built.
        try {
            BuildUI();
        } catch (Exception e) {
            AbstractApplication.log(Level.INFO, e.getMessage());
        }

        pack();
        // Replaces the size that pack computed with a fixed size.
        SetDialogSize();
        setLocationRelativeTo(UserInterface.getMainFrame());

        // The default tips are ids 1 to 20, added in that order as Integer objects.
        AddTip(IntegerUtils.toInteger("1"));
        AddTip(IntegerUtils.toInteger("2"));
        AddTip(IntegerUtils.toInteger("3"));
        AddTip(IntegerUtils.toInteger("4"));
        AddTip(IntegerUtils.toInteger("5"));
        AddTip(IntegerUtils.toInteger("6"));
        AddTip(IntegerUtils.toInteger("7"));
        AddTip(IntegerUtils.toInteger("8"));
        AddTip(IntegerUtils.toInteger("9"));
        AddTip(IntegerUtils.toInteger("10"));
        AddTip(IntegerUtils.toInteger("11"));
        AddTip(IntegerUtils.toInteger("12"));
        AddTip(IntegerUtils.toInteger("13"));
        AddTip(IntegerUtils.toInteger("14"));
        AddTip(IntegerUtils.toInteger("15"));
        AddTip(IntegerUtils.toInteger("16"));
        AddTip(IntegerUtils.toInteger("17"));
        AddTip(IntegerUtils.toInteger("18"));
        AddTip(IntegerUtils.toInteger("19"));
        AddTip(IntegerUtils.toInteger("20"));
    }

    /**
     * Overloaded constructor
     * @param atipswanted -array with tips ID's that we need to show
     */
    public TipDialog(ArrayList atipswanted) {
        // Extra ids are appended after the twenty defaults, so paging reaches them last.
        this();
        //** we add the wanted items on top of the default

        for (int i = 0; i < atipswanted.size(); i++) {
            mTips.add(atipswanted.get(i));
        }
    }

    //** Add new tip item in runtime. */
    public boolean AddTip(Object atipto) {
        return mTips.add(atipto);
    }

    //** Remove the tip item */
    public boolean RemoveTip(Object atipfrom) {
        return mTips.remove(atipfrom);
    }

    //** Remove the tip item */
    public boolean RemoveTip(int atipfromindex) {
        // An out-of-range index returns false and leaves the model untouched.
        if (atipfromindex >= 0 && atipfromindex < mTips.size()) {
            Object temp = GetTip(atipfromindex);

            if (temp != null) {
                // temp is an Object, so this removes by value rather than by position.
                return mTips.remove(temp);
            }
        }
        return false;
    }

    //** Return the tip item */
    public Object GetTip(int atipfromindex) {
        if (atipfromindex >= 0 && atipfromindex < mTips.size()) {
            return mTips.get(atipfromindex);
        }
        return null;
    }

    //** Return the list of tips */
    public ArrayList GetTips() {
        // Returns the model itself, not a copy, so changes made through it affect the dialog.
        return mTips;
    }

    /**
     * Shows the tips dialog
     */
    public void ShowDialog(){
        // No content viewer means the help set failed to load, so the dialog stays hidden.
        if(mTipsPane == null)
            return;
        LoadSets();
        setVisible(true);
    }

    /**
     * Closes the tips dialog
     */
    public void CloseDialog() {
        setVisible(false);
        // Hides first and then saves, so the stored index is the one last shown.
        SaveSets();
    }

    /**
     * ActionListener for the tips dialog Buttons
     * @param e - ActionEvent
     */
    public void actionPerformed(ActionEvent e) {
        // Commands are set in BuildUI; the Close button's "!!" and any other command fall through
        // to CloseDialog.
        if (e.getActionCommand().equals("<<")) {
            DoPrev();
        } else if (e.getActionCommand().equals(">>")) {
            DoNext();
        } else {
            CloseDialog();
        }
    }

    /**
     * Loads the checkbox and the last tip corespondently to the PersistentStorage
     */
    public void LoadSets() {
        //** loads the mShowNextTime CheckBox state
        ApplicationStorage pStorage = Application.GetApplicationStorage();
        // Defaults to showing the tips when nothing has been saved.
        mShowNextTime.setSelected(pStorage.getBoolean(kShowNextTime, true));

        //** sets the last viewed tip
        int tempindex = pStorage.getInt(kTipIndex, -1);
        // With no saved index the model gets -1; the index is restored before Next() is called, so
        // the model chooses from the stored position which tip comes up.
        mTips.setCurrentIndex(tempindex);
        // An empty model has no tip to show, so no topic is opened.
        if (mTips.size() != 0) {
            String tempatip = ((Integer) mTips.Next()).toString();
            SetTipID(tempatip);
        }
    }

    /**
     * Saves the checkbox and the last tip corespondently to the PersistentStorage
     * @return true if successful
     */
    public boolean SaveSets() {
        // Always returns true, since none of the storage calls here report failure.
        boolean rc = false;
        ApplicationStorage pStorage = Application.GetApplicationStorage();

        if (mShowNextTime.isSelected() == true) {
            pStorage.setBoolean(kShowNextTime, true);
        } else {
            pStorage.setBoolean(kShowNextTime, false);
        }

        // Saves the model's current index so the next LoadSets can resume from it.
        pStorage.setInt(kTipIndex, mTips.GetCurrentIndex());
        rc = true;
        return rc;
    }

    /**
     * Called by 'Prev' button
     */
    void DoPrev() {
        String tempstr = ((Integer) mTips.Previous()).toString();
        SetTipID(tempstr);
    }

    /**
     * Called by 'Next' button
     */
    void DoNext() {
        String tempstr = ((Integer) mTips.Next()).toString();
        SetTipID(tempstr);
    }

    /**
     * Overriding processWindowEvent to treat 'X' button
     */
    @Override
    protected void processWindowEvent(WindowEvent e) {
        int id = e.getID();
        // super is not called, so only the close request is handled here and other window events
        // are not passed on to listeners.
        if (id == WindowEvent.WINDOW_CLOSING) {
            CloseDialog();
        }
    }

    /**
     * Sets the specific tip to be viewed into the JHelp navigator
     * @param id - Tip ID
     */
    private void SetTipID(String id) {
        try {
            // Topic ids are "tip" plus the number, so id "7" opens topic "tip7". An unknown id is
            // logged and ignored.
            mTipsBrowser.setCurrentID("tip" + id);
        } catch (BadIDException e) {
            AbstractApplication.log(Level.INFO, "Tip item not found.", e);
        }
    }

    /**
     * Create and assemble the UI parts
     * @throws Exception
     */
    private void BuildUI() throws Exception {

        mRootJPanel = (JPanel)getContentPane();
        mRootJPanel.setLayout(new BorderLayout());

        // *** North
        mNorthPanel = new JPanel(new BorderLayout());
        mRootJPanel.add(mNorthPanel, BorderLayout.NORTH);

        // *** West, empty
        mRootJPanel.add(new JPanel(), BorderLayout.WEST);

        // *** East, empty
        mRootJPanel.add(new JPanel(), BorderLayout.EAST);

        // *** Cener
        mTipViewJPanel = new JPanel();

        // *** South
        mSouthJPanel = new JPanel();
        mButtonsJPanel = new JPanel();
        mCheckBoxJPanel = new JPanel();

        // add central and south panels
        mRootJPanel.add(mTipViewJPanel, BorderLayout.CENTER);
        mRootJPanel.add(mSouthJPanel, BorderLayout.SOUTH);

        mSouthJPanel.setLayout(new BorderLayout());
        mSouthJPanel.add(mButtonsJPanel, BorderLayout.EAST);
        mSouthJPanel.add(mCheckBoxJPanel, BorderLayout.WEST);

        /** Load quest image                                                     */
        URL urlTipImage = ClassLoader.getSystemResource(
            "com/evdevel/ui/help.png");
        // If the image is missing, an empty label takes its place and the layout still works.
        if (urlTipImage != null) {
            mImageQuestJLabel = new JLabel(new ImageIcon(urlTipImage));
        } else {
            mImageQuestJLabel = new JLabel();
        }

        // label with question
        mQuestJLabel = new JLabel(
            Messages.getString(mStrBundle, "tip.dialog.question"));
        mQuestJLabel.setFont(new Font("Arial", Font.PLAIN, 16));

        // add label and image to a panel ( Gridbag )
        JPanel tpanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 0.0;
        gbc.insets = new Insets(5, 10, 5, 5);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridwidth = 1;
        tpanel.add(mImageQuestJLabel, gbc);
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.gridx = 1;
        gbc.gridy = 0;
        tpanel.add(mQuestJLabel, gbc);
        mNorthPanel.add(tpanel, BorderLayout.WEST);

        // No border for the viewer
        mTipViewJPanel.setBorder(BorderFactory.createEmptyBorder());

        // build Tip View Jpanel
        mTipViewJPanel.setLayout(new BorderLayout());

        // Null when the help set fails to load, and the viewer area then stays empty.
        mTipsPane = CreateHelpBrowser();

        if (mTipsPane != null) {
            mTipViewJPanel.add(mTipsPane, BorderLayout.CENTER);
        }

        /** Previous Button                                                       */
        mPrevJButton = new JButton(
            mStrBoundle.getString("tip.dialog.previous"));
        mPrevJButton.setActionCommand("<<");
        mPrevJButton.addActionListener(this);

        /** Next Button                                                           */
        mNextJButton = new JButton(mStrBoundle.getString("button.next"));
        mNextJButton.setActionCommand(">>");
        mNextJButton.addActionListener(this);

        /** Exit Button                                                           */
        mExitJButton = new JButton(mStrBoundle.getString("button.close"));
        mExitJButton.setActionCommand("!!");
        mExitJButton.addActionListener(this);

        /** Check box                                                      */
        mShowNextTime = new JCheckBox(
            mStrBoundle.getString("tip.dialog.show"));

        /** Adding the buttons to the button panel                               */
        mButtonsJPanel.setLayout(new GridBagLayout());
        // GridBagLayout copies constraints on add, so one object is changed and reused for the
        // check box and all three buttons.
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets = new Insets(5, 7, 5, 5);

        mCheckBoxJPanel.setLayout(new GridBagLayout());
        gbc.gridx = 0;
        gbc.gridy = 0;
        // The check box and the Previous button both sit at cell 0,0, but in different panels.
        mCheckBoxJPanel.add(mShowNextTime, gbc);

        mButtonsJPanel.add(mPrevJButton, gbc);
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.insets = new Insets(5, 0, 5, 5);
        mButtonsJPanel.add(mNextJButton, gbc);
        gbc.gridx = 2;
        gbc.gridy = 0;
        gbc.insets = new Insets(5, 5, 5, 10);
        mButtonsJPanel.add(mExitJButton, gbc);
    }

    /**
     * Sets the size of the dialog to the specified one
     */
    private void SetDialogSize() {
        // Fixed at 665 by 480 pixels.
        Dimension tdim = new Dimension(665, 480);
        setSize(tdim);
    }

    /**
     * Create the JHelp document browser
     * @return Container
     */
    private Container CreateHelpBrowser() {
        ClassLoader cl = getClass().getClassLoader();
        String lang = Application.GetLocale().getLanguage();
        URL url = null;

        // The help set is looked up per language through this class's loader, e.g.
        // "en/jhelpsettips" when the locale language is "en".
        url = HelpSet.findHelpSet(cl,lang + "/jhelpsettips");

        try {
            mTipsHelpSet = new HelpSet(cl, url);
            mTipsBrowser = new JHelp(mTipsHelpSet);
            try {
                mTipsBrowser.setCurrentID(kHelpTarget);
            } catch (BadIDException e) {
                AbstractApplication.log(Level.INFO, "Tip item not found.", e);
            }
        } catch (HelpSetException e) {
            AbstractApplication.log(Level.INFO, "Cannot find tip file.", e);
            // A help set that cannot be loaded makes this return null instead of failing the
            // dialog.
            return null;
        }
        // Only the content viewer is used, without JHelp's navigator pane.
        return mTipsBrowser.getContentViewer();
    }
}
