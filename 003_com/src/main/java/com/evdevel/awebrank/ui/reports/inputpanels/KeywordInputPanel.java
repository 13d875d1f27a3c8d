/*
 * Shows a project's keyword queries in a filterable Swing list and turns list selections into
 * stored project selections. Three shared instances exist, one per role: selection (built without
 * multiselect), visibility and competition. Each is created lazily by a static getter and paired
 * with an SE input panel. showResults loads queries and competition data from project storage,
 * sorts them, and rebuilds the selection from the IDs the project stores for this role. It writes
 * that selection back through applySelectionWithContext and refreshes the list on the event
 * thread. User selections go through the list selection listener to loadInput, which stores the
 * selected query IDs in the project field that matches this instance, while popup actions add,
 * remove, deactivate or open queries through project updates.
 */
package com.evdevel.awebrank.ui.reports.inputpanels;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.LicenseManager;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.db.CompetitionResultSet;
import com.evdevel.awebrank.db.QueryResultSet;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectComponent;
import com.evdevel.awebrank.project.QueryCategory;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.ISearchEngine4;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.KeywordCategoryFilter;
import com.evdevel.awebrank.ui.ProjectDialog;
import com.evdevel.awebrank.ui.QueryComparator;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.ui.util.ResourceIcons;
import com.evdevel.awebrank.ui.reports.overview.OverviewRankReport;
import com.evdevel.awebrank.ui.reports.overview.OverviewReportSEView;
import com.evdevel.data.InputValues;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractListUIInputPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ChoiceGroup;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.AbstractInputPanel;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.SingleBevelBorder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.net.URL;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The constructor is private, so instances come only from the static getters; role-specific
 * branches compare this against those getters with equals.
 */
public class KeywordInputPanel extends AbstractListUIInputPanel {

   /**
    * Built lazily in createPopupMenu; until then the requested enabled state waits in swapEnabled.
    */
   private AbstractAction swapAction;
   private boolean swapEnabled;
   
   /**
    * Each getter builds its instance once, so the Project argument matters only on the first call
    * for that role.
    */
   private static KeywordInputPanel selectionPanel, visibilityPanel, competitionPanel;
   /**
    * Static and shared by all instances; sortQueries replaces it with the project's comparator.
    */
   private static QueryComparator queryComparator = new QueryComparator();

   /**
    * Sets the hovered list row's tooltip to that query's competition value for the SE chosen in
    * the paired SE panel.
    */
   class CompetitionTooltipListener extends MouseMotionAdapter {

      @Override
      public void mouseMoved(MouseEvent evt) {
         
         // The visibility instance never shows competition tooltips and also skips the swap-state
         // refresh.
         if (KeywordInputPanel.this.equals(KeywordInputPanel.getVisibilityPanel(project)))
            return;
         
         // Recomputes tooltipsEnabled from the active report before it is checked below.
         refreshSwapState();
         if(!((JComponent) evt.getSource() instanceof JList))
            return;
         JList list = (JList) evt.getSource();
         if(!tooltipsEnabled) {
            list.setToolTipText(null);
            return;
         }
         ListModel model = list.getModel();
         // On an empty model locationToIndex would give -1, so there is no row to read.
         if(model.getSize() <= 0)
            return;
         // locationToIndex returns the nearest row, so a pointer below the last row still shows
         // the last query's value.
         Query query = (Query) model.getElementAt(list.locationToIndex(evt.getPoint()));
         int seid = seInputPanel.getSelectedSEID();
         int queryID = query.GetID();
         try {
            // Any failure, including a null competitionResults before the first showResults, falls
            // to the catch and clears the tooltip.
            Long value = competitionResults.GetCompetition(seid, queryID);
            // Only positive values are shown; null or zero clears the tooltip.
            if (value != null && value.longValue() > 0)
               list.setToolTipText(LocalizedStrings.getString(bundle, "report.competition") + " " + ReportUtils.formatNumber(value, null));
            else
               list.setToolTipText(null);
         }
         catch(Exception e) {
            list.setToolTipText(null);
         }
      }
   }

   /**
    * Both result sets stay null until showResults loads them from project storage.
    */
   private QueryResultSet queryResults;
   private CompetitionResultSet competitionResults;

   /**
    * Query objects of the last applied selection, rebuilt by loadInput and
    * applySelectionWithContext.
    */
   private Vector queries = new Vector();

