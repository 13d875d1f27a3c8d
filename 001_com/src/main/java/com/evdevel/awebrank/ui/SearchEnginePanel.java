package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectListener;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.SingleBevelBorder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The list of search engines that appears in the Search Engines panel. The
 * search engines are sorted alphabetically in the list.
 */
public class SearchEnginePanel implements ProjectListener, TreeSelectionListener, TreeExpansionListener
{
   private Project project;
   private ArrayList searchEngineNames;
   private final UserInterface ui;
   private JPopupMenu popupMenu = null;
   private Action swapAction = null;
   private final JPanel panel;
   private final DefaultMutableTreeNode rootNode;
   private final JTree tree;
   private final DefaultTreeModel treeModel;
   private final ResourceBundle bundle;
   private final Logger logger;

   /**
    * Creates the panel.
    * 
    * @param ui
    * @param project
    * @param bundle
    */
   public SearchEnginePanel(UserInterface ui, Project project, ResourceBundle bundle)
   {
      this.ui = ui;
      this.project = project;
      this.searchEngineNames = new ArrayList();
      this.bundle = bundle;
      logger = Logger.getLogger(getClass().getName(), ui.getClass().getName());

      panel = new JPanel();
      panel.setLayout(new BorderLayout());
      JPanel titleTab = new JPanel();
      titleTab.setLayout(new BorderLayout());
      JLabel title = new JLabel(bundle.getString("se.title"));//$NON-NLS-1$
      title.setBorder(BorderFactory.createCompoundBorder(
         SingleBevelBorder.CreateRaised(), BorderFactory.createEmptyBorder(
            3, 5, 3, 3)));
      titleTab.add(title, BorderLayout.CENTER);

      URL imageUrl1 = ClassLoader.getSystemResource(
         "com/evdevel/awebrank/ui/pick.png");//$NON-NLS-1$
      JButton pick = new JButton(new ImageIcon(imageUrl1));
      pick.setBorder(BorderFactory.createCompoundBorder(
         SingleBevelBorder.CreateRaised(), BorderFactory.createEmptyBorder(
            0, 2, 0, 2)));
      pick.setFocusable(false);
      pick.setToolTipText(bundle.getString("prj.selectengines"));//$NON-NLS-1$ // tooltip text
      pick.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent evt)
         {
            new ProjectWizard(project, ui, bundle, logger).showSearchEngines(ui.getFrame());
         } // just opens project wizard
      });
      titleTab.add(pick, BorderLayout.EAST);
      panel.add(titleTab, BorderLayout.NORTH);

      rootNode = new DefaultMutableTreeNode("Search Engines");
      tree = new JTree(rootNode);
      tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
      treeModel = new DefaultTreeModel(rootNode);
      tree.setModel(treeModel);
      tree.addTreeSelectionListener(this);
      tree.addTreeExpansionListener(this);

      SearchEngineCellRenderer seCellRender = new SearchEngineCellRenderer(this);
      tree.setCellRenderer(seCellRender);

      // create the scroll pane and add the tree to it 
      JScrollPane sEnginesPane = new JScrollPane(tree);
      sEnginesPane.setBorder(BorderFactory.createEmptyBorder());

      panel.add(sEnginesPane, BorderLayout.CENTER);

      final TreePopupListener popupListener = new TreePopupListener(this);
      tree.addMouseListener(popupListener);

      panel.updateUI();

      // Reuses the closed handler to build the initial tree before the panel starts listening for
      // project changes.
      onProjectClosed(this.project);
      this.project.AddProjectObserver(this);
   }

   /**
    * Returns the panel.
    * 
    * @return the panel
    */
   public JPanel getPanel()
   {
      return panel;
   }

   /**
    * This method returns the Swap Panels action.
    * 
    * @return  the Swap panels action.
    */
   public Action getSwapAction()
   {
      if (swapAction == null)
      {
         swapAction = new SwapPanelsAction(this);
      }
      return swapAction;
   }

   /**
    * This method returns the search engine panel popup menu.
    * 
    * @return popupMenu is the search engine panel popup menu
    */
   public JPopupMenu getPopupMenu()
   {
      if (popupMenu == null)
      {
         popupMenu = new JPopupMenu();
         JMenuItem swapMenuItem = new JMenuItem(getSwapAction());
         popupMenu.add(new EditEngineAction(this));
         popupMenu.add(new DeactivateEngineAction(this));
         popupMenu.addSeparator(); // add a separator line to the menu
         popupMenu.add(swapMenuItem);
      }
      // Component 3 is the swap item, after the two actions and the separator; it is enabled when
      // the selected report is not the first one or the query panel is shown.
      if (ui.GetReports().getSelectedIndex() != 0)
         popupMenu.getComponent(3).setEnabled(true); // enable swap option
      else if (ui.GetQueryVisible())
         popupMenu.getComponent(3).setEnabled(true); // enable swap option
      else
         popupMenu.getComponent(3).setEnabled(false); // disable swap option
      return popupMenu;
   }

   /**
    * Called when a <code>Project</code> is created.
    * 
    * @param project which was created
    */
   public void onProjectCreated(Project project)
   {}

   /**
    * Rebuilds the search engine tree from the panel's project and restores
    * the selection.
    * 
    * @param project the notifying project (not used)
    */
   public void onProjectClosed(Project project)
   {
      // The names are copied before sorting so the project's own list keeps its order.
      searchEngineNames = this.project.GetSearchEngineNames();
      ArrayList sNames = new ArrayList(searchEngineNames.size());
      for (Iterator so = searchEngineNames.iterator(); so.hasNext(); )
         sNames.add(so.next());
      Collections.sort(sNames); // sort the search engine names 
      rootNode.removeAllChildren();

      for (Iterator so = sNames.iterator(); so.hasNext(); )
      {
         String engNameu = (String)so.next(); // get the current engine name
         // The engine must be found for every name; a name with no engine would make the next line
         // fail.
         ISearchEngine searchEngine = this.project.GetSearchEngineManager().findEngineBySubName(engNameu);
         String engName = searchEngine.GetName();
         // An engine joins an existing group node when one already carries its group name.
         DefaultMutableTreeNode groupNode = findTreeNode(engName); // do the group already exists
         if (groupNode != null)
            groupNode.add(new DefaultMutableTreeNode(engNameu)); // just add new item to group
         else if (isInSameGroup(engNameu, engName))
         {
            groupNode = new DefaultMutableTreeNode(engName); // new group
            rootNode.add(groupNode);
            groupNode.add(new DefaultMutableTreeNode(engNameu)); // add engine to group
         }
         else
         {
            DefaultMutableTreeNode singleNode = new DefaultMutableTreeNode(engNameu);
            rootNode.add(singleNode);
         }
      }
      treeModel.reload();
      // The root only holds groups and engines, so it is hidden; root handles are shown only when
      // some group can be expanded.
      tree.setRootVisible(false);
      tree.setShowsRootHandles(hasExpandableChildren());

      // set the selection in the Search Engines tree
      // to be the same as the last one cached for the project
      String lastSearchEngineName = Preferences.userNodeForPackage(
         this.project.getClass()).node(
            this.project.GetName()).get("Last Search Engine", null);//$NON-NLS-1$
      boolean lastSengineFound = false;
      if (lastSearchEngineName != null)
      {
         boolean engFound = false;
         DefaultMutableTreeNode seNode = rootNode.getNextNode();
         int seCount = 0;
         while (seNode != null)
         {
            // The cached name is matched ignoring case against both group and engine nodes, so a
            // matching group name can be selected too.
            if (seNode.toString().compareToIgnoreCase(lastSearchEngineName) == 0)
            {
               engFound = true;
               break;
            }
            seNode = seNode.getNextNode();
            seCount++;
         }
         if (engFound)
         { // cached search engine is found in the tree
            if (seNode != null)
            {
               TreeNode[] nodes = seNode.getPath();
               TreePath path = new TreePath(nodes); // create the tree path
               // select the cached node
               tree.setSelectionPath(path);
            }
            lastSengineFound = true;
         }
      }
      /*
       * If the cached search engine is not found.
       */
      if (!lastSengineFound && tree.getRowCount() > 0)
      {
         DefaultMutableTreeNode seNode = rootNode.getNextNode();
         while (seNode != null)
         {
            String searchEngine = seNode.toString();
            if (this.project.GetSearchEngineManager().hasSubEngine(searchEngine))
            {
               // The node is selected by its path, so collapsed groups above it do not shift the
               // selection.
               tree.setSelectionPath(new TreePath(seNode.getPath())); // select a search engine
               this.project.SetSelectedSearchEngineName(searchEngine); // cache the search engine
               break;
            }
            seNode = seNode.getNextNode();
         }
      }
   }

   /**
    * Called when a <code>Project</code> changed.
    * 
    * @param project which was changed
    */
   public void onProjectChanged(Project project)
   {}

   /**
    * Called when a <code>Project</code> changes its path.
    * 
    * @param project which changed
    * @param oldPath the old path
    */
   public void onProjectPathChanged(Project project, String oldPath)
   {}

   /**
    * Called when a <code>Project</code> changed query data.
    * 
    * @param project which changed
    * @param query representing new query
    */
   public void onQueryChanged(Project project, Query query)
   {}

   /**
    * Called when a <code>Project</code> changed search engines list.
    * 
    * @param project the <code>Project</code> which issued this change
    * @param searchEngineNames the new search engines list
    */
   public void onListChanged(Project project, ArrayList searchEngineNames)
   {}

   /**
    * This method search in all the tree for a treeNode with a specific name.
    * 
    * @param nodeName this is the string to be searched in the tree.
    * @return the treeNode or null
    */
   private DefaultMutableTreeNode findTreeNode(String nodeName)
   {
      DefaultMutableTreeNode groupNode = rootNode;
      while (groupNode != null)
      {
         // The search starts at the root itself, so a name equal to the root text would return the
         // root.
         if (nodeName.compareTo(groupNode.toString()) == 0)
            return groupNode;
         groupNode = groupNode.getNextNode();
      }
      return null;
   }

   /**
    * Returns <code>true</code> if the tree has expandable children.
    * 
    * @return <code>true</code> if the tree has expandable children
    */
   private boolean hasExpandableChildren()
   {
      DefaultMutableTreeNode node = rootNode.getNextNode();
      while (node != null)
      {
         if (!treeModel.isLeaf(node))
            return true;
         node = node.getNextNode();
      }
      return false;
   }

   /**
    * Returns <code>true</code> if the engines are in the same group. This
    * method scans the project's search engines names and compares the names of
    * the groups of this engines with the name of the engine specified as a
    * parameter
    * 
    * @param engineName1 specifies the engine to be compared
    * @param groupName specifies the group name
    * 
    * @return <code>true</code> if an engine in this list belongs to this
    *    group
    */
   private boolean isInSameGroup(String engineName1, String groupName)
   {
      for (Iterator so = project.GetSearchEngineNames().iterator(); so.hasNext(); )
      {
         String engineName2 = (String)so.next();
         // A name is never compared with itself; it takes a second distinct name with the same
         // group to form a group.
         if ((engineName2.compareTo(engineName1) != 0) && (project.GetSearchEngineManager().findEngineBySubName(
            engineName2).GetName().compareTo(groupName) == 0))
         {
            return true;
         }
      }
      return false;
   }

   /**
    * This method searches the whole tree for a specific node.
    * 
    * @param node the node to be searched in the tree.
    * @return index of node in the tree or -1
    */
   public int indexOf(DefaultMutableTreeNode node)
   {
      // Counting starts at the root as index 0, so the first engine node is 1; -1 means not found.
      int index = -1;
      int currentEngine = 0;
      DefaultMutableTreeNode engineNode = rootNode;
      while (engineNode != null)
      {
         if (engineNode.equals(node))
         {
            index = currentEngine;
            break;
         }
         engineNode = engineNode.getNextNode();
         currentEngine++;
      }
      return index;
   }

   /**
    * Selects the child engine of the expanded group that is the project's
    * selected engine. Returns <code>true</code> if success.
    * 
    * @param expandedPath the tree path
    * @return <code>true</code> if success
    */
   private boolean selectFirstChildEngine(TreePath expandedPath)
   {
      String selectedEngineName = project.GetSelectedSearchEngineName();
      if (selectedEngineName == null)
         return false;
      // select the selected engine inside the newly expanded group
      Enumeration en = ((TreeNode)expandedPath.getLastPathComponent()).children();
      while (en.hasMoreElements())
      {
         TreeNode node = (TreeNode)en.nextElement();
         if (selectedEngineName.compareTo(node.toString()) == 0)
         {
            tree.setSelectionPath(expandedPath.pathByAddingChild(node));
            return true;
         }
      }
      return false;
   }

   /**
    * Called when tree selection changed.
    * 
    * @param evt the event
    */
   public void valueChanged(TreeSelectionEvent evt)
   {
      // Clearing the selection also fires this event; without this check the path of the removed
      // selection would be used.
      if (((JTree)evt.getSource()).getSelectionPath() == null)
         return;
      TreePath treePath = evt.getPath();
      TreeNode node = (TreeNode)treePath.getLastPathComponent();
      if (node.isLeaf())
      {
         project.SetSelectedSearchEngineName(node.toString());
      }
      else
      { // this is group of search engines
         // Selecting a group moves the selection to its first child, which fires this listener
         // again for a leaf, so the project's selected engine is always an engine name.
         Enumeration en = node.children();
         if (en.hasMoreElements())
         {
            TreeNode eNode = (TreeNode)en.nextElement();
            tree.setSelectionPath(treePath.pathByAddingChild(eNode));
         }
      }
   }

   /**
    * Called when tree expanded.
    * 
    * @param tee the event
    */
   public void treeExpanded(TreeExpansionEvent tee)
   {
      selectFirstChildEngine(tee.getPath());
   }

   /**
    * Called when tree collapsed.
    * 
    * @param tee the event
    */
   public void treeCollapsed(TreeExpansionEvent tee) {}

   /**
    * This method implements the Edit Engine action.
    * 
    */
   static class EditEngineAction extends AbstractAction
   {
      private final SearchEnginePanel searchEnginePanel;

      /**
       * Constructs the Edit Engine action. Sets the name.
       */
      EditEngineAction(SearchEnginePanel panel)
      {
         searchEnginePanel = panel;
         putValue(Action.NAME, LocalizedStrings.format(
               searchEnginePanel.bundle, "se.select.prop"));//$NON-NLS-1$
      }

      /**
       * This method is called to perform the action.
       * 
       * @param actionEvent the <code>ActionEvent</code>
       */
      public void actionPerformed(ActionEvent actionEvent)
      {
         TreePath tPath = searchEnginePanel.tree.getSelectionPath();
         if (tPath == null)
            return;
         TreeNode node = (TreeNode)tPath.getLastPathComponent();
         String engName = node.toString();

         // get the engine from engine manager
         ISearchEngine searchEngine = searchEnginePanel.project.GetSearchEngineManager().findEngineBySubName(engName);
         int previousOption = -1;
         Preferences root = Preferences.userNodeForPackage(
            searchEnginePanel.project.GetSearchEngineManager().getEngines().get(0).getClass());
         boolean engineSpecifiesLang = searchEngine.GetSearchInLanguage(
            engName);
         boolean engineSpecifiesCountry = searchEngine.GetSearchInCountry(
            engName);
         if (engineSpecifiesLang || engineSpecifiesCountry)
         {
            // The stored option is only read for engines with a language or country choice; values
            // outside 0 to 2 fall back to 0.
            previousOption = root.getInt(engName, 0);
            if ((previousOption < 0) || (previousOption > 2))
               previousOption = 0;
         }
         String[] country = null;
         String[] language = null;
         if (engineSpecifiesLang)
         {
            language = searchEngine.GetLanguage(engName);
         }
         if (engineSpecifiesCountry)
         { // get the language and country options the engine specifies
            country = searchEngine.GetCountry(engName);
         }
         SearchOptionsDialog dlg = new SearchOptionsDialog(
            searchEnginePanel.project, searchEnginePanel.ui,
            searchEnginePanel.bundle, searchEnginePanel.logger,
            previousOption, true, country, language); // show the search options dialog
         dlg.showDialog(searchEngine.GetDisplayName(engName));
         // Unchecking the active option in the dialog moves the engine to the inactive list and
         // saves the project at once.
         if (!dlg.isActive())
         {
            searchEnginePanel.project.GetSearchEngineNames().remove(engName); // remove engine from list
            searchEnginePanel.project.GetInactiveSearchEngineNames().add(engName); // engine is inactive
            // With no active engines left, the selected engine is cleared so it does not name an
            // inactive one.
            if (searchEnginePanel.project.GetSearchEngineNames().size() == 0)
               searchEnginePanel.project.SetSelectedSearchEngineName(
                  null);
            // save selected - only if change occurs
            searchEnginePanel.project.SaveSelected(
               searchEnginePanel.ui.GetSelectedReport());
            searchEnginePanel.project.SaveProject();
         }
         // An option is stored only when one was read above and the user changed it.
         if (previousOption != -1)
         {
            int newOption = dlg.getSelectedOption();
            if (previousOption != newOption)
            { // change only if newOption not equal to oldOption
               root.putInt(engName, newOption);
            }
         }
      }
   }

   /**
    * Deactivate menu item action listener. Adds the engine to the inactive
    * list.
    * 
    */
   static class DeactivateEngineAction extends AbstractAction
   {
      private final SearchEnginePanel searchEnginePanel;

      /**
       * Constructs the Deactivate action. Sets the name.
       */
      DeactivateEngineAction(SearchEnginePanel panel)
      {
         searchEnginePanel = panel;
         putValue(Action.NAME, LocalizedStrings.format(
               searchEnginePanel.bundle, "se.inactive"));//$NON-NLS-1$
      }

      /**
       * This method is called to perform the action.
       * 
       * @param actionEvent the <code>ActionEvent</code>
       */
      public void actionPerformed(ActionEvent actionEvent)
      {
         // Acts on the project's selected engine, which the popup listener updated by selecting
         // the clicked row before showing the menu.
         String engName = searchEnginePanel.project.GetSelectedSearchEngineName();
         searchEnginePanel.project.GetSearchEngineNames().remove(engName); // remove engine from list
         searchEnginePanel.project.GetInactiveSearchEngineNames().add(engName); // engine is inactive
         if (searchEnginePanel.project.GetSearchEngineNames().size() == 0)
            searchEnginePanel.project.SetSelectedSearchEngineName(
               null);
         // save selected - only if change occurs
         searchEnginePanel.project.SaveSelected(
            searchEnginePanel.ui.GetSelectedReport());
         searchEnginePanel.project.SaveProject();
      }
   }

   /**
    * <p>
    * A mouse listener for the tree that shows the popup menu when needed.
    * </p>
    */
   private static class TreePopupListener extends MouseAdapter
   {
      private final SearchEnginePanel searchEnginePanel;

      /**
       * Constructs the popup listener.
       */
      private TreePopupListener(SearchEnginePanel panel)
      {
         searchEnginePanel = panel;
      }

      /**
       * Called if a mouse event occurs.
       * 
       * @param e the event
       */
      public void mousePressed(MouseEvent e)
      {
         // Both press and release are checked because platforms differ in which one is the popup
         // trigger.
         showPopupIfTrigger(e);
      }

      /**
       * Called if a mouse event occurs.
       * 
       * @param e the event
       */
      public void mouseReleased(MouseEvent e)
      {
         showPopupIfTrigger(e);
      }

      /**
       * Shows the popup menu if the mouse event is a popup trigger event.
       * Selects the row where the trigger event occurs.
       * 
       * @param e the mouse event
       */
      private void showPopupIfTrigger(MouseEvent e)
      {
         if (e.isPopupTrigger())
         {
            TreePath popupPath = searchEnginePanel.tree.getPathForLocation(e.getPoint().x, e.getPoint().y);
            if (popupPath != null)
               searchEnginePanel.tree.setSelectionPath(popupPath);
            // The menu is shown even when the click hit no row, acting on the previous selection.
            searchEnginePanel.getPopupMenu().show(e.getComponent(), e.getX(), e.getY());
         }
      }
   }

   /**
    * Action listener for the Swap panels item.
    */
   private static class SwapPanelsAction extends AbstractAction
   {
      private final SearchEnginePanel searchEnginePanel;

      /**
       * Constructs the Swap panels action. Sets the name.
       */
      public SwapPanelsAction(SearchEnginePanel panel)
      {
         searchEnginePanel = panel;
         putValue(Action.NAME, LocalizedStrings.format(
               searchEnginePanel.bundle, "swappanels.menu"));//$NON-NLS-1$
      }

      /**
       * This method is called to perform the action.
       * 
       * @param actionEvent the <code>ActionEvent</code>
       */
      public void actionPerformed(ActionEvent actionEvent)
      {
         searchEnginePanel.ui.SwapPanels();
      }
   }

   /**
    * Search engine tree cell renderer.
    */
   public static class SearchEngineCellRenderer extends DefaultTreeCellRenderer
   {
      private final SearchEnginePanel searchEnginePanel;

      /**
       * Constructs the renderer.
       * 
       * @param panel the <code>SearchEnginePanel</code> which uses this
       *    renderer
       */
      public SearchEngineCellRenderer(SearchEnginePanel panel)
      {
         searchEnginePanel = panel;
      }

      /**
       * Sets the icon and the text.
       * 
       * @param tree the tree
       * @param value the value
       * @param selected - <code>true</code> if node selected
       * @param expanded <code>true</code> if node expanded
       * @param leaf <code>true</code> if node is leaf
       * @param row the row in which the node occurs
       * @param hasFocus <code>true</code> if node has focus
       * 
       * @return the rendered component
       */
      public Component getTreeCellRendererComponent(JTree tree,
         Object value, boolean selected, boolean expanded,
         boolean leaf, int row, boolean hasFocus)
      {
         super.getTreeCellRendererComponent(tree, value, selected,
            expanded, leaf, row, hasFocus);
         DefaultMutableTreeNode myValue = (DefaultMutableTreeNode)value;
         String engineName = (String)myValue.getUserObject();
         // The root's label is compared by reference, which holds because the root was built from
         // this same string literal.
         if (engineName == "Search Engines") //$NON-NLS-1$
            return this;
         SearchEngineRegistry registry = searchEnginePanel.project.GetSearchEngineManager();
         ISearchEngine subEngine = registry.findEngineBySubName(engineName);
         // A name found as a sub-engine is a real engine leaf; otherwise it is treated as a group
         // name and only gets the engine's icon.
         if (subEngine != null)
         { // a real search engine
            setIcon(subEngine.GetImage(engineName));
            setText(subEngine.GetDisplayName(engineName));
         }
         else
         {
            ISearchEngine engine = registry.findEngineByName(engineName);
            if (engine != null)
            {
               setIcon(engine.GetImage(null));
            }
         }
         setBorder(
            BorderFactory.createCompoundBorder(null,
               BorderFactory.createEmptyBorder(1, 3, 1, 3)));
         return this;
      }
   }
}
