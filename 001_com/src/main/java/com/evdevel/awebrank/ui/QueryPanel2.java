/*
 * Shows the project's active queries as a sorted, single-selection list. The list has a title bar,
 * an edit button that opens the project wizard, and a right-click menu to add, remove or
 * deactivate queries or to swap panels. Settling on a row copies its name into the project as the
 * selected query. Add, remove and deactivate each change both the project and the list model, then
 * save the project. The panel registers as a project observer, and onProjectClosed rebuilds the
 * list and restores the last selected query from user preferences.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.project.ProjectListener;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.FileUtils;
import com.evdevel.util.Md5Util;
import com.evdevel.util.SingleBevelBorder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class QueryPanel2 implements ProjectListener, ListSelectionListener
{
    private final UserInterface ui;
    private Project project;
    private JFrame frame;
    private final Logger logger;
     
    private final JPanel panel;
    /**
     * Holds query names as Strings, not Query objects, and every action maps rows back to the
     * project by name. Names must therefore be unique, which AddQueryAction checks before
     * inserting.
     */
    private final DefaultListModel model;
    private final JList list;
    /**
     * Stays null until getPopupMenu builds it on the first popup trigger.
     */
    private JPopupMenu popupMenu = null;

    /**
     * These actions are created lazily by their getters and then reused, so enabling or disabling
     * one affects every menu item bound to it.
     */
    private Action addAction = null;
    private Action swapAction = null;
    private Action removeAction = null;

    private final ResourceBundle bundle;

    /**
     * Checks both press and release because platforms differ in which mouse event is the popup
     * trigger. The row under the pointer is selected first, so the menu acts on that row.
     */
    private static class PopupListener extends MouseAdapter
    {
        
        private final QueryPanel2 queryPanel;

        private PopupListener(QueryPanel2 queryPanel)
        {
            this.queryPanel = queryPanel;
        }

        public void mousePressed(MouseEvent e)
        {
            showPopupIfTriggered(e);
        }

        public void mouseReleased(MouseEvent e)
        {
            showPopupIfTriggered(e);
        }

        private void showPopupIfTriggered(MouseEvent e)
        {
            if (e.isPopupTrigger())
            {
                // locationToIndex returns the nearest row, so a right-click below the last row
                // selects the last row.
                int index = queryPanel.list.locationToIndex(e.getPoint());
                queryPanel.list.setSelectedIndex(index);
                queryPanel.getPopupMenu().show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    public QueryPanel2(UserInterface ui, Project project, JFrame frame, ResourceBundle bundle)
    {
        this.ui = ui;
        this.project = project;
        this.frame = frame;
        this.bundle = bundle;
        // The second argument names the logger's resource bundle after the UserInterface class, so
        // logged message keys are looked up there.
        logger = Logger.getLogger(this.getClass().getName(), ui.getClass().getName());
        
        model = new DefaultListModel();
        list = new JList(model);
        list.setCellRenderer(new QueryCellRenderer(this));
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        panel = new JPanel();        
        panel.setLayout(new BorderLayout());
        
        JScrollPane scrollPane = new JScrollPane(list);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        
        JPanel titlePanel = new JPanel();
        titlePanel.setLayout(new BorderLayout());
                        
        JLabel title = new JLabel(this.bundle.getString("query.title"));
        CompoundBorder b = BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(), 
    			BorderFactory.createEmptyBorder(3, 5, 3, 3));
    	title.setBorder(b);
    	titlePanel.add(title, BorderLayout.CENTER);

    	// Loaded through the system class loader, so the path is relative to the classpath root.
    	URL pickURL = ClassLoader.getSystemResource("com/evdevel/awebrank/ui/pick.png");
    	JButton pick = new JButton(new ImageIcon(pickURL));
		b = BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(), 
    			BorderFactory.createEmptyBorder(0, 2, 0, 2));
		pick.setBorder(b);
		pick.setFocusable(false);
    	pick.setToolTipText(this.bundle.getString("prj.editqueries"));
    	pick.addActionListener(new ActionListener()
    	{
			public void actionPerformed(ActionEvent arg0) 
			{
				// A new wizard is built on every click from the current project field, so it
				// always edits the project held at that moment.
				ProjectWizard wizard = new ProjectWizard(QueryPanel2.this.project, QueryPanel2.this.ui, 
						QueryPanel2.this.bundle, logger);
				wizard.showQueries(QueryPanel2.this.ui.getFrame());
			}
    	});    	
    	titlePanel.add(pick, BorderLayout.EAST);
    	
        panel.add(titlePanel, BorderLayout.NORTH);
        panel.add(scrollPane, BorderLayout.CENTER);

        PopupListener popupListener = new PopupListener(this);
        list.addMouseListener(popupListener);
        // The selection listener is attached before onProjectClosed below, so the initial
        // selection made there also passes through valueChanged and enables the remove action.
        list.addListSelectionListener(this);
        
        // Fills the list and restores the selection once at construction, before registering for
        // later project events.
        onProjectClosed(project);
        this.project.AddProjectObserver(this);
    }

    public JPanel getPanel()
    {
        return panel;
    }

    public Action getSwapAction()
    {
        if (swapAction == null)
        {
            swapAction = new SwapPanelsAction(this);
        }
        return swapAction;
    }

    public Action getAddAction()
    {
        if (addAction == null)
        {
            addAction = new AddQueryAction(this);
        }
        return addAction;
    }

    public Action getRemoveAction()
    {
        if (removeAction == null)
        {
            removeAction = new RemoveQueryAction(this);
        }

        return removeAction;
    }

    public JPopupMenu getPopupMenu()
    {
        if (popupMenu == null)
        {
            popupMenu = new JPopupMenu();
            
            // Add, remove and swap items share the cached actions from the getters, while the
            // deactivate action is created only here.
            final JMenuItem addMenu = new JMenuItem(getAddAction());
            popupMenu.add(addMenu);
            final JMenuItem removeMenu = new JMenuItem(getRemoveAction());
            popupMenu.add(removeMenu);
            popupMenu.addSeparator();
            
            final JMenuItem inactiveMenu = new JMenuItem(new DeactivateQueryAction(this));
            popupMenu.add(inactiveMenu);
            popupMenu.addSeparator();
            
            final JMenuItem toolMenu = new JMenuItem(getSwapAction());
            popupMenu.add(toolMenu);
        }
        return popupMenu;
    }

    public void valueChanged(ListSelectionEvent evt)
    {
        // Ignores the intermediate events fired while a selection is being dragged and reacts once
        // it settles.
        if (evt.getValueIsAdjusting())
        {
            return;
        }

        JList list = (JList) evt.getSource();
        // Remove is enabled only while a row is selected. Clearing the selection leaves the
        // project's selected query as it was.
        if (list.isSelectionEmpty())
        {
            getRemoveAction().setEnabled(false);
        }
        else
        {
            int index = list.getSelectedIndex();
            // The model holds only Strings, so the cast always succeeds. The project resolves the
            // name to its Query.
            String queryName = (String) model.get(index);

            project.SetSelectedQuery(queryName);
            getRemoveAction().setEnabled(true);
        }
    }

    private static class SwapPanelsAction extends AbstractAction
    {
        private final QueryPanel2 queryPanel;

        public SwapPanelsAction(QueryPanel2 queryPanel)
        {
            this.queryPanel = queryPanel;
            putValue(Action.NAME, LocalizedStrings.format(queryPanel.bundle, "swappanels.menu"));
        }

        public void actionPerformed(ActionEvent evt)
        {
            queryPanel.ui.SwapPanels();
        }
    }

    /**
     * Moves the project's selected query from the active list to the inactive list, then saves.
     * Its row is removed from the list model and the first remaining row is selected.
     */
    static class DeactivateQueryAction extends AbstractAction
    {
        private final QueryPanel2 queryPanel;

        DeactivateQueryAction(QueryPanel2 queryPanel)
        {
            this.queryPanel = queryPanel;
            putValue(Action.NAME, LocalizedStrings.format(queryPanel.bundle, "se.inactive"));
        }

        public void actionPerformed(ActionEvent evt)
        {
            // Acts on the project's selected query rather than the list selection. Without one the
            // action does nothing and nothing is saved.
            Query querytoInactive = queryPanel.project.GetSelectedQuery();
            if (querytoInactive == null)
            {
                return;
            }
            
            ArrayList<Query> queries = queryPanel.project.GetQueries();
            queries.remove(querytoInactive);
            
            ArrayList<Query> inactiveQueries = queryPanel.project.GetInactiveQueries();
            inactiveQueries.add(querytoInactive);
            queryPanel.model.removeElement(querytoInactive.GetName());
            
            // Selecting row 0 also fires valueChanged, which sets the same project selection a
            // second time.
            if (queryPanel.project.GetQueries().size() == 0)
            {
            	queryPanel.project.SetSelectedQuery(null);
            }
            else if (queryPanel.model.getSize() > 0)
            {
                queryPanel.list.setSelectedIndex(0);
                queryPanel.project.SetSelectedQuery((String) queryPanel.model.get(0));
            }
            // Passes the UI's currently selected report to SaveSelected before SaveProject writes
            // the project.
            String selectedReport = queryPanel.ui.GetSelectedReport();
            queryPanel.project.SaveSelected(selectedReport);
            queryPanel.project.SaveProject();            
        }
    }

    private static class AddQueryAction extends AbstractAction
    {
        private final QueryPanel2 queryPanel;

        public AddQueryAction(QueryPanel2 queryPanel)
        {
            this.queryPanel = queryPanel;
            putValue(Action.NAME, LocalizedStrings.format(queryPanel.bundle, "addquery.menu"));
        }

        public void actionPerformed(ActionEvent evt)
        {
        	String query = JOptionPane.showInputDialog(null, 
        			LocalizedStrings.format(queryPanel.bundle, "addquery.text"), 
                    LocalizedStrings.format(queryPanel.bundle, "addquery.title"), 
                    JOptionPane.PLAIN_MESSAGE);

        	// Cancel yields null. Both null and empty input return without touching the project.
        	if (query == null || query.length() == 0)
        	{
        		return;
        	}
        	
            // DefaultListModel.contains compares with equals, so the check is case-sensitive:
            // "Shoes" and "shoes" may both exist.
            if (queryPanel.model.contains(query))
            {
                JOptionPane.showMessageDialog(null, queryPanel.bundle.getString("addquery.exists"), 
                		queryPanel.bundle.getString("addurl.err"), JOptionPane.ERROR_MESSAGE);
                return;
            }
                    	
            // Selection and size are read before the model changes, so the insert position comes
            // from the old list.
            int selection = queryPanel.list.getSelectedIndex();
            int size = queryPanel.model.getSize();
            
            queryPanel.project.AddQuery(query);

            // The new query goes right after the selected row. With 4 rows and nothing or row 3
            // selected, it is appended at index 4 and index 4 is selected; with row 1 selected it
            // is inserted at index 2. Selecting it fires valueChanged, making it the project's
            // selected query.
            if (selection == -1 || selection + 1 == size)
            {
                queryPanel.model.addElement(query);

                queryPanel.list.setSelectedIndex(size);
            }
            else
            {
                queryPanel.model.insertElementAt(query, selection + 1);

                queryPanel.list.setSelectedIndex(selection + 1);
            }
            queryPanel.project.SaveProject();
        }
    }

    private static class RemoveQueryAction extends AbstractAction
    {
        private final QueryPanel2 queryPanel;

        public RemoveQueryAction(QueryPanel2 queryPanel)
        {
            this.queryPanel = queryPanel;
            putValue(Action.NAME, LocalizedStrings.format(queryPanel.bundle, "remquery.menu"));
        }

        public void actionPerformed(ActionEvent evt)
        {
            if (queryPanel.list.isSelectionEmpty())
            {
                return;
            }
            int option = JOptionPane.showConfirmDialog(queryPanel.frame, 
            		LocalizedStrings.format(queryPanel.bundle, "remquery.warning"), 
                    LocalizedStrings.format(queryPanel.bundle, "remquery.title"), 
                    JOptionPane.YES_NO_OPTION);
            if (option != JOptionPane.YES_OPTION)
            {
                return;
            }
            // A row is selected here, since an empty selection returns before the prompt.
            int selection = queryPanel.list.getSelectedIndex();
            String queryName = (String) queryPanel.model.get(selection);

            // Removes by name from the project and by index from the model, then deletes the
            // query's stored data.
            queryPanel.project.RemoveQuery(queryName);
            queryPanel.model.remove(selection);
            
            
            StringBuffer buffer = new StringBuffer();
            // The data folder is <application folder>/data/<project name>. Directories under it
            // named with Md5Util.hash of the query name are deleted.
            buffer.append(Application.GetApplicationFolder() + "/data/" + queryPanel.project.GetName());

            FileUtils.deleteDirectoriesNamed(new File(buffer.toString()), Md5Util.hash(queryName));
            
            // When rows remain, the same index is reselected so the following row takes the
            // removed one's place. If the last row was removed the index steps back one: removing
            // c at index 2 from a, b, c leaves size 2, so b at index 1 is selected.
            if (queryPanel.model.getSize() == 0)
            {
                queryPanel.getRemoveAction().setEnabled(false);
            }
            else
            {
                queryPanel.getRemoveAction().setEnabled(true);

                if (selection == queryPanel.model.getSize())
                {
                    selection--;
                }

                queryPanel.list.setSelectedIndex(selection);
            }
            queryPanel.project.SaveProject();
        }
    }

    /**
     * Pads each row by 1 pixel vertically and 3 horizontally. Setting the border after the super
     * call replaces the border the default renderer chose, including its focus border.
     */
    static class QueryCellRenderer extends DefaultListCellRenderer
    {
        private final QueryPanel2 queryPanel;

        QueryCellRenderer(QueryPanel2 queryPanel)
        {
            this.queryPanel = queryPanel;
        }

        public Component getListCellRendererComponent(JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus)
        {
            Component component = super.getListCellRendererComponent(list, value, index, isSelected,
                    cellHasFocus);

            CompoundBorder compoundBorder = BorderFactory.createCompoundBorder(null,
                    BorderFactory.createEmptyBorder(1, 3, 1, 3));

            setBorder(compoundBorder);

            return component;
        }
    }

	public void onProjectCreated(Project project)
	{		
	}

	/**
	 * Reads queries from this.project rather than the argument and rebuilds the model in sorted
	 * order. The selection becomes the "Last Query" stored for the project if it is still listed,
	 * else the first row, or none when the list is empty.
	 */
	public void onProjectClosed(Project project)
	{
		ArrayList queries = this.project.GetQueries();
    	ArrayList<String> orderQueries = new ArrayList<String>(queries.size());
		Iterator it = queries.iterator();
		while (it.hasNext())
    	{
    		Query query = (Query)it.next();
    		orderQueries.add(query.GetName());
    	}
		// Natural String order, so uppercase names sort before lowercase ones.
		Collections.sort(orderQueries);
    		
    	// Clearing the model also drops the list selection, which disables the remove action
    	// through valueChanged.
    	model.clear();
		it = orderQueries.iterator();
		while (it.hasNext())
    	{
    		model.addElement((String)it.next());
    	}
    		
    	if (model.size() == 0)
    	{
    		this.project.SetSelectedQuery(null);
    	}
    	else
    	{
    		boolean selected = false;
    		try
    		{
    			// Preferences sit under the node for the project class's package, in a child named
    			// after the project. nodeExists avoids creating an empty node when nothing was
    			// ever saved.
    			Preferences prefs = Preferences.userNodeForPackage(this.project.getClass());	
            	if (prefs.nodeExists(this.project.GetName()))
                { 
            		Preferences preferences = prefs.node(this.project.GetName());
	            	String lastQuery = preferences.get("Last Query", null);
	            	if (lastQuery != null)
	            	{
	            		int index = model.indexOf(lastQuery);
	            		if (index != -1)
	            		{
	            			list.setSelectedIndex(index);
	            			this.project.SetSelectedQuery(lastQuery);
	            			selected = true;
	            		}
	            	}
	            	if (!selected && model.size() > 0)
	        		{
	
	        			list.setSelectedIndex(0);
	        			this.project.SetSelectedQuery((String)model.get(0));
	        		}
                }
                else if (model.size() > 0)
                {
            		list.setSelectedIndex(0);
            		this.project.SetSelectedQuery((String)model.get(0));
            		
                }
            	else 
            	{
            		this.project.SetSelectedQuery(null);
            	}
    		}
			catch (BackingStoreException e)
			{
				// If the preferences store cannot be read, the error is logged and this method
				// leaves the list without a selection.
				logger.log(Level.SEVERE, "Unable to read user preferences!", e);  
			}
    	}
		
	}

	public void onProjectChanged(Project project) 
	{		
	}

	public void onProjectPathChanged(Project project, String path) 
	{		
	}
	
	public void onQueryChanged(Project project, Query query)
	{		
	}
	
	public void onListChanged(Project project, ArrayList lst)
	{		
	}

}
