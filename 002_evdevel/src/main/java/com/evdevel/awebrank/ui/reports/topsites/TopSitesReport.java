/*
 * Swing report panel for top sites in a project. It combines a shared input panel, a date range
 * context and a filter bar with a filter combo, criteria pane and column selector, and it feeds an
 * output table. Project changes arrive either directly through onProjectChanged or as a pending
 * ChangeType that refresh() later turns into a list of panels for refreshPanels. Column order and
 * visibility (itemOrder, itemSelected, visibleItems) are read by loadFromStorage, edited in
 * showColumnSelector and written by saveSettings. createFilterBar must run before loadSettings,
 * saveSettings or syncFilterSelection, because it is the only place filterCombo and
 * filterComponent are created.
 */
package com.evdevel.awebrank.ui.reports.topsites;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.FeatureFlags;
import com.evdevel.awebrank.events.ChangeType;
import com.evdevel.awebrank.filters.Filter;
import com.evdevel.awebrank.filters.FilterComboBinder;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectStorage;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.ui.FilterCombo;
import com.evdevel.awebrank.ui.ReportIcons;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reports.ReportContext;
import com.evdevel.awebrank.ui.reports.inputpanels.KeywordInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.ProjectPanelSwapper;
import com.evdevel.awebrank.ui.reports.inputpanels.SEInputPanel;
import com.evdevel.awebrank.ui.reports.inputpanels.URLInputPanel;
import com.evdevel.db.ProgressFilter;
import com.evdevel.event.ReportInputChangedEvent;
import com.evdevel.event.ReportInputListener;
import com.evdevel.event.EventArgs;
import com.evdevel.project.Project2;
import com.evdevel.project.ProjectStorage2;
import com.evdevel.project.ProjectTask;
import com.evdevel.ui.SelectItemsAndOrder;
import com.evdevel.ui.ReportPanel;
import com.evdevel.ui.contexthelp.ContextHelp;
import com.evdevel.ui.contexthelp.ContextHelp2;
import com.evdevel.ui.contexthelp.HelpLink;
import com.evdevel.ui.util.ButtonIcons;
import com.evdevel.util.FilterPane;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Top sites report
 */
public class TopSitesReport extends ReportPanel implements ReportInputListener {

  /**
   * Storage key prefixes; each is joined to an ITEM_KEYS entry, e.g. "TopSitesItems" +
   * "cr.changes" gives "TopSitesItemscr.changes".
   */
  public static final String ITEMS_KEY_PREFIX = "TopSitesItems";
  public static final String ITEMS_SELECTED_KEY_PREFIX = "TopSitesItemsSelected";

  /**
   * Display slot to item id: itemOrder[j] is the ITEM_* value shown in slot j. It stays null until
   * loadFromStorage runs.
   */
  private int[] itemOrder;
  /**
   * Indexed by item id (ITEM_CHANGES, ITEM_FILTER_RANK, ITEM_ALEXA_RANK), not by display slot.
   */
  private boolean[] itemSelected;
  /**
   * Selected item ids in display order; rebuilt by loadFromStorage and by showColumnSelector when
   * the order or selection changed.
   */
  private int[] visibleItems;
  /**
   * Static, so it is shared by every instance. removeChangeFilters sets it and resetFilterItems
   * clears it; onChangesAdded reads it to decide whether a call made off the event thread resets
   * the combo.
   */
  private static boolean changesRemoved = false;

  private static final ResourceBundle bundle = Application.GetResourceBundle();

  private TopSitesOutputPanel outputPanel;
  public static final String title = Messages.getString(bundle, "report2.title");

  private ReportContext dateRangePanel;

  private JPanel filterPanel;

  private JLabel filterLabel;

  private URLInputPanel urlInputPanel = URLInputPanel.getInstance((Project) getProject());
  private SEInputPanel seInputPanel = SEInputPanel.getInstance((Project) getProject());
  private KeywordInputPanel keywordInputPanel = KeywordInputPanel.getInstance((Project) getProject());

  /**
   * Accumulated project changes for refresh(); null means nothing pending. It is cleared only when
   * refresh() finds no panel to refresh.
   */
  private ChangeType pendingEvent;

  private FilterCombo filterCombo;
  private ActionListener filterListener;
  /**
   * Filter id last read from or written to FILTER_KEY, so saveSettings writes the key only when
   * the combo selection differs.
   */
  private int lastFilterId;

