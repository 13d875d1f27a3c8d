/*
 * A two-step wizard edits a report template, or a new Report when none is given. NameStep collects
 * the template name and page title, and PartsStep has two check boxes that map to the flag array
 * at Report.COLUMN_COUNTS and Report.COLUMN_PARTNERS. Each step's isCompleted gates progress and
 * sets the warning text. NameStep rejects blank names and names already used by another of the
 * project's templates, as found by nameTaken. On finish, isFinishEnabled copies the choices into
 * the template and passes it, alone in a list, to the application storage under the project's id.
 */
package com.evdevel.linkmanager.ui.wizard.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.report.Report;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.ui.UITemplate;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.ui.wizard.WizardPage;
import com.evdevel.ui.wizard.WizardStep;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The new/edit report template wizard of the link manager: the template's name and the title of
 * its page, then the parts the report shows (the links counts, the link partners); finishing
 * stores the template with the project's templates.
 */
public class ReportTemplateStep extends WizardPage
{
    private final ResourceBundle bundle = AbstractApplication.GetResourceBundle();

    private final Project project;

    /** The template edited, a new link report when the wizard was opened for a new one. */
    private final AbstractReportTemplate template;

    private final NameStep nameStep;

    private final PartsStep partsStep;

    /**
     * @param ui the main window the wizard was opened from (its report menus list the project's
     *            templates afresh each time they open)
     * @param report the template to edit, or null for a new one
     */
    public ReportTemplateStep(Project project, UserInterface ui, AbstractReportTemplate report)
    {
        super(null);
        this.project = project;
        // The template must be set before the steps are created, because the field initialisers of
        // NameStep and the constructor of PartsStep read it.
        this.template = report != null ? report : new Report();
        nameStep = new NameStep();
        partsStep = new PartsStep();
        setSteps(new WizardStep[] { nameStep, partsStep });
    }

    /**
     * The wizard's finish work: the template takes the choices and is stored for the project.
     */
    @Override
    public boolean isFinishEnabled()
    {
        // Both texts arrive trimmed from NameStep.
        template.setTemplateName(nameStep.getTemplateName());
        template.setTitle(nameStep.getTitleText());
        template.setColumnFlags(partsStep.getFlags());
        // The storage call receives a list holding only this template together with the project
        // id.
        ArrayList templates = new ArrayList();
        templates.add(template);
        AbstractApplication.GetApplicationStorage().saveReportTemplates(project.getId(), templates);
        return true;
    }

    /**
     * True when another template of the project has this name (case ignored).
     */
    private boolean nameTaken(String name)
    {
        // The project's templates may be AbstractReportTemplate or UITemplate objects; any other
        // kind is skipped, and a null name never matches.
        for (Iterator it = project.getReportTemplates().iterator(); it.hasNext();)
        {
            Object other = it.next();
            String otherName;
            int otherId;
            if (other instanceof AbstractReportTemplate)
            {
                otherName = ((AbstractReportTemplate) other).getTemplateName();
                otherId = ((AbstractReportTemplate) other).getId();
            }
            else if (other instanceof UITemplate)
            {
                otherName = ((UITemplate) other).GetName();
                otherId = ((UITemplate) other).GetId();
            }
            else
            {
                continue;
            }
            // When editing template id 7, another template with id 7 is itself and is ignored,
            // while id 3 named "LINKS" against "links" counts as taken; a template with id -1
            // matches every same-named entry, including others with id -1.
            if (name.equalsIgnoreCase(otherName) && (template.getId() == -1 || otherId != template.getId()))
                return true;
        }
        return false;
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
        return LocalizedStrings.getString(bundle, "manager.new.title");
    }

