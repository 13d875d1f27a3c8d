/*
 * Shows a checklist of projects taken from a chosen project list, with a combo box to pick the
 * list, a button to edit it and optional buttons to reorder rows. Picking a list in the combo runs
 * TemplateChangeListener, which calls the private LoadUI to rebuild mUIList as ProjectRow entries
 * sorted by each element's index order and hand them to the JList. The renderer, the click handler
 * and the reorder actions all read mUIList by the JList's row index, so every change to the rows
 * goes through a sort followed by setListData to keep the two in the same order. Callers set
 * disabled names with SetDisabled before rows are loaded, mark rows with SetProjects after, and
 * read the checked rows back with GetSelectedProjects.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.data.ProjectList;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.project.ProjectInformation;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.resultset.ProjectListResultSet;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class MultipleProjectPanel extends JPanel {
    /**
     * Null when the panel is built without order buttons; ProjectSelectionListener checks for
     * that.
     */
    private ReorderActions mIndexComponent;
    private JList mProjectList = new JList();
    private static final ResourceBundle mStrBundle = AbstractApplication.getResourceBundle();
    private JComboBox mTemplates;
    private ProjectListComparator mPrjListComparator = new ProjectListComparator();
    private JButton mListManager;
    /**
     * ProjectRow objects in display order; replaced in place by LoadUI and reordered by
     * ReorderActions.
     */
    private ArrayList mUIList = new ArrayList();
    private final ProjectRowComparator kProjectComparator = new ProjectRowComparator();
    /**
     * Kept so it can be detached while the combo is refilled and attached again afterwards.
     */
    private ActionListener mChooseTemplateAction;
    /**
     * Project names; read only when rows are built, so a new set affects the next LoadUI and not
     * rows already shown.
     */
    private HashSet mDisabled;

    public MultipleProjectPanel() {
        this(true);
    }

    public MultipleProjectPanel(boolean showOrderButtons) {
        super(new BorderLayout());

        mProjectList.setCellRenderer(new MyListCellRenderer());
        mProjectList.addMouseListener(new ListClickHandler(mProjectList));
        mProjectList.addListSelectionListener(new ProjectSelectionListener());

        add(new CustomScrollPane(mProjectList), BorderLayout.CENTER);

        JPanel top = new JPanel(new BorderLayout());
        top.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));

        top.add(GetChoicePanel(), BorderLayout.WEST);

        add(top, BorderLayout.NORTH);

        setBorder(BorderFactory.createEmptyBorder(2, 4, 0, 4));
        
        // Without these buttons mIndexComponent stays null and rows cannot be reordered.
        if (showOrderButtons) {
        	add(BuildIndexButtons(), BorderLayout.SOUTH);
        }
    }

    /**
     * Mark as disabled (selected and gray colored), the projects with names in
     * the set of strings sent as paramater,
     *   
     * @param toDisable - set of strings, the names of the projects to be disabled.
     */
    public void SetDisabled(HashSet toDisable) {
    	// Rows built from this set are drawn checked and greyed, but GetSelectedProjects leaves
    	// them out.
    	mDisabled = toDisable;
    }
    
    /**
     * Check as selected, the projects which are also in Collection (projectId parameter)
     *   
     * @param projectId - Collection of projects (ProjectInformation, ProjectListElement or Integer)
     */
    
    public void SetProjects(Collection projectId) {
    	
    	// Only sets rows to checked and never clears any, so it adds to the current state; a later
    	// LoadUI rebuilds the rows and loses these marks.
    	if (mUIList == null || projectId == null)
    		return;
    	
    	for (Iterator iter = mUIList.iterator(); iter.hasNext(); ) {
    		
    		ProjectRow pr  = (ProjectRow) iter.next();
    		
    		for (Iterator iterSelected = projectId.iterator(); iterSelected.hasNext(); ) {
    			
    			Integer currentId = null;
        		Object temp = iterSelected.next();
        		
        		if (temp instanceof ProjectInformation) {
        			currentId = ((ProjectInformation) temp).GetProjectId();
        		}
        		else if (temp instanceof ProjectListElement) {
        			currentId = ((ProjectListElement) temp).GetProjectInformation().GetProjectId();
        		}
        		else if (temp instanceof Integer) {
        			currentId = (Integer) temp;
        		}
        			
        		// Elements of any other type, or a ProjectInformation giving null, are skipped.
        		if (currentId == null)
        			continue;

        		if ((currentId.intValue() == pr.getElement().GetProjectInformation().GetProjectId())) {
        			
        			pr.setSelected(true);
        		}
        		
        	}
    	}
    }
    
    /**
     * Picks the list named ProjectListName, or the none list for null, for the none name or when
     * no stored list has that name; if several share the name, the first found wins.
     */
    public void LoadUI(String ProjectListName) {

        // Detached so that removeAllItems and addItem do not trigger a reload with a half-built
        // combo.
        mTemplates.removeActionListener(mChooseTemplateAction);
        mTemplates.removeAllItems();

        ArrayList data = new ArrayList();
        data.add(ProjectList.kNoneProjectList);

        ProjectListResultSet allLists = AbstractApplication.GetApplicationStorage().getProjectList();
        Set allKeys = allLists.GetKeys();

        ProjectList choosen = null;

        if ((ProjectListName == null) || ProjectListName.equals(ProjectList.kNoneProjectListName))
            choosen = ProjectList.kNoneProjectList;

        for (Iterator iter = allKeys.iterator(); iter.hasNext(); ) {
            ProjectList crt = (ProjectList) allLists.GetValue(iter.next());

            if (crt == null)
                continue;

            data.add(crt);

            if ((choosen == null) && crt.GetName().equals(ProjectListName))
                choosen = crt;
        }
        
        // The none list sorts first, so it ends at combo index 0, which TemplateChangeListener and
        // the edit button rely on.
        Collections.sort(data, mPrjListComparator);

        for (Iterator iter = data.iterator(); iter.hasNext(); ) {
            ProjectList crt = (ProjectList) iter.next();
            mTemplates.addItem(crt);
        }

        mTemplates.addActionListener(mChooseTemplateAction);

        // set list

        if (choosen == null)
            choosen = ProjectList.kNoneProjectList;

        // This runs with the listener attached; JComboBox fires an action event from
        // setSelectedItem, so TemplateChangeListener loads the rows for the chosen list.
        mTemplates.setSelectedItem(choosen);
    }

    /**
     * Returns ProjectListElement objects, not ids, for rows that are checked and not disabled.
     */
    public Collection GetSelectedProjects() {
        ArrayList ids = new ArrayList();

        for (Iterator iter = mUIList.iterator(); iter.hasNext(); ) {
            ProjectRow crt = (ProjectRow) iter.next();

            if (crt.getSelected() && !crt.isDisabled())
                ids.add(crt.getElement());
        }

        return ids;
    }

    public ProjectList GetSelectedProjectList() {
        return (ProjectList) mTemplates.getSelectedItem();
    }

    private void RestoreSelection(Object previous, JList listCmp) {
        if (previous == null)
            return;

        listCmp.setSelectedValue(previous, true);
        listCmp.requestFocus();
    }

    /**
     * Rebuilds the combo from storage like LoadUI(String) but selects the previous item before the
     * listener is attached again, so no rows are reloaded; the caller reloads them itself.
     */
    private void FillMultipleListAndKeepSelection() {
        ProjectList previous = (ProjectList) mTemplates.getSelectedItem();

        mTemplates.removeActionListener(mChooseTemplateAction);
        mTemplates.removeAllItems();

        ArrayList data = new ArrayList();
        data.add(ProjectList.kNoneProjectList);

        ProjectListResultSet allLists = AbstractApplication.GetApplicationStorage().getProjectList();
        Set allKeys = allLists.GetKeys();

        for (Iterator iter = allKeys.iterator(); iter.hasNext(); ) {
            ProjectList crt = (ProjectList) allLists.GetValue(iter.next());
            if (crt == null)
                continue;

            data.add(crt);
        }
        
        Collections.sort(data, mPrjListComparator);

        for (Iterator iter = data.iterator(); iter.hasNext(); ) {
            ProjectList crt = (ProjectList) iter.next();
            mTemplates.addItem(crt);
        }
        if (previous != null)
            mTemplates.setSelectedItem(previous);

        mTemplates.addActionListener(mChooseTemplateAction);
    }

    /**
     * loads the UI with the projects of the list passed as parameter.
     *
     * @param list list of projects.
     */
    private void LoadUI(ProjectList list) {
        // if we load null, we load all
        if (list == null)
            list = ProjectList.kAllProjectsList;

        if (mUIList == null)
            mUIList = new ArrayList();
        else
            mUIList.clear();

        ArrayList specialList = AbstractApplication.GetApplicationStorage().getAccessibleProjectNames();
        ProjectResultSet rset = AbstractApplication.GetApplicationStorage().getProjects((DatabaseAccess) null);

        int loadPosition = 0;
        for (Iterator iter = list.GetProjects().iterator(); iter.hasNext(); ) {
            ProjectListElement projectInfo = (ProjectListElement) iter.next();
            if (projectInfo == null)
                continue;

            projectInfo.SetIndexOrder(loadPosition++);

            ProjectRow toLoad = new ProjectRow(projectInfo,
                true,
                (mDisabled != null) && mDisabled.contains(projectInfo.GetProjectInformation().GetProjectName()));
            mUIList.add(toLoad);
        }

        if (list.GetId() != -2) {
            for (Iterator extraProjectsIter = specialList.iterator(); extraProjectsIter.hasNext(); ) {
                String extraProjectName = (String) extraProjectsIter.next();
                int id = rset.GetProjectId(extraProjectName);
                // A name with no project in the result set gives -1 and is skipped.
                if (id == -1)
                    continue;

                ProjectInformation pi = rset.GetProjectInfo(id);

                ProjectListElement extraProjectInfo = null;

                // Projects already in the list are not added twice.
                if (list.GetElement(pi) == null)
                    if (pi != null) {
                        extraProjectInfo = new ProjectListElement(pi);

                        extraProjectInfo.SetIndexOrder(loadPosition++);

                        ProjectRow extraProjectRow = new ProjectRow(
                                extraProjectInfo,
                                false,
                                (mDisabled != null) && mDisabled.contains(extraProjectInfo.GetProjectInformation().GetProjectName()));

                        mUIList.add(extraProjectRow);
                    }
            }
        }

        Collections.sort(mUIList, kProjectComparator);

        mProjectList.setListData(mUIList.toArray());
    }

    private JPanel GetChoicePanel() {
        GridBagLayout gblayout = new GridBagLayout();
        JPanel labelPanel = new JPanel(gblayout);

        JLabel label = new JLabel(LocalizedStrings.getString(mStrBundle, "prj.list") + ":");
        labelPanel.add(label);

        mTemplates = new JCombo();

        // add action listener
        mChooseTemplateAction = new TemplateChangeListener();

        mTemplates.addActionListener(mChooseTemplateAction);

        mListManager = new JButton(LocalizedStrings.getString(mStrBundle, "button.edit"));
        mListManager.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                // The dialog reads the list again from storage by id, so it edits current data and
                // not the combo's possibly older copy.
                final ProjectList list = (ProjectList) mTemplates.getSelectedItem();

                final ProjectListManager managerDlg =
                        new ProjectListManager(AbstractUserInterface.GetMainFrame(),
                                AbstractApplication.GetApplicationStorage().getProjects((DatabaseAccess) null));

                // nothing to edit without a selected list
                if (list == null)
                    return;

                // get list with most recent data
                ProjectList finalList = AbstractApplication.GetApplicationStorage().getProjectListById(list.GetId());

                managerDlg.SetProjectList(finalList);
                managerDlg.Show();

                // The combo is refilled without a reload, so the rows are reloaded here: index 0
                // is the none list, otherwise the list fetched before the dialog was shown.
                FillMultipleListAndKeepSelection();

                // the first entry is the none list
                if (mTemplates.getSelectedIndex() == 0) {
                    LoadUI(ProjectList.kNoneProjectList);
                } else {
                    LoadUI(finalList);
                }
            }
        });

        labelPanel.add(mTemplates);
        labelPanel.add(mListManager);

        // set constraints
        GridBagConstraints gbconstraints = new GridBagConstraints();

        gbconstraints.gridx = 0;
        gbconstraints.gridy = 0;
        gbconstraints.insets = new Insets(4, 4, 4, 4);
        gbconstraints.anchor = GridBagConstraints.WEST;
        // The constraints object is copied by addLayoutComponent, so the same object is changed
        // and reused for each column.
        gblayout.addLayoutComponent(label, gbconstraints);

        gbconstraints.gridx = 1;
        gbconstraints.weightx = 1.0d;
        gbconstraints.anchor = GridBagConstraints.WEST;
        gblayout.addLayoutComponent(mTemplates, gbconstraints);

        gbconstraints.gridx = 2;
        gbconstraints.weightx = 1.0d;
        gbconstraints.anchor = GridBagConstraints.WEST;
        gblayout.addLayoutComponent(mListManager, gbconstraints);

        return labelPanel;
    }

    private Component BuildIndexButtons() {
        mIndexComponent = new ReorderActions();
        mIndexComponent.setButtonsEnabled(false);

        return mIndexComponent.getPanel();
    }

    /**
     * Reorder buttons need a selected row, because each move reads getSelectedIndex into mUIList;
     * -1 means no selection.
     */
    class ProjectSelectionListener implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            if (mIndexComponent == null)
                return;
            // enable reorder buttons only while a project is selected
            boolean enable = (mProjectList.getSelectedIndex() != -1);
            mIndexComponent.setButtonsEnabled(enable);
        }
    }

    private class ReorderActions extends ListReorderPanel {
        /**
         * Moves only change index orders; sorting then puts mUIList in the new order, the JList
         * gets the same order, and the moved row is selected and scrolled into view again.
         */
        private void refreshList(ProjectRow select) {
            Collections.sort(mUIList, kProjectComparator);

            mProjectList.setListData(mUIList.toArray());

            RestoreSelection(select, mProjectList);
        }

        /**
         * Swaps the moved row's order with each later row in turn, carrying it to the end.
         * Example: orders 0,1,2,3 with row 1 selected; after the swaps with rows 2 and 3 it has 3,
         * those rows have 1 and 2, and the sort puts it last.
         */
        @Override
        protected void moveBottom() {
            int crtPos = mProjectList.getSelectedIndex();

            int size = mUIList.size();
            if (crtPos == size - 1)
                return;

            ProjectRow toMove = (ProjectRow) mUIList.get(crtPos);

            for (int i = crtPos + 1; i < size; i++) {
                int prevIndex = toMove.getElement().GetIndexOrder();

                ProjectRow replace = (ProjectRow) mUIList.get(i);

                toMove.getElement().SetIndexOrder(replace.getElement().GetIndexOrder());
                replace.getElement().SetIndexOrder(prevIndex);
            }

            refreshList(toMove);
        }

        /**
         * Swaps index orders with the next row; orders 4 and 7 become 7 and 4, so the rows trade
         * places after sorting. The last row does not move.
         */
        @Override
        protected void moveDown() {
            int crtPos = mProjectList.getSelectedIndex();
            if (crtPos == mUIList.size() - 1)
                return;

            ProjectRow toMove = (ProjectRow) mUIList.get(crtPos);

            int prevIndex = toMove.getElement().GetIndexOrder();

            ProjectRow replace = (ProjectRow) mUIList.get(crtPos + 1);

            toMove.getElement().SetIndexOrder(replace.getElement().GetIndexOrder());
            replace.getElement().SetIndexOrder(prevIndex);

            refreshList(toMove);
        }

        /**
         * Mirror of moveBottom: swaps with each earlier row from crtPos - 1 down to 0, carrying
         * the row's order to the front.
         */
        @Override
        protected void moveTop() {
            int crtPos = mProjectList.getSelectedIndex();
            if (crtPos == 0)
                return;

            ProjectRow toMove = (ProjectRow) mUIList.get(crtPos);

            for (int i = crtPos - 1; i >= 0; i--) {
                int prevIndex = toMove.getElement().GetIndexOrder();

                ProjectRow replace = (ProjectRow) mUIList.get(i);

                toMove.getElement().SetIndexOrder(replace.getElement().GetIndexOrder());
                replace.getElement().SetIndexOrder(prevIndex);
            }

            refreshList(toMove);
        }

        /**
         * Swaps index orders with the previous row; the first row does not move.
         */
        @Override
        protected void moveUp() {
            int crtPos = mProjectList.getSelectedIndex();
            if (crtPos == 0)
                return;

            ProjectRow toMove = (ProjectRow) mUIList.get(crtPos);

            int prevIndex = toMove.getElement().GetIndexOrder();

            ProjectRow replace = (ProjectRow) mUIList.get(crtPos - 1);

            toMove.getElement().SetIndexOrder(replace.getElement().GetIndexOrder());
            replace.getElement().SetIndexOrder(prevIndex);

            refreshList(toMove);
        }
    }

    private class TemplateChangeListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Index 0 is the none list because ProjectListComparator sorts it first.
            if (mTemplates.getSelectedIndex() == 0) {
                LoadUI(ProjectList.kNoneProjectList);
            } else {
                ProjectList selected = (ProjectList) mTemplates.getSelectedItem();
                LoadUI(selected);
            }
        }
    }

    /**
     * Orders the none list first, then the all-projects list, then others by name ignoring case.
     * Example: names "beta", none, "Alpha" sort as none, "Alpha", "beta". A null argument always
     * gives -1.
     */
    public static class ProjectListComparator implements Comparator {
        public int compare(Object o1, Object o2) {
        	if (o1 == null || o2 == null)
        		return -1;
            ProjectList p1 = (ProjectList) o1;
            ProjectList p2 = (ProjectList) o2;
            
            if (p1.GetName().equals(ProjectList.kNoneProjectListName))
            	return -1;
            else if (p2.GetName().equals(ProjectList.kNoneProjectListName))
            	return 1;
            else if (p1.GetName().equals(ProjectList.kAllProjectsListName))
            	return -1;
            else if (p2.GetName().equals(ProjectList.kAllProjectsListName))
            	return 1;
            else
            	return p1.GetName().compareToIgnoreCase(p2.GetName());
        }
    }

    /**
     * One checklist row: a project element, its checked flag and whether it is shown locked.
     */
    public static class ProjectRow {
        private boolean selected;
        private ProjectListElement element;
        private boolean disabled;

        public ProjectRow(ProjectListElement element, boolean selected, boolean disabled) {
            this.selected = selected;
            this.element = element;
            this.disabled = disabled;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public boolean getSelected() {
            return selected;
        }

        public ProjectListElement getElement() {
            return element;
        }

        public boolean isDisabled() {
            return disabled;
        }
    }

    /**
     * Sorts by index order, e.g. orders 2 and 5 give -3 so the first row comes first; equal orders
     * fall back to project name ignoring case.
     */
    public static class ProjectRowComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            ProjectRow row1 = (ProjectRow) o1;
            ProjectRow row2 = (ProjectRow) o2;

            ProjectListElement element1 = row1.getElement();
            ProjectListElement element2 = row2.getElement();

            int compare = element1.GetIndexOrder() - element2.GetIndexOrder();
            if (0 == compare)
                return element1.GetProjectInformation().GetProjectName().
                    compareToIgnoreCase(row2.getElement().GetProjectInformation().GetProjectName());
            else
                return compare;
        }
    }

    /**
     * A click flips the checked flag only when its x falls inside the renderer's checkbox; clicks
     * on the name only select the row. Cells start at x 0, so list and cell x match, and y is
     * fixed at 0 so only the horizontal extent counts.
     */
    private static class ListClickHandler extends MouseAdapter {
        private JList list;

        ListClickHandler(JList list) {
            this.list = list;
        }

        @Override
        public void mouseClicked(MouseEvent me) {
            if (!list.isEnabled())
                return;

            if (me.getSource() == list) {
                Object selectedObj = list.getSelectedValue();
                if (selectedObj == null)
                    return;

                ProjectRow row = (ProjectRow) selectedObj;

                final MyListCellRenderer renderer = (MyListCellRenderer) list.getCellRenderer();

                if (renderer.getCheckBox().contains(me.getX(), 0)) {
                    // Disabled rows also flip here, but the renderer still shows them checked and
                    // GetSelectedProjects skips them.
                    row.setSelected(!row.getSelected());
                }

                // The renderer reads the row's flag only when painting, so a repaint is needed to
                // show the change.
                list.repaint();
            }
        }
    }

    /**
     * Cell component: a checkbox and a label side by side; both are non-opaque so the panel's
     * background colour shows through.
     */
    private class ListItemPanel extends JPanel {
        private final JCheckBox mCheckBox = new JCheckBox();
        private JLabel mText = new JLabel();

        public ListItemPanel() {
            this.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));

            mCheckBox.setOpaque(false);
            add(mCheckBox);

            mText.setOpaque(false);
            add(mText);
        }

        public void SetColor(Color backg, Color forg) {

            mCheckBox.setBackground(backg);
            mCheckBox.setForeground(forg);

            setBackground(backg);
            setForeground(forg);

            mText.setBackground(backg);
            mText.setForeground(forg);
        }

        public void setText(String text) {
            mText.setText(text);
        }

        public JCheckBox getCheckBox() {
            return mCheckBox;
        }

        public void setSelected(boolean select) {
            mCheckBox.setSelected(select);
        }

        /**
         * Greys the checkbox and label, and not the panel itself.
         */
        @Override
        public void setEnabled(boolean enable) {
            mCheckBox.setEnabled(enable);
            mText.setEnabled(enable);
        }
    }

    private class MyListCellRenderer extends ListItemPanel
        implements ListCellRenderer {

        /**
         * Reads the row from mUIList by index and not from value, which is correct only while the
         * JList data is mUIList.toArray() in the same order.
         */
        public Component getListCellRendererComponent(
            JList list,
            Object value,
            int index,
            boolean isSelected,
            boolean cellHasFocus) {

            ProjectRow row = (ProjectRow) mUIList.get(index);

            ProjectInformation prj = row.getElement().GetProjectInformation();

            setText(prj.GetProjectName());

            String projectDescription = prj.GetProjectDescription();
            // An empty or missing description leaves the row without a tooltip.
            if (projectDescription == null || projectDescription.length() == 0)
                setToolTipText(null);
            else
                setToolTipText(projectDescription);

            // Disabled rows are drawn checked and greyed whatever their flag holds.
            if (row.isDisabled()) {
                setSelected(true);
                setEnabled(false);
                SetColor(list.getBackground(), list.getForeground());
                return this;
            }

            setSelected(row.getSelected());
            setEnabled(list.isEnabled());
            // The list's own colours are used whether or not the row is selected, so selected rows
            // get no highlight colour.
            SetColor(list.getBackground(), list.getForeground());

            return this;
        }
    }
}
