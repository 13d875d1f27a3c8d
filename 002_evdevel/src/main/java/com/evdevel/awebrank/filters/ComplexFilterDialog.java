/*
 * Modal dialog that builds a filter either from one criteria/operator/value triple or from several
 * rows joined by and/or connectors, where each row can be negated and can reference a filter
 * already in storage. The constructor builds the fixed layout first. SetFilter then creates one
 * FilterRow per component of the edited filter, or one empty row, and each FilterRow places its
 * widgets and a CriteriaRow into the shared grid panel at the current mRow. Changing a row's
 * connector combo adds or removes rows, and the OK button runs Save, which writes either a
 * SimpleFilter or a ComplexFilter to storage. ShowDialog blocks until the dialog is hidden and
 * then reports the saved filter's ID.
 */
package com.evdevel.awebrank.filters;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.FilterResultSet;
import com.evdevel.awebrank.ui.FilterCombo;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.util.NumberTextField;
import com.evdevel.util.DisplayUtil;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.Messages;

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

public class ComplexFilterDialog extends EscapeDialog
{
    /**
     * Static because the static renderer classes below read it.
     */
    private static final ResourceBundle mStrBundle =
        Application.GetResourceBundle();
    
    /** Combo box renderers **/
    static class CriteriaComboRenderer extends DefaultListCellRenderer
    {
        /**
         * Shows the localized label for a criteria code instead of the raw Integer, mapping the
         * code to a message key through FilterComboBinder. A null value, as in an empty combo,
         * keeps the default rendering from the superclass call.
         */
        public Component getListCellRendererComponent(JList list
            ,Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            super.getListCellRendererComponent(list, value, index, isSelected
                                                , cellHasFocus);

            if(value == null)
                return this;

            Integer criteriaInteger = (Integer)value;
            setText(Messages.getString(mStrBundle , FilterComboBinder.getCriteriaKey
                        (criteriaInteger.intValue())));                     
           
            return this;
        }
    }

    static class OperatorComboRenderer extends DefaultListCellRenderer
    {
        /**
         * Same mapping as the criteria renderer, but for operator codes.
         */
        public Component getListCellRendererComponent(JList list
            ,Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            super.getListCellRendererComponent(list, value, index, isSelected
                                                , cellHasFocus);

            if(value == null)
                return this;

            Integer criteriaInteger = (Integer)value;
            setText( Messages.getString(mStrBundle, FilterComboBinder.getOperationKey
                        (criteriaInteger.intValue())));                       
                        
            return this;
        }
    }
    
    static class AndOrNoneCombo extends DefaultListCellRenderer
    {
        /**
         * Same mapping, for the connector codes shown in each row's and/or combo.
         */
        public Component getListCellRendererComponent(JList list
            ,Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            super.getListCellRendererComponent(list, value, index, isSelected
                                                , cellHasFocus);

            if(value == null)
                return this;

            Integer criteriaInteger = (Integer)value;
            setText( Messages.getString(mStrBundle, FilterComboBinder.getAndOrKey
                        (criteriaInteger.intValue())));                     
                        
            return this;
        }
    }

    private JPanel mMainPanel;
    private GridBagLayout mMainPanelLayout;
    private GridBagConstraints mMainPanelConstraints;
    /**
     * Next free grid row in mMainPanel. It starts at 1 because row 0 holds the column headers, and
     * it only grows, so removed rows leave empty grid rows that GridBagLayout gives no height.
     */
    private int mRow;    
    /**
     * FilterRow objects in display order; Save and the and/or listener both rely on this order.
     */
    private ArrayList mRows;
    /**
     * Filter being edited, or null when a new one is created.
     */
    private Filter mFilter;
    /**
     * Overwritten by every addRow, so it always holds the listener of the most recently added row;
     * SetFilter relies on this to detach that row's listener while filling it.
     */
    private ActionListener mAndOrAction;
    /**
     * ID reported by ShowDialog; stays -1 when the dialog is cancelled or nothing was saved.
     */
    private int mFilterReturnValue = -1;
    private JScrollPane mScroll;
    
