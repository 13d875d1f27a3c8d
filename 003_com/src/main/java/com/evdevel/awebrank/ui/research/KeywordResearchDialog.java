/*
 * Builds and shows a modal research dialog with two tabbed categories, each filled with drawer
 * items and sized 800 by 600 over the main frame.
 */
package com.evdevel.awebrank.ui.research;

import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.suite.TabbedCategory;
import com.evdevel.ui.suite.TabbedPane;

import javax.swing.JDialog;

public class KeywordResearchDialog {

    private TabbedPane tabbedPane = new TabbedPane();
    private JDialog dialog;

    /**
     * The dialog is modal, so setVisible blocks and the constructor returns only after the dialog
     * is closed.
     */
    public KeywordResearchDialog() {

        // The keyword research category gets four drawers, in the order they are listed.
        TabbedCategory keywordResearchCategory = new TabbedCategory(AbstractUserInterface.GetSimpleResource("keyword.research.title"));
        keywordResearchCategory.AddDrawerPanel(new KeywordSuggestionsDrawer());
        keywordResearchCategory.AddDrawerPanel(new ApiResearchDrawer());
        keywordResearchCategory.AddDrawerPanel(new ImportKeywordsDrawer());
        keywordResearchCategory.AddDrawerPanel(new TextAnalysisDrawer());

        tabbedPane.AddTab(keywordResearchCategory.GetCategoryName(), AbstractUserInterface.getUiImageIcon("application-awr"), AbstractUserInterface.getUiImageIcon("app-selected-awr"), AbstractUserInterface.getUiImageIcon("app-mouse-over-awr"), keywordResearchCategory);


        // The competition category reuses the suggestion and API drawer types, but with new
        // instances that are added after its tab is registered.
        TabbedCategory competitionResearchCategory = new TabbedCategory(AbstractUserInterface.GetSimpleResource("competition.research.title"));
        tabbedPane.AddTab(competitionResearchCategory.GetCategoryName(), AbstractUserInterface.getUiImageIcon("application-awr"), AbstractUserInterface.getUiImageIcon("app-selected-awr"), AbstractUserInterface.getUiImageIcon("app-mouse-over-awr"), competitionResearchCategory);
        competitionResearchCategory.AddDrawerPanel(new KeywordSuggestionsDrawer());
        competitionResearchCategory.AddDrawerPanel(new ApiResearchDrawer());


        // The dialog is owned by the main frame, and the tabbed pane is its whole content.
        dialog = new JDialog(AbstractUserInterface.getMainFrame(), "Test", true);
        dialog.setContentPane(tabbedPane);
        dialog.setSize(800, 600);
        dialog.setLocationRelativeTo(AbstractUserInterface.getMainFrame());
        dialog.setVisible(true);

    }
}