  /**
   * FILTER_KEY stores the filter combo's id; CRITERIA_FILTER_KEY stores the criteria pane's
   * selected index.
   */
  public static final String FILTER_KEY = "TopSitesFilter";
  public static final String CRITERIA_FILTER_KEY = "CriteriaTopSitesFilter";

  private FilterPane filterComponent;

  // item types
  public static final int ITEM_TYPE_KEYWORD = 3;
  /**
   * Used only in FIXED_ITEMS, separate from the rank item ids below.
   */
  public static final int ITEM_TYPE_URL = 4;

  // order of rank items
  public static final int ITEM_CHANGES = 0;
  /**
   * Rank item ids double as indexes into ITEM_KEYS and itemSelected, so their values must stay in
   * step with ITEM_KEYS order.
   */
  public static final int ITEM_FILTER_RANK = 1;
  public static final int ITEM_ALEXA_RANK = 2;

  /**
   * Passed with the bundle to SelectItemsAndOrder and used as storage key suffixes; position i
   * belongs to item id i.
   */
  public static final String[] ITEM_KEYS = {
      "cr.changes",
      "filter.rank",
      "alexarank"
      };

  // default order of rank items
  public static int[] DEFAULT_ORDER = {
      ITEM_FILTER_RANK,
      ITEM_ALEXA_RANK,
      ITEM_CHANGES
      };

  // fixed items
  static final int[] FIXED_ITEMS = { ITEM_TYPE_KEYWORD, ITEM_TYPE_URL };

  /**
   * filterHelp is attached in createFilterBar, outputHelp and descriptionHelp in
   * createOutputPanel, and the rest in createContextHelp.
   */
  private HelpLink descriptionHelp = ContextHelp.createLink("ts-desc", null);
  private HelpLink keywordHelp = ContextHelp.createLink("kwinput", null);
  private HelpLink urlHelp = ContextHelp.createLink("ts-urlinput", null);
    private HelpLink seHelp = ContextHelp.createLink("seinput", null);
  private HelpLink outputHelp = ContextHelp.createLink("ts-output", null);
  private HelpLink filterHelp = ContextHelp.createLink("filterpanel", null);
  private ContextHelp2 contextHelp;

  /**
   * Creates the output panel first so it can take the new ReportContext as its time range source.
   * This report listens for input changes on that context, and the context is registered with the
   * project's URL input panel.
   */
  public TopSitesReport(Project2 project) {
    super(project, 3);

    outputPanel = new TopSitesOutputPanel(this);

    dateRangePanel = new ReportContext(this, URLInputPanel.getInstance((Project) getProject()), null, 5);
    outputPanel.setTimeRangeSource(dateRangePanel);
    dateRangePanel.addInputListener(this);
    URLInputPanel.getInstance((Project)getProject()).addDateRangePanel(dateRangePanel);
  }

  public int[] getItemOrder() {
    return itemOrder;
  }

  public int[] getVisibleItems() {
    return visibleItems;
  }

  /**
   * Returns 0 until loadFromStorage has built visibleItems.
   */
  public int getVisibleCount() {
    if (visibleItems != null)
      return visibleItems.length;

    return 0;
  }

  public boolean[] getItemSelected() {
    return itemSelected;
  }

  /**
   * Hiding clears the output panel's previous positions. Showing submits a background reload of
   * rows for the selected engine, keywords and current date range, then applies saved output
   * settings once submitTask returns. Nothing happens before the constructor has created
   * dateRangePanel.
   */
  public void setReportVisible(boolean visible) {
    if (dateRangePanel != null) {
      dateRangePanel.getPanel().setVisible(visible);

      if (!visible)
        outputPanel.clearPreviousPositions();
      else {
        // The task passes itself as the last argument to updateRows.
        ProjectTask filter = new ProjectTask() {
          @Override
          public String getTaskName() {
            return "FilterDataReader";
          }

          @Override
          public void execute() throws SQLite.Exception {
            // refresh output panel
            outputPanel.updateRows(null, SEInputPanel.getInstance((Project) TopSitesReport.this.getProject()).getSelectedEngineId(),
                KeywordInputPanel.getInstance((Project) TopSitesReport.this.getProject()).getSelectedKeywords(),
                getStartJulianDay(), getEndJulianDay(), true, true, this);
          }
        };
        getProject().submitTask(filter);

        outputPanel.applySavedSettings();
      }
    }
  }

  public Object getOutputContent() {
    return outputPanel.getData();
  }

