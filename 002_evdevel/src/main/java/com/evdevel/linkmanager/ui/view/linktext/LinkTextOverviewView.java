/*
 * Shows a comparison table with one row per link text and one column per domain, holding that
 * text's link count in the current and the compared link set. The toolbar has a link type combo, a
 * change display combo and a search field. Each change to them calls refreshOutput, which rebuilds
 * the rows from cached data and redraws the table on the Swing event thread. onDataChanged reloads
 * both link sets through the owner only when a source version or the tab changed; otherwise it
 * rebuilds from cached data. createContent must run before restoreSettings, because loadSettings
 * uses the row comparator that createTable creates, and createToolbar must run before it for the
 * link type combo. The inner panel, its table model, comparator and renderers all share the
 * panel's rows vector, whose indexes are the table's row indexes.
 */
package com.evdevel.linkmanager.ui.view.linktext;

import com.evdevel.AbstractApplication;
import com.evdevel.event.DatabaseChangedEvent;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.DomainStore;
import com.evdevel.linkmanager.db.LinkCounts;
import com.evdevel.linkmanager.db.LinkSet;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.ComparisonView;
import com.evdevel.linkmanager.ui.IconComboBox;
import com.evdevel.linkmanager.ui.MainView;
import com.evdevel.linkmanager.ui.table.cell.PositionCell;
import com.evdevel.linkmanager.ui.view.se.SearchField;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.search.SearchCriteria;
import com.evdevel.sorting.ColumnComparator;
import com.evdevel.ui.ViewSettings;
import com.evdevel.ui.ViewTabs;
import com.evdevel.ui.FixedColumnsTable;
import com.evdevel.ui.ViewHost;
import com.evdevel.ui.OutputPanelBase;
import com.evdevel.ui.ReportPanel;
import com.evdevel.ui.WindowUtils;
import com.evdevel.ui.ComparisonOutput;
import com.evdevel.ui.util.ResourceIcons;
import com.evdevel.ui.treetable.ColumnClickEvent;
import com.evdevel.ui.treetable.ColumnClickListener;
import com.evdevel.util.Message;
import com.evdevel.util.JulianDay;
import com.evdevel.util.SearchHistory;
import com.evdevel.util.ReportHtmlHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * View that delegates comparison, headers and readiness to its ComparisonView, and display,
 * sorting and column widths to the inner LinkTextOutputPanel.
 */
