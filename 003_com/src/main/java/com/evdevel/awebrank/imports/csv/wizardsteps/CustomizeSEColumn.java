/*
 * Shows a modal dialog in which the user picks, from the CSV template's headers, which columns go
 * into a selected list, and turns that list into column indices when OK is pressed. Two
 * DefaultListModels are shared by both lists and their listeners. The selected model starts from
 * the template's key columns. The available model holds every other header and is rebuilt from the
 * template after each move. Columns move by double-click or by the arrow buttons, which a shared
 * selection listener enables. The caller runs showDialog, which blocks because the dialog is
 * modal, and then reads getSelectedIndices, which is null after Cancel.
 */
package com.evdevel.awebrank.imports.csv.wizardsteps;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.imports.csv.ImportCsvTemplate;
import com.evdevel.ui.util.HorizontalLayout;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CustomizeSEColumn {

    private JDialog dialog;
    private JButton okButton;
    private JButton cancelButton;
    private ImportCsvTemplate importData;
    /**
     * Column indices built by applySelection; null until OK is accepted with at least one selected
     * column, and set back to null by Cancel.
     */
    private int selectedIndices[];

    private JButton addButton;
    private JButton removeButton;
    private DefaultListModel availableModel;
    private JList availableList;
    private DefaultListModel selectedModel;
    private JList selectedList;
    private final static ResourceBundle messages = AbstractApplication.getResourceBundle();

    private SelectionChangeListener selectionListener;

    /**
     * Builds the whole dialog here, so both list models are filled from importData before the
     * first showDialog call; the parent is what showDialog later centres the dialog on.
     */
    public CustomizeSEColumn(JDialog parent, ImportCsvTemplate importData) {
        super();

        dialog = new JDialog(parent, LocalizedStrings.getString(messages, "currentrank.selectcolumns.title") , true);

        this.importData = importData;
        layoutDialog();
        selectedIndices = null;
    }

    /**
     * Meaningful only after showDialog has returned; because the dialog is modal, that happens
     * once OK or Cancel has disposed it.
     */
    public int[] getSelectedIndices() {
        return selectedIndices;
    }

    public void showDialog() {
        dialog.pack();
        // The fixed 350x250 size replaces whatever size pack computed.
        dialog.setSize(new Dimension(350, 250));
        dialog.setLocationRelativeTo(dialog.getParent());
        // Blocks until applySelection or Cancel disposes the dialog, because the dialog was
        // created modal.
        dialog.setVisible(true);
    }

    private void layoutDialog() {
        JPanel panel = (JPanel) dialog.getContentPane();
        panel.setLayout(new BorderLayout());
        panel.add(createListsPanel(), BorderLayout.CENTER);
        panel.add(createButtonPanel(), BorderLayout.SOUTH);
    }

    /**
     * Maps each selected header name back to its column position through importData.indexOfHeader,
     * in the order the selected list shows; e.g. selected [Keyword, URL] with headers [URL,
     * Keyword, Rank] gives {1, 0}.
     */
    private void applySelection() {
        // An empty selection leaves the dialog open and selectedIndices unchanged, so OK does
        // nothing until at least one column is chosen.
        if (selectedModel.size() == 0) {
            return; // do not allow the user to select no columns from CSV file
        }
        selectedIndices = new int[selectedModel.size()];
        // k advances only when a header is found, so it runs separately from i.
        for (int i = 0, k=0; i < selectedIndices.length; i++) {
            String column = selectedModel.getElementAt(i).toString();
            int index = importData.indexOfHeader(column);
            if (index != -1) {
                selectedIndices[k++] = index;
            }
        }
        dialog.dispose();
    }

    private Component createButtonPanel() {
            JPanel panel = new JPanel(new FlowLayout());
            okButton = new JButton(LocalizedStrings.getString(messages, "button.ok"));
            okButton.addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent e) {
                        applySelection();
                    }
                });

            cancelButton = new JButton(LocalizedStrings.getString(messages, "button.cancel"));
            cancelButton.addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent e) {
                        selectedIndices = null;
                        dialog.dispose();
                    }
                });

            panel.add(okButton);
            panel.add(cancelButton);
            return panel;
    }

    private JPanel createListsPanel() {
        JPanel panel = new JPanel(new HorizontalLayout());
        // The selected panel must be built first: getSelectedModel creates selectedModel, which
        // refreshAvailableModel reads and which createAvailablePanel passes on directly.
        panel.add(createSelectedPanel());
        panel.add(createArrowPanel());
        panel.add(createAvailablePanel());
        return panel;
    }

    private Component createSelectedPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        selectedList = new JList(getSelectedModel());
        selectedList.setCellRenderer(new ListRender());
        // A double-click here moves the item into the available model; calling getAvailableModel
        // at this point is also what first creates and fills that model.
        selectedList.addMouseListener(new ColumnMouseListener(getAvailableModel()));
        selectedList.addListSelectionListener(getSelectionListener());

        panel.add(new JLabel(LocalizedStrings.getString(messages, "export.rank.selected.columns") + ":"), BorderLayout.NORTH);

        panel.add(new JScrollPane(selectedList), BorderLayout.CENTER);
        return panel;
    }

    private Component createAvailablePanel() {
        JPanel panel = new JPanel(new BorderLayout());
        availableList = new JList(getAvailableModel());
        availableList.setCellRenderer(new ListRender());
        // Uses the field directly, relying on createSelectedPanel having created selectedModel
        // already.
        availableList.addMouseListener(new ColumnMouseListener(selectedModel));
        availableList.addListSelectionListener(getSelectionListener());

        panel.add(new JLabel(LocalizedStrings.getString(messages, "available.columns") + ":"), BorderLayout.NORTH);
        panel.add(new JScrollPane(availableList), BorderLayout.CENTER);
        return panel;
    }

    private Component createArrowPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridy = 0;
        constraints.gridx = 0;
        constraints.insets = new Insets(0, 2, 1, 2);

        addButton = new JButton("<");
        addButton.addActionListener(new AddColumnListener());
        panel.add(addButton, constraints);
        constraints.gridy++;
        removeButton = new JButton(">");
        removeButton.addActionListener(new RemoveColumnListener());
        panel.add(removeButton, constraints);

        // Both buttons start disabled because neither list has a selection yet;
        // SelectionChangeListener enables them later.
        removeButton.setEnabled(false);
        addButton.setEnabled(false);

        return panel;
    }

    /**
     * Seeds the selected model with the header names of the template's key columns, in key order;
     * with no key columns the model stays empty, and null headers are skipped.
     */
    private void refreshSelectedModel() {
        if (selectedModel != null) {
            selectedModel.clear();
        }
        int[] keyColumns = importData.getKeyColumns();

        if (keyColumns == null || keyColumns.length == 0) {
            return;
        }

        for (int i = 0; i < keyColumns.length; i++) {
            String header = importData.getHeader(keyColumns[i]);
            if (header != null) {
                selectedModel.addElement(header);
            }
        }
    }

    /**
     * Rebuilds the available list as every template header that is not in the selected model, in
     * header order; e.g. headers [URL, Keyword, Rank] with selected [Keyword] gives [URL, Rank].
     * If the template has no headers, the model is left as it was.
     */
    private void refreshAvailableModel() {
        String headers[] = importData.getHeaders();

        if (headers == null) {
            return;
        }

        availableModel.clear();
        for (int i = 0; i < headers.length; i++) {
            int selectedCount = selectedModel.size();
            boolean headerPresent = false;
            // Linear scan of the selected model that stops at the first equal name.
            for (int s = 0; s < selectedCount && !headerPresent; s++) {
                if (headers[i].equals(selectedModel.getElementAt(s))) {
                    headerPresent = true;
                }
            }
            if (!headerPresent) {
                availableModel.addElement(headers[i]);
            }
        }
    }

    /**
     * Creates the model lazily but refreshes it on every call, so each call re-syncs it with the
     * template and the selected model.
     */
    private DefaultListModel getAvailableModel() {
        if (availableModel == null) {
            availableModel = new DefaultListModel();
        }
        refreshAvailableModel();
        return availableModel;
    }

    private DefaultListModel getSelectedModel() {
        if (selectedModel == null) {
            selectedModel = new DefaultListModel();
        }
        refreshSelectedModel();
        return selectedModel;
    }

    /**
     * One instance is shared by both lists, so a selection change in either list re-evaluates both
     * buttons.
     */
    private ListSelectionListener getSelectionListener() {
        if (selectionListener == null) {
            selectionListener = new SelectionChangeListener();
        }
        return selectionListener;
    }

    /********************** INNER CLASSES **********************************/
    class ColumnMouseListener extends MouseAdapter {

        /**
         * Model that receives a double-clicked item; the clicked list's own model is the source.
         */
        private DefaultListModel targetModel;

        public ColumnMouseListener(DefaultListModel target) {
            targetModel = target;
        }

        public void mousePressed(MouseEvent e) {
            // mousePressed fires on every press, so presses with a click count below 2 are
            // ignored.
            if (e.getClickCount() < 2) {
                return;
            }

            JList list = (JList) e.getSource();
            // locationToIndex returns -1 for an empty list; a click below the last row maps to the
            // nearest row.
            int index = list.locationToIndex(e.getPoint());
            if (index == -1) {
                return;
            }
            DefaultListModel sourceModel = (DefaultListModel) list.getModel();
            Object object = sourceModel.getElementAt(index);

            if (targetModel != null) {
                sourceModel.removeElement(object);
                targetModel.addElement(object);
                // Rebuilding from the headers keeps the available list in header order rather than
                // the order items were appended.
                refreshAvailableModel();
            }
            list.repaint();
        }
    }

    /**
     * Delegates entirely to the default renderer, so each cell shows the value's toString.
     */
    static class ListRender extends DefaultListCellRenderer {

        public ListRender() {
            super();
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            return label;
        }
    }

    class SelectionChangeListener implements ListSelectionListener {

        public void valueChanged(ListSelectionEvent e) {
            // Add is enabled while the available list has a selection, and remove while the
            // selected list has one.
            boolean state = availableList.getSelectedIndex() != -1;
            addButton.setEnabled(state);

            state = selectedList.getSelectedIndex() != -1;
            removeButton.setEnabled(state);
        }
    }

    private class RemoveColumnListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            // The ">" button moves the selected list's current item back to the available side.
            Object object = selectedList.getSelectedValue();
            if (object == null) {
                return;
            }
            // The item is appended and then refreshAvailableModel puts the available list back
            // into header order.
            availableModel.addElement(object);
            selectedModel.removeElement(object);

            refreshAvailableModel();
        }
    }

    private class AddColumnListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            // The "<" button moves the available list's current item to the selected list on the
            // left.
            Object object = availableList.getSelectedValue();
            if (object == null) {
                return;
            }
            // Appended at the end, so the order in which columns are added decides the order of
            // the indices applySelection returns.
            selectedModel.addElement(object);
            availableModel.removeElement(object);

            refreshAvailableModel();
        }
    }
}
