/*
 * Report template for trigger reports: it keeps a list of trigger conditions and the collection of
 * ProjectInformation entries for which the template is generated after a project update. Both
 * loading paths (loadFrom with ReportSettings, load with the databases) rebuild the project list
 * through readTemplateProjects and reload the conditions from storage. load also attaches each
 * condition's search engines, keywords and URLs from the project database, but only for templates
 * that are not templetized. store saves the generate-after-update links and then reloads through
 * doLoad. describeConditions and getFilterName turn the conditions into comma-separated filter
 * names.
 */
package com.evdevel.awebrank.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.ReportSettings;
import com.evdevel.awebrank.AwebrankApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.TriggerConditionsResultSet;
import com.evdevel.awebrank.filters.FilterRegistry;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.ui.FilterCombo;
import com.evdevel.db.ApplicationDatabase;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.db.ProjectDatabase3;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.project.ProjectInformation;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.util.LocalizedStrings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Report template for triggers: holds the trigger conditions and the projects the template applies to.
 */
public class TriggerReportTemplate extends ReportTemplate
{
    /**
     * Resolved once, when the class is loaded, from the application resource bundle.
     */
    public static final String TRIGGER_TITLE = LocalizedStrings.getString(Application.getResourceBundle(), "trigger.title");

    /**
     * Starts at -1 and is not changed anywhere in this class; getIndex just returns it.
     */
    private int index = -1;

    private Collection projects;

    /**
     * Elements are TriggerConditionsResultSet.Condition objects; every loop in this class casts
     * them to that type.
     */
    private ArrayList conditions;

    //true if the trigger template includes all projects.
    private boolean allProjects = true;

    /**
     * default constructor
     */
    public TriggerReportTemplate()
    {
        super();

        // Only the default and copy constructors create an empty conditions list; the other two
        // leave conditions and projects null until a load sets them.
        conditions = new ArrayList();
        allProjects = false;
        flagG = true;
    }

    /**
     * Copy constructor
     */
    public TriggerReportTemplate(TriggerReportTemplate source)
    {
        super(source);

        // The copy gets a new list holding the same Condition objects, so changes to a condition
        // show in both templates; projects is copied only when the source has one, and otherwise
        // stays null.
        conditions = new ArrayList();
        if(source.getConditions() != null)
            conditions.addAll(source.getConditions());
        if(source.getProjects() != null)
            projects = new ArrayList(source.getProjects());
        this.allProjects = source.allProjects;
        flagG = true;
    }
    
    @Override
    public String getTitle()
    {
        return getString("ReportTemplateTitle", TRIGGER_TITLE);
    }

    public boolean getAllProjects()
    {
        return allProjects;
    }

    public void setAllProjects(boolean value)
    {
        allProjects = value;
    }


    public TriggerReportTemplate(int projectID)
    {
        super(projectID);

        // templateKind is set to 1 by this constructor and by the five-argument one, but not by
        // the default or copy constructors.
        templateKind = 1;
        flagG = true;
    }

    public TriggerReportTemplate(int id, String name, boolean flag, String query, boolean allProjects)
    {
        super(id, name, flag, query);

        templateKind = 1;
        this.allProjects = allProjects;
        flagG = true;
    }

    @Override
    public void store(AbstractProject project, ApplicationDatabase db) 
    {
        super.store(project, db);
        
        // A non-templetized template records the flag for the single given project; a templetized
        // one records its id for every entry in projects.
        if (!isTempletizedFlag())
            AbstractApplication.GetApplicationStorage().saveGenerateAfterUpdateTemplate(project.GetID(), getId(), flagG);
        else
            AbstractApplication.GetApplicationStorage().saveGenerateAfterUpdateTemplateForProjects(projects, getId());

        // Reloads from the project and application databases after saving, so the in-memory state
        // follows what was just stored.
        doLoad(project.GetProjectStorage().getProjectDatabase(), db);
    }

    public int getIndex()
    {
        return index;
    }

