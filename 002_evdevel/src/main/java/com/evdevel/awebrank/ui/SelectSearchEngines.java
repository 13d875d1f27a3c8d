/*
 * Swing panel that lets the user pick which search engines a project uses, and in what state.
 * Every registered engine becomes an SEProperties row whose state is removed, active or inactive,
 * seeded from the id lists the caller passes in. The table shows a filtered, sorted subset of
 * those rows. Clicks, popups and the properties dialog change row states and keep two id sets in
 * step; those sets feed the summary line. applyChanges or persistChanges writes the states back
 * into the caller's lists, stores changed engine info, and saves sort and column widths to project
 * storage. createMainPanel must run first, since it loads the rows and builds the controls that
 * the refresh code reads.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.sorting.ColumnComparator;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.FeatureFlags;
import com.evdevel.awebrank.SearchEngineInfo;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEngine3;
import com.evdevel.awebrank.searchengine.ISearchEngine4;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.ui.ContextHelpProvider;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.contexthelp.ContextHelp;
import com.evdevel.ui.contexthelp.ContextHelp2;
import com.evdevel.ui.util.IntHashSet;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.ExtendedFilterPane;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.Messages;
import com.evdevel.util.SingleBevelBorder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class SelectSearchEngines implements ContextHelpProvider
{
  /**
   * Prefix of the per-column width keys in project storage; the model column index is appended, so
   * column 0's width is stored under this prefix followed by 0.
   */
  public final static String COLUMN_WIDTH_KEY = "SearchEngineSelection.ColumnWidth";
  /**
   * Resource keys for the six column headers, in model order, with index 5 being importance.
   * getFilterPanel uses the first five as criteria labels, and COLUMN_CLASSES must keep the same
   * length and order.
   */
  public final static String[] COLUMN_KEYS =
    {"cr.se", "selectse.cat", "selectse.country", "selectse.language", "search.type", "search.importance"};
  /**
   * Returned by TableData.getColumnClass, parallel to COLUMN_KEYS; only the importance column is
   * Integer, and ImportanceRenderer casts its value to that type.
   */
  private final static Class[] COLUMN_CLASSES =
  {String.class, String.class, String.class, String.class, String.class, Integer.class};

  /**
   * Criteria indices as reported by the filter pane, following the AddCriteria order in
   * getFilterPanel; filterProperties uses the literal 4 for the type criterion. getDistinctValues
   * and selectByValue use a different numbering that starts at category.
   */
  private final static int CRITERIA_NAME = 0;
  private final static int CRITERIA_CATEGORY = 1;
  private final static int CRITERIA_COUNTRY = 2;
  private final static int CRITERIA_LANGUAGE = 3;
  
  public final static String SORT_BY_COLUMN_KEY = "SearchEngineSelection.SortByColumn";
  public final static String SORT_ORDER_KEY = "SearchEngineSelection.SortOrder";
  /**
   * Model index of the importance column, used when there is no project or the project has no
   * stored sort column.
   */
  public final static int DEFAULT_SORT_COLUMN = 5;

  /**
   * Row states held in SEProperties. Active and inactive both count as selected; removed engines
   * go into neither saved id list.
   */
  public static final int STATE_REMOVED = 0;
  public static final int STATE_ACTIVE = 1;
  public static final int STATE_INACTIVE = 2;

  private final ResourceBundle resources = Application.GetResourceBundle();
  /**
   * When true, applyChanges skips the removal confirmation and adds a default engine if no engine
   * ended up active.
   */
  private final boolean mandatory;

  /**
   * May be null; then sort and column widths are neither read nor saved, and applyChanges leaves
   * the project's selected engine id alone.
   */
  private Project project;

  // Saved Active search engines.
  private AbstractList savedActiveIds;
  // Saved Inactive search engines.
  private AbstractList savedInactiveIds;

  /**
   * Working copies of the caller's ids, updated by each edit path as row states change;
   * loadEngines reads them to pick initial states and updateSummary counts them.
   */
  private HashSet activeIdSet, inactiveIdSet;

  // All available search engines.
  private final Collection allEngines;

  private JTable table;
  private TableData tableData;
  /**
   * One row per registered engine, built by loadEngines. tableData holds only the filtered subset
   * of these same objects, so a state change on a table row is seen here too.
   */
  private ArrayList engineProperties;
  private JCheckBox selectedOnlyBox;
  private JComboBox statusCombo;
  private JLabel summaryLabel;
  private JButton multiSelectButton;
  /**
   * Shared by table construction, header clicks, refreshTable and HeaderRenderer, so the row order
   * and the header icon read the same column and direction.
   */
  private SortComparator sortComparator;
  // True when an engine was activated or added.
  private boolean modified = false;

  // Selection Filter component
  private FilterComponent filterPane;
  /**
   * Set by saveColumnState when the sort column or direction differs from what the project had
   * stored; read through isSortChanged.
   */
  private boolean sortChanged = false;

  private JButton requestButton;
  private ContextHelp2 contextHelp;
  /**
   * Endpoint that sendRequest posts the new-engine request form to.
   */
  private String requestUrl = "http://www.seupdates.example/updates/newse.php";

  /**
   * The two lists belong to the caller; storeSelection clears and refills them, so the caller
   * reads the result from them afterwards. The label is created here because createSearchBar calls
   * updateSummary before createControlPanel places the label.
   */
  public SelectSearchEngines(Project project, ArrayList selectedSE, ArrayList inactiveSE, boolean mandatory)
  {
    this.project = project;
    this.mandatory = mandatory;
    savedInactiveIds = inactiveSE;
    savedActiveIds = selectedSE;

    allEngines = SearchEngineRegistry.getInstance().getAllEngines();
    activeIdSet = new HashSet();
    activeIdSet.addAll(savedActiveIds);
    inactiveIdSet = new HashSet();
    inactiveIdSet.addAll(savedInactiveIds);
    summaryLabel = new JLabel();
  }

  /**
  * Filter search engine properties as selection criteria
  *
  * @param selectedOnly Show only engines selected.
  * @param selectionType Active selected types:<br>
  * <ul>
  *   <li> 0 for combination of active/inactive</li>
  *   <li> 1 for active search engines.</li>
  *   <li> 2 for inactive search engines.</li>
  * </ul>
  *
  * @param filterPane text filter and criteria, may be null
  *
  * @return arraylist that contains filtered properties
  */
  private ArrayList filterProperties(boolean selectedOnly, int selectionType, FilterComponent filterPane)
  {
    ArrayList filteredProperties = new ArrayList();

    // With empty filter text, or with no pane at all, only matchesFilter decides; createTablePane
    // relies on this for its first, unfiltered load.
    String filter = "";
    int criteria = 0;

    if (filterPane != null) {
      filter = filterPane.GetFilterText();
      criteria = filterPane.GetSelectedCriteria();
    }

    for (Iterator it = engineProperties.iterator(); it.hasNext();)
    {
      SEProperties prop = (SEProperties) it.next();

      // First filter by text
      if (filter == null || filter.length() == 0)
      {
        if (matchesFilter(selectedOnly, selectionType, prop))
          filteredProperties.add(prop);
        continue;
      }

      filter = filter.toLowerCase();

      boolean matches = false;
      // The criteria index picks which displayed value the pane's text is matched against. For
      // example, criteria 2 compares each row's localized country name, lowercased. A criteria
      // outside 0 to 4 leaves matches false, so no row passes.
      switch (criteria)
      {
        case CRITERIA_NAME:
        {
          if (ReportUtils.matchesExtendedFilter(filterPane, prop.getDisplayName().toLowerCase()))
            matches = true;
          break;
        }
        case CRITERIA_CATEGORY:
        {
          if (ReportUtils.matchesExtendedFilter(filterPane, prop.getCategory().toLowerCase()))
            matches = true;
          break;
        }
        case CRITERIA_COUNTRY:
        {
          if (ReportUtils.matchesExtendedFilter(filterPane, prop.getCountry().toLowerCase()))
            matches = true;
          break;
        }
        case CRITERIA_LANGUAGE:
        {
          if (ReportUtils.matchesExtendedFilter(filterPane, prop.getLanguage().toLowerCase()))
            matches = true;
          break;
        }
        case 4: // Type
        {
          if (ReportUtils.matchesExtendedFilter(filterPane, getLocaleLabel(prop).toLowerCase()))
            matches = true;
          break;
        }
      }

      if (!matches)
        continue;

      // Rows that match the text still have to pass the same state filter that applies when the
      // text is empty.
      if (!matchesFilter(selectedOnly, selectionType, prop))
        continue;

      filteredProperties.add(prop);
    }
    return filteredProperties;
  }

  /**
  * Loads the properties of all known search engines with their state: removed, active or inactive.
  */
  private void loadEngines()
  {
    // Rebuilt from scratch, so earlier row objects and their edits are dropped; createTablePane is
    // the caller shown here.
    engineProperties = new ArrayList();

    Collection engines = SearchEngineRegistry.getInstance().getEngineKeys();
    for (Iterator it = engines.iterator(); it.hasNext();)
    {
      String key = (String) it.next();
      // The id is the key's hash code, so the ids in the caller's lists are matched against that
      // value.
      Integer id = IntegerUtils.valueOf(key.hashCode());
      ISearchEngine se = SearchEngineRegistry.getInstance().getEngine(key);
      // Skip keys without an engine
      if (se == null)
        continue;

      // Inactive is tested last, so an id found in both sets ends up inactive, and an id found in
      // neither stays removed.
      int state = STATE_REMOVED;
      if (isActiveId(id))
        state = STATE_ACTIVE;

      if (isInactiveId(id))
        state = STATE_INACTIVE;
      // With no stored info for the id, a new SearchEngineInfo is built from the key, so every key
      // that has an engine still gets a row.
      SearchEngineInfo seinfo = Application.GetSearchEngine(id);
      if (seinfo == null)
      {
        System.out.println("Spawned=" + key);
        seinfo = new SearchEngineInfo((String) key);
      }
      // Only the first country and the first language the engine reports are kept; SEProperties
      // turns these raw codes into localized names.
      engineProperties.add(new SEProperties(seinfo, se.GetDisplayName((String) key), se.GetCountry((String) key)[0], se.GetLanguage((String) key)[0], se.GetCategory((String) key), state));
    }
  }

  /**
   * True only after applyChanges, on a non-mandatory panel, saw an engine go from inactive or
   * removed to active.
   */
  public boolean isModified() {
    return modified;
  }

  /**
  *  retrieves what changes in engineProperties are made by the user.
  */
  @SuppressWarnings("unchecked")
  public boolean applyChanges()
  {
    // The wait cursor covers the whole apply and is reset on both return paths.
    UserInterface.getMainWindow().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    boolean confirmed = false;
    
    if (!mandatory)
    {
      for (Iterator it = engineProperties.iterator(); it.hasNext();)
      {
        SEProperties property = (SEProperties) it.next();

        // One confirmation covers all removals. The dialog appears for the first row that is
        // removed now but was not removed at load, and confirmed stops any further prompt. Any
        // answer but yes returns false before storeSelection, so nothing is saved.
        if (property.isRemoved() && property.stateChanged() && !confirmed)
        {
          if (JOptionPane.showConfirmDialog(UserInterface.getMainWindow(), Messages.getString(resources, "remse.warning"), Messages.getString(resources, "remse.title"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
          {
            UserInterface.getMainWindow().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            return false;
          } else
          {
            UserInterface.getMainWindow().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            confirmed = true;
          }
        }

        // Activation means inactive to active; adding means removed to active. Other changes leave
        // modified false.
        if (property.hasBeenActivated() || property.hasBeenAdded())
          modified = true;

      }
    }
    
    // The lists are refilled before the checks below, which read their new sizes.
    storeSelection();

    // Check if there any search engines selected.
    if (mandatory && savedActiveIds.size() == 0)
      savedActiveIds.add(IntegerUtils.valueOf(Application.GetSearchEngineID("Google")));
    // Example: on a non-mandatory panel where the user removed every engine, savedActiveIds is
    // empty, so the project's selected engine id becomes -1. In mandatory mode the default engine
    // added above keeps the size above zero.
    if (savedActiveIds.size() == 0 && project != null) 
      project.SetSelectedSEID(-1);
    
    // Sort and width state is saved after the selection, and this call also sets sortChanged.
    saveColumnState();
    
    UserInterface.getMainWindow().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    
    return true;
  }

  /**
   *  Store active and inactive search engines by search engine id.
   */
  public void storeSelection()
  {
    // The caller's lists are refilled, not appended to, so no id is duplicated or left stale.
    savedActiveIds.clear();
    savedInactiveIds.clear();
    ArrayList modifiedSEs = null;
    for (Iterator it = engineProperties.iterator(); it.hasNext();)
    {
      SEProperties property = (SEProperties) it.next();
      Integer id = IntegerUtils.valueOf(property.GetID());

      // Removed rows are added to neither list.
      if (property.getSelected() == STATE_ACTIVE)
        savedActiveIds.add(id);
      else if (property.getSelected() == STATE_INACTIVE)
        savedInactiveIds.add(id);

      SearchEngineInfo seinfo = Application.GetSearchEngine(id);
      boolean propertyModified = false;
      // When Application already has info for the id, the comparison runs before CopyProps writes
      // the row's values into it; after the copy the two would compare equal and the change would
      // be missed.
      if (seinfo == null) 
      {
        seinfo = new SearchEngineInfo(property);
        propertyModified = !property.equals(seinfo);
      } else {
        propertyModified = !property.equals(seinfo);
        seinfo.CopyProps(property);
      }
        
      if (modifiedSEs == null)
        modifiedSEs = new ArrayList();

      if (propertyModified)
        modifiedSEs.add(seinfo);
    }
    // Only engine infos whose properties differed from their row are handed to storage.
    Application.GetStorage().storeSearchEngines(modifiedSEs);
  }

  /**
  * Persists selection / unselection of searchengines or importance.
  * <br>Changes are saved inside a project.
  * <br>Changes are applied within the application.
  */
  public void persistChanges()
  {
    // The same save steps as applyChanges, without the confirmation, the cursor or the mandatory
    // default, and with column state saved first.
    saveColumnState();
    storeSelection();
  }

  public JPanel getFilterPanel()
  {
    // Created once and then reused, so every caller shares the pane whose FilterData callback
    // refreshes the table.
    if (filterPane != null)
      return filterPane;

    filterPane = new FilterComponent(resources);

    filterPane.SetSubMenusVisible(!DisplayUtil.disablesSubMenus());

    // Five criteria in column order, name through type, so the pane's selected index lines up with
    // the switch in filterProperties; importance is not offered as a criterion.
    filterPane.AddCriteria(Messages.getString(resources, COLUMN_KEYS[0]), null);
    filterPane.AddCriteria(Messages.getString(resources, COLUMN_KEYS[1]), null);
    filterPane.AddCriteria(Messages.getString(resources, COLUMN_KEYS[2]), null);
    filterPane.AddCriteria(Messages.getString(resources, COLUMN_KEYS[3]), null);
    filterPane.AddCriteria(Messages.getString(resources, COLUMN_KEYS[4]), null);

    filterPane.SetSelectedIndex(0, 0);
    return filterPane;
  }

  public JPanel createSearchBar()
  {
    // Filter settings panel
    JPanel searchBar = new JPanel();
    searchBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
    
    // Opens the new-engine request dialog, starting with empty fields.
    requestButton = new JButton(Messages.getString("se.select.request"));
    requestButton.addActionListener(new RequestButtonListener());
    searchBar.add(requestButton);

    JPanel filterPanel = getFilterPanel();
    searchBar.add(filterPanel);

    // Components are added first and the layout is set afterwards, so their constraints are
    // registered directly on the layout. The filter stretches at grid x 0, and the button keeps
    // its size at x 1 with a 4-pixel left gap.
    GridBagLayout layout = new GridBagLayout();
    searchBar.setLayout(layout);

    GridBagConstraints gridbag = new GridBagConstraints();
    gridbag.gridwidth = 1;
    gridbag.weightx = 1.0;
    gridbag.gridx = 0;
    gridbag.gridy = 0;
    gridbag.fill = GridBagConstraints.HORIZONTAL;
    layout.addLayoutComponent(filterPanel, gridbag);

    gridbag.gridwidth = 1;
    gridbag.weightx = 0.0;
    gridbag.gridx = 1;
    gridbag.gridy = 0;
    gridbag.fill = GridBagConstraints.NONE;
    gridbag.insets = new Insets(0, 4, 0, 0);
    layout.addLayoutComponent(requestButton, gridbag);
    
    // Set message.
    updateSummary();

    return searchBar;
  }

  public JPanel createMainPanel()
  {
    JPanel panel = new JPanel(new GridBagLayout());
    panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    GridBagConstraints gridbag = new GridBagConstraints();
    gridbag.fill = GridBagConstraints.HORIZONTAL;

    // The search bar is built first; this creates the filter pane that filterProperties reads.
    panel.add(createSearchBar(), gridbag);

    gridbag.anchor = GridBagConstraints.WEST;

    // Loads all engine rows and builds the table. This must happen before applyChanges or
    // storeSelection, which walk engineProperties.
    CustomScrollPane tablePane = createTablePane();

    gridbag.gridx = 0;
    gridbag.gridy = 1;
    gridbag.gridwidth = 1;
    gridbag.gridheight = 1;
    gridbag.weightx = 1.0;
    gridbag.weighty = 1.0;
    gridbag.fill = GridBagConstraints.BOTH;
    panel.add(tablePane, gridbag);
    tablePane.setFocusable(true);

    // Creates selectedOnlyBox and statusCombo; refreshTable reads both, so no refresh may run
    // before this step.
    JPanel buttonPanel = createControlPanel();

    gridbag.gridx = 0;
    gridbag.gridy = 3;
    gridbag.gridwidth = 1;
    gridbag.gridheight = 1;
    gridbag.weightx = 1.0;
    gridbag.weighty = 0.0;
    // Only the table row has weighty 1, so the table takes all extra height while the controls
    // keep theirs.
    gridbag.fill = GridBagConstraints.HORIZONTAL;
    panel.add(buttonPanel, gridbag);

    return panel;
  }

  public void editProperties(SEProperties property)
  {
    // GetName is the engine's registry key, used both for the lookup and for the page options.
    String id = property.GetName();
    Integer searchenginId = IntegerUtils.valueOf(property.GetID());
    ISearchEngine se = SearchEngineRegistry.getInstance().getEngine(id);
    // Page options come only from engines that implement ISearchEngine3; for others the dialog
    // gets null.
    int pages[] = null;
    if (se instanceof ISearchEngine3) {
      pages = ((ISearchEngine3) se).GetPageOptions(id);
    }
    final SEPropertiesDialog dialog = new SEPropertiesDialog(property, pages);
    dialog.showDialog(se.GetDisplayName(id), IntegerUtils.valueOf(property.GetID()));

    // A null result means the dialog produced no properties, and the row is left as it was.
    SEProperties prop = dialog.buildProperties();
    if(prop == null)
      return;

    // Copies the state and base properties but keeps the load-time state, so stateChanged and
    // hasBeenAdded still compare against the original.
    property.Copy(prop);
    
    // The id sets follow the new state. For example, switching an active engine to inactive moves
    // its id from the active set to the inactive set, and the summary then shows one fewer active
    // engine and one more inactive.
    if (property.getSelected() == STATE_ACTIVE)
    {
      activeIdSet.add(searchenginId);
      inactiveIdSet.remove(searchenginId);
    } else if (property.getSelected() == STATE_INACTIVE)
    {
      inactiveIdSet.add(searchenginId);
      activeIdSet.remove(searchenginId);
    } else if (property.getSelected() == STATE_REMOVED)
    {
      activeIdSet.remove(searchenginId);
      inactiveIdSet.remove(searchenginId);
    }

    refreshTable();
    updateSummary();
  }

  private JPanel createStatusPanel()
  {
    JPanel panel = new JPanel();
    selectedOnlyBox = new JCheckBox(Messages.getString(resources, "se.select.showselectiononly"));
    statusCombo = new JComboBox();
    // Disabled until the show-selection box is ticked, because its index only matters when
    // selectedOnly is true in matchesFilter.
    statusCombo.setEnabled(false);
    statusCombo.addItem(Messages.getString(resources, "kw.analysis.all"));
    statusCombo.addItem(Messages.getString(resources, "option.active"));
    statusCombo.addItem(Messages.getString(resources, "option.inactive"));
    statusCombo.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            // The refresh is queued on the event thread instead of running inside the listener.
            SwingUtilities.invokeLater(new Runnable()
              {
                public void run()
                {
                  refreshTable();
                }
              });
          }
        });
    panel.add(selectedOnlyBox);
    panel.add(statusCombo);
    GridBagLayout layout = new GridBagLayout();
    panel.setLayout(layout);
    GridBagConstraints gridbag = new GridBagConstraints();
    gridbag.gridx = 0;
    gridbag.gridy = 0;
    layout.addLayoutComponent(selectedOnlyBox, gridbag);
    gridbag.gridx = 1;
    gridbag.gridy = 0;
    layout.addLayoutComponent(statusCombo, gridbag);
    return panel;
  }

  private JPanel createFilterPanel()
  {
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints gridbag = new GridBagConstraints();
    gridbag.gridx = 0;
    gridbag.gridy = 0;
    gridbag.gridwidth = 1;
    gridbag.gridheight = 1;
    gridbag.weightx = 1.0;
    gridbag.weighty = 1.0;
    gridbag.anchor = GridBagConstraints.WEST;
    panel.add(createStatusPanel(), gridbag);

    // Keeps the combo enabled only while the box is ticked, and rebuilds the filtered rows.
    selectedOnlyBox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {

        statusCombo.setEnabled(selectedOnlyBox.isSelected());
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            refreshTable();
          }
        });
      }
    });
    return panel;
  }

  /**
   * Creates the multi-select popup panel.
   * */
  private JPanel createMultiSelectPanel()
  {
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints gridbag = new GridBagConstraints();

    multiSelectButton = new JButton(Messages.getString(resources, "multiple.selection"));
    multiSelectButton.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent ae)
          {
            JComponent button = (JComponent) ae.getSource();
            final JPopupMenu popup = new JPopupMenu();

            // These actions use their no-argument constructors, so they affect every row now shown
            // rather than only the highlighted ones.
            popup.add(new SelectAllAction());
            popup.add(new DeselectAllAction());
            popup.add(new InvertAction());

            popup.addSeparator();

            final JMenu selectMenu = new JMenu(Messages.getString("button.select"));
            // The Select submenus are rebuilt each time the menu opens, and each one fills its
            // list only when it opens, so the values reflect the current filter; removeAll keeps
            // reopening from adding duplicate submenus.
            selectMenu.addMenuListener(new MenuSelectListener() {

              public void menuSelected(MenuEvent arg0)
              {
                selectMenu.removeAll();

                final JMenu categoryMenu = new JMenu(Messages.getString("selectse.cat"));
                categoryMenu.addMenuListener(new MenuSelectListener() {
                  public void menuSelected(MenuEvent arg0)
                  {
                    // 0 to 3 here follow the getDistinctValues and selectByValue numbering:
                    // category, country, language, type.
                    populateSubMenu(categoryMenu, 0, popup);
                  }
                });
                selectMenu.add(categoryMenu);

                final JMenu countryMenu = new JMenu(Messages.getString("selectse.country"));
                countryMenu.addMenuListener(new MenuSelectListener() {
                  public void menuSelected(MenuEvent arg0)
                  {
                    populateSubMenu(countryMenu, 1, popup);
                  }
                });
                selectMenu.add(countryMenu);

                final JMenu languageMenu = new JMenu(Messages.getString("selectse.language"));
                languageMenu.addMenuListener(new MenuSelectListener() {
                  public void menuSelected(MenuEvent arg0)
                  {
                    populateSubMenu(languageMenu, 2, popup);
                  }
                });
                selectMenu.add(languageMenu);

                final JMenu typeMenu = new JMenu(Messages.getString("search.type"));
                typeMenu.addMenuListener(new MenuSelectListener() {
                  public void menuSelected(MenuEvent arg0)
                  {
                    populateSubMenu(typeMenu, 3, popup);
                  }
                });
                selectMenu.add(typeMenu);
              }
            });
            popup.add(selectMenu);

            popup.show(button, button.getX(), button.getY());
          }
        });

    gridbag.gridx = 0;
    gridbag.gridy = 0;
    gridbag.gridwidth = 1;
    gridbag.gridheight = 1;
    gridbag.weightx = 1.0;
    gridbag.weighty = 1.0;
    gridbag.fill = GridBagConstraints.NONE;
    panel.add(multiSelectButton, gridbag);

    return panel;
  }

  private void populateSubMenu(JMenu popup, final int criteria, final JPopupMenu mainPopup)
  {
    // Values come only from rows currently in the table, sorted.
    ArrayList valuesList = getDistinctValues(criteria);

    popup.removeAll();

    final JList values = new JList();

    values.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    values.setListData(new Vector(valuesList));
    values.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        // Only a double click acts; a single click just highlights a value.
        if (e.getClickCount() != 2)
          return;
        selectByValue(criteria, (String) values.getSelectedValue());
        // Hides the whole multi-select popup, not just this submenu.
        mainPopup.setVisible(false);
      }
    });

    JScrollPane scroll = new JScrollPane(values);
    popup.add(scroll);
  }

  private JPanel createControlPanel()
  {
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints gridbag = new GridBagConstraints();
    
    gridbag.gridx = 0;
    gridbag.gridy = 0;
    gridbag.gridwidth = 1;
    gridbag.gridheight = 1;
    gridbag.weightx = 1.0;
    gridbag.weighty = 1.0;
    gridbag.fill = GridBagConstraints.HORIZONTAL;
    // Left cell holds the show-selection box and state combo, right cell the multi-select button;
    // the summary label spans both columns on the next row.
    panel.add(createFilterPanel(), gridbag);

    gridbag.gridx = 1;
    gridbag.gridy = 0;
    gridbag.gridwidth = 1;
    gridbag.gridheight = 1;
    gridbag.weightx = 1.0;
    gridbag.weighty = 1.0;
    gridbag.fill = GridBagConstraints.NONE;
    gridbag.insets = new Insets(2, 2, 2, 2);
    panel.add(createMultiSelectPanel(), gridbag);

    gridbag.gridy++;
    gridbag.gridx = 0;
    gridbag.gridwidth = 2;
    panel.add(summaryLabel, gridbag);

    return panel;
  }
  
  private void refreshTable() {
    // Widths are captured before the data reload and reapplied afterwards, so the user's column
    // layout is kept.
    JTableHeader hdr = table.getTableHeader();
    int cols = hdr.getColumnModel().getColumnCount();
    int[] widths = new int[cols];
    for (int i = 0; i < cols; i++)
    {
      widths[i] = hdr.getColumnModel().getColumn(i).getWidth();
    }
    // The combo index becomes selectionType: 0 for all selected, 1 for active, 2 for inactive, as
    // matchesFilter expects.
    final ArrayList filteredProperties = filterProperties(selectedOnlyBox.isSelected(), statusCombo.getSelectedIndex(), filterPane);
    tableData.SetData(filteredProperties);
    // Sorted before the change event fires, so the table paints the rows already in order.
    tableData.Sort(sortComparator);
    tableData.fireTableDataChanged();
    table.getColumnModel().getColumn(0).setCellRenderer(new SECellRenderer());
    // Restore column layout.
    for (int i = 0; i < cols; i++)
    {
      hdr.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
    }
  }

  private void updateSummary() {
    // Total counts every registered engine regardless of filters, and selected is active plus
    // inactive. Example: 40 engines with 5 active and 3 inactive show 40, 8, 5 and 3, each
    // followed by its localized label.
    final int total = allEngines.size();
    final int active = activeIdSet.size(), inactive = inactiveIdSet.size();
    summaryLabel.setText(total + " " + Messages.getString(resources, "se.select.total") 
      + ", " + (active + inactive) + " " + Messages.getString(resources, "se.select.selected")
      + ", " + active + " " + Messages.getString(resources, "se.select.active")
      + ", " + inactive + " " + "" + Messages.getString(resources, "se.select.inactive"));
  }
  
  public CustomScrollPane createTablePane()
  {
    // Defaults are the importance column with the ascending flag true; a project overrides both
    // from its storage.
    int sortColumn = DEFAULT_SORT_COLUMN;
    boolean sortOrder = true;
    if (project != null) {
      ProjectStorage profile = project.GetStorage();
      sortColumn = profile.getInt(SORT_BY_COLUMN_KEY, DEFAULT_SORT_COLUMN);
      sortOrder = profile.getBoolean(SORT_ORDER_KEY, true);
    }
    sortComparator = new SortComparator();
    sortComparator.sortBy(sortColumn);
    sortComparator.setAscending(sortOrder);

    // Rows must exist before the first filter; the false flag and the null pane keep every loaded
    // engine.
    loadEngines();
    ArrayList filteredProperties = filterProperties(false, 0, null);
    tableData = new TableData();
    tableData.SetData(filteredProperties);
    tableData.Sort(sortComparator);
    table = new JTable(tableData);
    // Show the query url of the hovered search engine as tooltip.
    table.addMouseMotionListener(new MouseMotionListener() {
      // Keep it in memory, once instantiated.
      private SearchEngineRegistry registry = SearchEngineRegistry.getInstance();
      public void mouseMoved(MouseEvent e) {
        Point p = e.getPoint();
        if (p == null)
          return;
        // Only model column 0 gets a tooltip; any other column clears it.
        int col = table.convertColumnIndexToModel(table.columnAtPoint(p));
        int row = table.rowAtPoint(p);
        if (col > 0) {
          table.setToolTipText(null);
          return;
        }
        TableData data = (TableData) table.getModel();
        SEProperties prop = (SEProperties) data.GetRow(row);
        // A row of -1 or past the end yields null from GetRow and clears the tooltip.
        if (prop == null) {
          table.setToolTipText(null);
          return;
        }
        String key = prop.GetName();
        String tooltip = "";
        ISearchEngine se = registry.getEngine(key);
        // An empty query at offset 0 gives the engine's base query URL for display; ISearchEngine4
        // engines supply it through GetQueryURL1.
        Query query = new Query("");
        try {
          URL url = null;
          if (se instanceof ISearchEngine4)
            url = ((ISearchEngine4) se).GetQueryURL1(query, 0, key);
          else
            url = se.GetQueryURL(query, 0, key);
          if (url != null)
            tooltip = url.toString();
        } catch (MalformedURLException e1) {
          tooltip = "";
        } catch (UnsupportedEncodingException e1) {
          tooltip = "";
        }
        table.setToolTipText(tooltip);
      }
      public void mouseDragged(MouseEvent e) {
      }
    });
    table.setShowVerticalLines(false);
    // Not focusable, so keyboard focus goes to the scroll pane, which createMainPanel makes
    // focusable.
    table.setFocusable(false);
    table.addMouseListener(new TableMouseListener());

    // Column 0 shows the icon, checkbox and name; column 5 shows the importance description.
    table.getColumnModel().getColumn(0).setCellRenderer(new SECellRenderer());
    table.getColumnModel().getColumn(5).setCellRenderer(new ImportanceRenderer());
    JTableHeader hdr = table.getTableHeader();
    hdr.setDefaultRenderer(new HeaderRenderer());
    hdr.addMouseListener(new HeaderClickListener());

    TableColumn column;
    int width;
    int cols = hdr.getColumnModel().getColumnCount();
    // View and model order still coincide here, so index i is both. Column 0 gets 100 pixels more
    // than its default width; when a project exists, a width stored under COLUMN_WIDTH_KEY plus i
    // replaces that default.
    for (int i = 0; i < cols; i++)
    {
      column = hdr.getColumnModel().getColumn(i);
      width = column.getWidth();
      if (i == 0) width += 100;
      if (project != null)
        width = project.GetStorage().getInt(COLUMN_WIDTH_KEY + i, width);
      column.setPreferredWidth(width);
    }

    final CustomScrollPane tableScroll = new CustomScrollPane(table);
    tableScroll.setBorder(SingleBevelBorder.CreateLowered());
    return tableScroll;
  }

  /**
   * get what distinct values per column, using the provided criteria.
   *
   * @param criteria 0 for category, 1 for country, 2 for language, 3 for search type
   * @return List of distinct value entries.
   */
  public ArrayList getDistinctValues(int criteria)
  {
    // The set drops duplicates; the list is then sorted in natural String order.
    HashSet uniqueValues = new HashSet();

    String value = null;
    SEProperties prop = null;

    // Reads tableData, so only rows that pass the current filters contribute values.
    for (int index = 0; index < tableData.getRowCount(); index++)
    {
      prop = (SEProperties) tableData.GetRow(index);
      switch (criteria)
      {
        case 0:
          value = prop.getCategory();
          break;
        case 1:
          value = prop.getCountry();
          break;
        case 2:
          value = prop.getLanguage();
          break;
        case 3:
          value = getLocaleLabel(prop);
          break;
        // An unknown criteria skips every row, giving an empty list.
        default:
          continue;
      }

      uniqueValues.add(value);
    }

    ArrayList sortedList = new ArrayList(uniqueValues);
    Collections.sort(sortedList);

    return sortedList;
  }

  /**
   *  select by a value from the specified criteria.
   *
   * @param criteria Table column that contains the value
   * @param value selection value.
    *
   */
  public void selectByValue(int criteria, String value)
  {
    SEProperties prop = null;

    // Only rows in the current table are considered, and only removed rows change; an active or
    // inactive row with the value keeps its state.
    for (int index = 0; index < tableData.getRowCount(); index++)
    {
      prop = (SEProperties) tableData.GetRow(index);

      switch (criteria)
      {
      case 0:
        if (prop.getCategory().equals(value) && !prop.isSelected())
          prop.setSelected(STATE_ACTIVE);
        break;
      case 1:
        if (prop.getCountry().equals(value) && !prop.isSelected())
          prop.setSelected(STATE_ACTIVE);
        break;
      case 2:
        if (prop.getLanguage().equals(value) && !prop.isSelected())
          prop.setSelected(STATE_ACTIVE);
        break;
      case 3:
        if (getLocaleLabel(prop).equals(value) && !prop.isSelected())
          prop.setSelected(STATE_ACTIVE);
        break;
      }
    }
    // Repaints the rows in place; the filtered row set is not rebuilt.
    tableData.fireTableDataChanged();
  }

  private void saveColumnState() {
    if (project != null) {
      ProjectStorage ps = project.GetStorage();
      // Compared with the stored values before they are overwritten below; doing the writes first
      // would always report no change.
      sortChanged = ps.getInt(SORT_BY_COLUMN_KEY, DEFAULT_SORT_COLUMN) != sortComparator.getSortColumn();
      sortChanged = sortChanged || ps.getBoolean(SORT_ORDER_KEY, true) != sortComparator.isAscending();
      
      ps.setInt(SORT_BY_COLUMN_KEY, sortComparator.getSortColumn());
      ps.setBoolean(SORT_ORDER_KEY, sortComparator.isAscending());

      JTableHeader hdr = table.getTableHeader();
      int cols = hdr.getColumnModel().getColumnCount();
      // The loop runs over model indices: for model column i, its view position is found and the
      // current width saved under key i. This matches how createTablePane reads widths back while
      // view and model order coincide.
      for (int i = 0; i < cols; i++) {
        int col = table.convertColumnIndexToView(i);
        TableColumn column = hdr.getColumnModel().getColumn(col);
        project.GetStorage().setInt(COLUMN_WIDTH_KEY + i, column.getWidth());
      }
    }
  }
  
  /**
   * Evaluates the property based on two filtering criterias:<br>
   * 1. select only SE selected.
   * 2. selection type: 0 for combination of active/inactive.
    * 1 for active search engines.
    * 2 for inactive search engines.
   */
  private boolean matchesFilter(boolean selectedOnly, int selectionType, SEProperties prop)
  {
    // shall this property go through the filters
    boolean selectedProp = false;

    //if selected only criteria is selected
    boolean activeProp = (prop.getSelected() == STATE_ACTIVE);
    boolean inactiveProp = (prop.getSelected() == STATE_INACTIVE);

    // selectionType decides which selected states count.
    switch (selectionType) {
      case 0: // Any from active/inactive
        selectedProp = (activeProp || inactiveProp );
        break;
      case 1: // Only active search engines
        selectedProp = activeProp;
        break;
      case 2: // Only inactive search engines
        selectedProp = inactiveProp;
        break;
    }

    // The state filter applies only when selectedOnly is true; otherwise every row passes.
    // Example: selectedOnly true with type 2 keeps only inactive rows, while selectedOnly false
    // also keeps removed rows.
    if (selectedOnly)
    {
      if (selectedProp)
        return true;
      else
        return false;
    }
    
    return true;
  }

  /**
   * Returns if a search engine Id is active.
   */
  private boolean isActiveId(Integer id) {
    return activeIdSet.contains(id);
  }

  /**
   * Returns if a search engine Id is inactive.
   */
  private boolean isInactiveId(Integer id) {
    return inactiveIdSet.contains(id);
  }

  /**
   * Returns a string mentioning what entry is.
   */
  private String getLocaleLabel(SEProperties properties) {
    if (properties == null)
      return null;
    String locale = "";
    // The combined ".lang.cntr" marker is tested first because such a name also contains ".cntr"
    // and ".lang", and testing those first would pick the wrong label. That case fills the message
    // with "language, country" from getLanguageCountry; a name with none of the markers gets the
    // web search label.
    if (properties.GetName().indexOf(".lang.cntr") != -1)
      locale = Messages.getString(resources, "search.in.country.language", properties.getLanguageCountry());
    else if (properties.GetName().indexOf(".cntr") != -1)
      locale = Messages.getString(resources, "search.in.country.language", properties.getCountry());
    else if (properties.GetName().indexOf(".lang") != -1)
      locale = Messages.getString(resources, "search.in.country.language", properties.getLanguage());
    else
      locale = Messages.getString(resources, "seoption.websearch");
    return locale;
  }

  public ContextHelp2 GetContextHelp()
  {
    // Built on the first request and cached afterwards.
    if (contextHelp != null)
      return contextHelp;
    contextHelp = new ContextHelp2();
    contextHelp.addItem(ContextHelp.create("project-settings-se", null));
    contextHelp.addItem(ContextHelp.create("project-settings-se1", null));
    contextHelp.addItem(ContextHelp.create("project-settings-se2", null));
    return contextHelp;
  }

  public boolean isSortChanged()
  {
    // Only set by saveColumnState, so it stays false until applyChanges or persistChanges has run.
    return sortChanged;
  }
  
  public IntHashSet getSelectedIds() {
    // Walks all loaded rows, not just those shown, and collects the ids of both active and
    // inactive engines.
    IntHashSet ids = new IntHashSet();
    for (Iterator it = this.engineProperties.iterator(); it.hasNext(); ) {
      SEProperties prop = (SEProperties) it.next();
      if (prop.getSelected() == STATE_INACTIVE || prop.getSelected() == STATE_ACTIVE)
        ids.add(IntegerUtils.valueOf(prop.GetID()));
    }
    return ids;
  }
  
  public IntHashSet getInactiveIds() {
    IntHashSet ids = new IntHashSet();
    for (Iterator it = this.engineProperties.iterator(); it.hasNext(); ) {
      SEProperties prop = (SEProperties) it.next();
      // 2 is STATE_INACTIVE; only inactive rows are collected, from all loaded rows.
      if (prop.getSelected() == 2)
        ids.add(IntegerUtils.valueOf(prop.GetID()));
    }
    return ids;
  }
  
  /**
   * @return search engine properties if found, null otherwise
   */
  public SEProperties findProperties(int Id)
  {
    // Searches only the rows now in the table model, so an engine hidden by the filters yields
    // null.
    TableData data = (TableData) table.getModel();
    for (int ind = 0; ind < data.getRowCount(); ind++) {
      SEProperties prop = (SEProperties) data.GetRow(ind);
      if (prop.GetID() == Id)
        return prop;
    }
    return null;
  }
  
  public void sendRequest(String url, String comments) {
    String[] input = showRequestDialog(url, comments);
    // A null result means the dialog was not confirmed with OK.
    if (input == null)
      return;
    url = input[0];
    comments = input[1];
    // An empty address ends quietly and nothing is sent.
    if (url.length() == 0)
      return;
    // If either field is over 100 characters, a warning is shown and the method calls itself to
    // reopen the dialog, prefilled with what was typed. It repeats until the input fits or the
    // dialog is cancelled.
    if (url.length() > 100)
    {
      JOptionPane.showMessageDialog(UserInterface.getMainWindow(), Messages.getString("se.request.warning"), Messages.getString("warning"), JOptionPane.WARNING_MESSAGE);
      sendRequest(url, comments);
      return;
    }
    if (comments.length() > 100)
    {
      JOptionPane.showMessageDialog(UserInterface.getMainWindow(), Messages.getString("se.request.warning1"), Messages.getString("warning"), JOptionPane.WARNING_MESSAGE);
      sendRequest(url, comments);
      return;
    }
    OutputStreamWriter wr = null;
    BufferedReader rd = null;
    try
    {
      String lic = null;
      // The user id is sent only for a non-anonymous user. The address, comments and email are
      // URL-encoded as UTF-8 form fields joined with "&".
      if (!FeatureFlags.isAnonymous())
        lic = FeatureFlags.getUserId();
      String email = FeatureFlags.getUserEmail();
      StringBuffer data = new StringBuffer();
      data.append("src=" + URLEncoder.encode(url, "UTF-8"));
      data.append("&comments=" + URLEncoder.encode(comments, "UTF-8"));
      if (lic != null)
        data.append("&id=" + lic);
      data.append("&email=" + URLEncoder.encode(email, "UTF-8"));
      
      URL url1 = new URL(requestUrl);
      URLConnection conn = url1.openConnection();
      // setDoOutput makes the connection send the form as the request body; for an HTTP URL this
      // turns the request into a POST.
      conn.setDoOutput(true);
      wr = new OutputStreamWriter(conn.getOutputStream());
      wr.write(data.toString());
      wr.flush();
      
      // Get the response
      rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
      // Reading the response completes the exchange; its first line is read and discarded.
      rd.readLine();
    } catch(UnknownHostException uhe)
    {
      // An unknown host is logged as severe; any other failure is logged as info. Neither is shown
      // to the user in a dialog.
      AbstractApplication.log(Level.SEVERE, Messages.getString("se.request.error1"), uhe);
      return;
    } catch (Exception e)
    {
      AbstractApplication.log(Level.INFO, Messages.getString("se.request.error"), e);
      return;
    } finally {
      // Both streams are closed however the try ends, and close errors are ignored.
      if (wr != null)
        try { wr.close(); } catch (IOException e1) {}
      if (rd != null)
        try { rd.close(); } catch (IOException e) {}
    }
  }
  
  private String[] showRequestDialog(String url, String comments) {
    String[] objects = null;
    final JTextField tf = new JTextField();
    final JTextArea tareaOpt = new JTextArea();
    CustomScrollPane tareaScroll = new CustomScrollPane(tareaOpt);
    tareaScroll.setPreferredSize(new Dimension(300, 100));
    JPanel textPanel = new JPanel(new GridBagLayout());
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    textPanel.add(tareaScroll, gridBagConstraints);

    String txt = Messages.getString("se.request.text");

    JLabel label = new JLabel(Messages.getString("comments"));

    // The message array stacks the instruction text, the address field, the comments label and the
    // scrolled comments area inside the option pane.
    Object[] aobj = new Object[] {txt, tf, label, tareaScroll};
    JOptionPane pane = new JOptionPane(aobj, JOptionPane.INFORMATION_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, null, null);
    // With no custom options the pane's options are null, so indexOfOption falls back to the
    // Integer value the pane records for the pressed button.
    Object[] options = pane.getOptions();
    pane.setWantsInput(false);

    final JDialog dialog = pane.createDialog(UserInterface.getMainWindow(), Messages.getString("se.request.title"));

    // Prefilled text is fully selected so typing replaces it; this is how a retry from sendRequest
    // shows the rejected input.
    if (url != null) {
      tf.setText(url);
      tf.setSelectionStart(0);
      tf.setSelectionEnd(url.length());
    }
    if (comments != null ) {
      tareaOpt.setText(comments);
      tareaOpt.setSelectionStart(0);
      tareaOpt.setSelectionEnd(comments.length());
    }
    // The dialog from createDialog is modal, so setVisible blocks; the value is read after it
    // closes.
    dialog.setVisible(true);
    dialog.dispose();
    Object res = pane.getValue();

    int index = indexOfOption(res, options);

    // Index 0 is the OK option; any other outcome returns null.
    if (index == 0)
      objects = new String[] { tf.getText(), tareaOpt.getText() };
    return objects;
  }

  private static int indexOfOption(Object option, Object options[])  {
    // Example: with null options and an Integer 0 value from OK, the result is 0; a null value
    // gives -1. With a real options array, the index of the equal entry is returned, or -1 if none
    // matches.
    if (option == null)
      return -1;
    if (options == null) {
      if (option instanceof Integer) {
         return ((Integer) option).intValue();
      }
      return -1;
    }
    for (int i = 0, n = options.length; i < n; i++) {
      if (options[i].equals(option))
        return i;
    }
    return -1;
  }
  
  class RequestButtonListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      sendRequest("", "");
    }
  }
  
  /**
   * Leaves only menuSelected to implement; cancel and deselect do nothing.
   */
  public abstract class MenuSelectListener implements MenuListener
  {
    public void menuCanceled(MenuEvent e)
    {
    }

    public void menuDeselected(MenuEvent e)
    {
    }
  }

  /**
   * This class filters data for a table according a selected criteria.
   */
  class FilterComponent extends ExtendedFilterPane
  {
    public FilterComponent(ResourceBundle resources)
    {
      super(resources);
    }

    /**
    * This method is invoked by FilterComponent when criteria or text are changed.
    *
    */
    @Override
    public void FilterData()
    {
      // refreshTable also reads the box and combo, so the text filter and the state filter
      // combine.
      refreshTable();
    }
  }

  //  Open Properties Dialog from the table.

  class PropertiesAction extends AbstractAction {
    /**
     * The row captured when the popup was built; the edit acts on it even if the table selection
     * changes later.
     */
    private SEProperties mSE;
    PropertiesAction(SEProperties se) {
      this.putValue(NAME, Messages.getString(resources, "se.select.prop"));
      mSE = se;
    }
    public void actionPerformed(ActionEvent ae) {
      editProperties(mSE);
    }
  };

  // Invert the selection of all or only of the selected rows.

  class InvertAction extends AbstractAction {
    /**
     * False inverts every row shown; true inverts only the highlighted rows, as the table's
     * multi-row popup uses it.
     */
    boolean mOnlySelected;
    InvertAction() {
      this(false);
    }
    InvertAction(boolean onlySelected) {
      this.putValue(NAME, Messages.getString(resources, "se.select.invert"));
      mOnlySelected = onlySelected;
    }
    public void actionPerformed(ActionEvent ae) {
      TableData data = (TableData) table.getModel();
      SEProperties se;
      int m, index, state;
      if (mOnlySelected){
        int[] rows = table.getSelectedRows();
        for (index = 0; index < rows.length; index++)
          {
            m = rows[index];
            se = (SEProperties) data.GetRow(m);
            if(se == null)
              continue;
            state = se.getSelected();
            // Active and inactive both become removed, and removed becomes active. Example: rows
            // that are active, inactive and removed turn into removed, removed and active.
            se.setSelected((state ==  STATE_ACTIVE || state == STATE_INACTIVE) ? STATE_REMOVED : STATE_ACTIVE);
            // The id sets follow the new state: a newly active id joins the active set, and a
            // removed id leaves both sets.
            if (se.getSelected() == STATE_ACTIVE)
              activeIdSet.add(IntegerUtils.valueOf(se.GetID()));
            else if (se.getSelected() == STATE_REMOVED)
            {
              activeIdSet.remove(IntegerUtils.valueOf(se.GetID()));
              inactiveIdSet.remove(IntegerUtils.valueOf(se.GetID()));
            }
          }
      } else {
        int count = data.getRowCount();
        for (index = 0; index < count; index++)
          {
            se = (SEProperties) data.GetRow(index);
            if(se == null)
              continue;
            state = se.getSelected();
            se.setSelected((state ==  STATE_ACTIVE || state == STATE_INACTIVE) ? STATE_REMOVED : STATE_ACTIVE);
            if (se.getSelected() == STATE_ACTIVE)
              activeIdSet.add(IntegerUtils.valueOf(se.GetID()));
            else if (se.getSelected() == STATE_REMOVED)
            {
              activeIdSet.remove(IntegerUtils.valueOf(se.GetID()));
              inactiveIdSet.remove(IntegerUtils.valueOf(se.GetID()));
            }
          }
      }
      refreshTable();
      updateSummary();
    }
  };
  
  // SearchEngine-Deselect All/ DeselectSelected.

  class DeselectAllAction extends AbstractAction
  {
    boolean mOnlySelected = false;
    DeselectAllAction()
    {
      this(false);
    }
    DeselectAllAction(boolean onlySelected)
    {
      this.putValue(NAME, Messages.getString(resources, "reports.custom.deselect"));
      mOnlySelected = onlySelected;
    }
    /**
     * Marks the targeted rows removed and takes their ids out of both sets; rows hidden by the
     * filters are untouched.
     */
    public void actionPerformed(ActionEvent ae)
    {
      TableData data = (TableData) table.getModel();
      SEProperties se;
      int m, index;
      if (mOnlySelected)
      {
        int[] rows = table.getSelectedRows();
        for (index = 0; index < rows.length; index++)
        {
          m = rows[index];
          se = (SEProperties) data.GetRow(m);
          if (se == null)
            continue;
          se.setSelected(STATE_REMOVED);
          activeIdSet.remove(IntegerUtils.valueOf(se.GetID()));
          inactiveIdSet.remove(IntegerUtils.valueOf(se.GetID()));
        }
      }else
      {
        int count = data.getRowCount();
        for (index = 0; index < count; index++)
        {
          se = (SEProperties) data.GetRow(index);
          if (se == null)
            continue;
          se.setSelected(STATE_REMOVED);
          activeIdSet.remove(IntegerUtils.valueOf(se.GetID()));
          inactiveIdSet.remove(IntegerUtils.valueOf(se.GetID()));
        }
      }
      refreshTable();
      updateSummary();
    }
  };
  
  // SearchEngine-Select All/ Select Selected.

  class SelectAllAction extends AbstractAction {
    boolean mOnlySelected = false;
    SelectAllAction() {
      this(false);
    }
    SelectAllAction(boolean onlySelected) {
      this.putValue(NAME, Messages.getString(resources, "se.select.all"));
      mOnlySelected = onlySelected;
    }
    /**
     * Every targeted row becomes active, inactive ones included, and its id joins the active set;
     * rows hidden by the filters are untouched.
     */
    public void actionPerformed(ActionEvent ae) {
      TableData data = (TableData) table.getModel();
      SEProperties se;
      int m, index;
      if (mOnlySelected){
        int[] rows = table.getSelectedRows();
        for (index = 0; index < rows.length; index++)
          {
            m = rows[index];
            se = (SEProperties) data.GetRow(m);
            if(se == null)
              continue;
            se.setSelected(STATE_ACTIVE);
            activeIdSet.add(IntegerUtils.valueOf(se.GetID()));
          }
      } else {
        int count = data.getRowCount();
        for (index = 0; index < count; index++)
          {
            se = (SEProperties) data.GetRow(index);
            if(se == null)
              continue;
            se.setSelected(STATE_ACTIVE);
            activeIdSet.add(IntegerUtils.valueOf(se.GetID()));
          }
      }
      refreshTable();
      updateSummary();
    }
  };

  /**
   * Row model: the base engine info plus localized labels, the current state, and the state and
   * importance recorded at construction, which the change queries compare against.
   */
  public static class SEProperties extends SearchEngineInfo
  {
    private String mCountry;
    private String mLanguage;
    private String mCategory;
    private String mDisplayName;
    private int mSelected;
    private int mInitSelection;
    private int mInitImportance;

    public SEProperties(SearchEngineInfo seinfo, String displayName, String country,  String language, String category, int selected)
    {
      super(seinfo);
      // Labels are looked up in the registry's bundle under prefixed keys such as "country."
      // followed by the raw code.
      ResourceBundle resources = SearchEngineRegistry.getInstance().getResourceBundle();
      mSelected = selected;
      mInitSelection = selected;
      mCountry = Messages.getString(resources, "country." + country);
      mLanguage = Messages.getString(resources, "language." + language);
      mCategory = Messages.getString(resources, "cat." + category);
      mDisplayName = displayName;
      // -1 marks an unset importance and triggers the registry default; mInitImportance keeps -1,
      // so importanceChanged then compares against -1.
      mInitImportance = seinfo.GetImportance();
      if (mInitImportance == -1)
        SetImportance(SearchEngineRegistry.getDefaultImportance(seinfo.GetName()));

    }
    
    /**
     * The initial state and importance are not copied, so the change queries still report against
     * construction time.
     */
    public void Copy(SEProperties prop) {
      mSelected = prop.mSelected;
      super.CopyProps(prop);
    }
        
    public String getCountry()
    {
      return mCountry;
    }

    public String getLanguage()
    {
      return mLanguage;
    }
    public String getLanguageCountry()
    {
      return mLanguage + ", " + mCountry;
    }

    public String getCategory()
    {
      return mCategory;
    }

    public String getDisplayName()
    {
      return mDisplayName;
    }
    
    public boolean isRemoved()
    {
      return mSelected == STATE_REMOVED ;
    }
   
    public boolean isSelected()
    {
      return mSelected == STATE_ACTIVE || mSelected == STATE_INACTIVE;
    }

    public int getSelected()
    {
      return mSelected;
    }

    public void setSelected(int selected)
    {
      mSelected = selected;
    }

    /**
     * Only inactive to active counts here; removed to active counts as added instead.
     */
    public boolean hasBeenActivated()
    {
      return mInitSelection == STATE_INACTIVE && this.mSelected == STATE_ACTIVE;
    }

    public boolean hasBeenAdded()
    {
      return mInitSelection == STATE_REMOVED && this.mSelected == STATE_ACTIVE;
    }

    public boolean stateChanged()
    {
      // Any difference counts, so a row that was selected at load and is removed now reports true;
      // applyChanges uses this to ask for confirmation.
      return mInitSelection != mSelected;
    }

    public boolean importanceChanged()
    {
      return GetImportance() != mInitImportance;
    }
    

  }

  class TableData extends AbstractTableModel
  {
    /**
     * Holds the same SEProperties objects as engineProperties, not copies, so state edits on rows
     * reach storeSelection.
     */
    private Vector mSEFilteredList;

    public TableData()
    {
      mSEFilteredList = new Vector();
    }

    public void SetData(ArrayList data)
    {
      // Replaces all rows; the caller sorts and fires the change event afterwards.
      mSEFilteredList.clear();
      mSEFilteredList.addAll(data);
    }

    public Object GetRow(int row)
    {
      // Out-of-range rows, including the -1 from rowAtPoint or getSelectedRow, return null, and
      // callers check for it.
      if (row >= 0 && row < mSEFilteredList.size())
        return mSEFilteredList.get(row);
      else
        return null;
    }

    public void Sort(Comparator _sortComparator)
    {
      Collections.sort(mSEFilteredList, _sortComparator);
    }

    public int getColumnCount()
    {
      return COLUMN_KEYS.length;
    }

    public int getRowCount()
    {
      return mSEFilteredList.size();
    }

    @Override
    public String getColumnName(int column)
    {
      return Messages.getString(resources, COLUMN_KEYS[column]);
    }

    @Override
    public Class getColumnClass(int column)
    {
      return COLUMN_CLASSES[column];
    }

    public Object getValueAt(int row, int column)
    {
      if (row < 0 || row >= mSEFilteredList.size())
        return null;
      SEProperties engine = (SEProperties) mSEFilteredList.get(row);
      switch (column)
      {
        case 0: return engine.getDisplayName();
        case 1: return engine.getCategory();
        case 2: return engine.getCountry();
        case 3: return engine.getLanguage();
        // Column 4 is computed from the engine key on each call; column 5 is the boxed importance
        // for ImportanceRenderer.
        case 4: return getLocaleLabel(engine);
        case 5: return IntegerUtils.valueOf(engine.GetImportance());
      }
      
      return null;
    }
  }

  class HeaderClickListener extends MouseAdapter
  {
    @Override
    public void mouseClicked(MouseEvent e)
    {
      // The click's x is mapped to a view column and then to the model column, so the sort follows
      // the data column after the user drags columns. A click outside any column gives -1 and is
      // ignored.
      int viewColumn = table.getColumnModel().getColumnIndexAtX(e.getX());
      int column = table.convertColumnIndexToModel(viewColumn);
      if (e.getClickCount() >= 1 && column != -1)
      {
        if (tableData == null)
          return;
        // The header is repainted so HeaderRenderer moves the sort icon; the rows are resorted in
        // place without reapplying the filters.
        sortComparator.sortBy(column);
        table.getTableHeader().repaint();
        tableData.Sort(sortComparator);
        tableData.fireTableDataChanged();
      }
    }
  }

  class HeaderRenderer extends DefaultTableCellRenderer
  {

    public HeaderRenderer()
    {
      setHorizontalAlignment(CENTER);
      setHorizontalTextPosition(LEFT);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      JTableHeader header = table.getTableHeader();
      setForeground(header.getForeground());
      setBackground(header.getBackground());
      Font font = header.getFont();
      // Only the sorted model column gets an icon, ascending or descending to match the
      // comparator.
      if (table.convertColumnIndexToModel(column) != sortComparator.getSortColumn())
        setIcon(null);
      else
        setIcon(sortComparator.isAscending() ? UserInterface.getSortAscendingIcon() : UserInterface.getSortDescendingIcon());
      setFont(font);
      setText((value == null) ? "" : value.toString());
      setBorder(UIManager.getBorder("TableHeader.cellBorder"));
      return this;
    }
  }
  
  class SortComparator extends ColumnComparator
  {

    @Override
    public int compareColumn(Object o1, Object o2, int column, boolean order)
    {
      SEProperties t1 = (SEProperties) o1;
      SEProperties t2 = (SEProperties) o2;
      int result = 0;
      if (t1 == t2)
        return 0;
      // Nulls sort first when ascending and last when descending.
      if (t1 == null)
        return order ? -1 : 1;
      if (t2 == null)
        return order ? 1 : -1;
      switch (column)
      {
        // The text columns compare ignoring case; the type column compares the computed labels.
        case 0: result = t1.getDisplayName().compareToIgnoreCase(t2.getDisplayName()); break;
        case 1: result = t1.getCategory().compareToIgnoreCase(t2.getCategory()); break;
        case 2: result = t1.getCountry().compareToIgnoreCase(t2.getCountry()); break;
        case 3: result = t1.getLanguage().compareToIgnoreCase(t2.getLanguage()); break;
        case 4: result = getLocaleLabel(t1).compareToIgnoreCase(getLocaleLabel(t2)); break;
        // The operands are reversed so that in the ascending direction higher importance comes
        // first. Importance 3 against 1 gives 1 - 3 = -2, which places the 3 earlier.
        case 5: result = t2.GetImportance() - t1.GetImportance(); break;
      }
      // A false order negates the result to reverse the sort.
      return order ? result : -result;
    }
  }
  
  public class SEItemPanel extends JPanel
  {

    private final JCheckBox mCheckBox;
    private final JLabel mIconLabel;

    SEItemPanel()
    {
      mCheckBox = new JCheckBox();
      mIconLabel = new JLabel();

      // Icon on the left and the checkbox with the name filling the rest; the opaque white label
      // keeps the area behind the icon white.
      setLayout(new BorderLayout());
      add(BorderLayout.CENTER, mCheckBox);
      add(BorderLayout.WEST, mIconLabel);
      mCheckBox.setBackground(Color.WHITE);
      mIconLabel.setBackground(Color.WHITE);
      mIconLabel.setOpaque(true);

    }

    public void setText(String text)
    {
      mCheckBox.setText(text);
    }


    public void setSelected(boolean val)
    {
      mCheckBox.setSelected(val);
    }

    public void setSelectionColor(Color color)
    {
      mCheckBox.setBackground(color);
    }

    public void setTextColor(Color color)
    {
      mCheckBox.setForeground(color);
    }

    public void setIcon(ImageIcon icon)
    {
      mIconLabel.setIcon(icon);
    }
  }

  static class ImportanceRenderer extends DefaultTableCellRenderer
  {
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      Component ret = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      // The value is the Integer from column 5, and SEPropertiesDialog supplies both text and
      // colour. The colour is applied only on unselected rows, so highlighted rows keep the
      // table's selection foreground.
      setText(SEPropertiesDialog.describeImportance(((Integer)value).intValue(), false));
      if (!isSelected)
        setForeground(SEPropertiesDialog.importanceColor((Integer)value));
      return ret;
    }
  }

  public class SECellRenderer extends SEItemPanel implements TableCellRenderer
  {
    private final SearchEngineRegistry kSEManager;

    public SECellRenderer()
    {
      kSEManager = SearchEngineRegistry.getInstance();
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      TableData data = (TableData) table.getModel();
      // Reads the row itself through the model; sorting happens in the model, so view and model
      // rows coincide.
      SEProperties proper = (SEProperties) data.GetRow(row);

      if (proper == null)  {
        setText(null);
        setIcon(null);
        return this;
      }
      String key = proper.GetName();
      setText(proper.getDisplayName());
      ISearchEngine se = kSEManager.getEngine(key);
      if (se != null)
        setIcon(se.GetImage(key));

      // The checkbox is ticked for active and inactive engines.
      setSelected(proper.isSelected());
      Color tmpColor;

      // On unselected rows, inactive engines are grey and all others black. Highlighted rows take
      // the text field's selection colours, read from a new JTextField so they follow the look and
      // feel.
      if (!isSelected) {
        if (proper.getSelected() != STATE_REMOVED) {
          if (proper.getSelected() != STATE_INACTIVE)
            tmpColor = Color.BLACK;
          else
            tmpColor = Color.GRAY;
        } else
          tmpColor = Color.BLACK;
      } else {
        tmpColor = new JTextField().getSelectedTextColor();
      }
      setTextColor(tmpColor);
      if (isSelected)
        tmpColor = new JTextField().getSelectionColor();
      else
        tmpColor = Color.WHITE;
      setSelectionColor(tmpColor);
      return this;
    }
  }


  // OpenURLAction for test link ability.
  private class OpenURLAction extends AbstractAction
  {
    public OpenURLAction()
    {
      this.putValue(NAME, Messages.getString(resources, "se.openbr"));
    }

    public void actionPerformed(ActionEvent ae)
    {
      // Uses the highlighted row, which handlePopup set to the clicked row before showing the
      // menu.
      int valueRow = table.getSelectedRow();
      TableData data = (TableData) table.getModel();
      SEProperties se = (SEProperties) data.GetRow(valueRow);
      if (se == null)
        return;
      String key = se.GetName();
      ISearchEngine es = SearchEngineRegistry.getInstance().getEngine(key);
      URL url = null;
      try
      {
        // Builds the same empty-query URL as the tooltip; any exception or a null URL ends the
        // action without opening anything.
        if (es instanceof ISearchEngine4)
          url = ((ISearchEngine4) es).GetQueryURL1(new Query(""), 0, key);
        else
          url = es.GetQueryURL(new Query(""), 0, key);
      } catch (Exception e)
      {
        return;
      }
      if (url == null)
        return;
      Application.GetBrowserOpener().openURL(url.toString());
    }
  };

  // Popup menus, selection toggling and editing for the table rows.
  class TableMouseListener extends MouseAdapter
  {
    @Override
    public void mousePressed(MouseEvent e)
    {
      // Checked on both press and release because platforms raise the popup trigger on different
      // ones.
      handlePopup(e);
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
      handlePopup(e);
    }

    private void handlePopup(MouseEvent e)
    {
      if (e.isPopupTrigger())
      {
        // With at most one row highlighted, the row under the pointer is selected and gets the
        // single-engine menu. With several highlighted, the bulk actions are built with true so
        // they affect only those rows.
        if (table.getSelectedRowCount() <= 1)
        {
          int valueRow = table.rowAtPoint(e.getPoint());
          table.changeSelection(valueRow, 0, false, false);
          // A click below the last row gives -1, so no menu is shown.
          if (valueRow == -1)
            return;
          TableData data = (TableData) table.getModel();
          SEProperties se = (SEProperties) data.GetRow(valueRow);
          if (se == null)
            return;
          JPopupMenu popup = new JPopupMenu();
          popup.add(new PropertiesAction(se));
          popup.add(new OpenURLAction());
          popup.show(e.getComponent(), e.getX(), e.getY());
        } else
        {
          JComponent button = (JComponent) e.getSource();
          final JPopupMenu popup = new JPopupMenu();
          popup.add(new SelectAllAction(true));
          popup.add(new DeselectAllAction(true));
          popup.add(new InvertAction(true));
          popup.show(button, e.getX(), e.getY());
        }
      }
    }

    // Double click edits the engine, a click near the checkbox toggles its selection.
    @Override
    public void mouseClicked(MouseEvent e)
    {
      if (e.getSource() != table)
        return;
      
      // Uses the selection made by the preceding press, not the click point.
      int valueRow = table.getSelectedRow();
      if (valueRow == -1) 
        return;
      
      TableData data = (TableData) table.getModel();
      SEProperties se = (SEProperties) data.GetRow(valueRow);
      if (se == null)
        return;
      
      Integer idSearchEngine = IntegerUtils.valueOf(se.GetID());
      if (e.getClickCount() > 1)
      {
        editProperties(se);
        return;
      }
      // Clicks in the table's first 40 pixels toggle the state; that is where column 0 draws its
      // icon and checkbox while it is the leftmost column. Active or inactive becomes removed, and
      // removed becomes active. Example: clicking an inactive row there removes it, and its id
      // leaves both sets.
      if (e.getX() <= 40) {
        se.setSelected(se.isSelected() ? STATE_REMOVED : STATE_ACTIVE);
        if (se.getSelected() == STATE_ACTIVE)
          activeIdSet.add(idSearchEngine);
        else if (se.getSelected() == STATE_REMOVED)
        {
          activeIdSet.remove(idSearchEngine);
          inactiveIdSet.remove(idSearchEngine);
        }
        // Only rebuild the rows when the selection filter is on.
        if (!selectedOnlyBox.isSelected())
          table.repaint();
        else {
          refreshTable();
        }
      }
      // The summary is refreshed on every click on a row, even one that changed nothing.
      updateSummary();
    }
  }

}
