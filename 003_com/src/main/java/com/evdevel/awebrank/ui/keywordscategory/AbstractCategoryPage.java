/*
 * Holds the shared state of the keyword-category wizard: the category being edited, the owning
 * project and the project's query list, which the wizard steps from createSteps read and fill in
 * through the setters. A null category at construction starts a new one. A new category asks for a
 * name in isBackEnabled, and isFinishEnabled then stores it through CategoryManager. isBackEnabled
 * also records the error title, message and type that getName, getHelpTopic and getPageIndex later
 * return.
 */
package com.evdevel.awebrank.ui.keywordscategory;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.project.CategoryManager;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.wizard.WizardPage;
import com.evdevel.ui.wizard.WizardStep;
import com.evdevel.util.LocalizedStrings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * This class is responsible for building a Wizard window
 */
public abstract class AbstractCategoryPage extends WizardPage{

    protected static final ResourceBundle bundle = AbstractApplication.getResourceBundle();

    protected QueryCategory category;
    protected Project project;
    /**
     * Replaced by the constructor argument, so it is null when a caller passes null.
     */
    private ArrayList queries = new ArrayList();
    /**
     * True when the category belongs only to the current project; setProjectScoped(true) also
     * rewrites the category's project ids.
     */
    private boolean projectScoped = true;
    private boolean isNew = false;
    private String errorTitleKey;
    private String errorMessageKey;
    private int errorType;

    public AbstractCategoryPage(Project project, ArrayList queries){
        this(project, queries, null);
    }

    /**
     * Creates a new instance of AbstractCategoryPage
     *
     * @param category if null then a new category will be created
     */
    public AbstractCategoryPage(Project project, ArrayList queries, QueryCategory category){
        super(null);
        this.category = category;
        this.project = project;
        this.queries = queries;
        // A null category marks a new one; isFinishEnabled and isBackEnabled branch on this flag
        // for the page's whole life.
        isNew = (category == null);
        if (isNew){
            this.category = new QueryCategory();
            projectScoped = true;
        }
        else
            projectScoped = !(this.category.GetIsGlobal()) && 
                    (this.category.GetProjectIds() != null ) && 
                    (this.category.GetProjectIds().size()==1) && 
                    ((Integer) this.category.GetProjectIds().get(0)).intValue() == this.project.GetID();

        // Runs last so createSteps sees category and project set; a subclass's own field
        // initializers have not run yet at this point.
        setSteps(createSteps());
    }

    @Override
    public boolean isFinishEnabled(){
        // Never changed, so the method returns true on both branches.
        boolean result = true;
        if (isNew)

            // a new category has just been created, so save it
            CategoryManager.updateCategory(category, project.GetID());
            // the category needs to be overwriten
        else CategoryManager.removeCategory(category, project.GetID());

        return result;
    }

    @Override
    public boolean isBackEnabled(){
        boolean result = true;
        if (isNew){
            // A cancelled dialog returns null, which is handled like an empty name.
            String name = 
                JOptionPane.showInputDialog(AbstractUserInterface.getMainFrame(), 
                    LocalizedStrings.getString(bundle, "kw.categ.new.name"));
            if (name == null || name.trim().length() == 0){
                // Only the keys are stored here; getName, getHelpTopic and getPageIndex turn them
                // into the text and message type that are shown.
                errorTitleKey = "kw.categ.new.name.empty.title";
                errorMessageKey = "kw.categ.new.name.empty.message";
                errorType = JOptionPane.WARNING_MESSAGE;
                return false;
            }
            else if (CategoryManager.hasCategoryNamed(name)){
                JOptionPane.showMessageDialog(UserInterface.getMainFrame(), 
                    UserInterface.GetSimpleResource("kw.categ.new.name.duplicate.message"), 
                    UserInterface.GetSimpleResource("kw.categ.new.name.duplicate.title"), JOptionPane.WARNING_MESSAGE);
                // Recursion shows the prompt again until the user enters a free name or cancels,
                // and its answer becomes this call's result.
                return isBackEnabled();
            }
            // Stored trimmed, e.g. "  Brand " becomes "Brand"; the duplicate check above used the
            // untrimmed text.
            category.SetName(name.trim());
        }

        return result;
    }

    @Override
    public String getHelpTopic(){
        // Returns the message text recorded by the last failed isBackEnabled; before any failure
        // the key is still null.
        return UserInterface.GetSimpleResource(errorMessageKey);
    }

    @Override
    public String getName(){
        return UserInterface.GetSimpleResource(errorTitleKey);
    }

    @Override
    public int getPageIndex(){
        // The JOptionPane message type recorded with the last error, 0 until one is set.
        return errorType;
    }

    protected QueryCategory getCategory(){
        return category;
    }

    protected Project getProject(){
        return project;
    }

    protected ArrayList getQueries(){
        return queries;
    }

    protected ArrayList getMatchingQueries(){
        // The category itself decides which of the project's queries match its filter;
        // SimpleCategoryPage uses the result as the initial selection.
        return category.MatchesQueries(queries);
    }

    protected boolean isNew(){
        return isNew;
    }

    public void setType(int value){
        category.SetType(value);
    }

    public int getType(){
        return category.GetType();
    }

    public void setName(String name){
        category.SetName(name);
    }

    public void setFilterItems(ArrayList list){
        category.SetFilterItems(list);
    }

    public void setProjectScoped(boolean value){
        projectScoped =  value;
        // Turning scope on replaces any project list with just the current project and clears the
        // global flag; turning it off leaves the ids and the flag as they were.
        if (projectScoped){
            ArrayList newList = new ArrayList();
            newList.add(new Integer(project.GetID()));

            category.SetProjectIds(newList);
            category.SetIsGlobal(false);
        }
    }

    public boolean isProjectScoped(){
        return projectScoped;
    }

    public void setGlobal(boolean value){
        category.SetIsGlobal(value);
    }

    public void setProjects(ArrayList value){
        ArrayList list = new ArrayList();
        // Each element must be a ProjectListElement; only its project id is kept, boxed as Integer
        // to match GetProjectIds.
        for (Iterator i = value.iterator(); i.hasNext();)
            list.add(new Integer(((ProjectListElement)i.next()).GetProjectInformation().GetProjectId()));
        category.SetProjectIds(list);
    }

    public ArrayList getProjectIds(){
        return category.GetProjectIds();
    }

    /**
     * Creates the steps of this wizard
     * @return An array of the steps used in the wizard
     */
    protected abstract WizardStep[] createSteps();


}
