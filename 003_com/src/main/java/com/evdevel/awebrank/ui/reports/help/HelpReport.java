/*
 * Loads a JavaHelp help set and builds a JHelp viewer from it, then takes the viewer's parts apart
 * and reuses them. The navigator tabs go into leftPanel, and the content view goes into rightPanel
 * under a new toolbar that holds only the back and forward buttons. The settings-panel hooks hand
 * these panels out as the main panel and the content component. Nearly all other overrides are
 * empty or return null, "" or an empty table. configureTabs relabels the navigator tabs and
 * installs TreeRenderer, so contents topics show their TOCItem names with custom icons. If the
 * help set cannot be loaded, both panels stay empty.
 */
package com.evdevel.awebrank.ui.reports.help;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.event.ChangeFlags;
import com.evdevel.ui.AbstractSettingsPanel;
import com.evdevel.ui.contexthelp.ContextHelpCatalog;
import com.evdevel.ui.contexthelp.LinkList;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.SimpleFilterPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.net.URL;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.help.BadIDException;
import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.help.JHelp;
import javax.help.JHelpTOCNavigator;
import javax.help.TOCItem;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * This class displays the help pages that are currently contained in the standard javahelp helpset format
 */
public class HelpReport extends AbstractSettingsPanel {

    /**
     * Set once by initHelpSet and null if the help set failed to load; buildPanels moves its child
     * components into leftPanel and rightPanel.
     */
    private JHelp helpViewer;
    private ResourceBundle messages;
    private JPanel leftPanel;
    private JPanel rightPanel;
    /**
     * Built on the first getContextHelp call and reused afterwards.
     */
    private LinkList contextHelpMap;

    public HelpReport(Project p) {
        super(p, 8);
        // initHelpSet must run before buildPanels, because buildPanels reads helpViewer to decide
        // what to put into the panels.
        initHelpSet();
        buildPanels();
        messages = Application.getResourceBundle();
    }

    public JHelp getHelpViewer() {
        return helpViewer;
    }

    /**
     * Sets the localized titles and icons of the navigator tabs
     * and the renderer of the contents tree.
     */
    private void configureTabs(JComponent jc) {

        // The cast assumes the navigator is a tabbed pane with contents, index and search at
        // indexes 0, 1 and 2; with fewer tabs setTitleAt throws IndexOutOfBoundsException.
        JTabbedPane jtp = (JTabbedPane) jc;

        jtp.setTitleAt(0, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "help.contents"));
        // Icons are looked up through the system class loader, while the help set itself is found
        // through this class's loader.
        URL iconURL = ClassLoader.getSystemResource("com/evdevel/ui/images/help16.png");
        jtp.setIconAt(0, new ImageIcon(iconURL));

