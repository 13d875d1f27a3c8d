/*
 * Runs a modal editor that creates a filter or changes one, shown as a grid of rows. Each row
 * either holds an inline condition (criteria, operator and numeric value) or picks a stored
 * filter. Each row also has a negation box and an and/or/none link to the next row. The
 * constructor builds the fixed layout first, then SetFilter loads rows from the given filter. Rows
 * add and remove themselves through their and/or listener, while mRows keeps the live row order
 * and mRow the next free grid row. On OK, Save rebuilds a SimpleFilter or ComplexFilter from the
 * rows and stores it unless it is unchanged, and ShowDialog returns the stored id once the dialog
 * closes.
 */
package com.evdevel.awebrank.filters;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.FilterResultSet;
import com.evdevel.awebrank.ui.FilterCombo;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.util.NumberTextField;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Complex filter edit dialog.
 */
public class ComplexFilterDialog extends EscapeDialog {

    /**
     * Static so that the static combo renderers below can also read it.
     */
    private static final ResourceBundle mStrBundle = Application.getResourceBundle(); // string bundle

    private JPanel mMainPanel;
    private GridBagLayout mMainPanelLayout;
    private GridBagConstraints mMainPanelConstraints;
    /**
     * Next free grid row in mMainPanel, where row 0 holds the column headers; it only grows, so
     * removed rows leave empty grid rows that take no height.
     */
    private int mRow;

    /**
     * Live FilterRow objects in display order, and Save reads them in this order; removeRow keeps
     * at least one entry.
     */
    private ArrayList mRows;

    private Filter mFilter;
    /**
     * Replaced by every addRow, so it always holds the listener of the most recently added row;
     * SetFilter relies on this to detach that row's listener.
     */
    private ActionListener mAndOrAction;
    /**
     * Stays -1 on cancel, or when Save finds the filter unchanged.
     */
    private int mFilterReturnValue = -1;
    /**
     * One glue component, re-added below the last row by each addRow so that extra vertical space
     * collects under the rows.
     */
    private final static Component mBox = Box.createVerticalGlue();

    private JScrollPane mScroll;


    /**
     * Opens the dialog in create mode.
     */
    public ComplexFilterDialog(final JFrame frame) {
        this(frame, null);
    }

    /**
     * @param frame      parent frame
     * @param filter     the filter to edit, or null to create a new filter
     */
    public ComplexFilterDialog(final JFrame frame, final Filter filter) {
        // Modal, so setVisible(true) in ShowDialog blocks until the dialog is hidden.
        super(frame, true);

        mFilter = filter;
        // Must run before SetFilter, because rows are added into mMainPanel and the and/or
        // listener scrolls mScroll, and both are created here.
        CreateDialogContent();
        SetFilter();

        // Only the width depends on the platform; the height is always 300.
        int widthTrick = 550; // applied for windows
        if (!OsDetector.isWindows()) {
            widthTrick = 700; // applied for other platforms
        }

        setSize(widthTrick, 300);
        setLocationRelativeTo(frame);
    }

    /**
     * Show this modal dialog
     *
     * @return int : the FilterId for the newly created or edited filter, or -1
     */
    public int ShowDialog() {
        // Returns once OK with a successful Save, or Cancel, has hidden the dialog.
        setVisible(true); // blocks until dialog exits
        return mFilterReturnValue;
    }