  /**
   * @return the startJulianDay
   */
  public int getStartJulianDay() {
    // Both day getters read the date selectors live, so they reflect whatever the date range panel
    // currently shows.
    return dateRangePanel.getStartDateSelector().getDate().GetJulianDay();
  }

  /**
   * @return the endJulianDay
   */
  public int getEndJulianDay() {
    return dateRangePanel.getEndDateSelector().getDate().GetJulianDay();
  }

  /**
   * Progress calls are ignored by this report.
   */
  @Override
  public void setProgress(double progress) {
    // not needed
  }

  @Override
  public void resetProgress() {
    // not needed
  }

  @Override
  public JPanel getInputPanel() {
    // The superclass result is discarded; every report of the project gets the shared swapper
    // panel.
    super.getInputPanel();
    return ProjectPanelSwapper.getInstance((Project) getProject()).getPanel();
  }

  /**
   * A search engine change replaces the pending set; other changes are merged into it. Example:
   * pending {URL} plus {DATES_ADDED} gives {URL, DATES_ADDED}, while a later {SEARCH_ENGINE}
   * leaves only that event's changes.
   */
  @Override
  public void setPendingEvent(EventArgs eventArgs) {
    Application.log(Level.FINEST, "[CurrentRankReport] SetPendingEventInfo ");
    if ( (pendingEvent != null) && !eventArgs.hasChange(ChangeType.SEARCH_ENGINE) ) {
      pendingEvent.merge(eventArgs.getChanges());
    }
    else {
      pendingEvent = new ChangeType(eventArgs.getChanges());
    }
  }

  /**
   * Only the first matching branch runs, in this priority: engine, country or region, then engine
   * list, then URL, then dates. If that yields no panel, the keyword panel is refreshed while not
   * yet dirty. If the list is still empty, the date panel is refreshed when forced or when the
   * dates differ. That case also clears the pending event.
   */
  @Override
  public void refresh() {
    Application.log(Level.FINE, "[" + getTitle() + "] Trying to refresh...");

    Vector modifiedRefresh = new Vector();
    // Set by any branch that changes project panels; it decides both the filter sync and whether
    // the keyword fallback below is skipped.
    boolean panelRefresh = false; // mark one of the project panels as refreshed.
                                  // this causes the filter selection to be synced

    //La nivel de proiect le spunem panel-urilor sa se initializeze la default
    ProjectPanelSwapper.getInstance((Project) getProject()).resetPanels();


    if (pendingEvent != null) {
      ProjectPanelSwapper.getInstance((Project) getProject()).applyPendingChanges(pendingEvent);

      if (pendingEvent.contains(ChangeType.SEARCH_ENGINE)
          || pendingEvent.contains(ChangeType.COUNTRY)
          || pendingEvent.contains(ChangeType.REGION)) {

        panelRefresh = true;

        // An engine change invalidates cached domains, selected dates and the criteria text;
        // country or region alone only refresh keywords.
        if (pendingEvent.contains(ChangeType.SEARCH_ENGINE)) {

          // on changing search engine, reset domain cache
          outputPanel.clearDomainPageCache();

          ((Project) getProject()).ResetSelectedDates();
          dateRangePanel.initialize();
          filterComponent.SetFilterText("");
        }

        modifiedRefresh.add(keywordInputPanel);
      }
      else if (pendingEvent.contains(ChangeType.SEARCH_ENGINE_LIST)) {
        panelRefresh = true;

        // Engine list change: the keyword panel is refreshed while it is not dirty; once it is
        // dirty, the engine panel is refreshed instead.
        if (!keywordInputPanel.isDirty()) {
          modifiedRefresh.add(keywordInputPanel);
        } else {
          modifiedRefresh.add(seInputPanel);
        }
      }
      else if (pendingEvent.contains(ChangeType.URL) || pendingEvent.contains(ChangeType.URL_LIST)) {
        panelRefresh = true;

        // reset domain cache
        outputPanel.clearDomainPageCache();

        // url changed
        if (seInputPanel.isDirty() && keywordInputPanel.isDirty()) {
          modifiedRefresh.add(urlInputPanel);
        } else {
          modifiedRefresh.add(keywordInputPanel);
        }
      }
      else if (pendingEvent.contains(ChangeType.DATES_ADDED) ||
         pendingEvent.contains(ChangeType.DATES_REMOVED) ||
         pendingEvent.contains(ChangeType.DATE_RANGE)) {
        ((Project)getProject()).ResetSelectedDates();

        // A plain DATE_RANGE change refreshes the date panel without resetting it or setting
        // panelRefresh.
        if (pendingEvent.contains(ChangeType.DATES_REMOVED) ||
            pendingEvent.contains(ChangeType.DATES_ADDED)) {
          panelRefresh = true;
          dateRangePanel.reset();
        }

        modifiedRefresh.add(dateRangePanel);
      }

      // Reloads the stored filter id into the combo after panels changed.
      if (panelRefresh) {
        syncFilterSelection();
      }
    }

    if (!panelRefresh) {
      if (!keywordInputPanel.isDirty()) {
        Application.log(Level.FINEST, "[TopSitesReport] Keyword Input Panel not initialized yet...");
        modifiedRefresh.add(keywordInputPanel);
      }
    }

    // Reached with an empty list, e.g. no pending event and a dirty keyword panel. If
    // isForceRefresh() is false and DatesAreDifferent returns false, nothing is refreshed, but the
    // pending event is still cleared.
    if (modifiedRefresh.size() == 0) {
      // refresh the time range if dates are different or if a refresh was forced
      boolean differentDates = ((Project)getProject()).DatesAreDifferent(dateRangePanel.getEndDateSelector().getDate().GetJulianDay(),
                                                                 dateRangePanel.getStartDateSelector().getDate().GetJulianDay());
      if (isForceRefresh() || differentDates)
        modifiedRefresh.add(dateRangePanel);
      clearPendingEvent();
    }

    // The force flag is reset before refreshing, so each forced refresh is consumed once.
    setForceRefresh(false);
    refreshPanels(modifiedRefresh);
  }

