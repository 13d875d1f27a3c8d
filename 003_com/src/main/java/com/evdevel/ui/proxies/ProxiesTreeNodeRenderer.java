package com.evdevel.ui.proxies;

import com.evdevel.util.ProxySettings;
import com.evdevel.util.ProxySettingsGroup;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.tree.DefaultMutableTreeNode;

public class ProxiesTreeNodeRenderer extends AbstractProxiesTreeNodeRenderer {

	@Override
    public Component getTreeCellRendererComponent(
	    javax.swing.JTree tree, // The JTree that is asking the renderer to
	    // draw.
	    Object value, // The value of the cell to be rendered.
	    boolean sel, // Whether the cell is selected.
	    boolean expanded, // Whether subtree containing this cell is expanded.
	    boolean leaf, // Whether cell is leaf.
	    int row, // Row index of this cell.
	    boolean focus) // Whether this cell has focus.
	{
		// A fresh label is created on every call rather than reusing this renderer, so styling
		// never carries over between rows.
		JLabel label = new JLabel();
		label.setFont(kPlainFont);
		label.setText(null);

		// Plain tree nodes, such as the root, are drawn by the inherited renderer state without
		// any configuration.
		if (value instanceof DefaultMutableTreeNode) {
			return this;
		}
		// Non-leaf values are treated as ProxySettingsGroup and leaves as ProxySettings; any other
		// type makes the cast fail.
		if (!leaf) {
			// componenta de grup
			ProxySettingsGroup group = (ProxySettingsGroup) value;

			if (group != null) {
				label.setFont(kBoldFont);
				label.setText(group.getGroupName());
			}

			if (!sel) {
				label.setForeground(Color.BLACK);
				label.setBackground(tree.getBackground());
			} else {
				// Selected rows take their foreground from mTable, so SetTable must have been
				// called first. The background is left unchanged.
				label.setForeground(mTable.getSelectionForeground());
			}

		} else {
			ProxySettings proxyS = (ProxySettings) value;
			label.setText(proxyS.getUsername());

			if (!sel) {
				label.setForeground(Color.BLACK);
				label.setBackground(tree.getBackground());
			} else {
				label.setForeground(mTable.getSelectionForeground());
			}
		}
		return label;
	}
}