    /**
     * One criteria, operator and value triple, placed in grid columns 2 to 4 of the row mRow
     * points at. It must be constructed after the enclosing FilterRow has prepared
     * mMainPanelConstraints for that row.
     */
    public class CriteriaRow
    {
        private JComboBox criteriaCombo;
        private JComboBox operatorCombo;
        private JTextField valueField;

        public CriteriaRow()
        {
            criteriaCombo = new JComboBox();
            criteriaCombo.setFocusable(false);
            operatorCombo = new JComboBox();
            valueField = new NumberTextField(3);
            // Starts at 1 so an operator that takes a value has a usable default.
            valueField.setText("1");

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
         * Disabled while the owning row references a stored filter, whose own criteria are then
         * only displayed.
         */
        public void setRowEnabled(boolean enabled)
        {
            criteriaCombo.setEnabled(enabled);
            operatorCombo.setEnabled(enabled);
            valueField.setEnabled(enabled);
        }

        public void removeFromPanel()
        {
            mMainPanel.remove(criteriaCombo);
            mMainPanel.remove(operatorCombo);
            mMainPanel.remove(valueField);
        }

        /**
         * Returns -1 when the combo has no selection.
         */
        public int getCriteria()
        {
            Integer crit = (Integer)criteriaCombo.getSelectedItem();
            return crit != null ? crit.intValue() : -1;
        }

        public int getOperator()
        {
           Integer oper = (Integer)operatorCombo.getSelectedItem();
           return oper != null ? oper.intValue() : -1;
        }

        /**
         * Non-numeric or empty text, as left by an operator without a value, yields 0.
         */
        public int getValue()
        {
            int value = 0;
            try
            {
                value = Integer.parseInt(valueField.getText());
            }
            catch(Exception ex)
            {
                value = 0;
            }

            return value;
        }


        /**
         * Fills both combos with every code, then wires them so the criteria choice limits the
         * operators offered and the operator choice controls the value field.
         */
        private void populateCombos()
        {
            for(int i = 0; i < FilterComboBinder.CRITERIA.length; ++i)
                criteriaCombo.addItem(IntegerUtils.valueOf(FilterComboBinder.CRITERIA[i]));
            criteriaCombo.setRenderer(new CriteriaComboRenderer());            
            for(int i = 0; i < FilterComboBinder.OPERATIONS.length; ++i)
                operatorCombo.addItem(IntegerUtils.valueOf(FilterComboBinder.OPERATIONS[i]));
            operatorCombo.setRenderer(new OperatorComboRenderer());

            criteriaCombo.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    Integer criteria = (Integer)criteriaCombo.getSelectedItem();

                    if(criteria == null)
                        return;

                    int crit = criteria.intValue();

                    // The criteria code is used directly as an index into CRITERIA_OPERATIONS, so
                    // every criteria code must be a valid index there; criteria 2, for example,
                    // offers exactly the operators in CRITERIA_OPERATIONS[2].
                    operatorCombo.removeAllItems();
                    for(int i = 0; i < FilterComboBinder.CRITERIA_OPERATIONS[crit].length; ++i)
                        operatorCombo.addItem(IntegerUtils.valueOf(FilterComboBinder.CRITERIA_OPERATIONS[crit][i]));
                }
            });

            operatorCombo.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    Integer operationCrit = (Integer)operatorCombo.getSelectedItem();

                    if(operationCrit == null)
                        return;

                    // For an operator without a value the field becomes read-only and is cleared,
                    // so getValue returns 0. Switching back to an operator with a value restores
                    // the default "1" only if the field is empty.
                    boolean showField = FilterComboBinder.operationHasValue(operationCrit.intValue());
                    valueField.setEditable(showField);
                    String fieldVal = valueField.getText();

