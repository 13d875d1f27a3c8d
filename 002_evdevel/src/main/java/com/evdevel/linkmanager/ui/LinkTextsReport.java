package com.evdevel.linkmanager.ui;

import com.evdevel.GroupThread;
import com.evdevel.linkmanager.db.DomainStore;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.view.linktext.LinkTextOverviewView;
import com.evdevel.search.SearchCriteria;
import com.evdevel.ui.OutputPanelBase;
import com.evdevel.ui.ViewSettings;
import com.evdevel.ui.ViewTabs;
import com.evdevel.util.SqlEscaper;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The link texts report tab: the texts of the links to the project's domains, counted for each
 * domain on a day and compared with another day (the link text overview view). A link text's
 * drill-down lists the pages linking with it.
 */
public class LinkTextsReport extends LinkReportTab
{
    /** The project setting the link views share their link type in. */
    static final String LINK_TYPE_KEY = "LinkTextsReport.LinkType";

    private final Host host = new Host();

    private final Vector comparisonViews = new Vector();

    private LinkTextOverviewView view;

    public LinkTextsReport( Project project )
    {
        super( project, 3, "analyze.link.texts", "analyze.link.texts.desc", "com/evdevel/linkmanager/ui/text_links.png" );
    }

    @Override
    protected JPanel createOptionsPanel()
    {
        JPanel panel = new JPanel( new BorderLayout() );
        // One Host serves the view as its MainView, ViewSettings and ViewTabs.
        view = new LinkTextOverviewView( host, host, host );
        JPanel top = new JPanel( new BorderLayout() );
        top.add( view.createToolbar(), BorderLayout.SOUTH );
        panel.add( view.createContent(), BorderLayout.CENTER );
        view.restoreSettings();
        top.add( view.getHeaderPanel(), BorderLayout.NORTH );
        panel.add( top, BorderLayout.NORTH );
        view.setCurrentView( true );
        // If the panel is built before the project loads, the tab is marked so that activation
        // reads it.
        if( !linkProject.isLoaded() )
            setChanged( true );
        return panel;
    }

    /** Reads the days again and compares the chosen days again. */
    @Override
    public void refresh()
    {
        if( view == null )
            return;
        if( !linkProject.isLoaded() )
        {
            setChanged( true );
            return;
        }
        // the comparison views read the days again and have their output compare again
        for( Iterator it = comparisonViews.iterator(); it.hasNext(); )
            ( (ComparisonView)it.next() ).dataChanged( null );
    }

    @Override
    public void onDeactivate()
    {
        // The view's settings are stored on leaving, before the tab is marked changed.
        if( view != null )
            view.storeSettings();
        super.onDeactivate();
    }

    @Override
    public Hashtable getSettingsTable()
    {
        Hashtable table = new Hashtable();
        // The link type is kept as text in the table, and setSettingsTable parses it back. A
        // non-numeric value would throw NumberFormatException there.
        table.put( LINK_TYPE_KEY, String.valueOf( host.getLinkType() ) );
        return table;
    }

    @Override
    public void setSettingsTable( Hashtable table )
    {
        String type = table == null ? null : (String)table.get( LINK_TYPE_KEY );
        // Before the panel is built, a stored link type is ignored.
        if( type != null && view != null )
        {
            host.setLinkType( Integer.parseInt( type ) );
            view.restoreSettings();
        }
    }

    /**
     * The pages linking to the project's domains with this link text, on the last day read up to
     * the criteria's day.
     */
    Set readPages( String linkText, SearchCriteria criteria )
    {
        Set pages = new LinkedHashSet();
        // Each day uses the latest verified gathering up to that day, so a day without data uses
        // the last earlier one. DISTINCT and the LinkedHashSet keep each URL once, in URL order.
        Vector rows = query( "SELECT DISTINCT r.Url FROM ReferrerLink l, GatheredReferrerURL r WHERE l.ReferrerID = r.ID "
                + "AND l.LinkText = '" + SqlEscaper.escapeSql( linkText ) + "' AND r.Date = (SELECT MAX(Date) FROM "
                + "GatheredReferrerURL WHERE Verified = 1 AND Date <= " + criteria.getDay() + ") ORDER BY r.Url;" );
        for( Iterator it = rows.iterator(); it.hasNext(); )
            pages.add( ( (String[])it.next() )[0] );
        return pages;
    }

    /**
     * The pages of a drill-down: mode 0 all pages of either day, 1 those of both days, 2 those
     * only of the current day (added), 3 those only of the day compared with (removed).
     */
    static Vector selectPages( Set current, Set compared, int mode )
    {
        Vector pages = new Vector();
        // The union keeps the current day's pages first, then those only on the compared day. For
        // example, current {a,b} and compared {b,c} give: mode 0 → a,b,c; 1 → b; 2 → a; 3 → c. Any
        // other mode gives an empty list.
        Set all = new LinkedHashSet( current );
        all.addAll( compared );
        for( Iterator it = all.iterator(); it.hasNext(); )
        {
            Object page = it.next();
            boolean now = current.contains( page );
            boolean before = compared.contains( page );
            if( mode == 0 || ( mode == 1 && now && before ) || ( mode == 2 && now && !before )
                    || ( mode == 3 && !now && before ) )
                pages.add( page );
        }
        return pages;
    }

    /**
     * The tab as the link text view sees the main window: it holds the project, loads the view's
     * output in the background and keeps the link type the link views share.
     */
    class Host implements MainView, ViewSettings, ViewTabs
    {
        public Project getProject()
        {
            return linkProject;
        }

        public boolean isLoaded()
        {
            return linkProject.isLoaded();
        }

        public void startLoading( final OutputPanelBase panel )
        {
            new GroupThread( new Runnable()
            {
                public void run()
                {
                    panel.loadData();
                }
            }, getDescription() ).start();
        }

        public int getLinkType()
        {
            // The link type is stored in the project settings, so every link view of the project
            // shares it. The default is 0.
            return linkProject.getSettings().getInt( LINK_TYPE_KEY, 0 );
        }

        public void setLinkType( int linkType )
        {
            linkProject.getSettings().setInt( LINK_TYPE_KEY, linkType );
        }

        public void decorateHeader( JPanel header )
        {
            JLabel title = new JLabel( linkProject.getName() );
            title.setFont( title.getFont().deriveFont( Font.BOLD ) );
            // Index 0 puts the project name before the header's other components.
            header.add( title, 0 );
        }

        public void drillDown( final String linkText, final int mode )
        {
            // The comparison output is taken when the drill-down starts, and it must be a
            // ComparisonView.
            final ComparisonView comparison = (ComparisonView)view.getComparisonOutput();
            new Loader()
            {
                @Override
                protected Object read()
                {
                    // The pages of both days are read on the background thread, and only the
                    // resulting list is shown.
                    return selectPages( readPages( linkText, comparison.getCurrentCriteria() ),
                            readPages( linkText, comparison.getComparedCriteria() ), mode );
                }

                @Override
                protected void show( Object data )
                {
                    JList list = new JList( (Vector)data );
                    list.setVisibleRowCount( 15 );
                    JOptionPane.showMessageDialog( UserInterface.GetFrame(), new JScrollPane( list ), text( "linktext.pages" )
                            + ": " + linkText, JOptionPane.PLAIN_MESSAGE );
                }
            }.start();
        }

        public void addComparisonView( ComparisonView comparisonView )
        {
            comparisonViews.add( comparisonView );
        }

        /** The tab has no domain selection: empty, i.e. all domains. */
        public DomainStore getDomainSelection()
        {
            return new DomainStore( new ArrayList() );
        }
    }
}
