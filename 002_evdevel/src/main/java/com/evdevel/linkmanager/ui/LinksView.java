package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.db.LinkPartner;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.util.UrlOpener;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The links view ("my links"): the sites linking to the project's domains (its link partners:
 * the pages the last update read with a link to a target domain), with their title, link category
 * and description. Its menu actions work on the selected partners: open their pages, file them
 * under a link category, copy their addresses.
 */
@SuppressWarnings( "serial" )
public class LinksView extends JPanel
{
    private final Project project;

    private final LinkReportTab.RowsModel model = new LinkReportTab.RowsModel( new String[] { "url.text",
            "links.col.title", "links.col.category", "links.col.description" } );

    private final JTable table = new JTable( model );

    private final AbstractAction[] actions;

    private boolean actionsEnabled = true;

    public LinksView( Project project )
    {
        super( new BorderLayout() );
        this.project = project;
        table.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
        table.setAutoCreateRowSorter( true );
        add( new JScrollPane( table ), BorderLayout.CENTER );

        actions = new AbstractAction[] { new OpenAction(), new CategoryAction(), new CopyAction() };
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
     * Reads the project's link partners (off the event thread): rows for setRows.
     */
    Vector readRows()
    {
        Vector rows = new Vector();
        Collection partners = project.getLinkPartners();
        for( Iterator it = partners.iterator(); it.hasNext(); )
        {
            LinkPartner partner = (LinkPartner)it.next();
            rows.add( new Object[] { partner.getUrl(), partner.getTitle(), partner.getCategory(),
                    partner.getDescription() } );
        }
        return rows;
    }

    void setRows( Vector rows )
    {
        model.setRows( rows );
        updateActions();
    }

    /**
     * The actions on the selected partners, as the Update menu offers them.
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
            urls.add( model.getRow( table.convertRowIndexToModel( rows[i] ) )[0] );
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

    class CategoryAction extends AbstractAction
    {
        CategoryAction()
        {
            super( LinkReportTab.text( "links.set.category" ) + "..." );
        }

        public void actionPerformed( ActionEvent e )
        {
            Vector choices = new Vector();
            choices.add( LinkReportTab.text( "links.no.category" ) );
            choices.addAll( project.getProjectData().getCategories() );
            Object choice = JOptionPane.showInputDialog( UserInterface.GetFrame(),
                    LinkReportTab.text( "links.set.category" ), LinkReportTab.text( "links.col.category" ),
                    JOptionPane.QUESTION_MESSAGE, null, choices.toArray(), choices.get( 0 ) );
            if( choice == null )
                return;
            // the first choice files the partners under no category
            String category = choice == choices.get( 0 ) ? null : (String)choice;
            try
            {
                for( Iterator it = selectedUrls().iterator(); it.hasNext(); )
                    project.setPartnerCategory( (String)it.next(), category );
            }
            catch( SQLite.Exception ex )
            {
                AbstractApplication.log( Level.WARNING, "Cannot file the link partners: " + ex.getMessage() );
            }
            setRows( readRows() );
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
