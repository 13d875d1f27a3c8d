/*
 * Lets the user choose which projects belong to a project category, creating the category when
 * none is given, and optionally edit its description. Building the dialog also shows it: a combo
 * of project lists sorted by name, a checkbox list of the chosen list's projects, selection
 * buttons, and OK/Cancel. Every checkbox change is copied into one shared set of chosen projects,
 * whether it comes from a click, a select button or a list switch, so choices made under different
 * project lists are kept together. OK turns that set into the category's project list and hands
 * the category to ProjectManagerUI.saveCategory; Cancel only hides the window.
 */
package com.evdevel.ui.projectmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.data.ProjectCategory;
import com.evdevel.data.ProjectList;
import com.evdevel.project.ProjectInformation;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.ProjectListManager;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.border.BevelBorder;

public class EditProjectCategoriesDialog extends EscapeDialog {
	/**
	 * Category being edited. When creating, this is a blank one with id -1; it is the object
	 * passed to saveCategory and returned by GetProjectCategory.
	 */
	private ProjectCategory mProjectCategory;
	/**
	 * Projects currently chosen, seeded from the category's own list. Rows of the shown list are
	 * synced into it, while entries for projects not shown are left as they are.
	 */
	private HashSet mSelectedProjects;
	private ProjectManagerUI mProjectManagerUI;

	public ProjectCategory GetProjectCategory() {
		return mProjectCategory;
	}

	public EditProjectCategoriesDialog(ProjectManagerUI projectManagerUI,
			JTextPane descTextPane, JFrame parentFrame, ProjectCategory projectCategory) {
		// The title key depends on whether a category was passed. mStrBundle must be static
		// because an instance field cannot be read inside the super call.
		super(parentFrame, LocalizedStrings.getString(mStrBundle,
				(projectCategory == null ? "new.prj.categories" : "edit")
				), true);
		Init(projectManagerUI, projectCategory, parentFrame, descTextPane);
	}

	public EditProjectCategoriesDialog(ProjectManagerUI projectManagerUI,
			JTextPane descTextPane, JDialog parentDialog, ProjectCategory projectCategory) {
		// Same as the frame constructor except that the owner is a dialog, which later decides how
		// the description editor is parented.
		super(parentDialog, LocalizedStrings.getString(mStrBundle,
				(projectCategory == null ? "new.prj.categories" : "edit")
				), true);
		Init(projectManagerUI, projectCategory, parentDialog, descTextPane);
	}
	
	private void Init(ProjectManagerUI projectManagerUI, ProjectCategory projectCategory,
			Window parentWindow, JTextPane descTextPane) {
		// With a null category a blank one is used; its name is asked for when saving.
		boolean isNew = projectCategory == null;
		if(projectCategory == null)
			projectCategory = new ProjectCategory(-1, "", "", new ArrayList());
		
		mProjectManagerUI = projectManagerUI;
		
		// Only an existing category's name is appended to the title.
		if (!isNew)
			setTitle(getTitle() + ": " + projectCategory.GetName());

		mProjectCategory = projectCategory;
		mParentWindow = parentWindow;

		mDescTextPane = descTextPane;
		
		// Must be set before BuildDialog, because filling the project list combo sorts with it.
		mProjectListComparator = new ProjectListManager.ProjectNameComparator();

		// A set, so a project already in the category, or ticked again under another list, is held
		// only once.
		mSelectedProjects = new HashSet();
		ArrayList selectedProjects = mProjectCategory.GetProjects();
		if (selectedProjects != null)
			mSelectedProjects.addAll(selectedProjects);

		// BuildDialog relies on every field set above; the window is sized, centred on its parent
		// and shown only after all content exists.
		BuildDialog();

		setSize(400, 300);
		setLocationRelativeTo(parentWindow);
		setVisible(true);
	}

