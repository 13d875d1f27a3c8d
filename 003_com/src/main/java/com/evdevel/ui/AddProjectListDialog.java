/*
 * Provides a dialog for building a new project list or editing an existing one. The list's
 * projects sit in the left table, add and remove buttons in the middle, and the remaining
 * accessible projects, filterable by name, on the right. Rows move between the two table models
 * through the buttons or a double click, and each selected row's status holds its position, which
 * the reorder buttons swap and the selected model's comparator sorts by. mAvailableProjects keeps
 * the full pool of unselected rows while mDisplayData holds the filtered subset the available
 * model shows, so every move updates the pool and then refilters. OK writes the selected rows, in
 * model order, into the ProjectList and passes it to application storage.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.data.ProjectList;
import com.evdevel.project.ProjectInformation;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.sorting.ColumnComparator;
import com.evdevel.ui.util.ListSearchPane;
import com.evdevel.ui.util.ThreeColumnLayout;
import com.evdevel.util.ControlKeys;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.SingleBevelBorder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class AddProjectListDialog extends EscapeDialog {

    /**
     * Null while a new list is being created; SaveProjectList then creates it from a name asked of
     * the manager, and both list builders treat null as a list with no entries.
     */
    private ProjectList mProjectList;

    /**
     * Created lazily by GetSelectionListener so that both tables register the same instance.
     */
    private SelectionListener mListSelectionListener;

    private ProjectsTable mAvailablePrjs;

    private ProjectsTable mSelectedPrjs;

    private AbstractProjectsTableModel mSelectedPrjsModel;

    private AbstractProjectsTableModel mAvailablePrjsModel;

    /**
     * Every available row not yet moved to the selected table, regardless of the search filter;
     * the available model holds only a filtered copy, so adds and removes must update this pool
     * too.
     */
    private Vector mAvailableProjects;

    private JTable mSelectedPrjsTable;

    private JTable mAvailablePrjsTable;

    private JButton mAdd, mRemove;

    private ReorderButtons mIndexComponent;

    private ProjectListManager mPrjListManager;

    private static final ResourceBundle kStrBundle = AbstractApplication.getResourceBundle();

    private ListSearchPane mSearchPane;

    private JLabel mTitle;

    private JPanel mInputPanel;

    private JPanel mTopPanel;

    /**
     * Filtered subset of mAvailableProjects, rebuilt by SetSelectionByCriteria and handed to the
     * available model through SetData.
     */
    private Vector mDisplayData;

    public AddProjectListDialog(ProjectListManager prjListManager,
            ProjectList prjList)
    {
        // The localized title key depends on whether a list is being created or edited; the true
        // flag is passed through to EscapeDialog.
        super(prjListManager,
                LocalizedStrings.getString(kStrBundle, prjList == null ? "new.prj.list" : "edit"), true);
        mPrjListManager = prjListManager;

        // Editing an existing project list
        if (prjList != null) this.setTitle(this.getTitle() + ": " + prjList.GetName());

        // mProjectList must be set before BuildDialog, because building the tables reads it to
        // split projects between the two sides.
        this.mProjectList = prjList;

        this.BuildDialog();
        // Size and placement are applied after the content is built, and setVisible comes last so
        // the dialog appears with its layout done.
        this.setSize(500, 350);
        this.setLocationRelativeTo(mPrjListManager);
        this.setVisible(true);
    }

    private void BuildDialog() {
        JPanel d = (JPanel) getContentPane();
        d.setLayout(new BorderLayout(3, 3));
        d.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // The center holds the two tables with the reorder buttons below them; OK and Cancel sit
        // along the bottom.
        d.add(this.BuildCenterComponent(), BorderLayout.CENTER);
        d.add(this.BuildButtonsAction(), BorderLayout.SOUTH);
    }

    private Component BuildCenterComponent() {
        JPanel panel = new JPanel(new BorderLayout());

        panel.add(this.BuildEditProjectListPanel(), BorderLayout.CENTER);
        panel.add(this.BuildIndexButtons(), BorderLayout.SOUTH);
        return panel;
    }

    private JPanel BuildEditProjectListPanel() {
        // ThreeColumnLayout receives the three components in the order added: selected table,
        // add/remove buttons, available table.
        JPanel panel = new JPanel(new ThreeColumnLayout());

        // First column
        panel.add(BuildSelectedProjectsComponent());

        // Second column
        panel.add(this.BuildAddRemoveButtonsComponent());

        // Third column
        panel.add(this.BuildAvailableProjectsComponent());

        return panel;
    }

    /**
     * @return Returns the mListSelectionListener.
     */
    private ListSelectionListener GetSelectionListener() {
        // Lazy creation lets both tables share one listener, which recomputes every button state
        // from both tables on each change.
        if (mListSelectionListener == null) mListSelectionListener = new SelectionListener();
        return mListSelectionListener;
    }

    private Component BuildAddRemoveButtonsComponent() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints cst = new GridBagConstraints();
        cst.gridy = 0;
        cst.gridx = 0;
        cst.insets = new Insets(0, 2, 1, 2);

        // < Add Button
        mAdd = new JButton("<");
        mAdd.addActionListener(new AddAction());

        ThreeColumnLayout.styleButton(mAdd);

        panel.add(mAdd, cst);

        // > Remove Button
        cst.gridy++;
        mRemove = new JButton(">");
        mRemove.addActionListener(new RemoveAction());

        ThreeColumnLayout.styleButton(mRemove);

        panel.add(mRemove, cst);

        // Both buttons start disabled because nothing is selected yet; SelectionListener enables
        // them as rows get selected.
        mRemove.setEnabled(false);
        mAdd.setEnabled(false);

        return panel;
    }

    private Component BuildAvailableProjectsComponent() {
        mInputPanel = new JPanel(new BorderLayout());

        // GetAvailableProjectsTableModel is lazy, so this reuses the model already created when
        // the selected table wired its double-click listener.
        mAvailablePrjs = new AvailableProjectsTable(this.GetAvailableProjectsTableModel());
        mAvailablePrjsTable = mAvailablePrjs.getTable();

        mAvailablePrjsTable.getSelectionModel().addListSelectionListener(
                this.GetSelectionListener());

        // A double click in the available table moves the chosen row into the selected model.
        mAvailablePrjsTable.addMouseListener(new TableDoubleClickListener(
                this.GetSelectedProjectsTableModel()));

        mSearchPane = new SearchComponent(kStrBundle);

        mTitle = new JLabel(LocalizedStrings.getString(kStrBundle, "prj.avail") + ":");
        mTitle.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(),
                BorderFactory.createEmptyBorder(3, 5, 3, 3)));

        mTopPanel = new JPanel(new BorderLayout());
        // The search button sits right of the title; SearchComponent later swaps the title label
        // and the search pane in the center of mTopPanel.
        final JButton searchButton = mSearchPane.GetShowSearchButton();
        searchButton.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(),
                BorderFactory.createEmptyBorder(0, 2, 0, 2)));
        searchButton.setMargin(AbstractUserInterface.getDefaultInsets());
        searchButton.setToolTipText(LocalizedStrings.getString(kStrBundle, "prj.avail"));
        searchButton.setFocusable(false);
        mTopPanel.add(mTitle, BorderLayout.CENTER);
        mTopPanel.add(searchButton, BorderLayout.EAST);

        mInputPanel.add(mTopPanel, BorderLayout.NORTH);
        mInputPanel.add(new CustomScrollPane(mAvailablePrjsTable), BorderLayout.CENTER);

        return mInputPanel;
    }

    private AbstractProjectsTableModel GetAvailableProjectsTableModel() {
        // Built once: rows from BuildAvailableProjectsList go into both the pool and the display
        // vector, and the model gets its own Vector copy so removing from the model does not
        // shrink mAvailableProjects.
        if (mAvailablePrjsModel == null) {
            mAvailableProjects = new Vector();

            // mDisplayData may already exist, so it is cleared rather than replaced.
            if (mDisplayData == null) mDisplayData = new Vector();
            else mDisplayData.clear();

            Vector availableProjects = this.BuildAvailableProjectsList();
            if (availableProjects != null) {
                mAvailableProjects.addAll(availableProjects);
                mDisplayData.addAll(availableProjects);
            }

            mAvailablePrjsModel = new AvailableProjectsTableModel(new Vector(mAvailableProjects));
        }

        return mAvailablePrjsModel;
    }

    private AbstractProjectsTableModel GetSelectedProjectsTableModel() {
        // Built once from the existing list entries; for a new list the model starts empty.
        if (mSelectedPrjsModel == null) {
            Vector data = new Vector();

            Vector selectedProjects = this.BuildSelectedProjectsList();
            if (selectedProjects != null) data.addAll(selectedProjects);

            mSelectedPrjsModel = new SelectedProjectsTableModel(data);
        }

        return mSelectedPrjsModel;
    }

    private Component BuildSelectedProjectsComponent() {
        JPanel panel = new JPanel(new BorderLayout());

        mSelectedPrjs = new SelectedProjectsTable(this.GetSelectedProjectsTableModel());
        mSelectedPrjsTable = mSelectedPrjs.getTable();

        mSelectedPrjsTable.getSelectionModel().addListSelectionListener(
                this.GetSelectionListener());

        // Double clicking a selected row hands it back to the available side; on that path the
        // target model is only checked for null, because the refilter puts the row back in view.
        mSelectedPrjsTable.addMouseListener(new TableDoubleClickListener(
                this.GetAvailableProjectsTableModel()));

        final JLabel title = new JLabel(LocalizedStrings.getString(kStrBundle, "prj.list") + ":");
        title.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(),
                BorderFactory.createEmptyBorder(3, 5, 3, 3)));

        final JPanel titlePanel = new JPanel(new BorderLayout());
        titlePanel.add(title, BorderLayout.CENTER);
        panel.add(titlePanel, BorderLayout.NORTH);

        panel.add(new CustomScrollPane(mSelectedPrjsTable), BorderLayout.CENTER);
        return panel;
    }

    private JPanel BuildButtonsAction() {
        final JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 3, 3));

        JButton ok = new JButton(AbstractUserInterface.okLabel);
        JButton cancel = new JButton(AbstractUserInterface.cancelLabel);

        ok.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent arg0) {
                // The dialog hides only when saving succeeds; SaveProjectList returns false when
                // no name is given for a new list, which leaves the dialog open.
                if (AddProjectListDialog.this.SaveProjectList())
                    AddProjectListDialog.this.setVisible(false);
            }
        });

        cancel.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent arg0) {
                // Cancel hides without touching mProjectList, so the table changes are discarded.
                AddProjectListDialog.this.setVisible(false);
            }
        });

        panel.add(ok);
        panel.add(cancel);
        return panel;
    }

    private boolean SaveProjectList() {
        // A new list needs a name first; a null answer from the manager aborts the save.
        if (mProjectList == null) {
            String name = mPrjListManager.GetNewProjectListName(null);

            if (name == null) return false;

            mProjectList = new ProjectList(name.toString(), -1, new HashSet());
        } else {
            // An existing list is emptied and refilled from the table, so removed projects drop
            // out and the order follows the table.
            mProjectList.GetProjects().clear();
        }

        // index advances only for rows whose project is still found in the result set, so saved
        // indexes stay consecutive: rows for ids 4, 9, 7 with 9 missing are saved as 4 at 0 and 7
        // at 1.
        int index = 0;
        ProjectInformation information;
        ProjectsTable.ProjectRow row;
        // Rows are read in the selected model's row order.
        int rowCount = mSelectedPrjsModel.getRowCount();
        ProjectResultSet projInfo = mPrjListManager.GetProjectResultSet();
        for (int i = 0; i < rowCount; i++) {
            row = (ProjectsTable.ProjectRow) mSelectedPrjsModel.GetRow(i);
            information = projInfo.GetProjectInfo(row.getId());

            if (information != null) mProjectList.AddProject(new ProjectListElement(information, index++));
        }

        // Storage receives the list as rebuilt here; returning true lets the OK handler hide the
        // dialog.
        AbstractApplication.GetApplicationStorage().saveProjectList(mProjectList);
        return true;
    }

    private Component BuildIndexButtons() {
        mIndexComponent = new ReorderButtons();
        // The reorder buttons stay disabled until a row in the selected table is chosen.
        mIndexComponent.setButtonsEnabled(false);

        return mIndexComponent.getPanel();
    }

    /**
     * Adds all the projects that <b>are not</b> part of the current project
     * list.
     */
    private Vector BuildAvailableProjectsList() {
        Vector availableProjects = new Vector();
        ProjectInformation info;

        ProjectResultSet projectResultSet = mPrjListManager.GetProjectResultSet();
        Set keySet = projectResultSet.GetKeys();
        for (Iterator iter = keySet.iterator(); iter.hasNext();) {
            int id = ((Integer) iter.next()).intValue();

            // Key -1 is skipped and is never offered as a project.
            if (id == -1) continue;

            info = projectResultSet.GetProjectInfo(id);

            // Projects that storage reports as inaccessible are left out of the dialog entirely.
            if (!AbstractApplication.GetApplicationStorage().canAccessProject(info.GetProjectName())) continue;

            // this is a new project list
            if (mProjectList == null) availableProjects.add(new ProjectsTable.ProjectRow(
                    info.GetProjectName(), id, -1, info.GetLastUpdateDate()));
            else if (!mProjectList.ContainsProject(info)) availableProjects.add(new ProjectsTable.ProjectRow(
                    info.GetProjectName(), id, -1, info.GetLastUpdateDate()));
        }

        return availableProjects;
    }

    private Vector BuildSelectedProjectsList() {
        Vector selectedProjects = new Vector();

        // A new list has no entries, so the selected table starts empty.
        if (mProjectList == null) return selectedProjects;

        ProjectInformation projInfo;
        int index = 0;

        ArrayList prjListEntries = mProjectList.GetProjects();

        for (Iterator iter = prjListEntries.iterator(); iter.hasNext();) {
            projInfo = ((ProjectListElement) iter.next()).GetProjectInformation();

            // Status is set to the entry's position in GetProjects, so the third entry gets 2,
            // which the selected model's comparator then sorts by.
            selectedProjects.add(new ProjectsTable.ProjectRow(projInfo.GetProjectName(),
                    projInfo.GetProjectId(), index++, projInfo.GetLastUpdateDate()));
        }

        return selectedProjects;
    }

    private void Add() {
        int[] selRows = mAvailablePrjsTable.getSelectedRows();

        // there is nothing selected
        if (selRows == null || selRows.length == 0) return;

        Vector movedProjects = new Vector();
        int rows = selRows[0];

        // Rows are removed from the highest selected index down so the indexes still to be removed
        // stay valid; with rows 1 and 3 selected, 3 is removed first, then 1.
        for (int i = selRows.length - 1; i >= 0; i--) {
            ProjectsTable.ProjectRow row = (ProjectsTable.ProjectRow) mAvailablePrjsModel.RemoveElement(selRows[i]);

            if (row != null) {
                // The row also leaves the pool so that a later refilter cannot bring it back.
                mAvailableProjects.remove(row);
                movedProjects.add(row);
            }
        }

        // Removal ran backwards, so reversing restores the top-to-bottom order.
        Collections.reverse(movedProjects);

        int count = movedProjects.size();
        // Moved rows get positions after the existing ones: with 4 rows already selected, two new
        // rows get status 4 and 5.
        int lastRow = mSelectedPrjsModel.getRowCount();
        ProjectsTable.ProjectRow row = null;
        for (int i = 0; i < count; i++) {
            row = (ProjectsTable.ProjectRow) movedProjects.get(i);
            row.setStatus(lastRow++);
        }

        mSelectedPrjsModel.AppendData(movedProjects);

        // Selection moves to the row above the first one moved.
        if (mAvailablePrjsTable.getRowCount() > 0) mAvailablePrjsTable.changeSelection(rows - 1,
                0, false, false);
    }

    private void Remove() {
        int[] selRows = mSelectedPrjsTable.getSelectedRows();

        // there is nothing selected
        if (selRows == null || selRows.length == 0) return;

        int rows = selRows[0];
        ProjectsTable.ProjectRow rowToRemove = null;

        // Same backwards removal as Add so the remaining selected indexes stay valid.
        for (int i = selRows.length - 1; i >= 0; i--) {
            rowToRemove = (ProjectsTable.ProjectRow) mSelectedPrjsModel.RemoveElement(selRows[i]);

            if (rowToRemove != null) {
                // Returned rows rejoin the pool and the filter is rerun, so they appear in the
                // available table only if they match the current search text.
                mAvailableProjects.add(rowToRemove);
                mSearchPane.SetSelectionByCriteria();
            }
        }

        // Remaining rows are renumbered 0..n-1 so positions have no gaps: removing status 1 from
        // 0,1,2,3 leaves 0,1,2.
        int index = 0;
        ProjectsTable.ProjectRow rw = null;
        int size = mSelectedPrjsTable.getRowCount();
        for (int i = 0; i < size; i++) {
            rw = (ProjectsTable.ProjectRow) mSelectedPrjsModel.GetRow(i);
            rw.setStatus(index++);
        }

        if (mSelectedPrjsTable.getRowCount() > 0) mSelectedPrjsTable.changeSelection(rows - 1,
                0, false, false);
    }

    /**
     * @return Returns the mTitle.
     */
    private Component GetTitleComponent() {
        return mTitle;
    }

    public void AddDisplayElement(Object element) {
        // Called by SearchComponent for each row that passes the filter; it needs mDisplayData,
        // which GetAvailableProjectsTableModel creates.
        mDisplayData.addElement(element);
    }

    /**
     * The moves change only status values; rows keep their model positions until Refresh, so every
     * GetRow(i) inside a loop still refers to the order before the move.
     */
    class ReorderButtons extends ListReorderPanel {

        @Override
        protected void moveBottom() {
            final int row = mSelectedPrjsTable.getSelectedRow();
            final int rowCount = mSelectedPrjsModel.getRowCount();
            final int lastRow = rowCount - 1;

            // Nothing happens without a selection or when the row is already last.
            if (row < 0 || row == lastRow) return;

            ProjectsTable.ProjectRow firstRow = (ProjectsTable.ProjectRow) mSelectedPrjsModel.GetRow(row);

            ProjectsTable.ProjectRow nextRow = null;

            int status = -1;
            // Swapping the carried status with each later row walks the selected row's position to
            // the end and shifts the others up by one: statuses 0,1,2,3 with row 1 selected end as
            // 0,3,1,2.
            for (int i = row + 1; i < rowCount; i++) {
                status = firstRow.getStatus();
                nextRow = (ProjectsTable.ProjectRow) mSelectedPrjsModel.GetRow(i);

                firstRow.setStatus(nextRow.getStatus());
                nextRow.setStatus(status);
            }

            mSelectedPrjsModel.Refresh();
            // The moved row is expected at the last position, so the selection follows it there.
            mSelectedPrjsTable.changeSelection(lastRow, 2, false, false);
        }

        @Override
        protected void moveDown() {
            final int row = mSelectedPrjsTable.getSelectedRow();

            // The last row cannot move down.
            if ((row < 0) || (row + 1 == mSelectedPrjsModel.getRowCount())) return;

            ProjectsTable.ProjectRow firstRow = (ProjectsTable.ProjectRow) mSelectedPrjsModel.GetRow(row);

            int status = firstRow.getStatus();

            ProjectsTable.ProjectRow nextRow = (ProjectsTable.ProjectRow) mSelectedPrjsModel.GetRow(row + 1);

            // Only two statuses swap: a selected row at 1 and the next at 2 become 2 and 1.
            firstRow.setStatus(nextRow.getStatus());
            nextRow.setStatus(status);

            mSelectedPrjsModel.Refresh();
            mSelectedPrjsTable.changeSelection(row + 1, 2, false, false);
        }

        @Override
        protected void moveTop() {
            final int row = mSelectedPrjsTable.getSelectedRow();

            if (row < 0 || row == 0) return;

            ProjectsTable.ProjectRow firstRow = (ProjectsTable.ProjectRow) mSelectedPrjsModel.GetRow(row);

            ProjectsTable.ProjectRow nextRow = null;

            int status = -1;
            // Mirror of moveBottom: statuses 0,1,2,3 with row 2 selected end as 1,2,0,3, putting
            // that row first and shifting the ones above it down.
            for (int i = row - 1; i >= 0; i--) {
                status = firstRow.getStatus();
                nextRow = (ProjectsTable.ProjectRow) mSelectedPrjsModel.GetRow(i);

                firstRow.setStatus(nextRow.getStatus());
                nextRow.setStatus(status);
            }

            mSelectedPrjsModel.Refresh();
            mSelectedPrjsTable.changeSelection(0, 2, false, false);
        }

        @Override
        protected void moveUp() {
            final int row = mSelectedPrjsTable.getSelectedRow();

            // The first row cannot move up.
            if ((row < 0) || (0 == row)) return;

            ProjectsTable.ProjectRow firstRow = (ProjectsTable.ProjectRow) mSelectedPrjsModel.GetRow(row);

            int status = firstRow.getStatus();

            ProjectsTable.ProjectRow nextRow = (ProjectsTable.ProjectRow) mSelectedPrjsModel.GetRow(row - 1);

            firstRow.setStatus(nextRow.getStatus());
            nextRow.setStatus(status);

            mSelectedPrjsModel.Refresh();
            mSelectedPrjsTable.changeSelection(row - 1, 2, false, false);
        }
    }

    /**
     * Orders selected rows by status, their list position, and breaks ties by name ignoring case;
     * status 2 against 5 gives -3, so the first row sorts earlier.
     */
    class SelectedProjectsComparator implements Comparator {

        public int compareRows(final ProjectsTable.ProjectRow first,
                final ProjectsTable.ProjectRow second)
        {
            int result = first.getStatus() - second.getStatus();

            if (result == 0) {
                final String f = first.getName();
                final String s = second.getName();

                return f.compareToIgnoreCase(s);
            }

            return result;
        }

        public int compare(Object arg0, Object arg1) {
            return this.compareRows((ProjectsTable.ProjectRow) arg0, (ProjectsTable.ProjectRow) arg1);
        }
    }

    private class SelectedProjectsTableModel extends AbstractProjectsTableModel {

        Comparator mComparator;

        public SelectedProjectsTableModel(final Vector data) {
            super(data);
            mComparator = new SelectedProjectsComparator();
            // Sorting with the status comparator makes the initial rows appear in their saved
            // order.
            Sort(GetComparator());
        }

        @Override
        public Comparator GetComparator() {
            return mComparator;
        }
    }

    private class AvailableProjectsTableModel extends AbstractProjectsTableModel {

        private ColumnComparator mComparator;

        public AvailableProjectsTableModel(final Vector data) {
            super(data);

            mComparator = new AvailableProjectsComparator();
            // Available rows start sorted by column 0, the project name.
            mComparator.setSortColumn(0);
            Sort(GetComparator());
        }

        @Override
        public Comparator GetComparator() {
            return this.mComparator;
        }
    }

    /**
     * The arrow buttons delegate to Add and Remove on the dialog.
     */
    private class AddAction implements ActionListener {

        public void actionPerformed(final ActionEvent arg0) {
            AddProjectListDialog.this.Add();
        }
    }

    private class RemoveAction implements ActionListener {

        public void actionPerformed(final ActionEvent arg0) {
            AddProjectListDialog.this.Remove();
        }
    }

    /**
     * Filters the available table by case-insensitive substring of the project name and switches
     * the top panel between the title label and the search field.
     */
    class SearchComponent extends ListSearchPane {

        public SearchComponent(final ResourceBundle bundle) {
            super(bundle);
        }

        @Override
        public void InitializeComponents() {
            super.InitializeComponents();
            // With this set, Enter filters at once in KeyPressed instead of waiting on the key
            // delay.
            mFilterOnEnter = true;
        }

        @Override
        public void RemoveSearchPanel() {
            // The filter is applied, then the title label takes the search field's center slot;
            // revalidate and repaint are needed because components changed after layout.
            this.SetSelectionByCriteria();
            mTopPanel.remove(mSearchPane);
            mTopPanel.add(AddProjectListDialog.this.GetTitleComponent(), BorderLayout.CENTER);
            mInputPanel.revalidate();
            mInputPanel.repaint();
        }

        @Override
        public void ShowSearchPanel() {
            // The search field replaces the title label in the same center slot.
            this.SetSelectionByCriteria();
            mTopPanel.remove(AddProjectListDialog.this.GetTitleComponent());
            mTopPanel.add(mSearchPane, BorderLayout.CENTER);
            mInputPanel.revalidate();
            mInputPanel.repaint();
        }

        @Override
        public void SelectItem() {
        }

        @Override
        public void SetSelectionByCriteria() {
            String text = this.GetText();

            // without a filter there is nothing to rebuild if all projects are already shown
            if (text == null || text.length() == 0) {
                // After Remove returns a row, the pool is one larger than the model, so the table
                // is rebuilt even with empty text.
                if (mAvailableProjects != null
                        && mAvailableProjects.size() == mAvailablePrjsModel.getRowCount()) return;
            }

            // mDisplayData is cleared and refilled in place each time, then handed back to the
            // model.
            mDisplayData.clear();

            if (mAvailableProjects != null && mAvailableProjects.size() != 0) {
                ProjectsTable.ProjectRow projectRow = null;
                for (int i = 0; i < mAvailableProjects.size(); i++) {
                    projectRow = (ProjectsTable.ProjectRow) mAvailableProjects.get(i);

                    if (text == null || text.length() == 0) {
                        AddProjectListDialog.this.AddDisplayElement(projectRow);
                    } else {
                        // Both sides are lowercased, so "core" matches a project named "LibCore".
                        if (projectRow.getName().toLowerCase().indexOf(text.toLowerCase()) >= 0) AddProjectListDialog.this.AddDisplayElement(projectRow);
                    }
                }
            }

            mAvailablePrjsModel.SetData(mDisplayData);
        }

        @Override
        protected void KeyPressed(final KeyEvent e) {
            // Keys that ControlKeys classes as control keys are ignored.
            if (ControlKeys.isControlKey(e.getKeyCode())) return;

            // Escape only stops a pending delayed filter.
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                if (keyPressed != null) keyPressed.stop();

                return;
            }

            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                // Enter filters right away and stops any pending delay.
                if (mFilterOnEnter) {
                    this.SetClearButton();
                    this.FilterData();
                }

                if (keyPressed != null) keyPressed.stop();
            } else
                if (keyPressed == null) this.startListener();
                else {
                    if (keyPressed.getTicksRemaining() > 0) keyPressed.restart();
                    else this.startListener();
                }
        }
    }

    class AvailableProjectsComparator extends ColumnComparator {

        @Override
        public int compareByColumn(final Object arg0,
                final Object arg1,
                final int column,
                final boolean isAscending)
        {
            ProjectsTable.ProjectRow first = (ProjectsTable.ProjectRow) arg0;
            ProjectsTable.ProjectRow second = (ProjectsTable.ProjectRow) arg1;

            // Identical references, including two nulls, compare equal; a single null sorts first
            // ascending and last descending.
            if (first == second) return 0;

            if (first == null) return isAscending ? -1 : 1;
            if (second == null) return isAscending ? 1 : -1;

            int result;
            switch (column) {
                case 0: {
                    result = first.getName().compareToIgnoreCase(second.getName());
                    break;
                }
                case 1: {
                    // Column 1 compares update dates by Julian day number, so rows updated on the
                    // same day compare equal.
                    int date1 = first.getUpdateDate().GetJulianDay();
                    int date2 = second.getUpdateDate().GetJulianDay();

                    result = date1 < date2 ? -1 : date1 > date2 ? 1 : 0;
                    break;
                }
                default:
                    result = 0;
                    break;
            }
            // Descending order just negates the ascending result.
            return isAscending ? result : -result;
        }
    }

    /**
     * Moves a double-clicked row from the table it is attached to into the other side.
     */
    class TableDoubleClickListener extends MouseAdapter {

        private AbstractProjectsTableModel targetModel;

        public TableDoubleClickListener(final AbstractProjectsTableModel otherModel) {
            targetModel = otherModel;
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // mousePressed sees every press; only the second and later presses of a click sequence
            // act.
            if (e.getClickCount() < 2) return;

            JTable sourceTable = ((JTable) e.getSource());
            // Disabled tables ignore the gesture.
            if (sourceTable.isEnabled() == false) return;

            // The table's current selected row is moved, not the point under the cursor.
            final int row = sourceTable.getSelectedRow();
            if (row == -1) return;

            if (targetModel == null) return;

            AbstractProjectsTableModel sourceModel = (AbstractProjectsTableModel) sourceTable.getModel();
            ProjectsTable.ProjectRow projectRow = null;
            projectRow = (ProjectsTable.ProjectRow) sourceModel.RemoveElement(row);
            if (projectRow != null) {
                // From the available side: the row leaves the pool and is appended to the selected
                // model with the next free position as its status.
                if (sourceModel instanceof AvailableProjectsTableModel) {
                    AddProjectListDialog.this.mAvailableProjects.remove(projectRow);
                    projectRow.setStatus(targetModel.getRowCount());
                    targetModel.AddElement(projectRow);
                } else {
                    AddProjectListDialog.this.mAvailableProjects.add(projectRow);
                    AddProjectListDialog.this.mSearchPane.SetSelectionByCriteria();
                }
            }

            // The source table is renumbered 0..n-1; for the selected table this closes the gap in
            // positions, as Remove does.
            final int rowCount = sourceModel.getRowCount();
            for (int i = 0; i < rowCount; i++) {
                projectRow = (ProjectsTable.ProjectRow) sourceModel.GetRow(i);

                if (projectRow == null) continue;

                projectRow.setStatus(i);
            }
            if (sourceTable.getRowCount() > 0) sourceTable.changeSelection(row - 1, 0, false, false);
        }
    }

    class SelectionListener implements ListSelectionListener {

        SelectionListener() {}

        public void valueChanged(final ListSelectionEvent e) {
            // Events fired while the selection is still adjusting are skipped; the final event
            // recomputes all states.
            if (e != null && e.getValueIsAdjusting()) return;

            // Add follows the available table's selection.
            boolean state = mAvailablePrjsTable.getSelectedRows().length > 0
                    && mAvailablePrjsTable.getRowCount() > 0;
            mAdd.setEnabled(state);

            // Remove follows the selected table's selection.
            state = mSelectedPrjsTable.getSelectedRows().length > 0
                    && mSelectedPrjsTable.getRowCount() > 0;
            mRemove.setEnabled(state);

            // The reorder buttons share Remove's state because they too act on the selected
            // table's selection.
            mIndexComponent.setButtonsEnabled(state);
        }
    }
}