    /**
     * Set the title and create the rows of the edited filter in the main panel
     */
    private void SetFilter() {
        mRows = new ArrayList();
        // Row 0 of the grid is taken by the header labels from CreateMainPanel.
        mRow = 1; // the first child has row 1 and not 0

        if (mFilter == null) {
            setTitle(UserInterface.GetEnterpriseString(LocalizedStrings.getString(mStrBundle, "create.new.filter")));
            // A new filter starts with one empty inline row.
            new FilterRow().addRow();
        } else {
            setTitle(UserInterface.GetEnterpriseString(LocalizedStrings.format(mStrBundle, "edit.filter", mFilter.GetName())));

            if (mFilter instanceof SimpleFilter) {
                // An id of -1 selects the inline entry, so the stored condition is shown as
                // editable. The link 0 falls in the and/or listener's "any other value" branch,
                // which removes the rows below; there are none here.
                new FilterRow().addRow().populate(
                        -1,
                        ((SimpleFilter) mFilter).GetCriteria(),
                        ((SimpleFilter) mFilter).GetOperation(),
                        ((SimpleFilter) mFilter).GetValue(),
                        0,
                        false
                );
            } else {
                // Components are read in order; component k becomes grid row k+1.
                ArrayList components = ((ComplexFilter) mFilter).GetComponents();

                if (components != null) {
                    for (Iterator i = components.iterator(); i.hasNext();) {
                        ComplexFilterComponent compFilterComp = ((ComplexFilterComponent) i.next());

                        // addRow must come before populate, since it creates the combos that
                        // populate selects in.
                        FilterRow row = new FilterRow().addRow();

                        // don't process andOr changes until the row has been
                        // initialized with a component filter. when the combo
                        // is initialized the listener fires and a new empty
                        // row is added.
                        row.andOrCombo.removeActionListener(mAndOrAction);

                        Filter filter = compFilterComp.GetFilter();

                        boolean isSimple = filter instanceof SimpleFilter;

                        // The filter combo gets the component's filter id, and
                        // criteria/operator/value are only set for simple components. The last row
                        // gets link 0. For example, components A(and) B(or) C become rows linked
                        // A's operation, B's operation, then 0.
                        row.populate(
                            filter.GetID(),
                            (isSimple) ? ((SimpleFilter) filter).GetCriteria() : 0,
                            (isSimple) ? ((SimpleFilter) filter).GetOperation() : 0,
                            (isSimple) ? ((SimpleFilter) filter).GetValue() : 0,
                            (i.hasNext()) ? compFilterComp.GetOperation() : 0,
                            compFilterComp.GetNegation()
                        );

                        // Reattached so that later user changes to this row's link can add or
                        // remove rows.
                        row.andOrCombo.addActionListener(mAndOrAction);
                    }
                } else {
                    // A complex filter without components still gets one empty row to edit.
                    new FilterRow().addRow();
                }
            }
        }
    }

    /**
     * Create all components including text pane and navigation buttons
     */
    private void CreateDialogContent() {
        // Grid layout: row 0 is the explanation text, row 1 the scrollable filter rows, and row 2
        // has Help in column 0 and OK/Cancel in column 1.
        JPanel content = new JPanel(new GridBagLayout());
        Insets insets = AbstractUserInterface.getPaddingInsets();
        content.setBorder(BorderFactory.createEmptyBorder(
                insets.top, insets.left, insets.bottom, insets.right));
        setContentPane(content);

        GridBagConstraints constrains = new GridBagConstraints();

        CreateMainPanel();

        int rowNumber = 0;
        final JLabel txt = new JLabel(AbstractUserInterface.wrapHtmlParagraph(
            LocalizedStrings.getString(mStrBundle, "filter.text"), false)
        );

        constrains.gridx = 0;
        constrains.gridy = rowNumber;
        constrains.weightx = 1.0;
        constrains.gridwidth = 2;
        constrains.anchor = GridBagConstraints.WEST;
        constrains.fill = GridBagConstraints.HORIZONTAL;

        txt.setBorder(BorderFactory.createEmptyBorder(4, 20, 4, 20));

        content.add(txt, constrains);

        mScroll = new JScrollPane(mMainPanel);
        mScroll.setBorder(BorderFactory.createEmptyBorder());

        constrains.gridx = 0;
        // Only the scroll pane gets weighty 1.0, so it takes all extra height when the dialog is
        // resized.
        constrains.gridy = ++rowNumber;
        constrains.gridwidth = 2;
        constrains.weightx = 1.0;
        constrains.weighty = 1.0;
        constrains.insets = new Insets(4, 4, 4, 4);
        constrains.fill = GridBagConstraints.BOTH;

        content.add(mScroll, constrains);

        // Help button
        final JButton helpButton = new JButton(AbstractUserInterface.helpLabel);
        // A help setup failure is only logged, and the dialog still opens with the button present.
        try {
            UserInterface.getHelpDialog().enableButtonHelp("custfiltersection", helpButton);
        } catch (Exception e) {
            AbstractApplication.log(Level.INFO, "Help problem " + e.getMessage());
        }

        constrains.gridx = 0;
        constrains.gridy = ++rowNumber;
        constrains.gridwidth = 1;
        constrains.weightx = 1.0;
        constrains.weighty = 0.0;
        constrains.fill = GridBagConstraints.NONE;
        constrains.anchor = GridBagConstraints.WEST;

        content.add(helpButton, constrains);

        // Navigation buttons
        JPanel navigationPanel = new JPanel(new GridLayout(1, 2, 8, 8));
        CreateNavigationButtons(navigationPanel);

        constrains.gridx = 1;
        // Same grid row as the Help button; weightx 0 leaves the spare width to the Help column.
        constrains.gridy = rowNumber;
        constrains.weightx = 0.0;

        content.add(navigationPanel, constrains);
    }


