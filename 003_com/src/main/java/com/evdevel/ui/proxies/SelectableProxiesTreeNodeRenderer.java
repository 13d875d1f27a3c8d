/*
 * Draws a tree cell as a checkbox and a label in one panel. Category rows show the group name in
 * bold, and settings rows show the user name in plain font, with the checkbox following the node's
 * enabled flag.
 */
package com.evdevel.ui.proxies;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class SelectableProxiesTreeNodeRenderer extends AbstractProxiesTreeNodeRenderer {

    JCheckBox mCheckBox;

    JLabel mLabel;

    JPanel mPanel;

    public SelectableProxiesTreeNodeRenderer() {

        mPanel = new JPanel(new BorderLayout());
        mCheckBox = new JCheckBox();
        mCheckBox.setOpaque(false);
        mLabel = new JLabel();
    }

    public Component getTreeCellRendererComponent
            (JTree tree, Object value, boolean selected,
             boolean expanded, boolean leaf, int row,
             boolean hasFocus) {

        // The checkbox is shared by all rows, so it is reset to enabled and unchecked before each
        // row sets its own state.
        mCheckBox.setEnabled(true);
        mCheckBox.setSelected(false);

        // The root node gets this renderer back instead of the panel.
        if (value instanceof DefaultMutableTreeNode)
            return this;

        if (!leaf) {
            ProxyTreeTableModel.ProxyCategoryNode categoryNode = (ProxyTreeTableModel.ProxyCategoryNode) value;
            if (categoryNode != null) {
                mLabel.setFont(kBoldFont);
                mLabel.setText(categoryNode.getCategory().getGroupName());

                // An expanded category shows a checked box, and a collapsed but selected one shows
                // a checked, disabled box; any other category stays unchecked.
                if (categoryNode.isExpanded()) {
                    mCheckBox.setSelected(true);
                } else if (categoryNode.isSelected()) {
                    mCheckBox.setSelected(true);
                    mCheckBox.setEnabled(false);
                }
            }

        } else {
            ProxyTreeTableModel.ProxySettingsNode settingsNode = (ProxyTreeTableModel.ProxySettingsNode) value;
            if (settingsNode != null) {
                mLabel.setFont(kPlainFont);
                mLabel.setText(settingsNode.getSettings().getUsername());
                mCheckBox.setSelected(settingsNode.isEnabled());
            }
        }

        if (!selected) {
            mPanel.setForeground(Color.BLACK);
            mPanel.setBackground(tree.getBackground());
        } else {
            // Selected rows take the table's selection colors rather than the tree's.
            mPanel.setForeground(mTable.getSelectionForeground());
            mPanel.setBackground(mTable.getSelectionBackground());
        }

        // Adding a component that is already in mPanel moves it instead of adding a copy, so the
        // panel keeps only the label on the east and the checkbox on the west.
        mPanel.add(mLabel, BorderLayout.EAST);
        mPanel.add(mCheckBox, BorderLayout.WEST);
        return mPanel;
    }

}
