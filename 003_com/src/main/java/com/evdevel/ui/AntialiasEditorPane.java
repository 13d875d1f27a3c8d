package com.evdevel.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JEditorPane;

/**
 * upon every repaint() the system calls paint() method.
 * we override the paint so we can set the antialiasing of the Graphics object
 * used to paint the text.
 */
public class AntialiasEditorPane extends JEditorPane
{
	public AntialiasEditorPane(String type, String text)
	{
		super(type, text);
	}

	/* (non-Javadoc)
	 * @see java.awt.Component#paint(java.awt.Graphics)
	 */
	@Override
	public void paint(Graphics iGr)
	{
		//we antialias the line(s) for system independent user view
        Graphics2D graphics2D = (Graphics2D) iGr;
        // This hint stays on the Graphics object passed in. Only paintComponent is called, so
        // borders and children are not painted here.
        graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		super.paintComponent(graphics2D);
	} 
}