    /**
     * Header labels fill columns 1-4 of row 0 (not, criterium, condition, value). Column 0 (filter
     * combo) and column 5 (and/or) have no header.
     */
    private void CreateMainPanel() {
        mMainPanelLayout = new GridBagLayout();
        mMainPanel = new JPanel(mMainPanelLayout);
        // Shared by addRow and ConditionEditor, and fields set earlier stay set, so every
        // placement must set the values it depends on.
        mMainPanelConstraints = new GridBagConstraints();
        mMainPanelConstraints.insets = new Insets(2, 2, 2, 2);

        final JLabel notLabel = new JLabel(LocalizedStrings.getString(mStrBundle, "not"));
        mMainPanelConstraints.gridx = 1;
        mMainPanelConstraints.gridy = 0;
        mMainPanel.add(notLabel, mMainPanelConstraints);

        final JLabel criteriumLabel = new JLabel(LocalizedStrings.getString(mStrBundle, "criterium"));
        mMainPanelConstraints.gridx = 2;
        mMainPanelConstraints.gridy = 0;
        mMainPanel.add(criteriumLabel, mMainPanelConstraints);

        final JLabel conditionLabel = new JLabel(LocalizedStrings.getString(mStrBundle, "editurls.cond"));
        mMainPanelConstraints.gridx = 3;
        mMainPanelConstraints.gridy = 0;
        mMainPanel.add(conditionLabel, mMainPanelConstraints);

        final JLabel valueLabel = new JLabel(LocalizedStrings.getString(mStrBundle, "value"));
        mMainPanelConstraints.gridx = 4;
        mMainPanelConstraints.gridy = 0;
        mMainPanel.add(valueLabel, mMainPanelConstraints);
    }

