package com.evdevel.ui;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Base class of the application panels.
 * This abstract class defines the interface and main data manipulation behavior
 * of the Application panels.
 */
public abstract class AbstractViewPanel implements HashtableHolder, InputChangeListener {
    private InterfaceContext application;
    protected boolean active = false;
    protected boolean refreshPending = false;
    protected boolean locked;
    protected boolean activated;
    protected boolean selected = false;

    /**
     * Optional hook; does nothing by default.
     */
    public void onActivate() {
    }

    /**
     * Return the associated model used by the UI.
     * @return the page model
     */
    public abstract AbstractDatePanel getPageModel();

    /**
     * Create and return the panel containing the header area with controls
     */
    public abstract JPanel getHeaderPanel();

    /**
     * Create and return the panel containing the main display body
     */
    public abstract JPanel getBodyPanel();

    /**
     * Return the action bar of the panel
     */
    public abstract CompletableOutputPanel getActionBar();

    /**
     * Returns a component descriptor to be used as a title for the UI in various containers.
     */
    public abstract JComponent getTitleComponent();
    /**
     * Returns a component that can be used in the menu bar for this interface.
     */
    public abstract JComponent getMenuComponent();

    /**
     * Create and return the footer panel
     */
    public abstract JPanel getFooterPanel();

    /**
     * Create and return the panel containing optional editor-specific icons to be rendered on a panel's toolbar
     */
    public abstract JPanel getToolbarPanel();

    /**
     * Return the output view manager
     */
    public abstract UIOutputViewManager getOutputViewManager();

    /**
     * Constructor that receives the owning application
     * @param theApplication  Application object
     */
    public AbstractViewPanel(InterfaceContext theApplication) {
        super();
        application = theApplication;
    }

    public InterfaceContext getApplication() {
        return this.application;
    }

    /**
     * Activate or deactivate the panel; on activation a selected panel is refreshed
     * @param z  True if the panel should be active, false otherwise
     */
    public void setActive(boolean z) {
        // Only a real change of state does anything, so repeated calls with the same value never
        // refresh twice.
        if (active != z) {
            active = z;
            if (active) {
                activated = true;
                // Activating an unselected panel leaves refreshPending set, so it is still
                // honoured once the panel is selected.
                if (selected) {
                    // A pending request or a page never loaded needs the full refreshOnShow;
                    // otherwise the lighter refresh is enough. Only the pending branch clears the
                    // flag.
                    if (refreshPending) {
                        refreshOnShow();
                        refreshPending = false;
                    } else if (!isReady()) {
                        refreshOnShow();
                    } else {
                        refresh();
                    }
                }
            }
        }
    }

    /**
     * Mark the panel as active
     */
    public void markActive() {
        // Unlike setActive, this sets the flag without marking the panel activated or refreshing.
        active = true;
    }

    /**
     * Check if the panel is active
     * @return True if the panel is active, false otherwise.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Check whether a refresh of the panel is pending.
     */
    public boolean isRefreshPending() {
        return this.refreshPending;
    }

    /**
     * Signal that the panel display must be refreshed.
     */
    public void requestRefresh() {
        this.refreshPending = true;
    }

    public void setRefreshPending(boolean z) {
        this.refreshPending = z;
    }

    /**
     * Set the lock state of the panel
     * @param z  Flag that specifies if the panel should be locked or not
     */
    public void setLocked(boolean z) {
        this.locked = z;
    }

    /**
     * Check the flag that tells if the panel is locked or not
     * @return True if the panel is locked or not
     */
    public boolean isLocked() {
        return locked;
    }

    /**
     * Refresh the panel page.
     */
    public abstract void refresh();

    /**
     * Reloads the page when it is shown: sets the view as the report's output view and hands its
     * panels to the report's background refresh (the lighter refresh() only sets the view).
     */
    public abstract void refreshOnShow();

    /**
     * The user asked to go forth (see InputChangeListener): the page is reloaded.
     */
    public void commit() {
        refreshOnShow();
    }

    /**
     * Called before the panel is deactivated.
     */
    public abstract void onDeactivate();

    public abstract void save();

    public abstract String getName();

    public boolean hasMenu() {
        return false;
    }

    public JCheckBoxMenuItem[] getMenuItems() {
        return null;
    }

    public String getSubtitle() {
        return null;
    }

    public int[] getDefaultColumnWidths() {
        return null;
    }

    public void onFocusChanged(boolean hasFocus) {
    }

    public boolean canClose() {
        return true;
    }

    /**
     * Returns the help topic.
     * @return  Help topic string
     */
    public abstract String getHelpTopic();

    /** Check whether this panel is selected */
    public boolean isSelected2() {
        return selected;
    }

    /**
     * Set the current state and optionally refresh
     */
    public void setSelected(boolean z, boolean refreshNow) {
        // With refreshNow the state is set and refresh always runs, whatever refreshPending says.
        if (refreshNow) {
            selected = z;
            refresh();
        } else {
            // Going from unselected to selected, or staying selected with a refresh pending, takes
            // refreshOnShow; refreshPending is not cleared on this path. Deselecting still calls
            // refresh.
            boolean isJustSelected = !selected && z;
            boolean needsRefresh = isJustSelected || (selected && refreshPending && z);
            selected = z;
            if (needsRefresh) {
                refreshOnShow();
            } else {
                refresh();
            }
        }
    }

    public void selectAndRefresh(boolean selectState) {
        setSelected(selectState, false);
    }

    protected boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

}