public class LinkTextOverviewView
    extends LinkTextView {
  /**
   * Column width modes for applyColumnWidths, chosen from the popup resize menu and kept in
   * columnWidthMode.
   */
  public static final int WIDTH_FIT = 0;
  public static final int WIDTH_LARGE = 1;
  public static final int WIDTH_MEDIUM = 2;
  public static final int WIDTH_SMALL = 3;

  private IconComboBox linkTypeCombo;
  private LinkTextOutputPanel outputPanel;
  /**
   * Gated so that restoreSettings can set the link type combo without starting a refresh.
   */
  private GatedAction refreshListener;
  private ViewTabs viewTabs;
  private MainView container;
  private boolean initialized = false;
  private FilterModel filterModel = new FilterModel();
  private ComparisonView comparisonView;
  /**
   * Holds this view, assigned at the end of the constructor, so the inner panel can read and clear
   * the tab changed flag.
   */
  private LinkTextOverviewView selfRef;
  private IconComboBox displayCombo;
  private RefreshListener displayChangeListener;

  /**
   * Last width mode picked from the resize menu; refreshTable applies it again after every
   * rebuild, so it survives new data.
   */
  private int columnWidthMode = WIDTH_FIT;

  /**
   * Settings keys; the width key gets the column index appended, so column 1 is stored under
   * "LinkTextOverviewView.ColumnWidth1".
   */
  private static final String COLUMN_WIDTH_KEY =
      "LinkTextOverviewView.ColumnWidth";
  private static final String COMPARATOR_CRITERIA_KEY =
      "LinkTextOverviewView.ComparatorCriteria";
  private static final String COMPARATOR_ORDER_KEY =
      "LinkTextOverviewView.ComparatorOrder";

  private static final int COLUMN_FIT = 0;
  private static final int COLUMN_LARGE = 1;
  private static final int COLUMN_MEDIUM = 2;
  private static final int COLUMN_SMALL = 3;

  /**
   * Pixel widths for the large, medium and small modes; loadSettings also starts from MEDIUM_WIDTH
   * before its own per-column defaults.
   */
  private static final int DEFAULT_WIDTH = 200;
  private static final int MEDIUM_WIDTH = 100;
  private static final int SMALL_WIDTH = 60;

  public static final String SUMMARY_COLUMN_KEY =
      "LinkTextReport.Overview.SummaryTable.Column";
  public static final String SUMMARY_SORT_COLUMN_KEY =
      "LinkTextReport.Overview.SummaryTable.SortColumn";
  public static final String SUMMARY_SORT_ORDER_KEY =
      "LinkTextReport.Overview.SummaryTable.SortOrder";

  /**
   * Constructor
   *
   * @param parent ViewHost
   * @param settings ViewSettings
   * @param viewTabs ViewTabs
   */
  public LinkTextOverviewView(ViewHost parent, ViewSettings settings,
                              ViewTabs viewTabs) {
    super(parent, settings);

    // parent must be a MainView, or this cast throws ClassCastException; the container supplies
    // the project, link type and drill-down.
    container = (MainView) parent;
    this.viewTabs = viewTabs;
    outputPanel = new LinkTextOutputPanel(hostView);
    // The comparison view is registered with the tabs and given the output panel, so comparison
    // runs show their result in this view's table.
    comparisonView = new ComparisonView(parent, this.viewTabs, this, 1);
    this.viewTabs.addComparisonView(comparisonView);
    comparisonView.setOutputPanel(this.outputPanel);

    // Any action on the link type combo rebuilds the rows unless the gate is closed.
    refreshListener = new GatedAction() {
      @Override
      public void runAction() {
        refreshOutput();
      }
    };

    selfRef = this;
  }

  @Override
  public OutputPanelBase getOutputPanel() {
    return outputPanel;
  }

  /**
   * Wraps the output panel; getPanel builds the table on first use, so this call also creates the
   * row comparator.
   */
  @Override
  public JComponent createContent() {
    JPanel panel = new JPanel( (new BorderLayout())) ;
    panel.add(outputPanel.getPanel());
    return panel;
  }

  /**
   * Builds the toolbar and a fresh search field that replaces the one made at construction. The
   * combo item order is a contract: display indexes 0 to 3 are read by hasChange and link type
   * indexes 0 to 3 by matchesFilter and countFor.
   */
  @Override
  public JPanel createToolbar() {
    FlowLayout layout = new FlowLayout();
    layout.setVgap(0);
    layout.setAlignment(FlowLayout.LEFT);

    toolbarPanel = new JPanel(layout);

    filterModel = new FilterModel();
    // SearchHistory.getEntries must return an ArrayList for this cast to work; each earlier search
    // becomes a suggestion in the field.
    ArrayList<String> filters = (ArrayList<String>) SearchHistory.getEntries();
    for (String s : filters) {
      filterModel.addSuggestion(s, null);
    }

    // Texts and icon paths are parallel arrays: the item at index i shows texts[i] with icons[i].
    String texts[] = new String[] {
        Message.Arg(Application.GetResourceBundle(), "filter.allurls"),
        Message.Arg(Application.GetResourceBundle(), "up"),
        Message.Arg(Application.GetResourceBundle(), "down"),
        Message.Arg(Application.GetResourceBundle(), "changed")};
    String icons[] = new String[] {
        "com/evdevel/linkmanager/ui/all_urls.png",
        "com/evdevel/ui/moved-up.png",
        "com/evdevel/ui/moved-down.png",
        "com/evdevel/ui/changed.png"};

    JPanel panel = new JPanel(new BorderLayout(2, 0));

    JLabel text = new JLabel(Message.Arg(Application.GetResourceBundle(),
                                         "filter.display.texts"));
    text.setVerticalAlignment(SwingConstants.CENTER);
    displayCombo = new IconComboBox(texts, icons);
    displayCombo.setFocusable(false);
    // The display combo uses the ungated-by-default RefreshListener, so any pick in it redraws the
    // table at once.
    displayChangeListener = new RefreshListener();
    displayCombo.addActionListener(displayChangeListener);

    // Both arrays are reused for the link type combo; index 1 counts text links, 2 image links and
    // 3 nofollow links.
    texts = new String[] {
        Message.Arg(Application.GetResourceBundle(), "filter.allurls"),
        Message.Arg(Application.GetResourceBundle(), "text.links"),
        Message.Arg(Application.GetResourceBundle(), "image.links"),
        Message.Arg(Application.GetResourceBundle(), "nofollow.links")};
    icons = new String[] {
        "com/evdevel/linkmanager/ui/all_urls.png",
        "com/evdevel/linkmanager/ui/text_links.png",
        "com/evdevel/linkmanager/ui/image_links.png",
        "com/evdevel/linkmanager/ui/nofolow.png"};

    panel.add(text, BorderLayout.WEST);
    panel.add(displayCombo, BorderLayout.CENTER);

    linkTypeCombo = new IconComboBox(texts, icons);

    linkTypeCombo.addActionListener(refreshListener);

    JLabel label = new JLabel(Message.Arg(Application.GetResourceBundle(),
                                          "display") + ":");
    label.setVerticalAlignment(SwingConstants.CENTER);
    toolbarPanel.add(linkTypeCombo);
    toolbarPanel.add(panel);
    toolbarPanel.add(filterModel);

    return toolbarPanel;
  }

  /**
   * Match mode 0 means case-insensitive substring search. The gate is closed while the stored link
   * type is selected, so no rebuild runs before loadSettings restores the sort order and widths.
   * Setting initialized lets storeSettings run.
   */
  @Override
  public void restoreSettings() {
    filterModel.setMatchMode(0);
    refreshListener.setActive(false);
    linkTypeCombo.setSelectedIndex(container.getLinkType());
    refreshListener.setActive(true);
    outputPanel.loadSettings();
    initialized = true;
  }

  /**
   * Does nothing before restoreSettings has run. The link type is written back to the container
   * only while this view is current, but table settings are always saved.
   */
  @Override
  public void storeSettings() {
    if (!initialized) {
      return;
    }

    if (isCurrentView()) {
      container.setLinkType(linkTypeCombo.getSelectedIndex());
    }
    outputPanel.saveSettings();
  }

  /**
   * Pushes the combo's link type index to the host view.
   */
  @Override
  protected void applyLinkType() {
    hostView.setLinkType(linkTypeCombo.getSelectedIndex());
  }

  /**
   * Pulls the host's link type into the combo only when it differs and the combo has items.
   * Setting the index fires the gated listener and so rebuilds the rows.
   */
  @Override
  protected void syncLinkType() {
    if (isLinkTypeChanged() && linkTypeCombo.getItemCount() > 0) {
      linkTypeCombo.setSelectedIndex(hostView.getLinkType());
    }
  }

  @Override
  protected boolean isLinkTypeChanged() {
    return linkTypeCombo.getSelectedIndex() != hostView.getLinkType();
  }

  @Override
  protected void onActivate() {
  }

  @Override
  public void onDataEvent(DatabaseChangedEvent event) {
  }

  /**
   * Ready only when the comparison view and the output panel both are.
   */
  public boolean isReady() {
    return comparisonView.isReady() && outputPanel.isReady();
  }

  @Override
  public String getIconPath() {
    return "com/evdevel/linkmanager/ui/table2.png";
  }

  @Override
  public String getTitle() {
    return Message.Arg(Application.GetResourceBundle(), "linktext.overview");
  }

  /**
   * Filter modes: 0 substring, 1 whole text, 2 prefix, all case-insensitive; 3 a case-sensitive
   * regular expression that must match the whole text. With filter "Home" and text "homepage",
   * modes 0 and 2 pass, while 1 and 3 fail. An empty filter, an invalid pattern or an unknown mode
   * lets every text pass.
   */
  @Override
  protected boolean matchesTextFilter(String text) {
    String filter = filterModel.getSearchText();
    if (filter == null || filter.length() == 0) {
      return true;
    }

    switch (filterModel.getMatchMode()) {
      case 0:
        return text.toLowerCase().indexOf(filter.toLowerCase()) != -1;
      case 1:
        return text.toLowerCase().equals(filter.toLowerCase());
      case 2:
        return text.toLowerCase().startsWith(filter.toLowerCase());
      case 3:
        try {
          return text.matches(filter);
        }
        catch (Throwable ex) {
          return true;
        }
    }
    return true;
  }

  @Override
  protected void onDeactivate() {
  }

  @Override
  protected boolean canExport() {
    return false;
  }

  @Override
  protected boolean canCompare() {
    return comparisonView.canCompare();
  }

  @Override
  protected void compare() {
    comparisonView.compare();
  }

  @Override
  public void dataChanged(DatabaseChangedEvent event) {
    comparisonView.dataChanged(event);
  }

  @Override
  public ComparisonOutput getComparisonOutput() {
    return comparisonView;
  }

  @Override
  public JPanel getHeaderPanel() {
    return comparisonView.getHeaderPanel();
  }

  @Override
  public JPanel createPrintHeader() {
    JPanel panel = comparisonView.getHeaderPanel();
    container.decorateHeader(panel);
    return panel;
  }

  /**
   * Busy while the comparison view is not ready or is still comparing.
   */
  @Override
  protected boolean isBusy() {
    return !comparisonView.isReady() || comparisonView.isComparing();
  }

  @Override
  protected ReportPanel getComparisonPanel() {
    return comparisonView;
  }

  /**
   * Mode is 0 for all, 1 normal, 2 added and 3 removed, as wired to the popup menu items. Nothing
   * happens when no row is selected.
   */
  private void drillDown(int mode) {
    String url = outputPanel.selectedUrl();
    if (url != null) {
      container.drillDown(url, mode);
    }
  }

  /**
   * Action listener that ignores events while inactive and otherwise calls runAction.
   */
  abstract class GatedAction
      implements ActionListener {
    private boolean enabled = true;

    public void setActive(boolean active) {
      enabled = active;
    }

    public abstract void runAction();

    public void actionPerformed(ActionEvent e) {
      if (!enabled) {
        return;
      }
      runAction();
    }

  }

  /**
   * Same gating as GatedAction, but always calls refreshOutput.
   */
  class RefreshListener
      implements ActionListener {
    private boolean enabled = true;

    public RefreshListener() {
    }

    public void setActive(boolean active) {
      enabled = active;
    }

    public void actionPerformed(ActionEvent e) {
      if (!enabled) {
        return;
      }
      refreshOutput();
    }

  }

  /**
   * Search field whose every change of text or mode rebuilds and redraws the table.
   */
  class FilterModel
      extends SearchField {
    public FilterModel() {
      super(Application.GetResourceBundle());
    }

    @Override
    public void onSearchChanged() {
      refreshOutput();
    }

  }

  /**
   * buildRows reads the combos and refreshTable changes the table, so both run on the event
   * dispatch thread. A call from any other thread is posted there with invokeLater and runs later.
   */
  public void refreshOutput() {
    if (SwingUtilities.isEventDispatchThread()) {
      outputPanel.buildRows();
      outputPanel.refreshTable();
    }
    else {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          outputPanel.buildRows();
          outputPanel.refreshTable();
        }
      });
    }

  }

  @Override
  public ReportPanel getReportPanel() {
    return outputPanel;
  }

  @Override
  public void updateStatus() {
    outputPanel.updateStatus();
  }

  /**
   * Owns the loaded link sets, the domain store, the row list and the table. loadData fills the
   * caches; buildRows and refreshTable turn them into the displayed table.
   */
  class LinkTextOutputPanel
      extends OutputPanelBase {
    private JPanel panel;
    private FixedColumnsTable linkTable;
    private LinkTableModel tableModel;
    private final static String PANEL_NAME = "Link Text Overview OutputPanel";

    /**
     * Link sets for the current and the compared criteria of the comparison view, replaced on each
     * load.
     */
    private LinkSet currentLinks, comparedLinks;
    private DomainStore domainStore;

    /**
     * defaultDomains lists every domain in the store; selectedDomains is the tab's selection, set
     * in onDataChanged. activeDomains picks between them.
     */
    private Vector defaultDomains, selectedDomains;
    /**
     * Link texts from both link sets, each once; null until the first load.
     */
    private HashSet allUrls;
    /**
     * LinkRow entries that passed all filters, sorted; position i is table row i.
     */
    private Vector rows;

    private RowComparator rowComparator;

    /**
     * Widths of the two fixed columns, index and text.
     */
    private int columnWidths[] = new int[2];
    /**
     * True right after loadSettings, so the next refreshTable keeps the loaded widths instead of
     * reading the current ones; refreshTable resets it.
     */
    boolean widthsLoaded = false;
    /**
     * Source versions seen by the last onDataChanged; -1 makes the first call reload unless a
     * source reports version -1.
     */
    private int lastCurrentVersion = -1, lastComparedVersion = -1;

    public LinkTextOutputPanel(ViewHost parent) {
      super(parent);
    }

    /**
     * Creates the model, a table with two fixed columns, one renderer for all three column
     * classes, the sort header and the popup menu.
     */
    public JComponent createTable() {
      tableModel = new LinkTableModel();

      linkTable = new FixedColumnsTable(tableModel, 2);
      linkTable.setIntercellSpacing(new Dimension(0, 1));
      linkTable.setShowGrid(false);
      linkTable.setIntercellSpacing(new Dimension(0, 1));

      LinkCountCellRenderer cellRenderer = new LinkCountCellRenderer();

      linkTable.setDefaultRenderer(String.class, cellRenderer);
      linkTable.setDefaultRenderer(Integer.class, cellRenderer);
      linkTable.setDefaultRenderer(LinksCountCompareData.class, cellRenderer);

      linkTable.AddHeaderListener(new HeaderClickListener());
      linkTable.SetHeaderRenderer(new SortHeaderRenderer());
      linkTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

      // Handles both press and release, because Swing reports the popup trigger on either one
      // depending on the platform.
      linkTable.AddMouseListener((MouseListener) new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
          handlePopup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
          handlePopup(e);
        }

        // Only the click's y position picks the row, which then becomes the only selected row, so
        // the drill-down items act on the row under the mouse.
        public void handlePopup(MouseEvent e) {
          if (e.isPopupTrigger()) {
            //Select the row
            int r = linkTable.rowAtPoint(new Point(1, e.getY()));
            if (r != -1){
              linkTable.getSelectionModel().clearSelection();
              linkTable.getSelectionModel().addSelectionInterval(r, r);
            }

            //Display the popup menu
            JPopupMenu popup = new JPopupMenu();
            // The menu holds resize modes, the shared table menu and four drill-down items.
            popup.add(createResizeMenu());
            popup.add(WindowUtils.createTableMenu(linkTable));
            JMenu drillDownMenu = new JMenu(UserInterface.
                                            GetSimpleResource("drill.down"));

            com.evdevel.ui.AbstractUserInterface.applyMenuMargin(drillDownMenu);

            JMenuItem item = new JMenuItem(UserInterface.
                                           GetSimpleResource("drill.down.all"));
            item.addActionListener(new ActionListener() {
              public void actionPerformed(ActionEvent e) {
                drillDown(0);
              }
            });
            drillDownMenu.add(item);

            item = new JMenuItem(UserInterface.
                                         GetSimpleResource("drill.down.normal"));
            item.addActionListener(new ActionListener() {
              public void actionPerformed(ActionEvent e) {
                drillDown(1);
              }
            });
            drillDownMenu.add(item);

            item = new JMenuItem(UserInterface.
                                         GetSimpleResource("drill.down.added"));
            item.addActionListener(new ActionListener() {
              public void actionPerformed(ActionEvent e) {
                drillDown(2);
              }
            });
            drillDownMenu.add(item);

            item = new JMenuItem(UserInterface.
                                         GetSimpleResource("drill.down.removed"));
            item.addActionListener(new ActionListener() {
              public void actionPerformed(ActionEvent e) {
                drillDown(3);
              }
            });
            drillDownMenu.add(item);

            popup.add(drillDownMenu);
            popup.show(e.getComponent(), e.getX(), e.getY());
          }
        }
      });

      // Created here, so loadSettings and refreshTable need createTable to have run first.
      rowComparator = new RowComparator();

      panel = new JPanel(new BorderLayout());
      panel.add(linkTable.GetDisplayComponent(), BorderLayout.CENTER);

      return panel;
    }

    /**
     * Builds the table on first call and returns the same panel afterwards.
     */
    public JComponent getPanel() {
      if (panel == null) {
        createTable();
      }

      return panel;
    }

    /**
     * This panel offers no result set, dates, description or item counts; these overrides return
     * null or 0.
     */
    @Override
    public AbstractResultSet getResultSet() {
      return null;
    }

    @Override
    public JulianDay getStartDate() {
      return null;
    }

    @Override
    public JulianDay getEndDate() {
      return null;
    }

    @Override
    public int getItemCount() {
      return 0;
    }

    @Override
    public String getPanelName() {
      return PANEL_NAME;
    }

    @Override
    public String getDescription() {
      return null;
    }

    @Override
    public int getSelectedCount() {
      return 0;
    }

    /**
     * Creates a new domain store and loads both link sets from the comparison view's criteria. It
     * gathers every link text from both sets and builds the rows on the calling thread. The table
     * refresh and loadFinished are then posted to the event thread.
     */
    @Override
    public void loadData() {
      domainStore = getOwner().getProject().getDomainSource().createStore(this);
      SearchCriteria currentCriteria = comparisonView.getCurrentCriteria();
      SearchCriteria comparedCriteria = comparisonView.getComparedCriteria();

      currentLinks = getOwner().getProject().loadLinkSet(
          this, currentCriteria, null);
      comparedLinks = getOwner().getProject().loadLinkSet(
          this, comparedCriteria, null);

      allUrls = new HashSet(currentLinks.getLinkTexts());
      allUrls.addAll(comparedLinks.getLinkTexts());
      defaultDomains = new Vector(domainStore.getDomainNames());
      buildRows();

      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          refreshTable();
          loadFinished();
        }
      });
    }

    @Override
    public void cancelLoading() {
    }

    /**
     * Reloads only when a source version changed or the tab changed. With stored versions 5 and 7
     * and sources now at 5 and 7, the rows are rebuilt from cached data; if the current source
     * moves to 6, the owner's loading starts instead. The domain selection is read every time, so
     * a new selection takes effect even without a reload.
     */
    public void onDataChanged() {
      boolean justLayoutChanged =
          lastCurrentVersion == comparisonView.getCurrentCriteria().getSource().getVersion() &&
          lastComparedVersion == comparisonView.getComparedCriteria().getSource().getVersion() &&
          !selfRef.isTabChanged();

      this.selectedDomains = new Vector(viewTabs.getDomainSelection().getDomainNames());
      lastCurrentVersion = comparisonView.getCurrentCriteria().getSource().getVersion();
      lastComparedVersion = comparisonView.getComparedCriteria().getSource().getVersion();

      //Same versions: rebuild rows from the already loaded data
      if (justLayoutChanged) {
        refreshOutput();
      }
      else {
        getOwner().startLoading(this);
      }

      //Signal tab change
      if (selfRef.isTabChanged()) {
        selfRef.setTabChanged(false);
      }
    }

    /**
     * An empty or missing tab selection falls back to every domain in the store.
     */
    Vector activeDomains() {
      return (selectedDomains == null || selectedDomains.size() == 0
              ? defaultDomains : selectedDomains);
    }

    /**
     * Call this method any time you want to reload data
     * it rebuilds the data model based on current criteria
     */
    public void buildRows() {
      // Before the first load there is no data, so the table stays empty.
      if (allUrls == null) {
        rows = new Vector();
        return;
      }

      rows = new Vector();
      Iterator iterator = allUrls.iterator();

      while (iterator.hasNext()) {
        String url = (String) iterator.next();
        if(!matchesTextFilter(url))
          continue;
        LinkRow row = new LinkRow(url);

        int imageLinks = 0;
        int textLinks = 0;
        int nofollowLinks = 0;
        boolean hasChange = false;
        Vector domains = activeDomains();

        for (int i = 0; domains != null && i < domains.size(); i++) {
          TargetDomain domain = domainStore.
              getDomain( (String) domains.get(i));
          if (domain == null || domain.GetID() == null) {
            continue;
          }

          // Sums are taken over all domains regardless of the selected link type. Counts of total
          // 10, image 3 and nofollow 2 add 7 text, 3 image and 2 nofollow links.
          LinkCounts currentCount = currentLinks.
              getCounts(row.getUrl(), domain.
              GetID());

          if (currentCount != null) {
            textLinks += (currentCount.getTotalCount() -
                      currentCount.getImageCount());
            imageLinks += currentCount.getImageCount();
            nofollowLinks += currentCount.getNofollowCount();
          }

          LinkCounts comparedCount = comparedLinks.
              getCounts(row.getUrl(), domain.GetID());

          // Each side holds the count for the selected link type, or -1 when that set has no
          // counts for this text and domain.
          LinksCountCompareData data =
              new LinksCountCompareData(
                  countFor(currentCount),
                  countFor(comparedCount));

          // One qualifying domain is enough; later cells are not tested.
          if (!hasChange) {
            hasChange = hasChange(data);
          }

          row.addData(data);
        }

        if (!hasChange || !matchesFilter(imageLinks, textLinks, nofollowLinks)) {
          continue;
        }

        rows.add(row);
      }

      Collections.sort(rows, rowComparator);
    }

    /**
     * Mode 0 keeps every row; modes 1 to 3 need a positive text, image or nofollow sum. With mode
     * 2 and no image links the row is dropped. Any other index drops all rows.
     */
    private boolean matchesFilter(int imageLinks, int textLinks, int nofollowLinks) {
      int mode = linkTypeCombo.getSelectedIndex();

      if (mode == 0) {
        return true;
      }

      if (mode == 1 && textLinks > 0) {
        return true;
      }

      if (mode == 2 && imageLinks > 0) {
        return true;
      }

      if (mode == 3 && nofollowLinks > 0) {
        return true;
      }

      return false;
    }

    /**
     * Gives -1 for missing counts. Otherwise, with total 10, image 3 and nofollow 2, it gives 10
     * for mode 0, 7 for mode 1, 3 for mode 2, 2 for mode 3 and the total for any other mode.
     */
    private int countFor(LinkCounts count) {
      if (count == null) {
        return -1;
      }

      int mode = linkTypeCombo.getSelectedIndex();

      if (mode == 0) {
        return count.getTotalCount();
      }

      if (mode == 1) {
        return count.getTotalCount() - count.getImageCount();
      }

      if (mode == 2) {
        return count.getImageCount();
      }

      if (mode == 3) {
        return count.getNofollowCount();
      }

      return count.getTotalCount();
    }

    /**
     * Display index 0 accepts any cell. Index 1 accepts cells whose current value is larger than
     * the previous one, because changeIcon returns iconMovedDown for those. Index 2 accepts
     * smaller values, and index 3 either. With current 5 and previous 3 the cell passes index 1.
     * Cells with one side at -1 get other icons and pass only index 0. Null data fails; any other
     * index passes.
     */
    private boolean hasChange(LinksCountCompareData data) {
      if (data == null) {
        return false;
      }

      switch (displayCombo.getSelectedIndex()) {
        case 0: //All URLs
          return true;
        case 1: { //Up
          return changeIcon(data.GetCurrentPosition(),
                            data.GetPreviousPosition()) != null && changeIcon(
              data.GetCurrentPosition(), data.GetPreviousPosition()).
              equals(ResourceIcons.iconMovedDown);
        }
        case 2: { //Down
          return changeIcon(data.GetCurrentPosition(),
                            data.GetPreviousPosition()) != null && changeIcon(
              data.GetCurrentPosition(), data.GetPreviousPosition()).
              equals(ResourceIcons.iconMovedUp);
        }
        case 3: { //Changed
          return changeIcon(data.GetCurrentPosition(),
                            data.GetPreviousPosition()) != null && (changeIcon(
              data.GetCurrentPosition(), data.GetPreviousPosition()).equals(
              ResourceIcons.iconMovedUp) || changeIcon(data.GetCurrentPosition(),
                  data.GetPreviousPosition()).equals(
              ResourceIcons.iconMovedDown));
        }
      }

      return true;
    }

    /**
     * Unless widths were just loaded, captures the fixed columns' current widths so a rebuild
     * keeps user resizing. Resetting the model makes the table reread its column count, which
     * follows the active domains. Empty tables show a no-data message, or a filter message when
     * texts exist but none passed.
     */
    public void refreshTable() {
      if (!widthsLoaded) {
        for (int i = 0; i < columnWidths.length; i++) {
          columnWidths[i] = linkTable.GetColumnWidth(i);
        }
      }

      linkTable.setModel(tableModel);
      linkTable.tableChanged(new TableModelEvent(tableModel));

      if (linkTable.getRowCount() == 0) {
        if (allUrls == null || allUrls.size() == 0) {
          linkTable.SetBackgroundMessage(UserInterface.NO_DATA_MESSAGE, null);
        }
        else {
          linkTable.SetBackgroundMessage(UserInterface.NO_DATA_FILTER,
                                     null);
        }
      }
      else {
        linkTable.SetBackgroundMessage(null, null);
      }
      linkTable.repaint();
      linkTable.GetDisplayComponent().repaint();

      // With more than three domain columns the table scrolls sideways; otherwise all columns
      // share the width.
      Vector domains = activeDomains();
      if (domains != null && domains.size() > 3) {
        linkTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      }
      else {
        linkTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
      }

      // Fixed widths are restored first, then the width mode; for any column in linkTable's column
      // model the mode width replaces the restored one.
      for (int i = 0; i < columnWidths.length; i++) {
        linkTable.SetColumnWidth(i, columnWidths[i]);
      }
      applyColumnWidths(linkTable.getColumnModel(), columnWidthMode, linkTable);

      linkTable.revalidate();
      widthsLoaded = false;
    }

    /**
     * Skipped when the table has no columns. Stores the sort column and order, and each fixed
     * column width that is not zero.
     */
    public void saveSettings() {
      if (linkTable.GetColumnCount() <= 0) {
        return;
      }

      container.getProject().getSettings().
          setInt(COMPARATOR_CRITERIA_KEY,
                                   rowComparator.getSortColumn());
      container.getProject().getSettings().setBoolean(COMPARATOR_ORDER_KEY,
                                     rowComparator.isAscending());

      for (int i = 0; i < 2; i++) {
        int width = linkTable.GetColumnWidth(i);
        if (width != 0) {
          container.getProject().getSettings().
              setInt(COLUMN_WIDTH_KEY + i, width);
        }

      }
    }

    /**
     * Defaults are sort column 1 (text) ascending, and widths 25 for the index column and 400 for
     * the text column. Marks the widths as loaded for the next refreshTable.
     */
    public void loadSettings() {
      rowComparator.setSortColumn(container.getProject().getSettings().getInt(COMPARATOR_CRITERIA_KEY, 1));
      rowComparator.setAscending(container.getProject().getSettings().getBoolean(COMPARATOR_ORDER_KEY,
              true));

      int cols=2;
      for (int i = 0; i < cols; i++) {

        int width =  MEDIUM_WIDTH;

        if (i == 1) {
          width = 400;
        }

        if (i == 0) {
         width = 25;
         }

        int w = container.getProject().getSettings().getInt(COLUMN_WIDTH_KEY + i, width);
        columnWidths[i] = w;
      }

      widthsLoaded = true;
    }

    public void updateStatus() {
    }

    /**
     * The selected table row is used directly as an index into rows; it returns null when nothing
     * is selected.
     */
    public String selectedUrl() {
      int selected = linkTable.getSelectedRow();
      if (selected == -1) {
        return null;
      }

      return ( (LinkRow) rows.get(selected)).getUrl();
    }

    /**
     * Fit mode uses the header text width in the header font plus 20 pixels; the other modes use
     * fixed widths, and an unknown mode keeps DEFAULT_WIDTH. Both the width and the preferred
     * width are set so that the layout keeps them.
     */
    public void applyColumnWidths(TableColumnModel model, int mode, JTable table) {
      Font font = table.getTableHeader().getFont();

      for (int i = 0; i < model.getColumnCount(); i++) {
        int width = DEFAULT_WIDTH;
        switch (mode) {
          case WIDTH_FIT: {
            String name = table.getColumnName(i);
            width = table.getTableHeader().getFontMetrics(font).
                stringWidth(name) + 20;
            break;
          }
          case WIDTH_LARGE: {
            width = DEFAULT_WIDTH;
            break;
          }
          case WIDTH_MEDIUM: {
            width = MEDIUM_WIDTH;
            break;
          }
          case WIDTH_SMALL: {
            width = SMALL_WIDTH;
            break;
          }
        }
        model.getColumn(i).setWidth(width);
        model.getColumn(i).setPreferredWidth(width);
      }
      table.revalidate();
    }

    /**
     * Each item stores its mode in columnWidthMode before applying it, so refreshTable keeps it
     * later.
     */
    private JMenu createResizeMenu() {

      JMenu menu = new JMenu(
          Message.Arg(AbstractApplication.GetResourceBundle(),
                      "menu.resize"));
      com.evdevel.ui.AbstractUserInterface.applyMenuMargin(menu);

      JMenuItem fit =
          new JMenuItem(Message.
                        Arg(AbstractApplication.GetResourceBundle(),
                            "item.fit")
          );
      JMenuItem large =
          new JMenuItem(Message.Arg(AbstractApplication.
                                    GetResourceBundle(), "item.large")
          );
      JMenuItem medium =
          new JMenuItem(Message.Arg(AbstractApplication.
                                    GetResourceBundle(), "item.medium")
          );
      JMenuItem small =
          new JMenuItem(Message.Arg(AbstractApplication.
                                    GetResourceBundle(), "item.small")
          );

      fit.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          columnWidthMode = WIDTH_FIT;
          applyColumnWidths(linkTable.getColumnModel(), WIDTH_FIT,
                            linkTable);
        }
      });
      large.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          columnWidthMode = WIDTH_LARGE;
          applyColumnWidths(linkTable.getColumnModel(), WIDTH_LARGE,
                            linkTable);
        }
      });
      medium.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          columnWidthMode = WIDTH_MEDIUM;
          applyColumnWidths(linkTable.getColumnModel(), WIDTH_MEDIUM,
                            linkTable);
        }
      });
      small.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          columnWidthMode = WIDTH_SMALL;
          applyColumnWidths(linkTable.getColumnModel(), WIDTH_SMALL,
                            linkTable);
        }
      });

      menu.add(fit);
      menu.add(large);
      menu.add(medium);
      menu.add(small);

      return menu;
    }

    /**
     * Sets the clicked column as the sort column, sorts rows in place and tells the model, then
     * repaints the header so the sort arrow moves.
     */
    class HeaderClickListener
        implements ColumnClickListener {
      public void columnClicked(ColumnClickEvent clickEvent) {
        int col = clickEvent.getColumn();

        rowComparator.setSortColumn(col);
        Collections.sort(rows, rowComparator);

        tableModel.fireTableDataChanged();

        linkTable.repaint();
        linkTable.getTableHeader().repaint();

        MouseEvent event = clickEvent.getMouseEvent();
        if (event != null && event.getSource() instanceof JTableHeader) {
          ( (JTableHeader) event.getSource()).repaint();
        }
      }

    }

    /**
     * -1 marks a side with no count. Both missing gives iconNotFound, only current gives iconAdded
     * and only previous gives iconDropped. With both present, a larger current gives
     * iconMovedDown, a smaller one iconMovedUp and an equal one null. For current 4 and previous 9
     * the difference is -5, which gives iconMovedUp.
     */
    public ImageIcon changeIcon(int currentPos, int previousPos) {
      if (previousPos == -1 && currentPos == -1) {
        return ResourceIcons.iconNotFound;
      }
      else if (previousPos == -1) {
        return currentPos != -1 ? ResourceIcons.iconAdded : null;
      }
      else if (currentPos == -1) {
        return previousPos != -1 ? ResourceIcons.iconDropped : null;
      }
      else {
        if (currentPos - previousPos > 0) {
          return ResourceIcons.iconMovedDown;
        }
        else if (currentPos - previousPos < 0) {
          return ResourceIcons.iconMovedUp;
        }
      }
      return null;
    }

    /**
     * One table row: its link text and its compare cells in domain order.
     */
    private class LinkRow {
      String url;
      Vector counts = new Vector();

      LinkRow(String url) {
        this.url = url;
      }

      void addData(LinksCountCompareData data) {
        counts.add(data);
      }

      /**
       * Returns null for an index outside the stored cells.
       */
      LinksCountCompareData getData(int col) {
        if (col < 0 || col >= counts.size()) {
          return null;
        }
        return (LinksCountCompareData) counts.get(col);
      }

      String getUrl() {
        return url;
      }

    }

    /**
     * Reads the sort column from the comparator's state. Columns 0 and 1 order by text, ignoring
     * case. Higher columns compare the cell at column - 2: rows with a cell come before rows
     * without one. Two cells compare as count2 - count1, so with counts 8 and 3 the result is -5
     * and the larger count comes first when ascending. The sign of every result flips for
     * descending.
     */
    class RowComparator
        extends ColumnComparator {

      @Override
      protected int compareByColumn(Object o1, Object o2, int column, boolean
                                 ascending) {
        LinkRow v1 = (LinkRow) o1;
        LinkRow v2 = (LinkRow) o2;

        int result = 0;
        if (getSortColumn() <= 1) {
          result = v1.getUrl().compareToIgnoreCase(v2.getUrl());
        }
        else {
          LinksCountCompareData count1 =
              v1.getData(getSortColumn() - 2);
          LinksCountCompareData count2 =
              v2.getData(getSortColumn() - 2);

          if (count1 == null && count2 == null) {
            result = 0;
          }
          else if (count2 == null && count1 != null) {
            result = -1;
          }
          else if (count2 != null && count1 == null) {
            result = 1;
          }
          else {
            result = count2.GetCurrentPosition() -
                     count1.GetCurrentPosition();
          }
        }

        return result * (ascending ? 1 : -1);
      }

    }

    /**
     * Compare cells are drawn by this PositionCell itself with the count and change. Index and
     * text cells get a new label.
     */
    class LinkCountCellRenderer
        extends PositionCell
        implements TableCellRenderer {

      public Component getTableCellRendererComponent(
          JTable table, Object value,
          boolean selected, boolean hasFocus,
          int row, int column) {

        if (!getOwner().isLoaded() || value == null
        ) {
          return null;
        }

        JLabel c;

        Color foreground = selected
                           ? table.getSelectionForeground()
                           : table.getForeground();
        Color background = selected
                           ? table.getSelectionBackground()
                           : ReportHtmlHelper.rowBackground(row, table);

        // The same renderer instance serves every cell, so colours, text and change are reset
        // before each one.
        setTextColor(foreground);
        setCellBackground(background);
        setPositionText( (String) null);
        setChange(null, null);

        if (value instanceof LinksCountCompareData) {
          useDefaultBackground();
          setPositionText("-");
          LinksCountCompareData d =
              (LinksCountCompareData) value;

          ImageIcon change =
              changeIcon(d.GetCurrentPosition(),
                         d.GetPreviousPosition());
          if (d.GetCurrentPosition() != -1) {
            setPositionText(Integer.
                              toString(d.GetCurrentPosition()));
          }
          else {
            setPositionText("-");
          }
          // A change is shown only when a previous count exists and differs. A missing current
          // count counts as 0, so a dropped cell with previous 6 shows 6, and current 5 with
          // previous 8 shows 3 with iconMovedUp.
          if (d.GetPreviousPosition() != -1 &&
              d.GetPreviousPosition() !=
              d.GetCurrentPosition()) {
            int current = d.GetCurrentPosition();
            if (current == -1) {
              current = 0;
            }
            setChange(change,
                                      Integer.toString(Math.
                abs(current - d.GetPreviousPosition())));
          }

          return this;
        }

        c = new JLabel();

        // Blank link texts show the resource text "empty.text" so the row isn't visibly empty.
        String text = value.toString();
        if(text.trim().length()==0)
          c.setText(Message.Arg(Application.GetResourceBundle(),"empty.text"));
        else
          c.setText(text);

        // Row numbers are right-aligned; link texts are left-aligned.
        if (value instanceof Integer) {
          c.setHorizontalAlignment(SwingConstants.RIGHT);
          c.setHorizontalTextPosition(SwingConstants.RIGHT);
        }
        else {
          c.setHorizontalAlignment(SwingConstants.LEFT);
          c.setHorizontalTextPosition(SwingConstants.LEFT);
        }
        c.setVerticalTextPosition(SwingConstants.TOP);

        c.setForeground(foreground);
        c.setBackground(background);
        c.setOpaque(true);

        c.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));

        return c;
      }

    }

    /**
     * Header renderer that shows an up or down arrow on the current sort column and puts the
     * header text in a tooltip for every column but the first.
     */
    class SortHeaderRenderer
        extends DefaultTableCellRenderer {

      @Override
      public Component getTableCellRendererComponent(
          JTable table, Object value, boolean isSelected,
          boolean hasFocus, int row, int column) {
        Component c = super.getTableCellRendererComponent(
            table, value, isSelected, hasFocus, row, column);

        JTableHeader header = table.getTableHeader();
        setHorizontalAlignment(SwingConstants.CENTER);
        setHorizontalTextPosition(SwingConstants.LEFT);

        setForeground(header.getForeground());
        setBackground(header.getBackground());

        if (column != 0 && value != null) {
          setToolTipText(value.toString());
        }

        if (column == rowComparator.getSortColumn()) {
          if (rowComparator.isAscending()) {
            setIcon(new ImageIcon(ClassLoader.
                getSystemResource("com/evdevel/ui/up.gif")));
          }
          else {
            setIcon(new ImageIcon(ClassLoader.
                getSystemResource("com/evdevel/ui/down.gif")));
          }
        }
        else {
          setIcon(null);
        }

        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        return c;
      }

    }

    /**
     * Column 0 is the 1-based row number, column 1 the link text, and each later column one active
     * domain. The row number follows the sorted order.
     */
    class LinkTableModel
        extends AbstractTableModel {
      public int getRowCount() {
        return rows == null ? 0 : rows.size();
      }

      public int getColumnCount() {
        Vector domains = activeDomains();
        // No active domain list means no columns at all.
        return domains == null ? 0 : 2 + domains.size();
      }

      public Object getValueAt(int row, int column) {
        if (rows == null) {
          return null;
        }
        if (row < 0 || row > rows.size() - 1) {
          return null;
        }

        LinkRow lRow = (LinkRow) rows.get(row);

        if (lRow == null) {
          return null;
        }

        if (column == 0) {
          return Integer.valueOf(row + 1);
        }

        if (column == 1) {
          return lRow.getUrl();
        }

        return lRow.getData(column - 2);
      }

      @Override
      public Class getColumnClass(int columnIndex) {
        if (columnIndex == 0) {
          return Integer.class;
        }

        if (columnIndex == 1) {
          return String.class;
        }

        return LinksCountCompareData.class;
      }

      @Override
      public String getColumnName(int column) {
        if (column == 0) {
          return Message.Arg(Application.
                             GetResourceBundle(), "ltoverview.index");
        }

        if (column == 1) {
          return Message.Arg(Application.
                             GetResourceBundle(), "ltoverview.text");
        }

        // Domain columns are titled with the domain name in the same order that buildRows fills
        // the cells.
        return (String) activeDomains().get(column - 2);
      }

    }

    /**
     * Pair of link counts for one text and domain, current and compared, each -1 when that side
     * has no counts; the renderer and comparator call them positions.
     */
    class LinksCountCompareData {
      private int currentPosition, previousPosition, changeIndicator;

      public LinksCountCompareData(int x, int y) {
        currentPosition = x;
        previousPosition = y;
      }

      public int GetCurrentPosition() {
        return currentPosition;
      }

      public int GetPreviousPosition() {
        return previousPosition;
      }

      public void SetChangeIndicator(int pos) {
        changeIndicator = pos;
      }

      public int GetChangeIndicator() {
        return changeIndicator;
      }

    }

  }

}
