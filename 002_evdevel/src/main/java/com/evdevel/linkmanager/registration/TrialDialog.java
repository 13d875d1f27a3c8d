/*
 * Builds a page with a welcome line, a question and a pair of radio buttons in which the trial
 * button is selected first. On advance it opens a RegistrationDialog, passing whether the trial
 * button is still selected. The constructor builds the content panel before handing it to
 * SetMainPanel and only then calls ShowDialog.
 */
package com.evdevel.linkmanager.registration;

import com.evdevel.util.LocalizedStrings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * First page of the registration wizard, shown when no licence key is known: the user asks for a
 * trial or enters a purchased key; the next page is the key page for that choice.
 */
public class TrialDialog extends DialogBase
{
    private JRadioButton trialRadio = new JRadioButton();
    private JRadioButton purchasedRadio = new JRadioButton();

    public TrialDialog()
    {
        super(1);
        // The radio fields are set by their initializers, which run after super(1) returns and
        // before this line, so createContentPanel finds them non-null.
        SetMainPanel(createContentPanel());
        SetButtonPanel(0);
        ShowDialog();
    }

    @Override
    protected JPanel createContentPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        // With gridx 0 and RELATIVE gridy, each add puts its component in a new row below the one
        // before, all in one column.
        gbc.gridy = GridBagConstraints.RELATIVE;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(0, 5, 15, 0);
        panel.add(new JLabel(SetHTMLTags(LocalizedStrings.getString(bundle, "reg.lm.welcome"), true)), gbc);
        // GridBagLayout copies the constraints on each add, so this smaller bottom gap applies
        // only to the rows added after the welcome line.
        gbc.insets = new Insets(0, 5, 5, 0);
        panel.add(new JLabel(SetHTMLTags(LocalizedStrings.getString(bundle, "reg.wel.quest"), false)), gbc);

        trialRadio.setText(LocalizedStrings.getString(bundle, "get.trial"));
        purchasedRadio.setText(LocalizedStrings.getString(bundle, "reg.already.purchased.check"));
        trialRadio.setFont(labelFont);
        purchasedRadio.setFont(labelFont);
        // The group makes the two radios mutually exclusive, so selecting one clears the other.
        ButtonGroup group = new ButtonGroup();
        group.add(trialRadio);
        group.add(purchasedRadio);
        trialRadio.setSelected(true);
        panel.add(trialRadio, gbc);
        panel.add(purchasedRadio, gbc);
        return panel;
    }

    @Override
    protected boolean isPageValid()
    {
        // There is nothing to check, because one radio is selected from the start.
        return true;
    }

    @Override
    protected void advance(boolean forwards)
    {
        // The forwards flag is ignored. The second argument is true for a trial and false for a
        // purchased key.
        new RegistrationDialog(null, trialRadio.isSelected()).ShowDialog();
    }

    @Override
    protected void moveBack()
    {
    }
}
