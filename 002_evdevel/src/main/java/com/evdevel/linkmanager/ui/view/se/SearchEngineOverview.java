/*
 * Builds a Swing report that compares, for a current and a comparison period, the linkscount
 * values stored per search engine and target URL, in one of two layouts: URL rows with a total
 * column and one column per search engine, or search engine rows with one column per target URL.
 * OverviewResultView.getQuery supplies the SQL, processResults turns the result set into rowData
 * (cell 0 a ColoredDomain label, the rest CompareToData pairs), and applyFilter copies matching
 * rows into visibleRows, sorted by the shared static comparator that the table models read.
 * createOptionsPanel and buildTable must run before loadSettings, applyFilter or
 * restoreColumnWidth, because those use the combos, the toggle and linkTable that the two methods
 * create.
 */
package com.evdevel.linkmanager.ui.view.se;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetDomainList;
import com.evdevel.linkmanager.db.TargetUrl;
import com.evdevel.linkmanager.db.OvertureRequestConfigurer;
import com.evdevel.linkmanager.filter.ReportFilter;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.PeriodOutputView;
import com.evdevel.linkmanager.ui.MainFrame;
import com.evdevel.linkmanager.ui.IconComboBox;
import com.evdevel.linkmanager.ui.table.cell.PositionCell;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.sorting.ColumnComparator;
import com.evdevel.ui.ViewContext;
import com.evdevel.ui.OutputContainer;
import com.evdevel.ui.ReportView;
import com.evdevel.ui.FixedColumnsTable;
import com.evdevel.ui.Workspace;
import com.evdevel.ui.ResultView;
import com.evdevel.ui.OutputView;
import com.evdevel.ui.util.ResourceIcons;
import com.evdevel.util.Message;
import com.evdevel.util.TextEscaper;
import com.evdevel.util.JulianDay;
import com.evdevel.util.KeyedItem;
import com.evdevel.linkmanager.ui.view.se.SearchField;
import com.evdevel.util.XmlMapReader;
import com.evdevel.util.SearchHistory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

@SuppressWarnings( "serial" )
public class SearchEngineOverview extends ReportView
{
  /**
   * Project settings key holding whether the extra-data toggle is selected; read in loadSettings
   * and written in saveSettings.
   */
  private static final String SHOW_EXTRA_DATA_KEY = "SearchEngineOverview.ShowExtraData";

  /**
   * Width in pixels given to the first (label) column when nothing else has been saved or after
   * resetLayout.
   */
  private static final int DEFAULT_COLUMN_WIDTH = 300;

  /**
   * Current width of the label column, updated by ColumnWidthTracker when the mouse is released
   * and stored under COLUMN_WIDTH_KEY.
   */
  private int         columnWidth         = DEFAULT_COLUMN_WIDTH;

  private PeriodOutputView outputView;

  private OverviewResultView tableView;

  private ReportFilter     filterState;

  /**
   * Static, so every instance shares one sort column and order; each constructor replaces it, and
   * createRowComparator copies from whichever instance set it last.
   */
  private static OverviewComparator sortState;

  /**
   * Disabled URLs of the project, refreshed on each onReload; the renderer greys cells whose label
   * or column key is in this set.
   */
  private HashSet          greyedUrls;

  /**
   * Keys of the project's disabled domains, refreshed on each onReload and used by the renderer to
   * grey rows or columns.
   */
  private HashSet          greyedDomains;

  /**
   * Period ids stay -1 until the first onReload reads the period selectors.
   */
  private int              currentPeriodId     = -1;

  private int              comparePeriodId     = -1;

  private MainFrame        appFrame;

  private ResourceBundle   resourceBundle;

  private IconComboBox     displayFilterCombo;

  private SearchBox        searchField         = new SearchBox();

  private FilterListener   filterListener;

  private FixedColumnsTable linkTable;

  /**
   * Every row built by the last processResults; each row is a Vector whose element 0 is a
   * ColoredDomain and whose other elements are CompareToData, with the total at index 1 in URL
   * mode.
   */
  private Vector           rowData             = new Vector();
  
  /**
   * Filtered and sorted shallow copies of rows, the only list the table models and the renderer
   * read.
   */
  private Vector           visibleRows         = new Vector();

  /**
   * URL mode only: maps a domain name to its aggregated row, which sums the cells of all URLs of
   * that domain.
   */
  private Hashtable        domainRows          = new Hashtable();

  /**
   * URL mode only: number of URL rows seen per domain name; a count above 1 adds the domain page
   * suffix to the root label.
   */
  private Hashtable        domainCounts        = new Hashtable();

  /**
   * Set to false while a regroup reload runs, so the renderer draws nothing from half-built rows;
   * processResults sets it back to true.
   */
  private boolean          updatesEnabled      = true;

  /**
   * True when rows are URLs and columns are search engines (group combo index 1), false when rows
   * are search engines.
   */
  private boolean          urlMode;

  /**
   * Starts true so the first processResults builds a table model of the right kind and reports a
   * structure change.
   */
  private boolean          structureDirty      = true;

  /**
   * Grouping mode the current table model was built for; when it differs from urlMode,
   * processResults swaps the model.
   */
  private boolean          lastUrlMode;

  /**
   * Search engine names used as value columns in URL mode, in the order of the project's search
   * engine key set.
   */
  private Vector           urlColumnKeys;

  /**
   * Target strings "domain/path" used as columns in search engine mode, in the same order as the
   * cells of each row.
   */
  private Vector           seColumnKeys;

  /**
   * The comparison file is read at most once; this flag stays true even when reading produced no
   * data.
   */
  private boolean          comparisonLoaded    = false;

  private HashMap          comparisonData;

  private AbstractTableModel tableModel;

  private ViewContext        uiContext;

  private JPanel             optionsPanel;

  private IconComboBox       groupCombo;

  /**
   * Reference to the outer report, used by OverviewResultView to read and clear the reload-pending
   * flag.
   */
  private SearchEngineOverview selfRef;

  private OutputContainer    parentView;

  private JToggleButton      extraDataToggle;

  public static final String COLUMN_WIDTH_KEY       = "SearchEngineOverview.ColumnWidth";

  public static final String SELECTED_FILTER_KEY    = "SearchEngineOverview.SelectedFilterIndex";
  
  public static final String COLUMN_SORT_KEY   = "SearchEngineOverview.ColumnSort";
  
  public static final String COLUMN_SORT_ORDER_KEY   = "SearchEngineOverview.ColumnSortOrder";
  
  public static final String DISPLAY_FILTER_KEY = "SearchEngineOverview.DisplayFilterIndex";
  
  /**
   * Filter indexes follow the item order of the display filter combo built in createOptionsPanel.
   */
  public static final int FILTER_ALL              = 0;

  public static final int FILTER_UP               = FILTER_ALL + 1;

  public static final int FILTER_DOWN             = FILTER_ALL + 2;

  public static final int FILTER_CHANGED          = FILTER_ALL + 3;

  public static final int FILTER_COUNT            = FILTER_ALL + 4;

  public static final int LAST_FILTER_INDEX       = FILTER_COUNT - 1;

  /**
   * Creates the header view, which receives this report, and the result view, then links them; the
   * table itself is only built later by createContent or getTablePanel.
   */
  public SearchEngineOverview(MainFrame f, OutputContainer output,  ViewContext context)
  {
    super(f);
    this.appFrame = f;
    this.uiContext = context;
    this.parentView = output;


    // Replacing the static comparator resets the sort shared by all instances to its defaults.
    sortState = new OverviewComparator();
    this.outputView = new PeriodOutputView( f, this.parentView, this, 0 );
    this.tableView = new OverviewResultView( getWorkspace());
    outputView.setResultView( this.tableView );
    resourceBundle = Application.GetResourceBundle();
    this.selfRef = this;
  }

  /**
   * Does nothing before the table model exists; clears the visible rows and both column key lists
   * and tells the table, while rowData keeps its content until the next processResults.
   */
  public void resetData()
  {
    if( tableModel == null )
      return;

    visibleRows = new Vector();
    seColumnKeys = new Vector();
    urlColumnKeys = new Vector();
    tableModel.fireTableDataChanged();
  }

  public String getReportTitle()
  {
    return Message.Arg( Application.GetResourceBundle(), "report.se" );
  }

