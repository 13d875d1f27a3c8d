/*
 * The "my links" tab keeps two views behind a combo and a card layout: the links view of the
 * partner sites and a read-only popularity table. createOptionsPanel builds both, restores the
 * view stored in the project settings and calls refresh, which reads both views' data in one
 * Loader task and fills both tables. showMyLinks, showLinkPopularity and setSettingsTable all
 * switch views through showView, which selects the combo entry; the combo's listener then stores
 * the choice and flips the card. refresh does nothing until createOptionsPanel has set
 * popularityModel.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.linkmanager.project.Project;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * The "my links" report tab, with two views: the sites linking to the project's domains (the
 * links view) and the link popularity of the domains compared: the links count each search
 * engine reported last for each target domain, most linked first.
 */
public class MyLinksReport extends LinkReportTab
{
    static final int VIEW_MY_LINKS = 0;

    static final int VIEW_POPULARITY = 1;

    private static final String VIEW_KEY = "MyLinksReport.View";

    private LinksView linksView;

    private DefaultTableModel popularityModel;

    private JComboBox viewCombo;

    private CardLayout cards;

    private JPanel cardPanel;

    public MyLinksReport( Project project )
    {
        super( project, 0, "view.my.links", "view.my.links.desc", "com/evdevel/linkmanager/ui/normal_urls.png" );
        // Made in the constructor, not with the panel, so getLinksView can return it before the
        // options panel exists.
        linksView = new LinksView( project );
    }

    /** The links view (its menu actions are offered in the Update menu). */
    public LinksView getLinksView()
    {
        return linksView;
    }

