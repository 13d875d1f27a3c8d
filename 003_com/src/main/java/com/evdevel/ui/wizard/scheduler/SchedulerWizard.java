/*
 * Builds the ordered list of wizard steps for creating or editing a schedule, and holds the
 * ScheduleTemplate that those steps read and fill in. Which steps appear depends on whether a
 * schedule was passed in and on the application type. For a new schedule, createSchedule makes a
 * TaskScheduler on Windows or a CronScheduler elsewhere, then applyTarget sets its priority from
 * the step index and its mode from the type last given to updateForType. isFinishEnabled
 * dereferences the schedule, so it must be non-null by then, either passed in or created first.
 * The pages share data through getSchedule, getTemplates and getProjects.
 */
package com.evdevel.ui.wizard.scheduler;

import com.evdevel.AbstractApplication;
import com.evdevel.cron.CronScheduler;
import com.evdevel.cron.TaskScheduler;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.project.AbstractProject;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.resultset.ReportTemplatesResultSet;
import com.evdevel.settings2.ScheduleTemplate;
import com.evdevel.ui.SchedulerDialog;
import com.evdevel.ui.wizard.WizardPage;
import com.evdevel.ui.wizard.WizardStep;
import com.evdevel.util.JulianDay;
import com.evdevel.util.OsDetector;

import java.util.Vector;

public class SchedulerWizard extends WizardPage {

    private AbstractProject project;
    private ScheduleTemplate schedule;
    private SelectTarget selectTarget;
    private SelectReports reportsPage;
    private ProjectListPanel typeSelectPage;
    private UpdateOptionsPage updatePage;
    /**
     * Stays 0 until updateForType runs, and applyTarget writes it as the schedule mode.
     */
    private int targetType = 0;
    /**
     * The default of 0 selects the first case in applyTarget, which uses the current project's id.
     */
    private int stepIndex = 0;

    private SchedulerDialog dialog;
    private JulianDay julianDay;


    /**
     * Both result sets stay null until their setters run; SummaryPage passes them to the schedule
     * HTML builder.
     */
    private ReportTemplatesResultSet templates;
    private ProjectResultSet projects;

    public SchedulerWizard(final ScheduleTemplate schedule, AbstractProject project,
                           SchedulerDialog dialog, final JulianDay julianDay) {
        super(null);
        this.julianDay = julianDay;
        this.project = project;
        this.schedule = schedule;
        this.dialog = dialog;
        // Application type 0 is treated as the scheduler variant. That is passed to each
        // ProjectListPanel and keeps UpdateOptionsPage out of the steps.
        boolean forScheduler = AbstractApplication.GetApplicationType() == 0;
        final Vector list = new Vector();
        if (this.schedule == null) {
            list.add(new SelectAction(this));
            selectTarget = new SelectTarget(this);
            list.add(selectTarget);
            typeSelectPage = new ProjectListPanel(this, forScheduler);
            list.add(typeSelectPage);
        } else {
            // An existing schedule with priority -1 is not tied to one project, so it gets the
            // project list page again. Any other priority gets no target pages, which leaves
            // typeSelectPage null.
            if (this.schedule.getPriority() == -1) {
                typeSelectPage = new ProjectListPanel(this, forScheduler);
                list.add(typeSelectPage);
             }
        }
        // The update page is added outside application type 0, and only when the schedule is new
        // or its normalized mode is neither 1 nor 3; for example, mode 3 gets no update page.
        if (!forScheduler && (this.schedule == null ||
            (this.schedule.getNormalizedMode() != 1 &&
            this.schedule.getNormalizedMode() != 3))) {
            updatePage = new UpdateOptionsPage(this);
            list.add(updatePage);
        }
        list.add(new SchedulerFrequencyPage(this));
        reportsPage = new SelectReports(this, this.project);
        list.add(reportsPage);
        // This must follow the creation of reportsPage, because updateForType calls setActive on
        // it; updatePage may still be null here.
        if (this.schedule != null)
            updateForType(this.schedule.getNormalizedMode());

        list.add(new SummaryPage(this));

        // Copies the Vector into the array form that setSteps takes, casting each element.
        final WizardStep[] steps = new WizardStep[list.size()];
        for (int i = 0; i < steps.length; i++)
            steps[i] = (WizardStep) list.elementAt(i);

        setSteps(steps);
    }

