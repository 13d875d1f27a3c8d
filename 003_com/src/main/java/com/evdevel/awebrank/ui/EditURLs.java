/*
 * Builds and runs a Swing editor for a project's list of websites. Each domain has a color, a
 * position index, aliases, a stop-if-found flag and a list of pages, and the tree table shows
 * domains as parents with their pages as children. The constructor fills domainMap, a working map
 * keyed by domain name, with a new DomainValue built from each given domain. Every add, import,
 * rename, remove, move and color action edits that map, and refreshTable then sorts its values
 * into the tree model and repaints. createMainPanel must run before the table, the buttons or
 * savePreferences are used, because it creates the widgets those methods touch. savePreferences
 * writes the map back into the caller's list and stores column widths, sort order, color choice
 * and expansion state, either in the settings map or, when that map is null, in project storage.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.db.DomainPage;
import com.evdevel.awebrank.db.DomainValue;
import com.evdevel.awebrank.db.DomainsResultSet;
import com.evdevel.awebrank.db.GoogleRank;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.reports.ChangePanel;
import com.evdevel.project.ProjectBase;
import com.evdevel.ui.AbstractTypeDialog;
import com.evdevel.ui.ContextHelpProvider;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.UiUtils;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.ui.treetable.AbstractTreeTableModel;
import com.evdevel.ui.treetable.JTreeTable;
import com.evdevel.ui.treetable.TreeTableModel;
import com.evdevel.ui.util.IdnUtil;
import com.evdevel.ui.util.SquareSwatchUtil;
import com.evdevel.util.ColorComboBox;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.FileUtils;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;
import com.evdevel.util.TextEscaper;
import com.evdevel.util.UrlParser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import org.jfree.ui.ExtensionFileFilter;

/**
 * GUI helper used to modify a list of web pages to rank on.
 */
public class EditURLs implements ContextHelpProvider {

  /**
   * Help class signalling to the UI that Free Edition does not support adding
   * more than three websites.
   */
  class TooManyWebsitesForFreeException extends Exception {
  }

  /** How strings are localized */
  private final static ResourceBundle bundle = Application.getResourceBundle();

  /** List of initial urls that will be imported into our list. */
  private ArrayList extraUrls;

  /** Text field to enter new domains */
  private JTextField urlField;

  /** Table that contains our domains */
  private DomainsJTreeTable domainsTable;

  /**
   * Domain result set associated with project, loaded on first use.
   */
  private DomainsResultSet domainsResultSet;

  /** contains our domains and pages */
  private DomainsTreeModel treeModel;

  /** index aliases dialog */
  private IndexAliasesDialog indexAliasesDialog;

  /**
   * Comparator used to sort the pages of a domain
   */
  private DomainPageComparator pageComparator;

  /**
   * Domains data storage. Updated when saving.
   */
  private AbstractList domains;

  /**
   * Aliases for index pages
   */
  private ArrayList indexAliases;

  /**
   * Working set of domains created from domains provided externally.
   */
  private HashMap domainMap;

  /**
   * Popup-menu actions, each created lazily by its getter so that repeated popups reuse the same
   * instance and its enabled state.
   */
  private Action aliasesAction, pagesAction, colorAction, collapseAction, expandAction;

  /**
   * Preference key for whether every tree node is expanded after a refresh; the value is stored as
   * "1" or "0".
   */
  private static final String expandedStateKey = "expandedcollapsedurltree";
  private static final boolean unusedFlag = false;

  private JButton colorButton, pagesButton, aliasesButton, indexAliasesButton,
      removeButton, renameButton, importButton, exportButton;
  private JButton upButton, downButton, topButton, bottomButton;

  /** Have index aliases changed? */
  private boolean indexAliasesChanged = false;

  /** Default color */
  private ColorComboBox colorCombo;

  /**
   * Preference key for the index of the color chosen in the color combo box.
   */
  private static final String colorKey = "URLColor";
  /**
   * Sorts DomainValue objects for the table and for export; its sort key is the model column
   * index, and moving rows is allowed only while the key is 0.
   */
  private DomainValueComparator columnSorter = new DomainValueComparator();
  /**
   * True until refreshTable has applied the initial column widths once, so that later refreshes
   * keep any widths the user has dragged.
   */
  private boolean columnWidthsPending = true;
  /**
   * May be null; every use of project storage is guarded by a null check or by the settings map
   * being null.
   */
  private Project project;
  /**
   * When non-null, table preferences are read from and written to this map as strings, and project
   * storage is not used for them.
   */
  private HashMap settings;
  /** Whether the add, rename and import controls are shown */
  private boolean allowEdit;
  /** Whether domains already stored in the project may be edited */
  private boolean allowChange;
  /** Pages that were not in the original domain list */
  private ArrayList deletedPages;
  /** Parent dialog */
  private JDialog dialog;
  /**
   * Asks the user for a character encoding under the "url.encoding" value; importFromFile uses its
   * value to decode the chosen file.
   */
  private ProjectValueEditor importHelper;

  /**
   * Column width keys are this prefix plus the view column position, for example "urls.w1" for the
   * second visible column.
   */
  public static final String widthKeyPrefix = "urls.w";
  public static final String criteriaKey = "urls.crit";
  public static final String orderKey = "urls.order";

  /**
   * Sort key and direction as loaded in createMainPanel, kept so savePreferences can tell the
   * project whether the user changed them.
   */
  private int criteria;
  private boolean order;

  /**
   * Tooltip shown on the four move buttons while they are disabled, that is while nothing is
   * selected or the table is sorted by a column other than 0.
   */
  private static final String movingDisabledTip = LocalizedStrings.getString(bundle, "tooltip.movingdisabled");

  /**
   * Header text for the five model columns: index, URL tree, stop-if-found, page rank and color.
   * DomainsTreeModel and the renderers address these by position.
   */
  private static final String[] columnNames = {
      LocalizedStrings.getString(bundle, "help.index"),
      LocalizedStrings.getString(bundle, "cr.url"),
      LocalizedStrings.getString(bundle, "url.stopiffound"),
      LocalizedStrings.getString(bundle, "kw.analysis.pagerank"),
      LocalizedStrings.getString(bundle, "cr.color")};

  /**
   * Column 1 is declared as TreeTableModel, which makes the tree table draw the tree in that
   * column.
   */
  private static final Class[] columnClasses = {
      Integer.class,
      TreeTableModel.class,
      String.class,
      Integer.class,
      Color.class};

  /**
   * Preference key under which the folder of the last imported file is remembered.
   */
  private static final String importPathKey = "EditQueries.ImportURLsFromFileAction.kImportLastPath";
  private final String homeDir = System.getProperty("user.home");

  /**
   * The check box to be drawn in the table's cell.
   */
  private static JCheckBox sharedCheckBox = new JCheckBox();

  /**
   * The panel to be drawn in the table's cell.
   */
  private static JPanel sharedPanel = new JPanel(new GridBagLayout());
  /**
   * Context help links, built on the first GetContextHelp call and reused after that.
   */
  private LinkList contextHelp;

  /**
   * Uses the shared settings map from ProjectDialog and allows both editing and changing of stored
   * domains.
   */
  public EditURLs(Project project, ArrayList domains, JDialog parent) {
    this(project, domains, ProjectDialog.getSettingsMap(), true, true, parent);
  }

  /**
   * allowEdit shows or hides the add, rename and import controls and the URL input row;
   * allowChange set to false locks color, pages and aliases for domains that already exist in the
   * project's stored domain set.
   */
  public EditURLs(Project project, ArrayList domains, HashMap settings,
      boolean allowEdit, boolean allowChange, JDialog parent) {

    // sharedPanel is static and shared by every instance and every stop-if-found cell, so its
    // border is reset each time an editor is built.
    sharedPanel.setBorder(null);

    this.dialog = parent;
    this.allowEdit = allowEdit;
    this.allowChange = allowChange;
    this.settings = settings;
    this.project = project;

    // The working map starts empty and receives one entry per given domain; the caller's list
    // itself stays untouched until savePreferences.
    domainMap = new HashMap();

    this.domains = domains;
    indexAliases = new ArrayList();
    // Each map entry is a new DomainValue built from the given one and keyed by the original's
    // domain name, so edits in the dialog go to these entries, not to the list items.
    for (DomainValue domain : (AbstractList<DomainValue>) this.domains) {
      DomainValue domainClone = new DomainValue(domain);
      domainMap.put(domain.GetDomain(), domainClone);
    }
    // The helper is created with the parent dialog so that its encoding prompt is modal over it.
    importHelper = new ProjectValueEditor(project, settings, parent, "url.encoding");
  }

  /**
   * Only stores the extra URLs here; createMainPanel adds them once the URL field and color combo
   * exist.
   */
  public EditURLs(Project project, ArrayList domains, ArrayList extraUrls, JDialog parent) {
    this(project, domains, parent);
    this.extraUrls = extraUrls;
  }

  public void setDialog(JDialog dialog) {
    this.dialog = dialog;
  }

  public void focusUrlField() {
    if (urlField != null) {
      urlField.grabFocus();
    }
  }

  public ArrayList getIndexAliases() {
    return indexAliases;
  }

  /**
   * Adds a typed URL to the working map without refreshing the table. A URL containing a space is
   * ignored.
   */
  public void addUrl(String urlName) {

    if (-1 != urlName.indexOf(" ")) {
      return;
    }

    DomainValue domain = null;
    String domainName;
    // findDomainName looks for an exact key, then an alias, then a normalized form. When nothing
    // matches it can still return a name that is not a key, which is why the map lookup below is
    // checked for null.
    if (null != (domainName = findDomainName(urlName))) {
      domain = (DomainValue) domainMap.get(domainName);
      // The name is not a key yet: a new black domain is created with the page path and alias
      // taken from the URL, and nothing more is done.
      if (domain == null) {
        domain = createDomain(domainName, TextEscaper.getPagePath(urlName, domainName),
            TextEscaper.getDomainAlias(domainName), Color.BLACK);
        domainMap.put(domain.GetDomain(), domain);
        return;
      }

      urlName = normalizeUrl(urlName);

      String page = null;
      try {
        UrlParser parser = new UrlParser(urlName);
        page = parser.getPathWithQuery();
      } catch (MalformedURLException e) {
        // the page is left out
      }
      if (page != null) {
        DomainPage dp = new DomainPage(page, domain.GetStopIfFound(), domain.GetId());
        domain.AddPage(dp);
      }
      return;
    }

    // A trailing slash is dropped and the lookup is retried; a URL that is only a known domain
    // plus "/" adds nothing.
    if (urlName.endsWith("/")) {
      urlName = urlName.substring(0, urlName.length() - 1);
      if (null != (domainName = findDomainName(urlName))) {
        if (domainName.length() == urlName.length()) {
          return; // no page
        }
        domain = (DomainValue) domainMap.get(domainName);
        String page = TextEscaper.getPagePath(urlName, domainName);
        if (page != null) {
          DomainPage dp = new DomainPage(page, domain.GetStopIfFound(), domain.GetId());
          domain.AddPage(dp);
        }
        String alias = TextEscaper.getDomainAlias(domainName);
        if (alias != null) {
          domain.AddAlias(alias);
        }
        return;
      }
    }

    // Fallback for a URL whose domain is unknown: a new domain in the combo's current color,
    // placed after the highest existing index, with its default alias and page.
    Color color = colorCombo.GetSelectedColor();
    domain = new DomainValue(urlName);
    domain.SetColor(color);
    domain.SetIndex(nextIndex());
    domain.CreateDefaultAlias();
    domain.CreateDefaultPage();
    domainMap.put(domain.GetDomain(), domain);
  }

  /**
   * Collects the pages in the working map whose text form does not occur among the pages of the
   * caller's original list. Returns null, not an empty list, when there are none.
   */
  private ArrayList collectNewPages() {
    ArrayList deletedPages = null;

    // Pages are compared by toString, so a page counts as old if any original domain had a page
    // with the same text.
    HashSet oldPages = new HashSet();
    Iterator oldIt = domains.iterator();
    while (oldIt.hasNext()) {
      DomainValue oldDomain = (DomainValue) oldIt.next();
      ArrayList pages = oldDomain.GetPages();
      for (DomainPage page : (ArrayList<DomainPage>) pages) {
        oldPages.add(page.toString());
      }
    }

    // Must run before savePreferences clears the original list, otherwise every page would count
    // as new.
    Iterator newIt = domainMap.values().iterator();
    while (newIt.hasNext()) {
      DomainValue newDomain = (DomainValue) newIt.next();
      ArrayList pages = newDomain.GetPages();
      for (DomainPage page : (ArrayList<DomainPage>) pages) {
        if (!oldPages.contains(page.toString())) {
          if (deletedPages == null) {
            deletedPages = new ArrayList();
          }
          deletedPages.add(page);
        }
      }
    }

    return deletedPages;
  }

  public AbstractList getDomains() {
    return domains;
  }

  public ArrayList getDeletedPages() {
    return deletedPages;
  }

  /** Commits the edited domains and stores the table preferences. */
  public void savePreferences() {

    // we will add field to domains list
    commitPendingUrl();

    // collect new pages before the old domain list is replaced
    deletedPages = collectNewPages();

    // restore
    domains.clear();
    // The caller's list now holds the map's DomainValue objects in map iteration order; their
    // index field carries the user's ordering.
    domains.addAll(domainMap.values());

    // Without a settings map, Finish returns whether the index aliases changed and that is exposed
    // by isIndexAliasesChanged; with a settings map, the dialog's aliases are appended to
    // indexAliases for the caller to read.
    if (indexAliasesDialog != null) {
      if (this.settings == null) {
        indexAliasesChanged = indexAliasesDialog.Finish();
      } else {
        indexAliases.addAll(indexAliasesDialog.GetIndexAliases());
      }
    }

    // savePreferences reads domainsTable and colorCombo, so createMainPanel must have run first.
    if (this.settings != null) {

      HashMap m = this.settings;

      TableColumn tc = null;
      // The width is stored under the view position i but is read from the column found through
      // convertColumnIndexToModel(i); refreshTable looks it up the same way, so the stored and
      // restored widths match.
      for (int i = 0; i < domainsTable.getColumnCount(); i++) {
        tc = domainsTable.getColumnModel().getColumn(domainsTable.
            convertColumnIndexToModel(i));
        m.put(widthKeyPrefix + i, Integer.toString(tc.getWidth(), 10));
      }
      int crit = columnSorter.getSortKey();
      boolean order = columnSorter.isAscending();

      m.put(criteriaKey, Integer.toString(crit, 10));
      m.put(orderKey, Integer.toString(order ? 1 : 0));
      m.put(colorKey, Integer.toString(colorCombo.GetSelectedIndex()));

      m.put(expandedStateKey, Integer.toString(domainsTable.GetExpandColumnsStatus() ? 1 : 0));
    } else if (project != null) {
      try {
        ProjectBase p = project.GetProjectStorage();
        TableColumn column = null;
        for (int i = 0; i < domainsTable.getColumnCount(); i++) {
          column = domainsTable.getColumnModel().getColumn(domainsTable.
              convertColumnIndexToModel(i));
          p.setIntPreference(widthKeyPrefix + i, column.getWidth());
        }

        int crit = columnSorter.getSortKey();
        boolean order = columnSorter.isAscending();

        p.setIntPreference(criteriaKey, crit);
        p.setBooleanPreference(orderKey, order);
        // The project is flagged as changed only when the sort key or direction differs from what
        // createMainPanel loaded; column widths and color do not count.
        project.SetURLsPreferencesChanged((crit != this.criteria) || (order != this.order));

        p.setIntPreference(colorKey, colorCombo.GetSelectedIndex());

        p.savePreference(expandedStateKey, Integer.toString(domainsTable.GetExpandColumnsStatus() ? 1 : 0));
      } catch (Exception ex) {
        AbstractApplication.log(Level.INFO, ex.getMessage(), ex);
      }
    }
  }

