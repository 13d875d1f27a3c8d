package com.evdevel.util;

import com.evdevel.data.ProjectCategory;

/**
 * Interface that listens to category changes.
 */
public interface CategoryListener {
    /**
     * Called with the category that changed; the kind of change is not passed along.
     */
    void categoryChanged(ProjectCategory pc);
}
