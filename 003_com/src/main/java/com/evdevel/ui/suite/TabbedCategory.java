/*
 * Hosts one category's drawers and switches the same panel between the drawer list and a single
 * item's content. AddDrawerPanel wraps each DrawerItem in a panel holding its icon, its heading
 * and a localized run button. Pressing that button clears the panel, calls activate on the item,
 * and shows a back button above the item's content. The back button clears the panel again and
 * re-adds the DrawersPanel kept in mDrawers, so drawers added earlier survive the round trip.
 */
package com.evdevel.ui.suite;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.tabbedinterface.DrawersPanel;
import com.evdevel.ui.tabbedinterface.WButton;
import com.evdevel.ui.tabbedinterface.WLabel;
import com.evdevel.ui.tabbedinterface.WPanel;
import com.evdevel.util.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;

public class TabbedCategory extends WPanel {

    /**
     * Created once in Init and re-added by ShowDrawersListener; it is never rebuilt, so drawers
     * are only ever added to it.
     */
    private DrawersPanel mDrawers;
    private String mCategoryName;

    public TabbedCategory(String categoryName) {
        super(new BorderLayout());

        mCategoryName = categoryName;
        Init();
    }

    private void Init() {
        mDrawers = new DrawersPanel(-1,  0);
        add(mDrawers, BorderLayout.CENTER);
        
        setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
    }

    public String GetCategoryName() {
        return mCategoryName;
    }

    public void AddDrawerPanel(DrawerItem drawerItem) {
        // The item's title and description go to the drawer itself; the panel built below carries
        // the icon, the heading and the run button.
        mDrawers.AddDrawer(drawerItem.getTitle(), drawerItem.getDescription(),
                BuildPanel(drawerItem));
        mDrawers.repaint();
    }

    /**
     * Layout: the icon sits at the east edge, the heading at the top of the centre, and the run
     * button in a flow row at the bottom of the centre.
     */
    private WPanel BuildPanel(DrawerItem drawerItem) {
        WPanel drawerPanelBack = new WPanel(new BorderLayout());

        WPanel myCenterPanel = new WPanel(new BorderLayout());
        WPanel buttonPanel = new WPanel(new FlowLayout());
        WPanel icon = new WPanel();
        WPanel titleAndDescription = new WPanel(new BorderLayout());

        icon.add(new WLabel(drawerItem.getIcon()));

        drawerPanelBack.add(icon, BorderLayout.EAST);
        drawerPanelBack.add(myCenterPanel, BorderLayout.CENTER);

        myCenterPanel.add(buttonPanel, BorderLayout.SOUTH);
        myCenterPanel.add(titleAndDescription, BorderLayout.CENTER);

        titleAndDescription.add(new WLabel(drawerItem.getHeading()), BorderLayout.NORTH);
        
        // The button text is resolved through the "run.now" key of the application's resource
        // bundle.
        WButton runDrawer = new WButton(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "run.now"));
        // Each button gets its own listener bound to this item, so pressing it opens exactly the
        // item it was built for.
        runDrawer.SetActionListener(new OpenItemListener(drawerItem));
        
        buttonPanel.add(runDrawer);
        
        return drawerPanelBack;
    }

    /**
     * Restores the drawer list after an item was opened.
     */
    class ShowDrawersListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // removeAll drops the back-button bar and the item's content, so nothing from the item
            // view is left in the NORTH region once the drawers return.
            removeAll();
            add(mDrawers, BorderLayout.CENTER);

            // revalidate is needed because the children changed after layout; without it the old
            // layout could stay on screen.
            revalidate();
            mDrawers.repaint();
            TabbedCategory.this.repaint();
        }
    }

    class OpenItemListener implements ActionListener {

        private DrawerItem item;

        public OpenItemListener(DrawerItem item) {
            this.item = item;
        }

        public void actionPerformed(ActionEvent e) {
            // The panel is cleared before activate, and activate runs before getContent is read,
            // so the item can prepare its content first.
            removeAll();
            item.activate();
            
            // The "back.to" message is formatted with the category name, so the button names the
            // list it returns to.
            WButton button = new WButton(LocalizedStrings.format(AbstractApplication.getResourceBundle(), "back.to", mCategoryName));
            button.SetActionListener(new ShowDrawersListener());
            
            WPanel buttonPanel = new WPanel(new FlowLayout(FlowLayout.LEFT));
            buttonPanel.add(button);
            
            // The back button occupies NORTH and the item content occupies CENTER, the same region
            // the drawers used.
            TabbedCategory.this.add(buttonPanel, BorderLayout.NORTH);
            TabbedCategory.this.add(item.getContent(), BorderLayout.CENTER);
            
            
            TabbedCategory.this.revalidate();
            TabbedCategory.this.repaint();
            button.repaint();
        }
    }
}
