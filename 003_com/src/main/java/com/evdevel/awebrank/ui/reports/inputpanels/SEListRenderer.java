/*
 * Renders search-engine tree nodes. A node's display string is either a numeric sub-engine ID,
 * which SearchEngineRegistry turns into a sub-engine name, or a name as is. A name that matches a
 * sub-engine gets that engine's icon for it and the registry's display name. Otherwise, an engine
 * matched by name, tried as is and then with a leading blank, gives just its icon. A row with no
 * match shows no icon. A row that resolves to "Search Engines" keeps the plain default rendering.
 */
package com.evdevel.awebrank.ui.reports.inputpanels;

import com.evdevel.awebrank.SearchEngineRegistry;
import com.evdevel.awebrank.searchengine.ISearchEngine;
import com.evdevel.ui.InputTreeNode;

import java.awt.Component;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Class SEListRenderer - List renderer class responsible with the search engines lists rendering
 */
@SuppressWarnings("serial")
public class SEListRenderer extends DefaultTreeCellRenderer
{

    /**
     * Overriden to render the icons and do some other formatting to the rows in the tree.
     */
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                                                  boolean expanded, boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        // The cast assumes every node is an InputTreeNode.
        String searchRenderName = ((InputTreeNode) value).GetDisplayString();

        Integer engineID = null;
        boolean res = true;

        try
        {
            // For example, "12" becomes ID 12 and is looked up below; a non-numeric name throws
            // NumberFormatException and is used as it stands.
            engineID = Integer.valueOf(searchRenderName);
        }
        catch (NumberFormatException e)
        {
            res = false;
        }

        Image img = null;
        Icon icon = null;

        if (res)
        {
            searchRenderName = SearchEngineRegistry.getInstance().getSubEngineName(engineID);
        }
        // A null name becomes empty so that the string comparisons and lookups below receive a
        // string.
        if(searchRenderName == null) searchRenderName = "";
        // Returns before any icon or border change, so this row looks exactly as the superclass
        // drew it.
        if(searchRenderName.equals("Search Engines")) {
            return this;
        }

        SearchEngineRegistry engineTable = SearchEngineRegistry.getInstance();
        ISearchEngine engine = engineTable.getEngineBySubName(searchRenderName);
        if (engine != null)
        {
            icon = engine.GetImage(searchRenderName);
            String displayName = engineTable.getDisplayName(searchRenderName);
            this.setIcon(icon);
            // Only this branch replaces the text; in the others the text set by the superclass
            // stays, which may still be the numeric ID.
            this.setText(displayName);
        }
        else
        {
            // If no sub-engine matches, the name is looked up as a whole engine, and that engine's
            // icon is fetched without a sub-engine name.
            engine = engineTable.getEngineByName(searchRenderName);
            if (engine == null)
            {
                // retry with a leading blank
                engine = engineTable.getEngineByName(" " + searchRenderName);
            }
            if (engine != null)
            {
                icon = engine.GetImage(null);
                this.setIcon(icon);
            }
            else
            {
                setIcon(null);
            }
        }

        // Adds padding of 1 pixel top and bottom and 3 pixels left and right around every row
        // except the early return above.
        this.setBorder(BorderFactory.createCompoundBorder(null, BorderFactory.createEmptyBorder(1, 3, 1, 3)));

        return this;
    }

}
