/*
 * Two-cell panel used as a table cell: an icon sits against the right edge of the left half and a
 * value label against the left edge of the right half, so icon and text meet in the middle. Its
 * color setters paint the outer panel, both inner panels and the value label together, so the cell
 * shows one uniform background.
 */
package com.evdevel.awebrank.ui.reports;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ChangePanel extends JPanel{

    private JLabel mValueLabel;
    private JLabel mIconLabel;
    private JPanel mIconPanel;
    private JPanel mValuePanel;

    /**
     * Created only to read the default label font size, so the bold and plain fonts match it in
     * size while using the "Dialog" family.
     */
    private static final JLabel kComponent = new JLabel();
    public static final Font kBoldFont = new Font("Dialog", Font.BOLD, kComponent.getFont().getSize());
    public static final Font kPlainFont = new Font("Dialog", Font.PLAIN, kComponent.getFont().getSize());

    public ChangePanel() {
        super();

        this.setLayout(new GridLayout(1, 2));
        mIconPanel =  new JPanel(new BorderLayout());
        mValuePanel = new JPanel(new BorderLayout());
        this.add(mIconPanel);
        this.add(mValuePanel);

        mValueLabel = new JLabel();

        mValuePanel.add(mValueLabel, BorderLayout.WEST);

        mIconLabel = new JLabel();
        mIconPanel.add(mIconLabel, BorderLayout.EAST);

        setSelectionColor(Color.WHITE);
        mValueLabel.setOpaque(true);
        // The icon label is transparent so the icon panel's background shows around the icon,
        // while the opaque value label needs its own background, which each color setter sets.
        mIconLabel.setOpaque(false);
        setOpaque(true);
        mIconPanel.setOpaque(true);
        mValuePanel.setOpaque(true);
    }

    public void setText(String paText) {
        mValueLabel.setText(paText);
    }

    public void setIcon(ImageIcon paIcon) {
        mIconLabel.setIcon(paIcon);
    }

    /**
     * Paints the same four backgrounds as SetBackground.
     */
    public void setSelectionColor(java.awt.Color paColor) {
        mValueLabel.setBackground(paColor);
        setBackground(paColor);
        mIconPanel.setBackground(paColor);
        mValuePanel.setBackground(paColor);
    }

    /**
     * Sets the foreground of the value label and both panels; the icon label's foreground is left
     * unchanged.
     */
    public void setTextColor(java.awt.Color paColor) {
        mValueLabel.setForeground(paColor);
        setForeground(paColor);
        mIconPanel.setForeground(paColor);
        mValuePanel.setForeground(paColor);
    }
    
    /**
     * Affects only the value label; the icon label keeps its font.
     */
    public void SetFont(boolean paBold)
    {
        if (paBold)
        {
            mValueLabel.setFont(kBoldFont);  
        }
        else
        {
            mValueLabel.setFont(kPlainFont); 
        }
        
    }
    
    public void SetBackground(Color paBackground)
    {
        mValueLabel.setBackground(paBackground);
        setBackground(paBackground);
        mIconPanel.setBackground(paBackground);
        mValuePanel.setBackground(paBackground);
    }
    
    
}
