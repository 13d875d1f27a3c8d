/*
 * Wizard page of the scheduler where the user picks which report templates a scheduled task will
 * produce. A combo offers three modes: no reports, a chosen set of reports, or the reports already
 * generated. When the task has a single project id, the templates are shown as a checkbox list.
 * When the id is -1, the task covers a project list, and a checkbox tree of projects and their
 * templates is shown instead. Each row holds a ReportItem whose selected flag is flipped by mouse
 * clicks and by the select-all and select-none buttons. saveSelection reads those flags back into
 * the task. createPanel must run before saveSelection, because it builds the combo, the list or
 * tree, and the buttons that saveSelection reads.
 */
package com.evdevel.ui.wizard.scheduler;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.data.ProjectList;
import com.evdevel.scheduling.ScheduledTask;
import com.evdevel.project.ProjectInformation;
import com.evdevel.project.ProjectModel;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.resultset.ReportTemplatesResultSet;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.contexthelp.ContextHelp;
import com.evdevel.ui.contexthelp.ContextHelpHolder;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Field state is shared by the page and its inner renderers and listeners: reportList or
 * projectTree (only one is in use, depending on the task's project id), rootNode, the two buttons,
 * and listBackground, which the renderers paint with.
 */
public class SelectReports extends SchedulerWizardPage {
   private ProjectModel      project;
   private boolean           complete;
   private JPanel            mainPanel;
   private JPanel            reportsPanel;
   private JComboBox         modeCombo;
   private JScrollPane       scrollPane;
   
   private JList reportList;
   private JButton selectAllButton;
   private JButton selectNoneButton;
   private Color listBackground;
   
   private JTree projectTree;
   private DefaultMutableTreeNode rootNode;
   
   /**
    * These mode numbers are what saveSelection stores on the task through setMode.
    * createReportsPanel and getModeLabel map them back to combo labels.
    */
   private static final int MODE_NONE = 0;
   private static final int MODE_SELECTED = 1;
   private static final int MODE_GENERATED = 2;
   
   private ContextHelpHolder contextHelp;
   
   /**
    * The three localized labels double as the combo items and are compared with equals to find the
    * mode. If two of them resolved to the same text, the earlier branch in saveSelection and
    * buildListData would always win.
    */
   private String noReportsLabel, reportsLabel, generateUpdateLabel;
   
   {
      noReportsLabel = Messages.getMessage(AbstractApplication.GetResourceBundle(), "sel.noreps");
      reportsLabel = Messages.getMessage(AbstractApplication.GetResourceBundle(), "sel.reps");
      generateUpdateLabel = Messages.getMessage(AbstractApplication.GetResourceBundle(), "sel.gen.upd");
   }
   
   public SelectReports(WizardContext wizardContext, ProjectModel project) {
      super(wizardContext);
      this.project = project;
   }

   public void setProject(ProjectModel project) {
      this.project = project;
   }

   public ProjectModel getProject() {
      return project;
   }

   @Override
   public Icon getIcon() {
      return null;
   }

   @Override
   public boolean saveSelection() {
      // The mode is derived from the combo text. Any item other than the none and reports labels
      // counts as MODE_GENERATED.
      ScheduledTask task = context.getScheduledTask();
      Hashtable projectReports = new Hashtable();
      int mode;
      Object selected = modeCombo.getSelectedItem();
      if (selected.equals(noReportsLabel))
         mode = MODE_NONE;
      else if (selected.equals(reportsLabel))
         mode = MODE_SELECTED;
      else
         mode = MODE_GENERATED;
      task.setMode(mode);
      // Only the "selected reports" mode rewrites the report map. The other modes return early and
      // leave whatever map the task already held.
      if (mode != MODE_SELECTED) {
         return true;
      }
      // Project id -1 means the task runs over a project list, so the selection lives in the tree
      // rather than the list.
      if (task.getProjectId() == -1)
      {
         for (int i = 0; i < rootNode.getChildCount(); i++)
         {
            // Every child of rootNode is a ProjectNode and every grandchild a TemplateNode, as
            // built by buildProjectTree; the casts rely on that. Example: project 7 with templates
            // 3 and 5 ticked gives the map {7: [3, 5]}.
            ProjectNode node = (ProjectNode) rootNode.getChildAt(i);
            for (int j = 0; j < node.getChildCount(); j++)
            {
               TemplateNode template = (TemplateNode)node.getChildAt(j);
               if (template.GetListData().selected)
               {
                  // The ProjectNode's ReportItem id holds the project id, not a template id.
                  Integer projectId = IntegerUtils.toInteger(node.GetListData().id); 
                  // A project gets a map entry only once at least one of its templates is ticked,
                  // so projects with nothing ticked are absent from the map. Two nodes with the
                  // same project id would append to one shared vector.
                  Vector tempIds = (Vector)projectReports.get(projectId);
                  if (tempIds == null) {
                     tempIds = new Vector();
                     projectReports.put(projectId, tempIds);
                  }
                  tempIds.add(IntegerUtils.toInteger(template.GetListData().id));
               }      
            }
         }
      }
      else
      {
         ReportItem item;
         for (int i = 0; i < reportList.getModel().getSize(); i++) {
            // In list mode every entry is filed under the task's single project id.
            Integer projectId = IntegerUtils.toInteger(task.getProjectId()); 
            item = (ReportItem)reportList.getModel().getElementAt(i);
            if (item.selected) {
               Vector tempIds = (Vector)projectReports.get(projectId);
               if (tempIds == null) {
                  tempIds = new Vector();
                  projectReports.put(projectId, tempIds);
               }
               tempIds.add(IntegerUtils.toInteger(item.id));
            }
         }
      }
      task.setReports(projectReports);
      return true;
   }

   public Object getDefaultData() {
      return null;
   }

   public int getPageType() {
      return 0;
   }

   public String getSubtitle() {
      return null;
   }

   public boolean isValid() {
      return true;
   }

   public void onPageShown() {
   }

   public JPanel createPanel() {
      buildLayout();
      return mainPanel;
   }
   
   public String getHeader() {
      return null;
   }

   public String getDescriptionText() {
      String desc = Messages.getMessage(AbstractApplication.GetResourceBundle(), "sch.reports.desc");
      return desc;
   }

   public String getWizardId() {
      return "schedulerwizard";
   }

   public boolean isComplete() {
      return this.complete;
   }

   public void setComplete(boolean complete) {
      this.complete = complete;
   }
   
   
   
   /**
    * Builds mainPanel with a GridBagLayout: a bold heading in row 0, then reportsPanel spanning
    * two rows with vertical weight so it takes the spare height, then glue cells that absorb the
    * remaining space.
    */
   private void buildLayout() {
      mainPanel = new JPanel(new GridBagLayout());
      
      // scrollPane must exist before createReportsPanel runs, because that method sets the list or
      // tree as its viewport.
      scrollPane = new JScrollPane();
      
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.fill = GridBagConstraints.NONE;
      gbc.anchor = GridBagConstraints.WEST;
     
      JLabel label = new JLabel(Messages.getMessage(AbstractApplication.GetResourceBundle(), "sel.reps.gen"));
      label.setFont(new Font(label.getFont().getName(), Font.BOLD, label.getFont().getSize()));
      mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 4, 4, 4));
      mainPanel.add(label, gbc);
      gbc.gridy++;
     
      gbc.insets = new Insets(3, 3, 3, 3);
      reportsPanel = new JPanel(new BorderLayout(0, 5));
      gbc.fill = GridBagConstraints.BOTH;
      gbc.gridheight = 2;
      gbc.weighty = 1;
      mainPanel.add(reportsPanel, gbc);
      
      JPanel reportListPanel = createReportsPanel();
      reportsPanel.add(reportListPanel, BorderLayout.CENTER);
      
      gbc.gridwidth = 2;
      gbc.weightx = 1;
      gbc.gridx = 0;
      gbc.gridy++;
      mainPanel.add(Box.createGlue(), gbc);
      
      gbc.weighty = 1;
      gbc.gridwidth = 1;
      // gridheight is computed from the current row, so this last glue cell spans down past the
      // rows used above.
      gbc.gridheight = gbc.gridy + 1;
      gbc.fill = GridBagConstraints.VERTICAL;
      mainPanel.add(Box.createGlue(), gbc);
   }

   /**
    * Builds the mode combo, the list or tree for the task's current mode, and the selection
    * buttons, then wires the combo so that each mode change rebuilds the view.
    */
   private JPanel createReportsPanel() {
      JPanel reportListPanel = new JPanel(new BorderLayout(0, 10));
      modeCombo = new JComboBox();
      // schedule type 3 does not offer the "no reports" choice
      if (context.getScheduledTask().getScheduleType() != 3) {
         modeCombo.addItem(noReportsLabel);
      }
      modeCombo.addItem(reportsLabel);
      modeCombo.addItem(generateUpdateLabel);
      
      // The buttons are created before updateEnabledState runs below, so the list branch of that
      // method can use them without null checks.
      JPanel buttonPanel = createButtonPanel();
      
      Object selectedItem = null;
      // Mode values other than 0, 1 and 2 leave selectedItem null.
      switch (context.getScheduledTask().getMode()) {
         case MODE_NONE: selectedItem = noReportsLabel; break;
         case MODE_SELECTED: selectedItem = reportsLabel; break;
         case MODE_GENERATED: selectedItem = generateUpdateLabel; break;   	 
      }
      modeCombo.setSelectedItem(selectedItem);
      
      // buildProjectTree reads modeCombo's current item, so the combo must be filled and set
      // before the tree is built here.
      if (context.getScheduledTask().getProjectId() != -1) {
         populateReportList(getModeLabel(context.getScheduledTask().getMode()));
         scrollPane.setViewportView(reportList);
      }
      else {
         buildProjectTree();
         scrollPane.setViewportView(projectTree);
      }
         
      updateEnabledState(modeCombo.getSelectedItem());
      // The listener is attached only after the initial view is built, so the setSelectedItem call
      // above does not trigger a rebuild.
      modeCombo.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent event) {
           if (event.getStateChange() == ItemEvent.SELECTED) {
              Object selectedItem = modeCombo.getSelectedItem();
              if (context.getScheduledTask().getProjectId() != -1) {
                 // Each mode change creates a fresh list or tree. Ticks clicked before the change
                 // are dropped and recomputed from the task's saved reports or the generated
                 // reports for the new mode.
                 populateReportList(selectedItem);
                 scrollPane.setViewportView(reportList);
              }
              else {
                 buildProjectTree();
                 scrollPane.setViewportView(projectTree);
              }
              updateEnabledState(selectedItem);
           }
       }
     });
      
      // This re-applies the stored mode's label after the listener is attached. If that changes
      // the combo's selection, the listener rebuilds the view for it.
      modeCombo.setSelectedItem(getModeLabel(context.getScheduledTask().getMode()));
      
      JPanel comboPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      comboPanel.add(modeCombo);
      
      reportListPanel.add(comboPanel, BorderLayout.NORTH);
      reportListPanel.add(scrollPane, BorderLayout.CENTER);
      buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
      reportListPanel.add(buttonPanel, BorderLayout.EAST);
      reportListPanel.add(Box.createVerticalStrut(5), BorderLayout.SOUTH);
      
      modeCombo.setSelectedItem(getModeLabel(context.getScheduledTask().getMode()));
      
      return reportListPanel;
   }

      
   /**
    * A new JList is made on every call. listBackground is captured before ReportCellRenderer is
    * constructed, because that constructor paints its panel with it.
    */
   private void populateReportList(Object selectedItem) {
      reportList = new JList();
      reportList.addMouseListener(new ListClickListener());
      listBackground = reportList.getBackground();
      reportList.setCellRenderer(new ReportCellRenderer());
      loadReportData(selectedItem);
   }
   
   private JPanel createButtonPanel()
   {
      // The 2x1 grid holds select-all above select-none. The outer BorderLayout pins the pair to
      // the top instead of stretching them over the panel's height.
      JPanel buttonPanel = new JPanel(new GridLayout(2, 1, 5, 3));
      selectAllButton = new JButton(Messages.getMessage(AbstractApplication.GetResourceBundle(), "se.select.all"));
      selectNoneButton = new JButton(Messages.getMessage(AbstractApplication.GetResourceBundle(), "sel.none"));
      selectAllButton.addActionListener(new SelectionButtonListener(true));
      selectNoneButton.addActionListener(new SelectionButtonListener(false));
      buttonPanel.add(selectAllButton);
      buttonPanel.add(selectNoneButton);
 
      JPanel dummy = new JPanel(new BorderLayout());
      dummy.add(buttonPanel, BorderLayout.NORTH);


      return dummy;
   }
   
   /**
    * Only the reports label enables editing. In the other modes the checkboxes stay visible but
    * greyed out, which the renderers reflect through isEnabled.
    */
   private void updateEnabledState(Object selectedItem) {
      if (context.getScheduledTask().getProjectId() != -1) {
         boolean enabled = selectedItem.equals(reportsLabel);
         reportList.setEnabled(enabled);
         selectAllButton.setEnabled(enabled);
         selectNoneButton.setEnabled(enabled);
      }
      else {
         boolean enabled = selectedItem.equals(reportsLabel);
         projectTree.setEnabled(enabled);
         
         // The buttons are checked for null in the tree branch only; the list branch uses them
         // directly.
         if (selectAllButton != null) {
            selectAllButton.setEnabled(enabled);
         }
         
         if (selectNoneButton != null) {
            selectNoneButton.setEnabled(enabled);
         }
      }
   }
   
   /**
    * Loads the single project's templates from application storage and fills the list. The initial
    * ticks come from buildListData for the given mode.
    */
   private void loadReportData(Object selectedItem) {
      ApplicationStorage appStorage = AbstractApplication.GetApplicationStorage();
      ArrayList reports = appStorage.getReportTemplates(context.getScheduledTask().getProjectId());
      if (reportList != null) {
         reportList.setListData(buildListData(reports, false, false, selectedItem));
         reportList.repaint();
      }
   }
   
   /**
    * Turns template objects into ReportItems. Their selected flags depend on the mode. In
    * MODE_NONE everything starts unticked. In MODE_SELECTED a template is ticked when the task's
    * saved vector for this project contains its id as an Integer. In MODE_GENERATED it is ticked
    * when the generated-reports collection contains the id's decimal string, for example template
    * 12 matching "12". When setAll is true, value overrides all of this.
    */
   private Vector buildListData(ArrayList reports, boolean setAll, boolean value, Object selectedItem) {
      Vector result = new Vector();
      
      // A null template list yields an empty vector, so the list simply shows no rows.
      if (reports == null) return result;
      // A label matching none of the three leaves the mode at MODE_NONE, so nothing is ticked.
      int mode = MODE_NONE;
      if (selectedItem.equals(noReportsLabel))
         mode = MODE_NONE;
      else if (selectedItem.equals(reportsLabel))
         mode = MODE_SELECTED;
      else if (selectedItem.equals(generateUpdateLabel))
         mode = MODE_GENERATED; 
         
      Collection c = null; 
      if (mode == MODE_SELECTED) {
         c = (Vector)(context.getScheduledTask().getProjectReports().get(IntegerUtils.toInteger(context.getScheduledTask().getProjectId())));
      } 
      else if (mode == MODE_GENERATED) {
         c = AbstractApplication.GetApplicationStorage().getGeneratedReports(context.getScheduledTask().getProjectId());
      }
      
      for (int i = 0; i < reports.size(); i++) {
         ReportUITemplate template = (ReportUITemplate)reports.get(i);
         boolean select = false;
         switch (mode)
         {
            case MODE_NONE: select = false; break;
            case MODE_SELECTED:
               // A project with no saved vector or no generated reports gives c == null, and every
               // row starts unticked.
               if (c == null)
                  select = false;
               else
                  select = c.contains(IntegerUtils.toInteger(template.GetId()));
               break;
            case MODE_GENERATED:
            {
               if (c == null)
                  select = false;
               else
                  select = c.contains(Integer.toString(template.GetId()));
               break;
            }
         }
         if (setAll)
            select = value;
         // List rows use the template's display name, while tree rows in TemplateNode use GetName.
         result.add(new ReportItem(select, template.GetDisplayName(), template.GetId(), template.GetType()));
      }
      
      return result;
   }
   
   /**
    * In list mode, the templates are reloaded and the list is rebuilt with every flag forced to
    * value. reportsLabel is passed only so buildListData picks a mode; setAll overrides the
    * result. In tree mode the existing nodes' flags are set in place.
    */
   private void setAllSelected(boolean value) {
      if (context.getScheduledTask().getProjectId() != -1)
      {
         ApplicationStorage appStorage = AbstractApplication.GetApplicationStorage();
         ArrayList reports = appStorage.getReportTemplates(context.getScheduledTask().getProjectId());
         reportList.setListData(buildListData(reports, true, value, reportsLabel));
         reportList.repaint();         
      }
      else
      {
         for (int i = 0; i < rootNode.getChildCount(); i++)
         {
            ProjectNode node = (ProjectNode) rootNode.getChildAt(i);
            node.SetSelected(value);
            for (int j = 0; j < node.getChildCount(); j++)
            {
               TemplateNode template = (TemplateNode)node.getChildAt(j);
               template.GetListData().selected = value;
            }
            projectTree.repaint();
         }
      }
   }
   
   /**
    * Rebuilds the whole tree from the task's project list: one ProjectNode per project, holding
    * one TemplateNode per template for that project. All templates are loaded once into resultSet
    * and then filtered per project.
    */
   private void buildProjectTree()
   {
      rootNode = new DefaultMutableTreeNode("Root");

      // These shared empty collections stand in when a project has no generated reports or no
      // saved selection, so the contains checks below need no null tests.
      Collection noGeneratedReports = new ArrayList();
      Vector noProjectReports = new Vector();
      ProjectList list;

      ApplicationStorage appStorage = AbstractApplication.GetApplicationStorage();
      list = appStorage.getProjectList(context.getScheduledTask().getProjectListId());
      // A missing list, or a list without projects, gives an empty tree.
      Vector vec = list != null && list.GetProjects() != null ? new Vector(list.GetProjects()) : new Vector();
      
      ReportTemplatesResultSet resultSet = new ReportTemplatesResultSet();
      ApplicationStorage.loadTemplates(appStorage.getTemplateSource(), resultSet);
      
      for (Object object : vec) {
         ProjectListElement element = (ProjectListElement) object;         
         ProjectInformation projectInfo = element.GetProjectInformation();
         // Elements without project information get no node at all, so they can never appear in
         // the saved map.
         if (projectInfo == null) continue;
         ArrayList reports = appStorage.getTemplatesForProject(
               projectInfo.GetProjectId(), resultSet);
         ProjectNode projectNode = new ProjectNode(projectInfo.GetProjectName(),
               projectInfo.GetProjectId());
         Collection generatedReports = appStorage.getGeneratedReports(projectInfo.GetProjectId());
         if (generatedReports == null) generatedReports = noGeneratedReports;
         Vector projectReports = (Vector)context.getScheduledTask().getProjectReports().get(IntegerUtils.toInteger(projectInfo.GetProjectId()));
         if (projectReports == null) projectReports = noProjectReports;

         boolean selectProject = false;
         for (Iterator itReports = reports.iterator(); itReports.hasNext();) {
            ReportUITemplate template = (ReportUITemplate) itReports.next();
            boolean select = false;
            // The initial ticks follow the same rules as buildListData: generated reports are
            // matched by the id's string form, saved reports by its Integer form, and "no reports"
            // leaves everything unticked.
            if (modeCombo.getSelectedItem().equals(generateUpdateLabel))
               select = generatedReports.contains(Integer.toString(template.GetId()));
            else if (modeCombo.getSelectedItem().equals(reportsLabel))
               select = projectReports.contains(IntegerUtils.toInteger(template.GetId()));
            projectNode.add(new TemplateNode(template, select));
            if (select && !selectProject)
               selectProject = true;
         }
         // A project starts ticked when any of its templates is ticked. The tree renderer
         // recomputes the shown state from the children anyway.
         projectNode.SetSelected(selectProject);
         rootNode.add(projectNode);
      }

      projectTree = new JTree(rootNode);
      projectTree.setCellRenderer(new TreeNodeRenderer());

      projectTree.addMouseListener(new TreeClickListener());
      // The tree is first built on rootNode and then given a new DefaultTreeModel over the same
      // root. Root handles are shown and the hidden root makes projects appear as top-level rows.
      DefaultTreeModel model = new DefaultTreeModel(rootNode);
      
      projectTree.setShowsRootHandles(true);
      projectTree.setModel(model);
      projectTree.setRootVisible(false);
      expandTree(projectTree);

      listBackground = projectTree.getBackground();
   }
   
   /**
    * Expands every row while keeping the current selection path. getRowCount is re-read on each
    * pass, so the rows revealed by an expansion are reached later in the same loop, and nested
    * levels open too. An index error during expansion is logged at FINE and the loop stops.
    */
   public void expandTree(JTree projectTree2) {
      TreePath selPath = projectTree2.getSelectionPath();
      try {
         for (int i = 0; i < projectTree2.getRowCount(); i++)
            projectTree2.expandRow(i);
      } catch (ArrayIndexOutOfBoundsException ex) {
         AbstractApplication.log(Level.FINE, "Cannot expand tree!", ex);
      }
      projectTree2.setSelectionPath(selPath);
   }

   /**
    * Tree node for one project. Its ReportItem carries the project name and project id, with type
    * -1 so toString adds no template suffix.
    */
   static class ProjectNode extends DefaultMutableTreeNode
   {
      private ReportItem mListData;
      
      public ProjectNode(String text, int projectId)
      {
         super(text);
         mListData = new ReportItem(true, text, projectId, -1);
      }
      
      public ReportItem GetListData()
      {
         return mListData;
      }

      public String toString()
      {
         return mListData.name;
      }

      public void SetSelected(boolean selected)
      {
         mListData.selected = selected;
      }
   }

   /**
    * Tree node for one template. Its ReportItem carries the template's id and type, and
    * saveSelection reads them back.
    */
   static class TemplateNode extends DefaultMutableTreeNode
   {
      private ReportItem mListData;
      
      public TemplateNode(ReportUITemplate template, boolean selected)
      {
         super(template.GetName());
         mListData = new ReportItem(selected, template.GetName(), template.GetId(), template.GetType());
      }
      
      public ReportItem GetListData()
      {
         return mListData;
      }
      
      public String toString()
      {
         return mListData.name;
      }
   }

   /**
    * Copies the project's flag onto all its template children, so ticking or unticking a project
    * applies to its whole group.
    */
   private void updateChildrenSelection(ProjectNode projectNode)
   {
      for (int i = 0; i < projectNode.getChildCount(); i++)
      {
         TemplateNode template = (TemplateNode) projectNode.getChildAt(i);
         template.GetListData().selected = projectNode.GetListData().selected;
      }
      projectTree.repaint();
   }
   
   /**
    * Returns 1 when all children are ticked, 2 when none are, and 0 when they are mixed. A project
    * with no children counts as all ticked and returns 1, since allSel never turns false.
    */
   private int getSelectionState(ProjectNode projectNode)
   {
      boolean allSel = true, allUnsel = true;
      for (int i = 0; i < projectNode.getChildCount(); i++)
      {
         TemplateNode template = (TemplateNode) projectNode.getChildAt(i);
         if (!template.GetListData().selected)
            allSel = false;
         else
            allUnsel = false;
      }
      
      if (allSel)
         return 1;
      else if (allUnsel)
         return 2;
      return 0;
   }
   
   /**
    * Renders each list row as a checkbox plus name. One panel is reused and returned for every
    * row, so each call must set every property it shows.
    */
   class ReportCellRenderer implements ListCellRenderer {
      private JCheckBox checkBox;
      private JLabel label;
      private JPanel panel;
      
      public ReportCellRenderer() {
         panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
         
         checkBox = new JCheckBox();
         checkBox.setOpaque(false);
         
         label = new JLabel();
         label.setOpaque(false);
         
         panel.setBackground(listBackground);
         panel.add(checkBox);
         panel.add(label);
      }
      
      /**
       * The checkbox mirrors the item's selected flag, and both controls grey out with the list.
       * The background is re-applied from listBackground on each paint.
       */
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
         ReportItem reportItem = (ReportItem)value;
         checkBox.setSelected(reportItem.selected);
         checkBox.setBackground(listBackground);
         
         label.setText(reportItem.name);
         label.setBackground(listBackground);
         
         checkBox.setEnabled(list.isEnabled());
         label.setEnabled(list.isEnabled());
         
         return panel;
      }
   }
   
   /**
    * Tree counterpart of ReportCellRenderer. It also shares one panel across all rows, with the
    * checkbox on the left and the name filling the rest.
    */
   class TreeNodeRenderer implements TreeCellRenderer
   {
      private JCheckBox checkBox;
      private JLabel label;
      private JPanel panel;
      
      public TreeNodeRenderer()
      {
         panel = new JPanel(new BorderLayout());
         
         checkBox = new JCheckBox();
         checkBox.setOpaque(false);
         
         label = new JLabel();
         label.setOpaque(false);
         
         panel.setBackground(listBackground);
         panel.add(checkBox, BorderLayout.WEST);
         panel.add(label, BorderLayout.CENTER);
      }
      
      public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, 
                           boolean leaf, int row, boolean hasFocus)
      {
         ReportItem reportItem = null;
         if (value instanceof ProjectNode)
         {
            reportItem = ((ProjectNode)value).GetListData();
            // A project's checkbox is derived from its children rather than from its own flag.
            // Mixed (0) shows a disabled tick, all ticked (1) a tick, and none ticked (2) an empty
            // box.
            int selectionState = getSelectionState((ProjectNode)value);
            switch (selectionState) {
            case 0:
            {
               checkBox.setEnabled(false);
               checkBox.setSelected(true);
               break;
            }
            case 1:
            {
               checkBox.setEnabled(tree.isEnabled());
               checkBox.setSelected(true);
               break;
            }
            case 2:
            {
               checkBox.setEnabled(tree.isEnabled());
               checkBox.setSelected(false);
               break;
            }
            }
            // Painting writes the derived state back into the project's flag. For example,
            // children [ticked, unticked] give state 0, so the flag becomes true; clicking that
            // project then flips it to false and clears both children.
            reportItem.selected = checkBox.isSelected();
         }
         else if (value instanceof TemplateNode)
         {
            reportItem = ((TemplateNode)value).GetListData();
            checkBox.setEnabled(tree.isEnabled());
            checkBox.setSelected(reportItem.selected);
         }
         else
         {
            // Nodes of any other kind, such as the hidden root, are drawn as plain text.
            return new JLabel(value.toString());
         }
         
         checkBox.setBackground(listBackground);
         
         label.setEnabled(tree.isEnabled());
         label.setBackground(listBackground);
         label.setText(reportItem.toString());
         
         return panel;
      }
   }
   
   /**
    * Toggles the clicked row's flag in the list model in place. The item objects are the ones
    * saveSelection later reads. Clicks on a disabled list are ignored, and an index of -1 from an
    * empty list toggles nothing.
    */
   static class ListClickListener extends MouseAdapter {
      public void mousePressed(MouseEvent evt) {
         JList list = (JList)evt.getSource();
         if (!list.isEnabled()) return;
         int index = list.locationToIndex(evt.getPoint()); 
         if (index != -1) {
            ReportItem item = (ReportItem)list.getModel().getElementAt(index);
            item.selected = !item.selected;
            list.repaint();
         }
      }
   }
   
   /**
    * Toggles the flag of the clicked tree node. A project click pushes its new flag to all its
    * children, while a template click changes only that template. The project's shown state is
    * then recomputed on repaint.
    */
   class TreeClickListener extends MouseAdapter
   {
      public void mousePressed(MouseEvent evt)
      {
         if (!projectTree.isEnabled()) return;
         TreePath path = projectTree.getPathForLocation(evt.getX(), evt.getY());
         if (path != null)
         {
            Object node = path.getLastPathComponent();
            ReportItem reportItem = null;
            if (node instanceof ProjectNode)
            {
               reportItem = ((ProjectNode)node).GetListData();
               reportItem.selected = !reportItem.selected;
               updateChildrenSelection((ProjectNode)node);
            }
            else if (node instanceof TemplateNode)
            {
               reportItem = ((TemplateNode)node).GetListData();
               reportItem.selected = !reportItem.selected;
            }
            projectTree.repaint();
         }
      }
   }

   /**
    * One instance is made per button: true for select-all and false for select-none. Both delegate
    * to setAllSelected.
    */
   class SelectionButtonListener implements ActionListener {
      private boolean selectAll;

      public SelectionButtonListener(boolean selAll) {
         this.selectAll = selAll;
      }

      public void actionPerformed(ActionEvent e) {
         setAllSelected(selectAll);
      }
   }

   /**
    * Row model shared by the list and the tree. selected is the flag that clicks, buttons and
    * saveSelection read and write. id is a template id, or a project id when held by a
    * ProjectNode.
    */
   static class ReportItem {
      boolean selected;
      String name;
      String description;
      int id;
      int type;
      
      public ReportItem(boolean selected, String name, int id, int type) {
         this.selected = selected;
         this.name = name;
         this.id = id;
         this.type = type;
      }
      
      public String toString() {
         String displayName = name;
         // Type 1 and type 2 templates get a localized suffix in brackets after the name. Other
         // types, including the -1 used by projects, show the bare name.
         if (type == 1)
            displayName += " (" + Messages.getMessage(AbstractApplication.GetResourceBundle(), "trigger.template") + ")";
         if (type == 2)
            displayName += " (" + Messages.getMessage(AbstractApplication.GetResourceBundle(), "export.template") + ")";
         
         return displayName;
      }
      
      public String getDescription() {
         // The description is never set in the shown code, so this lazily replaces null with an
         // empty string.
         if (description == null)
            description = "";
         return description;          
      }
   }
   
   /**
    * Maps a mode number (0, 1 or 2) to its combo label, or null for any other value, despite the
    * parameter's name.
    */
   private Object getModeLabel(int projectID) {
	   Object selectedItem = null;
       switch (projectID)
       {
          case MODE_NONE: selectedItem = noReportsLabel; break;
          case MODE_SELECTED: selectedItem = reportsLabel; break;
          case MODE_GENERATED: selectedItem = generateUpdateLabel;break;
       }
	   return selectedItem;
   }
   
   public ContextHelpHolder getContextHelp() {
      // The help holder is created on first request and the same instance is returned afterwards.
      if (contextHelp != null) return contextHelp;
      contextHelp = new ContextHelpHolder();
      contextHelp.setContent(ContextHelp.create("scheduler-select-reports", null));
      return contextHelp;
   }
   
   
}
