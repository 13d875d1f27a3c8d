/*
 * Implements a tab control: a centered bar of icon-and-title labels above the component of the
 * selected tab. AddTab stores a TabItem in mTabs and adds a matching TabLabel to the bar in the
 * same order, so a tab's index in mTabs is also its label's index in the bar. SelectIndex swaps
 * the centre component and tells the bar which label to mark. Labels call back into SelectIndex
 * when clicked and switch between plain, hover and selected icons on their own. The first tab
 * added is selected automatically.
 */
package com.evdevel.ui.suite;

import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.tabbedinterface.DrawersPanel;
import com.evdevel.ui.tabbedinterface.WLabel;
import com.evdevel.ui.tabbedinterface.WPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class TabbedPane extends JPanel {

    /**
     * Holds TabItem objects in insertion order; positions here must line up with TabBar's label
     * list.
     */
    private Vector mTabs;
    /**
     * -1 means no tab has been selected yet; AddTab relies on this to select the first tab.
     */
    private int mSelectedIndex = -1;
    /**
     * The component currently in the CENTER region, kept so it can be removed when another tab is
     * chosen.
     */
    private JComponent mCurrentComponent;
    private TabBar mTabBar;

    public TabbedPane() {
        super(new BorderLayout());

        mTabs = new Vector();
        mTabBar = new TabBar();

        add(mTabBar, BorderLayout.NORTH);
    }

    /**
     * idx must be a valid index into mTabs once -1 has been mapped to 0; mTabs.get throws
     * otherwise.
     */
    private void SelectIndex(int idx) {
        // select the first tab by default
        if (idx == -1) {
            idx = 0;
        }

        // Choosing the tab that is already shown does nothing, so a click on the selected label
        // neither re-adds its component nor touches the icons.
        if (mSelectedIndex == idx) {
            return;
        }

        mSelectedIndex = idx;

        // BorderLayout holds one component per region, so the old centre component is removed
        // before the new one is added.
        if (mCurrentComponent != null) {
            remove(mCurrentComponent);
        }

        mCurrentComponent = ((TabItem) mTabs.get(mSelectedIndex)).getComponent();

        add(mCurrentComponent, BorderLayout.CENTER);

        // revalidate re-lays out the pane because a child changed.
        revalidate();

        mCurrentComponent.repaint();
        mCurrentComponent.revalidate();

        // The label icons are updated only after the component swap, and only when the selection
        // really changed.
        SetSelectedIcon(mSelectedIndex);
    }

    public void AddTab(String tabTitle, ImageIcon icon, ImageIcon selIcon, ImageIcon hoverIcon, JComponent component) {
        TabItem item = new TabItem(tabTitle, icon, selIcon, hoverIcon, component);
        mTabs.add(item);
        // New labels start unselected; for the first tab, SelectIndex(0) below marks label 0
        // selected, and later tabs keep the plain icon.
        mTabBar.AddTab(item, false);
        // Only the first AddTab call selects; for example, adding "Test" then "Test1" leaves
        // "Test" selected.
        if (mSelectedIndex == -1) {
            SelectIndex(0);
        }
    }

    private void SetSelectedIcon(int index) {
        mTabBar.SetSelectedIndex(index);
    }

    /**
     * Row of TabLabels, centered with a 5-pixel horizontal gap and no vertical gap.
     */
    private class TabBar extends JPanel {

        private Vector mTabLabels = new Vector();

        public TabBar() {
            super(new FlowLayout(FlowLayout.CENTER, 5, 0));
        }

        /**
         * Marks exactly one label as selected and resets every other one to its plain icon; an
         * index outside the list leaves every label unselected.
         */
        public void SetSelectedIndex(int idx) {
            for (int i = 0; i < mTabLabels.size(); i++) {
                ((TabLabel)mTabLabels.get(i)).SetSelected(idx == i);
            }
        }
        
        public void AddTab(TabItem tab, boolean selected) {
            TabLabel label = new TabLabel(tab, selected);
            mTabLabels.add(label);
            add(label);
        }
    }

    /**
     * One tab's clickable tile: the icon in the centre and the title below it.
     */
    private class TabLabel extends JPanel {
        private JLabel mIconLabel = new JLabel();
        private JLabel mTextLabel;
        
        private TabItem mTab;

        private boolean mSelected;

        public TabLabel(TabItem tab, boolean selected) {
            super(new BorderLayout());
            
            mTextLabel = new JLabel(tab.getTitle());
            
            add(mIconLabel, BorderLayout.CENTER);
            add(mTextLabel, BorderLayout.SOUTH);

            mTextLabel.setHorizontalAlignment(SwingConstants.CENTER);
            mIconLabel.setHorizontalAlignment(SwingConstants.CENTER);
            
            this.mTab = tab;
            
            // Sets the starting icon; mTab has to be assigned before this call because SetSelected
            // reads its icons.
            SetSelected(selected);

            MouseAdapter mouseAdapter = new MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    // Hover is ignored while selected, so the selected icon is not replaced by the
                    // hover icon and then by the plain icon on exit.
                    if (mSelected) {
                        return;
                    }
                    mIconLabel.setIcon(mTab.getHoverIcon());
                }

                public void mouseExited(MouseEvent e) {
                    if (mSelected) {
                        return;
                    }
                    mIconLabel.setIcon(mTab.getIcon());
                }

                public void mouseClicked(MouseEvent e) {
                    // indexOf finds this tab by the default equals of TabItem, which is identity,
                    // so the same TabItem always yields its own position.
                    SelectIndex(mTabs.indexOf(mTab));
                }
            };

            // The same adapter is attached to the panel and to both labels, so hovering or
            // clicking on the icon, the title or the gap between them acts on this tab.
            addMouseListener(mouseAdapter);
            mIconLabel.addMouseListener(mouseAdapter);
            mTextLabel.addMouseListener(mouseAdapter);
        }

        /**
         * Deselecting always restores the plain icon, even while the pointer is still over the
         * label.
         */
        public void SetSelected(boolean selected) {
            mSelected = selected;
            if (mSelected) {
                mIconLabel.setIcon(mTab.getSelectedIcon());
            }
            else {
                mIconLabel.setIcon(mTab.getIcon());
            }

        }

    }

    /**
     * Immutable record of one tab's title, its three icon states and the component shown when it
     * is selected.
     */
    private class TabItem {

        private String title;
        private ImageIcon icon;
        private ImageIcon selectedIcon;
        private ImageIcon hoverIcon;
        private JComponent component;

        public TabItem(String title, ImageIcon icon, ImageIcon selectedIcon, ImageIcon hoverIcon, JComponent component) {

            this.title = title;
            this.icon = icon;
            this.selectedIcon = selectedIcon;
            this.hoverIcon = hoverIcon;
            this.component = component;

        }
        
        public String getTitle() {
            return title;
        }

        public ImageIcon getIcon() {
            return icon;
        }

        public ImageIcon getSelectedIcon() {
            return selectedIcon;
        }

        public ImageIcon getHoverIcon() {
            return hoverIcon;
        }

        public JComponent getComponent() {
            return component;
        }
    }

    /**
     * Demo frame: the first tab holds a DrawersPanel with three tall drawers, the second holds a
     * plain label.
     */
    public static void main(String args[]) {
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(800, 600);
        frame.setLocation(200, 200);

        TabbedPane pane = new TabbedPane();
        DrawersPanel drawersPane = new DrawersPanel(-1,  0);
        WPanel poz5 = new WPanel();
        
        poz5.add(new WLabel("<html>Drawer<br>" +
        		"1<br>" +
        		"1<br>" +
        		"1<br>" +
        		"1<br>" +
        		"1<br>" +
        		"1<br>" +
        		"1<br>" +
        		"1<br>" +
        		"1<br>" +
        		"1<br>" +
        		"1<br>" +
        		"1<br>" +
        		"1<br>" +
        		"1<br>" +
        		"1" +
        		"</html>"));
        drawersPane.AddDrawer("Test title", "Test description", poz5);
        
        WPanel poz6 = new WPanel();
        poz6.add(new WLabel("<html>Drawer2<br>1<br>1<br>1<br>1<br>1<br>1<br>1<br>1<br>1<br>1<br>1<br>1<br>1<br>1<br>1</html>"));
        drawersPane.AddDrawer("Test title2", "Test description2", poz6);
        
        WPanel poz7 = new WPanel();
        poz7.add(new WLabel("<html>Drawer3<br>1<br>1<br>1<br>1<br>1<br>1<br>1<br>1<br>1<br>1<br>1<br>1<br>1<br>1<br>1</html>"));
        drawersPane.AddDrawer("Test title3", "Test description3", poz7);
        
        pane.AddTab("Test", AbstractUserInterface.getUiImageIcon("application-awr"), AbstractUserInterface
                .getUiImageIcon("app-selected-awr"), AbstractUserInterface.getUiImageIcon("app-mouse-over-awr"),
                drawersPane);
        pane.AddTab("Test1", AbstractUserInterface.getUiImageIcon("application-awr"), AbstractUserInterface
                .getUiImageIcon("app-selected-awr"), AbstractUserInterface.getUiImageIcon("app-mouse-over-awr"),
                new JLabel("BBB"));

        frame.getContentPane().setLayout(new BorderLayout());
        frame.getContentPane().add(pane, BorderLayout.CENTER);
        frame.setVisible(true);
    }

}
