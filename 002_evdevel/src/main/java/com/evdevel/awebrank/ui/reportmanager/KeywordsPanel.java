/*
 * Lets the user pick queries for a report: a full, sorted list of Query wrappers is kept in
 * mProjectQueriesListData, and a filtered copy feeds the JList through QueryListModel. Load
 * rebuilds both lists from the given data and applies the select-all flag or the matching
 * selection. The filter pane, the select-all checkbox, the deselect button and clicks on a row's
 * checkbox area change the SelectableItem flags. GetItemsList and CheckData then read those flags
 * from the full list, so checked items hidden by the filter still count. Queries are matched by
 * GetID, not by object identity.
 */
package com.evdevel.awebrank.ui.reportmanager;

import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.QueryComparator;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.FilterPane;
import com.evdevel.util.Messages;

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

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;

public class KeywordsPanel extends InputPanel {

    public KeywordsPanel(QueryComparator queryComparator) {
        // create the filter pane
        mFilterPane = new KeywordsPanel.FilterQueryComponent(mBundle);
        mListDataComparator = new ItemComparator(queryComparator);
        mFilterPane.SetCustomTooltip(Messages.getString(mBundle, "query.title"));
        mFilterPane.SetSelectedIndex(0);

        // create sub-components
        mDeselectAll = new JButton(Messages.getString(mBundle, "reports.custom.deselect"));
        mSelectAll = new JCheckBox(Messages.getString(mBundle, "reports.custom.q.all"));
        mQueryListModel = new QueryListModel();
        mQueryList = new JList(mQueryListModel);
        mQueryList.setCellRenderer(new KeywordsPanel.MyListCellRenderer());
        mQueryList.addMouseListener(new KeywordsPanel.QueryClickListener(
                mQueryList));

        mScroll = new CustomScrollPane(mQueryList);

        // add listeners
        AddAllQueryListeners();
        // call base class method to insert sub-components
        GetInputPanel();
    }

    public String GetName() {
        return Messages.getString(mBundle, "query.title");
    }

    /**
     * Loads data to the query panel
     *
     * @param selectAll whether all queries are selected
     * @param selectedItems the queries to check when not all are selected
     * @param data the queries to show
     */
    public void Load(boolean selectAll, Collection selectedItems, Collection data) {
        // rebuild the list data
        if (mProjectQueriesListData == null) {
            mProjectQueriesListData = new ArrayList();
        } else {
            mProjectQueriesListData.clear();
        }

        if (data != null) {
            Iterator elements = data.iterator();

            while (elements.hasNext()) {
                Query query = (Query) elements.next();
                if (query == null) {
                    continue;
                }

                // Selection is decided here by ID. Example: data holds queries with IDs 1, 2 and
                // 3, and selectedItems holds a different Query object with ID 2; only the wrapper
                // for ID 2 starts checked, unless selectAll is true.
                SelectableItem SelectableElement = new SelectableItem(query,
                        selectAll || ContainsQuery(query, selectedItems), query.GetColor());
                mProjectQueriesListData.add(SelectableElement);
            }

            Collections.sort(mProjectQueriesListData, mListDataComparator);
        }

        // Rebuilds the visible model from the freshly sorted master list, applying the current
        // filter text.
        FillQueriesListDataModel();

        boolean bSelectAll = selectAll;
        mSelectAll.setSelected(bSelectAll);

        // set chosen queries
        int count = mQueryListModel.getSize();
        // With select-all on, the list and the deselect button are disabled so individual choices
        // cannot be edited. The visible wrappers are the same objects as in the master list, so
        // these loops update both.
        if (bSelectAll) {
            mQueryList.setEnabled(false);
            mDeselectAll.setEnabled(false);
            for (int i = 0; i < count; i++) {
                SelectableItem elem = (SelectableItem) mQueryListModel.getElementAt(i);
                elem.setSelected(true);
            }
        } else {
            mQueryList.setEnabled(true);
            for (int i = 0; i < count; i++) {
                SelectableItem elem = (SelectableItem) mQueryListModel.getElementAt(i);
                elem.setSelected(ContainsQuery((Query) elem.getItem(), selectedItems));
            }
        }
    }

    public boolean GetSelectAll() {
        return mSelectAll.isSelected();
    }

    /**
     * Returns the queries selected by the user, or null when all are selected.
     */
    public Collection GetItemsList() {
        if (mSelectAll.isSelected()) {
            return null;
        }

        ArrayList selectedList = new ArrayList();
        Iterator iter = mProjectQueriesListData.iterator();

        while (iter.hasNext()) {
            SelectableItem element = (SelectableItem) iter.next();
            if (!element.isSelected()) {
                continue;
            }
            Query query = (Query) element.getItem();
            selectedList.add(query);
        }
        return selectedList;
    }

    /**
     * Warns the user when no query is selected; returns true in that case.
     */
    public boolean CheckData() {
        if (!IsAnyKeySelected()) {
            String msg = Messages.getString(mBundle, "report.empty.warning.text");
            String title = Messages.getString(mBundle, "warning");
            JOptionPane.showMessageDialog(UserInterface.getMainFrame(), msg,
                    title, JOptionPane.WARNING_MESSAGE);
            return true;
        }

        return false;
    }

