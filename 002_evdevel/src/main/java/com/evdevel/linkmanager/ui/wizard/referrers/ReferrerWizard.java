/*
 * A one-step wizard that takes addresses from a text area, normalises them with parseUrls, and
 * gives the result to project.addProspects when the wizard finishes. The single UrlsStep counts as
 * completed only while at least one address parses, and it supplies a warning text for that case.
 * isFinishEnabled does the finish work and sets the finished flag, which showWizard returns after
 * the wizard call comes back.
 */
package com.evdevel.linkmanager.ui.wizard.referrers;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.ui.wizard.StepByStepWizard;
import com.evdevel.ui.wizard.WizardPage;
import com.evdevel.ui.wizard.WizardStep;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Adds referrers by hand: the user types the addresses of pages that link to the project's site;
 * they are kept in the project and the next update that checks the links reads them and files
 * those that do link to a target domain as referrers.
 */
public class ReferrerWizard extends WizardPage
{
    private final ResourceBundle bundle = AbstractApplication.GetResourceBundle();

    private final Project project;

    private final String baseUrl;

    private final UrlsStep urlsStep = new UrlsStep();

    /**
     * Stays false until isFinishEnabled runs, so showWizard returns false for a cancelled wizard
     * or one that failed to show.
     */
    private boolean finished;

    public ReferrerWizard(Project project, String baseUrl)
    {
        super(null);
        this.project = project;
        this.baseUrl = baseUrl;
        // urlsStep is the only step, so its panel and isCompleted are all that the user sees and
        // passes.
        setSteps(new WizardStep[] { urlsStep });
    }

    /**
     * Shows the wizard (modal); true when it was finished, false when cancelled.
     */
    public boolean showWizard()
    {
        StepByStepWizard wizard = new StepByStepWizard(new WizardPage[] { this }, "", 520, 400,
                AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(bundle, "manual.add.referrers"),
                AbstractUserInterface.getHelpDialog(), false, false, "ShowAddReferrersContextHelp");
        try
        {
            // finished is read only after this call returns, so its value reflects whether the
            // finish work ran during the call.
            wizard.showWizard();
        }
        catch (Exception e)
        {
            // The exception is logged at INFO and not rethrown, so a wizard that could not be
            // shown gives the caller false.
            AbstractApplication.log(Level.INFO, "Could not show the add referrers wizard", e);
        }
        return finished;
    }

    /**
     * The addresses typed, one a line; "http://" is put before those without a scheme; each one
     * once.
     */
    static ArrayList parseUrls(String text)
    {
        ArrayList urls = new ArrayList();
        // The text is split on runs of any whitespace, not just line breaks, so spaces and tabs
        // also separate addresses; leading whitespace gives an empty first element, which the
        // length check skips.
        String[] lines = text.split("\\s+");
        for (int i = 0; i < lines.length; i++)
        {
            String url = lines[i].trim();
            if (url.length() == 0)
                continue;
            if (url.indexOf("://") < 0)
                url = "http://" + url;
            if (!urls.contains(url))
                urls.add(url);
        }
        return urls;
    }

    /**
     * The wizard's finish work.
     */
    @Override
    public boolean isFinishEnabled()
    {
        // The text is parsed again here rather than reusing the list that isCompleted built, so
        // what is added is exactly the area's content at finish time.
        project.addProspects(parseUrls(urlsStep.getText()));
        finished = true;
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
        return LocalizedStrings.getString(bundle, "manual.add.referrers");
    }

    @Override
    public String getDescription()
    {
        return LocalizedStrings.getString(bundle, "add.referrers.desc");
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
        return "addreferrers";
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
        return "addreferrers";
    }

    private class UrlsStep implements WizardStep
    {
        private final JTextArea urlsArea = new JTextArea(10, 40);

        private JPanel panel;

        String getText()
        {
            return urlsArea.getText();
        }

        public boolean isCompleted()
        {
            // Completion re-parses the whole text on each call; empty or whitespace-only text
            // gives false, and getMessage then supplies the warning.
            return !parseUrls(getText()).isEmpty();
        }

        public Object getMessage()
        {
            return LocalizedStrings.getString(bundle, "add.referrers.none");
        }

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

        public JPanel getPanel()
        {
            // The panel is built once and reused, so the same urlsArea, and its typed text, is
            // shown each time.
            if (panel == null)
            {
                panel = new JPanel(new BorderLayout(0, 6));
                panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
                // A null baseUrl is formatted as an empty string in the label.
                panel.add(new JLabel(LocalizedStrings.format(bundle, "add.referrers.urls", baseUrl == null ? ""
                        : baseUrl)), BorderLayout.NORTH);
                panel.add(new JScrollPane(urlsArea), BorderLayout.CENTER);
            }
            return panel;
        }

        public String getTitle()
        {
            return LocalizedStrings.getString(bundle, "manual.add.referrers");
        }

        public String getDescription()
        {
            return LocalizedStrings.getString(bundle, "add.referrers.desc");
        }

        public String getHelpText()
        {
            return "addreferrers";
        }

        /** Always shown. */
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
}
