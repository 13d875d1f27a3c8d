/*
 * Shows a modal welcome dialog in one of two modes: one offers the getting-started help, the other
 * offers importing old projects. The constructor lays out an image, a text panel, a separator and
 * a button row in one GridBagLayout through a shared constraints object, wires the buttons and
 * then shows the dialog, so it returns only once the dialog is closed. Both buttons dispose the
 * dialog; the next button then opens the help tab or the import dialog depending on the mode.
 */
package com.evdevel.awebrank.registration;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.imports.ImportOldPrjDialog;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.util.LocalizedStrings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class DialogFirstTime extends JDialog {

    private JButton mNext = new JButton(), mCancel = new JButton();
    private final ResourceBundle mStrBundle;
    private GridBagLayout mGrid = new GridBagLayout();
    /**
     * Shared by SetImage, SetMainPanel and SetButtonPanel; each inherits the values the previous
     * one left, so their call order fixes the layout. GridBagLayout.setConstraints stores a copy,
     * so later changes do not move components already placed.
     */
    private GridBagConstraints mC = new GridBagConstraints();
    private JPanel mButtonPanel = new JPanel();
    private UserInterface mUI;
    /**
     * true selects the tutorial texts and action, false the import texts and action.
     */
    private boolean mMode;
    private Project mProject;

    /**
     * First time dialog.
     * 
     * @param mode true=start the tutorial, false=import old projects
     */
    public DialogFirstTime(Project project, UserInterface mui, boolean mode) {
        super(UserInterface.getMainFrame());

        mProject = project;
        mMode = mode;
        mUI = mui;
        mStrBundle = Application.getResourceBundle();

        // Order matters: SetImage sets gridy 0, which SetMainPanel keeps so the text sits beside
        // the image, and SetButtonPanel replaces mCancel, so the listeners below must be added
        // after it to reach the button that is shown.
        SetGridAndTitle();
        SetImage();
        SetMainPanel(DialogPanel());
        SetButtonPanel();

        this.setModal(true);
        mCancel.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        mNext.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ex) {
                dispose();
                if (mMode) {
                    // opens the getting started help tab,
                    // otherwise the import dialog starts
                    mUI.ShowHelpTab("gettingstarted");
                } else {
                    new ImportOldPrjDialog(mProject).Show();
                }
            }
        });

        ShowDialog();

    }

    /**
     * Places the panel at column 1, spanning two columns and stretching horizontally, then a
     * separator across all three columns in row 1 below it.
     */
    private void SetMainPanel(JPanel panel) {
        mC.gridx = 1;
        mC.gridwidth = 2;
        mC.weightx = 1.0;
        mC.fill = GridBagConstraints.HORIZONTAL;
        mC.anchor = GridBagConstraints.NORTHWEST;
        mC.insets = new Insets(0, 5, 5, 10);

        mGrid.setConstraints(panel, mC);
        this.getContentPane().add(panel);

        JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);
        // The separator is 30 pixels narrower than the shared dialog width, e.g. 570 for a width
        // of 600.
        separator.setPreferredSize(new Dimension(DialogBase.dialogWidth - 30, 10));

        mC.gridx = 0;
        mC.gridy = 1;
        mC.gridwidth = 3;
        mC.insets = new Insets(10, 5, 3, 12);
        mC.anchor = GridBagConstraints.EAST;

        mGrid.setConstraints(separator, mC);
        this.getContentPane().add(separator);
    }

    /**
     * Lays out next, a 9-pixel gap and cancel in a gapless FlowLayout placed at column 2, row 2;
     * fill and weightx are still the values left by SetMainPanel.
     */
    private void SetButtonPanel() {
        FlowLayout f = new FlowLayout();
        f.setHgap(0);
        f.setVgap(0);
        mButtonPanel.setLayout(f);
        mButtonPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);

        if (mMode) {
            mNext.setText(mStrBundle.getString("start.tutorial"));

        } else {
            mNext.setText(mStrBundle.getString("button.import"));


        }
        SetButtonAlignment(mNext);
        mButtonPanel.add(mNext);

        Component spaceBetweenButtons = javax.swing.Box.createRigidArea(new Dimension(9, 0));
        mButtonPanel.add(spaceBetweenButtons);

        // Replaces the cancel button created with the field; the constructor attaches its listener
        // only afterwards, so it reaches this instance.
        mCancel = new JButton(mStrBundle.getString("skip.tutorial"));
        SetButtonAlignment(mCancel);
        mButtonPanel.add(mCancel);

        mC.gridx = 2;
        mC.gridy = 2;
        mC.gridwidth = 1;
        mC.insets = new Insets(0, 0, 0, 10);
        mC.anchor = GridBagConstraints.LAST_LINE_END;

        mGrid.setConstraints(mButtonPanel, mC);
        this.getContentPane().add(mButtonPanel);
    }

    private void SetButtonAlignment(JButton b) {
        b.setFont(DialogBase.textFont);
        b.setVerticalTextPosition(AbstractButton.TOP);
        b.setHorizontalTextPosition(AbstractButton.CENTER);
        b.setVerticalAlignment(SwingConstants.CENTER);
        b.setAlignmentX(Component.RIGHT_ALIGNMENT);
    }

    private void SetGridAndTitle() {
        getContentPane().setLayout(mGrid);
        // A valid licence gives the localized registration title, otherwise a fixed English title
        // is used.
        if (LicenseManager.isLicenseValid()) {
            this.setTitle(mStrBundle.getString("reg.title"));
        } else {
            this.setTitle("Advanced Web Ranking");
        }
    }

    private void SetImage() {

        String imagePathPart = "step";

        String imageType = ".png";

        // Always loads the step 4 image, com/evdevel/ui/images/step4.png, from the system class
        // path.
        URL image = ClassLoader.getSystemResource("com/evdevel/ui/images/"
                + imagePathPart + "4" + imageType);

        ImageIcon icon = new ImageIcon(image);

        JLabel imageLabel = new JLabel();
        imageLabel.setIcon(icon);
        imageLabel.setBorder(BorderFactory.createLineBorder(Color.black));
        imageLabel.setHorizontalAlignment(SwingConstants.LEFT);
        imageLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        imageLabel.setVerticalAlignment(SwingConstants.TOP);

        // Column 0, row 0 of the dialog grid; the gridheight of 1 set here carries over to every
        // later component.
        mC.gridx = 0;
        mC.gridy = 0;
        mC.gridheight = 1;
        mC.anchor = GridBagConstraints.PAGE_START;
        mC.insets = new Insets(0, 5, 5, 10);
        mGrid.setConstraints(imageLabel, mC);
        this.getContentPane().add(imageLabel);
}

    private JPanel DialogPanel() {
        JPanel panel = new JPanel();
        GridBagLayout grid = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();

        panel.setLayout(grid);

        String textPart2 = null;

        String textPart1 = null;
        // The first text takes an empty argument in tutorial mode and a different fixed argument
        // in import mode; import mode also fills new.database1 with the application folder.
        if (mMode) {
            textPart1 = LocalizedStrings.format(mStrBundle, "welcome.text1", "");
        } else {
            textPart1 = LocalizedStrings.format(mStrBundle, "welcome.text1", " 7.5");
        }

        String textPart3 = null;

        if (mMode) {
            textPart2 = mStrBundle.getString("welcome.text2");
        } else {
            textPart2 = LocalizedStrings.format(mStrBundle, "new.database1", Application.GetApplicationFolder());
        }

        if (mMode) {
            textPart3 = mStrBundle.getString("welcome.text3");
        } else {
            textPart3 = mStrBundle.getString("new.database2");
        }

        String part1 = DialogBase.SetHTMLTags(textPart1, true);
        String part2 = DialogBase.SetHTMLTags(textPart2, false);
        String part3 = DialogBase.SetHTMLTags(textPart3, false);

        //first panel
        JLabel jlab1 = new JLabel(part1);
        // The three labels share one constraints object and differ only in gridy (0, 1, 2); each
        // is registered before the next change.
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridheight = 1;
        constraints.insets = new Insets(0, 5, 5, 0);
        constraints.anchor = GridBagConstraints.NORTHWEST;
        grid.setConstraints(jlab1, constraints);

        // second panel
        JLabel jlab2 = new JLabel(part2);
        constraints.gridy = 1;
        grid.setConstraints(jlab2, constraints);

        // insertion panel
        JLabel last = new JLabel(part3);
        constraints.gridy = 2;
        grid.setConstraints(last, constraints);

        panel.add(jlab1);
        panel.add(jlab2);
        panel.add(last);

        // Glue in row 3 with weighty 1 takes all spare height, keeping the labels at the top of
        // the panel.
        constraints.gridy++;
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.BOTH;
        panel.add(javax.swing.Box.createGlue(), constraints);

        return panel;
    }

    /**
     * Centres the dialog on the screen: with a 1920x1080 screen and a 600x400 dialog it is placed
     * at (660, 340).
     */
    private void ShowDialog() {
        Dimension size = getToolkit().getScreenSize();
        int x = size.width / 2;
        int y = size.height / 2;

        this.setBounds(x - DialogBase.dialogWidth / 2, y - DialogBase.dialogHeight / 2,
                DialogBase.dialogWidth, DialogBase.dialogHeight);
        this.setVisible(true);
    }
}
