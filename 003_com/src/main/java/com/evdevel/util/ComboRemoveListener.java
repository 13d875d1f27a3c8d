package com.evdevel.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JTextField;

public class ComboRemoveListener implements ActionListener{

    private JComboBox combo;

    public ComboRemoveListener(JComboBox comboBox) {
        combo = comboBox;
    }

    public void actionPerformed(ActionEvent e) {

        // Reads the editor text rather than the selected item, so whatever is shown in the field
        // is what gets removed.
        String wordToRemove = (String) combo.getEditor().getItem();
        if(wordToRemove == null || wordToRemove.trim().length()==0)
            return;
        wordToRemove=wordToRemove.trim();

        //obtin cuvintele cheie actuale
        ArrayList cuvinteCheie = ComboEdit.GetComboContent(combo);
        cuvinteCheie.remove(wordToRemove); //sterg cuv cheie
        combo.removeAllItems(); //sterg entries vechi de combo
        ComboEdit.AddItemsToCombo(cuvinteCheie, combo); //pun la loc lista

        // After the last keyword is removed, the editor is blanked so the removed word no longer
        // shows.
        if (cuvinteCheie.size() == 0)
            //daca noua lista e vida, reset UI
            ((JTextField)combo.getEditor().getEditorComponent()).setText("");
        combo.repaint(); //update combo
    }

}
