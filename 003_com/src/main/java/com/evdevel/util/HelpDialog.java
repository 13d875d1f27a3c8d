package com.evdevel.util;

import com.evdevel.AbstractApplication;
import com.evdevel.settings.Settings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.help.BadIDException;
import javax.help.DefaultHelpBroker;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.help.JHelp;
import javax.help.JHelpTOCNavigator;
import javax.help.Map;
import javax.help.TOCItem;
import javax.help.WindowPresentation;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * A wrapper for a Help viewer as provided by Sun's Java Help system
 */
public class HelpDialog
{
    /**
     * These four keys are shared by restoreLayout, savePreferences and saveSettings, so the names
     * must stay identical.
     */
    public static final String dimensionWidthKey = "HelpBrokerDimensionWidth";

    public static final String dimensionHeightKey = "HelpBrokerDimensionHeight";

    public static final String xKey = "HelpBrokerX";

    public static final String yKey = "HelpBrokerY";
    
    /**
     * Static cache: once found, every HelpDialog reuses it, and findIndexId stops searching.
     */
    public static String indexId;

    private HelpSet helpSet;
    private ResourceBundle bundle;

    private HelpBroker helpBroker; // the help viewer

    public HelpDialog(Settings app, ResourceBundle str) throws Exception
    {
        bundle = str;
        restoreLayout(app);
    }

    public void restoreLayout(Settings app)
    {
        // Builds the help set and broker before any size or location is applied. Without a help
        // set there is no broker, and the layout is left unset.
        initialize();
        if (helpBroker == null)
            return;

        Settings prefs = app;

        // set the size and position of the help viewer
        int width = prefs.getInt(dimensionWidthKey, 0);
        int height = prefs.getInt(dimensionHeightKey, 0);
        // Integer.MIN_VALUE means no position stored. It cannot be confused with a real coordinate
        // or with the -1 that getX and getY save.
        int x = prefs.getInt(xKey, Integer.MIN_VALUE);
        int y = prefs.getInt(yKey, Integer.MIN_VALUE);

        try
        {
            // Opens the viewer on the index topic. A null or unknown id is logged, and layout
            // restoration continues.
            helpBroker.setCurrentID(indexId);
        }
        catch (BadIDException e)
        {
            AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(bundle, "help.itemnotfound"), e);
        }

        Dimension d = null;

        // Use the last recorded dimension
        if (width > 0 && height > 0)
            d = new Dimension(width, height);
        else
        {
            // Use the screen size, 40 pixels less in height
            d = Toolkit.getDefaultToolkit().getScreenSize();
            // An example: a 1080 pixel screen gives a 1040 pixel high viewer when no size is
            // stored.
            d.height -= 40;
        }

        helpBroker.setSize(d);

