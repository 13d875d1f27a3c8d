/*
 * Drives a Swing report panel that combines URL, search-engine and keyword input panels, a date
 * range panel, a footer of filter controls and a TopSitesOutputPanel table. Database change flags
 * arrive through handleOtherEvent and handleLoadedEvent. onActivate and handleLoadedEvent turn
 * those flags into a list of input panels handed to addActions, clearing caches and resetting
 * dates along the way. Column layout is read from project storage by loadColumns, after a one-time
 * conversion of older per-item keys, and is written back in onDeactivate together with the filter
 * choices. The filter combo and its listener are static, so every instance shares them, and the
 * listener is detached whenever code changes the items or the selection.
 */
package com.evdevel.awebrank.ui.reports.topsites;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.events.DatabaseChangeInfo;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.filters.FilterRegistry;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.ColumnSpec;
import com.evdevel.awebrank.ui.FilterCombo;
import com.evdevel.awebrank.ui.IconSet;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.DateRangePanel;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.ReportInputPanelManager;
import com.evdevel.awebrank.ui.reports.inputpanels.SEInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.event.ChangeFlags;
import com.evdevel.event.ReportInputChangedEvent;
import com.evdevel.event.ReportInputChangedListener;
import com.evdevel.project.ProjectBase;
import com.evdevel.project.ProjectDataAccess;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.AbstractTreeEntry;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CompletableOutputPanel;
import com.evdevel.ui.SelectColumns;
import com.evdevel.ui.WrapLayout;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.HelpEntry;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.ui.util.ResourceIcons;
import com.evdevel.util.AbstractClearFiltersButton;
import com.evdevel.util.FilterPane;
import com.evdevel.util.IntHashTable;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Manages and controls the Top Sites Report.
 */