  public boolean isIndexAliasesChanged() {
    return indexAliasesChanged;
  }

  public HashMap getDomainMap() {
    return domainMap;
  }

  /**
   * Imports plain URL strings with no color or page lines (space parsing off). Non-string items
   * are skipped and indexes run from 0 in collection order. Stops at the free-edition limit after
   * telling the user. The table is not refreshed here.
   */
  public void importUrlCollection(Collection urlCollection) {

    if (urlCollection == null || urlCollection.size() == 0) {
      return;
    }

    DomainValue domain = null;
    int index = 0;
    for (Iterator it = urlCollection.iterator(); it.hasNext();) {
      Object next = it.next();
      if (!(next instanceof String)) {
        continue;
      }
      String s = (String) next;
      try {
        domain = importEntry(domain, s, false);
      } catch (TooManyWebsitesForFreeException e) {
        UserInterface.DisplayMaximumWebsitesInFree();
        break;
      }
      // importEntry returns the last domain it handled, so a URL that adds a page to an existing
      // domain still numbers the previously returned domain.
      if (domain != null) {
        domain.SetIndex(index++);
      }
    }
  }

  /**
   * Reads one entry per line in the format that export writes: a URL followed by optional red,
   * green and blue values, or a line starting with "/" that adds a page to the domain from the
   * previous line. Each name is converted to its ASCII (IDN) form first.
   */
  public void importUrlsFromReader(BufferedReader reader) throws java.io.IOException {
    if (reader == null) {
      return;
    }

    String url = null;
    DomainValue domain = null;

    // we're going to add an index to the new domain
    // compute this index from the original domain map
    ArrayList domains = new ArrayList(domainMap.values());

    // Each time importLine returns a domain it gets one more than the largest index in the local
    // list and is appended to it, so the same domain returned again for a page line moves past the
    // others.
    while (null != (url = reader.readLine())) {
      try {
        domain = importLine(domain, IdnUtil.toAsciiDomain(url));
      } catch (TooManyWebsitesForFreeException e) {
        UserInterface.DisplayMaximumWebsitesInFree();
        break;
      }
      if (domain != null) {
        domain.SetIndex(maxIndexOf(domains));
        domains.add(domain);
      }
    }
  }

  /**
   * Returns one more than the largest index in the list, counting from 0; an empty list gives 1,
   * and negative indexes never raise the result.
   */
  public int maxIndexOf(final ArrayList dVals) {
    int indx = 0;
    int max = 0;
    for (DomainValue d : (ArrayList<DomainValue>) dVals) {
      indx = d.GetIndex();
      if (max < indx) {
        max = indx;
      }
    }
    return max + 1;
  }

  /**
   * Builds the whole editor. It creates the table, buttons and combo, restores the expansion state
   * and sort order, loads the table and then adds any extra URLs. Most other methods need the
   * widgets created here.
   */
  public JPanel createMainPanel() {
    JPanel mainPanel = new JPanel(new GridBagLayout());
    mainPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    GridBagConstraints c = new GridBagConstraints();

    // url input panel
    c.gridx = 0;
    c.gridy = 0;
    c.gridheight = 2;
    c.gridwidth = 3;
    c.weightx = 1;
    c.weighty = 0;
    c.anchor = GridBagConstraints.EAST;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(0, 4, 0, 0);
    JPanel importFromPanel = createUrlInputPanel();
    mainPanel.add(importFromPanel, c);

    // table panel w/up/down buttons

    URL downurl = ClassLoader.getSystemResource("com/evdevel/ui/images/downarrow.png");
    ImageIcon dicon = new ImageIcon(downurl);
    downButton = new JButton(dicon);

    URL upurl = ClassLoader.getSystemResource("com/evdevel/ui/images/uparrow.png");
    ImageIcon uicon = new ImageIcon(upurl);
    upButton = new JButton(uicon);

    URL topurl = ClassLoader.getSystemResource("com/evdevel/ui/images/movetoparrow.png");
    ImageIcon ticon = new ImageIcon(topurl);
    topButton = new JButton(ticon);

    URL bottomurl = ClassLoader.getSystemResource("com/evdevel/ui/images/movebottomarrow.png");
    ImageIcon bicon = new ImageIcon(bottomurl);
    bottomButton = new JButton(bicon);

    treeModel = new DomainsTreeModel(getPageComparator());
    domainsTable = new DomainsJTreeTable(treeModel);

    // JTreeTable paints every row the same (no alternating row colours), as this list wants.
    boolean isExpanded = false;
    // With a settings map the flag is a "1"/"0" string; otherwise project storage is asked for a
    // boolean, defaulting to collapsed.
    if (settings != null) {
      final Object o = settings.get(expandedStateKey);
      if (o != null) {
        isExpanded = Integer.parseInt((String) o) == 1;
      }
    } else {
      isExpanded = project.GetProjectStorage().getBooleanPreference(expandedStateKey, isExpanded);
    }
    domainsTable.SetExpandColumnsStatus(isExpanded);

    domainsTable.addMouseListener(new DomainsMouseListener());

    final DomainsTreeCellRenderer tc = new DomainsTreeCellRenderer();
    JTree tree = domainsTable.getTree();
    tree.setCellRenderer(tc);

    domainsTable.getTableHeader().setDefaultRenderer(new HeaderRenderer());
    domainsTable.setShowVerticalLines(false);

    domainsTable.getTableHeader().addMouseListener(new HeaderClickListener());
    // Renderers are bound by model column: 0 index, 2 stop-if-found, 3 page rank, 4 color swatch;
    // column 1 keeps the tree renderer set above.
    domainsTable.getColumnModel().getColumn(0).setCellRenderer(new IndexColumnRenderer());

    domainsTable.getColumnModel().getColumn(2).setCellRenderer(
        new StopIfFoundRenderer());

    domainsTable.getColumnModel().getColumn(3).setCellRenderer(
        new PageRankRenderer());

    domainsTable.getColumnModel().getColumn(4).setCellRenderer(
        new URLColorTableRenderer());

    CustomScrollPane outerScroller = new CustomScrollPane(domainsTable);

    // The table takes rows 2 to 6 and is the only part with weighty 1, so it absorbs any extra
    // height.
    c.gridx = 0;
    c.gridy = 2;
    c.gridwidth = 3;
    c.gridheight = 5;
    c.weightx = 1;
    c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;
    c.insets = new Insets(4, 4, 4, 0);
    mainPanel.add(outerScroller, c);

    // right hand button panel
    c.gridx = 3;
    // The right-hand button column spans all seven rows next to the input row and the table.
    c.gridy = 0;
    c.gridheight = 7;
    c.gridwidth = 1;
    c.weightx = 0;
    c.weighty = 0;
    c.anchor = GridBagConstraints.EAST;
    c.fill = GridBagConstraints.VERTICAL;
    c.insets = new Insets(0, 0, 0, 0);

    JPanel buttonPanel = createButtonPanel();
    mainPanel.add(buttonPanel, c);

    // up/down bottom panel
    c.gridx = 0;
    // gridwidth 3 and the other constraints carry over from the button panel, so the move buttons
    // sit in row 7 under the table.
    c.gridy = 7;

    JPanel leftButtonsPanel = new JPanel(new GridLayout(1, 2, 2, 0));
    leftButtonsPanel.add(upButton);
    upButton.addActionListener(new MoveUpListener());
    leftButtonsPanel.add(downButton);
    downButton.addActionListener(new MoveDownListener());

    JPanel rightButtonsPanel = new JPanel(new GridLayout(1, 2, 2, 0));
    rightButtonsPanel.add(topButton);
    topButton.addActionListener(new MoveToTopListener());
    rightButtonsPanel.add(bottomButton);
    bottomButton.addActionListener(new MoveToBottomListener());

    JPanel bottomButtonPanel = new JPanel(new GridLayout(1, 2, 8, 0));
    bottomButtonPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    bottomButtonPanel.add(leftButtonsPanel);
    bottomButtonPanel.add(rightButtonsPanel);
    mainPanel.add(bottomButtonPanel, c);

    // On Windows the four arrow buttons are forced to 24 by 22 pixels.
    resizeButtons();

    // restore the sort order
    int crit = 0;
    boolean order = true;
    // The stored sort order is read only from project storage and only when there is no settings
    // map; otherwise it starts at key 0, ascending.
    if (settings == null && project != null) {
      try {
        ProjectBase p = project.GetProjectStorage();
        crit = p.getIntPreference(criteriaKey, 0);
        order = p.getBooleanPreference(orderKey, true);
      } catch (Exception ex) {
        AbstractApplication.log(Level.INFO, ex.getMessage(), ex);
      }
    }
    this.criteria = crit;
    this.order = order;

    // Must be set before refreshTable, because refreshTable sorts the rows with columnSorter.
    columnSorter.setSortKey(crit);

    columnSorter.setAscending(order);

    refreshTable();
    // add the initial urls
    if (extraUrls != null) {
      // Each extra URL goes through the text field and is added silently in black; failures show
      // no dialog.
      for (int i = 0; i < extraUrls.size(); i++) {
        String url = (String) extraUrls.get(i);
        urlField.setText(url);
        addFieldUrl(Color.BLACK, true);
      }

      // A successful add already clears the field, so this only clears the text of a failed last
      // URL when there were several. A single URL that failed to add stays in the field for the
      // user to correct.
      if (extraUrls.size() > 1) {
        urlField.setText("");
      }
    } else {
      urlField.setText("");
    }

    return mainPanel;
  }

  /**
   * Rebuilds the working map from tree rows after a move, keyed by each row's stored domain name;
   * the DomainValue objects are the same, only their index values have changed.
   */
  private void restoreDomainRows(final ArrayList rows) {
    domainMap.clear();
    for (Iterator it = rows.iterator(); it.hasNext();) {
      DomainRow r = (DomainRow) it.next();
      domainMap.put(r.domainName, r.domain);
    }
  }

  /**
   * Only Windows gets fixed 24x22 sizes; on other systems the icons decide the button size.
   */
  private void resizeButtons() {
    if (OsDetector.isWindows()) {
      upButton.setMinimumSize(new Dimension(24, 22));
      upButton.setMaximumSize(new Dimension(24, 22));
      upButton.setPreferredSize(new Dimension(24, 22));
      upButton.setSize(new Dimension(24, 22));

      downButton.setMinimumSize(new Dimension(24, 22));
      downButton.setMaximumSize(new Dimension(24, 22));
      downButton.setPreferredSize(new Dimension(24, 22));
      downButton.setSize(new Dimension(24, 22));

      topButton.setMinimumSize(new Dimension(24, 22));
      topButton.setMaximumSize(new Dimension(24, 22));
      topButton.setPreferredSize(new Dimension(24, 22));
      topButton.setSize(new Dimension(24, 22));

      bottomButton.setMinimumSize(new Dimension(24, 22));
      bottomButton.setMaximumSize(new Dimension(24, 22));
      bottomButton.setPreferredSize(new Dimension(24, 22));
      bottomButton.setSize(new Dimension(24, 22));
    }
  }

  /**
   * Returns a Vector with every item of mergedArr plus each item of collection not already present
   * by equals, sorted with the comparator or by natural order when it is null. Either list may
   * hold DomainPage objects; a null collection adds nothing.
   */
  static Vector mergeSorted(ArrayList collection, ArrayList mergedArr, Comparator comparator) {

    Vector merged = new Vector();

    merged.addAll(mergedArr);

    // contains uses equals, so duplicates between the two lists collapse to the copy from
    // mergedArr.
    for (int i = 0; collection != null && i < collection.size(); ++i) {
      Object o = collection.get(i);

      if (merged.contains(o) == false) {
        merged.add(o);
      }
    }

    // Without a comparator the items must be Comparable, or sorting throws.
    if (comparator != null) {
      Collections.sort(merged, comparator);
    } else {
      Collections.sort(merged);
    }

    return merged;
  }

  /**
   * Turns off only the color, pages and aliases buttons; remove and rename are left as they are.
   */
  private void setActionsEnabled(boolean enabled) {
    colorButton.setEnabled(enabled);
    pagesButton.setEnabled(enabled);
    aliasesButton.setEnabled(enabled);
  }

  /**
   * Line import with token parsing on: a line may hold a URL and color values separated by commas
   * or spaces.
   */
  public DomainValue importLine(DomainValue domain, String line)
      throws TooManyWebsitesForFreeException {
    return importEntry(domain, line, true);
  }