   /**
    * Query of the first key of the last applied input, or null when none resolves.
    */
   private Query currentQuery;

   private SEInputPanel seInputPanel;

   /**
    * Component shown in the top panel's center in place of titleLabel; null means the title is
    * shown.
    */
   private Component centerComponent;
   private boolean tooltipsEnabled;
   private JPopupMenu popupMenu;
   protected Project project;
   protected KeywordCategoryFilter categoryCombo;

   /**
    * Also registers the SE panel as an input listener of this panel.
    */
   public void setSeInputPanel(SEInputPanel seInputPanel) {
      this.seInputPanel = seInputPanel;
      addInputListener(seInputPanel);
   }

   public static KeywordInputPanel getSelectionPanel(Project project) {
      if(KeywordInputPanel.selectionPanel == null) {
         KeywordInputPanel.selectionPanel = new KeywordInputPanel(project, false);
         KeywordInputPanel.selectionPanel.setSeInputPanel(SEInputPanel.getInstance(project));
      }
      return KeywordInputPanel.selectionPanel;
   }

   /**
    * Unlike the other two roles, this one is paired with the multi-select SE panel.
    */
   public static KeywordInputPanel getVisibilityPanel(Project project) {
      if(KeywordInputPanel.visibilityPanel == null) {
         KeywordInputPanel.visibilityPanel = new KeywordInputPanel(project, true);
         KeywordInputPanel.visibilityPanel.setSeInputPanel(SEInputPanel.getMultiSelectInstance(project));
      }
      return KeywordInputPanel.visibilityPanel;
   }

   public static KeywordInputPanel getCompetitionPanel(Project project) {
      if(KeywordInputPanel.competitionPanel == null) {
         KeywordInputPanel.competitionPanel = new KeywordInputPanel(project, true);
         KeywordInputPanel.competitionPanel.setSeInputPanel(SEInputPanel.getInstance(project));
      }
      return KeywordInputPanel.competitionPanel;
   }

   /**
    * Swaps the top panel's center between the given component and titleLabel, hiding the search
    * pane first; does nothing until topPanel exists.
    */
   @Override
   public void setComponent(Component c) {
      if(topPanel == null)
         return;
      if (searchPane!=null){
    	  searchPane.Hide();
      }
      if(c == null) {
         // getComponent returns whichever of centerComponent or titleLabel is showing, so that one
         // is removed.
         if(getComponent() != null)
            topPanel.remove(getComponent());
         centerComponent = null;
         topPanel.add(titleLabel, BorderLayout.CENTER);
      }
      else {
         if(titleLabel != null)
            topPanel.remove(titleLabel);
         centerComponent = c;
         topPanel.add(c, BorderLayout.CENTER);
      }
      mainPanel.repaint();
   }

   @Override
   public Component getComponent() {
      if(centerComponent == null)
         return titleLabel;
      return centerComponent;
   }

