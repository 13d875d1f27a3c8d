/*
 * Builds the panel for one list item in an AbstractWCombo: a label on a grey background if
 * selected, white if not, and blue with white text while hovered. Clicking the item reports its
 * index back to the combo through SetSelectedIndex.
 */
package com.evdevel.ui.tabbedinterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

public class DefaultWListRenderer implements WListRenderer {
    
    /**
     * A null item shows as empty text instead of failing on toString.
     */
    public void setLabelText(JLabel label, Object o) {
        if (o != null) {
            label.setText(o.toString());
        }
        else {
            label.setText("");
        }
    }

    public WPanel createItemPanel(final AbstractWCombo source, Object o, final int index, final boolean selected) {
        final WPanel borderPanel = new WPanel(new BorderLayout());
        final WLabel label = new WLabel() {
            // The item is at least as wide as the combo minus 2 pixels and always 30 pixels high;
            // for example, a combo 200 wide and text needing 80 gives 198x30.
            public Dimension getPreferredSize() {
                Dimension preferredSize = super.getPreferredSize();
                return new Dimension(Math.max(preferredSize.width, source.getWidth() - 2), 30);
            }
        };
        
        setLabelText(label, o);
        
        if (selected) {
            borderPanel.setBackground(new Color(0xED, 0xED, 0xED));
        }
        else {
            borderPanel.setBackground(Color.white);
        }

        borderPanel.add(label, BorderLayout.CENTER);
        
        // The label's starting color is captured so mouseExited can restore it after the white
        // hover text.
        final Color foreground = label.getForeground();
                        
        MouseAdapter mouseListener = new MouseAdapter() {
            // Restores the background matching the selected flag captured when the panel was
            // built, not the combo's current selection.
            public void mouseExited(MouseEvent e) {
                if (selected) {
                    borderPanel.setBackground(new Color(0xED, 0xED, 0xED));
                }
                else {
                    borderPanel.setBackground(Color.white);
                }
                label.setForeground(foreground);
            }
            
            public void mouseEntered(MouseEvent e) {
                borderPanel.setBackground(new Color(53, 130, 196));
                label.setForeground(Color.WHITE);
            }
            
            public void mouseClicked(MouseEvent e) {
                source.SetSelectedIndex(index);
            }
        };
        // The listener is attached to both the panel and the label so hover and click work across
        // the whole item.
        borderPanel.addMouseListener(mouseListener);
        label.addMouseListener(mouseListener);
        
        return borderPanel;
    }
}