  /**
   * Parses one import entry and returns the domain that later "/page" lines should attach to. For
   * input that is blank, unparsable or has a space inside the URL, the incoming domain is returned
   * unchanged. Throws when the free-edition limit would be passed.
   */
  private DomainValue importEntry(DomainValue domain, String line, boolean space)
      throws TooManyWebsitesForFreeException {
    UrlParser parser = null;
    StringTokenizer st = null;
    String currentDomain = null;

    line = line.trim();

    // A comma anywhere switches the separator to commas, so "example.com,255,0,0" and "example.com
    // 255 0 0" both give the URL "example.com" and the color (255, 0, 0).
    if (space) {
      if (line.indexOf(",") != -1) {
        st = new StringTokenizer(line, ",");
      } else {
        st = new StringTokenizer(line, " ");
      }
      if (!st.hasMoreTokens()) {
        return domain;
      }
      currentDomain = st.nextToken().trim();
    } else {
      currentDomain = line;
    }

    // A blank first token leaves the current domain as the target for later page lines.
    if (currentDomain.length() == 0) {
      return domain;
    }

    // Any entry not starting with "/" is treated as a URL; entries starting with "/" belong to the
    // previous domain.
    if (line.startsWith("/") == false) {
      boolean endsWithSlash = currentDomain.endsWith("/");
      // A trailing slash is recorded before normalizing, because it makes the page the index page
      // "/".
      String url = normalizeUrl(currentDomain);
      if (url.indexOf(" ") != -1) {
        return domain;
      }

      String dom = null;

      try {
        parser = new UrlParser(url);
      } catch (MalformedURLException ex) {
        AbstractApplication.log(Level.SEVERE, LocalizedStrings.format(bundle, "url.import.error", line), ex);
        return domain;
      }
      // The host is lower-cased so that domain keys are compared without regard to case.
      String domName = parser.getHost().toLowerCase();
      String pageName = parser.getPathWithQuery();
      String aliasName = TextEscaper.getDomainAlias(domName);
      DomainValue newDomain = new DomainValue(domName);
      newDomain.CreateDefaultPage();
      if (isIndexPage(pageName) || endsWithSlash) {
        pageName = "/";
      }
      DomainPage dp = new DomainPage(pageName, newDomain.GetStopIfFound(), newDomain.GetId());
      dp.SetDomain(newDomain);
      newDomain.AddPage(dp);
      newDomain.AddAlias(aliasName);

      // resolveDomainName without recursion matches only an exact key or an alias, so a new domain
      // is made only when neither exists.
      if ((null == (dom = resolveDomainName(domName, false))) && line.length() > 0) {
        int r = 0;
        int g = 0;
        int b = 0;
        // Missing or non-numeric color values fall back to black; for example "example.com 255 x"
        // gives (0, 0, 0).
        if (st != null) {
          try {
            r = Integer.valueOf(st.nextToken()).intValue();
            g = Integer.valueOf(st.nextToken()).intValue();
            b = Integer.valueOf(st.nextToken()).intValue();
          } catch (Exception e) {
            r = 0;
            g = 0;
            b = 0;
          }
        }
        newDomain.SetColor(new Color(r, g, b));
        if (newDomain.GetPages() != null) {
          Collections.sort(newDomain.GetPages(), getPageComparator());
        }
        // Checked after the domain is built but before it is stored, so with three domains already
        // present in the free edition the fourth is refused.
        if (isFreeLimitReached()) {
          throw new TooManyWebsitesForFreeException();
        }
        domainMap.put(newDomain.GetDomain(), newDomain);
        domain = newDomain;
      } else {
        // the domain is already known: move the pages over to it
        DomainValue existing = (DomainValue) domainMap.get(dom);
        // The new pages are moved onto the existing entry and its domain is returned unchanged.
        for (DomainPage page2 : (ArrayList<DomainPage>) newDomain.GetPages()) {
          page2.SetDomain(existing);
          existing.AddPage(page2);
        }
      }
    } else {
      // A page line with no domain before it is dropped.
      if (domain == null) {
        return domain;
      }

      String curPage = currentDomain;

      String pageName;
      // The leading "/" is removed: "/about" becomes "about", and a bare "/" becomes the empty
      // page unless the index aliases map it to "/".
      if (curPage.length() > 1) {
        pageName = curPage.substring(1, curPage.length());
      } else {
        pageName = "";
      }
      if (isIndexPage(pageName)) {
        pageName = "/";
      }
      DomainPage page = new DomainPage(pageName, domain.GetStopIfFound(), domain.GetId());
      page.SetDomain(domain);
      domain.AddPage(page);

      if (domain.GetPages() != null) {
        Collections.sort(domain.GetPages(), getPageComparator());
      }
    }
    return domain;
  }

  /**
   * Remembers the last import file in project storage when there is a project, else in the
   * settings map; with neither it is not kept.
   */
  private void saveImportPath(String path) {
    if (project != null) {
      project.GetStorage().savePreference(importPathKey, path);
    } else if (settings != null) {
      settings.put(importPathKey, path);
    }
  }

  /**
   * Reads the path saved by saveImportPath, falling back to the user's home folder.
   */
  private String loadImportPath() {
    String path = homeDir;
    if (project != null) {
      path = project.GetStorage().getPreference(importPathKey, homeDir);
    } else if (settings != null) {
      String p = (String) settings.get(importPathKey);
      path = p != null ? p : homeDir;
    }

    return path;
  }