  /**
   * Rebuilds visibleRows from rowData using the display filter combo and the search box, appends
   * comparison rows in URL mode, and sorts; a row passes the up, down or changed filter as soon as
   * one of its value columns shows that trend.
   */
  public void applyFilter( boolean reapplyOnly )
  {
    int filterIndex = displayFilterCombo.getSelectedIndex();
    // the first value column: URL rows hold the total at index 1, search engine rows have none
    int firstValue = urlMode ? 2 : 1;
    visibleRows.clear();

    switch( filterIndex )
    {
      case FILTER_ALL:
        for( int i = 0; i < rowData.size(); i++ )
        {
          Vector v = (Vector)rowData.get( i );

          if( matchesFilter( ( (ColoredDomain)v.get( 0 ) ).domain ) )
            visibleRows.add( copyRow( v ));
        }
        break;

      // A cell counts as up when both values exist and current exceeds previous, for example
      // current 12 and previous 8; a cell with only one value shows added or dropped and is not
      // counted here.
      case FILTER_UP:
        for( int i = 0; i < rowData.size(); i++ )
        {
          Vector vect = (Vector)rowData.get( i );
          if( matchesFilter( ( (ColoredDomain)vect.get( 0 ) ).domain ) )
            for( int ii = firstValue; ii < vect.size(); ii++ )
            {
              CompareToData data = (CompareToData)vect.get( ii );

              // The value columns are compared, so the total column of a URL row never decides
              // the row by itself; a row is kept as soon as one value column matches.
              if( getTrendIcon( data.GetCurrentPosition(),
                  data.GetPreviousPosition() ) != null
                  && getTrendIcon( data.GetCurrentPosition(),
                      data.GetPreviousPosition() ).equals(
                      ResourceIcons.iconMovedUp ) )
              {
                visibleRows.add( copyRow( vect ));
                break;
              }
            }
        }
        break;

      case FILTER_DOWN:

        for( int i = 0; i < rowData.size(); i++ )
        {
          Vector vect = (Vector)rowData.get( i );
          if( matchesFilter( ( (ColoredDomain)vect.get( 0 ) ).domain ) )
            for( int ii = firstValue; ii < vect.size(); ii++ )
            {
              CompareToData data = (CompareToData)vect.get( ii );

              if( getTrendIcon( data.GetCurrentPosition(),
                  data.GetPreviousPosition() ) != null
                  && getTrendIcon( data.GetCurrentPosition(),
                      data.GetPreviousPosition() ).equals(
                      ResourceIcons.iconMovedDown ) )
              {
                visibleRows.add( copyRow( vect ));
                break;
              }
            }
        }
        break;

      // Keeps rows with at least one up or down cell; cells marked added, dropped or not found
      // alone do not qualify.
      case FILTER_CHANGED:
        for( int i = 0; i < rowData.size(); i++ )
        {
          Vector vect = (Vector)rowData.get( i );

          if( matchesFilter( ( (ColoredDomain)vect.get( 0 ) ).domain ) )
            for( int ii = firstValue; ii < vect.size(); ii++ )
            {

              CompareToData data = (CompareToData)vect.get( ii );

              if( getTrendIcon( data.GetCurrentPosition(),
                  data.GetPreviousPosition() ) != null
                  && ( getTrendIcon( data.GetCurrentPosition(),
                      data.GetPreviousPosition() )
                      .equals( ResourceIcons.iconMovedDown ) || getTrendIcon(
                      data.GetCurrentPosition(),
                      data.GetPreviousPosition() ).equals(
                      ResourceIcons.iconMovedUp ) ) )
              {
                visibleRows.add( copyRow( vect ));
                break;
              }
            }
        }
        break;
    }


    // The comparison rows join after the display and search filters have run, so neither filter
    // applies to them, and they are shown only while the toggle is not selected.
    Vector v = urlMode ? loadComparisons( urlColumnKeys ) : null;
    if( v != null && !extraDataToggle.isSelected() )
    {
      // copyRow copies the outer list, so addAll appends each comparison row as its own table row.
      visibleRows.addAll( copyRow( v ) );
    }

    // Sorting with the shared comparator keeps the order chosen by the last header click after
    // each refilter.
    Collections.sort( visibleRows, sortState );

    // Callers that build a new model pass false and fire the table event themselves; listeners
    // pass true to refresh the existing table.
    if( reapplyOnly )
    {
      tableModel.fireTableDataChanged();
      linkTable.repaint();
    }
  }

  /**
   * Shallow copy of a row: the list is new but the cell objects are shared; a null row yields an
   * empty list.
   */
  private Vector copyRow( Vector vect )
  {
    Vector v = new Vector();
    if( vect != null )
      v.addAll( vect );
    return v;
  }

  /**
   * Gives the label column the stored width and each value column a fixed 120 pixels; a table
   * without columns is left alone.
   */
  private void applyColumnWidths()
  {
    int show = linkTable.GetColumnCount();

    if( show > 0 )
    {
      linkTable.SetColumnWidth( 0, columnWidth );
      for( int i = 1; i < show; ++i )
        linkTable.SetColumnWidth( i, 120 );
    }

  }

  /** Update filter for this view.
   */
  public void updateFilter( ReportFilter f )
  {
    // An existing filter is updated in place unless the incoming filter has the NEW type, in which
    // case a fresh filter with the same value replaces it.
    if( this.filterState != null && !f.hasType(ReportFilter.NEW) )
      filterState.setValue( f.getValue() );
    else
      this.filterState = new ReportFilter( f.getValue() );
  }

  @Override
  public JPanel getHeaderPanel()
  {
    return this.outputView.getPanel();
  }

  @Override
  public JPanel createOptionsPanel()
  {

    FlowLayout layout = new FlowLayout();
    layout.setVgap( 0 );
    layout.setAlignment( FlowLayout.LEFT );
    this.optionsPanel = new JPanel( layout );
    // The panel's own resize listener repaints it when its size changes.
    this.optionsPanel.addComponentListener( new ComponentAdapter()
    {
      @Override
      public void componentResized( ComponentEvent e )
      {
        // repaint without receiving the resize event again
        optionsPanel.removeComponentListener( this );
        optionsPanel.repaint();
        optionsPanel.addComponentListener( this );
      }
    } );

    JPanel tempFullPanelDisplayFilter = new JPanel( new BorderLayout( 2,0 ) );
    JPanel tempSearchFieldPanel = new JPanel( new BorderLayout() );
    
    String[] groupItems = new String[2];

    // Group item 0 selects search engine rows and item 1 selects URL rows; the item listener and
    // syncGroupMode depend on this order.
    groupItems[0] = Message.Arg( this.resourceBundle, "ses" );
    groupItems[1] = Message.Arg( this.resourceBundle, "urls" );

    String[] icons = new String[] 
      { "com/evdevel/linkmanager/ui/orderby1.png",
          "com/evdevel/linkmanager/ui/orderby2.png" };
    this.groupCombo = new IconComboBox( groupItems, icons );
    this.groupCombo.setFocusable( false );
    this.groupCombo.addItemListener( new ItemListener()
    {
      public void itemStateChanged( ItemEvent e )
      {
        // A selection change fires a DESELECTED event for the old item as well, which is skipped
        // so the reload happens once.
        if( e.getStateChange() == ItemEvent.DESELECTED )
          return;

        // Rendering stays off until processResults rebuilds the rows; when no results are loaded
        // yet there is nothing to rebuild, so rendering is turned back on at once.
        updatesEnabled = false;
        urlMode = ( groupCombo.getSelectedIndex() == 1 );
        // The frame's grid display flag mirrors the grouping, true when rows are search engines,
        // so other views and syncGroupMode can read it.
        appFrame.setGridDisplay( !urlMode );
        if( tableView.isLoaded() )
          getWorkspace().loadResults( tableView );
        else
          updatesEnabled = true;
      }
    } );

    JLabel jLabel1 = new JLabel( Message.Arg( this.resourceBundle, "filter.display.targets" ) );
    jLabel1.setVerticalAlignment( SwingConstants.CENTER );
    tempFullPanelDisplayFilter.add( jLabel1, BorderLayout.WEST );

    // The four items line up with FILTER_ALL, FILTER_UP, FILTER_DOWN and FILTER_CHANGED, which
    // applyFilter compares with the selected index.
    String[] displayItems = new String[4];

    displayItems[0] = Message.Arg( this.resourceBundle, "filter.allurls" );
    displayItems[1] = Message.Arg( this.resourceBundle, "up" );
    displayItems[2] = Message.Arg( this.resourceBundle, "down" );
    displayItems[3] = Message.Arg( this.resourceBundle, "changed" );

    String[] icons2 = new String[] 
    { "com/evdevel/linkmanager/ui/all_urls.png",
        "com/evdevel/ui/moved-up.png", 
        "com/evdevel/ui/moved-down.png",
        "com/evdevel/ui/changed.png" };

    // Earlier search history entries become suggestions of the search box.
    for( String domain : (ArrayList<String>)SearchHistory.getEntries() )
      this.searchField.addSuggestion( domain, null );

    displayFilterCombo = new IconComboBox( displayItems, icons2 );
    displayFilterCombo.setFocusable( false );

    tempFullPanelDisplayFilter.add( displayFilterCombo, BorderLayout.CENTER );

    filterListener = new FilterListener();
    displayFilterCombo.addActionListener( filterListener );

    tempSearchFieldPanel.add( this.searchField, BorderLayout.CENTER );

    // The file icon appears while the toggle is selected and the file-delete icon while it is not.
    final String showDataIconName = "com/evdevel/ui/file.png";
    final String hideDataIconName = "com/evdevel/linkmanager/ui/filedel.png";
    this.extraDataToggle = new JToggleButton();
    this.extraDataToggle.setFocusable( false );
    this.extraDataToggle.setCursor( Cursor
        .getPredefinedCursor( Cursor.HAND_CURSOR ) );
    this.extraDataToggle.setSelectedIcon( new ImageIcon( ClassLoader
        .getSystemResource( showDataIconName ) ) );
    this.extraDataToggle.setIcon( new ImageIcon( ClassLoader
        .getSystemResource( hideDataIconName ) ) );
    this.extraDataToggle.setContentAreaFilled( false );
    this.extraDataToggle.setBorder( BorderFactory.createEmptyBorder( 1, 1, 1, 1 ) );
    this.extraDataToggle.addActionListener( new ActionListener()
    {

      public void actionPerformed( ActionEvent e )
      {
        // Reapplying the filter adds or drops the comparison rows according to the new toggle
        // state and updates its tooltip.
        refreshView( false, false );
      }
    } );

    JLabel jLabelGroupby = new JLabel( Message.Arg( this.resourceBundle, "group.by" ) );
    jLabelGroupby.setVerticalAlignment( SwingConstants.CENTER );

    this.optionsPanel.add( jLabelGroupby );
    this.optionsPanel.add( this.groupCombo );
    this.optionsPanel.add( tempFullPanelDisplayFilter );
    this.optionsPanel.add( tempSearchFieldPanel );
    this.optionsPanel.add( this.extraDataToggle );

    if( com.evdevel.util.OsDetector.isMac() )
      this.optionsPanel.setBorder( BorderFactory.createEmptyBorder( 1, 0, 1, 0 ) );

    return this.optionsPanel;
  }

