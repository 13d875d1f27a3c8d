package com.evdevel.ui;

/**
 * Implemented by elements that can be displayed with a title.
 *
 */
public interface Displayable {
    /**
     * Pass control to the element so it can activate itself.
     */
    public void activate();
    /**
     * Return a title that can be represented on a title bar.
     * @return the title
     */
    public String getTitle();
}
