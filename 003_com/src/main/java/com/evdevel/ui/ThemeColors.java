/*
 * Holds shared colour constants and small helpers that apply them to Swing components. Most
 * constants are read once, when the class is initialised, from freshly created components; the
 * tree colours are instead looked up in the UIManager defaults on first request and cached in
 * static fields. The helpers set a component's foreground and can switch its font to bold.
 */
package com.evdevel.ui;

import java.awt.Color;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Various colors, partly taken from the current LookAndFeel, and helpers to apply them
 *
 */
public class ThemeColors {

    /**
     * Color.darker scales each channel by 0.7 and truncates, so pure red (255,0,0) becomes
     * (178,0,0).
     */
    public static final Color darkRed = Color.red.darker();

    public static final Color darkGreen = Color.green.darker();
    public static final Color darkBlue = Color.blue.darker();
    public static final Color darkYellow = Color.yellow.darker();

    /**
     * Being static final, these keep the values of the look and feel active when the class was
     * first loaded; a later change of look and feel does not update them.
     */
    public static final Color selectedTextColor = (new JTextField()).getSelectedTextColor();
    public static final Color selectionColor = (new JTextField()).getSelectionColor();
    public static final Color textForeground = (new JTextField()).getForeground();
    public static final Color textBackground = (new JLabel()).getBackground();

    public static final Color listBackground = (new DefaultListCellRenderer().getBackground());
    public static final Color listForeground = (new DefaultListCellRenderer().getForeground());

    /**
     * Each stays null until its getter first runs; after that the cached value is returned even if
     * the look and feel changes.
     */
    private static Color treeSelectionForeground = null;
    private static Color treeSelectionBackground = null;
    private static Color treeTextBackground = null;
    private static Color treeTextForeground = null;

    public static final String ORANGE_HEX = "#FD4A03";
    public static final String BLUE_HEX = "#254EA0";
    public static final String BLACK_HEX = "#000000";
    public static final String WHITE_HEX = "#FFFFFF";
    public static final Color ORANGE = new Color(255,86,12);
    public static final Color BLUE = new Color(37,78,160);

    /**
     * @return the treeSelectionForeground
     */
    public static Color getTreeSelectionForeground() {
        if (treeSelectionForeground == null) {
            Color c = javax.swing.UIManager.getColor("Tree.selectionForeground");
            // Copying only red, green and blue yields a plain opaque Color rather than the object
            // held in the UIManager defaults.
            treeSelectionForeground = new Color(c.getRed(), c.getGreen(), c.getBlue());
        }
        return treeSelectionForeground;
    }

    /**
     * @return the treeSelectionBackground
     */
    public static Color getTreeSelectionBackground() {
        if (treeSelectionBackground == null) {
            Color c = javax.swing.UIManager.getColor("Tree.selectionBackground");
            treeSelectionBackground = new Color(c.getRed(), c.getGreen(), c.getBlue());
        }
        return treeSelectionBackground;
    }

    /**
     * @return the treeTextBackground
     */
    public static Color getTreeTextBackground() {
        if (treeTextBackground == null) {
            Color c = javax.swing.UIManager.getColor("Tree.textBackground");
            treeTextBackground = new Color(c.getRed(), c.getGreen(), c.getBlue());
        }
        return treeTextBackground;
    }

    /**
     * @return the treeTextForeground
     */
    public static Color getTreeTextForeground() {
        if (treeTextForeground == null) {
            Color c = javax.swing.UIManager.getColor("Tree.textForeground");
            treeTextForeground = new Color(c.getRed(), c.getGreen(), c.getBlue());
        }
        return treeTextForeground;
    }

    /**
     * Set a foreground color, with optional bold attribute
     */
    public static void setForegroundColor(JComponent c, Color col, boolean bold) {
        // set foreground and perhaps bold font
        if (bold) {
            // Keeps the font family and size but replaces the style with plain BOLD, so an italic
            // font loses its italics. When bold is false the font is left as it is, not reset to
            // plain.
            Font f = c.getFont();
            c.setFont(new Font(f.getName(), java.awt.Font.BOLD, f.getSize()));
        }
        c.setForeground(col);
    }

    public static void setOrangeForeground(JComponent c) {
        // Uses the ORANGE Color constant, not the hex string.
        setForegroundColor(c, ORANGE, false);
    }
    public static void setBlueForeground(JComponent c) {
        setForegroundColor(c, BLUE, false);
    }
}