	private JPanel BuildProjectListComboPanel() {
		JPanel projectListPanel = new JPanel(new GridBagLayout());

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridy = 0;
		constraints.gridx = 0;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(4, 4, 4, 4);

		projectListPanel.add(new JLabel(LocalizedStrings.getString(mStrBundle,
				"prj.list")
				+ ":"), constraints);

		mProjectListCombo = new JCombo();
		mProjectListCombo.setRenderer(new ProjectListManager.ProjectListRender());

		// Filled before the item listener below is attached. Adding the first item to an empty
		// combo selects it and fires a selection event, which would otherwise reach mProjectsJList
		// before BuildDialog has created it.
		FillProjectListCombo();

		constraints.weightx = 2;
		++constraints.gridx;
		projectListPanel.add(mProjectListCombo, constraints);

		// add listener to select different lists
		mProjectListCombo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent arg0) {
				// Switching lists fires DESELECTED for the old item and SELECTED for the new one;
				// only the latter is handled, so the rows are rebuilt once.
				if (arg0.getStateChange() == ItemEvent.DESELECTED)
					return;

				// get selected list
				Object selectedObj = mProjectListCombo.getSelectedItem();
				if (selectedObj == null)
					return;

				ProjectList projectList = (ProjectList) selectedObj;
				mProjectsJList.setListData(mProjectManagerUI.buildProjectEntries(projectList,
						mProjectCategory));
				// The new rows' checkmarks are folded into the shared set so it matches what the
				// list shows.
				AddSelectedProjects(mProjectsJList);
			}
		});

		return projectListPanel;
	}/*END BuildProjectListComboPanel*/

	/**
	 * Walks every row of the shown list and mirrors its checkbox into mSelectedProjects: checked
	 * rows add their project and unchecked rows remove it. Each row's index is resolved through
	 * getProjectInformationAt, passing true for the first row and false for every later one.
	 * Projects not in the shown list are never touched, so choices made under another list survive
	 * a switch.
	 */
	private void AddSelectedProjects(JList projectsJList) {
		ListModel model = projectsJList.getModel();
		boolean disabled = true;
		for (int i = 0; i < model.getSize(); i++) {
			ProjectRow projectRow = (ProjectRow) model.getElementAt(i);
			ProjectInformation projectInformation = mProjectManagerUI.getProjectInformationAt(disabled, projectRow.index);
			if (disabled)
				disabled = false;

			if (projectRow.selected)
				// add project
				mSelectedProjects.add(projectInformation);
			else
				// remove if unselected
				mSelectedProjects.remove(projectInformation);
		}/*END for (int i = 0; i < model.getSize(); i++)*/
	}

	private void BuildDialog() {
		JPanel contents = (JPanel) getContentPane();
		contents.setLayout(new BorderLayout(3, 3));
		contents.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		contents.add(BuildProjectListComboPanel(), BorderLayout.NORTH);
		
		// Created after the combo panel, whose listener refers to it, and before rows are loaded
		// from the combo's current item.
		mProjectsJList = new JList();
		mProjectsJList.setCellRenderer(new ProjectRowRenderer());

		// add a mouse listener to handle changing selection
		mProjectsJList.addMouseListener(new ProjectClickListener());

		// get background color
		mBackColor = mProjectsJList.getBackground();

		ProjectList list = (ProjectList) mProjectListCombo.getSelectedItem();
		mProjectsJList.setListData(mProjectManagerUI.buildProjectEntries(list,
				mProjectCategory));

		AddSelectedProjects(mProjectsJList);

		contents.add(new JScrollPane(mProjectsJList), BorderLayout.CENTER);
		contents.add(BuildButtons(), BorderLayout.EAST);
		contents.add(GetActionButtons(), BorderLayout.SOUTH);
	}

	private JPanel GetActionButtons() {
		JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 3, 3));
		JButton okButton = new JButton(AbstractUserInterface.okLabel);
		JButton cancelButton = new JButton(AbstractUserInterface.cancelLabel);

		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Saving runs first; the dialog is hidden even when the save returns early because
				// no name was entered.
				SaveProjectCategory();
				setVisible(false);
			}
		});
		
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Discards the project choices, but a description already confirmed in the
				// description editor has been written to the category.
				setVisible(false);
			}
		});

		buttonsPanel.add(okButton);
		buttonsPanel.add(cancelButton);
		
		return buttonsPanel;
	}/*END GetActionButtons*/

	/**
	 * Builds the category's final project list from mSelectedProjects and passes the category to
	 * saveCategory. A category with an empty name, which a new one always has, first asks for a
	 * name, and nothing is saved if askCategoryName returns null. A named category instead has its
	 * project list cleared, so the set replaces that list rather than adding to it.
	 */
	private void SaveProjectCategory() {
		if(mProjectCategory == null || mProjectCategory.GetName().length() == 0) {
			String name = mProjectManagerUI.askCategoryName(this, null);
			if (name == null)
				return;

			if (mProjectCategory == null)
				mProjectCategory = new ProjectCategory(-1, name, "", new ArrayList());
			else
				mProjectCategory.SetName(name);
		}
		else
			mProjectCategory.GetProjects().clear();

		// HashSet order is unspecified, so projects are added to the category in no particular
		// order.
		Iterator projects = mSelectedProjects.iterator();
		
		while (projects.hasNext()) {
			ProjectInformation pi = (ProjectInformation) projects.next();
			mProjectCategory.AddProject(pi);
		}

		mProjectManagerUI.saveCategory(mProjectCategory);
	}

	private JPanel BuildButtons() {
		mSelectAll = new JButton(LocalizedStrings.getString(mStrBundle,
				"sel.all"));
		mSelectNone = new JButton(LocalizedStrings.getString(mStrBundle,
				"sel.none"));
		mInvert = new JButton(LocalizedStrings.getString(mStrBundle,
				"sel.invert"));
		mEditDescription = new JButton(LocalizedStrings.getString(mStrBundle,
		"edit.category.description"));

		mSelectAll.addActionListener(new SelectListener(true));
		mSelectNone.addActionListener(new SelectListener(false));
		mInvert.addActionListener(new InvertListener());
		mEditDescription.addActionListener(new EditDescriptionListener());

		// Four rows, one per button. Placing the grid at NORTH of a BorderLayout keeps the buttons
		// at their preferred height instead of stretching them down the side.
		JPanel gridPanel = new JPanel(new GridLayout(4, 1, 3, 3));
		gridPanel.add(mSelectAll);
		gridPanel.add(mSelectNone);
		gridPanel.add(mInvert);
		gridPanel.add(mEditDescription);

		JPanel buttonPanel = new JPanel(new BorderLayout());
		buttonPanel.add(gridPanel, BorderLayout.NORTH);
		return buttonPanel;
	}

	/**
	 * Checks or unchecks every selectable row, and disabled rows keep their state. Rows are
	 * changed in place without notifying the list model, so the set is resynced and the list
	 * repainted by hand.
	 */
	private void SelectAll(boolean select) {
		for (int i = 0; i < mProjectsJList.getModel().getSize(); i++) {
			ProjectRow projectRow = (ProjectRow) mProjectsJList.getModel()
					.getElementAt(i);
			if (projectRow.selectable)
				projectRow.selected = select;
		}

		AddSelectedProjects(mProjectsJList);
		mProjectsJList.repaint();
	}

	/**
	 * Flips each selectable row. For example, three selectable rows that are checked, unchecked
	 * and checked become unchecked, checked and unchecked.
	 */
	private void InvertSelection() {
		for (int i = 0; i < mProjectsJList.getModel().getSize(); i++) {
			ProjectRow projectRow = (ProjectRow) mProjectsJList.getModel()
					.getElementAt(i);
			if (projectRow.selectable)
				projectRow.selected = !projectRow.selected;
		}

		AddSelectedProjects(mProjectsJList);
		mProjectsJList.repaint();
	}

	private void FillProjectListCombo() {
		// Cleared first, so refilling never duplicates entries.
		mProjectListCombo.removeAllItems();
		ArrayList projectLists = mProjectManagerUI.getSortedProjectLists(mProjectListComparator);
		for (int i = 0; i < projectLists.size(); i++)
			mProjectListCombo.addItem(projectLists.get(i));

		mProjectListCombo.revalidate();
	}

	private JList mProjectsJList;
	private JComboBox mProjectListCombo;
	private Color mBackColor;
	private JButton mSelectAll, mSelectNone, mInvert, mEditDescription;

	private static final ResourceBundle mStrBundle = AbstractApplication.getResourceBundle();

	/**
	 * Owner of this dialog; it parents the description editor.
	 */
	private Window mParentWindow;
	/**
	 * Pane outside this dialog that shows the category description. It may be null, in which case
	 * it is not refreshed.
	 */
	private JTextPane mDescTextPane;
	private ProjectListManager.ProjectNameComparator mProjectListComparator;

	/**
	 * Renderer for a row of the project list. Each row is build with a
	 * checkbox and a label with the project name
	 */
	class ProjectRowRenderer implements ListCellRenderer {
		private JPanel panel;
		private JCheckBox checkBox;
		private JLabel label;

		public ProjectRowRenderer() {
			panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
			checkBox = new JCheckBox();
			checkBox.setOpaque(false);
			label = new JLabel();
			label.setOpaque(false);

			panel.setBackground(mBackColor);
			panel.add(checkBox);
			panel.add(label);
		}

		/**
		 * One shared panel is reused for every row, so each field is reset on every call. List
		 * selection and focus are ignored because the checkbox alone marks a chosen project, and
		 * rows that cannot be selected are drawn disabled.
		 */
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean selected, boolean focus) {
			ProjectRow projectRow = (ProjectRow) value;
			checkBox.setSelected(projectRow.selected);
			checkBox.setBackground(mBackColor);

			label.setText(projectRow.name);
			label.setBackground(mBackColor);

			checkBox.setEnabled(projectRow.selectable);
			label.setEnabled(projectRow.selectable);

			return panel;
		}
	}/*END class ProjectRowRenderer*/

	/**
	 * Listener added on the project JList. Clicking on any row of the list
	 * toggles a checkbox
	 */
	class ProjectClickListener extends MouseAdapter {
		/**
		 * The renderer's checkbox is only painted, not live, so a press anywhere on a row toggles
		 * it here.
		 */
		@Override
		public void mousePressed(MouseEvent me) {
			JList list = (JList) me.getSource();
			if (!list.isEnabled())
				return;

			// find row at click point
			int index = list.locationToIndex(me.getPoint());
			// locationToIndex gives -1 when the list has no rows.
			if (index == -1)
				return;

			// toggle item
			ProjectRow projectRow = (ProjectRow) list.getModel()
					.getElementAt(index);
			if (!projectRow.selectable)
				return;

			projectRow.selected = !projectRow.selected;
			// Keeps the shared set in step with the flipped row before repainting.
			AddSelectedProjects(list);

			// update list
			list.repaint();
		}
	}/* END class ProjectClickListener*/

	/**
	 * Encapsulates the fields described for one row in the project list
	 */
	static class ProjectRow {
		private String name;
		/**
		 * Position passed to getProjectInformationAt to find the row's project.
		 */
		private int index;
		private boolean selected;
		/**
		 * When false, the row is drawn disabled and is ignored by clicks, select all, select none
		 * and invert.
		 */
		private boolean selectable;

		public ProjectRow(String name, int index, boolean selected,
				boolean selectable) {
			this.name = name;
			this.index = index;
			this.selected = selected;
			this.selectable = selectable;
		}
	}

	/**
	 * Backs both Select all (true) and Select none (false).
	 */
	class SelectListener implements ActionListener {
		private boolean select;

		public SelectListener(boolean select) {
			this.select = select;
		}

		public void actionPerformed(ActionEvent ae) {
			SelectAll(select);
		}
	}

	class InvertListener implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			InvertSelection();
		}
	}

	class EditDescriptionListener implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			// Edits mProjectCategory directly, so for a new category the description is held on
			// the blank object until it is saved.
			EditCategoryDescription(mDescTextPane, mParentWindow,
					mProjectCategory);
		}
	}

	/**
	 * Displays a modal dialog allowing the user to edit the decription of the
	 * current category
	 */
	private void EditCategoryDescription(JTextPane textPanel,
			Window parentWnd, ProjectCategory projectCategory) {
		EscapeDialog dlg = null;
		// A Dialog owner gets a dialog-owned editor. Any other owner is cast to Frame, so it must
		// be one or a ClassCastException follows.
		if (parentWnd instanceof Dialog)
			dlg = new EscapeDialog((Dialog) parentWnd, LocalizedStrings
					.getString(mStrBundle, "edit.category.description"), true);
		else
			dlg = new EscapeDialog((Frame) parentWnd, LocalizedStrings.getString(
					mStrBundle, "edit.category.description"), true);

		JPanel contents = (JPanel) dlg.getContentPane();
		contents.setLayout(new BorderLayout());
		contents.add(BuildEditCategoryDescriptionPanel(dlg, projectCategory),
				BorderLayout.CENTER);

		dlg.pack();
		// setSize after pack replaces the packed size with a fixed 300 by 150.
		dlg.setSize(new Dimension(300, 150));
		dlg.setLocationRelativeTo(parentWnd);
		dlg.setVisible(true);

		// Runs after setVisible, refreshing the outer pane from the category so it shows what the
		// OK handler stored.
		if (textPanel != null)
			textPanel.setText(projectCategory.GetDescription());
	}

	/**
	 * Builds the content panel for edit category description dialog
	 */
	private JPanel BuildEditCategoryDescriptionPanel(final JDialog dlg,
			final ProjectCategory projectCategory) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

		final JTextPane textPane = new JTextPane();
		// Starts from the category's current description.
		textPane.setText(projectCategory.GetDescription());

		JScrollPane scrollPane = new CustomScrollPane(textPane);
		scrollPane.setBorder(BorderFactory
				.createBevelBorder(BevelBorder.LOWERED));
		panel.add(scrollPane, BorderLayout.CENTER);

		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		panel.add(buttonsPanel, BorderLayout.SOUTH);

		// add OK-Cancel buttons
		final JButton okButton = new JButton(LocalizedStrings.getString(
				mStrBundle, "button.ok"));
		final JButton cancelButton = new JButton(LocalizedStrings.getString(
				mStrBundle, "button.cancel"));
		buttonsPanel.add(okButton);
		buttonsPanel.add(cancelButton);

		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Only OK writes the text back, and it goes straight into the category object,
				// independent of whether the category is later saved.
				projectCategory.SetDescription(textPane.getText());
				dlg.setVisible(false);
			}
		});

		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				dlg.setVisible(false);
			}
		});

		panel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		return panel;
	}/*END BuildEditCategoryDescriptionPanel*/
}/* END class EditProjectCategoriesDialog*/