  /**
   * With reinitFilter the toggle is first set to keepSelection; the filter is then reapplied and
   * the tooltip chosen from the resulting toggle state.
   */
  public void refreshView( boolean reinitFilter, boolean keepSelection )
  {
    if( reinitFilter )
      this.extraDataToggle.setSelected( keepSelection );
    this.applyFilter( true );

    if( this.extraDataToggle.isSelected() )
    {
      this.extraDataToggle.setToolTipText( Message.Arg(
          Application.GetResourceBundle(), "show.compare.data" ) );
    }
    else
      this.extraDataToggle.setToolTipText( Message.Arg(
          Application.GetResourceBundle(), "hide.compare.data" ) );
  }

  @Override
  public JComponent createContent()
  {
    // Building the table also sets the tableModel and linkTable fields that most other methods
    // use.
    return this.tableView.buildTable();
  }

  public void setScale( double scale )
  {

  }

  /**
   * Restores sort, search mode, display filter, toggle and grouping; must run after
   * createOptionsPanel and buildTable, since it touches the combos and linkTable.
   */
  @Override
  public void loadSettings()
  {
    // Column 1 is the total column in URL mode; processResults resets the column again whenever
    // the structure changes.
    sortState.setSortColumn( 1 );

    sortState.setAscending( true );

    // Match mode 0 is the case-insensitive substring search in matchesFilter.
    searchField.setMatchMode( 0 );
    // The listener is off while the stored index is selected, so restoring it does not refilter
    // rows that are not loaded yet.
    filterListener.setEnabled( false );
    displayFilterCombo.setSelectedIndex( getWorkspace().getProject().getSettings().getInt(DISPLAY_FILTER_KEY,
        0 ) );
    filterListener.setEnabled( true );

   
    extraDataToggle.setSelected( getWorkspace().getProject().getSettings().getBoolean(
        SHOW_EXTRA_DATA_KEY, false ) );

    if( extraDataToggle.isSelected() )
    {
      extraDataToggle.setToolTipText( Message.Arg( Application
          .GetResourceBundle(), "show.compare.data" ) );
    }
    else
      extraDataToggle.setToolTipText( Message.Arg( Application
          .GetResourceBundle(), "hide.compare.data" ) );

    // The grouping follows the frame's grid display flag, and lastUrlMode is set to the opposite
    // so the next processResults treats this as a mode change and builds a fresh model.
    this.urlMode = !appFrame.isGridDisplay();
    lastUrlMode = !urlMode;

    // Changing the combo selection can fire the item listener, which sets urlMode again and
    // reloads if results are already present.
    if( this.urlMode )
    {
      // Index 0 labels search engines and index 1 labels URLs, as in the item listener.
      this.groupCombo.setSelectedIndex( 1 );
      this.extraDataToggle.setVisible( true );
    }
    else
    {
      this.groupCombo.setSelectedIndex( 0 );
      this.extraDataToggle.setVisible( false );
    }

    restoreColumnWidth();
  }

  /**
   * Reads the stored label column width and applies it; with no columns yet the current width is
   * kept.
   */
  private void restoreColumnWidth()
  {
    com.evdevel.settings.Settings uis = getWorkspace().getProject().getSettings();
    if(linkTable.GetColumnCount() <= 0)
      return;
    
    columnWidth = uis.getInt( COLUMN_WIDTH_KEY, DEFAULT_COLUMN_WIDTH );
    applyColumnWidths();
  }

  @Override
  public void saveSettings()
  {
    com.evdevel.settings.Settings uis = getWorkspace().getProject().getSettings();

    // Stored as true when rows are search engines, the same sense as the frame's grid display
    // flag.
    uis.setBoolean( "LastSelectedMode", !urlMode );
    uis.setInt( COLUMN_WIDTH_KEY, columnWidth );
    uis.setBoolean( SHOW_EXTRA_DATA_KEY, extraDataToggle.isSelected() );
  }

  public void onHide()
  {
  }

  /**
   * Copies the current column and order into a new RowComparator, so later header clicks do not
   * change the returned comparator.
   */
  public static Comparator createRowComparator()
  {
    com.evdevel.linkmanager.ui.view.se.RowComparator c = new com.evdevel.linkmanager.ui.view.se.RowComparator();

    c.setSortColumn( sortState.getSortColumn() );
    c.setAscending( sortState.isAscending() );

    return c;
  }

  /**
   * Label cell of a row: the text shown in column 0 and the color the renderer uses for it in URL
   * mode; search engine rows carry a null color.
   */
  class ColoredDomain
  {
    Color  color;

    String domain;

    ColoredDomain( String d, Color c )
    {
      domain = d;
      color = c;
    }

    @Override
    public String toString()
    {
      return domain;
    }
  }

  /**
   * Empty or missing search text lets every row pass; otherwise the mode picks substring,
   * whole-text or prefix matching ignoring case, or a case-sensitive full regular-expression
   * match. For example "shop" matches "myshop.com/" in mode 0 but not in mode 2.
   */
  private boolean matchesFilter( String domain )
  {
    String match = searchField.getSearchText();
    if( match == null || match.length() == 0 )
      return true;

    switch( searchField.getMatchMode() )
    {
      case 0:
        return domain.toLowerCase().indexOf( match.toLowerCase() ) != -1;

      case 1:
        return domain.toLowerCase().equals( match.toLowerCase() );

      case 2:
        return domain.toLowerCase().startsWith( match.toLowerCase() );

      case 3:
        try
        {
          return domain.matches( match );
        }
        catch( Throwable t )
        {
          // an invalid regular expression lets every row pass
          return true;
        }

      default:
        return true;
    }
  }

  /**
   * Turns rendering back on, drops all loaded results and resets the label column to its default
   * width.
   */
  public void resetLayout()
  {
    updatesEnabled = true;
    tableView.releaseResults();
    // restore column width
    columnWidth = DEFAULT_COLUMN_WIDTH;
    linkTable.Reset(); // set custom renderers again
  }