        // If both x and y are recorded
        if (x != Integer.MIN_VALUE && y != Integer.MIN_VALUE)
        {
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize(); //get the max values
            // make sure the dialog is in the screen
            if (x < 0 || x >= screenSize.width - 40)
                x = 0;
            if (y < 0 || y >= screenSize.height - 40)
                y = 0;
            helpBroker.setLocation(new Point(x, y));
        }
        else
            helpBroker.setLocation(new Point(0, 0));
    }

    /**
     * Show a certain topic in the help
     * @param id
     * @throws Exception
     */
    public void showTopic(String id) throws Exception
    {
        if (id == null)
            return;

        if (helpBroker == null)
            return;

        try
        {
            helpBroker.setCurrentID(id);
        }
        catch (BadIDException e)
        {
            AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(bundle, "help.itemnotfound"), e);
        }
    }

    public void enableButtonHelp(String id, JButton button) throws Exception
    {
        if (id == null || button == null)
            return;

        if (helpBroker == null)
            return;

        try
        {
            helpBroker.enableHelpOnButton(button, id, helpBroker.getHelpSet());
        }
        catch (BadIDException e)
        {
            AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(bundle, "help.itemnotfound"), e);
        }
    }

    /**
     * Query the viewer for it's width.
     * @return the width of the viewer, or -1 if it is not available
     */
    public int getWidth()
    {
        // -1 is saved when the viewer is unavailable. restoreLayout then treats that width or
        // height as not stored.
        if (helpBroker == null || helpBroker.getSize() == null)
            return -1;

        return helpBroker.getSize().width;
    }

    /**
     * Query the viewer for it's height. */
    public int getHeight()
    {
        if (helpBroker == null || helpBroker.getSize() == null)
            return -1;

        return helpBroker.getSize().height;
    }

    /**
     * Query the viewer for it's x position */
    public int getX()
    {
        // Errors while querying the location are reported as -1, the same value used when the
        // viewer is unavailable.
        try
        {
            if (helpBroker == null || helpBroker.getLocation() == null)
                return -1;

            return helpBroker.getLocation().x;
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /**
     * Query the viewer for it's y position */
    public int getY()
    {
        try
        {
            if (helpBroker == null || helpBroker.getLocation() == null)
                return -1;

            return helpBroker.getLocation().y;
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    public boolean isInitialized()
    {
        // True once a help broker was created. It stays false when the help set failed to load.
        return helpBroker == null == false;
    }

    /** True while the help window is shown. */
    public boolean isVisible()
    {
        return helpBroker != null && helpBroker.isDisplayed();
    }

    public void savePreferences(Preferences prefs)
    {
        prefs.putInt(dimensionWidthKey, getWidth());
        prefs.putInt(dimensionHeightKey, getHeight());
        prefs.putInt(xKey, getX());
        prefs.putInt(yKey, getY());
    }

    public void saveSettings(Settings app)
    {
        app.setInt(dimensionWidthKey, getWidth());
        app.setInt(dimensionHeightKey, getHeight());
        app.setInt(xKey, getX());
        app.setInt(yKey, getY());
    }

    /**
     * Returns the id of the first map entry whose URL contains "/index.html", or null if none is
     * found. Entries with malformed URLs are skipped.
     */
    public static String findIndexId(HelpSet helpSet)
    {
        if (indexId != null)
            return indexId;
        if (helpSet == null)
            return indexId; // return the null Id

        Enumeration<?> e = helpSet.getCombinedMap().getAllIDs();

        if (e == null)
            return indexId; // return the null Id

        while (e.hasMoreElements())
        {
            Object id = e.nextElement();
            try
            {
                if (helpSet.getCombinedMap().getURLFromID((Map.ID)id).toString().indexOf("/index.html") != -1)
                {
                    indexId = ((Map.ID)id).getIDString();
                    return indexId;
                }
            }
            catch (MalformedURLException E)
            {
            }
        }
        return indexId; // return the null Id
    }

    // private methods
    private void initialize()
    {
        // Look for the helpset with the class loader of this class
        ClassLoader loader = getClass().getClassLoader();

        // The help set is looked up through this class's loader under the "en/jhelpset" name.
        URL helpsetFile = HelpSet.findHelpSet(loader, "en/jhelpset");
        try
        {
            helpSet = new HelpSet(loader, helpsetFile);

            // if the id is not set, find it
            indexId = findIndexId(helpSet);
            // create a help broker
            try
            {
                helpBroker = helpSet.createHelpBroker();

                DefaultHelpBroker broker = (DefaultHelpBroker)helpBroker;
                WindowPresentation windowPresentation = broker.getWindowPresentation();
                // The window is created while still hidden, so its components exist and can be
                // restyled before the first display.
                windowPresentation.createHelpWindow(); // this window stays hidden until it is shown

                styleToolbar(windowPresentation.getHelpWindow());
            }
            catch (BadIDException e)
            {
                AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(bundle, "help.itemnotfound"), e);
            }
        }
        catch (HelpSetException e)
        {
            AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(bundle, "help.filenotpresent"), e);
        }
    }

    private void styleTabs(JComponent helpNavigators)
    {
        // Tab positions 0, 1 and 2 are assumed to be contents, index and search, in that order.
        JTabbedPane helpTabs = (JTabbedPane)helpNavigators;

        // set the tab titles and icons
        
        helpTabs.setTitleAt(0, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "help.contents"));
        helpTabs.setIconAt(0, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/help16.png")));
        
        helpTabs.setTitleAt(1, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "help.index"));        
        helpTabs.setIconAt(1, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/index.gif")));
        
        helpTabs.setTitleAt(2, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "help.search"));        
        helpTabs.setIconAt(2, SimpleFilterPane.kSearchNormal);

        for (int i = 0; i < helpNavigators.getComponentCount(); i++)
        {
            Component c = helpNavigators.getComponent(i);
            if(c instanceof JHelpTOCNavigator)
            {
                // use the custom renderer for the contents tree
                JHelpTOCNavigator tabNavigator = (JHelpTOCNavigator) c;
                // Replaces the contents tree renderer with TreeRenderer, which shows item names
                // and the custom icons.
                JTree tabNavigatorTree = (JTree)((JScrollPane)tabNavigator.getComponent(0)).getViewport().getView();
                tabNavigatorTree.setCellRenderer(new TreeRenderer());
            }
        }
    }
    
    private void styleToolbar(Window window)
    {
        // Relies on the help window being a JFrame whose content pane holds the JHelp viewer
        // first.
        JFrame f = (JFrame) window;
        JPanel contentPanel = (JPanel)f.getContentPane();
        JHelp helpViewer = (JHelp)contentPanel.getComponent(0);
        
        // Configure the navigation panels
        for (int i = 0; i < helpViewer.getComponentCount(); i++)
        {
            Component c = helpViewer.getComponent(i);
            if (c instanceof JSplitPane)
            {
                // the navigator tabs are the left component of the JSplitPane
                styleTabs((JComponent)((JSplitPane)c).getLeftComponent());
            }
            else if (c instanceof JToolBar)
            {
                JToolBar topToolbar = (JToolBar) c;
                topToolbar.setFloatable(false); // make non-dockable                
                
                ((JButton)topToolbar.getComponent(1)).setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/nav_forward.gif")));
                ((JButton)topToolbar.getComponent(0)).setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/nav_backward.gif")));
                ((JButton)topToolbar.getComponent(3)).setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/nav_print.png")));
                
                //remove the fifth toolbar button
                topToolbar.remove((JButton)topToolbar.getComponent(4));
            }
        }   
    }
    
    static class TreeRenderer extends DefaultTreeCellRenderer
    {
        public TreeRenderer()
        {
            super();
            
            setLeafIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/topic.png")));
            setOpenIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/toc_open.gif")));            
            setClosedIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/toc_closed.gif")));            
        }
        
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                boolean leaf, int row, boolean hasFocus)
        {
            Component treeCellComponent = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            
            // show the name of the TOC item
            
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            // Nodes without a TOCItem keep the default renderer text.
            TOCItem item = (TOCItem) node.getUserObject();
            if (item != null)
                setText(item.getName());
            
            return treeCellComponent;
        }
    }
}
