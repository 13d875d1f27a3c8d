package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.db.LinkPartner;
import com.evdevel.linkmanager.project.Project;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * The links view ("my links"): the sites linking to the project's domains (its link partners:
 * the pages the last update read with a link to a target domain), with their title, link category
 * and description. Its menu actions work on the selected partners: open their pages, file them
 * under a link category, copy their addresses.
 */
@SuppressWarnings( "serial" )
public class LinksView extends UrlRowsView
{
    public LinksView( Project project )
    {
        // Column keys, in the order of the Object[] rows built by readRows: url, title, category,
        // description.
        super( project, new String[] { "url.text", "links.col.title", "links.col.category", "links.col.description" } );
    }

    AbstractAction createViewAction()
    {
        return new CategoryAction();
    }

    /**
     * Reads the project's link partners (off the event thread): rows for setRows.
     */
    Vector readRows()
    {
        // One Object[] per partner, with its fields in the column order given to the constructor.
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

    /**
     * Offers "no category" followed by the project's categories. Files every selected partner
     * under the choice, then rereads the rows.
     */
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
            // Null means the dialog was cancelled, and nothing is changed.
            if( choice == null )
                return;
            // the first choice files the partners under no category
            String category = choice == choices.get( 0 ) ? null : (String)choice;
            // A failure stops at the partner it happened on. Partners filed before it keep their
            // new category.
            try
            {
                for( Iterator it = selectedUrls().iterator(); it.hasNext(); )
                    project.setPartnerCategory( (String)it.next(), category );
            }
            catch( SQLite.Exception ex )
            {
                AbstractApplication.log( Level.WARNING, "Cannot file the link partners: " + ex.getMessage() );
            }
            // Reread even after a failure, so the table shows what the project now holds.
            setRows( readRows() );
        }
    }
}