  /**
   * Removes the first row whose label is the root page of the given domain, that is the value
   * TextEscaper.getDomain returns for the label plus one more character; for "a.com" the label
   * "a.com/" has length 5 + 1 and is removed, while "a.com/shop" stays.
   */
  private void removeDomain( String domain )
  {
    if( rowData == null )
      return;

    for( int i = 0; i < rowData.size(); i++ )
    {
      ColoredDomain cd = (ColoredDomain)( (Vector)rowData.get( i ) ).elementAt( 0 );
      String rootDomain = TextEscaper.getDomain( cd.domain );
      // the root page row is the domain followed by a single slash
      if( rootDomain.equals( domain ) && cd.domain.length() == rootDomain.length() + 1 )
      {
        rowData.remove( i );
        return;
      }
    }
  }

  /**
   * Model for URL grouping: column 0 is the label, column 1 the total and each further column one
   * search engine from urlColumnKeys.
   */
  class UrlTableModel extends AbstractTableModel
  {

    public int getRowCount()
    {
      if( visibleRows == null )
        return 0;
      return visibleRows.size();
    }

    public int getColumnCount()
    {
      if( urlColumnKeys == null )
        return 0;

      return urlColumnKeys.size() + 2; // first column just
      // domains, second
      // column for total
    }

    /**
     * Returns null for a row past the end or for a column beyond that row's cells, so the renderer
     * draws nothing there.
     */
    public Object getValueAt( int rowIndex, int columnIndex )
    {
      if( visibleRows == null || visibleRows.size() == 0
          || rowIndex > visibleRows.size() - 1 )
        return null;

      Vector v = (Vector)visibleRows.get( rowIndex );

      if( columnIndex >= v.size() )
        return null;

      return v.get( columnIndex );
    }

    /**
     * Column 1 reports Integer although its cells are CompareToData; buildTable registers the same
     * renderer for all three classes, so every column is drawn the same way.
     */
    @Override
    public Class getColumnClass( int col )
    {
      if( col == 0 )
        return String.class;
      if( col == 1 )
        return Integer.class;
      return CompareToData.class;
    }

    @Override
    public String getColumnName( int col )
    {
      if( col == 0 )
        return Message.Arg( Application.GetResourceBundle(), "urls" );
      if( col == 1 )
        return Message.Arg( Application.GetResourceBundle(), "total" );

      // Value columns start at 2, so column 2 names the first search engine key.
      return (String)urlColumnKeys.get( col - 2 );
    }
  }

  /**
   * Model for search engine grouping: column 0 is the engine name and each further column one
   * target string from seColumnKeys.
   */
  class SearchEngineTableModel extends AbstractTableModel
  {

    public int getRowCount()
    {
      if( visibleRows == null )
        return 0;
      return visibleRows.size();
    }

    public int getColumnCount()
    {
      if( seColumnKeys == null )
        return 0;

      return seColumnKeys.size() + 1; // first column just
      // for search engines
    }

    /**
     * Every index is range-checked and null is returned for anything outside, including empty
     * rows.
     */
    public Object getValueAt( int rowIndex, int columnIndex )
    {
      if( visibleRows == null || visibleRows.size() == 0 )
        return null;

      if( rowIndex < 0 || rowIndex > visibleRows.size() - 1 )
        return null;

      Vector v = (Vector)visibleRows.get( rowIndex );

      if( v == null || v.size() == 0 )
        return null;

      if( columnIndex < 0 || columnIndex > v.size() - 1 )
        return null;

      return v.get( columnIndex );
    }

    @Override
    public Class getColumnClass( int col )
    {
      if( col == 0 )
        return String.class;
      return CompareToData.class;
    }

    @Override
    public String getColumnName( int col )
    {
      if( col == 0 )
        return Message.Arg( Application.GetResourceBundle(), "ses" );

      return (String)seColumnKeys.get( col - 1 );
    }
  }

  /**
   * Cell renderer
   * 
   */
  @SuppressWarnings( "serial" )
  class OverviewCellRenderer extends PositionCell implements TableCellRenderer
  {
    
    /**
     * Draws labels as padded JLabels and CompareToData cells as a position with an optional change
     * arrow, greying disabled rows and columns; returns no component while no project is open, the
     * value is null or rendering is off during a reload.
     */
    public Component getTableCellRendererComponent( JTable table,
        Object value, boolean isSelected, boolean hasFocus, int row, int column )
    {
      if( !getWorkspace().isProjectOpen() || value == null || !updatesEnabled )
        return null;

      Color c = isSelected ? table.getSelectionForeground() : table.getForeground();
      Color bkg = isSelected ? table.getSelectionBackground() : table.getBackground();
      
      int cCol = column;
      boolean isDomainOrLevel = false;
      boolean isCategory = false;

      if( urlMode )
      {
        // In URL mode the column index is shifted so that 0 is the label column; engine columns
        // are shifted once more below, so table column 2 maps to urlColumnKeys index 0.
        cCol--;

        // look up target
        if( row >= 0 && row < visibleRows.size() )
        {
          Vector v = (Vector)visibleRows.elementAt( row );

          if( v != null )
          {
            ColoredDomain cd = (ColoredDomain)v.elementAt( 0 );

            String domain = TextEscaper.getDomain( cd.domain );

            c = isSelected ? c : cd.color;

            com.evdevel.targets.TargetSelection ft = ( (MainFrame)getWorkspace() )
                .getTargetSelection();
            // The row is greyed when its URL is not selected itself but listed among selected
            // URLs, or when its domain is selected and the label is among the disabled domains.
            if( ft != null && !isSelected
                && ( 
                ( !ft.isSelected( cd.domain ) && 
                    ft.getSelectedUrls().contains( cd.domain ) )
                || ( ft.isSelected( domain ) && greyedDomains != null && greyedDomains
                            .contains( cd.domain ) ) ) )
            {
              isDomainOrLevel = true;
              bkg = new Color( 221, 221, 221 );
            }
          }
        }

        if( cCol == 0 ) // url
        {
          // The label column is greyed only while the disabled URL set is empty.
          if( greyedUrls == null || greyedUrls.size() == 0 )
          {
            if( !isSelected )
            {
              isCategory = true;
              bkg = new Color( 221, 221, 221 );
            }
          }
        }
        else
        { // search engine
          cCol--;
          if( cCol >= 0 && cCol < urlColumnKeys.size() )
          {
            String seId = (String)urlColumnKeys.elementAt( cCol );
            // An engine column is greyed when its engine name is in the disabled URL set.
            if( greyedUrls != null && !isSelected
                && greyedUrls.contains( seId ) )
            {
              isCategory = true;
              bkg = new Color( 221, 221, 221 );
            }
          }
        }

        // add tb padding
        if( column == 0 )
          setBorder( BorderFactory.createEmptyBorder( 0, 4, 0, 0 ) );
      }
      else
      { // tree view
        // In search engine mode a row is greyed when the engine name is in the disabled URL set,
        // and a column when its target string is a disabled domain.
        if( row >= 0 && row < visibleRows.size() )
        {
          Vector v = (Vector) visibleRows.elementAt( row );

          if( v != null )
          {
            ColoredDomain cd = (ColoredDomain) v.elementAt( 0 );
            if( greyedUrls != null && !isSelected
                && greyedUrls.contains( cd.domain ) )
            {
              isDomainOrLevel = true;
              bkg = new Color( 221, 221, 221 );
            }
          }
        }

        cCol--;
        if( cCol >= 0 && cCol < seColumnKeys.size() )
        {
          String domainName = (String)seColumnKeys.elementAt( cCol );
          if( greyedDomains != null && domainName != null && !isSelected
              && greyedDomains.contains( domainName ) )
          {
            isCategory = true;
            bkg = new Color( 221, 221, 221 );
          }
        }
      }

      // Text and change are cleared first because the same renderer instance draws every cell.
      this.setTextColor( c );
      this.setCellBackground( bkg );
      setPositionText( (String)null );
      setChange( null, null );
      if( value instanceof CompareToData )
      {

        // A cell greyed both as row and as column uses the merged background.
        if( isDomainOrLevel && isCategory )
        {
          Color bk2 = Color.LIGHT_GRAY;
          this.useMergedBackground(  );
        }
        else
        {
          this.useDefaultBackground(  );
        }

        setPositionText( "-" );

        CompareToData data = (CompareToData)value;

        ImageIcon icon = getTrendIcon( data.GetCurrentPosition(), data
            .GetPreviousPosition() );
        if( data.GetCurrentPosition() != -1 )
        {
          setPositionText( Integer.toString( data.GetCurrentPosition() ) );
        }
        else
          setPositionText( "-" );

        // The change is shown only when a previous value exists and differs; a missing current
        // value counts as 0, so current -1 with previous 7 shows a difference of 7 with the
        // dropped icon, and current 10 with previous 4 shows 6 with the up icon.
        if( data.GetPreviousPosition() != -1
            && data.GetPreviousPosition() != data.GetCurrentPosition() )
        {
          /* show difference */
          int base = data.GetCurrentPosition();
          if( base == -1 )
            base = 0;
          int diff = Math.abs( base - data.GetPreviousPosition() );

          setChange( icon, Integer.toString( diff ) );
        }

        return this;
      }

      // Non-data cells get a new label each call, greyed unless selected when the row or column is
      // disabled.
      this.useDefaultBackground(  );
      Color bk;
      if( isDomainOrLevel || isCategory )
      {
        bk = isSelected ? table.getSelectionBackground() : new Color( 221, 221, 221 );
      }
      else
      {
        bk = isSelected ? table.getSelectionBackground() : table.getBackground();
      }
      JLabel l1 = new JLabel();
      String text = value.toString();
      // test if is root domain
      String domainName = TextEscaper.getDomain( text );
      // A root domain label in column 0 whose domain has more than one URL gets the domain page
      // suffix, telling the aggregated row apart from the root page row.
      if( column == 0 && domainName.equals( text ) )
      {
        // is root domain
        Integer count = (Integer)domainCounts.get( domainName );
        if( count != null && count.intValue() > 1 )
          l1.setText( text + " "
              + Message.Arg( Application.GetResourceBundle(), "domain.page" ) );
        else
          l1.setText( text );
      }
      else
        l1.setText( text );
      l1.setHorizontalAlignment( SwingConstants.LEFT );
      l1.setVerticalTextPosition( SwingConstants.TOP );
      l1.setForeground( c );
      l1.setBackground( bk );
      l1.setOpaque(true);
      l1.setBorder( BorderFactory.createEmptyBorder( 0, 4, 0, 0 ) );

      return l1;
    }
  }

