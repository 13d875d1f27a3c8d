/*
 * Shows a modal table of the open project's state, with a label column and a value column, plus a
 * Close button that disposes the dialog. readStatus builds the rows as {label, value} pairs in a
 * Vector that RowsModel displays. add turns each value into a string, using an empty string for
 * null, and yesNo turns flags into localized words. Counts of domains, engines, partners and
 * update days are read only for a loaded project. A SQLite failure while reading the update days
 * is logged and leaves those rows out, so the dialog still opens.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * The status manager: the state of the open project (where it is stored, whether it can be
 * changed or updated, what runs and waits) and how much data it holds. Creating it shows it
 * (modal).
 */
@SuppressWarnings( "serial" )
public class ProjectStatusDialog extends JDialog
{
    public ProjectStatusDialog( Project project )
    {
        // The true flag makes the dialog modal, so setVisible at the end of this constructor
        // blocks until the dialog is closed.
        super( UserInterface.GetFrame(), Message.Arg( Application.GetResourceBundle(), "status.manager.menu" ), true );

        LinkReportTab.RowsModel model = new LinkReportTab.RowsModel( new String[] { "status.col.item", "status.col.value" } );
        // The rows are read once here, so the table shows the state at the moment the dialog
        // opened and is not refreshed.
        model.setRows( readStatus( project ) );
        JTable table = new JTable( model );

        JButton close = new JButton( LinkReportTab.text( "report.manager.close" ) );
        close.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                dispose();
            }
        } );
        JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
        buttons.add( close );

        JPanel content = new JPanel( new BorderLayout( 5, 5 ) );
        content.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        content.add( new JScrollPane( table ), BorderLayout.CENTER );
        content.add( buttons, BorderLayout.SOUTH );
        setContentPane( content );
        // The size is set before centring, so setLocationRelativeTo places the final size, and
        // setVisible comes last because the modal wait begins there.
        setSize( 450, 380 );
        setLocationRelativeTo( getOwner() );
        setVisible( true );
    }

    /**
     * The project's state as rows {item, value}.
     */
    static Vector readStatus( Project project )
    {
        Vector rows = new Vector();
        add( rows, "status.name", project.getName() );
        add( rows, "status.location", project.getLocation() );
        add( rows, "status.loaded", yesNo( project.isLoaded() ) );
        add( rows, "status.readonly", yesNo( project.isReadOnly() ) );
        add( rows, "status.locked", yesNo( project.isLocked() ) );
        add( rows, "status.shared", yesNo( project.isShared() ) );
        add( rows, "status.unsaved", yesNo( project.hasUnsavedChanges() ) );
        add( rows, "status.updating", yesNo( project.isUpdating() ) );
        add( rows, "status.tasks", Integer.valueOf( project.getRunningTaskCount() ) );
        add( rows, "status.pending", yesNo( project.hasPendingTasks() ) );
        // An unloaded project skips every count row.
        if( project.isLoaded() )
        {
            add( rows, "status.domains", Integer.valueOf( project.getTargetDomains().getDomains().size() ) );
            add( rows, "status.engines", Integer.valueOf( project.getSearchEngines().size() ) );
            add( rows, "status.partners", Integer.valueOf( project.getLinkPartners().size() ) );
            try
            {
                // The days are checked for emptiness before lastElement is called, because
                // lastElement throws on an empty Vector. For example, three days give "3" and then
                // the third day's date.
                Vector days = project.getUpdateDays();
                add( rows, "status.updates", Integer.valueOf( days.size() ) );
                if( !days.isEmpty() )
                    add( rows, "status.last.update", new JulianDay( ( (Integer)days.lastElement() ).intValue() ).toString() );
            }
            catch( SQLite.Exception e )
            {
                // The failure is logged and the rows already added are kept, so the dialog opens
                // without the update rows.
                AbstractApplication.log( Level.INFO, "Cannot read the update days: " + e.getMessage() );
            }
        }
        return rows;
    }

    private static void add( Vector rows, String key, Object value )
    {
        // Each row holds the localized label and a string value. For example, Integer 3 becomes
        // "3" and null becomes "".
        rows.add( new Object[] { LinkReportTab.text( key ), value == null ? "" : value.toString() } );
    }

    private static String yesNo( boolean value )
    {
        // The flag is shown as the localized yes or no word instead of true or false.
        return LinkReportTab.text( value ? "status.yes" : "status.no" );
    }
}
