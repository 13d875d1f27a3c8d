/*
 * Drawer entry that embeds the API research tool. activate builds a KeywordAPIResearchTool for the
 * application's current project and keeps its content pane, which getContent then returns. The
 * title, description, heading and icon come from UI resources.
 */
package com.evdevel.awebrank.ui.research;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.ui.keywordresearch.KeywordAPIResearchTool;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.suite.DrawerItem;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class ApiResearchDrawer implements DrawerItem {

    private JComponent contentPane;

    @Override
    public void reset() {
    }

    @Override
    public void activate() {
        // Each call builds a new tool, whose constructor also shows its own frame. Before the
        // first call, getContent returns null.
        contentPane =(JComponent) new KeywordAPIResearchTool(Application.GetProject()).getContentPane();
    }

    @Override
    public JComponent getContent() {
        return contentPane;
    }

    @Override
    public void onShow() {

    }

    @Override
    public String getTitle() {
        return AbstractUserInterface.GetSimpleResource("get.keyword.api.suggestions");
    }

    @Override
    public String getDescription() {
        return AbstractUserInterface.GetSimpleResource("get.keyword.api.suggestions.desc");
    }

    @Override
    public String getHeading() {
        return AbstractUserInterface.GetSimpleResource("get.keyword.api.suggestions.detail");
    }

    @Override
    public ImageIcon getIcon() {
        return AbstractUserInterface.getUiImageIcon("se1-th");
    }
}
