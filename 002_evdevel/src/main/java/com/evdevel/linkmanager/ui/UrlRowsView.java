package com.evdevel.linkmanager.ui;

import com.evdevel.linkmanager.project.Project;
import com.evdevel.util.UrlOpener;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A table of pages (the URL in the first column) of the links and referrers views, with the menu
 * actions on the selected pages: open them, the view's own action, copy their addresses.
 */
@SuppressWarnings( "serial" )
abstract class UrlRowsView extends JPanel
{
    protected final Project project;

    protected final LinkReportTab.RowsModel model;

    private final JTable table;

    private final AbstractAction[] actions;

    private boolean actionsEnabled = true;

    UrlRowsView( Project project, String[] columns )
    {
        super( new BorderLayout() );
        this.project = project;
        model = new LinkReportTab.RowsModel( columns );
        table = new JTable( model );
        table.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
        // With sorting on, view row indexes differ from model indexes, so selected rows must be
        // converted before reading the model.
        table.setAutoCreateRowSorter( true );
        add( new JScrollPane( table ), BorderLayout.CENTER );

        // createViewAction runs inside this constructor, before any subclass field is set. An
        // override may only use what is set here, such as project. The array order is the menu
        // order: open, the view's action, copy.
        actions = new AbstractAction[] { new OpenAction(), createViewAction(), new CopyAction() };
        table.getSelectionModel().addListSelectionListener( new ListSelectionListener()
        {
            public void valueChanged( ListSelectionEvent e )
            {
                updateActions();
            }
        } );
        // No row is selected yet, so all actions start disabled.
        updateActions();
    }

    /** The action between open and copy, on the selected pages. */
    abstract AbstractAction createViewAction();

    JTable getTable()
    {
        return table;
    }

    void setRows( Vector rows )
    {
        // The enabled state is recomputed for whatever selection remains after the rows change.
        model.setRows( rows );
        updateActions();
    }

    /**
     * The actions on the selected pages, as the Update menu offers them.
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
        // Disabled actions stay off whatever the selection is.
        boolean selected = actionsEnabled && table.getSelectedRowCount() > 0;
        for( int i = 0; i < actions.length; i++ )
            actions[i].setEnabled( selected );
    }

    Vector selectedUrls()
    {
        Vector urls = new Vector();
        int[] rows = table.getSelectedRows();
        for( int i = 0; i < rows.length; i++ )
        {
            // The URL is column 0 of the model row. A URL selected in several rows, such as one
            // page listed for two domains, is given once, in selection order.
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
