/*
 * Builds a wizard page where the user chooses, through two grouped radio buttons, whether a
 * trigger applies to the current project or to several projects. getPanel creates the buttons and
 * preselects one from the settings' multi-project flag, falling back to the current project when
 * there are no settings. validatePage writes the choice back with setMultiProject, and Conditions
 * reads that flag for its scope panel and its select-inputs buttons. canFinish returns false, so
 * the wizard cannot end on this page.
 */
package com.evdevel.awebrank.ui.triggermanager;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.contexthelp.ContextHelp;
import com.evdevel.ui.contexthelp.ContextHelp2;
import com.evdevel.ui.wizard.WizardHost;
import com.evdevel.ui.wizard.WizardPage;
import com.evdevel.util.Messages;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class SelectTarget implements WizardPage
{
    private WizardHost wizard;
    private SelectRadioButton currentProjectButton;
    private SelectRadioButton multiProjectButton;

    private static final ResourceBundle resourceBundle = Application.GetResourceBundle();

    private ContextHelp2 contextHelp;

    public SelectTarget(WizardHost wizard)
    {
        this.wizard = wizard;
    }

    public Icon getIcon()
    {
        return null;
    }

    /**
     * Needs getPanel to have run, since it reads currentProjectButton. It asks the host to select
     * page 0, then stores the inverse of the current-project choice and accepts in every case.
     */
    public boolean validatePage()
    {
        boolean singleProject = currentProjectButton.isSelected();
        wizard.selectPage(0);
        wizard.getSettings().setMultiProject(!singleProject);
        return true;
    }

    public Object getErrorMessage()
    {
        return null;
    }

    public int getPageFlags()
    {
        return 0;
    }


    public String getSubtitle()
    {
        return "";
    }


    public boolean canFinish()
    {
        return false;
    }


    public void onEnter()
    {
    }


    public JPanel getPanel()
    {
        String label = Messages.getString(resourceBundle, "create.trigger.for");
        JPanel radioPanel = new JPanel(new GridBagLayout());

        ButtonGroup targetGroup = new ButtonGroup();
        currentProjectButton = new SelectRadioButton(Messages.formatString(AbstractApplication.GetResourceBundle(),
            "sch.target.currprj", label), targetGroup);
        // With no settings yet, the current-project option is selected by default.
        boolean currentProjectSelected = wizard.getSettings() == null ? true : !wizard.getSettings().isMultiProject();
        currentProjectButton.setSelected(currentProjectSelected);

        multiProjectButton = new SelectRadioButton(Messages.formatString(AbstractApplication.GetResourceBundle(),
            "sch.target.multiprj", label), targetGroup);
        multiProjectButton.setSelected(!currentProjectSelected);

        // One-column grid filled by raising gridy. Some increments place nothing, which leaves
        // empty rows that take no height.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;

        JLabel startLabel = new JLabel(AbstractUserInterface.toHtmlWithOptionalBold(Messages.getString(resourceBundle, "trigger.text"), false));

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        startLabel.setBorder(BorderFactory.createEmptyBorder(20, 0, 30, 0));
        radioPanel.add(startLabel, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        radioPanel.add(currentProjectButton, gridBagConstraints);
        gridBagConstraints.gridy++;
        JLabel label1 = new JLabel(AbstractUserInterface.wrapInHtml(Messages.getString(AbstractApplication.GetResourceBundle(),
            "desc.simple")));
        label1.setBorder(BorderFactory.createEmptyBorder(2, 20, 2, 2));
        radioPanel.add(label1, gridBagConstraints);

        gridBagConstraints.gridy++;
        radioPanel.add(Box.createVerticalStrut(10), gridBagConstraints);

        gridBagConstraints.gridy++;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridy++;
        radioPanel.add(Box.createVerticalStrut(10), gridBagConstraints);

        gridBagConstraints.gridy++;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        radioPanel.add(multiProjectButton, gridBagConstraints);
        gridBagConstraints.gridy++;
        JLabel label2 = new JLabel(AbstractUserInterface.wrapInHtml(Messages.getString(AbstractApplication.GetResourceBundle(),
            "desc.multiple")));
        label2.setBorder(BorderFactory.createEmptyBorder(2, 20, 2, 2));
        radioPanel.add(label2, gridBagConstraints);
        gridBagConstraints.gridy++;
        radioPanel.add(Box.createVerticalStrut(10), gridBagConstraints);

        gridBagConstraints.gridy++;
        // The last cell takes all the spare space with vertical glue, so the options stay at the
        // top of the page.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        radioPanel.add(Box.createVerticalGlue(), gridBagConstraints);
        radioPanel.setBorder(BorderFactory.createEmptyBorder(0, 50, 0, 50));

        return radioPanel;
    }


    public String getDescription()
    {
        return "";
    }


    public String getTitle()
    {
        return Messages.getString(AbstractApplication.GetResourceBundle(), "trigger.multi.title");
    }


    public String getHelpCategory()
    {
        return "triggers";
    }


    public boolean isPageEnabled()
    {
        return true;
    }


    public void setActive(boolean active)
    {
    }

    /**
     * Radio button whose label is wrapped in bold HTML. It can't take focus and joins the given
     * group when it is built, so only one of the two options is selected at a time.
     */
    private static class SelectRadioButton extends JRadioButton
    {
        public SelectRadioButton(String label, ButtonGroup group)
        {
            super("<html><b>" + label + "</b></html>");
            setFocusable(false);
            group.add(this);
        }
    }

    /**
     * Built on the first request and cached, so later calls return the same three help entries.
     */
    public ContextHelp2 getContextHelp()
    {
        if (contextHelp != null)
            return contextHelp;
        contextHelp = new ContextHelp2();
        contextHelp.add(ContextHelp.create("trigger-type", null));
        contextHelp.add(ContextHelp.create("trigger-type1", null));
        contextHelp.add(ContextHelp.create("trigger-type2", null));
        return contextHelp;
    }

}
