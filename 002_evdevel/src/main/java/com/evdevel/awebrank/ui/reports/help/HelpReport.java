/*
 * Embeds a JavaHelp viewer as a report. The constructor loads the help set into a JHelp component,
 * then takes that component apart. Its navigation tabs move into navPanel, and its topic view plus
 * back and forward buttons move into topicPanel; the base class obtains these through
 * getNavigationPanel and getMainComponent. The help set must be loaded before the layout is built,
 * because buildLayout walks the JHelp's child components. The refresh, reset, zoom and event hooks
 * do nothing, and the project is only passed to the base class.
 */
package com.evdevel.awebrank.ui.reports.help;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.Project;
import com.evdevel.awebrank.ui.UserInterface;
import com.evdevel.event.EventArgs;
import com.evdevel.ui.ReportPanel;
import com.evdevel.ui.contexthelp.ContextHelp;
import com.evdevel.ui.contexthelp.ContextHelp2;
import com.evdevel.util.SimpleFilterPane;
import com.evdevel.util.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.net.URL;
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

public class HelpReport extends ReportPanel {

  /**
   * Built once by initHelpSet; buildLayout re-parents its children, so the JHelp itself is never
   * added to this report.
   */
  private JHelp help;
  private ResourceBundle bundle;
  /**
   * Filled by buildLayout with the JHelp's navigation tabs and returned as the navigation panel.
   */
  private JPanel navPanel;
  /**
   * Holds the JHelp's topic view in the centre and the back/forward toolbar to the north; returned
   * as the main component.
   */
  private JPanel topicPanel;
  /**
   * Created lazily and cached by getContextHelp.
   */
  private ContextHelp2 contextHelp;

  public HelpReport(Project project) {
    super(project, 8);
    // Order matters: buildLayout reads the children of the help component that initHelpSet
    // creates.
    initHelpSet();
    buildLayout();
    bundle = Application.GetResourceBundle();
  }

  /**
   * @return help
   */
  public JHelp getHelp() {
    return help;
  }

