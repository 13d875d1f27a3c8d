/*
 * Shows a non-modal dialog with a tree of versions and their features, read from an XML resource
 * on the class path. The constructor stores its arguments and calls BuildPanel, which lays out the
 * components, packs, and then fills the tree through LoadTree and ParseFeturesXML. Selecting a
 * node renders its HTML description in the lower pane and sets which buttons are enabled. The "see
 * it in action" button parses the selected feature's action id and passes it to
 * FeaturesManager.runAction. Clicks near the tree's left edge toggle a row open or closed.
 */
package com.evdevel.ui.features;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.XmlUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.lobobrowser.html.gui.HtmlPanel;
import org.lobobrowser.html.test.SimpleHtmlRendererContext;
import org.lobobrowser.html.test.SimpleUserAgentContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FeaturesDialog extends JDialog
{
    /**
     * Shared bundle that LocalizedStrings uses to translate the log messages written by
     * ParseFeturesXML.
     */
    private static final ResourceBundle mStrBundle = AbstractApplication.getResourceBundle();

    private JFrame mParent;
    private JPanel mMainPanel;
    private JTree mFeaturesTree;
    private HtmlPanel mDescriptionPane;
    private JButton mMoreButton;
    private JButton mCloseButton;
    private JButton mConfigButton;
    private List mVersions;
    public String mFeaturesXmlPath;
    private FeaturesManager mFeaturesManager;

    private static ImageIcon kNodeOpenIcon, kNodeClosedIcon, kLeafIcon;

    static
    {
        // Lets only SEVERE messages from the HTML renderer's loggers through, so rendering
        // description HTML does not flood the log.
        Logger.getLogger("org.lobobrowser").setLevel(Level.SEVERE);
        // The icons are loaded once from the system class path and shared by every dialog;
        // TreeCellRenderer returns them for leaf, expanded and collapsed rows.
        kLeafIcon = 
            new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/bullet.png"));
        kNodeClosedIcon = 
            new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/hdot.png"));
        kNodeOpenIcon = 
            new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/hdot-down.png"));
    }

    public FeaturesDialog(JFrame parent, FeaturesManager featuresManager, 
            String featuresXmlPath)
    {
        // Non-modal, so ShowDialog returns at once and the parent frame stays usable while the
        // dialog is open.
        super(parent, false);
        
        setTitle(AbstractUserInterface.GetSimpleResource("what.is.new"));
        mParent = parent;
        mMainPanel = (JPanel)getContentPane();
        mFeaturesManager = featuresManager;
        
        // Must be set before BuildPanel runs, because BuildPanel reaches ParseFeturesXML through
        // LoadTree and that method reads this path.
        mFeaturesXmlPath = featuresXmlPath;

        BuildPanel();
    }


    public void ShowDialog()
    {
        // Re-centres over the parent on every show, not only the first.
        setLocationRelativeTo(mParent);
        setVisible(true);
    }
    
    public void HideDialog()
    {
        // Only hides the dialog; the tree, the selection and the rendered HTML are kept, so a
        // later ShowDialog shows the same state.
        setVisible(false);
    }
    
    public void BuildPanel()
    {

        mDescriptionPane = new HtmlPanel();

        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        mFeaturesTree = new JTree(root);
        // With the empty root hidden, each version appears as a top-level row.
        mFeaturesTree.setRootVisible(false);
        mFeaturesTree.setCellRenderer(new TreeCellRenderer());

        mFeaturesTree.scrollPathToVisible(
                new TreePath(root.getLastLeaf().getPath()));

        // The selection handler and the config button read only getLastSelectedPathComponent, so
        // just one node may be selected at a time.
        mFeaturesTree.getSelectionModel().setSelectionMode(
                TreeSelectionModel.SINGLE_TREE_SELECTION);
        
        mFeaturesTree.addTreeSelectionListener(new TreeSelectionHandler());
        mFeaturesTree.addMouseListener(new TreeMouseHandler());
        
        
        JScrollPane treeView = new JScrollPane(mFeaturesTree);
        treeView.setBorder(BorderFactory.createLineBorder(Color.WHITE, 5));
        
        JSplitPane topPane = 
            new JSplitPane(JSplitPane.VERTICAL_SPLIT, treeView, mDescriptionPane);
        topPane.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        // Gives the tree the top 300 px of the panel's 600 px preferred height; the HTML
        // description gets the rest.
        topPane.setDividerLocation(300);

        mCloseButton = new JButton(AbstractUserInterface.GetSimpleResource("button.close"));
        mCloseButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent e)
            {
                setVisible(false);
            }
        });

        mMoreButton = new JButton(
                AbstractUserInterface.GetSimpleResource("features.learn.more"));
        // Stays disabled until the selection handler sees a feature with a non-empty help link.
        mMoreButton.setEnabled(false);
        
        mConfigButton = new JButton(
                AbstractUserInterface.GetSimpleResource("button.see.it.in.action"));
        mConfigButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent e)
            {
                // The button is enabled only while a feature with an action id is selected, so the
                // cast target is the current selection.
                DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)mFeaturesTree.getLastSelectedPathComponent();
                
                if (treeNode.getUserObject() instanceof FeatureItem)
                {
                    FeatureItem item = (FeatureItem)treeNode.getUserObject();
                    // The id is kept as text from the XML and parsed here, e.g. "12" becomes
                    // runAction(12); text that is not a decimal integer makes Integer.valueOf
                    // throw NumberFormatException.
                    mFeaturesManager.runAction(
                            Integer.valueOf(item.actionId).intValue());
                }
            }
        });
        // Enabled by the selection handler only for a feature whose action id is non-empty.
        mConfigButton.setEnabled(false);
        
        JPanel buttonsPane = new JPanel(new GridBagLayout());
        GridBagConstraints gb = new GridBagConstraints();
        gb.gridx = 0;
        gb.gridy = 0;
        
        // Close sits in column 0; the glue in column 1 takes all extra width (weightx 1.0), which
        // pushes More and Config in columns 2 and 3 to the right edge.
        buttonsPane.add(mCloseButton, gb);
        gb.gridx++;
        gb.weightx = 1.0;
        gb.fill = GridBagConstraints.HORIZONTAL;
        buttonsPane.add(Box.createHorizontalGlue(), gb);
        gb.fill = GridBagConstraints.NONE;
        // Reset so the next two buttons keep their natural width and get no extra space.
        gb.weightx = 0.0;
        gb.gridx++;
        buttonsPane.add(mMoreButton, gb);
        gb.gridx++;
        buttonsPane.add(mConfigButton, gb);

        
        mMainPanel.setLayout(new GridBagLayout());
        // pack() sizes the dialog from this preferred size, not from the tree contents.
        mMainPanel.setPreferredSize(new Dimension(500, 600));
        mMainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        
        gb = new GridBagConstraints();
        gb.weightx = 1.0;
        gb.weighty = 1.0;
        gb.fill = GridBagConstraints.BOTH;
        gb.gridx = 0;
        gb.gridy = 0;
        // The split pane takes all extra height (weighty 1.0), while the button row below keeps
        // its natural height.
        mMainPanel.add(topPane, gb);

        gb.weightx = 1.0;
        gb.weighty = 0.0;
        gb.fill = GridBagConstraints.HORIZONTAL;
        gb.gridy++;
        // A 5 px gap separates the buttons from the split pane.
        gb.insets = new Insets(5, 0, 0, 0);
        mMainPanel.add(buttonsPane, gb);
        
        pack();

        // Loaded after pack, so the layout does not depend on the tree contents. If no version has
        // a feature, selectedNode is null and nothing is selected.
        DefaultMutableTreeNode selectedNode = LoadTree(root);
        if (selectedNode != null)
        {
            // Setting the selection fires TreeSelectionHandler, so the first feature's description
            // is shown and the buttons are set as soon as the dialog opens.
            mFeaturesTree.setSelectionPath(new TreePath(selectedNode.getPath()));
        }
    }

    public FeaturesDialog GetDialog()
    {
        return this;
    }

    // Fills the tree with versions and their features; returns the first feature node.
    private DefaultMutableTreeNode LoadTree(DefaultMutableTreeNode topNode)
    {
        // Only the first feature met in document order is chosen, e.g. versions A (no features)
        // and B (f1, f2) give f1's node.
        boolean firstLeaf = true;
        DefaultMutableTreeNode selectedNode = null;

        // The parsed list is kept in mVersions as well as turned into tree nodes.
        mVersions = ParseFeturesXML();
        if (mVersions == null)
        {
            // A missing XML resource leaves the tree empty and nothing selected.
            return null;
        }
        
        VersionItem version;
        FeatureItem item;
        
        for (Iterator iv = mVersions.iterator(); iv.hasNext(); )
        {
            version = (VersionItem)iv.next();

            DefaultMutableTreeNode versionNode = 
                new DefaultMutableTreeNode(version);
            // Each version gets a node even when it has no features.
            topNode.add(versionNode);
            
            for (Iterator it = version.features.iterator(); it.hasNext(); )
            {
                item = (FeatureItem)it.next();
    
                DefaultMutableTreeNode featureNode = new DefaultMutableTreeNode(item);
                versionNode.add(featureNode);
                
                if (firstLeaf)
                {
                    firstLeaf = false;
                    selectedNode = featureNode;
                }
            }
        }

        return selectedNode;
    }


    /**
     * Builds one VersionItem for each version element, in index order, holding one FeatureItem for
     * each feature element found inside that version; returns null only when the resource is not
     * on the class path.
     */
    public List ParseFeturesXML()
    {
        Document doc;
        List versionsList = new ArrayList();
      
        VersionItem version;
        FeatureItem feature;
        NodeList features = null;
        Element versionElement;
        Element featureElement;

        // Looked up on the system class path, so the path is slash-separated and relative to the
        // class-path root.
        URL url = ClassLoader.getSystemResource(mFeaturesXmlPath);
        if (url == null) 
        {
            // Logged rather than thrown; LoadTree treats the null result as "no versions".
            AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(
                    mStrBundle, "Features XML not found."));
            // Callers must handle null.
            return null;
        }

        doc = null;
        try
        {
            doc = XmlUtils.loadDocument(url);
        }
        catch (Exception e)
        {
            // A load failure is logged and not rethrown, and doc keeps its null value.
            AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(
                    mStrBundle, "Error loading features XML."), e);
        }
        
        // The count bounds the index i passed to getNthElement below.
        int versionsCount = XmlUtils.countElements(doc, kVersionTag);
        
        for (int i = 0; i < versionsCount; i++)
        {
            version = new VersionItem();
            
            versionElement = XmlUtils.getNthElement(doc, kVersionTag, i); 
            // The name attribute becomes the version row's label through VersionItem.toString.
            version.name = versionElement.getAttribute(kVersionNameAttr);
            
            version.description = XmlUtils.getElementText(
                    versionElement, kVersionDescriptionTag);
            
            // Features are looked up within this version element only, so each feature belongs to
            // the version that encloses it.
            features = XmlUtils.findElements(versionElement, kFeatureTag);
            
            for (int j = 0; j < features.getLength(); j++)
            {
                feature = new FeatureItem();
               
                featureElement = (Element)features.item(j);
                feature.title = XmlUtils.getElementText(featureElement, 
                        kFeatureTitleTag);
                feature.description = XmlUtils.getElementText(featureElement, 
                        kFeatureDescriptionTag);
                // Read as text; an empty value leaves the config button disabled when this feature
                // is selected.
                feature.actionId = XmlUtils.getElementText(featureElement, 
                        kFeatureActionIdTag);
                feature.helpLink = XmlUtils.getElementText(featureElement, 
                        kFeatureHelpLinkTag);
                
                version.features.add(feature);
            }
            
            versionsList.add(version);
        }
        
        return versionsList;
    }

    /**
     * Element and attribute names the features XML must use; the version and feature descriptions
     * share the name "description".
     */
    public static final String kVersionTag = "version";
    public static final String kVersionNameAttr = "name";
    public static final String kVersionDescriptionTag = "description";
    public static final String kFeatureTag = "feature";
    public static final String kFeatureTitleTag = "title";
    public static final String kFeatureDescriptionTag = "description";
    public static final String kFeatureActionIdTag = "action-id";
    public static final String kFeatureHelpLinkTag = "help-link";
    
    /**
     * Holds one parsed version element; its features list is what LoadTree turns into child nodes.
     */
    private static class VersionItem
    {
        public String name;
        /**
         * Raw list holding FeatureItem objects, created empty by the constructor so a version with
         * no features still iterates safely.
         */
        public List features;
        public String description;
        
        public VersionItem()
        {
            features = new ArrayList();
        }
        
        @Override
        public String toString()
        {
            // JTree's default text for a DefaultMutableTreeNode is its user object's toString, so
            // this name is the row label.
            return name;
        }
    }
    
    /**
     * Holds one parsed feature element; all four fields keep the raw element text.
     */
    private static class FeatureItem
    {
        public String title;
        public String description;
        public String actionId;
        public String helpLink;
        
        @Override
        public String toString()
        {
            // Used as the feature row's label, in the same way as VersionItem.toString.
            return title;
        }
    }

    /**
     * A model in which leaves are decided by node type rather than by child count.
     */
    public class TreeModel extends DefaultTreeModel
    {
        public TreeModel(TreeNode root)
        {
            super(root);
        }
            
        @Override
        public boolean isLeaf(Object node)
        {
                // Only FeatureItem nodes count as leaves, so a version with no features still
                // counts as a branch; every node is expected to be a DefaultMutableTreeNode.
                if (((DefaultMutableTreeNode)node).getUserObject() instanceof FeatureItem)
                {
                    return true;
                }
                return false;
                
        }
    }
    
    private class TreeSelectionHandler implements TreeSelectionListener
    {   
    	public TreeSelectionHandler()
    	{
    		
    	}

		public void valueChanged( TreeSelectionEvent e ) {
			JTree tree = (JTree)e.getSource();
			// if nothing is selected we do nothing; otherwise display
			// the selected item's description
            DefaultMutableTreeNode treeNode = 
                (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
            
            // The selection can become empty, e.g. when it is cleared, and then the current
            // description and buttons are left as they are.
            if (treeNode == null)
            {
            	return;
            }
            
            if (treeNode.getUserObject() instanceof VersionItem)
            {
                VersionItem item = (VersionItem)treeNode.getUserObject();
                showHtml(mDescriptionPane, item.description);
                // Revalidated so the pane lays out again for the new content.
                mDescriptionPane.revalidate();
                // Versions carry no action id or help link, so both buttons are turned off.
                mConfigButton.setEnabled(false);
                mMoreButton.setEnabled(false);
            }
            else if (treeNode.getUserObject() instanceof FeatureItem)
            {
                FeatureItem item = (FeatureItem)treeNode.getUserObject();
                showHtml(mDescriptionPane, item.description);
                mDescriptionPane.revalidate();
                
                // Null and empty action ids are treated alike: either one disables the button.
                if (item.actionId != null && item.actionId.length() > 0)
                {
                    mConfigButton.setEnabled(true);
                }
                else 
                {
                    mConfigButton.setEnabled(false);
                }
                
                // The same null-or-empty rule decides whether More is enabled.
                if (item.helpLink != null && item.helpLink.length() > 0)
                {
                    mMoreButton.setEnabled(true);
                }
                else 
                {
                    mMoreButton.setEnabled(false);
                }
                
                
            }
		}
		
	    /**
	     * Replaces the panel's content with the given HTML string using fresh renderer and
	     * user-agent contexts on each call.
	     */
	    private void showHtml(HtmlPanel htmlPanel, String html)
	    {
	        final SimpleUserAgentContext ucontext = new SimpleUserAgentContext();
	        // No document URI is passed, only the HTML text.
	        htmlPanel.setHtml( html, null, new SimpleHtmlRendererContext( htmlPanel, ucontext ) );
	    }
    }
    
    /**
     * Overrides the icon getters, which the default renderer calls to choose each row's icon:
     * leaf, expanded or collapsed.
     */
    private class TreeCellRenderer extends DefaultTreeCellRenderer
    {
        @Override
    	public Icon getLeafIcon(){
    		return kLeafIcon;
    	}
        @Override
    	public Icon getOpenIcon(){
    		return kNodeOpenIcon;
    	}
        @Override
    	public Icon getClosedIcon(){
    		return kNodeClosedIcon;
    	}
    }

    private class TreeMouseHandler extends MouseAdapter 
    {
        @Override
    	public void mouseClicked(MouseEvent me) {
            // only clicks near the left edge (the expand handle) toggle the node
            int x = me.getX(); 
            // Only clicks within 15 px of the tree's left edge toggle a row, e.g. x=10 toggles
            // while x=40 is ignored here; JTree still handles selection for all clicks itself.
            if (x > 15)
            {
                return;
            }
            
            JTree tree = (JTree)me.getSource();
            // Finds the row under the click point.
            TreePath selPath = tree.getPathForLocation(me.getX(), me.getY());

            // Toggles the row: an expanded row collapses and a collapsed row expands.
            if (tree.isExpanded(selPath))
            {
                tree.collapsePath(selPath);
            }
            else
            {
                tree.expandPath(selPath);
            }
        }
    }
}
