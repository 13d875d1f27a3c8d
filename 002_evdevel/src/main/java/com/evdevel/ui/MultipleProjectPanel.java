/*
 * Swing panel that lets the user pick a project list from a combo box and then check any number of
 * projects in a list below it. Choosing a list rebuilds mUIList: the list's own projects come
 * first and checked, then, except for the list with id -2, the other stored projects follow
 * unchecked. Every item gets an index order that drives sorting. The JList shows the same sorted
 * items as mUIList, and the renderer and click handler read and toggle each item's checked flag.
 * The reorder buttons swap index orders on the list elements and resort, so GetSelectedProjects
 * returns checked elements in the user's order. The JList stays empty until LoadUI(String) fills
 * the combo and selects an entry.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.data.ProjectList;
import com.evdevel.db.ProgressFilter;
import com.evdevel.project.ProjectInformation;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.resultset.ProjectListResultSet;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.util.Messages;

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

/**
 * This control displays the possible projects grouped by project list.
 * A user may select multiple projects.
 */
public class MultipleProjectPanel extends JPanel
{
    /**
     * Field initializers have already created mProjectList and mUIList, so the list can be wired
     * up here before any data is loaded.
     */
    public MultipleProjectPanel()
    {
        super(new BorderLayout());
        // The click handler casts the list's renderer to MyListCellRenderer, so these two must
        // stay paired.
        mProjectList.setCellRenderer(new MyListCellRenderer());
        mProjectList.addMouseListener(new ListClickHandler(mProjectList));
        // This listener uses mIndexComponent, which is only created by BuildIndexButtons at the
        // end of this constructor; no selection can happen earlier because the list has no rows
        // until a project list is loaded.
        mProjectList.addListSelectionListener(new ProjectSelectionListener());
        add(new CustomScrollPane(mProjectList), BorderLayout.CENTER);
        JPanel pn = new JPanel(new BorderLayout());
        pn.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
        // GetChoicePanel also creates mTemplates and its listener, which both LoadUI methods and
        // FillMultipleListAndKeepSelection rely on.
        pn.add(GetChoicePanel(), BorderLayout.WEST);
        add(pn, BorderLayout.NORTH);
        setBorder(BorderFactory.createEmptyBorder(2, 4, 0, 4));
        // Creates mIndexComponent with its buttons disabled.
        add(BuildIndexButtons(), BorderLayout.SOUTH);
    }

    /**
     * Sets a collection of projects in the UI. This collection should contain ProjectListElement or
     * ProjectInformation only. All the projects from the list will be displayed in the UI as
     * selected.
     * @param clValues the projects to mark as selected
     */
    public void SetProjects(Collection clValues)
    {
        // Checks are only ever set here, never cleared, so items that match no entry keep their
        // current state; the JList is not repainted by this method.
        if (mUIList == null || clValues == null)
            return;

            Iterator it1 = mUIList.iterator();

            // mark the displayed items whose project is in the given collection
            while(it1.hasNext())
            {
                // Each displayed item is compared with every entry of the collection, so the cost
                // grows with the product of the two sizes.
                ProjectItem pi = (ProjectItem) it1.next();

                Iterator it2 = clValues.iterator();
                while (it2.hasNext())
                {
                    ProjectInformation pe = null;

                    Object o =  it2.next();
                    // Entries of any other type are skipped by the continue below.
                    if (o instanceof ProjectInformation)
                    {
                        pe = (ProjectInformation) o;
                    }
                    else if (o instanceof ProjectListElement)
                    {
                        ProjectListElement ple = (ProjectListElement) o;
                        pe = ple.GetProjectInformation();
                    }
                    else continue;

                    // Matching is by project id, not by object, so an entry for project 7 checks
                    // the displayed item for project 7 even when the two elements are different
                    // objects.
                    if (pe.GetProjectId() == pi.getElement().GetProjectInformation().GetProjectId())
                        pi.setSelected(true);
                }
            }
    }

