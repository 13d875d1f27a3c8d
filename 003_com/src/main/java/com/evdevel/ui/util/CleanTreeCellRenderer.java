package com.evdevel.ui.util;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Tree renderer that shows the node text alone: no folder or leaf icons, and no background
 * outside the selection, so a background image behind the tree shows through.
 */
public class CleanTreeCellRenderer extends DefaultTreeCellRenderer {

	public CleanTreeCellRenderer() {
		super();
		setLeafIcon(null);
		setOpenIcon(null);
		setClosedIcon(null);
		// Null means unselected rows paint no background at all.
		setBackgroundNonSelectionColor(null);
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
			boolean expanded, boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		// The super call sets an icon on every call, so it is cleared again; not opaque lets the
		// background behind the tree show.
		setIcon(null);
		setOpaque(false);
		return this;
	}
}
