/*
 * A modal dialog that lets the user add one search-engine list to several projects at once. The
 * constructor builds the layout, then runs a background read over every available project
 * database. Projects whose SearchEngineLists table already holds a row with the list's id are
 * disabled in the project panel. Pressing OK with a non-empty selection disposes the dialog and
 * starts a second background thread that inserts a row for the list into each selected project.
 * Both worker threads open one ProjectManager, open and release a storage per project, and log
 * per-project failures and continue. A PleaseWait dialog is shown while each worker runs and is
 * closed by the worker when it finishes.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.GroupThread;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.IdFilterRule;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.project.ProjectManager;
import com.evdevel.project.ProjectStorage2;
import com.evdevel.project.ProjectUpdater;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.resultset.ResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.MultipleProjectPanel;
import com.evdevel.ui.PleaseWait;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Holds the list being assigned and the project panel; the two background passes read mSEList from
 * their anonymous inner classes.
 */
public class SEListAssign extends EscapeDialog
{

    /**
     * The dialog is modal (the third super argument is true), so setVisible(true) at the end
     * blocks until OK or Cancel disposes it.
     */
    SEListAssign(JDialog parent, IdFilterRule seList)
    {
        super(parent, LocalizedStrings.getString(Application.getResourceBundle(), "assign.se.list.project.title"), true);
        mSEList = seList;
        // BuildDialog must run before LoadData, because LoadData calls methods on mProjectPanel,
        // which is created only in BuildDialog.
        BuildDialog();
        LoadData();
        setSize(400, 300);
        setLocationRelativeTo(parent);
        setVisible(true);
    }

