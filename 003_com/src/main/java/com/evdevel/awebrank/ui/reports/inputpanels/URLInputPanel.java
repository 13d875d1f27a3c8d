/*
 * A single shared Swing panel that shows the project's domains, with their pages beneath them, as
 * a tree and turns the user's selection into InputValues keyed by page id. showResults reloads the
 * domain and page result sets from project storage. It then reads the pending change flags and
 * input event to choose between a full rebuild through refreshUI and a selection resync through
 * reloadData. User selection changes go through TreeSelectionHandler to collectSelectedPages, then
 * to loadInput, which stores the selected page ids in the project, and then to setInput. The
 * superclass flag selectable is switched off while the code changes the selection itself, so those
 * changes do not re-enter the handler. A north bar with a search filter and buttons, plus a tree
 * popup menu, offers adding, removing, renaming and editing URLs, expand and collapse, and rank
 * updates.
 */
package com.evdevel.awebrank.ui.reports.inputpanels;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainPageResultSet;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.project.ImportOptions;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectComponent;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.ui.DomainPageComparator;
import com.evdevel.awebrank.ui.DomainValueComparator;
import com.evdevel.awebrank.ui.GetRankDialog;
import com.evdevel.awebrank.ui.IconSet;
import com.evdevel.awebrank.ui.ListSearchPane;
import com.evdevel.awebrank.ui.ProjectDialog;
import com.evdevel.awebrank.ui.RegisterDialog;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.AbstractAddURLToProject;
import com.evdevel.awebrank.ui.reports.currentrank.ExtendedCurrentRankOutputPanel;
import com.evdevel.data.InputValues;
import com.evdevel.event.ChangeFlags;
import com.evdevel.event.InputChangedEvent;
import com.evdevel.event.InputChangedListener;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ChoiceGroup;
import com.evdevel.ui.InputTreeNode;
import com.evdevel.ui.UiUtils;
import com.evdevel.ui.util.IdnUtil;
import com.evdevel.ui.util.ResourceIcons;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.SingleBevelBorder;
import com.evdevel.util.TextEscaper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import com.evdevel.project.ProjectBase;

public class URLInputPanel extends TreeSelectionInputPanel implements InputChangedListener
{
    /**
     * Shared by every use of sortPages, which sets its key and direction from project preferences
     * right before each sort; its settings are whatever the last call left.
     */
    private static DomainValueComparator pageSortComparator = new DomainValueComparator();
    private JPopupMenu popupMenu;

    /**
     * Removes the selected domain or page from the project
     */
    private AbstractAction removeURLAction;
    private AbstractAction importTopSitesAction;
    private CollapseAllAction collapseAllAction;
    private ExpandAllAction expandAllAction;
    /**
     * Null until isExpandStatus reads the preference stored under EXPAND_STATUS_KEY or an expand
     * or collapse action sets it; isExpandAll treats null as false.
     */
    private Boolean expandStatus; 

    /**
     * Renames an URL
     */
    private AbstractAction renameURLAction;
    private Action editURLAction;


    /**
     * Adds an URL / Webpage to project
     */
    private Action addURLAction;

    private ResourceBundle resources = Application.getResourceBundle();
    /**
     * The DomainPage objects currently selected. loadInput, applyInput, selectDomainPages and
     * SelectNode replace its contents; outside code reads it only through getSelectedPages, which
     * returns a copy.
     */
    private Vector selectedPages = new Vector();
    /**
     * Created by the first getInstance call and bound to the project passed then.
     */
    private static URLInputPanel instance;
    public static final String EXPAND_STATUS_KEY = "URLInputPanelExpandStatus";
    private JPanel mainPanel;
    private JPanel northPanel;
    /**
     * Search pane; while shown, it takes the place of the title label or the center component in
     * the north panel.
     */
    private SearchComponent sp;
    /**
     * Created lazily by getSortComparator and used by sortAllPages to order each domain's pages.
     */
    private static DomainPageComparator pageRankComparator;
    private JLabel titleLabel;
    /**
     * Component shown in the center of the north panel in place of the title label; null means the
     * title label is shown.
     */
    private Component centerComponent;
    /**
     * Reloaded on each showResults call; tree building, editURL, selectDomainPages and
     * domainExists read it.
     */
    private DomainsResultSet domainsResultSet;
    private DomainPageResultSet domainPageResultSet;
    /**
     * The project that supplies domains and pages and receives the selected page ids.
     */
    private Project project;

    /**
     * Last event received by inputChanged; showResults consumes it and sets it back to null when
     * it decides to refresh.
     */
    private InputChangedEvent inputChangedEvent;
    /**
     * Change flags seen by the previous showResults call; equal flags on the next call lead only
     * to a selection resync.
     */
    private ChangeFlags lastEvent;
    private Action rankAllAction;
    private Action rankSelectedAction;
    /**
     * Kept in a field so afterPanelBuilt can register it with the tree.
     */
    private TreeSelectionHandler treeSelectionHandler;

    /**
     * Lazy creation without synchronization; later calls ignore their argument. Example:
     * getInstance(a) followed by getInstance(b) returns the panel bound to a both times.
     */
    public static URLInputPanel getInstance( Project project )
    {
        if ( instance == null )
        {
            instance = new URLInputPanel( project );
        }
        return instance;
    }

    private URLInputPanel( Project project )
    {
        // The superclass gets null here; the visible panel is built later by getOrCreatePanel.
        super( null );
        this.project = project;
    }

    /**
     * Reads only the in-memory flag, so it stays false until isExpandStatus loads the preference
     * or an expand or collapse action sets it.
     */
    public boolean isExpandAll()
    {
        if ( expandStatus != null )
        {
            return expandStatus;
        }
        return false;
    }

    @Override
    public void setComponent( Component component )
    {
        if ( northPanel == null )
        {
            return;
        }
        if ( sp != null )
        {
            sp.Hide();
        }
        if ( component == null )
        {
            // getComponent returns the title label when no component is set, so this removes
            // either the previous component or the label itself before the label is added again.
            if ( getComponent() != null )
            {
                northPanel.remove( getComponent() );
            }
            //add title label
            this.centerComponent = null;
            northPanel.add( titleLabel, BorderLayout.CENTER );
        }
        else
        {
            if ( titleLabel != null )
            {
                northPanel.remove( titleLabel );
            }
            this.centerComponent = component;
            northPanel.add( component, BorderLayout.CENTER );
        }

        mainPanel.repaint();
    }

    @Override
    public Component getComponent()
    {
        if ( centerComponent == null )
        {
            return titleLabel; // No panel is added to the north panel, yet.
        }
        return centerComponent;
    }
    