    @Override
    protected JPanel createOptionsPanel()
    {
        JPanel panel = new JPanel( new BorderLayout() );
        JPanel top = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
        top.add( new JLabel( text( "display" ) + ":" ) );
        // The entries are in the order of VIEW_MY_LINKS and VIEW_POPULARITY, so a combo index is
        // also the name of its card.
        viewCombo = new JComboBox( new String[] { text( "view.my.links" ), text( "compare.link.popularity" ) } );
        viewCombo.setFocusable( false );
        top.add( viewCombo );
        panel.add( top, BorderLayout.NORTH );

        popularityModel = new DefaultTableModel()
        {
            @Override
            public boolean isCellEditable( int row, int column )
            {
                return false;
            }
        };
        JTable popularityTable = addTable( new JTable( popularityModel ) );
        // Both tables are passed to addTable; only the popularity table's return value is kept,
        // because it is put into the scroll pane below.
        addTable( linksView.getTable() );

        cards = new CardLayout();
        cardPanel = new JPanel( cards );
        cardPanel.add( linksView, String.valueOf( VIEW_MY_LINKS ) );
        cardPanel.add( new JScrollPane( popularityTable ), String.valueOf( VIEW_POPULARITY ) );
        panel.add( cardPanel, BorderLayout.CENTER );

        // The stored view is applied before the listener is added, so restoring it neither writes
        // the setting again nor triggers the listener.
        int view = linkProject.getSettings().getInt( VIEW_KEY, VIEW_MY_LINKS );
        viewCombo.setSelectedIndex( view );
        cards.show( cardPanel, String.valueOf( view ) );
        viewCombo.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                int index = viewCombo.getSelectedIndex();
                linkProject.getSettings().setInt( VIEW_KEY, index );
                cards.show( cardPanel, String.valueOf( index ) );
            }
        } );
        // Must come after popularityModel is set, since refresh returns early while it is null.
        refresh();
        return panel;
    }

    /** Shows the sites linking to the project's domains. */
    public void showMyLinks()
    {
        showView( VIEW_MY_LINKS );
    }

    /** Shows the target domains' links counts compared. */
    public void showLinkPopularity()
    {
        showView( VIEW_POPULARITY );
    }

    private void showView( final int view )
    {
        // The selection itself runs later on the event thread through invokeLater and uses
        // viewCombo; refresh reloads both views, not just the one shown.
        getOptionsPanel();
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                viewCombo.setSelectedIndex( view );
            }
        } );
        refresh();
    }

    public int getSelectedView()
    {
        // Before the options panel builds the combo, the stored setting answers, with the links
        // view as default.
        return viewCombo == null ? linkProject.getSettings().getInt( VIEW_KEY, VIEW_MY_LINKS ) : viewCombo.getSelectedIndex();
    }

    @Override
    public Hashtable getSettingsTable()
    {
        Hashtable table = new Hashtable();
        table.put( VIEW_KEY, String.valueOf( getSelectedView() ) );
        return table;
    }

    @Override
    public void setSettingsTable( Hashtable table )
    {
        String view = table == null ? null : (String)table.get( VIEW_KEY );
        // A null table or missing key changes nothing; a value that is not a number makes parseInt
        // throw.
        if( view != null )
            showView( Integer.parseInt( view ) );
    }

    @Override
    public void refresh()
    {
        if( popularityModel == null )
            return;
        new Loader()
        {
            @Override
            protected Object read()
            {
                // data is {link rows, {column names, popularity rows}}; show unpacks it in that
                // layout.
                return new Object[] { linksView.readRows(), readPopularity() };
            }

            @Override
            protected void show( Object data )
            {
                linksView.setRows( (Vector)( (Object[])data )[0] );
                Object[] popularity = (Object[])( (Object[])data )[1];
                // setDataVector takes the rows first and the column names second, the reverse of
                // the order readPopularity returns them in.
                popularityModel.setDataVector( (Vector)popularity[1], (Vector)popularity[0] );
            }
        }.start();
    }

    /**
     * The last links count of each engine for each domain's root URL: {column names, rows}, the
     * rows ordered by their total, highest first.
     */
    Object[] readPopularity()
    {
        // Each row is {domain root URL, engine, count}; count must parse as an integer or
        // Integer.valueOf throws.
        Vector rows = query( Project.LAST_ROOT_LINKS_COUNTS_SQL );
        List engines = new ArrayList();
        Map domains = new LinkedHashMap();
        for( Iterator it = rows.iterator(); it.hasNext(); )
        {
            String[] row = (String[])it.next();
            // Engines become columns in the order they first appear; a later row for the same
            // domain and engine replaces the earlier count.
            if( !engines.contains( row[1] ) )
                engines.add( row[1] );
            Map counts = (Map)domains.get( row[0] );
            if( counts == null )
            {
                counts = new LinkedHashMap();
                domains.put( row[0], counts );
            }
            counts.put( row[1], Integer.valueOf( row[2] ) );
        }
        Vector columns = new Vector();
        columns.add( text( "domains" ) );
        columns.addAll( engines );
        columns.add( text( "popularity.total" ) );

        List data = new ArrayList();
        for( Iterator it = domains.keySet().iterator(); it.hasNext(); )
        {
            String domain = (String)it.next();
            Map counts = (Map)domains.get( domain );
            Vector row = new Vector();
            row.add( domain );
            int total = 0;
            for( Iterator e = engines.iterator(); e.hasNext(); )
            {
                // A domain with no count from this engine gets a null cell, which adds nothing to
                // the total.
                Integer count = (Integer)counts.get( e.next() );
                row.add( count );
                if( count != null )
                    total += count.intValue();
            }
            row.add( Integer.valueOf( total ) );
            data.add( row );
        }
        final int totalColumn = columns.size() - 1;
        // Sorts on the last column, comparing o2 to o1 so the highest total comes first; ties keep
        // their query order. Example: (a.com, E1, 5), (a.com, E2, 3), (b.com, E1, 10) give columns
        // [domains, E1, E2, total] and rows [b.com, 10, null, 10] then [a.com, 5, 3, 8].
        Collections.sort( data, new Comparator()
        {
            public int compare( Object o1, Object o2 )
            {
                return ( (Integer)( (Vector)o2 ).get( totalColumn ) ).compareTo( (Integer)( (Vector)o1 ).get( totalColumn ) );
            }
        } );
        return new Object[] { columns, new Vector( data ) };
    }
}
