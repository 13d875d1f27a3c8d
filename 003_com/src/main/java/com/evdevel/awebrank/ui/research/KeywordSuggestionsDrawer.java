/*
 * Drawer entry that embeds the keyword suggestion tool, with its texts taken from the
 * get.keyword.suggestions resource keys.
 */
package com.evdevel.awebrank.ui.research;

import com.evdevel.awebrank.ui.KeywordSuggestTool;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.suite.DrawerItem;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class KeywordSuggestionsDrawer implements DrawerItem {

    private JComponent suggestionsPanel;

    @Override
    public void reset() {
    }

    /**
     * Each call builds a new KeywordSuggestTool and keeps only its content component, replacing
     * any earlier one.
     */
    @Override
    public void activate() {
        suggestionsPanel = new KeywordSuggestTool().getContentComponent();
    }

    /**
     * Returns null until activate has run at least once.
     */
    @Override
    public JComponent getContent() {
        return suggestionsPanel;
    }

    @Override
    public void onShow() {

    }

    @Override
    public String getTitle() {
        return AbstractUserInterface.GetSimpleResource("get.keyword.suggestions");
    }

    @Override
    public String getDescription() {
        return AbstractUserInterface.GetSimpleResource("get.keyword.suggestions.desc");
    }

    @Override
    public String getHeading() {
        return AbstractUserInterface.GetSimpleResource("get.keyword.suggestions.detail");
    }

    @Override
    public ImageIcon getIcon() {
        return AbstractUserInterface.getUiImageIcon("se1-th");
    }
}