  /**
   * Header cells are centred and use the header's colors; the sorted column shows an up arrow when
   * ascending and a down arrow when descending.
   */
  class HeaderRenderer extends DefaultTableCellRenderer
  {
    @Override
    public Component getTableCellRendererComponent( JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column )
    {
      Component c = super.getTableCellRendererComponent( table, value,
          isSelected, hasFocus, row, column );
      JTableHeader header = table.getTableHeader();

      setHorizontalAlignment( CENTER );
      setHorizontalTextPosition( LEFT );
      setForeground( header.getForeground() );
      setBackground( header.getBackground() );
      // set tooltip
      if( column != 0/* URL or SEARCH ENGINE NAME */&& value != null
          && !urlMode )
        setToolTipText( value.toString() );

      if( sortState.getSortColumn() <= table.getColumnCount()
          && column == sortState.getSortColumn() )
      {
        if( sortState.isAscending() )
        {
          setIcon( new ImageIcon( ClassLoader.getSystemResource(
              "com/evdevel/ui/up.gif" ) ) );
        }
        else
        {
          setIcon( new ImageIcon( ClassLoader.getSystemResource(
              "com/evdevel/ui/down.gif" ) ) );
        }
      }
      else
      {
        setIcon( null );
      }

      setBorder( UIManager.getBorder( "TableHeader.cellBorder" ) );
      return c;
    }
  }

  /**
   * Result view that builds the table, supplies the SQL for the selected periods and turns the
   * loaded result set into rows for both groupings.
   */
  public class OverviewResultView extends ResultView
  {

    private JPanel                 tablePanel;

    private final static String     PANEL_ID   = "SE table view OutputPanel";

    /**
     * Holds the query results; processResults reads it with the "engine id;target id" key and the
     * period id as text.
     */
    private com.evdevel.resultset.HashtableResultSet resultSet  = new com.evdevel.resultset.HashtableResultSet(
                                                   new int[]
                                                   { 0, 1, 2 } );
    
    public OverviewResultView( Workspace rep )
    {
      super( rep );
    }

    /**
     * Always starts with a URL model; processResults swaps in the search engine model when needed
     * and tells the table.
     */
    public JComponent buildTable()
    {
      tableModel = new UrlTableModel();

      linkTable = new FixedColumnsTable( tableModel, 1 );


      // One tracker follows header resizes and a second one mouse releases on the header; both
      // record the label column width.
      linkTable.AddHeaderResizeListener( new ColumnWidthTracker() );
      linkTable.setIntercellSpacing( new Dimension( 0, 1 ) );
      linkTable.setDefaultRenderer( String.class, new OverviewCellRenderer() );
      linkTable.setDefaultRenderer( CompareToData.class, new OverviewCellRenderer() );
      linkTable.setDefaultRenderer( Integer.class, new OverviewCellRenderer() );

      linkTable.AddHeaderListener( new SortListener() );

      linkTable.SetHeaderRenderer( new HeaderRenderer() );

      // listener to save column width
      linkTable.getTableHeader().addMouseListener( new ColumnWidthTracker() );
      
      // The popup is checked on both press and release because platforms differ in which of them
      // is the popup trigger.
      linkTable.AddMouseListener( (MouseListener)new MouseAdapter()
      {
        @Override
        public void mousePressed( MouseEvent e )
        {
          showPopup(e);
        }
        
        @Override
        public void mouseReleased( MouseEvent e )
        {
          showPopup(e);
        }

        public void showPopup(MouseEvent e)
        {
          if( e.isPopupTrigger() )
          {
            JPopupMenu menu = new JPopupMenu();

            menu.add( com.evdevel.ui.WindowUtils.createTableMenu( linkTable ) );

            menu.show( e.getComponent(), e.getX(), e.getY() );
          }
        }
      } );


      tablePanel = new JPanel( new BorderLayout() );
      tablePanel.add(linkTable.GetDisplayComponent(), BorderLayout.CENTER );

      return this.tablePanel;
    }

    /**
     * Builds the table on first use, so installContent works before createContent has run.
     */
    public JComponent getTablePanel()
    {
      if(tablePanel == null)
        buildTable();
      return this.tablePanel;
    }

    /**
     * Reloads only when a period changed or a reload is pending; otherwise just repaints, since
     * only the disabled URL and domain sets, read again here first, can have changed.
     */
    public void onReload()
    {
      boolean onlySelectionChanged = false;

      if( currentPeriodId == outputView.getCurrentPeriodSelector().getSelectedPeriod()
          .getId()
          && comparePeriodId == outputView.getComparePeriodSelector().getSelectedPeriod()
              .getId()
          && !selfRef.isReloadPending() )
        onlySelectionChanged = true;

      currentPeriodId = outputView.getCurrentPeriodSelector().getSelectedPeriod().getId();
      comparePeriodId = outputView.getComparePeriodSelector().getSelectedPeriod().getId();

      // read to draw grey background on disabled section of report
      greyedUrls = toStringSet(getHost().getProject().getDisabledUrls());
      greyedDomains = collectKeys(getHost().getProject().getDisabledDomains());

      if( onlySelectionChanged )
        linkTable.repaint();
      else
        getHost().loadResults( this );

      if(selfRef.isReloadPending())
        selfRef.setReloadPending(false);
    }

    /**
     * The period id is used directly as the day number of the returned date.
     */
    @Override
    public JulianDay getCurrentPeriod()
    {
      return new JulianDay( currentPeriodId );
    }

    @Override
    public JulianDay getComparePeriod()
    {
      return new JulianDay( comparePeriodId );
    }

    @Override
    public int getRowOffset()
    {
      return 0;
    }

    @Override
    public int getColumnOffset()
    {
      return 0;
    }

    /*
     * Selects the link counts of the project's search engines for the current
     * and the compared period.
     */
    @Override
    public String getQuery()
    {
      // getSearchEngines() maps the search engine names to their ids

      StringBuffer strBufPeriods = new StringBuffer();

      // Comma-separated search engine ids, in the iteration order of the project's map; no
      // separator follows the last id.
      StringBuffer strBufIn = new StringBuffer();

      Hashtable ht = getHost().getProject().getSearchEngines();

      Set set = ht.keySet();
      if( set != null )
      {

        Iterator iter = set.iterator();
        while( iter.hasNext() )
        {
          strBufIn.append( (String)ht.get( iter.next() ) );

          strBufIn.append( iter.hasNext() ? "," : "" );
        }
      }

      // For period ids 5 and 9 this produces "5,9", so the query selects both periods in one pass.
      strBufPeriods.append( currentPeriodId );
      strBufPeriods.append( "," );
      strBufPeriods.append( comparePeriodId );

      // The first selected column joins engine id and target id with ';', the same key
      // processResults builds to read values.
      StringBuffer strBufSqlQuery = new StringBuffer(
          "select searchengineid||';'||targetid, date, linkscount from SearchEngineLinksInTime where date in (" );
      strBufSqlQuery.append( strBufPeriods.toString() )
          .append( ") and  searchengineid in (" )
          .append( strBufIn.toString() ).append( ");" );

      return strBufSqlQuery.toString();
    }