    /**
     * Changes the project list
     * @param name the name of the list. If value is null, kNoneProjectList will be selected.
     */
    public void LoadUI(String name)
    {
        // The listener is detached while the combo is emptied and refilled, because changing a
        // Swing combo box's items can change its selection and fire action events that would
        // reload the JList at each step.
        mTemplates.removeActionListener(mChooseTemplateAction);
        mTemplates.removeAllItems();

        ArrayList lst = new ArrayList();
        // The none entry is always offered, even though it does not come from storage.
        lst.add(ProjectList.kNoneProjectList);

        ProjectListResultSet rs = AbstractApplication.GetApplicationStorage().getProjectLists();
        Set hashSet = rs.GetKeys();

        ProjectList selectedList = null;

        // A null name or the none list's own name selects the none entry directly, and the loop
        // below then skips its name comparison.
        if (name == null || name.equals(ProjectList.kNoneProjectListName))
            selectedList = ProjectList.kNoneProjectList;

        // Only non-null stored lists are offered; if several share the requested name, the first
        // met in the key set's iteration order is chosen.
        for (Iterator iterator = hashSet.iterator();iterator.hasNext();)
        {
            Object id = iterator.next();
            ProjectList pl = (ProjectList) rs.GetValue(id);
            if (pl != null )
            {
                lst.add(pl);
                if (selectedList == null)
                    if (pl.GetName().equals(name))
                        selectedList = pl;
            }
        }

        // TemplateListComparator puts the none entry first, which ChooseTemplateListener relies on
        // when it treats index 0 as the none list.
        Collections.sort(lst, mPrjListComparator);

        for (Iterator iterator = lst.iterator();iterator.hasNext();)
        {
            ProjectList pl = (ProjectList) iterator.next();
            mTemplates.addItem(pl);
        }

        // The listener is reattached before selecting, so the setSelectedItem call below fires it
        // and loads the matching projects into the JList.
        mTemplates.addActionListener(mChooseTemplateAction);

        // A name that matches no stored list falls back to the none entry.
        if (selectedList == null)
            selectedList = ProjectList.kNoneProjectList;

        mTemplates.setSelectedItem(selectedList);
    }

    /**
     * Returns the element of every checked item in the current display order, which follows index
     * order and the reorder buttons; the highlighted JList row plays no part. The elements are the
     * panel's own objects, so later reordering changes their index orders.
     */
    public Collection GetSelectedProjects()
    {
        ArrayList rv = new ArrayList();
        for (int i=0;i < mUIList.size();i++)
        {
            ProjectItem pi = (ProjectItem) mUIList.get(i);
            if (pi.isSelected())
                rv.add(pi.getElement());
        }

        return rv;
    }

    /**
     * Obtains the selected project list
     * @return the selected project list
     */
    public ProjectList GetSelectedProjectList()
    {
        // Null when the combo holds no items.
        ProjectList rv = (ProjectList) mTemplates.getSelectedItem();
        return rv;
    }

    /**
     * Selects the given item in the JList, scrolls it into view and gives the list focus back
     * after a button click; null leaves the selection as it is.
     */
    private void RestoreSelection(Object obj, JList lst)
    {
        if (obj == null)
            return;

        lst.setSelectedValue(obj, true);
        lst.requestFocus();
    }

    /**
     * Rebuilds the combo from storage after the list editor closes. Unlike LoadUI(String), the old
     * entry is reselected while the listener is still detached, so the JList is not reloaded here
     * and the caller must reload it.
     */
    private void FillMultipleListAndKeepSelection()
    {
        // Read before removeAllItems, which clears the selection.
        ProjectList selectedList = (ProjectList) mTemplates.getSelectedItem();
        mTemplates.removeActionListener(mChooseTemplateAction);
        mTemplates.removeAllItems();

        ArrayList lst = new ArrayList();
        lst.add(ProjectList.kNoneProjectList);

        ProjectListResultSet rs = AbstractApplication.GetApplicationStorage().getProjectLists();
        Set hashSet = rs.GetKeys();
        for (Iterator iterator = hashSet.iterator();iterator.hasNext();)
        {
            Object id = iterator.next();
            ProjectList pl = (ProjectList) rs.GetValue(id);
            if (pl != null )
                lst.add(pl);
        }

        Collections.sort(lst, mPrjListComparator);

        for (Iterator iterator = lst.iterator();iterator.hasNext();)
        {
            ProjectList pl = (ProjectList) iterator.next();
            mTemplates.addItem(pl);
        }

        // The combo selects an entry only if one equals the old object; otherwise it keeps the
        // entry selected while items were added, which is the first one.
        if (selectedList != null)
            mTemplates.setSelectedItem(selectedList);

        mTemplates.addActionListener(mChooseTemplateAction);
    }

