/*
 * Builds a wizard page where a trigger's conditions are edited as a list of rows, each with add
 * and remove buttons, a filter combo and a select-inputs button. getPanel builds the rows once,
 * either from saved conditions or as one empty row, and keeps the panel for later visits. Each row
 * appends itself to the shared rows list and lays itself out on the shared conditionsPanel grid.
 * validatePage then walks rows, writes each valid filter id into that row's condition object and
 * stores the list in the settings, leaving resultState for getErrorMessage. The popup actions edit
 * the same condition objects the rows hold, so inputs chosen there travel into the stored list.
 */
package com.evdevel.awebrank.ui.triggermanager;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.PreferenceStorage;
import com.evdevel.awebrank.db.FilterResultSet;
import com.evdevel.awebrank.db.TriggerConditionsResultSet;
import com.evdevel.awebrank.filters.ComplexFilterDialog;
import com.evdevel.awebrank.filters.FilterComboBinder;
import com.evdevel.awebrank.registration.DialogBase;
import com.evdevel.awebrank.reports.ReportUtils;
import com.evdevel.awebrank.reports.ChartReportSettings;
import com.evdevel.awebrank.reports.ReportSettings;
import com.evdevel.awebrank.ui.FilterCombo;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reportmanager.ReportInputSelector;
import com.evdevel.awebrank.ui.reportmanager.ReportScopePanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.contexthelp.ContextHelp;
import com.evdevel.ui.contexthelp.ContextHelp2;
import com.evdevel.ui.wizard.WizardHost;
import com.evdevel.ui.wizard.WizardPage;
import com.evdevel.util.IntegerUtils;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

public class Conditions implements WizardPage
{
    private ResourceBundle resourceBundle = Application.GetResourceBundle();
    private JPanel conditionsPanel;

    /**
     * Next grid row index used by buildRow; it only ever grows, so a removed row leaves its index
     * empty instead of having it reused.
     */
    private int rowCount;

    /**
     * Live ConditionRow objects in screen order: buildRow appends, removeRow deletes, and
     * validatePage and the button handlers read it, treating the last entry as the row that owns
     * the enabled add button.
     */
    private ArrayList rows = new ArrayList();
    private WizardHost wizard;
    private JPanel outerPanel;

    /**
     * Written by validatePage and read by getErrorMessage: STATE_EMPTY when engines, inputs or
     * linking methods are missing, STATE_DUPLICATE when two rows pick the same filter, 0 after
     * success.
     */
    private int resultState;

    private static final int STATE_EMPTY = 1;
    private static final int STATE_DUPLICATE = 2;
    private JScrollPane scrollPane;
    /**
     * One glue component kept below the last row; buildRow takes it out and adds it back after its
     * own components so the rows stay packed at the top.
     */
    private static Component verticalGlue = Box.createVerticalGlue();

    private ContextHelp2 contextHelp;

    public Conditions(WizardHost wizard)
    {
        this.wizard = wizard;
    }

    public Icon getIcon()
    {
        return null;
    }

    /**
     * Fails with STATE_EMPTY before any row is looked at if the settings have no engines, no
     * inputs or no linking methods; a null list and an empty list are handled the same.
     */
    public boolean validatePage()
    {
        AbstractList engines = ((ReportSettings)wizard.getSettings()).getEngines();
        if (engines == null || engines.size() == 0)
        {
            resultState = STATE_EMPTY;
            return false;
        }
        AbstractList inputs = ((ReportSettings)wizard.getSettings()).getInputs();
        if (inputs == null || inputs.size() == 0)
        {
            resultState = STATE_EMPTY;
            return false;
        }
        AbstractList linkingMethods = ((ReportSettings)wizard.getSettings()).getLinkingMethods();
        if (linkingMethods == null || linkingMethods.size() == 0)
        {
            resultState = STATE_EMPTY;
            return false;
        }

        ArrayList conditions = new ArrayList();
        HashSet filters = new HashSet();

        // Rows whose id is not a valid filter are skipped silently, so they neither count as
        // duplicates nor reach the stored list. Example: rows on filters 5, 7 and 5 accept the
        // first two and fail at the third with STATE_DUPLICATE, and the settings keep their old
        // conditions.
        for (Iterator it = rows.iterator(); it.hasNext();)
        {
            ConditionRow row = (ConditionRow)it.next();
            Integer id = row.getSelectedId();
            if (FilterComboBinder.isValidFilter(id.intValue(), Application.GetStorage().getFilters()))
            {
                if (filters.contains(id))
                {
                    resultState = STATE_DUPLICATE;
                    return false;
                }
                // The row's own condition object is updated in place, so inputs chosen through the
                // popup actions are kept; the condition text is looked up from the current filter
                // set.
                row.condition.SetConditionID(id);
                row.condition.SetCondition(FilterComboBinder.getFilterCondition(id, Application.GetStorage().getFilters()));
                conditions.add(row.condition);
                filters.add(id);
            }
        }

        ((ChartReportSettings)wizard.getSettings()).setConditions(conditions);
        resultState = 0;
        return true;
    }

