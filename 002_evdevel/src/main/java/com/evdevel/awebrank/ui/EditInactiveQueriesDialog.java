/*
 * Shows a modal list of the mediator's inactive queries in which the user can filter, sort,
 * activate or remove entries, and applies the result only when OK is pressed. The dialog works on
 * private copies of the active and inactive collections, so Cancel simply disposes and leaves the
 * mediator untouched. The list model holds just the rows currently shown, which are a filtered and
 * sorted view of mInactiveQueries. Activate and Remove take the selected rows out of both the
 * model and mInactiveQueries. On OK, each activated query is marked active and given the
 * mediator's next index in activation order, and both lists are handed back to the mediator. The
 * constructor builds the dialog and shows it at once; if there are no inactive queries it shows a
 * message instead and never appears.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.FilterPane;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class EditInactiveQueriesDialog extends EscapeDialog {

    /**
     * Full working set of inactive queries, copied from the mediator; filtering rebuilds the model
     * from this list, so rows hidden by the filter stay here.
     */
    private Collection mInactiveQueries;
    /**
     * Copy of the mediator's active queries; activated queries are appended to it and it replaces
     * the mediator's list on OK.
     */
    private Collection mActiveQueries;
    private EditQueries mMediator;
    private InactiveQueriesListModel mInactiveQueriesListModel;
    private static final ResourceBundle mStrBundle =
        Application.GetResourceBundle();
    private CustomScrollPane mScrollPanel;
    private JList mInactiveQueriesList;
    private JButton mButOk;
    private JButton mButCancel;
    private JButton mActivate;
    private JButton mRemove;
    private JButton mSortButton;
    /**
     * Created lazily by GetInactiveQueriesComparator and reused, so its column setting survives
     * between sort clicks.
     */
    private QueryComparator mInactiveQueriesComparator;
    private JButton mButHelp;
    private FilterPane mFilterPanel;
    private ActionListener mButtonsAction;
    /**
     * Queries moved to the active list since the dialog opened, in the order they were moved; only
     * applyChanges changes their state.
     */
    private ArrayList mActivatedQueries = new ArrayList();

    /**
     * Creates a new instance of <code>EditInactiveQueriesDialog</code>.
     */
    public EditInactiveQueriesDialog(EditQueries mediator) {
        super(mediator.getParentDialog(), Messages.getString(mStrBundle, "keywords.inactive"), true);
        mMediator = mediator;
        // BuildDialog ends by making the dialog visible, so constructing the dialog also displays
        // it.
        BuildDialog();
    }

    private void BuildDialog() {
        mButOk = new JButton(UserInterface.okButtonText);
        mButCancel = new JButton(UserInterface.cancelButtonText);
        mActivate =
                new JButton(Messages.getString(mStrBundle, "buttons.activate"));
        mRemove = new JButton(Messages
                .getString(mStrBundle, "button.remove"));
        mButHelp = new JButton(UserInterface.helpButtonText);
        mButtonsAction = new ButtonActionListener();

        // A null or empty source is handled the same way: an information message, then dispose
        // without showing the list.
        Collection source = mMediator.getInactiveQueries();
        int size = source == null ? 0 : source.size();
        if (size == 0) {
            //there are no inactive queries to show
            JOptionPane.showMessageDialog(UserInterface.getMainFrame(),
                    Messages.getString(mStrBundle, "keywords.inactiveempty"), "Info",
                    JOptionPane.INFORMATION_MESSAGE);
            dispose();
            // Returning here leaves the list, model and scroll pane unset, so nothing below may
            // run in this case.
            return;
        }

        // Copying keeps Remove and Activate from touching the mediator's own collection before OK.
        mInactiveQueries = new ArrayList(source);
        mInactiveQueriesListModel = new InactiveQueriesListModel();
        mInactiveQueriesListModel.AddAll(mInactiveQueries);
        mInactiveQueriesList = new JList(mInactiveQueriesListModel);
        mScrollPanel = new CustomScrollPane(mInactiveQueriesList);
        // Any selection change re-evaluates whether Activate and Remove can be used.
        mInactiveQueriesList.getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent listSelectionEvent) {
                ActivateDeactivate();
            }
        });

        mActiveQueries = new ArrayList(mMediator.getActiveQueries());
        JPanel contents = (JPanel) this.getContentPane();
        contents.setLayout(new BorderLayout());
        mInactiveQueriesList.setFocusable(false);
        JPanel inactiveQueriesPanel = new JPanel(new BorderLayout());
        inactiveQueriesPanel.add(mScrollPanel, BorderLayout.CENTER);
        JPanel buttonPanels = new JPanel(new BorderLayout(3, 3));
        buttonPanels.add(mActivate, BorderLayout.NORTH);
        mActivate.addActionListener(mButtonsAction);
        mActivate.setActionCommand("activate");
        mButOk.addActionListener(mButtonsAction);
        mButOk.setActionCommand("ok");
        buttonPanels.add(mRemove, BorderLayout.CENTER);
        mRemove.addActionListener(mButtonsAction);
        mRemove.setActionCommand("remove");
        mSortButton =
                new JButton(Messages.getString(mStrBundle, "sort"));
        mSortButton.setActionCommand("sorting");
        mSortButton.addActionListener(mButtonsAction);
        // The tooltip doubles as the sort-direction state that Sort reads and flips, so it must be
        // set before the first Sort call.
        mSortButton.setToolTipText(EditQueries.ASCENDING_LABEL);
        buttonPanels.add(mSortButton,
                BorderLayout.SOUTH);
        buttonPanels.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 3));
        JPanel rightSide = new JPanel(new BorderLayout());
        rightSide.add(buttonPanels, BorderLayout.NORTH);
        inactiveQueriesPanel.add(rightSide, BorderLayout.EAST);
        contents.add(inactiveQueriesPanel, BorderLayout.CENTER);
        JPanel actionButtonPanels = new JPanel(new GridLayout(1, 2, 5, 0));
        actionButtonPanels.add(mButOk);
        actionButtonPanels.add(mButCancel);
        mButCancel.addActionListener(mButtonsAction);
        mButCancel.setActionCommand("cancel");

        JPanel buttonsPanel = new JPanel(new BorderLayout());
        buttonsPanel.add(actionButtonPanels, BorderLayout.EAST);
        buttonsPanel.add(mButHelp, BorderLayout.WEST);
        buttonsPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 2, 0));
        setSize(450, 300);
        setLocationRelativeTo(UserInterface.getMainFrame());
        contents.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        contents.add(buttonsPanel, BorderLayout.SOUTH);
        contents.add(BuildFilterPanel(), BorderLayout.NORTH);
        // Both buttons start disabled because nothing is selected yet.
        mActivate.setEnabled(false);
        mRemove.setEnabled(false);
        // A failure to set up help is only logged, so the dialog still opens without it.
        try {
            UserInterface.getHelpDialog().showHelp("query", mButHelp);
        } catch (Exception e) {
            AbstractApplication.log(Level.INFO, "Help problem " + e.getMessage());
        }
        // The first Sort sees ASCENDING_LABEL, sorts with descending set to true and switches the
        // tooltip to DESCENDING_LABEL.
        Sort();
        FillList();
        setVisible(true);
    }

    /**
     * Enables Activate and Remove when at least one row is selected, and disables both otherwise.
     */
    private void ActivateDeactivate() {
        int[] selected = mInactiveQueriesList.getSelectedIndices();
        if (selected == null || selected.length == 0) {
            mActivate.setEnabled(false);
            mRemove.setEnabled(false);
        } else {
            mActivate.setEnabled(true);
            mRemove.setEnabled(true);
        }
    }

    private JPanel BuildFilterPanel() {
        JPanel filterPanel = new JPanel(new BorderLayout());
        mFilterPanel = new FilterComponent(mStrBundle);
        mFilterPanel.SetSelectedIndex(0);
        filterPanel.add(mFilterPanel, "West");
        return filterPanel;
    }

    /**
     * Each call flips the direction. Starting from ASCENDING_LABEL it sorts with descending=true
     * and stores DESCENDING_LABEL; the next call sees DESCENDING_LABEL, sorts with
     * descending=false and stores ASCENDING_LABEL.
     */
    private void Sort() {
        boolean descending = mSortButton.getToolTipText().equals(EditQueries.ASCENDING_LABEL
                );
        if (descending) {
            mSortButton.setToolTipText(EditQueries.DESCENDING_LABEL);
        } else {
            mSortButton.setToolTipText(EditQueries.ASCENDING_LABEL);
        }
        // The tooltip is flipped before this check, so the alternation continues even when there
        // is nothing to reorder.
        if (mInactiveQueriesListModel.getSize() == 0 || mInactiveQueriesListModel.getSize() == 1) {
            return;
        }
        QueryComparator inactiveQueriesComparator =
                GetInactiveQueriesComparator();
        inactiveQueriesComparator.setDescending(descending);
        // Only the model's rows are reordered; mInactiveQueries keeps its order, and FilterData
        // refills the model in that order.
        mInactiveQueriesListModel.Sort(inactiveQueriesComparator);
    }

    /**
     * Clearing the selection here means callers see no selected rows afterwards, so the selection
     * listener disables the buttons.
     */
    private void RefreshList() {
        mInactiveQueriesListModel.FireDataChanged();
        mInactiveQueriesList.clearSelection();
    }

    private QueryComparator GetInactiveQueriesComparator() {
        if (mInactiveQueriesComparator == null) {
            mInactiveQueriesComparator = new QueryComparator();
            // Sorts on column 1 of QueryComparator.
            mInactiveQueriesComparator.setSortColumn(1);
        }
        return mInactiveQueriesComparator;
    }

    /**
     * After FillList clears the selection, ActivateDeactivate disables Activate and Remove.
     */
    private void DeactivateButtons() {
        FillList();
        ActivateDeactivate();
    }

    static class InactiveQueriesListModel extends AbstractListModel {

        /**
         * Rows currently displayed; this can be fewer than mInactiveQueries when a filter is
         * active.
         */
        private ArrayList mData;

        public InactiveQueriesListModel() {
            mData = new ArrayList();
        }

        public Collection GetData() {
            return mData;
        }

        /**
         * ArrayList.remove(Object) drops the first equal entry for each element. A null collection
         * is ignored.
         */
        public void RemoveElements(Collection elements) {
            if (elements == null) {
                return;
            }
            Iterator mIt = elements.iterator();
            while (mIt.hasNext()) {
                mData.remove(mIt.next());
            }
        }

        public void FireDataChanged() {
            // Tells the JList the whole range changed, so it repaints after the data was edited
            // directly.
            fireContentsChanged(this, 0, getSize());
        }

        public void Add(Object element) {
            mData.add(element);
        }

        public void Clear() {
            mData.clear();
        }

        public void Sort(Comparator comp) {
            if (comp == null) {
                return;
            }
            // Sorts the backing list in place; a null comparator leaves the order unchanged.
            Collections.sort(mData, comp);
        }

        public void AddAll(Collection list) {
            if (list == null) {
                return;
            }
            mData.addAll(list);
        }

        public Object getElementAt(int index) {
            return mData.get(index);
        }

        public int getSize() {
            return mData.size();
        }
    }// end static class InactiveQueriesListModel

    /**
     * Class <code>ButtonActionListener</code>is a simple
     * ActionListener for the buttons in this dialog
     */
    class ButtonActionListener implements ActionListener {

        /**
         * Commands are matched case-insensitively, except "sorting", which must match exactly.
         */
        public void actionPerformed(ActionEvent e) {
            String command = e.getActionCommand();
            if (command.equalsIgnoreCase("ok")) {
                applyChanges();
            } else if (command.equalsIgnoreCase("activate")) {
                activateSelected();
            } else if (command.equalsIgnoreCase("cancel")) {
                dispose();
            } else if (command.equalsIgnoreCase("remove")) {
                removeSelected();
            } else if (command.equals("sorting")) {
                sortAndRefresh();
            }

        }

        private void activateSelected() {
            int[] selected = mInactiveQueriesList.getSelectedIndices();
            if (selected == null || selected.length == 0) {
                return;
            }

            //remove the selected queries from the inactive query list, add them to the active query list
            ArrayList activated = null;
            int i;
            int index = -1;
            // Walking the indices backwards records the queries in reverse on-screen order. With
            // rows 1 and 3 selected, row 3's query is added first and then row 1's.
            for (i = selected.length - 1; i >= 0; i--) {
                Query query = (Query) mInactiveQueriesListModel.getElementAt(
                        (index = selected[i]));
                // The active status and the mediator's next index are set only when OK is
                // pressed, which appends the query after the existing active queries.
                mActivatedQueries.add(query);
                //add to active queries list
                mActiveQueries.add(query);
                if (activated == null) {
                    activated = new ArrayList();
                }
                activated.add(query);
                mInactiveQueries.remove(query);
            }
            // Removal waits until after the loop so the selected indices still point at the right
            // rows while it runs.
            mInactiveQueriesListModel.RemoveElements(activated);
            RefreshList();
            DeactivateButtons();
        }

        /**
         * Removed queries leave only the local inactive list, so after OK they are in neither list
         * given to the mediator.
         */
        private void removeSelected() {
            int[] selected = mInactiveQueriesList.getSelectedIndices();
            if (selected == null || selected.length == 0) {
                return;
            }
            ArrayList toRemove = null;
            int i;
            // Rows are read by index and removed from the model only after the loop, which keeps
            // the indices valid.
            for (i = selected.length - 1; i >= 0; i--) {
                Object selectedElement = mInactiveQueriesListModel.getElementAt(
                        selected[i]);
                if (toRemove == null) {
                    toRemove = new ArrayList();
                }
                toRemove.add(selectedElement);
                mInactiveQueries.remove(selectedElement);
            }
            mInactiveQueriesListModel.RemoveElements(toRemove);
            RefreshList();
            DeactivateButtons();
        }

        private void sortAndRefresh() {
            Sort();
            FillList();
            DeactivateButtons();
        }

        /**
         * Indices are assigned in activation order, so the query activated first gets the first
         * nextIndex value.
         */
        private void applyChanges() {
            for (Iterator it = mActivatedQueries.iterator(); it.hasNext();) {
                Query query = (Query) it.next();
                query.SetActive(true);
                query.SetIndex(mMediator.nextIndex());
            }
            mMediator.setActiveQueries(mActiveQueries);
            mMediator.setInactiveQueries(mInactiveQueries);
            // The mediator re-sorts using the column index of its current comparator.
            mMediator.refreshSorted(mMediator.getQueryComparator().getSortIndex(), true);
            dispose();
        }
    }// end ButtonActionListener

    private void FillList() {
        RefreshList();
        // Setting the list back into the viewport keeps the scroll pane showing it after the model
        // changes.
        mScrollPanel.getViewport().setView(mInactiveQueriesList);
    }

    class FilterComponent extends FilterPane {

        public FilterComponent(ResourceBundle mStrBundle) {
            super(mStrBundle, true);
            AddDefaultCriterias();
        }

        @Override
        public void FilterData() {
            // The model is cleared and refilled from the full inactive set, keeping only queries
            // whose names pass the filter pane.
            mInactiveQueriesListModel.Clear();
            for (Iterator iter = mInactiveQueries.iterator(); iter.hasNext();) {
                Query query = (Query) iter.next();
                if (ReportUtils.matchesFilterPane(this, query.GetName())) {
                    mInactiveQueriesListModel.Add(query);
                }
            }
            FillList();
        }
    }
}// end class EditInactiveQueriesDialog