    /**
     * Rebuilds mUIList and the JList for one project list; a null list stands for the all-projects
     * list.
     */
    private void LoadUI(ProjectList list)
    {
        if (list == null)
            list = ProjectList.kAllProjectsList;

        // The same ArrayList is reused, and the renderer reads it by row index, so it must always
        // be refilled and pushed to the JList together.
        if (mUIList == null)
            mUIList = new ArrayList();
        else
            mUIList.clear();

        // All stored project bases and the project result set for a null filter are fetched so
        // projects outside the list can be appended.
        ArrayList<String> project_bases = AbstractApplication.GetApplicationStorage().getProjectBases();
        ProjectResultSet prSet = AbstractApplication.GetApplicationStorage().getProjects((ProgressFilter) null);


        // index numbers items consecutively from 0 across both loops: for a list holding A and B,
        // with storage also holding C, A gets 0 and B gets 1, both checked, and C gets 2,
        // unchecked.
        int index = 0;
        Collection cl = list.GetProjects();
        for (Iterator iterator = cl.iterator(); iterator.hasNext();)
        {
            ProjectListElement project = (ProjectListElement) iterator.next();
            if (project == null)
                continue;

            // The order is written onto the list's own element, so reloading a list replaces any
            // earlier reordering with its stored sequence.
            project.SetIndexOrder(index);
            index++;
            ProjectItem pi = new ProjectItem(project, true);
            mUIList.add(pi);
        }

        // The list with id -2 shows only its own projects; any other list is completed with the
        // remaining stored projects.
        if (list.GetId() != -2)
        {
            // complete with other projects
            for (Iterator iterator = project_bases.iterator(); iterator.hasNext();)
            {
                String projBase = (String) iterator.next();
                int projectId = prSet.GetProjectId(projBase);
                // Bases for which the result set returns -1 are skipped.
                if (projectId == -1)
                    continue;

                ProjectListElement pRet = null;
                ProjectInformation pInfo = prSet.GetProjectInfo(projectId);
                // Projects already in the list are not added twice; each new element wraps the
                // project information and starts unchecked.
                if (list.GetElement(pInfo) == null)
                if (pInfo != null)
                {
                    ProjectListElement ple = new ProjectListElement(pInfo);
                    ple.SetIndexOrder(index); index++;

                    pRet = ple;

                    ProjectItem pi = new ProjectItem(pRet, false);
                    mUIList.add(pi);
                }
            }
        }

        // Sorting by index order puts the list's projects first in their stored sequence, then the
        // others in the order of the project bases.
        Collections.sort(mUIList, kProjectComparator);
        mProjectList.setListData(mUIList.toArray());
    }

