/*
 * Shows a filterable list of the project's queries as checkable items, with select-all and
 * deselect-all buttons. The constructor builds every component around one QueryListModel shared by
 * the JList and the filter pane. setQueriesWithSelection fills a private item list and hands it to
 * the filter pane to load the model. buildPanel lays the components out, and
 * getSelectedFilterItems turns the checked queries into QueryFilterItem objects.
 */
package com.evdevel.awebrank.ui.keywordscategory;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.QueryFilterItem;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.awebrank.ui.QueryComparator;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.awebrank.ui.reportmanager.InputPanel;
import com.evdevel.awebrank.ui.reportmanager.KeywordsPanel;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.FilterPane;
import com.evdevel.util.LocalizedStrings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;

/*
 * This is a graphical interface that enables managing an AbstractListModel including query items
 */
public class QueryFilterPanel{

    static final ResourceBundle bundle = Application.getResourceBundle();

    private JPanel mainPanel;

    protected JButton selectAllButton;
    protected JButton deselectAllButton;
    protected FilterPane filterPane;
    protected CustomScrollPane scrollPane;
    private JList queryList;
    private KeywordsPanel.QueryListModel queryListModel;

    /**
     * Wraps the given QueryComparator; the filter pane uses it to order and match list items.
     */
    private KeywordsPanel.SelectableItemComparator queryFilterHelper;

    /**
     * Master list of all items; the filter pane may show only a subset in the model, but
     * selections are read from here.
     */
    private ArrayList queryItems = new ArrayList();

    /**
     * Creates a new instance of QueryFilterPanel
     */
    public QueryFilterPanel(){
        this(new QueryComparator());
    }

    public QueryFilterPanel(QueryComparator comparator){
        super();
        queryFilterHelper = new KeywordsPanel.SelectableItemComparator(comparator);
        selectAllButton = new JButton(UserInterface.GetSimpleResource("sel.all"));
        deselectAllButton = new JButton(UserInterface.GetSimpleResource("reports.custom.deselect"));
        queryListModel = new KeywordsPanel.QueryListModel();
        queryList = new JList(queryListModel);
        queryList.setCellRenderer(new InputPanel.MyListCellRenderer());
        // Clicks toggle the item's checkbox state instead of relying only on normal list
        // selection.
        queryList.addMouseListener(new KeywordsPanel.CheckBoxClickListener(queryList));

        scrollPane = new CustomScrollPane(queryList);
        // Receives the same model as the JList, so filtering in this pane changes what the list
        // displays.
        filterPane = new KeywordsPanel.FilterQueryComponent(bundle, queryListModel, queryFilterHelper);
        filterPane.SetCustomTooltip(LocalizedStrings.getString(bundle, "query.title"));
        // Starts the filter pane at its first option.
        filterPane.SetSelectedIndex(0);
    }

    /**
     * builds a JPanel that includes all the capabilities that were created in the constructor
     *
     * @return <code>JPanel</code> which represents the QueryFilterPanel
     */
    protected JPanel buildPanel(){
        mainPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridx = 0;
        gbc.gridy = 0;
        // Row 0: the filter pane spans columns 0 to 2 and takes all horizontal growth, while the
        // buttons sit in column 3.
        gbc.gridwidth = 3;
        gbc.insets = new Insets(0, 4, 0, 4);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        mainPanel.add(filterPane, gbc);

        gbc.gridwidth = 1;
        gbc.gridx = 3;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(0,0,0,4);
        gbc.anchor = GridBagConstraints.EAST;
        // Clears the right inset just set, so the button panel ends up with no insets and lines up
        // flush on the right.
        gbc.insets.right = 0;
        mainPanel.add(buildButtonPanel(), gbc);

        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weightx = 1;
        // Row 1: the list spans all four columns and receives the vertical growth.
        gbc.weighty = 2;
        gbc.gridwidth = 4;
        gbc.fill = GridBagConstraints.BOTH;
        mainPanel.add(scrollPane, gbc);
        return mainPanel;
    }

    private JPanel buildButtonPanel(){
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        // Listeners are attached each time this runs, so calling buildPanel twice would run select
        // and deselect twice per click.
        selectAllButton.addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent ev){
                        selectAll(queryListModel);
                        // The items change in place and no model event is fired here, so the list
                        // is repainted to show the new checkbox states.
                        queryList.repaint();
                    }
                });
        gbc.gridx = 0;
        gbc.gridy = 0;
        buttonPanel.add(selectAllButton, gbc);

        deselectAllButton.addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent ev){
                        deselectAll(queryListModel);
                        queryList.repaint();
                    }
                });
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.insets = new Insets(0,4,0,0);
        buttonPanel.add(deselectAllButton, gbc);

        return buttonPanel;
    }

    protected void selectAll(AbstractListModel listModel){
        // Covers only the elements currently in the model, so after filtering, hidden items keep
        // their state; every element must be an InputPanel.SelectableItem.
        for (int i = 0; i < listModel.getSize(); i++){
            ((InputPanel.SelectableItem)listModel.getElementAt(i)).setSelected(true);
        }
    }

    protected void deselectAll(AbstractListModel listModel){
        for (int i = 0; i < listModel.getSize(); i++){
            ((InputPanel.SelectableItem)listModel.getElementAt(i)).setSelected(false);
        }
    }

    public void setQueries(Collection queries){
        setQueriesWithSelection(queries, null);
    }

    public void setQueriesWithSelection(Collection queries, Collection selectedQueries){
        // queryItems is created at declaration and never set to null in this class, so in practice
        // the old items are cleared.
        if (queryItems == null)
            queryItems = new ArrayList();
        else
            queryItems.clear();

        if (queries != null){
            for (java.util.Iterator it = queries.iterator(); it.hasNext();){
                Query q = (Query)it.next();
                if (q == null)
                    continue;

                // Selection uses Collection.contains, so it depends on Query equality; a null
                // selection leaves every item unchecked.
                queryItems.add(new InputPanel.SelectableItem(q, (selectedQueries != null) ? selectedQueries.contains(q) : false, q.GetColor()));
            }
        }
        ((KeywordsPanel.FilterQueryComponent)filterPane).FillQueriesListDataModel(queryItems);
    }

    public ArrayList getSelectedFilterItems(){
        ArrayList fi = new ArrayList();
        // Walks the master list, so a checked query counts even if the current filter hides it;
        // with no checked items an empty list is returned.
        for (Iterator it = queryItems.iterator(); it.hasNext();){
            InputPanel.SelectableItem sq = (InputPanel.SelectableItem)it.next();
            if (sq.getSelected()){
                Query q = (Query)sq.getValue();
                // Only the trimmed query name is carried into the filter item, e.g. " seo tools "
                // becomes "seo tools".
                QueryFilterItem qfi = new QueryFilterItem(0, q.GetName().trim(), false, 2);
                fi.add(qfi);
            }
        }
        return fi;
    }
}