    /**
     * Only the duplicate state has its own message; every other value, including 0, maps to the
     * empty-report warning.
     */
    public Object getErrorMessage()
    {
        if (resultState == STATE_DUPLICATE)
            return Messages.getString(resourceBundle, "filter.duplicate");
        else
            return Messages.getString(resourceBundle, "report.empty.warning.text");
    }

    public int getPageFlags()
    {
        return 0;
    }


    public String getSubtitle()
    {
        return "";
    }


    public boolean canFinish()
    {
        return true;
    }


    public void onEnter()
    {
    }


    /**
     * A fresh scope panel is built on every call, but the conditions area is built only on the
     * first call and reused after that, so rows and their selections survive moving back and forth
     * through the wizard.
     */
    public JPanel getPanel()
    {
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(new ReportScopePanel(wizard, false, wizard.getSettings().isMultiProject()).buildPanel(), BorderLayout.NORTH);

        if (outerPanel != null)
        {
            mainPanel.add(outerPanel, BorderLayout.CENTER);
            if (rows != null && rows.size() > 0)
            {
                for (Iterator it = rows.iterator(); it.hasNext();)
                {
                    ConditionRow row = (ConditionRow)it.next();
                    // The multi-project choice can change between visits, so each row's
                    // select-inputs button is switched on or off again every time the page is
                    // shown.
                    row.setSelectInputsEnabled(!wizard.getSettings().isMultiProject());
                }
            }

            return mainPanel;
        }
        // First visit: outerPanel gets the scroll pane around the row grid in its center and the
        // intro label on top.
        outerPanel = new JPanel(new BorderLayout());
        mainPanel.add(outerPanel, BorderLayout.CENTER);
        conditionsPanel = new JPanel(new GridBagLayout());
        scrollPane = new JScrollPane(conditionsPanel);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        outerPanel.add(scrollPane, BorderLayout.CENTER);

        JLabel condLabel = new JLabel();
        condLabel.setBorder(BorderFactory.createEmptyBorder(0, 14, 8, 14));
        condLabel.setText(AbstractUserInterface.toHtmlWithOptionalBold(Messages.getString(resourceBundle, "trigger.conditions1"), false));
        outerPanel.add(condLabel, BorderLayout.NORTH);

        // new settings start with a single empty condition row
        if (wizard.getSettings().getState() == -1)
        {
            new ConditionRow().reset();
        }
        else
        {
            // If every saved condition is skipped as invalid, a single empty row is built instead.
            ArrayList conditions = ((ChartReportSettings)wizard.getSettings()).getConditions();

            if (conditions != null)
            {
                for (Iterator iter = conditions.iterator(); iter.hasNext();)
                {
                    TriggerConditionsResultSet.Condition condition = (TriggerConditionsResultSet.Condition)iter.next();
                    // The row wraps the saved condition object itself, so validatePage later edits
                    // that same object rather than a copy made here.
                    ConditionRow row = new ConditionRow(condition);
                    // Saved conditions whose filter is no longer valid get no row.
                    if (FilterComboBinder.isValidFilter(condition.GetConditionID(), Application.GetStorage().getFilters()))
                        row.buildRow(IntegerUtils.valueOf(condition.GetConditionID()), false, true);
                }
            }
            // Only the last row shown gets an enabled add button, so new rows are only appended
            // at the end.
            if (rows.isEmpty())
                new ConditionRow().reset();
            else
                ((ConditionRow)rows.get(rows.size() - 1)).addButton.setEnabled(true);
        }

        return mainPanel;
    }