  @Override
  public String getTitle() {
    return title;
  }

  /**
   * Loads column state, output settings and the stored combo filter. It then restores the criteria
   * index, with negative stored values clamped to 0 (e.g. -1 becomes 0), and clears the criteria
   * text.
   */
  @Override
  public void loadSettings() {

    ProjectStorage2 projectStorage = getProject().GetProjectStorage();

    loadFromStorage((ProjectStorage) projectStorage);

    outputPanel.applySavedSettings();
    syncFilterSelection();

    int filterIx = projectStorage.getInt(CRITERIA_FILTER_KEY, 0);
    filterComponent.SetSelectedIndex(filterIx < 0 ? 0 : filterIx);
    filterComponent.SetFilterText("");

  }

  @Override
  public void saveSettings() {
    // save column widths
    outputPanel.saveColumnSettings();

    // save filter index
    int filterIx = filterComponent.GetSelectedIndex();
    ProjectStorage2 projectStorage = getProject().GetProjectStorage();
    projectStorage.putInt(CRITERIA_FILTER_KEY, filterIx);

    // The filter id is written only when it differs from the last synced or saved id.
    if (filterCombo.GetSelectedFilterID() != lastFilterId) {
      projectStorage.putInt(FILTER_KEY, filterCombo.GetSelectedFilterID());
      lastFilterId = filterCombo.GetSelectedFilterID();
    }

    // save order
    for (int j = 0; j < ITEM_KEYS.length; j++) {
      // Slot j is stored under ITEM_KEYS[j], which loadFromStorage reads back for slot j.
      projectStorage.putInt(ITEMS_KEY_PREFIX + ITEM_KEYS[j], itemOrder[j]);
    }

    // save selection
    for (int j = 0; j < ITEM_KEYS.length; j++) {
      projectStorage.putBoolean(ITEMS_SELECTED_KEY_PREFIX + ITEM_KEYS[j], itemSelected[j]);
    }
  }

