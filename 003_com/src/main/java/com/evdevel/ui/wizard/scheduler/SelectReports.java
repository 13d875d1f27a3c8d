package com.evdevel.ui.wizard.scheduler;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase2;
import com.evdevel.data.ProjectList;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectInformation;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.resultset.ReportTemplatesResultSet;
import com.evdevel.settings2.ScheduleTemplate;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.util.LocalizedStrings;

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
import java.util.HashSet;
import java.util.Hashtable;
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

public class SelectReports extends SchedulerPage
{
	private AbstractProject project;
	private boolean completed;

	public SelectReports(SchedulerWizard wizard, AbstractProject project)
	{
		super(wizard);
		this.project = project;
	}

	public void setProject(AbstractProject project)
	{
		this.project = project;
	}

	public AbstractProject getProject()
	{
		return this.project;
	}

	@Override
	public Icon getIcon()
	{
		return null;
	}

	@Override
	public boolean isCompleted()
	{
		ScheduleTemplate schedule = settings.getSchedule();

		Hashtable result = new Hashtable();

		int mode;

		Object selectedItem = templateCombo.getSelectedItem();

		// Translate selection to mode, based on textual description displayed
		// in combo.
		if(selectedItem.equals(noReportsOption))
		{
			mode = MODE_NONE;
		}
		else if(selectedItem.equals(selectedReportsOption))
		{
			mode = MODE_SELECTED;
		}
		else
		{
			mode = MODE_GENERATE;
		}
		schedule.setReportGenerationType(mode);

		// In the none and generate modes the stored properties are left as they were, so an
		// earlier explicit selection survives a switch away from "selected" and back.
		if(mode != MODE_SELECTED)
		{
			return true;
		}

		//collect data to schedule settings; priority -1 means all the projects of the project list
		if(schedule.getPriority() == -1)
		{
			for(int i = 0; i < rootNode.getChildCount(); i++)
			{
				ProjectNode projectNode = (ProjectNode) rootNode.getChildAt(i);
				for(int t = 0; t < projectNode.getChildCount(); t++)
				{
					TemplateNode templateNode = (TemplateNode) projectNode.getChildAt(t);
					if(templateNode.GetListData().selected)
					{
						// For a project node, templateId holds the project id, because ProjectNode
						// builds its ReportItem from the project id.
						Integer id = projectNode.GetListData().templateId;

						// Only projects with at least one checked template get an entry, so a
						// project with nothing checked is absent from the map rather than mapped
						// to an empty Vector.
						Vector selected = (Vector) result.get(id);
						if(selected == null)
						{
							selected = new Vector();
							result.put(id, selected);
						}
						selected.add(templateNode.GetListData().templateId);
					}
				}
			}
		}
		else
		{
			for(int t = 0; t < reportList.getModel().getSize(); t++)
			{
				Integer id = schedule.getPriority();
				ReportItem item = (ReportItem) reportList.getModel().getElementAt(t);
				if(item.selected)
				{
					Vector selected = (Vector) result.get(id);
					if(selected == null)
					{
						selected = new Vector();
						result.put(id, selected);
					}
					selected.add(item.templateId);
				}
			}
		}
		schedule.setProperties(result);

		return true;
	}

	@Override
	public Object getMessage()
	{
		return null;
	}

	@Override
	public int getMessageType()
	{
		return 0;
	}

	@Override
	public String getMessageTitle()
	{
		return null;
	}

	@Override
	public boolean isVisible()
	{
		return true;
	}

	@Override
	public void onActivate()
	{
	}

	@Override
	public JPanel getPanel()
	{
		initLayout();
		return rootPanel;
	}

	@Override
	public String getTitle()
	{
		return null;
	}