    /**
     * Builds the row holding the label, the project list combo and the edit button, and creates
     * the combo listener that other methods detach and reattach.
     */
    private JPanel GetChoicePanel()
    {
        GridBagLayout gbLayout = new GridBagLayout();
        JPanel rv = new JPanel(gbLayout);

        JLabel label = new JLabel(Messages.getString(mStrBundle,"prj.list") + ":");
        rv.add(label);

        mTemplates = new JComboBox();
        mChooseTemplateAction = new ChooseTemplateListener();
        mTemplates.addActionListener(mChooseTemplateAction);

        mListManager = new JButton(Messages.getString(mStrBundle,"button.edit"));
        // The edit button opens the list editor, then refreshes the combo and reloads the JList.
        mListManager.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                ProjectList pl = (ProjectList) mTemplates.getSelectedItem();

                ProjectListManager dlg = new ProjectListManager(AbstractUserInterface.getMainFrame(), AbstractApplication.GetApplicationStorage().getProjects((ProgressFilter) null));

                // The list handed to the editor is fetched again from storage by the id of the
                // combo entry, not taken from the combo entry itself.
                ProjectList plResult = AbstractApplication.GetApplicationStorage().getProjectList(pl.GetId());

                dlg.SetProjectList(plResult);
                dlg.Show();

                // Refills the combo with the stored lists and restores the previous entry, without
                // reloading the JList.
                FillMultipleListAndKeepSelection();

                // Index 0 is the none entry after sorting; any other index reloads the JList from
                // plResult, the list that was handed to the editor.
                if( mTemplates.getSelectedIndex()==0)
                    LoadUI(ProjectList.kNoneProjectList);
                else
                    LoadUI(plResult);

            }
        });

        rv.add(mTemplates);
        rv.add(mListManager);

        // One constraints object is reused for all three cells; GridBagLayout copies the
        // constraints it is given, so later changes to gbc do not affect cells already laid out.
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridx = 0;
        gbc.gridy = 0;
        // The insets and anchor carry over to the next two cells because gbc is never reset.
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.anchor = GridBagConstraints.WEST;
        gbLayout.addLayoutComponent(label, gbc);

        gbc.gridx = 1;
        // The combo and the button share the extra width equally, while the label keeps its
        // preferred width.
        gbc.weightx = 1.;
        gbc.anchor = GridBagConstraints.WEST;
        gbLayout.addLayoutComponent(mTemplates, gbc);

        gbc.gridx = 2;
        gbc.weightx = 1.;
        gbc.anchor = GridBagConstraints.WEST;
        gbLayout.addLayoutComponent(mListManager, gbc);

        return rv;
    }

    /**
     * The buttons start disabled because no row is selected yet; ProjectSelectionListener enables
     * them once one is.
     */
    private Component BuildIndexButtons()
    {
        mIndexComponent = new ReorderButtons();
        mIndexComponent.setButtonsEnabled(false);
        return mIndexComponent.getButtonsComponent();
    }

    public static class ProjectElementComparator implements Comparator
    {
        /**
         * Orders items by their elements' index order, lowest first, and falls back to a
         * case-insensitive name comparison when two orders are equal. The subtraction stays in
         * range because LoadUI numbers items from 0 upward and reordering only swaps those
         * numbers.
         */
        public int compare(Object o1, Object o2)
        {
            ProjectItem pi1 = (ProjectItem) o1;
            ProjectItem pi2 = (ProjectItem) o2;

            ProjectListElement ple1 = pi1.getElement();
            ProjectListElement ple2 = pi2.getElement();

            int div = ple1.GetIndexOrder() - ple2.GetIndexOrder();
            if (div == 0)
                return ple1.GetProjectInformation().GetProjectName().compareToIgnoreCase(pi2.getElement().GetProjectInformation().GetProjectName());
            return div;
        }
    }// end class ProjectElementComparator

    /**
     * Pairs a list element with its checked flag; this flag is separate from which JList row is
     * highlighted.
     */
    public static class ProjectItem
    {
        public ProjectItem(ProjectListElement pe, boolean selection)
        {
            selected = selection;
            element = pe;
        }

        public void setSelected(boolean selected)
        {
            this.selected = selected;
        }

        public boolean isSelected()
        {
            return selected;
        }

        public ProjectListElement getElement()
        {
            return element;
        }

        private ProjectListElement element;
        private boolean selected;
    }// end class ProjectItem

     //---------------------------------------------------------------------------------------------
    public static class TemplateListComparator implements Comparator
    {
        /**
         * Puts the none list first, then the all-projects list, then the rest by name ignoring
         * case, so names "beta" and "Alpha" follow those two as Alpha, beta. A null argument
         * always compares as smaller.
         */
        public int compare(Object obj1, Object obj2)
        {
            if (obj1 == null || obj2 == null)
                return -1;

            ProjectList l1 = (ProjectList) obj1;
            ProjectList l2 = (ProjectList) obj2;

            String name1 = l1.GetName();
            String name2 = l2.GetName();

            if (name1.equals(ProjectList.kNoneProjectListName))
                return -1;

            if (name2.equals(ProjectList.kNoneProjectListName))
                return 1;

            if (name1.equals(ProjectList.kAllProjectsListName))
                return -1;

            if (name2.equals(ProjectList.kAllProjectsListName))
                return 1;

            return name1.compareToIgnoreCase(name2);
        }
    }

   //-------------------------------------------------------------------------------------------
    private final ProjectElementComparator kProjectComparator = new ProjectElementComparator();
    /**
     * Created in BuildIndexButtons and enabled by ProjectSelectionListener.
     */
    private ReorderButtons mIndexComponent;
    /**
     * Kept in a field so the same listener instance can be detached while the combo is refilled
     * and attached again afterwards.
     */
    private ActionListener mChooseTemplateAction;
    private JComboBox mTemplates;
    private JButton mListManager;
    /**
     * Orders the entries of the project list combo.
     */
    private TemplateListComparator mPrjListComparator = new TemplateListComparator();
    private JList mProjectList = new JList();
    /**
     * Model behind the JList: ProjectItem objects in the same order as the JList rows, which
     * MyListCellRenderer and ReorderButtons index directly.
     */
    private ArrayList mUIList = new ArrayList();

    class ProjectSelectionListener implements ListSelectionListener
    {
        public void valueChanged(ListSelectionEvent e)
        {
            // The selected index is -1 when no row is highlighted, which disables the buttons; the
            // reorder methods need a valid selected index.
            boolean visible = (mProjectList.getSelectedIndex() != -1);
            mIndexComponent.setButtonsEnabled(visible);
        }
    }

    //-------------------------------------------------------------------------------------------
    private class ChooseTemplateListener implements ActionListener
    {
        /**
         * Invoked when an action occurs.
         */
        public void actionPerformed(ActionEvent e)
        {
            // Index 0 holds the none entry because TemplateListComparator sorts it first. With an
            // empty combo the index is -1 and the selected item null, which LoadUI turns into the
            // all-projects list.
            if( mTemplates.getSelectedIndex()==0)
            {
                LoadUI(ProjectList.kNoneProjectList);
            }
            else
            {
                ProjectList pList = (ProjectList) mTemplates.getSelectedItem();
                LoadUI(pList);
            }
        }
    }

    //-------------------------------------------------------------------------------------------
    private class ListItemPanel extends JPanel
    {
        /**
         * Row component with a check box and a label; the children are transparent so the panel's
         * background shows through as the row color.
         */
        public ListItemPanel()
        {
            super();
            setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));

            mCheckBox.setOpaque(false);
            add(mCheckBox);

            mText.setOpaque(false);
            add(mText);
        }

        /**
         * Colors the panel and both children alike, so the box and text match a highlighted or
         * plain row.
         */
        public void SetColor(Color bkg, Color fore)
        {
            mCheckBox.setBackground(bkg);
            mCheckBox.setForeground(fore);

            setBackground(bkg);
            setForeground(fore);

            mText.setBackground(bkg);
            mText.setForeground(fore);
        }

        public void setText(String text)
        {
            mText.setText(text);
        }

        public JCheckBox getCheckBox()
        {
            return mCheckBox;
        }

        public void setSelected(boolean value)
        {
            mCheckBox.setSelected(value);
        }

        @Override
        public void setEnabled(boolean enabled)
        {
            // Greys out the check box and the label together.
            mCheckBox.setEnabled(enabled);
            mText.setEnabled(enabled);
        }

        private final JCheckBox mCheckBox = new JCheckBox();
        private JLabel mText = new JLabel();
    }

    private class MyListCellRenderer extends ListItemPanel implements ListCellRenderer
    {
        /**
        * Return a component that has been configured to display the specified value. That component's paint
        *    method is then called to "render" the cell. If it is necessary to compute the dimensions of a
        *    list because the list cells do not have a fixed size, this method is called to generate a
        *    component on which getPreferredSize can be invoked.
        */
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            // One renderer instance is reconfigured for every row. The item is read from mUIList
            // by row index rather than from value, which works because the JList data is the array
            // of mUIList taken right after its last sort.
            ProjectItem pi = (ProjectItem) mUIList.get(index);
            ProjectInformation pInfo = pi.getElement().GetProjectInformation();

            setText(pInfo.GetProjectName());

            // An empty or missing description clears the tooltip, so the JList shows none for that
            // row.
            String description = pInfo.GetProjectDescription();
            if (description == null || description.length() == 0)
                setToolTipText(null);
            else
                setToolTipText(description);

            // The check box shows the item's checked flag, while the colors below show whether the
            // row is highlighted.
            setSelected(pi.isSelected());
            setEnabled(list.isEnabled());

            if (isSelected)
            {
                SetColor(list.getSelectionBackground(), list.getSelectionForeground());
            }
            else
            {
                SetColor(list.getBackground(), list.getForeground());
            }

            return this;
        }
    }

    /**
     * Shared resource bundle that supplies the label and button texts in GetChoicePanel.
     */
    private static final ResourceBundle mStrBundle = AbstractApplication.GetResourceBundle();

    private static class ListClickHandler extends MouseAdapter
    {
        ListClickHandler(JList lst)
        {
            list = lst;
        }

        @Override
        public void mouseClicked(MouseEvent e)
        {
            // Clicks on a disabled list change nothing.
            if (list.isEnabled() == false)
                return;

            Object src = e.getSource();
            if (src == list)
            {
                // The mouse press has already selected the clicked row, so the selected value is
                // the item under the pointer.
                Object obj = list.getSelectedValue();

                if (obj == null)
                    return;
                
                ProjectItem itm = (ProjectItem) obj;

                // Throws if the list uses any renderer other than MyListCellRenderer.
                MyListCellRenderer crt = (MyListCellRenderer) list.getCellRenderer();

                // toggle the selection only when the click falls on the check box column
                if (crt.getCheckBox().contains(e.getX(), 0))
                {
                    // Only the x position is tested, in the check box's own coordinates with y
                    // fixed at 0, so a click within the check box's width at the left of any row
                    // toggles that row's item.
                    boolean value = itm.isSelected();
                    itm.setSelected( !value);
                }

                // Repaints so the renderer redraws the toggled check box.
                list.repaint();
            }
        }

        private JList list;
    }

    /**
     * Moves the highlighted item by exchanging index orders with its neighbours in mUIList and
     * then resorting. This works because mUIList is kept sorted by index order, so rows next to
     * each other also have neighbouring orders.
     */
    private class ReorderButtons extends AbstractReorderPanel
    {
        @Override
        protected void moveToBottom()
        {
            // A row must be selected here; the buttons are enabled only while one is.
            int idx = mProjectList.getSelectedIndex(); // current item index
            int cnt = mUIList.size(); // total items

            if (idx == cnt-1)// already the last item, nowhere to move
                return;

            ProjectItem pi = (ProjectItem) mUIList.get(idx);

            // swap the index order with every following sibling
            for (int i=idx+1;i < cnt;i++)
            {
                // Swapping with each following row in turn carries the item to the end: for orders
                // 0,1,2,3 and the item at row 1, it takes 2 while row 2 takes 1, then takes 3
                // while row 3 takes 2, so the rows formerly at 0, 2 and 3 come first, then the
                // moved item.
                int newIdx = pi.getElement().GetIndexOrder();

                ProjectItem he = (ProjectItem) mUIList.get(i);
                pi.getElement().SetIndexOrder(he.getElement().GetIndexOrder()); //give the element the index of the sibling

                he.getElement().SetIndexOrder(newIdx); //give the sibling the old index of the element
            }

            resortAndSelect(pi);
        }

        @Override
        protected void moveDown()
        {
            // Swaps orders with the row just below: for orders 4 and 5, the item takes 5 and its
            // neighbour 4, so resorting exchanges the two rows.
            int idx = mProjectList.getSelectedIndex();
            int cnt = mUIList.size();

            if (idx == cnt-1)
                return;

            ProjectItem pi = (ProjectItem) mUIList.get(idx);

            // swap the index order with the sibling below

                int newIdx = pi.getElement().GetIndexOrder();
                ProjectItem he = (ProjectItem) mUIList.get(idx+1);
                pi.getElement().SetIndexOrder(he.getElement().GetIndexOrder()); //give the element the index of the sibling

                he.getElement().SetIndexOrder(newIdx); //give the sibling the old index of the element


            resortAndSelect(pi);
        }

        /**
         * Resorts by the new index orders, pushes the new row order into the JList and reselects
         * the moved item so repeated clicks keep acting on it.
         */
        private void resortAndSelect(ProjectItem selectables)
        {
            Collections.sort(mUIList, kProjectComparator);

            mProjectList.setListData(mUIList.toArray());

            RestoreSelection(selectables, mProjectList);
        }


        @Override
        protected void moveToTop()
        {
            // Swaps with each preceding row from the nearest up to the first, so the item ends
            // with the smallest order: for orders 0,1,2 and the item at row 2, it takes 1 and then
            // 0, while the rows formerly at 1 and 0 move to 2 and 1.
            int idx = mProjectList.getSelectedIndex();

            // Row 0 is already at the top.
            if (idx == 0)
                return;

            ProjectItem pi = (ProjectItem) mUIList.get(idx);

            for (int i=idx-1;i >= 0;i--)
            {
                int newIdx = pi.getElement().GetIndexOrder();

                ProjectItem he = (ProjectItem) mUIList.get(i); // get 'above' sibling
                pi.getElement().SetIndexOrder(he.getElement().GetIndexOrder());

                he.getElement().SetIndexOrder(newIdx);
            }

            resortAndSelect(pi);
        }

        @Override
        protected void moveUp()
        {
            // Swaps orders with the row just above, the mirror of moveDown.
            int idx = mProjectList.getSelectedIndex();

            if (idx == 0)
                return;

            ProjectItem pi = (ProjectItem) mUIList.get(idx);

            int newIdx = pi.getElement().GetIndexOrder();

            ProjectItem he = (ProjectItem) mUIList.get(idx-1);
            pi.getElement().SetIndexOrder(he.getElement().GetIndexOrder());//set the element's index to the one of the element above

            he.getElement().SetIndexOrder(newIdx); //set the index of the element above to that of the element moved
            resortAndSelect(pi);
        }
    }
}