        jtp.setTitleAt(1, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "help.index"));
        iconURL = ClassLoader.getSystemResource("com/evdevel/ui/images/index.gif");
        jtp.setIconAt(1, new ImageIcon(iconURL));

        jtp.setTitleAt(2, LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "help.search"));
        jtp.setIconAt(2, SimpleFilterPane.kSearchNormal);

        Component comp;
        for (int i = 0; i < jc.getComponentCount(); i++) {
            comp = jc.getComponent(i);
            if (comp instanceof JHelpTOCNavigator) {
                JHelpTOCNavigator jhtocn = (JHelpTOCNavigator) comp;
                // Reaches the contents tree through the TOC navigator: its first child must be a
                // JScrollPane whose viewport view is the JTree, otherwise a ClassCastException is
                // thrown.
                JTree tree = (JTree) ((JScrollPane) jhtocn.getComponent(0)).getViewport().getView();
                tree.setCellRenderer(new TreeRenderer());
            }
        }
    }

    private void buildPanels() {
        // The panels are created before the null check, so they are never null; without a viewer
        // they stay empty and are still handed out by createMainPanel and createContentComponent.
        leftPanel = new JPanel( new BorderLayout());
        rightPanel = new JPanel( new BorderLayout());
        if (helpViewer == null)
            return;

        // Walks only the direct children of the JHelp; only a split pane and a toolbar are taken,
        // and any other child stays where it is.
        for (int i = 0; i < helpViewer.getComponentCount(); i++) {
            Component comp = helpViewer.getComponent(i);
            if (comp instanceof JSplitPane) {
                JSplitPane jsp = (JSplitPane) comp;
                JComponent jcleft = (JComponent) jsp.getLeftComponent();

                //update the tabs of the panel
                configureTabs(jcleft);
                // A Swing component has one parent, so adding the navigator here removes it from
                // the split pane; the same holds for the content view below.
                leftPanel.add(jcleft, BorderLayout.CENTER);

                JComponent jcright = (JComponent) jsp.getRightComponent();
                rightPanel.add(jcright, BorderLayout.CENTER);
            } else if (comp instanceof JToolBar) {
                JToolBar toolbar = (JToolBar) comp;
                JToolBar newToolBar = new JToolBar();
                newToolBar.setFloatable(false);

                // Both buttons are read by index before either is moved; moving the back button
                // first would shift the forward button down to index 0. The code assumes back is
                // at 0 and forward at 1.
                JButton btnForward = (JButton) toolbar.getComponent(1);
                btnForward.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/nav_forward.gif")));
                JButton btnback = (JButton) toolbar.getComponent(0);
                btnback.setIcon( new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/nav_backward.gif")));

                newToolBar.add(btnback);
                newToolBar.add(btnForward);

                // The new toolbar sits above the content view in rightPanel.
                rightPanel.add(newToolBar, BorderLayout.NORTH);
            }
        }

    }


    /**
     * Overridden so nothing happens
     */
    @Override
    public void setScale(double newScale) {
    }


    @Override
    public void refresh() {
    }


    @Override
    protected JPanel createToolPanel() {
        return null;
    }

    @Override
    protected JPanel createFooterPanel() {
        return null;

    }

    @Override
    protected JPanel createMainPanel() {
        // The navigator side becomes the main panel.
        return leftPanel;
    }

    @Override
    protected JComponent createContentComponent() {
        // The content view side is the content component.
        return rightPanel;
    }

    @Override
    protected JPanel createOptionsPanel() {
        // Wraps rightPanel; because a component has one parent, calling this moves rightPanel out
        // of any container it was in before.
        JPanel optionsPanel = new JPanel(new BorderLayout());
        optionsPanel.add(createContentComponent(), BorderLayout.CENTER);
        return optionsPanel;
    }

    @Override
    public void handleLoadedEvent(ChangeFlags changeFlags) {
    }


    @Override
    public void handleOtherEvent(ChangeFlags changeFlags) {
    }


    @Override
    public void onActivate() {
    }

    @Override
    public String getTitleKey() {
        return UserInterface.TITLE_KEY;
    }

    @Override
    public void initialize() {
    }

    @Override
    public void onDeactivate() {
    }


    /**
     * Tries to initialize the help window.
     * @return A JHelp panel to add to the preview area, or null if it cannot be instantiated
     */
    private Container initHelpSet() {

        // Repeated calls reuse the viewer already built instead of loading the help set again.
        if (helpViewer != null)
            return helpViewer;

        // Uses this class's loader so that the help set is resolved on the same class path as the
        // application classes.
        ClassLoader loader = this.getClass().getClassLoader();

        // Create a URL that points to the Help Set file.
        URL hsURL;
        HelpSet chModel = null;

        String jhelpsetPath = "en/jhelpset";
        hsURL = HelpSet.findHelpSet(loader, jhelpsetPath);
        try {
            chModel = new HelpSet(loader, hsURL);
            helpViewer = new JHelp(chModel);
            try {
                // HelpDialog.findIndexId picks the start page; an unknown ID is only logged, and
                // the viewer is still returned and shown with its default page.
                helpViewer.setCurrentID(HelpDialog.findIndexId(chModel));
            } catch (BadIDException ex) {
                AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(messages, "help.itemnotfound"), ex);
            }
            // The constructor ignores this return value; the helpViewer field is what buildPanels
            // reads.
            return helpViewer;
        } catch (HelpSetException ee) {
            AbstractApplication.log(Level.SEVERE, LocalizedStrings.getString(messages, "help.filenotpresent"), ee);
        }
        // On a help set load failure helpViewer stays null and buildPanels then leaves the
        // panels empty.
        return null;
    }


    @Override
    public LinkList getContextHelp() {
        // Built once; later calls return the same list.
        if (contextHelpMap != null)
            return contextHelpMap;
        contextHelpMap = new LinkList();
        // Adds four context help entries: one for the report and one each for the contents, index
        // and search tabs.
        contextHelpMap.addLink(ContextHelpCatalog.getContextHelp("helpreport", null));
        contextHelpMap.addLink(ContextHelpCatalog.getContextHelp("helpreport-contents", null));
        contextHelpMap.addLink(ContextHelpCatalog.getContextHelp("helpreport-index", null));
        contextHelpMap.addLink(ContextHelpCatalog.getContextHelp("helpreport-search", null));
        return contextHelpMap;
    }


    /**
     * Renderer installed on the contents tree by configureTabs; it gives leaves a topic icon and
     * expanded or collapsed nodes folder icons.
     */
    static class TreeRenderer extends DefaultTreeCellRenderer {

        public TreeRenderer() {
            URL iconURL = ClassLoader.getSystemResource("com/evdevel/ui/images/topic.png");
            ImageIcon closeIcon = new ImageIcon(iconURL);
            setLeafIcon(closeIcon);

            iconURL = ClassLoader.getSystemResource("com/evdevel/ui/images/toc_open.gif");
            closeIcon = new ImageIcon(iconURL);
            setOpenIcon(closeIcon);

            iconURL = ClassLoader.getSystemResource("com/evdevel/ui/images/toc_closed.gif");
            closeIcon = new ImageIcon(iconURL);
            setClosedIcon(closeIcon);


        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree,
                Object value,
                boolean sel,
                boolean expanded,
                boolean leaf,
                int row,
                boolean hasFocus) {
            // The superclass returns this renderer with the text already set to value.toString();
            // setText below then replaces that text on the same component.
            Component result = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            // The casts assume every node is a DefaultMutableTreeNode carrying a TOCItem; a node
            // with a null user object keeps the default text.
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            if (node.getUserObject()!= null)
            {
                String name = ((TOCItem)node.getUserObject()).getName();
                setText(name);
            }

            return result;
        }
    }


    @Override
    public Icon getIcon() {
        return null;
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public Hashtable getSettingsTable() {
        // A new empty table on every call, and setSettingsTable ignores its input, so this panel
        // stores no settings.
        return new Hashtable();
    }

    @Override
    public void setSettingsTable(Hashtable settings) {
    }

}
