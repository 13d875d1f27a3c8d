/*
 * Shows a wizard page where the user picks a saved project list for a schedule, with every
 * accessible project drawn as a checked or unchecked row according to whether that list contains
 * it. getPanel builds the components and fills the combo through reloadProjectLists. The combo's
 * item listener and the manage dialog both lead to populateEntries, which rebuilds the shared
 * entries vector and the JList. isCompleted compares the checked rows with the list's size, then
 * writes the list id into the wizard's schedule. getPanel must run first, since isCompleted and
 * the listeners use the components it creates.
 */
package com.evdevel.ui.wizard.scheduler;

import com.evdevel.AbstractApplication;
import com.evdevel.data.ProjectList;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.project.ProjectInformation;
import com.evdevel.resultset.ProjectListResultSet;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.settings2.ScheduleTemplate;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.EnabledActionListener;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.MultipleProjectPanel;
import com.evdevel.ui.ProjectListManager;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.ListCellRenderer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ProjectListPanel extends SchedulerPage
{
	private JLabel				templateLabel;
	private JComboBox			templateCombo;
	private JButton				manageButton;
	private JList				projectList;
	/**
	 * Holds ProjectEntry rows for the currently selected list and is replaced wholesale by
	 * populateEntries. It is null until a list has been selected, which isCompleted treats as
	 * incomplete.
	 */
	private Vector				entries;
	/**
	 * Returned by isLastPage and changed only through setActive.
	 */
	private boolean				valid = true;
	/**
	 * Taken from the JList before any row is painted, then used by the renderer for every row, so
	 * selected rows look the same as the others.
	 */
	private Color				listBackground;
	private JCheckBox			timeGapCheckBox;
	private JSpinner			timeGapSpinner;

	private static final ResourceBundle	bundle	= AbstractApplication.getResourceBundle();
	private ProjectEntryComparator		entryComparator	= new ProjectEntryComparator();
	/**
	 * When true, getPanel also adds the time-gap controls.
	 */
	private boolean multiProject;
	private LinkList contextHelpTopic;

	public ProjectListPanel(SchedulerWizard settings, boolean multiProject)
	{
		super(settings);
		this.multiProject = multiProject;
	}
	
	public boolean isCompleted() {
		// A null selection (no project lists defined) leaves the page incomplete.
		ProjectList list = (ProjectList) templateCombo.getSelectedItem();
		if (list == null || entries == null) {
			return false;
		}
		
		// Counts the rows whose flag is set, that is, the accessible projects that the chosen list
		// contains.
		int selected = 0;
		for (Iterator iter = entries.iterator(); iter.hasNext();) {
			ProjectEntry pe = (ProjectEntry) iter.next();
			if (pe.selected) {
				selected++;
			}
		}
		
		// Only accessible projects become rows, so a list whose projects are not all accessible
		// can never match. For example, a list of 3 projects where 2 are accessible gives 2 != 3,
		// and the page stays incomplete.
		if (selected != list.GetProjects().size()) {
			return false;
		}
		
		//save the project list id to the schedule
		settings.getSchedule().setProjectListId(list.GetId());
		// An id of -1 means the schedule has not been stored yet, so there is nothing to update.
		// The list id is set before this update, so it is part of what gets written here.
		if (settings.getSchedule().getId() != -1) {
			settings.getSchedule().updateIn(AbstractApplication.GetApplicationStorage());
		}

		return true;
	}
	
	public Icon getIcon() {
		return null;
	}

	public Object getMessage() {
		String messageBoxMsg = LocalizedStrings.getString(AbstractApplication.getResourceBundle(), 
			"prj.list.cannotuse");
		return messageBoxMsg;
	}

	public int getMessageType() {
		return 0;
	}
	
	public String getMessageTitle() {
		return LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "error"); //$NON-NLS-1$
	}

	public boolean isVisible() {
		return true;
	}
	
	public void onActivate() {
		
	}
	
	/**
	 * Creates new components on every call and overwrites the fields, so the listeners and
	 * isCompleted always act on the most recently built panel.
	 */
	public JPanel getPanel() {
		JPanel ret = new JPanel(new BorderLayout());
		ret.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		projectList = new JList();
		projectList.setCellRenderer(new ProjectCellRenderer());
		listBackground = projectList.getBackground();

		templateCombo = new JCombo();
		// Swing fires DESELECTED for the old item and SELECTED for the new one, so skipping
		// DESELECTED rebuilds the rows once per change. The null check covers events raised while
		// reloadProjectLists empties the combo.
		templateCombo.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				if (e.getStateChange() == ItemEvent.DESELECTED)
				{
					return;
				}
				Object selectedItem = templateCombo.getSelectedItem();
				if( selectedItem == null ) {
					return ;
				}

				ProjectList list = (ProjectList) selectedItem;
				populateEntries(list);
			}
		});
		// The item listener is attached before the combo is filled, so a selection made during
		// loading also fills the project rows.
		reloadProjectLists(true);

		ret.add(createTemplatePanel(), BorderLayout.NORTH);
		ret.add(new JScrollPane(projectList), BorderLayout.CENTER);

		// loadTimeGapSettings reads the checkbox and spinner fields, so it has to follow
		// createTimeGapPanel.
		if( multiProject ) {
			ret.add(createTimeGapPanel(), BorderLayout.SOUTH);
			loadTimeGapSettings();
		}
		
		return ret;
	}


	
	public String getTitle() {
		return null;
	}

	public String getDescription() {
		return LocalizedStrings.getString(bundle, "sch.multi.title"); //$NON-NLS-1$
	}

	public String getHelpText() {
		return "schedulerwizard";
	}

	public boolean isLastPage() {
		return this.valid; 
	}

	public void setActive(boolean valid) {
		this.valid = valid;
	}

	/**
	 * Rebuilds the rows for whatever list the combo currently shows, and does nothing when the
	 * combo has no selection.
	 */
	class ProjectListRefresher extends EnabledActionListener
	{
		@Override
		public void perform()
		{
			ProjectList list = (ProjectList) templateCombo.getSelectedItem();
			if (list != null)
			{
				populateEntries(list);
			}
		}
	}

	class ManageProjectListListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e) {			
			// The manager opens on all stored projects with the current list preset. Once Show
			// returns, the combo is reloaded with first=false, so the same list id is selected
			// again if it still exists.
			ProjectListManager plm = new ProjectListManager(AbstractUserInterface.getMainFrame(), AbstractApplication.GetApplicationStorage().getProjects((DatabaseAccess) null));
			plm.SetProjectList((ProjectList) templateCombo.getSelectedItem());
			plm.Show();

			reloadProjectLists(false);
		}
	}

	/**
	 * Copies the schedule's flag and gap into the controls, and enables the spinner only while the
	 * flag is set. If the stored gap differs from the spinner's value, setValue fires the spinner
	 * listener, which clamps the gap to 0..60 and writes it back to the schedule.
	 */
	private void loadTimeGapSettings() {
		ScheduleTemplate schedule = settings.getSchedule();

		boolean useIt = schedule.isUseMultipleTimeGap();
		timeGapCheckBox.setSelected(useIt);
		timeGapSpinner.setEnabled(timeGapCheckBox.isSelected());
		
		int timeGap = schedule.getMultiTimeGap();
		
		timeGapSpinner.setValue(timeGap);
	}

	private Component createTimeGapPanel() {
		timeGapCheckBox = new JCheckBox(LocalizedStrings.getString(bundle,
			"multi.timegap")); //$NON-NLS-1$
		// The flag goes straight into the schedule with no separate save step, and the spinner is
		// enabled to match.
		timeGapCheckBox.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent arg0) {
				boolean selected = timeGapCheckBox.isSelected();
				timeGapSpinner.setEnabled(selected);

				settings.getSchedule().setUseMultipleTimeGap(selected);
			}
		});
		
		timeGapSpinner = new JSpinner();
		Dimension rawD = timeGapSpinner.getPreferredSize();
		// Keeps the default height but fixes the width at 40 px.
		timeGapSpinner.setPreferredSize(new Dimension(40, rawD.height));
		timeGapSpinner.addChangeListener(new ChangeListener(){

			public void stateChanged(ChangeEvent e)
			{
				// Clamps to 0..60. Typing 75 calls setValue(60), which re-enters this listener and
				// stores 60; the outer call then reads the spinner again and also stores 60.
				Integer val = (Integer)timeGapSpinner.getValue();
				if(val > 60)
				{
					timeGapSpinner.setValue(60);
				}
				if(val < 0)
				{
					timeGapSpinner.setValue(0);
				}
				settings.getSchedule().setMultiTimeGap((Integer)timeGapSpinner.getValue());
			}
			
		});
		
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 3));
		p.add(timeGapCheckBox);
		p.add(timeGapSpinner);
		p.setBorder(BorderFactory.createEmptyBorder());
		
		return p;
	}

	
	private JPanel createTemplatePanel()
	{
		JPanel templatePane = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 3));

		templateLabel = new JLabel(LocalizedStrings.getString(bundle, "sel.single.template")); //$NON-NLS-1$
		manageButton = new JButton(LocalizedStrings.getString(bundle, "manage.project.list") + "..."); //$NON-NLS-1$
		manageButton.addActionListener(new ManageProjectListListener());
		templatePane.add(templateLabel);
		templatePane.add(templateCombo);
		templatePane.add(manageButton);

		return templatePane;
	}

	/**
	 * Lists every stored project the storage reports as accessible, with its flag set when the
	 * given list contains it, and sorts the rows case-insensitively by name. Projects that are not
	 * accessible are skipped, so they never count in isCompleted.
	 */
	private void populateEntries(ProjectList list)
	{
		entries = new Vector();
		ProjectResultSet set = AbstractApplication.GetApplicationStorage().getProjects((DatabaseAccess) null);
		for (Integer key : (Set<Integer>) set.GetKeys())
		{
			ProjectInformation proj = set.GetProjectInfo(key);
			if (!AbstractApplication.GetApplicationStorage().canAccessProject(
					proj.GetProjectName()))
			{
				continue;
			}
			
			ProjectEntry pe = new ProjectEntry(proj.GetProjectName(), list.ContainsProject(proj));
			entries.add(pe);
		}
		Collections.sort(entries, entryComparator);
		projectList.setListData(entries);
		projectList.revalidate();
	}

	private void reloadProjectLists(boolean first)
	{
		// -10 marks "no previous selection". It stays -10 on the first load, and also when nothing
		// was selected before.
		int oldValueId = -10;
		if (!first)
		{
			Object listObj = templateCombo.getSelectedItem();
			if (listObj != null)
			{
				oldValueId = ((ProjectList) listObj).GetId();
			}
		}

		templateCombo.removeAllItems();
		ProjectListResultSet set = AbstractApplication.GetApplicationStorage().getProjectList();
		Vector lists = new Vector();
		for (Object key : set.GetKeys())
		{
			lists.add(set.GetValue(key));
		}
		// Lists are ordered by MultipleProjectPanel's comparator before being added, so the
		// indices below refer to that order.
		Collections.sort(lists, new MultipleProjectPanel.ProjectListComparator());

		int toSelect = -1;
		for (int i = 0; i < lists.size(); i++)
		{
			ProjectList list = (ProjectList) lists.elementAt(i);
			// On the first load the schedule's stored list id picks the item; on later loads the
			// previously selected id does. With first=false the first branch is never taken.
			if( first && list.GetId() == settings.getSchedule().getProjectListId()) {
				toSelect = i;
			}
			else if (oldValueId != -10)
			{
				if (list.GetId() == oldValueId)
				{
					toSelect = i;
				}
			}

			templateCombo.addItem(list);
		}

		// With no match the index stays -1, and the combo keeps whatever selection adding the
		// items left.
		if (toSelect != -1)
		{
			templateCombo.setSelectedIndex(toSelect);
		}

		templateCombo.revalidate();
	}

	/**
	 * One panel is reused for every row. It shows the entry's flag and name on the list
	 * background, ignores isSelected and focus, and greys out with the list. Nothing in this
	 * renderer writes the flag back to the entry.
	 */
	class ProjectCellRenderer implements ListCellRenderer
	{
		private JPanel		panel;
		private JCheckBox	checkBox;
		private JLabel		nameLabel;

		public ProjectCellRenderer()
		{
			panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
			checkBox = new JCheckBox();
			checkBox.setOpaque(false);

			nameLabel = new JLabel();
			nameLabel.setOpaque(false);

			panel.setBackground(listBackground);
			panel.add(checkBox);
			panel.add(nameLabel);
		}

		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus)
		{
			ProjectEntry entry = (ProjectEntry) value;
			checkBox.setSelected(entry.selected);
			checkBox.setBackground(listBackground);

			nameLabel.setText(entry.name);
			nameLabel.setBackground(listBackground);
			checkBox.setEnabled(list.isEnabled());
			nameLabel.setEnabled(list.isEnabled());
			return panel;
		}
	}

	/**
	 * A project name plus whether the chosen list contains that project. toString returns the
	 * name, which the comparator sorts on.
	 */
	static class ProjectEntry
	{
		boolean	selected;
		String	name;

		public ProjectEntry(String name, boolean selected)
		{
			this.selected = selected;
			this.name = name;
		}

		public String toString()
		{
			return name;
		}
	}

	static class ProjectEntryComparator implements Comparator
	{
		public ProjectEntryComparator()
		{
		}

		public int compare(Object o1, Object o2)
		{
			ProjectEntry pe1 = (ProjectEntry) o1;
			ProjectEntry pe2 = (ProjectEntry) o2;

			// The same reference compares equal and null sorts first; otherwise names compare
			// ignoring case, so "alpha" comes before "Beta".
			if (pe1 == pe2)
			{
				return 0;
			}
			if (pe1 == null)
			{
				return -1;
			}
			if (pe2 == null)
			{
				return 1;
			}

			return pe1.toString().compareToIgnoreCase(pe2.toString());
		}

	}

	@Override
	public LinkList getHelpContext() {
		// Built on the first call and returned from the cache afterwards.
		if (contextHelpTopic != null) {
			return contextHelpTopic;
		}
		contextHelpTopic = new LinkList();
		contextHelpTopic.addLink(ContextHelpCatalog.getContextHelp("scheduler-projectlist", null));
		return contextHelpTopic;
	}
}