  /** @param navtabs navtabs */
  private void configureNavigationTabs(JComponent navtabs) {
    // Assumes the tabs come in the order contents, index, search, at indices 0 to 2, and replaces
    // their titles and icons; fewer than three tabs makes setTitleAt throw.
    JTabbedPane jtp = (JTabbedPane) navtabs;

    jtp.setTitleAt(0, Messages.getString(AbstractApplication.GetResourceBundle(), "help.contents"));
    jtp.setIconAt(0, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/help16.png")));
    jtp.setTitleAt(1, Messages.getString(AbstractApplication.GetResourceBundle(), "help.index"));
    jtp.setIconAt(1, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/index.gif")));
    jtp.setTitleAt(2, Messages.getString(AbstractApplication.GetResourceBundle(), "help.search"));
    jtp.setIconAt(2, SimpleFilterPane.kSearchNormal);

    // Only the table-of-contents navigator gets the custom renderer; its tree is found as the
    // viewport view of the scroll pane that is the navigator's first child.
    for (int i = 0; i < navtabs.getComponentCount(); i++) {
      Component c = navtabs.getComponent(i);

      if (c instanceof JHelpTOCNavigator) {
        JHelpTOCNavigator nav = (JHelpTOCNavigator) c;
        JScrollPane jscroll = (JScrollPane) nav.getComponent(0);
        JTree tree = (JTree) jscroll.getViewport().getView();
        tree.setCellRenderer(new TreeRenderer());
      }
    }
  }

  // Splits the JHelp component into a navigation panel and a topic panel with its own toolbar.
  private void buildLayout() {
    navPanel = new JPanel(new BorderLayout());
    topicPanel = new JPanel(new BorderLayout());

    // Only the split pane and toolbar children are used; any other child of the JHelp is left out
    // of the layout.
    for (int i = 0; i < help.getComponentCount(); i++) {
      Component c = help.getComponent(i);

      if (c instanceof JSplitPane) {

        JSplitPane split = (JSplitPane) c;

        JComponent navtabs = (JComponent) split.getLeftComponent();
        configureNavigationTabs(navtabs);
        // Adding navtabs here removes it from the split pane, since a Swing component has only one
        // parent; the same happens to the topic view below.
        navPanel.add(navtabs, BorderLayout.CENTER);

        JComponent contents = (JComponent) split.getRightComponent();
        topicPanel.add(contents, BorderLayout.CENTER);
      } else if (c instanceof JToolBar) {

        JToolBar toolbar = (JToolBar) c;
        JToolBar jt = new JToolBar();
        jt.setFloatable(false);

        // Only the first two toolbar buttons are kept, taken as back (index 0) and forward (index
        // 1), given new icons and moved into a fresh toolbar that cannot be floated.
        JButton nextButton = (JButton) toolbar.getComponent(1);
        nextButton.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/nav_forward.gif")));
        JButton previousButton = (JButton) toolbar.getComponent(0);
        previousButton.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/nav_backward.gif")));

        jt.add(previousButton);
        jt.add(nextButton);
        topicPanel.add(jt, BorderLayout.NORTH);
      }
    }

  }

  @Override
  protected JPanel getTopPanel() {
    // No top or bottom panel is supplied for this report.
    return null;
  }

  @Override
  protected JPanel getBottomPanel() {
    return null;
  }

  @Override
  protected JPanel getNavigationPanel() {
    return navPanel;
  }

  @Override
  protected JComponent getMainComponent() {
    return topicPanel;
  }

  @Override
  protected JPanel getContentPanel() {
    // A new wrapper is built on each call; adding topicPanel moves it out of any wrapper returned
    // earlier.
    JPanel contentpanel = new JPanel(new BorderLayout());
    contentpanel.add(getMainComponent(), BorderLayout.CENTER);

    return contentpanel;
  }

  @Override
  public void refresh() {
    // no-op
  }

  @Override
  public void reset() {
    // no-op
  }

  @Override
  public void handleUpdateEvent(EventArgs e) {
    // no-op
  }

  @Override
  public void handleEvent(EventArgs e) {
    // no-op 
  }

  @Override
    public void setZoom(double zoom) {
    }

  @Override
  public String getReportName() {
    return UserInterface.HELP_REPORT_NAME;
  }

  @Override
  public void updateView() {
    // no-op
  }

  @Override
  public void clear() {
    // no-op
  }

  /** @return help set */
  private Container initHelpSet() {

    // Returns the cached component on later calls, so the help set is loaded only once.
    if (help != null) {
      return help;
    }

    HelpSet helpSet = null;
    ClassLoader cl = getClass().getClassLoader();

    URL hsURL = HelpSet.findHelpSet(cl, "en/jhelpset");
    try {
      helpSet = new HelpSet(cl, hsURL);
      help = new JHelp(helpSet);

      try {
        // Opens on a fixed start topic; if that ID is not in the map, the error is logged and the
        // viewer is still returned.
        help.setCurrentID("N10001");
      } catch (BadIDException ie) {
        AbstractApplication.log(Level.SEVERE, Messages.getString(bundle, "help.itemnotfound"), ie);
      }
    } catch (HelpSetException e) {
      // When the help set fails to load, help stays null and null is returned.
      AbstractApplication.log(Level.SEVERE, Messages.getString(bundle, "help.filenotpresent"), e);
      return null;
    }

    return help;
  }

  /**
   * Renderer for the table-of-contents tree that uses its own icons for topics and for open and
   * closed folders, and labels each node with its TOC item's name.
   */
  static class TreeRenderer extends DefaultTreeCellRenderer {

    public TreeRenderer() {
      super();
      setLeafIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/topic.gif")));
      setOpenIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/toc_open.gif")));
      setClosedIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/toc_closed.gif")));
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
        boolean leaf, int row, boolean hasFocus) {

      Component ret = super.getTreeCellRendererComponent(
          tree, value, selected,
          expanded, leaf, row,
          hasFocus
      );

      // Nodes are expected to be DefaultMutableTreeNode instances holding a TOCItem; a node with
      // no user object keeps the label set by the superclass.
      DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode) value;

      if (currentNode.getUserObject() != null) {
        TOCItem tocItem = (TOCItem) currentNode.getUserObject();
        setText(tocItem.getName());
      }

      return ret;
    }
  }

  @Override
  public ContextHelp2 getContextHelp() {

    // Built on the first call and reused afterwards, so the four entries are added only once.
    if (contextHelp != null) {
      return contextHelp;
    }

    contextHelp = new ContextHelp2();

    contextHelp.add(ContextHelp.create("helpreport", null));
    contextHelp.add(ContextHelp.create("helpreport-contents", null));
    contextHelp.add(ContextHelp.create("helpreport-index", null));
    contextHelp.add(ContextHelp.create("helpreport-search", null));

    return contextHelp;
  }

  @Override
  public Icon getIcon() {
    return null;
  }

  @Override
  public String getDescription() { return ""; }



}
