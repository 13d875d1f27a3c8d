package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.data.ProjectList;
import com.evdevel.project.ProjectInformation;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.resultset.ProjectListResultSet;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.settings2.ScheduleTemplate;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;
import com.evdevel.util.SimpleFilterPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;

/**
 * Dialog which allows users to manage the project list that will be used for
 * scheduler project list operations. It's similar to the project manager but
 * will also handle the logic involved with project lists
 */
public class ProjectListManager extends EscapeDialog {

	/** The table that shows the projects */
	private ProjectsTable mPrjs;

	private AbstractProjectsTableModel mPrjsModel;

	/** The plain table that is used to display the projects */
	private JTable mPrjsTable;

	/**
	 * The combo that holds the list of project lists from which the project table
	 * will show projects
	 */
	private JComboBox mProjectListCombo;

	/** Buttons for managing the project list combo */
	private JButton mNew, mEdit, mDelete, mRename, mDuplicate;

	private JFrame mParentFrame;

	private ProjectResultSet mProjectResultSet;

	private ProjectList mDefaultProjectList;

	private int mDefaultProjectListIndex = -1;

	/** The comparator that will be used to order the project lists in the combo */
	private Comparator mProjectListComparator = new ProjectNameComparator();

	/** The filter pane for filtering projects */
	private SimpleFilterPane mFilterPane;

	/**
	 * Construct with the parent frame
	 * 
	 * @param parent
	 *          the parent frame
	 * @param rs
	 *          the project result set, must not be null
	 */
	public ProjectListManager(JFrame parent, ProjectResultSet rs) {
		super(parent, LocalizedStrings.getString(
				AbstractApplication.getResourceBundle(), "manage.project.list"), true);
		mParentFrame = parent;
		mProjectResultSet = rs;

		// Checked after the super call, since Java requires the superclass constructor to run
		// first.
		if (mProjectResultSet == null) {
			throw new IllegalArgumentException("The project result set cannot be null!");
		}
	}

	/**
	 * Shows the dialog
	 */
	public void Show() {
		BuildPanel();

		// if there are no project lists, let the user create one first
		if (mProjectListCombo.getItemCount() == 0) {
			// The dialog is expected to block until it closes, so the refill that follows sees any
			// list the user created.
			new AddProjectListDialog(this, null);
			FillProjectListCombo();
			// If the user still created no list, the dialog is never shown.
			if (mProjectListCombo.getItemCount() == 0) {
				return;
			}
		}

		setSize(400, 300);
		setLocationRelativeTo(mParentFrame);

		// The saved index is checked against the current item count before use, since it was
		// computed during an earlier fill.
		if (mDefaultProjectListIndex >= 0
				&& mDefaultProjectListIndex < mProjectListCombo.getItemCount()) {
			mProjectListCombo.setSelectedIndex(mDefaultProjectListIndex);
		}

		setVisible(true);
	}

	/**
	 * Sets the default project list selected
	 */
	public void SetProjectList(ProjectList prjList) {
		mDefaultProjectList = prjList;
	}

	ProjectResultSet GetProjectResultSet() {
		return mProjectResultSet;
	}

	/**
	 * Asks the user to enter the name of a project list
	 * 
	 * @param defaultName
	 *          the name that should be presented when the user is requested a name
	 * @return the new name of the project list or null if the user cancelled the
	 *         name enter
	 */
	String GetNewProjectListName(String defaultName) {
		String prjListName = JOptionPane.showInputDialog(ProjectListManager.this,
				LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
						"prj.list.name"), defaultName);

		// user canceled
		if (prjListName == null) {
			return null;
		}