                    if(!showField)
                        valueField.setText("");
                    else if(fieldVal.length() == 0)
                        valueField.setText("1");
                }
            });
        }
    }

    /**
     * One line of the dialog: a stored-filter combo in column 0, a negation check box in column 1,
     * a CriteriaRow in columns 2 to 4 and the connector in column 5. Its widgets exist only after
     * addRow has run.
     */
    class FilterRow
    {
        private JComboBox andOrCombo;
        private JComboBox filterCombo;
        private JCheckBox negatedBox;
        private CriteriaRow criteriaRow;
        private FilterCombo.ComboRenderer filterRenderer;
        /**
         * Last accepted filter selection, restored when a new selection is rejected.
         */
        private int lastFilterId = -1;
        private boolean updatingFilters = false;
        
        /**
         * Returns -1 when nothing is selected.
         */
        public int getAndOr()
        {
            Integer andOr = (Integer)andOrCombo.getSelectedItem();
            return andOr != null ? andOr.intValue() : -1;
        }

        public int getFilterId()
        {
            Integer filterId = (Integer)filterCombo.getSelectedItem();
            return filterId != null ? filterId.intValue() : -1;
        }

        /**
         * Resolves the selected ID through the renderer's filter set; returns null when nothing is
         * selected.
         */
        public Filter getFilter()
        {
            Integer filterId = (Integer)filterCombo.getSelectedItem();
            if(filterId == null)
                return null;

            return filterRenderer.GetFilter(filterId.intValue());
        }

        /**
         * Criteria is selected before operator because selecting a criteria rebuilds the operator
         * list, which would otherwise discard the operator choice. A value of 0 or less leaves the
         * field as the operator listener set it.
         */
        public void setValues(int filter, int criteria, int operator, int value, int andOr, boolean negated)
        {
            // skip the containment check while the stored filter
            // is being selected
            updatingFilters = true;
            filterCombo.setSelectedItem(IntegerUtils.valueOf(filter));
            updatingFilters = false;
            
            criteriaRow.criteriaCombo.setSelectedItem(IntegerUtils.valueOf(criteria));
            criteriaRow.operatorCombo.setSelectedItem(IntegerUtils.valueOf(operator)); 

            if(value > 0)
                criteriaRow.valueField.setText(Integer.toString(value));
            
            // Setting the connector fires the row's and/or listener if it is attached, and that
            // can add or remove rows; SetFilter detaches it for rows built from a stored complex
            // filter.
            andOrCombo.setSelectedItem(IntegerUtils.valueOf(andOr));
            negatedBox.setSelected(negated);
        }
        
        /**
         * Appends this row to mRows and to the grid at mRow, then re-adds the vertical glue one
         * grid row lower so it stays under the last row and takes the spare height. Returns this
         * so setValues can be chained.
         */
        private FilterRow addRow()
        {
            // The glue is removed first and re-added last with weighty 1, so only the glue
            // stretches vertically and the row widgets keep their size.
            mMainPanel.remove(mBox);
            
            // Added before any listener can fire, so indexOf inside the listeners finds this row.
            mRows.add(this);
            mMainPanelConstraints.weighty = 0;
            mMainPanelConstraints.fill = GridBagConstraints.NONE;            
            
            andOrCombo = new JComboBox();
            for(int i = 0; i < FilterComboBinder.AND_OR_OPERATIONS.length; ++i)
                andOrCombo.addItem(IntegerUtils.valueOf(FilterComboBinder.AND_OR_OPERATIONS[i]));
            
            andOrCombo.setRenderer(new AndOrNoneCombo());
            
            mAndOrAction = new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    Integer c = (Integer)andOrCombo.getSelectedItem();
                    if(c == null)
                        return;
                    
                    int crit = c.intValue();
                    // Codes 1 and 2 append a new row when this is the last row, code 3 removes
                    // this row, and any other code removes every row below this one. The loop runs
                    // from the end so the indices still to be visited do not shift; with four
                    // rows, choosing such a code on index 1 removes index 3 and then index 2.
                    if(crit == 1 || crit == 2)
                    {                        
                        boolean last = mRows.indexOf(FilterRow.this)
                                        == mRows.size() - 1;
                        if(last)
                            new FilterRow().addRow();
                    }
                    else if(crit == 3)
                        removeRow();
                    else
                    {
                        int idx = mRows.indexOf(FilterRow.this);
                        for(int i = mRows.size() - 1; i > idx; --i)
                        {
                            FilterRow row = (FilterRow)mRows.get(i);
                            row.removeRow();
                        }
                    }
                  
                    mMainPanel.revalidate();
                    mMainPanel.repaint();
                    // Scrolls to the bottom so a newly added row is visible.
                    mScroll.getViewport().setViewPosition(new Point(0, mMainPanel.getHeight()));
                }
            };
            
            andOrCombo.addActionListener(mAndOrAction);
            
            filterCombo = new JComboBox();
            filterCombo.setFocusable(false);
            // Uses the same mRow as the widgets placed below, so the criteria fields land on this
            // row's grid line.
            criteriaRow = new CriteriaRow();
            populateFilterCombo();
            
            mMainPanelConstraints.gridx = 0;
            mMainPanelConstraints.gridy = mRow;
            mMainPanel.add(filterCombo, mMainPanelConstraints);
            negatedBox = new JCheckBox();
            mMainPanelConstraints.gridx = 1;
            mMainPanel.add(negatedBox, mMainPanelConstraints);            
            mMainPanelConstraints.gridx = 5;
            mMainPanelConstraints.gridy = mRow;
            mMainPanelConstraints.gridwidth = 1;
            mMainPanel.add(andOrCombo, mMainPanelConstraints);
            
            mMainPanelConstraints.gridy = mRow + 1;
            mMainPanelConstraints.weighty = 1;
            mMainPanelConstraints.fill = GridBagConstraints.VERTICAL;
            
            mMainPanel.add(mBox, mMainPanelConstraints);
            
            // Advanced only after every widget of this row, including the CriteriaRow, has been
            // placed.
            ++mRow;
            
            return this;
        }

        /**
         * The first item is the -1 entry, meaning the row uses its own criteria; Save recognizes
         * that entry by index 0, so it must stay first. Stored filter IDs follow in the order
         * sortFilterIds returns, and the renderer gets the same result set so it can turn an ID
         * into a Filter.
         */
        private void populateFilterCombo()
        {            
            filterRenderer =
                    new FilterCombo.ComboRenderer((byte) 20);
            filterCombo.setRenderer(filterRenderer);
            filterCombo.addItem(IntegerUtils.valueOf(-1));
                                                                        
            FilterResultSet filters = Application.GetStorage().getFilters();                
            ArrayList ids = FilterComboBinder.sortFilterIds
                    (FilterComboBinder.getFilterIds(filters));
            filterRenderer.SetCustomFilters(filters);
            
            for(Integer id : (ArrayList<Integer>)ids)
                filterCombo.addItem(id);
                            
            filterCombo.addActionListener(new ActionListener() 
            {  
                public void actionPerformed(ActionEvent e)
                {  
                    Integer selectedFilter = (Integer)filterCombo.getSelectedItem();
                    if(selectedFilter == null)
                        return;
                    
                    int filterId = selectedFilter.intValue();                    
                    Filter filter = null;                    
                    if(filterId != -1)
                    {                                                    
                        filter = filterRenderer.GetFilter(filterId);
                        // An ID the renderer cannot resolve is rejected by restoring the previous
                        // selection; the listener is detached around that change so the restore
                        // does not re-enter this handler.
                        if(filter == null)
                        {                        
                            filterCombo.removeActionListener(this);
                            filterCombo.setSelectedItem(IntegerUtils.valueOf(lastFilterId));
                            filterCombo.addActionListener(this);
                            return;                        
                        }

                        // test for Filter 1 contains Filter 2 contains Filter 1...
                        if(mFilter != null && !updatingFilters)
                        {
                            // Rejects a stored filter that already contains the filter being
                            // edited, because adding it would make the edited filter contain
                            // itself.
                            if(filter.ContainsFilter(mFilter.GetID()))
                            {
                                JOptionPane.showMessageDialog(ComplexFilterDialog.this
                                        , Messages.getString(mStrBundle,"filter.already.contains"
                                                , filter.GetName(), mFilter.GetName()));

                                filterCombo.removeActionListener(this);
                                filterCombo.setSelectedItem(IntegerUtils.valueOf(lastFilterId));
                                filterCombo.addActionListener(this);
                                return;
                            }
                        }
                    }

                    lastFilterId = filterId;
                    // Choosing the -1 entry re-enables the row's own criteria. A stored filter
                    // disables them; for a SimpleFilter the fields then show its criteria,
                    // operator and value, and for other filters they keep their previous content.
                    boolean clearing = filterId < 0;
                    criteriaRow.setRowEnabled(clearing);
                    if(clearing)
                        return;    
                        
                    if(filter instanceof SimpleFilter == false)
                        return;                                                        
                                            
                    criteriaRow.criteriaCombo.setSelectedItem(
                            IntegerUtils.valueOf(((SimpleFilter)filter).GetCriteria()));
                    criteriaRow.operatorCombo.setSelectedItem(
                            IntegerUtils.valueOf(((SimpleFilter)filter).GetOperation()));

                    int val = ((SimpleFilter)filter).GetValue();
                    if(val > 0)
                        criteriaRow.valueField.setText(Integer.toString(val));
                    else
                        criteriaRow.valueField.setText("");
                }  
            });
        }

        /**
         * The only remaining row is never removed, so the dialog always has at least one row. The
         * glue and mRow are left unchanged.
         */
        private void removeRow()
        {
            if(mRows.size() == 1)
                return;
            
            mRows.remove(this);
            mMainPanel.remove(filterCombo);            
            mMainPanel.remove(negatedBox);
            mMainPanel.remove(andOrCombo);
            criteriaRow.removeFromPanel();
        }
    }

    /**
     * One glue component shared by every dialog instance; because Swing moves a component when it
     * is added to another container, each new dialog takes it over.
     */
    private static final Component mBox = Box.createVerticalGlue();
    
    /**
     * The dialog is modal, so setVisible blocks until OK or Cancel hides it; the result is -1
     * unless Save stored a filter.
     */
    public int ShowDialog()
    {
        setVisible(true);
        return mFilterReturnValue;
    }

    /**
     * Creates a dialog for a new filter
     */
    public ComplexFilterDialog(JFrame parent)
    {
        this(parent,null);
    }

    /**
     * CreateDialogContent must run before SetFilter, because rows are added to mMainPanel, use
     * mMainPanelConstraints and scroll mScroll, all of which are created there.
     */
    public ComplexFilterDialog(JFrame parent,Filter f)
    {
        super(parent, true);
        mFilter = f;

        CreateDialogContent();
        SetFilter();
        int width = 550;
        if(!DisplayUtil.isCompactDisplay())
            width = 700;

        setSize(width, 300);
        setLocationRelativeTo(parent);
    }

    /**
     * Rebuilds the rows from mFilter. A new filter gets one empty row, a SimpleFilter gets one row
     * holding its own values, a ComplexFilter gets one row per component, and a complex filter
     * without components gets one empty row.
     */
    private void SetFilter()
    {
        mRows = new ArrayList();
        // Grid row 0 holds the headers from CreateMainPanel.
        mRow = 1;

        if(mFilter == null)
        {
            setTitle(UserInterface.GetEnterpriseString(
                     Messages.getString(mStrBundle, "create.new.filter")));

            new FilterRow().addRow();
        }
        else
        {
            setTitle(UserInterface.GetEnterpriseString(
                     Messages.getString(mStrBundle, "edit.filter",
                                mFilter.GetName())));

            if(mFilter instanceof SimpleFilter)
            {
                // -1 selects the row's own criteria. If connector 0 fires the listener, it takes
                // the last branch, which removes nothing here because this is the only row.
                new FilterRow().addRow().setValues(-1,
                        ((SimpleFilter)mFilter).GetCriteria(),
                        ((SimpleFilter)mFilter).GetOperation(),
                        ((SimpleFilter)mFilter).GetValue(),
                        0, false);
            }
            else
            {
                ArrayList components = ((ComplexFilter)mFilter).GetComponents();
                if(components != null)
                {
                    Iterator it = components.iterator();
                    while(it.hasNext())
                    {
                        ComplexFilterComponent c = (ComplexFilterComponent)it.next();
                        FilterRow row = new FilterRow().addRow();
                        // addRow has just stored this row's listener in mAndOrAction, so exactly
                        // this row's listener is detached. Otherwise setting connector 1 or 2
                        // would append an extra empty row before the next component is read.
                        row.andOrCombo.removeActionListener(mAndOrAction);

                        Filter f = c.GetFilter();
                        boolean isSimple = f instanceof SimpleFilter;

                        row.setValues
                            (
                                f.GetID(),
                                isSimple ? ((SimpleFilter)f).GetCriteria() : 0,
                                isSimple ? ((SimpleFilter)f).GetOperation() : 0,
                                isSimple ? ((SimpleFilter)f).GetValue() : 0,
                                !it.hasNext() ? 0 :
                                    c.GetOperation(),
                                c.GetNegation()
                            );

                        row.andOrCombo.addActionListener(mAndOrAction);        
                    }
                }
                else
                    new FilterRow().addRow();
            }
        }
    }

    /**
     * Lays out the content pane in three grid rows: the explanatory text, the scrollable row panel
     * taking all spare space, and a bottom row with help on the left and OK/Cancel on the right.
     */
    private void CreateDialogContent()
    {
        JPanel mainPanel = new JPanel(new GridBagLayout());
        Insets margins = AbstractUserInterface.getMarginInsets();
        mainPanel.setBorder(BorderFactory.createEmptyBorder(
        margins.top, margins.left,
        margins.bottom, margins.right)); // add margins

        setContentPane(mainPanel);
        GridBagConstraints constraints = new GridBagConstraints();       

        CreateMainPanel();
        
        JLabel text = new JLabel(AbstractUserInterface.toHtmlWithOptionalBold(
                Messages.getString(mStrBundle, "filter.text"),false));
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1;
        constraints.gridwidth = 2;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
                
        text.setBorder(BorderFactory.createEmptyBorder(4, 20, 4, 20));
        mainPanel.add(text, constraints);

        mScroll = new JScrollPane(mMainPanel);
        mScroll.setBorder(BorderFactory.createEmptyBorder());
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.gridwidth = 2;
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.insets = new Insets(4,4,4,4);
        constraints.fill = GridBagConstraints.BOTH;
        
        mainPanel.add(mScroll, constraints);        

        JButton help = new JButton(AbstractUserInterface.helpButtonText);
        // A failure to attach help is only logged, so the dialog still opens.
        try
        {
            UserInterface.getHelpDialog().Init
                ("custfiltersection", help);
        }
        catch(Exception e)
        {
            AbstractApplication.log(Level.INFO,"Help problem "+e.getMessage());
        }

        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.gridwidth = 1;
        constraints.weightx = 1;
        constraints.weighty = 0;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.WEST;
        mainPanel.add(help, constraints);

        JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 8, 8));
        CreateNavigationButtons(buttonPanel);
        constraints.gridx = 1;
        constraints.gridy = 2;
        constraints.weightx = 0;
        mainPanel.add(buttonPanel, constraints);        
    }    

    /**
     * Creates the panel the rows live in, with header labels in grid row 0, columns 1 to 4;
     * columns 0 and 5 have no header.
     */
    private void CreateMainPanel()
    {
        mMainPanelLayout = new GridBagLayout();
        mMainPanel = new JPanel(mMainPanelLayout);
        mMainPanelConstraints = new GridBagConstraints();
        // These constraints are shared and changed by every row, so each placement sets gridx and
        // gridy explicitly.
        mMainPanelConstraints.insets = new Insets(2,2,2,2);

        JLabel negated = new JLabel(Messages.getString(mStrBundle, "not"));
        mMainPanelConstraints.gridx = 1;
        mMainPanelConstraints.gridy = 0;        
        mMainPanel.add(negated, mMainPanelConstraints);

        JLabel criteria = new JLabel(Messages.getString(mStrBundle, "criterium"));
        mMainPanelConstraints.gridx = 2;
        mMainPanelConstraints.gridy = 0;        
        mMainPanel.add(criteria, mMainPanelConstraints);

        JLabel operator = new JLabel(Messages.getString(mStrBundle, "editurls.cond"));
        mMainPanelConstraints.gridx = 3;
        mMainPanelConstraints.gridy = 0;
        mMainPanel.add(operator, mMainPanelConstraints);

        JLabel value = new JLabel(Messages.getString(mStrBundle, "value"));
        mMainPanelConstraints.gridx = 4;
        mMainPanelConstraints.gridy = 0;
        mMainPanel.add(value, mMainPanelConstraints);
    }

    private void CreateNavigationButtons(JPanel panel)
    {
        JButton ok = new JButton(AbstractUserInterface.okButtonText);
        ok.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {                
                // The dialog stays open when Save returns false, for example when the name prompt
                // is cancelled.
                if(Save())                        
                    setVisible(false);
            }
        });
        panel.add(ok);

        JButton cancel = new JButton(AbstractUserInterface.cancelButtonText);
        cancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setVisible(false);
            }
        });
        panel.add(cancel);
    }

    /**
     * Returns true when the dialog may close. A new filter first needs a non-blank name that is
     * not already used; a duplicate name shows a message and prompts again by recursing. The rows
     * become a ComplexFilter unless there is exactly one row, not negated and using its own
     * criteria, in which case a SimpleFilter is written. For example, that single row with the
     * negation box ticked yields a ComplexFilter with one component instead.
     */
    private boolean Save()
    {
        if(mRows == null || mRows.size() == 0)
            return true;
               
        /** create and insert filter **/
        
        String fName = null;
        if(mFilter == null)
        {
            fName = JOptionPane.showInputDialog
                    (AbstractUserInterface.getMainFrame()
                    , Messages.getString(mStrBundle, "filter.name"));

            if(fName == null || fName.trim().length() == 0)                
                return false;

            if(FilterComboBinder.nameExists(fName
                , Application.GetStorage().getFilters()))
            {
                JOptionPane.showMessageDialog(this, Messages.getString(mStrBundle
                    , "filter.name.already", fName));

                return Save();
            }
        }
        else
            fName = mFilter.GetName();

        // True only when a SimpleFilter is being edited. It is passed to saveFilter and forces a
        // save when a simple filter turns into a complex one.
        boolean old = mFilter == null ? false : mFilter instanceof SimpleFilter;
        FilterRow row = (FilterRow)mRows.get(0);

        if(mRows.size() != 1 || row.negatedBox.isSelected() ||
            row.getFilterId() != -1)
        {
            ComplexFilter f = new ComplexFilter(
                    mFilter == null ? -1 : mFilter.GetID(), fName);

            // add all components
            Iterator it = mRows.iterator();
            while(it.hasNext())
            {
                row = (FilterRow)it.next();
                ComplexFilterComponent component = null;
                
                // Index 0 is the -1 entry, so the row's own criteria become an unnamed
                // SimpleFilter component.
                if(row.filterCombo.getSelectedIndex() == 0)
                {                
                    SimpleFilter sfilter = new SimpleFilter(-1,
                            row.criteriaRow.getCriteria(),
                            row.criteriaRow.getOperator(), row.criteriaRow.getValue()
                            , "");

                    component = new ComplexFilterComponent(sfilter, row.getAndOr(),
                                row.negatedBox.isSelected());                
                }
                else
                {
                    Filter filter = row.getFilter();
                    component = new ComplexFilterComponent(filter, row.getAndOr(),
                            row.negatedBox.isSelected());
                }

                f.AddComponent(component);
            }

            // An unchanged complex filter is not saved, which leaves mFilterReturnValue at -1.
            if(old || !f.equals(mFilter))
            {
                Application.GetStorage().saveFilter(f, old);
                mFilterReturnValue = f.GetID();
            }

            return true;
        }
        else
        {
            // Keeps the edited filter's ID, or -1 for a new one.
            SimpleFilter sf = new SimpleFilter(
                    mFilter == null ? -1 : mFilter.GetID(), row.criteriaRow.getCriteria(),
                    row.criteriaRow.getOperator(), row.criteriaRow.getValue(), fName);
            
            // in the case of editing a simple filter, the
            // filter was not changed so skip insert
            if(old && sf.equals(mFilter))
                return true;                

            Application.GetStorage().saveFilter(sf, old);
            mFilterReturnValue = sf.GetID();

            return true;
        }        
    }
}
