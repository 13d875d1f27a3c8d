/*
 * Opens a modal dialog with three check boxes for the link page layout: grouping by category,
 * partner descriptions, and links opening in a new window. Each box starts from application
 * storage, using the same keys and defaults that LinkPageStep.writePage reads (true, true, false).
 * OK writes all three values back and closes the dialog; Cancel closes it without storing. The
 * constructor returns only after the dialog is closed.
 */
package com.evdevel.linkmanager.ui.wizard.linkpages;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase2;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * The layout of the link page (see LinkPageStep): the links grouped by category, each with the
 * partner's description, opening in a new window. Modal; creating it shows it.
 */
public class LinkPageLayoutDialog extends EscapeDialog
{
    private final ResourceBundle bundle = AbstractApplication.GetResourceBundle();

    public LinkPageLayoutDialog()
    {
        super(AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(AbstractApplication.GetResourceBundle(),
                "link.page.layout"), true);
        final ApplicationBase2 storage = AbstractApplication.GetApplicationStorage();
        // The boxes are final locals so the OK listener can read them. No field is needed.
        final JCheckBox byCategoryBox = new JCheckBox(LocalizedStrings.getString(bundle, "link.page.by.category"),
                storage.getBoolean(LinkPageStep.BY_CATEGORY_KEY, true));
        final JCheckBox descriptionsBox = new JCheckBox(LocalizedStrings.getString(bundle, "link.page.descriptions"),
                storage.getBoolean(LinkPageStep.DESCRIPTIONS_KEY, true));
        final JCheckBox newWindowBox = new JCheckBox(LocalizedStrings.getString(bundle, "link.page.new.window"),
                storage.getBoolean(LinkPageStep.NEW_WINDOW_KEY, false));

        JButton okButton = new JButton(LocalizedStrings.getString(bundle, "button.ok"));
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // All three values are written only here, so the page keeps its previous layout
                // after Cancel.
                storage.setBoolean(LinkPageStep.BY_CATEGORY_KEY, byCategoryBox.isSelected());
                storage.setBoolean(LinkPageStep.DESCRIPTIONS_KEY, descriptionsBox.isSelected());
                storage.setBoolean(LinkPageStep.NEW_WINDOW_KEY, newWindowBox.isSelected());
                dispose();
            }
        });
        JButton cancelButton = new JButton(LocalizedStrings.getString(bundle, "button.cancel"));
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dispose();
            }
        });

        JPanel options = new JPanel(new GridLayout(0, 1, 0, 4));
        options.add(byCategoryBox);
        options.add(descriptionsBox);
        options.add(newWindowBox);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(options, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        // Enter anywhere in the dialog presses OK.
        getRootPane().setDefaultButton(okButton);
        pack();
        setLocationRelativeTo(getOwner());
        // The dialog is modal, so this call blocks until OK or Cancel disposes it.
        setVisible(true);
    }
}
