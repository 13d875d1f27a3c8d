package com.evdevel.linkmanager.ui;

import com.evdevel.GroupThread;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.view.se.SearchEngineOverview;
import com.evdevel.targets.TargetSelection;
import com.evdevel.ui.OutputContainer;
import com.evdevel.ui.OutputView;
import com.evdevel.ui.ResultView;

import java.awt.BorderLayout;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The search-engine stats report tab: the links counts the search engines report for each target
 * URL on a day, compared with another day (the search-engine overview view, grouped by search
 * engine or by URL).
 */
public class SearchEngineStatsReport extends LinkReportTab
{
    /** The project setting the overview keeps its grouping in (true: by search engine). */
    static final String GRID_DISPLAY_KEY = "LastSelectedMode";

    /**
     * The host serves the view as both its main frame and its output container.
     */
    private final Host host = new Host();

    private SearchEngineOverview view;

    private JPanel panel;

    private JPanel headerSlot;

    private JPanel optionsSlot;

    private JPanel contentSlot;

    public SearchEngineStatsReport( Project project )
    {
        super( project, 2, "view.se.stats", "view.se.stats.desc", "com/evdevel/linkmanager/ui/view_search_engine_stats.png" );
    }

    @Override
    protected JPanel createOptionsPanel()
    {
        // The slots must exist before the view is created, because the view's install calls go
        // through the host into them. The header sits above the options at the top; the table
        // fills the rest.
        panel = new JPanel( new BorderLayout() );
        JPanel top = new JPanel( new BorderLayout() );
        headerSlot = new JPanel( new BorderLayout() );
        optionsSlot = new JPanel( new BorderLayout() );
        contentSlot = new JPanel( new BorderLayout() );
        top.add( headerSlot, BorderLayout.NORTH );
        top.add( optionsSlot, BorderLayout.SOUTH );
        panel.add( top, BorderLayout.NORTH );
        panel.add( contentSlot, BorderLayout.CENTER );

        view = new SearchEngineOverview( host, host, null );
        view.installOptionsPanel();
        view.createContent();
        view.installContent();
        view.loadSettings();
        view.installHeaderPanel();
        view.setActive( true );
        // With no project loaded, no counts are read; the tab is marked changed instead.
        if( linkProject.isLoaded() )
            view.getResultView().onReload();
        else
            setChanged( true );
        return panel;
    }

    /**
     * Reads the days again and the counts of the chosen days.
     */
    @Override
    public void refresh()
    {
        // Before createOptionsPanel has run there is no view, so nothing is refreshed.
        if( view == null )
            return;
        if( !linkProject.isLoaded() )
        {
            setChanged( true );
            return;
        }
        ( (PeriodOutputView)view.getOutputView() ).loadPeriods();
        view.setReloadPending( true );
        view.getResultView().onReload();
    }

    @Override
    public void setScale( double scale )
    {
        if( view != null )
            view.setScale( scale );
    }

    @Override
    public void onDeactivate()
    {
        // The view's settings are saved before the tab itself deactivates.
        if( view != null )
            view.saveSettings();
        super.onDeactivate();
    }

    @Override
    public Hashtable getSettingsTable()
    {
        Hashtable table = new Hashtable();
        // Stored as the text "true" or "false".
        table.put( GRID_DISPLAY_KEY, String.valueOf( host.isGridDisplay() ) );
        return table;
    }

    @Override
    public void setSettingsTable( Hashtable table )
    {
        // A null table or a missing key leaves the grouping unchanged. Any text other than "true"
        // (case ignored) gives false.
        String grid = table == null ? null : (String)table.get( GRID_DISPLAY_KEY );
        if( grid != null )
        {
            host.setGridDisplay( Boolean.valueOf( grid ).booleanValue() );
            if( view != null )
                view.activate();
        }
    }

    private static void put( JPanel slot, JComponent component )
    {
        // Each slot holds one component at a time. It is revalidated and repainted because its
        // children change while it may already be on screen.
        slot.removeAll();
        slot.add( component, BorderLayout.CENTER );
        slot.revalidate();
        slot.repaint();
    }

    /**
     * The tab as the overview sees the main window: it runs the view's queries on a background
     * thread and holds the view's header, options and table.
     */
    class Host implements MainFrame, OutputContainer
    {
        public Project getProject()
        {
            return linkProject;
        }

        public boolean isProjectOpen()
        {
            return linkProject.isLoaded();
        }

        public void loadResults( final ResultView resultView )
        {
            // Each call starts a new thread, so the view's queries run off the event thread.
            new GroupThread( new Runnable()
            {
                public void run()
                {
                    resultView.load();
                }
            }, getDescription() ).start();
        }

        /** The output is the header with the period choice: it is shown again. */
        public void showOutput( OutputView output )
        {
            put( headerSlot, output.getPanel() );
        }

        public void setGridDisplay( boolean grid )
        {
            linkProject.getSettings().setBoolean( GRID_DISPLAY_KEY, grid );
        }

        public boolean isGridDisplay()
        {
            // With no setting stored, the counts are grouped by search engine.
            return linkProject.getSettings().getBoolean( GRID_DISPLAY_KEY, true );
        }

        public void setHeaderPanel( JPanel header )
        {
            put( headerSlot, header );
        }

        public void setContent( JComponent content, int index )
        {
            // The index is ignored: the tab has a single content slot.
            put( contentSlot, content );
        }

        public void setOptionsPanel( JPanel options )
        {
            put( optionsSlot, options );
        }

        /** The tab has no target selection: all targets are shown. */
        public TargetSelection getTargetSelection()
        {
            return null;
        }
    }
}