    /**
     * Returns the first SelectReports among the current steps, or null if there is none.
     */
    public SelectReports getReportsPage() {
        final WizardStep[] wizardSteps = getSteps();
        for (int i = 0; i < wizardSteps.length; i++) {
            final WizardStep step = wizardSteps[i];
            if (step instanceof SelectReports)
                return (SelectReports) step;
        }
        return null;
    }

    @Override
    public boolean isBackEnabled() {
        return true;
    }


    @Override
    public boolean isFinishEnabled() {
        // Finishing enables the schedule, gives it a label from the current time in milliseconds
        // when it has none, writes it to application storage and refreshes the dialog if there is
        // one.
        schedule.setEnabled(true);
        if (schedule.getLabel() == null)
            schedule.setLabel(Long.toString(System.currentTimeMillis()));
        schedule.insertInto(AbstractApplication.GetApplicationStorage());
        if (dialog != null)
            dialog.refresh();
        return true;
    }

    @Override
    public String getNextPageName() {
        return "com/evdevel/ui/images/schwiz.png";
    }

    @Override
    public String getSummary() {
        return "schedulerwizard";
    }

    @Override
    public String getTitle() {
        return null;
    }

    /**
     * Does nothing when no project list page was built, that is, for an existing schedule whose
     * priority is not -1.
     */
    public void setActionEnabled(final boolean enabled) {
        if (typeSelectPage != null)
            typeSelectPage.setActive(enabled);
    }

    public void createSchedule() {
        // Both branches build the scheduler the same way: -1 as the first argument, the current
        // project's id, null and the chosen type. The start date is taken from julianDay only when
        // one was given.
        if (OsDetector.isWindows()) {
            schedule = new TaskScheduler(-1, getProjectId(), null, getScheduleType(),
                AbstractApplication.GetApplicationStorage());
            if (julianDay != null)
                schedule.setStartDate(julianDay.GetJulianDay());


        } else {
            schedule = new CronScheduler(-1, getProjectId(), null, getScheduleType(),
                AbstractApplication.GetApplicationStorage());
            if (julianDay != null)
                schedule.setStartDate(julianDay.GetJulianDay());

        }


        applyTarget();

    }

    public void applyTarget() {
        // 0: current project, 1: project selected by name, 2: no single project (-1)
        switch (getStepIndex()) {
        case 0:
            schedule.setPriority(getProjectId());
            break;
        case 1:
            final String name = selectTarget.getSelectedProjectName();
            // Case 1 uses selectTarget, which the constructor builds only when no schedule was
            // passed in. The id is looked up by project name in storage, with a null
            // DatabaseAccess.
            final int id = AbstractApplication.GetApplicationStorage().
                getProjects((DatabaseAccess) null).GetProjectId(name);
            schedule.setPriority(id);
            break;
        case 2:
            schedule.setPriority(-1);
            break;
        default:
            break;
        }
        // The mode is set even for an unknown step index, which leaves the priority unchanged.
        schedule.setMode(getScheduleType());

    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public boolean isHelpEnabled() {
        return false;
    }

    @Override
    public String getHelpTopic() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public int getPageIndex() {
        return 0;
    }

    /**
     * Type 1 turns the reports page off. In application type 1 the update page stays active only
     * for type 0; for example, type 2 there gives active reports and an inactive update page.
     */
    public void updateForType(final int type) {
        reportsPage.setActive(type != 1);
        final boolean web = AbstractApplication.GetApplicationType() == 1;
        if (web && updatePage != null)
            updatePage.setActive(web && type == 0);
        targetType = type;
    }

    public int getScheduleType() {
        return targetType;
    }

    public void setStepIndex(final int stepIndex) {
        this.stepIndex = stepIndex;
    }

    public int getStepIndex() {
        return stepIndex;
    }

    public AbstractProject getProject() {
        return project;
    }

    /**
     * The current project's id and the message shown for a feature the licence lacks; a program
     * whose project is not the framework's project type (no project here) gives them itself.
     */
    protected int getProjectId() {
        return project.GetID();
    }

    public Object getFeatureNotAvailableMessage() {
        return project.GetFeatureNotAvailableMessage();
    }

    public ScheduleTemplate getSchedule() {
        return schedule;
    }

    public ReportTemplatesResultSet getTemplates() {
        return templates;
    }

    public void setTemplates(final ReportTemplatesResultSet templates) {
        this.templates = templates;
    }

    public ProjectResultSet getProjects() {
        return projects;
    }

    public void setProjects(final ProjectResultSet projects) {
        this.projects = projects;
    }
}