   /**
    * Lays out one row left to right: category dropdown, search show button, pick button and, if
    * present, select-all.
    */
   @Override
   protected JPanel createButtonPanel() {
      JPanel thePanel = new JPanel(new GridBagLayout());
      GridBagConstraints gc = new GridBagConstraints();
      gc.fill = GridBagConstraints.VERTICAL;
      gc.gridy = 0;

      categoryCombo = new KeywordCategoryFilter(project, false, true);
      categoryCombo.getDropDown().setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(),
             BorderFactory.createEmptyBorder(0, 2, 0, 2)));
      categoryCombo.getDropDown().setMargin(AbstractUserInterface.getDefaultInsets());
      categoryCombo.getDropDown().addActionListener(new ActionListener() {

         public void actionPerformed(ActionEvent e) {
            // Only a non-null category choice makes the panel push itself to the current tab.
            if (categoryCombo.getDropDown().getSelectedItem() != null) {
               showInTab();
            }
         }
      });
      categoryCombo.reloadItems();
      gc.gridx = 0;
      thePanel.add(categoryCombo.getDropDown(), gc);

      JButton show = searchPane.GetShowSearchButton();
      show.setMargin(AbstractUserInterface.getDefaultInsets());
      gc.gridx++;
      thePanel.add(show, gc);

      gc.gridx++;
      thePanel.add(pickButton, gc);

      if(selectAllButton != null) {
         gc.gridx++;
         thePanel.add(selectAllButton, gc);
      }

      return thePanel;
   }

   public Query getCurrentQuery() {
      return currentQuery;
   }

   @Override
   public void onSelectAllClicked() {
      if(list.getModel().getSize() > 0)
         list.addSelectionInterval(0, list.getModel().getSize() - 1);
   }

   /**
    * Restores only the first key of the input: if it names a known query, that row is selected and
    * the input is applied, otherwise nothing changes.
    */
   public void restoreSelection(InputValues input) {
      if(input == null || input.getKeys().size() == 0)
         return;
      String query = (String) input.getKeys().iterator().next();
      Query q = (Query) queryResults.GetValueReversed(query);
      if(q == null)
         return;

      // With updates disabled the selection listener returns early, so selecting the row here does
      // not run loadInput with a different input.
      setUpdatesEnabled(false);
      currentQuery = q;
      list.setSelectedValue(q, true);
      setUpdatesEnabled(true);

      loadInput(input);
      refreshData(input);
   }

   /**
    * Callers get a separate Vector, so later clears of queries do not change it.
    */
   public AbstractList getQueriesCopy() {
      return new Vector(queries);
   }

   /**
    * Adds default tooltips only to buttons that have none yet.
    */
   public JPanel createPanel(String name, ListCellRenderer renderer, Image backgroundImage) {
      JPanel theMainPanel = super.createPanel(name, renderer, backgroundImage, ResourceIcons.iconKeyword);
      String tip = getPickButtonToolTip();
      if(tip == null || tip.length() == 0)
         setPickButtonToolTip(LocalizedStrings.getString(bundle, "prj.editqueries"));
      tip = searchPane.GetShowSearchButton().getToolTipText();
      if(tip == null || tip.length() == 0)
         searchPane.GetShowSearchButton().setToolTipText(LocalizedStrings.getString(bundle, "filter.keywords"));

      return theMainPanel;
   }

   /**
    * Replaces the search pane with one that applies the category filter and the text filter
    * together, then installs the tooltip and selection listeners.
    */
   private KeywordInputPanel(Project project, boolean multiselect) {
      super(null, Application.getResourceBundle(), multiselect);
      
      searchPane = new SearchComponent(bundle) {
         @Override
         public void FilterListData(String filterText) {
           
            QueryCategory cat = categoryCombo.getSelectedCategory();
            
            // Category filtering is applied before the text filter. The text is matched against
            // the item name ignoring case.
            for (int i = 0; i < allItems.size(); i++) {
               Object o = allItems.get(i);
               // A null category means no category filtering.
               if (cat!=null && !cat.MatchesQuery((Query)o))
                  continue;
               if (filterText != null && filterText.length() != 0) {
                  String name = o.toString();
                  // For example the name "Running Shoes" passes the filter "shoes" because both
                  // sides are lowercased.
                  if (name.toLowerCase().indexOf(filterText.toLowerCase()) >= 0) {
                     addFilteredItem(o);
                  }
               } else {
                  addFilteredItem(o);
               }
            }            
         }
      };
      
      this.project = project;
      list.addMouseMotionListener(new CompetitionTooltipListener());
      selectionListener = new ListSelectionListener() {

         public void valueChanged(ListSelectionEvent evt) {
       
            if(!isUpdatesEnabled())
               return;
            // Intermediate events while a drag selection is still changing are ignored; only the
            // final state is applied.
            if(evt != null && evt.getValueIsAdjusting())
               return;
            Object[] selectedValues = list.getSelectedValues();
            // Each selected row's text is registered in a fresh input; loadInput then resolves
            // those keys back to queries by name.
            SpecialItemType currentSelection = new SpecialItemType(-2);
            for(int i = 0; i < selectedValues.length; i++)
               currentSelection.getOrCreateList(selectedValues[i].toString(), false);
            loadInput(currentSelection);
            refreshData(currentSelection);
         }
      };

      list.addListSelectionListener(selectionListener);
      // Tooltips start enabled; refreshSwapState may turn them off on the next mouse move.
      tooltipsEnabled = true;
   }

   /**
    * Does nothing here, though loadInput and applySelectionWithContext call it last.
    */
   @Override
   public void applyData(InputValues input) {

   }

   /**
    * Resolves the input's keys to queries, replaces queries with them, and stores their IDs in the
    * project field for this instance's role.
    */
   @Override
   public synchronized void loadInput(InputValues input) {

      currentQuery = getFirstQuery(input);
      Vector updateQueries = collectQueries(input);
      queries.clear();
      // collectQueries returns null when no key resolves, and queries then stays empty.
      if(updateQueries != null)
         queries.addAll(updateQueries);

      // IDs follow the input's key iteration order, e.g. keys resolving to queries 4 and 9 give
      // [4, 9].
      Vector selected = new Vector();
      {
         AbstractList listQueries = getQueriesCopy();
         Iterator iter = listQueries.iterator();
         while(iter.hasNext())
            selected.add(new Integer(((Query)iter.next()).GetID()));
      }

      // Calling the getters here creates any shared instance not yet built. The selection role
      // also stores currentQuery's ID, leaving the stored ID unchanged when no key resolved.
      if(equals(getSelectionPanel(project))) {
         if(currentQuery != null)
            project.SetSelectedKeyID(currentQuery.GetID());
         project.SetSelectedKeys(selected);
      }
      else if(equals(getVisibilityPanel(project))) {
         project.SetSelectedKeysVisibility(selected);
      }
      else if(equals(getCompetitionPanel(project))) {
         project.SetSelectedKeysCompetition(selected);
      }

      applyData(input);
   }

   
   /*
    * load input, then re-apply data
    */
   public synchronized void applySelectionWithContext(InputValues input, AbstractInputPanel delegate) {
      
      // Runs the same steps as loadInput; the order of the role checks does not matter because
      // this matches at most one shared instance.
      currentQuery = getFirstQuery(input);
      Vector updateQueries = collectQueries(input);
      queries.clear();
      if(updateQueries != null)
         queries.addAll(updateQueries);

      Vector selected = new Vector();
      {
         AbstractList listQueries = getQueriesCopy();
         Iterator iter = listQueries.iterator();
         while(iter.hasNext())
            selected.add(new Integer(((Query)iter.next()).GetID()));
      }

      if(equals(getSelectionPanel(project))) {
         if(currentQuery != null)
            project.SetSelectedKeyID(currentQuery.GetID());
         project.SetSelectedKeys(selected);
      }
      else if(equals(getCompetitionPanel(project))) {
         project.SetSelectedKeysCompetition(selected);
      }
      else if(equals(getVisibilityPanel(project))) {
         project.SetSelectedKeysVisibility(selected);
      }

      applyData(input);
   }

   /**
    * Uses the first key in the key set's iteration order; a null input or empty key set gives
    * null.
    */
   private Query getFirstQuery(InputValues input) {
      if(input == null)
         return null;
      String queryWord = null;
      Set target = input.getKeys();
      if(target.iterator().hasNext())
         queryWord = (String) target.iterator().next();
      if(queryWord == null)
         return null;
      return queryResults.GetQuery(queryWord);
   }

   /**
    * Keys are matched by name with GetValueReversed; null keys and unknown names are skipped, and
    * the result is null, not empty, when none resolves.
    */
   public Vector collectQueries(InputValues input) {

      Vector queries = null;

      String queryWord = null;
      Set target = input.getKeys();
      Iterator it = target.iterator();
      while(it.hasNext()) {
         queryWord = (String) it.next();
         if(queryWord == null)
            continue;
         Query query = (Query) queryResults.GetValueReversed(queryWord);
         if(query == null)
            continue;
         if(queries == null)
            queries = new Vector();
         queries.add(query);
      }
      return queries;
   }

   /**
    * Passes this panel, in a one-element Vector, to the currently selected choice group item.
    */
   public void showInTab() {
      Vector payload = new Vector();
      payload.add(this);
      ChoiceGroup.getInstance().getSelected().addActions(payload);
   }

   @Override
   public String getQuery() {
      return null;
   }

   public void setTooltipsEnabled(boolean tooltipsEnabled) {
      this.tooltipsEnabled = tooltipsEnabled;
   }

   @Override
   public String getLogName() {
      return "Keywords Input Panel";
   }

   @Override
   public AbstractResultSet getResultSet() {
      return null;
   }

   /**
    * Reloads results, rebuilds the role's selection from project storage, applies it, then
    * refreshes the list.
    */
   @Override
   public synchronized void showResults() {
      Application.log(Level.FINEST,  "[" + getLogName() + "] Process ResultSet & Refresh UI.");
      queryResults = project.GetStorage().getQueries(this);

      competitionResults = project.GetStorage().getCompetitionResults(true, this);

      // Despite its name, this holds Query objects: they are cast to Query below and in
      // refreshList.
      Vector queryIDs = queryResults.GetValues(1);
      
      currentQuery = null;
      queries.clear();
      if(queryIDs != null)
         sortQueries(queryIDs);
      
      ArrayList allKeys = new ArrayList();      
      if (queryIDs!=null)
        allKeys.addAll(queryIDs);
    
      Vector selected = new Vector();
      SpecialItemType currentSelection = new SpecialItemType(-1);
      if(equals(getSelectionPanel(project))) {
         // When the stored ID has no query, the first sorted query is used and its ID is stored,
         // e.g. stored 7 missing and first query 3 stores 3.
         int ID = project.GetSelectedKeyID();
         Query query = getQueryById(queryResults, ID);
         if(query != null)
            currentSelection.getOrCreateList(query.GetName(), false);
         else {
            // obtain the first element
            if(queryIDs != null && queryIDs.size() > 0) {
               query = (Query) queryIDs.iterator().next();
               if(query != null) {
                  project.SetSelectedKeyID(query.GetID());
                  currentSelection.getOrCreateList(query.GetName(), false);
               }
            }
         }
      }
      else if(equals(getVisibilityPanel(project))) {
         // All stored IDs stay in selected, but only those with a query are added to the input, so
         // unknown IDs reach refreshList and map to -1.
         Vector ID_selection = project.GetSelectedKeysVisibility(this);   
         if (ID_selection!=null)
            selected.addAll(ID_selection);
         Iterator it = selected.iterator();
         Query query;
         while(it.hasNext()) {
            int ID = ((Integer) it.next()).intValue();
            query = getQueryById(queryResults, ID);
            if(query != null)
               currentSelection.getOrCreateList(query.GetName(), true);
         }
      }
      else if(equals(getCompetitionPanel(project))) {
         Vector ID_selection = project.GetSelectedKeysCompetition(this);   
         if (ID_selection!=null)
            selected.addAll(ID_selection);
         Iterator it = selected.iterator();
         Query query;
         while(it.hasNext()) {
            int ID = ((Integer) it.next()).intValue();
            query = getQueryById(queryResults, ID);
            if(query != null)
               currentSelection.getOrCreateList(query.GetName(), true);
         }
      }
      // Writes back only the names that resolved, so stored IDs without a query are dropped from
      // the project for this role.
      applySelectionWithContext(currentSelection, this);
      refreshData(currentSelection);

      // Swing components must be changed on the event dispatch thread, so off that thread the
      // refresh is queued there.
      if(EventQueue.isDispatchThread())
         refreshList(allKeys, selected);
      else {
         SwingUtilities.invokeLater(new Runnable() {

            public void run() {
               KeywordInputPanel.this.refreshList(allKeys, selected);
            }
         });
      }
   }

   /**
    * Rebuilds the shown rows with the same category and text filters as the search pane. Updates
    * stay disabled throughout so the selection changes made here do not feed back into loadInput.
    */
   public void refreshList(ArrayList keys, Vector selection) {
      
      setUpdatesEnabled(false);
      clearFilteredItems();
      setItems(keys);
      
      if (keys!=null){
         // Both are null-guarded because this can run before the button panel or search pane
         // exist.
         QueryCategory cat = categoryCombo==null?null: categoryCombo.getSelectedCategory();
         String filterText = searchPane==null?null:searchPane.GetText();
         // The unchecked cast requires keys to hold only Query objects.
         for (Query qq: (ArrayList<Query>) keys){
            if (cat!=null && !cat.MatchesQuery(qq))
              continue;
            else if (filterText!=null && filterText.length()>0){
               if (qq.GetName().toLowerCase().indexOf(filterText.toLowerCase())!=-1)
                  addFilteredItem(qq);
            } else {
               addFilteredItem(qq);
            }
         }
      }      
      requestRepaint();
      list.setListData(this.filteredItems);
      
      
      // The selection role ignores the selection argument and selects the ID stored in the
      // project.
      if(equals(getSelectionPanel(project))) {
         int selectedID = project.GetSelectedKeyID();
         // no stored selection: fall back to ID 1
         if(selectedID == -1)
            selectedID = 1;
         clearSelection();
         Query query = getQueryById(queryResults, selectedID);
         currentQuery = query;
         selectValue(query);
      }
      else {
         clearSelection();
         // One index per stored ID, in the same order.
         int[] indices = new int[selection.size()];
         int i = 0;
         Iterator iter = selection.iterator();
         while(iter.hasNext()) {
            int ID = ((Integer) iter.next()).intValue();
            Query query = getQueryById(queryResults, ID);
            // Indices are looked up in the rows the list shows, so a query hidden by the
            // category or search filter, or an ID with no matching query, yields -1 here.
            indices[i++] = indexInList(query, filteredItems);
         }
         list.setSelectedIndices(indices);
      }
      setUpdatesEnabled(true);
   }

   /**
    * Returns -1 for null; otherwise List.indexOf matches by equals.
    */
   public int indexInList(Object object, List keys) {
      if(object == null) {
         return -1;
      }
      return keys.indexOf(object);
   }

   /**
    * This panel uses no date range: mode 0 and null start and end days.
    */
   @Override
   public int getDateRangeMode() {
      return 0;
   }

   @Override
   public JulianDay getStartDay() {
      return null;
   }

   @Override
   public JulianDay getEndDay() {
      return null;
   }

   /**
    * Opens the project dialog on its query list and, when it returns 1, starts a project update
    * with the dialog's engines, queries and domains under a wait cursor.
    */
   @Override
   public void onPickButtonClicked() {

      ProjectDialog dialog = new ProjectDialog(project);
      // Any result other than 1 leaves the project unchanged.
      int selectedOption = dialog.showQueries(UserInterface.getMainFrame());
      if(selectedOption != 1)
         return;

      UserInterface.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      boolean updateStarted = Application.UpdateProject(dialog.getSearchEngineComponents(), dialog.getQueryComponents(),
            dialog.getDomainComponents(), false, false);

      UserInterface.CheckTopSitesRefresh(project, updateStarted, dialog);
      UserInterface.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
   }

   /**
    * Opens the search engine's URL for the selected query in the browser, using the project's
    * selected SE rather than the paired SE panel.
    */
   @Override
   public void onDoubleClick() {

      if (equals(getVisibilityPanel(project)))
         return;
      
      // Refreshes doubleClickActionEnabled from the active report before it is checked.
      refreshSwapState();
      if(!doubleClickActionEnabled)
         return;
      
      Object obj = list.getSelectedValue();
      if(obj == null)
         return;
      String queryWord = obj.toString();
      Query query = queryResults.GetQuery(queryWord);
      if(query == null)
         return;

      int seid = project.GetSelectedSEID();
      // Maps the SEID to a sub-engine name and then back to its engine; an unknown engine stops
      // here.
      String seReportID = SearchEngineRegistry.getInstance().getSubEngineName(seid);
      ISearchEngine se = SearchEngineRegistry.getInstance().getEngineBySubName(seReportID);
      if(se == null)
         return;

      URL url = null;
      try {
         // Engines implementing ISearchEngine4 build the URL with GetQueryURL1, others with
         // GetQueryURL, both with the same arguments.
         if(se instanceof ISearchEngine4)
            url = ((ISearchEngine4) se).GetQueryURL1(query, 0, seReportID);
         else
            url = se.GetQueryURL(query, 0, seReportID);
      }
      catch(Exception e) {
         // A failure is only logged; url stays null and nothing is opened.
         AbstractApplication.log(Level.INFO, "unable to form url", e);
      }
      if(url == null)
         return;

      Application.GetBrowserOpener().open(url.toString());
   }

   @Override
   public int getQueryTarget() {
      return 1;
   }

   /**
    * After showResults this is the project's comparator, shared with every instance.
    */
   public QueryComparator getComparator() {
      return queryComparator;
   }

   /**
    * The returned action pre-fills the input dialog with defaultValue.
    */
   public Action createAddAction(String defaultValue) {
      return new AddQueryAction(defaultValue);
   }

   private class AddQueryAction extends AbstractAction {

      private String mDefaultValue;

      public AddQueryAction(String defaultValue) {
         putValue(AbstractAction.NAME, LocalizedStrings.getString(bundle, "addquery.menu"));
         mDefaultValue = defaultValue;
      }

      public void actionPerformed(ActionEvent event) {
   
         // In the free edition adding stops once five or more queries exist, e.g. with 5 already
         // stored the limit message is shown.
         if (LicenseManager.isFreeEdition()){
            if (project.GetStorage().getQueries(null).GetQueriesCount()>=5){
               UserInterface.DisplayMaximumKeywordsInFree(UserInterface.getMainFrame());
               return;
            }
         }
         
         // While an update is running the action silently does nothing.
         if(project.UpdateIsRunning())
            return;

         String message = LocalizedStrings.getString(bundle, "addquery.text");
         String title = LocalizedStrings.getString(bundle, "addquery.title");
         String queryString = null;
         // Without a default the titled plain-message dialog is used; with one, the dialog opens
         // pre-filled with it.
         if (mDefaultValue==null){
            queryString = JOptionPane.showInputDialog(UserInterface.getMainFrame(), message, title, JOptionPane.PLAIN_MESSAGE);
         } else {
            queryString = JOptionPane.showInputDialog(UserInterface.getMainFrame(), message, mDefaultValue);            
         }
        
         // Cancel (null) or a blank entry does nothing; otherwise the trimmed text is used, e.g. "
         // shoes " becomes "shoes".
         if(queryString == null || (queryString = queryString.trim()).length() == 0)
            return;
         
         // Names already in the GetSecondaryKeys(1) list or the GetSecondaryKeys(0) list are
         // refused, each with its own message.
         if (IsQueryInActiveList(queryString)) {
            JOptionPane.showMessageDialog(UserInterface.getMainFrame(),
                    KeywordInputPanel.this.bundle.getString("addquery.exists"),
                    KeywordInputPanel.this.bundle.getString("error"),
                    JOptionPane.ERROR_MESSAGE);
            return;
         } else if (IsQueryInInactiveList(queryString)) {
            JOptionPane.showMessageDialog(UserInterface.getMainFrame(),
                    KeywordInputPanel.this.bundle.getString("addquery.exists.inactive"),
                    KeywordInputPanel.this.bundle.getString("error"), JOptionPane.ERROR_MESSAGE);
            return;
         }
         
         Query query = new Query(queryString);
         // The new query goes to the project as a component with status 3 and the Query as its
         // value.
         ProjectComponent component = new ProjectComponent(queryString, 3);
         component.value = query;
         
         project.ResetUpdateTodayStatus();
         project.UpdateQuery(component);
         // Gathering starts only when the stored "sekeyshowupdatedialog" flag is false or absent,
         // which defaults to false.
         if (!AbstractApplication.GetApplicationStorage().getBoolean("sekeyshowupdatedialog",false)){            
            project.StartGatheringSEKeyChanged();
         }
      }

      /**
       * Looks up the name's ID, then checks whether the GetSecondaryKeys(0) list contains it; no
       * results or no list means false.
       */
      private boolean IsQueryInInactiveList(String queryString) {
         if(queryResults == null)
            return false;
         Collection list = queryResults.GetSecondaryKeys(0);
         Integer key = queryResults.GetQueryID(queryString);
         if(list == null)
            return false;
         return list.contains(key);
      }

      /**
       * Same check against the GetSecondaryKeys(1) list.
       */
      private boolean IsQueryInActiveList(String queryString) {
         if(queryResults == null)
            return false;
         Collection list = queryResults.GetSecondaryKeys(1);
         Integer key = queryResults.GetQueryID(queryString);
         if(list == null)
            return false;
         return list.contains(key);
      }
   }

   /**
    * After a yes/no confirmation, sends the selected query to the project as a component with
    * status 2.
    */
   private class RemoveQueryAction extends AbstractAction {

      public RemoveQueryAction() {
         putValue(AbstractAction.NAME, LocalizedStrings.getString(bundle, "remquery.menu"));
      }

      public void actionPerformed(ActionEvent event) {
         if(project.UpdateIsRunning())
            return;

         String message = LocalizedStrings.getString(bundle, "remquery.warning");
         String title = LocalizedStrings.getString(bundle, "remquery.title");

         int option = JOptionPane.showConfirmDialog(UserInterface.getMainFrame(), message, title,
                                                    JOptionPane.YES_NO_OPTION);

         if(option != JOptionPane.YES_OPTION)
            return;

         Object obj = list.getSelectedValue();
         if(obj == null)
            return;
         String queryString = obj.toString();
         Query query = queryResults.GetQuery(queryString);
         if(query == null)
            return;
         
         ProjectComponent component = new ProjectComponent(queryString, 2);
         component.value = query;
         project.UpdateQuery(component);

         // Inside the action, setEnabled toggles this action itself: it is disabled when the list
         // shows no rows.
         if(getListSize() == 0)
            setEnabled(false);
         else
            setEnabled(true);
      }
   }

   /**
    * Built once and reused; later calls return the same menu.
    */
   @Override
   public JPopupMenu createPopupMenu() {
     
      if(popupMenu == null) {
         
         popupMenu = new JPopupMenu();
         
         JMenuItem addQueryItem = new JMenuItem(new AddQueryAction(null));
         JMenuItem removeQueryItem = new JMenuItem(new RemoveQueryAction());
         popupMenu.add(addQueryItem);
         popupMenu.add(removeQueryItem);
         popupMenu.addSeparator();
         JMenuItem inactiveQueryItem = new JMenuItem(new InactiveQueryAction());
         popupMenu.add(inactiveQueryItem);
         
        
         popupMenu.addSeparator();
         
         JMenuItem addUserNotesItem = new JMenuItem(new AddUserNotesAction(project));
         popupMenu.add(addUserNotesItem);
         
         
         
         popupMenu.addSeparator();
         
         JMenuItem openQuery = new JMenuItem(new OpenQueryAction());
         popupMenu.add(openQuery);
         
         popupMenu.addSeparator();         
         
         swapAction = new SwapPanelsAction(bundle, project);
         // Applies any state set through setSwapEnabled before the menu existed.
         swapAction.setEnabled(swapEnabled);
         JMenuItem swapItems = new JMenuItem(swapAction);
         popupMenu.add(swapItems);         
      }
      
      return popupMenu;
   }

   class InactiveQueryAction extends AbstractAction {

      InactiveQueryAction() {
         putValue(AbstractAction.NAME, LocalizedStrings.getString(bundle, "se.inactive"));
      }

      public void actionPerformed(ActionEvent event) {
         if(project.UpdateIsRunning())
            return;
         // Needs a selected row and loaded results; otherwise nothing happens.
         if(list == null || list.getSelectedValue() == null || queryResults == null)
            return;
         String queryWord = list.getSelectedValue().toString();
         Query query = queryResults.GetQuery(queryWord);
         if(query == null)
            return;
         // Deactivates the Query object in place before passing it as a saved change (status 4).
         query.SetActive(false);
         ProjectComponent component = new ProjectComponent(queryWord, -1);
         component.status = 4;
         component.value = query;         
         project.UpdateQuery(component);
      }
   }  
   
   /**
    * Delegates to onDoubleClick, so the visibility role and a disabled double-click action make it
    * do nothing.
    */
   private class OpenQueryAction extends AbstractAction{
      public OpenQueryAction() {
         putValue(AbstractAction.NAME, LocalizedStrings.getString(bundle, "query.open.menu"));
      }

      public void actionPerformed(ActionEvent event) {
         onDoubleClick();
      }
      
   }
   
 

   /**
    * Before the popup menu exists the value is kept in swapEnabled; afterwards it goes straight to
    * the action and the field is left unchanged.
    */
   public void setSwapEnabled(boolean swapEnabled) {
      if (swapAction!=null){
         swapAction.setEnabled(swapEnabled);
      } else {
         this.swapEnabled = swapEnabled;
      }
   } 
   
   
   
   /**
    * Tooltips and double-click stay on unless the active report is an OverviewRankReport whose
    * active view is an OverviewReportSEView; then both follow isCompetitionVisible.
    */
   private void refreshSwapState(){
     
     
      //setup tooltips and double-click action based on the active report view

      ChoiceGroup cg = ChoiceGroup.getInstance();
      AbstractSettingsPanel item = cg.findItemById(cg.getSelectedId());
      
      boolean tooltipsActive = true;
      if (item instanceof OverviewRankReport){
         OverviewRankReport m = (OverviewRankReport)item;
         if (m.getActiveView() instanceof OverviewReportSEView){
            tooltipsActive = ((OverviewReportSEView)m.getActiveView()).isCompetitionVisible(); 
         }
      }
      
      setTooltipsEnabled(tooltipsActive);
      setDoubleClickActionEnabled(tooltipsActive);
      
     
   }

   /**
    * Counts the rows the list model holds, which are the filtered rows.
    */
   private int getListSize() {
      return list.getModel().getSize();
   }
   
   /**
    * Also replaces the static comparator, so getComparator on every instance returns the project's
    * comparator.
    */
   private void sortQueries(Vector queryIDs) {

      queryComparator = project.GetQueryComparator();
      Collections.sort(queryIDs, queryComparator);
   }

   @Override
   public void beforeQuery() {

   }   

   /**
    * The null guard lets callers run before showResults has loaded a result set.
    */
   public Query getQueryById(QueryResultSet set,int id) {
      if(set == null)
         return null;
      return set.GetQuery(id);
   }
}