    /**
     * One on-screen condition: add button, remove button, filter combo and select-inputs button in
     * grid columns 0 to 3, plus the condition object that receives the row's choices.
     */
    class ConditionRow
    {
        private JButton addButton;
        private JButton removeButton;
        private JButton selectInputsButton;
        private JComboBox comboBox;
        private FilterCombo.ComboRenderer renderer;
        /**
         * Last real filter id picked in this row. It puts the combo back when the filter-editor
         * entry is cancelled, and it lets refreshOtherRows restore the selection after a refill.
         */
        private int lastSelected;
        private TriggerConditionsResultSet.Condition condition;

        ConditionRow()
        {
            // A new row starts with a condition whose id is -1; validatePage overwrites that id
            // from the combo.
            condition = new TriggerConditionsResultSet.Condition(-1, true, true, true);
        }

        ConditionRow(TriggerConditionsResultSet.Condition condition)
        {
            this.condition = condition;
        }

        /**
         * Returns the combo's current item, which is always one of the Integers added by
         * populateFilters.
         */
        private Integer getSelectedId()
        {
            return (Integer)comboBox.getSelectedItem();
        }

        /**
         * Builds the row with its add button enabled, its remove button disabled and no filter
         * preselected.
         */
        private void reset()
        {
            buildRow(null, true, false);
        }

        private void setSelectInputsEnabled(boolean enabled)
        {
            selectInputsButton.setEnabled(enabled);
        }

