package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.event.ChangeFlags;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.util.Message;

import java.awt.Font;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Base of the link manager's report tabs. A tab shows the data of one link manager project (not a
 * framework project: the framework's project of the panel is null); its whole panel, shown in the
 * window's tab, is built once by createOptionsPanel and read again from the project by refresh. A
 * tab not shown while the project changes is marked changed and reads the project when it is
 * activated.
 */
abstract class LinkReportTab extends AbstractSettingsPanel
{
    protected final Project linkProject;

    private final String titleKey;

    private final String descriptionKey;

    private final String iconPath;

    private final List tables = new ArrayList();

    private float baseFontSize = -1;

    LinkReportTab( Project project, int order, String titleKey, String descriptionKey, String iconPath )
    {
        // There is no framework project. The tab works only on linkProject.
        super( null, order );
        this.linkProject = project;
        this.titleKey = titleKey;
        this.descriptionKey = descriptionKey;
        this.iconPath = iconPath;
    }

    public Project getLinkProject()
    {
        return linkProject;
    }

    static String text( String key )
    {
        return Message.Arg( Application.GetResourceBundle(), key );
    }

    /**
     * The tab's content is its whole panel (what the window puts in the tab).
     */
    @Override
    protected JComponent createContentComponent()
    {
        return getOptionsPanel();
    }

    /** The link manager's tabs take no input on the window's left side: an empty side panel. */
    @Override
    protected JPanel createMainPanel()
    {
        return new JPanel();
    }

    /** The tools of a tab are in its own panel: no separate tool bar. */
    @Override
    protected JPanel createToolPanel()
    {
        return new JPanel();
    }

    @Override
    protected JPanel createFooterPanel()
    {
        return new JPanel();
    }

    @Override
    public LinkList getContextHelp()
    {
        return new LinkList();
    }

    /**
     * Registers a table of the tab, so that zooming scales its text.
     */
    protected JTable addTable( JTable table )
    {
        tables.add( table );
        return table;
    }

    @Override
    public void setScale( double scale )
    {
        for( Iterator it = tables.iterator(); it.hasNext(); )
        {
            JTable table = (JTable)it.next();
            // The base size is taken once, from the first table, the first time a scale is set.
            // Later zooms therefore scale from that size instead of compounding. For example, with
            // a base of 12, scale 1.5 gives 18 and a later scale 1 gives 12 again. Every
            // registered table shares this base.
            if( baseFontSize < 0 )
                baseFontSize = table.getFont().getSize2D();
            Font font = table.getFont().deriveFont( (float)( baseFontSize * scale ) );
            table.setFont( font );
            // The row height follows the scaled font plus 2 pixels, so enlarged text fits in the
            // rows.
            table.setRowHeight( table.getFontMetrics( font ).getHeight() + 2 );
        }
    }

    /** What a bookmark or layout keeps of the tab: its settings (none by default). */
    @Override
    public Hashtable getSettingsTable()
    {
        return new Hashtable();
    }

    /** Restoring a bookmark or layout shows the project's current data. */
    @Override
    public void setSettingsTable( Hashtable table )
    {
        refresh();
    }

    @Override
    public void handleLoadedEvent( ChangeFlags flags )
    {
        refresh();
    }

    @Override
    public void handleOtherEvent( ChangeFlags flags )
    {
        // Other events only mark the tab; reading waits for onActivate.
        setChanged( true );
    }

    @Override
    public void onActivate()
    {
        if( isChanged() )
        {
            // The flag is cleared before refresh. If the project is not loaded, Loader.start sets
            // it again and the next activation tries again.
            setChanged( false );
            refresh();
        }
    }

    /** Builds the tab's panel (first use reads the project). */
    @Override
    public void initialize()
    {
        getOptionsPanel();
    }

    /** Data may change while the tab is hidden: the next activation reads the project again. */
    @Override
    public void onDeactivate()
    {
        setChanged( true );
    }

    @Override
    public String getTitleKey()
    {
        return text( titleKey );
    }

    @Override
    public String getDescription()
    {
        return text( descriptionKey );
    }

    @Override
    public Icon getIcon()
    {
        URL url = ClassLoader.getSystemResource( iconPath );
        return url == null ? null : new ImageIcon( url );
    }

    /**
     * Runs a query on the project database: its rows as String arrays (SQL NULL as null); none
     * when the project cannot be read.
     */
    protected Vector query( String sql )
    {
        return query( linkProject, sql );
    }

    static Vector query( Project project, String sql )
    {
        try
        {
            return project.readRows( sql );
        }
        catch( SQLite.Exception e )
        {
            // Only SQLite.Exception is caught. It is logged at INFO level and an empty Vector is
            // returned, so the table shows no rows.
            AbstractApplication.log( Level.INFO, "Cannot read the project " + project.getName() + ": " + e.getMessage() );
        }
        return new Vector();
    }

    /**
     * Reads data off the event thread (read) and shows it on the event thread (show). While the
     * project is not loaded nothing is read and the tab stays marked changed.
     */
    protected abstract class Loader implements Runnable
    {
        protected abstract Object read();

        protected abstract void show( Object data );

        public void start()
        {
            // The tab is marked instead of read, so the next activation or loaded event reads the
            // project.
            if( !linkProject.isLoaded() )
            {
                setChanged( true );
                return;
            }
            new GroupThread( this, getDescription() ).start();
        }

        public void run()
        {
            // read runs on the GroupThread. show is posted to the event thread because it touches
            // Swing components.
            final Object data = read();
            SwingUtilities.invokeLater( new Runnable()
            {
                public void run()
                {
                    show( data );
                }
            } );
        }
    }

    /**
     * A table of rows (Object arrays), read only.
     */
    @SuppressWarnings( "serial" )
    static class RowsModel extends AbstractTableModel
    {
        private final String[] columns;

        private Vector rows = new Vector();

        RowsModel( String[] columnKeys )
        {
            columns = new String[columnKeys.length];
            for( int i = 0; i < columnKeys.length; i++ )
                columns[i] = text( columnKeys[i] );
        }

        void setRows( Vector rows )
        {
            // The given Vector is kept, not copied, so the caller must leave it unchanged
            // afterwards.
            this.rows = rows;
            fireTableDataChanged();
        }

        Object[] getRow( int row )
        {
            return (Object[])rows.get( row );
        }

        public int getRowCount()
        {
            return rows.size();
        }

        public int getColumnCount()
        {
            return columns.length;
        }

        @Override
        public String getColumnName( int column )
        {
            return columns[column];
        }

        public Object getValueAt( int row, int column )
        {
            return getRow( row )[column];
        }

        @Override
        public Class getColumnClass( int column )
        {
            // The column's class is that of its first non-null value, so the sorter compares like
            // values. An empty or all-null column gives Object. For example, link partners have
            // null in the found column, so the prospects' dates decide. The class can change when
            // the rows change.
            for( int i = 0; i < rows.size(); i++ )
            {
                Object value = getRow( i )[column];
                if( value != null )
                    return value.getClass();
            }
            return Object.class;
        }
    }
}
