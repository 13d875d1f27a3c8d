/*
 * Renders the nodes of a search-engine tree by the label of each node. A label that parses as an
 * integer is treated as an engine id and turned into a name through SearchEngineRegistry. That
 * name then picks the icon, and sometimes the text. The node labelled "Search Engines" keeps the
 * plain rendering from the superclass.
 */
package com.evdevel.awebrank.ui.reports.inputpanels;

import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.ui.UITreeNode;
import com.evdevel.util.IntegerUtils;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class SEListRenderer extends DefaultTreeCellRenderer {

    @Override
    public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean sel, final boolean expanded, final boolean leaf, final int row,
            final boolean hasFocus) {
        
        // Sets the selection colors and the default text and icon on this label. This is needed
        // because the method returns this.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        
        // The cast has no check, so every value in the tree must be a UITreeNode.
        String strValue = ((UITreeNode)value).getLabel();
        Integer value2 = null;
        boolean isInteger = true;
        
        try {
            value2 = IntegerUtils.parseInt(strValue);
        } catch (NumberFormatException ex) {
            isInteger = false;
        }
        
        Object icon = null;
        if (isInteger) {
            strValue = SearchEngineRegistry.getInstance().getNameById(value2);
        }
        
        if (strValue.equals("Search Engines")) return this;
        
        SearchEngineRegistry reg = SearchEngineRegistry.getInstance();
        ISearchEngine se = reg.getEngine(strValue);
        
        // An exact registry match sets both icon and display text. A match found by name sets only
        // the icon, keeping the text from the superclass.
        if (se != null) {
            
            setIcon(se.GetImage(strValue));
            setText(se.GetDisplayName(strValue));
            
        } else {
        
            se = reg.findEngineByName(strValue);
            // Retried with a leading space, so a label stored as " Name" is still found.
            if (se == null) se = reg.findEngineByName(" " + strValue);
            
            if (se != null) setIcon(se.GetImage(null));
            else setIcon(null);
        }
        
        // Adds 1 pixel of padding above and below and 3 pixels on each side.
        setBorder(BorderFactory.createCompoundBorder(null, BorderFactory.createEmptyBorder(1, 3, 1, 3)));

        return this;
    }
}
