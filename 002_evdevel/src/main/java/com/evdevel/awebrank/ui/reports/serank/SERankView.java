/*
 * Shows a search-engine rank report: the view holds the column order and column selection, a
 * filter bar and the report context that feeds the output panel. The constructor builds a
 * ReportContext, creates the SERankOutputPanel on it and gives the context to the input panel. The
 * filter bar is built lazily in createFilterPanel, which must run before loadSettings,
 * saveSettings or the visibility methods, since they use its controls. Settings go through the
 * project storage: loadFromStorage fills the column arrays, and filter or column changes ask the
 * output panel to refresh its data or columns.
 */
package com.evdevel.awebrank.ui.reports.serank;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.filters.FilterComboBinder;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.FilterCombo;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.AWRUIOutputViewManager;
import com.evdevel.awebrank.ui.reports.ReportContext;
import com.evdevel.awebrank.ui.reports.inputpanels.ReportInputPanel;
import com.evdevel.event.ReportInputChangedEvent;
import com.evdevel.event.ReportInputListener;
import com.evdevel.ui.AbstractReportPanel;
import com.evdevel.ui.OutputView;
import com.evdevel.ui.ReportInputSource;
import com.evdevel.ui.ReportPanel;
import com.evdevel.ui.SelectItemsAndOrder;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.util.ButtonIcons;
import com.evdevel.util.ExtendedFilterPane;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SERankView extends OutputView implements ReportInputListener
{    
  //input settings   
  public static final String ITEMS_KEY = "SERankItems";
  public static final String ITEMS_SELECTED_KEY = "SERankItemsSelected";
  /**
   * Column order: position i holds the item id of the column shown at that place, read per entry
   * of ReportController.itemKeys.
   */
  private int[] rankItems;
  /**
   * Selection flags indexed by item id (the itemKeys index), not by display position.
   */
  private boolean[] rankSelected;
  /**
   * Selected item ids in display order, rebuilt whenever order or selection changes; null until
   * loadFromStorage runs.
   */
  private int [] visibleItems;
  
  private JLabel filterLabel;
  
  public static final String FILTER_KEY = "SERankFilter";
  public static final int FILTER_ID_DEFAULT = 0;  
  /**
   * Filter id read at load time, so saveSettings writes FILTER_KEY only when the selection has
   * moved away from it.
   */
  private int initialFilterId;
  //CONTEXT FOR THIS REPORT
  private ReportController pc;  
  private UIOutputViewManager reportView;
  private ReportInputPanel ri;
  private ReportContext rc;

  /** Output Report Panel with report details */
  private SERankOutputPanel op;
  private JPanel topPanel;
  private JPanel filterPanel;
  private ResourceBundle bundle = Application.GetResourceBundle ();
  private JButton columnsButton;

  // Filter controls
  private FilterCombo filterCombo;
  private FilterComponent filtercomp; 
  /**
   * Filter text read at load time, compared in saveSettings to skip an unchanged write.
   */
  private String content;
  
  public static final String CRITERIA_KEY = "SERank.Filter.Criteria";
  public static final String SUB_CRITERIA_KEY = "SubSERank.Filter.Criteria";
  public static final String CONTENT_KEY = "SERank.Filter.Content";

  /**
   * Constructor
   * @param pc report panel
   * @param isp ReportInputPanel
   * @param vp View Manager
   */
  public SERankView(ReportPanel pc, ReportInputPanel isp, UIOutputViewManager vp)
  {
    super(pc);
    // The panel must be a ReportController, because the cast fails otherwise.
    this.pc = (ReportController)pc;
    
    this.reportView = vp;
    this.ri = isp;
        
    // The context must exist before the output panel, which receives it as an argument.
    rc = new ReportContext(pc, ri, this, 3);

    //create reports Panel (visual)
    op = new SERankOutputPanel(pc, rc, this);

    // Registers for input changes, although reportInputChanged ignores them.
    rc.addInputListener(this);
    ri.setReportContext(rc);    
  }
  
  
  
  /**
   * Return DateTo Julian Number of input panel
   * @return int
   */
  public int getDateTo ()
  {
    return rc.getDateToInput().getDate().GetJulianDay();
  }
  
  /**
   * Return DateFrom Julian Number of input panel
   * @return int
   */  
  public int getDateFrom()
  {
    return rc.getDateFromInput().getDate().GetJulianDay();
  }
  
  /**
   * Returns the input source
   * @return
   */
  @Override
  public ReportInputSource getInputSource()
  {
    return rc;
  }


  /**
   * Returns the panel items
   * @return
   */
  public int [] getRankItems()
  {
    return rankItems;
  }
  
  /**
   * Returns the panel visible items
   * @return
   */
  @Override
  public int [] getVisibleItems ()
  {
    return visibleItems;
  }
  
  /**
   * Returns number of visible items
   * @return
   */
  public int getVisibleItemCount()
  {
    // Returns 0 before loadFromStorage has built visibleItems.
    return visibleItems != null? visibleItems.length : 0;
  }
  
  /**
   * Returns the selection state of the panel items
   * @return
   */
  public boolean [] getRankSelected()
  {
    return rankSelected;
  }
  
 
  
  
  /* (non-Javadoc)
   * @see com.evdevel.ui.OutputView#getTopPanel()
   */
  @Override
  public JPanel getTopPanel ()
  {
    // Built once by the report context and then reused.
    if ( topPanel == null )
      topPanel = rc.createTopPanel (); 
    return topPanel;  
  }

  
  
  @Override
  public JPanel attachTopPanel ()
  {
    // Makes sure the lazy panel exists, so the controller never receives null.
    if (topPanel == null)
      getTopPanel ();
    pc.addTopPanel (topPanel);
    return topPanel;
  }
  
  
  /* (non-Javadoc)
   * @see com.evdevel.ui.OutputView#getOutputPanel()
   */
  @Override
  public AbstractReportPanel getOutputPanel()
  {
    return op;
  }

  
  @Override
  public JComponent getReportComponent ()
  {
    return op.getReportComponent ();
  }
 
  
  @Override
  public JComponent attachMainPanel ()
  {
    // A fresh main panel is built on each call and handed to the controller.
    JPanel mainReportPanel = op.createMainPanel ();
    pc.addMainPanel (mainReportPanel);    
    return mainReportPanel;
  }
  
  /**
   * Verify if the date from is nog equal to the julian day of non-selected date 
   * @return True - if is not equal, False - otherwise
   */
  public boolean hasDateFrom ()
  {
    return rc.getDateFromInput ().getDate ().GetJulianDay () != -1;
  }  
  
  
  /**
   * Return the filter combo
   * @return
   */
  public FilterCombo getFilterCombo()
  {
    return filterCombo;
  } 
  

 
  
  
  /**
   * Listen after modifications in DatesPanel
   */
  public void reportInputChanged(ReportInputChangedEvent e)
  {
    // do nothing
  }
  
  

  /**
   * Creates the filter panel on the first call and returns it afterwards
   * 
   * @return filter pane
   */
  @Override
  public JPanel createFilterPanel()
  {
    if ( filterPanel != null )
      return filterPanel;
    
    // Layout: label, filter combo, filter pane and columns button share one GridBag row, with
    // gridx moving one cell per control.
    filterPanel = new JPanel(new BorderLayout());
    JPanel auxPanel = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.gridy = 0; c.gridx = 0;
    c.insets = new Insets(3, 4, 4, 4);
    c.anchor = GridBagConstraints.WEST;
    auxPanel.setBorder(BorderFactory.createEmptyBorder());
    filterPanel.add(auxPanel, BorderLayout.WEST);
    filterLabel = new JLabel(Messages.getString(bundle, "current.filter"));
    auxPanel.add(filterLabel, c);
    filterCombo = new FilterCombo();
    // set binder to filter combo
    FilterComboBinder.bind(filterCombo);
    c.gridx ++;
    auxPanel.add(filterCombo, c);    
    filterCombo.addActionListener( new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // When the panel is not ready or filtering is not allowed, onFilterUnavailable runs and
        // neither the selection nor the data changes.
        if (!getReportPanel ().isReady () || !canFilter ())
        {
          onFilterUnavailable ();
          return;
        }
        Integer id;
        int intId = 0;
        // A null selection is treated as filter id 0.
        id = (Integer)filterCombo.getSelectedItem (); 
        if (id != null)
          intId = id.intValue();
        // -2 stands for the "define new filter" entry
        if (intId == -2)
        {
          // DefineFilter returns the id that is then compared and applied below.
          intId = filterCombo.DefineFilter ();
        }
        // selection did not change
        if (intId == filterCombo.GetSelectedFilterID())
          return;
        // Applies the new id and reloads report data with the same arguments that
        // FilterComponent.FilterData uses.
        filterCombo.SetSelectedFilter(intId);
        // refresh data
        op.refreshData(-1, null, -1, -1, false, true);        
      }
    });
    // init filter component 
    filtercomp = new FilterComponent(bundle);
    // Two search criteria are offered, URL and search engine, in that order; the stored
    // CRITERIA_KEY index refers to this order.
    filtercomp.AddCriteria(bundle.getString("url.title"), null, UserInterface.urlIcon);
    filtercomp.AddCriteria(bundle.getString("se.title"), null, UserInterface.searchEngineIcon);
    c.gridx ++;
    auxPanel.add(filtercomp, c);
    columnsButton = new JButton(ButtonIcons.columnsIcon);
    columnsButton.setFocusable (false);
    columnsButton.setToolTipText (Messages.getString (bundle, 
        "currentrank.selectcolumns.title")); //$NON-NLS-1$    
    // When the display utility asks for fixed sizes, the button is pinned to 24x22 through every
    // size property so the layout cannot stretch it.
    if (DisplayUtil.useFixedButtonSize ())
    {
      columnsButton.setMinimumSize (new Dimension(24, 22));
      columnsButton.setMaximumSize (new Dimension(24, 22));
      columnsButton.setPreferredSize (new Dimension(24, 22));
      columnsButton.setSize (new Dimension(24, 22));
    }
    c.gridx ++;
    c.insets = new Insets(0, 4, 2, 0);
    auxPanel.add(columnsButton, c);
    columnsButton.addActionListener (new ActionListener()
    {
      public void actionPerformed (ActionEvent arg0)
      {
        showColumnSelector ();
      }
    });
    // Visibility follows the controller's filter-enabled flag on first build.
    setFilterVisible (pc.isFilterEnabled ());
    return filterPanel;
  }
  
  
  /**
   * Return filter ID
   * @return int
   */
  public int getFilterId ()
  {
    return filterCombo.GetSelectedFilterID ();
  }
   
  /**
   * Get current filter
   * @return Filter current filter
   */
  public Filter getFilter ()
  {
    return filterCombo.GetSelectedFilter ();
  }

  /**
   * Returns shared filter component
   * @return
   */
  public ExtendedFilterPane getFilterComponent ()
  {
    return filtercomp;
  }

  /* (non-Javadoc)
   * @see com.evdevel.ui.OutputView#getFilterPanel()
   */
  @Override
  public JPanel getFilterPanel()
  {
    // Creates the panel on demand, and on every call adds it to the controller again.
    if( filterPanel == null )
      filterPanel = createFilterPanel();
    pc.addFilterPanel (filterPanel);
    return filterPanel;
  }

 
  
  
 

  @Override
  public UIOutputViewManager getViewManager ()
  {
    return reportView;
  }

  

  
  /**
   * Registers the view manager with the project first, as registerOutputView does, so the output
   * goes to this view.
   */
  public void generateReport()
  {
    ((Project)getReportPanel ().getProject ()).SetUIReportOutputView(getReportPanel (), reportView);
    getReportPanel ().generateReport(rc);
  }

  
  /**
   * Returns the filter text
   * @return
   */
  public String getFilterText ()
  {
    return filtercomp.GetFilterText ();
  }
  
  /**
   * Returns the selected criteria
   * @return
   */
  public int getSelectedCriteria ()
  {
    return filtercomp.GetSelectedCriteria ();
  }
  
 
  
  /**
   * Registers this view as the project's report output view
   */
  @Override
  public void registerOutputView()
  {
    ((Project)getReportPanel ().getProject ()).SetUIReportOutputView(getReportPanel (), reportView);
  }
  
 
  
  /**
   * Handle view changes to project
   */
  @Override
  public void onViewChanged ()
  {
    Project project = (Project)getReportPanel ().getProject ();
    // Regenerates only when the project reports that the current from/to Julian days differ, which
    // avoids rebuilding the report for an unchanged range.
    if (project.DatesAreDifferent (rc.getDateFromInput ().getDate ().GetJulianDay (), 
        rc.getDateToInput ().getDate ().GetJulianDay ()))
    {
      getReportPanel ().generateReport(rc);
    }
  }

  
  
  /**
   * Load rank settings from the project storage
   */
  @Override
  public void loadSettings ()
  {
    // Requires createFilterPanel to have run, because filterCombo and filtercomp are used below.
    ProjectStorage storage = ((Project) pc.getProject ()).GetStorage ();
    // Column order and selection come first so the output panel's settings load against filled
    // arrays.
    loadFromStorage (storage);
    //output view settings 
    op.loadSettings ();
    filterCombo.SetSelectedFilter(storage.getInt(FILTER_KEY, FILTER_ID_DEFAULT));
    initialFilterId = filterCombo.GetSelectedFilterID();   
    int crit = storage.getInt(CRITERIA_KEY, 0);
    // A negative stored criterion or sub-criterion is clamped to 0, for example -1 becomes the
    // first criterion.
    crit = (crit < 0) ? 0 : crit;
    int subcrit = storage.getInt(SUB_CRITERIA_KEY, 0);
    subcrit = (subcrit < 0) ? 0 : subcrit;
    ((AWRUIOutputViewManager)reportView).loadSettings (pc.getProject ().GetProjectStorage (), getReportPanel ().getReportKey ());

    filtercomp.SetSelectedIndex(crit, subcrit);
    // Syncs the combo's displayed item with the id just applied through SetSelectedFilter.
    filterCombo.setSelectedItem(IntegerUtils.valueOf(filterCombo
        .GetSelectedFilterID()));
    content = storage.getString(CONTENT_KEY, "");
    filtercomp.SetFilterText(content);

    //Input panel settings   
    for (int i = 0; i < ReportController.itemKeys.length; i ++)
    {
      storage.setInt (ITEMS_KEY + ReportController.itemKeys[i], rankItems[i]);
    }
    for (int i = 0; i < ReportController.itemKeys.length; i++)
    {
      storage.setBoolean (ITEMS_SELECTED_KEY
          + ReportController.itemKeys[i], rankSelected[i]);
    }
  }
  
  
  @Override
  public void saveSettings ()
  {
    ProjectStorage storage = ((Project) pc.getProject ()).GetStorage ();
    op.saveSettings ();
    // The filter id and text are written only when they differ from the load-time values, while
    // the criteria indexes are always written.
    if ( filterCombo.GetSelectedFilterID() != initialFilterId )
      storage.setInt(FILTER_KEY, filterCombo.GetSelectedFilterID ());
    if ( !filtercomp.GetFilterText ().equals(content) )
      storage.setString(CONTENT_KEY, filtercomp.GetFilterText ());
    storage.setInt(CRITERIA_KEY, filtercomp.GetSelectedCriteria ());
    storage.setInt(SUB_CRITERIA_KEY, filtercomp.GetSelectedSubCriteria ());

    ((AWRUIOutputViewManager)reportView).saveSettings (pc.getProject ().GetProjectStorage (), getReportPanel ().getReportKey ());
    // Each column position and each selection flag is stored under the item key appended to its
    // prefix, for example ITEMS_KEY followed by itemKeys[i].
    for (int i = 0; i < ReportController.itemKeys.length; i++)
    {
      storage.setInt (ITEMS_KEY + ReportController.itemKeys[i], rankItems[i]);
    }
    for (int i = 0; i < ReportController.itemKeys.length; i++)
    {
      storage.setBoolean (ITEMS_SELECTED_KEY
          + ReportController.itemKeys[i], rankSelected[i]);
    }
  }  
  
 

  
  /**
   * Verify if the criteria of input selection panel was changed
   * @return True - if was changed, False - otherwise
   */
  public boolean isCriteriaChanged ()
  {    
    return rc.isCriteriaChanged ();
  }
  
 
  
  /**
   * Return icon
   * @return Name of icon
   */
  @Override
  public String getIconPath ()
  {
    return "com/evdevel/awebrank/ui/table.png";
  }

  /**
   * Return tooltip
   * @return String tooltip
   */
  @Override
  public String getTooltip ()
  {
    return ReportUtils.normalTooltip;
  }
 
  

  /**
   * Reading the current rank input selection settings from project storage
   * 
   * @param storage ProjectStorage 
   */
  public void loadFromStorage (ProjectStorage storage)
  {    
    rankItems = new int [ReportController.itemKeys.length];
    boolean valid = true;
    for (int i=0; i < rankItems.length; i ++)
    {
      // A missing key falls back to the default order entry for that position.
      rankItems [i] = storage.getInt (ITEMS_KEY + ReportController.itemKeys [i],
          ReportController.defaultOrder [i]);
      // Each value is checked by ReportUtils against the default order and the entries read so
      // far; a failing entry is marked -1 and triggers one repair pass over the whole array.
      if (!ReportUtils.isValidItem (ReportController.defaultOrder, rankItems[i],
          i, rankItems))
      {
        rankItems[i] = -1;
        valid = false;
      }
    }
    if (!valid)
    {
      ReportUtils.repairItems (ReportController.defaultOrder, rankItems);
    }
    rankSelected = new boolean [ReportController.itemKeys.length];
    // Every column defaults to selected, so a flag absent from storage leaves its column visible.
    for (int i = 0; i < rankSelected.length; i++)
      rankSelected [i] = true;
    for ( int i = 0; i < ReportController.itemKeys.length; i ++)
    {
      rankSelected [i] = storage.getBoolean (ITEMS_SELECTED_KEY + 
          ReportController.itemKeys [i], rankSelected [i]);
    }
    // visibleItems is derived from the two arrays just built, so it always matches them after
    // loading.
    visibleItems = ReportUtils.computeVisibleItems (rankItems, rankSelected);
  }

  /* (non-Javadoc)
   * @see com.evdevel.ui.OutputView#isFilterVisible()
   */
  @Override
  public boolean isFilterVisible ()
  {
    // True only when all four filter-bar controls are visible, and valid only after
    // createFilterPanel.
    return filterLabel.isVisible () && filterCombo.isVisible () 
      && filtercomp.isVisible () && columnsButton.isVisible ();
  }



  /* (non-Javadoc)
   * @see com.evdevel.ui.OutputView#setFilterVisible(boolean)
   */
  @Override
  public void setFilterVisible( boolean value )
  {
    filterLabel.setVisible (value);
    filterCombo.setVisible (value);
    filtercomp.setVisible (value);
    columnsButton.setVisible (value);
    // updateUI makes the panel pick up the changed visibility right away.
    filterPanel.updateUI ();
  }
  
  /**
   * Filter pane that refreshes the report data
   */
  class FilterComponent extends ExtendedFilterPane 
  {
    public FilterComponent(ResourceBundle bundle)
    {
      super(bundle);
    }

    /* (non-Javadoc)
     * @see com.evdevel.util.ExtendedFilterPane#FilterData()
     */
    @Override
    public void FilterData()
    {
      // Same refresh as a filter-combo change, run when the filter pane applies its text or
      // criteria.
      op.refreshData(-1, null, -1, -1, false, true);       
    }
    
  }
  
  /**
   * Displays the columns selector dialog
   */
  private void showColumnSelector ()
  {
    // The dialog receives the current arrays and the default order, and reports the edited order
    // and selection.
    SelectItemsAndOrder rankDlg = new SelectItemsAndOrder (UserInterface.getMainFrame (),
        bundle, ReportController.itemKeys, rankItems, rankSelected, 
        Messages.getString (bundle, 
            "currentrank.selectcolumns.title"), ReportController.defaultOrder);
    // A return value of 1 ends the method without applying anything.
    if ( rankDlg.Show () == 1 )
    {
      return;
    }
    int [] newRankItems = rankDlg.GetOrder ();
    boolean [] newRankSelected = rankDlg.GetSelect ();
    boolean changed = false;
    //dynamically applying changes
    for ( int i = 0; i < newRankItems.length; i ++ )
    {
      // Any differing position marks a change and replaces the whole order array with the dialog's
      // array.
      if ( newRankItems [i] != rankItems [i] )
      {
        changed = true;
        rankItems = newRankItems;
      }
    }
    for ( int i = 0; i < newRankSelected.length; i ++ )
    {
      // Likewise, one differing flag replaces the whole selection array.
      if ( newRankSelected [i] != rankSelected [i] )
      {
        changed = true;
        rankSelected = newRankSelected;
      }
    }
    if ( changed )
    {
      // The count uses the item-id-indexed flags, so it equals the number of selected columns
      // whatever their order.
      int count = 0;
      for (int i = 0; i < rankSelected.length; i++)
        if (rankSelected [i])
          count ++;
      visibleItems = new int [count];
      int idx = 0;
      for (int i = 0; i < rankSelected.length; i++)
      {
        // Flags are looked up by item id. Example: rankItems {2,0,1} with rankSelected
        // {true,false,true} gives count 2 and visibleItems {2,1}, since item 0 is skipped.
        if ( rankSelected [ rankItems [i]] )
        {
          visibleItems [ idx ] = rankItems [ i ];
          idx ++;
        }
      }
      // Only a real change makes the output panel rebuild its columns.
      op.refreshColumns ();
    }
  }
}
