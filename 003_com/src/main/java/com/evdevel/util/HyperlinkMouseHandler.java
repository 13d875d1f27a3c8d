/*
 * Makes a JLabel act as a hyperlink. Hovering turns it dark red and shows a hand cursor, leaving
 * restores the normal color and the earlier cursor, and a click passes a URL to a UrlOpener.
 */
package com.evdevel.util;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

public class HyperlinkMouseHandler extends MouseAdapter {

    private Cursor previousCursor;
    private JLabel label;
    private String url;
    private UrlOpener opener;
    private Color normalColor = Color.blue.darker();

   /**
     * Sets the normal color. This color is used when the mouse
     * isn't hovering over the label.
     * 
     * @param color The new normal color.
     */
    public void setNormalColor(Color color) {
        normalColor = color;
    }

    public HyperlinkMouseHandler(JLabel label, UrlOpener opener) {
        this.label = label;
        this.opener = opener;
        // The starting color is always the darker blue, whatever setNormalColor sets. A custom
        // normal color only appears after the first mouse exit.
        label.setForeground(Color.blue.darker());
    }

    public HyperlinkMouseHandler(JLabel label, UrlOpener opener, String url) {
        this(label, opener);
        this.url = url;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Without an explicit URL, the label's own text is opened, so that text must itself be a
        // URL.
        if (url == null) {
            opener.open(label.getText());
        } else {
            opener.open(url);
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        label.setForeground(Color.red.darker());
        previousCursor = label.getCursor();
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    @Override
    public void mouseExited(MouseEvent e) {
        label.setForeground(normalColor);
        // previousCursor is null only if an exit arrives before any enter, and then the default
        // cursor is used.
        if (previousCursor != null) {
            label.setCursor(previousCursor);
        } else {
            label.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
    }
}
