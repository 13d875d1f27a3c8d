/*
 * Builds a wizard with one page and three steps (name, target domains, search engines) and shows
 * it from the constructor, after an optional yes/no question. The steps are fields of the outer
 * object, so the page's finish work reads their values directly: the trimmed name, the domains
 * that parseDomains takes from the text area, and the bit mask of ticked engines. Each step
 * reports itself completed only when its input is usable, and it builds its panel the first time
 * the panel is asked for. The finish work hands these values to Application.SetNewProject. An
 * exception thrown while showing the wizard is logged and goes no further.
 */
package com.evdevel.linkmanager.ui.wizard;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.ui.wizard.StepByStepWizard;
import com.evdevel.ui.wizard.WizardPage;
import com.evdevel.ui.wizard.WizardStep;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The new project wizard: the project's name, its target domains (the sites whose links it
 * tracks) and the search engines it asks; finishing creates the project and makes it the current
 * one. Creating the wizard shows it (modal) and returns when it is closed.
 */
public class NewProjectWizard
{
    /**
     * Read once, when the wizard object is created, and shared by the page and all three steps for
     * their localized texts.
     */
    private final ResourceBundle bundle = AbstractApplication.GetResourceBundle();

    /**
     * Field initializers run before the constructor body, so all three steps exist before the Page
     * built there refers to them.
     */
    private final NameStep nameStep = new NameStep();

    private final TargetsStep targetsStep = new TargetsStep();

    private final EnginesStep enginesStep = new EnginesStep();

    /**
     * @param noConfirm true opens the wizard at once; false first asks whether a new project is
     *            to be created
     */
    public NewProjectWizard(boolean noConfirm)
    {
        // With confirmation wanted, any answer other than Yes returns before a wizard is built.
        // This includes closing the question, which gives CLOSED_OPTION.
        if (!noConfirm)
        {
            int answer = JOptionPane.showConfirmDialog(UserInterface.GetFrame(), LocalizedStrings.getString(bundle,
                    "new.project.confirm"), LocalizedStrings.getString(bundle, "new.project"), JOptionPane.YES_NO_OPTION);
            if (answer != JOptionPane.YES_OPTION)
                return;
        }
        // The wizard gets a single Page, whose steps are the three step fields.
        StepByStepWizard wizard = new StepByStepWizard(new WizardPage[] { new Page() }, "", 560, 420,
                UserInterface.GetFrame(), LocalizedStrings.getString(bundle, "new.project"),
                AbstractUserInterface.getHelpDialog(), false, false, "ShowNewProjectContextHelp");
        // showWizard blocks until the modal wizard closes. An exception from it is logged at INFO
        // level, so the constructor still returns normally.
        try
        {
            wizard.showWizard();
        }
        catch (Exception e)
        {
            AbstractApplication.log(Level.INFO, "Could not show the new project wizard", e);
        }
    }

    /**
     * The target domains typed, one a line, without "http://" or a path; each one once.
     */
    public static Vector parseDomains(String text)
    {
        // Vector.contains compares with equals, and every entry is already lowercased, so
        // "Example.com" and "example.com" count as one domain.
        Vector domains = new Vector();
        // Splits on runs of whitespace, commas or semicolons, not only on line ends. Text that
        // starts with a separator yields an empty first element, which the length check below
        // drops.
        String[] lines = text.split("[\\s,;]+");
        for (int i = 0; i < lines.length; i++)
        {
            String domain = lines[i].trim().toLowerCase();
            int scheme = domain.indexOf("://");
            if (scheme >= 0)
                domain = domain.substring(scheme + 3);
            int slash = domain.indexOf('/');
            if (slash >= 0)
                domain = domain.substring(0, slash);
            if (domain.length() > 0 && !domains.contains(domain))
                domains.add(domain);
        }
        return domains;
    }

    /**
     * The wizard's one page; finishing it creates the project.
     */
    private class Page extends WizardPage
    {
        Page()
        {
            // The framework gets the steps in this order: name, then targets, then engines.
            super(new WizardStep[] { nameStep, targetsStep, enginesStep });
        }

        /**
         * The finish work: the project is created under its name in the data folder and becomes
         * the current project.
         */
        @Override
        public boolean isFinishEnabled()
        {
            String name = nameStep.getProjectName();
            // The domains are parsed again from the current text, not cached. The mask comes from
            // the ticked boxes at the moment the finish work runs.
            Application.SetNewProject(name, name, parseDomains(targetsStep.getText()), enginesStep.getMask(), false, true);
            return true;
        }

        @Override
        public boolean isBackEnabled()
        {
            // The finish work runs (WizardPage contract of StepByStepWizard).
            return true;
        }

        @Override
        public String getTitle()
        {
            return LocalizedStrings.getString(bundle, "new.project");
        }

        @Override
        public String getDescription()
        {
            return LocalizedStrings.getString(bundle, "new.project.name.desc");
        }

        @Override
        public boolean isHelpEnabled()
        {
            return false;
        }

        @Override
        public String getHelpTopic()
        {
            return "";
        }

        /**
         * The page is identified as "newproject" with index 0 and names no next page.
         */
        @Override
        public String getName()
        {
            return "newproject";
        }

        @Override
        public int getPageIndex()
        {
            return 0;
        }

        @Override
        public String getNextPageName()
        {
            return "";
        }

