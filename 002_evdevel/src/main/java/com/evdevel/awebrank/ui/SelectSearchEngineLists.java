/*
 * Builds a panel that lists the saved search-engine lists as check boxes. Checking a list marks it
 * selected, and a toggle button sets a second flag that makes a checked list enabled or not. Each
 * storage record is wrapped in an EngineItem, and the items vector is also the JList's data, so
 * the renderer, the mouse handler and both buttons read and change the same objects. The initial
 * state comes from a Hashtable of list id to Boolean, and getSelectedOptions and saveOptions turn
 * the items back into that form. After the manage dialog returns, reloadItems merges storage
 * changes into the items and keeps the user's marks.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.db.SearchEngineRecord;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.ui.util.IntHashSet;
import com.evdevel.ui.util.IntHashTable;
import com.evdevel.util.EngineSortOrder;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SelectSearchEngineLists {

    /**
     * Its rows show the items vector, so a list index is also an items index; toggleSelected,
     * updateButtons and the mouse handler rely on this when they call items.get.
     */
    private JList         engineList;
    /**
     * Passed unchanged to the SEListManager opened by the manage button.
     */
    private boolean       showInactive;

    private Project       project;
    /**
     * SearchEngineRecord objects read from application storage, sorted in place before items are
     * built from them.
     */
    private ArrayList     storageEngines;
    /**
     * Initial choices: keys are the ids of lists that start checked, and values are their Boolean
     * enabled flags.
     */
    private Hashtable     selectedOptions;
    private Vector        items;
    private JPanel        panel;
    private JButton       toggleButton;
    private JButton       manageButton;

    private static final String activateLabel   = Messages.getString("buttons.activate");
    private static final String inactiveLabel   = Messages.getString("se.inactive");
    /**
     * Sorts both the storage records and the EngineItem vector, so it has to accept both kinds of
     * object.
     */
    private static final EngineSortOrder comparator = new EngineSortOrder();

    public SelectSearchEngineLists(Project project, Hashtable selectedOptions, boolean showInactive) {

        this.project = project;
        engineList = new JList();
        this.showInactive = showInactive;
        storageEngines = Application.GetStorage().getSearchEngineLists();
        this.selectedOptions = selectedOptions;

        toggleButton = new JButton(activateLabel);
        // Stays disabled until updateButtons finds a checked row selected.
        toggleButton.setEnabled(false);
        toggleButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                toggleSelected();
            }});

        manageButton = new JButton(Messages.getString("button.manage"));
        manageButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                SEListManager mgr = new SEListManager(
                        SelectSearchEngineLists.this.project, SelectSearchEngineLists.this.showInactive);
                mgr.Show();
                // The manager may have added, removed or renamed lists in storage, so the items
                // are merged afresh once Show() returns.
                reloadItems();
            }});


        engineList.setCellRenderer(new ListRenderer());
        engineList.addMouseListener(new ListMouseHandler());
        engineList.addListSelectionListener(new SelectionHandler());

        panel = new JPanel(new BorderLayout(3,3));
        panel.add(new JScrollPane(engineList), BorderLayout.CENTER);
        JPanel stack = new JPanel(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(0,0,3, 3);
        gc.gridx = gc.gridy = 0;
        gc.weightx = 1.0;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.anchor = GridBagConstraints.WEST;
        stack.add(manageButton, gc);
        gc.gridy++;
        stack.add(toggleButton, gc);
        gc.gridy++;
        gc.weighty = 1.0;
        gc.fill = GridBagConstraints.BOTH;
        stack.add(Box.createGlue(), gc);
        panel.add(stack, BorderLayout.EAST);

        // Runs last because it reads selectedOptions and storageEngines, which are set above.
        loadItems();
    }

    public JPanel getPanel() {
        return panel;
    }

    private void toggleSelected() {
        int i = engineList.getSelectedIndex();
        if (i == -1) return;
        EngineItem item = (EngineItem) items.get(i);
        // An inactive list cannot be enabled, so the user is warned and the flag is left as it
        // was.
        if (item.active == false) {
            JOptionPane.showMessageDialog(panel,
                    Messages.getString("selist.not.active"),
                    Messages.getString("warning"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Only the enabled flag changes and the check box is untouched; repaint redraws the greyed
        // state and updateButtons swaps the label.
        item.enabled = !item.enabled;
        engineList.repaint();
        updateButtons();
    }

    /**
     * Merges a fresh storage read into the existing items so the check and enabled marks survive.
     * For example, with items for ids 1 and 2 and storage now holding 2 and 3, item 1 is dropped,
     * item 2 gets a new name, active flag and tooltip with its marks kept, and an unchecked item
     * for 3 is appended.
     */
    private void reloadItems() {
        storageEngines = Application.GetStorage().getSearchEngineLists();
        Collections.sort(storageEngines, comparator);

        IntHashSet inStorage = new IntHashSet();
        IntHashSet inItems   = new IntHashSet();
        IntHashTable itable = new IntHashTable();

        for (SearchEngineRecord r : (ArrayList<SearchEngineRecord>) storageEngines)
            inStorage.add(r.getId());

        for (EngineItem item : (Vector<EngineItem>) items) {
            inItems.add(item.engineId);
            itable.put(item.engineId, item);
        }

        // Walks backwards so that removing index i does not shift entries not yet visited. Removed
        // ids also leave inItems, so the loops below treat them as absent.
        for (int i = items.size()-1; i >= 0;i--) {
            if (!inStorage.contains(((EngineItem)items.get(i)).engineId)) {
                inItems.remove(((EngineItem)items.get(i)).engineId);
                items.remove(i);
            }
        }

        // add new items
        for (SearchEngineRecord r : (ArrayList<SearchEngineRecord>) storageEngines) {
            if (!inItems.contains(r.getId())) {
                // New lists start unchecked, and EngineItem ignores the enabled argument for
                // unchecked items, so enabled stays at its default true.
                items.add(new EngineItem(r.getName(), r.getId(), false, true,
                        r.getEngines(), r.getInactiveEngines(), r.isActive()));
            }
        }

        // refresh the items that were already listed
        for (SearchEngineRecord r : (ArrayList<SearchEngineRecord>) storageEngines) {
            if (!inItems.contains(r.getId())) continue;
            EngineItem item = (EngineItem) itable.get(r.getId());
            if (item == null) continue;
            item.active = r.isActive();
            item.name = r.getName();
            item.buildTooltip(r.getEngines(), r.getInactiveEngines());
        }

        // Appended items sit at the end, so the whole vector is sorted again before the JList gets
        // it.
        Collections.sort(items, comparator);
        engineList.setListData(items);

    }

    /**
     * Builds the items from scratch, one per storage record in sorted order. A record is checked
     * when its id is a key of selectedOptions, and its value sets enabled. For example, {5=false}
     * makes list 5 checked but not enabled and leaves every other list unchecked.
     */
    private void loadItems() {
        // load in sorted order
        Collections.sort(storageEngines, comparator);

        items = new Vector();
        for (int i=0; i < storageEngines.size();i++) {
            SearchEngineRecord r = (SearchEngineRecord) storageEngines.get(i);
            boolean selected = selectedOptions.keySet().contains(r.getId());
            Boolean isEnabled = (Boolean) selectedOptions.get(r.getId());
            boolean enabled = isEnabled == null ? true : isEnabled.booleanValue();

            EngineItem item = new EngineItem(r.getName(), r.getId(), selected,
                    enabled, r.getEngines(), r.getInactiveEngines(), r.isActive());
            items.add(item);
        }
        engineList.setListData(items);
    }

    /**
     * Returns a new Hashtable in the same form the constructor takes, with one entry for each
     * checked item mapping its id to its enabled flag. Unchecked items are left out whatever their
     * enabled flag.
     */
    public Hashtable getSelectedOptions() {
        Hashtable options = new Hashtable();
        for (EngineItem item : (Vector<EngineItem>) items) {
            if (item.selected)
                options.put(item.engineId, item.enabled);
        }
        return options;
    }

    public void saveOptions() {
        // Without a project there is nowhere to store the choices, so nothing is written.
        if (project == null) return;
        project.GetStorage().setSelectedEngineLists(getSelectedOptions());
    }

    private void updateButtons() {
        int i = engineList.getSelectedIndex();
        // With no row selected, the button keeps its previous state and label.
        if (i == -1) return;

        EngineItem item = (EngineItem) items.get(i);

        // Unchecked disables the button. An inactive or a disabled list offers the activate label,
        // and an enabled one offers the inactive label.
        if (!item.selected) {
            // not selected

            toggleButton.setEnabled(false);
        } else if (!item.active) {

            toggleButton.setEnabled(true);
            toggleButton.setText(activateLabel);
        } else if (item.enabled) {

            toggleButton.setEnabled(true);
            toggleButton.setText(inactiveLabel);
        } else {

            toggleButton.setEnabled(true);
            toggleButton.setText(activateLabel);
        }
    }

    class SelectionHandler implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            updateButtons();
        }
    }

    /**
     * A press within 20 pixels of the left edge counts as a click on the row's check box and flips
     * its selected flag, while presses elsewhere only select the row. updateButtons runs in both
     * cases, because either may change what the button should show.
     */
    class ListMouseHandler extends MouseAdapter {
        @Override
        public void mousePressed (MouseEvent e) {
            // a click on the check box area toggles the selection
            if (e.getX() <= 20) {
                // locationToIndex gives the nearest row, and -1 only for an empty list.
                int i = engineList.locationToIndex(e.getPoint());
                if (i != -1) {
                    EngineItem item = (EngineItem) items.get(i);
                    item.selected = !item.selected;
                    engineList.repaint();
                }
            }
            updateButtons();
        }
    }

    /**
     * One JCheckBox paints every row, so each call resets all of its state before returning
     * itself.
     */
    private static class ListRenderer extends JCheckBox implements ListCellRenderer {

        public Component getListCellRendererComponent(JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {

            EngineItem item = (EngineItem) value;
            setSelected(item.selected);
            if (isSelected) {
                setForeground(list.getSelectionForeground());
                setBackground(list.getSelectionBackground());
            } else {
                setForeground(list.getForeground());
                setBackground(list.getBackground());
            }
            // Reset first, because the component still carries the enabled state of the row
            // painted before.
            setEnabled(true);

            // Unchecked active rows always draw enabled, and inactive rows always grey out. A
            // checked, active but disabled row gives enabled && active as false, so it is greyed
            // too.
            if (item.selected || item.active == false) {
                setEnabled(item.enabled && item.active);
            }

            if (item.active)
                setText(item.name);
            else
                setText(item.name + " ("+Messages.getString("global.inactive")+")");
            setToolTipText(item.tooltip);

            return this;
        }
    }

    /**
     * Per-row state: selected is the check box, enabled is the user's on/off flag for a checked
     * list, and active comes from the storage record.
     */
    private static class EngineItem {
        public String name;
        public String tooltip;
        public int    engineId;
        public boolean selected;
        public boolean enabled = true;
        public boolean active = true;

        public EngineItem(String name, int engineId, boolean selected,
                boolean enabled, IntHashSet validEngines, IntHashSet invalidEngines,
                boolean active) {
            this.name = name;
            this.engineId = engineId;
            this.selected = selected;
            // Only a checked item takes enabled from the argument; an unchecked one keeps the
            // default true.
            if (this.selected)
                this.enabled =  enabled;
            this.active = active;

            buildTooltip(validEngines, invalidEngines);
        }

        /**
         * Builds an HTML tooltip with one line per id in validEngines, named through
         * SearchEngineRegistry and marked inactive when the id is also in invalidEngines.
         * reloadItems calls it again to replace the text.
         */
        public void buildTooltip(IntHashSet validEngines, IntHashSet invalidEngines) {
            StringBuffer sb = new StringBuffer("<html>");
            for (int id : validEngines.getKeys()) {
                sb.append(SearchEngineRegistry.getInstance().getEngineName(id));

                if (invalidEngines.contains(id))
                    sb.append("&nbsp;(" + Messages.getString("option.inactive")+")");
                sb.append("<br>");
            }
            sb.append("</html>");

            this.tooltip = sb.toString();
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