    @Override
    public String getPanelId()
    {
      return OverviewResultView.PANEL_ID;
    }

    /**
     * Returns the cell at the index, or null when the row is empty or the index is outside it,
     * which tells processResults that a domain row has no sum for that engine yet.
     */
    private CompareToData getCompareAt( int base, Vector vect )
    {
      if( vect == null || vect.size() == 0 )
        return null;

      if( base >= vect.size() || base < 0 )
        return null;

      return (CompareToData)vect.elementAt( base );
    }

    /**
     * Rebuilds rowData for the current grouping, detects whether the set of columns changed, and
     * then on the Swing event thread swaps or refreshes the table model, resets sorting when
     * needed and refilters.
     */
    @Override
    public void processResults()
    {
      Vector keys = new Vector(getHost().getProject().getSearchEngines().keySet());

      boolean structureChanged = false;

      Vector previousColumns = new Vector();
      
      int old;

      // In URL mode the columns are the engine names; a changed count or a new list missing an old
      // key marks a structure change, for example old [A, B] and new [A, C].
      if( urlMode )
      {

        old = urlColumnKeys == null ? 0 : urlColumnKeys.size();
        
        if( urlColumnKeys != null )
          previousColumns.addAll( urlColumnKeys );

        urlColumnKeys = keys;

        if( old != urlColumnKeys.size() )
          structureChanged = true;
        if( !structureChanged )
          structureChanged = !urlColumnKeys.containsAll( previousColumns );

        domainRows.clear();
        domainCounts.clear();
      }
      else
      {
        if( seColumnKeys != null )
          previousColumns.addAll( seColumnKeys );

        old = seColumnKeys == null ? 0 : seColumnKeys.size();
        // In search engine mode the target columns are rebuilt from scratch in the loop below; the
        // change test follows once the new list is known.
        if( seColumnKeys == null )
          seColumnKeys = new Vector();
        else
          seColumnKeys.clear();
      }

      rowData.clear();

      Vector lcDomain = new Vector();

      Collection domains;

      TargetDomainList targets = getHost().getProject().getSettings()
          .getTargetDomains(this);

      OvertureRequestConfigurer requests = getHost().getProject().getSettings()
          .getRequestConfigurer( this );

      Iterator it = targets.getDomains().iterator();
      while( it.hasNext() )
      {
        TargetDomain domain = (TargetDomain)it.next();

        // Domains without an id, without URL lists and URLs without a target id are skipped, so
        // they produce neither rows nor columns.
        if( domain.GetID() == null )
          continue;

        domains = requests.getUrls( domain.GetID() );

        if( domains == null )
          continue;

        Iterator itUrls = domains.iterator();
        while( itUrls.hasNext() )
        {
          TargetUrl url = (TargetUrl)itUrls.next();

          Integer idTUL = (Integer)requests.getTargetId( domain.GetID(), url );

          if( idTUL == null )
            continue;

          // The label joins domain and path with a slash; the count slot holds the target id,
          // which becomes the second half of each result key.
          lcDomain.add( new DomainLinkCount( domain
              + "/" + url.getPath(), idTUL, domain.GetColor() ) );

          // add target column
          if( !urlMode )
            seColumnKeys
                .add( domain + "/" + url.getPath() );
        }
      }

      if( urlMode )
      {

        Hashtable ht = getHost().getProject().getSearchEngines();

        Iterator iter = lcDomain.iterator();

        while( iter.hasNext() )
        {
          // for each target domain
          Vector v = new Vector();

          DomainLinkCount dlc = (DomainLinkCount)iter.next();
          v.add( new ColoredDomain( dlc.getDomain(), dlc
              .getColor() ) );

          String domainName = TextEscaper.getDomain( dlc.getDomain() );

          // The first URL of a domain creates its aggregated row and sets the count to 1; each
          // later URL of that domain adds 1.
          Vector domainRow = (Vector)domainRows.get( domainName );
          if( domainRow == null )
          {
            domainRow = new Vector();
            domainRows.put( domainName, domainRow );
            domainCounts.put( domainName, Integer.valueOf( 1 ) );
            domainRow.add( new ColoredDomain(
                domainName, dlc.color ) );
          }
          else
          {
            Integer urlCount = ( (Integer)domainCounts.get( domainName ) );
            urlCount = Integer.valueOf( urlCount.intValue() + 1 );
            domainCounts.put( domainName, urlCount );
          }

          int i = 1;

          Iterator itCol = keys.iterator();

          while( itCol.hasNext() )
          {

            String searchEngineID = (String)itCol.next();

            String resultKey = (String)ht.get( searchEngineID );

            // key is "searchengineid;targetid"
            resultKey += ";" + dlc.getCount();

            // A missing or non-numeric value fails parsing and stays -1, which renders as "-".
            String currentPosStr = (String)resultSet.GetValue(
                resultKey, Integer.toString( currentPeriodId ) );

            String previousPosStr = (String)resultSet.GetValue(
                resultKey, Integer.toString( comparePeriodId ) );

            int currPos = -1;
            try
            {
              currPos = Integer.parseInt( currentPosStr );
            }
            catch( Exception e )
            {
              // do not display data
            }

            int prevPos = -1;

            try
            {
              prevPos = Integer.parseInt( previousPosStr );
            }
            catch( Exception e )
            {
              // do not display data
            }

            CompareToData cd = new CompareToData( currPos, prevPos );

            // The domain row's engine cells use indexes from 1 upward, matching i; the first URL
            // creates the cell and later URLs add only positive values. For cells -1 then 5,
            // AddCurrent turns -1 into 0 and adds 5.
            CompareToData domainSum = getCompareAt( i, domainRow );
            if( domainSum == null )
            {
              domainRow.add( new CompareToData( currPos, prevPos ) );
            }
            else
            {
              domainSum.AddCurrent( currPos );
              domainSum.AddPrevious( prevPos );
            }
            v.add( cd );
            i++;
          }

          // The total sums only positive values and stays -1 when none exist; cells (3,-1), (0,2)
          // and (4,5) give current 7 and previous 7.
          int sumCurrent = -1;
          int sumBegin = -1;

          for( int ii = 0; ii < v.size(); ii++ )
          {
            Object o = v.elementAt( ii );
            if( o instanceof CompareToData )
            {
              CompareToData d = (CompareToData)o;

              if( d.GetCurrentPosition() > 0 )
              {
                if( sumCurrent == -1 )
                  sumCurrent = 0;

                sumCurrent += d.GetCurrentPosition();
              }

              if( d.GetPreviousPosition() > 0 )
              {
                if( sumBegin == -1 )
                  sumBegin = 0;

                sumBegin += d.GetPreviousPosition();
              }
            }
          }

          // insert total column
          v.insertElementAt( new CompareToData(
              sumCurrent, sumBegin ), 1 );
          rowData.add( v );
        }

        // calculate each row for domains
        it = domainRows.keySet().iterator();
        while( it.hasNext() )
        {
          String domain = (String)it.next();
          Vector vect = (Vector)domainRows.get( domain );
          int sumCurrent = -1;
          int sumBegin = -1;

          for( int ii = 0; ii < vect.size(); ii++ )
          {
            Object o = vect.elementAt( ii );
            if( o instanceof CompareToData )
            {
              CompareToData d = (CompareToData)o;

              if( d.GetCurrentPosition() > 0 )
              {
                if( sumCurrent == -1 )
                  sumCurrent = 0;

                sumCurrent += d.GetCurrentPosition();
              }

              if( d.GetPreviousPosition() > 0 )
              {
                if( sumBegin == -1 )
                  sumBegin = 0;

                sumBegin += d.GetPreviousPosition();
              }
            }
          }

          // insert total column
          vect.insertElementAt( new CompareToData(
              sumCurrent, sumBegin ), 1 );

          Integer urlCount = (Integer)domainCounts.get( domain );
          // For a domain with only one URL, its root page row, if any, is removed, so the
          // aggregated domain row stands in for it.
          if( urlCount.intValue() <= 1 )
            removeDomain( domain );
          rowData.add( vect );
        }
      }
      else
      {

        // A changed count or any new target missing from the previous list marks a structure
        // change.
        if( old != seColumnKeys.size()
            || !previousColumns.containsAll( seColumnKeys ) )
          structureChanged = true;

        Hashtable ht = getHost().getProject().getSearchEngines();

        Iterator iter = keys.iterator();

        while( iter.hasNext() )
        {

          Vector v = new Vector();

          // put engine id
          String engineId = (String)iter.next();

          // Engine rows carry no color, so the renderer keeps the table's foreground for them.
          v.add( new ColoredDomain( engineId, null ) );

          Iterator itCol = lcDomain.iterator();

          while( itCol.hasNext() )
          {

            DomainLinkCount dlc = (DomainLinkCount)itCol.next();
            String resultKey = (String)ht.get( engineId );

            // key is "searchengineid;targetid"
            resultKey += ";" + dlc.getCount();

            String currentPosStr = (String)resultSet.GetValue(
                resultKey, Integer.toString( currentPeriodId ) );

            String previousPosStr = (String)resultSet.GetValue(
                resultKey, Integer.toString( comparePeriodId ) );

            int currPos = -1;
            try
            {
              currPos = Integer.parseInt( currentPosStr );
            }
            catch( Exception e )
            {
              // do not display data
            }

            int prevPos = -1;

            try
            {
              prevPos = Integer.parseInt( previousPosStr );
            }
            catch( Exception e )
            {
              // do not display data
            }

            v.add( new CompareToData( currPos, prevPos ) );
          }

          rowData.add( v );
        }
      }

      if( !structureChanged )
      {
        // Switching mode or a pending first build also counts as a structure change.
        structureChanged = lastUrlMode != urlMode || structureDirty;
      }

      updatesEnabled = true;

      final boolean structureChangedFinal = structureChanged;

      Runnable runnable = new Runnable()
      {

        // Table work runs on the Swing event thread; the row lists are already complete when it
        // starts.
        public void run()
        {
          extraDataToggle.setVisible( urlMode );
          // init table
          if( lastUrlMode != urlMode || structureDirty )
          {
            if( urlMode )
              tableModel = new UrlTableModel();
            else
              tableModel = new SearchEngineTableModel();

            linkTable.setModel( tableModel );
            linkTable
                .tableChanged( new TableModelEvent( tableModel ) );
          }

          // After a structure change sorting restarts ascending on the total column in URL mode or
          // on the name column otherwise.
          if( structureChangedFinal )
          {
            if( urlMode )
              sortState.setSortColumn( 1 );
            else
              sortState.setSortColumn( 0 );

            sortState.setAscending( true );
          }
          // Passing false leaves firing to the lines below, so the table gets one data or
          // structure event.
          applyFilter( false );

          lastUrlMode = urlMode;

          if( !structureChangedFinal )
          {
            tableModel.fireTableDataChanged();
          }
          else
          {
            tableModel.fireTableStructureChanged();
          }

          // turn off automatic resizing when there are many columns
          int count = urlMode ? ( urlColumnKeys == null ? 0
              : urlColumnKeys.size() )
              : ( seColumnKeys == null ? 0 : seColumnKeys.size() );

          // Above 4 engine columns in URL mode or 3 target columns otherwise, auto-resize is
          // turned off and columns keep their widths.
          if( count > ( urlMode ? 4 : 3 ) )
          {
            linkTable.setAutoResizeMode( JTable.AUTO_RESIZE_OFF );
          }
          else
          {
            linkTable
                .setAutoResizeMode( JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS );
          }

          applyColumnWidths();

          if( structureDirty )
            structureDirty = false;
          // Empty data and a filter that hides every row show different background messages.
          if( rowData == null || rowData.size() == 0 )
            linkTable.SetBackgroundMessage( UserInterface.NO_DATA_MESSAGE, null );
          else if( visibleRows == null || visibleRows.size() == 0 )
            linkTable.SetBackgroundMessage( UserInterface.NO_DATA_FILTER, null );
          else
            linkTable.SetBackgroundMessage( null, null );
          
          linkTable.repaint();
          // Tells the host that loading is done, after the table has been refreshed.
          loadingFinished();
        }
      };

      SwingUtilities.invokeLater( runnable );

    }