public class TopSitesReport extends AbstractSettingsPanel  implements
        ReportInputChangedListener {

    /**
     * Keys of the older per-item column settings: migrateColumnSettings reads itemsKey and
     * selectedItemsKey suffixed with each DEFAULT_COLUMN_KEYS entry, and sets importedFlagKey to
     * true once the conversion has run.
     */
    public static final String importedFlagKey = "TopSitesItemsImported";
    public static final String itemsKey = "TopSitesItems";
    public static final String selectedItemsKey = "TopSitesItemsSelected";

    /**
     * Prefix for stored column positions; loadColumns appends the column key and treats a stored
     * -1 as hidden.
     */
    public static final String columnsKey = "TopSitesColumns";
    /**
     * Both arrays stay null until loadColumns or setColumns runs, which is why
     * getVisibleColumnCount reports 0 then; visibleColumns holds only selected columns, in
     * ColumnSpec.toSortedArray order.
     */
    private ColumnSpec[] visibleColumns;
    private ColumnSpec[] allColumns;

    /**
     * Shared by all instances: removeChangeFilters sets it and resetFilterItems clears it, and off
     * the event dispatch thread onResetFilterItems acts only while it is true.
     */
    private static boolean pendingRemoval=false;

    private static final ResourceBundle resourceBundle=Application.getResourceBundle();
    private TopSitesOutputPanel outputPanel;


    /**
     * Localized once when the class loads and returned from getTitleKey.
     */
    public static final String reportTitle=LocalizedStrings.getString(resourceBundle, "report2.title");

    private DateRangePanel reportPanel;

    /**
     * Lazily set to the date range panel's own panel by createToolPanel and reused afterwards.
     */
    private JPanel cachedPanel;
    private JLabel currentFilterLabel;

    /**
     * Field initializers run after the superclass constructor returns, so getProject() here sees
     * the project passed to it; the three panels are looked up per project through their static
     * factories.
     */
    private URLInputPanel urlInputPanel= URLInputPanel.getInstance((Project) getProject());
    private SEInputPanel seInputPanel=SEInputPanel.getInstance((Project) getProject());
    private KeywordInputPanel keywordInputPanel=KeywordInputPanel.getSelectionPanel((Project) getProject());
    /**
     * Change flags waiting for the next onActivate; handleOtherEvent merges into it,
     * handleLoadedEvent replaces it, and it is cleared only when onActivate finds no panel to
     * reload.
     */
    private DatabaseChangeInfo pendingEvent;

    /**
     * Static, so the last createFooterPanel call on any instance decides which combo and listener
     * all instances use; both are null before the first footer is built, which resetFilterItems
     * and removeChangeFilters check.
     */
    private static FilterCombo filterCombo;
    private static ActionListener filterComboListener;

    /**
     * Filter ID last saved under filterKey, so onDeactivate writes the preference only when the
     * selection differs from it.
     */
    private int lastFilterId;

    /**
     * filterKey stores the combo's filter ID, criteriaFilterKey the selected criterion index of
     * the filter pane.
     */
    public static final String filterKey="TopSitesFilter";
    public static final String criteriaFilterKey="CriteriaTopSitesFilter";


    private FilterPane filterPane;

    private AbstractClearFiltersButton clearFiltersButton;

    public static final int sortColumnA = 3;
    public static final int sortColumnB = 4;

    /**
     * For the three legacy columns the ID equals the entry's index in DEFAULT_COLUMN_KEYS (0
     * cr.changes, 1 filter.rank, 2 alexarank), which migrateColumnSettings relies on when it
     * compares loop indices with these constants.
     */
    public static final int crChangesColumn= 0;
    public static final int filterRankColumn=1;
    public static final int alexaRankColumn=2;
    public static final int mozRankColumn=5;
    public static final int domainMozRankColumn=6;

    /**
     * Created on the first getColumnKey call and filled one ID at a time.
     */
    private static IntHashTable columnNameCache;

    public static final String[] DEFAULT_COLUMN_KEYS = {"cr.changes",
                                                      "filter.rank",
                                                      "alexarank" };

    public static final String[] COLUMN_KEYS = { "cr.changes",
                                                   "filter.rank",
                                                    "mozRank",
                                                    "Domain mozRank",
                                                   "alexarank" };

    /**
     * COLUMN_IDS fixes the order in which loadColumns builds columns, and a column's index in it
     * is both its width value and its default position; DEFAULT_ORDER is passed to
     * ReportUtils.isUnusedIn when legacy positions are checked.
     */
    public static int[] DEFAULT_ORDER = new int[] { filterRankColumn, alexaRankColumn, crChangesColumn };
    public static int[] COLUMN_IDS = new int[] { filterRankColumn, alexaRankColumn, mozRankColumn, domainMozRankColumn, crChangesColumn };
    public static int[] DEFAULT_SELECTION = new int[] { filterRankColumn, crChangesColumn };

    static final int[] sortOrder=new int[]{sortColumnA, sortColumnB};

    /**
     * Help entries are bound to components later: output and report help in
     * createContentComponent, filter help in createFooterPanel, the rest in getContextHelp.
     */
    private HelpEntry reportHelp= ContextHelpCatalog.getContextHelp("ts-desc", null);
    private HelpEntry keywordHelp= ContextHelpCatalog.getContextHelp("kwinput", null);
    private HelpEntry urlHelp= ContextHelpCatalog.getContextHelp("ts-urlinput", null);
    private HelpEntry seHelp= ContextHelpCatalog.getContextHelp("seinput", null);
    private HelpEntry outputHelp= ContextHelpCatalog.getContextHelp("ts-output", null);

    private HelpEntry filterHelp= ContextHelpCatalog.getContextHelp("filterpanel", null);
    private LinkList contextHelpGroup;

    /**
     * Keys of the table from getSettingsTable; every value is stored as a string and restoreState
     * parses the two index values back with Integer.parseInt.
     */
    public static final String displayFilterIndexKey = "display filter index";
    public static final String filterTextKey = "filter component text";
    public static final String filterIndexKey = "filter component index";

    /**
     * Settings received before the output panel completed; applySavedState restores them once and
     * drops them.
     */
    private Hashtable savedState;


    /**
     * outputPanel must exist before the date range panel, since it is attached to it; the date
     * panel is fed by the URL input panel and also registered as that panel's input listener, so
     * URL selections reach it.
     */
    public TopSitesReport(AbstractProject project) {
        super(project, 3);
        this.outputPanel = new TopSitesOutputPanel(this);
        reportPanel=new DateRangePanel(this, URLInputPanel.getInstance((Project) getProject()),
                      (CompletableOutputPanel)null, 5);

        outputPanel.attach(reportPanel);
        this.reportPanel.setInputPanel(this);
        URLInputPanel.getInstance((Project) getProject()).addInputListener(reportPanel);
    }

    public ColumnSpec[] getVisibleColumns() {
        return visibleColumns;
    }

    /**
     * Returns 0 while no columns are loaded.
     */
    public int getVisibleColumnCount() {
        if (visibleColumns != null) {
            return visibleColumns.length;
        }
        return 0;
    }

    /**
     * Hiding only resets the output panel's remembered positions; showing queues a project
     * database read that refreshes the top sites for the current search engine, keyword query and
     * date range, and then reinitializes sorting. A null reportPanel makes the call do nothing.
     */
    public void setReportVisible(boolean reportVisible) {

        if (reportPanel != null) {
            reportPanel.getPanel().setVisible(reportVisible);
            if (!reportVisible) {
                outputPanel.resetPreviousPositions();
            } else {
                ProjectDataAccess dataReader = new ProjectDataAccess() {

                    @Override
                    public String getTitle() {
                        return "FilterDataReader";
                    };

                    @Override
                    public void execute() throws SQLite.Exception {

                        // The reader passes itself as the last argument; the selections and days
                        // are read when execute runs, not when the reader is created.
                        outputPanel.refreshTopSites(null, SEInputPanel.getInstance((Project) getProject()).getSelectedSEID(),
                                        KeywordInputPanel.getSelectionPanel((Project) getProject()).getCurrentQuery(),
                                        getStartJulianDay(), getEndJulianDay(), true, true, this);
                    }

                };
                getProject().readDatabases(dataReader);

                outputPanel.initSortState();
            }
        }
    }


    public Object getOutputState() {
        return outputPanel.getFilteredData();
    }

    /**
     * The start day comes from the selected date and the end day from the compare date;
     * hasStartDate tests the compare date, the same value getEndJulianDay returns.
     */
    public int getStartJulianDay() {
        return reportPanel.getSelectedDate().getJulianDay().GetJulianDay();
    }

    public int getEndJulianDay() {
        return reportPanel.getCompareDate().getJulianDay().GetJulianDay();
    }

    @Override
    public void setScale(double scale) {
    }

    @Override
    public void refresh() {
    }

    @Override
    public JPanel getMainPanel() {
        // The superclass result is discarded; the report shows the per-project panel kept by
        // ReportInputPanelManager, the same one createMainPanel returns.
        super.getMainPanel();
        return ReportInputPanelManager.getInstance((Project) getProject()).getCurrentPanel();
    }

    @Override
    public void handleOtherEvent(ChangeFlags g) {
        Application.log(Level.FINEST, "[CurrentRankReport] SetPendingEventInfo ");

        // An incoming event carrying CHANGE_TYPE_17 replaces whatever was pending; otherwise its
        // flags are added to the pending event. For example, pending CHANGE_TYPE_3 followed by an
        // event with CHANGE_TYPE_13 leaves both, and a later event with CHANGE_TYPE_17 leaves only
        // that event's flags.
        if (pendingEvent!=null&&!g.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_17)) {
            pendingEvent.addFlags(g.getFlags());
        } else {
            pendingEvent = new DatabaseChangeInfo(g.getFlags());
        }

    }

        @Override
    public void onActivate() {
        Application.log(Level.FINE, "[" + this.getTitleKey() + "] Trying to refresh...");
        // Panels collected here are passed to addActions at the end; an empty list means nothing
        // is reloaded.
        Vector changedPanels = new Vector();

        boolean panelRepaint = false;

            // The shared input panel is reset on every activation, before any pending event is
            // looked at.
            ReportInputPanelManager.getInstance((Project) getProject()).resetPanel();

        if (pendingEvent != null) {
          ReportInputPanelManager.getInstance((Project) getProject()).setListener(pendingEvent);

          // The groups are tried in order and only the first match runs: CHANGE_TYPE_17/12/6, then
          // 3, then 13/16, then 8/9/5. An event carrying both CHANGE_TYPE_3 and CHANGE_TYPE_13
          // therefore takes only the CHANGE_TYPE_3 branch.
          if (pendingEvent.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_17)||pendingEvent.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_12)||pendingEvent.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_6)) {
              panelRepaint=true;
              // CHANGE_TYPE_17 additionally drops the domain page cache, resets the project's and
              // the date panel's dates and empties the URL filter text.
              if (pendingEvent.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_17)) {
                  outputPanel.clearDomainPageCache();
                  ((Project) getProject()).ResetSelectedDates();
                  reportPanel.reset2();
                  filterPane.SetFilterText("");
              }
              changedPanels.add(keywordInputPanel);
          } else if (pendingEvent.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_3)) {
              panelRepaint = true;
              // With CHANGE_TYPE_3 the keyword panel is queued when it does not report needing a
              // repaint; otherwise the search-engine panel is queued.
              if (!keywordInputPanel.isNeedsRepaint()) {
                  changedPanels.add(keywordInputPanel);
                  } else {
                  changedPanels.add(seInputPanel);
              }
          } else  if (pendingEvent.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_13)||pendingEvent.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_16)) {
              panelRepaint = true;
              outputPanel.clearDomainPageCache();

              // The URL panel is queued only when the search-engine panel is loaded and the
              // keyword panel reports needing a repaint; in every other case the keyword panel is
              // queued.
              if (seInputPanel.isLoaded()&&keywordInputPanel.isNeedsRepaint()) {
                  changedPanels.add(urlInputPanel);
              }
                  else {
                  changedPanels.add(keywordInputPanel);
                }

              } else if (pendingEvent.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_8)||pendingEvent.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_9)||pendingEvent.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_5)) {

              ((Project) this.getProject()).ResetSelectedDates();
              // All three flags reset the selected dates and queue the date panel, but only
              // CHANGE_TYPE_8 or CHANGE_TYPE_9 forces a date refresh and a filter reselection;
              // CHANGE_TYPE_5 alone leaves panelRepaint false.
              if (pendingEvent.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_9)||pendingEvent.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_8)) {
                  panelRepaint = true;

                  reportPanel.markNeedsRefresh();

                  }
                  changedPanels.add(reportPanel);
              }

          // Reapplies the filter ID stored under filterKey after a change that caused a repaint.
          if (panelRepaint)
          {
              refreshFilterSelection();
          }

      }

      // Runs with or without a pending event, so the keyword panel is queued whenever nothing
      // caused a repaint and it does not yet report needing one.
      if (!panelRepaint&&!keywordInputPanel.isNeedsRepaint())
      {
          Application.log(Level.FINEST, "[TopSitesReport] Keyword Input Panel not initialized yet...");
          changedPanels.add(keywordInputPanel);
      }


        // The date comparison and the clearing of pendingEvent happen only when no panel was
        // queued; otherwise the flags stay pending and are examined again on the next activation.
        if (changedPanels.size() == 0) {
                        boolean datesChanged;
            // The compare day is passed first and the selected day second; the date panel is
            // queued if the dates differ or the report was marked changed.
            datesChanged = ((Project) this.getProject()).DatesAreDifferent(reportPanel.getCompareDate().getJulianDay().GetJulianDay(), reportPanel.getSelectedDate().getJulianDay().GetJulianDay());


            if (this.isChanged()||datesChanged) {
                changedPanels.add(reportPanel);
            }
            clearPendingEvent();
        }
        // The changed mark is cleared before the actions are queued, so a later setChanged(true)
        // counts toward the next activation.
        this.setChanged(false);
        addActions(changedPanels);

    }

    @Override
    public String getTitleKey() {
        return reportTitle;
    }

    @Override
    public void initialize() {

        // Requires createFooterPanel to have run, since refreshFilterSelection and the filter pane
        // calls below use the combo and pane it creates.
        ProjectBase projectStorage = this.getProject().GetProjectStorage();

        // loadColumns performs the one-time legacy migration before reading positions.
        loadColumns((ProjectStorage) projectStorage);


        outputPanel.initSortState();
        refreshFilterSelection();

        int filterIndex = projectStorage.getIntPreference(criteriaFilterKey,
                                                          0);
        // A negative stored criterion index is clamped to 0, so -1 selects the first criterion;
        // the filter text always starts empty.
        filterPane.SetSelectedIndex(filterIndex < 0 ? 0 : filterIndex);
        filterPane.SetFilterText("");

    }

    @Override
    public void onDeactivate() {
        // Saves column widths, the filter pane criterion, the combo's filter ID when it changed,
        // and each column's child index.
        this.outputPanel.saveColumnWidths();

        int filterIndex= filterPane.GetSelectedIndex();

        ProjectBase projectStorage = getProject().GetProjectStorage();
        projectStorage.setIntPreference(criteriaFilterKey, filterIndex);

        if (filterCombo.GetSelectedFilterID() != lastFilterId) {
            projectStorage.setIntPreference(filterKey, filterCombo.GetSelectedFilterID());
            lastFilterId = filterCombo.GetSelectedFilterID();
        }

        if (allColumns!=null)
        for (ColumnSpec colSpec : allColumns) {
            String colName=colSpec.getText();
            // The key is columnsKey plus the column's display text from getText, and the value is
            // its getChildIndex.
            projectStorage.setIntPreference(columnsKey+colName, colSpec.getChildIndex());
            }
    }

    /**
     * Unlike handleOtherEvent this replaces any pending flags, and unlike onActivate the checks
     * below are independent ifs, so one event can queue several panels; pendingEvent is not
     * cleared here.
     */
    public void handleLoadedEvent(ChangeFlags g) {
        Vector changedPanels = new Vector();
        pendingEvent = new DatabaseChangeInfo(g.getFlags());

        ReportInputPanelManager.getInstance((Project) getProject()).setListener(g);

        if (g.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_11)) {
            changedPanels.add(keywordInputPanel);
        }

        // With CHANGE_TYPE_17 or CHANGE_TYPE_2 none of the later flag checks run; CHANGE_TYPE_17
        // also drops the domain page cache and resets the project's dates.
        if (g.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_17)||g.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_2))
        {
            Project project=(Project) getProject();
            if (g.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_17)) {
                outputPanel.clearDomainPageCache();
                project.ResetSelectedDates();
            }
            Project.SEKey ki=ReportInputPanelManager.getInstance((Project) getProject()).getKey();
            // The date panel is reset and queued only when the project marks the manager's current
            // key as updated, and the mark is removed afterwards so the next event for the same
            // key does not repeat the reset.
            if (project.SEKeyUpdated(ki)) {
                reportPanel.reset2();
                reportPanel.markNeedsRefresh();
                changedPanels.add(reportPanel);
                project.RemoveSEKeyUpdated(ki);
            }
        }
        else
        {

        if (g.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_12)||g.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_6)) {
            changedPanels.add(keywordInputPanel);
        }

        // For example, CHANGE_TYPE_3 together with CHANGE_TYPE_16 queues both the search-engine
        // panel and the URL panel and drops the domain page cache.
        if (g.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_3)||g.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_4)) {
            changedPanels.add(seInputPanel);
        }

        if (g.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_16)||g.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_13)||g.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_10)) {
            // CHANGE_TYPE_10 alone queues the URL panel but keeps the domain page cache; with
            // CHANGE_TYPE_13 or CHANGE_TYPE_16 present the cache is dropped.
            if (!g.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_10))
                outputPanel.clearDomainPageCache();

            changedPanels.add(urlInputPanel);
        }

        // Dates are reset and the date panel queued for any of the three flags; only CHANGE_TYPE_9
        // forces it to refresh.
        if (g.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_5)||(g.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_8))||g.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_9)) {
            ((Project) this.getProject()).ResetSelectedDates();

            if (g.hasFlags(DatabaseChangeInfo.CHANGE_TYPE_9)) {

                reportPanel.markNeedsRefresh();

            }
           changedPanels.add(reportPanel);
        }
        }


        addActions(changedPanels);
    }


