package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase2;
import com.evdevel.linkmanager.contacts.ContactDetailsDialog;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.LinkPartner;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.UrlOpener;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The link exchange report tab: the sites to ask for a link exchange, i.e. the pages found for
 * the project (prospects, not checked yet) and the sites already linking to it (link partners).
 * The selected sites are sent a link exchange request from the mail program: a message offering
 * a link to the page in return for one to the user's site (the contact details' web site, else
 * the project's), signed with the user's name.
 */
public class LinkExchangeReport extends LinkReportTab
{
    /**
     * There are three columns: URL, kind (prospect or partner) and the day found. readRows builds
     * its rows in this order.
     */
    private final RowsModel model = new RowsModel( new String[] { "url.text", "exchange.col.kind", "exchange.col.found" } );

    private JTable table;

    private AbstractAction requestAction;

    private AbstractAction openAction;

    public LinkExchangeReport( Project project )
    {
        super( project, 4, "send.link.exchange", "send.link.exchange.desc", "com/evdevel/linkmanager/ui/contacted.png" );
    }

    @Override
    protected JPanel createOptionsPanel()
    {
        JPanel panel = new JPanel( new BorderLayout() );
        table = addTable( new JTable( model ) );
        table.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
        // Sorting reorders the view rows, so the actions map each selected row back with
        // convertRowIndexToModel.
        table.setAutoCreateRowSorter( true );
        requestAction = new AbstractAction( text( "exchange.request" ) + "..." )
        {
            public void actionPerformed( ActionEvent e )
            {
                int[] rows = table.getSelectedRows();
                for( int i = 0; i < rows.length; i++ )
                    sendRequest( (String)model.getRow( table.convertRowIndexToModel( rows[i] ) )[0] );
            }
        };
        openAction = new AbstractAction( text( "links.open.page" ) )
        {
            public void actionPerformed( ActionEvent e )
            {
                int[] rows = table.getSelectedRows();
                for( int i = 0; i < rows.length; i++ )
                    UrlOpener.openUrl( (String)model.getRow( table.convertRowIndexToModel( rows[i] ) )[0], true );
            }
        };
        table.getSelectionModel().addListSelectionListener( new ListSelectionListener()
        {
            public void valueChanged( ListSelectionEvent e )
            {
                updateActions();
            }
        } );
        updateActions();

        JPanel buttons = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
        buttons.add( new JButton( requestAction ) );
        buttons.add( new JButton( openAction ) );
        panel.add( buttons, BorderLayout.NORTH );
        panel.add( new JScrollPane( table ), BorderLayout.CENTER );
        refresh();
        return panel;
    }

    private void updateActions()
    {
        boolean selected = table.getSelectedRowCount() > 0;
        // Requests go through java.awt.Desktop. Where it is unsupported, only opening the page
        // stays enabled.
        requestAction.setEnabled( selected && Desktop.isDesktopSupported() );
        openAction.setEnabled( selected );
    }

    /** Shows the sites to ask for a link exchange. */
    public void showLinkExchange()
    {
        // This builds the panel first so that table is set; otherwise refresh would return without
        // reading.
        getOptionsPanel();
        refresh();
    }

    @Override
    public void refresh()
    {
        if( table == null )
            return;
        new Loader()
        {
            @Override
            protected Object read()
            {
                return readRows();
            }

            @Override
            protected void show( Object data )
            {
                model.setRows( (Vector)data );
                // The new rows can change the selection, so the actions are enabled again from the
                // current selection.
                updateActions();
            }
        }.start();
    }

    /**
     * The prospects (with the day they were found) followed by the link partners.
     */
    Vector readRows()
    {
        Vector rows = new Vector();
        Vector prospects = query( "SELECT Url, Date FROM Prospect ORDER BY Date DESC, Url;" );
        for( Iterator it = prospects.iterator(); it.hasNext(); )
        {
            String[] row = (String[])it.next();
            // The Date column is read as a Julian day number and shown as a date. Link partners
            // have no found day and get null in that column.
            rows.add( new Object[] { row[0], text( "exchange.prospect" ), new JulianDay( Integer.parseInt( row[1] ) ).toString() } );
        }
        for( Iterator it = linkProject.getLinkPartners().iterator(); it.hasNext(); )
        {
            LinkPartner partner = (LinkPartner)it.next();
            rows.add( new Object[] { partner.getUrl(), text( "exchange.partner" ), null } );
        }
        return rows;
    }

    /**
     * Opens a new message of the mail program asking the page's webmaster for a link exchange.
     */
    void sendRequest( String pageUrl )
    {
        // the user's contact details (the contact details dialog) sign the request
        ApplicationBase2 storage = AbstractApplication.GetApplicationStorage();
        // Without application storage, or with an empty web site, the project's base URL is
        // offered instead. With no stored name the request goes unsigned.
        String site = storage == null ? "" : storage.getString( ContactDetailsDialog.WEBSITE_KEY, "" );
        String name = storage == null ? "" : storage.getString( ContactDetailsDialog.NAME_KEY, "" );
        if( site.length() == 0 )
            site = linkProject.getBaseUrl();
        String subject = Message.Arg( Application.GetResourceBundle(), "exchange.mail.subject", site );
        String body = Message.Arg( Application.GetResourceBundle(), "exchange.mail.body", pageUrl, site );
        if( name.length() > 0 )
            body += "\n" + name;
        try
        {
            // The mailto URI has no recipient, so the user fills it in. Both subject and body are
            // percent-encoded.
            Desktop.getDesktop().mail( new URI( "mailto:?subject=" + encode( subject ) + "&body=" + encode( body ) ) );
        }
        catch( Exception e )
        {
            AbstractApplication.log( Level.WARNING, "Cannot open the mail program: " + e.getMessage() );
            // The warning is queued rather than shown now, so a failing request does not block the
            // loop over the remaining selected rows with a modal dialog.
            SwingUtilities.invokeLater( new Runnable()
            {
                public void run()
                {
                    JOptionPane.showMessageDialog( UserInterface.GetFrame(), text( "exchange.mail.failed" ), text( "warning" ),
                            JOptionPane.WARNING_MESSAGE );
                }
            } );
        }
    }

    /** Encodes a mailto: field (spaces as %20, not as '+'). */
    static String encode( String text ) throws UnsupportedEncodingException
    {
        // URLEncoder writes a space as '+', which mailto: (RFC 6068) reads as a plus sign. For
        // example, "Link exchange" becomes "Link%20exchange".
        return URLEncoder.encode( text, "UTF-8" ).replace( "+", "%20" );
    }
}