		// check for empty and duplicates
		if (prjListName.trim().length() == 0) {
			JOptionPane.showMessageDialog(
					ProjectListManager.this,
					LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
							"prj.list.name.empty"),
					LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
							"warning"), JOptionPane.WARNING_MESSAGE);
			// Repeats the prompt after the warning; each invalid entry adds one recursive call
			// until the user enters a valid name or cancels.
			return (GetNewProjectListName(defaultName));
		}

		// Checks the trimmed name, so a name differing only by surrounding spaces counts as a
		// duplicate.
		if (AbstractApplication.GetApplicationStorage().hasProjectList(
				prjListName.trim())) {
			JOptionPane.showMessageDialog(
					ProjectListManager.this,
					LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
							"prj.list.name.duplicate"),
					LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
							"warning"), JOptionPane.WARNING_MESSAGE);
			return (GetNewProjectListName(defaultName));
		}

		return (prjListName.trim());
	}

	/**
	 * Builds the entire GUI used to manage user projects
	 */
	private void BuildPanel() {
		final JPanel content = (JPanel) getContentPane();
		content.setLayout(new BorderLayout(3, 3));
		content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// build top pane which is used for project list selection
		JPanel prjListPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));

		prjListPanel.add(new JLabel(LocalizedStrings.getString(
				AbstractApplication.getResourceBundle(), "prj.list")
				+ ":"));

		mProjectListCombo = new JCombo();

		mNew = new JButton(LocalizedStrings.getString(
				AbstractApplication.getResourceBundle(), "manager.button.new"));
		mEdit = new JButton(LocalizedStrings.getString(
				AbstractApplication.getResourceBundle(), "button.edit"));
		mDelete = new JButton(LocalizedStrings.getString(
				AbstractApplication.getResourceBundle(), "manager.button.delete"));
		mRename = new JButton(LocalizedStrings.getString(
				AbstractApplication.getResourceBundle(), "button.rename"));
		mDuplicate = new JButton(LocalizedStrings.getString(
				AbstractApplication.getResourceBundle(), "button.copy"));

		mFilterPane = new FilterPane();

		// build the selected project table
		mPrjsModel = new AbstractProjectsTableModel() {
			@Override
			public Comparator GetComparator() {
				return null;
			}
		};
		mPrjs = new SelectedProjectsTable(mPrjsModel);
		mPrjsTable = mPrjs.getTable();
		mPrjsTable.setFocusable(false);

		mProjectListCombo.addItemListener(new ItemListener() {
			/**
			 * Fill the projects table with the new project list
			 */
			public void itemStateChanged(ItemEvent e) {
				// A selection change fires a DESELECTED event for the old item and a SELECTED
				// event for the new one; only the SELECTED one refreshes the table.
				if (e.getStateChange() == ItemEvent.DESELECTED) {
					return;
				}

				Object obj = mProjectListCombo.getSelectedItem();
				if (obj == null) {
					return;
				}

				ProjectList prjList = (ProjectList) obj;

				// the "all projects" list (id -2) cannot be edited, deleted or renamed
				EnableButtons(prjList.GetId() != -2);
				DescribeList(prjList);
			}
		});

		mProjectListCombo.setRenderer(new ProjectListRender());

		FillProjectListCombo();

		prjListPanel.add(mProjectListCombo);

		// put together out combo and filter pane
		JPanel labelProjectPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		labelProjectPanel.add(mFilterPane);

		// Adding the first item auto-selects it, but the listener may have fired before the table
		// was ready, so the table is filled explicitly here.
		if (mProjectListCombo.getSelectedItem() != null) {
			// describe the first project table on dialog start
			DescribeList((ProjectList) mProjectListCombo.getSelectedItem());
		}

		JPanel projectPanel = new JPanel(new BorderLayout(0, 3));
		projectPanel.add(labelProjectPanel, BorderLayout.NORTH);
		projectPanel.add(new CustomScrollPane(mPrjsTable), BorderLayout.CENTER);

		content.add(prjListPanel, BorderLayout.NORTH);
		content.add(projectPanel, BorderLayout.CENTER);
		content.add(BuildButtonsPanel(), BorderLayout.EAST);
		content.add(GetOkCancelPanel(), BorderLayout.SOUTH);
	}

	/**
	 * Enable the management buttons right pane of this dialog. The "Duplicate..." &
	 * "New..." should be enabled all the time
	 * 
	 * @param enabled
	 *          whether the edit, delete and rename buttons are enabled
	 */
	private void EnableButtons(boolean enabled) {
		if (mEdit != null) {
			mEdit.setEnabled(enabled);
		}

		if (mDelete != null) {
			mDelete.setEnabled(enabled);
		}

		if (mRename != null) {
			mRename.setEnabled(enabled);
		}
	}

	/**
	 * The panel holding the close button
	 * 
	 * @return JPanel
	 */
	private JPanel GetOkCancelPanel() {
		JPanel rightPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 3, 3));
		JButton closeButton = new JButton(LocalizedStrings.getString(
				AbstractApplication.getResourceBundle(), "button.close"));

		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				setVisible(false);
			}
		});

		rightPanel.add(closeButton);

		return rightPanel;
	}

	/**
	 * Create the right pane panel which contains managing buttons
	 */
	private JPanel BuildButtonsPanel() {
		// build the panel that contains the buttons
		final JPanel buttonsPanel = new JPanel(new GridLayout(5, 1, 3, 3));

		// now set the listeners
		mNew.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int oldSelIndex = mProjectListCombo.getSelectedIndex();
				new AddProjectListDialog(ProjectListManager.this, null);
				FillProjectListCombo();
				// The earlier index is restored only if it is still in range; after sorting it may
				// point to a different list.
				if (oldSelIndex >= 0 && oldSelIndex < mProjectListCombo.getItemCount()) {
					mProjectListCombo.setSelectedIndex(oldSelIndex);
				}
			}
		});

		mEdit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!CheckForEditOrDelete()) {
					return;
				}

				int oldSelIndex = mProjectListCombo.getSelectedIndex();
				new AddProjectListDialog(ProjectListManager.this,
						(ProjectList) mProjectListCombo.getSelectedItem());
				FillProjectListCombo();
				if (oldSelIndex >= 0 && oldSelIndex < mProjectListCombo.getItemCount()) {
					mProjectListCombo.setSelectedIndex(oldSelIndex);
				}
			}
		});

		mDelete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!CheckForEditOrDelete()) {
					return;
				}

				ProjectList prjListToDel = (ProjectList) mProjectListCombo.getSelectedItem();
				if (prjListToDel == null) {
					return;
				}

				// present user with a confirmation question
				int conf = JOptionPane.showConfirmDialog(
						ProjectListManager.this,
						LocalizedStrings.format(
								AbstractApplication.getResourceBundle(), "prj.list.del.conf",
								prjListToDel.GetName()),
						LocalizedStrings.getString(
								AbstractApplication.getResourceBundle(), "warning"),
						JOptionPane.YES_NO_OPTION);

				if (conf != JOptionPane.YES_OPTION) {
					return;
				}

				// remove project list from db
				AbstractApplication.GetApplicationStorage()
						.deleteProjectListById(prjListToDel.GetId());

				// if we had a project list with valid id delete any tasks that work on
				// that project list
				if (prjListToDel.GetId() >= 0) {
					DeleteProjectListTasks(prjListToDel.GetId());
				}

				FillProjectListCombo();

				// if the combo was not totally emptied, set the first list selected
				if (mProjectListCombo.getItemCount() > 0) {
					mProjectListCombo.setSelectedIndex(0);
				}

				// nothing to manage anymore
				else {
					// Closes the dialog when the last list has been deleted, since the table and
					// the buttons need a selected list.
					setVisible(false);
				}
			}
		});

		mRename.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!CheckForEditOrDelete()) {
					return;
				}

				ProjectList prjListToRen = (ProjectList) mProjectListCombo.getSelectedItem();
				if (prjListToRen == null) {
					return;
				}

				String newName = GetNewProjectListName(prjListToRen.GetName());
				if (newName == null) {
					return;
				}

				// if we're on windows then ask the user for a confirmation
				if (OsDetector.isWindows()) {
					int conf = JOptionPane.showConfirmDialog(
							AbstractUserInterface.GetMainFrame(),
							LocalizedStrings.getString(
									AbstractApplication.getResourceBundle(),
									"sch.ren.prjlist"),
							LocalizedStrings.getString(
									AbstractApplication.getResourceBundle(), "warning"),
							JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
					if (conf != JOptionPane.YES_OPTION) {
						return;
					}

					// remove the tasks of the project list before renaming it
					if (prjListToRen.GetId() >= 0) {
						DeleteProjectListTasks(prjListToRen.GetId());
					}
				}

				prjListToRen.SetName(newName);
				AbstractApplication.GetApplicationStorage().saveProjectList(
						prjListToRen);
				FillProjectListCombo();

				// reinsert the tasks for the renamed project list if it's not the "All
				// projects" one
				if (prjListToRen.GetId() >= 0) {
					AddProjectListTasks(prjListToRen.GetId());
				}

				if (mProjectListCombo.getItemCount() > 0) {
					mProjectListCombo.setSelectedIndex(0);
				}
			}
		});

		mDuplicate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!CheckForEditOrDelete()) {
					return;
				}

				ProjectList prjListToCopy = (ProjectList) mProjectListCombo.getSelectedItem();
				if (prjListToCopy == null) {
					return;
				}

				String newName = GetNewProjectListName(prjListToCopy.GetName() + " - Copy");
				if (newName == null) {
					return;
				}

				ProjectList newPrjList = null;

				// duplicate "All projects" project list
				if (prjListToCopy.GetId() == -2) {
					// The "all projects" list (id -2) is copied into a new list with id -1,
					// holding a fresh set of its projects.
					newPrjList = new ProjectList(newName, -1, new HashSet(prjListToCopy.GetProjects()));
				}
				// user defined list
				else {
					// A user list is copied by reusing the selected object itself: its name
					// changes and its id becomes -1, so saving it creates a new list. The combo is
					// refilled right after, so the stale object is not shown.
					newPrjList = prjListToCopy;
					newPrjList.SetName(newName);
					newPrjList.SetId(-1);
				}

				AbstractApplication.GetApplicationStorage().saveProjectList(
						newPrjList);
				FillProjectListCombo();
				if (mProjectListCombo.getItemCount() > 0) {
					mProjectListCombo.setSelectedIndex(0);
				}
			}
		});

		buttonsPanel.add(mNew);
		buttonsPanel.add(mEdit);
		buttonsPanel.add(mDelete);
		buttonsPanel.add(mRename);
		buttonsPanel.add(mDuplicate);

		JPanel leftPanel = new JPanel(new BorderLayout(3, 3));
		leftPanel.add(buttonsPanel, BorderLayout.NORTH);

		return leftPanel;
	}

	/**
	 * Fill the combo that holds all the project lists from the application db
	 */
	private void FillProjectListCombo() {
		// Removing every item fires selection events, so the listener can run with a null
		// selection; it returns early on null.
		mProjectListCombo.removeAllItems();

		ProjectListResultSet rs = AbstractApplication.GetApplicationStorage().refreshProjectList(true);
		Set vals = rs.GetKeys();

		Vector projectLists = new Vector();
		for (Iterator iter = vals.iterator(); iter.hasNext();) {
			Object key = iter.next();
			ProjectList curPrjList = (ProjectList) rs.GetValue(key);
			projectLists.add(curPrjList);
		}

		// Sorting by name, ignoring case, means combo indexes do not follow storage order, so an
		// index saved before a refill may point to a different list afterwards.
		Collections.sort(projectLists, mProjectListComparator);

		// remember the index of the default project list
		for (int i = 0; i < projectLists.size(); ++i) {
			if (mDefaultProjectList != null) {
				// Matching is by id, so a default list that was renamed is still found; if several
				// lists share the id, the last one in sorted order wins.
				if (((ProjectList) projectLists.elementAt(i)).GetId() == mDefaultProjectList.GetId()) {
					// The index is left unchanged when no list matches, so a stale index from an
					// earlier fill can survive; Show() checks it against the item count before
					// using it.
					mDefaultProjectListIndex = i;
				}
			}
			mProjectListCombo.addItem(projectLists.elementAt(i));
		}

		mProjectListCombo.revalidate();
	}

	/**
	 * Fill the projects table only with those projects that are in the selected
	 * project list
	 * 
	 * @param prjList
	 *          the project list to show
	 */
	private void DescribeList(ProjectList prjList) {
		ArrayList projects = prjList.GetProjects();
		Vector selectedData = new Vector();

		for (Iterator iter = projects.iterator(); iter.hasNext();) {
			ProjectListElement prjEl = (ProjectListElement) iter.next();
			ProjectInformation prj = prjEl.GetProjectInformation();

			// filter by the filter pane
			if (prj == null || !ProjectMatchesFilter(prj)) {
				continue;
			}

			// A project is listed only if it still exists in storage, so rows for removed projects
			// are silently dropped.
			if (AbstractApplication.GetApplicationStorage().getAvailableProjectNames().contains(prj.GetProjectName())) {
				selectedData.add(new ProjectsTable.ProjectRow(prj.GetProjectName(),
						prj.GetProjectId(), -1, prj.GetLastUpdateDate()));
			}
		}

		// show into the dialog
		mPrjsModel.SetData(selectedData);
	}

	/**
	 * Checks if the passed project matches the filter pane filter
	 * 
	 * @param prj
	 *          the project to check
	 * @return true if the filter is empty or the project name contains it
	 */
	private boolean ProjectMatchesFilter(ProjectInformation prj) {
		String filterText = mFilterPane.GetFilterText();
		if (filterText.length() == 0) {
			return true;
		}

		// Matches a substring anywhere in the name, ignoring case; for example, filter "app"
		// matches "MyApplication".
		if (prj.GetProjectName().toLowerCase().indexOf(filterText.toLowerCase()) != -1) {
			return true;
		}

		return false;
	}

	/**
	 * We can only edit or delete those project lists that show all projects
	 * part of them
	 * 
	 * @return true if the table shows all the projects of the selected list
	 */
	private boolean CanEditOrDeleteList() {
		ProjectList currentPrjList = (ProjectList) mProjectListCombo.getSelectedItem();

		// if the projects from the database don't match the items from the table
		// it's the case of a filter
		if (mPrjsTable.getModel().getRowCount() != currentPrjList.GetProjects().size()) {
			return false;
		}

		return true;
	}

	/**
	 * See if the project list can be modified
	 * 
	 * @return true if we can delete or edit the list, false otherwise
	 */
	public boolean CheckForEditOrDelete() {
		boolean canEditOrDel = CanEditOrDeleteList();
		if (!canEditOrDel) {
			JOptionPane.showMessageDialog(
					ProjectListManager.this,
					LocalizedStrings.getString(
							AbstractApplication.getResourceBundle(),
							"prj.list.cannotedit"),
					LocalizedStrings.getString(
							AbstractApplication.getResourceBundle(), "warning"),
					JOptionPane.WARNING_MESSAGE);
		}

		return canEditOrDel;
	}

	/**
	 * Delete all the scheduler tasks that are using the project list whose id is
	 * the one passed to this method
	 * 
	 * @param prjListId
	 *          the id of the project list
	 */
	public void DeleteProjectListTasks(int prjListId) {		
		ScheduleTemplate curTaskDetails = null;
		ArrayList schedulers = new ArrayList();
		AbstractApplication.LoadProjectSchedulers(schedulers,
				-1, true, AbstractApplication
						.GetApplicationStorage());

		for (Iterator iter = schedulers.iterator(); iter.hasNext();) {
			curTaskDetails = (ScheduleTemplate) iter.next();

			if (curTaskDetails == null) {
				continue;
			}

			if (curTaskDetails.getProjectListId() == prjListId) {

				// The task is written back to storage only when updateIn reports success.
				if (curTaskDetails.updateIn(AbstractApplication
						.GetApplicationStorage())) {
					AbstractApplication.GetApplicationStorage().updateSchedulerTemplate(
							curTaskDetails);
				}
			}
		}
	}

	/**
	 * Add a project list task for every schedule of the project list ~ prjListId
	 * that is passed
	 * 
	 * @param prjListId
	 *          the id of the project list
	 */
	public void AddProjectListTasks(int prjListId) {
		ScheduleTemplate curTaskDetails = null;
		ArrayList schedulers = new ArrayList();
		AbstractApplication.LoadProjectSchedulers(schedulers,
				-1, true, AbstractApplication
						.GetApplicationStorage());

		for (Iterator iter = schedulers.iterator(); iter.hasNext();) {
			curTaskDetails = (ScheduleTemplate) iter.next();

			if (curTaskDetails == null) {
				continue;
			}

			// Only enabled tasks for the list are inserted again; disabled ones stay as they are.
			if (curTaskDetails.isEnabled()
					&& curTaskDetails.getProjectListId() == prjListId) {
				curTaskDetails.insertInto(AbstractApplication
						.GetApplicationStorage());
			}
		}
	}

	/**
	 * Filter by project name pane
	 */
	class FilterPane extends SimpleFilterPane {
		/**
		 * Create the SimpleFilterPane with the application resource bundle
		 */
		public FilterPane() {
			super(true, AbstractApplication.getResourceBundle());
		}

		@Override
		public void FilterData() {
			Object obj = mProjectListCombo.getSelectedItem();
			if (obj == null) {
				return;
			}

			ProjectList prjList = (ProjectList) obj;
			DescribeList(prjList);
		}
	}

	/**
	 * A list renderer that never paints cells as selected or focused
	 */
	static class ListRender extends DefaultListCellRenderer {

		@Override
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			// Always passes false for selected and focus, so no cell is ever highlighted.
			return super.getListCellRendererComponent(list, value, index, false,
					false);
		}
	}

	/**
	 * Holds the name and id of an item and whether it's checked or not
	 */
	static class CheckableItem {

		private String name;

		private int id;

		private boolean selected;

		/**
		 * Create a checkable item out of the passed arguments
		 * 
		 * @param name
		 *          the name of the item
		 * @param id
		 *          the id of the item
		 * @param select
		 *          if it's checked or not
		 */
		public CheckableItem(String name, int id, boolean select) {
			this.name = name;
			this.id = id;
			this.selected = select;
		}

		/**
		 * Get the id of the item
		 * 
		 * @return the id held by this item
		 */
		public int getId() {
			return id;
		}

		/**
		 * Set if the item is selected or not
		 * 
		 * @param selected
		 *          if the item is selected or not
		 */
		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		/**
		 * States if the item is selected
		 * 
		 * @return true if the item is selected, false otherwise
		 */
		public boolean isSelected() {
			return (this.selected);
		}

		/**
		 * Get the item's name
		 * 
		 * @return the item's name
		 */
		public String getName() {
			return (this.name);
		}
	}

	/**
	 * The mouse listener which toggles the checked state of the clicked item
	 */
	static class CheckToggleAdapter extends MouseAdapter {

		@Override
		public void mousePressed(MouseEvent e) {
			JList list = (JList) e.getSource();

			if (!list.isEnabled()) {
				return;
			}

			int index = list.locationToIndex(e.getPoint());

			// A click outside any item returns -1 and is ignored.
			if (index == -1) {
				return;
			}

			CheckableItem item = (CheckableItem) list.getModel().getElementAt(
					index);
			// Flips the item's checked state in place; repaint is needed because the model does
			// not fire a change event.
			item.selected = !item.selected;
			list.repaint();
		}
	}

	/**
	 * Orders project lists by name, ignoring case
	 */
	public static class ProjectNameComparator implements Comparator {
		public int compareByName(ProjectList firstList,
				ProjectList anotherFirstList) {
			return (firstList.GetName().compareToIgnoreCase(
					anotherFirstList.GetName()));
		}

		public int compare(Object o1, Object o2) {
			return compareByName((ProjectList) o1, (ProjectList) o2);
		}
	}

	/**
	 * The renderer for the project list combo
	 */
	public static class ProjectListRender extends DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			Component c = super.getListCellRendererComponent(list, value, index,
					isSelected, cellHasFocus);

			ProjectList proj = (ProjectList) value;

			if (proj != null) {
				setText(proj.GetName());
			}

			return c;
		}
	}
}
