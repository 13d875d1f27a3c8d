/*
 * Lets the user choose between a simple and an advanced way of creating a new report, in a dialog
 * owned by the main frame. The constructor builds the whole layout once, and ShowDialog sets a
 * fixed size, centres the dialog and shows it. Each of the two large choice buttons hides the
 * dialog before calling its abstract handler, so a subclass decides what each choice opens. The
 * cancel button only hides the dialog.
 */
package com.evdevel.ui.simplereportwizard;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.GradientPanel;
import com.evdevel.ui.SunkenSeparator;
import com.evdevel.ui.util.ResourceIcons;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public abstract class SelectNewReportWizardType
    extends EscapeDialog
{
    private JButton mSimple;
    private JButton mAdvanced;
    private JButton mClose;
    private JButton mHelp;

    public SelectNewReportWizardType()
    {
        super(
            AbstractUserInterface.getMainFrame(),
            LocalizedStrings.format(
                AbstractApplication.getResourceBundle(),
                "new.report"),
            true);

        // The layout is built here rather than in ShowDialog, so showing the dialog again reuses
        // the same components.
        BuildPanel();
    }

    public void ShowDialog()
    {
        // A fixed 470 by 270 size is applied on every call instead of packing to the components'
        // preferred sizes.
        setSize(470, 270);
        setLocationRelativeTo(AbstractUserInterface.getMainFrame());
        setVisible(true);
    }

    /**
     * Makes an image button behave like a clickable picture: no painted background, only a 2 pixel
     * empty border, no keyboard focus, and a hand cursor. Rollover must stay enabled for the
     * rollover icons set in BuildPanel to appear.
     */
    private void SetupButton(JButton button)
    {
        button.setContentAreaFilled(false);
        button.setFocusable(false);
        button.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setRolloverEnabled(true);
    }

    private void BuildPanel()
    {
        // Each choice starts with a faded icon and switches to the full icon while the mouse is
        // over it.
        mSimple = new JButton(ResourceIcons.iconNewReportSimpleFade);
        mAdvanced = new JButton(ResourceIcons.iconNewReportAdvFade);
        mSimple.setRolloverIcon(ResourceIcons.iconNewReportSimple);
        mAdvanced.setRolloverIcon(ResourceIcons.iconNewReportAdv);

        SetupButton(mSimple);
        SetupButton(mAdvanced);

        mSimple.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                // Hiding first removes this chooser before the subclass opens whatever follows the
                // choice.
                setVisible(false);
                ShowSimple();
            }
        });

        mAdvanced.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                setVisible(false);
                ShowAdvanced();
            }
        });

        mClose = new JButton(AbstractUserInterface.cancelLabel);
        mHelp = new JButton(AbstractUserInterface.helpLabel);

        mClose.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                setVisible(false);
            }
        });
        JPanel content = (JPanel)getContentPane();
        content.setLayout(new BorderLayout(0, 0));

        JPanel southPanel = new JPanel(new BorderLayout());

        southPanel.add(mHelp, BorderLayout.WEST);
        southPanel.add(mClose, BorderLayout.EAST);

        content.add(southPanel, BorderLayout.SOUTH);

        // The embedded style paints the body text blue and any bold span inside the localized text
        // orange.
        mSimple.setText(
            "<html><head><style>b {color:#FD4A03} body {color:#254EA0}</style></head><body>" + 
            LocalizedStrings.format(
            AbstractApplication.getResourceBundle(),
                "choose.simple.report") + "</body></html>");

        mAdvanced.setText(
            "<html><head><style>b {color:#FD4A03} body {color:#254EA0}</style></head><body>" +
            LocalizedStrings.format(
            AbstractApplication.getResourceBundle(),
                "choose.advanced.report") + "</body></html>");

        JPanel buttonsPanel = new JPanel(new GridBagLayout());

        southPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        buttonsPanel.setOpaque(false);
        // One constraint object is shared: both buttons sit in column 0, stretch to the full width
        // and keep a 10 pixel bottom gap. Only gridy changes, 0 for simple and then 1 for
        // advanced.
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;

        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(0, 0, 10, 0);
        buttonsPanel.add(mSimple, c);

        c.gridy++;
        buttonsPanel.add(mAdvanced, c);

        JLabel body = new JLabel(
                AbstractUserInterface.wrapHtmlParagraph(LocalizedStrings.
            format(
                AbstractApplication.getResourceBundle(),
            "choose.report.type.desc"), true));
        JPanel contentPanel = new GradientPanel(new BorderLayout());
        contentPanel.setBackground(Color.white);

        JPanel p = new JPanel(new BorderLayout());
        p.add(body, BorderLayout.NORTH);
        p.add(buttonsPanel, BorderLayout.CENTER);
        p.setOpaque(false);
        p.setBorder(BorderFactory.createEmptyBorder(4, 20, 4, 20));

        contentPanel.add(p, BorderLayout.CENTER);

        contentPanel.add(
            new SunkenSeparator(SwingConstants.HORIZONTAL),
            BorderLayout.SOUTH);

        // The gradient panel is left non-opaque, while the content pane is made opaque and given
        // the colour just set on the gradient panel, white, so that colour fills the area behind
        // everything.
        contentPanel.setOpaque(false);

        contentPanel.revalidate();
        
        content.setOpaque(true);
        content.setBackground(contentPanel.getBackground());

        content.add(contentPanel, BorderLayout.CENTER);
    }

    public abstract void ShowSimple();

    public abstract void ShowAdvanced();
}
