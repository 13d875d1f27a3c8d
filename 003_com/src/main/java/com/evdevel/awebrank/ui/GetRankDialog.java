/*
 * Shows a modal dialog with three checkboxes that choose which ranks to fetch for a project, and
 * returns the choice as an ImportOptions. ShowEditDialog builds the components and fills them from
 * the project's stored boolean preferences. It then blocks in setVisible until OK or Cancel hides
 * the dialog. OK turns each checkbox into 1 or -1, builds the result and writes the checkboxes
 * back to the preferences; Cancel only hides the dialog, leaving the result and the stored
 * preferences untouched. The mMozRank checkbox and its setup button are kept in step: ticking the
 * box may open a SetupSeoMoz dialog, and the button is enabled while the box is ticked.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.project.ImportOptions;
import com.evdevel.awebrank.project.Project;
import com.evdevel.project.ProjectBase;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.PageRankChecker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class GetRankDialog extends EscapeDialog {
    /**
     * Preference keys under which the project storage keeps each checkbox state; LoadPrefs and
     * SavePrefs use the same keys.
     */
    public static final String kGetGoogleRank = "get.google.rank";
    public static final String kGetAlexaRank = "get.alexa.rank";
    public static final String kGetMozRank = "get.moz.rank";

    /**
     * Values LoadPrefs uses when the project has no stored preference for a key, so a new project
     * starts with only mGoogleRank ticked.
     */
    public static final boolean kGetGoogleRankDefault = true;
    public static final boolean kGetAlexaRankDefault = false;
    public static final boolean kGetMozRankDefault = false;

    private JFrame mParent;
    /**
     * Result of the dialog; only OkAction assigns it, so it stays null unless OK was pressed on
     * this instance.
     */
    private ImportOptions mGetRank;
    private JCheckBox mGoogleRank;
    private JCheckBox mAlexaRank;
    private JCheckBox mMozRank;
    private JButton mSetupMozRank;
    private Project mProject;


    public GetRankDialog(JFrame parent, Project project) {
        // The final true makes the dialog modal, which is what lets ShowEditDialog wait in
        // setVisible for the user's answer.
        super(parent, UserInterface.GetSimpleResource("update.rank"), true);
        mParent = parent;
        mProject = project;

    }

    /**
     * Must run before LoadPrefs, which reads and sets the checkboxes and the button created here.
     */
    private void BuildDialog() {
        JPanel mainPanel = (JPanel) getContentPane();
        mainPanel.setLayout(new BorderLayout());

        JPanel rankPanel = new JPanel(new GridBagLayout());
        rankPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.DARK_GRAY), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        rankPanel.setBackground(Color.WHITE);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;

        gridBagConstraints.gridx = 0;
        mGoogleRank = new JCheckBox(UserInterface.GetSimpleResource("page.rank"));
        mGoogleRank.setBackground(Color.WHITE);
        mGoogleRank.setFocusable(false);
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridx = 0;
        rankPanel.add(mGoogleRank, gridBagConstraints);
        gridBagConstraints.gridx = 1;
        rankPanel.add(Box.createHorizontalGlue(), gridBagConstraints);

        mAlexaRank = new JCheckBox(UserInterface.GetSimpleResource("alexarank"));
        mAlexaRank.setBackground(Color.WHITE);
        mAlexaRank.setFocusable(false);
        gridBagConstraints.gridy++;
        gridBagConstraints.gridx = 0;
        rankPanel.add(mAlexaRank, gridBagConstraints);
        gridBagConstraints.gridx = 1;
        rankPanel.add(Box.createHorizontalGlue(), gridBagConstraints);


        mMozRank = new JCheckBox(UserInterface.GetSimpleResource("mozRank"));
        mMozRank.setBackground(Color.WHITE);
        mMozRank.setFocusable(false);
        mMozRank.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // When the box is ticked but validateMozRank reports no usable access, the setup
                // dialog opens; afterwards the box is set from checkMozRankAccess, so it stays
                // ticked only if access now works.
                if(mMozRank.isSelected() && !PageRankChecker.validateMozRank(GetDialog(), false, false)) {
                    new SetupSeoMoz(GetDialog()).ShowDialog();
                    mMozRank.setSelected(PageRankChecker.checkMozRankAccess());
                }
                // Runs on every click, ticked or not, so the setup button follows the checkbox
                // state the click leaves behind.
                mSetupMozRank.setEnabled(mMozRank.isSelected());
            }
        });
        gridBagConstraints.gridy++;
        gridBagConstraints.gridx = 0;
        rankPanel.add(mMozRank, gridBagConstraints);
        gridBagConstraints.gridx = 1;
        rankPanel.add(Box.createHorizontalGlue(), gridBagConstraints);

        mSetupMozRank = new JButton(UserInterface.GetSimpleResource("setup"));
        mSetupMozRank.setEnabled(false);
        mSetupMozRank.setFocusable(false);
        mSetupMozRank.setBackground(Color.WHITE);
        mSetupMozRank.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Setup can also be rerun from the button; afterwards the checkbox is set from
                // checkMozRankAccess, so it is unticked if access still fails.
                new SetupSeoMoz(GetDialog()).ShowDialog();
                mMozRank.setSelected(PageRankChecker.checkMozRankAccess());
            }
        });
        // Weight 0 keeps the setup button at its preferred width, so the spare horizontal space
        // goes to the checkbox and glue columns.
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.gridx = 2;
        rankPanel.add(mSetupMozRank, gridBagConstraints);
        gridBagConstraints.gridy++;
        gridBagConstraints.gridx = 0;
        // A last row of vertical glue with weighty 1 takes all spare height, keeping the three
        // checkbox rows packed at the top.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        rankPanel.add(Box.createVerticalGlue(), gridBagConstraints);

        JButton ok = new JButton(AbstractUserInterface.okLabel);
        ok.addActionListener(new OkAction());

        JButton cancel = new JButton(AbstractUserInterface.cancelLabel);
        cancel.addActionListener(new CancelAction());

        JPanel buttons = new JPanel(new FlowLayout());
        buttons.add(ok);
        buttons.add(cancel);

        mainPanel.add(rankPanel, BorderLayout.CENTER);
        mainPanel.add(buttons, BorderLayout.SOUTH);

        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    }

    /**
     * The anonymous listeners call this to reach the dialog, because this inside them refers to
     * the listener.
     */
    private JDialog GetDialog() {
        return this;
    }

    public ImportOptions ShowEditDialog() {
        // Order matters: the components exist only after BuildDialog, and setVisible blocks on
        // this modal dialog until an action hides it, after which mGetRank holds the answer.
        BuildDialog();
        LoadPrefs();
        setSize(300, 180);
        setLocationRelativeTo(mParent);
        setVisible(true);
        return mGetRank;
    }

    public void LoadPrefs() {
        ProjectBase projectPrefs = mProject.GetProjectStorage();
        boolean getGoogleRank = projectPrefs.getBooleanPreference(kGetGoogleRank, kGetGoogleRankDefault);
        boolean getAlexaRank = projectPrefs.getBooleanPreference(kGetAlexaRank, kGetAlexaRankDefault);
        boolean getMozRank = projectPrefs.getBooleanPreference(kGetMozRank, kGetMozRankDefault);

        mGoogleRank.setSelected(getGoogleRank);
        mAlexaRank.setSelected(getAlexaRank);
        mMozRank.setSelected(getMozRank);
        // The setup button starts enabled exactly when mMozRank is ticked, matching what the
        // checkbox listener maintains afterwards.
        mSetupMozRank.setEnabled(getMozRank);

    }

    /**
     * Called only from OkAction, so cancelling never changes the stored choices.
     */
    public void SavePrefs() {
        ProjectBase projectPrefs = mProject.GetProjectStorage();

        boolean getGoogleRank = mGoogleRank.isSelected();
        boolean getAlexaRank = mAlexaRank.isSelected();
        boolean getMozRank = mMozRank.isSelected();

        projectPrefs.setBooleanPreference(kGetGoogleRank, getGoogleRank);
        projectPrefs.setBooleanPreference(kGetAlexaRank, getAlexaRank);
        projectPrefs.setBooleanPreference(kGetMozRank, getMozRank);

    }

    class OkAction extends AbstractAction {
        public OkAction() {
            putValue("Name", AbstractUserInterface.okLabel);
        }

        public void actionPerformed(ActionEvent evt) {

            // 1 = fetch this rank, -1 = skip it
            int getGoogleRank = mGoogleRank.isSelected() ? 1 : -1;
            int getAlexaRank = mAlexaRank.isSelected() ? 1 : -1;
            int getMozRank = mMozRank.isSelected() ? 1 : -1;

            // The result must be set before setVisible(false) below, because hiding the dialog
            // releases ShowEditDialog, which then returns mGetRank.
            mGetRank = new ImportOptions(getGoogleRank, getAlexaRank, getMozRank, null);

            SavePrefs();
            setVisible(false);
        }
    }

    class CancelAction extends AbstractAction {
        public CancelAction() {
            putValue("Name", AbstractUserInterface.cancelLabel);
        }

        public void actionPerformed(ActionEvent evt) {
            // Hides without touching mGetRank or the preferences, so ShowEditDialog returns
            // whatever mGetRank already held.
            setVisible(false);
        }
    }


}
