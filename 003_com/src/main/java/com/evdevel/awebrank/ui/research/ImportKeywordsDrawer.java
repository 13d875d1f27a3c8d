/*
 * Drawer entry whose texts come from the import.keywords resource keys. reset, activate and onShow
 * do nothing, and the icon is the same one the other research drawers use.
 */
package com.evdevel.awebrank.ui.research;

import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.suite.DrawerItem;
import com.evdevel.ui.tabbedinterface.WPanel;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class ImportKeywordsDrawer implements DrawerItem {

    @Override
    public void reset() {
    }

    @Override
    public void activate() {
    }

    /**
     * Returns a new WPanel on every call, so no content is kept between calls or tied to activate.
     */
    @Override
    public JComponent getContent() {
        return new WPanel();
    }

    @Override
    public void onShow() {

    }

    @Override
    public String getTitle() {
        return AbstractUserInterface.GetSimpleResource("import.keywords.title");
    }

    @Override
    public String getDescription() {
        return AbstractUserInterface.GetSimpleResource("import.keywords.desc");
    }

    @Override
    public String getHeading() {
        return AbstractUserInterface.GetSimpleResource("import.keywords.detail");
    }

    @Override
    public ImageIcon getIcon() {
        return AbstractUserInterface.getUiImageIcon("se1-th");
    }
}
