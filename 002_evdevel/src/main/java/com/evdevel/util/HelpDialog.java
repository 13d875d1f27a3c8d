/*
 * Opens the application's JavaHelp window from the helpset found as "en/jhelpset" through this
 * class's loader, restyles its toolbar, navigator tabs and contents tree, and restores and saves
 * its size and position. The constructor builds the broker and applies the geometry stored under
 * the four key constants, and saveSettings and savePreferences write those same keys from the
 * broker's current size and location. If the helpset cannot be loaded on the first try, helpBroker
 * stays null, the topic and button methods return early and the getters return -1.
 */
package com.evdevel.util;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.net.URL;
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

public class HelpDialog
{
	private ResourceBundle strBundle;

	public static final String DIMENSION_WIDTH_KEY = "HelpBrokerDimensionWidth";
	public static final String DIMENSION_HEIGHT_KEY = "HelpBrokerDimensionHeight";
	public static final String X_KEY = "HelpBrokerX";
	public static final String Y_KEY = "HelpBrokerY";
	
	/**
	 * Topic selected each time the layout is restored.
	 */
	public static final String TOPIC_ID = "N10001"; //default
	
    private HelpSet helpSet;
    private HelpBroker helpBroker;
    
    public HelpDialog(ApplicationStorage applicationStorage, ResourceBundle strBundle) throws Exception
    {
    	this.strBundle = strBundle;
    	    	
    	restoreLayout( applicationStorage);  
    }
    
    /**
     * Each call builds a new broker and help window before applying geometry. A stored width or
     * height of zero or less falls back to the screen size less 40 pixels of height;
     * Integer.MIN_VALUE for x or y means no position was saved, and the window goes to 0,0.
     */
    public void restoreLayout( ApplicationStorage applicationStorage)
    {
        // On failure helpBroker is null and the layout is left unset.
        initHelpBroker();
        if( helpBroker == null)
        	return;
    	
        // set the settings
    	int width = applicationStorage.getInt( DIMENSION_WIDTH_KEY, 0);
    	int height = applicationStorage.getInt( DIMENSION_HEIGHT_KEY, 0);
    	int x = applicationStorage.getInt( X_KEY, Integer.MIN_VALUE);
    	int y = applicationStorage.getInt( Y_KEY, Integer.MIN_VALUE);
    	
		// set default id
    	try
    	{
    		helpBroker.setCurrentID(TOPIC_ID);
    	}
    	catch (BadIDException e)
    	{
    		AbstractApplication.log( Level.SEVERE, Messages.getMessage( strBundle, "help.itemnotfound"), e);
    	}
    			
    	Dimension d = null;

    	if( width > 0 && height > 0 )
    	{
    		d = new Dimension( width, height);
    	}
    	else
    	{
    		d = Toolkit.getDefaultToolkit().getScreenSize();
    		d.height = d.height - 40;
    	}
    	
    	helpBroker.setSize( d);

    	if( x == Integer.MIN_VALUE || y == Integer.MIN_VALUE)
    	{
    		helpBroker.setLocation( new Point( 0, 0));
    		return;
    	}
    	
    	d = Toolkit.getDefaultToolkit().getScreenSize();
    	// Saved coordinates are kept only on screen with a 40-pixel margin at the right and
    	// bottom. Example: on a 1920-wide screen x 1900 is at least 1880 and becomes 0; a -1 saved
    	// while the broker was missing also becomes 0.
    	if( x < 0 || x >= d.width - 40)
    	x = 0;
    	if( y < 0 || y >= d.height - 40)
    	y = 0;
    	
    	helpBroker.setLocation( new Point( x, y));
    }
    
    /**
     * Sets the current help topic. If null, the value is ignored, and the previous value remains
     * @param topicId The current topic
     */
    public void setCurrentTopic(String topicId) throws Exception
    {
    	if (topicId == null) {
    		return;
    	}
    	
    	if ( helpBroker == null)
    	{
    		return;
    	}
    	
    	try
    	{
    		// An unknown id is logged at SEVERE instead of being thrown.
    		helpBroker.setCurrentID(topicId);
    	}
    	catch (BadIDException e)
    	{
    		AbstractApplication.log( Level.SEVERE, Messages.getMessage( strBundle, "help.itemnotfound"), e);
    	}
    }
    