    /**
     * Lays out one GridBag panel in three rows: the caption spanning two columns, the project
     * panel below it, and the OK/Cancel buttons in the third row.
     */
    private void BuildDialog()
    {
        GridBagLayout gridBagLayout;
        GridBagConstraints c;
        JPanel panel;
        JLabel jLabel;
        JPanel panelButtons;
        JButton buttonCancel;
        gridBagLayout = new GridBagLayout();
        c = new GridBagConstraints();
        panel = new JPanel(gridBagLayout);
        // The caption text comes from a resource pattern filled with the list's name.
        jLabel = new JLabel(LocalizedStrings.format(Application.getResourceBundle(), "assign.se.list.project", mSEList.getName()));
        c.gridx = 0;
        c.gridy = 0;
        // The caption sits on the left.
        c.anchor = GridBagConstraints.WEST;
        // The same insets object is reused later for the button row, so both rows get the same
        // left margin of 8.
        Insets defaultInsets = new Insets(2, 8, 2, 2);
        c.insets = defaultInsets;
        // This gridwidth of 2 is not reset before the project panel is added, so the panel also
        // spans both columns.
        c.gridwidth = 2;
        panel.add(jLabel, c);
        mProjectPanel = new MultipleProjectPanel(false);
        c.gridx = 0;
        // RELATIVE places each component on the row after the previous one.
        c.gridy = GridBagConstraints.RELATIVE;
        c.weightx = 1.0D;
        c.weighty = 1.0D;
        // The project list takes all spare width and height.
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(0, 0, 0, 0);
        panel.add(mProjectPanel, c);
        final JButton buttonOK = new JButton(LocalizedStrings.getString(Application.getResourceBundle(), "button.ok"));
        buttonOK.addActionListener(new ActionListener() {

            // Reads the selection at click time; only a non-empty selection proceeds to the write
            // pass.
            public void actionPerformed(ActionEvent _ev)
            {
                Collection selPrjs = mProjectPanel.GetSelectedProjects();
                // An empty or null selection leaves the dialog open and warns the user.
                if(selPrjs == null || selPrjs.size() == 0)
                {
                    JOptionPane.showMessageDialog(SEListAssign.this, LocalizedStrings.getString(Application.getResourceBundle(), "no.project.selected"), LocalizedStrings.getString(Application.getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
                    return;
                } else
                {
                    // The dialog is disposed before the write pass starts. The selected collection
                    // was already taken, so it stays usable after disposal.
                    dispose();
                    AssignToProjects(selPrjs);
                    return;
                }
            }

        }
);
        buttonCancel = new JButton(LocalizedStrings.getString(Application.getResourceBundle(), "button.cancel"));
        buttonCancel.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent _ev)
            {
                // Cancel writes nothing; disposing ends the modal loop and lets the constructor
                // return.
                dispose();
            }

        }
);
        panelButtons = new JPanel();
        // Column 1 with a gridwidth of 1 puts the button panel under the right half of the
        // two-column project panel.
        c.gridx = 1;
        c.weightx = 0.0D;
        c.weighty = 0.0D;
        c.gridy = GridBagConstraints.RELATIVE;
        // The button row keeps its natural size and is centred.
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.CENTER;
        c.gridwidth = 1;
        c.insets = defaultInsets;
        panelButtons.add(buttonOK);
        panelButtons.add(buttonCancel);
        panel.add(panelButtons, c);
        add(panel);
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    }

    /**
     * Returns the names of projects that already contain this list, or null when storage reports
     * no project names. The set is filled on the worker thread. It is returned once
     * showHidingParent returns, and the worker closes the wait dialog only after the last project.
     */
    private HashSet GetProjectsThatHaveList()
    {
        final ArrayList availableProjectNames = Application.GetStorage().getAvailableProjectNames();
        if(availableProjectNames == null)
            return null;
        final HashSet projectsWithList = new HashSet();
        final PleaseWait wait = new PleaseWait(null, AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "loaing.projects"), true);
        GroupThread t = new GroupThread() {

            public void run()
            {
                ProjectManager pManager = null;
                try
                {
                    // One manager is shared by the whole loop and released once in the outer
                    // finally, even when opening a project fails.
                    pManager = AbstractApplication.GetExternalApplicationStorageInstance(Application.GetBaseLocation());
                    for(Object name : availableProjectNames)
                    {
                        String projName = (String)name;
                        ProjectStorage2 prjStorage = null;
                        try
                        {
                            prjStorage = pManager.openProjectDatabase(projName, Application.GetBaseLocation(), true);
                            final ResultSet rs = new ResultSet();
                            ProjectDataAccess dpa = new ProjectDataAccess() {

                                public void execute()
                                    throws SQLite.Exception, ConfigurationException
                                {
                                    ResultSet tables = new ResultSet();
                                    // Projects without a SearchEngineLists table cannot have the list
                                    queryInto("select name from sqlite_master where tbl_name='SearchEngineLists'", tables);
                                    if(tables.GetRowCount() == 0)
                                        return;
                                    // The result is a single row holding the count. If two rows
                                    // had this list's id, row[0] would be "2" and the project
                                    // would be added to the set.
                                    queryInto((new StringBuilder()).append("SELECT COUNT(*) FROM SearchEngineLists WHERE ID=").append(mSEList.getId()).append(";").toString(), rs);
                                }

                                public String getTitle()
                                {
                                    return "ProjectHasSEList";
                                }

                            };
                            AbstractProject.readDatabases(prjStorage.getStorage(), dpa);
                            // No row means execute returned early because the table is absent, so
                            // the project is treated as not having the list.
                            if(rs.GetRowCount() == 0)
                                continue;
                            String row[] = (String[])rs.GetRows().get(0);
                            // A count of "0" means the table exists but lacks this id, so the
                            // project stays selectable.
                            if(Integer.parseInt(row[0]) == 0)
                                continue;
                            projectsWithList.add(projName);
                        }
                        catch(ConfigurationException c)
                        {
                            AbstractApplication.log(Level.INFO, (new StringBuilder()).append("Cannot read search engine lists from project ").append(projName).toString(), c);
                        }
                        finally
                        {
                            // Each project storage is released whether or not the query succeeded.
                            if(prjStorage != null)
                                prjStorage.execute();
                        }
                    }

                }
                catch(ConfigurationException c)
                {
                    AbstractApplication.log(Level.INFO, "Cannot read search engine lists", c);
                }
                finally
                {
                    if(pManager != null)
                        pManager.execute();
                }
                if(wait != null)
                    wait.close();
            }

        }