    private void CreateNavigationButtons(JPanel navigationPanel) {
        JButton okButton = new JButton(AbstractUserInterface.okLabel);
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only a true result closes the dialog; a cancelled or blank name prompt keeps it
                // open.
                if (Save()) {
                    setVisible(false);
                }
            }
        });
        navigationPanel.add(okButton);

        JButton cancelButton = new JButton(AbstractUserInterface.cancelLabel);
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Hides without saving, leaving mFilterReturnValue unchanged.
                setVisible(false);
            }
        });
        navigationPanel.add(cancelButton);
    }

    /**
     * Save the created/modified filter
     * @return boolean : false if no filter name was entered, true otherwise
     */
    private boolean Save() {
        // No rows counts as success with nothing saved.
        if (mRows == null || mRows.size() == 0) {
            return true;
        }

        String filterName = null;

        if (mFilter == null) {
            // Only new filters are asked for a name; an edited filter keeps its own.
            filterName = JOptionPane.showInputDialog(
                    AbstractUserInterface.getMainFrame(), LocalizedStrings.getString(mStrBundle, "filter.name")
            );

            // A cancelled or whitespace-only name returns false, so the dialog stays open.
            if (filterName == null || filterName.trim().length() == 0) {
                return false;
            }

            // check if filter name exists
            if (FilterRegistry.hasFilterNamed(filterName, Application.GetStorage().loadFilters())) {
                JOptionPane.showMessageDialog(
                        this, LocalizedStrings.format(mStrBundle, "filter.name.already", filterName)
                );

                return Save();
            }
        } else {
            filterName = mFilter.GetName();
        }

        // True only when the edited filter was a SimpleFilter. It chooses which equality shortcut
        // applies and is passed to saveFilter.
        boolean oldSimple = false;

        if (mFilter != null) {
            oldSimple = mFilter instanceof SimpleFilter;
        }

        FilterRow row = (FilterRow) mRows.get(0);

        // Only one un-negated row using the inline entry is stored as a SimpleFilter with the old
        // id. One negated row, a row pointing at a stored filter, or several rows all produce a
        // ComplexFilter.
        if (mRows.size() == 1 && row.negationBox.isSelected() == false && row.getFilterId() == -1) {
            // one row of simple filter...
            SimpleFilter component = new SimpleFilter(
                (mFilter == null) ? -1 : mFilter.GetID(),
                row.condition.getCriteria(),
                row.condition.getOperator(),
                row.condition.getValue(),
                filterName
            );

            // Nothing changed: succeed without saving, so ShowDialog returns -1.
            if (oldSimple && component.equals(mFilter)) {
                return true;
            }

            Application.GetStorage().saveFilter(component, oldSimple);

            // Read only after saveFilter has run; for a new filter it was built with -1.
            mFilterReturnValue = component.GetID();
        } else {
            // complex filter...
            ComplexFilter complexFilter = new ComplexFilter(
                (mFilter == null) ? -1 : mFilter.GetID(),
                filterName
            );

            for (Iterator i = mRows.iterator(); i.hasNext();) {
                row = (FilterRow) i.next();
                ComplexFilterComponent component = null;

                // Index 0 is the -1 inline entry that populateFilterCombo adds first. Such a row
                // becomes an unnamed SimpleFilter with id -1 inside the complex filter.
                if (row.filterCombo.getSelectedIndex() == 0) {
                    SimpleFilter sF = new SimpleFilter(
                        -1,
                        row.condition.getCriteria(),
                        row.condition.getOperator(),
                        row.condition.getValue(),
                        ""
                    );

                    // The row's link is stored with its component; for the last row this is
                    // whatever its and/or combo shows.
                    component = new ComplexFilterComponent(sF, row.getAndOr(), row.negationBox.isSelected());
                } else {
                    Filter sF = row.getFilter();
                    component = new ComplexFilterComponent(sF, row.getAndOr(), row.negationBox.isSelected());
                }

                complexFilter.AddComponent(component);
            }

            // Same shortcut as the simple case: an unchanged complex filter is not saved again.
            if (!oldSimple && complexFilter.equals(mFilter)) {
                return true;
            }

            Application.GetStorage().saveFilter(complexFilter, oldSimple);

            mFilterReturnValue = complexFilter.GetID();
        }

        return true;
    }


    //////////////////////////////////////////////////////////////////////////
    // Internal Classes and combo renderers
    //////////////////////////////////////////////////////////////////////////


    static class OperatorComboRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(
            JList list, Object value, int index, boolean isSelected, boolean cellHasFocus
        ) {
            // The super call keeps the list's selection colours and font; only the text is then
            // replaced.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            // Null comes from a combo with nothing selected, for example while its items are being
            // rebuilt.
            if (value == null) {
                return this;
            }

            // set text value
            Integer operator = (Integer) value;
            // The Integer operation code is shown as the localized string under FilterRegistry's
            // key for it.
            setText(LocalizedStrings.getString(mStrBundle, FilterRegistry.getOperationKey(operator.intValue())));

            return this;
        }
    }


    /**
     * Shows Integer criteria codes as localized names through FilterRegistry's criteria keys.
     */
    static class CriteriaComboRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(
            JList list, Object value, int index, boolean isSelected, boolean cellHasFocus
        ) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            if (value == null) {
                return this;
            }

            // set text value
            Integer criterium = (Integer) value;
            setText(LocalizedStrings.getString(mStrBundle, FilterRegistry.getCriteriaKey(criterium.intValue())));

            return this;
        }
    }


    /**
     * Shows Integer and/or/none codes as localized names through FilterRegistry's logic operator
     * keys.
     */
    public static class AndOrNoneComboRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(
            JList list, Object value, int index, boolean isSelected, boolean cellHasFocus
        ) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            if (value == null) {
                return this;
            }

            // set text value
            Integer andOrNone = (Integer) value;
            setText(LocalizedStrings.getString(mStrBundle, FilterRegistry.getLogicOperatorKey(andOrNone.intValue())));

            return this;
        }
    }


    /**
     * One editable row. Its filter combo holds -1 for an inline condition or a stored filter id,
     * and it also has a negation box, a ConditionEditor and an and/or combo. The widget fields
     * stay null until addRow runs, so a new FilterRow must be followed by addRow right away.
     */
    class FilterRow {

        private JComboBox andOrCombo;
        private JComboBox filterCombo;
        private JCheckBox negationBox;
        private ConditionEditor condition;
        private FilterCombo.ComboRenderer customFilterRenderer;

        /**
         * The last accepted filter-combo selection; a rejected choice is reverted to it.
         */
        private int previousFilterId = -1;

        /**
         * Set only while populate selects the filter, so loading an existing filter skips the
         * circular-reference check.
         */
        private boolean updating = false;


        public int getAndOr() {
            Integer selectedItem = (Integer) andOrCombo.getSelectedItem();

            if (selectedItem != null) {
                return selectedItem.intValue();
            } else {
                return -1;
            }
        }


        /**
         * -1 both for the inline entry and for no selection.
         */
        public int getFilterId() {
            Integer selectedItem = (Integer) filterCombo.getSelectedItem();

            if (selectedItem != null) {
                return selectedItem.intValue();
            } else {
                return -1;
            }
        }


        /**
         * Resolved through the renderer's filter set loaded in populateFilterCombo; may be null
         * for an id that set does not know.
         */
        public Filter getFilter() {
            // get selected filter id from combo
            Integer selectedItem = (Integer) filterCombo.getSelectedItem();

            if (selectedItem == null) {
                return null;
            }

            // get selected filter from filter id
            return customFilterRenderer.GetFilter(selectedItem);
        }


        public void populate(
            int filterId,
            int criterium,
            int operator,
            int value,
            int andOrNone,
            boolean negation
        ) {
            updating = true;
            // Runs the filter-combo listener, which for a stored simple filter copies its
            // condition into the disabled fields.
            filterCombo.setSelectedItem(filterId);
            updating = false;
            // Criteria before operator, because the criteria listener rebuilds the operator items
            // and would drop an operator chosen first.
            condition.criteriaCombo.setSelectedItem(criterium);
            condition.operatorCombo.setSelectedItem(operator);

            // A value of 0 or below leaves the field as it is, for example the "1" set when the
            // editor was created.
            if (value > 0) {
                condition.valueField.setText(Integer.toString(value));
            }

            // Runs mAndOrAction unless the caller detached it, as SetFilter does.
            andOrCombo.setSelectedItem(andOrNone);
            negationBox.setSelected(negation);
        }


        /**
         * Adds a new row to the main panel and returns it
         */
        private FilterRow addRow() {
            // The glue leaves and comes back one row lower, under the new row.
            mMainPanel.remove(mBox);

            // register to parent
            mRows.add(this);

            // Resets weighty and fill left over from placing the glue below the previous row.
            mMainPanelConstraints.weighty = 0.0;
            mMainPanelConstraints.fill = GridBagConstraints.NONE;

            // And/Or/None combo
            andOrCombo = new JCombo();

            // initialize the combo
            for (int i = 0; i < FilterRegistry.LOGIC_OPERATORS.length; i++) {
                // Items are added before the listener is attached, so the automatic first
                // selection does not add or remove rows.
                andOrCombo.addItem(Integer.valueOf(FilterRegistry.LOGIC_OPERATORS[i]));
            }

            // add a renderer
            andOrCombo.setRenderer(new AndOrNoneComboRenderer());
            // Link 3 removes this row; 1 or 2 append a row when this is the last one; any other
            // value removes every row below. For example, with rows R0 R1 R2, choosing 0 on R0
            // removes R2 and then R1.
            mAndOrAction = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Integer andOr = (Integer) andOrCombo.getSelectedItem();

                    if (andOr == null) { // combo items are changed
                        return;
                    }

                    if (andOr.intValue() == 3) {
                        // remove this row
                        removeRow();
                    } else if (andOr.intValue() != 1 &&
                            andOr.intValue() != 2) {
                        // remove all rows under this one
                        int index = mRows.indexOf(FilterRow.this);

                        // Runs from the end so removing a row does not shift the indices still to
                        // be visited.
                        for (int i = (mRows.size() - 1); i > index; i--) {
                            FilterRow r = (FilterRow) mRows.get(i);
                            r.removeRow();
                        }
                    } else {
                        // add new line if this is the last row
                        boolean addLine = (mRows.indexOf(FilterRow.this) == (mRows.size() - 1));

                        if (addLine == true) {
                            new FilterRow().addRow();
                        }
                    }

                    mMainPanel.revalidate();
                    mMainPanel.repaint();

                    // make scrollPane to scroll down
                    mScroll.getViewport().setViewPosition(
                        new Point(0, mMainPanel.getHeight()));
                }
            };
            andOrCombo.addActionListener(mAndOrAction);

            // Filter combo
            filterCombo = new JCombo();
            filterCombo.setFocusable(false);
            // condition editor of this row
            condition = new ConditionEditor();

            populateFilterCombo();

            // Add filterCombo, negationBox & andOrCombo
            mMainPanelConstraints.gridx = 0;
            mMainPanelConstraints.gridy = mRow;
            mMainPanel.add(filterCombo, mMainPanelConstraints);

            negationBox = new JCheckBox();

            mMainPanelConstraints.gridx = 1;
            mMainPanel.add(negationBox, mMainPanelConstraints);

            mMainPanelConstraints.gridx = 5;
            mMainPanelConstraints.gridy = mRow;
            // Resets gridwidth in case an earlier user of the shared constraints changed it.
            mMainPanelConstraints.gridwidth = 1;
            mMainPanel.add(andOrCombo, mMainPanelConstraints);

            // The glue goes in the row below with weighty 1.0, keeping all rows at the top of the
            // panel.
            mMainPanelConstraints.gridy = mRow + 1;
            mMainPanelConstraints.weighty = 1.0;
            mMainPanelConstraints.fill = GridBagConstraints.VERTICAL;
            mMainPanel.add(mBox, mMainPanelConstraints);

            mRow++;

            return this;
        }

        // add items to the combo and initialize listener for custom filters
        private void populateFilterCombo() {
            customFilterRenderer = new FilterCombo.ComboRenderer((byte) 20);
            filterCombo.setRenderer(customFilterRenderer);

            // Add the filter row
            filterCombo.addItem(Integer.valueOf(-1));

            // Add custom filters
            final FilterResultSet filters = Application.GetStorage().loadFilters();
            // Ids of the stored named filters in sorted order, then merged by FilterRegistry with
            // its default filter ids.
            ArrayList filterIds = FilterRegistry.getSortedNamedFilterIds(filters);

            filterIds = FilterRegistry.mergeWithDefaultFilterIds(filterIds);

            // Lets the renderer name ids and resolve them for getFilter and the listener below.
            customFilterRenderer.SetCustomFilters(filters);

            for (Iterator i = filterIds.iterator(); i.hasNext();) {
                Integer filterId = (Integer) i.next();
                filterCombo.addItem(filterId);
            }

            filterCombo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // get selected filter id from combo
                    final Integer selectedItem = (Integer) filterCombo.getSelectedItem();

                    if (selectedItem == null) {
                        return; // no items
                    }

                    int filterId = selectedItem.intValue();

                    // check if this custom filter also contains the filter id
                    Filter selectedFilter = null;

                    if (filterId != -1) {
                        selectedFilter = customFilterRenderer.GetFilter(selectedItem);

                        // An id the renderer cannot resolve is silently undone. The listener is
                        // detached during the revert so it does not run again.
                        if (selectedFilter == null) {
                            // unknown filter: restore the previous selection
                            filterCombo.removeActionListener(this);
                            filterCombo.setSelectedItem(previousFilterId);
                            filterCombo.addActionListener(this);
                            return;
                        }

                        // check for circular references
                        if (mFilter != null && !updating && selectedFilter.ContainsFilter(mFilter.GetID())) {
                            final String msg = LocalizedStrings.format(
                                    mStrBundle,
                                    "filter.already.contains",
                                    selectedFilter.GetName(),
                                    ComplexFilterDialog.this.mFilter.GetName()
                            );

                            // circular reference or self reference detected
                            JOptionPane.showMessageDialog(ComplexFilterDialog.this, msg);
                            filterCombo.removeActionListener(this);
                            filterCombo.setSelectedItem(previousFilterId);
                            filterCombo.addActionListener(this);
                            return;
                        }
                    }

                    previousFilterId = filterId;

                    // -1 enables the inline fields. A stored filter id disables them, and they
                    // then only show that filter's condition; for example, 5 disables them.
                    boolean enabled = (filterId < 0);

                    condition.setEnabledState(enabled);

                    if (enabled) {
                        return; // the condition is edited directly
                    }

                    // only a simple filter has a condition to show
                    if (!(selectedFilter instanceof SimpleFilter)) {
                        return;
                    }

                    condition.criteriaCombo.setSelectedItem(
                        ((SimpleFilter) selectedFilter).GetCriteria());
                    condition.operatorCombo.setSelectedItem(
                        ((SimpleFilter) selectedFilter).GetOperation());

                    int value = ((SimpleFilter) selectedFilter).GetValue();

                    // A value of 0 or below shows an empty field.
                    if (value > 0) {
                        condition.valueField.setText(Integer.toString(value));
                    } else {
                        condition.valueField.setText("");
                    }
                }
            });
        }


        /**
         * Removes a row from the main panel
         */
        private void removeRow() {
            // The only remaining row is never removed, so mRows keeps at least one row.
            if (mRows.size() == 1) {
                return;
            }

            // unregister from parent
            mRows.remove(this);

            mMainPanel.remove(filterCombo);
            mMainPanel.remove(negationBox);
            mMainPanel.remove(andOrCombo);

            condition.removeFromPanel();
        }

    }


    /**
     * Criteria, operator and value widgets of one row. The constructor places them in row mRow, so
     * it should only run inside addRow before mRow is advanced.
     */
    public class ConditionEditor {

        private JComboBox criteriaCombo = new JCombo();
        private JComboBox operatorCombo;
        private JTextField valueField;


        /**
         * Creates a new condition field
         */
        public ConditionEditor() {
            criteriaCombo.setFocusable(false);

            operatorCombo = new JCombo();
            valueField = new NumberTextField(3);
            // Default value shown for a new inline condition.
            valueField.setText("1");

            // Items are added before the listeners are attached. Until the criteria selection
            // changes, the operator combo therefore holds every operator from OPERATION_ORDER.
            populateCombos();

            mMainPanelConstraints.gridx = 2;
            mMainPanelConstraints.gridy = mRow;
            mMainPanel.add(criteriaCombo, mMainPanelConstraints);

            mMainPanelConstraints.gridx = 3;
            mMainPanel.add(operatorCombo, mMainPanelConstraints);

            mMainPanelConstraints.gridx = 4;
            mMainPanel.add(valueField, mMainPanelConstraints);
        }


        /**
         * Enables / disables the textfield & combo
         *
         * @param enabled : boolean : true/false
         */
        public void setEnabledState(boolean enabled) {
            // Enabling is separate from the editable state set by the operator listener, which
            // depends on whether the operator is numeric.
            criteriaCombo.setEnabled(enabled);
            operatorCombo.setEnabled(enabled);
            valueField.setEnabled(enabled);
        }


        /**
         * Removes the condition fields from the main panel
         */
        public void removeFromPanel() {
            mMainPanel.remove(criteriaCombo);
            mMainPanel.remove(operatorCombo);
            mMainPanel.remove(valueField);
        }


        public int getCriteria() {
            Integer selectedItem = (Integer) criteriaCombo.getSelectedItem();

            if (selectedItem != null) {
                return selectedItem.intValue();
            } else {
                return -1;
            }
        }


        public int getOperator() {
            Integer selectedItem = (Integer) operatorCombo.getSelectedItem();

            if (selectedItem != null) {
                return selectedItem.intValue();
            } else {
                return -1;
            }
        }


        /**
         * Empty or non-numeric text gives 0. For example, "" gives 0 and "12" gives 12.
         */
        public int getValue() {
            try {
                return Integer.parseInt(valueField.getText());
            } catch (Exception e) {
                return 0;
            }
        }


        private void populateCombos() {
            // Add criteriaCombo items
            for (int i = 0; i < FilterRegistry.CRITERIA_ORDER.length; i++) {
                criteriaCombo.addItem(Integer.valueOf(FilterRegistry.CRITERIA_ORDER[i]));
            }

            criteriaCombo.setRenderer(new CriteriaComboRenderer());

            // Add operator items
            for (int i = 0; i < FilterRegistry.OPERATION_ORDER.length; i++) {
                operatorCombo.addItem(Integer.valueOf(FilterRegistry.OPERATION_ORDER[i]));
            }

            operatorCombo.setRenderer(new OperatorComboRenderer());

            // update operators
            criteriaCombo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // get selected criteria from combo
                    Integer selectedItem = (Integer) criteriaCombo.getSelectedItem();

                    // removeAllItems and item changes can fire with nothing selected; those events
                    // are ignored.
                    if (selectedItem == null) {
                        return;
                    }

                    // get available operators
                    int criteria = selectedItem.intValue();

                    // clear the operators combo
                    operatorCombo.removeAllItems();

                    // add the operators of this criteria
                    for (int j = 0; j < FilterRegistry.OPERATIONS_BY_CRITERIA[criteria].length; j++) {
                        // OPERATIONS_BY_CRITERIA is indexed directly by the criteria code. Adding
                        // the first item selects it, which runs the operator listener below.
                        operatorCombo.addItem(Integer.valueOf(FilterRegistry.OPERATIONS_BY_CRITERIA[criteria][j]));
                    }
                }
            });

            // make the valueField editable or not
            operatorCombo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // get selected operator from combo
                    Integer selectedItem = (Integer) operatorCombo.getSelectedItem();

                    if (selectedItem == null) {
                        return; // no items right now
                    }

                    int operator = selectedItem.intValue();
                    boolean enabled = false;

                    // Only numeric operations make the value editable. Switching away clears the
                    // text, so getValue returns 0; switching back to a numeric operation with an
                    // empty field restores "1".
                    if (FilterRegistry.isNumericOperation(operator)) {
                        enabled = true;
                    }

                    valueField.setEditable(enabled);

                    String value = valueField.getText();

                    if (!enabled) {
                        valueField.setText("");
                    } else if (value.length() == 0) {
                        valueField.setText("1");
                    }
                }
            });
        }

    }

}
