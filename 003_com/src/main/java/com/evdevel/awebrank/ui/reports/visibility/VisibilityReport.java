/*
 * Hosts the visibility report: it builds four views in one output view manager (two
 * VisibilityReportPanel instances, then a table and a chart VisibilityOutputView) and switches
 * input panels, header, footer and help according to which view is selected. Database change flags
 * reach it two ways: handleLoadedEvent picks panels and models to reload right away, while
 * handleOtherEvent only merges flags into pendingEventInfo. onActivate then drains that pending
 * info through collectRefreshPanels. Every view slot in viewEvents points at the same pending
 * object. The selected view index is stored in project storage on deactivation and restored in
 * initialize.
 */
package com.evdevel.awebrank.ui.reports.visibility;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.ui.IconSet;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.AWRUIOutputViewManager;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.ReportInputPanelManager;
import com.evdevel.awebrank.ui.reports.inputpanels.SEInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.SpecialItemType;
import com.evdevel.event.ChangeFlags;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.AbstractViewPanel;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.HelpEntry;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.util.LocalizedStrings;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class VisibilityReport extends AbstractSettingsPanel {

    /**
     * Resolved once, when the class loads, from the application resource bundle; getTitleKey
     * returns it and collectRefreshPanels uses it as a log prefix.
     */
    public static final String REPORT_NAME = LocalizedStrings.format( Application.getResourceBundle(), "report.visibility" );
    /**
     * Help entries are looked up once per report; the bind methods attach them to components
     * later, and getContextHelp groups them into one link list.
     */
    private HelpEntry descHelp = ContextHelpCatalog.getContextHelp( "visi-desc", null );
    private HelpEntry keywordHelp = ContextHelpCatalog.getContextHelp( "visi-kwinput", null );
    private HelpEntry urlHelp = ContextHelpCatalog.getContextHelp( "urlinput", null );
    private HelpEntry seHelp = ContextHelpCatalog.getContextHelp( "visi-seinput", null );
    private HelpEntry outputHelp = ContextHelpCatalog.getContextHelp( "visi-output", null );
    private HelpEntry filterHelp = ContextHelpCatalog.getContextHelp( "filterpanel", null );
	private HelpEntry comparisonDateHelp = ContextHelpCatalog.getContextHelp( "comparisondateinput", null );
	private HelpEntry dateRangeHelp = ContextHelpCatalog.getContextHelp( "daterangeinput", null );
    /**
     * Built on the first getContextHelp call and then reused.
     */
    private LinkList helpGroup;
    public static final String ACTIVE_VIEW_INDEX_KEY = "active view index";
    /**
     * Holds the change flags gathered since the last activation; onActivate reads it through
     * collectRefreshPanels and then sets it to null.
     */
    private DatabaseChangeInfo pendingEventInfo;
    private AWRUIOutputViewManager viewManager;
    public static final String LAST_ACTIVE_VIEW_KEY = "Visibility.LastActiveView";
    public static final int DEFAULT_VIEW = 0;
    public int lastActiveView;
    private KeywordInputPanel keywordPanel;
    private SEInputPanel sePanel;
    private com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel urlPanel;
    /**
     * One slot per view, in the manager's view order; the array length is fixed after the four
     * views are added in the constructor.
     */
    private DatabaseChangeInfo[] viewEvents;

    public VisibilityReport( com.evdevel.awebrank.project.Project project )
    {
        // The superclass receives the project first, so getProject() can be used by the lines
        // below.
        super( project, 5 );
        
        ((Project) getProject()).AddReport(this);
        this.keywordPanel = KeywordInputPanel.getVisibilityPanel( (Project) getProject() );
        this.sePanel = SEInputPanel.getMultiSelectInstance( (Project) getProject() );
        this.urlPanel = com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel.getInstance( (Project) getProject() );
        
        this.viewManager = VisibilityReportView.getInstance( (Project) getProject() );

        // The order of the addView calls fixes the indexes: 0 and 1 are VisibilityReportPanel, 2
        // and 3 are VisibilityOutputView; the index checks in handleLoadedEvent, getSettingsMap
        // and getMainPanel rely on this.
        VisibilityReportPanel rankingView = new VisibilityReportPanel( this, this.viewManager, true, this.urlPanel );
        VisibilityReportPanel visibilityView = new VisibilityReportPanel( this, this.viewManager, false, this.urlPanel );
        VisibilityOutputView tableView = new VisibilityOutputView( this, this.urlPanel, this.viewManager, false );
        VisibilityOutputView chartView = new VisibilityOutputView( this, this.urlPanel, this.viewManager, true );
        this.viewManager.addView( rankingView );
        this.viewManager.addView( visibilityView );
        this.viewManager.addView( tableView );
        this.viewManager.addView( chartView );
        
        // Sized only after all views are registered; a view added later would index past the end
        // of this array.
        this.viewEvents = new DatabaseChangeInfo[this.viewManager.getViewCount()];
    }

    public void setEventForAllViews( DatabaseChangeInfo info )
    {
        // Counts down from getViewCount()-1 to 0; each slot receives the same object, so flags
        // later merged into it show up for every view.
        for ( int i = this.viewManager.getViewCount(); --i >= 0; ) {
            this.viewEvents[i] = info;
            this.viewManager.getView( i ).setRefreshPending( true );
        }
    }

    /**
     * The view is located by its position in the manager, so it has to be a registered view; only
     * its slot is replaced, and no refresh flag is set. A null view is ignored.
     */
    public void setEventForView( AbstractViewPanel view, DatabaseChangeInfo info )
    {
        if ( view == null ) {
            return;
        }
        
        int viewIndex = this.viewManager.indexOfView( view );
        this.viewEvents[viewIndex] = info;
    }

    @Override
    public void handleLoadedEvent( ChangeFlags eventFlags )
    {
        // The compare cache is dropped first on a NEW or TYPE_8 change, before any panel is queued
        // for reload.
        if ((eventFlags.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_NEW )) ||
            (eventFlags.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_8 ))) {
        	VisibilityTableOutputPanel.resetCompareCache();
        }

        // Collects the panels and page models to reload; it is handed to addActions at the end,
        // even when empty.
        Vector actions = new Vector();
        // Starts a fresh pending object holding only these flags, which discards flags merged in
        // earlier by handleOtherEvent.
        this.pendingEventInfo = new DatabaseChangeInfo( eventFlags.getFlags() );
        setEventForAllViews( this.pendingEventInfo );
        ReportInputPanelManager.getInstance( (Project) getProject() ).setListener( eventFlags );
        
        int selected = this.viewManager.getSelectedIndex();
        
        // TYPE_11 and NEW are checked independently of the else-if chain below, so they can add
        // entries alongside any branch.
        if ( eventFlags.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_11 ) ) {
            actions.add( this.keywordPanel );
        }
        if ( eventFlags.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_NEW ) ) {
            actions.add( this.urlPanel );
            this.urlPanel.setData( new SpecialItemType( -5 ) );
            
        }
        // In the chain below only the first matching group acts. Example: flags URLS|KEYWORDS take
        // the URL branch, and the keyword panel is not added there.
        if ( eventFlags.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_2 ) ) {
            actions.add( this.viewManager.getSelectedView().getPageModel() );
            
            // Views 2 and 3 are VisibilityOutputView, so the cast below is done only for views 0
            // and 1.
            if ( selected != 2 && selected != 3 ) {
                ((VisibilityReportPanel) this.viewManager.getSelectedView()).getReportController().reset2();
            }
        }
        else if ( eventFlags.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_URLS ) ||
            eventFlags.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_URL_LIST ) ||
            eventFlags.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_10 ) ) {
            // TYPE_10 on its own keeps the URL panel's current data; URLS or URL_LIST reset it
            // with the -5 item. Example: URLS|TYPE_6 resets the data, queues the URL panel and
            // then the action bar.
            if ( !eventFlags.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_10 ) )
            {
                this.urlPanel.setData( new SpecialItemType( -5 ) );
            }
            actions.add( this.urlPanel );
            if ( eventFlags.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_6 ) ) {
                actions.add( this.viewManager.getSelectedView().getActionBar() );
            }
            if ( eventFlags.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_7 ) ) {
                actions.add( this.viewManager.getSelectedView().getPageModel() );
            }
        }
        else if ( eventFlags.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_KEYWORDS ) ||
                  eventFlags.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_KEYWORD_LIST )) {
            actions.add( this.keywordPanel );
            if ( eventFlags.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_6 ) ) {
                actions.add( this.viewManager.getSelectedView().getActionBar() );
            }
            if ( eventFlags.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_7 ) ) {
                actions.add( this.viewManager.getSelectedView().getPageModel() );
            }
        }
        else if ( eventFlags.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_3 ) ||
                eventFlags.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_4 )) {
          this.sePanel.setData( new SpecialItemType( -5 ) );
          actions.add( this.sePanel );
          if ( eventFlags.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_6 ) ) {
             actions.add( this.viewManager.getSelectedView().getActionBar() );
          }
          if ( eventFlags.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_7 ) ) {
             actions.add( this.viewManager.getSelectedView().getPageModel() );
          }
        }
        else if ( eventFlags.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_5 ) ||
		      	eventFlags.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_8 ) ||
		      	eventFlags.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_9 ) )
		{
          // TYPE_9 resets the project's selected dates and, for a VisibilityReportPanel, its
          // controller, before the page model is queued.
          if ( eventFlags.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_9 ) )
          {
        	  ((Project) getProject()).ResetSelectedDates();
              AbstractViewPanel panel = this.viewManager.getSelectedView();
              if (panel instanceof VisibilityReportPanel) 
              {
                  ((VisibilityReportPanel)panel).getReportController().reset2();
              }
          }
          actions.add( this.viewManager.getSelectedView().getPageModel() );
          if ( eventFlags.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_6 ) ) {
             actions.add( this.viewManager.getSelectedView().getActionBar() );
          }
          if ( eventFlags.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_7 ) ) {
             actions.add( this.viewManager.getSelectedView().getPageModel() );
          }
		}
        else
        {
          if ( eventFlags.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_6 ) ) {
             actions.add( this.viewManager.getSelectedView().getActionBar() );
          }
          if ( eventFlags.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_7 ) ) {
             actions.add( this.viewManager.getSelectedView().getPageModel() );
          }
        }
        addActions( actions );
    }
    
    /**
     * Returns the shared pending object stored for the view, or null for a null view.
     */
    public DatabaseChangeInfo getEventForView( AbstractViewPanel view )
    {
        if ( view == null ) {
            return null;
        }
        
        int viewIndex = this.viewManager.indexOfView( view );
        return this.viewEvents[viewIndex];
    }

    @Override
    public void handleOtherEvent( ChangeFlags eventFlags )
    {
        Application.log( Level.FINEST, "[VisibilityRankReport] SetPendingEventInfo " );

        // Flags are OR-ed into the existing pending object unless the event carries NEW. Example:
        // pending URLS plus an incoming KEYWORDS gives URLS|KEYWORDS; an incoming NEW replaces it
        // with a new object.
        if ( ( this.pendingEventInfo != null ) && ( !eventFlags.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_NEW ) ) ) {
            this.pendingEventInfo.addFlags( eventFlags.getFlags() );
        } else {
            this.pendingEventInfo = new DatabaseChangeInfo( eventFlags.getFlags() );
        }
        
        // Re-pointing every slot matters after a replacement; after a merge the slots already
        // share the object.
        setEventForAllViews( this.pendingEventInfo );
    }

    @Override
    public void onActivate()
    {
        // At most one source fills this list: pending flags, then keyword-panel readiness, then
        // the active view's pending refresh.
        Vector actions = new Vector();
        ReportInputPanelManager.getInstance( (Project) getProject() ).resetPanel();
        if (this.pendingEventInfo != null)
        {
            // collectRefreshPanels reads pendingEventInfo, so it has to run before the field is
            // cleared below.
            actions.addAll( collectRefreshPanels( this.keywordPanel ) );
            if ( (this.pendingEventInfo.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_NEW )) ||
                 (this.pendingEventInfo.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_8 )) ) {
            	VisibilityTableOutputPanel.resetCompareCache();
            }
            this.pendingEventInfo = null;
        }

        // A second call finds pendingEventInfo null, so in that call only the readiness check of
        // the input panels can queue the keyword panel.
        if ( (actions.size() == 0) && !this.keywordPanel.isReady() )
        {
            actions.addAll( collectRefreshPanels( this.keywordPanel ) );
        }

        AbstractViewPanel activeView = this.viewManager.getSelectedView();
        activeView.setSelected( true, true );
        
        // The view's refresh flag is cleared only when its page model is actually queued.
        if ( activeView.isRefreshPending() && (actions.size() == 0) ) {
            actions.add( activeView.getPageModel() );
            activeView.setRefreshPending( false );
        }
        
        // The view is activated directly only when no reload is queued.
        if ( actions.size() == 0 ) {
            activeView.onActivate();
        }
        addActions( actions );
    }

    /**
     * Returns at most one entry: kwPanel when reloadAll is set, otherwise the active page model
     * when reloadActivePageModel is set, otherwise an empty list. Example: pending TYPE_8 alone
     * with all panels loaded gives just the page model.
     */
    private Vector collectRefreshPanels( KeywordInputPanel kwPanel )
    {
        Application.log( Level.FINE, "[" + getTitleKey() + "] Trying to refresh..." );
        
        Vector panels = new Vector();
        boolean reloadAll = false;
        boolean reloadTop = false;
        boolean reloadActivePageModel = false;
        
        if ( this.pendingEventInfo != null )
        {
            ReportInputPanelManager.getInstance( (Project) getProject() ).setListener( this.pendingEventInfo );
            // NEW resets the project's selected dates and reloads everything through the keyword
            // panel.
            if ( this.pendingEventInfo.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_NEW ) )
            {
                reloadAll = true;
            	((Project)getProject()).ResetSelectedDates();
                reloadTop = true;
            }
            else
            {
                // Any URL, keyword or TYPE_3 change counts as a top-level reload, and that implies
                // reloadAll.
                reloadTop = ( (this.pendingEventInfo.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_URLS )) ||
                              (this.pendingEventInfo.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_URL_LIST )) ||
                              (this.pendingEventInfo.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_3 )) ||
                              (this.pendingEventInfo.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_KEYWORDS )) ||
                              (this.pendingEventInfo.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_KEYWORD_LIST )) );
                if ( reloadTop ) {
                    reloadAll = true;
                } else if ( this.pendingEventInfo.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_5 ) ||
                		    this.pendingEventInfo.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_9 ) ||
                            this.pendingEventInfo.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_8 ) )
                {
                    if ( this.pendingEventInfo.hasFlags( DatabaseChangeInfo.CHANGE_TYPE_9 ) )
                    {
                    	((Project)getProject()).ResetSelectedDates();
                        AbstractViewPanel active = this.viewManager.getSelectedView();
                        if (active instanceof VisibilityReportPanel) {
                            ((VisibilityReportPanel)active).getReportController().reset2();
                        }
                    }
                    reloadActivePageModel = true;
                }
            }
        }
        
        // Even with no flags set, an unloaded URL or SE panel, or a keyword panel that is not
        // ready, forces a full reload.
        if ( !reloadTop && (!this.urlPanel.isLoaded() || !this.sePanel.isLoaded() || !this.keywordPanel.isReady()) ) {
            reloadAll = true;
        }
        
        if ( reloadAll ) {
            panels.add( kwPanel );
        }
        else if ( reloadActivePageModel ) {
            panels.add( this.viewManager.getSelectedView().getPageModel() );
        }
        
        return panels;
    }

    @Override
    public String getTitleKey()
    {
        return REPORT_NAME;
    }

    /**
     * Package-private; it only forwards to the view manager's filter check.
     */
    boolean isViewReady()
    {
        return this.viewManager.isFilterEnabledForProject();
    }

    @Override
    public void initialize()
    {
        this.viewManager.clearSelection();
        this.viewManager.refreshAll();

        // The stored index defaults to view 0, and a negative stored value also falls back to 0.
        this.lastActiveView = getProject().GetProjectStorage().getIntPreference( LAST_ACTIVE_VIEW_KEY, DEFAULT_VIEW );
        if ( this.lastActiveView < 0 ) {
            this.lastActiveView = DEFAULT_VIEW;
        }
        
        this.viewManager.showView( this.lastActiveView, false );
        
        // Freezing happens after the restored view is shown.
        this.viewManager.freeze();
    }

    @Override
    public void onDeactivate()
    {
        // Views are disposed before the selected index is read and saved for initialize to
        // restore.
        this.viewManager.disposeAll();
        
        this.lastActiveView = this.viewManager.getSelectedIndex();
        if ( this.lastActiveView < -1 ) {
            this.lastActiveView = DEFAULT_VIEW;
        }
        ((ProjectStorage) getProject().GetProjectStorage()).setIntPreference( LAST_ACTIVE_VIEW_KEY, this.lastActiveView );
    }

    @Override
    public void setScale( double zoom ) { }

    public int getActiveViewIndex()
    {
        return this.viewManager.getSelectedIndex();
    }

    public AbstractViewPanel getActiveView()
    {
        return this.viewManager.getSelectedView();
    }

    @Override
    public void refresh() { }

    /**
     * The create methods below ask for the view selected at the time of the call, so the header,
     * footer and title follow that view.
     */
    @Override
    protected JPanel createToolPanel()
    {
        return this.viewManager.getSelectedView().getHeaderPanel();
    }

    @Override
    protected JPanel createFooterPanel()
    {
        return this.viewManager.getSelectedView().getFooterPanel();
    }

    @Override
    protected JPanel createMainPanel()
    {
        // Always shows input panel 3; getMainPanel instead chooses the panel by view index.
        return ReportInputPanelManager.getInstance( (Project) getProject() ).showPanel( 3 );
    }

    @Override
    protected JComponent createContentComponent()
    {
        return this.viewManager.getSelectedView().getTitleComponent();
    }

    @Override
    protected JPanel createOptionsPanel()
    {
        this.viewManager.setTrailingButton( getProject().GetContextHelpButton() );
        return this.viewManager.buildPanel();
    }

    @Override
    public HashMap getSettingsMap()
    {
        // views 2 and 3 are the output views
        if ( (this.viewManager.getSelectedIndex() == 2) || (this.viewManager.getSelectedIndex() == 3) ) {
            // The cast holds because those indexes hold VisibilityOutputView; views 0 and 1 yield
            // null.
            return ((VisibilityOutputView) getActiveView()).getChartData();
        }
        return null;
    }

    @Override
    public JPanel getMainPanel()
    {
        // The superclass result is ignored; view 2 gets input panel 2, view 3 gets panel 4, and
        // any other view gets panel 3.
        super.getMainPanel();
        JPanel inputPanel = null;
        if ( this.viewManager.getSelectedIndex() == 2 ) {
            inputPanel = ReportInputPanelManager.getInstance( (Project) getProject() ).showPanel( 2 );
        } else if ( this.viewManager.getSelectedIndex() == 3 ) {
            inputPanel = ReportInputPanelManager.getInstance( (Project) getProject() ).showPanel( 4 );
        } else {
            inputPanel = ReportInputPanelManager.getInstance( (Project) getProject() ).showPanel( 3 );
        }
        return inputPanel;
    }

    @Override
    public LinkList getContextHelp()
    {
        // Components for the keyword, URL and SE entries are bound only while building the list;
        // the entries are shared, so the bind methods below can still rebind components
        // afterwards.
        if ( this.helpGroup != null ) {
            return this.helpGroup;
        }
        
        this.helpGroup = new LinkList();

        this.keywordHelp.setComponent( this.keywordPanel.getList() );
        this.helpGroup.addLink( this.descHelp );
        this.helpGroup.addLink( this.keywordHelp );
        this.urlHelp.setComponent( this.urlPanel.getTreeView() );
        this.helpGroup.addLink( this.urlHelp );
        this.seHelp.setComponent( this.sePanel.getTreeView() );
        this.helpGroup.addLink( this.seHelp );
        this.helpGroup.addLink( this.comparisonDateHelp );
        this.helpGroup.addLink( this.dateRangeHelp );
        this.helpGroup.addLink(this.filterHelp);

        // This entry is looked up each time the list is built and is not kept in a field.
        this.helpGroup.addLink( ContextHelpCatalog.getContextHelp( "selectcolumns", null ) );
        this.helpGroup.addLink( this.outputHelp );
        return this.helpGroup;
    }

    public void bindOutputAndDescHelp( JComponent component )
    {
        this.outputHelp.setComponent( component );
        this.descHelp.setComponent( component );
    }

    public void bindComparisonDateHelp( JComponent component )
    {
        // Comparison-date and date-range help are exclusive: binding one detaches the other.
        this.comparisonDateHelp.setComponent( component );
        this.dateRangeHelp.setComponent( null );
    }

    public void bindFilterHelp( JComponent comp )
    {
        this.filterHelp.setComponent( comp );
    }

    public void bindDateRangeHelp( JComponent component )
    {
        this.comparisonDateHelp.setComponent( null );
        this.dateRangeHelp.setComponent( component );
    }

    @Override
    public Icon getIcon()
    {
        return IconSet.VIEW_RANKINGS_ICON;
    }

    @Override
    public String getDescription()
    {
        return UserInterface.GetSimpleResource( "visi.tooltip" );
    }

    @Override
    public Hashtable getSettingsTable()
    {
        // The view's table gets the active index as a string, which setSettingsTable reads back; a
        // null table is returned unchanged.
        int activeIndex = this.viewManager.getSelectedIndex();
        Hashtable table = this.viewManager.getSelectedView().getTable();
        if ( table != null ) {
            table.put( ACTIVE_VIEW_INDEX_KEY, Integer.toString( activeIndex ) );
        }
        return table;
    }

    @Override
    public void setSettingsTable( Hashtable h )
    {
        // The table must carry the index key written by getSettingsTable; Integer.parseInt throws
        // NumberFormatException on a missing or non-numeric value.
        int index = Integer.parseInt( (String) h.get( ACTIVE_VIEW_INDEX_KEY ) );
        AbstractViewPanel vp = this.viewManager.getView( index );
        
        if ( this.viewManager.getSelectedIndex() != index ) {
            // Switching happens only when the index differs, and before the table is applied to
            // the view.
            this.viewManager.selectView( index );
        }
        
        vp.setTable( h );
    }
}
