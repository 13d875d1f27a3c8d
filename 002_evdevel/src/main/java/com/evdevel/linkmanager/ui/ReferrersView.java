package com.evdevel.linkmanager.ui;

import com.evdevel.linkmanager.project.Project;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;

/**
 * The referrers view: the linking pages the search engines listed for the project's domains on
 * a day, compared with another day: each page is new (listed only on the day), lost (listed only
 * on the day compared with) or kept. Its menu actions work on the selected pages: open them, have
 * the next update check them for links again, copy their addresses.
 */
@SuppressWarnings( "serial" )
public class ReferrersView extends UrlRowsView
{
    /**
     * Column of the status text in rows built by statusRow; count compares this column.
     */
    static final int STATUS_COLUMN = 3;

    public ReferrersView( Project project )
    {
        super( project, new String[] { "url.text", "referrers.col.domain", "referrers.col.engine", "referrers.col.status" } );
    }

    AbstractAction createViewAction()
    {
        return new CheckAgainAction();
    }

    /**
     * The days the engines listed referrers on, newest first.
     */
    Vector readDays()
    {
        Vector days = new Vector();
        // Each row is a String[]; the date column is parsed as an Integer, so a non-numeric date
        // throws.
        Vector rows = LinkReportTab.query( project, "SELECT DISTINCT Date FROM GatheredReferrerURL ORDER BY Date DESC;" );
        for( Iterator it = rows.iterator(); it.hasNext(); )
            days.add( Integer.valueOf( ( (String[])it.next() )[0] ) );
        return days;
    }

    /**
     * Reads the referrers of both days (off the event thread) and compares them: rows for
     * setRows, new and lost pages first.
     */
    Vector readRows( int day, int comparedDay )
    {
        // The inner join drops referrers whose domain has no TargetDomain row. The left join keeps
        // referrers with no matching engine, with a null engine name. Ordering by URL makes each
        // map below iterate in URL order.
        Vector rows = LinkReportTab.query( project, "SELECT r.Url, d.Domain, s.Name, r.Date FROM GatheredReferrerURL r "
                + "JOIN TargetDomain d ON d.ID = r.TargetDomainID LEFT JOIN SearchEngine s ON s.ID = r.SearchEngineID "
                + "WHERE r.Date = " + day + " OR r.Date = " + comparedDay + " ORDER BY r.Url;" );
        Map current = new LinkedHashMap();
        Map compared = new LinkedHashMap();
        for( Iterator it = rows.iterator(); it.hasNext(); )
        {
            String[] row = (String[])it.next();
            // A page is a URL and domain pair, so one URL listed for two domains counts as two
            // pages. If a key repeats within one day, the last row read wins.
            String key = row[0] + "\n" + row[1];
            // Two separate ifs, not if/else: when day equals comparedDay, every row lands in both
            // maps and all pages come out kept.
            if( Integer.parseInt( row[3] ) == day )
                current.put( key, row );
            if( Integer.parseInt( row[3] ) == comparedDay )
                compared.put( key, row );
        }
        Vector added = new Vector();
        Vector lost = new Vector();
        Vector kept = new Vector();
        for( Iterator it = current.keySet().iterator(); it.hasNext(); )
        {
            Object key = it.next();
            String[] row = (String[])current.get( key );
            ( compared.containsKey( key ) ? kept : added ).add( statusRow( row, compared.containsKey( key ) ? "referrers.kept"
                    : "referrers.new" ) );
        }
        for( Iterator it = compared.keySet().iterator(); it.hasNext(); )
        {
            Object key = it.next();
            if( !current.containsKey( key ) )
                lost.add( statusRow( (String[])compared.get( key ), "referrers.lost" ) );
        }
        // New pages first, then lost, then kept, each in URL order.
        Vector all = new Vector( added );
        all.addAll( lost );
        all.addAll( kept );
        return all;
    }

    private static Object[] statusRow( String[] row, String statusKey )
    {
        // Holds the localized text, not the key, so count must look it up the same way.
        return new Object[] { row[0], row[1], row[2], LinkReportTab.text( statusKey ) };
    }

    /** Rows shown, by status text. */
    int count( String statusKey )
    {
        String status = LinkReportTab.text( statusKey );
        int count = 0;
        // Walks the model rather than the view, so sorting the table does not change the counts.
        for( int i = 0; i < model.getRowCount(); i++ )
            if( status.equals( model.getValueAt( i, STATUS_COLUMN ) ) )
                count++;
        return count;
    }

    /** The selected pages are read again by the next update that checks links. */
    class CheckAgainAction extends AbstractAction
    {
        CheckAgainAction()
        {
            super( LinkReportTab.text( "referrers.check.again" ) );
        }

        public void actionPerformed( ActionEvent e )
        {
            project.addProspects( selectedUrls() );
        }
    }
}