    @Override
    public AbstractResultSet getResultSet()
    {
      return resultSet;
    }

    /**
     * Frees every row held by the result set; called from resetLayout.
     */
    public void releaseResults()
    {
      resultSet.CleanupAll();
    }

    @Override
    public void prepareLoad()
    {
      // In search engine mode the engine name list is still set, since loadComparisons and the URL
      // columns rely on it after a later switch to URL mode.
      if( !urlMode )
      {
        // restore default SearchEngines
        urlColumnKeys = new Vector( 
            getHost().getProject().getSearchEngines().keySet());
      }
    }

  }

  /**
   * Sorts the visible rows by the clicked column using the shared comparator and repaints table
   * and header so the arrow moves.
   */
  class SortListener implements
      com.evdevel.ui.treetable.TableHeaderListener
  {
    public void onHeaderClick( com.evdevel.ui.treetable.TableHeaderEvent e )
    {
      int i = e.getColumn();
      sortState.setSortColumn( i );

      Collections.sort( visibleRows, sortState );
      tableModel.fireTableDataChanged();
      linkTable.repaint();
      linkTable.getTableHeader().repaint();

      MouseEvent me = e.getMouseEvent();
      if( me != null && me.getSource() instanceof JTableHeader )
      {
        ( (JTableHeader)me.getSource() ).repaint();
      }
    }
  }

  /**
   * Search field whose every change refilters the rows.
   */
  class SearchBox extends SearchField
  {

    public SearchBox()
    {
      super( Application.GetResourceBundle() );
    }

    @Override
    public void onSearchChanged()
    {
      applyFilter( true );
    }
  }

  /**
   * Refilters when the display filter combo changes; loadSettings turns it off while it restores
   * the stored selection.
   */
  class FilterListener implements ActionListener
  {
    private boolean enabled = true;

    public FilterListener()
    {
    }

    public void setEnabled( boolean enable )
    {
      this.enabled = enable;
    }

    public void actionPerformed( ActionEvent e )
    {
      if( enabled )
        applyFilter( true );
    }
  }

  /**
   * Column 0 sorts labels ignoring case; value columns sort by current value, then previous value,
   * then label, and a column beyond the row's cells makes rows equal.
   */
  class OverviewComparator extends ColumnComparator
  {
    @Override
    public int compareByColumn( Object row1, Object row2, int column, boolean asc )
    {
      int diff;
      Vector cells1 = (Vector)row1;
      Vector cells2 = (Vector)row2;

      if( column >= 0 && column < cells1.size() )
      {

        ColoredDomain c1 = (ColoredDomain)cells1.get( 0 );
        ColoredDomain c2 = (ColoredDomain)cells2.get( 0 );

        if( column == 0 )
        {
          diff = c1.domain.compareToIgnoreCase( c2.domain );
        }
        else
        {
          CompareToData cmp1 = (CompareToData)cells1.get( column );
          CompareToData cmp2 = (CompareToData)cells2.get( column );

          diff = compareValues( cmp1.GetCurrentPosition(), cmp2
              .GetCurrentPosition() );
          if( diff == 0 )
          {
            diff = compareValues( cmp1.GetPreviousPosition(),
                cmp2.GetPreviousPosition() );
          }

          if( diff == 0 && c1 != null && c2 != null )
            diff = c1.domain.compareToIgnoreCase( c2.domain );

        }

        // Descending order flips the whole result, including where missing values land.
        int way = 1;
        if( !asc )
          way = -1;

        return diff * way;
      }
      return 0;
    }

    /**
     * In ascending order larger values come first and -1 (no value) comes last: 3 against 8 gives
     * 1, so 3 sorts after 8, and -1 against 8 also gives 1.
     */
    private int compareValues( int pos1, int pos2 )
    {
      int diff = 0;

      if( pos1 == -1 && pos2 == -1 )
        diff = 0;
      else
      {
        if( pos1 == -1 )
        {
          diff = 1;
        }
        else if( pos2 == -1 )
          diff = -1;
        else
        {
          diff = ( pos2 - pos1 ) > 0 ? 1 : 0;
          if( ( pos2 - pos1 ) < 0 )
            diff = -1;
        }

      }

      return diff;
    }
  }

