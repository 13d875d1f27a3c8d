/*
 * A base tree cell renderer that shares plain and bold "Dialog" fonts, sized from a default
 * label's font, and a table whose selection colours subclasses use; call SetTable before rendering
 * any selected cell.
 */
package com.evdevel.ui.proxies;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.tree.DefaultTreeCellRenderer;

public class AbstractProxiesTreeNodeRenderer extends DefaultTreeCellRenderer {

    // vareaba de clasa
    protected static final JLabel kComponent = new JLabel();

    protected static final Font kPlainFont = new Font("Dialog", Font.PLAIN, kComponent.getFont().getSize());
    protected static final Font kBoldFont = new Font("Dialog", Font.BOLD, kComponent.getFont().getSize());

    protected JTable mTable;

    public void SetTable(JTable table) {
        mTable = table;
    }

}
