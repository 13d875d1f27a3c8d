package com.evdevel.ui;

import javax.swing.AbstractListModel;

/**
 * a list model that allows the list to be refreshed based on some other data
 * 
 */
public abstract class AbstractRefreshableListModel extends AbstractListModel {

    /**
     * update the model's data. this will call what's necessary in order to make the display update
     */
    public void RefreshData() {
        // Marks the whole range changed so any list view repaints.
        fireContentsChanged(this, 0, getSize());
    }
}
