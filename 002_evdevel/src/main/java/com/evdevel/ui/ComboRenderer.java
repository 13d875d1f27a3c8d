package com.evdevel.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import com.evdevel.util.DisplayUtil;

/**
 * Renderer used to fill the JComboBoxes.
 *
 */
public class ComboRenderer extends JPanel implements ListCellRenderer {

    /**
     * The panel itself is returned for every cell, so these two labels are reused and fully reset
     * on each call.
     */
    private JLabel icon;
    private JLabel text;

    /**
     * Consider a JPanel structure, with its internal layout,
     * border and JLabels used
     */
    public ComboRenderer() {
        super(new BorderLayout());

        setOpaque(true);
        text = new JLabel();
        icon = new JLabel();
        // The label is transparent so the panel's selection or list background shows through
        // behind the text.
        text.setOpaque(false);
        text.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));

        add(text, BorderLayout.CENTER);
        add(icon, BorderLayout.WEST);

        // Compact layout drops the 1-pixel padding around each cell.
        if (!DisplayUtil.isCompactLayout()) {
            setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        } else {
            setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        }
    }

    /**
     * Handle changes to selected elements of the list
     */
    public Component getListCellRendererComponent(JList list, Object value, 
            int index, boolean isSelected, boolean cellHasFocus) {
        // this is a mechanism used, at general, in handling the events of
        // JLists elements. Consider the "isSelected" boolean
        if (isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
            text.setForeground(list.getSelectionForeground());
        } else {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
            text.setForeground(list.getForeground());
        }

        // an empty combo box renders its current value as null
        String val = value == null ? "" : value.toString();
        FontMetrics fontMetrics = text.getFontMetrics(text.getFont());
        int height = fontMetrics.getHeight();
        // compute the width of the rendered string
        int width = fontMetrics.stringWidth(val) + 10;
        Dimension dimension = new Dimension(width,height);
        // All three sizes are pinned so BorderLayout keeps the label exactly as wide as its text.
        text.setPreferredSize(dimension);
        text.setSize(dimension);
        text.setMinimumSize(dimension);

        text.setText(val);

        // The same instance is returned for every cell, as ListCellRenderer allows.
        return this;
    }
}