    /**
     * Null or empty collections give false. Null entries inside the collection are skipped, and
     * the first entry with an equal GetID gives true.
     */
    private boolean ContainsQuery(Query query, Collection queries) {
        if (query == null) {
            return false;
        }

        if (queries == null) {
            return false;
        }

        if (queries.size() == 0) {
            return false;
        }

        int queryId = query.GetID();
        Iterator iter = queries.iterator();

        while (iter.hasNext()) {
            Query q = (Query) iter.next();
            if (q == null) {
                continue;
            }

            if (queryId == q.GetID()) {
                return true;
            }
        }

        return false;
    }

    private void AddAllQueryListeners() {
        // Checking select-all locks the list and checks every visible wrapper. Unchecking it only
        // unlocks the controls and keeps the existing flags.
        mSelectAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean selectedAll = mSelectAll.isSelected();
                mDeselectAll.setEnabled(!selectedAll);
                mQueryList.setEnabled(!selectedAll);
                if (selectedAll) {
                    SetSelectAllIndices(mQueryListModel);
                }
            }
        });
        // handle the deselect all button
        mDeselectAll.addActionListener(new ActionListener() {
            // Clears flags only on wrappers in the filtered model, so items hidden by the filter
            // keep their state. The repaint is needed because no model event is fired.
            public void actionPerformed(ActionEvent e) {
                SetSelectedIndices(mQueryListModel, null);
                mQueryList.repaint();
            }
        });
    }

    /**
     * Relies on mProjectQueriesListData having been created by Load. Re-sorting keeps the master
     * list's order, and the change event then covers the whole range.
     */
    private void FillQueriesListDataModel() {
        mQueryListModel.RemoveAllElements();
        Iterator elements = mProjectQueriesListData.iterator();
        while (elements.hasNext()) {
            SelectableItem SelectableElement = (SelectableItem) elements.next();
            if (ReportUtils.matchesSimpleFilter(mFilterPane, SelectableElement.toString())) {
                mQueryListModel.AddElement(SelectableElement);
            }
        }

        mQueryListModel.Sort(mListDataComparator);
        mQueryListModel.FireDataChanged();
    }

    private boolean IsAnyKeySelected() {
        if (mSelectAll.isSelected()) {
            return true;
        }

        for (Iterator iter = mProjectQueriesListData.iterator(); iter.hasNext();) {
            SelectableItem element = (SelectableItem) iter.next();

            if (element.isSelected()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Orders wrappers by their wrapped queries. With no QueryComparator, every pair compares
     * equal, and Collections.sort, being stable, leaves the input order unchanged.
     */
    private static class ItemComparator implements Comparator {

        public ItemComparator(QueryComparator queryComparator) {
            this.queryComparator = queryComparator;
        }

        public int compare(Object obj1, Object obj2) {
            if (obj1 == obj2) {
                return 0;
            }

            if (queryComparator == null) {
                return 0;
            }

            SelectableItem elem1 = (SelectableItem) obj1;
            SelectableItem elem2 = (SelectableItem) obj2;

            Query q1 = (Query) elem1.getItem();
            Query q2 = (Query) elem2.getItem();

            return queryComparator.compare(q1, q2);
        }
        private QueryComparator queryComparator;
    }

    private static class QueryClickListener extends MouseAdapter {

        QueryClickListener(JList list) {
            this.list = list;
        }

        /**
         * Ignores clicks while the list is disabled by select-all. Only a click whose x coordinate
         * lies within the renderer's checkbox toggles the selected row's flag; y is passed as 0,
         * so only the horizontal position is tested. A click elsewhere on the row only changes the
         * JList highlight.
         */
        public void mouseClicked(MouseEvent e) {
            if (!list.isEnabled()) {
                return;
            }

            if (e.getSource() != list) {
                return;
            }

            Object selected = list.getSelectedValue();
            if (selected == null) {
                return;
            }

            SelectableItem item = (SelectableItem) selected;
            KeywordsPanel.MyListCellRenderer renderer = (KeywordsPanel.MyListCellRenderer) list.getCellRenderer();
            JCheckBox checkBox = renderer.getCheckBox();
            if (checkBox.contains(e.getX(), 0)) {
                item.setSelected(!item.isSelected());
            }

            list.repaint();
        }

        private JList list;
    }

    static class QueryListModel extends AbstractListModel {

        public QueryListModel() {
            mQueriesList = new ArrayList();
        }

        public void Sort(ItemComparator comparator) {
            if (comparator == null) {
                return;
            }

            Collections.sort(mQueriesList, comparator);
        }

        public void AddElement(SelectableItem element) {
            mQueriesList.add(element);
        }

        public void FireDataChanged() {
            // The end index passed is the size, one past the last element.
            fireContentsChanged(this, 0, getSize());
        }

        public void RemoveAllElements() {
            mQueriesList.clear();
        }

        public Object getElementAt(int nIndex) {
            return mQueriesList.get(nIndex);
        }

        public int getSize() {
            return mQueriesList.size();
        }
        private ArrayList mQueriesList;
    }

    class FilterQueryComponent extends FilterPane {

        public FilterQueryComponent(ResourceBundle resourceBundle) {
            super(resourceBundle, true);
            AddDefaultCriterias();
        }

        /**
         * Called by the filter pane when its criteria change, so the visible list is rebuilt from
         * the master list.
         */
        public void FilterData() {
            FillQueriesListDataModel();
        }
    }
    // swing elements
    private JList mQueryList;
    private QueryListModel mQueryListModel;
    //data elements
    private ArrayList mProjectQueriesListData;
    private ItemComparator mListDataComparator;
}