    public boolean containsProject(int projectID)
    {
        // An unset id (-1), a null collection or an empty one all give false without a scan.
        if (projectID == -1 || projects == null || projects.size() == 0)
            return false;

        boolean result = false;

        // Linear scan that stops at the first match; with projects of ids 3 and 7,
        // containsProject(7) returns true after checking the second entry.
        Iterator it = projects.iterator();
        while (it.hasNext())
        {
            ProjectInformation projectInformation = (ProjectInformation)it.next();
            if (projectID == projectInformation.GetProjectId())
            {
                result = true;
                break;
            }
        }

        return result;
    }

    public Collection getProjects()
    {
        return projects;
    }

    public void setProjects(Collection projects)
    {
        this.projects = projects;
    }

    public void setConditions(ArrayList conditions)
    {
        this.conditions = conditions;
    }

    public ArrayList getConditions()
    {
        return conditions;
    }

    /**
     * Returns a string describer for filter conditions
     * @return a concatenated string of all conditions name
     */
    public String describeConditions()
    {
        // Both a missing condition list and an empty one are described by the first FilterCombo
        // text.
        if(conditions == null || conditions.size() == 0)
            return FilterCombo.GetText(0);

        StringBuffer conditionDescriber = new StringBuffer();
        Iterator ite = conditions.iterator();
        TriggerConditionsResultSet.Condition cond;
        String separator = ", ";

        while(ite.hasNext())
        {
            cond = (TriggerConditionsResultSet.Condition)ite.next();

            // A condition with no name is shown with the same FilterCombo text; a named one is
            // shown by the filter name looked up from its condition id.
            if (cond.GetConditonName() == null)
            {
               conditionDescriber.append(FilterCombo.GetText(0));
            }
            else
            {
                conditionDescriber.append(FilterRegistry.getFilterName(cond.GetConditionID(), getFilterResults()));
            }

            // The separator goes only between entries, so conditions A, B and C read "A, B, C"
            // with no trailing comma.
            if(ite.hasNext())
                conditionDescriber.append(separator);
        }

        return conditionDescriber.toString();
    }

    /**
     * Load a report template from the given storage
     * @param premium settings
     */
    @Override
    public void loadFrom(ReportSettings premium)
    {
        super.loadFrom(premium);

        // Both the project collection and the condition list are replaced, not merged, after the
        // base settings load.
        setProjects(readTemplateProjects(premium, getId()));
        conditions = AwebrankApplication.loadTriggerConditions(premium.getStorage(), getId());
    }

    /**
     * The projects (ProjectInformation) the template runs for after their update: those whose
     * generate-after-update template ids, as the application storage records them, hold it.
     */
    private static Collection readTemplateProjects(ReportSettings settings, int templateId)
    {
        final ArrayList result = new ArrayList();
        // The stored template ids are compared as strings, so template 12 matches a project only
        // if its id set contains "12".
        final String id = Integer.toString(templateId);
        // The null argument is cast to DatabaseAccess to pick that overload of getProjects.
        final ProjectResultSet all = settings.getProjects((DatabaseAccess) null);
        for (Object key : all.GetKeys())
        {
            final ProjectInformation info = all.GetProjectInfo((Integer) key);
            // Project keys with no ProjectInformation are skipped rather than failing.
            if (info == null)
                continue;
            final Collection ids = settings.getGenerateAfterUpdateTemplateIds(info.GetProjectId());
            if (ids != null && ids.contains(id))
                result.add(info);
        }
        return result;
    }