  /**
   * Replaces, rather than merges, the pending event and builds the refresh list at once. Keyword
   * changes are queued before either branch. The engine or wizard branch refreshes only the date
   * panel, and only when the project reports the swapper's current engine key as updated. The
   * other branch checks each change independently, so several panels can be queued.
   */
  public void onProjectChanged(EventArgs eventArgs) {

    Vector modifiedRefresh = new Vector();
    pendingEvent = new ChangeType(eventArgs.getChanges());
    ProjectPanelSwapper.getInstance((Project) getProject()).handleEvent(eventArgs);

    if (eventArgs.hasChange(ChangeType.KEYWORDS)) {
      modifiedRefresh.add(keywordInputPanel);
    }

    if (eventArgs.hasChange(ChangeType.SEARCH_ENGINE)
        || eventArgs.hasChange(ChangeType.WIZARD_REQUEST) // request from wizard
    ) {
      Project p = (Project)getProject();

      // The wizard request skips the cache and date reset but still runs the key check below.
      if (eventArgs.hasChange(ChangeType.SEARCH_ENGINE)) {
        // on changing search engine, reset domain cache
        outputPanel.clearDomainPageCache();

        p.ResetSelectedDates();
      }

        Project.SearchEngineKey newKey = ProjectPanelSwapper.getInstance((Project) getProject()).getSearchEngineKey();

        boolean sekeyUpdated = p.SEKeyUpdated(newKey);

        if (sekeyUpdated) {
        // refresh date range panel only
            dateRangePanel.initialize();
            dateRangePanel.reset();
            modifiedRefresh.add(dateRangePanel);

            // The updated mark is removed after handling, so the same key does not trigger another
            // date reset.
            p.RemoveSEKeyUpdated(newKey);
        }

    }
    else {
      if (eventArgs.hasChange(ChangeType.COUNTRY)
          || eventArgs.hasChange(ChangeType.REGION)) {

        modifiedRefresh.add(keywordInputPanel);
      }

      if (eventArgs.hasChange(ChangeType.SEARCH_ENGINE_LIST) || eventArgs.hasChange(ChangeType.SEARCH_ENGINE_SETTINGS)) {
        modifiedRefresh.add(seInputPanel);
      }

      if (eventArgs.hasChange(ChangeType.URL_LIST) ||
          eventArgs.hasChange(ChangeType.URL) ||
          eventArgs.hasChange(ChangeType.UPDATE_REQUEST)) {

        // UPDATE_REQUEST refreshes the URL panel but keeps the domain cache; real URL changes
        // clear it.
        if (!eventArgs.hasChange(ChangeType.UPDATE_REQUEST))
          outputPanel.clearDomainPageCache();

        modifiedRefresh.add(urlInputPanel);
      }

      if (eventArgs.hasChange(ChangeType.DATE_RANGE) ||
          eventArgs.hasChange(ChangeType.DATES_ADDED) ||
          eventArgs.hasChange(ChangeType.DATES_REMOVED)) {
        ((Project)getProject()).ResetSelectedDates();

        // Only removed dates reset the date panel here; added dates refresh it without a reset.
        if (eventArgs.hasChange(ChangeType.DATES_REMOVED))
          dateRangePanel.reset();
        modifiedRefresh.add(dateRangePanel);
      }
    }

    refreshPanels(modifiedRefresh);
  }

  public boolean isFilterSelected(String filterName) {
    return ReportUtils.matchesFilter(filterComponent, filterName);
  }

  public int getSelectedFilterId() {
    return filterCombo.GetSelectedFilterID();
  }

  public Filter getSelectedFilter() {
    return filterCombo.GetSelectedFilter();
  }

  public boolean hasDates() {
    // An end date of Julian day -1 counts as no dates.
    return dateRangePanel.getEndDateSelector().getDate().GetJulianDay() != -1;
  }

  /**
   * Input changes need no handling here.
   */
  public void onReportChanged(ReportInputChangedEvent event) {
  }

  public ChangeType getPendingEvent() {
    return pendingEvent;
  }

  public void onChangesRemoved(ProgressFilter changedDates) {
    removeChangeFilters(changedDates);
  }

  public void onChangesAdded(ProgressFilter changedDates) {
    // Calls on the event thread always reset the combo items. Calls from other threads reset them
    // only after an earlier removeChangeFilters and return otherwise.
    if (!EventQueue.isDispatchThread()) {
      if(!changesRemoved)
        return;
      else
        resetFilterItems(changedDates);
    }
    else
      resetFilterItems(changedDates);
  }

