package com.evdevel.linkmanager.ui.wizard.prospects;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.ui.wizard.WizardPage;
import com.evdevel.ui.wizard.WizardStep;
import com.evdevel.util.LocalizedStrings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ResourceBundle;

/**
 * The "gather prospects" wizard: the settings card picks the keywords and the search engines, the
 * results card searches them for sites that could link to the project's site and lets the user
 * tick the ones to keep; finishing adds the ticked sites to the project as prospects.
 */
public class ProspectsWizardStep extends WizardPage
{
    private final ResourceBundle bundle = AbstractApplication.GetResourceBundle();

    private final Project project;

    /**
     * Empty until the settings card completes and fills them in.
     */
    private String[] keywords = new String[0];

    private String[] searchEngines = new String[0];

    /**
     * Same default as the settings card's spinner.
     */
    private int maxResults = 20;

    /**
     * Replaced by ProspectsResultsCard.isCompleted with the URLs ticked at that moment.
     */
    private Collection chosenUrls = new ArrayList();

    public ProspectsWizardStep(Project project)
    {
        super(null);
        this.project = project;
    }

    public Project getProject()
    {
        return project;
    }

    public String[] getKeywords()
    {
        return keywords;
    }

    public void setKeywords(String[] keywords)
    {
        this.keywords = keywords;
    }

    public String[] getSearchEngines()
    {
        return searchEngines;
    }

    public void setSearchEngines(String[] searchEngines)
    {
        this.searchEngines = searchEngines;
    }

    /** How many results are read from each search engine for each keyword. */
    public int getMaxResults()
    {
        return maxResults;
    }

    public void setMaxResults(int maxResults)
    {
        this.maxResults = maxResults;
    }

    /** The URLs ticked on the results card. */
    public void setChosenUrls(Collection urls)
    {
        this.chosenUrls = urls;
    }

    /**
     * The wizard's finish work: the ticked sites become prospects of the project.
     */
    @Override
    public boolean isFinishEnabled()
    {
        // The prospects are added inside this check, on every call. With nothing ticked the
        // project is left alone and finishing is still allowed.
        if (!chosenUrls.isEmpty())
            project.addProspects(chosenUrls);
        return true;
    }

    /**
     * Run when the wizard is cancelled or closed: a search still running stops.
     */
    @Override
    public void onEntered()
    {
        // Steps may be null, and then there is no search to stop. Every results card among the
        // steps is asked to stop.
        WizardStep[] steps = getSteps();
        if (steps == null)
            return;
        for (int i = 0; i < steps.length; i++)
        {
            if (steps[i] instanceof ProspectsResultsCard)
                ((ProspectsResultsCard) steps[i]).cancelSearch();
        }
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
        return LocalizedStrings.getString(bundle, "update.key.se.title");
    }

    @Override
    public String getDescription()
    {
        return LocalizedStrings.getString(bundle, "prospects.settings.desc");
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
        return "prospects";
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
        return "prospects";
    }
}