    @Override
    public void afterPanelBuilt()
    {
        treeSelectionHandler = new TreeSelectionHandler();
        getTree().addTreeSelectionListener(treeSelectionHandler);
    }

    @Override
    public synchronized void loadInput( InputValues input )
    {
        selectedPages.clear();
        selectedPages.addAll(collectPages(input));

        // save the selection of urls, not just the domains selections
        Vector ids = new Vector();
        Iterator it = getSelectedPages().iterator();
        while (it.hasNext())
        {
            DomainPage page = (DomainPage) it.next();
            ids.add(Integer.valueOf(page.GetId()));
        }
        this.project.SetSelectedURLIds( ids );
        applyData(input);
    }

    @Override
    public JPanel getOrCreatePanel( TreeCellRenderer treeRenderer )
    {
        mainPanel = new JPanel();
        mainPanel.setLayout( new BorderLayout() );
        northPanel = new JPanel();
        northPanel.setLayout( new BorderLayout() );
        mainPanel.add( northPanel, BorderLayout.NORTH );

        JPanel treePanel = super.getOrCreatePanel( treeRenderer );
        mainPanel.add( treePanel, BorderLayout.CENTER );
        sp = new SearchComponent( resources );
        sp.AddKeyListener( new KeyNavigationAdapter() );
        titleLabel = new JLabel( LocalizedStrings.getString( resources, "url.title" ) );
        titleLabel.setIcon( IconSet.URL_ICON );
        titleLabel.setBorder( javax.swing.BorderFactory.createCompoundBorder( SingleBevelBorder.CreateRaised(), BorderFactory.createEmptyBorder( 3, 5, 3, 3 ) ) );

        northPanel.add( titleLabel, BorderLayout.CENTER );

        // Loaded through the system class loader, so the image must be on the class path.
        URL imageUrl = ClassLoader.getSystemResource ("com/evdevel/ui/images/pick.png");
        JButton projectButton = new JButton( new ImageIcon( imageUrl ) );
        projectButton.setBorder( BorderFactory.createCompoundBorder( SingleBevelBorder.CreateRaised(), BorderFactory.createEmptyBorder( 0, 2, 0, 2 ) ) );
        projectButton.setMargin( AbstractUserInterface.getDefaultInsets() );
        projectButton.setFocusable( false );

        projectButton.setToolTipText( LocalizedStrings.getString( resources, "prj.editurls" ) );
        projectButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                ProjectDialog prjD = new ProjectDialog( project );
                // Only a dialog result of 1 applies the changes: the project is updated from the
                // dialog's search engine, query and domain components under a wait cursor.
                if ( prjD.showUrlsTab( UserInterface.getMainFrame() )
                        == 1 )
                {
                    UserInterface.getMainFrame().setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );

                    boolean cleanedASP = Application.UpdateProject(
                prjD.getSearchEngineComponents(), prjD.getQueryComponents(),
                prjD.getDomainComponents(), false, false );

                    // The flag returned by UpdateProject is passed on together with the dialog to
                    // decide about refreshing top-sites data.
                    UserInterface.CheckTopSitesRefresh( project, cleanedASP, prjD );

                    UserInterface.getMainFrame().setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
                }
            }
        } );

        JButton topButton = new JButton( ResourceIcons.iconSelectAll );
        topButton.setMargin( AbstractUserInterface.getDefaultInsets() );
        topButton.setBorder( BorderFactory.createCompoundBorder( SingleBevelBorder.CreateRaised(), BorderFactory.createEmptyBorder( 0, 2, 0, 2 ) ) );
        topButton.setFocusable( false );
        topButton.setToolTipText( LocalizedStrings.getString( resources, "sel.all" ) );
        topButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                // Selects every visible row; the tree selection listener then turns these rows
                // into input.
                selectAll();
            }
        } );

        JPanel iconsPanel = new JPanel( new BorderLayout() );
        iconsPanel.add( projectButton, BorderLayout.CENTER );
        iconsPanel.add( topButton, BorderLayout.EAST );

        JButton searchBtn = sp.GetShowSearchButton();
        searchBtn.setMargin( com.evdevel.ui.AbstractUserInterface.getDefaultInsets() );
        iconsPanel.add( searchBtn, BorderLayout.WEST );
        sp
            .GetShowSearchButton()
            .setToolTipText(
                LocalizedStrings.getString( resources, "filter.websites" ) );
        northPanel.add( iconsPanel, BorderLayout.EAST );

        getTree().addMouseListener( new MouseHandler() );

        // Clicks on the title label are forwarded to the tree.
        UiUtils.forwardClickTo( titleLabel, getTree() );
        return mainPanel;
    }

    @Override
    public void applyData( InputValues input )
    {
    }

    public AbstractList getSelectedPages()
    {
        return new Vector( selectedPages );
    }

    /**
     * Returns true as soon as one page in pages has an id missing from the current selection, and
     * false for null. Pages are compared by id, not by object. Example: with selected ids {3,5},
     * pages with ids {5,7} give true because 7 is missing, and pages {3} give false.
     */
    private boolean hasNewPages( ArrayList pages )
    {
        if ( pages == null )
        {
            return false;
        }

        boolean wasAdded = false;
        Iterator newIter = pages.iterator();
        AbstractList oldPages = getSelectedPages();
        // The outer loop stops at the first page not found among the old ones.
        while ( newIter.hasNext() && !wasAdded )
        {
            DomainPage dp = (DomainPage) newIter.next();

            Iterator iter = oldPages.iterator();
            boolean exists = false;
            while ( iter.hasNext() && !exists )
            {
                DomainPage old = (DomainPage) iter.next();
                if ( old.GetId() == dp.GetId() )
                {
                    exists = true;
                }
            }
            if ( !exists )
            {
                wasAdded = true;
            }
        }
        return wasAdded;
    }

    public void refreshInput()
    {
        ChoiceGroup.getInstance().findItemById(ChoiceGroup.getInstance().getSelectedId()).addAction(this);
    }

    public synchronized void applyInput( InputValues input )
    {
        if ( input == null || input.getKeys().size() == 0 )
        {
            return;
        }

        Integer id = Integer.valueOf( (String) input.getKeys().iterator().next() );
        // Selection events are muted while the tree selection is rebuilt from the page. Afterwards
        // loadInput saves the selection and reloadData reads it back from the tree.
        setSelectable( false );
        clearTreeSelection();
        selectedPages.clear();
        // If the project has no page with this id, a null entry is stored here; addPagesToTree
        // skips null entries.
        selectedPages.add( project.GetDomainPage( this, id ) );
        addPagesToTree( getSelectedPages() );
        setSelectable( true );

        setData( input );
        loadInput( input );
        reloadData();
    }

    @Override
    public String getQuery()
    {
        return null;
    }

    @Override
    public String getLogName()
    {
        return "URLInputPanel";
    }

    @Override
    public AbstractResultSet getResultSet()
    {
        return null;
    }

    @Override
    public int getQueryTarget()
    {
        return 1;
    }

    /**
     * Reloads the domains and pages and refreshes the tree or only
     * the selection, depending on the last change.
     */
    @Override
    public void showResults()
    {
        // Both result sets are fetched again on each call. sortAllPages then reorders each
        // domain's page list in place, unless the domain set reports it is not in sync.
        ProjectStorage storage = project.GetStorage();
        domainPageResultSet = storage.getDomainPages( this );
        domainsResultSet = storage.getDomains( this );

        sortAllPages( domainsResultSet );

        // Change flags from the panel manager decide between a full tree rebuild and a cheaper
        // selection resync.
        ChangeFlags event = ReportInputPanelManager.getInstance(project).getListener();
        // Events with this flag always rebuild the tree, even if an input event is pending.
        if (event != null && event.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_11) )
        {
            refreshUI();

            return;
        }
        
        boolean refresh = false;
        if ( inputChangedEvent != null )
        {
            // A pending input of value kind -2 or -3 always refreshes. Any other kind refreshes
            // only when the panel is loaded and no change flags are pending.
            int managed = inputChangedEvent.GetInput().getValueKind();
            if ( managed == -2 || managed == -3 )
            {
                refresh = true;
            }
            else
            {
                if (isLoaded() && event == null)
                {
                    refresh = true;
                }
            }
            if ( refresh )
            {
                // The tree is rebuilt here only when the project reports changed URL preferences;
                // otherwise only the selection is resynced.
                if ( project.HasURLsPreferencesChanged() )
                {
                    refreshUI();
                }

                // Cleared so the same input event is handled only once.
                inputChangedEvent = null;
                reloadData();

                return;
            }
        }

        // Flags equal to those of the previous call: the tree is kept and only the selection is
        // synced.
        if ( event != null && event.equals(lastEvent) )
        {
            reloadData(); // sync selection
            return;
        }

        lastEvent = event; // keep for comparison
        
        // On a loaded panel, flags that carry none of types 1, 4, 9, 13 and 10 need only a
        // selection resync. Any of those flags, no flags at all, or an unloaded panel fall through
        // to a full rebuild.
        if (lastEvent != null && !lastEvent.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_1)
                && !lastEvent.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_4)
                && !lastEvent.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_9)
                && !lastEvent.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_13)
                && !lastEvent.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_10)
                && isLoaded())
        {
            reloadData();
            return;
        }

        Application.log( Level.FINEST,
            "[" + getLogName() + "] Process ResultSet & Refresh UI." );
        refreshUI();
    }

    @Override
    public synchronized void reloadData()
    {
        if (selectable == false) return;

        TreePath[] paths = getTree().getSelectionPaths();
        // The superclass createResult supplies the object that collectSelectedPages fills with one
        // key per selected page id.
        InputValues data = createResult();
        collectSelectedPages( paths, data );
        setInput(data);
    }


    public int getDefaultRowCount()
    {
        return 0;
    }

    @Override
    public JulianDay getStartDay()
    {
        return null;
    }

    @Override
    public JulianDay getEndDay()
    {
        return null;
    }

    public void editProject()
    {
        if ( project.UpdateIsRunning() )
        {
            return;
        }

        ProjectDialog prjD = new ProjectDialog( project) ;
        // Opens the project dialog on its selected tab; as with the project button, only a result
        // of 1 applies the dialog's components to the project.
        if ( prjD.showSelectedTab( UserInterface.getMainFrame() ) == 1 )
        {
            UserInterface.getMainFrame().setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );

            Application.UpdateProject(
                prjD.getSearchEngineComponents(), prjD.getQueryComponents(),
                prjD.getDomainComponents(), false, false );

            UserInterface.getMainFrame().setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
        }
    }

    public void editURL()
    {
        TreePath path = getTree().getSelectionPath();
        if ( path == null ) return;

        Object lastComponent = path.getLastPathComponent();
        String url = null;

        if ( lastComponent instanceof InputTreeNode )
        {
            Object node = ( (InputTreeNode) lastComponent ).GetContent();
            if ( node instanceof DomainValue )
            {
                DomainValue v = (DomainValue) node;
                url = v.GetDomain();
            }
            else if ( node instanceof DomainPage )
            {
                DomainPage page = (DomainPage) node;
                String domain = domainsResultSet.GetDomainNameForId( page.GetDomainId() );
                String pageName = page.GetPage();
                url = domain + pageName;
            }
        }
        if (url == null) return;

        ProjectDialog prjD = new ProjectDialog( project );
        // This local list hides the project field inside the rest of the method; it carries the
        // single URL to the dialog.
        ArrayList project = new ArrayList();
        project.add( url );

        if ( prjD.showUrlsWithList( UserInterface.getMainFrame(), project ) == 1 )
        {
            UserInterface.getMainFrame().setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );

            Application.UpdateProject(
                prjD.getSearchEngineComponents(), prjD.getQueryComponents(),
                prjD.getDomainComponents(), false, false );

            UserInterface.getMainFrame().setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
        }
    }

    public JPopupMenu getPopupMenu()
    {
        if ( popupMenu == null )
        {
            popupMenu = new JPopupMenu();

            JMenuItem menuItem;
            menuItem = new JMenuItem(getExpandAllAction());
            popupMenu.add(menuItem);
            menuItem = new JMenuItem(getCollapseAllAction());
            popupMenu.add(menuItem);
            popupMenu.addSeparator();
            menuItem = new JMenuItem(getAddURLAction());
            popupMenu.add(menuItem);
            menuItem = new JMenuItem(getRemoveURLAction());
            popupMenu.add(menuItem);
            menuItem = new JMenuItem(getRenameURLAction());
            popupMenu.add(menuItem);
            menuItem = new JMenuItem(getEditURLAction());
            popupMenu.add(menuItem);
            popupMenu.addSeparator();

            // The user notes action is created once, together with the menu.
            menuItem = new JMenuItem(new AddUserNotesAction(project));
            popupMenu.add(menuItem);
            popupMenu.add(new JMenuItem(getImportTopSitesAction()));

            JMenu rank = new JMenu( LocalizedStrings.getString(resources, "update.rank"));
            AbstractUserInterface.applyMenuMargin(rank);
            popupMenu.add(rank);
            rank.add(getRankAllAction());
            rank.add(getRankSelectedAction());
        }

        Collection pages = getSelectedPages();
        // Remove, rename and edit are disabled when no page is selected. The fields are used
        // directly; the getters above set them when the menu is first built.
        boolean enabled = pages != null && pages.size() != 0;
        removeURLAction.setEnabled(enabled);
        renameURLAction.setEnabled(enabled);
        editURLAction.setEnabled( enabled );

        return popupMenu;
    }

    private boolean isExpandStatus()
    {
        if ( expandStatus == null )
        {
            expandStatus = Boolean.valueOf( project.GetStorage().getBooleanPreference( EXPAND_STATUS_KEY, false ) );
        }
        return expandStatus.booleanValue();
    }

    private void selectAll()
    {
        expandTree( isExpandAll() );
        int rows = getTree().getRowCount();
        if ( rows > 0 )
        {
            getTree().addSelectionInterval( 0, rows-1 );
        }
    }

    private Action getCollapseAllAction()
    {
        if (collapseAllAction == null)
        {
            collapseAllAction = new CollapseAllAction();
        }

        return collapseAllAction;
    }

    private Action getExpandAllAction()
    {
        if (expandAllAction == null)
        {
            expandAllAction = new ExpandAllAction();
        }

        return expandAllAction;
    }

    private void refreshUI()
    {
        if ( EventQueue.isDispatchThread() == true )
        {
            rebuildTree( false );
            refreshTreeContent();
        }
        else
        {
            SwingUtilities.invokeLater( new Runnable()
            {
                public void run()
                {
                    rebuildTree( false );
                    refreshTreeContent();
                }
            } );
        }

        // Apply UI input from the project's selected URL ids
        ArrayList pages = null;
        // Ids saved by loadInput. Ids with no page in the current result set are dropped, and
        // pages stays null when none are left.
        Vector ids = project.GetSelectedURLIds();
        if ( ids != null && ids.size() != 0 && domainPageResultSet != null && domainPageResultSet.GetKeys().size() > 0  )
        {
            for ( Iterator iter = ids.iterator(); iter.hasNext(); )
            {
                Integer id = (Integer) iter.next();
                DomainPage page = domainPageResultSet.GetPageForId( id );
                if (page == null) continue;

                if ( pages == null )
                {
                    pages = new ArrayList();
                }
                pages.add( page );
            }
        }

        // Each remaining page id becomes a key of a fresh input; loadInput stores the selection
        // and ids again, and setInput publishes it. With no pages the input is empty, so the saved
        // id list becomes empty too.
        InputValues input = new SpecialItemType();
        if ( pages != null )
        {
            for ( Iterator iter = pages.iterator(); iter.hasNext(); )
            {
                DomainPage page = (DomainPage) iter.next();
                input.getOrCreateList( String.valueOf( page.GetId() ), true );
            }
        }
        loadInput( input );
        setInput(input);
    }

    private void refreshTreeContent()
    {
        setSelectable( false );

        refreshView();        
        ArrayList pages = null;

        Vector ids = project.GetSelectedURLIds();
        // Unlike refreshUI, an empty id vector gives an empty list here, which leads to the
        // selectDomainPages branch below.
        if ( ids != null && domainPageResultSet != null && domainPageResultSet.GetKeys().size() > 0 )
        {
            pages = new ArrayList();
            for ( Iterator iter = ids.iterator(); iter.hasNext(); )
            {
                Integer id = (Integer) iter.next();
                DomainPage page = domainPageResultSet.GetPageForId( id );
                if (page == null) continue;

                pages.add( page );
            }
        }

        expandTree( isExpandStatus() );

        // A non-empty saved list replaces the current tree selection; when addPagesToTree reports
        // that nothing was added, the first domain is selected instead.
        if ( !hasNewPages( pages ) && pages != null && pages.size() != 0 )
        {
            clearTreeSelection();
            if (!addPagesToTree( pages ))
                selectDomainPages();
        }
        else if ( pages != null && pages.size() > 0 )
        {
            clearTreeSelection();
            if (!addPagesToTree( pages ))
            selectDomainPages();
        }
        else
        {
            selectDomainPages();
        }

        setSelectable( true );
    }

    private boolean addPagesToTree( AbstractList pages )
    {
        boolean result = false; // return true if pages added to tree
        // Read once before the loop so the whole list uses the same mode.
        final boolean expandAll = isExpandAll();
        for ( int i = 0; pages != null && i < pages.size(); i++ )
        {
            DomainPage dp = (DomainPage) pages.get( i );
            if ( dp != null )
            {
                result = true;
                String domainName = dp.GetDomain().GetDomain();
                String pageName = dp.GetPage();
                if ( expandAll )
                {
                    addDomainPage( domainName, dp.toDisplayURL() );
                }
                else
                {
                    if ( pageName.length() > 0 )
                    {
                        addDomainPage( domainName, dp.toDisplayURL() );
                    }
                    else
                    {
                        addDomainPage( domainName, "" );
                    }
                }
            }
        }

        return result;
    }

    /**
     * Adds the tree node of a page to the tree selection: the domain node named domainName, and
     * below it the page leaf shown as page (its display URL) or holding that page id. An empty or
     * null page, or a page not in the tree, selects the domain node itself.
     */
    private void addDomainPage( String domainName, String page )
    {
        InputTreeNode root = (InputTreeNode) getTreeModel().getRoot();
        if ( root == null || domainName == null )
        {
            return;
        }
        InputTreeNode domainNode = null;
        for ( int i = 0; i < root.getChildCount() && domainNode == null; i++ )
        {
            InputTreeNode child = (InputTreeNode) root.getChildAt( i );
            if ( domainName.equals( child.toString() ) )
            {
                domainNode = child;
            }
        }
        if ( domainNode == null )
        {
            return;
        }
        InputTreeNode pageNode = null;
        if ( page != null && page.length() > 0 )
        {
            for ( int i = 0; i < domainNode.getChildCount() && pageNode == null; i++ )
            {
                InputTreeNode leaf = (InputTreeNode) domainNode.getChildAt( i );
                Object content = leaf.GetContent();
                if ( page.equals( leaf.toString() )
                    || ( content instanceof DomainPage
                        && ( page.equals( ( (DomainPage) content ).toDisplayURL() )
                            || page.equals( Integer.toString( ( (DomainPage) content ).GetId() ) ) ) )
                    || ( content instanceof Integer && page.equals( content.toString() ) ) )
                {
                    pageNode = leaf;
                }
            }
        }
        // The path runs root, domain, then the page if one was found. addSelectionPath extends the
        // selection rather than replacing it, so callers clear it first when they want a fresh
        // one.
        TreePath path = new TreePath( new Object[] { root, domainNode } );
        if ( pageNode != null )
        {
            path = path.pathByAddingChild( pageNode );
        }
        getTree().addSelectionPath( path );
        getTree().scrollPathToVisible( path );
    }

    private synchronized void selectDomainPages()
    {
        InputTreeNode root = (InputTreeNode) (getTreeModel().getRoot());
        // check that there are nodes in the root
        if ( root == null || root.getChildCount() <= 0 )
        {
            return;
        }
        // construct the selection
        ArrayList pages = new ArrayList();
        String domainName = root.getChildAt( 0 ).toString();
        // The first child's display text is the lookup key; if it matches no domain in the result
        // set, nothing is selected.
        DomainValue domainVal = domainsResultSet.GetDomainForString( domainName );
        if ( domainVal == null )
        {
            return;
        }
        for ( Iterator iter = domainVal.GetPages().iterator(); iter.hasNext(); )
        {
            DomainPage page = (DomainPage) iter.next();
            String name = page.GetPage();
            if ( name.length() <= 0 ) // page == "/"
            {
                pages.clear();
                pages.add( page );
                break;
            }
            pages.add( page );
        }
        selectedPages.clear();
        selectedPages.addAll( pages );
        addPagesToTree( pages );
    }

    private Integer parsePageId( String idS )
    {
        if ( idS == null )
        {
            return null;
        }

        try
        {
            Integer pageId = Integer.valueOf( idS );
            DomainPage dp = project.GetDomainPage( this, pageId );
            if ( dp == null )
            {
                return null;
            }
            return pageId;
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    private ArrayList collectPages( InputValues input )
    {
        ArrayList pages = new ArrayList();

        if ( input == null )
        {
            return pages;
        }

        java.util.Set set = input.getKeys();
        for ( Iterator iter = set.iterator(); iter.hasNext(); )
        {
            String pageId = (String) iter.next();
            Integer id = parsePageId( pageId );
            if ( id == null )
            {
                continue;
            }
            DomainPage dp = project.GetDomainPage( this, id );
            if ( dp != null )
            {
                pages.add( dp );
            }
        }

        return pages;
    }


    public static void sortPages( ArrayList pages, Project project )
    {
        int sortOf = 0;
        boolean sortAsc = true;

        ProjectBase ps = project.GetProjectStorage();
        sortOf = ps.getIntPreference( "urls.crit", 0 );
        sortAsc = ps.getBooleanPreference( "urls.order", true );
        pageSortComparator.setSortKey( sortOf );
        pageSortComparator.setAscending( sortAsc );
        Collections.sort( pages, pageSortComparator );
    }


    public void inputChanged( InputChangedEvent e )
    {
        inputChangedEvent = e;
        setData(e.GetInput());
        refreshInput();
    }

    private void expandTree(boolean expand)
    {
        JTree tree = getTree();
        int row = 0;
        int rows = tree.getRowCount();

        try
        {
            while ( row < rows )
            {
                if ( expand )
                {
                    tree.expandRow( row );
                }
                else
                {
                    tree.collapseRow( row );
                }
                row++;
                rows = tree.getRowCount();
            }            
        }
        catch (ArrayIndexOutOfBoundsException ex)
        {
            Application.log( Level.FINE, "Cannot expand tree!", ex );
        }
    }

    private static DomainPageComparator getSortComparator()
    {
        if ( pageRankComparator == null )
        {
            pageRankComparator = new DomainPageComparator();
        }

        return pageRankComparator;
    }

    private static void sortAllPages( DomainsResultSet domainsResultSet )
    {
        if ( domainsResultSet == null || !domainsResultSet.IsInSync() )
        {
            return;
        }

        java.util.Set s = domainsResultSet.GetKeys();
        for ( Iterator dvIter = s.iterator(); dvIter.hasNext(); )
        {
            String key = (String) dvIter.next();
            DomainValue dv = (DomainValue) domainsResultSet.GetValue( key );
            if ( dv == null )
            {
                continue;
            }
            ArrayList pages = dv.GetPages();
            if ( pages == null ) continue;

            Collections.sort( pages, getSortComparator() );
        }
    }

    private String getSearchText()
    {
        return sp == null ? null : sp.GetText();
    }

    private HashMap buildFilteredMap()
    {
        String filterText = getSearchText();

        HashMap map = new HashMap();
        ArrayList domains = new ArrayList();

        if ( domainsResultSet != null )
        {
            java.util.Set s = domainsResultSet.GetKeys();
            for ( Iterator domIter = s.iterator(); domIter.hasNext(); )
            {
                String key = (String) domIter.next();
                DomainValue v = (DomainValue) domainsResultSet.GetValue( key );
                domains.add( v );
            }
        }

        for ( Iterator iter = domains.iterator(); iter.hasNext(); )
        {
            DomainValue dv = (DomainValue) iter.next();
            ArrayList filteredPages = new ArrayList();
            ArrayList pages = dv.GetPages();
            if ( pages == null )
            {
                continue;
            }

            for ( Iterator pgIter = pages.iterator(); pgIter.hasNext(); )
            {
                DomainPage dp = (DomainPage) pgIter.next();
                String searchValue = dp.toString();
                // pages with an empty text are always kept
                if ( searchValue.length() == 0 )
                {
                    filteredPages.add( dp );
                    continue;
                }
                if ( ( filterText != null && filterText.length() > 0 && searchValue.indexOf( filterText ) != -1 )
                        || filterText == null || filterText.length() == 0 )
                {
                    filteredPages.add( dp );
                }
                // The entry is put once the list is non-empty and holds the same list object, so
                // pages added later still show up in it.
                if ( filteredPages.size() > 0 )
                {
                    map.put( dv, filteredPages );
                }
            }
        }

        return map;
    }

    private Integer rebuildTree( boolean refresh )
    {
        clearTree();
        HashMap filteredMap = buildFilteredMap();
        ArrayList domains = new ArrayList();
        domains.addAll( filteredMap.keySet() );
        sortPages( domains, project );

        DomainValue dv;
        for ( Iterator iter = domains.iterator(); iter.hasNext(); )
        {
            dv = (DomainValue) iter.next();
            addNode( dv, (ArrayList) filteredMap.get( dv ), dv.GetColor() );
        }

        if ( refresh )
        {
            refreshView();
        }

        return null;
    }

    private Action getRenameURLAction()
    {
        if (renameURLAction == null)
        {
            renameURLAction = new RenameURLAction();
        }

        return renameURLAction;
    }

    private Action getEditURLAction()
    {
        if ( editURLAction == null )
        {
            editURLAction = new EditURLAction();
        }
        return editURLAction;
    }

        private Action getAddURLAction()
    {
        if (addURLAction == null)
        {
            addURLAction = new AddURLAction();
        }

        return addURLAction;
    }

    private Action getRemoveURLAction()
    {
        if (removeURLAction == null)
        {
            removeURLAction = new RemoveURLAction();
        }

        return removeURLAction;
    }

    private Action getImportTopSitesAction()
    {
        if (importTopSitesAction == null)
        {
            importTopSitesAction = new ImportTopSitesAction();
        }

        return importTopSitesAction;
    }

    private InputValues collectSelectedPages( TreePath[] paths )
    {
        return collectSelectedPages( paths, (InputValues) null );
    }

    /**
     * @param inputValues - the values to fill; a new one is created if null
     * @return InputValues
     */
    private InputValues collectSelectedPages( TreePath[] paths, InputValues inputValues )
    {
        ArrayList pages = new ArrayList();

        InputValues result = (inputValues != null ? inputValues : new SpecialItemType( -4 ) );

        if ( paths != null )
        {
            for ( int i = 0; i < paths.length; i++ )
            {
                TreePath path = paths[i];
                if ( path == null )
                {
                    return result;
                }
                Object lastComp = path.getLastPathComponent();
                if ( lastComp == null )
                {
                    return result;
                }
                // Casts every last path component to InputTreeNode, so every tree node must be
                // one.
                if ( ( (InputTreeNode) lastComp ).GetContent() instanceof DomainValue )
                {
                    ArrayList domainPages = ( (DomainValue) ( (InputTreeNode) lastComp ).GetContent() ).GetPages();
                    DomainPage rootPage = findRootPage( domainPages );
                    if ( rootPage != null )
                    {
                        pages.add( rootPage );
                    }
                    else
                    {
                        pages.addAll( domainPages );
                    }
                }
                else if ( ( (InputTreeNode) lastComp ).GetContent() instanceof DomainPage )
                {
                    pages.add( ( (InputTreeNode) lastComp ).GetContent() );
                }

                // pages accumulates across all paths, so each pass writes every id gathered so
                // far.
                for ( int cnt = 0; cnt < pages.size(); cnt++ )
                {
                    result.getOrCreateList( String.valueOf( ( (DomainPage) pages.get( cnt ) ).GetId() ), false );
                }
            }
        }

        return result;
    }

    private DomainPage findRootPage( Collection pages )
    {
        if ( pages == null || pages.size() == 0 )
        {
            return null;
        }
        for ( Iterator pIter = pages.iterator(); pIter.hasNext(); )
        {
            DomainPage p = (DomainPage) pIter.next();
            String str = p.GetPage();
            if ( str.length() == 0 )
            {
                return p;
            }
        }
        return null;
    }

    /**
     * @return the rankAllAction
     */
    private Action getRankAllAction()
    {
        if (rankAllAction == null)
        {
            rankAllAction = new GetRankAction(true);
        }

        return rankAllAction;
    }

    /**
     * @return the rankSelectedAction
     */
    private Action getRankSelectedAction()
    {
        if (rankSelectedAction == null)
        {
            rankSelectedAction = new GetRankAction(false);
        }

        return rankSelectedAction;
    }

    private boolean domainExists( String domainName )
    {
        int foundCount = 0;
        boolean exists = domainsResultSet
            .ContainsPrimaryKey( domainName );

        if ( exists )
        {
            ++foundCount;
        }

        DomainValue dv = null;
        for ( Iterator iter = domainsResultSet.GetKeys()
            .iterator(); !exists && iter.hasNext(); )
        {
            dv = domainsResultSet
                .GetDomainForString( (String) iter.next() );
            exists = dv.GetAliases().contains( domainName );
            if ( exists )
            {
                ++foundCount;
            }
        }

        if ( foundCount > 0 )
        {
            return true;
        }

        return false;
    }

    @Override
    public void beforeQuery() {
    }

    /**
     * Updates the rank for all pages of the project or only for the selected ones.
     */
    private class GetRankAction extends ExtendedCurrentRankOutputPanel.AbstractGetRankAction
    {
        /**
         * The flag is kept by the superclass as mAll: true ranks all project pages, false ranks
         * only the selection.
         */
        public GetRankAction(boolean all)
        {
            super(all);
        }

        @Override
        public void Action()
        {
            // With mAll set, the items are every project page; otherwise they are a copy of the
            // current selection. If the project returns null, items stays null and is still set on
            // the options.
            AbstractList items = null;
            if (mAll)
            {
                if (project.GetDomainPages(null) != null)
                {
                    items = new ArrayList();
                    items.addAll(project.GetDomainPages(null));
                }
            } else
            {
                items = getSelectedPages();
            }
            GetRankDialog dialog = new GetRankDialog(new JFrame(),
                    project);
            // A null result means the dialog was cancelled. Otherwise the items go into the
            // options and the project starts the rank update from a thread.
            ImportOptions importOptions = dialog.ShowEditDialog();
            if (importOptions != null)
            {
                importOptions.setItems(items);
                project.StartUpdatePageRankFromThread(importOptions);
            }
        }
    }

    /**
     * Turns user selection changes into input: it collects page ids from the selected paths, saves
     * them through loadInput, sets them as data and publishes them. Ignored while selectable is
     * false.
     */
    class TreeSelectionHandler implements TreeSelectionListener
    {
        public void valueChanged( TreeSelectionEvent e )
        {
            if (selectable == false) return;
            
            TreePath[] paths = getTree().getSelectionPaths();
            InputValues input = collectSelectedPages( paths );
            loadInput( input );
            setData(input);
            setInput( input );
        }
    }

    /**
     * Asks the user for the URL in a plain input dialog; the superclass adds it to the project.
     * JOptionPane returns null when the dialog is cancelled.
     */
    private class AddURLAction extends AbstractAddURLToProject {
        public AddURLAction()
        {
            super( project );
        }

        @Override
        protected String GetURLToInsert()
        {
            String label = LocalizedStrings.getString( resources, "addurl.text" );
            String title = LocalizedStrings.getString( resources, "addurl.title" );
            return JOptionPane.showInputDialog(UserInterface.getMainFrame(), label, title,
                JOptionPane.PLAIN_MESSAGE);
        }
    }

    /**
     * Builds a project component for the selected node and, after the user confirms, passes it to
     * UpdateDomain. A domain node gives a kind 2 component holding the domain. A page node gives a
     * kind 7 component holding a one-page list, unless it is the domain's only page, in which case
     * the whole domain is removed as kind 2. Does nothing while an update runs.
     */
    private class RemoveURLAction extends AbstractAction
    {
        public RemoveURLAction() {
            // The literal key "Name" is the value of Action.NAME.
            putValue("Name",
                LocalizedStrings.getString(resources, "remurl.menu"));
        }

        public void actionPerformed(ActionEvent arg0)
        {
            if ( project.UpdateIsRunning() )
            {
                return;
            }

            TreePath selectedPath = getTree().getSelectionPath();
            if (selectedPath == null)
            {
                return;
            }

            Object lastComp = selectedPath.getLastPathComponent();
            ProjectComponent updateComp = null;

            if (lastComp instanceof InputTreeNode)
            {
                InputTreeNode selectedNode = (InputTreeNode) lastComp;

                if (selectedNode.GetContent() instanceof DomainValue)
                {
                    DomainValue dv = (DomainValue) selectedNode.GetContent();
                    updateComp = new ProjectComponent( dv.GetId(), 2 );
                    updateComp.value = dv;
                }
                else if (selectedNode.GetContent() instanceof DomainPage)
                {
                    DomainPage page = (DomainPage) selectedNode.GetContent();
                    updateComp = new ProjectComponent( page.GetDomainId(), 7 );
                    ArrayList pages = new ArrayList();
                    pages.add( page );
                    DomainValue dv = page.GetDomain();
                    // Example: in a domain with one page, removing that page removes the domain;
                    // in a domain with three pages, only the chosen page goes.
                    if ( dv.GetPages().size() == 1 ) // delete the domain
                    {
                        updateComp = new ProjectComponent( dv.GetId(), 2 );
                        updateComp.value = dv;
                    }
                    else
                    {
                        updateComp.value = pages;
                    }
                }
            }

            if (updateComp == null)
            {
                return;
            }

            if (JOptionPane.showConfirmDialog(UserInterface.getMainFrame(),
                    LocalizedStrings.getString(resources, "remurl.warning"),
                    LocalizedStrings.getString(resources, "remquery.title"),
                    JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION )
            {
                return;
            }

            project.UpdateDomain( updateComp );
        }
    }

    /**
     * Renames the domain of the selected node.
     */
    private class RenameURLAction extends AbstractAction
    {
        public RenameURLAction()
        {
            putValue( NAME, LocalizedStrings.getString( resources, "renurl.menu" ) + "..." );
        }

        /**
         * Prompts for a new name, cleans and normalizes it, and rejects names already used as a
         * domain or an alias. It then replaces the old domain with a new DomainValue that takes
         * over its colour, aliases, pages and index. The project is notified with a list holding a
         * delete component (kind 2) followed by an add component (kind 5).
         */
        public void actionPerformed( ActionEvent event )
        {
            if ( project.UpdateIsRunning() )
            {
                return;
            }
            TreePath selectedPath = getTree().getSelectionPath();
            if ( selectedPath == null )
            {
                return;
            }
            Object lastComp = selectedPath.getLastPathComponent();
            if ( !( lastComp instanceof InputTreeNode ) )
            {
                return;
            }
            ProjectComponent updateComp = null;
            String id = null;
            String newId = null;
            DomainValue value = null;
            InputTreeNode node = ( InputTreeNode ) lastComp;
            if ( node.GetContent() instanceof DomainValue )
            {
                value = ( DomainValue ) node.GetContent();
            }
            else if ( node.GetContent() instanceof DomainPage )
            {
                value = ( ( DomainPage ) node.GetContent() ).GetDomain();
            }
            else
            {
                return;
            }
            String label = LocalizedStrings.getString( resources, "renurl.menu" );
            String info = LocalizedStrings.format( resources, "rename.domain",
                IdnUtil.toUnicodeUrl( value.GetDomain() ) );
            boolean cancelable = true;
            // The prompt shows and prefills the domain in Unicode form through IdnUtil.
            String domainName = RegisterDialog.promptForText( label, IdnUtil.toUnicodeUrl( value.GetDomain() ), info, cancelable );
            if ( domainName == null )
            {
                return;
            }
            domainName = TextEscaper.cleanText( domainName.trim() );
            // A cancelled prompt, or a name that is empty after trimming and cleaning, leaves the
            // domain unchanged.
            if ( domainName.length() == 0 )
            {
                return;
            }
            domainName = TextEscaper.normalizeDomain( domainName );
            // Checked after normalizing, so the test sees the same form that will be stored. A
            // name equal to the current domain also counts as existing, so it is refused.
            if ( domainExists( domainName ) )
            {
                JOptionPane.showMessageDialog(
                    UserInterface.getMainFrame(),
                    LocalizedStrings.format( resources, "domain.exists",
                        domainName ) );
                return;
            }

            ProjectComponent delComp = new ProjectComponent( value.GetId(), 2 );
            delComp.value = value;
            DomainValue newDv = new DomainValue( domainName );
            newDv.SetColor( value.GetColor() );
            ArrayList pages = value.GetPages();
            ArrayList aliases = value.GetAliases();
            ArrayList domainPages = pages;
            // The default alias is created before the old aliases are added to it.
            newDv.CreateDefaultAlias();
            newDv.AddAliases( aliases );
            newDv.SetPages( domainPages );
            newDv.SetIndex( value.GetIndex() );
            if ( domainPages != null )
            {
                // Each page is pointed at the new domain before the project is notified.
                for ( Iterator iter = domainPages.iterator(); iter.hasNext(); )
                {
                    ( ( DomainPage ) iter.next() ).SetDomain( newDv );
                }
            }
            ProjectComponent addComp = new ProjectComponent( newDv.GetId(), 5 );
            addComp.value = newDv;
            ArrayList list = new ArrayList();
            list.add( delComp );
            list.add( addComp );
            project.NotifyURLsChanged( list );
        }
    }

    /**
     * Opens the selected URL in the project dialog through editURL, unless a project update is
     * running.
     */
    private class EditURLAction extends AbstractAction
    {

        public EditURLAction()
        {
            putValue( NAME, LocalizedStrings.getString( resources, "prj.editurls" ) );
        }

        public void actionPerformed( ActionEvent e )
        {
            if ( project.UpdateIsRunning() )
            {
                return;
            }

            editURL();
        }
    }

    /**
     * Hands a copy of the current selection to the project's top-sites import.
     */
    private class ImportTopSitesAction extends AbstractAction
    {
        public ImportTopSitesAction()
        {
            putValue( NAME, LocalizedStrings.getString( resources, "import.top.sites" ) );
        }

        public void actionPerformed( ActionEvent e )
        {
            AbstractList pages = getSelectedPages();
            project.ImportDataFromTopSites( pages );
        }
    }

    /**
     * Popup triggers come on press on some platforms and on release on others, so both events are
     * checked. A popup click on a row selects that row first, so the menu actions apply to it; a
     * click outside any row keeps the selection.
     */
    private class MouseHandler extends MouseAdapter
    {
        @Override
        public void mouseReleased( MouseEvent e )
        {
            showPopupMenu( e );
        }

        @Override
        public void mousePressed( MouseEvent e )
        {
            showPopupMenu( e );
        }

        private void showPopupMenu( MouseEvent e )
        {
            if ( e.isPopupTrigger() )
            {
                JTree tree = getTree();

                TreePath path = tree.getPathForLocation( e.getPoint().x, e.getPoint().y );
                if ( path != null )
                {
                    tree.setSelectionPath( path );
                }
                getPopupMenu().show( e.getComponent(), e.getX(), e.getY() );
            }
        }
    }

    /**
     * Lets keys typed in the search field move the tree selection up and down. Only the first
     * selected row counts; down stops at the last row, and up from row 0 stays at row 0. Example:
     * with row 2 of 5 selected, down selects row 3 and up selects row 1. Nothing happens when the
     * tree is empty or nothing is selected.
     */
    class KeyNavigationAdapter extends KeyAdapter
    {
        @Override
        public void keyPressed(KeyEvent e)
        {
          JTree itemTree = getTree();
          if (itemTree.getRowCount() <= 0) return;
          int iSelectedRow[]= itemTree.getSelectionRows();
          if (iSelectedRow == null) return;
          if (e.getKeyCode()== KeyEvent.VK_DOWN)
          {
              if (iSelectedRow[0] != itemTree.getRowCount() - 1)
              {
                  if (iSelectedRow[0] < 0)
                  {
                      itemTree.setSelectionRow(0);
                  }
                  else
                      itemTree.setSelectionRow(iSelectedRow[0] + 1);

              }
          }
          if (e.getKeyCode() == KeyEvent.VK_UP)
          {
              if (iSelectedRow[0] > 0)
              {
                  itemTree.setSelectionRow(iSelectedRow[0] - 1);
              }
              else itemTree.setSelectionRow(0);
          }
        }
      }
    /**
     * Search pane that filters the tree and trades places in the north panel with the title label
     * or center component when shown or removed.
     */
    class SearchComponent extends ListSearchPane {
        /**
         * True until a non-empty filter has been applied, and set back to true whenever the pane
         * is removed; while it is true, an empty filter does not rebuild the tree.
         */
        private boolean mFirstTimeDisplayed = true;

        public SearchComponent( ResourceBundle res )
        {
            super(res);
        }

        @Override
        public void RemoveSearchPanel()
        {
            // The current filter is applied before the pane is removed, and the flag is reset for
            // the next time the pane is shown.
            SetSelectionByCriteria();
            mFirstTimeDisplayed = true;
            northPanel.remove( sp );
            // Puts back whatever getComponent returns: the title label or the component set by
            // setComponent.
            northPanel.add( URLInputPanel.this.getComponent(), BorderLayout.CENTER );
            mainPanel.repaint();
        }

        @Override
        public void ShowSearchPanel()
        {
            SetSelectionByCriteria();
            // Takes out the title label or center component so the search pane can use the center
            // slot.
            northPanel.remove( URLInputPanel.this.getComponent() );
            northPanel.add( sp, BorderLayout.CENTER );
            mainPanel.revalidate();
            mainPanel.repaint();
        }

        @Override
        public void SetSelectionByCriteria()
        {
            String filterText = getSearchText();
            
            if (mFirstTimeDisplayed && (filterText == null || filterText.length() == 0))
            {
              return;
            }

            mFirstTimeDisplayed = false;

            rebuildTree( true );
            if ( filterText != null && filterText.length() > 0 )
            {
                expandTree( true );
            }
            else
            {
                expandTree( isExpandStatus() );
            }
            JTree tree = getTree();
            if ( tree.getRowCount() > 0 )
            {
                tree.setSelectionRow( 0 );
            }
        }

        @Override
        public void SelectItem()
        {
            TreePath path = getTree().getSelectionPath();
            if ( path == null )
            {
                setSelectable( false );
                rebuildTree( true );
                setSelectable( true );
                setData(new SpecialItemType(-4));
                reloadData();
                return;
            }
            Object lastComp = path.getLastPathComponent();
            
            setSelectable( false );
            rebuildTree( true );
            // lastComp belongs to the tree from before the rebuild; SelectNode finds its match in
            // the new tree by domain name and page id, not by identity.
            SelectNode( (InputTreeNode) lastComp );
            setSelectable( true );
            setData(new SpecialItemType(-4));
            reloadData();
        }

        private synchronized void SelectNode( InputTreeNode node )
        {
            InputTreeNode tNode = null;
            String pageId = null;
            String domainName = null;

            if ( node.isLeaf() )
            {
                Object content = node.GetContent();
                if ( content instanceof Integer )
                {
                    pageId = ( (Integer) content ).toString();
                }
                else if ( content instanceof DomainPage )
                {
                    pageId = Integer.toString( ( (DomainPage) content ).GetId() );
                }
                domainName = node.getParent().toString();
            }
            else
            {
                domainName = node.toString();
            }

            expandTree( isExpandStatus() );
            addDomainPage( domainName, pageId );
            InputValues input = collectSelectedPages( getTree().getSelectionPaths() );
            selectedPages.clear();
            selectedPages.addAll( collectPages( input ) );
        }
    }

    /*
     * Component Actions
     */
    private class ExpandAllAction extends AbstractAction
    {
        public ExpandAllAction()
        {
            putValue( NAME, LocalizedStrings.getString( Application.getResourceBundle(), "expand" ) );
        }

        public void actionPerformed( ActionEvent e )
        {
            // The choice is kept only in memory; later refreshes pick it up through isExpandStatus
            // and isExpandAll.
            expandStatus = Boolean.TRUE;
            expandTree( true );
        }
    }

    private class CollapseAllAction extends AbstractAction
    {
        public CollapseAllAction()
        {
            putValue( NAME, LocalizedStrings.getString( Application.getResourceBundle(), "collapse" ) );
        }

        public void actionPerformed( ActionEvent e )
        {
            // Same as expanding, but stores false, so later refreshes and select-all collapse the
            // rows.
            expandStatus = Boolean.FALSE;
            expandTree( false );
        }
    }

}
