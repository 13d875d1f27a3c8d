package com.evdevel.util;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

public class LabelHoverHandler extends MouseAdapter {

    private JLabel label;
    private Color previousColor;
    private Color hoverColor = Color.blue.darker();

   /**
     * Sets the hover color. This color is used when the mouse is hovering
     * over the label.
     * 
     * @param color The new hover color.
     */
    public void setHoverColor(Color color) {
        this.hoverColor = color;
    }

    public LabelHoverHandler(JLabel label) {
        this.label = label;
    }


	@Override
	public void mouseEntered(MouseEvent e) {
		// The color is captured on every enter, so any color set on the label in between is
		// restored on exit.
		previousColor = label.getForeground();
		label.setForeground(hoverColor);		
	}

	@Override
	public void mouseExited(MouseEvent e) {
		// If exit comes without an earlier enter, previousColor is null and the label takes its
		// parent's foreground.
		label.setForeground(previousColor);
	}

}