  /**
   * Reads each slot's item id, defaulting to DEFAULT_ORDER; with empty storage the order is {1, 2,
   * 0}. Entries rejected by ReportUtils.isValidOrderEntry become -1 and are filled by
   * completeOrder. By default changes and filter rank are selected and Alexa rank is not. Outside
   * the full version, both rank items are forced off and their stored flags are ignored.
   */
  public void loadFromStorage(ProjectStorage projectStorage) {
    itemOrder = new int[ITEM_KEYS.length];

    boolean randomOrder = false;
    for (int j = 0; j < itemOrder.length; j++) {
      itemOrder[j] = projectStorage.getInt(ITEMS_KEY_PREFIX + ITEM_KEYS[j], DEFAULT_ORDER[j]);
      if (!ReportUtils.isValidOrderEntry(DEFAULT_ORDER, itemOrder[j], j, itemOrder)) {
        itemOrder[j] = -1;
        randomOrder = true;
      }
    }

    if (randomOrder)
      ReportUtils.completeOrder(DEFAULT_ORDER, itemOrder);

    // initialize
    itemSelected = new boolean[ITEM_KEYS.length];
    for (int j = 0; j < itemSelected.length; j++) {
      if ((j == ITEM_ALEXA_RANK || j == ITEM_FILTER_RANK) && !FeatureFlags.isFullVersion())
        itemSelected[j] = false;
      else if (j == ITEM_ALEXA_RANK)
        itemSelected[j] = false; // default -- deselected
      else
        itemSelected[j] = true;
    }

    // restore selection
    for (int j = 0; j < ITEM_KEYS.length; j++) {
      if ((j == ITEM_ALEXA_RANK || j == ITEM_FILTER_RANK) && !FeatureFlags.isFullVersion())
        itemSelected[j] = false;
      else
        itemSelected[j] = projectStorage.getBoolean(ITEMS_SELECTED_KEY_PREFIX + ITEM_KEYS[j], itemSelected[j]);
    }

    // visibleItems is derived from the final order and selection.
    visibleItems = ReportUtils.getVisibleItems(itemOrder, itemSelected);
  }

  /**
   * Lazily takes the header panel from the date range panel.
   *
   * @return the header panel
   */
  @Override
  public JPanel getHeaderPanel() {
    // Header and filter panel are the same object: the date range panel's panel, fetched once.
    if (filterPanel == null) {
      filterPanel = dateRangePanel.getPanel();
    }

    return filterPanel;
  }

  @Override
  public JPanel getFilterPanel() {
    // Calling getHeaderPanel fills the shared field, so both getters return the same panel.
    if (filterPanel == null)
      getHeaderPanel(); // force create the filter panel

    return filterPanel;
  }

  void clearPendingEvent() {
    pendingEvent = null;
  }