    /**
     * Set up the conditions detailed information
     */
    public static void attachConditionDetails(Collection conditions, HashMap searchEngines, HashMap keywords, HashMap urls)
    {
        //attach search engines
        TriggerConditionsResultSet.Condition condition;
        // Three separate passes, one each for search engines, keywords and URLs. A condition
        // flagged as covering all of a kind is left untouched for that kind; otherwise its list is
        // looked up by condition id, and an id missing from the map sets null.
        Iterator ite = conditions.iterator();
        while(ite.hasNext())
        {
            condition = (TriggerConditionsResultSet.Condition)ite.next();
            if(!condition.GetAllSes())
                condition.SetSes((ArrayList)searchEngines.get(condition.GetConditionID()));
        }
        //attach keywords
        ite = conditions.iterator();
        while(ite.hasNext())
        {
            condition = (TriggerConditionsResultSet.Condition)ite.next();
            if(!condition.GetAllKeys())
                condition.SetKeys((ArrayList)keywords.get(condition.GetConditionID()));
        }
        //attach urls
        ite = conditions.iterator();
        while(ite.hasNext())
        {
            condition = (TriggerConditionsResultSet.Condition)ite.next();
            if(!condition.GetAllURLs())
                condition.SetURLs((ArrayList)urls.get(condition.GetConditionID()));
        }
    }

    /**
     * Load report from database
     * @param db app db
     * @param project project db
     */
    @Override
    public void load(ApplicationDatabase db, ProjectDatabase3 project, String username, int id)
    {
        super.load(db, project, username, id);

        // Projects come from the application storage and conditions from the application database,
        // replacing any previous values.
        setProjects(readTemplateProjects(AbstractApplication.GetApplicationStorage(), getId()));
        conditions = AwebrankApplication.loadTriggerConditions(db, getId());

        if(isTempletizedFlag() == false)
        {
            // Inside the anonymous ProjectDataAccess, "this" is the access object handed to the
            // ProjectStorage queries, so the template id has to be taken through
            // TriggerReportTemplate.this.
            AbstractProject.readDatabases(project, new ProjectDataAccess(){
                @Override
                public void execute() throws SQLite.Exception
                {
                    //read sev triggers, key triggers, URL triggers for the current report and attach them to the condition
                    HashMap severdTriggers = ProjectStorage.getSearchEngineTriggerConditions(TriggerReportTemplate.this.getId(), this);
                    HashMap keyTriggers = ProjectStorage.getKeywordTriggerConditions(TriggerReportTemplate.this.getId(), this);
                    HashMap urlTriggers = ProjectStorage.getURLTriggerConditions(TriggerReportTemplate.this.getId(), this);
                    attachConditionDetails(conditions, severdTriggers, keyTriggers, urlTriggers);
                }

                @Override
                public String getTitle() {
                    // Fixed label that this access object reports as its title.
                    return "LoadTemplateReader";
                }
            });
        }
    }

    /**
     * Saves the selected queries, search engines and pages and the report triggers in the project database.
     * @param project : current opened project
     * @param db application database
     */
    @Override
    public void saveSelection(ProjectDatabase3 project, ApplicationDatabase db)
    {
        // The base selection is saved first; the queries, search engines and pages are written to
        // the project database only for a non-templetized template, while the report triggers are
        // always written.
        super.saveSelection(project, db);

        //Save the selected queries, search engines and pages on project database
        if(isTempletizedFlag() == false)
            ProjectStorage.writeReportInput(project, getId(), getSelectedQueries(), getSelectedSes(), getSelectedPages());

        ProjectStorage.writeReportTriggers(project, this, false);
    }

    /**
     * Returns a string describer for filter conditions
     * @return a concatenated string of all conditions name
     */
    @Override
    public String getFilterName()
    {
        // Unlike describeConditions, a null list gives the empty string and an empty list gives
        // the empty string too, since the loop never runs; nameless conditions get no substitute
        // text.
        if(conditions == null)
            return "";

        StringBuffer conditionDescriber = new StringBuffer();
        Iterator ite = conditions.iterator();
        TriggerConditionsResultSet.Condition cond;
        String separator = ", ";

        while(ite.hasNext())
        {
            cond = (TriggerConditionsResultSet.Condition)ite.next();
            conditionDescriber.append(FilterRegistry.getFilterName(cond.GetConditionID(), getFilterResults()));

            if(ite.hasNext())
                conditionDescriber.append(separator);
       }

        return conditionDescriber.toString();
    }
}
