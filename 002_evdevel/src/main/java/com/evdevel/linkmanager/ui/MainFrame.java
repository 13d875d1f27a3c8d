package com.evdevel.linkmanager.ui;

import com.evdevel.targets.TargetSelection;
import com.evdevel.ui.Workspace;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The main window as the report views see it: the workspace that runs their queries, plus the
 * parts of the window a view fills (its header, content and options panels), the grid/URL display
 * switch and the target URLs and domains ticked in the side panel.
 */
public interface MainFrame extends Workspace
{
    /**
     * True shows the results grouped by search engine, false by URL.
     */
    public void setGridDisplay(boolean grid);

    /**
     * The switch set by setGridDisplay: true while results are grouped by search engine, false
     * while grouped by URL.
     */
    public boolean isGridDisplay();

    public void setHeaderPanel(JPanel panel);

    /**
     * Puts the view at the given position of the content area.
     */
    public void setContent(JComponent view, int index);

    public void setOptionsPanel(JPanel panel);

    /**
     * The targets ticked in the side panel, or null when none is.
     */
    public TargetSelection getTargetSelection();
}