        /**
         * Lays the row out at grid row rowCount, wires its listeners and registers it in rows. The
         * condition parameter is only the filter id to preselect, while this.condition is the
         * object the popup actions edit.
         */
        private void buildRow(Integer condition, boolean enableAddButton, boolean enableRemoveButton)
        {
            // Taken out first so it can be added again below this row once the row's components
            // are in place.
            conditionsPanel.remove(verticalGlue);
            GridBagConstraints gridBagConstraints1;
            comboBox = new JComboBox();
            comboBox.setFocusable(false);
            gridBagConstraints1 = new GridBagConstraints();
            gridBagConstraints1.gridx = 0;
            gridBagConstraints1.gridy = rowCount;
            gridBagConstraints1.gridwidth = 1;
            gridBagConstraints1.gridheight = 1;
            gridBagConstraints1.weighty = 0;
            gridBagConstraints1.weightx = 0;
            gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
            gridBagConstraints1.insets = new Insets(2, 14, 2, 5);

            addButton = new JButton(Messages.getString(resourceBundle, "button.add"));
            addButton = new JButton(UserInterface.addIcon);
            addButton.setToolTipText(Messages.getString(resourceBundle, "add.condition.tooltip"));
            addButton.setIconTextGap(0);
            addButton.setMargin(new Insets(1, 1, 1, 1));
            removeButton = new JButton(Messages.getString(resourceBundle, "button.remove"));
            removeButton = new JButton(UserInterface.removeIcon);
            removeButton.setToolTipText(Messages.getString(resourceBundle, "remove.condition.tooltip"));
            removeButton.setIconTextGap(0);
            removeButton.setMargin(new Insets(1, 1, 1, 1));

            addButton.setEnabled(enableAddButton);
            removeButton.setEnabled(enableRemoveButton);

            gridBagConstraints1.gridx = 0;
            gridBagConstraints1.anchor = GridBagConstraints.NORTHEAST;
            conditionsPanel.add(addButton, gridBagConstraints1);

            gridBagConstraints1.gridx = 1;
            gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
            gridBagConstraints1.insets = new Insets(2, 5, 2, 10);
            conditionsPanel.add(removeButton, gridBagConstraints1);

            gridBagConstraints1.gridx = 2;
            gridBagConstraints1.weightx = 1;
            conditionsPanel.add(comboBox, gridBagConstraints1);

            // Items are filled before the listener below is attached, so filling them does not
            // reach that listener.
            populateFilters();
            // The listener is added once, when the row's combo is made; populateFilters only
            // refills the items.
            comboBox.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    Integer selectedItem = (Integer)comboBox.getSelectedItem();
                    if (selectedItem != null)
                    {
                        // -2 is the last entry added by populateFilters; choosing it opens the
                        // filter editor instead of selecting a filter.
                        if (selectedItem.intValue() == -2)
                        {
                            int filterId = new ComplexFilterDialog(UserInterface.
                                getMainFrame()).ShowDialog();
                            // When a new filter is saved, this combo is refilled and selects it,
                            // and the other rows are refilled so they list it too. On cancel the
                            // combo returns to lastSelected, for example from the editor entry
                            // back to 7.
                            if (filterId != -1)
                            {
                                populateFilters();
                                comboBox.setSelectedItem(IntegerUtils.valueOf(filterId));
                                refreshOtherRows();
                            }
                            else
                            {
                                comboBox.setSelectedItem(IntegerUtils.valueOf(lastSelected));
                            }
                        }
                        else
                            lastSelected = selectedItem;
                    }
                }
            });
            // Set after the listener is attached, so a saved id also ends up in lastSelected.
            if (condition != null)
                comboBox.setSelectedItem(condition);

            selectInputsButton = new JButton(Messages.getString(resourceBundle, "select.inputs.button"));
            // The tooltip summarises the row's condition; the popup actions refresh it after each
            // input selection.
            updateToolTip(this.condition, selectInputsButton);
            selectInputsButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    JComponent sourceComponent = (JComponent)e.getSource();
                    JPopupMenu popMenu = new JPopupMenu();

                    // All three actions receive this row's condition and button, so whatever they
                    // select lands in that condition and its tooltip.
                    Action action = new SelectSEAction(ConditionRow.this.condition, selectInputsButton);
                    popMenu.add(action);

                    action = new SelectKeyAction(ConditionRow.this.condition, selectInputsButton);
                    popMenu.add(action);

                    action = new SelectURLAction(ConditionRow.this.condition, selectInputsButton);
                    popMenu.add(action);

                    // Shown at the button's position within its parent, so the menu opens over the
                    // button.
                    popMenu.show(sourceComponent.getParent(), sourceComponent.getX(), sourceComponent.getY());
                }
            });

            gridBagConstraints1.gridx = 3;
            gridBagConstraints1.anchor = GridBagConstraints.NORTHEAST;
            conditionsPanel.add(selectInputsButton, gridBagConstraints1);

            // In multi-project mode the button starts disabled; getPanel switches it again on
            // later visits.
            if (wizard.getSettings().isMultiProject())
                selectInputsButton.setEnabled(false);

            addButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Appends a new last row with both of its buttons on, passes the add role away
                    // from this row, then scrolls to the bottom so the new row is visible.
                    new ConditionRow().buildRow(null, true, true);
                    addButton.setEnabled(false);
                    removeButton.setEnabled(true);
                    scrollPane.getViewport().setViewPosition(new Point(0, conditionsPanel.getHeight()));
                }
            });

            removeButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    removeRow();
                    int currentRows = rows.size();
                    if (currentRows == 0)
                        return;
                    // After a removal the new last row takes over the add button. A row left alone
                    // also loses its remove button, so the page keeps at least one row.
                    if (currentRows == 1)
                    {
                        ConditionRow row = (ConditionRow)rows.get(0);
                        row.removeButton.setEnabled(false);
                        row.addButton.setEnabled(true);
                    }
                    else
                    {
                        ConditionRow lastRow = (ConditionRow)rows.get(currentRows - 1);
                        lastRow.addButton.setEnabled(true);
                        lastRow.removeButton.setEnabled(true);
                    }
                }
            });

            // RELATIVE places the glue after the last component added, and its vertical weight
            // takes up the spare height below the rows.
            gridBagConstraints1.gridy = GridBagConstraints.RELATIVE;
            gridBagConstraints1.weighty = 1;
            gridBagConstraints1.fill = GridBagConstraints.VERTICAL;
            conditionsPanel.add(verticalGlue, gridBagConstraints1);
            rowCount++;

            conditionsPanel.revalidate();
            conditionsPanel.repaint();
            // Registered only after the layout work; a row that becomes the only entry in rows
            // gets its remove button disabled.
            rows.add(this);
            if (rows.size() == 1)
            {
                removeButton.setEnabled(false);
            }
        }

        /**
         * This rebuilds the item list: 0 first, then the sorted filter ids, then -2 at the end.
         */
        private void populateFilters()
        {
            comboBox.removeAllItems();
            // A new renderer is installed on each refill and given the current filter set, so it
            // can draw ids added since the last refill.
            renderer = new FilterCombo.ComboRenderer((byte) 30);
            comboBox.setRenderer(renderer);

            FilterResultSet filters = ((PreferenceStorage)Application.GetApplicationStorage()).getFilters();
            renderer.SetCustomFilters(filters);

            comboBox.addItem(IntegerUtils.valueOf(0));
            ArrayList orderedFilters = FilterComboBinder.sortFilterIds(FilterComboBinder.getFilterIds(filters));
            for (Iterator iter = orderedFilters.iterator(); iter.hasNext();)
            {
                comboBox.addItem((Integer)iter.next());
            }
            // the last item opens the filter editor
            comboBox.addItem(IntegerUtils.valueOf(-2));
        }

        /**
         * Takes the row's four components off the grid and drops the row from rows. Fixing the
         * remaining buttons is left to the remove handler, and the glue and rowCount are left as
         * they are.
         */
        public void removeRow()
        {
            rows.remove(this);
            conditionsPanel.remove(comboBox);
            conditionsPanel.remove(selectInputsButton);
            conditionsPanel.remove(addButton);
            conditionsPanel.remove(removeButton);
            conditionsPanel.revalidate();
            conditionsPanel.repaint();
        }

        //make combo-boxes in other rows updated
        private void refreshOtherRows()
        {
            for (Iterator iter = rows.iterator(); iter.hasNext();)
            {
                ConditionRow row = (ConditionRow)iter.next();
                if (row == ConditionRow.this)
                    continue;
                // Read before populateFilters because refilling changes the combo's selection; the
                // row then reselects the same id after the refill.
                int selectedId = row.lastSelected;
                row.populateFilters();
                row.comboBox.setSelectedItem(IntegerUtils.valueOf(selectedId));
            }
        }
    }

    /**
     * Popup item that opens ReportInputSelector in mode 0 for the row's condition, then rebuilds
     * the button tooltip from the edited condition; the two actions below follow the same steps
     * with modes 1 and 2.
     */
    class SelectSEAction extends AbstractAction
    {
        TriggerConditionsResultSet.Condition mCondition;
        JButton mButton;

        SelectSEAction(TriggerConditionsResultSet.Condition condition, JButton button)
        {
            mButton = button;
            mCondition = condition;
            putValue(Action.NAME, Messages.getString(Conditions.this.resourceBundle, "se.title"));
        }

        public void actionPerformed(ActionEvent e)
        {
            new ReportInputSelector(0, wizard, mCondition).setVisible(true);
            // Runs once setVisible returns, reading whatever the selector left in the condition.
            updateToolTip(mCondition, mButton);
        }
    };

    class SelectKeyAction extends AbstractAction
    {
        TriggerConditionsResultSet.Condition mCondition;
        JButton mButton;

        SelectKeyAction(TriggerConditionsResultSet.Condition condition, JButton button)
        {
            mButton = button;
            mCondition = condition;
            putValue(Action.NAME, Messages.getString(Conditions.this.resourceBundle, "query.title"));
        }

        public void actionPerformed(ActionEvent e)
        {
            new ReportInputSelector(1, wizard, mCondition).setVisible(true);
            updateToolTip(mCondition, mButton);
        }
    };

    class SelectURLAction extends AbstractAction
    {
        TriggerConditionsResultSet.Condition mCondition;
        JButton mButton;

        SelectURLAction(TriggerConditionsResultSet.Condition condition, JButton button)
        {
            mButton = button;
            mCondition = condition;
            putValue(Action.NAME, Messages.getString(Conditions.this.resourceBundle, "url.title"));
        }

        public void actionPerformed(ActionEvent e)
        {
            new ReportInputSelector(2, wizard, mCondition).setVisible(true);

            updateToolTip(mCondition, mButton);
        }
    };

    public String getDescription()
    {
        return "";
    }


    public String getTitle()
    {
        return Messages.getString(resourceBundle, "select.inputs");
    }


    public String getHelpCategory()
    {
        return "triggers";
    }


    public boolean isPageEnabled()
    {
        return true;
    }


    public void setActive(boolean active)
    {
    }

    /**
     * Built on the first request and cached, so later calls return the same object with the same
     * two help entries.
     */
    public ContextHelp2 getContextHelp()
    {
        if (contextHelp != null)
            return contextHelp;
        contextHelp = new ContextHelp2();
        contextHelp.add(ContextHelp.create("trigger-inputs", null));
        contextHelp.add(ContextHelp.create("trigger-conditions", null));
        return contextHelp;
    }

    /**
     * Summarises the condition against the current settings and sets the summary as the button's
     * HTML tooltip.
     */
    private void updateToolTip(TriggerConditionsResultSet.Condition condition, JButton button)
    {
        ChartReportSettings tmp = (ChartReportSettings)wizard.getSettings();
        String tooltip = ReportUtils.buildConditionSummary(null, condition, tmp);
        button.setToolTipText(DialogBase.SetHTMLTags(tooltip, false));
    }
}