    @Override
    public String getDescription()
    {
        return LocalizedStrings.getString(bundle, "report.template.name.desc");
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

    @Override
    public String getName()
    {
        return "reporttemplate";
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
        return "reporttemplate";
    }

    /**
     * What both steps share: a warning with getMessage() while not completed, always shown.
     */
    private abstract class Step implements WizardStep
    {
        /**
         * Each subclass builds this lazily in getPanel and returns the same panel afterwards.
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
            // Both steps show the outer page's title.
            return ReportTemplateStep.this.getTitle();
        }

        public String getHelpText()
        {
            return "reporttemplate";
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
    }

    private class NameStep extends Step
    {
        /**
         * A null template name is shown as an empty field.
         */
        private final JTextField nameField = new JTextField(template.getTemplateName() == null ? ""
                : template.getTemplateName(), 30);

        private final JTextField titleField = new JTextField(template.getTitle(), 30);

        /**
         * Holds the reason from the last isCompleted call that failed, and getMessage returns it,
         * so the message only matches the current state after isCompleted has run; it starts
         * empty.
         */
        private String missing = "";

        String getTemplateName()
        {
            return nameField.getText().trim();
        }

        String getTitleText()
        {
            return titleField.getText().trim();
        }

        public boolean isCompleted()
        {
            String name = getTemplateName();
            // The name is trimmed first, so a name of only spaces counts as missing.
            if (name.length() == 0)
            {
                missing = LocalizedStrings.getString(bundle, "new.report.name.none");
                return false;
            }
            if (nameTaken(name))
            {
                missing = LocalizedStrings.getString(bundle, "report.template.name.duplicate");
                return false;
            }
            return true;
        }

        public Object getMessage()
        {
            return missing;
        }

        public JPanel getPanel()
        {
            if (panel != null)
                return panel;
            // A two-row grid with labels in column 0, which does not stretch, and fields in column
            // 1, which grow horizontally.
            JPanel form = new JPanel(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(3, 3, 3, 3);
            c.anchor = GridBagConstraints.WEST;
            c.gridx = 0;
            c.gridy = 0;
            form.add(new JLabel(LocalizedStrings.getString(bundle, "new.report.name") + ":"), c);
            c.gridx = 1;
            c.weightx = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            form.add(nameField, c);
            c.gridx = 0;
            c.gridy = 1;
            // The constraints object is reused, so the weight and fill from the field must be
            // reset before the next label is added.
            c.weightx = 0;
            c.fill = GridBagConstraints.NONE;
            form.add(new JLabel(LocalizedStrings.getString(bundle, "link.page.title") + ":"), c);
            c.gridx = 1;
            c.weightx = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            form.add(titleField, c);
            panel = new JPanel(new BorderLayout());
            panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            // Placing the form at NORTH keeps it at its preferred height at the top of the panel.
            panel.add(form, BorderLayout.NORTH);
            return panel;
        }

        public String getDescription()
        {
            return LocalizedStrings.getString(bundle, "report.template.name.desc");
        }
    }

    private class PartsStep extends Step
    {
        private final JCheckBox countsBox;

        private final JCheckBox partnersBox;

        PartsStep()
        {
            boolean[] flags = template.getColumnFlags();
            // A box starts ticked when the flags are null, too short to hold its index, or true at
            // that index, so a new template starts with both parts on.
            countsBox = new JCheckBox(LocalizedStrings.getString(bundle, "report.part.counts"), flags == null
                    || flags.length <= Report.COLUMN_COUNTS || flags[Report.COLUMN_COUNTS]);
            partnersBox = new JCheckBox(LocalizedStrings.getString(bundle, "report.part.partners"), flags == null
                    || flags.length <= Report.COLUMN_PARTNERS || flags[Report.COLUMN_PARTNERS]);
        }

        boolean[] getFlags()
        {
            // The array has length 2, so both column constants must be 0 or 1, or indexing here
            // throws.
            boolean[] flags = new boolean[2];
            flags[Report.COLUMN_COUNTS] = countsBox.isSelected();
            flags[Report.COLUMN_PARTNERS] = partnersBox.isSelected();
            return flags;
        }

        public boolean isCompleted()
        {
            // At least one part must be ticked; with none, getMessage supplies the warning.
            return countsBox.isSelected() || partnersBox.isSelected();
        }

        public Object getMessage()
        {
            return LocalizedStrings.getString(bundle, "report.part.none");
        }

        public JPanel getPanel()
        {
            if (panel == null)
            {
                // One column with as many rows as needed and a 4-pixel vertical gap.
                JPanel boxes = new JPanel(new GridLayout(0, 1, 0, 4));
                boxes.add(countsBox);
                boxes.add(partnersBox);
                panel = new JPanel(new BorderLayout());
                panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
                panel.add(boxes, BorderLayout.NORTH);
            }
            return panel;
        }

        public String getDescription()
        {
            return LocalizedStrings.getString(bundle, "report.template.parts.desc");
        }
    }
}
