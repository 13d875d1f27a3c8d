/*
 * Builds a toolbar that can't float, with two toggle buttons that switch between the table and
 * tree views, then a separator and a button that makes a new folder. Both toggle buttons share one
 * listener, which tells them apart by action command, and a ButtonGroup keeps only one of them
 * selected. selectView picks a toggle button by its toolbar index, so it relies on the table
 * button sitting at index 0 and the tree button at index 1.
 */
package com.evdevel.ftpbrowser.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.LocalizedStrings;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class ViewToolBar
{

    public static final String TREE_VIEW_COMMAND = "treeView";
    public static final String TABLE_VIEW_COMMAND = "tableView";

    private JToolBar toolBar = null;

    public ViewToolBar(ActionListener viewSwitcher, ActionListener newFolderListener)
    {
        toolBar = new JToolBar();
        toolBar.setFloatable(false);
        JToggleButton tableViewButton = createViewButton(TABLE_VIEW_COMMAND, LocalizedStrings.getString
                (AbstractApplication.getResourceBundle(), "ftpbrowser.table.view.tool.tip"),
                LocalizedStrings.getString
                (AbstractApplication.getResourceBundle(), "ftpbrowser.table.view.alt.text"));
        tableViewButton.addActionListener(viewSwitcher);
        // Index 0 is what selectView(0) selects, the same value FtpBrowserDialog uses for its
        // table view.
        toolBar.add(tableViewButton, 0);
        JToggleButton treeViewButton = createViewButton(TREE_VIEW_COMMAND, LocalizedStrings.getString
                (AbstractApplication.getResourceBundle(), "ftpbrowser.tree.view.tool.tip"),
                LocalizedStrings.getString
                (AbstractApplication.getResourceBundle(), "ftpbrowser.tree.view.alt.text"));
        treeViewButton.addActionListener(viewSwitcher);
        toolBar.add(treeViewButton, 1);
        // Grouping makes the toggles exclusive: selecting one, including through selectView,
        // deselects the other.
        ButtonGroup group = new ButtonGroup();
        group.add(tableViewButton);
        group.add(treeViewButton);
        // add new folder button
        toolBar.addSeparator(new Dimension(20, 20));
        // The separator above takes index 2, so this button lands at index 3.
        JButton newFolderButton = new JButton();
        newFolderButton.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/new-folder.png")));
        newFolderButton.addActionListener(newFolderListener);
        newFolderButton.setFocusable(false);
        toolBar.add(newFolderButton);
    }

    /**
     * Creates a new toggle button
     * @param command the action command for this button
     * @param toolTip tool tip text
     * @param altText text used when the icon is not found
     */
    protected JToggleButton createViewButton(String command, String toolTip, String altText)
    {
        // Look for the image.
        String imgLocation = null;
        // Only the two view commands map to an image path; any other command leaves imgLocation
        // null.
        if (command.equals(TREE_VIEW_COMMAND))
            imgLocation = "com/evdevel/ui/images/tree.png";
        else if (command.equals(TABLE_VIEW_COMMAND))
            imgLocation = "com/evdevel/ui/images/table.png";
        // Resolved through the system class loader, so the images must be on its class path.
        URL imageURL = ClassLoader.getSystemResource(imgLocation);
        // Create and initialize the button.
        JToggleButton button = new JToggleButton();
        button.setActionCommand(command);
        button.setToolTipText(toolTip);
        // Can't take focus, so a click leaves keyboard focus where it was.
        button.setFocusable(false);
        // With the image found, altText becomes the icon's description; without it, altText is
        // shown as the button's text.
        if (imageURL != null)
        {
            button.setIcon(new ImageIcon(imageURL, altText));
        } else
        {
            button.setText(altText);
        }
        return button;
    }

    public JToolBar getToolBar()
    {
        return toolBar;
    }

    /**
     * Selects a button from the tool bar.
     * @param i the index of the button in the tool bar
     */
    public void selectView(int i)
    {
        ((AbstractButton) toolBar.getComponent(i)).setSelected(true);
    }
}
