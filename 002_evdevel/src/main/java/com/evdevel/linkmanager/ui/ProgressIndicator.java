/*
 * Shows each project's update tab, made once per project by getReport and kept in a shared table.
 * While the tab is active, onActivate runs a Swing timer that calls refresh every second until
 * onDeactivate or stop ends it. refresh reads the project's isUpdating flag and sets the label and
 * the indeterminate progress bar to match. It also remembers the previous result so that an update
 * which has just ended is reported once. The other settings-panel hooks return empty panels and
 * tables or do nothing.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.event.ChangeFlags;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * The update tab of a project (titled updateTabTitle): while the project's update runs it shows
 * so, refreshed every second; stop() ends the refreshing (Application.StopProgress).
 */
public class ProgressIndicator extends AbstractSettingsPanel
{
    private static final ResourceBundle bundle = AbstractApplication.getResourceBundle();

    public static final String updateTabTitle = LocalizedStrings.getString(bundle, "update.tab.title");

    /**
     * Project to indicator; the shown code only adds entries, so each project keeps a single
     * indicator.
     */
    private static final Hashtable reports = new Hashtable();

    /**
     * Static, so all indicators share one timer; startRefresh replaces it each time a tab is
     * activated.
     */
    private static Timer refreshTimer;

    private final Project linkProject;

    private JLabel statusLabel;

    private JProgressBar progressBar;

    private boolean wasUpdating = false;

    private ProgressIndicator(Project project)
    {
        super(null, 5);
        this.linkProject = project;
    }

    /**
     * The update tab of the project, made on first use.
     */
    public static synchronized AbstractSettingsPanel getReport(Project project)
    {
        ProgressIndicator report = (ProgressIndicator) reports.get(project);
        if (report == null)
        {
            report = new ProgressIndicator(project);
            reports.put(project, report);
        }
        return report;
    }

    /**
     * Stops refreshing the update tab.
     */
    public static synchronized void stop()
    {
        if (refreshTimer != null)
        {
            refreshTimer.stop();
        }
    }

    private synchronized void startRefresh()
    {
        // Stops the timer left by any earlier activation, possibly another project's tab, so only
        // the new one fires.
        stop();
        refreshTimer = new Timer(1000, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // A Swing timer fires on the event thread, so refresh can set the label and bar
                // directly.
                refresh();
            }
        });
        refreshTimer.start();
    }

    @Override
    public void refresh()
    {
        // Only createContentComponent sets statusLabel and progressBar; ticks or load events
        // before then are ignored.
        if (statusLabel == null)
        {
            return;
        }
        boolean updating = linkProject.isUpdating();
        progressBar.setIndeterminate(updating);
        if (updating)
        {
            statusLabel.setText(LocalizedStrings.getString(bundle, "progress.report.started"));
        }
        else if (wasUpdating)
        {
            statusLabel.setText(LocalizedStrings.getString(bundle, "progress.report.stoppedat") + " "
                    + DateFormat.getTimeInstance().format(new Date()));
        }
        else if (statusLabel.getText() == null || statusLabel.getText().length() == 0)
        {
            statusLabel.setText(LocalizedStrings.getString(bundle, "progress.report.waiting"));
        }
        wasUpdating = updating;
    }

    @Override
    protected JComponent createContentComponent()
    {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        statusLabel = new JLabel();
        progressBar = new JProgressBar();
        panel.add(statusLabel, BorderLayout.NORTH);
        panel.add(progressBar, BorderLayout.CENTER);
        // Sets the first text at once instead of leaving the label blank until the first timer
        // tick.
        refresh();
        return panel;
    }

    @Override
    protected JPanel createMainPanel()
    {
        return new JPanel();
    }

    @Override
    protected JPanel createOptionsPanel()
    {
        return new JPanel();
    }

    @Override
    protected JPanel createToolPanel()
    {
        return new JPanel();
    }

    @Override
    protected JPanel createFooterPanel()
    {
        return new JPanel();
    }

    @Override
    public void onActivate()
    {
        startRefresh();
    }

    @Override
    public void onDeactivate()
    {
        stop();
    }

    @Override
    public void initialize()
    {
    }

    @Override
    public void handleLoadedEvent(ChangeFlags flags)
    {
        // The project's loaded event brings the tab up to date even when the timer is not running.
        refresh();
    }

    @Override
    public void handleOtherEvent(ChangeFlags flags)
    {
    }

    @Override
    public String getTitleKey()
    {
        // The same key that updateTabTitle is read with.
        return "update.tab.title";
    }

    @Override
    public Icon getIcon()
    {
        return null;
    }

    @Override
    public String getDescription()
    {
        return updateTabTitle;
    }

    @Override
    public LinkList getContextHelp()
    {
        return new LinkList();
    }

    @Override
    public void setScale(double scale)
    {
    }

    @Override
    public Hashtable getSettingsTable()
    {
        return new Hashtable();
    }

    @Override
    public void setSettingsTable(Hashtable table)
    {
    }
}