public boolean matchesFilterText(String url)
  {
    // Delegates to FilterMatcher with the pane's current criterion and text.
    return com.evdevel.util.FilterMatcher.matchesFilterPane(filterPane, url);
  }

  public int getSelectedFilterId() {
        return this.filterCombo.GetSelectedFilterID();
    }

     public Filter getSelectedFilter() {
        return this.filterCombo.GetSelectedFilter();
    }

       /**
        * True unless the compare date's Julian day is the -1 marker.
        */
       public boolean hasStartDate()
        {
            return this.reportPanel.getCompareDate().getJulianDay().GetJulianDay()!=-1;

        }


    @Override
    public void reportInputChanged(ReportInputChangedEvent e) {
    }

    public DatabaseChangeInfo getPendingEvent() {
        return pendingEvent;
    }

    public void onRemoveChangeFilters(DatabaseAccess db) {
        removeChangeFilters(db);
    }
    /**
     * On the event dispatch thread the items are always reset; elsewhere only when
     * removeChangeFilters has run since the last reset, so an off-thread call with pendingRemoval
     * false does nothing.
     */
    public void onResetFilterItems(DatabaseAccess db) {
        if (!EventQueue.isDispatchThread()) {
            if (!pendingRemoval)
                return;
            resetFilterItems(db);

        }   else
        resetFilterItems(db);
    }

    /**
     * Converts the per-item settings stored under the items keys into
     * column positions stored under the columns keys, once per storage.
     */
    public void migrateColumnSettings(ProjectStorage store) {

        // Runs at most once per storage: both completion paths set importedFlagKey, and it is set
        // last, so an exception partway through leaves the flag unset and the conversion is
        // attempted again next time.
        boolean migrated = store.getBooleanPreference(importedFlagKey, false);
        if (!migrated) {

            // posIndex[i] holds the stored legacy position of DEFAULT_COLUMN_KEYS[i], or -1 when
            // none was stored.
            int[] posIndex = new int[DEFAULT_COLUMN_KEYS.length];
            boolean hasMissing = false;
            boolean hasStored = false;
            for (int i = 0; i < posIndex.length; i++) {
                posIndex[i] = store.getIntPreference(itemsKey + DEFAULT_COLUMN_KEYS[i], -1);
                if (posIndex[i]!=-1)
                    hasStored=true;
                // A stored position is dropped when DEFAULT_ORDER rejects it or it repeats an
                // earlier item's position, so two items never end up sharing one slot.
                if (!ReportUtils.isUnusedIn(DEFAULT_ORDER, posIndex[i], i, posIndex)) {
                    hasMissing = true;
                    posIndex[i] = -1;
                }
            }
            // With no legacy values the flag is set and nothing else is written, so loadColumns
            // falls back to its built-in defaults.
            if (!hasStored) {
                store.setBooleanPreference(importedFlagKey, true);
                return;
            }
            // Slots emptied above are handed to ReportUtils.fillUnassigned together with
            // COLUMN_IDS.
            if (hasMissing)
                ReportUtils.fillUnassigned(COLUMN_IDS, posIndex);
            boolean[] selected = new boolean[DEFAULT_COLUMN_KEYS.length];

            // Default selection by index: without an enterprise or server license it is {true,
            // false, false}; with one it is {true, true, false}.
            for (int i=0;i<selected.length;i++)
            {
                if ((i==filterRankColumn||
                     i==alexaRankColumn)&&!LicenseManager.isEnterpriseOrServer())
                    selected[i]=false;
                else if (i==alexaRankColumn)
                selected[i]=false;
                else
                    selected[i]=true;
            }
            // Stored selections override the defaults, except that filter.rank and alexarank stay
            // false without the license, whatever is stored.
            for (int i=0;i<DEFAULT_COLUMN_KEYS.length;i++) {

                if ((i==filterRankColumn||
                     i==alexaRankColumn)&&!LicenseManager.isEnterpriseOrServer()) {

                selected[i]=false;
                }
                else
                selected[i]= store.getBooleanPreference(selectedItemsKey + DEFAULT_COLUMN_KEYS[i],
                                                      selected[i]);
            }
            // After ReportUtils.filterIndices applies the selection flags, the loop treats each
            // entry as a column ID and stores its array index as that column's position.
            posIndex = ReportUtils.filterIndices(posIndex, selected);

            for (int i = 0; i < posIndex.length; i++) {

                String colKey = TopSitesReport.getColumnKey(posIndex[i]);

                store.setIntPreference(columnsKey + colKey, i);

            }
            // Every column ID missing from the result, including both mozRank columns that had no
            // legacy setting, is stored as -1, meaning hidden.
            for (int col : COLUMN_IDS) {

                if (!ReportUtils.contains(posIndex, col)) {

                    String colKey = TopSitesReport.getColumnKey(col);

                    store.setIntPreference(columnsKey + colKey, -1);
                }
            }

            store.setBooleanPreference(importedFlagKey, true);

        }

    }

    public void loadColumns(ProjectStorage store) {

        // Migration must precede the reads below so converted positions are picked up.
        migrateColumnSettings(store);

        ColumnSpec[] tmpColumns = new ColumnSpec[COLUMN_IDS.length];

        for (int i = 0; i < tmpColumns.length; ++i) {

            int colId = COLUMN_IDS[i];
            String colKey = getColumnKey(colId);
            String colText = LocalizedStrings.getString(Application.getResourceBundle(), colKey);
            // The width value is the column's index in COLUMN_IDS.
            int colWidth = getColumnWidth(colId);

            // With no stored position, the default is the column's index in COLUMN_IDS for
            // cr.changes and filter.rank, and -1 (hidden) for Alexa rank and both mozRank columns.
            int colPos = store.getIntPreference(columnsKey + colKey,
                                                colId != alexaRankColumn && colId!=mozRankColumn && colId !=domainMozRankColumn? colWidth : -1);
            // -1 marks a hidden column; any other stored value is a position.
            boolean visible = colPos != -1;
            boolean enabled = true;
            // Without an enterprise or server license every column except cr.changes is disabled
            // and hidden regardless of stored positions; with nothing stored, filter.rank gets
            // position 0 yet stays hidden.
            if (!LicenseManager.isEnterpriseOrServer())
                if (colId == filterRankColumn || colId == alexaRankColumn||
                    colId == mozRankColumn || colId == domainMozRankColumn) {
                    enabled = false;
                    visible = false;
                }
        tmpColumns[i] = new ColumnSpec(colText, colWidth, colPos, visible, enabled, colId,
                                           colKey);
        }
        this.allColumns = tmpColumns;

        Vector<ColumnSpec> tmpVisible = new Vector<ColumnSpec>();
        // visibleColumns keeps the columns whose isSelected is true, ordered by
        // ColumnSpec.toSortedArray.
        for (ColumnSpec col:this.allColumns) {
            if (col.isSelected()) {
                tmpVisible.add(col);
            }
        }

        visibleColumns = ColumnSpec.toSortedArray(tmpVisible);
    }


    @Override
    public JPanel createToolPanel() {
        // The date panel's own panel is reused as the tool panel; getToolPanel creates it on
        // demand.
        if (cachedPanel == null) {
            cachedPanel = reportPanel.getPanel();
        }
        return cachedPanel;
    }

    @Override
    public JPanel getToolPanel() {
        if (cachedPanel==null) {
            createToolPanel();
        }
        return cachedPanel;
    }

    void clearPendingEvent() {
        this.pendingEvent = null;
    }

    @Override
    protected JPanel createFooterPanel() {

        JPanel filterPanel = new JPanel(new WrapLayout(FlowLayout.LEFT,3,0));
        filterPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));

        currentFilterLabel=new JLabel(LocalizedStrings.getString(resourceBundle, "current.filter"));
        filterPanel.add(currentFilterLabel);

        // Replaces the static combo used by every instance and registers the new one with
        // FilterRegistry.
        filterCombo = new FilterCombo(4, (byte) -1);
        FilterRegistry.registerCombo(filterCombo);

        // The default filter is selected before the listener is attached, so this selection does
        // not trigger a rebuild.
        filterCombo.SetSelectedFilter(0);
        filterPanel.add(filterCombo);

        filterComboListener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Selection changes made while the report is inactive are ignored.
                if (!isActive()) {
                    return;
                }

                int n = 0;

                // A null selection is treated as ID 0.
                Integer id = (Integer) filterCombo.getSelectedItem();
                if (id != null) {
                    n = id.intValue();
                }

                // -2 is the combo entry for defining a new filter
                if (n == -2) {
                    n = filterCombo.DefineFilter();
                }
                // Nothing is rebuilt when the resulting ID equals the combo's current filter ID.
                if (n == filterCombo.GetSelectedFilterID()) {
                    return;
                }

                filterCombo.SetSelectedFilter(n);

                // Rank data is rebuilt without a database handle, then the table is refreshed.
                outputPanel.rebuildRankData((DatabaseAccess) null);

                outputPanel.refreshTable(true);
            }
        };

        filterCombo.addActionListener(filterComboListener);
        // The inner FilterComponent re-reads the top sites from the database whenever its filter
        // is applied.
        filterPane = new FilterComponent(TopSitesReport.resourceBundle);
        filterPane.SetCustomTooltip(resourceBundle.getString("url.title"));
        filterPanel.add(filterPane);

        JPanel columnSelectPanel=new JPanel(new GridBagLayout());
        GridBagConstraints cs=new GridBagConstraints();
        cs.gridy=0;
        cs.gridx=0;
        cs.insets=new Insets(0, 4, 2, 4);


        JButton selectColumnsButton=new JButton(ResourceIcons.iconSelectColumns);
        selectColumnsButton.setFocusable(false);
        selectColumnsButton.setToolTipText(LocalizedStrings.getString(resourceBundle, "select.items.visibility"));

        // On Windows the button is pinned to 24 by 22 pixels through all four size setters.
        if (OsDetector.isWindows()) {
            selectColumnsButton.setMinimumSize(new Dimension(24,22));
            selectColumnsButton.setMaximumSize(new Dimension(24,22));
            selectColumnsButton.setPreferredSize(new Dimension(24,22));
            selectColumnsButton.setSize(new Dimension(24,22));
        }


        columnSelectPanel.add(selectColumnsButton, cs);

        selectColumnsButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
          showColumnSelector();
      }
  });

  // Clearing selects filter 0, empties the text, rebuilds the rank data, refreshes the table and
  // registers the output panel again.
  clearFiltersButton = new AbstractClearFiltersButton(TopSitesReport.resourceBundle)
  {
    @Override
    public void ClearFilters()
    {
      filterCombo.SetSelectedFilter(0);
      TopSitesReport.this.filterPane.SetFilterText("");
      outputPanel.rebuildRankData( (DatabaseAccess) null);
      outputPanel.refreshTable(true);
      outputPanel.register();
    }
  };
        filterPanel.add(clearFiltersButton);

        filterPanel.add(columnSelectPanel);
        filterHelp.setComponent(filterPanel);

        return filterPanel;
    }

    @Override
    protected JPanel createMainPanel() {
                // Returns the same shared per-project panel as getMainPanel.
                return ReportInputPanelManager.getInstance((Project) getProject()).getCurrentPanel();
            }

    @Override
    protected JComponent createContentComponent() {

        // Both the output and the report description help entries point at the table panel.
        JPanel contentPanel=this.outputPanel.getPanel();


        outputHelp.setComponent(contentPanel);
        reportHelp.setComponent(contentPanel);
        return contentPanel;
    }

    @Override
    protected JPanel createOptionsPanel() {

            // Layout: the footer filter row sits at the top left with horizontal weight, the tool
            // panel and context help button at the top right, and the output content fills the
            // centre.
            JPanel panel = new JPanel(new BorderLayout());


            JPanel topPanel=new JPanel();
            panel.add(topPanel, BorderLayout.NORTH);

            topPanel.setLayout(new GridBagLayout());

                JPanel filterPanel=getFooterPanel();

                GridBagConstraints g=new GridBagConstraints();
                g.anchor = GridBagConstraints.NORTHWEST;
                g.gridx = 0;
                g.gridy = 0;
                g.fill=GridBagConstraints.HORIZONTAL;
                g.weightx=1;
                topPanel.add(filterPanel, g);

                JPanel helpPanel=new JPanel();
                g.anchor = GridBagConstraints.NORTHEAST;
                g.gridx = 1;
                g.gridy = 0;
                g.weightx=1;

                topPanel.add(helpPanel, g);

                JPanel tmpInputPanel=new JPanel(new GridBagLayout());
                tmpInputPanel.setBorder(BorderFactory.createEmptyBorder());
                helpPanel.setLayout(new GridBagLayout());

                GridBagConstraints hcs=new GridBagConstraints();
                hcs.gridx=0;
                hcs.gridy=0;
                hcs.weightx=1.0;
                hcs.fill=GridBagConstraints.HORIZONTAL;
                hcs.anchor=GridBagConstraints.EAST;
                hcs.insets=new Insets(0, 3,0,0);

                // The date range tool panel takes the spare width; the help button after it gets
                // no extra space.
                helpPanel.add(getToolPanel(), hcs);

                hcs.gridx++;
                hcs.weightx=0;

                helpPanel.add(getProject().GetContextHelpButton(), hcs);

            JComponent contentPanel = getContentComponent();
            panel.add(contentPanel, BorderLayout.CENTER);
            return panel;
        }
    private void resetFilterItems(DatabaseAccess db) {
        if (filterCombo==null)
            return;
        // The listener is detached while the items are rebuilt, so the resulting selection changes
        // do not trigger a rank data rebuild, and it is reattached afterwards.
        filterCombo.removeActionListener(filterComboListener);

        filterCombo.ResetItems(db, Application.GetStorage());
            pendingRemoval=false;

        filterCombo.addActionListener(filterComboListener);
          }
    private void removeChangeFilters(DatabaseAccess db)
    {
        if (filterCombo==null) {
            return;
        }

                filterCombo.removeActionListener(filterComboListener);

        filterCombo.RemoveChangeFilters(db);
            // Records that change filters were removed, which lets a later off-thread
            // onResetFilterItems call proceed.
            pendingRemoval=true;
        filterCombo.addActionListener(filterComboListener);

     }
    private void showColumnSelector()
    {
        SelectColumns dialog = new SelectColumns(AbstractUserInterface.getMainWindow(),
                                                 LocalizedStrings.getString(Application.getResourceBundle(),
                                                           "currentrank.selectcolumns.title"), allColumns);
        AbstractTreeEntry[] result = dialog.Show();
        // A null result means the dialog was cancelled, and the columns stay as they are.
        if (result == null) {
            return;
        }

        // Entries are copied back by index, so the dialog must return at least as many entries as
        // allColumns holds.
        for (int i = 0; i < allColumns.length; ++i) {
            allColumns[i] = (ColumnSpec) result[i];
        }

        setColumns(allColumns);

        outputPanel.refreshColumnWidths();
    }

    public void setColumns(ColumnSpec[] columns) {
        // allColumns is replaced by ColumnSpec.copyOf of the argument, and visibleColumns is
        // rebuilt from its selected entries in sorted order, as in loadColumns.
        allColumns = ColumnSpec.copyOf(columns);
        int iVisCount=0;
        for (int i = 0; i < allColumns.length; ++i) {
            if (allColumns[i].isSelected())
                iVisCount++;
        }


        Vector<ColumnSpec> tmpVisible = new Vector<ColumnSpec>();
        for (ColumnSpec col : allColumns) {
                if (col.isSelected())
            tmpVisible.add(col);
    }
        this.visibleColumns = ColumnSpec.toSortedArray(tmpVisible);
    }

    private void refreshFilterSelection()
    {
        ProjectBase store = getProject().GetProjectStorage();
        // The stored filter ID defaults to 0, and lastFilterId is synced so onDeactivate does not
        // rewrite an unchanged value.
        filterCombo.SetSelectedFilter(store.getIntPreference(filterKey, 0));
        lastFilterId = filterCombo.GetSelectedFilterID();
        // The combo item is updated later on the event dispatch thread with the listener removed,
        // so setting the item does not rebuild the data; the listener is put back only if the
        // combo had any listener to begin with.
        SwingUtilities.invokeLater(new Runnable()
        {
        public void run()
        {
            boolean activeListener = false;
            if (filterCombo.getActionListeners().length > 0)
            {
                filterCombo.removeActionListener(filterComboListener);
                activeListener = true;
            }

            filterCombo.setSelectedItem(Integer.valueOf(filterCombo.GetSelectedFilterID()));
            if (activeListener)
                filterCombo.addActionListener(filterComboListener);
        }
        });
    }
    public static String getColumnKey(int id) {

        // Names are cached per ID after the first lookup.
        if (columnNameCache == null) {
            columnNameCache = new IntHashTable();
        }

        String colName = (String) columnNameCache.get(id);
        if (colName != null) {
            return colName;
        }

        // An ID outside the five column constants leaves colName null, and that null is cached and
        // returned.
        switch (id) {

        case crChangesColumn:
            colName = "cr.changes";
        break;
        case filterRankColumn:
            colName = "filter.rank";
        break;
        case alexaRankColumn:
            colName = "alexarank";
        break;
        case mozRankColumn:
            colName = "mozRank";
        break;
        case domainMozRankColumn:
            colName = "Domain mozRank";
        break;
        }

        columnNameCache.put(id, colName);
        return colName;
    }

    public static int getColumnWidth(int id) {
        // The "width" returned is the column's index in COLUMN_IDS, for example 0 for
        // filterRankColumn and 4 for crChangesColumn; loadColumns also uses it as the default
        // position.
        return ReportUtils.indexOf(COLUMN_IDS, id);
    }

    public FilterCombo getFilterCombo() {
        return filterCombo;
    }

    @Override
    public LinkList getContextHelp() {
        // Built once and cached; the first call binds the keyword, URL and search-engine help
        // entries to their panels' components, so those panels must be ready by then.
        if (this.contextHelpGroup != null) {
            return this.contextHelpGroup;
        }
        contextHelpGroup = new LinkList();
        keywordHelp.setComponent(this.keywordInputPanel.getList());
        contextHelpGroup.addLink(this.reportHelp);
        contextHelpGroup.addLink(keywordHelp);

        this.urlHelp.setComponent(this.urlInputPanel.getTreeView());
        contextHelpGroup.addLink(this.urlHelp);
        this.seHelp.setComponent(this.seInputPanel.getTreeView());
        contextHelpGroup.addLink(this.seHelp);
        contextHelpGroup.addLink(filterHelp);
        contextHelpGroup.addLink(ContextHelpCatalog.getContextHelp("selectcolumns", null));
        contextHelpGroup.addLink(this.outputHelp);
        return contextHelpGroup;
    }

    @Override
    public Icon getIcon() {
        return IconSet.TOP_ICON;
    }

    @Override
    public String getDescription() {
        return UserInterface.GetSimpleResource("topsites.tooltip");
    }

    @Override
    public Hashtable getSettingsTable() {
        // All three values are strings; restoreState expects these same keys and parses the two
        // indices.
        Hashtable settingsTable = new Hashtable();

        settingsTable.put(displayFilterIndexKey,
                          Integer.toString(this.filterCombo.GetSelectedFilterID()));

        settingsTable.put(filterTextKey, this.filterPane.GetFilterText());
        settingsTable.put(filterIndexKey,
                          Integer.toString(this.filterPane.GetSelectedIndex()));


        return settingsTable;
    }

    public void applySavedState() {
        // Restores at most once; unlike setSettingsTable, it does not rebuild or refresh the table
        // afterwards.
        if (this.savedState != null) {
            restoreState(savedState);
            savedState = null;
        }
    }
    public void restoreState(Hashtable table)
    {
        // Each key must be present, since Integer.parseInt throws NumberFormatException on a
        // missing (null) value.
        filterCombo.SetSelectedFilter(Integer.parseInt((String)table.get(displayFilterIndexKey)));
        filterPane.SetSelectedIndex(Integer.parseInt((String)table.get(filterIndexKey)));
        filterPane.SetFilterText((String)table.get(filterTextKey));
    }
    @Override
    public void setSettingsTable(Hashtable table) {

        // Until the output panel is completed, the table is only kept for applySavedState;
        // afterwards it is applied at once and the data rebuilt and refreshed.
        if (!this.outputPanel.isCompleted()) {
            this.savedState = table;
            return;
        }
        restoreState(table);



        outputPanel.rebuildRankData( (DatabaseAccess) null);
        outputPanel.refreshTable(true);
        outputPanel.register();
    }
/**
 * Inner class, so it reaches the enclosing report's outputPanel and project.
 */
class FilterComponent
    extends FilterPane
{
  public FilterComponent(ResourceBundle realStrings)
  {
    super(realStrings, true);
    // Default criteria are added on construction; initialize later selects the stored index among
    // them.
    AddDefaultCriterias();
  }

  @Override
  public void FilterData()
    {
        // Applying the filter queues a database read that refreshes the top sites, passing null
        // and -1 for the search engine, keyword and day arguments and false for the first flag,
        // where setReportVisible passes the current selections and true.
        ProjectDataAccess dataReader = new ProjectDataAccess() {

            @Override
            public String getTitle() {
                return "FilterDataReader";
            };

            @Override
            public void execute() throws SQLite.Exception {
                outputPanel.refreshTopSites(null, -1, null, -1, -1,false, true, this);
            }
        };
        getProject().readDatabases(dataReader);


    }
}
}
