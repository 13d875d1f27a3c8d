/*
 * Adds the text typed into an editable combo box as a new item when an action fires. Blank or
 * already-listed text is ignored. In single-item mode a non-empty box shows a warning dialog
 * instead. Otherwise the box is emptied and refilled from the current item list with the trimmed
 * text added.
 */
package com.evdevel.util;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

public class ComboAddItemListener implements ActionListener {
    private JComboBox comboBox;
    /**
     * Stays false when the one-argument constructor is used, so the box then accepts any number of
     * items.
     */
    private boolean singleItemOnly;

    /**
     * @param comboBox the listener's parent combo box
     */
    public ComboAddItemListener(JComboBox comboBox) {
        this.comboBox = comboBox;
    }

    /**
     *
     * @param comboBox the parent combo box
     * @param singleItemOnly only a single item can be in the combo box
     */
    public ComboAddItemListener(JComboBox comboBox, boolean singleItemOnly){
        this(comboBox);
        this.singleItemOnly = singleItemOnly;
    }

    public void actionPerformed(ActionEvent e){
        // The cast expects the combo to be editable with an editor that holds a String; any other
        // editor item type throws ClassCastException here.
        String typed = (String) comboBox.getEditor().getItem();
        if(typed != null && typed.trim().length() != 0){
            typed = typed.trim();
            ArrayList strings = ComboEdit.GetComboContent(comboBox);
            // The duplicate check uses the trimmed text, so "abc " counts as already present when
            // "abc" is listed.
            if(strings.contains(typed)){
                return;
            }
            if(singleItemOnly && comboBox.getItemCount() > 0) {
                JOptionPane.showMessageDialog(AbstractUserInterface.getMainFrame(),
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "multiple.api.not.available"),
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "warning"),
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
            strings.add(typed);
            // The box is rebuilt from the list rather than having one item appended, so its
            // contents are the earlier items followed by the new text.
            comboBox.removeAllItems();
            ComboEdit.AddItemsToCombo(strings, comboBox);
            comboBox.repaint();
        }
    }
}