  /**
   * Builds the label, filter combo, criteria pane and column button. The local filterPanel shadows
   * the field, so the bar's panel is not the one getFilterPanel returns.
   */
  @Override
  protected JPanel createFilterBar() {
    JPanel bar = new JPanel(new BorderLayout());
    JPanel filterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
    filterPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));

    filterLabel = new JLabel(Messages.getString(bundle, "current.filter"));
    filterPanel.add(filterLabel);

    // filterCombo and filterListener belong to this report instance.
    // The -2 value handled in the listener is the "define new filter" entry.
    filterCombo = new FilterCombo(4, (byte) -1);
    FilterComboBinder.bind(filterCombo);
    filterCombo.SetSelectedFilter(0);
    filterPanel.add(filterCombo);

    filterListener =
      new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        if (!isReportActive())
          return;

        // A null selection is treated as filter id 0.
        Integer sel = (Integer)filterCombo.getSelectedItem();

        int filterId = 0;
        if (sel != null)
            filterId = sel.intValue ();

        // define a new filter
        if (filterId == -2) {
          // DefineFilter returns the id to select; e.g. choosing -2 with a new filter 7 and
          // current id 3 selects 7 and refreshes.
          filterId = filterCombo.DefineFilter();
        }

        int actual = filterCombo.GetSelectedFilterID();

        // Re-selecting the current filter does no reload.
        if (filterId == actual)
          return; // skip

        filterCombo.SetSelectedFilter(filterId);

		// The rank list is rebuilt before the table is redrawn.
		outputPanel.refreshRankList((ProgressFilter) null);

        outputPanel.refreshTable(true);

      }
    };
    filterCombo.addActionListener(filterListener);

    // The field is typed as FilterPane, but this inner subclass supplies FilterData.
    filterComponent = new FilterComponent(bundle);
    filterComponent.SetCustomTooltip(bundle.getString("url.title"));

    filterPanel.add(filterComponent);

    java.awt.GridBagConstraints gridBagConstraints;

    JPanel ospPanel = new JPanel(new java.awt.GridBagLayout());

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridy = 0;
    gridBagConstraints.gridx = 0;
    gridBagConstraints.insets = new Insets(0, 4, (int) 2, 0);

    JButton ospButton = new JButton(ButtonIcons.SELECT_COLUMNS);
    ospButton.setFocusable(false);
    ospButton.setToolTipText(Messages.getString(bundle, "select.items.visibility"));

    // All four sizes are set so layout managers cannot stretch the button away from 24x22.
    if (DisplayUtil.needsFixedButtonSize()) {
      ospButton.setMinimumSize(new java.awt.Dimension(24, 22));
      ospButton.setMaximumSize(new java.awt.Dimension(24, 22));
      ospButton.setPreferredSize(new java.awt.Dimension(24, 22));
      ospButton.setSize(new java.awt.Dimension(24, 22));
    }

    ospPanel.add(ospButton, gridBagConstraints);

    filterPanel.add(ospPanel);

    ospButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        showColumnSelector();
      }
    });

    bar.add(filterPanel, BorderLayout.WEST);

    filterHelp.attachTo(bar);

    return bar;
  }

  @Override
  protected JPanel createInputPanel() {
    // Same shared swapper panel as getInputPanel, without the superclass call.
    return ProjectPanelSwapper.getInstance((Project) getProject()).getPanel();
  }

  @Override
  protected JComponent createOutputPanel() {
    JPanel panel = outputPanel.getPanel();

    outputHelp.attachTo(panel);
      descriptionHelp.attachTo(panel);

    return panel;
  }

  /**
   * Creates and returns current panel.
   *
   * @return current panel.
   */
  @Override
  protected JPanel createMainPanel() {

    // Title sits at the top left; the filter panel (the date range panel), a 3-pixel strut and the
    // help button sit at the top right; the output fills the center.
    JPanel mainPanel = new JPanel(new BorderLayout());

    JPanel topPanel = new JPanel(new BorderLayout());

        topPanel.add(getTitlePanel(), BorderLayout.WEST);
    
    mainPanel.add(topPanel, BorderLayout.NORTH);

    JPanel rightPanel = new JPanel(new GridBagLayout());
    rightPanel.setBorder(BorderFactory.createEmptyBorder());

    // One constraints object is reused, with gridx moved along for each cell of the row.
    GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

    rightPanel.add(getFilterPanel(), gbc);

    gbc.gridx++;

    rightPanel.add(Box.createHorizontalStrut(3), gbc);

    gbc.gridx++;
    rightPanel.add(getProject().GetContextHelpButton(), gbc);

    JPanel shadePanel = new JPanel (new BorderLayout ());
    shadePanel.add (rightPanel, BorderLayout.NORTH);
    topPanel.add(shadePanel, BorderLayout.EAST);

    mainPanel.add(getOutputComponent(), BorderLayout.CENTER);

    return mainPanel;
  }

  /**
   * The listener is detached while items are reset, so programmatic changes do not trigger filter
   * reloads. Before createFilterBar has run, the combo is null and this does nothing.
   */
  private void resetFilterItems(ProgressFilter changedDates) {
    if (filterCombo == null) {
      return;
    }

    filterCombo.removeActionListener(filterListener);
    filterCombo.ResetItems(changedDates, Application.GetStorage());
    changesRemoved = false;
    filterCombo.addActionListener(filterListener);
  }

  /**
   * Like resetFilterItems, but it marks that change filters were removed, which onChangesAdded
   * relies on.
   */
  private void removeChangeFilters(ProgressFilter changedDates) {
    if (filterCombo == null) {
      return;
    }

    filterCombo.removeActionListener(filterListener);
    filterCombo.RemoveChangeFilters(changedDates);
    changesRemoved = true;
    filterCombo.addActionListener(filterListener);
  }

  /**
   * Show the column form and re-order/resize columns when closed.
   */
  private void showColumnSelector() {

    // The selector gets the current order, selection and DEFAULT_ORDER; outside the full version
    // it cannot select the two rank items.
    SelectItemsAndOrder selector = new SelectItemsAndOrder(UserInterface.getMainFrame(),
        bundle,
	    ITEM_KEYS,
	    itemOrder,
	    itemSelected,
	    Messages.getString(bundle, "currentrank.selectcolumns.title"),
	    DEFAULT_ORDER);

    if (!FeatureFlags.isFullVersion()) {
      selector.SetCannotSelect(new int[] {
	    ITEM_FILTER_RANK,
	    ITEM_ALEXA_RANK
      }
      );
    }
    selector.SetCannotDeselectAll(false);

    // dialog cancelled
    if (selector.Show() == 1)
      return;

    int[] order = selector.GetOrder();
    boolean[] select = selector.GetSelect();
    boolean changedOrder = false;

    // Any differing slot adopts the selector's whole order array.
    for (int j = 0; j < order.length; j++) {
      if (order[j] != itemOrder[j]) {
        changedOrder = true;
        itemOrder = order;
      }
    }

    // see if changed selection
    for (int j = 0; j < select.length; j++) {
      // Likewise, any differing flag adopts the selector's whole selection array.
      if (select[j] != itemSelected[j]) {
        changedOrder = true;
        itemSelected = select;
      }
    }

    // keep unavailable columns deselected
    for (int j = 0; j < itemSelected.length; j++) {
      // Runs even when nothing changed and may write into the array just taken from the selector.
      if (((j == ITEM_ALEXA_RANK) || (j == ITEM_FILTER_RANK)) && !FeatureFlags.isFullVersion()) {
        itemSelected[j] = false;
      }
    }

    // Example: order {1, 2, 0} with changes and filter rank selected gives a count of 2 and
    // visibleItems {1, 0}. Without a change, visibleItems and column widths stay as they were.
    if (changedOrder) {
      // init visible items array
      int count = 0;
      for (int j = 0; j < itemSelected.length; j++) {
        if (itemSelected[j])
          count++;
      }

      visibleItems = new int[count];
      int k = 0;
      for (int j = 0; j < itemSelected.length; j++) {
        if (itemSelected[itemOrder[j]])
          visibleItems[k++] = itemOrder[j];
      }

      // restore previous sizes for selected columns
      outputPanel.restoreColumnWidths();
    }
  }

  /**
   * Sets the combo's filter and lastFilterId at once from FILTER_KEY (default 0). The visible
   * selection is updated later on the event thread with filterListener detached, so that update
   * does not trigger a reload.
   */
  private void syncFilterSelection() {

    ProjectStorage2 projectStorage = getProject().GetProjectStorage();

    // Update FilterID
    filterCombo.SetSelectedFilter(projectStorage.getInt(TopSitesReport.FILTER_KEY, 0));
    lastFilterId = filterCombo.GetSelectedFilterID();

    SwingUtilities.invokeLater(
        new Runnable() {
      public void run() {
        // Update filter combo
        boolean hadListener = false;
        // The listener is re-added only if it was removed, to avoid adding it twice.
        if (filterCombo.getActionListeners().length > 0) {
          filterCombo.removeActionListener(filterListener);
          hadListener = true;
        }

        // Combo items are Integer, as the listener's cast shows, so the id is boxed before
        // selecting.
        filterCombo.setSelectedItem(IntegerUtils.toInteger(filterCombo.GetSelectedFilterID()));

        if (hadListener) {
          filterCombo.addActionListener(filterListener);
        }
      }
    });
  }

  public FilterCombo getFilterCombo() {
    return filterCombo;
  }

  /**
   * Built once and cached. The keyword, URL and engine links are attached to their input panels'
   * help components, while the column-selection link is created here and only added.
   */
  @Override
  public ContextHelp2 createContextHelp() {
    if (contextHelp != null) {
      return contextHelp;
    }

    contextHelp = new ContextHelp2();

    keywordHelp.attachTo(keywordInputPanel.getHelpComponent());
    contextHelp.add(descriptionHelp);
    contextHelp.add(keywordHelp);

    urlHelp.attachTo(urlInputPanel.getHelpComponent());
    contextHelp.add(urlHelp);
    
    seHelp.attachTo(seInputPanel.getHelpComponent());
    contextHelp.add(seHelp);

    contextHelp.add(filterHelp);

    contextHelp.add(ContextHelp.createLink("selectcolumns", null));
    contextHelp.add(outputHelp);

    return contextHelp;
  }

  @Override
  public Icon getIcon() {
    return ReportIcons.TOP_SITES;
  }

  @Override
  public String getTooltip() {
    return UserInterface.GetSimpleResource("topsites.tooltip");
  }

  /**
   * Criteria filter pane whose FilterData reloads rows in a background task. Unlike
   * setReportVisible, it passes null and -1 instead of the current engine, keywords and days, and
   * false for the first flag.
   */
  class FilterComponent extends FilterPane {

    public FilterComponent(ResourceBundle bundle) {
      super(bundle, true);
      // Adds the pane's default criteria at construction.
      AddDefaultCriterias();
    }

    @Override
    public void FilterData() {
      ProjectTask filter = new ProjectTask() {
        @Override
        public String getTaskName() {
          return "FilterDataReader";
        }

        @Override
        public void execute() throws SQLite.Exception {
          outputPanel.updateRows(null, -1, null, -1, -1, false, true, this);
        }
      };

      // Submitted through the outer report's project, like the reload in setReportVisible.
      TopSitesReport.this.getProject().submitTask(filter);
    }

  }
}