	@Override
	public String getDescription()
	{
		return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "sch.reports.desc");
	}

	@Override
	public String getHelpText()
	{
		return "schedulerwizard";
	}

	@Override
	public boolean isLastPage()
	{
		return completed;
	}

	@Override
	public void setActive(boolean completed)
	{
		this.completed = completed;

	}

	private void initLayout()
	{
		rootPanel = new JPanel(new GridBagLayout());
		listScroll = new JScrollPane();

		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 0;
		gc.fill = GridBagConstraints.NONE;
		gc.anchor = GridBagConstraints.WEST;

		JLabel topLabel = new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "sel.reps.gen"));
		topLabel.setFont(new Font(topLabel.getFont().getName(), Font.BOLD, topLabel.getFont().getSize()));
		rootPanel.setBorder(BorderFactory.createEmptyBorder(10, 4, 4, 4));
		rootPanel.add(topLabel, gc);

		gc.gridy++;
		gc.insets = new Insets(3, 3, 3, 3);

		treePanel = new JPanel(new BorderLayout(0, 5));
		gc.fill = GridBagConstraints.BOTH;
		gc.gridheight = 2;
		gc.weighty = 1.0;
		rootPanel.add(treePanel, gc);

		treePanel.add(createTemplatePanel(), BorderLayout.CENTER);

		//glue the remaining space
		gc.gridwidth = 2;
		gc.weightx = 1.0;
		gc.gridx = 0;
		gc.gridy++;
		rootPanel.add(Box.createGlue(), gc);

		//glue the remaining space
		gc.weighty = 1.0;
		gc.gridwidth = 1;
		gc.gridheight = gc.gridy + 1;
		gc.fill = GridBagConstraints.VERTICAL;
		rootPanel.add(Box.createGlue(), gc);
	}

	private JPanel createTemplatePanel()
	{
		JPanel panel = new JPanel(new BorderLayout(0, 10));
		templateCombo = new JCombo();
		// When the normalized mode is 3 the "no reports" choice is not offered, so a saved
		// MODE_NONE has no matching item and the combo keeps its first entry, which is "selected
		// reports".
		if(settings.getSchedule().getNormalizedMode() != 3)
		{
			templateCombo.addItem(noReportsOption);
		}
		templateCombo.addItem(selectedReportsOption);
		templateCombo.addItem(generateUpdateOption);

		JPanel buttPanel = createButtonPanel();

		//Set the combo selected item
		Object selectedItem = null;
		switch(settings.getSchedule().getReportGenerationType())
		{
			case MODE_NONE:
				selectedItem = noReportsOption;
				break;
			case MODE_SELECTED:
				selectedItem = selectedReportsOption;
				break;
			case MODE_GENERATE:
				selectedItem = generateUpdateOption;
				break;
			default:
		}
		templateCombo.setSelectedItem(selectedItem);

		// Load the report list. Uses the schedule model to select the data;
		// the data loaded is based on previously set priority and combo state.
		if(settings.getSchedule().getPriority() != -1)
		{
			// For a single project - load the flat reports list.
			// Re init the scroll view, as the tree may have been set inside it.
			createReportList(
					getSelectionLabel(settings.getSchedule().getReportGenerationType()));
			listScroll.setViewportView(reportList);
		}
		else
		{
			// for project list, display tree.
			// Re init the scroll view, as the list may have been set inside it.
			createTree();
			listScroll.setViewportView(reportTree);
		}

		updateControlsEnabled(templateCombo.getSelectedItem());

		// The listener is added after the first load, so the initial setSelectedItem does not
		// rebuild the list or tree a second time.
		templateCombo.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				// Only handle item selected other than item deselected.
        		if (e.getStateChange() == ItemEvent.DESELECTED)
        		{
        			return;
        		}

        		Object newSelection = templateCombo.getSelectedItem();

        		if(settings.getSchedule().getPriority() != -1)
        		{
    				// Re init the reports list with selection corresponding to new mode;
    				// reports will be marked as selected/deselected depending on selected item.
    				createReportList(newSelection);
    				listScroll.setViewportView(reportList);
        		}
        		else
        		{
        			createTree();
        			listScroll.setViewportView(reportTree);
        		}

        		updateControlsEnabled(newSelection);
			}
		});

		// Selecting the same item again fires no SELECTED event, so this and the later call only
		// trigger a rebuild when the saved mode differs from the current item.
		templateCombo.setSelectedItem(
				getSelectionLabel(settings.getSchedule().getReportGenerationType()));

		JPanel modeComboPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		modeComboPanel.add(templateCombo);

		//Add components to panel
		panel.add(modeComboPanel, BorderLayout.NORTH);
		panel.add(listScroll, BorderLayout.CENTER);
		buttPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
		panel.add(buttPanel, BorderLayout.EAST);
		panel.add(Box.createVerticalStrut(5), BorderLayout.SOUTH);

		templateCombo.setSelectedItem(
				getSelectionLabel(settings.getSchedule().getReportGenerationType()));

		return panel;
	}

	private void createReportList(Object selectedItem)
	{
		// Create fresh reportList.
		reportList = new JList<>();
		reportList.addMouseListener(new ListItemMouseListener());
		panelBackground = reportList.getBackground();
		reportList.setCellRenderer(new ListItemRenderer());

		// Load data, taking into account mode.
		loadReportList(selectedItem);
	}

	private JPanel createButtonPanel()
	{
		JPanel panel = new JPanel(new GridLayout(2, 1, 5, 3));
		selectAllButton = new JButton(
				LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "se.select.all"));
		selectNoneButton = new JButton(
				LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "sel.none"));

		selectAllButton.addActionListener(new SelectAllListener(true));
		selectNoneButton.addActionListener(new SelectAllListener(false));

		panel.add(selectAllButton);
		panel.add(selectNoneButton);

		JPanel comboPanel = new JPanel(new BorderLayout());
		comboPanel.add(panel, BorderLayout.NORTH);
		return comboPanel;
	}

	private void updateControlsEnabled(Object newMode)
	{
		// The list branch assumes reportList and both buttons already exist; the tree branch
		// checks the buttons for null, while reportTree must already be built.
		if(settings.getSchedule().getPriority() != -1)
		{
			boolean enabled = newMode.equals(selectedReportsOption);

			reportList.setEnabled(enabled);
			selectAllButton.setEnabled(enabled);
			selectNoneButton.setEnabled(enabled);
		}
		else
		{
			boolean enabled = newMode.equals(selectedReportsOption);

			reportTree.setEnabled(enabled);
			if(selectAllButton != null)
				selectAllButton.setEnabled(enabled);
			if(selectNoneButton != null)
				selectNoneButton.setEnabled(enabled);
		}
	}

	/**
	 * Loads report list with reports based on selected mode and already saved selections.
	 * <p>
	 * selectedMode defines 3 possible selections for the selected project:
	 * <ul>
	 * <li>Display as selected all templates that are saved in schedule properties
	 * <li>Display as deselected all the templates
	 * <li>Display selected only those templates formatted by default as "Generate/Update"
	 * </ul>
	 *
	 * @param selectedMode the combo item describing the mode
	 */
	private void loadReportList(Object selectedMode)
	{
		// Load data
		ArrayList data = AbstractApplication.GetApplicationStorage()
				.getProjectTemplateList(settings.getSchedule().getPriority());

		// Display data in list
		if(reportList != null)
		{
			reportList.setListData(buildReportItems(data, false, false, selectedMode));
			reportList.repaint();
		}
	}

	/**
	 * Returns report items for all the templates in the given list, each marked
	 * as selected or not.
	 * <p>
	 * In MODE_SELECTED it uses the schedule properties to check for previously selected
	 * templates if any. In MODE_GENERATE the templates that were formatted as
	 * Generate/Update in this and global lists are marked. If shouldCheck is set,
	 * all items get the checked state instead.
	 */
	private Vector buildReportItems(ArrayList data, boolean shouldCheck,
			boolean checked, Object selectedMode)
	{
		Vector ret = new Vector();

		if(data == null)
		{
			return ret;
		}

		boolean selected;

		int mode = MODE_NONE;
		if(selectedMode.equals(noReportsOption))
		{
			mode = MODE_NONE;
		}
		else if(selectedMode.equals(selectedReportsOption))
		{
			mode = MODE_SELECTED;
		}
		else if(selectedMode.equals(generateUpdateOption))
		{
			mode = MODE_GENERATE;
		}

		//find out selected items
		HashSet generateAfterUpdateAllTemplateIds = new HashSet();
		Vector selectedReports = null;
		if(mode == MODE_SELECTED)
		{
			selectedReports = (Vector)settings.getSchedule().getProperties()
					.get(settings.getSchedule().getPriority());
		}
		else if(mode == MODE_GENERATE)
		{
			// Add those templates for selected project that are marked
			// as GenerateAfterUpdate
			Collection selectedIds = AbstractApplication
					.GetApplicationStorage().getGenerateAfterUpdateTemplateIds(
					settings.getSchedule().getPriority());
			if(selectedIds != null)
			{
				generateAfterUpdateAllTemplateIds.addAll(selectedIds);
			}

			// Add those templates that are marked as GenerateAfterUpdate for all projects
			selectedIds = AbstractApplication.GetApplicationStorage().getGenerateAfterUpdateTemplateIds(
					-1);
			if(selectedIds != null)
			{
				generateAfterUpdateAllTemplateIds.addAll(selectedIds);
			}
		}

		// Create report items for those obtained from the list.
		for(int i = 0; i < data.size(); i++)
		{
			ReportUITemplate templ = (ReportUITemplate) data.get(i);

			selected = false;
			switch(mode)
			{
				case MODE_NONE:
					selected = false;
					break;
				case MODE_GENERATE:
					selected = generateAfterUpdateAllTemplateIds
							.contains(Integer.toString(templ.GetId()));
					break;
				case MODE_SELECTED:
					if(selectedReports == null)
					{
						selected = false;
					}
					else
					{
						selected = selectedReports.contains(templ.GetId());
					}
					break;
			}

			// shouldCheck overrides the mode result, which is how select all and select none force
			// every item to one state.
			if(shouldCheck)
			{
				selected = checked;
			}
			ret.add(new ReportItem(selected, templ.GetDisplayName(), templ.GetId(), templ.GetType()));
		}
		return ret;
	}

	/**
	 * Marks all the reports in displayed reports list as checked/unchecked.
	 * <p>
	 * Marks all the project and template nodes in the tree as checked/unchecked.
	 */
	private void setAllSelected(boolean selected)
	{
		//update the data in the list
		if(settings.getSchedule().getPriority() != -1)
		{
			ArrayList data = AbstractApplication.GetApplicationStorage()
					.getProjectTemplateList(settings.getSchedule().getPriority());
			// The selected-reports option is passed only so the mode is known; with shouldCheck
			// set the saved selections do not affect the outcome.
			reportList.setListData(buildReportItems(data, true, selected, selectedReportsOption));
			reportList.repaint();
		}
		else
		{
			//update the data in the tree. Iterate through all project nodes
			for(int i = 0; i < rootNode.getChildCount(); i++)
			{
				ProjectNode projectNode = (ProjectNode) rootNode.getChildAt(i);
				projectNode.GetListData().selected = selected;
				for(int t = 0; t < projectNode.getChildCount(); t++)
				{
					TemplateNode templateNode = (TemplateNode) projectNode.getChildAt(t);
					templateNode.GetListData().selected = selected;
				}
				reportTree.repaint();
			}
		}
	}

	private void createTree()
	{
		rootNode = new DefaultMutableTreeNode("Root");
		// The generate/update set keeps growing across projects in the loop, so a template id
		// marked for an earlier project also counts as selected under every later project of the
		// list.
		HashSet generateAfterUpdateAllTemplateIds = new HashSet();
		Vector unselectedTemplates = new Vector();

		ApplicationBase2 appContext = AbstractApplication.GetApplicationStorage();
		ProjectList list = appContext.getProjectListById(settings.getSchedule().getProjectListId());

		Vector projects = (list == null || list.GetProjects() == null) ? new Vector()
				: new Vector(list.GetProjects());

		//preload the unused templates result set
		ReportTemplatesResultSet templates = new ReportTemplatesResultSet();
		// The unused templates are loaded once and shared by every per-project template lookup in
		// the loop below.
		ApplicationBase2.loadUnusedReportTemplates(appContext.getStorage(), templates);

		boolean selected;
		for(ProjectListElement projectElement : (Vector<ProjectListElement>) projects)
		{
			ProjectInformation projectInfo = projectElement.GetProjectInformation();
			// List elements with no project information are skipped, so they get no node and
			// cannot receive a selection.
			if(projectInfo == null)
			{
				continue;
			}
			ArrayList reportTemplates = appContext.getReportTemplatesForProject(
					projectInfo.GetProjectId(), templates);
			ProjectNode projectNode = new ProjectNode(
					projectInfo.GetProjectName(), projectInfo.GetProjectId());

			Collection templateCollection = appContext.getGenerateAfterUpdateTemplateIds(
					projectInfo.GetProjectId());
			Collection allTemplateCollection = appContext.getGenerateAfterUpdateTemplateIds(
					-1);
			if(templateCollection != null)
			{
				generateAfterUpdateAllTemplateIds.addAll(templateCollection);
			}
			if(allTemplateCollection != null)
			{
				generateAfterUpdateAllTemplateIds.addAll(allTemplateCollection);
			}

			Vector reportTemplateSelections = (Vector)settings.getSchedule().getProperties()
					.get(projectInfo.GetProjectId());
			// The shared empty Vector stands in for a project with no saved selection; it is only
			// read, never added to.
			if(reportTemplateSelections == null)
			{
				reportTemplateSelections = unselectedTemplates;
			}

			boolean oneTemplateSelected = false;
			for(ReportUITemplate template : (ArrayList<ReportUITemplate>)reportTemplates)
			{
				selected = false;
				if(templateCombo.getSelectedItem().equals(generateUpdateOption))
				{
					//mark selected only if report is a generate/update template
					selected = generateAfterUpdateAllTemplateIds
							.contains(Integer.toString(template.GetId()));
				}
				else if(templateCombo.getSelectedItem().equals(selectedReportsOption))
				{
					selected = reportTemplateSelections.contains(template.GetId());
				}

				projectNode.add(new TemplateNode(template, selected));
				if(selected && !oneTemplateSelected)
				{
					oneTemplateSelected = true;
				}
			}
			// A project starts checked only if at least one of its templates is checked; the
			// renderer then recomputes the project state from its children.
			projectNode.SetSelected(oneTemplateSelected);
			rootNode.add(projectNode);
		}

		reportTree = new JTree(rootNode);
		reportTree.setCellRenderer(new TreeNodeRenderer());
		reportTree.addMouseListener(new TreeMouseListener());
		// The tree is given a fresh model over the same root, so the nodes built above are what it
		// shows.
		DefaultTreeModel defaultModel1 = new DefaultTreeModel(rootNode);
		reportTree.setShowsRootHandles(true);
		reportTree.setModel(defaultModel1);
		reportTree.setRootVisible(false);

		expandAll(reportTree);

		panelBackground = reportTree.getBackground();
	}

	public void expandAll(JTree tree)
	{
		//Save selected tree path
		TreePath selectionPath = tree.getSelectionPath();
		try
		{
			for(int i = 0; i < tree.getRowCount(); i++)
				tree.expandRow(i);
		}
		catch(ArrayIndexOutOfBoundsException ex)
		{
			AbstractApplication.log(Level.FINE, "Cannot expand tree!", ex);
		}
		//reset selected tree path
		tree.setSelectionPath(selectionPath);
	}

	/**
	 * All the template nodes from the given project are taken and marked as Selected/Unselected
	 * in order to be in the same state as this project is.
	 * 
	 * @param projectNode {@link ProjectNode}
	 * @see ProjectNode
	 */
	private void propagateSelection(ProjectNode projectNode)
	{
		// A project with no templates keeps its own flag and has nothing to propagate to.
		for(int i = 0; i < projectNode.getChildCount(); i++)
		{
			TemplateNode templateNode = (TemplateNode) projectNode.getChildAt(i);
			templateNode.GetListData().selected = projectNode.GetListData().selected;
		}

		reportTree.repaint();
	}

	/**
	 * Returns the selection state of the project's template nodes.
	 * 
	 * @param projectNode
	 * @return
	 * <ul>
	 * <li> SELECTION_STATE_ALL_SELECTED if all templates are selected
	 * <li> SELECTION_STATE_ALL_UNSELECTED if no template is selected
	 * <li> SELECTION_STATE_MIXED if some templates are selected
	 * </ul>
	 */
	private int getSelectionState(ProjectNode projectNode)
	{
		boolean allSelected = true;
		boolean allUnselected = true;

		// With no template nodes both flags stay true and the result is "all selected", so an
		// empty project is drawn checked.
		for(int i = 0; i < projectNode.getChildCount(); i++)
		{
			TemplateNode templateNode = (TemplateNode) projectNode.getChildAt(i);
			if(!templateNode.GetListData().selected)
			{
				allSelected = false;
			}
			else
			{
				allUnselected = false;
			}
		}

		if(allSelected)
		{
			return SELECTION_STATE_ALL_SELECTED;
		}
		else if(allUnselected)
		{
			return SELECTION_STATE_ALL_UNSELECTED;
		}
		return SELECTION_STATE_MIXED;
	}

	@Override
	public LinkList getHelpContext()
	{
		if(contextHelp != null)
		{
			return contextHelp;
		}
		contextHelp = new LinkList();
		contextHelp.addLink(ContextHelpCatalog.getContextHelp("scheduler-select-reports", null));
		return contextHelp;
	}

	// Maps a report generation type to its combo item.
	private Object getSelectionLabel(int mode)
	{
		String label = null;
		switch(mode)
		{
			case MODE_NONE:
				label = noReportsOption;
				break;
			case MODE_SELECTED:
				label = selectedReportsOption;
				break;
			case MODE_GENERATE:
				label = generateUpdateOption;
				break;
			default:
				break;
		}
		return label;
	}

	//
	// Inner classes
	//

	class TreeMouseListener extends MouseAdapter
	{
		@Override
		public void mousePressed(MouseEvent e)
		{
			if(!reportTree.isEnabled())
			{
				return;
			}

			// A press outside any row gives no path and is ignored, as is any press while the tree
			// is disabled.
			TreePath path = reportTree.getPathForLocation(e.getX(), e.getY());
			if(path == null)
				return;

			Object node = path.getLastPathComponent();
			Object listData = null;

			if(node instanceof ProjectNode)
			{
				ReportItem item = ((ProjectNode) node).GetListData();
				item.selected = !item.selected;
				//propagate selection to child nodes (templates)
				propagateSelection((ProjectNode) node);
			}
			else if(node instanceof TemplateNode)
			{
				ReportItem item = ((TemplateNode) node).GetListData();
				item.selected = !item.selected;
			}

			reportTree.repaint();

		}
	}

	class TreeNodeRenderer implements TreeCellRenderer
	{
		private JPanel panel;
		private JCheckBox checkBox;
		private JLabel label;

		public TreeNodeRenderer()
		{
			panel = new JPanel(new BorderLayout());
			checkBox = new JCheckBox();
			checkBox.setOpaque(false);
			label = new JLabel();
			label.setOpaque(false);
			// panelBackground is read when the renderer is built, so it must be set before the
			// renderer is created; createTree sets it only afterwards, so the first tree renderer
			// may take a null background.
			panel.setBackground(panelBackground);
			panel.add(checkBox, BorderLayout.WEST);
			panel.add(label, BorderLayout.CENTER);
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
				boolean expanded, boolean leaf, int row, boolean hasFocus)
		{
			Object listData = null;

			if(value instanceof ProjectNode)
			{
				ReportItem item = ((ProjectNode) value).GetListData();
				int selectionState = getSelectionState((ProjectNode) value);
				switch(selectionState)
				{
					case SELECTION_STATE_MIXED:
						// A mixed project is drawn checked but disabled, which is how a partial
						// selection is shown without a tri-state checkbox.
						checkBox.setEnabled(false);
						checkBox.setSelected(true);
						break;
					case SELECTION_STATE_ALL_SELECTED:
						checkBox.setEnabled(tree.isEnabled());
						checkBox.setSelected(true);
						break;
					case SELECTION_STATE_ALL_UNSELECTED:
						checkBox.setEnabled(tree.isEnabled());
						checkBox.setSelected(false);
						break;
					default:
						break;
				}
				// The project checkbox state is written back from the rendered children, so a
				// mixed project counts as selected; painting therefore changes the model, and a
				// later click on a mixed project toggles it to unselected and clears all its
				// templates.
				item.selected = checkBox.isSelected();
				listData = item;
			}
			else if(value instanceof TemplateNode)
			{
				ReportItem item = ((TemplateNode) value).GetListData();
				checkBox.setEnabled(tree.isEnabled());
				checkBox.setSelected(item.selected);
				listData = item;
			}
			else
			{
				// Only the hidden root reaches this branch, as every other node is a project or
				// template node.
				return new JLabel(value.toString());
			}
			checkBox.setBackground(panelBackground);
			label.setEnabled(tree.isEnabled());
			label.setBackground(panelBackground);
			label.setText(listData.toString());
			return panel;
		}
	}

	static class ProjectNode extends DefaultMutableTreeNode
	{
		private ReportItem mListData;

		public ProjectNode(String name, int projectId)
		{
			super(name);
			// A project item uses type -1, so its text is the plain name without a template kind
			// suffix.
			mListData = new ReportItem(true, name, projectId, -1);

		}

		public ReportItem GetListData()
		{
			return mListData;
		}

		@Override
		public String toString()
		{
			return mListData.name;
		}

		public void SetSelected(boolean selected)
		{
			mListData.selected = selected;
		}

	}

	static class TemplateNode extends DefaultMutableTreeNode
	{
		private ReportItem mListData;

		public TemplateNode(ReportUITemplate template, boolean selected)
		{
			super(template.GetName());
			mListData = new ReportItem(selected, template.GetName(), template.GetId(),
					template.GetType());
		}

		public ReportItem GetListData()
		{
			return mListData;
		}

		@Override
		public String toString()
		{
			return mListData.name;
		}
	}

	static class ReportItem
	{
		boolean selected;
		String name;
		String cachedText;
		int templateId;
		int type;

		public ReportItem(boolean selected, String name, int templateId, int type)
		{
			this.selected = selected;
			this.name = name;
			this.templateId = templateId;
			this.type = type;
		}

		@Override
		public String toString()
		{
			// Types 1 and 2 add the localized trigger or export suffix; any other type shows the
			// name alone.
			switch(type)
			{
				case -1:
				case 0:
					return name;

				case 1:
					return name + " ("
							+ LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
									"trigger.template") + ")";

				case 2:
					return name + " ("
							+ LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
									"export.template") + ")";
			}
			return name;
		}

		public String getText()
		{
			if(cachedText == null)
			{
				cachedText = "";
			}
			return cachedText;
		}
	}

	/**
	 * Selects or deselects all the templates for this project. If the current type of
	 * list selected is "all projects", then all templates for all projects
	 * will be marked.
	 */
	class SelectAllListener implements ActionListener
	{
		private boolean selectAll;

		public SelectAllListener(boolean selectAll)
		{
			this.selectAll = selectAll;
		}

		public void actionPerformed(ActionEvent e)
		{
			setAllSelected(selectAll);
		}
	}

	static class ListItemMouseListener extends MouseAdapter
	{
		@Override
		public void mousePressed(MouseEvent e)
		{
			JList list = (JList) e.getSource();
			if(!list.isEnabled())
			{
				return;
			}

			//ignore cases when the mouse press is not on an item
			int index = list.locationToIndex(e.getPoint());
			// locationToIndex returns -1 only for an empty list; a press below the last item
			// returns the nearest index and toggles that item.
			if(index == -1)
			{
				return;
			}
			ReportItem item = (ReportItem) list.getModel().getElementAt(index);
			item.selected = !item.selected;
			list.repaint();
		}
	}

	class ListItemRenderer implements ListCellRenderer
	{
		private JPanel panel;
		private JCheckBox checkBox;
		private JLabel label;

		public ListItemRenderer()
		{
			panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
			checkBox = new JCheckBox();
			checkBox.setOpaque(false);
			label = new JLabel();
			label.setOpaque(false);
			panel.setBackground(panelBackground);
			panel.add(checkBox);
			panel.add(label);
		}

		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus)
		{
			ReportItem item = (ReportItem) value;
			checkBox.setSelected(item.selected);
			checkBox.setBackground(panelBackground);
			// The list shows only the name, without the template kind suffix that toString adds in
			// the tree.
			label.setText(item.name);
			label.setBackground(panelBackground);
			checkBox.setEnabled(list.isEnabled());
			label.setEnabled(list.isEnabled());
			return panel;
		}
	}

	//
	// Combo items, obtained from resources.
	//
	private String noReportsOption = LocalizedStrings.getString(AbstractApplication
			.getResourceBundle(), "sel.noreps");
	private String selectedReportsOption = LocalizedStrings.getString(AbstractApplication
			.getResourceBundle(), "sel.reps");
	private String generateUpdateOption = LocalizedStrings.getString(AbstractApplication
			.getResourceBundle(), "sel.gen.upd");

	private JPanel rootPanel;

	private JPanel treePanel;

	private JComboBox templateCombo;

	private JScrollPane listScroll;

	private JList reportList;

	private JButton selectAllButton;
	private JButton selectNoneButton;

	private Color panelBackground;

	private JTree reportTree;
	private DefaultMutableTreeNode rootNode;

	/**
	 * These values are stored as the schedule's report generation type and read back when the page
	 * is built, so they must stay stable.
	 */
	private static final int MODE_NONE = 0; //don't generate any reports
	private static final int MODE_SELECTED = 1; // generate the selected reports
	private static final int MODE_GENERATE = 2; //generate all the templates marked as "generate/update"

	private static final int SELECTION_STATE_MIXED = 0;
	private static final int SELECTION_STATE_ALL_SELECTED = 1;
	private static final int SELECTION_STATE_ALL_UNSELECTED = 2;

	private LinkList contextHelp;
}