        @Override
        public String getSummary()
        {
            return "newproject";
        }
    }

    /**
     * What the three steps share: a warning with getMessage() while not completed, always shown, no
     * icon or context help of their own.
     */
    private abstract class Step implements WizardStep
    {
        /**
         * Each subclass's getPanel fills this on first use and returns the same panel afterwards.
         */
        protected JPanel panel;

        public int getMessageType()
        {
            return JOptionPane.WARNING_MESSAGE;
        }

        public String getMessageTitle()
        {
            return LocalizedStrings.getString(bundle, "warning");
        }

        public boolean isVisible()
        {
            return true;
        }

        public void onActivate()
        {
        }

        public String getTitle()
        {
            return LocalizedStrings.getString(bundle, "new.project");
        }

        public String getHelpText()
        {
            return "newproject";
        }

        public boolean isLastPage()
        {
            return true;
        }

        public void setActive(boolean active)
        {
        }

        public LinkList getHelpContext()
        {
            return null;
        }

        public Icon getIcon()
        {
            return null;
        }

        /**
         * With stretch set, the field fills the centre and grows with the dialog (the domains
         * area, the engine grid). Otherwise it sits at the top of an inner panel and keeps its
         * preferred height (the name field).
         */
        protected JPanel wrap(String labelKey, java.awt.Component field, boolean stretch)
        {
            JPanel p = new JPanel(new BorderLayout(0, 6));
            p.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            p.add(new JLabel(LocalizedStrings.getString(bundle, labelKey)), BorderLayout.NORTH);
            if (stretch)
            {
                p.add(field, BorderLayout.CENTER);
            }
            else
            {
                JPanel top = new JPanel(new BorderLayout());
                top.add(field, BorderLayout.NORTH);
                p.add(top, BorderLayout.CENTER);
            }
            return p;
        }
    }

    private class NameStep extends Step
    {
        private final JTextField nameField = new JTextField(30);

        String getProjectName()
        {
            return nameField.getText().trim();
        }

        /**
         * Completed with a name that is a valid folder name and no other project's; the main
         * window's check asks again for a name that is not (cancelling it leaves the step).
         */
        public boolean isCompleted()
        {
            // Whitespace-only input trims to empty and fails before any check.
            String name = getProjectName();
            if (name.length() == 0)
                return false;
            // A null from the check leaves the step not completed.
            String valid = UserInterface.ValidateProjectName(name);
            if (valid == null)
                return false;
            // The name returned by the check replaces the typed one in the field. getProjectName,
            // and so the finish work, then uses the checked name. If that name trims to empty, the
            // step is still not completed.
            nameField.setText(valid.trim());
            return getProjectName().length() > 0;
        }

        public Object getMessage()
        {
            return LocalizedStrings.getString(bundle, "project.name.none");
        }

        public JPanel getPanel()
        {
            if (panel == null)
                panel = wrap("project.name", nameField, false);
            return panel;
        }

        public String getDescription()
        {
            return LocalizedStrings.getString(bundle, "new.project.name.desc");
        }
    }

    private class TargetsStep extends Step
    {
        private final JTextArea domainsArea = new JTextArea(8, 30);

        String getText()
        {
            return domainsArea.getText();
        }

        public boolean isCompleted()
        {
            return !parseDomains(getText()).isEmpty();
        }

        public Object getMessage()
        {
            return LocalizedStrings.getString(bundle, "new.project.targets.none");
        }

        public JPanel getPanel()
        {
            if (panel == null)
                panel = wrap("new.project.targets", new JScrollPane(domainsArea), true);
            return panel;
        }

        public String getDescription()
        {
            return LocalizedStrings.getString(bundle, "new.project.targets.desc");
        }
    }

    private class EnginesStep extends Step
    {
        /**
         * One box for each entry of Project.SEARCH_ENGINES, in the same order, so box i stands for
         * bit i of the mask.
         */
        private final JCheckBox[] boxes = new JCheckBox[Project.SEARCH_ENGINES.length];

        EnginesStep()
        {
            // The first two engines are ticked to start with.
            for (int i = 0; i < boxes.length; i++)
                boxes[i] = new JCheckBox(Project.SEARCH_ENGINES[i], i < 2);
        }

        /** Bit i set when the i-th of Project.SEARCH_ENGINES is ticked. */
        int getMask()
        {
            // For example, with the first and third engines ticked, the mask is 1 | 4 = 5.
            int mask = 0;
            for (int i = 0; i < boxes.length; i++)
            {
                if (boxes[i].isSelected())
                    mask |= 1 << i;
            }
            return mask;
        }

        public boolean isCompleted()
        {
            // At least one engine must be ticked.
            return getMask() != 0;
        }

        public Object getMessage()
        {
            return LocalizedStrings.getString(bundle, "new.project.engines.none");
        }

        public JPanel getPanel()
        {
            if (panel == null)
            {
                // Three columns with as many rows as needed. For example, seven engines take three
                // rows, the last holding one box.
                JPanel grid = new JPanel(new GridLayout(0, 3));
                for (int i = 0; i < boxes.length; i++)
                    grid.add(boxes[i]);
                panel = wrap("new.project.engines", new JScrollPane(grid), true);
            }
            return panel;
        }

        public String getDescription()
        {
            return LocalizedStrings.getString(bundle, "new.project.engines.desc");
        }
    }
}