    /**
     * Enables the contextual help for the button
     * @param topicId The Topic ID the button will help
     * @param button The button
     * @throws Exception
     */
    public void enableButtonHelp(String topicId, JButton button) throws Exception
    {
    	// A null topic, null button or missing broker leaves the button without help and reports
    	// nothing.
    	if (topicId == null) {
    		return;
    	} 
    	
    	if ( button == null)
    	{
    		return;
    	}    	
    	
    	if ( helpBroker == null)
    	{
    		return;
    	}
    	
    	try
    	{
    		// Once wired, activating the button opens the help at topicId; an unknown id is logged
    		// instead.
    		helpBroker.enableHelpOnButton( (Component) button, topicId, helpBroker.getHelpSet());
    	}
    	catch (BadIDException e)
    	{
    		AbstractApplication.log( Level.SEVERE, Messages.getMessage( strBundle, "help.itemnotfound"), e);
    	}
    }
    
    public int getWidth()
    {
    	// -1 stands for no broker or no size and is what the save methods then store.
    	if( helpBroker == null || helpBroker.getSize() == null)
    		return -1;
    	
    	return helpBroker.getSize().width;
    }

    public int getHeight()
    {
    	if( helpBroker == null || helpBroker.getSize() == null)
    		return -1;

    	return helpBroker.getSize().height;
    }
    
    public int getX()
    {
    	try
    	{
    		// Any exception while reading the location is also reported as -1, which restoreLayout
    		// later clamps to 0.
    		if( helpBroker == null || helpBroker.getLocation() == null)
    			return -1;

    		return helpBroker.getLocation().x;
    	}
    	catch (Exception e) {
    		return -1;
    	}
    }
    
    public int getY()
    {
    	try
    	{
    		if( helpBroker == null || helpBroker.getLocation() == null)
    			return -1;

    		return helpBroker.getLocation().y;
    	}
    	catch (Exception e) {
    		return -1;
    	}
    }
    
    public boolean isInitialized()
    {
    	return (helpBroker != null);
    }
    
    /**
     * Saves the settings to Preferences storage
     */
    public void savePreferences(Preferences prefs)
    {
    	// save the settings
		prefs.putInt( DIMENSION_WIDTH_KEY, getWidth());
		prefs.putInt( DIMENSION_HEIGHT_KEY, getHeight());
		prefs.putInt( X_KEY, getX());
		prefs.putInt( Y_KEY, getY());
    }
    
    /**
     * Saves the settings to ApplicationStorage
     */
    public void saveSettings(ApplicationStorage settings)
    {
    	// save the settings
		settings.putInt( DIMENSION_WIDTH_KEY, getWidth());
		settings.putInt( DIMENSION_HEIGHT_KEY, getHeight());
		settings.putInt( X_KEY, getX());
		settings.putInt( Y_KEY, getY());
    }
    
    private void initHelpBroker()
    {
        ClassLoader cl = getClass().getClassLoader();
        
        URL hsURL = HelpSet.findHelpSet(cl, "en/jhelpset");
        try {
        	// A HelpSetException is logged and leaves helpBroker as it was, so after a first
        	// failure later calls see null.
        	HelpSet hs = new HelpSet(cl, hsURL);
        	helpSet = hs;
        } catch (HelpSetException e) {
        	AbstractApplication.log(Level.SEVERE, Messages.getMessage(strBundle, "help.filenotpresent"), e);
        	return;
        }
        
        try {
        	helpBroker = helpSet.createHelpBroker();
        	
        	// create the help window to customize the look of it
        	WindowPresentation wp = ((DefaultHelpBroker)helpBroker).getWindowPresentation();
        	wp.createHelpWindow();
        	customizeToolbar(wp.getHelpWindow());
        	
        } catch (BadIDException e) {
        	AbstractApplication.log(Level.SEVERE, Messages.getMessage(strBundle, "help.itemnotfound"), e);
        	return;
        }
    }