;
        t.start();
        wait.showHidingParent();
        return projectsWithList;
    }

    /**
     * Disables the projects that already have the list so they cannot be picked again, then fills
     * the panel. A null result passes null to SetDisabled.
     */
    private void LoadData()
    {
        HashSet disabled = GetProjectsThatHaveList();
        mProjectPanel.SetDisabled(disabled);
        mProjectPanel.LoadUI(null);
    }

    /**
     * Writes the list into every selected project on a worker thread. Each element is cast to
     * ProjectListElement, so the collection must hold only those.
     */
    private void AssignToProjects(final Collection projects)
    {
        final PleaseWait wait = new PleaseWait(null, AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "saving.project.data"), true);
        GroupThread t = new GroupThread() {

            public void run()
            {
                ProjectManager pManager = null;
                try
                {
                    pManager = AbstractApplication.GetExternalApplicationStorageInstance(Application.GetBaseLocation());
                    for(Object element : projects)
                    {
                        ProjectListElement prj = (ProjectListElement)element;
                        String prjName = prj.GetProjectInformation().GetProjectName();
                        ProjectStorage2 prjStorage = null;
                        try
                        {
                            prjStorage = pManager.openProjectDatabase(prjName, Application.GetBaseLocation(), false);
                            // For a dirty storage, checkProjectDeletable is called and the
                            // database is reopened. The reopened handle is the one updated and
                            // released below.
                            if(prjStorage.isDirty())
                            {
                                AbstractProject.checkProjectDeletable(prjName, Application.GetApplicationStorage());
                                prjStorage = pManager.openProjectDatabase(prjName, Application.GetBaseLocation(), false);
                            }
                            ResultSet rs = new ResultSet();
                            ProjectUpdater pwu = new ProjectUpdater() {

                                public String getUpdaterName()
                                {
                                    return "ProjectHasSEList";
                                }

                                public void performUpdate()
                                    throws SQLite.Exception, ConfigurationException
                                {
                                    // Builds the insert from the list's id with Active set to 1;
                                    // for id 7 the statement is "Insert into SearchEngineLists
                                    // (ID, Active) values (7, 1);".
                                    prepare((new StringBuilder()).append("Insert into SearchEngineLists (ID, Active) values (").append(mSEList.getId()).append(", 1);").toString());
                                }

                            };
                            // Runs the updater against the project's storage; a
                            // ConfigurationException from here is caught per project below.
                            AbstractProject.updateDatabase(prjStorage.getStorage(), pwu);
                            if(rs.GetRowCount() == 0)
                                continue;
                            String row[] = (String[])rs.GetRows().get(0);
                            if(Integer.parseInt(row[0]) != 0)
                            {
                            }
                        }
                        catch(ConfigurationException c)
                        {
                            AbstractApplication.log(Level.INFO, (new StringBuilder()).append("Cannot write search engine lists in project ").append(prjName).toString(), c);
                        }
                        finally
                        {
                            // Releases the project storage after each write attempt, successful or
                            // not.
                            if(prjStorage != null)
                                prjStorage.execute();
                        }
                    }

                }
                catch(ConfigurationException c)
                {
                    AbstractApplication.log(Level.INFO, "Cannot write search engine lists", c);
                }
                finally
                {
                    if(pManager != null)
                        pManager.execute();
                }
                // Closing the wait dialog lets showHidingParent on the calling side finish once
                // every selected project has been processed.
                if(wait != null)
                    wait.close();
            }

        }
;
        t.start();
        wait.showHidingParent();
    }

    /**
     * Created in BuildDialog; supplies the selection for OK and receives the disabled set from
     * LoadData.
     */
    private MultipleProjectPanel mProjectPanel;
    /**
     * The list being assigned: its name appears in the caption and its id is used in both the
     * count query and the insert.
     */
    private IdFilterRule mSEList;

}
