/*
 * Builds a left-aligned combo box listing the titles from ReportInputPanelManager.TITLES and
 * passes each selection to the owning OverviewRankReport through selectInputPanel. The chosen
 * index is saved to and restored from project storage under the preference
 * "Overview.LastSelectedInput". restoreSelection defaults to index 0 when nothing is stored. The
 * constructor builds the UI, so the combo exists before any getter or setter is used.
 */
package com.evdevel.awebrank.ui.reports.overview;

import com.evdevel.awebrank.ui.reports.inputpanels.ReportInputPanelManager;
import com.evdevel.ui.JCombo;
import com.evdevel.util.OsDetector;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * Manages the combo box listing the report input options.
 *
 */
public class InputSelector {

    private JComboBox combo;
    private JPanel panel;
    private OverviewRankReport owner;

    /**
     * Constructs a new InputSelector
     *
     * @param owner the owner of this object
     */
    public InputSelector(OverviewRankReport owner) {
        this.owner = owner;
        buildUi();
    }

    public JPanel getPanel() {
        return panel;
    }

    public int getSelectedIndex() {
        return combo.getSelectedIndex();
    }

    public void setSelectedIndex(int index) {
        combo.setSelectedIndex(index);
    }

    /**
     * Reads the stored index and selects it. While the owner's report is active, the active flag
     * is cleared around the change so the listener's call into the owner sees an inactive report,
     * and the flag is set again afterwards.
     */
    public void restoreSelection() {
        if (combo != null) {
            int selected = owner.getProject().GetProjectStorage().getIntPreference("Overview.LastSelectedInput", 0);
            // suspend selection handling while the stored index is restored
            if (owner.isReportActive()) {
                owner.setReportActive(false);
                combo.setSelectedIndex(selected);
                owner.setReportActive(true);
            } else
                combo.setSelectedIndex(selected);
        }
    }

    /**
     * Counterpart of restoreSelection, writing the current index to the same key. An empty
     * selection stores -1.
     */
    public void saveSelection() {
        if (combo != null) {
            int selIdx = combo.getSelectedIndex();
            owner.getProject().GetProjectStorage().setIntPreference("Overview.LastSelectedInput", selIdx);
        }
    }

    private void buildUi() {
        JPanel innerPanel = new JPanel(new BorderLayout(1, 1));

        combo = new JCombo();
        innerPanel.add(combo, BorderLayout.CENTER);

        for (String title : ReportInputPanelManager.TITLES) {
            combo.addItem((title));
        }
        // Only on Windows is the combo fixed at 122 by 20 pixels; other platforms keep the
        // look-and-feel size.
        if (OsDetector.isWindows()) {
            combo.setPreferredSize(new Dimension(122, 20));
        }
        // The listener is attached only after the items are added, so filling the combo does not
        // call the owner.
        combo.addActionListener(new SelectionListener());

        panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(1, 3, 1, 0));
        panel.add(innerPanel, BorderLayout.WEST);
    }


    private class SelectionListener implements ActionListener {

        /**
         * Handles combobox selection.
         *
         * @param ae action
         */
        public void actionPerformed(ActionEvent ae) {
            // Programmatic setSelectedIndex calls also reach this listener, so restored or set
            // indexes switch the owner's input panel as well.
            owner.selectInputPanel(combo.getSelectedIndex());
        }
    }
}
