/*
 * Single, final wizard step for a simple keyword category: the user checks queries in a
 * QueryFilterPanel, preselected with the queries the category already matches. getPanel must run
 * before isCompleted, since it creates the filter panel that isCompleted reads. On completion the
 * checked queries become the category's filter items, scoped to the current project.
 */
package com.evdevel.awebrank.ui.keywordscategory;

import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.ui.wizard.WizardStep;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SimpleCategoryPage implements WizardStep{

    /**
     * The owning wizard, which supplies the project, the queries and the category setters.
     */
    private SimpleCategoryWizard category;
    private QueryFilterPanel filterPanel;

    public SimpleCategoryPage(SimpleCategoryWizard category){
        this.category = category;
    }

    public boolean isVisible(){
        return true;
    }

    public LinkList getHelpContext(){
        LinkList list = new LinkList();
        list.addLink(ContextHelpCatalog.getContextHelp("keyword-simple-category", null));
        return list;
    }

    public String getDescription(){
        return UserInterface.GetSimpleResource("kw.categ.new.simple.description");
    }

    public String getHelpText(){
        return null;
    }

    public Icon getIcon(){
        return null;
    }

    public int getMessageType(){
        return 2;
    }

    public String getMessageTitle(){
        return UserInterface.GetSimpleResource("kw.categ.new.simple.notready.title");
    }

    public Object getMessage(){
        return UserInterface.GetSimpleResource("kw.categ.new.simple.notready.message");
    }

    public JPanel getPanel(){
        // Builds a new panel and a new filter panel on each call, so earlier checkbox states are
        // not carried over.
        return buildPanel();
    }

    public String getTitle(){
        return null;
    }

    public void onActivate(){
    }

    public boolean isLastPage(){
        // This step alone makes up the wizard, so it ends the flow.
        return true;
    }

    public boolean isCompleted(){
        
        // filterPanel is set only by buildPanel, so it is null until getPanel has been called.
        ArrayList items = filterPanel.getSelectedFilterItems();
        
        // At least one checked query is required; otherwise nothing is written and the wizard
        // shows the not-ready message.
        boolean result = !(items == null || items.size() == 0);
        if (result){
            // Scoping to the current project also resets the category's project ids to that single
            // project.
            category.setProjectScoped(true);
            category.setFilterItems(items);
            category.setType(0);
        }
        return result;
    }

    public void setActive(boolean value){
    }

    private JPanel buildPanel(){
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        JLabel label = new JLabel(UserInterface.GetSimpleResource("kw.categ.new.simple.text"));
        label.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
        gbc.gridy = 0;
        panel.add(label, gbc);

        if (category.getProject() != null)
            filterPanel = new QueryFilterPanel(category.getProject().GetQueryComparator());
        else filterPanel = new QueryFilterPanel();
        // Queries the category already matches start out checked, so editing an existing category
        // shows its current choice.
        ArrayList selectedQueries = category.getMatchingQueries();
        
        ArrayList queries = category.getQueries();
        filterPanel.setQueriesWithSelection(queries, selectedQueries);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 1;
        gbc.weightx = 1;
        gbc.gridy++;
        panel.add(filterPanel.buildPanel(), gbc);

        return panel;
    }
}