  /**
   * Records the label column width whenever a header drag or resize ends, so saveSettings stores
   * the latest width.
   */
  private class ColumnWidthTracker extends MouseAdapter
  {
    @Override
    public void mouseReleased( MouseEvent e )
    {
      columnWidth = linkTable.GetColumnWidth(0);
    }
  }

  /**
   * Compares current (p1) with previous (p2): both missing gives not found, only previous missing
   * gives added, only current missing gives dropped, a larger current gives moved up, a smaller
   * one moved down, equal values no icon. For example 12 against 8 gives moved up.
   */
  public ImageIcon getTrendIcon( int p1, int p2 )
  {
    if( p2 == -1 && p1 == -1 )
    {
      return ResourceIcons.iconNotFound;
    }

    if( p2 == -1 )
    {
      if( p1 != -1 )
      {
        return ResourceIcons.iconAdded;
      }
      else
        return null;
    }

    if( p1 == -1 )
    {
      if( p2 != -1 )
      {
        return ResourceIcons.iconDropped;
      }
      else
        return null;
    }

    // informative image
    if( p1 - p2 > 0 )
    {
      return ResourceIcons.iconMovedUp;
    }
    // informative image
    else if( p1 - p2 < 0 )
    {
      return ResourceIcons.iconMovedDown;
    }
    else
      return null;
  }
 
  @Override
  public OutputView getOutputView()
  {
    return this.outputView;
  }

  @Override
  public JPanel installHeaderPanel()
  {
    JPanel panel = outputView.getPanel();
    appFrame.setHeaderPanel( panel );
    return panel;
  }

  /** Returns the table view of this report.
   */
  @Override
  public ResultView getResultView()
  {
    return this.tableView;
  }

  @Override
  public JComponent installContent()
  {
    JComponent view = tableView.getTablePanel();
    appFrame.setContent( view, 0 );
    return view;
  }

  /**
   * Builds the options panel on first use and hands it to the frame.
   */
  @Override
  public JPanel installOptionsPanel()
  {
    if( optionsPanel == null )
      createOptionsPanel();

    appFrame.setOptionsPanel( optionsPanel );

    return optionsPanel;
  }

  

  /**
   * Does nothing until the header view is initialized; otherwise aligns the grouping with the
   * frame and shows this report.
   */
  public void switchToSearchView()
  {
    if(!outputView.isInitialized())
      return;
    
    syncGroupMode();
    getWorkspace().showOutput( outputView );
  }

  @Override
  public void activate()
  {
    if(!outputView.isInitialized())
      return;
    
    syncGroupMode();
  }
  
  /**
   * Copies the frame's grid display flag into the grouping; selecting the combo item then fires
   * the item listener, which reloads results in the new layout.
   */
  private void syncGroupMode()
  {
    if( urlMode != !appFrame.isGridDisplay() )
    {
      urlMode = !appFrame.isGridDisplay();
      if( !urlMode )
      {
        groupCombo.setSelectedIndex( 0 );
      }
      else
        groupCombo.setSelectedIndex( 1 );
    }
  }


  @Override
  public void setActive( boolean val )
  {
    // On deactivation the current grouping is written back to the frame, so the next activation or
    // another view starts from it.
    if( isActive() && !val )
    {
      appFrame.setGridDisplay( !urlMode );
    }

    super.setActive( val );
  }
    
  public boolean canShowTable()
  {
    return false;
  }

  @Override
  public String getIconPath()
  {
    return "com/evdevel/linkmanager/ui/table2.png";
  }

  @Override
  public ViewContext getViewContext()
  {
    return this.uiContext;
  }

  /**
   * A null array gives an empty set, so the renderer's contains checks need no null handling.
   */
  private HashSet toStringSet( String[] keys )
  {
    if(keys == null)
      return new HashSet();

    HashSet set = new HashSet();

    for( int i = 0; i < keys.length; i++ )
    {
      set.add( keys[i] );
    }

    return set;
  }
  
  /**
   * Collects each item's key; a null array gives an empty set.
   */
  private HashSet collectKeys( KeyedItem[] collection )
  {
    if(collection == null)
      return new HashSet();
    
    HashSet set = new HashSet();

    for( int i = 0; i < collection.length; i++ )
      set.add( collection[i].getKey() );

    return set;
  }
  
  /**
   * Builds extra rows from an XML file read once per instance, looking first in the application's
   * data folder and then next to the jar; returns null when no data could be read.
   */
  private Vector loadComparisons( Vector columnKeys )
  {
    if( !comparisonLoaded )
    {
      // load table only on demand
      File testFile = new File(
          Application.GetApplicationFolder() + "/data/comparedata.xml" );

      if( !testFile.exists() )
      {
        String mainFolder = com.evdevel.util.PatchUpdater
            .getJarDirectory( AbstractApplication.class.getClassLoader() );
        if( mainFolder != null )
        {
          testFile = new File( mainFolder + "/comparedata.xml" );
        }
      }

      comparisonData = XmlMapReader.read( testFile
          .getAbsolutePath() );
      comparisonLoaded = true;
    }

    if( comparisonData == null )
      return null;

    Vector vect = new Vector();

    Iterator iter = comparisonData.keySet().iterator();
    while( iter.hasNext() )
    {
      String domain = (String)iter.next();

      // Blank keys and entries without a value map are skipped.
      if( domain == null || domain.trim().length() == 0 )
        continue;

      HashMap searchFundData = (HashMap)comparisonData
          .get( domain );
      if( searchFundData == null )
        continue;

      // patch to display root domain
      if( TextEscaper.getDomain( domain ).equals( domain ) )
        domain += "/";

      Vector v = new Vector();
      v.add( new ColoredDomain( domain, Color.BLACK ) );
      int total = -1;
      for( int i = 0; i < columnKeys.size(); i++ )
      {
        // Each column key is an engine name looked up in the entry's map; a missing or unparsable
        // value becomes -1.
        String id = (String)searchFundData.get( (String)columnKeys
            .get( i ) );

        if( id != null )
        {
          int valCurrent = -1;
          // add current period
          try
          {
            valCurrent = Integer.parseInt( id );
          }
          catch( Exception e )
          {
            // do not display data
          }

          if( valCurrent != -1 )
          {
            if( total == -1 )
              total = 0;
            total += valCurrent;
          }

          // Current and previous are the same value, so these cells show no change and never pass
          // the up, down or changed filters.
          CompareToData cd = new CompareToData(
              valCurrent, valCurrent );

          v.add( cd );
        }
        else
          v.add( new CompareToData( -1, -1 ) );
      }

      // add total column
      v.insertElementAt( new CompareToData( total, total ), 1 );

      vect.add( v );
    }

    return vect;
  }

  /**
   * Selecting an index fires the group item listener, which switches the grouping and reloads.
   */
  public void setGroupIndex( int index )
  {
    this.groupCombo.setSelectedIndex( index );
  }
  
  @Override
  public String getViewName()
  {
    return Message.Arg( Application.GetResourceBundle(),
        "se.evo.over" );
  }


  /**
   * Holds one target's label, its target id (in the count field) and the domain color while
   * processResults builds rows.
   */
  class DomainLinkCount
  {
    private String  domain;
    private Integer count;
    private Color   color;

    public DomainLinkCount( String domain, Integer count, Color color )
    {
      this.domain = domain;
      this.count = count;
      this.color = color;
    }

    public String getDomain()
    {
      return domain;
    }

    public Integer getCount()
    {
      return count;
    }

    public Color getColor()
    {
      return color;
    }
  }

  /**
   * Current and previous value of one cell; -1 means no value, which the renderer shows as "-" and
   * the comparator sorts last.
   */
  class CompareToData
  {
    private int currentPosition;

    private int previousPosition;

    public CompareToData( int current, int previous )
    {
      currentPosition = current;
      previousPosition = previous;
    }

    public int GetCurrentPosition()
    {
      return currentPosition;
    }

    public int GetPreviousPosition()
    {
      return previousPosition;
    }

    /**
     * Ignores zero and negative input; a missing current value first becomes 0, so adding 5 to -1
     * gives 5.
     */
    public void AddCurrent( int position )
    {
      if( position <= 0 )
        return;
      if( currentPosition < 0 )
        currentPosition = 0;
      currentPosition += position;
    }

    /**
     * Same rule as AddCurrent for the previous value: only positive input is added, starting from
     * 0 when none exists.
     */
    public void AddPrevious( int position )
    {
      if( position <= 0 )
        return;
      if( previousPosition < 0 )
        previousPosition = 0;
      previousPosition += position;
    }
  }

}
