/*
 * Wraps a KeywordRowsPanel that edits keyword rows, building a panel in which that panel's scroll
 * pane fills the whole area. The count and the resulting filter items are read back from the same
 * rows panel.
 */
package com.evdevel.awebrank.ui.keywordscategory;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.ui.keywordscategory.rows.KeywordRowsPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JPanel;

public class KeywordsCategoryPanel{
    static final ResourceBundle bundle = Application.getResourceBundle();


    private JPanel panel;
    private KeywordRowsPanel queryPage;

    public KeywordsCategoryPanel(ArrayList queries, ArrayList filterItems){
        // KeywordRowsPanel takes the filter items first and the queries second, the reverse of
        // this constructor's order.
        queryPage = new KeywordRowsPanel(filterItems, queries);
    }

    public JPanel createPanel(){
        panel = new JPanel(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;
        // Nonzero weights on the single cell let the scroll pane take all extra space when the
        // panel is resized.
        gbc.weighty = 1;
        gbc.weightx = 1;

        panel.add(queryPage.createScrollPane(), gbc);
        return panel;
    }

    public int getQueryCount(){
        // Passes on whatever number KeywordRowsPanel.validateKeyword reports.
        return queryPage.validateKeyword();
    }


    public ArrayList getQueries(){
        return queryPage.getFilterItems();
    }
}