    /**
     * Tabs are addressed by position: 0 becomes contents, 1 index and 2 search, with titles from
     * the application bundle. The loop then finds the contents navigator, takes the JTree from the
     * viewport of its first child scroll pane and installs TreeRenderer.
     */
    private void customizeTabs(JComponent tab) {
    	
    	
    	((JTabbedPane) tab).setTitleAt(0, Messages.getMessage(AbstractApplication.GetResourceBundle(), "help.contents" ));
    	((JTabbedPane) tab).setIconAt( 0, new ImageIcon(ClassLoader.getSystemResource( "com/evdevel/ui/help16.png")));

    	((JTabbedPane) tab).setTitleAt(1, Messages.getMessage(AbstractApplication.GetResourceBundle(), "help.index" ));
    	((JTabbedPane) tab).setIconAt( 1, new ImageIcon(ClassLoader.getSystemResource( "com/evdevel/ui/index.gif")));

    	((JTabbedPane) tab).setTitleAt(2, Messages.getMessage(AbstractApplication.GetResourceBundle(), "help.search" ));
    	((JTabbedPane) tab).setIconAt( 2, SimpleFilterPane.kSearchNormal );
    	
    	for( int j = 0; j < tab.getComponentCount(); j++ )
    	{
	    		Component cmp2 = tab.getComponent( j );
	    		
	    		if( cmp2 instanceof JHelpTOCNavigator)
	    	{
	    		JTree jTree = (JTree) ((JScrollPane)((JHelpTOCNavigator)cmp2).getComponent( 0 )).getViewport().getView();
	    		jTree.setCellRenderer( new TreeRenderer());
	    	}
	    	
    	}
    }
    	
    private void customizeToolbar( Window helpWindow)
    {
    	
        	// The window is treated as a JFrame whose content pane holds the JHelp component
        	// first.
        	JHelp comp = (JHelp) ((JPanel) ((JFrame) helpWindow).getContentPane()).getComponent( 0 );
    		
    		
    		for( int i = 0; i < comp.getComponentCount(); i++ )
    		{
	    		Component cmp = comp.getComponent( i );
	    		
	    		if( cmp instanceof JSplitPane)
	    		{
	    			// The split pane's left side holds the navigator tabs.
	    			JComponent rightComp = (JComponent)((JSplitPane)cmp).getLeftComponent();
    				
    				customizeTabs( rightComp);
    			
	    		}
                else if (cmp instanceof JToolBar){
		    		JToolBar helpToolBar = (JToolBar)cmp;
		    		// Buttons are addressed by position: 0 gets the backward icon, 1 forward and 3
		    		// print, 2 keeps its own, and the one at 4 is removed.
		    		helpToolBar.setFloatable( false);
		    		
		    		JButton button = (JButton)helpToolBar.getComponent( 1 );
		    		button.setIcon( new ImageIcon(ClassLoader.getSystemResource( "com/evdevel/ui/nav_forward.gif"))); 
		    		
		    		button = (JButton)helpToolBar.getComponent( 0 );
		    		button.setIcon( new ImageIcon(ClassLoader.getSystemResource( "com/evdevel/ui/nav_backward.gif"))); 
		    		
		    		button = (JButton)helpToolBar.getComponent( 3 );
		    		button.setIcon( new ImageIcon(ClassLoader.getSystemResource( "com/evdevel/ui/nav_print.gif"))); 
		    		
		    		helpToolBar.remove( (JButton)helpToolBar.getComponent( 4 ));
                }
    	}
    }
    
    /**
     * Gives contents-tree leaves and open and closed folders their own icons.
     */
    static class TreeRenderer extends DefaultTreeCellRenderer
    {
    	public TreeRenderer()
    	{
    		setLeafIcon( new ImageIcon(ClassLoader.getSystemResource( "com/evdevel/ui/topic.gif")));
    		setOpenIcon( new ImageIcon(ClassLoader.getSystemResource( "com/evdevel/ui/toc_open.gif")));
    		setClosedIcon( new ImageIcon(ClassLoader.getSystemResource( "com/evdevel/ui/toc_closed.gif")));

    	}

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
		{
			Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			
			// Nodes with a user object are labelled with its TOCItem name, which the cast
			// requires; nodes without one keep the default text.
			if( node.getUserObject() != null)
			{
				setText( ((TOCItem) node.getUserObject()).getName());
			}
			
			return c;
		}
    }
}
