/*
 * Fills a modal dialog with the project's report templates and acts on the one selected row.
 * showManager reloads the list and then shows the dialog. The generate and delete actions are
 * enabled only while a row is selected; the list's selection listener and loadTemplates keep them
 * in step. Delete asks for confirmation, removes the template through the application storage and
 * reloads the list, so the dialog stays open showing what remains.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase2;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.report.Report;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The report manager: the project's report templates (its own and the global ones), from which
 * the selected one is generated or deleted.
 */
@SuppressWarnings( "serial" )
public class ReportManagerDialog extends JDialog
{
    private final Project project;

    private final DefaultListModel listModel = new DefaultListModel();

    private final JList list = new JList( listModel );

    private final AbstractAction generateAction;

    private final AbstractAction deleteAction;

    public ReportManagerDialog( Project project )
    {
        // The dialog is modal (true) and owned by the main frame, and its title comes from the
        // application's resource bundle.
        super( UserInterface.GetFrame(), Message.Arg( Application.GetResourceBundle(), "manager.reports" ), true );
        this.project = project;

        generateAction = new AbstractAction( LinkReportTab.text( "report.manager.generate" ) )
        {
            public void actionPerformed( ActionEvent e )
            {
                // The action is enabled only while a row is selected, and loadTemplates puts only
                // ReportUITemplate entries in the model, so the value is non-null and the cast
                // holds.
                ReportUITemplate template = (ReportUITemplate)list.getSelectedValue();
                ReportManagerDialog.this.project.generateReport( template.GetId(), false );
            }
        };
        deleteAction = new AbstractAction( LinkReportTab.text( "report.manager.delete" ) )
        {
            public void actionPerformed( ActionEvent e )
            {
                deleteSelected();
            }
        };
        AbstractAction closeAction = new AbstractAction( LinkReportTab.text( "report.manager.close" ) )
        {
            public void actionPerformed( ActionEvent e )
            {
                dispose();
            }
        };

        // Single selection means generate and delete always act on exactly one template.
        list.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        list.addListSelectionListener( new ListSelectionListener()
        {
            public void valueChanged( ListSelectionEvent e )
            {
                updateActions();
            }
        } );

        JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
        buttons.add( new JButton( generateAction ) );
        buttons.add( new JButton( deleteAction ) );
        buttons.add( new JButton( closeAction ) );

        JPanel content = new JPanel( new BorderLayout( 5, 5 ) );
        content.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        content.add( new JScrollPane( list ), BorderLayout.CENTER );
        content.add( buttons, BorderLayout.SOUTH );
        setContentPane( content );
        setSize( 450, 320 );
        setLocationRelativeTo( getOwner() );
    }

    /**
     * Shows the manager (modal) with the project's templates.
     */
    public void showManager()
    {
        // The list is rebuilt on each showing, so it matches the project's templates at the moment
        // the dialog opens.
        loadTemplates();
        setVisible( true );
    }

    private void loadTemplates()
    {
        listModel.clear();
        ArrayList templates = project.getReportTemplates();
        for( Iterator it = templates.iterator(); it.hasNext(); )
        {
            Object template = it.next();
            // Entries of any other type are skipped, which keeps the casts in the actions and in
            // deleteSelected valid.
            if( template instanceof ReportUITemplate )
                listModel.addElement( template );
        }
        // Clearing the model drops the selection, so this call starts both actions disabled until
        // a row is picked.
        updateActions();
    }

    private void updateActions()
    {
        boolean selected = list.getSelectedIndex() >= 0;
        generateAction.setEnabled( selected );
        deleteAction.setEnabled( selected );
    }

    private void deleteSelected()
    {
        ReportUITemplate template = (ReportUITemplate)list.getSelectedValue();
        int answer = JOptionPane.showConfirmDialog( this, Message.Arg( Application.GetResourceBundle(),
                "report.manager.delete.confirm", template.GetName() ), getTitle(), JOptionPane.YES_NO_OPTION );
        // Any answer other than Yes, including closing the confirmation window, leaves the
        // template in place.
        if( answer != JOptionPane.YES_OPTION )
            return;
        ApplicationBase2 storage = AbstractApplication.GetApplicationStorage();
        storage.deleteReportTemplate( new Report( template.GetId() ) );
        // The rebuilt list no longer has the deleted entry, and both actions are disabled again.
        loadTemplates();
    }
}
