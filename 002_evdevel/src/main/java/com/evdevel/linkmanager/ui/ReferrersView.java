package com.evdevel.linkmanager.ui;

import com.evdevel.linkmanager.project.Project;
import com.evdevel.util.UrlOpener;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The referrers view: the linking pages the search engines listed for the project's domains on
 * a day, compared with another day: each page is new (listed only on the day), lost (listed only
 * on the day compared with) or kept. Its menu actions work on the selected pages: open them, have
 * the next update check them for links again, copy their addresses.
 */
@SuppressWarnings( "serial" )
public class ReferrersView extends JPanel
{
    static final int STATUS_COLUMN = 3;

    private final Project project;

    private final LinkReportTab.RowsModel model = new LinkReportTab.RowsModel( new String[] { "url.text",
            "referrers.col.domain", "referrers.col.engine", "referrers.col.status" } );

    private final JTable table = new JTable( model );

    private final AbstractAction[] actions;

    private boolean actionsEnabled = true;

    public ReferrersView( Project project )
    {
        super( new BorderLayout() );
        this.project = project;
        table.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
        table.setAutoCreateRowSorter( true );
        add( new JScrollPane( table ), BorderLayout.CENTER );

        actions = new AbstractAction[] { new OpenAction(), new CheckAgainAction(), new CopyAction() };
        table.getSelectionModel().addListSelectionListener( new ListSelectionListener()
        {
            public void valueChanged( ListSelectionEvent e )
            {
                updateActions();
            }
        } );
        updateActions();
    }

    JTable getTable()
    {
        return table;
    }

    /**
     * The days the engines listed referrers on, newest first.
     */
    Vector readDays()
    {
        Vector days = new Vector();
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
        Vector rows = LinkReportTab.query( project, "SELECT r.Url, d.Domain, s.Name, r.Date FROM GatheredReferrerURL r "
                + "JOIN TargetDomain d ON d.ID = r.TargetDomainID LEFT JOIN SearchEngine s ON s.ID = r.SearchEngineID "
                + "WHERE r.Date = " + day + " OR r.Date = " + comparedDay + " ORDER BY r.Url;" );
        Map current = new LinkedHashMap();
        Map compared = new LinkedHashMap();
        for( Iterator it = rows.iterator(); it.hasNext(); )
        {
            String[] row = (String[])it.next();
            String key = row[0] + "\n" + row[1];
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
        Vector all = new Vector( added );
        all.addAll( lost );
        all.addAll( kept );
        return all;
    }

    private static Object[] statusRow( String[] row, String statusKey )
    {
        return new Object[] { row[0], row[1], row[2], LinkReportTab.text( statusKey ) };
    }

    void setRows( Vector rows )
    {
        model.setRows( rows );
        updateActions();
    }

    /** Rows shown, by status text. */
    int count( String statusKey )
    {
        String status = LinkReportTab.text( statusKey );
        int count = 0;
        for( int i = 0; i < model.getRowCount(); i++ )
            if( status.equals( model.getValueAt( i, STATUS_COLUMN ) ) )
                count++;
        return count;
    }

    /**
     * The actions on the selected referrers, as the Update menu offers them.
     */
    public AbstractAction[] getMenuActions()
    {
        return actions;
    }

    /**
     * Switches the view's actions on or off (off while the project cannot be changed, e.g. during
     * an update); switched on, an action is enabled when rows are selected.
     */
    public void setActionsEnabled( boolean enabled )
    {
        actionsEnabled = enabled;
        updateActions();
    }

    private void updateActions()
    {
        boolean selected = actionsEnabled && table.getSelectedRowCount() > 0;
        for( int i = 0; i < actions.length; i++ )
            actions[i].setEnabled( selected );
    }

    private Vector selectedUrls()
    {
        Vector urls = new Vector();
        int[] rows = table.getSelectedRows();
        for( int i = 0; i < rows.length; i++ )
        {
            Object url = model.getRow( table.convertRowIndexToModel( rows[i] ) )[0];
            if( !urls.contains( url ) )
                urls.add( url );
        }
        return urls;
    }

    class OpenAction extends AbstractAction
    {
        OpenAction()
        {
            super( LinkReportTab.text( "links.open.page" ) );
        }

        public void actionPerformed( ActionEvent e )
        {
            for( Iterator it = selectedUrls().iterator(); it.hasNext(); )
                UrlOpener.openUrl( (String)it.next(), true );
        }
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

    class CopyAction extends AbstractAction
    {
        CopyAction()
        {
            super( LinkReportTab.text( "copy.to.clipboard" ) );
        }

        public void actionPerformed( ActionEvent e )
        {
            StringBuffer text = new StringBuffer();
            for( Iterator it = selectedUrls().iterator(); it.hasNext(); )
                text.append( it.next() ).append( '\n' );
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents( new StringSelection( text.toString() ), null );
        }
    }
}