  /**
   * Lets the user pick a text file, asks for an encoding when the file is not plain ASCII, imports
   * it line by line and refreshes the table.
   */
  private void importFromFile() {
    String path = loadImportPath();
    JFileChooser ch = new JFileChooser(path);
    ch.addChoosableFileFilter(new ExtensionFileFilter("TXT " + LocalizedStrings.getString(bundle, "files"), ".txt"));
    if (ch.showOpenDialog(importButton) != JFileChooser.APPROVE_OPTION)
      return;
    File input = ch.getSelectedFile();

    BufferedReader reader = null;
    try {
      if (input != null) {
        // A missing or unreadable file only shows a warning; nothing is imported.
        if (!input.exists() || !input.canRead()) {
          JOptionPane.showMessageDialog(null, bundle.getString("prj.targetErrorText"),
              bundle.getString("prj.targetErrorTitle"), JOptionPane.WARNING_MESSAGE);
          return;
        }

        // For pure ASCII files the encoding prompt is skipped and the helper's current value is
        // used.
        if (!FileUtils.isAscii(input)) {
          importHelper.editValue();
        }

        saveImportPath(input.getAbsolutePath());
        // The file is decoded with the encoding held by importHelper, so lines with non-ASCII
        // domain names keep their characters before the IDN conversion.
        reader = new BufferedReader(new InputStreamReader(
            new FileInputStream(input), importHelper.getValue()));
        importUrlsFromReader(reader);
      }
    } catch (IOException ex) {
      AbstractApplication.log(Level.WARNING, LocalizedStrings.getString(bundle, "file.import.error") + " " + input.getPath(), ex);
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException ex) {
          /* nop */
        }
      }
    }
    // Also runs after a failed read.
    refreshTable();
  }

  /**
   * Swaps the display indexes of two rows and copies them into their domains, which is what keeps
   * the new order after the map is rebuilt and sorted by index.
   */
  private void swapRows(DomainRow left, DomainRow right) {
    int t = left.index;
    left.index = right.index;
    right.index = t;

    left.domain.SetIndex(left.index);
    right.domain.SetIndex(right.index);
  }

  /**
   * One more than the largest index in the working map, or 1 when it is empty; new domains are
   * numbered after all others.
   */
  private int nextIndex() {
    DomainValue dv = null;
    Iterator it = domainMap.values().iterator();
    int max = 0;
    int current = 0;
    while (it.hasNext()) {
      dv = (DomainValue) it.next();
      current = dv.GetIndex();
      if (max < current) {
        max = current;
      }
    }

    return max + 1;
  }

  /**
   * Adds the text left in the URL field when saving, but only while the working map has no
   * domains, so that a single typed site is kept.
   */
  private void commitPendingUrl() {
    String urlName = urlField.getText();

    if (urlName.length() <= 0) {
      return;
    }

    if (domainMap == null || domainMap.values().size() == 0) {
      addUrl(urlName);
    }
  }

  /**
   * Enables or disables the row buttons as a group. Without allowChange, a selected domain that
   * exists in the stored domain set has its color, pages and aliases buttons turned back off.
   */
  private void updateButtonStates(boolean enable) {
    removeButton.setEnabled(enable);
    renameButton.setEnabled(enable);
    colorButton.setEnabled(enable);
    aliasesButton.setEnabled(enable);
    pagesButton.setEnabled(enable);

    // disable if source is read-only, i.e. stuff already saved to database
    if (!allowChange && enable) {
      final DomainValue domain = getSelectedDomain();
      if (isDomainInStorage(domain.GetDomain())) {
        setActionsEnabled(false);
      }
    }
  }

  /**
   * Loads the project's domain set the first time it is needed and keeps it; with no project or no
   * result set, every domain counts as not stored.
   */
  private boolean isDomainInStorage(String domainName) {
    if (domainsResultSet == null && project != null) {
      domainsResultSet = project.GetDomains(null);
    }
    if (domainsResultSet == null) {
      return false;
    }
    DomainValue domainInStorage = domainsResultSet.GetDomainForString(domainName);
    return domainInStorage != null;
  }

  /**
   * Move buttons need a selection and sort key 0, because with any other key the view order does
   * not follow the index values the moves rewrite.
   */
  private void updateEditButtons() {
    boolean enabled = domainsTable.getSelectedRowCount() != 0 &&
        columnSorter.getSortKey() == 0;
    upButton.setEnabled(enabled);
    downButton.setEnabled(enabled);
    topButton.setEnabled(enabled);
    bottomButton.setEnabled(enabled);
    updateTooltips(enabled);
  }

  private void updateTooltips(boolean enabled) {
    if (enabled) {
      upButton.setToolTipText(LocalizedStrings.getString(bundle, "tooltip.moveup"));
      downButton.setToolTipText(LocalizedStrings.getString(bundle, "tooltip.movedown"));
      topButton.setToolTipText(LocalizedStrings.getString(bundle, "tooltip.movetop"));
      bottomButton.setToolTipText(LocalizedStrings.getString(bundle, "tooltip.movebot"));
    } else {
      upButton.setToolTipText(movingDisabledTip);
      downButton.setToolTipText(movingDisabledTip);
      topButton.setToolTipText(movingDisabledTip);
      bottomButton.setToolTipText(movingDisabledTip);
    }
  }

  /**
   * Maps a table row to its DomainValue or DomainPage, or null for rows with no tree path.
   */
  private Object getValueAtRow(final int row) {
    return domainsTable.GetValueFor(row);
  }

  /**
   * Re-sorts the working map into the tree model, applies the first-time column widths, restores
   * the previously selected row number and updates button states. Does nothing before
   * createMainPanel has built the model.
   */
  public void refreshTable() {

    if (domainMap == null || treeModel == null) {
      return;
    }

    // The selection is kept by row number, not by item, so after a re-sort the same position is
    // selected even if a different domain now occupies it.
    final int selectedRow = domainsTable.getSelectedRow();

    // default column widths
    final int[] widths = {20, 200, 50, 50};
    // Default widths cover the first four view columns only; the color column keeps its own width.
    if (columnWidthsPending) {
      // take the widths from project storage if there are no settings
      Project projectToTheBase = this.project;

      if (settings == null && projectToTheBase != null) {
        try {

          ProjectBase p = Project.GetInstance(projectToTheBase.getProjectName()).GetProjectStorage();

          TableColumn tc = null;
          for (int i = 0; i < domainsTable.getColumnCount(); i++) {
            tc = domainsTable.getColumnModel().getColumn(domainsTable.
                convertColumnIndexToModel(i));
            // Stored widths win over the defaults: for example with nothing stored column 1 gets
            // 200 pixels.
            if (i < widths.length) {
              tc.setPreferredWidth(p.getIntPreference(widthKeyPrefix + i, widths[i]));
            }
          }
        } catch (Exception ex) {
          AbstractApplication.log(Level.INFO, ex.getMessage(), ex);
        }
      } else {
        TableColumn tc = null;
        for (int i = 0; i < domainsTable.getColumnCount(); i++) {
          tc = domainsTable.getColumnModel().getColumn(domainsTable.
              convertColumnIndexToModel(i));
          if (i < widths.length) {
            tc.setPreferredWidth(widths[i]);
          }
        }
      }
      // Cleared even when reading the stored widths failed, so widths are applied only once.
      columnWidthsPending = false;
    }

    // create treeModel with the structure we need
    ArrayList domainsArray = new ArrayList(domainMap.values());
    // The sort order decides the row numbers: setRows numbers rows from 1 in this order.
    Collections.sort(domainsArray, columnSorter);
    treeModel.setRows(domainsArray);
    refreshTreeView();

    if (treeModel.getRows() == null || treeModel.getRows().size() == 0) {
      domainsTable.getTree().clearSelection();
      domainsTable.clearSelection();
    } else {
      // The old row number is reused only while it still exists; if rows were removed below it,
      // nothing is selected.
      if (selectedRow >= 0 && selectedRow < domainsTable.getRowCount()) {
        domainsTable.changeSelection(selectedRow, 1, false, false);
      }
    }

    updateEditButtons();
    final boolean selected = domainsTable.getSelectedRowCount() != 0;
    updateButtonStates(selected);
  }

  /**
   * Repaints the tree table without re-sorting, expanding every node when the expand flag is set
   * and installing a fresh tree cell renderer after updateUI.
   */
  private void refreshTreeView() {
    domainsTable.updateUI();
    boolean expand = domainsTable.GetExpandColumnsStatus();
    if (expand) {
      domainsTable.expandAllNodes();
    }
    // A new renderer is installed each time so the tree keeps the domain styling after updateUI.
    final DomainsTreeCellRenderer tc = new DomainsTreeCellRenderer();
    domainsTable.getTree().setCellRenderer(tc);
    domainsTable.repaint();
  }

  /**
   * Lookup with normalization enabled, used for names typed or pasted by the user.
   */
  private String findDomainName(String urlName) {
    return resolveDomainName(urlName, true);
  }

  /**
   * Returns the map key for a name that is a key itself or appears in some domain's alias list.
   * Otherwise, with recurse set, it tries the normalized name; without recurse it returns null.
   */
  private String resolveDomainName(String domainName, boolean recurse) {

    boolean found = domainMap.containsKey(domainName);
    if (found) {
      return domainName;
    }

    DomainValue d = null;
    Iterator it = domainMap.keySet().iterator();

    // Stops at the first domain whose alias list contains the name; d then holds that domain.
    while (!found && it.hasNext()) {
      d = (DomainValue) domainMap.get(it.next());
      found = d.GetAliases().contains(domainName);
    }

    if (found) {
      return d.GetDomain();
    }

    // Recursion happens only while normalizing shortens the name. When the length is unchanged,
    // the normalized name itself is returned even if it is not a key, so callers check the map
    // result.
    if (recurse) {
      String domainWithNormal = TextEscaper.normalizeDomain(domainName);
      if (domainWithNormal.length() != domainName.length()) {
        domainWithNormal = findDomainName(domainWithNormal);
      }
      return domainWithNormal;
    }

    return null;
  }

  public static String normalizeUrl(String urlName) {

    if (urlName == null) {
      return null;
    }

    String normalized = TextEscaper.cleanUrl(urlName);

    if (normalized == null || normalized.length() == 0) {
      return null;
    }

    // The scheme is tested on the raw input, not on the cleaned text.
    if (TextEscaper.hasScheme(urlName) == false) {
      normalized = "http://" + normalized;
    }

    return normalized;
  }

  /**
   * Strips every leading "/" and trims after each step, but keeps a lone "/"; "//index.html"
   * becomes "index.html".
   */
  private static String trimLeadingSlashes(String value) {
    if (value == null) {
      return null;
    }
    while ((value.startsWith("/")) && (value.length() > 1)) {
      value = value.substring(1, value.length()).trim();
    }
    return value;
  }

  /**
   * True when the page, trimmed and with leading slashes removed, is one of the configured index
   * aliases; null or blank names are never index pages.
   */
  private boolean isIndexPage(String pageName) {
    if (pageName == null || (pageName = pageName.trim()).length() == 0) {
      return false;
    }

    // The alias dialog is created on first use only so that its alias list can be read; it is not
    // shown here.
    if (indexAliasesDialog == null) {
      indexAliasesDialog = new IndexAliasesDialog(project);
    }

    // Stored aliases are compared without leading slashes, so "/index.html" and "index.html" match
    // the same alias.
    pageName = trimLeadingSlashes(pageName);

    ArrayList indexAliases = new ArrayList(indexAliasesDialog.GetIndexAliases());

    return indexAliases.indexOf(pageName) != -1;
  }

  private boolean addPendingUrl(Color color) {
    return addFieldUrl(color, false);
  }

  /**
   * Adds the URL in the text field to the working map and refreshes. Returns false for empty,
   * unparsable or space-containing input and at the free-edition limit. silent suppresses the
   * space and duplicate-page dialogs but not the free-edition notice.
   */
  private boolean addFieldUrl(Color color, boolean silent) {
    String potentialDomainName = urlField.getText().trim();
    potentialDomainName = IdnUtil.toAsciiDomain(potentialDomainName);

    if (potentialDomainName.length() <= 0) {
      return false;
    }

    potentialDomainName = normalizeUrl(potentialDomainName);
    if (potentialDomainName == null) {
      return false;
    }

    // The space check runs on the normalized domain, so a space in the path alone is not rejected
    // here.
    String domainChecker = TextEscaper.normalizeDomain(potentialDomainName);
    if (domainChecker.indexOf(" ") != -1) {
      if (!silent) {
        JOptionPane.showMessageDialog(null, bundle.getString("addurl.space"),
            bundle.getString("error"), JOptionPane.ERROR_MESSAGE);
      }

      return false;
    }

    UrlParser parser = null;

    try {
      parser = new UrlParser(potentialDomainName);
    } catch (MalformedURLException ex) {
      AbstractApplication.log(Level.INFO, ex.getMessage(), ex);
      return false;
    }
    // The host is lower-cased so that keys match the lower-cased names stored by imports.
    String domName = parser.getHost().toLowerCase();
    String pageName = parser.getPathWithQuery();

    String p = null;
    DomainValue domain = null;
    String domain_ = null;

    // For a known domain only its aliases and page order are updated; a page already present
    // triggers a warning unless silent.
    if (null != (domain_ = findDomainName(domName))) {
      domain = (DomainValue) domainMap.get(domain_);
      if (domain != null) {
        // When the parser finds no path, the page is cut from the URL text using the normalized
        // domain.
        if (pageName == null) {
          pageName = TextEscaper.getPagePath(potentialDomainName, TextEscaper.normalizeDomain(potentialDomainName));
        }

        if (pageName != null) {
          DomainPage dP;
          // Index-alias pages are checked as "/", so "index.html" counts as a duplicate of an
          // existing index page.
          if (!isIndexPage(pageName)) {
            dP = new DomainPage(pageName, domain.GetStopIfFound(), domain.GetId());
            if (domain.ContainsPage(dP)) {
              if (!silent) {
                JOptionPane.showMessageDialog(dialog,
                    LocalizedStrings.format(bundle, "page.already.exist", dP.GetPage()),
                    LocalizedStrings.getString(bundle, "warning"), JOptionPane.WARNING_MESSAGE);
              }
            } else {
              dP.SetDomain(domain);
            }
          } else {
            dP = new DomainPage("/", domain.GetStopIfFound(), domain.GetId());
            if (domain.ContainsPage(dP)) {
              if (!silent) {
                JOptionPane.showMessageDialog(dialog,
                    LocalizedStrings.format(bundle, "page.already.exist", dP.GetPage()),
                    LocalizedStrings.getString(bundle, "warning"), JOptionPane.WARNING_MESSAGE);
              }
            } else {
              dP.SetDomain(domain);
            }
          }
        }
        // The typed host's alias form is recorded for the domain, so later lookups by that form
        // resolve to it.
        String alias = TextEscaper.getDomainAlias(domName);

        if (alias != null) {
          domain.AddAlias(alias);
        }

        if (domain.GetPages() != null) {
          Collections.sort(domain.GetPages(), getPageComparator());
        }
      } else {
        domain = createDomain(domName, pageName, p, color);
        // As in importEntry, the limit is tested before the new domain is stored, refusing the
        // fourth site in the free edition.
        if (isFreeLimitReached()) {
          UserInterface.DisplayMaximumWebsitesInFree();
          return false;
        }
        domainMap.put(domain.GetDomain(), domain);
      }
    } else {
      domain = createDomain(domName, pageName, p, color);
      if (isFreeLimitReached()) {
        UserInterface.DisplayMaximumWebsitesInFree();
        return false;
      }
      domainMap.put(domain.GetDomain(), domain);
    }

    refreshTable();
    urlField.setText(null);
    return true;
  }

  /**
   * Three domains is the free-edition limit; every other edition has none.
   */
  private boolean isFreeLimitReached() {
    if (!LicenseManager.isFreeEdition()) {
      return false;
    }
    if (domainMap.size() >= 3) {
      return true;
    }
    return false;
  }

  /**
   * Builds a new domain with the given color, the next free index, its default alias and page, an
   * optional explicit page and an alias. A null alias name is derived from the domain name.
   */
  private DomainValue createDomain(String domName, String pageName, String aliasName, Color color) {
    if (domName != null) {
      domName = domName.trim().toLowerCase();
    }
    DomainValue domain = new DomainValue(domName);
    domain.SetColor(color);
    domain.SetIndex(nextIndex());
    domain.CreateDefaultAlias();
    domain.CreateDefaultPage();
    // An index-alias page name is stored as "/", so "index.html" and "/" give the same page.
    if (pageName != null && pageName.length() > 0) {
      DomainPage dP = null;
      if (!isIndexPage(pageName)) {
        dP = new DomainPage(pageName, domain.GetStopIfFound(), domain.GetId());
        dP.SetDomain(domain);
        domain.AddPage(dP);
      } else {
        dP = new DomainPage("/", domain.GetStopIfFound(), domain.GetId());
        dP.SetDomain(domain);
        domain.AddPage(dP);
      }
      dP.SetDomain(domain);
    }

    // Both the default alias and this derived alias are added; duplicates, if any, depend on
    // DomainValue.AddAlias.
    if (aliasName == null) {
      aliasName = TextEscaper.getDomainAlias(domName);
    }
    domain.AddAlias(aliasName);
    if (domain.GetPages() != null) {
      Collections.sort(domain.GetPages(), getPageComparator());
    }
    return domain;
  }

  /**
   * Opens the alias editor for the selected domain, or for the domain of a selected page, and
   * refreshes only when the user confirms.
   */
  private void editAliases() {
    DomainValue domain = getSelectedDomain();
    if (domain == null) {
      return;
    }
    EditURLsDomainAliasDialog dialog =
        new EditURLsDomainAliasDialog(project, domain, settings, this.dialog);
    dialog.Display();
    if (dialog.IsOkActionSelected()) {
      refreshTable();
    }
  }

  /**
   * Opens the pages dialog, which reads the selection itself; nothing happens when no domain is
   * selected.
   */
  private void editPages() {
    if (getSelectedDomain() == null) {
      return;
    }
    UpdateDomainPagesDialog dialog = new UpdateDomainPagesDialog();
    dialog.Display();
  }

  /**
   * Removes the first map entry whose domain name equals the given one, comparing names
   * case-sensitively.
   */
  private void removeDomain(DomainValue domain) {
    if (domain == null) {
      return;
    }
    for (Iterator it = domainMap.values().iterator(); it.hasNext();) {
      DomainValue next = (DomainValue) it.next();
      if (domain.GetDomain().equals(next.GetDomain())) {
        it.remove();
        break;
      }
    }
  }

  /**
   * Creates the index alias dialog on first use, bound to the project only when there is no
   * settings map, then shows it.
   */
  public void showIndexAliasesDialog() {
    if (indexAliasesDialog == null) {
      Project project = null;
      if (settings == null) {
        project = this.project;
      }
      indexAliasesDialog = new IndexAliasesDialog(project);
    }
    indexAliasesDialog.ShowDialog();
  }

  /**
   * Renames the domain of the first selected row (or of the selected page's domain) to a name
   * entered by the user, keeping its color, index, pages and aliases.
   */
  private void renameDomain() {
    int[] selectedRows = domainsTable.getSelectedRows();
    if (selectedRows == null || selectedRows.length == 0) {
      return;
    }

    final int rowAtWhichToAction = selectedRows[0];
    final Object item = getValueAtRow(rowAtWhichToAction);
    if (item == null) {
      return;
    }

    DomainValue domainValue = null;
    DomainPage page = null;

    if (item instanceof DomainValue) {
      domainValue = (DomainValue) item;
    } else {
      page = (DomainPage) item;
    }

    // For a page row the owning domain is found in the map through the page's domain name.
    if (page != null) {
      domainValue = (DomainValue) domainMap.get(page.GetDomainName());
    }

    String newURL = RegisterDialog.promptForText(
        LocalizedStrings.getString(bundle, "renurl.menu"),
        IdnUtil.toUnicodeUrl(domainValue.GetDomain()),
        LocalizedStrings.format(bundle, "rename.domain", IdnUtil.toUnicodeUrl(domainValue.GetDomain())),
        true);

    if (newURL == null) {
      return;
    }

    // Only the domain part of what the user typed is kept; an entry with no domain part cancels
    // the rename.
    newURL = TextEscaper.extractDomain(newURL.trim());

    if (newURL.length() == 0) {
      return;
    }

    newURL = TextEscaper.normalizeDomain(newURL);
    if (newURL.indexOf(" ") != -1) {
      JOptionPane.showMessageDialog(null, bundle.getString("addurl.space"),
          bundle.getString("error"), JOptionPane.ERROR_MESSAGE);
      return;
    }

    // The rename is refused when the new name already exists as a key or as any domain's alias,
    // including the renamed domain's own aliases.
    String key = resolveDomainName(newURL, false);
    if (key != null) {
      JOptionPane.showMessageDialog(dialog, LocalizedStrings.format(bundle, "domain.exists", newURL));
      return;
    }
    domainMap.remove(domainValue.GetDomain());

    // A new DomainValue replaces the old map entry under the new key, taking over its pages list
    // and aliases plus a fresh default alias.
    DomainValue value = new DomainValue(newURL);
    value.SetColor(domainValue.GetColor());

    ArrayList pages = domainValue.GetPages();
    ArrayList aliases = domainValue.GetAliases();

    value.CreateDefaultAlias();
    value.AddAliases(aliases);
    value.SetPages(pages);
    value.SetIndex(domainValue.GetIndex());

    // Pages point back to their domain, so each one is moved to the renamed value or later lookups
    // by domain name would find nothing.
    if (pages != null) {
      for (Iterator it = pages.iterator(); it.hasNext();) {
        DomainPage dp = (DomainPage) it.next();
        dp.SetDomain(value);
      }
    }

    domainMap.put(value.GetDomain(), value);
    refreshTable();
  }

  /**
   * Removes every selected domain row, and every selected page together with its domain once the
   * domain has no pages left, refreshing after each removal.
   */
  private void removeSelected() {
    int[] selectedRows = domainsTable.getSelectedRows();
    if (selectedRows == null || selectedRows.length == 0) {
      return;
    }

    final int rowAtWhichToAction = selectedRows[0];

    // Rows are handled from last to first so that removing a lower row does not shift the row
    // numbers of rows still to be handled above it.
    for (int i = selectedRows.length - 1; i >= 0; --i) {
      final Object item = getValueAtRow(selectedRows[i]);

      if (item == null) {
        return;
      }

      DomainValue domainValue = null;
      DomainPage page = null;

      if (item instanceof DomainValue) {
        domainValue = (DomainValue) item;
      } else {
        page = (DomainPage) item;
      }

      boolean done = false;
      // Each item removes at most one domain or one page; done stops the search after the first
      // match.
      for (Iterator it = domainMap.values().iterator(); !done && it.hasNext();) {
        DomainValue entry = (DomainValue) it.next();
        // For a page, map entries of other domains are skipped by comparing the page's domain name
        // with the entry's.
        if (page != null && entry != null &&
            page.GetDomain().GetDomain().equals(entry.GetDomain()) == false) {
          continue;
        }
        if (domainValue != null) {
          if (domainValue.GetDomain().compareToIgnoreCase(entry.GetDomain()) == 0) {
            it.remove();
            done = true;
            break;
          }
        } else if (page != null) {
          for (Iterator itp = entry.GetPages().iterator(); itp.hasNext();) {
            DomainPage dp = (DomainPage) itp.next();
            if (dp.GetPage().compareToIgnoreCase(page.GetPage()) == 0) {
              itp.remove();
              done = true;
              break;
            }
          }
          // After the last page of a domain goes, the iterator removes the domain entry too, so no
          // domain without pages stays.
          if (done) {
            // a domain without pages is removed as well
            DomainValue dv = findDomainOfPage(page);

            if (dv.GetPages() == null || dv.GetPages().size() == 0) {
              it.remove();
            }
          }
        }
      }
      // Selection moves to the row above the first selected one.
      refreshTable();
      if (domainsTable.getRowCount() > 0) {
        domainsTable.changeSelection(rowAtWhichToAction - 1, 0, false, false);
      }
      updateButtonStates(domainsTable.getSelectedRowCount() > 0);
      updateEditButtons();
      urlField.setText("");
    }
  }

  /**
   * Removes trailing slashes but keeps one character: "/a//" becomes "/a" and "//" becomes "/".
   * Returns "" for null or empty input.
   */
  private String trimTrailingSlashes(String siteName) {
    if (siteName == null || siteName.length() == 0) {
      return "";
    }
    if (siteName.length() <= 1) {
      return siteName;
    }
    char lastChar = siteName.charAt(siteName.length() - 1);
    while ((lastChar == '/') && (siteName.length() > 1)) {
      siteName = siteName.substring(0, siteName.length() - 1);
      lastChar = siteName.charAt(siteName.length() - 1);
    }
    return siteName;
  }

  /**
   * Builds the right-hand column of buttons: add, remove, rename and color, then pages, aliases
   * and index aliases, then export and import, with empty labels as spacers.
   */
  private JPanel createButtonPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    // The inner panel is anchored north with weighty 1 in the outer panel, so the buttons stay at
    // the top while extra height collects below them.
    JPanel topButtonPanel = new JPanel(new GridBagLayout());
    c.gridx = 0;
    c.gridy = 0;
    c.weighty = 1;
    c.gridheight = 0;
    c.anchor = GridBagConstraints.NORTH;
    c.fill = GridBagConstraints.HORIZONTAL;
    panel.add(topButtonPanel, c);
    // add
    AddAction addAction = new AddAction();
    JButton button = new JButton(LocalizedStrings.getString(bundle, "button.add"));
    button.setVisible(allowEdit);
    button.addActionListener(addAction);
    c.gridx = 0;
    c.gridy = 0;
    c.weighty = 0;
    c.gridheight = 1;
    c.insets = new Insets(4, 8, 0, 4);
    c.anchor = GridBagConstraints.NORTH;
    c.fill = GridBagConstraints.HORIZONTAL;
    topButtonPanel.add(button, c);
    // remove
    removeButton = new JButton(LocalizedStrings.getString(bundle, "button.remove"));
    final RemoveAction removeAction = new RemoveAction();
    removeButton.addActionListener(removeAction);
    // RELATIVE places each following button directly below the previous one in column 0.
    c.gridy = GridBagConstraints.RELATIVE;
    topButtonPanel.add(removeButton, c);
    // rename
    renameButton = new JButton(LocalizedStrings.getString(bundle, "button.rename"));
    renameButton.setVisible(allowEdit);
    final RenameAction renameAction = new RenameAction();
    renameButton.addActionListener(renameAction);
    topButtonPanel.add(renameButton, c);
    // color
    colorButton = new JButton(new ChooseDomainColor());
    topButtonPanel.add(colorButton, c);
    // separator 1
    final GridBagConstraints c1 = new GridBagConstraints();
    c1.gridx = c.gridx;
    c1.gridy = GridBagConstraints.RELATIVE;
    c1.gridheight = c.gridheight;
    c1.anchor = c.anchor;
    c1.fill = c.fill;
    c1.insets = new Insets(12, 0, 0, 0);
    topButtonPanel.add(new JLabel(), c1);

    // pages
    pagesButton = new JButton(LocalizedStrings.getString(bundle, "domain.page") + "...");
    pagesButton.addActionListener(new UpdateDomainPagesAction());
    topButtonPanel.add(pagesButton, c);
    // aliases
    aliasesButton = new JButton(LocalizedStrings.getString(bundle, "domain.alias") + "...");
    aliasesButton.addActionListener(new UpdateDomainAliasesAction());
    topButtonPanel.add(aliasesButton, c);
    // index aliases
    indexAliasesButton = new JButton(LocalizedStrings.getString(Application.getResourceBundle(), "setup.index.aliases"));
    indexAliasesButton.addActionListener(
        new ActionListener() {

          public void actionPerformed(ActionEvent evt) {
            showIndexAliasesDialog();
          }
        });
    topButtonPanel.add(indexAliasesButton, c);

    // separator 2
    topButtonPanel.add(new JLabel(), c1);

    // export
    exportButton = new JButton(LocalizedStrings.getString(bundle, "button.export") + "...");
    final ExportAction exportAction = new ExportAction();
    exportButton.addActionListener(exportAction);
    c.fill = GridBagConstraints.HORIZONTAL;
    topButtonPanel.add(exportButton, c);
    // import
    importButton = new JButton(LocalizedStrings.getString(bundle, "button.import"));
    importButton.setVisible(allowEdit);
    ImportAction importAction = new ImportAction();
    importButton.addActionListener(importAction);
    topButtonPanel.add(importButton, c);

    return panel;
  }

  /**
   * Builds the input row: label, URL field and default color combo, all hidden when allowEdit is
   * false.
   */
  private JPanel createUrlInputPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    panel.setVisible(allowEdit);

    GridBagConstraints c = new GridBagConstraints();

    // label
    JLabel label = new JLabel(LocalizedStrings.getString(bundle, "url.text"));
    label.setVisible(allowEdit);
    c.gridx = 0;
    c.gridy = 0;
    c.insets = new Insets(4, 0, 0, 4);
    panel.add(label, c);

    // text field
    urlField = new JTextField(20);
    urlField.setVisible(allowEdit);
    // On Java 1.5 under Windows the field gets a one-pixel padding around its normal border, and a
    // 25-pixel strut is added to the row.
    if (OsDetector.isJava15() && OsDetector.isWindows()) {
      urlField.setBorder(BorderFactory.createCompoundBorder(
          new JTextField().getBorder(), BorderFactory.createEmptyBorder(1, 1, 1, 1)));
    }

    AddAction addAction = new AddAction();
    urlField.addActionListener(addAction);
    c.gridx = 1;
    c.gridy = 0;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(4, 4, 0, 4);
    panel.add(urlField, c);

    // The listener only reads the current selection and returns; it has no visible effect.
    urlField.addKeyListener(
        new KeyAdapter() {

          @Override
          public void keyReleased(KeyEvent ke) {
            int[] selectedRows = domainsTable.getSelectedRows();
            if (selectedRows.length <= 0) {
              return;
            }

            if (domainsTable.getRowCount() <= 0) {
              return;
            }
            final Object item = getValueAtRow(domainsTable.getSelectedRow());
            if (item == null) {
              return;
            }
          }
        });

    // color
    colorCombo = new ColorComboBox();
    colorCombo.setVisible(allowEdit);
    c.gridx = 2;
    c.gridy = 0;
    c.weightx = 0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.EAST;
    if (OsDetector.isJava15() && OsDetector.isWindows()) {
      c.gridx = 3;
      panel.add(Box.createVerticalStrut(25), c);
    }
    // the color is taken from project storage only when there are no settings
    final Project p = this.project;
    int colorIndex = 0;
    // The saved combo index is read only from project storage and only without a settings map.
    if (settings == null && p != null) {
      colorIndex = p.GetProjectStorage().getIntPreference(colorKey, 0);
    }
    // Saved indexes of 11 or more fall back to the first color.
    if (colorIndex >= 11) {
      colorIndex = 0;
    }
    colorCombo.SetSelectedIndex(colorIndex);
    colorCombo.AddActionListener(new ChangeColorFromComboAction());
    c.insets = new Insets(4, 4, 0, 0);
    panel.add(colorCombo, c);

    return panel;
  }

  /**
   * Opens the import-from-URL dialog, passing this editor to it.
   */
  private void showImportFromUrl() {
    UrlImportDialog dlg = new UrlImportDialog(this);
  }

  /**
   * Looks up a page's domain by the domain name the page reports; returns null when that name is
   * no longer a key.
   */
  private DomainValue findDomainOfPage(DomainPage page) {
    return (DomainValue) domainMap.get(page.GetDomainName());
  }

  /**
   * Returns the selected domain, or the domain owning the selected page, or null when nothing or
   * only the hidden root is selected.
   */
  private DomainValue getSelectedDomain() {
    final TreePath path = domainsTable.getTree().getSelectionPath();
    if (path == null) {
      return null;
    }
    final Object last = path.getLastPathComponent();
    if (last instanceof DomainRow) {
      return ((DomainRow) last).domain;
    } else if (last instanceof DomainPage) {
      return findDomainOfPage((DomainPage) last);
    }
    return null;
  }

  /**
   * Created lazily and shared by the tree model, the import code and the pages dialog.
   */
  private DomainPageComparator getPageComparator() {
    if (pageComparator == null) {
      pageComparator = new DomainPageComparator();
    }
    return pageComparator;
  }

  /**
   * Each action is built once, so setEnabled calls from the popup menu change the instance the
   * menu holds.
   */
  private Action getAliasesAction() {
    if (aliasesAction == null) {
      aliasesAction = new UpdateDomainAliasesAction();
    }
    return aliasesAction;
  }

  private Action getPagesAction() {
    if (pagesAction == null) {
      pagesAction = new UpdateDomainPagesAction();
    }
    return pagesAction;
  }

  private Action getColorAction() {
    if (colorAction == null) {
      colorAction = new ChooseDomainColor();
    }
    return colorAction;
  }

  private Action getCollapseAction() {
    if (collapseAction == null) {
      collapseAction = new CollapseAllAction();
    }
    return collapseAction;
  }

  private Action getExpandAction() {
    if (expandAction == null) {
      expandAction = new ExpandAllAction();
    }
    return expandAction;
  }

  /**
   * Tree table that hides its root node and remembers whether all nodes should be expanded after
   * each refresh.
   */
  private class DomainsJTreeTable extends JTreeTable {

    /**
     * True if the table must expand all tree nodes after an update.
     */
    private boolean mExpandAllNodeAfterUpdate;

    public DomainsJTreeTable(TreeTableModel model) {
      super(model, null);
      // the root node is hidden
      tree.setRootVisible(false);
    }

    public void SetExpandColumnsStatus(boolean newVal) {
      mExpandAllNodeAfterUpdate = newVal;
    }

    public boolean GetExpandColumnsStatus() {
      return mExpandAllNodeAfterUpdate;
    }

    /**
     * Returns the DomainValue for a domain row or the DomainPage for a page row, or null when the
     * row has no path.
     */
    public Object GetValueFor(int row) {
      final int r = row;
      final TreePath path = domainsTable.getTree().getPathForRow(r);
      if (path == null) {
        return null;
      }
      final Object last = path.getLastPathComponent();

      Object o = null;

      if (last instanceof DomainRow) {
        o = ((DomainRow) last).domain;
      } else if (last instanceof DomainPage) {
        o = (DomainPage) last;
      }

      return o;
    }
  }

  /**
   * Expands all nodes, keeps the expanded state for later refreshes and reselects the row of the
   * previously selected path.
   */
  private class ExpandAllAction extends AbstractAction {

    public ExpandAllAction() {
      final ResourceBundle bundle = Application.getResourceBundle();
      putValue(Action.NAME, LocalizedStrings.getString(bundle, "expand"));
    }

    /**
     * The flag is set before the table check, so the next refresh expands every node.
     */
    public void actionPerformed(ActionEvent evt) {
      domainsTable.SetExpandColumnsStatus(true);

      JTreeTable treeTable = domainsTable;
      if (treeTable == null) {
        return;
      }

      // The selected path is remembered before expanding, because expanding changes row numbers;
      // its new row is selected again afterwards.
      TreePath path = treeTable.getTree().getSelectionPath();
      treeTable.expandAllNodes();
      int i = treeTable.getTree().getRowForPath(path);
      treeTable.getSelectionModel().setSelectionInterval(i, i);
      treeTable.repaint();
    }
  }

  /**
   * Collapses all nodes, clears the expand flag and reselects the previous path at its new row.
   */
  private class CollapseAllAction extends AbstractAction {

    public CollapseAllAction() {
      final ResourceBundle bundle = Application.getResourceBundle();
      putValue(Action.NAME, LocalizedStrings.getString(bundle, "collapse"));
    }

    public void actionPerformed(ActionEvent evt) {
      JTreeTable treeTable = domainsTable;

      if (treeTable == null) {
        return;
      }
      domainsTable.SetExpandColumnsStatus(false);
      TreePath path = treeTable.getTree().getSelectionPath();
      treeTable.CollapseAllNodes();
      int i = treeTable.getTree().getRowForPath(path);
      treeTable.getSelectionModel().setSelectionInterval(i, i);
      treeTable.repaint();
    }
  }

  /**
   * Shows each domain's display position, starting at 1, in the domain's color; page rows stay
   * blank.
   */
  public class IndexColumnRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(
        JTable table, Object value, boolean isSelected, boolean hasFocus,
        int row, int column) {
      if (isSelected) {
        setBackground(table.getSelectionBackground());
        setForeground(Color.white);
      } else {
        setBackground(table.getBackground());
        setForeground(Color.white);
      }

      // Only domain rows get a number; getValueAt passes the DomainRow itself for this column.
      if (!(value instanceof DomainRow)) {
        setText(null);
        return this;
      }

      // the domain column is left aligned, the others centered
      if (column != (table.convertColumnIndexToView(1))) {
        setHorizontalAlignment(SwingConstants.CENTER);
      } else {
        setHorizontalAlignment(SwingConstants.LEFT);
      }

      // see if any rows
      if (table.getRowCount() <= 0) {
        return this;
      }

      // any data at all?
      if (domainMap.isEmpty()) {
        return this;
      }

      Color color = null;
      DomainRow domainRow = (DomainRow) value;
      DomainValue domainValue = domainRow.domain;

      if (domainValue != null) {
        color = domainValue.GetColor();
      }

      // Unselected domain numbers use the domain color; selected ones keep the selection colors
      // set above.
      if (!isSelected) {
        setBackground(table.getBackground());
        setForeground(color);
      }

      // The number is the position given by setRows in the current sort order, not the domain's
      // stored index.
      setText(Integer.toString(domainRow.index, 10));

      return this;
    }
  }

  /**
   * Handles clicks on table rows: toggles stop-if-found in column 2, fills the URL field with the
   * clicked domain or page, updates buttons, and shows the popup menu on release.
   */
  class DomainsMouseListener extends MouseAdapter {

    @Override
    public void mouseClicked(final MouseEvent mouseEvent) {

      // Popup triggers are handled on release by mouseReleased, so clicks that are triggers are
      // ignored here.
      if (mouseEvent.isPopupTrigger()) {
        return;
      }

      final int selectedRow = domainsTable.getSelectedRow();
      final Object item = getValueAtRow(selectedRow);
      if (item == null) {
        return;
      }

      DomainValue domainValue = null;
      DomainPage page = null;
      // a click in the stop-if-found column toggles the flag
      if (domainsTable.getSelectedColumn() ==
          domainsTable.convertColumnIndexToView(2)) {
        // Toggling a domain sets every one of its pages to the domain's new flag.
        if (item instanceof DomainValue) {
          domainValue = (DomainValue) item;
          domainValue.SetStopIfFound(!domainValue.GetStopIfFound());
          boolean b = domainValue.GetStopIfFound();
          for (DomainPage dp : (ArrayList<DomainPage>) domainValue.GetPages()) {
            dp.SetStopIfItFound(b);
          }
        } else {
          // Toggling a page only changes that page, except that unchecking it also clears the
          // domain flag; checking every page does not set the domain flag.
          page = (DomainPage) item;
          domainValue = (DomainValue) domainMap.get(page.GetDomainName());
          page.SetStopIfItFound(!page.GetStopIfFound());
          boolean stopChecked = page.GetStopIfFound();
          // domainValue may be null if the page's domain name is not a key in the map.
          if (!stopChecked) {
            domainValue.SetStopIfFound(false);
          }
        }
        updateUrlField(domainValue, page);
        updateEditButtons();
        refreshTreeView();
        return;
      }

      if (item instanceof DomainValue) {
        domainValue = (DomainValue) item;
      } else {
        page = (DomainPage) item;
        domainValue = (DomainValue) domainMap.get(page.GetDomainName());
      }

      updateUrlField(domainValue, page);

      final boolean selected = domainsTable.getSelectedRowCount() != 0;
      updateButtonStates(selected);
      updateEditButtons();
    }

    @Override
    public void mouseReleased(final MouseEvent mouseEvent) {
      showPopupIfTriggered(mouseEvent);

      final boolean selected = domainsTable.getSelectedRowCount() != 0;
      updateButtonStates(selected);
      updateEditButtons();
    }

    /**
     * Shows a page as its full display URL, or a domain as its text form, converted to Unicode for
     * display.
     */
    private void updateUrlField(DomainValue domainValue, DomainPage page) {
      if (domainValue == null && page == null) {
        return;
      }
      if (page != null) {
        urlField.setText(IdnUtil.toUnicodeUrl(TextEscaper.toDisplayUrl(page.toURL())));
      } else if (domainValue != null) {
        urlField.setText(IdnUtil.toUnicodeUrl(domainValue.toString()));
      }
    }

    /**
     * On Windows the trigger is detected with isPopupTrigger on release; on other systems any
     * right-button event opens the menu.
     */
    private void showPopupIfTriggered(final MouseEvent mouseEvent) {
      if ((OsDetector.isWindows() && mouseEvent.isPopupTrigger()) ||
          (!OsDetector.isWindows() && mouseEvent.getButton() == MouseEvent.BUTTON3)) {
        final JPopupMenu popupMenu = buildPopupMenu();
        popupMenu.show(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
      }
    }

    /**
     * Pages, aliases and color entries are enabled only when a domain or one of its pages is
     * selected; collapse and expand are always enabled.
     */
    private JPopupMenu buildPopupMenu() {
      final JPopupMenu popupMenu = new JPopupMenu();

      final boolean entrySelected = (getSelectedDomain() != null);

      popupMenu.add(getCollapseAction());
      popupMenu.add(getExpandAction());
      popupMenu.addSeparator();

      popupMenu.add(getPagesAction());
      getPagesAction().setEnabled(entrySelected);

      popupMenu.add(getAliasesAction());
      getAliasesAction().setEnabled(entrySelected);

      popupMenu.addSeparator();

      popupMenu.add(getColorAction());
      getColorAction().setEnabled(entrySelected);

      return popupMenu;
    }
  }

  /**
   * Tree renderer that draws domains and pages in the domain's color, using the plain report font
   * and no icons.
   */
  class DomainsTreeCellRenderer extends DefaultTreeCellRenderer {

    public DomainsTreeCellRenderer() {
      this.setFont(ChangePanel.kPlainFont);
      this.setText(null);
      this.setIcon(null);
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value,
        boolean sel, boolean expanded, boolean leaf, int row,
        boolean hasFocus) {
      super.getTreeCellRendererComponent(tree, value, sel,
          expanded, leaf, row,
          hasFocus);
      setFont(ChangePanel.kPlainFont);
      setText(null);
      setIcon(null);

      DomainValue domain = null;

      // The hidden root is a DefaultMutableTreeNode and is drawn with no text.
      if (value instanceof DefaultMutableTreeNode) {
        return this;
      }

      if (value instanceof DomainRow) {
        domain = ((DomainRow) value).domain;

        if (domain == null) {
          return this;
        }
        setText(IdnUtil.toUnicodeUrl(domain.GetDomain()));
        if (!sel) {
          setForeground(domain.GetColor());
        } else {
          setForeground(domainsTable.getSelectionForeground());
          this.setBackgroundSelectionColor(domainsTable.getSelectionBackground());
        }
      } else if (value instanceof DomainPage) {
        // An empty page stands for all pages of the site and "/" for its index pages, each shown
        // with its label.
        DomainPage page = (DomainPage) value;
        String s = page.GetPage();
        if (s.length() == 0) {
          s = DomainPage.kAllPages;
        } else if (s.equals("/")) {
          s = DomainPage.kIndexPages;
        }
        setText(IdnUtil.toUnicodeUrl(s));
        if (!sel) {
          DomainValue d = findDomainOfPage(page);
          if (d != null) {
            setForeground(d.GetColor());
          }
        } else {
          setForeground(domainsTable.getSelectionForeground());
          this.setBackgroundSelectionColor(domainsTable.getSelectionBackground());
        }
      }
      return this;
    }
  }

  /**
   * The custom table model for the tree.
   */
  private static class DomainsTreeModel extends AbstractTreeTableModel {

    /**
     * One DomainRow per domain in display order; rebuilt by setRows on every refresh.
     */
    private ArrayList rows;
    private DomainPageComparator comparator;

    public DomainsTreeModel(DomainPageComparator comparator) {
      super(null);
      this.comparator = comparator;
      root = new DefaultMutableTreeNode();
      rows = new ArrayList();
    }

    public ArrayList getRows() {
      return rows;
    }

    /**
     * Replaces the rows with one DomainRow per item, in the given order, numbered from 1. It also
     * re-sorts each domain's page list in place with the page comparator. A null or empty list
     * leaves no rows.
     */
    public void setRows(ArrayList items) {
      rows.clear();
      if (items == null || items.size() == 0) {
        return;
      }

      DomainRow row = null;
      // Numbering starts at 1, so three domains give indexes 1, 2 and 3.
      int i = 1;

      for (DomainValue value : (ArrayList<DomainValue>) items) {
        if (comparator != null) {
          if (value.GetPages() != null) {
            Collections.sort(value.GetPages(), comparator);
          }
        }
        row = new DomainRow(value.GetDomain(), value);
        row.index = i++;
        rows.add(row);
      }
    }

    @Override
    public Object getRoot() {
      return root;
    }

    /**
     * The number of columns.
     */
    public int getColumnCount() {
      return columnNames.length;
    }

    /**
     * The column names of the table.
     */
    public String getColumnName(int column) {
      return columnNames[column];
    }

    /**
     * The column classes of the table.
     */
    @Override
    public Class getColumnClass(int column) {
      return columnClasses[column];
    }

    /**
     * Value to be shown in each cell.
     */
    public Object getValueAt(Object node, int column) {
      // Domain rows return the DomainRow itself for every column but the tree column, so the
      // index, stop-if-found, page rank and color renderers can read the whole domain.
      if (node instanceof DomainRow) {
        DomainRow row = (DomainRow) node;
        switch (column) {
          case 0:
          case 2:
          case 3:
          case 4:
            return row;
          case 1:
            return row.domain.GetDomain();
        }
      }
      if (node instanceof DomainPage) {
        DomainPage page = (DomainPage) node;
        if (column == 1) {
          return page.GetPage();
        } else {
          return page;
        }
      }
      return null;
    }

    /**
     * Number of children for this parent.
     */
    public int getChildCount(Object parent) {
      // The root's children are the domain rows and a domain row's children are its pages; every
      // other node has none.
      int result = 0;
      if (parent instanceof DefaultMutableTreeNode) {
        result = rows.size();
      } else if (parent instanceof DomainRow) {
        result = ((DomainRow) parent).domain.GetPages().size();
      }
      return result;
    }

    /**
     * The child object asked for this parent.
     */
    public Object getChild(Object parent, int index) {
      Object result = null;
      if (parent instanceof DefaultMutableTreeNode) {
        result = rows.get(index);
      } else if (parent instanceof DomainRow) {
        result = ((DomainRow) parent).domain.GetPages().get(index);
      }
      return result;
    }

    @Override
    public boolean isLeaf(Object node) {
      // Pages are leaves; the root and domain rows are not, even when a domain has no pages.
      return !(node instanceof DomainRow) && !(node instanceof DefaultMutableTreeNode);
    }
  }

  /**
   * Tree node for a domain: its name, the DomainValue and its display position, which stays -1
   * until setRows numbers it.
   */
  private static class DomainRow {

    public int index = -1;
    public String domainName;
    public DomainValue domain;

    DomainRow(String d, DomainValue dv) {
      domainName = d;
      domain = dv;
    }

    /**
     * Every row has the same hash code, which stays consistent with equals.
     */
    @Override
    public int hashCode() {
      return 0;
    }

    /**
     * Rows are equal when name and domain are both equal; the move listeners rely on this to find
     * a domain's row with indexOf.
     */
    @Override
    public boolean equals(Object obj) {
      if (obj == null) {
        return false;
      }
      if (!(obj instanceof DomainRow)) {
        return false;
      }
      DomainRow dr = (DomainRow) obj;
      return domainName.equals(dr.domainName) &&
          domain.equals(dr.domain);
    }

    @Override
    public String toString() {
      return index + " " + domainName;
    }
  }

  /**
   * Table header renderer that centers the titles and marks the sorted column with an icon.
   */
  class HeaderRenderer extends DefaultTableCellRenderer {

    public HeaderRenderer() {
      setHorizontalAlignment(SwingConstants.CENTER);
      setHorizontalTextPosition(SwingConstants.LEFT);
    }

    @Override
    public Component getTableCellRendererComponent(
        JTable table, Object value, boolean isSelected, boolean hasFocus,
        int row, int column) {
      JTableHeader header = table.getTableHeader();
      setForeground(header.getForeground());
      setBackground(header.getBackground());

      Font font = header.getFont();

      // only the sorted column shows an arrow
      if (table.convertColumnIndexToModel(column) != columnSorter.getSortKey()) {
        // Only the sort column carries an icon; the ascending and descending states use two
        // different icons from UserInterface.
        setIcon(null);
      } else {
        // ascending?
        if (columnSorter.isAscending()) {
          setIcon(UserInterface.getGotoIcon());
        } else {
          setIcon(UserInterface.getOkIcon());
        }
      }

      setFont(font);
      setText((value == null) ? "" : value.toString());
      setBorder(UIManager.getBorder("TableHeader.cellBorder"));

      return this;
    }
  }

  /**
   * Sorts the table by the clicked column and flips the direction when the same column is clicked
   * again.
   */
  class HeaderClickListener extends MouseAdapter {

    @Override
    public void mouseClicked(MouseEvent e) {
      JTable table = ((JTableHeader) e.getSource()).getTable();

      // The index of the column whose header was clicked
      int vColIndex = table.getColumnModel().getColumnIndexAtX(e.getX());

      // Return if not clicked on any column header
      if (vColIndex == -1) {
        return;
      }

      // model index of the clicked column; the stop-if-found column is not sortable
      int mColIndex = table.convertColumnIndexToModel(vColIndex);
      // The stop-if-found column cannot be used for sorting.
      if (mColIndex == 2) {
        return;
      }

      // Any key other than 0 also disables the move buttons on the next refresh.
      columnSorter.setSortKey(mColIndex);

      // pages are sorted by page rank only for the page rank column
      if (mColIndex == 3) {
        getPageComparator().setSortColumn(1);
      } else {
        getPageComparator().setSortColumn(0);
      }

      // The comparator keeps the key it had before setSortKey; when it equals the clicked column
      // the same header was clicked twice, so the direction flips.
      if (mColIndex == columnSorter.getPreviousSortKey()) {
        columnSorter.setAscending(!columnSorter.isAscending());
      }

      table.getTableHeader().repaint();
      refreshTable();
    }
  }

  /**
   * The renderer used to draw the check box in the table's cell.
   */
  private class StopIfFoundRenderer implements TableCellRenderer {

    public Component getTableCellRendererComponent(JTable table,
        Object value,
        boolean isSelected,
        boolean hasFocus,
        int row,
        int column) {
      // One static panel and check box serve every cell and every editor, so each call resets
      // their colors and state.
      final JPanel jPanel = sharedPanel;

      if (value == null) {
        if (isSelected) {
          jPanel.setForeground(domainsTable.getSelectionForeground());
          jPanel.setBackground(domainsTable.getSelectionBackground());
        } else {
          jPanel.setForeground(domainsTable.getForeground());
          jPanel.setBackground(domainsTable.getBackground());
        }
        return jPanel;
      }

      // A page shows its own flag with the box enabled.
      if (value instanceof DomainPage) {
        return renderPageCheckbox(isSelected, jPanel, ((DomainPage) value).GetStopIfFound(), true);
      }

      DomainRow row_ = (DomainRow) value;
      DomainValue domainValue = row_.domain;
      if (domainValue == null) {
        return null;
      }

      return renderDomainCheckbox(domainValue, isSelected, jPanel, domainValue.GetStopIfFound());
    }

    /**
     * Shows a domain's flag. When the flag is off, it is drawn checked if every page is checked,
     * and in the mixed state if only some are. For example, with three pages of which one is
     * checked, opp becomes true and the box appears disabled and checked.
     */
    private JPanel renderDomainCheckbox(DomainValue domainValue, boolean isSelected, final JPanel jPanel, boolean checkboxOpposite) {
      boolean opp = false;
      if (domainValue.GetStopIfFound() == false) {
        // A domain with no pages keeps allCheckboxes true and so is drawn checked.
        boolean allCheckboxes = true;
        for (Iterator it = domainValue.GetPages().iterator(); it.hasNext() && allCheckboxes;) {
          DomainPage page = (DomainPage) it.next();
          if (!page.GetStopIfFound()) {
            allCheckboxes = false;
          }
        }
        // The second loop runs only when not all pages are checked, looking for at least one
        // checked page.
        if (allCheckboxes == false) {
          for (Iterator it = domainValue.GetPages().iterator(); it.hasNext() && !opp;) {
            DomainPage page = (DomainPage) it.next();
            if (page.GetStopIfFound()) {
              opp = true;
            }
          }
        }
        if (allCheckboxes) {
          checkboxOpposite = true;
        }
      }

      // now that we have all necessary flags we can paint the checkbox
      return renderCheckbox(isSelected, jPanel, checkboxOpposite, true, opp);
    }

    private JPanel renderPageCheckbox(boolean isSelected, final JPanel jPanel, boolean pageChecked, boolean enable) {
      return renderCheckbox(isSelected, jPanel, pageChecked, enable, false);
    }

    /**
     * Paints the shared check box into the shared panel with selection or normal colors. The mixed
     * state (unchecked but mixed) is shown as a disabled, checked box.
     */
    private JPanel renderCheckbox(boolean isSelected, final JPanel jPanel, boolean pageChecked, boolean enable, boolean mixed) {
      final JCheckBox jCheckBox = sharedCheckBox;
      jCheckBox.setSelected(pageChecked);

      GridBagConstraints c1 = new GridBagConstraints();

      if (isSelected) {
        jPanel.setForeground(domainsTable.getSelectionForeground());
        jPanel.setBackground(domainsTable.getSelectionBackground());
        jCheckBox.setForeground(domainsTable.getSelectionForeground());
        jCheckBox.setBackground(domainsTable.getSelectionBackground());
      } else {
        jPanel.setForeground(domainsTable.getForeground());
        jPanel.setBackground(domainsTable.getBackground());
        jCheckBox.setForeground(domainsTable.getForeground());
        jCheckBox.setBackground(domainsTable.getBackground());
      }

      jCheckBox.setBorderPainted(false);

      // only some pages checked: shown as a disabled, checked box
      if (pageChecked == false && mixed == true) {
        jCheckBox.setEnabled(false);
        jCheckBox.setSelected(true);
      } else {
        jCheckBox.setBorder(null);
        jCheckBox.setEnabled(enable);
      }

      c1.gridheight = 1;
      c1.weighty = 1.0;

      jPanel.add(jCheckBox, c1);
      jPanel.setEnabled(enable);

      return jPanel;
    }
  }

  /**
   * Shows a domain's or page's page rank, or "-" when there is none or it is negative.
   */
  private static class PageRankRenderer extends DefaultTableCellRenderer {

    private static final String kNAStr = "-";

    public PageRankRenderer() {
      setHorizontalTextPosition(SwingConstants.CENTER);
      setHorizontalAlignment(SwingConstants.CENTER);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column) {
      JLabel label = (JLabel) super.getTableCellRendererComponent(table, value,
          isSelected, hasFocus, row, column);

      if (value == null) {
        label.setText(kNAStr);
      } else if (value instanceof DomainRow) {
        GoogleRank rank = ((DomainRow) value).domain.GetGooglePageRank();
        // A negative rank stands for an unknown value and is shown as "-".
        if (rank != null && rank.GetPageRank() >= 0) {
          label.setText(String.valueOf(rank.GetPageRank()));
        } else {
          label.setText(kNAStr);
        }
      } else if (value instanceof DomainPage) {
        GoogleRank rank = ((DomainPage) value).GetGooglePageRank();
        if (rank != null && rank.GetPageRank() >= 0) {
          label.setText(String.valueOf(rank.GetPageRank()));
        } else {
          label.setText(kNAStr);
        }
      } else {
        label.setText(kNAStr);
      }

      if (isSelected) {
        label.setBackground(table.getSelectionBackground());
        label.setForeground(table.getSelectionForeground());
      } else {
        label.setBackground(table.getBackground());
        label.setForeground(table.getForeground());
      }

      return label;
    }
  }

  /**
   * Applies the combo box color to the selection when the user picks a new color.
   */
  class ChangeColorFromComboAction extends AbstractAction {

    public void actionPerformed(ActionEvent evt) {
      setColorForAllSelectedRows();
    }

    private void setColorForAllSelectedRows() {
      if (domainsTable.getRowCount() <= 0 || domainsTable.getSelectedRow() < 0) {
        return;
      }

      final int[] selectedRows = domainsTable.getSelectedRows();

      if (selectedRows == null || selectedRows.length == 0) {
        return;
      }

      final Color c = colorCombo.GetSelectedColor();
      if (c == null) {
        return;
      }

      // With several rows selected only domain rows are recolored; selected pages are ignored.
      if (selectedRows.length > 1) {

        for (int i = selectedRows.length - 1; i >= 0; --i) {
          final Object item = getValueAtRow(selectedRows[i]);

          if (item instanceof DomainValue) {
            DomainValue domainValue = (DomainValue) item;
            // A new Color from the red, green and blue parts is stored, so any alpha in the
            // combo's color is dropped.
            domainValue.SetColor(new Color(c.getRed(), c.getGreen(), c.getBlue()));
          }

        }
      } else {
        final Object item = getValueAtRow(selectedRows[0]);

        if (item == null) {
          return;
        }

        DomainPage page = null;
        DomainValue domainValue = null;

        if (item instanceof DomainValue) {
          domainValue = (DomainValue) item;
        } else {
          page = (DomainPage) item;
          domainValue = findDomainOfPage(page);
        }

        if (domainValue != null) {
          domainValue.SetColor(new Color(c.getRed(), c.getGreen(), c.getBlue()));
        }
      }

      refreshTreeView();
    }
  }

  /**
   * Lets the user choose a color for the selected domain from a color dialog that starts at the
   * current color, or at black when there is none.
   */
  class ChooseDomainColor extends AbstractAction {

    public ChooseDomainColor() {
      final ResourceBundle bundle_ = Application.getResourceBundle();
      String choose = LocalizedStrings.getString(bundle_, "keywords.choose.title");
      putValue(Action.NAME, choose + "...");
    }

    public void actionPerformed(ActionEvent evt) {
      final ResourceBundle bundle2 = Application.getResourceBundle();
      final String choose = LocalizedStrings.getString(bundle2, "keywords.choose.title");
      DomainValue domain = getSelectedDomain();
      if (domain == null) {
        return;
      }
      final Color clr = domain.GetColor();
      // A cancelled dialog returns null and leaves the color as it was, but the view is repainted
      // anyway.
      Color c = UiUtils.chooseColor(choose, dialog, (clr == null ? Color.BLACK : clr), "DomainColors");
      if (c != null) {
        domain.SetColor(c);
      }
      refreshTreeView();
    }
  }

  class UpdateDomainPagesAction extends AbstractAction {

    public UpdateDomainPagesAction() {
      putValue(Action.NAME, LocalizedStrings.getString(bundle, "domain.page") + "...");
    }

    public void actionPerformed(ActionEvent evt) {
      editPages();
    }
  }

  class UpdateDomainAliasesAction extends AbstractAction {

    public UpdateDomainAliasesAction() {
      putValue(Action.NAME, LocalizedStrings.getString(bundle, "domain.alias") + "...");
    }

    public void actionPerformed(ActionEvent evt) {
      editAliases();
    }
  }

  /**
   * Moves the selected domain, or the domain of a selected page, one place up by swapping indexes
   * with the row above and rebuilding the map.
   */
  class MoveUpListener implements ActionListener {

    public void actionPerformed(final ActionEvent event) {
      // Table row 0 is the first domain, so nothing can move above it; selections further down
      // that already belong to the first domain stop at the check below.
      if (domainsTable.getSelectedRow() < 0 ||
          domainsTable.getSelectedRow() == 0) {
        return;
      }

      final ArrayList rows = treeModel.getRows();
      Object item = getValueAtRow(domainsTable.getSelectedRow());
      if (item == null) {
        return;
      }

      DomainValue domainValue = null;
      DomainPage page = null;

      if (!(item instanceof DomainValue)) {
        page = (DomainPage) item;
        domainValue = (DomainValue) domainMap.get(page.GetDomainName());
      } else {
        domainValue = (DomainValue) item;
      }

      // Finds the domain's position among the tree rows, using DomainRow equality on name and
      // value.
      int indx = rows.indexOf(new DomainRow(domainValue.GetDomain(), domainValue));

      if (indx - 1 < 0) {
        return;
      }

      DomainRow first = (DomainRow) rows.get(indx);
      DomainRow second = (DomainRow) rows.get(indx - 1);

      // Both the index values and the row list are swapped, so the tree shows the new order at
      // once and the next sort by index keeps it.
      swapRows(first, second);
      Collections.swap(rows, indx, indx - 1);

      // The map is rebuilt from the rows but keeps the same objects; no re-sort happens until the
      // next refreshTable.
      restoreDomainRows(rows);
      refreshTreeView();
    }
  }

  /**
   * Moves the selected domain one place down, the mirror of MoveUpListener.
   */
  class MoveDownListener implements ActionListener {

    public void actionPerformed(final ActionEvent event) {
      if (domainsTable.getSelectedRow() < 0 ||
          domainsTable.getSelectedRow() == domainsTable.getRowCount() - 1) {
        return;
      }

      final ArrayList rows = treeModel.getRows();
      Object item = getValueAtRow(domainsTable.getSelectedRow());
      if (item == null) {
        return;
      }

      DomainValue domainValue = null;
      DomainPage page = null;

      if (!(item instanceof DomainValue)) {
        page = (DomainPage) item;
        domainValue = (DomainValue) domainMap.get(page.GetDomainName());
      } else {
        domainValue = (DomainValue) item;
      }

      int indx = rows.indexOf(new DomainRow(domainValue.GetDomain(), domainValue));

      if (indx + 1 >= rows.size()) {
        return;
      }

      DomainRow first = (DomainRow) rows.get(indx);
      DomainRow second = (DomainRow) rows.get(indx + 1);

      swapRows(first, second);
      Collections.swap(rows, indx, indx + 1);

      restoreDomainRows(rows);
      refreshTreeView();
    }
  }

  /**
   * Moves the selected domain to the top by swapping its index with each row above in turn, which
   * shifts those rows down by one.
   */
  class MoveToTopListener implements ActionListener {

    public void actionPerformed(final ActionEvent event) {
      if (domainsTable.getSelectedRow() < 0) {
        return;
      }

      final ArrayList rows = treeModel.getRows();
      Object item = getValueAtRow(domainsTable.getSelectedRow());

      DomainValue domainValue = null;
      DomainPage page = null;

      if (!(item instanceof DomainValue)) {
        page = (DomainPage) item;
        domainValue = (DomainValue) domainMap.get(page.GetDomainName());
      } else {
        domainValue = (DomainValue) item;
      }

      int indx = rows.indexOf(new DomainRow(domainValue.GetDomain(), domainValue));
      DomainRow domainRow = (DomainRow) rows.get(indx);

      DomainRow iterDomainRow = null;
      // Example with indexes 1, 2, 3 and the third row selected: the swaps give it 2 then 1, and
      // the other two rows end at 2 and 3.
      for (int i = indx - 1; i >= 0; --i) {
        iterDomainRow = (DomainRow) rows.get(i);
        swapRows(domainRow, iterDomainRow);
      }
      // The row list is reordered to match the indexes just assigned.
      rows.remove(indx);
      rows.add(0, domainRow);

      restoreDomainRows(rows);
      refreshTreeView();
    }
  }

  /**
   * Moves the selected domain to the bottom by swapping its index with each row below it in turn,
   * shifting those rows up by one.
   */
  class MoveToBottomListener implements ActionListener {

    public void actionPerformed(final ActionEvent event) {
      if (domainsTable.getSelectedRow() < 0) {
        return;
      }

      final ArrayList rows = treeModel.getRows();
      Object item = getValueAtRow(domainsTable.getSelectedRow());

      DomainValue domainValue = null;
      DomainPage page = null;

      if (!(item instanceof DomainValue)) {
        page = (DomainPage) item;
        domainValue = (DomainValue) domainMap.get(page.GetDomainName());
      } else {
        domainValue = (DomainValue) item;
      }

      int indx = rows.indexOf(new DomainRow(domainValue.GetDomain(), domainValue));
      DomainRow domainRow = (DomainRow) rows.get(indx);

      DomainRow iterDomainRow = null;

      int last = rows.size();
      // Example with indexes 1, 2, 3 and the first row selected: it ends with 3 and the other two
      // rows with 1 and 2.
      for (int i = indx + 1; i < last; ++i) {
        iterDomainRow = (DomainRow) rows.get(i);
        swapRows(domainRow, iterDomainRow);
      }

      rows.remove(indx);
      rows.add(domainRow);

      restoreDomainRows(rows);
      refreshTreeView();
    }
  }

  // shows the domain color as a swatch
  public class URLColorTableRenderer extends JPanel implements TableCellRenderer {

    /**
     * Border of a plain JPanel, reused for every cell so that selection does not add a focus
     * border.
     */
    private Border mEmptyBorder = new JPanel().getBorder();
    private JLabel mLabel;

    public URLColorTableRenderer() {
      super(new GridBagLayout());

      final GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridy = 0;
      gbc.gridx = 0;
      gbc.weighty = 1.0;
      gbc.fill = GridBagConstraints.BOTH;

      mLabel = new JLabel();
      add(mLabel, gbc);
    }

    /**
     * Draws a swatch in the domain's color for domain rows and in the owning domain's color for
     * page rows; a null value returns null.
     */
    public Component getTableCellRendererComponent(JTable table,
        Object value, boolean isSelected,
        boolean hasFocus, int row, int col) {

      Color c = null;

      if (value == null) {
        return null;
      }

      if (value instanceof DomainRow) {
        DomainRow row_ = (DomainRow) value;
        DomainValue domainValue = row_.domain;
        if (domainValue != null) {
          c = domainValue.GetColor();
        }
      } else if (value instanceof DomainPage) {
        DomainPage dp = (DomainPage) value;
        DomainValue dv = findDomainOfPage(dp);
        if (dv != null) {
          c = dv.GetColor();
        }
      }

      SquareSwatchUtil.setSquareColor(mLabel, c);

      if (isSelected) {
        setBackground(table.getSelectionBackground());
        setForeground(table.getSelectionForeground());
      } else {
        setBackground(table.getBackground());
        setForeground(table.getForeground());
      }

      setBorder(mEmptyBorder);

      return this;
    }
  }

  /**
   * Menu listener that runs importFromFile.
   */
  private class ImportFromFileListener implements ActionListener {

    public ImportFromFileListener() {
    }

    public void actionPerformed(ActionEvent a) {
      importFromFile();
    }
  }

  /**
   * List renderer for the pages dialog: a blank page is labeled as all pages and "/" as index
   * pages, with a leading space.
   */
  static class ListRender extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList lst, Object value,
        int index, boolean selected, boolean hasFoc) {
      Component c = super.getListCellRendererComponent(lst, value, index,
          selected, hasFoc);

      if (value != null) {
        String p = ((DomainPage) value).GetPage();
        if (p.trim().length() == 0) {
          p = " " + DomainPage.kAllPages;
          setText(p);
        } else if (p.equals("/")) {
          p = " " + DomainPage.kIndexPages;
          setText(p);
        } else {
          setText(p);
        }
      }
      return c;
    }
  }

  /**
   * Modal dialog that edits the pages of the selected domain. Existing pages are kept in
   * mDomainPages and new ones in mAddedPages. OK writes the merged, sorted list back to the
   * domain; Cancel leaves the domain as it was, except that removing every page removes the domain
   * at once.
   */
  class UpdateDomainPagesDialog extends EscapeDialog {

    /**
     * Holds the domain's existing page objects; removals here do not change the domain's own list
     * until OK.
     */
    private ArrayList mDomainPages = new ArrayList();
    /**
     * Pages added in this dialog and not yet written to the domain.
     */
    private ArrayList mAddedPages = new ArrayList();
    private DomainValue mSelectedDomain;
    private JList mPagesList = new JList();
    private JTextField mPageText;

    /**
     * The dialog is modal over the editor's dialog, so Display blocks until it closes.
     */
    public UpdateDomainPagesDialog() {
      super(EditURLs.this.dialog, true);
      setTitle(LocalizedStrings.getString(Application.getResourceBundle(), "addurl.title"));

      pageComparator = new DomainPageComparator();

      JPanel pane = (JPanel) getContentPane();
      pane.setLayout(new BorderLayout());

      pane.add(GetDomainPagesPanel(this));

      setSize(300, 200);
      setLocationRelativeTo(EditURLs.this.dialog);
    }

    /**
     * Reads the current selection each time it is shown, fills the list sorted by the page
     * comparator and shows the dialog.
     */
    void Display() {
      mSelectedDomain = getSelectedDomain();
      if (mSelectedDomain != null) {
        ArrayList pages = mSelectedDomain.GetPages();
        mDomainPages.addAll(pages);
      }

      Vector pagesVector = new Vector(mDomainPages);

      Collections.sort(pagesVector, getPageComparator());

      mPagesList.setListData(pagesVector);

      setVisible(true);
    }

    /**
     * True when a page of that name is already existing or added; an index-alias name is checked
     * as "/".
     */
    private boolean ContainsPageName(String pageName) {
      if (isIndexPage(pageName)) {
        pageName = "/";
      }
      if (mDomainPages != null) {
        Iterator iter = mDomainPages.iterator();
        while (iter.hasNext()) {
          DomainPage domainPage = (DomainPage) iter.next();
          if (domainPage.GetPage().equals(pageName)) {
            return true;
          }
        }
      }
      if (mAddedPages != null) {
        Iterator iter = mAddedPages.iterator();
        while (iter.hasNext()) {
          DomainPage domainPage = (DomainPage) iter.next();
          if (domainPage.GetPage().equals(pageName)) {
            return true;
          }
        }
      }
      return false;
    }

    /**
     * Builds the dialog contents: a text field and list in the center, add and remove buttons on
     * the right, OK and Cancel at the bottom.
     */
    private JPanel GetDomainPagesPanel(final JDialog dialog) {
      mPagesList.setCellRenderer(new ListRender());
      JPanel domainPanel = new JPanel(new BorderLayout(5, 0));
      mPageText = new JTextField();
      domainPanel.setBorder(BorderFactory.createTitledBorder(LocalizedStrings.getString(Application.getResourceBundle(), "domain.page")));

      JButton addDomain = new JButton(LocalizedStrings.getString(Application.getResourceBundle(), "button.add"));

      JButton deleteDomain = new JButton(LocalizedStrings.getString(Application.getResourceBundle(),
          "button.remove"));

      // Adds the typed page, shared by the Add button and Enter in the text field.
      final ActionListener addListener = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          String pageName = mPageText.getText().trim();
          // Trailing slashes go and a leading slash is added: "about/" becomes "/about"; an empty
          // entry stays empty and stands for all pages.
          String str = trimTrailingSlashes(pageName);

          if (str == null) {
            mPageText.setText("");
            return;
          }

          // After trimming, the string can be empty only when the field was empty.
          if (str.length() > 0) {
            if (str.charAt(0) != '/') {
              str = "/" + str;
            }
          }

          // not in shadow collection
          if (!mAddedPages.contains(str)) {
            // not in old collection
            if (!ContainsPageName(str)) {
              str = str.trim();
              if (isIndexPage(str)) {
                str = "/";
              }
              // The new page copies the domain's stop-if-found flag.
              DomainPage domainPage = new DomainPage(str, false, mSelectedDomain.GetId());
              domainPage.SetDomain(mSelectedDomain);

              domainPage.SetStopIfItFound(mSelectedDomain.GetStopIfFound());
              mAddedPages.add(domainPage);
            }
          }
          // The list shows existing and added pages merged and sorted; an existing page wins when
          // both compare equal.
          mPagesList.setListData(mergeSorted(mAddedPages, mDomainPages, getPageComparator()));
          mPageText.setText("");
        }
      };
      addDomain.addActionListener(addListener);
      mPageText.addActionListener(addListener);
      // Removes the selected pages from both working lists; removing all of them removes the whole
      // domain after confirmation.
      deleteDomain.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          final Object[] items = mPagesList.getSelectedValues();
          if (items == null || items.length == 0) {
            return;
          }

          // last is true when the selection covers every page in both lists.
          boolean last = mDomainPages.size() + mAddedPages.size() == items.length;
          final int REPLACE_BUTTON_INDEX = 0;
          // removing every page removes the domain, so ask first
          if (last) {
            String message = LocalizedStrings.getString(Application.getResourceBundle(), "domain.pages.delete.message.last");
            String title = LocalizedStrings.getString(Application.getResourceBundle(), "domain.pages.delete.title");
            // Index 0 is the Yes answer of a yes/no confirmation; any other answer cancels the
            // removal.
            boolean replace = JOptionPane.showConfirmDialog(EditURLs.this.dialog, message, title,
                JOptionPane.YES_NO_OPTION) ==
                REPLACE_BUTTON_INDEX;
            if (replace == false) {
              return;
            }
          }

          for (int i = 0; i < items.length; ++i) {
            DomainPage dp = (DomainPage) items[i];

            // A page is removed from whichever working list holds it; the domain's own list
            // changes only on OK.
            if (dp != null && (mDomainPages.contains(dp) || mAddedPages.contains(dp))) {
              mDomainPages.remove(dp);
              mAddedPages.remove(dp);
            }
          }

          // Removing every page removes the domain from the working map at once, refreshes the
          // table and closes the dialog, without waiting for OK.
          if (last) {
            removeDomain(mSelectedDomain);
            refreshTable();
            setVisible(false);
          } else {
            mPagesList.setListData(mergeSorted(mAddedPages, mDomainPages, getPageComparator()));
          }
        }
      });

      JButton okDomain = new JButton(LocalizedStrings.getString(Application.getResourceBundle(),
          "button.ok"));
      JButton cancelDomain = new JButton(LocalizedStrings.getString(Application.getResourceBundle(),
          "button.cancel"));

      // OK replaces the domain's page list with a new sorted Vector of both working lists.
      okDomain.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          mSelectedDomain.SetPages(mergeSorted(mAddedPages, mDomainPages, getPageComparator()));
          refreshTable();
          dialog.setVisible(false);
        }
      });

      // Cancel only hides the dialog; added pages are discarded.
      cancelDomain.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          dialog.setVisible(false);
        }
      });

      JPanel panelUpDown = new JPanel(new GridLayout(2, 1, 3, 3));
      panelUpDown.add(addDomain);
      panelUpDown.add(deleteDomain);

      JPanel panelEast = new JPanel(new BorderLayout());
      panelEast.add(panelUpDown, BorderLayout.NORTH);

      JPanel panelSouth = new JPanel(new FlowLayout());
      panelSouth.add(okDomain);
      panelSouth.add(cancelDomain);

      // center
      JPanel panelCenter = new JPanel(new BorderLayout(0, 3));
      panelCenter.add(mPageText, BorderLayout.NORTH);
      panelCenter.add(new CustomScrollPane(mPagesList), BorderLayout.CENTER);

      domainPanel.add(panelEast, BorderLayout.EAST);
      domainPanel.add(panelCenter, BorderLayout.CENTER);
      domainPanel.add(panelSouth, BorderLayout.SOUTH);

      return domainPanel;
    }
  }

  /**
   * Shows a popup under the import button with three sources: typed list, text file and URL.
   */
  class ImportAction extends AbstractAction {

    public void actionPerformed(ActionEvent e) {
      JButton b = (JButton) e.getSource();
      int hight = b.getHeight();

      // The menu is built on every click and opened at the button's bottom edge.
      JPopupMenu p = new JPopupMenu();
      JMenuItem typeWSites = new JMenuItem(LocalizedStrings.getString(bundle, "type.websites.title") + "...");
      JMenuItem fromFileMenuItem = new JMenuItem(LocalizedStrings.getString(bundle, "keyimport.fromfile"));
      JMenuItem fromURLMenuItem = new JMenuItem(LocalizedStrings.getString(bundle, "keyimport.fromurl"));

      p.add(typeWSites);
      p.add(fromFileMenuItem);
      p.add(fromURLMenuItem);

      typeWSites.addActionListener(new ShowTypeWebsitesListener());
      fromFileMenuItem.addActionListener(new ImportFromFileListener());
      fromURLMenuItem.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          showImportFromUrl();
        }
      });

      p.show(b, 0, hight);
    }
  }

  /**
   * Opens the dialog where the user can type or paste websites, one per line.
   */
  private class ShowTypeWebsitesListener implements ActionListener {

    public ShowTypeWebsitesListener() {
    }

    public void actionPerformed(ActionEvent ae) {
      EditURLs.TypeWebsitesDialog twd = new EditURLs.TypeWebsitesDialog();
      twd.setVisible(true);
    }
  }

  class RemoveAction extends AbstractAction {

    public RemoveAction() {
      putValue(Action.NAME, LocalizedStrings.getString(bundle, "button.remove"));
    }

    public void actionPerformed(ActionEvent evt) {
      removeSelected();
    }
  }

  class RenameAction extends AbstractAction {

    public RenameAction() {
      putValue(Action.NAME, LocalizedStrings.getString(bundle, "button.rename"));
    }

    public void actionPerformed(ActionEvent evt) {
      renameDomain();
    }
  }

  /**
   * Adds the field's URL using the combo's current color, with error dialogs enabled.
   */
  class AddAction extends AbstractAction {

    public AddAction() {
      putValue(Action.NAME, LocalizedStrings.getString(bundle, "button.add"));
    }

    public void actionPerformed(ActionEvent evt) {
      addPendingUrl(colorCombo.GetSelectedColor());
    }
  }

  /**
   * Writes every domain's pages, and the same pages under each non-wildcard alias, to a UTF-8 text
   * file. Each line is a URL followed by red, green and blue values, the same format the line
   * import reads.
   */
  class ExportAction extends AbstractAction {

    /**
     * Preference key for the last export file, kept in project storage when there is a project,
     * else in the settings map.
     */
    private static final String kLastExportPath = "EditURLs.ExportAction.kExportLastPath";
    private final String kDefaultLastExportPath = System.getProperty("user.home");

    public ExportAction() {
    }

    public void SetLastExportPath(String path) {
      if (project != null) {
        project.GetStorage().savePreference(kLastExportPath, path);
      } else if (settings != null) {
        settings.put(kLastExportPath, path);
      }
    }

    public String GetLastExportPath() {
      String path = kDefaultLastExportPath;
      if (project != null) {
        path = project.GetStorage().getPreference(kLastExportPath, kDefaultLastExportPath);
      } else if (settings != null) {
        String p = (String) settings.get(kLastExportPath);
        path = p != null ? p : kDefaultLastExportPath;
      }

      return path;
    }

    /**
     * Asks for a target file, adds ".txt" when the name lacks it, asks before overwriting, then
     * writes the domains in the table's sort order.
     */
    public void actionPerformed(ActionEvent e) {
      String lastPath = GetLastExportPath();
      JFileChooser ch = new JFileChooser(lastPath);
      ExtensionFileFilter flt = new ExtensionFileFilter("TXT " +
          LocalizedStrings.getString(bundle, "files"), ".txt");
      ch.addChoosableFileFilter(flt);
      if (ch.showSaveDialog(exportButton) != JFileChooser.APPROVE_OPTION)
        return;
      File output = ch.getSelectedFile();

      try {
        if (output == null) {
          return;
        }
        // "sites" becomes "sites.txt"; a name already ending in ".txt" is kept.
        String p = output.getPath();
        if (!p.endsWith(".txt")) {
          output = new File(p + ".txt");
        }

        // The overwrite check runs on the final name with the extension, so an existing
        // "sites.txt" triggers it even when the user typed "sites".
        if (output.exists()) {
          if (JOptionPane.showConfirmDialog(null, bundle.getString("prj.targetOverwriteConfirmation"),
              bundle.getString("prj.targetOverwriteTitle"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
            return;
          }
        }

        SetLastExportPath(output.getAbsolutePath());

        // UTF-8 is always used for writing, whatever encoding the file was imported with.
        BufferedWriter wtr = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(output), "UTF-8"));
        DomainValue dv = null;

        // Sorting with columnSorter makes the file follow the order currently shown in the table.
        ArrayList list = new ArrayList(domainMap.values());
        Collections.sort(list, columnSorter);
        for (Iterator it = list.iterator(); it.hasNext();) {
          dv = (DomainValue) it.next();
          WriteDomainPages(wtr, dv);
        }

        wtr.close();
      } catch (IOException ioe) {
        String msg = LocalizedStrings.getString(bundle, "file.export.error") + " " + output.getPath();
        AbstractApplication.log(Level.WARNING, msg, ioe);
      }
    }

    /**
     * Writes one line per page for the domain, then one per page for each alias without '*'. A
     * domain with no color is written as black, and one with a null page list writes nothing.
     */
    private void WriteDomainPages(BufferedWriter wtr, DomainValue dv)
        throws IOException {
      if (dv == null) {
        return;
      }
      Color c = dv.GetColor();
      if (c == null) {
        c = Color.BLACK;
      }

      ArrayList pages = dv.GetPages();
      if (pages == null) {
        return;
      }
      // The color suffix is the same for every line of a domain: red (255, 0, 0) gives " 255 0 0".
      String s = " " + c.getRed() + " " + c.getGreen() + " " + c.getBlue();
      DomainPage page = null;
      for (Iterator it = pages.iterator(); it.hasNext();) {
        page = (DomainPage) it.next();
        wtr.write(page.toURL() + s);
        wtr.write(Application.LINE_SEPARATOR);
      }

      ArrayList aliases = dv.GetAliases();
      if (aliases == null) {
        return;
      }

      String d;
      for (Iterator it = aliases.iterator(); it.hasNext();) {
        d = (String) it.next();
        // skip wildcards
        if (d.indexOf('*') != -1) {
          continue;
        }

        for (Iterator it2 = pages.iterator(); it2.hasNext();) {
          page = (DomainPage) it2.next();

          String domain = d + page.GetPage();
          if (!(domain.startsWith("http://") || domain.startsWith("https://"))) {
            domain = "http://" + domain;
          }

          wtr.write(domain + s);
          wtr.write(Application.LINE_SEPARATOR);
        }
      }
    }
  }

  /**
   * Dialog where the user types or pastes websites, one per line, in the same format as the file
   * import.
   */
  class TypeWebsitesDialog extends AbstractTypeDialog {

    public TypeWebsitesDialog() {
      super(EditURLs.this.dialog, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "type.websites.title"),
          LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "type.websites.tip"), true);
    }

    /**
     * Splits the text into lines and imports each one, stopping with a notice at the free-edition
     * limit, then refreshes the table.
     */
    @Override
    public void ImportType(String s) {
      if (s == null) {
        return;
      }

      s = s.trim();
      if (s.length() == 0) {
        return;
      }

      // One entry per line. Indexes for this batch continue after the existing ones.
      String d[] = s.split("\n");
      String line;
      DomainValue domain = null;
      // Indexes for this batch start after the highest existing one. Every time importLine returns
      // a domain, including the same domain again after a "/page" line, it takes the next number.
      int index = nextIndex();
      for (int i = 0; i < d.length; i++) {
        line = d[i].trim();

        try {
          // Each line is converted to its ASCII (IDN) form before parsing, as in the file import.
          domain = importLine(domain, IdnUtil.toAsciiDomain(line));
        } catch (TooManyWebsitesForFreeException e) {
          UserInterface.DisplayMaximumWebsitesInFree(this);
          break;
        }
        if (domain != null) {
          domain.SetIndex(index++);
        }
      }
      refreshTable();
    }
  }

  /**
   * Builds the list of five help topics for the URL settings on first call and returns the cached
   * list after that.
   */
  public LinkList GetContextHelp() {
    if (contextHelp != null) {
      return contextHelp;
    }
    contextHelp = new LinkList();
    contextHelp.addLink(ContextHelpCatalog.getContextHelp("project-settings-url", null));
    contextHelp.addLink(ContextHelpCatalog.getContextHelp("project-settings-url-pages", null));
    contextHelp.addLink(ContextHelpCatalog.getContextHelp("project-settings-url-aliases", null));
    contextHelp.addLink(ContextHelpCatalog.getContextHelp("project-settings-url-index-aliases", null));
    contextHelp.addLink(ContextHelpCatalog.getContextHelp("project-settings-url-import", null));
    return contextHelp;
  }
}
